// Stand-in for the maps utility Cluster (the maps utility library is not available here): a group
// of nearby items.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem>
{
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
