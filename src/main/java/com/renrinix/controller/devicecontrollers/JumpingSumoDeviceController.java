/*
 * Runs a jumping robot as an Android service. onStartCommand builds the link config with an extra
 * audio buffer and starts from the intent, and initialize creates the record controllers. Every
 * LOOP_INTERVAL seconds, controllerLoop takes a locked snapshot of the driving state that the UI
 * setters write and sends it on the non-acknowledged buffer; one-shot requests go on the
 * acknowledged one. Some requests first drop a stored notification so that the reply rebuilds it,
 * and the auth channel list is collected one entry at a time. Microphone frames go on their own
 * buffer, and uploaded road plan scripts are announced with their MD5.
 */
package com.renrinix.controller.devicecontrollers;

import android.content.Intent;
import android.os.Bundle;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ANIMATIONS_STARTANIMATION_ANIM_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ANIMATIONS_STOPANIMATION_ANIM_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_JUMP_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORD_VIDEOV2_RECORD_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORD_VIDEO_RECORD_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_NETWORKSTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_NETWORK_WIFISCAN_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_PILOTING_POSTURE_TYPE_ENUM;
import com.renrinix.arsdk.arnetwork.ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM;
import com.renrinix.arsdk.arnetwork.ARNetworkIOBufferParam;
import com.renrinix.arsdk.arnetworkal.ARNETWORKAL_FRAME_TYPE_ENUM;
import com.renrinix.arsdk.arsal.ARNativeData;
import com.renrinix.arsdk.arsal.ARSALPrint;
import com.renrinix.controller.audio.AudioRecorder;
import com.renrinix.controller.recordcontrollers.JumpingSumoPhotoRecordController;
import com.renrinix.controller.recordcontrollers.JumpingSumoVideoRecordController;
import com.renrinix.controller.video.ARStreamManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Android service that drives a jumping robot: its state commands reach the notification
 * dictionary through JumpingSumoDeviceControllerAndLibARCommands, the user's requests (turns,
 * jumps, animations, lights, road plans, settings) go out as its commands, and the controller loop
 * sends the speed and turn while the user drives.
 */
public class JumpingSumoDeviceController extends JumpingSumoDeviceControllerAndLibARCommands implements DeviceControllerLightControl, DeviceControllerVideoStreamControl
{
    private static final String TAG = JumpingSumoDeviceController.class.getSimpleName();

    /** Seconds between two runs of the controller loop. */
    private static final double LOOP_INTERVAL = 0.05;
    /**
     * Every send in this class passes this same callback return together with null custom data.
     */
    private static final ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM DATA_POP = ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP;
    /** Folder of the app's files where the road plan keeps its scripts, each under its uuid. */
    private static final String ROAD_PLAN_SCRIPTS = "roadplans_scripts";
    /** The buffer the microphone's sound goes to the device on, beside the command buffers. */
    private static final int AUDIO_BUFFER = 14;

    /**
     * Guards screenTouched, speed, turnRatio and pilotingSent, which the UI setters write and the
     * loop thread reads.
     */
    private final Object pilotingLock = new Object();
    private boolean screenTouched;
    private float speed;
    private float turnRatio;
    /**
     * True when the last state sent, or the reset state, was neutral, which lets the loop go quiet
     * at rest. It starts true, so nothing is sent before the user first drives.
     */
    private boolean pilotingSent = true;

