/*
 * Receives each part of a saved plan as a parser finds it: general info, map info, each POI, each
 * way point with its index, and each action.
 */
package com.renrinix.freeflight3.ARFlightPlan.model;

import android.support.annotation.NonNull;

import com.renrinix.freeflight3.flightplan.model.FlightPlanAction;
import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;
import com.renrinix.freeflight3.flightplan.model.SavedPlanMapInfo;

public interface ISavedPlanParseCallBack
{
    void onSavedPlanFound(@NonNull SavedPlanGeneralInfo savePlanItem);

    void onMapInfoFound(@NonNull SavedPlanMapInfo mapInfo);

    void onPoiFound(@NonNull FlightPlanPoi poi);

    void onWayPointFound(@NonNull FlightPlanWayPoint wayPoint, int index);

    void onActionFound(@NonNull FlightPlanAction action);
}
