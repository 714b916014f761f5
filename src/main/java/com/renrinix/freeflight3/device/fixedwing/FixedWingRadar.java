/*
 * Draws a radar that places a drone icon around the pilot's position. It uses the GPS fixes of the
 * drone and of the controller, the controller's magnetic heading and the drone's yaw. Data arrives
 * in two ways: local broadcasts of the device controllers' notification dictionaries, or, when
 * running on the SkyController itself, the router service's GPS callback, the activity's Wi-Fi
 * RSSI callback and a magnetometer calibration controller. Every path writes into shared fields
 * such as the two locations, distance, the bearings and the RSSI level. They then call the bearing
 * and yaw handlers, which share one 500 ms throttle, before repositioning the icon and the
 * direction arrows on the UI thread. Receivers and listeners are attached in onResume and detached
 * in onPause, so updates only arrive while the fragment is resumed.
 */
package com.renrinix.freeflight3.device.fixedwing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARRadar;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.arrouter.ARCalibrationController;
import com.renrinix.arsdk.arrouter.ARRouter;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.controller.devicecontrollers.SkyControllerDeviceController;
import com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.ARCalibration.ARCalibrationFragment;
import com.renrinix.freeflight3.ARCalibration.ARSkyCalibrationFragment;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.MultiFragmentController;

/**
 * Implements several listener interfaces so that one fragment can consume drone state, controller
 * GPS, Wi-Fi strength and magnetometer calibration, whichever source the device supplies.
 */
public class FixedWingRadar extends ARFragment implements NotificationDictionaryReceiverDelegate, ARRouter.GPSListener, MainARActivity.WifiRSSIListener, SkyControllerNotificationDictionaryReceiverDelegate, ARCalibrationController.ARMagnetoCalibrationListener {

    private static final String TAG = FixedWingRadar.class.getSimpleName();
    /**
     * Radar cone width in degrees for each Wi-Fi band; half of it is also the bearing threshold
     * beyond which an arrow is shown.
     */
    private static final int FIXED_WING_RADAR_2GHZ4_ANGLE = 80;
    private static final int FIXED_WING_RADAR_5GHZ_ANGLE = 30;
    /**
     * Distances in meters, the unit Location.distanceTo returns: closer than 5 the icon sits at
     * the center, from 50 on it sits on the radar's edge, and in between it scales linearly.
     */
    private static final float FIXED_WING_DISTANCE_LIMIT = 50;
    private static final float FIXED_WING_DISTANCE_CLOSE = 5;
    /**
     * Sentinel used as the Bundle default for missing GPS keys; real latitudes, longitudes and
     * headings never reach 500, so any value equal to it means no fix or no heading.
     */
    private static final int DEFAULT_GPS_VALUE = 500;
    /**
     * Minimum time in milliseconds between two radar redraws, compared against
     * SystemClock.elapsedRealtime.
     */
    private static final int TIME_REFRESH_RADAR = 500;
    /**
     * RSSI levels below this count as weak; only then are the turn arrows shown.
     */
    private static final int ACCEPTABLE_RSSI_LEVEL = 3;

    private ARImageView leftArrowImage;
    private ARImageView rightArrowImage;
    private ARRadar droneRadar;
    private ARImageView droneRadarImage;
    private ARButton calibrateButton;

    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    private SkyControllerNotificationDictionaryReceiver skyControllerNotificationDictionaryReceiver;

    private ARDISCOVERY_PRODUCT_ENUM product;
    private ARCalibrationController calibrationController;
    /**
     * Timestamp of the last redraw, shared by the yaw and bearing paths; it starts at 0, and
     * elapsedRealtime counts from boot, so the first check normally passes.
     */
    private long lastUpdateRadar;
    /**
     * Current cone width in degrees, set from the drone's Wi-Fi band and used both by the radar
     * view and by the arrow thresholds.
     */
    private int radarAngle;
    /**
     * Bearing in degrees from the controller's position to the drone's, as Location.bearingTo
     * gives it, in the range -180 to 180 east of true north.
     */
    private float napToProductBearing;
    /**
     * Controller heading in degrees; subtracted from napToProductBearing to make the drone's
     * bearing relative to where the controller points.
     */
    private float skyControllerBearing;
    /**
     * Drone yaw in degrees, converted from the radians the attitude notification carries.
     */
    private float productYaw;
    /**
     * Relative bearing normalized to 0..360, clockwise from the controller's forward direction;
     * read by both the arrow logic and updateRadar.
     */
    private float bearing;
    private float distance;
    private int rssiLevel;
    /**
     * Set once any valid heading arrives and never cleared; the radar and the arrows stay inactive
     * until it is true.
     */
    private boolean skyControllerOrientationKnown;
    private Location droneLocation;
    private Location skyControllerLocation;
    private ARCalibrationFragment.CalibrationFragmentStateListener calibrationFragmentStateListener;

