/*
 * Callback asking for a new map from a row count, a location and two coordinate spans.
 */
package com.renrinix.freeflight3.ARFlightPlan;

import com.google.android.gms.maps.model.LatLng;

public interface OnNewMapNeededListener {
    void OnNewMapNeeded(final int rows, final LatLng location, final double latitude_span, final double longitude_span);
}
