/*
 * Declares the editing operations on a flight plan: adding and removing way points and POIs,
 * linking way points to POIs by index, changing speed, altitude and yaw, clearing, and reporting
 * moves to new map positions.
 */
package com.renrinix.freeflight3.flightplan;

import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;

public interface IFlightPlanEditor
{
	int addWayPoint(@NonNull FlightPlanWayPoint wayPoint, boolean selected);

	void addWayPointToPoi(int wpIndex, int poiIndex);
	void removeWayPointFromPoi(int wpIndex, int poiIndex);

	int addPoi(@NonNull FlightPlanPoi poi, boolean selected);
	void removePoi(int poiIndex);

	void removeWayPoint(int wpIndex);

	void updateWayPointIndex(int wpIndex);
	void updateWayPointSpeed(int nWayPoint, int nSpeed);
	void updateWayPointAltitude(int nWayPoint, float newAltitude);
	void updateYaw(int wayPointIndex, float newYaw);

	void updatePoiAltitude(int nPoi, float newAltitude);

	void clear();

	/**
	 * Buckling works as a group of three; buckle takes the way point object itself rather than an
	 * index.
	 */
	boolean isBuckled();
	void buckle(@NonNull FlightPlanWayPoint wayPoint);
	void unbuckle();

	void onPoiMoved(int poiIndex, @NonNull LatLng newPosition);
	void onWayPointMoved(int wayPointIndex, @NonNull LatLng newPosition);
}
