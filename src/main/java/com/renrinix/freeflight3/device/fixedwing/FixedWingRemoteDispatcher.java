/*
 * Turns events from a handheld remote into fixed-wing commands: button presses become HUD actions
 * or camera tilt ramps, and stick positions become roll, pitch and command activation. The device
 * controller is given at construction, but the HUD and the joystick controller must be supplied
 * through setHud and setJoystickController before any button or stick event arrives, because both
 * are used without a null check. A tilt ramp is a runnable on the main-looper handler that reposts
 * itself every 100 ms until the matching button is released.
 */
package com.renrinix.freeflight3.device.fixedwing;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.freeflight3.OnRemoteListener;
import com.renrinix.freeflight3.utils.ARLimitUtils;

public class FixedWingRemoteDispatcher implements OnRemoteListener
{
    private static final String TAG = "FixedWingRemoteDispatcher";
    /**
     * Divisor that maps raw stick values to fractions: 128 gives 1.0 and 64 gives 0.5.
     */
    private static final int INPUT_MAX = 128;

    private FixedWingHUD mHud;
    private final FixedWingDeviceController mDeviceController;
    private FixedWingJoystickController mJoystickController;
    /**
     * Bound to the main looper, so the tilt ramp always runs on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public FixedWingRemoteDispatcher(@NonNull FixedWingDeviceController deviceController)
    {
        mDeviceController = deviceController;
    }

    @Override
    public void onRemoteConnected()
    {
    }

    @Override
    public void onRemoteDisconnected()
    {
        // Losing the remote switches user commands off, so the last stick input does not stay
        // active.
        mDeviceController.userCommandsActivationChanged(false);
    }

    @Override
    public void onRemoteButtonEvent(int eventCode, int state) {
        Log.d(TAG, "onRemoteButtonEvent() called with: remoteCode = [" + eventCode + "], action = [" + state + "]");

        // State 1 means the button was released, and any other state is treated as a press.
        if (state == 1) // released
        {
            switch (eventCode) {
                case 8:
                case 10:
                    // Only the two tilt buttons react to release, which stops their ramp.
                    stopChangingCameraTilt();
                    break;
                default:
                    break;
            }
        } else
        {
            switch (eventCode)
            {
                case 0:
                    mHud.requestTakeoffLanding();
                    break;
                case 1:
                    mHud.requestReturnHome();
                    break;
                case 2: {
                    mHud.mappingActionSettings();
                    break;
                }

                case 7:
                    mHud.ARGenericHUDListenerDidAskForPhoto();
                    break;

                case 8:
                    // Button 8 ramps the tilt upward and button 10 ramps it downward.
                    startChangingCameraTilt(true);
                    break;
                case 10:
                    startChangingCameraTilt(false);
                    break;

                case 9:
                    mHud.ARGenericHUDListenerDidAskForRecord();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onRemoteJoystickEvent(int leftJoystickX, int leftJoystickY, int rightJoystickX, int rightJoystickY)
    {
        Log.d(TAG, "onRemoteJoystickEvent() called with: leftJoystick (" + leftJoystickX + ", " + leftJoystickY + "), rightJoystick (" + rightJoystickX + ", " + rightJoystickY + ")");

        float leftJoystickXF = scaleValue(leftJoystickX);
        float leftJoystickYF = scaleValue(leftJoystickY);
        float rightJoystickXF = scaleValue(rightJoystickX);
        float rightJoystickYF = scaleValue(rightJoystickY);

        Log.d(TAG, "onRemoteJoystickEvent() scaled leftJoystick (" + leftJoystickXF + ", " + leftJoystickYF + "), rightJoystick (" + rightJoystickXF + ", " + rightJoystickYF + ")");

        // A command is active unless all four scaled axes are zero, that is, unless every stick is
        // inside the dead zone.
        boolean activeCommand = !(leftJoystickXF == 0 && leftJoystickYF == 0 && rightJoystickXF == 0 && rightJoystickYF == 0);
        Log.d(TAG, "onRemoteJoystickEvent activeCommand " + activeCommand);
        mDeviceController.userCommandsActivationChanged(activeCommand);

        // Only the right stick steers, with its Y axis negated for pitch; the left stick only
        // affects activeCommand.
        mJoystickController.requestRoll(rightJoystickXF);
        mJoystickController.requestPitch(-rightJoystickYF);
    }

    // values inside the dead zone are treated as zero, the rest is scaled by the input range
    private float scaleValue(int value)
    {
        // Values strictly between -5 and 5 become 0, and the rest are divided by 128: 4 gives 0, 5
        // gives about 0.039 and -64 gives -0.5.
        return (value < COMMAND_ACTIVATION_THRESHOLD && value > -COMMAND_ACTIVATION_THRESHOLD ? 0 : value) / (float) INPUT_MAX;
    }

    private boolean mChangeCameraDirection;

    private void startChangingCameraTilt(boolean direction)
    {
        mChangeCameraDirection = direction;
        // Each press posts another copy of the runnable, and removeCallbacks removes every pending
        // copy on release.
        mHandler.post(changeCameraRunnable);
    }

    private void stopChangingCameraTilt()
    {
        mHandler.removeCallbacks(changeCameraRunnable);
    }

    /**
     * Step added or subtracted on each 100 ms tick.
     */
    private float deltaValue = 2;
    /**
     * Persists between presses, so a new ramp continues from the last tilt instead of restarting
     * at 0.
     */
    private float cameraTiltValue = 0.f;

    /**
     * Bound for the ramped tilt: at 2 per tick starting from 0, the value reaches 60 after 30
     * ticks, about 3 seconds.
     */
    private static final float CAMERA_TILT_INTERVAL = 60;

    Runnable changeCameraRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            cameraTiltValue += mChangeCameraDirection ? deltaValue : -deltaValue;
            // Holding the button past a limit keeps resending the clamped value.
            cameraTiltValue = ARLimitUtils.getLimitedValue(cameraTiltValue, -CAMERA_TILT_INTERVAL, CAMERA_TILT_INTERVAL);
            mDeviceController.userChangedCameraTilt(cameraTiltValue);

            // Reposting itself keeps the ramp going until stopChangingCameraTilt removes it.
            mHandler.postDelayed(changeCameraRunnable, 100);
        }
    };

    public void setJoystickController(FixedWingJoystickController joystickController)
    {
        this.mJoystickController = joystickController;
    }

    /**
     * Half-width of the stick dead zone used by scaleValue.
     */
    private static final int COMMAND_ACTIVATION_THRESHOLD = 5;

    public void setHud(FixedWingHUD hud)
    {
        this.mHud = hud;
    }
}
