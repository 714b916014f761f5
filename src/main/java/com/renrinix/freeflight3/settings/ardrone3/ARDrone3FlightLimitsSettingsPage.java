/*
 * Settings page for the drone's flight limits: a maximum-altitude slider, a maximum-distance
 * slider and a checkbox for whether the drone may fly beyond that distance. Drone state reaches
 * the page through the device controller's notification dictionary;
 * onNotificationDictionaryChanged copies it into the widgets on the UI thread. User edits flow
 * back through buttonClicked as controller requests. Both sliders use an exponential scale that
 * converts between slider position and metres. The maximum distance is also mirrored in a private
 * SharedPreferences file, and a change listener keeps the slider in step with it.
 */
package com.renrinix.freeflight3.settings.ardrone3;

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
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.ThemeUtils;

public class ARDrone3FlightLimitsSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate, ARSettingsPageInterface, View.OnTouchListener
{
    private final static String TAG = ARDrone3FlightLimitsSettingsPage.class.getSimpleName();

    private ARCircularSlider maxAltitudeSlider;
    private ARCircularSlider maxDistanceSlider;
    private ARCheckBox maxDistanceCheckBox;

    /**
     * Local range for the distance slider before the drone reports its own; the maximum is also
     * the default distance when nothing has been stored yet.
     */
    private static final int DISTANCE_MAX_INTERVAL_MIN = 10;
    private static final int DISTANCE_MAX_INTERVAL_MAX = 2000;

    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    /**
     * Becomes true the first time the controller reports the no-fly-over state and is never reset
     * here. It gates both applying drone distance updates and sending the distance to the drone.
     */
    private boolean maxDistanceLimitAvailable = false;


