/*
 * Wraps a Slider so that its thumb, progress and track drawables follow an ARTheme. The setters
 * keep the source drawables as given in fields and hand a themed drawable to the superclass.
 * applyTheme then rebuilds all three from those sources whenever the theme, the inversion or a
 * theming flag changes, so an already themed drawable is never themed again. The theme field is
 * null while the Slider constructor runs, so drawables set then pass through unchanged;
 * initARSlider later captures them and applies a default theme.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * {@link Slider} themed by an {@link ARTheme}: the thumb and the progress bar take the foreground
 * color of the current state, the track its background color (the drawables map white to those
 * colors, see {@link ARThemeToAndroidUtils}). Theming can be turned off for each drawable, which
 * then shows as given.
 */
public class ARSlider extends Slider implements ARThemeProtocol {

    /**
     * Told of the changes of an ARSlider.
     */
    public interface OnARSliderListener {
        void onProgressChanged(ARSlider slider, int progress, boolean fromUser);

        void onStartTrackingTouch(ARSlider slider);

        void onStopTrackingTouch(ARSlider slider);
    }

    /*
     * No field initializers: the Slider constructor already calls the drawable setters below, and
     * initializers would run after it.
     */
    private Drawable thumbSource;
    private Drawable progressSource;
    private Drawable trackSource;
    private boolean thumbTheming;
    private boolean progressTheming;
    private boolean trackTheming;
    /**
     * inverted starts false and theme starts null, the Java defaults.
     */
    private boolean inverted;
    private ARTheme theme;

    public ARSlider(Context context) {
        super(context);
        initARSlider(context, null);
    }

    public ARSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initARSlider(context, attrs);
    }

    public ARSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initARSlider(context, attrs);
    }

    private void initARSlider(Context context, AttributeSet attrs) {
        // The XML attributes may have replaced the drawables without going through the setters.
        thumbSource = super.getThumbDrawable();
        progressSource = super.getProgressDrawable();
        trackSource = super.getTrackDrawable();
        thumbTheming = true;
        progressTheming = true;
        trackTheming = true;
        // Each flag stays true when it is absent from XML.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ARSlider);
            thumbTheming = a.getBoolean(R.styleable.ARSlider_thumbTheming, true);
            progressTheming = a.getBoolean(R.styleable.ARSlider_progressTheming, true);
            trackTheming = a.getBoolean(R.styleable.ARSlider_trackTheming, true);
            a.recycle();
        }
        // First theme application; it makes theme non-null and swaps in the themed drawables.
        setARTheme(new ARTheme());
    }

    public void setOnARSliderListener(final OnARSliderListener listener) {
        // Null clears the Slider listener. Otherwise an adapter forwards each callback, passing
        // this ARSlider instead of the base Slider.
        if (listener == null) {
            setOnSliderListener(null);
        } else {
            setOnSliderListener(new OnSliderListener() {
                @Override
                public void onProgressChanged(Slider slider, int progress, boolean fromUser) {
                    listener.onProgressChanged(ARSlider.this, progress, fromUser);
                }

                @Override
                public void onStartTrackingTouch(Slider slider) {
                    listener.onStartTrackingTouch(ARSlider.this);
                }

                @Override
                public void onStopTrackingTouch(Slider slider) {
                    listener.onStopTrackingTouch(ARSlider.this);
                }
            });
        }
    }

    @Override
    public void setARTheme(ARTheme theme) {
        this.theme = theme;
        applyTheme();
    }

    public ARTheme getARTheme() {
        return theme;
    }

    @Override
    public void setInverted(boolean inverted) {
        // Skips the rebuild when the flag does not change.
        if (this.inverted != inverted) {
            this.inverted = inverted;
            applyTheme();
        }
    }

    @Override
    public boolean isInverted() {
        return inverted;
    }

    @Override
    public void setThumbDrawable(Drawable thumb) {
        thumbSource = thumb;
        // The source is stored before theming so that later theme changes start from the drawable
        // as given.
        super.setThumbDrawable(themed(thumb, thumbTheming, false));
    }

    @Override
    public void setProgressBarDrawable(Drawable progressBar) {
        progressSource = progressBar;
        super.setProgressBarDrawable(themed(progressBar, progressTheming, false));
    }

    @Override
    public void setTrackDrawable(Drawable drawable) {
        trackSource = drawable;
        // true marks the track, which uses the reversed mapping.
        super.setTrackDrawable(themed(drawable, trackTheming, true));
    }

    @Override
    public void setThumbThemingEnabled(boolean enabled) {
        thumbTheming = enabled;
        // The superclass is told as well, then all drawables are rebuilt, so turning a flag off
        // brings back the source drawable.
        super.setThumbThemingEnabled(enabled);
        applyTheme();
    }

    @Override
    public void setProgressBarThemingEnabled(boolean enabled) {
        progressTheming = enabled;
        super.setProgressBarThemingEnabled(enabled);
        applyTheme();
    }

    @Override
    public void setTrackThemingEnabled(boolean enabled) {
        trackTheming = enabled;
        super.setTrackThemingEnabled(enabled);
        applyTheme();
    }

    /**
     * The track maps white to the background color (inverted mapping), the others to the
     * foreground color.
     */
    private Drawable themed(Drawable source, boolean theming, boolean track) {
        Drawable result = source;
        // A null theme, as during the Slider constructor, theming turned off or a null drawable
        // all return the source as is.
        if (theme != null && theming && source != null) {
            // The last argument is track XOR inverted: normally only the track maps white to the
            // background color, and inverting flips all three.
            result = ARThemeToAndroidUtils.getThemedDrawable(theme, source, track != inverted);
        }
        return result;
    }

    private void applyTheme() {
        if (theme != null) {
            super.setThumbDrawable(themed(thumbSource, thumbTheming, false));
            super.setProgressBarDrawable(themed(progressSource, progressTheming, false));
            super.setTrackDrawable(themed(trackSource, trackTheming, true));
            // Lets the new drawables pick up the current state, such as pressed or disabled.
            refreshDrawableState();
        }
    }
}
