/*
 * Runs the application's main screen when a drone or SkyController is connected. It ties together
 * connection management, the navigation menus, input devices, in-app billing, firmware alerts and,
 * when DeviceUtils.isSkycontroller() is true, the LEDs, alert sounds and router service.
 * ConnectionManager hands controllers in through setDeviceController and reports changes through
 * deviceDidConnect and deviceDidDisconnect, which keep MainNavigationController, LocationPolicy
 * and LastConnectedDrone in step. Drone state arrives as notification dictionaries over local
 * broadcasts and drives the LEDs, firmware checks and the storage menu. Key and motion events pass
 * through button-combination tracking, the center fragment, a gamepad listener and then
 * SkyController-specific swallowing rules.
 */
package com.renrinix.freeflight3.menusmanager;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_ANTIFLICKERING_ELECTRICFREQUENCY_FREQUENCY_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_FAMILY_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryConnection;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceBLEService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceNetService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARActivity;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.armedia.ARMediaManager;
import com.renrinix.arsdk.arrouter.ARRouter;
import com.renrinix.arsdk.arrouter.ARSkyControllerConfig;
import com.renrinix.arsdk.arrouter.ARWifiHelper;
import com.renrinix.arsdk.arrouter.GamepadModeController;
import com.renrinix.arsdk.arrouter.LedsDriver;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.DEVICE_CONTROLER_STATE_ENUM;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.controller.devicecontrollers.MiniDroneDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.controller.devicecontrollers.SkyControllerDeviceController;
import com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.ARInAppPurchase.util.Base64;
import com.renrinix.freeflight3.ARInAppPurchase.util.Base64DecoderException;
import com.renrinix.freeflight3.ARInAppPurchase.util.IabHelper;
import com.renrinix.freeflight3.ARInAppPurchase.util.IabResult;
import com.renrinix.freeflight3.ARInAppPurchase.util.Inventory;
import com.renrinix.freeflight3.ARInAppPurchase.util.Purchase;
import com.renrinix.freeflight3.RemoteController;
import com.renrinix.freeflight3.arutils.R;
import com.renrinix.freeflight3.ephemeris.EphemerisDownloaderService;
import com.renrinix.freeflight3.graphics.JapanSummitDialog;
import com.renrinix.freeflight3.informations.LastConnectedDrone;
import com.renrinix.freeflight3.location.LocationPolicy;
import com.renrinix.freeflight3.location.SmartLocationManager;
import com.renrinix.freeflight3.macgyver.ARMacgyverUploadService;
import com.renrinix.freeflight3.utils.ARMapping;
import com.renrinix.freeflight3.utils.ARNetworkStatusReceiver;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.AlertSoundUtils;
import com.renrinix.freeflight3.utils.DataCollectionUtils;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.ElectricFrequencyResolver;
import com.renrinix.freeflight3.utils.ElectricFrequencyResolverService;
import com.renrinix.freeflight3.utils.FirmwareVersionChecker;
import com.renrinix.freeflight3.utils.FirmwareVersionCheckerService;
import com.renrinix.freeflight3.utils.GamePadInputDeviceState;
import com.renrinix.freeflight3.utils.GenericInputDeviceState;
import com.renrinix.freeflight3.utils.InAppPurchaseListener;
import com.renrinix.freeflight3.utils.InputDeviceEventListener;
import com.renrinix.freeflight3.utils.InputDeviceState;
import com.renrinix.freeflight3.utils.Logger;
import com.renrinix.freeflight3.utils.OnConfirmationListener;
import com.renrinix.freeflight3.utils.SkyControllerBattery;
import com.renrinix.freeflight3.utils.SkyControllerInputDeviceState;
import com.renrinix.freeflight3.utils.SkyControllerLeds;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements five callback interfaces, so ConnectionManager, the navigation controller, the
 * location manager and both notification receivers all call back into this one instance. It
 * registers itself with each of them from onCreate, initLocationManager and
 * initBroadcastReceivers.
 */
