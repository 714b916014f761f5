/*
 * Builds a spinner dialog with no buttons that holds the passphrase given to newDialog. It stays
 * until the page calls displayRestartDroneDialog, which closes it and asks the listener for the
 * restart step with that same passphrase.
 */
package com.renrinix.freeflight3.settings.wpa2;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.freeflight3.R;

/**
 * Waits, without a way out, until the page sees the drone confirm the new security and calls
 * {@link #displayRestartDroneDialog()}.
 */
public class Wpa2WaitDialogFragment extends Wpa2DialogFragment {

    public static Wpa2WaitDialogFragment newDialog(@Nullable String passphrase) {
        Wpa2WaitDialogFragment fragment = new Wpa2WaitDialogFragment();
        fragment.setArguments(passphraseArguments(passphrase));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no buttons either, the back key and outside touches cannot close it; in this class
        // only displayRestartDroneDialog does.
        setCancelable(false);
    }

    @Override
    void buildDialog(ARAlertDialog.Builder builder) {
        builder.setMessage(getString(R.string.wpa2_wait_message));
        builder.setDisplaySpinner(true);
    }

    /**
     * The drone confirmed: this step ends and the restart step follows.
     */
    public void displayRestartDroneDialog() {
        // Dismisses while tolerating state loss, because the confirmation can arrive after the
        // activity has saved its state, and a plain dismiss would throw there.
        dismissAllowingStateLoss();
        if (getWpa2Listener() != null) {
            getWpa2Listener().displayRestartDroneDialog(getPassphrase());
        }
    }
}
