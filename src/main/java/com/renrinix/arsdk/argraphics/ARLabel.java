/*
 * Keeps a TextView's colors and text size in step with its theme, inversion and width. Every
 * setter that touches colors ends in refresh, which rebuilds the text color list and optional
 * background and then calls fitText; text changes, width changes and setTextSize call fitText
 * directly. The fitting flag blocks re-entry while fitText runs, and setTextSize records a new
 * largest size only when the call does not come from fitting.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView whose colors come from an {@link ARTheme}: the text takes the text color of the color
 * set matching the label state (the background color when inverted), and, with background theming
 * enabled, the background takes the background color.
 * <p>With the Android behavior enabled the label takes the pressed, focused and checked state of
 * its parent (a button or a list row), so it shows the colors of the parent state.</p>
 * <p>With size to fit enabled the text shrinks, down to minTextSize, so a single line fits the
 * label width; the size set by setTextSize stays the largest size used.</p>
 */
public class ARLabel extends TextView implements ARThemeProtocol {

    private static final float DEFAULT_MIN_TEXT_SIZE_SP = 8;

    private ARTheme theme;
    private boolean inverted = false;
    private boolean androidBehaviorEnabled = false;
    private boolean backgroundThemingEnabled = false;
    private boolean sizeToFit = false;
    /** Smallest text size reached when fitting, in pixels. */
    private float minTextSize;
    /** Step by which the size shrinks when fitting, in pixels. */
    private float precision = 1f;
    /** Text size asked for by setTextSize, in pixels. */
    private float maxTextSize;
    /**
     * True only while fitText runs.
     */
    private boolean fitting = false;

    public ARLabel(Context context) {
        super(context);
        initARLabel(context, null);
    }

