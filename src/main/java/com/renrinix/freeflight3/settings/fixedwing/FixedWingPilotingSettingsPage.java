/*
 * Settings page for a fixed-wing drone with a max-tilt slider, a left-handed switch, a calibrate
 * button and a flat-trim button. Local choices live in the "FIXED_WING_SHARED_PREFERENCES_KEY"
 * shared preferences, which the page both writes and watches so the switch follows changes made
 * elsewhere, such as a reset. Drone-side values come from the device controller's notification
 * dictionary. onResume reads all of it by passing null, and while the page is resumed a local
 * broadcast receiver calls onNotificationDictionaryChanged again with only the keys that changed.
 * User actions go through buttonClicked to the controller; the slider and flat-trim button stay
 * disabled after a request until a later notification enables them again.
 */
package com.renrinix.freeflight3.settings.fixedwing;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARCircularSlider;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.ARCalibration.ARCalibrationDialog;
import com.renrinix.freeflight3.ARCalibration.FixedWingCalibrationFragment;
import com.renrinix.freeflight3.device.fixedwing.FixedWingHUD;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.MultiFragmentController;
import com.renrinix.freeflight3.utils.ThemeUtils;

/**
 * Acts as its own segment, touch and notification delegate, so these callbacks all arrive here and
 * are routed by which view or key triggered them.
 */
public class FixedWingPilotingSettingsPage extends ARFragment implements ARSegmentedControl.OnSegmentItemCheckedChangeListener, NotificationDictionaryReceiverDelegate, ARSettingsPageInterface, View.OnTouchListener {
    private static final String TAG = FixedWingPilotingSettingsPage.class.getSimpleName();

    /**
     * Starts disabled and is enabled only once a max-tilt notification supplies its range; its
     * value is sent to the drone when the finger lifts or editing ends, not on every change.
     */
    private ARCircularSlider maxAngleSlider;
    /**
     * Mirrors FIXED_WING_PILOTING_LEFTHANDNESS_KEY: it is set from preferences in
     * loadLocalSettings and written back in buttonClicked.
     */
    public ARCheckBox leftHandedCheckBox;

    /**
     * Keeps the last dialog shown so hideCalibrationDialog can dismiss it before a new one is
     * created or the calibration fragment opens.
     */
    private ARCalibrationDialog calibrationDialog;

    /**
     * Created in onCreateView but registered only between onResume and onPause, so notifications
     * reach this page only while it is resumed.
     */
    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    /**
     * May be null, in which case the change callbacks are skipped; the page manager sets it
     * through setListener.
     */
    private FixedWingPilotingSettingsListener listener;

