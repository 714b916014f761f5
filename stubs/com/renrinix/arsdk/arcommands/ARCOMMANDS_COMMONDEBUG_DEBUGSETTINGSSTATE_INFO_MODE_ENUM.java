// Stand-in for the SDK's generated enum of the commondebug debugsettingsstate info mode command argument: the values are
// those this app's commands carry between the app and the stand-in device.
package com.renrinix.arsdk.arcommands;

public enum ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_MODE_ENUM
{
    ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_MODE_READ_ONLY(0),
    ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_MODE_READ_WRITE(1);

    private final int value;

    ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_MODE_ENUM(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /** The constant with that value, or null for a value the enum does not hold. */
    public static ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_MODE_ENUM getFromValue(int value)
    {
        for (ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_MODE_ENUM e : values())
        {
            if (e.value == value)
            {
                return e;
            }
        }
        return null;
    }
}
