// Stand-in for the maps utility ClusterManager (the maps utility library is not available here):
// keeps the items, groups those that fall in the same square of about 100 dp on the map at the
// current zoom level (re-grouped when the whole zoom level changes) and hands the groups to the
// renderer, which puts the markers on the map.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem>
{
    public interface OnClusterClickListener<T extends ClusterItem>
    {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem>
    {
        boolean onClusterItemClick(T item);
    }

    private static final float CELL_DP = 100f;

    private final GoogleMap map;
    private final float density;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> clusterItemClickListener;
    private int clusteredZoom = -1;

    public ClusterManager(Context context, GoogleMap map)
    {
        this.map = map;
        density = context.getResources().getDisplayMetrics().density;
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer)
    {
        this.renderer.onClustersChanged(new HashSet<Cluster<T>>());
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener)
    {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener)
    {
        clusterItemClickListener = listener;
    }

    public void addItems(Collection<T> items)
    {
        this.items.addAll(items);
    }

    public void clearItems()
    {
        items.clear();
    }

    /** Groups the items at the map's zoom level and shows the groups. */
    public void cluster()
    {
        // The library groups on a background task and renders afterwards; this runs at once on the
        // calling thread, so the renderer has replaced the markers before cluster returns.
        clusteredZoom = Math.round(map.getCameraPosition().zoom);
        double scale = 256.0 * Math.pow(2.0, clusteredZoom);
        double cell = CELL_DP * density;
        Map<String, List<T>> cells = new LinkedHashMap<>();
        for (T item : items)
        {
            LatLng p = item.getPosition();
            double x = (p.longitude + 180.0) / 360.0 * scale;
            double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
            double y = (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * scale;
            // Items are grouped by fixed grid squares, so two close items on either side of a
            // square's edge stay apart; the library's default algorithm instead gathers the items
            // that lie within a distance of one another.
            String key = (long) Math.floor(x / cell) + ":" + (long) Math.floor(y / cell);
            List<T> members = cells.get(key);
            if (members == null)
            {
                members = new ArrayList<>();
                cells.put(key, members);
            }
            members.add(item);
        }
        Set<Cluster<T>> clusters = new HashSet<>();
        for (List<T> members : cells.values())
        {
            clusters.add(new ItemGroup<>(members));
        }
        renderer.onClustersChanged(clusters);
    }

    /** To be called from the map's camera listener: groups again when the zoom level changes. */
    public void onCameraChange(CameraPosition position)
    {
        if (Math.round(position.zoom) != clusteredZoom)
        {
            cluster();
        }
    }

    /** To be called from the map's marker listener: true when a cluster listener took the click. */
    public boolean onMarkerClick(Marker marker)
    {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null)
        {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        return item != null && clusterItemClickListener != null && clusterItemClickListener.onClusterItemClick(item);
    }

    private static final class ItemGroup<T extends ClusterItem> implements Cluster<T>
    {
        private final List<T> members;
        private final LatLng position;

        ItemGroup(List<T> members)
        {
            this.members = members;
            double lat = 0, lng = 0;
            for (T item : members)
            {
                lat += item.getPosition().latitude;
                lng += item.getPosition().longitude;
            }
            // The group's position is the plain mean of its members' latitudes and longitudes; the
            // library's default algorithm puts a group at the item it was started from.
            position = new LatLng(lat / members.size(), lng / members.size());
        }

        @Override
        public LatLng getPosition()
        {
            return position;
        }

        @Override
        public Collection<T> getItems()
        {
            return members;
        }

        @Override
        public int getSize()
        {
            return members.size();
        }
    }
}
