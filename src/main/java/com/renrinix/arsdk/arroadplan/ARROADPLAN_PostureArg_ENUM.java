/*
 * Numbers the posture argument of a posture instruction, mapping between each constant and its int
 * value.
 */
package com.renrinix.arsdk.arroadplan;

/**
 * Postures a posture instruction sets, numbered as the native script tree numbers them.
 */
public enum ARROADPLAN_PostureArg_ENUM {
    ARROADPLAN_PostureArg_JUMPER(0),
    ARROADPLAN_PostureArg_KICKER(1),
    ARROADPLAN_PostureArg_STANDING(2);

    private final int value;

    ARROADPLAN_PostureArg_ENUM(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The constant of that value, or null.
     */
    public static ARROADPLAN_PostureArg_ENUM getFromValue(int value) {
        // A linear search over values(); a number other than 0, 1 or 2 gives null.
        for (ARROADPLAN_PostureArg_ENUM e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
