/*
 * Shows a settings page for a tilt-limit slider, a rotation-speed slider, a left-handed switch and
 * a three-way piloting-mode selector. The slider ranges and values come from the device
 * controller's notification dictionary. That dictionary is read on resume and again whenever a
 * "DeviceControllerNotificationDictionaryChanged" local broadcast arrives while the page is
 * resumed. A slider stays disabled until such data arrives, and it is disabled again each time its
 * value is sent, so it reopens only when the drone reports back. Piloting mode and handedness are
 * kept in a private shared-preferences file, written on user input and reloaded through a change
 * listener that lives from onCreateView to onDestroyView.
 */
package com.renrinix.freeflight3.settings.ardrone3;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARCircularSlider;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.device.ardrone3.ARDrone3HUD;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.ThemeUtils;

public class ARDrone3PilotingSettingsPage extends ARFragment implements ARSegmentedControl.OnSegmentItemCheckedChangeListener, NotificationDictionaryReceiverDelegate, ARSettingsPageInterface, View.OnTouchListener, ARCircularSlider.OnValueChangeListener, ARCircularSlider.OnEditionListener
{

    /**
     * Ordinals double as segment indexes and as the stored piloting-type value. MAX is a count
     * sentinel that sizes the label array and is not a selectable mode.
     */
    public enum eARDRONE3_PILOTING_CONTROLLER_TYPE
    {
        ARDRONE3_PILOTING_CONTROLLER_TYPE_ACE,
        ARDRONE3_PILOTING_CONTROLLER_TYPE_NORMAL,
        ARDRONE3_PILOTING_CONTROLLER_TYPE_JOYPAD,
        ARDRONE3_PILOTING_CONTROLLER_TYPE_MAX
    };

    // Log tag

    private static final String TAG = ARDrone3PilotingSettingsPage.class.getSimpleName();

