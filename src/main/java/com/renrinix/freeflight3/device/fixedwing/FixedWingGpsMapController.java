/*
 * Shows a hybrid map for a fixed-wing drone, with a home marker taken from the phone's location
 * and a drone marker placed and rotated from device-controller notifications. Position and
 * attitude notifications arrive through a local broadcast receiver. Home fixes come from a
 * location listener that runs while the fragment is shown. Each source writes shared fields and
 * dirty flags on the UI thread, then calls updateMap. updateMap applies them only once the map
 * from getMapAsync is ready and the fragment is visible, fitting the camera between home and
 * drone. All gestures are disabled, so only this code moves the camera.
 */
package com.renrinix.freeflight3.device.fixedwing;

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
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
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
 * The hosting activity must be a MainARActivity whose device controller is a
 * FixedWingDeviceController, because both are cast without checks when notifications are read.
 */
public class FixedWingGpsMapController extends ARFragment implements NotificationDictionaryReceiverDelegate {

    private static final String TAG = FixedWingGpsMapController.class.getSimpleName();
    /**
     * Zoom used when there is no drone fix to fit, or when the camera follows the drone because
     * home is still unknown.
     */
    private static final int FIXED_ZOOM_LEVEL = 17;


    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;

    /**
     * Dirty flags consumed by updateMap: each is set when its position or yaw changes and cleared
     * only after its marker has been rebuilt, so a change made before the map is ready or while
     * hidden is applied on a later call.
     */
    private boolean updateHomeMarker;
    private boolean updateDroneMarker;

    // Broadcast receivers
    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    private Handler mHandler;


    private SmartLocationManager locationManager;

    private Bitmap droneBitmap;
    private Bitmap homeBitmap;

    /**
     * Yaw in radians as received from the attitude notification; updateMap wraps it by 2π and
     * converts it to degrees for the marker.
     */
    private float droneYaw;
    private LatLng droneLatLng;

    private Marker droneMarker;
    private Marker homeMarker;
    private LatLng homeLatLng;

    private Location homeLocation;

    /**
     * When true, the next updateMap with a known home recenters, rotates and rezooms the camera
     * and then clears it; drone moves alone do not set it.
     */
    private boolean recomputeMapBounds;
    /**
     * Camera bearing last applied, kept so the drone marker's screen rotation can be corrected by
     * it.
     */
    private float mapAngle;
    private float mapZoom;

    private LocationListener homeLocationListener;

    public FixedWingGpsMapController()
    {
        super();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate( R.layout.dronegpsmapcontroller, container, false);

        // Reset all map state on every view creation so markers and camera are rebuilt from
        // scratch for the new map.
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

        // A null dictionary makes the handler read both the position and the attitude entries, so
        // a drone already reporting shows at once.
        onNotificationDictionaryChanged(null);

        locationManager = ((MainARActivity)getActivity()).getLocationManager();

        return view;
    }

