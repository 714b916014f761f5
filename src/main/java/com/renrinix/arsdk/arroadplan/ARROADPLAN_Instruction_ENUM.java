/*
 * Numbers the kinds of road plan instruction. Each instruction object carries one of these
 * constants as its type, and getFromValue maps a raw number back to its constant. The values run
 * without gaps from 0 to 14.
 */
package com.renrinix.arsdk.arroadplan;

/**
 * Instruction types of a road plan script, numbered as the native script tree numbers them.
 */
public enum ARROADPLAN_Instruction_ENUM {
    ARROADPLAN_Instruction_STRAIGHT(0),
    ARROADPLAN_Instruction_ARC(1),
    ARROADPLAN_Instruction_QUICKTURN(2),
    ARROADPLAN_Instruction_MOVE(3),
    ARROADPLAN_Instruction_WAIT(4),
    ARROADPLAN_Instruction_POSTURE(5),
    ARROADPLAN_Instruction_JUMP(6),
    ARROADPLAN_Instruction_ANIMATION(7),
    ARROADPLAN_Instruction_LEDRED(8),
    ARROADPLAN_Instruction_LEDGREEN(9),
    ARROADPLAN_Instruction_TAKEPICTURE(10),
    ARROADPLAN_Instruction_RECORD(11),
    ARROADPLAN_Instruction_CALL(12),
    ARROADPLAN_Instruction_COMMENT(13),
    /**
     * The highest value, one above COMMENT; the instruction kinds use 0 to 13.
     */
    ARROADPLAN_Instruction_MAX(14);

    private final int value;

    ARROADPLAN_Instruction_ENUM(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The constant of that value, or null. The native tree reports an instruction it could not read as MAX.
     */
    public static ARROADPLAN_Instruction_ENUM getFromValue(int value) {
        // A linear search over values(); any number outside 0 to 14 gives null.
        for (ARROADPLAN_Instruction_ENUM e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
