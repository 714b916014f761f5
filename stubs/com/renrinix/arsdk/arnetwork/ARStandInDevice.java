// The stand-in device: a plain stand-in that plays the drone (or SkyController) at the far end of
// an ARNetworkManager connection; there is no device behind it. It decodes the commands the app
// sends (ARCommandsTable) and answers with the state commands a device sends, queued in the
// app's output buffer (ARNetworkManager.answerBufferId()): the settings and states on
// AllSettings / AllStates, each setting echoed back as its ...Changed state (a setting command
// "P.C.X" answers "P.CState.XChanged", "P.CState.X" or, for "XSelection", "P.CState.XChanged";
// the pairs that do not follow that rule are in ECHOES), lists resent on request (REQUESTS), and
// the sequences of take-off, landing, emergency, pictures, videos, jumps, animations, road plans,
// flight plans and magnetometer calibration in answer().
// Each connection (ARNetworkManager) has its own device, which starts from the initial states
// below. The product it plays: on a Wi-Fi link to a device that discovery lists (system property
// ardiscovery.devices, see ARDiscoveryService), that device's product, known by the port the
// handshake gave: its command project (the fixed wing speaks ARDrone3) and that product's own
// states (an Evo robot's model, auto-record and animations); on another Wi-Fi link the product
// family discovery lists when all its Wi-Fi devices are of one family; a mini drone on a
// Bluetooth link (the product discovery lists, known by the device's address). And the projects
// named in the system property arsdk.standin.device
// (comma-separated: ARDrone3, JumpingSumo, MiniDrone, SkyController), and every project whose
// commands it receives: the first command of a project makes it load and send that project's
// states. A SkyController device plays the device behind it too: it relays the Wi-Fi devices
// that discovery lists (the remotes left out; with none, its own "Stand-in drone", an ARDrone),
// which its Wi-Fi list and device list hold (sent again when discovery's list changes), connected at first to the first of them; ConnectToDevice, or ConnectToWifi on one of
// their networks, connects it to another, which answers as its product from then on.
// The software version it reports is the updater stand-in's for its product (softwareVersion()),
// sent again on a reboot, so a firmware upload shows.
package com.renrinix.arsdk.arnetwork;

import com.renrinix.arsdk.arcommands.ARCommandsTable;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.arupdater.ARUpdaterUploader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

final class ARStandInDevice
{
    static final String PLAYS_PROPERTY = "arsdk.standin.device";
    private static final String VERSION = "Common.SettingsState.ProductVersionChanged";
    private static final String OWN_DRONE = "Stand-in drone";
    private static final String WIFI_LIST = "SkyController.WifiState.WifiList";
    private static final String WIFI_CONNEXION = "SkyController.WifiState.ConnexionChanged";
    private static final String DEVICE_LIST = "SkyController.DeviceState.DeviceList";
    private static final String DEVICE_CONNEXION = "SkyController.DeviceState.ConnexionChanged";

    // Initial states, "Project.Class.Command = arg, arg, ...": numbers, strings, or for an enum
    // argument the constant's name after its enum's prefix. Each line of a list state adds one
    // entry. "Common" is loaded for every device, the others for each project and product played.
    private static final Map<String, String[]> INITIAL = new HashMap<String, String[]>();

