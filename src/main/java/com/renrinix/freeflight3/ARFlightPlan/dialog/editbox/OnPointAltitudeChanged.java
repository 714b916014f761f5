/*
 * Callback that receives a point's type, its index and the edited altitude.
 */
package com.renrinix.freeflight3.ARFlightPlan.dialog.editbox;

public interface OnPointAltitudeChanged {
	void onPointAltitudeChanged(int pointType, int point, float altitude);
}
