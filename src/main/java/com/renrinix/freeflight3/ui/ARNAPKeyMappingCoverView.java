/*
 * Draws connector lines from points on a NAP image to arbitrary targets. Each line is an L shape:
 * a horizontal segment at the start height, then a vertical segment at the target x. Callers first
 * pass the image's on-screen position and size to setNAPImagePositionInfo, then add lines by key,
 * either from raw coordinates or from a NAPElementsPosition scaled onto the image. Lines are keyed
 * by int, so adding under an existing key replaces that line. Nothing here requests a redraw, so
 * new lines appear on the next onDraw.
 */
package com.renrinix.freeflight3.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.renrinix.freeflight3.piloting.R;

/**
 * @brief Custom view to display NAP keys lines linked.
 */
public class ARNAPKeyMappingCoverView extends View {

    private static final String TAG = ARNAPKeyMappingCoverView.class.getSimpleName();

    /**
     * Each constant holds fractions of the image width and height measured from its top-left
     * corner; the x fraction is used directly for the left side and mirrored for the right.
     */
    public enum NAPElementsPosition {
        Mini_Joystick_Position(0.0285533f, 0.12546816f),
        Main_Joystick_Position(0.10596447f, 0.4550562f),
        Middle_Left_Btn_Position(0.10215736f, 0.664794f),
        Middle_Right_Btn_Position(0.15482233f, 0.664794f),
        Bottom_Btn_Position(0.123730965f, 0.8014981f);

        private float percentX;
        private float percentY;

        NAPElementsPosition(float x, float y) {
            this.percentX = x;
            this.percentY = y;
        }

        public float getPercentX() {
            return percentX;
        }

        public float getPercentY() {
            return percentY;
        }
    }

    /**
     * Holds one line per key, and onDraw draws every entry.
     */
    private SparseArray<DrawLineInfo> drawLineMap;
    private Paint mPaint;
    private Point NAPImagePosition;
    private Point NAPImageSize;

    private static class DrawLineInfo {
        private int fromX;
        private int fromY;
        private int toX;
        private int toY;

        private DrawLineInfo(int fromX, int fromY, int toX, int toY) {
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
        }
    }

    public ARNAPKeyMappingCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        // The same color and 5-pixel stroke apply to every line.
        mPaint.setColor(getResources().getColor(R.color.activation_main_color));
        mPaint.setStrokeWidth(5f);
        drawLineMap = new SparseArray<>();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < drawLineMap.size(); ++i) {
            DrawLineInfo info = drawLineMap.valueAt(i);
            // Both segments meet at (toX, fromY), so the corner is always at the target's x and
            // the start's y.
            canvas.drawLine(info.fromX, info.fromY, info.toX, info.fromY, mPaint); // horizontal
            canvas.drawLine(info.toX, info.fromY, info.toX, info.toY, mPaint); // vertical
        }
    }

    public void addDrawLineInfo(int key, NAPElementsPosition napPos, boolean isFromLeft, int toX, int toY) {
        int fromX = getNAPElementXPosition(napPos, isFromLeft);
        // fromX stays 0 until setNAPImagePositionInfo has been called, so this check also keeps
        // the null NAPImagePosition from being dereferenced. Lines whose computed x is 0 or less
        // are dropped as well.
        if (fromX > 0) {
            // Example: an image at y 100 with height 400 and Main_Joystick_Position gives fromY =
            // (int)(100 + 400 * 0.4550562) = 282.
            addDrawLineInfo(key, fromX, (int) (NAPImagePosition.y + NAPImageSize.y * napPos.percentY), toX, toY);
        }
    }

    public void addDrawLineInfo(int key, int fromX, int fromY, int toX, int toY) {
        // An existing entry is updated in place rather than replaced.
        DrawLineInfo info = drawLineMap.get(key);
        if (info == null) {
            info = new DrawLineInfo(fromX, fromY, toX, toY);
            drawLineMap.put(key, info);
        } else {
            info.fromX = fromX;
            info.fromY = fromY;
            info.toX = toX;
            info.toY = toY;
        }
    }

    public int getNAPElementXPosition(NAPElementsPosition pos, boolean isFromLeft) {
        int retVal = 0;
        if (NAPImagePosition != null && NAPImageSize != null) {

            float xPercent;
            if (isFromLeft) {
                xPercent = pos.getPercentX();
            } else {
                // Mirroring uses 1 minus the fraction, and the two middle buttons also swap.
                // Example with image x 0 and width 1000: Middle_Left from the right gives
                // (int)(1000 * (1 - 0.15482233)) = 845, while Mini from the right gives 971.
                switch (pos) {
                    case Middle_Left_Btn_Position:
                        xPercent = 1 - NAPElementsPosition.Middle_Right_Btn_Position.getPercentX();
                        break;
                    case Middle_Right_Btn_Position:
                        xPercent = 1 - NAPElementsPosition.Middle_Left_Btn_Position.getPercentX();
                        break;
                    default:
                        xPercent = 1 - pos.getPercentX();
                        break;
                }
            }
            retVal = (int) (NAPImagePosition.x + NAPImageSize.x * xPercent);
        }
        // Returns 0 while the image position or size is still unknown.
        return retVal;
    }

    public void setNAPImagePositionInfo(int posX, int posY, int width, int height) {
        // The Point objects are created once and reused on later calls.
        if (NAPImagePosition == null) {
            NAPImagePosition = new Point();
        }
        NAPImagePosition.set(posX, posY);

        if (NAPImageSize == null) {
            NAPImageSize = new Point();
        }
        NAPImageSize.set(width, height);
    }
}
