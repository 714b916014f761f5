/*
 * Turns user actions into ARDrone3 commands on top of DeviceController. One-shot requests
 * (take-off, media, settings) go out at once as acknowledged commands and return whether sending
 * succeeded; the emergency goes on its own buffer. Continuous input (activation, the four sticks,
 * camera angles) is only stored under pilotingLock. controllerLoop takes a snapshot of that input
 * and sends the non-acknowledged piloting and camera commands. Its interval is handed to
 * startFromIntent. initDeviceState clears the stored input. State the device reports is read back
 * from the notification dictionary under the ARDrone3DeviceController prefix.
 */
package com.renrinix.controller.devicecontrollers;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITY_TYPE_ENUM;

import android.content.Intent;
import android.os.Bundle;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_ANTIFLICKERING_ELECTRICFREQUENCY_FREQUENCY_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_ANTIFLICKERING_SETMODE_MODE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_GPSSETTINGS_HOMETYPE_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORK_WIFISCAN_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOFRAMERATE_FRAMERATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEORECORDINGMODE_MODE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOSTABILIZATIONMODE_MODE_ENUM;
import com.renrinix.arsdk.arcommands.ARCommandsTable;
import com.renrinix.arsdk.arnetwork.ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM;

/**
 * Commands of the ARDrone3 project, shared by the quadcopters (ARDrone3DeviceController) and the
 * fixed wings (FixedWingDeviceController): its state commands are kept in the notification
 * dictionary as "ARDrone3DeviceController...Notification", the user's requests are sent as its
 * commands, and the controller loop sends the piloting and camera commands while they change or
 * are held.
 */
public abstract class ARDrone3DeviceControllerAndLibARCommands extends DeviceController implements DeviceControllerVideoStreamControl
{
    /** Seconds between two runs of the controller loop (40 piloting commands a second). */
    private static final double LOOP_INTERVAL = 0.025;

    /** Features of a professional device, as bits of the set it reports. */
    public enum PROFeature
    {
        /** The SkyController shows no HUD of its own over the video. */
        FEATURE_NO_SK_HUD(0);

        private final int bit;

        PROFeature(int bit)
        {
            this.bit = bit;
        }

        public long mask()
        {
            // Bit 0 gives mask 1, so a features set of 5 (binary 101) contains FEATURE_NO_SK_HUD.
            return 1L << bit;
        }
    }

    /**
     * Guards every piloting and camera field below. The setters write them from the caller's
     * thread, and controllerLoop reads them all at once, so one snapshot never mixes old and new
     * axes.
     */
    private final Object pilotingLock = new Object();
    private boolean commandsActive;
    private float roll;
    private float pitch;
    private float yaw;
    private float gaz;
    /**
     * Starts true, so nothing is sent while the sticks are neutral from the start. False means a
     * non-neutral command went out and one neutral command is still owed.
     */
    private boolean pilotingSent = true;
    private float cameraTilt;
    private float cameraPan;
    /**
     * Set by either camera setter and cleared by controllerLoop once it has taken the angles.
     */
    private boolean cameraChanged;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Without an intent there is nothing to start from, so the service stops itself.
        // START_NOT_STICKY keeps the system from recreating it after it is killed.
        if (intent == null)
        {
            stopSelf();
        }
        else
        {
            startFromIntent(intent, new ARDrone3ARNetworkConfig(), LOOP_INTERVAL);
        }
        return START_NOT_STICKY;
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
    protected String getNotificationPrefix(String project)
    {
        // Only the ARDrone3 project gets this prefix; every other project keeps the parent's
        // naming.
        return "ARDrone3".equals(project) ? "ARDrone3DeviceController" : super.getNotificationPrefix(project);
    }

    @Override
    void initDeviceState()
    {
        // Resets the input, so the next loop run starts neutral with nothing owed. No piloting or
        // camera command goes out until the user acts. The last camera angles are kept.
        synchronized (pilotingLock)
        {
            commandsActive = false;
            roll = pitch = yaw = gaz = 0;
            pilotingSent = true;
            cameraChanged = false;
        }
    }

