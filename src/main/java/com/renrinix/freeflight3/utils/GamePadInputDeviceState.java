/*
 * Keeps the latest stick positions of a game pad from joystick move events. It exposes them both
 * as raw left and right stick values and as the four piloting commands of InputDeviceState.
 * onJoystickMotion must be fed the device's generic motion events. The getters return the last
 * stored values, which are 0 until the first move.
 */
package com.renrinix.freeflight3.utils;

import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Sticks of a game pad: the left one on AXIS_X/AXIS_Y, the right one on AXIS_Z/AXIS_RZ. Values
 * inside an axis' flat zone read 0; an up push reads positive. The right stick pilots pitch and
 * roll, the left one gaz and yaw.
 */
public class GamePadInputDeviceState extends InputDeviceState
{
    private float leftX;
    private float leftY;
    private float rightX;
    private float rightY;

    public GamePadInputDeviceState(InputDevice device)
    {
        super(device);
    }

    public float getLeftJoystickX()
    {
        return leftX;
    }

    public float getLeftJoystickY()
    {
        return leftY;
    }

    public float getRightJoystickX()
    {
        return rightX;
    }

    public float getRightJoystickY()
    {
        return rightY;
    }

    @Override
    public float getPitch()
    {
        return rightY;
    }

    @Override
    public float getRoll()
    {
        return rightX;
    }

    @Override
    public float getGaz()
    {
        return leftY;
    }

    @Override
    public float getYaw()
    {
        return leftX;
    }

    /**
     * Reads the sticks from a joystick move event; any other event is not handled.
     */
    @Override
    public boolean onJoystickMotion(MotionEvent event)
    {
        boolean handled = false;
        // The joystick source bits must be set and the action must be a move. Any other event
        // leaves the stored values as they were and returns false, so the caller can pass it on.
        if (((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) && (event.getAction() == MotionEvent.ACTION_MOVE))
        {
            // The device given at construction is preferred. The event's own device is the
            // fallback for looking up the motion ranges.
            InputDevice device = (getInputDevice() != null) ? getInputDevice() : event.getDevice();
            leftX = getCenteredAxis(event, device, MotionEvent.AXIS_X);
            // Android reports pushing a stick up as a negative Y, so the value is negated to make
            // up positive.
            leftY = -getCenteredAxis(event, device, MotionEvent.AXIS_Y);
            rightX = getCenteredAxis(event, device, MotionEvent.AXIS_Z);
            rightY = -getCenteredAxis(event, device, MotionEvent.AXIS_RZ);
            handled = true;
        }
        return handled;
    }

    private static float getCenteredAxis(MotionEvent event, InputDevice device, int axis)
    {
        InputDevice.MotionRange range = (device != null) ? device.getMotionRange(axis, event.getSource()) : null;
        float value = event.getAxisValue(axis);
        // A value inside the flat zone reads 0, and with no range known the raw value is kept.
        // Example: with flat 0.1, a value of 0.05 gives 0 and a value of 0.3 gives 0.3.
        return ((range == null) || (Math.abs(value) > range.getFlat())) ? value : 0f;
    }
}
