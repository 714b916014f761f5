/*
 * Fragment that shows three drone video settings (recording mode, framerate and roll
 * stabilization) and keeps them in step with the device controller's notification dictionary.
 * onCreateView builds the controls with no segment selected and the checkbox disabled. onResume
 * forces a full refresh, then registers a local broadcast receiver, which onPause unregisters.
 * Each relevant notification posts updateUi to the UI thread. updateUi reads the stored state
 * bundles, selects the matching segment, shows that section, and tracks flying and recording state
 * to decide whether the segmented controls may be used. A user change sends a request to the
 * controller and disables the control it came from; a later updateUi that finds the relevant
 * bundle turns it back on.
 */
package com.renrinix.freeflight3.settings.ardrone3;

import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PICTURESETTINGSSTATE_VIDEOFRAMERATECHANGED_FRAMERATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PICTURESETTINGSSTATE_VIDEORECORDINGMODECHANGED_MODE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOFRAMERATE_FRAMERATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEORECORDINGMODE_MODE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOSTABILIZATIONMODE_MODE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.argraphics.ARActivity;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.OnARCheckBoxCheckedChangedListener;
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

/**
 * Video settings page for ARDrone.
 * Allow the user to modify:
 * <ul>
 * <li>video record mode (time / quality)</li>
 * <li>video framerate (24, 25 or 30 fps)</li>
 * <li>video stabilisation mode (pitch / roll pitch)</li>
 * </ul>
 */

public class ARDrone3VideoSettingsPage extends ARFragment implements ARSegmentedControl.OnSegmentItemCheckedChangeListener, NotificationDictionaryReceiverDelegate, ARSettingsPageInterface
{
    private static final String TAG = ARDrone3VideoSettingsPage.class.getSimpleName();
    
    /**
     * Created in onCreateView with this page as its delegate, registered in onResume and
     * unregistered in onPause, so notifications reach the page only while it is resumed.
     */
    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    /**
     * Each layout is made visible only once updateUi finds the matching state bundle, so a section
     * appears after the drone has reported a value for it.
     */
    private LinearLayout            rollStabilizationLayout;
    private ARCheckBox              rollStabilizationCheckbox;
    private LinearLayout            videoRecordingModeLayout;
    private ARSegmentedControl      videoRecordingModeSegmentedControl;
    private LinearLayout            videoFramerateLayout;
    private ARSegmentedControl      videoFramerateSegmentedControl;

    /**
     * Starts at the MAX sentinel, which is not LANDED, so mediaOrFlyingStateChanged keeps both
     * segmented controls disabled until a real flying state has been read.
     */
    private ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX;
    /**
     * Starts at the MAX sentinel, which is not STARTED, so on its own it never blocks the
     * controls; only a reported STARTED state does.
     */
    private ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM recordingState = ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_MAX;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view  = inflater.inflate(R.layout.ardrone3videosettingspage, container, false);
        ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();

        this.rollStabilizationLayout = (LinearLayout) view.findViewById(R.id.roll_stabilization_layout);
        this.rollStabilizationCheckbox = (ARCheckBox)view.findViewById(R.id.roll_stabilization_checkbox);
        this.videoRecordingModeLayout = (LinearLayout) view.findViewById(R.id.video_recording_mode_layout);
        this.videoRecordingModeSegmentedControl = (ARSegmentedControl)view.findViewById(R.id.video_recording_mode_segmentedcontrol);
        this.videoFramerateLayout = (LinearLayout) view.findViewById(R.id.video_framerate_layout);
        this.videoFramerateSegmentedControl = (ARSegmentedControl)view.findViewById(R.id.video_framerate_segmentedcontrol);

        Resources res = getResources();
        this.rollStabilizationCheckbox.setText(res.getString(R.string.PI300014));
        this.rollStabilizationCheckbox.setCheckedImage(res.getDrawable(R.drawable.common_icn_switch_on));
        this.rollStabilizationCheckbox.setUncheckedImage(res.getDrawable(R.drawable.common_icn_switch_off));