    /**
     * Defaults to the 5 GHz cone and to a generic product; the real product replaces it from the
     * arguments in onCreateView.
     */
    public FixedWingRadar() {
        super();
        radarAngle = FIXED_WING_RADAR_5GHZ_ANGLE;
        napToProductBearing = 0;
        skyControllerBearing = 0;
        productYaw = 0;
        bearing = 0;
        distance = 0;
        rssiLevel = 0;
        skyControllerOrientationKnown = false;
        product = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE;
    }

    /**
     * Stores the product as its integer value in the arguments bundle so that it survives fragment
     * re-creation; onCreateView converts it back.
     */
    public static FixedWingRadar newInstance(ARDISCOVERY_PRODUCT_ENUM productEnum) {
        FixedWingRadar fixedWingRadar = new FixedWingRadar();
        Bundle args = new Bundle();
        args.putInt("product", productEnum.getValue());
        fixedWingRadar.setArguments(args);

        return fixedWingRadar;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null)
        {
            // If the key is missing, the current product value is used as the default, so product
            // keeps its constructor value.
            product = ARDISCOVERY_PRODUCT_ENUM.getFromValue(args.getInt("product", product.getValue()));
        }

        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.droneradar, container, false);

        leftArrowImage = (ARImageView) rootView.findViewById(R.id.leftArrow);
        rightArrowImage = (ARImageView) rootView.findViewById(R.id.rightArrow);
        droneRadar = (ARRadar) rootView.findViewById(R.id.drone_radar);

        calibrateButton = (ARButton) rootView.findViewById(R.id.calibrate_button);

        droneRadarImage = (ARImageView) rootView.findViewById(R.id.drone_radar_image);
        // Picks the drone icon to match the product; any product without its own case gets the
        // generic icon.
        switch (product)
        {
            case ARDISCOVERY_PRODUCT_EVINRUDE:
                droneRadarImage.setBackgroundResource(R.drawable.product_090e_droneposition);
                break;
            case ARDISCOVERY_PRODUCT_BEBOP_2:
                droneRadarImage.setBackgroundResource(R.drawable.product_090c_droneposition);
                break;
            default:
                droneRadarImage.setBackgroundResource(R.drawable.product_0901_droneposition);
                break;
        }

        // Icon and arrows stay hidden until the first radar update or arrow decision makes them
        // visible.
        droneRadarImage.setVisibility(View.INVISIBLE);
        leftArrowImage.setVisibility(View.INVISIBLE);
        rightArrowImage.setVisibility(View.INVISIBLE);

        calibrateButton.setText(getResources().getString(R.string.CA000019));

        calibrateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCalibrationFragment();
            }
        });

        // Only on the SkyController does the activity report RSSI directly, and only there is the
        // calibration controller created; onResume and onPause use it under the same check.
        if (DeviceUtils.isSkycontroller())
        {
            MainARActivity arActivity = (MainARActivity) getARActivity();
            arActivity.setRssiListener(this);
            calibrationController = new ARCalibrationController(arActivity);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * The router service delivers the SkyController's own GPS fixes; once bound, this fragment
     * registers as its GPS listener so that onSkyControllerGPSUpdated gets called.
     */
    protected ServiceConnection routerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ARRouter router =  ( (ARRouter.ARBinder) service).getService();

            if (DeviceUtils.isSkycontroller())
            {
                router.setGPSListener(FixedWingRadar.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Receivers are recreated and registered on every resume and removed in onPause, so
        // dictionary updates are ignored while the fragment is paused.
        initBroadcastReceivers();
        if (DeviceUtils.isSkycontroller()){
            bindRouterListener();

            calibrationController.addMagnetoListener(this);
            calibrationController.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceivers();

        if (DeviceUtils.isSkycontroller()){
            unbindRouterListener();

            // Mirrors onResume in reverse, so the calibration controller stops reporting and the
            // router connection is released while paused.
            calibrationController.removeMagnetoListener(this);
            calibrationController.stop();
        }
    }

    /**
     * Must be paired with unbindRouterListener; both use the same routerConnection instance.
     */
    public  void bindRouterListener() {
        getActivity().bindService(new Intent(getActivity(), ARRouter.class), routerConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindRouterListener() {
        getActivity().unbindService(routerConnection);
    }

    /**
     * Init receivers of the device controller
     */
    private void initBroadcastReceivers()
    {
        // A fresh receiver is built on each resume; the previous instance was unregistered in
        // onPause.
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);

        //If not running on the SkyController, listen for its dictionary changes
        if(!DeviceUtils.isSkycontroller()){
            skyControllerNotificationDictionaryReceiver = new SkyControllerNotificationDictionaryReceiver(this);
        }
        registerReceivers();
    }

    /**
     * Register receivers of device controller
     */
    private void registerReceivers()
    {
        // Uses the application context so that the same LocalBroadcastManager instance serves
        // registration here and removal in unregisterReceivers.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());

        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));

        //If not running on the SkyController, listen for its dictionary changes
        if(!DeviceUtils.isSkycontroller()) {
            lbm.registerReceiver(skyControllerNotificationDictionaryReceiver, new IntentFilter("skyControllerDeviceControllerNotificationDictionaryChanged"));
        }
    }

    /**
     * Unregister receivers of device controller
     */
    private void unregisterReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);
        //If not running on the SkyController, stop listening for its dictionary changes
        if(!DeviceUtils.isSkycontroller()) {
            lbm.unregisterReceiver(skyControllerNotificationDictionaryReceiver);
        }
    }

    /**
     * Runs after the view exists because it themes and configures the views bound in onCreateView.
     */
    private void init() {
        if (getActivity() instanceof MainARActivity) {
            ((MainARActivity)getActivity()).displayActionBar(false);
        }

        ARTheme radarTheme = new ARTheme();
        radarTheme.getColorSetNormal().setForegroundColor(getResources().getColor(R.color.radar_foreground));
        radarTheme.getColorSetNormal().setBackgroundColor(getResources().getColor(R.color.radar_background));
        droneRadar.setARTheme(radarTheme);

        ARTheme radarImageTheme = new ARTheme();
        radarImageTheme.getColorSetNormal().setForegroundColor(Color.BLACK);
        radarImageTheme.getColorSetNormal().setBackgroundColor(Color.WHITE);
        droneRadarImage.setARTheme(radarImageTheme);

        // The arrows are disabled so that they draw with the disabled colour set of
        // redElementsTheme, which is red on white.
        leftArrowImage.setEnabled(false);
        leftArrowImage.setImageDrawable(getResources().getDrawable(R.drawable.product_0901_wifi_direction_left));
        rightArrowImage.setEnabled(false);
        rightArrowImage.setImageDrawable(getResources().getDrawable(R.drawable.product_0901_wifi_direction_right));

        ARTheme redElementsTheme = new ARTheme();
        redElementsTheme.getColorSetDisabled().setForegroundColor(Color.RED);
        redElementsTheme.getColorSetDisabled().setBackgroundColor(Color.WHITE);

        leftArrowImage.setARTheme(redElementsTheme);
        rightArrowImage.setARTheme(redElementsTheme);

        ARTheme calibrateButtonTheme = new ARTheme(0, getResources().getColor(R.color.radar_calibration_button), Color.WHITE, 0,
                getResources().getColor(R.color.radar_calibration_button_highlighted), Color.WHITE, 0, 0, 0);
        calibrateButton.setARTheme(calibrateButtonTheme);
        // Hidden until magnetoCalibrationUpdated reports an unreliable calibration.
        calibrateButton.setVisibility(View.INVISIBLE);

        // Passing null makes every handler section run, so the radar reflects whatever state the
        // controllers already hold without waiting for the next broadcast.
        onNotificationDictionaryChanged(null);
        if (!DeviceUtils.isSkycontroller()) {
            onSkyControllerNotificationDictionaryChanged(null);
        }
    }

    @Override
    public void onSkyControllerNotificationDictionaryChanged(Bundle dictionary) {
        Activity activity = getActivity();

        if (activity != null )
        {
            // Assumes the host activity is a MainARActivity; the cast fails on any other activity.
            MainARActivity mainARActivity = (MainARActivity) activity;

            SkyControllerDeviceController deviceController = (SkyControllerDeviceController) mainARActivity.getSkyControllerDeviceController();
            if (deviceController != null)
            {
                ARBundle incomingBundle = deviceController.getNotificationDictionary();
                if(incomingBundle != null)
                {
                    if ((dictionary == null) || dictionary.containsKey("SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotification"))
                    {
                        Bundle calibrationStateBundle = incomingBundle.getBundle("SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotification");

                        if (calibrationStateBundle != null)
                        {
                            int calibrationStatusVal = calibrationStateBundle.getInt("SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationStatusKey");
                            ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM calibrationStatus = ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM.getFromValue(calibrationStatusVal);
                            // Masking with 0xFF turns the signed byte into 0..255, so a stored
                            // byte of -1 becomes 255 instead of a negative quality.
                            int calibrationQualityX = calibrationStateBundle.getByte("SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationXQualityKey") & (0x00FF);
                            int calibrationQualityY = calibrationStateBundle.getByte("SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationYQualityKey") & (0x00FF);
                            int calibrationQualityZ = calibrationStateBundle.getByte("SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationZQualityKey") & (0x00FF);
                            // Feeds the same handler used by the calibration controller when
                            // running on the SkyController, so the button logic is shared by both
                            // sources.
                            magnetoCalibrationUpdated(calibrationStatus, calibrationQualityX, calibrationQualityY, calibrationQualityZ);
                        }
                    }

                    if ((dictionary == null) || dictionary.containsKey("SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotification"))
                    {
                        Bundle notificationBundle = incomingBundle.getBundle("SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotification");
                        if (notificationBundle != null)
                        {
                            double lat = notificationBundle.getDouble("SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationLatitudeKey", DEFAULT_GPS_VALUE);
                            double lng = notificationBundle.getDouble("SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationLongitudeKey", DEFAULT_GPS_VALUE);
                            // Both coordinates must differ from the sentinel; a fix with either
                            // key missing is ignored and the previous location is kept.
                            if ((lat != DEFAULT_GPS_VALUE) && (lng != DEFAULT_GPS_VALUE))
                            {
                                skyControllerLocation = new Location("SkyController location");
                                skyControllerLocation.setLatitude(lat);
                                skyControllerLocation.setLongitude(lng);

                                if (droneLocation != null)
                                {
                                    // Distance is recomputed only when the drone's position is
                                    // also known; updateDistance would otherwise reset it to 0.
                                    updateDistance();
                                }

                                updateNapToProductBearing();
                            }

                            float magneticHeading = notificationBundle.getFloat("SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationHeadingKey", DEFAULT_GPS_VALUE);
                            // A heading is handled even when this message has no valid position,
                            // so orientation can become known before the first fix.
                            if (magneticHeading != DEFAULT_GPS_VALUE)
                            {
                                skyControllerOrientationKnown = true;
                                skyControllerBearing = magneticHeading;
                                Log.d(TAG, "new NAP's bearing : " + skyControllerBearing);

                                // Calls bearingHasBeenUpdated directly because the heading changes
                                // the relative bearing even when no position has changed.
                                if (skyControllerLocation != null && droneLocation != null)
                                {
                                    bearingHasBeenUpdated();
                                }
                            }
                        }
                    }
                    if ((dictionary == null) || dictionary.containsKey("SkyControllerDeviceControllerWifiStateWifiSignalChangedNotification"))
                    {
                        final Bundle notificationBundle = incomingBundle.getBundle("SkyControllerDeviceControllerWifiStateWifiSignalChangedNotification");
                        if (notificationBundle != null)
                        {
                            // The RSSI field is written and the bearing recomputed inside the
                            // posted runnable, so both happen on the UI thread after this method
                            // returns.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    rssiLevel = notificationBundle.getByte("SkyControllerDeviceControllerWifiStateWifiSignalChangedNotificationLevelKey");
                                    updateNapToProductBearing();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary)
    {
        Activity activity = getActivity();


        if (activity != null)
        {
            MainARActivity mainARActivity = (MainARActivity) activity;

            FixedWingDeviceController deviceController = (FixedWingDeviceController) mainARActivity.getDeviceController();

            if (deviceController != null)
            {
                ARBundle incomingBundle = deviceController.getNotificationDictionary();

                // The drone's position is mirrored the same way as the controller's:
                // sentinel-checked, then distance and bearing are recomputed.
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerPilotingStatePositionChangedNotification"))
                {
                    Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStatePositionChangedNotification");
                    if (null != notificationBundle)
                    {
                        double lat = notificationBundle.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationLatitudeKey", DEFAULT_GPS_VALUE);
                        double lng = notificationBundle.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationLongitudeKey", DEFAULT_GPS_VALUE);
                        if ((lat != DEFAULT_GPS_VALUE) && (lng != DEFAULT_GPS_VALUE))
                        {
                            droneLocation = new Location("Drone location");
                            droneLocation.setLatitude(lat);
                            droneLocation.setLongitude(lng);
                            if (skyControllerLocation != null)
                            {
                                updateDistance();
                            }
                            updateNapToProductBearing();
                        }
                    }
                }

                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotification"))
                {
                    Bundle attitudeDict = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotification");
                    if (attitudeDict != null)
                    {
                        // The attitude carries yaw in radians; for example, 1.5708 becomes about
                        // 90 degrees, which updateRadar later uses as the icon's rotation after
                        // subtracting the controller heading.
                        float yaw = (float)Math.toDegrees(attitudeDict.getFloat("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotificationYawKey"));
                        productYaw = yaw;
                        Log.d(TAG, "new Drone's yaw : " + productYaw);
                        // Yaw alone only matters once both positions and the heading are known;
                        // before that there is nothing to place on the radar.
                        if (shouldDisplayRadar())
                        {
                            yawHasBeenUpdated();
                        }
                    }
                }

                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotification"))
                {
                    final Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotification");
                    if (notificationBundle!= null)
                    {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ARCOMMANDS_ARDRONE3_NETWORKSTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM wifiBand =
                                        ARCOMMANDS_ARDRONE3_NETWORKSTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM.getFromValue(notificationBundle.getInt("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationBandKey"));
                                // Any band other than 5 GHz uses the 80-degree cone, so an unknown
                                // band value also gets the wider one.
                                boolean is5GHz = (wifiBand == ARCOMMANDS_ARDRONE3_NETWORKSTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_5GHZ);
                                radarAngle =  is5GHz ? FIXED_WING_RADAR_5GHZ_ANGLE : FIXED_WING_RADAR_2GHZ4_ANGLE;
                                droneRadar.setAngle(radarAngle);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onDeviceControllerConnected()
    {
        // On connection the whole state is re-read, as in init, so values that arrived before the
        // connection are displayed at once.
        onNotificationDictionaryChanged(null);
        if (!DeviceUtils.isSkycontroller()) {
            onSkyControllerNotificationDictionaryChanged(null);
        }
    }

    private void updateDistance()
    {
        if ((droneLocation != null) && (skyControllerLocation != null)) {
            // Location.distanceTo returns meters, matching the distance constants used in
            // updateRadar.
            distance = droneLocation.distanceTo(skyControllerLocation);
        }
        else {
            distance = 0;
        }
    }

    private void updateNapToProductBearing()
    {
        if ((droneLocation != null) && (skyControllerLocation != null))
        {
            // Uses the controller as the origin, so the result points from the pilot toward the
            // drone.
            napToProductBearing = skyControllerLocation.bearingTo(droneLocation);

            // The radar is only enabled and redrawn once a heading exists; without it, a bearing
            // relative to true north cannot be turned into one relative to the controller.
            if (skyControllerOrientationKnown)
            {
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            droneRadar.setRadarEnabled(true);
                        }
                    });

                    bearingHasBeenUpdated();
                }
            }
        }
    }

    /**
     * Shares lastUpdateRadar with bearingHasBeenUpdated, so yaw and bearing updates together
     * redraw at most once every 500 ms.
     */
    private void yawHasBeenUpdated() {
        long now = SystemClock.elapsedRealtime();
        if ((now - lastUpdateRadar) > TIME_REFRESH_RADAR)
        {
            updateRadar();
            lastUpdateRadar = now;
        }
    }

    private void bearingHasBeenUpdated()
    {
        long now = SystemClock.elapsedRealtime();
        if ((now - lastUpdateRadar) > TIME_REFRESH_RADAR && getActivity() != null)
        {
            // Adding 1440, which is 4 × 360, keeps the dividend positive before the modulo:
            // bearing 30 minus heading 350 gives -320, then 1120 % 360 = 40, which means 40
            // degrees clockwise of forward.
            float bearingTmp = napToProductBearing - skyControllerBearing;
            bearing = (1440 +  bearingTmp) % 360;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Arrows use integer half-angles: with a 30-degree cone the half is 15. A
                    // bearing of 40 shows the right arrow, 200 the left arrow, and 350 neither,
                    // because the drone is inside the cone.
                    if (rssiLevel < ACCEPTABLE_RSSI_LEVEL) {
                        if ((bearing < 180) && (bearing > radarAngle / 2)) {
                            leftArrowImage.setVisibility(View.INVISIBLE);
                            rightArrowImage.setVisibility(View.VISIBLE);
                        } else if ((bearing >= 180) && (bearing < (360 - radarAngle / 2))) {
                            leftArrowImage.setVisibility(View.VISIBLE);
                            rightArrowImage.setVisibility(View.INVISIBLE);
                        } else {
                            rightArrowImage.setVisibility(View.INVISIBLE);
                            leftArrowImage.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // When the signal is strong enough, both arrows are hidden whatever the
                        // bearing.
                        rightArrowImage.setVisibility(View.INVISIBLE);
                        leftArrowImage.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // Redraw and timestamp happen after the arrow runnable is posted; if the throttle
            // skips this call, neither the arrows nor the icon change.
            updateRadar();
            lastUpdateRadar = now;
        }
    }

    /**
     * Turns the distance and relative bearing into screen coordinates for the icon, and the yaw
     * and heading into its rotation.
     */
    private void updateRadar()
    {
        // Radius comes from the radar's width alone, so the view is treated as a square whose
        // center is found from its X/Y position plus the radius.
        float radius = droneRadar.getWidth() / 2;
        float centerX = droneRadar.getX() + radius;
        float centerY = droneRadar.getY() + radius;

        float droneRadius;
        // An angle of 3π/2 puts bearing 0 at the top of the view, since screen Y grows downward:
        // bearing 0 gives cos 0 and sin -1 (straight up), and bearing 90 gives angle 2π, which
        // points right.
        float fixedWingAngle = (float) (3 * Math.PI / 2);

        if (distance < FIXED_WING_DISTANCE_CLOSE)
        {
            droneRadius = 0;
        }
        else if (distance < FIXED_WING_DISTANCE_LIMIT)
        {
            // The range from 5 to 50 meters maps linearly onto 0 to the radius minus half the icon
            // width. For example, a radius of 100, an icon 20 wide and a distance of 27.5 give 90
            // × 22.5 / 45 = 45 pixels from the center.
            droneRadius = ((radius - droneRadarImage.getWidth() / 2) * (distance - FIXED_WING_DISTANCE_CLOSE) / (FIXED_WING_DISTANCE_LIMIT - FIXED_WING_DISTANCE_CLOSE));
        }
        else
        {
            // Beyond 50 meters the icon stays pinned so that its edge touches the radar's border
            // rather than leaving the view.
            droneRadius = radius - droneRadarImage.getWidth() / 2;
        }

        final float imageCenterX = centerX + (float) (droneRadius * Math.cos(Math.toRadians(bearing) + fixedWingAngle));
        final float imageCenterY = centerY + (float) (droneRadius * Math.sin(Math.toRadians(bearing) + fixedWingAngle));

        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    droneRadarImage.setVisibility(View.VISIBLE);
                    // Rotating by yaw minus controller heading shows the drone's heading relative
                    // to where the pilot faces; for example, yaw 90 with heading 90 draws the icon
                    // pointing up.
                    droneRadarImage.setRotation(productYaw - skyControllerBearing);
                    // Offsets by half the icon size because setX and setY place the top-left
                    // corner, while the computed point is the icon's center.
                    droneRadarImage.setX(imageCenterX - droneRadarImage.getWidth() / 2);
                    droneRadarImage.setY(imageCenterY - droneRadarImage.getHeight() / 2);
                }
            });
        }
    }

    @Override
    public void onWifiRSSILevelChanged(int rssiLevel)
    {
        this.rssiLevel = rssiLevel;
        updateNapToProductBearing();
    }

    @Override
    public void onSkyControllerGPSUpdated( double gpsLat, double gpsLong, double gpsAlt, float heading )
    {
        if ((gpsLat != DEFAULT_GPS_VALUE) && (gpsLong != DEFAULT_GPS_VALUE)) {
            skyControllerLocation = new Location("Drone location");
            skyControllerLocation.setLatitude(gpsLat);
            skyControllerLocation.setLongitude(gpsLong);

            if (droneLocation != null) {
                updateDistance();
            }

            updateNapToProductBearing();
        }

        if (heading != DEFAULT_GPS_VALUE)
        {
            Log.d(TAG, "new NAP's heading : " + heading);
            skyControllerOrientationKnown = true;
            skyControllerBearing = heading;
            if ((skyControllerLocation != null) && (droneLocation != null))
            {
                // Because the throttle is shared, this call is skipped if
                // updateNapToProductBearing just refreshed within the last 500 ms.
                bearingHasBeenUpdated();
            }
        }
    }

    /**
     * True only when both positions and the controller heading are known; gates yaw-driven
     * redraws.
     */
    private boolean shouldDisplayRadar()
    {
        return ((skyControllerLocation != null) && (droneLocation != null) && skyControllerOrientationKnown);
    }

    /**
     * The listener is told the calibration screen opened before the fragment is inserted, and the
     * same listener, possibly null, is handed to the new fragment.
     */
    private void showCalibrationFragment() {

        if (getARActivity() != null)
        {   if(calibrationFragmentStateListener != null){
                calibrationFragmentStateListener.onCalibrationFragmentOpened();
            }
            MultiFragmentController centerFragment = (MultiFragmentController) getARActivity().getCenterFragment();
            ARSkyCalibrationFragment arSkyCalibrationFragment = new ARSkyCalibrationFragment();
            arSkyCalibrationFragment.setCalibrationFragmentStateListener(calibrationFragmentStateListener);
            centerFragment.insertFragment(arSkyCalibrationFragment,  "CALIBRATION_SKY_MFC_TAG");
        }
    }

    @Override
    public void magnetoCalibrationUpdated(final ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM status, int xQuality, int yQuality, int zQuality)
    {
        Log.d(TAG, "magnetoCalibrationUpdated status=" + status + ", x=" + xQuality + ", y=" + yQuality + ", z="+zQuality);

        if (getActivity() != null)
        {
            // Always posted, so an update read earlier on the quality thread can't land after a
            // newer one from the sensor on the UI thread.
            calibrateButton.post(new Runnable() {
                @Override
                public void run() {
                    // Calibrated or assessing hides the button and unreliable shows it; any other
                    // status leaves its visibility unchanged.
                    switch (status)
                    {
                        case ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_CALIBRATED:
                        case ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ASSESSING:
                            calibrateButton.setVisibility(View.INVISIBLE);
                            break;
                        case ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_UNRELIABLE:
                            calibrateButton.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Must be set before the button is tapped to take effect, because showCalibrationFragment
     * reads the field at that moment.
     */
    public void setCalibrationFragmentStateListener(ARCalibrationFragment.CalibrationFragmentStateListener calibrationFragmentStateListener) {
        this.calibrationFragmentStateListener = calibrationFragmentStateListener;
    }
}
