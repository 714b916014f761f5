/*
 * Draws a speed gauge on a Canvas each time the view is invalidated. The constructor fixes sizes
 * and colors from density-scaled defaults and optional XML attributes. setSpeed stores a clamped
 * value and requests a redraw, and onDraw paints the disc, ticks and needle from that state. Disc,
 * ticks and needle share one Paint, whose style, width and color onDraw sets before each use.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round speed dial from 0 to 100: a disc with ticks along a 270 degree arc (a bold one every 10,
 * a thin one every 5). The ticks up to the current speed are drawn in the foreground color, the
 * others faded; with showOrientation a needle and a hub in the orientation color point to the
 * speed.
 */
public class ARSpeedometer extends View {

    private static final int MAX_SPEED = 100;
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showOrientation = true;
    private float boldLineThickness;
    private float lineThickness;
    private float lineLength;
    /**
     * -1 means no length was set; onDraw then lets the needle reach the inner end of the bold
     * ticks.
     */
    private float orientationLineLength = -1;
    private float orientationRadius;
    private int backgroundColor = 0x88000000;
    private int foregroundColor = Color.WHITE;
    private int orientationColor = Color.RED;
    private int speed = 0;

    public ARSpeedometer(Context context) {
        this(context, null);
    }

    public ARSpeedometer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ARSpeedometer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Default sizes are given in dp and turned into pixels; for example, at density 2 bold
        // ticks are 6 px wide and 20 px long.
        float density = getResources().getDisplayMetrics().density;
        boldLineThickness = 3 * density;
        lineThickness = 1.5f * density;
        lineLength = 10 * density;
        orientationRadius = 5 * density;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ARSpeedometer);
            showOrientation = a.getBoolean(R.styleable.ARSpeedometer_showOrientation, showOrientation);
            boldLineThickness = a.getDimension(R.styleable.ARSpeedometer_boldLineThickness, boldLineThickness);
            lineThickness = a.getDimension(R.styleable.ARSpeedometer_lineThickness, lineThickness);
            lineLength = a.getDimension(R.styleable.ARSpeedometer_lineLength, lineLength);
            orientationLineLength = a.getDimension(R.styleable.ARSpeedometer_orientationLineLength, orientationLineLength);
            backgroundColor = a.getColor(R.styleable.ARSpeedometer_backgroundColor, backgroundColor);
            foregroundColor = a.getColor(R.styleable.ARSpeedometer_foregroundColor, foregroundColor);
            orientationColor = a.getColor(R.styleable.ARSpeedometer_orientationColor, orientationColor);
            orientationRadius = a.getDimension(R.styleable.ARSpeedometer_orientationRadius, orientationRadius);
            a.recycle();
        }
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * @param speed the speed, from 0 to 100 (kept within)
     */
    public void setSpeed(int speed) {
        // Out-of-range values are clamped, so 130 becomes 100 and -5 becomes 0; a redraw is
        // requested only when the stored value changes.
        int clamped = Math.max(0, Math.min(MAX_SPEED, speed));
        if (clamped != this.speed) {
            this.speed = clamped;
            invalidate();
        }
    }

    public int getSpeed() {
        return speed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The centre is the view's centre while the radius comes from the padded area, so padding
        // shrinks the dial without moving it.
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // Nothing is drawn while the padded area has no size, for example before layout.
        if (radius <= 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        // Ticks end one bold thickness inside the disc edge, which keeps their round caps (half
        // the stroke width) within the disc.
        float outer = radius - boldLineThickness;
        for (int value = 0; value <= MAX_SPEED; value += 5) {
            boolean bold = (value % 10) == 0;
            // Angles run clockwise on screen, from 135 degrees (lower left) for 0 to 405 degrees
            // (lower right) for 100; 50 gives 270 degrees, straight up.
            double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * value / MAX_SPEED);
            // Bold ticks are lineLength long and thin ones half of it, all starting from the same
            // outer edge.
            float inner = outer - (bold ? lineLength : lineLength / 2);
            paint.setStrokeWidth(bold ? boldLineThickness : lineThickness);
            // Ticks up to and including the speed use the foreground color; the rest keep its RGB
            // with the alpha replaced by 0x55. At speed 0 the 0 tick is still lit.
            paint.setColor(value <= speed ? foregroundColor : (foregroundColor & 0x00FFFFFF) | 0x55000000);
            canvas.drawLine(cx + (float) Math.cos(angle) * inner, cy + (float) Math.sin(angle) * inner,
                    cx + (float) Math.cos(angle) * outer, cy + (float) Math.sin(angle) * outer, paint);
        }

        if (showOrientation) {
            double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * speed / MAX_SPEED);
            // A positive orientationLineLength wins; otherwise the needle stops where the bold
            // ticks start.
            float length = (orientationLineLength > 0) ? orientationLineLength : outer - lineLength;
            paint.setColor(orientationColor);
            paint.setStrokeWidth(boldLineThickness);
            canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * length, cy + (float) Math.sin(angle) * length, paint);
            // The hub is filled; the next onDraw sets the style again before drawing, so this
            // change does not carry over.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, orientationRadius, paint);
        }
    }
}
