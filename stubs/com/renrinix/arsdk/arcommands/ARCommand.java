// Stand-in for the SDK's ARCommand: one command as bytes in an ARNativeData (layout in
// ARCommandsTable), the set...() encoders this app calls, the static listener slots, and decode(),
// which reads a received command and calls the listener registered for it.
package com.renrinix.arsdk.arcommands;

import com.renrinix.arsdk.arsal.ARNativeData;
import com.renrinix.arsdk.arsal.ARSALPrint;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ARCommand extends ARNativeData
{
    private static final String TAG = ARCommand.class.getSimpleName();
    private static final Map<String, Object> LISTENERS = new ConcurrentHashMap<String, Object>();

    public ARCommand()
    {
        super();
    }

    public ARCommand(int capacity)
    {
        super(capacity);
    }

    /**
     * Encodes the command named "Project.Class.Command" (see ARCommandsTable) with its arguments;
     * an enum argument may be given as its enum constant or as its int value.
     */
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setCommand(String name, Object... args)
    {
        ARCommandsTable.Entry entry = ARCommandsTable.get(name);
        byte[] bytes = (entry == null || data == null) ? null : ARCommandsTable.encode(entry, args);
        if (bytes == null)
        {
            return ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_ERROR;
        }
        ensureCapacityIsAtLeast(bytes.length);
        System.arraycopy(bytes, 0, data, 0, bytes.length);
        used = bytes.length;
        return ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
    }

    /** The table entry of the command held, or null when the bytes hold no known command. */
    public ARCommandsTable.Entry getCommandEntry()
    {
        return ARCommandsTable.entryOf(data, used);
    }

    /** The arguments of the command held (enums as their int value), or null. */
    public Object[] getCommandArguments()
    {
        ARCommandsTable.Entry entry = getCommandEntry();
        return (entry == null) ? null : ARCommandsTable.decodeArgs(entry, data, used);
    }

    /** Calls the listener registered for the command held, if any. */
    public void decode()
    {
        // This stub's decode() returns nothing: a buffer that holds no command it knows is only
        // logged and dropped. The SDK's decode() instead returns an ARCOMMANDS_DECODER_ERROR_ENUM
        // that reports the failure to the caller.
        ARCommandsTable.Entry entry = getCommandEntry();
        Object[] args = (entry == null) ? null : ARCommandsTable.decodeArgs(entry, data, used);
        if (args == null)
        {
            ARSALPrint.w(TAG, "decode: no known command in " + used + " bytes");
            return;
        }
        Object listener = LISTENERS.get(entry.project + entry.className + entry.command);
        if (listener != null)
        {
            call(listener, entry, args);
        }
    }

    private static void call(Object listener, ARCommandsTable.Entry entry, Object[] args)
    {
        try
        {
            // The stub finds the listener's method by reflection and takes the first public method
            // of the interface named after the command. It then converts each decoded argument to
            // that method's parameter type. The SDK calls the listener method directly instead. A
            // listener interface with more than one public method therefore gets an unspecified
            // one of them here.
            Method method = Class.forName(ARCommand.class.getName() + entry.project + entry.className + entry.command + "Listener").getMethods()[0];
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++)
            {
                values[i] = convert(args[i], types[i]);
            }
            method.invoke(listener, values);
        }
        catch (InvocationTargetException ex)
        {
            if (ex.getCause() instanceof RuntimeException)
            {
                throw (RuntimeException) ex.getCause();
            }
            throw new IllegalStateException(ex.getCause());
        }
        catch (ReflectiveOperationException ex)
        {
            ARSALPrint.e(TAG, "no listener method for " + entry.name + ": " + ex);
        }
    }

    private static Object convert(Object value, Class<?> type) throws ReflectiveOperationException
    {
        if (type.isEnum())
        {
            return type.getMethod("getFromValue", int.class).invoke(null, value);
        }
        if (!(value instanceof Number))
        {
            return value;
        }
        Number n = (Number) value;
        if (type == byte.class)
        {
            return n.byteValue();
        }
        if (type == short.class)
        {
            return n.shortValue();
        }
        if (type == int.class)
        {
            return n.intValue();
        }
        if (type == long.class)
        {
            return n.longValue();
        }
        return (type == float.class) ? (Object) n.floatValue() : (Object) n.doubleValue();
    }

    private static void listen(String command, Object listener)
    {
        if (listener == null)
        {
            LISTENERS.remove(command);
        }
        else
        {
            LISTENERS.put(command, listener);
        }
    }

    // The encoders the app calls, one per command.
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoAnimationsJump(ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_JUMP_TYPE_ENUM type) { return setCommand("JumpingSumoAnimationsJump", type); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoAnimationsJumpCancel() { return setCommand("JumpingSumoAnimationsJumpCancel"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoAnimationsJumpLoad() { return setCommand("JumpingSumoAnimationsJumpLoad"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoAnimationsJumpStop() { return setCommand("JumpingSumoAnimationsJumpStop"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoAnimationsSimpleAnimation(ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ENUM id) { return setCommand("JumpingSumoAnimationsSimpleAnimation", id); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoAudioSettingsMasterVolume(byte volume) { return setCommand("JumpingSumoAudioSettingsMasterVolume", volume); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoAudioSettingsTheme(ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_ENUM theme) { return setCommand("JumpingSumoAudioSettingsTheme", theme); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoMediaRecordPicture(byte mass_storage_id) { return setCommand("JumpingSumoMediaRecordPicture", mass_storage_id); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoMediaRecordPictureV2() { return setCommand("JumpingSumoMediaRecordPictureV2"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoMediaRecordVideo(ARCOMMANDS_JUMPINGSUMO_MEDIARECORD_VIDEO_RECORD_ENUM record, byte mass_storage_id) { return setCommand("JumpingSumoMediaRecordVideo", record, mass_storage_id); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoMediaRecordVideoV2(ARCOMMANDS_JUMPINGSUMO_MEDIARECORD_VIDEOV2_RECORD_ENUM record) { return setCommand("JumpingSumoMediaRecordVideoV2", record); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoMediaStreamingVideoEnable(byte enable) { return setCommand("JumpingSumoMediaStreamingVideoEnable", enable); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoNetworkSettingsWifiSelection(ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM type, ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM band, byte channel) { return setCommand("JumpingSumoNetworkSettingsWifiSelection", type, band, channel); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoNetworkWifiAuthChannel() { return setCommand("JumpingSumoNetworkWifiAuthChannel"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoNetworkWifiScan(ARCOMMANDS_JUMPINGSUMO_NETWORK_WIFISCAN_BAND_ENUM band) { return setCommand("JumpingSumoNetworkWifiScan", band); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoPilotingAddCapOffset(float offset) { return setCommand("JumpingSumoPilotingAddCapOffset", offset); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoPilotingPCMD(byte flag, byte speed, byte turn) { return setCommand("JumpingSumoPilotingPCMD", flag, speed, turn); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoPilotingPosture(ARCOMMANDS_JUMPINGSUMO_PILOTING_POSTURE_TYPE_ENUM type) { return setCommand("JumpingSumoPilotingPosture", type); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoRoadPlanAllScriptsMetadata() { return setCommand("JumpingSumoRoadPlanAllScriptsMetadata"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoRoadPlanPlayScript(String uuid) { return setCommand("JumpingSumoRoadPlanPlayScript", uuid); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoRoadPlanScriptDelete(String uuid) { return setCommand("JumpingSumoRoadPlanScriptDelete", uuid); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoRoadPlanScriptUploaded(String uuid, String md5Hash) { return setCommand("JumpingSumoRoadPlanScriptUploaded", uuid, md5Hash); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoSpeedSettingsOutdoor(byte outdoor) { return setCommand("JumpingSumoSpeedSettingsOutdoor", outdoor); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setJumpingSumoVideoSettingsAutorecord(byte enabled) { return setCommand("JumpingSumoVideoSettingsAutorecord", enabled); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDroneAnimationsCap(short offset) { return setCommand("MiniDroneAnimationsCap", offset); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDroneAnimationsFlip(ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM direction) { return setCommand("MiniDroneAnimationsFlip", direction); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDroneConfigurationControllerName(String name) { return setCommand("MiniDroneConfigurationControllerName", name); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDroneConfigurationControllerType(String type) { return setCommand("MiniDroneConfigurationControllerType", type); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDroneGPSControllerLatitudeForRun(double latitude) { return setCommand("MiniDroneGPSControllerLatitudeForRun", latitude); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDroneGPSControllerLongitudeForRun(double longitude) { return setCommand("MiniDroneGPSControllerLongitudeForRun", longitude); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDroneMediaRecordPicture(byte mass_storage_id) { return setCommand("MiniDroneMediaRecordPicture", mass_storage_id); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDroneMediaRecordPictureV2() { return setCommand("MiniDroneMediaRecordPictureV2"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDronePilotingAutoTakeOffMode(byte state) { return setCommand("MiniDronePilotingAutoTakeOffMode", state); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDronePilotingEmergency() { return setCommand("MiniDronePilotingEmergency"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDronePilotingFlatTrim() { return setCommand("MiniDronePilotingFlatTrim"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDronePilotingLanding() { return setCommand("MiniDronePilotingLanding"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDronePilotingPCMD(byte flag, byte roll, byte pitch, byte yaw, byte gaz, int timestamp) { return setCommand("MiniDronePilotingPCMD", flag, roll, pitch, yaw, gaz, timestamp); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDronePilotingSettingsMaxAltitude(float current) { return setCommand("MiniDronePilotingSettingsMaxAltitude", current); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDronePilotingSettingsMaxTilt(float current) { return setCommand("MiniDronePilotingSettingsMaxTilt", current); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDronePilotingTakeOff() { return setCommand("MiniDronePilotingTakeOff"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDroneSettingsCutOutMode(byte enable) { return setCommand("MiniDroneSettingsCutOutMode", enable); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDroneSpeedSettingsMaxHorizontalSpeed(float current) { return setCommand("MiniDroneSpeedSettingsMaxHorizontalSpeed", current); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDroneSpeedSettingsMaxRotationSpeed(float current) { return setCommand("MiniDroneSpeedSettingsMaxRotationSpeed", current); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDroneSpeedSettingsMaxVerticalSpeed(float current) { return setCommand("MiniDroneSpeedSettingsMaxVerticalSpeed", current); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setMiniDroneSpeedSettingsWheels(byte present) { return setCommand("MiniDroneSpeedSettingsWheels", present); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAccessPointSettingsAccessPointChannel(byte channel) { return setCommand("SkyControllerAccessPointSettingsAccessPointChannel", channel); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAccessPointSettingsAccessPointSSID(String ssid) { return setCommand("SkyControllerAccessPointSettingsAccessPointSSID", ssid); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAccessPointSettingsStateAccessPointChannelChanged(byte channel) { return setCommand("SkyControllerAccessPointSettingsStateAccessPointChannelChanged", channel); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAccessPointSettingsStateAccessPointSSIDChanged(String ssid) { return setCommand("SkyControllerAccessPointSettingsStateAccessPointSSIDChanged", ssid); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAccessPointSettingsStateWifiSelectionChanged(ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM type, ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM band, byte channel) { return setCommand("SkyControllerAccessPointSettingsStateWifiSelectionChanged", type, band, channel); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAccessPointSettingsWifiSelection(ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_TYPE_ENUM type, ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_BAND_ENUM band, byte channel) { return setCommand("SkyControllerAccessPointSettingsWifiSelection", type, band, channel); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAxisFiltersDefaultAxisFilters() { return setCommand("SkyControllerAxisFiltersDefaultAxisFilters"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAxisFiltersGetCurrentAxisFilters() { return setCommand("SkyControllerAxisFiltersGetCurrentAxisFilters"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAxisFiltersGetPresetAxisFilters() { return setCommand("SkyControllerAxisFiltersGetPresetAxisFilters"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAxisFiltersSetAxisFilter(int axis_id, String filter_uid_or_builder) { return setCommand("SkyControllerAxisFiltersSetAxisFilter", axis_id, filter_uid_or_builder); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAxisFiltersStateAllCurrentFiltersSent() { return setCommand("SkyControllerAxisFiltersStateAllCurrentFiltersSent"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAxisFiltersStateAllPresetFiltersSent() { return setCommand("SkyControllerAxisFiltersStateAllPresetFiltersSent"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAxisFiltersStateCurrentAxisFilters(int axis_id, String filter_uid_or_builder) { return setCommand("SkyControllerAxisFiltersStateCurrentAxisFilters", axis_id, filter_uid_or_builder); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAxisFiltersStatePresetAxisFilters(String filter_uid, String name) { return setCommand("SkyControllerAxisFiltersStatePresetAxisFilters", filter_uid, name); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAxisMappingsDefaultAxisMapping() { return setCommand("SkyControllerAxisMappingsDefaultAxisMapping"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAxisMappingsGetAvailableAxisMappings() { return setCommand("SkyControllerAxisMappingsGetAvailableAxisMappings"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAxisMappingsGetCurrentAxisMappings() { return setCommand("SkyControllerAxisMappingsGetCurrentAxisMappings"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAxisMappingsSetAxisMapping(int axis_id, String mapping_uid) { return setCommand("SkyControllerAxisMappingsSetAxisMapping", axis_id, mapping_uid); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAxisMappingsStateAllAvailableAxisMappingsSent() { return setCommand("SkyControllerAxisMappingsStateAllAvailableAxisMappingsSent"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAxisMappingsStateAllCurrentAxisMappingsSent() { return setCommand("SkyControllerAxisMappingsStateAllCurrentAxisMappingsSent"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAxisMappingsStateAvailableAxisMappings(String mapping_uid, String name) { return setCommand("SkyControllerAxisMappingsStateAvailableAxisMappings", mapping_uid, name); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerAxisMappingsStateCurrentAxisMappings(int axis_id, String mapping_uid) { return setCommand("SkyControllerAxisMappingsStateCurrentAxisMappings", axis_id, mapping_uid); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerButtonEventsSettings() { return setCommand("SkyControllerButtonEventsSettings"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerButtonMappingsDefaultButtonMapping() { return setCommand("SkyControllerButtonMappingsDefaultButtonMapping"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerButtonMappingsGetAvailableButtonMappings() { return setCommand("SkyControllerButtonMappingsGetAvailableButtonMappings"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerButtonMappingsGetCurrentButtonMappings() { return setCommand("SkyControllerButtonMappingsGetCurrentButtonMappings"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerButtonMappingsSetButtonMapping(int key_id, String mapping_uid) { return setCommand("SkyControllerButtonMappingsSetButtonMapping", key_id, mapping_uid); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerButtonMappingsStateAllAvailableButtonsMappingsSent() { return setCommand("SkyControllerButtonMappingsStateAllAvailableButtonsMappingsSent"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerButtonMappingsStateAllCurrentButtonMappingsSent() { return setCommand("SkyControllerButtonMappingsStateAllCurrentButtonMappingsSent"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerButtonMappingsStateAvailableButtonMappings(String mapping_uid, String name) { return setCommand("SkyControllerButtonMappingsStateAvailableButtonMappings", mapping_uid, name); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerButtonMappingsStateCurrentButtonMappings(int key_id, String mapping_uid) { return setCommand("SkyControllerButtonMappingsStateCurrentButtonMappings", key_id, mapping_uid); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerCalibrationEnableMagnetoCalibrationQualityUpdates(byte enable) { return setCommand("SkyControllerCalibrationEnableMagnetoCalibrationQualityUpdates", enable); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerCalibrationStateMagnetoCalibrationQualityUpdatesState(byte enabled) { return setCommand("SkyControllerCalibrationStateMagnetoCalibrationQualityUpdatesState", enabled); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerCalibrationStateMagnetoCalibrationState(ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM status, byte X_Quality, byte Y_Quality, byte Z_Quality) { return setCommand("SkyControllerCalibrationStateMagnetoCalibrationState", status, X_Quality, Y_Quality, Z_Quality); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerCameraResetOrientation() { return setCommand("SkyControllerCameraResetOrientation"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerCoPilotingSetPilotingSource(ARCOMMANDS_SKYCONTROLLER_COPILOTING_SETPILOTINGSOURCE_SOURCE_ENUM source) { return setCommand("SkyControllerCoPilotingSetPilotingSource", source); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerCoPilotingStatePilotingSource(ARCOMMANDS_SKYCONTROLLER_COPILOTINGSTATE_PILOTINGSOURCE_SOURCE_ENUM source) { return setCommand("SkyControllerCoPilotingStatePilotingSource", source); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerCommonAllStates() { return setCommand("SkyControllerCommonAllStates"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerCommonStateAllStatesChanged() { return setCommand("SkyControllerCommonStateAllStatesChanged"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerDeviceConnectToDevice(String deviceName) { return setCommand("SkyControllerDeviceConnectToDevice", deviceName); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerDeviceRequestCurrentDevice() { return setCommand("SkyControllerDeviceRequestCurrentDevice"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerDeviceRequestDeviceList() { return setCommand("SkyControllerDeviceRequestDeviceList"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerDeviceStateConnexionChanged(ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM status, String deviceName, short deviceProductID) { return setCommand("SkyControllerDeviceStateConnexionChanged", status, deviceName, deviceProductID); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerDeviceStateDeviceList(String name) { return setCommand("SkyControllerDeviceStateDeviceList", name); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerGamepadInfosGetGamepadControls() { return setCommand("SkyControllerGamepadInfosGetGamepadControls"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerGamepadInfosStateAllGamepadControlsSent() { return setCommand("SkyControllerGamepadInfosStateAllGamepadControlsSent"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerGamepadInfosStateGamepadControl(ARCOMMANDS_SKYCONTROLLER_GAMEPADINFOSSTATE_GAMEPADCONTROL_TYPE_ENUM type, int id, String name) { return setCommand("SkyControllerGamepadInfosStateGamepadControl", type, id, name); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerSettingsAllSettings() { return setCommand("SkyControllerSettingsAllSettings"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerSettingsReset() { return setCommand("SkyControllerSettingsReset"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerSettingsStateAllSettingsChanged() { return setCommand("SkyControllerSettingsStateAllSettingsChanged"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerSettingsStateProductSerialChanged(String serialNumber) { return setCommand("SkyControllerSettingsStateProductSerialChanged", serialNumber); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerSettingsStateProductVariantChanged(ARCOMMANDS_SKYCONTROLLER_SETTINGSSTATE_PRODUCTVARIANTCHANGED_VARIANT_ENUM variant) { return setCommand("SkyControllerSettingsStateProductVariantChanged", variant); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerSkyControllerStateBatteryChanged(byte percent) { return setCommand("SkyControllerSkyControllerStateBatteryChanged", percent); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerSkyControllerStateGpsFixChanged(byte fixed) { return setCommand("SkyControllerSkyControllerStateGpsFixChanged", fixed); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerSkyControllerStateGpsPositionChanged(double latitude, double longitude, double altitude, float heading) { return setCommand("SkyControllerSkyControllerStateGpsPositionChanged", latitude, longitude, altitude, heading); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerWifiConnectToWifi(String bssid, String ssid, String passphrase) { return setCommand("SkyControllerWifiConnectToWifi", bssid, ssid, passphrase); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerWifiForgetWifi(String ssid) { return setCommand("SkyControllerWifiForgetWifi", ssid); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerWifiRequestCurrentWifi() { return setCommand("SkyControllerWifiRequestCurrentWifi"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerWifiRequestWifiList() { return setCommand("SkyControllerWifiRequestWifiList"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerWifiStateAllWifiAuthChannelChanged() { return setCommand("SkyControllerWifiStateAllWifiAuthChannelChanged"); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerWifiStateConnexionChanged(String ssid, ARCOMMANDS_SKYCONTROLLER_WIFISTATE_CONNEXIONCHANGED_STATUS_ENUM status) { return setCommand("SkyControllerWifiStateConnexionChanged", ssid, status); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerWifiStateWifiAuthChannelListChanged(ARCOMMANDS_SKYCONTROLLER_WIFISTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM band, byte channel, byte in_or_out) { return setCommand("SkyControllerWifiStateWifiAuthChannelListChanged", band, channel, in_or_out); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerWifiStateWifiList(String bssid, String ssid, byte secured, byte saved, int rssi, int frequency) { return setCommand("SkyControllerWifiStateWifiList", bssid, ssid, secured, saved, rssi, frequency); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerWifiStateWifiSignalChanged(byte level) { return setCommand("SkyControllerWifiStateWifiSignalChanged", level); }
    public ARCOMMANDS_GENERATOR_ERROR_ENUM setSkyControllerWifiWifiAuthChannel() { return setCommand("SkyControllerWifiWifiAuthChannel"); }

    // The listener slots, one per command the app listens to.
    public static void setCommonSettingsCountryListener(ARCommandCommonSettingsCountryListener listener) { listen("CommonSettingsCountry", listener); }
    public static void setJumpingSumoAnimationsStateJumpLoadChangedListener(ARCommandJumpingSumoAnimationsStateJumpLoadChangedListener listener) { listen("JumpingSumoAnimationsStateJumpLoadChanged", listener); }
    public static void setJumpingSumoAnimationsStateJumpMotorProblemChangedListener(ARCommandJumpingSumoAnimationsStateJumpMotorProblemChangedListener listener) { listen("JumpingSumoAnimationsStateJumpMotorProblemChanged", listener); }
    public static void setJumpingSumoAnimationsStateJumpTypeChangedListener(ARCommandJumpingSumoAnimationsStateJumpTypeChangedListener listener) { listen("JumpingSumoAnimationsStateJumpTypeChanged", listener); }
    public static void setJumpingSumoAudioSettingsStateMasterVolumeChangedListener(ARCommandJumpingSumoAudioSettingsStateMasterVolumeChangedListener listener) { listen("JumpingSumoAudioSettingsStateMasterVolumeChanged", listener); }
    public static void setJumpingSumoAudioSettingsStateThemeChangedListener(ARCommandJumpingSumoAudioSettingsStateThemeChangedListener listener) { listen("JumpingSumoAudioSettingsStateThemeChanged", listener); }
    public static void setJumpingSumoMediaRecordEventPictureEventChangedListener(ARCommandJumpingSumoMediaRecordEventPictureEventChangedListener listener) { listen("JumpingSumoMediaRecordEventPictureEventChanged", listener); }
    public static void setJumpingSumoMediaRecordEventVideoEventChangedListener(ARCommandJumpingSumoMediaRecordEventVideoEventChangedListener listener) { listen("JumpingSumoMediaRecordEventVideoEventChanged", listener); }
    public static void setJumpingSumoMediaRecordStatePictureStateChangedListener(ARCommandJumpingSumoMediaRecordStatePictureStateChangedListener listener) { listen("JumpingSumoMediaRecordStatePictureStateChanged", listener); }
    public static void setJumpingSumoMediaRecordStatePictureStateChangedV2Listener(ARCommandJumpingSumoMediaRecordStatePictureStateChangedV2Listener listener) { listen("JumpingSumoMediaRecordStatePictureStateChangedV2", listener); }
    public static void setJumpingSumoMediaRecordStateVideoStateChangedListener(ARCommandJumpingSumoMediaRecordStateVideoStateChangedListener listener) { listen("JumpingSumoMediaRecordStateVideoStateChanged", listener); }
    public static void setJumpingSumoMediaRecordStateVideoStateChangedV2Listener(ARCommandJumpingSumoMediaRecordStateVideoStateChangedV2Listener listener) { listen("JumpingSumoMediaRecordStateVideoStateChangedV2", listener); }
    public static void setJumpingSumoMediaStreamingStateVideoEnableChangedListener(ARCommandJumpingSumoMediaStreamingStateVideoEnableChangedListener listener) { listen("JumpingSumoMediaStreamingStateVideoEnableChanged", listener); }
    public static void setJumpingSumoNetworkSettingsStateWifiSelectionChangedListener(ARCommandJumpingSumoNetworkSettingsStateWifiSelectionChangedListener listener) { listen("JumpingSumoNetworkSettingsStateWifiSelectionChanged", listener); }
    public static void setJumpingSumoNetworkStateAllWifiAuthChannelChangedListener(ARCommandJumpingSumoNetworkStateAllWifiAuthChannelChangedListener listener) { listen("JumpingSumoNetworkStateAllWifiAuthChannelChanged", listener); }
    public static void setJumpingSumoNetworkStateAllWifiScanChangedListener(ARCommandJumpingSumoNetworkStateAllWifiScanChangedListener listener) { listen("JumpingSumoNetworkStateAllWifiScanChanged", listener); }
    public static void setJumpingSumoNetworkStateLinkQualityChangedListener(ARCommandJumpingSumoNetworkStateLinkQualityChangedListener listener) { listen("JumpingSumoNetworkStateLinkQualityChanged", listener); }
    public static void setJumpingSumoNetworkStateWifiAuthChannelListChangedListener(ARCommandJumpingSumoNetworkStateWifiAuthChannelListChangedListener listener) { listen("JumpingSumoNetworkStateWifiAuthChannelListChanged", listener); }
    public static void setJumpingSumoNetworkStateWifiScanListChangedListener(ARCommandJumpingSumoNetworkStateWifiScanListChangedListener listener) { listen("JumpingSumoNetworkStateWifiScanListChanged", listener); }
    public static void setJumpingSumoPilotingStateAlertStateChangedListener(ARCommandJumpingSumoPilotingStateAlertStateChangedListener listener) { listen("JumpingSumoPilotingStateAlertStateChanged", listener); }
    public static void setJumpingSumoPilotingStatePostureChangedListener(ARCommandJumpingSumoPilotingStatePostureChangedListener listener) { listen("JumpingSumoPilotingStatePostureChanged", listener); }
    public static void setJumpingSumoPilotingStateSpeedChangedListener(ARCommandJumpingSumoPilotingStateSpeedChangedListener listener) { listen("JumpingSumoPilotingStateSpeedChanged", listener); }
    public static void setJumpingSumoRoadPlanStateAllScriptsMetadataChangedListener(ARCommandJumpingSumoRoadPlanStateAllScriptsMetadataChangedListener listener) { listen("JumpingSumoRoadPlanStateAllScriptsMetadataChanged", listener); }
    public static void setJumpingSumoRoadPlanStatePlayScriptChangedListener(ARCommandJumpingSumoRoadPlanStatePlayScriptChangedListener listener) { listen("JumpingSumoRoadPlanStatePlayScriptChanged", listener); }
    public static void setJumpingSumoRoadPlanStateScriptDeleteChangedListener(ARCommandJumpingSumoRoadPlanStateScriptDeleteChangedListener listener) { listen("JumpingSumoRoadPlanStateScriptDeleteChanged", listener); }
    public static void setJumpingSumoRoadPlanStateScriptMetadataListChangedListener(ARCommandJumpingSumoRoadPlanStateScriptMetadataListChangedListener listener) { listen("JumpingSumoRoadPlanStateScriptMetadataListChanged", listener); }
    public static void setJumpingSumoRoadPlanStateScriptUploadChangedListener(ARCommandJumpingSumoRoadPlanStateScriptUploadChangedListener listener) { listen("JumpingSumoRoadPlanStateScriptUploadChanged", listener); }
    public static void setJumpingSumoSettingsStateProductGPSVersionChangedListener(ARCommandJumpingSumoSettingsStateProductGPSVersionChangedListener listener) { listen("JumpingSumoSettingsStateProductGPSVersionChanged", listener); }
    public static void setJumpingSumoSpeedSettingsStateOutdoorChangedListener(ARCommandJumpingSumoSpeedSettingsStateOutdoorChangedListener listener) { listen("JumpingSumoSpeedSettingsStateOutdoorChanged", listener); }
    public static void setJumpingSumoVideoSettingsStateAutorecordChangedListener(ARCommandJumpingSumoVideoSettingsStateAutorecordChangedListener listener) { listen("JumpingSumoVideoSettingsStateAutorecordChanged", listener); }
    public static void setMiniDroneFloodControlStateFloodControlChangedListener(ARCommandMiniDroneFloodControlStateFloodControlChangedListener listener) { listen("MiniDroneFloodControlStateFloodControlChanged", listener); }
    public static void setMiniDroneMediaRecordEventPictureEventChangedListener(ARCommandMiniDroneMediaRecordEventPictureEventChangedListener listener) { listen("MiniDroneMediaRecordEventPictureEventChanged", listener); }
    public static void setMiniDroneMediaRecordStatePictureStateChangedListener(ARCommandMiniDroneMediaRecordStatePictureStateChangedListener listener) { listen("MiniDroneMediaRecordStatePictureStateChanged", listener); }
    public static void setMiniDroneMediaRecordStatePictureStateChangedV2Listener(ARCommandMiniDroneMediaRecordStatePictureStateChangedV2Listener listener) { listen("MiniDroneMediaRecordStatePictureStateChangedV2", listener); }
    public static void setMiniDronePilotingSettingsStateMaxAltitudeChangedListener(ARCommandMiniDronePilotingSettingsStateMaxAltitudeChangedListener listener) { listen("MiniDronePilotingSettingsStateMaxAltitudeChanged", listener); }
    public static void setMiniDronePilotingSettingsStateMaxTiltChangedListener(ARCommandMiniDronePilotingSettingsStateMaxTiltChangedListener listener) { listen("MiniDronePilotingSettingsStateMaxTiltChanged", listener); }
    public static void setMiniDronePilotingStateAlertStateChangedListener(ARCommandMiniDronePilotingStateAlertStateChangedListener listener) { listen("MiniDronePilotingStateAlertStateChanged", listener); }
    public static void setMiniDronePilotingStateAutoTakeOffModeChangedListener(ARCommandMiniDronePilotingStateAutoTakeOffModeChangedListener listener) { listen("MiniDronePilotingStateAutoTakeOffModeChanged", listener); }
    public static void setMiniDronePilotingStateFlatTrimChangedListener(ARCommandMiniDronePilotingStateFlatTrimChangedListener listener) { listen("MiniDronePilotingStateFlatTrimChanged", listener); }
    public static void setMiniDronePilotingStateFlyingStateChangedListener(ARCommandMiniDronePilotingStateFlyingStateChangedListener listener) { listen("MiniDronePilotingStateFlyingStateChanged", listener); }
    public static void setMiniDroneSettingsStateCutOutModeChangedListener(ARCommandMiniDroneSettingsStateCutOutModeChangedListener listener) { listen("MiniDroneSettingsStateCutOutModeChanged", listener); }
    public static void setMiniDroneSettingsStateProductInertialVersionChangedListener(ARCommandMiniDroneSettingsStateProductInertialVersionChangedListener listener) { listen("MiniDroneSettingsStateProductInertialVersionChanged", listener); }
    public static void setMiniDroneSettingsStateProductMotorsVersionChangedListener(ARCommandMiniDroneSettingsStateProductMotorsVersionChangedListener listener) { listen("MiniDroneSettingsStateProductMotorsVersionChanged", listener); }
    public static void setMiniDroneSpeedSettingsStateMaxHorizontalSpeedChangedListener(ARCommandMiniDroneSpeedSettingsStateMaxHorizontalSpeedChangedListener listener) { listen("MiniDroneSpeedSettingsStateMaxHorizontalSpeedChanged", listener); }
    public static void setMiniDroneSpeedSettingsStateMaxRotationSpeedChangedListener(ARCommandMiniDroneSpeedSettingsStateMaxRotationSpeedChangedListener listener) { listen("MiniDroneSpeedSettingsStateMaxRotationSpeedChanged", listener); }
    public static void setMiniDroneSpeedSettingsStateMaxVerticalSpeedChangedListener(ARCommandMiniDroneSpeedSettingsStateMaxVerticalSpeedChangedListener listener) { listen("MiniDroneSpeedSettingsStateMaxVerticalSpeedChanged", listener); }
    public static void setMiniDroneSpeedSettingsStateWheelsChangedListener(ARCommandMiniDroneSpeedSettingsStateWheelsChangedListener listener) { listen("MiniDroneSpeedSettingsStateWheelsChanged", listener); }
    public static void setSkyControllerAccessPointSettingsAccessPointChannelListener(ARCommandSkyControllerAccessPointSettingsAccessPointChannelListener listener) { listen("SkyControllerAccessPointSettingsAccessPointChannel", listener); }
    public static void setSkyControllerAccessPointSettingsAccessPointSSIDListener(ARCommandSkyControllerAccessPointSettingsAccessPointSSIDListener listener) { listen("SkyControllerAccessPointSettingsAccessPointSSID", listener); }
    public static void setSkyControllerAccessPointSettingsStateAccessPointChannelChangedListener(ARCommandSkyControllerAccessPointSettingsStateAccessPointChannelChangedListener listener) { listen("SkyControllerAccessPointSettingsStateAccessPointChannelChanged", listener); }
    public static void setSkyControllerAccessPointSettingsStateAccessPointSSIDChangedListener(ARCommandSkyControllerAccessPointSettingsStateAccessPointSSIDChangedListener listener) { listen("SkyControllerAccessPointSettingsStateAccessPointSSIDChanged", listener); }
    public static void setSkyControllerAccessPointSettingsStateWifiSelectionChangedListener(ARCommandSkyControllerAccessPointSettingsStateWifiSelectionChangedListener listener) { listen("SkyControllerAccessPointSettingsStateWifiSelectionChanged", listener); }
    public static void setSkyControllerAccessPointSettingsWifiSelectionListener(ARCommandSkyControllerAccessPointSettingsWifiSelectionListener listener) { listen("SkyControllerAccessPointSettingsWifiSelection", listener); }
    public static void setSkyControllerAxisFiltersDefaultAxisFiltersListener(ARCommandSkyControllerAxisFiltersDefaultAxisFiltersListener listener) { listen("SkyControllerAxisFiltersDefaultAxisFilters", listener); }
    public static void setSkyControllerAxisFiltersGetCurrentAxisFiltersListener(ARCommandSkyControllerAxisFiltersGetCurrentAxisFiltersListener listener) { listen("SkyControllerAxisFiltersGetCurrentAxisFilters", listener); }
    public static void setSkyControllerAxisFiltersGetPresetAxisFiltersListener(ARCommandSkyControllerAxisFiltersGetPresetAxisFiltersListener listener) { listen("SkyControllerAxisFiltersGetPresetAxisFilters", listener); }
    public static void setSkyControllerAxisFiltersSetAxisFilterListener(ARCommandSkyControllerAxisFiltersSetAxisFilterListener listener) { listen("SkyControllerAxisFiltersSetAxisFilter", listener); }
    public static void setSkyControllerAxisFiltersStateAllCurrentFiltersSentListener(ARCommandSkyControllerAxisFiltersStateAllCurrentFiltersSentListener listener) { listen("SkyControllerAxisFiltersStateAllCurrentFiltersSent", listener); }
    public static void setSkyControllerAxisFiltersStateAllPresetFiltersSentListener(ARCommandSkyControllerAxisFiltersStateAllPresetFiltersSentListener listener) { listen("SkyControllerAxisFiltersStateAllPresetFiltersSent", listener); }
    public static void setSkyControllerAxisFiltersStateCurrentAxisFiltersListener(ARCommandSkyControllerAxisFiltersStateCurrentAxisFiltersListener listener) { listen("SkyControllerAxisFiltersStateCurrentAxisFilters", listener); }
    public static void setSkyControllerAxisFiltersStatePresetAxisFiltersListener(ARCommandSkyControllerAxisFiltersStatePresetAxisFiltersListener listener) { listen("SkyControllerAxisFiltersStatePresetAxisFilters", listener); }
    public static void setSkyControllerAxisMappingsDefaultAxisMappingListener(ARCommandSkyControllerAxisMappingsDefaultAxisMappingListener listener) { listen("SkyControllerAxisMappingsDefaultAxisMapping", listener); }
    public static void setSkyControllerAxisMappingsGetAvailableAxisMappingsListener(ARCommandSkyControllerAxisMappingsGetAvailableAxisMappingsListener listener) { listen("SkyControllerAxisMappingsGetAvailableAxisMappings", listener); }
    public static void setSkyControllerAxisMappingsGetCurrentAxisMappingsListener(ARCommandSkyControllerAxisMappingsGetCurrentAxisMappingsListener listener) { listen("SkyControllerAxisMappingsGetCurrentAxisMappings", listener); }
    public static void setSkyControllerAxisMappingsSetAxisMappingListener(ARCommandSkyControllerAxisMappingsSetAxisMappingListener listener) { listen("SkyControllerAxisMappingsSetAxisMapping", listener); }
    public static void setSkyControllerAxisMappingsStateAllAvailableAxisMappingsSentListener(ARCommandSkyControllerAxisMappingsStateAllAvailableAxisMappingsSentListener listener) { listen("SkyControllerAxisMappingsStateAllAvailableAxisMappingsSent", listener); }
    public static void setSkyControllerAxisMappingsStateAllCurrentAxisMappingsSentListener(ARCommandSkyControllerAxisMappingsStateAllCurrentAxisMappingsSentListener listener) { listen("SkyControllerAxisMappingsStateAllCurrentAxisMappingsSent", listener); }
    public static void setSkyControllerAxisMappingsStateAvailableAxisMappingsListener(ARCommandSkyControllerAxisMappingsStateAvailableAxisMappingsListener listener) { listen("SkyControllerAxisMappingsStateAvailableAxisMappings", listener); }
    public static void setSkyControllerAxisMappingsStateCurrentAxisMappingsListener(ARCommandSkyControllerAxisMappingsStateCurrentAxisMappingsListener listener) { listen("SkyControllerAxisMappingsStateCurrentAxisMappings", listener); }
    public static void setSkyControllerButtonEventsSettingsListener(ARCommandSkyControllerButtonEventsSettingsListener listener) { listen("SkyControllerButtonEventsSettings", listener); }
    public static void setSkyControllerButtonMappingsDefaultButtonMappingListener(ARCommandSkyControllerButtonMappingsDefaultButtonMappingListener listener) { listen("SkyControllerButtonMappingsDefaultButtonMapping", listener); }
    public static void setSkyControllerButtonMappingsGetAvailableButtonMappingsListener(ARCommandSkyControllerButtonMappingsGetAvailableButtonMappingsListener listener) { listen("SkyControllerButtonMappingsGetAvailableButtonMappings", listener); }
    public static void setSkyControllerButtonMappingsGetCurrentButtonMappingsListener(ARCommandSkyControllerButtonMappingsGetCurrentButtonMappingsListener listener) { listen("SkyControllerButtonMappingsGetCurrentButtonMappings", listener); }
    public static void setSkyControllerButtonMappingsSetButtonMappingListener(ARCommandSkyControllerButtonMappingsSetButtonMappingListener listener) { listen("SkyControllerButtonMappingsSetButtonMapping", listener); }
    public static void setSkyControllerButtonMappingsStateAllAvailableButtonsMappingsSentListener(ARCommandSkyControllerButtonMappingsStateAllAvailableButtonsMappingsSentListener listener) { listen("SkyControllerButtonMappingsStateAllAvailableButtonsMappingsSent", listener); }
    public static void setSkyControllerButtonMappingsStateAllCurrentButtonMappingsSentListener(ARCommandSkyControllerButtonMappingsStateAllCurrentButtonMappingsSentListener listener) { listen("SkyControllerButtonMappingsStateAllCurrentButtonMappingsSent", listener); }
    public static void setSkyControllerButtonMappingsStateAvailableButtonMappingsListener(ARCommandSkyControllerButtonMappingsStateAvailableButtonMappingsListener listener) { listen("SkyControllerButtonMappingsStateAvailableButtonMappings", listener); }
    public static void setSkyControllerButtonMappingsStateCurrentButtonMappingsListener(ARCommandSkyControllerButtonMappingsStateCurrentButtonMappingsListener listener) { listen("SkyControllerButtonMappingsStateCurrentButtonMappings", listener); }
    public static void setSkyControllerCalibrationEnableMagnetoCalibrationQualityUpdatesListener(ARCommandSkyControllerCalibrationEnableMagnetoCalibrationQualityUpdatesListener listener) { listen("SkyControllerCalibrationEnableMagnetoCalibrationQualityUpdates", listener); }
    public static void setSkyControllerCalibrationStateMagnetoCalibrationQualityUpdatesStateListener(ARCommandSkyControllerCalibrationStateMagnetoCalibrationQualityUpdatesStateListener listener) { listen("SkyControllerCalibrationStateMagnetoCalibrationQualityUpdatesState", listener); }
    public static void setSkyControllerCalibrationStateMagnetoCalibrationStateListener(ARCommandSkyControllerCalibrationStateMagnetoCalibrationStateListener listener) { listen("SkyControllerCalibrationStateMagnetoCalibrationState", listener); }
    public static void setSkyControllerCameraResetOrientationListener(ARCommandSkyControllerCameraResetOrientationListener listener) { listen("SkyControllerCameraResetOrientation", listener); }
    public static void setSkyControllerCoPilotingSetPilotingSourceListener(ARCommandSkyControllerCoPilotingSetPilotingSourceListener listener) { listen("SkyControllerCoPilotingSetPilotingSource", listener); }
    public static void setSkyControllerCoPilotingStatePilotingSourceListener(ARCommandSkyControllerCoPilotingStatePilotingSourceListener listener) { listen("SkyControllerCoPilotingStatePilotingSource", listener); }
    public static void setSkyControllerCommonAllStatesListener(ARCommandSkyControllerCommonAllStatesListener listener) { listen("SkyControllerCommonAllStates", listener); }
    public static void setSkyControllerCommonStateAllStatesChangedListener(ARCommandSkyControllerCommonStateAllStatesChangedListener listener) { listen("SkyControllerCommonStateAllStatesChanged", listener); }
    public static void setSkyControllerDeviceRequestCurrentDeviceListener(ARCommandSkyControllerDeviceRequestCurrentDeviceListener listener) { listen("SkyControllerDeviceRequestCurrentDevice", listener); }
    public static void setSkyControllerDeviceRequestDeviceListListener(ARCommandSkyControllerDeviceRequestDeviceListListener listener) { listen("SkyControllerDeviceRequestDeviceList", listener); }
    public static void setSkyControllerDeviceStateConnexionChangedListener(ARCommandSkyControllerDeviceStateConnexionChangedListener listener) { listen("SkyControllerDeviceStateConnexionChanged", listener); }
    public static void setSkyControllerDeviceStateDeviceListListener(ARCommandSkyControllerDeviceStateDeviceListListener listener) { listen("SkyControllerDeviceStateDeviceList", listener); }
    public static void setSkyControllerGamepadInfosGetGamepadControlsListener(ARCommandSkyControllerGamepadInfosGetGamepadControlsListener listener) { listen("SkyControllerGamepadInfosGetGamepadControls", listener); }
    public static void setSkyControllerGamepadInfosStateAllGamepadControlsSentListener(ARCommandSkyControllerGamepadInfosStateAllGamepadControlsSentListener listener) { listen("SkyControllerGamepadInfosStateAllGamepadControlsSent", listener); }
    public static void setSkyControllerGamepadInfosStateGamepadControlListener(ARCommandSkyControllerGamepadInfosStateGamepadControlListener listener) { listen("SkyControllerGamepadInfosStateGamepadControl", listener); }
    public static void setSkyControllerSettingsAllSettingsListener(ARCommandSkyControllerSettingsAllSettingsListener listener) { listen("SkyControllerSettingsAllSettings", listener); }
    public static void setSkyControllerSettingsStateAllSettingsChangedListener(ARCommandSkyControllerSettingsStateAllSettingsChangedListener listener) { listen("SkyControllerSettingsStateAllSettingsChanged", listener); }
    public static void setSkyControllerSettingsStateProductSerialChangedListener(ARCommandSkyControllerSettingsStateProductSerialChangedListener listener) { listen("SkyControllerSettingsStateProductSerialChanged", listener); }
    public static void setSkyControllerSettingsStateProductVariantChangedListener(ARCommandSkyControllerSettingsStateProductVariantChangedListener listener) { listen("SkyControllerSettingsStateProductVariantChanged", listener); }
    public static void setSkyControllerSettingsStateResetChangedListener(ARCommandSkyControllerSettingsStateResetChangedListener listener) { listen("SkyControllerSettingsStateResetChanged", listener); }
    public static void setSkyControllerSkyControllerStateBatteryChangedListener(ARCommandSkyControllerSkyControllerStateBatteryChangedListener listener) { listen("SkyControllerSkyControllerStateBatteryChanged", listener); }
    public static void setSkyControllerSkyControllerStateGpsFixChangedListener(ARCommandSkyControllerSkyControllerStateGpsFixChangedListener listener) { listen("SkyControllerSkyControllerStateGpsFixChanged", listener); }
    public static void setSkyControllerSkyControllerStateGpsPositionChangedListener(ARCommandSkyControllerSkyControllerStateGpsPositionChangedListener listener) { listen("SkyControllerSkyControllerStateGpsPositionChanged", listener); }
    public static void setSkyControllerWifiConnectToWifiListener(ARCommandSkyControllerWifiConnectToWifiListener listener) { listen("SkyControllerWifiConnectToWifi", listener); }
    public static void setSkyControllerWifiForgetWifiListener(ARCommandSkyControllerWifiForgetWifiListener listener) { listen("SkyControllerWifiForgetWifi", listener); }
    public static void setSkyControllerWifiRequestCurrentWifiListener(ARCommandSkyControllerWifiRequestCurrentWifiListener listener) { listen("SkyControllerWifiRequestCurrentWifi", listener); }
    public static void setSkyControllerWifiRequestWifiListListener(ARCommandSkyControllerWifiRequestWifiListListener listener) { listen("SkyControllerWifiRequestWifiList", listener); }
    public static void setSkyControllerWifiStateAllWifiAuthChannelChangedListener(ARCommandSkyControllerWifiStateAllWifiAuthChannelChangedListener listener) { listen("SkyControllerWifiStateAllWifiAuthChannelChanged", listener); }
    public static void setSkyControllerWifiStateConnexionChangedListener(ARCommandSkyControllerWifiStateConnexionChangedListener listener) { listen("SkyControllerWifiStateConnexionChanged", listener); }
    public static void setSkyControllerWifiStateWifiAuthChannelListChangedListener(ARCommandSkyControllerWifiStateWifiAuthChannelListChangedListener listener) { listen("SkyControllerWifiStateWifiAuthChannelListChanged", listener); }
    public static void setSkyControllerWifiStateWifiListListener(ARCommandSkyControllerWifiStateWifiListListener listener) { listen("SkyControllerWifiStateWifiList", listener); }
    public static void setSkyControllerWifiStateWifiSignalChangedListener(ARCommandSkyControllerWifiStateWifiSignalChangedListener listener) { listen("SkyControllerWifiStateWifiSignalChanged", listener); }
    public static void setSkyControllerWifiWifiAuthChannelListener(ARCommandSkyControllerWifiWifiAuthChannelListener listener) { listen("SkyControllerWifiWifiAuthChannel", listener); }
}
