/*
 * Holds one immutable hit-test result: the touched 3D object, the associated point and its
 * distance. ClickedObjectFinder stores the tap point for POIs and waypoints, but the projected
 * point for lines.
 */
package com.renrinix.freeflight3.flightplan;

import android.graphics.PointF;

import com.renrinix.freeflight3.engine3d.objects.GLObject3D;

public class ClickedObject {

    private final GLObject3D object3D;
    private final PointF clickedPoint;
    private final float pointToObjectDist;

    public ClickedObject(GLObject3D object3D, PointF clickedPoint, float dist) {
        this.object3D = object3D;
        this.clickedPoint = clickedPoint;
        pointToObjectDist = dist;
    }

    public GLObject3D getObject3D() {
        return object3D;
    }

    public PointF getClickedPoint() {
        return clickedPoint;
    }

    public float getPointToObjectDist() {
        return pointToObjectDist;
    }
}
