// Stand-in for the Play services maps BitmapDescriptor (the Play services library is not
// available here): the image of a marker; no bitmap means the default marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Play services has no public getter for the image.
 */
public final class BitmapDescriptor
{
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    /** The image, or null for the default marker. */
    public Bitmap getBitmap()
    {
        return bitmap;
    }
}
