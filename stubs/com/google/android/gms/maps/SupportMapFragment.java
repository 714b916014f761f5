// Stand-in for the Play services SupportMapFragment (the Play services library is not available
// here): a support Fragment whose view is the stand-in map view, handing its GoogleMap to the
// callers once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment()
    {
    }

    public static SupportMapFragment newInstance()
    {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        MapSurface view = new MapSurface(inflater.getContext());
        map = new GoogleMap(view);
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                List<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
                waiting.clear();
                for (OnMapReadyCallback callback : callbacks)
                {
                    deliver(callback);
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        map = null;
    }

    /** The map, or null while the fragment has no view. */
    @Deprecated
    public GoogleMap getMap()
    {
        return map;
    }

    /** Calls back on the main thread once the map exists. */
    public void getMapAsync(final OnMapReadyCallback callback)
    {
        if (map == null)
        {
            waiting.add(callback);
        }
        else
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    deliver(callback);
                }
            });
        }
    }

    private void deliver(OnMapReadyCallback callback)
    {
        if (map != null)
        {
            callback.onMapReady(map);
        }
        else
        {
            waiting.add(callback);
        }
    }
}
