/*
 * Draws one rounded horizontal bar whose filled share is progress divided by the maximum. The
 * setters keep 0 <= progress <= max and max >= 1, then call invalidate. On each paint, onDraw
 * reads the theme's color set for the view's enabled state alone, never pressed, focused or
 * checked. The height comes from a dp constant in onMeasure, and the width comes from the parent.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar themed by an {@link ARTheme}: the bar is drawn in the background color
 * of the current state, the part done (progress / max) in its foreground color; inverted swaps
 * them.
 */
public class ARProgressBar extends View implements ARThemeProtocol {

    /**
     * Bar thickness before padding; on a display density of 3 this is 24 px.
     */
    private static final float DEFAULT_HEIGHT_DP = 8;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private ARTheme theme = new ARTheme();
    private boolean inverted = false;
    private int progress = 0;
    private int maxProgressValue = 100;

    public ARProgressBar(Context context) {
        super(context);
    }

    public ARProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ARProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Sets the progress, kept within 0..max.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(maxProgressValue, progress));
        invalidate();
    }

    public int getMaxProgressValue() {
        return maxProgressValue;
    }

    /**
     * Sets the maximum progress; values below 1 are ignored. The progress is kept within the new
     * range.
     */
    public void setMaxProgressValue(int maxProgressValue) {
        if (maxProgressValue > 0) {
            this.maxProgressValue = maxProgressValue;
            // Re-clamps the current value, e.g. progress 80 with a new max of 50 becomes 50.
            setProgress(progress);
        }
    }

    @Override
    public void setARTheme(ARTheme theme) {
        this.theme = theme;
        invalidate();
    }

    public ARTheme getARTheme() {
        return theme;
    }

    @Override
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        invalidate();
    }

    @Override
    public boolean isInverted() {
        return inverted;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Density turns the dp constant into pixels, and padding is added on top so the bar keeps
        // its full thickness inside it.
        int height = (int) (DEFAULT_HEIGHT_DP * getResources().getDisplayMetrics().density)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ARColorSet set = theme.getColorSet(isEnabled(), false, false, false);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // Half the height makes both ends fully round.
        float radius = (bottom - top) / 2;

        rect.set(left, top, right, bottom);
        paint.setColor(inverted ? set.getForegroundColor() : set.getBackgroundColor());
        canvas.drawRoundRect(rect, radius, radius, paint);

        // At zero progress only the track is drawn.
        if (progress > 0) {
            // Float arithmetic on the inner width: 200 px wide at progress 25 of 100 fills 50 px
            // from the left edge.
            rect.right = left + (right - left) * progress / maxProgressValue;
            paint.setColor(inverted ? set.getBackgroundColor() : set.getForegroundColor());
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }
}
