/*
 * On every move event, stores the last values of motion axes 0 to 7, and the battery voltage when
 * the device declares that axis. Piloting commands are derived from four of the stored axes, with
 * pitch and gaz negated so that up reads positive. Unlike the game pad state, it applies no flat
 * zone and accepts move events from any source. The voltage starts at full, so nothing reads as
 * low before the first report.
 */
package com.renrinix.freeflight3.utils;

import android.util.SparseArray;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Controls of the SkyController as its input device reports them: its eight stick axes are the
 * motion axes 0 to 7 (the codes ARMapping maps), and its battery voltage comes on AXIS_GENERIC_1.
 * Sticks pilot as mode 2: right stick roll (axis 2) and pitch (3), left stick yaw (4) and gaz (5).
 */
public class SkyControllerInputDeviceState extends InputDeviceState
{
    public static final int AXIS_COUNT = 8;
    public static final int BATTERY_AXIS = MotionEvent.AXIS_GENERIC_1;

    private static final int ROLL_AXIS = 2;
    private static final int PITCH_AXIS = 3;
    private static final int YAW_AXIS = 4;
    private static final int GAZ_AXIS = 5;

    /**
     * Keyed by axis code 0 to 7. Each move overwrites all eight values, so every value comes from
     * the latest event.
     */
    private final SparseArray<Float> axisValues = new SparseArray<>();
    /** Taken as full until the controller reports its voltage. */
    private float battery = SkyControllerBattery.FULL_VOLTAGE;

    public SkyControllerInputDeviceState(InputDevice device)
    {
        super(device);
    }

    /**
     * @return the last value of the axis, 0 before any report
     */
    public float getAxisValue(int axis)
    {
        return axisValues.get(axis, 0f);
    }

    /**
     * @return the battery voltage
     */
    public float getBattery()
    {
        return battery;
    }

    @Override
    public float getPitch()
    {
        // up is reported negative
        return -getAxisValue(PITCH_AXIS);
    }

    @Override
    public float getRoll()
    {
        return getAxisValue(ROLL_AXIS);
    }

    @Override
    public float getGaz()
    {
        // The gaz axis is negated for the same reason as pitch.
        return -getAxisValue(GAZ_AXIS);
    }

    @Override
    public float getYaw()
    {
        return getAxisValue(YAW_AXIS);
    }

    /**
     * Stores every axis of a move event; any other event is not handled.
     */
    @Override
    public boolean onJoystickMotion(MotionEvent event)
    {
        boolean handled = false;
        if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            for (int axis = 0; axis < AXIS_COUNT; axis++)
            {
                axisValues.put(axis, event.getAxisValue(axis));
            }
            InputDevice device = (getInputDevice() != null) ? getInputDevice() : event.getDevice();
            // The battery is read only when the device declares that axis. Otherwise getAxisValue
            // would return 0 and the voltage would look empty; in that case the previous value is
            // kept.
            if ((device != null) && (device.getMotionRange(BATTERY_AXIS) != null))
            {
                battery = event.getAxisValue(BATTERY_AXIS);
            }
            handled = true;
        }
        return handled;
    }
}
