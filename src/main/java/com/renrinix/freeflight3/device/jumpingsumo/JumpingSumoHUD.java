/*
 * Runs the piloting screen for a connected device: it builds the HUD controls and turns taps, long
 * presses and gamepad keys into JumpingSumoDeviceController commands. Device state arrives as
 * local broadcasts, and onNotificationDictionaryChanged reads the controller's stored notification
 * dictionary to refresh posture, jump availability, battery, alerts, recording, audio and
 * animations. The request methods for jumps check the eJumpActionState fields that this refresh
 * computes before sending commands. Record and photo feedback comes from record-controller
 * delegate callbacks or from media broadcasts, and both are forwarded to the sibling ARGenericHUD
 * fragment. Receivers live from onCreateView to onDestroyView, the headset receiver from onResume
 * to onPause, and sibling fragments are found again through tags kept in the saved state.
 */
package com.renrinix.freeflight3.device.jumpingsumo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPMOTORPROBLEMCHANGED_ERROR_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_PILOTING_POSTURE_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCommandsVersion;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARSpeedometer;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.audio.AudioPlayer;
import com.renrinix.controller.audio.AudioRecorder;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceControllerVideoStreamControl;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.controller.recordcontrollers.ARMediaRecordController;
import com.renrinix.controller.recordcontrollers.JumpingSumoPhotoRecordController;
import com.renrinix.controller.recordcontrollers.JumpingSumoVideoRecordController;
import com.renrinix.controller.video.ARVideoViewController;
import com.renrinix.freeflight3.generic.ARGenericHUD;
import com.renrinix.freeflight3.generic.ARGenericHUDListener;
import com.renrinix.freeflight3.generic.ARLightController;
import com.renrinix.freeflight3.location.SmartLocationManager;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.popupmenu.ARPopupMenu;
import com.renrinix.freeflight3.popupmenu.ARPopupMenuItem;
import com.renrinix.freeflight3.popupmenu.ARPopupMenuListener;
import com.renrinix.freeflight3.settings.jumpingsumo.JumpingSumoPilotingSettingsListener;
import com.renrinix.freeflight3.settings.jumpingsumo.JumpingSumoPilotingSettingsPage;
import com.renrinix.freeflight3.settings.jumpingsumo.JumpingSumoSettingsViewPager;
import com.renrinix.freeflight3.settings.jumpingsumo.JumpingSumoSpeedSettingsListener;
import com.renrinix.freeflight3.settings.jumpingsumo.JumpingSumoSpeedSettingsPage;
import com.renrinix.freeflight3.ui.PullableButtonController;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.FullScreenUtils;
import com.renrinix.freeflight3.utils.GamePadInputDeviceState;
import com.renrinix.freeflight3.utils.InputDeviceEventListener;
import com.renrinix.freeflight3.utils.MassStorageUtils;
import com.renrinix.freeflight3.utils.MultiFragmentController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each implemented interface is one inbound channel: ARGenericHUDListener answers the shared HUD's
 * buttons, NotificationDictionaryReceiverDelegate gets device-state changes, ARPopupMenuListener
 * gets animation picks, the two settings listeners push new stick tuning into the joystick
 * controller, and ARMediaRecordControllerDelegate gets record-controller state and failure
 * callbacks.
 */
public class JumpingSumoHUD extends ARFragment implements ARGenericHUDListener, NotificationDictionaryReceiverDelegate, ARPopupMenuListener, JumpingSumoPilotingSettingsListener, JumpingSumoSpeedSettingsListener, ARMediaRecordController.ARMediaRecordControllerDelegate {
    public static final String JUMPINGSUMO_SHARED_PREFERENCES_KEY = "JUMPINGSUMO_SHARED_PREFERENCES_KEY";
    private static final String TAG = JumpingSumoHUD.class.getSimpleName();
    private ARVideoViewController videoController;
    private String videoControllerTag;
    private ARImageView soundImage;
    private ARButton audioStreamButton;
    private PullableButtonController pullableButtonController;
    private AudioPlayer mPlayer;
    private AudioRecorder mRecorder;
    private ARSpeedometer speedometer;
    private ARPopupMenu animationPopupMenu;
    private ARButton animationButton;
    private ARGenericHUD genericHUD;
    private String genericHUDTag;
    private JumpingSumoJoystickController joystickController;
    private String joystickControllerTag;
    private ARLightController lightController;
    private String lightControllerTag;
    private ARButton longJumpButton;
    private ARButton highJumpButton;
    private ARButton postureButton;
    /**
     * The four action states start as DISABLED_BY_OTHER and stay that way until
     * updateJumpActionsAvailability runs, which happens on a posture or jump-load update. A jump
     * pressed before any such update is refused and shows the DISABLED_BY_OTHER text from the
     * message table.
     */
    private eJumpActionState highJumpActionState = eJumpActionState.DISABLED_BY_OTHER;
    private eJumpActionState longJumpActionState = eJumpActionState.DISABLED_BY_OTHER;
    private eJumpActionState jumpLoadActionState = eJumpActionState.DISABLED_BY_OTHER;
    private eJumpActionState spinJumpAnimActionState = eJumpActionState.DISABLED_BY_OTHER;
    /**
     * Maps each eJumpActionState to the reason text appended after the action-specific prefix when
     * a jump request is refused. It is filled in onCreateView, so the request methods rely on the
     * view having been created before they can build their alerts.
     */
    private HashMap<eJumpActionState, String> JSHUD_JUMPDISABLED_MESSAGETABLE;
    /**
     * Set by the first animation-list notification on devices where ARProductUtils.isEvo is true.
     * That first bundle builds the menu items, and any later bundle only changes the selected and
     * enabled flags of items that already exist.
     */
    private boolean animationMenuInitialized = false;
    private BroadcastReceiver videoStateChangedReceiver;
    private BroadcastReceiver videoEventReceiver;
    private BroadcastReceiver pictureEventReceiver;
    private BroadcastReceiver pictureStateChangedReceiver;
    /**
     * Default product until onCreateView reads PRODUCT_ARG from the arguments. Every isEvo branch
     * in this class depends on this value, including the pairing of headset receiver registration
     * in onResume with its removal in onPause.
     */
    private ARDISCOVERY_PRODUCT_ENUM mProduct = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS;
    /**
     * Stays at the MAX sentinel until a product-model notification is read in
     * onNotificationDictionaryChanged. It is handed unchanged to the settings pager, so opening
     * settings before that notification passes the sentinel.
     */
    private ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM currentDeviceModel =
            ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM.ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_MAX;
    /**
     * These error texts are static and shared by all instances. They are loaded in
     * onActivityCreated and stay null until that runs, so the record-failure and media-event
     * handlers only get real text after the first instance has been attached to an activity.
     */
    private static String ARRECORDCONTROLLER_ERROR_NOTREADY_MESSAGE;
    private static String ARRECORDCONTROLLER_ERROR_LOWBATTERY_MESSAGE;
    private static String ARVIDEORECORDCONTROLLER_ERROR_NOSTORAGEMEDIA_MESSAGE;
    private static String ARRECORDCONTROLLER_ERROR_STORAGEMEDIAFULL_MESSAGE;
    private static String ARVIDEORECORDCONTROLLER_ERROR_LOCKED_MESSAGE;
    private static String ARVIDEORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE;
    private static String ARPHOTORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE;
    private BroadcastReceiver deviceControllerDidStart;
    private static final String GENERIC_HUD_TAG = "GENERIC_HUD_TAG";
    private static final String VIDEO_CONTROLLER_TAG = "VIDEO_CONTROLLER_TAG";
    private static final String JOYSTICK_CONTROLLER_TAG = "JOYSTICK_CONTROLLER_TAG";
    private static final String LIGHT_CONTROLLER_TAG = "LIGHT_CONTROLLER_TAG";
    private static final String PRODUCT_ARG = "PRODUCT_ARG";
    private static final String ALTERNATIVE_PILOTING_TILE_ARG = "ALTERNATIVE_PILOTING_TILE_ARG";
    private static final String DISPLAY_HEADSET_DIALOG_TAG = "DISPLAY_HEADSET_DIALOG_TAG";
    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    /**
     * Translates a popup-menu index into an animation id on devices where isEvo is false. Its
     * order must match the seven items that setupAnimationMenu adds on that path; for example,
     * index 5 sends SPINJUMP, which matches the sixth item with the spin jump icon.
     */
    private static final List<ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ENUM> JSHUD_ANIUMATIONLOOKUPTABLE;

    static {
        List<ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ENUM> tempArray = new ArrayList<ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ENUM>();
        tempArray.add(ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_SPIN);
        tempArray.add(ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_TAP);
        tempArray.add(ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_SLOWSHAKE);
        tempArray.add(ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_METRONOME);
        tempArray.add(ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ONDULATION);
        tempArray.add(ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_SPINJUMP);
        tempArray.add(ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_SLALOM);
        // Wrapped as unmodifiable so the index-to-animation mapping cannot change at run time;
        // calling add or set on it throws.
        JSHUD_ANIUMATIONLOOKUPTABLE = Collections.unmodifiableList(tempArray);
    }

    /**
     * Records what the user last asked for: nothing, a video recording, or sending microphone
     * audio. The headset dialog logic and the audio toggle button both read and switch this value.
     */
    private enum WantedState {
        NONE, WANTS_RECORDING_VIDEO, WANTS_SENDING_AUDIO
    }

    /**
     * Changed by the audio button, the record button, headset plug events, the dialog's button and
     * the autorecord setting read on a full refresh. WANTS_SENDING_AUDIO together with no headset
     * is the condition that can bring back the connect-headset dialog on resume.
     */
    private WantedState mState = WantedState.NONE;
    /**
     * Both updated only by the headset listener: a plugged headset enables receiving, and
     * unplugging clears receiving and sending. These two values, with mReadyToSendAudio, are what
     * userIsReadyForAudioStreaming is told.
     */
    private boolean mIsHeadsetPlugged;
    private boolean mReadyToSendAudio;
    private boolean mReadyToReceiveAudio;
    /**
     * Kept so the headset listener can close the dialog by itself when a headset is plugged while
     * it is showing.
     */
    private ARAlertDialog mConnectHeadsetDialog;
    /**
     * Saved across recreation under DISPLAY_HEADSET_DIALOG_TAG. It is set by the autorecord branch
     * of a full refresh and cleared once the dialog is shown or a headset is plugged, so the
     * dialog comes up at most once for each request.
     */
    private boolean mDisplayConnectHeadsetDialogIfNeeded;

    /**
     * Comes from ALTERNATIVE_PILOTING_TILE_ARG. It only matters when autorecord is off, where it
     * makes the HUD start out wanting to send audio and prompt for a headset.
     */
    private boolean mAlternativePilotingTile;

    /**
     * Packs the product as its integer value and the tile flag into the arguments Bundle, so that
     * both survive fragment recreation. onCreateView decodes them with getFromValue and
     * getBoolean.
     */
    public static JumpingSumoHUD newInstance(ARDISCOVERY_PRODUCT_ENUM product, boolean pilotingInstance) {
        JumpingSumoHUD hud = new JumpingSumoHUD();
        Bundle bdl = new Bundle();
        bdl.putInt(PRODUCT_ARG, product.getValue());
        bdl.putBoolean(ALTERNATIVE_PILOTING_TILE_ARG, pilotingInstance);
        hud.setArguments(bdl);

        return hud;
    }

