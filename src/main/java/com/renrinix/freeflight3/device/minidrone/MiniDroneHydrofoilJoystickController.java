/*
 * Adapts the minidrone joystick screen for a hydrofoil accessory: when the drone reports a
 * hydrofoil, joystick and tilt input is rerouted to gaz and yaw, and in every other case it defers
 * to the superclass. setAccessoryType maps the accessory to a flag and posts setHydrofoilMode to
 * the UI thread. That method resets the joysticks, rebinds the bounded joystick and calls
 * updatePilotingControllerType, which lays out the joysticks for the current controller type and
 * then selects the video controller. Whether a gaz joystick exists is decided once from the drone
 * version and kept across instance state. When it is absent, gaz requests are dropped while in
 * hydrofoil mode.
 */
package com.renrinix.freeflight3.device.minidrone;

import android.os.Bundle;
import android.support.annotation.UiThread;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM;
import com.renrinix.arsdk.argraphics.ARActivity;
import com.renrinix.arsdk.argraphics.ARJoystick;
import com.renrinix.freeflight3.generic.ARMotionManager;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.MinidronePilotingSettings;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.Version;
import com.renrinix.freeflight3.utils.VersionUtils;

public class MiniDroneHydrofoilJoystickController extends MiniDroneJoystickController {
    private static final String TAG = MiniDroneHydrofoilJoystickController.class.getSimpleName();

    /**
     * Drones whose version compares at or above this value get no hydrofoil gaz joystick: 2.1.50
     * clears the flag, while 2.1.49 or an unknown version leaves it true.
     */
    public static final Version HYDROFOIL_NO_GAZ_MIN_VERSION = new Version(2, 1, 50);

    private static final String HAS_HYDROFOIL_GAS_JS_KEY = "HAS_HYDROFOIL_GAS_JS_KEY";

    /**
     * Set only by onPressed in the NORMAL and ACE types, and cleared by the layout code. In
     * hydrofoil mode it gates whether tilt changes are turned into gaz or yaw.
     */
    private boolean enableMotionManager = false;

