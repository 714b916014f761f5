/*
 * Base type for per-command data; its notificationRun holds the work done once the command is
 * finished.
 */
package com.renrinix.controller.devicecontrollers;

/**
 * Custom data attached to a sent command: the network manager hands it back with the command's
 * callbacks (sent, acknowledged, timed out, cancelled), and the controller runs it when the
 * command is done with.
 */
public abstract class NetworkNotificationData {
    public abstract void notificationRun();
}
