/*
 * Builds and shows a single-button alert: a title, a centered black message label and one button
 * in green on white that inverts to white on green when highlighted. Both displayDialog overloads
 * fill the dialog through initDialogUI and then show it; the shorter overload passes no cancel
 * callback.
 */
package com.renrinix.freeflight3.ARCalibration;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARColorSet;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;

public class ARCalibrationDialog extends ARAlertDialog {

    public ARCalibrationDialog(Activity activity) {
        super(activity);
    }

    public void displayDialog(String title, String text, String positiveButtonText, View.OnClickListener onPositiveClickListener) {
        initDialogUI(title, text, positiveButtonText, onPositiveClickListener, null);
        show();
    }

    public void displayDialog(String title, String text, String positiveButtonText, View.OnClickListener onPositiveClickListener, OnCancelListener onCancel) {
        initDialogUI(title, text, positiveButtonText, onPositiveClickListener, onCancel);
        show();
    }

    private void initDialogUI(String title, String text, String positiveButtonText, View.OnClickListener onPositiveClickListener, final OnCancelListener onCancel) {
        setCancelable(true);
        // Cancelling runs the caller's callback first, if one was given, and then dismisses the
        // dialog.
        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (onCancel != null) {
                    onCancel.onCancel(dialog);
                }
                dismiss();
            }
        });
        // Normal state is green text on white; the highlighted state swaps the two colors.
        ARTheme myButtonTheme = new ARTheme();

        ARColorSet set = myButtonTheme.getColorSetNormal();
        ARColorSet selSet = myButtonTheme.getColorSetHighlighted();

        int greenColor = getContext().getResources().getColor(R.color.positive_action_green);

        set.setTextColor(greenColor);
        set.setBackgroundColor(Color.WHITE);
        selSet.setBackgroundColor(greenColor);
        selSet.setTextColor(Color.WHITE);

        ARTheme myLabelTheme = new ARTheme();

        set = myLabelTheme.getColorSetNormal();

        set.setTextColor(Color.BLACK);

        ARLabel contentLabel = new ARLabel(getContext());
        contentLabel.setTextSize(15.f);
        contentLabel.setGravity(Gravity.CENTER);
        contentLabel.setTextAndRefresh(text);
        ARButton button = new ARButton(getContext());
        button.setText(positiveButtonText);
        button.setTextGravity(Gravity.CENTER);
        button.setGravity(Gravity.CENTER);

        // With a null listener the button gets no click handler of its own.
        if (onPositiveClickListener != null) {
            button.setOnClickListener(onPositiveClickListener);
        }

        // The reset runs before the themes and elements below are added, so they form the dialog's
        // content even after an earlier call on this instance.
        resetElements();
        resetThemes();

        // Themes are registered per element class: the green set for ARButton and black text for
        // ARLabel.
        this.addElementTheme(ARButton.class, myButtonTheme);
        this.addElementTheme(ARLabel.class, myLabelTheme);
        this.setTitle(title);
        this.addElement(contentLabel);
        this.addElement(button);
    }
}
