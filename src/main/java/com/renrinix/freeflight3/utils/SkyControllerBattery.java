/*
 * Maps a battery voltage to a charge percentage by finding the curve segment that contains it and
 * interpolating linearly between the segment's end points. Voltages are clamped at 6.6 V and 8.4
 * V. The percentage is then turned into a 0 to 5 gauge level.
 */
package com.renrinix.freeflight3.utils;

/**
 * Charge of the SkyController's two-cell battery from its voltage, by linear interpolation in a
 * discharge curve.
 */
public class SkyControllerBattery {

    /** Voltage of a full battery. */
    public static final float FULL_VOLTAGE = 8.4f;

    private static final float[] CURVE_VOLTAGES = {6.6f, 7.0f, 7.3f, 7.5f, 7.7f, 7.9f, 8.1f, FULL_VOLTAGE};
    private static final int[] CURVE_PERCENTS = {0, 5, 15, 30, 50, 70, 85, 100};

    /** Number of lit LEDs (0 to LEVEL_COUNT) for a battery gauge. */
    public static final int LEVEL_COUNT = 5;
    /** At or under this charge the battery is low, level 0. */
    private static final int LOW_PERCENT = 10;

    /**
     * @return the charge in percent, 0 to 100
     */
    public static int getPercentFromVoltage(float voltage) {
        if (voltage <= CURVE_VOLTAGES[0]) {
            return 0;
        }
        for (int i = 1; i < CURVE_VOLTAGES.length; i++) {
            if (voltage <= CURVE_VOLTAGES[i]) {
                float ratio = (voltage - CURVE_VOLTAGES[i - 1]) / (CURVE_VOLTAGES[i] - CURVE_VOLTAGES[i - 1]);
                // Example: 7.6 V falls in the 7.5 to 7.7 segment, so the ratio is 0.5 and the
                // charge is 30 + 0.5 × 20 = 40%.
                return Math.round(CURVE_PERCENTS[i - 1] + ratio * (CURVE_PERCENTS[i] - CURVE_PERCENTS[i - 1]));
            }
        }
        return 100;
    }

    /**
     * @return 0 when the battery is low, else 1 to LEVEL_COUNT by fifths of the remaining charge
     */
    public static int getLevelFromVoltage(float voltage) {
        int percent = getPercentFromVoltage(voltage);
        // Example: 10% gives 0 (low), 11% gives ceil(0.55) = 1, 40% gives ceil(2.0) = 2, 41% gives
        // ceil(2.05) = 3 and 100% gives 5.
        return (percent <= LOW_PERCENT) ? 0 : Math.max(1, (int) Math.ceil(percent * LEVEL_COUNT / 100.0));
    }
}
