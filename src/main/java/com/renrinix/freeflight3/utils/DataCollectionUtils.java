/*
 * Records device serial numbers in the "activation" SharedPreferences file, using the string sets
 * serialsSent, serialsNotYetSent, serialsNotYetActivated and serialsNotYetActiveIgnored.
 * initiateSerialNumberCollection adds a serial to the pending sets. It then either passes the
 * serial to DataCollectionService at once or enables DataCollectionReceiver, depending on internet
 * reachability. isPendingDataPresent and enableReceiverIfNecessary recheck the stored state and
 * re-enable the receiver while anything is still unsent. The Academy methods read, remove and
 * ignore entries of serialsNotYetActivated. Each write first copies the stored set into a new
 * HashSet, because the set returned by getStringSet must not be modified in place.
 */
package com.renrinix.freeflight3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.arsal.ARSALPrint;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DataCollectionUtils {

    private final static String TAG = DataCollectionUtils.class.getSimpleName();

    /**
     * Nothing happens on a device whose model is SkyController or for a null or empty serial. A
     * serial is sent or queued only when registerSerialInListToSend reports that it was newly
     * added to serialsNotYetSent.
     */
    public static void initiateSerialNumberCollection(Context context, String serialNumber) {
        if (!DeviceUtils.isSkycontroller() && !TextUtils.isEmpty(serialNumber)) {
            ARSALPrint.i(TAG, "Collecting serial number " + serialNumber);
            boolean serialMustBeSent = registerSerialInListToSend(context, serialNumber);
            if (serialMustBeSent) {
                if (ARNetworkStatusReceiver.isInternetReachable()) {
                    DataCollectionService.collectSerial(context, serialNumber);
                } else {
                    // When offline, the serial stays in serialsNotYetSent and the receiver is
                    // enabled instead of calling the service.
                    ARReceiver.enableReceiver(context, DataCollectionReceiver.class);
                }
            } else {
            	ARSALPrint.i(TAG, "This was already collected : " + serialNumber);
            }
        } else {
        	ARSALPrint.i(TAG, "Do not collect serial numbers on SkyController, or serialNumber is null");
        }
    }

    /**
     * Returns true only when the serial is absent from serialsSent and was not already in
     * serialsNotYetSent. For example, with serialsSent={A}, a call for A returns false and writes
     * nothing. With serialsNotYetSent={B}, a call for B also returns false, but B can still be
     * added to serialsNotYetActivated.
     */
    private static boolean registerSerialInListToSend(Context context, String serialNumber) {
        boolean retVal = false;
        SharedPreferences prefs = context.getSharedPreferences("activation", Context.MODE_PRIVATE);
        Set<String> serialsSent = prefs.getStringSet("serialsSent", null);
        if ((serialsSent == null) || (!serialsSent.contains(serialNumber))) {
            Set<String> serialsNotYetSent = prefs.getStringSet("serialsNotYetSent", null);
            Set<String> serialsNotYetActivated = prefs.getStringSet("serialsNotYetActivated", null);
            if (serialsNotYetSent == null) {
                serialsNotYetSent = new HashSet<>();
            }
            if (serialsNotYetActivated == null) {
                serialsNotYetActivated = new HashSet<>();
            }
            // The added serial goes into copies, so the sets held by the preferences stay
            // untouched until the editor stores the new ones.
            Set<String> newSerialsNotYetSent = new HashSet<>(serialsNotYetSent);
            newSerialsNotYetSent.add(serialNumber);
            Set<String> newSerialsNotYetActivated = new HashSet<>(serialsNotYetActivated);
            newSerialsNotYetActivated.add(serialNumber);
            SharedPreferences.Editor editor = prefs.edit();
            // A size increase means the serial was not there before; only then is the set
            // rewritten and true returned.
            if (newSerialsNotYetSent.size() > serialsNotYetSent.size()) {
                editor.putStringSet("serialsNotYetSent", newSerialsNotYetSent);
                retVal = true;
            }
            if (newSerialsNotYetActivated.size() > serialsNotYetActivated.size()) {
                editor.putStringSet("serialsNotYetActivated", newSerialsNotYetActivated);
            }
            // commit writes synchronously, so a later read in the same process sees the updated
            // sets.
            editor.commit();
        }
        return retVal;
    }

    public static void enableReceiverIfNecessary(Context context) {
        if (isPendingDataPresent(context)) {
            ARReceiver.enableReceiver(context, DataCollectionReceiver.class);
        }
    }

    /**
     * True when the account is activated but the email flag is not set, or when serialsNotYetSent
     * has any serial missing from serialsSent. For example, notYetSent={A,B} and sent={A} leave
     * {B}, so the result is true.
     */
    public static boolean isPendingDataPresent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("activation", Context.MODE_PRIVATE);
        boolean alreadyActivated = prefs.getBoolean("alreadyActivated", false);
        boolean emailAlreadySent = prefs.getBoolean("emailSent", false);
        Set<String> serialToSend = prefs.getStringSet("serialsNotYetSent", null);
        Set<String> serialsAlreadySent = prefs.getStringSet("serialsSent", null);

        boolean result = ((alreadyActivated && !emailAlreadySent));
        if (serialToSend == null) {
            serialToSend = new HashSet<>();
        } else {
            // The set is copied before removeAll so that the stored preference set is never
            // changed.
            serialToSend = new HashSet<>(serialToSend);
        }
        if (serialsAlreadySent != null)
            serialToSend.removeAll(serialsAlreadySent);

        result = result || (!serialToSend.isEmpty());

        return result;
    }

    /**
     * Returns a copy of serialsNotYetActivated, minus ignored serials when filterIgnored is set,
     * and minus serials recorded as SkyController products. It returns null rather than an empty
     * set.
     */
    public static
    @Nullable
    Set<String> getSerialsToRegisterInAcademy(boolean filterIgnored) {
        SharedPreferences activationPreferences = ARApplication.getAppContext().getSharedPreferences("activation", Context.MODE_PRIVATE);
        Set<String> serialToRegister = activationPreferences.getStringSet("serialsNotYetActivated", null);
        Set<String> serialsToRegisterCopy = null;

        if (serialToRegister != null && !serialToRegister.isEmpty()) {
            serialsToRegisterCopy = new HashSet<>(serialToRegister);
            // Remove ignored serials
            if (filterIgnored) {
                Set<String> ignoredSerials = activationPreferences.getStringSet(
                        "serialsNotYetActiveIgnored", null);
                if (ignoredSerials != null && !ignoredSerials.isEmpty()) {
                    serialsToRegisterCopy.removeAll(ignoredSerials);
                }
            }

            // Filter for Academy account compatibility (skycontroller excluded)
            if (!serialsToRegisterCopy.isEmpty()) {
                SharedPreferences discoveryPreferences = ARApplication.getAppContext().getSharedPreferences("DEVICECONTROLLER_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                // Removal goes through the iterator so that entries can be dropped while the loop
                // walks the set.
                for (Iterator<String> it = serialsToRegisterCopy.iterator(); it.hasNext(); ) {
                    String serial = it.next();
                    // The device controller preferences map a serial to its product ID. A missing
                    // entry yields -1, and such a serial is kept.
                    int prodId = discoveryPreferences.getInt(serial, -1);
                    if (prodId != -1) {
                        ARDISCOVERY_PRODUCT_ENUM product = ARDiscoveryService.getProductFromProductID(prodId);
                        if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER)
                            it.remove();
                    }
                }
            }

            Log.d(TAG, "getSerialsToRegisterInAcademy: " + serialsToRegisterCopy);

            // An empty result becomes null, so callers need only a null check.
            if (serialsToRegisterCopy.isEmpty()) {
                serialsToRegisterCopy = null;
            }
        }
        return serialsToRegisterCopy;
    }

    /**
     * Removes the serial from serialsNotYetActivated and writes only if it was actually present.
     * The ignored set is left unchanged.
     */
    public static void onRegisterSerialInAcademy(String serial) {
        if (!TextUtils.isEmpty(serial)) {
            SharedPreferences activationPreferences = ARApplication.getAppContext().getSharedPreferences("activation", Context.MODE_PRIVATE);
            Set<String> unregisteredSerial = activationPreferences.getStringSet("serialsNotYetActivated", null);

            if (unregisteredSerial != null && !unregisteredSerial.isEmpty()) {
                Set<String> unregisteredSerialCopy = new HashSet<>(unregisteredSerial);
                unregisteredSerialCopy.remove(serial);
                if (unregisteredSerialCopy.size() < unregisteredSerial.size()) {
                    activationPreferences.edit().putStringSet("serialsNotYetActivated", unregisteredSerialCopy).commit();
                }
            }
        }
    }


    /**
     * Adds the serial to serialsNotYetActiveIgnored, which getSerialsToRegisterInAcademy subtracts
     * when filterIgnored is true.
     */
    public static void userIgnoreSerial(String serial) {
        if (!TextUtils.isEmpty(serial)) {
            SharedPreferences activationPreferences = ARApplication.getAppContext().getSharedPreferences("activation", Context.MODE_PRIVATE);
            Set<String> ignoredSerials = activationPreferences.getStringSet("serialsNotYetActiveIgnored", null);
            Set<String> ignoredSerialsCopy;
            if (ignoredSerials == null) {
                ignoredSerialsCopy = new HashSet<>();
            } else {
                ignoredSerialsCopy = new HashSet<>(ignoredSerials);
            }
            ignoredSerialsCopy.add(serial);

            // The set is written when it did not exist yet or when the serial is new, so repeated
            // calls for one serial write only once.
            if (ignoredSerials == null || ignoredSerialsCopy.size() > ignoredSerials.size()) {
                activationPreferences.edit().putStringSet("serialsNotYetActiveIgnored", ignoredSerialsCopy).commit();
            }
        }
    }

}
