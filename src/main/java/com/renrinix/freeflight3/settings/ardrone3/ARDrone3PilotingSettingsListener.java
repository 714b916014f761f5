package com.renrinix.freeflight3.settings.ardrone3;

/**
 * Callbacks for changes the user makes to piloting settings.
 */
public interface ARDrone3PilotingSettingsListener
{
    /**
     * This method is called when user change the left handed setting
     */
    void leftHandedSettingsChanged();

    /**
     * This method is called when user change the pilotingType setting
     */
    void pilotingTypeSettingsChanged();
}
