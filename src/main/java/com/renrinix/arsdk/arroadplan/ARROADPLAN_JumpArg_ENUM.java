/*
 * Numbers the jump argument of a jump instruction, holding each constant's int value and looking a
 * constant up by its number.
 */
package com.renrinix.arsdk.arroadplan;

/**
 * Jumps a jump instruction makes, numbered as the native script tree numbers them.
 */
public enum ARROADPLAN_JumpArg_ENUM {
    ARROADPLAN_JumpArg_HIGH(0),
    ARROADPLAN_JumpArg_LONG(1),
    ARROADPLAN_JumpArg_KICK(2),
    ARROADPLAN_JumpArg_LOAD(3),
    ARROADPLAN_JumpArg_STOP(4);

    private final int value;

    ARROADPLAN_JumpArg_ENUM(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The constant of that value, or null.
     */
    public static ARROADPLAN_JumpArg_ENUM getFromValue(int value) {
        // A linear search over the five constants; a number other than 0 to 4 gives null.
        for (ARROADPLAN_JumpArg_ENUM e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
