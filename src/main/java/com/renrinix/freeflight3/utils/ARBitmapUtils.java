package com.renrinix.freeflight3.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ARBitmapUtils {

    public static Bitmap writeTextOnBitmap(Bitmap bitmap, final String text, int size, int color) {
        // The text is centred on the bitmap's middle point.
        return writeTextsOnBitmap(bitmap, new ARBitmapText(text, size, color, bitmap.getWidth()/2, bitmap.getHeight()/2, true));
    }

    /**
     * Always returns a new mutable copy; the bitmap passed in is left unchanged.
     */
    public static Bitmap writeTextsOnBitmap(Bitmap bitmap, ARBitmapText... bitmapTexts) {
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);

        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Texts are drawn in argument order, so later ones paint over earlier ones where they
        // overlap.
        for (ARBitmapText bitmapText : bitmapTexts) {

            if (bitmapText.isVisible()) {

                paint.setColor(bitmapText.getColor());

                // text size in pixels
                paint.setTextSize(bitmapText.getSize());

                String text = bitmapText.getText();

                Rect textBounds = new Rect();
                paint.getTextBounds(text, 0, text.length(), textBounds);

                // draw text centered on the requested point
                int x = bitmapText.getCenterX() - textBounds.width() / 2;
                // drawText takes a baseline y, so adding half the bounds height lowers the text to
                // centre it vertically around centerY.
                int y = bitmapText.getCenterY() + textBounds.height() / 2;

                canvas.drawText(text, x, y, paint);
            }
        }

        return bitmap;
    }

    /**
     * Draws src over dst at the origin and returns dst.
     */
    public static Bitmap superposeBitmap(Bitmap dst, Bitmap src) {
        // dst must be mutable for the Canvas; src is drawn unscaled at the origin and any part
        // beyond dst is clipped.
        Canvas canvas = new Canvas(dst);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(src, 0, 0, paint);
        return dst;
    }
}
