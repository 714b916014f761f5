/*
 * Shows and edits the fixed-wing flight limits: a maximum altitude slider, a maximum distance
 * slider and a checkbox for not flying beyond that distance. Device state is read from the device
 * controller's notification dictionary, in full on resume or per changed key through a local
 * broadcast, and is pushed onto the widgets on the UI thread. User edits (touch release, end of
 * edition, checkbox click) end in buttonClicked, which maps the slider position to a real value on
 * an exponential scale, rounds it to one decimal and sends it to the controller. The maximum
 * distance is also kept in a private SharedPreferences file, and a preference listener moves the
 * slider whenever that key changes. The broadcast receiver is registered from onResume to onPause,
 * and the preference listener from onCreateView to onDestroyView.
 */
package com.renrinix.freeflight3.settings.fixedwing;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARCircularSlider;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.device.fixedwing.FixedWingHUD;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.ThemeUtils;

public class FixedWingFlightLimitsSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate, ARSettingsPageInterface, View.OnTouchListener {

    private static final String TAG = FixedWingFlightLimitsSettingsPage.class.getSimpleName();

    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    private ARCircularSlider maxAltitudeSlider;

    private ARCircularSlider maxDistanceSlider;

    private ARCheckBox maxDistanceCheckBox;
    /**
     * Becomes true the first time the device reports its no-fly-over state and is never reset
     * here; until then max distance updates from the device are ignored and slider edits are only
     * saved locally.
     */
    private boolean maxDistanceLimitAvailable = false;
    /**
     * Bounds of the distance slider's position range before the device sends its own; the minimum
     * is also used as the key increment step.
     */
    private static final int DISTANCE_MAX_INTERVAL_MAX = 2000;
    private static final int DISTANCE_MAX_INTERVAL_MIN = 10;

