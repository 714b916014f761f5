/*
 * Loads native libraries and sets the discovery filter when the class is first initialized, then,
 * on creation, keeps internet reachability flags current from local broadcasts, starts background
 * services and checks locally stored firmwares. Whether the device is a Skycontroller decides
 * which libraries load, which products discovery accepts, and whether the academy service and the
 * firmware check run. Class initialization runs the static block first, attachBaseContext installs
 * MultiDex before onCreate, and onCreate registers the broadcast receiver before asking for
 * internet notifications.
 */
package com.renrinix.freeflight3.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.arsal.ARSALException;
import com.renrinix.arsdk.arsal.ARSALMd5Manager;
import com.renrinix.arsdk.arsal.ARSALPrint;
import com.renrinix.arsdk.arsal.ARSAL_PRINT_LEVEL_ENUM;
import com.renrinix.arsdk.arupdater.ARUpdaterDownloader;
import com.renrinix.arsdk.arupdater.ARUpdaterException;
import com.renrinix.arsdk.arupdater.ARUpdaterManager;
import com.renrinix.freeflight3.ARDebugLogger.LogcatDebugService;
import com.renrinix.freeflight3.ARInAppPurchase.util.Security;
import com.renrinix.freeflight3.utils.ARFactory;
import com.renrinix.freeflight3.utils.ARNetworkStatusReceiver;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.DisconnectionsLogger;
import com.renrinix.freeflight3.utils.FirmwareVersionChecker;
import com.renrinix.freeflight3.utils.Logger;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class MainApplication extends ARApplication {
    private static final String TAG = MainApplication.class.getSimpleName();

    static {
        // Debug output is switched off for these helpers before anything else in the class runs.
        Security.setDebugMode(false);
        ARFactory.setDebugMode(false);
        Logger.setDebugMode(false);

        try {
            // The static block runs once, when the class is initialized, so these libraries load
            // one by one in the listed order before any instance method runs.
            System.loadLibrary("argraphics_android");

            System.loadLibrary("curl");

            System.loadLibrary("arsal");
            System.loadLibrary("arsal_android");
            System.loadLibrary("arnetworkal");
            System.loadLibrary("arnetworkal_android");
            System.loadLibrary("arnetwork");
            System.loadLibrary("arnetwork_android");
            System.loadLibrary("arcommands");
            System.loadLibrary("arcommands_android");
            System.loadLibrary("arstream");
            System.loadLibrary("arstream_android");
            System.loadLibrary("arstream2");
            System.loadLibrary("arstream2_android");

            System.loadLibrary("json");
            System.loadLibrary("ardiscovery");
            System.loadLibrary("ardiscovery_android");
            if (DeviceUtils.isSkycontroller()) {
                System.loadLibrary("arrouter_android");
            }
            System.loadLibrary("turbojpeg");
            System.loadLibrary("ffmpeg");
            System.loadLibrary("arcodecs");
            System.loadLibrary("arcodecs_android");
            System.loadLibrary("arutils");
            System.loadLibrary("arutils_android");

            // The libraries for data transfer, media, updater, academy and audio load only off the
            // Skycontroller, which matches the later guards around the academy service and the
            // firmware check.
            if (!DeviceUtils.isSkycontroller()) {

                System.loadLibrary("ardatatransfer");
                System.loadLibrary("ardatatransfer_android");
                System.loadLibrary("armedia");
                System.loadLibrary("armedia_android");
                System.loadLibrary("arroadplan");
                System.loadLibrary("arroadplan_android");
                System.loadLibrary("arupdater");
                System.loadLibrary("arupdater_android");
                System.loadLibrary("aracademy");
                System.loadLibrary("aracademy_android");
                System.loadLibrary("armavlink");
                System.loadLibrary("armavlink_android");
                System.loadLibrary("arsync");
                System.loadLibrary("arsync_android");

                System.loadLibrary("dsp_jpsumo_phone");

                System.loadLibrary("araudio");
                System.loadLibrary("araudio_android");
            }
        } catch (Exception e) {
            // A failing load is logged and skips the loads after it, but class initialization
            // still continues with the discovery setup below.
            Log.e(TAG, "Oops (LoadLibrary)", e);
        }

        // Discovery is limited to the products this build can drive: on the Skycontroller it also
        // publishes itself and accepts only the two listed drones, elsewhere every product the
        // connection manager starts a controller for.
        if (DeviceUtils.isSkycontroller()) {
            ARDiscoveryService.setUsePublisher(true);
            ARDiscoveryService.setSupportedProducts(EnumSet.of(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE,
                    ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2));
        } else {
            Set<ARDISCOVERY_PRODUCT_ENUM> supportedProducts = new HashSet<ARDISCOVERY_PRODUCT_ENUM>();
            supportedProducts.add(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
            supportedProducts.add(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2);
            supportedProducts.add(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE);
            supportedProducts.add(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT);
            supportedProducts.add(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK);
            supportedProducts.add(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL);
            supportedProducts.add(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER);
            supportedProducts.add(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE);
            supportedProducts.add(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS);
            supportedProducts.add(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_LIGHT);
            supportedProducts.add(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_RACE);
            ARDiscoveryService.setSupportedProducts(supportedProducts);
        }

        // Native-layer logging is set to the debug level regardless of device type.
        ARSALPrint.setMinimumLogLevel(ARSAL_PRINT_LEVEL_ENUM.ARSAL_PRINT_DEBUG);
    }

    /**
     * Copies the three reachability flags from a status-changed broadcast into the inherited
     * networkStatus object; intents that are null or carry another action are ignored.
     */
    private final BroadcastReceiver networkStatusChangedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null
                    && "com.renrinix.freeflight3.ARNetworkstatus.notificationStatuschangedKey".equals(intent.getAction())) {
                // Holding the lock while writing all three flags lets readers that synchronize on
                // the same object see them updated together, and a missing extra is stored as
                // false.
                synchronized (networkStatus) {
                    networkStatus.putBoolean("IsInternet3GReachableIntentKey",
                            intent.getBooleanExtra("IsInternet3GReachableIntentKey", false));
                    networkStatus.putBoolean("IsInternetWifiReachableIntentKey",
                            intent.getBooleanExtra("IsInternetWifiReachableIntentKey", false));
                    networkStatus.putBoolean("IsInternetReachableIntentKey",
                            intent.getBooleanExtra("IsInternetReachableIntentKey", false));
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The receiver is registered before notifications are requested, so a status broadcast
        // sent after the request already finds it in place.
        LocalBroadcastManager.getInstance(this).registerReceiver(networkStatusChangedBroadcastReceiver, new IntentFilter("com.renrinix.freeflight3.ARNetworkstatus.notificationStatuschangedKey"));
        ARNetworkStatusReceiver.requestInternetNotification();
        initializeSingletons();
        initializeServices();
        if (!DeviceUtils.isSkycontroller()) {
            // The firmware check relies on the updater libraries, which the static block loads
            // only off the Skycontroller.
            checkBlacklistedLocalFirmwares();
        }
        DisconnectionsLogger.checkDebugMode(getAppContext());
    }

    private void initializeServices() {
        if (!DeviceUtils.isSkycontroller()) {
            // The academy manager service and the LogcatDebugService.deleteFiles call run only off
            // the Skycontroller, where the academy libraries were loaded.
            startService(new Intent(ARApplication.getAppContext(), ARAcademyManager.class));
            LogcatDebugService.deleteFiles(this);
        }
    }

    private void initializeSingletons() {
    }

    private void checkBlacklistedLocalFirmwares() {
        // If the package lookup fails, the version stays at 0.0.0 and the check still runs with
        // that value.
        String appVersion = "0.0.0";
        PackageInfo pInfo;

        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            ARUpdaterManager updaterManager = new ARUpdaterManager();
            ARSALMd5Manager md5Manager = new ARSALMd5Manager();

            // The MD5 manager is initialized before the downloader receives it.
            md5Manager.init();
            ARUpdaterDownloader downloader = updaterManager.getARUpdaterDownloader();
            downloader
                    .createUpdaterDownloader("", md5Manager, appVersion, null, null, null, null, null, null, null, null);

            // The downloader built above serves only this check, and the manager that owns it is
            // disposed right after.
            FirmwareVersionChecker.checkBlacklistedFirmwareVersions(this, downloader, false);

            updaterManager.dispose();
        } catch (ARUpdaterException e) {
            e.printStackTrace();
        } catch (ARSALException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here because attachBaseContext runs before onCreate, so classes
        // kept in secondary dex files can load during startup.
        MultiDex.install(this);
    }
}
