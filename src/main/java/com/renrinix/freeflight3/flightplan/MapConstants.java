/*
 * Holds fixed values for map scale and for the allowed zoom and tilt range.
 */
package com.renrinix.freeflight3.flightplan;

public class MapConstants
{
	public static final float EARTH_PERIMETER_AT_EQUATOR = 40000.f;
	public static final int EQUATOR_LENGTH = 6378140;

	public static final float WORLD_SIZE_AT_ZOOM_0 = 256.f;
	public static final int ZOOM_MAX = 21;
	public static final int ZOOM_MIN = 2;
	public static final float TILT_MAX = 67.5f;
}
