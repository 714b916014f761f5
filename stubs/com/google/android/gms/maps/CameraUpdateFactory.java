// Stand-in for the Play services maps CameraUpdateFactory (the Play services library is not
// available here).
package com.google.android.gms.maps;

import android.graphics.Rect;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
    private CameraUpdateFactory()
    {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition)
    {
        return new CameraUpdate(new CameraUpdate.Move()
        {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, Rect padding)
            {
                return cameraPosition;
            }
        });
    }

    public static CameraUpdate newLatLng(final LatLng latLng)
    {
        return new CameraUpdate(new CameraUpdate.Move()
        {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, Rect padding)
            {
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom)
    {
        return new CameraUpdate(new CameraUpdate.Move()
        {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, Rect padding)
            {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        });
    }

    /**
     * North up, no tilt, the bounds centred and as large as fits in the view less the map padding
     * and this padding (pixels) on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int boundsPadding)
    {
        return new CameraUpdate(new CameraUpdate.Move()
        {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, Rect padding)
            {
                double east = bounds.northeast.longitude;
                if (east < bounds.southwest.longitude)
                {
                    east += 360.0;
                }
                double spanX = Projection.worldX(east, 256) - Projection.worldX(bounds.southwest.longitude, 256);
                double northY = Projection.worldY(bounds.northeast.latitude, 256);
                double southY = Projection.worldY(bounds.southwest.latitude, 256);
                // A view with no room left still gets at least one pixel here, so the move never
                // fails, whereas Play services throws if the map has no size yet.
                double availableX = Math.max(1, width - padding.left - padding.right - 2 * boundsPadding);
                double availableY = Math.max(1, height - padding.top - padding.bottom - 2 * boundsPadding);
                double zoom = GoogleMap.MAX_ZOOM;
                if (spanX > 0)
                {
                    zoom = Math.min(zoom, Math.log(availableX / spanX) / Math.log(2));
                }
                if (southY - northY > 0)
                {
                    zoom = Math.min(zoom, Math.log(availableY / (southY - northY)) / Math.log(2));
                }
                LatLng center = new LatLng(Projection.latitudeOf((northY + southY) / 2, 256),
                        (bounds.southwest.longitude + east) / 2);
                return new CameraPosition(center, (float) zoom, 0f, 0f);
            }
        });
    }
}
