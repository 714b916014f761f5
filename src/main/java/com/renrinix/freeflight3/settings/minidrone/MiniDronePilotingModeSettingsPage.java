/*
 * Builds a settings page where the user picks one of three piloting controller types and toggles
 * camera preview and auto-record. Each choice is saved in the "MINIDRONE_SHARED_PREFERENCES_KEY"
 * shared preferences. onCreateView restores saved state and uses the drone version to decide
 * whether hydrofoil handling applies. It then loads the stored settings and registers for device
 * controller notification broadcasts, which are unregistered in onDestroyView. Those notifications
 * drive two reactions: a settings reset restores the defaults, and an accessory change disables or
 * re-enables the normal segment. Changes are reported to an optional listener, which is found
 * again by its fragment tag after recreation.
 */
package com.renrinix.freeflight3.settings.minidrone;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.OnARCheckBoxCheckedChangedListener;
import com.renrinix.controller.devicecontrollers.MiniDroneDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.device.minidrone.MiniDroneHydrofoilJoystickController;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.MinidronePilotingSettings;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.ThemeUtils;
import com.renrinix.freeflight3.utils.Version;
import com.renrinix.freeflight3.utils.VersionUtils;

public class MiniDronePilotingModeSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate, ARSegmentedControl.OnSegmentItemCheckedChangeListener, ARSettingsPageInterface
{
    /**
     * Preference key for the auto-record flag. It is public so other code can read the same entry.
     */
    public static final String MINIDRONE_AUTORECORD_ACTIVE_KEY = "MINIDRONE_AUTORECORD_ACTIVE_KEY";

    private static final String TAG = MiniDronePilotingModeSettingsPage.class.getSimpleName();
    private MiniDronePilotingSettingsListener listener;
    private ARSegmentedControl pilotingSegmentedControl;
    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    /**
     * While true, the accessory (hydrofoil) handling in onNotificationDictionaryChanged is
     * skipped. It becomes false only on first creation, when the connected drone version is at
     * least HYDROFOIL_NO_GAZ_MIN_VERSION, and it is saved across recreation.
     */
    private boolean hasHydrofoilGazJs = true;

    private static final String LISTENER_TAG = "LISTENER_TAG";
    /**
     * Fragment tag of the listener. The bundle keeps only this tag, not the listener itself, so
     * onCreateView uses it to look the listener up again after recreation.
     */
    private String listenerTag;
    private ARCheckBox cameraCheckBox;
    private ARCheckBox autoRecordCheckBox;

