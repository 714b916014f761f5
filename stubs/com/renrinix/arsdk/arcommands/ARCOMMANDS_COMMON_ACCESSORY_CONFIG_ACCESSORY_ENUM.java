// Stand-in for the SDK's generated enum of a command argument: the values this app and the
// stand-in device exchange for it.
package com.renrinix.arsdk.arcommands;

public enum ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM
{
    eARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_UNKNOWN_ENUM_VALUE(Integer.MIN_VALUE),
    ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_NO_ACCESSORY(0),
    ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_STD_WHEELS(1),
    ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_TRUCK_WHEELS(2),
    ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_HULL(3),
    ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_HYDROFOIL(4);

    private final int value;

    ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM(int value) { this.value = value; }

    public int getValue() { return value; }

    /** The constant with that value, or null for a value the enum does not hold. */
    public static ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM getFromValue(int value) { return ARCommandsTable.fromValue(values(), value); }
}
