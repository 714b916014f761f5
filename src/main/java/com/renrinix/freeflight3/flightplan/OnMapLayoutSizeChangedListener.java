/*
 * Receives the map layout's new width and height when its size changes.
 */
package com.renrinix.freeflight3.flightplan;

public interface OnMapLayoutSizeChangedListener
{
	void onSizeChanged(int w, int h);
}
