/*
 * Coordinates firmware (plf) updates for connected products: it asks a downloader controller for
 * server updates, downloads plf files, and uploads a local plf to a device through an uploader
 * controller. Work starts either from intents handled in onStartCommand or from clients that bind
 * and call the public methods directly. Controller results come back through two callback objects,
 * which update the shared state and forward events to at most one uploading listener and one
 * downloading listener. The state, both controllers, both listeners and the device controller are
 * guarded by one lock. During an upload the device controller is paused and the discovery service
 * stopped, and both are restarted when the upload completes.
 */
package com.renrinix.freeflight3.ARUpdater;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.arsal.ARSALException;
import com.renrinix.arsdk.arsal.ARSALMd5Manager;
import com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM;
import com.renrinix.arsdk.arupdater.ARUpdaterDownloadInfo;
import com.renrinix.arsdk.arupdater.ARUpdaterDownloader;
import com.renrinix.arsdk.arupdater.ARUpdaterException;
import com.renrinix.arsdk.arupdater.ARUpdaterManager;
import com.renrinix.arsdk.arupdater.ARUpdaterUploadPlfVersionInfo;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.freeflight3.utils.ARNetworkStatusReceiver;
import com.renrinix.freeflight3.utils.FirmwareVersionChecker;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Set;

/**
 * Bound and started service; clients bind with onBind and cast the returned binder to
 * ARUpdaterServiceBinder to get the instance, then register listeners before starting a check,
 * download or upload.
 */
public class ARUpdaterService extends Service
{
    private static final String TAG = "ARUpdaterService";

    public final static int DEVICE_PORT = 51;

    /**
     * Started in onCreate and quit in onDestroy; its looper runs the blocking server query posted
     * by checkAvailableVersionsAsync, off the caller's thread.
     */
    private final HandlerThread mHandlerThread = new HandlerThread("ARUpdaterService");
    private Handler mWorkingHandler;

    /**
     * Assigned in this file: ASK_CHECK_SERVER at start, after any failure, in dispose and in
     * resetState; DOWNLOADING in startDownloading; DOWNLOADED after a successful download;
     * UPLOADING when performUpdate returns OK; ASK_RESET after a successful upload.
     */
    public static enum UpdaterState
    {
        STATE_PLF_ASK_CHECK_SERVER,
        STATE_PLF_UPDATE_FOUND_ON_SERVER,
        STATE_PLF_DOWNLOADING,
        STATE_PLF_DOWNLOADED,
        STATE_PLF_UPLOADING,
        STATE_PLF_ASK_RESET,
    }

    public class ARUpdaterServiceBinder extends Binder
    {
        ARUpdaterService getService()
        {
            return ARUpdaterService.this;
        }
    }

    /**
     * Guards the listeners, both controllers, mCurrentState and mDeviceController; listeners are
     * called while it is held, and Java monitors are reentrant, so a listener may call back into
     * this service on the same thread.
     */
    private final Object mLock = new Object();
    private final IBinder mBinder = new ARUpdaterServiceBinder();

    /**
     * Last count passed to onUpdateAvailable by the downloader controller.
     */
    private int mNbPlfToBeDownloaded = 0;
    /**
     * Last whole-percent download progress forwarded to the listener, used to drop repeats; reset
     * to 0 when a download completes.
     */
    private int mCurrentDownloadProgress = 0;
    private ARUpdaterUploadingListener mUploadingListener;
    private ARUpdaterDownloadingListener mDownloadingListener;
    /**
     * At most one uploader exists at a time: startUploading only creates one when this is null,
     * and onUploadingComplete or dispose clears it.
     */
    private ARUpdaterUploaderController mCurrentUploaderController;
    /**
     * Created lazily with the app's version name wherever a check or download starts, and cleared
     * after a download completes or in dispose, so the next use builds a fresh one.
     */
    private ARUpdaterDownloaderController mCurrentDownloaderController;
    private DeviceController mDeviceController;

    private UpdaterState mCurrentState = UpdaterState.STATE_PLF_ASK_CHECK_SERVER;

    private ARDiscoveryService mArdiscoveryService = null;
    private boolean mArdiscoveryServiceBound = false;
    private ServiceConnection mArdiscoveryServiceConnection = null;
    /**
     * If a caller sets this before onCreate, initServices takes the discovery service from it
     * instead of binding; then the bound flag stays false and closeServices never unbinds.
     */
    public IBinder mDiscoveryServiceBinder = null;