    static
    {
        INITIAL.put("Common", new String[] {
            "Common.SettingsState.ProductNameChanged = Stand-in device",
            "Common.SettingsState.ProductVersionChanged = 4.0.6, 1.0",
            "Common.SettingsState.ProductSerialHighChanged = 0000",
            "Common.SettingsState.ProductSerialLowChanged = 00000001",
            "Common.SettingsState.CountryChanged = US",
            "Common.SettingsState.AutoCountryChanged = 1",
            "Common.WifiSettingsState.OutdoorSettingsChanged = 0",
            "Common.CommonState.BatteryStateChanged = 100",
            "Common.CommonState.WifiSignalChanged = -45",
            "Common.CommonState.MassStorageStateListChanged = 0, internal",
            "Common.CommonState.MassStorageInfoStateListChanged = 0, 4096, 128, 1, 0, 1",
        });
        INITIAL.put("ARDrone3", new String[] {
            "ARDrone3.PilotingState.FlyingStateChanged = LANDED",
            "ARDrone3.PilotingState.AlertStateChanged = NONE",
            "ARDrone3.PilotingState.NavigateHomeStateChanged = AVAILABLE, FINISHED",
            "ARDrone3.PilotingState.PositionChanged = 500, 500, 500",
            "ARDrone3.PilotingState.SpeedChanged = 0, 0, 0",
            "ARDrone3.PilotingState.AttitudeChanged = 0, 0, 0",
            "ARDrone3.PilotingState.AltitudeChanged = 0",
            "ARDrone3.PilotingSettingsState.MaxAltitudeChanged = 100, 0.5, 150",
            "ARDrone3.PilotingSettingsState.MaxTiltChanged = 15, 5, 35",
            "ARDrone3.PilotingSettingsState.MaxDistanceChanged = 2000, 10, 2000",
            "ARDrone3.PilotingSettingsState.NoFlyOverMaxDistanceChanged = 0",
            "ARDrone3.PilotingSettingsState.BankedTurnChanged = 0",
            "ARDrone3.SpeedSettingsState.MaxVerticalSpeedChanged = 1, 0.5, 6",
            "ARDrone3.SpeedSettingsState.MaxRotationSpeedChanged = 100, 10, 200",
            "ARDrone3.SpeedSettingsState.MaxPitchRollRotationSpeedChanged = 200, 40, 300",
            "ARDrone3.SpeedSettingsState.HullProtectionChanged = 0",
            "ARDrone3.SpeedSettingsState.OutdoorChanged = 1",
            "ARDrone3.NetworkSettingsState.WifiSelectionChanged = AUTO_ALL, 2_4GHZ, 6",
            "ARDrone3.NetworkSettingsState.WifiSecurityChanged = OPEN",
            "ARDrone3.NetworkSettingsState.WifiSecurity = OPEN, ",
            "ARDrone3.SettingsState.ProductGPSVersionChanged = 1.0, 1.0",
            "ARDrone3.SettingsState.MotorSoftwareVersionChanged = 1.0",
            "ARDrone3.SettingsState.MotorFlightsStatusChanged = 0, 0, 0",
            "ARDrone3.SettingsState.MotorErrorStateChanged = 0, NOERROR",
            "ARDrone3.SettingsState.MotorErrorLastErrorChanged = 0",
            "ARDrone3.PictureSettingsState.PictureFormatChanged = 1",
            "ARDrone3.PictureSettingsState.AutoWhiteBalanceChanged = 0",
            "ARDrone3.PictureSettingsState.ExpositionChanged = 0, -1.5, 1.5",
            "ARDrone3.PictureSettingsState.SaturationChanged = 0, -100, 100",
            "ARDrone3.PictureSettingsState.TimelapseChanged = 0, 8, 8, 300",
            "ARDrone3.PictureSettingsState.VideoAutorecordChanged = 0, 0",
            "ARDrone3.PictureSettingsState.VideoStabilizationModeChanged = 0",
            "ARDrone3.PictureSettingsState.VideoRecordingModeChanged = QUALITY",
            "ARDrone3.PictureSettingsState.VideoFramerateChanged = 30_FPS",
            "ARDrone3.MediaStreamingState.VideoEnableChanged = 0",
            "ARDrone3.GPSSettingsState.HomeChanged = 500, 500, 500",
            "ARDrone3.GPSSettingsState.GPSFixStateChanged = 0",
            "ARDrone3.GPSSettingsState.HomeTypeChanged = TAKEOFF",
            "ARDrone3.GPSSettingsState.ReturnHomeDelayChanged = 60",
            "ARDrone3.GPSState.NumberOfSatelliteChanged = 0",
            "ARDrone3.GPSState.HomeTypeChosenChanged = TAKEOFF",
            "ARDrone3.AntiflickeringState.ElectricFrequencyChanged = 0",
            "ARDrone3.AntiflickeringState.ModeChanged = 0",
            "ARDrone3.CameraState.Orientation = 0, 0",
            "ARDrone3.CameraState.DefaultCameraOrientation = 0, 0",
            "ARDrone3.MediaRecordState.PictureStateChanged = 1, 0",
            "ARDrone3.MediaRecordState.VideoStateChanged = STOPPED, 0",
            "ARDrone3.MediaRecordState.PictureStateChangedV2 = READY, 0",
            "ARDrone3.MediaRecordState.VideoStateChangedV2 = STOPPED, 0",
            "Common.CameraSettingsState.CameraSettingsChanged = 80, 80, -80, 80, -80",
            "Common.CalibrationState.MagnetoCalibrationStateChanged = 1, 1, 1, 0",
            "Common.CalibrationState.MagnetoCalibrationRequiredState = 0",
            "Common.CalibrationState.MagnetoCalibrationStartedChanged = 0",
            "Common.CommonState.SensorsStatesListChanged = IMU, 1",
            "Common.CommonState.SensorsStatesListChanged = BAROMETER, 1",
            "Common.CommonState.SensorsStatesListChanged = ULTRASOUND, 1",
            "Common.CommonState.SensorsStatesListChanged = GPS, 1",
            "Common.CommonState.SensorsStatesListChanged = MAGNETOMETER, 1",
            "Common.MavlinkState.MavlinkFilePlayingStateChanged = STOPPED, , FLIGHTPLAN",
            "Common.FlightPlanState.AvailabilityStateChanged = 1",
            "Common.FlightPlanState.ComponentStateListChanged = GPS, 1",
            "Common.FlightPlanState.ComponentStateListChanged = CALIBRATION, 1",
            "Common.FlightPlanState.ComponentStateListChanged = MAVLINK_FILE, 1",
            "Common.FlightPlanState.ComponentStateListChanged = TAKEOFF, 1",
        });
        INITIAL.put("MiniDrone", new String[] {
            "MiniDrone.PilotingState.FlyingStateChanged = LANDED",
            "MiniDrone.PilotingState.AlertStateChanged = NONE",
            "MiniDrone.PilotingState.AutoTakeOffModeChanged = 0",
            "MiniDrone.PilotingSettingsState.MaxAltitudeChanged = 2.5, 2, 10",
            "MiniDrone.PilotingSettingsState.MaxTiltChanged = 15, 5, 25",
            "MiniDrone.SpeedSettingsState.MaxVerticalSpeedChanged = 0.7, 0.5, 2",
            "MiniDrone.SpeedSettingsState.MaxRotationSpeedChanged = 185, 50, 360",
            "MiniDrone.SpeedSettingsState.MaxHorizontalSpeedChanged = 1, 0.5, 2",
            "MiniDrone.SpeedSettingsState.WheelsChanged = 0",
            "MiniDrone.SettingsState.ProductMotorsVersionChanged = 1, 1, 1.0, 1.0",
            "MiniDrone.SettingsState.ProductMotorsVersionChanged = 2, 1, 1.0, 1.0",
            "MiniDrone.SettingsState.ProductMotorsVersionChanged = 3, 1, 1.0, 1.0",
            "MiniDrone.SettingsState.ProductMotorsVersionChanged = 4, 1, 1.0, 1.0",
            "MiniDrone.SettingsState.ProductInertialVersionChanged = 1.0, 1.0",
            "MiniDrone.SettingsState.CutOutModeChanged = 1",
            "MiniDrone.FloodControlState.FloodControlChanged = 25",
            "MiniDrone.MediaRecordState.PictureStateChanged = 1, 0",
            "MiniDrone.MediaRecordState.PictureStateChangedV2 = READY, 0",
            "Common.CommonState.ProductModel = 0",
            "Common.AccessoryState.SupportedAccessoriesListChanged = NO_ACCESSORY",
            "Common.AccessoryState.SupportedAccessoriesListChanged = STD_WHEELS",
            "Common.AccessoryState.AccessoryConfigChanged = NO_ACCESSORY, 0",
            "Common.AccessoryState.AccessoryConfigModificationEnabled = 1",
            "Common.ChargerState.ChargingInfo = DISCHARGING, 0, 0, 0",
        });
        INITIAL.put("JumpingSumo", new String[] {
            "JumpingSumo.PilotingState.PostureChanged = STANDING",
            "JumpingSumo.PilotingState.AlertStateChanged = NONE",
            "JumpingSumo.PilotingState.SpeedChanged = 0, 0",
            "JumpingSumo.AnimationsState.JumpLoadChanged = UNLOADED",
            "JumpingSumo.AnimationsState.JumpTypeChanged = LONG",
            "JumpingSumo.AnimationsState.JumpMotorProblemChanged = NONE",
            "JumpingSumo.MediaRecordState.PictureStateChanged = 1, 0",
            "JumpingSumo.MediaRecordState.VideoStateChanged = STOPPED, 0",
            "JumpingSumo.MediaRecordState.PictureStateChangedV2 = READY, OK",
            "JumpingSumo.MediaRecordState.VideoStateChangedV2 = STOPPED, OK",
            "JumpingSumo.NetworkSettingsState.WifiSelectionChanged = AUTO_ALL, 2_4GHZ, 6",
            "JumpingSumo.NetworkState.LinkQualityChanged = 4",
            "JumpingSumo.AudioSettingsState.MasterVolumeChanged = 50",
            "JumpingSumo.AudioSettingsState.ThemeChanged = DEFAULT",
            "JumpingSumo.SpeedSettingsState.OutdoorChanged = 0",
            "JumpingSumo.MediaStreamingState.VideoEnableChanged = ENABLED",
            "Common.HeadlightsState.IntensityChanged = 0, 0",
        });
        // The Evo robots: their style model, video auto-record and the animations each has (the
        // light one its headlights', the race one the boost).
        INITIAL.put("ARDISCOVERY_PRODUCT_JS_EVO_LIGHT", new String[] {
            "Common.CommonState.ProductModel = JS_MARSHALL",
            "JumpingSumo.VideoSettingsState.AutorecordChanged = 0",
            "Common.AnimationsState.List = HEADLIGHTS_BLINK, STOPPED, 0",
            "Common.AnimationsState.List = HEADLIGHTS_OSCILLATION, STOPPED, 0",
            "Common.AnimationsState.List = SPIN, STOPPED, 0",
            "Common.AnimationsState.List = TAP, STOPPED, 0",
            "Common.AnimationsState.List = SLOW_SHAKE, STOPPED, 0",
            "Common.AnimationsState.List = METRONOME, STOPPED, 0",
            "Common.AnimationsState.List = ONDULATION, STOPPED, 0",
            "Common.AnimationsState.List = SPIN_JUMP, STOPPED, 0",
            "Common.AnimationsState.List = SLALOM, STOPPED, 0",
        });
        INITIAL.put("ARDISCOVERY_PRODUCT_JS_EVO_RACE", new String[] {
            "Common.CommonState.ProductModel = JS_MAX",
            "JumpingSumo.VideoSettingsState.AutorecordChanged = 0",
            "Common.AnimationsState.List = SPIN, STOPPED, 0",
            "Common.AnimationsState.List = TAP, STOPPED, 0",
            "Common.AnimationsState.List = SLOW_SHAKE, STOPPED, 0",
            "Common.AnimationsState.List = METRONOME, STOPPED, 0",
            "Common.AnimationsState.List = ONDULATION, STOPPED, 0",
            "Common.AnimationsState.List = SPIN_JUMP, STOPPED, 0",
            "Common.AnimationsState.List = SLALOM, STOPPED, 0",
            "Common.AnimationsState.List = BOOST, STOPPED, 0",
        });
        INITIAL.put("SkyController", new String[] {
            "SkyController.SettingsState.ProductSerialChanged = 000000000001",
            "SkyController.SettingsState.ProductVariantChanged = 0",
            "SkyController.AccessPointSettingsState.AccessPointSSIDChanged = SkyController_standin",
            "SkyController.AccessPointSettingsState.AccessPointChannelChanged = 6",
            "SkyController.AccessPointSettingsState.WifiSelectionChanged = MANUAL, 2_4GHZ, 6",
            "SkyController.SkyControllerState.BatteryChanged = 100",
            "SkyController.SkyControllerState.GpsFixChanged = 0",
            "SkyController.SkyControllerState.GpsPositionChanged = 500, 500, 500, 0",
            "SkyController.WifiState.WifiSignalChanged = 4",
            "SkyController.CoPilotingState.PilotingSource = SKYCONTROLLER",
            "SkyController.CalibrationState.MagnetoCalibrationState = CALIBRATED, 100, 100, 100",
            "SkyController.CalibrationState.MagnetoCalibrationQualityUpdatesState = 0",
            "SkyController.GamepadInfosState.GamepadControl = AXIS, 0, LEFT_STICK_X",
            "SkyController.GamepadInfosState.GamepadControl = AXIS, 1, LEFT_STICK_Y",
            "SkyController.GamepadInfosState.GamepadControl = AXIS, 2, RIGHT_STICK_X",
            "SkyController.GamepadInfosState.GamepadControl = AXIS, 3, RIGHT_STICK_Y",
            "SkyController.GamepadInfosState.GamepadControl = BUTTON, 0, BUTTON_0",
            "SkyController.GamepadInfosState.GamepadControl = BUTTON, 1, BUTTON_1",
        });
    }

