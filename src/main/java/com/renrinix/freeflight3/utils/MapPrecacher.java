/*
 * Drives an embedded Google map through a series of camera moves so that the map renders a square
 * area around the current view at several successively finer levels. startLoadSmartful frames the
 * square and reads back the bounds actually shown. startLoad then repeatedly moves the camera onto
 * one quarter of the current region, and each quarter's camera change arms a map-loaded callback
 * that advances currentIndex and calls startLoad again. After every fourth quarter the region
 * shrinks to its central half, so later levels zoom in further. A 20-second timer, restarted at
 * each step, cancels a stalled run. Progress, completion and map readiness go to a weakly held
 * handler, and run state survives recreation through the instance-state bundle.
 */
package com.renrinix.freeflight3.utils;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.renrinix.freeflight3.arutils.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class MapPrecacher extends Fragment
{
    /**
     * onCompletion gets true once every tile has been visited, and false on cancel or timeout;
     * onProgressUpdate gets the index of the tile about to load and a total that is one more than
     * the number of tiles.
     */
    public interface MapPrecacherCallbacksHandler
    {
        void onCompletion(boolean success);
        void onMapReady();
        void onProgressUpdate(int numCompleted, int total);
    }

    //
    //  Tag For log messages
    //

    private static final String TAG = MapPrecacher.class.getSimpleName();

    //
    //  Constants for Bundles
    //

    private static final String SAVESTATE_INPROGRESS = "SAVESTATE_INPROGRESS";
    private static final String SAVESTATE_ORIGINALREGION = "SAVESTATE_ORIGINALREGION";
    private static final String SAVESTATE_ZOOMLEVELS = "SAVESTATE_ZOOMLEVELS";
    private static final String SAVESTATE_CURRENTZOOMLEVEL = "SAVESTATE_CURRENTZOOMLEVEL";
    private static final String SAVESTATE_CURRENTINDEX = "SAVESTATE_CURRENTINDEX";
    private static final String SAVESTATE_TILESTOTAL = "SAVESTATE_TILESTOTAL";

    //
    //  Privates variables
    //

    private WeakReference<MapPrecacherCallbacksHandler> callbacksHandler;
    /**
     * cameraChangedListener arms mapLoadedListener once the camera has moved, and
     * mapLoadedListener advances to the next tile, so the pair forms the per-tile loop.
     */
    private MapLoadedListener mapLoadedListener = new MapLoadedListener();
    private CameraChangedListener cameraChangedListener = new CameraChangedListener();
    /**
     * Set by startLoadSmartful and cleared on completion or cancel; it stays true across a pause
     * so that onResume can restart the run.
     */
    private boolean inProgress;
    private boolean mapReady;
    /**
     * Region currently being split into quarters; startLoad replaces it with its central half
     * after the fourth quarter of each level.
     */
    private LatLngBounds originalRegion;

    private int zoomLevels;
    private int currentZoomLevel;

    private int currentIndex;
    /**
     * numTilesTotal is 1 + 4 × zoomLevels and currentIndex starts at 1, and the run ends when the
     * two are equal; e.g. 2 levels give a total of 9 and tiles 1 to 8.
     */
    private int numTilesTotal;

    private GoogleMap map;
    /**
     * A null timer means no step is pending; onResume and onMapReady test this to decide whether
     * to restart the current tile.
     */
    private Timer timeoutTimer;
    private TimerTask timeoutTask;

    //
    //  State saving
    //

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saved so that a recreated fragment resumes the same tile over the same region; the map
        // and the timer are rebuilt rather than saved.
        outState.putBoolean(SAVESTATE_INPROGRESS, inProgress);
        outState.putParcelable(SAVESTATE_ORIGINALREGION, originalRegion);
        outState.putInt(SAVESTATE_ZOOMLEVELS, zoomLevels);
        outState.putInt(SAVESTATE_CURRENTZOOMLEVEL, currentZoomLevel);
        outState.putInt(SAVESTATE_CURRENTINDEX, currentIndex);
        outState.putInt(SAVESTATE_TILESTOTAL, numTilesTotal);

        super.onSaveInstanceState(outState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootLayout = inflater.inflate(R.layout.map_precacher_fragment, container, false);

        this.mapReady = false;
        // Any handler set before this point is replaced by an empty reference, so
        // setCallbacksHandler must be called after the view is created.
        this.callbacksHandler = new WeakReference<MapPrecacherCallbacksHandler>(null);

        if(savedInstanceState != null)
        {
            inProgress = savedInstanceState.getBoolean(SAVESTATE_INPROGRESS);
            originalRegion = savedInstanceState.getParcelable(SAVESTATE_ORIGINALREGION);
            zoomLevels = savedInstanceState.getInt(SAVESTATE_ZOOMLEVELS);
            currentZoomLevel = savedInstanceState.getInt(SAVESTATE_CURRENTZOOMLEVEL);
            currentIndex = savedInstanceState.getInt(SAVESTATE_CURRENTINDEX);
            numTilesTotal = savedInstanceState.getInt(SAVESTATE_TILESTOTAL);
        }

        return rootLayout;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.mapPrecacher_mapFragment);
        mapFragment.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                map = googleMap;
                mapReady = true;

                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                map.setBuildingsEnabled(true);
                map.setIndoorEnabled(false);
                map.setTrafficEnabled(false);
                map.setMyLocationEnabled(true);

                UiSettings uiSettings = map.getUiSettings();
                // All gestures start off; the branch below either keeps the map locked for a
                // resumed run or turns scroll and zoom back on.
                uiSettings.setAllGesturesEnabled(false);
                uiSettings.setMyLocationButtonEnabled(false);
                uiSettings.setZoomControlsEnabled(false);

                // A run restored from saved state restarts its current tile here when the map
                // becomes ready after onResume has already passed.
                if(inProgress && timeoutTimer == null)
                {
                    startLoad();
                    disableMapGestures();
                }
                else
                    enableMapGestures();


                MapPrecacherCallbacksHandler handler = callbacksHandler.get();

                if(handler != null)
                    handler.onMapReady();

            }
        });


    }

    @Override
    public void onResume()
    {
        super.onResume();

        // If the map is not ready yet, loading resumes once it is
        if(inProgress && timeoutTimer == null && map != null)
        {
            startLoad();
            disableMapGestures();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only the timer and the map-loaded callback are dropped; inProgress and the counters
        // stay, so onResume repeats the unfinished tile instead of skipping it.
        if(inProgress)
        {
            disableTimeoutTimer();

            if(map != null)
                map.setOnMapLoadedCallback(null);
        }
    }

    //
    //  Public Methods
    //

    public void setCallbacksHandler(MapPrecacherCallbacksHandler callbacksHandler) {
        // Only a weak reference is kept, so the caller must hold the handler strongly or the
        // callbacks stop silently.
        this.callbacksHandler = new WeakReference<MapPrecacherCallbacksHandler>(
                callbacksHandler);
    }

    public boolean isInProgress()
    {
        return this.inProgress;
    }

    @MainThread
    public void cancelPrecaching()
    {
        // Also reached from the timeout on the UI thread; it does nothing when idle, so a timeout
        // firing after completion has no effect.
        if(inProgress)
        {
            disableTimeoutTimer();

            if(map != null)
            {
                map.setOnCameraChangeListener(null);
                map.setOnMapLoadedCallback(null);
                enableMapGestures();
            }

            inProgress = false;

            MapPrecacherCallbacksHandler handler = callbacksHandler.get();
            if(handler != null)
                handler.onCompletion(false);
        }
    }

    public void requestGeoLocalisation()
    {
        if(!inProgress && map != null && map.getMyLocation() != null)
        {
            CameraUpdate update;

            // Above zoom 14 the camera only recenters; otherwise it also zooms to 14, animating
            // over one second.
            if(map.getCameraPosition().zoom > 14.0f)
                update = CameraUpdateFactory.newLatLng(new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude()));
            else
                update = CameraUpdateFactory.newLatLngZoom(new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude()), 14.0f);

            map.animateCamera(update, 1000, null);
        }
    }

    //
    //  Private methods
    //

    private void enableMapGestures()
    {
        // Only scroll and zoom come back on; the other gestures stay off from onMapReady. Needs
        // map to be set.
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setMyLocationButtonEnabled(false);
    }

    private void disableMapGestures()
    {
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setScrollGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setZoomGesturesEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
    }

    @MainThread
    public void startLoadSmartful(double maxDistance, final int Levels)
    {
        // Ignored while a run is active or before onMapReady, so a call made too early is dropped
        // without notice.
        if(!inProgress && mapReady)
        {
            inProgress = true;

            LatLng centerLoc = this.map.getCameraPosition().target;

            // Offsetting the center by maxDistance × √2 metres toward headings -135 and 45 gives a
            // square of side 2 × maxDistance; e.g. 500 puts each corner about 707 m away and
            // yields a 1000 m square.
            LatLng swLoc = SphericalUtil.computeOffset(centerLoc, Math.sqrt((maxDistance * maxDistance) + (maxDistance * maxDistance)),-135);

            LatLng neLoc = SphericalUtil.computeOffset(centerLoc, Math.sqrt((maxDistance * maxDistance) + (maxDistance * maxDistance)),45);

            originalRegion = new LatLngBounds(swLoc, neLoc);

            // Counters for the requested square, so a run resumed before framing ends tiles it.
            zoomLevels = Levels;
            currentZoomLevel = 0;
            numTilesTotal = (1+(4*zoomLevels));
            currentIndex = 1;

            final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(originalRegion,0);
            // Framing happens in stages. After the first render, the same update is issued again
            // with a camera-change listener armed. After the next render, the bounds actually
            // visible replace the computed square, since the screen shape can differ from it.
            this.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            map.setOnCameraChangeListener(null);
                            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                @Override
                                public void onMapLoaded() {
                                    originalRegion = map.getProjection().getVisibleRegion().latLngBounds;
                                    zoomLevels = Levels;

                                    currentZoomLevel = 0;
                                    numTilesTotal = (1+(4*zoomLevels));
                                    currentIndex = 1;

                                    startLoad();
                                }
                            });
                        }
                    });
                    map.animateCamera(update, 100, null);

                }
            });
            this.map.animateCamera(update, 100, null);


            // Gestures stay locked so the user cannot move the camera between steps.
            disableMapGestures();

            // Covers the framing stage; startLoad restarts the timer for each tile.
            enableTimeoutTimer();
        }
    }

    private void enableTimeoutTimer()
    {
        // Any pending timer is cancelled first, so each step gets a fresh 20 seconds.
        disableTimeoutTimer();

        timeoutTimer = new Timer();

        timeoutTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the Timer's own thread. cancelPrecaching touches the map, so it is
                // posted to the UI thread, and nothing happens if the fragment is detached.
                Activity activity = getActivity();
                if(activity != null)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            cancelPrecaching();
                        }
                    });
                }
            }
        };

        timeoutTimer.schedule(timeoutTask, 20000);
    }

    private void disableTimeoutTimer()
    {
        // Nulling both fields marks that no step is pending.
        if(timeoutTask != null)
        {
            timeoutTask.cancel();
            timeoutTask = null;
        }

        if(timeoutTimer != null)
        {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }
    }

    private void startLoad()
    {
        // With zoomLevels 0 the total is 1, so this branch completes at once.
        if(this.currentIndex == this.numTilesTotal)
        {
            enableMapGestures();

            inProgress = false;

            MapPrecacherCallbacksHandler handler = callbacksHandler.get();
            if(handler != null)
                handler.onCompletion(true);
        }
        else {
            MapPrecacherCallbacksHandler handler = callbacksHandler.get();
            if (handler != null)
                handler.onProgressUpdate(this.currentIndex, this.numTilesTotal);

            // Indices 1–4 map to level 1, indices 5–8 to level 2, and so on.
            this.currentZoomLevel = (this.currentIndex == 0) ? 0 : ((this.currentIndex - 1) / 4) + 1;

            int line = ((this.currentIndex - 1) % 4) / 2;
            int column = ((this.currentIndex - 1) % 4) % 2;
            LatLng leftTopCorner = new LatLng(originalRegion.northeast.latitude, originalRegion.southwest.longitude);
            double LatDelta = (originalRegion.northeast.latitude - originalRegion.southwest.latitude) / 2.0;
            double LngDelta = (originalRegion.northeast.longitude - originalRegion.southwest.longitude) / 2.0;
            // A region crossing the ±180 meridian has a northeast longitude below its southwest
            // one, so the half-width comes out negative. Adding 180 turns it into half the
            // eastward span; e.g. 170 to -170 gives -170 + 180 = 10.
            if ( LngDelta < 0 )
                LngDelta += 180.0;


            // Quarter bounds are offsets from the top-left corner: down by line and line+1
            // half-heights, and right by column and column+1 half-widths. For a region of lat 0–2,
            // lng 0–2, index 1 gives (1,0)–(2,1).
            LatLngBounds curRegion = new LatLngBounds(getLatLngWithDelta(leftTopCorner, -LatDelta * (line + 1), LngDelta * column),getLatLngWithDelta(leftTopCorner, -LatDelta * line, LngDelta * (column + 1)));

            Log.d(TAG,"load map for zoomLevel:" + this.currentZoomLevel + " line:" + line + " column:" + column);

            // After the fourth quarter the region shrinks to its central half, e.g. 0–2 becomes
            // 0.5–1.5, so the next level splits a smaller area. curRegion is already built, so the
            // current tile is unaffected.
            if ((line == 1) && (column == 1))
            {
                originalRegion = new LatLngBounds(getLatLngWithDelta(leftTopCorner, -LatDelta * 1.5, LngDelta / 2.0), getLatLngWithDelta(leftTopCorner, -LatDelta /2.0, LngDelta * 1.5));
                Log.d(TAG, "--- update originalRegion ---");
            }

            final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(curRegion,0);
            // The listener is armed before the animation so that the move to this quarter is
            // caught. It then arms mapLoadedListener, which advances the index once the quarter
            // has rendered.
            map.setOnCameraChangeListener(cameraChangedListener);
            map.animateCamera(update, 100,null);

            // The timer restarts for every tile, so the 20-second limit applies to each step
            // rather than to the whole run.
            enableTimeoutTimer();
        }
    }

    /**
     * Longitude is wrapped once back into -180..180; latitude is passed through unchanged.
     */
    private LatLng getLatLngWithDelta(LatLng startPoint, double deltaLat, double deltaLon)
    {
        double lat = startPoint.latitude + deltaLat;
        double lon = startPoint.longitude + deltaLon;
        if (lon < -180.0)
            lon += 360;
        if (lon > 180.0)
            lon -= 360;

        return new LatLng(lat,lon);
    }

    //
    //  Private Classes
    //

    private class CameraChangedListener implements GoogleMap.OnCameraChangeListener
    {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // Removes itself so that further camera events during the animation do not re-arm the
            // callback.
            map.setOnCameraChangeListener(null);
            map.setOnMapLoadedCallback(mapLoadedListener);
        }
    }

    private class MapLoadedListener implements GoogleMap.OnMapLoadedCallback
    {
        @Override
        public void onMapLoaded()
        {
            // Because the index advances only after a render, a paused run repeats its unfinished
            // tile.
            currentIndex++;

            startLoad();
        }
    }
}
