/*
 * Drives the piloting heads-up overlay for a drone reached through ARDrone3DeviceController. It
 * inflates the HUD layout, wires the take-off/landing, emergency, return-home, follow-me, map,
 * flip and co-piloting controls, and keeps them in step with device state. State arrives through
 * two local broadcasts whose receivers call back into onNotificationDictionaryChanged and
 * onSkyControllerNotificationDictionaryChanged. Those callbacks read the controllers' full
 * notification dictionaries and post button, theme and joystick changes to the UI thread. Speed,
 * altitude and distance callbacks only store formatted strings, which a repeating main-looper task
 * copies into labels while the fragment is resumed. Receivers and that task are started in
 * onResume and removed in onPause, and the flip choice, calibration listener tag and last location
 * are carried across recreation in the saved-state bundle.
 */
package com.renrinix.freeflight3.device.ardrone3;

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
import android.view.View.OnClickListener;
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
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.controller.devicecontrollers.SkyControllerDeviceController;
import com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.ARCalibration.ARCalibrationFragment;
import com.renrinix.freeflight3.ARCalibration.ARDrone3CalibrationFragment;
import com.renrinix.freeflight3.generic.ARAlertSoundPlayerListener;
import com.renrinix.freeflight3.generic.ARGPSListener;
import com.renrinix.freeflight3.generic.FlightCylinderHelper;
import com.renrinix.freeflight3.graphics.OnDialogButtonClickListener;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.popupmenu.ARPopupMenu;
import com.renrinix.freeflight3.popupmenu.ARPopupMenuItem;
import com.renrinix.freeflight3.popupmenu.ARPopupMenuListener;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.MetricsServant;
import com.renrinix.freeflight3.utils.MultiFragmentController;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays several listener roles at once. The five flip buttons share this object as their click
 * listener, the receivers built in initBroadcastReceivers call it back on dictionary changes, and
 * location updates land in onLocationChanged. The delegate, joystick controller and alert sound
 * listener are injected after creation through setters.
 */
public class ARDrone3Layer extends ARFragment implements ARPopupMenuListener, NotificationDictionaryReceiverDelegate, SkyControllerNotificationDictionaryReceiverDelegate, OnClickListener, ARGPSListener {
    /**
     * Keys under which onSaveInstanceState stores, and onCreateView restores, the flip direction,
     * the calibration listener tag and the last known location.
     */
    private static final String FLIP_DIRECTION = "FLIP_DIRECTION";
    private static final String CALIBRATION_STATE_LISTENER_TAG = "CALIBRATION_STATE_LISTENER_TAG";
    private static final String LOCATION_TAG = "LOCATION_TAG";

    private static final String TAG = ARDrone3Layer.class.getSimpleName();

    /**
     * Maps every flip direction to the icon shown on the flip menu button, with MAX standing for
     * "no flip". Any direction passed to get() must have an entry: a missing one yields null, and
     * unboxing that Integer into setBackgroundResource would throw.
     */
    private static final Map<ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM, Integer> ARDRONE3HUD_FLIPLOOKUPTABLE;
    static {
        Map<ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM, Integer> aMap = new HashMap<>();
        aMap.put(ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_FRONT, R.drawable.common_icn_flip_front);
        aMap.put(ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_BACK, R.drawable.common_icn_flip_back);
        aMap.put(ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_LEFT, R.drawable.common_icn_flip_left);
        aMap.put(ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_RIGHT, R.drawable.common_icn_flip_right);
        aMap.put(ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_MAX, R.drawable.common_icn_noflip);
        // Wrapped as unmodifiable so the shared static table cannot change after class
        // initialisation.
        ARDRONE3HUD_FLIPLOOKUPTABLE = Collections.unmodifiableMap(aMap);
    }

    /**
     * Stores the product as its integer value under "product". onCreateView reads it back and
     * falls back to the field's default product when the key is absent.
     */
    public static ARDrone3Layer newInstance(ARDISCOVERY_PRODUCT_ENUM product) {
        ARDrone3Layer layer = new ARDrone3Layer();
        Bundle args = new Bundle();
        args.putInt("product", product.getValue());
        layer.setArguments(args);

        return layer;
    }

    /**
     * Tracks whether the flip sub-menu is showing. The flip menu button toggles it, and choosing
     * any direction resets it to CLOSED along with hiding the menu, so the state and the view's
     * visibility stay in sync.
     */
    private eARDRONE3HUD_FLIPMENUSTATE flipMenuState;

    /**
     * normalTheme is applied to the whole HUD tree and to the return-home button when idle;
     * returnHomeInProgressTheme marks that button while the drone's return-home state is in
     * progress.
     */
    private ARTheme normalTheme;
    private ARTheme returnHomeInProgressTheme;

    /**
     * Built in onCreateView with only the normal foreground colour set, green for a fix and yellow
     * without one. updateGPSFix compares themes by reference, so these two instances must be
     * reused rather than rebuilt.
     */
    private ARTheme gpsFixedTheme;
    private ARTheme gpsNotFixedTheme;

    private ARButton returnHomeButton;

    private ARButton emergencyButton;
    private ARCheckBox followMeButton;
    private ARButton takeOffButton;
    private ARButton switchMapButton;

    private ARButton flipPopupMenuButton;

    private ViewGroup flipPopupMenu;
    private ARButton flipLeftButton;
    private ARButton flipRightButton;
    private ARButton flipFrontButton;
    private ARButton flipBackButton;
    private ARButton flipNoneButton;

    private ARLabel speedLabel;
    private ARImageView speedImage;
    private ARLabel altitudeLabel;
    private ARImageView altitudeImage;
    private ARLabel distanceLabel;
    private ARImageView distanceImage;

    /**
     * The three display strings are written by the speed, altitude and distance callbacks and only
     * read by uiUpdaterRunnable, which copies them into the labels.
     */
    private String altitudeString;

    private String speedString;
    private String distanceString;

    private ARImageView gpsSkyControllerImage;
    private ARImageView gpsDroneImage;
    private ARLabel skyControllerBatteryLabel;
    private ARImageView skyControllerBatteryImage;

