/*
 * Turns touches on two on-screen sticks, phone tilt and generic motion input into drive commands
 * for a Jumping Sumo device controller. Stick and motion callbacks shape the raw value (neutral
 * ratio, then a power curve with the sign kept, then scaling by maxSpeed or maxTurn) and pass it
 * to setSpeed or setTurnRatio. Those methods call the device controller that
 * getJumpingSumoDeviceController fetches from the activity and caches; it is cleared on onARPause
 * and refetched only after onResume. The second stick fires a single discrete manoeuvre or
 * animation per press once it passes a threshold. On Evo products the last selected animation is
 * shown as an icon and kept across instance-state saves.
 */
package com.renrinix.freeflight3.device.jumpingsumo;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARJoystick;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.freeflight3.generic.ARJoystickController;
import com.renrinix.freeflight3.generic.ARMotionManager;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ARProductUtils;

public class JumpingSumoJoystickController extends ARJoystickController
{
    private final String TAG = JumpingSumoJoystickController.class.getSimpleName();

    private static final String      PRODUCT_ARG      = "PRODUCT_ARG";
    private static final String      PRODUCT_KEY      = "product";
    private static final String      ANIMATION_KEY    = "animation";

    /**
     * A swipe on the second stick acts only when its value goes past plus or minus 0.75.
     */
    private static final float       SWIPE_THRESHOLD  = 3.0f / 4.0f;

    /**
     * Raising the shaped magnitude to 1.5 gives finer control near the centre. For example, 0.5
     * becomes about 0.354 while 1.0 stays 1.0.
     */
    private static final float       SPEED_TRANSFORM_EXPONENT = 1.5f;
    private static final float       TURN_TRANSFORM_EXPONENT = 1.5f;

    /**
     * The speed path and the turn path use separate locks, so a speed update never waits on a turn
     * update.
     */
    private final Object              speedLock  = new Object();
    private final Object              turnLock   = new Object();

    /**
     * Speed neutral ratio defaults to one third. turnNeutralRatio, maxSpeed and maxTurn default to
     * 0 until their setters run, so every speed or turn sent before then is 0.
     */
    private float speedNeutralRatio = 1/3f;
    private float            maxSpeed;
    private float            maxTurn;
    private float            turnNeutralRatio;

    private ARJoystick               speedJoystick;
    private ARJoystick               swipeJoystick;
    private ARImageView              animationIcon;

    private ARDISCOVERY_PRODUCT_ENUM mProduct               = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS;
    private ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM mLastAnimation;

    private JumpingSumoDeviceController jumpingSumoDeviceController;

    /**
     * Set only by presses on the speed stick. It also decides whether generic-controller input is
     * zeroed in setSpeed and setTurnRatio.
     */
    private boolean           speedJoystickPressed;

    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    private boolean isARPaused;

    /**
     * Armed when the swipe stick is pressed and disarmed after the first command it fires, which
     * limits each press to one swipe action.
     */
    private boolean                  waitingCommand;

    private boolean invertSpeed;

