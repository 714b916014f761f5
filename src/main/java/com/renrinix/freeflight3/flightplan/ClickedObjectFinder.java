package com.renrinix.freeflight3.flightplan;

import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight3.utils.MathUtils;

import java.util.List;

public class ClickedObjectFinder {

    /**
     * Maximum tap distance to select a line, in dp.
     */
    private final static int FACILITATE_LINE_DETECTION_CONSTANT = 15;

    private final FlightPlanOverlayScene scene;
    private final float lineDetectionSize;

    /**
     * Main constructor
     *
     * @param scene    The current displayed scene
     * @param density  The current hdpi density
     */
    public ClickedObjectFinder(@NonNull FlightPlanOverlayScene scene, float density) {
        this.scene = scene;
        // Maximum pixel distance for a tap to select a line, scaled by screen density.
        this.lineDetectionSize = FACILITATE_LINE_DETECTION_CONSTANT * density;
    }

    /**
     * Finds the flight plan object clicked at the given point, POIs first, then waypoints and lines
     *
     * @param x The horizontal position within the {@link FlightPlanView} in pixels (the referential is located on the top-left corner)
     * @param y The vertical position within the {@link FlightPlanView} in pixels (the referential is located on the top-left corner)
     * @return The clicked object or <code>null</code> if no object has been found
     */
    @Nullable
    public ClickedObject find(float x, float y) {
        // POIs take priority over waypoints and lines when both are under the tap.
        ClickedObject clickedObject = findPoiClick(x, y);
        if (clickedObject == null) {
            clickedObject = findWpClick(x, y);
        }

        return clickedObject;
    }

    /**
     * Finds a {@link GLWayPoint} tha matches to the given point
     *
     * @param x The horizontal position in pixels (the referential is located on the top-left corner)
     * @param y The vertical position in pixels (the referential is located on the top-left corner)
     * @return The clicked WayPoint, <code>null</code> if the point isn't on a WayPoint
     */
    @Nullable
    private ClickedObject findWpClick(float x, float y) {

        List<GLWayPoint> wayPoints = scene.getWayPoints();

        int nbWayPoints = wayPoints.size();

        GLWayPoint lastWayPoint = null;
        GLWayPoint wayPoint = null;
        ClickedObject clickedWayPoint = null;
        float dist = 0.0f;
        for (int it = 0; it < nbWayPoints; it++) {
            wayPoint = wayPoints.get(it);
            dist = MathUtils.dist(x, y, wayPoint.getPosX(), wayPoint.getPosY());
            // A waypoint's hit radius is its arrow scale, wider than its center.
            if (dist < wayPoint.getArrowScale()) {
                clickedWayPoint = new ClickedObject(wayPoint, new PointF(x, y), dist);
                break;
            } else if (lastWayPoint != null) {
                // Checks the segment from the previous waypoint, so no line test runs for the
                // first one.
                dist = MathUtils.distanceToSegment(x, y, wayPoint.getPosX(), wayPoint.getPosY(), lastWayPoint.getPosX(), lastWayPoint.getPosY(), 10.0f);
                // A distance of exactly 0 is ignored as a line hit.
                if (dist > 0.0f && dist < lineDetectionSize) {
                    PointF pointerOnSegment = MathUtils.findPointProjectionOnSegment(x, y, wayPoint.getPosX(), wayPoint.getPosY(), lastWayPoint.getPosX(), lastWayPoint.getPosY());
                    // Line index it - 1 links waypoint it - 1 to waypoint it; this returns at
                    // once, so a line hit stops the search for later waypoints.
                    return new ClickedObject(scene.getLine(it - 1), pointerOnSegment, dist);
                }
            }
            lastWayPoint = wayPoint;
        }
        return clickedWayPoint;

    }

    /**
     * Finds a {@link GLPoi} that matches to the given point
     *
     * @param x The horizontal position in pixels (the referential is located on the top-left corner)
     * @param y The vertical position in pixels (the referential is located on the top-left corner)
     * @return The clicked POI, <code>null</code> if the point isn't on a POI
     */
    @Nullable
    private ClickedObject findPoiClick(float x, float y) {

        List<GLPoi> pois = scene.getPois();

        int nbPois = pois.size();

        GLPoi poi = null;
        ClickedObject clickedPoi = null;
        float dist = 0.0f;
        for (int it = 0; it < nbPois; it++) {
            poi = pois.get(it);
            dist = MathUtils.dist(x, y, poi.getPosX(), poi.getPosY());
            // Hit radius uses the POI's unselected scale.
            if (dist < poi.getScale()) {
                clickedPoi = new ClickedObject(poi, new PointF(x, y), dist);
                break;
            }
        }
        return clickedPoi;
    }
}
