// Stand-in for the SDK's generated enum of the common animations startanimation anim command argument: the values are
// those this app's commands carry between the app and the stand-in device.
package com.renrinix.arsdk.arcommands;

public enum ARCOMMANDS_COMMON_ANIMATIONS_STARTANIMATION_ANIM_ENUM
{
    ARCOMMANDS_COMMON_ANIMATIONS_STARTANIMATION_ANIM_HEADLIGHTS_BLINK(0),
    ARCOMMANDS_COMMON_ANIMATIONS_STARTANIMATION_ANIM_HEADLIGHTS_OSCILLATION(1);

    private final int value;

    ARCOMMANDS_COMMON_ANIMATIONS_STARTANIMATION_ANIM_ENUM(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /** The constant with that value, or null for a value the enum does not hold. */
    public static ARCOMMANDS_COMMON_ANIMATIONS_STARTANIMATION_ANIM_ENUM getFromValue(int value)
    {
        for (ARCOMMANDS_COMMON_ANIMATIONS_STARTANIMATION_ANIM_ENUM e : values())
        {
            if (e.value == value)
            {
                return e;
            }
        }
        return null;
    }
}
