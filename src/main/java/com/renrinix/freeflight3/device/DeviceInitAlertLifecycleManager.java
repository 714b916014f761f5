/*
 * Checks on the main thread whether a mini drone has left its INIT flying state, then tells the
 * listener and passes on the stored accessory configuration.
 * checkInitializeFlyingStateAndAccessory posts a check right away. If the device is not ready, one
 * retry runs after WAITING_DELAY, and onDeviceNeedInit is called only if that retry also fails.
 * When the device is ready, onDeviceReady is called before checkAccessory hands the accessory
 * bundle to the AccessoryController. close cancels pending checks and sets a flag that turns any
 * later check into a no-op.
 */
package com.renrinix.freeflight3.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.renrinix.controller.devicecontrollers.MiniDroneDeviceController;

public class DeviceInitAlertLifecycleManager {

    /**
     * Wait before the single retry, so a device still in INIT gets about one second before
     * onDeviceNeedInit is reported.
     */
    private static final int WAITING_DELAY = 1000; // in ms

    private final Handler uiHandler;
    private final MiniDroneDeviceController deviceController;
    private final DeviceInitAlertLifecycleManagerListener listener;
    private final AccessoryController accessoryController;
    /**
     * Set only by close and never cleared; every posted check tests it before calling the
     * listener.
     */
    private boolean closed;

    public DeviceInitAlertLifecycleManager(@NonNull MiniDroneDeviceController deviceController, @NonNull DeviceInitAlertLifecycleManagerListener listener, @NonNull AccessoryController accessoryController) {
        this.deviceController = deviceController;
        this.listener = listener;
        this.accessoryController = accessoryController;

        // Uses the main looper so listener and accessory callbacks run on the UI thread whatever
        // thread calls in.
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    public void checkInitializeFlyingStateAndAccessory() {
        // Drops every pending check first, so repeated calls restart one chain instead of stacking
        // retries.
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.post(new Runnable() {

            public void run() {
                if (!closed) {
                    // If not initialized yet, check again after a short delay
                    if (!isInitialized()) {
                        checkInitializeFlyingStateAndAccessoryDelayed();
                    } else {
                        listener.onDeviceReady();
                        checkAccessory();
                    }
                }
            }
        });
    }

    /**
     * The one retry; unlike the first check it does not schedule another, and reports
     * onDeviceNeedInit instead.
     */
    private void checkInitializeFlyingStateAndAccessoryDelayed() {

        uiHandler.postDelayed(new Runnable() {

            public void run() {
                if (!closed) {
                    if (!isInitialized()) {
                        listener.onDeviceNeedInit();
                    } else {
                        listener.onDeviceReady();
                        checkAccessory();
                    }
                }
            }
        }, WAITING_DELAY);
    }

    /**
     * Returns true only when the flying-state notification exists, holds the state key, and that
     * state is not INIT. A missing bundle or key gives false. The MAX default is never used,
     * because the key is checked with containsKey first.
     */
    public boolean isInitialized() {
        boolean initialized = false;

        final Bundle notificationData = deviceController.getNotificationDictionary()
                .getBundle("MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotification");

        if (notificationData != null && notificationData.containsKey("MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotificationStateKey")) {
            final int flyStateInt = notificationData.getInt(
                    "MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotificationStateKey",
                    ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX.getValue());

            final ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyingState = ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyStateInt);

            initialized = flyingState !=
                    ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_INIT;
        }

        return initialized;
    }

    /**
     * Does nothing when no accessory-config notification has been stored yet.
     */
    private void checkAccessory() {
        Bundle notificationAccessoryBundle = deviceController.getNotificationDictionary().getBundle(
                "DeviceControllerAccessoryStateAccessoryConfigChangedNotification");

        if (notificationAccessoryBundle != null) {
            accessoryController.onAccessoryStateAccessoryConfigChanged(notificationAccessoryBundle, true);
        }
    }

    /**
     * Removing callbacks cancels queued checks, and the flag stops any check posted after this
     * call.
     */
    public void close() {
        uiHandler.removeCallbacksAndMessages(null);
        closed = true;
    }

    public interface DeviceInitAlertLifecycleManagerListener {

        void onDeviceNeedInit();

        void onDeviceReady();
    }
}
