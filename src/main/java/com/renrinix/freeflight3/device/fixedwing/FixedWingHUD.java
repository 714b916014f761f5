/*
 * Runs the piloting heads-up display for a fixed-wing drone. It takes input from on-screen
 * joysticks, a gamepad listener, the ARMapping key and axis mapper, device motion and camera
 * gestures, and sends each as a command to the FixedWingDeviceController that MainARActivity
 * holds. In the other direction, each "DeviceControllerNotificationDictionaryChanged" broadcast
 * makes it re-read the controller's notification dictionary and push battery, alert, recording,
 * camera, GPS and flight plan state into sibling fragments, which it finds by tag in the center
 * MultiFragmentController. onCreateView restores tags and wires the controller; onResume registers
 * receivers, listeners, location updates, the router binding and the mapper user, and onPause
 * undoes them in the same groups. In Skycontroller mode a background thread turns the latest
 * mapped camera axis values into pan and tilt commands every 40 ms.
 */
package com.renrinix.freeflight3.device.fixedwing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCommandsVersion;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARActivity;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARJoystick;
import com.renrinix.arsdk.argraphics.ARJoystickListener;
import com.renrinix.arsdk.arrouter.ARRouter;
import com.renrinix.arsdk.arrouter.LedsController;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.controller.devicecontrollers.SkyControllerDeviceController;
import com.renrinix.controller.recordcontrollers.ARMediaRecordController;
import com.renrinix.controller.recordcontrollers.FixedWingPhotoRecordController;
import com.renrinix.controller.recordcontrollers.FixedWingVideoRecordController;
import com.renrinix.freeflight3.ARCalibration.ARCalibrationDialog;
import com.renrinix.freeflight3.ARCalibration.ARCalibrationFragment;
import com.renrinix.freeflight3.ARCalibration.ARSkyCalibrationFragment;
import com.renrinix.freeflight3.ARCalibration.FixedWingCalibrationFragment;
import com.renrinix.freeflight3.ARFlightPlan.model.FlightPlanDataCenter;
import com.renrinix.freeflight3.device.skycontroller.FixedWingSkyControllerLayer;
import com.renrinix.freeflight3.flightplan.ARFlightPlanFragment;
import com.renrinix.freeflight3.flightplan.DroneSpacePosition;
import com.renrinix.freeflight3.flightplan.FlightPlanOverlayScene;
import com.renrinix.freeflight3.flightplan.GLDrone;
import com.renrinix.freeflight3.flightplan.GLWayPoint;
import com.renrinix.freeflight3.flightplan.OnMapEventListener;
import com.renrinix.freeflight3.flightplan.OnObjectUpdateListener;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;
import com.renrinix.freeflight3.generic.ARAlertSoundPlayerListener;
import com.renrinix.freeflight3.generic.ARCameraListener;
import com.renrinix.freeflight3.generic.ARGPSListener;
import com.renrinix.freeflight3.generic.ARGenericHUD;
import com.renrinix.freeflight3.generic.ARGenericHUDListener;
import com.renrinix.freeflight3.generic.ARGenericSettingsViewPager;
import com.renrinix.freeflight3.generic.ARMotionManager;
import com.renrinix.freeflight3.generic.ARMotionManagerListener;
import com.renrinix.freeflight3.generic.AROneFingerDoubleTabListener;
import com.renrinix.freeflight3.location.SmartLocationManager;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.productscharacteristics.ProductCharacteristicsFactory;
import com.renrinix.freeflight3.settings.fixedwing.FixedWingPilotingSettingsListener;
import com.renrinix.freeflight3.settings.fixedwing.FixedWingPilotingSettingsPage;
import com.renrinix.freeflight3.utils.ARMapping;
import com.renrinix.freeflight3.utils.ARMappingUser;
import com.renrinix.freeflight3.utils.CameraHelper;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.FullScreenUtils;
import com.renrinix.freeflight3.utils.GamePadInputDeviceState;
import com.renrinix.freeflight3.utils.InputDeviceEventListener;
import com.renrinix.freeflight3.utils.MultiFragmentController;
import com.renrinix.freeflight3.utils.OnConfirmationListener;

import java.util.List;

/**
 * Implements many listener interfaces so the one fragment can be registered directly with the
 * joysticks, record controllers, settings pager, layers, router, mapper, location manager and
 * calibration fragments. Nearly every callback ends in the same deviceController field, or in a
 * controller fetched fresh from the activity, so swapping the drone controller means updating that
 * field through deviceControllerDidStartReceiver or onDeviceControllerConnected.
 */
