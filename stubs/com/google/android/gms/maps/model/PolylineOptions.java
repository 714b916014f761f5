// Stand-in for the Play services maps PolylineOptions (the Play services library is not available
// here): the points and look of a new line on the map.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions
{
    private final List<LatLng> points = new ArrayList<>();
    private float width = 10f;
    private int color = Color.BLACK;
    private float zIndex;

    public PolylineOptions add(LatLng... points)
    {
        Collections.addAll(this.points, points);
        return this;
    }

    public PolylineOptions width(float width)
    {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color)
    {
        this.color = color;
        return this;
    }

    public PolylineOptions zIndex(float zIndex)
    {
        this.zIndex = zIndex;
        return this;
    }

    /** Lines are drawn straight on the screen, so this changes nothing. */
    public PolylineOptions geodesic(boolean geodesic)
    {
        return this;
    }

    public List<LatLng> getPoints()
    {
        return points;
    }

    public float getWidth()
    {
        return width;
    }

    public int getColor()
    {
        return color;
    }

    public float getZIndex()
    {
        return zIndex;
    }
}
