/*
 * Fills one path made of a rounded body rectangle and a pointer triangle, rebuilt whenever the
 * bounds change or forceReSize is called. The body is the bounds minus the pointer height on the
 * pointer side, and the triangle spans from the body edge out to the bounds edge. The pointer
 * center follows the position along the full bounds, but it is kept far enough from the corners to
 * stay on the straight part of the edge.
 */
package com.renrinix.arsdk.argraphics;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Speech balloon background: a rounded rectangle with a triangular pointer on one side. The
 * pointer side is given by a direction (0 top, 1 bottom, 2 left, 3 right) and its place along that
 * side by a position from 0 (top or left end) to 1 (bottom or right end). The pointer takes room
 * inside the bounds; callers pad the content by {@link #getMaxPointerHeight()} on that side.
 */
public class ARBalloonDrawable extends Drawable {

    public static final int DIRECTION_TOP = 0;
    public static final int DIRECTION_BOTTOM = 1;
    public static final int DIRECTION_LEFT = 2;
    public static final int DIRECTION_RIGHT = 3;

    private static final float POINTER_HEIGHT_DP = 10;
    private static final float CORNER_RADIUS_DP = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float pointerHeight;
    private final float cornerRadius;
    private int direction = DIRECTION_TOP;
    private float position = 0.5f;

    public ARBalloonDrawable(int color) {
        // System display metrics are used because no context is given, so the sizes follow the
        // device density.
        float density = Resources.getSystem().getDisplayMetrics().density;
        pointerHeight = POINTER_HEIGHT_DP * density;
        cornerRadius = CORNER_RADIUS_DP * density;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * @param direction side of the pointer: 0 top, 1 bottom, 2 left, 3 right
     */
    public void setBallonDirection(int direction) {
        this.direction = direction;
        // The direction changes which side of the body is inset, so the path is rebuilt at once.
        forceReSize();
    }

    /**
     * @param position place of the pointer along its side, from 0 to 1 (kept within)
     */
    public void setBallonPosition(float position) {
        // Unlike the direction, the position does not rebuild the path; it takes effect at the
        // next forceReSize or bounds change.
        this.position = Math.max(0f, Math.min(1f, position));
    }

    /**
     * Builds the outline again for the current bounds, direction and position.
     */
    public void forceReSize() {
        buildPath(getBounds());
        invalidateSelf();
    }

    /**
     * @return the room the pointer takes, in pixels
     */
    public float getMaxPointerHeight() {
        return pointerHeight;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        buildPath(bounds);
    }

    private void buildPath(Rect bounds) {
        path.reset();
        // Empty bounds leave an empty path, so draw paints nothing.
        if (bounds.isEmpty()) {
            return;
        }
        RectF body = new RectF(bounds);
        switch (direction) {
            case DIRECTION_BOTTOM: body.bottom -= pointerHeight; break;
            case DIRECTION_LEFT: body.left += pointerHeight; break;
            case DIRECTION_RIGHT: body.right -= pointerHeight; break;
            // Any direction other than 1, 2 or 3 is treated as top.
            default: body.top += pointerHeight; break;
        }
        path.addRoundRect(body, cornerRadius, cornerRadius, Path.Direction.CW);

        boolean vertical = (direction == DIRECTION_LEFT || direction == DIRECTION_RIGHT);
        // The pointer base reaches pointerHeight to each side of its center, so start and end keep
        // the whole base clear of the rounded corners.
        float start = vertical ? body.top + cornerRadius + pointerHeight : body.left + cornerRadius + pointerHeight;
        float end = vertical ? body.bottom - cornerRadius - pointerHeight : body.right - cornerRadius - pointerHeight;
        // Example at density 1, top direction, bounds left 0 and width 200: position 0.5 gives
        // along 100, which lies within start 16 and end 184 (6 px radius plus 10 px pointer),
        // while position 0 would be raised to 16.
        float along = vertical ? bounds.top + position * bounds.height() : bounds.left + position * bounds.width();
        // When the body is too short for corners and pointer, start exceeds end and along becomes
        // start.
        along = Math.max(start, Math.min(end, along));

        Path pointer = new Path();
        switch (direction) {
            case DIRECTION_BOTTOM:
                // The base sits on the body edge and the tip on the bounds edge, so the pointer is
                // exactly pointerHeight deep and twice that wide.
                pointer.moveTo(along - pointerHeight, body.bottom);
                pointer.lineTo(along, bounds.bottom);
                pointer.lineTo(along + pointerHeight, body.bottom);
                break;
            case DIRECTION_LEFT:
                pointer.moveTo(body.left, along - pointerHeight);
                pointer.lineTo(bounds.left, along);
                pointer.lineTo(body.left, along + pointerHeight);
                break;
            case DIRECTION_RIGHT:
                pointer.moveTo(body.right, along - pointerHeight);
                pointer.lineTo(bounds.right, along);
                pointer.lineTo(body.right, along + pointerHeight);
                break;
            default:
                pointer.moveTo(along - pointerHeight, body.top);
                pointer.lineTo(along, bounds.top);
                pointer.lineTo(along + pointerHeight, body.top);
                break;
        }
        pointer.close();
        // Added as a separate subpath; body and pointer are filled with the same paint.
        path.addPath(pointer);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported translucent because the corners and the area beside the pointer are left
        // unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
