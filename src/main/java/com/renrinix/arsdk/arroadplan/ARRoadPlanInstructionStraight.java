/*
 * A STRAIGHT instruction holding two doubles; setArgs sets both at once and setDistance and
 * setMaxSpeed each change one, with no range or sign check here.
 */
package com.renrinix.arsdk.arroadplan;

/**
 * Drives straight for a distance in meters, at most maxSpeed.
 */
public class ARRoadPlanInstructionStraight extends ARRoadPlanInstruction {

    private double distance;
    private double maxSpeed;

    public ARRoadPlanInstructionStraight() {
        super(ARROADPLAN_Instruction_ENUM.ARROADPLAN_Instruction_STRAIGHT);
    }

    public void setArgs(double distance, double maxSpeed) {
        this.distance = distance;
        this.maxSpeed = maxSpeed;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }
}
