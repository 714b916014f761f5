package com.renrinix.freeflight3.utils;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.freeflight3.ARInAppPurchase.util.Inventory;

public abstract class ARFactory {
    private static boolean isDebug = false;
    /**
     * The counter makes setDebugMode effective only on its first call; later calls are ignored.
     */
    private static int debugModeSet = 0;
    private Inventory inAppPurchaseInventory = null;

    public abstract boolean isPresent(ARDiscoveryDeviceService mDeviceService);

    public boolean shouldVisible(Bundle extra) {return true;}

    public boolean shouldEnable(Bundle extra) {return true;}

    public boolean returnWelcomeOnDeviceConnectionChanged(int productId) {
        return true;
    }

    public abstract MultiFragmentController instantiateMultiLayerFragment(Bundle extra);

    public String LangId(Bundle extra) {return null;}

    public void configureMFC(MultiFragmentController mfc) {}

    public boolean shouldLock(Inventory inventory) { return false;}

    /**
     * Returns the in App Identifier; must be overridden by factories locked with an in-app
     * @return the id of the in-App lock
     */
    public String getInAppIdentifier() {
        // Throws unless a subclass overrides it, so call it only on factories that are locked by
        // an in-app purchase.
        throw new RuntimeException("getInAppIdentifier() not override while ["+ getClass().getSimpleName() + "] " +
                "is supposed to be an in-app purchase");
    }

    /**
     * Returns wether of not the factory should lock if the app version is black listed
     * @return true if the factory should lock
     */
    public boolean shouldLockOnBlacklistedVersion() {
        return false;
    }

    public Inventory getInAppPurchaseInventory() {
        return inAppPurchaseInventory;
    }

    public void setInAppPurchaseInventory(Inventory inventory) {
        inAppPurchaseInventory = inventory;
    }

    public boolean shouldOpenUrl() {return false;}

    @NonNull
    public String getUrl() {return "";}

    public static void setDebugMode(boolean isDebuggable) {
        if (debugModeSet == 0) {
            isDebug = isDebuggable;
            debugModeSet++;
        }
    };

    protected static boolean isDebug(){
        return isDebug;
    }
}
