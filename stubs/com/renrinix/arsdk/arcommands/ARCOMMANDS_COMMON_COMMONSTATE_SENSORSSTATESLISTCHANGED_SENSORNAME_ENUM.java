// Stand-in for the SDK's generated enum of the common commonstate sensorsstateslistchanged sensorname command argument: the values are
// those this app's commands carry between the app and the stand-in device.
package com.renrinix.arsdk.arcommands;

public enum ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_ENUM
{
    eARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_UNKNOWN_ENUM_VALUE(Integer.MIN_VALUE),
    ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_IMU(0),
    ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_BAROMETER(1),
    ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_ULTRASOUND(2),
    ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_GPS(3),
    ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_MAGNETOMETER(4),
    ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_MAX(5);

    private final int value;

    ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_ENUM(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /** The constant with that value, or null for a value the enum does not hold. */
    public static ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_ENUM getFromValue(int value)
    {
        for (ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_ENUM e : values())
        {
            if (e.value == value)
            {
                return e;
            }
        }
        return null;
    }
}
