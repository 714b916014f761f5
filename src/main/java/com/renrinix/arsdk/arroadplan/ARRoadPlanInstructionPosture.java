/*
 * A POSTURE instruction with one enum argument; setArgs and setPostureArg store it the same way,
 * and getPostureArg returns null until one of them has run.
 */
package com.renrinix.arsdk.arroadplan;

/**
 * Takes a posture; in the kicker posture the robot drives backwards.
 */
public class ARRoadPlanInstructionPosture extends ARRoadPlanInstruction {

    private ARROADPLAN_PostureArg_ENUM postureArg;

    public ARRoadPlanInstructionPosture() {
        super(ARROADPLAN_Instruction_ENUM.ARROADPLAN_Instruction_POSTURE);
    }

    public void setArgs(ARROADPLAN_PostureArg_ENUM postureArg) {
        this.postureArg = postureArg;
    }

    public ARROADPLAN_PostureArg_ENUM getPostureArg() {
        return postureArg;
    }

    public void setPostureArg(ARROADPLAN_PostureArg_ENUM postureArg) {
        this.postureArg = postureArg;
    }
}
