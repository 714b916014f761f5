/*
 * Turns on-screen joystick, head-tracking and device-motion input into piloting and camera
 * commands for an ARDrone3 device controller. Joystick callbacks go to `onValueChangedInDirection`
 * and `onPressed`, which route them by stick and by `pilotingControllerType` into the `request*`
 * methods. Each `request*` method fetches the controller lazily through
 * `getDrone3DeviceController` and forwards the value. Camera-settings broadcasts fill
 * `cameraHelper` with field of view and pan/tilt limits, which scale camera-stick fractions to
 * degrees and back again in `onCameraMove`. The lifecycle has an order: `onResume` registers the
 * receiver and clears the pause flag, `onARPause` releases the sticks and drops the cached
 * controller, and `onPause` unregisters the receiver.
 */
package com.renrinix.freeflight3.device.ardrone3;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.argraphics.ARJoystick;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.generic.ARCameraListener;
import com.renrinix.freeflight3.generic.ARJoystickController;
import com.renrinix.freeflight3.generic.ARMotionManager;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.rift.Quaternion;
import com.renrinix.freeflight3.rift.RiftConnection;
import com.renrinix.freeflight3.rift.RiftHandler;
import com.renrinix.freeflight3.settings.ardrone3.ARDrone3PilotingSettingsPage;
import com.renrinix.freeflight3.utils.CameraHelper;