    // List states: how many leading arguments tell their entries apart.
    private static final Map<String, Integer> LISTS = new HashMap<String, Integer>();

    static
    {
        for (String list : new String[] { "Common.CommonState.MassStorageStateListChanged", "Common.CommonState.MassStorageInfoStateListChanged",
                "Common.CommonState.SensorsStatesListChanged", "Common.FlightPlanState.ComponentStateListChanged", "Common.AnimationsState.List",
                "Common.AccessoryState.SupportedAccessoriesListChanged", "MiniDrone.SettingsState.ProductMotorsVersionChanged",
                "ARDrone3.NetworkState.WifiScanListChanged", "JumpingSumo.NetworkState.WifiScanListChanged", "JumpingSumo.RoadPlanState.ScriptMetadataListChanged",
                "SkyController.WifiState.WifiList", "SkyController.DeviceState.DeviceList", "SkyController.ButtonMappingsState.CurrentButtonMappings",
                "SkyController.ButtonMappingsState.AvailableButtonMappings", "SkyController.AxisMappingsState.CurrentAxisMappings",
                "SkyController.AxisMappingsState.AvailableAxisMappings", "SkyController.AxisFiltersState.CurrentAxisFilters",
                "SkyController.AxisFiltersState.PresetAxisFilters", "CommonDebug.DebugSettingsState.Info" })
        {
            LISTS.put(list, 1);
        }
        for (String list : new String[] { "ARDrone3.NetworkState.WifiAuthChannelListChanged", "JumpingSumo.NetworkState.WifiAuthChannelListChanged",
                "SkyController.WifiState.WifiAuthChannelListChanged", "SkyController.GamepadInfosState.GamepadControl" })
        {
            LISTS.put(list, 2);
        }
    }

    // Setting commands whose answer does not follow the naming rule: command, then the states it sets.
    private static final String[][] ECHOES = {
        { "Common.Accessory.Config", "Common.AccessoryState.AccessoryConfigChanged" },
        { "ARDrone3.Antiflickering.SetMode", "ARDrone3.AntiflickeringState.ModeChanged" },
        { "ARDrone3.NetworkSettings.WifiSecurity", "ARDrone3.NetworkSettingsState.WifiSecurityChanged", "ARDrone3.NetworkSettingsState.WifiSecurity" },
        { "ARDrone3.GPSSettings.SetHome", "ARDrone3.GPSSettingsState.HomeChanged" },
        { "ARDrone3.GPSSettings.HomeType", "ARDrone3.GPSSettingsState.HomeTypeChanged", "ARDrone3.GPSState.HomeTypeChosenChanged" },
        { "SkyController.CoPiloting.SetPilotingSource", "SkyController.CoPilotingState.PilotingSource" },
        { "SkyController.Calibration.EnableMagnetoCalibrationQualityUpdates", "SkyController.CalibrationState.MagnetoCalibrationQualityUpdatesState" },
        { "CommonDebug.DebugSettings.Set", "CommonDebug.DebugSettingsState.ListChanged" },
        { "Common.Audio.ControllerReadyForStreaming", "Common.AudioState.AudioStreamingRunning" },
    };

