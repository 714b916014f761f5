/*
 * Reads one drone product's autonomous-flight limits and defaults from a SharedPreferences store
 * supplied by the caller, with one getter per stored key. The key constants are package-private so
 * that the default writer in the same package can fill the same store. Each getter returns 0 when
 * its key is absent, so the values only mean something after those defaults have been written. The
 * horizontal, default and first-waypoint speeds are kept as ints and every other value as a float.
 */
package com.renrinix.freeflight3.productscharacteristics;

import android.content.SharedPreferences;

public class ProductCharacteristics {

    /**
     * Each constant's text is also the key it is stored under. The writer puts ints under the
     * three speed keys above and the first-waypoint key, and floats under all the others. Each
     * getter reads with the matching type.
     */
    static final String AUTONOMOUS_FLIGHT_HORIZONTAL_SPEED_MIN = "AUTONOMOUS_FLIGHT_HORIZONTAL_SPEED_MIN";
    static final String AUTONOMOUS_FLIGHT_HORIZONTAL_SPEED_MAX = "AUTONOMOUS_FLIGHT_HORIZONTAL_SPEED_MAX";
    static final String AUTONOMOUS_FLIGHT_DEFAULT_SPEED = "AUTONOMOUS_FLIGHT_DEFAULT_SPEED";
    static final String AUTONOMOUS_FLIGHT_DOWNWARDS_SPEED = "AUTONOMOUS_FLIGHT_DOWNWARDS_SPEED";
    static final String AUTONOMOUS_FLIGHT_LANDING_SPEED = "AUTONOMOUS_FLIGHT_LANDING_SPEED";
    static final String AUTONOMOUS_FLIGHT_UPWARDS_SPEED = "AUTONOMOUS_FLIGHT_UPWARDS_SPEED";
    static final String AUTONOMOUS_FLIGHT_FIRST_WP_SPEED = "AUTONOMOUS_FLIGHT_FIRST_WP_SPEED";

    // seconds
    static final String AUTONOMOUS_FLIGHT_TAKE_OFF_TIME = "AUTONOMOUS_FLIGHT_TAKE_OFF_TIME";

    // degrees
    static final String AUTONOMOUS_FLIGHT_TILT_ANGLE_MIN = "AUTONOMOUS_FLIGHT_TILT_ANGLE_MIN";
    static final String AUTONOMOUS_FLIGHT_TILT_ANGLE_DEFAULT = "AUTONOMOUS_FLIGHT_TILT_ANGLE_DEFAULT";
    static final String AUTONOMOUS_FLIGHT_TILT_ANGLE_MAX = "AUTONOMOUS_FLIGHT_TILT_ANGLE_MAX";

    // deg/s
    static final String AUTONOMOUS_FLIGHT_TILT_SPEED_MIN = "AUTONOMOUS_FLIGHT_TILT_SPEED_MIN";
    static final String AUTONOMOUS_FLIGHT_TILT_SPEED_DEFAULT = "AUTONOMOUS_FLIGHT_TILT_SPEED_DEFAULT";
    static final String AUTONOMOUS_FLIGHT_TILT_SPEED_MAX = "AUTONOMOUS_FLIGHT_TILT_SPEED_MAX";

    // deg/s
    static final String AUTONOMOUS_FLIGHT_ROTATION_SPEED_MIN = "AUTONOMOUS_FLIGHT_ROTATION_SPEED_MIN";
    static final String AUTONOMOUS_FLIGHT_ROTATION_SPEED_DEFAULT = "AUTONOMOUS_FLIGHT_ROTATION_SPEED_DEFAULT";
    static final String AUTONOMOUS_FLIGHT_ROTATION_SPEED_MAX = "AUTONOMOUS_FLIGHT_ROTATION_SPEED_MAX";

    // meter
    static final String AUTONOMOUS_FLIGHT_ALTITUDE_MIN = "AUTONOMOUS_FLIGHT_ALTITUDE_MIN";
    static final String AUTONOMOUS_FLIGHT_ALTITUDE_DEFAULT = "AUTONOMOUS_FLIGHT_ALTITUDE_DEFAULT";
    static final String AUTONOMOUS_FLIGHT_ALTITUDE_MAX = "AUTONOMOUS_FLIGHT_ALTITUDE_MAX";

    /**
     * This store is shared with the writer through a file name built from the product, and it is
     * only read here, never edited.
     */
    private final SharedPreferences mCharacteristicsPreferences;

    /**
     * The caller picks whose values are read. The factory passes the file named after the product,
     * or the ARDRONE file for products it does not list.
     */
    public ProductCharacteristics(SharedPreferences characteristicsPreferences) {
        mCharacteristicsPreferences = characteristicsPreferences;
    }

