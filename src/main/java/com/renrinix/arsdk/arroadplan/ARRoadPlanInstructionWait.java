/*
 * A WAIT instruction holding one double, stored alike by setArgs and setDuration and returned by
 * getDuration; it is 0.0 until set.
 */
package com.renrinix.arsdk.arroadplan;

/**
 * Waits for a duration in seconds.
 */
public class ARRoadPlanInstructionWait extends ARRoadPlanInstruction {

    private double duration;

    public ARRoadPlanInstructionWait() {
        super(ARROADPLAN_Instruction_ENUM.ARROADPLAN_Instruction_WAIT);
    }

    public void setArgs(double duration) {
        this.duration = duration;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }
}
