/*
 * A TAKEPICTURE instruction with no fields; its constructor passes only its type to the
 * superclass.
 */
package com.renrinix.arsdk.arroadplan;

/**
 * Takes a picture: no arguments.
 */
public class ARRoadPlanInstructionTakePicture extends ARRoadPlanInstruction {

    public ARRoadPlanInstructionTakePicture() {
        super(ARROADPLAN_Instruction_ENUM.ARROADPLAN_Instruction_TAKEPICTURE);
    }
}
