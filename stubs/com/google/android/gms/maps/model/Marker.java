// Stand-in for the Play services maps Marker (the Play services library is not available here): a
// marker on the stand-in map; changes redraw the map view.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.Collection;

/**
 * Unlike the library's Marker, this stub has a public constructor and no title, snippet, alpha,
 * dragging, info window or tag. Every change just redraws the whole map view.
 */
public final class Marker
{
    private final Collection<Marker> owner;
    private final View mapView;
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private float rotation;
    private boolean visible;

    /** Made by the stand-in GoogleMap: owner is its marker list, mapView the view it draws in. */
    public Marker(MarkerOptions options, Collection<Marker> owner, View mapView)
    {
        if (options.getPosition() == null)
        {
            throw new IllegalArgumentException("no position in the marker options");
        }
        this.owner = owner;
        this.mapView = mapView;
        position = options.getPosition();
        icon = options.getIcon();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        rotation = options.getRotation();
        visible = true;
    }

    public LatLng getPosition()
    {
        return position;
    }

    public void setPosition(LatLng position)
    {
        this.position = position;
        changed();
    }

    public BitmapDescriptor getIcon()
    {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon)
    {
        this.icon = (icon != null) ? icon : BitmapDescriptorFactory.defaultMarker();
        changed();
    }

    public float getAnchorU()
    {
        return anchorU;
    }

    public float getAnchorV()
    {
        return anchorV;
    }

    public void setAnchor(float u, float v)
    {
        anchorU = u;
        anchorV = v;
        changed();
    }

    public float getRotation()
    {
        return rotation;
    }

    public void setRotation(float rotation)
    {
        this.rotation = rotation;
        changed();
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
        changed();
    }

    public void remove()
    {
        owner.remove(this);
        changed();
    }

    private void changed()
    {
        if (mapView != null)
        {
            mapView.postInvalidate();
        }
    }
}
