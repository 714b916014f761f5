/*
 * A MOVE instruction holding two doubles; setArgs is its only setter, so both values change
 * together, and both read 0.0 until it runs.
 */
package com.renrinix.arsdk.arroadplan;

/**
 * Drives at a speed and an angular speed.
 */
public class ARRoadPlanInstructionMove extends ARRoadPlanInstruction {

    private double speed;
    private double angularSpeed;

    public ARRoadPlanInstructionMove() {
        super(ARROADPLAN_Instruction_ENUM.ARROADPLAN_Instruction_MOVE);
    }

    public void setArgs(double speed, double angularSpeed) {
        this.speed = speed;
        this.angularSpeed = angularSpeed;
    }

    public double getSpeed() {
        return speed;
    }

    public double getAngularSpeed() {
        return angularSpeed;
    }
}