    @Override
    public void onResume() {
        // The map arrives asynchronously; until onMapReady sets mMap, updateMap does nothing and
        // leaves its flags set.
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

                // Runs after mMap is assigned, so this first home fix immediately draws the home
                // marker and fits the camera.
                requestUserLastKnownLocation();

                Log.d(TAG, "Map is ready");
            }
        });
        super.onResume();
    }

    
    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {

        // The receiver is registered in onCreateView, so unregistering here keeps the pair
        // balanced across view recreation.
        unregisterReceivers();

        if(droneMarker != null)
        {
            droneMarker.remove();
        }
        if(homeMarker != null)
        {
            homeMarker.remove();
        }
        if(locationManager != null && homeLocationListener != null) {
            locationManager.removeUpdates(homeLocationListener);
        }
        if(mHandler != null)
        {
            mHandler.removeCallbacksAndMessages(null);
        }
        // Clearing the manager makes a later onHiddenChanged skip listener registration after the
        // view is gone.
        locationManager = null;
        homeLocationListener = null;

        Log.d(TAG, "onDestroyView - remove homeLocationListener");
        super.onDestroyView();
    }

    /**
     * Takes the manager's cached fix as home without comparing it to the current one, and forces
     * both the home marker and the camera fit to be redone. It relies on locationManager being
     * non-null, which onCreateView sets before onResume can trigger it.
     */
    private void requestUserLastKnownLocation() {

        homeLocation = locationManager.getLastKnownLocation();

        homeLatLng = LocationUtils.locationToLatLng(homeLocation);
        updateHomeMarker = true;
        recomputeMapBounds = true;

        updateMap();

    }

    /**
     * Builds the two 128x128 marker bitmaps once; every marker rebuild in updateMap reuses them.
     * The drone icon switches to an oriented variant only for the product checked below.
     */
    private void initMapIconGfx()
    {
        int droneRes = R.drawable.sidebar_icn_product_0901;

        if (getActivity() instanceof MainARActivity && ARProductUtils.getCurrentConnectedProduct((MainARActivity) getActivity()) == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2)
        {
            droneRes = R.drawable.common_icn_product_090c_oriented;
        }

        ARTheme theme = new ARTheme();

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), droneRes);
        droneBitmap = Bitmap.createScaledBitmap(bitmap, 128, 128, true);
        droneBitmap = theme.getNormalDrawable(droneBitmap, false).getBitmap();

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sidebar_icn_home);

        homeBitmap = Bitmap.createScaledBitmap(bitmap, 128, 128, true);
        homeBitmap = theme.getNormalDrawable(homeBitmap, false).getBitmap();
    }

    private void initBroadcastReceivers() {
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceivers()
    {
        // The application context gives the process-wide LocalBroadcastManager, so the same
        // instance is used to unregister.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.getARActivity().getApplicationContext());
        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.getARActivity().getApplicationContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);
    }

    /**
     * Only raises the flag; the camera refits on the next updateMap call, which happens on the
     * next position or home update.
     */
    public void requestBoundsUpdate()
    {
        recomputeMapBounds = true;
    }

    /**
     * Plain midpoint in degrees between home and drone, or home alone with no drone fix. Example:
     * home (10.000, 20.000) and drone (10.002, 20.004) give (10.001, 20.002). homeLatLng must be
     * non-null, which updateMap checks first.
     */
    private LatLng calculateMapCenter()
    {
        LatLng center;
        if(droneLatLng == null)
        {
            center = homeLatLng;
        }
        else
        {
            center = new LatLng(homeLatLng.latitude + (droneLatLng.latitude - homeLatLng.latitude) / 2.0, homeLatLng.longitude + (droneLatLng.longitude - homeLatLng.longitude) / 2.0);
        }

        return center;

    }

    /**
     * computeHeading gives the heading from drone to home in [-180, 180); adding 180 turns it
     * toward the drone, in [0, 360). Used as camera bearing, this puts the home-to-drone direction
     * at the top of the screen. Example: drone due north of home gives -180 + 180 = 0, north up.
     */
    private float calculateMapRotation()
    {
        float angle = 0.0f;
        if(droneLatLng != null)
        {
            angle = (float) (SphericalUtil.computeHeading(droneLatLng, homeLatLng) + 180.0);
        }

        return angle;
    }


    /**
     * Fits the home-to-drone distance across the display width in pixels at the center's latitude;
     * falls back to the fixed zoom without a drone fix or when detached from the activity.
     */
    private float calculateMapZoom(LatLng centerCoords)
    {
        float zoom = FIXED_ZOOM_LEVEL;
        Activity activity = getActivity();
        if(droneLatLng != null && activity != null)
        {
            double distance =  SphericalUtil.computeDistanceBetween(droneLatLng, homeLatLng);
            Point size = DeviceUtils.getDisplaySize(activity);
            zoom = (float) GoogleMapUtils.getZoomForMetersWide(distance, size.x, centerCoords.latitude);
        }

        return zoom;
    }

    private void updateMap() {
        if (mMap != null)
        {
            // While hidden nothing is drawn, but the flags stay set so the pending changes appear
            // on the next call after the fragment is shown.
            if (!isHidden())
            {
                if (recomputeMapBounds && homeLatLng != null)
                {
                    LatLng centerLatLng = calculateMapCenter();
                    mapAngle = calculateMapRotation();
                    mapZoom = calculateMapZoom(centerLatLng);

                    CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(centerLatLng, mapZoom, 0.0f, mapAngle));
                    mMap.moveCamera(update);


                    recomputeMapBounds = false;
                }
                else
                {
                    // Without a home fix the camera follows the drone north-up at the fixed zoom
                    // on every call, since recomputeMapBounds cannot be consumed yet.
                    if (homeLatLng == null && droneLatLng != null)
                    {
                        CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(droneLatLng, FIXED_ZOOM_LEVEL, 0.0f, 0.0f));
                        mMap.moveCamera(update);
                    }
                }

                if (updateDroneMarker)
                {
                    // Markers are replaced rather than moved: the old one is removed before a new
                    // one is added with the current position and rotation.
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
                        // Java's float remainder keeps the sign, so negative yaw gives a negative
                        // angle. The marker is not flat, so its rotation is relative to the screen
                        // and the map bearing is subtracted. Example: yaw 7.0 rad wraps to about
                        // 0.717 rad, about 41.1 degrees; with mapAngle 30 the marker turns 11.1
                        // degrees.
                        float rotDegrees = droneYaw % (float)(2.0 * Math.PI) * (57.2957795f);
                        rotDegrees -= mapAngle;

                        markOpts.rotation(rotDegrees);

                        droneMarker = mMap.addMarker(markOpts);
                    }
                    updateDroneMarker = false;
                }

                if (updateHomeMarker)
                {
                    if(homeMarker != null)
                    {
                        homeMarker.remove();
                        homeMarker = null;
                    }

                    if(homeLatLng != null)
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
    }

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary)
    {
        final Activity activity = getActivity();
        if(activity != null)
        {
            // Values are read from the controller's stored dictionary; the broadcast bundle is
            // only used to see which keys changed.
            final FixedWingDeviceController deviceController = (FixedWingDeviceController)((MainARActivity)activity).getDeviceController();

            if(deviceController != null)
            {
                ARBundle incomingBundle = deviceController.getNotificationDictionary();

                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerPilotingStatePositionChangedNotification"))
                {
                    Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStatePositionChangedNotification");

                    if (notificationBundle != null)
                    {
                        // Missing keys default to 0.0, which is then passed to LocationUtils as a
                        // coordinate.
                        final double latitude = notificationBundle.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationLatitudeKey", 0.0);
                        final double longitude = notificationBundle.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationLongitudeKey", 0.0);

                        // runOnUiThread runs at once when already on the UI thread and otherwise
                        // posts, so all map and field updates happen on the UI thread. The final
                        // locals capture the values for the runnable.
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                droneLatLng = LocationUtils.latLngFromValues(latitude, longitude);
                                // Position updates always rebuild the drone marker but never set
                                // recomputeMapBounds, so the fitted camera stays put while home is
                                // known.
                                updateDroneMarker = true;
                                updateMap();
                            }
                        });


                    }
                }

                if(dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotification"))
                {
                    Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotification");

                    if(notificationBundle != null)
                    {
                        final float yaw = notificationBundle.getFloat("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotificationYawKey", 0.0f);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the marker rebuild when the yaw has not changed.
                                if(yaw != droneYaw)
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

        // Home tracking follows visibility: the listener is removed on hide and a new one is
        // registered on show, so no location updates are handled while hidden.
        if(hidden)
        {
            if(locationManager != null && homeLocationListener != null)
            {
                locationManager.removeUpdates(homeLocationListener);
            }
            homeLocationListener = null;
            Log.d(TAG, "hide fragment - remove homeLocationListener");
        }
        else
        {
            // homeLocationListener is created only here, so home updates flow only after a change
            // to the shown state.
            homeLocationListener = new HomeLocationListener();

            if(locationManager != null)
            {
                locationManager.requestLocationUpdates(homeLocationListener);
                // Also pulls the cached fix so home and camera refresh right away instead of
                // waiting for the next location callback.
                requestUserLastKnownLocation();
            }

            Log.d(TAG, "show Fragment - add homeLocationListener");
        }

    }

    private class HomeLocationListener implements LocationListener {


        @Override
        public void onLocationChanged(final Location location) {
            Log.d(TAG, "New homeLocation available : ");
            // Identity comparison: the new fix is taken only when getBetterLocation returns this
            // same object, meaning it was chosen over the current home.
            if(location == LocationUtils.getBetterLocation(location, homeLocation))
            {
                Log.d(TAG,"update homeLocation --");
                // getActivity() must still be non-null here; the listener is removed in
                // onDestroyView and on hide, which ends these callbacks.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        homeLocation = location;
                        homeLatLng = LocationUtils.locationToLatLng(homeLocation);
                        updateHomeMarker = true;
                        // A new home changes the midpoint, bearing and distance, so the camera is
                        // refitted along with the marker.
                        recomputeMapBounds = true;

                        updateMap();
                    }
                });
            }

        }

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
