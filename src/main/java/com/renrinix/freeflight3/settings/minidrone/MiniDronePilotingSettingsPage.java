/*
 * Shows and edits the minidrone's piloting settings: a maximum altitude slider, a maximum tilt
 * slider and a left-handed switch. The sliders start disabled. They get their range and value from
 * the device controller's notification dictionary, both when the view is created and whenever a
 * local broadcast reports a change. Lifting a finger off a slider sends its value to the device
 * controller and disables the slider until the next matching notification enables it again. The
 * left-handed choice lives only in shared preferences and is passed to an optional listener. The
 * altitude slider maps its linear position to meters on an exponential curve.
 */
package com.renrinix.freeflight3.settings.minidrone;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARCircularSlider;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.MiniDroneDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.ThemeUtils;

public class MiniDronePilotingSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate, ARSettingsPageInterface {
    private static final String TAG = MiniDronePilotingSettingsPage.class.getSimpleName();

    /**
     * Bundle key under which the listener's fragment tag is saved, so the listener can be found
     * again after the fragment is recreated.
     */
    private static final String LISTENER_TAG = "LISTENER_TAG";
    private ARCircularSlider maxAltitudeSlider;
    private ARCircularSlider maxAngleSlider;
    private ARCheckBox leftHandedCheckBox;

    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    private MiniDronePilotingSettingsListener listener;
    /**
     * Set only by setListener when the listener is an ARFragment; otherwise it stays null and the
     * listener cannot be restored from saved state.
     */
    private String listenerTag;

