/*
 * Builds the color mapping of a theme color set as a 4×5 Android color matrix, which is applied
 * either through a ColorMatrixColorFilter or by hand to pixel arrays. Themed drawables wrap a
 * source in ThemedDrawable. On every state change, ThemedDrawable asks the theme for the color set
 * matching the enabled, pressed, focused and checked flags, then installs the matching filter on
 * its layer paint. Text color state lists use the same flag lookup over fixed state spec tables,
 * so the drawables and the text of one view pick the same color set for a state.
 */
package com.renrinix.arsdk.argraphics;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Turns an {@link ARTheme} into Android drawables and color lists that follow the view states
 * (enabled, pressed, focused, checked).
 *
 * <p>A themed drawable maps the colors of its source: white parts take the foreground color of
 * the current color set, black parts its background color, greys a mix of both; the alpha of the
 * source is kept. So a white icon shows in the foreground color and a black shape (such as the
 * button background) in the background color. Inverted swaps foreground and background.</p>
 */
public class ARThemeToAndroidUtils {

    /** States mode: enabled, pressed and focused states. */
    public static final int STATES_DEFAULT = 0;
    /** States mode of checkable views: adds the checked states. Any other value acts as STATES_DEFAULT. */
    public static final int STATES_CHECKABLE = 2;

    private ARThemeToAndroidUtils() {
    }

    /**
     * The color filter mapping black to the background color and white to the foreground color
     * of the set (the other way round when inverted), by the luminance of each pixel.
     */
    public static ColorMatrixColorFilter getColorFilter(ARColorSet set, boolean inverted) {
        return new ColorMatrixColorFilter(new ColorMatrix(getColorMatrix(set, inverted)));
    }

    /**
     * Rows are red, green, blue and alpha, each with five columns: weights for source R, G, B and
     * A, then an offset in 0..255. Each color row gives low + luminance × (high − low) / 255,
     * where luminance is 0.299 R + 0.587 G + 0.114 B of the source. For example, with low 32 and
     * high 224 in one channel, white gives 224, black gives 32, and grey 128 gives 32 + 128 × 192
     * / 255 ≈ 128.
     */
    private static float[] getColorMatrix(ARColorSet set, boolean inverted) {
        int low = inverted ? set.getForegroundColor() : set.getBackgroundColor();
        int high = inverted ? set.getBackgroundColor() : set.getForegroundColor();
        float[] m = new float[20];
        int[] lows = {Color.red(low), Color.green(low), Color.blue(low), Color.alpha(low)};
        int[] highs = {Color.red(high), Color.green(high), Color.blue(high), Color.alpha(high)};
        for (int row = 0; row < 4; row++) {
            // Negative when the high channel is darker than the low one, so the mapping then runs
            // downward as the source gets brighter.
            float range = (highs[row] - lows[row]) / 255f;
            m[row * 5] = 0.299f * range;
            m[row * 5 + 1] = 0.587f * range;
            m[row * 5 + 2] = 0.114f * range;
            // Column 3 (source alpha) stays 0 in the color rows, so translucent source pixels keep
            // their mapped color and only their alpha differs.
            if (row < 3) {
                m[row * 5 + 4] = lows[row];
            } else {
                // Alpha: the source alpha scaled by the low color alpha, plus the luminance share.
                // Exact for opaque pixels and for fully transparent (black) ones.
                m[row * 5 + 3] = lows[3] / 255f;
            }
        }
        return m;
    }

