/*
 * Builds a generic alert dialog whose title, message, optional spinner and up to two buttons all
 * come from its argument bundle, so it can be rebuilt from the arguments alone. onCreateDialog
 * reads the bundle, creates or resets the ARAlertDialog through initAlertDialog, then appends the
 * spinner, the positive button and the negative button in that order. Each helper does nothing
 * when the activity or the dialog is missing. Button clicks go to onButtonClicked, which forwards
 * them to an optional parcelable listener or, without one, cancels the dialog for the negative
 * button.
 */
package com.renrinix.freeflight3.ARMediaStorage;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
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
import com.renrinix.freeflight3.model.ButtonClickParcelableListener;
import com.renrinix.freeflight3.utils.ApplicationTheme;

/**
 * <p>Creates a dialog fragment</p>
 */

public class ARMediaStorageDialogFragment extends DialogFragment {

    private static final String TAG = "DialogFragment";

    private static final String ARG_TITLE = "title";

    private static final String ARG_MESSAGE = "message";

    private static final String ARG_HAS_SPINNER = "hasSpinner";

    private static final String ARG_HAS_POSITIVE_BUTTON = "hasPositiveButton";

    private static final String ARG_POSITIVE_BUTTON_TEXT = "positiveButtonText";

    private static final String ARG_HAS_NEGATIVE_BUTTON = "hasNegativeButton";

    private static final String ARG_NEGATIVE_BUTTON_TEXT = "negativeButtonText";

    private static final String ARG_BUTTON_LISTENER = "listener";

    /**
     * Passed to the listener to tell which button was pressed: OK for the positive button, CANCEL
     * for the negative one.
     */
    public enum ButtonType {
        ARALERTVIEW_BUTTON_CANCEL,
        ARALERTVIEW_BUTTON_OK
    }

    /**
     * Read from the arguments in onCreateDialog; null when no listener was supplied, which
     * switches onButtonClicked to its default handling.
     */
    private ButtonClickParcelableListener buttonClickParcelableListener;

    /**
     * Created by initAlertDialog on its first call only and reused by every later call.
     */
    ARAlertDialog alertViewDialog;

    /**
     * Request code 4 tags the target link. A button text may be null when its flag is false,
     * because the text is only read when the button is added. The listener is stored only if
     * non-null, so a later getParcelable for it returns null.
     */
    public static ARMediaStorageDialogFragment newInstance(@NonNull Fragment targetFragment,
                                                           String title,
                                                           String message,
                                                           boolean hasSpinner,
                                                           boolean hasPositiveButton, String positiveButtonText,
                                                           boolean hasNegativeButton, String negativeButtonText,
                                                           ButtonClickParcelableListener listener) {
        ARMediaStorageDialogFragment dialogFragment = new ARMediaStorageDialogFragment();
        dialogFragment.setTargetFragment(targetFragment, 4);
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title);
        bundle.putString(ARG_MESSAGE, message);
        bundle.putBoolean(ARG_HAS_SPINNER, hasSpinner);
        bundle.putString(ARG_MESSAGE, message);
        bundle.putBoolean(ARG_HAS_POSITIVE_BUTTON, hasPositiveButton);
        bundle.putString(ARG_POSITIVE_BUTTON_TEXT, positiveButtonText);
        bundle.putBoolean(ARG_HAS_NEGATIVE_BUTTON, hasNegativeButton);
        bundle.putString(ARG_NEGATIVE_BUTTON_TEXT, negativeButtonText);
        if (listener != null) {
            bundle.putParcelable(ARG_BUTTON_LISTENER, listener);
        }
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        String title = bundle.getString(ARG_TITLE);
        String message = bundle.getString(ARG_MESSAGE);
        boolean hasSpinner = bundle.getBoolean(ARG_HAS_SPINNER);
        boolean hasPositiveButton = bundle.getBoolean(ARG_HAS_POSITIVE_BUTTON);
        String positiveButtonText = bundle.getString(ARG_POSITIVE_BUTTON_TEXT);
        boolean hasNegativeButton = bundle.getBoolean(ARG_HAS_NEGATIVE_BUTTON);
        String negativeButtonText = bundle.getString(ARG_NEGATIVE_BUTTON_TEXT);

