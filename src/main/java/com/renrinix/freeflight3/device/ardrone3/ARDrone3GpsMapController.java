/*
 * Shows a map of where the drone is and where the user (home) is, and keeps the camera framed on
 * both. Drone position and yaw come from local broadcasts that point into the device controller's
 * notification dictionary; the home position comes from the location manager's last fix and from a
 * listener that exists only while the fragment is shown. Every source writes its fields and a
 * dirty flag on the UI thread, then calls updateMap. updateMap moves the camera only while
 * recomputeMapBounds is set and redraws only the markers whose flags are set. The map object
 * arrives asynchronously after onResume, and until then updateMap does nothing, so the flags stay
 * set and the next call applies them.
 */
package com.renrinix.freeflight3.device.ardrone3;

import android.app.Activity;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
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
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.location.SmartLocationManager;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.GoogleMapUtils;
import com.renrinix.freeflight3.utils.LocationUtils;

/**
 * Map fragment that draws a drone marker and a home marker and points the map so the drone sits
 * straight up from home.
 */
public class ARDrone3GpsMapController extends ARFragment implements NotificationDictionaryReceiverDelegate {


    private static final String TAG = ARDrone3GpsMapController.class.getSimpleName();
    /**
     * Zoom used until both positions are known, when no activity is attached, and when the camera
     * centers on the drone alone.
     */
    private static final int FIXED_ZOOM_LEVEL = 17;