        // Kept disabled until updateUi reads a stabilization-mode bundle, so the user cannot send
        // a request before the current mode is known.
        this.rollStabilizationCheckbox.setEnabled(false);
        // Every check change is routed to buttonClicked with the checkbox as the view, and
        // buttonClicked turns it into a stabilization request.
        this.rollStabilizationCheckbox.setOnCheckedChangeListener(new OnARCheckBoxCheckedChangedListener()
        {
            @Override
            public void onCheckedChanged(View v, boolean isChecked)
            {
                ARDrone3VideoSettingsPage.this.buttonClicked(v);
            }
        });

        // Segment order matters: index 0 is time priority and index 1 is quality, matching
        // getVideoModeCheckedSegmentFromMode and getVideoModeFromCheckedIndex.
        final String[] videoPriorityStrings = {res.getString(R.string.PI300017), res.getString(R.string.PI300018) };
        this.videoRecordingModeSegmentedControl.setSegments(videoPriorityStrings);
        // Index -1 leaves no segment selected until the drone reports its mode.
        this.videoRecordingModeSegmentedControl.checkSegment(-1);

        // Index 0 is 24 fps, 1 is 25 fps and 2 is 30 fps; the two framerate mapping methods below
        // rely on this exact order.
        final String[] imageFrequenciesString = {"24 fps", "25 fps", "30 fps"};
        this.videoFramerateSegmentedControl.setSegments(imageFrequenciesString);
        this.videoFramerateSegmentedControl.checkSegment(-1);

        // Attached only after the initial checkSegment(-1) calls, so any change event those calls
        // might raise does not reach onSegmentItemCheckedChanged and send a request.
        this.videoRecordingModeSegmentedControl.setSegmentItemCheckedChangeListener(this);
        this.videoFramerateSegmentedControl.setSegmentItemCheckedChangeListener(this);

        // Applies the settings theme and the application font to every view in the inflated tree.
        ARTheme.recursivelyApplyARTheme(view, theme, ThemeUtils.getSettingsThemeApplicator());
        FontUtils.applyFont(getActivity(), view);