    /**
     * Sends the piloting command while the user pilots, and once more when the sticks come back to
     * neutral; sends the camera orientation when it changed.
     */
    @Override
    public void controllerLoop()
    {
        // These locals receive the snapshot taken under the lock. The sends below run after the
        // lock is released, so the setters never wait on the network.
        byte flag;
        byte r;
        byte p;
        byte y;
        byte g;
        boolean sendPiloting;
        boolean sendCamera;
        byte tilt;
        byte pan;
        synchronized (pilotingLock)
        {
            flag = (byte) (commandsActive ? 1 : 0);
            r = percent(roll);
            p = percent(pitch);
            y = percent(yaw);
            g = percent(gaz);
            // Neutral means the activation flag is off and all four values from percent() are 0.
            boolean neutral = (flag == 0) && (r == 0) && (p == 0) && (y == 0) && (g == 0);
            // Trace: while any axis gives a non-zero value, every run sends and pilotingSent stays
            // false. On the first neutral run, !pilotingSent forces one more command, which tells
            // the device to stop, and pilotingSent becomes true. Later neutral runs send nothing.
            sendPiloting = !neutral || !pilotingSent;
            pilotingSent = neutral;
            // The flag is read and cleared in the same locked block. A camera change made during
            // the send below is therefore kept for the next run rather than lost.
            sendCamera = cameraChanged;
            cameraChanged = false;
            // Angles are rounded to whole degrees and cast to byte, so values outside -128..127
            // wrap around.
            tilt = (byte) Math.round(cameraTilt);
            pan = (byte) Math.round(cameraPan);
        }
        if (sendPiloting)
        {
            // The last argument is the current time in milliseconds, cut to an int.
            sendNonAckCommand("ARDrone3.Piloting.PCMD", flag, r, p, y, g, (int) System.currentTimeMillis());
        }
        if (sendCamera)
        {
            sendNonAckCommand("ARDrone3.Camera.Orientation", tilt, pan);
        }
    }

    public boolean userRequestedSettingsWifiSecurity(boolean wpa2, String key)
    {
        // A null key is sent as an empty string. The security type is WPA2 when wpa2 is true and
        // open otherwise.
        return sendAckCommand("ARDrone3.NetworkSettings.WifiSecurity",
                wpa2 ? ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITY_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITY_TYPE_WPA2
                        : ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITY_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITY_TYPE_OPEN,
                key == null ? "" : key);
    }

    /* Piloting */

    public boolean userRequestedTakeOff()
    {
        return sendAckCommand("ARDrone3.Piloting.TakeOff");
    }

    public boolean userRequestedLanding()
    {
        return sendAckCommand("ARDrone3.Piloting.Landing");
    }

    /** Sent on the emergency buffer, retried until the device gets it. */
    public boolean userRequestedEmergency()
    {
        return sendCommand("ARDrone3.Piloting.Emergency", emergencyBufferId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_RETRY);
    }

    public boolean userRequestedFlatTrim()
    {
        return sendAckCommand("ARDrone3.Piloting.FlatTrim");
    }

    /** Starts or stops the flight back to the home position. */
    public boolean userRequestedReturnHome(boolean start)
    {
        // The command takes a byte: 1 starts the flight home and 0 stops it.
        return sendAckCommand("ARDrone3.Piloting.NavigateHome", (byte) (start ? 1 : 0));
    }

    public boolean userRequestFlip(ARCOMMANDS_ARDRONE3_ANIMATIONS_FLIP_DIRECTION_ENUM direction)
    {
        return sendAckCommand("ARDrone3.Animations.Flip", direction);
    }

    /** While active, the device follows roll and pitch; otherwise it holds its position. */
    public void userCommandsActivationChanged(boolean active)
    {
        synchronized (pilotingLock)
        {
            // Only stored here; the device sees the change at the next controllerLoop run.
            commandsActive = active;
        }
    }

    /** Stick values from -1 to 1. */
    public void userRollChanged(float value)
    {
        synchronized (pilotingLock)
        {
            // Like the other axis setters, this only stores the value. It is neither clamped nor
            // scaled here; controllerLoop passes it through percent() before sending.
            roll = value;
        }
    }

