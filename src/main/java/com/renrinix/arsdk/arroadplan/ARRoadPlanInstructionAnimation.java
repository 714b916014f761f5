/*
 * An instruction whose type is always ANIMATION and which holds one animation argument.
 */
package com.renrinix.arsdk.arroadplan;

/**
 * Plays one of the robot's animations.
 */
public class ARRoadPlanInstructionAnimation extends ARRoadPlanInstruction {

    /**
     * Null until set; setArgs and setAnimArg both write this same field.
     */
    private ARROADPLAN_AnimArg_ENUM animArg;

    public ARRoadPlanInstructionAnimation() {
        super(ARROADPLAN_Instruction_ENUM.ARROADPLAN_Instruction_ANIMATION);
    }

    public void setArgs(ARROADPLAN_AnimArg_ENUM animArg) {
        this.animArg = animArg;
    }

    public ARROADPLAN_AnimArg_ENUM getAnimArg() {
        return animArg;
    }

    public void setAnimArg(ARROADPLAN_AnimArg_ENUM animArg) {
        this.animArg = animArg;
    }
}