    public ARLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initARLabel(context, attrs);
    }

    public ARLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initARLabel(context, attrs);
    }

    private void initARLabel(Context context, AttributeSet attrs) {
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        // Taken before any attribute is read, so the size from the layout or style becomes the
        // largest fitting size.
        maxTextSize = getTextSize();
        boolean fit = false;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ARLabel);
            minTextSize = a.getDimension(R.styleable.ARLabel_minTextSize, minTextSize);
            // Kept at 0.1 or more, so every pass of the shrinking loop lowers the size and the
            // loop ends.
            precision = Math.max(0.1f, a.getFloat(R.styleable.ARLabel_precision, precision));
            fit = a.getBoolean(R.styleable.ARLabel_sizeToFit, false);
            a.recycle();
        }
        // Set only after the attributes are read; until then refresh and fitText return early.
        theme = new ARTheme();
        sizeToFit = fit;
        refresh();
    }

    @Override
    public void setARTheme(ARTheme theme) {
        this.theme = theme;
        refresh();
    }

    public ARTheme getARTheme() {
        return theme;
    }

    @Override
    public boolean isInverted() {
        return inverted;
    }

    @Override
    public void setInverted(boolean inverted) {
        // Only a real change triggers refresh, sparing a rebuild when an adapter sets the same
        // value on every row.
        if (this.inverted != inverted) {
            this.inverted = inverted;
            refresh();
        }
    }

    /**
     * Sets the text, then applies the current theme and fits the size again.
     */
    public void setTextAndRefresh(String text) {
        setText(text);
        refresh();
    }

    public void setTextAndRefresh(int resId) {
        setText(resId);
        refresh();
    }

    /**
     * When enabled, the label shows the state of its parent view (pressed, focused, checked,
     * enabled) instead of its own.
     */
    public void setAndroidBehaviorEnabled(boolean enabled) {
        if (androidBehaviorEnabled != enabled) {
            androidBehaviorEnabled = enabled;
            // Duplicating the parent state makes the label's drawable state, and so its color
            // state list, follow the parent.
            setDuplicateParentStateEnabled(enabled);
            refreshDrawableState();
            refresh();
        }
    }

    public boolean isAndroidBehaviorEnabled() {
        return androidBehaviorEnabled;
    }

    /**
     * When enabled, the background takes the background colors of the theme; otherwise the label
     * keeps whatever background it was given.
     */
    public void setBackgroundThemingEnabled(boolean enabled) {
        backgroundThemingEnabled = enabled;
        refresh();
    }

    public void setSizeToFit(boolean sizeToFit) {
        this.sizeToFit = sizeToFit;
        if (!sizeToFit) {
            // Turning fitting off puts back the asked size at once, since the shown size may be a
            // shrunk one.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
        }
        // fitText returns at once when sizeToFit is false.
        fitText();
    }

    /**
     * Turns size to fit on, so the current text (and any later one) is shrunk to the label width.
     */
    public void setSizeToFit() {
        setSizeToFit(true);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Only a size asked for from outside becomes the new largest size.
        if (!fitting) {
            maxTextSize = getTextSize();
            fitText();
        }
    }

    /**
     * Applies the theme colors and fits the text size again.
     */
    public void refresh() {
        if (theme == null) {
            // Called by the TextView constructor before the label is set up.
            return;
        }
        ColorStateList colors;
        if (inverted) {
            // Each color set's text color is replaced by its background color, so an inverted
            // label draws its text in the colors the normal label uses for its background.
            ARTheme swapped = new ARTheme(theme);
            swapText(swapped.getColorSetNormal());
            swapText(swapped.getColorSetHighlighted());
            swapText(swapped.getColorSetPrehighlighted());
            swapText(swapped.getColorSetDisabled());
            swapText(swapped.getColorSetDisabledPrehighlighted());
            swapText(swapped.getColorSetNormalChecked());
            swapText(swapped.getColorSetHighlightedChecked());
            swapText(swapped.getColorSetPrehighlightedChecked());
            swapText(swapped.getColorSetDisabledChecked());
            swapText(swapped.getColorSetDisabledPrehighlightedChecked());
            colors = ARThemeToAndroidUtils.arThemeToTextColorStateList(swapped, true);
        } else {
            colors = ARThemeToAndroidUtils.arThemeToTextColorStateList(theme, true);
        }
        setTextColor(colors);
        // With background theming off, the background is left as it is, even if an earlier refresh
        // themed it.
        if (backgroundThemingEnabled) {
            Drawable background = ARThemeToAndroidUtils.arThemeToStateListColorDrawable(theme, 0,
                    ARThemeToAndroidUtils.STATES_CHECKABLE);
            setBackground(background);
        }
        fitText();
    }

    private static void swapText(ARColorSet set) {
        set.setTextColor(set.getBackgroundColor());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A change in height alone does not alter the available width, so no refit is needed.
        if (w != oldw) {
            fitText();
        }
    }

    /**
     * Shrinks the text by precision steps from the asked size until one line of it fits the
     * available width, never below minTextSize. Does nothing before the label has a width.
     */
    private void fitText() {
        // Compound padding includes drawables beside the text, so only the room left for the text
        // itself counts.
        int available = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (!sizeToFit || fitting || available <= 0 || theme == null) {
            return;
        }
        fitting = true;
        String text = (getText() != null) ? getText().toString() : "";
        // Measured in capitals when all caps is on, matching what is drawn.
        if (isAllCaps()) {
            text = text.toUpperCase();
        }
        // A copy of the paint is measured, so the TextView's own paint keeps its size during the
        // search.
        Paint paint = new Paint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Example: maxTextSize 20, precision 1, minTextSize 16: the loop tries 19, 18 and so on,
        // stopping at the first size that fits or at 16, which is used even when the text still
        // overflows.
        while (size - precision >= minTextSize && paint.measureText(text) > available) {
            size -= precision;
            paint.setTextSize(size);
        }
        // The size is set only when it differs, avoiding a relayout when it is unchanged.
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        fitting = false;
    }
}
