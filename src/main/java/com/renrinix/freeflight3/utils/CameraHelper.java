/*
 * Holds public, mutable camera values with defaults. From them it derives the focal length in
 * pixels and the angle reached by a full stick deflection, and it clamps a wished pan or tilt to
 * the limits.
 */
package com.renrinix.freeflight3.utils;

/**
 * Camera geometry of a drone: field of view and pan/tilt limits (degrees) as the drone reports
 * them, and the size of the video frames (pixels).
 */
public class CameraHelper {

    public float fov = 80f;
    public float panMin = -80f;
    public float panMax = 80f;
    public float tiltMin = -80f;
    public float tiltMax = 80f;
    public float videoWidth = 640f;
    public float videoHeight = 368f;

    public static double degToRad(double degrees) {
        return Math.toRadians(degrees);
    }

    public static double radToDeg(double radians) {
        return Math.toDegrees(radians);
    }

    /**
     * Focal length in video pixels: the distance at which the frame width spans the field of view.
     */
    public float focale() {
        // With the defaults, half the width is 320 and tan(40°) is about 0.839, which gives about
        // 381 pixels.
        return (float) ((videoWidth / 2.0) / Math.tan(degToRad(fov) / 2.0));
    }

    /**
     * Pan angle reached by a full stick: the larger of the two limits.
     */
    public float panHundredPercentInDeg() {
        // For example, limits of -30 and 80 give 80, so a full stick can ask for more than one
        // side allows; realPanForPan then clamps the value.
        return Math.max(Math.abs(panMin), Math.abs(panMax));
    }

    /**
     * Tilt angle reached by a full stick: the larger of the two limits.
     */
    public float tiltHundredPercentInDeg() {
        return Math.max(Math.abs(tiltMin), Math.abs(tiltMax));
    }

    /**
     * The pan the camera can actually take for a wished pan, kept within the limits.
     */
    public double realPanForPan(double pan) {
        // With the defaults, a wished pan of 95 becomes 80 and -100 becomes -80; values within
        // range are returned unchanged.
        return Math.max(panMin, Math.min(panMax, pan));
    }

    /**
     * The tilt the camera can actually take for a wished tilt, kept within the limits.
     */
    public double realTiltForTilt(double tilt) {
        return Math.max(tiltMin, Math.min(tiltMax, tilt));
    }
}
