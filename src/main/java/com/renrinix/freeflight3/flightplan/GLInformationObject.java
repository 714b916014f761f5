package com.renrinix.freeflight3.flightplan;

import android.graphics.Bitmap;

import com.renrinix.freeflight3.engine3d.GLShader;
import com.renrinix.freeflight3.engine3d.objects.GLTextObject;
import com.renrinix.freeflight3.utils.ARBitmapText;

public class GLInformationObject extends GLTextObject {

    /**
     * Interleaved quad, 5 floats per vertex (x, y, z, u, v), with a 1.0 by 0.6 aspect.
     */
    private static final float[] RECT_VERTICES = new float[]{-1.0f, -0.6f, 0.0f, 0.0f, 1.0f, 1.0f, -0.6f, 0.0f, 1.0f, 1.0f, -1.0f, 0.6f, 0.0f, 0.0f, 0.0f, 1.0f, 0.6f, 0.0f, 1.0f, 0.0f,};

    // The object is always connected between 2 WayPoints
    private GLWayPoint wayPoint1, wayPoint2;

    /**
     * Main constructor.
     *
     * @param scale {@link GLInformationObject} scale
     * @param bmp   {@link Bitmap} to draw on the object surface
     */
    public GLInformationObject(GLShader shader, float scale, Bitmap bmp, ARBitmapText arBitmapText, GLWayPoint way1, GLWayPoint way2) {
        super(RECT_VERTICES, shader, bmp, arBitmapText);
        setScale(scale);
        setFrontColor(new float[]{1.0f, 1.0f, 1.0f, 1.0f});
        setBackColor(new float[]{0.0f, 0.0f, 0.0f, 0.75f});
        // Waypoints must be set before computePosition, which reads both.
        setWayPoints(way1, way2);
        computePosition();
    }

    /**
     * Sets the position in the OpenGL world.
     * As it is connected between 2 {@link GLWayPoint} instances, its position is the midpoint between the waypoints positions.
     */
    public void computePosition() {
        // Midpoint must be recomputed by callers after either waypoint moves.
        float x = (wayPoint1.getPosX() + wayPoint2.getPosX()) / 2;
        float y = (wayPoint1.getPosY() + wayPoint2.getPosY()) / 2;
        float z = (wayPoint1.getPosZ() + wayPoint2.getPosZ()) / 2;
        setPosition(x, y, z);
    }

    public void setWayPoints(GLWayPoint waypoint1, GLWayPoint waypoint2) {
        this.wayPoint1 = waypoint1;
        this.wayPoint2 = waypoint2;
    }

    public GLWayPoint getWayPoint1() {
        return wayPoint1;
    }

    public GLWayPoint getWayPoint2() {
        return wayPoint2;
    }
}
