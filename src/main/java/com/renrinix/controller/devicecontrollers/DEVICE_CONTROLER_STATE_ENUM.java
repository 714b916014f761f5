/*
 * Lists the four lifecycle states of a device controller, two of them transitional.
 */
package com.renrinix.controller.devicecontrollers;

public enum DEVICE_CONTROLER_STATE_ENUM
{
    DEVICE_CONTROLLER_STATE_STOPPED,
    DEVICE_CONTROLLER_STATE_STARTED,
    DEVICE_CONTROLLER_STATE_STARTING,
    DEVICE_CONTROLLER_STATE_STOPPING;
}
