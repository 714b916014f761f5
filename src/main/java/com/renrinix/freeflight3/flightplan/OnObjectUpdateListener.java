/*
 * Single callback signalling that an object needs an update.
 */
package com.renrinix.freeflight3.flightplan;

public interface OnObjectUpdateListener
{
	void onUpdateNeeded();
}