    // Requests answered with a list (or one state) and an end marker. A "Set..." request first
    // stores its arguments as an entry; a "Default..." one first restores the initial entries. A
    // Wi-Fi scan is answered once it is over (answer()).
    private static final String[][] REQUESTS = {
        { "ARDrone3.Network.WifiScan", "ARDrone3.NetworkState.WifiScanListChanged", "ARDrone3.NetworkState.AllWifiScanChanged" },
        { "ARDrone3.Network.WifiAuthChannel", "ARDrone3.NetworkState.WifiAuthChannelListChanged", "ARDrone3.NetworkState.AllWifiAuthChannelChanged" },
        { "JumpingSumo.Network.WifiScan", "JumpingSumo.NetworkState.WifiScanListChanged", "JumpingSumo.NetworkState.AllWifiScanChanged" },
        { "JumpingSumo.Network.WifiAuthChannel", "JumpingSumo.NetworkState.WifiAuthChannelListChanged", "JumpingSumo.NetworkState.AllWifiAuthChannelChanged" },
        { "JumpingSumo.RoadPlan.AllScriptsMetadata", "JumpingSumo.RoadPlanState.ScriptMetadataListChanged", "JumpingSumo.RoadPlanState.AllScriptsMetadataChanged" },
        { "SkyController.Wifi.RequestWifiList", "SkyController.WifiState.WifiList", null },
        { "SkyController.Wifi.RequestCurrentWifi", "SkyController.WifiState.ConnexionChanged", null },
        { "SkyController.Wifi.WifiAuthChannel", "SkyController.WifiState.WifiAuthChannelListChanged", "SkyController.WifiState.AllWifiAuthChannelChanged" },
        { "SkyController.Device.RequestDeviceList", "SkyController.DeviceState.DeviceList", null },
        { "SkyController.Device.RequestCurrentDevice", "SkyController.DeviceState.ConnexionChanged", null },
        { "SkyController.GamepadInfos.GetGamepadControls", "SkyController.GamepadInfosState.GamepadControl", "SkyController.GamepadInfosState.AllGamepadControlsSent" },
        { "SkyController.ButtonMappings.GetCurrentButtonMappings", "SkyController.ButtonMappingsState.CurrentButtonMappings", "SkyController.ButtonMappingsState.AllCurrentButtonMappingsSent" },
        { "SkyController.ButtonMappings.SetButtonMapping", "SkyController.ButtonMappingsState.CurrentButtonMappings", "SkyController.ButtonMappingsState.AllCurrentButtonMappingsSent" },
        { "SkyController.ButtonMappings.DefaultButtonMapping", "SkyController.ButtonMappingsState.CurrentButtonMappings", "SkyController.ButtonMappingsState.AllCurrentButtonMappingsSent" },
        { "SkyController.ButtonMappings.GetAvailableButtonMappings", "SkyController.ButtonMappingsState.AvailableButtonMappings", "SkyController.ButtonMappingsState.AllAvailableButtonsMappingsSent" },
        { "SkyController.AxisMappings.GetCurrentAxisMappings", "SkyController.AxisMappingsState.CurrentAxisMappings", "SkyController.AxisMappingsState.AllCurrentAxisMappingsSent" },
        { "SkyController.AxisMappings.SetAxisMapping", "SkyController.AxisMappingsState.CurrentAxisMappings", "SkyController.AxisMappingsState.AllCurrentAxisMappingsSent" },
        { "SkyController.AxisMappings.DefaultAxisMapping", "SkyController.AxisMappingsState.CurrentAxisMappings", "SkyController.AxisMappingsState.AllCurrentAxisMappingsSent" },
        { "SkyController.AxisMappings.GetAvailableAxisMappings", "SkyController.AxisMappingsState.AvailableAxisMappings", "SkyController.AxisMappingsState.AllAvailableAxisMappingsSent" },
        { "SkyController.AxisFilters.GetCurrentAxisFilters", "SkyController.AxisFiltersState.CurrentAxisFilters", "SkyController.AxisFiltersState.AllCurrentFiltersSent" },
        { "SkyController.AxisFilters.SetAxisFilter", "SkyController.AxisFiltersState.CurrentAxisFilters", "SkyController.AxisFiltersState.AllCurrentFiltersSent" },
        { "SkyController.AxisFilters.DefaultAxisFilters", "SkyController.AxisFiltersState.CurrentAxisFilters", "SkyController.AxisFiltersState.AllCurrentFiltersSent" },
        { "SkyController.AxisFilters.GetPresetAxisFilters", "SkyController.AxisFiltersState.PresetAxisFilters", "SkyController.AxisFiltersState.AllPresetFiltersSent" },
        { "CommonDebug.DebugSettings.GetAll", "CommonDebug.DebugSettingsState.Info", null },
    };

