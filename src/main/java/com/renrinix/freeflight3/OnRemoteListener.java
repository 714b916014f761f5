/*
 * Interface to the events of a paired handheld remote: connection changes, button presses and
 * stick positions.
 */
package com.renrinix.freeflight3;

/**
 * Receives what a handheld remote sends through a {@link RemoteController}.
 */
public interface OnRemoteListener
{
    /**
     * Called when the remote connects, before any button or stick events.
     */
    void onRemoteConnected();

    /**
     * Called when the remote link is lost.
     */
    void onRemoteDisconnected();

    /**
     * @param remoteCode one of the button codes of {@link RemoteEvent}
     * @param action whether the button went down or up
     */
    void onRemoteButtonEvent(int remoteCode, int action);

    /**
     * Stick positions, each axis from -128 to 127.
     */
    void onRemoteJoystickEvent(int leftJoystickX, int leftJoystickY, int rightJoystickX, int rightJoystickY);
}
