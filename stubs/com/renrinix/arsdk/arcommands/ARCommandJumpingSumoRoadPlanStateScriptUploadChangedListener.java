// Stand-in for the SDK's listener of one decoded command: ARCommand.decode() calls it
// with the command's arguments.
package com.renrinix.arsdk.arcommands;

public interface ARCommandJumpingSumoRoadPlanStateScriptUploadChangedListener
{
    void onJumpingSumoRoadPlanStateScriptUploadChangedUpdate(ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_SCRIPTUPLOADCHANGED_RESULTCODE_ENUM resultCode);
}
