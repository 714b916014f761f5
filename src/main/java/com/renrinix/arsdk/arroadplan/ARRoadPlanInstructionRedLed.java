/*
 * A LEDRED instruction holding a side and an int level; setArgs sets both, while setRedLedArg and
 * setLit each change one.
 */
package com.renrinix.arsdk.arroadplan;

/**
 * Lights (non-zero) or switches off (0) the red led of one side, or both.
 */
public class ARRoadPlanInstructionRedLed extends ARRoadPlanInstruction {

    private ARROADPLAN_SideArg_ENUM redLedSideArg;
    /**
     * Any int is stored as passed; it is 0, and the side null, until a setter runs.
     */
    private int redLedLitArg;

    public ARRoadPlanInstructionRedLed() {
        super(ARROADPLAN_Instruction_ENUM.ARROADPLAN_Instruction_LEDRED);
    }

    public void setArgs(ARROADPLAN_SideArg_ENUM redLedSideArg, int redLedLitArg) {
        this.redLedSideArg = redLedSideArg;
        this.redLedLitArg = redLedLitArg;
    }

    public ARROADPLAN_SideArg_ENUM getRedLedSideArg() {
        return redLedSideArg;
    }

    public void setRedLedArg(ARROADPLAN_SideArg_ENUM redLedSideArg) {
        this.redLedSideArg = redLedSideArg;
    }

    public int getRedLedLitArg() {
        return redLedLitArg;
    }

    public void setLit(int redLedLitArg) {
        this.redLedLitArg = redLedLitArg;
    }
}
