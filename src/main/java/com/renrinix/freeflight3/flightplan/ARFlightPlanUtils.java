package com.renrinix.freeflight3.flightplan;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.support.annotation.NonNull;
import android.util.TypedValue;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.freeflight3.arutils.R;

import java.io.File;
import java.math.RoundingMode;
import java.nio.IntBuffer;
import java.text.DecimalFormat;

public class ARFlightPlanUtils {

    /**
     * Create a bitmap picture from the GL surface of the given area.
     *
     * @param x      Horizontal position.
     * @param y      Vertical position.
     * @param width  Width of the picture.
     * @param height Height of the picture.
     * @return Bitmap created from the GL surface.
     */
    public static Bitmap createBitmapFromGLSurface(int x, int y, int width, int height) {
        // Two buffers are needed because rows are flipped while copying: GL reads bottom row
        // first, Bitmap expects top row first.
        int[] bitmapBuffer = new int[width * height];
        int[] bitmapSource = new int[width * height];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);
        Bitmap snapshotBitmap = null;

        try {
            GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer);
            int offset1, offset2;
            for (int i = 0; i < height; i++) {
                offset1 = i * width;
                // Destination row mirrors the source row: with height 4, row 0 goes to row 3 and
                // row 3 to row 0.
                offset2 = (height - i - 1) * width;
                for (int j = 0; j < width; j++) {
                    int texturePixel = bitmapBuffer[offset1 + j];
                    // Swaps the first and third bytes of each pixel and keeps the other two,
                    // converting the RGBA byte order read from GL into ARGB_8888 ints.
                    int blue = (texturePixel >> 16) & 0xFF;
                    int red = (texturePixel << 16) & 0x00FF0000;
                    int pixel = (texturePixel & 0xFF00FF00) | red | blue;
                    bitmapSource[offset2 + j] = pixel;
                }
            }
        } catch (GLException e) {
            // Returns null when reading pixels fails, no bitmap is built.
            return snapshotBitmap;
        }

        snapshotBitmap = Bitmap.createBitmap(bitmapSource, width, height, Bitmap.Config.ARGB_8888);
        return snapshotBitmap;
    }

    /**
     * Delete a file or a folder
     *
     * @param fileOrDirectory The file or the folder to delete
     */
    public static void deleteFileOrFolder(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory()) {
            // listFiles() can return null on an I/O error, which would throw here.
            for (File child : fileOrDirectory.listFiles()) {
                deleteFileOrFolder(child);
            }
        }

        // Children are removed first because a directory is only deleted when empty; the result of
        // delete() is ignored.
        fileOrDirectory.delete();
    }

    /**
     * Set the alpha level of a color.
     *
     * @param color The color to customize.
     * @param alpha The alpha level between 0 and 255.
     * @return The color with the right alpha level, white if impossible.
     */
    public static int setColorAlpha(int color, int alpha) {
        int returnColor = 0;

        if (alpha >= 0 && alpha <= 255) {
            // Clears the existing alpha byte before the new one is added, so the addition cannot
            // carry into RGB.
            returnColor = color & 0x00FFFFFF;
            returnColor += (alpha << 24);
        } else {
            // Out of range alpha yields opaque white rather than clamping.
            returnColor = Color.WHITE;
        }

        return returnColor;
    }

    public static float dp2pixel(int dp_value) {
        Resources r = ARApplication.getAppContext().getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp_value,r.getDisplayMetrics());
    }



    /**
     * Builds a text corresponding to the given distance and a 2 decimals system
     *
     * @param res      {@link Resources} of the application
     * @param distance Distance in meters
     * @return Text corresponding to the distance with its units (meters or kilometers)
     */
    public static String buildTextFromDistance(@NonNull Resources res, float distance) {
        String distText = "";
        float distanceKm = distance / 1000.f;
        // Precision drops as distance grows: 123456 m gives "123 km", 12345 m "12.3 km", 1234 m
        // "1.23 km".
        if (distanceKm >= 100f) {
            DecimalFormat formatter = new DecimalFormat("#");
            String rate = formatter.format(distanceKm);
            distText = rate + " " + res.getString(R.string.UT050005); // UNIT km
        } else if (distanceKm >= 10f) {
            DecimalFormat formatter = new DecimalFormat("#.#");
            String rate = formatter.format(distanceKm);
            distText = rate + " " + res.getString(R.string.UT050005); // UNIT km
        } else if (distanceKm >= 1f) {
            DecimalFormat formatter = new DecimalFormat("#.##");
            String rate = formatter.format(distanceKm);
            distText = rate + " " + res.getString(R.string.UT050005); // UNIT km
        } else {
            // Under 1 km metres are truncated, not rounded, so 999.9 m shows "999 m" and never
            // "1000 m".
            DecimalFormat formatter = new DecimalFormat("#");
            formatter.setRoundingMode(RoundingMode.DOWN);
            String rate = formatter.format(distance);
            distText = rate + " " + res.getString(R.string.UT050002); // UNIT m
        }

        return distText;
    }


    /**
     * Builds a text corresponding to the given altitude.
     *
     * @param distance Altitude in meters
     * @return Text of the altitude rounded to the nearest integer, without unit
     */
    public static String buildTextFromAltitude(float distance) {
        return Integer.toString(Math.round(distance));
    }


    /**
     * Builds a text corresponding to the given speed.
     *
     * @param res   {@link Resources} of the application
     * @param speed Speed in meters/s
     * @return Text corresponding to the speed with its unit (m/s)
     */
    public static String buildTextFromSpeed(@NonNull Resources res, int speed) {
        return speed + " " + res.getString(R.string.UT050003); // UNIT m/s
    }
}
