/*
 * Drives a piloting overlay fragment with back, settings, record and photo buttons, a battery
 * label, a persistent alert banner and a timed alert banner. Button taps go to an
 * ARGenericHUDListener, and verifyInterface asks the same listener, through its ShouldDisplay
 * callbacks, which elements to show. Alert texts are kept in a SparseArray keyed by an ID, merged
 * into one string and shown on the UI thread. Sensor-state notifications from the DeviceController
 * feed the same buffer through a local broadcast receiver that is registered in onCreateView and
 * removed in onDestroyView or onBackPressed. Flying-state notifications mute or unmute alert
 * sounds, and the record and picture callbacks track whether any media was saved, so
 * saveLastMediaSavedState can persist that through LastMedia.
 */
package com.renrinix.freeflight3.generic;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.informations.LastMedia;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.AlertSoundUtils;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.VibratorUtils;

/**
 * Most methods that touch views post their work with runOnUiThread and do nothing while no
 * activity is attached. The view fields are only usable once onCreateView has found them and set
 * alreadyLoaded.
 */
public class ARGenericHUD extends ARFragment implements NotificationDictionaryReceiverDelegate
{
    private static final String TAG = ARGenericHUD.class.getSimpleName();

    /**
     * General (global) alert message ID
     */
    public static final int ALERT_GENERAL = 0;

    /**
     * Delay, in milliseconds, before the hide that startDisplayTemporaryAlert schedules. Every
     * call schedules its own hide.
     */
    private static final int TEMPORARY_ALERT_DELAY_MS = 5000;

    /**
     * Receives button taps and supplies the display rules. When it is null, verifyInterface hides
     * every control and buttonClicked ignores taps. After recreation it is looked up again through
     * genericListenerTag.
     */
    private ARGenericHUDListener genericListener;
    /**
     * Tag of the listener fragment in the parent fragment's child fragment manager. It is saved
     * with the instance state, because onCreateView needs it to find the listener again after
     * recreation.
     */
    private String genericListenerTag;
    /**
     * Last value passed to setBatteryLevel. updateBatteryLevel shows it as a percentage, and any
     * value of 0 or below shows as "0 %".
     */
    private int batteryLevel = 0;
    /**
     * All four flags are saved and restored with the instance state. Only enablePhoto reaches a
     * view, as the photo button's enabled state.
     */
    private boolean enablePhoto = true, enableRecord = true, enableBack = true, enableSettings = true;
    /**
     * setRecordingInProgress compares against this flag, so the theme, the animation and the video
     * callbacks run only on a change. The flag itself is updated inside the posted UI runnable.
     */
    private boolean recordingInProgress = false;
    /**
     * Set once the view lookups in onCreateView are done. verifyInterface and updateBatteryLevel
     * do nothing before that, because the view fields are still null.
     */
    private boolean alreadyLoaded = false;
    /**
     * Read by verifyInterface to swap the record icon and to keep the photo button INVISIBLE.
     */
    private boolean isTimelapseMode = false;
    /**
     * Alert buffer holding at most one message per ID. Keys are caller IDs such as ALERT_GENERAL,
     * or sensor string resource IDs. SparseArray keeps its keys sorted, so generateAlertToDisplay
     * lists the messages in ascending ID order.
     */
    private SparseArray<String> currentAlertMessages = new SparseArray<>();

    private ARLabel batteryLevelLabel, alertMessageLabel, temporaryAlertMessageLabel;
    private ARButton backButton, settingsButton, recordButton, photoButton;
    private RelativeLayout bottomBar;

    /**
     * Created in onCreateView, so onStart, onStop, onDestroyView and playAlertSound rely on the
     * view having been created first.
     */
    private AlertSoundUtils alertSoundUtils;

    /**
     * Application context taken in onCreateView. LastMedia uses it in saveLastMediaSavedState, so
     * that method also needs the view to have been created.
     */
    private Context context;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreateView. Each pair must use
     * the same constant.
     */
    private static final String GENERIC_HUD_LISTENER_TAG = "GENERIC_HUD_LISTENER_TAG";
    private static final String GENERIC_HUD_BATTERY_LEVEL = "GENERIC_HUD_BATTERY_LEVEL";
    private static final String GENERIC_HUD_ENABLE_PHOTO = "GENERIC_HUD_ENABLE_PHOTO";
    private static final String GENERIC_HUD_ENABLE_RECORD = "GENERIC_HUD_ENABLE_RECORD";
    private static final String GENERIC_HUD_ENABLE_BACK = "GENERIC_HUD_ENABLE_BACK";
    private static final String GENERIC_HUD_ENABLE_SETTINGS = "GENERIC_HUD_ENABLE_SETTINGS";
    private static final String GENERIC_HUD_VIDEO_STARTED = "GENERIC_HUD_VIDEO_STARTED";
    private static final String GENERIC_HUD_MEDIA_SAVED = "GENERIC_HUD_MEDIA_SAVED";

    /**
     * Taken from MainARActivity in onCreateView. While it is null, shouldHideHud is false,
     * onNotificationDictionaryChanged does nothing and isDroneLanded() reports landed.
     */
    private DeviceController deviceController;