    /**
     * Null until the first position notification arrives; most camera and marker decisions branch
     * on this being null.
     */
    private LatLng droneLatLng;
    /**
     * Yaw in radians as received from the attitude notification; converted to degrees when the
     * drone marker is drawn.
     */
    private float droneYaw;
    private LatLng homeLatLng;
    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;
    private Marker droneMarker;
    private Marker homeMarker;
    private Bitmap homeBitmap;
    private Bitmap droneBitmap;
    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    /**
     * Dirty flags: set by whoever changes a position and cleared by updateMap once it has acted on
     * them, so changes made before the map is ready are not lost.
     */
    private boolean updateHomeMarker;
    private boolean updateDroneMarker;
    /**
     * Cleared only after the camera has been moved with a known home position; a drone move alone
     * does not set it, so the view is reframed only on a home change or on request.
     */
    private boolean recomputeMapBounds;
    /**
     * Bearing last applied to the camera, in degrees; subtracted from the drone heading so the
     * icon points the right way on the rotated map.
     */
    private float mapAngle;
    private float mapZoom;
    private Handler mHandler;
    private SmartLocationManager locationManager;
    private LocationListener homeLocationListener;
    /**
     * Last accepted home fix, kept so that each new fix can be compared against it.
     */
    private Location homeLocation;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dronegpsmapcontroller, container, false);
        // State is reset on every view creation so that a recreated view starts with no positions
        // and a pending camera framing.
        droneLatLng = null;
        homeLatLng = null;
        updateHomeMarker = false;
        updateDroneMarker = false;
        recomputeMapBounds = true;
        mapAngle = 0.0f;
        mapZoom = FIXED_ZOOM_LEVEL;

        mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.gps_google_map);

        mHandler = new Handler();
        initBroadcastReceivers();
        registerReceivers();
        initMapIconGfx();
        // A null dictionary matches both checks, so this pulls the current position and attitude
        // straight from the controller. With no map yet, the data is only stored and flagged for
        // later.
        onNotificationDictionaryChanged(null);

        // The cast needs the host activity to be a MainARActivity; this manager is later read by
        // requestUserLastKnownLocation and the show/hide handling.
        locationManager = ((MainARActivity) getActivity()).getLocationManager();


        return view;
    }

    @Override
    public void onResume() {

        // The map is requested again on each resume. In the callback, gestures are disabled so
        // that only updateMap moves the camera, and home is then seeded from the last known
        // location.
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;

                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                mMap.setBuildingsEnabled(true);
                mMap.setIndoorEnabled(false);
                mMap.setTrafficEnabled(false);

                UiSettings uiSettings = mMap.getUiSettings();
                uiSettings.setAllGesturesEnabled(false);
                uiSettings.setMyLocationButtonEnabled(false);
                uiSettings.setZoomControlsEnabled(false);

                requestUserLastKnownLocation();

                Log.d(TAG, "Map is ready");
            }
        });


        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops any callbacks or messages still queued on mHandler once the fragment is no longer
        // in the foreground.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        // Unregistered first so that no broadcast arrives while markers and listeners are being
        // torn down.
        unregisterReceivers();

        if (droneMarker != null)
        {
            droneMarker.remove();
        }
        if (homeMarker != null)
        {
            homeMarker.remove();
        }

        if (locationManager != null && homeLocationListener != null)
        {
            locationManager.removeUpdates(homeLocationListener);
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        // Nulling the manager makes the null checks in onHiddenChanged skip registration after the
        // view has gone.
        locationManager = null;
        homeLocationListener = null;
        Log.d(TAG, "onDestroyView - remove homeLocationListener");

        super.onDestroyView();
    }

    /**
     * Replaces home with the manager's last known fix and forces a reframe. If the result is null,
     * updateMap can only center on the drone and draws no home marker.
     */
    private void requestUserLastKnownLocation() {

        homeLocation = locationManager.getLastKnownLocation();
        homeLatLng = LocationUtils.locationToLatLng(homeLocation);
        updateHomeMarker = true;
        recomputeMapBounds = true;
        updateMap();
    }

    private void initMapIconGfx() {

        int resId;
        // Bebop 2 gets an oriented icon; every other product, and any host that is not a
        // MainARActivity, gets the default icon.
        if ((getActivity() instanceof MainARActivity) &&
                (ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2.equals(ARProductUtils.getCurrentConnectedProduct((MainARActivity) getActivity())))) {
            resId = R.drawable.common_icn_product_090c_oriented;
        }
        else {
            resId = R.drawable.sidebar_icn_product_0901;
        }
        ARTheme theme = new ARTheme();
        Bitmap droneSrcBitmap = BitmapFactory.decodeResource(getResources(), resId);
        // Both icons are scaled to 128×128 pixels before theming, so the marker size does not
        // depend on the resource's density.
        droneBitmap = Bitmap.createScaledBitmap(droneSrcBitmap, 128, 128, true);
        droneBitmap = theme.getNormalDrawable(droneBitmap, false).getBitmap();

        Bitmap homeSrcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sidebar_icn_home);
        homeBitmap = Bitmap.createScaledBitmap(homeSrcBitmap, 128, 128, true);
        homeBitmap = theme.getNormalDrawable(homeBitmap, false).getBitmap();

    }

    private void initBroadcastReceivers() {

        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceivers() {

        // Registered on the application context's local broadcast manager; the action string must
        // match exactly the one the device controller sends.
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        localBroadcastMgr.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        localBroadcastMgr.unregisterReceiver(notificationDictionaryReceiver);
    }

    /**
     * Only raises the flag, so the reframe happens on the next updateMap call, which comes from a
     * position, attitude or home update.
     */
    public void requestBoundsUpdate() {

        recomputeMapBounds = true;
    }

    /**
     * Linear midpoint of latitude and longitude, for example home (48.000, 2.000) and drone
     * (48.002, 2.004) give (48.001, 2.002). It needs homeLatLng to be non-null, which updateMap
     * checks before calling.
     */
    private LatLng calculateMapCenter() {
        LatLng center;
        if (droneLatLng == null)
        {
            center = homeLatLng;
        }
        else
        {
            center = new LatLng(
                    homeLatLng.latitude + (droneLatLng.latitude - homeLatLng.latitude) / 2,
                    homeLatLng.longitude + (droneLatLng.longitude - homeLatLng.longitude) / 2);
        }
        return center;
    }

    private float calculateMapRotation() {
        // The heading from drone to home plus 180 is used as the camera bearing, which puts the
        // drone above home on screen. With the drone due east, computeHeading gives -90, and
        // adding 180 gives bearing 90, so east is at the top.
        return droneLatLng == null ? 0.0f : (float) (SphericalUtil.computeHeading(droneLatLng, homeLatLng) + 180.0);
    }

    /**
     * Fits the home-to-drone distance in meters across the screen width in pixels, with the center
     * latitude passed along to GoogleMapUtils.
     */
    private float calculateMapZoom(LatLng centerCoords) {
        float zoom;
        Activity activity = getActivity();
        if (droneLatLng == null || activity == null)
        {
            zoom = (float)FIXED_ZOOM_LEVEL;
        }
        else
        {
            double distance = SphericalUtil.computeDistanceBetween(droneLatLng, homeLatLng);
            Point screenSize = DeviceUtils.getDisplaySize(activity);
            zoom = (float)GoogleMapUtils.getZoomForMetersWide(distance, screenSize.x, centerCoords.latitude);
        }
        return zoom;

    }

    private void updateMap() {

        // With no map yet, or with the fragment hidden, nothing is drawn and every flag stays set
        // for a later call.
        if (mMap != null && !this.isHidden())
        {
            // Tilt is always 0; both the bearing and the zoom are recomputed here and cached in
            // the fields.
            if (recomputeMapBounds && homeLatLng != null)
            {
                LatLng centerLatLng = calculateMapCenter();
                mapAngle = calculateMapRotation();
                mapZoom = calculateMapZoom(centerLatLng);
                CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(centerLatLng, mapZoom, 0f, mapAngle));
                mMap.moveCamera(update);
                recomputeMapBounds = false;
            }
            else if (homeLatLng == null && droneLatLng != null)
            {
                // If we don't have a home location yet, we center on the drone, but we keep things straight.
                CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(droneLatLng, FIXED_ZOOM_LEVEL, 0f, 0f));
                mMap.moveCamera(update);
            }
            // The marker is removed and added again instead of moved, so that both its position
            // and its rotation are refreshed together.
            if (updateDroneMarker)
            {
                if (droneMarker != null)
                {
                    droneMarker.remove();
                    droneMarker = null;
                }
                if (droneLatLng != null)
                {
                    MarkerOptions markOpts = new MarkerOptions();
                    markOpts.icon(BitmapDescriptorFactory.fromBitmap(droneBitmap));
                    markOpts.position(droneLatLng);
                    markOpts.anchor(0.5f, 0.5f);
                    // Radians are reduced modulo 2π and converted to degrees; Java's % keeps the
                    // sign, so -1.5708 becomes -90. For example, a yaw of 1.5708 (90°) on a map
                    // with bearing 90 gives a rotation of 0.
                    float rotation = droneYaw % (2 * (float) Math.PI) * (180.0f / (float) Math.PI);
                    rotation -= mapAngle;
                    markOpts.rotation(rotation);
                    droneMarker = mMap.addMarker(markOpts);
                }
                updateDroneMarker = false;
            }
            // Drawn after the drone marker; a null homeLatLng simply leaves the map without a home
            // marker.
            if (updateHomeMarker)
            {
                if (homeMarker != null)
                {
                    homeMarker.remove();
                    homeMarker = null;
                }
                if (homeLatLng != null)
                {
                    MarkerOptions markOpts = new MarkerOptions();
                    markOpts.icon(BitmapDescriptorFactory.fromBitmap(homeBitmap));
                    markOpts.position(homeLatLng);
                    markOpts.anchor(0.5f, 0.5f);
                    homeMarker = mMap.addMarker(markOpts);
                }
                updateHomeMarker = false;
            }
        }
    }

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary) {

        final Activity activity = getActivity();
        if (activity != null) {
            ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) activity).getDeviceController();
            if (deviceController != null) {
                ARBundle incomingBundle = deviceController.getNotificationDictionary();
                // A null dictionary means refresh everything. Otherwise a key is handled only when
                // the broadcast names it, and its values are read from the controller's dictionary
                // rather than from the broadcast.
                if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerPilotingStatePositionChangedNotification"))) {
                    Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStatePositionChangedNotification");
                    if (notificationBundle != null) {
                        // A missing key reads as 0.0, which is handed to latLngFromValues like any
                        // other value.
                        final double latitude = notificationBundle.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationLatitudeKey", 0.0d);
                        final double longitude = notificationBundle.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationLongitudeKey", 0.0d);
                        // Broadcasts may come in off the UI thread; the fields and the map are
                        // only touched inside runOnUiThread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                droneLatLng = LocationUtils.latLngFromValues(latitude, longitude);
                                updateDroneMarker = true;
                                updateMap();
                            }
                        });
                    }


                }
                if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotification"))) {
                    Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotification");
                    if (notificationBundle != null) {
                        final float yaw = notificationBundle.getFloat("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotificationYawKey", 0.0f);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Exact float comparison, so only a changed yaw rebuilds the
                                // marker; an unchanged yaw skips that work.
                                if (yaw != droneYaw)
                                {
                                    droneYaw = yaw;
                                    updateDroneMarker = true;
                                    updateMap();
                                }
                            }
                        });
                    }
                }

            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d(TAG, "onHiddenChanged - hidden = " + hidden);

        // Stop home updates when hidden; the listener reference is dropped even if the manager is
        // already null.
        if (hidden) {    // hide this fragment
            if (locationManager != null && homeLocationListener != null)
            {
                locationManager.removeUpdates(homeLocationListener);
            }
            homeLocationListener = null;
            Log.d(TAG, "hide fragment - remove homeLocationListener");

        } else {        // show this fragment
            // A fresh listener is created on each show, and home is reseeded at once from the last
            // known fix, so the map need not wait for the first update.
            homeLocationListener = new HomeLocationListener();
            if (locationManager != null)
            {
                locationManager.requestLocationUpdates(homeLocationListener);
                requestUserLastKnownLocation();
            }
            Log.d(TAG, "show Fragment - add homeLocationListener");
        }
    }

    /**
     * Accepts a new home fix only when LocationUtils judges it better than the current one.
     */
    private class HomeLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(final Location location) {

            Log.d(TAG, "New homeLocation available : ");

            Location newHomeLocation = location;
            Location lastHomeLocation = homeLocation;
            final Location betterLocation = LocationUtils.getBetterLocation(newHomeLocation, lastHomeLocation);
            // Identity comparison: the update is applied only when getBetterLocation returned the
            // new object itself.
            if (newHomeLocation == betterLocation) {

                Log.d(TAG, "update homeLocation --");

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Same reframe-and-redraw sequence as requestUserLastKnownLocation, run on
                        // the UI thread because the map and its state live there.
                        homeLocation = location;
                        homeLatLng = LocationUtils.locationToLatLng(homeLocation);
                        updateHomeMarker = true;
                        recomputeMapBounds = true;
                        updateMap();
                    }
                });

            }
        }

        /**
         * Provider status changes are ignored; only new fixes affect the home marker.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }
}
