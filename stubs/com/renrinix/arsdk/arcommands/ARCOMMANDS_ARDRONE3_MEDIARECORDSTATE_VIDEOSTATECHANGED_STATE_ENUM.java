// Stand-in for the SDK's generated enum of the ardrone3 mediarecordstate videostatechanged state command argument: the values are
// those this app's commands carry between the app and the stand-in device.
package com.renrinix.arsdk.arcommands;

public enum ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM
{
    ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_STOPPED(0),
    ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_STARTED(1),
    ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_FAILED(2),
    ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_MAX(3);

    private final int value;

    ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /** The constant with that value, or null for a value the enum does not hold. */
    public static ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM getFromValue(int value)
    {
        for (ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM e : values())
        {
            if (e.value == value)
            {
                return e;
            }
        }
        return null;
    }
}
