/*
 * Draws a flight's recorded GPS track on a Google map as altitude-colored segments with start and
 * end markers, and lets the user cycle the map type. onCreateView restores the map type, inflates
 * the layout and, through initUI, asks for the map asynchronously and watches for the first layout
 * pass. When the map arrives, initMap fetches the run details and onRunDetailReady filters the
 * samples, which sets the altitude range that getColorForAltitude later reads, before drawPath
 * adds the polylines. Fitting the camera needs both a built cameraUpdate and a finished layout, so
 * moveCamera runs from both paths and only the later one moves it.
 */
package com.renrinix.freeflight3.ARAcademyMyPilotings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.renrinix.arsdk.aracademy.ARAcademyRunDetailData;
import com.renrinix.arsdk.aracademy.ARAcademyRunDetails;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ARBitmapFactory;
import com.renrinix.freeflight3.utils.ARBitmapUtils;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.MutableLatLnt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ARPilotingGPSPathFrag extends ARPilotingDetailBasePageFragment implements ARTimer.onTimerProcessChangedListener
{
    // CONSTS
    private static final String TAG = "ARPilotingGPSPathFrag";

    /**
     * Gradient stops for the path color: green at the lowest filtered altitude, orange at the
     * midpoint and red at the highest; getColorForAltitude interpolates between them.
     */
    private static final int COLOR_MIN = Color.rgb(0x33, 0xBD, 0x3C);
    private static final int COLOR_MIDDLE = Color.rgb(0xF6, 0xA6, 0x2B);
    private static final int COLOR_MAX = Color.rgb(0xEB, 0x0A, 0x0F);

    /**
     * Private preferences file holding the last chosen map type; KEY_MAP_TYPE is used both there
     * and in the saved-instance Bundle.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.renrinix.freeflight3.ARAcademyMyPilotings.ARPilotingGPSPathFrag";
    private static final String KEY_MAP_TYPE = "ARPilotingGPSPathFrag.MapType";

    /**
     * Initial altitude range used for coloring until filterDatas replaces it with the range of the
     * run's own samples.
     */
    private static final int ALTITUDE_MIN = 0;
    private static final int ALTITUDE_MAX = 150;

    private static final String MARKER_START_TEXT = "S";
    private static final String MARKER_END_TEXT = "E";
    /**
     * Requested width and height for decoding the start and end marker icon; scaled by
     * densityFactor, it is also the size passed when writing the label on it.
     */
    private static final int EXTREMITY_POINT_SIZE = 50;

    /**
     * Padding, in pixels, left around the track bounds when the camera is fitted to them.
     */
    private static final int MAP_BOUNDS_PADDING = 100;

    private static final int PATH_SIZE = 5; // In pixels

    /**
     * Fires after the fragment's root view is laid out: it marks the layout as rendered, tries the
     * pending camera move, then unregisters itself. The fragment is held weakly so the listener
     * does not keep a destroyed fragment alive.
     */
    private static class OnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @NonNull
        private final WeakReference<ARPilotingGPSPathFrag> fragmentReference;

        public OnGlobalLayoutListener(@NonNull ARPilotingGPSPathFrag gpsPathFragment) {
            fragmentReference = new WeakReference<>(gpsPathFragment);
        }

        @Override
        public void onGlobalLayout() {
            ARPilotingGPSPathFrag gpsPathFragment = fragmentReference.get();
            if (gpsPathFragment != null) {
                gpsPathFragment.layoutRendered = true;
                gpsPathFragment.moveCamera();

                // removeOnGlobalLayoutListener only exists from API 16, so older devices use the
                // deprecated name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    gpsPathFragment.rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    gpsPathFragment.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        }
    }

    /**
     * Forwards the asynchronously delivered map to initMap, holding the fragment weakly so a
     * pending callback does not retain it; if the fragment is gone, the map is ignored.
     */
    private static class OnGoogleMapReadyCallback implements OnMapReadyCallback {

        @NonNull
        private final WeakReference<ARPilotingGPSPathFrag> fragmentReference;

        public OnGoogleMapReadyCallback(@NonNull ARPilotingGPSPathFrag gpsPathFragment) {
            fragmentReference = new WeakReference<>(gpsPathFragment);
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            ARPilotingGPSPathFrag gpsPathFragment = fragmentReference.get();
            if (gpsPathFragment != null) {
                gpsPathFragment.initMap(googleMap);
            }
        }
    }

    // MEMBERS
    private View rootView;
    /**
     * Child map fragment taken from the inflated layout; it is removed and released in
     * onDestroyView.
     */
    private SupportMapFragment mapFragment;
    /**
     * Null until initMap receives the map, and null again after onDestroyView.
     */
    private GoogleMap mapInstance;
    private RelativeLayout progressLayout;
    private ARButton mapTypeButton;
    private ARAcademyRunDetails runDetails;
    /**
     * Fit-to-track camera move built by drawPath; it is kept until layout is done so moveCamera
     * can apply it then.
     */
    private CameraUpdate cameraUpdate;

    /**
     * Color range bounds; filterDatas sets them from each sample's altitude divided by 1000, the
     * same scale drawPath passes to getColorForAltitude.
     */
    private float altitudeMin = ALTITUDE_MIN;
    private float altitudeMax = ALTITUDE_MAX;

    /**
     * Satellite is the default when neither saved state nor preferences hold a map type.
     */
    private int currentMapType = GoogleMap.MAP_TYPE_SATELLITE;
    /**
     * Ensures the track is drawn only once per map instance; initMap resets it.
     */
    private boolean pathDrawn = false;
    /**
     * Screen densityDpi divided by DeviceUtils.getMaxScreenDensity(); it scales the path width and
     * the marker label size.
     */
    private float densityFactor;
    /**
     * Set by the first global layout pass; a newLatLngBounds update without an explicit size can
     * only be applied after the map view has been laid out.
     */
    private boolean layoutRendered = false;

    public ARPilotingGPSPathFrag()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Reset for each new view so the camera waits for this view's own layout.
        layoutRendered = false;
        // Must run before initUI, which reads currentMapType to pick the button icon.
        loadSavedMapType(savedInstanceState);

        rootView = inflater.inflate(R.layout.gps_path_fragment, container, false);

        // init our UI
        initUI(rootView);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back by loadSavedMapType ahead of the stored preference.
        outState.putInt(KEY_MAP_TYPE, currentMapType);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Removes the child map fragment; commitAllowingStateLoss lets this run even after the
        // activity state has been saved.
        if (mapFragment != null)
        {
            // Create transaction
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

            // Remove of stack
            fragmentTransaction.remove(mapFragment);

            // Commit
            fragmentTransaction.commitAllowingStateLoss();

            // Don't keep the fragment
            mapFragment = null;
        }

        if(null != mapInstance)
        {
            mapInstance = null;
        }

        // Clearing cameraUpdate turns any late moveCamera call into a no-op.
        if(null != cameraUpdate)
        {
            cameraUpdate = null;
        }
    }

    private void initUI(View rootView)
    {
        // Registered before the map request so the first layout pass is not missed; the listener
        // removes itself after firing.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener(this));

        // Find the density factor
        densityFactor = (float) getResources().getDisplayMetrics().densityDpi / (float) DeviceUtils.getMaxScreenDensity();

        // Load the map
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment);
        // The map arrives later on a callback, and initMap then continues the drawing.
        mapFragment.getMapAsync(new OnGoogleMapReadyCallback(this));

        // progressbar
        progressLayout = rootView.findViewById(R.id.progress_layout);

        // map type button
        mapTypeButton = rootView.findViewById(R.id.map_type);
        // Shows the restored type before any click.
        updateMapTypeButton();
        mapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMapType();
            }
        });
    }

    /**
     * Order matters: advance the type, refresh the icon, apply it to the map if the map already
     * exists (otherwise initMap applies it later), then persist it.
     */
    private void changeMapType()
    {
        switchToNextMapType();
        updateMapTypeButton();
        if (null != mapInstance)
        {
            mapInstance.setMapType(currentMapType);
        }
        saveCurrentMapType();
    }

    private void loadSavedMapType(@Nullable Bundle savedInstanceState) {
        // Saved instance state wins; otherwise the stored preference is used, and if neither holds
        // the key, currentMapType keeps its satellite default.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_MAP_TYPE)) {
            // load the map type from savedInstanceState
            currentMapType = savedInstanceState.getInt(KEY_MAP_TYPE);
        } else {
            // load the map type from SharedPreferences
            SharedPreferences sharedPrefs = getActivity().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (sharedPrefs.contains(KEY_MAP_TYPE)) {
                currentMapType = sharedPrefs.getInt(KEY_MAP_TYPE, GoogleMap.MAP_TYPE_SATELLITE);
            }
        }
    }

    private void saveCurrentMapType() {
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(KEY_MAP_TYPE, currentMapType);
        // apply() writes the preference asynchronously, so the click handler does not block on
        // disk.
        editor.apply();
    }

    private void initMap(GoogleMap newMapInstance)
    {
        // A new map instance has no polylines, so the path must be drawn again.
        pathDrawn = false;

        // Init the map view
        mapInstance = newMapInstance;
        mapInstance.setMapType(currentMapType);
        // Hides the map toolbar shortcut buttons shown for markers.
        mapInstance.getUiSettings().setMapToolbarEnabled(false);

        // The details may still be null here; onRunDetailReady then does nothing, and the path is
        // drawn when it is called again with data.
        runDetails = getRunDetailsFromParentFrag();
        onRunDetailReady(runDetails, true);
    }

    @Override
    public void onRunDetailReady(ARAcademyRunDetails runDetail, boolean isInitiative)
    {
        // Draws only when the map exists, nothing has been drawn yet and the run has at least one
        // sample; a call made before the map is ready is dropped, and initMap retries with the
        // parent's details.
        if(null != mapInstance && !pathDrawn && null != runDetail && null != runDetail.getDetailsData() && !runDetail.getDetailsData().isEmpty())
        {
            List<ARAcademyRunDetailData> filteredDatas = filterDatas(runDetail.getDetailsData());
            // drawPath reads the first element, so a run with every sample filtered out skips
            // drawing.
            if (!filteredDatas.isEmpty())
            {
                drawPath(filteredDatas);
            }
            // The spinner is hidden and pathDrawn is set even when nothing survived filtering,
            // leaving an empty map instead of an endless spinner.
            progressLayout.setVisibility(View.GONE);
            pathDrawn = true;
        }
    }

    /**
     * Walks the filtered samples with a stride, adding one geodesic polyline per step, colored and
     * layered by the altitude at its start, and grows a bounding box from the segment starts. It
     * then places the S and E markers and fits the camera. Requires a non-empty list and a ready
     * map.
     */
    public void drawPath(List<ARAcademyRunDetailData> datas)
    {
        // The box starts inverted at the coordinate extremes so the first point sets both corners.
        MutableLatLnt minLatLng = new MutableLatLnt(90.0, 180.0);
        MutableLatLnt maxLatLng = new MutableLatLnt(-90.0, -180.0);

        int interval = 1;
        int datasSize = datas.size();
        // This is the last index, size - 1; later indexes are clamped to it.
        int penultimateItem = datasSize - 1;

        // Caps the segment count near 200: for 450 samples, interval = 1 + 450 / 200 = 3, so every
        // third sample is joined.
        if(datasSize > 200)
        {
            interval += datasSize / 200;
        }

        ARAcademyRunDetailData model = datas.get(0);
        LatLng beginJoinLatLng = new LatLng(model.getProductGpsLatitude(), model.getProductGpsLongitude());
        drawExtremity(beginJoinLatLng, model.getAltitude(), MARKER_START_TEXT);

        int i = 0;
        ARAcademyRunDetailData nextModel;
        LatLng nextJoinLatLng;
        float width = PATH_SIZE * densityFactor;
        int color;
        float zIndex;
        while (i < datasSize)
        {
            i += interval;

            evaluateMinMaxLatLng(beginJoinLatLng, minLatLng, maxLatLng);
            // Altitude divided by 1000 serves both as the draw order, so higher segments cover
            // lower ones, and as the input to the color scale.
            zIndex = (float)model.getAltitude() / 1000f;

            color = getColorForAltitude(zIndex);

            // Clamping to the last index makes the final step end at the last sample, even when
            // the stride overshoots.
            nextModel = datas.get(i < penultimateItem ? i : penultimateItem);
            nextJoinLatLng = new LatLng(nextModel.getProductGpsLatitude(), nextModel.getProductGpsLongitude());

            mapInstance.addPolyline(
                new PolylineOptions().add(beginJoinLatLng, nextJoinLatLng)
                .width(width)
                .color(color)
                .zIndex(zIndex)
                .geodesic(true));

            // The end of this segment becomes the start of the next.
            model = nextModel;
            beginJoinLatLng = nextJoinLatLng;
        }

        // After the loop, model is the last sample reached, so the end marker uses its position
        // and altitude.
        drawExtremity(beginJoinLatLng, model.getAltitude(), MARKER_END_TEXT);

        // minLatLng is the south-west corner and maxLatLng the north-east corner of the bounds.
        cameraUpdate = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(minLatLng.getLatLng(), maxLatLng.getLatLng()), MAP_BOUNDS_PADDING);
        // Moves now only if the layout pass already happened; otherwise the layout listener
        // applies the move.
        moveCamera();
    }

    private void moveCamera()
    {
        // Both conditions are needed: the bounds update cannot be applied before layout, and there
        // is nothing to apply before drawPath runs.
        if (layoutRendered && cameraUpdate != null)
        {
            mapInstance.moveCamera(cameraUpdate);
        }
    }

    /**
     * Decodes the marker icon, writes the given label on it in the altitude color, and adds it as
     * a marker at the point.
     */
    private void drawExtremity(LatLng latLng, int altitude, String text)
    {
        int color = getColorForAltitude((float) altitude / 1000f);
        Bitmap bitmap = ARBitmapFactory.decodeSampledBitmapFromResource(getResources(), R.drawable.common_icn_settings_version, EXTREMITY_POINT_SIZE, EXTREMITY_POINT_SIZE);
        bitmap = ARBitmapUtils.writeTextOnBitmap(bitmap, text, (int)(EXTREMITY_POINT_SIZE * densityFactor), color);

        MarkerOptions markerA = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmap)).position(latLng);
        mapInstance.addMarker(markerA);
    }

    /**
     * Widens the min and max corners independently on each axis so they include latLng.
     */
    private void evaluateMinMaxLatLng(LatLng latLng, MutableLatLnt minLatLng, MutableLatLnt maxLatLng)
    {
        if(latLng.latitude < minLatLng.getLatitude())
        {
            minLatLng.setLatitude(latLng.latitude);
        }

        if(latLng.latitude > maxLatLng.getLatitude())
        {
            maxLatLng.setLatitude(latLng.latitude);
        }

        if(latLng.longitude < minLatLng.getLongitude())
        {
            minLatLng.setLongitude(latLng.longitude);
        }

        if(latLng.longitude > maxLatLng.getLongitude())
        {
            maxLatLng.setLongitude(latLng.longitude);
        }
    }

    /**
     * Builds the list drawPath uses and sets the altitude color range. Samples with a zero
     * latitude or longitude, or with out-of-range coordinates, are dropped. The first valid sample
     * is kept, a repeat of the previous position and altitude is skipped, and a new position is
     * always kept; at the same position only direction changes are kept. Example at one position,
     * altitudes / 1000 of 10, 12, 14, 13, 11: 10 is first, 12 starts ascending and is kept, 14 is
     * skipped, 13 turns down and is kept, 11 is skipped.
     */
    private ArrayList<ARAcademyRunDetailData> filterDatas(List<ARAcademyRunDetailData> runDatas)
    {
        ArrayList<ARAcademyRunDetailData> filteredDatas = new ArrayList<>();

        ARAcademyRunDetailData model;
        ARAcademyRunDetailData oldModel = null;

        // These locals shadow the fields; they hold altitude divided by 1000 and are copied to the
        // fields at the end.
        int currentAltitude = 0;
        // Starts false, so at a repeated position a first rise is kept but a first fall is not.
        boolean ascending = false;
        int altitudeMax = 0;
        int altitudeMin = 0;

        for(int i = 0; i < runDatas.size(); i++)
        {
            model = runDatas.get(i);

            if((model.getProductGpsLatitude() != 0.f && model.getProductGpsLongitude() != 0.f) && (model.getProductGpsLatitude() >= -90 && model.getProductGpsLatitude() <= 90) && (model.getProductGpsLongitude() >= -180 && model.getProductGpsLongitude() <= 180))
            {
                if(null == oldModel)
                {
                    oldModel = model;
                    altitudeMax = oldModel.getAltitude() / 1000;
                    altitudeMin = altitudeMax;
                    currentAltitude = altitudeMax;

                    filteredDatas.add(oldModel);
                }
                else
                {
                    // Skips exact repeats, but oldModel still advances below.
                    if(model.getProductGpsLatitude() != oldModel.getProductGpsLatitude() || model.getProductGpsLongitude() != oldModel.getProductGpsLongitude() || model.getAltitude() != oldModel.getAltitude())
                    {
                        // if this position is the same than the previous, evaluate the altitude,
                        // else, always add it to the list.
                        if(model.getProductGpsLatitude() == oldModel.getProductGpsLatitude() && model.getProductGpsLongitude() == oldModel.getProductGpsLongitude())
                        {
                            // check the currentAltitude
                            if(currentAltitude > model.getAltitude() / 1000)
                            {
                                // descending
                                if(ascending)
                                {
                                    filteredDatas.add(model);
                                }

                                ascending = false;
                            }
                            else
                            {
                                // ascending
                                if(!ascending)
                                {
                                    filteredDatas.add(model);
                                }

                                ascending = true;
                            }

                            // Updated only for repeated positions; a change of position leaves the
                            // previous value.
                            currentAltitude = model.getAltitude() / 1000;
                        }
                        else
                        {
                            filteredDatas.add(model);
                        }

                        int normalizedModelAltitude = model.getAltitude() / 1000;

                        if(altitudeMax < normalizedModelAltitude)
                        {
                            altitudeMax = normalizedModelAltitude;
                        }

                        if(altitudeMin > normalizedModelAltitude)
                        {
                            altitudeMin = normalizedModelAltitude;
                        }
                    }

                    oldModel = model;
                }
            }
        }

        // With no valid sample, both become 0.
        this.altitudeMin = altitudeMin;
        this.altitudeMax = altitudeMax;

        return filteredDatas;
    }

    /**
     * Utility to switch to the next available map type
     * <p>Order is HYBRID -> NORMAL -> SATELLITE -> HYBRID -> ...</p>
     */
    private void switchToNextMapType()
    {
        // Any other type, such as one read from preferences, falls through to normal.
        switch (currentMapType)
        {
            case GoogleMap.MAP_TYPE_NORMAL:
                currentMapType = GoogleMap.MAP_TYPE_SATELLITE;
                break;

            case GoogleMap.MAP_TYPE_SATELLITE:
                currentMapType = GoogleMap.MAP_TYPE_HYBRID;
                break;

            case GoogleMap.MAP_TYPE_HYBRID:
            default:
                currentMapType = GoogleMap.MAP_TYPE_NORMAL;
                break;
        }
    }

    /**
     * Utility to update the map type button
     */
    private void updateMapTypeButton()
    {
        // A type not listed here leaves the current icon.
        switch (currentMapType)
        {
            case GoogleMap.MAP_TYPE_NORMAL:
                mapTypeButton.setBackgroundResource(R.drawable.common_icn_map_normal);
                break;

            case GoogleMap.MAP_TYPE_SATELLITE:
                mapTypeButton.setBackgroundResource(R.drawable.common_icn_map_satellite);
                break;

            case GoogleMap.MAP_TYPE_HYBRID:
                mapTypeButton.setBackgroundResource(R.drawable.common_icn_map_hybrid);
                break;
        }
    }

    @Override
    public void onTimerProgressChanged(float process, long currentTime)
    {

    }

    /**
     * Clamps altitude into [altitudeMin, altitudeMax] and blends linearly from green to orange
     * below the midpoint and from orange to red above it. Example with range 0 to 100 and altitude
     * 25: middle is 50, ratio = 25 / 50 = 0.5, red = (int)(0.5 * 195) + 51 = 148, green =
     * (int)(0.5 * -23) + 189 = 178, blue = (int)(0.5 * -17) + 60 = 52.
     */
    public int getColorForAltitude(float altitude)
    {
        int colorResult;

        if(altitude < altitudeMin){
            altitude = altitudeMin;
        }

        if(altitude > altitudeMax){
            altitude = altitudeMax;
        }

        float middleAltitude = altitudeMin + ((altitudeMax - altitudeMin) / 2);

        // When min equals max, the clamped value equals the midpoint, and this branch avoids
        // dividing by a zero range.
        if(altitude == middleAltitude)
        {
            colorResult = COLOR_MIDDLE;
        }
        else if(altitude < middleAltitude)
        {
            int color1 = COLOR_MIN;
            int color2 = COLOR_MIDDLE;

            float ratio = (altitude - altitudeMin) / ((altitudeMax - altitudeMin) / 2);
            int red = (int) (ratio * (Color.red(color2) - Color.red(color1))) + Color.red(color1);
            int green = (int) (ratio * (Color.green(color2) - Color.green(color1))) + Color.green(color1);
            int blue = (int) (ratio * (Color.blue(color2) - Color.blue(color1))) + Color.blue(color1);

            colorResult = Color.rgb(red, green, blue);
        }
        else
        {
            int color1 = COLOR_MIDDLE;
            int color2 = COLOR_MAX;

            // The ratio runs from 0 at the midpoint to 1 at altitudeMax.
            float ratio = (altitude - middleAltitude) / ((altitudeMax - altitudeMin) / 2f);
            int red = (int) (ratio * (Color.red(color2) - Color.red(color1))) + Color.red(color1);
            int green = (int) (ratio * (Color.green(color2) - Color.green(color1))) + Color.green(color1);
            int blue = (int) (ratio * (Color.blue(color2) - Color.blue(color1))) + Color.blue(color1);

            colorResult = Color.rgb(red, green, blue);
        }

        return colorResult;
    }

    /**
     * Does nothing, and the callback is not called, until the map is ready.
     */
    public void startSnapshot(GoogleMap.SnapshotReadyCallback snapshotReadyCallback)
    {
        if(null != mapInstance){
            mapInstance.snapshot(snapshotReadyCallback);
        }
    }

}
