/*
 * A COMMENT instruction with no fields of its own; only its type goes to the superclass
 * constructor.
 */
package com.renrinix.arsdk.arroadplan;

/**
 * A comment line: no arguments, the robot does nothing.
 */
public class ARRoadPlanInstructionComment extends ARRoadPlanInstruction {

    public ARRoadPlanInstructionComment() {
        super(ARROADPLAN_Instruction_ENUM.ARROADPLAN_Instruction_COMMENT);
    }
}
