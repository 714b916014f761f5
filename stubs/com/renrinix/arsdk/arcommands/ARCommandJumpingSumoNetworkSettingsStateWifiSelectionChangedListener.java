// Stand-in for the SDK's listener of one decoded command: ARCommand.decode() calls it
// with the command's arguments.
package com.renrinix.arsdk.arcommands;

public interface ARCommandJumpingSumoNetworkSettingsStateWifiSelectionChangedListener
{
    void onJumpingSumoNetworkSettingsStateWifiSelectionChangedUpdate(ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM type, ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM band, byte channel);
}
