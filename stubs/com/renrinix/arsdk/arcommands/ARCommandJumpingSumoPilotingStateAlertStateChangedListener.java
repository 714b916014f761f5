// Stand-in for the SDK's listener of one decoded command: ARCommand.decode() calls it
// with the command's arguments.
package com.renrinix.arsdk.arcommands;

public interface ARCommandJumpingSumoPilotingStateAlertStateChangedListener
{
    void onJumpingSumoPilotingStateAlertStateChangedUpdate(ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM state);
}
