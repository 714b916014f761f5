/*
 * Callbacks for piloting settings changes; MiniDronePilotingModeSettingsPage calls only
 * pilotingTypeSettingsChanged and videoPreviewEnabledSettingsChanged.
 */
package com.renrinix.freeflight3.settings.minidrone;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM;

public interface MiniDronePilotingSettingsListener
{
    void pilotingTypeSettingsChanged();
    void leftHandedSettingsChanged();
    void videoPreviewEnabledSettingsChanged();
    void accessoryTypeSettingsChanged(ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM accessory_enum);
}