    /**
     * This uses getInt, so the key must hold an int. With the writer's values it gives 1, and it
     * gives 0 if the writer has not yet run for this store.
     */
    public int getMinHorizontalSpeed() {
        return mCharacteristicsPreferences.getInt(AUTONOMOUS_FLIGHT_HORIZONTAL_SPEED_MIN, 0);
    }

    public int getMaxHorizontalSpeed() {
        return mCharacteristicsPreferences.getInt(AUTONOMOUS_FLIGHT_HORIZONTAL_SPEED_MAX, 0);
    }

    /**
     * The written default of 5 lies between the written minimum of 1 and maximum of 10.
     */
    public int getDefaultSpeed() {
        return mCharacteristicsPreferences.getInt(AUTONOMOUS_FLIGHT_DEFAULT_SPEED, 0);
    }

    /**
     * The writer stores 2.5 for ARDRONE and 2 for the other two products, so the result depends on
     * which store the factory chose.
     */
    public float getDownwardsSpeed() {
        return mCharacteristicsPreferences.getFloat(AUTONOMOUS_FLIGHT_DOWNWARDS_SPEED, 0f);
    }

    public float getLandingSpeed() {
        return mCharacteristicsPreferences.getFloat(AUTONOMOUS_FLIGHT_LANDING_SPEED, 0f);
    }

    public float getUpwardsSpeed() {
        return mCharacteristicsPreferences.getFloat(AUTONOMOUS_FLIGHT_UPWARDS_SPEED, 0f);
    }

    public int getFirstWpSpeed() {
        return mCharacteristicsPreferences.getInt(AUTONOMOUS_FLIGHT_FIRST_WP_SPEED, 0);
    }

    public float getTakeOffTime() {
        return mCharacteristicsPreferences.getFloat(AUTONOMOUS_FLIGHT_TAKE_OFF_TIME, 0f);
    }

    /**
     * A negative result is expected here: the writer stores -30 for ARDRONE and -17 otherwise. An
     * absent key gives 0, which is also the written default tilt angle, so absence cannot be told
     * from the result.
     */
    public float getMinTiltAngle() {
        return mCharacteristicsPreferences.getFloat(AUTONOMOUS_FLIGHT_TILT_ANGLE_MIN, 0f);
    }

    public float getDefaultTiltAngle() {
        return mCharacteristicsPreferences.getFloat(AUTONOMOUS_FLIGHT_TILT_ANGLE_DEFAULT, 0f);
    }

    public float getMaxTiltAngle() {
        return mCharacteristicsPreferences.getFloat(AUTONOMOUS_FLIGHT_TILT_ANGLE_MAX, 0f);
    }

    public float getMinTiltSpeed() {
        return mCharacteristicsPreferences.getFloat(AUTONOMOUS_FLIGHT_TILT_SPEED_MIN, 0f);
    }

    public float getDefaultTiltSpeed() {
        return mCharacteristicsPreferences.getFloat(AUTONOMOUS_FLIGHT_TILT_SPEED_DEFAULT, 0f);
    }

    public float getMaxTiltSpeed() {
        return mCharacteristicsPreferences.getFloat(AUTONOMOUS_FLIGHT_TILT_SPEED_MAX, 0f);
    }

    public float getMinRotationSpeed() {
        return mCharacteristicsPreferences.getFloat(AUTONOMOUS_FLIGHT_ROTATION_SPEED_MIN, 0f);
    }

    public float getDefaultRotationSpeed() {
        return mCharacteristicsPreferences.getFloat(AUTONOMOUS_FLIGHT_ROTATION_SPEED_DEFAULT, 0f);
    }

    public float getMaxRotationSpeed() {
        return mCharacteristicsPreferences.getFloat(AUTONOMOUS_FLIGHT_ROTATION_SPEED_MAX, 0f);
    }

    /**
     * The written values are 0.4 for the minimum, 3 for the default and 150 for the maximum.
     */
    public float getMinAltitude() {
        return mCharacteristicsPreferences.getFloat(AUTONOMOUS_FLIGHT_ALTITUDE_MIN, 0f);
    }

    public float getDefaultAltitude() {
        return mCharacteristicsPreferences.getFloat(AUTONOMOUS_FLIGHT_ALTITUDE_DEFAULT, 0f);
    }

    public float getMaxAltitude() {
        return mCharacteristicsPreferences.getFloat(AUTONOMOUS_FLIGHT_ALTITUDE_MAX, 0f);
    }


}
