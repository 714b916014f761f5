/*
 * Static map helpers: a zoom level that fits a given ground width into a map width, the distance
 * between two positions through Location.distanceTo, and the midpoint of two coordinates.
 */
package com.renrinix.freeflight3.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class GoogleMapUtils
{
    public final static double getZoomForMetersWide(final double desiredMeters, final double mapWidth,
            final double latitude)
    {
        final double latitudinalAdjustment = Math.cos(Math.toRadians(latitude));
        // Solves for the zoom at which the Earth radius scaled by width and cos(latitude) over
        // 256-unit tiles spans desiredMeters. Example: at the equator, width 256 and 6378140
        // meters give log2(1) = 0, which the clamp raises to 2.
        final double wantedZoom = Math.log(6378140.0 * mapWidth * latitudinalAdjustment / (256 * desiredMeters)) / Math.log(2);
        return Math.min(Math.max(wantedZoom, 2), 21);
    }

    public final static float getDistanceBetween(final LatLng startPoint, final double startAlt, final LatLng endPoint, final double endAlt)
    {
        // The provider name is empty; these Locations exist only to call distanceTo.
        final Location startLocation = new Location("");
        startLocation.setLatitude(startPoint.latitude);
        startLocation.setLongitude(startPoint.longitude);
        startLocation.setAltitude(startAlt);

        final Location endLocation = new Location("");
        endLocation.setLatitude(endPoint.latitude);
        endLocation.setLongitude(endPoint.longitude);
        endLocation.setAltitude(endAlt);

        return startLocation.distanceTo(endLocation);
    }
    
    public final static LatLng getCenter(final LatLng startPoint, final LatLng endPoint)
    {
        // Plain arithmetic mean of each coordinate.
        return new LatLng((startPoint.latitude + endPoint.latitude)/2.0, (startPoint.longitude + endPoint.longitude)/2.0);
    }
}
