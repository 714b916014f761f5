package com.renrinix.freeflight3.ARFlightPlan.action;

import android.support.annotation.NonNull;

/**
 * Interface used to save a {@link FlightPlanTimelineAction} value
 */
public interface OnActionValueSavedListener {

    /**
     * Called with the action whose value was just saved.
     */
    void saveActionValue(@NonNull final FlightPlanTimelineAction action);
}