public class FixedWingHUD extends ARFragment implements
        ARGenericHUDListener,
        ARJoystickListener,
        NotificationDictionaryReceiverDelegate,
        ARMotionManagerListener,
        ARMediaRecordController.ARMediaRecordControllerDelegate,
        FixedWingPilotingSettingsListener,
        ARGenericSettingsViewPager.SettingsActionListener,
        FixedWingLayer.FixedWingLayerDelegate,
        ARCameraListener,
        AROneFingerDoubleTabListener,
        LocationListener,
        ARRouter.CameraResetListener,
        ARRouter.CoPilotingListener,
        ARAlertSoundPlayerListener,
        ARMappingUser,
        ARCalibrationFragment.CalibrationFragmentStateListener {

    // DEBUG
    private static final String TAG = FixedWingHUD.class.getSimpleName();

    // UI
    private static final int TIME_WAIT_CHANGE_CAMERA = 40; // let the drone handle pan and tilt changes 25 times per second
    /**
     * Magnitude below which a stick axis counts as centered. The gamepad listener needs all four
     * axes under it to treat the sticks as released, and mappingAxisRoll/Pitch use it for their
     * activity flags: a roll of 0.05 is inactive, while 0.1 is active.
     */
    private static final float COMMAND_ACTIVATION_PRECISION = 0.07f;

    /**
     * Mapped camera axis values with magnitude at or below 0.15 are ignored by the camera move
     * thread, so a stick resting slightly off center does not slowly drift the camera.
     */
    private static final float CAMERA_DEAD_ZONE = 0.15f;
    /**
     * Scales each per-loop camera step. Combined with the divisors in the loop, a full deflection
     * of 1.0 moves the saved tilt by 0.8/70 ≈ 0.0114 and the saved pan by 0.8/50 = 0.016 per 40 ms
     * pass, so a full sweep from -1 to 1 takes about 175 passes (about 7 s) for tilt and 125
     * passes (5 s) for pan.
     */
    private static final float CAMERA_MOVES_REDUCTION_FACTOR = 0.8f;

    /**
     * Used as the getDouble default for drone latitude, longitude and altitude. 500 lies outside
     * any valid latitude or longitude, so a comparison against it tells a missing value from a
     * real one.
     */
    private static final float DEFAULT_GPS_VALUE = 500f; // value meaning that no GPS value is known

    // SharedPreferences & Keys
    public static final String FIXED_WING_SHARED_PREFERENCES_KEY = "FIXED_WING_SHARED_PREFERENCES_KEY";
    public static final String FIXED_WING_MAX_DISTANCE_KEY = "FIXED_WING_MAX_DISTANCE_KEY";
    /**
     * Preference key for a boolean read by leftHandedSettingsChanged inside the
     * FIXED_WING_SHARED_PREFERENCES_KEY preferences file.
     */
    public static final String FIXED_WING_PILOTING_LEFTHANDNESS_KEY = "FIXED_WING_PILOTING_LEFTHANDNESS_KEY";
    /**
     * Preference key for an int read by pilotingTypeSettingsChanged; it holds an enum ordinal, not
     * a name.
     */
    public static final String FIXED_WING_PILOTING_TYPE_KEY = "FIXED_WING_PILOTING_TYPE_KEY";

    public static final float FIXED_WING_MAX_DISTANCE_DEFAULT_VALUE = 2000.f;
    public static final boolean FIXED_WING_PILOTING_DEFAULT_LEFTHANDNESS = false;
    /**
     * Only its ordinal() is stored or used as a default. pilotingTypeSettingsChanged indexes
     * values() with the saved int, so reordering the enum constants changes what already saved
     * preferences mean.
     */
    public static final FixedWingPilotingSettingsPage.eFIXED_WING_PILOTING_CONTROLLER_TYPE FIXED_WING_PILOTING_DEFAULT_TYPE = FixedWingPilotingSettingsPage.eFIXED_WING_PILOTING_CONTROLLER_TYPE.FIXED_WING_PILOTING_CONTROLLER_TYPE_JOYPAD;


    // FRAGMENT TAGS
    private static final String GENERIC_HUD_TAG = "GENERIC_HUD_TAG";
    /**
     * Together with the neighbouring *_TAG constants, these are Bundle keys under which
     * onSaveInstanceState stores the tag strings of sibling fragments. onCreateView reads them
     * back so the recreated HUD can find the same fragments again.
     */
    private static final String VIDEO_CONTROLLER_TAG = "VIDEO_CONTROLLER_TAG";
    private static final String JOYSTICK_CONTROLLER_TAG = "JOYSTICK_CONTROLLER_TAG";

    private static final String FIXED_WING_ARTIFICIAL_HORIZON_TAG = "FIXED_WING_ARTIFICIAL_HORIZON_TAG";
    private static final String FIXED_WING_GPS_MAP_CONTROLLER_TAG = "FIXED_WING_GPS_MAP_CONTROLLER_TAG";
    private static final String FIXED_WING_LAYER_TAG = "FIXED_WING_LAYER_TAG";
    private static final String FIXED_WING_CAMERA_CONTROLLER_LAYER_TAG = "FIXED_WING_CAMERA_CONTROLLER_LAYER_TAG";

    private static final String TOUCH_CONTROLLER_TAG = "TOUCH_CONTROLLER_TAG";
    private static final String SKYCONTROLLER_LAYER_TAG = "SKYCONTROLLER_LAYER_TAG";

    private static final String FIXED_WING_RADAR_TAG = "FIXED_WING_RADAR_TAG";

    // SAVED STATES
    private static final String LOCATION_TAG = "LOCATION_TAG";
    /**
     * Bundle key that keeps the map-or-video choice across fragment recreation, so the GPS map
     * stays shown if it was shown before.
     */
    private static final String SAVESTATE_SHOULDSHOWGPSMAP = "SAVESTATE_SHOULDSHOWGPSMAP";

    // UI MATERIELS
    private String genericHUDTag;
    /**
     * Shared HUD fragment that owns the battery, photo, record and alert widgets. It can be null,
     * which is why almost every update path checks it first. setVideoRecordingGraphicState and
     * onCopilotingChanged are the exceptions.
     */
    private ARGenericHUD genericHUD;
    /**
     * Most siblings are kept only as tag strings and looked up in the center
     * MultiFragmentController each time they are needed. Only genericHUD, joystickController and
     * fixedWingLayer are held as direct references.
     */
    private String videoControllerTag;
    private String joystickControllerTag;
    /**
     * On-screen joystick fragment. Its speed and camera joysticks are compared by identity in
     * onValueChangedInDirection and onPressed, and the gamepad listener routes pitch and roll
     * through its requestPitch/requestRoll.
     */
    private FixedWingJoystickController joystickController;
    private String artificialHorizonTag;
    private String touchControllerTag;
    private String skyControllerLayerTag;
    private String droneRadarTag;

    private String gpsMapControllerTag;
    private String fixedWingLayerTag;
    private FixedWingLayer fixedWingLayer;

    private String cameraControllerTag;
    /**
     * Optional observer that receives every camera move this class sends to the drone, including
     * the values chosen by resetCameraOrientation.
     */
    private ARCameraListener cameraListener;

    /**
     * Receives phone location, distance to drone, altitude and speed. initListeners assigns it
     * from the layer fragment when that layer implements ARGPSListener, which can replace a value
     * set by setARGpsListener.
     */
    private ARGPSListener gpsListener;
    /**
     * Last phone location from SmartLocationManager. It is saved as a Parcelable across
     * recreation, sent as the home position on takeoff and used to compute the distance to the
     * drone.
     */
    private Location mCurrentLocation;
    /**
     * Non-null only while the settings pager is open: ARGenericHUDListenerDidAskForSettings
     * creates it and onSettingsBackPressed clears it. dispatchKeyEvent and mappingActionSettings
     * use its nullness to tell whether settings are showing.
     */
    private FixedWingSettingsViewPager settingsPager;
    /**
     * Minified flight plan map added into R.id.flightPlanMapView. initFlightPlanFragment creates
     * it and releaseFlightPlanFragment removes it, and it exists only while a plan is running, the
     * plan is bought, the mode is not Skycontroller and the GPS map is hidden.
     */
    private ARFlightPlanFragment flightPlanFragment;

    /**
     * Registered in registerReceivers. It hands each dictionary-changed broadcast to
     * onNotificationDictionaryChanged, passing a bundle whose keys name the notifications that
     * changed.
     */
    private final NotificationDictionaryReceiver notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);

    /**
     * ARRouter service bound only in Skycontroller mode. It stays null until onServiceConnected
     * and is set back to null on disconnect, so callers must check it first.
     */
    protected ARRouter router;

    /**
     * Holds the camera field of view and pan/tilt limits copied from the camera settings
     * notification. Its hundred-percent-in-degrees values convert between the normalized [-1, 1]
     * orientation and the angles sent to the drone.
     */
    private CameraHelper cameraHelper = new CameraHelper();
    /**
     * Normalized camera orientation that the camera move thread integrates. The orientation
     * notification and resetCameraOrientation write it on the UI thread, while the move thread
     * writes it from its own loop.
     */
    private float savedCameraPan;
    private float savedCameraTilt;

    // MODELS
    private FixedWingDeviceController deviceController;
    /**
     * Flight plan model loaded from the saved plan in onCreateView. It supplies the waypoints and
     * map info given to the minified flight plan map.
     */
    private FlightPlanDataCenter mDataCenter;
    /**
     * Model of the drone marker. It can exist before the map is ready, so position and yaw
     * received early are kept here and added to the map in onCameraReady or when the drone
     * reconnects.
     */
    private DroneSpacePosition droneSpacePosition;

    /**
     * Raw navigate-home state from the drone. onCreateView resets it to UNAVAILABLE, the
     * notification handler updates it, and requestReturnHome switches on it to choose between
     * start, abort and ignore.
     */
    private int navigateHomeStatus;


    /**
     * True from the moment this HUD starts a photo through the photo record controller.
     * onARMediaRecordControllerStateChange handles photo states only while it is set, and it is
     * cleared on an OK reason or on failure.
     */
    private boolean isTakingPhoto;

    /**
     * Created lazily and reused, so each new flight plan fragment gets the same listener objects
     * from initFlightPlanListeners.
     */
    private OnFlightPlanMapEventListener onFlightPlanMapListener;
    private OnFlightPlanMapClickListener onMapClickListener;

    // flags for flight plan use
    private boolean shouldShowGpsMap; // stores if the user asked to display the GPS map
    private boolean flightPlanIsBought = false; // false by default

    /**
     * Recomputed from the GPS fix notification each time the position block runs. It decides
     * whether the drone marker is added to the flight plan map.
     */
    private boolean gpsFixed = false;


    /**
     * Stores the product's integer value in the fragment arguments. onCreateView reads it back,
     * and the product field keeps its default if the argument is absent.
     */
    public static FixedWingHUD newInstance(ARDISCOVERY_PRODUCT_ENUM product) {
        FixedWingHUD drone3HUD = new FixedWingHUD();
        Bundle args = new Bundle();
        args.putInt("product", product.getValue());
        drone3HUD.setArguments(args);
        return drone3HUD;
    }

    // ==============================================================================================
    // LIFE CYCLE
    // ==============================================================================================

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves only tag strings, the map flag and the location, not fragment references. The
        // fragments themselves survive in their managers and are found again by tag after
        // recreation.
        super.onSaveInstanceState(outState);

        outState.putString(GENERIC_HUD_TAG, genericHUDTag);
        outState.putString(VIDEO_CONTROLLER_TAG, videoControllerTag);
        outState.putString(JOYSTICK_CONTROLLER_TAG, joystickControllerTag);
        outState.putString(FIXED_WING_ARTIFICIAL_HORIZON_TAG, artificialHorizonTag);
        outState.putString(FIXED_WING_GPS_MAP_CONTROLLER_TAG, gpsMapControllerTag);
        outState.putString(FIXED_WING_LAYER_TAG, fixedWingLayerTag);
        outState.putString(FIXED_WING_CAMERA_CONTROLLER_LAYER_TAG, cameraControllerTag);
        outState.putString(TOUCH_CONTROLLER_TAG, touchControllerTag);
        outState.putString(SKYCONTROLLER_LAYER_TAG, skyControllerLayerTag);
        outState.putString(FIXED_WING_RADAR_TAG, droneRadarTag);

        outState.putBoolean(SAVESTATE_SHOULDSHOWGPSMAP, shouldShowGpsMap);
        outState.putParcelable(LOCATION_TAG, mCurrentLocation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args != null) {
            // The current product value is passed as the getInt default, so a missing "product"
            // key leaves the field unchanged.
            product = ARDISCOVERY_PRODUCT_ENUM.getFromValue(args.getInt("product", product.getValue()));
        }

        View rootView = inflater.inflate(R.layout.fixedwinghud, container, false);
        // Null when the activity is absent or not a MainARActivity. Every mapper use checks for
        // that.
        mapper = getARMapper();

        // add error handlers strings
        ARVIDEORECORDCONTROLLER_ERROR_NOTREADY_MESSAGE = ARApplication.getAppContext().getString(R.string.PI100013);
        // These message fields are static, so they are shared by all instances and re-read from
        // the application context on each view creation. The failure handlers read them and they
        // stay null until the first onCreateView. The photo storage-full message reuses the same
        // string resource as the video one.
        ARVIDEORECORDCONTROLLER_ERROR_LOWBATTERY_MESSAGE = ARApplication.getAppContext().getString(R.string.PI100014);
        ARVIDEORECORDCONTROLLER_ERROR_NOSTORAGEMEDIA_MESSAGE = ARApplication.getAppContext().getString(R.string.PI100015);
        ARVIDEORECORDCONTROLLER_ERROR_STORAGEMEDIAFULL_MESSAGE = ARApplication.getAppContext().getString(R.string.PI100016);
        ARVIDEORECORDCONTROLLER_ERROR_LOCKED_MESSAGE = ARApplication.getAppContext().getString(R.string.PI100017);
        ARVIDEORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE = ARApplication.getAppContext().getString(R.string.PI100019);
        ARPHOTORECORDCONTROLLER_ERROR_STORAGEMEDIAFULL_MESSAGE = ARApplication.getAppContext().getString(R.string.PI100016);
        ARPHOTORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE = ARApplication.getAppContext().getString(R.string.PI100001);

        // restore UI materiels
        if (savedInstanceState != null) {
            // Restores the tags set through the setters before the first creation, so lookups by
            // tag work after the system recreates the fragment.
            genericHUDTag = savedInstanceState.getString(GENERIC_HUD_TAG);
            videoControllerTag = savedInstanceState.getString(VIDEO_CONTROLLER_TAG);
            joystickControllerTag = savedInstanceState.getString(JOYSTICK_CONTROLLER_TAG);
            artificialHorizonTag = savedInstanceState.getString(FIXED_WING_ARTIFICIAL_HORIZON_TAG);
            gpsMapControllerTag = savedInstanceState.getString(FIXED_WING_GPS_MAP_CONTROLLER_TAG);
            fixedWingLayerTag = savedInstanceState.getString(FIXED_WING_LAYER_TAG);
            cameraControllerTag = savedInstanceState.getString(FIXED_WING_CAMERA_CONTROLLER_LAYER_TAG);
            touchControllerTag = savedInstanceState.getString(TOUCH_CONTROLLER_TAG);
            skyControllerLayerTag = savedInstanceState.getString(SKYCONTROLLER_LAYER_TAG);
            droneRadarTag = savedInstanceState.getString(FIXED_WING_RADAR_TAG);

            shouldShowGpsMap = savedInstanceState.getBoolean(SAVESTATE_SHOULDSHOWGPSMAP);

            // get objects
            genericHUD = (ARGenericHUD) getParentFragment().getChildFragmentManager().findFragmentByTag(genericHUDTag);
            // Only genericHUD and joystickController are restored as references here. Both are
            // looked up in the parent fragment's child fragment manager, so these siblings must be
            // attached there, not in this fragment's own manager.
            joystickController = (FixedWingJoystickController) getParentFragment().getChildFragmentManager().findFragmentByTag(joystickControllerTag);

            mCurrentLocation = savedInstanceState.getParcelable(LOCATION_TAG);
        }

        // restore the fixed wing layer delegate and alert sound listener
        if (fixedWingLayerTag != null) {
            // Runs both on first creation, when the tag came from setFixedWingLayerTag, and after
            // recreation. Re-attaching the delegate and alert-sound listener makes switch-map
            // presses and alert sounds reach this instance and not a destroyed one.
            fixedWingLayer = (FixedWingLayer) getParentFragment().getChildFragmentManager().findFragmentByTag(fixedWingLayerTag);
            fixedWingLayer.setDelegate(this);
            fixedWingLayer.setAlertSoundPlayerListener(this);
        }

        // May be null when no drone is connected. deviceControllerDidStartReceiver and
        // onDeviceControllerConnected replace it later.
        deviceController = (FixedWingDeviceController) ((MainARActivity) getActivity()).getDeviceController();

        if (deviceController != null && ARCommandsVersion.compareVersions(deviceController.getARCommandsVersion(), "4.0.0.2") == ARCommandsVersion.CompareResult.V2_NEWER) {
            initializeVideoState();
            initializePhotoState();
        }

        navigateHomeStatus = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_UNAVAILABLE.getValue();

        // Passing null makes every section of onNotificationDictionaryChanged run, so the HUD
        // shows the controller's current state at once, not after the next change.
        onNotificationDictionaryChanged(null);

        // Both settings methods post to the UI thread and read shared preferences there, so the
        // joystick layout is applied slightly after this call returns.
        pilotingTypeSettingsChanged();
        leftHandedSettingsChanged();

        if (DeviceUtils.isSkycontroller()) {
            // The thread object is only created here. onResume sets the running flag and starts
            // it.
            initCameraMoveThread();
        }

        if (savedInstanceState == null && deviceController != null) {
            // Sent only on first creation, not on recreation, so the controller is told once per
            // HUD session. ARGenericHUDListenerDidAskForBack sends the matching false.
            deviceController.userEnteredPilotingHud(true);
        }

        if (getARActivity() != null && ((MainARActivity) getARActivity()).getDeviceControllerType() == MainARActivity.ENUM_DEVICE_CONTROLLER_TYPE.DEVICE_CONTROLLER_GAMEPAD){
            // The gamepad listener is installed only when the activity reports a gamepad
            // controller type. onDestroy clears it with setInputDeviceEventListener(null).
            setInputDeviceEventListener();
            Log.d(TAG, "GamePad connected, setInputDeviceEventListener");
        }

        mDataCenter = new FlightPlanDataCenter();
        mDataCenter.refreshPlanWithSavedPlan(null);

        // flightPlanOnGoing may already be true here, because the full dictionary pass above
        // processes the mavlink playing-state notification.
        if (flightPlanShouldBeDisplayed()) {
            initFlightPlanFragment();
        }

        // Must be assigned before onResume, which calls requestLocationUpdates on it, and onPause
        // removes the updates.
        mLocationManager = ((MainARActivity) getARActivity()).getLocationManager();

        return rootView;
    }

    /**
     * Anonymous listener that turns the gamepad's stick state into piloting commands and its
     * buttons into HUD actions. It keeps its own activation and camera state, separate from the
     * mapper path used in Skycontroller mode.
     */
    private void setInputDeviceEventListener() {
        ((MainARActivity) getARActivity()).setInputDeviceEventListener(new InputDeviceEventListener<GamePadInputDeviceState>() {

            private boolean isCommandActived = false;
            // isCommandActived records whether activation true has been sent. isLastValueEmpty
            // records whether the previous event had all sticks centered, which lets the listener
            // delay deactivation by one event.
            private boolean isLastValueEmpty = true;

            // Manage camera controls
            private float cameraTiltValue = 0f;
            private float cameraPanValue = 0f;
            // Camera position in [-1, 1], moved 0.1 per D-pad press. It is not linked to
            // savedCameraPan/savedCameraTilt, so the two camera paths do not see each other's
            // values.
            private float deltaValue = 0.1f;

            @Override
            public boolean dispatchGenericMotionEvent(GamePadInputDeviceState gamePadInputDeviceState) {

                boolean stateHandled = true;
                // If no activity or no device controller, the event is not handled
                if (getActivity() != null && ((MainARActivity) getActivity()).getDeviceController() != null && !isHidden()) {
                    FixedWingDeviceController deviceController = (FixedWingDeviceController) ((MainARActivity) getActivity()).getDeviceController();

                    // Sticks count as centered only when all four axes are under 0.07. Any single
                    // axis beyond that keeps the commands active.
                    boolean centered = Math.abs(gamePadInputDeviceState.getLeftJoystickX()) < COMMAND_ACTIVATION_PRECISION
                            && Math.abs(gamePadInputDeviceState.getLeftJoystickY()) < COMMAND_ACTIVATION_PRECISION
                            && Math.abs(gamePadInputDeviceState.getRightJoystickY()) < COMMAND_ACTIVATION_PRECISION
                            && Math.abs(gamePadInputDeviceState.getRightJoystickX()) < COMMAND_ACTIVATION_PRECISION;


                    // User just started to move command, activate command
                    if (!isCommandActived && (!centered || centered && !isLastValueEmpty)) {
                        // Activation turns on when a stick leaves center. Deactivation needs two
                        // centered events in a row, so a final zero command goes out while
                        // activation is still on. For example, (0.5, 0) activates and sends; (0,
                        // 0) sends zeros and stays active because the last event was not centered;
                        // a second (0, 0) deactivates.
                        deviceController.userCommandsActivationChanged(true);
                        isCommandActived = true;
                    }

                    // All commands -> send to Fixed Wing
                    deviceController.userGazChanged(-gamePadInputDeviceState.getLeftJoystickY());
                    // Stick Y axes are negated because Android reports up as negative. Gaz and yaw
                    // go straight to the controller, while pitch and roll go through
                    // joystickController, which must be set by now.
                    deviceController.userYawChanged(gamePadInputDeviceState.getLeftJoystickX());
                    joystickController.requestPitch(-gamePadInputDeviceState.getRightJoystickY());
                    joystickController.requestRoll(gamePadInputDeviceState.getRightJoystickX());

                    // User just ended to move command and previous command sent, deactivate command
                    if (isCommandActived && centered && isLastValueEmpty) {
                        deviceController.userCommandsActivationChanged(false);
                        isCommandActived = false;
                    }
                    isLastValueEmpty = centered;
                } else {
                    // Returning false here lets the activity pass the event elsewhere when there
                    // is no activity or controller or the HUD is hidden.
                    stateHandled = false;
                }
                return stateHandled;
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                boolean stateHandled = false;

                // If no activity or no device controller, the event is not handled
                final FixedWingDeviceController deviceController = (FixedWingDeviceController) ((MainARActivity) getActivity()).getDeviceController();
                // Action buttons fire on ACTION_UP, so one press triggers once. Camera D-pad moves
                // act on ACTION_DOWN, so the key repeats that Android sends while a key is held
                // step the camera over and over. Key codes not listed leave stateHandled false.
                if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                    if (getARActivity() != null && !isHidden() && (deviceController != null)) {
                        switch (event.getKeyCode()) {
                            // Consumed without any action
                            case KeyEvent.KEYCODE_AT:
                                // KEYCODE_AT is swallowed with no action, so it does not reach
                                // other handlers.
                                stateHandled = true;
                                break;
                            // Take off / landing
                            case KeyEvent.KEYCODE_BUTTON_A:
                                stateHandled = true;
                                requestTakeoffLanding();
                                break;
                            // Flip
                            case KeyEvent.KEYCODE_BUTTON_B:
                                stateHandled = true;
                                requestFlip();
                                break;
                            // Record video
                            case KeyEvent.KEYCODE_BUTTON_C:
                                stateHandled = true;
                                ARGenericHUDListenerDidAskForRecord();
                                break;
                            // Reset camera orientation
                            case KeyEvent.KEYCODE_BUTTON_X:
                                stateHandled = true;
                                resetCameraOrientation();
                                break;
                            // Take picture
                            case KeyEvent.KEYCODE_BUTTON_Y:
                                stateHandled = true;
                                ARGenericHUDListenerDidAskForPhoto();
                                break;
                        }
                    } else {
                        stateHandled = false;
                    }
                } else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN){
                    if (getARActivity() != null && !isHidden() && (deviceController != null)) {
                        // None of these D-pad cases sets stateHandled, so the method returns false
                        // after moving the camera.
                        switch (event.getKeyCode()){
                            case KeyEvent.KEYCODE_DPAD_UP:
                                // Each step is clamped and sent only while there is room to move.
                                // For example, from 0.95 a press gives 1.05, which is clamped to
                                // 1.0, and further presses are skipped until the value drops below
                                // 1.
                                if (cameraTiltValue < 1.f) {
                                    cameraTiltValue += deltaValue;
                                    cameraTiltValue = cameraTiltValue > 1.f ? 1.f : cameraTiltValue;
                                    deviceController.userChangedCameraTilt(cameraTiltValue);
                                }
                                break;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                if (cameraTiltValue > -1.f) {
                                    cameraTiltValue -= deltaValue;
                                    cameraTiltValue = cameraTiltValue < -1.f ? -1.f : cameraTiltValue;
                                    deviceController.userChangedCameraTilt(cameraTiltValue);
                                }
                                break;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                if (cameraPanValue < 1.f) {
                                    cameraPanValue += deltaValue;
                                    cameraPanValue = cameraPanValue > 1.f ? 1.f : cameraPanValue;
                                    deviceController.userChangedCameraPan(cameraPanValue);
                                }
                                break;
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                if (cameraPanValue > -1.f) {
                                    cameraPanValue -= deltaValue;
                                    cameraPanValue = cameraPanValue < -1.f ? -1.f : cameraPanValue;
                                    deviceController.userChangedCameraPan(cameraPanValue);
                                }
                                break;
                        }
                    } else {
                        stateHandled = false;
                    }
                }
                return  stateHandled;
            }
        });
    }


    /**
     * Reapplies both stored piloting preferences on resume, so values written while the HUD was
     * paused take effect.
     */
    private void loadLocalSettings() {
        leftHandedSettingsChanged();
        pilotingTypeSettingsChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The order matters. Receivers are registered before anything can trigger a broadcast, and
        // initListeners sets gpsListener before the full dictionary pass below, which feeds
        // distance, altitude and speed to that listener.
        registerReceivers();
        initListeners();
        mLocationManager.requestLocationUpdates(this);
        loadLocalSettings();
        onNotificationDictionaryChanged(null);

        // router
        if (DeviceUtils.isSkycontroller()) {
            // The router is bound only in Skycontroller mode and unbound in onPause. Its
            // connection sets this fragment as the camera-reset and co-piloting listener.
            bindRouterService();
        }

        if (mapper != null){
            // Makes this fragment the target of mappingAction* and mappingAxis* callbacks until
            // onPause calls removeUser.
            mapper.setUser(this);
        }

        if (getActivity() instanceof MainARActivity){
            ((MainARActivity)getActivity()).setPiloting(true);
        }

        // restore fragments listeners
        MultiFragmentController mfc = getCenterFragmentAsMFC();
        // Re-applies map-or-video visibility and re-attaches the calibration and radar state
        // listeners that onPause removed.
        if (mfc != null) {
            // update gps map / video fragments visibility
            if (gpsMapControllerTag != null) {
                updateGpsMapVisibility(mfc);
            }
            restoreFragmentsListeners(mfc);
        }

        // camera thread
        if (DeviceUtils.isSkycontroller() && !cameraMoveThreadRunning) {
            // A Java Thread can be started only once. onPause clears the flag, the loop exits and
            // the thread ends, so here a terminated thread is replaced through
            // initCameraMoveThread before start. The flag is set first so the new loop's condition
            // holds when it begins.
            cameraMoveThreadRunning = true;
            if (cameraMoveThread != null && cameraMoveThread.getState() == Thread.State.TERMINATED) {
                initCameraMoveThread();
            }
            if (cameraMoveThread != null && !cameraMoveThread.isAlive()) {
                cameraMoveThread.start();
            }
        }
    }

    /**
     * Points the calibration fragments and the radar back at this instance. The calibration tags
     * are the fixed strings used by showCalibrationDialog, and the radar uses droneRadarTag.
     */
    private void restoreFragmentsListeners(@NonNull MultiFragmentController mfc) {
        if (mfc != null) {
            if (mfc.containsFragmentWithTag("CALIBRATION_FIXED_WING_MFC_TAG")) {
                FixedWingCalibrationFragment calibrationFragment = (FixedWingCalibrationFragment)  mfc.getFragmentWithTag("CALIBRATION_FIXED_WING_MFC_TAG");
                calibrationFragment.setCalibrationFragmentStateListener(this);
            }
            if (mfc.containsFragmentWithTag("CALIBRATION_SKY_MFC_TAG")) {
                ARSkyCalibrationFragment skyCalibrationFragment = (ARSkyCalibrationFragment) mfc.getFragmentWithTag("CALIBRATION_SKY_MFC_TAG");
                skyCalibrationFragment.setCalibrationFragmentStateListener(this);
            }
            if (droneRadarTag != null && mfc.containsFragmentWithTag(droneRadarTag)) {
                FixedWingRadar fixedWingRadar = (FixedWingRadar) mfc.getFragmentWithTag(droneRadarTag);
                fixedWingRadar.setCalibrationFragmentStateListener(this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: receivers, mapper user, router binding, piloting flag, fragment
        // listeners, camera thread flag and location updates are all undone.
        unregisterReceivers();

        if (mapper != null) {
            mapper.removeUser();
        }

        // router
        if (DeviceUtils.isSkycontroller()) {
            unbindRouterService();
        }

        if (getActivity() instanceof MainARActivity){
            ((MainARActivity)getActivity()).setPiloting(false);
        }

        // Detaches the listeners so paused or destroyed HUD instances receive no calibration
        // callbacks. restoreFragmentsListeners sets them again on resume.
        removeFragmentsListeners();

        // camera thread
        cameraMoveThreadRunning = false;

        // Clearing cameraMoveThreadRunning just above makes the camera loop end after its current
        // sleep. Removing location updates stops onLocationChanged until the next resume.
        mLocationManager.removeUpdates(this);
    }

    private void removeFragmentsListeners() {
        MultiFragmentController mfc = getCenterFragmentAsMFC();
        if (mfc != null) {
            if (mfc.containsFragmentWithTag("CALIBRATION_FIXED_WING_MFC_TAG")) {
                FixedWingCalibrationFragment calibrationFragment = (FixedWingCalibrationFragment)  mfc.getFragmentWithTag("CALIBRATION_FIXED_WING_MFC_TAG");
                calibrationFragment.setCalibrationFragmentStateListener(null);
            }
            if (mfc.containsFragmentWithTag("CALIBRATION_SKY_MFC_TAG")) {
                ARSkyCalibrationFragment skyCalibrationFragment = (ARSkyCalibrationFragment) mfc.getFragmentWithTag("CALIBRATION_SKY_MFC_TAG");
                skyCalibrationFragment.setCalibrationFragmentStateListener(null);
            }
            if (droneRadarTag != null && mfc.containsFragmentWithTag(droneRadarTag)) {
                FixedWingRadar fixedWingRadar = (FixedWingRadar) mfc.getFragmentWithTag(droneRadarTag);
                fixedWingRadar.setCalibrationFragmentStateListener(null);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Immersive mode is entered once the activity exists and is left again in
        // ARGenericHUDListenerDidAskForBack.
        FullScreenUtils.enterImmersiveMode(getActivity());
    }

    // ==============================================================================================
    // RECEIVERS
    // ==============================================================================================

    private void registerReceivers() {
        // Uses the application context's LocalBroadcastManager; unregisterReceivers gets the same
        // instance so each registration is paired.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ARApplication.getAppContext());

        lbm.registerReceiver(notificationDictionaryReceiver,
                new IntentFilter("DeviceControllerNotificationDictionaryChanged"));

        lbm.registerReceiver(pictureEventReceiver,
                new IntentFilter("ARDrone3DeviceControllerMediaRecordEventPictureEventChangedNotification"));
        lbm.registerReceiver(pictureStateChangedReceiver,
                new IntentFilter("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedNotification"));
        
        lbm.registerReceiver(videoEventReceiver,
                new IntentFilter("ARDrone3DeviceControllerMediaRecordEventVideoEventChangedNotification"));
        // These two lifecycle receivers reset the HUD when the drone controller stops and rewire
        // it when a controller starts.
        lbm.registerReceiver(deviceControllerWillStopReceiver,
                new IntentFilter("DeviceControllerWillStopNotification"));
        lbm.registerReceiver(deviceControllerDidStartReceiver,
                new IntentFilter("DeviceControllerDidStartNotification"));
    }

    private void unregisterReceivers() {
        Log.d(TAG, "unregisterReceivers");

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ARApplication.getAppContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);
        lbm.unregisterReceiver(pictureEventReceiver);
        lbm.unregisterReceiver(pictureStateChangedReceiver);
        lbm.unregisterReceiver(videoEventReceiver);
        lbm.unregisterReceiver(deviceControllerWillStopReceiver);
        lbm.unregisterReceiver(deviceControllerDidStartReceiver);
    }

    /**
     * Chooses the Skycontroller layer or the fixed-wing layer by mode and uses it as gpsListener
     * only if it implements ARGPSListener. If it doesn't, or the center fragment is not a
     * MultiFragmentController, the previous gpsListener stays.
     */
    private void initListeners() {

        MultiFragmentController mfc = getCenterFragmentAsMFC();
        if(mfc != null) {
            ARFragment layerFragment = null;
            if (DeviceUtils.isSkycontroller())
            {
                layerFragment = (ARFragment)getParentFragment().getChildFragmentManager().findFragmentByTag(skyControllerLayerTag);
            } else {
                layerFragment = (ARFragment)getParentFragment().getChildFragmentManager().findFragmentByTag(fixedWingLayerTag);
            }

            if ((layerFragment instanceof ARGPSListener)) {
                gpsListener = (ARGPSListener) (layerFragment);
            }

        }

    }

    public void bindRouterService(){
        // BIND_AUTO_CREATE starts the router service if needed. router stays null until
        // routerConnection.onServiceConnected runs.
        getActivity().bindService(new Intent(getActivity(), ARRouter.class), routerConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindRouterService() {
        getActivity().unbindService(routerConnection);
    }

    @Override
    public boolean onBackPressed() {

        if (DeviceUtils.isSkycontroller()) {
            // Cannot go back to main menu if current configuration is not allowed
            if (deviceController != null && !deviceController.hasProFeature(FixedWingDeviceController.PROFeature.FEATURE_NO_SK_HUD)) {
                displayBackConfirmation(new OnConfirmationListener() {
                    @Override
                    public void onConfirmation() {
                        ARGenericHUDListenerDidAskForBack();
                    }
                });
            }
        } else {
            ARGenericHUDListenerDidAskForBack();
        }

        return true;
    }

    @Override
    public void onDestroy() {

        // remove photo / video record controllers delegates
        if (deviceController != null && ARCommandsVersion.compareVersions(deviceController.getARCommandsVersion(), "4.0.0.2") == ARCommandsVersion.CompareResult.V2_NEWER) {
            FixedWingVideoRecordController videoRecordController = deviceController.getVideoRecordController();
            if (videoRecordController != null) {
                videoRecordController.removeFromDelegates(this);
            }

            FixedWingPhotoRecordController photoRecordController = deviceController.getPhotoRecordController();
            if(photoRecordController != null) {
                photoRecordController.removeFromDelegates(this);
            }

        }

        ((MainARActivity)getARActivity()).setInputDeviceEventListener(null);

        super.onDestroy();
    }

    /**
     * Returns null when there is no activity or it is not a MainARActivity.
     */
    private ARMapping getARMapper() {
        ARMapping mapping = null;
        ARActivity act = getARActivity();
        if (act != null && act instanceof MainARActivity) {
            MainARActivity mact = (MainARActivity) act;
            mapping = mact.getARMapper();
        }
        return mapping;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consumed = false;
        if (DeviceUtils.isSkycontroller() && mapper != null) {
            if ((settingsPager == null || (settingsPager != null && !settingsPager.dispatchKeyEvent(event)))
                  && (event.getAction() == KeyEvent.ACTION_DOWN))
               {
                // ignore the left mini joystick press in settings or calibration so that the dpad_center action comes through
                if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A
                        && (settingsPager != null || getCenterFragmentAsMFC().containsFragmentWithTag("CALIBRATION_FIXED_WING_MFC_TAG"))) {
                    Log.v(TAG, "Left miniJS pressed in settings or calibration, ignoring it to let the dpad_center action come");
                } else { // mapping for interesting keys
                    consumed = mapper.applyKeyMapping(event);
                }
            }
        }
        return consumed ? true : super.dispatchKeyEvent(event);
    }

    public void requestEmergency()
    {
        deviceController.userRequestedEmergency();
    }

    /**
     * Drives the hardware record LED only in Skycontroller mode; elsewhere it does nothing.
     */
    private void updateRecordLED(boolean recordState) {
        if (DeviceUtils.isSkycontroller()) {
            LedsController ledsController = LedsController.getInstance();
            ledsController.setRecordEnabled(recordState);
        }
    }

    public void requestReturnHome() {
        // Works as a toggle. AVAILABLE starts return-home, INPROGRESS aborts it, and UNAVAILABLE
        // only logs. The state comes from the last navigate-home notification.
        switch (ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM.getFromValue(navigateHomeStatus)) {
            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_AVAILABLE:
                deviceController.userRequestedReturnHome(true);
                break;
            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_INPROGRESS:
                Log.i(TAG, "Abort navigate home requested by user");
                deviceController.userRequestedReturnHome(false);
                break;
            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_UNAVAILABLE:
                Log.w(TAG, "Abort : Navigate home return UNAVAILABLE state");
                break;
            default:
                break;
        }
    }

    public void requestTakeoffLanding()
    {
        ARBundle dictionary = deviceController.getNotificationDictionary();

        if (dictionary != null) {
            Bundle notificationBundle = dictionary.getBundle("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification");

            if (notificationBundle != null &&
                    notificationBundle.containsKey("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey")) {
                // A missing state yields the MAX value, which falls to the default branch and only
                // logs.
                flyStateInt = notificationBundle.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey",
                        ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX.getValue());

                switch (ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyStateInt)) {

                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED:
                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDING:
                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY:

                        if (ARCommandsVersion.compareVersions(deviceController.getARCommandsVersion(), "3.1.0.10") == ARCommandsVersion.CompareResult.V2_NEWER)
                        {
                            if (SmartLocationManager.checkAccuracy(mCurrentLocation, 12.0f)) {
                                deviceController.gpsSettingsSetHome(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), 0.);
                            }
                        } else {
                            if (mCurrentLocation != null && mCurrentLocation.hasAccuracy() && mCurrentLocation.getAccuracy() > 0.f)
                            {
                                deviceController.gpsSettingsSendControllerGPS(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), 0., mCurrentLocation.getAccuracy(), -1.);
                            }
                        }
                        // The takeoff is sent whether or not a home position could be sent above.
                        deviceController.userRequestedTakeOff();
                        break;

                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_TAKINGOFF:
                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_FLYING:
                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_HOVERING:
                        deviceController.userRequestedLanding();
                        break;

                    default:
                        Log.w(TAG, "Unknow flying state");
                }
            }
        }
    }

    /**
     * Both buttons are built before the dialog so the click listeners can refer to the final
     * dialog. Positive dismisses and then calls the listener, negative only dismisses, and a touch
     * outside cancels without calling the listener.
     */
    public void displayBackConfirmation(final OnConfirmationListener listener) {
        ARButton negativeButton = new ARButton(getActivity());
        negativeButton.setText(this.getResources().getString(R.string.UT000010).toUpperCase());

        ARButton positiveButton = new ARButton(getActivity());
        positiveButton.setText(this.getResources().getString(R.string.UT000009).toUpperCase());

        ARAlertDialog.Builder builder = new ARAlertDialog.Builder(getActivity());
        builder.setTitle(this.getResources().getString(R.string.UT001007));
        builder.setMessage(this.getResources().getString(R.string.PI100022));
        builder.setNegativeButton(negativeButton);
        builder.setPositiveButton(positiveButton);

        final ARAlertDialog dialog = builder.create();

        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onConfirmation();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (getActivity() != null && mapper != null) {
            // applyAllAxisMappings fires the mappingAxis* callbacks for this input device, which
            // update the roll and pitch activity flags. When it reports that mappings were
            // applied, activation is recomputed from those flags. The event always continues to
            // the superclass.
            if (mapper.applyAllAxisMappings(event.getDeviceId())) {
                setCommandActivation();
            }
        }
        return super.dispatchGenericMotionEvent(event);
    }

    // ==============================================================================================
    // GAMEPAD RELATED STUFF
    // ==============================================================================================

    private boolean cameraMoveThreadRunning;
    /**
     * Replaced by initCameraMoveThread whenever the previous instance has terminated.
     * cameraMoveThreadRunning is the only signal that stops its loop.
     */
    private Thread cameraMoveThread;

    /**
     * Latest mapped camera axis values. mappingAxisCameraPan/Tilt write them and each pass of the
     * camera loop reads them. The orientation notification also checks them for exact zero before
     * overwriting the saved orientation.
     */
    private float gamepadCameraTiltInc = 0.f;
    private float gamepadCameraPanInc = 0.f;

    /**
     * flightPlanReady becomes true in onCameraReady and gates drone position updates on the
     * minimap. flightPlanOnGoing follows the mavlink playing state, and a paused plan still counts
     * as ongoing.
     */
    private boolean flightPlanReady = false;
    private boolean flightPlanOnGoing = false;

    /**
     * Default product, replaced in onCreateView by the "product" argument when present. It is
     * passed to the settings pager and to ProductCharacteristicsFactory.
     */
    private ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE;


    private void initCameraMoveThread() {
        // Each 40 ms pass reads both increments once, so both come from the same moment. A tilt
        // value of 0.5 passes the dead zone and lowers savedCameraTilt by 0.8*0.5/70 ≈ 0.0057; the
        // subtraction makes tilt move opposite to pan. Values are clamped to [-1, 1] and scaled to
        // degrees, and both angles are sent whenever either axis moved.
        cameraMoveThread = new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "starting camera move thread loop");
                while (DeviceUtils.isSkycontroller() && cameraMoveThreadRunning) {
                    float tiltInc = gamepadCameraTiltInc;
                    float panInc = gamepadCameraPanInc;

                    boolean tiltCamera = false;
                    if (Math.abs(tiltInc) > CAMERA_DEAD_ZONE) {
                        savedCameraTilt -= CAMERA_MOVES_REDUCTION_FACTOR * tiltInc / 70.f;
                        tiltCamera = true;
                    }

                    boolean panCamera = false;
                    if (Math.abs(panInc) > CAMERA_DEAD_ZONE) {
                        savedCameraPan += CAMERA_MOVES_REDUCTION_FACTOR * panInc / 50.f;
                        panCamera = true;
                    }

                    if (tiltCamera || panCamera) {
                        // clamp values
                        savedCameraTilt = Math.max(savedCameraTilt, -1.f);
                        savedCameraTilt = Math.min(savedCameraTilt, 1.f);
                        savedCameraPan = Math.max(savedCameraPan, -1.f);
                        savedCameraPan = Math.min(savedCameraPan, 1.f);

                        float tilt = savedCameraTilt * cameraHelper.tiltHundredPercentInDeg();
                        deviceController.userChangedCameraTilt(tilt);

                        float pan = savedCameraPan * cameraHelper.panHundredPercentInDeg();
                        deviceController.userChangedCameraPan(pan);
                    }

                    try {
                        Thread.sleep(TIME_WAIT_CHANGE_CAMERA);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "camera move thread loop stopped");
            }
        };
    }

    // ==============================================================================================
    // SETTERS / GETTERS
    // ==============================================================================================

    public void setGenericHUD(ARGenericHUD genericHUD) {
        this.genericHUD = genericHUD;
    }

    public void setGenericHUDTag(String genericHUDTag) {
        this.genericHUDTag = genericHUDTag;
    }

    public void setVideoControllerTag(String videoControllerTag) {
        this.videoControllerTag = videoControllerTag;
    }

    public void setJoystickController(FixedWingJoystickController joystickController) {
        this.joystickController = joystickController;
    }

    public void setJoystickControllerTag(String joystickControllerTag) {
        this.joystickControllerTag = joystickControllerTag;
    }

    public void setArtificialHorizonTag(String artificialHorizonTag) {
        this.artificialHorizonTag = artificialHorizonTag;
    }

    public void setTouchControllerTag(String arTouchControllerTag) {
        this.touchControllerTag = arTouchControllerTag;
    }

    public void setGpsMapControllerTag(String tag) {
        this.gpsMapControllerTag = tag;
    }

    public void setFixedWingLayerTag(String fixedWingLayerTag) {
        // onCreateView uses this tag to find the layer and set its delegate, so it has to be set
        // before the view is created.
        this.fixedWingLayerTag = fixedWingLayerTag;
    }

    public void setCameraControllerTag(String cameraControllerTag) { this.cameraControllerTag = cameraControllerTag; }

    public void setSkyControllerLayerTag(String skyControllerLayerTag) { this.skyControllerLayerTag = skyControllerLayerTag; }

    public void setDroneRadarTag(String droneRadarTag) { this.droneRadarTag = droneRadarTag; }

    protected boolean setCommandActivation() {
        // Activation depends only on the roll and pitch flags set by mappingAxisRoll/Pitch; gaz
        // and yaw never count. For example, roll 0.0 and pitch 0.3 give active = true.
        boolean active = gamepadRollActive || gamepadPitchActive;
        deviceController.userCommandsActivationChanged(active);
        return active;
    }

    // ==============================================================================================
    // ARGENERICHUD LISTENER
    // ==============================================================================================

    @Override
    public boolean ARGenericHUDListenerShouldDisplaySettings()
    {
        // Each ShouldDisplay method returns false in Skycontroller mode and true otherwise. In
        // that mode the same actions are reached through the mappingAction* callbacks.
        return !DeviceUtils.isSkycontroller();
    }

    @Override
    public boolean ARGenericHUDListenerShouldDisplayBack()
    {
        return !DeviceUtils.isSkycontroller();
    }

    @Override
    public boolean ARGenericHUDListenerShouldDisplayPhoto()
    {
        return !DeviceUtils.isSkycontroller();
    }

    @Override
    public boolean ARGenericHUDListenerShouldDisplayRecord()
    {
        return !DeviceUtils.isSkycontroller();
    }

    @Override
    public boolean ARGenericHUDListenerShouldDisplayBattery()
    {
        return !DeviceUtils.isSkycontroller();
    }

    @Override
    public boolean ARGenericHUDListenerShouldDisplayBottomBar()
    {
        return !DeviceUtils.isSkycontroller();
    }

    /**
     * Static strings assigned in onCreateView; they stay null until the first view is created.
     */
    static private String ARPHOTORECORDCONTROLLER_ERROR_STORAGEMEDIAFULL_MESSAGE;
    static private String ARPHOTORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE;

    static private String ARVIDEORECORDCONTROLLER_ERROR_NOTREADY_MESSAGE;
    static private String ARVIDEORECORDCONTROLLER_ERROR_LOWBATTERY_MESSAGE;
    static private String ARVIDEORECORDCONTROLLER_ERROR_NOSTORAGEMEDIA_MESSAGE;
    static private String ARVIDEORECORDCONTROLLER_ERROR_STORAGEMEDIAFULL_MESSAGE;
    static private String ARVIDEORECORDCONTROLLER_ERROR_LOCKED_MESSAGE;
    static private String ARVIDEORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE;

    @Override
    public void ARGenericHUDListenerDidAskForSettings()
    {
        // hasSkyController is true when the activity reports a Skycontroller controller or when
        // running in Skycontroller mode. The pager is inserted into the center controller and
        // every HUD sibling plus this fragment is hidden, and onSettingsBackPressed reverses this.
        // The flight plan minimap is released because it would otherwise stay visible over the
        // settings.
        final MainARActivity activity = (MainARActivity) getActivity();

        boolean hasSkyController = (activity != null && activity.getSkyControllerDeviceController() != null) || DeviceUtils.isSkycontroller();

        settingsPager = FixedWingSettingsViewPager.newInstance(product, hasSkyController);
        settingsPager.setFixedWingHudFragmentTag(getMfcTag());
        Log.d("DEBUGDEBUG", "HUD MFCTAG = " + getMfcTag());
        settingsPager.setSettingsActionListener(this);

        MultiFragmentController mfc = getCenterFragmentAsMFC();

        if (mfc != null) {
            mfc.insertFragment(settingsPager);

            mfc.hideFragmentWithTag(joystickControllerTag);
            mfc.hideFragmentWithTag(artificialHorizonTag);
            mfc.hideFragmentWithTag(genericHUDTag);
            mfc.hideFragmentWithTag(fixedWingLayerTag);
            mfc.hideFragmentWithTag(droneRadarTag);
            mfc.hideFragmentWithTag(skyControllerLayerTag);
            mfc.hideFragmentWithTag(getMfcTag());
        }

        releaseFlightPlanFragment();
    }

    private void updateGpsMapVisibility(MultiFragmentController mfc) {
        // make the emergency button opaque while the gps map is shown
        if (mfc != null && mfc.isAdded()) {
            FixedWingLayer fixedWingLayer = (FixedWingLayer) mfc.getFragmentWithTag(fixedWingLayerTag);
            if (fixedWingLayer != null) {
                fixedWingLayer.setEmergencyButtonOpaque(shouldShowGpsMap);
            }

            if (shouldShowGpsMap) {
                ((FixedWingGpsMapController) mfc.getFragmentWithTag(gpsMapControllerTag)).requestBoundsUpdate();

                mfc.hideFragmentWithTag(videoControllerTag);
                mfc.showFragmentWithTag(gpsMapControllerTag);

                releaseFlightPlanFragment();
            } else {
                mfc.hideFragmentWithTag(gpsMapControllerTag);
                mfc.showFragmentWithTag(videoControllerTag);

                if (flightPlanShouldBeDisplayed()) {
                    initFlightPlanFragment();
                }
            }
        }

    }

    private boolean flightPlanShouldBeDisplayed() {
        // Both the mavlink plan-running state and the purchase flag must be true; either one alone
        // keeps the minimap away.
        return flightPlanOnGoing && flightPlanIsBought;
    }

    private void initFlightPlanFragment() {

        if (DeviceUtils.isSkycontroller() == false && flightPlanFragment == null) {
            flightPlanFragment = new ARFlightPlanFragment();
            flightPlanFragment.setObjectUpdateListener(new FlightPlanObjectUpdateNeededListener());
            flightPlanFragment.setFlightPlanIsMinified(true);
            flightPlanFragment.setGesturesEnabled(false);

            getChildFragmentManager().beginTransaction().add(R.id.flightPlanMapView, flightPlanFragment).commit();

            initFlightPlanListeners();
        }
    }

    private void releaseFlightPlanFragment() {
        // Removes the fragment and drops its click listener. The reference is set to null so
        // initFlightPlanFragment can build a new one, while droneSpacePosition is kept so the next
        // map can show the drone again.
        if (flightPlanFragment != null) {
            getChildFragmentManager().beginTransaction().remove(flightPlanFragment).commit();
            flightPlanFragment.setOnMapSpecialClickListener(null);
            flightPlanFragment = null;
        }
    }

    private void updateFlightPlanVisibility() {
        // Shows the minimap only when a plan should be displayed and the GPS map fragment exists
        // and is hidden. An existing fragment is just redrawn; in every other case it is released.
        ARActivity activity = getARActivity();
        if (activity instanceof MainARActivity) {
            ARFragment centerFragment = activity.getCenterFragment();
            if (centerFragment instanceof MultiFragmentController) {
                MultiFragmentController mfc = (MultiFragmentController) centerFragment;
                Fragment gpsMapController = mfc.getFragmentWithTag(gpsMapControllerTag);

                if (flightPlanShouldBeDisplayed() && gpsMapController != null && gpsMapController.isHidden()) {
                    if (flightPlanFragment == null) {
                        initFlightPlanFragment();
                    } else {
                        flightPlanFragment.requestDraw();
                    }
                } else {
                    releaseFlightPlanFragment();
                }
            }
        }
    }

    private void initializeVideoState()
    {
        FixedWingVideoRecordController videoRecordController = deviceController.getVideoRecordController();

        if (videoRecordController != null) {
            videoRecordController.addDelegate(this);
            onARMediaRecordControllerStateChange(videoRecordController, videoRecordController.getState());
        }
    }


    private void initializePhotoState() {
        // The replayed photo state is applied only while isTakingPhoto is true, so on first entry
        // it usually leaves the photo button as it is.
        FixedWingPhotoRecordController photoRecordController = deviceController.getPhotoRecordController();
        if (photoRecordController != null) {
            photoRecordController.addDelegate(this);
            onARMediaRecordControllerStateChange(photoRecordController, photoRecordController.getState());
        }
    }

    private void setVideoRecordingGraphicState(boolean enableRecord, boolean recordingInProgress, boolean updateLed) {
        // Sets the record button's enabled state, its recording indicator and the record LED
        // together. genericHUD is not checked here, so callers check it first.
        genericHUD.setEnableRecord(enableRecord);
        genericHUD.setRecordingInProgress(recordingInProgress);
        updateRecordLED(updateLed);
    }

    // ==============================================================================================
    // FRAGMENT STUFF
    // ==============================================================================================

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // update visibility of the gps map frame / video background
        if (gpsMapControllerTag != null) {
            // Applies the restored map-or-video choice as soon as the view exists, but only when a
            // GPS map tag was set.
            updateGpsMapVisibility(getCenterFragmentAsMFC());
        }

        super.onViewCreated(view, savedInstanceState);
    }


    // ==============================================================================================
    // ARGENERICHUD STUFF
    // ==============================================================================================
    @Override
    public void ARGenericHUDListenerDidAskForBack() {

        // Runs only with a connected controller. When LANDED or EMERGENCY, an open recording is
        // closed in the HUD and the last media state saved. When LANDED with auto-record off,
        // recording is stopped through the record controller or the V2 command. The controller is
        // then told the user left the piloting HUD. The LED, the welcome screen and leaving
        // immersive mode happen whether or not a controller exists.
        if (deviceController != null) {

            // getFlyingState returns MAX when no state is known, which matches neither of the
            // checks below, so no media is stopped.
            final ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyingState = getFlyingState();

            if(genericHUD != null) {

                if (flyingState == ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED ||
                        flyingState == ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY ) {

                    if (genericHUD.isRecordingInProgress()) {
                        genericHUD.onVideoRecorded();
                    }

                    Log.d(TAG, "Back pressed: saving last media state");
                    genericHUD.saveLastMediaSavedState();
                }
            }

            if (flyingState == ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED
                    && getAutoRecordSettingValue() == false) {

                if (ARCommandsVersion.compareVersions(deviceController.getARCommandsVersion(), "4.0.0.2") == ARCommandsVersion.CompareResult.V2_NEWER) {
                    FixedWingVideoRecordController videoRecordController = deviceController.getVideoRecordController();

                    if (videoRecordController != null) {
                        Log.d(TAG, "Back pressed: stopping video");
                        videoRecordController.stopRecording();
                    }
                } else {
                    Log.d(TAG, "Back pressed: stopping video v2");
                    deviceController.userRequestRecordVideoV2Stop();
                }
            }

            deviceController.userEnteredPilotingHud(false);
        }

        updateRecordLED(false);

        Activity activity = getActivity();
        if (activity instanceof MainARActivity) {
            ((MainARActivity) activity).displayDefaultWelcome();
        }

        FullScreenUtils.exitImmersiveMode(getActivity());
    }

    @Override
    public void ARGenericHUDListenerDidAskForPhoto() {

        // On the record-controller path isTakingPhoto is set before starting, so the following
        // state changes are handled. The older path sends the V2 picture command, and its results
        // arrive through the picture event and state broadcasts.
        if (deviceController != null) {

            if (ARCommandsVersion.compareVersions(deviceController.getARCommandsVersion(), "4.0.0.2") == ARCommandsVersion.CompareResult.V2_NEWER) {
                FixedWingPhotoRecordController photoRecordController = deviceController.getPhotoRecordController();

                if (photoRecordController != null) {
                    isTakingPhoto = true;
                    photoRecordController.startRecording();
                }
            } else {
                deviceController.userRequestRecordPictureV2();
            }
        }
    }

    @Override
    public void ARGenericHUDListenerDidAskForRecord() {

        // The record-controller path treats AVAILABLE and UNAVAILABLE as idle and starts
        // recording; any other state stops it. The older path toggles on the V2 dictionary state:
        // STARTED stops, STOPPED starts, and NOTAVAILABLE only logs. A missing state key reads as
        // 0 through Bundle.getInt.
        if (deviceController != null) {

            if (ARCommandsVersion.compareVersions(deviceController.getARCommandsVersion(), "4.0.0.2") == ARCommandsVersion.CompareResult.V2_NEWER) {

                FixedWingVideoRecordController videoRecordController = deviceController.getVideoRecordController();

                if (null != videoRecordController) {
                    if (videoRecordController.getState() == ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_AVAILABLE
                            || videoRecordController.getState() == ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE) {
                        videoRecordController.startRecording();
                    } else {
                        videoRecordController.stopRecording();
                    }
                }

            } else {

                ARBundle dictionary = deviceController.getNotificationDictionary();

                if (dictionary != null) {
                    Bundle notificationBundle = dictionary.getBundle("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedV2Notification");

                    if (notificationBundle != null) {
                        int recordingState = notificationBundle.getInt("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedV2NotificationStateKey");

                        switch (ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM.getFromValue(recordingState)) {

                            case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_STARTED:
                                deviceController.userRequestRecordVideoV2Stop();
                                break;

                            case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_STOPPED:
                                deviceController.userRequestRecordVideoV2Start();
                                break;

                            case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_NOTAVAILABLE:
                                Log.d(TAG, "video media record not available");
                                break;

                            default:
                                Log.w(TAG, "recording video state not known");
                        }
                    }
                }
            }
        }
    }

    // ==============================================================================================
    // JOYSTICK LISTENER
    // ==============================================================================================

    private boolean gamepadRollActive = false;
    /**
     * gamepadRollActive and gamepadPitchActive are set by mappingAxisRoll/mappingAxisPitch and
     * combined by setCommandActivation after each generic motion event.
     */
    private boolean gamepadPitchActive = false;

    @Override
    public void onValueChangedInDirection(ARJoystick joystick, float percentValue, ARJoystick.eARJOYSTICK_DIRECTION direction) {
        if (deviceController != null) {
            if(joystick == joystickController.getSpeedJoystick()) {
                switch (direction){
                    case ARJOYSTICK_DIRECTION_VERTICAL:
                        deviceController.userGazChanged(percentValue);
                        break;

                    case ARJOYSTICK_DIRECTION_HORIZONTAL:
                        deviceController.userYawChanged(percentValue);
                        break;
                }
            } else if (joystick == joystickController.getCameraJoystick()) {
                switch (direction) {
                    case ARJOYSTICK_DIRECTION_VERTICAL:
                        deviceController.userChangedCameraTilt(percentValue);
                        break;

                    case ARJOYSTICK_DIRECTION_HORIZONTAL:
                        deviceController.userChangedCameraPan(percentValue);
                        break;
                }
            }
        }
    }

    @Override
    public void onPressed(ARJoystick joystick, boolean pressed) {
        if (deviceController != null) {
            if(joystick == joystickController.getSpeedJoystick()) {
                deviceController.userCommandsActivationChanged(pressed);
            } else if (joystick == joystickController.getCameraJoystick()) {

            }
        }
    }

    // ==============================================================================================
    // FIXED WING LAYER DELEGATE
    // ==============================================================================================

    @Override
    public void fixedWingLayerSwitchMapButtonPressed() {
        // Flips the map-or-video choice and applies it at once. The flag is saved in
        // onSaveInstanceState.
        shouldShowGpsMap = !shouldShowGpsMap;
        updateGpsMapVisibility(getCenterFragmentAsMFC());
    }

    /**
     * Lets the Skycontroller layer ask this HUD to play alert sounds, just as the fixed-wing layer
     * does through setAlertSoundPlayerListener in onCreateView.
     */
    public void setSkyControllerAlertSoundPlayerListener(FixedWingSkyControllerLayer drone3SkyControllerLayer) {
        if (drone3SkyControllerLayer != null) {
            drone3SkyControllerLayer.setAlertSoundPlayerListener(this);
        }
    }

    // ==============================================================================================
    // NOTIFICATION DICTIONARY RECEIVER DELEGATE
    // ==============================================================================================
    private int flyStateInt;

    @Override
    public void onNotificationDictionaryChanged(Bundle bundle)
    {
        final Activity activity = getActivity();

        if (activity == null || deviceController == null) return;

        ARBundle incomingBundle = deviceController.getNotificationDictionary();
        String message = null;

        if (bundle == null || bundle.containsKey("DeviceControllerCommonStateBatteryStateChangedNotification")) {

            Bundle notificationBundle = incomingBundle.getBundle("DeviceControllerCommonStateBatteryStateChangedNotification");

            if (notificationBundle != null) {

                // Battery percent is stored as a byte and defaults to 0 when absent.
                int batteryLevel = notificationBundle.getByte("DeviceControllerCommonStateBatteryStateChangedNotificationPercentKey", (byte) 0);

                if (genericHUD != null) {
                    genericHUD.setBatteryLevel(batteryLevel);
                }
            }
        }

        if (bundle == null || bundle.containsKey("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotification")) {

            Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotification");

            if (notificationBundle != null &&
                    ARCommandsVersion.compareVersions(deviceController.getARCommandsVersion(), "4.0.0.2") == ARCommandsVersion.CompareResult.V2_NEWER) {

                int recording = notificationBundle.getInt("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotificationStateKey");
                if (DeviceUtils.isSkycontroller()) {
                    switch (ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM.getFromValue(recording)) {

                        case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_STARTED:
                            updateRecordLED(true);
                            break;

                        case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_FAILED:
                            updateRecordLED(false);
                            Log.e(TAG, "failed to start record");
                            break;

                        case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_STOPPED:
                            updateRecordLED(false);
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        if (bundle == null || bundle.containsKey("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedV2Notification")) {

            // The V2 video state is handled by updateVideoRecordStateV2, which drives either the
            // LED or the HUD buttons by mode.
            updateVideoRecordStateV2(incomingBundle);
        }

        if (bundle == null || bundle.containsKey("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification")) {

            Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification");

            if (notificationBundle != null) {

                // A missing state yields MAX, which falls through without setting a message. NONE
                // sets an empty string, and that string is passed to displayAlertMessage.
                int alertStateInt = notificationBundle.getInt("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotificationStateKey", ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_MAX.getValue());

                switch (ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.getFromValue(alertStateInt)) {

                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_USER:
                        message = getResources().getString(R.string.PI100003);
                        break;

                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_CUT_OUT:
                        message = getResources().getString(R.string.PI100004);
                        break;

                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_CRITICAL_BATTERY:
                        message = getResources().getString(R.string.PI100005);
                        break;

                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_LOW_BATTERY:
                        message = getResources().getString(R.string.PI100006);
                        break;

                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_TOO_MUCH_ANGLE:
                        message = getResources().getString(R.string.PI100024);
                        break;

                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_NONE:
                        message = "";
                        break;

                    default:
                        break;
                }

                Log.w(TAG, "Alert: " + message);

                if (genericHUD != null) {
                    genericHUD.displayAlertMessage(message, 0);
                }
            }
        }

        if (bundle == null || bundle.containsKey("ARDrone3DeviceControllerSettingsStateMotorErrorStateChangedNotification")) {
            ARBundle deviceControllerDictionary = deviceController.getNotificationDictionary();
            Bundle notificationBundle = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerSettingsStateMotorErrorStateChangedNotification");
            if (notificationBundle != null)
            {
                // The motor id byte is masked to its unsigned value 0 to 255. Only a non-zero
                // error enum value produces an alert, formatted with that numeric value.
                int motorId = notificationBundle.getByte("ARDrone3DeviceControllerSettingsStateMotorErrorStateChangedNotificationMotorIdsKey") & 0xFF;
                ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ENUM error = ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ENUM.getFromValue(notificationBundle.getInt("ARDrone3DeviceControllerSettingsStateMotorErrorStateChangedNotificationMotorErrorKey"));
                if (error.getValue() != 0)
                {
                    if (genericHUD != null) {
                        genericHUD.displayAlertMessage(String.format(getResources().getString(R.string.PI005025), (error.getValue())), 0);
                    }
                }
            }
        }

        if (bundle == null || bundle.containsKey("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedV2Notification")) {
            Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedV2Notification");

            if (notificationBundle != null) {
                int recordingPictureStateInt = notificationBundle.getInt("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedV2NotificationStateKey", ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_MAX.getValue());

                switch (ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM.getFromValue(recordingPictureStateInt)) {
                    case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_READY:
                        if (genericHUD != null) { genericHUD.setEnablePhoto(true); }
                        break;

                    case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_BUSY:
                        if (genericHUD != null) { genericHUD.setEnablePhoto(false); }
                        break;

                    case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_NOTAVAILABLE:
                        if (genericHUD != null) { genericHUD.setEnablePhoto(false); }
                        break;

                    default:
                        Log.w(TAG, "recording picture State not known");
                        break;
                }
            }
        }

        if (bundle == null || bundle.containsKey("ARDrone3DeviceControllerPictureSettingsStateTimelapseChangedNotification")) {
            // The timelapse section fetches the controller from the activity again into a local
            // variable; a non-zero enabled byte turns the HUD's timelapse mode on.
            FixedWingDeviceController deviceController = (FixedWingDeviceController) ((MainARActivity) activity).getDeviceController();
            if (deviceController != null) {
                ARBundle deviceControllerDictionary = deviceController.getNotificationDictionary();
                Bundle notificationBundle = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerPictureSettingsStateTimelapseChangedNotification");
                if (notificationBundle != null)
                {
                    boolean timelapseEnabled = notificationBundle.getByte("ARDrone3DeviceControllerPictureSettingsStateTimelapseChangedNotificationEnabledKey") != 0;
                    if (genericHUD != null) {
                        genericHUD.setTimelapseMode(timelapseEnabled);
                    }
                }
            }
        }

        if (bundle == null || bundle.containsKey("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotification")) {
            Log.d(TAG, "dictionnary = [" + bundle + "]");
            Bundle calibrationRequiredBundle = incomingBundle.getBundle("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotification");
            if(calibrationRequiredBundle != null)
            {
                final MultiFragmentController mfc = getCenterFragmentAsMFC();

                boolean calibrationRequired = (calibrationRequiredBundle.getByte("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotificationRequiredKey") != 0);
                Log.d(TAG, "calibration required=" + calibrationRequired);
                // The dialog is shown when calibration is required, the mode is not Skycontroller
                // or HDMI is plugged, a center controller exists, and no fixed-wing calibration
                // fragment is already open. When calibration is no longer required the dialog is
                // hidden on the UI thread.
                if (calibrationRequired && ((!DeviceUtils.isSkycontroller()) || (DeviceUtils.isSkycontroller() && DeviceUtils.isHDMIPlugged()))
                        && mfc != null && !mfc.containsFragmentWithTag("CALIBRATION_FIXED_WING_MFC_TAG"))
                {
                    showCalibrationDialog();
                } else if (!calibrationRequired) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideCalibrationDialog();
                        }
                    });
                }
            }
        }


        if (bundle == null || bundle.containsKey("ARDrone3DeviceControllerCameraStateOrientationNotification")) {
            Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerCameraStateOrientationNotification");
            if(notificationBundle != null)
            {
                // Pan and tilt arrive as bytes in degrees and are divided by the full-range angle
                // to get the normalized [-1, 1] orientation. For example, a pan of 40 with a full
                // range of 80 gives 0.5. The values are applied only when both gamepad camera axes
                // are exactly 0, so drone reports don't override a gamepad move in progress.
                final int cameraPan = notificationBundle.getByte("ARDrone3DeviceControllerCameraStateOrientationNotificationPanKey", (byte) 0);
                final int cameraTilt = notificationBundle.getByte("ARDrone3DeviceControllerCameraStateOrientationNotificationTiltKey", (byte) 0);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (gamepadCameraTiltInc == 0 && gamepadCameraPanInc == 0) {
                            savedCameraPan = (float)cameraPan / cameraHelper.panHundredPercentInDeg();
                            savedCameraTilt = (float)cameraTilt / cameraHelper.tiltHundredPercentInDeg();

                            savedCameraTilt = Math.max(savedCameraTilt, -1.f);
                            savedCameraTilt = Math.min(savedCameraTilt, 1.f);
                            savedCameraPan = Math.max(savedCameraPan, -1.f);
                            savedCameraPan = Math.min(savedCameraPan, 1.f);
                        }
                    }
                });
            }
        }

        if (bundle == null || bundle.containsKey("DeviceControllerCameraSettingsStateCameraSettingsChangedNotification")) {
            Bundle notificationBundle = incomingBundle.getBundle("DeviceControllerCameraSettingsStateCameraSettingsChangedNotification");
            if(notificationBundle != null)
            {
                final float fov = notificationBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationFovKey");
                final float panMin = notificationBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationPanMinKey");
                final float panMax = notificationBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationPanMaxKey");
                final float tiltMin = notificationBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationTiltMinKey");
                final float tiltMax = notificationBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationTiltMaxKey");

                // The camera limits are copied on the UI thread, where the orientation conversion
                // above also reads them.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cameraHelper.fov = fov;
                        cameraHelper.panMin = panMin;
                        cameraHelper.panMax = panMax;
                        cameraHelper.tiltMin = tiltMin;
                        cameraHelper.tiltMax = tiltMax;
                    }
                });
            }
        }

        // Needs a gpsListener. It is triggered by the position notification key but reads the GPS
        // fix notification too, and the drone counts as fixed only when that byte is exactly 1.
        if (gpsListener != null && (bundle == null || bundle.containsKey("ARDrone3DeviceControllerPilotingStatePositionChangedNotification"))) {

            Bundle gpsNotificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotification");

            gpsFixed = false;
            if (gpsNotificationBundle != null) {
                gpsFixed = (gpsNotificationBundle.getByte("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotificationFixedKey", (byte) 0) == 1);
            }

            if (gpsFixed) {
                Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStatePositionChangedNotification");

                if (notificationBundle != null) {

                    float lat = (float) notificationBundle.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationLatitudeKey", DEFAULT_GPS_VALUE);
                    float lng = (float) notificationBundle.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationLongitudeKey", DEFAULT_GPS_VALUE);
                    // Latitude and longitude are cast to float and altitude is truncated to int
                    // before use.
                    int alt = (int) notificationBundle.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationAltitudeKey", DEFAULT_GPS_VALUE);

                    // The minimap drone is updated only after the map's camera is ready.
                    if (flightPlanFragment != null && flightPlanReady) {
                        updateFlightPlanDronePosition(lat, lng, alt);
                    }

                    // Distance in whole meters from Location.distanceTo, reported only when both
                    // drone coordinates are real and the phone location passes the 12.0f accuracy
                    // check.
                    if (lat != DEFAULT_GPS_VALUE && lng != DEFAULT_GPS_VALUE && gpsListener != null) {
                        Location droneLocation = new Location("Drone location");
                        droneLocation.setLatitude(lat);
                        droneLocation.setLongitude(lng);

                        if (SmartLocationManager.checkAccuracy(mCurrentLocation, 12.0f)) {
                            int distance = (int)(mCurrentLocation.distanceTo(droneLocation));
                            gpsListener.onDistanceToDroneChanged(distance);
                        }
                    }
                }

            } else {
                // -1 tells the listener the distance is unknown, and the drone is removed from the
                // minimap while the drone has no fix.
                gpsListener.onDistanceToDroneChanged(-1.f);

                if (flightPlanFragment != null) {
                    flightPlanFragment.removeDrone();
                }
            }

            // Yaw is updated only on incremental position notifications, not on a full refresh.
            // The attitude yaw is converted from radians to degrees and negated before drawing.
            if (gpsFixed && flightPlanFragment != null &&
                    bundle != null && bundle.containsKey("ARDrone3DeviceControllerPilotingStatePositionChangedNotification")) {
                Bundle attitudeDict = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotification");
                if (attitudeDict != null) {

                    float yaw = (float) -Math.toDegrees(attitudeDict.getFloat("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotificationYawKey"));
                    updateFlightPlanDroneYaw(yaw);
                }
            }
        }

        if (bundle == null || bundle.containsKey("ARDrone3DeviceControllerPilotingStateAltitudeChangedNotification")) {
            Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateAltitudeChangedNotification");

            if (notificationBundle != null) {

                float alt = (float) notificationBundle.getDouble("ARDrone3DeviceControllerPilotingStateAltitudeChangedNotificationAltitudeKey", DEFAULT_GPS_VALUE);

                // Altitude is forwarded only when present, meaning it differs from
                // DEFAULT_GPS_VALUE.
                if (alt != DEFAULT_GPS_VALUE && gpsListener != null) {
                    gpsListener.onDroneAltitudeChanged(alt);
                }
            }
        }

        if (bundle == null || bundle.containsKey("ARDrone3DeviceControllerPilotingStateSpeedChangedNotification")) {
            Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateSpeedChangedNotification");

            if (notificationBundle != null) {

                float speedX = notificationBundle.getFloat("ARDrone3DeviceControllerPilotingStateSpeedChangedNotificationSpeedXKey", 0.f);
                float speedY = notificationBundle.getFloat("ARDrone3DeviceControllerPilotingStateSpeedChangedNotificationSpeedYKey", 0.f);
                float speedZ = notificationBundle.getFloat("ARDrone3DeviceControllerPilotingStateSpeedChangedNotificationSpeedZKey", 0.f);

                if (gpsListener != null) {
                    // Ground speed is the length of the velocity vector; for example (3, 4, 0)
                    // gives 5.
                    float speed = (float) Math.sqrt(Math.pow(speedX, 2) + Math.pow(speedY, 2) + Math.pow(speedZ, 2));

                    gpsListener.onDroneSpeedChanged(speed);
                }
            }
        }

        if (bundle == null || bundle.containsKey("DeviceControllerMavlinkStateMavlinkFilePlayingStateChangedNotification")) {
            Bundle mavlinkPlayingStateChanged = incomingBundle.getBundle("DeviceControllerMavlinkStateMavlinkFilePlayingStateChangedNotification");

            if(mavlinkPlayingStateChanged != null) {
                int playingState = mavlinkPlayingStateChanged.getInt("DeviceControllerMavlinkStateMavlinkFilePlayingStateChangedNotificationStateKey");

                // PAUSED and PLAYING both mark the plan as ongoing, STOPPED clears it, and other
                // values keep the previous flag. The minimap visibility is then recomputed except
                // in Skycontroller mode.
                switch (ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_ENUM.getFromValue(playingState)) {

                    case ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_PAUSED:
                    case ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_PLAYING:
                        flightPlanOnGoing = true;
                        break;

                    case ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_STOPPED:
                        flightPlanOnGoing = false;
                        break;

                    default:
                        break;
                }

                if (DeviceUtils.isSkycontroller() == false) {
                    updateFlightPlanVisibility();
                }
            }
        }

        if (bundle == null || bundle.containsKey("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotification")) {
            Bundle navigateHomeStateChanged = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotification");

            if(navigateHomeStateChanged != null) {
                // The raw state is stored for requestReturnHome. A missing key reads as 0 through
                // Bundle.getInt.
                navigateHomeStatus = navigateHomeStateChanged.getInt("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotificationStateKey");
                Log.d(TAG, "navigateHomeStatus changed: " + navigateHomeStatus);
            }
        }
    }

    private void updateFlightPlanDronePosition(float lat, float lng, float altitude) {
        // Callers guarantee flightPlanFragment is non-null. The marker model is created lazily,
        // from the map's existing drone when there is one. The map changes only when latitude,
        // longitude or altitude differ from the stored values: the drone is added if absent and
        // the map is centered on it on the UI thread.
        final GLDrone drone = flightPlanFragment.getDrone();

        if (droneSpacePosition == null) {
            if (drone != null) {
                droneSpacePosition = drone.getProperties();
                droneSpacePosition.setDrawableRes(getDroneResId());
            } else {
                droneSpacePosition = new DroneSpacePosition(getDroneResId());
            }
        }

        boolean dronePositionChanged = false;
        LatLng droneLatLng = droneSpacePosition.getLatLng();

        if (droneLatLng == null || droneLatLng.latitude != lat || droneLatLng.longitude != lng) {
            droneSpacePosition.setLatLng(new LatLng(lat, lng));
            dronePositionChanged = true;
        }

        if (droneSpacePosition.getAltitude() != altitude) {
            droneSpacePosition.setAltitude(altitude);
            dronePositionChanged = true;
        }

        if (flightPlanReady && dronePositionChanged) {

            if (drone == null) {
                flightPlanFragment.addDrone(droneSpacePosition);
            }

            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again inside the runnable because the fragment can be released
                        // between posting and running.
                        if (flightPlanFragment != null) {
                            flightPlanFragment.centerMapOn(droneSpacePosition.getLatLng());
                        }
                    }
                });
            }
        }
    }

    private void updateFlightPlanDroneYaw(float yaw) {
        // With a drone on the map, the yaw is applied and a redraw requested. Otherwise it is
        // stored in the model so the drone has the right heading when it is added later.
        GLDrone drone = flightPlanFragment.getDrone();

        if (drone != null) {
            drone.setYaw(yaw);
            // request redraw
            flightPlanFragment.requestDraw();

        } else {
            if (droneSpacePosition == null) {
                droneSpacePosition = new DroneSpacePosition(getDroneResId());
            }

            droneSpacePosition.setYaw(yaw);
        }
    }

    private void initFlightPlanListeners() {
        // Reuses the listener instances so each new flight plan fragment is wired the same way.
        if (onFlightPlanMapListener == null) {
            onFlightPlanMapListener = new OnFlightPlanMapEventListener();
        }
        flightPlanFragment.setOnMapEventListener(onFlightPlanMapListener);

        if (onMapClickListener == null) {
            onMapClickListener = new OnFlightPlanMapClickListener();
        }
        flightPlanFragment.setOnMapSpecialClickListener(onMapClickListener);
    }

    private class OnFlightPlanMapEventListener implements OnMapEventListener {

        @Override
        public void onMapReady() {
            if (flightPlanFragment != null) {
                flightPlanFragment.setProductCharacteristics(ProductCharacteristicsFactory.create(product));
                mDataCenter.getMapInfo().setMiniZoom(calculateFlightPlanMapZoomDiff());
                flightPlanFragment.setMapInfo(mDataCenter.getMapInfo());
            }
        }

        @Override
        public void onCameraReady() {
            displayFlightPlan();

            if (droneSpacePosition != null && gpsFixed) {
                droneSpacePosition.setDrawableRes(getDroneResId());
                flightPlanFragment.addDrone(droneSpacePosition);
            }

            flightPlanReady = true;
        }

        @Override
        public void onMapOrientationChanged(float tilt, float bearing) {
            // Do nothing
        }
    }

    private class OnFlightPlanMapClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            if (activity != null) {
                ((MainARActivity) activity).requestFlightPlan();
            }
        }
    }

    private int getDroneResId() {
        // Used for every drone marker, both when creating the model and when textures are
        // restored.
        return R.drawable.sidebar_icn_product_090e;
    }

    private void displayFlightPlan() {
        // Does nothing for an empty plan. Otherwise it sets a waypoint size of 25 and the waypoint
        // bitmap resource before adding each waypoint to the graph editor.
        if (mDataCenter.getNbWayPoints() > 0) {
            flightPlanFragment.setWayPointSize(25f);
            flightPlanFragment.addNewRes(FlightPlanOverlayScene.FlightPlanBitmapResType.WAYPOINT_NORMAL, R.drawable.common_icn_settings_version);
            for (FlightPlanWayPoint wayPoint : mDataCenter.getWayPoints()) {
                flightPlanFragment.getFlightPlanGraphEditor().addWayPoint(wayPoint, false);
            }
        }
    }

    private float calculateFlightPlanMapZoomDiff() {
        // Returns log2 of the screen width divided by the minimap width. For a 1920-pixel screen
        // and a 480-pixel map the ratio is 4 and the result is 2.
        Resources res = getResources();
        float widthDiff = res.getDisplayMetrics().widthPixels / res.getDimension(R.dimen.flightplan_map_width);
        return (float) (Math.log(widthDiff) / Math.log(2));
    }

    private void restoreFlightPlanBitmaps() {

        Bitmap wayPointBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.common_icn_settings_version);
        List<GLWayPoint> wayPoints = flightPlanFragment.getWayPoints();
        Log.d(TAG, "restoreFlightPlanBitmaps " + wayPoints.size());
        for (GLWayPoint wayPoint : wayPoints) {
            wayPoint.updateBitmap(wayPointBitmap, false);
        }

        GLDrone drone = flightPlanFragment.getDrone();
        if (drone != null) {
            drone.updateTextureBitmap(BitmapFactory.decodeResource(getResources(), getDroneResId()));
        }
    }


    // ==============================================================================================
    // CALIBRATION STUFF
    // ==============================================================================================

    private ARCalibrationDialog arCalibrationDialog = null;

    private void showCalibrationDialog() {

        final Activity activity = getActivity();

        if (activity != null && !activity.isFinishing()) {

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (arCalibrationDialog == null) {

                        arCalibrationDialog = new ARCalibrationDialog(activity);
                        arCalibrationDialog.displayDialog(getString(R.string.PI130001), getString(R.string.PI130000), getString(R.string.UT000000).toUpperCase(), new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                hideCalibrationDialog();
                                if (getARActivity() != null) {
                                    MultiFragmentController centerFragment = (MultiFragmentController) getARActivity().getCenterFragment();
                                    centerFragment.insertFragment(FixedWingCalibrationFragment.newInstance(FixedWingHUD.this), "CALIBRATION_FIXED_WING_MFC_TAG");
                                    FixedWingHUD.this.onCalibrationFragmentOpened();
                                }

                                arCalibrationDialog = null;
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                arCalibrationDialog = null;
                            }
                        });
                    }
                }
            });
        }
    }

    private void hideCalibrationDialog() {
        // Dismisses only a dialog that is showing and then clears the reference.
        if (arCalibrationDialog != null && arCalibrationDialog.isShowing()) {
            arCalibrationDialog.dismiss();
            arCalibrationDialog = null;
        }
    }


    @Override
    public void onCalibrationFragmentOpened() {
        MultiFragmentController mfc = getCenterFragmentAsMFC();
        if (mfc != null) {
            if (artificialHorizonTag != null) {
                mfc.hideFragmentWithTag(artificialHorizonTag);
            }
        }
    }

    @Override
    public void onCalibrationFragmentClosed() {
        MultiFragmentController mfc = getCenterFragmentAsMFC();
        if (mfc != null) {
            if (artificialHorizonTag != null) {
                mfc.showFragmentWithTag(artificialHorizonTag);
            }
        }
    }

    // ==============================================================================================
    // ARMOTION MANAGER STUFF
    // ==============================================================================================
    @Override
    public void onARMotionManagerPitchChange(ARMotionManager motionManager, float pitch) {
        // Device motion pitch and roll go straight to a controller fetched fresh from the
        // activity. The heading, shake and horizon callbacks below are ignored.
        FixedWingDeviceController deviceController = (FixedWingDeviceController) ((MainARActivity) getActivity()).getDeviceController();
        if (deviceController != null) {
            deviceController.userPitchChanged(pitch);
        }
    }

    @Override
    public void onARMotionManagerRollChange(ARMotionManager motionManager, float roll) {
        FixedWingDeviceController deviceController = (FixedWingDeviceController) ((MainARActivity) getActivity()).getDeviceController();
        if (deviceController != null) {
            deviceController.userRollChanged(roll);
        }
    }


    @Override
    public void onARMotionManagerHeadingChange(ARMotionManager motionManager, float heading) {

    }

    @Override
    public void onARMotionManagerShakeDetection(ARMotionManager motionManager) {

    }

    @Override
    public void onARMotionManagerHorizonChange(ARMotionManager motionManager, float horizon_angle) {

    }

    // ==============================================================================================
    // ARMEDIARECORDCONTROLLER DELEGATE STUFF
    // ==============================================================================================

    @Override
    public void onARMediaRecordControllerStateChange(ARMediaRecordController controller, ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE state) {

        // The controller is identified by comparing it with the device controller's current video
        // and photo record controllers. For video, BUSY disables the button, RECORDING enables it
        // with the indicator and LED on, and AVAILABLE or UNAVAILABLE enable it idle. For photo,
        // states are handled only while isTakingPhoto is set.
        FixedWingVideoRecordController videoRecordController = null;
        FixedWingPhotoRecordController photoRecordController = null;

        MainARActivity activity = (MainARActivity) getActivity();
        if (activity != null) {
            FixedWingDeviceController devCtrl = (FixedWingDeviceController) activity.getDeviceController();
            if (devCtrl != null) {
                videoRecordController = devCtrl.getVideoRecordController();
                photoRecordController = devCtrl.getPhotoRecordController();
            }

            if (controller == videoRecordController && genericHUD != null) {
                switch (state) {
                    case ARMEDIARECORDCONTROLLER_STATE_BUSY:
                        setVideoRecordingGraphicState(false, false, false);
                        break;

                    case ARMEDIARECORDCONTROLLER_STATE_RECORDING:
                        setVideoRecordingGraphicState( true, true, true);
                        break;

                    case ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE:
                    case ARMEDIARECORDCONTROLLER_STATE_AVAILABLE:
                        setVideoRecordingGraphicState( true, false, false);
                        break;
                }
            } else if (controller == photoRecordController && genericHUD != null && isTakingPhoto == true) {
                switch (state) {
                    case ARMEDIARECORDCONTROLLER_STATE_BUSY:
                        genericHUD.setEnablePhoto(false);
                        break;

                    case ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE:
                    case ARMEDIARECORDCONTROLLER_STATE_AVAILABLE:
                        genericHUD.setEnablePhoto(true);
                        break;
                }

                // Play camera sound
                if (controller.getReason() == ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK) {
                    if (DeviceUtils.isSkycontroller()) { // the sound is only played on the SkyController
                        MediaPlayer player = MediaPlayer.create(getActivity(), R.raw.camera);
                        player.start();
                    }

                    // Reset state
                    isTakingPhoto = false;
                }
            }

        }


    }

    @Override
    public void onARMediaRecordControllerFailed(ARMediaRecordController controller, ARMediaRecordController.eARMEDIACONTROLLER_ERROR error) {

        // Maps each video failure reason to its message, falling back to an empty string. Every
        // photo failure uses the generic photo message except storage-full, and a photo failure
        // clears isTakingPhoto.
        FixedWingVideoRecordController videoRecordController = null;
        FixedWingPhotoRecordController photoRecordController = null;

        MainARActivity activity = (MainARActivity) getActivity();
        if (activity != null) {
            FixedWingDeviceController devCtrl = (FixedWingDeviceController) activity.getDeviceController();
            if (devCtrl != null) {
                videoRecordController = devCtrl.getVideoRecordController();
                photoRecordController = devCtrl.getPhotoRecordController();
            }

            if (controller == videoRecordController) { // Video record controller
                String message;

                switch (error) {
                    case ARMEDIARECORDCONTROLLER_ERROR_NOTREADY:
                        message = ARVIDEORECORDCONTROLLER_ERROR_NOTREADY_MESSAGE;
                        break;
                    case ARMEDIARECORDCONTROLLER_ERROR_LOWBATTERY:
                        message = ARVIDEORECORDCONTROLLER_ERROR_LOWBATTERY_MESSAGE;
                        break;
                    case ARMEDIARECORDCONTROLLER_ERROR_NOSTORAGEMEDIA:
                        message = ARVIDEORECORDCONTROLLER_ERROR_NOSTORAGEMEDIA_MESSAGE;
                        break;
                    case ARMEDIARECORDCONTROLLER_ERROR_STORAGEMEDIAFULL:
                        message = ARVIDEORECORDCONTROLLER_ERROR_STORAGEMEDIAFULL_MESSAGE;
                        break;
                    case ARMEDIARECORDCONTROLLER_ERROR_LOCKED:
                        message = ARVIDEORECORDCONTROLLER_ERROR_LOCKED_MESSAGE;
                        break;
                    case ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN:
                        message = ARVIDEORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE;
                        break;

                    default:
                        message = "";
                }

                if (genericHUD != null) {
                    genericHUD.startDisplayTemporaryAlert(message);
                }

            } else if (controller == photoRecordController) { // photo record controller
                isTakingPhoto = false;

                String message;

                switch (error) {
                    case ARMEDIARECORDCONTROLLER_ERROR_NOTREADY:
                    case ARMEDIARECORDCONTROLLER_ERROR_LOWBATTERY:
                    case ARMEDIARECORDCONTROLLER_ERROR_NOSTORAGEMEDIA:
                    case ARMEDIARECORDCONTROLLER_ERROR_LOCKED:
                    case ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN:
                        message = ARPHOTORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE;
                        break;

                    case ARMEDIARECORDCONTROLLER_ERROR_STORAGEMEDIAFULL:
                        message = ARPHOTORECORDCONTROLLER_ERROR_STORAGEMEDIAFULL_MESSAGE;
                        break;

                    default:
                        message = "";
                }

                if (genericHUD != null) {
                    genericHUD.startDisplayTemporaryAlert(message);
                }

            }

        }

    }



    // ==============================================================================================
    // UTILS
    // ==============================================================================================

    private ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM getFlyingState() {
        // Returns MAX when the activity has no controller or the dictionary has no flying state.
        ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX;

        FixedWingDeviceController devCtrl = (FixedWingDeviceController) ((MainARActivity) getActivity()).getDeviceController();
        if (devCtrl != null) {
            Bundle notificationBundle = devCtrl.getNotificationDictionary().getBundle("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification");
            if (notificationBundle != null) {
                int flyStateInt = notificationBundle.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey", ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX.getValue());
                flyState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyStateInt);
            }
        }

        return flyState;
    }

    // ==============================================================================================
    // VIDEO STUFF
    // ==============================================================================================

    private final BroadcastReceiver pictureEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Missing extras default to MAX. The event then falls to the default branch of
            // onARMediaRecordPictureEvent and only logs.
            int pictureEventInt = intent.getIntExtra("ARDrone3DeviceControllerMediaRecordEventPictureEventChangedNotificationEventKey", ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_MAX.getValue());
            int pictureEventErrorInt =  intent.getIntExtra("ARDrone3DeviceControllerMediaRecordEventPictureEventChangedNotificationErrorKey", ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_MAX.getValue());

            onARMediaRecordPictureEvent(ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM.getFromValue(pictureEventInt), ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM.getFromValue(pictureEventErrorInt));
        }
    };

    private final BroadcastReceiver pictureStateChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A non-zero state byte is treated as a finished picture.
            byte pictureState = intent.getByteExtra("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedNotificationStateKey", (byte) 0);

            if (genericHUD != null && pictureState != 0) {
                genericHUD.onPictureTaken();
            }

        }
    };

    private final BroadcastReceiver videoEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            int videoEventInt = intent.getIntExtra("ARDrone3DeviceControllerMediaRecordEventVideoEventChangedNotificationEventKey", ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_MAX.getValue());
            int videoEventErrorInt =  intent.getIntExtra("ARDrone3DeviceControllerMediaRecordEventVideoEventChangedNotificationErrorKey", ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_MAX.getValue());

            onARMediaRecordVideoEvent(ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_ENUM.getFromValue(videoEventInt), ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_ENUM.getFromValue(videoEventErrorInt));
        }
    };

    /**
     * When the controller stops, the record button is reset to enabled and idle without touching
     * the LED, and the drone is removed from the minimap.
     */
    private final BroadcastReceiver deviceControllerWillStopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (genericHUD != null) {
                setVideoRecordingGraphicState(true, false, false);
            }

            // remove drone from flight plan fragment
            if (flightPlanFragment != null) {
                flightPlanFragment.removeDrone();
                flightPlanFragment.requestDraw();
            }
        }
    };

    private final BroadcastReceiver deviceControllerDidStartReceiver = new BroadcastReceiver() {

        // When a controller starts, the field is refreshed, record delegates are added under the
        // version test, and video streaming is enabled. The drone is put back on the minimap if
        // the map is ready, the position is known and the drone has a fix.
        @Override
        public void onReceive(Context context, Intent intent) {

            final MainARActivity activity = (MainARActivity) getARActivity();
            if (activity != null) {
                deviceController = (FixedWingDeviceController) activity.getDeviceController();

                if (deviceController != null && ARCommandsVersion.compareVersions(deviceController.getARCommandsVersion(), "4.0.0.2") == ARCommandsVersion.CompareResult.V2_NEWER) {
                    initializePhotoState();
                    initializeVideoState();
                }

                if (deviceController != null) {
                    deviceController.enableVideoStreaming(true);
                }

                // drone just connected, add it to flight plan fragment
                if (flightPlanFragment != null && droneSpacePosition != null && flightPlanReady && gpsFixed) {
                    droneSpacePosition.setDrawableRes(getDroneResId());
                    flightPlanFragment.addDrone(droneSpacePosition);
                    flightPlanFragment.requestDraw();
                }
            }
        }
    };

    private String getPictureErrorMessage(ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM error){

        String message = null;

        switch (error) {

            case ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_NOTAVAILABLE:
                message = ARVIDEORECORDCONTROLLER_ERROR_NOTREADY_MESSAGE;
                break;
            case ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_LOWBATTERY:
                message = ARVIDEORECORDCONTROLLER_ERROR_LOWBATTERY_MESSAGE;
                break;
            case ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_MEMORYFULL:
                message = ARVIDEORECORDCONTROLLER_ERROR_STORAGEMEDIAFULL_MESSAGE;
                break;
            case ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_UNKNOWN:
                message = ARVIDEORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE;
                break;
            default:
                //nothing
        }
        return message;
    }

    private String getVideoErrorMessage(ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_ENUM error){

        String message = null;

        switch (error) {
            case ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_BUSY:
            case ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_NOTAVAILABLE:
                message = ARVIDEORECORDCONTROLLER_ERROR_NOTREADY_MESSAGE;
                break;
            case ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_LOWBATTERY:
                message = ARVIDEORECORDCONTROLLER_ERROR_LOWBATTERY_MESSAGE;
                break;
            case ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_MEMORYFULL:
                message = ARVIDEORECORDCONTROLLER_ERROR_STORAGEMEDIAFULL_MESSAGE;
                break;
            case ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_UNKNOWN:
                message = ARVIDEORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE;
                break;
            default:
                //nothing
        }
        return message;
    }

    private void onARMediaRecordPictureEvent(ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM event, ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM error) {

        switch (event) {
            case ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_TAKEN:

                if (genericHUD != null) {
                    genericHUD.onPictureTaken();
                }

                if (DeviceUtils.isSkycontroller()) { // the sound is only played on the SkyController
                    MediaPlayer player = MediaPlayer.create(getActivity(), R.raw.camera);
                    player.start();
                }

                break;

            case ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_FAILED:
                String message = getPictureErrorMessage(error);

                if (null != message && genericHUD != null) {
                    genericHUD.startDisplayTemporaryAlert(message);
                }

                break;

            default:
                Log.w(TAG, "picture record event not known");
                break;
        }
    }

    private void onARMediaRecordVideoEvent(ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_ENUM event, ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_ENUM error) {

        Log.d(TAG, "on media record event: " + event);

        if (genericHUD != null) {
            switch (event) {
                case ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_START:
                    genericHUD.onVideoStarted();
                    break;

                case ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_STOP:
                    genericHUD.onVideoRecorded();
                    break;
            }
        }

        if (!error.equals(ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_OK)) {
            String message = getVideoErrorMessage(error);

            if (null != message && genericHUD != null) {
                genericHUD.startDisplayTemporaryAlert(message);
            }
        }
    }

    private void updateVideoRecordStateV2(ARBundle incomingBundle) {
        // In Skycontroller mode only the record LED changes, and any state other than STARTED or
        // STOPPED turns it off. Elsewhere the record button's enabled and in-progress flags follow
        // the state. genericHUD must be present in both modes.
        Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedV2Notification");

        if (notificationBundle != null && genericHUD != null) {
            int recordingState = notificationBundle.getInt("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedV2NotificationStateKey");

            if (DeviceUtils.isSkycontroller()) {
                switch (ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM.getFromValue(recordingState)) {

                    case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_STARTED:
                        updateRecordLED(true);
                        break;

                    case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_STOPPED:
                        updateRecordLED(false);
                        break;

                    default:
                        updateRecordLED(false);
                        Log.e(TAG, "failed to start record");
                        break;
                }
            } else {
                Log.d(TAG, "video state changed : [" + ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM.getFromValue(recordingState) + "]");
                switch (ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM.getFromValue(recordingState)) {

                    case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_STARTED:
                        genericHUD.setEnableRecord(true);
                        genericHUD.setRecordingInProgress(true);
                        break;

                    case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_STOPPED:
                        genericHUD.setEnableRecord(true);
                        genericHUD.setRecordingInProgress(false);
                        break;

                    case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_NOTAVAILABLE:
                        genericHUD.setEnableRecord(false);
                        genericHUD.setRecordingInProgress(false);
                        break;

                    default:
                        Log.w(TAG, "recording video state not known");
                }

            }

        }
    }

    public boolean getAutoRecordSettingValue(){
        // Auto-record counts as on only when the dictionary holds a non-zero enabled byte. No
        // controller or no entry gives false.
        boolean autorecordSelected = false;

        if( deviceController != null )
        {
            Bundle autorecordDict = deviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerPictureSettingsStateVideoAutorecordChangedNotification");
            if( autorecordDict != null)
            {
                autorecordSelected = (autorecordDict.getByte("ARDrone3DeviceControllerPictureSettingsStateVideoAutorecordChangedNotificationEnabledKey", (byte) 0) != 0)?true:false;
            }
        }

        return autorecordSelected;
    }

    //////////////// Settings management methods

    @Override
    public void leftHandedSettingsChanged() {
        // Reads the preference on the UI thread and applies it only when the joystick controller
        // exists. onResume reapplies it through loadLocalSettings.
        if (getARActivity() != null) {
            getARActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences preferences = getActivity().getSharedPreferences(FIXED_WING_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
                    boolean leftHanded = preferences.getBoolean(FIXED_WING_PILOTING_LEFTHANDNESS_KEY, FIXED_WING_PILOTING_DEFAULT_LEFTHANDNESS);
                    if (joystickController != null) {
                        joystickController.setLeftHandedMode(leftHanded);
                    }
                }
            });
        }
    }

    @Override
    public void pilotingTypeSettingsChanged() {
        // The stored int must be a valid ordinal; values() is indexed directly, so an out-of-range
        // value throws ArrayIndexOutOfBoundsException.
        if (getARActivity() != null) {
            getARActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences preferences = getActivity().getSharedPreferences(FIXED_WING_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
                    int pilotingTypeIndex = preferences.getInt(FIXED_WING_PILOTING_TYPE_KEY, FIXED_WING_PILOTING_DEFAULT_TYPE.ordinal());
                    FixedWingPilotingSettingsPage.eFIXED_WING_PILOTING_CONTROLLER_TYPE pilotingType = FixedWingPilotingSettingsPage.eFIXED_WING_PILOTING_CONTROLLER_TYPE.values()[pilotingTypeIndex];

                    if (joystickController != null) {
                        Log.d(TAG, "ARDRONE3HUD CHANGED PILOTING TYPE = " + pilotingType);
                        joystickController.setPilotingControllerType(pilotingType);
                    }
                }
            });
        }
    }



    @Override
    public boolean onSettingsBackPressed(ARGenericSettingsViewPager viewPager) {
        boolean handled = false;

        MultiFragmentController mfc = getCenterFragmentAsMFC();
        if (mfc != null && mfc.isAdded()) {

            viewPager.hideSoftKeyboard();
            mfc.removeFragmentWithTag(settingsPager.getMfcTag());

            if (shouldShowGpsMap) {
                ((FixedWingGpsMapController) mfc.getFragmentWithTag(gpsMapControllerTag)).requestBoundsUpdate();

                mfc.showAllFragmentsExcept(videoControllerTag);
                releaseFlightPlanFragment();

            } else {
                mfc.showAllFragmentsExcept(gpsMapControllerTag);

                if (flightPlanShouldBeDisplayed()) {
                    initFlightPlanFragment();
                }
            }

            settingsPager = null;
            handled = true;
        }

        return handled;
    }

    /**
     * Returns null when there is no activity or the center fragment is not a
     * MultiFragmentController, so callers check the result.
     */
    public MultiFragmentController getCenterFragmentAsMFC() {
        MultiFragmentController mfc = null;

        if (this.getActivity() != null) {
            ARFragment centerFragment = getARActivity().getCenterFragment();
            if (centerFragment instanceof MultiFragmentController) {
                mfc = (MultiFragmentController) centerFragment;
            }
        }

        return mfc;
    }

    //////////// Camera moves management

    public void setCameraListener(ARCameraListener listener) {
        this.cameraListener = listener;
    }

    @Override
    public void onCameraMove(float tilt, float pan) {
        // Sends tilt then pan to the drone, then passes the same values to cameraListener.
        if (getActivity() != null) {
            FixedWingDeviceController deviceController = (FixedWingDeviceController) ((MainARActivity) getActivity()).getDeviceController();
            if (deviceController != null) {
                deviceController.userChangedCameraTilt(tilt);
                deviceController.userChangedCameraPan(pan);
            }
        }

        if (cameraListener != null) {
            cameraListener.onCameraMove(tilt, pan);
        }
    }

    @Override
    public void onCameraDoubleTap() {
        resetCameraOrientation();
    }

    @Override
    public void onCameraReset() {
        resetCameraOrientation();
    }

    private void resetCameraOrientation() {
        // Starts from 0/0 and uses the drone's default orientation bytes when they are reported,
        // sending them as they are. It also asks the Skycontroller to reset its camera and
        // notifies cameraListener with the final values.
        if (getActivity() != null) {
            savedCameraPan = 0.0f;
            savedCameraTilt = 0.0f;

            FixedWingDeviceController deviceController = (FixedWingDeviceController) ((MainARActivity) getActivity()).getDeviceController();
            if (deviceController != null) {
                Bundle defaultCameraOrientation = deviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerCameraStateDefaultCameraOrientationNotification");
                if (defaultCameraOrientation != null)
                {
                    savedCameraPan = defaultCameraOrientation.getByte("ARDrone3DeviceControllerCameraStateDefaultCameraOrientationNotificationPanKey");
                    savedCameraTilt = defaultCameraOrientation.getByte("ARDrone3DeviceControllerCameraStateDefaultCameraOrientationNotificationTiltKey");
                }
                deviceController.userChangedCameraTilt(savedCameraTilt);
                deviceController.userChangedCameraPan(savedCameraPan);
            }

            SkyControllerDeviceController skyControllerDeviceController = (SkyControllerDeviceController) ((MainARActivity) getActivity()).getSkyControllerDeviceController();
            if (skyControllerDeviceController != null) {
                skyControllerDeviceController.userRequestedCameraReset();
            }
            if (cameraListener != null) {
                cameraListener.onCameraMove(savedCameraTilt, savedCameraPan);
            }
        }
    }

    ////////////// co piloting management

    @Override
    public void onCopilotingChanged(final boolean mode) {
        // Shows one of two temporary alerts on the UI thread depending on whether co-piloting was
        // turned on or off.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mode == true) {
                    genericHUD.startDisplayTemporaryAlert(ARApplication.getAppContext().getString(R.string.PI100032));
                } else {
                    genericHUD.startDisplayTemporaryAlert(ARApplication.getAppContext().getString(R.string.PI100033));
                }
            }
        });
    }


    //////////////// Hand shake management

    @Override
    public boolean shouldImplementDoubleTap() {
        // Returns true so the gesture helpers deliver double taps. A one-finger double tap is
        // routed to requestFlip.
        return true;
    }

    @Override
    public void onDoubleTap(ARJoystick joystick) {
    }

    @Override
    public void onOneFingerDoubleTap(View v, MotionEvent m){
        requestFlip();
    }

    private void requestFlip() {

    }

    /////////////// location management

    private SmartLocationManager mLocationManager;

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged() called with: location = [" + location + "]");
        // Stores the fix for the takeoff home position and the distance computation, and forwards
        // it to gpsListener.
        mCurrentLocation = location;

        if (gpsListener != null) {
            gpsListener.onLocationChanged(mCurrentLocation);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (gpsListener != null) {
            gpsListener.onStatusChanged(provider, status, extras);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * initListeners can overwrite this on the next resume when the layer fragment implements
     * ARGPSListener.
     */
    public void setARGpsListener(ARGPSListener gpsListener) {
        this.gpsListener = gpsListener;
    }

    // ===============================================================
    // Router management to direct gamepad events
    // ================================================================

    protected ServiceConnection routerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // Once bound, the router sends camera resets and co-piloting changes to this fragment.
            router = ((ARRouter.ARBinder)service).getService();
            router.setCameraResetListener(FixedWingHUD.this);
            router.setCoPilotingListener(FixedWingHUD.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            router = null;
        }
    };

    public boolean isTakingPhoto(){
        return this.isTakingPhoto;
    }

    @Override
    public void playAlertSoundNeeded() {

        if (genericHUD != null) {
            genericHUD.playAlertSound();
        }
    }

    ///////// IARMAPPING
    private ARMapping mapper;

    @Override
    public boolean mappingActionBack() {
        if (DeviceUtils.isHDMIPlugged()) {
            // The flying state is read from the current notification dictionary. Back from the
            // mapping works only while landed, landing or in emergency, and only with HDMI plugged
            // in.
            switch (getFlyingState()) {
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED:
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDING:
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY:
                    onBackPressed();
                    break;
            }
        }
        // Returns true even when the HDMI or flying-state check blocks back, so the mapped key is
        // always consumed.
        return true;
    }

    @Override
    public boolean mappingActionSettings() {
        // With HDMI plugged, the mapped settings key opens settings or closes the open pager and
        // counts as consumed. The router gets the settings button event in every case once it is
        // bound.
        boolean consumed = false;
        if (DeviceUtils.isHDMIPlugged()) {
            if (settingsPager == null) {
                ARGenericHUDListenerDidAskForSettings();
            } else {
                settingsPager.onBackPressed();
            }
            consumed = true;
        }
        if( router != null )
        {
            router.sendSettingsButtonEvent();
        }
        return consumed;
    }

    @Override
    public boolean mappingActionTakeOff() {
        // Each mapped action below always returns true, so the mapper treats the key as consumed
        // even if the action sends nothing.
        requestTakeoffLanding();
        return true;
    }

    @Override
    public boolean mappingActionRecord() {
        ARGenericHUDListenerDidAskForRecord();
        return true;
    }

    @Override
    public boolean mappingActionReturnHome() {
        requestReturnHome();
        return true;
    }

    @Override
    public boolean mappingActionEmergency() {
        requestEmergency();
        return true;
    }

    @Override
    public boolean mappingActionPhoto() {
        ARGenericHUDListenerDidAskForPhoto();
        return true;
    }

    @Override
    public boolean mappingActionResetCamera() {
        resetCameraOrientation();
        return true;
    }

    @Override
    public void mappingAxisRoll(float value, float unfiltered) {
        // Sends roll at once and records whether it is beyond the activation threshold.
        // dispatchGenericMotionEvent then applies activation through setCommandActivation.
        deviceController.userRollChanged(value);
        gamepadRollActive = Math.abs(value) > COMMAND_ACTIVATION_PRECISION;
    }

    @Override
    public void mappingAxisPitch(float value, float unfiltered) {
        deviceController.userPitchChanged(value);
        gamepadPitchActive = Math.abs(value) > COMMAND_ACTIVATION_PRECISION;
    }

    @Override
    public void mappingAxisYaw(float value, float unfiltered) {
        deviceController.userYawChanged(value);
    }

    @Override
    public void mappingAxisGaz(float value, float unfiltered) {
        deviceController.userGazChanged(value);
    }

    @Override
    public void mappingAxisCameraPan(float value, float unfiltered) {
        // Camera axes are only stored here; the camera move thread applies them on its next pass.
        gamepadCameraPanInc = value;
    }

    @Override
    public void mappingAxisCameraTilt(float value, float unfiltered) {
        gamepadCameraTiltInc = value;
    }

    public void setFlightPlanIsBought(boolean isBought) {
        // Only stores the flag. The minimap appears or disappears at the next visibility check,
        // such as a mavlink state change or closing settings.
        this.flightPlanIsBought = isBought;
    }

    @Override
    public void onDeviceControllerConnected() {
        // Takes the new controller only when it is a FixedWingDeviceController and then runs a
        // full dictionary refresh so the HUD matches it.
        Log.d(TAG, "onDeviceControllerConnected");
        Activity activity = getActivity();
        if (activity instanceof MainARActivity) {
             DeviceController controller = ((MainARActivity) activity).getDeviceController();
            if (controller instanceof FixedWingDeviceController) {
                deviceController = (FixedWingDeviceController) controller;
                onNotificationDictionaryChanged(null);
            }
        }
    }

    /**
     * Called when the map needs its textures again; it reloads the waypoint and drone bitmaps
     * while the fragment exists.
     */
    private class FlightPlanObjectUpdateNeededListener implements OnObjectUpdateListener {

        @Override
        public void onUpdateNeeded() {
            // reload the flight plan textures
            if (flightPlanFragment != null) {
                restoreFlightPlanBitmaps();
            }
        }
    }

}
