/*
 * Exposes a plan's way points, its action stream editor and the list of take-off actions.
 */
package com.renrinix.freeflight3.ARFlightPlan.model;

import android.support.annotation.NonNull;

import com.renrinix.freeflight3.flightplan.model.FlightPlanAction;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;

import java.util.List;

public interface IWayPointActionProvider
{
    @NonNull
    List<FlightPlanWayPoint> getWayPoints();

    @NonNull
    IActionStreamEditor getActionStream();

    @NonNull
    List<FlightPlanAction> getTakeOffActions();
}
