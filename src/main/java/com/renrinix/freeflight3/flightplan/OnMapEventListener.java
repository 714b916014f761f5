/*
 * Callbacks for when the map and its camera become ready, and for changes in tilt and bearing.
 */
package com.renrinix.freeflight3.flightplan;

public interface OnMapEventListener
{
	void onMapReady();

	void onCameraReady();

	void onMapOrientationChanged(float tilt, float bearing);
}
