/*
 * Shows a Jumping Sumo device's media settings and keeps them in step with the device controller.
 * The settings are the master volume, plus an audio theme selector for products not counted as Evo
 * or an auto-record switch for Evo products. The volume slider and theme selector start disabled
 * and are enabled once the controller's notification dictionary holds a value for them.
 * onNotificationDictionaryChanged reads these values and applies them on the UI thread. Each user
 * change is sent to the controller as a request, and the control that sent it is disabled again
 * until a matching notification refreshes it. Notifications arrive through a
 * NotificationDictionaryReceiver that is registered with the LocalBroadcastManager in onCreateView
 * and unregistered in onDestroy.
 */
package com.renrinix.freeflight3.settings.jumpingsumo;

import android.app.Activity;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARCircularSlider;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.OnARCheckBoxCheckedChangedListener;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.ThemeUtils;

public class JumpingSumoMediaSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate, ARSettingsPageInterface
{
    private static final String TAG = JumpingSumoMediaSettingsPage.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the product's integer value, for onCreateView to
     * decode back into the enum.
     */
    private static final String PRODUCT_ARG = "PRODUCT_ARG";

    /**
     * Product used when the fragment has no arguments; it decides which layout is inflated and
     * whether the theme selector or the auto-record box is wired up.
     */
    private ARDISCOVERY_PRODUCT_ENUM mProduct = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS;
    private Typeface mTypeface;

    /**
     * Fields
     */
    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    private ARCircularSlider masterVolumeSlider;
    /**
     * Assigned only for products that are not Evo; stays null otherwise.
     */
    private ARSegmentedControl audioThemeSegmentedControl;
    /**
     * Assigned only for Evo products; stays null otherwise.
     */
    private ARCheckBox autoRecordCheckBox;

    /**
     * Passes the product through the arguments Bundle rather than a field, so the value is still
     * there when the framework recreates the fragment through the no-argument constructor.
     */
    public static JumpingSumoMediaSettingsPage newInstance(ARDISCOVERY_PRODUCT_ENUM product) {
        JumpingSumoMediaSettingsPage fragment = new JumpingSumoMediaSettingsPage();
        Bundle args = new Bundle();
        args.putInt(PRODUCT_ARG, product.getValue());
        fragment.setArguments(args);
        return fragment;
    }

    public JumpingSumoMediaSettingsPage() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Bundle arguments = getArguments();
        if (arguments != null) {
            mProduct = ARDISCOVERY_PRODUCT_ENUM.getFromValue(arguments.getInt(PRODUCT_ARG));
        }
        mTypeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/helveticaneue-condensedbold.otf");
        ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();
        final View view;

        // The two layouts differ in which controls they hold, so every later lookup of a
        // product-specific view sits behind the same isEvo test.
        if (ARProductUtils.isEvo(mProduct)) {
            view = inflater.inflate(R.layout.jumpingsumoevomediasettingspage, container, false);
        } else {
            view = inflater.inflate(R.layout.jumpingsumomediasettingspage, container, false);
        }
        view.setBackgroundColor(Color.TRANSPARENT);

        // fetch views
        masterVolumeSlider = (ARCircularSlider)view.findViewById(R.id.jsas_mastervolumeslider);
        masterVolumeSlider.setTypeface(mTypeface);
        masterVolumeSlider.setTitle(getResources().getString(R.string.PI006001).toUpperCase());
        // Kept disabled until the first master-volume value is applied in
        // onNotificationDictionaryChanged, so the user cannot drag a slider that does not yet show
        // the device's value.
        masterVolumeSlider.setEnabled(false);
        // set min max values
        masterVolumeSlider.setMinimumValue(0);
        // These bounds keep the released value within the 0 to 100 check in sliderReleased, which
        // is the only place a volume request is sent.
        masterVolumeSlider.setMaximumValue(100);

