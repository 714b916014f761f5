// Stand-in for the SDK's generated enum of the ardrone3 pilotingstate navigatehomestatechanged reason command argument: the values are
// those this app's commands carry between the app and the stand-in device.
package com.renrinix.arsdk.arcommands;

public enum ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_ENUM
{
    ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_USERREQUEST(0),
    ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_CONNECTIONLOST(1),
    ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_LOWBATTERY(2),
    ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_FINISHED(3),
    ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_STOPPED(4);

    private final int value;

    ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_ENUM(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /** The constant with that value, or null for a value the enum does not hold. */
    public static ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_ENUM getFromValue(int value)
    {
        for (ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_ENUM e : values())
        {
            if (e.value == value)
            {
                return e;
            }
        }
        return null;
    }
}
