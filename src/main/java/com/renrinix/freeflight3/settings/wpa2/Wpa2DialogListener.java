/*
 * Callbacks through which each WPA2 step hands control to the next step or ends the flow.
 */
package com.renrinix.freeflight3.settings.wpa2;

import android.support.annotation.Nullable;

/**
 * Told by the WPA2 dialogs which step of the drone's Wi-Fi security change to show next.
 */
public interface Wpa2DialogListener {

    /**
     * The new security was sent to the drone; wait for the drone to confirm it.
     *
     * @param passphrase the new password, or null when the protection was removed
     */
    void displayWaitingDialog(@Nullable String passphrase);

    /**
     * The drone confirmed the new security; it applies after a restart.
     */
    void displayRestartDroneDialog(@Nullable String passphrase);

    /**
     * Show the step that asks for a new password.
     */
    void displayEnableWpa2Dialog();

    /**
     * Show the step that confirms removing the protection.
     */
    void displayDisableWpa2Dialog();

    /**
     * The user gave up the change.
     */
    void cancel();
}
