/*
 * Shows a HUD background image matched to the connected drone's model, and drives the phone's
 * camera behind it as a live preview or a video recorder. Camera changes go through a small state
 * machine. Callers set an expected state with requestUpdateCamera, which queues mCameraRunnable on
 * a single-thread executor shared by all instances; the runnable moves the current state toward
 * the expected one and queues itself again if the target changed meanwhile. The target comes from
 * onAutoRecordConditionsChanged, which combines shared preferences with flying and accessory state
 * from the device controller's notification dictionary. The first availability of the preview
 * texture creates the executor and reads the initial conditions, and onPause asks for release.
 */
package com.renrinix.freeflight3.device.minidrone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.armedia.ARMediaManager;
import com.renrinix.arsdk.armedia.ARMediaVideoAtoms;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.MiniDroneDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.MinidronePilotingSettings;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.settings.minidrone.MiniDronePilotingModeSettingsPage;
import com.renrinix.freeflight3.utils.AREvoBackgroundUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MiniDroneHUDBackground extends ARFragment implements NotificationDictionaryReceiverDelegate {
    private static final String TAG = MiniDroneHUDBackground.class.getSimpleName();
    /**
     * Argument key under which newInstance stores the product's int value and onCreateView reads
     * it back.
     */
    private static final String PRODUCT_TYPE_KEY = "PRODUCT_TYPE_KEY";

    /**
     * Frame whose background drawable updateBackground replaces on the UI thread.
     */
    private FrameLayout background;

    /**
     * Created and registered in onCreateView, unregistered in onDestroyView; its callbacks arrive
     * in onNotificationDictionaryChanged.
     */
    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    /**
     * Told true after a recording starts and false after stopRecording ends one; may be null, so
     * each call is guarded.
     */
    private IListener mListener;

    /**
     * Opened lazily by initCamera and set back to null by releaseCamera; setPreviewVisibility uses
     * its null-ness to decide the final preview visibility.
     */
    private Camera camera;
    private TextureView mPreview;
    /**
     * Non-null only between a successful initRecord and releaseMediaRecorder, which is why
     * recordVideo treats non-null as "recording in progress".
     */
    private MediaRecorder mediaRecorder;

    /** WORK_EXECUTOR/PREVIOUS_TASK_FUTURE will be created once enter first MiniDrone HUD fragment, and not destroyed at HUD fragment destroyed  */
    private static ExecutorService WORK_EXECUTOR;
    /**
     * Future of the last submitted camera task; cancel(false) on it drops a task still waiting in
     * the queue but lets a running one finish.
     */
    private static Future PREVIOUS_TASK_FUTURE;

    /** Camera status */
    private enum CameraStatus {
        /**
         * Camera closed and preview hidden.
         */
        RELEASE,
        /**
         * Camera open with its preview drawn on the texture view.
         */
        PREVIEW,
        /**
         * MediaRecorder holds the unlocked camera and writes to videoFile.
         */
        RECORDING
    }

    /**
     * True when the current PREVIEW or RECORDING state was reached through recordVideo;
     * onAutoRecordConditionsChanged then keeps a user-started recording running instead of falling
     * back to preview.
     */
    private boolean mIsUserOperation = false;
    /**
     * User flag paired with mExpectedState; copied into mIsUserOperation only when a transition
     * succeeds.
     */
    private boolean mExpectedOperationFlag = false;
    /**
     * Set by readyToStopExecutor so that the next onPause shuts the shared executor down.
     */
    private boolean mNeedShutDownExecutor = false;
    /**
     * Written by the worker through updateState, and reset directly on first texture availability;
     * mExpectedState is written by requestUpdateCamera.
     */
    private CameraStatus mCurrentState = CameraStatus.RELEASE;
    private CameraStatus mExpectedState = CameraStatus.RELEASE;

    /** auto-record conditions */
    private ARDISCOVERY_PRODUCT_ENUM mProduct = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE;
    /**
     * These five flags are the inputs that onAutoRecordConditionsChanged turns into a target
     * camera state.
     */
    private boolean mIsAutoRecordActive;
    private boolean mIsCameraPreviewEnabled;
    private boolean mIsJoypadMode;
    private boolean mIsFlying;
    private boolean mIsHydroAccessory;

    /**
     * Set together with videoDate by generateVideoFilePath, so the metadata written by writePvat
     * carries the same timestamp as the file name.
     */
    private File videoFile;
    private String videoDate = "";

    /**
     * The product is stored as an int in the arguments Bundle rather than a field, so onCreateView
     * can rebuild the enum even after Android recreates the fragment.
     */
    public static MiniDroneHUDBackground newInstance(@NonNull ARDISCOVERY_PRODUCT_ENUM product) {
        MiniDroneHUDBackground backgroundFragment = new MiniDroneHUDBackground();
        Bundle args = new Bundle();
        args.putInt(PRODUCT_TYPE_KEY, product.getValue());
        backgroundFragment.setArguments(args);
        return backgroundFragment;
    }

    /**
     * Single place where the worker records a finished transition, logging old and new state.
     */
    private void updateState(CameraStatus newState) {
        Log.d(TAG, mCurrentState + "->" + newState);
        mCurrentState = newState;
    }

    /**
     * Worker task, run on WORK_EXECUTOR, that moves mCurrentState toward mExpectedState. It copies
     * the expected state and flag into locals once, so a request arriving mid-transition cannot
     * mix two targets; the final check then notices such a request and queues another pass.
     */
    private final Runnable mCameraRunnable = new Runnable() {
        @Override
        public void run() {
            // Absorbs duplicate passes, for example when both requestUpdateCamera and the resubmit
            // below queue a run for the same target.
            if (mCurrentState == mExpectedState) {
                Log.d(TAG, "Nothing to do, new state is just current state");
                return;
            }

            final CameraStatus currentExpectedState = mExpectedState;
            final boolean currentExpectedFlag = mExpectedOperationFlag;
            switch (currentExpectedState) {
                case RELEASE:
                    // stopRecording must run before stopPreview: it stops and releases the
                    // recorder and reconnects the camera, and only then does stopPreview stop and
                    // release the camera.
                    stopRecording();
                    stopPreview();
                    setPreviewVisibility(SurfaceView.INVISIBLE);
                    updateState(currentExpectedState);
                    break;
                case PREVIEW:
                    boolean previewSuccess = false;
                    // Coming from RECORDING, stopping the recorder is enough: the camera is still
                    // open and was reconnected by stopRecording, so initCamera is not repeated.
                    if (mCurrentState == CameraStatus.RECORDING) {
                        stopRecording();
                        previewSuccess = true;
                    }
                    else if (mPreview.isAvailable() && initCamera()) {
                        camera.startPreview();
                        previewSuccess = true;
                    }

                    if (previewSuccess) {
                        setPreviewVisibility(SurfaceView.VISIBLE);
                        mIsUserOperation = currentExpectedFlag;
                        updateState(currentExpectedState);
                    }
                    else {
                        Log.e(TAG, "Failed to prepare camera");
                        // Passing VISIBLE only triggers the UI task; because releaseCamera runs
                        // next, the task usually finds camera null and hides the view.
                        setPreviewVisibility(SurfaceView.VISIBLE);
                        releaseCamera();
                        // Falling back to RELEASE makes the next request start again from a closed
                        // camera.
                        updateState(CameraStatus.RELEASE);
                    }
                    break;
                case RECORDING:
                    // Short-circuit: initRecord runs only when the texture is ready. From PREVIEW
                    // it reuses the open camera; from RELEASE it opens one.
                    boolean recorderResult = mPreview.isAvailable() && initRecord();
                    if (recorderResult) {
                        setPreviewVisibility(SurfaceView.VISIBLE);
                        mIsUserOperation = currentExpectedFlag;
                        // start is called only after initRecord has prepared the recorder.
                        mediaRecorder.start();
                        updateState(currentExpectedState);
                        if(mListener != null)
                            mListener.onRecordVideoStatus(true);
                    }
                    else {
                        Log.e(TAG, "Failed to initialize video camera");
                        setPreviewVisibility(SurfaceView.VISIBLE);
                        releaseMediaRecorder();
                        releaseCamera();
                        updateState(CameraStatus.RELEASE);
                    }
                    break;
                default:
                    break;
            }
            // check whether the expected state is changed
            if (currentExpectedState != mExpectedState && mPreview.isAvailable()) {
                Log.d(TAG, "expected state is changed during the update of current state");
                if (PREVIOUS_TASK_FUTURE != null)
                    PREVIOUS_TASK_FUTURE.cancel(false);
                PREVIOUS_TASK_FUTURE = WORK_EXECUTOR.submit(this);
            }
        }
    };

    /**
     * False until the first onSurfaceTextureAvailable has set up the executor and conditions;
     * onResume re-evaluates only after that.
     */
    private boolean mConditionsInitialized = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Broadcast receivers are registered here and unregistered in onDestroyView, so
        // product-model updates are handled for the whole life of the view.
        View view = inflater.inflate(R.layout.minidronehudbg, container, false);
        mPreview = (TextureView) view.findViewById(R.id.surface_view);
        mPreview.setSurfaceTextureListener(mSurfaceTextureListener);
        background = (FrameLayout) view.findViewById(R.id.background);
        initBroadcastReceivers();
        registerReceivers();

        if (getArguments() != null) {
            mProduct = ARDISCOVERY_PRODUCT_ENUM.getFromValue(getArguments().getInt(PRODUCT_TYPE_KEY));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the preview right away on resume when both display conditions hold, before the
        // worker has reopened the camera.
        if (mIsJoypadMode && mIsCameraPreviewEnabled)
            mPreview.setVisibility(SurfaceView.VISIBLE);

        if (mConditionsInitialized) {
            onAutoRecordConditionsChanged();
        }

        // Paired with the unregister call in onPause, so preference changes are handled only while
        // the fragment is resumed.
        registerSharedPreferenceListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        // release camera when activity is pause
        requestUpdateCamera(CameraStatus.RELEASE);

        unRegisterSharedPreferenceListener();

        if (mNeedShutDownExecutor) {
            // Setting the static fields to null lets checkExecutor create a fresh executor the
            // next time a HUD texture becomes available.
            WORK_EXECUTOR.shutdown();
            WORK_EXECUTOR = null;
            PREVIOUS_TASK_FUTURE = null;
            Log.d(TAG, "shutdown executor");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterReceivers();
    }

    private void initBroadcastReceivers() {
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceivers() {
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        // Filters only the product-model notification action; other dictionary updates reach this
        // fragment through its public methods.
        localBroadcastMgr.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerCommonStateProductModelNotification"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        localBroadcastMgr.unregisterReceiver(notificationDictionaryReceiver);
    }

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary) {
        final MiniDroneDeviceController deviceController = getDeviceController();
        if(deviceController == null) {
            return;
        }

        final ARBundle incomingBundle = deviceController.getNotificationDictionary();

        if((dictionary == null) || (dictionary.containsKey("DeviceControllerCommonStateProductModelNotification"))) {

            Bundle arCommandsDictionary = incomingBundle.getBundle("DeviceControllerCommonStateProductModelNotification");
            if (arCommandsDictionary != null) {
                int deviceModelVal = arCommandsDictionary.getInt("DeviceControllerCommonStateProductModelNotificationModelKey");
                final ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM currentDeviceModel = ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM.getFromValue(deviceModelVal);

                updateBackground(currentDeviceModel);
            }
        }
    }

    private void updateBackground(ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM currentDeviceModel) {
        // A result of -1 means no image for this model, and the current background is kept.
        final int backgroundResId = AREvoBackgroundUtils.getBackgroundResourceIdFromProduct(currentDeviceModel);
        if (backgroundResId != -1) {
            Log.d(TAG, "set HUD background for :" + currentDeviceModel);
            final Activity activity = getActivity();
            if (activity != null) {
                // Posted with runOnUiThread because it changes a view; nothing is done if the
                // fragment is detached.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        background.setBackgroundResource(backgroundResId);
                    }
                });
            }
        }

    }

    /**
     * Toggles recording by hand: an existing recorder means a recording is on, so PREVIEW is
     * requested, otherwise RECORDING. Both requests carry the user flag, so automatic conditions
     * will not stop a user-started recording. Ignored unless joypad mode and camera preview are
     * both on.
     */
    public void recordVideo() {
        if (mIsJoypadMode && mIsCameraPreviewEnabled) {
            if(mediaRecorder != null) {
                requestUpdateCamera(CameraStatus.PREVIEW, true);
            }
            else {
                requestUpdateCamera(CameraStatus.RECORDING, true);
            }
        }
    }

    public void setRecordStateListener(IListener listener){
        mListener = listener;
    }

    /**
     * The stopped flag separates a RuntimeException from stop() itself, in which case the partial
     * file is deleted, from one thrown later by writePvat, which is only printed.
     * IllegalStateException is caught first because it is itself a RuntimeException.
     */
    private void stopRecording() {
        if(mediaRecorder != null) {
            boolean stopped = false;
            try {
                mediaRecorder.stop();  // stop the recording
                stopped = true;
                writePvat();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }catch (RuntimeException e) {
                if (stopped) {
                    e.printStackTrace();
                } else {
                    boolean deleteOk = videoFile.delete();
                    Log.d(TAG, "Stop record video called too soon, file deleted="+ deleteOk);
                }
            }
            // The recorder is released even when stop failed, then reconnect takes back the camera
            // lock given up by camera.unlock in initRecord.
            releaseMediaRecorder();
            try {
                camera.reconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Told only when a recorder existed, so a plain preview release sends no "not
            // recording" event.
            if(mListener != null)
                mListener.onRecordVideoStatus(false);
        }
    }

    /**
     * Opens the default camera once, turns its display 180 degrees in reverse landscape, then
     * applies a preview size fitted to the view and continuous video focus when supported.
     * Parameters are applied again even when the camera was already open. If the texture cannot be
     * attached, the camera is released and false is returned.
     */
    private boolean initCamera() {
        if (camera == null) {
            camera = Camera.open();
            if (getActivity() != null && getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                camera.setDisplayOrientation(180);
            }
        }

        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
        Camera.Size optimalSize = getOptimalSize(mSupportedPreviewSizes, mPreview.getWidth(), mPreview.getHeight());
        // The profile here only carries the chosen width and height into setPreviewSize; it is not
        // given to any recorder.
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_TIME_LAPSE_HIGH);
        profile.videoFrameWidth = optimalSize.width;
        profile.videoFrameHeight = optimalSize.height;
        parameters.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);
        // set the focus mode
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        camera.setParameters(parameters);
        boolean bIsAvailable;
        try {
            camera.setPreviewTexture(mPreview.getSurfaceTexture());
            bIsAvailable = true;
        } catch (IOException e) {
            Log.e(TAG, "Surface texture is unavailable or unsuitable" + e.getMessage());
            releaseCamera();
            bIsAvailable = false;
        }
        return bIsAvailable;
    }

    /**
     * Reuses an open camera or opens one through initCamera, then builds a MediaRecorder for it.
     * The camera must be unlocked before setCamera, and the video source must be set before
     * setProfile, as the MediaRecorder API requires. When prepare fails, only the recorder is
     * released; the camera is left for the caller, which releases it.
     */
    private boolean initRecord() {
        boolean mInitSuccessful = false;
        if (camera == null) {
            mInitSuccessful = initCamera();
        } else {
            mInitSuccessful = true;
        }

        if (camera !=null && mInitSuccessful) {
            Camera.Parameters parameters = camera.getParameters();
            mediaRecorder = new MediaRecorder(); // Create MediaRecorder
            camera.unlock();
            mediaRecorder.setCamera(camera);
            if (getActivity() != null && getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                mediaRecorder.setOrientationHint(180);
            }
            // Set sources
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // Set a CamcorderProfile with sizes supported by the camera
            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_TIME_LAPSE_HIGH);
            // getSupportedVideoSizes returns null when video and preview share the same sizes, so
            // the preview list is used in that case.
            List<Camera.Size> mSupportedSizes = parameters.getSupportedVideoSizes() != null ? parameters.getSupportedVideoSizes(): parameters.getSupportedPreviewSizes();
            Camera.Size optimalSize = getOptimalSize(mSupportedSizes, mPreview.getWidth(), mPreview.getHeight());
            profile.videoFrameWidth = optimalSize.width;
            profile.videoFrameHeight = optimalSize.height;
            mediaRecorder.setProfile(profile);

            // Also sets videoDate as a side effect, which stopRecording later passes to writePvat.
            videoFile = generateVideoFilePath();
            mediaRecorder.setOutputFile(videoFile.toString());
            try {
                mediaRecorder.prepare(); // prepare configured MediaRecorder
                return true;
            } catch (IllegalStateException e) {
                Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
                releaseMediaRecorder();
            } catch (IOException e) {
                Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
                releaseMediaRecorder();
            }
        }

        return false;
    }

    private void writePvat() {
        // Runs only for a file that exists: asks the media scanner to index it, writes the product
        // and date metadata atom into it, and registers it with the media manager.
        if (videoFile != null && videoFile.exists()) {
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(videoFile)));
            ARMediaVideoAtoms.writePvat(videoFile.getAbsolutePath(), ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE, videoDate);
            ARMediaManager.getInstance(getARActivity()).addMedia(videoFile);
        }
    }

    /**
     * The first availability sets up everything in order: state reset, hidden preview, executor,
     * background from the dictionary, then conditions, which may queue a camera request. Any later
     * availability, such as after the view is shown again, only re-evaluates the conditions.
     */
    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (!mConditionsInitialized) {
                mCurrentState = CameraStatus.RELEASE;
                mPreview.setVisibility(SurfaceView.INVISIBLE);
                checkExecutor();
                onNotificationDictionaryChanged(null);
                initAutoRecordConditions();
                mConditionsInitialized = true;
            }
            else {
                onAutoRecordConditionsChanged();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Ignored
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning false tells TextureView not to release the SurfaceTexture itself after
            // this callback.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // Invoked every time there's a new Camera preview mFrame
        }
    };

    /**
     * Two passes: first among sizes within 0.1 of the view's aspect ratio, then among all sizes,
     * picking the height closest to the view height. Because of <=, ties go to the later entry.
     * Example with a 1920x1080 view (ratio 1.778) and sizes 1280x720, 640x480, 1920x1080: 640x480
     * (ratio 1.333) is skipped, 1280x720 is picked with diff 360, then 1920x1080 with diff 0
     * replaces it. A null list gives null.
     */
    private Size getOptimalSize(List<Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Size optimalSize = null;
        int minDiff = Integer.MAX_VALUE;

        int targetHeight = h;

        // Try to find an size match aspect ratio and size
        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) <= minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Integer.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.height - targetHeight) <= minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    private void releaseMediaRecorder(){
        if (mediaRecorder != null) {
            // reset comes before release; setting the field to null is what recordVideo and
            // stopRecording test for.
            mediaRecorder.reset();   // clear recorder configuration
            mediaRecorder.release(); // release the recorder object
            mediaRecorder = null;
        }
    }

    private void releaseCamera(){
        if (camera != null){
            // Setting camera to null makes the next initCamera reopen it and makes
            // setPreviewVisibility hide the preview.
            camera.release();        // release the camera for other applications
            camera = null;
        }
    }

    private void stopPreview() {
        // stopPreview is skipped when no camera is open, but releaseCamera is still called, which
        // is harmless on null.
        if (camera != null){
            camera.stopPreview();
        }
        releaseCamera();
    }

    /**
     * Builds DCIM/<product name>/<product name with spaces as underscores>_yyyyMMdd_HHmmss.mp4,
     * falling back to the app's internal files directory if the folder cannot be created. Because
     * the timestamp has one-second resolution, two recordings started in the same second get the
     * same name.
     */
    private File generateVideoFilePath() {
        String productName = ARDiscoveryService.getProductName(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE);
        File videoFilePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), productName);
        if (!videoFilePath.exists()) {
            if (!videoFilePath.mkdirs()){
                Log.d(TAG, "failed to create directory");
                videoFilePath = ARApplication.getAppContext().getFilesDir();
            }
        }

        Date date = Calendar.getInstance().getTime();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        videoDate = dateFormat.format(date);

        productName = productName.replaceAll(" ", "_");
        String format = "mp4";
        String filename = String.format("%s_%s.%s", productName, videoDate, format);
        return new File(videoFilePath, filename);
    }

    /**
     * The argument only decides whether to post at all: nothing is posted when the activity is
     * gone or the view already has that visibility. The visibility finally applied is chosen on
     * the UI thread: visible only if a camera is open when the task runs.
     */
    private void setPreviewVisibility(final int visible) {
        final Activity context = getActivity();
        if (context == null || mPreview.getVisibility() == visible) {
            return;
        }

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int targetVisible = camera == null ? SurfaceView.INVISIBLE : SurfaceView.VISIBLE;
                if (mPreview.getVisibility() != targetVisible)
                    mPreview.setVisibility(targetVisible);
            }
        });
    }

    /**
     * Preference-backed conditions are read directly. Hydrofoil and flying start false and are
     * then updated from the controller's dictionary; when a key is absent, the enum's MAX value is
     * used as the default. Values that the helper switches do not match keep the preset false.
     */
    private void initAutoRecordConditions() {
        mIsAutoRecordActive = MiniDronePilotingModeSettingsPage.isAutoRecordActived();
        mIsCameraPreviewEnabled = MiniDronePilotingModeSettingsPage.isCameraPreviewEnabled();
        mIsJoypadMode = isJoyPadMode();
        // preset conditions as false, and then update them from deviceController
        mIsHydroAccessory = false;
        mIsFlying = false;

        MiniDroneDeviceController deviceController = getDeviceController();
        if (deviceController != null) {
            final ARBundle incomingBundle = deviceController.getNotificationDictionary();
            // update auto-record hydro condition
            if (mProduct == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL) {
                Bundle arCommandsDictionary = incomingBundle.getBundle("DeviceControllerAccessoryStateAccessoryConfigChangedNotification");
                if (arCommandsDictionary != null) {
                    int accessoryInt = arCommandsDictionary.getInt("DeviceControllerAccessoryStateAccessoryConfigChangedNotificationNewAccessoryKey",
                            ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_MAX.getValue());
                    ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM accessoryEnum = ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.getFromValue(accessoryInt);
                    Log.d(TAG, "accessory : " + accessoryEnum);

                    mIsHydroAccessory = isHydrofoilAccessory(accessoryEnum, mIsHydroAccessory);
                }
            }

            // update auto-record flying condition
            Bundle arCommandsDictionary = incomingBundle.getBundle("MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotification");
            if(arCommandsDictionary != null) {
                int statusInt = arCommandsDictionary.getInt("MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotificationStateKey",
                        ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX.getValue());
                ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyingStateEnum = ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(statusInt);
                Log.d(TAG, "flying state : " + flyingStateEnum);

                mIsFlying = isFlyingState(flyingStateEnum, mIsFlying);
            }
        }

        // Evaluated before the log line, so a camera request may already be queued by then.
        onAutoRecordConditionsChanged();

        Log.d(TAG, "Init auto-record condition : " + "isAutoRecordActive = " + mIsAutoRecordActive
                + ", isJoypadMode = " + mIsJoypadMode + ", isFlying = " + mIsFlying
                + ", isHydroAccessory = " + mIsHydroAccessory + ", isCameraPreviewEnabled=" + mIsCameraPreviewEnabled);
    }

    /**
     * Public and callable while detached: the new value is always stored, but the camera is only
     * re-evaluated when the fragment is added.
     */
    public void onJoypadModeChanged(boolean isJoypadMode) {
        if (isJoypadMode != mIsJoypadMode) {
            Log.d(TAG, "piloting type changed, is JoyPad mode :" + isJoypadMode);
            mIsJoypadMode = isJoypadMode;

            if (isAdded())
                onAutoRecordConditionsChanged();
        }
    }

    /**
     * Same store-then-re-evaluate-if-added pattern as onJoypadModeChanged, driven by the
     * auto-record preference.
     */
    private void onAutoRecordActivityChanged(boolean isActive) {
        if (mIsAutoRecordActive != isActive) {
            Log.d(TAG, "auto record activity changed, is active :" + isActive);
            mIsAutoRecordActive = isActive;

            if (isAdded())
                onAutoRecordConditionsChanged();
        }
    }

    /**
     * Driven by the camera-preview preference; turning it off leads onAutoRecordConditionsChanged
     * to request RELEASE.
     */
    private void onVideoVisibilityChanged(boolean isVisible) {
        if (mIsCameraPreviewEnabled != isVisible) {
            Log.d(TAG, "video visibility changed, is visible :" + isVisible);
            mIsCameraPreviewEnabled = isVisible;

            if (isAdded())
                onAutoRecordConditionsChanged();
        }
    }

    /**
     * Matters only for the hydrofoil product. Accessory values other than hydrofoil and
     * no-accessory keep the current flag.
     */
    public void accessoryTypeSettingsChanged(@NonNull ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM accessoryEnum) {
        if (mProduct == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL) {
            boolean newIsHydro = isHydrofoilAccessory(accessoryEnum, mIsHydroAccessory);
            if (mIsHydroAccessory != newIsHydro) {
                Log.d(TAG, "accessory Type changed, is Hydrofoil :" + newIsHydro);

                mIsHydroAccessory = newIsHydro;
                if (isAdded())
                    onAutoRecordConditionsChanged();
            }
        }
    }

    /**
     * States not listed in isFlyingState keep the current flag, so only the listed transitions can
     * trigger a re-evaluation.
     */
    public void onFlyingStateChanged(@NonNull ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyingStateEnum) {
        boolean isFlying = isFlyingState(flyingStateEnum,mIsFlying);
        if (mIsFlying != isFlying) {
            Log.d(TAG, "flying Type changed, is flying :" + isFlying);

            mIsFlying = isFlying;
            if (isAdded())
                onAutoRecordConditionsChanged();
        }
    }

    /**
     * Decision table. Without joypad mode and preview the camera is released, even during a user
     * recording. Otherwise auto-record plus flying, or a hydrofoil product fitted with a
     * hydrofoil, means RECORDING. Anything else means PREVIEW, unless a user-started recording is
     * running, which is left alone. Example: joypad on, preview on, auto-record on, not hydrofoil,
     * drone lands gives PREVIEW.
     */
    private void onAutoRecordConditionsChanged() {
        if (mIsJoypadMode && mIsCameraPreviewEnabled) {
            boolean isHydroDrone = mProduct == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL;
            if (mIsAutoRecordActive && ((isHydroDrone && mIsHydroAccessory) || mIsFlying)) {
                requestUpdateCamera(CameraStatus.RECORDING);
            }
            else if(!(mCurrentState == CameraStatus.RECORDING && mIsUserOperation)) {
                requestUpdateCamera(CameraStatus.PREVIEW);
            }
        }
        else {
            requestUpdateCamera(CameraStatus.RELEASE);
        }
    }

    private void requestUpdateCamera(CameraStatus newCameraStatus) {
        // Automatic requests always carry the user flag false.
        requestUpdateCamera(newCameraStatus, false);
    }

    private void requestUpdateCamera(CameraStatus newCameraStatus, boolean isUserOperation) {
        // The expected state is written even when no task is queued, so a pass already running
        // sees it in its final check and resubmits.
        mExpectedState = newCameraStatus;
        mExpectedOperationFlag = isUserOperation;
        if (mCurrentState != mExpectedState) {
            if (WORK_EXECUTOR != null) {
                if (PREVIOUS_TASK_FUTURE != null)
                    PREVIOUS_TASK_FUTURE.cancel(false);
                PREVIOUS_TASK_FUTURE = WORK_EXECUTOR.submit(mCameraRunnable);
            } else {
                Log.e(TAG, "Oops, WORK_EXECUTOR is NULL, should not enter here");
                Thread.dumpStack();
            }
        }
    }

    /**
     * Returns null while detached; assumes the host activity is a MainARActivity whose controller
     * is a MiniDroneDeviceController.
     */
    private MiniDroneDeviceController getDeviceController() {
        MiniDroneDeviceController deviceController = null;

        MainARActivity activity = (MainARActivity) getActivity();
        if (activity != null)
            deviceController = (MiniDroneDeviceController) activity.getDeviceController();

        return deviceController;
    }

    private boolean isJoyPadMode() {
        SharedPreferences preferences = ARApplication.getAppContext().getSharedPreferences("MINIDRONE_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // When the key is absent, the MAX ordinal is used, which never equals the joypad ordinal,
        // so an unset preference reads as not joypad.
        int pilotingTypeIndex = preferences.getInt("MINIDRONE_PILOTING_TYPE_KEY", MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_MAX.ordinal());
        return MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_JOYPAD.ordinal() == pilotingTypeIndex;
    }

    /**
     * Maps hydrofoil to true and no-accessory to false; any other value returns defaultValue
     * unchanged.
     */
    private boolean isHydrofoilAccessory(@NonNull ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM accessoryEnum, boolean defaultValue) {
        boolean isHydroAccessory = defaultValue;
        switch (accessoryEnum) {
            case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_HYDROFOIL:
                isHydroAccessory = true;
                break;
            case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_NO_ACCESSORY:
                isHydroAccessory = false;
                break;
            default:
                break;
        }
        return isHydroAccessory;
    }

    /**
     * Taking off, flying, hovering and rolling count as flying; landed, landing and emergency do
     * not; other states return defaultValue.
     */
    private boolean isFlyingState(@NonNull ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyingStateEnum, boolean defaultValue) {
        boolean isFlying = defaultValue;
        switch (flyingStateEnum) {
            case ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_TAKINGOFF:
            case ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_FLYING:
            case ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_HOVERING:
            case ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ROLLING:
                isFlying = true;
                break;
            case ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED:
            case ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDING:
            case ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY:
                isFlying = false;
                break;
            default:
                break;
        }
        return isFlying;
    }

    private void registerSharedPreferenceListener() {
        // Uses the same preference file as isJoyPadMode and the listener below.
        SharedPreferences preferences = ARApplication.getAppContext().getSharedPreferences("MINIDRONE_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
    }

    private void unRegisterSharedPreferenceListener() {
        SharedPreferences preferences = ARApplication.getAppContext().getSharedPreferences("MINIDRONE_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        preferences.unregisterOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
    }

    /**
     * Defaults when a key is absent: auto-record true, preview false, piloting index 0. Each
     * branch goes through the matching change method, which ignores repeated values.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("MINIDRONE_AUTORECORD_ACTIVE_KEY")) {
                boolean bValue = sharedPreferences.getBoolean(key, true);
                onAutoRecordActivityChanged(bValue);
            }
            else if (key.equals("MINIDRONE_PILOTING_TYPE_KEY")) {
                int pilotingTypeIndex = sharedPreferences.getInt(key, 0);
                boolean bValue = MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_JOYPAD.ordinal() == pilotingTypeIndex;
                onJoypadModeChanged(bValue);

            } else if (key.equals("MINIDRONE_PILOTING_CAMERA_PREVIEW_KEY")) {
                boolean bValue = sharedPreferences.getBoolean(key, false);
                onVideoVisibilityChanged(bValue);
            }
        }
    };

    /**
     * A single-thread executor makes camera passes run one at a time in submission order; it is
     * static, so all HUD instances share it.
     */
    private void checkExecutor() {
        if (WORK_EXECUTOR == null) {
            WORK_EXECUTOR = Executors.newSingleThreadScheduledExecutor();
            Log.d(TAG, "create Executor");
        }
    }

    /**
     * Deferred: the executor is only shut down by the next onPause.
     */
    public void readyToStopExecutor() {
        mNeedShutDownExecutor = true;
    }

    /**
     * Receives recording start (true) and stop (false) events; callbacks come from the worker
     * thread or from stopRecording's caller.
     */
    interface IListener {
        void onRecordVideoStatus(boolean isRecording);
    }
}