    private ARButton calibrateButton;
    private ARButton flatTrimButton;
    private ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE;

    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly, and so
     * onDestroyView can unregister this same instance. Only the two keys this page uses trigger a
     * reload.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("FIXED_WING_PILOTING_TYPE_KEY") || key.equals("FIXED_WING_PILOTING_LEFTHANDNESS_KEY")) {
                loadLocalSettings();
            }
        }
    };

    /**
     * As ordinals, ACE is 0, NORMAL 1, JOYPAD 2 and MAX 3.
     */
    public enum eFIXED_WING_PILOTING_CONTROLLER_TYPE {
        FIXED_WING_PILOTING_CONTROLLER_TYPE_ACE,
        FIXED_WING_PILOTING_CONTROLLER_TYPE_NORMAL,
        FIXED_WING_PILOTING_CONTROLLER_TYPE_JOYPAD,
        FIXED_WING_PILOTING_CONTROLLER_TYPE_MAX,
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The layout root must be a LinearLayout, or this cast throws.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fixedwingpilotingsettingspage, container, false);

        ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();
        view.setBackgroundColor(Color.TRANSPARENT);

        maxAngleSlider = (ARCircularSlider) view.findViewById(R.id.bdps_maxangleslider);

        leftHandedCheckBox = (ARCheckBox) view.findViewById(R.id.bdps_lefthandedcheckbox);

        maxAngleSlider.setTitle(getResources().getString(R.string.PI001002).toUpperCase());
        // Kept disabled until a max-tilt notification gives it a valid range.
        maxAngleSlider.setEnabled(false);

        leftHandedCheckBox.setText(getResources().getString(R.string.PI001005).toUpperCase());
        leftHandedCheckBox.setCheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_on));
        leftHandedCheckBox.setUncheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_off));

        ARTheme.recursivelyApplyARTheme(view, ApplicationTheme.settingsTheme());

        // Calibrate Button
        calibrateButton = (ARButton) view.findViewById(R.id.bdss_calibratebutton);
        calibrateButton.setText(getResources().getString(R.string.CA000001).toUpperCase());
        calibrateButton.setBackground(getResources().getDrawable(R.drawable.common_icn_switch_off));
        calibrateButton.setEnabled(true);
        calibrateButton.setOnClickListener(new OnClickListener() {
            // called when the button is clicked
            @Override
            public void onClick(View v) {
                // show the calibration view
                showCalibrationFragment();
            }
        });

        // Flat Trim Button
        flatTrimButton = (ARButton) view.findViewById(R.id.bdss_flattrimbutton);
        flatTrimButton.setText(getResources().getString(R.string.PI001017).toUpperCase());
        flatTrimButton.setBackground(getResources().getDrawable(R.drawable.common_icn_switch_off));
        // Enabled later by a flat-trim notification or a landed or emergency flying state.
        flatTrimButton.setEnabled(false);
        flatTrimButton.setOnClickListener(new OnClickListener() {
            // called when the button is clicked
            @Override
            public void onClick(View v) {
                buttonClicked(v);
            }
        });

        // A value change only refreshes the degree label; the value is sent to the drone through
        // onTouch or onEditionEnd.
        maxAngleSlider.setOnValueChangeListener(new ARCircularSlider.OnValueChangeListener() {
            @Override
            public void onValueChange(ARCircularSlider view, float currentValue) {
                Log.d(TAG, "click on max angle slider");
                valueChanged(view);
            }});
        // On ACTION_UP, onTouch passes the slider to buttonClicked, which sends the max tilt.
        maxAngleSlider.setOnTouchListener(this);
        maxAngleSlider.setOnEditionListener(new ARCircularSlider.OnEditionListener() {
            @Override
            public void onEditionStart(ARCircularSlider view) {
            }

            @Override
            public void onEditionEnd(ARCircularSlider view) {
                buttonClicked(view);
            }
        });
        // Steps of one degree match the whole-degree label written by valueChanged.
        maxAngleSlider.setKeyIncrementStep(1.f);

        leftHandedCheckBox.setOnClickListener(new OnClickListener() {
            // called when the button is clicked
            @Override
            public void onClick(View v) {
                buttonClicked(v);
            }
        });

        // Sets the switch from stored preferences before the change listener is registered, so the
        // first state does not depend on a change event.
        loadLocalSettings();

        SharedPreferences preferences = getActivity().getSharedPreferences("FIXED_WING_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

        // Only creates the receiver; onResume registers it.
        initBroadcastReceivers();

        // This theme is applied after the general settings theme from above, using the
        // settings-specific applicator.
        ARTheme.recursivelyApplyARTheme(view, theme, ThemeUtils.getSettingsThemeApplicator());

        FontUtils.applyFont(getActivity(), view);
        calibrateButton.setARTheme(theme);
        flatTrimButton.setARTheme(theme);

        return view;
    }

    @Override
    public boolean settingsViewPagerShouldDisplayResetButton() {
        // The reset button ends up in the page manager's resetSettings, whose preference writes
        // reach this page through the change listener.
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Null means a full refresh: every section is read from the controller's whole dictionary,
        // but the calibration dialog is not shown.
        onNotificationDictionaryChanged(null);

        // Registered after the full refresh so later broadcasts only carry changes.
        registerReceivers();
    }

    @Override
    public void onPause(){
        // Unregistered before super.onPause so no notification is handled while the page is
        // paused.
        unregisterReceivers();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SharedPreferences preferences = getActivity().getSharedPreferences("FIXED_WING_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Pairs with the registration in onCreateView, tying the preference listener to the view's
        // lifetime.
        preferences.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //region LifeCycle
    //region broadcast receivers init/register/unregister
    private void initBroadcastReceivers() {
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }
    //endregion broadcast receivers init/register/unregister

    private void registerReceivers()
    {
        // The same application-context instance is used for registering and unregistering.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);
    }
    //endregion LifeCycle

    //region Delegates / TargetActions
    private void loadLocalSettings(){
        int pilotingTypeCurrentIndex;
        boolean leftHanded;

        // preferences
        SharedPreferences preferences = getActivity().getSharedPreferences("FIXED_WING_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        pilotingTypeCurrentIndex = preferences.getInt("FIXED_WING_PILOTING_TYPE_KEY", FixedWingHUD.FIXED_WING_PILOTING_DEFAULT_TYPE.ordinal());
        // Defaults to right-handed (false) when the key has never been written.
        leftHanded = preferences.getBoolean("FIXED_WING_PILOTING_LEFTHANDNESS_KEY", false);

        // update interface
        leftHandedCheckBox.setChecked(leftHanded);
    }

    @Override
    public void onNotificationDictionaryChanged(final android.os.Bundle dictionary) {
        // getActivity is null once the fragment is detached; the whole update is then skipped.
        final Activity activity = (Activity) getActivity();
        if (activity != null)
        {
            // Work happens only for a full refresh or when the change carries at least one of the
            // four keys handled below.
            if ((dictionary == null) || dictionary.containsKey("ARDrone3DeviceControllerPilotingSettingsStateMaxTiltChangedNotification")
                    || dictionary.containsKey("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotification")
                    || dictionary.containsKey("ARDrone3DeviceControllerPilotingStateFlatTrimChangedNotification")
                    || dictionary.containsKey("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification"))
            {
                // Assumes the host is MainARActivity and its controller is a
                // FixedWingDeviceController; a null controller skips every section.
                FixedWingDeviceController deviceController = (FixedWingDeviceController) ((MainARActivity)activity).getDeviceController();
                if (deviceController != null)
                {
                    ARBundle deviceControllerDictionary = deviceController.getNotificationDictionary();

                    // Max angle
                    Bundle notificationBundle = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerPilotingSettingsStateMaxTiltChangedNotification");
                    // Updates the slider only if the controller has a max-tilt bundle and the
                    // refresh is full or this key changed.
                    if ((notificationBundle != null) && ((dictionary == null) || dictionary.containsKey("ARDrone3DeviceControllerPilotingSettingsStateMaxTiltChangedNotification")))
                    {
                        // Bundle.getFloat returns 0 for a missing key, so an incomplete bundle
                        // yields a range of 0.
                        final float minValue = notificationBundle.getFloat("ARDrone3DeviceControllerPilotingSettingsStateMaxTiltChangedNotificationMinKey");
                        final float maxValue = notificationBundle.getFloat("ARDrone3DeviceControllerPilotingSettingsStateMaxTiltChangedNotificationMaxKey");
                        final float currentValue = notificationBundle.getFloat("ARDrone3DeviceControllerPilotingSettingsStateMaxTiltChangedNotificationCurrentKey");

                        // Range is set before the value so, for example, min 5, max 35 and current
                        // 20 put the value inside the new bounds; enabling it undoes the disable
                        // done in buttonClicked.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                maxAngleSlider.setMinimumValue(minValue);
                                maxAngleSlider.setMaximumValue(maxValue);
                                maxAngleSlider.setValue(currentValue);
                                maxAngleSlider.setEnabled(true);
                            }
                        });
                    }

                    if ((dictionary == null) || dictionary.containsKey("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotification"))
                    {
                        boolean shouldCalibrate;

                        // Should calibrate
                        notificationBundle = deviceControllerDictionary.getBundle("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotification");
                        if (notificationBundle != null)
                        {
                            // Any non-zero byte means calibration is required.
                            shouldCalibrate = (notificationBundle.getByte("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotificationRequiredKey") != 0);

                            if ((dictionary != null) && shouldCalibrate)
                            {
                                // Display Calibration dialog only when dictionary is not null
                                // Otherwise this would be displayed at each Piloting page
                                showCalibrationDialog();
                            }
                        }
                    }

                    // Flat trim
                    if ((dictionary == null) || dictionary.containsKey("ARDrone3DeviceControllerPilotingStateFlatTrimChangedNotification"))
                    {
                        notificationBundle = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerPilotingStateFlatTrimChangedNotification");
                        if (notificationBundle != null)
                        {
                            // The mere presence of a flat-trim notification enables the button
                            // again after buttonClicked disabled it.
                            setFlatTrimButtonEnabled(true);
                        }
                    }

                    // Flying State
                    if ((dictionary == null) || dictionary.containsKey("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification"))
                    {
                        notificationBundle = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification");
                        if (notificationBundle != null)
                        {
                            // Get the flying state
                            int flyStateInt = notificationBundle.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey", ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX.getValue()) ;
                            ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyStateInt);

                            // Check state
                            switch (flyState)
                            {
                                // Runs after the flat-trim section, and both post to the button in
                                // order, so on a full refresh while flying the button is first
                                // enabled and then disabled, ending disabled. Any state not listed
                                // leaves it unchanged.
                                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_TAKINGOFF:
                                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_FLYING:
                                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_HOVERING:
                                {
                                    // no flat trim while in the air
                                    setFlatTrimButtonEnabled(false);
                                }
                                break;

                                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED:
                                case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY:
                                {
                                    setFlatTrimButtonEnabled(true);
                                }
                                break;

                                default:
                                {
                                    // nothing to do
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSegmentItemCheckedChanged(ARSegmentedControl v, int checkedSegmentIndex) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        // preferences
        preferences = getActivity().getSharedPreferences("FIXED_WING_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putInt("FIXED_WING_PILOTING_TYPE_KEY", checkedSegmentIndex);
        // commit writes synchronously and fires the preference listener, which reloads the
        // left-handed switch.
        editor.commit();

        if (listener != null)
        {
            listener.pilotingTypeSettingsChanged();
        }
    }

    private void valueChanged(View view) {
        // The label shows the value truncated to whole degrees: 24.7 becomes "24 °".
        if (view == maxAngleSlider)
        {
            // Display the degree
            maxAngleSlider.setDisplayValue(String.format("%d °", (int)maxAngleSlider.getCurrentValue()));
        }
    }

    private void showCalibrationDialog() {
        Activity activity = getActivity();
        // Skipped when detached or finishing, so no dialog is attached to a dying activity.
        if ((activity != null) && !activity.isFinishing())
        {
            final Activity currentActivity = activity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Any earlier dialog is dismissed first, so at most one is showing.
                    hideCalibrationDialog();
                    calibrationDialog = new ARCalibrationDialog(currentActivity);
                    calibrationDialog.displayDialog(getString(R.string.PI130001),
                            getString(R.string.PI130000),
                            getString(R.string.UT000000).toUpperCase(),
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // showCalibrationFragment also dismisses this dialog before
                                    // opening the calibration screen.
                                    showCalibrationFragment();
                                }
                            });
                }
            });
        }
    }

    private void hideCalibrationDialog() {
        if (calibrationDialog != null && calibrationDialog.isShowing()) {
            calibrationDialog.dismiss();
        }
    }


    /**
     * Shared handler for the slider, the switch and the flat-trim button, matched by view
     * identity. Nothing happens without an activity and a device controller, not even saving the
     * left-handed preference.
     */
    private void buttonClicked(View view) {
        MainARActivity activity = (MainARActivity) getActivity();
        SharedPreferences preferences = null;
        SharedPreferences.Editor editor = null;

        if (activity != null)
        {
            FixedWingDeviceController deviceController = (FixedWingDeviceController) ((MainARActivity) getActivity()).getDeviceController();
            if (deviceController != null)
            {
                if (view == maxAngleSlider)
                {
                    // Sends the chosen tilt, then disables the slider until the drone's max-tilt
                    // notification enables it again.
                    deviceController.userRequestedPilotingSettingsMaxTilt(maxAngleSlider.getCurrentValue());

                    // Disable max angle slider
                    maxAngleSlider.setEnabled(false);
                }
                else if (view == leftHandedCheckBox)
                {
                    // preferences
                    preferences = activity.getSharedPreferences("FIXED_WING_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    editor = preferences.edit();
                    // commit triggers this page's preference listener, which sets the switch to
                    // the saved value.
                    editor.putBoolean("FIXED_WING_PILOTING_LEFTHANDNESS_KEY", leftHandedCheckBox.isChecked());
                    editor.commit();

                    if (listener != null)
                    {
                        // Lets the listener react to the new handedness once it is stored.
                        listener.leftHandedSettingsChanged();
                    }
                }
                else if (view == flatTrimButton)
                {
                    // Sends the flat-trim request, then disables the button until a flat-trim or
                    // landed state enables it again.
                    deviceController.userRequestedFlatTrim();

                    // Disable flat trim button
                    flatTrimButton.setEnabled(false);
                }
            }
        }
    }
    //endregion Delegates / TargetActions

    //region custom accessors
    public FixedWingPilotingSettingsListener getListener() {
        return listener;
    }

    public void setListener(FixedWingPilotingSettingsListener listener) {
        this.listener = listener;
    }

    public void setFlatTrimButtonEnabled(final boolean enabled) {
        // Posting to the button's queue runs the change on the UI thread from any caller, in call
        // order.
        flatTrimButton.post(new Runnable() {
            @Override
            public void run() {
                flatTrimButton.setEnabled(enabled);
            }
        });
    }
    //endregion custom accessors

    private void showCalibrationFragment() {
        hideCalibrationDialog();

        // Skipped when the fragment has no activity.
        if (getARActivity() != null) {
            MultiFragmentController centerFragment = (MultiFragmentController) getARActivity().getCenterFragment();
            // The tag is the one the page manager's handleDeviceDisconnection removes.
            centerFragment.insertFragment(FixedWingCalibrationFragment.newInstance(null), "CALIBRATION_FIXED_WING_MFC_TAG");
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the finger lift sends the value; returning false lets the slider handle the touch
        // itself too.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            buttonClicked(v);
        }
        return false;
    }
}
