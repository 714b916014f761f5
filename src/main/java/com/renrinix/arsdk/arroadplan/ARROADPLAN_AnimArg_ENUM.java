/*
 * Numbers the animation argument of an animation instruction and maps in both directions between
 * each constant and its int value. getValue returns the stored number, and getFromValue looks up
 * the constant for a given number.
 */
package com.renrinix.arsdk.arroadplan;

/**
 * Animations an animation instruction plays, numbered as the native script tree numbers them.
 */
public enum ARROADPLAN_AnimArg_ENUM {
    ARROADPLAN_AnimArg_METRONOME(0),
    ARROADPLAN_AnimArg_ONDULATION(1),
    ARROADPLAN_AnimArg_SLALOM(2),
    ARROADPLAN_AnimArg_SLOWSHAKE(3),
    ARROADPLAN_AnimArg_SPIN(4),
    ARROADPLAN_AnimArg_SPINJUMP(5),
    ARROADPLAN_AnimArg_SPINPOSTURE(6),
    ARROADPLAN_AnimArg_SPIRAL(7),
    ARROADPLAN_AnimArg_STOP(8),
    ARROADPLAN_AnimArg_TAP(9);

    private final int value;

    ARROADPLAN_AnimArg_ENUM(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The constant of that value, or null.
     */
    public static ARROADPLAN_AnimArg_ENUM getFromValue(int value) {
        // A linear search over values(), which builds a new array on every call; a number with no
        // constant gives null.
        for (ARROADPLAN_AnimArg_ENUM e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
