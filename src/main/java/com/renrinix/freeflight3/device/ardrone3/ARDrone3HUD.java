package com.renrinix.freeflight3.device.ardrone3;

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
import android.support.annotation.Nullable;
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
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM;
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
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.controller.devicecontrollers.SkyControllerDeviceController;
import com.renrinix.controller.recordcontrollers.ARDrone3PhotoRecordController;
import com.renrinix.controller.recordcontrollers.ARDrone3VideoRecordController;
import com.renrinix.controller.recordcontrollers.ARMediaRecordController;
import com.renrinix.freeflight3.ARCalibration.ARCalibrationDialog;
import com.renrinix.freeflight3.ARCalibration.ARCalibrationFragment;
import com.renrinix.freeflight3.ARCalibration.ARDrone3CalibrationFragment;
import com.renrinix.freeflight3.ARCalibration.ARSkyCalibrationFragment;
import com.renrinix.freeflight3.ARFlightPlan.model.FlightPlanDataCenter;
import com.renrinix.freeflight3.RemoteController;
import com.renrinix.freeflight3.device.skycontroller.Drone3SkyControllerLayer;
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
import com.renrinix.freeflight3.settings.ardrone3.ARDrone3PilotingSettingsListener;
import com.renrinix.freeflight3.settings.ardrone3.ARDrone3PilotingSettingsPage;
import com.renrinix.freeflight3.utils.ARMapping;
import com.renrinix.freeflight3.utils.ARMappingUser;
import com.renrinix.freeflight3.utils.CameraHelper;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.DisconnectionsLogger;
import com.renrinix.freeflight3.utils.FullScreenUtils;
import com.renrinix.freeflight3.utils.GamePadInputDeviceState;
import com.renrinix.freeflight3.utils.InputDeviceEventListener;
import com.renrinix.freeflight3.utils.MultiFragmentController;
import com.renrinix.freeflight3.utils.OnConfirmationListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * One fragment acts as listener for every input and state source listed here, so all of them share
 * the same deviceController reference, the saved camera pan and tilt values, and the sibling tags
 * held in the fields below.
 */
