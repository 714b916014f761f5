/*
 * Shows an artificial-horizon HUD and a camera viewfinder overlay, driven by the attitude,
 * camera-orientation and camera-settings sections of the device controller's notification
 * dictionary. Each notification stores roll, pitch, yaw and camera pan/tilt in fields. Attitude
 * changes animate the horizon view's rotation and vertical offset on the UI thread, at most once
 * per 150 ms. From onResume until onPause a self-rescheduling runnable on a private handler thread
 * turns pan/tilt into crosshair and line offsets every 200 ms, and posts the view changes to the
 * main thread. init must run after the first layout, because the offsets need the view sizes and
 * the video-to-screen ratio.
 */
package com.renrinix.freeflight3.device.ardrone3;

import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.renrinix.arsdk.argraphics.ARArtificialHorizonView;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ARBitmapFactory;
import com.renrinix.freeflight3.utils.CameraHelper;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.DisconnectionsLogger;

public class Drone3ArtificialHorizon extends ARFragment implements NotificationDictionaryReceiverDelegate {

    private static final String TAG = Drone3ArtificialHorizon.class.getSimpleName();

    /**
     * Minimum gap in milliseconds between two horizon animations, and also the length of each
     * animation, so one animation ends about when the next may start.
     */
    private static final int TIME_WAIT_CHANGE_HORIZON = 150;

    /**
     * Delay in milliseconds between two recomputations of the camera overlay.
     */
    private static final int TIME_UPDATE_UI = 200;

    private static final AccelerateDecelerateInterpolator ACCELERATE_DECELERATE_INTERPOLATOR = new AccelerateDecelerateInterpolator();

    /**
     * Passes dictionary-change broadcasts to onNotificationDictionaryChanged while registered.
     */
    private final NotificationDictionaryReceiver notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    /**
     * Focal length from cameraHelper, used to project pan/tilt angles to pixel offsets; set in
     * onCreateView and reset on the worker thread when camera settings arrive.
     */
    private float _focale = 0;
    /**
     * Divisor from video pixels to screen pixels, set once in init.
     */
    private float _videoToScreenRatio;


    /**
     * Last camera pan and tilt from the orientation notification; they are read from byte values,
     * so they lie in -128..127, and updateCameraRadar treats them as degrees.
     */
    private float cameraPan;
    private float cameraTilt;

    // HUD lines plate
    private ARArtificialHorizonView artificialHorizonView;

    /**
     * Last attitude values; roll is multiplied by 60 to give the rotation passed to the views, and
     * pitch is scaled by half the view height.
     */
    private float pitch;
    private float roll;

    /**
     * Y pixel of the horizon centre, equal to middle + pitch * middle; for a view 800 px high and
     * pitch 0.25 that is 400 + 100 = 500.
     */
    private int currentHorizonPosition;
    /**
     * elapsedRealtime of the last started horizon animation, used to throttle
     * updateCurrentHorizon.
     */
    private long lastUpdatePitchAndRoll;
    private RelativeLayout view;
    /**
     * Background thread and handler that run the overlay loop and apply camera-settings changes.
     */
    private HandlerThread workingHandlerThread;
    private Handler workingHandler;
    /**
     * Created in onCreateView, so it is bound to the main looper and is used to post view changes.
     */
    private Handler uiUpdaterHandler;
    private Runnable uiUpdaterRunnable;
    private CameraHelper cameraHelper = new CameraHelper();

    private ARImageView viewFinderImage;

    private AnimatorSet mCurrentAnimator;

    /**
     * Kept only so the last yaw can be written to the disconnection log.
     */
    private float yaw;

    /**
     * Registered only while disconnection logging is on; writes the last attitude to the log when
     * the device controller is about to stop.
     */
    private final BroadcastReceiver deviceControllerWillStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DisconnectionsLogger.addLogInfo("roll: " + roll + "\n" +
                    "pitch: " + pitch + "\n" +
                    "yaw: " + yaw);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = (RelativeLayout) inflater.inflate(R.layout.artificialhorizon, container, false);

        // The viewfinder bitmap is given to the horizon view, which draws and rotates it itself;
        // viewFinderImage is a separate view that is themed in init.
        artificialHorizonView = (ARArtificialHorizonView) view.findViewById(R.id.artificial_horizon);
        artificialHorizonView.setViewFinder(ARBitmapFactory.decodeSampledBitmapFromResource(getResources(), R.drawable.product_0901_icn_viewfinder_altitude, 0, 0, true));
        viewFinderImage = (ARImageView) view.findViewById(R.id.viewfinder);


