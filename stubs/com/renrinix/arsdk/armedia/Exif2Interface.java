/*
 * Stand-in for the SDK's media library (armedia): the EXIF data of a photo file, as far as the app
 * turns pictures upright and reads a device's description of a photo (the JSON in ImageDescription).
 */
package com.renrinix.arsdk.armedia;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public class Exif2Interface
{
    /** @return the EXIF tag of a photo file, null when it has none or cannot be read */
    static String getAttribute(String filePath, String tag)
    {
        if (filePath == null || !new File(filePath).isFile())
        {
            return null;
        }
        try
        {
            return new ExifInterface(filePath).getAttribute(tag);
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }

    /**
     * @param filePath the photo file the bitmap was decoded from (anything else, e.g. a URL, leaves
     *                 the bitmap as it is)
     * @return the bitmap turned as the file's EXIF orientation says
     */
    public static Bitmap handleOrientation(Bitmap bitmap, String filePath)
    {
        String orientation = getAttribute(filePath, ExifInterface.TAG_ORIENTATION);
        if (bitmap == null || orientation == null)
        {
            return bitmap;
        }
        int value;
        try
        {
            value = Integer.parseInt(orientation.trim());
        }
        catch (NumberFormatException e)
        {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        switch (value)
        {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
