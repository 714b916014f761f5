/*
 * Runs the magnetometer calibration screen for a fixed-wing drone, turning device notifications
 * into a small state machine that drives the buttons, the status text, three per-axis checkboxes
 * and the per-axis animations. Notifications arrive through onNotificationDictionaryChanged, which
 * reads the controller's current notification dictionary and either changes the calibration state
 * or updates the shared axis fields. It then asks for a UI refresh. updateState applies each
 * transition on the UI thread. Pressing calibrate goes through STARTING, which sends the start
 * request to the device and settles in STARTED. Once all three axis flags are set while STARTED,
 * the screen moves to FINISHED and pops back. Any flying state from the drone overrides the
 * calibration view with a landing prompt, and leaving the view while STARTED sends a cancel
 * request to the device.
 */
package com.renrinix.freeflight3.ARCalibration;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ENUM;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARColorSet;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.AutoRoundRectDrawable;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.R;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.utils.ApplicationTheme;

/**
 * Receives controller notification callbacks through the NotificationDictionaryReceiverDelegate
 * interface and handles clicks through the onClick override.
 */
public class FixedWingCalibrationFragment extends ARCalibrationFragment implements NotificationDictionaryReceiverDelegate
{
    /**
     * Tag returned by getMfcTag for the base class to identify this fragment.
     */
    public static final String CALIBRATION_FIXED_WING_MFC_TAG = "CALIBRATION_FIXED_WING_MFC_TAG";
    
    private static final String TAG = FixedWingCalibrationFragment.class.getSimpleName();
    
    /**
     * Starts at MAX, a value no transition here leads to, so the first log line reads "MAX ->
     * IDLE" and onDestroyView's STARTED check is false before any transition.
     */
    CalibrationState currentCalibrationState = CalibrationState.MAX;
    
    /**
     * Null until the first animation or idle mode, so the first startX/Y/ZAnimation guard always
     * passes; it records which axis animation is showing so repeated notifications do not restart
     * it.
     */
    private AnimationState animationState;
    
    /**
     * Container for the axis checkboxes, shown only in calibration and finished modes.
     */
    private View bottomAxes;
    
    private ARButton calibrateButton;
    private ARButton landingButton;
    
    private ARImageView xCheckbox;
    private ARImageView yCheckbox;
    private ARImageView zCheckbox;
    
    private Drawable cbCurrentDrawable;
    private Drawable cbIdleDrawable;
    private Drawable cbDoneDrawable;
    private Drawable cbErrorDrawable;
    
    /**
     * Axis the device last reported as the one to calibrate; while it is NONE or any value other
     * than X, Y or Z, updateCheckboxAndText and the animation selection do nothing.
     */
    private ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ENUM mCurrentAxis = ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ENUM.ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_NONE;
    /**
     * Per-axis done flags, filled from the calibration state notification and cleared by
     * resetCalibration; all three true while STARTED ends the calibration.
     */
    private boolean mXIsCalibrated = false;
    private boolean mYIsCalibrated = false;
    private boolean mZIsCalibrated = false;
    
    /**
     * Factory that attaches the state listener before returning the fragment, so the listener is
     * set before any lifecycle callback runs.
     */
    public static FixedWingCalibrationFragment newInstance(CalibrationFragmentStateListener calibrationFragmentStateListener)    {
        FixedWingCalibrationFragment calibrationFragment = new FixedWingCalibrationFragment();
        calibrationFragment.setCalibrationFragmentStateListener(calibrationFragmentStateListener);
        return calibrationFragment;
    }
    
    
    @Override
    public String getMfcTag()
    {
        return CALIBRATION_FIXED_WING_MFC_TAG;
    }
    
    /**
     * Broadcast action the notificationDictionaryReceiver is registered for; its payload reaches
     * onNotificationDictionaryChanged.
     */
    @Override
    public String getBroadcastActionToRegister()
    {
        return "DeviceControllerNotificationDictionaryChanged";
    }
    
    /**
     * The receiver gets this fragment as its delegate, so each matching broadcast calls
     * onNotificationDictionaryChanged here.
     */
    @Override
    protected void initBroadcastReceivers()
    {
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }
    
