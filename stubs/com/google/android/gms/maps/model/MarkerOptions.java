// Stand-in for the Play services maps MarkerOptions (the Play services library is not available
// here): what a new marker looks like and where it goes.
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
    private LatLng position;
    private BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker();
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;
    private float rotation;

    public MarkerOptions position(LatLng position)
    {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon)
    {
        this.icon = (icon != null) ? icon : BitmapDescriptorFactory.defaultMarker();
        return this;
    }

    public MarkerOptions anchor(float u, float v)
    {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions rotation(float rotation)
    {
        this.rotation = rotation;
        return this;
    }

    public LatLng getPosition()
    {
        return position;
    }

    public BitmapDescriptor getIcon()
    {
        return icon;
    }

    public float getAnchorU()
    {
        return anchorU;
    }

    public float getAnchorV()
    {
        return anchorV;
    }

    public float getRotation()
    {
        return rotation;
    }
}
