/*
 * Builds the password step of the WPA2 setup: a single-line field, filled with the passphrase
 * given to newDialog, plus Cancel and OK buttons. OK runs validate, which checks the entry with
 * isValidPassphrase. An entry that fails stays on screen with an error. One that passes goes to
 * sendWifiSecurity, and on a true return the dialog closes and the listener opens the waiting step
 * with that same passphrase. Cancel, or a false return from sendWifiSecurity, leads to cancelStep.
 */
package com.renrinix.freeflight3.settings.wpa2;

import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.freeflight3.R;

/**
 * Asks the WPA2 password (the current one, when known, is filled in) and sends it to the drone.
 */
public class Wpa2EnableDialogFragment extends Wpa2DialogFragment {

    /**
     * Both bounds are inclusive and are checked before any character is scanned, so a 7-character
     * entry fails at once and a 64-character one fails too.
     */
    private static final int MIN_LENGTH = 8;
    private static final int MAX_LENGTH = 63;

    /**
     * Created in buildDialog and read by validate, so validate must not run before the dialog has
     * been built.
     */
    private EditText passwordField;

    public static Wpa2EnableDialogFragment newDialog(@Nullable String currentPassphrase) {
        Wpa2EnableDialogFragment fragment = new Wpa2EnableDialogFragment();
        fragment.setArguments(passphraseArguments(currentPassphrase));
        return fragment;
    }

    /**
     * A WPA2 passphrase has 8 to 63 printable ASCII characters.
     */
    public static boolean isValidPassphrase(@Nullable String passphrase) {
        if ((passphrase == null) || (passphrase.length() < MIN_LENGTH) || (passphrase.length() > MAX_LENGTH)) {
            return false;
        }
        for (int i = 0; i < passphrase.length(); i++) {
            char c = passphrase.charAt(i);
            // Only codes 0x20 (space) through 0x7e (tilde) pass, so a tab, an accented letter or
            // an emoji makes the whole entry invalid.
            if ((c < 0x20) || (c > 0x7e)) {
                return false;
            }
        }
        return true;
    }

    @Override
    void buildDialog(ARAlertDialog.Builder builder) {
        builder.setTitle(getString(R.string.wpa2_enable_title));
        builder.setMessage(getString(R.string.wpa2_enable_message));
        passwordField = new EditText(getActivity());
        passwordField.setSingleLine(true);
        passwordField.setHint(R.string.wpa2_password_hint);
        // The visible-password variation shows the characters as they are typed, so the user can
        // check them before sending.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        if (getPassphrase() != null) {
            passwordField.setText(getPassphrase());
        }
        builder.setView(passwordField);
        builder.setNegativeButton(getString(R.string.utils_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelStep();
            }
        });
        builder.setPositiveButton(getString(R.string.utils_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate(passwordField.getText().toString());
            }
        });
    }

    /**
     * Sends a valid password and moves on to the wait step; an invalid one is refused in place.
     */
    void validate(String passphrase) {
        if (!isValidPassphrase(passphrase)) {
            passwordField.setError(getString(R.string.wpa2_invalid_password));
        } else if (sendWifiSecurity(passphrase)) {
            // The dialog is dismissed before the listener is told, and the passphrase just sent is
            // passed on so the waiting step can hand it to the restart step.
            dismiss();
            if (getWpa2Listener() != null) {
                getWpa2Listener().displayWaitingDialog(passphrase);
            }
        } else {
            cancelStep();
        }
    }
}