    @Override
    public void onCreate ()
    {
        // The thread must be started before getLooper, which returns null for a thread that is not
        // yet running.
        mHandlerThread.start();
        mWorkingHandler = new Handler(mHandlerThread.getLooper());
        /* service */
        initServicesConnections();
        // Must follow initServicesConnections, because bindService receives
        // mArdiscoveryServiceConnection and it is only created there.
        initServices();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: " + ((intent != null) ? intent.getAction() : "null"));

        String rootFolder;
        if ((intent != null) &&
                ("com.renrinix.freeflight3.ARUpdater.ARUpdaterService.DOWNLOAD_PLF".equals(intent.getAction()))) {
            // without a device service and with internet, download the available plf
            ARDiscoveryDeviceService deviceService = intent.getParcelableExtra("com.renrinix.freeflight3.menumanager.MainNavigationController.appFolderKey");
            // Nothing happens unless the parcelable extra is absent and the internet is reachable;
            // in either other case the intent is ignored.
            if ((deviceService == null) && ARNetworkStatusReceiver.isInternetReachable()) {
                synchronized (mLock) {
                    // If the package lookup fails, versionName stays null and is passed to the
                    // controller as is.
                    if (mCurrentDownloaderController == null) {
                        String versionName = null;
                        try {
                            PackageInfo packageInfo = getPackageManager ().getPackageInfo (getPackageName (), 0);
                            versionName = packageInfo.versionName;
                        } catch (PackageManager.NameNotFoundException ne) {
                            // nothing
                        }
                        mCurrentDownloaderController = new ARUpdaterDownloaderController (this, versionName, mDownloadingCallback);
                    }
                    mCurrentDownloaderController.performDownloadPLFFile ();
                }
            }
        } else if ((intent != null) &&
                ("com.renrinix.freeflight3.ARUpdater.ARUpdaterService.CHECK_UPDATE".equals(intent.getAction()))) {
            // Both device services may be null; the sky controller one is only passed on to the
            // uploader.
            ARDiscoveryDeviceService deviceService = intent.getParcelableExtra("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey");
            ARDiscoveryDeviceService skycontrollerDeviceService = intent.getParcelableExtra("com.renrinix.freeflight3.menumanager.MainNavigationController.skyControllerDeviceServiceKey");
            rootFolder = intent.getStringExtra ("com.renrinix.freeflight3.menumanager.MainNavigationController.appFolderKey");
            String softVersion = intent.getStringExtra ("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceSoftVersionKey");
            Log.d(TAG, "checking updates: deviceService = [" + deviceService + "], rootFolder = [" + rootFolder + "], softVersion = [" + softVersion + "]");
            // Product stays null when no device service was sent, and the network type chosen from
            // it selects one of three paths below.
            ARDISCOVERY_PRODUCT_ENUM product = null;
            if (deviceService != null) {
                product = ARDiscoveryService.getProductFromProductID(deviceService.getProductID());
                Log.d(TAG, "checking updates for product = [" + product + "], productID = [" + deviceService.getProductID() + "]");
            }
            ARUpdaterUploadPlfVersionInfo versionInfo;
            ARDISCOVERY_PRODUCT_ENUM productNetwork = ARDiscoveryService.getProductNetworkFromProduct(product);
            if (ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_NSNETSERVICE.equals(productNetwork)) {
                // Compares the device's softVersion with the plf stored under rootFolder; when no
                // version info comes back, this branch does nothing further.
                versionInfo = ARUpdaterUtils.isPlfUpToDate(deviceService, rootFolder, softVersion);
                if (versionInfo != null) {
                    // needed on wifi devices
                    boolean upToDate = versionInfo.isUpToDate();
                    Log.d(TAG, "checking Wifi device version: upToDate = [" + upToDate + "]");
                    if (!upToDate) {
                        // Uses whichever device controller checkUpdates or an earlier
                        // startUploading stored, which may be null; startUploading then skips the
                        // pause and restart of it.
                        startUploading(deviceService, mDeviceController, skycontrollerDeviceService);
                    } else {
                        onNoInternetAvailable();
                    }
                }
            } else if (ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BLESERVICE.equals(productNetwork)) {
                // check if we have internet:
                if (ARNetworkStatusReceiver.isInternetReachable()) {
                    Log.d(TAG, "Check updates for BLE device, internet is reachable");
                    synchronized (mLock) {
                        if (mCurrentDownloaderController == null) {
                            String versionName = null;
                            try {
                                PackageInfo packageInfo = getPackageManager ().getPackageInfo (getPackageName (), 0);
                                versionName = packageInfo.versionName;
                            } catch (PackageManager.NameNotFoundException ne) {
                                // nothing
                            }
                            mCurrentDownloaderController = new ARUpdaterDownloaderController (this, versionName, mDownloadingCallback);
                        }
                        // Results arrive later through mDownloadingCallback, which this controller
                        // was created with, as onUpdateAvailable or onCheckUpdateError.
                        mCurrentDownloaderController.checkUpdates();
                    }
                } else {
                    // Delos devices:
                    // check what plf version is stored on the device
                    // check what plf version is available in local
                    // upload the local plf if the device is not up to date
                    Log.d(TAG, "Check updates for Delos, internet is not reachable. let's check if we have already downloaded an updated plf");
                    // Without internet, only an already downloaded plf can be used, so the local
                    // file is compared with the device version and uploaded if it differs.
                    versionInfo = ARUpdaterUtils.isPlfUpToDate(deviceService, rootFolder, softVersion);
                    if (versionInfo != null) {
                        boolean upToDate = versionInfo.isUpToDate();
                        Log.d(TAG, "checking Delos version: upToDate = [" + upToDate + "]");
                        if (!upToDate) {
                            startUploading(deviceService, mDeviceController, skycontrollerDeviceService);
                        } else {
                            onNoInternetAvailable();
                        }
                    }
                }
            }
            else
            {
                Log.d(TAG, "Check updates for unknown product [" + product + "]");
                // check that we have internet
                if (ARNetworkStatusReceiver.isInternetReachable())
                {
                    Log.d(TAG, "Check updates for unknown, internet is reachable");
                    synchronized (mLock) {
                        if (mCurrentDownloaderController == null) {
                            String versionName = null;
                            try {
                                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                versionName = packageInfo.versionName;
                            } catch (PackageManager.NameNotFoundException ne) {
                                // nothing
                            }
                            mCurrentDownloaderController = new ARUpdaterDownloaderController(this, versionName, mDownloadingCallback);
                        }
                        mCurrentDownloaderController.checkUpdates();
                    }
                }
                else
                {
                    Log.d(TAG, "Cannot check updates for unknown, internet is not reachable");
                    onNoInternetAvailable();
                }
            }
        } else if ((intent != null) &&
                ("com.renrinix.freeflight3.ARUpdater.ARUpdaterService.UPLOAD_PLF".equals(intent.getAction()))) {
            ARDiscoveryDeviceService deviceService = intent.getParcelableExtra("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey");
            ARDiscoveryDeviceService skycontrollerDeviceService = intent.getParcelableExtra("com.renrinix.freeflight3.menumanager.MainNavigationController.skyControllerDeviceServiceKey");
            startUploading(deviceService, mDeviceController, skycontrollerDeviceService);
        }
        // START_STICKY lets the system restart the service with a null intent; every branch above
        // tests the intent for null first, so such a restart only logs.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy ()
    {
        // Order matters: dispose clears controllers and listeners while the discovery service is
        // still bound, then the binding is released, and quit drops any
        // checkAvailableVersionsAsync work still queued on the handler thread.
        dispose ();
        closeServices ();
        mHandlerThread.quit();
    }

    private void initServices()
    {
        // Binding uses the application context, and closeServices unbinds through the same
        // context; the binding completes later in onServiceConnected.
        if (mDiscoveryServiceBinder == null) {
            Intent i = new Intent(getApplicationContext(), ARDiscoveryService.class);
            getApplicationContext().bindService(i, mArdiscoveryServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // The provided binder must be an ARDiscoveryService.LocalBinder, otherwise this cast
            // throws ClassCastException.
            mArdiscoveryService = ((ARDiscoveryService.LocalBinder) mDiscoveryServiceBinder).getService();
        }
    }

    private void closeServices()
    {
        // Gated on the flag that onServiceConnected sets, so a bind that was requested but never
        // connected is not unbound here.
        if (mArdiscoveryServiceBound) {
            getApplicationContext().unbindService(mArdiscoveryServiceConnection);
            mArdiscoveryServiceBound = false;
            mDiscoveryServiceBinder = null;
            mArdiscoveryService = null;
        }
    }

    private void initServicesConnections() {
        mArdiscoveryServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Connection callbacks run on the main thread and set these fields without taking
                // mLock.
                mDiscoveryServiceBinder = service;
                mArdiscoveryService = ((ARDiscoveryService.LocalBinder) service).getService();
                mArdiscoveryServiceBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The binder is kept, but the flag is cleared, so closeServices will not unbind
                // after a disconnect.
                mArdiscoveryService = null;
                mArdiscoveryServiceBound = false;
            }
        };
    }