    public void userPitchChanged(float value)
    {
        synchronized (pilotingLock)
        {
            pitch = value;
        }
    }

    public void userYawChanged(float value)
    {
        synchronized (pilotingLock)
        {
            yaw = value;
        }
    }

    public void userGazChanged(float value)
    {
        synchronized (pilotingLock)
        {
            gaz = value;
        }
    }

    /** Camera tilt and pan, in degrees. */
    public void userChangedCameraTilt(float tilt)
    {
        synchronized (pilotingLock)
        {
            cameraTilt = tilt;
            // Either angle sets the same flag, so the next loop run sends both current angles
            // together.
            cameraChanged = true;
        }
    }

    public void userChangedCameraPan(float pan)
    {
        synchronized (pilotingLock)
        {
            cameraPan = pan;
            cameraChanged = true;
        }
    }

    /* Media */

    public boolean userRequestRecordPicture(byte massStorageId)
    {
        return sendAckCommand("ARDrone3.MediaRecord.Picture", massStorageId);
    }

    public boolean userRequestRecordPictureV2()
    {
        // The V2 media commands carry no storage id, unlike Picture and Video above.
        return sendAckCommand("ARDrone3.MediaRecord.PictureV2");
    }

    /** Record values: 0 stops, 1 starts. */
    public boolean userRequestRecordVideoStart(byte massStorageId)
    {
        return sendAckCommand("ARDrone3.MediaRecord.Video", 1, massStorageId);
    }

    public boolean userRequestRecordVideoStop(byte massStorageId)
    {
        return sendAckCommand("ARDrone3.MediaRecord.Video", 0, massStorageId);
    }

    public boolean userRequestRecordVideoV2Start()
    {
        return sendAckCommand("ARDrone3.MediaRecord.VideoV2", 1);
    }

    public boolean userRequestRecordVideoV2Stop()
    {
        return sendAckCommand("ARDrone3.MediaRecord.VideoV2", 0);
    }

    @Override
    public boolean supportsVideoStreamingControl()
    {
        // Always true for this family, so callers may use enableVideoStreaming.
        return true;
    }

    @Override
    public void enableVideoStreaming(boolean enable)
    {
        // The send result is dropped. isVideoStreamingEnabled reflects the change only after the
        // device's state arrives in the dictionary.
        sendAckCommand("ARDrone3.MediaStreaming.VideoEnable", (byte) (enable ? 1 : 0));
    }

    /** True until the device says its streaming is not enabled (0 enabled, 1 disabled, 2 error). */
    @Override
    public boolean isVideoStreamingEnabled()
    {
        Bundle b = getNotificationDictionary().getBundle("ARDrone3DeviceControllerMediaStreamingStateVideoEnableChangedNotification");
        return (b == null) || (b.getInt("ARDrone3DeviceControllerMediaStreamingStateVideoEnableChangedNotificationEnabledKey") == 0);
    }

    /* Picture settings */

    public boolean userRequestedPictureSettingsPictureFormat(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM type)
    {
        return sendAckCommand("ARDrone3.PictureSettings.PictureFormatSelection", type);
    }

    public boolean userRequestedPictureSettingsWhiteBalance(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM type)
    {
        return sendAckCommand("ARDrone3.PictureSettings.AutoWhiteBalanceSelection", type);
    }

    public boolean userRequestedPictureSettingsExposition(float value)
    {
        return sendAckCommand("ARDrone3.PictureSettings.ExpositionSelection", value);
    }

    public boolean userRequestedPictureSettingsSaturation(float value)
    {
        return sendAckCommand("ARDrone3.PictureSettings.SaturationSelection", value);
    }

    /** @param interval seconds between two pictures */
    public boolean userRequestedPictureSettingsTimelapsePictureFormat(boolean enabled, float interval)
    {
        return sendAckCommand("ARDrone3.PictureSettings.TimelapseSelection", (byte) (enabled ? 1 : 0), interval);
    }

    public boolean userRequestedPictureSettingsVideoAutorecordSelection(boolean enabled, byte massStorageId)
    {
        return sendAckCommand("ARDrone3.PictureSettings.VideoAutorecordSelection", (byte) (enabled ? 1 : 0), massStorageId);
    }