    /**
     * Changed only by setHydrofoilMode, which runs on the UI thread.
     */
    private boolean isHydrofoilMode = false;
    /**
     * Defaults to true, so a null drone version keeps the gaz joystick.
     */
    private boolean hasHydrofoilGazJs = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A restored value takes precedence over reading the drone version again. A bundle without
        // the key yields false here.
        if(savedInstanceState != null) {
            hasHydrofoilGazJs = savedInstanceState.getBoolean(HAS_HYDROFOIL_GAS_JS_KEY);
        } else {
            Version droneVersion = VersionUtils.getCurrentDroneVersion(getActivity());
            if(droneVersion != null && droneVersion.compareTo(HYDROFOIL_NO_GAZ_MIN_VERSION) >= 0) {
                hasHydrofoilGazJs = false;
            }
        }
        // The flag is settled before the superclass builds the view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved next to the superclass state so onCreateView can restore it.
        outState.putBoolean(HAS_HYDROFOIL_GAS_JS_KEY, hasHydrofoilGazJs);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.minidrone_hydrofoil_joystick_controller;
    }

    @Override
    public void onARMotionManagerPitchChange(ARMotionManager motionManager, float pitch) {
        // In hydrofoil mode pitch drives gaz, and only while a press has enabled tilt. Negative
        // pitch is dropped rather than sent as zero.
        if (isHydrofoilMode) {
            if (enableMotionManager && pitch >= 0f) {
                requestGaz(pitch);
            }
        } else {
            super.onARMotionManagerPitchChange(motionManager, pitch);
        }
    }

    @Override
    public void onARMotionManagerRollChange(ARMotionManager motionManager, float roll) {
        if (isHydrofoilMode) {
            // Roll becomes yaw only in the ACE type, where the command joystick is hidden.
            if (enableMotionManager && pilotingControllerType == MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_ACE) {
                requestYaw(roll);
            }
        } else {
            super.onARMotionManagerRollChange(motionManager, roll);
        }
    }

    @Override
    protected void updatePilotingControllerType() {
        if (!isHydrofoilMode) {
            super.updatePilotingControllerType();
        } else {
            final ARActivity activity = getARActivity();
            // Acts only for the generic device controller type; otherwise nothing is laid out and
            // no video controller is selected here.
            if (activity != null && ((MainARActivity)activity).getDeviceControllerType() == MainARActivity.ENUM_DEVICE_CONTROLLER_TYPE.DEVICE_CONTROLLER_GENERIC) {
                // Joystick views are changed on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // If either joystick is missing, layout is skipped but the video
                        // controller is still selected below.
                        if(commandJoystick != null && movementJoystick != null) {
                            switch (pilotingControllerType) {
                                // NORMAL: the command joystick steers yaw horizontally. The
                                // movement joystick, when kept, shows a gyroscope image with no
                                // axis and acts as the press that enables pitch-to-gaz.
                                case MINIDRONE_PILOTING_CONTROLLER_TYPE_NORMAL:
                                    //Hide movementJoystick when there is no gaz joystick
                                    if(!hasHydrofoilGazJs) {
                                        // Without a gaz joystick, tilt is turned off, since pitch
                                        // has nothing to drive here.
                                        enableMotionManager = false;
                                        ARMotionManager.getInstance().setMotionMode(ARMotionManager.eARMOTIONMANAGER_MOTION_MODE.ARMOTIONMANAGER_MOTION_MODE_DISABLED);
                                        movementJoystick.setEnabled(false);
                                        movementJoystick.setVisibility(false);
                                    } else {
                                        movementJoystick.setBackgroundImage(R.drawable.transparent_drawable);
                                        movementJoystick.setForegroundImage(R.drawable.product_0900_joystick_gyroscope);
                                        movementJoystick.setForegroundImageGravity(Gravity.CENTER);
                                        movementJoystick.setJoystickType(ARJoystick.eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_NONE);
                                    }

                                    commandJoystick.setEnabled(true);
                                    commandJoystick.setVisibility(true);
                                    commandJoystick.setBackgroundImage(R.drawable.product_0902_joystick_background);
                                    commandJoystick.setForegroundImage(R.drawable.product_0902_joystick_foreground);
                                    // The shared background image is turned 90 degrees for the
                                    // horizontal-only stick.
                                    commandJoystick.setBackgroundRotateDegree(90);
                                    commandJoystick.setJoystickType(ARJoystick.eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_HORIZONTAL);
                                    break;
                                // ACE: the command joystick is hidden, and while the movement
                                // joystick is pressed, roll gives yaw and pitch gives gaz.
                                case MINIDRONE_PILOTING_CONTROLLER_TYPE_ACE:
                                    //Show movementJoystick when there is no gaz joystick
                                    if(!hasHydrofoilGazJs) {
                                        // The movement joystick is re-shown only when there is no
                                        // gaz joystick, because NORMAL and JOYPAD hide it in that
                                        // case.
                                        movementJoystick.setEnabled(true);
                                        movementJoystick.setVisibility(true);
                                    }

                                    movementJoystick.setBackgroundImage(R.drawable.transparent_drawable);
                                    movementJoystick.setForegroundImage(R.drawable.product_0900_joystick_gyroscope);
                                    movementJoystick.setForegroundImageGravity(Gravity.CENTER);
                                    movementJoystick.setJoystickType(ARJoystick.eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_NONE);

                                    commandJoystick.setEnabled(false);
                                    commandJoystick.setVisibility(false);
                                    break;
                                // JOYPAD: tilt is off. Gaz comes from the vertical movement stick
                                // and yaw from the horizontal command stick.
                                case MINIDRONE_PILOTING_CONTROLLER_TYPE_JOYPAD:
                                    enableMotionManager = false;
                                    ARMotionManager.getInstance().setMotionMode(ARMotionManager.eARMOTIONMANAGER_MOTION_MODE.ARMOTIONMANAGER_MOTION_MODE_DISABLED);

                                    //Hide movementJoystick when there is no gaz joystick
                                    if(!hasHydrofoilGazJs) {
                                        movementJoystick.setEnabled(false);
                                        movementJoystick.setVisibility(false);
                                    } else {
                                        movementJoystick.setBackgroundImage(R.drawable.product_0902_joystick_background);
                                        movementJoystick.setForegroundImage(R.drawable.product_0902_joystick_foreground);
                                        movementJoystick.setJoystickType(ARJoystick.eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_VERTICAL);
                                        // Bottom gravity puts the vertical stick's knob at rest at
                                        // zero gaz; setHydrofoilMode restores CENTER when the mode
                                        // is left.
                                        movementJoystick.setForegroundImageGravity(Gravity.BOTTOM);
                                    }

                                    commandJoystick.setEnabled(true);
                                    commandJoystick.setVisibility(true);
                                    commandJoystick.setBackgroundImage(R.drawable.product_0902_joystick_background);
                                    commandJoystick.setForegroundImage(R.drawable.product_0902_joystick_foreground);
                                    commandJoystick.setBackgroundRotateDegree(90);
                                    commandJoystick.setJoystickType(ARJoystick.eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_HORIZONTAL);
                                    break;
                                default:
                                    break;
                            }
                        }

                        //Select video controller now that we know the mode
                        selectVideoController();
                    }
                });
            }
        }
    }

    @Override
    public void setAccessoryType(ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM type) {
        boolean hydrofoil;
        switch (type) {
            case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_HYDROFOIL:
                hydrofoil = true;
                break;
            case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_HULL:
            case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_TRUCK_WHEELS:
            case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_STD_WHEELS:
            case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_NO_ACCESSORY:
            case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_UNCONFIGURED:
                hydrofoil = false;
                break;
            default:
                hydrofoil = isHydrofoilMode;
        }

        // A change is scheduled only when the activity is attached. setHydrofoilMode checks the
        // value again on the UI thread.
        if (hydrofoil != isHydrofoilMode && getActivity() != null) {
            // A final copy is captured for the anonymous Runnable.
            final boolean isHydrofoil = hydrofoil;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setHydrofoilMode(isHydrofoil);
                }
            });
        }
    }

    @Override
    public void onValueChangedInDirection(ARJoystick joystick, float value, ARJoystick.eARJOYSTICK_DIRECTION direction) {
        if (!isHydrofoilMode) {
            super.onValueChangedInDirection(joystick, value, direction);
        } else {
            // Input from a hidden joystick is ignored.
            if (joystick.getVisibility() == View.VISIBLE) {
                if (joystick == movementJoystick) {
                    switch (direction) {
                        case ARJOYSTICK_DIRECTION_VERTICAL:
                            // Goes through the overridden requestGaz, so it is dropped when there
                            // is no gaz joystick.
                            requestGaz(value);
                            break;
                        default:
                            Log.e(TAG, "not support direction : " + direction);
                            break;
                    }
                } else if (joystick == commandJoystick) {
                    switch (direction) {
                        case ARJOYSTICK_DIRECTION_HORIZONTAL:
                            requestYaw(value);
                            break;
                        default:
                            Log.e(TAG, "not support direction : " + direction);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onPressed(ARJoystick joystick, boolean pressed) {
        if (!isHydrofoilMode) {
            super.onPressed(joystick, pressed);
        } else {
            if (joystick.getVisibility() == View.VISIBLE) {
                // A press or release on any visible joystick toggles commands activation.
                requestCommandsActivationChanged(pressed);
                switch(pilotingControllerType) {
                    case MINIDRONE_PILOTING_CONTROLLER_TYPE_NORMAL:
                    case MINIDRONE_PILOTING_CONTROLLER_TYPE_ACE:
                        // With a gaz joystick, tilt follows the press in NORMAL and ACE. Without
                        // one, it follows the press only in ACE: for example NORMAL, no gaz
                        // joystick and pressed gives false, so motion is disabled.
                        enableMotionManager = hasHydrofoilGazJs ? pressed : (pressed && pilotingControllerType == MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_ACE);
                        ARMotionManager.getInstance().setMotionMode(enableMotionManager
                                ? ARMotionManager.eARMOTIONMANAGER_MOTION_MODE.ARMOTIONMANAGER_MOTION_MODE_ENABLED_REGULAR
                                : ARMotionManager.eARMOTIONMANAGER_MOTION_MODE.ARMOTIONMANAGER_MOTION_MODE_DISABLED);
                        // On release, gaz and yaw are both set back to zero.
                        if (!pressed) {
                            resetGazYaw();
                        }
                        break;
                    // JOYPAD leaves the motion mode alone, since its sticks send values directly.
                    case MINIDRONE_PILOTING_CONTROLLER_TYPE_JOYPAD:
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The zero gaz is itself dropped by requestGaz in hydrofoil mode without a gaz joystick; only
     * the zero yaw is then sent.
     */
    private void resetGazYaw() {
        requestGaz(0);
        requestYaw(0);
    }

    @UiThread
    private void setHydrofoilMode(boolean hydrofoil) {
        // An unchanged value is a no-op, so repeated posts with the same mode do nothing.
        if (isHydrofoilMode != hydrofoil) {
            isHydrofoilMode = hydrofoil;
            // Leaving hydrofoil restores both joysticks as enabled and visible, and undoes the
            // rotation and the bottom gravity that the hydrofoil layouts may have set.
            if(!hydrofoil) {
                if (commandJoystick != null) {
                    commandJoystick.setEnabled(true);
                    commandJoystick.setVisibility(true);
                    commandJoystick.setBackgroundRotateDegree(0);
                }

                if (movementJoystick != null) {
                    movementJoystick.setEnabled(true);
                    movementJoystick.setVisibility(true);
                    movementJoystick.setForegroundImageGravity(Gravity.CENTER);
                }
            }

            // The command joystick is passed in hydrofoil mode and null otherwise.
            setBoundedJoystick(hydrofoil ? commandJoystick : null);

            // isHydrofoilMode is already updated, so this takes the hydrofoil branch or the
            // superclass layout.
            updatePilotingControllerType();
        }
    }

    public boolean hasHydrofoilGasJs() {
        return hasHydrofoilGazJs;
    }

    @Override
    public void requestGaz(float value) {
        // Gaz is forwarded unless hydrofoil mode is on and there is no gaz joystick. For example,
        // a hydrofoil on version 2.1.50 drops it, while any non-hydrofoil accessory always
        // forwards it.
        if (!isHydrofoilMode || hasHydrofoilGazJs) {
            super.requestGaz(value);
        }
    }
}
