// Stand-in for the SDK's generated enum of a command argument: the values this app and the
// stand-in device exchange for it.
package com.renrinix.arsdk.arcommands;

public enum ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM
{
    ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_FRONT(0),
    ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_BACK(1),
    ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_RIGHT(2),
    ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_LEFT(3),
    ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_MAX(4);

    private final int value;

    ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM(int value) { this.value = value; }

    public int getValue() { return value; }

    /** The constant with that value, or null for a value the enum does not hold. */
    public static ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM getFromValue(int value) { return ARCommandsTable.fromValue(values(), value); }
}
