/*
 * Receives touch-down, motion and release events on the map with x and y coordinates; the first
 * two return a boolean result.
 */
package com.renrinix.freeflight3.flightplan;

public interface OnMapUserActionListener
{
	boolean onMapTouched(int x, int y);

	boolean onMapMotion(int x, int y);

	void onMapReleased();
}
