/*
 * Writes a flight plan through one call per part: general info, map info, POIs, way points and
 * action lists, then commit writes everything out. In the JsonEditor and MavlinkEditor shown, an
 * action list is attached to the way point saved just before it.
 */
package com.renrinix.freeflight3.ARFlightPlan.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight3.flightplan.model.FlightPlanAction;
import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;
import com.renrinix.freeflight3.flightplan.model.SavedPlanMapInfo;

import java.util.List;

public interface ISavedPlanEditor
{
    void saveGeneralInfo(@NonNull SavedPlanGeneralInfo savePlanItem);

    void saveMapInfo(@NonNull SavedPlanMapInfo mapInfo);

    void savePois(@NonNull List<FlightPlanPoi> poiList);

    /**
     * nextWayPoint lets an implementation look ahead. MavlinkEditor uses it to check whether the
     * next way point shares the same POI.
     */
    void saveWayPoint(@NonNull FlightPlanWayPoint wayPoint, @Nullable FlightPlanWayPoint nextWayPoint);

    void saveActions(@NonNull List<FlightPlanAction> actions);

    void commit();
}
