/*
 * Base of all road plan instructions; each subclass constructor fixes the type, and that type
 * names the subclass so callers can cast by it.
 */
package com.renrinix.arsdk.arroadplan;

/**
 * One instruction of a road plan script. Its type tells which subclass holds its arguments, so
 * ARRoadPlanManager can cast it by type.
 */
public abstract class ARRoadPlanInstruction {

    /**
     * Final and set only by a subclass constructor, so an instruction never changes its kind.
     */
    private final ARROADPLAN_Instruction_ENUM type;

    protected ARRoadPlanInstruction(ARROADPLAN_Instruction_ENUM type) {
        this.type = type;
    }

    public ARROADPLAN_Instruction_ENUM getType() {
        return type;
    }

    @Override
    public String toString() {
        // Gives the constant's name, for example ARROADPLAN_Instruction_ARC.
        return type.name();
    }
}
