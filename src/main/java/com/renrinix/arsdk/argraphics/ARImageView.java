package com.renrinix.arsdk.argraphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Parrot's Android ImageView extension.
 * 
 */
public class ARImageView extends ImageView implements ARThemeProtocol {

    private final static String TAG = ARImageView.class.getSimpleName();

    private boolean inverted = false, highlighted = false, applyTheme = true;
	private ARTheme theme;
	private Drawable sourceDrawable;
	
    /**
     * Dummy usual empty constructor (see
     * {@link ImageView#ImageView(Context)})
     * 
     * @param context
     */
	public ARImageView(Context context) {
		super(context);
        initARImageView();
	}


    /**
     * Dummy usual empty constructor (see
     * {@link ImageView#ImageView(Context, AttributeSet)})
     *
     * @param context
     * @param attrs
     */
	public ARImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
        initARImageView();
	}


    /**
     * Dummy usual empty constructor (see
     * {@link ImageView#ImageView(Context, AttributeSet, int)})
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ARImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initARImageView();
    }

    /**
     * An existing background is taken as the source image that refreshImageView themes.
     */
    private void initARImageView() {
        if(this.getBackground() != null) {
            sourceDrawable = this.getBackground();
        }

        setApplicationARTheme();
    }


    /**
     * Set the default application theme.
     */
    private void setApplicationARTheme()
    {
        setARTheme(new ARTheme());
    }

    public ARTheme getARTheme() {
        return this.theme;
    }

    @Override
    public void setARTheme(ARTheme theme) {
        // Refreshes only when the new theme differs by equals, or when none was set yet. theme
        // must not be null, since equals is called on it.
        if ( !theme.equals(this.getARTheme()) || this.getARTheme() == null) {
             this.theme = theme;
            refreshImageView();
        }
    }


    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlightedToSet) {
        // Refreshes only on an actual change.
        if (highlighted != highlightedToSet) {
            highlighted = highlightedToSet;
            refreshImageView();
        }
    }


    @Override
    public boolean isInverted() {
        return inverted;
    }

    @Override
    public void setInverted(boolean invertedToSet) {
        if (inverted != invertedToSet) {
            inverted = invertedToSet;
            refreshImageView();
        }
    }

    @SuppressLint("NewApi")
    @Override
	public void setImageResource(int resId) {
		// getDrawableForDensity needs API 15 (ICE_CREAM_SANDWICH_MR1). Above 320 dpi the xhdpi
		// resource is loaded; on a 480 dpi screen, for example, it is used instead of the xxhdpi
		// one.
		if(getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XHIGH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			// force the image at extra-high density to avoid oversize
			this.sourceDrawable = getResources().getDrawableForDensity(resId, DisplayMetrics.DENSITY_XHIGH);
		} else {
			this.sourceDrawable = getResources().getDrawable(resId);
		}
		refreshImageView();
	}


    @Override
    public void setImageDrawable(Drawable drawable) {
        // Only the source is stored; the view shows what refreshImageView derives from it.
        this.sourceDrawable = drawable;
        refreshImageView();
    }
    

    /**
     * Get the source non-themed image drawable.
     *
     * @return the image drawable
     */
    public Drawable getImageDrawable() {
    	return sourceDrawable;
    }


    /**
     * Refresh the Image View.
     * <p>Applies the theme to the image drawable.
     * Update the image to set it to this {@link ImageView} instance.
     */
    public void refreshImageView() {
        // super.setImageDrawable is used so the overridden setter does not replace sourceDrawable
        // with the themed copy. The source stays untouched and each refresh rethemes from it.
        if (applyTheme) {
            // While highlighted, the theme's highlighted colors are shown as its normal ones.
            ARTheme stateTheme = theme;
            if (highlighted && theme != null) {
                stateTheme = new ARTheme(theme);
                stateTheme.setColorSetNormal(theme.getColorSetHighlighted());
            }
            Drawable themedDrawable = ARThemeToAndroidUtils.getThemedDrawable(stateTheme, sourceDrawable, inverted, ARThemeToAndroidUtils.STATES_DEFAULT);
            super.setImageDrawable(themedDrawable);
        }
        else {
            super.setImageDrawable(sourceDrawable);
        }
    }

    /**
     * Check if the image is themed.
     *
     * @return true if the image is themed otherwise false
     */
    public boolean isApplyTheme() {
        return applyTheme;
    }

    /**
     * Sets if the image is themed.
     *
     * @param applyTheme
     *              true to apply a color filter to the image otherwise false
     */
    public void setApplyTheme(boolean applyTheme) {
        this.applyTheme = applyTheme;
        refreshImageView();
    }

    /**
     * Get the themed image drawable.
     *
     * @return the image drawable
     */
    public Drawable getThemedDrawable() {
        // Returns what is displayed, which can differ from the source returned by
        // getImageDrawable.
        return super.getDrawable();
    }

    /**
     * Set the themed image drawable.
     *
     * @param drawable
     *          the image drawable to set
     */
    public void setThemedDrawable(Drawable drawable)
    {
        // Bypasses sourceDrawable, so the next refresh from a theme, flag or image change replaces
        // this drawable.
        super.setImageDrawable(drawable);
    }
}