    /**
     * Only one listener is held; registering replaces any previous one.
     */
    public void registerUploadingListener (ARUpdaterUploadingListener listener)
    {
        synchronized (mLock) {
            mUploadingListener = listener;
        }
    }

    public void unregisterUploadingListener (ARUpdaterUploadingListener listener)
    {
        synchronized (mLock) {
            // Only clears when the caller is the current listener, so a stale client unregistering
            // after a newer one registered does not remove the newer one.
            if (mUploadingListener == listener) {
                mUploadingListener = null;
            }
        }
    }

    public void registerDownloadingListener (ARUpdaterDownloadingListener listener)
    {
        synchronized (mLock) {
            mDownloadingListener = listener;
        }
    }

    public void unregisterDownloadingListener (ARUpdaterDownloadingListener listener)
    {
        synchronized (mLock) {
            if (mDownloadingListener == listener) {
                mDownloadingListener = null;
            }
        }
    }

    private final ARUpdaterUploaderController.UploadingCallback mUploadingCallback = new ARUpdaterUploaderController.UploadingCallback()
    {

        @Override
        public void onUploadingProgress(final float progressPercent)
        {
            // Holding the lock keeps the listener from being swapped or cleared while the progress
            // is delivered.
            synchronized (mLock) {
                // send the progress
                if (mUploadingListener != null) {
                    mUploadingListener.onPlfUploadingProgress (progressPercent);
                }
            }
        }

        @Override
        public void onUploadingComplete(ARUPDATER_ERROR_ENUM error)
        {
            // Cleared so the next startUploading can create a new uploader, since it only creates
            // one when this is null.
            mCurrentUploaderController = null;
            synchronized (mLock) {
                if (error == ARUPDATER_ERROR_ENUM.ARUPDATER_OK) {
                    // if the update went ok, then ask a factory reset
                    mCurrentState = UpdaterState.STATE_PLF_ASK_RESET;
                } else {
                    // If the update faild => do nothing.
                    mCurrentState = UpdaterState.STATE_PLF_ASK_CHECK_SERVER;
                }
                if (mUploadingListener != null) {
                    mUploadingListener.onPlfUploadingComplete (error);
                }
                // Undoes the pause(true) and discovery stop done in startUploading, on success and
                // on failure alike.
                if (mDeviceController != null) {
                    // restart the specific device controller
                    mDeviceController.pause(false);
                }
                // restart the discovery service
                if (mArdiscoveryService != null) {
                    mArdiscoveryService.start();
                }
            }
        }

        @Override
        public void onUploadingBluetoothPaired() {
            synchronized (mLock) {
                if (mUploadingListener != null) {
                    mUploadingListener.onPlfUpdatingBluetoothPaired();
                }
            }
        }

        @Override
        public void onUploadingBluetoothPairing() {
            synchronized (mLock) {
                if (mUploadingListener != null) {
                    mUploadingListener.onPlfUpdatingBluetoothPairing();
                }
            }
        }
    };

