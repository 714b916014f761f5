// Stand-in for the Play services maps Projection (the Play services library is not available
// here): a snapshot of the camera turning map points into view pixels and back. Web Mercator with
// 256-pixel tiles (the world is 256 * 2^zoom pixels wide), centred on the camera target in the
// padded part of the view and turned by the bearing; tilt is not drawn, so it is left out.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection
{
    private final double scale;
    private final double centerX;
    private final double centerY;
    private final double targetX;
    private final double targetY;
    private final double cos;
    private final double sin;
    private final Rect area;

    Projection(CameraPosition camera, int width, int height, Rect padding)
    {
        scale = worldSize(camera.zoom);
        area = new Rect(padding.left, padding.top, width - padding.right, height - padding.bottom);
        centerX = (area.left + area.right) / 2.0;
        centerY = (area.top + area.bottom) / 2.0;
        targetX = worldX(camera.target.longitude, scale);
        targetY = worldY(camera.target.latitude, scale);
        double bearing = Math.toRadians(camera.bearing);
        cos = Math.cos(bearing);
        sin = Math.sin(bearing);
    }

    static double worldSize(double zoom)
    {
        return 256.0 * Math.pow(2.0, zoom);
    }

    static double worldX(double longitude, double scale)
    {
        return (longitude + 180.0) / 360.0 * scale;
    }

    static double worldY(double latitude, double scale)
    {
        double s = Math.sin(Math.toRadians(latitude));
        s = Math.max(-0.9999, Math.min(0.9999, s));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * scale;
    }

    static double latitudeOf(double worldY, double scale)
    {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / scale))));
    }

    public Point toScreenLocation(LatLng location)
    {
        double dx = worldX(location.longitude, scale) - targetX;
        // the copy of the world nearest to the target
        dx -= scale * Math.rint(dx / scale);
        double dy = worldY(location.latitude, scale) - targetY;
        double sx = dx * cos + dy * sin;
        double sy = -dx * sin + dy * cos;
        return new Point((int) Math.round(centerX + sx), (int) Math.round(centerY + sy));
    }

    public LatLng fromScreenLocation(Point point)
    {
        double[] unwrapped = unwrapped(point.x, point.y);
        return new LatLng(unwrapped[0], unwrapped[1]);
    }

    /** Latitude and longitude (not wrapped into [-180, 180)) at a view pixel. */
    private double[] unwrapped(double x, double y)
    {
        double sx = x - centerX;
        double sy = y - centerY;
        double wx = targetX + sx * cos - sy * sin;
        double wy = targetY + sx * sin + sy * cos;
        return new double[] {latitudeOf(wy, scale), wx / scale * 360.0 - 180.0};
    }

    public VisibleRegion getVisibleRegion()
    {
        double[][] corners = {unwrapped(area.left, area.bottom), unwrapped(area.right, area.bottom),
                unwrapped(area.left, area.top), unwrapped(area.right, area.top)};
        double south = 90, north = -90, west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;
        for (double[] c : corners)
        {
            south = Math.min(south, c[0]);
            north = Math.max(north, c[0]);
            west = Math.min(west, c[1]);
            east = Math.max(east, c[1]);
        }
        if (east - west >= 360.0)
        {
            // the whole world is in view
            west = -180.0;
            east = 180.0 - 1e-9;
        }
        LatLngBounds bounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        return new VisibleRegion(new LatLng(corners[0][0], corners[0][1]), new LatLng(corners[1][0], corners[1][1]),
                new LatLng(corners[2][0], corners[2][1]), new LatLng(corners[3][0], corners[3][1]), bounds);
    }
}
