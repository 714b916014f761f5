/*
 * A JUMP instruction with one enum argument; setArgs and setJumpArg store it the same way, and
 * getJumpArg returns null until either has run.
 */
package com.renrinix.arsdk.arroadplan;

/**
 * Makes one kind of jump.
 */
public class ARRoadPlanInstructionJump extends ARRoadPlanInstruction {

    private ARROADPLAN_JumpArg_ENUM jumpArg;

    public ARRoadPlanInstructionJump() {
        super(ARROADPLAN_Instruction_ENUM.ARROADPLAN_Instruction_JUMP);
    }

    public void setArgs(ARROADPLAN_JumpArg_ENUM jumpArg) {
        this.jumpArg = jumpArg;
    }

    public ARROADPLAN_JumpArg_ENUM getJumpArg() {
        return jumpArg;
    }

    public void setJumpArg(ARROADPLAN_JumpArg_ENUM jumpArg) {
        this.jumpArg = jumpArg;
    }
}
