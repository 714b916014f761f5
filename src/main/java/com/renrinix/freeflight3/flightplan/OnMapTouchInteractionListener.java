/*
 * Callbacks for touches on map objects: selecting a POI, way point or line, and clicking empty
 * space. Drags of POIs and way points get separate calls while moving and when stopped, and yaw
 * editing is reported at its start, on each change and at its end. Selection and click calls carry
 * screen coordinates and a moved flag.
 */
package com.renrinix.freeflight3.flightplan;

import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

public interface OnMapTouchInteractionListener
{
	void onPoiSelected(GLPoi poi, int startX, int startY, boolean hasMoved, boolean mightDisplayInfo);

	void onWayPointSelected(GLWayPoint wayPoint, int startX, int startY, boolean hasMoved, boolean mightDisplayInfo);

	void onLineSelected(GLWayPointsLine line, LatLng clickPos, int startX, int startY, boolean hasMoved);

	void onEmptySpaceClicked(LatLng clickPos, int screenX, int screenY, boolean hasMoved);

	void onWayPointMoved(GLWayPoint wayPoint, @NonNull LatLng newPosition);

	void onWayPointMoveStopped(GLWayPoint wayPoint, @NonNull LatLng newPosition);

	void onPoiMoved(GLPoi poi, LatLng newPosition);

	void onPoiMoveStopped(GLPoi selectedPoi, @NonNull LatLng newPosition);

	void onYawEditionStarted(GLWayPoint selectedWayPoint);
	void onYawChanged(GLWayPoint selectedWayPoint, float newYaw);
	void onYawEditionStopped(GLWayPoint selectedWayPoint, float newYaw);
}