    /**
     * The product is stored as its int value in the fragment arguments, so it can be rebuilt after
     * re-creation. onCreateView reads it back.
     */
    public static JumpingSumoJoystickController newInstance(ARDISCOVERY_PRODUCT_ENUM product)
    {
        JumpingSumoJoystickController jumpingSumoJoystickController = new JumpingSumoJoystickController();
        Bundle args = new Bundle();

        args.putInt(PRODUCT_ARG, product.getValue());
        jumpingSumoJoystickController.setArguments(args);

        return jumpingSumoJoystickController;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The animation is saved only for Evo products, and only Evo products restore it in
        // onCreateView.
        if (ARProductUtils.isEvo(mProduct))
        {
            outState.putInt(ANIMATION_KEY, mLastAnimation.getValue());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle bundle = getArguments();

        if (bundle != null)
        {
            // mProduct is read before super.onCreateView, so any use of it there, such as
            // getLayoutResId, sees the argument and not the JS default. With no arguments the
            // default stays in place.
            mProduct = ARDISCOVERY_PRODUCT_ENUM.getFromValue(bundle.getInt(PRODUCT_ARG));
        }

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView != null)
        {
            // The inherited left stick drives speed and the right stick fires swipe commands.
            // Every identity check in the listener callbacks compares against these two
            // references.
            speedJoystick = leftJoystick;
            swipeJoystick = rightJoystick;

            animationIcon = (ARImageView) rootView.findViewById(R.id.jc_evo_animation);

            // This applies a speed neutral ratio that was set before the view existed.
            updateJoystickSettings();

            if (ARProductUtils.isEvo(mProduct))
            {
                if (savedInstanceState != null)
                {
                    // A saved animation takes priority over the per-product default chosen below.
                    setLastAnimation(ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM.getFromValue(savedInstanceState.getInt(ANIMATION_KEY)));
                }

                else
                {
                    // With no saved state, EVO_RACE starts with BOOST selected and every other Evo
                    // product starts with SPIN.
                    switch(mProduct)
                    {
                        case ARDISCOVERY_PRODUCT_JS_EVO_RACE:
                            setLastAnimation(ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM.ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_BOOST);
                            break;

                        default:
                            setLastAnimation(ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM.ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_SPIN);
                            break;
                    }
                }
            }
        }

        return rootView;
    }

    @Override
    protected int getLayoutResId()
    {
        int layoutId;

        // Evo products get the layout that contains the animation icon. On the other layout,
        // findViewById may return null, and setLastAnimation then only stores the value.
        if (ARProductUtils.isEvo(mProduct))
        {
            layoutId = R.layout.jumpingsumoevojoystickcontroller;
        }

        else
        {
            layoutId = R.layout.jumpingsumojoystickcontroller;
        }

        return layoutId;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Clearing the flag lets getJumpingSumoDeviceController fetch the controller from the
        // activity again.
        isARPaused = false;
    }

    @Override
    public boolean onARPause() {

        // The sticks are released first, so the release still reaches the robot.
        if (speedJoystick != null)
        {
            speedJoystick.joystickControllerDidTouchUp();
        }

        if (swipeJoystick != null)
        {
            swipeJoystick.joystickControllerDidTouchUp();
        }

        // While paused, the getter will not refetch, so dropping the cached controller keeps every
        // later command from being sent until onResume.
        isARPaused = true;
        jumpingSumoDeviceController = null;
        return true;

    }

    public void setLastAnimation(ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM anim)
    {
        // The value is stored before the icon check. An unknown animation is therefore still
        // remembered and still sent by a swipe, even though its icon is not changed.
        mLastAnimation = anim;

        if (animationIcon != null)
        {
            int imageResource;

            switch(anim)
            {
                case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_SPIN:
                    imageResource = R.drawable.product_0902_animation_icn_spin;
                    break;

                case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_TAP:
                    imageResource = R.drawable.product_0902_animation_icn_tap;
                    break;

                case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_SLOW_SHAKE:
                    imageResource = R.drawable.product_0902_animation_icn_slow_shake;
                    break;

                case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_METRONOME:
                    imageResource = R.drawable.product_0902_animation_icn_metronome;
                    break;

                case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ONDULATION:
                    imageResource = R.drawable.product_0902_animation_icn_ondulation;
                    break;

                case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_SPIN_JUMP:
                    imageResource = R.drawable.product_0902_animation_icn_spin_jump;
                    break;

                case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_SLALOM:
                    imageResource = R.drawable.product_0902_animation_icn_slalom;
                    break;

                case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_BOOST:
                    imageResource = R.drawable.product_0902_animation_icn_boost;
                    break;

                default:
                    // unknown animation: keep the current icon
                    return;
            }

            animationIcon.setImageResource(imageResource);
        }
    }

