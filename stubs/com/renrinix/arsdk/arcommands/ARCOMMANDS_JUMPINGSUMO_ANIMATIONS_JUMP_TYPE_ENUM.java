// Stand-in for the SDK's generated enum of a command argument: the values this app and the
// stand-in device exchange for it.
package com.renrinix.arsdk.arcommands;

public enum ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_JUMP_TYPE_ENUM
{
    ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_JUMP_TYPE_LONG(0),
    ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_JUMP_TYPE_HIGH(1);

    private final int value;

    ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_JUMP_TYPE_ENUM(int value) { this.value = value; }

    public int getValue() { return value; }

    /** The constant with that value, or null for a value the enum does not hold. */
    public static ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_JUMP_TYPE_ENUM getFromValue(int value) { return ARCommandsTable.fromValue(values(), value); }
}