    /**
     * Maps the colors (ARGB, not premultiplied) as {@link #getColorFilter(ARColorSet, boolean)}
     * does, in place.
     */
    public static void mapColors(int[] pixels, ARColorSet set, boolean inverted) {
        // Uses the same matrix as the filter, so pixels mapped here match the drawable drawn
        // through getColorFilter.
        float[] m = getColorMatrix(set, inverted);
        int[] out = new int[4];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int[] in = {Color.red(pixel), Color.green(pixel), Color.blue(pixel), Color.alpha(pixel)};
            for (int row = 0; row < 4; row++) {
                float value = m[row * 5 + 4];
                for (int col = 0; col < 4; col++) {
                    value += m[row * 5 + col] * in[col];
                }
                // Rounded and clamped because negative ranges and float weights can carry a
                // channel outside the byte range.
                out[row] = Math.max(0, Math.min(255, Math.round(value)));
            }
            pixels[i] = Color.argb(out[3], out[0], out[1], out[2]);
        }
    }

    /**
     * @see #getThemedDrawable(ARTheme, Drawable, Drawable, boolean, int)
     */
    public static Drawable getThemedDrawable(ARTheme theme, Drawable drawable, boolean inverted) {
        return getThemedDrawable(theme, drawable, drawable, inverted, STATES_DEFAULT);
    }

    /**
     * @see #getThemedDrawable(ARTheme, Drawable, Drawable, boolean, int)
     */
    public static Drawable getThemedDrawable(ARTheme theme, Drawable drawable, boolean inverted, int statesMode) {
        return getThemedDrawable(theme, drawable, drawable, inverted, statesMode);
    }

    /**
     * A stateful drawable showing uncheckedDrawable, or checkedDrawable in the checked state
     * (STATES_CHECKABLE only), with the colors of the theme for the current state. The sources are
     * not changed, so one source may back several themed drawables. Returns null for a null
     * source; a null theme leaves the source as it is.
     */
    public static Drawable getThemedDrawable(ARTheme theme, Drawable uncheckedDrawable, Drawable checkedDrawable,
                                             boolean inverted, int statesMode) {
        Drawable result;
        // A null source takes precedence over a null theme: the result is null even without a
        // theme.
        if (uncheckedDrawable == null) {
            result = null;
        } else if (theme == null) {
            result = uncheckedDrawable;
        } else {
            // Without a separate checked source, the unchecked one serves both, so checking
            // changes only the colors.
            result = new ThemedDrawable(new ARTheme(theme), uncheckedDrawable,
                    (checkedDrawable != null) ? checkedDrawable : uncheckedDrawable, inverted,
                    statesMode == STATES_CHECKABLE);
        }
        return result;
    }

    /**
     * @see #arThemeToStateListColorDrawable(ARTheme, int, int)
     */
    public static Drawable arThemeToStateListColorDrawable(ARTheme theme, int cornerRadius) {
        return arThemeToStateListColorDrawable(theme, cornerRadius, STATES_DEFAULT);
    }

    /**
     * A plain (or rounded, with a corner radius in pixels above 0) rectangle filled with the
     * background color of the theme for the current state.
     */
    public static Drawable arThemeToStateListColorDrawable(ARTheme theme, int cornerRadius, int statesMode) {
        // A null theme falls back to a new default ARTheme, so this always returns a drawable.
        ARTheme copy = (theme != null) ? new ARTheme(theme) : new ARTheme();
        GradientDrawable shape = new GradientDrawable();
        // Black through the color mapping gives exactly the background color.
        shape.setColor(Color.BLACK);
        shape.setCornerRadius(cornerRadius);
        // Not inverted, so the fill is the background color of each state; the one shape serves as
        // both the checked and unchecked source.
        return new ThemedDrawable(copy, shape, shape, false, statesMode == STATES_CHECKABLE);
    }

    /**
     * Text colors of the theme for every state.
     */
    public static ColorStateList arThemeToTextColorStateList(ARTheme theme, boolean checkable) {
        // ColorStateList matches the first spec whose conditions all hold, so the tables list the
        // most specific specs first and end with the empty catch-all.
        int[][] states = checkable ? CHECKABLE_STATES : DEFAULT_STATES;
        int[] colors = new int[states.length];
        for (int i = 0; i < states.length; i++) {
            // theme must be non-null here, since getColorSet is called on it directly.
            colors[i] = colorSetForSpec(theme, states[i], checkable).getTextColor();
        }
        return new ColorStateList(states, colors);
    }

    /**
     * Order matters: disabled+focused must come before plain disabled, and the empty spec, which
     * matches every state, must stay last.
     */
    private static final int[][] DEFAULT_STATES = {
            {-android.R.attr.state_enabled, android.R.attr.state_focused},
            {-android.R.attr.state_enabled},
            {android.R.attr.state_pressed},
            {android.R.attr.state_focused},
            {}
    };

    /**
     * Checked specs come first so a checked view never falls through to the unchecked colors; the
     * second half repeats DEFAULT_STATES.
     */
    private static final int[][] CHECKABLE_STATES = {
            {-android.R.attr.state_enabled, android.R.attr.state_checked, android.R.attr.state_focused},
            {-android.R.attr.state_enabled, android.R.attr.state_checked},
            {android.R.attr.state_checked, android.R.attr.state_pressed},
            {android.R.attr.state_checked, android.R.attr.state_focused},
            {android.R.attr.state_checked},
            {-android.R.attr.state_enabled, android.R.attr.state_focused},
            {-android.R.attr.state_enabled},
            {android.R.attr.state_pressed},
            {android.R.attr.state_focused},
            {}
    };

    /**
     * The color set for a state spec of a color state list (negative entries mean "not").
     */
    static ARColorSet colorSetForSpec(ARTheme theme, int[] spec, boolean checkable) {
        // For example, spec {-state_enabled, state_focused} gives getColorSet(false, false, true,
        // false): disabled, not pressed, focused, not checked. A spec without -state_enabled
        // counts as enabled, and checked is ignored unless checkable.
        return theme.getColorSet(!contains(spec, -android.R.attr.state_enabled),
                contains(spec, android.R.attr.state_pressed), contains(spec, android.R.attr.state_focused),
                checkable && contains(spec, android.R.attr.state_checked));
    }

    /**
     * The color set for the actual state of a view (as View.getDrawableState gives it).
     */
    static ARColorSet colorSetForState(ARTheme theme, int[] state, boolean checkable) {
        // A real drawable state holds only positive attributes, so here enabled means
        // state_enabled is present, whereas in a spec it means -state_enabled is absent.
        return theme.getColorSet(contains(state, android.R.attr.state_enabled),
                contains(state, android.R.attr.state_pressed), contains(state, android.R.attr.state_focused),
                checkable && contains(state, android.R.attr.state_checked));
    }

    private static boolean contains(int[] state, int attr) {
        for (int s : state) {
            if (s == attr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a source drawable through the color mapping of the color set matching its state.
     */
    private static class ThemedDrawable extends Drawable {
        private final ARTheme theme;
        private final Drawable unchecked;
        private final Drawable checked;
        private final boolean inverted;
        private final boolean checkable;
        /**
         * Carries the color filter and alpha for the offscreen layer the source is drawn into.
         */
        private final Paint layerPaint = new Paint();
        private Drawable current;
        private int alpha = 255;

        ThemedDrawable(ARTheme theme, Drawable unchecked, Drawable checked, boolean inverted, boolean checkable) {
            this.theme = theme;
            this.unchecked = unchecked;
            this.checked = checked;
            this.inverted = inverted;
            this.checkable = checkable;
            this.current = unchecked;
            // Starts with the enabled colors so the drawable draws correctly before any view has
            // set its state.
            updateFilter(new int[]{android.R.attr.state_enabled});
        }

        private void updateFilter(int[] state) {
            ARColorSet set = colorSetForState(theme, state, checkable);
            layerPaint.setColorFilter(ARThemeToAndroidUtils.getColorFilter(set, inverted));
            current = (checkable && contains(state, android.R.attr.state_checked)) ? checked : unchecked;
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        protected boolean onStateChange(int[] state) {
            updateFilter(state);
            // Passes the state on so a stateful source follows it too; its return value is ignored
            // because this drawable always reports a change.
            current.setState(state);
            invalidateSelf();
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // After a checked/unchecked switch the current source may hold stale bounds, so it is
            // synced before each draw.
            if (!current.getBounds().equals(bounds)) {
                current.setBounds(bounds);
            }
            layerPaint.setAlpha(alpha);
            // The source draws into an offscreen layer, and restoring that layer composites it
            // through layerPaint, applying the theme filter and the alpha to the whole source at
            // once.
            int save = canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom, layerPaint);
            current.draw(canvas);
            canvas.restoreToCount(save);
        }

        @Override
        public int getIntrinsicWidth() {
            return unchecked.getIntrinsicWidth();
        }

        @Override
        public int getIntrinsicHeight() {
            return unchecked.getIntrinsicHeight();
        }

        @Override
        public boolean getPadding(Rect padding) {
            return unchecked.getPadding(padding);
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // The theme decides the colors.
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public ConstantState getConstantState() {
            return new ConstantState() {
                @Override
                public Drawable newDrawable() {
                    // New drawables share this theme and these sources, but each starts with its
                    // own state, alpha and layer paint.
                    return new ThemedDrawable(theme, unchecked, checked, inverted, checkable);
                }

                @Override
                public int getChangingConfigurations() {
                    return 0;
                }
            };
        }
    }
}
