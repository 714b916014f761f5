/*
 * One method with no arguments; the receiver learns only that something changed.
 */
package com.renrinix.freeflight3.ARRoadPlan.views;

/**
 * Told when the plan shown changes, by an edit or by moving the simulator's view, so the script
 * counts as unsaved.
 */
public interface OnPlanChangedInterface {

    void planChanged();
}
