// Stand-in for the SDK's listener of one decoded command: ARCommand.decode() calls it
// with the command's arguments.
package com.renrinix.arsdk.arcommands;

public interface ARCommandJumpingSumoRoadPlanStateScriptMetadataListChangedListener
{
    void onJumpingSumoRoadPlanStateScriptMetadataListChangedUpdate(String uuid, byte version, String product, String name, long lastModified);
}
