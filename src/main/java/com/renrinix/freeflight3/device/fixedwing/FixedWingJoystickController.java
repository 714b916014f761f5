/*
 * Turns on-screen joystick moves, phone motion and head-tracker orientation into pitch, roll and
 * camera commands on the fixed-wing device controller. onCreateView takes the base class's left
 * stick as speedJoystick and its right stick as cameraJoystick, and the camera stick's axes are
 * passed through a power curve before being sent as pitch and roll. Every request goes through
 * getFixedWingDeviceController, which fetches and caches the controller from the hosting
 * MainARActivity unless paused, and drops the command when there is none. Camera limits arrive
 * through a local broadcast registered in onResume and removed in onPause, and are copied into
 * cameraHelper, which onCameraMove uses to move the camera stick's thumb in ACE mode.
 */
package com.renrinix.freeflight3.device.fixedwing;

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
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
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
import com.renrinix.freeflight3.settings.fixedwing.FixedWingPilotingSettingsPage;
import com.renrinix.freeflight3.utils.CameraHelper;

public class FixedWingJoystickController extends ARJoystickController implements RiftHandler, NotificationDictionaryReceiverDelegate, ARCameraListener
{
    private final String TAG = FixedWingJoystickController.class.getSimpleName();

    /**
     * Keys for the values written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String PILOTING_CONTROLLER_TYPE = "PILOTING_CONTROLLER_TYPE";
    private static final String JOYSTICK_NEUTRAL_RATIO = "JOYSTICK_NEUTRAL_RATIO";

    /**
     * Starts at the HUD's default and is replaced by the saved value when the fragment is
     * recreated.
     */
    private FixedWingPilotingSettingsPage.eFIXED_WING_PILOTING_CONTROLLER_TYPE pilotingControllerType = FixedWingHUD.FIXED_WING_PILOTING_DEFAULT_TYPE;
    private ARJoystick cameraJoystick, speedJoystick;
    /**
     * Kept within 0 to 1 by setJoystickNeutralRatio and carried across recreation in the instance
     * state.
     */
    private float joystickNeutralRatio = JOYSTICK_NEUTRAL_RATIO_DEFAULT;

    private RiftConnection rift;

    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    private final Object speedLock = new Object();
    /**
     * Pushed to speedJoystick by setSpeedNeutralRatio.
     */
    private float speedNeutralRatio = JOYSTICK_NEUTRAL_RATIO_DEFAULT;
    /**
     * Multiplies the speed stick's vertical value in onValueChangedInDirection and is never
     * clamped here.
     */
    private float maxSpeed = 1.f;

    /**
     * Cached by getFixedWingDeviceController and cleared in onARPause, so a fresh lookup happens
     * after the pause ends.
     */
    private FixedWingDeviceController fixedWingDeviceController;

    /**
     * Used by getPoweredSpeed: 0.25 becomes 0.25^1.5 = 0.125, so small stick moves give gentler
     * commands while full deflection stays at 1.
     */
    private static final float SPEED_TRANSFORM_EXPONENT = 1.5f;

    private CameraHelper cameraHelper = new CameraHelper(); // camera limits received from the device

