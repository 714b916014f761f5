/*
 * Declares a flight plan GL object's X and Y position and a settable Y correction value.
 */
package com.renrinix.freeflight3.flightplan;

public interface IGLFlightPlanObject
{
	float getPosX();
	float getPosY();

	float getYCorrection();
	void setYCorrection(float yCorrection);
}
