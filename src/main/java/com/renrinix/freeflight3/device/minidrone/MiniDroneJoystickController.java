/*
 * Turns two on-screen joysticks and device tilt into piloting requests for a minidrone device
 * controller. onCreateView makes the left stick the movement stick and the right stick the command
 * stick. The movement stick always drives gaz (vertical) and yaw (horizontal). The piloting
 * controller type decides what the command stick and stick presses do: tilt-driven pitch and roll
 * in NORMAL and ACE, quarter or half heading turns from command-stick flicks in ACE, and direct
 * pitch and roll from the command stick in JOYPAD. Every request looks up the device controller
 * through getMinidroneDeviceController, which returns null while paused, so requests made then are
 * dropped.
 */
package com.renrinix.freeflight3.device.minidrone;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM;
import com.renrinix.arsdk.argraphics.ARJoystick;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.MiniDroneDeviceController;
import com.renrinix.freeflight3.generic.ARJoystickController;
import com.renrinix.freeflight3.generic.ARMotionManager;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.MinidronePilotingSettings;
import com.renrinix.freeflight3.piloting.R;

public class MiniDroneJoystickController extends ARJoystickController {
    private final String TAG = MiniDroneJoystickController.class.getSimpleName();
    private static final String FLIP_DIRECTION = "FLIP_DIRECTION";
    private static final String PILOTING_CONTROLLER_TYPE = "PILOTING_CONTROLLER_TYPE";
    private static final String JOYSTICK_NEUTRAL_RATIO = "JOYSTICK_NEUTRAL_RATIO";

    /**
     * In ACE mode a command-stick axis value must go past ±0.8 to trigger a heading request: 0.85
     * triggers, 0.7 does nothing.
     */
    private static final double COMMAND_JOYSTICK_THRESHOLD = 0.8;
    protected ARJoystick movementJoystick;
    protected ARJoystick commandJoystick;

    /**
     * The MAX value works as "no flip chosen": requestFlip only sends directions whose value is
     * below MAX, so double-taps do nothing until setFlipDirection picks a real direction.
     */
    private ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM flipDirection = ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_MAX;
    protected MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE pilotingControllerType = MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_NORMAL;
    /**
     * Set by pressing the command stick in ACE mode and cleared by the first heading request, so
     * one press yields at most one cap request.
     */
    private boolean waitingCommand;
    /**
     * Kept between 0 and 1 by setJoystickNeutralRatio and carried across recreation through the
     * saved instance state.
     */
    private float joystickNeutralRatio = 1 / 3f;

    /**
     * Each axis has its own lock, so two calls on the same axis run one after the other while
     * different axes do not block each other.
     */
    private final Object rollLock = new Object();
    private final Object yawLock = new Object();
    private final Object pitchLock = new Object();
    private final Object gazLock = new Object();

