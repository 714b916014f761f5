/*
 * On any click it dismisses the dialog given through setDialog, or does nothing if none was set.
 */
package com.renrinix.freeflight3.graphics;

import android.view.View;

public class SimpleOnDialogButtonClickListener extends OnDialogButtonClickListener {
    @Override
    public void onClick(View v) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
