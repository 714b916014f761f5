/*
 * Maps an axis value through a piecewise-linear curve whose control points always include the
 * fixed ends (-1,-1) and (1,1) and stay sorted by x. addPoint admits a point only if its x is new
 * and its y neither falls below an earlier point's y nor rises above a later one's, so y never
 * decreases as x grows. toSaveString and generateSaveString write the "ARMF;" text form with
 * interior points only, and fromString rebuilds a filter from that text, with the constructor
 * adding the ends again. filterAxis finds the neighbours around the input and interpolates between
 * them.
 */
package com.renrinix.freeflight3.utils;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ARMultipointFilter extends AxisFilter {

    private static final String filterTag = "ARMF";
    private static final String filterSeparator = ";";

    /**
     * Control point of the curve; its ordering keeps the point list sorted, and its equality lets
     * the save code pick out the fixed ends.
     */
    public static class ARMultipointFilterPoint implements Comparable<ARMultipointFilterPoint> {

        private static final String pointSeparator = ">";

        private float x;
        private float y;

        public ARMultipointFilterPoint(float x, float y) {
            super();
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        /**
         * Parses "x>y", e.g. "0.5>0.25" gives (0.5, 0.25); returns null when the separator is
         * missing, a number does not parse, or either coordinate lies outside [-1, 1].
         */
        private static ARMultipointFilterPoint fromString(String input) {
            ARMultipointFilterPoint ret = null;
            // Limit 2 keeps any further ">" in the second part, where it then fails to parse as a
            // float.
            String[] xy = input.split(pointSeparator, 2);
            if (xy.length == 2) {
                try {
                    float in_x = Float.parseFloat(xy[0]);
                    float in_y = Float.parseFloat(xy[1]);
                    if ((Math.abs(in_x) <= 1)
                            && ((Math.abs(in_y) <= 1))) {
                        ret = new ARMultipointFilterPoint(in_x, in_y);
                    }
                } catch (NumberFormatException e) {
                    // invalid numbers: no point
                }
            }

            return ret;
        }

        private String toSaveString() {
            // String concatenation of a float uses Float.toString, so (0.5, 0.25) becomes
            // "0.5>0.25", which fromString reads back.
            return "" + x + pointSeparator + y;
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName() + "{" + toSaveString() + "}";
        }

        @Override
        public boolean equals(Object o){
            boolean equal = true;
            if (this != o) {
                if (o == null) {
                    equal = false;
                } else if (!(o instanceof ARMultipointFilterPoint)) {
                    equal = false;
                } else {
                    ARMultipointFilterPoint point = (ARMultipointFilterPoint) o;
                    // Exact float comparison: points match only with identical coordinates, and
                    // removePoint and the save code rely on this.
                    if ((point.getX() != this.x)
                            || (point.getY() != this.y)) {
                        equal = false;
                    }
                }
            }
            return equal;
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + Float.floatToIntBits(x);
            result = 31 * result + Float.floatToIntBits(y);
            return result;
        }

        @Override
        public int compareTo(ARMultipointFilterPoint point) {
            int ret = 0;
            if (point.getX() < x) {
                ret = 1;
            } else if (point.getX() > x) {
                ret = -1;
            }
            return ret;
        }
    }
    /**
     * Fixed ends of the curve, added by the constructor; save strings leave them out, and
     * filterAxis starts its neighbour search from them.
     */
    private static final ARMultipointFilterPoint first = new ARMultipointFilterPoint(-1, -1);
    private static final ARMultipointFilterPoint last = new ARMultipointFilterPoint(1, 1);

    private List<ARMultipointFilterPoint> points = new ArrayList<ARMultipointFilterPoint>();

    public ARMultipointFilter(String name) {
        super(name);

        addPoint(first);
        addPoint(last);
    }

    public List<ARMultipointFilterPoint> getPoints() {
        // The list is copied, so changes to the returned list do not reach the filter; the point
        // objects themselves are shared.
        return new ArrayList<ARMultipointFilterPoint>(this.points);
    }

    /**
     * Example: with only the ends, (0, 0.5) is accepted; (0.5, 0.2) is then refused because (0,
     * 0.5) has a smaller x but a larger y, and (0, 0.3) is refused for repeating x = 0.
     */
    public synchronized boolean addPoint (ARMultipointFilterPoint point) {
        boolean ret = true;
        for (ARMultipointFilterPoint p: points) {
            if (p.getX() == point.getX()) {
                ret = false;
                break;
            } else if ((p.getX() < point.getX())
                    && (p.getY() > point.getY())) {
                ret = false;
                break;
            } else if ((p.getX() > point.getX())
                    && (p.getY() < point.getY())) {
                ret = false;
                break;
            }
        }
        if (ret) {
            this.points.add(point);
            // Re-sorting after each add keeps ascending x, which is the order toSaveString writes
            // points in and the order filterAxis expects.
            Collections.sort(this.points);
        }
        return ret;
    }

    public synchronized boolean removePoint (ARMultipointFilterPoint point) {
        // Matching uses equals, so the point must have exactly the stored coordinates.
        return this.points.remove(point);
    }

    @Override
    public String toSaveString() {
        // With one interior point (0, 0.5) the result is "ARMF;0.0>0.5;"; with none it is just
        // "ARMF;".
        StringBuilder sb = new StringBuilder();
        sb.append(filterTag);
        sb.append(filterSeparator);
        for (ARMultipointFilterPoint p: points) {
            if (!p.equals(first) && !p.equals(last)) {
                sb.append(p.toSaveString());
                sb.append(filterSeparator);
            }
        }
        return sb.toString();
    }

    /**
     * Builds the same text from raw points without creating a filter; null or empty input gives
     * "ARMF;". Points at (-1,-1), (1,1) and (0,0) are skipped, and any other values are written
     * unchecked, so fromString later rejects a coordinate beyond [-1, 1].
     */
    public static String generateSaveString(PointF[] pointfs) {
        StringBuilder sb = new StringBuilder();
        sb.append(filterTag);
        sb.append(filterSeparator);
        if ((pointfs != null) && (pointfs.length > 0)) {
            for (PointF p : pointfs) {
                if (((p.x != -1) || (p.y != -1))
                        && ((p.x !=  1) || (p.y !=  1))
                        && ((p.x !=  0) || (p.y !=  0))) {
                    sb.append(p.x).append(ARMultipointFilterPoint.pointSeparator).append(p.y);
                    sb.append(filterSeparator);
                }
            }
        }
        return sb.toString();
    }

    public static ARMultipointFilter fromString (String source) {

        ARMultipointFilter ret = null;

        // Limit 0 drops trailing empty parts, so "ARMF;0.0>0.5;" splits into "ARMF" and "0.0>0.5".
        String[] src = source.split(filterSeparator, 0);
        if ((src.length >= 1)
                && (src[0].equals(filterTag))) {
            // The new filter is named with the tag and already holds both ends, so a saved point
            // with x of -1 or 1 fails addPoint as a repeated x.
            ret = new ARMultipointFilter(filterTag);
            for (int i = 1; i < src.length; i++) {
                ARMultipointFilterPoint point = ARMultipointFilterPoint.fromString(src[i]);
                if (point == null) {
                    // One unreadable or refused point discards the whole filter, so a caller gets
                    // either every saved point or null.
                    ret = null;
                    break;
                } else {
                    if (!ret.addPoint(point)) {
                        ret = null;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public float filterAxis(float initialValue) {
        // After the loop, prev is the point with the largest x at or below the input, and next is
        // the one with the smallest x at or above it.
        ARMultipointFilterPoint prev = first;
        ARMultipointFilterPoint next = last;
        for (ARMultipointFilterPoint p: points) {
            float x = p.getX();
            if (x <= initialValue) {
                if (x > prev.getX()) {
                    prev = p;
                }
            }
            if (x >= initialValue) {
                if (x < next.getX()) {
                    next = p;
                }
            }
        }

        final float ret;
        // Both are the same point when the input sits exactly on a point's x; that point's y is
        // returned and a zero rangeX is never divided by. Inputs beyond [-1, 1] also land here and
        // clamp, e.g. 1.5 gives 1 and -2 gives -1.
        if (prev.equals(next)) {
            ret = prev.getY();
        } else {
            float rangeY = next.getY() - prev.getY();
            float rangeX = next.getX() - prev.getX();
            // Example with points (-1,-1), (0,0.5), (1,1): input 0.5 takes prev (0,0.5) and next
            // (1,1), giving 0.5 + 0.5 / 1 * 0.5 = 0.75; input -0.5 gives -1 + 0.5 / 1 * 1.5 =
            // -0.25.
            ret = prev.getY() + (initialValue - prev.getX()) / rangeX * rangeY;
        }
        return ret;
    }
}
