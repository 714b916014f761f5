/*
 * Cancel listener that dismisses the same dialog that reported the cancel, and keeps no state of
 * its own.
 */
package com.renrinix.freeflight3.graphics;

import android.content.DialogInterface;

public class SimpleOnDialogCancelListener implements DialogInterface.OnCancelListener {

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
