/*
 * Base for controller state. It keeps the InputDevice given at construction, and each subclass
 * must turn joystick events into pitch, roll, gaz and yaw values and report whether it handled the
 * event.
 */
package com.renrinix.freeflight3.utils;

import android.view.InputDevice;
import android.view.MotionEvent;

public abstract class InputDeviceState
{
    private final InputDevice inputDevice;
    
    /*
     * Constructors
     */
    public InputDeviceState(final InputDevice device)
    {
        inputDevice = device;
    }
    
    /*
     * Getters
     */
    public InputDevice getInputDevice()
    {
        return inputDevice;
    }
    
    public abstract float getPitch();

    public abstract float getRoll();

    public abstract float getGaz();

    public abstract float getYaw();
    
    /*
     * Listeners
     */
    public abstract boolean onJoystickMotion(MotionEvent event);
}
