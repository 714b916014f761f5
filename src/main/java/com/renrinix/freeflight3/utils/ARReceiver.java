/*
 * Switches a receiver declared in the manifest on or off through the package manager, so the
 * system delivers its broadcasts only while it is enabled. The setting persists across restarts of
 * the app.
 */
package com.renrinix.freeflight3.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Turns a manifest receiver on or off, so that it gets its broadcasts (e.g. connectivity changes)
 * only while it has work left to do.
 */
public class ARReceiver {

    public static void enableReceiver(Context context, Class<? extends BroadcastReceiver> receiverClass) {
        setReceiverState(context, receiverClass, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public static void disableReceiver(Context context, Class<? extends BroadcastReceiver> receiverClass) {
        setReceiverState(context, receiverClass, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private static void setReceiverState(Context context, Class<? extends BroadcastReceiver> receiverClass, int state) {
        ComponentName component = new ComponentName(context, receiverClass);
        // DONT_KILL_APP keeps the running app alive while the state of its own component changes.
        context.getPackageManager().setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
    }
}