    public boolean userRequestedPictureSettingsVideoStabilizationMode(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOSTABILIZATIONMODE_MODE_ENUM mode)
    {
        return sendAckCommand("ARDrone3.PictureSettings.VideoStabilizationMode", mode);
    }

    public boolean userRequestedPictureSettingsVideoRecordingMode(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEORECORDINGMODE_MODE_ENUM mode)
    {
        return sendAckCommand("ARDrone3.PictureSettings.VideoRecordingMode", mode);
    }

    public boolean userRequestedPictureSettingsVideoFramerate(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOFRAMERATE_FRAMERATE_ENUM framerate)
    {
        return sendAckCommand("ARDrone3.PictureSettings.VideoFramerate", framerate);
    }

    public boolean userRequestedAntiflickeringMode(ARCOMMANDS_ARDRONE3_ANTIFLICKERING_SETMODE_MODE_ENUM mode)
    {
        return sendAckCommand("ARDrone3.Antiflickering.SetMode", mode);
    }

    /** The frequency of the mains where the device flies, for the anti-flickering. */
    public boolean changeElectricFrequency(ARCOMMANDS_ARDRONE3_ANTIFLICKERING_ELECTRICFREQUENCY_FREQUENCY_ENUM frequency)
    {
        return sendAckCommand("ARDrone3.Antiflickering.ElectricFrequency", frequency);
    }

    /* Piloting settings */

    public boolean userRequestedPilotingSettingsMaxAltitude(float current)
    {
        return sendAckCommand("ARDrone3.PilotingSettings.MaxAltitude", current);
    }

    public boolean userRequestedPilotingSettingsMaxTilt(float current)
    {
        return sendAckCommand("ARDrone3.PilotingSettings.MaxTilt", current);
    }

    public boolean userRequestedPilotingSettingsMaxDistance(float value)
    {
        return sendAckCommand("ARDrone3.PilotingSettings.MaxDistance", value);
    }

    public boolean userRequestedPilotingSettingsNoFlyOverMaxDistance(boolean shouldNotFlyOver)
    {
        return sendAckCommand("ARDrone3.PilotingSettings.NoFlyOverMaxDistance", (byte) (shouldNotFlyOver ? 1 : 0));
    }

    public boolean userRequestedPilotingSettingsBankedTurn(boolean enabled)
    {
        return sendAckCommand("ARDrone3.PilotingSettings.BankedTurn", (byte) (enabled ? 1 : 0));
    }

    /** Maximum speed of the pitch and roll rotations, in degrees a second. */
    public boolean userRequestedPilotingSettingsPitchSpeed(float current)
    {
        return sendAckCommand("ARDrone3.SpeedSettings.MaxPitchRollRotationSpeed", current);
    }

    public boolean userRequestedSpeedSettingsMaxVerticalSpeed(float current)
    {
        return sendAckCommand("ARDrone3.SpeedSettings.MaxVerticalSpeed", current);
    }

    public boolean userRequestedSpeedSettingsMaxRotationSpeed(float current)
    {
        return sendAckCommand("ARDrone3.SpeedSettings.MaxRotationSpeed", current);
    }

    public boolean userRequestedSpeedSettingsHullProtection(boolean present)
    {
        return sendAckCommand("ARDrone3.SpeedSettings.HullProtection", (byte) (present ? 1 : 0));
    }

    /* Network settings */

    public boolean userRequestedSettingsNetworkWifiType(ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM type, ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM band, byte channel)
    {
        return sendAckCommand("ARDrone3.NetworkSettings.WifiSelection", type, band, channel);
    }

    /** The scan results come as a list, so the last one is dropped first. */
    public boolean userRequestedSettingsNetworkWifiScan(ARCOMMANDS_ARDRONE3_NETWORK_WIFISCAN_BAND_ENUM band)
    {
        // Clearing before sending keeps this scan's results from mixing with those of an earlier
        // scan.
        cleanNetworkStateWifiScanListChangedNotificationDictionary();
        return sendAckCommand("ARDrone3.Network.WifiScan", band);
    }

