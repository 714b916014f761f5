// Stand-in for the SDK's generated enum of a command argument: the values this app and the
// stand-in device exchange for it.
package com.renrinix.arsdk.arcommands;

public enum ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITYCHANGED_TYPE_ENUM
{
    ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITYCHANGED_TYPE_OPEN(0),
    ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITYCHANGED_TYPE_WPA2(1),
    ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITYCHANGED_TYPE_MAX(2);

    private final int value;

    ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITYCHANGED_TYPE_ENUM(int value) { this.value = value; }

    public int getValue() { return value; }

    /** The constant with that value, or null for a value the enum does not hold. */
    public static ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITYCHANGED_TYPE_ENUM getFromValue(int value) { return ARCommandsTable.fromValue(values(), value); }
}
