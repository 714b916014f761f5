/*
 * A retained Android Fragment that serves as the media store for a connected device. On creation
 * it picks a Wi-Fi or BLE FTP handler from the discovery services, turns video streaming off and
 * starts a task that lists the media on the device's mass storage. Listing, transfer and delete
 * tasks report back through delegate listeners. These update the shared mediaList and the
 * per-object FileOperation maps, then publish to SuspendableObservables that callers subscribe to
 * through loadMedias, transferMedias and deleteMedias. Storage size is read from the device
 * controller's notification dictionary on resume and from local broadcasts while resumed, then
 * forwarded to StorageInfoListeners on the UI thread.
 */
package com.renrinix.freeflight3.ARMediaStorage;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_ERROR_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceBLEService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceNetService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.armedia.ARMediaManager;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.arsdk.arsal.ARSALBLEManager;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceControllerVideoStreamControl;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.model.FileItem;
import com.renrinix.freeflight3.model.FileOperation;
import com.renrinix.freeflight3.model.IMediaStore;
import com.renrinix.freeflight3.model.IObserver;
import com.renrinix.freeflight3.model.ItemList;
import com.renrinix.freeflight3.model.MediaItem;
import com.renrinix.freeflight3.model.MediaStoreError;
import com.renrinix.freeflight3.model.SuspendableObservable;
import com.renrinix.freeflight3.task.FtpNetworkHandler;
import com.renrinix.freeflight3.task.MediaTask;
import com.renrinix.freeflight3.task.delegate.DeleteMediaTaskDelegate;
import com.renrinix.freeflight3.task.delegate.GetAllMediaTaskDelegate;
import com.renrinix.freeflight3.task.delegate.TransferMediaTaskDelegate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ARMediaStorageController extends Fragment implements IMediaStore, NotificationDictionaryReceiverDelegate {

    private static final String TAG = "StorageController";

    /**
     * When true, onCreate and onDestroy log the instance, which helps tell retained instances
     * apart.
     */
    private static final boolean DEBUG_LIFECYCLE = true;
    /**
     * Device media port
     */
    private static final int DEVICE_PORT = 21;
    /**
     * Extra key for product IP
     */
    public static final String PRODUCT_IP_EXTRA = "PRODUCT_IP_EXTRA";
    /**
     * Extra key for device service
     */
    public static final String DEVICE_SERVICE_EXTRA = "DEVICE_SERVICE_EXTRA";
    /**
     * Extra key for sky device service
     */
    public static final String SKY_DEVICE_SERVICE_EXTRA = "SKY_DEVICE_SERVICE_EXTRA";
    /**
     * Extra key for mass storage path
     */
    public static final String MASS_STORAGE_PATH_EXTRA = "MASS_STORAGE_PATH_EXTRA";
    /**
     * Extra key for mass storage id key
     */
    public static final String MASS_STORAGE_ID_KEY_EXTRA = "MASS_STORAGE_ID_KEY_EXTRA";

    /**
     * Chosen in onCreate from the connection type. It stays null when neither a network nor a BLE
     * device is found, and then no listing task is started.
     */
    private FtpNetworkHandler ftpNetworkHandler;

    /**
     * Supplies the product ID passed to every MediaTask and decides, together with
     * skyDeviceService, which FTP handler is built.
     */
    private ARDiscoveryDeviceService deviceService;
    private ARDiscoveryDeviceService skyDeviceService;
    private String massStoragePath;
    /**
     * Key of this storage's entry inside the mass storage info bundle. While it is null, size
     * updates are skipped in both getStorageSizeInfo and onNotificationDictionaryChanged.
     */
    private String currentMassStorageIdKey;
    /**
     * The running listing task. It is null before onCreate starts it, after cancelMediaLoading or
     * onDestroy, and when no FTP handler could be built.
     */
    private MediaTask getAllMediaTask;
    /**
     * Each of these three fields holds the result of the most recent completed request of its
     * kind. A non-OK value makes the next loadMedias report the error instead of the list, and
     * makes transferMedias or deleteMedias report the error instead of starting a task.
     */
    private ARDATATRANSFER_ERROR_ENUM lastMediaListError = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
    private ARDATATRANSFER_ERROR_ENUM lastTransferError = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
    private ARDATATRANSFER_ERROR_ENUM lastDeleteError = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
    /**
     * Media objects received so far, in arrival order. It grows in onMediaObjectUpdated and
     * shrinks in onMediaObjectDeleted, and notifyListChanged copies it into MediaItem wrappers for
     * observers.
     */
    private final ArrayList<ARMediaObject> mediaList = new ArrayList<>();
    /**
     * There is one observable per kind of event: list snapshots, single-object updates, list
     * results, transfer operations and results, and delete operations and results. close() clears
     * all seven.
     */
    private final SuspendableObservable<MediaItem[]> mediaListObservable = new SuspendableObservable<>();
    private final SuspendableObservable<ARMediaObject> mediaObjectObservable = new SuspendableObservable<>();
    private final SuspendableObservable<MediaStoreError> mediaListResultObservable = new SuspendableObservable<>();
    private final SuspendableObservable<FileOperation[]> transferListObservable = new SuspendableObservable<>();
    private final SuspendableObservable<MediaStoreError> transferResultObservable = new SuspendableObservable<>();
    private final SuspendableObservable<FileOperation[]> deleteListObservable = new SuspendableObservable<>();
    private final SuspendableObservable<MediaStoreError> deleteResultObservable = new SuspendableObservable<>();
    /**
     * Each of these providers only unregisters an observer from its matching observable. The
     * getters below hand them out, and they are passed into the MediaStoreError objects created
     * here.
     */
    private final ItemList.IProvider<MediaItem[]> mediaListProvider = new ItemList.IProvider<MediaItem[]>() {
        @Override
        public void unregisterItemListObserver(IObserver<MediaItem[]> observer) {
            mediaListObservable.unregisterObserver(observer);
        }
    };
    private final MediaStoreError.IProvider mediaListErrorProvider = new MediaStoreError.IProvider() {
        @Override
        public void unregisterErrorObserver(IObserver<MediaStoreError> observer) {
            mediaListResultObservable.unregisterObserver(observer);
        }
    };
    private final ItemList.IProvider<FileOperation[]> transferListProvider = new ItemList.IProvider<FileOperation[]>() {
        @Override
        public void unregisterItemListObserver(IObserver<FileOperation[]> observer) {
            transferListObservable.unregisterObserver(observer);
        }
    };
    private final ItemList.IProvider<FileOperation[]> deleteListProvider = new ItemList.IProvider<FileOperation[]>() {
        @Override
        public void unregisterItemListObserver(IObserver<FileOperation[]> observer) {
            deleteListObservable.unregisterObserver(observer);
        }
    };
    private final MediaStoreError.IProvider transferErrorProvider = new MediaStoreError.IProvider() {
        @Override
        public void unregisterErrorObserver(IObserver<MediaStoreError> observer) {
            transferResultObservable.unregisterObserver(observer);
        }
    };
    private final FileOperation.IProvider transferOperationProvider = new FileOperation.IProvider() {

        @Override
        public void clearOperation(FileOperation operation) {

            // Removing through the values view drops the map entry whose value is this operation.
            // Each operation is created for exactly one media object, so at most one entry goes.
            transferOperations.values().remove(operation);
        }
    };


    private final MediaStoreError.IProvider deleteErrorProvider = new MediaStoreError.IProvider() {
        @Override
        public void unregisterErrorObserver(IObserver<MediaStoreError> observer) {
            deleteResultObservable.unregisterObserver(observer);
        }
    };
    private final FileOperation.IProvider deleteOperationProvider = new FileOperation.IProvider() {

        @Override
        public void clearOperation(FileOperation operation) {

            deleteOperations.values().remove(operation);
        }
    };

    /**
     * Stays false until the first listing callback. While it is false, notifyListChanged publishes
     * null instead of an array, so null means nothing has arrived yet and an empty array means an
     * empty listing.
     */
    private boolean loaded;
    /**
     * Both maps are keyed by media object. An entry means a request for that object was issued and
     * not cleared. Entries in deleteOperations also stop the listing from adding that object back.
     */
    private HashMap<ARMediaObject, FileOperation> transferOperations = new HashMap<>();
    private HashMap<ARMediaObject, FileOperation> deleteOperations = new HashMap<>();
    /**
     * Listeners receive size changes on the UI thread through FreeSpaceUpdateRunnable.
     */
    private final ArrayList<StorageInfoListener> storageInfoListeners = new ArrayList<>();
    /**
     * Sizes are in megabytes from the last plugged notification. Both are zero until then, and
     * loadSizeInfo only replays them when the size is above zero.
     */
    private int massStorageSizeInMBytes;
    private int massStorageUsedSizeInMBytes;
    /**
     * Created in onCreate with no Looper argument, so it posts to the thread running onCreate,
     * which is the main thread.
     */
    private Handler uiHandler;
    /**
     * The action string is the same key that getStorageSizeInfo reads from the device controller's
     * dictionary. Broadcasts and the cached dictionary therefore carry the same bundle shape.
     */
    private final IntentFilter massStorageIntentFilter= new IntentFilter("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification");
    /**
     * Delivers broadcast dictionaries back to onNotificationDictionaryChanged. It is registered
     * only between onResume and onPause.
     */
    private final NotificationDictionaryReceiver freeSpaceNotificationDictionaryReceiver = new NotificationDictionaryReceiver(this);

    private final GetAllMediaTaskDelegate.Listener getAllMediaDelegateListener = new GetAllMediaTaskDelegate.Listener() {
        @Override
        public void onMediaObjectUpdated(ARMediaObject updatedMediaObject) {
            // Setting loaded here means the notifyListChanged below publishes an array and never
            // null.
            loaded = true;
            // check if the media already exists
            if (!mediaList.contains(updatedMediaObject)) {
                // check if the media is not in the process of being deleted
                if (!deleteOperations.containsKey(updatedMediaObject)) {
                    // A new object is appended and the whole list republished. For example, with
                    // two objects listed, a third new one sends a three-item array to list
                    // observers, while a repeat of the first goes only to mediaObjectObservable.
                    mediaList.add(updatedMediaObject);
                    notifyListChanged();
                }
            } else
                mediaObjectObservable.notifyChange(updatedMediaObject);
        }

        @Override
        public void onRequestCompleted(ARDATATRANSFER_ERROR_ENUM error, boolean canceled) {
            // Even a canceled request marks the list as loaded and records its error, but it
            // publishes nothing.
            loaded = true;
            lastMediaListError = error;
            if (canceled) {
                return;
            }
            // On success the full list is republished. On failure the error goes to result
            // observers and the list is left as it is.
            if (error == ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK)
                notifyListChanged();
            else {
                MediaStoreError result = new MediaStoreError(mediaListErrorProvider, error);
                mediaListResultObservable.notifyChange(result);
            }
        }

        @Override
        public void onMediaNamesLoaded() {
            // Emits an OK result to result observers without touching the list. It is separate
            // from the final result sent by onRequestCompleted.
            MediaStoreError result = new MediaStoreError(mediaListErrorProvider, ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK);
            mediaListResultObservable.notifyChange(result);
        }
    };
    /**
     * Pending transfer tasks in submission order. Tasks run one after another on sExecutor, so
     * onRequestCompleted treats the head entry as the one that just finished.
     */
    private final ArrayList<MediaTask> transferMediaTasks = new ArrayList<>();
    /**
     * Runs transfer and delete tasks one at a time.
     */
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();
    private final TransferMediaTaskDelegate.Listener transferDelegateListener = new TransferMediaTaskDelegate.Listener() {
        @Override
        public void onTransferringMediaObject(ARMediaObject mediaObject, final float percent) {
            // Progress only reaches objects that still have an operation. After
            // cancelMediaTransfer clears the map, late callbacks find nothing and are dropped.
            FileOperation operation = transferOperations.get(mediaObject);
            if (operation != null) {
                operation.setProgress(percent);
                operation.notifyChange(operation);
            }
        }

        @Override
        public void onMediaObjectTransferComplete(ARMediaObject mediaObject, boolean succeeded) {
            FileOperation operation = transferOperations.get(mediaObject);
            if (operation != null) {
                // Completion sets progress to 100, so progress runs from 0 to 100. A failed
                // transfer keeps its last progress value and is only marked as not succeeded.
                if (succeeded) {
                    operation.setProgress(100f);
                }
                operation.setSucceeded(succeeded);
                operation.notifyChange(operation);
            }
        }

        @Override
        public void onRequestCompleted(ARDATATRANSFER_ERROR_ENUM error, boolean canceled) {
            Log.w(TAG, "request completed " + error + " canceled = " + canceled + " tasks " + transferMediaTasks);
            lastTransferError = error;
            // The head task is dropped whether or not the request was canceled. Only requests that
            // were not canceled publish a result.
            if (transferMediaTasks.size() > 0)
                transferMediaTasks.remove(0);

            if (canceled) {
                return;
            }

            MediaStoreError result = new MediaStoreError(transferErrorProvider, error);
            transferResultObservable.notifyChange(result);
        }
    };
    /**
     * Pending delete tasks in submission order. Unlike the transfer list, cancelMediaDelete
     * empties this list directly.
     */
    private final ArrayList<MediaTask> deleteMediaTasks = new ArrayList<>();
    private final DeleteMediaTaskDelegate.Listener deleteDelegateListener = new DeleteMediaTaskDelegate.Listener() {
        @Override
        public void onMediaObjectDeleted(ARMediaObject mediaObject) {
            // change progress and succeeded state for media object
            FileOperation operation = deleteOperations.get(mediaObject);
            if (operation != null) {
                operation.setProgress(100f);
                operation.setSucceeded(true);
                operation.notifyChange(operation);
            }
            // The object leaves mediaList without a republish. List observers see the removal when
            // onRequestCompleted calls notifyListChanged. Its deleteOperations entry stays, so a
            // later listing does not add it back.
            mediaList.remove(mediaObject);
        }

        @Override
        public void onRequestCompleted(ARDATATRANSFER_ERROR_ENUM error, boolean canceled) {
            Log.w(TAG, "request completed " + error + " canceled = " + canceled + " tasks " + deleteMediaTasks);
            lastDeleteError = error;
            // A canceled task was already dropped from the list by cancelMediaDelete.
            if (!canceled && deleteMediaTasks.size() > 0)
                deleteMediaTasks.remove(0);

            // Only a request that was not canceled reports its result.
            if (!canceled) {
                MediaStoreError result = new MediaStoreError(deleteErrorProvider, error);
                deleteResultObservable.notifyChange(result);
            }

            // The list is republished even after a cancel, so deletions that finished before the
            // cancel still reach list observers.
            notifyListChanged();
        }
    };


    /**
     * Creates a new instance of the {@link ARMediaStorageController}.
     *
     * @param productIP        The IP of the product.
     * @param deviceService    the drone's device service.
     * @param skyDeviceService the skycontroller's device service (may be null).
     * @param massStoragePath  the path to the media storage
     * @param currentMassStorageIdKey mass storage id key to listen state changes
     * @return the new controller.
     */
    public static ARMediaStorageController newInstance(String productIP, ARDiscoveryDeviceService deviceService, ARDiscoveryDeviceService skyDeviceService, String massStoragePath, String currentMassStorageIdKey) {
        // All inputs travel in the arguments Bundle so the framework can recreate the fragment
        // with them. They are read back in onCreate.
        ARMediaStorageController controller = new ARMediaStorageController();
        Bundle args = new Bundle();
        args.putString(PRODUCT_IP_EXTRA, productIP);
        args.putParcelable(DEVICE_SERVICE_EXTRA, deviceService);
        args.putParcelable(SKY_DEVICE_SERVICE_EXTRA, skyDeviceService);
        args.putString(MASS_STORAGE_PATH_EXTRA, massStoragePath);
        args.putString(MASS_STORAGE_ID_KEY_EXTRA, currentMassStorageIdKey);
        controller.setArguments(args);
        return controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG_LIFECYCLE)
            Log.d(TAG, "OnCreate " + this);
        // Must exist before any size update is posted, which can happen from onResume onward.
        uiHandler = new Handler();

        // A retained instance survives activity recreation, so running tasks, the media list,
        // operations and observers outlive a rotation. onCreate and onDestroy are not called again
        // for it.
        setRetainInstance(true);

        // Without arguments nothing is set up and no listing task starts.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            String productIP = arguments.getString(PRODUCT_IP_EXTRA);
            deviceService = arguments.getParcelable(DEVICE_SERVICE_EXTRA);
            skyDeviceService = arguments.getParcelable(SKY_DEVICE_SERVICE_EXTRA);
            massStoragePath = arguments.getString(MASS_STORAGE_PATH_EXTRA);
            currentMassStorageIdKey = arguments.getString(MASS_STORAGE_ID_KEY_EXTRA);

            if (deviceService != null) {
                // The network path wins when either the drone or the skycontroller is a network
                // service. For example, a BLE drone paired with a network skycontroller gets the
                // Wi-Fi handler on productIP.
                if (deviceService.getDevice() instanceof ARDiscoveryDeviceNetService || (skyDeviceService != null && skyDeviceService.getDevice() instanceof  ARDiscoveryDeviceNetService)) {
                    ftpNetworkHandler = new FtpNetworkHandler.FtpWifiHandler(productIP, DEVICE_PORT);
                } else if (deviceService.getDevice() instanceof ARDiscoveryDeviceBLEService) {
                    Context context = ARApplication.getAppContext();
                    ftpNetworkHandler = new FtpNetworkHandler.BLEFtpHandler(context, ARSALBLEManager.getInstance(context), DEVICE_PORT);
                } else {
                    Log.e(TAG, "Unknow network media type.");
                }

                if (ftpNetworkHandler != null) {

                    // Video streaming is turned off while media is browsed, and onDestroy turns it
                    // back on. This only works when the host is a MainARActivity whose controller
                    // supports stream control.
                    Activity activity = getActivity();
                    if (activity instanceof MainARActivity) {
                        MainARActivity mainARActivity = (MainARActivity) activity;
                        DeviceController devCtrl = mainARActivity.getDeviceController();
                        if (devCtrl instanceof DeviceControllerVideoStreamControl) {
                            ((DeviceControllerVideoStreamControl) devCtrl).enableVideoStreaming(false);
                        }
                    }
                    // Only started once a handler exists, since the task talks to the device
                    // through it.
                    getAllMediaTask = requestAllMedia();
                }

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the current size once, then listens for changes. Changes made while the fragment
        // is paused are caught by this read on the next resume.
        getStorageSizeInfo();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(freeSpaceNotificationDictionaryReceiver, massStorageIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(freeSpaceNotificationDictionaryReceiver);
    }

    @Override
    public void onDestroy() {
        if (DEBUG_LIFECYCLE)
            Log.d(TAG, "onDestroy " + this);
        // Cancels the listing and every queued transfer and forgets their operations before
        // observers are dropped in close().
        if (getAllMediaTask != null) {
            getAllMediaTask.cancelTask();
            getAllMediaTask = null;
        }
        for (MediaTask task : transferMediaTasks) {
            task.cancelTask();
        }
        transferMediaTasks.clear();
        transferOperations.clear();

        close();

        Activity activity = getActivity();
        if (activity instanceof MainARActivity) {
            MainARActivity mainARActivity = (MainARActivity) activity;
            DeviceController devCtrl = mainARActivity.getDeviceController();
            if (devCtrl instanceof DeviceControllerVideoStreamControl) {
                ((DeviceControllerVideoStreamControl) devCtrl).enableVideoStreaming(true);
            }
        }
        super.onDestroy();
    }

    private MediaTask requestAllMedia() {
        // The listing task runs through AsyncTask's default execute(), not through sExecutor, so
        // it does not wait behind transfers or deletes.
        GetAllMediaTaskDelegate getAllMediaTaskDelegate = new GetAllMediaTaskDelegate(ARApplication.getAppContext(), getAllMediaDelegateListener);
        MediaTask getAllMediaTask = new MediaTask(getAllMediaTaskDelegate, ftpNetworkHandler,
                deviceService.getProductID(), massStoragePath);
        getAllMediaTask.execute();
        return getAllMediaTask;
    }

    private MediaTask requestTransferMedia(ARMediaObject[] mediaObjects) {
        TransferMediaTaskDelegate transferMediaTaskDelegate = new TransferMediaTaskDelegate(
                ARMediaManager.getInstance(ARApplication.getAppContext()), mediaObjects, transferDelegateListener);
        MediaTask transferMediaTask = new MediaTask(transferMediaTaskDelegate, ftpNetworkHandler,
                deviceService.getProductID(), massStoragePath);
        // The task is recorded before it is executed, so its onRequestCompleted always finds a
        // head entry to remove. An empty array still produces a task when every item already had
        // an operation.
        transferMediaTasks.add(transferMediaTask);
        transferMediaTask.executeOnExecutor(sExecutor);
        return transferMediaTask;
    }

    private MediaTask requestDeleteMedia(ARMediaObject[] mediaObjects) {
        DeleteMediaTaskDelegate deleteMediaTaskDelegate = new DeleteMediaTaskDelegate(mediaObjects, deleteDelegateListener);
        MediaTask deleteMediaTask = new MediaTask(deleteMediaTaskDelegate, ftpNetworkHandler,
                deviceService.getProductID(), massStoragePath);
        // Same ordering as transfers: record the task first, then queue it on the shared executor.
        deleteMediaTasks.add(deleteMediaTask);
        deleteMediaTask.executeOnExecutor(sExecutor);
        return deleteMediaTask;
    }

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary) {
        // Broadcasts without a dictionary, or a controller without a storage key, are ignored.
        if (dictionary != null && currentMassStorageIdKey != null) {
            updateStorageSizeInfo(dictionary, currentMassStorageIdKey);
        }
    }

    /**
     * Builds fresh MediaItem wrappers on every call, so the cost grows with the size of the list.
     * Before any listing data it publishes null.
     */
    private void notifyListChanged() {

        MediaItem[] data = null;
        if (loaded) {
            data = new MediaItem[mediaList.size()];
            for (int i = 0; i < mediaList.size(); i++) {
                MediaItem item = new MediaItem(mediaList.get(i));
                data[i] = item;
            }
        }
        mediaListObservable.notifyChange(data);
    }

    /**
     * Drops every observer on every observable. Tasks and their listeners stay as they are.
     */
    public void close() {

        mediaListObservable.clearObservers();
        mediaObjectObservable.clearObservers();
        mediaListResultObservable.clearObservers();
        transferListObservable.clearObservers();
        transferResultObservable.clearObservers();
        deleteListObservable.clearObservers();
        deleteResultObservable.clearObservers();


    }

    private void getStorageSizeInfo() {
        // Reads the device controller's cached notification dictionary. Nothing happens outside a
        // MainARActivity, without a controller, or without a storage key.
        Activity activity = getActivity();
        Bundle commonStateMassStorageInfoStateListChangedNotification = null;
        DeviceController devCtrl = null;
        if (activity instanceof MainARActivity) {
            devCtrl = ((MainARActivity) activity).getDeviceController();
        }
        if (devCtrl != null && currentMassStorageIdKey != null) {
            ARBundle dictionary = devCtrl.getNotificationDictionary();
            commonStateMassStorageInfoStateListChangedNotification = dictionary.getBundle("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification");
        }
        if (commonStateMassStorageInfoStateListChangedNotification != null && currentMassStorageIdKey != null) {
            updateStorageSizeInfo(commonStateMassStorageInfoStateListChangedNotification, currentMassStorageIdKey);
        }
    }

    private void updateStorageSizeInfo(@NonNull Bundle commonStateMassStorageInfoStateListChangedNotification, @NonNull String massStorageIdKey) {
        // A notification for other storages is ignored. For example, with stored sizes 0 and 0, a
        // plugged entry of 15000 MB size and 3000 MB used updates both fields and posts a
        // runnable. The same values again post nothing, and an unplugged entry leaves the old
        // values in place.
        if (commonStateMassStorageInfoStateListChangedNotification.containsKey(massStorageIdKey)) {
            //this is the mass storage info we are looking for
            Bundle massStorageInfo = commonStateMassStorageInfoStateListChangedNotification.getBundle(massStorageIdKey);
            boolean plugged = massStorageInfo.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationPluggedKey") != 0;
            int massStorageSizeInMBytes = massStorageInfo.getInt("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationSizeKey");
            int massStorageUsedSizeInMBytes = massStorageInfo.getInt("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationUsedSizeKey");
            if (plugged && (massStorageSizeInMBytes != this.massStorageSizeInMBytes || massStorageUsedSizeInMBytes != this.massStorageUsedSizeInMBytes)) {
                this.massStorageSizeInMBytes = massStorageSizeInMBytes;
                this.massStorageUsedSizeInMBytes = massStorageUsedSizeInMBytes;
                uiHandler.post(new FreeSpaceUpdateRunnable(this, massStorageSizeInMBytes, massStorageUsedSizeInMBytes));
            }
        }
    }

    /**
     * Holds the controller weakly, so a queued runnable does not keep a destroyed controller
     * alive. If the controller is gone, the update is dropped. It carries the sizes taken at post
     * time instead of reading the fields later.
     */
    private static class FreeSpaceUpdateRunnable implements Runnable {

        private final WeakReference<ARMediaStorageController> controllerRef;
        private final int massStorageSize;
        private final int massStorageUsedSize;

        FreeSpaceUpdateRunnable(ARMediaStorageController controller, int massStorageSize, int massStorageUsedSize) {
            this.controllerRef = new WeakReference<>(controller);
            this.massStorageSize = massStorageSize;
            this.massStorageUsedSize = massStorageUsedSize;
        }

        @Override
        public void run() {
            ARMediaStorageController controller = controllerRef.get();
            if (controller != null) {
                controller.onMassStorageInfoChanged(massStorageSize, massStorageUsedSize);
            }
        }
    }

    private void onMassStorageInfoChanged(int massStorageSizeInMBytes, int massStorageUsedSizeInMBytes) {
        // Listeners are called in registration order on the UI thread.
        for (StorageInfoListener storageInfoListener : storageInfoListeners) {
            storageInfoListener.onStorageInfoChanged(massStorageSizeInMBytes, massStorageUsedSizeInMBytes);
        }
    }

    @Override
    public void loadSizeInfo(@NonNull StorageInfoListener storageInfoListener) {
        // A listener already present, compared with equals, is not added twice. Known sizes are
        // replayed at once, while a listener registered before any plugged notification waits for
        // the first change.
        if (!storageInfoListeners.contains(storageInfoListener)) {
            storageInfoListeners.add(storageInfoListener);
        }
        if (massStorageSizeInMBytes > 0) {
            storageInfoListener.onStorageInfoChanged(massStorageSizeInMBytes, massStorageUsedSizeInMBytes);
        }
    }

    @Override
    public void unregisterSizeInfoListener(@NonNull StorageInfoListener storageInfoListener) {
        storageInfoListeners.remove(storageInfoListener);
    }

    @Override
    public void loadMedias(IObserver<MediaItem[]> mediaListObserver, IObserver<ARMediaObject> mediaObserver,
                           IObserver<MediaStoreError> resultObserver) {
        // All three observers are registered first, then the current state is replayed to them.
        // That state is the list snapshot, or null if nothing has loaded, when the last list
        // request succeeded, and the stored error otherwise.
        mediaListObservable.registerObserver(mediaListObserver);
        mediaObjectObservable.registerObserver(mediaObserver);
        mediaListResultObservable.registerObserver(resultObserver);

        if (lastMediaListError == ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK)
            // notify new medias
            notifyListChanged();
        else {
            MediaStoreError result = new MediaStoreError(mediaListErrorProvider, lastMediaListError);
            mediaListResultObservable.notifyChange(result);
        }
        if (getAllMediaTask != null && getAllMediaTask.getStatus() == AsyncTask.Status.FINISHED) {
        }
    }

    @Override
    public void cancelMediaLoading() {
        // Cancelling does not reset lastMediaListError, and loadMedias does not start a new
        // listing.
        if (getAllMediaTask != null) {
            getAllMediaTask.cancelTask();
            getAllMediaTask = null;
        }
    }

    @Override
    public void transferMedias(FileItem[] items, IObserver<FileOperation[]> transferListObserver,
                               IObserver<MediaStoreError> transferMediaResultObserver) {
        transferListObservable.registerObserver(transferListObserver);

        transferResultObservable.registerObserver(transferMediaResultObserver);

        // Objects that already have an operation reuse it and are not sent again. For example,
        // with items A and B where A is already transferring, the result is the existing operation
        // for A plus a new one for B, and the task transfers only B.
        ArrayList<ARMediaObject> objectsToTransfer = new ArrayList<>();
        FileOperation[] result = new FileOperation[items.length];
        for (int i = 0; i < items.length; i++) {
            ARMediaObject mediaObject = items[i].getMediaObject();
            FileOperation operation = transferOperations.get(mediaObject);
            if (operation == null) {
                operation = new FileOperation(transferOperationProvider);
                transferOperations.put(mediaObject, operation);
                objectsToTransfer.add(mediaObject);
            }
            result[i] = operation;
        }
        // The operation array is published only after the task is queued. A stored error is
        // reported instead of starting a task, until cancelMediaTransfer resets it to OK.
        if (lastTransferError == ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK) {
            ARMediaObject[] mediaObjects = objectsToTransfer.toArray(new ARMediaObject[objectsToTransfer.size()]);
            requestTransferMedia(mediaObjects);
            transferListObservable.notifyChange(result);
        } else if (lastTransferError != ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK) {
            MediaStoreError error = new MediaStoreError(transferErrorProvider, lastTransferError);
            transferResultObservable.notifyChange(error);
        }
    }

    @Override
    public void cancelMediaTransfer() {
        // Cancels every queued task and forgets all operations, so later progress callbacks are
        // ignored. It also resets the error so the next transferMedias can start a task.
        for (MediaTask task : transferMediaTasks) {
            task.cancelTask();
        }
        transferOperations.clear();
        lastTransferError = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
    }

    @Override
    public void deleteMedias(FileItem[] items, IObserver<FileOperation[]> deleteListObserver,
                             IObserver<MediaStoreError> deleteMediaResultObserver) {
        deleteListObservable.registerObserver(deleteListObserver);
        deleteResultObservable.registerObserver(deleteMediaResultObserver);

        // Deletes follow the same dedupe as transfers. Objects given an operation here are also
        // skipped by the listing listener.
        ArrayList<ARMediaObject> objectsToDelete = new ArrayList<>();
        FileOperation[] result = new FileOperation[items.length];
        for (int i = 0; i < items.length; i++) {
            ARMediaObject mediaObject = items[i].getMediaObject();
            FileOperation operation = deleteOperations.get(mediaObject);
            if (operation == null) {
                operation = new FileOperation(deleteOperationProvider);
                deleteOperations.put(mediaObject, operation);
                objectsToDelete.add(mediaObject);
            }
            result[i] = operation;
        }
        // The operation array is published only after the task is queued. A stored error is
        // reported instead of starting a task, until cancelMediaDelete resets it to OK.
        if (lastDeleteError == ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK) {
            ARMediaObject[] mediaObjects = objectsToDelete.toArray(new ARMediaObject[objectsToDelete.size()]);
            requestDeleteMedia(mediaObjects);
            deleteListObservable.notifyChange(result);
        } else if (lastDeleteError != ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK) {
            MediaStoreError error = new MediaStoreError(deleteErrorProvider, lastDeleteError);
            deleteResultObservable.notifyChange(error);
        }
    }

    @Override
    public void cancelMediaDelete() {
        // Empties the task list here, which is why onRequestCompleted does not remove a head entry
        // for canceled deletes. The error reset lets the next deleteMedias start a task.
        for (MediaTask task : deleteMediaTasks) {
            task.cancelTask();
        }
        deleteMediaTasks.clear();
        lastDeleteError = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
    }

    @Override
    public ItemList.IProvider<MediaItem[]> getMediaListProvider() {

        // Each getter returns the same provider instance every time, matching the observable that
        // the corresponding load, transfer or delete call registers with.
        return mediaListProvider;
    }

    @Override
    public MediaStoreError.IProvider getMediaListErrorProvider() {
        return mediaListErrorProvider;
    }

    @Override
    public ItemList.IProvider<FileOperation[]> getTransferListProvider() {
        return transferListProvider;
    }

    @Override
    public MediaStoreError.IProvider getTransferErrorProvider() {
        return transferErrorProvider;
    }

    @Override
    public ItemList.IProvider<FileOperation[]> getDeleteListProvider() {
        return deleteListProvider;
    }

    @Override
    public MediaStoreError.IProvider getDeleteErrorProvider() {
        return deleteErrorProvider;
    }
}
