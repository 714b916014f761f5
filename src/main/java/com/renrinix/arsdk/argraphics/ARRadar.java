/*
 * Paints a circular radar centred in the view. It draws, in order, a filled disc, an optional
 * translucent sector pointing to the top, and then rings and a cross over both. The disc radius is
 * half the smaller padded dimension. All colors come from one theme color set chosen on each draw,
 * and inverted swaps foreground and background. setAngle and setRadarEnabled only store state and
 * request a redraw.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Antenna radar: a disc in the background color with rings in the foreground color and, pointing
 * up, the cone covered by the antenna (its opening angle set by {@link #setAngle(int)}). While the
 * radar is disabled (no bearing known yet) it shows the disabled colors and no cone.
 */
public class ARRadar extends View implements ARThemeProtocol {

    /**
     * Number of evenly spaced concentric rings.
     */
    private static final int RINGS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ARTheme theme = new ARTheme();
    private boolean inverted = false;
    private boolean radarEnabled = false;
    private int angle = 60;

    public ARRadar(Context context) {
        super(context);
    }

    public ARRadar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ARRadar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param angle opening of the cone, in degrees (kept within 0..360)
     */
    public void setAngle(int angle) {
        this.angle = Math.max(0, Math.min(360, angle));
        invalidate();
    }

    public int getAngle() {
        return angle;
    }

    public void setRadarEnabled(boolean enabled) {
        // Redraws only when the value actually changes.
        if (radarEnabled != enabled) {
            radarEnabled = enabled;
            invalidate();
        }
    }

    public boolean isRadarEnabled() {
        return radarEnabled;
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
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // A view with no room inside its padding draws nothing.
        if (radius <= 0) {
            return;
        }
        // Disabled colors are used unless both the radar flag and the view itself are enabled.
        ARColorSet set = theme.getColorSet(radarEnabled && isEnabled(), false, false, false);
        int background = inverted ? set.getForegroundColor() : set.getBackgroundColor();
        int foreground = inverted ? set.getBackgroundColor() : set.getForegroundColor();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(background);
        canvas.drawCircle(cx, cy, radius, paint);

        if (radarEnabled) {
            // Keeps the foreground RGB but replaces its alpha byte with a fixed value, so the cone
            // is see-through over the disc.
            paint.setColor((foreground & 0x00FFFFFF) | 0x66000000);
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // Canvas angles run clockwise from the right, so -90 is straight up. An angle of 60
            // starts at -120 and sweeps 60 degrees to -60, centred on the top.
            canvas.drawArc(oval, -90 - angle / 2f, angle, true, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        // Line width grows with the disc, e.g. radius 200 gives 5 px, and never goes below 1 px.
        paint.setStrokeWidth(Math.max(1f, radius / 40));
        paint.setColor(foreground);
        for (int i = 1; i <= RINGS; i++) {
            // Each ring is pulled in by the stroke width so the outer one stays inside the disc;
            // radius 200 gives rings at about 61.7, 128.3 and 195.
            canvas.drawCircle(cx, cy, radius * i / RINGS - paint.getStrokeWidth(), paint);
        }
        // The cross lines span the full diameter through the centre, on top of the rings.
        canvas.drawLine(cx, cy - radius, cx, cy + radius, paint);
        canvas.drawLine(cx - radius, cy, cx + radius, cy, paint);
    }
}
