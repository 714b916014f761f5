/*
 * Builds the choice step of the WPA2 setup, which has three outcomes: Cancel goes to cancelStep,
 * Change password asks the listener for the enable step, and Disable asks it for the disable step.
 * In both forward paths the dialog is dismissed before the listener is called, and a null listener
 * leaves the flow ended with nothing more shown.
 */
package com.renrinix.freeflight3.settings.wpa2;

import android.view.View;

import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.freeflight3.R;

/**
 * Shown when the protected network is switched off: change the password, or remove the
 * protection.
 */
public class Wpa2SecurityDialogFragment extends Wpa2DialogFragment {

    @Override
    void buildDialog(ARAlertDialog.Builder builder) {
        builder.setTitle(getString(R.string.wpa2_security_title));
        builder.setMessage(getString(R.string.wpa2_security_message));
        builder.setNegativeButton(getString(R.string.utils_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelStep();
            }
        });
        builder.setPositiveButton(getString(R.string.wpa2_change_password), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (getWpa2Listener() != null) {
                    getWpa2Listener().displayEnableWpa2Dialog();
                }
            }
        });
        builder.setNeutralButton(getString(R.string.wpa2_disable), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (getWpa2Listener() != null) {
                    getWpa2Listener().displayDisableWpa2Dialog();
                }
            }
        });
    }
}