    /**
     * Fires for any write to the shared file, including this page's own saves, so every saved
     * distance moves the slider back to the saved value.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

                    if (s.equals("FIXED_WING_MAX_DISTANCE_KEY")) {
                        loadMaxDistanceFromLocalSettings();
                    }
                }
            };

    /*
    ************************************************************************************************
    *   Lifecycle
    ************************************************************************************************
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RelativeLayout view;
        // Inflated without attaching; the fragment machinery adds the returned view to the
        // container.
        view = (RelativeLayout) inflater.inflate(R.layout.fixedwingflightlimitssettingspage, container, false);

        // Captured before the widgets are set up and applied at the end, after the generic
        // settings theme, through the settings theme applicator.
        ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();

        view.setBackgroundColor(Color.TRANSPARENT);

        maxAltitudeSlider = (ARCircularSlider) view.findViewById(R.id.bdds_maxaltitudeslider);
        maxDistanceSlider = (ARCircularSlider) view.findViewById(R.id.bdds_maxdistanceslider);
        maxDistanceCheckBox = (ARCheckBox) view.findViewById(R.id.bdds_maxdistancecheckbox);

        maxAltitudeSlider.setTitle(getResources().getString(R.string.PI001001).toUpperCase());
        // Stays disabled until the device reports its altitude range, because min, max and current
        // value all come from that notification.
        maxAltitudeSlider.setEnabled(false);
        maxAltitudeSlider.setKeyIncrementStep(1);

        maxDistanceSlider.setTitle(getResources().getString(R.string.PI170001).toUpperCase());
        // Slider positions run from 10 to 2000, and getSliderExpValue turns a position into a
        // distance on an exponential scale inside that same range.
        maxDistanceSlider.setMinimumValue(DISTANCE_MAX_INTERVAL_MIN);
        maxDistanceSlider.setMaximumValue(DISTANCE_MAX_INTERVAL_MAX);
        maxDistanceSlider.setKeyIncrementStep(DISTANCE_MAX_INTERVAL_MIN);

        ARTheme.recursivelyApplyARTheme(view, ApplicationTheme.settingsTheme());

        // Enabled only once the device sends its no-fly-over state.
        maxDistanceCheckBox.setEnabled(false);
        maxDistanceCheckBox.setText(getResources().getString(R.string.PI170002));
        // may be invisible at the beginning

        initListeners();
        // Runs before the listener is registered, so this first load does not trigger a second
        // reload.
        loadMaxDistanceFromLocalSettings();

        SharedPreferences sharedPref = getActivity().getSharedPreferences("FIXED_WING_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        sharedPref.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

        // Must happen before onResume, because registerReceivers passes this receiver to the
        // broadcast manager.
        initBroadcastReceivers();
        ARTheme.recursivelyApplyARTheme(view, theme, ThemeUtils.getSettingsThemeApplicator());
        FontUtils.applyFont(getActivity(), view);
        return view;
    }

    private void initListeners() {
        // Value changes only refresh the displayed text; nothing is sent to the device until the
        // drag or edition ends.
        maxAltitudeSlider.setOnValueChangeListener(new ARCircularSlider.OnValueChangeListener() {

            @Override
            public void onValueChange(ARCircularSlider circularSlider, float value) {

                valueChanged(circularSlider);
            }
        });

        // Releasing a touch on a slider sends its value through onTouch; the end of a keyed
        // edition sends it through the edition listener below.
        maxAltitudeSlider.setOnTouchListener(this);

        maxAltitudeSlider.setOnEditionListener(new ARCircularSlider.OnEditionListener() {
            @Override
            public void onEditionStart(ARCircularSlider circularSlider) {

            }

            @Override
            public void onEditionEnd(ARCircularSlider circularSlider) {

                buttonClicked(circularSlider);
            }
        });

        maxDistanceSlider.setOnValueChangeListener(new ARCircularSlider.OnValueChangeListener() {

            @Override
            public void onValueChange(ARCircularSlider circularSlider, float value) {

                valueChanged(circularSlider);
            }
        });
        maxDistanceSlider.setOnTouchListener(this);

        maxDistanceSlider.setOnEditionListener(new ARCircularSlider.OnEditionListener() {
            @Override
            public void onEditionStart(ARCircularSlider circularSlider) {

            }

            @Override
            public void onEditionEnd(ARCircularSlider circularSlider) {

                buttonClicked(circularSlider);
            }
        });

        // The click arrives after the checkbox has toggled, so buttonClicked reads the new checked
        // state.
        maxDistanceCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                buttonClicked(v);
            }
        });
    }

    @Override
    public boolean settingsViewPagerShouldDisplayResetButton() {

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null dictionary means refresh every setting from the controller's full dictionary,
        // catching changes made while the page was paused.
        onNotificationDictionaryChanged(null);

        registerReceivers();
    }

    @Override
    public void onPause() {

        // Unregistered before super.onPause so no broadcast reaches the page while it is not
        // resumed.
        unregisterReceivers();

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        SharedPreferences sharedPref;
        // Uses the same file name as the registration so the same listener instance is removed.
        sharedPref = getActivity().getSharedPreferences("FIXED_WING_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        sharedPref.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
    ************************************************************************************************
    *   Broadcast receivers
    ************************************************************************************************
     */

    private void initBroadcastReceivers() {
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceivers() {
        // The application context gives the same LocalBroadcastManager instance on register and
        // unregister.
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());

        localBroadcastMgr.registerReceiver(notificationDictionaryReceiver,
                new IntentFilter("DeviceControllerNotificationDictionaryChanged"));

    }

    private void unregisterReceivers() {

        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        localBroadcastMgr.unregisterReceiver(notificationDictionaryReceiver);
    }