    /**
     * While true, getFixedWingDeviceController will not look up a new controller, so commands
     * issued between onARPause and onResume are dropped.
     */
    private boolean isARPaused = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // When the base class returns no view, nothing below runs and both stick fields stay null.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView != null)
        {
            if (savedInstanceState != null)
            {
                pilotingControllerType = (FixedWingPilotingSettingsPage.eFIXED_WING_PILOTING_CONTROLLER_TYPE) savedInstanceState.getSerializable(PILOTING_CONTROLLER_TYPE);
                // If the float key is absent, Bundle.getFloat returns 0.
                joystickNeutralRatio = savedInstanceState.getFloat(JOYSTICK_NEUTRAL_RATIO);
            }

            rift = new RiftConnection(getActivity().getApplicationContext());
            rift.connect(null); // the connection status is ignored
            // Registering this handler makes orientation updates arrive through onDataReceived.
            rift.setRiftHandler(this);
            // Later code tells the two sticks apart by these references, for example in
            // onValueChangedInDirection.
            speedJoystick = leftJoystick;
            cameraJoystick = rightJoystick;
        }
        return rootView;
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.fixedwingjoystickcontroller;
    }

    /**
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Fetch the settings
        onNotificationDictionaryChanged(null);

        // Define other aspects of the joysticks (beyond the possibilities of the XML layout)
        if (cameraJoystick != null)
        {
            // The camera stick has no neutral band, so any offset from the centre produces a
            // value.
            cameraJoystick.setNeutralRatio(0.f);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        state.putSerializable(PILOTING_CONTROLLER_TYPE, pilotingControllerType);
        state.putFloat(JOYSTICK_NEUTRAL_RATIO, joystickNeutralRatio);

        super.onSaveInstanceState(state);
    }


    /**
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Clearing the flag lets getFixedWingDeviceController fetch the controller again after
        // onARPause nulled it.
        isARPaused = false;

        // A new receiver is created on each resume, and onPause unregisters that same instance
        // before the next resume replaces it.
        registerReceivers();
    }

    @Override
    public boolean onARPause()
    {
        if (speedJoystick != null)
        {
            // Simulates the user releasing both sticks, so no held input survives the pause. It
            // runs before the pause flag below, so the release still reaches the plane.
            speedJoystick.joystickControllerDidTouchUp();
        }

        if (cameraJoystick != null)
        {
            cameraJoystick.joystickControllerDidTouchUp();
        }

        // Set after the touch-ups so their commands are not dropped, and before the cache is
        // cleared so no lookup can refill it.
        isARPaused = true;

        // flush last reference
        fixedWingDeviceController = null;

        // Returning true reports that the pause was handled.
        return true;
    }

    /**
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause()
    {
        super.onPause();
        unregisterReceivers();
    }

    private void initBroadcastReceivers()
    {
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceivers()
    {
        initBroadcastReceivers();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());

        // Only notifications with this action reach onNotificationDictionaryChanged.
        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);
    }

    /**
     * Store the joystick neutral ratio, clamped between 0 and 1
     */
    public void setJoystickNeutralRatio(float neutralRatio)
    {
        // Clamping example: -0.2 is stored as 0 and 1.5 is stored as 1.
        if (neutralRatio < 0.f)
        {
            neutralRatio = 0.f;
        } else if (neutralRatio > 1.f)
        {
            neutralRatio = 1.f;
        }

        joystickNeutralRatio = neutralRatio;
    }

    public FixedWingPilotingSettingsPage.eFIXED_WING_PILOTING_CONTROLLER_TYPE getPilotingControllerType()
    {
        return pilotingControllerType;
    }

    public void setPilotingControllerType(FixedWingPilotingSettingsPage.eFIXED_WING_PILOTING_CONTROLLER_TYPE pilotingControllerType)
    {
        this.pilotingControllerType = pilotingControllerType;
        // The change is applied to the on-screen sticks immediately, if there is an activity.
        updatePilotingControllerType();
    }

    /**
     * The sticks are restyled on the UI thread because they are views, and the restyling is
     * skipped entirely when piloting with a gamepad.
     */
    private void updatePilotingControllerType()
    {
        // the on-screen joysticks are only updated when not piloting with a gamepad
        if (getARActivity() != null && ((MainARActivity) getARActivity()).getDeviceControllerType() != MainARActivity.ENUM_DEVICE_CONTROLLER_TYPE.DEVICE_CONTROLLER_GAMEPAD)
        {
            getARActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Both sticks exist only once onCreateView has found a root view, so earlier
                    // calls do nothing.
                    if (cameraJoystick != null && speedJoystick != null)
                    {
                        // update the graphics of the joystick to match speed control
                        speedJoystick.setBackgroundImage(R.drawable.product_0902_joystick_background);
                        speedJoystick.setForegroundImage(R.drawable.product_0902_joystick_foreground);
                        speedJoystick.setJoystickType(ARJoystick.eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_VERTICAL);
                        speedJoystick.setResetOnRelease(true); // Speed should come back to zero if user lets go

                        // and the same goes for the camera joystick with regard to rolling back to zero
                        cameraJoystick.setBackgroundImage(R.drawable.common_joystick_background);
                        cameraJoystick.setForegroundImage(R.drawable.common_joystick_foreground);
                        cameraJoystick.setJoystickType(ARJoystick.eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_ALL);
                        cameraJoystick.setResetOnRelease(true);
                    }
                }
            });
        }
    }

    public ARJoystick getSpeedJoystick()
    {
        return speedJoystick;
    }

    public ARJoystick getCameraJoystick()
    {
        return cameraJoystick;
    }


    @Override
    public void onDataReceived(Quaternion q, int signalStrength)
    {
        // Send orientations only
        requestCameraPan(-q.toAngles().x);
        requestCameraTilt(q.toAngles().z);
    }

    @Override
    public void onKeepAlive(boolean success)
    {
    }

    /**
     * Looks up the activity's controller only when nothing is cached, an activity exists and the
     * fragment is not paused, and caches it only if it is a FixedWingDeviceController. Each caller
     * invokes this twice, so a missing controller logs two errors per command.
     */
    private FixedWingDeviceController getFixedWingDeviceController()
    {
        if (fixedWingDeviceController == null && getActivity() != null && !isARPaused)
        {
            Log.d(TAG, "fixedWingDeviceController was null");
            DeviceController dc = ((MainARActivity) getActivity()).getDeviceController();
            if (dc instanceof FixedWingDeviceController)
            {
                fixedWingDeviceController = (FixedWingDeviceController) dc;
            }
        }

        if (fixedWingDeviceController == null)
        {
            Log.e(TAG, "fixedWingDeviceController is still null");
        }

        return fixedWingDeviceController;
    }

    @Override
    public void onARMotionManagerPitchChange(ARMotionManager trackerManager, float pitchPercent)
    {
        requestPitch(pitchPercent);
    }

    @Override
    public void onARMotionManagerRollChange(ARMotionManager trackerManager, float rollPercent)
    {
        requestRoll(rollPercent);
    }

    @Override
    public void onARMotionManagerHeadingChange(ARMotionManager trackerManager, float headingPercent)
    {
    }

    @Override
    public void onARMotionManagerHorizonChange(ARMotionManager trackerManager, float horizonPercent)
    {
    }

    @Override
    public void onARMotionManagerShakeDetection(ARMotionManager trackerManager)
    {
    }

    @Override
    public void onValueChangedInDirection(ARJoystick joystick, float value, ARJoystick.eARJOYSTICK_DIRECTION direction)
    {
        // Events are routed by comparing the joystick reference, so a stick that is neither field
        // is ignored.
        if (joystick == speedJoystick)
        {
            switch (direction)
            {
                case ARJOYSTICK_DIRECTION_VERTICAL:
                    // Only the vertical axis of the speed stick counts; for example, with maxSpeed
                    // 0.5 a value of 0.8 becomes 0.4.
                    setSpeed(value * getMaxSpeed());
                    break;

                default:
                    break;
            }
        } else if (joystick == cameraJoystick)
        {
            switch (direction)
            {
                case ARJOYSTICK_DIRECTION_VERTICAL:
                    // The camera stick's vertical axis drives pitch and its horizontal axis drives
                    // roll, both shaped by getPoweredSpeed.
                    requestPitch(getPoweredSpeed(value));
                    break;

                case ARJOYSTICK_DIRECTION_HORIZONTAL:
                    requestRoll(getPoweredSpeed(value));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onPressed(ARJoystick joystick, boolean isPressed)
    {
    }

    private void resetCameraJoystick()
    {
        // The thumb is recentred only in ACE mode, the mode in which onCameraMove makes the thumb
        // follow the camera.
        if (pilotingControllerType == FixedWingPilotingSettingsPage.eFIXED_WING_PILOTING_CONTROLLER_TYPE.FIXED_WING_PILOTING_CONTROLLER_TYPE_ACE && cameraJoystick != null)
        {
            cameraJoystick.resetThumbPosition();
        }
    }

    /**
     * Does nothing when no fixed-wing controller is available, and the same holds for the three
     * request methods below.
     */
    public void requestPitch(float value) // Please set between -1 and +1
    {
        if (getFixedWingDeviceController() != null)
        {
            getFixedWingDeviceController().userPitchChanged(value);
        }
    }

    public void requestRoll(float value) // Please set between -1 and +1
    {
        if (getFixedWingDeviceController() != null)
        {
            getFixedWingDeviceController().userRollChanged(value);
        }
    }

    public void requestCameraTilt(float value)
    {
        if (getFixedWingDeviceController() != null)
        {
            getFixedWingDeviceController().userChangedCameraTilt(value);
        }
    }

    public void requestCameraPan(float value)
    {
        if (getFixedWingDeviceController() != null)
        {
            getFixedWingDeviceController().userChangedCameraPan(value);
        }
    }

    @Override
    public boolean shouldImplementDoubleTap()
    {
        return false;
    }

    @Override
    public void onDoubleTap(ARJoystick joystick)
    {
    }

    @Override
    public void onNotificationDictionaryChanged(Bundle notificationDictionary)
    {
        final Activity activity = this.getActivity();
        final ARBundle incomingBundle;
        // Without both an activity and a controller, the notification is ignored.
        if (activity != null && getFixedWingDeviceController() != null)
        {
            // Values are read from the controller's own dictionary, and the broadcast bundle is
            // used only to check whether the camera key changed.
            incomingBundle = getFixedWingDeviceController().getNotificationDictionary();

            // A null argument, as passed from onViewCreated, forces the camera settings to be read
            // whatever changed.
            if (notificationDictionary == null || notificationDictionary.containsKey("DeviceControllerCameraSettingsStateCameraSettingsChangedNotification"))
            {
                Bundle bd = incomingBundle.getBundle("DeviceControllerCameraSettingsStateCameraSettingsChangedNotification");

                if (bd != null)
                {
                    // Missing keys read as 0 through Bundle.getFloat.
                    final float fov = bd.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationFovKey");

                    final float panMin = bd.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationPanMinKey");
                    final float panMax = bd.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationPanMaxKey");
                    final float tiltMin = bd.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationTiltMinKey");
                    final float tiltMax = bd.getFloat("DeviceControllerCameraSettingsStateCameraSettingsChangedNotificationTiltMaxKey");

                    // The five limits are copied into cameraHelper on the UI thread, after being
                    // read here on the calling thread.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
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
    }

    /**
     * Called every time the camera moves; in ACE mode the camera joystick thumb follows the camera position.
     */
    @Override
    public void onCameraMove(float tilt, float pan)
    {
        // Both inputs are inverted here; pan is negated again below, so panInPercent keeps the
        // sign of the incoming pan while tilt ends up reversed.
        tilt = tilt * -1.f;
        pan = pan * -1.f;

        // Virtual camera moves -> to -> joystick moves
        if (pilotingControllerType == FixedWingPilotingSettingsPage.eFIXED_WING_PILOTING_CONTROLLER_TYPE.FIXED_WING_PILOTING_CONTROLLER_TYPE_ACE && cameraJoystick != null)
        {
            // Angles are divided by the camera helper's full-scale angle for each axis, giving the
            // fraction the thumb should be offset.
            float panInPercent = -(pan / cameraHelper.panHundredPercentInDeg());
            float tiltInPercent = tilt / cameraHelper.tiltHundredPercentInDeg();

            // change the position of the joystick while the camera moves
            cameraJoystick.setPercent(panInPercent, tiltInPercent);
        }
    }

    @Override
    public void onCameraDoubleTap()
    {
        resetCameraJoystick();
    }

    public float getSpeedNeutralRatio()
    {
        return speedNeutralRatio;
    }

    public void setSpeedNeutralRatio(float verticalNeutralRatio)
    {
        // Applied to the speed stick at once when it exists; otherwise only the stored value
        // changes.
        this.speedNeutralRatio = verticalNeutralRatio;
        updateJoystickSettings();
    }

    private void updateJoystickSettings()
    {
        if (speedJoystick != null)
        {
            speedJoystick.setNeutralRatio(speedNeutralRatio);
        }
    }

    public float getMaxSpeed()
    {
        return maxSpeed;
    }

    public void setMaxSpeed(float maxSpeed)
    {
        this.maxSpeed = maxSpeed;
    }

    private void setSpeed(final float speed)
    {
        if (getFixedWingDeviceController() != null)
        {
        }
    }

    /**
     * Applies the power curve to the magnitude and restores the sign afterwards, because a
     * fractional power of a negative number is NaN. For example, -0.25 becomes 0.25, then 0.125,
     * then -0.125, and 0 stays 0.
     */
    private float getPoweredSpeed(float speed)
    {
        // we keep the negativeness to get the direction
        boolean wasNegative = speed < 0.f;

        speed = Math.abs(speed);

        speed = (float) Math.pow((double) speed, SPEED_TRANSFORM_EXPONENT);

        return wasNegative ? -speed : speed;
    }
}
