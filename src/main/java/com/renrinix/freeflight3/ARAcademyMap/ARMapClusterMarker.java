/*
 * Keeps one Google Maps marker for a cluster of runs. refreshMarker takes the count for the chosen
 * media type and builds an icon, with the cluster's photo when one is ready, asking the controller
 * for it and queuing a redraw when it is not. It then adds, moves or removes the marker. Positions
 * for each type come through setCalibrationPosition, and positionFor falls back to the cluster's
 * own coordinates. The visible flag outlives marker re-creation. dispose removes the marker and
 * drops the map, and after that refreshMarker does nothing.
 */
package com.renrinix.freeflight3.ARAcademyMap;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renrinix.arsdk.aracademy.ARAcademyRunsCluster;
import com.renrinix.freeflight3.academy.R;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * The marker of one cluster of runs that the academy returns for a map cell. It shows how many of
 * the cluster's runs the media filter keeps (none: no marker), with the cluster's photo for the
 * filters that show photos. A position moved off a grid line by the collision check is kept for
 * the media type it was computed for.
 */
public class ARMapClusterMarker
{
    private final ARMapMarkerController controller;
    /**
     * Not final because dispose clears it; a null map makes refreshMarker return early.
     */
    private GoogleMap map;
    private final ARAcademyRunsCluster runsCluster;
    private final int requestZoomRank;
    private Marker marker;
    /**
     * Stored for callers; this class never reads it.
     */
    private Point screenPoint;
    /**
     * Kept apart from the marker so that a marker created later by refreshMarker gets the same
     * visibility.
     */
    private boolean visible = true;
    /**
     * The type last passed to refreshMarker; getCurrentPosition and adjustCLusterPosition use it.
     */
    private ARMapFilterMenuController.MapMediaType mediaType = ARMapFilterMenuController.MapMediaType.ARACADEMY_ALL;
    /**
     * Each single get, put or contains on these two collections is synchronized, so they can be
     * used from a thread other than the one drawing the map.
     */
    private final Map<ARMapFilterMenuController.MapMediaType, LatLng> calibrationPositions =
            Collections.synchronizedMap(new EnumMap<ARMapFilterMenuController.MapMediaType, LatLng>(ARMapFilterMenuController.MapMediaType.class));
    /**
     * Types for which adjustCLusterPosition has run.
     */
    private final Set<ARMapFilterMenuController.MapMediaType> adjustedMediaTypes =
            Collections.synchronizedSet(EnumSet.noneOf(ARMapFilterMenuController.MapMediaType.class));

    /** requestZoomRank is the one-based rank the clusters were asked for. */
    public ARMapClusterMarker(ARMapMarkerController controller, GoogleMap map, ARAcademyRunsCluster runsCluster, int requestZoomRank)
    {
        this.controller = controller;
        this.map = map;
        this.runsCluster = runsCluster;
        this.requestZoomRank = requestZoomRank;
    }

    public ARAcademyRunsCluster getRunsCluster()
    {
        return runsCluster;
    }

    public int getRequestZoomRank()
    {
        return requestZoomRank;
    }

    public Marker getMarker()
    {
        return marker;
    }

    public Point getScreenPoint()
    {
        return screenPoint;
    }

    public void setScreenPoint(Point screenPoint)
    {
        this.screenPoint = screenPoint;
    }

    /**
     * Any type not named here, ARACADEMY_ALL included, counts every run of the cluster.
     */
    private int getCount(ARMapFilterMenuController.MapMediaType type)
    {
        switch (type)
        {
            case ARACADEMY_PHOTO:
                return runsCluster.getCountPhoto();
            case ARACADEMY_VIDEO:
                return runsCluster.getCountVideo();
            case ARACADEMY_GPS:
                return runsCluster.getCountGps();
            case ARACADEMY_ALL:
            default:
                return runsCluster.getCount();
        }
    }

    /** Draws the marker for the media type, or removes it when no run of the cluster matches. */
    public void refreshMarker(ARMapFilterMenuController.MapMediaType type)
    {
        // Stored before the checks, so the type is remembered even when nothing is drawn.
        mediaType = type;
        int count = getCount(type);
        if (map == null)
        {
            return;
        }
        // No matching run removes the marker; a later type with runs creates a new one through
        // addMarker.
        if (count <= 0)
        {
            removeMarker();
            return;
        }

        Bitmap photo = null;
        String url = runsCluster.getPhotoUrl();
        // Only the all and photo filters show the cluster's picture; video and GPS icons never ask
        // for it.
        if ((type == ARMapFilterMenuController.MapMediaType.ARACADEMY_ALL || type == ARMapFilterMenuController.MapMediaType.ARACADEMY_PHOTO)
                && url != null && !url.isEmpty())
        {
            // Returns null while the picture is not loaded yet.
            photo = controller.requestLoadImg(url);
            if (photo == null)
            {
                // drawn again once the picture is downloaded
                controller.putClusterMarkerToRedrawMap(url, this);
            }
        }
        // count is the filtered count, so the number on the icon changes with the media type.
        Bitmap icon = ARMapMarkerController.createClusterBitmap(photo, R.color.CLUSTER_GREEN_COLOR, count);
        LatLng position = positionFor(type);

        if (marker == null)
        {
            // The anchor 0.5, 0.5 centres the icon on the position; the Maps default is the bottom
            // middle.
            marker = map.addMarker(new MarkerOptions().position(position).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromBitmap(icon)));
        }
        else
        {
            marker.setPosition(position);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
        }
        // Applies the stored visibility, because a new marker starts visible.
        marker.setVisible(visible);
    }

    private LatLng positionFor(ARMapFilterMenuController.MapMediaType type)
    {
        LatLng calibrated = calibrationPositions.get(type);
        // Uses the cluster's own coordinates when no position has been stored for that type.
        return (calibrated != null) ? calibrated : new LatLng(runsCluster.getLatitude(), runsCluster.getLongitude());
    }

    /** Where the marker is shown, or null while it is not shown. */
    public LatLng getCurrentPosition()
    {
        // Returns null when there is no marker or the marker is hidden.
        return (marker != null && visible) ? positionFor(mediaType) : null;
    }

    public boolean isAdjustedForMediaType(ARMapFilterMenuController.MapMediaType type)
    {
        return adjustedMediaTypes.contains(type);
    }

    /** Keeps the position for the media type; adjustCLusterPosition moves the marker there. */
    public void setCalibrationPosition(LatLng position, ARMapFilterMenuController.MapMediaType type)
    {
        // The next refreshMarker for this type also uses the stored position, since positionFor
        // reads it.
        calibrationPositions.put(type, position);
    }

    public void adjustCLusterPosition(ARMapFilterMenuController.MapMediaType type)
    {
        // Recorded even with no marker or with another type shown, so isAdjustedForMediaType
        // reports the type as handled.
        adjustedMediaTypes.add(type);
        if (marker != null && type == mediaType)
        {
            // Only the type on screen moves at once; other types take their position at their next
            // refreshMarker.
            marker.setPosition(positionFor(type));
        }
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
        if (marker != null)
        {
            marker.setVisible(visible);
        }
    }

    private void removeMarker()
    {
        if (marker != null)
        {
            marker.remove();
            marker = null;
        }
    }

    public void dispose()
    {
        removeMarker();
        // With the map gone, refreshMarker returns early, so a disposed cluster never draws again.
        map = null;
    }
}