        // Only builds the receiver; it starts receiving when onResume registers it.
        this.initBroadcastReceivers();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A null dictionary means "refresh everything", so the page shows the controller's current
        // state, including changes made while it was paused. This runs before registration, so the
        // first update does not depend on a broadcast arriving.
        this.onNotificationDictionaryChanged(null);
        this.registerReceivers();
    }

    @Override
    public void onPause()
    {
        // Unregistering before super.onPause mirrors the register call in onResume and stops
        // updates once the page is no longer resumed.
        this.unregisterReceivers();

        super.onPause();
    }

    @Override
    public boolean settingsViewPagerShouldDisplayResetButton()
    {
        // Always true, so the settings pager shows its reset button for this page.
        return true;
    }

    private void initBroadcastReceivers()
    {
        this.notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceivers()
    {
        // The application context is used for the broadcast manager; getARActivity() must be
        // non-null at this point in the lifecycle.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        // Only broadcasts with this exact action string reach the receiver, so it must match the
        // action the device controller sends.
        lbm.registerReceiver(this.notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.unregisterReceiver(this.notificationDictionaryReceiver);
    }

    @Override

    public void onNotificationDictionaryChanged(final Bundle dictionary)
    {
        // The activity is null while the fragment is detached, and notifications that arrive then
        // are dropped; the next onResume refresh catches up.
        final ARActivity activity = this.getARActivity();
        if(activity != null)
        {
            // if the dictionary is null we update all settings
            if ((dictionary == null)
                    || (dictionary.containsKey("ARDrone3DeviceControllerPictureSettingsStateVideoStabilizationModeChangedNotification"))
                    || (dictionary.containsKey("ARDrone3DeviceControllerPictureSettingsStateVideoFramerateChangedNotification"))
                    || (dictionary.containsKey("ARDrone3DeviceControllerPictureSettingsStateVideoRecordingModeChangedNotification"))
                    || (dictionary.containsKey("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification"))
                    || (dictionary.containsKey("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotification")))
            {
                // Assumes the host activity is a MainARActivity and its controller an
                // ARDrone3DeviceController; otherwise the cast throws. The controller is looked up
                // here and then used inside the posted runnable.
                final ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity)activity).getDeviceController();

                // View updates must run on the UI thread, so the refresh is posted there whatever
                // thread delivered the notification.
                activity.runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // The fragment may be detached between posting and running, and updating
                        // its views then would be pointless, so the update is skipped.
                        if (ARDrone3VideoSettingsPage.this.isAdded()){
                            ARDrone3VideoSettingsPage.this.updateUi(deviceController);
                        }
                    }
                });
            }
        }
    }

    /**
     * Updates ui using the notification dictionary of the device controller.
     * @param deviceController the current deviceController.
     */
    private void updateUi(@Nullable ARDrone3DeviceController deviceController)
    {
        if (deviceController != null){
            // Reads the controller's full stored dictionary rather than the bundle that was passed
            // in, so every call refreshes every section whose state has been reported.
            ARBundle deviceControllerDictionary = deviceController.getNotificationDictionary();

            Bundle notificationBundle = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerPictureSettingsStateVideoRecordingModeChangedNotification");
            if (notificationBundle != null){
                int mode = notificationBundle.getInt("ARDrone3DeviceControllerPictureSettingsStateVideoRecordingModeChangedNotificationModeKey");
                // Example: a reported QUALITY mode maps to index 1 and selects the second segment;
                // a value with no mapping gives -1 and clears the selection.
                this.videoRecordingModeSegmentedControl.checkSegment(getVideoModeCheckedSegmentFromMode(ARCOMMANDS_ARDRONE3_PICTURESETTINGSSTATE_VIDEORECORDINGMODECHANGED_MODE_ENUM.getFromValue(mode)));
                this.videoRecordingModeLayout.setVisibility(View.VISIBLE);
            }

            notificationBundle = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerPictureSettingsStateVideoFramerateChangedNotification");
            if (notificationBundle != null){
                int mode = notificationBundle.getInt("ARDrone3DeviceControllerPictureSettingsStateVideoFramerateChangedNotificationFramerateKey");
                this.videoFramerateSegmentedControl.checkSegment(getFramerateCheckedSegmentFromMode(ARCOMMANDS_ARDRONE3_PICTURESETTINGSSTATE_VIDEOFRAMERATECHANGED_FRAMERATE_ENUM.getFromValue(mode)));
                this.videoFramerateLayout.setVisibility(View.VISIBLE);
            }

            notificationBundle = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerPictureSettingsStateVideoStabilizationModeChangedNotification");
            if (notificationBundle != null){
                int mode = notificationBundle.getInt("ARDrone3DeviceControllerPictureSettingsStateVideoStabilizationModeChangedNotificationModeKey");
                // Re-enables the checkbox that buttonClicked disabled after sending a request, and
                // enables it for the first time once a mode is known.
                this.rollStabilizationCheckbox.setEnabled(true);
                // Checked only when the reported mode equals the ROLL_PITCH value; any other value
                // leaves it unchecked.
                this.rollStabilizationCheckbox.setChecked(mode == ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOSTABILIZATIONMODE_MODE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOSTABILIZATIONMODE_MODE_ROLL_PITCH.getValue());
                this.rollStabilizationLayout.setVisibility(View.VISIBLE);
            }

            notificationBundle = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification");
            if ((notificationBundle != null))
            {
                // If the key is missing, the default MAX value keeps flyState non-LANDED, so the
                // segmented controls stay disabled.
                int flyStateInt = notificationBundle.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey",ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX.getValue());
                this.flyState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyStateInt);
                // Both this block and the recording block call mediaOrFlyingStateChanged, so the
                // combined rule is applied again whichever state was read.
                this.mediaOrFlyingStateChanged();
            }

            notificationBundle = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotification");
            if (notificationBundle != null)
            {
                int recordingStateInt = notificationBundle.getInt("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotificationStateKey");
                this.recordingState = ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM.getFromValue(recordingStateInt);
                this.mediaOrFlyingStateChanged();
            }
        }
    }

    /**
     * Updates ui to enable or disable settings when media or flying state changes.
     */
    private void mediaOrFlyingStateChanged()
    {
        // Example: landed and not recording enables both controls; flying while not recording, or
        // landed while recording, disables both. The roll stabilization checkbox is not affected
        // by this rule.
        if ((this.flyState != ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED)
                || (this.recordingState == ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_STARTED))
        {
            // Disable buttons while not landed or while recording
            this.videoFramerateSegmentedControl.setEnabled(false);
            this.videoRecordingModeSegmentedControl.setEnabled(false);
        }
        else
        {
            // Enable buttons
            this.videoFramerateSegmentedControl.setEnabled(true);
            this.videoRecordingModeSegmentedControl.setEnabled(true);
        }
    }

    /**
     * Called when a segment is changed from ArSegmentedControl.
     * Sends video recording mode or video framerate to ARDrone.
     * @param v the segmentedControl that was changed.
     * @param checkedSegmentIndex Segment selected.
     */
    @Override
    public void onSegmentItemCheckedChanged(ARSegmentedControl v, int checkedSegmentIndex)
    {
        // Returns null once the fragment is detached, in which case the change is ignored and no
        // request is sent.
        MainARActivity activity = (MainARActivity) this.getActivity();
        if (activity != null) {
            ARDrone3DeviceController deviceController = (ARDrone3DeviceController) activity.getDeviceController();
            if (deviceController != null) {
                // Both segmented controls share this listener, so comparing by reference decides
                // which setting the change belongs to.
                if (v == this.videoRecordingModeSegmentedControl) {
                    // Disabled while the request is pending. Only mediaOrFlyingStateChanged turns
                    // it back on, which happens when updateUi finds a flying-state or
                    // recording-state bundle.
                    this.videoRecordingModeSegmentedControl.setEnabled(false);
                    // Example: checked index 1 becomes QUALITY, and index -1 (nothing selected)
                    // becomes the unknown enum value.
                    deviceController.userRequestedPictureSettingsVideoRecordingMode(getVideoModeFromCheckedIndex(this.videoRecordingModeSegmentedControl.getCheckedSegmentIndex()));
                }
                else if (v == this.videoFramerateSegmentedControl) {
                    this.videoFramerateSegmentedControl.setEnabled(false);
                    // Example: checked index 2 becomes 30 fps, and any index outside 0 to 2
                    // becomes the MAX value.
                    deviceController.userRequestedPictureSettingsVideoFramerate(getVideoFramerateFromCheckedIndex(this.videoFramerateSegmentedControl.getCheckedSegmentIndex()));
                }
            }
        }

    }

    /**
     * Called when the roll stabilization checkbox changes.
     * Sends video stabilization mode to ARDrone.
     * @param view the view that was clicked.
     */
    private void buttonClicked(View view)
    {
        MainARActivity activity = (MainARActivity) this.getActivity();
        if (activity != null)
        {
            ARDrone3DeviceController deviceController = (ARDrone3DeviceController) activity.getDeviceController();
            // Checks that the event came from the roll stabilization checkbox and that a
            // controller is present; otherwise nothing is sent.
            if ((deviceController != null) && (view == this.rollStabilizationCheckbox))
            {
                // Checked sends ROLL_PITCH and unchecked sends PITCH, the same two-way mapping
                // updateUi uses when it sets the checkbox.
                deviceController.userRequestedPictureSettingsVideoStabilizationMode(this.rollStabilizationCheckbox.isChecked() ? ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOSTABILIZATIONMODE_MODE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOSTABILIZATIONMODE_MODE_ROLL_PITCH : ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOSTABILIZATIONMODE_MODE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOSTABILIZATIONMODE_MODE_PITCH);
                // Disabled after sending so the user cannot queue further changes; updateUi
                // re-enables it when it next reads a stabilization-mode bundle.
                this.rollStabilizationCheckbox.setEnabled(false);
            }
        }
    }

    /**
     * Returns checked segment index from video mode received from ARDrone
     * @param mode the received video mode.
     * @return the checked segment index from mode.
     */
    private int getVideoModeCheckedSegmentFromMode(@NonNull ARCOMMANDS_ARDRONE3_PICTURESETTINGSSTATE_VIDEORECORDINGMODECHANGED_MODE_ENUM mode){
        // Stays -1 for any mode other than TIME or QUALITY, so checkSegment then leaves no segment
        // selected.
        int checkedIndex = -1;
        switch(mode){
            case ARCOMMANDS_ARDRONE3_PICTURESETTINGSSTATE_VIDEORECORDINGMODECHANGED_MODE_TIME:
                checkedIndex = 0;
                break;
            case ARCOMMANDS_ARDRONE3_PICTURESETTINGSSTATE_VIDEORECORDINGMODECHANGED_MODE_QUALITY:
                checkedIndex = 1;
                break;
        }
        return checkedIndex;

    }

    /**
     * Returns checked segment index from framerate received from ARDrone
     * @param mode the received framerate.
     * @return the checked segment index from mode.
     */
    private int getFramerateCheckedSegmentFromMode(@NonNull ARCOMMANDS_ARDRONE3_PICTURESETTINGSSTATE_VIDEOFRAMERATECHANGED_FRAMERATE_ENUM mode){
        // Stays -1 for any framerate other than 24, 25 or 30 fps, which clears the selection in
        // the segmented control.
        int checkedIndex = -1;
        switch(mode){
            case ARCOMMANDS_ARDRONE3_PICTURESETTINGSSTATE_VIDEOFRAMERATECHANGED_FRAMERATE_24_FPS:
                checkedIndex = 0;
                break;
            case ARCOMMANDS_ARDRONE3_PICTURESETTINGSSTATE_VIDEOFRAMERATECHANGED_FRAMERATE_25_FPS:
                checkedIndex = 1;
                break;
            case ARCOMMANDS_ARDRONE3_PICTURESETTINGSSTATE_VIDEOFRAMERATECHANGED_FRAMERATE_30_FPS:
                checkedIndex = 2;
                break;
        }
        return checkedIndex;
    }


    /**
     * Returns video mode enum from checked index in the segmentedControl.
     * @param checkedIndex the checked index in the segmentedControl.
     * @return video mode enum.
     */
    @NonNull
    private ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEORECORDINGMODE_MODE_ENUM getVideoModeFromCheckedIndex(int checkedIndex)
    {
        // Indices other than 0 and 1, such as -1 when nothing is selected, fall through and return
        // this unknown value.
        ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEORECORDINGMODE_MODE_ENUM mode = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEORECORDINGMODE_MODE_ENUM.eARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEORECORDINGMODE_MODE_UNKNOWN_ENUM_VALUE;
        switch(checkedIndex){
            case 0:
                mode = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEORECORDINGMODE_MODE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEORECORDINGMODE_MODE_TIME;
                break;
            case 1:
                mode = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEORECORDINGMODE_MODE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEORECORDINGMODE_MODE_QUALITY;
                break;
        }
        return mode;
    }

    /**
     * Returns video framerate enum from checked index in the segmentedControl.
     * @param checkedIndex the checked index in the segmentedControl.
     * @return video framerate enum.
     */
    @NonNull
    private ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOFRAMERATE_FRAMERATE_ENUM getVideoFramerateFromCheckedIndex(int checkedIndex)
    {
        // MAX is returned for any index outside 0 to 2, for example -1 when no segment is checked.
        ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOFRAMERATE_FRAMERATE_ENUM framerate = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOFRAMERATE_FRAMERATE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOFRAMERATE_FRAMERATE_MAX;
        switch(checkedIndex){
            case 0:
                framerate = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOFRAMERATE_FRAMERATE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOFRAMERATE_FRAMERATE_24_FPS;
                break;
            case 1:
                framerate = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOFRAMERATE_FRAMERATE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOFRAMERATE_FRAMERATE_25_FPS;
                break;
            case 2:
                framerate = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOFRAMERATE_FRAMERATE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOFRAMERATE_FRAMERATE_30_FPS;
                break;
        }
        return framerate;
    }
}