    /**
     * Saves the sibling fragments' tags instead of references, because the fragment objects are
     * recreated by the parent's child fragment manager. A null light tag is saved as null, and
     * onCreateView then skips the light lookup.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(GENERIC_HUD_TAG, genericHUDTag);
        outState.putString(VIDEO_CONTROLLER_TAG, videoControllerTag);
        outState.putString(JOYSTICK_CONTROLLER_TAG, joystickControllerTag);
        outState.putString(LIGHT_CONTROLLER_TAG, lightControllerTag);
        outState.putBoolean(DISPLAY_HEADSET_DIALOG_TAG, mDisplayConnectHeadsetDialogIfNeeded);
    }

    /**
     * Loads the static record-error texts from resources once an activity is attached. Anything
     * that shows these texts before this point shows null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FullScreenUtils.enterImmersiveMode(getActivity());
        // Init some String errors
        ARRECORDCONTROLLER_ERROR_NOTREADY_MESSAGE = getString(R.string.PI100013);
        ARRECORDCONTROLLER_ERROR_LOWBATTERY_MESSAGE = getString(R.string.PI100014);
        ARRECORDCONTROLLER_ERROR_STORAGEMEDIAFULL_MESSAGE = getString(R.string.PI100016);

        ARVIDEORECORDCONTROLLER_ERROR_NOSTORAGEMEDIA_MESSAGE = getString(R.string.PI100015);
        ARVIDEORECORDCONTROLLER_ERROR_LOCKED_MESSAGE = getString(R.string.PI100017);
        ARVIDEORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE = getString(R.string.PI100019);

        ARPHOTORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE = getString(R.string.PI100001);
    }

    /**
     * Builds the HUD. It restores sibling fragments, reads the arguments, wires each control,
     * attaches to the record controllers, fills the view from the current notification dictionary
     * and then registers for broadcasts. That refresh needs postureButton, animationPopupMenu and
     * pullableButtonController, so it must come after they are set up here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.jumpingsumohud, container, false);

        ARTheme arTheme = ApplicationTheme.getSumoHUDTheme();
        ARTheme pilotingButtonsTheme = ApplicationTheme.getPilotingButtonsTheme();

        // restore fragments reference
        if (savedInstanceState != null) {
            // restore fragments references
            this.genericHUDTag = savedInstanceState.getString(GENERIC_HUD_TAG);
            this.videoControllerTag = savedInstanceState.getString(VIDEO_CONTROLLER_TAG);
            this.joystickControllerTag = savedInstanceState.getString(JOYSTICK_CONTROLLER_TAG);
            this.lightControllerTag = savedInstanceState.getString(LIGHT_CONTROLLER_TAG);
            this.mDisplayConnectHeadsetDialogIfNeeded = savedInstanceState.getBoolean(DISPLAY_HEADSET_DIALOG_TAG);

            // Sibling fragments are children of the parent fragment, so they are looked up in its
            // child fragment manager by the restored tags. If a tag is missing, the cast of null
            // leaves the reference null and the null checks elsewhere skip that sibling.
            this.genericHUD = (ARGenericHUD) getParentFragment().getChildFragmentManager().findFragmentByTag(this.genericHUDTag);
            this.videoController = (ARVideoViewController) getParentFragment().getChildFragmentManager().findFragmentByTag(this.videoControllerTag);
            this.joystickController = (JumpingSumoJoystickController) getParentFragment().getChildFragmentManager().findFragmentByTag(this.joystickControllerTag);
            // The light controller tag is only set on devices that have a light controller, so a
            // null tag means there is none to restore.
            if (this.lightControllerTag != null) {
                this.lightController = (ARLightController) getParentFragment().getChildFragmentManager().findFragmentByTag(this.lightControllerTag);
            }
        }
        // A missing arguments Bundle leaves mProduct at its default and mAlternativePilotingTile
        // false.
        Bundle bdl = getArguments();
        // retrieve information about the connected device product
        if (bdl != null) {
            this.mProduct = ARDISCOVERY_PRODUCT_ENUM.getFromValue(bdl.getInt(PRODUCT_ARG));
            this.mAlternativePilotingTile = bdl.getBoolean(ALTERNATIVE_PILOTING_TILE_ARG);
        }
        // init the JSHUD_JUMPDISABLED_MESSAGETABLE
        HashMap<eJumpActionState, String> msg_map = new HashMap<eJumpActionState, String>();
        // The ENABLED entry exists only for completeness: the request methods show a table entry
        // only when the state is not ENABLED.
        msg_map.put(eJumpActionState.ENABLED, getActivity().getApplicationContext().getString(R.string.PI008005));
        msg_map.put(eJumpActionState.DISABLED_BY_POSTURE, getActivity().getApplicationContext().getString(R.string.PI008006));
        msg_map.put(eJumpActionState.DISABLED_BY_BATTERY, getActivity().getApplicationContext().getString(R.string.PI008007));
        msg_map.put(eJumpActionState.DISABLED_BY_LOAD_STATE, getActivity().getApplicationContext().getString(R.string.PI008008));
        msg_map.put(eJumpActionState.DISABLED_BY_OTHER, getActivity().getApplicationContext().getString(R.string.PI008009));
        JSHUD_JUMPDISABLED_MESSAGETABLE = msg_map;

        // Init the Jump Button
        highJumpButton = (ARButton) view.findViewById(R.id.jshud_highjumpbutton);
        // The click only asks for a high jump. requestHighJump decides from highJumpActionState
        // whether to send the command or show the refusal alert.
        highJumpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestHighJump();
            }
        });

        // Pull longJumpButton
        longJumpButton = (ARButton) view.findViewById(R.id.jshud_longjumpbutton);
        // The long jump button has two gestures: a plain press asks for a long jump, and a pull
        // asks to charge the jump. Both go through the same availability checks as the gamepad B
        // button.
        pullableButtonController = new PullableButtonController(getActivity(), longJumpButton);
        pullableButtonController.setListener(new PullableButtonController.PullableButtonControllerListener() {

            @Override
            public void pullableButtonPressed(View button) {

                Log.d(TAG, "pullableButtonPressed");

                // If long jumping is not available send a log message to the user
                requestLongJump();
            }

            @Override
            public void pullableButtonPulled(View button) {
                Log.d(TAG, "pullableButtonPulled");

                requestJumpCharge();
            }
        });


        // The stop button always sends a jump stop. It also stops animations, which uses a
        // stop-all command when isEvo is true and the STOP simple-animation id otherwise.
        ARButton stopButton = (ARButton) view.findViewById(R.id.jshud_stopbutton);
        stopButton.refreshButtonView();
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JumpingSumoDeviceController deviceController = getJSDeviceController();
                if (null != deviceController) {
                    // Send the command for jump stop
                    deviceController.userRequestedJumpStop();
                    // Send the command for animation stop

                    if (ARProductUtils.isEvo(mProduct)) {
                        deviceController.userRequestStopAllAnimations();
                    } else {
                        deviceController.userRequestAnimation(ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_STOP);
                    }
                }
            }
        });

        postureButton = (ARButton) view.findViewById(R.id.jshud_posturebutton);
        postureButton.refreshButtonView();
        postureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestNewPosture();
            }
        });

        // A long press forces the STANDING posture, while a short click toggles between jumper and
        // kicker through requestNewPosture. Returning true consumes the press, so no click follows
        // it.
        postureButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                JumpingSumoDeviceController deviceController = getJSDeviceController();
                if (null != deviceController) {
                    deviceController.userChangedPosture(ARCOMMANDS_JUMPINGSUMO_PILOTING_POSTURE_TYPE_ENUM.ARCOMMANDS_JUMPINGSUMO_PILOTING_POSTURE_TYPE_STANDING);
                }
                return true;
            }
        });

        // audio
        audioStreamButton = (ARButton) view.findViewById(R.id.jshud_audiostream_button);

        soundImage = (ARImageView) view.findViewById(R.id.soundimage);
        // The audio button and the tappable sound icon exist only when isEvo is true. On other
        // products the button keeps its layout visibility and gets no listener.
        if (ARProductUtils.isEvo(mProduct)) {
            audioStreamButton.setVisibility(View.VISIBLE);
            audioStreamButton.refreshButtonView();
            audioStreamButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // With a headset plugged, a click toggles the wish to send audio: from NONE or
                    // WANTS_RECORDING_VIDEO it becomes WANTS_SENDING_AUDIO with sending on, and
                    // from WANTS_SENDING_AUDIO it goes back to NONE with sending off. The device
                    // is then told both readiness flags.
                    if (mIsHeadsetPlugged) {
                        switch (mState) {
                            case NONE:
                            case WANTS_RECORDING_VIDEO:
                                mReadyToSendAudio = mIsHeadsetPlugged;
                                mState = WantedState.WANTS_SENDING_AUDIO;
                                break;
                            case WANTS_SENDING_AUDIO:
                                mState = WantedState.NONE;
                                mReadyToSendAudio = false;
                                break;
                        }
                        JumpingSumoDeviceController deviceController = getJSDeviceController();
                        if (deviceController != null) {
                            deviceController.userIsReadyForAudioStreaming(
                                    mReadyToReceiveAudio, mReadyToSendAudio);
                        }
                        // The button stays disabled until setAudioStreamButtonActivated re-enables
                        // it. That happens when a streaming-running notification arrives while
                        // mRecorder exists, or after a record request, so repeated taps cannot
                        // pile up before the device answers.
                        v.setEnabled(false);
                    } else {
                        showConnectHeadsetDialog();
                    }
                }
            });
            // Tapping the headphone icon only prompts for a headset while none is plugged; with
            // one plugged, the tap does nothing.
            soundImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!mIsHeadsetPlugged) {
                        showConnectHeadsetDialog();
                    }
                }
            });
        }
        // init animation controls
        setupAnimationMenu(view);
        // setupAnimationMenu has already set animationButton by this point, which is why this line
        // can theme it directly.
        this.animationButton.setARTheme(arTheme);
        if (getActivity().getResources().getBoolean(R.bool.sumo_invert_anim_button)) {
            this.animationButton.setInverted(true);
        }

        // Pushes the stored stick tuning into the joystick controller. Both settings methods
        // dereference joystickController, so they are only called here when it is not null.
        if (joystickController != null) {
            this.pilotingSettingsChanged();
            this.speedSettingsChanged();
        }
        // Init speedometer
        speedometer = (ARSpeedometer) view.findViewById(R.id.jshud_speedometer);
        // The speedometer is only made visible for the EVO_RACE product. updateSpeedometer ignores
        // updates while the speedometer is not visible, so other products never draw a speed.
        if (speedometer != null && this.mProduct == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_RACE) {
            // speedometer is only shown for the race model
            speedometer.setVisibility(View.VISIBLE);
        }
        // get the deviceController
        JumpingSumoDeviceController deviceController = getJSDeviceController();

        // add a listener on the recordController
        MainARActivity arActivity = (MainARActivity) getActivity();
        arActivity.getCurrentMassStorageId();
        if (null != deviceController && (ARCommandsVersion.CompareResult.V2_NEWER == ARCommandsVersion.compareVersions(deviceController.getARCommandsVersion(), "4.0.0.2"))) {

            JumpingSumoVideoRecordController videoRecordController = deviceController
                    .getVideoRecordController();
            if (videoRecordController != null) {
                videoRecordController.addDelegate(this);
                // After registering as a delegate, the current state is fed straight into the
                // callback so the record button matches the device at once, without waiting for
                // the next state change.
                onARMediaRecordControllerStateChange(videoRecordController,
                        videoRecordController.getState());
            }

            JumpingSumoPhotoRecordController photoRecordController = deviceController
                    .getPhotoRecordController();
            if (photoRecordController != null) {
                photoRecordController.addDelegate(this);
                onARMediaRecordControllerStateChange(photoRecordController,
                        photoRecordController.getState());
            }
        }

        // update HUD with current data
        this.onNotificationDictionaryChanged(null);

        // init the droneController broadcast receiver and register for only the
        // useful informations
        this.initBroadcastReceivers();
        // The receivers are created fresh on each view creation and registered after the full
        // refresh above. unregisterReceivers in onDestroyView removes these same instances, so
        // register and unregister stay paired with the view's lifetime.
        this.registerReceivers();

        // A null savedInstanceState means the first creation, not a recreation, so the device is
        // told the piloting HUD was entered only once per visit.
        if (savedInstanceState == null && deviceController != null) {
            // notify the drone that we have entered the piloting
            deviceController.userEnteredPilotingHud(true);
        }
        // apply the theme recursively
        ARTheme.recursivelyApplyARTheme(view, arTheme);
        // apply a red theme on the stop button
        ARTheme stopTheme = new ARTheme(pilotingButtonsTheme);
        // The stop button gets its own ARTheme built from the piloting buttons theme, with red
        // foreground in both the normal and the highlighted color sets.
        stopTheme.getColorSetNormal().setForegroundColor(this.getResources().getColor(R.color.red));
        stopTheme.getColorSetHighlighted().setForegroundColor(this.getResources().getColor(R.color.red));
        stopButton.setARTheme(stopTheme);

        // toogle the soundStream button
        if (ARProductUtils.isEvo(mProduct)) {
            // Gives the audio button its initial look from mReadyToSendAudio. This also re-enables
            // the button.
            setAudioStreamButtonActivated(mReadyToSendAudio);
        }
        FontUtils.applyFont(getActivity(), view);
        // When the activity reports a gamepad as the controller type, gamepad keys replace the
        // jump and posture buttons. Those three buttons are removed from the layout, and the stop,
        // animation and audio controls stay.
        if (getARActivity() != null
                && ((MainARActivity) getARActivity()).getDeviceControllerType() == MainARActivity.ENUM_DEVICE_CONTROLLER_TYPE.DEVICE_CONTROLLER_GAMEPAD) {
            setInputDeviceEventListener();
            // hide buttons that are mapped on the gamepad if it is connected
            longJumpButton.setVisibility(View.GONE);
            highJumpButton.setVisibility(View.GONE);
            postureButton.setVisibility(View.GONE);
            Log.d(TAG, "GamePad connected, setInputDeviceEventListener");
        }
        return view;
    }

    /**
     * Runs after onCreateView. It sends the phone's last known position to the device and creates
     * the audio objects on products where isEvo is true.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SmartLocationManager locationManager = ((MainARActivity) getActivity()).getLocationManager();
        Location lastKnownLocation = locationManager.getLastKnownLocation();
        JumpingSumoDeviceController deviceController = getJSDeviceController();
        if (deviceController != null && lastKnownLocation != null) {
            // Position is only sent when both a controller and a last known location exist. A
            // missing fix sends nothing and is not retried here.
            deviceController.userRequestSetGpsPosition(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
        }
        // mRecorder and mPlayer are created only when the controller gives a sender or a receiver
        // stream. Every later use checks them for null, so products without audio skip that work.
        if (deviceController != null && ARProductUtils.isEvo(mProduct)) {
            if (deviceController.getAudioStreamSender() != null) {
                mRecorder = new AudioRecorder(
                        deviceController.getAudioStreamSender());
            }
            if (deviceController.getAudioStreamReceiver() != null) {
                mPlayer = new AudioPlayer(
                        deviceController.getAudioStreamReceiver());
            }
        }
    }

    /**
     * The headset receiver is registered only when isEvo is true, and onPause unregisters it under
     * the same test. Because mProduct does not change after onCreateView, the two calls stay
     * paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (ARProductUtils.isEvo(mProduct)) {
            showConnectHeadsetDialogIfNeeded();

            AudioInOutChangeReceiver headsetReceiver = AudioInOutChangeReceiver.getInstance();
            headsetReceiver.addListener(mListener);
            // ACTION_HEADSET_PLUG is a sticky broadcast, so registering here delivers the current
            // plug state to the listener soon after resume, not only on the next change.
            getActivity().registerReceiver(headsetReceiver,
                    new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
    }

    /**
     * Stops audio playback and capture when the screen leaves the foreground. The objects are
     * kept, because onDestroyView releases them.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (ARProductUtils.isEvo(mProduct)) {
            AudioInOutChangeReceiver headsetReceiver = AudioInOutChangeReceiver.getInstance();
            headsetReceiver.removeListener();
            getActivity().unregisterReceiver(headsetReceiver);
            if (mPlayer != null) {
                mPlayer.stop();
            }
            if (mRecorder != null) {
                mRecorder.stop();
            }
        }
    }

    /**
     * Headset plug changes arrive here. Plugging in enables receiving, and if the connect dialog
     * is still open it also switches to sending and closes the dialog. Unplugging stops both audio
     * directions and clears the send wish. The device is told both flags in either case, and the
     * headphone icon is updated.
     */
    private AudioInOutChangeReceiver.IListener mListener = new AudioInOutChangeReceiver.IListener() {
        @Override
        public void onHeadsetStateChange(boolean headsetPlugged, boolean micPlugged) {
            Log.d(JumpingSumoHUD.TAG, "onHeadsetStateChange headset " + headsetPlugged + " mic " + micPlugged);

            mIsHeadsetPlugged = headsetPlugged;
            mReadyToReceiveAudio = headsetPlugged;
            // Plugging in clears the pending-dialog flag even when no dialog was showing, so a
            // later resume does not prompt again.
            if (mIsHeadsetPlugged) {
                if (mConnectHeadsetDialog != null && mConnectHeadsetDialog.isShowing()) {
                    mReadyToSendAudio = true;
                    mState = WantedState.WANTS_SENDING_AUDIO;
                    mConnectHeadsetDialog.dismiss();
                    mConnectHeadsetDialog = null;
                }
                mDisplayConnectHeadsetDialogIfNeeded = false;
            } else {
                // Unplugging drops the send wish to NONE and stops the local player and recorder
                // right away, without waiting for the device's streaming notification.
                mReadyToSendAudio = false;
                mState = WantedState.NONE;
                if (mPlayer != null) {
                    mPlayer.stop();
                }
                if (mRecorder != null) {
                    mRecorder.stop();
                }
            }
            Log.d(TAG, "onHeadsetStateChange mState " + mState);
            Log.d(TAG, "onHeadsetStateChange mReadyToReceiveAudio " + mReadyToReceiveAudio);
            Log.d(TAG, "onHeadsetStateChange mIsHeadsetPlugged " + mIsHeadsetPlugged);
            // The controller is fetched again instead of cached, because the callback can arrive
            // after the fragment has left its activity; then getJSDeviceController returns null
            // and nothing is sent.
            if (getJSDeviceController() != null) {
                getJSDeviceController().userIsReadyForAudioStreaming(mReadyToReceiveAudio, mReadyToSendAudio);
            }
            setSoundIconActivated(mIsHeadsetPlugged);
        }
    };

