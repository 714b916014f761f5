// Stand-in for the SDK's generated enum of a command argument: the values this app and the
// stand-in device exchange for it.
package com.renrinix.arsdk.arcommands;

public enum ARCOMMANDS_COMMON_ANIMATIONS_STARTANIMATION_ANIM_ENUM
{
    ARCOMMANDS_COMMON_ANIMATIONS_STARTANIMATION_ANIM_HEADLIGHTS_BLINK(0),
    ARCOMMANDS_COMMON_ANIMATIONS_STARTANIMATION_ANIM_HEADLIGHTS_OSCILLATION(1);

    private final int value;

    ARCOMMANDS_COMMON_ANIMATIONS_STARTANIMATION_ANIM_ENUM(int value) { this.value = value; }

    public int getValue() { return value; }

    /** The constant with that value, or null for a value the enum does not hold. */
    public static ARCOMMANDS_COMMON_ANIMATIONS_STARTANIMATION_ANIM_ENUM getFromValue(int value) { return ARCommandsTable.fromValue(values(), value); }
}
