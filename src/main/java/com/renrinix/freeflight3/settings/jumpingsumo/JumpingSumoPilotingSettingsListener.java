package com.renrinix.freeflight3.settings.jumpingsumo;

/**
 * Interface definition for a callback to be invoked when piloting settings of the JumpingSumoPilotingSettingsPage changes.
 */
public interface JumpingSumoPilotingSettingsListener {
    /**
     * Called when the piloting settings have changed.
     */
    void pilotingSettingsChanged();
}
