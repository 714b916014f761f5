// Stand-in for the SDK's generated enum of the common flightplanstate componentstatelistchanged component command argument: the values are
// those this app's commands carry between the app and the stand-in device.
package com.renrinix.arsdk.arcommands;

public enum ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM
{
    eARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_UNKNOWN_ENUM_VALUE(Integer.MIN_VALUE),
    ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_GPS(0),
    ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_CALIBRATION(1),
    ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_MAVLINK_FILE(2),
    ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_TAKEOFF(3);

    private final int value;

    ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /** The constant with that value, or null for a value the enum does not hold. */
    public static ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM getFromValue(int value)
    {
        for (ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM e : values())
        {
            if (e.value == value)
            {
                return e;
            }
        }
        return null;
    }
}
