/*
 * Base click listener that stores a dialog, given through setDialog, for subclasses to act on.
 */
package com.renrinix.freeflight3.graphics;

import android.view.View;

import com.renrinix.arsdk.argraphics.ARAlertDialog;

public abstract class OnDialogButtonClickListener implements View.OnClickListener {
    protected ARAlertDialog dialog;


    public void setDialog(ARAlertDialog dialog) {
        this.dialog = dialog;
    }
}
