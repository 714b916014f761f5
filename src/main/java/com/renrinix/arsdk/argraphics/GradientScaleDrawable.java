/*
 * Paints a PaintDrawable with a linear gradient built from the given colors and positions. The
 * ShaderFactory rebuilds the gradient each time the drawable is resized, and setGradientScale also
 * applies it at once when the bounds are already non-empty. Across the track's axis, the intrinsic
 * size is fixed to a thickness taken from a dimension resource.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;

public class GradientScaleDrawable extends PaintDrawable {

    private int[] gradientColors;
    private float[] gradientPositions;
    private boolean isVertical;
    private int thickness;

    public GradientScaleDrawable(Context context, int[] colors, float[] positions, boolean vertical) {
        super();
        thickness = context.getResources().getDimensionPixelSize(R.dimen.slider_track_thickness);

        isVertical = vertical;
        setGradientScale(colors, positions);

        float radius = context.getResources().getDimensionPixelOffset(R.dimen.slider_track_rounded_corner);
        setCornerRadius(radius);

        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return getGradient(width, height);
            }
        };
        setShaderFactory(sf);
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
        invalidateSelf();
    }

    public void setGradientScale(int[] colors, float[] positions) {
        gradientColors = colors;
        gradientPositions = positions;
        int width = getBounds().width();
        int height = getBounds().height();
        // With empty bounds no shader is built here; the shader factory builds it on the next
        // resize instead.
        if (width > 0 && height > 0) {
            getPaint().setShader(getGradient(width, height));
        }
        invalidateSelf();
    }

    private LinearGradient getGradient(int width, int height) {
        float x0 = 0;
        float y0 = 0;
        float x1 = 0;
        float y1 = 0;
        // Vertical runs from (0, height) to (0, 0), so the first color sits at the bottom;
        // horizontal runs from (0, 0) to (width, 0), left to right.
        if (isVertical) {
            // Vertical gradients run from bottom to top
            y0 = height;
        } else {
            x1 = width;
        }

        return new LinearGradient(x0, y0, x1, y1, gradientColors,
                gradientPositions, Shader.TileMode.CLAMP);
    }


    @Override
    public int getIntrinsicWidth() {
        // Only the cross axis uses thickness; the long axis keeps PaintDrawable's intrinsic size.
        return isVertical ? thickness : super.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return !isVertical ? thickness : super.getIntrinsicHeight();
    }
}
