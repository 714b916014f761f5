/*
 * Drives a magnetometer calibration screen for a drone from user taps and device-controller
 * notifications. Button clicks and broadcast notifications both feed updateState, which runs on
 * the UI thread and picks the labels, buttons and axis panel for each CALIBRATION_STATE.
 * onNotificationDictionaryChanged reads calibration, axis, started and flying-state entries from
 * the controller's full notification dictionary and stores them in the axis flags and
 * mCurrentAxis. updateUIForCalibrationMode turns those fields into a per-axis animation, and into
 * FINISHED once all three axes are reported. Checkbox icons and animations go through the
 * activity's UI thread, and each call is skipped when no activity is attached.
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
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARColorSet;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.AutoRoundRectDrawable;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.utils.ApplicationTheme;

/**
 * Registers itself as the delegate of a NotificationDictionaryReceiver, so the notification
 * broadcasts reach onNotificationDictionaryChanged. Click handling also comes through this object,
 * because both buttons use it as their listener.
 */
public class ARDrone3CalibrationFragment extends ARCalibrationFragment implements NotificationDictionaryReceiverDelegate
{
    public static final String CALIBRATION_DRONE3_MFC_TAG = "CALIBRATION_DRONE3_MFC_TAG";

    private static final String TAG = ARDrone3CalibrationFragment.class.getSimpleName();

    /**
     * MAX is never a target of updateState; it only marks "no state yet" until onViewCreated moves
     * the screen to IDLE, and it reaches the default branch if it is ever passed in.
     */
    private enum CALIBRATION_STATE
    {
        FLYING,
        LANDING,
        IDLE,
        STARTING,
        STARTED,
        FAILED,
        FINISHED,
        MAX
    };
    
    /**
     * Remembers which axis animation is running, so repeated notifications for the same axis do
     * not restart it.
     */
    private enum ANIMATION_STATE
    {
        IDLE,
        ANIMATION_X,
        ANIMATION_Y,
        ANIMATION_Z
    }
    
    private View mBottomAxes;
    
    private ARImageView mXCheckbox;
    private ARImageView mYCheckbox;
    private ARImageView mZCheckbox;

    /**
     * Loaded once in onCreateView; the checkbox setters swap these shared instances in and out of
     * the three image views.
     */
    private Drawable mCbCurrentDrawable;
    private Drawable mCbIdleDrawable;
    private Drawable mCbDoneDrawable;
    private Drawable mCbErrorDrawable;
    
    /**
     * Fallback product, kept whenever the arguments hold no "product" entry; BEBOP_2 is the only
     * value that changes the images chosen below.
     */
    private ARDISCOVERY_PRODUCT_ENUM mProduct = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE;

    private ARButton mCalibrateButton;
    
    private ARButton mLandingButton;
    
    /**
     * Package-private and written only inside the UI-thread runnable in updateState; the other
     * code reads it to decide which notifications may change the screen.
     */
    CALIBRATION_STATE mCurrentCalibrationState = CALIBRATION_STATE.MAX;
    
    /**
     * Axis the drone last reported as being calibrated; it starts at NONE, and while it stays NONE
     * updateCheckboxAndText and updateUIForCalibrationMode change nothing.
     */
    private ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ENUM mCurrentAxis = ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ENUM.ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_NONE;
    
    /**
     * The three flags come from the drone's calibration-state notification, and resetCalibration
     * clears them when a new calibration starts; FINISHED needs all three true.
     */
    private boolean mXIsCalibrated = false;
    private boolean mYIsCalibrated = false;
    private boolean mZIsCalibrated = false;
    
    /**
     * Left null until setIdleMode or a start*Animation call assigns it; a null value never equals
     * an axis state, so the first axis animation always starts.
     */
    private ANIMATION_STATE mAnimationState;
    