    private void updateJoystickSettings()
    {
        // Only the speed stick gets a neutral ratio. The turn neutral ratio is applied in the
        // motion math instead.
        if (speedJoystick != null)
        {
            speedJoystick.setNeutralRatio(speedNeutralRatio);
         }
    }

    private JumpingSumoDeviceController getJumpingSumoDeviceController()
    {
        // The controller is fetched lazily and cached. A fetch happens only while the fragment is
        // attached and not paused, and only if the activity's controller is a
        // JumpingSumoDeviceController. Any other type leaves the field null.
        if (jumpingSumoDeviceController == null && getActivity() != null && !isARPaused)
        {
            Log.d(TAG, "jumpingSumoDeviceController was null");

            DeviceController deviceController = ((MainARActivity) getActivity()).getDeviceController();

            if (deviceController instanceof JumpingSumoDeviceController)
            {
                jumpingSumoDeviceController = (JumpingSumoDeviceController) deviceController;
            }
        }

        if (jumpingSumoDeviceController == null)
        {
            Log.e(TAG, "jumpingSumoDeviceController is still null");
        }

        return jumpingSumoDeviceController;
    }

    public float getMaxSpeed()
    {
        return maxSpeed;
    }

    public void setMaxSpeed(float maxSpeed)
    {
        this.maxSpeed = maxSpeed;
    }

    public float getSpeedNeutralRatio()
    {
        return speedNeutralRatio;
    }

    public void setSpeedNeutralRatio(float speedNeutralRatio)
    {
        this.speedNeutralRatio = speedNeutralRatio;
        // Pushes the new ratio to the stick straight away if the view already exists.
        updateJoystickSettings();
    }

    public float getMaxTurn()
    {
        return maxTurn;
    }

    public void setMaxTurn(float maxTurn)
    {
        this.maxTurn = maxTurn;
    }

    public float getTurnNeutralRatio()
    {
        return turnNeutralRatio;
    }

    public void setTurnNeutralRatio(float turnNeutralRatio)
    {
        this.turnNeutralRatio = turnNeutralRatio;
    }

    public boolean isInvertSpeed()
    {
        return invertSpeed;
    }

    public void setInvertSpeed(boolean invertSpeed)
    {
        this.invertSpeed = invertSpeed;
    }

    private void setSpeed(float speed)
    {
        // With the generic device controller type, speed is forced to 0 unless the speed stick is
        // held. Input from that controller therefore moves the robot only while the on-screen
        // stick is pressed.
        if (!speedJoystickPressed && ((MainARActivity) getActivity()).getDeviceControllerType() == MainARActivity.ENUM_DEVICE_CONTROLLER_TYPE.DEVICE_CONTROLLER_GENERIC)
        {
            speed = 0;
        }

        synchronized (speedLock)
        {
            // The getter is called twice, and both calls run under the lock. Whatever it returns
            // is used, including the cached controller.
            if (getJumpingSumoDeviceController() != null)
            {
                getJumpingSumoDeviceController().userChangedSpeed(speed);
            }
        }
    }

    private void setTurnRatio(float turnRatio)
    {
        if (!speedJoystickPressed && ((MainARActivity) getActivity()).getDeviceControllerType() == MainARActivity.ENUM_DEVICE_CONTROLLER_TYPE.DEVICE_CONTROLLER_GENERIC)
        {
            turnRatio = 0;
        }

        synchronized (turnLock)
        {
            if (getJumpingSumoDeviceController() != null)
            {
                getJumpingSumoDeviceController().userChangedTurnRatio((turnRatio));
            }
            else
            {
                // If there is no controller to receive turns, the tilt sensor is stopped when
                // running, so it stops producing turn updates.
                Log.w(TAG, "deviceController is null : stop ARMotionManager");
                ARMotionManager motionManager = ARMotionManager.getInstance();

                if (motionManager.isRunning())
                {
                    motionManager.stop();
                }
            }
        }
    }