    private final ARUpdaterDownloaderController.DownloadingCallback mDownloadingCallback = new ARUpdaterDownloaderController.DownloadingCallback()
    {

        @Override
        public void onDownloadingProgress(final float progressPercent)
        {
            synchronized (mLock) {
                // send the progress
                if (mDownloadingListener != null) {
                    // Only whole-percent changes are forwarded: for 12.4, 12.49 and 12.6 the
                    // listener sees 12 once, then 13. Since the field starts at 0, a first value
                    // that rounds to 0 is never sent; nothing is tracked while no listener is
                    // registered.
                    int roundedProgress = Math.round(progressPercent);
                    if (mCurrentDownloadProgress != roundedProgress) {
                        mCurrentDownloadProgress = roundedProgress;
                        mDownloadingListener.onPlfDownloadingProgress(mCurrentDownloadProgress);
                    }
                }
            }
        }

        @Override
        public void onWillDownloadPlf(ARDISCOVERY_PRODUCT_ENUM product, String plfVersion)
        {
            synchronized (mLock) {
                if (mDownloadingListener != null) {
                    mDownloadingListener.onWillDownloadPlf (product, plfVersion);
                }
            }
        }

        @Override
        public void onDownloadingComplete(ARUPDATER_ERROR_ENUM error)
        {
            synchronized (mLock) {
                if (error == ARUPDATER_ERROR_ENUM.ARUPDATER_OK) {
                    // if the download went ok, then ask an upload
                    mCurrentState = UpdaterState.STATE_PLF_DOWNLOADED;
                } else {
                    // If the download faild => do nothing.
                    mCurrentState = UpdaterState.STATE_PLF_ASK_CHECK_SERVER;
                }
                // Reset so the next download's first percentages are not suppressed by this
                // download's last value.
                mCurrentDownloadProgress = 0;
                if (mCurrentDownloaderController != null) {
                    // Disposed and cleared so the next check or download builds a new controller
                    // rather than reusing a finished one.
                    mCurrentDownloaderController.dispose();
                }
                mCurrentDownloaderController = null;
                if (mDownloadingListener != null) {
                    // The listener is told after the state change, so getState called from inside
                    // it already returns DOWNLOADED or ASK_CHECK_SERVER.
                    mDownloadingListener.onPlfDownloadingComplete(error);
                }
            }
        }

        @Override
        public void onUpdateAvailable(int nbAvailableUpdates)
        {
            synchronized (mLock) {
                mNbPlfToBeDownloaded = nbAvailableUpdates;
                if (mDownloadingListener != null) {
                    mDownloadingListener.onUpdateAvailable(nbAvailableUpdates);
                }
            }
        }

        @Override
        public void onCheckUpdateError(ARUPDATER_ERROR_ENUM error)
        {
            synchronized (mLock) {
                if (mDownloadingListener != null) {
                    // An out-of-date app error is forwarded as onAppOutOfDate; every other error
                    // reaches the listener as zero available updates and is only distinguishable
                    // in the log.
                    if (error == ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR_DOWNLOADER_PHP_APP_OUT_TO_DATE_ERROR) {
                        mDownloadingListener.onAppOutOfDate();
                    } else {
                        Log.e(TAG, "error while checking updates: [" + error.toString() + "]");
                        mDownloadingListener.onUpdateAvailable(0);
                    }
                }
            }
        }

    };