    /**
     * Factory for the fragment. The product travels in the arguments bundle and is read back in
     * onCreateView, while the listener is set straight on the new instance.
     */
    public static ARDrone3CalibrationFragment newInstance(ARDISCOVERY_PRODUCT_ENUM product, CalibrationFragmentStateListener calibrationFragmentStateListener)
    {
        ARDrone3CalibrationFragment fragment = new ARDrone3CalibrationFragment();

        // Supply the product as an argument.
        Bundle args = new Bundle();
        // Stored as its int value; onCreateView turns it back into the enum with getFromValue.
        args.putInt("product", product.getValue());
        fragment.setArguments(args);
        
        // The listener is held by the fragment object itself and is not saved in the arguments
        // bundle.
        fragment.setCalibrationFragmentStateListener(calibrationFragmentStateListener);
        
        return fragment;
    }
    
    @Override
    public String getMfcTag() {
        return CALIBRATION_DRONE3_MFC_TAG;
    }

    @Override
    public String getBroadcastActionToRegister() {
        // The broadcast action name that the base class registers the receiver for; it has to
        // match the action the device controller sends.
        return "DeviceControllerNotificationDictionaryChanged";
    }

    @Override
    protected void initBroadcastReceivers() {
        // The receiver calls back into this fragment through the delegate interface.
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }
    
    @Override
    protected int getProductDrawableId()
    {
        int res;
        // BEBOP_2 gets its own still image; every other product uses the default one.
        // stopAnimation also uses this id to return to the still picture.
        if (mProduct == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2)
            res = R.drawable.calibration_product_090c_0000;
        else
            res = R.drawable.calibration_product_0901_0000;
        
        return res;
    }
    