    // ARMotionManager listener

    @Override
    public void onARMotionManagerPitchChange(ARMotionManager motionManager, float pitch)
    {
        // nothing to do
    }

    @Override
    public void onARMotionManagerRollChange(ARMotionManager motionManager, float roll)
    {
        // nothing to do
    }

    @Override
    public void onARMotionManagerHorizonChange(ARMotionManager motionManager, float horizonAngleInRad)
    {
        // Maps a horizon angle of plus or minus 90 degrees to plus or minus 1. For example, pi/4
        // gives 0.5 before the neutral ratio is applied.
        float turnInPercent = (float) (horizonAngleInRad / (Math.PI / 2.0f));
        turnInPercent = getValueWithNeutralRatio(turnNeutralRatio, turnInPercent);

        boolean negative = (turnInPercent < 0.0f) ? true : false;
        // The sign is removed before pow and restored after it, so left and right tilts are shaped
        // the same way.
        turnInPercent = (float) Math.pow(Math.abs(turnInPercent), TURN_TRANSFORM_EXPONENT);
        if (negative)
        {
            turnInPercent = -turnInPercent;
        }

        // Set turn
        turnInPercent = maxTurn * (turnInPercent);
        setTurnRatio(turnInPercent);
    }

    @Override
    public void onARMotionManagerHeadingChange(ARMotionManager motionManager, float heading)
    {
        // nothing to do
    }

    @Override
    public void onARMotionManagerShakeDetection(ARMotionManager motionManager)
    {
        // nothing to do
    }

    // ARJoystickListener

    @Override
    public void onValueChangedInDirection(ARJoystick xy, float value, ARJoystick.eARJOYSTICK_DIRECTION direction)
    {
        // Speed joystick
        if (xy == speedJoystick)
        {
            if (direction == ARJoystick.eARJOYSTICK_DIRECTION.ARJOYSTICK_DIRECTION_VERTICAL)
            {
                // The vertical axis is the only one used on the speed stick, so horizontal
                // movement of this stick is ignored.
                value = getValueWithNeutralRatio(speedNeutralRatio, value);

                boolean negative = (value < 0.0f) ? true : false;
                value = (float) Math.pow(Math.abs(value), SPEED_TRANSFORM_EXPONENT);
                if (negative)
                {
                    value = -value;
                }

                // Inversion is applied after the curve, so it only flips the sign of the result.
                if (invertSpeed)
                {
                    value = -value;
                }

                value *= maxSpeed;
                setSpeed(value);
            }


        }

        else if (xy == swipeJoystick)
        {
            // With no controller, swipe movement is dropped, but waitingCommand stays armed for
            // the rest of the press.
            if (getJumpingSumoDeviceController() != null)
            {
                if (direction == ARJoystick.eARJOYSTICK_DIRECTION.ARJOYSTICK_DIRECTION_VERTICAL)
                {
                    if (value > SWIPE_THRESHOLD && waitingCommand)
                    {
                        // A positive vertical swipe starts the selected animation on Evo products
                        // and turns back left on the others. A negative vertical swipe turns back
                        // right on both.
                        if (ARProductUtils.isEvo(mProduct))
                        {
                            getJumpingSumoDeviceController().userRequestStartAnimation(mLastAnimation);

                        }

                        else
                        {
                            getJumpingSumoDeviceController().userRequestTurnBackLeft();
                        }
                        waitingCommand = false;
                    }

                    else if (value < -SWIPE_THRESHOLD && waitingCommand)
                    {
                        getJumpingSumoDeviceController().userRequestTurnBackRight();
                        waitingCommand = false;
                    }

                }

                else if (direction == ARJoystick.eARJOYSTICK_DIRECTION.ARJOYSTICK_DIRECTION_HORIZONTAL)
                {
                    // Horizontal swipes turn 90 degrees: positive turns right and negative turns
                    // left.
                    if (value > SWIPE_THRESHOLD && waitingCommand)
                    {
                        getJumpingSumoDeviceController().userRequestRight90();
                        waitingCommand = false;
                    }

                    else if (value < -SWIPE_THRESHOLD && waitingCommand)
                    {
                        getJumpingSumoDeviceController().userRequestLeft90();
                        waitingCommand = false;
                    }
                }

                else
                {
                    Log.i(TAG, "onValueChangedInDirection default case");
                }
            }
        }
    }

