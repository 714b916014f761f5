/*
 * Base of the WPA2 step dialogs. It has the subclass fill an ARAlertDialog, carries the passphrase
 * in the fragment arguments, passes cancellations to the listener and sends the new security to
 * the drone's controller.
 */
package com.renrinix.freeflight3.settings.wpa2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceControllerAndLibARCommands;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

/**
 * One step of the WPA2 flow of the network settings pages: enable (ask a password) or, when the
 * network is protected, security (change the password or remove the protection), then disable
 * (confirm the removal), wait (for the drone to confirm) and restart (the drone applies it then).
 * Each step tells its {@link Wpa2DialogListener} which step comes next; a step cancelled by the
 * user tells {@link Wpa2DialogListener#cancel()}.
 */
public abstract class Wpa2DialogFragment extends DialogFragment {

    static final String ARG_PASSPHRASE = "passphrase";

    /**
     * Not saved with the fragment, so after recreation it is null until set again; every use
     * checks for null.
     */
    private Wpa2DialogListener wpa2Listener;

    public void setWpa2Listener(Wpa2DialogListener listener) {
        wpa2Listener = listener;
    }

    @Nullable
    Wpa2DialogListener getWpa2Listener() {
        return wpa2Listener;
    }

    @Nullable
    String getPassphrase() {
        // null when there are no arguments or no passphrase in them.
        return (getArguments() != null) ? getArguments().getString(ARG_PASSPHRASE) : null;
    }

    /**
     * A null passphrase is stored as is, and getPassphrase returns it as null, meaning removal.
     */
    static Bundle passphraseArguments(@Nullable String passphrase) {
        Bundle args = new Bundle();
        args.putString(ARG_PASSPHRASE, passphrase);
        return args;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each call builds a new dialog, so after recreation it is rebuilt from the subclass and
        // its arguments.
        ARAlertDialog.Builder builder = new ARAlertDialog.Builder(getActivity());
        buildDialog(builder);
        return builder.create();
    }

    /**
     * Fills the dialog of this step.
     */
    abstract void buildDialog(ARAlertDialog.Builder builder);

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (wpa2Listener != null) {
            wpa2Listener.cancel();
        }
    }

    /**
     * Ends this step as cancelled by the user.
     */
    void cancelStep() {
        // dismiss does not go through onCancel, so the listener is told here, once.
        dismiss();
        if (wpa2Listener != null) {
            wpa2Listener.cancel();
        }
    }

    /**
     * Sends the new security to the connected drone.
     *
     * @param passphrase the WPA2 password, or null to remove the protection
     * @return true when it was sent
     */
    boolean sendWifiSecurity(@Nullable String passphrase) {
        boolean sent = false;
        Activity activity = getActivity();
        // Only a MainARActivity with an ARDrone3 controller can send; in any other case nothing is
        // sent and the result is false.
        DeviceController deviceController = (activity instanceof MainARActivity) ? ((MainARActivity) activity).getDeviceController() : null;
        if (deviceController instanceof ARDrone3DeviceControllerAndLibARCommands) {
            // The enable flag follows the passphrase: "abc" gives (true, "abc") and null gives
            // (false, null).
            sent = ((ARDrone3DeviceControllerAndLibARCommands) deviceController).userRequestedSettingsWifiSecurity(passphrase != null, passphrase);
        }
        return sent;
    }
}