        if (ARProductUtils.isEvo(mProduct)) {
            autoRecordCheckBox = (ARCheckBox) view.findViewById(R.id.jsas_autorecord);
            autoRecordCheckBox.setText(getResources().getString(R.string.PI006006));
            autoRecordCheckBox.setCheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_on));
            autoRecordCheckBox.setUncheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_off));
            autoRecordCheckBox.setOnCheckedChangeListener(new OnARCheckBoxCheckedChangedListener() {
                @Override
                public void onCheckedChanged(View v, boolean checked) {
                    // The checkbox is disabled right after the request and is re-enabled only when
                    // an auto-record notification sets its checked state from the device.
                    JumpingSumoDeviceController controller = (JumpingSumoDeviceController) ((MainARActivity)getActivity()).getDeviceController();
                    controller.userRequestedSettingsVideoAutorecord(checked);
                    autoRecordCheckBox.setEnabled(false);
                }
            });
        } else {
            audioThemeSegmentedControl = (ARSegmentedControl)view.findViewById(R.id.jsas_audiothemesegmentedcontrol);
            // Segment order matters: the checked index is compared with the theme enum values in
            // valueChanged, and an incoming theme value is used directly as the index to check.
            String[] segments = {getResources().getString(R.string.PI006002).toUpperCase(),getResources().getString(R.string.PI006003).toUpperCase(),getResources().getString(R.string.PI006004).toUpperCase(),getResources().getString(R.string.PI006005).toUpperCase()};
            audioThemeSegmentedControl.setSegments(segments);
            // Stays disabled until a theme notification checks the matching segment and enables
            // it.
            audioThemeSegmentedControl.setEnabled(false);

            audioThemeSegmentedControl.setSegmentItemCheckedChangeListener(new ARSegmentedControl.OnSegmentItemCheckedChangeListener() {
                @Override
                public void onSegmentItemCheckedChanged(ARSegmentedControl segmentedControl, int checkedSegmentIndex) {
                    valueChanged(audioThemeSegmentedControl);
                }
            });
        }

        // apply theme
        ARTheme.recursivelyApplyARTheme(view, theme, ThemeUtils.getSettingsThemeApplicator(), customTheme);

        // add listeners
        masterVolumeSlider.setOnValueChangeListener(new ARCircularSlider.OnValueChangeListener() {
            @Override
            public void onValueChange(ARCircularSlider circularSlider, float value) {
                // While dragging, only the percentage label is refreshed; the volume request waits
                // for the finger to lift in sliderReleased.
                valueChanged(circularSlider);
            }
        });
        masterVolumeSlider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    sliderReleased(v);
                }

                // Returning false leaves the event unconsumed, so the slider still handles the
                // touch itself and dragging keeps working.
                return false;
            }
        });
        loadLocalSettings();
        // A null dictionary makes every block below treat its key as changed, so values the
        // controller already holds are shown at once instead of after the next broadcast.
        onNotificationDictionaryChanged(null);

        if (notificationDictionaryReceiver != null) {
            unregisterReceivers();
        }
        initBroadcastReceivers();
        // Registered in onCreateView and unregistered in onDestroy. A view recreated on the same
        // instance first unregisters the receiver of the previous view.
        registerReceivers();

        FontUtils.applyFont(getActivity(), view);

        return view;
    }

    @Override
    public void onDestroy() {
        unregisterReceivers();
        super.onDestroy();
    }

    //region ARSettingsPageInterface
    @Override
    public boolean settingsViewPagerShouldDisplayResetButton() {
        return true;
    }
    //endregion ARSettingsPageInterface

    private void initBroadcastReceivers() {
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceivers() {
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        // Only local broadcasts whose action is exactly this string reach the receiver.
        localBroadcastMgr.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        localBroadcastMgr.unregisterReceiver(notificationDictionaryReceiver);
    }

    private void loadLocalSettings() {

    }

    //region NotificationDictionaryReceiverDelegate
    @Override
    public void onNotificationDictionaryChanged(Bundle notificationDictionary) {
        final Activity activity = getActivity();

        // getActivity returns null once the fragment is detached; the block is skipped then,
        // because it needs the activity both for the controller and to post to the UI thread.
        if ((notificationDictionary == null || notificationDictionary.containsKey("JumpingSumoDeviceControllerAudioSettingsStateMasterVolumeChangedNotification")) && (activity != null))
        {
            final JumpingSumoDeviceController jumpingSumoDeviceController = (JumpingSumoDeviceController)((MainARActivity)activity).getDeviceController();
            Bundle notificationDataDictionary = null;

            if (jumpingSumoDeviceController != null)
            {
                // The value is read from the controller's full notification dictionary, not from
                // the broadcast Bundle, which is used only to tell which key changed.
                notificationDataDictionary = jumpingSumoDeviceController.getNotificationDictionary().getBundle("JumpingSumoDeviceControllerAudioSettingsStateMasterVolumeChangedNotification");
            }

            if (notificationDataDictionary != null)
            {
                // The volume is stored as a byte and widened to int; for example, 42 is shown as
                // "42 %".
                final int masterVolume = notificationDataDictionary.getByte("JumpingSumoDeviceControllerAudioSettingsStateMasterVolumeChangedNotificationVolumeKey");

                // The views are updated in a Runnable posted to the UI thread, and enabling the
                // slider there confirms that the device has reported its value.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        masterVolumeSlider.setValue(masterVolume);
                        masterVolumeSlider.setDisplayValue(String.format("%d %%", masterVolume));
                        masterVolumeSlider.setEnabled(true);
                    }
                });
            }
        }

        // Theme state is applied only when the theme selector exists, which is for products that
        // are not Evo.
        if (!ARProductUtils.isEvo(mProduct)) {
            if ((notificationDictionary == null || notificationDictionary.containsKey("JumpingSumoDeviceControllerAudioSettingsStateThemeChangedNotification")) && (activity != null)) {
                final JumpingSumoDeviceController jumpingSumoDeviceController = (JumpingSumoDeviceController) ((MainARActivity) activity).getDeviceController();
                Bundle notificationDataDictionary = null;

                if (jumpingSumoDeviceController != null) {
                    notificationDataDictionary = jumpingSumoDeviceController.getNotificationDictionary().getBundle("JumpingSumoDeviceControllerAudioSettingsStateThemeChangedNotification");
                }

                if (notificationDataDictionary != null) {
                    // The theme is read as an int and later passed straight to checkSegment as a
                    // segment index.
                    final int audioTheme = notificationDataDictionary.getInt("JumpingSumoDeviceControllerAudioSettingsStateThemeChangedNotificationThemeKey");

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            audioThemeSegmentedControl.checkSegment(audioTheme);
                            audioThemeSegmentedControl.setEnabled(true);
                        }
                    });
                }
            }
        }

        if ((notificationDictionary == null || notificationDictionary.containsKey("JumpingSumoDeviceControllerVideoSettingsStateAutorecordChangedNotification")) && (activity != null)) {
            final JumpingSumoDeviceController jumpingSumoDeviceController = (JumpingSumoDeviceController)((MainARActivity)activity).getDeviceController();
            Bundle notificationDataDictionary = null;

            if (jumpingSumoDeviceController != null)
            {
                notificationDataDictionary = jumpingSumoDeviceController.getNotificationDictionary().getBundle("JumpingSumoDeviceControllerVideoSettingsStateAutorecordChangedNotification");
            }

            if (notificationDataDictionary != null)
            {
                // Stored as a byte; only the value 1 counts as checked, and any other value leaves
                // the box unchecked.
                final byte autoRecordEnabled = notificationDataDictionary.getByte("JumpingSumoDeviceControllerVideoSettingsStateAutorecordChangedNotificationEnabledKey");

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        autoRecordCheckBox.setChecked(autoRecordEnabled == 1);
                        autoRecordCheckBox.setEnabled(true);
                    }
                });
            }
        }
    }
    //endregion NotificationDictionaryReceiverDelegate

    /**
     * Methods
     */
    private void valueChanged(View view) {
        if (view == masterVolumeSlider)
        {
            // The float slider value is truncated to an int for the label; nothing is sent to the
            // device until release.
            int value = (int)masterVolumeSlider.getCurrentValue();

            masterVolumeSlider.setDisplayValue(String.format("%d %%", value));
        }
        else if (view == audioThemeSegmentedControl)
        {
            JumpingSumoDeviceController jumpingSumoDeviceController = (JumpingSumoDeviceController)((MainARActivity)getActivity()).getDeviceController();

            // The index is matched against each theme constant's getValue, and only a match sends
            // a request, so an index that equals no constant sends nothing.
            int value = audioThemeSegmentedControl.getCheckedSegmentIndex();
            // Disabled before sending, so the user cannot queue another change before the device
            // reports the new theme.
            audioThemeSegmentedControl.setEnabled(false);

            if (value == ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_ENUM.ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_DEFAULT.getValue())
            {
                jumpingSumoDeviceController.userRequestedSettingsAudioTheme(ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_ENUM.ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_DEFAULT);
            }
            else if (value == ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_ENUM.ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_ROBOT.getValue())
            {
                jumpingSumoDeviceController.userRequestedSettingsAudioTheme(ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_ENUM.ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_ROBOT);
            }
            else if (value == ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_ENUM.ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_INSECT.getValue())
            {
                jumpingSumoDeviceController.userRequestedSettingsAudioTheme(ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_ENUM.ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_INSECT);
            }
            else if (value == ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_ENUM.ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_MONSTER.getValue())
            {
                jumpingSumoDeviceController.userRequestedSettingsAudioTheme(ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_ENUM.ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_MONSTER);
            }
        }
    }

    private void sliderReleased(View view) {
        if (view == masterVolumeSlider) {
            JumpingSumoDeviceController jumpingSumoDeviceController = (JumpingSumoDeviceController) ((MainARActivity) getActivity()).getDeviceController();

            // The slider bounds keep the value between 0 and 100, which fits in a byte without
            // wrapping.
            byte value = (byte) masterVolumeSlider.getCurrentValue();

            // A value outside 0 to 100 sends no request and leaves the slider enabled, but the
            // label below is still updated.
            if ((value >= 0) && (value <= 100)) {
                jumpingSumoDeviceController.userRequestedSettingsAudioMasterVolume(value);
                masterVolumeSlider.setEnabled(false);
            }

            // The label shows the released value; for example, 75 becomes "75 %".
            masterVolumeSlider.setDisplayValue(String.format("%d %%", value));
        }
    }
}