    private static final String HAS_HYDROFOIL_GAS_JS_KEY = "HAS_HYDROFOIL_GAS_JS_KEY";

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(LISTENER_TAG, listenerTag);
        outState.putBoolean(HAS_HYDROFOIL_GAS_JS_KEY, hasHydrofoilGazJs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            listenerTag = savedInstanceState.getString(LISTENER_TAG);
            // The lookup goes through the parent fragment's fragment manager, so this page must be
            // nested in a parent fragment. The cast throws if the fragment found does not
            // implement MiniDronePilotingSettingsListener; if none is found, the listener stays
            // null.
            listener = (MiniDronePilotingSettingsListener) getParentFragment().getFragmentManager().findFragmentByTag(listenerTag);
        }

        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.minidronepilotingmodesettingspage, container, false);

        ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();
        view.setBackgroundColor(Color.TRANSPARENT);

        // configure piloting type segmented control
        pilotingSegmentedControl = (ARSegmentedControl) view.findViewById(R.id.mdps_pilotingsegmentedcontrol);
        // Segment indexes are treated as eMINIDRONE_PILOTING_CONTROLLER_TYPE ordinals elsewhere,
        // for example compared with the JOYPAD and NORMAL ordinals and stored as the piloting
        // type. The order of these strings must therefore follow that enum.
        String[] pilotingControlTypes = new String[] {
                getResources().getString(R.string.PI001009).toUpperCase(),
                getResources().getString(R.string.PI001010).toUpperCase(),
                getResources().getString(R.string.PI001011).toUpperCase()
        };
        pilotingSegmentedControl.setSegments(pilotingControlTypes);
        ARTheme.recursivelyApplyARTheme(view, ApplicationTheme.settingsTheme());

        pilotingSegmentedControl.setSegmentItemCheckedChangeListener(this);



        cameraCheckBox = (ARCheckBox) view.findViewById(R.id.camera_btn);
        cameraCheckBox.setText(getResources().getString(R.string.PI006007));
        cameraCheckBox.setCheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_on));
        cameraCheckBox.setUncheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_off));
        cameraCheckBox.setChecked(isCameraPreviewEnabled());

        // The listener reads the autoRecordCheckBox field only when it fires, and that field is
        // assigned further down. The setChecked call above runs before this listener is attached,
        // so the initial state does not reach it.
        cameraCheckBox.setOnCheckedChangeListener(new OnARCheckBoxCheckedChangedListener()
        {
            @Override
            public void onCheckedChanged(View v, boolean isChecked)
            {
                setEnableCameraPreview(isChecked);
                // Enabling preview brings back the stored auto-record value and shows the box.
                // Disabling preview unchecks and hides the box with GONE.
                if(isChecked)
                {
                    autoRecordCheckBox.setChecked(isAutoRecordActived());
                    autoRecordCheckBox.setVisibility(View.VISIBLE);
                }
                else
                {
                    autoRecordCheckBox.setChecked(false);
                    autoRecordCheckBox.setVisibility(View.GONE);
                }
            }
        });

        autoRecordCheckBox = (ARCheckBox) view.findViewById(R.id.auto_record_btn);
        autoRecordCheckBox.setText(getResources().getString(R.string.PI006006));
        autoRecordCheckBox.setCheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_on));
        autoRecordCheckBox.setUncheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_off));
        autoRecordCheckBox.setChecked(isAutoRecordActived());

        autoRecordCheckBox.setOnCheckedChangeListener(new OnARCheckBoxCheckedChangedListener()
        {
            @Override
            public void onCheckedChanged(View v, boolean isChecked)
            {
                setAutoRecordActive(isChecked);
            }
        });

        // On first creation, a null version leaves the flag true, so hydrofoil handling stays off.
        // For example, a version equal to HYDROFOIL_NO_GAZ_MIN_VERSION compares as 0 and turns the
        // handling on.
        if (savedInstanceState != null)
        {
            hasHydrofoilGazJs = savedInstanceState.getBoolean(HAS_HYDROFOIL_GAS_JS_KEY);
        }
        else
        {
            Version droneVersion = VersionUtils.getCurrentDroneVersion(getActivity());

            if (droneVersion != null && droneVersion.compareTo(MiniDroneHydrofoilJoystickController.HYDROFOIL_NO_GAZ_MIN_VERSION) >= 0)
            {
                hasHydrofoilGazJs = false;
            }
        }

        // A null dictionary skips the reset branch but enters the accessory branch when hydrofoil
        // handling is on. The normal segment is then synced with the current accessory before
        // stored settings load. onCreateView runs on the UI thread, and runOnUiThread runs the
        // posted work immediately on that thread.
        onNotificationDictionaryChanged(null);

        loadLocalSettings();

        // Handle BroadcastReceivers
        initBroadcastReceivers();
        // Each created view gets a new receiver, registered here and removed in onDestroyView.
        registerReceivers();

        FontUtils.applyFont(getActivity(), view);

        ARTheme.recursivelyApplyARTheme(view, theme, ThemeUtils.getSettingsThemeApplicator(), customTheme);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        unregisterReceivers();
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        // Registration happens in onCreateView and removal in onDestroyView; removing it again
        // here has no effect.
        unregisterReceivers();
        super.onDestroy();
    }

    /**
     * The receiver is given this page as its NotificationDictionaryReceiverDelegate.
     */
    private void initBroadcastReceivers()
    {
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceivers()
    {
        // Registration and removal both use the application context's LocalBroadcastManager, so
        // they reach the same manager instance.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);
    }

    /**
     * Reads the stored piloting type, falling back to the ordinal of
     * MINIDRONE_PILOTING_DEFAULT_TYPE. It checks that segment and then updates both checkbox
     * visibilities for it. It is called on view creation, when the page becomes visible, and when
     * hydrofoil mode ends.
     */
    private void loadLocalSettings()
    {
        SharedPreferences preferences = getActivity().getSharedPreferences("MINIDRONE_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        int pilotingTypeIndex = preferences.getInt("MINIDRONE_PILOTING_TYPE_KEY", MinidronePilotingSettings.MINIDRONE_PILOTING_DEFAULT_TYPE.ordinal());
        pilotingSegmentedControl.checkSegment(pilotingTypeIndex);

        setAutoRecordBtnVisibility(pilotingTypeIndex);
        setCameraBtnVisibility(pilotingTypeIndex);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager may call this before the view exists or after the page is detached. The null
        // checks skip the reload in those cases.
        if (isVisibleToUser && getActivity() != null && pilotingSegmentedControl != null)
        {
            // reload settings
            loadLocalSettings();
        }
    }

    /**
     * Both branches are independent, so one dictionary can trigger both. Each branch reads its
     * bundle from the device controller's own notification dictionary rather than from the
     * argument, which only signals which keys changed. The casts assume the activity is a
     * MainARActivity holding a MiniDroneDeviceController. UI changes are posted with
     * runOnUiThread.
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            // Handle Reset Settings
            if (dictionary != null && dictionary.containsKey("DeviceControllerSettingsStateResetChangedNotification"))
            {
                MiniDroneDeviceController deviceController = (MiniDroneDeviceController) ((MainARActivity) activity).getDeviceController();
                Bundle settingsStateResetChangedBundle = null;
                if (deviceController != null)
                {
                    settingsStateResetChangedBundle = deviceController.getNotificationDictionary().getBundle("DeviceControllerSettingsStateResetChangedNotification");
                }

                if (settingsStateResetChangedBundle != null)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            // A reset selects the default piloting segment, turns auto-record on
                            // and camera preview off (which also notifies the listener), then
                            // updates visibilities. With preview off, auto-record becomes
                            // invisible, and the camera box stays visible only if the default type
                            // is joypad.
                            int defaultPilotingTypeIndex = MinidronePilotingSettings.MINIDRONE_PILOTING_DEFAULT_TYPE.ordinal();
                            pilotingSegmentedControl.checkSegment(defaultPilotingTypeIndex);
                            setAutoRecordActive(true);
                            autoRecordCheckBox.setChecked(true);
                            setEnableCameraPreview(false);
                            cameraCheckBox.setChecked(false);
                            setAutoRecordBtnVisibility(defaultPilotingTypeIndex);
                            setCameraBtnVisibility(defaultPilotingTypeIndex);
                        }
                    });
                }
            }
            // Handle Mode change
            if (!hasHydrofoilGazJs && (dictionary == null || dictionary.containsKey("DeviceControllerAccessoryStateAccessoryConfigChangedNotification")))
            {
                MiniDroneDeviceController deviceController = (MiniDroneDeviceController) ((MainARActivity) activity).getDeviceController();
                Bundle accessoryConfigChangedBundle = null;
                if (deviceController != null)
                {
                    accessoryConfigChangedBundle = deviceController.getNotificationDictionary().getBundle("DeviceControllerAccessoryStateAccessoryConfigChangedNotification");
                }

                if (accessoryConfigChangedBundle != null)
                {
                    // If the key is missing, the value defaults to the MAX enum value, which is
                    // not HYDROFOIL, so a missing key counts as non-hydrofoil mode.
                    final int accessoryInt = accessoryConfigChangedBundle.getInt("DeviceControllerAccessoryStateAccessoryConfigChangedNotificationNewAccessoryKey", ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_MAX.getValue());
                    final boolean mIsHydrofoilMode = (accessoryInt == ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_HYDROFOIL.getValue());

                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            onModeChanged(mIsHydrofoilMode);
                        }
                    });
                }
            }
        }
    }

    @UiThread
    private void onModeChanged(boolean isHydrofoilMode)
    {
        // The code acts only when the segment state disagrees with the mode. For example, in
        // hydrofoil mode with the normal segment enabled (true == true), the selection is moved
        // off normal and normal is disabled. In non-hydrofoil mode with normal disabled (false ==
        // false), normal is re-enabled and the stored selection reloaded. Matching states are left
        // untouched.
        int normalModeIndex = MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_NORMAL.ordinal();
        if (isHydrofoilMode == pilotingSegmentedControl.isSegmentEnableAtIndex(normalModeIndex))
        {
            if (isHydrofoilMode)
            {
                // -1 means no segment is checked; the default is selected in that case too.
                if (pilotingSegmentedControl.getCheckedSegmentIndex() == normalModeIndex
                        || pilotingSegmentedControl.getCheckedSegmentIndex() == -1)
                {
                    pilotingSegmentedControl.checkSegment(MinidronePilotingSettings.MINIDRONE_PILOTING_DEFAULT_TYPE.ordinal());
                }
                pilotingSegmentedControl.enableSegment(false, normalModeIndex);
            }
            else
            {
                //restore settings
                pilotingSegmentedControl.enableSegment(true, normalModeIndex);
                // Puts back the stored piloting type and the matching checkbox visibilities after
                // hydrofoil mode ends.
                loadLocalSettings();
            }
        }
    }

    @Override
    public boolean settingsViewPagerShouldDisplayResetButton()
    {
        return true;
    }

    /**
     * The checked index is stored unchanged as both the current and the previous piloting type.
     * commit() writes synchronously before the visibilities update and the listener is notified.
     */
    @Override
    public void onSegmentItemCheckedChanged(ARSegmentedControl v, int checkedSegmentIndex)
    {
        SharedPreferences preferences = getActivity().getSharedPreferences("MINIDRONE_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("MINIDRONE_PILOTING_TYPE_KEY", checkedSegmentIndex);

        // Keep previous value
        editor.putInt("MINIDRONE_PILOTING_PREVIOUS_TYPE_KEY", checkedSegmentIndex);

        editor.commit();

        setAutoRecordBtnVisibility(checkedSegmentIndex);
        setCameraBtnVisibility(checkedSegmentIndex);

        if (listener != null)
        {
            listener.pilotingTypeSettingsChanged();
        }
    }

    /**
     * Auto-record shows only for the joypad type with camera preview on. Otherwise it uses
     * INVISIBLE, which keeps its layout space, unlike the camera box, which uses GONE.
     */
    private void setAutoRecordBtnVisibility(int pilotTypeIndex)
    {
        int visibility = (pilotTypeIndex == MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_JOYPAD.ordinal() && isCameraPreviewEnabled()) ? View.VISIBLE : View.INVISIBLE;

        autoRecordCheckBox.setVisibility(visibility);


    }

    /**
     * The camera preview toggle is offered only for the joypad controller type. Any other index
     * removes it from the layout.
     */
    private void setCameraBtnVisibility(int pilotTypeIndex)
    {
        int visibility = (pilotTypeIndex == MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_JOYPAD.ordinal()) ? View.VISIBLE : View.GONE;

        cameraCheckBox.setVisibility(visibility);

    }

    /**
     * Static, and reads through the application context, so it works with no fragment attached.
     * Returns true when no value has been stored.
     */
    public static boolean isAutoRecordActived()
    {
        Context context = ARApplication.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences("MINIDRONE_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        return preferences.getBoolean(MINIDRONE_AUTORECORD_ACTIVE_KEY, true);
    }

    public static void setAutoRecordActive(boolean isActive)
    {
        Context context = ARApplication.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences("MINIDRONE_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        preferences.edit().putBoolean(MINIDRONE_AUTORECORD_ACTIVE_KEY, isActive).commit();


    }

    /**
     * Returns false when no value has been stored.
     */
    public static boolean isCameraPreviewEnabled()
    {
        Context context = ARApplication.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences("MINIDRONE_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        return preferences.getBoolean("MINIDRONE_PILOTING_CAMERA_PREVIEW_KEY", false);
    }

    /**
     * Writes the current and previous preview keys in two separate commits, then calls
     * videoPreviewEnabledSettingsChanged on the listener if one is set. Unlike the other
     * preference helpers it is not static, because it needs the listener.
     */
    public void setEnableCameraPreview(boolean enabled)
    {
        Context context = ARApplication.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences("MINIDRONE_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("MINIDRONE_PILOTING_CAMERA_PREVIEW_KEY", enabled).commit();

        // Keep previous value
        preferences.edit().putBoolean("MINIDRONE_PILOTING_PREVIOUS_CAMERA_PREVIEW_KEY", enabled).commit();

        if (listener != null)
        {
            listener.videoPreviewEnabledSettingsChanged();
        }
    }

    public MiniDronePilotingSettingsListener getListener()
    {
        return listener;
    }

    /**
     * A tag is recorded only when the listener is an ARFragment, since only then can it be found
     * again after recreation. Passing null clears the listener but leaves the previous tag in
     * place.
     */
    public void setListener(MiniDronePilotingSettingsListener aListener)
    {
        listener = aListener;

        if (aListener != null && aListener instanceof ARFragment)
        {
            listenerTag = ((ARFragment)aListener).getMfcTag();
        }
    }
}
