/*
 * Runs the minidrone piloting screen as a fragment that coordinates sibling fragments owned by its
 * parent: the generic HUD, the joystick controller, an optional light controller and the camera
 * background. These are handed in through setters and found again by tag after recreation. Drone
 * state arrives as notification-dictionary broadcasts that name the keys that changed, and
 * onNotificationDictionaryChanged refreshes only those parts, or all of them when it is called
 * with null at view creation. Button presses and generic HUD callbacks become requests to the
 * MiniDroneDeviceController of the MainARActivity, and piloting commands are switched off whenever
 * the screen stops or is hidden. Piloting settings are read from shared preferences and pushed to
 * the joystick and background fragments each time they change.
 */
package com.renrinix.freeflight3.device.minidrone;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_MINIDRONE_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.MiniDroneDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.controller.recordcontrollers.ARMediaRecordController;
import com.renrinix.controller.recordcontrollers.MiniDronePhotoRecordController;
import com.renrinix.freeflight3.device.AccessoryController;
import com.renrinix.freeflight3.device.DeviceInitAlertLifecycleManager;
import com.renrinix.freeflight3.generic.ARGenericHUD;
import com.renrinix.freeflight3.generic.ARGenericHUDListener;
import com.renrinix.freeflight3.generic.ARLightController;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.MinidronePilotingSettings;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.popupmenu.ARPopupMenu;
import com.renrinix.freeflight3.popupmenu.ARPopupMenuItem;
import com.renrinix.freeflight3.popupmenu.ARPopupMenuListener;
import com.renrinix.freeflight3.settings.minidrone.MiniDronePilotingModeSettingsPage;
import com.renrinix.freeflight3.settings.minidrone.MiniDronePilotingSettingsListener;
import com.renrinix.freeflight3.settings.minidrone.MiniDroneSettingsViewPager;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.MultiFragmentController;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Piloting screen of a minidrone: take-off/land, emergency and the flip direction, the drone's
 * battery, alerts and photos through the generic HUD, and the piloting settings applied to the
 * joystick controller and the background (phone camera) fragment.
 */