    /**
     * Falls back to the HUD's default distance when nothing has been saved yet.
     */
    private void loadMaxDistanceFromLocalSettings() {

        SharedPreferences sharedPref;
        sharedPref = getActivity().getSharedPreferences("FIXED_WING_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        float maxDistance = sharedPref.getFloat("FIXED_WING_MAX_DISTANCE_KEY", FixedWingHUD.FIXED_WING_MAX_DISTANCE_DEFAULT_VALUE);

        setMaxDistance(maxDistance);
    }

    private void saveMaxDistanceInLocalSettings() {

        float currentValue = maxDistanceSlider.getCurrentValue();

        float minValue = maxDistanceSlider.getMinimumValue();
        float maxValue = maxDistanceSlider.getMaximumValue();

        // The slider holds a position, not a distance, so it is converted before saving; unlike
        // the value sent to the device it is not rounded.
        float distanceValue = getSliderExpValue(currentValue, minValue, maxValue);

        SharedPreferences sharedPref = getActivity().getSharedPreferences("FIXED_WING_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();

        prefEditor.putFloat("FIXED_WING_MAX_DISTANCE_KEY", distanceValue);
        // Writes in the background; the preference listener still fires, reloading the slider from
        // this value.
        prefEditor.apply();
    }

    /*
    ************************************************************************************************
    *   Utility methods
    ************************************************************************************************
     */

    private float getSliderRoundValue(float value, int after_comma) {

        // Rounds to the given number of decimals, for example 53.617 with 1 gives round(536.17) =
        // 536, then 53.6.
        double round_factor = Math.pow(10, after_comma);
        double result = Math.round(value * round_factor);
        result /= round_factor;

        return (float) result;
    }

    private float getSliderExpValue(float value, float slider_min, float slider_max) {

        // Base chosen so that position max maps to max and position 0 to min. For min 10 and max
        // 2000 the base is 1991^(1/2000), about 1.0038; position 2000 gives 1991 + 10 - 1 = 2000,
        // position 1000 gives about 44.6 + 9 = 53.6.
        double exp_slider = Math.pow(slider_max - slider_min + 1, 1f / slider_max);

        double result = Math.pow(exp_slider, value) + slider_min - 1;

        return (float) result;
    }

    private float setSliderValueWithExpValue(float value, float slider_min, float slider_max) {

        double exp_slider = Math.pow(slider_max - slider_min + 1, 1f / slider_max);

        // Inverse of getSliderExpValue with the same base. For min 10 and max 2000, a distance of
        // 100 gives ln(91) / ln(1991) * 2000, about 1188 as slider position.
        double result = Math.log(value - slider_min + 1) / Math.log(exp_slider);

        return (float) result;
    }

    /*
    ************************************************************************************************
    *   Drone Messages
    ************************************************************************************************
     */

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary) {

        // Returns without doing anything when the fragment is detached or no device controller is
        // connected.
        Activity currentActivity = getActivity();
        if (currentActivity != null) {
            MainARActivity mainARActivity = (MainARActivity) currentActivity;
            final FixedWingDeviceController deviceController = (FixedWingDeviceController) mainARActivity.getDeviceController();

            if (deviceController != null) {
                ARBundle deviceControllerDictionary = deviceController.getNotificationDictionary();

                // Values are read from the controller's full dictionary; the incoming dictionary
                // only tells which notifications changed.
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerPilotingSettingsStateMaxAltitudeChangedNotification")) {
                    Bundle pilotingSettingsMaxAltitudeChanged = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerPilotingSettingsStateMaxAltitudeChangedNotification");

                    if (pilotingSettingsMaxAltitudeChanged != null) {
                        final float minValue = pilotingSettingsMaxAltitudeChanged.getFloat("ARDrone3DeviceControllerPilotingSettingsStateMaxAltitudeChangedNotificationMinKey");
                        final float maxValue = pilotingSettingsMaxAltitudeChanged.getFloat("ARDrone3DeviceControllerPilotingSettingsStateMaxAltitudeChangedNotificationMaxKey");
                        final float currentValue = pilotingSettingsMaxAltitudeChanged.getFloat("ARDrone3DeviceControllerPilotingSettingsStateMaxAltitudeChangedNotificationCurrentKey");

                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                maxAltitudeSlider.setMinimumValue(minValue);
                                maxAltitudeSlider.setMaximumValue(maxValue);
                                // The device value is converted to a slider position with the
                                // device's own range before it is set.
                                maxAltitudeSlider.setValue(setSliderValueWithExpValue(currentValue, minValue, maxValue));
                                // Re-enabled here after buttonClicked disabled it, so the slider
                                // is usable again once the device confirms a new state.
                                maxAltitudeSlider.setEnabled(true);
                            }
                        });
                    }
                }