    /**
     * Releases the audio objects created in onViewCreated and tells the device that neither audio
     * direction is ready. It then unregisters the local receivers that were registered in
     * onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (ARProductUtils.isEvo(mProduct)) {
            if (mRecorder != null) {
                mRecorder.release();
            }
            if (mPlayer != null) {
                mPlayer.release();
            }
            JumpingSumoDeviceController deviceController = getJSDeviceController();
            if (deviceController != null) {
                deviceController.userIsReadyForAudioStreaming(false, false);
            }
        }
        this.unregisterReceivers();
    }

    /**
     * Detaches from the record controllers under the same version test used when attaching in
     * onCreateView, so the add and remove calls match. It then clears the activity's gamepad
     * listener so key events stop reaching this fragment.
     */
    @Override
    public void onDestroy() {
        final JumpingSumoDeviceController deviceController = getJSDeviceController();
        if (null != deviceController && ARCommandsVersion.CompareResult.V2_NEWER == ARCommandsVersion.compareVersions(deviceController.getARCommandsVersion(), "4.0.0.2")) {
            JumpingSumoVideoRecordController videoRecordController = deviceController.getVideoRecordController();
            if (videoRecordController != null) {
                videoRecordController.removeFromDelegates(this);
            }
            JumpingSumoPhotoRecordController photoRecordController = deviceController
                    .getPhotoRecordController();
            if (photoRecordController != null) {
                photoRecordController.removeFromDelegates(this);
            }
        }
        ((MainARActivity) getARActivity()).setInputDeviceEventListener(null);
        super.onDestroy();
    }

    /**
     * Back presses go through the same exit path as the HUD's back button. Returning true tells
     * the caller the press was handled.
     */
    @Override
    public boolean onBackPressed() {
        ARGenericHUDListenerDidAskForBack();
        return true;
    }

    /**
     * The dialog appears only when the fragment is visible, the user wants to send audio, no
     * headset is plugged, and a full refresh asked for the prompt. It is called from onResume.
     */
    private void showConnectHeadsetDialogIfNeeded() {
        if (isVisible() && mState == WantedState.WANTS_SENDING_AUDIO && !mIsHeadsetPlugged && mDisplayConnectHeadsetDialogIfNeeded) {
            showConnectHeadsetDialog();
        }
    }

