/*
 * Draws an artificial-horizon overlay for a fixed-wing device. It rolls and shifts the horizon
 * from attitude values and moves the crosshair and lines to match the camera pan and tilt.
 * Device-controller broadcasts reach onNotificationDictionaryChanged, which copies attitude,
 * camera orientation and camera settings into fields. Attitude changes start a throttled animation
 * on the UI thread. Pan and tilt are read by a 200 ms loop on a background HandlerThread, which
 * computes offsets and posts them to the main-thread handler. Sizes that depend on layout are set
 * once in init after the first layout pass.
 */
package com.renrinix.freeflight3.device.fixedwing;

import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ARBitmapFactory;
import com.renrinix.freeflight3.utils.CameraHelper;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.DisconnectionsLogger;

public class FixedWingArtificialHorizon extends ARFragment implements NotificationDictionaryReceiverDelegate
{

    private final static String TAG = FixedWingArtificialHorizon.class.getSimpleName();

    /**
     * Period of the camera-radar loop in milliseconds; each loop run reschedules itself on
     * workingHandler with this delay.
     */
    private static final int TIME_UPDATE_UI = 200;
    /**
     * Minimum gap between horizon animations, also used as the animation duration, so one
     * animation about finishes before the next may start.
     */
    private static final int TIME_WAIT_CHANGE_HORIZON = 150;

    private ARArtificialHorizonView artificialHorizonView;

    private final static AccelerateDecelerateInterpolator ACCELERATE_DECELERATE_INTERPOLATOR = new AccelerateDecelerateInterpolator();

    private RelativeLayout view;

    private float roll;
    private float pitch;
    private float yaw;

    private AnimatorSet mCurrentAnimator;

    /**
     * Vertical horizon position in pixels, half the view height plus pitch times half the height;
     * for a height of 800 and a pitch of 0.25 that is 400 + 100 = 500.
     */
    private int currentHorizonPosition;

    /**
     * Time from elapsedRealtime when the last horizon animation was started; it starts at 0, so
     * the first update passes the throttle.
     */
    private long lastUpdatePitchAndRoll;