    private static final ScheduledExecutorService LATER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r, "stand-in device");
            t.setDaemon(true);
            return t;
        }
    });

    private final ARDISCOVERY_PRODUCT_ENUM product;
    private final Set<String> plays = new LinkedHashSet<String>();
    private final Map<String, Map<List<Object>, Object[]>> states = new LinkedHashMap<String, Map<List<Object>, Object[]>>();
    private boolean answeredAll;
    // A SkyController: the device it relays (its name and product), and whether it watches what discovery lists.
    private String relayed;
    private ARDISCOVERY_PRODUCT_ENUM relayedProduct;
    private boolean watching;
    // The Wi-Fi scans running (their request commands' names).
    private final Set<String> scanning = new LinkedHashSet<String>();

    /**
     * c2dPort: the port the app sends on, -1 on a Bluetooth link; a device that discovery lists
     * gives DEVICE_C2D_PORT plus its product's ID in the handshake, a mini drone it lists has an
     * address that starts with its product's ID (ARDiscoveryService).
     */
    ARStandInDevice(int c2dPort, String address)
    {
        product = ARDiscoveryService.getProductFromProductID((c2dPort < 0) ? Integer.parseInt(address.substring(0, 5).replace(":", ""), 16) : c2dPort - ARDiscoveryService.DEVICE_C2D_PORT);
        load("Common", null, false);
        String discovered = (c2dPort < 0) ? "MiniDrone" : (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX) ? discoveredProject()
                : project(product) + "," + product.name();
        for (String project : (System.getProperty(PLAYS_PROPERTY, "") + "," + discovered).split(","))
        {
            if (INITIAL.containsKey(project.trim()))
            {
                play(null, project.trim());
            }
        }
    }

    /** The project of the one family of the Wi-Fi products discovery lists, or null. */
    private static String discoveredProject()
    {
        Set<String> projects = new LinkedHashSet<String>();
        for (String device : System.getProperty(ARDiscoveryService.DEVICES_PROPERTY, "").split(","))
        {
            try
            {
                ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.valueOf(device.split(":")[0].trim());
                if (ARDiscoveryService.getProductNetworkFromProduct(product) != ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BLESERVICE)
                {
                    projects.add(project(product));
                }
            }
            catch (IllegalArgumentException notAProduct)
            {
                // an entry that names no product lists no device
            }
        }
        return (projects.size() == 1) ? projects.iterator().next() : null;
    }

    /** The command project a product speaks (the fixed wing speaks ARDrone3). */
    private static String project(ARDISCOVERY_PRODUCT_ENUM product)
    {
        switch (ARDiscoveryService.getProductFamily(product))
        {
            case ARDISCOVERY_PRODUCT_FAMILY_JS: return "JumpingSumo";
            case ARDISCOVERY_PRODUCT_FAMILY_SKYCONTROLLER: return "SkyController";
            case ARDISCOVERY_PRODUCT_FAMILY_MINIDRONE: return "MiniDrone";
            default: return "ARDrone3";
        }
    }

    /**
     * The Wi-Fi devices around a SkyController by name: those that discovery lists, the remotes
     * left out; with none listed, the stand-in's own drone.
     */
    private static Map<String, ARDISCOVERY_PRODUCT_ENUM> relayable()
    {
        Map<String, ARDISCOVERY_PRODUCT_ENUM> devices = new LinkedHashMap<String, ARDISCOVERY_PRODUCT_ENUM>();
        for (String device : System.getProperty(ARDiscoveryService.DEVICES_PROPERTY, "").split(","))
        {
            String[] parts = device.split(":", 2);
            try
            {
                ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.valueOf(parts[0].trim());
                if (parts.length == 2 && !parts[1].trim().isEmpty() && ARDiscoveryService.getProductID(product) != 0 && !project(product).equals("SkyController")
                        && ARDiscoveryService.getProductNetworkFromProduct(product) == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_NSNETSERVICE)
                {
                    devices.put(parts[1].trim(), product);
                }
            }
            catch (IllegalArgumentException notAProduct)
            {
                // an entry that names no product lists no device
            }
        }
        if (devices.isEmpty())
        {
            devices.put(OWN_DRONE, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        }
        return devices;
    }

    /**
     * The firmware version it runs, as the updater stand-in tells it for its product
     * (ARUpdaterUploader.getDeviceVersion: changed by an upload): the product a SkyController
     * relays, else the product of its link, else the product discovery lists of the family it
     * plays, else that family's first product.
     */
    private String softwareVersion()
    {
        if (relayedProduct != null)
        {
            return ARUpdaterUploader.getDeviceVersion(relayedProduct);
        }
        if (product != ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX)
        {
            return ARUpdaterUploader.getDeviceVersion(product);
        }
        ARDISCOVERY_PRODUCT_ENUM played = plays.contains("MiniDrone") ? ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE
                : plays.contains("JumpingSumo") ? ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS : ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE;
        for (String device : System.getProperty(ARDiscoveryService.DEVICES_PROPERTY, "").split(","))
        {
            for (ARDISCOVERY_PRODUCT_ENUM listed : ARDISCOVERY_PRODUCT_ENUM.values())
            {
                if (listed.name().equals(device.split(":")[0].trim()) && ARDiscoveryService.getProductFamily(listed) == ARDiscoveryService.getProductFamily(played))
                {
                    return ARUpdaterUploader.getDeviceVersion(listed);
                }
            }
        }
        return ARUpdaterUploader.getDeviceVersion(played);
    }

    /** Takes one command sent by the app on link, and answers it on the same link. */
    synchronized void receive(ARNetworkManager link, byte[] bytes)
    {
        ARCommandsTable.Entry e = ARCommandsTable.entryOf(bytes, bytes.length);
        Object[] a = (e == null) ? null : ARCommandsTable.decodeArgs(e, bytes, bytes.length);
        if (a == null)
        {
            return;
        }
        if (INITIAL.containsKey(e.project) && !e.project.equals("Common"))
        {
            play(answeredAll ? link : null, e.project);
        }
        if (!answer(link, e, a))
        {
            echo(link, e, a);
        }
        if (answeredAll && plays.contains("SkyController") && !watching)
        {
            watch(link);
        }
    }

    /** A SkyController looks at the devices around it every second while its link runs (relay()). */
    private void watch(final ARNetworkManager link)
    {
        watching = true;
        LATER.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (ARStandInDevice.this)
                {
                    if (link.isRunning())
                    {
                        relay(link);
                        LATER.schedule(this, 1, TimeUnit.SECONDS);
                    }
                }
            }
        }, 1, TimeUnit.SECONDS);
    }

    /** Starts playing a project: loads its states and, when given a link, sends them. */
    private void play(ARNetworkManager link, String project)
    {
        if (plays.add(project))
        {
            List<String> loaded = load(project, null, false);
            if (project.equals("ARDrone3") || project.equals("JumpingSumo") || project.equals("SkyController"))
            {
                String p = project.equals("SkyController") ? "SkyController.WifiState" : project + ".NetworkState";
                for (int channel : new int[] { 1, 6, 11, 36, 40, 44, 48, 149, 153, 157, 161 })
                {
                    put(null, p + ".WifiAuthChannelListChanged", channel < 36 ? "2_4GHZ" : "5GHZ", channel, 1);
                }
            }
            for (String name : (link == null) ? new ArrayList<String>() : loaded)
            {
                send(link, name);
            }
            if (project.equals("SkyController"))
            {
                relay(link);
            }
        }
    }

    /**
     * A SkyController sees the Wi-Fi devices around it (relayable()): its Wi-Fi list and device
     * list hold them, both sent on link when they change; when it relays none of them it
     * connects to the first.
     */
    private void relay(ARNetworkManager link)
    {
        Map<String, ARDISCOVERY_PRODUCT_ENUM> devices = relayable();
        boolean changed = false;
        for (String name : new String[] { WIFI_LIST, DEVICE_LIST })
        {
            Map<List<Object>, Object[]> entries = states.get(name);
            for (Iterator<Object[]> it = (entries == null) ? new ArrayList<Object[]>().iterator() : entries.values().iterator(); it.hasNext(); )
            {
                if (!devices.containsKey(it.next()[name.equals(WIFI_LIST) ? 1 : 0]))
                {
                    it.remove();
                    changed = true;
                }
            }
        }
        Map<List<Object>, Object[]> listed = states.get(DEVICE_LIST);
        for (String device : devices.keySet())
        {
            if (listed == null || !listed.containsKey(Arrays.<Object>asList(device)))
            {
                int hash = device.hashCode();
                String bssid = String.format("00:00:%02X:%02X:%02X:%02X", hash >>> 24, (hash >> 16) & 0xff, (hash >> 8) & 0xff, hash & 0xff);
                put(null, WIFI_LIST, bssid, device, 0, 0, -40, 2437);
                put(null, DEVICE_LIST, device);
                listed = states.get(DEVICE_LIST);
                changed = true;
            }
        }
        if (changed && link != null)
        {
            send(link, WIFI_LIST);
            send(link, DEVICE_LIST);
        }
        if (relayed == null || !devices.containsKey(relayed))
        {
            String first = devices.keySet().iterator().next();
            connect(link, first);
        }
    }

    /**
     * A SkyController connects to the device of that name that it sees: the device behind it
     * plays that product from then on. Another device than the one it relays starts from its
     * initial states, connected a second after the other's disconnection. False for a device it
     * does not see.
     */
    private boolean connect(ARNetworkManager link, String name)
    {
        ARDISCOVERY_PRODUCT_ENUM device = relayable().get(name);
        if (device == null)
        {
            return false;
        }
        int id = ARDiscoveryService.getProductID(device);
        Map<List<Object>, Object[]> networks = states.get(WIFI_LIST);
        for (Object[] n : (networks == null) ? new ArrayList<Object[]>() : new ArrayList<Object[]>(networks.values()))
        {
            if (n[1].equals(name))
            {
                put(null, WIFI_LIST, n[0], name, n[2], 1, n[4], n[5]);
            }
        }
        if (relayed != null && relayed.equals(name))
        {
            put(link, WIFI_CONNEXION, name, "CONNECTED");
            return put(link, DEVICE_CONNEXION, "CONNECTED", name, id);
        }
        boolean another = relayed != null;
        if (another)
        {
            put(link, DEVICE_CONNEXION, "NOTCONNECTED", relayed, ARDiscoveryService.getProductID(relayedProduct));
            put(link, WIFI_CONNEXION, relayed, "DISCONNECTED");
            for (Iterator<String> it = states.keySet().iterator(); it.hasNext(); )
            {
                if (!it.next().startsWith("SkyController."))
                {
                    it.remove();
                }
            }
            plays.retainAll(Arrays.asList("SkyController"));
            load("Common", null, false);
            later(link, 1000, WIFI_CONNEXION, name, "CONNECTED");
            later(link, 1000, DEVICE_CONNEXION, "CONNECTED", name, id);
        }
        else
        {
            put(link, WIFI_CONNEXION, name, "CONNECTED");
            put(link, DEVICE_CONNEXION, "CONNECTED", name, id);
        }
        for (String project : (System.getProperty(PLAYS_PROPERTY, "") + "," + project(device) + "," + device.name()).split(","))
        {
            if (INITIAL.containsKey(project.trim()))
            {
                play(another ? null : link, project.trim());
            }
        }
        relayed = name;
        relayedProduct = device;
        return true;
    }

    /**
     * Stores the initial entries of project: all of them, those of the state named only, or its
     * settings only (replacing the current ones). Returns the names of the states loaded.
     */
    private List<String> load(String project, String only, boolean settingsOnly)
    {
        List<String> names = new ArrayList<String>();
        for (String line : INITIAL.get(project))
        {
            int eq = line.indexOf('=');
            String name = line.substring(0, eq).trim();
            boolean settings = ARCommandsTable.get(name).className.endsWith("SettingsState");
            if ((only == null || only.equals(name)) && (settings || !settingsOnly))
            {
                if (!names.contains(name))
                {
                    names.add(name);
                    if (settingsOnly)
                    {
                        states.remove(name);
                    }
                }
                put(null, name, (Object[]) line.substring(eq + 1).split(",", -1));
            }
        }
        return names;
    }

    /** The sequences and special answers; false when the command has none. */
    private boolean answer(final ARNetworkManager link, ARCommandsTable.Entry e, final Object[] a)
    {
        final String p = e.project;
        String flying = p + ".PilotingState.FlyingStateChanged";
        switch (e.className + "." + e.command)
        {
            case "Settings.AllSettings":
            case "Common.AllStates":
                boolean settings = e.className.equals("Settings");
                for (String project : projects(p))
                {
                    sendAll(link, project, settings);
                }
                answeredAll = true;
                return put(link, settings ? p + ".SettingsState.AllSettingsChanged" : p + ".CommonState.AllStatesChanged");
            case "Settings.Reset":
                for (String project : projects(p))
                {
                    load(project, null, true);
                }
                put(link, p + ".SettingsState.ResetChanged");
                return answer(link, ARCommandsTable.get(p + ".Settings.AllSettings"), a);
            case "Piloting.TakeOff":
                return !is(flying, "LANDED") || sequence(link, flying, "TAKINGOFF", "HOVERING");
            case "Piloting.Landing":
                return !(is(flying, "HOVERING") || is(flying, "FLYING")) || sequence(link, flying, "LANDING", "LANDED");
            case "Piloting.Emergency":
                return sequence(link, flying, "EMERGENCY", "LANDED");
            case "Piloting.FlatTrim":
                return put(link, p + ".PilotingState.FlatTrimChanged");
            case "Piloting.PCMD":
                if (p.equals("JumpingSumo"))
                {
                    Object[] speed = get(p + ".PilotingState.SpeedChanged");
                    return speed[0].equals(a[1]) || put(link, p + ".PilotingState.SpeedChanged", a[1], a[1]);
                }
                boolean moving = (Byte) a[0] != 0 && ((Byte) a[1] != 0 || (Byte) a[2] != 0 || (Byte) a[3] != 0 || (Byte) a[4] != 0);
                if (moving ? is(flying, "HOVERING") : is(flying, "FLYING"))
                {
                    put(link, flying, moving ? "FLYING" : "HOVERING");
                }
                return true;
            case "Piloting.NavigateHome":
                String home = p + ".PilotingState.NavigateHomeStateChanged";
                if ((Byte) a[0] == 0 || !(is(flying, "HOVERING") || is(flying, "FLYING")))
                {
                    return put(link, home, "AVAILABLE", (Byte) a[0] == 0 ? "STOPPED" : "FINISHED");
                }
                put(link, home, "INPROGRESS", "USERREQUEST");
                later(link, 3000, home, "AVAILABLE", "FINISHED");
                return true;
            case "MediaRecord.Picture":
                put(link, p + ".MediaRecordState.PictureStateChanged", 0, a[0]);
                later(link, 500, p + ".MediaRecordState.PictureStateChanged", 1, a[0]);
                return true;
            case "MediaRecord.PictureV2":
                put(link, p + ".MediaRecordState.PictureStateChangedV2", "BUSY", 0);
                later(link, 500, p + ".MediaRecordEvent.PictureEventChanged", "TAKEN", 0);
                later(link, 500, p + ".MediaRecordState.PictureStateChangedV2", "READY", 0);
                return true;
            case "MediaRecord.Video":
                return put(link, p + ".MediaRecordState.VideoStateChanged", (Integer) a[0] != 0 ? "STARTED" : "STOPPED", a[1]);
            case "MediaRecord.VideoV2":
                boolean start = (Integer) a[0] != 0;
                put(link, p + ".MediaRecordState.VideoStateChangedV2", start ? "STARTED" : "STOPPED", 0);
                return put(link, p + ".MediaRecordEvent.VideoEventChanged", start ? "START" : "STOP", 0);
            case "MediaStreaming.VideoEnable":
                return put(link, p + ".MediaStreamingState.VideoEnableChanged", (Byte) a[0] != 0 ? 0 : 1);
            case "NetworkSettings.WifiSelection":
                String band = constant(e, 1, a[1]);
                return put(link, p + ".NetworkSettingsState.WifiSelectionChanged", constant(e, 0, a[0]).equals("MANUAL") ? "MANUAL" : "AUTO_" + band, band, a[2]);
            case "Network.WifiScan":
                // a scan takes a while: its list (REQUESTS) comes from the device's thread once it is
                // over; a request while one runs gets that one's answer
                if (scanning.add(e.name))
                {
                    LATER.schedule(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            synchronized (ARStandInDevice.this)
                            {
                                scanning.remove(e.name);
                                request(link, e, a);
                            }
                        }
                    }, 500, TimeUnit.MILLISECONDS);
                }
                return true;
            case "Animations.JumpLoad":
                return put(link, p + ".AnimationsState.JumpLoadChanged", "LOADED");
            case "Animations.JumpStop":
            case "Animations.JumpCancel":
                return put(link, p + ".AnimationsState.JumpLoadChanged", "UNLOADED");
            case "Animations.Jump":
                put(link, p + ".AnimationsState.JumpTypeChanged", a[0]);
                later(link, 500, p + ".AnimationsState.JumpLoadChanged", "UNLOADED");
                return true;
            case "Animations.SimpleAnimation":
            case "Animations.StartAnimation":
            case "Animations.StopAnimation":
            case "Animations.StopAllAnimations":
                // a common animation has the value of its entry in the device's list
                ARCommandsTable.Entry animEnum = p.equals("Common") ? ARCommandsTable.get("Common.AnimationsState.List") : e;
                String anim = (a.length == 0) ? "STOP" : constant(animEnum, 0, a[0]).replace("_", "");
                boolean stop = anim.equals("STOP") || e.command.startsWith("Stop");
                for (String name : constants(ARCommandsTable.get("Common.AnimationsState.List"), 0))
                {
                    boolean running = is("Common.AnimationsState.List", name, "STARTED");
                    if (name.replace("_", "").equals(anim) || (anim.equals("STOP") && running))
                    {
                        put(link, "Common.AnimationsState.List", name, stop ? "STOPPED" : "STARTED", 0);
                        if (!stop && e.command.equals("SimpleAnimation"))
                        {
                            later(link, 2000, "Common.AnimationsState.List", name, "STOPPED", 0);
                        }
                    }
                }
                return true;
            case "RoadPlan.ScriptUploaded":
                put(link, p + ".RoadPlanState.ScriptMetadataListChanged", a[0], 1, p, a[0], System.currentTimeMillis() / 1000);
                return put(link, p + ".RoadPlanState.ScriptUploadChanged", "OK");
            case "RoadPlan.ScriptDelete":
                Map<List<Object>, Object[]> scripts = states.get(p + ".RoadPlanState.ScriptMetadataListChanged");
                boolean found = scripts != null && scripts.remove(Arrays.asList(a[0])) != null;
                return put(link, p + ".RoadPlanState.ScriptDeleteChanged", found ? "OK" : "NOTFOUND");
            case "RoadPlan.PlayScript":
                scripts = states.get(p + ".RoadPlanState.ScriptMetadataListChanged");
                if (scripts == null || !scripts.containsKey(Arrays.asList(a[0])))
                {
                    return put(link, p + ".RoadPlanState.PlayScriptChanged", "SCRIPT_NO_SUCH_SCRIPT");
                }
                put(link, p + ".RoadPlanState.PlayScriptChanged", "SCRIPT_STARTED");
                later(link, 3000, p + ".RoadPlanState.PlayScriptChanged", "SCRIPT_FINISHED");
                return true;
            case "Mavlink.Start":
            case "Mavlink.Pause":
            case "Mavlink.Stop":
                String mavlink = "Common.MavlinkState.MavlinkFilePlayingStateChanged";
                Object[] playing = get(mavlink);
                if (playing == null && a.length == 0)
                {
                    return true;
                }
                String state = e.command.equals("Start") ? "PLAYING" : e.command.equals("Pause") ? "PAUSED" : "STOPPED";
                return put(link, mavlink, state, (a.length > 0) ? a[0] : playing[1], (a.length > 0) ? a[1] : playing[2]);
            case "Calibration.MagnetoCalibration":
                String c = "Common.CalibrationState.MagnetoCalibration";
                if ((Byte) a[0] == 0)
                {
                    return put(link, c + "StartedChanged", 0);
                }
                put(link, c + "StartedChanged", 1);
                put(link, c + "AxisToCalibrateChanged", "XAXIS");
                later(link, 1000, c + "AxisToCalibrateChanged", "YAXIS");
                later(link, 2000, c + "AxisToCalibrateChanged", "ZAXIS");
                later(link, 3000, c + "StateChanged", 1, 1, 1, 0);
                later(link, 3000, c + "RequiredState", 0);
                later(link, 3000, c + "AxisToCalibrateChanged", "NONE");
                later(link, 3000, c + "StartedChanged", 0);
                return true;
            case "Wifi.ForgetWifi":
            case "Wifi.ConnectToWifi":
                // the listed network of that name: saved once connected to, no longer (as it tells) once forgotten
                boolean connect = e.command.equals("ConnectToWifi");
                Map<List<Object>, Object[]> networks = states.get(p + ".WifiState.WifiList");
                for (Object[] n : (networks == null) ? new ArrayList<Object[]>() : new ArrayList<Object[]>(networks.values()))
                {
                    if (n[1].equals(a[connect ? 1 : 0]))
                    {
                        put(connect ? null : link, p + ".WifiState.WifiList", n[0], n[1], n[2], connect ? 1 : 0, n[4], n[5]);
                    }
                }
                return !connect || connect(link, (String) a[1]) || put(link, p + ".WifiState.ConnexionChanged", a[1], "CONNECTED");
            case "Common.Reboot":
                send(link, VERSION);
                return true;
            case "Device.ConnectToDevice":
                // a device it does not see: it stays connected to the one it relays
                if (!connect(link, (String) a[0]))
                {
                    send(link, p + ".DeviceState.ConnexionChanged");
                }
                return true;
            default:
                return request(link, e, a);
        }
    }

    /** The list requests of REQUESTS; false when the command is not one. */
    private boolean request(ARNetworkManager link, ARCommandsTable.Entry e, Object[] a)
    {
        for (String[] row : REQUESTS)
        {
            if (row[0].equals(e.name))
            {
                if (e.command.startsWith("Set"))
                {
                    put(null, row[1], a);
                }
                else if (e.command.startsWith("Default"))
                {
                    states.remove(row[1]);
                    for (String project : INITIAL.keySet())
                    {
                        load(project, row[1], false);
                    }
                }
                send(link, row[1]);
                return (row[2] == null) || put(link, row[2]);
            }
        }
        return false;
    }

    /** Echoes a setting command as the state(s) it changes: its arguments replace the leading ones. */
    private void echo(ARNetworkManager link, ARCommandsTable.Entry e, Object[] a)
    {
        List<String> targets = new ArrayList<String>();
        for (String[] row : ECHOES)
        {
            if (row[0].equals(e.name))
            {
                targets.addAll(Arrays.asList(row).subList(1, row.length));
            }
        }
        String stateClass = e.project + "." + e.className + "State.";
        for (String name : new String[] { e.command + "Changed", e.command, e.command.replace("Selection", "Changed") })
        {
            if (targets.isEmpty() && a.length > 0 && ARCommandsTable.get(stateClass + name) != null)
            {
                targets.add(stateClass + name);
            }
        }
        for (String target : targets)
        {
            ARCommandsTable.Entry t = ARCommandsTable.get(target);
            Object[] current = get(target);
            Object[] args = (current == null) ? new Object[t.types.length] : current.clone();
            System.arraycopy(a, 0, args, 0, Math.min(a.length, args.length));
            List<String> names = Arrays.asList(t.argNames);
            if (names.contains("min") && names.contains("max") && current != null)
            {
                float v = Math.min(Math.max(((Number) args[0]).floatValue(), (Float) args[names.indexOf("min")]), (Float) args[names.indexOf("max")]);
                args[0] = v;
            }
            put(link, target, args);
        }
    }

    /** The state now, then the next one a second later. */
    private boolean sequence(final ARNetworkManager link, String state, String now, String then)
    {
        put(link, state, now);
        later(link, 1000, state, then);
        if (state.startsWith("ARDrone3."))
        {
            later(link, 1000, "ARDrone3.PilotingState.AltitudeChanged", then.equals("HOVERING") ? 1 : 0);
        }
        return true;
    }

    private void later(final ARNetworkManager link, long ms, final String state, final Object... args)
    {
        LATER.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (ARStandInDevice.this)
                {
                    put(link.isRunning() ? link : null, state, args);
                }
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    /** The projects an AllSettings / AllStates of project p answers for: Common ones cover the drone, not the SkyController. */
    private List<String> projects(String p)
    {
        List<String> projects = new ArrayList<String>(Arrays.asList(p));
        if (p.equals("Common"))
        {
            projects.addAll(plays);
            projects.remove("SkyController");
        }
        return projects;
    }

    /** Sends every settings (or every other) state of project. */
    private void sendAll(ARNetworkManager link, String project, boolean settings)
    {
        for (String name : states.keySet())
        {
            ARCommandsTable.Entry e = ARCommandsTable.get(name);
            if (e.project.equals(project) && e.className.endsWith("SettingsState") == settings)
            {
                send(link, name);
            }
        }
    }

    private void send(ARNetworkManager link, String name)
    {
        if (name.equals(VERSION) && get(name) != null)
        {
            get(name)[0] = softwareVersion();
        }
        Map<List<Object>, Object[]> entries = states.get(name);
        for (Object[] args : (entries == null) ? new ArrayList<Object[]>() : new ArrayList<Object[]>(entries.values()))
        {
            link.receive(link.answerBufferId(), ARCommandsTable.encode(ARCommandsTable.get(name), args));
        }
    }

    /**
     * Stores the state (an entry of a list state; events and argument-less markers are not
     * stored) and sends it on link when given. An argument may be given as text: a number, a
     * string, or an enum constant's name after its enum's prefix.
     */
    private boolean put(ARNetworkManager link, String name, Object... raw)
    {
        ARCommandsTable.Entry e = ARCommandsTable.get(name);
        Object[] args = new Object[raw.length];
        for (int i = 0; i < raw.length; i++)
        {
            args[i] = value(name, i, raw[i]);
        }
        if (args.length > 0 && !e.className.endsWith("Event"))
        {
            Map<List<Object>, Object[]> entries = states.get(name);
            if (entries == null)
            {
                entries = new LinkedHashMap<List<Object>, Object[]>();
                states.put(name, entries);
            }
            Integer keySize = LISTS.get(name);
            entries.put(Arrays.asList(args).subList(0, (keySize == null) ? 0 : keySize), args);
        }
        if (link != null)
        {
            link.receive(link.answerBufferId(), ARCommandsTable.encode(e, args));
        }
        return true;
    }

    private Object[] get(String name)
    {
        Map<List<Object>, Object[]> entries = states.get(name);
        return (entries == null || entries.isEmpty()) ? null : entries.values().iterator().next();
    }

    /** Whether the state holds that enum constant as first argument (or the list entry keyed by key as second). */
    private boolean is(String name, String constant)
    {
        Object[] current = get(name);
        return current != null && current[0].equals(value(name, 0, constant));
    }

    private boolean is(String name, String key, String constant)
    {
        Map<List<Object>, Object[]> entries = states.get(name);
        Object[] entry = (entries == null) ? null : entries.get(Arrays.<Object>asList(value(name, 0, key)));
        return entry != null && entry[1].equals(value(name, 1, constant));
    }

    /** The argument as its wire type (Byte, Short, Integer for enums, ...). */
    private static Object value(String name, int arg, Object raw)
    {
        ARCommandsTable.Entry e = ARCommandsTable.get(name);
        char type = e.types[arg];
        String text = (raw == null) ? "0" : raw.toString().trim();
        if (type == 's')
        {
            return (raw == null) ? "" : text;
        }
        if (type == 'e' && !(raw instanceof Number) && !text.matches("-?[0-9]+"))
        {
            try
            {
                Class<?> cls = enumClass(e, arg);
                Object constant = cls.getField(cls.getSimpleName().replace("_ENUM", "_") + text).get(null);
                return cls.getMethod("getValue").invoke(constant);
            }
            catch (ReflectiveOperationException ex)
            {
                throw new IllegalArgumentException(name + ": " + text, ex);
            }
        }
        double number = (raw instanceof Number) ? ((Number) raw).doubleValue() : Double.parseDouble(text);
        switch (type)
        {
            case 'b': return (byte) number;
            case 'h': return (short) number;
            case 'l': return (long) number;
            case 'f': return (float) number;
            case 'd': return number;
            default: return (int) number;
        }
    }

    private static Class<?> enumClass(ARCommandsTable.Entry e, int arg) throws ClassNotFoundException
    {
        String name = "ARCOMMANDS_" + (e.project + "_" + e.className + "_" + e.command + "_" + e.argNames[arg]).toUpperCase() + "_ENUM";
        return Class.forName(ARCommandsTable.class.getPackage().getName() + "." + name);
    }

    /** The names (after their enum's prefix) of the constants of an enum argument. */
    private static List<String> constants(ARCommandsTable.Entry e, int arg)
    {
        List<String> names = new ArrayList<String>();
        try
        {
            Class<?> cls = enumClass(e, arg);
            for (Object constant : cls.getEnumConstants())
            {
                String full = ((Enum<?>) constant).name();
                if (full.startsWith(cls.getSimpleName().replace("_ENUM", "_")) && !full.endsWith("_MAX"))
                {
                    names.add(full.substring(cls.getSimpleName().length() - 4));
                }
            }
        }
        catch (ClassNotFoundException ex)
        {
            // an argument without enum class has no named constants
        }
        return names;
    }

    /** The name of the constant of that value of an enum argument, or its number. */
    private static String constant(ARCommandsTable.Entry e, int arg, Object v)
    {
        for (String name : constants(e, arg))
        {
            if (value(e.name, arg, name).equals(v))
            {
                return name;
            }
        }
        return String.valueOf(v);
    }
}
