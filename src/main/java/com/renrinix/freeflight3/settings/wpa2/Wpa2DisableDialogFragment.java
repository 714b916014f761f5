/*
 * Shows the removal confirmation with Cancel and Disable buttons. Disable sends a null passphrase
 * and moves on to the waiting step.
 */
package com.renrinix.freeflight3.settings.wpa2;

import android.view.View;

import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.freeflight3.R;

/**
 * Confirms the removal of the WPA2 protection and sends it to the drone.
 */
public class Wpa2DisableDialogFragment extends Wpa2DialogFragment {

    @Override
    void buildDialog(ARAlertDialog.Builder builder) {
        builder.setTitle(getString(R.string.wpa2_disable_title));
        builder.setMessage(getString(R.string.wpa2_disable_message));
        builder.setNegativeButton(getString(R.string.utils_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelStep();
            }
        });
        builder.setPositiveButton(getString(R.string.wpa2_disable), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    void confirm() {
        // null means no protection; on success the flow waits for the drone to confirm.
        if (sendWifiSecurity(null)) {
            dismiss();
            if (getWpa2Listener() != null) {
                getWpa2Listener().displayWaitingDialog(null);
            }
        } else {
            // A failed send, such as when there is no ARDrone3 controller, ends the flow as a
            // cancellation.
            cancelStep();
        }
    }
}
