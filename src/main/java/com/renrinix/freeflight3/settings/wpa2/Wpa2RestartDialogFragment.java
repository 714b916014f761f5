/*
 * Builds the final dialog of the WPA2 setup. It shows the passphrase given to newDialog inside the
 * restart message, or a generic restart message when that passphrase is null, and its only button
 * just dismisses it.
 */
package com.renrinix.freeflight3.settings.wpa2;

import android.support.annotation.Nullable;
import android.view.View;

import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.freeflight3.R;

/**
 * Last step: the drone applies the new security once restarted; the new password, if any, is
 * shown for the user to note.
 */
public class Wpa2RestartDialogFragment extends Wpa2DialogFragment {

    public static Wpa2RestartDialogFragment newDialog(@Nullable String passphrase) {
        Wpa2RestartDialogFragment fragment = new Wpa2RestartDialogFragment();
        fragment.setArguments(passphraseArguments(passphrase));
        return fragment;
    }

    @Override
    void buildDialog(ARAlertDialog.Builder builder) {
        builder.setTitle(getString(R.string.wpa2_restart_title));
        String passphrase = getPassphrase();
        // The passphrase is passed as the format argument of the password resource; the null case
        // uses a message without a password.
        builder.setMessage((passphrase != null) ? getString(R.string.wpa2_restart_password, passphrase)
                : getString(R.string.wpa2_restart_message));
        builder.setPositiveButton(getString(R.string.utils_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
