/*
 * A LEDGREEN instruction holding a side and an int level; setArgs sets both at once, while
 * setGreenLedArg and setLit each change one.
 */
package com.renrinix.arsdk.arroadplan;

/**
 * Sets the green led of one side, or both, to a value (0 is off).
 */
public class ARRoadPlanInstructionGreenLed extends ARRoadPlanInstruction {

    private ARROADPLAN_SideArg_ENUM greenLedSideArg;
    /**
     * Kept as passed, with no range check; it is 0, and the side null, until a setter runs.
     */
    private int greenLedLitArg;

    public ARRoadPlanInstructionGreenLed() {
        super(ARROADPLAN_Instruction_ENUM.ARROADPLAN_Instruction_LEDGREEN);
    }

    public void setArgs(ARROADPLAN_SideArg_ENUM greenLedSideArg, int greenLedLitArg) {
        this.greenLedSideArg = greenLedSideArg;
        this.greenLedLitArg = greenLedLitArg;
    }

    public ARROADPLAN_SideArg_ENUM getGreenLedSideArg() {
        return greenLedSideArg;
    }

    public void setGreenLedArg(ARROADPLAN_SideArg_ENUM greenLedSideArg) {
        this.greenLedSideArg = greenLedSideArg;
    }

    public int getGreenLedLitArg() {
        return greenLedLitArg;
    }

    public void setLit(int greenLedLitArg) {
        this.greenLedLitArg = greenLedLitArg;
    }
}