    private final NotificationDictionaryReceiver notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);

    /**
     * Last camera pan and tilt in degrees, stored from signed bytes and read by the radar loop.
     */
    private float cameraPan;
    private float cameraTilt;

    /**
     * Result of cameraHelper.focale(); the tangent of a camera angle is multiplied by it to get an
     * offset on the video. It is recomputed on the worker thread when camera settings change.
     */
    private float _focale = 0;
    /**
     * Video-to-view scale, the smaller of the height and width ratios; set in init.
     */
    private float _videoToScreenRatio;

    private CameraHelper cameraHelper = new CameraHelper();

    // disconnection logs
    private final BroadcastReceiver deviceControllerWillStopReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Records the last attitude values in the disconnection log when the device controller
            // is about to stop.
            DisconnectionsLogger.addLogInfo("roll: " + roll + "\npitch: " + pitch + "\nyaw: " + yaw);
        }
    };

    /**
     * The loop's first run is called directly from onResume on the main thread; every later run
     * comes from workingHandler.
     */
    private Runnable uiUpdaterRunnable;
    private Handler uiUpdaterHandler;
    private Handler workingHandler;
    private HandlerThread workingHandlerThread;

    private ARImageView viewFinderImage;

    public FixedWingArtificialHorizon()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        view = (RelativeLayout) inflater.inflate(R.layout.artificialhorizon, container, false);

        artificialHorizonView = (ARArtificialHorizonView) view.findViewById(R.id.artificial_horizon);
        artificialHorizonView.setViewFinder(ARBitmapFactory.decodeSampledBitmapFromResource(getResources(), R.drawable.product_0901_icn_viewfinder_altitude, 0, 0, true));

        viewFinderImage = (ARImageView) view.findViewById(R.id.viewfinder);

        // View sizes are zero until layout, so init waits for the first global layout. The
        // listener removes itself so that init runs only once.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout()
            {
                // Below API 16 only the older, deprecated removal method exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else
                {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                init();
            }
        });

        // Bound to the looper of the creating thread, the main thread here; updateCameraRadar
        // posts view changes through it.
        uiUpdaterHandler = new Handler();
        workingHandlerThread = new HandlerThread("FixedWingArtificialHorizon");
        workingHandlerThread.start();
        workingHandler = new Handler(workingHandlerThread.getLooper());

        uiUpdaterRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                updateCameraRadar(cameraTilt, cameraPan);
                workingHandler.postDelayed(uiUpdaterRunnable, TIME_UPDATE_UI);
            }
        };

        // A null dictionary makes the handler read all three notification groups, so the view
        // starts from the controller's current state.
        onNotificationDictionaryChanged(null);

        _focale = cameraHelper.focale();

        // On a Skycontroller with FEATURE_NO_SK_HUD both views are hidden, though the updates keep
        // running.
        if (DeviceUtils.isSkycontroller())
        {
            Activity activity = getActivity();
            if (activity != null)
            {
                FixedWingDeviceController deviceController = (FixedWingDeviceController) ((MainARActivity) activity).getDeviceController();
                if (deviceController != null)
                {
                    if (deviceController.hasProFeature(FixedWingDeviceController.PROFeature.FEATURE_NO_SK_HUD))
                    {
                        artificialHorizonView.setVisibility(View.INVISIBLE);
                        viewFinderImage.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        registerReceivers();
        uiUpdaterRunnable.run();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unregisterReceivers();
        // Drops pending view updates and the next scheduled loop run, which stops the radar until
        // onResume runs it again.
        uiUpdaterHandler.removeCallbacksAndMessages(null);
        workingHandler.removeCallbacks(uiUpdaterRunnable);
    }

    @Override
    public void onDestroyView()
    {
        // Clears the worker queue, then quits its looper, which ends the HandlerThread.
        if (workingHandler != null)
            workingHandler.removeCallbacksAndMessages(null);
        if (workingHandlerThread != null)
            workingHandlerThread.quit();
        super.onDestroyView();
    }

    private void updateCameraRadar(final float tilt, final float pan)
    {
        // Pan is negated because the camera frame is turned by minus pan. For pan 10°,
        // tan(-0.1745) is -0.176; with a focale of 1000 and a ratio of 2 that gives -176 / 2 ≈ -88
        // px.
        float panAngle = (float) -CameraHelper.degToRad(pan); // video frame at 0deg, camera frame -pan
        final float xOnVid = (float) Math.tan(panAngle) * _focale;
        final float translationX = xOnVid / _videoToScreenRatio;

        float tiltAngle = (float) CameraHelper.degToRad(tilt); // Video frame at 0deg, camera frame tilt
        final float yOnVid = (float) Math.tan(tiltAngle) * _focale;
        final float translationY = yOnVid / _videoToScreenRatio;

        // Uses the same factor of 60 as the horizon animation, but without its negation.
        final float rotationViewFinder = roll * 60.f;
        // Uses the currentHorizonPosition left by the previous UI post, since the new value is
        // only computed inside the posted runnable. A position of 500 with a view height of 800
        // gives -500 + 400 = -100.
        final float translationViewFinder = -currentHorizonPosition + artificialHorizonView.getHeight() / 2;

        uiUpdaterHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Recomputed on the UI thread from the pitch field, which may be newer than the
                // value used above.
                currentHorizonPosition = (int) (getMiddleHeight() + pitch * getMiddleHeight());

                artificialHorizonView.setTranslationCrossX(translationX);
                artificialHorizonView.setTranslationCrossY(translationY);
                artificialHorizonView.setTranslationLinesX(translationX);
                artificialHorizonView.setTranslationLinesY(translationY);

                artificialHorizonView.setAngleViewFinder(rotationViewFinder);
                artificialHorizonView.setTranslationViewFinderY(translationViewFinder);
            }
        });
    }

    private void registerReceivers()
    {
        // The action strings must match those broadcast by the sender; the application context
        // keeps the manager independent of this activity.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));

        if (DisconnectionsLogger.isLoggingDisconnectionInfos)
            lbm.registerReceiver(deviceControllerWillStopReceiver, new IntentFilter("DeviceControllerWillStopNotification"));
    }

    private void unregisterReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);

        if (DisconnectionsLogger.isLoggingDisconnectionInfos)
            lbm.unregisterReceiver(deviceControllerWillStopReceiver);
    }

    private void init()
    {
        // Limits for line translation, taken from the laid-out size of the whole overlay.
        artificialHorizonView.setMaxAndMinLineTranslationX(view.getWidth());
        artificialHorizonView.setMaxAndMinLineTranslationY(view.getHeight());

        // Levels the horizon at start, subject to the same 150 ms throttle as later updates.
        updateCurrentHorizon(0, 0);
        if (getActivity() instanceof MainARActivity)
        {
            ((MainARActivity) getActivity()).displayActionBar(false);
        }

        // The smaller ratio is kept, for example ratios 2 and 2.5 give 2.
        float heightRatio = cameraHelper.videoHeight / view.getHeight();
        float widthRatio = cameraHelper.videoWidth / view.getWidth();
        _videoToScreenRatio = Math.min(heightRatio, widthRatio);

        ARTheme baseTheme = new ARTheme();
        baseTheme.getColorSetNormal().setBackgroundColor(Color.WHITE);

        viewFinderImage.setARTheme(baseTheme);
    }

    /**
     * Half the view height in pixels, rounded down by integer division.
     */
    private int getMiddleHeight()
    {
        return view.getHeight() / 2;
    }

    @SuppressWarnings("unused")
    private int getMiddleWidth()
    {
        return view.getWidth() / 2;
    }

    private void updateCurrentHorizon(final float roll, final float pitch)
    {
        // Notifications can arrive after the fragment has left its activity; without an activity
        // there is no UI thread to post to.
        if (getActivity() == null)
        {
            return;
        }

        // An update that comes within 150 ms of the last animation is dropped, not queued; a later
        // attitude notification brings the horizon up to date.
        if (SystemClock.elapsedRealtime() - lastUpdatePitchAndRoll > TIME_WAIT_CHANGE_HORIZON)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    currentHorizonPosition = (int) (getMiddleHeight() + pitch * getMiddleHeight());
                    // Rotation is negated roll times 60. Translation is relative to the view's
                    // centre, so a pitch of 0 keeps the horizon centred.
                    artificialHorizonView.animate()
                            .rotation(-roll * 60.f)
                            .translationY(currentHorizonPosition - artificialHorizonView.getHeight() / 2)
                            .setInterpolator(ACCELERATE_DECELERATE_INTERPOLATOR)
                            .setDuration(TIME_WAIT_CHANGE_HORIZON);

                    // The time is stamped when the runnable runs, not when it is posted, so
                    // several calls made before it runs can each post an animation.
                    lastUpdatePitchAndRoll = SystemClock.elapsedRealtime();
                }
            });
        }
    }

    /**
     * The dictionary holds the keys that changed, or is null to mean all of them; values are
     * always read from the controller's full notification dictionary.
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary)
    {
        Activity activity = getActivity();

        if (activity != null)
        {
            // Assumes the host activity is a MainARActivity whose controller is a
            // FixedWingDeviceController.
            FixedWingDeviceController deviceController = (FixedWingDeviceController) ((MainARActivity) activity).getDeviceController();
            if (deviceController != null)
            {
                ARBundle incomingBundle = deviceController.getNotificationDictionary();

                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotification"))
                {
                    Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotification");
                    if (notificationBundle != null)
                    {
                        roll = notificationBundle.getFloat("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotificationRollKey", 0);
                        pitch = notificationBundle.getFloat("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotificationPitchKey", 0);
                        yaw = notificationBundle.getFloat("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotificationYawKey", 0);
                        updateCurrentHorizon(roll, pitch);
                    }
                }

                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerCameraStateOrientationNotification"))
                {
                    Bundle notificationBundle = incomingBundle.getBundle("ARDrone3DeviceControllerCameraStateOrientationNotification");
                    if (notificationBundle != null)
                    {
                        // Pan and tilt are sent as signed bytes, so they lie between -128 and 127
                        // degrees.
                        int pan = notificationBundle.getByte("ARDrone3DeviceControllerCameraStateOrientationNotificationPanKey", (byte) 0).byteValue();
                        int tilt = notificationBundle.getByte("ARDrone3DeviceControllerCameraStateOrientationNotificationTiltKey", (byte) 0).byteValue();

                        cameraTilt = tilt;
                        cameraPan = pan;
                    }
                }

                // Cam settings, for focale
                if (dictionary == null || dictionary.containsKey("DeviceControllerCameraSettingsStateCameraSettingsChangedNotification"))
                {
                    Bundle notificationBundle = incomingBundle.getBundle("DeviceControllerCameraSettingsStateCameraSettingsChangedNotification");
                    if (notificationBundle != null)
                    {
                        // These reads have no default, so a missing key gives 0.
                        final float fov = notificationBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationFovKey");
                        final float panMin = notificationBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationPanMinKey");
                        final float panMax = notificationBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationPanMaxKey");
                        final float tiltMin = notificationBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationTiltMinKey");
                        final float tiltMax = notificationBundle.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationTiltMaxKey");

                        // Applied on the worker thread, where the radar loop reads _focale after
                        // its first run, so the new focale is not changed while the loop computes
                        // with it.
                        workingHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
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
    }
}
