/*
 * A CALL instruction that carries one string argument, stored by setArgs and returned by getUuid;
 * it is null until setArgs runs.
 */
package com.renrinix.arsdk.arroadplan;

/**
 * Runs the script of the given uuid.
 */
public class ARRoadPlanInstructionCall extends ARRoadPlanInstruction {

    private String uuid;

    public ARRoadPlanInstructionCall() {
        super(ARROADPLAN_Instruction_ENUM.ARROADPLAN_Instruction_CALL);
    }

    public void setArgs(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
