// Stand-in for the Play services maps CameraPosition (the Play services library is not available
// here): where the map camera looks (target, zoom level, tilt and bearing in degrees).
package com.google.android.gms.maps.model;

public final class CameraPosition
{
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing)
    {
        if (target == null)
        {
            throw new NullPointerException("null camera target");
        }
        this.target = target;
        this.zoom = zoom;
        // Tilt outside [0, 90] is clamped here; Play services throws IllegalArgumentException
        // instead.
        this.tilt = Math.max(0f, Math.min(90f, tilt));
        // bearing normalised to [0, 360)
        this.bearing = ((bearing % 360f) + 360f) % 360f;
    }

    @Override
    public String toString()
    {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
    }
}
