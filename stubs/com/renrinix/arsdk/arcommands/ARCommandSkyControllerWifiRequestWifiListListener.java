// Stand-in for the SDK's listener of one decoded command: ARCommand.decode() calls it
// with the command's arguments.
package com.renrinix.arsdk.arcommands;

public interface ARCommandSkyControllerWifiRequestWifiListListener
{
    void onSkyControllerWifiRequestWifiListUpdate();
}