    /**
     * Set by onARPause and cleared by onResume; while true, getMinidroneDeviceController returns
     * null and every request method does nothing.
     */
    private boolean isARPaused = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if(rootView != null) {
            if(savedInstanceState != null) {
                // Restores the three values written by onSaveInstanceState under the same keys, so
                // the mode and flip choice survive activity recreation.
                pilotingControllerType = (MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE) savedInstanceState.getSerializable(PILOTING_CONTROLLER_TYPE);
                flipDirection = (ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM) savedInstanceState.getSerializable(FLIP_DIRECTION);
                joystickNeutralRatio = savedInstanceState.getFloat(JOYSTICK_NEUTRAL_RATIO);
            }

            // The setters setMovementJoystickEnabled and setCommandJoystickEnabled compare against
            // leftJoystick, so they follow this assignment if the roles are swapped.
            movementJoystick = leftJoystick;
            commandJoystick = rightJoystick;
            selectVideoController();
        }
        return rootView;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.minidronejoystickcontroller;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(PILOTING_CONTROLLER_TYPE, pilotingControllerType);
        outState.putSerializable(FLIP_DIRECTION, flipDirection);
        outState.putFloat(JOYSTICK_NEUTRAL_RATIO, joystickNeutralRatio);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets requests reach the drone again after a pause.
        isARPaused = false;
    }

    @Override
    public boolean onARPause() {
        // Simulates releasing both sticks, so no held input survives the pause. The release
        // runs before the pause flag below, so it still reaches the drone.
        if (movementJoystick != null)
            movementJoystick.joystickControllerDidTouchUp();
        if (commandJoystick != null)
            commandJoystick.joystickControllerDidTouchUp();
        isARPaused = true;

        return true;
    }

    public ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM getFlipDirection() {
        return flipDirection;
    }

    public void setFlipDirection(ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM flipDirection) {
        this.flipDirection = flipDirection;
    }

    /**
     * Clamps into [0, 1]: -0.5 becomes 0, 1.5 becomes 1, 0.4 is kept.
     */
    public void setJoystickNeutralRatio(float value) {
        if(value < 0) {
            value = 0;
        }
        else if(value > 1) {
            value = 1;
        }

        this.joystickNeutralRatio = value;
    }

    public MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE getPilotingControllerType() {
        return pilotingControllerType;
    }

    /**
     * Stores the type first, because the UI update below reads the field when its runnable runs.
     */
    public void setPilotingControllerType(MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE pilotingControllerType) {
        this.pilotingControllerType = pilotingControllerType;
        updatePilotingControllerType();
    }

    /**
     * Enables or disables whichever side currently holds the movement stick; with the assignment
     * from onCreateView this is the left one.
     */
    public void setMovementJoystickEnabled(boolean enabled) {
        if(movementJoystick == leftJoystick) {
            setLeftJoystickEnabled(enabled);
        }
        else {
            setRightJoystickEnabled(enabled);
        }
    }

    public void setCommandJoystickEnabled(boolean enabled) {
        if(commandJoystick == leftJoystick) {
            setLeftJoystickEnabled(enabled);
        }
        else {
            setRightJoystickEnabled(enabled);
        }
    }


    protected void updatePilotingControllerType() {
        // Restyles the sticks only when the activity uses the generic device controller type; the
        // work is posted to the UI thread because Android views may only be changed there.
        if (getARActivity() != null)
            if (((MainARActivity) getARActivity()).getDeviceControllerType() == MainARActivity.ENUM_DEVICE_CONTROLLER_TYPE.DEVICE_CONTROLLER_GENERIC) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The sticks are only assigned once onCreateView has built a view, so
                        // before that only selectVideoController runs.
                        if ((commandJoystick != null) && (movementJoystick != null)) {
                            switch (pilotingControllerType) {
                                // NORMAL: the command stick shows a gyroscope image and has type
                                // NONE, acting as a press button that turns tilt piloting on.
                                case MINIDRONE_PILOTING_CONTROLLER_TYPE_NORMAL:
                                    commandJoystick.setBackgroundImage(R.drawable.transparent_drawable);
                                    commandJoystick.setForegroundImage(R.drawable.product_0900_joystick_gyroscope);
                                    commandJoystick.setJoystickType(ARJoystick.eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_NONE);
                                    movementJoystick.setBackgroundImage(R.drawable.common_joystick_direction_background);
                                    movementJoystick.setForegroundImage(R.drawable.common_joystick_foreground);
                                    movementJoystick.setJoystickType(ARJoystick.eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_ALL);
                                    break;

                                // ACE: the command stick gets a background and type ALL so it can
                                // be flicked for heading turns.
                                case MINIDRONE_PILOTING_CONTROLLER_TYPE_ACE:
                                    commandJoystick.setBackgroundImage(R.drawable.product_0900_command_joystick_background);
                                    commandJoystick.setForegroundImage(R.drawable.transparent_drawable);
                                    commandJoystick.setJoystickType(ARJoystick.eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_ALL);
                                    movementJoystick.setBackgroundImage(R.drawable.common_joystick_direction_background);
                                    movementJoystick.setForegroundImage(R.drawable.common_joystick_foreground);
                                    movementJoystick.setJoystickType(ARJoystick.eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_ALL);
                                    break;

                                // JOYPAD: both sticks are regular sticks; the command stick sends
                                // pitch and roll directly.
                                case MINIDRONE_PILOTING_CONTROLLER_TYPE_JOYPAD:
                                    commandJoystick.setBackgroundImage(R.drawable.common_joystick_background);
                                    commandJoystick.setForegroundImage(R.drawable.common_joystick_foreground);
                                    commandJoystick.setJoystickType(ARJoystick.eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_ALL);
                                    movementJoystick.setBackgroundImage(R.drawable.common_joystick_direction_background);
                                    movementJoystick.setForegroundImage(R.drawable.common_joystick_foreground);
                                    movementJoystick.setJoystickType(ARJoystick.eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_ALL);
                                    break;
                            }

                        }
                        // Runs after the restyle even when the sticks are still null.
                        selectVideoController();
                    }
                });
            }
    }

    protected void selectVideoController() {
        if (pilotingControllerType == MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_JOYPAD) {
        }
    }


    public void setAccessoryType(ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM accessoryType) {
    }

    /**
     * Returns null when paused, when the activity is not a MainARActivity, or when its device
     * controller is not a minidrone one; every caller checks for null before sending.
     */
    protected MiniDroneDeviceController getMinidroneDeviceController(){
        MiniDroneDeviceController minidroneDeviceController = null;
        Activity activity = getActivity();

        if((!isARPaused) && (activity instanceof MainARActivity)) {
            DeviceController dc = ((MainARActivity)activity).getDeviceController();
            if (dc instanceof MiniDroneDeviceController) {
                minidroneDeviceController = (MiniDroneDeviceController) dc;
            }
        }
        return minidroneDeviceController;
    }


    //////ARMotionManager///////

    @Override
    public void onARMotionManagerPitchChange(ARMotionManager motionManager, float pitch) {
        // Tilt pitch and roll go through the same request methods as joystick input.
        requestPitch(pitch);
    }

    @Override
    public void onARMotionManagerRollChange(ARMotionManager motionManager, float roll) {
        requestRoll(roll);
    }

    /**
     * Heading, shake and horizon changes are not used by this controller.
     */
    @Override
    public void onARMotionManagerHeadingChange(ARMotionManager motionManager, float heading) {

    }

    @Override
    public void onARMotionManagerShakeDetection(ARMotionManager motionManager) {

    }

    @Override
    public void onARMotionManagerHorizonChange(ARMotionManager motionManager, float horizonAngle) {

    }

    @Override
    public void onValueChangedInDirection(ARJoystick joystick, float value, ARJoystick.eARJOYSTICK_DIRECTION direction) {
        // The movement stick maps the same way in every controller type: vertical to gaz,
        // horizontal to yaw.
        if (joystick == movementJoystick) {
            switch (direction){
                case ARJOYSTICK_DIRECTION_VERTICAL:
                    requestGaz(value);
                    break;
                case ARJOYSTICK_DIRECTION_HORIZONTAL:
                    requestYaw(value);
                    break;
            }
        }
        else if (joystick == commandJoystick) {
            // NORMAL has no case here, so command-stick movement is ignored in that mode; only its
            // press matters.
            switch (pilotingControllerType) {
                case MINIDRONE_PILOTING_CONTROLLER_TYPE_ACE:
                    switch (direction) {
                        case ARJOYSTICK_DIRECTION_VERTICAL:
                            // Example: while the stick is pressed, vertical 0.9 clears
                            // waitingCommand and requests -180; a second 0.95 in the same press is
                            // ignored until the stick is pressed again. Pushing below -0.8
                            // requests 180 instead.
                            if ((value > COMMAND_JOYSTICK_THRESHOLD) && (waitingCommand)) {

                                waitingCommand = false;
                                requestCap((short) -180);
                            } else if ((value < -COMMAND_JOYSTICK_THRESHOLD) && (waitingCommand)) {
                                waitingCommand = false;
                                requestCap((short) 180);
                            }
                            break;
                        case ARJOYSTICK_DIRECTION_HORIZONTAL:
                            // Horizontal flicks: right past 0.8 requests 90, left past -0.8
                            // requests -90.
                            if ((value > COMMAND_JOYSTICK_THRESHOLD) && (waitingCommand)) {
                                waitingCommand = false;
                                requestCap((short) 90);
                            } else if ((value < -COMMAND_JOYSTICK_THRESHOLD) && (waitingCommand)) {
                                waitingCommand = false;
                                requestCap((short) -90);
                            }
                            break;
                    }
                    break;

                case MINIDRONE_PILOTING_CONTROLLER_TYPE_JOYPAD:
                    switch (direction) {
                        case ARJOYSTICK_DIRECTION_VERTICAL:
                            requestPitch(value);
                            break;
                        case ARJOYSTICK_DIRECTION_HORIZONTAL:
                            requestRoll(value);
                    }
                    break;
            }
        }
    }


    @Override
    public void onPressed(ARJoystick joystick, boolean value) {
        // The movement-stick press only matters in ACE: pressing turns on commands and regular
        // tilt mode, releasing turns both off and zeroes pitch and roll.
        if (joystick == movementJoystick){
            switch (pilotingControllerType) {
                case MINIDRONE_PILOTING_CONTROLLER_TYPE_ACE:
                    requestCommandsActivationChanged(value);
                    ARMotionManager.getInstance().setMotionMode(value ? ARMotionManager.eARMOTIONMANAGER_MOTION_MODE.ARMOTIONMANAGER_MOTION_MODE_ENABLED_REGULAR : ARMotionManager.eARMOTIONMANAGER_MOTION_MODE.ARMOTIONMANAGER_MOTION_MODE_DISABLED);
                    if (!value)
                        reset_pitch_roll();
                    break;
            }
        }
        else if (joystick == commandJoystick) {
            switch (pilotingControllerType) {
                // NORMAL gives the command stick the same press behaviour that ACE gives the
                // movement stick.
                case MINIDRONE_PILOTING_CONTROLLER_TYPE_NORMAL:
                    requestCommandsActivationChanged(value);
                    ARMotionManager.getInstance().setMotionMode(value ? ARMotionManager.eARMOTIONMANAGER_MOTION_MODE.ARMOTIONMANAGER_MOTION_MODE_ENABLED_REGULAR : ARMotionManager.eARMOTIONMANAGER_MOTION_MODE.ARMOTIONMANAGER_MOTION_MODE_DISABLED);
                    if (!value)
                        reset_pitch_roll();
                    break;
                case MINIDRONE_PILOTING_CONTROLLER_TYPE_ACE:
                    // In ACE the press only arms a single heading request for the next flick past
                    // the threshold.
                    waitingCommand = value;
                    break;
                case MINIDRONE_PILOTING_CONTROLLER_TYPE_JOYPAD:
                    // In JOYPAD tilt stays disabled on both press and release, since pitch and
                    // roll come from the command stick.
                    requestCommandsActivationChanged(value);
                    ARMotionManager.getInstance().setMotionMode(ARMotionManager.eARMOTIONMANAGER_MOTION_MODE.ARMOTIONMANAGER_MOTION_MODE_DISABLED);
                    break;
            }
        }

    }

    /**
     * Sends zero pitch and roll through the tilt handlers, which ignore their manager argument, so
     * the drone does not keep the last tilt after the stick is released.
     */
    private void reset_pitch_roll() {
        onARMotionManagerPitchChange(null, 0);
        onARMotionManagerRollChange(null, 0);
    }


    /**
     * The device controller is looked up on each call, so pausing or switching devices takes
     * effect on the next request.
     */
    public void requestPitch (float value) {
        synchronized (pitchLock) {
            MiniDroneDeviceController minidroneDeviceController = getMinidroneDeviceController();
            if (minidroneDeviceController != null) {
                minidroneDeviceController.userPitchChanged(value);
            }
        }
    }


    public void requestRoll (float value) {
        synchronized (rollLock) {
            MiniDroneDeviceController minidroneDeviceController = getMinidroneDeviceController();
            if (minidroneDeviceController != null) {
                minidroneDeviceController.userRollChanged(value);
            }
        }
    }

    public void requestYaw (float value) {
        synchronized (yawLock) {
            MiniDroneDeviceController minidroneDeviceController = getMinidroneDeviceController();
            if (minidroneDeviceController != null) {
                minidroneDeviceController.userYawChanged(value);
            }
        }
    }

    public void requestGaz (float value) {
        synchronized (gazLock) {
            MiniDroneDeviceController minidroneDeviceController = getMinidroneDeviceController();
            if (minidroneDeviceController != null) {
                minidroneDeviceController.userGazChanged(value);
            }
        }
    }

    /**
     * Unlike the axis requests this takes no lock; the short holds a heading change such as 90 or
     * -180.
     */
    public void requestCap (short cap) {
        MiniDroneDeviceController minidroneDeviceController = getMinidroneDeviceController();
        if (minidroneDeviceController != null) {
            minidroneDeviceController.userRequestCap(cap);
        }
    }

    /**
     * Passed true on press and false on release by onPressed.
     */
    public void requestCommandsActivationChanged (boolean value) {
        MiniDroneDeviceController minidroneDeviceController = getMinidroneDeviceController();
        if (minidroneDeviceController != null) {
            minidroneDeviceController.userCommandsActivationChanged(value);
        }
    }


    @Override
    public boolean shouldImplementDoubleTap() {
        return true;
    }

    @Override
    public void onDoubleTap(ARJoystick joystick) {
        // A double-tap on either stick requests a flip.
        requestFlip();
    }

    public void requestFlip () {
        MiniDroneDeviceController minidroneDeviceController = getMinidroneDeviceController();
        // Sends only when a device controller is available and a real direction below MAX has been
        // chosen, and logs the direction's numeric value before sending.
        if ((minidroneDeviceController != null) && (flipDirection.getValue() < ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM.ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_MAX.getValue())) {
            Log.d(TAG, "Flip request : " + flipDirection.getValue());
            minidroneDeviceController.userRequestFlip(flipDirection);
        }
    }

}
