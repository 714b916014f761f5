// Stand-in for the SDK's listener of one decoded command: ARCommand.decode() calls it
// with the command's arguments.
package com.renrinix.arsdk.arcommands;

public interface ARCommandJumpingSumoMediaRecordStatePictureStateChangedV2Listener
{
    void onJumpingSumoMediaRecordStatePictureStateChangedV2Update(ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM state, ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_ERROR_ENUM error);
}