    public UpdaterState getState()
    {
        // Read under the lock because the controller callbacks write this field.
        synchronized (mLock) {
            return mCurrentState;
        }
    }

    public void resetState()
    {
        synchronized (mLock) {
            mCurrentState = UpdaterState.STATE_PLF_ASK_CHECK_SERVER;
        }
    }

    /**
     * Forwards to onInternetNeeded; the listener is looked up under the lock because it may be
     * cleared concurrently.
     */
    private void onNoInternetAvailable () {
        synchronized (mLock) {
            if (mDownloadingListener != null) {
                mDownloadingListener.onInternetNeeded();
            }
        }
    }

    private void onProductUpToDate() {
        synchronized (mLock) {
            if (mDownloadingListener != null) {
                mDownloadingListener.onProductUpToDate();
            }
        }
    }

    /* Downloader methods */
    public void setUpdatesProductList (ArrayList<ARDISCOVERY_PRODUCT_ENUM> products)
    {
        // Creates the controller if needed; the product list stays on it and applies to later
        // checkUpdates calls until the controller is disposed.
        if (mCurrentDownloaderController == null) {
            String versionName = null;
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException ne) {
                ne.printStackTrace();
            }
            mCurrentDownloaderController = new ARUpdaterDownloaderController (this, versionName, mDownloadingCallback);
        }
        mCurrentDownloaderController.setUpdatesProductList (products);
    }

    /**
     * Check the device updates with the given software version
     *
     * @param deviceService an ARDiscoveryDeviceService
     * @param controller a device controller
     * @param softwareVersion the device software version
     */
    public void checkUpdates (ARDiscoveryDeviceService deviceService, DeviceController controller, String softwareVersion) {
        Log.d(TAG, "checking updates: deviceService = [" + deviceService + "], softVersion = [" + softwareVersion + "], deviceController = [" + controller + "]");
        // Unlike the CHECK_UPDATE intent, which takes the folder from an extra, this path always
        // compares against the app's files directory.
        String rootFolder = getFilesDir().getAbsolutePath();
        synchronized (mLock) {
            // Stored so that a later upload started from an intent uses this controller.
            mDeviceController = controller;
        }
        ARDISCOVERY_PRODUCT_ENUM product = null;
        if (deviceService != null) {
            product = ARDiscoveryService.getProductFromProductID(deviceService.getProductID());
            Log.d(TAG, "checking updates for product = [" + product + "], productID = [" + deviceService.getProductID() + "]");
        }
        // A null product maps to a null network here, so a missing or unrecognized device service
        // falls through to the last branch; product is non-null only when deviceService is, so the
        // handlers below can dereference it.
        ARDISCOVERY_PRODUCT_ENUM productNetwork = (product != null) ? ARDiscoveryService.getProductNetworkFromProduct(product) : null;
        if (ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_NSNETSERVICE.equals(productNetwork)) {
            // needed on wifi devices
            handleWifiDevices(deviceService, rootFolder, softwareVersion);
        } else if (ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BLESERVICE.equals(productNetwork)) {
            // check if we have internet:
            handleBLEDevices(deviceService, rootFolder, softwareVersion);
        }
        else
        {
            Log.d(TAG, "Check updates for unknown product [" + product + "]");
            // check that we have internet
            if (ARNetworkStatusReceiver.isInternetReachable())
            {
                Log.d(TAG, "Check updates for unknown, internet is reachable");
                synchronized (mLock) {
                    if (mCurrentDownloaderController == null) {
                        String versionName = null;
                        try {
                            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            versionName = packageInfo.versionName;
                        } catch (PackageManager.NameNotFoundException ne) {
                            ne.printStackTrace();
                        }
                        mCurrentDownloaderController = new ARUpdaterDownloaderController(this, versionName, mDownloadingCallback);
                    }
                    // Checks against whatever product list the controller already holds, unlike
                    // handleBLEDevices, which narrows it first.
                    mCurrentDownloaderController.checkUpdates();
                }
            }
            else
            {
                Log.d(TAG, "Cannot check updates for unknown, internet is not reachable");
                onNoInternetAvailable();
            }
        }
    }

    /**
     * The listener is called on the handler thread, not on the caller's thread; this needs
     * onCreate to have run so that mWorkingHandler exists.
     */
    public void checkAvailableVersionsAsync (final ARDISCOVERY_PRODUCT_ENUM[] productList, final ARUpdaterCheckVersionsListener listener) {
        mWorkingHandler.post(new Runnable() {
            @Override
            public void run() {
                checkAvailableVersions(productList, listener);
            }
        });
    }

    /**
     * Blocking. Builds a list of products whose server version differs from the version last used;
     * the listener gets an empty list when no versions were recorded, when offline, or when the
     * query throws.
     */
    public void checkAvailableVersions (ARDISCOVERY_PRODUCT_ENUM[] productList, ARUpdaterCheckVersionsListener listener) {
        ArrayList<ProductItem> result = new ArrayList<ProductItem>();

        // Keys are products with a recorded firmware version, and values are those versions; a
        // null or empty map skips all checks.
        EnumMap<ARDISCOVERY_PRODUCT_ENUM, String> mSupportedFirmwareVersion = FirmwareVersionChecker.getLastUsedFirmwareVersions(ARApplication.getAppContext());
        if ((mSupportedFirmwareVersion != null) && mSupportedFirmwareVersion.size() > 0)
        {
            // check if we have internet:
            ARUpdaterDownloadInfo[] updatesInfoList = null;
            if (ARNetworkStatusReceiver.isInternetReachable())
            {
                try {
                    // A separate, short-lived manager is created here, so this query does not
                    // disturb the shared downloader controller.
                    ARUpdaterManager arUpdaterManager = new ARUpdaterManager();
                    ARSALMd5Manager arSALMd5Manager = new ARSALMd5Manager();
                    arSALMd5Manager.init();
                    ARUpdaterDownloader arUpdaterDownloader = arUpdaterManager.getARUpdaterDownloader();
                    String folderName = ARApplication.getAppContext().getFilesDir().getAbsolutePath();
                    // Created with a fixed app version string and null for every remaining
                    // argument.
                    arUpdaterDownloader.createUpdaterDownloader(folderName, arSALMd5Manager, "0.0.0", null, null, null, null, null, null, null, null);
                    arUpdaterManager.getARUpdaterDownloader().setUpdatesProductList(productList);
                    // Synchronous network call; any ARSALException or ARUpdaterException above is
                    // printed and leaves updatesInfoList null.
                    updatesInfoList = arUpdaterManager.getARUpdaterDownloader().getUpdatesInfoSync();
                    // check blacklisted firmware versions
                    FirmwareVersionChecker.checkBlacklistedFirmwareVersions(ARApplication.getAppContext(), arUpdaterDownloader, true);
                } catch (ARSALException e) {
                    e.printStackTrace();
                } catch (ARUpdaterException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                Log.d(TAG, "Cannot check updates for unknown, internet is not reachable");
                // Offline: the listener is told the internet is needed, and an empty list still
                // follows below.
                onNoInternetAvailable();
            }

            if (updatesInfoList != null) {
                Set<ARDISCOVERY_PRODUCT_ENUM> keys = mSupportedFirmwareVersion.keySet();
                for (ARDISCOVERY_PRODUCT_ENUM product : keys) {
                    String serverVersion = null;
                    // Takes the first entry matching the product and skips null entries; a product
                    // with no entry gets no server version and is not reported.
                    for (int i = 0; i < updatesInfoList.length; i++)
                    {
                        if ((updatesInfoList[i] != null) && (product == updatesInfoList[i].product))
                        {
                            // server version found
                            serverVersion = updatesInfoList[i].plfVersion;
                            break;
                        }
                    }
                    if ((serverVersion != null)) {
                        if (mSupportedFirmwareVersion.get(product) != null) {
                            // Exact string comparison: server "1.2" against recorded "1.2.0"
                            // counts as a new version, while equal strings are skipped.
                            if (!serverVersion.equals(mSupportedFirmwareVersion.get(product))) {
                                // a version is available for this product
                                ARUpdaterUploadPlfVersionInfo info = ARUpdaterUtils.isPlfUpToDate(product, getFilesDir().getAbsolutePath(), serverVersion);
                                // True only when local version info exists and reports up to date;
                                // null info counts as not up to date.
                                boolean isUpToDate = (info != null) && info.isUpToDate();
                                ProductItem productItem = new ProductItem(product, serverVersion, mSupportedFirmwareVersion.get(product), isUpToDate);
                                result.add(productItem);
                            }
                        }
                    }
                }
            }
        }

        // Called whenever a listener is given, even with an empty result.
        if (listener != null) {
            listener.onUpdateVersionAvailable (result);
        }
    }

    public void startDownloading ()
    {
        // Offline, this does nothing and notifies no one.
        if (ARNetworkStatusReceiver.isInternetReachable()) {
            synchronized (mLock) {
                if (mCurrentDownloaderController == null) {
                    String versionName = null;
                    try {
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        versionName = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException ne) {
                        // nothing
                    }
                    mCurrentDownloaderController = new ARUpdaterDownloaderController(this, versionName, mDownloadingCallback);
                }
                mCurrentDownloaderController.performDownloadPLFFile();
                // Set after performDownloadPLFFile returns.
                mCurrentState = UpdaterState.STATE_PLF_DOWNLOADING;
            }
        }
    }

    protected ARUPDATER_ERROR_ENUM startUploading (ARDiscoveryDeviceService deviceService, DeviceController controller, ARDiscoveryDeviceService skycontrollerDeviceService) {
        // broadcast that an update is starting
        Intent intent = new Intent("com.renrinix.freeflight3.updater.plf_downloaded");
        intent.putExtra("updaterState", 3);
        sendBroadcast(intent);
        ARUPDATER_ERROR_ENUM error = ARUPDATER_ERROR_ENUM.ARUPDATER_OK;
        synchronized (mLock) {
            // Replaces the stored device controller, even with null.
            mDeviceController = controller;
            ARDISCOVERY_PRODUCT_ENUM product = null;
            if (deviceService != null) {
                product = ARDiscoveryService.getProductFromProductID(deviceService.getProductID());
                Log.d(TAG, "startUploading for product = [" + product + "], productID = [" + deviceService.getProductID() + "]");
            }
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // BLE devices: disable wifi before upgrading
            if (ARDiscoveryService.getProductNetworkFromProduct(product) == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BLESERVICE) {
                if ((wifiManager != null) && wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(false);
                }
            }

            // stop the specific device controller and the discovery service
            if (mDeviceController != null) {
                mDeviceController.pause(true);
            }
            if (mArdiscoveryService != null) {
                mArdiscoveryService.stop();
            }

            // A running uploader is left alone and the method returns OK without starting another.
            if (mCurrentUploaderController == null)
            {
                mCurrentUploaderController = new ARUpdaterUploaderController (this, mUploadingCallback, deviceService, skycontrollerDeviceService);
                error = mCurrentUploaderController.performUpdate ();
                if (error == ARUPDATER_ERROR_ENUM.ARUPDATER_OK)
                {
                    // State moves to UPLOADING only on OK; other errors are returned to the caller
                    // without a state change.
                    mCurrentState = UpdaterState.STATE_PLF_UPLOADING;
                }
            }
        }
        return error;
    }

    public void checkUpload (ARDiscoveryDeviceService deviceService, String rootFolder, String softVersion) {
        // Defaults to true, so missing version info takes the second block below and is reported
        // as internet needed rather than as up to date.
        boolean isPlfUpToDate = true;
        // check the device version
        ARUpdaterUploadPlfVersionInfo info = ARUpdaterUtils.isPlfUpToDate(deviceService, rootFolder, softVersion);
        if (info != null) {
            isPlfUpToDate = info.isUpToDate();
            Log.d(TAG, "checking version: upToDate = [" + isPlfUpToDate + "]");
            // Example: device "1.0" and local plf "1.1" make the listener get onPlfUploadingReady
            // with the product, "1.0" and "1.1"; no upload is started here.
            if (!isPlfUpToDate) {
                // plf is not up to date, asking for update
                synchronized (mLock) {
                    if (mUploadingListener != null) {
                        mUploadingListener.onPlfUploadingReady(ARDiscoveryService.getProductFromProductID(deviceService.getProductID()), softVersion, info.getLocalVersion());
                    }
                }
            }
        }
        if (isPlfUpToDate)
        {
            if (info == null) {
                onNoInternetAvailable();
            } else {
                // tell user that he is up to date
                onProductUpToDate();
            }
        }
    }

    private void handleWifiDevices(ARDiscoveryDeviceService deviceService, String rootFolder, String softVersion) {
        Log.d(TAG, "checking version for wifi device: " + deviceService.getProductID());
        // Wi-Fi devices only compare the local plf and never query the server.
        checkUpload(deviceService, rootFolder, softVersion);
    }

    private void handleBLEDevices(ARDiscoveryDeviceService deviceService, String rootFolder, String softVersion) {
        if (ARNetworkStatusReceiver.isInternetReachable()) {
            Log.d(TAG, "Check updates for BLE device " + deviceService.getProductID() + ", internet is reachable");
            synchronized (mLock) {
                if (mCurrentDownloaderController == null) {
                    String versionName = null;
                    try {
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        versionName = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException ne) {
                        // nothing
                    }
                    mCurrentDownloaderController = new ARUpdaterDownloaderController(this, versionName, mDownloadingCallback);
                }
                // Narrows the shared controller to this single product before checking, and the
                // list stays set for later checks until the controller is disposed.
                ArrayList<ARDISCOVERY_PRODUCT_ENUM> filteredProduct = new ArrayList<>();
                filteredProduct.add(ARDiscoveryService.getProductFromProductID(deviceService.getProductID()));
                mCurrentDownloaderController.setUpdatesProductList(filteredProduct);
                mCurrentDownloaderController.checkUpdates();
            }
        } else {
            Log.d(TAG, "Check updates for Delos, internet is not reachable. let's check if we have already downloaded an updated plf");
            // Offline fallback: an already downloaded plf can still be offered for upload.
            checkUpload(deviceService, rootFolder, softVersion);
        }
    }

    /**
     * Also drops both listeners and the device controller, so clients must register again
     * afterward; onDestroy calls it before unbinding discovery.
     */
    public void dispose () {
        synchronized (mLock) {
            if (mCurrentDownloaderController != null) {
                mCurrentDownloaderController.dispose();
                mCurrentDownloaderController = null;
            }
            if (mCurrentUploaderController != null) {
                mCurrentUploaderController.dispose();
                mCurrentUploaderController = null;
            }
            mCurrentState = UpdaterState.STATE_PLF_ASK_CHECK_SERVER;
            mDeviceController = null;
            mDownloadingListener = null;
            mUploadingListener = null;
        }
    }

}