public class ARDrone3HUD extends ARFragment
        implements ARGenericHUDListener, ARJoystickListener, NotificationDictionaryReceiverDelegate, ARMotionManagerListener, ARMediaRecordController.ARMediaRecordControllerDelegate, ARDrone3PilotingSettingsListener, ARGenericSettingsViewPager.SettingsActionListener,
        ARDrone3Layer.ARDrone3LayerDelegate, ARCameraListener, AROneFingerDoubleTabListener, LocationListener, ARRouter.CameraResetListener, ARRouter.CoPilotingListener, ARAlertSoundPlayerListener, ARMappingUser,
        ARCalibrationFragment.CalibrationFragmentStateListener {
    /**
     * Default chosen piloting type
     */
    public static final ARDrone3PilotingSettingsPage.eARDRONE3_PILOTING_CONTROLLER_TYPE ARDRONE3_PILOTING_DEFAULT_TYPE = ARDrone3PilotingSettingsPage.eARDRONE3_PILOTING_CONTROLLER_TYPE.ARDRONE3_PILOTING_CONTROLLER_TYPE_JOYPAD;
    /**
     * Key for chosen piloting type persistence
     */
    public static final String ARDRONE3_PILOTING_TYPE_KEY = "ARDRONE3_PILOTING_TYPE_KEY";
    /**
     * Default chosen piloting handedness
     */
    public static final boolean ARDRONE3_PILOTING_DEFAULT_LEFTHANDNESS = false;
    /**
     * Key for chosen piloting handedness persistence
     */
    public static final String ARDRONE3_PILOTING_LEFTHANDNESS_KEY = "ARDRONE3_PILOTING_LEFTHANDNESS_KEY";
    /**
     * Default max piloting distance
     */
    public static final float ARDRONE3_MAX_DISTANCE_DEFAULT_VALUE = 2000;
    /**
     * Key for max piloting distance persistence
     */
    public static final String ARDRONE3_MAX_DISTANCE_KEY = "ARDRONE3_MAX_DISTANCE_KEY";
    /**
     * Key for shared preferences access
     */
    public static final String ARDRONE3_SHARED_PREFERENCES_KEY = "ARDRONE3_SHARED_PREFERENCES_KEY";
    /**
     * Follow me modes definition
     */
    public static final int FREEFLIGHT_MODE = 0;
    /**
     * FOLLOW_ME_MODE and LOOK_AT_ME_MODE make setFollowMeMode hide the piloting fragments. Any
     * other value, FREEFLIGHT_MODE included, shows them again.
     */
    public static final int FOLLOW_ME_MODE = 1;
    public static final int LOOK_AT_ME_MODE = 2;

    /**
     * Tag for GPS Map controller persistence
     */
    private static final String GPS_MAP_CONTROLLER_TAG = "GPS_MAP_CONTROLLER_TAG";
    /**
     * Tag for Drone3Layer persistence
     */
    private static final String DRONE3_LAYER_TAG = "DRONE3_LAYER_TAG";

    /**
     * Tag for GenericHUD persistence
     */
    private static final String GENERIC_HUD_TAG = "GENERIC_HUD_TAG";
    /**
     * Tag for Touch controller persistence
     */
    private static final String TOUCH_CONTROLLER_TAG = "TOUCH_CONTROLLER_TAG";
    /**
     * Tag for drone radar persistence
     */
    private static final String DRONE_RADAR_TAG = "DRONE_RADAR_TAG";
    /**
     * Tag for skycontroller layer persistence
     */
    private static final String SKYCONTROLLER_LAYER_TAG = "SKYCONTROLLER_LAYER_TAG";
    /**
     * Tag for Joystick controller persistence
     */
    private static final String JOYSTICK_CONTROLLER_TAG = "JOYSTICK_CONTROLLER_TAG";
    /**
     * Tag for camera layer persistence
     */
    private static final String CAMERA_CONTROLLER_LAYER_TAG = "CAMERA_CONTROLLER_LAYER_TAG";
    /**
     * Tag for artificial horizon persistence
     */
    private static final String ARTIFICIAL_HORIZON_TAG = "ARTIFICIAL_HORIZON_TAG";
    /**
     * Tag for video controller persistence
     */
    private static final String VIDEO_CONTROLLER_TAG = "VIDEO_CONTROLLER_TAG";

    /**
     * Tag for display status persistence
     */
    private static final String SAVE_STATE_SHOULD_SHOW_GPS_MAP = "SAVE_STATE_SHOULD_SHOW_GPS_MAP";
    /**
     * Tag for location persistence
     */
    private static final String LOCATION_TAG = "LOCATION_TAG";
    /**
     * Tag for follow me fragment persistence
     */
    private static final String FOLLOW_ME_LAYER_TAG = "FOLLOW_ME_LAYER_TAG";

    /**
     * Camera-stick deflections whose absolute value is at most 0.15 are ignored by the camera move
     * thread, so a stick resting slightly off centre does not drift the camera.
     */
    private static final float CAMERA_DEAD_ZONE = 0.15f;
    /**
     * Sleep in milliseconds between camera move thread iterations, so the loop runs at most about
     * 1000 / 40 = 25 times per second.
     */
    private static final int TIME_WAIT_CHANGE_CAMERA = 40;
    /**
     * Scales each camera-thread step. At full deflection 1.0, pan moves by 0.8 / 50 = 0.016 per
     * step and tilt by 0.8 / 70 ≈ 0.0114. Going from 0 to 1 therefore takes about 63 steps (≈2.5
     * s) for pan and about 88 steps (≈3.5 s) for tilt.
     */
    private static final float CAMERA_MOVES_REDUCTION_FACTOR = 0.80f;

    /**
     * Precision of user activation detection
     */
    private static final float COMMAND_ACTIVATION_PRECISION = 0.07f;
    /**
     * Fallback value for the latitude, longitude and altitude reads of the position and altitude
     * notifications, and the value those reads are compared against to skip updates. As a latitude
     * or longitude, 500 lies outside the valid ±90/±180 degree range, so it cannot match a real
     * coordinate.
     */
    private static final float DEFAULT_GPS_VALUE = 500;
    private static final String TAG = ARDrone3HUD.class.getSimpleName();

    /**
     * Localized error messages for video and picture records
     */
    private static String ARVIDEORECORDCONTROLLER_ERROR_NOTREADY_MESSAGE;
    /**
     * These static message fields are filled from resources in every onCreateView and shared by
     * all instances. They stay null until the first view is created, so the record failure
     * handlers only show real text after that.
     */
    private static String ARVIDEORECORDCONTROLLER_ERROR_LOWBATTERY_MESSAGE;
    private static String ARVIDEORECORDCONTROLLER_ERROR_NOSTORAGEMEDIA_MESSAGE;
    private static String ARVIDEORECORDCONTROLLER_ERROR_STORAGEMEDIAFULL_MESSAGE;
    private static String ARVIDEORECORDCONTROLLER_ERROR_LOCKED_MESSAGE;
    private static String ARVIDEORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE;
    private static String ARPHOTORECORDCONTROLLER_ERROR_STORAGEMEDIAFULL_MESSAGE;
    private static String ARPHOTORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE;

    /**
     * Registered in registerReceivers for the dictionary-changed broadcast, with this fragment as
     * its delegate. Its callbacks end in onNotificationDictionaryChanged.
     */
    private final NotificationDictionaryReceiver notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    /**
     * Set through setFlightPlanIsBought. Together with flightPlanOnGoing it decides whether the
     * minified flight-plan map is shown.
     */
    private boolean flightPlanIsBought = false;
    /**
     * Non-null only while the minified map is attached. initFlightPlanFragment creates it only
     * when it is null, and releaseFlightPlanFragment removes it and sets it back to null.
     */
    private ARFlightPlanFragment flightPlanFragment;
    /**
     * Drone position, altitude, yaw and icon kept outside the map fragment. It survives release
     * and re-creation of the map, and onCameraReady or the did-start receiver re-add it.
     */
    private DroneSpacePosition droneSpacePosition;
    /**
     * Recomputed on every position notification from the GPS fix byte. The map only shows the
     * drone while it is true.
     */
    private boolean gpsFixed = false;

    /**
     * A missing extra defaults to the MAX sentinel of each enum. For the event, MAX matches no
     * handled case, so onARMediaRecordPictureEvent only logs it.
     */
    private BroadcastReceiver pictureEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // extract the event infos
            int pictureEventInt = intent.getIntExtra(
                    "ARDrone3DeviceControllerMediaRecordEventPictureEventChangedNotificationEventKey",
                    ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_MAX.getValue());
            int pictureEventErrorInt = intent
                    .getIntExtra(
                            "ARDrone3DeviceControllerMediaRecordEventPictureEventChangedNotificationErrorKey",
                            ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_MAX
                                    .getValue());
            // Raw ints are turned back into protocol enums before dispatch, so the handler can
            // switch on named events and errors.
            onARMediaRecordPictureEvent(ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM
                            .getFromValue(pictureEventInt),
                    ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM
                            .getFromValue(pictureEventErrorInt));
        }
    };

    /**
     * Any non-zero state byte counts as a taken picture. The default of 0 makes an intent without
     * the extra a no-op.
     */
    private BroadcastReceiver pictureStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte pictureState =
                    intent.getByteExtra("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedNotificationStateKey", (byte) 0);
            if (genericHUD != null && pictureState != 0) {
                genericHUD.onPictureTaken();
            }
        }
    };

    /**
     * The error extra also defaults to MAX. MAX is not OK, but getVideoErrorMessage returns null
     * for it, so no alert is shown when the extra is missing.
     */
    private BroadcastReceiver videoEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // extract the event infos
            int videoEventInt = intent.getIntExtra(
                    "ARDrone3DeviceControllerMediaRecordEventVideoEventChangedNotificationEventKey",
                    ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_MAX.getValue());
            int videoEventErrorInt = intent
                    .getIntExtra(
                            "ARDrone3DeviceControllerMediaRecordEventVideoEventChangedNotificationErrorKey",
                            ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_MAX
                                    .getValue());
            onARMediaRecordVideoEvent(ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_ENUM
                            .getFromValue(videoEventInt),
                    ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_ENUM
                            .getFromValue(videoEventErrorInt));
        }
    };

    /**
     * Called when the device controller is about to stop. It resets the record widget to enabled,
     * not running, LED off, and removes the drone icon from the minified map.
     */
    private BroadcastReceiver deviceControllerWillStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (genericHUD != null) {
                setVideoRecordingGraphicState(true, false, false);
            }
            if (flightPlanFragment != null) {
                flightPlanFragment.removeDrone();
                flightPlanFragment.requestDraw();
            }
            // The altitude, distance and drone location logged here are the last values stored by
            // onNotificationDictionaryChanged before the stop.
            if (DisconnectionsLogger.isLoggingDisconnectionInfos) {// log disconnection info
                DisconnectionsLogger.addLogInfo(
						"altitude: " + altitude + "\ndistance: " + distance + "\nlocation: " + droneLocation);
            }
        }
    };

    /**
     * A restarted device controller may be a new object, so the reference is fetched again from
     * the activity before record state and streaming are set up on it.
     */
    private BroadcastReceiver deviceControllerDidStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainARActivity mainARActivity = (MainARActivity) getARActivity();
            if (mainARActivity != null) {
                deviceController = (ARDrone3DeviceController) mainARActivity.getDeviceController();
                // Old-protocol devices need this fragment added again as record-controller
                // delegate and the current record state pushed to the HUD.
                if (deviceController != null
                        && ARCommandsVersion
                        .compareVersions(
                                deviceController.getARCommandsVersion(), "4.0.0.2") == ARCommandsVersion.CompareResult.V2_NEWER) {
                    initializePhotoState();
                    initializeVideoState();
                }
                if (deviceController != null) {
                    // Video streaming is turned back on for every new controller instance.
                    deviceController.enableVideoStreaming(true);
                }
                // The drone icon is re-added only when the map has finished its camera setup and
                // the last position notification reported a GPS fix. Otherwise onCameraReady or
                // updateFlightPlanDronePosition adds it later.
                if (flightPlanFragment != null && droneSpacePosition != null && flightPlanReady && gpsFixed) {
                    // restore drone icon
                    droneSpacePosition.setDrawableRes(getDroneResId());
                    flightPlanFragment.addDrone(droneSpacePosition);
                    flightPlanFragment.requestDraw();
                }
            }
        }
    };

    /**
     * Own reference to the fragment painting layer
     */
    private ARDrone3Layer drone3Layer;
    /**
     * Reference to the device controller
     */
    private ARDrone3DeviceController deviceController;
    /**
     * Generic HUD stuff : menus, video view...
     */
    private ARGenericHUD genericHUD;
    /**
     * Joystick key mapping
     */
    private ARMapping mapper;
    /**
     * Holds the camera field of view and the pan and tilt limits received from the camera-settings
     * notification. Its hundred-percent-in-degree values convert between the normalised −1..1
     * range and degrees in both directions.
     */
    private CameraHelper cameraHelper = new CameraHelper();
    /**
     * Non-null only while bound to the router service, which happens on SkyController between
     * onResume and onPause. mappingActionSettings checks it before use.
     */
    protected ARRouter router;

    /**
     * On connect, this fragment registers as the router's camera-reset and co-piloting listener,
     * so onCameraReset and onCopilotingChanged arrive through the router.
     */
    protected ServiceConnection routerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            router = ((ARRouter.ARBinder) service).getService();
            router.setCameraResetListener(ARDrone3HUD.this);
            router.setCoPilotingListener(ARDrone3HUD.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            router = null;
        }
    };

    /**
     * mCurrentLocation is the phone position from onLocationChanged, also saved in instance state.
     * droneLocation is rebuilt from each fixed position notification.
     */
    Location mCurrentLocation, droneLocation;
    /**
     * Last drone altitude and phone-to-drone distance in whole units, kept only for the
     * disconnection log and the GPS listener.
     */
    double altitude;
    int distance;
    private RemoteController remoteController;
    private Drone3RemoteDispatcher remoteDispatcher;
    /**
     * Set by mappingAxisRoll and mappingAxisPitch when the axis magnitude exceeds
     * COMMAND_ACTIVATION_PRECISION. setCommandActivation ORs the two flags.
     */
    private boolean gamepadRollActive = false;
    private boolean gamepadPitchActive = false;
    /**
     * Latest camera-stick deflection from the mapper. The camera thread reads these values. While
     * either one is non-zero, camera-orientation notifications do not overwrite the saved pan and
     * tilt.
     */
    private float gamepadCameraTiltInc = 0f;
    private float gamepadCameraPanInc = 0f;
    /**
     * Normalised camera pan and tilt that the camera thread integrates. They are written on the
     * camera thread, on the UI thread by the orientation notification, and by
     * resetCameraOrientation.
     */
    private float savedCameraTilt;
    private float savedCameraPan;
    /**
     * cameraMoveThreadRunning is the only stop condition of the loop. onPause clears it, and
     * onResume sets it and starts a new thread when the old one has terminated.
     */
    private Thread cameraMoveThread;
    private boolean cameraMoveThreadRunning;
    /**
     * Set to true once the map reports its camera ready. Drone position updates and drone
     * re-adding wait for it.
     */
    private boolean flightPlanReady = false;
    /**
     * Tracks whether a flight-plan file is playing or paused, taken from the mavlink playing-state
     * notification.
     */
    private boolean flightPlanOnGoing = false;

    /**
     * Reference to the generic HUD fragment
     */
    private String genericHUDTag;
    /**
     * Reference to the Drone3 Layer
     */
    private String drone3LayerTag;
    /**
     * Reference to the video controller fragment
     */
    private String videoControllerTag;
    /**
     * Reference to the joystick controller fragment
     */
    private String joystickControllerTag;
    /**
     * Joystick controller fragment
     */
    private ARDrone3JoystickController joystickController;
    /**
     * Reference to the artificial horizon fragment
     */
    private String artificialHorizonTag;
    /**
     * Reference to the gps controller fragment
     */
    private String gpsMapControllerTag;
    /**
     * Reference to the touch controller fragment
     */
    private String touchControllerTag;
    /**
     * Reference to the drone Radar fragment
     */
    private String droneRadarTag;
    /**
     * Reference to the camera controller fragment
     */
    private String cameraControllerTag;
    /**
     * Reference to the skycontrollerLayer fragment
     */
    private String skyControllerLayerTag;
    /**
     * GPS listener that will receive all GPS infos
     */
    private ARGPSListener gpsListener;
    /**
     * Settings page, used to determine when user go back from settings in the HUD
     */
    private ARDrone3SettingsViewPager settingsPager;
    /**
     * Boolean indicating if picture is being taken, used with picture and video event receivers
     */
    private boolean isTakingPhoto;
    /**
     * Whether the GPS map is displayed instead of the video
     **/
    private boolean shouldShowGpsMap;
    /**
     * Raw navigate-home state. onCreateView starts it at UNAVAILABLE, the navigate-home
     * notification overwrites it, and requestReturnHome switches on it.
     */
    private int navigateHomeStatus;

    /**
     * Supplies the waypoints drawn by displayFlightPlan and the map info passed to the map in
     * onMapReady.
     */
    private FlightPlanDataCenter mDataCenter;
    /**
     * Taken from the activity in onCreateView. It must be set before onResume requests location
     * updates with it.
     */
    private SmartLocationManager mLocationManager;
    /**
     * Both map listeners are created at most once and reused each time a new minified map fragment
     * is created.
     */
    private OnFlightPlanMapEventListener onFlightPlanMapListener;
    private OnFlightPlanMapClickListener onMapClickListener;

    /**
     * Listener notified of camera moves
     */
    private ARCameraListener cameraListener;
    /**
     * The connected drone product
     */
    private ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE;

    /**
     * Non-null while the calibration prompt is on screen. showCalibrationDialog checks it so a
     * second prompt is not stacked on the first.
     */
    private ARCalibrationDialog arCalibrationDialog = null;
    private String followMeLayerTag;

    /**
     * Written by requestTakeoffLanding with the last read flying state. getFlyingState uses its
     * own local of the same name.
     */
    private int flyStateInt;

    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so
     * parameters travel through newInstance and the arguments bundle instead.
     */
    public ARDrone3HUD() {
    }

    /**
     * The product is stored as its int value in the arguments so it survives recreation.
     * onCreateView reads it back, and an absent key keeps the field's default product.
     */
    public static ARDrone3HUD newInstance(ARDISCOVERY_PRODUCT_ENUM product) {
        ARDrone3HUD droneHUD = new ARDrone3HUD();

        // Bundle parameters
        Bundle args = new Bundle();
        args.putInt("product", product.getValue());
        droneHUD.setArguments(args);

        return droneHUD;
    }

    /**
     * Sibling fragments are reached only through their tags, so the tags must outlive recreation.
     * Without them every lookup in onCreateView and later would return null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(GENERIC_HUD_TAG, genericHUDTag);
        savedInstanceState.putString(VIDEO_CONTROLLER_TAG, videoControllerTag);
        savedInstanceState.putString(JOYSTICK_CONTROLLER_TAG, joystickControllerTag);
        savedInstanceState.putString(ARTIFICIAL_HORIZON_TAG, artificialHorizonTag);
        savedInstanceState.putString(GPS_MAP_CONTROLLER_TAG, gpsMapControllerTag);
        savedInstanceState.putString(DRONE3_LAYER_TAG, drone3LayerTag);
        savedInstanceState.putString(CAMERA_CONTROLLER_LAYER_TAG, cameraControllerTag);
        savedInstanceState.putString(TOUCH_CONTROLLER_TAG, touchControllerTag);
        savedInstanceState.putString(SKYCONTROLLER_LAYER_TAG, skyControllerLayerTag);
        savedInstanceState.putString(DRONE_RADAR_TAG, droneRadarTag);
        savedInstanceState.putString(FOLLOW_ME_LAYER_TAG, followMeLayerTag);
        savedInstanceState.putBoolean(SAVE_STATE_SHOULD_SHOW_GPS_MAP, shouldShowGpsMap);
        savedInstanceState.putParcelable(LOCATION_TAG, mCurrentLocation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the HUD view
        Log.d(TAG, "onCreateView ");

        // Get the target drone from the activity's arguments
        Bundle args = getArguments();
        // When arguments are present but lack the key, the current product value is used as the
        // default, so product stays ARDRONE.
        if (args != null) {
            product = ARDISCOVERY_PRODUCT_ENUM.getFromValue(args.getInt("product", product.getValue()));
        }

        // The layout holds the flightPlanMapView container that initFlightPlanFragment later
        // fills.
        View rootView = inflater.inflate(R.layout.ardrone3hud, container, false);

        // get the mapper instance
        mapper = getARMapper();

        // prepare error messages for video
        ARVIDEORECORDCONTROLLER_ERROR_NOTREADY_MESSAGE = ARApplication.getAppContext().getString(R.string.PI100013);
        // The message fields are refreshed from the application context on every view creation, so
        // they follow the current locale.
        ARVIDEORECORDCONTROLLER_ERROR_LOWBATTERY_MESSAGE = ARApplication.getAppContext().getString(R.string.PI100014);
        ARVIDEORECORDCONTROLLER_ERROR_NOSTORAGEMEDIA_MESSAGE = ARApplication.getAppContext().getString(R.string.PI100015);
        ARVIDEORECORDCONTROLLER_ERROR_STORAGEMEDIAFULL_MESSAGE = ARApplication.getAppContext().getString(R.string.PI100016);
        ARVIDEORECORDCONTROLLER_ERROR_LOCKED_MESSAGE = ARApplication.getAppContext().getString(R.string.PI100017);
        ARVIDEORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE = ARApplication.getAppContext().getString(R.string.PI100019);
        // prepare error messages for picture
        ARPHOTORECORDCONTROLLER_ERROR_STORAGEMEDIAFULL_MESSAGE = ARApplication.getAppContext().getString(R.string.PI100016);
        ARPHOTORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE = ARApplication.getAppContext().getString(R.string.PI100001);

        // After recreation, the generic HUD and joystick controller are found again by tag in the
        // parent fragment's child manager, because the siblings are hosted by the parent and not
        // by this fragment.
        if (savedInstanceState != null) {
            genericHUDTag = savedInstanceState.getString(GENERIC_HUD_TAG);
            videoControllerTag = savedInstanceState.getString(VIDEO_CONTROLLER_TAG);
            joystickControllerTag = savedInstanceState.getString(JOYSTICK_CONTROLLER_TAG);
            artificialHorizonTag = savedInstanceState.getString(ARTIFICIAL_HORIZON_TAG);
            gpsMapControllerTag = savedInstanceState.getString(GPS_MAP_CONTROLLER_TAG);
            drone3LayerTag = savedInstanceState.getString(DRONE3_LAYER_TAG);
            cameraControllerTag = savedInstanceState.getString(CAMERA_CONTROLLER_LAYER_TAG);
            touchControllerTag = savedInstanceState.getString(TOUCH_CONTROLLER_TAG);
            skyControllerLayerTag = savedInstanceState.getString(SKYCONTROLLER_LAYER_TAG);
            droneRadarTag = savedInstanceState.getString(DRONE_RADAR_TAG);
            followMeLayerTag = savedInstanceState.getString(FOLLOW_ME_LAYER_TAG);
            shouldShowGpsMap = savedInstanceState.getBoolean(SAVE_STATE_SHOULD_SHOW_GPS_MAP);
            genericHUD = (ARGenericHUD) getParentFragment().getChildFragmentManager().findFragmentByTag(genericHUDTag);
            joystickController = (ARDrone3JoystickController) getParentFragment().getChildFragmentManager().findFragmentByTag(joystickControllerTag);
            mCurrentLocation = savedInstanceState.getParcelable(LOCATION_TAG);
        }
        // drone3LayerTag comes either from the restore above or from setDrone3LayerTag before
        // creation. The layer needs this fragment back as delegate and alert-sound listener.
        if (drone3LayerTag != null) {
            drone3Layer = (ARDrone3Layer) getParentFragment().getChildFragmentManager().findFragmentByTag(drone3LayerTag);
            drone3Layer.setDelegate(this);
            drone3Layer.setAlertSoundPlayerListener(this);
        }

        // The cast assumes the host is a MainARActivity that currently holds an
        // ARDrone3DeviceController. A null controller only skips the record-state set-up.
        deviceController = (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();
        if (deviceController != null) {
            // The V2_NEWER result is the branch the code treats as the old protocol. Only there
            // are record controllers used, so only there is this fragment registered with them.
            if (ARCommandsVersion.compareVersions(deviceController.getARCommandsVersion(), "4.0.0.2") == ARCommandsVersion.CompareResult.V2_NEWER) {
                initializeVideoState();
                initializePhotoState();
            }
        }

        // Starting at UNAVAILABLE makes requestReturnHome only log until a navigate-home
        // notification has arrived.
        navigateHomeStatus = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_UNAVAILABLE.getValue();

        // A null dictionary makes every section of onNotificationDictionaryChanged run against the
        // full current dictionary. That fills the HUD with all known state at once, and may also
        // set flightPlanOnGoing before the check below.
        onNotificationDictionaryChanged(null);
        // Both settings readers post to the UI thread, so the joystick controller gets the stored
        // piloting type and handedness after this method returns.
        pilotingTypeSettingsChanged();
        leftHandedSettingsChanged();

        // The camera thread is only created here. onResume starts it, because Java threads cannot
        // be started twice.
        if (DeviceUtils.isSkycontroller()) {
            initCameraMoveThread();
        }

        // Entry into the piloting HUD is reported only on a first creation, not after recreation.
        // ARGenericHUDListenerDidAskForBack reports the matching exit.
        if (deviceController != null && savedInstanceState == null) {
            deviceController.userEnteredPilotingHud(true);
        }

        // The gamepad listener is installed only when the activity reports a gamepad as its device
        // controller type.
        if (getARActivity() != null &&
                ((MainARActivity) getARActivity()).getDeviceControllerType() == MainARActivity.ENUM_DEVICE_CONTROLLER_TYPE.DEVICE_CONTROLLER_GAMEPAD) {
            setInputDeviceEventListener();
            Log.d(TAG, "GamePad connected, setInputDeviceEventListener");
        }

        // init DataCenter and load the saved flight plan
        mDataCenter = new FlightPlanDataCenter();

        mDataCenter.refreshPlanWithSavedPlan(null);

        // flightPlanOnGoing may already be true from the full refresh above, so the minified map
        // can be created before the view is returned.
        if (flightPlanShouldBeDisplayed()) {
            initFlightPlanFragment();
        }

        mLocationManager = ((MainARActivity) this.getARActivity()).getLocationManager();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // joystickController may still be null at this point. The dispatcher receives whatever
        // reference is set now.
        remoteController = ((MainARActivity) getARActivity()).getRemoteController();
        if (remoteController != null) {
            remoteDispatcher = new Drone3RemoteDispatcher(deviceController);
            remoteDispatcher.setJoystickController(joystickController);
            remoteDispatcher.setHud(this);
            remoteController.register(remoteDispatcher);
        }
    }

    @Override
    public void onStop() {
        // The dispatcher registered in onStart is removed again here, so remote events stop
        // reaching a stopped HUD.
        if (remoteController != null) {
            remoteController.unregister(remoteDispatcher);
        }
        // On SkyController builds, stopping or hiding the HUD leaves piloting commands as they
        // are. Elsewhere they are deactivated.
        if (!DeviceUtils.isSkycontroller()) {
            stopPiloting();
        }
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden && !DeviceUtils.isSkycontroller()) {
            stopPiloting(); // if piloting from joystick, stop piloting if we hide the hud
        }
    }

    /**
     * Deactivates commands and zeroes gaz and yaw only. Roll and pitch are not reset here.
     */
    private void stopPiloting() {
        if (deviceController != null) {
            deviceController.userCommandsActivationChanged(false);
            deviceController.userGazChanged(0);
            deviceController.userYawChanged(0);
        }
    }

    /**
     * The anonymous listener keeps its own activation, rest and camera-step state, separate from
     * the fragment's saved camera values. That state lives as long as the listener, which
     * onDestroy clears from the activity.
     */
    private void setInputDeviceEventListener() {
        ((MainARActivity) getARActivity()).setInputDeviceEventListener(new InputDeviceEventListener<GamePadInputDeviceState>() {

            // isLastValueEmpty starts true, so the very first event with all sticks at rest does
            // not activate commands.
            private boolean isCommandActived = false;
            private boolean isLastValueEmpty = true;
            private float cameraTiltValue = 0f;
            private float cameraPanValue = 0f;
            // D-pad camera step in normalised units. From 0, about ten presses reach the clamp at
            // 1.
            private float deltaValue = 0.1f;

            @Override
            public boolean dispatchGenericMotionEvent(GamePadInputDeviceState event) {

                boolean isConsumed = false;
                // Events are consumed only while the activity has a device controller and the HUD
                // is visible. Otherwise false lets other handlers see them.
                if (getActivity() != null && ((MainARActivity) getActivity()).getDeviceController() != null && !isHidden()) {
                    ARDrone3DeviceController deviceController =
                            (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();

                    boolean isCurrentValueEmpty = false;
                    // The sticks count as at rest only when all four axes are below
                    // COMMAND_ACTIVATION_PRECISION (0.07). A single axis at 0.08 keeps commands
                    // active.
                    if (Math.abs(event.getLeftJoystickX()) < COMMAND_ACTIVATION_PRECISION && Math.abs(event.getLeftJoystickY()) < COMMAND_ACTIVATION_PRECISION &&
                            Math.abs(event.getRightJoystickY()) < COMMAND_ACTIVATION_PRECISION && Math.abs(event.getRightJoystickX()) < COMMAND_ACTIVATION_PRECISION) {
                        isCurrentValueEmpty = true;
                    }

                    //Send enabled commands command
                    if ((!isCommandActived && (!isCurrentValueEmpty || (isCurrentValueEmpty && !isLastValueEmpty)))) {
                        // Activation is sent when commands are off and either a stick has moved or
                        // the sticks have just returned to rest. Releasing therefore gives one
                        // more active frame that carries the zero values before deactivation.
                        deviceController.userCommandsActivationChanged(true);
                        isCommandActived = true;
                    }

                    //Drone3 gaz & yaw changed
                    deviceController.userGazChanged(-event.getLeftJoystickY());
                    // Gaz uses the negated left Y, because Android stick Y grows downward. Pushing
                    // up, Y = −0.6, sends gaz 0.6.
                    deviceController.userYawChanged(event.getLeftJoystickX());

                    // Drone3 roll  & pitch changed
                    joystickController.requestPitch(-event.getRightJoystickY());
                    // Roll and pitch go through the joystick controller, not directly to the
                    // device controller, with the same negation on pitch.
                    joystickController.requestRoll(event.getRightJoystickX());

                    //Send disabled commands command
                    if ((isCommandActived && isCurrentValueEmpty && isLastValueEmpty)) {
                        // Deactivation needs two consecutive rest events. Trace: a release event
                        // (last not empty) keeps commands active, the next rest event sees last
                        // empty and deactivates.
                        isCommandActived = false;
                        deviceController.userCommandsActivationChanged(false);
                    }
                    // Stored after both checks, so each check compares the current event against
                    // the previous one.
                    isLastValueEmpty = isCurrentValueEmpty;
                    isConsumed = true;
                }

                return isConsumed;
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                boolean isConsumed = false;

                // Unlike the motion handler, this reads the controller before the visibility
                // checks. A null controller makes the event unconsumed.
                ARDrone3DeviceController deviceController =
                        (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();

                // Actions fire on key release, so holding a button does not repeat takeoff, photo
                // or flip.
                if (event != null && event.getAction() == KeyEvent.ACTION_UP && getARActivity() != null && !isHidden() && deviceController != null) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_BUTTON_A:
                            requestTakeoffLanding();
                            isConsumed = true;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Y:
                            ARGenericHUDListenerDidAskForPhoto();
                            isConsumed = true;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_B:
                            requestFlip();
                            isConsumed = true;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_C:
                            ARGenericHUDListenerDidAskForRecord();
                            isConsumed = true;
                            break;
                        // This key is consumed without any action.
                        case KeyEvent.KEYCODE_AT:
                            isConsumed = true;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_X:
                            resetCameraOrientation();
                            isConsumed = true;
                            break;
                    }

                } else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && getARActivity() != null && !isHidden() && deviceController != null) {
                    // Camera steps react to key press, so key auto-repeat keeps stepping while the
                    // D-pad is held.
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            // Each direction moves by deltaValue and clamps to [−1, 1]. Once a
                            // bound is reached, no further command is sent in that direction.
                            if (cameraTiltValue < 1) {
                                cameraTiltValue += deltaValue;
                                if (cameraTiltValue > 1) {
                                    cameraTiltValue = 1;
                                }

                                deviceController.userChangedCameraTilt(cameraTiltValue);
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            if (cameraTiltValue > -1) {
                                cameraTiltValue -= deltaValue;
                                if (cameraTiltValue < -1) {
                                    cameraTiltValue = -1;
                                }

                                deviceController.userChangedCameraTilt(cameraTiltValue);
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (cameraPanValue > -1) {
                                cameraPanValue -= deltaValue;
                                if (cameraPanValue < -1) {
                                    cameraPanValue = -1;
                                }

                                deviceController.userChangedCameraPan(cameraPanValue);
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if (cameraPanValue < 1) {
                                cameraPanValue += deltaValue;
                                if (cameraPanValue > 1) {
                                    cameraPanValue = 1;
                                }

                                deviceController.userChangedCameraPan(cameraPanValue);
                            }
                            break;
                    }
                }
                return isConsumed;
            }
        });
    }

    /**
     * Re-applies stored handedness and piloting type, which the settings pages may have changed
     * while the HUD was paused.
     */
    private void loadLocalSettings() {

        // read persisted settings for joystick handedness
        leftHandedSettingsChanged();
        //read persisted settings for piloting type
        pilotingTypeSettingsChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are registered before the full refresh below, so changes that arrive after the
        // refresh are not missed.
        registerReceivers();
        // gpsListener must be resolved before location updates start, because onLocationChanged
        // forwards to it.
        initListeners();
        mLocationManager.requestLocationUpdates(this);
        loadLocalSettings();

        // Full refresh on every resume, since the receivers were unregistered while paused and
        // changes in that time were not delivered.
        onNotificationDictionaryChanged(null);

        // bind automatically to router service in SkyController
        if (DeviceUtils.isSkycontroller()) {
            bindRouterService();
        }

        // The mapper sends key and axis actions to one user at a time. onPause removes this
        // fragment again.
        if (mapper != null) {
            mapper.setUser(this);
        }

        Activity activity = getActivity();
        if (activity instanceof MainARActivity) {
            ((MainARActivity) getActivity()).setPiloting(true);
        }

        // Force update GPS Map display
        MultiFragmentController mfc = getCenterFragmentAsMFC();
        // A GPS map is only switched when its tag has been set, but calibration and radar
        // listeners are restored either way.
        if (mfc != null) {
            if (gpsMapControllerTag != null) {
                updateGpsMapVisibility(mfc);
            }
            restoreFragmentsListeners(mfc);
        }
        // When the thread is still alive from a previous resume, only the flag is set again and
        // that loop keeps running.
        if (DeviceUtils.isSkycontroller() && !cameraMoveThreadRunning) {
            cameraMoveThreadRunning = true;
            if (cameraMoveThread != null && !cameraMoveThread.isAlive()) {
                // a finished thread cannot be restarted, create a new one
                if (cameraMoveThread.getState() == Thread.State.TERMINATED) {
                    // A terminated Thread object cannot be started again, so a fresh one replaces
                    // it before start.
                    initCameraMoveThread();
                }
                cameraMoveThread.start();
            }
        }
    }

    /**
     * Calibration and radar fragments report open and close events to this fragment.
     * removeFragmentsListeners clears them in onPause, so a paused HUD does not receive them.
     */
    private void restoreFragmentsListeners(@NonNull MultiFragmentController mfc) {
        if (mfc != null) {
            if (mfc.containsFragmentWithTag("CALIBRATION_DRONE3_MFC_TAG")) {
                ARDrone3CalibrationFragment calibrationFragment = (ARDrone3CalibrationFragment) mfc.getFragmentWithTag("CALIBRATION_DRONE3_MFC_TAG");
                calibrationFragment.setCalibrationFragmentStateListener(this);
            }

            if (mfc.containsFragmentWithTag("CALIBRATION_SKY_MFC_TAG")) {
                ARSkyCalibrationFragment skyCalibrationFragment = (ARSkyCalibrationFragment) mfc.getFragmentWithTag("CALIBRATION_SKY_MFC_TAG");
                skyCalibrationFragment.setCalibrationFragmentStateListener(this);
            }

            if (droneRadarTag != null && mfc.containsFragmentWithTag(droneRadarTag)) {
                Drone3Radar drone3Radar = (Drone3Radar) mfc.getFragmentWithTag(droneRadarTag);
                drone3Radar.setCalibrationFragmentStateListener(this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: receivers, mapper user, router binding, piloting flag, fragment
        // listeners, camera loop and location updates are released in turn.
        unregisterReceivers();

        if (mapper != null) {
            mapper.removeUser();
        }

        // unbind from router service on SkyController
        if (DeviceUtils.isSkycontroller()) {
            unbindRouterService();
        }

        if (getActivity() instanceof MainARActivity) {
            ((MainARActivity) getActivity()).setPiloting(false);
        }
        removeFragmentsListeners();
        // The camera loop sees this on its next check, at most one 40 ms sleep later, and exits.
        cameraMoveThreadRunning = false;
        mLocationManager.removeUpdates(this);
    }

    private void removeFragmentsListeners() {
        MultiFragmentController mfc = getCenterFragmentAsMFC();
        if (mfc != null) {
            if (mfc.containsFragmentWithTag("CALIBRATION_DRONE3_MFC_TAG")) {
                ARDrone3CalibrationFragment calibrationFragment = (ARDrone3CalibrationFragment) mfc.getFragmentWithTag("CALIBRATION_DRONE3_MFC_TAG");
                calibrationFragment.setCalibrationFragmentStateListener(null);
            }

            if (mfc.containsFragmentWithTag("CALIBRATION_SKY_MFC_TAG")) {
                ARSkyCalibrationFragment skyCalibrationFragment = (ARSkyCalibrationFragment) mfc.getFragmentWithTag("CALIBRATION_SKY_MFC_TAG");
                skyCalibrationFragment.setCalibrationFragmentStateListener(null);
            }

            if (droneRadarTag != null && mfc.containsFragmentWithTag(droneRadarTag)) {
                Drone3Radar drone3Radar = (Drone3Radar) mfc.getFragmentWithTag(droneRadarTag);
                drone3Radar.setCalibrationFragmentStateListener(null);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FullScreenUtils.enterImmersiveMode(getActivity());
    }

    /**
     * All six receivers use the local broadcast manager of the application context.
     * unregisterReceivers must remove the same six.
     */
    private void registerReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ARApplication.getAppContext());
        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
        lbm.registerReceiver(pictureEventReceiver, new IntentFilter("ARDrone3DeviceControllerMediaRecordEventPictureEventChangedNotification"));
        lbm.registerReceiver(pictureStateChangedReceiver, new IntentFilter("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedNotification"));
        lbm.registerReceiver(videoEventReceiver, new IntentFilter("ARDrone3DeviceControllerMediaRecordEventVideoEventChangedNotification"));
        lbm.registerReceiver(deviceControllerWillStopReceiver, new IntentFilter("DeviceControllerWillStopNotification"));
        lbm.registerReceiver(deviceControllerDidStartReceiver, new IntentFilter("DeviceControllerDidStartNotification"));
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
     * The GPS listener is the SkyController layer or the drone layer, looked up in the parent's
     * child manager. If the chosen layer does not implement ARGPSListener, any value already set
     * through setARGpsListener is kept.
     */
    private void initListeners() {
        ARFragment layerFragment;
        MultiFragmentController mfc = getCenterFragmentAsMFC();
        if (mfc != null) {
            if (DeviceUtils.isSkycontroller()) {
                layerFragment = (ARFragment) getParentFragment().getChildFragmentManager().findFragmentByTag(skyControllerLayerTag);
            } else {
                layerFragment = (ARFragment) getParentFragment().getChildFragmentManager().findFragmentByTag(drone3LayerTag);
            }
            if (layerFragment instanceof ARGPSListener) {
                gpsListener = (ARGPSListener) layerFragment;
            }
        }
    }

    /**
     * BIND_AUTO_CREATE starts the router service if it is not running. The connection callbacks
     * set and clear router.
     */
    public void bindRouterService() {
        getActivity().bindService(new Intent(getActivity(), ARRouter.class), routerConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindRouterService() {
        getActivity().unbindService(routerConnection);
    }

    /**
     * Always returns true, so the back key is consumed. On SkyController without the
     * FEATURE_NO_SK_HUD pro feature, leaving needs confirmation. With that feature, or with no
     * controller, back does nothing here.
     */
    @Override
    public boolean onBackPressed() {
        // display confirmation on SkyController only

        if (DeviceUtils.isSkycontroller()) {
            if (deviceController != null && !deviceController.hasProFeature(ARDrone3DeviceController.PROFeature.FEATURE_NO_SK_HUD)) {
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

    /**
     * Removes the delegates that initializeVideoState and initializePhotoState added, but only on
     * the old protocol where they were added. It also clears the gamepad listener from the
     * activity.
     */
    @Override
    public void onDestroy() {
        if (deviceController != null) {
            if (ARCommandsVersion.compareVersions(deviceController.getARCommandsVersion(), "4.0.0.2") == ARCommandsVersion.CompareResult.V2_NEWER) {
                ARDrone3VideoRecordController videoRecordController = deviceController.getVideoRecordController();
                if (videoRecordController != null) {
                    videoRecordController.removeFromDelegates(ARDrone3HUD.this);
                }
                ARDrone3PhotoRecordController photoRecordController = deviceController.getPhotoRecordController();
                if (photoRecordController != null) {
                    photoRecordController.removeFromDelegates(ARDrone3HUD.this);
                }
            }
        }
        ((MainARActivity) getARActivity()).setInputDeviceEventListener(null);
        super.onDestroy();
    }

    /**
     * Get the central mapper handling application key mapping
     *
     * @return the central mapper
     */
    private ARMapping getARMapper() {
        // Returns null when the host is not a MainARActivity. Every use of mapper checks for null.
        ARMapping mapper = null;
        ARActivity act = getARActivity();
        if (act != null && act instanceof MainARActivity) {
            MainARActivity mact = (MainARActivity) act;
            mapper = mact.getARMapper();
        }
        return mapper;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only SkyController key events go to the mapper, and only key-down events. An open
        // settings pager gets the event first and may consume it.
        boolean consumed = false;
        //skycontroller
        if (DeviceUtils.isSkycontroller()) {
            if (mapper != null) {
                if ((settingsPager == null || settingsPager.dispatchKeyEvent(event) == false)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A && (settingsPager != null ||
                                getCenterFragmentAsMFC().containsFragmentWithTag("CALIBRATION_DRONE3_MFC_TAG"))) {
                            // Button A is hard coded in AR.Mapper. but in the settings it's the center
                            // key on drone that we want to use so socket events are CENTER and not A
                            // We do this trick here.
                            // ARCalibrationFragment is also using center button to perform requests
                            Log.v(TAG, "Left miniJS pressed in settings or calibration, ignoring it to let the dpad_center action come");
                        } else {
                            // Events the mapper does not consume, and all events off
                            // SkyController, go to the parent dispatch.
                            consumed = mapper.applyKeyMapping(event);
                        }
                    }
                }
            }
        }

        return consumed ? true : super.dispatchKeyEvent(event);
    }

    /**
     * Request an emergency cut
     */
    public void requestEmergency() {
        // Sent directly with no flying-state check.
        deviceController.userRequestedEmergency();
    }

    /**
     * Update the record widget and Record LED on SkyController
     *
     * @param on True if widget should be updated to ON, false if not
     */
    private void updateRecordLED(boolean on) {
        // Only the SkyController has a record LED. On other devices this does nothing.
        if (DeviceUtils.isSkycontroller()) {

            LedsController ledsController = LedsController.getInstance();
            ledsController.setRecordEnabled(on);
        }
    }

    public void requestReturnHome() {
        // Works as a toggle. AVAILABLE starts the return, INPROGRESS aborts it, and UNAVAILABLE or
        // unknown values only log.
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

    public void requestTakeoffLanding() {

        Bundle notificationBundle;
        // Both the flying-state bundle and its state key must be present. Otherwise nothing is
        // sent.
        ARBundle dictionary = deviceController.getNotificationDictionary();
        if (dictionary != null) {
            notificationBundle = dictionary.getBundle("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification");
            if ((notificationBundle != null) && (notificationBundle.containsKey("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey"))) {
                // get the flying state
                flyStateInt = notificationBundle.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey",
                        ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX
                                .getValue());

                // Landed, landing and emergency lead to takeoff. Taking off, flying and hovering
                // lead to landing. Any other state, such as MAX, only logs.
                switch (ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyStateInt)) {
                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED:
                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDING:
                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY:
                        // Before takeoff, the phone position is sent to the drone when it has a
                        // positive accuracy. Altitude is passed as 0 and the last argument as −1.
                        if ((mCurrentLocation != null) && (mCurrentLocation.hasAccuracy()) && mCurrentLocation.getAccuracy() > 0) {
                            deviceController.gpsSettingsSendControllerGPS(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), 0d, mCurrentLocation.getAccuracy(), -1d);
                        }
                        deviceController.userRequestedTakeOff();
                        break;
                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_TAKINGOFF:
                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_FLYING:
                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_HOVERING:
                        deviceController.userRequestedLanding();
                        break;
                    default:
                        Log.w(TAG, "Unknow flying state");
                        break;
                }
            }
        }
    }

    /**
     * The listener runs only when OK is pressed. Cancel and a touch outside the dialog only
     * dismiss it.
     */
    public void displayBackConfirmation(final OnConfirmationListener listener) {

        ARButton aButtonCancel = new ARButton(getActivity());
        aButtonCancel.setText(getResources().getString(R.string.UT000010).toUpperCase());

        ARButton aButtonOk = new ARButton(getActivity());
        aButtonOk.setText(getResources().getString(R.string.UT000009).toUpperCase());
        ARAlertDialog.Builder builder = new ARAlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.UT001007));
        builder.setMessage(getResources().getString(R.string.PI100022));
        builder.setNegativeButton(aButtonCancel);
        builder.setPositiveButton(aButtonOk);
        final ARAlertDialog dialog = builder.create();
        aButtonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onConfirmation();
            }
        });
        aButtonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * When the mapper reports a changed axis, setCommandActivation sends activation from the roll
     * and pitch flags kept by mappingAxisRoll and mappingAxisPitch. The event then always goes on
     * to the parent dispatch.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // dispatch computation of piloting axes to mapper
        // and send command if one of the axes has changed its value from the last time
        if (getActivity() != null && mapper != null) {
            if (mapper.applyAllAxisMappings(event.getDeviceId())) {
                setCommandActivation();
            }
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * The loop turns camera-stick deflection into motion. Each iteration adds to the saved
     * normalised tilt and pan, clamps them, and sends both in degrees.
     */
    private void initCameraMoveThread() {
        cameraMoveThread = new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "starting camera move thread loop");
                // The loop ends as soon as the flag is cleared. An interrupt is only printed and
                // the loop goes on.
                while (DeviceUtils.isSkycontroller() && cameraMoveThreadRunning) {
                    // The shared increments are copied once per iteration, so both checks use the
                    // same values even when the mapper updates them meanwhile.
                    float ti = gamepadCameraTiltInc;
                    float pa = gamepadCameraPanInc;
                    boolean update = false;
                    // Tilt is subtracted and pan added. Pushing the tilt stick to +1 lowers
                    // savedCameraTilt by about 0.0114 per step.
                    if (Math.abs(ti) > CAMERA_DEAD_ZONE) {
                        // tilt
                        savedCameraTilt = savedCameraTilt -
                                (CAMERA_MOVES_REDUCTION_FACTOR * ti / 70f);
                        update = true;
                    }
                    if (Math.abs(pa) > CAMERA_DEAD_ZONE) {
                        // pan
                        savedCameraPan = savedCameraPan +
                                (CAMERA_MOVES_REDUCTION_FACTOR * pa / 50f);
                        update = true;
                    }
                    if (update) {
                        // Clamping keeps the saved values in [−1, 1], so a stick held at full
                        // deflection stops at the camera limit instead of growing without bound.
                        savedCameraTilt = Math.max(savedCameraTilt, -1);
                        savedCameraTilt = Math.min(savedCameraTilt, 1);

                        savedCameraPan = Math.max(savedCameraPan, -1);
                        savedCameraPan = Math.min(savedCameraPan, 1);

                        // The normalised value is scaled by the helper's full-range degrees, so
                        // 0.5 sends half of that range.
                        float panVal = savedCameraTilt * cameraHelper.tiltHundredPercentInDeg();
                        deviceController.userChangedCameraTilt(panVal);

                        float tiltVal = savedCameraPan * cameraHelper.panHundredPercentInDeg();
                        deviceController.userChangedCameraPan(tiltVal);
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

    /**
     * Set the generic HUD
     *
     * @param genericHUD reference to the generic HUD
     */
    public void setGenericHUD(ARGenericHUD genericHUD) {
        // Must be set before notifications arrive. Most HUD updates are skipped while genericHUD
        // is null.
        this.genericHUD = genericHUD;
    }

    public void setGenericHUDTag(String genericHUDTag) {
        this.genericHUDTag = genericHUDTag;

    }

    /**
     * These tag setters must run before onCreateView and onResume, which look sibling fragments up
     * by the stored tags and save them in instance state.
     */
    public void setVideoControllerTag(String videoControllerTag) {
        this.videoControllerTag = videoControllerTag;
    }

    public void setJoystickController(ARDrone3JoystickController joyController) {
        joystickController = joyController;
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

    public void setDrone3LayerTag(String drone3LayerTag) {
        this.drone3LayerTag = drone3LayerTag;
    }

    public void setCameraControllerTag(String cameraControllerTag) {
        this.cameraControllerTag = cameraControllerTag;
    }

    public void setSkyControllerLayerTag(String skyControllerLayerTag) {
        this.skyControllerLayerTag = skyControllerLayerTag;
    }

    public void setDroneRadarTag(String droneRadarTag) {
        this.droneRadarTag = droneRadarTag;
    }

    /**
     * Update activation state of commands depending on activation of roll & pitch
     *
     * @return True if commands are enabled, False if not
     */
    protected boolean setCommandActivation() {
        // Commands stay active while either roll or pitch is above the precision threshold and are
        // turned off when both are below it.
        boolean commandActivation = gamepadRollActive || gamepadPitchActive;
        deviceController.userCommandsActivationChanged(commandActivation);
        return commandActivation;
    }

    /**
     * Should this hud shows settings button depending on product type
     *
     * @return true for ardrone3, false for skycontroller
     */
    @Override
    public boolean ARGenericHUDListenerShouldDisplaySettings() {
        // The back button, photo, record, battery and bottom-bar checks below use the same rule,
        // so all of these controls are hidden on SkyController.
        return !DeviceUtils.isSkycontroller();
    }

    /**
     * Should this hud shows back button depending on product type
     *
     * @return true for ardrone3, false for skycontroller
     */
    @Override
    public boolean ARGenericHUDListenerShouldDisplayBack() {
        return !DeviceUtils.isSkycontroller();
    }

    /**
     * Should this hud shows picture button depending on product type
     *
     * @return true for ardrone3, false for skycontroller
     */
    @Override
    public boolean ARGenericHUDListenerShouldDisplayPhoto() {
        return !DeviceUtils.isSkycontroller();
    }

    /**
     * Should this hud shows record button depending on product type
     *
     * @return true for ardrone3, false for skycontroller
     */
    @Override
    public boolean ARGenericHUDListenerShouldDisplayRecord() {
        return !DeviceUtils.isSkycontroller();
    }

    /**
     * Should this hud shows battery details depending on product type
     *
     * @return true for ardrone3, false for skycontroller
     */
    @Override
    public boolean ARGenericHUDListenerShouldDisplayBattery() {
        return !DeviceUtils.isSkycontroller();
    }

    /**
     * Should this hud shows bottom bar depending on product type
     *
     * @return true for ardrone3, false for skycontroller
     */
    @Override
    public boolean ARGenericHUDListenerShouldDisplayBottomBar() {
        return !DeviceUtils.isSkycontroller();
    }

    @Override
    public void ARGenericHUDListenerDidAskForSettings() {

        boolean withSkyController = false;
        // Settings include SkyController pages when a SkyController device controller is connected
        // or the app runs on the SkyController itself.
        if (getActivity() != null && ((MainARActivity) getActivity()).getSkyControllerDeviceController() != null || DeviceUtils.isSkycontroller()) {
            withSkyController = true;
        }

        // A new pager is created on each request. onSettingsBackPressed clears the reference, and
        // mappingActionSettings uses it to tell open from closed.
        settingsPager = ARDrone3SettingsViewPager.newInstance(product, withSkyController);
        settingsPager.setARDrone3HudFragmentTag(getMfcTag());
        Log.d("DEBUGDEBUG", "HUD MFCTAG = " + getMfcTag() );
        settingsPager.setSettingsActionListener(this);

        MultiFragmentController mfc = getCenterFragmentAsMFC();
        if (mfc != null) {
            // Settings take the whole center area, so every piloting sibling and this HUD are
            // hidden. Only the video or GPS map beneath stays as it was.
            mfc.insertFragment(settingsPager);
            mfc.hideFragmentWithTag(joystickControllerTag);
            mfc.hideFragmentWithTag(artificialHorizonTag);
            mfc.hideFragmentWithTag(genericHUDTag);
            mfc.hideFragmentWithTag(drone3LayerTag);
            mfc.hideFragmentWithTag(droneRadarTag);
            mfc.hideFragmentWithTag(skyControllerLayerTag);
            mfc.hideFragmentWithTag(getMfcTag());
        }

        // The minified map is removed while settings are shown. onSettingsBackPressed creates it
        // again if a plan is running.
        releaseFlightPlanFragment();
    }

    private void updateGpsMapVisibility(MultiFragmentController mfc) {
        if (mfc != null && mfc.isAdded()) {
            ARDrone3Layer layerFragment = (ARDrone3Layer) mfc.getFragmentWithTag(drone3LayerTag);
            if (layerFragment != null) {
                // The emergency button is drawn opaque while the GPS map replaces the video.
                layerFragment.setEmergencyButtonOpaque(shouldShowGpsMap);
            }

            // With the full GPS map shown, the minified map would duplicate it, so it is released.
            // Showing the video again brings it back only when a plan is bought and running.
            if (shouldShowGpsMap) {
                ((ARDrone3GpsMapController) mfc.getFragmentWithTag(gpsMapControllerTag)).requestBoundsUpdate();
                mfc.hideFragmentWithTag(videoControllerTag);
                mfc.showFragmentWithTag(gpsMapControllerTag);

                releaseFlightPlanFragment();
            } else {
                mfc.hideFragmentWithTag(gpsMapControllerTag);
                mfc.showFragmentWithTag(videoControllerTag);

                if (flightPlanShouldBeDisplayed())
                    initFlightPlanFragment();


            }

        }
    }

    private boolean flightPlanShouldBeDisplayed() {
        // True only when a plan is both running or paused and bought.
        return flightPlanOnGoing && flightPlanIsBought;
    }

    private void initFlightPlanFragment() {
        // Never on SkyController, and at most one instance. The minified map ignores gestures, and
        // a click opens the full flight-plan screen through the special-click listener.
        if (!DeviceUtils.isSkycontroller() && flightPlanFragment == null) {
            flightPlanFragment = new ARFlightPlanFragment();
            flightPlanFragment.setObjectUpdateListener(new FlightPlanObjectUpdateNeededListener());
            flightPlanFragment.setFlightPlanIsMinified(true);
            flightPlanFragment.setGesturesEnabled(false);
            // The map lives in this fragment's own child manager, inside the container from this
            // HUD's layout.
            getChildFragmentManager().beginTransaction().add(R.id.flightPlanMapView, flightPlanFragment).commit();
            initFlightPlanListeners();
        }
    }

    private void releaseFlightPlanFragment() {
        if (flightPlanFragment != null) {
            getChildFragmentManager().beginTransaction().remove(flightPlanFragment).commit();
            // The click listener is cleared so the detached map no longer holds this HUD's
            // listener.
            flightPlanFragment.setOnMapSpecialClickListener(null);
            flightPlanFragment = null;
        }
    }

    private void updateFlightPlanVisibility() {
        ARActivity activity = getARActivity();

        if (activity instanceof MainARActivity) {
            ARFragment centerFragment = activity.getCenterFragment();

            if (centerFragment instanceof MultiFragmentController) {
                MultiFragmentController mfc = (MultiFragmentController) centerFragment;
                Fragment gpsMapController = mfc.getFragmentWithTag(gpsMapControllerTag);
                // The minified map shows only while the full GPS map is hidden. An existing one is
                // just redrawn. Otherwise, or without a GPS map controller, it is released.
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

    /**
     * Init the video record state using notifications from device
     */
    private void initializeVideoState() {
        // get the video record controller
        ARDrone3VideoRecordController videoRecordController = deviceController.getVideoRecordController();
        // This fragment is registered first, and then the current state is pushed, so the HUD
        // matches the controller before its first change callback.
        if (videoRecordController != null) {
            // link this fragment to the controller delegate
            videoRecordController.addDelegate(ARDrone3HUD.this);
            // update state
            onARMediaRecordControllerStateChange(videoRecordController, videoRecordController.getState());
        }
    }

    /**
     * Init the photo record state using notifications from device
     */
    private void initializePhotoState() {
        // get the photo record controller
        ARDrone3PhotoRecordController photoRecordController = deviceController.getPhotoRecordController();
        // Same order as for video. Photo state changes only reach the HUD while isTakingPhoto is
        // set.
        if (photoRecordController != null) {
            // link this fragment to the controller delegate
            photoRecordController.addDelegate(ARDrone3HUD.this);
            // update state
            onARMediaRecordControllerStateChange(photoRecordController, photoRecordController.getState());
        }
    }

    /**
     * Set the video recording graphic state
     *
     * @param isEnable  true to enable record it, false to disable
     * @param isRunning true to let the user stop the record
     * @param updateLED true to switch the LED to ON, false to switch it to OFF
     */
    private void setVideoRecordingGraphicState(boolean isEnable, boolean isRunning, boolean updateLED) {
        // Requires a non-null genericHUD. Every caller checks for it first.
        genericHUD.setEnableRecord(isEnable);
        genericHUD.setRecordingInProgress(isRunning);
        // update the record LED on SkyController
        updateRecordLED(updateLED);
    }

    /**************/
    /* Life Cycle */
    /**************/

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Applies the restored GPS-map choice as soon as the view exists.
        if (gpsMapControllerTag != null) {
            updateGpsMapVisibility(getCenterFragmentAsMFC());
        }
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated ");
    }

    /************************/
    /* GenericHUD Listeners */
    /************************/

    @Override
    public void ARGenericHUDListenerDidAskForBack() {
        // Leaving the HUD goes on even without a controller: the LED is switched off and the
        // welcome screen is shown.
        if (deviceController != null) {
            // getFlyingState returns MAX when no flying state is known, which matches neither
            // condition below.
            ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyingState = getFlyingState();

            if (genericHUD != null) {
                // we save last media state only if drone is landed or in emergency
                if (flyingState == ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED ||
                        flyingState == ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY) {
                    // check if there is video recording in progress
                    if (genericHUD.isRecordingInProgress()) {
                        // stop record notification
                        genericHUD.onVideoRecorded();
                    }
                    // save last media saved state
                    Log.d(TAG, "Back pressed: saving last media state");
                    // The last media state is saved only when landed or in emergency. A record
                    // still shown as running is reported finished first.
                    genericHUD.saveLastMediaSavedState();
                }
            }
            // if landed, stop video if auto-record setting is false
            if (flyingState == ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED) {
                // check auto-record setting
                boolean autoRecordSettingValue = getAutoRecordSettingValue();
                // if auto record is false, stop video
                if (!autoRecordSettingValue) {
                    // for old protocol only
                    if (ARCommandsVersion.compareVersions(deviceController.getARCommandsVersion(), "4.0.0.2") == ARCommandsVersion.CompareResult.V2_NEWER) {
                        // When landed and auto-record is off, the record is stopped, through the
                        // record controller on the old protocol and the V2 stop command otherwise.
                        ARDrone3VideoRecordController videoRecordController = deviceController.getVideoRecordController();
                        if (videoRecordController != null) {
                            Log.d(TAG, "Back pressed: stopping video");
                            videoRecordController.stopRecording();
                        }
                    } else {
                        // for new protocol
                        Log.d(TAG, "Back pressed: stopping video v2");
                        deviceController.userRequestRecordVideoV2Stop();
                    }
                }
            }
            // indicate to HUD that user left HUD
            deviceController.userEnteredPilotingHud(false);
        }
        // The LED is switched off even when no controller is present.
        updateRecordLED(false);
        // display the welcome view
        Activity activity = getActivity();
        if (activity instanceof MainARActivity) {
            ((MainARActivity) activity).displayDefaultWelcome();
        }
        // Undoes the immersive mode entered in onActivityCreated.
        FullScreenUtils.exitImmersiveMode(getActivity());
    }

    @Override
    public void ARGenericHUDListenerDidAskForPhoto() {
        // The old protocol goes through the photo record controller and sets isTakingPhoto, so
        // state callbacks update the photo button. The new protocol sends a single V2 picture
        // command.
        if (deviceController != null) {
            // for old protocol
            if (ARCommandsVersion.compareVersions(deviceController.getARCommandsVersion(), "4.0.0.2") == ARCommandsVersion.CompareResult.V2_NEWER) {
                ARDrone3PhotoRecordController photoRecordController = deviceController.getPhotoRecordController();
                if (photoRecordController != null) {
                    isTakingPhoto = true;
                    photoRecordController.startRecording();
                }
            } else
                // for new protocol
                deviceController.userRequestRecordPictureV2();
        }
    }

    @Override
    public void ARGenericHUDListenerDidAskForRecord() {

        // On the old protocol, AVAILABLE and UNAVAILABLE start a record and any other state stops
        // it. The new protocol toggles on the last V2 video state.
        if (deviceController != null) {
            // for old arcommands protocol
            if (ARCommandsVersion.compareVersions(deviceController.getARCommandsVersion(), "4.0.0.2") == ARCommandsVersion.CompareResult.V2_NEWER) {
                ARDrone3VideoRecordController videoRecordController = deviceController.getVideoRecordController();
                if (videoRecordController != null) {
                    // start or stop the record
                    if (videoRecordController.getState() == ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_AVAILABLE ||
                            videoRecordController.getState() == ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE) {
                        // UNAVAILABLE also leads to a start request. A failure then comes back
                        // through onARMediaRecordControllerFailed.
                        videoRecordController.startRecording();
                    } else {
                        videoRecordController.stopRecording();
                    }
                }
            } else {
                // for new arcommands protocol
                Bundle notificationBundle;
                ARBundle dictionary = deviceController.getNotificationDictionary();
                if (dictionary != null) {
                    notificationBundle = dictionary.getBundle("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedV2Notification");
                    if (notificationBundle != null) {
                        // A missing key reads as 0 through Bundle.getInt. That value is then
                        // resolved through getFromValue like any other.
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
                                break;
                        }
                    }
                }
            }
        }
    }

    /******************************/
    /* Joystick controller events */
    /******************************/

    @Override
    public void onValueChangedInDirection(ARJoystick joystick, float x, ARJoystick.eARJOYSTICK_DIRECTION direction) {
        // Each joystick is recognised by identity. The movement stick drives gaz (vertical) and
        // yaw (horizontal), and the camera stick drives tilt and pan with the raw value.
        if (deviceController != null) {
            if (joystick == joystickController.getMovementJoystick()) {
                // Drone3
                switch (direction) {
                    case ARJOYSTICK_DIRECTION_VERTICAL:
                        deviceController.userGazChanged(x);
                        break;
                    case ARJOYSTICK_DIRECTION_HORIZONTAL:
                        deviceController.userYawChanged(x);
                        break;
                    default:
                        break;

                }
                return;
            }
            if (joystick == joystickController.getCameraJoystick()) {
                // Drone3
                switch (direction) {
                    case ARJOYSTICK_DIRECTION_VERTICAL:
                        deviceController.userChangedCameraTilt(x);
                        break;
                    case ARJOYSTICK_DIRECTION_HORIZONTAL:
                        deviceController.userChangedCameraPan(x);
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    @Override
    public void onPressed(ARJoystick joystick, boolean pressed) {
        // Pressing the movement stick activates piloting commands and releasing it deactivates
        // them. The camera stick changes nothing here.
        if (deviceController != null) {
            if (joystick == joystickController.getMovementJoystick()) {
                // start/stop commands processing
                deviceController.userCommandsActivationChanged(pressed);
                return;
            }
            if (joystick == joystickController.getCameraJoystick()) {
                return;
            }

        }
    }

    @Override
    public boolean shouldImplementDoubleTap() {
        // Double tap is claimed, but onDoubleTap does nothing.
        return true;
    }

    @Override
    public void onDoubleTap(ARJoystick joystick) {

    }

    @Override
    public void onSwitchMapButtonPressed() {
        // Toggles between video and full GPS map. updateGpsMapVisibility applies the choice and
        // handles the minified map.
        shouldShowGpsMap = !shouldShowGpsMap;

        updateGpsMapVisibility(getCenterFragmentAsMFC());
    }

    @Override
    public void onFollowMeButtonPressed(int modeValue) {
        setFollowMeMode(modeValue);
    }

    public void setSkyControllerAlertSoundPlayerListener(Drone3SkyControllerLayer layerFragment) {
        if (layerFragment != null) {
            layerFragment.setAlertSoundPlayerListener(this);
        }
    }

    /*******************************/
    /* DeviceController Indicators */
    /*******************************/

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary) {
        // A null dictionary runs every section, as a full refresh. Otherwise only sections whose
        // key appears in the changed dictionary run, always reading values from the controller's
        // full dictionary.
        Activity activity = getActivity();
        if (activity == null || deviceController == null) {
            return;
        }

        Bundle notificationBundle;
        // incomingBundle is the controller's complete dictionary. The argument only selects which
        // sections to refresh.
        ARBundle incomingBundle = deviceController.getNotificationDictionary();

        // update battery level icon
        if ((dictionary == null) || (dictionary.containsKey("DeviceControllerCommonStateBatteryStateChangedNotification"))) {
            notificationBundle = incomingBundle.getBundle("DeviceControllerCommonStateBatteryStateChangedNotification");
            if (notificationBundle != null) {
                // Battery percent is a byte. A missing key gives 0.
                int batteryLevel = notificationBundle.getByte("DeviceControllerCommonStateBatteryStateChangedNotificationPercentKey", (byte) 0);
                if (genericHUD != null) {
                    genericHUD.setBatteryLevel(batteryLevel);
                }
            }
        }
        // update records state
        if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotification"))) {
            // On the old protocol this video state is used only to drive the SkyController LED.
            // The widget is updated through the record-controller callbacks.
            notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotification");
            if (notificationBundle != null) {
                // for old arcommands protocol
                if (ARCommandsVersion.compareVersions(deviceController.getARCommandsVersion(), "4.0.0.2") == ARCommandsVersion.CompareResult.V2_NEWER) {
                    int recording = notificationBundle.getInt("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotificationStateKey");
                    if (DeviceUtils.isSkycontroller()) {
                        // for SkyController
                        switch (ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM.getFromValue(recording)) {
                            case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_FAILED:
                                updateRecordLED(false);
                                Log.e(TAG, "failed to start record");
                                break;
                            case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_STARTED:
                                updateRecordLED(true);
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
        }

        if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedV2Notification"))) {
            updateVideoRecordStateV2(incomingBundle);
        }

        if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification"))) {
            notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification");
            if (notificationBundle != null) {
                String message = null;
                // Each known alert maps to a localized message and NONE maps to an empty string.
                // Other values, such as the MAX default, leave message null, and it is still
                // passed on.
                int alertStateInt = notificationBundle.getInt("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotificationStateKey",
                        ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_MAX.getValue());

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

        // for new arcommands protocol only
        if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedV2Notification"))) {
            notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedV2Notification");
            if (notificationBundle != null) {
                // get picture state value
                int recordingPictureStateInt = notificationBundle.getInt("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedV2NotificationStateKey", ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_MAX.getValue());
                // Ready enables the photo button. Not available and busy disable it. Unknown
                // values only log.
                switch (ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM.getFromValue(recordingPictureStateInt)) {
                    case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_NOTAVAILABLE:
                        // Update take picture state
                        if (genericHUD != null) {
                            genericHUD.setEnablePhoto(false);
                        }
                        break;
                    case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_READY:
                        // Update take picture state
                        if (genericHUD != null) {
                            genericHUD.setEnablePhoto(true);
                        }
                        break;
                    case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_BUSY:
                        // Update take picture state
                        if (genericHUD != null) {
                            genericHUD.setEnablePhoto(false);
                        }
                        break;
                    default:
                        Log.w(TAG, "recording picture State not known");
                        break;
                }
            }
        }

        // update the timelapse mode
        if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerPictureSettingsStateTimelapseChangedNotification"))) {
            ARBundle deviceControllerDictionary;
            // The controller is fetched again from the activity here instead of using the field.
            // That copy shadows the field inside this block.
            ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) activity).getDeviceController();
            if (deviceController != null) {
                deviceControllerDictionary = deviceController.getNotificationDictionary();
                notificationBundle = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerPictureSettingsStateTimelapseChangedNotification");
                if (notificationBundle != null) {
                    // Any non-zero enabled byte turns timelapse mode on.
                    boolean enabled = (notificationBundle.getByte("ARDrone3DeviceControllerPictureSettingsStateTimelapseChangedNotificationEnabledKey") != 0);
                    if (genericHUD != null) {
                        genericHUD.setTimelapseMode(enabled);
                    }
                }
            }
        }

        if ((dictionary == null) || (dictionary.containsKey("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotification"))) {
            Log.d(TAG, "dictionnary = [" + dictionary + "]");
            // get the stateKey value
            notificationBundle = incomingBundle.getBundle("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotification");
            if (notificationBundle != null) {
                final MultiFragmentController mfc = getCenterFragmentAsMFC();
                boolean calibrationRequired = (notificationBundle.getByte("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotificationRequiredKey") != 0);
                Log.d(TAG, "calibration required=" + calibrationRequired);
                // The calibration prompt is shown when calibration is required and no calibration
                // fragment is open yet. On SkyController it also needs HDMI to be plugged in.
                if (calibrationRequired && (!DeviceUtils.isSkycontroller() || (DeviceUtils.isSkycontroller() && DeviceUtils.isHDMIPlugged())) && (mfc != null) && !mfc.containsFragmentWithTag("CALIBRATION_DRONE3_MFC_TAG")) {
                    showCalibrationDialog();

                } else if (!calibrationRequired) {
                    // Hiding is posted to the UI thread. showCalibrationDialog posts its own work
                    // the same way.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideCalibrationDialog();
                        }
                    });
                }
            }
        }

        if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerCameraStateOrientationNotification"))) {
            notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerCameraStateOrientationNotification");
            if (notificationBundle != null) {
                // Pan and tilt arrive as bytes, and missing keys read as 0.
                final int cameraPan = notificationBundle.getByte("ARDrone3DeviceControllerCameraStateOrientationNotificationPanKey", (byte) 0);
                final int cameraTilt = notificationBundle.getByte("ARDrone3DeviceControllerCameraStateOrientationNotificationTiltKey", (byte) 0);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The notification is ignored while a camera stick is deflected, so it
                        // does not overwrite the value the camera thread is integrating.
                        if (gamepadCameraTiltInc == 0 && gamepadCameraPanInc == 0) {
                            // The reported value is converted to the normalised range and clamped.
                            // A value equal to the helper's full range gives 1.
                            savedCameraPan = cameraPan / cameraHelper.panHundredPercentInDeg();
                            savedCameraTilt = cameraTilt / cameraHelper.tiltHundredPercentInDeg();

                            savedCameraTilt = Math.max(savedCameraTilt, -1);
                            savedCameraTilt = Math.min(savedCameraTilt, 1);

                            savedCameraPan = Math.max(savedCameraPan, -1);
                            savedCameraPan = Math.min(savedCameraPan, 1);
                        }
                    }
                });
            }
        }

        if ((dictionary == null) || (dictionary.containsKey("DeviceControllerCameraSettingsStateCameraSettingsChangedNotification"))) {
            notificationBundle = incomingBundle.getBundle("DeviceControllerCameraSettingsStateCameraSettingsChangedNotification");
            if (notificationBundle != null) {
                final float fov = notificationBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationFovKey");
                final float panMin = notificationBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationPanMinKey");
                final float panMax = notificationBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationPanMaxKey");
                final float tiltMin = notificationBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationTiltMinKey");
                final float tiltMax = notificationBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationTiltMaxKey");

                // The camera limits are written on the UI thread. The helper's conversions use
                // them from then on.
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

        // Position handling runs only while a GPS listener is set. The fix state is read from the
        // fix notification, not from the position.
        if ((gpsListener != null) && ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerPilotingStatePositionChangedNotification")))) {
            Bundle gpsFixStateChangedBundle = incomingBundle.getBundle("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotification");
            gpsFixed = false;
            if (gpsFixStateChangedBundle != null) {
                byte fixed = gpsFixStateChangedBundle.getByte("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotificationFixedKey", (byte) 0);
                // Only a fix byte equal to 1 counts as fixed. Any other value, or a missing
                // bundle, leaves gpsFixed false.
                gpsFixed = fixed == 1;
            }

            if (gpsFixed) {
                notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStatePositionChangedNotification");
                if (notificationBundle != null) {
                    // get latitude & longitude
                    float lat = (float) notificationBundle.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationLatitudeKey", DEFAULT_GPS_VALUE);
                    float lng = (float) notificationBundle.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationLongitudeKey", DEFAULT_GPS_VALUE);
                    int alt = (int) notificationBundle.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationAltitudeKey", DEFAULT_GPS_VALUE);

                    // The map drone is updated only when the minified map exists and its camera is
                    // ready.
                    if (flightPlanFragment != null && flightPlanReady) {
                        updateFlightPlanDronePosition(lat, lng, alt);
                    }

                    // Coordinates equal to DEFAULT_GPS_VALUE mean missing, so no drone location
                    // and no distance are produced.
                    if (lat != DEFAULT_GPS_VALUE &&
                            lng != DEFAULT_GPS_VALUE && gpsListener != null) {
                        droneLocation = new Location("Drone location");
                        droneLocation.setLatitude(lat);
                        droneLocation.setLongitude(lng);

                        Log.d(TAG, "onNotificationDictionaryChanged droneLocation " + droneLocation);
                        // Distance is computed only when SmartLocationManager.checkAccuracy
                        // accepts the phone location with the 12.0 bound. Otherwise the listener
                        // keeps its previous distance.
                        if (SmartLocationManager.checkAccuracy(mCurrentLocation, 12.0f)) {
                            distance = (int) mCurrentLocation.distanceTo(droneLocation);
                            gpsListener.onDistanceToDroneChanged(distance);
                        }
                    }
                }
            } else {
                // Without a fix, the listener gets −1 for the distance and the drone icon is
                // removed from the minified map.
                gpsListener.onDistanceToDroneChanged(-1);
                if (flightPlanFragment != null) {
                    flightPlanFragment.removeDrone();
                }
            }

            if (gpsFixed && flightPlanFragment != null) {
                // Yaw is updated only on incremental position notifications, not during the full
                // refresh with a null dictionary.
                if (dictionary != null && dictionary.containsKey("ARDrone3DeviceControllerPilotingStatePositionChangedNotification")) {
                    // Get drone bearing
                    Bundle attitudeDict = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotification");
                    if (attitudeDict != null) {
                        // The attitude yaw is in radians. It is converted to degrees and negated
                        // for the map, so 0.5 rad gives about −28.6°.
                        float yaw = (float) - Math.toDegrees(attitudeDict.getFloat("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotificationYawKey"));

                        updateFlightPlanDroneYaw(yaw);
                    }
                }
            }
        }

        if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerPilotingStateAltitudeChangedNotification"))) {
            notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateAltitudeChangedNotification");
            if (notificationBundle != null) {
                // A missing altitude reads as 500, and that value is not forwarded to the
                // listener.
                altitude = notificationBundle.getDouble("ARDrone3DeviceControllerPilotingStateAltitudeChangedNotificationAltitudeKey", DEFAULT_GPS_VALUE);

                if (altitude != DEFAULT_GPS_VALUE && gpsListener != null) {
                    gpsListener.onDroneAltitudeChanged((float) altitude);
                }
            }

        }

        if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerPilotingStateSpeedChangedNotification"))) {
            notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateSpeedChangedNotification");
            if (notificationBundle != null) {
                float speedX = notificationBundle.getFloat("ARDrone3DeviceControllerPilotingStateSpeedChangedNotificationSpeedXKey", 0);
                float speedY = notificationBundle.getFloat("ARDrone3DeviceControllerPilotingStateSpeedChangedNotificationSpeedYKey", 0);
                float speedZ = notificationBundle.getFloat("ARDrone3DeviceControllerPilotingStateSpeedChangedNotificationSpeedZKey", 0);

                if (gpsListener != null) {
                    // Speed is the magnitude of the three components. For example, 3, 4 and 0 give
                    // 5.
                    float v = (float) Math.sqrt(Math.pow(speedX, 2) + Math.pow(speedY, 2) + Math.pow(speedZ, 2));
                    gpsListener.onDroneSpeedChanged(v);
                }
            }
        }

        if ((dictionary == null) || (dictionary.containsKey("DeviceControllerMavlinkStateMavlinkFilePlayingStateChangedNotification"))) {
            Bundle mavlinkPlayingStateChanged = incomingBundle.getBundle("DeviceControllerMavlinkStateMavlinkFilePlayingStateChangedNotification");
            if (mavlinkPlayingStateChanged != null) {
                int playingState = mavlinkPlayingStateChanged.getInt("DeviceControllerMavlinkStateMavlinkFilePlayingStateChangedNotificationStateKey");
                // Stopped clears flightPlanOnGoing, and paused or playing sets it. Other states
                // leave it unchanged, and the visibility update below still runs.
                switch (ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_ENUM.getFromValue(playingState)) {
                    case ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_STOPPED:
                        flightPlanOnGoing = false;
                        break;
                    case ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_PAUSED:
                    case ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_PLAYING:
                        flightPlanOnGoing = true;
                        break;
                }
                if (!DeviceUtils.isSkycontroller()) {
                    updateFlightPlanVisibility();
                }
            }
        }

        // update home status
        if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotification"))) {
            Bundle navigateHomeStateChanged = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotification");
            if (navigateHomeStateChanged != null) {
                // A missing key reads as 0 through Bundle.getInt.
                navigateHomeStatus = navigateHomeStateChanged.getInt("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotificationStateKey");
                Log.d(TAG, "navigateHomeStatus changed: " + navigateHomeStatus);
            }
        }
    }

    /**
     * droneSpacePosition is created lazily, from the map's drone if the map has one, or as a new
     * object with the product icon.
     */
    private void updateFlightPlanDronePosition(float lat, float lng, float altitude) {
        GLDrone drone = flightPlanFragment.getDrone();
        if (droneSpacePosition == null) {
            if (drone != null) {
                droneSpacePosition = drone.getProperties();
            } else {
                droneSpacePosition = new DroneSpacePosition(getDroneResId());
            }
        }

        boolean dronePositionChanged = false;
        LatLng droneLatLng = droneSpacePosition.getLatLng();
        // The position counts as changed on the first call, or when latitude, longitude or
        // altitude differ from the stored ones.
        if ((droneLatLng == null || droneLatLng.latitude != lat ||
                droneLatLng.longitude != lng)) {
            droneSpacePosition.setLatLng(new LatLng(lat, lng));
            dronePositionChanged = true;
        }
        if (droneSpacePosition.getAltitude() != altitude) {
            droneSpacePosition.setAltitude(altitude);
            dronePositionChanged = true;
        }

        // A drone missing from the map is added, and the map is re-centred on it on the UI thread.
        // Both happen only after a real change.
        if (flightPlanReady && dronePositionChanged) {
            if (drone == null) {
                flightPlanFragment.addDrone(droneSpacePosition);
            }

            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked inside the runnable, because the map may be released before
                        // the posted work runs.
                        if (flightPlanFragment != null) {
                            flightPlanFragment.centerMapOn(droneSpacePosition.getLatLng());
                        }
                    }
                });
            }
        }
    }

    private void updateFlightPlanDroneYaw(float yaw) {
        GLDrone drone = flightPlanFragment.getDrone();

        // When no drone is on the map yet, the yaw is stored in droneSpacePosition, so the icon
        // has the right heading when it is added.
        if (drone != null) {
            drone.setYaw(yaw);
            flightPlanFragment.requestDraw();
        } else {
            if (droneSpacePosition == null) {
                droneSpacePosition = new DroneSpacePosition(getDroneResId());

            }
            droneSpacePosition.setYaw(yaw);
        }
    }

    private void initFlightPlanListeners() {
        if (onFlightPlanMapListener == null) {
            onFlightPlanMapListener = new OnFlightPlanMapEventListener();
        }
        // Map events and special clicks go to the shared listener instances created below.
        flightPlanFragment.setOnMapEventListener(onFlightPlanMapListener);
        if (onMapClickListener == null) {
            onMapClickListener = new OnFlightPlanMapClickListener();
        }
        flightPlanFragment.setOnMapSpecialClickListener(onMapClickListener);
    }

    private int getDroneResId() {
        // Bebop 2 uses an oriented product icon, and every other product uses the generic one.
        return product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2 ?
                R.drawable.common_icn_product_090c_oriented : R.drawable.sidebar_icn_product_0901;
    }

    /**
     * Marker annotation with source retention and no members. It documents setFollowMeMode's int
     * parameter but does not limit its values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FollowMeMode {
    }

    public void setFollowMeLayerTag(@Nullable String followMeLayerTag) {
        this.followMeLayerTag = followMeLayerTag;
    }

    /**
     * When the map asks for an update, waypoint and drone textures are decoded again.
     */
    private class FlightPlanObjectUpdateNeededListener implements OnObjectUpdateListener {
        @Override
        public void onUpdateNeeded() {
            if (flightPlanFragment != null) {
                // Drawables must be restored.
                restoreFlightPlanBitmaps();
            }
        }
    }

    private class OnFlightPlanMapEventListener implements OnMapEventListener {

        @Override
        public void onMapReady() {
            if (flightPlanFragment != null) {
                // Product characteristics and the minified zoom offset are set as soon as the map
                // is ready.
                flightPlanFragment.setProductCharacteristics(ProductCharacteristicsFactory.create(product));

                mDataCenter.getMapInfo().setMiniZoom(calculateFlightPlanMapZoomDiff());
                flightPlanFragment.setMapInfo(mDataCenter.getMapInfo());
            }
        }

        @Override
        public void onCameraReady() {
            // Waypoints are drawn first. The drone is added only with a GPS fix, and
            // flightPlanReady is set last, so position updates are held until the map is fully set
            // up.
            displayFlightPlan();

            if (droneSpacePosition != null && gpsFixed) {
                // restore drone icon
                droneSpacePosition.setDrawableRes(getDroneResId());
                flightPlanFragment.addDrone(droneSpacePosition);
            }
            flightPlanReady = true;
        }

        @Override
        public void onMapOrientationChanged(float tilt, float bearing) {
        }
    }

    private void displayFlightPlan() {
        // An empty plan draws nothing. Otherwise every waypoint is added with size 25 and a shared
        // bitmap resource.
        if (mDataCenter.getNbWayPoints() > 0) {
            flightPlanFragment.setWayPointSize(25);
            flightPlanFragment.addNewRes(FlightPlanOverlayScene.FlightPlanBitmapResType.WAYPOINT_NORMAL, R.drawable.common_icn_settings_version);

            for (FlightPlanWayPoint wayPoint : mDataCenter.getWayPoints()) {
                flightPlanFragment.getFlightPlanGraphEditor().addWayPoint(wayPoint, false);
            }
        }
    }

    private class OnFlightPlanMapClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A click on the minified map asks the activity to open the full flight-plan screen.
            Activity activity = getActivity();
            if (activity != null) {
                ((MainARActivity) activity).requestFlightPlan();
            }
        }
    }

    private float calculateFlightPlanMapZoomDiff() {
        Resources resources = getResources();
        // The zoom offset is log2 of the screen width over the minified map width. For example,
        // 1920 px / 480 px = 4 gives 2.
        float ratio = resources.getDisplayMetrics().widthPixels / resources.getDimension(R.dimen.flightplan_map_width);
        return (float) (Math.log(ratio) / Math.log(2));
    }

    private void restoreFlightPlanBitmaps() {
        int resId = R.drawable.common_icn_settings_version;

        // One decoded bitmap is shared by all waypoints. The drone texture is decoded separately
        // from the product icon.
        Bitmap wpBitmap = BitmapFactory.decodeResource(getResources(), resId);
        List<GLWayPoint> wayPoints = flightPlanFragment.getWayPoints();
        Log.d(TAG, "restoreFlightPlanBitmaps " + wayPoints.size());
        for (GLWayPoint it : wayPoints) {
            it.updateBitmap(wpBitmap, false);
        }

        GLDrone drone = flightPlanFragment.getDrone();
        if (drone != null) {
            drone.updateTextureBitmap(BitmapFactory.decodeResource(getResources(), getDroneResId()));
        }
    }

    private void showCalibrationDialog() {
        final Activity activity = getActivity();

        // Nothing is shown for a missing or finishing activity. The work runs on the UI thread.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (arCalibrationDialog == null) {
                        arCalibrationDialog = new ARCalibrationDialog(activity);
                        // The OK action closes the prompt and opens the calibration fragment under
                        // the tag that restoreFragmentsListeners and dispatchKeyEvent check. It
                        // then hides the artificial horizon through onCalibrationFragmentOpened.
                        arCalibrationDialog.displayDialog(getString(R.string.PI130001), getString(R.string.PI130000), getString(R.string.UT000000).toUpperCase(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideCalibrationDialog();

                                if (getARActivity() != null) {
                                    final MultiFragmentController centerFragment = (MultiFragmentController) getARActivity().getCenterFragment();
                                    centerFragment.insertFragment(ARDrone3CalibrationFragment.newInstance(product, ARDrone3HUD.this), "CALIBRATION_DRONE3_MFC_TAG");
                                    onCalibrationFragmentOpened();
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
        // Both this method and the cancel listener clear the reference, so a later
        // calibration-required notification can show the prompt again.
        if (arCalibrationDialog != null && arCalibrationDialog.isShowing()) {
            arCalibrationDialog.dismiss();
            arCalibrationDialog = null;
        }
    }

    @Override
    public void onCalibrationFragmentOpened() {
        // The artificial horizon is hidden while calibration is open and shown again when it
        // closes.
        MultiFragmentController mfc = getCenterFragmentAsMFC();
        if (mfc != null && artificialHorizonTag != null) {
            mfc.hideFragmentWithTag(artificialHorizonTag);
        }
    }

    @Override
    public void onCalibrationFragmentClosed() {
        MultiFragmentController mfc = getCenterFragmentAsMFC();
        if (mfc != null && artificialHorizonTag != null) {
            mfc.showFragmentWithTag(artificialHorizonTag);
        }
    }

    /**
     * ****************************
     */
/* Devices motion sensors events */
    /**
     * ****************************
     */

    @Override
    public void onARMotionManagerPitchChange(ARMotionManager motionManager, float pitch) {
        // Device motion pitch and roll are sent straight to the controller found on the activity,
        // without the activation logic used for joysticks.
        ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();
        if (deviceController != null) {
            deviceController.userPitchChanged(pitch);
        }
    }

    @Override
    public void onARMotionManagerRollChange(ARMotionManager motionManager, float roll) {
        ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();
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
    public void onARMotionManagerHorizonChange(ARMotionManager motionManager, float horizonAngle) {

    }

    /**
     *****************************************
     *  ARMediaRecordControllerDelegate implementation
     *****************************************
     */

    @Override
    public void onARMediaRecordControllerStateChange(ARMediaRecordController controller, ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE state) {
        // The sender is matched by identity against the activity's current record controllers.
        // Callbacks from a controller that is no longer current match neither and are ignored.
        ARDrone3VideoRecordController videoRecordController = null;
        ARDrone3PhotoRecordController photoRecordController = null;
        MainARActivity activity = (MainARActivity) getActivity();
        ARDrone3DeviceController devCtrl;

        if (activity != null) {
            devCtrl = (ARDrone3DeviceController) activity.getDeviceController();
            if (devCtrl != null) {
                // get the video record controller
                videoRecordController = devCtrl.getVideoRecordController();
                // get the photo record controller
                photoRecordController = devCtrl.getPhotoRecordController();
            }
            // if notification come from video controller
            if (controller == videoRecordController) {
                if (genericHUD != null) {
                    // update HUD for video controler
                    switch (state) {
                        // Unavailable and available enable the record widget, busy disables it,
                        // and recording shows it running and lights the LED.
                        case ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE:
                        case ARMEDIARECORDCONTROLLER_STATE_AVAILABLE:
                            setVideoRecordingGraphicState(true, false, false);
                            break;
                        case ARMEDIARECORDCONTROLLER_STATE_BUSY:
                            setVideoRecordingGraphicState(false, false, false);
                            break;
                        case ARMEDIARECORDCONTROLLER_STATE_RECORDING:
                            setVideoRecordingGraphicState(true, true, true);
                            break;
                        default:
                            break;
                    }
                }
                // if notification come from photo controller
            } else if (controller == photoRecordController) {
                // Photo states are applied only while a capture started from this HUD is pending.
                if (genericHUD != null && isTakingPhoto) {
                    // update HUD for photo controller
                    switch (state) {
                        case ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE:
                        case ARMEDIARECORDCONTROLLER_STATE_AVAILABLE:
                            genericHUD.setEnablePhoto(true);
                            break;
                        case ARMEDIARECORDCONTROLLER_STATE_BUSY:
                            genericHUD.setEnablePhoto(false);
                            break;
                        default:
                            break;
                    }
                    // check photo capture status
                    if (controller.getReason() == ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK) {
                        // play camera sound on skycontroller
                        if (DeviceUtils.isSkycontroller()) {
                            // A capture ends only when the reason is OK, which clears
                            // isTakingPhoto. On SkyController a camera sound plays too.
                            MediaPlayer player = MediaPlayer.create(getActivity(), R.raw.camera);
                            player.start();
                        }
                        isTakingPhoto = false;
                    }
                }
            }
        }
    }

    @Override
    public void onARMediaRecordControllerFailed(ARMediaRecordController controller, ARMediaRecordController.eARMEDIACONTROLLER_ERROR error) {
        String message;
        ARDrone3VideoRecordController videoRecordController = null;
        ARDrone3PhotoRecordController photoRecordController = null;
        MainARActivity activity = (MainARActivity) getActivity();
        ARDrone3DeviceController devCtrl;

        if (activity != null) {
            devCtrl = (ARDrone3DeviceController) activity.getDeviceController();
            if (devCtrl != null) {
                // get the video record controller
                videoRecordController = devCtrl.getVideoRecordController();
                // get the photo record controller
                photoRecordController = devCtrl.getPhotoRecordController();
            }
            // if failure come from video controller
            if (controller == videoRecordController) {
                // Each video error maps to its message. Unmapped values give an empty alert
                // string.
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
                        break;
                }
                // display error message
                if (genericHUD != null) {
                    genericHUD.startDisplayTemporaryAlert(message);
                }
                // if failure come from photo controller
            } else if (controller == photoRecordController) {
                // Any photo failure ends the pending capture. Storage-full has its own message,
                // and every other listed error shares the unknown-error message.
                isTakingPhoto = false;
                switch (error) {
                    case ARMEDIARECORDCONTROLLER_ERROR_NOSTORAGEMEDIA:
                    case ARMEDIARECORDCONTROLLER_ERROR_NOTREADY:
                    case ARMEDIARECORDCONTROLLER_ERROR_LOWBATTERY:
                    case ARMEDIARECORDCONTROLLER_ERROR_LOCKED:
                    case ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN:
                        message = ARPHOTORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE;
                        break;
                    case ARMEDIARECORDCONTROLLER_ERROR_STORAGEMEDIAFULL:
                        message = ARPHOTORECORDCONTROLLER_ERROR_STORAGEMEDIAFULL_MESSAGE;
                        break;
                    default:
                        message = "";
                        break;
                }

                // display error message
                if (genericHUD != null) {
                    genericHUD.startDisplayTemporaryAlert(message);
                }
            }
        }
    }

    /**
     * Returns MAX when there is no controller or no flying-state bundle. Callers switching on
     * landed, landing or emergency then do nothing.
     */
    private ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM getFlyingState() {
        int flyStateInt;
        Bundle notificationBundle;
        ARDrone3DeviceController devCtrl;
        ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyState =
                ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX;

        devCtrl = (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();
        if (devCtrl != null) {

            ARBundle notificationDictionary = devCtrl.getNotificationDictionary();

            notificationBundle = notificationDictionary.getBundle("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification");

            if (notificationBundle != null) {
                // get the flying state
                flyStateInt = notificationBundle.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey",
                        ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX
                                .getValue());
                flyState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyStateInt);
            }
        }
        return flyState;
    }


    /**
     * Receive and convert picture record event
     *
     * @param event received event
     * @param error set if an error occur
     */
    private void onARMediaRecordPictureEvent(
            ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM event,
            ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM error) {
        // Taken updates the HUD and plays a sound on SkyController, failed shows an alert when a
        // message exists, and MAX and other values only log.
        switch (event) {
            case ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_TAKEN:
                if (genericHUD != null) {
                    genericHUD.onPictureTaken();
                }
                // play sound on SkyController
                if (DeviceUtils.isSkycontroller()) {
                    MediaPlayer player = MediaPlayer.create(getActivity(), R.raw.camera);
                    if (player != null) {
                        player.start();
                    }
                }
                break;
            case ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_FAILED: {
                // get error message
                String message = getPictureErrorMessage(error);
                if (message != null && genericHUD != null) {
                    // display error message
                    genericHUD.startDisplayTemporaryAlert(message);
                }
                break;
            }
            default:
                Log.w(TAG, "picture record event not known");
                break;
        }
    }

    /**
     * Receive and convert picture error
     *
     * @param error set if an error occur
     */
    private String getPictureErrorMessage(ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM error) {
        // Reuses the video messages. OK, MAX and other values return null, so no alert is shown.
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
                break;
        }
        return message;
    }

    /**
     * Receive and convert video record event
     *
     * @param event received event
     * @param error set if an error occur
     */
    private void onARMediaRecordVideoEvent(
            ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_ENUM event,
            ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_ENUM error) {
        // Start and stop update the HUD. Any error other than OK is then shown as an alert if a
        // message exists.
        Log.d(TAG, "on media record event: " + event);
        if (genericHUD != null) {
            switch (event) {
                case ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_START:
                    genericHUD.onVideoStarted();
                    break;
                case ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_STOP:
                    genericHUD.onVideoRecorded();
                    break;
                default:
                    break;
            }
        }
        // Display error message
        if (!error.equals(ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_OK)) {
            String message = getVideoErrorMessage(error);
            if (message != null && genericHUD != null) {
                genericHUD.startDisplayTemporaryAlert(message);
            }
        }
    }

    /**
     * Requires genericHUD even on SkyController, where only the LED is driven. Any state other
     * than started or stopped there turns the LED off.
     */
    private void updateVideoRecordStateV2(ARBundle incomingBundle) {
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
                Log.d(TAG,"video state changed : [" + ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM.getFromValue(recordingState) + "]");
                // Started and stopped keep the widget enabled and set the running flag. Not
                // available disables it.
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
                        break;
                }
            }
        }
    }

    /**
     * Receive and convert video error
     *
     * @param error set if an error occur
     */
    private String getVideoErrorMessage(ARCOMMANDS_ARDRONE3_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_ENUM error) {
        // Busy and not available share the not-ready message. OK and MAX return null.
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
                break;
        }
        return message;
    }

    /**
     * Read auto-record value in device settings dictionary
     *
     * @return true if auto-record is selected, else false
     */
    public boolean getAutoRecordSettingValue() {
        // Returns false without a controller, without the autorecord bundle, or when the enabled
        // byte is 0.
        boolean autorecordSelected = false;
        Bundle autorecordDict;
        if (deviceController != null) {
            ARBundle notificationDictionary = deviceController.getNotificationDictionary();
            autorecordDict = notificationDictionary.getBundle("ARDrone3DeviceControllerPictureSettingsStateVideoAutorecordChangedNotification");
            if (autorecordDict != null) {
                autorecordSelected = autorecordDict.getByte("ARDrone3DeviceControllerPictureSettingsStateVideoAutorecordChangedNotificationEnabledKey", (byte) 0) != 0;
            }
        }
        return autorecordSelected;
    }

    /**
     *********************************
     *  ARDrone3PilotingSettingsListener implementation
     *********************************
     */

    @Override
    public void leftHandedSettingsChanged() {
        // The preference is read on the UI thread, defaulting to right-handed. It is applied only
        // when a joystick controller is set.
        if (getARActivity() != null) {
            getARActivity().runOnUiThread(new Runnable() {
                public void run() {
                    boolean leftHanded = getActivity().getSharedPreferences(ARDRONE3_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).getBoolean(ARDRONE3_PILOTING_LEFTHANDNESS_KEY,
                            ARDRONE3_PILOTING_DEFAULT_LEFTHANDNESS);

                    if (joystickController != null) {
                        joystickController.setLeftHandedMode(leftHanded);
                    }
                }
            });
        }
    }

    /**
     * The piloting type is stored as an enum ordinal, so the stored int must stay a valid index
     * into values(). Reordering the enum changes what stored values mean. The default is the
     * ordinal of JOYPAD.
     */
    @Override
    public void pilotingTypeSettingsChanged() {
        if (getARActivity() != null) {
            getARActivity().runOnUiThread(new Runnable() {
                public void run() {
                    SharedPreferences preferences = getActivity().getSharedPreferences(ARDRONE3_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

                    int pilotingTypeIndex = preferences.getInt(ARDRONE3_PILOTING_TYPE_KEY,
                            ARDRONE3_PILOTING_DEFAULT_TYPE.ordinal());
                    ARDrone3PilotingSettingsPage.eARDRONE3_PILOTING_CONTROLLER_TYPE pilotingType = ARDrone3PilotingSettingsPage.eARDRONE3_PILOTING_CONTROLLER_TYPE.values()[pilotingTypeIndex];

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
        // Returns true only when the center controller is attached, which means the settings were
        // removed and the back press was handled.
        boolean result = false;

        MultiFragmentController mfc = getCenterFragmentAsMFC();
        if (mfc != null && mfc.isAdded()) {
            // Hide the soft keyboard
            viewPager.hideSoftKeyboard();

            // Remove the settings from the view
            mfc.removeFragmentWithTag(settingsPager.getMfcTag());

            // The fragments hidden for settings are shown again, except the video when the GPS map
            // is chosen, or the GPS map otherwise. The minified map is released or re-created to
            // match.
            if (shouldShowGpsMap) {
                ((ARDrone3GpsMapController) mfc.getFragmentWithTag(gpsMapControllerTag)).requestBoundsUpdate();
                mfc.showAllFragmentsExcept(videoControllerTag);

                releaseFlightPlanFragment();
            } else {
                mfc.showAllFragmentsExcept(gpsMapControllerTag);

                if (flightPlanShouldBeDisplayed())
                    initFlightPlanFragment();

            }

            // process the onBackPressed if the settings is removed with success
            settingsPager = null;
            result = true;
        }

        return result;
    }

    /**
     * Returns null when detached or when the center fragment is not a MultiFragmentController.
     * Callers check for null.
     */
    public MultiFragmentController getCenterFragmentAsMFC() {
        if (getActivity() != null) {
            ARFragment centerFragment = getARActivity().getCenterFragment();
            if (centerFragment instanceof MultiFragmentController) {
                return (MultiFragmentController) centerFragment;
            }
        }
        return null;
    }

    public void setCameraListener(ARCameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    /**
     * On-screen camera moves are sent as they come and then passed on to the registered camera
     * listener.
     */
    @Override
    public void onCameraMove(float tilt, float pan) {
        if (getActivity() != null) {
            ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();
            if (deviceController != null) {
                // camera tilt & pan changed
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

    /**
     * Saved pan and tilt become 0, or the default orientation bytes when the drone reports them.
     * Both values are sent to the drone, a camera reset is requested from any connected
     * SkyController, and the listener is told.
     */
    void resetCameraOrientation() {
        if (getActivity() != null) {
            savedCameraPan = 0;
            savedCameraTilt = 0;
            ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();
            if (deviceController != null) {
                Bundle defaultCameraOrientation = deviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerCameraStateDefaultCameraOrientationNotification");
                if (defaultCameraOrientation != null) {
                    savedCameraPan = defaultCameraOrientation.getByte("ARDrone3DeviceControllerCameraStateDefaultCameraOrientationNotificationPanKey");
                    savedCameraTilt = defaultCameraOrientation.getByte("ARDrone3DeviceControllerCameraStateDefaultCameraOrientationNotificationTiltKey");
                }
                // camera tilt & pan changed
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

    @Override
    public void onCopilotingChanged(final boolean commandsFromTablet) {
        // The co-piloting message is posted to the UI thread, with separate messages for tablet
        // and remote piloting.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (commandsFromTablet) {
                    genericHUD.startDisplayTemporaryAlert(ARApplication.getAppContext().getString(R.string.PI100032));
                } else {
                    genericHUD.startDisplayTemporaryAlert(ARApplication.getAppContext().getString(R.string.PI100033));
                }
            }
        });
    }


    /*****************************************
     *
     *         AROneFingerDoubleTabListener implementation :
     *
     *****************************************/
    @Override
    public void onOneFingerDoubleTap(View v, MotionEvent e) {
        // A one-finger double tap requests a flip in the direction the drone layer reports.
        requestFlip();
    }

    void requestFlip() {
        ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();
        if (deviceController != null) {
            // A flip is sent only when the layer's direction value is below MAX, so the MAX
            // sentinel means no flip.
            if (drone3Layer.getFlipDirection().getValue() < ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_MAX.getValue()) {
                Log.d(TAG, "Flip request : " + drone3Layer.getFlipDirection().getValue());
                deviceController.userRequestFlip(drone3Layer.getFlipDirection());
            }
        }
    }

    /*****************************************
     *
     *         GPS Manager implementation :
     *
     *****************************************/

    @Override
    public void onLocationChanged(Location location) {
        // The phone location is stored for the takeoff GPS update and the distance check, and then
        // passed on to the GPS listener.
        Log.d(TAG, "onLocationChanged() called with: location = [" + location + "]");
        mCurrentLocation = location;
        if (gpsListener != null) {
            gpsListener.onLocationChanged(mCurrentLocation);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        if (gpsListener != null) {
            gpsListener.onStatusChanged(s, i, bundle);
        }
    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Replaces the listener that initListeners may also set on resume.
     */
    public void setARGpsListener(ARGPSListener gpsListener) {
        this.gpsListener = gpsListener;
    }

    public boolean isTakingPhoto() {
        return this.isTakingPhoto;
    }

    /**
     * Layers call this when an alert needs a sound, and the generic HUD plays it.
     */
    @Override
    public void playAlertSoundNeeded() {
        if (genericHUD != null) {
            genericHUD.playAlertSound();
        }
    }

    /**
     * ***********************************
     */
/* ARMapper Action Implementation */
    /**
     * ***********************************
     */

    @Override
    public boolean mappingActionBack() {
        // With HDMI plugged in, back leaves the HUD only when the drone is landed, landing or in
        // emergency. The action always counts as consumed.
        if (DeviceUtils.isHDMIPlugged()) {
            switch (getFlyingState()) {
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED:
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDING:
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY:
                    onBackPressed();
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * With HDMI, the settings action opens the settings or closes the open pager. The router gets
     * a settings-button event whenever it is bound, but only the HDMI case counts as consumed.
     */
    @Override
    public boolean mappingActionSettings() {
        boolean consumed = false;
        // only for HDMI
        if (DeviceUtils.isHDMIPlugged()) {
            if (settingsPager == null) {
                ARGenericHUDListenerDidAskForSettings();
            } else {
                settingsPager.onBackPressed();
            }
            consumed = true;
        }
        if (router != null) {
            router.sendSettingsButtonEvent();
        }
        return consumed;
    }

    @Override
    public boolean mappingActionTakeOff() {
        // All mapper actions below report themselves consumed, whatever the request did.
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

    /**
     * ***********************************
     */
/* ARMapper Axis Implementation  */
    /**
     * ***********************************
     */

    @Override
    public void mappingAxisRoll(float value, float unfilteredValue) {
        // Roll is sent as it comes, and the active flag is true above 0.07.
        // dispatchGenericMotionEvent then uses it through setCommandActivation.
        deviceController.userRollChanged(value);
        gamepadRollActive = Math.abs(value) > COMMAND_ACTIVATION_PRECISION;
    }

    @Override
    public void mappingAxisPitch(float value, float unfilteredValue) {
        deviceController.userPitchChanged(value);
        gamepadPitchActive = Math.abs(value) > COMMAND_ACTIVATION_PRECISION;
    }

    @Override
    public void mappingAxisYaw(float value, float unfilteredValue) {
        // Yaw and gaz are sent without affecting command activation.
        deviceController.userYawChanged(value);
    }

    @Override
    public void mappingAxisGaz(float value, float unfilteredValue) {
        deviceController.userGazChanged(value);
    }

    @Override
    public void mappingAxisCameraPan(float value, float unfilteredValue) {
        // Camera axes only store the deflection. The SkyController camera thread turns it into
        // camera motion.
        gamepadCameraPanInc = value;
    }

    @Override
    public void mappingAxisCameraTilt(float value, float unfilteredValue) {
        gamepadCameraTiltInc = value;
    }

    public void setFlightPlanIsBought(boolean isBought) {
        this.flightPlanIsBought = isBought;
    }

    /**
     *********************************
     *  ARDrone3LayerDelegate
     *********************************
     */

    /**
     * Refresh the device controller reference and the displayed state once the device controller is connected.
     */
    @Override
    public void onDeviceControllerConnected() {
        // Only an ARDrone3DeviceController is accepted. Any other controller type leaves the field
        // and the display unchanged.
        Log.d(TAG, "onDeviceControllerConnected");
        Activity activity = getActivity();

        if (activity instanceof MainARActivity) {
            DeviceController controller = ((MainARActivity) activity).getDeviceController();
            if (controller instanceof ARDrone3DeviceController) {
                deviceController = (ARDrone3DeviceController) controller;
                onNotificationDictionaryChanged(null);
            }
        }
    }

    public void setFollowMeMode(@FollowMeMode int mode) {
        // Follow-me and look-at-me hide the manual piloting controls, and every other mode shows
        // them.
        if (mode == ARDrone3HUD.FOLLOW_ME_MODE || mode == ARDrone3HUD.LOOK_AT_ME_MODE) {
            showPilotingFragments(false);
        } else {
            showPilotingFragments(true);
        }
    }

    private void showPilotingFragments(boolean show) {
        MultiFragmentController mfc = getCenterFragmentAsMFC();

        // Horizon and joysticks are always switched together. The touch controller and follow-me
        // layer are swapped only when a follow-me tag has been set.
        if (mfc != null && mfc.isAdded()) {
            if (show) {
                mfc.showFragmentWithTag(artificialHorizonTag);
                mfc.showFragmentWithTag(joystickControllerTag);
                if (followMeLayerTag != null) {
                    mfc.showFragmentWithTag(touchControllerTag);
                    mfc.hideFragmentWithTag(followMeLayerTag);
                }
            } else {
                mfc.hideFragmentWithTag(artificialHorizonTag);
                mfc.hideFragmentWithTag(joystickControllerTag);
                if (followMeLayerTag != null) {
                    mfc.hideFragmentWithTag(touchControllerTag);
                    mfc.showFragmentWithTag(followMeLayerTag);
                }
            }
        }
    }
}