    //Hydrofoil mode
    private boolean mIsHydrofoilMode = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the tag here is what lets onCreateView look the listener up again by tag.
        outState.putString(LISTENER_TAG, listenerTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            listenerTag = savedInstanceState.getString(LISTENER_TAG);
            // Looks the listener up in the parent fragment's fragment manager, so this page must
            // be nested in a parent fragment. If no fragment has that tag, the lookup gives null
            // and left-handed changes are not forwarded.
            listener = (MiniDronePilotingSettingsListener) getParentFragment().getFragmentManager().findFragmentByTag(listenerTag);
        }
        // Inflate the layout for this fragment
        final RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.minidronepilotingsettingspage,
                                                                     container,
                                                                     false);
        // The theme is fetched here but applied only at the end, after the fonts and a first pass
        // with the general settings theme.
        final ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();
        view.setBackgroundColor(Color.TRANSPARENT);

        this.maxAltitudeSlider = (ARCircularSlider)view.findViewById(R.id.mdps_maxaltitudeslider);
        this.maxAngleSlider = (ARCircularSlider)view.findViewById(R.id.mdps_maxangleslider);
        this.leftHandedCheckBox = (ARCheckBox)view.findViewById(R.id.mdps_lefthandedcheckbox);

        this.maxAltitudeSlider.setTitle(this.getResources().getString(R.string.PI001001).toUpperCase());
        // Kept disabled until a max altitude notification supplies a range and value; otherwise
        // the user could send a value from an uninitialized slider.
        this.maxAltitudeSlider.setEnabled(false);

        this.maxAngleSlider.setTitle(this.getResources().getString(R.string.PI001002).toUpperCase());
        this.maxAngleSlider.setEnabled(false);

        this.leftHandedCheckBox.setText(this.getResources().getString(R.string.PI001005).toUpperCase());
        this.leftHandedCheckBox.setCheckedImage(this.getResources().getDrawable(R.drawable.common_icn_switch_on));
        this.leftHandedCheckBox.setUncheckedImage(this.getResources().getDrawable(R.drawable.common_icn_switch_off));

        ARTheme.recursivelyApplyARTheme(view, ApplicationTheme.settingsTheme());

        // Dragging only refreshes the slider's label through valueChanged; nothing reaches the
        // drone until the finger lifts.
        this.maxAltitudeSlider.setOnValueChangeListener(new ARCircularSlider.OnValueChangeListener() {
            @Override
            public void onValueChange(ARCircularSlider view, float currentValue) {
                valueChanged(view);
            }
        });

        this.maxAltitudeSlider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The value is sent only when the finger is lifted, not on every move.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    buttonClicked(v);
                }
                // Returning false leaves the touch unconsumed, so the slider still handles the
                // drag itself.
                return false;
            }
        });

        this.maxAngleSlider.setOnValueChangeListener(new ARCircularSlider.OnValueChangeListener() {
            @Override
            public void onValueChange(ARCircularSlider view, float currentValue) {
                valueChanged(view);
            }
        });

        this.maxAngleSlider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    buttonClicked(v);
                }
                return false;
            }
        });


        // A tap saves the new state and notifies the listener; the checkbox toggles itself before
        // this runs.
        this.leftHandedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClicked(v);
            }
        });

        // Runs before the first notification pass, so the switch already shows the stored value
        // even when no drone is connected.
        this.loadLocalSettings();

        // A null dictionary makes every branch except reset read the controller's current
        // dictionary, so the sliders show state that was known before the page opened.
        this.onNotificationDictionaryChanged(null);

        // Init broadcast receiver
        this.initBroadcastReceivers();
        // Registered after the initial read; any later change reaches
        // onNotificationDictionaryChanged with the changed keys.
        this.registerReceivers();

        FontUtils.applyFont(this.getActivity(), view);
        ARTheme.recursivelyApplyARTheme(view,
                theme,
                ThemeUtils.getSettingsThemeApplicator(),
                this.customTheme);


        return view;
    }

    @Override
    public boolean settingsViewPagerShouldDisplayResetButton() {
        // Asks the hosting settings pager to show its reset button for this page.
        return true;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here, before the view goes away, keeps broadcasts from touching sliders
        // that no longer exist.
        this.unregisterReceivers();

        super.onDestroyView();
    }

    /**
     * Init the broadcast receivers associated to this page
     */
    private void initBroadcastReceivers() {
        this.notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    /**
     * Register the broadcast receivers associated to this page
     */
    private void registerReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.getARActivity()
                                                                          .getApplicationContext());

        // Every device controller dictionary change reaches onNotificationDictionaryChanged
        // through this receiver. It is unregistered in onDestroyView.
        lbm.registerReceiver(this.notificationDictionaryReceiver,
                             new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    /**
     * Unregister the broadcast receivers associated to this page
     */
    private void unregisterReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.getARActivity().getApplicationContext());

        lbm.unregisterReceiver(this.notificationDictionaryReceiver);
    }

    /**
     * Loads the locally stored left-handed setting for this view
     */
    private void loadLocalSettings() {
        // Missing preference means right-handed, since the default is false.
        boolean leftHanded = this.getActivity().getSharedPreferences("MINIDRONE_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("MINIDRONE_PILOTING_LEFTHANDNESS_KEY", false);
        this.leftHandedCheckBox.setChecked(leftHanded);
    }

    /**
     * Rounds to the wanted digits after comma
     * @param value - Value to round
     * @param digit - Digit after comma
     * @return Rounded value
     */
    private float getSliderRoundValue(float value, int digit) {
        // Scales, rounds to the nearest whole number and scales back. Example with value 2.345 and
        // digit 1: times is 10, round(23.45) gives 23, divided by 10 gives 2.3.
        double times = Math.pow(10, digit);
        return (float) (Math.round(value * times) / times);
    }

    /**
     * Gets exponential value from slider linear value
     * @param value
     * @param min
     * @param max
     * @return exp value
     */
    private float getSliderExpValue(float value, float min, float max) {
        // Picks b so that b^0 + min - 1 equals min and b^max + min - 1 equals max. Example with
        // min 2 and max 10: b is 9^(1/10), so value 5 gives 9^0.5 + 2 - 1 = 4.
        double b = Math.pow((max - min) + 1, 1.f / max);
        return (float) (Math.pow(b, value) + min - 1);
    }

    /**
     * Gets slider value from an exponential value
     * @param expValue
     * @param min
     * @param max
     * @return slider value
     */
    private float setSliderValueWithExpValue(float expValue, float min, float max) {
        double b = Math.pow((max - min) + 1, 1.f / max);
        // Inverse of getSliderExpValue with the same base b. Example with min 2 and max 10:
        // expValue 4 gives log(3) / log(9^0.1) = 5. expValue must be above min - 1 or the
        // logarithm is undefined.
        return (float) (Math.log(expValue - min + 1) / Math.log(b));
    }

    /**
     * Returns the minidrone's device controller
     * @return the minidrone device controller, or null
     */
    private MiniDroneDeviceController getDeviceController() {
        // Stays null unless the activity is a MainARActivity holding a MiniDroneDeviceController,
        // so callers must check for null.
        MiniDroneDeviceController deviceController= null;

        Activity activity = this.getActivity();

        if ((activity != null) &&
            (activity instanceof MainARActivity) == true) {
            DeviceController dc = ((MainARActivity)activity).getDeviceController();

            if ((dc != null) &&
                (dc instanceof MiniDroneDeviceController) == true) {
                deviceController = (MiniDroneDeviceController)dc;
            }
        }

        return deviceController;
    }

    /**************************
     ** Broadcast Listeners
     **************************/
    @Override
    public void onNotificationDictionaryChanged(final Bundle dictionary) {
        // Called by the broadcast receiver with the changed keys, and once from onCreateView with
        // null to mean refresh everything.
        final MiniDroneDeviceController deviceController = this.getDeviceController();
        final Activity activity = this.getActivity();

        if ((deviceController != null) &&
                (activity != null)) {
            // Values are always read from the controller's full dictionary; the incoming bundle is
            // only used to tell which keys changed.
            final ARBundle deviceControllerDictionary = deviceController.getNotificationDictionary();

            // Check for reset
            if ((dictionary != null) &&
                    (dictionary.containsKey("DeviceControllerSettingsStateResetChangedNotification") == true)) {
                // Reset is handled only for a real notification, never on the initial null pass.
                Bundle notificationBundle = deviceControllerDictionary.getBundle(
                        "DeviceControllerSettingsStateResetChangedNotification");

                if (notificationBundle != null) {
                    // Clears the switch and then calls buttonClicked, so the preference is saved
                    // and the listener notified just as if the user had tapped it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Default value is false
                            boolean defaultLeftHanded = false;
                            leftHandedCheckBox.setChecked(defaultLeftHanded);
                            buttonClicked(leftHandedCheckBox);
                        }
                    });
                }
            }

            // A null dictionary also enters this branch, which is how the initial refresh fills
            // the altitude slider.
            if ((dictionary == null) ||
                (dictionary.containsKey("MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotification")) == true) {
                Bundle notificationBundle = deviceControllerDictionary.getBundle(
                    "MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotification");

                if (notificationBundle != null) {
                    // Bundle.getFloat returns 0 for a missing key, so an incomplete bundle yields
                    // a 0 bound or value.
                    final float minValue = notificationBundle.getFloat("MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotificationMinKey");
                    final float maxValue = notificationBundle.getFloat("MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotificationMaxKey");
                    final float currentValue = notificationBundle.getFloat("MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotificationCurrentKey");

                    // The values are copied into finals above because the runnable may run later
                    // on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            maxAltitudeSlider.setMinimumValue(minValue);
                            maxAltitudeSlider.setMaximumValue(maxValue);
                            // Displayed altitude to the user is exponential distance from middle to his fingers. (faster in beginning)
                            // User is modifying a linear value, as it goes away from center it becomes exponential.
                            // We need to transform the value received to a sliderValue
                            maxAltitudeSlider.setValue(setSliderValueWithExpValue(currentValue, minValue, maxValue));
                            // In hydrofoil mode a new altitude arriving does not enable the
                            // slider; it only updates the shown value.
                            if(!mIsHydrofoilMode) {
                                maxAltitudeSlider.setEnabled(true);
                            }
                        }
                    });
                }
            }

            if ((dictionary == null) ||
                (dictionary.containsKey("MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotification")) == true) {
                Bundle notificationBundle = deviceControllerDictionary.getBundle(
                    "MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotification");

                if (notificationBundle != null) {
                    final float minValue = notificationBundle.getFloat("MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotificationMinKey");
                    final float maxValue = notificationBundle.getFloat("MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotificationMaxKey");
                    final float currentValue = notificationBundle.getFloat("MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotificationCurrentKey");

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            maxAngleSlider.setMinimumValue(minValue);
                            maxAngleSlider.setMaximumValue(maxValue);
                            // Unlike altitude, tilt is linear, so the device value is used
                            // directly as the slider position.
                            maxAngleSlider.setValue(currentValue);
                            if(!mIsHydrofoilMode) {
                                maxAngleSlider.setEnabled(true);
                            }
                        }
                    });
                }
            }

            // check if accessory config has changed
            if ((dictionary == null) ||
                (dictionary.containsKey("DeviceControllerAccessoryStateAccessoryConfigChangedNotification")) == true) {
                Bundle notificationBundle = deviceControllerDictionary.getBundle(
                        "DeviceControllerAccessoryStateAccessoryConfigChangedNotification");

                if (notificationBundle != null) {
                    // If the key is missing, the MAX value is used as the default, which never
                    // equals HYDROFOIL, so hydrofoil mode turns off.
                    int accessoryInt = notificationBundle.getInt("DeviceControllerAccessoryStateAccessoryConfigChangedNotificationNewAccessoryKey",
                                                                 ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_MAX.getValue());

                    // Written on the notifying thread and read later inside the UI runnables, so
                    // those runnables see the latest accessory state.
                    mIsHydrofoilMode = (accessoryInt == ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_HYDROFOIL.getValue());

                    // to keep changes synchronized between onCreate and this call, only change enable status
                    // if this is affecting a change
                    if (mIsHydrofoilMode == maxAltitudeSlider.isEnabled()) {
                        // Equal values mean the enabled state must flip, for example hydrofoil on
                        // while the slider is enabled. The check is repeated on the UI thread
                        // because an earlier posted runnable may already have changed it. Only the
                        // altitude slider's state is tested; the tilt slider is set the same way.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mIsHydrofoilMode == maxAltitudeSlider.isEnabled()) {
                                    maxAltitudeSlider.setEnabled(!mIsHydrofoilMode);
                                    maxAngleSlider.setEnabled(!mIsHydrofoilMode);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /******************
     * Callbacks
     ******************/
    private void valueChanged(View view) {
        // Only updates the label; the value sent on release is computed separately in
        // buttonClicked.
        if (view == maxAltitudeSlider) {
            // exponential progression
            maxAltitudeSlider.setDisplayValue(String.format("%1.1f m", getSliderExpValue(maxAltitudeSlider.getCurrentValue(), maxAltitudeSlider.getMinimumValue(), maxAltitudeSlider.getMaximumValue())));
        } else if (view == maxAngleSlider) {
            // The cast to int truncates the tilt to whole degrees for display only; the raw float
            // is what gets sent.
            maxAngleSlider.setDisplayValue(String.format("%d °", (int) maxAngleSlider.getCurrentValue()));
        }
    }

    /**
     * Called when any button is clicked
     * @param view  Clicked view
     */
    private void buttonClicked(View view) {
        // The activity is cast to MainARActivity. Nothing happens when the activity or its
        // controller is null, and that includes the left-handed save below.
        final MainARActivity activity = (MainARActivity)this.getActivity();

        if (activity != null) {
            final MiniDroneDeviceController deviceController = (MiniDroneDeviceController)activity
                    .getDeviceController();

            if (deviceController != null) {
                if (view == maxAltitudeSlider) {
                    // Sends the exponential altitude rounded to one decimal, for example 4.0 for
                    // position 5 with range 2 to 10. The slider is then disabled until the drone
                    // confirms with a new max altitude notification.
                    deviceController.userRequestedPilotingSettingsMaxAltitude(getSliderRoundValue(getSliderExpValue(maxAltitudeSlider.getCurrentValue(), maxAltitudeSlider.getMinimumValue(), maxAltitudeSlider.getMaximumValue()), 1));
                    maxAltitudeSlider.setEnabled(false);
                } else if (view == maxAngleSlider) {
                    // Tilt is sent unrounded, straight from the slider position.
                    deviceController.userRequestedPilotingSettingsMaxTilt(maxAngleSlider.getCurrentValue());
                    maxAngleSlider.setEnabled(false);
                } else if (view == leftHandedCheckBox) {
                    // Uses the same file and key that loadLocalSettings reads.
                    SharedPreferences preferences = this.getActivity().getSharedPreferences("MINIDRONE_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("MINIDRONE_PILOTING_LEFTHANDNESS_KEY", this.leftHandedCheckBox.isChecked());
                    // commit writes synchronously, so the stored value is in place before the
                    // listener below is notified.
                    editor.commit();

                    if (this.listener != null) {
                        // The listener gets no value and must read the new state itself, for
                        // example from the preference just committed.
                        this.listener.leftHandedSettingsChanged();
                    }
                }
            }
        }
    }

    public MiniDronePilotingSettingsListener getListener() {
        return listener;
    }

    /**
     * A tag is recorded only for ARFragment listeners; any other listener is lost when the
     * fragment is recreated from saved state.
     */
    public void setListener(MiniDronePilotingSettingsListener listener) {
        this.listener = listener;

        if ((listener != null) &&
                (listener instanceof ARFragment) == true) {
            this.listenerTag = ((ARFragment) listener).getMfcTag();
        }
    }
}
