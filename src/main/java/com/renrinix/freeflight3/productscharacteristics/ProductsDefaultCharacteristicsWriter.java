/*
 * Writes each supported drone product's built-in autonomous-flight limits into its own private
 * SharedPreferences file, the same files the factory later opens. For each product, one editor
 * collects a put for every key that is missing or holds a different value, and a single apply at
 * the end saves the batch. Because differing values are replaced too, each call resets any changed
 * value to the built-in one. ARDRONE differs from the other products only in downwards speed and
 * the two tilt angle limits.
 */
package com.renrinix.freeflight3.productscharacteristics;

import android.content.Context;
import android.content.SharedPreferences;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARApplication;

public class ProductsDefaultCharacteristicsWriter {

    /**
     * This is the prefix of every store name, with the product's enum name appended. The factory
     * reads this same constant, so both sides agree on the file names.
     */
    public static final String DRONE_CHARACTERISTICS_KEY = "DRONE_CHARACTERISTICS_KEY";

    /**
     * These are exactly the three products the factory maps to their own files. The ARDRONE file
     * is also the fallback store for every other product, so it must be written for unlisted
     * products to read nonzero values.
     */
    public static void writeIfNeeded() {
        writeIfNeeded(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        writeIfNeeded(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2);
        writeIfNeeded(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE);
    }

    /**
     * The store name is DRONE_CHARACTERISTICS_KEY followed by the enum's toString text. The three
     * product-dependent values are chosen by comparing against ARDRONE, so BEBOP_2 and EVINRUDE
     * get identical data.
     */
    private static void writeIfNeeded(ARDISCOVERY_PRODUCT_ENUM droneProduct) {
        String droneCharacteristicsKey = DRONE_CHARACTERISTICS_KEY + droneProduct.toString();
        SharedPreferences productPreferences = ARApplication.getAppContext().getSharedPreferences(droneCharacteristicsKey, Context.MODE_PRIVATE);
        // One editor is shared by all the helper calls so that every change lands in one batch.
        // The helpers read the preferences directly, which still show the old values until apply.
        final SharedPreferences.Editor editor = productPreferences.edit();

        // meters/s
        writeIntCharacteristicIfNeeded(productPreferences,
                editor,
                ProductCharacteristics.AUTONOMOUS_FLIGHT_HORIZONTAL_SPEED_MIN,
                1);

        // meters/s
        writeIntCharacteristicIfNeeded(productPreferences,
                editor,
                ProductCharacteristics.AUTONOMOUS_FLIGHT_HORIZONTAL_SPEED_MAX,
                10);

        // meters/s
        writeIntCharacteristicIfNeeded(productPreferences,
                editor,
                ProductCharacteristics.AUTONOMOUS_FLIGHT_DEFAULT_SPEED,
                5);

        // meters/s
        writeFloatCharacteristicIfNeeded(productPreferences,
                editor,
                ProductCharacteristics.AUTONOMOUS_FLIGHT_DOWNWARDS_SPEED,
                droneProduct == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE ? 2.5f : 2f);

        // meters/s
        writeFloatCharacteristicIfNeeded(productPreferences,
                editor,
                ProductCharacteristics.AUTONOMOUS_FLIGHT_LANDING_SPEED,
                1.1f);

        // meters/s
        writeFloatCharacteristicIfNeeded(productPreferences,
                editor,
                ProductCharacteristics.AUTONOMOUS_FLIGHT_UPWARDS_SPEED,
                2.5f);

        // meters/s
        writeIntCharacteristicIfNeeded(productPreferences,
                editor,
                ProductCharacteristics.AUTONOMOUS_FLIGHT_FIRST_WP_SPEED,
                6);

        // seconds
        writeFloatCharacteristicIfNeeded(productPreferences,
                editor,
                ProductCharacteristics.AUTONOMOUS_FLIGHT_TAKE_OFF_TIME,
                3f);

        // degrees
        writeFloatCharacteristicIfNeeded(productPreferences,
                editor,
                ProductCharacteristics.AUTONOMOUS_FLIGHT_TILT_ANGLE_MIN,
                droneProduct == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE ? -30f : -17f);

        // degrees
        writeFloatCharacteristicIfNeeded(productPreferences,
                editor,
                ProductCharacteristics.AUTONOMOUS_FLIGHT_TILT_ANGLE_DEFAULT,
                0f);

        // degrees
        writeFloatCharacteristicIfNeeded(productPreferences,
                editor,
                ProductCharacteristics.AUTONOMOUS_FLIGHT_TILT_ANGLE_MAX,
                droneProduct == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE ? 70f : 83f);

        // deg/s
        writeFloatCharacteristicIfNeeded(productPreferences,
                editor,
                ProductCharacteristics.AUTONOMOUS_FLIGHT_TILT_SPEED_MIN,
                5f);

        // deg/s
        writeFloatCharacteristicIfNeeded(productPreferences,
                editor,
                ProductCharacteristics.AUTONOMOUS_FLIGHT_TILT_SPEED_DEFAULT,
                30f);

        // deg/s
        writeFloatCharacteristicIfNeeded(productPreferences,
                editor,
                ProductCharacteristics.AUTONOMOUS_FLIGHT_TILT_SPEED_MAX,
                180f);

        // deg/s
        writeFloatCharacteristicIfNeeded(productPreferences,
                editor,
                ProductCharacteristics.AUTONOMOUS_FLIGHT_ROTATION_SPEED_MIN,
                5f);

        // deg/s
        writeFloatCharacteristicIfNeeded(productPreferences,
                editor,
                ProductCharacteristics.AUTONOMOUS_FLIGHT_ROTATION_SPEED_DEFAULT,
                30f);

        // deg/s
        writeFloatCharacteristicIfNeeded(productPreferences,
                editor,
                ProductCharacteristics.AUTONOMOUS_FLIGHT_ROTATION_SPEED_MAX,
                180f);

        // meters
        writeFloatCharacteristicIfNeeded(productPreferences,
                editor,
                ProductCharacteristics.AUTONOMOUS_FLIGHT_ALTITUDE_MIN,
                0.4f);

        // meters
        writeFloatCharacteristicIfNeeded(productPreferences,
                editor,
                ProductCharacteristics.AUTONOMOUS_FLIGHT_ALTITUDE_DEFAULT,
                3f);

        // meters
        writeFloatCharacteristicIfNeeded(productPreferences,
                editor,
                ProductCharacteristics.AUTONOMOUS_FLIGHT_ALTITUDE_MAX,
                150f);

        // apply updates the in-memory store at once and writes the file in the background. Without
        // this call every staged put is dropped. If no helper staged a put, the stored data stays
        // as it was.
        editor.apply();
    }

    /**
     * Stages the value when the key is missing or holds another int. The contains test is needed
     * because getInt returns 0 for a missing key, so a built-in value of 0 would otherwise never
     * be written.
     */
    private static void writeIntCharacteristicIfNeeded(SharedPreferences preferences, SharedPreferences.Editor editor, String characteristic, int value) {
        if ((!preferences.contains(characteristic)) || (preferences.getInt(characteristic, 0) != value)){
            editor.putInt(characteristic, value);
        }
    }

    /**
     * Same rule for floats, compared with exact !=. For TILT_ANGLE_DEFAULT the built-in value is
     * 0f: on the first run the key is absent and getFloat returns 0, which matches, so only the
     * contains check causes the write. A stored 80 under TILT_ANGLE_MAX for ARDRONE differs from
     * 70 and is put back to 70.
     */
    private static void writeFloatCharacteristicIfNeeded(SharedPreferences preferences, SharedPreferences.Editor editor, String characteristic, float value) {
        if ((!preferences.contains(characteristic)) || (preferences.getFloat(characteristic, 0) != value)){
            editor.putFloat(characteristic, value);
        }
    }

}
