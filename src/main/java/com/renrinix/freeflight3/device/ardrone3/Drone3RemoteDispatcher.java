/*
 * Turns remote-control button and joystick events into HUD actions, piloting commands and camera
 * tilt changes for the device controller. Button press codes go to HUD requests, and codes 8 and
 * 10 start a camera-tilt loop that a release of the same code stops. Joystick axes pass through a
 * dead zone and an exponential curve to values in -1..1, then go to the joystick controller as
 * yaw, gaz, roll and pitch. setJoystickController and setHud must be called before any event, as
 * both are used without null checks.
 */
package com.renrinix.freeflight3.device.ardrone3;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.freeflight3.OnRemoteListener;
import com.renrinix.freeflight3.utils.ARLimitUtils;

public class Drone3RemoteDispatcher implements OnRemoteListener {

    private static final String TAG = "Drone3RemoteDispatcher";
    /**
     * Axis values whose magnitude is below this threshold are ignored.
     */
    private static final int COMMAND_ACTIVATION_THRESHOLD = 5;
    /**
     * Cap on the curved value and divisor that scales it to -1..1.
     */
    private static final int EXPONENTIAL_TRANSFORM_MAX = 100;
    /**
     * Chosen so that an axis magnitude of 128 gives exp(ln 101) - 1 = 100, the full value 1.0.
     */
    private static final double EXPONENTIAL_TRANSFORM_DIVIDER = (128d / Math.log(EXPONENTIAL_TRANSFORM_MAX + 1));

    /**
     * Camera tilt is clamped to -60..60.
     */
    private static final float CAMERA_TILT_INTERVAL = 60.0f;

    private final ARDrone3DeviceController mDeviceController;

    private ARDrone3JoystickController mJoystickController;
    private ARDrone3HUD mHud;

    /**
     * Main looper, so the tilt runnable runs on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * true moves the tilt up by deltaValue per tick, false moves it down.
     */
    private boolean mChangeCameraDirection;
    /**
     * Tilt last sent to the drone; it starts at 0 and carries over from one button hold to the
     * next.
     */
    private float cameraTiltValue = 0.0f;
    private float deltaValue = 2.0f;

    public Drone3RemoteDispatcher(@NonNull ARDrone3DeviceController deviceController) {
        mDeviceController = deviceController;
    }

    @Override
    public void onRemoteConnected() {

    }

    @Override
    public void onRemoteDisconnected() {
        // A lost remote marks user commands inactive, as a fully centred joystick would.
        mDeviceController.userCommandsActivationChanged(false);
    }

