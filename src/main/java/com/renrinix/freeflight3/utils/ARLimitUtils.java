package com.renrinix.freeflight3.utils;

import android.support.annotation.NonNull;

public class ARLimitUtils {

    /**
     * Limit an int value between minLimit and maxLimit.
     * @param originValue original int value
     * @param minLimit min limit to return
     * @param maxLimit max limit to return
     * @return int value limited between minLimit and maxLimit
     */
    public static int getLimitedValue(int originValue, int minLimit, int maxLimit) {
        // The max check comes first, so if minLimit is above maxLimit the result is maxLimit for
        // high inputs and minLimit for low ones.
        return (originValue > maxLimit) ? maxLimit
                : ((originValue < minLimit) ? minLimit
                : originValue);
    }

    /**
     * Limit a float value between minLimit and maxLimit.
     * @param originValue original float value
     * @param minLimit min limit to return
     * @param maxLimit max limit to return
     * @return float value limited between minLimit and maxLimit
     */
    public static float getLimitedValue(float originValue, float minLimit, float maxLimit) {
        // A NaN value fails both comparisons and is returned unchanged.
        return (originValue > maxLimit) ? maxLimit
            : ((originValue < minLimit) ? minLimit
            : originValue);
    }

    /**
     * Limit a long value between minLimit and maxLimit.
     * @param originValue original long value
     * @param minLimit min limit to return
     * @param maxLimit max limit to return
     * @return long value limited between minLimit and maxLimit
     */
    public static long getLimitedValue(long originValue, long minLimit, long maxLimit) {
        return (originValue > maxLimit) ? maxLimit
                : ((originValue < minLimit) ? minLimit
                : originValue);
    }

    /**
     * Limit a double value between minLimit and maxLimit.
     * @param originValue original double value
     * @param minLimit min limit to return
     * @param maxLimit max limit to return
     * @return double value limited between minLimit and maxLimit
     */
    public static double getLimitedValue(double originValue, double minLimit, double maxLimit) {
        return (originValue > maxLimit) ? maxLimit
            : ((originValue < minLimit) ? minLimit
            : originValue);
    };

    /**
     * Limit an object between minLimit and maxLimit.
     * @param originValue original object
     * @param minLimit min limit to return
     * @param maxLimit max limit to return
     * @param <T> type of the values
     * @return T object limited between minLimit and maxLimit
     */
    @SuppressWarnings("unchecked")
    public static <T extends Comparable>  T getLimitedValue(@NonNull T originValue, @NonNull T minLimit, @NonNull T maxLimit) {
        // Uses a raw Comparable, so mismatched argument types fail only at run time with a
        // ClassCastException.
        return (originValue.compareTo(maxLimit) > 0) ? maxLimit
            : ((originValue.compareTo(minLimit) < 0) ? minLimit
            : originValue);
    };
}
