/*
 * Holds the state to display. Every setter recomputes the list of lit LEDs and sends it to
 * LedsDriver. While something blinks or runs, a 250 ms tick posted on the main looper bumps a
 * counter and refreshes again, and it keeps rescheduling itself only while an animation or alert
 * is still active. Priority goes Wi-Fi reset first, then the return or landing run, then the three
 * gauges; the record LED is added on top of whatever is shown. clear() cancels the tick and turns
 * every LED off.
 */
package com.renrinix.freeflight3.utils;

import android.os.Handler;
import android.os.Looper;

import com.renrinix.arsdk.arrouter.LedsController;
import com.renrinix.arsdk.arrouter.LedsDriver;

import java.util.ArrayList;
import java.util.List;

/**
 * What the SkyController's front LEDs show. LEDs 0-4 gauge the drone's battery, 5-9 the drone's
 * Wi-Fi signal and 10-14 the SkyController's battery (one LED per level); a gauge in alert blinks.
 * While the Wi-Fi is being reset the three gauges blink together, while the drone returns home a
 * light runs up the LEDs and while it lands a light runs down. LED 15 stays the record LED of
 * {@link LedsController}.
 */
public class SkyControllerLeds {

    private static final int GAUGE_SIZE = 5;
    private static final int DEVICE_BATTERY_FIRST_LED = 0;
    private static final int DEVICE_WIFI_FIRST_LED = 5;
    private static final int NAP_BATTERY_FIRST_LED = 10;
    /**
     * The animations cover the 15 gauge LEDs and never touch the record LED.
     */
    private static final int ANIMATED_LEDS = 3 * GAUGE_SIZE;
    private static final int RECORD_LED = 15;
    private static final long TICK_MS = 250;

    private int deviceBatteryLevel;
    private int deviceWifiLevel;
    private int napBatteryLevel;
    private boolean deviceBatteryAlert;
    private boolean deviceWifiAlert;
    private boolean napBatteryAlert;
    private boolean resettingWifi;
    private boolean returningHome;
    private boolean landing;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts ticks since creation. An even count is the blink-on phase, and the count modulo 15
     * gives the position of the running light.
     */
    private int tick;
    /**
     * True while a tick is posted, so refresh never queues a second one.
     */
    private boolean ticking;

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            tick++;
            // Reset before refresh so that refresh can post the next tick if something is still
            // animated.
            ticking = false;
            refresh();
        }
    };

    public void setDeviceBatteryLevel(int level) {
        deviceBatteryLevel = level;
        refresh();
    }

    public void setDeviceBatteryAlert(boolean alert) {
        deviceBatteryAlert = alert;
        refresh();
    }

    public void setDeviceWifiLevel(int level) {
        deviceWifiLevel = level;
        refresh();
    }

    public void setDeviceWifiAlert(boolean alert) {
        deviceWifiAlert = alert;
        refresh();
    }

    public void setNapBatteryLevel(int level) {
        napBatteryLevel = level;
        refresh();
    }

    public void setNapBatteryAlert(boolean alert) {
        napBatteryAlert = alert;
        refresh();
    }

    public void setResettingWifi(boolean resetting) {
        resettingWifi = resetting;
        refresh();
    }

    public void setReturningHome(boolean returning) {
        returningHome = returning;
        refresh();
    }

    public void setLanding(boolean landing) {
        this.landing = landing;
        refresh();
    }

    /**
     * Stops the animations and turns every LED off.
     */
    public synchronized void clear() {
        // Cancelling the posted tick and resetting the flag keeps a pending tick from lighting the
        // LEDs again after they are cleared.
        handler.removeCallbacks(tickRunnable);
        ticking = false;
        deviceBatteryLevel = deviceWifiLevel = napBatteryLevel = 0;
        deviceBatteryAlert = deviceWifiAlert = napBatteryAlert = false;
        resettingWifi = returningHome = landing = false;
        LedsDriver.getInstance().disableLeds();
    }

    /**
     * @return the LEDs lit at this moment
     */
    synchronized List<Integer> getLitLeds() {
        List<Integer> leds = new ArrayList<>();
        // Example: ticks 0 and 2 are on and ticks 1 and 3 are off, so a blink lasts 500 ms.
        boolean blinkOn = (tick % 2) == 0;
        if (resettingWifi) {
            if (blinkOn) {
                for (int led = 0; led < ANIMATED_LEDS; led++) {
                    leds.add(led);
                }
            }
        } else if (returningHome || landing) {
            // Example: at tick 17 the step is 2, so returning home lights LED 2 and landing lights
            // LED 12.
            int step = tick % ANIMATED_LEDS;
            leds.add(returningHome ? step : ANIMATED_LEDS - 1 - step);
        } else {
            addGauge(leds, DEVICE_BATTERY_FIRST_LED, deviceBatteryLevel, deviceBatteryAlert, blinkOn);
            addGauge(leds, DEVICE_WIFI_FIRST_LED, deviceWifiLevel, deviceWifiAlert, blinkOn);
            addGauge(leds, NAP_BATTERY_FIRST_LED, napBatteryLevel, napBatteryAlert, blinkOn);
        }
        if (LedsController.getInstance().isRecordEnabled()) {
            leds.add(RECORD_LED);
        }
        return leds;
    }

    /**
     * Lights one LED per level; a gauge in alert blinks, with at least its first LED.
     */
    private static void addGauge(List<Integer> leds, int firstLed, int level, boolean alert, boolean blinkOn) {
        // Clamps the level to 0 to 5, so level 7 lights five LEDs and a negative level lights
        // none. In alert, level 0 still lights LED firstLed in the on phase, and the whole gauge
        // goes dark in the off phase.
        int count = Math.max(Math.min(level, GAUGE_SIZE), 0);
        if (alert) {
            count = blinkOn ? Math.max(count, 1) : 0;
        }
        for (int i = 0; i < count; i++) {
            leds.add(firstLed + i);
        }
    }

    /**
     * Called by every setter and by the tick on the main looper. It shares its lock with
     * getLitLeds and clear.
     */
    private synchronized void refresh() {
        LedsDriver.getInstance().enableLeds(getLitLeds());
        // When no alert or animation is left, the tick is not posted again, so the counter stops
        // and the gauges stay steady.
        boolean animated = resettingWifi || returningHome || landing || deviceBatteryAlert || deviceWifiAlert || napBatteryAlert;
        if (animated && !ticking) {
            ticking = true;
            handler.postDelayed(tickRunnable, TICK_MS);
        }
    }
}
