// Stand-in for the SDK's generated enum of a command argument: the values this app and the
// stand-in device exchange for it.
package com.renrinix.arsdk.arcommands;

public enum ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_MODE_ENUM
{
    ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_MODE_READ_ONLY(0),
    ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_MODE_READ_WRITE(1);

    private final int value;

    ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_MODE_ENUM(int value) { this.value = value; }

    public int getValue() { return value; }

    /** The constant with that value, or null for a value the enum does not hold. */
    public static ARCOMMANDS_COMMONDEBUG_DEBUGSETTINGSSTATE_INFO_MODE_ENUM getFromValue(int value) { return ARCommandsTable.fromValue(values(), value); }
}