    @Override
    public void onRemoteButtonEvent(int remoteCode, int action) {
        Log.d(TAG, "onRemoteButtonEvent() called with: remoteCode = [" + remoteCode + "], action = [" + action + "]");
        // Action 1 is a release, and releasing code 8 or 10 stops the tilt loop; any other action
        // value is handled as a press.
        if (action == 1) {
            switch (remoteCode) {
                case 10:
                case 8:
                    stopChangingCameraTilt();
                    break;
                default:
                    break;
            }
        } else {
            switch (remoteCode) {
                case 0:
                    mHud.requestTakeoffLanding();
                    break;
                case 1:
                    mHud.requestReturnHome();
                    break;
                case 2:
                    mHud.mappingActionSettings();
                    break;
                case 4:
                    mHud.requestFlip();
                    break;
                case 6:
                    mHud.resetCameraOrientation();
                    break;
                case 7:
                    mHud.ARGenericHUDListenerDidAskForPhoto();
                    break;
                case 8:
                    startChangingCameraTilt(true);
                    // rotate camera up
                    break;
                case 9:
                    mHud.ARGenericHUDListenerDidAskForRecord();
                    break;
                case 10:
                    startChangingCameraTilt(false);
                    //rotate camera down
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onRemoteJoystickEvent(int leftJoystickX, int leftJoystickY, int rightJoystickX, int rightJoystickY) {
        Log.d(TAG, "onRemoteJoystickEvent() called with: " +
                "leftJoystick (" + leftJoystickX + ", " + leftJoystickY + "), " +
                "rightJoystick (" + rightJoystickX + ", " + rightJoystickY + ")");
        // exponentialize values
        float newLeftJoystickX = exponentializeAxis(leftJoystickX);
        float newLeftJoystickY = exponentializeAxis(leftJoystickY);

        float newRightJoystickX = exponentializeAxis(rightJoystickX);
        float newRightJoystickY = exponentializeAxis(rightJoystickY);

        Log.d(TAG, "onRemoteJoystickEvent() scaled " +
                "leftJoystick (" + newLeftJoystickX + ", " + newLeftJoystickY + "), " +
                "rightJoystick (" + newRightJoystickX + ", " + newRightJoystickY + ")");

        // The command is inactive only when all four axes fall in the dead zone.
        boolean activeCommand = !(newLeftJoystickX == 0f && newLeftJoystickY == 0f && newRightJoystickX == 0f && newRightJoystickY == 0f);

        Log.d(TAG, "onRemoteJoystickEvent activeCommand " + activeCommand);

        mDeviceController.userCommandsActivationChanged(activeCommand);

        // The Y axes are negated before they become gaz and pitch.
        mJoystickController.requestYaw(newLeftJoystickX);
        mJoystickController.requestGaz(-newLeftJoystickY);

        mJoystickController.requestRoll(newRightJoystickX);
        mJoystickController.requestPitch(-newRightJoystickY);
    }

    private float exponentializeAxis(int axis) {
        double v;
        // Values from -4 to 4 become 0; magnitude 5 and above passes.
        if (axis < COMMAND_ACTIVATION_THRESHOLD &&
                axis > -COMMAND_ACTIVATION_THRESHOLD) {
            v = 0;
        } else {
            v = axis;
        }
        // scale the axis value
        boolean negative = axis < 0;
        v = Math.abs(v);
        //noinspection SuspiciousNameCombination
        @SuppressWarnings("UnnecessaryLocalVariable")
        double div = EXPONENTIAL_TRANSFORM_DIVIDER;
        // exp(v / div) - 1 grows slowly near zero: v = 5 gives about 0.198 (0.002 after the final
        // division), v = 64 gives about 9.05 (0.09), v = 128 gives 100 (1.0).
        float transformedValue = (float) Math.exp(v / div) - 1;
        // Magnitudes above 128 would pass 100, so the result is capped at 1.0.
        if (transformedValue > EXPONENTIAL_TRANSFORM_MAX) {
            transformedValue = EXPONENTIAL_TRANSFORM_MAX;
        }
        if (negative)
            transformedValue = -transformedValue;
        return transformedValue / EXPONENTIAL_TRANSFORM_MAX;
    }

    private void startChangingCameraTilt(boolean direction) {
        mChangeCameraDirection = direction;
        // Posting runs the first step at once; stopChangingCameraTilt removes the pending repeat.
        mHandler.post(changeCameraRunnable);
    }

    private void stopChangingCameraTilt() {
        mHandler.removeCallbacks(changeCameraRunnable);
    }

    public void setJoystickController(ARDrone3JoystickController joystickController) {
        mJoystickController = joystickController;
    }

    public void setHud(ARDrone3HUD hud) {
        mHud = hud;
    }

    /**
     * Moves tilt by 2 per tick, clamps it, sends it, then repeats after 100 ms until removed;
     * going from 0 to 60 takes 30 ticks, about 3 seconds.
     */
    Runnable changeCameraRunnable = new Runnable() {
        @Override
        public void run() {
            cameraTiltValue += mChangeCameraDirection ? deltaValue : -deltaValue;
            cameraTiltValue = ARLimitUtils.getLimitedValue(cameraTiltValue, -CAMERA_TILT_INTERVAL, CAMERA_TILT_INTERVAL);
            mDeviceController.userChangedCameraTilt(cameraTiltValue);
            mHandler.postDelayed(this, 100);
        }
    };

}
