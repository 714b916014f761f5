/*
 * Shows where the drone is relative to the pilot's controller on a radar view, drawing a drone
 * marker at a distance and direction worked out from two GPS fixes and the controller's heading.
 * Drone data arrives through the drone's notification dictionary. Controller data arrives either
 * through the SkyController notification dictionary or, when running on a SkyController, through
 * the router service's GPS callback and the activity's RSSI callback. Each GPS, heading or signal
 * update stores its value in shared fields and then calls the bearing and radar helpers. Those
 * helpers share one 500 ms throttle timestamp and post all view changes to the UI thread.
 */
package com.renrinix.freeflight3.device.ardrone3;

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
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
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
 * Its lifecycle runs in this order: onCreateView reads the product and finds the views,
 * onViewCreated themes them and pulls the current state, onResume subscribes to updates, and
 * onPause unsubscribes. The host activity must be a MainARActivity, because several methods cast
 * getActivity() to it without checking.
 */
public class Drone3Radar extends ARFragment implements NotificationDictionaryReceiverDelegate,
                                                       ARRouter.GPSListener,
                                                       MainARActivity.WifiRSSIListener,
                                                       SkyControllerNotificationDictionaryReceiverDelegate,
                                                       ARCalibrationController.ARMagnetoCalibrationListener {
    
    private static final String TAG = Drone3Radar.class.getSimpleName();
    
    /**
     * Minimum gap between two redraws of the radar. Updates that arrive within the gap are
     * dropped, not queued.
     */
    private static final int TIME_REFRESH_RADAR = 500; // in ms
    
    /**
     * Full width of the radar cone in degrees when the drone's wifi is on the 5 GHz band. Half of
     * it, using integer division (15), is the tolerance before a direction arrow appears.
     */
    private static final int ARDRONE3_RADAR_5GHZ_ANGLE = 30;
    private static final int ARDRONE3_RADAR_2GHZ4_ANGLE = 80;
    /**
     * Distance at which the marker reaches the radar's edge. Farther drones stay pinned there.
     */
    private static final float ARDRONE3_DISTANCE_LIMIT = 50; // in meter
    /**
     * Below this distance the marker is drawn at the radar's centre.
     */
    private static final float ARDRONE3_DISTANCE_CLOSE = 5; // in meter
    
    /**
     * Signal levels below this value allow the left and right direction arrows to be shown. At
     * this level or above, both arrows stay hidden.
     */
    private static final int ACCEPTABLE_RSSI_LEVEL = 3;
    
    /**
     * Sentinel passed as the default to getDouble and getFloat, so that a missing key can be told
     * apart from a real reading. It lies outside the valid latitude range of ±90, so it can never
     * be a real fix.
     */
    private static final int DEFAULT_GPS_VALUE = 500;
    
    private ARImageView droneRadarImage;
    private ARRadar droneRadar;
    
    private ARImageView leftArrowImage;
    private ARImageView rightArrowImage;
    
    private ARButton calibrateButton;
    
    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    private SkyControllerNotificationDictionaryReceiver skyControllerNotificationDictionaryReceiver;
    
    private Location droneLocation;
    private Location skyControllerLocation;
    
    /**
     * Starts at the 5 GHz cone width until a wifi-selection notification sets it. It is written on
     * the UI thread and read by the arrow logic.
     */
    private int radarAngle             = ARDRONE3_RADAR_5GHZ_ANGLE;
    /**
     * Compass bearing in degrees from the controller's position to the drone's, as returned by
     * Location.bearingTo.
     */
    private float napToProductBearing  = 0;
    /**
     * Magnetic heading of the controller in degrees. It is subtracted from the bearing, so the
     * radar is drawn relative to the way the controller faces.
     */
    private float skyControllerBearing = 0;
    /**
     * Drone yaw in degrees, converted from the radians carried in the attitude notification.
     */
    private float productYaw           = 0;
    /**
     * Relative bearing normalised to the range 0 to 360, where 0 is straight ahead of the
     * controller.
     */
    private float bearing              = 0;
    /**
     * Distance between the two GPS fixes in metres. It stays 0 until both fixes exist.
     */
    private float distance             = 0;
    /**
     * Latest signal level, taken either from the activity callback or from the SkyController
     * notification.
     */
    private int   rssiLevel            = 0;
    
    /**
     * Only ever set to true, on the first valid heading. Until then, the radar stays disabled and
     * no bearing is computed.
     */
    private boolean skyControllerOrientationKnown = false;
    
    /**
     * Shared by the yaw path and the bearing path, so an update on either one suppresses the other
     * for 500 ms. It starts at 0, so the first update passes.
     */
    private long    lastUpdateRadar;
    
    /**
     * Created only in onCreateView when DeviceUtils.isSkycontroller() is true. onResume and
     * onPause use it under the same condition, so that check must return the same answer for the
     * fragment's whole lifetime.
     */
    private ARCalibrationController                              calibrationController;
    private ARCalibrationFragment.CalibrationFragmentStateListener calibrationFragmentStateListener;
    
    /**
     * Stores the product's numeric value in the arguments bundle so it survives fragment
     * recreation. onCreateView reads it back under the key "product".
     */
    public static Drone3Radar newInstance(ARDISCOVERY_PRODUCT_ENUM productEnum) {
        Drone3Radar drone3Radar = new Drone3Radar();
        Bundle arguments = new Bundle();
        arguments.putInt("product", productEnum.getValue());
        drone3Radar.setArguments(arguments);
        return drone3Radar;
    }
    
    /**
     * Used when there are no arguments, and also as the default passed to getInt when the key is
     * absent.
     */
    private ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        
        Bundle bundle = getArguments();
        if(null != bundle) {
            // Parsed again on every view creation, so the product chosen in newInstance wins over
            // the field's default.
            product = ARDISCOVERY_PRODUCT_ENUM.getFromValue(bundle.getInt("product", product.getValue()));
        }
        
        RelativeLayout droneRadarContainer = (RelativeLayout) inflater.inflate(R.layout.droneradar, container, false);
        
        leftArrowImage = (ARImageView) droneRadarContainer.findViewById(R.id.leftArrow);
        rightArrowImage = (ARImageView) droneRadarContainer.findViewById(R.id.rightArrow);
        droneRadar = (ARRadar) droneRadarContainer.findViewById(R.id.drone_radar);
        calibrateButton = (ARButton) droneRadarContainer.findViewById(R.id.calibrate_button);
        droneRadarImage = (ARImageView) droneRadarContainer.findViewById(R.id.drone_radar_image);
    
        // Only the drone marker's artwork depends on the product. Any product not listed gets the
        // default drawable.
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
    
    
        // The marker and both arrows start hidden. updateRadar first shows the marker, and
        // bearingHasBeenUpdated toggles the arrows.
        droneRadarImage.setVisibility(View.INVISIBLE);
        leftArrowImage.setVisibility(View.INVISIBLE);
        rightArrowImage.setVisibility(View.INVISIBLE);
        
        calibrateButton.setText(getResources().getString(R.string.CA000019));
        calibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showCalibrationFragment();
            }
        });
        
        // In SkyController mode, signal levels come from the activity and calibration state comes
        // from a calibration controller, instead of from the SkyController notification
        // dictionary.
        if (DeviceUtils.isSkycontroller()) {
            final MainARActivity arActivity = (MainARActivity) getARActivity();
            arActivity.setRssiListener(this);
            calibrationController = new ARCalibrationController(arActivity);
        }
        
        return  droneRadarContainer;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Runs after onCreateView, so every view field used by init is already assigned.
        init();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // New receiver objects are created on every resume. unregisterReceivers removes exactly
        // these instances on pause.
        initBroadcastReceivers();
        
        // Router binding and calibration updates are active only between resume and pause, so GPS
        // and magneto callbacks stop while the fragment is hidden.
        if (DeviceUtils.isSkycontroller()) {
            bindRouterListener();
            
            calibrationController.addMagnetoListener(this);
            calibrationController.start();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        unregisterReceivers();
        
        if (DeviceUtils.isSkycontroller()) {
            unbindRouterListener();
    
            calibrationController.removeMagnetoListener(this);
            calibrationController.stop();
        }
    }
    
    /**
     * Binding starts the router service if it is not running. Once connected, routerConnection
     * makes this fragment the router's GPS listener.
     */
    public void bindRouterListener() {
        getActivity().bindService(new Intent(getActivity(), ARRouter.class), routerConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Must pair with a bind made earlier through the same routerConnection object.
     */
    public void unbindRouterListener() {
        getActivity().unbindService(routerConnection);
    }
    
    /**
     * Controller GPS and heading then reach onSkyControllerGPSUpdated through the router, instead
     * of through the SkyController dictionary.
     */
    protected ServiceConnection routerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ARRouter router = ((ARRouter.ARBinder) service).getService();
    
            if (DeviceUtils.isSkycontroller()) {
                router.setGPSListener(Drone3Radar.this);
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
        
        }
    };
    
    /**
     * The SkyController receiver exists only when not running on a SkyController. In that case,
     * the controller's state is read from its own notification dictionary.
     */
    private void initBroadcastReceivers() {
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
        if (!DeviceUtils.isSkycontroller()) {
            skyControllerNotificationDictionaryReceiver = new SkyControllerNotificationDictionaryReceiver(this);
        }
        registerReceivers();
    }
    
    /**
     * Both receivers listen on the application's local broadcast manager. The action strings must
     * match those used by the device controllers' broadcasts.
     */
    private void registerReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
        
        if (!DeviceUtils.isSkycontroller()) {
            lbm.registerReceiver(skyControllerNotificationDictionaryReceiver, new IntentFilter("skyControllerDeviceControllerNotificationDictionaryChanged"));
        }
    }

    /**
     * Removes the same instances that registerReceivers added. Registration and removal must stay
     * paired with the same isSkycontroller() condition.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);
        
        if (!DeviceUtils.isSkycontroller()) {
            lbm.unregisterReceiver(skyControllerNotificationDictionaryReceiver);
        }
    }
    
    /**
     * Calls onNotificationDictionaryChanged with null at the end. Null means "read every key", so
     * the marker, cone angle and calibration button reflect the current state before any broadcast
     * arrives.
     */
    private void init() {
        
        if (getActivity() instanceof MainARActivity) {
            ((MainARActivity) getActivity()).displayActionBar(false);
        }
        
        ARTheme whiteTheme = new ARTheme();
        whiteTheme.getColorSetNormal().setForegroundColor(getResources().getColor(R.color.radar_foreground));
        whiteTheme.getColorSetNormal().setBackgroundColor(getResources().getColor(R.color.radar_background));
        droneRadar.setARTheme(whiteTheme);
        
        ARTheme blackWhiteTheme = new ARTheme();
        blackWhiteTheme.getColorSetNormal().setForegroundColor(Color.BLACK);
        blackWhiteTheme.getColorSetNormal().setBackgroundColor(Color.WHITE);
        droneRadarImage.setARTheme(blackWhiteTheme);
        
        // The arrows are disabled so that they draw with the disabled colour set of whiteRedTheme:
        // red on white.
        leftArrowImage.setEnabled(false);
        leftArrowImage.setImageDrawable(getResources().getDrawable(R.drawable.product_0901_wifi_direction_left));
        rightArrowImage.setEnabled(false);
        rightArrowImage.setImageDrawable(getResources().getDrawable(R.drawable.product_0901_wifi_direction_right));
        
        ARTheme whiteRedTheme = new ARTheme();
        whiteRedTheme.getColorSetDisabled().setForegroundColor(Color.RED);
        whiteRedTheme.getColorSetDisabled().setBackgroundColor(Color.WHITE);
        leftArrowImage.setARTheme(whiteRedTheme);
        rightArrowImage.setARTheme(whiteRedTheme);
        
        final ARTheme redWhiteTheme = new ARTheme(0,
                                                  getResources().getColor(R.color.radar_calibration_button),
                                                  Color.WHITE,
                                                  0,
                                                  getResources().getColor(R.color.radar_calibration_button_highlighted),
                                                  Color.WHITE,
                                                  0,
                                                  0,
                                                  0);
        calibrateButton.setARTheme(redWhiteTheme);
        // The button stays hidden until a calibration status of UNRELIABLE makes it visible.
        calibrateButton.setVisibility(View.INVISIBLE);
        
        onNotificationDictionaryChanged(null);
        if (!DeviceUtils.isSkycontroller()) {
            onSkyControllerNotificationDictionaryChanged(null);
        }
    }
    
    /**
     * A null dictionary re-reads every section. Otherwise, only the sections whose keys appear in
     * the changed-keys bundle are read. The values themselves always come from the controller's
     * full notification dictionary.
     */
    @Override
    public void onSkyControllerNotificationDictionaryChanged(Bundle dictionary) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        
        SkyControllerDeviceController deviceController = (SkyControllerDeviceController) ((MainARActivity) activity).getSkyControllerDeviceController();
        if (deviceController == null) {
            return;
        }
        
        ARBundle bundle = deviceController.getNotificationDictionary();
        
        // With no controller dictionary yet, nothing can be read, so every section is skipped.
        if (bundle == null) {
            return;
        }
        
        // Calibration state
        if (dictionary == null || dictionary.containsKey("SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotification")) {
            Bundle calibrationStateDict = bundle.getBundle("SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotification");
            if (calibrationStateDict != null) {
                int statusValue = calibrationStateDict.getInt("SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationStatusKey");
                ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM status = ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM.getFromValue(statusValue);
                
                // For example, a stored byte of -1 becomes 255 after the mask, so each quality
                // value falls in the range 0 to 255.
                int x = (calibrationStateDict.getByte("SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationXQualityKey") & 0xff); /* (necessary to do unsigned byte to int conversion) */
                int y = (calibrationStateDict.getByte("SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationYQualityKey") & 0xff);
                int z = (calibrationStateDict.getByte("SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationZQualityKey") & 0xff);
        
                magnetoCalibrationUpdated(status, x, y, z);
            }
        }
        
        if (dictionary == null || dictionary.containsKey("SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotification")) {
            Bundle bundleSubDict;
            if ((bundleSubDict = bundle.getBundle("SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotification")) != null) {
                // If either coordinate is missing, it reads back as the sentinel 500, and the
                // position update is skipped while the previous location is kept.
                double lat = bundleSubDict.getDouble("SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationLatitudeKey", DEFAULT_GPS_VALUE);
                double lng = bundleSubDict.getDouble("SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationLongitudeKey", DEFAULT_GPS_VALUE);
                if (lat != DEFAULT_GPS_VALUE && lng != DEFAULT_GPS_VALUE) {
                    skyControllerLocation = new Location("SkyController location");
                    skyControllerLocation.setLatitude(lat);
                    skyControllerLocation.setLongitude(lng);
                    if (droneLocation != null) {
                        updateDistance();
                    }
                    updateNapToProductBearing();
                }
                // Heading is handled independently of the position, so a packet with a heading but
                // no valid fix still marks the orientation as known.
                float magneticHeading = bundleSubDict.getFloat(
                        "SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationHeadingKey",
                                DEFAULT_GPS_VALUE);
                if (magneticHeading != DEFAULT_GPS_VALUE) {
                    skyControllerOrientationKnown = true;
                    skyControllerBearing = magneticHeading;
                    Log.d(TAG, "new NAP's bearing : " + skyControllerBearing);
                    if (skyControllerLocation != null && droneLocation != null) {
                        bearingHasBeenUpdated();
                    }
                }
            }
        }
        
        if (dictionary == null || dictionary.containsKey("SkyControllerDeviceControllerWifiStateWifiSignalChangedNotification")) {
            final Bundle bundleSubDict;
            if ((bundleSubDict = bundle.getBundle("SkyControllerDeviceControllerWifiStateWifiSignalChangedNotification")) != null) {
                // The signal level and the redraws it triggers are applied on the UI thread, so
                // they are serialised with the other view updates.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rssiLevel = bundleSubDict.getByte("SkyControllerDeviceControllerWifiStateWifiSignalChangedNotificationLevelKey");
                        updateNapToProductBearing();
                    }
                });
                
            }
        }
    }
    
    /**
     * Follows the same rule as the SkyController handler: null re-reads all sections, and
     * otherwise only the changed ones are read. Position updates refresh the distance and bearing.
     * Attitude updates move the marker's rotation. Wifi band changes resize the radar cone.
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle dictionnary) {
        
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        
        ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) activity).getDeviceController();
        if (deviceController == null) {
            return;
        }
        
        // This is the full current state. The dictionary parameter only lists which keys changed.
        ARBundle bundle = deviceController.getNotificationDictionary();
    
        if ( dictionnary == null || dictionnary.containsKey("ARDrone3DeviceControllerPilotingStatePositionChangedNotification") ) {
            Bundle bundleSubDict;
            if ((bundleSubDict = bundle.getBundle("ARDrone3DeviceControllerPilotingStatePositionChangedNotification")) != null) {
                double lat = bundleSubDict.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationLatitudeKey", DEFAULT_GPS_VALUE);
                double lng = bundleSubDict.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationLongitudeKey", DEFAULT_GPS_VALUE);
                if (lat != DEFAULT_GPS_VALUE && lng != DEFAULT_GPS_VALUE) {
                    droneLocation = new Location("Drone location");
                    droneLocation.setLatitude(lat);
                    droneLocation.setLongitude(lng);
                    if (skyControllerLocation != null) {
                        updateDistance();
                    }
                    updateNapToProductBearing();
                }
            }
        }
    
        if ( dictionnary == null || dictionnary.containsKey("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotification") ) {
            Bundle bundleSubDict;
            if ((bundleSubDict = bundle.getBundle("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotification")) != null) {
               
                float yaw = bundleSubDict.getFloat("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotificationYawKey");
                
                // ARCOMMANDS yaw is in rad
                productYaw = (float) Math.toDegrees(yaw);
                Log.d(TAG, "new Drone's yaw : " + productYaw);
    
                // Yaw alone never draws the marker. Both fixes and a known controller heading are
                // required first.
                if (shouldDisplayRadar()) {
                    yawHasBeenUpdated();
                }
            }
        }
        
        if ( dictionnary == null || dictionnary.containsKey("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotification") ) {
            
            final Bundle bundleSubDict;
            if ((bundleSubDict = bundle.getBundle("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotification")) != null) {
                // Posted to the UI thread because it changes the radar view's cone. radarAngle is
                // also read by the arrow logic, which runs there too.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int bandValue = bundleSubDict.getInt("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationBandKey");
                        ARCOMMANDS_ARDRONE3_NETWORKSTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM band = ARCOMMANDS_ARDRONE3_NETWORKSTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM.getFromValue(bandValue);
                        boolean band5GHz = (band == ARCOMMANDS_ARDRONE3_NETWORKSTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_5GHZ);
                        // Any band other than 5 GHz gets the wider 80 degree cone.
                        radarAngle = band5GHz ? ARDRONE3_RADAR_5GHZ_ANGLE : ARDRONE3_RADAR_2GHZ4_ANGLE;
                        droneRadar.setAngle(radarAngle);
                    }
                });
            }
        }
    }
    
    /**
     * Location.distanceTo returns metres along the ellipsoid. Without both fixes, the distance
     * falls back to 0, which updateRadar treats as "at the centre".
     */
    private void updateDistance() {
        if ( droneLocation != null && skyControllerLocation != null ) {
            distance = droneLocation.distanceTo( skyControllerLocation );
        } else {
            distance = 0;
        }
    }
    
    /**
     * Runs after any change to a fix or to the signal level. The bearing is updated whenever both
     * fixes exist. The radar is enabled and redrawn only once the controller's heading is known.
     */
    private void updateNapToProductBearing() {
        if ( droneLocation != null && skyControllerLocation != null ) {
            // The result is in degrees east of true north and lies in the range -180 to 180.
            napToProductBearing = skyControllerLocation.bearingTo(droneLocation);
            if (skyControllerOrientationKnown && getActivity() != null) {
                // This is the only place that enables the radar view.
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
    
    // product's yaw changed
    private void yawHasBeenUpdated() {
        // elapsedRealtime is monotonic, so changes to the wall clock cannot stall or burst the
        // throttle.
        long now = SystemClock.elapsedRealtime();
        if (now - lastUpdateRadar > TIME_REFRESH_RADAR) {
           updateRadar();
           lastUpdateRadar = now;
        }
    }
    
    // napToProductBearing or skyControllerBearing has been updated.
    private void bearingHasBeenUpdated() {
        // Computes the relative bearing, updates the arrows, then redraws. All three are skipped
        // inside the 500 ms window, so the arrows and the marker always change together.
        long now = SystemClock.elapsedRealtime();
        if (now - lastUpdateRadar > TIME_REFRESH_RADAR && getActivity() != null) {
            // Adding 1440 (4 × 360) keeps the sum positive before the modulo. For example, a
            // bearing of 10 with a heading of 350 gives 1440 - 340 = 1100, and 1100 % 360 = 20.
            bearing = 1440 + (napToProductBearing - skyControllerBearing);
            bearing = bearing % 360;
    
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
            
                    if (rssiLevel < ACCEPTABLE_RSSI_LEVEL) {
                        // With a 30° cone, half is 15. A bearing of 20 shows the right arrow, 300
                        // shows the left arrow, and 350 or 10 falls inside the cone and hides
                        // both.
                        if (bearing < 180 && bearing > radarAngle / 2) {
                            leftArrowImage.setVisibility(View.INVISIBLE);
                            rightArrowImage.setVisibility(View.VISIBLE);
                        } else if (bearing >= 180 && bearing < 360 - radarAngle / 2) {
                            leftArrowImage.setVisibility(View.VISIBLE);
                            rightArrowImage.setVisibility(View.INVISIBLE);
                        } else {
                            rightArrowImage.setVisibility(View.INVISIBLE);
                            leftArrowImage.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        rightArrowImage.setVisibility(View.INVISIBLE);
                        leftArrowImage.setVisibility(View.INVISIBLE);
                    }
                }
            });
    
            updateRadar();
    
            lastUpdateRadar = now;
        }
    }
    
    /**
     * Places the marker from distance and bearing. Bearing 0 is at the top of the radar, and
     * angles increase clockwise. The marker is rotated by the drone's yaw relative to the
     * controller's heading.
     */
    private void updateRadar() {
    
        // getWidth returns an int, so the halving is integer division. A 201 px radar gives a
        // radius of 100.
        final float radius = droneRadar.getWidth() / 2;
        float centerX = droneRadar.getX() + radius;
        float centerY = droneRadar.getY() + radius;
        // Adding 3π/2 turns the maths angle so that bearing 0 points up on screen. cos(3π/2) = 0
        // and sin(3π/2) = -1, which moves the marker toward smaller y.
        float inverseAngle =  3 * (float) Math.PI / 2;
        float droneRadius;
    
        // put droneposition in center if too close of the droneradar's center
        if ( distance < ARDRONE3_DISTANCE_CLOSE ) {
            // A distance of 27.5 m on a 200 px radar with a 40 px marker gives (100 - 20) × 22.5 /
            // 45 = 40 px from the centre.
            droneRadius = 0;
            // if in radar's radius i.e < 50m
        } else if ( distance < ARDRONE3_DISTANCE_LIMIT ) {
            // map the range [5,50] to [0,radius - half image width]
            droneRadius = ((radius - droneRadarImage.getWidth() / 2) * ( distance - ARDRONE3_DISTANCE_CLOSE ) / (ARDRONE3_DISTANCE_LIMIT - ARDRONE3_DISTANCE_CLOSE));
            // if too far, put droneposition to border part of the droneradar
        } else {
            // Keeps the whole marker inside the radar by subtracting half its width from the
            // radius.
            droneRadius = radius - droneRadarImage.getWidth() / 2;
        }
    
        // At a bearing of 90°, the angle is 2π, so cos is 1 and the marker sits directly right of
        // the centre.
        final float imageCenterX = centerX + (float) (droneRadius * Math.cos(Math.toRadians(bearing) + inverseAngle));
        final float imageCenterY = centerY + (float) (droneRadius * Math.sin(Math.toRadians(bearing) + inverseAngle));
    
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
        
                    droneRadarImage.setVisibility(View.VISIBLE);
                    // The marker faces the drone's yaw as seen from the controller. A yaw of 90
                    // with a heading of 90 draws it pointing straight up.
                    droneRadarImage.setRotation(productYaw - skyControllerBearing);
                    droneRadarImage.setX(imageCenterX - droneRadarImage.getWidth() / 2);
                    droneRadarImage.setY(imageCenterY - droneRadarImage.getHeight() / 2);
        
                }
            });
        }
    }
    
    
    /**
     * Called by MainARActivity, which is registered in onCreateView in SkyController mode.
     * Recomputing the bearing lets the arrows react to the new level, subject to the throttle.
     */
    @Override
    public void onWifiRSSILevelChanged(int level) {
        rssiLevel = level;
        updateNapToProductBearing();
    }
    
    /**
     * Router callback used in SkyController mode. It follows the same sentinel checks and update
     * order as the GPS section of the SkyController dictionary handler.
     */
    @Override
    public void onSkyControllerGPSUpdated(double gpsLat, double gpsLong, double gpsAlt, float heading) {
    
        if (gpsLat != DEFAULT_GPS_VALUE && gpsLong != DEFAULT_GPS_VALUE) {
            skyControllerLocation = new Location("Drone location");
            skyControllerLocation.setLatitude(gpsLat);
            skyControllerLocation.setLongitude(gpsLong);
            if (droneLocation != null) {
                updateDistance();
            }
            updateNapToProductBearing();
        }
        // heading is a float compared against the int sentinel, so only an exact 500 is treated as
        // missing.
        if (heading != DEFAULT_GPS_VALUE) {
            Log.d(TAG,"new NAP's heading : " + heading);
            skyControllerOrientationKnown = true;
            skyControllerBearing = heading;
            if (skyControllerLocation != null && droneLocation != null) {
                bearingHasBeenUpdated();
            }
        }
    }
    
    /**
     * Used only to gate yaw-driven redraws. Bearing-driven redraws check the same conditions
     * inline.
     */
    private boolean shouldDisplayRadar() {
        return skyControllerLocation != null && droneLocation != null && skyControllerOrientationKnown;
    }
    
    /**
     * Notifies the state listener before the calibration fragment is inserted. The same listener
     * is handed to the new fragment. The activity's centre fragment must be a
     * MultiFragmentController.
     */
    private void showCalibrationFragment() {
        if (getARActivity() != null) {
            // call state listener
            if(calibrationFragmentStateListener != null) {
                calibrationFragmentStateListener.onCalibrationFragmentOpened();
            }
    
            MultiFragmentController multiFragmentController = (MultiFragmentController)getARActivity().getCenterFragment();
            ARSkyCalibrationFragment skyCalibrationFragment =  new ARSkyCalibrationFragment();
            skyCalibrationFragment.setCalibrationFragmentStateListener(calibrationFragmentStateListener);
            multiFragmentController.insertFragment(skyCalibrationFragment, "CALIBRATION_SKY_MFC_TAG");
        }
    }
    
    /**
     * Receives status from the calibration controller in SkyController mode, and from the
     * dictionary handler otherwise. The quality values are only logged.
     */
    @Override
    public void magnetoCalibrationUpdated(final ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM status, int xQuality, int yQuality, int zQuality) {
        Log.d(TAG, "magnetoCalibrationUpdated status=" + status + ", x=" + xQuality + ", y=" + yQuality + ", z=" + zQuality);
        if (getActivity() != null) {
            // Always posted, so an update read earlier on the quality thread can't land after a
            // newer one from the sensor on the UI thread.
            calibrateButton.post(new Runnable() {
                @Override
                public void run() {
                    // CALIBRATED and ASSESSING hide the button, and UNRELIABLE shows it. Any other
                    // status leaves the button as it was.
                    switch (status) {
                        case ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_CALIBRATED:
                        case ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ASSESSING:
                            calibrateButton.setVisibility(View.INVISIBLE);
                            break;
                        case ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_UNRELIABLE:
                            calibrateButton.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            });
        }
    }
    
    /**
     * After a connection, it re-reads every section of both dictionaries, mirroring the initial
     * pull in init.
     */
    @Override
    public void onDeviceControllerConnected() {
        onNotificationDictionaryChanged(null);

        if (! DeviceUtils.isSkycontroller()) {
            onSkyControllerNotificationDictionaryChanged(null);
        }
    }

    /**
     * Stored for later use and applied only when the calibration button opens the fragment, so it
     * must be set before the button is pressed.
     */
    public void setCalibrationFragmentStateListener(ARCalibrationFragment.CalibrationFragmentStateListener calibrationFragmentStateListener) {
        this.calibrationFragmentStateListener = calibrationFragmentStateListener;
    }
}