    private JumpingSumoPhotoRecordController photoRecordController;
    private JumpingSumoVideoRecordController videoRecordController;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With no intent there is nothing for startFromIntent to start from, so the service stops
        // itself. START_NOT_STICKY below also stops Android from recreating the service after it
        // is killed.
        if (intent == null)
        {
            stopSelf();
        }
        else
        {
            ARNetworkConfig config = new ARDrone3ARNetworkConfig();
            // The audio buffer must be added to c2dParams before startFromIntent receives the
            // config, so that the link opens with a buffer under AUDIO_BUFFER for
            // getAudioStreamSender's frames.
            config.c2dParams.add(new ARNetworkIOBufferParam(AUDIO_BUFFER, ARNETWORKAL_FRAME_TYPE_ENUM.ARNETWORKAL_FRAME_TYPE_DATA_LOW_LATENCY, 0,
                    ARNetworkIOBufferParam.ARNETWORK_IOBUFFERPARAM_INFINITE_NUMBER, ARNetworkIOBufferParam.ARNETWORK_IOBUFFERPARAM_INFINITE_NUMBER, 2, 1024, true));
            // A LOOP_INTERVAL of 0.05 seconds gives up to 20 runs of controllerLoop per second.
            startFromIntent(intent, config, LOOP_INTERVAL);
        }
        return START_NOT_STICKY;
    }

    @Override
    protected void initialize()
    {
        // The isInitialized guard keeps repeated calls from replacing the record controllers. They
        // exist before super.initialize() runs.
        if (!isInitialized())
        {
            photoRecordController = new JumpingSumoPhotoRecordController(this);
            photoRecordController.setDeviceController(this);
            videoRecordController = new JumpingSumoVideoRecordController(this);
            videoRecordController.setDeviceController(this);
            super.initialize();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The two controllers are only ever set together, so checking one covers both; both are
        // null if initialize never ran.
        if (photoRecordController != null)
        {
            photoRecordController.setDeviceController(null);
            videoRecordController.setDeviceController(null);
        }
    }

    @Override
    public void start()
    {
        startThread();
    }

    @Override
    public void stop()
    {
        stopThread();
    }

    @Override
    void initDeviceState()
    {
        // Resets the driving state to neutral with pilotingSent true, so after a reset the loop
        // stays silent until the user drives again instead of sending a leftover speed or turn.
        synchronized (pilotingLock)
        {
            screenTouched = false;
            speed = turnRatio = 0;
            pilotingSent = true;
        }
    }

    /** Sends speed and turn while the user drives, and once more when back at rest. */
    @Override
    public void controllerLoop()
    {
        byte flag;
        byte s;
        byte t;
        boolean send;
        // The values are read and converted in one locked block, so a command never mixes old and
        // new inputs. The send happens after the lock is released, so a slow network call never
        // blocks the UI setters.
        synchronized (pilotingLock)
        {
            flag = (byte) (screenTouched ? 1 : 0);
            s = percent(speed);
            t = percent(turnRatio);
            // Rest is judged on the converted bytes, so any speed or turn that percent maps to 0
            // counts as neutral.
            boolean neutral = (flag == 0) && (s == 0) && (t == 0);
            // Trace: while the user drives (flag 1), each run sends and sets pilotingSent to
            // false. On the first run with flag, speed and turn all at zero, neutral is true but
            // pilotingSent is still false, so one neutral command goes out and pilotingSent
            // becomes true. Later neutral runs send nothing.
            send = !neutral || !pilotingSent;
            pilotingSent = neutral;
        }
        if (send)
        {
            JumpingSumoDeviceController_SendPilotingPCMD(nonAckBufferId(), DATA_POP, null, flag, s, t);
        }
    }

    public JumpingSumoPhotoRecordController getPhotoRecordController()
    {
        return photoRecordController;
    }

    public JumpingSumoVideoRecordController getVideoRecordController()
    {
        return videoRecordController;
    }

    /* Driving */

    /** Whether the user holds the driving control. */
    public void userChangedScreenFlag(boolean touched)
    {
        // Nothing is sent from here; the next controllerLoop run picks the value up.
        synchronized (pilotingLock)
        {
            screenTouched = touched;
        }
    }

    /** From -1 (full reverse) to 1 (full speed). */
    public void userChangedSpeed(float value)
    {
        synchronized (pilotingLock)
        {
            // Stored as given and only converted by percent inside controllerLoop, so it takes
            // effect within one loop interval.
            speed = value;
        }
    }

    /** From -1 (full left) to 1 (full right). */
    public void userChangedTurnRatio(float value)
    {
        synchronized (pilotingLock)
        {
            turnRatio = value;
        }
    }

    public boolean userChangedPosture(ARCOMMANDS_JUMPINGSUMO_PILOTING_POSTURE_TYPE_ENUM posture)
    {
        // Posture, turns, jumps, animations, media and settings all go on ackBufferId(), unlike
        // the driving command on nonAckBufferId(). Each boolean is whatever the send helper
        // returns.
        return JumpingSumoDeviceController_SendPilotingPosture(ackBufferId(), DATA_POP, null, posture);
    }

    /** Turns on the spot, by an angle in radians. */
    private boolean turn(double angle)
    {
        // The angle is narrowed to float. A quarter turn is ±π/2 ≈ ±1.5708 and a half turn ±π ≈
        // ±3.1416, with negative values turning left.
        return JumpingSumoDeviceController_SendPilotingAddCapOffset(ackBufferId(), DATA_POP, null, (float) angle);
    }

    public boolean userRequestLeft90()
    {
        return turn(-Math.PI / 2);
    }

    public boolean userRequestRight90()
    {
        return turn(Math.PI / 2);
    }

    public boolean userRequestTurnBackLeft()
    {
        return turn(-Math.PI);
    }

    public boolean userRequestTurnBackRight()
    {
        return turn(Math.PI);
    }

    /* Jumps and animations */

    public boolean userRequestedHighJump()
    {
        // High and long jumps are the same command with a different jump type.
        return JumpingSumoDeviceController_SendAnimationsJump(ackBufferId(), DATA_POP, null, ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_JUMP_TYPE_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_JUMP_TYPE_HIGH);
    }

    public boolean userRequestedLongJump()
    {
        return JumpingSumoDeviceController_SendAnimationsJump(ackBufferId(), DATA_POP, null, ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_JUMP_TYPE_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_JUMP_TYPE_LONG);
    }

    /** Winds the jump spring up. */
    public boolean userRequestedJumpLoad()
    {
        return JumpingSumoDeviceController_SendAnimationsJumpLoad(ackBufferId(), DATA_POP, null);
    }

    public boolean userRequestedJumpStop()
    {
        return JumpingSumoDeviceController_SendAnimationsJumpStop(ackBufferId(), DATA_POP, null);
    }

    public boolean userRequestAnimation(ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ENUM animation)
    {
        return JumpingSumoDeviceController_SendAnimationsSimpleAnimation(ackBufferId(), DATA_POP, null, animation);
    }

    @Override
    public void userRequestStartAnimation(ARCOMMANDS_COMMON_ANIMATIONS_STARTANIMATION_ANIM_ENUM animation)
    {
        // Common commands go through sendAckCommand by their dotted name and arguments, and
        // nothing is returned to the caller.
        sendAckCommand("Common.Animations.StartAnimation", animation);
    }

    /** The animations the device lists are started by the same value. */
    public void userRequestStartAnimation(ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM animation)
    {
        sendAckCommand("Common.Animations.StartAnimation", animation.getValue());
    }

    @Override
    public void userRequestStopAnimation(ARCOMMANDS_COMMON_ANIMATIONS_STOPANIMATION_ANIM_ENUM animation)
    {
        sendAckCommand("Common.Animations.StopAnimation", animation);
    }

    public void userRequestStopAnimation(ARCOMMANDS_COMMON_ANIMATIONSSTATE_LIST_ANIM_ENUM animation)
    {
        sendAckCommand("Common.Animations.StopAnimation", animation.getValue());
    }

    public void userRequestStopAllAnimations()
    {
        sendAckCommand("Common.Animations.StopAllAnimations");
    }

    /** Both headlights at the same intensity, from 0 to 255. */
    @Override
    public void userRequestSetHeadlightsIntensity(int intensity)
    {
        // The value is clamped before the cast. For example, 300 becomes 255 and is sent as byte
        // -1 (bits 0xFF), while -5 becomes 0. The same byte is passed as both arguments, one per
        // headlight.
        byte value = (byte) Math.max(0, Math.min(255, intensity));
        sendAckCommand("Common.Headlights.Intensity", value, value);
    }

    /* Media */

    public boolean userRequestRecordPicture(byte massStorageId)
    {
        return JumpingSumoDeviceController_SendMediaRecordPicture(ackBufferId(), DATA_POP, null, massStorageId);
    }

    public boolean userRequestRecordPictureV2()
    {
        // The V2 picture and video commands carry no mass storage id, unlike the first versions.
        return JumpingSumoDeviceController_SendMediaRecordPictureV2(ackBufferId(), DATA_POP, null);
    }

    public boolean userRequestRecordVideoStart(byte massStorageId)
    {
        // Start and stop are the same command and differ only in the record enum.
        return JumpingSumoDeviceController_SendMediaRecordVideo(ackBufferId(), DATA_POP, null, ARCOMMANDS_JUMPINGSUMO_MEDIARECORD_VIDEO_RECORD_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORD_VIDEO_RECORD_START, massStorageId);
    }

    public boolean userRequestRecordVideoStop(byte massStorageId)
    {
        return JumpingSumoDeviceController_SendMediaRecordVideo(ackBufferId(), DATA_POP, null, ARCOMMANDS_JUMPINGSUMO_MEDIARECORD_VIDEO_RECORD_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORD_VIDEO_RECORD_STOP, massStorageId);
    }

    public boolean userRequestRecordVideoV2Start()
    {
        return JumpingSumoDeviceController_SendMediaRecordVideoV2(ackBufferId(), DATA_POP, null, ARCOMMANDS_JUMPINGSUMO_MEDIARECORD_VIDEOV2_RECORD_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORD_VIDEOV2_RECORD_START);
    }

    public boolean userRequestRecordVideoV2Stop()
    {
        return JumpingSumoDeviceController_SendMediaRecordVideoV2(ackBufferId(), DATA_POP, null, ARCOMMANDS_JUMPINGSUMO_MEDIARECORD_VIDEOV2_RECORD_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORD_VIDEOV2_RECORD_STOP);
    }

    @Override
    public boolean supportsVideoStreamingControl()
    {
        return true;
    }

    @Override
    public void enableVideoStreaming(boolean enable)
    {
        // The boolean becomes byte 1 or 0. isVideoStreamingEnabled reads the device's state
        // notification, not this request.
        JumpingSumoDeviceController_SendMediaStreamingVideoEnable(ackBufferId(), DATA_POP, null, (byte) (enable ? 1 : 0));
    }

    /** True until the device says its streaming is not enabled (0 enabled, 1 disabled, 2 error). */
    @Override
    public boolean isVideoStreamingEnabled()
    {
        Bundle b = getNotificationDictionary().getBundle(JumpingSumoDeviceControllerMediaStreamingStateVideoEnableChangedNotification);
        // With no notification stored yet, the method answers true. Any stored value other than 0
        // answers false.
        return (b == null) || (b.getInt(JumpingSumoDeviceControllerMediaStreamingStateVideoEnableChangedNotificationEnabledKey) == 0);
    }

    /**
     * The controller's position: this device has no command for it, so it is not sent.
     */
    public void userRequestSetGpsPosition(double latitude, double longitude)
    {
        // Latitude and longitude are ignored, and only a debug line is logged.
        ARSALPrint.d(TAG, "the device takes no controller position");
    }

    /* Audio */

    /** Tells the device whether the controller plays its sound and sends the microphone's. */
    public boolean userIsReadyForAudioStreaming(boolean readyToReceive, boolean readyToSend)
    {
        // Receive is bit 1 and send is bit 2, so both ready gives 3, receive only gives 1, send
        // only gives 2 and neither gives 0.
        return sendAckCommand("Common.Audio.ControllerReadyForStreaming", (byte) ((readyToReceive ? 1 : 0) | (readyToSend ? 2 : 0)));
    }

    /** The device's sound stream, null as the link has no buffer that brings it. */
    public ARStreamManager getAudioStreamReceiver()
    {
        return null;
    }

    /** Where the microphone's sound goes: each frame on the link's audio buffer. */
    public AudioRecorder.FrameSender getAudioStreamSender()
    {
        // Each call returns a new sender that keeps no state of its own beyond this controller.
        return new AudioRecorder.FrameSender()
        {
            @Override
            public boolean sendFrame(byte[] data, int size)
            {
                ARNativeData frame = new ARNativeData(size);
                // data must hold at least size bytes or arraycopy throws. size sets both the
                // native allocation and the used size, so only the captured part is sent.
                System.arraycopy(data, 0, frame.getData(), 0, size);
                frame.setUsedSize(size);
                boolean sent = sendData(frame, AUDIO_BUFFER, DATA_POP, null);
                // The frame is disposed right after sendData whatever the result, so its native
                // memory lives only for this call. The boolean returned is sendData's.
                frame.dispose();
                return sent;
            }
        };
    }

    /* Settings */

    public boolean userRequestedSettingsAudioMasterVolume(byte volume)
    {
        return JumpingSumoDeviceController_SendAudioSettingsMasterVolume(ackBufferId(), DATA_POP, null, volume);
    }

    public boolean userRequestedSettingsAudioTheme(ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_ENUM theme)
    {
        return JumpingSumoDeviceController_SendAudioSettingsTheme(ackBufferId(), DATA_POP, null, theme);
    }

    public boolean userRequestedSettingsSpeedOutdoor(boolean outdoor)
    {
        return JumpingSumoDeviceController_SendSpeedSettingsOutdoor(ackBufferId(), DATA_POP, null, (byte) (outdoor ? 1 : 0));
    }

    public boolean userRequestedSettingsVideoAutorecord(boolean enabled)
    {
        return JumpingSumoDeviceController_SendVideoSettingsAutorecord(ackBufferId(), DATA_POP, null, (byte) (enabled ? 1 : 0));
    }

    public boolean userRequestedSettingsNetworkWifiType(ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM type, ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM band, byte channel)
    {
        return JumpingSumoDeviceController_SendNetworkSettingsWifiSelection(ackBufferId(), DATA_POP, null, type, band, channel);
    }

    public boolean userRequestedSettingsNetworkWifiScan(ARCOMMANDS_JUMPINGSUMO_NETWORK_WIFISCAN_BAND_ENUM band)
    {
        // The stored scan list is removed before the request goes out, so it does not carry over
        // networks from a previous scan.
        cleanNetworkStateWifiScanListChangedNotificationDictionary();
        return JumpingSumoDeviceController_SendNetworkWifiScan(ackBufferId(), DATA_POP, null, band);
    }

    public boolean userRequestedSettingsWifiAuthChannel()
    {
        // The same clearing applies to the authorised channel list, which this request's replies
        // fill again.
        cleanNetworkStateWifiAuthChannelListChangedNotificationDictionary();
        return JumpingSumoDeviceController_SendNetworkWifiAuthChannel(ackBufferId(), DATA_POP, null);
    }

    public void cleanNetworkStateWifiScanListChangedNotificationDictionary()
    {
        removeNotification(JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotification);
    }

    public void cleanNetworkStateWifiAuthChannelListChangedNotificationDictionary()
    {
        removeNotification(JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotification);
    }

    /**
     * The authorised channels come one by one, several per band: they are kept in arrival order,
     * as the network settings page lists them all.
     */
    @Override
    public synchronized void onJumpingSumoNetworkStateWifiAuthChannelListChangedUpdate(ARCOMMANDS_JUMPINGSUMO_NETWORKSTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM band, byte channel, byte in_or_out)
    {
        Bundle entry = new Bundle();
        // A null band is stored as the BAND_MAX value, so every entry always has an int under the
        // band key.
        entry.putInt(JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotificationBandKey, (band != null) ? band.getValue() : ARCOMMANDS_JUMPINGSUMO_NETWORKSTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORKSTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_MAX.getValue());
        entry.putByte(JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotificationChannelKey, channel);
        entry.putByte(JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotificationInOrOutKey, in_or_out);
        // Each update adds one entry. The method is synchronized on this controller, so two
        // updates never publish at the same time.
        publishListEntry(JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotification, null, entry, false);
    }

    /* Road plans */

    public boolean userRequestAskAllScriptsMetadata()
    {
        // Metadata from an earlier request is dropped before the new request is sent.
        removeNotification(JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotification);
        return JumpingSumoDeviceController_SendRoadPlanAllScriptsMetadata(ackBufferId(), DATA_POP, null);
    }

    public boolean userRequestPlayScript(String uuid)
    {
        return JumpingSumoDeviceController_SendRoadPlanPlayScript(ackBufferId(), DATA_POP, null, uuid);
    }

    public boolean userRequestedDeleteScript(String uuid)
    {
        return JumpingSumoDeviceController_SendRoadPlanScriptDelete(ackBufferId(), DATA_POP, null, uuid);
    }

    /**
     * Tells the device a script was uploaded, with the MD5 of the script the road plan keeps
     * under its uuid so the device can check its copy.
     */
    public boolean userUploadedScript(String uuid)
    {
        // The file read is filesDir/roadplans_scripts/<uuid>. When it can't be read, md5Of returns
        // an empty string and the command is still sent with it.
        return JumpingSumoDeviceController_SendRoadPlanScriptUploaded(ackBufferId(), DATA_POP, null, uuid, md5Of(new File(new File(getFilesDir(), ROAD_PLAN_SCRIPTS), uuid)));
    }

    private static String md5Of(File file)
    {
        // hex is filled only after the whole file has been digested, so on any failure the method
        // returns it empty.
        StringBuilder hex = new StringBuilder();
        // try-with-resources closes the stream on every path, including the exceptions caught
        // below.
        try (InputStream in = new FileInputStream(file))
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the file and never 0 with this 8192-byte buffer, so
            // the loop stops only at the end.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer))
            {
                digest.update(buffer, 0, n);
            }
            for (byte b : digest.digest())
            {
                // The & 0xff turns each byte into a value from 0 to 255, and %02x pads it to two
                // digits: byte 0x0A gives "0a" and byte -1 gives "ff", so the 16-byte digest
                // becomes 32 hex characters.
                hex.append(String.format("%02x", b & 0xff));
            }
        }
        catch (IOException | NoSuchAlgorithmException e)
        {
            ARSALPrint.e(TAG, "no MD5 for " + file + ": " + e);
        }
        return hex.toString();
    }
}