    @Override
    protected void onPostAnimationStart()
    {
        // Base-class hook; refreshes the checkboxes and the axis text to match the fields as they
        // are now.
        updateCheckboxAndText();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        Bundle args = getArguments();
        if (args != null)
        {
            // The current default is passed as the fallback, so a missing key keeps ARDRONE
            // instead of failing.
            mProduct = ARDISCOVERY_PRODUCT_ENUM.getFromValue(args.getInt("product", mProduct.getValue()));
        }
        
        // rootView and backButton are base-class fields, filled here before super.onCreateView
        // runs so the base class can use them.
        rootView = inflater.inflate(R.layout.calibration_drone3, null);

        backButton = (ARButton)rootView.findViewById(R.id.backbutton);

        mBottomAxes = rootView.findViewById(R.id.bottomaxes);

        mCalibrateButton = (ARButton)rootView.findViewById(R.id.calibrate_button);
        mLandingButton = (ARButton)rootView.findViewById(R.id.landing_button);

        ARTheme arTheme = ApplicationTheme.getPilotingButtonsTheme();

        // A single AutoRoundRectDrawable instance is set as the background of both buttons.
        Drawable d = new AutoRoundRectDrawable();
        mCalibrateButton.setOnClickListener(this);
        mCalibrateButton.setBackground(d);
        mCalibrateButton.setText(ARApplication.getAppContext().getString(R.string.CA000001));
        mCalibrateButton.setARTheme(arTheme);
        
        mLandingButton.setOnClickListener(this);
        mLandingButton.setBackground(d);
        mLandingButton.setText(ARApplication.getAppContext().getString(R.string.CA000004));
        mLandingButton.setARTheme(arTheme);

        mXCheckbox = (ARImageView)rootView.findViewById(R.id.x_checkbox);
        mYCheckbox = (ARImageView)rootView.findViewById(R.id.y_checkbox);
        mZCheckbox = (ARImageView)rootView.findViewById(R.id.z_checkbox);
        
        // The four checkbox icons are loaded once here and shared by every later setCheckbox call.
        mCbCurrentDrawable = ARApplication.getAppContext().getResources().getDrawable(R.drawable.common_icn_current);
        mCbIdleDrawable = ARApplication.getAppContext().getResources().getDrawable(R.drawable.common_icn_idle);
        mCbDoneDrawable = ARApplication.getAppContext().getResources().getDrawable(R.drawable.common_icn_done);
        mCbErrorDrawable = ARApplication.getAppContext().getResources().getDrawable(R.drawable.common_icn_error);
        
        ARTheme theme = new ARTheme();
        final ARColorSet colorSet;
        // One white/green colour set and one theme are shared by all three inverted checkboxes.
        colorSet = new ARColorSet(Color.WHITE, Color.rgb(33, 207, 148), 0);
        theme.setColorSetNormal(colorSet);
        mXCheckbox.setARTheme(theme);
        mXCheckbox.setInverted(true);
        // setCheckbox posts through getARActivity, so this initial idle icon appears only when an
        // activity is attached at this point.
        setCheckboxIdle(mXCheckbox);

        mYCheckbox.setARTheme(theme);
        mYCheckbox.setInverted(true);
        setCheckboxIdle(mYCheckbox);

        mZCheckbox.setARTheme(theme);
        mZCheckbox.setInverted(true);
        setCheckboxIdle(mZCheckbox);
        
        // Returns whatever the base class builds from the fields set above.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
        super.onViewCreated(view, savedInstanceState);
        
        // Leaves the initial MAX state; IDLE shows the calibrate button and hides the axes panel.
        updateState(CALIBRATION_STATE.IDLE);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // A null dictionary makes the handler check every notification key, so the screen catches
        // up with the drone's current state each time the fragment resumes.
        onNotificationDictionaryChanged(null);
    }
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        
        // do not send stop calibration command if it is still not started
        if ((getActivity() != null) && (mCurrentCalibrationState == CALIBRATION_STATE.STARTED))
        {
            Log.d(TAG, "userRequestCalibration 0");
            
            // Resolves to null outside MainARActivity; the stop command is then skipped.
            DeviceController mArDrone3DeviceController = getDeviceController();
            
            // stop calibration before exiting fragment
            if (mArDrone3DeviceController != null)
            {
                // Byte 0 asks the drone to stop; the STARTING branch in updateState sends 1 to
                // start.
                mArDrone3DeviceController.userRequestCalibration((byte)0);
            }
        }
    }
    
    @Override
    public void onClick(View v) 
    {
        super.onClick(v);
        
        // Buttons are matched by view id; the base class's onClick has already run for every
        // click, the back button included.
        if (v.getId() == mCalibrateButton.getId())
        {
            Log.d(TAG, "calibrateButton pressed");
            
            // The command to the drone is sent from the STARTING branch of updateState, not here.
            updateState(CALIBRATION_STATE.STARTING);
        }
        else if (v.getId() == mLandingButton.getId())
        {
            Log.d(TAG, "landingButton pressed");

            DeviceController aDrone3DeviceController = getDeviceController();
            
            // The controller is cast to ARDrone3DeviceController, so this button needs an ARDrone3
            // controller behind MainARActivity.
            if ((getActivity() != null) && (aDrone3DeviceController != null))
            {
                ((ARDrone3DeviceController)aDrone3DeviceController).userRequestedLanding();
            }
        }
    }
    
    /**
     * Returns the controller from MainARActivity, or null when no activity is attached or it is
     * another activity; every caller checks for null.
     */
    private DeviceController getDeviceController()
    {
        Activity activity = getActivity();
        DeviceController deviceController = null;
        
        // only MainARActivity provides a device controller
        if ((activity != null) && (activity instanceof MainARActivity))
        {
            deviceController = ((MainARActivity)getActivity()).getDeviceController();
        }
        
        return deviceController;
    }
    
    /**
     * All state changes go through here. The switch runs inside runOnUiThread, so the field write
     * and the view changes happen on the UI thread; with no attached activity the change is
     * dropped and the field keeps its old value.
     */
    private void updateState(final CALIBRATION_STATE newState)
    {
        Log.d(TAG, mCurrentCalibrationState + " -> " + newState);
        
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Assigned inside the runnable rather than before it, so a change dropped for
                    // lack of an activity leaves the field untouched.
                    mCurrentCalibrationState = newState;
                    
                    switch (mCurrentCalibrationState)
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
                        // STARTING is transient: it clears the previous run, asks the drone to
                        // start and then moves straight on to STARTED.
                        case STARTING:
                            stopAnimation();
                            setCalibrationMode();
                            textView.setText(R.string.CA000014);
                            
                            // remove current checkboxes and reset current status
                            resetCalibration();
                            updateUIForCalibrationMode();
                            
                            if (getActivity() != null)
                            {
                                Log.d(TAG, "userRequestCalibration 1");
                                DeviceController mArDrone3DeviceController = getDeviceController();

                                if (mArDrone3DeviceController != null)
                                {                               
                                    // Byte 1 starts the calibration on the drone; the later axis
                                    // and state notifications then move the screen forward.
                                    mArDrone3DeviceController.userRequestCalibration((byte)1);
                                }
                            }
                            
                            // Called on the UI thread, where runOnUiThread runs the runnable at
                            // once, so the state becomes STARTED before this branch returns.
                            updateState(CALIBRATION_STATE.STARTED);
                            break;
                    
                        // From STARTED the screen is moved on by notifications: FAILED, FINISHED
                        // through updateUIForCalibrationMode, IDLE when the drone reports
                        // calibration stopped, or FLYING/LANDING from the flying state.
                        case STARTED:
                            // track status until error or success
                            break;
                            
                        case FINISHED:
                            stopAnimation();
                            updateCheckboxAndText();
                            setFinishedMode();
                            break;
                            
                        // All three checkboxes show the error icon whichever axis failed; the
                        // landing button's visibility is left as it was.
                        case FAILED:
                            stopAnimation();
                            setCheckboxError(mXCheckbox);
                            setCheckboxError(mYCheckbox);
                            setCheckboxError(mZCheckbox);
                            textView.setText(R.string.CA000015);
                            
                            mCalibrateButton.setVisibility(View.GONE);
                            break;
                            
                        default:
                            Log.d(TAG, "state not handled " + mCurrentCalibrationState);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Each of the four sections below runs when the incoming bundle is null or contains its key,
     * in this order: calibration result, axis, started flag, flying state. With a null bundle, as
     * from onResume, all four run.
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary)
    {
        // Only the keys of the received dictionary are checked; the values are read
        // from the full dictionary of the DeviceController.

        if (getActivity() != null) 
        {
            // Looked up again on each call, so a controller that becomes unavailable just logs and
            // ignores the notification.
            final DeviceController mArDrone3DeviceController = getDeviceController();
            
            if (mArDrone3DeviceController != null) 
            {
                // Check for calibration info
                if ((dictionary == null) ||
                    dictionary.containsKey("DeviceControllerCalibrationStateMagnetoCalibrationStateChangedNotification"))
                {
                    // Values are read from the controller's own dictionary, not from the broadcast
                    // bundle, so they are the latest stored values.
                    final ARBundle deviceControllerDictionary = mArDrone3DeviceController.getNotificationDictionary();
                    if (deviceControllerDictionary != null) 
                    {
                        Bundle calibStateChanged = deviceControllerDictionary.getBundle("DeviceControllerCalibrationStateMagnetoCalibrationStateChangedNotification");
                        Log.d(TAG, "calibStateChanged: " + calibStateChanged);
                        
                        if (calibStateChanged != null) {
                            // Any non-zero byte means failure; the axis flags are then left as
                            // they were and only FAILED is applied.
                            boolean failedState = calibStateChanged.getByte("DeviceControllerCalibrationStateMagnetoCalibrationStateChangedNotificationCalibrationFailedKey") != 0;
                            Log.d(TAG, "failedState="+failedState);
                            
                            // if failed state, show the error
                            if (failedState == true) {
                                updateState(CALIBRATION_STATE.FAILED);
                            } else {
                                // Each axis flag is a byte read as a boolean, non-zero being true.
                                mXIsCalibrated = calibStateChanged.getByte("DeviceControllerCalibrationStateMagnetoCalibrationStateChangedNotificationXAxisCalibrationKey") != 0;
                                Log.d(TAG, "mXIsCalibrated="+mXIsCalibrated);
                                mYIsCalibrated = calibStateChanged.getByte("DeviceControllerCalibrationStateMagnetoCalibrationStateChangedNotificationYAxisCalibrationKey") != 0;
                                Log.d(TAG, "mYIsCalibrated="+mYIsCalibrated);
                                mZIsCalibrated = calibStateChanged.getByte("DeviceControllerCalibrationStateMagnetoCalibrationStateChangedNotificationZAxisCalibrationKey") != 0;
                                Log.d(TAG, "mZIsCalibrated="+mZIsCalibrated);
                                
                                // Posted through mHandler so the animation and the FINISHED check
                                // run after the flags above are set.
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
                
                // Check for axis to calibrate
                if ((dictionary == null) ||
                    dictionary.containsKey("DeviceControllerCalibrationStateMagnetoCalibrationAxisToCalibrateChangedNotification"))
                {
                    final ARBundle deviceControllerDictionary = mArDrone3DeviceController.getNotificationDictionary();
                    if (deviceControllerDictionary != null) {
                        Bundle axisToCalibrateChangedBundle = deviceControllerDictionary.getBundle("DeviceControllerCalibrationStateMagnetoCalibrationAxisToCalibrateChangedNotification");
                        Log.d(TAG, "axisToCalibrateChangedBundle: " + axisToCalibrateChangedBundle);
                        
                        if (axisToCalibrateChangedBundle != null) {
                            // Example: a value that getFromValue maps to the Y axis makes the next
                            // UI update run startYAnimation and show the Y text.
                            int axisToCalibVal = axisToCalibrateChangedBundle.getInt("DeviceControllerCalibrationStateMagnetoCalibrationAxisToCalibrateChangedNotificationAxisKey");
                            ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ENUM axisToCalib = ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ENUM.getFromValue(
                                                                                axisToCalibVal);
                            Log.d(TAG, "axisToCalib="+axisToCalib);
                            
                            // Shared with updateCheckboxAndText and updateUIForCalibrationMode,
                            // which both branch on it.
                            mCurrentAxis = axisToCalib;
                            
                            // Re-runs the UI update for the new axis; outside STARTED that call
                            // changes nothing.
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
                
                // check for calibration started
                if ((dictionary == null) ||
                    dictionary.containsKey("DeviceControllerCalibrationStateMagnetoCalibrationStartedChangedNotification"))
                {
                    final ARBundle deviceControllerDictionary = mArDrone3DeviceController.getNotificationDictionary();
                    if (deviceControllerDictionary != null) {
                        
                        Bundle deviceControllerDictionaryBundle = deviceControllerDictionary.getBundle("DeviceControllerCalibrationStateMagnetoCalibrationStartedChangedNotification");
                        
                        if (deviceControllerDictionaryBundle != null) {
                            boolean calibrationStarted = deviceControllerDictionaryBundle.getByte("DeviceControllerCalibrationStateMagnetoCalibrationStartedChangedNotificationStartedKey") != 0;
                            Log.d(TAG, "calibrationStarted="+calibrationStarted);
                            
                            // Only a false flag has an effect; a true flag is ignored because
                            // STARTING has already moved the screen to STARTED.
                            if (!calibrationStarted) {
                                // The state is read when the runnable runs, not when the
                                // notification arrives. A false flag also returns a FINISHED or
                                // FAILED screen to IDLE.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // a flying or landing state set meanwhile must not be overridden
                                        if ((mCurrentCalibrationState != CALIBRATION_STATE.FLYING) && (mCurrentCalibrationState != CALIBRATION_STATE.LANDING)) {
                                            updateState(CALIBRATION_STATE.IDLE);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                
                // check for info relative to the drone's flying states
                if ((dictionary == null) ||
                    dictionary.containsKey("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification"))
                {
                    final ARBundle deviceControllerDictionary = mArDrone3DeviceController.getNotificationDictionary();
                    if (deviceControllerDictionary != null) {
                        Bundle flyingStateChanged = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification");
                        Log.d(TAG,"flyingStateChanged: " + flyingStateChanged);
                        
                        if (flyingStateChanged != null)
                        {
                            // get the current flying state
                            int flyingStateInt = flyingStateChanged.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey");
                            // The int from the dictionary is turned into the flying-state enum
                            // before the switch; values not listed below fall to the default
                            // branch and leave the state unchanged.
                            ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyingstatechanged = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyingStateInt);
                            Log.d(TAG, "flyingstatechanged:" + flyingstatechanged);
                            
                            switch (flyingstatechanged)
                            {
                                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED:
                                    // LANDED only returns to IDLE when the screen was showing
                                    // LANDING or FLYING. A landed report during calibration (STARTED) or
                                    // after FINISHED/FAILED must not reset it.
                                    if ((mCurrentCalibrationState == CALIBRATION_STATE.LANDING) ||
                                        (mCurrentCalibrationState == CALIBRATION_STATE.FLYING)) {
                                        updateState(CALIBRATION_STATE.IDLE);
                                    }
                                    break;
                                    
                                // Any airborne report forces FLYING from whatever state the screen
                                // is in, STARTED included.
                                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_TAKINGOFF:
                                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_FLYING:
                                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_HOVERING:
                                    updateState(CALIBRATION_STATE.FLYING);
                                    break;

                                // A landing report replaces the current screen with the landing
                                // text and hides both buttons until a LANDED report comes.
                                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDING:
                                    updateState(CALIBRATION_STATE.LANDING);
                                    break;
                                    
                                default:
                                    break;
                            }
                        }
                    }
                }
            } else {
                Log.d(TAG, "device controller is null");
            }
        } else {
            Log.d(TAG, "activity is null");
        }
    }
    
    /**
     * Carries one image view and one drawable to the UI thread; one instance is created for each
     * checkbox change.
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
     * All checkbox changes go through here; with no attached activity the change is dropped.
     */
    private void setCheckbox(ARImageView imgView, Drawable drawable)
    {
        if (getARActivity() != null)
        {
            getARActivity().runOnUiThread(new CheckboxRunnable(imgView, drawable));
        }
    }
    
    /**
     * Each of the four setters below only picks one of the shared icons and logs the call.
     */
    private void setCheckboxIdle(ARImageView imgView)
    {
        Log.d(TAG, "setCheckboxIdle");
        
        setCheckbox(imgView, mCbIdleDrawable);
    }

    private void setCheckboxCurrent(ARImageView imgView)
    {
        Log.d(TAG, "setCheckboxCurrent");
     
        setCheckbox(imgView, mCbCurrentDrawable);
    }

    private void setCheckboxDone(ARImageView imgView)
    {
        Log.d(TAG, "setCheckboxDone");
        
        setCheckbox(imgView, mCbDoneDrawable);
    }
    
    private void setCheckboxError(ARImageView imgView)
    {
        Log.d(TAG, "setCheckboxError");
        
        setCheckbox(imgView, mCbErrorDrawable);
    }

    /**
     * Clears all three flags and idles all three checkboxes; mCurrentAxis is not changed here.
     */
    private void resetCalibration()
    {
        mXIsCalibrated = false;
        mYIsCalibrated = false;
        mZIsCalibrated = false;
        
        setCheckboxIdle(mXCheckbox);
        setCheckboxIdle(mYCheckbox);
        setCheckboxIdle(mZCheckbox);
    }
    
    /**
     * The current axis shows done when calibrated and the current icon otherwise, and the other
     * two show done or idle. Example: axis Y with only X calibrated gives X done, Y current, Z
     * idle. The hint text changes only in STARTED.
     */
    private void updateCheckboxAndText()
    {
        // The three branches differ only in which checkbox counts as current and which text is
        // shown; NONE matches none of them and leaves everything as it was.
        if (mCurrentAxis == ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ENUM.ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_XAXIS) {
            if (mXIsCalibrated == true) {
                setCheckboxDone(mXCheckbox);
            }
            else {
                setCheckboxCurrent(mXCheckbox);                                
            }
            if (mYIsCalibrated == true) {
                setCheckboxDone(mYCheckbox);
            }
            else {
                setCheckboxIdle(mYCheckbox);
            }                            
            if (mZIsCalibrated == true) {
                setCheckboxDone(mZCheckbox);
            }
            else {
                setCheckboxIdle(mZCheckbox);
            }
            
            // In FINISHED the checkboxes are still refreshed but the text is left for
            // setFinishedMode.
            if (mCurrentCalibrationState == CALIBRATION_STATE.STARTED) {
                textView.setText(ARApplication.getAppContext().getString(R.string.CA000009));
            }
        }
        else if (mCurrentAxis == ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ENUM.ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_YAXIS) {
            if (mYIsCalibrated == true) {
                setCheckboxDone(mYCheckbox);
            }
            else {
                setCheckboxCurrent(mYCheckbox);                                
            }
            if (mXIsCalibrated == true) {
                setCheckboxDone(mXCheckbox);
            }
            else {
                setCheckboxIdle(mXCheckbox);
            }                            
            if (mZIsCalibrated == true) {
                setCheckboxDone(mZCheckbox);
            }
            else {
                setCheckboxIdle(mZCheckbox);
            }
            
            if (mCurrentCalibrationState == CALIBRATION_STATE.STARTED) {
                textView.setText(ARApplication.getAppContext().getString(R.string.CA000010));
            }
        }
        else if (mCurrentAxis == ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ENUM.ARCOMMANDS_COMMON_CALIBRATIONSTATE_MAGNETOCALIBRATIONAXISTOCALIBRATECHANGED_AXIS_ZAXIS) {
            if (mZIsCalibrated == true) {
                setCheckboxDone(mZCheckbox);
            }
            else {
                setCheckboxCurrent(mZCheckbox);                                
            }
            if (mXIsCalibrated == true) {
                setCheckboxDone(mXCheckbox);
            }
            else {
                setCheckboxIdle(mXCheckbox);
            }                            
            if (mYIsCalibrated == true) {
                setCheckboxDone(mYCheckbox);
            }
            else {
                setCheckboxIdle(mYCheckbox);
            }
            
            if (mCurrentCalibrationState == CALIBRATION_STATE.STARTED) {
                textView.setText(ARApplication.getAppContext().getString(R.string.CA000011));
            }
        }        
    }

    
    /**
     * Acts only in STARTED: it starts the animation for the reported axis, then moves to FINISHED
     * once all three flags are true. Example: X and Y true with Z false keeps STARTED and plays
     * the Z animation if Z is the current axis.
     */
    private void updateUIForCalibrationMode()
    {
        Log.d(TAG, "updateUIForCalibrationMode");
        
        if (mCurrentCalibrationState == CALIBRATION_STATE.STARTED)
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
            
            // if all axis are calibrated
            if ((mXIsCalibrated == true) && (mYIsCalibrated == true) && (mZIsCalibrated == true)) 
            {
                // Reached again on each later notification while the state is still STARTED, so
                // FINISHED may be requested more than once before the UI-thread state change
                // lands.
                Log.d(TAG, "mXIsCalibrated && mYIsCalibrated && mZIsCalibrated");
                updateState(CALIBRATION_STATE.FINISHED);
            }
        }
    }

    /**
     * The calibrate button is made INVISIBLE rather than GONE here, while the landing button is
     * shown and given focus.
     */
    private void setFlyingMode()
    {
        mBottomAxes.setVisibility(View.GONE);
        textView.setText(R.string.CA000003);
        mCalibrateButton.setVisibility(View.INVISIBLE);
        mLandingButton.setVisibility(View.VISIBLE);

        mLandingButton.requestFocus();
    }

    /**
     * Both buttons are hidden while landing; a later LANDED report brings back IDLE and the
     * calibrate button.
     */
    private void setLandingMode()
    {
        mBottomAxes.setVisibility(View.GONE);
        textView.setText(R.string.CA000012);
        mCalibrateButton.setVisibility(View.GONE);
        mLandingButton.setVisibility(View.GONE);
    }
    
    /**
     * Resetting mAnimationState lets the next calibration start an axis animation again, even for
     * the same axis as before.
     */
    private void setIdleMode()
    {
        mBottomAxes.setVisibility(View.GONE);
        textView.setText(R.string.CA000002);
        mCalibrateButton.setVisibility(View.VISIBLE);
        mLandingButton.setVisibility(View.GONE);
        
        mAnimationState = ANIMATION_STATE.IDLE;
        
        mCalibrateButton.requestFocus();
    }
    
    /**
     * Shows the axis panel and clears the text; the STARTING branch then sets the text at once.
     */
    private void setCalibrationMode()
    {
        mBottomAxes.setVisibility(View.VISIBLE);
        textView.setText("");
        mCalibrateButton.setVisibility(View.GONE);
        mLandingButton.setVisibility(View.GONE);
    }
    
    /**
     * Resets the animation state as in setIdleMode, then ends by calling onBackPressed right after
     * showing the finished text.
     */
    private void setFinishedMode()
    {
        mBottomAxes.setVisibility(View.VISIBLE);
        textView.setText(R.string.CA000013);
        mCalibrateButton.setVisibility(View.GONE);
        mLandingButton.setVisibility(View.GONE);
        
        mAnimationState = ANIMATION_STATE.IDLE;
        
        onBackPressed();
    }
    
    /**
     * Runs the base class's AnimationRunnable with true and the given drawable id on the UI
     * thread; skipped when no activity is attached.
     */
    private void startAnimation(int resid)
    {
        if (getARActivity() != null)
            getARActivity().runOnUiThread(new AnimationRunnable(true, resid));
    }
    
    private void startXAnimation()
    {
        // Guard against restarting: repeated X notifications while X is already playing do
        // nothing, and the Y and Z methods below follow the same pattern.
        if (mAnimationState != ANIMATION_STATE.ANIMATION_X)
        {
            Log.d(TAG, "startXAnimation");
            
            mAnimationState = ANIMATION_STATE.ANIMATION_X;
            
            startAnimation(getAnimXDrawable());
        }
    }
    
    private void startYAnimation()
    {
        if (mAnimationState != ANIMATION_STATE.ANIMATION_Y)
        {
            Log.d(TAG, "startYAnimation");

            mAnimationState = ANIMATION_STATE.ANIMATION_Y;
            
            startAnimation(getAnimYDrawable());
        }
    }
    
    private void startZAnimation()
    {
        if (mAnimationState != ANIMATION_STATE.ANIMATION_Z)
        {
            Log.d(TAG, "startZAnimation");

            mAnimationState = ANIMATION_STATE.ANIMATION_Z;
            
            startAnimation(getAnimZDrawable());
        }
    }
    
    /**
     * Passes false with the product still image from getProductDrawableId; mAnimationState is not
     * reset here.
     */
    private void stopAnimation()
    {
        if (getActivity() != null)
            getActivity().runOnUiThread(new AnimationRunnable(false, getProductDrawableId()));
    }
    
    /**
     * These three getters use the same product test as getProductDrawableId: BEBOP_2 gets its own
     * animation, every other product gets the default one.
     */
    private int getAnimXDrawable()
    {
        int res;
        if (mProduct == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2)
            res = R.drawable.milos_anim_x;
        else
            res = R.drawable.drone_anim_x;
        
        return res;
    }
    
    private int getAnimYDrawable()
    {
        int res;
        if (mProduct == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2)
            res = R.drawable.milos_anim_y;
        else
            res = R.drawable.drone_anim_y;
        
        return res;
    }
    
    private int getAnimZDrawable()
    {
        int res;
        if (mProduct == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2)
            res = R.drawable.milos_anim_z;
        else
            res = R.drawable.drone_anim_z;
        
        return res;
    }
}
