/*
 * Makes round bitmaps of a requested size: one crops a picture's centre square into a disc, the
 * other fills a disc with one colour. Both return a new ARGB_8888 bitmap, and the corners outside
 * the circle stay transparent.
 */
package com.renrinix.freeflight3.ARAcademyMap;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Round pictures for the map's markers and filter menu.
 */
public class ARImageUtils
{
    /** The centre square of the bitmap scaled to size x size, inside a circle. */
    public static Bitmap getCroppedBitmap(Bitmap bitmap, int size)
    {
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // The shorter side sets the square to keep; a 200x100 picture gives a side of 100.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // A source with no pixels returns the blank, fully transparent bitmap.
        if (side > 0)
        {
            Matrix matrix = new Matrix();
            float scale = (float) size / side;
            matrix.setScale(scale, scale);
            // Shifts the scaled picture so its centre square lands on the output. For a 200x100
            // picture at size 50: scale is 0.5, x moves by -(200-100)*0.5/2 = -25, y by 0.
            matrix.postTranslate(-(bitmap.getWidth() - side) * scale / 2f, -(bitmap.getHeight() - side) * scale / 2f);
            // The circle lies inside the scaled square, so the clamped edge pixels are never
            // drawn.
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(matrix);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(shader);
            new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        }
        return output;
    }

    /** A disc of the colour, size x size. */
    public static Bitmap createRoundIconBitmap(int size, int color)
    {
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
