// Stand-in for the SDK's generated enum of the common animationsstate list anim command argument: the values are
// those this app's commands carry between the app and the stand-in device.
package com.renrinix.arsdk.arcommands;

public enum ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM
{
    ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_HEADLIGHTS_BLINK(0),
    ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_HEADLIGHTS_OSCILLATION(1),
    ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_SPIN(2),
    ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_TAP(3),
    ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_SLOW_SHAKE(4),
    ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_METRONOME(5),
    ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ONDULATION(6),
    ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_SPIN_JUMP(7),
    ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_SLALOM(8),
    ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_BOOST(9);

    private final int value;

    ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /** The constant with that value, or null for a value the enum does not hold. */
    public static ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM getFromValue(int value)
    {
        for (ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM e : values())
        {
            if (e.value == value)
            {
                return e;
            }
        }
        return null;
    }
}