public class MiniDroneHUD extends ARFragment implements ARGenericHUDListener, NotificationDictionaryReceiverDelegate, MiniDronePilotingSettingsListener, ARPopupMenuListener,
        ARMediaRecordController.ARMediaRecordControllerDelegate, MiniDroneHUDBackground.IListener, DeviceInitAlertLifecycleManager.DeviceInitAlertLifecycleManagerListener {
    /**
     * Argument key for the product's int value, written by newInstance and turned back into the
     * enum with getFromValue in onCreateView.
     */
    private static final String PRODUCT_ARG = "PRODUCT_ARG";
    /**
     * Saved-state keys for the four sibling tags; only the tags are saved, and the fragments
     * themselves are looked up again by tag after recreation.
     */
    private static final String GENERIC_HUD_TAG = "GENERIC_HUD_TAG";
    private static final String JOYSTICK_CONTROLLER_TAG = "JOYSTICK_CONTROLLER_TAG";
    private static final String LIGHT_CONTROLLER_TAG = "LIGHT_CONTROLLER_TAG";
    private static final String BACKGROUND_FRAGMENT_TAG = "BACKGROUND_FRAGMENT_TAG";

    /** Flip menu order: index i selects FLIP_DIRECTIONS[i], the last entry turns flips off. */
    private static final ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM[] FLIP_DIRECTIONS = {
            ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_FRONT,
            ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_BACK,
            ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_RIGHT,
            ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_LEFT,
            ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_MAX};
    /**
     * Icons are added to the flip menu in this order, so icon i sits at menu index i and selects
     * FLIP_DIRECTIONS[i]; both arrays must keep the same length (five) and the same order.
     */
    private static final int[] FLIP_ICONS = {R.drawable.common_icn_flip_front, R.drawable.common_icn_flip_back,
            R.drawable.common_icn_flip_right, R.drawable.common_icn_flip_left, R.drawable.common_icn_noflip};

    /**
     * Default product, replaced in onCreateView when the PRODUCT_ARG argument is present.
     */
    private ARDISCOVERY_PRODUCT_ENUM mProduct = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE;
    /**
     * Stays MAX until a product-model notification arrives; it decides which settings pages open,
     * because an Evo model gets one extra page.
     */
    private ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM currentDeviceModel = ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM.ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_MAX;
    /**
     * Starts as LANDED so that, before any flying-state notification, the take-off button requests
     * take-off.
     */
    private ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyingState = ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED;

    /**
     * Sibling fragments are set through the setters before the view is built, or found again by
     * their tags after recreation; any of them may be null, so every use checks first.
     */
    private ARGenericHUD genericHUD;
    private String genericHUDTag;
    private MiniDroneJoystickController joystickController;
    private String joystickControllerTag;
    private ARLightController lightController;
    private String lightControllerTag;
    private MiniDroneHUDBackground backgroundFragment;
    private String backgroundFragmentTag;

    private ARButton takeOffButton;
    private ARPopupMenu flipMenu;
    /**
     * Registered at the end of onCreateView and unregistered in onDestroyView, so broadcasts only
     * reach a HUD that has a view.
     */
    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    private AccessoryController accessoryController;
    /**
     * Both are created only when a minidrone controller exists at view creation, so the callbacks
     * and onDestroyView check them for null.
     */
    private DeviceInitAlertLifecycleManager initAlertManager;
    private MiniDronePhotoRecordController photoRecordController;
    /**
     * Set when this screen asks for a photo and cleared by the first later picture-state
     * notification with a non-zero state, so picture states not requested here do not trigger the
     * HUD's photo feedback.
     */
    private boolean pictureRequested;

    /**
     * The product is stored as its int value in the arguments so that it survives fragment
     * recreation.
     */
    public static MiniDroneHUD newInstance(ARDISCOVERY_PRODUCT_ENUM product) {
        MiniDroneHUD hud = new MiniDroneHUD();
        Bundle bdl = new Bundle();
        bdl.putInt(PRODUCT_ARG, product.getValue());
        hud.setArguments(bdl);
        return hud;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A tag is null if its setter was never called; the light controller tag is null whenever
        // there is no light controller.
        outState.putString(GENERIC_HUD_TAG, genericHUDTag);
        outState.putString(JOYSTICK_CONTROLLER_TAG, joystickControllerTag);
        outState.putString(LIGHT_CONTROLLER_TAG, lightControllerTag);
        outState.putString(BACKGROUND_FRAGMENT_TAG, backgroundFragmentTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.minidronehud, container, false);

        // The setters are not called again on recreation, so the tags come back from the saved
        // state and the sibling fragments are looked up by them.
        if (savedInstanceState != null) {
            // The sibling fragments live in the parent's child fragment manager, under the tags
            // ARPiloting gave.
            genericHUDTag = savedInstanceState.getString(GENERIC_HUD_TAG);
            joystickControllerTag = savedInstanceState.getString(JOYSTICK_CONTROLLER_TAG);
            lightControllerTag = savedInstanceState.getString(LIGHT_CONTROLLER_TAG);
            backgroundFragmentTag = savedInstanceState.getString(BACKGROUND_FRAGMENT_TAG);
            // Requires a parent fragment, because the sibling fragments are registered under the
            // parent rather than under this HUD.
            android.support.v4.app.FragmentManager fm = getParentFragment().getChildFragmentManager();
            genericHUD = (ARGenericHUD) fm.findFragmentByTag(genericHUDTag);
            joystickController = (MiniDroneJoystickController) fm.findFragmentByTag(joystickControllerTag);
            backgroundFragment = (MiniDroneHUDBackground) fm.findFragmentByTag(backgroundFragmentTag);
            // A null light tag means no light controller was set, so no lookup is done and
            // lightController stays null.
            if (lightControllerTag != null) {
                lightController = (ARLightController) fm.findFragmentByTag(lightControllerTag);
            }
        }
        if (getArguments() != null) {
            mProduct = ARDISCOVERY_PRODUCT_ENUM.getFromValue(getArguments().getInt(PRODUCT_ARG));
        }

        takeOffButton = (ARButton) view.findViewById(R.id.mdhud_takeoffbutton);
        // The request is chosen from the last reported flying state: landed, emergency and init
        // request take-off, and any other state requests landing. Nothing is sent when no
        // minidrone controller is attached.
        takeOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiniDroneDeviceController deviceController = getMiniDroneDeviceController();
                if (deviceController != null) {
                    if (isLanded(flyingState)) {
                        deviceController.userRequestedTakeOff();
                    } else {
                        deviceController.userRequestedLanding();
                    }
                }
            }
        });
        ARButton emergencyButton = (ARButton) view.findViewById(R.id.mdhud_emergencybutton);
        // The emergency request is sent whatever the flying state is; only a missing minidrone
        // controller stops it.
        emergencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiniDroneDeviceController deviceController = getMiniDroneDeviceController();
                if (deviceController != null) {
                    deviceController.userRequestedEmergency();
                }
            }
        });

        flipMenu = (ARPopupMenu) view.findViewById(R.id.mdhud_flipmenu);
        flipMenu.setARPopupMenuListener(this);
        // One item per icon, in FLIP_ICONS order, which keeps the menu index equal to the
        // FLIP_DIRECTIONS index used when an item is selected.
        for (int icon : FLIP_ICONS) {
            flipMenu.addItem(new ARPopupMenuItem(null, icon, new ARTheme()));
        }
        // The menu starts hidden; the flip button toggles it, and any selection hides it again.
        flipMenu.setVisibility(View.GONE);
        view.findViewById(R.id.mdhud_flipbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipMenu.setVisibility(flipMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        // The shared button theme is applied to the whole view tree first, and the take-off and
        // emergency themes are set afterwards, so these are the last themes those two buttons
        // receive.
        ARTheme.recursivelyApplyARTheme(view, ApplicationTheme.getPilotingButtonsTheme());
        takeOffButton.setARTheme(ApplicationTheme.getPilotingTakeoffButtonTheme());
        emergencyButton.setARTheme(ApplicationTheme.getPilotingEmergencyButtonTheme());
        // The font is applied last, to every view in the inflated tree.
        FontUtils.applyFont(getActivity(), view);

        // This is true only when the joystick was restored by tag or set before the view was
        // built. It then receives the stored piloting type and handedness, and
        // pilotingTypeSettingsChanged also updates the background and the generic HUD listener.
        if (joystickController != null) {
            pilotingTypeSettingsChanged();
            leftHandedSettingsChanged();
        }
        // The background reports phone-camera recording status back through onRecordVideoStatus.
        if (backgroundFragment != null) {
            backgroundFragment.setRecordStateListener(this);
        }

        // Requires the activity to be a MainARActivity. The accessory controller is shared with
        // the init alert manager and is also used by the accessory branch of
        // onNotificationDictionaryChanged.
        accessoryController = new AccessoryController((MainARActivity) getActivity());
        MiniDroneDeviceController deviceController = getMiniDroneDeviceController();
        if (deviceController != null) {
            // Photo requests go through this controller, which reports state changes and failures
            // back to this HUD as its delegate; onDestroyView detaches both the delegate and the
            // device controller.
            photoRecordController = new MiniDronePhotoRecordController(getActivity().getApplicationContext());
            photoRecordController.addDelegate(this);
            photoRecordController.setDeviceController(deviceController);
            initAlertManager = new DeviceInitAlertLifecycleManager(deviceController, this, accessoryController);
            initAlertManager.checkInitializeFlyingStateAndAccessory();
            // Reported only on first creation, so a recreated HUD does not announce entering
            // again; the matching false is sent when the user goes back.
            if (savedInstanceState == null) {
                deviceController.userEnteredPilotingHud(true);
            }
        }

        // A null dictionary counts every key as changed, so this pulls the controller's current
        // state into the HUD before live broadcasts start. It returns at once when no minidrone
        // controller is attached.
        onNotificationDictionaryChanged(null);
        // The receiver forwards each broadcast's dictionary to onNotificationDictionaryChanged on
        // this HUD.
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made in onCreateView, so later broadcasts no longer reach this
        // HUD once its view is gone.
        LocalBroadcastManager.getInstance(getARActivity().getApplicationContext()).unregisterReceiver(notificationDictionaryReceiver);
        if (initAlertManager != null) {
            initAlertManager.close();
        }
        if (photoRecordController != null) {
            // The photo controller drops this delegate and its device controller, so its callbacks
            // stop reaching this destroyed view.
            photoRecordController.removeFromDelegates(this);
            photoRecordController.setDeviceController(null);
        }
    }

    @Override
    public void onStop() {
        // Commands are released on every stop, whatever the fragment's visibility.
        stopPiloting();
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only hiding releases commands; showing the HUD again does not switch them back on here.
        if (hidden) {
            stopPiloting();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed and handled like the HUD's own back button, including leaving
        // the piloting screen.
        ARGenericHUDListenerDidAskForBack();
        return true;
    }

    /** Releases the piloting commands, so a hidden HUD does not keep the drone moving. */
    private void stopPiloting() {
        MiniDroneDeviceController deviceController = getMiniDroneDeviceController();
        if (deviceController != null) {
            deviceController.userCommandsActivationChanged(false);
        }
    }

    /**
     * Returns null when the fragment is detached, when the activity is not a MainARActivity, or
     * when the connected controller is of another kind; every caller checks for null.
     */
    private MiniDroneDeviceController getMiniDroneDeviceController() {
        if (getActivity() instanceof MainARActivity) {
            DeviceController dc = ((MainARActivity) getActivity()).getDeviceController();
            if (dc instanceof MiniDroneDeviceController) {
                return (MiniDroneDeviceController) dc;
            }
        }
        return null;
    }

    /**
     * Emergency and init count as landed, so in those states the button label shows take-off and a
     * press requests take-off.
     */
    private static boolean isLanded(ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM state) {
        return state == ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED
                || state == ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY
                || state == ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_INIT;
    }

    /**
     * The runnable is dropped when the fragment has no activity, for example when a broadcast
     * arrives after detach.
     */
    private void runOnUiThread(Runnable runnable) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    /**
     * Example: with a null dictionary every key returns true, giving a full refresh; with a
     * dictionary that holds only the battery key, only the battery branch runs.
     */
    private static boolean changed(Bundle dictionary, String key) {
        return dictionary == null || dictionary.containsKey(key);
    }

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary) {
        // The isAdded check guards the getString calls below, which need an attached fragment.
        MiniDroneDeviceController deviceController = getMiniDroneDeviceController();
        if (deviceController == null || !isAdded()) {
            return;
        }
        // The broadcast dictionary only says which keys changed; the values are always read from
        // the controller's own dictionary.
        ARBundle droneMsgs = deviceController.getNotificationDictionary();

        if (changed(dictionary, "DeviceControllerCommonStateBatteryStateChangedNotification")) {
            Bundle battery = droneMsgs.getBundle("DeviceControllerCommonStateBatteryStateChangedNotification");
            if (battery != null && genericHUD != null) {
                // A missing percent key shows as 0.
                genericHUD.setBatteryLevel(battery.getByte("DeviceControllerCommonStateBatteryStateChangedNotificationPercentKey", (byte) 0));
            }
        }

        if (changed(dictionary, "MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotification")) {
            Bundle flying = droneMsgs.getBundle("MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotification");
            if (flying != null) {
                // The state is stored before the label is chosen, so the next button press already
                // uses the new state.
                flyingState = ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flying.getInt("MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotificationStateKey"));
                // The label is resolved on the calling thread; only the setText call is posted to
                // the UI thread.
                final String label = getString(isLanded(flyingState) ? R.string.mdhud_takeoff : R.string.mdhud_land);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        takeOffButton.setText(label);
                    }
                });
                if (backgroundFragment != null) {
                    // The background receives every new flying state, whether or not the label
                    // changed.
                    backgroundFragment.onFlyingStateChanged(flyingState);
                }
            }
        }

        if (changed(dictionary, "MiniDroneDeviceControllerPilotingStateAlertStateChangedNotification")) {
            Bundle alert = droneMsgs.getBundle("MiniDroneDeviceControllerPilotingStateAlertStateChangedNotification");
            if (alert != null && genericHUD != null) {
                String message = null;
                // Each listed alert state maps to one string resource, and all of them share the
                // ALERT_GENERAL alert id.
                switch (ARCOMMANDS_MINIDRONE_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.getFromValue(alert.getInt("MiniDroneDeviceControllerPilotingStateAlertStateChangedNotificationStateKey"))) {
                    case ARCOMMANDS_MINIDRONE_PILOTINGSTATE_ALERTSTATECHANGED_STATE_USER:
                        message = getString(R.string.PI100003);
                        break;
                    case ARCOMMANDS_MINIDRONE_PILOTINGSTATE_ALERTSTATECHANGED_STATE_CUT_OUT:
                        message = getString(R.string.PI100004);
                        break;
                    case ARCOMMANDS_MINIDRONE_PILOTINGSTATE_ALERTSTATECHANGED_STATE_CRITICAL_BATTERY:
                        message = getString(R.string.PI100005);
                        break;
                    case ARCOMMANDS_MINIDRONE_PILOTINGSTATE_ALERTSTATECHANGED_STATE_LOW_BATTERY:
                        message = getString(R.string.PI100006);
                        break;
                    case ARCOMMANDS_MINIDRONE_PILOTINGSTATE_ALERTSTATECHANGED_STATE_NONE:
                        // An empty message clears the alert on screen.
                        message = "";
                        break;
                    default:
                        break;
                }
                genericHUD.displayAlertMessage(message, ARGenericHUD.ALERT_GENERAL);
            }
        }

        if (changed(dictionary, "MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotification")) {
            // The dictionary != null test skips this branch during the full refresh at creation,
            // so a stale picture state never counts as the answer to a request.
            Bundle picture = droneMsgs.getBundle("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotification");
            // Only an answer to this screen's request counts: 1 means the picture was taken.
            if (picture != null && dictionary != null && pictureRequested
                    && picture.getByte("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotificationStateKey") != 0) {
                // The flag is cleared first, so a later picture state without a new request is
                // ignored.
                pictureRequested = false;
                if (genericHUD != null) {
                    genericHUD.setLastMediaMassStorageId(picture.getByte("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotificationMassStorageIdKey"));
                    genericHUD.onPictureTaken();
                }
            }
        }

        if (changed(dictionary, "DeviceControllerCommonStateProductModelNotification")) {
            Bundle model = droneMsgs.getBundle("DeviceControllerCommonStateProductModelNotification");
            if (model != null) {
                // Only stored for the settings pager; nothing is redrawn here.
                currentDeviceModel = ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM.getFromValue(model.getInt("DeviceControllerCommonStateProductModelNotificationModelKey"));
            }
        }

        if (changed(dictionary, "DeviceControllerAccessoryStateAccessoryConfigChangedNotification")) {
            Bundle config = droneMsgs.getBundle("DeviceControllerAccessoryStateAccessoryConfigChangedNotification");
            if (config != null) {
                // At creation the init manager shows the configuration popup once the drone is
                // ready; later changes may show it at once.
                accessoryTypeSettingsChanged(accessoryController.onAccessoryStateAccessoryConfigChanged(config, dictionary != null));
            }
        }

        // Runs only when a light controller was set; the headlight intensity bundle is passed to
        // it unchanged.
        if (lightController != null && changed(dictionary, "DeviceControllerHeadlightsStateIntensityChangedNotification")) {
            lightController.updateHeadLightsIntensity(droneMsgs.getBundle("DeviceControllerHeadlightsStateIntensityChangedNotification"));
        }
    }

    // Flip menu

    @Override
    public void arPopupMenuDidSelectItemAtIndex(ARPopupMenu popupMenu, ARPopupMenuItem item, int index) {
        // Out-of-range indexes are ignored. Example: picking the third icon gives index 2, which
        // sets FLIP_DIRECTIONS[2], the right flip.
        if (joystickController != null && index >= 0 && index < FLIP_DIRECTIONS.length) {
            joystickController.setFlipDirection(FLIP_DIRECTIONS[index]);
        }
        // The menu closes after any selection, whether or not a direction was set.
        flipMenu.setVisibility(View.GONE);
    }

    // Photo

    @Override
    public void onARMediaRecordControllerStateChange(ARMediaRecordController controller, final ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE state) {
        if (genericHUD != null) {
            // The photo button is disabled only while the record controller reports BUSY; every
            // other state enables it.
            genericHUD.setEnablePhoto(state != ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_BUSY);
        }
    }

    @Override
    public void onARMediaRecordControllerFailed(ARMediaRecordController controller, ARMediaRecordController.eARMEDIACONTROLLER_ERROR error) {
        // The getString call below needs an attached fragment, and the alert needs the generic
        // HUD.
        if (genericHUD == null || !isAdded()) {
            return;
        }
        int message;
        switch (error) {
            // Not-ready and in-progress share one message; any error not listed falls back to
            // PI100001.
            case ARMEDIARECORDCONTROLLER_ERROR_NOTREADY:
            case ARMEDIARECORDCONTROLLER_ERROR_INPROGRESS:
                message = R.string.PI100013;
                break;
            case ARMEDIARECORDCONTROLLER_ERROR_LOWBATTERY:
                message = R.string.PI100014;
                break;
            case ARMEDIARECORDCONTROLLER_ERROR_NOSTORAGEMEDIA:
                message = R.string.PI100015;
                break;
            case ARMEDIARECORDCONTROLLER_ERROR_STORAGEMEDIAFULL:
                message = R.string.PI100016;
                break;
            default:
                message = R.string.PI100001;
                break;
        }
        // Shown as a temporary alert, separate from the id-based alerts set with
        // displayAlertMessage.
        genericHUD.startDisplayTemporaryAlert(getString(message));
    }

    // Phone camera recording (joypad mode)

    @Override
    public void onRecordVideoStatus(boolean isRecording) {
        // The start or finish feedback comes first, then the recording flag is set; DidAskForBack
        // later reads this flag to close a recording still in progress.
        if (genericHUD != null) {
            if (isRecording) {
                genericHUD.onVideoStarted();
            } else {
                genericHUD.onVideoRecorded();
            }
            genericHUD.setRecordingInProgress(isRecording);
        }
    }

    // Start-up of the drone

    @Override
    public void onDeviceNeedInit() {
        // R.string.mdhud_init serves as the alert id, so onDeviceReady can clear exactly this
        // alert with an empty message.
        if (genericHUD != null && isAdded()) {
            genericHUD.displayAlertMessage(getString(R.string.mdhud_init), R.string.mdhud_init);
        }
    }

    @Override
    public void onDeviceReady() {
        if (genericHUD != null) {
            genericHUD.displayAlertMessage("", R.string.mdhud_init);
        }
    }

    // Generic HUD

    @Override
    public boolean ARGenericHUDListenerShouldDisplayPhoto() {
        return true;
    }

    /** Videos are recorded by the phone's camera, shown only in joypad mode with the preview on. */
    @Override
    public boolean ARGenericHUDListenerShouldDisplayRecord() {
        return getPilotingType() == MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_JOYPAD
                && MiniDronePilotingModeSettingsPage.isCameraPreviewEnabled();
    }

    @Override
    public boolean ARGenericHUDListenerShouldDisplaySettings() {
        return true;
    }

    @Override
    public boolean ARGenericHUDListenerShouldDisplayBack() {
        return true;
    }

    @Override
    public boolean ARGenericHUDListenerShouldDisplayBattery() {
        return true;
    }

    @Override
    public boolean ARGenericHUDListenerShouldDisplayBottomBar() {
        return true;
    }

    @Override
    public void ARGenericHUDListenerDidAskForPhoto() {
        // Nothing happens when no minidrone controller existed at view creation. The flag is set
        // before startRecording, so a picture-state notification that answers this request is
        // recognised.
        if (photoRecordController != null) {
            pictureRequested = true;
            photoRecordController.startRecording();
        }
    }

    @Override
    public void ARGenericHUDListenerDidAskForRecord() {
        // Video is taken by the background fragment's phone camera, and its status comes back
        // through onRecordVideoStatus.
        if (backgroundFragment != null) {
            backgroundFragment.recordVideo();
        }
    }

    @Override
    public void ARGenericHUDListenerDidAskForSettings() {
        // Built from the last reported model; before any model notification it receives MAX.
        MiniDroneSettingsViewPager settingsViewPager = MiniDroneSettingsViewPager.newInstance(currentDeviceModel);
        // The pager is given this HUD's tag within the parent controller.
        settingsViewPager.setMiniDroneFragmentTag(getMfcTag());

        // One title per page, in the pager's page order.
        Resources res = getResources();
        ArrayList<String> titles = new ArrayList<String>();
        titles.add(res.getString(R.string.PI001000).toUpperCase(Locale.getDefault()));
        titles.add(res.getString(R.string.mdhud_settings_piloting_mode).toUpperCase(Locale.getDefault()));
        titles.add(res.getString(R.string.PI002000).toUpperCase(Locale.getDefault()));
        // Example: a non-Evo model gets five titles, while an Evo model gets six, with the extra
        // title in fourth place.
        if (ARProductUtils.isEvo(currentDeviceModel)) {
            titles.add(res.getString(R.string.PI190008).toUpperCase(Locale.getDefault()));
        }
        titles.add(res.getString(R.string.PI003000).toUpperCase(Locale.getDefault()));
        titles.add(res.getString(R.string.PI004000).toUpperCase(Locale.getDefault()));
        settingsViewPager.setPageTitles(titles);

        // Requires the parent fragment to be a MultiFragmentController. The pager is inserted
        // first, then the HUD's siblings and this HUD itself (through getMfcTag()) are hidden.
        MultiFragmentController mfc = (MultiFragmentController) getParentFragment();
        mfc.insertFragment(settingsViewPager);
        mfc.hideFragmentWithTag(joystickControllerTag);
        mfc.hideFragmentWithTag(genericHUDTag);
        mfc.hideFragmentWithTag(getMfcTag());
        // The light controller is hidden only when one was set.
        if (lightControllerTag != null) {
            mfc.hideFragmentWithTag(lightControllerTag);
        }
    }

    @Override
    public void ARGenericHUDListenerDidAskForBack() {
        if (genericHUD != null) {
            // A recording still in progress gets its finish feedback before the last media state
            // is saved.
            if (genericHUD.isRecordingInProgress()) {
                genericHUD.onVideoRecorded();
            }
            genericHUD.saveLastMediaSavedState();
        }
        if (backgroundFragment != null) {
            // The background is prepared to stop its executor before the screen is left.
            backgroundFragment.readyToStopExecutor();
        }
        MiniDroneDeviceController deviceController = getMiniDroneDeviceController();
        if (deviceController != null) {
            // Matches the true sent at first creation, so the controller knows the piloting screen
            // was left.
            deviceController.userEnteredPilotingHud(false);
        }
        ((MainARActivity) getActivity()).displayDefaultWelcome();
    }

    // Settings

    private MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE getPilotingType() {
        // Settings are read from the shared minidrone preferences on every call, so a change takes
        // effect the next time this runs.
        SharedPreferences pref = ARApplication.getAppContext().getSharedPreferences(MinidronePilotingSettings.MINIDRONE_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // The stored value is an enum ordinal; when nothing is stored, the default type's ordinal
        // is used.
        int index = pref.getInt(MinidronePilotingSettings.MINIDRONE_PILOTING_TYPE_KEY, MinidronePilotingSettings.MINIDRONE_PILOTING_DEFAULT_TYPE.ordinal());
        // Example: if values() held three constants ending with MAX, stored values 0 and 1 select
        // a type, while 2 or -1 give the default.
        MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE[] types = MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.values();
        // A stored index outside the real types (MAX included) falls back to the default type.
        return (index >= 0 && index < types.length - 1) ? types[index] : MinidronePilotingSettings.MINIDRONE_PILOTING_DEFAULT_TYPE;
    }

    @Override
    public void pilotingTypeSettingsChanged() {
        // The joystick receives the full type, while the background is only told whether the type
        // is joypad.
        MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE type = getPilotingType();
        if (joystickController != null) {
            joystickController.setPilotingControllerType(type);
        }
        if (backgroundFragment != null) {
            backgroundFragment.onJoypadModeChanged(type == MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_JOYPAD);
        }
        // Called because the record button's visibility depends on the piloting type as well as on
        // the preview setting.
        videoPreviewEnabledSettingsChanged();
    }

    @Override
    public void leftHandedSettingsChanged() {
        SharedPreferences pref = ARApplication.getAppContext().getSharedPreferences(MinidronePilotingSettings.MINIDRONE_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (joystickController != null) {
            // When the preference is unset, left-handed mode is off.
            joystickController.setLeftHandedMode(pref.getBoolean("MINIDRONE_PILOTING_LEFTHANDNESS_KEY", false));
        }
    }

    /** The record button depends on the piloting type and the preview: the generic HUD asks again. */
    @Override
    public void videoPreviewEnabledSettingsChanged() {
        if (genericHUD != null) {
            genericHUD.setGenericListener(this);
        }
    }

    @Override
    public void accessoryTypeSettingsChanged(ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM accessory) {
        // The accessory goes to both the joystick and the background; the notification handler
        // passes the value returned by the accessory controller.
        if (joystickController != null) {
            joystickController.setAccessoryType(accessory);
        }
        if (backgroundFragment != null) {
            backgroundFragment.accessoryTypeSettingsChanged(accessory);
        }
    }

    /**
     * The setters wire in the sibling fragments before the view is built; after recreation the
     * fields come from the saved tags instead.
     */
    public void setGenericHUD(ARGenericHUD hud) {
        this.genericHUD = hud;
    }

    /**
     * Tags must be set so they can be saved, used for lookup after recreation, and used to hide
     * the siblings when the settings open.
     */
    public void setGenericHUDTag(String tag) {
        this.genericHUDTag = tag;
    }

    public void setJoystickController(MiniDroneJoystickController ctrl) {
        this.joystickController = ctrl;
    }

    public void setJoystickControllerTag(String tag) {
        this.joystickControllerTag = tag;
    }

    /**
     * Optional: when it is never set, the light branches in the notification handler and the
     * settings flow are skipped.
     */
    public void setLightController(ARLightController ctrl) {
        this.lightController = ctrl;
    }

    public void setLightControllerTag(String tag) {
        this.lightControllerTag = tag;
    }

    public void setBackgroundFragment(MiniDroneHUDBackground fragment) {
        this.backgroundFragment = fragment;
    }

    public void setBackfroundFragmentTag(String tag) {
        this.backgroundFragmentTag = tag;
    }
}
