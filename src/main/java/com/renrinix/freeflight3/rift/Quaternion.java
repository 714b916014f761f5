/*
 * Holds a head-tracker rotation and converts it to yaw, pitch and roll in degrees.
 */
package com.renrinix.freeflight3.rift;

/**
 * A rotation as a unit quaternion w + xi + yj + zk, in the head tracker's frame: x to the right,
 * y up, z towards the back of the head.
 */
public class Quaternion {

    public final float w;
    public final float x;
    public final float y;
    public final float z;

    public Quaternion(float w, float x, float y, float z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Head angles in degrees: x the yaw (turn about the vertical axis, positive to the left), y
     * the pitch (nod, positive up) and z the roll (tilt towards a shoulder, positive to the left),
     * taken in that order. A non-unit quaternion is normalised first.
     */
    public Angles toAngles() {
        double norm = Math.sqrt(w * w + x * x + y * y + z * z);
        // A zero quaternion has no direction; it maps to no rotation instead of dividing by zero.
        if (norm == 0) {
            return new Angles(0, 0, 0);
        }
        double qw = w / norm, qx = x / norm, qy = y / norm, qz = z / norm;
        // yaw about y, then pitch about x, then roll about z
        double sinPitch = 2 * (qw * qx - qy * qz);
        // Rounding can push sinPitch just past ±1, where asin gives NaN; the clamp holds pitch at
        // ±90° instead.
        double pitch = Math.asin(Math.max(-1, Math.min(1, sinPitch)));
        // Example: w = y = 0.7071, a 90° turn about y, gives atan2(1, 0) = 90° of yaw, with pitch
        // and roll both 0.
        double yaw = Math.atan2(2 * (qw * qy + qx * qz), 1 - 2 * (qx * qx + qy * qy));
        double roll = Math.atan2(2 * (qw * qz + qx * qy), 1 - 2 * (qx * qx + qz * qz));
        return new Angles((float) Math.toDegrees(yaw), (float) Math.toDegrees(pitch), (float) Math.toDegrees(roll));
    }

    /**
     * Yaw, pitch and roll in degrees (see {@link #toAngles()}).
     */
    public static class Angles {
        /**
         * x, y and z hold yaw, pitch and roll, not angles about those axes.
         */
        public final float x;
        public final float y;
        public final float z;

        public Angles(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
