/*
 * Shows and edits the flight settings of an ARDrone3-family drone: maximum vertical speed, maximum
 * rotation speed, hull protection, banked turn, magnetometer calibration and flat trim. Device
 * state arrives as bundles in the device controller's notification dictionary.
 * onNotificationDictionaryChanged copies that state into the widgets. User edits go through
 * buttonClicked, which sends the matching request to the device controller and disables the widget
 * until the next notification re-enables it. onResume first refreshes every widget from the
 * current dictionary and then registers for the "DeviceControllerNotificationDictionaryChanged"
 * local broadcast; onPause unregisters it.
 */
package com.renrinix.freeflight3.settings.ardrone3;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARCircularSlider;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.ARCalibration.ARCalibrationDialog;
import com.renrinix.freeflight3.ARCalibration.ARDrone3CalibrationFragment;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.MultiFragmentController;
import com.renrinix.freeflight3.utils.ThemeUtils;

/**
 * Settings page fragment that also acts as the delegate of its notification receiver and as the
 * touch listener for both sliders.
 */
public class ARDrone3FlightSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate, ARSettingsPageInterface,
                                                                      View.OnTouchListener

{
    private static final String TAG = "ARDrone3FlightSettingsPage";
    
    /** Filters */
    
    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    
    /** UI */
    
    private ARCircularSlider maxVerticalSpeedSlider;
    /**
     * Like the vertical speed slider, it stays disabled until a notification supplies its min, max
     * and current values.
     */
    private ARCircularSlider maxRotationSpeedSlider;
    /**
     * Hidden entirely for Bebop 2 by removeHullFromSettings, so it is then never updated visibly
     * even if a hull notification arrives.
     */
    private ARCheckBox hullProtectionCheckBox;
    /**
     * Unlike the hull checkbox, it is made VISIBLE again by every banked-turn notification.
     */
    private ARCheckBox bankedTurnCheckBox;
    private ARButton calibrateButton;
    /**
     * Enabled only by a flat-trim notification or by a flying state of LANDED or EMERGENCY, and
     * disabled by TAKINGOFF, FLYING or HOVERING.
     */
    private ARButton flatTrimButton;
    /**
     * Holds the most recently shown dialog so that a new dialog or opening the calibration
     * fragment can dismiss it first.
     */
    private ARCalibrationDialog arCalibrationDialog;
    
    /**
     * Defaults to ARDRONE when the fragment has no arguments or no "product" entry; it decides
     * whether the hull row is shown and is passed on to the calibration fragment.
     */
    private ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE;
    
    /**
     * Inflates the layout and sets up each widget with its title, images and listeners before any
     * device state is known. Every control except the calibrate button starts disabled, and the
     * notification handler enables each one once its state has arrived.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.ardrone3speedsettingspage, container, false);
        final ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();

        Bundle args = getArguments();
        if (args != null)
        {
            // The current default is passed as the fallback, so a missing "product" key leaves the
            // field unchanged.
            product = ARDISCOVERY_PRODUCT_ENUM.getFromValue(args.getInt("product", product.getValue()));
        }
        
        maxVerticalSpeedSlider = (ARCircularSlider)view.findViewById(R.id.bdss_maxverticalspeedslider);
        maxRotationSpeedSlider = (ARCircularSlider)view.findViewById(R.id.bdss_maxrotationspeedslider);
        hullProtectionCheckBox = (ARCheckBox)view.findViewById(R.id.bdss_hullprotectioncheckbox);
        bankedTurnCheckBox = (ARCheckBox)view.findViewById(R.id.bdss_banked_turn);
        calibrateButton = (ARButton)view.findViewById(R.id.bdss_calibratebutton);
        flatTrimButton = (ARButton)view.findViewById(R.id.bdss_flattrimbutton);
        
        final Resources res = getResources();
        maxVerticalSpeedSlider.setTitle(res.getString(R.string.PI002001).toUpperCase());
        // The slider stays disabled until a notification gives it a range; until then it cannot
        // send a value built on its initial bounds.
        maxVerticalSpeedSlider.setEnabled(false);
        maxRotationSpeedSlider.setTitle(res.getString(R.string.PI002002).toUpperCase());
        maxRotationSpeedSlider.setEnabled(false);
        hullProtectionCheckBox.setText(res.getString(R.string.PI002003).toUpperCase());
        hullProtectionCheckBox.setCheckedImage(res.getDrawable(R.drawable.common_icn_switch_on));
        hullProtectionCheckBox.setUncheckedImage(res.getDrawable(R.drawable.common_icn_switch_off));
        hullProtectionCheckBox.setEnabled(false);
        bankedTurnCheckBox.setText(res.getString(R.string.PI001019).toUpperCase());
        bankedTurnCheckBox.setCheckedImage(res.getDrawable(R.drawable.common_icn_switch_on));
        bankedTurnCheckBox.setUncheckedImage(res.getDrawable(R.drawable.common_icn_switch_off));
        bankedTurnCheckBox.setEnabled(false);
        calibrateButton.setText(res.getString(R.string.CA000001).toUpperCase());
        calibrateButton.setBackground(res.getDrawable(R.drawable.common_icn_switch_off));
        // Calibration needs no device state, so this is the only control enabled from the start.
        calibrateButton.setEnabled(true);
        calibrateButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                showCalibrationFragment();
            }
        });
        flatTrimButton.setText(res.getString(R.string.PI001017).toUpperCase());
        flatTrimButton.setBackground(res.getDrawable(R.drawable.common_icn_switch_off));
        // Starts disabled because flat trim should only be offered once the drone reports a
        // flat-trim or landed/emergency state.
        flatTrimButton.setEnabled(false);
        flatTrimButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                buttonClicked(v);
            }
        });
        
        // Only refreshes the displayed label while the slider moves; the value is sent to the
        // drone on touch release or when edition ends.
        maxVerticalSpeedSlider.setOnValueChangeListener(new ARCircularSlider.OnValueChangeListener() {
            
            @Override
            public void onValueChange(ARCircularSlider view, float currentValue) {
                valueChanged(view);
            }
        });
        
        // onTouch sends the current value on ACTION_UP, in addition to the onEditionEnd path
        // below.
        maxVerticalSpeedSlider.setOnTouchListener(this);
        
        maxVerticalSpeedSlider.setOnEditionListener(new ARCircularSlider.OnEditionListener() {
            
            @Override
            public void onEditionStart(ARCircularSlider view) {}
            
            @Override
            public void onEditionEnd(ARCircularSlider view) {
                buttonClicked(view);
            }
        });
        // A step of 0.1 matches the one-decimal "m/s" label produced in valueChanged.
        maxVerticalSpeedSlider.setKeyIncrementStep(0.1f);
        
        maxRotationSpeedSlider.setOnValueChangeListener(new ARCircularSlider.OnValueChangeListener() {
            
            @Override
            public void onValueChange(ARCircularSlider view, float currentValue) {
                valueChanged(view);
            }
        });
        // A whole-degree step matches the integer "°/s" label, which truncates the float value.
        maxRotationSpeedSlider.setKeyIncrementStep(1);
        
        maxRotationSpeedSlider.setOnTouchListener(this);
        
        maxRotationSpeedSlider.setOnEditionListener(new ARCircularSlider.OnEditionListener() {
            
            @Override
            public void onEditionStart(ARCircularSlider view) {}
            
            @Override
            public void onEditionEnd(ARCircularSlider view) {
                buttonClicked(view);
            }
        });
        
        hullProtectionCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checkbox field is passed rather than v, so buttonClicked's identity
                // comparison selects the hull branch.
                buttonClicked (hullProtectionCheckBox);
            }
        });
        
        bankedTurnCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                buttonClicked (bankedTurnCheckBox);
            }
        });

        // Bebop 2 hides the hull protection row and recenters the calibrate button.
        if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2)
        {
            removeHullFromSettings();
        }
        
        loadLocalSettings();
        // The receiver is only created here; it is registered in onResume and unregistered in
        // onPause, so no broadcasts are handled while the page is paused.
        initBroadcastReceivers();
        ARTheme.recursivelyApplyARTheme(view, theme, ThemeUtils.getSettingsThemeApplicator());
        FontUtils.applyFont(getActivity(), view);
        
        // Applied after the recursive theming so these two buttons end up with the settings theme
        // itself, whatever the applicator set on them.
        calibrateButton.setARTheme(theme);
        flatTrimButton.setARTheme(theme);
        
        return view;
    }
    
    /**
     * Calling the handler with null forces every section to read the current device dictionary.
     * Controls therefore catch up on state that changed while the page was paused. Null also stops
     * the calibration dialog from popping up on resume. The refresh runs before registering, so
     * the first full pass is not interleaved with broadcast-driven updates.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        
        onNotificationDictionaryChanged(null);
        registerReceivers();
    }
    
    @Override
    public void onPause()
    {
        // Unregistering before super.onPause stops callbacks from reaching the page while it is
        // going away.
        unregisterReceivers();
        super.onPause();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public boolean settingsViewPagerShouldDisplayResetButton()
    {
        return true;
    }
    
    private void initBroadcastReceivers ()
    {
        notificationDictionaryReceiver = new NotificationDictionaryReceiver (this);
    }
    
    private void registerReceivers ()
    {
        // The same LocalBroadcastManager instance must be used here and in unregisterReceivers for
        // the unregister to match.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }
    
    private void unregisterReceivers ()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);
    }
    
    private void loadLocalSettings ()
    {
        
    }
    
    /**
     * The dictionary argument is used only as a set of keys naming what changed; values are always
     * read from the device controller's own notification dictionary. A null argument means
     * "refresh everything". Work on widget properties is sent to the UI thread with runOnUiThread
     * or View.post, because the caller's thread is not guaranteed. Nothing happens if the fragment
     * is detached or no device controller exists.
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary)
    {
        final Activity activity = getActivity();
        
        if (activity != null)
        {
            // The hosting activity is cast to MainARActivity and the controller to
            // ARDrone3DeviceController, so this page assumes both types.
            final ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity)activity).getDeviceController();
            if (deviceController != null)
            {
                final ARBundle deviceControllerDictionary = deviceController.getNotificationDictionary();
                
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotification"))
                {
                    final Bundle notificationBundle = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotification");
                    // A key may be named in the change set without a bundle being stored yet; such
                    // a section is skipped.
                    if (notificationBundle != null)
                    {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                float minValue = notificationBundle.getFloat("ARDrone3DeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotificationMinKey");
                                // Minimum and maximum are applied before the current value so the
                                // value is set against the range just received, not the previous
                                // one.
                                maxVerticalSpeedSlider.setMinimumValue(minValue);
                                float maxValue = notificationBundle.getFloat("ARDrone3DeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotificationMaxKey");
                                maxVerticalSpeedSlider.setMaximumValue(maxValue);
                                float currentValue = notificationBundle.getFloat("ARDrone3DeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotificationCurrentKey");
                                maxVerticalSpeedSlider.setValue(currentValue);
                                // Enabling here re-arms the slider after buttonClicked disabled
                                // it, so a sent value is editable again once the drone echoes it.
                                maxVerticalSpeedSlider.setEnabled(true);
                            }
                        });
                    }
                }
                
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotification"))
                {
                    final Bundle notificationBundle = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotification");
                    if (notificationBundle != null)
                    {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                float minValue = notificationBundle.getFloat("ARDrone3DeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotificationMinKey");
                                maxRotationSpeedSlider.setMinimumValue(minValue);
                                float maxValue = notificationBundle.getFloat("ARDrone3DeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotificationMaxKey");
                                maxRotationSpeedSlider.setMaximumValue(maxValue);
                                float currentValue = notificationBundle.getFloat("ARDrone3DeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotificationCurrentKey");
                                maxRotationSpeedSlider.setValue(currentValue);
                                maxRotationSpeedSlider.setEnabled(true);
                            }
                        });
                    }
                }
                
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerSpeedSettingsStateHullProtectionChangedNotification"))
                {
                    final Bundle notificationBundle = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerSpeedSettingsStateHullProtectionChangedNotification");
                    if (notificationBundle != null)
                    {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any non-zero byte counts as present.
                                boolean hullProtectionPresent = (notificationBundle.getByte("ARDrone3DeviceControllerSpeedSettingsStateHullProtectionChangedNotificationPresentKey") != 0);
                                hullProtectionCheckBox.setChecked(hullProtectionPresent);
                                hullProtectionCheckBox.setEnabled(true);
                            }
                        });
                    }
                }
                
                if (dictionary == null || dictionary.containsKey("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotification"))
                {
                    final Bundle notificationBundle = deviceControllerDictionary.getBundle("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotification");
                    if (notificationBundle != null)
                    {
                        // The byte is read outside a Runnable because only the dialog display
                        // needs the UI thread, and showCalibrationDialog switches to it itself.
                        boolean calibrationRequired = notificationBundle.getByte("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotificationRequiredKey") != 0;
                        if (dictionary != null && calibrationRequired)// showing the compass calibration dialog only when the notification dictionary is not null (prevent to launch it at the app opening)
                        {
                            showCalibrationDialog();
                        }
                    }
                }
                
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerPilotingStateFlatTrimChangedNotification"))
                {
                    final Bundle notificationBundle = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerPilotingStateFlatTrimChangedNotification");
                    if (notificationBundle != null)
                    {
                        // The button is enabled whenever a flat-trim bundle exists, which
                        // re-enables it after buttonClicked disabled it for a flat trim request.
                        setFlatTrimButtonEnabled(true);
                    }
                }
                
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification"))
                {
                    final Bundle notificationBundle = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification");
                    if (notificationBundle != null)
                    {
                        // When the key is absent the fallback is the MAX value, which matches no
                        // case below, so the button state is left as it was.
                        int flyStateInt = notificationBundle.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey", 
                                                                    ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX.getValue());
                        ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyStateInt);
                        switch (flyState)
                        {
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED:
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY:
                                // Flat trim is only offered while the drone is on the ground or in
                                // emergency.
                                setFlatTrimButtonEnabled(true);
                                break;
                                
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_TAKINGOFF:
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_FLYING:
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_HOVERING:
                                setFlatTrimButtonEnabled(false);
                                break;
                                
                            // Other states, such as landing, leave the flat trim button as it was.
                            default:
                                break;
                        }
                    }
                }
                
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerPilotingSettingsStateBankedTurnChangedNotification"))
                {
                    final Bundle notificationBundle = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerPilotingSettingsStateBankedTurnChangedNotification");
                    if (notificationBundle != null)
                    {
                        // Unlike hull protection, only a byte equal to 1 means enabled; a missing
                        // key falls back to 0 and leaves the box unchecked. For example, a stored
                        // byte of 2 gives unchecked here, whereas the hull check would treat 2 as
                        // present.
                        final boolean bankedTurnState = (notificationBundle.getByte("ARDrone3DeviceControllerPilotingSettingsStateBankedTurnChangedNotificationStateKey", (byte)0).byteValue() == (byte)1);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bankedTurnCheckBox.setVisibility (View.VISIBLE);
                                bankedTurnCheckBox.setEnabled(true);
                                bankedTurnCheckBox.setChecked(bankedTurnState);
                            }
                        });
                    }
                }
                
            }
        }
    }
    
    /**
     * Does nothing if the fragment is detached or the activity is finishing, since a dialog cannot
     * be shown on a finishing activity.
     */
    private void showCalibrationDialog()
    {
        final Activity activity = getActivity();
        if(activity != null && !activity.isFinishing())
        {
            activity.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    
                    // Dismissing any earlier dialog first keeps a single calibration dialog on
                    // screen when several calibration-required notifications arrive.
                    hideCalibrationDialog();
                    
                    arCalibrationDialog = new ARCalibrationDialog(activity);
                    arCalibrationDialog.displayDialog(getString(R.string.PI130001), 
                            getString(R.string.PI130000), 
                            getString(R.string.UT000000).toUpperCase(), 
                            new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // The dialog's button opens the full calibration screen, which also
                            // dismisses this dialog.
                            showCalibrationFragment();
                        }
                    });
                }
            });
        }
    }
    
    private void hideCalibrationDialog()
    {
        if ( arCalibrationDialog != null && arCalibrationDialog.isShowing() )
        {
            arCalibrationDialog.dismiss();
        }
    }
    
    /**
     * Posting to the button's message queue applies the change on the UI thread, so the
     * notification handler can call this from any thread.
     */
    public void setFlatTrimButtonEnabled (final boolean enabled)
    {
        flatTrimButton.post(new Runnable() {
            @Override
            public void run() {
                flatTrimButton.setEnabled(enabled);
            }
        });
    }
    
    /**
     * Only updates the label text. For example, 1.25 m/s is formatted with one decimal, and 87.9
     * °/s is cast to int and shows as 87. String.format uses the default locale, so the decimal
     * separator follows the device settings.
     */
    private void valueChanged(View view)
    {
        if (view == maxVerticalSpeedSlider)
        {
            maxVerticalSpeedSlider.setDisplayValue(String.format("%1.1f m/s", maxVerticalSpeedSlider.getCurrentValue()));
        }
        else if (view == maxRotationSpeedSlider)
        {
            maxRotationSpeedSlider.setDisplayValue(String.format("%d °/s", (int)maxRotationSpeedSlider.getCurrentValue()));
        }
    }
    
    /**
     * Sends the widget's current value to the drone through the device controller, using reference
     * comparison to pick the request. After sending it disables the view so no further edits go
     * out until a notification re-enables it. If there is no activity or no controller, nothing is
     * sent and the view stays enabled.
     */
    private void buttonClicked (View view)
    {
        MainARActivity activity = (MainARActivity) getActivity();
        if (activity != null)
        {
            ARDrone3DeviceController deviceController = (ARDrone3DeviceController) activity.getDeviceController();
            if (deviceController != null)
            {
                if (view == maxVerticalSpeedSlider)
                {
                    deviceController.userRequestedSpeedSettingsMaxVerticalSpeed(maxVerticalSpeedSlider.getCurrentValue());
                }
                else if (view == maxRotationSpeedSlider)
                {
                    deviceController.userRequestedSpeedSettingsMaxRotationSpeed(maxRotationSpeedSlider.getCurrentValue());
                }
                else if (view == hullProtectionCheckBox)
                {
                    deviceController.userRequestedSpeedSettingsHullProtection(hullProtectionCheckBox.isChecked());
                }
                else if (view == bankedTurnCheckBox)
                {
                    deviceController.userRequestedPilotingSettingsBankedTurn(bankedTurnCheckBox.isChecked());
                }
                else if (view == flatTrimButton)
                {
                    deviceController.userRequestedFlatTrim();
                }
                
                // Runs for any view reaching this point, even one matching none of the branches
                // above.
                view.setEnabled(false);
            }
        }
    }

    /**
     * Opens the calibration fragment inside the center MultiFragmentController, tagged
     * "CALIBRATION_DRONE3_MFC_TAG", after dismissing any pending calibration dialog. The center
     * fragment is cast without a check, so it must be a MultiFragmentController.
     */
    private void showCalibrationFragment() {

        hideCalibrationDialog();
        if (getARActivity() != null)
        {
            final MultiFragmentController centerFragment = (MultiFragmentController)getARActivity().getCenterFragment();
            centerFragment.insertFragment(ARDrone3CalibrationFragment.newInstance(product, null), "CALIBRATION_DRONE3_MFC_TAG");
        }
    }

    /**
     * Fires a send on finger release for each slider this listener is attached to.
     */
    @Override
    public boolean onTouch (View v, MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_UP)
        {
            buttonClicked(v);
        }

        // Returning false leaves the event unconsumed, so the slider still handles the touch and
        // keeps its own dragging behaviour.
        return false;
    }

    /**
     * Used only for Bebop 2. The hull checkbox is set to GONE and the calibrate button is re-laid
     * out centered in its parent, to fill the space the hidden row leaves.
     */
    private void removeHullFromSettings()
    {
        hullProtectionCheckBox.setVisibility(View.GONE);

        ViewGroup.LayoutParams layoutParams = calibrateButton.getLayoutParams();
        if (layoutParams instanceof RelativeLayout.LayoutParams)
        {
            // A new RelativeLayout.LayoutParams is built from the old ones and given
            // CENTER_IN_PARENT; the type check skips this when the button's parent uses another
            // layout type.
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(layoutParams);
            relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            calibrateButton.setLayoutParams(relativeLayoutParams);
        }
    }
}