public class MainARActivity extends ARActivity implements ConnectionManagerListener, MainNavigationListener, LocationListener, NotificationDictionaryReceiverDelegate,
        SkyControllerNotificationDictionaryReceiverDelegate {

    private static final String TAG = MainARActivity.class.getSimpleName();

    /**
     * Application-level controller states with explicit int codes. getDeviceControllerState only
     * ever produces UNKNOWN, STARTED or STOPPED; the other values are reachable only by converting
     * codes through getEnum.
     */
    public enum ENUM_APPLICATION_STATE {
        //no state
        APPLICATION_STATE_UNKNOWN(-1),
        APPLICATION_STATE_STOPPED(0),
        APPLICATION_STATE_STARTED(1),
        APPLICATION_STATE_STARTING(2),
        APPLICATION_STATE_RESTARTING(3),
        APPLICATION_STATE_STOPPING(4),
        APPLICATION_STATE_FAILED(5);

        private int value;

        public int getValue() {
            return value;
        }

        /**
         * Linear search over values(). The codes are unique, so at most one entry matches. For
         * example, 3 returns APPLICATION_STATE_RESTARTING, while a code with no match, such as 9,
         * falls back to APPLICATION_STATE_UNKNOWN.
         */
        public static ENUM_APPLICATION_STATE getEnum(int value) {
            ENUM_APPLICATION_STATE retVal = ENUM_APPLICATION_STATE.APPLICATION_STATE_UNKNOWN;
            for (ENUM_APPLICATION_STATE app_state : ENUM_APPLICATION_STATE.values()) {
                if (value == app_state.getValue()) {
                    retVal = app_state;
                }
            }
            return retVal;
        }

        ENUM_APPLICATION_STATE(int value) {
            this.value = value;
        }
    }

    /**
     * Kind of input device last classified by getInputDeviceState. getDeviceControllerType reports
     * GAMEPAD instead whenever forceGamePadMode is set.
     */
    public enum ENUM_DEVICE_CONTROLLER_TYPE {
        DEVICE_CONTROLLER_SKY,
        DEVICE_CONTROLLER_GAMEPAD,
        DEVICE_CONTROLLER_GENERIC;
    }

    /**
     * Boolean launch extra, read in onCreate only on a fresh start. When it is true, onResume
     * opens the academy page once and then clears mStartAcademy.
     */
    public static final String START_ACADEMY_EXTRA = "START_ACADEMY_EXTRA";

    /**
     * Keys written to the "activation" preferences by the registration dialog's OK button.
     * NEED_REGISTER is committed before navigating to the academy page and REGISTER_ACTIVATED
     * after it.
     */
    public static final String ACADEMY_MY_DRONES_REGISTER_ACTIVATED = "ACADEMY_MY_DRONES_REGISTER_ACTIVATED";
    public static final String ACADEMY_MY_DRONES_NEED_REGISTER = "ACADEMY_MY_DRONES_NEED_REGISTER";

    public static final String KEY_ARG_PRODUCT = "product";

    /**
     * Name of the private SharedPreferences file returned by getPreferences(). It holds the last
     * connected product name under keyARLastProductName.
     */
    private static final String keySharedPreferences = "com.renrinix.freeflight3.menusmanager.MainARActivity.freeflight3_arutils";

    /**
     * Written in deviceDidConnect with the connected service's name. productAlgorithmSelection
     * reads it back to prefer that device, both among Wi-Fi services and among BLE services.
     */
    private static final String keyARLastProductName = "com.renrinix.freeflight3.menusmanager.MainARActivity.keyARLastProductName";
    private static final String UPDATE_WEBSITE_URL = "http://www.dronemaker.example/support/";

    /**
     * Extras placed on each generated mass storage page. MASS_STORAGE_PATH holds the storage name
     * plus its zero-padded id, and MASS_STORAGE_ID_KEY holds the storage's key inside the
     * notification bundle.
     */
    public static final String MASS_STORAGE_PATH = "com.renrinix.freeflight3.menusmanager.MainARActivity.mass_storage_name";
    public static final String MASS_STORAGE_ID_KEY = "com.renrinix.freeflight3.menusmanager.MainARActivity.mass_storage_id";

    /**
     * Bundle keys for state kept across recreation. onSaveInstanceState writes them and onCreate
     * reads them back when savedInstanceState is not null.
     */
    private static final String UPDATER_STATE_KEY = "com.renrinix.freeflight3.menumanager.MainARActivity.updaterState";
    private static final String DEVICE_FIRMWARE_VERSION_KEY = "com.renrinix.freeflight3.menumanager.MainARActivity.firmwareVersion";
    private static final String GAMEPAD_MODE_FORCED_KEY = "gamepad_mode_forced";
    /**
     * One of three string pieces that getInAppKey joins in the order STARTING_KEY, getMiddleKey(),
     * LAST_KEY before passing the result through decode. The order matters because decode reverses
     * the whole joined string.
     */
    private static final String LAST_KEY = "GQXfLmD2OgheQELGIP7Giwras6TkSWIwKk1md2PMuJGJ70XQunJ6Bxy5IMtnPUetoYCd+sOBMUOYbz0AzYNbrJz9xHf//3d89fT9JHf/7Xf4xHf8Bni7Xz+XR3ew10X89fT";
    private static final String STARTING_KEY = "81Hf+9nEtGobgOsnCyJosra5JJHppIIaaa4pVAkGmAADU/w3NucHkL7hi/oOOoUNE9bMmggYyR26j16BeS5OzTLNexYqMXv7hqMJzK/x5G1cdym9KQIm8vvY4QZmoqGc5H";
    private final String getMiddleKey() { return "CD2lf+xJVHYJnSy/HPAFtnKHc2XwyLbDMQNfQe+wtW2duAhhNm9xiKWPgJMPtz+ro7P9iUs1nY9YKkgOYetUGZrfeQ1YQWHuocLTyjdUgQPJlb3HTcDKP6QzbElVCTcKf3k";}

    /**
     * Millisecond delays. RESET_WIFI_TIMEOUT is how long a button combination must stay held,
     * RESET_WIFI_BLINK_TIME how long the LEDs show the reset state, BACK_POPUP_DELAY the wait
     * before the back confirmation, and REFRESH_WIFI_STATE_TIME the Wi-Fi poll period.
     */
    private static final int AUTOCONNECT_HANDLER_TIME = 100;
    private static final int REFRESH_WIFI_STATE_TIME = 1000;
    private static final long RESET_WIFI_TIMEOUT = 4000;
    private static final long RESET_WIFI_BLINK_TIME = 2000;
    private static final long BACK_POPUP_DELAY = 1000;

    /** Device controller of the piloted drone */
    private DeviceController deviceController;
    /** Device controller of the sky controller */
    private DeviceController skyControllerDeviceController;

    /**
     * Null whenever DeviceUtils.isSkycontroller() is true. It is also set back to null if setup
     * fails and in onDestroy, so every use checks for null first.
     */
    private IabHelper inAppPurchaseHelper;
    private InAppPurchaseListener inAppPurchaseListener;
    /**
     * Last successfully queried inventory. It stays null until the first query succeeds and is
     * only replaced by later successes, so a failed refresh keeps the previous inventory.
     */
    private Inventory inAppPurchaseInventory;

    /**
     * Left-hand navigation fragment. It is created in onCreate on a fresh start or recovered
     * through getLeftFragment() after recreation, and most methods use it without a null check.
     */
    private MainNavigationController mnc;
    private ARMenusManager menusManager;

    private ConnectionManager connectionManager;
    private AlertSoundUtils alertSoundUtils;

    private RemoteController remoteController;

    public static final String UPDATER_PLF_DOWNLOADED_INTENT = "com.renrinix.freeflight3.updater.plf_downloaded";
    public static final String UPDATER_PLF_STATE_INTENT_EXTRA = "updaterState";
    public static final String UPDATER_PLF_NB_DOWNLOADABLE_INTENT_EXTRA = "updater_nb_plf_to_download";
    public static final String UPDATER_PLF_DOWNLOAD_INTENT = "com.renrinix.freeflight3.ARUpdater.ARUpdaterService.DOWNLOAD_PLF";
    public static final String UPDATER_PLF_UPLOAD_INTENT = "com.renrinix.freeflight3.ARUpdater.ARUpdaterService.UPLOAD_PLF";
    public static final String UPDATER_PLF_CHECK_UPDATE_INTENT = "com.renrinix.freeflight3.ARUpdater.ARUpdaterService.CHECK_UPDATE";

    //update PLF (server)
    public static final int UPDATER_STATE_PLF_UPDATE_FOUND_ON_SERVER = 0;
    public static final int UPDATER_STATE_PLF_DOWNLOADING = 1;
    public static final int UPDATER_STATE_PLF_DOWNLOADED = 2;
    public static final int UPDATER_STATE_PLF_UPLOADING = 3;
    public static final int UPDATER_STATE_PLF_UPLOADED = 4;
    public static final int UPDATER_STATE_PLF_ASK_CHECK_SERVER = -1; //ask to check PLF on remote server
    /**
     * Current updater step, one of the UPDATER_STATE_* codes or UPDATER_NEED_INTERNET. It is
     * driven by deviceControllerPlfDownloaded and saved in onSaveInstanceState.
     */
    private int updaterState = UPDATER_STATE_PLF_ASK_CHECK_SERVER;
    /**
     * Reported when the updater needs connectivity. The receiver handles it like ASK_CHECK_SERVER:
     * it stores that state and resets the menu title.
     */
    public static final int UPDATER_NEED_INTERNET = 10;

    /**
     * Firmware string of the drone, filled from the product version notification and restored
     * after recreation. It stays null until that notification has been seen.
     */
    private String deviceFirmwareVersion = null;

    /**
     * Last percentage sent to the router. updateSkyControllerLevelIndicators compares against it,
     * so the router only hears about changes.
     */
    private int skyControllerBatteryPercent;
    /**
     * Created only when DeviceUtils.isSkycontroller() is true. All combination timers and the back
     * popup are posted on it, which is why the key-combination handlers return early on other
     * devices.
     */
    private Handler resetButtonsHandler;
    private SkyControllerLeds skyControllerLeds;

    /**
     * Edge-tracked button states for the two SkyController combinations. A flag flips only on a
     * DOWN while released or an UP while pressed, so auto-repeated DOWN events do not re-arm the
     * timers.
     */
    private boolean recordPressed = false;
    private boolean emergencyPressed = false;

    private boolean backPressed = false;
    private boolean homePressed = false;
    private boolean takeOffPressed = false;
    private boolean returnHomePressed = false;

    private ARDiscoveryService discoveryService;

    /**
     * Inputs to the alert sound rule (droneBatteryIsLow & !droneIsLanded) | scBatteryIsLow |
     * wifiSignalIsLow. They are written by the notification handler, the Wi-Fi thread and the
     * battery update, and reset in deviceDidDisconnect.
     */
    private boolean droneIsLanded = true;
    private boolean droneBatteryIsLow;
    private boolean scBatteryIsLow;
    private boolean wifiSignalIsLow;

    /**
     * Runs after the record and emergency buttons have been held together for RESET_WIFI_TIMEOUT.
     * It sends band and channel values, then the country (the only call here passing
     * WifiSettingsApplication.NOW), resets the key mapping and blinks the LEDs.
     */
    private final Runnable resetWifiRunnable = new Runnable() {
        @Override
        public void run() {

            ARSkyControllerConfig.setWifiAPBand(-1, ARSkyControllerConfig.WifiSettingsApplication.NONE);
            ARSkyControllerConfig.setWifiAPChannel(-1, ARSkyControllerConfig.WifiSettingsApplication.NONE);
            ARSkyControllerConfig.setWifiCountry("US", ARSkyControllerConfig.WifiSettingsApplication.NOW);

            keyMapper.resetAll();

            // The reset indication is switched on immediately; a nested runnable on the same
            // handler switches it off RESET_WIFI_BLINK_TIME (2000 ms) later.
            skyControllerLeds.setResettingWifi(true);
            resetButtonsHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    skyControllerLeds.setResettingWifi(false);
                }
            }, RESET_WIFI_BLINK_TIME);

        }
    };

    /**
     * Runs after the four-button combination tracked by handleSkyControllerWifiFallback stays held
     * for RESET_WIFI_TIMEOUT. Unlike resetWifiRunnable, it leaves the country and the key mapping
     * alone, and it passes NOW on the channel call.
     */
    private final Runnable fallbackWifiRunnable = new Runnable() {
        @Override
        public void run() {
            ARSkyControllerConfig.setWifiAPBand(-2, ARSkyControllerConfig.WifiSettingsApplication.NONE);
            ARSkyControllerConfig.setWifiAPChannel(-2, ARSkyControllerConfig.WifiSettingsApplication.NOW);

            skyControllerLeds.setResettingWifi(true);
            resetButtonsHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    skyControllerLeds.setResettingWifi(false);
                }
            }, RESET_WIFI_BLINK_TIME);
        }
    };

    /**
     * Posted BACK_POPUP_DELAY after a back press on the welcome page.
     * handleSkyControllerWifiFallback removes it if another combination button joins the back
     * button within that delay. Confirming turns auto restart off before calling onBackPressed.
     */
    private final Runnable displayBackPopup = new Runnable() {
        @Override
        public void run() {
            displayBackConfirmation(new OnConfirmationListener() {
                @Override
                public void onConfirmation() {
                    ARSkyControllerConfig.setAutoRestart(false);
                    onBackPressed();
                }
            });
        }
    };

    /**
     * Receives the level computed by the Wi-Fi polling thread. setRssiListener clears
     * initialRssiHasBeenSent, so a newly set listener gets the current level on the next poll even
     * when the level has not changed.
     */
    private WifiRSSIListener rssiListener;
    private boolean initialRssiHasBeenSent;
    /**
     * Identity token for the polling thread. Each call to updateNAPWifiLevel replaces it, and a
     * running loop exits once it is no longer the current thread. It is volatile so the loop sees
     * a replacement made on the UI thread.
     */
    private volatile Thread wifiLevelThread;

    private SmartLocationManager mLocationManager;
    private Logger mLogger;
    /**
     * Set from the "log" or "fg" launch extras and kept across recreation. When true,
     * getDeviceControllerType reports GAMEPAD and onKeyUp enables its debug key shortcuts.
     */
    private boolean forceGamePadMode = false;

    public interface WifiRSSIListener {
        void onWifiRSSILevelChanged(int wifiLevel);
    }

    /**
     * Receives the updater service's broadcasts. It is registered in onResume and unregistered in
     * onPause, so it only sees broadcasts while the activity is in the foreground. Each reported
     * state is mapped to a menu title and to the value kept in updaterState.
     */
    private final BroadcastReceiver deviceControllerPlfDownloaded = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null) {
                // A missing extra is treated as ASK_CHECK_SERVER, which resets the menu title.
                int state = intent.getIntExtra(UPDATER_PLF_STATE_INTENT_EXTRA, UPDATER_STATE_PLF_ASK_CHECK_SERVER);
                switch (state) {
                    case UPDATER_STATE_PLF_ASK_CHECK_SERVER:
                        mnc.updateUpdaterMenuTitle(getString(R.string.UT005002));
                        break;
                    case UPDATER_STATE_PLF_DOWNLOADED:
                        // A downloaded package is only kept as DOWNLOADED while a device service
                        // is selected. Without one, both the state and the title fall back to
                        // ask-check-server.
                        if (mnc.getCurrentService() == null) {
                            state = UPDATER_STATE_PLF_ASK_CHECK_SERVER;
                            mnc.updateUpdaterMenuTitle(getString(R.string.UT005002));
                        }
                        break;
                    case UPDATER_STATE_PLF_UPDATE_FOUND_ON_SERVER:
                        int nbPlf = intent.getIntExtra(UPDATER_PLF_NB_DOWNLOADABLE_INTENT_EXTRA, 0);
                        // Found-on-server is never kept as a state. The title is reset only when
                        // nothing is downloadable and no device is selected; for example, nbPlf 2
                        // leaves the previous title in place.
                        state = UPDATER_STATE_PLF_ASK_CHECK_SERVER;
                        if ((nbPlf == 0) && (mnc.getCurrentService() == null)) {
                            mnc.updateUpdaterMenuTitle(getString(R.string.UT005002));
                        }
                        break;
                    case UPDATER_NEED_INTERNET:
                        state = UPDATER_STATE_PLF_ASK_CHECK_SERVER;
                        mnc.updateUpdaterMenuTitle(getString(R.string.UT005002));
                        break;
                    case UPDATER_STATE_PLF_UPLOADING:
                        mnc.updateUpdaterMenuTitle(getString(R.string.UT005003));
                        break;

                    default:
                        break;
                }
                // always update the updater state
                updaterState = state;
            }
            // Runs even when the intent carried no extras, so every broadcast refreshes the menus.
            if (mnc != null) {
                mnc.refreshAllListWithoutDevices();
            }
        }
    };

    /**
     * Written by getInputDeviceState each time it classifies a new device, so the most recently
     * classified device decides the type.
     */
    private ENUM_DEVICE_CONTROLLER_TYPE deviceControllerType = ENUM_DEVICE_CONTROLLER_TYPE.DEVICE_CONTROLLER_GENERIC;

    private ARDiscoveryDeviceService nextService = null;
    private ARDiscoveryDeviceService nextSubService = null;
    /**
     * Holds the last result of getDeviceControllerState, which resetAutoconnection returns
     * unchanged. It is null until getDeviceControllerState has been called once.
     */
    private ENUM_APPLICATION_STATE mainDeviceControllerState;

    private boolean isFinishing = false;
    private boolean isPiloting = false;

    private InputDeviceEventListener inputDeviceEventListener;

    private ARRouter router;
    private Intent routerIntent;

    /**
     * Id of the first plugged external (non-internal) storage. Once set, later notifications
     * handled in this class do not replace it.
     */
    private Integer massStorageId;

    /**
     * Per-device input state keyed by InputDevice id. It is recreated empty in every onResume and
     * filled lazily by getInputDeviceState.
     */
    private SparseArray<InputDeviceState> inputDeviceStates;

    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    private InputManager inputManager;
    private InputManager.InputDeviceListener inputDeviceListener;

    /**
     * Binding to ARRouter, started only when DeviceUtils.isSkycontroller() is true. Once bound,
     * the router forwards input mapping events to keyMapper. router stays null until this callback
     * runs, so the code that uses it checks for null.
     */
    protected ServiceConnection routerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            router = ((ARRouter.ARBinder) service).getService();
            router.setInputMappingListener(keyMapper);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * The firmware alert dialogs currently on screen, if any. The display methods return early
     * while one is showing, and the dialog's button clears the field on dismiss.
     */
    private ARAlertDialog firmwareAlertDialog;
    private ARAlertDialog skyControllerFirmwareAlertDialog;
    /**
     * Keeps discoveryService pointing at the bound ARDiscoveryService and clears it on
     * disconnection. startBLEDiscovery and stopBLEDiscovery do nothing while it is null.
     */
    private ServiceConnection discoveryServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            discoveryService = ((ARDiscoveryService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            discoveryService = null;
        }
    };
    private SkyControllerNotificationDictionaryReceiver skyControllerNotificationDictionaryReceiver;
    private Handler autoconnectHandler;
    private JapanSummitDialog japanSummitDialog;
    /**
     * Created in onCreate. The router forwards input mapping to it while bound, and
     * resetWifiRunnable resets all of its mappings.
     */
    private ARMapping keyMapper;

    private boolean mStartAcademy;

    private BroadcastReceiver networkStatusReceiver;
    private ARAlertDialog academyDialog;

    /**
     * Callback for every inventory query. On success it stores the inventory, refreshes the menus
     * so purchase-dependent entries update, and then notifies the registered
     * InAppPurchaseListener; on failure it only logs.
     */
    private final IabHelper.QueryInventoryFinishedListener inAppInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {

            if (!result.isSuccess()) {
                Log.e(TAG, "Failed to query In App Purchase Inventory");
            } else {
                inAppPurchaseInventory = inv;
                mnc.refreshAllListWithoutDevices();

                if (inAppPurchaseListener != null) {
                    inAppPurchaseListener.onInAppPurchaseUpdated();
                }
            }
        }
    };

    /**
     * Setup order matters: services and the connection manager come first, then device-specific
     * setup, then the menus, then receivers, location and background services. mnc must exist
     * before setMainNavigationListener is called further down.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate ");
        super.onCreate(savedInstanceState);

        // The discovery service is started as well as bound, so it keeps running independently of
        // the binding. onDestroy both unbinds and stops it.
        startService(new Intent(this, ARDiscoveryService.class));
        bindService(new Intent(this, ARDiscoveryService.class), discoveryServiceConnection, Context.BIND_AUTO_CREATE);

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // A "log" extra opens a log file and forces gamepad mode. An "fg" extra is read
            // afterwards and overrides the mode, so "fg" 0 turns gamepad mode off again even with
            // logging on.
            if (startingIntent.hasExtra("log")) {
                mLogger = Logger.getInstance();
                String filelog = startingIntent.getStringExtra("log");
                mLogger.setLogFile(filelog);
                forceGamePadMode = true;
            }
            if (startingIntent.hasExtra("fg")) {
                forceGamePadMode = (startingIntent.getIntExtra("fg", 0) == 1);
            }
        }

        // The connection manager is a shared instance. It gets this activity for its dialogs and
        // as its listener, and it may already hold controllers from before recreation, which are
        // copied into the fields here.
        connectionManager = ConnectionManager.getInstance(getApplicationContext());
        connectionManager.initDialog(this);
        connectionManager.setConnectionManagerListener(this);
        deviceController = connectionManager.getDroneDeviceController();
        skyControllerDeviceController = connectionManager.getRemoteDeviceController();

        keyMapper = new ARMapping(this);

        // When DeviceUtils.isSkycontroller() is true, the router is bound and auto restart is
        // enabled. Otherwise in-app billing is set up asynchronously, and the inventory query
        // starts only once setup succeeds.
        if (DeviceUtils.isSkycontroller()) {
            routerIntent = new Intent(this, ARRouter.class);
            startRouterService();

            ARSkyControllerConfig.setAutoRestart(true);
            resetButtonsHandler = new Handler();
        } else {
            inAppPurchaseHelper = new IabHelper(this, getInAppKey());
            inAppPurchaseHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    // A failed setup nulls the helper, so later calls such as startPurchase and
                    // onActivityResult skip billing.
                    if (!result.isSuccess()) {
                        Log.e(TAG, "Error when initializing In App Purchase: " + result.getMessage());
                        inAppPurchaseHelper = null;
                    }

                    if (inAppPurchaseHelper != null) {
                        inAppPurchaseHelper.queryInventoryAsync(false, inAppInventoryListener);
                    }
                }
            });
        }

        if (DeviceUtils.isSkycontroller()) {
            skyControllerLeds = new SkyControllerLeds();
            // The drone battery LED starts at level 1, the same value deviceDidDisconnect
            // restores.
            skyControllerLeds.setDeviceBatteryLevel(1);

            alertSoundUtils = new AlertSoundUtils();
            alertSoundUtils.initSounds(this);
        } else {
            skyControllerLeds = null;
        }

        this.autoconnectHandler = new Handler();

        // On a fresh start, the menu tree is built from R.xml.application and a new navigation
        // fragment is installed as the left fragment. Parse failures are only printed.
        if (savedInstanceState == null) {
            try {
                menusManager = new ARMenusManager(getResources().getXml(R.xml.application), this);

                mnc = new MainNavigationController();

                Bundle args = new Bundle();
                // The menu tree reaches the fragment through its arguments under this key.
                args.putParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.menuApplication", menusManager.getaRMenuApplication());
                mnc.setArguments(args);
                setLeftFragment(mnc);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }

            // The academy extra is honoured only on a fresh start, never after recreation.
            if (getIntent () != null){
                mStartAcademy = getIntent ().getBooleanExtra(START_ACADEMY_EXTRA, false);
            }
        } else {
            // On recreation, the saved values are restored and the navigation fragment the
            // framework recreated is reused. The default argument keeps the mode derived from the
            // launch intent when the key is absent.
            forceGamePadMode = savedInstanceState.getBoolean(GAMEPAD_MODE_FORCED_KEY, forceGamePadMode);
            deviceFirmwareVersion = savedInstanceState.getString(DEVICE_FIRMWARE_VERSION_KEY);
            updaterState = savedInstanceState.getInt(UPDATER_STATE_KEY);
            menusManager = savedInstanceState.getParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.menusManager");
            mnc = (MainNavigationController) getLeftFragment();
        }

        // Internet reachability changes arrive through a local broadcast. The receiver is
        // registered before requestInternetNotification is called, so it is already in place when
        // a notification is sent.
        networkStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onNetworkStatusChanged(intent);
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(networkStatusReceiver, new IntentFilter("com.renrinix.freeflight3.ARNetworkstatus.notificationStatuschangedKey"));
        ARNetworkStatusReceiver.requestInternetNotification();

        mnc.setMainNavigationListener(this);

        // Ensures the first RSSI poll reports its level to whichever listener is set.
        initialRssiHasBeenSent = false;

        // productList holds one name per product value from 0 to MAX-1, at the index equal to that
        // value. It is passed to ARMediaManager on non-SkyController devices.
        ArrayList<String> productList = new ArrayList<>();
        for (int i = 0; i < ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX.getValue(); i++) {
            ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.getFromValue(i);
            productList.add(ARDiscoveryService.getProductName(product));
        }
        // Runs only when DeviceUtils.isSkycontroller() is false: the firmware checker, help and
        // ephemeris services are started, then the media manager is initialised and its update
        // runs asynchronously.
        if (!DeviceUtils.isSkycontroller()) {

            final Intent serviceIntent = new Intent(this, FirmwareVersionCheckerService.class);
            startService(serviceIntent);

            final Intent serviceIntentARHelp = new Intent("com.renrinix.freeflight3.ARHelp.ARHelpService");

            // From Lollipop on, a service intent carrying only an action must name a package, so
            // the help intent is limited to this app's package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                serviceIntentARHelp.setPackage(getPackageName());
            }
            startService(serviceIntentARHelp);

            Intent serviceIntentEphemeris = new Intent(this, EphemerisDownloaderService.class);
            startService(serviceIntentEphemeris);

            ARMediaManager.getInstance(getApplicationContext()).initWithProjectIDs(productList);

            final UpdateARMediaAsynch mediaManagerTask = new UpdateARMediaAsynch();
            mediaManagerTask.execute();
        }

        initLocationManager();
        initBroadcastReceivers();

        if (!DeviceUtils.isSkycontroller()) {
            initMacgyverService();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Each time fragments resume, the navigation controller and location policy are re-synced
        // with the controllers held by ConnectionManager. This also covers recreation.
        deviceDidConnectInternal();
    }

    /**
     * Maps the drone controller state to an application state. STARTED and STOPPED map directly;
     * any other state, or a null controller, gives UNKNOWN. The result is also cached in
     * mainDeviceControllerState.
     */
    public ENUM_APPLICATION_STATE getDeviceControllerState() {

        mainDeviceControllerState = ENUM_APPLICATION_STATE.APPLICATION_STATE_UNKNOWN;

        if (deviceController != null) {
            DEVICE_CONTROLER_STATE_ENUM deviceControllerState = deviceController.getState();

            switch (deviceControllerState) {
                case DEVICE_CONTROLLER_STATE_STARTED:
                    mainDeviceControllerState = ENUM_APPLICATION_STATE.APPLICATION_STATE_STARTED;
                    break;

                case DEVICE_CONTROLLER_STATE_STOPPED:
                    mainDeviceControllerState = ENUM_APPLICATION_STATE.APPLICATION_STATE_STOPPED;
                    break;

                default:
                    break;
            }
        }

        return mainDeviceControllerState;
    }

    /**
     * Returns the Play Services availability code. For update-required or disabled, it also shows
     * the library's error dialog with request code 1. Callers only proceed on SUCCESS.
     */
    private int checkGooglePlayService() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || resultCode == ConnectionResult.SERVICE_DISABLED) {
            Dialog errDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, MainARActivity.this, 1);
            errDialog.show();
        }
        return resultCode;
    }

    /**
     * Builds and shows the registration prompt for the first serial returned by
     * DataCollectionUtils; the set's iteration order decides which one. Nothing happens when no
     * serial is pending.
     */
    private void showRegistrationDialog() {
        Set<String> serials = DataCollectionUtils.getSerialsToRegisterInAcademy(true);
        if (serials != null && !serials.isEmpty()) {
            final String serialToRegister = serials.iterator().next();

            final SharedPreferences activationPreferences = getSharedPreferences("activation", MODE_PRIVATE);
            final SharedPreferences deviceControllerPreferences = getSharedPreferences("DEVICECONTROLLER_SHARED_PREFERENCES_KEY", MODE_PRIVATE);

            final SharedPreferences.Editor editor = activationPreferences.edit();

            academyDialog = new ARAlertDialog(this);
            academyDialog.setTitle(getString(R.string.UT010000));
            ARTheme labelTheme = new ARTheme();
            labelTheme.getColorSetNormal().setTextColor(Color.BLACK);

            int iconBgColorResource = R.drawable.sidebar_icn_product_0901;

            // Product id and style are read per serial from two other preference files; -1 marks a
            // serial with no stored value.
            int productId = deviceControllerPreferences.getInt(serialToRegister, -1);

            SharedPreferences productStylePreferences = getSharedPreferences("PRODUCT_STYLE_SHARED_PREFERENCES_KEY", MODE_PRIVATE);
            int productStyle = productStylePreferences.getInt(serialToRegister, -1);

            // The icon comes from the default product of the stored id. An unknown id or a
            // SkyController id keeps the 0901 icon, the same one the switch default uses.
            if (productId != -1 && ARDiscoveryService.getProductFromProductID(productId) != ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER) {
                ARDISCOVERY_PRODUCT_ENUM productType = ARDiscoveryService.getProductFromProductID(productId);
                switch (ARProductUtils.getDefaultProduct(productType, true)) {
                    case ARDISCOVERY_PRODUCT_ARDRONE:
                        iconBgColorResource = R.drawable.sidebar_icn_product_0901;
                        break;
                    case ARDISCOVERY_PRODUCT_BEBOP_2:
                        iconBgColorResource = R.drawable.sidebar_icn_product_090c;
                        break;
                    case ARDISCOVERY_PRODUCT_EVINRUDE:
                        iconBgColorResource = R.drawable.sidebar_icn_product_090e;
                        break;
                    case ARDISCOVERY_PRODUCT_MINIDRONE:
                        iconBgColorResource = R.drawable.sidebar_icn_product_0900;
                        break;
                    case ARDISCOVERY_PRODUCT_JS:
                        iconBgColorResource = R.drawable.sidebar_icn_product_0902;
                        break;
                    default:
                        iconBgColorResource = R.drawable.sidebar_icn_product_0901;
                        break;
                }
            }

            ImageView droneImage = new ImageView(getApplicationContext());
            droneImage.setImageResource(iconBgColorResource);

            ARLabel imageLabel = new ARLabel(getApplicationContext());
            imageLabel.setTextAndRefresh(ARProductUtils.getProductNameWithStyle(productId, productStyle));
            imageLabel.setGravity(Gravity.CENTER);
            imageLabel.setTextSize(15);
            imageLabel.setARTheme(labelTheme);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imageLabel.setLayoutParams(params);

            ARLabel registerLabel = new ARLabel(getApplicationContext());
            registerLabel.setTextAndRefresh(getString(R.string.UT010001));
            registerLabel.setGravity(Gravity.CENTER);
            registerLabel.setARTheme(labelTheme);

            ARFontUtils.applyFont(getApplicationContext(), imageLabel);

            LinearLayout linearLayout = new LinearLayout(getApplicationContext());
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(llp);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            linearLayout.addView(droneImage);
            linearLayout.addView(imageLabel);

            academyDialog.addElement(linearLayout);
            academyDialog.addElement(registerLabel);

            // Cancel passes the serial to DataCollectionUtils.userIgnoreSerial before dismissing.
            // OK records the need to register, opens the academy page and then marks registration
            // as activated, committing after each step.
            ARButton cancelButton = ARAlertDialog.Builder.createNegativeButton(getApplicationContext(), getString(R.string.UT000001));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataCollectionUtils.userIgnoreSerial(serialToRegister);
                    academyDialog.dismiss();
                }

            });
            ARButton okButton = ARAlertDialog.Builder.createPositiveButton(getApplicationContext(), getString(R.string.UT000000));
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.putBoolean(ACADEMY_MY_DRONES_NEED_REGISTER, true);
                    editor.commit();

                    if (!getMainNavigationController().selectPageInSection(APPLICATION_SECTION_ARACADEMY_PAGES_ENUM.APPLICATION_SECTION_ARACADEMY_PAGE_ARACADEMY.getValue(), APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARACADEMY.getValue())) {
                        Log.e(TAG, "Can't open academy");
                    }

                    editor.putBoolean(ACADEMY_MY_DRONES_REGISTER_ACTIVATED, true);
                    editor.commit();

                    academyDialog.dismiss();
                }
            });

            academyDialog.addElement(cancelButton);
            academyDialog.addElement(okButton);

            // Cancelling with back or an outside touch only dismisses; unlike the Cancel button,
            // it does not pass the serial to userIgnoreSerial.
            academyDialog.setCancelable(true);
            academyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    academyDialog.dismiss();
                }
            });

            academyDialog.show();
        }
    }

    /**
     * Returns the state cached by the last getDeviceControllerState call without recomputing it.
     */
    public ENUM_APPLICATION_STATE resetAutoconnection() {
        return mainDeviceControllerState;
    }

    /**
     * Resets the initial-send flag, so the polling thread reports the current level to the new
     * listener on its next pass.
     */
    public void setRssiListener(WifiRSSIListener listener) {
        this.rssiListener = listener;
        initialRssiHasBeenSent = false;
    }

    public void startRouterService() {
        bindService(routerIntent, routerConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Detaches keyMapper from the router before unbinding, then stops the service. router is
     * dereferenced directly, so the binding must already be established.
     */
    public void stopRouterService() {
        router.setInputMappingListener(null);

        unbindService(routerConnection);

        stopService(routerIntent);
    }

    public SmartLocationManager getLocationManager() {
        return this.mLocationManager;
    }

    /**
     * Tears down roughly in reverse order of onCreate: SkyController LEDs and sounds, billing,
     * logger, connection dialog, discovery service, academy service, LED state, location updates,
     * then the three local receivers.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        if (DeviceUtils.isSkycontroller()) {
            LedsDriver ledsDriver = LedsDriver.getInstance();
            ledsDriver.disableLeds();
            alertSoundUtils.stopSounds();
        }

        if (inAppPurchaseHelper != null) {
            inAppPurchaseHelper.dispose();
            inAppPurchaseHelper = null;
        }

        if (mLogger != null) {
            mLogger.close();
        }

        connectionManager.clearDialog();
        hideAlertViewDialog();

        unbindService(discoveryServiceConnection);

        stopService(new Intent(this, ARDiscoveryService.class));

        if (!DeviceUtils.isSkycontroller()) {
            Intent serviceIntent = new Intent(ARApplication.getAppContext(), ARAcademyManager.class);
            stopService(serviceIntent);
        }

        // Clear the SkyController leds
        if (skyControllerLeds != null) {
            skyControllerLeds.clear();
        }

        // Stop the location updates
        mLocationManager.removeUpdates(this);

        // Replace the context held by the AudioManager with the application context
        try {
            // Any reflection failure, including the field not existing on the running platform, is
            // caught and only printed, so destruction continues.
            final Field field = AudioManager.class.getDeclaredField("mContext");
            field.setAccessible(true);
            final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            field.set(audioManager, ARApplication.getAppContext());
            Log.w(TAG, "success on setting app context for audiomanager");
        } catch (final NoSuchFieldException e) {
            e.printStackTrace();
        } catch (final SecurityException e) {
            e.printStackTrace();
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // These three receivers were registered in onCreate and initBroadcastReceivers.
        // deviceControllerPlfDownloaded is unregistered separately in onPause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationDictionaryReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(skyControllerNotificationDictionaryReceiver);

        super.onDestroy();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        // Polling restarts on every resume, and the previous thread stops itself because
        // wifiLevelThread is replaced. setAppRunning is called with false and then true, so the
        // controller receives both values in that order on each resume.
        if (DeviceUtils.isSkycontroller()) {
            updateNAPWifiLevel();

            GamepadModeController gamepadModeController = GamepadModeController.getInstance();
            gamepadModeController.setAppRunning(false);
            gamepadModeController.setAppRunning(true);
        }
        // Paired with the unregisterReceiver call in onPause.
        registerReceiver(deviceControllerPlfDownloaded, new IntentFilter(UPDATER_PLF_DOWNLOADED_INTENT));

        // A fresh cache on each resume. Devices are then re-detected from the InputManager ids,
        // which also re-runs device type classification.
        inputDeviceStates = new SparseArray<>();

        // InputDeviceListener registration needs API 17. The listener callbacks are empty, so
        // newly attached devices are picked up lazily by getInputDeviceState when their first
        // event arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
            inputDeviceListener = new InputManager.InputDeviceListener() {
                @Override
                public void onInputDeviceAdded(int i) {

                }

                @Override
                public void onInputDeviceRemoved(int i) {

                }

                @Override
                public void onInputDeviceChanged(int i) {

                }
            };
            inputManager.registerInputDeviceListener(inputDeviceListener, null);

            int[] ids = inputManager.getInputDeviceIds();

            for (int i = 0; i < ids.length; i++) {
                getInputDeviceState(ids[i]);
            }
        }


        // Consumes the one-shot academy request taken from the launch intent.
        if (mStartAcademy) {
            requestAcademy ();
            mStartAcademy = false;
        }

        connectionManager.enterForeground();
        mLocationPolicy.onResume();

        super.onResume();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onPause() {
        // Dismisses the registration dialog when leaving the foreground.
        hideAlertViewDialog();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && inputManager != null && inputDeviceListener != null) {
            inputManager.unregisterInputDeviceListener(inputDeviceListener);
        }

        if (DeviceUtils.isSkycontroller()) {
            GamepadModeController.getInstance().setAppRunning(false);
        }

        // The router service is stopped only when the activity is really finishing, so pauses and
        // configuration changes keep the binding.
        if (isFinishing()) {
            isFinishing = true;
            if (DeviceUtils.isSkycontroller()) {
                stopRouterService();
            }
        }
        connectionManager.enterBackground();
        unregisterReceiver(deviceControllerPlfDownloaded);
        mLocationPolicy.onPause();

        super.onPause();
    }

    /**
     * Pauses the center fragment and zeroes every piloting axis on the drone controller, choosing
     * the command set by controller class. Other controller types only get the fragment pause.
     */
    private void stopDeviceMovements() {

        getCenterFragment().onARPause();

        if (deviceController instanceof JumpingSumoDeviceController) {
            Log.d(TAG, "stopDeviceMovements JS");
            JumpingSumoDeviceController dc = (JumpingSumoDeviceController) deviceController;
            dc.userChangedSpeed(0);
            dc.userChangedTurnRatio(0);
        } else if (deviceController instanceof MiniDroneDeviceController) {
            Log.d(TAG, "stopDeviceMovements DELOS");
            MiniDroneDeviceController dc = (MiniDroneDeviceController) deviceController;
            dc.userGazChanged(0);
            dc.userYawChanged(0);
            dc.userPitchChanged(0);
            dc.userRollChanged(0);
        } else if (deviceController instanceof ARDrone3DeviceController){
            Log.d(TAG, "stopDeviceMovements BEBOP");
            ARDrone3DeviceController dc = (ARDrone3DeviceController) deviceController;
            dc.userGazChanged(0);
            dc.userRollChanged(0);
            dc.userPitchChanged(0);
            dc.userYawChanged(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Lets the billing helper consume the result of its purchase flow, which startPurchase
        // launches with request code 1.
        if (inAppPurchaseHelper != null) {
            inAppPurchaseHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Keeps the left menu selection in step with back navigation by reading the page stored in the
     * fragment's arguments. Fragments without that argument leave the selection unchanged.
     */
    @Override
    protected void didGoBackToFragment(ARFragment fragment) {
        Bundle args = fragment.getArguments();
        if (args != null && args.containsKey("com.renrinix.freeflight3.menumanager.MainNavigationController.fragmentPage")) {
            ARMenusManager.ARMenuPage leftPage = args.getParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.fragmentPage");
            mnc.setPageSelected(leftPage);
        }
    }

    /**
     * Back is consumed only to return to the welcome page; on the welcome page it falls through to
     * the default handling.
     */
    @Override
    public boolean onARBackPressed() {
        boolean consumed = false;

        if (!isDefaultWelcomeDisplayed()) {
            // Restore default welcome screen
            consumed = true;
            displayDefaultWelcome();
        }

        return consumed;
    }

    public void setPiloting(boolean isPiloting) {
        this.isPiloting = isPiloting;
    }

    /**
     * Saves navigation and updater state. onCreate restores the updater state, firmware version,
     * forced gamepad mode and menusManager from this bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "onSaveInstanceState");

        outState.putParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey", mnc.getCurrentService());
        outState.putParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.skyControllerDeviceServiceKey", mnc.getCurrentSkyControllerService());
        outState.putParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.nextServiceKey", nextService);
        outState.putParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.nextSubServiceKey", nextSubService);
        outState.putParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.menusManager", menusManager);
        outState.putInt(UPDATER_STATE_KEY, updaterState);
        outState.putString(DEVICE_FIRMWARE_VERSION_KEY, deviceFirmwareVersion);
        outState.putBoolean(GAMEPAD_MODE_FORCED_KEY, forceGamePadMode);

        super.onSaveInstanceState(outState);
    }

    /**
     * Registers two local receivers, one per controller. They call back
     * onNotificationDictionaryChanged or onSkyControllerNotificationDictionaryChanged and are
     * unregistered in onDestroy.
     */
    private void initBroadcastReceivers() {
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
        skyControllerNotificationDictionaryReceiver = new SkyControllerNotificationDictionaryReceiver(this);

        LocalBroadcastManager.getInstance(this).registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(skyControllerNotificationDictionaryReceiver, new IntentFilter("skyControllerDeviceControllerNotificationDictionaryChanged"));
    }

    /**
     * Decides what happens when the drone starts taking off. No center fragment gives the default
     * action; a connected SkyController with the flight plan page shown gives stay; otherwise the
     * fragment decides.
     */
    private ARFragment.ARFRAGMENT_ACTION_ENUM getActionToPerformOnTakingOff() {
        ARFragment.ARFRAGMENT_ACTION_ENUM act;
        ARFragment fragment = getCenterFragment();
        if (fragment != null) {
            if (skyControllerDeviceController != null && isFlightPlanDisplayed()) {
                // Stay in flightPlan fragment if flightPlan is displayed and SkyController is connected.
                act = ARFragment.ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_SHOULD_STAY_ON_CURRENT_FRAGMENT;
            } else {
                act = fragment.executeActionOnTakingOff();
            }
        } else {
            act = ARFragment.ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_DEFAULT;
        }

        return act;
    }

    /**
     * Any action other than stay switches to the piloting page. runOnUiThread runs it at once when
     * already on the UI thread and posts it otherwise.
     */
    private void manageTakingOffAction() {
        ARFragment.ARFRAGMENT_ACTION_ENUM act = getActionToPerformOnTakingOff();
        switch (act) {
            case ARFRAGMENT_ACTION_SHOULD_STAY_ON_CURRENT_FRAGMENT:
                break;
            default:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestPiloting();
                    }
                });
                break;
        }
    }

    /**
     * Each request* method asks the navigation controller to select a page by page and section
     * index, and logs when the selection is refused.
     */
    public void requestPiloting() {
        if (!mnc.selectPageInSection(APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_ARPILOTING.getValue(), APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING.getValue())) {
            Log.e(TAG, "Can't request piloting");
        }
    }

    public void requestFlightPlan() {
        if (!mnc.selectPageInSection(APPLICATION_SECTION_ARFLIGHTPLAN_PAGES_ENUM.APPLICATION_SECTION_ARFLIGHTPLAN_PAGE_ARFLIGHTPLAN.getValue(), APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARFLIGHTPLAN.getValue())) {
            Log.e(TAG, "Can't request flightPlan");
        }
    }

    public void requestAcademy() {
        if (!mnc.selectPageInSection(APPLICATION_SECTION_ARACADEMY_PAGES_ENUM.APPLICATION_SECTION_ARACADEMY_PAGE_ARACADEMY.getValue(), APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARACADEMY.getValue())) {
            Log.e(TAG, "Can't request academy");
        }
    }

    public void displayDefaultWelcome() {
        displayDefaultWelcome(false);
    }

    /**
     * forceReload is passed through to the navigation controller. deviceDidConnect and
     * deviceDidDisconnect pass true to rebuild the welcome page.
     */
    public void displayDefaultWelcome(boolean forceReload) {
        if (!mnc.selectPageInSection(APPLICATION_SECTION_ARWELCOME_PAGES_ENUM.APPLICATION_SECTION_ARWELCOME_PAGE_ARWELCOME.getValue(), APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARWELCOME.getValue(), forceReload)) {
            Log.e(TAG, "Can't display default welcome");
        }
    }

    /**
     * Position -1 (nothing selected) counts as the welcome page, as do the welcome pages of both
     * the welcome section and the devices section.
     */
    public boolean isDefaultWelcomeDisplayed() {
        boolean val = false;
        int position = mnc.getPosition();

        if(position == -1 ||
                position == mnc.getPageInSectionPosition(APPLICATION_SECTION_ARWELCOME_PAGES_ENUM.APPLICATION_SECTION_ARWELCOME_PAGE_ARWELCOME.getValue(), APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARWELCOME.getValue()) ||
                position == mnc.getPageInSectionPosition(APPLICATION_SECTION_ARDEVICES_PAGES_ENUM.APPLICATION_SECTION_ARDEVICES_PAGE_ARWELCOME.getValue(), APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARDEVICES.getValue())) {
            val = true;
        }

        return val;
    }

    /**
     * True only when the selected position equals the flight plan page's position;
     * isPilotingDisplayed below applies the same test to the piloting page.
     */
    public boolean isFlightPlanDisplayed() {
        boolean val = false;
        int position = mnc.getPosition();

        if (position == mnc.getPageInSectionPosition(APPLICATION_SECTION_ARFLIGHTPLAN_PAGES_ENUM.APPLICATION_SECTION_ARFLIGHTPLAN_PAGE_ARFLIGHTPLAN.getValue(), APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARFLIGHTPLAN.getValue())) {
            val = true;
        }

        return val;
    }

    public boolean isPilotingDisplayed() {
        boolean val = false;
        int position = mnc.getPosition();

        if (position == mnc.getPageInSectionPosition(APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_ARPILOTING.getValue(), APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING.getValue())) {
            val = true;
        }

        return val;
    }

    /**
     * Reads from the keySharedPreferences file and returns null when the key was never written.
     */
    private String getDevicePreferences(String key) {
        return getPreferences().getString(key, null);
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(keySharedPreferences, MODE_PRIVATE);
    }

    public MainNavigationController getMainNavigationController() {
        return mnc;
    }

    public ARMenusManager getMenusManager() {
        return menusManager;
    }

    /**
     * Forced gamepad mode overrides whatever device was detected.
     */
    public ENUM_DEVICE_CONTROLLER_TYPE getDeviceControllerType() {
        ENUM_DEVICE_CONTROLLER_TYPE type = deviceControllerType;
        if (forceGamePadMode) {
            type = ENUM_DEVICE_CONTROLLER_TYPE.DEVICE_CONTROLLER_GAMEPAD;
        }

        return type;
    }

    /**
     * Starts a purchase with request code 1; onActivityResult routes the result back to the
     * helper. Does nothing when billing is unavailable.
     */
    public void startPurchase(final String productId) {
        if (inAppPurchaseHelper != null) {
            inAppPurchaseHelper.launchPurchaseFlow(this, productId, 1, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    // 7: item already owned
                    if ((result != null) && (result.isSuccess() || (result.getResponse() == 7))) {
                        // The analytics event is logged only on a real success for the flight plan
                        // product, not for an already-owned item. Both cases refresh the
                        // inventory.
                        if (result.isSuccess()) {
                            AppEventsLogger logger = AppEventsLogger.newLogger(ARApplication.getAppContext());
                            if ("com.renrinix.freeflight3.flightplan".equals(productId)) {
                                logger.logEvent("BuyFlightPlan");
                            }
                        }

                        // Checked again because onDestroy nulls the helper, which can happen while
                        // the purchase flow is still running.
                        if (inAppPurchaseHelper != null) {
                            inAppPurchaseHelper.queryInventoryAsync(false, inAppInventoryListener);
                        }
                    }
                }
            });
        }
    }

    public Inventory getInAppPurchaseInventory() {
        return inAppPurchaseInventory;
    }

    private void hideAlertViewDialog() {
        if ((academyDialog != null) && academyDialog.isShowing()) {
            academyDialog.dismiss();
        }
    }

    public Integer getCurrentMassStorageId() {
        return massStorageId;
    }

    public int getUpdaterState() {
        return updaterState;
    }

    public String getDeviceFirmwareVersion() {
        return deviceFirmwareVersion;
    }

    /**
     * Routes joystick motion. On a SkyController, axis data first updates the device state and
     * battery indicators. Then the center fragment gets the event, then a gamepad listener if the
     * D-pad is idle, and anything still unconsumed goes to the default dispatch.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        boolean handled = true;
        boolean consumed = false;

        // May be null when the device cannot be looked up, or on API 16 and below.
        InputDeviceState state = getInputDeviceState(event.getDeviceId());

        // When DeviceUtils.isSkycontroller() is true, every cached state is a
        // SkyControllerInputDeviceState, so the cast holds. The battery voltage read from the
        // joystick state feeds the LEDs, router and alert sound.
        if (DeviceUtils.isSkycontroller() && (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                SkyControllerInputDeviceState scState = (SkyControllerInputDeviceState) state;
                scState.onJoystickMotion(event);

                float battery = scState.getBattery();

                updateSkyControllerLevelIndicators(battery);
            }
        }

        consumed = getCenterFragment().dispatchGenericMotionEvent(event);

        // Hat axes at 0 mean the D-pad is released. Motion with the D-pad pressed is never handed
        // to the gamepad listener.
        boolean DPADnotPressed = ((event.getAxisValue(MotionEvent.AXIS_HAT_X) == 0) && (event.getAxisValue(MotionEvent.AXIS_HAT_Y) == 0));

        // state.onJoystickMotion is evaluated only when all earlier conditions hold, and its
        // result gates the listener call.
        if (DPADnotPressed && !consumed && (state instanceof GamePadInputDeviceState) && inputDeviceEventListener != null && state.onJoystickMotion(event)) {
            consumed = inputDeviceEventListener.dispatchGenericMotionEvent(state);
        }

        // Returns true when something consumed the event; otherwise defers to the superclass.
        return !consumed ? super.dispatchGenericMotionEvent(event) : handled;
    }

    /**
     * Tracks the back, home, take-off and return-home buttons; back also answers to L1/L2 and home
     * to R1/R2. Returns true while back is held together with any of the other three, which
     * dispatchKeyEvent uses to swallow back. Holding all four for RESET_WIFI_TIMEOUT (4000 ms)
     * runs fallbackWifiRunnable, and releasing any one before then cancels it.
     */
    private boolean handleSkyControllerWifiFallback(KeyEvent event) {
        boolean ignoreBack = false;

        if (!DeviceUtils.isSkycontroller()) {
            return ignoreBack;
        }

        int action = event.getAction();
        int keyCode = event.getKeyCode();

        boolean changed = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_L2:
                if ((action == KeyEvent.ACTION_DOWN) && !backPressed) {
                    changed = true;
                    backPressed = true;
                } else if ((action == KeyEvent.ACTION_UP) && backPressed) {
                    changed = true;
                    backPressed = false;
                }
                break;

            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_R2:
                if ((action == KeyEvent.ACTION_DOWN) && !homePressed) {
                    changed = true;
                    homePressed = true;
                } else if ((action == KeyEvent.ACTION_UP) && homePressed) {
                    changed = true;
                    homePressed = false;
                }
                break;

            case KeyEvent.KEYCODE_BUTTON_Z:
                if ((action == KeyEvent.ACTION_DOWN) && !takeOffPressed) {
                    changed = true;
                    takeOffPressed = true;
                } else if ((action == KeyEvent.ACTION_UP) && takeOffPressed) {
                    changed = true;
                    takeOffPressed = false;
                }
                break;

            case KeyEvent.KEYCODE_BUTTON_B:
                if ((action == KeyEvent.ACTION_DOWN) && !returnHomePressed) {
                    changed = true;
                    returnHomePressed = true;
                } else if ((action == KeyEvent.ACTION_UP) && returnHomePressed) {
                    changed = true;
                    returnHomePressed = false;
                }
                break;

            default:
                break;
        }

        // Computed on every event, not only on changes, so a repeated back DOWN while home is held
        // still reports true.
        ignoreBack = backPressed && (homePressed || takeOffPressed || returnHomePressed);

        if (changed) {
            // A combination that starts within BACK_POPUP_DELAY of the back press cancels the
            // pending back confirmation.
            if (ignoreBack) {
                resetButtonsHandler.removeCallbacks(displayBackPopup);
            }

            // The runnable is posted on the edge where the fourth button goes down. Later repeats
            // change no flag, so they do not post it again.
            if (backPressed && homePressed && takeOffPressed && returnHomePressed) {
                resetButtonsHandler.postDelayed(fallbackWifiRunnable, RESET_WIFI_TIMEOUT);
            } else {
                resetButtonsHandler.removeCallbacks(fallbackWifiRunnable);
            }
        }

        return ignoreBack;
    }

    /**
     * Same edge tracking for record (C) and emergency (X). Holding both for RESET_WIFI_TIMEOUT
     * runs resetWifiRunnable, and releasing either cancels it.
     */
    private void handleSkyControllerReset(KeyEvent event) {
        if (!DeviceUtils.isSkycontroller())
            return;

        int action = event.getAction();
        int keyCode = event.getKeyCode();

        boolean changed = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_C:
                if ((action == KeyEvent.ACTION_DOWN) && !recordPressed) {
                    changed = true;
                    recordPressed = true;
                } else if ((action == KeyEvent.ACTION_UP) && recordPressed) {
                    changed = true;
                    recordPressed = false;
                }
                break;

            case KeyEvent.KEYCODE_BUTTON_X:
                if ((action == KeyEvent.ACTION_DOWN) && !emergencyPressed) {
                    changed = true;
                    emergencyPressed = true;
                } else if ((action == KeyEvent.ACTION_UP) && emergencyPressed) {
                    changed = true;
                    emergencyPressed = false;
                }
                break;

            default:
                break;
        }

        if (changed) {
            if (emergencyPressed && recordPressed) {
                resetButtonsHandler.postDelayed(resetWifiRunnable, RESET_WIFI_TIMEOUT);
            } else {
                resetButtonsHandler.removeCallbacks(resetWifiRunnable);
            }
        }
    }



    /**
     * Debug shortcuts, active only in forced gamepad mode. Key-up events first go to the input
     * listener for ARDrone3 controllers. Some keys write logger snapshots, and unconsumed keys
     * open or close the logger, change the drone's Wi-Fi band selection or open piloting.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        boolean consumed = false;
        Log.d(TAG, "Activity onKeyUp");
        if(forceGamePadMode){
            if (inputDeviceEventListener != null && deviceController instanceof ARDrone3DeviceController) {
                consumed = inputDeviceEventListener.dispatchKeyEvent(event);
            }

            // Snapshot keys run whether or not the listener consumed the event; the HUD entry
            // records that result as 1 or 0.
            if (event.getKeyCode() == KeyEvent.KEYCODE_AT){
                if (mLogger != null)
                    mLogger.writeHUDState((consumed ? 1 : 0));
            }else if (event.getKeyCode() == KeyEvent.KEYCODE_LEFT_BRACKET){
                if (mLogger != null)
                    mLogger.writeConnectionState(this);
            }else if (event.getKeyCode() == KeyEvent.KEYCODE_APOSTROPHE){
                if (mLogger != null)
                    mLogger.writeSkyControllerConnectionState(this);
            }else if(event.getKeyCode() == KeyEvent.KEYCODE_SLASH){
                if (mLogger != null)
                    mLogger.writeDroneSkyControllerConnectionState(this);
            }
            if (!consumed) {

                ARDrone3DeviceController drone3DeviceController;
                if (deviceController instanceof ARDrone3DeviceController) {
                    drone3DeviceController = (ARDrone3DeviceController) deviceController;
                } else {
                    drone3DeviceController = null;
                }
                // Wi-Fi band requests are sent only to a started ARDrone3 controller; in any other
                // case these keys do nothing.
                switch (event.getKeyCode()) {
                    // M and N fetch the shared Logger on demand, so they work even without the
                    // "log" launch extra.
                    case KeyEvent.KEYCODE_M:
                        if (mLogger == null)
                            mLogger = Logger.getInstance();
                        mLogger.open();
                        break;
                    case KeyEvent.KEYCODE_N:
                        if (mLogger == null)
                            mLogger = Logger.getInstance();
                        mLogger.close();
                        break;
                    case KeyEvent.KEYCODE_GRAVE:
                        if (drone3DeviceController != null && drone3DeviceController.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED) {
// force 2.4GHz
                            drone3DeviceController.userRequestedSettingsNetworkWifiType(ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_AUTO, ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_2_4GHZ, (byte) 1);
                        }
                        break;
                    case KeyEvent.KEYCODE_MINUS:
                        if (drone3DeviceController != null && drone3DeviceController.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED) {
// force 5GHz
                            drone3DeviceController.userRequestedSettingsNetworkWifiType(ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_AUTO, ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_5GHZ, (byte) 0x30);
                        }
                        break;
                    case KeyEvent.KEYCODE_EQUALS:
                        if (drone3DeviceController != null && drone3DeviceController.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED) {
// force ALL
                            drone3DeviceController.userRequestedSettingsNetworkWifiType(ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_AUTO, ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ALL, (byte) 0x30);
                        }
                        break;
                    case KeyEvent.KEYCODE_RIGHT_BRACKET:
                        if (mLogger != null)
                            mLogger.writeWifiBand(deviceController);
                        break;
                    case KeyEvent.KEYCODE_BACKSLASH:
                        if (mLogger != null)
                            mLogger.writeRecordState(deviceController);
                        break;
                    case KeyEvent.KEYCODE_SEMICOLON:
                        requestPiloting();
                        break;
                    default:

                        break;
                }

            }
        }
        return !consumed ? super.onKeyUp(keyCode, event) : handled;
    }

    /**
     * Every key event first updates the button-combination state, even events that are consumed
     * later, so combinations are tracked whatever screen is showing. Then come the center
     * fragment, the gamepad listener, the SkyController rules and finally the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        handleSkyControllerReset(event);
        boolean ignoreBack = handleSkyControllerWifiFallback(event);

        boolean consumed = getCenterFragment().dispatchKeyEvent(event);

        InputDeviceState state = getInputDeviceState(event.getDeviceId());

        if (!consumed && (state instanceof GamePadInputDeviceState) && inputDeviceEventListener != null) {
            consumed = inputDeviceEventListener.dispatchKeyEvent(event);
        }

        // Only DOWN events are swallowed here; the matching UP events pass on to the default
        // dispatch.
        if (!consumed && DeviceUtils.isSkycontroller()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // With HDMI plugged in, action buttons are swallowed but back-type keys keep
                // working. Back is swallowed during a combination, passed through to toggle an
                // open page list, or turned into the delayed exit confirmation on the welcome
                // page. On other pages it is not consumed here.
                if (DeviceUtils.isHDMIPlugged()) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_BUTTON_B:
                        case KeyEvent.KEYCODE_BUTTON_C:
                        case KeyEvent.KEYCODE_BUTTON_X:
                        case KeyEvent.KEYCODE_BUTTON_R1:
                        case KeyEvent.KEYCODE_BUTTON_R2:
                            consumed = true;
                            break;
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_BUTTON_L1:
                        case KeyEvent.KEYCODE_BUTTON_L2:
                            if (ignoreBack) {
                                consumed = true;
                            } else if (isLeftOpened()) {
                                // touch back button toggles PageList
                                consumed = false;
                            } else if (isDefaultWelcomeDisplayed()) {
                                // The popup appears BACK_POPUP_DELAY (1000 ms) later unless a
                                // combination cancels it first.
                                resetButtonsHandler.postDelayed(displayBackPopup, BACK_POPUP_DELAY);
                                consumed = true;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Without HDMI, the remote buttons are swallowed
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_BUTTON_B:
                        case KeyEvent.KEYCODE_BUTTON_C:
                        case KeyEvent.KEYCODE_BUTTON_X:
                        case KeyEvent.KEYCODE_BUTTON_Y:
                        case KeyEvent.KEYCODE_BUTTON_L1:
                        case KeyEvent.KEYCODE_BUTTON_R1:
                        case KeyEvent.KEYCODE_BUTTON_L2:
                        case KeyEvent.KEYCODE_BUTTON_R2:
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_BACK:
                            consumed = true;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        return consumed ? true : super.dispatchKeyEvent(event);
    }

    public void setInputDeviceEventListener(InputDeviceEventListener inputDeviceEventListener) {
        this.inputDeviceEventListener = inputDeviceEventListener;
    }

    /**
     * Starts a background thread that polls the Wi-Fi RSSI every REFRESH_WIFI_STATE_TIME, turns it
     * into a level and pushes changes to the LEDs, the alert sound, the RSSI listener and the
     * router. The loop ends when the activity is finishing or a newer thread has replaced
     * wifiLevelThread.
     */
    private void updateNAPWifiLevel() {

        final WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        final ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                // Starts at -1, which no computed level equals, so the first pass always counts as
                // a change and updates the LEDs and sound.
                int level = -1;
                boolean hasSetWifiSignalLevel = false;
                while (!isFinishing() && Thread.currentThread() == wifiLevelThread) {
                    int rssi = wifiManager.getConnectionInfo().getRssi();
                    int oldLevel = level;
                    // The level is the helper's value plus one. When Wi-Fi is not connected, the
                    // level is forced to 1 without raising the low-signal alert; when connected,
                    // level 1 means low signal.
                    level = ARWifiHelper.calculateSignalLevel(rssi, 5) + 1;
                    NetworkInfo nInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (nInfo.isConnected()) {
                        wifiSignalIsLow = level == 1;
                    } else {
                        level = 1;
                        wifiSignalIsLow = false;
                    }

                    if (oldLevel != level) {
                        skyControllerLeds.setDeviceWifiAlert(wifiSignalIsLow);
                        skyControllerLeds.setDeviceWifiLevel(level);

                        // The drone battery only counts while airborne. For example, a low drone
                        // battery with droneIsLanded true and the other two flags false plays no
                        // sound.
                        alertSoundUtils.setPlaySound((droneBatteryIsLow & !droneIsLanded) | scBatteryIsLow | wifiSignalIsLow);
                    }

                    // The listener and the router each get the first value they see plus later
                    // changes. hasSetWifiSignalLevel stays false until the router is bound, so a
                    // router bound later still receives the current level.
                    if ((rssiListener != null) && (!initialRssiHasBeenSent || (oldLevel != level))) {
                        rssiListener.onWifiRSSILevelChanged(level);
                        initialRssiHasBeenSent = true;
                    }

                    if ((router != null) && (!hasSetWifiSignalLevel || (oldLevel != level))) {
                        router.setSkyControllerWifiSignalLevel(level);
                        hasSetWifiSignalLevel = true;
                    }

                    try {
                        Thread.sleep(REFRESH_WIFI_STATE_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Recorded before start, so the new thread's first loop check already sees itself as
        // current. Older threads exit at their next check, up to one poll period later.
        wifiLevelThread = t;
        t.start();
    }

    /**
     * Returns the cached state for a device id, creating and caching it on first use when the API
     * is above Jelly Bean. Creation classifies the device and sets deviceControllerType. Returns
     * null when the input manager or the device is unavailable; on older APIs it returns whatever
     * the cache holds.
     */
    @SuppressLint("NewApi")
    public InputDeviceState getInputDeviceState(int deviceId) {
        InputDeviceState result = null;

        InputDeviceState current = inputDeviceStates.get(deviceId);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && current == null) {
            if (inputManager == null) {
                return result;
            }
            InputDevice device = inputManager.getInputDevice(deviceId);

            if (device == null) {
                return result;
            }

            if (DeviceUtils.isSkycontroller()) {
                current = new SkyControllerInputDeviceState(device);
                float battery = ((SkyControllerInputDeviceState) current).getBattery();

                updateSkyControllerLevelIndicators(battery);

                deviceControllerType = ENUM_DEVICE_CONTROLLER_TYPE.DEVICE_CONTROLLER_SKY;
                Log.d(TAG, "device detected : sky controller");
            } else {
                InputDevice dev = InputDevice.getDevice(deviceId);
                int sources = dev.getSources();

                // All three source masks must be fully present. For example, a device reporting
                // gamepad but not joystick stays generic.
                if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) &&
                        ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) &&
                        ((sources & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK)) {
                    current = new GamePadInputDeviceState(device);

                    deviceControllerType = ENUM_DEVICE_CONTROLLER_TYPE.DEVICE_CONTROLLER_GAMEPAD;
                    Log.d(TAG, "device detected : Game Pad");

                } else {
                    current = new GenericInputDeviceState(device);
                }
            }

            inputDeviceStates.put(deviceId, current);
        }

        result = current;

        return result;
    }

    /**
     * Handles a change set from the drone controller. dictionary lists the changed notification
     * keys, and null makes every block run. Each block reads current values from the controller's
     * full notification dictionary, not from the change set.
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary) {
        ARBundle incomingBundle = null;
        if (deviceController != null) {
            incomingBundle = deviceController.getNotificationDictionary();
        }

        // LED and alert updates apply only when DeviceUtils.isSkycontroller() is true.
        if (DeviceUtils.isSkycontroller()) {
            if (incomingBundle != null && (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification"))) {
                Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification");
                if (notificationBundle != null) {
                    // A missing state defaults to MAX, which lands in the default branch and
                    // clears the low battery flag.
                    int alert = notificationBundle.getInt("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotificationStateKey", ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_MAX.getValue());

                    ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM alertEnum = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.getFromValue(alert);

                    switch (alertEnum) {
                        case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_CRITICAL_BATTERY:
                        case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_LOW_BATTERY:
                            droneBatteryIsLow = true;
                            break;
                        default:
                            droneBatteryIsLow = false;
                            break;
                    }
                    skyControllerLeds.setDeviceBatteryAlert(droneBatteryIsLow);
                }
            }

            if (incomingBundle != null && (dictionary == null || dictionary.containsKey("DeviceControllerCommonStateBatteryStateChangedNotification"))) {
                Bundle notificationBundle = incomingBundle.getBundle("DeviceControllerCommonStateBatteryStateChangedNotification");
                if (notificationBundle != null) {
                    int batteryLevel = notificationBundle.getByte("DeviceControllerCommonStateBatteryStateChangedNotificationPercentKey", (byte) 0);

                    // Maps 0–100 percent onto 1–5 LEDs by rounding up. For example, 37 gives 1.85
                    // and so 2 LEDs, and 100 gives 5. 0 gives 0, which is raised to 1 so at least
                    // one LED stays lit.
                    float ratioValue = (batteryLevel * 5.0f / 100.0f);
                    int ledValue = (int) Math.ceil(ratioValue);
                    ledValue = ledValue <= 0 ? 1 : ledValue;

                    skyControllerLeds.setDeviceBatteryLevel(ledValue);
                }
            }

            if (incomingBundle != null && (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotification"))) {
                Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotification");
                if (notificationBundle != null) {
                    int navigateHomeStatus = notificationBundle.getInt("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotificationStateKey");
                    int reason = notificationBundle.getInt("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotificationReasonKey");

                    boolean navigatingHome = (ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM.getFromValue(navigateHomeStatus) == ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_INPROGRESS);

                    Log.d(TAG, "receive navigateHomeStatus=" + navigateHomeStatus + " navigatingHome=" + navigatingHome + " reason=" + ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_REASON_ENUM.getFromValue(reason));
                    skyControllerLeds.setReturningHome(navigatingHome);
                }
            }

            if (incomingBundle != null && (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification"))) {
                Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification");
                if (notificationBundle != null) {
                    int flyStateInt = notificationBundle.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey", ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX.getValue());

                    // Both LANDED and EMERGENCY count as on the ground for the battery alert rule;
                    // LANDING is reported to the LEDs separately.
                    droneIsLanded = ((flyStateInt == ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED.getValue()) ||
                            (flyStateInt == ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY.getValue()));

                    ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyStateInt);
                    boolean landing = ((flyState == ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDING));
                    skyControllerLeds.setLanding(landing);
                }
            }
        }

        // Stores the firmware version and records it per product with FirmwareVersionChecker, then
        // checks whether the serial and version are all known.
        if (incomingBundle != null && (dictionary == null || dictionary.containsKey("DeviceControllerSettingsStateProductVersionChangedNotification"))) {
            Bundle notificationBundle = incomingBundle.getBundle("DeviceControllerSettingsStateProductVersionChangedNotification");
            if (notificationBundle != null) {
                deviceFirmwareVersion = notificationBundle.getString("DeviceControllerSettingsStateProductVersionChangedNotificationSoftwareKey");

                ARDISCOVERY_PRODUCT_ENUM defaultProduct = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX;

                final ARDiscoveryDeviceService service = deviceController.getDeviceService();

                ARDISCOVERY_PRODUCT_ENUM product = ARDiscoveryService.getProductFromProductID(service.getProductID());

                FirmwareVersionChecker.addProductToLastConnectedFirmwareVersion(getApplicationContext(), product, deviceFirmwareVersion);

                checkFirmwareIfAllInfosReceived();
            }
        }

        // Serial updates also re-run the check, since the two serial halves and the version may
        // arrive in any order.
        if (incomingBundle != null && (dictionary == null
                || dictionary.containsKey("DeviceControllerSettingsStateProductSerialHighChangedNotification")
                || dictionary.containsKey("DeviceControllerSettingsStateProductSerialLowChangedNotification")
        )) {
            checkFirmwareIfAllInfosReceived();
        }

        // Switches to piloting when take-off is reported, but only while a SkyController
        // controller is set and the state key is present.
        if (skyControllerDeviceController != null && incomingBundle != null && (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification"))) {
            Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification");
            if (notificationBundle != null) {
                if (notificationBundle.containsKey("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey")) {
                    int flyStateInt = notificationBundle.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey", ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX.getValue());
                    ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM state = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyStateInt);

                    if (state == ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_TAKINGOFF) {
                        manageTakingOffAction();
                    }
                }

            }
        }

        // Mass storage, location policy and last-connected records run for every change set, each
        // filtering keys itself.
        deviceControllerNotificationMassStorageStateList(dictionary);

        mLocationPolicy.onNotificationDictionaryChanged(dictionary, incomingBundle);

        LastConnectedDrone.onNotificationDictionaryChanged(dictionary, incomingBundle);
    }

    /**
     * Forwards SkyController changes to the location policy and last-connected records.
     * incomingBundle is null when no SkyController controller is set.
     */
    @Override
    public void onSkyControllerNotificationDictionaryChanged(Bundle dictionary) {
        ARBundle incomingBundle = null;
        if (skyControllerDeviceController != null) {
            incomingBundle = skyControllerDeviceController.getNotificationDictionary();
        }

        mLocationPolicy.onSkyControllerNotificationDictionaryChanged(dictionary, incomingBundle);

        LastConnectedDrone.onSkyControllerNotificationDictionaryChanged(dictionary, incomingBundle);
    }

    /**
     * Waits until serial high, serial low and firmware version are all present and a device
     * service is selected, then runs the firmware alert check. When a SkyController is involved,
     * it also publishes the serial in the net service's TXT record. Serial collection starts as
     * soon as both halves are known, independently of the version.
     */
    private void checkFirmwareIfAllInfosReceived() {
        String firmwareVersion = null;
        String serialLow = null;
        String serialHigh = null;

        if (deviceController != null) {
            ARBundle incomingBundle = deviceController.getNotificationDictionary();

            Bundle productVersionNotification = incomingBundle.getBundle("DeviceControllerSettingsStateProductVersionChangedNotification");
            Bundle productSerialLowNotification = incomingBundle.getBundle("DeviceControllerSettingsStateProductSerialLowChangedNotification");
            Bundle productSerialHighNotification = incomingBundle.getBundle("DeviceControllerSettingsStateProductSerialHighChangedNotification");

            if (productSerialLowNotification != null && productSerialHighNotification != null) {
                serialLow = productSerialLowNotification.getString("DeviceControllerSettingsStateProductSerialLowChangedNotificationLowKey");
                serialHigh = productSerialHighNotification.getString("DeviceControllerSettingsStateProductSerialHighChangedNotificationHighKey");

                // The full serial is the high part followed by the low part; for example, "AB" and
                // "12" give "AB12". The same concatenation keys the firmware checks.
                DataCollectionUtils.initiateSerialNumberCollection(this, serialHigh + serialLow);
            }

            if (productVersionNotification != null) {
                firmwareVersion = productVersionNotification.getString("DeviceControllerSettingsStateProductVersionChangedNotificationSoftwareKey");
            }
        }


        if (mnc != null && mnc.getCurrentService() != null && firmwareVersion != null && serialLow != null && serialHigh != null) {

            ARDiscoveryDeviceService service = mnc.getCurrentService();
            ARDISCOVERY_PRODUCT_ENUM product = ARDiscoveryService.getProductFromProductID(service.getProductID());
            String deviceSerialKey = serialHigh + serialLow;

            deviceFirmwareVersion = firmwareVersion;

            displayFirmwareAlertIfNeeded(deviceSerialKey, deviceFirmwareVersion, product);

            if ((DeviceUtils.isSkycontroller() || mnc.getCurrentSkyControllerService() != null) && service != null) {
                if (service.getDevice() instanceof ARDiscoveryDeviceNetService) {
                    ARDiscoveryDeviceNetService netService = (ARDiscoveryDeviceNetService) service.getDevice();
                    // The TXT record becomes a one-field JSON object mapping the discovery device
                    // id key to the serial. The rename logic in
                    // deviceControllerNotificationMassStorageStateList later reads that key back.
                    netService.setTxtRecord(String.format("{\"%s\":\"%s\"}", ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_DEVICE_ID_KEY, deviceSerialKey));
                    Log.i(TAG, "added ... netService.getTxtRecord:" + netService.getTxtRecord());
                }
            }
        }
    }

    /**
     * Runs only when DeviceUtils.isSkycontroller() is false and handles two notifications. Mass
     * storage lists rebuild the media section's storage pages, and a product name change renames
     * the selected service.
     */
    private void deviceControllerNotificationMassStorageStateList(Bundle dictionary) {
        ARBundle incomingBundle = null;

        if (deviceController != null) {
            incomingBundle = deviceController.getNotificationDictionary();
        }

        if (!DeviceUtils.isSkycontroller()) {
            if (incomingBundle != null && (dictionary == null || dictionary.containsKey("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification"))) {

                List<ARMenusManager.ARMenuPage> massStorageArray = null;
                Bundle notificationInfoBundle = incomingBundle.getBundle("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification");
                Bundle notificationBundle = incomingBundle.getBundle("DeviceControllerCommonStateMassStorageStateListChangedNotification");
                // The info list and the state list are paired by storage key, and a key missing
                // from either is skipped. If either list is absent, massStorageArray stays null
                // and the navigation controller receives null.
                if (notificationInfoBundle != null && notificationBundle != null) {
                    massStorageArray = new ArrayList<>();
                    for (String massStorageIdKey : notificationInfoBundle.keySet()) {
                        Bundle notificationMassStorageInfo = notificationInfoBundle.getBundle(massStorageIdKey);
                        Bundle notificationMassStorage = notificationBundle.getBundle(massStorageIdKey);
                        if (notificationMassStorageInfo != null && notificationMassStorage != null) {

                            String name = notificationMassStorage.getString("DeviceControllerCommonStateMassStorageStateListChangedNotificationNameKey");
                            int pluggedInt = notificationMassStorageInfo.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationPluggedKey");
                            boolean plugged;
                            if (pluggedInt == 0) {
                                plugged = false;
                            } else {
                                plugged = true;
                            }
                            // Bytes are read signed; masking with 0xff turns, for example, -1 into
                            // 255, so the id ranges over 0–255.
                            int idKey = notificationMassStorageInfo.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationMassStorageIdKey") & 0xff;
                            int fullInt = notificationMassStorageInfo.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationFullKey");
                            boolean full;
                            if (fullInt == 0) {
                                full = false;
                            } else {
                                full = true;
                            }

                            // Only plugged storages get a page. Each page copies the
                            // ARMEDIASTORAGE template page and gets its own icon, title and
                            // extras.
                            if (plugged) {
                                int internalMemoryInt = notificationMassStorageInfo.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationInternalKey");
                                boolean internalMemory;
                                if (internalMemoryInt == 0) {
                                    internalMemory = false;
                                } else {
                                    internalMemory = true;
                                }

                                ARMenusManager.ARMenuMutableSection massStorageSection = (ARMenusManager.ARMenuMutableSection) menusManager.getaRMenuApplication().getSections().get(APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARMEDIA.getValue());
                                ARMenusManager.ARMenuPage massStorageTemplate = massStorageSection.getPages().get(APPLICATION_SECTION_ARMEDIA_PAGES_ENUM.APPLICATION_SECTION_ARMEDIA_PAGE_ARMEDIASTORAGE.getValue());

                                ARMenusManager.ARMenuPage page = new ARMenusManager.ARMenuPage(massStorageTemplate.getName(), massStorageTemplate.getLangid(), massStorageTemplate.getTitle(), massStorageTemplate.getIconFileName());

                                String iconFileNameToSet = internalMemory ? "sidebar_icn_internal.png" : "sidebar_icn_usb.png";
                                page.seticonFileName(iconFileNameToSet);

                                if (!internalMemory) {
                                    page.setLangid(null);
                                    // Only external storage sets massStorageId, and only when none
                                    // is set yet, so the first external storage seen stays
                                    // current.
                                    if (massStorageId == null) {
                                        massStorageId = idKey;
                                    }
                                }
                                page.setTitle(internalMemory ? "Internal Memory" : name);
                                page.setVisible(true);
                                page.setActive(!full);

                                // The page is marked present only if a class named
                                // com.renrinix.freeflight3.<name>.<name> can be loaded; the same
                                // name is used for its fragment class.
                                Class c = null;
                                try {
                                    c = Class.forName("com.renrinix.freeflight3." + page.getName() + "." + page.getName());
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                }
                                page.setPresent(c != null);
                                page.setParent(massStorageSection);
                                page.setFragmentClassFromName("com.renrinix.freeflight3." + page.getName() + "." + page.getName());

                                Bundle extras = new Bundle();
                                // The path is the name plus the id padded to three digits; for
                                // example, name "usb" with id 5 gives "usb_005".
                                extras.putString(MASS_STORAGE_PATH, String.format("%s_%03d", name, idKey));
                                extras.putString(MASS_STORAGE_ID_KEY, massStorageIdKey);
                                page.setExtras(extras);

                                massStorageArray.add(page);
                            }
                        }
                    }
                }
                mnc.updateMassStorageList(massStorageArray);
            }
            // A rename applies only without a SkyController service, and only to a Wi-Fi service
            // whose TXT record parses as JSON with a non-null device id. A parse failure counts as
            // no id, and the name is then left alone.
            if (mnc.getCurrentSkyControllerService() == null && incomingBundle != null && (dictionary == null || dictionary.containsKey("DeviceControllerSettingsStateProductNameChangedNotification"))) {
                Bundle notificationBundle = incomingBundle.getBundle("DeviceControllerSettingsStateProductNameChangedNotification");
                if (notificationBundle != null) {
                    String newName = notificationBundle.getString("DeviceControllerSettingsStateProductNameChangedNotificationNameKey");
                    ARDiscoveryDeviceService mainService = getMncMainCurrentService();
                    if ((mainService != null) && (newName != null) && !newName.equals(mainService.getName())) {
                        if (mainService.getDevice() instanceof ARDiscoveryDeviceNetService) {
                            String data = ((ARDiscoveryDeviceNetService) (mainService.getDevice())).getTxtRecord();
                            String discoveryID = null;
                            if (data != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(data);
                                    if (!jsonObject.isNull(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_DEVICE_ID_KEY)) {
                                        discoveryID = jsonObject.getString(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_DEVICE_ID_KEY);
                                    }
                                } catch (JSONException e) {
                                    // nothing to do
                                }
                            }

                            if (discoveryID != null) {
                                mainService.setName(newName);
                                ((ARDiscoveryDeviceNetService) mainService.getDevice()).setName(newName);

                                if (mnc != null) {
                                    mnc.onServicesDevicesListUpdated();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the download action as a service intent, attaching the current service when one is
     * selected.
     */
    public void startUpdaterDownloader() {
        // Launch service
        final Intent updaterIntent = new Intent(UPDATER_PLF_DOWNLOAD_INTENT);

        if (mnc.getCurrentService() != null) {
            updaterIntent.putExtra("com.renrinix.freeflight3.menumanager.MainNavigationController.appFolderKey", mnc.getCurrentService());
        }

        startService(updaterIntent);
    }

    /**
     * A blacklisted firmware takes precedence; that check runs only when
     * DeviceUtils.isSkycontroller() is false. Otherwise an update alert is shown when
     * FirmwareVersionChecker asks for one, after recording the serial as checked.
     */
    public void displayFirmwareAlertIfNeeded(final String serial, String deviceFirmwareVersion, final ARDISCOVERY_PRODUCT_ENUM product) {
        boolean showBlacklistFirmwareAlert;
        showBlacklistFirmwareAlert = false;

        if (!DeviceUtils.isSkycontroller()) {
            showBlacklistFirmwareAlert = FirmwareVersionChecker.isBlacklistFirmwareAlertNeeded(getApplicationContext(), deviceFirmwareVersion, product);
        }

        if (showBlacklistFirmwareAlert) {
            displayFirmwareBlacklistedAlert(product);
        } else {
            boolean showFirmwareAlert = FirmwareVersionChecker.isFirmwareAlertNeeded(getApplicationContext(), serial, deviceFirmwareVersion, product);
            if (showFirmwareAlert) {
                Log.d(TAG, "firmware version too old [" + serial + "] [" + deviceFirmwareVersion + "] [" + product + "]");
                FirmwareVersionChecker.addSerialToCheckedFirmware(getApplicationContext(), serial, product);
                displayFirmwareUpdateAlert(product);
            }
        }
    }

    /**
     * The SkyController controller reports its version through getNapSoftVersion; any other
     * controller through the product version notification. Returns null when neither is available.
     */
    private String getFirmwareVersion(DeviceController deviceController) {
        ARBundle incomingBundle = null;
        String firmwareVersion = null;

        if (skyControllerDeviceController != null && deviceController == skyControllerDeviceController) {
            firmwareVersion = skyControllerDeviceController.getNapSoftVersion();
        } else {
            if (deviceController != null) {
                incomingBundle = deviceController.getNotificationDictionary();
            }

            if (incomingBundle != null) {
                Bundle productVersionNotification = incomingBundle.getBundle("DeviceControllerSettingsStateProductVersionChangedNotification");

                if (productVersionNotification != null) {
                    firmwareVersion = productVersionNotification.getString("DeviceControllerSettingsStateProductVersionChangedNotificationSoftwareKey");
                }
            }
        }

        return firmwareVersion;
    }

    /**
     * False unless both a firmware version and a service are known; then FirmwareVersionChecker
     * decides from the version and the product derived from the service's id.
     */
    private boolean isFirmwareBlacklisted(DeviceController deviceController, ARDiscoveryDeviceService service) {
        boolean isBlacklisted = false;

        String firmwareVersion = getFirmwareVersion(deviceController);

        if (firmwareVersion != null && service != null) {

            isBlacklisted = FirmwareVersionChecker.isBlacklistFirmwareAlertNeeded(this, firmwareVersion, ARDiscoveryService.getProductFromProductID(service.getProductID()));
        }

        return isBlacklisted;
    }

    /**
     * Checks the main service (the SkyController's when connected) and the sub service. When both
     * are blacklisted, only the main one's alert is shown. Always returns false on SkyController
     * devices.
     */
    public boolean displayBlacklistAlertIfNeeded() {
        boolean displayBlacklistAlert = false;

        if (!DeviceUtils.isSkycontroller()) {
            boolean isMainDCBlacklisted = false;
            boolean isSubDCBlacklisted = false;
            if ((getMainDeviceController() != null) && (getMncMainCurrentService() != null)) {
                isMainDCBlacklisted = isFirmwareBlacklisted(getMainDeviceController(), getMncMainCurrentService());
            }
            if ((getSubDeviceController() != null) && (getMncSubCurrentService() != null)) {
                isSubDCBlacklisted = isFirmwareBlacklisted(getSubDeviceController(), getMncSubCurrentService());
            }

            if (isMainDCBlacklisted || isSubDCBlacklisted) {
                displayBlacklistAlert = true;

                // display first alert
                if (isMainDCBlacklisted) {
                    displayFirmwareBlacklistedAlert(ARDiscoveryService.getProductFromProductID(getMncMainCurrentService().getProductID()));
                } else if (isSubDCBlacklisted) {
                    displayFirmwareBlacklistedAlert(ARDiscoveryService.getProductFromProductID(getMncSubCurrentService().getProductID()));
                }
            }
        }

        return displayBlacklistAlert;
    }

    /**
     * Builds the blacklist message by product family and posts the dialog to the main looper, so
     * callers on any thread can use it. Unknown families leave the message null.
     */
    public void displayFirmwareBlacklistedAlert(final ARDISCOVERY_PRODUCT_ENUM product) {
        final ARDISCOVERY_PRODUCT_FAMILY_ENUM productFamily = ARDiscoveryService.getProductFamily(product);
        String productName = ARDiscoveryService.getProductName(product);
        String message = null;
        switch (productFamily) {
            case ARDISCOVERY_PRODUCT_FAMILY_ARDRONE:
                message = String.format(getString(R.string.UT000015), productName);
                break;
            case ARDISCOVERY_PRODUCT_FAMILY_MINIDRONE:
                message = String.format(getString(R.string.UT000017), productName, UPDATE_WEBSITE_URL);
                break;
            case ARDISCOVERY_PRODUCT_FAMILY_JS:
                message = String.format(getString(R.string.UT000016), productName);
                break;
            case ARDISCOVERY_PRODUCT_FAMILY_SKYCONTROLLER:
                message = String.format(getString(R.string.UT000018), productName, UPDATE_WEBSITE_URL);
                break;
            default:
                break;
        }
        final String msg = message;

        final Handler handler = new Handler(getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER) {
                    displaySkyControllerFirmwareAlertDialog(getString(R.string.UT000004), msg, getResources().getString(R.string.UT000000));
                } else {
                    displayFirmwareAlertDialog(getString(R.string.UT000004), msg, getResources().getString(R.string.UT000000));
                }
            }
        });
    }

    public void displayActionBar(boolean display) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (display) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    public Intent getRouterIntent() {
        return this.routerIntent;
    }

    /**
     * Shows a two-button confirmation. The listener runs only for the positive button, after the
     * dialog is dismissed; touching outside dismisses without calling it.
     */
    public void displayBackConfirmation(final OnConfirmationListener listener) {
        final ARButton negativeButton = new ARButton(this);
        negativeButton.setText(getResources().getString(R.string.UT000010).toUpperCase());

        final ARButton positiveButton = new ARButton(this);
        positiveButton.setText(getResources().getString(R.string.UT000009).toUpperCase());


        ARAlertDialog.Builder builder = new ARAlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.UT001007));
        builder.setMessage(getResources().getString(R.string.UT001006));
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

    /**
     * The SkyController service is preferred over the drone service; returns null when neither is
     * selected.
     */
    private ARDiscoveryDeviceService getMncMainCurrentService() {
        ARDiscoveryDeviceService mainCurrentService = null;

        MainNavigationController mnc = getMainNavigationController();
        if (mnc != null) {
            mainCurrentService = mnc.getCurrentSkyControllerService();

            if (mainCurrentService == null) {
                mainCurrentService = mnc.getCurrentService();
            }
        }

        return mainCurrentService;
    }

    /**
     * Treats the selected drone service as a sub service only when its getDevice() returns null;
     * otherwise returns null.
     */
    private ARDiscoveryDeviceService getMncSubCurrentService() {
        ARDiscoveryDeviceService subCurrentService = null;

        MainNavigationController mnc = getMainNavigationController();
        if (mnc != null) {
            ARDiscoveryDeviceService currentService = mnc.getCurrentService();

            if (currentService != null && currentService.getDevice() == null)
                subCurrentService = currentService;
        }

        return subCurrentService;
    }

    /**
     * Returns the drone controller when it reports isSubDeviceController(), otherwise null.
     */
    private DeviceController getSubDeviceController() {
        DeviceController subDeviceController = null;

        if (deviceController != null && deviceController.isSubDeviceController()) {
            subDeviceController = deviceController;
        }

        return subDeviceController;
    }

    public void setInAppPurchaseListener(InAppPurchaseListener listener) {
        this.inAppPurchaseListener = listener;
    }

    /**
     * Joins three constants and decodes the result for the billing helper. The pieces must stay in
     * the order STARTING_KEY, middle, LAST_KEY.
     */
    private String getInAppKey() {
        return decode(STARTING_KEY + getMiddleKey() + LAST_KEY);
    }


    /**
     * Reverses the whole string, then Base64-decodes it, XORs every byte with 125 and re-encodes
     * the bytes. If the reversed text is not valid Base64, the exception is printed and the
     * reversed string is returned as is.
     */
    public static String decode(String source) {
        String result = inverse(source);
        try {
            result = XOR(result, 125);
        } catch (Base64DecoderException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Applying it twice with the same b returns the original Base64 text, because XOR with the
     * same byte cancels out.
     */
    public static String XOR(String s, int b) throws Base64DecoderException {

        byte[] chars = Base64.decode(s);

        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= b;
        }

        return Base64.encode(chars);
    }

    /**
     * Swaps characters in place from both ends toward the middle. For example, "abcde" becomes
     * "edcba" with "c" untouched; an empty string comes back empty.
     */
    public static String inverse(String source) {
        char[] chars = source.toCharArray();
        int length = source.length();
        for (int i = 0; i < length / 2; ++i) {
            final char c = chars[i];
            chars[i] = chars[length - i - 1];
            chars[length - i - 1] = c;
        }
        return String.valueOf(chars);
    }

    /**
     * Converts the SkyController voltage into a percent and a level. The percent goes to the
     * router only when it changes. Level 0 marks the SkyController battery as low and updates the
     * LEDs and the alert sound.
     */
    private void updateSkyControllerLevelIndicators(float battery) {
        int batteryPercent = SkyControllerBattery.getPercentFromVoltage(battery);
        if (batteryPercent != skyControllerBatteryPercent) {
            if (router != null) {
                router.setSkyControllerBattery(batteryPercent);
            }
            skyControllerBatteryPercent = batteryPercent;
        }

        int batteryLevel = SkyControllerBattery.getLevelFromVoltage(battery);

        scBatteryIsLow = (batteryLevel == 0);

        skyControllerLeds.setNapBatteryLevel(batteryLevel);
        skyControllerLeds.setNapBatteryAlert(scBatteryIsLow);

        alertSoundUtils.setPlaySound((droneBatteryIsLow & !droneIsLanded) | scBatteryIsLow | wifiSignalIsLow);
    }

    public int getSkyControllerBatteryPercent() {
        return skyControllerBatteryPercent;
    }

    private LocationPolicy mLocationPolicy;

    /**
     * Location updates start at creation and stop after the first fix in onLocationChanged, or in
     * onDestroy. LocationPolicy shares the same manager instance.
     */
    private void initLocationManager() {
        mLocationManager = new SmartLocationManager(getApplicationContext());
        mLocationPolicy = new LocationPolicy(mLocationManager);
        mLocationManager.requestLocationUpdates(this);
    }

    private void initMacgyverService() {
        if (!DeviceUtils.isSkycontroller()) {
            Intent serviceIntent = new Intent(this, ARMacgyverUploadService.class);
            startService(serviceIntent);
            Log.d(TAG, "start macgyver uploader service");
        }
    }

    /**
     * One fix is enough: the location is saved, updates stop and ElectricFrequencyResolverService
     * is started. A null location changes nothing.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Freq => Location received");

        if (location != null) {
            ElectricFrequencyResolver.saveLocation(this, location);

            if (mLocationManager != null) {
                mLocationManager.removeUpdates(this);
            }

            Intent serviceIntent = new Intent(this, ElectricFrequencyResolverService.class);
            startService(serviceIntent);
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

    /**
     * Sends the resolved electric frequency to the drone unless it is still the unknown value.
     * Skipped when DeviceUtils.isSkycontroller() is true.
     */
    private void sendElectricFrequency(ARDrone3DeviceController deviceController) {
        if (!DeviceUtils.isSkycontroller()) {
            ARCOMMANDS_ARDRONE3_ANTIFLICKERING_ELECTRICFREQUENCY_FREQUENCY_ENUM electricFrequency = ElectricFrequencyResolver.getElectricFrequency(this);

            if (electricFrequency != ARCOMMANDS_ARDRONE3_ANTIFLICKERING_ELECTRICFREQUENCY_FREQUENCY_ENUM.eARCOMMANDS_ARDRONE3_ANTIFLICKERING_ELECTRICFREQUENCY_FREQUENCY_UNKNOWN_ENUM_VALUE) {
                deviceController.changeElectricFrequency(electricFrequency);
                Log.d(TAG, "Freq => Did send electric frequency to drone = " + electricFrequency);
            }
        }
    }

    /**
     * Stores the product name without spaces and the firmware version as an unordered string set
     * keyed by the device serial. Nothing is written unless both values are known.
     */
    private void saveProductFirmwareVersion() {
        SharedPreferences pref = getSharedPreferences("FACEBOOK_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        ARDISCOVERY_PRODUCT_ENUM productID = ARDiscoveryService.getProductFromProductID(getMncMainCurrentService().getProductID());
        String productName = ARDiscoveryService.getProductName(productID).replaceAll(" ", "");

        DeviceController dc = getMainDeviceController();

        if (dc != null) {
            String firmwareVersion = getFirmwareVersion(dc);
            String deviceSerialAsKey = DeviceUtils.getDeviceSerial(dc);

            if (firmwareVersion != null && deviceSerialAsKey != null) {
                HashSet<String> values = new HashSet<>();
                values.add(productName);
                values.add(firmwareVersion);
                editor.putStringSet(deviceSerialAsKey, values).commit();
            }
        }
    }

    public ARMapping getARMapper() {
        return keyMapper;
    }

    /**
     * Offers the registration dialog when Internet becomes reachable, never while piloting or
     * flight plan is displayed. On the welcome page any reachable state triggers it; elsewhere
     * only a change from unreachable to reachable does. A dialog already showing, or Play Services
     * not reporting SUCCESS, blocks it.
     */
    private void onNetworkStatusChanged(@NonNull Intent intent) {
        boolean showDialog = false;

        if (!isFlightPlanDisplayed() && !isPilotingDisplayed()) {
            boolean previousInternetReachable = intent.getBooleanExtra("IsPreviousInternetReachableIntentKey", false);
            boolean currentInternetReachable = intent.getBooleanExtra("IsInternetReachableIntentKey", false);

            Log.d(TAG, "onNetworkStatusChanged - previousInternetReachable : " + previousInternetReachable + ", currentInternetReachable : " + currentInternetReachable);

            if (isDefaultWelcomeDisplayed()) {
                // If default welcome is displayed, we can show a dialog at any time
                showDialog = currentInternetReachable;
            } else if (!previousInternetReachable && currentInternetReachable) {
                // else, we can only show a dialog when passing from no Internet to Internet
                showDialog = true;
            }

            if (showDialog && ((academyDialog == null) || !academyDialog.isShowing())) {
                int code = checkGooglePlayService();
                if (code == ConnectionResult.SUCCESS) {
                    showRegistrationDialog();
                }
            }
        }
    }

    private SharedPreferences getPreferences(String key) {
        return getSharedPreferences(key, MODE_PRIVATE);
    }

    /**
     * Picks a service to auto-connect. Among visible Wi-Fi services the first one wins unless a
     * later one matches the last product name or the current pick is a SkyController. If no Wi-Fi
     * service is found, BLE services are ranked by signal and the last connected one is preferred
     * over the strongest. Returns null for an empty list.
     */
    private ARDiscoveryDeviceService productAlgorithmSelection(List<ARMenusManager.ARMenuPage> products) {
        ARDiscoveryDeviceService selectedService = null;

        List<ARDiscoveryDeviceService> BLEServiceCopy = new ArrayList<>();

        if (products.size() > 0) {
            String lastWifiProductName = getDevicePreferences(keyARLastProductName);

            ARMenusManager.ARMenuMutableSection deviceList = mnc.getDevices();
            if (deviceList != null) {
                // first list of devices, we check the lastWifiDevice and the firstDeviceAvailable
                for (ARMenusManager.ARMenuPage page : deviceList.getVisiblePages()) {
                    ARDiscoveryDeviceService service = page.getExtras().getParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.skyControllerDeviceServiceKey");
                    if (service == null) {
                        service = page.getExtras().getParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey");
                    }
                    if (service.getDevice() instanceof ARDiscoveryDeviceNetService) {
                        // Keeps the current pick when one exists, the candidate's name differs
                        // from the last product name, and the pick is not a SkyController;
                        // otherwise the candidate replaces it.
                        if ((selectedService != null) && ((lastWifiProductName == null) || (!lastWifiProductName.equals(service.getName()))) && (ARDiscoveryService.getProductFromProductID(selectedService.getProductID()) != ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER)) {

                        } else {
                            selectedService = service;
                        }
                    } else if (service.getDevice() instanceof ARDiscoveryDeviceBLEService) {
                        BLEServiceCopy.add(service);
                    } else {
                        Log.e(TAG, "Unknow service " + service.getDevice());
                    }
                }
            }

            if (selectedService == null) { // didn't found lastDevice/firstDevice in wifi
                String lastBLEProductName = getDevicePreferences(keyARLastProductName);

                // Sorted by descending signal; for example, signals 60 and 30 put the 60 service
                // first.
                Collections.sort(BLEServiceCopy, new Comparator<ARDiscoveryDeviceService>() {
                    @Override
                    public int compare(ARDiscoveryDeviceService lhs, ARDiscoveryDeviceService rhs) {
                        return (((ARDiscoveryDeviceBLEService) rhs.getDevice()).getSignal() - ((ARDiscoveryDeviceBLEService) lhs.getDevice()).getSignal());
                    }
                });
                // The first (strongest) service is taken, but a name match with the last product
                // overrides it and stops the search.
                for (ARDiscoveryDeviceService bleService : BLEServiceCopy) {
                    if (selectedService == null) { // get the ble device with the best signal value
                        selectedService = bleService;
                    }

                    if ((lastBLEProductName != null) && (lastBLEProductName.equals(bleService.getName()))) { // if device match last product connected, return it and end the algorithm
                        selectedService = bleService;
                        break;
                    }
                }
            }
        }
        return selectedService;
    }

    /**
     * Returns true when an update alert was scheduled for this controller. The serial is recorded
     * as checked whether or not an alert is needed. A null controller, version or serial returns
     * false.
     */
    private boolean checkFirmwareVersion(DeviceController controller) {
        String firmwareVersion = null;
        String deviceSerialKey = null;

        if (controller != null) {
            deviceSerialKey = DeviceUtils.getDeviceSerial(controller);

            if (controller instanceof SkyControllerDeviceController) {
                firmwareVersion = controller.getNapSoftVersion();
            } else {
                ARBundle incomingBundle = controller.getNotificationDictionary();

                Bundle productVersionNotification = incomingBundle.getBundle("DeviceControllerSettingsStateProductVersionChangedNotification");
                if (productVersionNotification != null) {
                    firmwareVersion = productVersionNotification.getString("DeviceControllerSettingsStateProductVersionChangedNotificationSoftwareKey");
                }
            }
        }

        if (mnc != null && firmwareVersion != null && deviceSerialKey != null) {
            ARDISCOVERY_PRODUCT_ENUM product = ARDiscoveryService.getProductFromProductID(controller.getDeviceService().getProductID());

            boolean alertIsNeeded = FirmwareVersionChecker.isFirmwareAlertNeeded(this, deviceSerialKey, firmwareVersion, product);
            FirmwareVersionChecker.addSerialToCheckedFirmware(this, deviceSerialKey, product);
            if (alertIsNeeded) {
                displayFirmwareUpdateAlert(product);
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the message by product family, and nothing is shown for other families. The dialog is
     * posted on the main looper 2000 ms later.
     */
    public void displayFirmwareUpdateAlert(final ARDISCOVERY_PRODUCT_ENUM product) {
        final ARDISCOVERY_PRODUCT_FAMILY_ENUM productFamily = ARDiscoveryService.getProductFamily(product);
        String productName = ARDiscoveryService.getProductName(product);
        String message = null;
        switch (productFamily) {
            case ARDISCOVERY_PRODUCT_FAMILY_ARDRONE:
                message = String.format(getString(R.string.UT000012), productName);
                break;
            case ARDISCOVERY_PRODUCT_FAMILY_MINIDRONE:
                message = String.format(getString(R.string.UT000006), productName, UPDATE_WEBSITE_URL);
                break;
            case ARDISCOVERY_PRODUCT_FAMILY_JS:
                message = String.format(getString(R.string.UT000005), productName);
                break;
            case ARDISCOVERY_PRODUCT_FAMILY_SKYCONTROLLER:
                message = String.format(getString(R.string.UT000014), productName, UPDATE_WEBSITE_URL);
                break;
            default:
                break;
        }

        if (message != null) {
            final String msg = message;

            final Handler handler = new Handler(getMainLooper());

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER) {
                        displaySkyControllerFirmwareAlertDialog(getString(R.string.UT000004), msg, getResources().getString(R.string.UT000000));
                    } else {
                        displayFirmwareAlertDialog(getString(R.string.UT000004), msg, getResources().getString(R.string.UT000000));
                    }
                }
            }, 2000);
        }
    }

    /**
     * Shown only when DeviceUtils.isSkycontroller() is false or HDMI is plugged, and a dialog
     * already on screen blocks a second one. displayFirmwareAlertDialog below follows the same
     * rules with its own field.
     */
    private void displaySkyControllerFirmwareAlertDialog(String title, String message, String buttonTitle) {
        if ((!DeviceUtils.isSkycontroller()) || (DeviceUtils.isSkycontroller() && DeviceUtils.isHDMIPlugged())) {

            if ((skyControllerFirmwareAlertDialog != null) && skyControllerFirmwareAlertDialog.isShowing()) {
                return;
            }

            ARAlertDialog.Builder dbuilder = new ARAlertDialog.Builder(this);

            dbuilder.setMessage(message);
            dbuilder.setTitle(title);
            ARButton button = new ARButton(this);
            button.setText(buttonTitle.toUpperCase());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (skyControllerFirmwareAlertDialog != null) {
                        skyControllerFirmwareAlertDialog.dismiss();
                        skyControllerFirmwareAlertDialog = null;
                    }
                }
            });
            dbuilder.setPositiveButton(button);

            skyControllerFirmwareAlertDialog = dbuilder.create();
            skyControllerFirmwareAlertDialog.show();
        }
    }

    private void displayFirmwareAlertDialog(String title, String message, String buttonTitle) {
        if ((!DeviceUtils.isSkycontroller()) || (DeviceUtils.isSkycontroller() && DeviceUtils.isHDMIPlugged())) {

            if ((firmwareAlertDialog != null) && firmwareAlertDialog.isShowing()) {
                return;
            }

            ARAlertDialog.Builder dbuilder = new ARAlertDialog.Builder(this);

            dbuilder.setMessage(message);
            dbuilder.setTitle(title);
            ARButton button = new ARButton(this);
            button.setText(buttonTitle.toUpperCase());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (firmwareAlertDialog != null) {
                        firmwareAlertDialog.dismiss();
                        firmwareAlertDialog = null;
                    }
                }
            });
            dbuilder.setPositiveButton(button);

            firmwareAlertDialog = dbuilder.create();
            firmwareAlertDialog.show();
        }
    }

    /**
     * Returns the drone controller's service, falling back to the SkyController controller's
     * service, and null when neither controller is set.
     */
    private ARDiscoveryDeviceService getMainCurrentService() {
        ARDiscoveryDeviceService mainCurrentService = null;

        if (deviceController != null) {
            mainCurrentService = deviceController.getDeviceService();
        }

        if (mainCurrentService == null && skyControllerDeviceController != null) {
            mainCurrentService = skyControllerDeviceController.getDeviceService();
        }

        return mainCurrentService;
    }

    /**
     * Records the main controller's serial as checked with FirmwareVersionChecker.
     */
    @Override
    public void writeFirmwareUpdateState() {
        DeviceController deviceController = getMainDeviceController();
        String deviceSerialKey = DeviceUtils.getDeviceSerial(deviceController);
        ARDISCOVERY_PRODUCT_ENUM product = ARDiscoveryService.getProductFromProductID(deviceController.getDeviceService().getProductID());

        if (deviceSerialKey != null) {
            FirmwareVersionChecker.addSerialToCheckedFirmware(this, deviceSerialKey, product);
        }
    }

    /**
     * The SkyController controller takes priority; falls back to the drone controller and may be
     * null.
     */
    private DeviceController getMainDeviceController() {
        DeviceController mainDeviceController = skyControllerDeviceController;
        if (mainDeviceController == null) {
            mainDeviceController = deviceController;
        }

        return mainDeviceController;
    }

    /**
     * True only when the center fragment asks to stay on disconnection; no fragment gives the
     * default action.
     */
    public boolean shouldStayInCurrentFragment() {
        boolean stay = false;
        ARFragment fragment = getCenterFragment();

        ARFragment.ARFRAGMENT_ACTION_ENUM disconnectionAction = ARFragment.ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_DEFAULT;
        if (fragment != null) {
            disconnectionAction = fragment.executeActionOnDisconnect(false);
        }

        stay = (disconnectionAction == ARFragment.ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_SHOULD_STAY_ON_CURRENT_FRAGMENT);

        return stay;
    }

    /**
     * Called if device was disconnect and you want to reconnect to another drone.
     * Refreshes the drone list.
     */
    @Override
    public void updateDeviceListToReconnect() {
        // Refreshes the navigation list, then calls onRefreshDeviceList, which forwards to
        // connectionManager.serviceFound().
        mnc.refreshDevicesList();
        onRefreshDeviceList();
    }

    /**
     * Called if device was disconnect and you want to reconnect to the same drone
     *
     * @return null if no new service is to be selected, the selected service otherwise.
     */
    @Override
    public ARDiscoveryDeviceService autoSelectService() {
        // First looks for the previously selected drone service (or, when there is none, the
        // SkyController service) among visible pages by equals. When the list holds an equal but
        // different instance, that page's services are adopted. Falls back to
        // productAlgorithmSelection over all pages when nothing is found.
        ARDiscoveryDeviceService newServiceSelected = null;
        ARDiscoveryDeviceService previousServiceSelected = mnc.getCurrentService();
        ARDiscoveryDeviceService previousSkyControllerServiceSelected = mnc.getCurrentSkyControllerService();
        ARMenusManager.ARMenuMutableSection deviceList = mnc.getDevices();
        boolean found = false;
        if (deviceList != null) {
            if (previousServiceSelected != null) {
                for (ARMenusManager.ARMenuPage page : deviceList.getVisiblePages()) {
                    if (previousServiceSelected.equals(page.getExtras().getParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey"))) {
                        found = true;
                        if (previousServiceSelected != page.getExtras().getParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey")) {
                            previousServiceSelected = page.getExtras().getParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey");
                            previousSkyControllerServiceSelected = page.getExtras().getParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.skyControllerDeviceServiceKey");
                        }
                    }
                }
            } else if (previousSkyControllerServiceSelected != null) {
                for (ARMenusManager.ARMenuPage page : deviceList.getVisiblePages()) {
                    if (previousSkyControllerServiceSelected.equals(page.getExtras().getParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.skyControllerDeviceServiceKey"))) {
                        found = true;
                        if (previousSkyControllerServiceSelected != page.getExtras().getParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.skyControllerDeviceServiceKey")) {
                            previousSkyControllerServiceSelected = page.getExtras().getParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.skyControllerDeviceServiceKey");
                            previousServiceSelected = page.getExtras().getParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey");
                        }
                    }
                }
            }
        }
        if (found) {
            newServiceSelected = previousServiceSelected;
        }

        if (newServiceSelected == null && deviceList != null) {
            newServiceSelected = productAlgorithmSelection(deviceList.getPages());
        }

        return newServiceSelected;
    }

    /**
     * Clears the navigation selection for each controller ConnectionManager has already nulled,
     * and returns to welcome unless the fragment wants to stay. It refreshes the list for unwanted
     * disconnects, resets SkyController LEDs and alert flags to their landed defaults, and clears
     * the storage menu.
     */
    @Override
    public void deviceDidDisconnect(boolean isWanted) {
        if (deviceController == null) {
            mnc.setCurrentService(null);

            mLocationPolicy.onDeviceControllerDisconnected();
        }
        if (skyControllerDeviceController == null) {
            mnc.setCurrentSkyControllerService(null);

            mLocationPolicy.onSkyControllerDeviceControllerDisconnected();
        }

        // Verify if the current fragment should be reinitialized on disconnect
        if (!shouldStayInCurrentFragment()) {
            displayDefaultWelcome(true);
        }

        //get back to list
        if (!isWanted) {
            updateDeviceListToReconnect();
        }

        if (DeviceUtils.isSkycontroller()) {
            skyControllerLeds.setDeviceBatteryLevel(1);
            skyControllerLeds.setDeviceWifiAlert(false);
            skyControllerLeds.setDeviceBatteryAlert(false);
            skyControllerLeds.setLanding(false);
            skyControllerLeds.setReturningHome(false);

            droneBatteryIsLow = false;
            droneIsLanded = true;
            wifiSignalIsLow = false;

            // After the drone flags are reset, only the SkyController's own battery can still
            // trigger the sound.
            alertSoundUtils.setPlaySound(scBatteryIsLow);
        }
        mnc.updateMassStorageList(null);
    }

    /**
     * Order: sync navigation, record last-connected data, send the electric frequency to
     * ARDrone3-family drones and remember the product name. Then possibly reset to welcome, run at
     * most one firmware alert (drone first, then SkyController) and finish with deviceDidStart.
     */
    @Override
    public void deviceDidConnect() {
        deviceDidConnectInternal();

        if (skyControllerDeviceController != null) {
            LastConnectedDrone.onSkyControllerNotificationDictionaryChanged(null, skyControllerDeviceController.getNotificationDictionary());
            LastConnectedDrone.setValue("LastSkyDataSoftwareKey", skyControllerDeviceController.getNapSoftVersion());
        }

        if (deviceController != null) {
            LastConnectedDrone.onNotificationDictionaryChanged(null, deviceController.getNotificationDictionary());
            // Only ARDRONE and BEBOP_2 product ids are cast to ARDrone3DeviceController.
            if ((ARDiscoveryService.getProductFromProductID(deviceController.getDeviceService().getProductID()) == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE) ||
                    (ARDiscoveryService.getProductFromProductID(deviceController.getDeviceService().getProductID()) == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2)) {
                sendElectricFrequency((ARDrone3DeviceController) deviceController);
            }
        }

        ARDISCOVERY_PRODUCT_ENUM product = ARDiscoveryService.getProductFromProductID(getMainCurrentService().getProductID());
        String productName = ARDiscoveryService.getProductName(product);

        if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER) {
            LastConnectedDrone.setValue("LastSkyDataProductKey", productName);
        } else {
            LastConnectedDrone.setValue("LastDroneDataProductKey", productName);
        }

        // The name saved here is what productAlgorithmSelection prefers on the next auto
        // selection.
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(keyARLastProductName, getMainCurrentService().getName());
        editor.commit();

        Log.d(TAG, "update welcome for connected device");
        ARFragment fragment = getCenterFragment();
        if (fragment != null) {
            boolean returnToWelcome = fragment.returnWelcomeOnDeviceConnectionChanged(getMainDeviceController().getDeviceService().getProductID());
            if (returnToWelcome) {
                displayDefaultWelcome(true);
            }
        }

        // If the firmware alert is displayed, don't display another one.
        if (!checkFirmwareVersion(deviceController)) {
            checkFirmwareVersion(skyControllerDeviceController);
        }
        deviceDidStart();
    }

    /**
     * Copies each controller's service into the navigation controller and informs the location
     * policy about connected controllers. A missing controller clears its selection without
     * informing the policy.
     */
    private void deviceDidConnectInternal() {
        if (skyControllerDeviceController != null) {
            mnc.setCurrentSkyControllerService(skyControllerDeviceController.getDeviceService());
            mLocationPolicy.onSkyControllerDeviceControllerConnected();
        } else {
            mnc.setCurrentSkyControllerService(null);
        }
        if (deviceController != null) {
            mnc.setCurrentService(deviceController.getDeviceService());
            mLocationPolicy.onDeviceControllerConnected(deviceController);
        } else {
            mnc.setCurrentService(null);
        }
    }

    /**
     * Called by ConnectionManager with either controller. The drone path checks firmware with
     * whatever notifications are already present, and the center fragment is told about each
     * non-null controller.
     */
    @Override
    public void setDeviceController(DeviceController deviceController, boolean isRemoteController) {
        if (isRemoteController) {
            this.skyControllerDeviceController = deviceController;
            if (this.skyControllerDeviceController != null) {
                ARFragment fragment = getCenterFragment();
                if (fragment != null) {
                    fragment.onSkyControllerDeviceControllerConnected();
                }
            }
        } else {
            this.deviceController = deviceController;
            if (this.deviceController != null) {
                checkFirmwareIfAllInfosReceived();
                ARFragment fragment = getCenterFragment();
                if (fragment != null) {
                    fragment.onDeviceControllerConnected();
                }
            }
        }
    }

    /**
     * Plays a sound when DeviceUtils.isSkycontroller() is true, releasing the player when it
     * completes. Otherwise it may show the warning dialog, reusing the same dialog across
     * connections. It then sets the orientation and notifies the center fragment.
     */
    private void deviceDidStart() {
        if (DeviceUtils.isSkycontroller()) {
            final MediaPlayer mp = MediaPlayer.create(this, R.raw.plop);
            if (mp != null) {
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mplayer) {
                        mplayer.release();
                    }
                });
                mp.start();
            }
        } else {
            if (JapanSummitDialog.shouldDisplayWarningAlertDialog(this)) {
                if (this.japanSummitDialog == null) {
                    this.japanSummitDialog = new JapanSummitDialog(this);
                }
                this.japanSummitDialog.show();
            }
        }

        setOrientation();

        ARFragment centerFragment = getCenterFragment();
        if (centerFragment != null) {
            centerFragment.onDeviceControllerStarted();
        }
    }

    /**
     * A SkyController always gets landscape. Other products map to a network type, and
     * checkForceReverseRotation for that type chooses reverse landscape. Unknown products use
     * NETWORK_TYPE.MAX.
     */
    private void setOrientation() {
        ARDISCOVERY_PRODUCT_ENUM product = ARDiscoveryService.getProductFromProductID(getMainDeviceController().getDeviceService().getProductID());
        ARDISCOVERY_PRODUCT_ENUM productEnum = ARProductUtils.getDefaultProduct(product);

        //force landscape/reverse landscape according to the network type of the product connected
        ARApplication.NETWORK_TYPE network_type;

        switch (productEnum) {
            case ARDISCOVERY_PRODUCT_MINIDRONE:
                network_type = ARApplication.NETWORK_TYPE.BLE;
                break;
            case ARDISCOVERY_PRODUCT_EVINRUDE:
            case ARDISCOVERY_PRODUCT_ARDRONE:
            case ARDISCOVERY_PRODUCT_JS:
                network_type = ARApplication.NETWORK_TYPE.WIFI;
                break;
            default:
                //dont change orientation, thus, use an unknow network type
                network_type = ARApplication.NETWORK_TYPE.MAX;
                Log.e(TAG, "mainDeviceControllerDidStart : Should not happen");
                break;
        }

        if ((ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER == productEnum) || (!ARApplication.checkForceReverseRotation(network_type))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    @Override
    public void onRefreshDeviceList() {
        connectionManager.serviceFound();
    }

    @Override
    public void onServiceDidSelect(ARDiscoveryDeviceService deviceService) {
        connectionManager.serviceClicked(deviceService);
    }

    @Override
    public void gotoHome() {
        displayDefaultWelcome();
    }

    @Override
    public DeviceController getDeviceController() {
        return deviceController;
    }

    @Override
    public DeviceController getSkyControllerDeviceController() {
        return skyControllerDeviceController;
    }

    /**
     * Asks to reconnect only when the center fragment requests it on disconnection.
     */
    @Override
    public boolean shouldStayConnected() {
        boolean reconnect = false;
        ARFragment fragment = getCenterFragment();
        ARFragment.ARFRAGMENT_ACTION_ENUM act = ARFragment.ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_DEFAULT;
        if (fragment != null) {
            act = fragment.executeActionOnDisconnect(false);
        }
        reconnect = (act == ARFragment.ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_SHOULD_RECONNECT_ON_DISCONNECT);
        return reconnect;
    }

    @Override
    public void startBLEDiscovery() {
        if (discoveryService != null) {
            discoveryService.startBLEDiscovering();
        }
    }

    @Override
    public void stopBLEDiscovery() {
        if (discoveryService != null) {
            discoveryService.stopBLEDiscovering();
        }
    }

    /**
     * True only for a SkyController product id.
     */
    public static boolean isDeviceARemoteController(ARDiscoveryDeviceService device) {
        return ARDiscoveryService.getProductFromProductID(device.getProductID()) == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER;
    }

    public RemoteController getRemoteController() {
        return remoteController;
    }

    /**
     * Runs ARMediaManager.update off the UI thread. It is started once from onCreate, after
     * initWithProjectIDs.
     */
    class UpdateARMediaAsynch extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            ARMediaManager.getInstance(getApplicationContext()).update();
            return null;
        }
    }
}
