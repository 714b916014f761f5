/*
 * Classifies a notification bundle into one of three alert states. hasAlert first looks for a
 * piloting alert entry and, only when that check yields NONE, looks for a sensors-state entry. The
 * Bundle and ARBundle overloads differ only in how they pull out the nested bundle, and they share
 * the same verify helpers. NONE means the entry or its nested bundle is absent, GONE means an
 * entry was read but shows no active alert, and PRESENT means an active alert was found.
 */
package com.renrinix.freeflight3.utils;

import android.os.Bundle;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_ENUM;
import com.renrinix.controller.devicecontrollers.ARBundle;

public class ARAlertUtils {
    
    /**
     * Available states for alerts
     */
    public enum AlertState {
        /**
         * There is no alert
         */
        NONE,
        /**
         * There is at least one alert enabled
         */
        PRESENT,
        /**
         * No alert is enabled
         */
        GONE;

        /**
         * Maps by declaration order, so NONE is 0, PRESENT 1 and GONE 2; reordering the constants
         * changes these numbers.
         */
        public static int toInt(AlertState value) {
            return value.ordinal();
        }
        /**
         * Inverse of toInt for 0 to 2; any other value, such as -1 or 5, falls back to GONE. The
         * upper bound is written as 2 and must track the number of constants.
         */
        public static AlertState fromInt(int value) {
            AlertState result = GONE;

            if (value >= 0 && value <= 2) {
                result = AlertState.values()[value];
            }

            return result;
        }
    }
    
    /**
     * Return an AlertState from a bundle command
     * @param commandBundle the bundle containing the action command (from a notification)
     * @return {@link ARAlertUtils.AlertState AlertState} describing the state of all
     * alerts present in the commandBundle parameter
     */
    public static AlertState hasAlert(Bundle commandBundle) {
        AlertState alertState = AlertState.NONE;

        alertState = hasGenericAlert(commandBundle);
        // The piloting alert wins: a generic result of PRESENT or GONE skips the sensor check, so
        // a GONE piloting entry hides a sensor alert in the same bundle.
        if (alertState == AlertState.NONE) {
            alertState = hasSensorAlert(commandBundle);
            alertState = alertState != AlertState.NONE ? alertState : AlertState.NONE;
        }

        return alertState;
    }

    /**
     * Same precedence as the Bundle overload, reading the nested bundles through ARBundle.
     */
    public static AlertState hasAlert(ARBundle commandBundle) {
        AlertState alertState = AlertState.NONE;

        alertState = hasGenericAlert(commandBundle);
        if (alertState == AlertState.NONE) {
            alertState = hasSensorAlert(commandBundle);
            alertState = alertState != AlertState.NONE ? alertState : AlertState.NONE;
        }

        return alertState;
    }

    private static AlertState hasGenericAlert(Bundle commandBundle) {
        AlertState alertState = AlertState.NONE;

        // A null bundle or a missing key leaves NONE, which lets hasAlert fall through to the
        // sensor check.
        if ((commandBundle != null) && (commandBundle.containsKey("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification"))) {
            // There is a alert changed event
            commandBundle = commandBundle.getBundle("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification");

            alertState = verifyGenericAlertBundle(commandBundle);
        }

        return alertState;
    }

    private static AlertState hasGenericAlert(ARBundle bundle) {
        AlertState alertState = AlertState.NONE;

        if ((bundle != null) && (bundle.containsKey("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification"))) {
            // There is a alert changed event
            Bundle alertBundle = bundle.getBundle("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification");

            alertState = verifyGenericAlertBundle(alertBundle);
        }

        return alertState;
    }
    
    private static AlertState verifyGenericAlertBundle(Bundle commandBundle) {
        AlertState alertState;
        
        if (commandBundle != null) {
            // Check if the key is one of the alert keys
            int alertIndex = commandBundle.getInt("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotificationStateKey", 
                    ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_MAX.getValue());
            
            // A missing state key is read as the MAX enum's value rather than as 0.
            ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM alertEnum = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.getFromValue(alertIndex);
            // Only these five states count as an active alert; every other value reports GONE.
            switch (alertEnum) {
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_USER:
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_CUT_OUT:
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_CRITICAL_BATTERY:
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_LOW_BATTERY:
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_TOO_MUCH_ANGLE:
                    // There is an active alert
                    alertState = AlertState.PRESENT;
                    break;
                default:
                    alertState = AlertState.GONE;
                    break;
            }
        } else {
            // A null nested bundle gives NONE rather than GONE, which keeps the sensor fallback
            // open.
            alertState = AlertState.NONE;
        }
        
        return alertState;
    }

    /**
     * Mirrors hasGenericAlert for the sensors list entry: no bundle or no key gives NONE.
     */
    private static AlertState hasSensorAlert(Bundle commandBundle) {
        AlertState alertState = AlertState.NONE;

        if ((commandBundle != null) && (commandBundle.containsKey(
                "DeviceControllerCommonStateSensorsStatesListChangedNotification"))) {
            commandBundle = commandBundle.getBundle(
                    "DeviceControllerCommonStateSensorsStatesListChangedNotification");

            alertState = verifySensorAlertBundle(commandBundle);
        }

        return alertState;
    }

    private static AlertState hasSensorAlert(ARBundle bundle) {
        AlertState alertState = AlertState.NONE;

        if ((bundle != null) && (bundle.containsKey(
                "DeviceControllerCommonStateSensorsStatesListChangedNotification"))) {
            Bundle sensorsBundle = bundle.getBundle("DeviceControllerCommonStateSensorsStatesListChangedNotification");

            alertState = verifySensorAlertBundle(sensorsBundle);
        }

        return alertState;
    }

    /**
     * Walks every sensor enum value except the UNKNOWN_ENUM_VALUE and MAX sentinels, looking up a
     * nested bundle keyed by that value's toString. The first sensor whose state byte is 0 returns
     * PRESENT at once, so enum order only decides which sensor is found first, not the result.
     */
    private static AlertState verifySensorAlertBundle(Bundle commandBundle) {
        AlertState alertState;
        
        if (commandBundle != null) {
            ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_ENUM[] sensorsNameArray =
                    ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_ENUM.values();
            
            for (ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_ENUM sensorName: sensorsNameArray) {
                if (commandBundle.containsKey(sensorName.toString()) && 
                        (sensorName != ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_ENUM.eARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_UNKNOWN_ENUM_VALUE) &&
                        (sensorName != ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_ENUM.ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_MAX)) {
                    Bundle sensorBundle = commandBundle.getBundle(sensorName.toString());
                    if (sensorBundle != null) {
                        // Bundle.getByte returns 0 when the key is missing, so a sensor bundle
                        // without a state key is treated as an alert.
                        byte sensorState = sensorBundle.getByte("DeviceControllerCommonStateSensorsStatesListChangedNotificationSensorStateKey");
                        if (sensorState == (byte) 0) {
                            return AlertState.PRESENT;
                        }
                    }
                }
            }
            // Reached when no sensor reported state 0, including a sensors bundle with no matching
            // sensor keys at all, so an empty list reads as GONE.
            alertState = AlertState.GONE;
        } else {
            // As with the generic check, a null nested bundle yields NONE.
            alertState = AlertState.NONE;
        }
        
        return alertState;
    }
}
