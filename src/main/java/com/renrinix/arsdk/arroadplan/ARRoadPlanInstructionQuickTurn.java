/*
 * A QUICKTURN instruction holding one double, set only through setArgs and read with getAngle; it
 * is 0.0 until set.
 */
package com.renrinix.arsdk.arroadplan;

/**
 * Turns on the spot by an angle in degrees.
 */
public class ARRoadPlanInstructionQuickTurn extends ARRoadPlanInstruction {

    private double angle;

    public ARRoadPlanInstructionQuickTurn() {
        super(ARROADPLAN_Instruction_ENUM.ARROADPLAN_Instruction_QUICKTURN);
    }

    public void setArgs(double angle) {
        this.angle = angle;
    }

    public double getAngle() {
        return angle;
    }
}
