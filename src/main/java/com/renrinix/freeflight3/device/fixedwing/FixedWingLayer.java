/*
 * Draws the fixed-wing piloting HUD. It wires the take-off/landing, emergency, return-home, map,
 * flip and co-piloting buttons to the device controllers taken from MainARActivity, and paints
 * drone state back onto them. State arrives as local broadcasts that the two receivers pass to
 * onNotificationDictionaryChanged and onSkyControllerNotificationDictionaryChanged. Those methods
 * read the controllers' notification dictionaries and update flying state, GPS fix, return-home
 * state, battery and piloting source; a null argument forces a full refresh. Telemetry callbacks
 * only store formatted strings, which a main-looper runnable copies to the labels every 800 ms
 * between onResume and onPause. The flip direction, calibration listener tag and last location are
 * carried across recreation in the saved instance state.
 */
package com.renrinix.freeflight3.device.fixedwing;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_COPILOTING_SETPILOTINGSOURCE_SOURCE_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARActivity;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.controller.devicecontrollers.SkyControllerDeviceController;
import com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.ARCalibration.ARCalibrationFragment;
import com.renrinix.freeflight3.ARCalibration.FixedWingCalibrationFragment;
import com.renrinix.freeflight3.generic.ARAlertSoundPlayerListener;
import com.renrinix.freeflight3.generic.ARGPSListener;
import com.renrinix.freeflight3.generic.FlightCylinderHelper;
import com.renrinix.freeflight3.graphics.OnDialogButtonClickListener;
import com.renrinix.freeflight3.location.SmartLocationManager;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.popupmenu.ARPopupMenu;
import com.renrinix.freeflight3.popupmenu.ARPopupMenuItem;
import com.renrinix.freeflight3.popupmenu.ARPopupMenuListener;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.MetricsServant;
import com.renrinix.freeflight3.utils.MultiFragmentController;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FixedWingLayer extends ARFragment implements ARPopupMenuListener,
								  NotificationDictionaryReceiverDelegate,
								  SkyControllerNotificationDictionaryReceiverDelegate,
								  View.OnClickListener,
								  ARGPSListener {
	private static final String TAG = FixedWingLayer.class.getSimpleName();

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreateView when the fragment
	 * is recreated.
	 */
	private static final String LOCATION_TAG = "LOCATION_TAG";

	private static final String FLIP_DIRECTION = "FLIP_DIRECTION";

	private final static String CALIBRATION_STATE_LISTENER_TAG = "CALIBRATION_STATE_LISTENER_TAG";

	/**
	 * Delay in milliseconds between label refreshes, because Handler.postDelayed takes
	 * milliseconds.
	 */
	private static final int TIME_UPDATE_UI = 800;

	/**
	 * Tag of a fragment in the center MultiFragmentController. The calibration dialog looks it up
	 * and passes it to the calibration fragment as its state listener; while it is null, no
	 * listener is passed.
	 */
	private String calibrationStateListenerTag = null;

	/**
	 * Last position from onLocationChanged. takeOff sends it as the home point when
	 * SmartLocationManager.checkAccuracy accepts it.
	 */
	private Location location;

	/**
	 * Last reported return-home state. It starts UNAVAILABLE, so the button stays disabled until
	 * the drone reports otherwise. changeReturnHomeStatus reads it to choose between starting and
	 * stopping the return.
	 */
	private ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM returnHomeStatus = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_UNAVAILABLE;

    private ARButton flipLeftButton;
	private ARButton flipRightButton;
	private ARButton flipFrontButton;
	private ARButton flipBackButton;
	private ARButton flipNoneButton;
	private ARButton flipPopupMenuButton;
	private ViewGroup flipPopupMenu;
	/**
	 * Open or closed state of the flip menu, toggled by flipPopupMenuButton. The direction fields
	 * use MAX to mean "no flip", which the lookup table maps to the no-flip icon.
	 */
	private eFIXEDWINGHUD_FLIPMENUSTATE flipMenuState;
	/**
	 * Direction chosen through the flip buttons; getFlipDirection exposes it and it is saved with
	 * the instance state.
	 */
	private ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM flipDirection;
	private ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM currentFlipDirection;
	/**
	 * Held weakly, so this fragment does not keep the listener alive. onCreateView replaces it
	 * with an empty reference, so the map button does nothing until setDelegate is called after
	 * the view exists.
	 */
	private WeakReference<FixedWingLayerDelegate> delegate;

    private ARLabel speedLabel;
    private ARImageView speedImage;

    private ARLabel altitudeLabel;
    private ARImageView altitudeImage;

    private ARLabel distanceLabel;
    private ARImageView distanceImage;

    private ARButton returnHomeButton;
    /**
     * The return-home button switches between these two themes: normal, or the in-progress theme
     * while a return is running.
     */
    private ARTheme normalTheme;
    private ARTheme returnHomeInProgressTheme;

    private ARButton emergencyButton;
    private ARButton takeOffButton;
    private ARButton loiterButton;
    private ARButton switchMapButton;
    private ARButton switchCopilotButton;

    /**
     * GPS fix flags for the drone and the SkyController. They are set from the notification
     * dictionaries and painted by updateGPSFix.
     */
    private boolean gpsDroneFixed = false;
    private boolean gpsSkyControllerFixed = false;

    private ARImageView gpsDroneImage;
    private ARImageView gpsSkyControllerImage;
    /**
     * Rebuilt in onCreateView with green and yellow foregrounds. updateGPSFix compares themes by
     * identity, so each image must be given exactly one of these two objects.
     */
    private ARTheme gpsFixedTheme = new ARTheme();
    private ARTheme gpsNotFixedTheme = new ARTheme();
    private ARLabel gpsLabel;

    private ARLabel skyControllerBatteryLabel;
    private ARImageView skyControllerBatteryImage;
    /**
     * True when MainARActivity holds a SkyController controller. It is set in onCreateView and
     * re-evaluated in onDeviceControllerConnected. It decides the visibility of the joysticks and
     * the co-piloting button, and whether the take-off button is re-enabled.
     */
    private boolean isConnectedToSkyController;

    /**
     * Supplied through setJoystickController and possibly null until then, so every use checks it
     * first.
     */
    private FixedWingJoystickController joystickController;

    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    private SkyControllerNotificationDictionaryReceiver skyControllerNotificationDictionaryReceiver;

    /**
     * True when the SkyController reports piloting source 1. Joysticks and the take-off button are
     * shown or enabled with a SkyController only while this holds.
     */
    private boolean isCoPiloting  = false;

    /**
     * Latest formatted telemetry. The callbacks write these strings and uiUpdaterRunnable copies
     * them to the labels on the main looper, so redraws happen at most once per TIME_UPDATE_UI
     * whatever the callback rate.
     */
    private String speedString;
	private String altitudeString;
	private String distanceString;
    private final Handler uiUpdaterHandler = new Handler(Looper.getMainLooper());
    private Runnable uiUpdaterRunnable;

    private ARAlertSoundPlayerListener alertSoundPlayerListener;

    private final MetricsServant metricsServant = new MetricsServant();
    private final FlightCylinderHelper flightCylinderHelper = new FlightCylinderHelper();

	/**
	 * Maps each flip direction to its button icon, with MAX as the no-flip icon. The map is
	 * unmodifiable, and looking up a direction outside these five entries returns null.
	 */
	private static final Map<ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM,Integer> ARDRONE3HUD_FLIPLOOKUPTABLE;
	static
	{
		Map<ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM, Integer> fliplut = new HashMap<ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM, Integer>();

		fliplut.put(ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_FRONT, R.drawable.common_icn_flip_front);
		fliplut.put(ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_BACK, R.drawable.common_icn_flip_back);
		fliplut.put(ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_LEFT, R.drawable.common_icn_flip_left);
		fliplut.put(ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_RIGHT, R.drawable.common_icn_flip_right);
		fliplut.put(ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_MAX, R.drawable.common_icn_noflip);

		ARDRONE3HUD_FLIPLOOKUPTABLE = Collections.unmodifiableMap(fliplut);
	}

    /**
     * SharedPreferences file and key suffix used by registerFacebookEvent to count take-offs per
     * product name.
     */
    private static final String FACEBOOK_SHARED_PREFERENCES_KEY = "FACEBOOK_SHARED_PREFERENCES_KEY";
    private static final String FACEBOOK_TAKEOFF_KEY_SUFFIX = "TakeOff";
    /**
     * Defaults to ARDRONE and is overwritten in onCreateView from the arguments set by
     * newInstance.
     */
    private ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE;
    private static final String PRODUCT_KEY = "product";

    /**
     * Stores the product as its integer value in the fragment arguments, which Android keeps when
     * it recreates the fragment; onCreateView converts it back.
     */
    public static FixedWingLayer newInstance(ARDISCOVERY_PRODUCT_ENUM product) {
        FixedWingLayer fixedWingLayer = new FixedWingLayer();
        Bundle bundle = new Bundle();
        bundle.putInt(PRODUCT_KEY, product.getValue());
        fixedWingLayer.setArguments(bundle);
        return fixedWingLayer;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout mainview;

        // Restore what onSaveInstanceState stored; on a first creation these fields keep their
        // current values.
        if (savedInstanceState != null) {
            flipDirection = (ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM)savedInstanceState.getSerializable(FLIP_DIRECTION);

            calibrationStateListenerTag = savedInstanceState.getString(CALIBRATION_STATE_LISTENER_TAG);

            location = savedInstanceState.getParcelable(LOCATION_TAG);
        }

        Bundle arguments = getArguments();
        // When the key is absent, the current field value (ARDRONE by default) is used as the
        // fallback.
        product = ARDISCOVERY_PRODUCT_ENUM.getFromValue(arguments.getInt(PRODUCT_KEY, product.getValue()));

        normalTheme = ApplicationTheme.getPilotingButtonsTheme();

        returnHomeInProgressTheme = ApplicationTheme.getPilotingReturnHomeActiveButtonTheme();

		mainview = (RelativeLayout) inflater.inflate(R.layout.fixedwinglayer, container, false);

		// Any delegate set before this point is dropped here; setDelegate must run after the view
		// is created.
		delegate = new WeakReference<FixedWingLayerDelegate>(null);

        // Assumes the hosting activity is a MainARActivity; the cast fails otherwise.
        isConnectedToSkyController = ((MainARActivity)getARActivity()).getSkyControllerDeviceController() != null;

        speedLabel = (ARLabel) mainview.findViewById(R.id.d3hud_speedlabel);
        speedImage = (ARImageView) mainview.findViewById(R.id.d3hud_speedimage);

        altitudeLabel = (ARLabel) mainview.findViewById(R.id.d3hud_altitudelabel);
        altitudeImage = (ARImageView) mainview.findViewById(R.id.d3hud_altitudeimage);

        distanceLabel = (ARLabel) mainview.findViewById(R.id.d3hud_distancelabel);
        distanceImage = (ARImageView) mainview.findViewById(R.id.d3hud_distanceimage);

		// Seed the telemetry strings with zero so the label updater has text before the first
		// report. The distance call also runs the flight-cylinder check with 0.
		onDroneSpeedChanged(0);
		onDroneAltitudeChanged(0);
		onDistanceToDroneChanged(0);

        returnHomeButton = (ARButton) mainview.findViewById(R.id.d3hud_returnhomebutton);
        returnHomeButton.setBackgroundResource(R.drawable.common_icn_return_home_hud);
		// Stays disabled until updateReturnHomeStatus receives AVAILABLE or INPROGRESS.
		returnHomeButton.setEnabled(false);
		returnHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeReturnHomeStatus();
			}
		});

        emergencyButton = (ARButton) mainview.findViewById(R.id.d3hud_emergencybutton);
		emergencyButton.setBackgroundResource(R.drawable.common_icn_emergency);
		emergencyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Sends the emergency request and disables the button.
                // onNotificationDictionaryChanged enables it again when the drone reports landed,
                // landing, taking off, flying or hovering.
                MainARActivity mainARActivity = (MainARActivity) getActivity();
                FixedWingDeviceController deviceController =(FixedWingDeviceController) mainARActivity.getDeviceController();
                if (deviceController != null) {
                    deviceController.userRequestedEmergency();
                    setEmergencyButtonEnabled(false);
                }
			}
		});

        takeOffButton = (ARButton) mainview.findViewById(R.id.d3hud_takeoffbutton);
		takeOffButton.setBackgroundResource(R.drawable.common_icn_takeoff);
		takeOffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                final MainARActivity activity = (MainARActivity) getActivity();
                FixedWingDeviceController deviceController = (FixedWingDeviceController) activity.getDeviceController();

                if (deviceController != null) {
                    // Take-off or landing is decided from the controller's current notification
                    // dictionary. Nothing happens when there is no controller, no dictionary or no
                    // flying state.
                    ARBundle notificationDictionary = deviceController.getNotificationDictionary();

                    if (notificationDictionary != null) {
                        boolean magnetoCalibrationRequired = false;

                        // A non-zero byte under the magneto key means calibration is required. A
                        // missing key or bundle counts as not required.
                        if (notificationDictionary.containsKey("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotification")) {
                            Bundle calibrationState = notificationDictionary.getBundle("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotification");
                            if (calibrationState != null) {
                                magnetoCalibrationRequired = calibrationState.getByte("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotificationRequiredKey") != 0;
                            }
                        }

                        Bundle state = notificationDictionary.getBundle("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification");
                        if (state != null) {
                            if (state.containsKey("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey")) {
                                int flyingState = state.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey", ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX.getValue());
                                // Landed, landing or emergency start a take-off; for example
                                // LANDED with a required byte of 1 opens the calibration dialog,
                                // and with 0 it takes off at once. Taking off, flying or hovering
                                // request a landing and disable the button until the next state
                                // update. Any other state only logs a warning.
                                switch (ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyingState)) {
                                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED:
                                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDING:
                                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY:
                                        if (magnetoCalibrationRequired) {
                                            showCalibrationOrTakeOffDialog(activity, deviceController);
                                        } else {
                                            takeOff(deviceController);
                                        }
                                        break;
                                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_TAKINGOFF:
                                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_FLYING:
                                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_HOVERING:
                                        deviceController.userRequestedLanding();
                                        setTakeOffButtonEnabled(false);
                                        break;
                                    default:
                                        Log.w(TAG, "Unknow flying state");
                                        break;
                                }
                            }
                        }
                    }
                }
			}
		});
        // Disabled at start; the full refresh further down enables it when the drone is grounded
        // or flying and piloting from this device is allowed.
        setTakeOffButtonEnabled(false);

        switchMapButton = (ARButton) mainview.findViewById(R.id.d3hud_switchmapbutton);
		switchMapButton.setBackgroundResource(R.drawable.product_0901_icn_switch_map);
		switchMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FixedWingLayerDelegate myDelegate = delegate.get();
				if (myDelegate != null)
				{
					myDelegate.fixedWingLayerSwitchMapButtonPressed();
				}
			}
		});
        // The map button is hidden only when Play services report SERVICE_MISSING; other results,
        // such as an outdated service, still show it.
        boolean isGoogleServicesAvailable = (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SERVICE_MISSING);
        switchMapButton.setVisibility(isGoogleServicesAvailable ? View.VISIBLE : View.GONE);

        loiterButton = (ARButton) mainview.findViewById(R.id.d3hud_loiterbutton);
        loiterButton.setBackgroundResource(R.drawable.product_090e_icn_loiter);
        loiterButton.setInverted(true);

        gpsFixedTheme = new ARTheme();
        gpsNotFixedTheme = new ARTheme();
        gpsFixedTheme.getColorSetNormal().setForegroundColor(getResources().getColor(R.color.piloting_button_green_bg_color));
        gpsNotFixedTheme.getColorSetNormal().setForegroundColor(getResources().getColor(R.color.ar_yellow));

        gpsLabel = (ARLabel) mainview.findViewById(R.id.gps_label);
        gpsDroneImage = (ARImageView) mainview.findViewById(R.id.gps_drone_image);
        gpsDroneImage.setImageResource(R.drawable.sidebar_icn_product_090e);
        gpsSkyControllerImage = (ARImageView) mainview.findViewById(R.id.gps_skycontroller_image);

        skyControllerBatteryLabel = (ARLabel) mainview.findViewById(R.id.skycontroller_batterylevel_label);
        skyControllerBatteryImage = (ARImageView) mainview.findViewById(R.id.skycontroller_batterylevel_image);

        switchCopilotButton = (ARButton) mainview.findViewById(R.id.d3hud_switchcopilotbutton);

        // Must run after the views above are found and isConnectedToSkyController is set, because
        // it sets their visibility and wires the co-piloting button.
        setupViewFromDeviceController();

        // The normal theme is applied to the whole tree first; the take-off and emergency buttons
        // get their own themes afterwards so the recursive pass does not overwrite them.
        ARTheme.recursivelyApplyARTheme(mainview, normalTheme);
        FontUtils.applyFont(getActivity(), mainview);

        // Paints both GPS icons from the current fix flags.
        updateGPSFix();

        takeOffButton.setARTheme(ApplicationTheme.getPilotingTakeoffButtonTheme());
        emergencyButton.setARTheme(ApplicationTheme.getPilotingEmergencyButtonTheme());

        // A null argument makes both handlers read every key, so the new view starts from the
        // controllers' current state rather than waiting for the next broadcast.
        onNotificationDictionaryChanged(null);
        onSkyControllerNotificationDictionaryChanged(null);

        // On SkyController builds, a drone with the FEATURE_NO_SK_HUD pro feature gets these HUD
        // controls and readouts made invisible. They keep their space in the layout because
        // INVISIBLE is used rather than GONE.
        if (DeviceUtils.isSkycontroller()) {
            ARActivity arActivity = getARActivity();
            if (arActivity != null) {
                MainARActivity mainActivity = (MainARActivity)arActivity;
                ARDrone3DeviceController deviceController = (ARDrone3DeviceController) mainActivity.getDeviceController();
                if (deviceController != null) {
                    if (deviceController.hasProFeature(ARDrone3DeviceController.PROFeature.FEATURE_NO_SK_HUD)) {
                        returnHomeButton.setVisibility(View.INVISIBLE);
                        emergencyButton.setVisibility(View.INVISIBLE);
                        takeOffButton.setVisibility(View.INVISIBLE);
                        // the flip menu is only set up by setupFlipPopupMenu
                        if (flipPopupMenuButton != null) {
                            flipPopupMenuButton.setVisibility(View.INVISIBLE);
                        }
                        switchMapButton.setVisibility(View.INVISIBLE);
                        speedLabel.setVisibility(View.INVISIBLE);
                        altitudeLabel.setVisibility(View.INVISIBLE);
                        distanceLabel.setVisibility(View.INVISIBLE);
                        speedImage.setVisibility(View.INVISIBLE);
                        altitudeImage.setVisibility(View.INVISIBLE);
                        distanceImage.setVisibility(View.INVISIBLE);
                        gpsDroneImage.setVisibility(View.INVISIBLE);
                        gpsSkyControllerImage.setVisibility(View.INVISIBLE);
                        gpsLabel.setVisibility(View.INVISIBLE);
                        skyControllerBatteryLabel.setVisibility(View.INVISIBLE);
                        skyControllerBatteryImage.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
		return mainview;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Receivers and the label updater run only while the fragment is resumed; onPause undoes
        // both in the same order.
        registerDeviceControllerEvents();
        startUIUpdaterThread();
    }

    @Override
	public void onPause() {
		super.onPause();
		unregisterDeviceControllerEvents();
        stopUIUpdaterThread();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // flipDirection is Serializable as an enum, so the Bundle can store it directly; location
        // is Parcelable.
        outState.putSerializable(FLIP_DIRECTION, flipDirection);

        outState.putString(CALIBRATION_STATE_LISTENER_TAG, calibrationStateListenerTag);

        outState.putParcelable(LOCATION_TAG, location);

        super.onSaveInstanceState(outState);
    }

    private void registerDeviceControllerEvents() {
        // Unregistering first means a repeated call does not leave the receivers from an earlier
        // call registered next to the new ones.
        unregisterDeviceControllerEvents();

        initBroadcastReceivers();

        // The two action strings must match the ones the device controllers broadcast. Each
        // receiver forwards to the delegate method for its controller.
        LocalBroadcastManager.getInstance(ARApplication.getAppContext()).registerReceiver(skyControllerNotificationDictionaryReceiver, new IntentFilter("skyControllerDeviceControllerNotificationDictionaryChanged"));
        LocalBroadcastManager.getInstance(ARApplication.getAppContext()).registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterDeviceControllerEvents() {
        LocalBroadcastManager.getInstance(ARApplication.getAppContext()).unregisterReceiver(skyControllerNotificationDictionaryReceiver);
        LocalBroadcastManager.getInstance(ARApplication.getAppContext()).unregisterReceiver(notificationDictionaryReceiver);
    }

    private void initBroadcastReceivers() {
        skyControllerNotificationDictionaryReceiver = new SkyControllerNotificationDictionaryReceiver(this);
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

	/**
	 * The parameter is the root view that holds the flip menu. It resets the choice to no flip,
	 * closes the menu and routes the five direction buttons to this fragment's onClick. The menu
	 * button then toggles the menu between open and closed.
	 */
	private void setupFlipPopupMenu(View inflater)
	{
		currentFlipDirection = ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_MAX;
		flipMenuState = eFIXEDWINGHUD_FLIPMENUSTATE.FIXEDWINGHUD_FLIPMENUSTATE_CLOSED;

		flipPopupMenu = (ViewGroup) inflater.findViewById(R.id.d3hud_flipmenu);

		flipLeftButton  = (ARButton) inflater.findViewById(R.id.d3hud_flipleft);
		flipRightButton = (ARButton) inflater.findViewById(R.id.d3hud_flipright);
		flipFrontButton = (ARButton) inflater.findViewById(R.id.d3hud_flipfront);
		flipBackButton  = (ARButton) inflater.findViewById(R.id.d3hud_flipback);
		flipNoneButton  = (ARButton) inflater.findViewById(R.id.d3hud_noflip);

		flipLeftButton.setBackgroundResource(R.drawable.common_icn_flip_left);
		flipRightButton.setBackgroundResource(R.drawable.common_icn_flip_right);
		flipFrontButton.setBackgroundResource(R.drawable.common_icn_flip_front);
		flipBackButton.setBackgroundResource(R.drawable.common_icn_flip_back);
		flipNoneButton.setBackgroundResource(R.drawable.common_icn_noflip);

		flipPopupMenu.setVisibility(View.GONE);

		flipLeftButton.setOnClickListener(this);
		flipRightButton.setOnClickListener(this);
		flipFrontButton.setOnClickListener(this);
		flipBackButton.setOnClickListener(this);
		flipNoneButton.setOnClickListener(this);

		// Keeps the exposed direction in step with the reset above, so getFlipDirection returns
		// MAX (no flip) after setup.
		flipDirection = currentFlipDirection;

		flipPopupMenuButton = (ARButton) inflater.findViewById(R.id.d3hud_flipmenubutton);
		flipPopupMenuButton.setBackgroundResource(ARDRONE3HUD_FLIPLOOKUPTABLE.get(currentFlipDirection));
		flipPopupMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(flipMenuState)
				{
					case FIXEDWINGHUD_FLIPMENUSTATE_CLOSED:
						flipPopupMenu.setVisibility(View.VISIBLE);
						flipMenuState = eFIXEDWINGHUD_FLIPMENUSTATE.FIXEDWINGHUD_FLIPMENUSTATE_OPENED;
						break;

					case FIXEDWINGHUD_FLIPMENUSTATE_OPENED:
						flipPopupMenu.setVisibility(View.GONE);
						flipMenuState = eFIXEDWINGHUD_FLIPMENUSTATE.FIXEDWINGHUD_FLIPMENUSTATE_CLOSED;
						break;

					default:
						break;
				}
			}
		});
	}

    /**
     * Sends the stored location as home, with altitude 0, only when checkAccuracy accepts it with
     * the argument 12; the take-off request is sent either way. The button is disabled until the
     * next flying-state update.
     */
    private void takeOff(@NonNull FixedWingDeviceController deviceController) {
        if (SmartLocationManager.checkAccuracy(location, 12)) {
            deviceController.gpsSettingsSetHome(location.getLatitude(), location.getLongitude(), 0.);
        }
        deviceController.userRequestedTakeOff();
        setTakeOffButtonEnabled(false);
    }

    /**
     * Asks the user whether to calibrate before a take-off when calibration is required. The
     * negative button takes off anyway. The positive button inserts a FixedWingCalibrationFragment
     * into the center MultiFragmentController, with the fragment named by
     * calibrationStateListenerTag as its listener when it is found, and tells that listener the
     * fragment opened.
     */
    private void showCalibrationOrTakeOffDialog(@NonNull final MainARActivity activity, @NonNull final FixedWingDeviceController deviceController) {
        ARAlertDialog.Builder alertBuilder = new ARAlertDialog.Builder(activity);
        alertBuilder.setTitle(getString(R.string.FL006003));
        alertBuilder.setMessage(getString(R.string.PI130002));
        alertBuilder.setCancelable(true);

        final OnDialogButtonClickListener negativeButtonListener = new OnDialogButtonClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                takeOff(deviceController);
            }
        };
        alertBuilder.setNegativeButton(getString(R.string.FL005014), negativeButtonListener);

        OnDialogButtonClickListener positiveButtonListener = new OnDialogButtonClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ARCalibrationFragment.CalibrationFragmentStateListener calibrationStateListener = null;
                MultiFragmentController centerFragment = (MultiFragmentController) activity.getCenterFragment();
                if (calibrationStateListenerTag != null) {
                    calibrationStateListener = (ARCalibrationFragment.CalibrationFragmentStateListener) centerFragment.getFragmentWithTag(calibrationStateListenerTag);
                }
                centerFragment.insertFragment(FixedWingCalibrationFragment.newInstance(calibrationStateListener), "CALIBRATION_FIXED_WING_MFC_TAG");
                if (calibrationStateListener != null) {
                    calibrationStateListener.onCalibrationFragmentOpened();
                }
            }
        };
        alertBuilder.setPositiveButton(getString(R.string.CA000001), positiveButtonListener);

        ARAlertDialog alertDialog = alertBuilder.create();
        // The listeners dismiss through their dialog field, so they can only receive the dialog
        // once create has built it.
        positiveButtonListener.setDialog(alertDialog);
        negativeButtonListener.setDialog(alertDialog);

        alertDialog.show();
    }

	public ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM getFlipDirection()
	{ return flipDirection; }

	public void setDelegate(FixedWingLayerDelegate newDelegate)
	{
		delegate = new WeakReference<FixedWingLayerDelegate>(newDelegate);
	}

	/**
	 * Posts the icon change to the UI thread, so it can be called from any thread, provided the
	 * fragment is attached to an activity.
	 */
	public void showFlipButton(int resID)
	{
		final int resIDfinal = resID;
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				flipPopupMenuButton.setBackgroundResource(resIDfinal);
			}
		});
	}

	/**
	 * Posts a change only when the requested state differs from the button's current one, which
	 * skips redundant UI posts on repeated notifications.
	 */
	public void setEmergencyButtonEnabled(boolean enabled)
	{
		if(emergencyButton.isEnabled() != enabled)
		{
			final boolean enabledFinal = enabled;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					emergencyButton.setEnabled(enabledFinal);
				}
			});
		}
	}

    @UiThread
    public void setEmergencyButtonOpaque(boolean opaque) {
        if (emergencyButton == null) {
            return; // view not built yet: the HUD applies it again on resume
        }
        ARTheme theme = emergencyButton.getARTheme();
        theme.getColorSetNormal().setBackgroundColor(getResources().getColor(opaque? R.color.piloting_emergency_button_bg_color_opaque : R.color.piloting_emergency_button_bg_color));
        ARTheme.recursivelyApplyARTheme(emergencyButton, theme);
    }

	/**
	 * true shows the take-off icon and false the landing icon; the same button sends take-off or
	 * landing depending on the flying state.
	 */
	public void showTakeOffButton(boolean showTakeOff)
	{
		final int imageID = showTakeOff ? R.drawable.common_icn_takeoff : R.drawable.common_icn_landing;
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				takeOffButton.setBackgroundResource(imageID);
			}
		});
	}

	/**
	 * Same skip-if-unchanged rule as setEmergencyButtonEnabled.
	 */
	public void setTakeOffButtonEnabled(boolean enabled)
	{
		if(takeOffButton.isEnabled() != enabled)
		{
			final boolean enabledFinal = enabled;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					takeOffButton.setEnabled(enabledFinal);
				}
			});
		}
	}

	/**
	 * Applies the visibility rule at once. For example, with a SkyController connected and no
	 * co-piloting, both joysticks are hidden; with no SkyController they are shown.
	 */
	public void setJoystickController(FixedWingJoystickController controller)
	{
		joystickController = controller;
        boolean joystickVisible = !isConnectedToSkyController || isCoPiloting;
        controller.setRightJoystickVisible(joystickVisible);
        controller.setLeftJoystickVisible(joystickVisible);
	}

    public void setAlertSoundPlayerListener(ARAlertSoundPlayerListener listener) {
        alertSoundPlayerListener = listener;
    }

	/**
	 * Acts only when the event comes from the flip menu. An item number up to the MAX value is
	 * turned into a direction, updates the icon and currentFlipDirection, and closes the menu.
	 * Unlike onClick, it does not change flipDirection, so getFlipDirection keeps its value.
	 */
	@Override
	public void arPopupMenuDidSelectItemAtIndex(ARPopupMenu popupMenu, ARPopupMenuItem item, int itemNumber) {
		if(popupMenu == flipPopupMenu)
		{
			if(itemNumber <= ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_MAX.getValue())
			{
				ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM flipDirection = ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.getFromValue(itemNumber);
				showFlipButton(ARDRONE3HUD_FLIPLOOKUPTABLE.get(flipDirection).intValue());
				currentFlipDirection = flipDirection;

				flipPopupMenu.setVisibility(View.GONE);
				flipMenuState = eFIXEDWINGHUD_FLIPMENUSTATE.FIXEDWINGHUD_FLIPMENUSTATE_CLOSED;
			}
		}
		else
		{
			Log.e(TAG, "Unrecognized popupMenu");
		}
	}

	/**
	 * Returns null, with an error log, when the activity is not a MainARActivity or its
	 * SkyController controller is of another type. instanceof is false for null, so "not
	 * SkyControllerDeviceController" is also logged when no SkyController is connected.
	 */
	private SkyControllerDeviceController getSkyControllerDeviceController() {
		SkyControllerDeviceController skyControllerDeviceController = null;

		if (getActivity() instanceof MainARActivity) {
			if (((MainARActivity) getActivity()).getSkyControllerDeviceController() instanceof SkyControllerDeviceController)
				skyControllerDeviceController = (SkyControllerDeviceController)((MainARActivity)getActivity()).getSkyControllerDeviceController();
			else
				Log.e(TAG, "Device controller is not SkyControllerDeviceController");
		} else
			Log.e(TAG, "Activity is not MainARActivity");

		return skyControllerDeviceController;
	}

    @Override
    public void onSkyControllerNotificationDictionaryChanged(Bundle dictionary) {
        ARBundle mIncomingDictionary = null;

        if(getSkyControllerDeviceController() != null)
            mIncomingDictionary = getSkyControllerDeviceController().getNotificationDictionary();

        // Values are always read from the controller's own dictionary. Each block tests the key on
        // that full dictionary rather than on the argument, so it runs whenever the key is present
        // there.
        if (mIncomingDictionary != null &&
            (dictionary == null || mIncomingDictionary.containsKey("SkyControllerDeviceControllerSkyControllerStateBatteryChangedNotification"))) {
            Bundle skyControllerBatteryChangedBundle = mIncomingDictionary.getBundle("SkyControllerDeviceControllerSkyControllerStateBatteryChangedNotification");
            if (skyControllerBatteryChangedBundle != null) {
                // The percentage is read as a signed byte; updateSkyControllerBatteryLevel shows
                // any value of 0 or below as "0 %".
                int batteryLevel = skyControllerBatteryChangedBundle.getByte("SkyControllerDeviceControllerSkyControllerStateBatteryChangedNotificationPercentKey");
                updateSkyControllerBatteryLevel(batteryLevel);
            }
        }

        if (mIncomingDictionary != null && (dictionary == null || mIncomingDictionary.containsKey("SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotification"))) {
            Bundle skyControllerGPSFixChangedBundle = mIncomingDictionary.getBundle("SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotification");
            if (skyControllerGPSFixChangedBundle != null) {
                byte fixed = skyControllerGPSFixChangedBundle.getByte("SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotificationFixedKey");
                // Only a byte equal to 1 counts as a fix.
                gpsSkyControllerFixed = (fixed == 1);
                updateGPSFix();
            }
        }

        if (mIncomingDictionary != null && (dictionary == null || mIncomingDictionary.containsKey("SkyControllerDeviceControllerCoPilotingStatePilotingSourceNotification"))) {
            Bundle skyControllerCopilotingPilotingSource = mIncomingDictionary.getBundle("SkyControllerDeviceControllerCoPilotingStatePilotingSourceNotification");
            if (skyControllerCopilotingPilotingSource != null) {
                // Source 1 sets co-piloting. For example, with 1 the button shows the
                // copiloting-off icon, the joysticks appear and take-off is enabled; with 0 these
                // are reversed. Without a joystick controller only the icon changes.
                int isSkycontroller = skyControllerCopilotingPilotingSource.getInt("SkyControllerDeviceControllerCoPilotingStatePilotingSourceNotificationSourceKey");
                isCoPiloting = (isSkycontroller == 1);
                Log.d(TAG, "isCoPiloting: " + isCoPiloting);

                if(isCoPiloting) {
                    switchCopilotButton.setBackgroundResource(R.drawable.product_0903_icn_copiloting_off);
                    if (joystickController != null) {
                        setTakeOffButtonEnabled(true);
                        joystickController.setLeftJoystickVisible(true);
                        joystickController.setRightJoystickVisible(true);
                    }
                }
                else{
                    switchCopilotButton.setBackgroundResource(R.drawable.product_0903_icn_copiloting_on);
                    if (joystickController != null) {
                        setTakeOffButtonEnabled(false);
                        joystickController.setLeftJoystickVisible(false);
                        joystickController.setRightJoystickVisible(false);
                    }
                }
            }
        }

    }

    @Override
    public void onNotificationDictionaryChanged(Bundle dict) {
        Activity activity = getActivity();
        if(activity != null)
        {
            MainARActivity mainARActivity = (MainARActivity) activity;
            FixedWingDeviceController deviceController =(FixedWingDeviceController) mainARActivity.getDeviceController();
            if (deviceController != null) {
                ARBundle mIncomingDictionary = deviceController.getNotificationDictionary();

                // A missing state key falls back to MAX, which reaches the default branch and
                // changes nothing.
                if (dict == null || dict.containsKey("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification")) {
                    Bundle state = mIncomingDictionary.getBundle("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification");
                    if (state != null) {
                        int flyingState = state.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey", ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX.getValue());
                        switch (ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyingState)) {
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED:
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDING:
                                // Grounded states show the take-off icon and allow emergency.
                                setEmergencyButtonEnabled(true);
                                showTakeOffButton(true);
                                // The take-off button is re-enabled here only while co-piloting or
                                // with no SkyController connected; otherwise it stays as set by the
                                // click handler or the co-piloting block.
                                if (isCoPiloting || !isConnectedToSkyController)
                                    setTakeOffButtonEnabled(true);
                                break;
                            // The take-off counter is incremented once per TAKINGOFF notification.
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_TAKINGOFF:
                                registerFacebookEvent(FACEBOOK_TAKEOFF_KEY_SUFFIX);
                                // fall through
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_FLYING:
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_HOVERING:
                                setEmergencyButtonEnabled(true);
                                showTakeOffButton(false);
                                if (isCoPiloting || !isConnectedToSkyController)
                                    setTakeOffButtonEnabled(true);
                                break;
                            // In emergency the emergency button is disabled while the take-off
                            // icon is shown, so the next tap on that button requests a take-off.
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY:
                                setEmergencyButtonEnabled(false);
                                showTakeOffButton(true);
                                if (isCoPiloting || !isConnectedToSkyController)
                                    setTakeOffButtonEnabled(true);
                                break;
                            default:
                                break;
                        }
                    }
                }

                if (dict == null || dict.containsKey("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotification")) {
                    Bundle gpsFixStateChanged = mIncomingDictionary.getBundle("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotification");
                    if (gpsFixStateChanged != null) {
                        // A missing fix key defaults to 0, which counts as no fix.
                        byte fixed = gpsFixStateChanged.getByte("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotificationFixedKey", (byte)0);
                        gpsDroneFixed = (fixed == 1);
                        updateGPSFix();
                    }
                }

                if (dict == null || dict.containsKey("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotification")) {
                    Bundle state = mIncomingDictionary.getBundle("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotification");
                    if (state != null) {
                        // Bundle.getInt returns 0 when the key is missing, and that value is
                        // passed to getFromValue.
                        int stateInt = state.getInt("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotificationStateKey");
                        updateReturnHomeStatus(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM.getFromValue(stateInt));
                    }
                }
            }
        }
    }

	/**
	 * Stores the status on the calling thread; the posted runnable reads the field when it runs,
	 * so a newer status that arrives before then is the one painted. AVAILABLE enables the button
	 * with the normal theme, INPROGRESS enables it with the in-progress theme, and anything else
	 * disables it.
	 */
	private void updateReturnHomeStatus(final ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM status)
	{
        Log.d(TAG, "updateReturnHomeStatus: " + status);
		returnHomeStatus = status;
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ARTheme theme;
                    boolean enabled;

                    switch (returnHomeStatus) {
                        case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_AVAILABLE:
                            theme = normalTheme;
                            enabled = true;
                            break;
                        case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_INPROGRESS:
                            theme = returnHomeInProgressTheme;
                            enabled = true;
                            break;
                        case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_UNAVAILABLE:
                        default:
                            theme = normalTheme;
                            enabled = false;
                            break;
                    }

                    returnHomeButton.setARTheme(theme);
                    returnHomeButton.setEnabled(enabled);
                }
            });
        }


	}

	/**
	 * Each icon gets the fixed or not-fixed theme. The identity check skips setARTheme when the
	 * icon already holds that theme object.
	 */
	private void updateGPSFix()
	{
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    {
                        ARTheme theme = gpsDroneFixed ? gpsFixedTheme : gpsNotFixedTheme;

                        if (gpsDroneImage.getARTheme() != theme) {
                            gpsDroneImage.setARTheme(theme);
                        }
                    }

                    {
                        ARTheme theme = gpsSkyControllerFixed ? gpsFixedTheme : gpsNotFixedTheme;
                        if (gpsSkyControllerImage.getARTheme() != theme) {
                            gpsSkyControllerImage.setARTheme(theme);
                        }
                    }
                }
            });
        }
	}

    /**
     * A level of 57 shows "57 %"; 0 or any negative level shows "0 %". With no activity the update
     * is dropped and logged.
     */
    private void updateSkyControllerBatteryLevel(int level) {
        final int levelFinal = level;
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (levelFinal > 0) {
                        skyControllerBatteryLabel.setTextAndRefresh(levelFinal + " %");
                    } else {
                        skyControllerBatteryLabel.setTextAndRefresh("0 %");
                    }
                }
            });
        } else {
            Log.d(TAG, "Can't update battery level, because activity is null" );
        }
    }

    /**
     * Maps the tapped button's id to a direction; an unknown id keeps MAX, meaning no flip. The
     * table lookup is unboxed, which is safe because every direction chosen here is a key of the
     * table.
     */
    @Override
	public void onClick(View view) {
		ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM dir = ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_MAX;
		if(view.getId() == R.id.d3hud_flipleft)
		{
			dir = ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_LEFT;
		}
		else if(view.getId() == R.id.d3hud_flipright)
		{
			dir = ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_RIGHT;
		}
		else if(view.getId() == R.id.d3hud_flipfront)
		{
			dir = ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_FRONT;
		}
		else if(view.getId() == R.id.d3hud_flipback)
		{
			dir = ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_BACK;
		}
		else if(view.getId() == R.id.d3hud_noflip)
		{
			dir = ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_MAX;
		}

		int resID = ARDRONE3HUD_FLIPLOOKUPTABLE.get(dir);

		showFlipButton(resID);

		flipDirection = dir;
		flipPopupMenu.setVisibility(View.GONE);
		flipMenuState = eFIXEDWINGHUD_FLIPMENUSTATE.FIXEDWINGHUD_FLIPMENUSTATE_CLOSED;
	}

	/**
	 * Disables the button at once to avoid double requests. AVAILABLE sends a start (true) and
	 * INPROGRESS a stop (false); any other state sends nothing but still leaves the button
	 * disabled. updateReturnHomeStatus enables it again on the next AVAILABLE or INPROGRESS.
	 */
	private void changeReturnHomeStatus()
	{
		ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity)getActivity()).getDeviceController();
		if(deviceController != null)
		{
            returnHomeButton.setEnabled(false);
            Log.d(TAG, "changeReturnHomeStatus " + returnHomeStatus);
            switch (returnHomeStatus) {
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_AVAILABLE:
                    deviceController.userRequestedReturnHome(true);
                    break;
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_INPROGRESS:
                    deviceController.userRequestedReturnHome(false);
                    break;
                default:
                    break;
            }
		}
	}

    /**
     * Despite the name no thread is created: the runnable runs on the main looper, refreshes only
     * labels whose text changed, and schedules itself again every TIME_UPDATE_UI ms while the
     * activity exists and is not finishing.
     */
    private void startUIUpdaterThread() {
        uiUpdaterRunnable = new Runnable() {
            @Override
            public void run() {
                if(!altitudeLabel.getText().equals(altitudeString))
                {
                    altitudeLabel.setTextAndRefresh(altitudeString);
                }

                if(!speedLabel.getText().equals(speedString))
                {
                    speedLabel.setTextAndRefresh(speedString);
                }

                if(!distanceLabel.getText().equals(distanceString))
                {
                    distanceLabel.setTextAndRefresh(distanceString);
                }

                if (getActivity() != null && !getActivity().isFinishing()) {
                    uiUpdaterHandler.postDelayed(uiUpdaterRunnable, TIME_UPDATE_UI);
                }
            }
        };

        // Each call replaces uiUpdaterRunnable, so stopUIUpdaterThread can only remove the latest
        // one; onResume and onPause keep the two calls paired.
        uiUpdaterHandler.post(uiUpdaterRunnable);
    }

	private void stopUIUpdaterThread() {
        uiUpdaterHandler.removeCallbacks(uiUpdaterRunnable);
	}

	@Override
	public void onDroneSpeedChanged(float value) {
        // Only stores the text; the label is updated by the UI refresher on its next run.
        speedString = metricsServant.formatSpeedString(getResources(), value);
	}

	@Override
	public void onDroneAltitudeChanged(float value) {
        altitudeString = metricsServant.formatAltitudeString(getResources(), value);
	}

	@Override
	public void onDistanceToDroneChanged(float value) {
        // The flight-cylinder helper gets the image, label and sound listener to react to the
        // distance; the text itself is shown by the UI refresher.
        flightCylinderHelper.checkChangeDistanceLimits(getActivity(), distanceImage, distanceLabel, alertSoundPlayerListener, value);
        distanceString = metricsServant.formatDistanceString(getResources(), value);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Kept for takeOff, which may send it as the home point.
		this.location = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

    private void registerFacebookEvent(String event) {
        // Counts events per product in private SharedPreferences.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(FACEBOOK_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

        // The key is the product name with spaces removed plus the event suffix; for example a
        // name "A B" with "TakeOff" gives "ABTakeOff".
        String productName = ARDiscoveryService.getProductName(product).replaceAll(" ", "");
        String key = productName + event;

        // -1 marks a missing key, so the first event stores 1 and later events add 1; commit
        // writes synchronously before the log reads the value back.
        int nb = sharedPreferences.getInt(key, -1);

        if(nb == -1)
            sharedPreferences.edit().putInt(key, 1).commit();
        else
            sharedPreferences.edit().putInt(key, nb+1).commit();
        Log.d(TAG, "after registerFacebookEvent : " + key + ":" + sharedPreferences.getInt(key, -1));
    }

    /**
     * Shows the SkyController battery, GPS icon and co-piloting button only when a SkyController
     * is connected, and shows the joysticks only with no SkyController or while co-piloting.
     */
    private void setupViewFromDeviceController() {
        if(isConnectedToSkyController) {
            skyControllerBatteryImage.setVisibility(View.VISIBLE);
            gpsSkyControllerImage.setVisibility(View.VISIBLE);
            // Shows "0 %" until the first SkyController battery notification arrives.
            updateSkyControllerBatteryLevel(0);

            // Requests the other piloting source: while co-piloting it asks for SKYCONTROLLER,
            // otherwise for CONTROLLER. isCoPiloting only changes when the SkyController reports
            // the new source.
            switchCopilotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SkyControllerDeviceController deviceController = (SkyControllerDeviceController) ((MainARActivity)getARActivity()).getSkyControllerDeviceController();
                    if(deviceController != null) {
                        if (isCoPiloting) {
                            deviceController.userRequestPilotingFromSource(ARCOMMANDS_SKYCONTROLLER_COPILOTING_SETPILOTINGSOURCE_SOURCE_ENUM.ARCOMMANDS_SKYCONTROLLER_COPILOTING_SETPILOTINGSOURCE_SOURCE_SKYCONTROLLER);
                        } else {
                            deviceController.userRequestPilotingFromSource(ARCOMMANDS_SKYCONTROLLER_COPILOTING_SETPILOTINGSOURCE_SOURCE_ENUM.ARCOMMANDS_SKYCONTROLLER_COPILOTING_SETPILOTINGSOURCE_SOURCE_CONTROLLER);
                        }
                    }
                }
            });
            switchCopilotButton.setVisibility(View.VISIBLE);
        } else {
            switchCopilotButton.setVisibility(View.GONE);
        }

        // Same visibility rule as setJoystickController, reapplied here for when the controller
        // connection changes.
        if (joystickController != null) {
            boolean joystickVisible = !isConnectedToSkyController || isCoPiloting;
            joystickController.setRightJoystickVisible(joystickVisible);
            joystickController.setLeftJoystickVisible(joystickVisible);
        }
    }

    @Override
    public void onDeviceControllerConnected() {
        Activity activity = getActivity();

        if (activity instanceof MainARActivity) {
            boolean isConnectedToSkyControllerWithChange = ((MainARActivity) activity).getSkyControllerDeviceController() != null;

            boolean changeConnectingDeviceController = isConnectedToSkyControllerWithChange != isConnectedToSkyController;

            if (changeConnectingDeviceController) {
                isConnectedToSkyController = isConnectedToSkyControllerWithChange;
                setupViewFromDeviceController();
            }

            onNotificationDictionaryChanged(null);
            onSkyControllerNotificationDictionaryChanged(null);
        }
    }

    /**
     * Used by the calibration dialog's positive button to find the listener fragment; it is kept
     * in the saved state.
     */
    public void setCalibrationStateListenerTag(String calibrationStateListenerTag) {
        this.calibrationStateListenerTag = calibrationStateListenerTag;
    }

    /**
     * Open or closed state of the flip menu, switched by flipPopupMenuButton, by onClick and by
     * the popup-menu callback.
     */
    private enum eFIXEDWINGHUD_FLIPMENUSTATE
	{
		FIXEDWINGHUD_FLIPMENUSTATE_CLOSED,
		FIXEDWINGHUD_FLIPMENUSTATE_OPENED
	};

	/**
	 * Implemented by the owner of this HUD, which is told through the weak delegate when the map
	 * button is pressed.
	 */
	public interface FixedWingLayerDelegate
	{
		public void fixedWingLayerSwitchMapButtonPressed();
	}
}
