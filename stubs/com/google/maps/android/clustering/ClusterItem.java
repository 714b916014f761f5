// Stand-in for the maps utility ClusterItem (the maps utility library is not available here): an
// item the ClusterManager groups by position.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem
{
    LatLng getPosition();
}
