/*
 * Shows a minidrone speed-settings page with two circular sliders and two switches. They mirror
 * state reported by the device controller and send the user's changes back to it. Each
 * dictionary-change broadcast reaches onNotificationDictionaryChanged, which reads the
 * controller's notification dictionary, updates the widgets on the UI thread and records whether
 * the hydrofoil accessory is fitted. That shared hydrofoil flag makes the left slider drive
 * horizontal instead of vertical speed, puts the rotation slider on a uniform 0.1 to 1.0 scale
 * converted by getUniformValue and getCurrentValue, and picks the labels in valueChanged. Slider
 * releases and switch taps routed through buttonClicked send a request and disable that control
 * until a later notification enables it again.
 */
package com.renrinix.freeflight3.settings.minidrone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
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
import com.renrinix.freeflight3.device.AccessoryController;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ARLimitUtils;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.ThemeUtils;

/**
 * Implements the dictionary delegate so the NotificationDictionaryReceiver created in
 * initBroadcastReceivers can forward each broadcast to onNotificationDictionaryChanged.
 */
public class MiniDroneSpeedSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate,
                                                                 ARSettingsPageInterface
{
    private static final String TAG = MiniDroneSpeedSettingsPage.class.getSimpleName();

    /**
     * Bounds of the uniform scale shown on the rotation slider in hydrofoil mode; the device's own
     * min and max are mapped onto this range and back.
     */
    private static final float HYDROFOIL_UNIFORM_ROTATION_SPEED_MIN = 0.1f;
    private static final float HYDROFOIL_UNIFORM_ROTATION_SPEED_MAX = 1.0f;

    private ARCircularSlider maxVerticalSpeedSlider;
    private ARCircularSlider maxRotationSpeedSlider;
    private ARCheckBox accessoryCheckBox;
    private ARCheckBox cutOutCheckBox;

    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    private AccessoryController accessoryController;
    private BroadcastReceiver deviceControllerWillStopReceiver;

    /**
     * Set from the modification-enabled notification and read when the accessory block decides
     * whether the accessory switch is enabled; it starts true, so the switch can be enabled before
     * that notification is seen.
     */
    private boolean accessoryConfigModificationEnabled = true;
    /**
     * Updated only by the accessory-config block of onNotificationDictionaryChanged; valueChanged,
     * buttonClicked and the posted UI runnables all branch on it.
     */
    private boolean mIsHydrofoilMode = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The cast requires the layout's root to be a RelativeLayout; attachToRoot is false
        // because the fragment framework adds the returned view itself.
        RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.minidronespeedsettingspage, container, false);

        view.setBackgroundColor(Color.TRANSPARENT);

        ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();

        maxVerticalSpeedSlider = (ARCircularSlider)view.findViewById(R.id.mdss_maxverticalspeedslider);
        maxRotationSpeedSlider = (ARCircularSlider)view.findViewById(R.id.mdss_maxrotationspeedslider);
        accessoryCheckBox = (ARCheckBox)view.findViewById(R.id.mdss_wheelscheckbox);
        cutOutCheckBox = (ARCheckBox)view.findViewById(R.id.mdss_cutoutcheckbox);

        maxVerticalSpeedSlider.setTitle(getResources().getString(R.string.PI002001).toUpperCase());
        // Every control starts disabled and stays that way until a notification carrying its range
        // or state arrives and enables it.
        maxVerticalSpeedSlider.setEnabled(false);

        maxRotationSpeedSlider.setTitle(getResources().getString(R.string.PI002002).toUpperCase());
        maxRotationSpeedSlider.setEnabled(false);

        accessoryCheckBox.setText(getResources().getString(R.string.PI001012).toUpperCase());
        accessoryCheckBox.setCheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_on));
        accessoryCheckBox.setUncheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_off));
        accessoryCheckBox.setEnabled(false);

        cutOutCheckBox.setText(getResources().getString(R.string.PI001013).toUpperCase());
        cutOutCheckBox.setCheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_on));
        cutOutCheckBox.setUncheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_off));
        cutOutCheckBox.setEnabled(false);

        // Fires while the slider moves and only refreshes the displayed text; nothing is sent to
        // the drone until the finger is lifted.
        maxVerticalSpeedSlider.setOnValueChangeListener(new ARCircularSlider.OnValueChangeListener()
        {
            @Override
            public void onValueChange(ARCircularSlider view, float currentValue)
            {
                valueChanged(view);
            }
        });

        // Sends the value only on ACTION_UP, so a drag produces one request; returning false lets
        // the slider keep handling the touch itself.
        maxVerticalSpeedSlider.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    buttonClicked(v);
                }
                return false;
            }
        });

        maxRotationSpeedSlider.setOnValueChangeListener(new ARCircularSlider.OnValueChangeListener()
        {
            @Override
            public void onValueChange(ARCircularSlider view, float currentValue)
            {
                valueChanged(view);
            }
        });

        maxRotationSpeedSlider.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    buttonClicked(v);
                }
                return false;
            }
        });

        // This listener only lasts until an accessory-config notification with a known accessory
        // arrives, which replaces it with either the popup or the switchAccessory listener.
        accessoryCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                buttonClicked(accessoryCheckBox);
            }
        });

        cutOutCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                buttonClicked(cutOutCheckBox);
            }
        });

        // Must exist before the refresh below, because the accessory block calls into
        // accessoryController, and before the will-stop receiver can fire.
        accessoryController = new AccessoryController((MainARActivity)getARActivity());

        loadLocalSettings();

        // update from the last dictionary values
        onNotificationDictionaryChanged(null);

        // initBroadcastReceivers must run first, since registerReceivers registers the receiver it
        // creates.
        initBroadcastReceivers();
        registerReceivers();
        
        ARTheme.recursivelyApplyARTheme(view, theme, ThemeUtils.getSettingsThemeApplicator(), customTheme);
        FontUtils.applyFont(getActivity(), view);

        return view;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are registered in onCreateView and unregistered in onDestroyView; this call
        // is then a no-op.
        unregisterReceivers();

        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        // Undoes the registration made in onCreateView, so a recreated view registers fresh
        // receivers instead of adding duplicates.
        unregisterReceivers();

        super.onDestroyView();
    }

    @Override
    public boolean settingsViewPagerShouldDisplayResetButton()
    {
        // Returning true asks the hosting settings pager to show its reset button for this page.
        return true;
    }

    private void initBroadcastReceivers()
    {
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceivers()
    {
        // The application context gives the same LocalBroadcastManager instance that
        // unregisterReceivers uses, so both calls act on one registry.
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        localBroadcastMgr.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));

        // A new will-stop receiver is built on each registration; it closes any open accessory
        // configuration dialog when the device controller announces it is stopping.
        deviceControllerWillStopReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if(accessoryController != null)
                {
                    accessoryController.closeConfigurationDialog();
                }
            }
        };
        localBroadcastMgr.registerReceiver(deviceControllerWillStopReceiver, new IntentFilter("DeviceControllerWillStopNotification"));
    }

    private void unregisterReceivers()
    {
        // Unregistering a receiver the manager does not hold has no effect, which is why this can
        // run from both onDestroyView and onDestroy.
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        localBroadcastMgr.unregisterReceiver(notificationDictionaryReceiver);
        localBroadcastMgr.unregisterReceiver(deviceControllerWillStopReceiver);
    }

    private void loadLocalSettings()
    {
    }

    /**
     * Returns null when the fragment is detached (no activity) or when the activity's controller
     * is not a MiniDroneDeviceController. Callers skip all work in that case, which also
     * guarantees getActivity() is non-null inside their blocks.
     */
    private MiniDroneDeviceController getDeviceController()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            DeviceController deviceController = ((MainARActivity)activity).getDeviceController();
            if (deviceController instanceof MiniDroneDeviceController)
            {
                return ((MiniDroneDeviceController)deviceController);
            }
        }
        return null;
    }

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary)
    {
        final MiniDroneDeviceController deviceController = getDeviceController();

        if (deviceController != null)
        {
            ARBundle ardictionary = null;

            // A null dictionary means "refresh everything", so each block below runs. Otherwise
            // only blocks whose key appears in the incoming bundle run, and their data is read
            // from the controller's full notification dictionary.
            if ((dictionary == null) || (dictionary.containsKey("DeviceControllerAccessoryStateAccessoryConfigChangedNotification")))
            {
                ardictionary = getNotificationDictionary(deviceController, ardictionary);

                // The accessory block runs before the speed blocks because it sets
                // mIsHydrofoilMode, which they branch on within this same call.
                final Bundle notificationBundle = ardictionary.getBundle("DeviceControllerAccessoryStateAccessoryConfigChangedNotification");
                if (notificationBundle != null)
                {
                    accessoryController.onAccessoryStateAccessoryConfigChanged(notificationBundle, false);

                    // When the key is absent the MAX enum value is used, and the UI code below
                    // treats MAX as "no accessory".
                    final int accessoryInt = notificationBundle.getInt("DeviceControllerAccessoryStateAccessoryConfigChangedNotificationNewAccessoryKey",
                                                                       ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_MAX.getValue());

                    mIsHydrofoilMode = (accessoryInt == ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_HYDROFOIL.getValue());

                    // In hydrofoil mode the left slider shows horizontal speed; if the dictionary
                    // has no horizontal-speed entry yet, there is no range to show, so the slider
                    // is disabled.
                    final boolean needDisableLeftSlider = mIsHydrofoilMode && !ardictionary.containsKey("MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotification");

                    Log.d(TAG, "accessory: " + ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.getFromValue(accessoryInt).toString());

                    // Widget changes are posted to the UI thread; if this already is the UI
                    // thread, runOnUiThread runs the block at once.
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (needDisableLeftSlider)
                            {
                                maxVerticalSpeedSlider.setEnabled(false);
                            }

                            // Any accessory value other than MAX counts as a known accessory and
                            // enables the switch, subject to accessoryConfigModificationEnabled.
                            if (accessoryInt != ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_MAX.getValue())
                            {
                                if(accessoryController.getNumberOfAccessoriesSupported() > 2)//If there are more than 2 accessories supported => Display Popup to choose which one you want
                                {
                                    accessoryCheckBox.setEnabled(accessoryConfigModificationEnabled);
                                    accessoryCheckBox.setChecked(true);//There are always an accessory here
                                    accessoryCheckBox.setText(accessoryController.getAccessoryName(ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.getFromValue(accessoryInt)));
                                    accessoryCheckBox.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            accessoryCheckBox.setChecked(true);//When you try to toggle it, we show the popup and dont change the state
                                            accessoryController.showAccessoryConfigurationPopUp(true);
                                        }
                                    });
                                }
                                else//If there are only 2 accessories possible => normal toggle behaviour
                                {
                                    accessoryCheckBox.setEnabled(accessoryConfigModificationEnabled);
                                    // With two or fewer supported accessories the switch reflects
                                    // whether the single accepted accessory is fitted and toggles
                                    // it through switchAccessory.
                                    accessoryCheckBox.setChecked(accessoryController.hasAccessory());
                                    accessoryCheckBox.setText(accessoryController.getAccessoryName(accessoryController.getOnlyAccessoryAccepted()).toUpperCase());
                                    accessoryCheckBox.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            accessoryController.switchAccessory();
                                        }
                                    });
                                }
                            }
                            else
                            {
                                // No known accessory leaves the switch disabled and unchecked,
                                // whatever the last wheels notification set.
                                accessoryCheckBox.setEnabled(false);
                                accessoryCheckBox.setChecked(false);
                            }
                        }
                    });
                }
            }

            // If this call carried no accessory-config entry, mIsHydrofoilMode keeps its value
            // from an earlier notification. This block fills the left slider with the device's
            // vertical-speed range only outside hydrofoil mode.
            if (!mIsHydrofoilMode && ((dictionary == null) || (dictionary.containsKey("MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotification"))))
            {
                ardictionary = getNotificationDictionary(deviceController, ardictionary);

                Bundle notificationBundle = ardictionary.getBundle("MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotification");
                if (notificationBundle != null)
                {
                    final float minValue = notificationBundle.getFloat("MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotificationMinKey");
                    final float maxValue = notificationBundle.getFloat("MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotificationMaxKey");
                    final float currentValue = notificationBundle.getFloat("MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotificationCurrentKey");
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            maxVerticalSpeedSlider.setMinimumValue(minValue);
                            maxVerticalSpeedSlider.setMaximumValue(maxValue);
                            maxVerticalSpeedSlider.setValue(currentValue);
                            maxVerticalSpeedSlider.setEnabled(true);
                            maxVerticalSpeedSlider.setTitle(getResources().getString(R.string.PI002001).toUpperCase());
                        }
                    });
                }
            }

            // Same left slider as the vertical block, but filled with the horizontal-speed range
            // and a different title; the two blocks are mutually exclusive through
            // mIsHydrofoilMode.
            if (mIsHydrofoilMode && ((dictionary == null) || (dictionary.containsKey("MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotification"))))
            {
                ardictionary = getNotificationDictionary(deviceController, ardictionary);

                Bundle notificationBundle = ardictionary.getBundle("MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotification");
                if (notificationBundle != null)
                {
                    final float minValue = notificationBundle.getFloat("MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotificationMinKey");
                    final float maxValue = notificationBundle.getFloat("MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotificationMaxKey");
                    final float currentValue = notificationBundle.getFloat("MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotificationCurrentKey");
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            maxVerticalSpeedSlider.setMinimumValue(minValue);
                            maxVerticalSpeedSlider.setMaximumValue(maxValue);
                            maxVerticalSpeedSlider.setValue(currentValue);
                            maxVerticalSpeedSlider.setEnabled(true);
                            maxVerticalSpeedSlider.setTitle(getResources().getString(R.string.PI002006).toUpperCase());
                        }
                    });
                }
            }

            if ((dictionary == null) || (dictionary.containsKey("MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotification")))
            {
                ardictionary = getNotificationDictionary(deviceController, ardictionary);

                Bundle notificationBundle = ardictionary.getBundle("MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotification");
                if (notificationBundle != null)
                {
                    final float minValue = notificationBundle.getFloat("MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotificationMinKey");
                    final float maxValue = notificationBundle.getFloat("MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotificationMaxKey");
                    final float currentValue = notificationBundle.getFloat("MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotificationCurrentKey");
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // mIsHydrofoilMode is read when the runnable runs, not when it was
                            // posted. In hydrofoil mode the slider shows the 0.1 to 1.0 uniform
                            // scale instead of the device range.
                            if (mIsHydrofoilMode)
                            {
                                maxRotationSpeedSlider.setMaximumValue(HYDROFOIL_UNIFORM_ROTATION_SPEED_MAX);
                                maxRotationSpeedSlider.setMinimumValue(HYDROFOIL_UNIFORM_ROTATION_SPEED_MIN);
                                // Converts the device's current value into the uniform scale. For
                                // example, with min 50, max 200 and current 125 the slider is set
                                // to 0.55.
                                maxRotationSpeedSlider.setValue(getUniformValue(maxValue, minValue, currentValue));
                                maxRotationSpeedSlider.setTitle(getResources().getString(R.string.PI002005).toUpperCase());
                            }
                            else
                            {
                                maxRotationSpeedSlider.setMinimumValue(minValue);
                                maxRotationSpeedSlider.setMaximumValue(maxValue);
                                maxRotationSpeedSlider.setValue(currentValue);
                                maxRotationSpeedSlider.setTitle(getResources().getString(R.string.PI002002).toUpperCase());
                            }
                            maxRotationSpeedSlider.setEnabled(true);
                        }
                    });

                }
            }

            if ((dictionary == null) || (dictionary.containsKey("MiniDroneDeviceControllerSpeedSettingsStateWheelsChangedNotification")))
            {
                ardictionary = getNotificationDictionary(deviceController, ardictionary);
                Bundle notificationBundle = ardictionary.getBundle("MiniDroneDeviceControllerSpeedSettingsStateWheelsChangedNotification");
                if (notificationBundle != null)
                {
                    // The wheels flag is carried as a byte; any non-zero value means present.
                    final boolean checked = (notificationBundle.getByte("MiniDroneDeviceControllerSpeedSettingsStateWheelsChangedNotificationPresentKey") != 0);
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            accessoryCheckBox.setChecked(checked);
                            accessoryCheckBox.setEnabled(true);
                        }
                    });
                }
            }

            if ((dictionary == null) || (dictionary.containsKey("MiniDroneDeviceControllerSettingsStateCutOutModeChangedNotification")))
            {
                ardictionary = getNotificationDictionary(deviceController, ardictionary);
                Bundle notificationBundle = ardictionary.getBundle("MiniDroneDeviceControllerSettingsStateCutOutModeChangedNotification");
                if (notificationBundle != null)
                {
                    final boolean checked = (notificationBundle.getByte("MiniDroneDeviceControllerSettingsStateCutOutModeChangedNotificationEnableKey") != 0);
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            cutOutCheckBox.setChecked(checked);
                            // The cut-out switch shows the device state but stays disabled while
                            // the hydrofoil is fitted.
                            cutOutCheckBox.setEnabled(!mIsHydrofoilMode);
                        }
                    });

                }
            }

            if ((dictionary == null) || (dictionary.containsKey("DeviceControllerAccessoryStateSupportedAccessoriesListChangedNotification")))
            {
                Log.d(TAG, "containsKey(MiniDroneDeviceControllerAndLibARCommands.DeviceControllerAccessoryStateSupportedAccessoriesListChangedNotification");
                ardictionary = getNotificationDictionary(deviceController, ardictionary);
                Bundle notificationBundle = ardictionary.getBundle("DeviceControllerAccessoryStateSupportedAccessoriesListChangedNotification");
                if (notificationBundle != null)
                {
                    // Passes the supported-accessory list to accessoryController, which keeps it
                    // for the accessory choices made elsewhere on this page.
                    accessoryController.onAccessoryStateSupportedAccessoriesListChanged(notificationBundle);
                }
            }

            if ((dictionary == null) || (dictionary.containsKey("DeviceControllerAccessoryStateAccessoryConfigModificationEnabledNotification")))
            {
                // Logs the whole incoming dictionary, which is null during the initial refresh.
                Log.d(TAG, "containsKey(MiniDroneDeviceControllerAndLibARCommands.DeviceControllerAccessoryStateAccessoryConfigModificationEnabledNotification - " + dictionary);
                ardictionary = getNotificationDictionary(deviceController, ardictionary);

                final Bundle notificationBundle = ardictionary.getBundle("DeviceControllerAccessoryStateAccessoryConfigModificationEnabledNotification");

                if (notificationBundle != null)
                {
                    Log.d(TAG, "onNotificationDictionaryChanged, notificationBundle not null");
                    // The flag is used only the next time the accessory block runs.
                    accessoryConfigModificationEnabled = (notificationBundle.getByte("DeviceControllerAccessoryStateAccessoryConfigModificationEnabledNotificationEnabledKey") != 0);
                }
            }
        }
    }

    /**
     * Fetches the controller's notification dictionary at most once per
     * onNotificationDictionaryChanged call. The first block that needs it loads it, and later
     * blocks reuse the same ARBundle passed back in.
     */
    private ARBundle getNotificationDictionary(@NonNull MiniDroneDeviceController deviceController, @Nullable ARBundle arDictionary)
    {
        return (arDictionary == null) ? deviceController.getNotificationDictionary() : arDictionary;
    }

    /**
     * Only rewrites the text shown on a slider, chosen by which slider changed and the hydrofoil
     * flag; it never sends anything to the device.
     */
    private void valueChanged(View view)
    {
        if (view == maxVerticalSpeedSlider)
        {
            if (mIsHydrofoilMode)
            {
                float max = maxVerticalSpeedSlider.getMaximumValue();
                float value = maxVerticalSpeedSlider.getCurrentValue();

                // The hydrofoil labels split 0..max into equal thirds, ignoring the minimum. For
                // example, with max 3 a value below 1 gets the first label, below 2 the second,
                // otherwise the third.
                if (value < max / 3.f)
                {
                    maxVerticalSpeedSlider.setDisplayValue(getString(R.string.PI002007));
                }
                else if (value < 2.f * max / 3.f)
                {
                    maxVerticalSpeedSlider.setDisplayValue(getString(R.string.PI002008));
                }
                else
                {
                    maxVerticalSpeedSlider.setDisplayValue(getString(R.string.PI002009));
                }
            }
            else
            {
                // Shows one decimal plus a unit string; for example, 0.75 is shown as "0.8"
                // followed by that unit.
                maxVerticalSpeedSlider.setDisplayValue(String.format("%1.1f %s", maxVerticalSpeedSlider.getCurrentValue(), getString(R.string.UT050003)));
            }
        }
        else if (view == maxRotationSpeedSlider)
        {
            if (mIsHydrofoilMode)
            {
                // The value passes through ARLimitUtils.getLimitedValue with the 0.1 and 1.0
                // bounds before the band checks.
                float value = ARLimitUtils.getLimitedValue(maxRotationSpeedSlider.getCurrentValue(),
                                                         HYDROFOIL_UNIFORM_ROTATION_SPEED_MIN,
                                                         HYDROFOIL_UNIFORM_ROTATION_SPEED_MAX);
                // With the 0.1 to 1.0 range this is 0.225, so the four labels change at 0.325,
                // 0.55 and 0.775.
                float third = 0.25f * (HYDROFOIL_UNIFORM_ROTATION_SPEED_MAX - HYDROFOIL_UNIFORM_ROTATION_SPEED_MIN);

                if (value < (HYDROFOIL_UNIFORM_ROTATION_SPEED_MIN + third))
                {
                    maxRotationSpeedSlider.setDisplayValue("8 x 4 " + getString(R.string.UT050002));
                }
                else if (value < (HYDROFOIL_UNIFORM_ROTATION_SPEED_MIN + 2.f * third))
                {
                    maxRotationSpeedSlider.setDisplayValue("10 x 5 " + getString(R.string.UT050002));
                }
                else if (value < (HYDROFOIL_UNIFORM_ROTATION_SPEED_MIN + 3.f * third))
                {
                    maxRotationSpeedSlider.setDisplayValue("15 " + getString(R.string.UT050002));
                }
                else
                {
                    maxRotationSpeedSlider.setDisplayValue("20 " + getString(R.string.UT050002));
                }
            }
            else
            {
                // The cast truncates toward zero, so 123.9 is shown as "123 °/s".
                maxRotationSpeedSlider.setDisplayValue(String.format("%d °/s", (int)maxRotationSpeedSlider.getCurrentValue()));
            }
        }
    }

    /**
     * Dispatches on which view was used, compared by identity, and sends the matching request to
     * the device controller. Does nothing when no MiniDroneDeviceController is available.
     */
    private void buttonClicked(View view)
    {
        MiniDroneDeviceController deviceController = getDeviceController();

        if (deviceController != null)
        {
            if (view == maxVerticalSpeedSlider)
            {
                if (mIsHydrofoilMode)
                {
                    // In hydrofoil mode the left slider holds a horizontal-speed range, so its
                    // value goes to the horizontal-speed request.
                    deviceController.userRequestedSpeedSettingsMaxHorizontalSpeed(maxVerticalSpeedSlider.getCurrentValue());
                }
                else
                {
                    deviceController.userRequestedSpeedSettingsMaxVerticalSpeed(maxVerticalSpeedSlider.getCurrentValue());
                }
            }
            else if (view == maxRotationSpeedSlider)
            {
                if (mIsHydrofoilMode)
                {
                    // The slider holds a uniform 0.1 to 1.0 value, so it is converted back to the
                    // device range with the min and max from the latest rotation notification. If
                    // that entry is absent, no request is sent, yet the slider is still disabled
                    // below.
                    Bundle notificationBundle = deviceController.getNotificationDictionary().getBundle("MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotification");
                    if (notificationBundle != null)
                    {
                        final float minValue = notificationBundle.getFloat("MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotificationMinKey");
                        final float maxValue = notificationBundle.getFloat("MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotificationMaxKey");
                        deviceController.userRequestedSpeedSettingsMaxRotationSpeed(getCurrentValue(maxValue, minValue, maxRotationSpeedSlider.getCurrentValue()));
                    }
                }
                else
                {
                    deviceController.userRequestedSpeedSettingsMaxRotationSpeed(maxRotationSpeedSlider.getCurrentValue());
                }
            }
            else if (view == accessoryCheckBox)
            {
                deviceController.userRequestedSpeedSettingsWheels(accessoryCheckBox.isChecked());
            }
            else if (view == cutOutCheckBox)
            {
                deviceController.userRequestedSettingsCutOut(cutOutCheckBox.isChecked());
            }
            // Disabling the control blocks repeat requests until the device's answering
            // notification runs the matching block and enables it again.
            if (view != null)
            {
                view.setEnabled(false);
            }
        }
    }

    /**
     * Maps a device rotation speed onto the uniform scale in reverse: the device maximum gives 0.1
     * and the device minimum gives 1.0. The result goes through getLimitedValue with those bounds.
     * For example, with min 50 and max 200, current 200 gives 0.1, 50 gives 1.0 and 125 gives 0.1
     * + 0.9 × 75 / 150 = 0.55.
     */
    private float getUniformValue(float maxMaxRotationSpeed, float minMaxRotationSpeed, float maxRotationSpeed)
    {
        float gap = maxMaxRotationSpeed - minMaxRotationSpeed;

        return ARLimitUtils.getLimitedValue(HYDROFOIL_UNIFORM_ROTATION_SPEED_MIN + (HYDROFOIL_UNIFORM_ROTATION_SPEED_MAX -
                                                (HYDROFOIL_UNIFORM_ROTATION_SPEED_MIN)) * (maxMaxRotationSpeed - maxRotationSpeed) / gap,
                                            HYDROFOIL_UNIFORM_ROTATION_SPEED_MIN,
                                            HYDROFOIL_UNIFORM_ROTATION_SPEED_MAX);
    }

    /**
     * Inverse of getUniformValue; the result goes through getLimitedValue with the device's min
     * and max. For example, with min 50 and max 200, uniform 0.55 gives 200 − 0.45 × 150 / 0.9 =
     * 125, so a round trip returns the original speed.
     */
    private float getCurrentValue(float maxMaxRotationSpeed, float minMaxRotationSpeed, float uniformMaxRotationSpeed)
    {
        float gap = maxMaxRotationSpeed - minMaxRotationSpeed;

        return ARLimitUtils.getLimitedValue(maxMaxRotationSpeed - ((uniformMaxRotationSpeed - HYDROFOIL_UNIFORM_ROTATION_SPEED_MIN) * gap
                                                            / (HYDROFOIL_UNIFORM_ROTATION_SPEED_MAX - HYDROFOIL_UNIFORM_ROTATION_SPEED_MIN)),
                                            minMaxRotationSpeed,
                                            maxMaxRotationSpeed);
    }
}
