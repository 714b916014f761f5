/*
 * Moves academy files in two directions. Local files are uploaded to an academy service when
 * internet is reachable, and files are downloaded from a connected device over FTP by Wi-Fi or
 * BLE. The constructor registers for local network-status broadcasts, opens the service connection
 * and starts a task that fetches the manager; its callback stores the manager and tries a first
 * upload. Later broadcasts start or cancel uploads, while startDownloader and stopDownloader drive
 * downloads. At most one upload and one download task are referenced at a time, and each progress
 * update is forwarded to the optional listener. close() cancels everything and should be the last
 * call.
 */
package com.renrinix.freeflight3.ARWelcome.academy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceBLEService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceNetService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.arsal.ARSALBLEManager;
import com.renrinix.freeflight3.ARWelcome.task.AcademyDownloadTask;
import com.renrinix.freeflight3.ARWelcome.task.AcademyUploadTask;
import com.renrinix.freeflight3.ARWelcome.task.GetLocalAcademyFileTask;
import com.renrinix.freeflight3.task.FtpNetworkHandler;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AcademyController {
    /**
     * The same port is used for both the Wi-Fi and the BLE FTP handler.
     */
    public static final int ACADEMY_FTP_PORT = 21;
    private static final String TAG = "AcademyController";
    /**
     * Both executors are static single-thread executors, so tasks from every controller instance
     * run one at a time per executor. The upload executor also runs the manager connection task,
     * so the first upload is queued behind it.
     */
    private static final Executor sDownloadExecutor = Executors.newSingleThreadExecutor();
    private static final Executor sUploadExecutor = Executors.newSingleThreadExecutor();
    private final Context context;
    @Nullable
    private final ARSALBLEManager mBLEManager;
    private final AcademyControllerListener listener;
    private final String localFolderPath;
    private final ServiceConnection<ARAcademyManager.LocalBinder> serviceConnection;
    private final AcademyManagerConnectionTask managerLoader;
    @Nullable
    private AcademyUploadTask academyUploadTask;
    @Nullable
    private AcademyDownloadTask academyDownloadTask;
    /**
     * Null until the connection task delivers the manager, which blocks uploads until then.
     */
    private ARAcademyManager academyManager;
    private final AcademyManagerConnectionTask.Listener academyManagerLoaderListener = new AcademyManagerConnectionTask.Listener() {

        @UiThread
        @Override
        public void onComplete(@NonNull ARAcademyManager academyManager) {
            AcademyController.this.academyManager = academyManager;
            // A null bundle makes the upload handler read the current status from ARApplication
            // instead of a broadcast.
            handleAcademyUploader(null, academyManager);
        }
    };
    private final AcademyUploadTask.Listener uploadTaskListener = new AcademyUploadTask.Listener() {
        @UiThread
        @Override
        public void onChange(@NonNull AcademyUploadTask.UploadProgress uploadProgress) {
            if (listener != null) {
                listener.onUserInfoChanged(uploadProgress.localFileCount, uploadProgress.academyFileCount);
            }
        }

        @UiThread
        @Override
        public void onComplete(@NonNull AcademyUploadTask task, boolean cancelled) {
            // The identity check stops a finishing task that was already replaced from clearing
            // the newer task's field.
            if (academyUploadTask == task) {
                academyUploadTask = null;
            }
        }
    };
    private final AcademyDownloadTask.Listener downloadTaskListener = new AcademyDownloadTask.Listener() {
        @UiThread
        @Override
        public void onChange(@NonNull AcademyDownloadTask.DownloadProgress downloadProgress) {
            if (listener != null) {
                listener.onDownloadInfoChanged(downloadProgress.downloadableFileCount, downloadProgress.localFileCount);
            }
        }

        @UiThread
        @Override
        public void onComplete(@NonNull AcademyDownloadTask task, boolean cancelled) {
            if (academyDownloadTask == task) {
                academyDownloadTask = null;
            }
        }
    };
    private BroadcastReceiver networkStatusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.renrinix.freeflight3.ARNetworkstatus.notificationStatuschangedKey")) {
                handleAcademyUploader(intent.getExtras(), academyManager);
            }
        }
    };

    @UiThread
    public AcademyController(@NonNull Context context, @Nullable AcademyControllerListener listener) {
        this.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mBLEManager = ARSALBLEManager.getInstance(this.context.getApplicationContext());
        } else {
            mBLEManager = null;
        }
        this.listener = listener;

        // Application files directory with a trailing separator; both the upload and the download
        // task use it as their local folder.
        localFolderPath = context.getFilesDir() + File.separator;

        this.serviceConnection = new ServiceConnection<ARAcademyManager.LocalBinder>(context, ARAcademyManager.class) {
            @Override
            protected ARAcademyManager.LocalBinder castService(@NonNull IBinder service) {
                return (ARAcademyManager.LocalBinder) service;
            }
        };

        // The receiver is registered before the manager exists, so early broadcasts can only
        // cancel uploads. The service connection is opened before the task that reads its binder
        // in the background.
        registerBroadcastReceiver();
        serviceConnection.open();

        managerLoader = new AcademyManagerConnectionTask(serviceConnection, academyManagerLoaderListener);
        managerLoader.executeOnExecutor(sUploadExecutor);
    }

    @UiThread
    public void close() {
        // cancel(false) does not interrupt the running task, but a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so the manager callback does not fire after close.
        managerLoader.cancel(false);

        if (academyDownloadTask != null) {
            academyDownloadTask.cancelTask();
            academyDownloadTask = null;
        }

        if (academyUploadTask != null) {
            academyUploadTask.cancelTask();
            academyUploadTask = null;
        }

        unregisterBroadcastReceiver();
        serviceConnection.close();
    }

    private void registerBroadcastReceiver() {
        // register to network status change Notifications
        final IntentFilter intentFilter = new IntentFilter("com.renrinix.freeflight3.ARNetworkstatus.notificationStatuschangedKey");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ARApplication.getAppContext());
        localBroadcastManager.registerReceiver(networkStatusChangedReceiver, intentFilter);
        Log.d(TAG, "register network status change Receivers...");
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ARApplication.getAppContext());
        localBroadcastManager.unregisterReceiver(networkStatusChangedReceiver);
        // The receiver reference is dropped after unregistering.
        networkStatusChangedReceiver = null;
        Log.d(TAG, "unregister network status change Receivers...");
    }

    /**
     * Starts or cancels the upload according to internet reachability. academyManager is null
     * until the service is bound, so no upload starts before the connection callback.
     */
    private void handleAcademyUploader(@Nullable Bundle internetBundle, @Nullable ARAcademyManager academyManager) {
        boolean isInternetAvailabe;
        Bundle bundle = (internetBundle != null) ? internetBundle : ARApplication.getNetworkStatus();
        // A bundle without the reachability key counts as offline.
        isInternetAvailabe = bundle.getBoolean("IsInternetReachableIntentKey", false);
        if (isInternetAvailabe) {
            // An upload starts only with a bound manager, no upload already referenced, and at
            // least one local file. For example, online with 0 local files starts nothing, and
            // going offline cancels any running upload.
            if (academyManager != null && academyUploadTask == null) {
                if (GetLocalAcademyFileTask.getLocalFileCount(localFolderPath) > 0) {
                    academyUploadTask = new AcademyUploadTask(academyManager, localFolderPath, uploadTaskListener);
                    academyUploadTask.executeOnExecutor(sUploadExecutor);
                }
            }
        } else {
            if (academyUploadTask != null) {
                academyUploadTask.cancelTask();
                academyUploadTask = null;
            }
        }
    }

    @UiThread
    public void startDownloader(@Nullable ARDiscoveryDeviceService deviceService) {
        // A running download is kept when isUpdated reports true for this device service;
        // otherwise it is cancelled and replaced. A null device service cancels such a task and
        // starts nothing.
        if (academyDownloadTask != null && !academyDownloadTask.isUpdated(deviceService)) {
            Log.d("AcademyDownloadTask", "startDownloader cancelling previous task");
            academyDownloadTask.cancelTask();
            academyDownloadTask = null;
        }
        if (academyDownloadTask == null && deviceService != null) {
            FtpNetworkHandler networkHandler = null;
            // Net devices use their IP and the FTP port, and BLE devices need the BLE manager. Any
            // other device type, or a BLE device without a manager, gets no download task.
            if (deviceService.getDevice() instanceof ARDiscoveryDeviceNetService) {
                networkHandler = new FtpNetworkHandler.FtpWifiHandler(((ARDiscoveryDeviceNetService) deviceService.getDevice()).getIp(), ACADEMY_FTP_PORT);
            } else if (deviceService.getDevice() instanceof ARDiscoveryDeviceBLEService && mBLEManager != null) {
                networkHandler = new FtpNetworkHandler.BLEFtpHandler(context, mBLEManager, ACADEMY_FTP_PORT);
            }
            if (networkHandler != null) {
                academyDownloadTask = new AcademyDownloadTask(networkHandler, deviceService, "internal_000", localFolderPath, downloadTaskListener);
                academyDownloadTask.executeOnExecutor(sDownloadExecutor);
            }
        }
    }

    public void stopDownloader() {
        if (academyDownloadTask != null) {
            academyDownloadTask.cancelTask();
            academyDownloadTask = null;
        }
    }

    /**
     * Receives counts taken from task progress: upload progress gives local and academy counts,
     * and download progress gives downloadable and local counts.
     */
    public interface AcademyControllerListener {
        void onUserInfoChanged(int localFileCount, int academyFileCount);

        void onDownloadInfoChanged(int downloadableFileCount, int localFileCount);
    }
}