    /**
     * Both fix flags stay false, giving the not-fixed colour, until a notification reports a fixed
     * byte equal to 1.
     */
    private boolean gpsDroneFixed;
    private boolean gpsSkyControllerFixed;
    private ARLabel gpsLabel;

    private ARButton switchCopilotButton;

    /**
     * True when the co-piloting source key in the sky controller dictionary equals 1. It decides
     * joystick visibility and which source the co-pilot button requests next.
     */
    private boolean isCoPiloting = false;

    /**
     * currentFlipDirection is updated from the popup-menu callback, while flipDirection is what
     * getFlipDirection returns and is set by the flip buttons in onClick; both start at MAX in
     * setupFlipPopupMenu.
     */
    private ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM currentFlipDirection;
    private ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM flipDirection;
    /**
     * Cached at view creation from whether the activity holds a sky controller device controller,
     * and recomputed in onDeviceControllerConnected, which re-runs setupViewFromDeviceController
     * only when the value changes.
     */
    private boolean isConnectedToSkyController;

    private SkyControllerNotificationDictionaryReceiver skyControllerNotificationDictionaryReceiver;
    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    /**
     * Weak so the HUD does not keep its delegate alive. It always wraps some value, possibly null,
     * so listeners can call get() without a null check on the reference itself.
     */
    private WeakReference<ARDrone3LayerDelegate> delegate;

    private ARDrone3JoystickController joystickController;

    private Runnable uiUpdaterRunnable;
    /**
     * Bound to the main looper, so the label refresh task always runs on the UI thread even though
     * startUIUpdaterThread only posts to it.
     */
    private final Handler uiUpdaterHandler = new Handler(Looper.getMainLooper());

    /**
     * Refresh period in milliseconds for copying the stored speed, altitude and distance strings
     * into their labels.
     */
    private static final int TIME_UPDATE_UI = 800;

    /**
     * Handed to flightCylinderHelper on every distance update; it can still be null when
     * onCreateView seeds the distance with zero.
     */
    private ARAlertSoundPlayerListener alertSoundPlayerListener;

    /**
     * Last location received through onLocationChanged or restored from saved state. takeOff sends
     * it to the drone when it carries a positive accuracy.
     */
    private Location location;

    private final MetricsServant metricsServant = new MetricsServant();
    private final FlightCylinderHelper flightCylinderHelper = new FlightCylinderHelper();

    /**
     * Starts as UNAVAILABLE so the return-home button stays disabled and a press does nothing
     * until a navigate-home notification arrives.
     */
    private ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM returnHomeStatus = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_UNAVAILABLE;

    private ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE;

    /**
     * Fragment tag, set by the host, of the fragment listening for calibration state. The
     * calibration dialog looks it up in the activity's MultiFragmentController.
     */
    private String calibrationStateListenerTag = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restored before the view is built; flipDirection is later reassigned by
        // setupFlipPopupMenu during this same call.
        if (savedInstanceState != null) {
            flipDirection = (ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM) savedInstanceState.getSerializable(FLIP_DIRECTION);
            calibrationStateListenerTag = savedInstanceState.getString(CALIBRATION_STATE_LISTENER_TAG);
            location = savedInstanceState.getParcelable(LOCATION_TAG);
        }

        Bundle args = getArguments();
        // getArguments() is expected to be non-null because instances come from newInstance; the
        // current field value is only the fallback when the key is missing.
        product = ARDISCOVERY_PRODUCT_ENUM.getFromValue(args.getInt("product", product.getValue()));