        // Order matters: initAlertDialog clears the dialog's elements, so the spinner and buttons
        // must be added after it, and the positive button comes before the negative one.
        initAlertDialog(title, message);
        if (hasSpinner) {
            addAlertDialogSpinner();
        }
        if (hasPositiveButton) {
            addAlertDialogButton(positiveButtonText, true, ButtonType.ARALERTVIEW_BUTTON_OK);
        }
        if (hasNegativeButton) {
            addAlertDialogButton(negativeButtonText, false, ButtonType.ARALERTVIEW_BUTTON_CANCEL);
        }
        buttonClickParcelableListener = bundle.getParcelable(ARG_BUTTON_LISTENER);
        return alertViewDialog;
    }

    /**
     * Creates the dialog only on the first call and registers this fragment as its cancel
     * listener. Every call with an activity then clears the elements and themes, adds the label
     * and progress-bar themes, sets the title, and adds a centered black message label; without an
     * activity nothing is built or reset.
     */
    protected final void initAlertDialog(String title, String message) {
        Log.w(TAG, "initAlertDialog : " + message);
        Activity activity = getActivity();
        if (alertViewDialog == null) {
            if (activity != null) {
                alertViewDialog = new ARAlertDialog(activity);
                alertViewDialog.setOnCancelListener(this);
            }
        }

        final ARTheme labelTheme = new ARTheme();
        labelTheme.getColorSetNormal().setTextColor(Color.BLACK);
        if (activity != null) {
            final ARLabel labelMessage = new ARLabel(activity);
            labelMessage.setTextSize(15);
            labelMessage.setGravity(Gravity.CENTER);
            labelMessage.setTextAndRefresh(message);

            alertViewDialog.resetElements();
            alertViewDialog.resetThemes();
            alertViewDialog.addElementTheme(ARLabel.class, labelTheme);
            alertViewDialog.addElementTheme(ARProgressBar.class, ApplicationTheme.progressBarTheme());
            alertViewDialog.setTitle(title);
            alertViewDialog.addElement(labelMessage);
        }
    }

    /**
     * Builds a centered button with its font size taken from dialog_button_text_size. The positive
     * button uses the validation theme and any other uses the cancellation theme; both send their
     * tag to onButtonClicked. isPositive is a boxed Boolean, so passing null throws when it is
     * unboxed.
     */
    protected final void addAlertDialogButton(String buttonTitle, Boolean isPositive, final ButtonType tag) {
        ARButton buttonOK;
        ARTheme okTheme;
        Activity activity = getActivity();
        if (alertViewDialog != null && activity != null) {
            buttonOK = new ARButton(activity);
            buttonOK.setText(buttonTitle);
            buttonOK.setTextGravity(Gravity.CENTER);
            buttonOK.setGravity(Gravity.CENTER);
            ARFontUtils.applyFont(activity, buttonOK);
            buttonOK.setFontSize(activity.getResources().getDimensionPixelSize(R.dimen.dialog_button_text_size));

            if (isPositive) {
                okTheme = ApplicationTheme.validationButtonTheme();
                buttonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ARMediaStorageDialogFragment.this.onButtonClicked(tag);
                    }
                });
            } else {
                okTheme = ApplicationTheme.cancelationButtonTheme();
                buttonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ARMediaStorageDialogFragment.this.onButtonClicked(tag);
                    }
                });
            }
            buttonOK.setARTheme(okTheme);
            alertViewDialog.addElement(buttonOK);
        }
    }

    /**
     * Appends an ARSpinner after the elements already added; skipped when the dialog or the
     * activity is missing.
     */
    protected final void addAlertDialogSpinner() {
        ARSpinner spinning;

        Activity act = getActivity();
        if (alertViewDialog != null && act != null) {
            spinning = new ARSpinner(act);
            alertViewDialog.addElement(spinning);
        }
    }

    /**
     * With a listener, every button is forwarded to it along with this fragment and the dialog,
     * and nothing else happens. Without one, only CANCEL closes the dialog, and OK does nothing.
     */
    protected void onButtonClicked(ButtonType tag) {
        ButtonClickParcelableListener listener = buttonClickParcelableListener;
        if (listener != null) {
            listener.onButtonClick(this, alertViewDialog, tag);
        } else if (tag == ButtonType.ARALERTVIEW_BUTTON_CANCEL) {
            ARAlertDialog alert = alertViewDialog;
            if (alert != null) {
                alert.cancel();
            }
        }
    }
}
