/*
 * Wraps a GradientDrawable rectangle and, on every bounds change, sets its corner radius to half
 * the shorter side before the wrapper passes the bounds on.
 */
package com.renrinix.arsdk.argraphics;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.GradientDrawable;

/**
 * Rectangle whose corners are rounded by half its shorter side (a pill, or a disc when square),
 * whatever size it is given. Black by default, so a theme maps it to its background color.
 */
public class AutoRoundRectDrawable extends DrawableWrapper {

    private final GradientDrawable shape;

    public AutoRoundRectDrawable() {
        super(new GradientDrawable());
        shape = (GradientDrawable) getDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.BLACK);
    }

    public void setBackgroundColor(int color) {
        shape.setColor(color);
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // For example, bounds of 100×40 give radius 20 with fully round ends, and 40×40 gives a
        // circle.
        shape.setCornerRadius(Math.min(bounds.width(), bounds.height()) / 2f);
        super.onBoundsChange(bounds);
    }
}