        // init needs real view sizes, so it waits for the first layout; the listener removes
        // itself first so init runs only once.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // Before Jelly Bean only the older name of the removal method exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                Drone3ArtificialHorizon.this.init();
            }
        });

        // The handlers and runnable are created before the next line, because the camera-settings
        // branch of onNotificationDictionaryChanged posts to workingHandler.
        uiUpdaterHandler = new Handler();
        workingHandlerThread = new HandlerThread("Drone3ArtificialHorizon");
        workingHandlerThread.start();
        workingHandler = new Handler(workingHandlerThread.getLooper());
        // Reads pan/tilt, hands the view work to uiUpdaterHandler, then puts itself back on the
        // worker thread 200 ms later; it keeps running until onPause removes it.
        uiUpdaterRunnable = new Runnable() {
            @Override
            public void run() {
                updateCameraRadar(cameraTilt, cameraPan);
                workingHandler.postDelayed(uiUpdaterRunnable, TIME_UPDATE_UI);
            }
        };
        // A null dictionary makes every section be read, so the HUD starts from the controller's
        // current state.
        onNotificationDictionaryChanged(null);

        // Focal length with the helper's defaults, used until a camera-settings notification
        // arrives.
        _focale = cameraHelper.focale();

        // On a Skycontroller whose drone has the no-HUD feature, both views are hidden but are
        // still updated.
        if (DeviceUtils.isSkycontroller()) {
            Activity activity = getActivity();
            if (activity != null) {
                ARDrone3DeviceController controller = (ARDrone3DeviceController) ((MainARActivity) activity).getDeviceController();
                if (controller != null) {
                    if (controller.hasProFeature(ARDrone3DeviceController.PROFeature.FEATURE_NO_SK_HUD)) {
                        artificialHorizonView.setVisibility(View.INVISIBLE);
                        viewFinderImage.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceivers();

        // The first run happens on the main thread; every later run is on the worker thread, since
        // the runnable posts itself to workingHandler.
        uiUpdaterRunnable.run();

    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceivers();

        // Stops the overlay loop; the next line also drops view updates that were posted but have
        // not run yet.
        workingHandler.removeCallbacks(uiUpdaterRunnable);
        uiUpdaterHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        // clear all scheduled task
        if (this.workingHandler != null) {
            // Any queued camera-settings or overlay work is dropped before the thread's looper is
            // stopped.
            this.workingHandler.removeCallbacksAndMessages(null);
        }
        if (this.workingHandlerThread != null) {
            this.workingHandlerThread.quit();
        }
        super.onDestroyView();
    }

    /**
     * Projects camera angles onto the screen as tan(angle) * focal / ratio; with pan 10°, focal
     * 1000 and ratio 2, the angle is -0.1745 rad, tan is about -0.1763, ty is about -176.3 and
     * translationX is about -88.2. Pan is negated and tilt is not.
     */
    private void updateCameraRadar(float tilt, float pan) {

        // The viewfinder turns by +roll * 60, while updateCurrentHorizon turns the horizon view by
        // -roll * 60.
        final float rotationViewFinder = roll * 60;// roll en degres
        final float translation = pan;

        // compute translationX in point[0,width]
        float angle = (float) -CameraHelper.degToRad(translation);
        float ty = (float) Math.tan(angle) * _focale;
        final float translationX = ty / _videoToScreenRatio;

        // compute translationY in point[0,height]
        angle = (float) CameraHelper.degToRad(tilt);
        ty = (float) Math.tan(angle) * _focale;
        final float translationY = ty / _videoToScreenRatio;

        // Uses the horizon position from the previous update, because the runnable below writes
        // the new value only after this offset is computed.
        final float translationViewfinder = -currentHorizonPosition + artificialHorizonView.getHeight() / 2;

        uiUpdaterHandler.post(new Runnable() {
            @Override
            public void run() {

                // Recomputes the horizon position on the main thread from the latest pitch, for
                // the next tick.
                currentHorizonPosition = (int) (getMiddleHeight() + (pitch * getMiddleHeight()));
                artificialHorizonView.setTranslationCrossX(translationX);
                artificialHorizonView.setTranslationCrossY(translationY);
                artificialHorizonView.setTranslationLinesX(translationX);
                artificialHorizonView.setTranslationLinesY(translationY);
                artificialHorizonView.setAngleViewFinder(rotationViewFinder);

                artificialHorizonView.setTranslationViewFinderY(translationViewfinder);

            }
        });

    }

    /**
     * Both methods test the same logging flag, so the will-stop receiver is registered and
     * unregistered as a pair only if the flag does not change between onResume and onPause.
     */
    private void registerReceivers() {
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
        if (DisconnectionsLogger.isLoggingDisconnectionInfos) {
            lbm.registerReceiver(deviceControllerWillStopReceiver, new IntentFilter("DeviceControllerWillStopNotification"));
        }

    }

    private void unregisterReceivers() {
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);
        if (DisconnectionsLogger.isLoggingDisconnectionInfos) {
            lbm.unregisterReceiver(deviceControllerWillStopReceiver);
        }
    }

    private void init() {

        // Line offset limits come from the laid-out view size, which is why init waits for layout.
        artificialHorizonView.setMaxAndMinLineTranslationX(view.getWidth());
        artificialHorizonView.setMaxAndMinLineTranslationY(view.getHeight());

        // Puts the horizon at level, centred; the call is skipped if an animation started less
        // than 150 ms ago.
        updateCurrentHorizon(0, 0);

        if (getActivity() instanceof MainARActivity) {
            ((MainARActivity) getActivity()).displayActionBar(false);
        }

        // The smaller of the height and width ratios is kept; for 1920x1080 video on a 960x360
        // view the ratios are 3 and 2, so the ratio is 2.
        final float pitchFromVideo = this.cameraHelper.videoHeight / this.view.getHeight() ;
        final float rollFromVideo = this.cameraHelper.videoWidth / this.view.getWidth();

        _videoToScreenRatio = Math.min(pitchFromVideo, rollFromVideo) ;


        // Update theme

        final ARTheme baseTheme = new ARTheme();
        // White background for the viewfinder image in its normal state.
        baseTheme.getColorSetNormal().setBackgroundColor(0xffffffff);
        viewFinderImage.setARTheme(baseTheme);

    }

    /**
     * Integer half of the view height in pixels.
     */
    private int getMiddleHeight() {
        return view.getHeight() / 2;
    }

    @SuppressWarnings("unused")
    private int getMiddleWidth() {
        return view.getWidth() / 2;
    }

    /**
     * Updates that arrive within 150 ms of the last animation are dropped, not queued; the
     * timestamp is set on the UI thread when the animation starts. With a view 800 px high and
     * pitch -0.5 the position is 400 - 200 = 200, and the view moves by 200 minus half its own
     * height.
     */
    private void updateCurrentHorizon(final float roll, final float pitch) {
        if (getActivity() != null && (SystemClock.elapsedRealtime() - lastUpdatePitchAndRoll) > TIME_WAIT_CHANGE_HORIZON) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentHorizonPosition = (int) (getMiddleHeight() + (pitch * getMiddleHeight()));
                    artificialHorizonView.animate()
                            .rotation(-roll * 60)
                            .translationY(currentHorizonPosition - artificialHorizonView.getHeight() / 2)
                            .setInterpolator(ACCELERATE_DECELERATE_INTERPOLATOR)
                            .setDuration(TIME_WAIT_CHANGE_HORIZON);
                    lastUpdatePitchAndRoll = SystemClock.elapsedRealtime();
                }
            });
        }
    }

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary) {
        // The activity must be a MainARActivity, because it is cast here without a check.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) activity).getDeviceController();
        if (deviceController == null) {
            return;
        }

        final ARBundle dictionaryBundles = deviceController.getNotificationDictionary();
        Bundle attitudeStateBundle;

        // A dictionary lists the sections that changed; only those sections are read again from
        // the controller's full dictionary.
        if ((dictionary == null) || dictionary.containsKey("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotification")) {

            attitudeStateBundle = dictionaryBundles.getBundle("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotification");
            if (attitudeStateBundle != null) {
                roll = attitudeStateBundle.getFloat("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotificationRollKey", 0.f);
                pitch = attitudeStateBundle.getFloat("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotificationPitchKey", 0.f);
                yaw = attitudeStateBundle.getFloat("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotificationYawKey", 0.f);
                updateCurrentHorizon(roll, pitch);
            }
        }

        if ((dictionary == null) || dictionary.containsKey("ARDrone3DeviceControllerCameraStateOrientationNotification")) {
            attitudeStateBundle = dictionaryBundles.getBundle("ARDrone3DeviceControllerCameraStateOrientationNotification");
            if (attitudeStateBundle != null) {
                // Read as bytes and widened to int, so both values lie in -128..127.
                int pan = attitudeStateBundle.getByte("ARDrone3DeviceControllerCameraStateOrientationNotificationPanKey", (byte) 0);
                int tilt = attitudeStateBundle.getByte("ARDrone3DeviceControllerCameraStateOrientationNotificationTiltKey", (byte) 0);
                cameraTilt = tilt;
                cameraPan = pan;
            }
        }

        if ((dictionary == null) || dictionary.containsKey("DeviceControllerCameraSettingsStateCameraSettingsChangedNotification")) {
            Bundle cameraSettingsBundle = dictionaryBundles.getBundle("DeviceControllerCameraSettingsStateCameraSettingsChangedNotification");
            if (cameraSettingsBundle != null) {
                final float fov = cameraSettingsBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationFovKey");
                final float panMin = cameraSettingsBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationPanMinKey");
                final float panMax = cameraSettingsBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationPanMaxKey");
                final float tiltMin = cameraSettingsBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationTiltMinKey");
                final float tiltMax = cameraSettingsBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationTiltMaxKey");
                // Applied on the worker thread, the same thread on which later overlay runs read
                // the focal length.
                workingHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cameraHelper.fov = fov;
                        cameraHelper.panMin = panMin;
                        cameraHelper.panMax = panMax;
                        cameraHelper.tiltMin = tiltMin;
                        cameraHelper.tiltMax = tiltMax;
                        _focale = cameraHelper.focale();
                    }
                });
            }
        }
    }
}