    /**
     * Passes each broadcast to onNotificationDictionaryChanged. Being final, the same instance is
     * the one registered and later unregistered.
     */
    private final NotificationDictionaryReceiver notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);

    /**
     * Set by onVideoStarted and cleared by onVideoRecorded after a saved media is counted. It is
     * part of the saved state, so a stop that arrives after recreation still counts.
     */
    private boolean videoStarted;
    /**
     * Once true, no shown code sets it back to false for this instance or its restored state.
     * saveLastMediaSavedState writes it to LastMedia.
     */
    private boolean mediaSaved = false;

    /**
     * Stays Integer.MAX_VALUE until setLastMediaMassStorageId is called. saveLastMediaSavedState
     * writes it together with mediaSaved.
     */
    private int lastMediaMassStorageId = Integer.MAX_VALUE;

    /**
     * Saves the listener tag, the battery level, the four enable flags and the two media flags.
     * recordingInProgress, timelapse mode, the alert buffer and the mass storage ID are not saved,
     * so after recreation they start from their field initial values.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString(GENERIC_HUD_LISTENER_TAG, this.genericListenerTag);
        outState.putInt(GENERIC_HUD_BATTERY_LEVEL, this.batteryLevel);
        outState.putBoolean(GENERIC_HUD_ENABLE_PHOTO, this.enablePhoto);
        outState.putBoolean(GENERIC_HUD_ENABLE_RECORD, this.enableRecord);
        outState.putBoolean(GENERIC_HUD_ENABLE_BACK, this.enableBack);
        outState.putBoolean(GENERIC_HUD_ENABLE_SETTINGS, this.enableSettings);
        outState.putBoolean(GENERIC_HUD_VIDEO_STARTED, this.videoStarted);
        outState.putBoolean(GENERIC_HUD_MEDIA_SAVED, this.mediaSaved);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The application context outlives the activity, so it stays usable for the LastMedia
        // calls made later.
        this.context = getARActivity().getApplicationContext();

        /* Inflate the layout for this fragment */
        View view = inflater.inflate(R.layout.argenerichud, container, false);

        // The buttons theme is applied to the whole inflated tree first. The later setARTheme call
        // on the record button then overrides it for that button alone.
        ARTheme buttonsTheme = ApplicationTheme.getPilotingButtonsTheme();
        ARTheme.recursivelyApplyARTheme(view, buttonsTheme);

        // On recreation, this fragment must sit inside a parent fragment whose child fragment
        // manager holds the listener under the saved tag. If no fragment has that tag, the
        // listener is null and verifyInterface hides the controls.
        if (savedInstanceState != null)
        {
            this.genericListenerTag = savedInstanceState.getString(GENERIC_HUD_LISTENER_TAG);
            this.batteryLevel = savedInstanceState.getInt(GENERIC_HUD_BATTERY_LEVEL);
            this.enablePhoto = savedInstanceState.getBoolean(GENERIC_HUD_ENABLE_PHOTO);
            this.enableBack = savedInstanceState.getBoolean(GENERIC_HUD_ENABLE_BACK);
            this.enableSettings = savedInstanceState.getBoolean(GENERIC_HUD_ENABLE_SETTINGS);
            this.enableRecord = savedInstanceState.getBoolean(GENERIC_HUD_ENABLE_RECORD);
            this.videoStarted = savedInstanceState.getBoolean(GENERIC_HUD_VIDEO_STARTED);
            this.mediaSaved = savedInstanceState.getBoolean(GENERIC_HUD_MEDIA_SAVED);

            this.genericListener = (ARGenericHUDListener)this.getParentFragment().getChildFragmentManager().findFragmentByTag(this.genericListenerTag);
        }

        this.batteryLevelLabel = (ARLabel)view.findViewById(R.id.ghud_batterylevellabel);
        this.bottomBar = (RelativeLayout)view.findViewById(R.id.ghud_bottom_bar);

        this.backButton = (ARButton)view.findViewById(R.id.ghud_backbutton);
        this.backButton.setBackgroundResource(R.drawable.common_icn_back);
        this.backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ARGenericHUD.this.buttonClicked(ARGenericHUD.this.backButton);
            }
        });
        // Android keeps the screen on for this flag only while the view is visible. Hiding the
        // back button in verifyInterface therefore also affects whether the screen stays on.
        this.backButton.setKeepScreenOn(true);

        this.settingsButton = (ARButton)view.findViewById(R.id.ghud_settingsbutton);
        this.settingsButton.setBackgroundResource(R.drawable.common_icn_settings);
        this.settingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ARGenericHUD.this.buttonClicked(ARGenericHUD.this.settingsButton);
            }
        });

        this.recordButton = (ARButton)view.findViewById(R.id.ghud_recordbutton);
        this.recordButton.setBackgroundResource(R.drawable.common_icn_record);

        // Filter red color
        ARTheme theme = new ARTheme(buttonsTheme);
        // Works on a copy of the buttons theme with a black foreground, so the record icon starts
        // in its idle color. setRecordingInProgress later builds a fresh theme that turns red
        // while recording.
        theme.getColorSetNormal().setForegroundColor(getResources().getColor(R.color.black));
        theme.getColorSetHighlighted().setForegroundColor(getResources().getColor(R.color.black));

        recordButton.setARTheme(theme);

        this.recordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ARGenericHUD.this.buttonClicked(ARGenericHUD.this.recordButton);
            }
        });

        this.photoButton = (ARButton)view.findViewById(R.id.ghud_photobutton);
        this.photoButton.setBackgroundResource(R.drawable.common_icn_takephoto);
        this.photoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ARGenericHUD.this.buttonClicked(ARGenericHUD.this.photoButton);
            }
        });
        // Of the restored flags, only the photo flag is applied to a view here.
        this.photoButton.setEnabled(this.enablePhoto);

        this.alertMessageLabel = (ARLabel)view.findViewById(R.id.ghud_alertmessage);
        this.temporaryAlertMessageLabel = (ARLabel)view.findViewById(R.id.ghud_tempalertmessage);

        // Both alert labels get the same theme instance, and its disabled, normal and highlighted
        // sets are then colored red. The direct setBackgroundColor calls put the same red on the
        // views.
        ARTheme alertMessageTheme = new ARTheme();
        this.alertMessageLabel.setBackgroundThemingEnabled(true);
        this.alertMessageLabel.setARTheme(alertMessageTheme);
        this.temporaryAlertMessageLabel.setBackgroundThemingEnabled(true);
        this.temporaryAlertMessageLabel.setARTheme(alertMessageTheme);
        alertMessageTheme.getColorSetDisabled().setBackgroundColor(this.getResources().getColor(R.color.red));
        alertMessageTheme.getColorSetNormal().setBackgroundColor(this.getResources().getColor(R.color.red));
        alertMessageTheme.getColorSetHighlighted().setBackgroundColor(this.getResources().getColor(R.color.red));
        alertMessageTheme.getColorSetHighlighted().setBackgroundColor(this.getResources().getColor(R.color.red));
        // The persistent banner starts INVISIBLE and keeps its layout space. The temporary banner
        // starts GONE and takes none.
        this.alertMessageLabel.setVisibility(View.INVISIBLE);
        this.alertMessageLabel.setBackgroundColor(this.getResources().getColor(R.color.red));
        this.temporaryAlertMessageLabel.setVisibility(View.GONE);
        this.temporaryAlertMessageLabel.setBackgroundColor(this.getResources().getColor(R.color.red));

        // Set only after every view field is assigned, because verifyInterface and
        // updateBatteryLevel dereference them once this flag is true.
        this.alreadyLoaded = true;

        // Applies the listener's display rules. The listener may come from the restore above or
        // from an earlier setGenericListener call, which could not touch views at that time.
        this.verifyInterface();

        FontUtils.applyFont(this.getActivity(), view);

        // Disabled for as long as this view exists. onDestroyView enables it again.
        getARActivity().setHomeButtonEnabled(false);

        // The hosting activity must be a MainARActivity, or this cast fails.
        MainARActivity arActivity = (MainARActivity)getActivity();

        alertSoundUtils = new AlertSoundUtils();
        alertSoundUtils.initSounds(arActivity);
        // This assignment comes after verifyInterface, so that first pass sees the field's earlier
        // value. On a new instance that value is null, which makes shouldHideHud false for that
        // pass.
        deviceController = arActivity.getDeviceController();

        // Paired with unregisterReceivers in onDestroyView and onBackPressed.
        registerReceivers();

        return view;
    }

    /**
     * True only when DeviceUtils.isSkycontroller() is true and the controller is an
     * ARDrone3DeviceController with FEATURE_NO_SK_HUD. Any other controller, or null, gives false.
     * When true, the controls become INVISIBLE, and the alert banners and the record pulse are
     * suppressed.
     */
    private boolean shouldHideHud() {
        boolean isSk = DeviceUtils.isSkycontroller();
        boolean bebopHasNoSkHudFeature = deviceController instanceof ARDrone3DeviceController
                && ((ARDrone3DeviceController)deviceController).hasProFeature(ARDrone3DeviceController.PROFeature.FEATURE_NO_SK_HUD);
        return isSk && bebopHasNoSkHudFeature;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The action bar is hidden only if both the activity and its action bar exist.
        // onDestroyView shows it again under the same check.
        if ((this.getActivity() != null) && (this.getActivity().getActionBar() != null))
        {
            this.getActivity().getActionBar().hide();
        }

    }

    @Override
    public void onDestroyView()
    {
        // Undoes what onCreateView set up: the home button, the action bar, the sounds and the
        // receiver. super is called last, after this cleanup.
        getARActivity().setHomeButtonEnabled(true);

        if ((this.getActivity() != null) && (this.getActivity().getActionBar() != null))
        {
            this.getActivity().getActionBar().show();
        }

        alertSoundUtils.stopSounds();

        unregisterReceivers();

        super.onDestroyView();
    }

    public ARGenericHUDListener getGenericListener()
    {
        return this.genericListener;
    }

    /**
     * Before the view exists, verifyInterface returns at once, so the listener is only stored and
     * onCreateView applies it later. After that, visibility is re-evaluated immediately.
     */
    public void setGenericListener(ARGenericHUDListener genericListener)
    {
        this.genericListener = genericListener;

        this.verifyInterface();
    }

    public String getGenericListenerTag()
    {
        return this.genericListenerTag;
    }

    /**
     * Only stores the tag. It matters for the saved state, which is how the listener is found
     * again after recreation.
     */
    public void setGenericListenerTag(String genericListenerTag)
    {
        this.genericListenerTag = genericListenerTag;
    }

    public boolean isEnablePhoto()
    {
        return this.enablePhoto;
    }

    /**
     * Both the field and the button are updated on the UI thread. With no activity attached, the
     * call is dropped and enablePhoto keeps its old value.
     */
    public void setEnablePhoto(final boolean enablePhoto)
    {
        if (this.getActivity() != null)
        {
            this.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ARGenericHUD.this.enablePhoto = enablePhoto;
                    if (ARGenericHUD.this.photoButton != null)
                    {
                        ARGenericHUD.this.photoButton.setEnabled(enablePhoto);
                    }
                }
            });
        }
    }

    public boolean isEnableRecord()
    {
        return this.enableRecord;
    }

    /**
     * Only stores the flag. It goes into the saved state, and no view is changed here.
     */
    public void setEnableRecord(boolean enableRecord)
    {
        this.enableRecord = enableRecord;
    }

    public boolean isEnableBack()
    {
        return this.enableBack;
    }

    /**
     * Only stores the flag for the getter and the saved state.
     */
    public void setEnableBack(boolean enableBack)
    {
        this.enableBack = enableBack;
    }

    public boolean isEnableSettings()
    {
        return this.enableSettings;
    }

    /**
     * Only stores the flag for the getter and the saved state.
     */
    public void setEnableSettings(boolean enableSettings)
    {
        this.enableSettings = enableSettings;
    }

    /**
     * Acts only when the value differs from the stored flag and an activity is attached. The UI
     * work is posted, while the video callbacks below run on the caller's thread.
     */
    public void setRecordingInProgress(final boolean recordingInProgress)
    {
        if ((this.recordingInProgress != recordingInProgress) && (this.getActivity() != null))
        {
            this.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ARGenericHUD.this.recordingInProgress = recordingInProgress;

                    // Clears any previous pulse first, so switching recording off leaves the
                    // button steady.
                    ARGenericHUD.this.recordButton.clearAnimation();
                    // Builds a new theme from the buttons theme on every change: red foreground
                    // while recording, black otherwise.
                    ARTheme theme = ApplicationTheme.getPilotingButtonsTheme();
                    int color = ARApplication.getAppContext().getResources().getColor(recordingInProgress ? R.color.red : R.color.black);
                    theme.getColorSetNormal().setForegroundColor(color);
                    theme.getColorSetHighlighted().setForegroundColor(color);
                    ARGenericHUD.this.recordButton.setARTheme(theme);

                    if (recordingInProgress)
                    {
                        // The pulse fades between alpha 0.2 and 1.0 over 1000 ms and reverses, so
                        // one dim-to-bright-to-dim cycle takes 2 s and repeats forever.
                        Animation alphaAnimation = new AlphaAnimation(0.2f, 1.0f);
                        alphaAnimation.setDuration(1000);
                        alphaAnimation.setRepeatCount(Animation.INFINITE);
                        alphaAnimation.setRepeatMode(Animation.REVERSE);
                        // When the HUD is hidden, the red color is still set but no pulse starts.
                        if (!shouldHideHud()) {
                            ARGenericHUD.this.recordButton.startAnimation(alphaAnimation);
                        }
                    }
                }
            });
            // True marks a video as started. False counts a saved media, but only if a start was
            // seen.
            if (recordingInProgress)
            {
                onVideoStarted();
            }
            else
            {
                onVideoRecorded();
            }

        }
    }

    public boolean isRecordingInProgress()
    {
        return this.recordingInProgress;
    }

    /**
     * The level is stored even before the view exists. verifyInterface calls updateBatteryLevel
     * again once the view is loaded.
     */
    public void setBatteryLevel(int batteryLevel)
    {
        this.batteryLevel = batteryLevel;

        updateBatteryLevel();
    }

    /**
     * Remove the specified message from the current message buffer.
     *
     * @param messageID id of the message to be removed
     * @return true if the specified message has been removed, false otherwise
     */
    private boolean removeAlertMessageOfID(int messageID)
    {
        // indexOfKey tells whether the key is present, apart from the value it holds.
        boolean removedMsgSuccessful = currentAlertMessages.indexOfKey(messageID) >= 0;

        if (removedMsgSuccessful)
        {
            currentAlertMessages.remove(messageID);
        }

        return removedMsgSuccessful;
    }

    /**
     * Report whether the message has been added to the map of current messages.
     * In other words, the message to be added is not present yet
     * into the map of current messages.
     */
    private boolean addAlertMessageToMap(@NonNull String alertMessage, int alertMessageID)
    {
        // Case-insensitive comparison with the message already stored for this ID
        boolean addMsgSuccessful = !alertMessage.equalsIgnoreCase(currentAlertMessages.get(alertMessageID));

        // Example: with "Low signal" stored under ID 5, adding "low SIGNAL" under 5 returns false
        // and changes nothing, while adding "Signal lost" replaces the text and returns true. For
        // an absent ID, get returns null and equalsIgnoreCase(null) is false, so the message is
        // added.
        if (addMsgSuccessful)
        {
            currentAlertMessages.put(alertMessageID, alertMessage);
        }

        return addMsgSuccessful;
    }

    /**
     * Generate the string of messages to be displayed
     * from the current buffer of messages.
     */
    private String generateAlertToDisplay()
    {
        // Stays null when the buffer is empty. displayAlertMessage treats null as "hide the
        // banner".
        String alertToDisplay = null;

        if (currentAlertMessages.size() > 0)
        {
            StringBuilder stringBuilder = new StringBuilder();

            // Example: the buffer {0:"A", 7:"B"} builds "A\nB\n", and the trailing newline is then
            // cut, giving "A\nB".
            for (int i = 0; i < currentAlertMessages.size(); i++)
            {
                stringBuilder.append(currentAlertMessages.valueAt(i)).append("\n");
            }
            // Remove the last "\n" in StringBuilder
            stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
            alertToDisplay = stringBuilder.toString();
        }

        return alertToDisplay;
    }

    /**
     * This method is a variant for displayAlertMessage()
     * for updating the buffer of current messages in HUD's message system.
     * Add or remove a messsage into this buffer before displaying
     * the content of it.
     *
     * @param alertMessage   message to be displayed
     * @param alertMessageID it's used for checking if a message has been already present or not
     * @see #displayAlertMessage()
     */
    public void displayAlertMessage(String alertMessage, int alertMessageID)
    {
        // A null or empty message removes the entry for that ID. The banner is redrawn only when
        // the buffer actually changed, so repeated identical reports do not vibrate again.
        boolean alertMsgChanged;

        if ((alertMessage != null) && !alertMessage.isEmpty())
        {
            // add new alert if the message is not present
            alertMsgChanged = addAlertMessageToMap(alertMessage, alertMessageID);
        }
        else
        {
            // if the message is null or empty,
            // it means that we have to remove the message of the specified ID.
            alertMsgChanged = removeAlertMessageOfID(alertMessageID);
        }

        if (alertMsgChanged)
        {
            displayAlertMessage();
        }
    }

    /**
     * Display the content of the buffer of current messages.
     * Always run on the UI Thread.
     * This can be called by 2 ways:<br/>
     * <ul>
     * <li>using the updating buffer method: {@link #displayAlertMessage(String, int)} </li>
     * <li>calling directly this method to update the current buffer.</li>
     * </ul>
     *
     */
    public void displayAlertMessage()
    {
        // isAdded guarantees an attached activity for runOnUiThread. The text is built on the
        // caller's thread, and the final copy is handed to the UI runnable.
        if (this.isAdded())
        {
            final String alertMsg;

            // Generate the message to be displayed
            alertMsg = generateAlertToDisplay();

            this.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // While the HUD is hidden, the banner stays invisible and sound is off, but
                    // the buffer keeps its messages. They appear again on the next
                    // displayAlertMessage call once the HUD is not hidden.
                    if (!shouldHideHud()) {
                        if ((alertMsg != null) && !alertMsg.isEmpty())
                        {
                            // Display all the messages present in message's buffer
                            alertMessageLabel.setText(alertMsg);
                            alertMessageLabel.setVisibility(View.VISIBLE);
                            alertMessageLabel.setBackgroundColor(ARApplication.getAppContext().getResources().getColor(R.color.red));

                            // Vibrates for 500 ms every time non-empty text is shown. That
                            // includes a removal that leaves other messages in the buffer.
                            VibratorUtils.vibrate(getActivity(), 500);

                            // Sound playback is switched on while messages are shown and off once
                            // the buffer is empty. Muting is set separately through setMute in
                            // onStart, onStop and the flying-state branch.
                            alertSoundUtils.setPlaySound(true);
                        }
                        else
                        {
                            // The alert message is empty, means no message to display, hide it!
                            alertMessageLabel.setVisibility(View.INVISIBLE);
                            alertSoundUtils.setPlaySound(false);
                        }
                    } else {
                        alertMessageLabel.setVisibility(View.INVISIBLE);
                        alertSoundUtils.setPlaySound(false);
                    }
                }
            });
        }
    }

    /**
     * Relies on alertSoundUtils, which onCreateView creates.
     */
    public void playAlertSound()
    {
        alertSoundUtils.playAlertSound();
    }

    /**
     * Display a temporary alert message for 5s.
     *
     * @param message The message to display
     */
    public void startDisplayTemporaryAlert(String message)
    {
        MainARActivity mainARActivity;

        // A null activity means the fragment is not attached, and the whole call is ignored,
        // including the scheduled hide.
        mainARActivity = (MainARActivity) getARActivity();

        if (mainARActivity != null)
        {
            // display the temporary alert message
            displayTemporaryAlert(message);

            // Hide the temporary alert message after some delay
            Handler handler = new Handler(mainARActivity.getMainLooper());
            // The hide is posted with no token, so nothing here cancels it. A hide from an earlier
            // call also clears a message shown by a later call within the same 5000 ms.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    hideTemporaryAlert();
                }
            }, TEMPORARY_ALERT_DELAY_MS);
        }
    }

    /**
     * Shows the given text, or collapses the banner when the text is null or empty. When the HUD
     * is hidden, it makes the banner INVISIBLE whatever the text.
     */
    private void displayTemporaryAlert(final String alertMessage)
    {
        if (this.getActivity() != null)
        {
            this.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!shouldHideHud()) {
                        if ((alertMessage != null) && !alertMessage.isEmpty())
                        {
                            temporaryAlertMessageLabel.setText(alertMessage);
                            temporaryAlertMessageLabel.setVisibility(View.VISIBLE);
                            temporaryAlertMessageLabel.setBackgroundColor(ARApplication.getAppContext().getResources().getColor(R.color.red));

                            VibratorUtils.vibrate(getActivity(), 500);
                        }
                        else
                        {
                            // GONE rather than INVISIBLE, so an empty temporary banner takes no
                            // layout space.
                            temporaryAlertMessageLabel.setVisibility(View.GONE);
                        }
                    } else {
                        temporaryAlertMessageLabel.setVisibility(View.INVISIBLE);
                    }

                }
            });
        }
    }


    /**
     * Reuses the empty-message path of displayTemporaryAlert, which sets the banner to GONE.
     */
    private void hideTemporaryAlert()
    {
        displayTemporaryAlert("");
    }

    /**
     * Matches the button by reference against the four fields. With no listener, taps are ignored.
     */
    private void buttonClicked(ARButton button)
    {
        if (this.genericListener != null)
        {
            if (button == this.backButton)
            {
                this.genericListener.ARGenericHUDListenerDidAskForBack();
            }
            else if (button == this.settingsButton)
            {
                this.genericListener.ARGenericHUDListenerDidAskForSettings();
            }
            else if (button == this.recordButton)
            {
                this.genericListener.ARGenericHUDListenerDidAskForRecord();
            }
            else if (button == this.photoButton)
            {
                this.genericListener.ARGenericHUDListenerDidAskForPhoto();
            }
            else
            {
                Log.e(TAG, "Unrecognized button");
            }
        }
    }

    /**
     * Both the flag and the visibility refresh run on the UI thread. With no activity attached,
     * the call is dropped.
     */
    public void setTimelapseMode(final boolean enabled)
    {
        if (this.getActivity() != null)
        {
            this.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    isTimelapseMode = enabled;
                    verifyInterface();
                }
            });
        }
    }

    /**
     * Sets the visibility of all six elements in three cases: no listener (all GONE), hidden HUD
     * (all INVISIBLE), or the listener's per-element answers. The battery text is then refreshed
     * in every case.
     */
    private void verifyInterface()
    {
        if (this.alreadyLoaded)
        {
            if (this.genericListener == null)
            {
                this.batteryLevelLabel.setVisibility(View.GONE);
                this.backButton.setVisibility(View.GONE);
                this.settingsButton.setVisibility(View.GONE);
                this.recordButton.setVisibility(View.GONE);
                this.photoButton.setVisibility(View.GONE);
                this.bottomBar.setVisibility(View.GONE);
            }
            else
            {
                // INVISIBLE keeps the layout in place, unlike the GONE used when there is no
                // listener.
                if (shouldHideHud()) {
                    this.batteryLevelLabel.setVisibility(View.INVISIBLE);
                    this.backButton.setVisibility(View.INVISIBLE);
                    this.settingsButton.setVisibility(View.INVISIBLE);
                    this.recordButton.setVisibility(View.INVISIBLE);
                    this.photoButton.setVisibility(View.INVISIBLE);
                    this.bottomBar.setVisibility(View.INVISIBLE);
                }
                else {
                    if (!this.genericListener.ARGenericHUDListenerShouldDisplayBattery())
                    {
                        this.batteryLevelLabel.setVisibility(View.GONE);
                    }
                    else
                    {
                        this.batteryLevelLabel.setVisibility(View.VISIBLE);
                    }

                    if (!this.genericListener.ARGenericHUDListenerShouldDisplayBack())
                    {
                        this.backButton.setVisibility(View.GONE);
                    }
                    else
                    {
                        this.backButton.setVisibility(View.VISIBLE);
                    }

                    if (!this.genericListener.ARGenericHUDListenerShouldDisplaySettings())
                    {
                        this.settingsButton.setVisibility(View.GONE);
                    }
                    else
                    {
                        this.settingsButton.setVisibility(View.VISIBLE);
                    }

                    if (!this.genericListener.ARGenericHUDListenerShouldDisplayRecord())
                    {
                        this.recordButton.setVisibility(View.GONE);
                    }
                    else
                    {
                        this.recordButton.setVisibility(View.VISIBLE);
                        // The icon is swapped only while the record button is shown. A later
                        // setTimelapseMode call re-runs this choice.
                        if (isTimelapseMode)
                        {
                            this.recordButton.setBackgroundResource(R.drawable.common_icn_timelapse);
                        }
                        else
                        {
                            this.recordButton.setBackgroundResource(R.drawable.common_icn_record);
                        }
                    }

                    // In timelapse mode the photo button is always INVISIBLE, whatever the
                    // listener answers. Outside timelapse, the listener chooses between VISIBLE
                    // and GONE.
                    if (!this.genericListener.ARGenericHUDListenerShouldDisplayPhoto())
                    {
                        if (!isTimelapseMode)
                        {
                            this.photoButton.setVisibility(View.GONE);
                        }
                        else
                        {
                            this.photoButton.setVisibility(View.INVISIBLE);
                        }
                    }
                    else
                    {
                        if (!isTimelapseMode)
                        {
                            this.photoButton.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            this.photoButton.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (!this.genericListener.ARGenericHUDListenerShouldDisplayBottomBar())
                    {
                        this.bottomBar.setVisibility(View.GONE);
                    }
                    else
                    {
                        this.bottomBar.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Runs after every visibility pass, so the label text is current whenever it is shown.
            this.updateBatteryLevel();
        }
    }

    /**
     * Needs both the loaded views and an activity. The log message is written when either one is
     * missing.
     */
    private void updateBatteryLevel()
    {
        if (this.alreadyLoaded && this.getActivity() != null)
        {
            this.getActivity().runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    // Example: 57 shows "57 %", while 0 or -1 shows "0 %".
                    if (batteryLevel > 0)
                    {
                        ARGenericHUD.this.batteryLevelLabel.setTextAndRefresh(ARGenericHUD.this.batteryLevel + " %");
                    }
                    else
                    {
                        ARGenericHUD.this.batteryLevelLabel.setTextAndRefresh("0 %");
                    }
                }
            });
        }
        else
        {
            Log.d(TAG, "Can't update battery level, because activity is null");
        }
    }

    /**
     * Outside the Skycontroller case, sounds start muted while the drone counts as landed. That
     * includes having no controller or no flying-state data.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if(!DeviceUtils.isSkycontroller()) {
            alertSoundUtils.setMute(isDroneLanded());
        }
    }

    @Override
    public void onStop()
    {
        // Outside the Skycontroller case, sounds are always muted while the fragment is stopped.
        super.onStop();
        if(!DeviceUtils.isSkycontroller()) {
            Log.d(TAG, "mute sounds");
            alertSoundUtils.setMute(true);
        }
    }

    private void registerReceivers()
    {
        // The receiver is registered on the application-wide local broadcast manager for the
        // action "DeviceControllerNotificationDictionaryChanged".
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ARApplication.getAppContext());

        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ARApplication.getAppContext());

        lbm.unregisterReceiver(notificationDictionaryReceiver);
    }

    /**
     * The dictionary argument only tells which notification keys changed, and null means
     * everything is re-checked. The values themselves are read from the controller's full
     * notification dictionary.
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary)
    {
        if (deviceController != null && isAdded())
        {
            ARBundle incomingBundle = deviceController.getNotificationDictionary();

            if ((dictionary == null)
                    || (dictionary.containsKey("DeviceControllerCommonStateSensorsStatesListChangedNotification")))
            {
                Bundle sensorsStatesListBundle = incomingBundle.getBundle(
                        "DeviceControllerCommonStateSensorsStatesListChangedNotification");

                if (sensorsStatesListBundle != null)
                {
                    boolean alertMsgChanged = false;
                    ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_ENUM[] sensorsNameArray = ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_ENUM.values();
                    // The loop starts at index 1 and stops before the last index, so the first and
                    // last constants of the enum are never checked.
                    for (int i = 1; i < sensorsNameArray.length - 1; i++)
                    {
                        ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_ENUM sensorEnum = sensorsNameArray[i];
                        int resId = getMsgResIdForSensorEnum(sensorEnum);

                        // A resource ID of 0 means the sensor has no message, and it is skipped
                        // without touching the buffer.
                        if (resId != 0)
                        {

                            if (sensorsStatesListBundle.containsKey(sensorEnum.toString()))
                            {
                                Bundle sensorEnumBundle = sensorsStatesListBundle.getBundle(sensorEnum.toString());
                                byte sensorState = sensorEnumBundle.getByte("DeviceControllerCommonStateSensorsStatesListChangedNotificationSensorStateKey");
                                // State 0 adds the sensor's message keyed by its resource ID. Any
                                // other state, or a sensor missing from the list, removes it.
                                // Example: a sensor reported with state 0 puts its text in the
                                // banner, and a later state of 1 removes it.
                                if (sensorState == 0)
                                {
                                    alertMsgChanged |= addAlertMessageToMap(ARApplication.getAppContext().getString(resId), resId);
                                }
                                else
                                {
                                    // The sensor is now back up, remove it from the map of messages.
                                    alertMsgChanged |= removeAlertMessageOfID(resId);
                                }
                            }
                            else
                            {
                                alertMsgChanged |= removeAlertMessageOfID(resId);
                            }
                        }
                    }
                    // The changes are OR-ed across all sensors, so the banner is redrawn at most
                    // once per notification.
                    if (alertMsgChanged)
                    {
                        this.displayAlertMessage();
                    }
                }
            }

            // Sounds are muted while the drone counts as landed and unmuted once it is flying.
            // This branch runs whether or not DeviceUtils.isSkycontroller() is true.
            if (dictionary == null ||
                    dictionary.containsKey("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification") ||
                    dictionary.containsKey("MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotification")) {
                alertSoundUtils.setMute(isDroneLanded(incomingBundle));
            }
        }
    }

    /**
     * Reports landed (true) when there is no controller, which leaves sounds muted.
     */
    private boolean isDroneLanded() {
        if (deviceController != null)
        {
            ARBundle incomingBundle = deviceController.getNotificationDictionary();
            return isDroneLanded(incomingBundle);
        }
        return true;
    }

    /**
     * The ARDrone3 flying state is checked first and decides the result if present. A missing
     * state key falls back to the enum's MAX value before the LANDED or EMERGENCY comparison. With
     * neither bundle present, or a null dictionary, the result is true.
     */
    private boolean isDroneLanded(@Nullable ARBundle incomingBundle) {
        if (incomingBundle != null) {
            Bundle drone3FlyStateBundle = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification");
            if (drone3FlyStateBundle != null) {
                int flyStateInt = drone3FlyStateBundle.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey",
                        ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX.getValue());
                Log.d(TAG, "check drone3 flying state : " + flyStateInt);
                return flyStateInt == ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED.getValue() ||
                        flyStateInt == ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY.getValue();
            }
            Bundle miniDroneFlyStateBundle = incomingBundle.getBundle("MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotification");
            if (miniDroneFlyStateBundle != null) {
                int flyStateInt = miniDroneFlyStateBundle.getInt("MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotificationStateKey",
                        ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX.getValue());
                Log.d(TAG, "check minidrone flying state : " + flyStateInt);
                return flyStateInt == ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED.getValue() ||
                        flyStateInt == ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY.getValue();
            }
        }
        return true;
    }

    /**
     * This method returns the WARNING message to display regarding the name of the specified sensor.
     *
     * @param sensorName will be checked to find the message to be returned.
     * @return the string resource id of the message for the failing sensor, or 0 if none.
     */
    private int getMsgResIdForSensorEnum(ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_ENUM sensorName)
    {
        // Maps five sensor constants to string resources. Every other constant gives 0, which the
        // caller treats as "no message".
        int resID;
        switch (sensorName)
        {
            case ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_IMU:
                resID = R.string.PI100027;
                break;

            case ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_BAROMETER:
                resID = R.string.PI100028;
                break;

            case ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_ULTRASOUND:
                resID = R.string.PI100029;
                break;

            case ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_GPS:
                resID = R.string.PI100030;
                break;

            case ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_MAGNETOMETER:
                resID = R.string.PI100031;
                break;

            default:
                resID = 0;
                break;
        }

        return resID;
    }

    /**
     * Only stores the ID. saveLastMediaSavedState writes it, together with the media flag.
     */
    public void setLastMediaMassStorageId(int lastMediaMassStorageId)
    {
        Log.d(TAG, "setLastMediaMassStorageId " + lastMediaMassStorageId);
        this.lastMediaMassStorageId = lastMediaMassStorageId;
    }

    /**
     * Each picture marks media as saved through onMediaSaved.
     */
    public void onPictureTaken()
    {
        Log.d(TAG, "onPictureTaken");
        onMediaSaved();
    }

    public void onVideoStarted()
    {
        Log.d(TAG, "video started");
        this.videoStarted = true;
    }

    /**
     * Counts a saved media only after onVideoStarted, then clears videoStarted so another stop
     * without a new start is not counted.
     */
    public void onVideoRecorded()
    {
        Log.d(TAG, "onVideoRecorded: " + this.videoStarted);
        if (this.videoStarted)
        {
            onMediaSaved();
            this.videoStarted = false;
        }
    }

    /**
     * Sets the flag once. Later calls leave it true and change nothing.
     */
    public void onMediaSaved()
    {
        Log.d(TAG, "onMediaSaved: " + this.mediaSaved);
        if (!this.mediaSaved)
        {
            this.mediaSaved = true;
        }
    }

    /**
     * Writes to LastMedia only when the stored flag differs from mediaSaved. The mass storage ID
     * is written in that same step, so a new ID alone with an unchanged flag is not saved.
     */
    public void saveLastMediaSavedState()
    {
        Log.d(TAG, "saveLastMediaSavedState: " + this.mediaSaved);
        if (LastMedia.hasSavedMediaInLastFlight(context) != this.mediaSaved)
        {
            LastMedia.saveHasSavedMediaInLastFlight(context, this.mediaSaved);
            LastMedia.saveMassStorageId(context, this.lastMediaMassStorageId);
        }
    }

    /**
     * Unregisters the receiver and returns false. onDestroyView unregisters the same receiver
     * again later.
     */
    @Override
    public boolean onBackPressed()
    {

        unregisterReceivers();
        return false;
    }

}
