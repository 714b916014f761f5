package com.renrinix.freeflight3.utils;

import android.graphics.Point;
import android.graphics.PointF;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

public class MathUtils {

    final static float R_EARTH = 6371000f;// world earth radius in meter

    //
    //  Distances Between Point and Segment
    //

    /**
     * Compute the distance between a point and a segment
     * @param point
     * @param segmentPointA
     * @param segmentPointB
     * @param segmentThickness
     * @return The distance between the point & the segment (negative if the point's projection falls outside the segment or the point lies within the thickness of an end point)
     */
    public static float distanceToSegment(Point point, Point segmentPointA, Point segmentPointB, float segmentThickness)
    {
        return distanceToSegment(point.x, point.y, segmentPointA.x, segmentPointA.y,
                segmentPointB.x, segmentPointB.y, segmentThickness);
    }

    /**
     * Compute the distance between a point and a segment
     * @param px x point
     * @param py y point
     * @param segAx segment point A x coord
     * @param segAy segment point A y coord
     * @param segBx segment point B x coord
     * @param segBy segment point B y coord
     * @param segmentThickness thickness of the segment
     * @return The distance between the point & the segment (negative if the point's projection falls outside the segment or the point lies within the thickness of an end point)
     */
    public static float distanceToSegment(float px, float py, float segAx, float segAy, float segBx, float segBy, float segmentThickness)
    {
        PointF vectorAB = new PointF(segBx - segAx, segBy - segAy);
        PointF vectorAC = new PointF(px - segAx, py - segAy);
        PointF vectorBC = new PointF(px - segBx, py - segBy);

        // Perpendicular distance to the line is |AB × AC| / |AB|; A and B must differ.
        double ab_vec_x_ac_vec = (vectorAB.x * vectorAC.y) - (vectorAB.y * vectorAC.x);
        double ab_vec_x_ac_vec_pos = ab_vec_x_ac_vec <0 ? -ab_vec_x_ac_vec:ab_vec_x_ac_vec;
        double ab_vec_norme = Math.sqrt((Math.pow(vectorAB.x, 2)) + (Math.pow(vectorAB.y, 2)));

        double pscal1 = ((vectorAB.x * vectorAC.x) + (vectorAB.y * vectorAC.y));
        // pscal2 is BA·BC; negative means C lies past B. A point within the thickness of either
        // end also counts as outside, even when its projection lies between A and B.
        double pscal2 = ((-(vectorAB.x) * vectorBC.x) + (-(vectorAB.y) * vectorBC.y));
        // if pscal1 or pscal2 is inferior to zero, the projection of C is not between A and B
        if ((pscal1 < 0) || (pscal2 < 0) || pointInsideCircle(segAx, segAy, px, py, segmentThickness) || pointInsideCircle(segBx, segBy, px, py, segmentThickness))
        {
            // if the projection of C is not between A or B, the distance between C and the segment
            // is undefined (=-1)
            ab_vec_x_ac_vec_pos = -1;
        }

        // The outside case returns -1 / |AB|, not -1, e.g. -0.01 for a segment 100 long, so only
        // the sign is meaningful.
        return (float) (ab_vec_x_ac_vec_pos / ab_vec_norme);
    }

    /**
     * Projection of point p on segment AB
     */

    public static PointF findPointProjectionOnSegment(float px, float py, float ax, float ay, float bx, float by)
    {
        //Vector AB
        float abx = bx - ax;
        float aby = by - ay;

        // r is the position along AB (0 at A, 1 at B) and is not clamped, so the result can lie on
        // the line beyond either end. A equal to B divides by zero.
        float r = (float) (((px-ax)*(bx-ax)+(py-ay)*(by-ay))/
                (Math.pow(abx, 2)+Math.pow(aby, 2)));

        return new PointF((abx * r) + ax, (aby * r) + ay);
    }

    /**
     * Check if a point is inside a circle
     * @param point Point to test
     * @param center Circle center coordinates
     * @param circleRadius Circle radius
     * @return True if the point is inside the circle, false if not.
     */
    public static boolean pointInsideCircle(Point point, Point center, float circleRadius)
    {
        return pointInsideCircle(point.x, point.y, center.x, center.y, circleRadius);
    }

    /**
     * Check if a point is inside a circle
     * @param px point x coord
     * @param py point y coord
     * @param cx Circle center x coords
     * @param cy Circle center y coord
     * @param circleRadius Circle radius
     * @return True if the point is inside the circle, false if not.
     */
    public static boolean pointInsideCircle(float px, float py, float cx, float cy, float circleRadius)
    {
        // A point exactly on the circle counts as inside.
        return dist(px, py, cx, cy) <= circleRadius;
    }

    /**
     * Compute distance between two point (points coordinates between parameters)
     */
    public static float dist(float x1, float y1, float x2, float y2)
    {
        float dx = x2 - x1;
        float dy = y2 - y1;

        return (float)Math.sqrt((dx * dx) + (dy * dy));
    }

    public static float dist(Point p1, Point p2)
    {
        return dist(p1.x,p1.y, p2.x, p2.y);
    }

    //
    //  Computations done with LatLng
    //

    public static float computeYaw(@NonNull LatLng from, @NonNull LatLng to)
    {
        // Flat-earth approximation for short distances; the longitude difference is scaled by the
        // cosine of the destination latitude.
        double dy = Math.toRadians(to.latitude - from.latitude) * R_EARTH;
        double dx = Math.toRadians(to.longitude - from.longitude) * R_EARTH * Math.cos(Math.toRadians(to.latitude));
        // atan2(dx, dy) measures from north, clockwise towards east. The result is mirrored to
        // counter-clockwise in (0, 360]: due east gives 270, due north gives 360 rather than 0.
        double alpha = Math.atan2(dx,dy);

        // send value between 0 and 2Pi
        if (alpha < 0)
        {
            alpha = 2*Math.PI +alpha;
        }
        //mirror and offset, value must be between 0 and 360
        return (float) Math.toDegrees(2*Math.PI - alpha);
    }


    //
    //  Others
    //

    public static float computeAngle(float vec1X, float vec1Y, float vec2X, float vec2Y)
    {
        float res = 0.0f;
        // det is zero for parallel vectors or a zero vector; all give 0, opposite vectors
        // included.
        float det = (vec1X * vec2Y) - (vec2X * vec1Y);

        // can't divide by zero !
        if (det != 0)
        {
            // [0-180]
            float num = (vec1X * vec2X) + (vec1Y * vec2Y);
            float den = (float) (Math.sqrt(Math.pow(vec1X, 2) + Math.pow(vec1Y, 2)) * Math.sqrt(Math.pow(vec2X, 2) + Math.pow(vec2Y, 2)));
            // Sign is flipped: vec1 (1,0), vec2 (0,1) gives det 1, angle 90, res -90, returned as
            // 270.
            res = (float) (-1.0f * Math.signum(det) * Math.toDegrees(Math.acos(num / den)));
        }

        // acos of a ratio rounded just past ±1 yields NaN.
        if(Float.isNaN(res))
            res = 0.0f;

        // Maps (-180, 180] into [0, 360).
        return (res + 360) % 360;
    }

    public static int getUpperPowerOf2(int n)
    {
        // Smallest power of two not below n: 5 gives 8, 8 stays 8 thanks to the decrement. n of 0
        // or less returns 0; n above 2^30 overflows to Integer.MIN_VALUE.
        int result = n;

        result--;
        result |= result >> 1;
        result |= result >> 2;
        result |= result >> 4;
        result |= result >> 8;
        result |= result >> 16;
        result++;

        return result;
    }
}