    /**
     * The dialog is skipped when the fragment has no activity. Clearing the pending flag first
     * means one request shows at most one dialog.
     */
    private void showConnectHeadsetDialog() {
        if (getActivity() != null) {
            mDisplayConnectHeadsetDialogIfNeeded = false;
            ARAlertDialog.Builder builder = new ARAlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.PI100034));
            builder.setMessage(getString(R.string.PI100035));
            ARButton negativeBt = ARAlertDialog.Builder.createPositiveButton(getActivity(),
                    getString(R.string.UT000000));
            // The dialog's only button drops the send wish to NONE and closes the dialog.
            negativeBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mState = WantedState.NONE;
                    mConnectHeadsetDialog.dismiss();
                }
            });
            builder.setNegativeButton(negativeBt);
            mConnectHeadsetDialog = builder.create();
            mConnectHeadsetDialog.show();
        }
    }

    /**
     * Posted to the UI thread so notification handlers can call it. It re-enables the button that
     * was disabled on click and sets its theme; when sending is off, the foreground is made black
     * in the normal, highlighted and prehighlighted color sets.
     */
    private void setAudioStreamButtonActivated(final boolean activated) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ARTheme theme = ApplicationTheme.getPilotingButtonsTheme();
                    if (!activated) {
                        theme.getColorSetNormal().setForegroundColor(Color.BLACK);
                        theme.getColorSetHighlighted().setForegroundColor(Color.BLACK);
                        theme.getColorSetPrehighlighted().setForegroundColor(Color.BLACK);
                    }
                    audioStreamButton.setEnabled(true);
                    audioStreamButton.setARTheme(theme);
                }
            });
        }
    }

    /**
     * Stopping the fragment also clears the device's screen flag, so piloting does not continue
     * once the screen is gone.
     */
    @Override
    public void onStop() {
        this.stopPiloting();
        super.onStop();
    }

    /**
     * Hiding the fragment, for example when settings open, clears the screen flag in the same way.
     * Showing it again does not set the flag back.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            this.stopPiloting();
        }
    }

    /**
     * Sends screen flag false. The gamepad motion handler sets this flag to true only while a
     * stick is off center.
     */
    private void stopPiloting() {
        JumpingSumoDeviceController deviceController = this.getJSDeviceController();
        if (deviceController != null) {
            deviceController.userChangedScreenFlag(false);
        }
    }

    /**
     * Installs the gamepad handler on the activity. Short key presses are told from long ones by
     * comparing event time with down time against 400 ms, and the B key uses a timer so that its
     * charge action fires while the key is still held.
     */
    private void setInputDeviceEventListener() {

        ((MainARActivity) getARActivity()).setInputDeviceEventListener(new InputDeviceEventListener<GamePadInputDeviceState>() {
            // isFirstLongPress stops repeated ACTION_DOWN events from a held key from scheduling
            // the charge again or resending the standing posture. It is reset to true on the
            // matching key release.
            private TimerTask longPressTask;
            private boolean isFirstLongPress = true;
            private Timer myTimer = new Timer();

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                JumpingSumoDeviceController deviceController = getJSDeviceController();
                boolean handled = false;
                // Key releases carry the short-press actions. They are handled only while the
                // fragment is visible and a controller exists; otherwise handled stays false and
                // the activity can process the event.
                if (event != null
                        && event.getAction() == KeyEvent.ACTION_UP
                        && getARActivity() != null && !isHidden() && deviceController != null) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_BUTTON_A:
                            requestHighJump();
                            handled = true;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_B:
                            // Example: B pressed at 0 ms and released at 250 ms is a short press,
                            // so a long jump is requested and the charge task scheduled for 400 ms
                            // is cancelled before it runs. Released at 700 ms, the task has
                            // already asked for the charge, and no long jump follows.
                            if (event.getEventTime() - event.getDownTime() < 400) { // short
                                // press
                                // =>
                                // long
                                // jump
                                requestLongJump();
                            }
                            // Cancelling the task stops a charge that has not fired yet. purge
                            // then drops cancelled tasks from the timer's queue.
                            if (longPressTask != null) {
                                longPressTask.cancel();
                            }
                            if (myTimer != null) {
                                myTimer.purge();
                            }
                            isFirstLongPress = true;
                            handled = true;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_X:
                            deviceController.userRequestTurnBackRight();
                            handled = true;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Y:
                            // Y held for 500 ms has already sent STANDING on a repeated
                            // ACTION_DOWN, so its release is not a short press and does not also
                            // toggle the posture.
                            if (event.getEventTime() - event.getDownTime() < 400) { // short
                                // press
                                // =>
                                // new
                                // posture
                                requestNewPosture();
                            }
                            isFirstLongPress = true;
                            handled = true;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_L1:
                            deviceController.userRequestLeft90();
                            handled = true;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_R1:
                            deviceController.userRequestRight90();
                            handled = true;
                            break;
                        default:
                            break;
                    }

                } else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && getARActivity() != null && !isHidden() && deviceController != null) {
                    // Only B and Y act on key down, because their long-press actions have to start
                    // while the key is still held.
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_BUTTON_B:
                            // if long click on button B charge the long jump
                            if (isFirstLongPress) {
                                // The TimerTask runs on the Timer's own thread, so
                                // requestJumpCharge is called from there and not from the UI
                                // thread.
                                longPressTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        requestJumpCharge();
                                    }
                                };

                                myTimer.schedule(longPressTask, 400);
                                isFirstLongPress = false;
                                handled = true;
                            }
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Y:
                            // The first repeated ACTION_DOWN that arrives more than 400 ms after
                            // the initial press sends STANDING once. A press shorter than that
                            // never reaches this branch.
                            if (event.getEventTime() - event.getDownTime() > 400 && isFirstLongPress) { // long press => standing posture
                                deviceController.userChangedPosture(ARCOMMANDS_JUMPINGSUMO_PILOTING_POSTURE_TYPE_ENUM.ARCOMMANDS_JUMPINGSUMO_PILOTING_POSTURE_TYPE_STANDING);
                                isFirstLongPress = false;
                                handled = true;
                            }
                            break;
                        default:
                            break;
                    }

                }
                return handled;
            }

            // Stick motion drives piloting. It returns true whenever the fragment is visible and a
            // controller exists, and false otherwise.
            @Override
            public boolean dispatchGenericMotionEvent(GamePadInputDeviceState state) {
                JumpingSumoDeviceController deviceController = getJSDeviceController();

                boolean handled = true;
                if (getActivity() != null && isHidden() == false && deviceController != null) {
                    boolean isJoCentered = false;


                    // Dead zone of 0.07 on both used axes. Example: left Y of 0.05 and right X of
                    // -0.03 count as centered and send screen flag false; right X of 0.2 sends
                    // true.
                    if ((Math.abs(state.getLeftJoystickY()) < 0.07)
                            && (Math.abs(state.getRightJoystickX()) < 0.07)) {

                        isJoCentered = true;
                    } else {
                        isJoCentered = false;
                    }

                    // The screen flag is resent on every motion event, not only when the centered
                    // state changes.
                    if (isJoCentered == false) {
                        // if joystick not centered : piloting
                        deviceController.userChangedScreenFlag(true);
                    } else {
                        // if joystick centered : stop piloting
                        deviceController.userChangedScreenFlag(false);
                    }

                    // joystick Y is inverted : bottom is -1, top is 1
                    joystickController.handleGenericMotionEventSpeed(state.getLeftJoystickY() * -1);

                    // X (left/right)
                    joystickController.handleGenericMotionEventRoll(state.getRightJoystickX());

                } else {
                    handled = false;
                }

                return handled;
            }
        });

    }

    /**
     * Sends a long jump only when longJumpActionState is ENABLED. It also records LONG as the jump
     * type, so the next unloaded jump state counts it. Otherwise the HUD shows the long-jump
     * prefix followed by the reason text for the current state.
     */
    private void requestLongJump() {
        JumpingSumoDeviceController deviceController = getJSDeviceController();
        if (null != deviceController) {
            if (this.longJumpActionState == eJumpActionState.ENABLED) {
                this.currentTypeOfJump = eJUMPINGSUMOHUD_JUMPTYPE.JUMPINGSUMOHUD_JUMPTYPE_LONG;
                // long jumping is available => send the long jump command to the device
                deviceController.userRequestedLongJump();
            } else {
                // If long jumping is not available send a log message to the user
                if (genericHUD != null) {
                    // Example: in STANDING posture, updateJumpActionsAvailability leaves the state
                    // at DISABLED_BY_POSTURE, so the alert is the long-jump prefix followed by the
                    // posture message.
                    genericHUD.startDisplayTemporaryAlert(new StringBuilder(getActivity().getApplicationContext().getString(R.string.PI008001)).append(JSHUD_JUMPDISABLED_MESSAGETABLE.get(this.longJumpActionState)).toString());
                }
            }
        }
    }

    /**
     * Same pattern as requestLongJump for the high jump. HIGH is recorded as the pending jump type
     * only when the command is actually sent.
     */
    private void requestHighJump() {
        JumpingSumoDeviceController deviceController = getJSDeviceController();
        if (null != deviceController) {
            // Check if HighJump action is available
            if (this.highJumpActionState == eJumpActionState.ENABLED) {
                this.currentTypeOfJump = eJUMPINGSUMOHUD_JUMPTYPE.JUMPINGSUMOHUD_JUMPTYPE_HIGH;
                // Send the command for high jump
                deviceController.userRequestedHighJump();
            } else {
                // If  high jumping is not available send a log message to the user
                if (genericHUD != null) {
                    genericHUD.startDisplayTemporaryAlert(new StringBuilder(getActivity().getApplicationContext().getString(R.string.PI008000)).append(JSHUD_JUMPDISABLED_MESSAGETABLE.get(this.highJumpActionState)).toString());
                }
            }
        }
    }

    /**
     * Charging does not set currentTypeOfJump, so a charge alone is never counted by the jump
     * counter. When the charge is refused, the alert uses the charge prefix and the text for
     * jumpLoadActionState.
     */
    private void requestJumpCharge() {
        // Check deviceController and if jumpLoadActionState == eJumpActionState.ENABLED
        JumpingSumoDeviceController deviceController = this.getJSDeviceController();
        if (null != deviceController) {
            if (this.jumpLoadActionState == eJumpActionState.ENABLED) {
                deviceController.userRequestedJumpLoad();
            } else {
                if (genericHUD != null) {
                    // Inform the user something if not enabled
                    genericHUD.startDisplayTemporaryAlert(new StringBuilder(getActivity().getApplicationContext().getString(R.string.PI008002)).append(JSHUD_JUMPDISABLED_MESSAGETABLE.get(this.jumpLoadActionState)).toString());
                }
            }
        }
    }

    /**
     * Toggles posture from the stored dictionary: JUMPER becomes KICKER, and any other posture,
     * including KICKER, STANDING and UNKNOWN, becomes JUMPER.
     */
    private void requestNewPosture() {
        JumpingSumoDeviceController deviceController = (JumpingSumoDeviceController) ((MainARActivity) getActivity()).getDeviceController();
        if (null != deviceController) {
            ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_ENUM posture = getPosture();

            // switch between jumper and kicker
            ARCOMMANDS_JUMPINGSUMO_PILOTING_POSTURE_TYPE_ENUM newPosture = ARCOMMANDS_JUMPINGSUMO_PILOTING_POSTURE_TYPE_ENUM.ARCOMMANDS_JUMPINGSUMO_PILOTING_POSTURE_TYPE_JUMPER;
            if (posture == ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_JUMPER) {
                newPosture = ARCOMMANDS_JUMPINGSUMO_PILOTING_POSTURE_TYPE_ENUM.ARCOMMANDS_JUMPINGSUMO_PILOTING_POSTURE_TYPE_KICKER;
            }
            deviceController.userChangedPosture(newPosture);
        }
    }

    /**
     * Toggles between VISIBLE and GONE, so a hidden icon takes no layout space.
     */
    public void showSoundIcon(boolean display) {
        if (display) {
            soundImage.setVisibility(View.VISIBLE);
        } else {
            soundImage.setVisibility(View.GONE);
        }
    }

    /**
     * Always makes the icon visible and then shows the plugged or the crossed-out headphone image.
     */
    public void setSoundIconActivated(boolean display) {
        showSoundIcon(true);
        if (display) {
            soundImage.setImageResource(R.drawable.product_0902_headphones);
        } else {
            soundImage.setImageResource(R.drawable.product_0902_headphones_no);
        }
    }

    // ANIMATION MENU
    private void setupAnimationMenu(View view) {
        // On products where isEvo is false the seven fixed items are added here in the order of
        // JSHUD_ANIUMATIONLOOKUPTABLE. Where isEvo is true the menu starts empty and is filled
        // from the device's animation list notification.
        this.animationPopupMenu = (ARPopupMenu) view.findViewById(R.id.jshud_animationmenu);

        // Fill the Items
        this.animationPopupMenu.setARPopupMenuListener(this);

        if (!ARProductUtils.isEvo(mProduct)) {
            this.animationPopupMenu.addItem(new ARPopupMenuItem(getResources().getString(R.string.PI007000), R.drawable.product_0902_animation_icn_spin, new ARTheme()));
            this.animationPopupMenu.addItem(new ARPopupMenuItem(getResources().getString(R.string.PI007001), R.drawable.product_0902_animation_icn_tap, new ARTheme()));
            this.animationPopupMenu.addItem(new ARPopupMenuItem(getResources().getString(R.string.PI007002), R.drawable.product_0902_animation_icn_slow_shake, new ARTheme()));
            this.animationPopupMenu.addItem(new ARPopupMenuItem(getResources().getString(R.string.PI007003), R.drawable.product_0902_animation_icn_metronome, new ARTheme()));
            this.animationPopupMenu.addItem(new ARPopupMenuItem(getResources().getString(R.string.PI007004), R.drawable.product_0902_animation_icn_ondulation, new ARTheme()));
            this.animationPopupMenu.addItem(new ARPopupMenuItem(getResources().getString(R.string.PI007005), R.drawable.product_0902_animation_icn_spin_jump, new ARTheme()));
            this.animationPopupMenu.addItem(new ARPopupMenuItem(getResources().getString(R.string.PI007006), R.drawable.product_0902_animation_icn_slalom, new ARTheme()));
        }

        FontUtils.applyFont(getActivity(), this.animationPopupMenu);
        // The menu starts GONE. The animation button later toggles it between VISIBLE and
        // INVISIBLE.
        this.animationPopupMenu.setVisibility(View.GONE);

        // init the animationButton
        animationButton = (ARButton) view.findViewById(R.id.jshud_animationbutton);
        animationButton.refreshButtonView();
        // Opening the menu hides the light controller, and closing it shows it again, but only on
        // screens that are not large, where the two would overlap.
        animationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Determine if we need to hide or show the menu
                if (animationPopupMenu.getVisibility() == View.VISIBLE) {
                    animationPopupMenu.setVisibility(View.INVISIBLE);
                    // show light controller only on phones
                    if (lightController != null && !DeviceUtils.isLargeScreen()) {
                        lightController.show();
                    }
                } else { // show the menu
                    animationPopupMenu.setVisibility(View.VISIBLE);
                    // hide light controller only on phones
                    if (lightController != null && !DeviceUtils.isLargeScreen()) {
                        lightController.hide();
                    }
                }
            }
        });
    }

    // BROADCAST RECEIVERS
    // Method for initialising the BroadcastReceivers
    private void initBroadcastReceivers() {
        // dronecontroller onNotificationDictionaryChanged
        this.notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);

        // video
        pictureEventReceiver = new BroadcastReceiver() {

            // Each media receiver reads its values from the intent extras. A missing extra falls
            // back to the enum's MAX value, which the handlers send to their default branches.
            @Override
            public void onReceive(Context context, Intent intent) {
                int pictureEventInt = intent
                        .getIntExtra(
                                "JumpingSumoDeviceControllerMediaRecordEventPictureEventChangedNotificationEventKey",
                                ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_MAX
                                        .getValue());
                int pictureEventErrorInt = intent
                        .getIntExtra(
                                "JumpingSumoDeviceControllerMediaRecordEventPictureEventChangedNotificationErrorKey",
                                ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_MAX
                                        .getValue());
                ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM pictureEvent = ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM
                        .getFromValue(pictureEventInt);
                ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM pictureEventError = ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM
                        .getFromValue(pictureEventErrorInt);

                onARMediaRecordPictureEvent(pictureEvent, pictureEventError);
            }
        };

        pictureStateChangedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The picture state is a byte with a default of 0.
                // onARMediaRecordPictureStateChanged treats 0 as no new picture, so a missing
                // extra does nothing.
                byte pictureState = intent
                        .getByteExtra(
                                "JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedNotificationStateKey",
                                (byte) 0);

                onARMediaRecordPictureStateChanged(pictureState);
            }
        };

        videoEventReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                int videoEventInt = intent
                        .getIntExtra(
                                "JumpingSumoDeviceControllerMediaRecordEventVideoEventChangedNotificationEventKey",
                                ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_MAX
                                        .getValue());
                int videoEventErrorInt = intent
                        .getIntExtra(
                                "JumpingSumoDeviceControllerMediaRecordEventVideoEventChangedNotificationErrorKey",
                                ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_MAX
                                        .getValue());
                ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_ENUM videoEvent = ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_ENUM
                        .getFromValue(videoEventInt);
                ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_ENUM videoEventError = ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_ENUM
                        .getFromValue(videoEventErrorInt);

                onARMediaRecordVideoEvent(videoEvent, videoEventError);
            }
        };

        // Uses the older, non-V2 video state notification. Only a value equal to STOPPED leads to
        // any action.
        videoStateChangedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                int videoState = intent
                        .getIntExtra(
                                "JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedNotificationStateKey",
                                ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_MAX
                                        .getValue());

                onARMediaRecordVideoStateChanged(videoState);
            }
        };

        // When the device controller reports that it has started, video streaming is turned on,
        // but only if the activity is a MainARActivity and the controller supports video stream
        // control.
        deviceControllerDidStart = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Activity activity = getActivity();
                if (activity instanceof MainARActivity) {
                    // get the deviceController
                    DeviceController devCtrl = ((MainARActivity) activity).getDeviceController();
                    if (devCtrl instanceof DeviceControllerVideoStreamControl) {
                        ((DeviceControllerVideoStreamControl) devCtrl).enableVideoStreaming(true);
                    }
                }
            }
        };
    }

    /**
     * All receivers are registered on the application-wide LocalBroadcastManager, so the
     * notifications stay inside the app process. The action strings must match the names the
     * device controller broadcasts.
     */
    private void registerReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity()
                .getApplicationContext());
        lbm.registerReceiver(this.notificationDictionaryReceiver, new IntentFilter(
                "DeviceControllerNotificationDictionaryChanged"));

        lbm.registerReceiver(pictureEventReceiver,
                new IntentFilter(
                        "JumpingSumoDeviceControllerMediaRecordEventPictureEventChangedNotification"));
        lbm.registerReceiver(pictureStateChangedReceiver,
                new IntentFilter(
                        "JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedNotification"));
        lbm.registerReceiver(
                videoEventReceiver,
                new IntentFilter(
                        "JumpingSumoDeviceControllerMediaRecordEventVideoEventChangedNotification"));
        lbm.registerReceiver(
                videoStateChangedReceiver,
                new IntentFilter(
                        "JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedNotification"));

        lbm.registerReceiver(deviceControllerDidStart, new IntentFilter(
                "DeviceControllerDidStartNotification"));
    }

    /**
     * Removes the same six receiver instances that registerReceivers added. It needs getARActivity
     * to be non-null when called.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity()
                .getApplicationContext());
        lbm.unregisterReceiver(this.notificationDictionaryReceiver);
        lbm.unregisterReceiver(pictureEventReceiver);
        lbm.unregisterReceiver(pictureStateChangedReceiver);
        lbm.unregisterReceiver(videoEventReceiver);
        lbm.unregisterReceiver(videoStateChangedReceiver);

        lbm.unregisterReceiver(deviceControllerDidStart);
    }

    // HELPERS
    private JumpingSumoDeviceController getJSDeviceController() {
        // Returns null when the fragment is detached. The cast assumes the activity's controller
        // is a JumpingSumoDeviceController.
        JumpingSumoDeviceController deviceController = null;
        if (this.getActivity() != null) {
            deviceController = (JumpingSumoDeviceController) ((MainARActivity) this.getActivity()).getDeviceController();
        }
        return deviceController;
    }

    /**
     * Reads the posture from the controller's stored dictionary instead of a cached field. It
     * returns UNKNOWN if there is no controller, no dictionary, no posture bundle or no state key.
     */
    private ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_ENUM getPosture() {
        ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_ENUM retval = ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_UNKNOWN;
        JumpingSumoDeviceController droneController = this.getJSDeviceController();
        if (null != droneController) {
            ARBundle droneMsgs = droneController.getNotificationDictionary();
            if (droneMsgs != null) {
                Bundle posStateChanged = droneMsgs.getBundle("JumpingSumoDeviceControllerPilotingStatePostureChangedNotification");
                if (null != posStateChanged && posStateChanged.containsKey("JumpingSumoDeviceControllerPilotingStatePostureChangedNotificationStateKey")) {
                    retval = ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_ENUM.
                            getFromValue(posStateChanged.getInt("JumpingSumoDeviceControllerPilotingStatePostureChangedNotificationStateKey"));
                }
            }
        }
        return retval;
    }

    /**
     * Reads the jump-load state the same way and returns UNKNOWN when any part is missing. In
     * updateJumpActionsAvailability, UNKNOWN matches no load or battery rule, so only posture
     * decides.
     */
    private ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_ENUM getJumpLoadState() {
        ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_ENUM retval = ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_UNKNOWN;
        JumpingSumoDeviceController droneController = this.getJSDeviceController();
        if (null != droneController) {
            ARBundle droneMsgs = droneController.getNotificationDictionary();
            if (droneMsgs != null) {
                Bundle posStateChanged = droneMsgs.getBundle("JumpingSumoDeviceControllerAnimationsStateJumpLoadChangedNotification");
                if (null != posStateChanged && posStateChanged.containsKey("JumpingSumoDeviceControllerAnimationsStateJumpLoadChangedNotificationStateKey")) {
                    retval = ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_ENUM.
                            getFromValue(posStateChanged.getInt("JumpingSumoDeviceControllerAnimationsStateJumpLoadChangedNotificationStateKey"));
                }
            }
        }
        return retval;
    }

    // UPDATE UI depending on the state of the JS
    private void updateUiPosture(ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_ENUM posture) {
        // Picks the posture button's background from the posture. UNKNOWN and any unlisted value
        // show the unknown icon.
        int drawableId;
        switch (posture) {
            case ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_JUMPER:
                drawableId = R.drawable.product_0902_posture_icn_jumper;
                break;

            case ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_KICKER:
                drawableId = R.drawable.product_0902_posture_icn_kicker;
                break;

            case ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_STANDING:
                drawableId = R.drawable.product_0902_posture_icn_standing;
                break;

            case ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_STUCK:
                drawableId = R.drawable.product_0902_posture_icn_stuck;
                break;

            case ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_UNKNOWN:
            default:
                drawableId = R.drawable.product_0902_posture_icn_unknown;
                break;
        }

        this.postureButton.setBackgroundResource(drawableId);
    }

    /**
     * Recomputes the four action states from the stored posture and jump-load state: posture
     * first, then the loaded rule, then the battery rules, each able to override the previous.
     * Example: KICKER with LOW_BATTERY_LOADED ends with long jump ENABLED and high jump, spin jump
     * and charge DISABLED_BY_BATTERY.
     */
    private void updateJumpActionsAvailability() {
        // ---------- Jump Loading Model ----------//
        // There is some rules related to jump actions recovered from the device.
        // For taking this in charge we'll update a class variables for each jumpactions.
        // Jumping availability strictly depends on jumpLoadingState and postureState.

        // -----[ INPUTS ] Get device jumpLoadState
        ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_ENUM jumpState = this.getJumpLoadState();
        // -----[ INPUTS] Get device postureState
        ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_ENUM postureState = this.getPosture();

        //----- Set all class states by default
        //----- All actions disabled
        this.highJumpActionState = eJumpActionState.DISABLED_BY_POSTURE;
        // Every state starts at DISABLED_BY_POSTURE, so any posture other than JUMPER or KICKER
        // leaves all four actions refused with the posture message.
        this.longJumpActionState = eJumpActionState.DISABLED_BY_POSTURE;
        this.jumpLoadActionState = eJumpActionState.DISABLED_BY_POSTURE;
        this.spinJumpAnimActionState = eJumpActionState.DISABLED_BY_POSTURE;
        // ----- Update Jump Action by posture
        switch (postureState) {
            // High jump and spin jump are only available when posture is on JUMPER.
            case ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_JUMPER:
                // No break here: JUMPER falls through to the KICKER case, so it also enables long
                // jump and charge. Only JUMPER enables high jump and spin jump.
                highJumpActionState = eJumpActionState.ENABLED;
                spinJumpAnimActionState = eJumpActionState.ENABLED;
                // Long jump and load are available when posture is on JUMPER or KICKER.
            case ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_KICKER:
                longJumpActionState = eJumpActionState.ENABLED;
                jumpLoadActionState = eJumpActionState.ENABLED;
            default:
                // Nothing to do.
                break;
        }

        //------ Update JumpActions by Jumping loading state
        if ((jumpState == ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_LOADED)
                || (jumpState == ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_LOW_BATTERY_LOADED)) {
            // On LOADED state, we disallow user to load jump but let models
            // jump availability unchanged following posture state decission
            this.jumpLoadActionState = eJumpActionState.DISABLED_BY_LOAD_STATE;
        }

        // ----- Update JumpActions by battery level
        if (jumpState == ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_LOW_BATTERY_UNLOADED) {
            // On LOW_BATTERY_UNLOADED state,
            // we disallow all jump actions
            this.spinJumpAnimActionState = this.highJumpActionState = this.longJumpActionState = this.jumpLoadActionState = eJumpActionState.DISABLED_BY_BATTERY;
        } else if (jumpState == ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_LOW_BATTERY_LOADED) {
            // On LOW_BATTERY_LOADED state,
            // we disallow spin jump, high jump and load actions
            // (long jump stays as decided by the posture).
            this.spinJumpAnimActionState = this.highJumpActionState = this.jumpLoadActionState = eJumpActionState.DISABLED_BY_BATTERY;
        }

        // ---------- Send message to View ----------//
        getActivity().runOnUiThread(new Runnable() {
            // Posted to the UI thread because it changes the menu item and the pullable button.
            public void run() {
                //--- Enable/disable the spin jump item of the animation menu --//
                if (!ARProductUtils.isEvo(mProduct)) {
                    // The spin jump's position in the fixed menu is taken from the SPINJUMP id's
                    // value minus one. Only the non-isEvo menu is built in that fixed order.
                    int indexOfSpinjump = ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_SPINJUMP.getValue() - 1;
                    // Update the item
                    ARPopupMenuItem spinJumpItem = animationPopupMenu.getItemAtIndex(indexOfSpinjump);
                    spinJumpItem.setEnabled((spinJumpAnimActionState == eJumpActionState.ENABLED));

                    // The item is removed and inserted back at the same position after its enabled
                    // flag is set.
                    animationPopupMenu.removeItemAtIndex(indexOfSpinjump);
                    animationPopupMenu.insertItemAtIndex(spinJumpItem, indexOfSpinjump);

                }


                //-----  Update jumpLoad button view ------
                if (null != pullableButtonController) {
                    // A loaded jump, normal or low-battery, locks the pull gesture, so the user
                    // cannot charge again while loaded.
                    if ((jumpState == ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_LOADED)
                            || (jumpState == ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_LOW_BATTERY_LOADED)) {
                        pullableButtonController.setLocked();
                    } else {
                        pullableButtonController.setUnlocked();
                    }
                }

            }
        });
    }

    /**
     * These setters are how the creator hands over the sibling fragments and their tags. The tags
     * are what onSaveInstanceState stores and what onCreateView uses to find the siblings again.
     */
    public void setGenericHUD(ARGenericHUD hud) {
        this.genericHUD = hud;
    }

    public void setGenericHUDTag(String tag) {
        this.genericHUDTag = tag;
    }

    public void setVideoController(ARVideoViewController vc) {
        this.videoController = vc;
    }

    public void setVideoControllerTag(String tag) {
        this.videoControllerTag = tag;
    }

    public void setJoystickController(JumpingSumoJoystickController ctrl) {
        this.joystickController = ctrl;
    }

    public void setJoystickControllerTag(String tag) {
        this.joystickControllerTag = tag;
    }

    public void setLightController(ARLightController ctrl) {
        this.lightController = ctrl;
    }

    public void setLightControllerTag(String tag) {
        this.lightControllerTag = tag;
    }

    /**
     * The HUD asks for every standard element: settings, back, photo, record, battery and bottom
     * bar.
     */
    @Override
    public boolean ARGenericHUDListenerShouldDisplaySettings() {
        return true;
    }

    @Override
    public boolean ARGenericHUDListenerShouldDisplayBack() {
        return true;
    }

    @Override
    public boolean ARGenericHUDListenerShouldDisplayPhoto() {
        return true;
    }

    @Override
    public boolean ARGenericHUDListenerShouldDisplayRecord() {
        return true;
    }

    @Override
    public boolean ARGenericHUDListenerShouldDisplayBattery() {
        return true;
    }

    @Override
    public boolean ARGenericHUDListenerShouldDisplayBottomBar() {
        return true;
    }

    /**
     * Opens settings by inserting a settings pager into the parent MultiFragmentController and
     * hiding the joystick, the generic HUD, this HUD and the light controller if there is one. The
     * pager is given this fragment's tag so it can point its listeners back at this class.
     */
    @Override
    public void ARGenericHUDListenerDidAskForSettings() {
        JumpingSumoSettingsViewPager settingsViewPager = JumpingSumoSettingsViewPager.newInstance(mProduct, currentDeviceModel);
        settingsViewPager.setJumpingSumoHudFragmentTag(this.getMfcTag());

        // replace this controller Fragment with the new Fragment
        Resources res = getResources();
        ArrayList<String> settingPageTitles = new ArrayList<String>();
        // The page titles differ by product. Where isEvo is true there are six titles, starting
        // with PI006000 and adding PI190008 fourth. Otherwise there are five, with PI006000 in
        // third place. The list must match the pages the pager builds for the same product.
        if (ARProductUtils.isEvo(this.mProduct)) {
            settingPageTitles.add(res.getString(R.string.PI006000).toUpperCase(Locale.getDefault()));
        }
        settingPageTitles.add(res.getString(R.string.PI001000).toUpperCase(Locale.getDefault()));
        settingPageTitles.add(res.getString(R.string.PI002000).toUpperCase(Locale.getDefault()));

        if (ARProductUtils.isEvo(this.mProduct)) {
            settingPageTitles.add(res.getString(R.string.PI190008).toUpperCase(Locale.getDefault()));
        } else {
            settingPageTitles.add(res.getString(R.string.PI006000).toUpperCase(Locale.getDefault()));
        }

        settingPageTitles.add(res.getString(R.string.PI003000).toUpperCase(Locale.getDefault()));
        settingPageTitles.add(res.getString(R.string.PI004000).toUpperCase(Locale.getDefault()));

        settingsViewPager.setPageTitles(settingPageTitles);

        MultiFragmentController mfc = (MultiFragmentController) this.getParentFragment();
        mfc.insertFragment(settingsViewPager);
        mfc.hideFragmentWithTag(joystickControllerTag);
        mfc.hideFragmentWithTag(genericHUDTag);
        mfc.hideFragmentWithTag(this.getMfcTag());
        // if phone support light
        if (this.lightControllerTag != null) {
            mfc.hideFragmentWithTag(this.lightControllerTag);
        }
    }

    @Override
    public void ARGenericHUDListenerDidAskForBack() {
        if (this.genericHUD != null) {
            // A recording still in progress is first reported to the HUD as finished, so that its
            // last-media state is saved with it.
            if (this.genericHUD.isRecordingInProgress()) {
                this.genericHUD.onVideoRecorded();
            }
            this.genericHUD.saveLastMediaSavedState();
        }

        JumpingSumoDeviceController devCtrl = this.getJSDeviceController();
        if (devCtrl != null) {
            // stop recording on exit
            if (null != devCtrl && (ARCommandsVersion.CompareResult.V2_NEWER == ARCommandsVersion.compareVersions(devCtrl.getARCommandsVersion(), "4.0.0.2"))) {

                JumpingSumoVideoRecordController videoRecordController = devCtrl.getVideoRecordController();
                if (videoRecordController != null) {
                    videoRecordController.stopRecording();
                }
            }

            // notify the drone that we have left the piloting page
            devCtrl.userEnteredPilotingHud(false);
        }

        // pop back to the the previous screen.
        ((MainARActivity) this.getActivity()).displayDefaultWelcome();
        // Leaves immersive mode, which onActivityCreated entered, after asking the activity to
        // show the default welcome screen.
        FullScreenUtils.exitImmersiveMode(getActivity());
    }

    /**
     * Photos go through the photo record controller when the version test passes. Otherwise the V2
     * picture command is sent directly.
     */
    @Override
    public void ARGenericHUDListenerDidAskForPhoto() {
        JumpingSumoDeviceController devCtrl = this.getJSDeviceController();
        if (devCtrl != null) {
            if (null != devCtrl && (ARCommandsVersion.CompareResult.V2_NEWER == ARCommandsVersion.compareVersions(devCtrl.getARCommandsVersion(), "4.0.0.2"))) {
                JumpingSumoPhotoRecordController photoRecordController = devCtrl.getPhotoRecordController();
                if (photoRecordController != null) {
                    photoRecordController.startRecording();
                }
            } else {
                // The V2 path sends the command without checking picture readiness first. The
                // photo button's enabled state comes from the picture V2 notification.
                devCtrl.userRequestRecordPictureV2();
            }
        }
    }

    @Override
    public void ARGenericHUDListenerDidAskForRecord() {
        JumpingSumoDeviceController devCtrl = this.getJSDeviceController();
        if (devCtrl != null) {
            if (null != devCtrl && (ARCommandsVersion.CompareResult.V2_NEWER == ARCommandsVersion.compareVersions(devCtrl.getARCommandsVersion(), "4.0.0.2"))) {
                JumpingSumoVideoRecordController videoRecordController = devCtrl
                        .getVideoRecordController();
                if (videoRecordController != null) {
                    // AVAILABLE or UNAVAILABLE starts a recording and sets the wish to
                    // WANTS_RECORDING_VIDEO. Any other state, such as BUSY or RECORDING, stops it
                    // and sets the wish back to NONE.
                    if (videoRecordController.getState() == ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_AVAILABLE || videoRecordController.getState() == ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE) {
                        videoRecordController.startRecording();
                        mState = WantedState.WANTS_RECORDING_VIDEO;
                    } else {
                        videoRecordController.stopRecording();
                        mState = WantedState.NONE;
                    }
                }
            } else {
                // Get the current video state from the notification dictionary
                ARBundle notificationBundle = devCtrl.getNotificationDictionary();
                // On the V2 path the toggle direction comes from the last video state stored in
                // the dictionary: STOPPED starts a recording and STARTED stops it. NOTAVAILABLE
                // and unknown values are only logged, which leaves mState unchanged.
                if (notificationBundle != null) {
                    Bundle stateVideoStateChanged = notificationBundle
                            .getBundle("JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedV2Notification");

                    if (stateVideoStateChanged != null) {
                        int recordingState = stateVideoStateChanged
                                .getInt("JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedV2NotificationStateKey");
                        switch (ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM
                                .getFromValue(recordingState)) {
                            case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_STOPPED:
                                devCtrl.userRequestRecordVideoV2Start();
                                mState = WantedState.WANTS_RECORDING_VIDEO;
                                break;
                            case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_STARTED:
                                devCtrl.userRequestRecordVideoV2Stop();
                                mState = WantedState.NONE;
                                break;
                            case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_NOTAVAILABLE:
                                Log.d(TAG, "video media record not available");
                                break;
                            default:
                                Log.w(TAG, "recording video state not know");
                                break;
                        }
                    }
                }
            }
        }
        Log.d(TAG, "ARGenericHUDListenerDidAskForRecord mState " + mState);

        // A record request also turns off audio sending, updates the audio button and tells the
        // device, so recording and sending audio are not both wanted at once.
        if (ARProductUtils.isEvo(mProduct)) {
            mReadyToSendAudio = false;
            setAudioStreamButtonActivated(mReadyToSendAudio);
            if (getJSDeviceController() != null) {
                getJSDeviceController().userIsReadyForAudioStreaming(mReadyToReceiveAudio,
                        mReadyToSendAudio);
            }
        }
    }

    /**
     * Called when the user changes turn settings. It reads the values from the same
     * SharedPreferences file the settings pages use, falling back to their defaults, and needs
     * joystickController to be set.
     */
    @Override
    public void pilotingSettingsChanged() {
        SharedPreferences pref = ARApplication.getAppContext().getSharedPreferences(JUMPINGSUMO_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        float turnNeutralRatio = pref.getFloat("JumpingSumoPilotingSettingsTurnNeutralZoneKey", JumpingSumoPilotingSettingsPage.JumpingSumoPilotingSettingsTurnNeutralRatioDefault);
        float maxTurn = pref.getFloat("JumpingSumoPilotingSettingsMaxTurnKey", JumpingSumoPilotingSettingsPage.JumpingSumoPilotingSettingsMaxTurnDefault);
        joystickController.setTurnNeutralRatio(turnNeutralRatio);
        joystickController.setMaxTurn(maxTurn);
    }

    /**
     * Same as pilotingSettingsChanged for the speed dead zone and the maximum speed.
     */
    @Override
    public void speedSettingsChanged() {
        SharedPreferences pref = ARApplication.getAppContext().getSharedPreferences(JUMPINGSUMO_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        float speedNeutralRatio = pref.getFloat("JumpingSumoSpeedSettingsSpeedNeutralZoneKey", JumpingSumoSpeedSettingsPage.JumpingSumoSpeedSettingsSpeedNeutralRatioDefault);
        float maxSpeed = pref.getFloat("JumpingSumoSpeedSettingsMaxSpeedKey", JumpingSumoSpeedSettingsPage.JumpingSumoSpeedSettingsMaxSpeedDefault);
        joystickController.setSpeedNeutralRatio(speedNeutralRatio);
        joystickController.setMaxSpeed(maxSpeed);
    }

    /**
     * A null dictionary means a full refresh of every section, as onCreateView does. Otherwise
     * only sections whose key appears in the changed dictionary are refreshed. The values
     * themselves are always read from the controller's stored dictionary.
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary) {
        JumpingSumoDeviceController deviceController = null;
        if (this.getActivity() != null) {
            deviceController = getJSDeviceController();
        }

        if (deviceController != null) {
            ARBundle droneMsgs = deviceController.getNotificationDictionary();
            boolean isEvo = ARProductUtils.isEvo(this.mProduct);
            // update the posture
            if (dictionary == null || dictionary.containsKey("JumpingSumoDeviceControllerPilotingStatePostureChangedNotification")) {
                Bundle posStateChanged = droneMsgs
                        .getBundle("JumpingSumoDeviceControllerPilotingStatePostureChangedNotification");
                updatePostureFromBundle(posStateChanged);
            }

            // update product model
            if (dictionary == null || dictionary.containsKey("DeviceControllerCommonStateProductModelNotification")) {
                // The product model is read into currentDeviceModel, which only the settings pager
                // uses.
                Bundle modelBundle = droneMsgs.getBundle("DeviceControllerCommonStateProductModelNotification");
                if (modelBundle != null) {
                    int modelIdx = modelBundle.getInt("DeviceControllerCommonStateProductModelNotificationModelKey");
                    currentDeviceModel = ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM.getFromValue(modelIdx);
                    Log.d(TAG, "evo detected : " + this.currentDeviceModel);
                }
            }

            // update speedometer
            if (dictionary == null || dictionary.containsKey("JumpingSumoDeviceControllerPilotingStateSpeedChangedNotification")) {
                Bundle speedBundle = droneMsgs.getBundle("JumpingSumoDeviceControllerPilotingStateSpeedChangedNotification");
                updateSpeedometer(speedBundle);
            }

            // update light intensity
            if ((this.lightController != null) && (dictionary == null || dictionary.containsKey("DeviceControllerHeadlightsStateIntensityChangedNotification"))) {
                // The light controller gets the intensity bundle even when it is null, leaving it
                // to handle a missing notification.
                Bundle modelBundle = droneMsgs.getBundle("DeviceControllerHeadlightsStateIntensityChangedNotification");
                this.lightController.updateHeadLightsIntensity(modelBundle);
            }
            // update the battery state
            if (dictionary == null || dictionary.containsKey("DeviceControllerCommonStateBatteryStateChangedNotification")) {
                Bundle batteryStateBundle = droneMsgs.getBundle("DeviceControllerCommonStateBatteryStateChangedNotification");
                if (batteryStateBundle != null) {
                    // The battery percent is stored as a byte and widened to an int. A missing key
                    // gives 0.
                    int batteryPercentage = batteryStateBundle.getByte("DeviceControllerCommonStateBatteryStateChangedNotificationPercentKey", (byte) 0).byteValue();
                    if (genericHUD != null) {
                        // if we have the GenericHUD fragment set the battery percentage
                        this.genericHUD.setBatteryLevel(batteryPercentage);
                    }
                }
            }
            // check for low battery
            if (dictionary == null || dictionary.containsKey("JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotification")) {
                Bundle alertState = droneMsgs.getBundle("JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotification");
                if (alertState != null) {
                    String message = null;
                    // LOW and CRITICAL give their texts. NONE gives an empty string, which clears
                    // the alert, and any other value leaves the message null.
                    int alertStateInt = alertState.getInt("JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotificationStateKey", ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_MAX.getValue());
                    switch (ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.getFromValue(alertStateInt)) {
                        case ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_LOW_BATTERY:
                            message = this.getResources().getString(R.string.PI100006);
                            break;
                        case ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_CRITICAL_BATTERY:
                            message = this.getResources().getString(R.string.PI100005);
                            break;
                        case ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_NONE:
                            // no alert => empty message to clear display
                            message = "";
                            break;
                        default:
                            break;
                    }

                    // The alert is shown with a second argument of 0 each time this key is
                    // refreshed.
                    Log.w(TAG, "Alert: " + message);
                    // notify the user
                    if (genericHUD != null) {
                        this.genericHUD.displayAlertMessage(message, 0);
                    }
                }
            }

            // update jump state
            if (dictionary == null || dictionary.containsKey("JumpingSumoDeviceControllerAnimationsStateJumpLoadChangedNotification")) {
                Bundle jumpLoadBundle = droneMsgs.getBundle("JumpingSumoDeviceControllerAnimationsStateJumpLoadChangedNotification");
                if (jumpLoadBundle != null) {
                    // UNLOADED or LOW_BATTERY_UNLOADED counts the pending jump and resets it to
                    // MAX. Example: after requestHighJump, the next UNLOADED counts the posture
                    // name plus HighJump once, and a later UNLOADED with no new request counts
                    // nothing.
                    int jumpState = jumpLoadBundle.getInt("JumpingSumoDeviceControllerAnimationsStateJumpLoadChangedNotificationStateKey", ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_MAX.getValue());
                    Log.d(TAG, "jump state:" + ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_ENUM.getFromValue(jumpState));
                    switch (ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_ENUM.getFromValue(jumpState)) {
                        case ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_LOADED:
                        case ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_LOW_BATTERY_LOADED:
                            // nothing to do
                            break;

                        case ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_LOW_BATTERY_UNLOADED:
                        case ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_UNLOADED:
                            registerJumpToFacebookEvent(this.currentTypeOfJump);
                            this.currentTypeOfJump = eJUMPINGSUMOHUD_JUMPTYPE.JUMPINGSUMOHUD_JUMPTYPE_MAX;
                            break;
                        case ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_UNKNOWN:
                        default:
                            Log.w(TAG, "Jump state case not handled :" + ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_ENUM.getFromValue(jumpState));
                            break;
                    }
                    // Jump availability is recomputed on every jump-load update, whatever the case
                    // in the switch, including unknown states.
                    this.updateJumpActionsAvailability();
                }
            }

            // update jump motor state
            if (dictionary == null || dictionary.containsKey("JumpingSumoDeviceControllerAnimationsStateJumpMotorProblemChangedNotification")) {
                Bundle jumpLoadBundle = droneMsgs.getBundle("JumpingSumoDeviceControllerAnimationsStateJumpMotorProblemChangedNotification");
                if (jumpLoadBundle != null) {
                    // BLOCKED or OVER_HEATED sets an alert message and disables both jump buttons.
                    // NONE and unknown values leave the message null, which enables them again.
                    int motorProblemType = jumpLoadBundle.getInt("JumpingSumoDeviceControllerAnimationsStateJumpMotorProblemChangedNotificationErrorKey", ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPMOTORPROBLEMCHANGED_ERROR_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPMOTORPROBLEMCHANGED_ERROR_MAX.getValue());
                    String message = null;
                    switch (ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPMOTORPROBLEMCHANGED_ERROR_ENUM.getFromValue(motorProblemType)) {
                        case ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPMOTORPROBLEMCHANGED_ERROR_BLOCKED:
                            message = getResources().getString(R.string.PI100025);
                            break;
                        case ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPMOTORPROBLEMCHANGED_ERROR_OVER_HEATED:
                            message = getResources().getString(R.string.PI100026);
                            break;
                        case ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPMOTORPROBLEMCHANGED_ERROR_NONE:
                            break;
                        default:
                            Log.w(TAG, "Motor state case not handled :" + ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPMOTORPROBLEMCHANGED_ERROR_ENUM.getFromValue(motorProblemType));
                            break;
                    }
                    // A null message means there is no motor problem, so the jump buttons are
                    // enabled.
                    final boolean shouldEnableJumpBts = (message == null) ? true : false;
                    if (getActivity() != null) {
                        // Disable the jump buttons if there is a problem with the jump motor
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                highJumpButton.setEnabled(shouldEnableJumpBts);
                                longJumpButton.setEnabled(shouldEnableJumpBts);
                            }
                        });
                    }
                    // if a message was defined notify the user
                    if (message != null && genericHUD != null) {
                        genericHUD.startDisplayTemporaryAlert(message);
                    }
                }
            }

            // video
            // update video record state
            if (dictionary == null
                    || dictionary.containsKey("JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedV2Notification")) {
                Bundle stateVideoStateChanged = droneMsgs
                        .getBundle("JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedV2Notification");

                if (stateVideoStateChanged != null) {
                    int recordingState = stateVideoStateChanged
                            .getInt("JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedV2NotificationStateKey");
                    switch (ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM
                            .getFromValue(recordingState)) {
                        case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_STARTED:
                            // For V2 recording state, STARTED and STOPPED keep the record button
                            // enabled and set whether a recording is shown in progress.
                            // NOTAVAILABLE disables the button.
                            genericHUD.setEnableRecord(true);
                            genericHUD.setRecordingInProgress(true);
                            break;
                        case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_STOPPED:
                            genericHUD.setEnableRecord(true);
                            genericHUD.setRecordingInProgress(false);
                            break;
                        case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_NOTAVAILABLE:
                            genericHUD.setEnableRecord(false);
                            genericHUD.setRecordingInProgress(false);
                            break;
                        default:
                            Log.w(TAG, "recording video state not known");
                            break;
                    }
                }
            }

            if (dictionary == null
                    || dictionary.containsKey("JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedV2Notification")) {
                Bundle statePictureStateChanged = droneMsgs
                        .getBundle("JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedV2Notification");

                // BUSY and NOTAVAILABLE disable the photo button, and READY enables it. A missing
                // key falls back to MAX and only logs.
                if (statePictureStateChanged != null) {
                    int recordingPictureStateInt = statePictureStateChanged
                            .getInt("JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedV2NotificationStateKey",
                                    ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_MAX
                                            .getValue());
                    switch (ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM
                            .getFromValue(recordingPictureStateInt)) {
                        case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_BUSY:
                            if (genericHUD != null) {
                                genericHUD.setEnablePhoto(false);
                            }
                            break;
                        case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_READY:
                            if (genericHUD != null) {
                                genericHUD.setEnablePhoto(true);
                            }
                            break;
                        case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_NOTAVAILABLE:
                            if (genericHUD != null) {
                                genericHUD.setEnablePhoto(false);
                            }
                            break;
                        default:
                            Log.w(TAG, "recording picture state not known");
                            break;
                    }
                }
            }

            if (isEvo
                    && (dictionary == null || dictionary.containsKey("DeviceControllerAudioStateAudioStreamingRunningNotification"))) {
                Bundle notification = droneMsgs.getBundle("DeviceControllerAudioStateAudioStreamingRunningNotification");

                // The sound icon is shown whenever the streaming-running bundle exists, whatever
                // its value.
                final boolean showIcon = (notification != null) ? true : false;
                getARActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        showSoundIcon(showIcon);
                    }
                });

            }

            if (isEvo
                    && (dictionary == null || dictionary.containsKey("DeviceControllerAnimationsStateListNotification"))) {
                Bundle animationsStateListBundle = droneMsgs
                        .getBundle("DeviceControllerAnimationsStateListNotification");
                if (animationsStateListBundle != null) {
                    // The first animation list builds the menu from the animations it contains.
                    // Later lists only update the selected and enabled flags of items already
                    // built.
                    if (!this.animationMenuInitialized) {
                        this.animationMenuInitialized = true;
                        initAnimationsFromBundle(animationsStateListBundle);
                    } else {
                        updateAnimationsFromBundle(animationsStateListBundle);
                    }
                }
            }

            // The autorecord setting is read only on a full refresh with a null dictionary, such
            // as the one onCreateView does, so the initial wish is decided once when the view is
            // built.
            if (isEvo
                    && dictionary == null) {
                ARBundle notificationDictionary = deviceController.getNotificationDictionary();
                if (null != notificationDictionary &&
                        notificationDictionary.containsKey("JumpingSumoDeviceControllerVideoSettingsStateAutorecordChangedNotification")) {
                    Bundle bundle = notificationDictionary.getBundle("JumpingSumoDeviceControllerVideoSettingsStateAutorecordChangedNotification");

                    if (bundle != null) {
                        byte enable = bundle
                                .getByte("JumpingSumoDeviceControllerVideoSettingsStateAutorecordChangedNotificationEnabledKey",
                                        (byte) 0);
                        // 1 enabled 0 disabled
                        if (enable == 1) {
                            //set state
                            mState = WantedState.WANTS_RECORDING_VIDEO;
                        } else if (mAlternativePilotingTile) {
                            // set state and display dialog
                            mState = WantedState.WANTS_SENDING_AUDIO;
                            // With autorecord off on the alternative tile, the HUD starts out
                            // wanting to send audio, and the next onResume may show the headset
                            // prompt.
                            mDisplayConnectHeadsetDialogIfNeeded = true;
                        }
                        Log.d(TAG, "JumpingSumoDeviceControllerVideoSettingsStateAutorecordChangedNotification mState " + mState);
                    }
                }
            }

            if (isEvo && (dictionary == null || dictionary
                    .containsKey("DeviceControllerAudioStateAudioStreamingRunningNotification"))) {
                Bundle bundle = droneMsgs.getBundle("DeviceControllerAudioStateAudioStreamingRunningNotification");
                if (bundle != null) {
                    // The running value is a bit mask: bit 1 means receiving and bit 2 means
                    // sending. Example: 3 starts both the player and the recorder, and 2 stops the
                    // player while starting the recorder.
                    byte value = bundle
                            .getByte("DeviceControllerAudioStateAudioStreamingRunningNotificationRunningKey");
                    // 1 receiving audio
                    // 2 sending audio
                    boolean receivingAudio = (value & 1) == 1 ? true : false;
                    boolean sendingAudio = (value & 2) == 2 ? true : false;
                    Log.d(TAG, "receivingAudio " + receivingAudio);
                    Log.d(TAG, "sendingAudio " + sendingAudio);

                    // The local player and recorder follow what the device reports, not the
                    // requested flags, so audio starts only after the device confirms.
                    if (mPlayer != null) {
                        if (receivingAudio) {
                            mPlayer.start();
                        } else {
                            mPlayer.stop();
                        }
                    }
                    // The audio button's theme follows the confirmed sending bit only when a
                    // recorder exists. That call also re-enables the button that was disabled on
                    // click.
                    if (mRecorder != null) {
                        setAudioStreamButtonActivated(sendingAudio);
                        if (sendingAudio) {
                            mRecorder.start();
                        } else {
                            mRecorder.stop();
                        }
                    }
                }
            }
            if (dictionary == null
                    || dictionary
                    .containsKey("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification")) {
                // get the notification dictionary
                Bundle deviceInfoBundle = droneMsgs
                        .getBundle("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification");
                if (null != deviceInfoBundle) {
                    // The first mass-storage id in the list is kept so later photo and video
                    // events can tag the new media with it.
                    connectedMassStorageId = MassStorageUtils
                            .getFirstMassStorageId(deviceInfoBundle);
                }
            }
        }
    }

    /**
     * Integer.MAX_VALUE until a mass-storage list notification arrives. Media events that come
     * before that pass this value to the HUD.
     */
    private int connectedMassStorageId = Integer.MAX_VALUE;

    // DELEGATES
    private void updatePostureFromBundle(Bundle postureBundle) {
        // A posture update changes three things: currentPosture for the jump counter, the posture
        // icon, and the jump availability states. It is skipped when the bundle or its state key
        // is missing.
        if (postureBundle != null && postureBundle.containsKey("JumpingSumoDeviceControllerPilotingStatePostureChangedNotificationStateKey")) {
            ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_ENUM newPosture =
                    ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_ENUM.
                            getFromValue(postureBundle.getInt("JumpingSumoDeviceControllerPilotingStatePostureChangedNotificationStateKey"));
            this.currentPosture = newPosture;
            this.updateUiPosture(newPosture);
            this.updateJumpActionsAvailability();
        }
    }

    /**
     * The speed is drawn only when the bundle, the activity and a visible speedometer all exist.
     */
    private void updateSpeedometer(Bundle speedBundle) {
        Activity activity = getActivity();
        final ARSpeedometer sd = speedometer;
        if ((speedBundle != null) && (activity != null) && (sd != null) && (sd.getVisibility() == View.VISIBLE)) {
            // The byte speed is clamped to plus or minus 100 and then made positive. Example: -120
            // becomes -100 and is drawn as 100.
            int absSpeed = speedBundle.getByte("JumpingSumoDeviceControllerPilotingStateSpeedChangedNotificationSpeedKey");
            if (absSpeed > 100) {
                absSpeed = 100;
            } else if (absSpeed < -100) {
                absSpeed = -100;
            }
            final int finalSpeed = Math.abs(absSpeed);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    sd.setSpeed(finalSpeed);
                }
            });
        }
    }

    /**
     * Rebuilds the menu from scratch. An animation is added only if the bundle has a key equal to
     * its enum constant's name, and items follow the enum's order. Each item stores its enum
     * constant so selection and state updates can find it later.
     */
    private void initAnimationsFromBundle(Bundle animationsStateListBundle) {
        ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM[] animationsArray = ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM
                .values();

        // Clears the menu first so a rebuild never leaves stale items.
        animationPopupMenu.removeAllItems();
        // animation menu theme
        ARTheme theme = new ARTheme();
        theme.getColorSetHighlighted().setForegroundColor(getResources().getColor(R.color.piloting_settings_main_color));
        theme.getColorSetHighlighted().setTextColor(getResources().getColor(R.color.piloting_settings_main_color));

        for (ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM animation : animationsArray) {
            if (animationsStateListBundle.containsKey(animation.toString())) {
                switch (animation) {
                    case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_SPIN:
                        animationPopupMenu.addItem(new ARPopupMenuItem(getResources().getString(R.string.PI007000), R.drawable.product_0902_animation_icn_spin, theme, animation));
                        break;
                    case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_TAP:
                        animationPopupMenu.addItem(new ARPopupMenuItem(getResources().getString(R.string.PI007001), R.drawable.product_0902_animation_icn_tap, theme, animation));
                        break;
                    case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_SLOW_SHAKE:
                        animationPopupMenu.addItem(new ARPopupMenuItem(getResources().getString(R.string.PI007002), R.drawable.product_0902_animation_icn_slow_shake, theme, animation));
                        break;
                    case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_METRONOME:
                        animationPopupMenu.addItem(new ARPopupMenuItem(getResources().getString(R.string.PI007003), R.drawable.product_0902_animation_icn_metronome, theme, animation));
                        break;
                    case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ONDULATION:
                        animationPopupMenu.addItem(new ARPopupMenuItem(getResources().getString(R.string.PI007004), R.drawable.product_0902_animation_icn_ondulation, theme, animation));
                        break;
                    case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_SPIN_JUMP:
                        animationPopupMenu.addItem(new ARPopupMenuItem(getResources().getString(R.string.PI007005), R.drawable.product_0902_animation_icn_spin_jump, theme, animation));
                        break;
                    case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_SLALOM:
                        animationPopupMenu.addItem(new ARPopupMenuItem(getResources().getString(R.string.PI007006), R.drawable.product_0902_animation_icn_slalom, theme, animation));
                        break;
                    case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_BOOST:
                        animationPopupMenu.addItem(new ARPopupMenuItem(getResources().getString(R.string.PI007008), R.drawable.product_0902_animation_icn_boost, theme, animation));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Posted to the UI thread. For each animation present in the bundle, its item's selected and
     * enabled flags are set from its reported state, then the menu is refreshed once at the end.
     */
    private void updateAnimationsFromBundle(final Bundle animationsStateListBundle) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM[] animationsArray = ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM
                        .values();

                for (ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM animationName : animationsArray) {
                    if (animationsStateListBundle.containsKey(animationName.toString())) {
                        Bundle animationState = animationsStateListBundle
                                .getBundle(animationName.toString());
                        int stateInt = animationState
                                .getInt("DeviceControllerAnimationsStateListNotificationStateKey");
                        ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_STATE_ENUM state = ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_STATE_ENUM
                                .getFromValue(stateInt);
                        ARPopupMenuItem menuItem = animationPopupMenu.getItemWithCustom(animationName);
                        if (menuItem != null) {
                            // STARTED marks the item selected, STOPPED unselected, and
                            // NOTAVAILABLE unselected and disabled. Any other state leaves the
                            // item as it was.
                            switch (state) {
                                case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_STATE_STARTED:
                                    menuItem.setSelected(true);
                                    menuItem.setEnabled(true);
                                    break;
                                case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_STATE_STOPPED:
                                    menuItem.setSelected(false);
                                    menuItem.setEnabled(true);
                                    break;
                                case ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_STATE_NOTAVAILABLE:
                                    menuItem.setSelected(false);
                                    menuItem.setEnabled(false);
                                    break;
                            }
                        }
                    }
                }
                animationPopupMenu.refreshDataSource();
            }
        });
    }

    /**
     * Where isEvo is true, the item's stored enum decides the action: a selected item is stopped
     * and an unselected one started, and the joystick controller is told the last animation.
     * Otherwise the index is looked up in the fixed table and sent as a simple animation.
     */
    @Override
    public void arPopupMenuDidSelectItemAtIndex(ARPopupMenu popupMenu, ARPopupMenuItem item, int index) {
        JumpingSumoDeviceController deviceController = getJSDeviceController();
        if (null != deviceController) {
            if (ARProductUtils.isEvo(mProduct)) {
                ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM animationName = (ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM) item
                        .getCustom();
                this.joystickController.setLastAnimation(animationName);
                if (item.isSelected()) {
                    deviceController.userRequestStopAnimation(animationName);
                } else {
                    deviceController.userRequestStartAnimation(animationName);
                }
            } else {
                deviceController.userRequestAnimation(JSHUD_ANIUMATIONLOOKUPTABLE.get(index));
            }
        }
    }

    // Video record
    @Override
    public void onARMediaRecordControllerStateChange(ARMediaRecordController controller, ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE state) {
        // Identifies which controller sent the callback by comparing it with the controller's
        // current record controllers. A callback from any other controller, or one that arrives
        // with no generic HUD, changes nothing.
        JumpingSumoVideoRecordController videoRecordController = null;
        JumpingSumoPhotoRecordController photoRecordController = null;
        JumpingSumoDeviceController devCtrl = this.getJSDeviceController();
        if (null != devCtrl) {
            videoRecordController = devCtrl.getVideoRecordController();
            photoRecordController = devCtrl.getPhotoRecordController();
        }
        // check if videoRecordController is the sender for callback
        if (controller == videoRecordController && genericHUD != null) {
            // Video: AVAILABLE or UNAVAILABLE enables record and shows it idle, BUSY disables it,
            // and RECORDING enables it and shows it in progress.
            switch (state) {
                case ARMEDIARECORDCONTROLLER_STATE_AVAILABLE:
                case ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE:
                    genericHUD.setEnableRecord(true);
                    genericHUD.setRecordingInProgress(false);
                    break;
                case ARMEDIARECORDCONTROLLER_STATE_BUSY:
                    genericHUD.setEnableRecord(false);
                    genericHUD.setRecordingInProgress(false);
                    break;
                case ARMEDIARECORDCONTROLLER_STATE_RECORDING:
                    genericHUD.setEnableRecord(true);
                    genericHUD.setRecordingInProgress(true);
                    break;
            }
        }
        // check if photoRecordController is the sender for callback
        else if (controller == photoRecordController && genericHUD != null) {
            // Photo: AVAILABLE or UNAVAILABLE enables the photo button, BUSY disables it, and
            // RECORDING leaves it unchanged.
            switch (state) {
                case ARMEDIARECORDCONTROLLER_STATE_AVAILABLE:
                case ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE:
                    genericHUD.setEnablePhoto(true);
                    break;
                case ARMEDIARECORDCONTROLLER_STATE_BUSY:
                    genericHUD.setEnablePhoto(false);
                    break;
                case ARMEDIARECORDCONTROLLER_STATE_RECORDING:
                    // nothing
                    break;
            }
        }
    }

    /**
     * Turns a record-controller failure into a temporary HUD alert. The sender is identified by
     * the same identity test used for state changes, and the text comes from the static messages
     * loaded in onActivityCreated.
     */
    @Override
    public void onARMediaRecordControllerFailed(ARMediaRecordController controller, ARMediaRecordController.eARMEDIACONTROLLER_ERROR error) {
        JumpingSumoVideoRecordController videoRecordController = null;
        JumpingSumoPhotoRecordController photoRecordController = null;
        JumpingSumoDeviceController devCtrl = this.getJSDeviceController();
        if (null != devCtrl) {
            videoRecordController = devCtrl.getVideoRecordController();
            photoRecordController = devCtrl.getPhotoRecordController();
        }
        // check if videoRecordController is the sender for callback
        if (controller == videoRecordController) {
            // Updates GenericHUD message
            String message = "";
            switch (error) {
                case ARMEDIARECORDCONTROLLER_ERROR_NOTREADY:
                    message = ARRECORDCONTROLLER_ERROR_NOTREADY_MESSAGE;
                    break;
                case ARMEDIARECORDCONTROLLER_ERROR_LOWBATTERY:
                    message = ARRECORDCONTROLLER_ERROR_LOWBATTERY_MESSAGE;
                    break;
                case ARMEDIARECORDCONTROLLER_ERROR_NOSTORAGEMEDIA:
                    message = ARVIDEORECORDCONTROLLER_ERROR_NOSTORAGEMEDIA_MESSAGE;
                    break;
                case ARMEDIARECORDCONTROLLER_ERROR_STORAGEMEDIAFULL:
                    message = ARRECORDCONTROLLER_ERROR_STORAGEMEDIAFULL_MESSAGE;
                    break;
                case ARMEDIARECORDCONTROLLER_ERROR_LOCKED:
                    message = ARVIDEORECORDCONTROLLER_ERROR_LOCKED_MESSAGE;
                    break;
                case ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN:
                    message = ARVIDEORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE;
                    break;
                default:
                    message = "";
                    break;
            }
            if (genericHUD != null) {
                this.genericHUD.startDisplayTemporaryAlert(message);
            }
        } else if (controller == photoRecordController) {
            // Updates GenericHUD message
            String message = "";
            // For photos, only a full storage medium gets its own text; the other listed errors
            // share the photo unknown message.
            switch (error) {
                case ARMEDIARECORDCONTROLLER_ERROR_NOSTORAGEMEDIA:
                case ARMEDIARECORDCONTROLLER_ERROR_NOTREADY:
                case ARMEDIARECORDCONTROLLER_ERROR_LOCKED:
                case ARMEDIARECORDCONTROLLER_ERROR_LOWBATTERY:
                case ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN:
                    message = ARPHOTORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE;
                    break;
                case ARMEDIARECORDCONTROLLER_ERROR_STORAGEMEDIAFULL:
                    message = ARRECORDCONTROLLER_ERROR_STORAGEMEDIAFULL_MESSAGE;
                    break;
                default:
                    message = "";
                    break;
            }
            if (genericHUD != null) {
                this.genericHUD.startDisplayTemporaryAlert(message);
            }
        }
    }

    /**
     * TAKEN tags the picture with the current mass-storage id and tells the HUD. FAILED maps the
     * error to a text: busy and not-available share the not-ready text, and unlisted errors get
     * the photo unknown text.
     */
    private void onARMediaRecordPictureEvent(
            ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM event,
            ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM error) {

        switch (event) {
            case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_TAKEN:
                if (genericHUD != null) {
                    this.genericHUD.setLastMediaMassStorageId(connectedMassStorageId);
                    this.genericHUD.onPictureTaken();
                }
                break;
            case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_FAILED:
                String message = null;
                // An OK error inside a FAILED event leaves the message null before it is passed to
                // the alert.
                switch (error) {
                    case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_BUSY:
                    case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_NOTAVAILABLE:
                        message = ARRECORDCONTROLLER_ERROR_NOTREADY_MESSAGE;
                        break;
                    case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_LOWBATTERY:
                        message = ARRECORDCONTROLLER_ERROR_LOWBATTERY_MESSAGE;
                        break;
                    case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_MEMORYFULL:
                        message = ARRECORDCONTROLLER_ERROR_STORAGEMEDIAFULL_MESSAGE;
                        break;
                    case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_OK:
                        break;
                    default:
                        message = ARPHOTORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE;
                        break;
                }
                if (genericHUD != null) {
                    genericHUD.startDisplayTemporaryAlert(message);
                }
                break;
            default:
                Log.w(TAG, "picture record event not known");
                break;
        }
    }

    /**
     * Any non-zero byte counts as a picture taken and is tagged with the current mass-storage id.
     */
    private void onARMediaRecordPictureStateChanged(byte media) {
        if (genericHUD != null) {
            if (media != 0) {
                this.genericHUD.setLastMediaMassStorageId(connectedMassStorageId);
                this.genericHUD.onPictureTaken();
            }
        }
    }

    /**
     * START does nothing. STOP tags the video with the mass-storage id and tells the HUD the
     * recording ended. FAILED maps the error to the not-ready, low-battery, storage-full or
     * unknown video text.
     */
    private void onARMediaRecordVideoEvent(
            ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_ENUM event,
            ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_ENUM error) {

        switch (event) {
            case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_START:
                break;

            case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_STOP:
                if (genericHUD != null) {
                    this.genericHUD.setLastMediaMassStorageId(connectedMassStorageId);
                    this.genericHUD.onVideoRecorded();
                }
                break;

            case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_FAILED:
                String message = null;
                switch (error) {
                    case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_NOTAVAILABLE:
                        message = ARRECORDCONTROLLER_ERROR_NOTREADY_MESSAGE;
                        break;
                    case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_LOWBATTERY:
                        message = ARRECORDCONTROLLER_ERROR_LOWBATTERY_MESSAGE;
                        break;
                    case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_MEMORYFULL:
                        message = ARRECORDCONTROLLER_ERROR_STORAGEMEDIAFULL_MESSAGE;
                        break;
                    case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_OK:
                        break;
                    default:
                        message = ARVIDEORECORDCONTROLLER_ERROR_UNKNOWN_MESSAGE;
                        break;
                }
                if (genericHUD != null) {
                    this.genericHUD.startDisplayTemporaryAlert(message);
                }
                break;
            default:
                Log.w(TAG, "video record event not known");
                break;
        }
    }

    /**
     * Only the STOPPED value of the older video state counts as a finished recording. Other values
     * do nothing.
     */
    private void onARMediaRecordVideoStateChanged(int state) {
        if (genericHUD != null) {
            if (state == ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_STOPPED
                    .getValue()) {
                this.genericHUD.setLastMediaMassStorageId(connectedMassStorageId);
                this.genericHUD.onVideoRecorded();
            }
        }
    }

    /**
     * ENABLED lets the action through. Each DISABLED value names the rule that blocked it and
     * chooses the reason text from the message table.
     */
    protected enum eJumpActionState {
        ENABLED, DISABLED_BY_POSTURE, DISABLED_BY_BATTERY, DISABLED_BY_LOAD_STATE, DISABLED_BY_OTHER
    }

    /**
     * Set by the jump requests and reset to MAX after being counted. MAX means no jump is pending.
     */
    private eJUMPINGSUMOHUD_JUMPTYPE currentTypeOfJump = eJUMPINGSUMOHUD_JUMPTYPE.JUMPINGSUMOHUD_JUMPTYPE_MAX;
    /**
     * Starts at a value outside the normal posture states. updatePostureFromBundle replaces it on
     * the first posture notification.
     */
    private ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_ENUM currentPosture = ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_ENUM.eARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_UNKNOWN_ENUM_VALUE;
    /* -------------------------- Facebook stats ----------------------------------*/
    private enum eJUMPINGSUMOHUD_JUMPTYPE {
        /**
         * Only HIGH and LONG are ever assigned. MAX is the no-pending-jump marker.
         */
        JUMPINGSUMOHUD_JUMPTYPE_HIGH, JUMPINGSUMOHUD_JUMPTYPE_LONG, JUMPINGSUMOHUD_JUMPTYPE_LOAD, JUMPINGSUMOHUD_JUMPTYPE_STOP, JUMPINGSUMOHUD_JUMPTYPE_CANCEL, JUMPINGSUMOHUD_JUMPTYPE_MAX
    }

    /**
     * Picked by the ordinal of currentPosture, so its order is tied to the order of that enum's
     * constants.
     */
    private static String[] JumpPostureEventName = {"PostureUnknownEnumValue", "PostureStanding", "PostureJumper", "PostureKicker", "PostureStuck",
            "PostureUnknown"};
    /**
     * Indexed by jump-type ordinal: HIGH maps to HighJump and LONG to LongJump, and the three
     * empty entries make the other types skip counting. It has five entries, so MAX must be
     * filtered out before the lookup.
     */
    private static String[] JumpTypeEventName = {"HighJump", "LongJump", "", "", ""};

    /*
     * Counts some jump events in the shared preferences, keyed by product,
     * posture and jump type
     */
    private void registerJumpToFacebookEvent(eJUMPINGSUMOHUD_JUMPTYPE typeOfJump) {
        // The MAX check skips counting when no jump is pending and also keeps the ordinal inside
        // the five-entry name array.
        if (typeOfJump != eJUMPINGSUMOHUD_JUMPTYPE.JUMPINGSUMOHUD_JUMPTYPE_MAX) {
            String stringJump = JumpTypeEventName[typeOfJump.ordinal()];
            if (!stringJump.equalsIgnoreCase("")) {
                String stringPosture = JumpPostureEventName[currentPosture.ordinal()];
                registerFacebookEvent(stringPosture + stringJump);
            }
        }
    }

    /**
     * Builds the counter key from the product name with spaces removed, followed by the event
     * name; for example, a name "A B" gives key prefix "AB". The counter lives in its own
     * SharedPreferences file.
     */
    private void registerFacebookEvent(String facebookEvent) {
        // Increment the event counter
        SharedPreferences pref = getActivity().getSharedPreferences("FACEBOOK_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String productName = ARDiscoveryService.getProductName(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS).replaceAll(" ", "");
        String facebookEventKey = productName + facebookEvent;
        // A missing key returns -1 and starts the counter at 1; otherwise it adds one, for example
        // 4 becomes 5. commit writes synchronously, so the log line below reads the new value.
        int numberOfEvent = pref.getInt(facebookEventKey, -1);
        if (numberOfEvent == -1) {
            pref.edit().putInt(facebookEventKey, 1).commit();
        } else {
            pref.edit().putInt(facebookEventKey, numberOfEvent + 1).commit();
        }
        Log.d(TAG, "after registerFacebookEvent : " + facebookEventKey + ":" + pref.getInt(facebookEventKey, -1));
    }


}
