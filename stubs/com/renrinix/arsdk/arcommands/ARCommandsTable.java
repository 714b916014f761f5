// Stand-in for the SDK's generated command table: every command this app and the stand-in device
// exchange, as "Project.Class: Command type:arg ...; ...". Ids are given in table order: the
// project by first appearance, the class within its project, the command within its class.
// Argument types: b byte, h short, i int, l long, f float, d double, s string, e enum (an int
// on the wire). A command is sent as project id (u8), class id (u8), command id (u16 little
// endian), then its arguments, little endian, strings UTF-8 and null-terminated.
package com.renrinix.arsdk.arcommands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ARCommandsTable
{
    private static final String[] SPEC = {
        "Common.Network: Disconnect",
        "Common.NetworkEvent: Disconnection e:cause",
        "Common.Settings: AllSettings; Reset; ProductName s:name; Country s:code; AutoCountry b:automatic",
        "Common.SettingsState: AllSettingsChanged; ResetChanged; ProductNameChanged s:name; ProductVersionChanged s:software s:hardware; ProductSerialHighChanged s:high; ProductSerialLowChanged s:low; CountryChanged s:code; AutoCountryChanged b:automatic",
        "Common.Common: AllStates; CurrentDate s:date; CurrentTime s:time; Reboot",
        "Common.CommonState: AllStatesChanged; BatteryStateChanged b:percent; MassStorageStateListChanged b:mass_storage_id s:name; MassStorageInfoStateListChanged b:mass_storage_id i:size i:used_size b:plugged b:full b:internal; CurrentDateChanged s:date; CurrentTimeChanged s:time; WifiSignalChanged h:rssi; SensorsStatesListChanged e:sensorName b:sensorState; ProductModel e:model",
        "Common.Controller: IsPiloting b:piloting",
        "Common.WifiSettings: OutdoorSettings b:outdoor",
        "Common.WifiSettingsState: OutdoorSettingsChanged b:outdoor",
        "Common.Mavlink: Start s:filepath e:type; Pause; Stop",
        "Common.MavlinkState: MavlinkFilePlayingStateChanged e:state s:filepath e:type",
        "Common.Calibration: MagnetoCalibration b:calibrate",
        "Common.CalibrationState: MagnetoCalibrationStateChanged b:xAxisCalibration b:yAxisCalibration b:zAxisCalibration b:calibrationFailed; MagnetoCalibrationRequiredState b:required; MagnetoCalibrationAxisToCalibrateChanged e:axis; MagnetoCalibrationStartedChanged b:started",
        "Common.CameraSettingsState: CameraSettingsChanged f:fov f:panMax f:panMin f:tiltMax f:tiltMin",
        "Common.FlightPlanState: AvailabilityStateChanged b:AvailabilityState; ComponentStateListChanged e:component b:State",
        "Common.FlightPlanEvent: StartingErrorEvent; SpeedBridleEvent",
        "Common.Audio: ControllerReadyForStreaming b:ready",
        "Common.AudioState: AudioStreamingRunning b:running",
        "Common.Headlights: Intensity b:left b:right",
        "Common.HeadlightsState: IntensityChanged b:left b:right",
        "Common.Animations: StartAnimation e:anim; StopAnimation e:anim; StopAllAnimations",
        "Common.AnimationsState: List e:anim e:state e:error",
        "Common.Accessory: Config e:accessory",
        "Common.AccessoryState: SupportedAccessoriesListChanged e:accessory; AccessoryConfigChanged e:newAccessory e:error; AccessoryConfigModificationEnabled b:enabled",
        "Common.ChargerState: ChargingInfo e:phase e:rate b:intensity b:fullChargingTime",
        "CommonDebug.DebugSettings: GetAll; Set h:id s:value",
        "CommonDebug.DebugSettingsState: Info h:id s:label e:type e:mode s:value; ListChanged h:id s:value",
        "ARDrone3.Piloting: FlatTrim; TakeOff; PCMD b:flag b:roll b:pitch b:yaw b:gaz i:timestamp; Landing; Emergency; NavigateHome b:start",
        "ARDrone3.PilotingState: FlatTrimChanged; FlyingStateChanged e:state; AlertStateChanged e:state; NavigateHomeStateChanged e:state e:reason; PositionChanged d:latitude d:longitude d:altitude; SpeedChanged f:speedX f:speedY f:speedZ; AttitudeChanged f:roll f:pitch f:yaw; AltitudeChanged d:altitude",
        "ARDrone3.Animations: Flip e:direction",
        "ARDrone3.Camera: Orientation b:tilt b:pan",
        "ARDrone3.CameraState: Orientation b:tilt b:pan; DefaultCameraOrientation b:tilt b:pan",
        "ARDrone3.MediaRecord: Picture b:mass_storage_id; Video e:record b:mass_storage_id; PictureV2; VideoV2 e:record",
        "ARDrone3.MediaRecordState: PictureStateChanged b:state b:mass_storage_id; VideoStateChanged e:state b:mass_storage_id; PictureStateChangedV2 e:state e:error; VideoStateChangedV2 e:state e:error",
        "ARDrone3.MediaRecordEvent: PictureEventChanged e:event e:error; VideoEventChanged e:event e:error",
        "ARDrone3.Network: WifiScan e:band; WifiAuthChannel",
        "ARDrone3.NetworkState: WifiScanListChanged s:ssid h:rssi e:band b:channel; AllWifiScanChanged; WifiAuthChannelListChanged e:band b:channel b:in_or_out; AllWifiAuthChannelChanged",
        "ARDrone3.PilotingSettings: MaxAltitude f:current; MaxTilt f:current; MaxDistance f:value; NoFlyOverMaxDistance b:shouldNotFlyOver; BankedTurn b:value",
        "ARDrone3.PilotingSettingsState: MaxAltitudeChanged f:current f:min f:max; MaxTiltChanged f:current f:min f:max; MaxDistanceChanged f:current f:min f:max; NoFlyOverMaxDistanceChanged b:shouldNotFlyOver; BankedTurnChanged b:state",
        "ARDrone3.SpeedSettings: MaxVerticalSpeed f:current; MaxRotationSpeed f:current; HullProtection b:present; Outdoor b:outdoor; MaxPitchRollRotationSpeed f:current",
        "ARDrone3.SpeedSettingsState: MaxVerticalSpeedChanged f:current f:min f:max; MaxRotationSpeedChanged f:current f:min f:max; HullProtectionChanged b:present; OutdoorChanged b:outdoor; MaxPitchRollRotationSpeedChanged f:current f:min f:max",
        "ARDrone3.NetworkSettings: WifiSelection e:type e:band b:channel; WifiSecurity e:type s:key",
        "ARDrone3.NetworkSettingsState: WifiSelectionChanged e:type e:band b:channel; WifiSecurityChanged e:type; WifiSecurity e:type s:key",
        "ARDrone3.SettingsState: ProductGPSVersionChanged s:software s:hardware; MotorErrorStateChanged b:motorIds e:motorError; MotorSoftwareVersionChanged s:version; MotorFlightsStatusChanged h:nbFlights h:lastFlightDuration i:totalFlightDuration; MotorErrorLastErrorChanged e:motorError; P7ID s:serialID",
        "ARDrone3.PictureSettings: PictureFormatSelection e:type; AutoWhiteBalanceSelection e:type; ExpositionSelection f:value; SaturationSelection f:value; TimelapseSelection b:enabled f:interval; VideoAutorecordSelection b:enabled b:mass_storage_id; VideoStabilizationMode e:mode; VideoRecordingMode e:mode; VideoFramerate e:framerate",
        "ARDrone3.PictureSettingsState: PictureFormatChanged e:type; AutoWhiteBalanceChanged e:type; ExpositionChanged f:value f:min f:max; SaturationChanged f:value f:min f:max; TimelapseChanged b:enabled f:interval f:minInterval f:maxInterval; VideoAutorecordChanged b:enabled b:mass_storage_id; VideoStabilizationModeChanged e:mode; VideoRecordingModeChanged e:mode; VideoFramerateChanged e:framerate",
        "ARDrone3.MediaStreaming: VideoEnable b:enable",
        "ARDrone3.MediaStreamingState: VideoEnableChanged e:enabled",
        "ARDrone3.GPSSettings: SetHome d:latitude d:longitude d:altitude; ResetHome; SendControllerGPS d:latitude d:longitude d:altitude d:horizontalAccuracy d:verticalAccuracy; HomeType e:type; ReturnHomeDelay h:delay",
        "ARDrone3.GPSSettingsState: HomeChanged d:latitude d:longitude d:altitude; GPSFixStateChanged b:fixed; HomeTypeChanged e:type; ReturnHomeDelayChanged h:delay",
        "ARDrone3.GPSState: NumberOfSatelliteChanged b:numberOfSatellite; HomeTypeAvailabilityChanged e:type b:available; HomeTypeChosenChanged e:type",
        "ARDrone3.Antiflickering: ElectricFrequency e:frequency; SetMode e:mode",
        "ARDrone3.AntiflickeringState: ElectricFrequencyChanged e:frequency; ModeChanged e:mode",
        "MiniDrone.Piloting: FlatTrim; TakeOff; PCMD b:flag b:roll b:pitch b:yaw b:gaz i:timestamp; Landing; Emergency; AutoTakeOffMode b:state",
        "MiniDrone.PilotingState: FlatTrimChanged; FlyingStateChanged e:state; AlertStateChanged e:state; AutoTakeOffModeChanged b:state",
        "MiniDrone.Animations: Flip e:direction; Cap h:offset",
        "MiniDrone.MediaRecord: Picture b:mass_storage_id; PictureV2",
        "MiniDrone.MediaRecordState: PictureStateChanged b:state b:mass_storage_id; PictureStateChangedV2 e:state e:error",
        "MiniDrone.MediaRecordEvent: PictureEventChanged e:event e:error",
        "MiniDrone.PilotingSettings: MaxAltitude f:current; MaxTilt f:current",
        "MiniDrone.PilotingSettingsState: MaxAltitudeChanged f:current f:min f:max; MaxTiltChanged f:current f:min f:max",
        "MiniDrone.SpeedSettings: MaxVerticalSpeed f:current; MaxRotationSpeed f:current; Wheels b:present; MaxHorizontalSpeed f:current",
        "MiniDrone.SpeedSettingsState: MaxVerticalSpeedChanged f:current f:min f:max; MaxRotationSpeedChanged f:current f:min f:max; WheelsChanged b:present; MaxHorizontalSpeedChanged f:current f:min f:max",
        "MiniDrone.Settings: CutOutMode b:enable",
        "MiniDrone.SettingsState: ProductMotorsVersionChanged b:motor s:type s:software s:hardware; ProductInertialVersionChanged s:software s:hardware; CutOutModeChanged b:enable",
        "MiniDrone.FloodControlState: FloodControlChanged h:delay",
        "MiniDrone.GPS: ControllerLatitudeForRun d:latitude; ControllerLongitudeForRun d:longitude",
        "MiniDrone.Configuration: ControllerType s:type; ControllerName s:name",
        "JumpingSumo.Piloting: PCMD b:flag b:speed b:turn; Posture e:type; AddCapOffset f:offset",
        "JumpingSumo.PilotingState: PostureChanged e:state; AlertStateChanged e:state; SpeedChanged b:speed h:realSpeed",
        "JumpingSumo.Animations: JumpStop; JumpCancel; JumpLoad; Jump e:type; SimpleAnimation e:id",
        "JumpingSumo.AnimationsState: JumpLoadChanged e:state; JumpTypeChanged e:state; JumpMotorProblemChanged e:error",
        "JumpingSumo.SettingsState: ProductGPSVersionChanged s:software s:hardware",
        "JumpingSumo.MediaRecord: Picture b:mass_storage_id; Video e:record b:mass_storage_id; PictureV2; VideoV2 e:record",
        "JumpingSumo.MediaRecordState: PictureStateChanged b:state b:mass_storage_id; VideoStateChanged e:state b:mass_storage_id; PictureStateChangedV2 e:state e:error; VideoStateChangedV2 e:state e:error",
        "JumpingSumo.MediaRecordEvent: PictureEventChanged e:event e:error; VideoEventChanged e:event e:error",
        "JumpingSumo.NetworkSettings: WifiSelection e:type e:band b:channel",
        "JumpingSumo.NetworkSettingsState: WifiSelectionChanged e:type e:band b:channel",
        "JumpingSumo.Network: WifiScan e:band; WifiAuthChannel",
        "JumpingSumo.NetworkState: WifiScanListChanged s:ssid h:rssi e:band b:channel; AllWifiScanChanged; WifiAuthChannelListChanged e:band b:channel b:in_or_out; AllWifiAuthChannelChanged; LinkQualityChanged b:quality",
        "JumpingSumo.AudioSettings: MasterVolume b:volume; Theme e:theme",
        "JumpingSumo.AudioSettingsState: MasterVolumeChanged b:volume; ThemeChanged e:theme",
        "JumpingSumo.RoadPlan: AllScriptsMetadata; ScriptUploaded s:uuid s:md5Hash; ScriptDelete s:uuid; PlayScript s:uuid",
        "JumpingSumo.RoadPlanState: ScriptMetadataListChanged s:uuid b:version s:product s:name l:lastModified; AllScriptsMetadataChanged; ScriptUploadChanged e:resultCode; ScriptDeleteChanged e:resultCode; PlayScriptChanged e:resultCode",
        "JumpingSumo.SpeedSettings: Outdoor b:outdoor",
        "JumpingSumo.SpeedSettingsState: OutdoorChanged b:outdoor",
        "JumpingSumo.MediaStreaming: VideoEnable b:enable",
        "JumpingSumo.MediaStreamingState: VideoEnableChanged e:enabled",
        "JumpingSumo.VideoSettings: Autorecord b:enabled",
        "JumpingSumo.VideoSettingsState: AutorecordChanged b:enabled",
        "SkyController.Wifi: RequestWifiList; RequestCurrentWifi; ConnectToWifi s:bssid s:ssid s:passphrase; ForgetWifi s:ssid; WifiAuthChannel",
        "SkyController.WifiState: WifiList s:bssid s:ssid b:secured b:saved i:rssi i:frequency; ConnexionChanged s:ssid e:status; WifiAuthChannelListChanged e:band b:channel b:in_or_out; AllWifiAuthChannelChanged; WifiSignalChanged b:level",
        "SkyController.Device: RequestDeviceList; RequestCurrentDevice; ConnectToDevice s:deviceName",
        "SkyController.DeviceState: DeviceList s:name; ConnexionChanged e:status s:deviceName h:deviceProductID",
        "SkyController.Settings: AllSettings; Reset",
        "SkyController.SettingsState: AllSettingsChanged; ResetChanged; ProductSerialChanged s:serialNumber; ProductVariantChanged e:variant",
        "SkyController.Common: AllStates",
        "SkyController.CommonState: AllStatesChanged",
        "SkyController.SkyControllerState: BatteryChanged b:percent; GpsFixChanged b:fixed; GpsPositionChanged d:latitude d:longitude d:altitude f:heading",
        "SkyController.AccessPointSettings: AccessPointSSID s:ssid; AccessPointChannel b:channel; WifiSelection e:type e:band b:channel",
        "SkyController.AccessPointSettingsState: AccessPointSSIDChanged s:ssid; AccessPointChannelChanged b:channel; WifiSelectionChanged e:type e:band b:channel",
        "SkyController.Camera: ResetOrientation",
        "SkyController.GamepadInfos: GetGamepadControls",
        "SkyController.GamepadInfosState: GamepadControl e:type i:id s:name; AllGamepadControlsSent",
        "SkyController.ButtonMappings: GetCurrentButtonMappings; GetAvailableButtonMappings; SetButtonMapping i:key_id s:mapping_uid; DefaultButtonMapping",
        "SkyController.ButtonMappingsState: CurrentButtonMappings i:key_id s:mapping_uid; AllCurrentButtonMappingsSent; AvailableButtonMappings s:mapping_uid s:name; AllAvailableButtonsMappingsSent",
        "SkyController.AxisMappings: GetCurrentAxisMappings; GetAvailableAxisMappings; SetAxisMapping i:axis_id s:mapping_uid; DefaultAxisMapping",
        "SkyController.AxisMappingsState: CurrentAxisMappings i:axis_id s:mapping_uid; AllCurrentAxisMappingsSent; AvailableAxisMappings s:mapping_uid s:name; AllAvailableAxisMappingsSent",
        "SkyController.AxisFilters: GetCurrentAxisFilters; GetPresetAxisFilters; SetAxisFilter i:axis_id s:filter_uid_or_builder; DefaultAxisFilters",
        "SkyController.AxisFiltersState: CurrentAxisFilters i:axis_id s:filter_uid_or_builder; AllCurrentFiltersSent; PresetAxisFilters s:filter_uid s:name; AllPresetFiltersSent",
        "SkyController.CoPiloting: SetPilotingSource e:source",
        "SkyController.CoPilotingState: PilotingSource e:source",
        "SkyController.Calibration: EnableMagnetoCalibrationQualityUpdates b:enable",
        "SkyController.CalibrationState: MagnetoCalibrationState e:status b:X_Quality b:Y_Quality b:Z_Quality; MagnetoCalibrationQualityUpdatesState b:enabled",
        "SkyController.ButtonEvents: Settings"
    };

    /** One command: its "Project.Class.Command" name, ids, argument types and names. */
    public static final class Entry
    {
        public final String project;
        public final String className;
        public final String command;
        public final String name;
        public final int projectId;
        public final int classId;
        public final int commandId;
        public final char[] types;
        public final String[] argNames;

        Entry(String project, String className, String command, int projectId, int classId, int commandId, char[] types, String[] argNames)
        {
            this.project = project;
            this.className = className;
            this.command = command;
            this.name = project + "." + className + "." + command;
            this.projectId = projectId;
            this.classId = classId;
            this.commandId = commandId;
            this.types = types;
            this.argNames = argNames;
        }
    }

    private static final Map<String, Entry> BY_NAME = new HashMap<String, Entry>();
    private static final Map<Integer, Entry> BY_ID = new HashMap<Integer, Entry>();

    static
    {
        List<String> projects = new ArrayList<String>();
        Map<String, Integer> classCount = new HashMap<String, Integer>();
        for (String line : SPEC)
        {
            int colon = line.indexOf(':');
            String[] pc = line.substring(0, colon).split("\\.");
            if (!projects.contains(pc[0]))
            {
                projects.add(pc[0]);
            }
            int projectId = projects.indexOf(pc[0]);
            Integer classId = classCount.get(pc[0]);
            classId = (classId == null) ? 0 : classId + 1;
            classCount.put(pc[0], classId);
            int commandId = 0;
            for (String cmd : line.substring(colon + 1).split(";"))
            {
                String[] tokens = cmd.trim().split(" ");
                char[] types = new char[tokens.length - 1];
                String[] argNames = new String[tokens.length - 1];
                for (int i = 1; i < tokens.length; i++)
                {
                    types[i - 1] = tokens[i].charAt(0);
                    argNames[i - 1] = tokens[i].substring(2);
                }
                Entry e = new Entry(pc[0], pc[1], tokens[0], projectId, classId, commandId++, types, argNames);
                BY_NAME.put(e.name, e);
                BY_NAME.put(e.project + e.className + e.command, e);
                BY_ID.put(id(e.projectId, e.classId, e.commandId), e);
            }
        }
    }

    private ARCommandsTable()
    {
    }

    private static int id(int project, int cls, int command)
    {
        return (project << 24) | (cls << 16) | command;
    }

    /** The entry named "Project.Class.Command" (or the three concatenated), or null. */
    public static Entry get(String name)
    {
        return BY_NAME.get(name);
    }

    /** The command's bytes, or null when the arguments do not fit its types. */
    public static byte[] encode(Entry e, Object... args)
    {
        if (args.length != e.types.length)
        {
            return null;
        }
        ByteBuffer bb = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        bb = grow(bb, 4).put((byte) e.projectId).put((byte) e.classId).putShort((short) e.commandId);
        for (int i = 0; i < args.length; i++)
        {
            Object a = args[i];
            if (e.types[i] == 's')
            {
                byte[] s = String.valueOf(a == null ? "" : a).getBytes(StandardCharsets.UTF_8);
                bb = grow(bb, s.length + 1).put(s).put((byte) 0);
                continue;
            }
            if (e.types[i] == 'e' && a instanceof Enum)
            {
                a = enumValue(a);
            }
            if (!(a instanceof Number))
            {
                return null;
            }
            Number n = (Number) a;
            switch (e.types[i])
            {
                case 'b': bb = grow(bb, 1).put(n.byteValue()); break;
                case 'h': bb = grow(bb, 2).putShort(n.shortValue()); break;
                case 'i': case 'e': bb = grow(bb, 4).putInt(n.intValue()); break;
                case 'l': bb = grow(bb, 8).putLong(n.longValue()); break;
                case 'f': bb = grow(bb, 4).putFloat(n.floatValue()); break;
                default: bb = grow(bb, 8).putDouble(n.doubleValue()); break;
            }
        }
        byte[] out = new byte[bb.position()];
        System.arraycopy(bb.array(), 0, out, 0, out.length);
        return out;
    }

    /** The entry of the command held in the first size bytes of data, or null. */
    public static Entry entryOf(byte[] data, int size)
    {
        if (data == null || size < 4)
        {
            return null;
        }
        return BY_ID.get(id(data[0] & 0xff, data[1] & 0xff, (data[2] & 0xff) | ((data[3] & 0xff) << 8)));
    }

    /** The arguments (enums as Integer), or null when the bytes are too short. */
    public static Object[] decodeArgs(Entry e, byte[] data, int size)
    {
        ByteBuffer bb = ByteBuffer.wrap(data, 0, size).order(ByteOrder.LITTLE_ENDIAN);
        bb.position(4);
        Object[] args = new Object[e.types.length];
        try
        {
            for (int i = 0; i < args.length; i++)
            {
                switch (e.types[i])
                {
                    case 'b': args[i] = bb.get(); break;
                    case 'h': args[i] = bb.getShort(); break;
                    case 'i': case 'e': args[i] = bb.getInt(); break;
                    case 'l': args[i] = bb.getLong(); break;
                    case 'f': args[i] = bb.getFloat(); break;
                    case 'd': args[i] = bb.getDouble(); break;
                    default:
                        int start = bb.position();
                        while (bb.get() != 0)
                        {
                        }
                        args[i] = new String(data, start, bb.position() - start - 1, StandardCharsets.UTF_8);
                        break;
                }
            }
        }
        catch (RuntimeException tooShort)
        {
            return null;
        }
        return args;
    }

    /** The constant of an argument enum holding that value, or null. */
    static <E> E fromValue(E[] constants, int value)
    {
        for (E constant : constants)
        {
            if (enumValue(constant) == value)
            {
                return constant;
            }
        }
        return null;
    }

    static int enumValue(Object constant)
    {
        try
        {
            return (Integer) constant.getClass().getMethod("getValue").invoke(constant);
        }
        catch (ReflectiveOperationException ex)
        {
            return ((Enum<?>) constant).ordinal();
        }
    }

    private static ByteBuffer grow(ByteBuffer bb, int more)
    {
        if (bb.remaining() >= more)
        {
            return bb;
        }
        ByteBuffer bigger = ByteBuffer.allocate((bb.capacity() + more) * 2).order(ByteOrder.LITTLE_ENDIAN);
        bb.flip();
        return bigger.put(bb);
    }
}
