/*
 * Numbers the side argument of a led instruction, mapping between each constant and its int value.
 */
package com.renrinix.arsdk.arroadplan;

/**
 * Sides a led instruction lights, numbered as the native script tree numbers them.
 */
public enum ARROADPLAN_SideArg_ENUM {
    ARROADPLAN_SideArg_BOTH(0),
    ARROADPLAN_SideArg_LEFT(1),
    ARROADPLAN_SideArg_RIGHT(2);

    private final int value;

    ARROADPLAN_SideArg_ENUM(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The constant of that value, or null.
     */
    public static ARROADPLAN_SideArg_ENUM getFromValue(int value) {
        // A linear search over values(); a number other than 0, 1 or 2 gives null.
        for (ARROADPLAN_SideArg_ENUM e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
