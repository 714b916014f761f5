/*
 * Draws a horizon ladder, a target cross and a view finder over the view center, from pixel
 * offsets set by callers. Each setter stores its value and invalidates, and onDraw derives all
 * sizes from a unit of one tenth of the smaller view side, so the drawing scales with the view.
 * The line offsets are clamped on write by the per-axis limits, and changing a limit clamps the
 * stored offset again, so setting the limit before or after the offset gives the same result.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Camera horizon overlay, drawn around the view center:
 * <ul>
 * <li>horizon lines (a long line and shorter parallel ones above and below), moved by the lines
 * translation, which is kept within +/- the max translation set for each axis;</li>
 * <li>a cross, moved by the cross translation (where the camera looks);</li>
 * <li>a view finder (a line with a gap in the middle), moved vertically and turned by its angle in
 * degrees (the roll).</li>
 * </ul>
 * Translations are in pixels.
 */
public class ARArtificialHorizonView extends View {

    private static final int LADDER_STEPS = 3;
    private static final int CROSS_COLOR = 0xFF2ECC40;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float translationCrossX, translationCrossY;
    private float translationLinesX, translationLinesY;
    private float translationViewFinderY;
    private float angleViewFinder;
    /**
     * Integer.MAX_VALUE leaves the lines unlimited until a limit setter is called.
     */
    private int maxLineTranslationX = Integer.MAX_VALUE;
    private int maxLineTranslationY = Integer.MAX_VALUE;

    public ARArtificialHorizonView(Context context) {
        super(context);
        init();
    }

    public ARArtificialHorizonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ARArtificialHorizonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels of stroke, so line thickness looks the same across screen
        // densities.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setTranslationCrossX(float x) {
        translationCrossX = x;
        invalidate();
    }

    public void setTranslationCrossY(float y) {
        translationCrossY = y;
        invalidate();
    }

    public void setTranslationLinesX(float x) {
        // Example: with a max of 50, x = 80 stores 50 and x = -80 stores -50.
        translationLinesX = clamp(x, maxLineTranslationX);
        invalidate();
    }

    public void setTranslationLinesY(float y) {
        translationLinesY = clamp(y, maxLineTranslationY);
        invalidate();
    }

    /**
     * @param angle roll of the view finder, in degrees (clockwise)
     */
    public void setAngleViewFinder(float angle) {
        angleViewFinder = angle;
        invalidate();
    }

    private android.graphics.Bitmap viewFinder;

    public void setViewFinder(android.graphics.Bitmap bitmap) {
        viewFinder = bitmap;
        invalidate();
    }

    public void setTranslationViewFinderY(float y) {
        translationViewFinderY = y;
        invalidate();
    }

    /**
     * Keeps the horizontal lines translation within -max..max (a negative max is taken as its
     * absolute value).
     */
    public void setMaxAndMinLineTranslationX(int max) {
        // A negative max such as -40 gives the same range as 40, that is -40..40.
        maxLineTranslationX = Math.abs(max);
        translationLinesX = clamp(translationLinesX, maxLineTranslationX);
        invalidate();
    }

    public void setMaxAndMinLineTranslationY(int max) {
        maxLineTranslationY = Math.abs(max);
        translationLinesY = clamp(translationLinesY, maxLineTranslationY);
        invalidate();
    }

    private static float clamp(float value, int max) {
        // Returns value when it lies within -max..max, else the nearer bound.
        return Math.max(-max, Math.min(max, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Example: a 400 by 300 view gives a unit of 30 px, so the main horizon line is 180 px
        // long and each cross arm 15 px.
        float unit = Math.min(getWidth(), getHeight()) / 10f;
        // Before layout the width or height is zero, so nothing is drawn.
        if (unit <= 0) {
            return;
        }

        // Horizon lines
        paint.setColor(Color.WHITE);
        float lx = cx + translationLinesX;
        float ly = cy + translationLinesY;
        canvas.drawLine(lx - 3 * unit, ly, lx + 3 * unit, ly, paint);
        for (int i = 1; i <= LADDER_STEPS; i++) {
            // Rungs shorten away from the center: with 3 steps and a unit of 30, half widths are
            // 45, 30 and 15 px at 30, 60 and 90 px above and below the horizon.
            float half = unit * (LADDER_STEPS - i + 1) / 2f;
            canvas.drawLine(lx - half, ly - i * unit, lx + half, ly - i * unit, paint);
            canvas.drawLine(lx - half, ly + i * unit, lx + half, ly + i * unit, paint);
        }

        // Cross
        paint.setColor(CROSS_COLOR);
        float crossX = cx + translationCrossX;
        float crossY = cy + translationCrossY;
        float arm = unit / 2;
        canvas.drawLine(crossX - arm, crossY, crossX + arm, crossY, paint);
        canvas.drawLine(crossX, crossY - arm, crossX, crossY + arm, paint);

        // View finder
        paint.setColor(Color.WHITE);
        float vy = cy + translationViewFinderY;
        // The rotation is saved and restored, so it turns only the view finder and nothing drawn
        // afterwards.
        canvas.save();
        // Turns about the view finder's own center, which stays horizontally at the view center
        // and does not follow the cross or the lines.
        canvas.rotate(angleViewFinder, cx, vy);
        if (viewFinder != null) {
            // A bitmap view finder replaces the drawn lines and is centered on the same point.
            canvas.drawBitmap(viewFinder, cx - viewFinder.getWidth() / 2f, vy - viewFinder.getHeight() / 2f, null);
        } else {
            // Two segments from 1 to 2.5 units on each side leave a two-unit gap in the middle.
            canvas.drawLine(cx - 2.5f * unit, vy, cx - unit, vy, paint);
            canvas.drawLine(cx + unit, vy, cx + 2.5f * unit, vy, paint);
        }
        canvas.restore();
    }
}