    public ARCheckBox leftHandedCheckBox;
    public ARSegmentedControl pilotingSegmentedControl;
    private ARCircularSlider maxAngleSlider;
    private ARCircularSlider speedAngleSlider;
    /**
     * Optional and may be null. It is checked before each call and is told after a local
     * preference has been written.
     */
    private ARDrone3PilotingSettingsListener listener;
    /**
     * Created in onCreateView, registered in onResume and unregistered in onPause.
     */
    private NotificationDictionaryReceiver notificationDictionaryReceiver;


/* =============================================================================================
       FRAGMENT'S LIFECYCLE METHODS
   ============================================================================================= */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.ardrone3pilotingsettingspage, container, false);

        ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();
        view.setBackgroundColor(Color.TRANSPARENT);

        // The casts assume the inflated layout holds these ids with these widget types.
        this.maxAngleSlider = (ARCircularSlider)view.findViewById(R.id.bdps_maxangleslider);
        this.speedAngleSlider = (ARCircularSlider)view.findViewById(R.id.bdps_speedangleslider);
        this.leftHandedCheckBox = (ARCheckBox)view.findViewById(R.id.bdps_lefthandedcheckbox);
        this.pilotingSegmentedControl = (ARSegmentedControl)view.findViewById(R.id.bdps_pilotingsegmentedcontrol);

        this.maxAngleSlider.setTitle(getResources().getString(R.string.PI001002).toUpperCase());
        // Both sliders start disabled and are enabled only once onNotificationDictionaryChanged
        // finds a range for them.
        this.maxAngleSlider.setEnabled(false);
        this.speedAngleSlider.setTitle(getResources().getString(R.string.PI002010).toUpperCase());
        this.speedAngleSlider.setEnabled(false);

        this.leftHandedCheckBox.setText(getResources().getString(R.string.PI001005).toUpperCase());
        this.leftHandedCheckBox.setCheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_on));
        this.leftHandedCheckBox.setUncheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_off));

        // The array length is the MAX ordinal (3), and each label is stored at its mode's ordinal.
        // For example, segment 1 shows the NORMAL label.
        String[] pilotingControlTypes = new String[eARDRONE3_PILOTING_CONTROLLER_TYPE.ARDRONE3_PILOTING_CONTROLLER_TYPE_MAX.ordinal()];
        pilotingControlTypes[eARDRONE3_PILOTING_CONTROLLER_TYPE.ARDRONE3_PILOTING_CONTROLLER_TYPE_ACE.ordinal()] = getResources().getString(R.string.PI001009).toUpperCase();
        pilotingControlTypes[eARDRONE3_PILOTING_CONTROLLER_TYPE.ARDRONE3_PILOTING_CONTROLLER_TYPE_NORMAL.ordinal()] = getResources().getString(R.string.PI001010).toUpperCase();
        pilotingControlTypes[eARDRONE3_PILOTING_CONTROLLER_TYPE.ARDRONE3_PILOTING_CONTROLLER_TYPE_JOYPAD.ordinal()] = getResources().getString(R.string.PI001011).toUpperCase();

        this.pilotingSegmentedControl.setSegments(pilotingControlTypes);

        // A second theme pass, with the piloting-settings theme and its applicator, runs near the
        // end of this method after the saved settings are loaded.
        ARTheme.recursivelyApplyARTheme(view, ApplicationTheme.settingsTheme());

        this.pilotingSegmentedControl.setSegmentItemCheckedChangeListener(this);

        boolean isHIDController = ((getActivity() != null) && ((MainARActivity) getActivity()).getSkyControllerDeviceController() != null)|| DeviceUtils.isSkycontroller();

        if (!isHIDController
                && (((MainARActivity) getARActivity()).getDeviceControllerType() != MainARActivity.ENUM_DEVICE_CONTROLLER_TYPE.DEVICE_CONTROLLER_GAMEPAD)) {
        }

        // Each slider sends value changes, touches and edit events back to this page, and moves by
        // 1 per key step.
        this.initCircularSlider(this.maxAngleSlider);
        this.initCircularSlider(this.speedAngleSlider);

        // Checkbox clicks go through buttonClicked, which saves the new handedness.
        this.leftHandedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClicked(v);
            }
        });

        // Saved values are loaded before the change listener is registered, so the first fill
        // comes from this direct call.
        this.loadLocalSettings();
        SharedPreferences pref = getActivity().getSharedPreferences("ARDRONE3_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        pref.registerOnSharedPreferenceChangeListener(this.onSharedPreferenceChangeListener);
        // The receiver only exists here; it receives nothing until registerReceivers runs in
        // onResume.
        initBroadcastReceivers();
        ARTheme.recursivelyApplyARTheme(view,theme, ThemeUtils.getSettingsThemeApplicator());
        FontUtils.applyFont(getActivity(), view);

        return view;
    }

    /**
     * Wires one slider to this page for all three slider callbacks and for raw touches.
     */
    private void initCircularSlider(@NonNull ARCircularSlider slider){
        slider.setOnValueChangeListener(this);
        slider.setOnTouchListener(this);
        slider.setOnEditionListener(this);
        slider.setKeyIncrementStep(1f);
    }

    @Override
    public boolean settingsViewPagerShouldDisplayResetButton() {
        // Returning true asks the pager to show its reset button. A reset rewrites the shared
        // preferences, and onSharedPreferenceChangeListener then reloads this page's controls.
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A null dictionary makes the handler read both settings from the controller's current
        // dictionary, so values that changed while paused are shown on return.
        this.onNotificationDictionaryChanged(null);

        this.registerReceivers();
    }

    @Override
    public void onPause()
    {
        // Unregistering here matches the registration in onResume, so broadcasts reach only a
        // resumed page.
        this.unregisterReceivers();

        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();


        // Paired with the registration in onCreateView. This uses the same file name that every
        // read and write on this page uses.
        SharedPreferences pref = getActivity().getSharedPreferences("ARDRONE3_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        pref.unregisterOnSharedPreferenceChangeListener(this.onSharedPreferenceChangeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

/* =============================================================================================
	   BROADCAST RECEIVERS
   ============================================================================================= */

    private void initBroadcastReceivers()
    {
        // The receiver is built with this page as its delegate, so matching broadcasts land in
        // onNotificationDictionaryChanged.
        this.notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceivers()
    {
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());

        // The action name must match the one the device controller broadcasts with.
        localBroadcastMgr.registerReceiver(this.notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterReceivers()
    {
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());

        localBroadcastMgr.unregisterReceiver(this.notificationDictionaryReceiver);
    }

    /**
     * Reacts only to the two keys this page displays, for example after resetSettings rewrites
     * them. Other keys in the same file, such as max distance or picture format, are ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if(key.equals("ARDRONE3_PILOTING_TYPE_KEY") || key.equals("ARDRONE3_PILOTING_LEFTHANDNESS_KEY"))
                loadLocalSettings();
        }
    };

    /**
     * The stored int is used directly as a segment index. When nothing is stored, it falls back to
     * the default piloting type's ordinal, and handedness falls back to false.
     */
    private void loadLocalSettings(){
        SharedPreferences pref = getActivity().getSharedPreferences("ARDRONE3_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        int pilotingType = pref.getInt("ARDRONE3_PILOTING_TYPE_KEY", ARDrone3HUD.ARDRONE3_PILOTING_DEFAULT_TYPE.ordinal());
        this.pilotingSegmentedControl.checkSegment(pilotingType);

        boolean leftHandness = pref.getBoolean("ARDRONE3_PILOTING_LEFTHANDNESS_KEY", false);
        this.leftHandedCheckBox.setChecked(leftHandness);

    }


    /**
     * A null argument refreshes both sliders; otherwise only the sections whose key is present in
     * the dictionary are refreshed. The values are always read from the controller's full
     * dictionary, not from the argument. The cast assumes the activity's controller is an
     * ARDrone3DeviceController.
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle notificationDictionary)
    {
        final Activity activity = this.getActivity();
        if (activity != null)
        {
            if ((notificationDictionary == null) || (notificationDictionary.containsKey("ARDrone3DeviceControllerPilotingSettingsStateMaxTiltChangedNotification")))
            {
                final ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity)activity).getDeviceController();
                if (deviceController != null)
                {
                    final Bundle notificationBundle = deviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerPilotingSettingsStateMaxTiltChangedNotification");
                    // With no stored bundle, the slider keeps its previous state, including
                    // staying disabled.
                    if (notificationBundle != null)
                    {
                        // Update UI
                        final float minValue = notificationBundle.getFloat("ARDrone3DeviceControllerPilotingSettingsStateMaxTiltChangedNotificationMinKey");
                        final float maxValue = notificationBundle.getFloat("ARDrone3DeviceControllerPilotingSettingsStateMaxTiltChangedNotificationMaxKey");
                        final float currentValue = notificationBundle.getFloat("ARDrone3DeviceControllerPilotingSettingsStateMaxTiltChangedNotificationCurrentKey");
                        // runOnUiThread runs the update immediately when already on the UI thread,
                        // and queues it otherwise.
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ARDrone3PilotingSettingsPage.this.maxAngleSlider.setMinimumValue(minValue);
                                ARDrone3PilotingSettingsPage.this.maxAngleSlider.setMaximumValue(maxValue);
                                ARDrone3PilotingSettingsPage.this.maxAngleSlider.setValue(currentValue);
                                // Re-enabling here closes the round trip begun in buttonClicked,
                                // which disabled the slider after sending its value.
                                ARDrone3PilotingSettingsPage.this.maxAngleSlider.setEnabled(true);
                            }
                        });
                    }
                }
            }

            // Same flow as the tilt section, for the rotation-speed slider, which is also made
            // visible.
            if ((notificationDictionary == null) || (notificationDictionary.containsKey("ARDrone3DeviceControllerSpeedSettingsStateMaxPitchRollRotationSpeedChangedNotification")))
            {
                final ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity)activity).getDeviceController();
                if (deviceController != null)
                {
                    final Bundle notificationBundle = deviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerSpeedSettingsStateMaxPitchRollRotationSpeedChangedNotification");
                    if (notificationBundle != null)
                    {
                        // Update UI
                        final float minValue = notificationBundle.getFloat("ARDrone3DeviceControllerSpeedSettingsStateMaxPitchRollRotationSpeedChangedNotificationMinKey");
                        final float maxValue = notificationBundle.getFloat("ARDrone3DeviceControllerSpeedSettingsStateMaxPitchRollRotationSpeedChangedNotificationMaxKey");
                        final float currentValue = notificationBundle.getFloat("ARDrone3DeviceControllerSpeedSettingsStateMaxPitchRollRotationSpeedChangedNotificationCurrentKey");
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ARDrone3PilotingSettingsPage.this.speedAngleSlider.setMinimumValue(minValue);
                                ARDrone3PilotingSettingsPage.this.speedAngleSlider.setMaximumValue(maxValue);
                                ARDrone3PilotingSettingsPage.this.speedAngleSlider.setValue(currentValue);
                                ARDrone3PilotingSettingsPage.this.speedAngleSlider.setEnabled(true);
                                ARDrone3PilotingSettingsPage.this.speedAngleSlider.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        }
    }

/* =============================================================================================
       LISTENERS METHODS
   ============================================================================================= */
    @Override
    public void onSegmentItemCheckedChanged(ARSegmentedControl v, int checkedSegmentIndex) {
        // Save the setting
        SharedPreferences pref = getActivity().getSharedPreferences("ARDRONE3_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is stored before the listener below is told.
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putInt("ARDRONE3_PILOTING_TYPE_KEY", checkedSegmentIndex);
        prefEditor.commit();

        // The listener is called after the save, so it can read the new piloting type from
        // preferences.
        if (this.listener != null) this.listener.pilotingTypeSettingsChanged();
    }

    /**
     * On finger lift the touched slider's value is sent. Returning false leaves the event to the
     * slider's own handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {

        // Send the slider value
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            this.buttonClicked(v);
        }

        return false;
    }

    /*============================================
    * Circular Slider callback
    * ==========================================*/

    @Override
    public void onValueChange(ARCircularSlider view, float currentValue) {
        Log.d(TAG, "click on max angle slider");
        // Only the label text is refreshed here; nothing is sent to the drone until the touch ends
        // or editing finishes.
        this.valueChanged(view);
    }

    @Override
    public void onEditionStart(ARCircularSlider view) {
        // nothing to do.
    }

    @Override
    public void onEditionEnd(ARCircularSlider view) {
        // Ending an edit sends the slider's value the same way a finger lift does.
        this.buttonClicked(view);
    }

/* =============================================================================================
       PRIVATE METHODS AND CALLBACKS
   ============================================================================================= */

    private void valueChanged(View view){
        // The value is truncated for display; for example, 12.7 shows as "12 °". The speed slider
        // uses a "°/s" suffix instead.
        if(view == this.maxAngleSlider){
            this.maxAngleSlider.setDisplayValue(String.format("%d °",((int)this.maxAngleSlider.getCurrentValue())));
        }
        else if(view == this.speedAngleSlider){
            this.speedAngleSlider.setDisplayValue(String.format("%d °/s",((int)this.speedAngleSlider.getCurrentValue())));
        }

    }

    /**
     * Dispatches on the identity of the view. Nothing happens when the activity or its device
     * controller is null, and that includes the handedness save, which sits inside the controller
     * check.
     */
    private void buttonClicked(View v)
    {
        final MainARActivity activity = (MainARActivity) this.getActivity();
        if (activity != null)
        {
            final ARDrone3DeviceController deviceController = (ARDrone3DeviceController) activity.getDeviceController();
            if (deviceController != null)
            {
                if (v == this.maxAngleSlider)
                {
                    // The slider is locked after sending until a max-tilt notification re-enables
                    // it with the drone's accepted value.
                    deviceController.userRequestedPilotingSettingsMaxTilt(this.maxAngleSlider.getCurrentValue());
                    this.maxAngleSlider.setEnabled(false);
                }
                else if (v == this.speedAngleSlider)
                {
                    // The speed slider's value is sent as the pitch-speed request and is locked
                    // the same way until its notification arrives.
                    deviceController.userRequestedPilotingSettingsPitchSpeed(this.speedAngleSlider.getCurrentValue());
                    this.speedAngleSlider.setEnabled(false);
                }
                else if (v == this.leftHandedCheckBox)
                {
                    // Save the setting
                    SharedPreferences pref = activity.getSharedPreferences("ARDRONE3_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = pref.edit();
                    // Reads the checkbox state after the click has toggled it.
                    prefEditor.putBoolean("ARDRONE3_PILOTING_LEFTHANDNESS_KEY", this.leftHandedCheckBox.isChecked());
                    prefEditor.commit();

                    if (this.listener != null) this.listener.leftHandedSettingsChanged();
                }
            }


        }
    }

    public ARDrone3PilotingSettingsListener getListener() {
        return listener;
    }

    public void setListener(ARDrone3PilotingSettingsListener listener) {
        this.listener = listener;
    }

}
