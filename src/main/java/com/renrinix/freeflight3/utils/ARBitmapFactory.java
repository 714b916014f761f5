package com.renrinix.freeflight3.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.DrawableRes;

import java.io.File;

public class ARBitmapFactory {

    /**
     * Returns a power of two for BitmapFactory; the target width is derived from the source aspect
     * ratio, not from reqWidth.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;
        // Integer division: a 1000x600 image gives ratio 1, so with reqHeight 200 the target width
        // is 200. A portrait image gives 0, so any width passes the width test.
        final int aspectRatio = width  / height;
        final int reqAspectWidth = reqHeight * aspectRatio;
        if (height > reqHeight || width > reqAspectWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
             && (halfWidth  / inSampleSize) > reqAspectWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources resources, @DrawableRes int resId, int reqWidth, int reqHeight) {
        return decodeSampledBitmapFromResource(resources, resId, reqWidth, reqHeight, false);
    }

    /**
     * Decode bitmap from given path and resize (resample) it to lighten memory and upscale.
     *
     * @param path the path to the file to decode
     * @param reqWidth bitmap output width required (or use 0 to keep original size)
     * @param reqHeight bitmap output height required (or use 0 to keep original size)
     * @return bitmap decoded and resampled, or null if file not found
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
        Bitmap decodedBitmap = null;

        File image = new File(path);
        if (image.exists()) {
            BitmapFactory.Options options = null;

            // calculate only if required
            if (reqWidth > 0 && reqHeight > 0) {
                // First decode with inJustDecodeBounds=true to check dimensions
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // This bounds-only pass fills outWidth and outHeight without allocating pixels;
                // calculateInSampleSize depends on it.
                BitmapFactory.decodeFile(path, options);

                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
            }

            decodedBitmap = BitmapFactory.decodeFile(path, options);
        }

        return decodedBitmap;
    }

    /**
     * Decode bitmap from given resource and resize (resample) it to lighten memory and upscale.
     *
     * @param resources a reference to resource accessor
     * @param resId id of the drawable to read and resize
     * @param reqWidth bitmap output width required (or use 0 to keep original size)
     * @param reqHeight bitmap output height required (or use 0 to keep original size)
     * @param disableUpscale set true to keep original density if bitmap size is lighter than requested
     * @return bitmap decoded and resized
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources resources, @DrawableRes int resId, int reqWidth, int reqHeight, boolean disableUpscale) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Fills the source size and densities needed by the checks below; the flag must be cleared
        // before the real decode or no bitmap is returned.
        BitmapFactory.decodeResource(resources, resId, options);

        // Calculate inSampleSize
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // calculate only if required
        if (reqWidth > 0 && reqHeight > 0) {
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        }

        /**
         * Disable upscale if targeted density is higher than density of resource and check the option
         */
        if (disableUpscale && options.inDensity < options.inTargetDensity) {
            options.inScaled = false;
        }

        return BitmapFactory.decodeResource(resources, resId, options);
    }

}
