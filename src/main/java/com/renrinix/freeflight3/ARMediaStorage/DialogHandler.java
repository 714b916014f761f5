/*
 * Builds ARAlertDialog instances for the media storage dialogs. initAlertDialog creates or resets
 * a dialog holding a title and a centered black message label, and addAlertDialogButton and
 * addAlertDialogSpinner append elements below it. A handler holds one dialog, so callers must call
 * initAlertDialog first and the additions after it; a later initAlertDialog call clears whatever
 * was added before.
 */
package com.renrinix.freeflight3.ARMediaStorage;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARProgressBar;
import com.renrinix.arsdk.argraphics.ARSpinner;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.Media.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;

public class DialogHandler
{
    /**
     * Created lazily by initAlertDialog and reused afterwards; the add methods do nothing while it
     * is still null.
     */
    ARAlertDialog alertViewDialog;

    public final ARAlertDialog initAlertDialog (String title, String message, Activity activity, DialogInterface.OnCancelListener ocl)
    {
        // Only the first call with a non-null activity creates the dialog; with a null activity it
        // stays null and null is returned. The cancel listener is attached only at creation, so
        // later calls ignore ocl.
        if ((alertViewDialog == null) && (activity != null)) {
            alertViewDialog = new ARAlertDialog(activity);

            if (ocl != null) {
                alertViewDialog.setOnCancelListener(ocl);
            }
        }

        ARTheme labelTheme = new ARTheme();

        labelTheme.getColorSetNormal().setTextColor(Color.BLACK);

        if (activity != null) {
            ARLabel messageLabel = new ARLabel(activity);

            messageLabel.setTextSize(15.f);
            messageLabel.setGravity (Gravity.CENTER);
            messageLabel.setTextAndRefresh (message);

            // Clearing elements and themes keeps a reused handler from stacking content, and also
            // removes any buttons or spinner added earlier.
            alertViewDialog.resetElements();
            alertViewDialog.resetThemes();
            alertViewDialog.addElementTheme (ARLabel.class, labelTheme);
            alertViewDialog.addElementTheme (ARProgressBar.class, ApplicationTheme.progressBarTheme());
            alertViewDialog.setTitle(title);
            alertViewDialog.addElement(messageLabel);
        }

        return (alertViewDialog);
    }

    /**
     * validate is unboxed, so it must not be null: true gives the validation theme and false the
     * cancel theme. Without an existing dialog or an activity, nothing is added.
     */
    protected final ARAlertDialog addAlertDialogButton(String title, Boolean validate, View.OnClickListener ocl, Activity activity)
    {
        if ((alertViewDialog != null) && (activity != null)) {
            ARButton button = new ARButton(activity);

            button.setText(title);
            button.setTextGravity(Gravity.CENTER);
            button.setGravity(Gravity.CENTER);
            ARFontUtils.applyFont (activity, button);
            button.setFontSize (activity.getResources().getDimensionPixelSize(R.dimen.dialog_button_text_size));

            ARTheme theme;

            if (validate) {
                theme = ApplicationTheme.validationButtonTheme();
            }
            else {
                theme = ApplicationTheme.cancelationButtonTheme();
            }

            if (ocl != null) {
                button.setOnClickListener(ocl);
            }
            button.setARTheme(theme);
            alertViewDialog.addElement (button);
        }

        return (alertViewDialog);
    }

    /**
     * The spinner goes after the elements already added, so call order decides where it appears.
     */
    protected final ARAlertDialog addAlertDialogSpinner(Activity activity)
    {
        if ((alertViewDialog != null) && (activity != null)) {
            ARSpinner spinner = new ARSpinner(activity);

            alertViewDialog.addElement (spinner);
        }

        return (alertViewDialog);
    }
}
