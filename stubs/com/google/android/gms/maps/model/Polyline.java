// Stand-in for the Play services maps Polyline (the Play services library is not available here):
// a line drawn on the stand-in map, straight between its points on the screen.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline
{
    private final Collection<Polyline> owner;
    private final View mapView;
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final float zIndex;

    /** Made by the stand-in GoogleMap: owner is its line list, mapView the view it draws in. */
    public Polyline(PolylineOptions options, Collection<Polyline> owner, View mapView)
    {
        this.owner = owner;
        this.mapView = mapView;
        points = new ArrayList<>(options.getPoints());
        width = options.getWidth();
        color = options.getColor();
        zIndex = options.getZIndex();
    }

    public List<LatLng> getPoints()
    {
        return new ArrayList<>(points);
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

    public void remove()
    {
        owner.remove(this);
        if (mapView != null)
        {
            mapView.postInvalidate();
        }
    }
}
