/*
 * Retained fragment that holds welcome screen data: academy file counts and last-flight media
 * info. Each is kept in one mutable object and pushed to observers through a
 * SuspendableObservable. Navigation calls update() and onDeviceControllerStarted(). These copy
 * device service entries into the fragment arguments, start an ephemeris upload on a shared
 * single-thread executor, start the academy downloader and load last-flight info. The academy,
 * last-flight and ephemeris parts report back through static listener classes that hold weak
 * references to the fragment. When DeviceUtils.isSkycontroller() is true, the controllers are
 * never created and no download, upload or load is started.
 */
package com.renrinix.freeflight3.ARWelcome;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_FAMILY_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ApplicationExt;
import com.renrinix.controller.devicecontrollers.DEVICE_CONTROLER_STATE_ENUM;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.freeflight3.ARWelcome.academy.AcademyController;
import com.renrinix.freeflight3.ARWelcome.academy.AcademyUserInfo;
import com.renrinix.freeflight3.ARWelcome.academy.IAcademyStore;
import com.renrinix.freeflight3.ARWelcome.media.ILastFlightInfoStore;
import com.renrinix.freeflight3.ARWelcome.media.LastFlightInfo;
import com.renrinix.freeflight3.ARWelcome.media.LastFlightStoreController;
import com.renrinix.freeflight3.ARWelcome.task.EphemerisUploadTask;
import com.renrinix.freeflight3.model.IObserver;
import com.renrinix.freeflight3.model.SuspendableObservable;
import com.renrinix.freeflight3.utils.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class WelcomeController extends Fragment implements IWelcomeController, IAcademyStore, ILastFlightInfoStore {

    // region Constants

    private static final String TAG = "WelcomeController";

    /**
     * Static and single-threaded, so ephemeris upload tasks from every instance of this fragment
     * run one at a time, in the order they were submitted.
     */
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();

    // endregion

    // region Fields

    private Context mContext;

    @Nullable
    private EphemerisUploadTask mEphemerisUploadTask;
    /**
     * Clears mEphemerisUploadTask when the task completes, so the next startEphemerisUpload call
     * can create a new task.
     */
    private final TaskListener mTaskListener = new TaskListener(this);

    @Nullable
    private ARAcademyLogFacebookEventController mAcademyLogFacebookEventController;

    private final AcademyController.AcademyControllerListener mAcademyListener = new AcademyListener(this);
    private AcademyController mAcademyController;
    /**
     * The one object handed to every academy observer. The listener updates its counts in place,
     * so observers receive the same instance each time.
     */
    private final AcademyUserInfo mCurrentUserInfo = new AcademyUserInfo(-1, -1, -1);

    private final SuspendableObservable<AcademyUserInfo> mAcademyObservable = new SuspendableObservable<>();
    /**
     * Observers are added through loadUserInfo; this provider only offers unregistering.
     */
    private final AcademyUserInfo.IProvider mAcademyUserInfoProvider = new AcademyUserInfo.IProvider() {
        @Override
        public void unregisterObserver(IObserver<AcademyUserInfo> observer) {
            mAcademyObservable.unregisterObserver(observer);
        }
    };

    private final LastFlightStoreController.Listener mLastFlightStoreListener = new LastFlightInfoListener(this);
    private LastFlightStoreController mLastFlightStoreController;
    /**
     * Updated in place by LastFlightInfoListener and passed to observers. updateLastFlightInfo
     * sends null instead when no started controller is available.
     */
    private final LastFlightInfo mLastFlightInfo = new LastFlightInfo();
    private final SuspendableObservable<LastFlightInfo> mLastFlightInfoObservable = new SuspendableObservable<>();
    private final LastFlightInfo.IProvider mLastFlightInfoProvider = new LastFlightInfo.IProvider() {
        @Override
        public void unregisterObserver(IObserver<LastFlightInfo> observer) {
            mLastFlightInfoObservable.unregisterObserver(observer);
        }
    };

    // endregion

    // region Constructor

    public WelcomeController() {
        // Both controllers are created only when isSkycontroller() is false. Every later use sits
        // behind the same check or a null check.
        mContext = ApplicationExt.getAppContext();
        if (!DeviceUtils.isSkycontroller()) {
            mAcademyController = new AcademyController(mContext, mAcademyListener);
            mLastFlightStoreController = new LastFlightStoreController(mContext, mLastFlightStoreListener);
        }
    }

    // endregion

    // region Life Cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across configuration changes, so the controllers, the running task and the
        // observables survive activity recreation instead of being built again.
        setRetainInstance(true);
        if (!DeviceUtils.isSkycontroller()) {
            // Registration of its network receiver starts here and ends when stop() is called in
            // onDestroy.
            mAcademyLogFacebookEventController = new ARAcademyLogFacebookEventController();
            mLastFlightStoreController.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Observers are dropped first, so controller callbacks that arrive later reach no
        // observer.
        mAcademyObservable.clearObservers();
        mLastFlightInfoObservable.clearObservers();
        if (mAcademyLogFacebookEventController != null) {
            mAcademyLogFacebookEventController.stop();
        }
        if (null != mAcademyController) {
            mAcademyController.close();
        }
        if (mLastFlightStoreController != null) {
            mLastFlightStoreController.close();
        }
    }

    // endregion

    @Override
    public void update(@NonNull Bundle bundle, @Nullable DeviceController controller) {
        // Requires that the fragment was given an arguments bundle. The three navigation entries
        // are copied into it, with a missing entry stored as null, so the helpers below read the
        // latest values.
        Bundle args = getArguments();
        args.putParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.fragmentPage", bundle.getParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.fragmentPage"));
        ARDiscoveryDeviceService deviceService = bundle.getParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey");
        args.putParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey", deviceService);
        args.putParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.skyControllerDeviceServiceKey", bundle.getParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.skyControllerDeviceServiceKey"));

        Log.d(TAG, "updating welcome controller " + controller + ", bundle = " + bundle);

        if (!DeviceUtils.isSkycontroller()) {
            // With no device service in the bundle, the stored last-flight info is reset and the
            // academy downloader is stopped before the upload and load steps run.
            if (deviceService == null) {
                mLastFlightStoreController.resetLastFlightInfo();
                mAcademyController.stopDownloader();
            }
            startEphemerisUpload(controller);
            updateLastFlightInfo(controller);
        }
    }

    /**
     * Unlike update(), this also starts the academy downloader.
     */
    @Override
    public void onDeviceControllerStarted(@Nullable DeviceController controller) {
        if (!DeviceUtils.isSkycontroller()) {
            startEphemerisUpload(controller);
            startAcademyDownloader();
            updateLastFlightInfo(controller);
        }
    }

    private void startEphemerisUpload(@Nullable DeviceController controller) {
        Bundle args = getArguments();

        // The main device service decides the product. If it is absent, the sky controller service
        // is used only as the task's service, and product stays ARDISCOVERY_PRODUCT_MAX.
        ARDiscoveryDeviceService deviceService = (ARDiscoveryDeviceService) args.get("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey");
        ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX;

        if (null == deviceService) {
            deviceService = (ARDiscoveryDeviceService) args.get("com.renrinix.freeflight3.menumanager.MainNavigationController.skyControllerDeviceServiceKey");
        } else {
            product = ARDiscoveryService.getProductFromProductID(deviceService.getProductID());
        }

        String serial = null;
        // A serial is read only when the product's family is ARDRONE. Otherwise serial stays null
        // and no new task is started below.
        if (ARDiscoveryService.getProductFamily(product) == ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_ARDRONE) {
            serial = DeviceUtils.getDeviceSerial(controller);
        }

        // A held task whose isUpdated check fails for the current serial and service is cancelled
        // with cancel(false) and dropped, so that a new task can start.
        if (null != mEphemerisUploadTask && !mEphemerisUploadTask.isUpdated(serial, deviceService)) {
            mEphemerisUploadTask.cancel(false);
            mEphemerisUploadTask = null;
        }


        // At most one task is held at a time, and a new one needs both a serial and a service.
        // Example: if a second call finds a task whose isUpdated check is true, that task is kept
        // and none is started.
        if (null == mEphemerisUploadTask && null != serial && null != deviceService) {
            mEphemerisUploadTask = new EphemerisUploadTask(serial, mContext, deviceService, mTaskListener);
            mEphemerisUploadTask.executeOnExecutor(sExecutor);
        }
    }

    private void startAcademyDownloader() {
        Bundle args = getArguments();
        // The order is the opposite of startEphemerisUpload: the sky controller service is
        // preferred and the main device service is the fallback. deviceService stays null when
        // both entries are missing.
        ARDiscoveryDeviceService deviceService = (ARDiscoveryDeviceService) args.get("com.renrinix.freeflight3.menumanager.MainNavigationController.skyControllerDeviceServiceKey");

        if (deviceService == null) {
            deviceService = (ARDiscoveryDeviceService) args.get("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey");
        }

        mCurrentUserInfo.resetProductFileCount();
        mAcademyController.startDownloader(deviceService);
    }

    private void updateLastFlightInfo(@Nullable DeviceController controller) {
        // Only a controller in the STARTED state loads last-flight info. For null or any other
        // state, observers are notified with null and must handle it.
        if (controller != null && controller.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED) {
            mLastFlightStoreController.loadLastFlightInfo(controller);
        } else {
            mLastFlightInfoObservable.notifyChange(null);
        }
    }

    @Override
    public AcademyUserInfo.IProvider getAcademyUserInfoProvider() {
        return mAcademyUserInfoProvider;
    }

    @Override
    public void loadUserInfo(@NonNull IObserver<AcademyUserInfo> observer) {
        mAcademyObservable.registerObserver(observer);
        // Pushes the current info right after registering, so a new observer gets the counts
        // without waiting for the next change.
        mAcademyObservable.notifyChange(mCurrentUserInfo);
    }

    @Override
    public LastFlightInfo.IProvider getLastFlightInfoProvider() {
        return mLastFlightInfoProvider;
    }

    @Override
    public void registerLastFlightInfoObserver(@NonNull IObserver<LastFlightInfo> observer) {
        // Unlike loadUserInfo, nothing is pushed on registration; the observer waits for the next
        // notifyChange from a load or from updateLastFlightInfo.
        mLastFlightInfoObservable.registerObserver(observer);
    }

    // region inner class

    private static class LastFlightInfoListener implements LastFlightStoreController.Listener {
        /**
         * Held weakly so this listener does not keep the fragment alive; callbacks that arrive
         * after the fragment is collected are ignored.
         */
        private final WeakReference<WelcomeController> fragmentRef;

        public LastFlightInfoListener(@NonNull WelcomeController fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }


        @Override
        public void onLastFlightInfoChanged(boolean hasVideos, int massStorageId) {
            WelcomeController fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // Changes the shared info in place, then notifies observers with that same object.
            fragment.mLastFlightInfo.hasSavedMediaInLastFlight = hasVideos;
            fragment.mLastFlightInfo.mediaMassStorageId = massStorageId;
            fragment.mLastFlightInfoObservable.notifyChange(fragment.mLastFlightInfo);
        }
    }

    @UiThread
    private static class AcademyListener implements AcademyController.AcademyControllerListener {

        private final WeakReference<WelcomeController> fragmentRef;

        public AcademyListener(@NonNull WelcomeController fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onDownloadInfoChanged(int productFileCount, int localFileCount) {
            WelcomeController fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // Download progress sets the product and local counts; the academy count keeps its
            // previous value.
            fragment.mCurrentUserInfo.productFileCount = productFileCount;
            fragment.mCurrentUserInfo.localFileCount = localFileCount;
            fragment.mAcademyObservable.notifyChange(fragment.mCurrentUserInfo);
        }

        @Override
        public void onUserInfoChanged(int localFileCount, int fileCount) {
            WelcomeController fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // User info sets the academy and local counts and leaves the product count unchanged.
            // Both callbacks write localFileCount, so the most recent one wins.
            fragment.mCurrentUserInfo.academyFileCount = fileCount;
            fragment.mCurrentUserInfo.localFileCount = localFileCount;
            fragment.mAcademyObservable.notifyChange(fragment.mCurrentUserInfo);
        }
    }

    @UiThread
    private static class TaskListener implements EphemerisUploadTask.Listener {
        private final WeakReference<WelcomeController> fragmentRef;

        public TaskListener(@NonNull WelcomeController fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onComplete(boolean success) {
            WelcomeController fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // Only clears the reference, whatever the value of success, so the next
            // startEphemerisUpload can start a fresh task; no retry is scheduled here.
            fragment.mEphemerisUploadTask = null;
        }
    }

    // endregion
}