    /**
     * Still image of the product, also passed by stopAnimation as the image to fall back to when
     * an animation stops.
     */
    @Override
    protected int getProductDrawableId()
    {
        return R.drawable.calibration_product_090e_0000;
    }
    
    /**
     * Hook from the base class that refreshes the checkboxes and the per-axis instruction from the
     * current axis fields.
     */
    @Override
    protected void onPostAnimationStart()
    {
        updateCheckboxAndText();
    }
    
    
    /**
     * Holds one view and one drawable so that each post to the UI thread applies its own pair,
     * whatever fields change before it runs.
     */
    private class CheckboxRunnable implements Runnable
    {
        
        private ARImageView mImgView;
        private Drawable mDrawable;
        
        public CheckboxRunnable(ARImageView imgView, Drawable drawable)
        {
            mImgView = imgView;
            mDrawable = drawable;
        }
        
        @Override
        public void run()
        {
            mImgView.setImageDrawable(mDrawable);
            
        }
        
    }
    
    /**
     * Finds and styles all views before the base onCreateView runs, because the inherited
     * rootView, backButton and textView fields are used by the state methods afterwards.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Kept in the inherited rootView field; the value returned is the base class's
        // onCreateView result.
        rootView = inflater.inflate(R.layout.calibration_fixed_wing, null);
        
        backButton = (ARButton) rootView.findViewById(R.id.backbutton);
        
        bottomAxes = rootView.findViewById(R.id.bottomaxes);
        calibrateButton = (ARButton) rootView.findViewById(R.id.calibrate_button);
        landingButton = (ARButton) rootView.findViewById(R.id.landing_button);
        
        
        ARTheme arTheme = ApplicationTheme.getPilotingButtonsTheme();
        // One rounded background instance is shared by both buttons.
        Drawable buttonBg = new AutoRoundRectDrawable();
        calibrateButton.setOnClickListener(this);
        calibrateButton.setBackground(buttonBg);
        calibrateButton.setText(ARApplication.getAppContext().getString(R.string.CA000001));
        calibrateButton.setARTheme(arTheme);
        
        landingButton.setOnClickListener(this);
        landingButton.setBackground(buttonBg);
        landingButton.setText(ARApplication.getAppContext().getString(R.string.CA000004));
        landingButton.setARTheme(arTheme);
        
        xCheckbox = (ARImageView) rootView.findViewById(R.id.x_checkbox);
        yCheckbox = (ARImageView) rootView.findViewById(R.id.y_checkbox);
        zCheckbox = (ARImageView) rootView.findViewById(R.id.z_checkbox);
        
        // The four status icons are loaded once here and reused by every setCheckbox* call for all
        // three checkboxes.
        cbCurrentDrawable = ARApplication.getAppContext().getResources().getDrawable(R.drawable.common_icn_current);
        cbIdleDrawable = ARApplication.getAppContext().getResources().getDrawable(R.drawable.common_icn_idle);
        cbDoneDrawable = ARApplication.getAppContext().getResources().getDrawable(R.drawable.common_icn_done);
        cbErrorDrawable = ARApplication.getAppContext().getResources().getDrawable(R.drawable.common_icn_error);
        
        // One theme object is shared by the three checkboxes, so changing it affects all of them.
        ARTheme checkBoxArTheme = new ARTheme();
        ARColorSet normalColorSet = new ARColorSet(Color.WHITE, Color.rgb(33, 207, 148), 0);
        checkBoxArTheme.setColorSetNormal(normalColorSet);
        xCheckbox.setARTheme(checkBoxArTheme);
        xCheckbox.setInverted(true);
        // Goes through runOnUiThread, so it takes effect only when the fragment already has an
        // activity.
        setCheckboxIdle(xCheckbox);
        yCheckbox.setARTheme(checkBoxArTheme);
        yCheckbox.setInverted(true);
        setCheckboxIdle(yCheckbox);
        zCheckbox.setARTheme(checkBoxArTheme);
        zCheckbox.setInverted(true);
        setCheckboxIdle(zCheckbox);
        
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // IDLE is applied only once the views exist, because setIdleMode writes to the buttons,
        // text and axis container.
        super.onViewCreated(view, savedInstanceState);
        // start in idle mode
        updateState(CalibrationState.IDLE);
        
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        onNotificationDictionaryChanged(null);
    }
    
    @Override
    public void onDestroyView()
    {
        // Only STARTED is checked, since STARTING moves straight to STARTED within the same
        // UI-thread run; sending 0 asks the device to stop the calibration it was asked to start
        // with 1.
        super.onDestroyView();
        // abort calibration now
        if ((getActivity() != null) && (currentCalibrationState == CalibrationState.STARTED))
        {
            Log.d(TAG, "userRequestCalibration 0");
            DeviceController controller = getDeviceController();
            if (controller != null)
            {
                controller.userRequestCalibration((byte) 0);
            }
        }
    }
    
    @Override
    public void onClick(View v)
    {
        // The base handling runs first, then the view id picks calibrate or landing.
        super.onClick(v);
        
        if (v.getId() == calibrateButton.getId())
        {
            Log.d(TAG, "calibrateButton pressed");
            updateState(CalibrationState.STARTING);
        }
        else if (v.getId() == landingButton.getId())
        {
            Log.d(TAG, "landingButton pressed");
            // The cast assumes the controller provided by the activity is a
            // FixedWingDeviceController, which has the landing request.
            FixedWingDeviceController controller = (FixedWingDeviceController) getDeviceController();
            if ((getActivity() != null) && controller != null)
            {
                controller.userRequestedLanding();
            }
        }
    }
    
    /**
     * Returns null when the fragment is detached or hosted by any activity other than
     * MainARActivity, and every caller checks for that null before use.
     */
    private DeviceController getDeviceController()
    {
        DeviceController deviceController = null;
        Activity activity = getActivity();
        if (activity instanceof MainARActivity)
        {
            MainARActivity arActivity = (MainARActivity) activity;
            deviceController = arActivity.getDeviceController();
        }
        return deviceController;
    }
    
