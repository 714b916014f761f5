package com.renrinix.arsdk.argraphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;

/**
 * Parrot's Android Spinner extension.
 */
public class ARDropDownList extends Spinner implements ARThemeProtocol {

    private final static String TAG = ARDropDownList.class.getSimpleName();

    private ARTheme theme;
	private Typeface typeface;
	private ARTheme dropdownTheme;
	private boolean inverted = false, highlighted = false;
    private int arrowPadding;
    /**
     * In density-independent pixels; init converts it to pixels.
     */
    private final static int DEFAULT_ARROW_PADDING = 10;

    /**
	 * Instantiate a new ARDropDownList
	 *
	 * @param context
	 *            the Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 */
	public ARDropDownList(Context context) {
		super(context);

		init();
	}

    /**
     * Instantiate a new ARDropDownList
     *
     * @param context
     *            the Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     *
     * @param attrs
     *            an AttributeSet passed to our parent.
     */
    public ARDropDownList(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * Instantiate a new ARDropDownList
     *
     * @param context
     *            the Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     *
     * @param attrs
     *            an AttributeSet passed to our parent.
     * @param defStyle
     *            the style resource applied to this widget.
     */
    public ARDropDownList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * theme must be set before refresh, which reads it for the background and popup colors. At
     * density 2.0 the default arrow padding is 20 px; at 1.5 it is 15 px, with any fraction
     * truncated.
     */
    private void init() {
        float density = getContext().getResources().getDisplayMetrics().density;
        arrowPadding = (int) (DEFAULT_ARROW_PADDING * density);
        theme = getDefaultARTheme();
        refresh();
    }

    /**
     * Builds a new ARTheme on each call, so editing one widget's default theme does not affect
     * another widget.
     */
    public ARTheme getDefaultARTheme() {
        ARTheme theme = new ARTheme();

        theme.getColorSetDisabled().setBackgroundColor(Color.DKGRAY);
        theme.getColorSetDisabled().setTextColor(Color.LTGRAY);
        theme.getColorSetNormal().setBackgroundColor(Color.LTGRAY);
        theme.getColorSetNormal().setTextColor(Color.WHITE);
        theme.getColorSetHighlighted().setBackgroundColor(Color.WHITE);
        theme.getColorSetHighlighted().setTextColor(Color.BLACK);

        return theme;
    }

	public ARTheme getARTheme() {
		return theme;
	}

	@Override
	public void setARTheme(ARTheme theme) {
		this.theme = theme;
		refresh();
	}

	/**
	 * Set the theme for the Drop Down List.
	 *
	 * @param theme
	 *            the ARTheme to set
	 */
	public void setDropdownARTheme(ARTheme theme) {
		this.dropdownTheme = theme;
		refresh();
	}

	public void setTypeface(Typeface tf) {
		this.typeface = tf;
		Log.v(TAG, "Set typeface");
		refresh();
	}

    /**
     * Set the padding between the arrow and the right border of the spinner.
     *
     * @param padding
     *            the padding in pixel to set
     */
    public void setArrowPadding(int padding) {
        // Used as pixels exactly as given, with no density scaling, unlike the default set in
        // init.
        this.arrowPadding = padding;
        refresh();
    }

	/**
	 * Refresh graphics based on the ARTheme
	 */
	@SuppressLint("NewApi")
	public void refresh() {
		// Pushes the theme, dropdown theme and typeface into the current adapter. An adapter set
		// after this call gets none of them until refresh runs again.
		SpinnerAdapter adapter = this.getAdapter();
		if (adapter != null && adapter instanceof ARThemeProtocol) {
			((ARThemeProtocol) adapter).setARTheme(theme);

			if(adapter instanceof ARArrayAdapter) {
				((ARArrayAdapter) adapter).setDropdownARTheme(dropdownTheme);
			}
		}
		if (adapter != null && adapter instanceof ARArrayAdapter) {
			Log.v(TAG, "Set typeface to adapter");
			((ARArrayAdapter) adapter).setTypeface(typeface);
		}

		// The background has two layers: the themed state-list color underneath and the arrow
		// drawn on top.
		Drawable bg = ARThemeToAndroidUtils.arThemeToStateListColorDrawable(theme, 0);

        Drawable arrowd = getResources().getDrawable(R.drawable.dropdown_arrow);
        // With this gravity the bitmap keeps its own size, pinned right and centered vertically,
        // instead of being stretched over the whole view.
        if (arrowd instanceof BitmapDrawable) {
            ((BitmapDrawable)arrowd).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }

        Drawable sbmpd = ARThemeToAndroidUtils.getThemedDrawable(theme, arrowd, false);
        // The right inset keeps the arrow arrowPadding pixels away from the right edge.
        InsetDrawable isd = new InsetDrawable(sbmpd, 0, 0, arrowPadding, 0);

        Drawable[] darray = {bg, isd};
        LayerDrawable layerd = new LayerDrawable(darray);

        // setBackground exists from API 16; older releases need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackground(layerd);
        } else {
            this.setBackgroundDrawable(layerd);
        }

        // Padding is taken from the color layer only, so content spacing does not depend on the
        // arrow drawable.
        Rect rect = new Rect();
        bg.getPadding(rect);
        setPadding(rect.left, rect.top, rect.right, rect.bottom);

        // The popup uses the dropdown theme when one is set, otherwise the main theme. If the main
        // theme is null, the next lines throw.
        ARTheme popupTheme = dropdownTheme != null ? dropdownTheme : theme;

        ShapeDrawable popupbg = new ShapeDrawable(new RectShape());
        popupbg.getPaint().setColor(popupTheme.getColorSetNormal().getBackgroundColor());
        // The popup background is replaced only above API 16; on API 16 and below the popup keeps
        // its default background.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            this.setPopupBackgroundDrawable(popupbg);
        }

		invalidate();
	}

	/**
	 * Set the default {@link ARArrayAdapter} for this spinner.
	 *
	 * @param datas
	 *            the data array to add to the default adapter
	 */
	public void setDefaultAdapter(ArrayList<String> datas) {
		ARArrayAdapter<String> adapter = new ARArrayAdapter<String>(getContext(),
							R.layout.ardropdownlist_item, datas);
		super.setAdapter(adapter);
		refresh();
	}

	/**
	 * Set the default {@link ARArrayAdapter} for this spinner.
	 *
	 * @param datas
	 *            the list of values to add to the default adapter
	 */
	public void setDefaultAdapter(String... datas) {
		ARArrayAdapter<String> adapter = new ARArrayAdapter<String>(getContext(),
							R.layout.ardropdownlist_item, datas);
		super.setAdapter(adapter);
		refresh();
	}

	/**
	 * Check if the list is highlighted
	 *
	 * @return true if the list is highlighted otherwise false
	 */
	public boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * Set if the list is highlighted
	 *
	 * @param highlighted
	 *            true to highlight the list otherwise false
	 */
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	@Override
	public boolean isInverted() {
		return inverted;
	}

	@Override
	public void setInverted(boolean inverted) {
		this.inverted = inverted;
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Marks the view pressed on ACTION_DOWN so the state-list background shows its pressed
        // look. The event is still handled by Spinner.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setPressed(true);
        }
        return super.onTouchEvent(event);
    }
}