    public boolean userRequestedSettingsWifiAuthChannel()
    {
        // The same clearing applies to the authorised channels, which onCommandReceived appends
        // one entry at a time.
        cleanNetworkStateWifiAuthChannelListChangedNotificationDictionary();
        return sendAckCommand("ARDrone3.Network.WifiAuthChannel");
    }

    public void cleanNetworkStateWifiScanListChangedNotificationDictionary()
    {
        removeNotification("ARDrone3DeviceControllerNetworkStateWifiScanListChangedNotification");
    }

    public void cleanNetworkStateWifiAuthChannelListChangedNotificationDictionary()
    {
        removeNotification("ARDrone3DeviceControllerNetworkStateWifiAuthChannelListChangedNotification");
    }

    /** Wi-Fi authorised channels come one by one: they are kept in arrival order. */
    @Override
    protected void onCommandReceived(ARCommandsTable.Entry entry, Object[] args)
    {
        // Matched by project and command name; every other command goes to the parent's default
        // handling.
        if ("ARDrone3".equals(entry.project) && "WifiAuthChannelListChanged".equals(entry.command))
        {
            String name = "ARDrone3DeviceControllerNetworkStateWifiAuthChannelListChangedNotification";
            Bundle channel = new Bundle();
            // Arguments are read by position through Number, so any numeric boxing works. The band
            // is stored as an int, and the channel and the in/out value as bytes, each under the
            // notification name plus its key suffix.
            channel.putInt(name + "BandKey", ((Number) args[0]).intValue());
            channel.putByte(name + "ChannelKey", ((Number) args[1]).byteValue());
            channel.putByte(name + "InOrOutKey", ((Number) args[2]).byteValue());
            // Each channel becomes its own entry under the list's notification name.
            publishListEntry(name, null, channel, false);
        }
        else
        {
            super.onCommandReceived(entry, args);
        }
    }

    /* GPS settings */

    /** The controller's position, which the device may take as its home. */
    public boolean gpsSettingsSendControllerGPS(double latitude, double longitude, double altitude, double horizontalAccuracy, double verticalAccuracy)
    {
        return sendAckCommand("ARDrone3.GPSSettings.SendControllerGPS", latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy);
    }

    public boolean gpsSettingsSetHome(double latitude, double longitude, double altitude)
    {
        return sendAckCommand("ARDrone3.GPSSettings.SetHome", latitude, longitude, altitude);
    }

    public boolean gpsSettingsSendHomeType(ARCOMMANDS_ARDRONE3_GPSSETTINGS_HOMETYPE_TYPE_ENUM type)
    {
        return sendAckCommand("ARDrone3.GPSSettings.HomeType", type);
    }

    /** @param delay seconds the device waits before flying home once the link is lost */
    public boolean gpsSettingsSendReturnHomeDelay(short delay)
    {
        // The delay goes as a short, so it must fit in -32768..32767 seconds.
        return sendAckCommand("ARDrone3.GPSSettings.ReturnHomeDelay", delay);
    }

    /* Professional features */

    /**
     * The features the device reported ("ARDrone3DeviceControllerProStateFeaturesNotification"),
     * 0 when it reported none.
     */
    public long getProFeaturesSet()
    {
        Bundle b = getNotificationDictionary().getBundle("ARDrone3DeviceControllerProStateFeaturesNotification");
        // A missing bundle gives 0, so hasProFeature then returns false for every feature.
        return (b != null) ? b.getLong("ARDrone3DeviceControllerProStateFeaturesNotificationFeaturesKey") : 0;
    }

    public boolean hasProFeature(PROFeature feature)
    {
        // Reads the dictionary on each call. The static form tests several features against one
        // snapshot.
        return hasProFeature(feature, getProFeaturesSet());
    }

    public static boolean hasProFeature(PROFeature feature, long featuresSet)
    {
        // A null feature is never present. Example: set 1 with FEATURE_NO_SK_HUD gives 1 & 1 = 1,
        // so true; set 2 gives 2 & 1 = 0, so false.
        return (feature != null) && ((featuresSet & feature.mask()) != 0);
    }
}
