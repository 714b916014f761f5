/*
 * Turns joystick motion events into two stored axis values, x and y, which the four flight getters
 * read back: pitch and gaz both return y, while roll and yaw both return x. onJoystickMotion
 * accepts only joystick move events. It replays each batched historical sample in order and then
 * the current sample, so the fields end up holding the newest reading. For each sample, every axis
 * is taken from the first source in a fallback chain that lies outside its dead zone.
 */
package com.renrinix.freeflight3.utils;

import android.view.InputDevice;
import android.view.MotionEvent;

public class GenericInputDeviceState extends InputDeviceState
{
    private float x = 0f;
    private float y = 0f;

    /*
     * Constructors
     */
    public GenericInputDeviceState(InputDevice device)
    {
        super(device);
    }

    /*
     * Getters
     */
    public float getPitch()
    {
        return y;
    }

    public float getRoll()
    {
        return x;
    }

    public float getGaz()
    {
        return y;
    }

    public float getYaw()
    {
        return x;
    }

    /*
     * Listeners
     */
    public boolean onJoystickMotion(MotionEvent event)
    {
        boolean isHandled = false;
        // The source is a bitmask, so every joystick bit must be set; other actions such as
        // ACTION_DOWN are not handled and return false.
        if (((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) && (event.getAction() == MotionEvent.ACTION_MOVE))
        {
            isHandled = true;
            final int historySize = event.getHistorySize();
            for (int i = 0; i < historySize; i++)
            {
                processJoystickInput(event, i);
            }
            // A position of -1 reads the current sample rather than a historical one; it runs last
            // so its values are the ones kept.
            processJoystickInput(event, -1);
        }
        return isHandled;
    }

    /*
     * Private methods
     */
    private static float getCenteredAxis(MotionEvent event, InputDevice device, int axis, int historyPos)
    {
        final InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
        if (range != null)
        {
            final float flat = range.getFlat();
            final float value = historyPos < 0 ? event.getAxisValue(axis) : event.getHistoricalAxisValue(axis, historyPos);
            // A value within the flat (dead) zone counts as centered and gives 0, as does an axis
            // the device has no range for. Example: flat 0.1 and value -0.05 give 0, while value
            // 0.3 gives 0.3.
            if (Math.abs(value) > flat)
            {
                return value;
            }
        }
        return 0f;
    }

    private void processJoystickInput(MotionEvent event, int historyPos)
    {
        InputDevice mInputDevice = getInputDevice();
        // A state built with a null device falls back to the device attached to the event.
        if (mInputDevice == null)
        {
            mInputDevice = event.getDevice();
        }
        float x = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_X, historyPos);
        // The stick axis is tried first, then the hat, then Z; a later source is read only while
        // the earlier ones gave 0.
        if (x == 0)
            x = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_HAT_X, historyPos);
        if (x == 0)
            x = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Z, historyPos);

        float y = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Y, historyPos);
        if (y == 0)
            y = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_HAT_Y, historyPos);
        if (y == 0)
            y = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_RZ, historyPos);
        this.x = x;
        // Android reports an upward stick as negative Y, so negating it makes up positive.
        this.y = -y;
    }
}