        normalTheme = ApplicationTheme.getPilotingButtonsTheme();
        returnHomeInProgressTheme = ApplicationTheme.getPilotingReturnHomeActiveButtonTheme();

        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.ardrone3layer, container, false);

        // Resets the delegate on each view creation, so a delegate set before this point is
        // dropped and setDelegate has to be called once the view exists.
        delegate = new WeakReference<ARDrone3LayerDelegate>(null);

        // The activity must be a MainARActivity, since the cast here and in the click handlers is
        // unchecked.
        isConnectedToSkyController = ((MainARActivity)getARActivity()).getSkyControllerDeviceController() != null;

        speedLabel = (ARLabel) view.findViewById(R.id.d3hud_speedlabel);
        speedImage = (ARImageView) view.findViewById(R.id.d3hud_speedimage);
        altitudeLabel = (ARLabel) view.findViewById(R.id.d3hud_altitudelabel);
        altitudeImage = (ARImageView) view.findViewById(R.id.d3hud_altitudeimage);
        distanceLabel = (ARLabel) view.findViewById(R.id.d3hud_distancelabel);
        distanceImage = (ARImageView) view.findViewById(R.id.d3hud_distanceimage);

        // Seeds all three display strings with zero values so the UI updater never compares a
        // label with a null string. The distance call also runs the flight-cylinder limit check
        // with a distance of 0.
        onDroneSpeedChanged(0f);
        onDroneAltitudeChanged(0f);
        onDistanceToDroneChanged(0f);

        returnHomeButton = (ARButton) view.findViewById(R.id.d3hud_returnhomebutton);
        returnHomeButton.setBackgroundResource(R.drawable.common_icn_return_home_hud);
        // Disabled until updateReturnHomeStatus receives AVAILABLE or INPROGRESS from a
        // notification.
        returnHomeButton.setEnabled(false);
        returnHomeButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                changeReturnHomeStatus();
            }
        });


        emergencyButton = (ARButton) view.findViewById(R.id.d3hud_emergencybutton);
        emergencyButton.setBackgroundResource(R.drawable.common_icn_emergency);
        // After sending the emergency request the button disables itself. It becomes usable again
        // only when a flying-state notification maps to landing, landed, taking off, hovering or
        // flying.
        emergencyButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view) {
                MainARActivity activity = (MainARActivity) getActivity();
                ARDrone3DeviceController deviceController = (ARDrone3DeviceController)activity.getDeviceController();
                if (deviceController != null) {
                    deviceController.userRequestedEmergency();
                    setEmergencyButtonEnabled(false);
                }
            }
        });


        followMeButton = (ARCheckBox) view.findViewById(R.id.d3hud_followmebutton);
        followMeButton.setBackgroundResource(R.drawable.btn_mode_follow);
        // Forwards the checkbox state as 1 when checked and 0 otherwise. A press is ignored when
        // no delegate is set.
        followMeButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view) {
                ARDrone3LayerDelegate myDelegate = delegate.get();
                if (myDelegate != null)
                    myDelegate.onFollowMeButtonPressed(followMeButton.isChecked() ? 1 : 0);
            }
        });

        takeOffButton = (ARButton) view.findViewById(R.id.d3hud_takeoffbutton);
        takeOffButton.setBackgroundResource(R.drawable.common_icn_takeoff);
        // Take-off and landing share one button. The drone's current flying state from the
        // notification dictionary picks the action, and nothing happens if the controller, the
        // dictionary or the flying-state entry is missing.
        takeOffButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view) {
                MainARActivity activity = (MainARActivity) getActivity();
                ARDrone3DeviceController deviceController = (ARDrone3DeviceController)activity.getDeviceController();
                if (deviceController != null)
                {
                    ARBundle dictionary = deviceController.getNotificationDictionary();

                    if (dictionary != null)
                    {
                        // Calibration counts as required only when the magneto notification is
                        // present and its required byte is non-zero; a missing notification means
                        // no calibration prompt.
                        boolean calibrationRequired = false;
                        if (dictionary.containsKey("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotification"))
                        {
                            Bundle calibrationNotification = dictionary.getBundle("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotification");
                            if (calibrationNotification != null)
                            {
                                calibrationRequired = calibrationNotification.getByte("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotificationRequiredKey") != 0;
                            }

                        }

                        Bundle flyNotification = dictionary.getBundle("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification");
                        if ((flyNotification != null) && (flyNotification.containsKey("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey")))
                        {
                            // A missing state key defaults to MAX, which falls through to the
                            // default branch and only logs a warning.
                            int flyingStateInt = flyNotification.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey", ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX.getValue());
                            ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyingState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyingStateInt);
                            switch(flyingState)
                            {
                                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED:
                                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDING:
                                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY:
                                    // From the ground, and also from emergency, a press starts a
                                    // take-off. It first asks for calibration through a dialog
                                    // when the drone reports it is required.
                                    if (calibrationRequired)
                                    {
                                        showCalibrationOrTakeOffDialog(activity, deviceController);
                                    }
                                    else
                                    {
                                        takeOff(deviceController);
                                    }
                                    break;
                                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_TAKINGOFF:
                                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_FLYING:
                                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_HOVERING:
                                    // While airborne a press requests landing, and the button
                                    // stays disabled until the next flying-state notification
                                    // re-enables it.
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
        });

        switchMapButton = (ARButton) view.findViewById(R.id.d3hud_switchmapbutton);
        switchMapButton.setBackgroundResource(R.drawable.product_0901_icn_switch_map);
        switchMapButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view) {
                ARDrone3LayerDelegate myDelegate = delegate.get();
                if (myDelegate != null)
                    myDelegate.onSwitchMapButtonPressed();
            }
        });
        // The map switch is hidden only when Google Play services is missing outright; other
        // non-success results such as an out-of-date version still show the button.
        int isGooglePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        switchMapButton.setVisibility(isGooglePlayServicesAvailable == ConnectionResult.SERVICE_MISSING ? View.GONE : View.VISIBLE);

        gpsFixedTheme = new ARTheme();
        gpsNotFixedTheme = new ARTheme();

        // Only the normal colour set gets a foreground colour, so the GPS icons are tinted green
        // for a fix and yellow without one.
        gpsFixedTheme.getColorSetNormal().setForegroundColor(getResources().getColor(R.color.piloting_button_green_bg_color));
        gpsNotFixedTheme.getColorSetNormal().setForegroundColor(getResources().getColor(R.color.ar_yellow));

        gpsLabel = (ARLabel) view.findViewById(R.id.gps_label);

        gpsDroneImage = (ARImageView) view.findViewById(R.id.gps_drone_image);
        // Chooses the drone icon shown next to the GPS indicator from the connected product, with
        // the first icon reserved for one specific product value.
        if (getActivity() instanceof MainARActivity && ARProductUtils.getCurrentConnectedProduct((MainARActivity)getActivity()) == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2) {
            gpsDroneImage.setImageResource(R.drawable.sidebar_icn_product_090c);
        } else {
            gpsDroneImage.setImageResource(R.drawable.sidebar_icn_product_0901);
        }
        gpsSkyControllerImage = (ARImageView) view.findViewById(R.id.gps_skycontroller_image);

        skyControllerBatteryLabel = (ARLabel) view.findViewById(R.id.skycontroller_batterylevel_label);
        skyControllerBatteryImage = (ARImageView) view.findViewById(R.id.skycontroller_batterylevel_image);

        switchCopilotButton = (ARButton) view.findViewById(R.id.d3hud_switchcopilotbutton);

        // Both setup calls depend on views looked up above. setupFlipPopupMenu also assigns
        // flipPopupMenuButton, which the pro-feature branch below hides, so it has to run before
        // that branch.
        setupViewFromDeviceController();
        setupFlipPopupMenu(view);

        // The normal theme is applied to the whole tree first, then the follow-me, take-off and
        // emergency buttons get their own themes. Reversing the order would overwrite those
        // specific themes.
        ARTheme.recursivelyApplyARTheme(view, normalTheme);
        FontUtils.applyFont(getActivity(), view);

        followMeButton.setARTheme(ApplicationTheme.getPilotingButtonsInversedTheme());

        // Colours both GPS icons from the current fix flags, both false on a fresh view, before
        // any notification arrives.
        updateGPSFix();

        takeOffButton.setARTheme(ApplicationTheme.getPilotingTakeoffButtonTheme());

        emergencyButton.setARTheme(ApplicationTheme.getPilotingEmergencyButtonTheme());

        // Passing null makes each handler refresh every section from the controllers' stored
        // dictionaries, so the HUD reflects state that arrived before this view existed.
        onNotificationDictionaryChanged(null);
        onSkyControllerNotificationDictionaryChanged(null);

        // On a sky controller device whose drone controller reports the no-HUD pro feature, every
        // HUD control and readout is made invisible. The views stay in the layout, so the rest of
        // the code can keep updating them.
        if (DeviceUtils.isSkycontroller()) {
            ARActivity activity = getARActivity();
            if (activity != null) {
                ARDrone3DeviceController deviceController = (ARDrone3DeviceController)((MainARActivity)activity).getDeviceController();
                if (deviceController != null) {
                    if (deviceController.hasProFeature(ARDrone3DeviceController.PROFeature.FEATURE_NO_SK_HUD)) {
                        returnHomeButton.setVisibility(View.INVISIBLE);
                        emergencyButton.setVisibility(View.INVISIBLE);
                        takeOffButton.setVisibility(View.INVISIBLE);
                        flipPopupMenuButton.setVisibility(View.INVISIBLE);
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

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are registered before the updater starts so dictionary changes are caught
        // while the labels refresh; onPause undoes both.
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
        // The saved flip direction, listener tag and location are read back at the start of
        // onCreateView.
        outState.putSerializable(FLIP_DIRECTION, flipDirection);
        outState.putString(CALIBRATION_STATE_LISTENER_TAG, calibrationStateListenerTag);
        outState.putParcelable(LOCATION_TAG, location);
        super.onSaveInstanceState(outState);
    }

    /**
     * Unregisters first, then creates fresh receivers, so repeated resume calls never leave two
     * receivers listening for the same action. Both are registered on the application context's
     * LocalBroadcastManager, which is the same instance used to unregister them.
     */
    private void registerDeviceControllerEvents() {
        unregisterDeviceControllerEvents();
        initBroadcastReceivers();
        LocalBroadcastManager.getInstance(ARApplication.getAppContext()).registerReceiver(skyControllerNotificationDictionaryReceiver, new IntentFilter("skyControllerDeviceControllerNotificationDictionaryChanged"));
        LocalBroadcastManager.getInstance(ARApplication.getAppContext()).registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterDeviceControllerEvents() {
        LocalBroadcastManager.getInstance(ARApplication.getAppContext()).unregisterReceiver(skyControllerNotificationDictionaryReceiver);
        LocalBroadcastManager.getInstance(ARApplication.getAppContext()).unregisterReceiver(notificationDictionaryReceiver);
    }

    /**
     * New receivers are built on every registration, each holding this fragment as its delegate.
     */
    private void initBroadcastReceivers() {
        skyControllerNotificationDictionaryReceiver = new SkyControllerNotificationDictionaryReceiver(this);
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    /**
     * Starts with no flip selected (MAX), the sub-menu hidden and the menu state CLOSED. The five
     * direction buttons all route to this class's onClick, which tells them apart by view id.
     */
    private void setupFlipPopupMenu(View view)
    {
        currentFlipDirection = ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_MAX;
        flipMenuState = eARDRONE3HUD_FLIPMENUSTATE.ARDRONE3HUD_FLIPMENUSTATE_CLOSED;
        flipPopupMenu = (ViewGroup) view.findViewById(R.id.d3hud_flipmenu);
        flipLeftButton = (ARButton) view.findViewById(R.id.d3hud_flipleft);
        flipRightButton = (ARButton) view.findViewById(R.id.d3hud_flipright);
        flipFrontButton = (ARButton) view.findViewById(R.id.d3hud_flipfront);
        flipBackButton = (ARButton) view.findViewById(R.id.d3hud_flipback);
        flipNoneButton = (ARButton) view.findViewById(R.id.d3hud_noflip);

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

        flipDirection = currentFlipDirection;

        flipPopupMenuButton = (ARButton) view.findViewById(R.id.d3hud_flipmenubutton);
        // Shows the no-flip icon at first, because currentFlipDirection is MAX at this point.
        flipPopupMenuButton.setBackgroundResource(ARDRONE3HUD_FLIPLOOKUPTABLE.get(currentFlipDirection));
        flipPopupMenuButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Toggles between showing and hiding the direction buttons, keeping flipMenuState
                // in step with the menu's visibility.
                switch(flipMenuState)
                {
                    case ARDRONE3HUD_FLIPMENUSTATE_CLOSED:
                        flipPopupMenu.setVisibility(View.VISIBLE);
                        flipMenuState = eARDRONE3HUD_FLIPMENUSTATE.ARDRONE3HUD_FLIPMENUSTATE_OPENED;
                        break;
                    case ARDRONE3HUD_FLIPMENUSTATE_OPENED:
                        flipPopupMenu.setVisibility(View.GONE);
                        flipMenuState = eARDRONE3HUD_FLIPMENUSTATE.ARDRONE3HUD_FLIPMENUSTATE_CLOSED;
                        break;
                    default:
                    	break;
                }
            }
        });
    }

    /**
     * Sends the device's location to the drone before take-off only when it has a positive
     * accuracy, passing 0 as the third value and -1 as the last. The take-off button is disabled
     * until a flying-state notification re-enables it.
     */
    private void takeOff(@NonNull ARDrone3DeviceController deviceController) {
        if (location != null && location.hasAccuracy() && location.getAccuracy() > 0f) {
            deviceController.gpsSettingsSendControllerGPS(location.getLatitude(), location.getLongitude(), 0d, location.getAccuracy(), -1d);
        }
        deviceController.userRequestedTakeOff();
        setTakeOffButtonEnabled(false);
    }

    /**
     * Offers calibration before take-off. The negative button takes off anyway; the positive
     * button opens the calibration fragment in the activity's central MultiFragmentController and
     * notifies the tagged listener, if one is found, that calibration opened.
     */
    private void showCalibrationOrTakeOffDialog(@NonNull final MainARActivity activity, final @NonNull ARDrone3DeviceController deviceController) {
        ARAlertDialog.Builder builder = new ARAlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.FL006003));
        builder.setMessage(getString(R.string.PI130002));
        builder.setCancelable(true);

        OnDialogButtonClickListener negativeButtonListener = new OnDialogButtonClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                takeOff(deviceController);
            }
        };
        builder.setNegativeButton(getString(R.string.FL005014), negativeButtonListener);


        OnDialogButtonClickListener positiveButtonListener = new OnDialogButtonClickListener() {
            @Override
            public void onClick(final View view) {
                dialog.dismiss();

                MultiFragmentController mfc = (MultiFragmentController) activity.getCenterFragment();
                ARCalibrationFragment.CalibrationFragmentStateListener listener = null;
                // With no tag set, or no fragment under it, the calibration fragment is created
                // with a null listener and no open notification is sent.
                if (calibrationStateListenerTag != null) {
                    listener = (ARCalibrationFragment.CalibrationFragmentStateListener)mfc.getFragmentWithTag(calibrationStateListenerTag);
                }
                mfc.insertFragment(ARDrone3CalibrationFragment.newInstance(product, listener), "CALIBRATION_DRONE3_MFC_TAG");
                if (listener != null) {
                    listener.onCalibrationFragmentOpened();
                }
            }
        };
        builder.setPositiveButton(getString(R.string.CA000001), positiveButtonListener);

        ARAlertDialog dialog = builder.create();

        // The listeners dismiss through their dialog field, so both must be given the dialog after
        // create() and before show(), or a button press would hit a missing dialog.
        positiveButtonListener.setDialog(dialog);
        negativeButtonListener.setDialog(dialog);

        dialog.show();
    }

    /**
     * Returns the direction picked through the flip buttons, MAX when no flip is selected.
     */
    public ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM getFlipDirection()
    {
        return flipDirection;
    }

    /**
     * Replaces the weak reference; passing null makes the follow-me and map buttons do nothing.
     */
    public void setDelegate(ARDrone3LayerDelegate anDelegate)
    {
        delegate = new WeakReference<ARDrone3LayerDelegate>(anDelegate);
    }

    /**
     * Posts the icon change to the UI thread so it can be called from any thread, but it needs the
     * fragment to still be attached to an activity.
     */
    public void showFlipButton(final int resID)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                flipPopupMenuButton.setBackgroundResource(resID);
            }
        });
    }

    /**
     * Reads the button's current state on the calling thread and posts a change only when it
     * differs, avoiding redundant UI posts when the same flying state is reported repeatedly.
     */
    public void setEmergencyButtonEnabled(final boolean enabled)
    {
        if (emergencyButton.isEnabled() != enabled)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    emergencyButton.setEnabled(enabled);
                }
            });
        }
    }

    /**
     * Changes the background colour of the button's existing theme object in place and then
     * reapplies that theme to the button and its children.
     */
    @UiThread
    public void setEmergencyButtonOpaque(final boolean isOpaque)
    {
        if (emergencyButton == null) {
            return; // view not built yet: the HUD applies it again on resume
        }
        ARTheme buttonTheme = emergencyButton.getARTheme();

        buttonTheme.getColorSetNormal().setBackgroundColor(
                getResources().getColor(isOpaque ? R.color.piloting_emergency_button_bg_color_opaque : R.color.piloting_emergency_button_bg_color));

        ARTheme.recursivelyApplyARTheme(emergencyButton, buttonTheme);
    }

    /**
     * true shows the take-off icon, used while on the ground or in emergency; false shows the
     * landing icon while taking off or airborne.
     */
    public void showTakeOffButton(final boolean show)
    {
        final int imageID = show ? R.drawable.common_icn_takeoff : R.drawable.common_icn_landing;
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
     * Same compare-then-post approach as setEmergencyButtonEnabled, applied to the
     * take-off/landing button.
     */
    public void setTakeOffButtonEnabled(final boolean enabled)
    {
        if (takeOffButton.isEnabled() != enabled)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    takeOffButton.setEnabled(enabled);
                }
            });
        }
    }

    /**
     * Joysticks are shown when no sky controller is connected, or when co-piloting has given
     * control to this device. Later co-piloting notifications and setupViewFromDeviceController
     * change visibility again.
     */
    public void setJoystickController(ARDrone3JoystickController anJoystickController)
    {
        joystickController = anJoystickController;
        boolean showJoysticks = !isConnectedToSkyController || isCoPiloting;
        anJoystickController.setRightJoystickVisible(showJoysticks);
        anJoystickController.setLeftJoystickVisible(showJoysticks);
    }

    public void setAlertSoundPlayerListener(ARAlertSoundPlayerListener anAlertSoundPlayerListener)
    {
        alertSoundPlayerListener = anAlertSoundPlayerListener;
    }

    /**
     * The selected item index is treated as a flip-direction value, and indices above MAX's value
     * are ignored. A valid choice updates the button icon and currentFlipDirection and closes the
     * menu.
     */
    @Override
    public void arPopupMenuDidSelectItemAtIndex(ARPopupMenu popupMenu, ARPopupMenuItem item, int itemIndex)
    {
        if (popupMenu == flipPopupMenu)
        {
            if (itemIndex <= ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_MAX.getValue())
            {
                ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM direction = ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.getFromValue(itemIndex);
                showFlipButton(ARDRONE3HUD_FLIPLOOKUPTABLE.get(direction));
                currentFlipDirection = direction;
                flipPopupMenu.setVisibility(View.GONE);
                flipMenuState = eARDRONE3HUD_FLIPMENUSTATE.ARDRONE3HUD_FLIPMENUSTATE_CLOSED;
            }
        }
        else
        {
            Log.e(TAG, "Unrecognized popupMenu");
        }
    }

    /**
     * Returns null, and logs why, when the activity is not a MainARActivity or holds no
     * SkyControllerDeviceController, so callers must null-check the result.
     */
    private SkyControllerDeviceController getSkyControllerDeviceController() {
        SkyControllerDeviceController skyControllerDeviceController = null;
        if (getActivity() instanceof MainARActivity) {
            if (((MainARActivity)getActivity()).getSkyControllerDeviceController() instanceof SkyControllerDeviceController) {
                skyControllerDeviceController = (SkyControllerDeviceController)((MainARActivity)getActivity()).getSkyControllerDeviceController();
            } else {
                Log.e(TAG, "Device controller is not SkyControllerDeviceController");
            }
        } else {
            Log.e(TAG, "Activity is not MainARActivity");
        }
        return skyControllerDeviceController;
    }

    /**
     * The broadcast bundle only selects what to refresh: null refreshes every section. The values
     * always come from the controller's full dictionary, and because the key test is made on that
     * full dictionary, a section refreshes on every broadcast once its key has been stored.
     */
    @Override
    public void onSkyControllerNotificationDictionaryChanged(Bundle dictionary) {

        ARBundle parrotNotificationDictionary = null;
        if (getSkyControllerDeviceController() != null) {
            parrotNotificationDictionary = getSkyControllerDeviceController().getNotificationDictionary();
        }

        if ((parrotNotificationDictionary != null) &&
                ((dictionary == null) || parrotNotificationDictionary.containsKey("SkyControllerDeviceControllerSkyControllerStateBatteryChangedNotification")))
        {
            Bundle batteryLevelBundle = parrotNotificationDictionary.getBundle("SkyControllerDeviceControllerSkyControllerStateBatteryChangedNotification");

            if (null != batteryLevelBundle) {
                // The percentage is stored as a byte and widened to int, so stored values above
                // 127 arrive negative and are shown as 0 %.
                int batteryLevel = batteryLevelBundle.getByte("SkyControllerDeviceControllerSkyControllerStateBatteryChangedNotificationPercentKey");
                updateSkyControllerBatteryLevel(batteryLevel);
            }
        }

        if ((parrotNotificationDictionary != null) &&
                ((dictionary == null) || parrotNotificationDictionary.containsKey("SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotification")))
        {
            Bundle gpsFixBundle = parrotNotificationDictionary.getBundle("SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotification");

            if (null != gpsFixBundle)
            {
                // Only a byte equal to 1 counts as a fix; any other value marks the sky controller
                // GPS as not fixed.
                gpsSkyControllerFixed = gpsFixBundle.getByte("SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotificationFixedKey") == 1;
                updateGPSFix();
            }
        }

        if ((parrotNotificationDictionary != null) &&
                ((dictionary == null) || parrotNotificationDictionary.containsKey("SkyControllerDeviceControllerCoPilotingStatePilotingSourceNotification")))
        {
            Bundle coPilotingNotification = parrotNotificationDictionary.getBundle("SkyControllerDeviceControllerCoPilotingStatePilotingSourceNotification");

            if (null != coPilotingNotification)
            {
                // A source value of 1 means this device is piloting. The joysticks are shown and
                // the button offers to hand control back; any other value hides the joysticks.
                isCoPiloting = coPilotingNotification.getInt("SkyControllerDeviceControllerCoPilotingStatePilotingSourceNotificationSourceKey") == 1;
                Log.d(TAG, "isCoPiloting: " + isCoPiloting);
                if (isCoPiloting)
                {
                    switchCopilotButton.setBackgroundResource(R.drawable.product_0903_icn_copiloting_off);
                    if (joystickController != null) {
                        joystickController.setLeftJoystickVisible(true);
                        joystickController.setRightJoystickVisible(true);
                    }
                }
                else
                {
                    switchCopilotButton.setBackgroundResource(R.drawable.product_0903_icn_copiloting_on);
                    if (joystickController != null) {
                        joystickController.setLeftJoystickVisible(false);
                        joystickController.setRightJoystickVisible(false);
                    }
                }
            }
        }
    }

    /**
     * Unlike the sky controller handler, the key test here is made on the broadcast bundle itself,
     * so a section refreshes only when that notification is in the change set, or on a full
     * refresh with null. Values are still read from the controller's full dictionary.
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary) {
        Activity activity = getActivity();
        if (activity != null)
        {
            ARDrone3DeviceController deviceController = (ARDrone3DeviceController)((MainARActivity)activity).getDeviceController();
            if (deviceController != null)
            {
                ARBundle parrotNotificationDictionary = deviceController.getNotificationDictionary();
                if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification")))
                {
                    Bundle flyNotification = parrotNotificationDictionary.getBundle("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification");
                    if (flyNotification != null)
                    {
                        // A missing state key defaults to MAX, which matches no case below, so the
                        // buttons are left as they are.
                        int flyingStateInt = flyNotification.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey", ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX.getValue());
                        ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyingState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyingStateInt);

                        // In emergency the emergency button is disabled and take-off offered; when
                        // landed or landing, emergency is enabled and take-off offered; when
                        // taking off, hovering or flying, the landing icon is shown. The
                        // take-off/landing button is re-enabled in every known state.
                        switch(flyingState)
                        {
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY:
                                setEmergencyButtonEnabled(false);
                                showTakeOffButton(true);
                                setTakeOffButtonEnabled(true);
                                break;
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDING:
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED:
                                setEmergencyButtonEnabled(true);
                                showTakeOffButton(true);
                                setTakeOffButtonEnabled(true);
                                break;
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_TAKINGOFF:
                                // Counts each reported transition into taking off, per product, in
                                // private shared preferences.
                                registerFacebookEvent("TakeOff");
                                setEmergencyButtonEnabled(true);
                                showTakeOffButton(false);
                                setTakeOffButtonEnabled(true);
                                break;
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_HOVERING:
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_FLYING:
                                setEmergencyButtonEnabled(true);
                                showTakeOffButton(false);
                                setTakeOffButtonEnabled(true);
                                break;
                            default:
                                break;
                        }
                    }
                }

                if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotification")))
                {
                    Bundle gpsFixNotification = parrotNotificationDictionary.getBundle("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotification");

                    if (gpsFixNotification != null)
                    {

                        // A missing fixed key defaults to 0, so the drone is treated as not fixed
                        // unless the stored byte is exactly 1.
                        gpsDroneFixed = gpsFixNotification.getByte("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotificationFixedKey", (byte) 0) == 1;
                        updateGPSFix();
                    }
                }

                if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotification")))
                {
                    Bundle returnHomeNotification = parrotNotificationDictionary.getBundle("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotification");

                    if (returnHomeNotification != null)
                    {
                        // Bundle.getInt returns 0 when the key is absent, and that value is still
                        // converted to a status and applied.
                        int returnHomeStatusInt = returnHomeNotification.getInt("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotificationStateKey");
                        updateReturnHomeStatus(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM.getFromValue(returnHomeStatusInt));
                    }
                }
            }
        }
    }

    /**
     * The field is written on the calling thread before posting, and the runnable reads it when it
     * runs, so if several updates queue up each run applies the latest status. PENDING,
     * UNAVAILABLE and unknown values leave the button disabled.
     */
    private void updateReturnHomeStatus(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM status)
    {
        Log.d(TAG, "updateReturnHomeStatus: " + status);

        this.returnHomeStatus = status;

        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    switch (returnHomeStatus)
                    {
                        case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_AVAILABLE:
                            returnHomeButton.setARTheme(normalTheme);
                            returnHomeButton.setEnabled(true);
                            break;
                        case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_INPROGRESS:
                            returnHomeButton.setARTheme(returnHomeInProgressTheme);
                            returnHomeButton.setEnabled(true);
                            break;
                        case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_PENDING:
                        case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_UNAVAILABLE:
                        default:
                            returnHomeButton.setARTheme(normalTheme);
                            returnHomeButton.setEnabled(false);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Recomputes both icon themes from the fix flags on the UI thread and sets a theme only when
     * the reference differs, so repeated identical fix reports do not restyle the views.
     */
    private void updateGPSFix()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ARTheme themeToApply;

                    themeToApply = gpsDroneFixed ? gpsFixedTheme : gpsNotFixedTheme;
                    if (gpsDroneImage.getARTheme() != themeToApply)
                    {
                        gpsDroneImage.setARTheme(themeToApply);
                    }

                    themeToApply = gpsSkyControllerFixed ? gpsFixedTheme : gpsNotFixedTheme;
                    if (gpsSkyControllerImage.getARTheme() != themeToApply)
                    {
                        gpsSkyControllerImage.setARTheme(themeToApply);
                    }
                }
            });
        }
    }

    /**
     * Formats the percentage with a trailing " %": 57 becomes "57 %", while 0 and any negative
     * value show "0 %". Nothing is shown if the fragment has no activity.
     */
    private void updateSkyControllerBatteryLevel(final int level) {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (level > 0) {
                        skyControllerBatteryLabel.setTextAndRefresh(level + " %");
                    } else {
                        skyControllerBatteryLabel.setTextAndRefresh("0 %");
                    }
                }
            });
        }
        else
        {
            Log.d(TAG, "Can't update battery level, because activity is null");
        }
    }

    /**
     * Shared by the five flip direction buttons. An unrecognised view id falls back to MAX, like
     * the no-flip button, and any choice updates the icon and flipDirection and closes the menu.
     */
    @Override
    public void onClick(View view)
    {
        ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM direction = ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_MAX;
        if(view.getId() == R.id.d3hud_flipleft)
        {
            direction = ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_LEFT;
        }
        else if(view.getId() == R.id.d3hud_flipright)
        {
            direction = ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_RIGHT;
        }
        else if(view.getId() == R.id.d3hud_flipfront)
        {
            direction = ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_FRONT;
        }
        else if(view.getId() == R.id.d3hud_flipback)
        {
            direction = ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_BACK;
        }
        else if(view.getId() == R.id.d3hud_noflip)
        {
            direction = ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_MAX;
        }
        showFlipButton(ARDRONE3HUD_FLIPLOOKUPTABLE.get(direction));
        flipDirection = direction;
        flipPopupMenu.setVisibility(View.GONE);
        flipMenuState = eARDRONE3HUD_FLIPMENUSTATE.ARDRONE3HUD_FLIPMENUSTATE_CLOSED;
    }

    /**
     * Disables the button before sending so it cannot be pressed twice. AVAILABLE sends
     * userRequestedReturnHome(true) and INPROGRESS sends false; any other status sends nothing,
     * and the button stays disabled until the next navigate-home notification.
     */
    private void changeReturnHomeStatus()
    {
        ARDrone3DeviceController deviceController = (ARDrone3DeviceController)((MainARActivity)getActivity()).getDeviceController();
        if (deviceController != null)
        {
            returnHomeButton.setEnabled(false);
            Log.d(TAG, "changeReturnHomeStatus " + returnHomeStatus);

            switch(returnHomeStatus)
            {
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_AVAILABLE:
                    deviceController.userRequestedReturnHome(true);
                    break;
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_INPROGRESS:
                    deviceController.userRequestedReturnHome(false);
                    break;
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_PENDING:
                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_UNAVAILABLE:
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the main looper, not a separate thread. Each pass copies a stored string into its
     * label only when the text differs, then reschedules itself every TIME_UPDATE_UI ms while an
     * activity is attached and not finishing.
     */
    private void startUIUpdaterThread() {
        uiUpdaterRunnable = new Runnable() {
            @Override
            public void run() {
                if (!altitudeLabel.getText().equals(altitudeString)) {
                    altitudeLabel.setTextAndRefresh(altitudeString);
                }

                if (!speedLabel.getText().equals(speedString)) {
                    speedLabel.setTextAndRefresh(speedString);
                }

                if (!distanceLabel.getText().equals(distanceString)) {
                    distanceLabel.setTextAndRefresh(distanceString);
                }

                if (getActivity() != null && !getActivity().isFinishing()) {
                    uiUpdaterHandler.postDelayed(uiUpdaterRunnable, TIME_UPDATE_UI);
                }
            }
        };
        // Posted once immediately; later runs are chained by the runnable itself.
        uiUpdaterHandler.post(uiUpdaterRunnable);
    }
    private void stopUIUpdaterThread() {
        // Removes only the runnable created by the latest start, which is also the one that
        // reschedules itself, so pausing stops the chain.
        uiUpdaterHandler.removeCallbacks(uiUpdaterRunnable);
    }

    /**
     * Only formats and stores the text; the label changes on the next UI updater pass, so these
     * callbacks never touch views directly.
     */
    @Override
    public void onDroneSpeedChanged(float speed) {
        speedString = metricsServant.formatSpeedString(getResources(), speed);
    }

    @Override
    public void onDroneAltitudeChanged(float alt) {
        altitudeString = metricsServant.formatAltitudeString(getResources(), alt);
    }

    @Override
    public void onDistanceToDroneChanged(float distance) {
        // The limit check runs before the string is stored and receives the distance image and
        // label plus the alert listener, which may be null.
        flightCylinderHelper.checkChangeDistanceLimits(getActivity(), distanceImage, distanceLabel, alertSoundPlayerListener, distance);
        distanceString = metricsServant.formatDistanceString(getResources(), distance);
    }

    private enum eARDRONE3HUD_FLIPMENUSTATE
    {
        ARDRONE3HUD_FLIPMENUSTATE_CLOSED,
        ARDRONE3HUD_FLIPMENUSTATE_OPENED,
    }

    /**
     * Only remembers the location; it is used at the next take-off request and saved with the
     * instance state.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    /**
     * Host-side receiver for the follow-me and map buttons. onFollowMeButtonPressed gets 1 for
     * checked and 0 for unchecked.
     */
    public static interface ARDrone3LayerDelegate
    {
        void onFollowMeButtonPressed(int newState);
        void onSwitchMapButtonPressed();
    }

    /**
     * Increments a per-product counter in private shared preferences. The key is the product name
     * with spaces removed followed by the event key, so a name "A B" with "TakeOff" gives
     * "ABTakeOff"; the first occurrence stores 1, and commit writes synchronously.
     */
    private void registerFacebookEvent(String anEventKey)
    {
        SharedPreferences pref = getActivity().getSharedPreferences("FACEBOOK_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String product =  ARDiscoveryService.getProductName(this.product).replaceAll(" ", "");
        String eventKey = product + anEventKey;

        int val = pref.getInt(eventKey, -1);

        if (val == -1)
        {
            pref.edit().putInt(eventKey, 1).commit();
        }
        else
        {
            val++;
            pref.edit().putInt(eventKey, val).commit();
        }

        Log.d(TAG, "after registerFacebookEvent : "+eventKey+":"+pref.getInt(eventKey, -1));
    }

    /**
     * Switches the HUD between sky controller mode and direct mode. With a sky controller the
     * battery, GPS and co-pilot controls are shown and the joysticks hidden; without one the
     * co-pilot button is gone and the joysticks are shown. The joysticks are only touched if
     * setJoystickController already ran.
     */
    private void setupViewFromDeviceController() {

        if (isConnectedToSkyController) {

            skyControllerBatteryImage.setVisibility(View.VISIBLE);
            gpsSkyControllerImage.setVisibility(View.VISIBLE);

            // Shows "0 %" until a battery notification reports the real level.
            updateSkyControllerBatteryLevel(0);

            switchCopilotButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    SkyControllerDeviceController skyControllerDeviceController = (SkyControllerDeviceController) ((MainARActivity) getARActivity()).getSkyControllerDeviceController();
                    if (skyControllerDeviceController != null) {
                        // toggle the piloting source between the SkyController and this device
                        if (isCoPiloting) {
                            skyControllerDeviceController.userRequestPilotingFromSource(ARCOMMANDS_SKYCONTROLLER_COPILOTING_SETPILOTINGSOURCE_SOURCE_ENUM.ARCOMMANDS_SKYCONTROLLER_COPILOTING_SETPILOTINGSOURCE_SOURCE_SKYCONTROLLER);
                        } else {
                            skyControllerDeviceController.userRequestPilotingFromSource(ARCOMMANDS_SKYCONTROLLER_COPILOTING_SETPILOTINGSOURCE_SOURCE_ENUM.ARCOMMANDS_SKYCONTROLLER_COPILOTING_SETPILOTINGSOURCE_SOURCE_CONTROLLER);
                        }
                    }
                }
            });

            // The joysticks stay hidden until a co-piloting notification reports that this device
            // is the piloting source.
            if (joystickController != null) {
                joystickController.setRightJoystickVisible(false);
                joystickController.setLeftJoystickVisible(false);
            }

            switchCopilotButton.setVisibility(View.VISIBLE);
        } else {
            switchCopilotButton.setVisibility(View.GONE);
            if (joystickController != null) {
                joystickController.setRightJoystickVisible(true);
                joystickController.setLeftJoystickVisible(true);
            }
        }
    }

    /**
     * A newly connected controller may add or remove the sky controller, so the layout is rebuilt
     * only when that presence changed. Both handlers are then called with null to refresh every
     * section from the new controllers' dictionaries.
     */
    @Override
    public void onDeviceControllerConnected()
    {
        Activity activity = getActivity();
        if(activity instanceof MainARActivity)
        {
            boolean connectedToSkyController = ((MainARActivity)activity).getSkyControllerDeviceController() != null;
            if (connectedToSkyController != isConnectedToSkyController) {
                isConnectedToSkyController = connectedToSkyController;
                setupViewFromDeviceController();
            }
            onNotificationDictionaryChanged(null);
            onSkyControllerNotificationDictionaryChanged(null);
        }
    }

    /**
     * Read when the calibration dialog opens the calibration fragment, and saved with the instance
     * state.
     */
    public void setCalibrationStateListenerTag(String calibrationStateListenerTag) {
        this.calibrationStateListenerTag = calibrationStateListenerTag;
    }
}
