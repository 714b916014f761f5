/*
 * Callbacks fired when the left-handed or piloting-type setting changes.
 */
package com.renrinix.freeflight3.settings.fixedwing;

public interface FixedWingPilotingSettingsListener {

    public void leftHandedSettingsChanged();
    public void pilotingTypeSettingsChanged();
    
}
