/*
 * An instruction whose type is always ARC and which holds three double arguments, set together by
 * setArgs or one at a time.
 */
package com.renrinix.arsdk.arroadplan;

/**
 * Drives along an arc: the turn angle in degrees, the radius in meters, at most maxSpeed.
 */
public class ARRoadPlanInstructionArc extends ARRoadPlanInstruction {

    private double maxSpeed;
    private double angle;
    private double radius;

    public ARRoadPlanInstructionArc() {
        super(ARROADPLAN_Instruction_ENUM.ARROADPLAN_Instruction_ARC);
    }

    /**
     * The arguments come in the order maxSpeed, angle, radius, and are stored without any check.
     */
    public void setArgs(double maxSpeed, double angle, double radius) {
        this.maxSpeed = maxSpeed;
        this.angle = angle;
        this.radius = radius;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public double getRadius() {
        return radius;
    }

    /**
     * Sets only the radius, under the setter name as it is spelled.
     */
    public void setrRadius(double radius) {
        this.radius = radius;
    }
}