public class ARDrone3JoystickController extends ARJoystickController implements RiftHandler,
        NotificationDictionaryReceiverDelegate, ARCameraListener {

    private static final String FLIP_DIRECTION = "FLIP_DIRECTION";

    /**
     * Bundle key under which `joystickNeutralRatio` is saved and restored across view recreation.
     */
    private static final String JOYSTICK_NEUTRAL_RATIO = "JOYSTICK_NEUTRAL_RATIO";

    private final String TAG = ARDrone3JoystickController.class.getSimpleName();

    /**
     * Cached device controller. `onARPause` sets it to null, and `getDrone3DeviceController` fills
     * it again on the next request once the pause flag is cleared.
     */
    private ARDrone3DeviceController drone3DeviceController;

    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    private ARJoystick movementJoystick;

    private ARJoystick cameraJoystick;

    /**
     * Selects the role of each stick: it decides which camera-stick values become camera moves or
     * pitch/roll, and which stick press enables motion piloting.
     */
    private ARDrone3PilotingSettingsPage.eARDRONE3_PILOTING_CONTROLLER_TYPE pilotingControllerType = ARDrone3HUD.ARDRONE3_PILOTING_DEFAULT_TYPE;

    /**
     * Bundle key for the saved `pilotingControllerType`, stored as a Serializable.
     */
    private static final String PILOTING_CONTROLLER_TYPE = "PILOTING_CONTROLLER_TYPE";

    /**
     * Head-tracking connection created in `onCreateView`. Its orientation samples arrive in
     * `onDataReceived` and drive camera pan and tilt.
     */
    private RiftConnection rift;

    /**
     * Kept within 0 to 1 by its setter; it starts at one third.
     */
    private float joystickNeutralRatio = 1f / 3f;

    /**
     * Each flight axis has its own lock, so concurrent callers for the same axis are serialized
     * while different axes never wait on each other.
     */
    private final Object rollLock = new Object();

    private final Object yawLock = new Object();

    private final Object pitchLock = new Object();

    private final Object gazLock = new Object();

    /**
     * Holds the camera field of view and the pan/tilt limits reported by the drone. Its
     * hundred-percent values convert between stick fractions and degrees.
     */
    private CameraHelper cameraHelper = new CameraHelper();

    /**
     * While true, `getDrone3DeviceController` does not look up a new controller, so requests made
     * during an AR pause do nothing.
     */
    private boolean isARPaused = false;

    public ARDrone3JoystickController() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // A null root view skips all setup, leaving the joystick fields and `rift` unset; later
        // code checks the sticks for null for this reason.
        if (rootView != null) {
            if (savedInstanceState != null) {
                // Both values are written together in `onSaveInstanceState`, so a saved state is
                // expected to hold both keys.
                pilotingControllerType = (ARDrone3PilotingSettingsPage.eARDRONE3_PILOTING_CONTROLLER_TYPE) savedInstanceState
                        .getSerializable(PILOTING_CONTROLLER_TYPE);
                joystickNeutralRatio = savedInstanceState.getFloat(JOYSTICK_NEUTRAL_RATIO);
            }

            // The head-tracking handler is set after the connection is started, so any samples
            // received before `setRiftHandler` do not reach this object.
            rift = new RiftConnection(getActivity().getApplicationContext());
            rift.connect(null);
            rift.setRiftHandler(this);

            // The left stick always steers movement (gaz and yaw). The right stick serves the
            // camera, or pitch/roll in joypad mode.
            movementJoystick = leftJoystick;
            cameraJoystick = rightJoystick;

            // Both sticks start hidden whenever `getARActivity()` returns an activity.
            if (getARActivity() != null) {
                movementJoystick.setVisibility(View.GONE);
                cameraJoystick.setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.ardrone3joystickcontroller;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passing null makes `onNotificationDictionaryChanged` read the camera settings
        // unconditionally, so `cameraHelper` gets limits before the first broadcast arrives.
        onNotificationDictionaryChanged(null);
        if (cameraJoystick != null) {
            cameraJoystick.setNeutralRatio(0f);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The enum is saved as a Serializable and cast back in `onCreateView`.
        outState.putSerializable(PILOTING_CONTROLLER_TYPE, pilotingControllerType);
        outState.putFloat(JOYSTICK_NEUTRAL_RATIO, joystickNeutralRatio);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        isARPaused = false;
        // Registration happens on every resume and is matched by `unregisterReceivers` in
        // `onPause`.
        registerReceivers();
    }

    @Override
    public boolean onARPause() {
        if (movementJoystick != null) {
            // Forcing a touch-up on both joysticks releases any held stick on pause, so no stale
            // command stays active. It runs before the pause flag below, so the release still
            // reaches the drone.
            movementJoystick.joystickControllerDidTouchUp();
        }
        if (cameraJoystick != null) {
            cameraJoystick.joystickControllerDidTouchUp();
        }
        // The flag is set before the cached controller is cleared; otherwise the next request
        // could immediately look the controller up again.
        isARPaused = true;
        drone3DeviceController = null;
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unregisterReceivers();
    }

    private void initBroadcastReceivers() {
        // A new receiver is built on each registration, so the field always holds the instance
        // that the following `unregisterReceivers` call removes.
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceivers() {
        initBroadcastReceivers();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity()
                .getApplicationContext());
        // Only broadcasts with this action reach `onNotificationDictionaryChanged`.
        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter(
                "DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity()
                .getApplicationContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);
    }

    /**
     * Clamps to the range 0 to 1. For example, 1.5 is stored as 1 and -0.2 as 0.
     */
    public void setJoystickNeutralRatio(float joystickNeutralRatio) {
        if (joystickNeutralRatio < 0f) {
            joystickNeutralRatio = 0f;
        } else if (joystickNeutralRatio > 1f) {
            joystickNeutralRatio = 1f;
        }
        this.joystickNeutralRatio = joystickNeutralRatio;
    }

    public ARDrone3PilotingSettingsPage.eARDRONE3_PILOTING_CONTROLLER_TYPE getPilotingControllerType() {
        return pilotingControllerType;
    }

    public void setPilotingControllerType(ARDrone3PilotingSettingsPage.eARDRONE3_PILOTING_CONTROLLER_TYPE pilotingControllerType) {
        this.pilotingControllerType = pilotingControllerType;

        // Restyles the sticks right away so the new mode takes effect without recreating the view.
        updatePilotingControllerType();
    }

    private void updatePilotingControllerType() {
        // Restyling is skipped when no AR activity is attached, or when the activity is driven by
        // a gamepad rather than the on-screen sticks.
        if (getARActivity() == null
                || ((MainARActivity) getARActivity()).getDeviceControllerType() == MainARActivity.ENUM_DEVICE_CONTROLLER_TYPE.DEVICE_CONTROLLER_GAMEPAD)
            return;

        Log.d(TAG, "1111 JSCTRLR NEW PILOTING TYPE = " + pilotingControllerType);

        // Posted to the UI thread because it changes joystick views, and this method can be
        // reached from `setPilotingControllerType` on any caller's thread.
        getARActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cameraJoystick != null && movementJoystick != null) {

                    Log.d(TAG, "2222 JSCTRLR NEW PILOTING TYPE = " + pilotingControllerType);

                    switch (pilotingControllerType) {
                        // In normal mode the camera stick has joystick type NONE and a transparent
                        // background, and `onValueChangedInDirection` ignores its values. Only its
                        // press matters, in `onPressed`.
                        case ARDRONE3_PILOTING_CONTROLLER_TYPE_NORMAL:
                            cameraJoystick.setBackgroundImage(R.drawable.transparent_drawable);
                            cameraJoystick.setForegroundImage(R.drawable.common_joystick_foreground);
                            cameraJoystick.setJoystickType(ARJoystick.eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_NONE);
                            cameraJoystick.setResetOnRelease(true);

                            movementJoystick.setBackgroundImage(R.drawable.common_joystick_direction_background);
                            movementJoystick.setForegroundImage(R.drawable.common_joystick_foreground);
                            movementJoystick.setJoystickType(ARJoystick.eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_ALL);
                            movementJoystick.setResetOnRelease(true);

                            break;
                        // In ace mode the camera stick keeps its thumb where it is released, so
                        // the camera holds its angle. The thumb is recentred at the end of this
                        // case when the mode is selected.
                        case ARDRONE3_PILOTING_CONTROLLER_TYPE_ACE:
                            cameraJoystick.setBackgroundImage(R.drawable.common_joystick_camera_background);
                            cameraJoystick.setForegroundImage(R.drawable.product_0901_joystick_camera_foreground);
                            cameraJoystick.setJoystickType(ARJoystick.eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_ALL);
                            cameraJoystick.setResetOnRelease(false);
                            movementJoystick.setBackgroundImage(R.drawable.common_joystick_direction_background);

                            movementJoystick.setForegroundImage(R.drawable.common_joystick_foreground);
                            movementJoystick.setJoystickType(ARJoystick.eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_ALL);
                            movementJoystick.setResetOnRelease(true);

                            resetCameraJoystick();

                            break;
                        // In joypad mode both sticks accept all directions and spring back on
                        // release; the right stick flies pitch and roll.
                        case ARDRONE3_PILOTING_CONTROLLER_TYPE_JOYPAD:
                            cameraJoystick.setBackgroundImage(R.drawable.common_joystick_background);
                            cameraJoystick.setForegroundImage(R.drawable.common_joystick_foreground);
                            cameraJoystick.setJoystickType(ARJoystick.eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_ALL);
                            cameraJoystick.setResetOnRelease(true);

                            movementJoystick.setBackgroundImage(R.drawable.common_joystick_direction_background);
                            movementJoystick.setForegroundImage(R.drawable.common_joystick_foreground);
                            movementJoystick.setJoystickType(ARJoystick.eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_ALL);
                            movementJoystick.setResetOnRelease(true);

                            break;
                    }
                }
            }
        });
    }

    public ARJoystick getMovementJoystick() {
        return movementJoystick;
    }

    public ARJoystick getCameraJoystick() {
        return cameraJoystick;
    }

    @Override
    public boolean shouldImplementDoubleTap() {
        // Double taps on the sticks are not handled here, which matches the empty `onDoubleTap`.
        return false;
    }

    @Override
    public void onDataReceived(Quaternion q, int frequency) {
        // Head orientation maps to the camera: the negated x angle becomes pan and the z angle
        // becomes tilt.
        requestCameraPan(-q.toAngles().x);
        requestCameraTilt(q.toAngles().z);
    }

    @Override
    public void onKeepAlive(boolean success) {
    }

    /**
     * The controller is looked up only while an activity is attached and the AR pause flag is
     * clear. It is kept only if it is an `ARDrone3DeviceController`; otherwise it stays null and
     * the error below is logged on every call.
     */
    private ARDrone3DeviceController getDrone3DeviceController() {
        if (drone3DeviceController == null && getActivity() != null && !isARPaused) {
            Log.d(TAG, "drone3DeviceController was null");
            DeviceController dc = ((MainARActivity) getActivity())
                    .getDeviceController();
            if (dc instanceof ARDrone3DeviceController) {
                drone3DeviceController = (ARDrone3DeviceController) dc;
            }
        }


        if (drone3DeviceController == null)
            Log.e(TAG, "drone3DeviceController is still null");

        return drone3DeviceController;
    }

    @Override
    public void onARMotionManagerPitchChange(ARMotionManager motionManager, float pitch) {
        // Device tilt from the motion manager feeds pitch and roll directly. The heading, horizon
        // and shake callbacks below ignore their input.
        requestPitch(pitch);
    }

    @Override
    public void onARMotionManagerRollChange(ARMotionManager motionManager, float roll) {
        requestRoll(roll);
    }

    @Override
    public void onARMotionManagerHeadingChange(ARMotionManager motionManager, float heading) {
    }

    @Override
    public void onARMotionManagerHorizonChange(ARMotionManager motionManager, float horizonAngle) {
    }

    @Override
    public void onARMotionManagerShakeDetection(ARMotionManager motionManager) {
    }

    @Override
    public void onValueChangedInDirection(ARJoystick joystick, float value,
            ARJoystick.eARJOYSTICK_DIRECTION direction)
    {
        // Movement stick: vertical travel sets gaz and horizontal travel sets yaw; any other
        // direction is dropped.
        if (joystick == movementJoystick) {
            switch (direction) {
                case ARJOYSTICK_DIRECTION_VERTICAL:
                    requestGaz(value);
                    break;
                case ARJOYSTICK_DIRECTION_HORIZONTAL:
                    requestYaw(value);
                    break;
                default:
                    break;
            }
        } else if (joystick == cameraJoystick) {
            switch (pilotingControllerType) {
                // Ace mode converts the stick fraction to degrees. For example, if
                // `tiltHundredPercentInDeg()` returned 40, a vertical value of 0.5 would request a
                // tilt of 20.
                case ARDRONE3_PILOTING_CONTROLLER_TYPE_ACE:
                    switch (direction) {
                        case ARJOYSTICK_DIRECTION_VERTICAL:
                            float tilt = value * cameraHelper.tiltHundredPercentInDeg();

                            requestCameraTilt(tilt);
                            break;
                        case ARJOYSTICK_DIRECTION_HORIZONTAL:
                            float pan = value * cameraHelper.panHundredPercentInDeg();

                            requestCameraPan(pan);
                            break;
                        default:
                            break;
                    }
                    break;
                // In joypad mode the camera stick flies the drone: vertical travel is pitch and
                // horizontal travel is roll. In normal mode its values fall through to default and
                // are dropped.
                case ARDRONE3_PILOTING_CONTROLLER_TYPE_JOYPAD:
                    switch (direction) {
                        case ARJOYSTICK_DIRECTION_VERTICAL:
                            requestPitch(value);
                            break;
                        case ARJOYSTICK_DIRECTION_HORIZONTAL:
                            requestRoll(value);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPressed(ARJoystick joystick, boolean pressed) {
        if (joystick == movementJoystick) {
            switch (pilotingControllerType) {
                // In ace mode, holding the movement stick enables commands and device-tilt
                // piloting. Releasing it disables both and zeroes pitch and roll, so the drone
                // does not keep the last tilt.
                case ARDRONE3_PILOTING_CONTROLLER_TYPE_ACE:
                    requestCommandsActivationChanged(pressed);
                    ARMotionManager.getInstance().setMotionMode(
                            pressed ? ARMotionManager.eARMOTIONMANAGER_MOTION_MODE.ARMOTIONMANAGER_MOTION_MODE_ENABLED_REGULAR
                                    : ARMotionManager.eARMOTIONMANAGER_MOTION_MODE.ARMOTIONMANAGER_MOTION_MODE_DISABLED);
                    if (!pressed) {
                        resetPitchRoll();
                    }
                    break;
                default:
                    break;
            }
        } else if (joystick == cameraJoystick) {
            switch (pilotingControllerType) {
                // Normal mode gives the same press-to-tilt behaviour to the camera stick instead
                // of the movement stick.
                case ARDRONE3_PILOTING_CONTROLLER_TYPE_NORMAL:
                    requestCommandsActivationChanged(pressed);
                    ARMotionManager.getInstance().setMotionMode(
                            pressed ? ARMotionManager.eARMOTIONMANAGER_MOTION_MODE.ARMOTIONMANAGER_MOTION_MODE_ENABLED_REGULAR
                                    : ARMotionManager.eARMOTIONMANAGER_MOTION_MODE.ARMOTIONMANAGER_MOTION_MODE_DISABLED);
                    if (!pressed) {
                        resetPitchRoll();
                    }
                    break;
                case ARDRONE3_PILOTING_CONTROLLER_TYPE_JOYPAD:
                    // In joypad mode the press only toggles command activation. Motion stays
                    // disabled because pitch and roll come from the stick values.
                    requestCommandsActivationChanged(pressed);
                    ARMotionManager.getInstance().setMotionMode(ARMotionManager.eARMOTIONMANAGER_MOTION_MODE.ARMOTIONMANAGER_MOTION_MODE_DISABLED);
                    break;
                default:
                    break;
            }
        }
    }

    private void resetCameraJoystick() {
        // Only the ace-mode camera stick holds its position on release, so only that mode needs an
        // explicit recentre.
        if (pilotingControllerType == ARDrone3PilotingSettingsPage.eARDRONE3_PILOTING_CONTROLLER_TYPE.ARDRONE3_PILOTING_CONTROLLER_TYPE_ACE
                && cameraJoystick != null) {
            cameraJoystick.resetThumbPosition();
        }
    }

    private void resetPitchRoll() {
        // The motion manager argument is passed as null; the pitch and roll handlers do not read
        // it.
        onARMotionManagerPitchChange(null, 0f);
        onARMotionManagerRollChange(null, 0f);
    }

    public void requestPitch(float pitch) {
        // The controller getter is called twice inside the lock. The second call returns the
        // cached instance unless `onARPause` cleared it in between, so the lock covers only pitch
        // callers.
        synchronized (pitchLock) {
            if (getDrone3DeviceController() != null) {
                getDrone3DeviceController().userPitchChanged(pitch);
            }
        }
    }

    public void requestRoll(float roll) {
        synchronized (rollLock) {
            if (getDrone3DeviceController() != null) {
                getDrone3DeviceController().userRollChanged(roll);
            }
        }
    }

    public void requestYaw(float yaw) {
        synchronized (yawLock) {
            if (getDrone3DeviceController() != null) {
                getDrone3DeviceController().userYawChanged(yaw);
            }
        }
    }

    public void requestGaz(float gaz) {
        synchronized (gazLock) {
            if (getDrone3DeviceController() != null) {
                getDrone3DeviceController().userGazChanged(gaz);
            }
        }
    }

    /**
     * Unlike the axis requests, activation and camera requests take no lock.
     */
    public void requestCommandsActivationChanged(boolean enabled) {
        if (getDrone3DeviceController() != null) {
            getDrone3DeviceController().userCommandsActivationChanged(enabled);
        }
    }

    /**
     * Tilt arrives in degrees, from the ace-mode stick scaling, head tracking and the camera
     * listener paths.
     */
    public void requestCameraTilt(float tilt) {
        if (getDrone3DeviceController() != null) {
            getDrone3DeviceController().userChangedCameraTilt(tilt);
        }
    }

    public void requestCameraPan(float pan) {
        if (getDrone3DeviceController() != null) {
            getDrone3DeviceController().userChangedCameraPan(pan);
        }
    }

    @Override
    public void onDoubleTap(ARJoystick joystick) {

    }

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary) {
        final Activity activity = getActivity();
        if (activity == null)
            return;

        // Without a controller there is no notification dictionary to read, so the camera limits
        // stay as they were.
        if (getDrone3DeviceController() == null) {
            return;
        }

        // The values are read from the controller's full dictionary; the broadcast bundle is only
        // checked for the key that signals a change.
        ARBundle incomingBundle = getDrone3DeviceController().getNotificationDictionary();
        // A null dictionary means a forced refresh, as from `onViewCreated`. Otherwise the limits
        // are re-read only when the camera-settings notification is among the changed keys.
        if (dictionary == null
                || dictionary
                .containsKey("DeviceControllerCameraSettingsStateCameraSettingsChangedNotification")) {
            Bundle notificationBundle = incomingBundle
                    .getBundle("DeviceControllerCameraSettingsStateCameraSettingsChangedNotification");
            // If the notification is absent from the controller's dictionary, `cameraHelper` keeps
            // its current values.
            if (notificationBundle != null) {

                final float fov = notificationBundle
                        .getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationFovKey");

                final float panMin = notificationBundle
                        .getFloat(
                                "DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationPanMinKey");

                final float panMax = notificationBundle
                        .getFloat(
                                "DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationPanMaxKey");

                final float tiltMin = notificationBundle
                        .getFloat(
                                "DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationTiltMinKey");

                final float tiltMax = notificationBundle
                        .getFloat(
                                "DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationTiltMaxKey");

                // All five fields are written together inside a single UI-thread runnable.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cameraHelper.fov = fov;
                        cameraHelper.panMin = panMin;
                        cameraHelper.panMax = panMax;
                        cameraHelper.tiltMin = tiltMin;
                        cameraHelper.tiltMax = tiltMax;
                    }
                });
            }
        }

    }

    @Override
    public void onCameraMove(float tilt, float pan) {
        // Both signs are flipped first, then pan is negated again below, so the net effect inverts
        // only tilt. For example, pan 20 with `panHundredPercentInDeg()` at 40 gives -20, then
        // 0.5.
        tilt = tilt * -1f;
        pan = pan * -1f;

        // Only the ace-mode camera stick shows the camera position; in the other modes the thumb
        // is left alone.
        if (pilotingControllerType == ARDrone3PilotingSettingsPage.eARDRONE3_PILOTING_CONTROLLER_TYPE.ARDRONE3_PILOTING_CONTROLLER_TYPE_ACE
                && cameraJoystick != null) {
            float panInPercent = -(pan / cameraHelper.panHundredPercentInDeg());
            float tiltInPercent = tilt / cameraHelper.tiltHundredPercentInDeg();

            // Moves the camera stick thumb to show the reported angle, pan on the horizontal axis
            // and tilt on the vertical axis.
            cameraJoystick.setPercent(panInPercent, tiltInPercent);
        }
    }

    @Override
    public void onCameraDoubleTap() {
        // A double tap on the camera view recentres the ace-mode camera stick; in the other modes
        // it does nothing.
        resetCameraJoystick();
    }
}
