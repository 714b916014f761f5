// Stand-in for the maps utility DefaultClusterRenderer (the maps utility library is not available
// here): puts one marker on the map for each group, or one for each item of a group that is not
// to be shown as a group; subclasses choose the markers' look through the hooks.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem>
{
    private final GoogleMap map;
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();
    private final Map<Marker, T> itemMarkers = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager)
    {
        this.map = map;
    }

    /** Replaces the markers on the map with those of these groups. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters)
    {
        for (Marker marker : clusterMarkers.keySet())
        {
            marker.remove();
        }
        for (Marker marker : itemMarkers.keySet())
        {
            marker.remove();
        }
        clusterMarkers.clear();
        itemMarkers.clear();
        for (Cluster<T> cluster : clusters)
        {
            if (shouldRenderAsCluster(cluster))
            {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                Marker marker = map.addMarker(options);
                clusterMarkers.put(marker, cluster);
                onClusterRendered(cluster, marker);
            }
            else
            {
                for (T item : cluster.getItems())
                {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = map.addMarker(options);
                    itemMarkers.put(marker, item);
                    onClusterItemRendered(item, marker);
                }
            }
        }
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster)
    {
        // A group of two or three items gets one group marker here, while the library's renderer
        // shows such small groups as separate item markers by default.
        return cluster.getSize() > 1;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions)
    {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker)
    {
    }

    /**
     * Empty here, so group markers keep the default marker icon; the library's hook gives them an
     * icon showing the item count.
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions)
    {
    }

    protected void onClusterRendered(Cluster<T> cluster, Marker marker)
    {
    }

    /** The group shown by this marker, or null when it is not a group marker of this renderer. */
    public Cluster<T> getCluster(Marker marker)
    {
        return clusterMarkers.get(marker);
    }

    /** The item shown by this marker, or null when it is not an item marker of this renderer. */
    public T getClusterItem(Marker marker)
    {
        return itemMarkers.get(marker);
    }
}
