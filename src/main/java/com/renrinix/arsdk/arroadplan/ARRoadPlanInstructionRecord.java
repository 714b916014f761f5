/*
 * A RECORD instruction holding one int, stored alike by setArgs or setEnabled; values other than 0
 * and 1 are kept as given.
 */
package com.renrinix.arsdk.arroadplan;

/**
 * Starts (1) or stops (0) a video.
 */
public class ARRoadPlanInstructionRecord extends ARRoadPlanInstruction {

    private int enabled;

    public ARRoadPlanInstructionRecord() {
        super(ARROADPLAN_Instruction_ENUM.ARROADPLAN_Instruction_RECORD);
    }

    public void setArgs(int enabled) {
        this.enabled = enabled;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }
}