                if (dictionary == null ||
                        dictionary.containsKey("ARDrone3DeviceControllerPilotingSettingsStateNoFlyOverMaxDistanceChangedNotification")) {
                    Bundle pilotingSettingsStateNoFlyOverMaxDistanceChanged = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerPilotingSettingsStateNoFlyOverMaxDistanceChangedNotification");

                    if (pilotingSettingsStateNoFlyOverMaxDistanceChanged != null) {
                        // Set outside the UI runnable so the max distance block below, in the same
                        // call, already sees it, as on the null-dictionary refresh.
                        maxDistanceLimitAvailable = true;

                        Byte mustNotFlyOver =
                                pilotingSettingsStateNoFlyOverMaxDistanceChanged.getByte("ARDrone3DeviceControllerPilotingSettingsStateNoFlyOverMaxDistanceChangedNotificationShouldNotFlyOverKey");

                        // Any non-zero byte means the device must not fly beyond the max distance.
                        final boolean noFlyOverMaxDistance = mustNotFlyOver != 0;

                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                maxDistanceCheckBox.setVisibility(View.VISIBLE);
                                maxDistanceCheckBox.setEnabled(true);
                                // Enabled and checked together, which undoes the disabling done
                                // when the user clicked the checkbox.
                                maxDistanceCheckBox.setChecked(noFlyOverMaxDistance);
                            }
                        });
                    }
                }

                // The device's distance range and value are applied only once the no-fly-over
                // state has been seen; on a full refresh that check runs just before.
                if (maxDistanceLimitAvailable) {
                    if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerPilotingSettingsStateMaxDistanceChangedNotification")) {

                        Bundle pilotingSettingsMaxDistanceChanged =
                                deviceControllerDictionary.getBundle("ARDrone3DeviceControllerPilotingSettingsStateMaxDistanceChangedNotification");

                        if (pilotingSettingsMaxDistanceChanged != null) {
                            final float minValue = pilotingSettingsMaxDistanceChanged.getFloat("ARDrone3DeviceControllerPilotingSettingsStateMaxDistanceChangedNotificationMinKey");
                            final float maxValue = pilotingSettingsMaxDistanceChanged.getFloat("ARDrone3DeviceControllerPilotingSettingsStateMaxDistanceChangedNotificationMaxKey");
                            final float currentValue = pilotingSettingsMaxDistanceChanged.getFloat("ARDrone3DeviceControllerPilotingSettingsStateMaxDistanceChangedNotificationCurrentKey");

                            currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    maxDistanceSlider.setMinimumValue(minValue);
                                    maxDistanceSlider.setMaximumValue(maxValue);

                                    maxDistanceSlider.setValue(setSliderValueWithExpValue(currentValue, minValue, maxValue));

                                    // Mirrors the device's distance into the local file; this
                                    // triggers the preference listener, which sets the slider
                                    // again from the saved value.
                                    saveMaxDistanceInLocalSettings();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /*
    ************************************************************************************************
    *   User interaction
    ************************************************************************************************
     */

    private void valueChanged(View sender) {

        // Identity comparison: each slider routes its own events here, so the sender is always one
        // of the two field instances.
        if (sender == maxAltitudeSlider) {

            float max_altitude_value = maxAltitudeSlider.getCurrentValue();

            float minValue = maxAltitudeSlider.getMinimumValue();
            float maxValue = maxAltitudeSlider.getMaximumValue();

            max_altitude_value = getSliderExpValue(max_altitude_value, minValue, maxValue);

            // Shows one decimal in metres, for example 53.6 m; the separator follows the default
            // locale.
            maxAltitudeSlider.setDisplayValue(String.format("%1.1f m", max_altitude_value));

        } else if (sender == maxDistanceSlider) {

            float max_distance_value = maxDistanceSlider.getCurrentValue();

            float minValue = maxDistanceSlider.getMinimumValue();
            float maxValue = maxDistanceSlider.getMaximumValue();

            max_distance_value = getSliderExpValue(max_distance_value, minValue, maxValue);

            setMaxDistanceDisplayedValue(max_distance_value);
        }
    }

    /**
     * Does nothing when the fragment is detached or no controller is connected, so in that case
     * edits are neither sent nor saved.
     */
    private void buttonClicked(View sender) {

        MainARActivity mainARActivity = (MainARActivity) getActivity();

        if (mainARActivity != null) {
            FixedWingDeviceController deviceController = (FixedWingDeviceController) mainARActivity.getDeviceController();

            if (deviceController != null) {
                if (sender == maxAltitudeSlider) {

                    float max_altitude_value = maxAltitudeSlider.getCurrentValue();

                    float minValue = maxAltitudeSlider.getMinimumValue();
                    float maxValue = maxAltitudeSlider.getMaximumValue();

                    max_altitude_value = getSliderExpValue(max_altitude_value, minValue, maxValue);
                    // Rounded to one decimal only for the request; the slider position itself is
                    // left unchanged.
                    max_altitude_value = getSliderRoundValue(max_altitude_value, 1);

                    deviceController.userRequestedPilotingSettingsMaxAltitude(max_altitude_value);
                    // Kept disabled until the device echoes a new max altitude through
                    // onNotificationDictionaryChanged.
                    maxAltitudeSlider.setEnabled(false);

                } else if (sender == maxDistanceSlider) {
                    // Without the device's no-fly-over state, the slider range is the local 10 to
                    // 2000 and nothing is sent, but the value is still saved below.
                    if (maxDistanceLimitAvailable) {
                        float max_distance_value = maxDistanceSlider.getCurrentValue();

                        float minValue = maxDistanceSlider.getMinimumValue();
                        float maxValue = maxDistanceSlider.getMaximumValue();

                        max_distance_value = getSliderExpValue(max_distance_value, minValue, maxValue);
                        max_distance_value = getSliderRoundValue(max_distance_value, 1);

                        deviceController.userRequestedPilotingSettingsMaxDistance(max_distance_value);
                    }
                    saveMaxDistanceInLocalSettings();
                } else if (sender == maxDistanceCheckBox) {
                    deviceController.userRequestedPilotingSettingsNoFlyOverMaxDistance(maxDistanceCheckBox.isChecked());
                    // Re-enabled once the device reports the new no-fly-over state.
                    maxDistanceCheckBox.setEnabled(false);
                }
            }
        }
    }

    private void setMaxDistance(float max_distance) {

        if (maxAltitudeSlider != null) {
            // The stored distance becomes a slider position within the slider's current range.
            maxDistanceSlider.setValue(setSliderValueWithExpValue(max_distance, maxDistanceSlider.getMinimumValue(), maxDistanceSlider.getMaximumValue()));

            // Read back from the slider, so the text shows the distance of the position the slider
            // actually holds after setValue.
            float maxDistanceValue = getSliderExpValue(maxDistanceSlider.getCurrentValue(), maxDistanceSlider.getMinimumValue(), maxDistanceSlider.getMaximumValue());

            setMaxDistanceDisplayedValue(maxDistanceValue);
        }
    }

    private void setMaxDistanceDisplayedValue(float value) {

        String str;

        // Values above 1000 are shown in kilometres with one decimal (1500 gives 1.5 km); values
        // up to and including 1000 are shown as whole metres (53.6 gives 54 m).
        if (value > 1000) {
            str = String.format("%1.1f km", value / 1000);
        } else {
            str = String.format("%d m", Math.round(value));
        }

        maxDistanceSlider.setDisplayValue(str);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Returning false lets the slider still handle every touch event itself; only the release
        // also sends the value.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            buttonClicked(view);
        }
        return false;
    }
}