    /**
     * Fires for every write to the preferences file, including this page's own
     * saveMaxDistanceInLocalSettings. Each save therefore reloads the stored value back into the
     * slider through setMaxDistance.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("ARDRONE3_MAX_DISTANCE_KEY")) {
                loadMaxDistanceFromLocalSettings();
            }
        }
    };




    /**
     * Builds the view and starts with both altitude and checkbox disabled until the drone reports
     * their state. The receiver is only created here; it is registered in onResume, so this must
     * run first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.ardrone3flightlimitssettingspage, container, false);
        ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();

        view.setBackgroundColor(Color.TRANSPARENT);

        this.maxAltitudeSlider = (ARCircularSlider)view.findViewById(R.id.bdds_maxaltitudeslider);
        this.maxDistanceSlider = (ARCircularSlider)view.findViewById(R.id.bdds_maxdistanceslider);
        this.maxDistanceCheckBox = (ARCheckBox)view.findViewById(R.id.bdds_maxdistancecheckbox);

        this.maxAltitudeSlider.setTitle(this.getResources().getString(R.string.PI001001).toUpperCase());
        // Stays disabled until an altitude notification supplies a real min/max; buttonClicked
        // disables it again after each request.
        this.maxAltitudeSlider.setEnabled(false);
        this.maxAltitudeSlider.setKeyIncrementStep(1);

        this.maxDistanceSlider.setTitle(this.getResources().getString(R.string.PI170001).toUpperCase());
        // The range must be set before loadMaxDistanceFromLocalSettings below, because the
        // exponential conversion reads the slider's current min and max.
        this.maxDistanceSlider.setMinimumValue(DISTANCE_MAX_INTERVAL_MIN);
        this.maxDistanceSlider.setMaximumValue(DISTANCE_MAX_INTERVAL_MAX);
        this.maxDistanceSlider.setKeyIncrementStep(10);

        ARTheme.recursivelyApplyARTheme(view, ApplicationTheme.settingsTheme());

        this.maxDistanceCheckBox.setEnabled(false);
        this.maxDistanceCheckBox.setText(this.getResources().getString(R.string.PI170002));

        this.initListeners();

        // Runs before the preference listener is registered, so this first load goes straight
        // through setMaxDistance.
        loadMaxDistanceFromLocalSettings();

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ARDRONE3_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        sharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

        this.initBroadcastReceivers();

        // Applied after all widget setup so the piloting theme and its applicator override the
        // generic settings theme applied earlier.
        ARTheme.recursivelyApplyARTheme(view, theme, ThemeUtils.getSettingsThemeApplicator());
        FontUtils.applyFont(getActivity(), view);

        return view;
    }

    /**
     * Each slider has two ways to commit a change: a touch ACTION_UP via onTouch, and the end of
     * an edition. Both lead to buttonClicked. Value changes only refresh the displayed label.
     */
    private void initListeners()
    {
        this.maxAltitudeSlider.setOnValueChangeListener(new ARCircularSlider.OnValueChangeListener() {
            @Override
            public void onValueChange(ARCircularSlider source, float value) {
                ARDrone3FlightLimitsSettingsPage.this.valueChanged(source);
            }
        });
        this.maxAltitudeSlider.setOnTouchListener(this);
        this.maxAltitudeSlider.setOnEditionListener(new ARCircularSlider.OnEditionListener() {
            @Override
            public void onEditionStart(ARCircularSlider view) {
            }

            @Override
            public void onEditionEnd(ARCircularSlider view) {
                ARDrone3FlightLimitsSettingsPage.this.buttonClicked(view);
            }
        });

        this.maxDistanceSlider.setOnValueChangeListener(new ARCircularSlider.OnValueChangeListener() {
            @Override
            public void onValueChange(ARCircularSlider source, float value) {
                ARDrone3FlightLimitsSettingsPage.this.valueChanged(source);
            }
        });
        this.maxDistanceSlider.setOnTouchListener(this);
        this.maxDistanceSlider.setOnEditionListener(new ARCircularSlider.OnEditionListener() {
            @Override
            public void onEditionStart(ARCircularSlider view) {
            }

            @Override
            public void onEditionEnd(ARCircularSlider view) {
                ARDrone3FlightLimitsSettingsPage.this.buttonClicked(view);
            }
        });

        // The checkbox commits on click; its new checked state is read inside buttonClicked.
        this.maxDistanceCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ARDrone3FlightLimitsSettingsPage.this.buttonClicked(view);
            }
        });
    }

    @Override
    public boolean settingsViewPagerShouldDisplayResetButton()
    {
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A null dictionary makes every section of the handler run against the controller's full
        // stored state. Any change missed while paused is applied before listening resumes.
        onNotificationDictionaryChanged(null);
        registerReceivers();
    }

    @Override
    public void onPause()
    {
        // Unregistered before super.onPause so no notification is handled while the fragment is
        // pausing.
        this.unregisterReceivers();
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Unregister Local Settings changes
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ARDRONE3_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }





    private void initBroadcastReceivers()
    {
        this.notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceivers()
    {
        // register our receivers
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());

        // The same receiver instance is registered and unregistered, so initBroadcastReceivers
        // must have run before either call.
        lbm.registerReceiver (
                notificationDictionaryReceiver,
                new IntentFilter("DeviceControllerNotificationDictionaryChanged")
        );
    }

    private void unregisterReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.unregisterReceiver(this.notificationDictionaryReceiver);
    }

    /**
     * Reads the stored distance in metres (default 2000) and maps it onto the slider's current
     * range.
     */
    private void loadMaxDistanceFromLocalSettings() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ARDRONE3_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        float max = sharedPreferences.getFloat("ARDRONE3_MAX_DISTANCE_KEY", DISTANCE_MAX_INTERVAL_MAX);

        setMaxDistance(max);
    }

    /**
     * Stores the distance in metres rather than the raw slider position, so the value stays valid
     * if the slider's range changes.
     */
    private void saveMaxDistanceInLocalSettings() {
        float displayedValue = getSliderExpValue(maxDistanceSlider.getCurrentValue(), maxDistanceSlider.getMinimumValue(), maxDistanceSlider.getMaximumValue());

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ARDRONE3_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat("ARDRONE3_MAX_DISTANCE_KEY", displayedValue);
        editor.apply();
    }

    /**
     * Rounds to the given number of decimals via a power-of-ten factor. For example, 53.64 with
     * precision 1 gives factor 10, round(536.4) = 536, and 536 / 10 = 53.6.
     */
    private float getSliderRoundValue(float sliderValue, int precision)
    {
        double factor = Math.pow(10, precision);

        return (float)(Math.round(sliderValue * factor) / factor);
    }

    /**
     * Maps a slider position to metres as root^position + min - 1, where root = (max - min +
     * 1)^(1/max). Position 0 gives min and position max gives max. With min 10 and max 2000, root
     * is about 1.0038, so position 1000 gives about sqrt(1991) + 9 ≈ 53.6 m. Resolution is fine at
     * short distances and coarse near the top.
     */
    private float getSliderExpValue(float sliderValue, float sliderMin, float sliderMax)
    {
        double root = Math.pow(sliderMax - sliderMin + 1, 1f / sliderMax);
        return (float)(Math.pow(root, sliderValue) + sliderMin - 1d);
    }

    /**
     * Inverse of getSliderExpValue: log(expValue - min + 1) / log(root). With min 10 and max 2000,
     * 2000 m gives position 2000 and 10 m gives position 0. A finite result needs expValue > min -
     * 1.
     */
    private float setSliderValueWithExpValue(float expValue, float sliderMin, float sliderMax)
    {
        double root = Math.pow(sliderMax - sliderMin + 1.0f, 1f / sliderMax);
        return (float)(Math.log(expValue - sliderMin + 1.0f) / Math.log(root));
    }


    /**
     * May be called off the UI thread, so every widget change is posted with runOnUiThread. The
     * argument only selects which sections to refresh; values always come from the controller's
     * full dictionary. Null refreshes all sections.
     */
    @Override
    public void onNotificationDictionaryChanged(final Bundle notificationDic)
    {
        final Activity activity = this.getActivity();
        if (activity != null) {
            ARDrone3DeviceController droneDeviceController = (ARDrone3DeviceController) ((MainARActivity) activity).getDeviceController();
            if (droneDeviceController != null)
            {
                ARBundle noti = droneDeviceController.getNotificationDictionary();
                if ((notificationDic == null) || (notificationDic.containsKey("ARDrone3DeviceControllerPilotingSettingsStateMaxAltitudeChangedNotification")))
                {
                    Bundle bundle = noti.getBundle("ARDrone3DeviceControllerPilotingSettingsStateMaxAltitudeChangedNotification");

                    if (bundle != null)
                    {
                        final float min = bundle.getFloat("ARDrone3DeviceControllerPilotingSettingsStateMaxAltitudeChangedNotificationMinKey");
                        final float max = bundle.getFloat("ARDrone3DeviceControllerPilotingSettingsStateMaxAltitudeChangedNotificationMaxKey");
                        final float curr = bundle.getFloat("ARDrone3DeviceControllerPilotingSettingsStateMaxAltitudeChangedNotificationCurrentKey");

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                ARDrone3FlightLimitsSettingsPage.this.maxAltitudeSlider.setMinimumValue(min);
                                ARDrone3FlightLimitsSettingsPage.this.maxAltitudeSlider.setMaximumValue(max);
                                // The min and max are set before the value, so the position is
                                // computed against the drone's new range. Re-enabling here
                                // completes the round trip started when buttonClicked disabled the
                                // slider.
                                ARDrone3FlightLimitsSettingsPage.this.maxAltitudeSlider.setValue(setSliderValueWithExpValue(curr, min, max));

                                ARDrone3FlightLimitsSettingsPage.this.maxAltitudeSlider.setEnabled(true);
                            }
                        });
                    }
                }

                if ((notificationDic == null) || (notificationDic.containsKey("ARDrone3DeviceControllerPilotingSettingsStateNoFlyOverMaxDistanceChangedNotification")))
                {
                    Bundle bundle = noti.getBundle("ARDrone3DeviceControllerPilotingSettingsStateNoFlyOverMaxDistanceChangedNotification");

                    if (bundle != null)
                    {
                        // Set before the max-distance section below, so a single null refresh can
                        // make that section run in the same call.
                        maxDistanceLimitAvailable = true;

                        // Any nonzero byte means the drone should not fly beyond the maximum
                        // distance.
                        final boolean checked = (bundle.getByte("ARDrone3DeviceControllerPilotingSettingsStateNoFlyOverMaxDistanceChangedNotificationShouldNotFlyOverKey") == 0) ? false : true;

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                ARDrone3FlightLimitsSettingsPage.this.maxDistanceCheckBox.setVisibility(View.VISIBLE);
                                ARDrone3FlightLimitsSettingsPage.this.maxDistanceCheckBox.setEnabled(true);
                                ARDrone3FlightLimitsSettingsPage.this.maxDistanceCheckBox.setChecked(checked);
                            }
                        });
                    }
                }

                if (this.maxDistanceLimitAvailable && ((notificationDic == null) || (notificationDic.containsKey("ARDrone3DeviceControllerPilotingSettingsStateMaxDistanceChangedNotification"))))
                {
                    Bundle bundle = noti.getBundle("ARDrone3DeviceControllerPilotingSettingsStateMaxDistanceChangedNotification");

                    if (bundle != null)
                    {
                        final float min = bundle.getFloat("ARDrone3DeviceControllerPilotingSettingsStateMaxDistanceChangedNotificationMinKey");
                        final float max = bundle.getFloat("ARDrone3DeviceControllerPilotingSettingsStateMaxDistanceChangedNotificationMaxKey");
                        final float curr = bundle.getFloat("ARDrone3DeviceControllerPilotingSettingsStateMaxDistanceChangedNotificationCurrentKey");

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                ARDrone3FlightLimitsSettingsPage.this.maxDistanceSlider.setMinimumValue(min);
                                ARDrone3FlightLimitsSettingsPage.this.maxDistanceSlider.setMaximumValue(max);
                                ARDrone3FlightLimitsSettingsPage.this.maxDistanceSlider.setValue(setSliderValueWithExpValue(curr, min, max));

                                // Copies the drone's distance into local settings. The preference
                                // listener then reloads it and reformats the label.
                                saveMaxDistanceInLocalSettings();
                            }
                        });
                    }
                }
            }
        }
    }

    private void valueChanged(View view)
    {
        if (view == this.maxAltitudeSlider)
        {
            // Formats the altitude in metres with one decimal, e.g. "53.6 m".
            String result = String.format("%1.1f m", getSliderExpValue(this.maxAltitudeSlider.getCurrentValue(), this.maxAltitudeSlider.getMinimumValue(), this.maxAltitudeSlider.getMaximumValue()));
            this.maxAltitudeSlider.setDisplayValue(result);
        }
        else if (view == this.maxDistanceSlider)
        {
            setMaxDistanceDisplayedValue(getSliderExpValue(this.maxDistanceSlider.getCurrentValue(), this.maxDistanceSlider.getMinimumValue(), this.maxDistanceSlider.getMaximumValue()));
        }
    }

    /**
     * Sends the current value of whichever widget was committed. The altitude slider and checkbox
     * are disabled until the drone answers with a matching notification.
     */
    private void buttonClicked(View view)
    {
        MainARActivity activity = (MainARActivity)getActivity();
        if (activity != null)
        {
            ARDrone3DeviceController droneDeviceController = (ARDrone3DeviceController) activity.getDeviceController();

            if (view == this.maxAltitudeSlider)
            {
                // Converted to metres and rounded to one decimal before sending, e.g. 53.64 m is
                // sent as 53.6.
                droneDeviceController.userRequestedPilotingSettingsMaxAltitude(getSliderRoundValue(getSliderExpValue(this.maxAltitudeSlider.getCurrentValue(), this.maxAltitudeSlider.getMinimumValue(), this.maxAltitudeSlider.getMaximumValue()), 1));
                this.maxAltitudeSlider.setEnabled(false);
            }
            else if (view == this.maxDistanceSlider)
            {
                if (this.maxDistanceLimitAvailable) {
                    droneDeviceController.userRequestedPilotingSettingsMaxDistance(getSliderRoundValue(getSliderExpValue(this.maxDistanceSlider.getCurrentValue(), this.maxDistanceSlider.getMinimumValue(), this.maxDistanceSlider.getMaximumValue()), 1));
                }

                // Saved locally even when the drone has not reported the no-fly-over state, so the
                // chosen distance persists either way.
                saveMaxDistanceInLocalSettings();
            }
            else if (view == this.maxDistanceCheckBox)
            {
                droneDeviceController.userRequestedPilotingSettingsNoFlyOverMaxDistance(this.maxDistanceCheckBox.isChecked());
                this.maxDistanceCheckBox.setEnabled(false);
            }
        }
    }

    /**
     * Only runs once onCreateView has assigned the sliders. The label is computed from the
     * slider's current value after setValue rather than from the argument, so it shows what the
     * slider actually holds.
     */
    private void setMaxDistance(float value)
    {

        if (this.maxAltitudeSlider != null) {

            maxDistanceSlider.setValue(setSliderValueWithExpValue(value, maxDistanceSlider.getMinimumValue(), maxDistanceSlider.getMaximumValue()));
            setMaxDistanceDisplayedValue(getSliderExpValue(this.maxDistanceSlider.getCurrentValue(), this.maxDistanceSlider.getMinimumValue(), this.maxDistanceSlider.getMaximumValue()));
        }
    }


    /**
     * Above 1000 m the distance shows in kilometres with one decimal, e.g. 1500 becomes "1.5 km".
     * Exactly 1000 stays "1000 m", and 53.6 becomes "54 m".
     */
    private void setMaxDistanceDisplayedValue(float value) {
        String result;
        if (value > 1000) {
            result = String.format("%1.1f km", value / 1000);
        } else {
            result = String.format("%d m", Math.round(value));
        }
        this.maxDistanceSlider.setDisplayValue(result);
    }




    /**
     * Returning false leaves the event unconsumed, so the slider still handles its own dragging.
     * Commit happens only on lift.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            buttonClicked(view);
        }
        return false;
    }
}