    /**
     * Central transition method: the new state is stored and its view mode applied inside a
     * UI-thread runnable, so the log line shows the request before it is applied. With no activity
     * the whole transition, state field included, is dropped.
     */
    private void updateState(final CalibrationState newState)
    {
        Log.d(TAG, currentCalibrationState + " -> " + newState);
        
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Stored before the switch so that helpers called below, such as
                    // updateCheckboxAndText and updateUIForCalibrationMode, see the new state.
                    currentCalibrationState = newState;
                    switch (currentCalibrationState)
                    {
                        case FLYING:
                            stopAnimation();
                            setFlyingMode();
                            break;
                        case LANDING:
                            stopAnimation();
                            setLandingMode();
                            break;
                        case IDLE:
                            stopAnimation();
                            setIdleMode();
                            break;
                        // Example: a tap on calibrate hides the buttons, shows the axes, clears
                        // the three flags and idle checkboxes, sends request 1 and then enters
                        // STARTED; from then on only notifications move the screen forward.
                        case STARTING:
                        {
                            // ask to calibrate now
                            stopAnimation();
                            setCalibrationMode();
                            textView.setText(R.string.CA000014);
                            resetCalibration();
                            updateUIForCalibrationMode();
                            Log.d(TAG, "userRequestCalibration 1");
                            DeviceController controller = getDeviceController();
                            if (controller != null)
                            {
                                controller.userRequestCalibration((byte) 1);
                            }
                            // Already on the UI thread, so runOnUiThread runs this nested
                            // transition at once and the state is STARTED before this case breaks.
                            updateState(CalibrationState.STARTED);
                        }
                            break;
                        // Nothing to draw on entry; the axis notifications drive the checkboxes
                        // and animations while in this state.
                        case STARTED:
                            break;
                        // The checkbox text branch is skipped here because the state is already
                        // FINISHED; setFinishedMode then writes the completion text and pops back.
                        case FINISHED:
                            stopAnimation();
                            updateCheckboxAndText();
                            setFinishedMode();
                            break;
                        // All three checkboxes show the error icon regardless of which axes had
                        // passed, and the landing button's visibility is left as it was.
                        case FAILED:
                            stopAnimation();
                            setCheckboxError(xCheckbox);
                            setCheckboxError(yCheckbox);
                            setCheckboxError(zCheckbox);
                            
                            textView.setText(R.string.CA000015);
                            
                            calibrateButton.setVisibility(View.GONE);
                            break;
                        default:
                            Log.d(TAG, "state not handled " + currentCalibrationState);
                            break;
                    }
                }
            });
        }
    }
    
    /**
     * Receives notifications about:
     * - magneto calibration state
     * - axis to calibrate
     * - calibration started
     * - flying state
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary)
    {
        DeviceController controller = getDeviceController();
        if (controller != null)
        {
            // Each of the four sections runs when the dictionary is null, as on resume, or when
            // the broadcast names its key. The values are always read from the controller's full
            // dictionary, not from the passed bundle.
            if ((dictionary == null) || (dictionary.containsKey("DeviceControllerCalibrationStateMagnetoCalibrationStateChangedNotification")))
            {
                ARBundle deviceControllerDictionary = controller.getNotificationDictionary();
                if (deviceControllerDictionary != null)
                {
                    Bundle calibStateChanged = deviceControllerDictionary.getBundle("DeviceControllerCalibrationStateMagnetoCalibrationStateChangedNotification");
                    Log.d(TAG, "calibStateChanged: " + calibStateChanged);
                    if (calibStateChanged != null)
                    {
                        // A non-zero failed byte leads straight to FAILED, and the axis flags are
                        // then left unchanged.
                        boolean failedState = (calibStateChanged.getByte("DeviceControllerCalibrationStateMagnetoCalibrationStateChangedNotificationCalibrationFailedKey") != 0);
                        Log.d(TAG, "failedState=" + failedState);
                        if (failedState)
                        {
                            updateState(CalibrationState.FAILED);
                        }
                        else
                        {
                            // Each axis byte maps non-zero to true; for example bytes 1, 0 and 0
                            // set only the X flag, and the UI refresh is posted afterwards.
                            mXIsCalibrated = (calibStateChanged.getByte("DeviceControllerCalibrationStateMagnetoCalibrationStateChangedNotificationXAxisCalibrationKey")) != 0;
                            Log.d(TAG, "mXIsCalibrated=" + mXIsCalibrated);
                            mYIsCalibrated = (calibStateChanged.getByte("DeviceControllerCalibrationStateMagnetoCalibrationStateChangedNotificationYAxisCalibrationKey")) != 0;
                            Log.d(TAG, "mYIsCalibrated=" + mYIsCalibrated);
                            mZIsCalibrated = (calibStateChanged.getByte("DeviceControllerCalibrationStateMagnetoCalibrationStateChangedNotificationZAxisCalibrationKey")) != 0;
                            Log.d(TAG, "mZIsCalibrated=" + mZIsCalibrated);
                            
                            
                            // Posted to the inherited handler so the refresh runs after the three
                            // flags have all been written.
                            mHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    updateUIForCalibrationMode();
                                }
                            });
                        }
                    }
                }
            }
            
            if ((dictionary == null) || (dictionary.containsKey("DeviceControllerCalibrationStateMagnetoCalibrationAxisToCalibrateChangedNotification")))
            {
                ARBundle deviceControllerDictionary = controller.getNotificationDictionary();
                if (deviceControllerDictionary != null)
                {
                    Bundle axisToCalibrateChangedBundle = deviceControllerDictionary.getBundle("DeviceControllerCalibrationStateMagnetoCalibrationAxisToCalibrateChangedNotification");
                    Log.d(TAG, "axisToCalibrateChangedBundle: " + axisToCalibrateChangedBundle);
                    if (axisToCalibrateChangedBundle != null)
                    {
                        // The raw int is mapped to the axis enum, and the UI refresh then picks
                        // the matching animation.
                        int axisToCalibVal = (axisToCalibrateChangedBundle.getInt("DeviceControllerCalibrationStateMagnetoCalibrationAxisToCalibrateChangedNotificationAxisKey"));
                        ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ENUM axisToCalib = ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ENUM.getFromValue(axisToCalibVal);
                        Log.d(TAG, "axisToCalib=" + axisToCalib);
                        
                        mCurrentAxis = axisToCalib;
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                updateUIForCalibrationMode();
                            }
                        });
                    }
                }
            }
            
            if ((dictionary == null) || (dictionary.containsKey("DeviceControllerCalibrationStateMagnetoCalibrationStartedChangedNotification")))
            {
                ARBundle deviceControllerDictionary = controller.getNotificationDictionary();
                if (deviceControllerDictionary != null)
                {
                    Bundle deviceControllerDictionaryBundle = deviceControllerDictionary.getBundle("DeviceControllerCalibrationStateMagnetoCalibrationStartedChangedNotification");
                    if (deviceControllerDictionaryBundle != null)
                    {
                        boolean calibrationStarted = (deviceControllerDictionaryBundle.getByte("DeviceControllerCalibrationStateMagnetoCalibrationStartedChangedNotificationStartedKey")) != 0;
                        Log.d(TAG, "calibrationStarted=" + calibrationStarted);
                        // Only a stop matters here; a start report is ignored because calibration
                        // entry is driven by the button through STARTING.
                        if (!calibrationStarted)
                        {
                            mHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // a flying or landing state set meanwhile must not be overridden
                                    if ((currentCalibrationState != CalibrationState.FLYING) && (currentCalibrationState != CalibrationState.LANDING))
                                    {
                                        updateState(CalibrationState.IDLE);
                                    }
                                }
                            });
                        }
                    }
                }
            }
            
            // Flying state takes over the screen: landing shows the landing text, and taking off,
            // flying or hovering show the landing button.
            if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification")))
            {
                ARBundle deviceControllerDictionary = controller.getNotificationDictionary();
                if (deviceControllerDictionary != null)
                {
                    Bundle flyingStateChanged = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification");
                    Log.d(TAG, "flyingStateChanged: " + flyingStateChanged);
                    if (flyingStateChanged != null)
                    {
                        int flyingStateInt = flyingStateChanged.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey");
                        
                        ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyingstatechanged = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyingStateInt);
                        Log.d(TAG, "flyingstatechanged:" + flyingstatechanged);
                        switch (flyingstatechanged)
                        {
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDING:
                                updateState(CalibrationState.LANDING);
                                break;
                            // The check leaves a calibration that is running, finished or failed
                            // untouched when the drone reports it is on the ground.
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED:
                                // back to idle once the landing has finished, or once landed from flying
                                if ((currentCalibrationState == CalibrationState.LANDING) || (currentCalibrationState == CalibrationState.FLYING))
                                {
                                    updateState(CalibrationState.IDLE);
                                }
                                break;
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_TAKINGOFF:
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_FLYING:
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_HOVERING:
                                updateState(CalibrationState.FLYING);
                                break;
                            // Any other flying state leaves the calibration state as it is.
                            default:
                                break;
                        }
                    }
                }
            }
        }
        else
        {
            // Without a controller, such as when detached, the notification is only logged.
            Log.d(TAG, "device controller is null");
        }
    }
    
    /**
     * Applies the drawable on the UI thread through CheckboxRunnable; when the fragment has no
     * activity the change is skipped.
     */
    private void setCheckbox(ARImageView imgView, Drawable drawable)
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new CheckboxRunnable(imgView, drawable));
        }
    }
    
    private void setCheckboxIdle(ARImageView imgView)
    {
        Log.d(TAG, "setCheckboxIdle");
        setCheckbox(imgView, cbIdleDrawable);
    }
    
    private void setCheckboxCurrent(ARImageView imgView)
    {
        Log.d(TAG, "setCheckboxCurrent");
        setCheckbox(imgView, cbCurrentDrawable);
    }
    
    private void setCheckboxDone(ARImageView imgView)
    {
        Log.d(TAG, "setCheckboxDone");
        setCheckbox(imgView, cbDoneDrawable);
    }
    
    private void setCheckboxError(ARImageView imgView)
    {
        Log.d(TAG, "setCheckboxError");
        setCheckbox(imgView, cbErrorDrawable);
    }
    
    /**
     * Clears the three flags and shows all checkboxes as idle, ready for a new run.
     */
    private void resetCalibration()
    {
        mXIsCalibrated = false;
        mYIsCalibrated = false;
        mZIsCalibrated = false;
        setCheckboxIdle(xCheckbox);
        setCheckboxIdle(yCheckbox);
        setCheckboxIdle(zCheckbox);
    }
    
    /**
     * The current axis shows done or current, and the other two show done or idle. Example: axis Y
     * with X done and Y, Z not done gives X done, Y current and Z idle. The axis instruction text
     * is written only while STARTED.
     */
    private void updateCheckboxAndText()
    {
        if (mCurrentAxis == ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ENUM.ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_XAXIS)
        {
            if (mXIsCalibrated)
            {
                setCheckboxDone(xCheckbox);
            }
            else
            {
                setCheckboxCurrent(xCheckbox);
            }
            if (mYIsCalibrated)
            {
                setCheckboxDone(yCheckbox);
            }
            else
            {
                setCheckboxIdle(yCheckbox);
            }
            if (mZIsCalibrated)
            {
                setCheckboxDone(zCheckbox);
            }
            else
            {
                setCheckboxIdle(zCheckbox);
            }
            if (currentCalibrationState == CalibrationState.STARTED)
            {
                textView.setText(ARApplication.getAppContext().getString(R.string.CA000009));
            }
        }
        else if (mCurrentAxis == ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ENUM.ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_YAXIS)
        {
            if (mYIsCalibrated)
            {
                setCheckboxDone(yCheckbox);
            }
            else
            {
                setCheckboxCurrent(yCheckbox);
            }
            if (mXIsCalibrated)
            {
                setCheckboxDone(xCheckbox);
            }
            else
            {
                setCheckboxIdle(xCheckbox);
            }
            if (mZIsCalibrated)
            {
                setCheckboxDone(zCheckbox);
            }
            else
            {
                setCheckboxIdle(zCheckbox);
            }
            if (currentCalibrationState == CalibrationState.STARTED)
            {
                textView.setText(ARApplication.getAppContext().getString(R.string.CA000010));
            }
        }
        else if (mCurrentAxis == ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ENUM.ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ZAXIS)
        {
            if (mZIsCalibrated)
            {
                setCheckboxDone(zCheckbox);
            }
            else
            {
                setCheckboxCurrent(zCheckbox);
            }
            if (mXIsCalibrated)
            {
                setCheckboxDone(xCheckbox);
            }
            else
            {
                setCheckboxIdle(xCheckbox);
            }
            if (mYIsCalibrated)
            {
                setCheckboxDone(yCheckbox);
            }
            else
            {
                setCheckboxIdle(yCheckbox);
            }
            if (currentCalibrationState == CalibrationState.STARTED)
            {
                textView.setText(ARApplication.getAppContext().getString(R.string.CA000011));
            }
        }
    }
    
    /**
     * Does nothing outside STARTED. It picks the animation for the current axis, each start method
     * skipping one already running, and when all three flags are true it moves to FINISHED.
     */
    private void updateUIForCalibrationMode()
    {
        Log.d(TAG, "updateUIForCalibrationMode");
        
        if (currentCalibrationState == CalibrationState.STARTED) // started
        {
            if (mCurrentAxis == ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ENUM.ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_XAXIS)
            {
                startXAnimation();
            }
            else if (mCurrentAxis == ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ENUM.ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_YAXIS)
            {
                startYAnimation();
            }
            else if (mCurrentAxis == ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ENUM.ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ZAXIS)
            {
                startZAnimation();
            }
            
            // finished when all three axes of the magneto are calibrated
            if (mXIsCalibrated && mYIsCalibrated && mZIsCalibrated)
            {
                Log.d(TAG, "mXIsCalibrated && mYIsCalibrated && mZIsCalibrated");
                updateState(CalibrationState.FINISHED);
            }
        }
    }
    
    /**
     * The calibrate button is made INVISIBLE here but GONE in the other modes, and focus moves to
     * the landing button.
     */
    private void setFlyingMode()
    {
        bottomAxes.setVisibility(View.GONE);
        textView.setText(R.string.CA000003);
        calibrateButton.setVisibility(View.INVISIBLE);
        landingButton.setVisibility(View.VISIBLE);
        landingButton.requestFocus();
    }
    
    private void setLandingMode()
    {
        bottomAxes.setVisibility(View.GONE);
        textView.setText(R.string.CA000012);
        calibrateButton.setVisibility(View.GONE);
        landingButton.setVisibility(View.GONE);
    }
    
    /**
     * Resets animationState so that the first axis animation of the next calibration is not
     * skipped by the start guards.
     */
    private void setIdleMode()
    {
        bottomAxes.setVisibility(View.GONE);
        textView.setText(R.string.CA000002);
        calibrateButton.setVisibility(View.VISIBLE);
        landingButton.setVisibility(View.GONE);
        animationState = AnimationState.IDLE;
        calibrateButton.requestFocus();
    }
    
    /**
     * Text is cleared here and then set by the STARTING case or by the axis refresh once the
     * device reports an axis.
     */
    private void setCalibrationMode()
    {
        bottomAxes.setVisibility(View.VISIBLE);
        textView.setText("");
        calibrateButton.setVisibility(View.GONE);
        landingButton.setVisibility(View.GONE);
    }
    
    /**
     * Resets animationState and leaves the screen through the inherited back handling right after
     * showing the completion text.
     */
    private void setFinishedMode()
    {
        bottomAxes.setVisibility(View.VISIBLE);
        textView.setText(R.string.CA000013);
        calibrateButton.setVisibility(View.GONE);
        landingButton.setVisibility(View.GONE);
        animationState = AnimationState.IDLE;
        
        // pop back to the parent fragment
        onBackPressed();
    }
    
    /**
     * Posts an AnimationRunnable built with true and the given drawable; stopAnimation posts one
     * with false and the product image.
     */
    private void startAnimation(int drawableId)
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new AnimationRunnable(true, drawableId));
        }
    }
    
    /**
     * The guard keeps repeated notifications for the same axis from restarting its animation; Y
     * and Z below work the same way.
     */
    private void startXAnimation()
    {
        if (animationState != AnimationState.ANIMATION_X)
        {
            Log.d(TAG, "startXAnimation");
            animationState = AnimationState.ANIMATION_X;
            
            startAnimation(getAnimXDrawable());
        }
    }
    
    private void startYAnimation()
    {
        if (animationState != AnimationState.ANIMATION_Y)
        {
            Log.d(TAG, "startYAnimation");
            animationState = AnimationState.ANIMATION_Y;
            
            startAnimation(getAnimYDrawable());
        }
    }
    
    private void startZAnimation()
    {
        if (animationState != AnimationState.ANIMATION_Z)
        {
            Log.d(TAG, "startZAnimation");
            animationState = AnimationState.ANIMATION_Z;
            
            startAnimation(getAnimZDrawable());
        }
    }
    
    /**
     * Called on entry to every handled state except STARTED, so each mode starts from the still
     * product image.
     */
    private void stopAnimation()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new AnimationRunnable(false, getProductDrawableId()));
        }
    }
    
    
    /**
     * Animation drawables for the three axes, chosen by startX/Y/ZAnimation.
     */
    private int getAnimXDrawable()
    {
        return R.drawable.evinrude_anim_x;
    }
    
    private int getAnimYDrawable()
    {
        return R.drawable.evinrude_anim_y;
    }
    
    private int getAnimZDrawable()
    {
        return R.drawable.evinrude_anim_z;
    }
    
    /**
     * IDLE is written by setIdleMode and setFinishedMode; the three ANIMATION values track which
     * axis animation was last started.
     */
    private enum AnimationState
    {
        IDLE,
        ANIMATION_X,
        ANIMATION_Y,
        ANIMATION_Z
    }
    
    
    /**
     * MAX is only the initial value of currentCalibrationState; if it were ever passed to
     * updateState it would fall to the default case and only be logged.
     */
    private enum CalibrationState
    {
        FLYING,
        LANDING,
        IDLE,
        STARTING,
        STARTED,
        FAILED,
        FINISHED,
        MAX
    }
    
}