    @Override
    public void onPressed(ARJoystick joystickView, boolean pressed)
    {
        // Turn detection
        ARMotionManager motionManager = ARMotionManager.getInstance();
        // True when this event is a press, or when the speed stick was already held. The stored
        // flag is read before it is updated below. A press on either stick therefore enables
        // horizon-referenced tilt, and it is disabled only on a release while the speed stick is
        // not recorded as held.
        boolean motionManagerEnabled = !(!pressed && !speedJoystickPressed);
        ARMotionManager.eARMOTIONMANAGER_MOTION_MODE motionMode = ARMotionManager.eARMOTIONMANAGER_MOTION_MODE.ARMOTIONMANAGER_MOTION_MODE_DISABLED;

        if (motionManagerEnabled)
        {
            motionMode = ARMotionManager.eARMOTIONMANAGER_MOTION_MODE.ARMOTIONMANAGER_MOTION_MODE_ENABLED_HORIZONTAL_REF;    // Rotation handled with horizontal reference
        }

        motionManager.setMotionMode(motionMode);

        if (joystickView == speedJoystick)
        {
            if (!pressed)
            {
                // On release, speed and turn are sent as 0 while speedJoystickPressed is still
                // true, so the generic-controller zeroing in setSpeed and setTurnRatio does not
                // change these values.
                setSpeed(0);
                setTurnRatio(0);
            }

            speedJoystickPressed = pressed;

            if (getJumpingSumoDeviceController() != null)
            {
                // The controller receives the updated pressed state of the speed stick.
                getJumpingSumoDeviceController().userChangedScreenFlag(speedJoystickPressed);
            }
        }

        else if (joystickView == swipeJoystick)
        {
            // A press arms one swipe command and a release disarms it.
            waitingCommand = pressed;
        }
    }

    @Override
    public void onDoubleTap(ARJoystick arJoystick)
    {
        // no double tap
    }

    @Override
    public boolean shouldImplementDoubleTap()
    {
        return false;
    }

    /**
     * Applies the same neutral ratio, curve, inversion and scaling as the speed stick. For
     * example, 1.0 stays 1.0 through the curve, and with inversion on and maxSpeed 50 it sends
     * -50.
     */
    public void handleGenericMotionEventSpeed(float speed) {

        float value = getValueWithNeutralRatio(speedNeutralRatio, speed);

        boolean negative = (value < 0.0f) ? true : false;
        value = (float) Math.pow(Math.abs(value), SPEED_TRANSFORM_EXPONENT);
        if (negative)
        {
            value = -value;
        }

        if (invertSpeed)
        {
            value = -value;
        }

        value *= maxSpeed;
        setSpeed(value);
    }

    public void handleGenericMotionEventRoll(float roll) {

        // Unlike the horizon callback, the roll value is used as given, with no conversion from
        // radians, before the neutral ratio and curve are applied.
        float turnInPercent = getValueWithNeutralRatio(turnNeutralRatio, roll);

        boolean negative = (turnInPercent < 0.0f) ? true : false;
        turnInPercent = (float) Math.pow(Math.abs(turnInPercent), TURN_TRANSFORM_EXPONENT);
        if (negative)
        {
            turnInPercent = -turnInPercent;
        }

        // Set turn
        turnInPercent = maxTurn * (turnInPercent);
        setTurnRatio(turnInPercent);
    }
}
