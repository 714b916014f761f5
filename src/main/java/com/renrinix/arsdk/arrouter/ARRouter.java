/*
 * Runs as a bound Android service that relays network traffic between a remote device, a
 * controller process on the loopback address, and an optional tablet. Setters first store ports,
 * the device address and mirrored buffer parameter lists. connect() then builds an
 * ARRouterToController and an ARRouterToDevice, each owning one network manager pair and one
 * ARRouterDataForwarderThread per buffer id; every forwarder reads its buffer and rewrites the
 * data to each registered sender on the same id. connectToTablet() adds an ARRouterToTablet, which
 * forwards commands and also decodes SkyController commands locally, replying through
 * sendDataAckToTablet. Command filters decide what is forwarded, what is decoded, and which device
 * command triggers the tablet video link.
 */
package com.renrinix.arsdk.arrouter;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_FILTER_STATUS_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_GENERATOR_ERROR_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_COPILOTINGSTATE_PILOTINGSOURCE_SOURCE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_COPILOTING_SETPILOTINGSOURCE_SOURCE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_GAMEPADINFOSSTATE_GAMEPADCONTROL_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_SETTINGSSTATE_PRODUCTVARIANTCHANGED_VARIANT_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_WIFISTATE_CONNEXIONCHANGED_STATUS_ENUM;
import com.renrinix.arsdk.arcommands.ARCommand;
import com.renrinix.arsdk.arcommands.ARCommandCommonSettingsCountryListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAccessPointSettingsAccessPointChannelListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAccessPointSettingsAccessPointSSIDListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAccessPointSettingsWifiSelectionListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAxisFiltersDefaultAxisFiltersListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAxisFiltersGetCurrentAxisFiltersListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAxisFiltersGetPresetAxisFiltersListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAxisFiltersSetAxisFilterListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAxisMappingsDefaultAxisMappingListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAxisMappingsGetAvailableAxisMappingsListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAxisMappingsGetCurrentAxisMappingsListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAxisMappingsSetAxisMappingListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerButtonMappingsDefaultButtonMappingListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerButtonMappingsGetAvailableButtonMappingsListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerButtonMappingsGetCurrentButtonMappingsListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerButtonMappingsSetButtonMappingListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerCalibrationEnableMagnetoCalibrationQualityUpdatesListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerCameraResetOrientationListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerCoPilotingSetPilotingSourceListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerCommonAllStatesListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerDeviceRequestCurrentDeviceListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerDeviceRequestDeviceListListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerGamepadInfosGetGamepadControlsListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerSettingsAllSettingsListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerWifiConnectToWifiListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerWifiForgetWifiListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerWifiRequestCurrentWifiListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerWifiRequestWifiListListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerWifiWifiAuthChannelListener;
import com.renrinix.arsdk.arcommands.ARCommandsFilter;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_ERROR_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.arnetwork.ARNETWORK_ERROR_ENUM;
import com.renrinix.arsdk.arnetwork.ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM;
import com.renrinix.arsdk.arnetwork.ARNETWORK_MANAGER_CALLBACK_STATUS_ENUM;
import com.renrinix.arsdk.arnetwork.ARNetworkIOBufferParam;
import com.renrinix.arsdk.arnetwork.ARNetworkManager;
import com.renrinix.arsdk.arnetworkal.ARNETWORKAL_ERROR_ENUM;
import com.renrinix.arsdk.arnetworkal.ARNetworkALManager;
import com.renrinix.arsdk.arsal.ARNativeData;
import com.renrinix.arsdk.arsal.ARSALPrint;
import com.renrinix.arsdk.arstream.ARStreamReader;
import com.renrinix.arsdk.arstream.ARStreamSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ARRouter extends Service
{
    private static final String TAG = ARRouter.class.getSimpleName();

    /**
     * Only the inbound ports are fixed: the controller sends to the router on
     * controllerToRouterPort and the device on deviceToRouterPort. The outbound ports arrive later
     * through setrouterToControllerPort and setrouterToDevicePort. The discovery server is started
     * on discoveryPort in onCreate.
     */
    private static final int controllerToRouterPort = 34521;
    private static final int deviceToRouterPort = 34512;
    private static final int discoveryPort = 43210;
    private static final String localIp = "127.0.0.1";
    /**
     * Default socket buffer size, 128 * 1024 = 131072 bytes. It is used for both directions until
     * set720pStreaming(true) enlarges the from-device side.
     */
    private static final int socketBufferDefaultSize = 128 * 1024;
    /**
     * Receive size for device traffic while 720p streaming is on: 512 * 1024 = 524288 bytes, four
     * times the default.
     */
    private static final int fromDrone720pSize = 512 * 1024;
    private static final int ROUTER_TO_TABLET_BUFFER_ID = ARNetworkALManager.ARNETWORKAL_MANAGER_WIFI_ID_MAX / 2 - 2;
    

    /**
     * Zero means "not configured". validateParameters refuses to connect while either outbound
     * port is still 0, and reset() puts both back to 0.
     */
    private int routerToControllerPort;
    private int routerToDevicePort;
    private String deviceIp;
    /**
     * Mirrored buffer descriptions. The router-to-controller and device-to-router lists are filled
     * together by setARNetworkRouterToControllerParams. The controller-to-router and
     * router-to-device lists are filled together by setARNetworkControllerToRouterParams. Each
     * entry is a clone that this service disposes before refilling.
     */
    private List<ARNetworkIOBufferParam> deviceToRouterParams;
    private List<ARNetworkIOBufferParam> routerToControllerParams;
    private List<ARNetworkIOBufferParam> controllerToRouterParams;
    /**
     * Buffer ids split by role. Video ids get video forwarder threads and video sender lists;
     * non-video ids get command forwarders that apply the dispatch filters. Which ids go where
     * depends on the stream buffer ids given to the two param setters.
     */
    private List<Integer> controllerToRouterNonVideoBuffersId;
    private List<Integer> controllerToRouterVideoBuffersId;

    /**
     * Provides the tablet link's buffer layout: the router-to-tablet and tablet-to-router
     * parameter lists, the command buffer ids, and the events (acknowledged) and navdata
     * (unacknowledged) buffer ids used by the two tablet send helpers.
     */
    private TabletARNetworkConfig tabletARNetworkConfig;
    
    private List<ARNetworkIOBufferParam> routerToDeviceParams;
    private List<Integer> deviceToRouterNonVideoBuffersId;
    private List<Integer> deviceToRouterVideoBuffersId;
    private int arStreamDataBufferId;
    private int arStreamAckBufferId;

    /**
     * Read by all three routers' updateBufferSizes. The controller and tablet links send with
     * fromDroneSocketBufferSize and receive with toDroneSocketBufferSize. The device link uses
     * them the other way round, so data from the device gets the same size on both hops.
     */
    private int fromDroneSocketBufferSize;
    private int toDroneSocketBufferSize;
    private ARWifiHelper wifiHelper;

    /**
     * True only between a fully successful connect() and the next disconnect(). connect() tears
     * down the previous session whenever this is set.
     */
    private boolean connectedToDevice;
    private ARDiscoveryDeviceService deviceService;
    private ARRouterDiscoveryServer discoveryServer;
    private ARRouterToController routerToController;
    private ARRouterToDevice routerToDevice;
    private ARRouterToTablet routerToTablet;
    private boolean connectedToTablet;

    //Command Filters
    private ARCommandsFilter controllerFilter;
    private ARCommandsFilter deviceFilter;
    private ARCommandsFilter tabletDispatchFilter;
    private ARCommandsFilter tabletProcessFilter;
    private ARCommandsFilter linkVideoFilter;
    
    /**
     * Replaced wholesale by setDeviceList. The tablet handler copies it before sending, so a later
     * replacement does not disturb a send already in progress.
     */
    private List<ARDiscoveryDeviceService> deviceList;
    
    /**
     * Connection status reported to the tablet by sendConnectionState. It moves CONNECTING, then
     * CONNECTED (set by onConnectionToDeviceCompleted), then DISCONNECTING, then NOTCONNECTED.
     */
    private ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM deviceConnectionState = ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_NOTCONNECTED;

    /**
     * Last SkyController readings pushed through the public setters. They are cached so
     * onSkyControllerCommonAllStatesUpdate can replay them to a tablet that asks for all states,
     * even if they changed before the tablet connected.
     */
    private int skyControllerBattery;
    private boolean skyControllerGPSFixed;
    private int skyControllerWifiSignalLevel;
    private double gpsLong;
    private double gpsLat;
    private double gpsAlt;
    private float heading;
    
    /**
     * Gives the tablet handlers one background thread that runs posted list-sending jobs in order
     * and can re-post them with a delay when sends fail.
     */
    private LooperThread looperThread;
    /**
     * Tablet address and ARStream2 ports, saved by connectToTablet and passed to
     * VideoResenderListener.setup when video is linked. disconnectFromTablet clears them to null
     * and -1.
     */
    private String tabletIp;
    private int arstream2TabletControlPort;
    private int arstream2TabletStreamPort;
    
    private final IBinder binder = new ARBinder();
    /**
     * Link flags. waitingForTabletVideo becomes true when a CONNECTED state is sent, and is
     * consumed by ARRouterToDevice.runARCommand. tabletAndDeviceLinked and
     * tabletAndDeviceVideoLinked make the link and unlink helpers idempotent.
     */
    private boolean waitingForTabletVideo;
    private boolean tabletAndDeviceLinked;
    private boolean tabletAndDeviceVideoLinked;
    private CameraResetListener cameraResetListener;
    private GPSListener gpsListener;
    private CoPilotingListener coPilotingListener;
    private VideoResenderListener videoResenderListener;
    /**
     * True while piloting commands from the tablet are forwarded instead of those from the
     * controller. It only changes inside useCommandsFromTablet, which also swaps the PCMD filter
     * entries.
     */
    private boolean commandsFromTablet;
    private InputMappingListener inputMappingListener;
    
    private ARCalibrationController calibrationController;
    private ARCalibrationController.ARMagnetoCalibrationListener magnetoCalibrationListener;
    /**
     * Last magneto calibration reading, kept so a full-state request can resend it with force. The
     * initial ASSESSING status means the first listener callback with a different status is sent
     * even when per-update sending is off.
     */
    private ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM magnetoCalibrationStatus = ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ASSESSING;
    private int magnetoCalibrationQualityX;
    private int magnetoCalibrationQualityY;
    private int magnetoCalibrationQualityZ;
    /**
     * Set from the tablet by the EnableMagnetoCalibrationQualityUpdates command. When true, every
     * calibration callback is sent, not only status changes. disconnectFromTablet resets it
     * through the same handler with 0.
     */
    private boolean sendAllMagnetoCalibrationUpdates = false;

    // Forwards input mapping changes to the tablet
    private InputMappingChangedListener imcl = new InputMappingChangedListener()
    {
        @Override
        public void didUpdateKeys(List<Integer> updatedKeys)
        {
            // One ARCommand is reused for every message and disposed at the end. Each updated code
            // is sent with its current mapping as an acknowledged command, then an all-sent marker
            // follows. A null list sends only the marker; for example, an update of codes [3, 7]
            // gives three sends.
            ARCommand cmd = new ARCommand();
            if (updatedKeys != null)
            {
                Map<Integer, String> mappings = inputMappingListener.getCurrentKeyMappings();
                for (Integer code : updatedKeys)
                {
                    int c = code;
                    cmd.setSkyControllerButtonMappingsStateCurrentButtonMappings(c, mappings.get(c));
                    sendDataAckToTablet(cmd);
                }
            }
            cmd.setSkyControllerButtonMappingsStateAllCurrentButtonMappingsSent();
            sendDataAckToTablet(cmd);
            cmd.dispose();
        }

        @Override
        public void didUpdateAxis(List<Integer> updatedAxis)
        {
            ARCommand cmd = new ARCommand();
            if (updatedAxis != null)
            {
                Map<Integer, String> mappings = inputMappingListener.getCurrentAxisMappings();
                for (Integer code : updatedAxis)
                {
                    int c = code;
                    cmd.setSkyControllerAxisMappingsStateCurrentAxisMappings(c, mappings.get(c));
                    sendDataAckToTablet(cmd);
                }
            }
            cmd.setSkyControllerAxisMappingsStateAllCurrentAxisMappingsSent();
            sendDataAckToTablet(cmd);
            cmd.dispose();
        }

        @Override
        public void didUpdateFilters(List<Integer> updatedFilters)
        {
            ARCommand cmd = new ARCommand();
            if (updatedFilters != null)
            {
                Map<Integer, String> mappings = inputMappingListener.getCurrentAxisFilters();
                for (Integer code : updatedFilters)
                {
                    int c = code;
                    cmd.setSkyControllerAxisFiltersStateCurrentAxisFilters(c, mappings.get(c));
                    sendDataAckToTablet(cmd);
                }
            }
            cmd.setSkyControllerAxisFiltersStateAllCurrentFiltersSent();
            sendDataAckToTablet(cmd);
            cmd.dispose();
        }
    };
    
    /**
     * Initialises state in a fixed order. Lists and filters come first, because the discovery
     * server, the looper thread and the calibration listener can call back into this service.
     * reset() runs last, so no router exists and all parameters are empty once creation completes.
     */
    @Override
    public void onCreate()
    {
        routerToControllerPort = 0;
        routerToDevicePort = 0;
        deviceIp = null;
        deviceToRouterParams = new ArrayList<ARNetworkIOBufferParam>();
        routerToControllerParams = new ArrayList<ARNetworkIOBufferParam>();
        controllerToRouterParams = new ArrayList<ARNetworkIOBufferParam>();
        controllerToRouterNonVideoBuffersId = new ArrayList<Integer>();
        deviceToRouterNonVideoBuffersId = new ArrayList<Integer>();
        controllerToRouterVideoBuffersId = new ArrayList<Integer>();
        deviceToRouterVideoBuffersId = new ArrayList<Integer>();
        tabletARNetworkConfig = new TabletARNetworkConfig();
        
        routerToDeviceParams = new ArrayList<ARNetworkIOBufferParam>();
        arStreamDataBufferId = 0;
        arStreamAckBufferId = 0;

        connectedToDevice = false;
        fromDroneSocketBufferSize = socketBufferDefaultSize;
        toDroneSocketBufferSize = socketBufferDefaultSize;

        // Controller and device traffic starts fully allowed. PCMD gating for the controller is
        // set by useCommandsFromTablet below.
        controllerFilter = new ARCommandsFilter(ARCOMMANDS_FILTER_STATUS_ENUM.ARCOMMANDS_FILTER_STATUS_ALLOWED);
        deviceFilter = new ARCommandsFilter(ARCOMMANDS_FILTER_STATUS_ENUM.ARCOMMANDS_FILTER_STATUS_ALLOWED);
        tabletDispatchFilter = new ARCommandsFilter(ARCOMMANDS_FILTER_STATUS_ENUM.ARCOMMANDS_FILTER_STATUS_ALLOWED);
        // The tablet may forward everything except network disconnects, both piloting PCMD
        // families, and the whole SkyController class. SkyController commands are handled locally
        // instead of being passed toward the device.
        tabletDispatchFilter.setCommonNetworkDisconnectBehavior(ARCOMMANDS_FILTER_STATUS_ENUM.ARCOMMANDS_FILTER_STATUS_BLOCKED);
        tabletDispatchFilter.setARDrone3PilotingPCMDBehavior(ARCOMMANDS_FILTER_STATUS_ENUM.ARCOMMANDS_FILTER_STATUS_BLOCKED); // overriden when using commands from tablet
        tabletDispatchFilter.setJumpingSumoPilotingPCMDBehavior(ARCOMMANDS_FILTER_STATUS_ENUM.ARCOMMANDS_FILTER_STATUS_BLOCKED);
        tabletDispatchFilter.setSkyControllerBehavior(ARCOMMANDS_FILTER_STATUS_ENUM.ARCOMMANDS_FILTER_STATUS_BLOCKED);
        // The process filter blocks by default and allows only SkyController commands and the
        // common country setting. Only those are decoded on the tablet forwarder thread, which
        // invokes the ARRouterToTablet listener methods.
        tabletProcessFilter = new ARCommandsFilter(ARCOMMANDS_FILTER_STATUS_ENUM.ARCOMMANDS_FILTER_STATUS_BLOCKED);
        tabletProcessFilter.setSkyControllerBehavior(ARCOMMANDS_FILTER_STATUS_ENUM.ARCOMMANDS_FILTER_STATUS_ALLOWED);
        tabletProcessFilter.setCommonSettingsCountryBehavior(ARCOMMANDS_FILTER_STATUS_ENUM.ARCOMMANDS_FILTER_STATUS_ALLOWED);
        // Only the common AllStatesChanged command passes this filter. When the device sends it,
        // ARRouterToDevice.runARCommand may complete the tablet video link.
        linkVideoFilter = new ARCommandsFilter(ARCOMMANDS_FILTER_STATUS_ENUM.ARCOMMANDS_FILTER_STATUS_BLOCKED);
        linkVideoFilter.setCommonCommonStateAllStatesChangedBehavior(ARCOMMANDS_FILTER_STATUS_ENUM.ARCOMMANDS_FILTER_STATUS_ALLOWED);

        discoveryServer = new ARRouterDiscoveryServer(this);
        discoveryServer.start(getDiscoveryPort());
        wifiHelper = ARWifiHelper.getInstance(this);

        deviceList = new ArrayList<ARDiscoveryDeviceService>();
        // The Handler is created inside run() on the new thread, so looperThread.handler exists
        // only after that thread has started executing.
        looperThread = new LooperThread();
        looperThread.start();

        // commandsFromTablet is still false, so no copiloting message or listener call results.
        // This only sets the controller PCMD entry to allowed and the tablet PCMD entry to
        // blocked.
        useCommandsFromTablet(false);

        calibrationController = new ARCalibrationController(this);
        // The calibration callback stores every reading. It forwards the reading to the tablet
        // when per-update sending is on or the status differed from the stored one; force is false
        // here.
        magnetoCalibrationListener = new ARCalibrationController.ARMagnetoCalibrationListener() {
            
            @Override
            public void magnetoCalibrationUpdated(ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM status,
                    int xQuality, int yQuality, int zQuality) {
                sendMagnetoCalibrationIfNeeded(status, xQuality, yQuality, zQuality, false);
            }
        };
        calibrationController.addMagnetoListener(magnetoCalibrationListener);
        calibrationController.start();

        // The GPS fields and heading start at 500. Any updateGpsPosition call made before
        // setSkyControllerGpsPosition therefore reports 500 for each value.
        gpsAlt = 500.0;
        gpsLong = 500.0;
        gpsLat = 500.0;
        heading = 500;

        // disconnect() inside reset() does nothing on first creation, because connectedToDevice is
        // false. The effect here is the cleared lists and nulled routers.
        reset();
    }

    /**
     * Tears down in reverse dependency order. The calibration source stops first, so no callback
     * reaches a half-torn router. The device and tablet links are then stopped, followed by
     * discovery and Wi-Fi. Quitting the looper ends LooperThread, dropping any retry jobs still
     * queued.
     */
    @Override
    public void onDestroy()
    {
        calibrationController.removeMagnetoListener(magnetoCalibrationListener);
        calibrationController.stop();
        disconnect();
        disconnectFromTablet();
        discoveryServer.stop();
        wifiHelper.stop();
        looperThread.handler.getLooper().quit();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    public ARCalibrationController getCalibrationController() {
        return calibrationController;
    }

    public static int getcontrollerToRouterPort()
    {
        return controllerToRouterPort;
    }

    public static int getdeviceToRouterPort()
    {
        return deviceToRouterPort;
    }

    public static int getDiscoveryPort()
    {
        return discoveryPort;
    }

    public static String getIp()
    {
        return localIp;
    }

    public static int getDefaultSocketBufferSize()
    {
        return socketBufferDefaultSize;
    }

    public static int get720pRecvBufferSize()
    {
        return fromDrone720pSize;
    }
    
    /**
     * Only the from-device size changes. For example, enabling gives the controller and tablet
     * links a 524288-byte send buffer and the device link a 524288-byte receive buffer, while the
     * opposite direction stays at 131072. Routers not yet created read the new value when they are
     * constructed.
     */
    public synchronized void set720pStreaming(boolean enable)
    {
        fromDroneSocketBufferSize = (enable ? fromDrone720pSize : socketBufferDefaultSize);
        if (routerToTablet != null)
        {
        	routerToTablet.updateBufferSizes();
        }
        if (routerToDevice != null)
        {
        	routerToDevice.updateBufferSizes();
        }
        if (routerToController != null)
        {
        	routerToController.updateBufferSizes();
        }
    }

    public DiscoveryConfig getDiscoveryConfig()
    {
        return discoveryServer.getDiscoveryConfig();
    }

    public interface CameraResetListener {
        void onCameraReset();
    }
    
    public interface GPSListener {
        void onSkyControllerGPSUpdated(double latitude, double longitude, double altitude, float heading);
    }
    
    public interface CoPilotingListener {
        /**
         * 
         * @param value true if command come from tablet, else false
         */
        void onCopilotingChanged(boolean value);
    }
    
    public interface InputMappingListener {
        Map<String, String> getAvailableKeyMappings();
        
        /**
         * Set the key mapping for Button @code
         */
        void setKeyMapping(int code, String value);
        
        /**
         * Get available keys
         */
        Map<Integer, String> getAvailableKeys();
        
        /**
         * Get current key mapping
         */
        Map<Integer, String> getCurrentKeyMappings();
        
        /**
         * Get available axis mapping
         * 
         */
        Map<String, String> getAvailableAxisMappings();
        
        /**
         * Get the list of available axis
         */
        Map<Integer, String> getAvailableAxis();
        
        /**
         * Get the current axis mappings.
         */
        Map<Integer, String> getCurrentAxisMappings();
        
        /**
         * Set the axis mapping for input code @code
         */
        void setAxisMapping(int code, String axisCode);
        
        /**
         * Get the current axis filters
         */
        Map<Integer, String> getCurrentAxisFilters();
        
        /**
         * Get the list of available preset filters
         */
        Map<String, String> getPresetFilters();
        
        /**
         * Set the filter (preset name) to a given axis code
         */
        void setAxisFilter(int axisCode, String presetName);
        
        /**
         * Reset default axis mapping
         */
        void resetDefaultAxisMappings();
        
        /**
         * Reset default key mapping
         */
        void resetDefaultKeyMappings();
        
        /**
         * Reset default axis filters
         */
        void resetDefaultAxisFilters();
        
        void addChangedListener(InputMappingChangedListener listener);
        void removeChangedListener(InputMappingChangedListener listener);
    }
    
    public interface InputMappingChangedListener {
        void didUpdateKeys(List<Integer> updatedKeys);
        void didUpdateAxis(List<Integer> updatedAxis);
        void didUpdateFilters(List<Integer> updatedFilters);
    }
    
    public interface VideoResenderListener {
        void setup(String ip, int streamPort, int controlPort);
        void close();
    }
    
    public synchronized void setCameraResetListener(CameraResetListener cameraResetListener)
    {
        this.cameraResetListener = cameraResetListener;
    }
    
    public synchronized void setGPSListener(GPSListener listener)
    {
    	this.gpsListener = listener;
    }
    
    public synchronized void setCoPilotingListener(CoPilotingListener listener)
    {
        this.coPilotingListener = listener;
    }
    
    /**
     * Moves imcl from the old listener to the new one, so mapping changes reach the tablet from
     * exactly one source. Passing null just detaches it.
     */
    public synchronized void setInputMappingListener(InputMappingListener inputMappingListener)
    {
        if (this.inputMappingListener != null)
            this.inputMappingListener.removeChangedListener(imcl);
        
        this.inputMappingListener = inputMappingListener;
        if (this.inputMappingListener != null)
            this.inputMappingListener.addChangedListener(imcl);
    }
    
    public synchronized void setVideoResenderListener(VideoResenderListener videoResenderListener)
    {
        this.videoResenderListener = videoResenderListener;
    }
    
    public synchronized void setrouterToControllerPort(int port)
    {
        routerToControllerPort = port;
    }

    public synchronized void setrouterToDevicePort(int port)
    {
        routerToDevicePort = port;
    }

    public synchronized void setDeviceIp(String ip)
    {
        deviceIp = ip;
    }

    /**
     * Stores the caller's list itself, not a copy, then asks an attached tablet router to resend
     * the device names.
     */
    public synchronized void setDeviceList(List<ARDiscoveryDeviceService> deviceList)
    {
        this.deviceList = deviceList;
        if (routerToTablet != null)
        {
            routerToTablet.onSkyControllerDeviceRequestDeviceListUpdate();
        }
    }
    
    /**
     * Caches the value first so a later all-states request can replay it. It returns false when no
     * tablet is attached or the acknowledged send fails.
     */
    public synchronized boolean setSkyControllerBattery(int battery)
    {
        boolean status = false;
        skyControllerBattery = battery;
        if (routerToTablet != null)
        {
            status = routerToTablet.onSkyContollerBatteryChanged(battery);
        }
        
        return status;
    }
    
    public synchronized boolean setSkyControllerGpsFixed(boolean fixed)
    {
        boolean status = false;
        skyControllerGPSFixed = fixed;
        if (routerToTablet != null)
        {
            status = routerToTablet.onSkyContollerGpsFixChanged(fixed);
        }
        
        return status;
    }
    
    /**
     * Stores all three coordinates and sends them together with the cached heading. The send goes
     * over the non-acknowledged navdata buffer, and the GPS listener is notified either way.
     */
    public synchronized boolean setSkyControllerGpsPosition(double latitude, double longitude, double altitude)
    {
        gpsLong = longitude;
        gpsLat = latitude;
        gpsAlt = altitude;
        return updateGpsPosition();
    }
    
    /**
     * Sends only when the heading actually changed. An unchanged heading returns true without a
     * send, so callers cannot tell it apart from a successful send.
     */
    public synchronized boolean setSkyControllerHeading(float heading) {
        if (heading != this.heading) {
            this.heading = heading;
            return updateGpsPosition();
        }
        return true;
    }
    
    public synchronized boolean setSkyControllerWifiSignalLevel(int wifiSignalLevel)
    {
        boolean status = false;
        skyControllerWifiSignalLevel = wifiSignalLevel;
        if (routerToTablet != null)
        {
            status = routerToTablet.onSkyContollerWifiSignalLevelChanged(wifiSignalLevel);
        }
        
        return status;
    }

    /**
     * Forwards a caller-provided connection state to the tablet. Unlike sendConnectionState, it
     * neither reads nor updates deviceConnectionState or waitingForTabletVideo.
     */
    public synchronized void sendSkyControllerDeviceControllerState(ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM status, String deviceName, short productId)
    {
        if (routerToTablet != null)
        {
            routerToTablet.sendSkyControllerDeviceControllerState(status, deviceName, productId);
        }
    }

    /**
     * Builds both lists for traffic flowing from device to controller. Every entry is cloned into
     * the router-to-controller list. The device side gets a clone too, except the stream data
     * buffer, which is replaced by an ARStreamSender data param sized from the discovery config.
     * For example, ids 10, 11, 12 with stream id 12 give non-video {10, 11} and video {12}.
     */
    public synchronized void setARNetworkRouterToControllerParams(List<ARNetworkIOBufferParam> d2cParams, int streamDataBufferId)
    {
        // Old clones are disposed before clearing, because each entry was created by this service.
        // The matching id lists are also cleared, so calling this again fully replaces the
        // previous layout.
        for (ARNetworkIOBufferParam param : routerToControllerParams)
            param.dispose();
        routerToControllerParams.clear();

        for (ARNetworkIOBufferParam param : deviceToRouterParams)
            param.dispose();
        deviceToRouterParams.clear();
        deviceToRouterNonVideoBuffersId.clear();
        deviceToRouterVideoBuffersId.clear();

        arStreamDataBufferId = streamDataBufferId;

        // Note : Parameters are setup as if this side is the drone, so
        // NetworkParams should be used in an opposite way
        ARNetworkIOBufferParam newParam;
        for (ARNetworkIOBufferParam param : d2cParams)
        {
            routerToControllerParams.add(param.clone());
            if (param.getId() == streamDataBufferId)
            {
                newParam = ARStreamSender.newDataARNetworkIOBufferParam(streamDataBufferId, getDiscoveryConfig().getARStreamFragmentSize(), getDiscoveryConfig().getARStreamMaxFragmentNb());
                deviceToRouterParams.add(newParam);
                deviceToRouterVideoBuffersId.add(param.getId());
            }
            else
            {
                deviceToRouterParams.add(param.clone());
                deviceToRouterNonVideoBuffersId.add(param.getId());
            }
        }
    }

    /**
     * Mirror of the method above for traffic flowing from controller to device. The stream ack
     * buffer is replaced on the device side by an ARStreamReader ack param, and its id becomes the
     * only controller-side video buffer.
     */
    public synchronized void setARNetworkControllerToRouterParams(List<ARNetworkIOBufferParam> c2dParams, int streamAckBufferId)
    {
        for (ARNetworkIOBufferParam param : controllerToRouterParams)
            param.dispose();
        controllerToRouterParams.clear();

        for (ARNetworkIOBufferParam param : routerToDeviceParams)
            param.dispose();
        routerToDeviceParams.clear();
        controllerToRouterNonVideoBuffersId.clear();
        controllerToRouterVideoBuffersId.clear();

        arStreamAckBufferId = streamAckBufferId;

        // Note : Parameters are setup as if this side is the drone, so
        // NetworkParams should be used in an opposite way
        ARNetworkIOBufferParam newParam;
        for (ARNetworkIOBufferParam param : c2dParams)
        {
            controllerToRouterParams.add(param.clone());
            if (param.getId() == streamAckBufferId)
            {
                newParam = ARStreamReader.newAckARNetworkIOBufferParam(streamAckBufferId);
                routerToDeviceParams.add(newParam);
                controllerToRouterVideoBuffersId.add(param.getId());
            }
            else
            {
                routerToDeviceParams.add(param.clone());
                controllerToRouterNonVideoBuffersId.add(param.getId());
            }
        }
    }

    /**
     * Returns connectedToDevice. When validation fails, it returns false after tearing down any
     * earlier session, leaving deviceService and the state unchanged. Threads start in a fixed
     * order: controller commands, controller video, device commands, device video. The first
     * failure skips the rest, and both routers are then stopped and disposed.
     */
    public synchronized boolean connect(ARDiscoveryDeviceService deviceService)
    {
        if (connectedToDevice)
        {
            disconnect();
        }

        if (validateParameters())
        {
            this.deviceService = deviceService;
            boolean failed = false;
            // The tablet learns CONNECTING before any socket is opened. CONNECTED is reported
            // later, by onConnectionToDeviceCompleted, not by this method.
            deviceConnectionState = ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_CONNECTING;
            if (routerToTablet != null)
            {
                sendConnectionState();
            }
            // The controller link always uses the loopback address from getIp(). Only the device
            // link uses the configured deviceIp.
            routerToController = new ARRouterToController(getIp(), routerToControllerParams, controllerToRouterParams, routerToControllerPort, controllerToRouterPort);
            routerToDevice = new ARRouterToDevice(deviceIp, routerToDeviceParams, deviceToRouterParams, routerToDevicePort, deviceToRouterPort);

            // Start threads
            if (!failed)
            {
                // The controller's command forwarders use controllerFilter, which is where
                // useCommandsFromTablet blocks controller PCMD. They get no process filter, so
                // nothing is decoded on this path.
                if (!routerToController.startThreads(controllerToRouterNonVideoBuffersId, controllerFilter, null))
                {
                    failed = true;
                }
            }
            if (!failed)
            {
                if (!routerToController.startVideoThreads(controllerToRouterVideoBuffersId))
                {
                    failed = true;
                }
            }
            if (!failed)
            {
                if (!routerToDevice.startThreads(deviceToRouterNonVideoBuffersId, deviceFilter, null))
                {
                    failed = true;
                }
            }
            if (!failed)
            {
                if (!routerToDevice.startVideoThreads(deviceToRouterVideoBuffersId))
                {
                    failed = true;
                }
            }

            // Setup command and video senders between Device and Controller
            if (!failed)
            {
                // Cross-registration makes forwarding two-way. Data read from a device buffer is
                // rewritten to the controller on the same id, and the reverse holds too. Video
                // buffers are linked separately through the video sender lists.
                routerToDevice.addCommandSender(routerToController);
                routerToController.addCommandSender(routerToDevice);

                routerToDevice.addVideoSender(routerToController);
                routerToController.addVideoSender(routerToDevice);
            }

            if (!failed)
            {
                this.connectedToDevice = true;
                // An already attached tablet is joined only to the controller here.
                // Tablet-to-device command linking waits for onConnectionToDeviceCompleted.
                if (routerToTablet != null)
                {
                    routerToTablet.addCommandSender(routerToController);
                    routerToController.addCommandSender(routerToTablet);
                }
            }
            else
            {
                // stopThreads is called before dispose because dispose does nothing while the
                // started or videoStarted flags are set.
                ARSALPrint.e(TAG, "Error while connecting to Device");
                routerToController.stopThreads();
                routerToController.dispose();
                routerToController = null;
                routerToDevice.stopThreads();
                routerToDevice.dispose();
                routerToDevice = null;
            }
        }

        return connectedToDevice;
    }

    /**
     * Not synchronized. It links tablet and device commands, which also clears
     * waitingForTabletVideo, and then marks the state CONNECTED. sendConnectionState sets
     * waitingForTabletVideo back to true, so the next AllStatesChanged from the device links
     * video.
     */
    public void onConnectionToDeviceCompleted()
    {
        linkTabletAndDevice();
        deviceConnectionState = ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_CONNECTED;
        if (routerToTablet != null)
        {
            sendConnectionState();
        }

    
    }

    /**
     * Prefers the external resender: it gets the tablet address and ARStream2 ports and handles
     * video on its own. Without one, device and tablet are added as each other's video senders.
     * With neither available, the flag stays false so a later call can retry.
     */
    private void linkTabletAndDeviceVideo()
    {
    	if (!tabletAndDeviceVideoLinked)
    	{
    		if(videoResenderListener != null)
    		{
    		    videoResenderListener.setup(tabletIp, arstream2TabletStreamPort, arstream2TabletControlPort);
    		    tabletAndDeviceVideoLinked = true;
    		}
    		else if (routerToTablet != null && routerToDevice != null)
            {
                routerToTablet.addVideoSender(routerToDevice);
                routerToDevice.addVideoSender(routerToTablet);
                tabletAndDeviceVideoLinked = true;
            }
    	}
    }
    
    /**
     * Returns true when already linked or newly linked. It returns false only when the tablet or
     * device router is missing, and in that case leaves waitingForTabletVideo untouched.
     */
    private boolean linkTabletAndDevice()
    {
        boolean succeed = false;
        if (tabletAndDeviceLinked)
        {
            succeed = true;            
        }
        else if (routerToTablet != null && routerToDevice != null)
        {
            routerToTablet.addCommandSender(routerToDevice);
            routerToDevice.addCommandSender(routerToTablet);
            
            tabletAndDeviceLinked = true;
            waitingForTabletVideo = false;
            succeed = true;
        }
        return succeed;
    }
    
    /**
     * Removes the two-way command link. waitingForTabletVideo is cleared too, so an
     * AllStatesChanged arriving during teardown cannot relink video.
     */
    private boolean unlinkTabletAndDevice()
    {
        boolean succeed = false;
        if (tabletAndDeviceLinked && routerToTablet != null && routerToDevice != null)
        {
            routerToTablet.removeCommandSender(routerToDevice);
            routerToDevice.removeCommandSender(routerToTablet);
            
            tabletAndDeviceLinked = false;
            waitingForTabletVideo = false;
            succeed = true;
        }
        return succeed;
    }
    
    /**
     * The flag is cleared even when neither branch ran, so the next link attempt always starts
     * fresh.
     */
    private void unlinkTabletAndDeviceVideo()
    {
    	if (tabletAndDeviceVideoLinked)
    	{
    		if(videoResenderListener != null)
    		{
    		    videoResenderListener.close();
    		}
    		else if (routerToTablet != null && routerToDevice != null)
            {
                routerToTablet.removeVideoSender(routerToDevice);
                routerToDevice.removeVideoSender(routerToTablet);
            }
            tabletAndDeviceVideoLinked = false;
    	}
    }

    /**
     * Teardown order matters. The tablet hears DISCONNECTING first. The tablet-device command and
     * video links go next, then the controller is dropped from the tablet's senders. The
     * controller and device threads are stopped and disposed only after that, and NOTCONNECTED
     * goes out last, when deviceService is null and carries an empty name and product 0.
     */
    public synchronized void disconnect()
    {
        if (connectedToDevice)
        {
            deviceConnectionState = ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_DISCONNECTING;
            if (routerToTablet != null)
            {
                sendConnectionState();
            }
            
            unlinkTabletAndDevice();
            unlinkTabletAndDeviceVideo();
            
            if (routerToTablet != null)
            {
                routerToTablet.removeCommandSender(routerToController);
            }
            if (routerToController != null)
            {
                routerToController.stopThreads();
                routerToController.dispose();
                routerToController = null;
            }
            if (routerToDevice != null)
            {
                routerToDevice.stopThreads();
                routerToDevice.dispose();
                routerToDevice = null;
            }
            connectedToDevice = false;
            deviceService = null;

            deviceConnectionState = ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_NOTCONNECTED;
            if (routerToTablet != null)
            {
                sendConnectionState();
            }
        }
    }

    /**
     * Returns the service to its just-created state. The session is closed, outbound ports and the
     * device address are unset, and every parameter and id list is emptied, so connect() fails
     * validation until the setters run again.
     */
    public synchronized void reset()
    {
        disconnect();
        routerToDevicePort = 0;
        routerToControllerPort = 0;
        deviceIp = null;
        // These lists are cleared without disposing their entries. The param setters dispose
        // entries only when they refill the lists.
        deviceToRouterParams.clear();
        routerToControllerParams.clear();
        controllerToRouterParams.clear();
        routerToDeviceParams.clear();
        controllerToRouterNonVideoBuffersId.clear();
        deviceToRouterNonVideoBuffersId.clear();
        controllerToRouterVideoBuffersId.clear();
        deviceToRouterVideoBuffersId.clear();

        // Each router's dispose releases resources only when its threads are not started. The
        // fields are set to null whether or not that happened.
        dispose();
    }

    /**
     * Order of steps: the stream reader buffer is added to the tablet layout, the router is built,
     * and command forwarders are started with both tablet filters. Video threads are started with
     * an empty id list only so that the video sender list exists for later addVideoSender calls.
     * The tablet is then linked to the controller and, when a device router exists, to the device.
     */
    public synchronized boolean connectToTablet(String tabletIp, int droneToTabletPort, int tabletToDronePort, int arstreamDataPort, int arstreamControlPort)
    {
        // Prepare the skycontroller data for tablet sending
        tabletARNetworkConfig.addStreamReaderIOBuffer(getDiscoveryConfig().getARStreamFragmentSize(), getDiscoveryConfig().getARStreamMaxFragmentNb());
        routerToTablet = new ARRouterToTablet(tabletIp, tabletARNetworkConfig.getR2TParamsList(), tabletARNetworkConfig.getT2RParamsList(), droneToTabletPort, tabletToDronePort);
        if (routerToTablet.startThreads(tabletARNetworkConfig.getCommandsIOBuffers(), tabletDispatchFilter, tabletProcessFilter))
        {
            routerToTablet.startVideoThreads(new ArrayList<Integer>());
			connectedToTablet = true;
			this.tabletIp = tabletIp;
			arstream2TabletStreamPort = arstreamDataPort;
			arstream2TabletControlPort = arstreamControlPort;
            if (routerToController != null)
            {
                routerToController.addCommandSender(routerToTablet);
                routerToTablet.addCommandSender(routerToController);
            }
            linkTabletAndDevice();
        }
        else
        {
            ARSALPrint.e(TAG, "Error while connecting to tablet");
        }
        return connectedToTablet;
    }

    /**
     * Links are removed while routerToTablet still exists. Calibration update sending is reset
     * through the tablet handler with 0, which also tries to tell the tablet. Threads are then
     * stopped and the router disposed. Finally useCommandsFromTablet(false), now seeing no tablet,
     * gives piloting back to the controller and notifies the copiloting listener if it changed.
     */
    public synchronized void disconnectFromTablet()
    {
        if (connectedToTablet)
        {
            unlinkTabletAndDevice();
            unlinkTabletAndDeviceVideo();
            if (routerToController != null)
            {
                routerToController.removeCommandSender(routerToTablet);
            }
            // reset state
            routerToTablet.onSkyControllerCalibrationEnableMagnetoCalibrationQualityUpdatesUpdate((byte) 0);
            routerToTablet.stopThreads();
            routerToTablet.dispose();
            routerToTablet = null;
            connectedToTablet = false;
            tabletIp = null;
            arstream2TabletStreamPort = -1;
            arstream2TabletControlPort = -1;
            useCommandsFromTablet(false);
        }
    }

    /**
     * A null tablet id is accepted. A non-null id must equal the configured product id, otherwise
     * BAD_ID is returned. An accepted id is still refused with BUSY while another tablet is
     * connected.
     */
    public synchronized ARDISCOVERY_ERROR_ENUM shouldAcceptTabletConnection(String tabletID)
    {
        ARDISCOVERY_ERROR_ENUM status = ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_OK;
        if ((tabletID != null) && !tabletID.equals(ARSkyControllerConfig.getProductID()))
        {
            status = ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_ERROR_CONNECTION_BAD_ID;
        }

        if ((status == ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_OK) && connectedToTablet)
        {
            status = ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_ERROR_CONNECTION_BUSY;
        }

        return status;
    }

    /**
     * All four lists and both outbound ports plus the device address must be set. Any single
     * missing item makes connect() a no-op apart from its initial disconnect.
     */
    private boolean validateParameters()
    {
        boolean valid = true;

        if (routerToDevicePort == 0)
            valid = false;

        if (routerToControllerPort == 0)
            valid = false;

        if (deviceIp == null)
            valid = false;

        if (deviceToRouterParams.isEmpty())
            valid = false;

        if (routerToControllerParams.isEmpty())
            valid = false;

        if (controllerToRouterParams.isEmpty())
            valid = false;

        if (routerToDeviceParams.isEmpty())
            valid = false;

        return valid;
    }

    private void dispose()
    {
        if (routerToController != null)
        {
            routerToController.dispose();
            routerToController = null;
        }
        if (routerToDevice != null)
        {
            routerToDevice.dispose();
            routerToDevice = null;
        }
        
    	if (routerToTablet != null)
    	{
    		routerToTablet.dispose();
            routerToTablet = null;
    	}
    }

    private interface ARRouterCommandsSender
    {
        public ARNETWORK_ERROR_ENUM sendNativeDataToBuffer(ARNativeData data, int bufferId);
    }

    private interface ARRouterNetworkHandler
    {
        public void didDisconnect();
    }
    
    private interface ARRouterRunnableFilterHandler
    {
        public void runARCommand(ARCommand cmd);
    }

    /**
     * Sends over the tablet's events buffer, which the name marks as acknowledged. It returns
     * false without logging when no tablet router exists, and logs a warning with the buffer id
     * and error when a send fails. It is not synchronized and reads routerToTablet once.
     */
    public boolean sendDataAckToTablet(ARNativeData data) 
    { 
        boolean sent = false; 
        if (routerToTablet != null) 
        { 
            ARNETWORK_ERROR_ENUM err = routerToTablet.sendNativeDataToBuffer(data, tabletARNetworkConfig.getR2TEventsId()); 
            if (err == ARNETWORK_ERROR_ENUM.ARNETWORK_OK) 
            { 
                sent = true; 
            } 
            else 
            { 
                sent = false; 
            } 
            if (!sent) 
            { 
                ARSALPrint.w(TAG, "Failed to send cmd :" + data + " bufferid: " + tabletARNetworkConfig.getR2TEventsId() + " err:" + err); 
            } 
        } 

        return sent; 
    } 
 
    /**
     * Same as sendDataAckToTablet but uses the navdata buffer. Only updateGpsPosition goes through
     * it, for frequently repeated position data.
     */
    public boolean sendDataNonAckToTablet(ARNativeData data) 
    { 
        boolean sent = false; 
        if (routerToTablet != null) 
        { 
            ARNETWORK_ERROR_ENUM err = routerToTablet.sendNativeDataToBuffer(data, tabletARNetworkConfig.getR2TNavdataId()); 
            if (err == ARNETWORK_ERROR_ENUM.ARNETWORK_OK) 
            { 
                sent = true; 
            } 
            else 
            { 
                sent = false; 
            } 
            if (!sent) 
            { 
                ARSALPrint.w(TAG, "Failed to send cmd :" + data + " bufferid: " + tabletARNetworkConfig.getR2TNavdataId() + " err:" + err); 
            } 
        } 
         
        return sent; 
    } 

    private ARRouterToController getRouterToController()
    {
        return routerToController;
    }

    private ARRouterToDevice getRouterToDevice()
    {
        return routerToDevice;
    }
    
    private ARRouterToTablet getRouterToTablet()
    {
    	return routerToTablet;
    }

    /**
     * Either link reporting a disconnect tears down the whole device session, because one side
     * alone cannot relay anything.
     */
    private void routerToControllerDidDisconnect()
    {
        disconnect();
    }

    private void routerToDeviceDidDisconnect()
    {
        disconnect();
    }
    
    private void routerToTabletDidDisconnect()
    {
        disconnectFromTablet();
    }
    
    public boolean isTabletConnected()
    {
        return connectedToTablet;
    }

    /**
     * Returned by onBind, so bound clients in the same process get the service instance directly.
     */
    public class ARBinder extends Binder {
        public ARRouter getService() {
            return ARRouter.this;
        }
    }

    /**
     * Ties an ARNetworkManager to the router that owns it, so a lost link is reported through
     * ARRouterNetworkHandler.didDisconnect.
     */
    private class ARRouterNetworkManager extends ARNetworkManager
    {
        private ARRouterNetworkHandler handler;

        public ARRouterNetworkManager(ARNetworkALManager osSpecificManager, ARNetworkIOBufferParam[] inputParamArray, ARNetworkIOBufferParam[] outputParamArray, ARRouterNetworkHandler netHandler)
        {
            super(osSpecificManager, inputParamArray, outputParamArray, 0);
            handler = netHandler;
        }

        /**
         * Answers every callback with RETRY, whatever the buffer id or status.
         */
        @Override
        public ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM onCallback(int IoBufferId, ARNativeData data, ARNETWORK_MANAGER_CALLBACK_STATUS_ENUM status, Object customData)
        {
            return ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_RETRY;
        }

        /**
         * didDisconnect ends in disconnect() or disconnectFromTablet(), which stop and join this
         * manager's threads. The handler therefore runs on a fresh thread instead of the caller's
         * own.
         */
        @Override
        public void onDisconnect(ARNetworkALManager alManager)
        {
            // Call the handler within a Thread
            Thread t = new Thread(new Runnable() {

                @Override
                public void run()
                {
                    handler.didDisconnect();
                }
            });
            t.start();
        }
    }

    /**
     * Owns one AL manager and network manager pair plus the forwarder threads for one peer.
     * Lifecycle: construct, startThreads, then startVideoThreads, then add senders, then
     * stopThreads, then dispose. The sender lists are created in the start methods, so add and
     * remove calls are only valid after those ran.
     */
    private class ARRouterToController implements ARRouterCommandsSender, ARRouterNetworkHandler
    {
        private ARNetworkALManager alManager;
        private ARNetworkManager netManager;
        private Thread networkSendThread;
        private Thread networkRecvThread;
        private List<ARRouterCommandsSender> senders;
        private List<ARRouterCommandsSender> videoSenders;

        private List<ARRouterDataForwarderThread> buffersThreads;
        private List<ARRouterDataForwarderThread> videoBuffersThreads;

        /**
         * valid is false once AL or network setup fails, or after dispose. started and
         * videoStarted block dispose until stopThreads has run.
         */
        private boolean valid;
        private boolean started;
        private boolean videoStarted;

        public ARRouterToController(String droneIp, List<ARNetworkIOBufferParam> routerToControllerParams, List<ARNetworkIOBufferParam> controllerToRouterParams, int routerToControllerPort,
                int controllerToRouterPort)
        {
            ARNETWORKAL_ERROR_ENUM alStatus = ARNETWORKAL_ERROR_ENUM.ARNETWORKAL_OK;
            ARNETWORK_ERROR_ENUM netStatus = ARNETWORK_ERROR_ENUM.ARNETWORK_OK;
            valid = true;
            started = false;
            videoStarted = false;

            // Create and configure ALManager
            alManager = new ARNetworkALManager();
            ARSALPrint.i(TAG, this.getClass().getSimpleName() + " ->  Created ARNetworkAlManager " + alManager.getCId());
            // The first port is the one the router sends to and the second the one it receives on.
            // For the controller these are routerToControllerPort and controllerToRouterPort.
            ARNETWORKAL_ERROR_ENUM alErr = alManager.initWifiNetwork(droneIp, routerToControllerPort, controllerToRouterPort, 1);
            if (alErr != ARNETWORKAL_ERROR_ENUM.ARNETWORKAL_OK)
            {
                ARSALPrint.e(TAG, "NetworkAL error : " + alErr);
                valid = false;
            }

            // Called even after an AL failure; updateBufferSizes checks valid before touching
            // alManager.
            updateBufferSizes();

            // Create and configure NetManager
            if (valid)
            {
                netManager = new ARRouterNetworkManager(alManager, listToArray(routerToControllerParams), listToArray(controllerToRouterParams), this);
                ARSALPrint.i(TAG, this.getClass().getSimpleName() + " ->  Created ARNetworkManager " + netManager.getCId());
                if ((netManager == null) || !netManager.isCorrectlyInitialized())
                {
                    ARSALPrint.e(TAG, "Network init error");
                    valid = false;
                }
                else
                {
                    // The network threads are only created here. startThreads starts them, after
                    // the forwarders that read from the same manager.
                    networkSendThread = new Thread(netManager.m_sendingRunnable);
                    networkRecvThread = new Thread(netManager.m_receivingRunnable);
                }
            }
            
            // Called from the constructor, so an override runs before the subclass's own field
            // initialisers. ARRouterToTablet's override only uses this, which is already valid at
            // that point.
            registerARCommandsListener();
        }

        private ARNetworkIOBufferParam[] listToArray(List<ARNetworkIOBufferParam> list)
        {
            ARNetworkIOBufferParam[] ret = new ARNetworkIOBufferParam[list.size()];
            return list.toArray(ret);
        }

        /**
         * Returns false and does nothing while threads are started. After stopThreads, the
         * managers are already null, so this only unregisters listeners and clears valid.
         */
        public boolean dispose()
        {
            boolean disposed = false;
            if (!started && !videoStarted)
            {
                unregisterARCommandsListener();
                
                if (netManager != null)
                {
                    netManager.dispose();
                    netManager = null;

                    networkSendThread = null;
                    networkRecvThread = null;
                }

                if (alManager != null)
                {
                    alManager.closeWifiNetwork();
                    alManager.dispose();
                    alManager = null;
                }
                valid = false;
                disposed = true;
            }
            return disposed;
        }

        /**
         * This link carries device data outward, so it sends with the from-device size and
         * receives with the to-device size.
         */
        public void updateBufferSizes()
        {
            if (valid)
            {
                ARSALPrint.i(TAG, this.getClass().getSimpleName() + " --> Buffer sizes : SEND=" + fromDroneSocketBufferSize + ", RECV=" + toDroneSocketBufferSize);
                alManager.setSendBufferSize(fromDroneSocketBufferSize);
                alManager.setRecvBufferSize(toDroneSocketBufferSize);
            }
        }
        
        protected void registerARCommandsListener()
        {
            // nothing
        }
        
        protected void unregisterARCommandsListener()
        {
            // nothing
        }

        /**
         * Creates a fresh, empty synchronized sender list and one forwarder per buffer id. Each
         * forwarder copies the list at construction. The network send and receive threads start
         * after the forwarders. It returns false without creating anything when setup was invalid.
         */
        public boolean startThreads(List<Integer> buffersIds, ARCommandsFilter dispatchFilter, ARCommandsFilter processFilter)
        {
            boolean result = false;
            if (!valid)
            {
                result = false;
            }
            else
            {
                buffersThreads = new ArrayList<ARRouter.ARRouterDataForwarderThread>(buffersIds.size());
                senders = Collections.synchronizedList(new ArrayList<ARRouterCommandsSender>());
                for (Integer i : buffersIds)
                {
                    ARRouterDataForwarderThread t = new ARRouterDataForwarderThread(i, netManager, senders, dispatchFilter, processFilter, null, null);
                    buffersThreads.add(t);
                    t.start();
                }

                networkSendThread.start();
                networkRecvThread.start();
                started = true;
                result = true;
            }
            return result;
        }

        /**
       	 * @return true on success else false
       	 */
        public boolean startVideoThreads(List<Integer> buffersIds)
        {
           boolean result = false;
           if (valid && started)
           {
               videoBuffersThreads = new ArrayList<ARRouter.ARRouterDataForwarderThread>(buffersIds.size());
               videoSenders = Collections.synchronizedList(new ArrayList<ARRouterCommandsSender>());
               for (Integer i : buffersIds)
               {
                   ARRouterDataForwarderThread t = new ARRouterDataForwarderThread(i, netManager, videoSenders, false);
                   videoBuffersThreads.add(t);
                   t.start();
               }
               videoStarted = true;
               result = true;
           }
           
           return result;
        }
       	
       	public void stopVideoThreads()
        {
            if (videoStarted)
            {
		        for (ARRouterDataForwarderThread t : videoBuffersThreads)
		        {
		            // Send a close signal
		            t.stopThread();
		        }
		        // Wait every thread for proper termination
		        try
		        {
		            for (ARRouterDataForwarderThread t : videoBuffersThreads)
		            {
		                t.join();
		            }
		        }
		        catch (InterruptedException ie)
		        {
		            ie.printStackTrace();
		        }
		        
		        videoStarted = false;
            }
        }

       /**
        * Video forwarders stop first. Command forwarders are flagged, then the network manager is
        * stopped and the AL manager unlocked so blocked network threads return. Forwarders exit
        * within about one read timeout of 1000 ms and are joined before the managers are disposed,
        * because a forwarder may still be reading from netManager until then.
        */
       public void stopThreads()
       {
           stopVideoThreads();
           if (started)
           {
               for (ARRouterDataForwarderThread t : buffersThreads)
               {
                   // Send a close signal
                   t.stopThread();
               }

               // Close net manager network Threads
               netManager.stop();
               alManager.unlock();

               // Wait every thread for proper termination
               try
               {
                   for (ARRouterDataForwarderThread t : buffersThreads)
                   {
                       t.join();
                   }
               }
               catch (InterruptedException ie)
               {
                   ie.printStackTrace();
               }
               buffersThreads.clear();
               try
               {
                   networkSendThread.join();
                   networkRecvThread.join();
               }
               catch (InterruptedException ie)
               {
                   ie.printStackTrace();
               }

               netManager.dispose();
               netManager = null;

               alManager.closeWifiNetwork();
               alManager.dispose();
               alManager = null;

               started = false;
           }
       }

        public boolean isValid()
        {
            return valid;
        }

        /**
         * Duplicates are ignored. A new sender reaches each forwarder through updateSenders and
         * applies from that forwarder's next successful read.
         */
        public void addCommandSender(ARRouterCommandsSender sender)
        {
            if (!senders.contains(sender))
            {
                senders.add(sender);
                updateThreadsSenders();
            }
        }

        public void removeCommandSender(ARRouterCommandsSender sender)
        {
            if (senders.remove(sender))
            {
                updateThreadsSenders();
            }
        }

        /**
         * Hands the shared list to every forwarder. Each one copies it on its next successful
         * read, so a packet already being dispatched uses the old set.
         */
        private void updateThreadsSenders()
        {
            for (ARRouterDataForwarderThread t : buffersThreads)
            {
                t.updateSenders(senders);
            }
        }

        public void addVideoSender(ARRouterCommandsSender sender)
        {
            if (!videoSenders.contains(sender))
            {
                videoSenders.add(sender);
                updateVideoThreadsSenders();
            }
        }

        public void removeVideoSender(ARRouterCommandsSender sender)
        {
            if (videoSenders.remove(sender))
            {
            	updateVideoThreadsSenders();
            }
        }

        private void updateVideoThreadsSenders()
        {
            for (ARRouterDataForwarderThread t : videoBuffersThreads)
            {
                t.updateSenders(videoSenders);
            }
        }

        /**
         * Writes on the same buffer id it was read from, because the param setters mirror the
         * layouts on both sides. Once stopThreads has nulled netManager it returns
         * ARNETWORK_ERROR.
         */
        @Override
        public ARNETWORK_ERROR_ENUM sendNativeDataToBuffer(ARNativeData data, int bufferid)
        {
            ARNETWORK_ERROR_ENUM err = ARNETWORK_ERROR_ENUM.ARNETWORK_ERROR;
            if (netManager != null)
                err = netManager.sendData(bufferid, data, null, true);
            return err;
        }

        @Override
        public void didDisconnect()
        {
            ARSALPrint.d(TAG, "Controller did disconnect");
            routerToControllerDidDisconnect();
        }
        
    }

    /**
     * Same manager and forwarder structure as ARRouterToController, with three differences. Its
     * socket sizes are swapped. Its sender methods return whether anything changed and act only
     * while started. Its command forwarders watch linkVideoFilter and call runARCommand to finish
     * the tablet video link.
     */
    private class ARRouterToDevice implements ARRouterCommandsSender, ARRouterNetworkHandler, ARRouterRunnableFilterHandler
    {
        private ARNetworkALManager alManager;
        private ARNetworkManager netManager;
        private Thread networkSendThread;
        private Thread networkRecvThread;
        private List<ARRouterCommandsSender> commandsSenders;
        private List<ARRouterCommandsSender> videoSenders;

        private List<ARRouterDataForwarderThread> buffersThreads;
        private List<ARRouterDataForwarderThread> videoBuffersThreads;

        private boolean valid;
        private boolean started;
        private boolean videoStarted;

        public ARRouterToDevice(String droneIp, List<ARNetworkIOBufferParam> routerToDeviceParams, List<ARNetworkIOBufferParam> deviceToRouterParams, int routerToDevicePort,
                int deviceToRouterPort)
        {
            ARNETWORKAL_ERROR_ENUM alStatus = ARNETWORKAL_ERROR_ENUM.ARNETWORKAL_OK;
            ARNETWORK_ERROR_ENUM netStatus = ARNETWORK_ERROR_ENUM.ARNETWORK_OK;
            valid = true;
            started = false;
            videoStarted = false;

            // Create and configure ALManager
            alManager = new ARNetworkALManager();
            ARSALPrint.i(TAG, this.getClass().getSimpleName() + " ->  Created ARNetworkAlManager " + alManager.getCId());
            ARNETWORKAL_ERROR_ENUM alErr = alManager.initWifiNetwork(droneIp, routerToDevicePort, deviceToRouterPort, 1);
            if (alErr != ARNETWORKAL_ERROR_ENUM.ARNETWORKAL_OK)
            {
                ARSALPrint.e(TAG, "NetworkAL error : " + alErr);
                valid = false;
            }

            updateBufferSizes();

            // Create and configure NetManager
            if (valid)
            {
                netManager = new ARRouterNetworkManager(alManager, listToArray(routerToDeviceParams), listToArray(deviceToRouterParams), this);
                ARSALPrint.i(TAG, this.getClass().getSimpleName() + " ->  Created ARNetworkManager " + netManager.getCId());
                if ((netManager == null) || !netManager.isCorrectlyInitialized())
                {
                    ARSALPrint.e(TAG, "Network init error");
                    valid = false;
                }
                else
                {
                	networkSendThread = new Thread(netManager.m_sendingRunnable);
                	networkRecvThread = new Thread(netManager.m_receivingRunnable);
                }
            }
        }

        private ARNetworkIOBufferParam[] listToArray(List<ARNetworkIOBufferParam> list)
        {
            ARNetworkIOBufferParam[] ret = new ARNetworkIOBufferParam[list.size()];
            return list.toArray(ret);
        }

        public boolean dispose()
        {
            boolean disposed = false;
            if (!started && !videoStarted)
            {
                if (netManager != null)
                {
                    netManager.dispose();
                    netManager = null;

                    networkSendThread = null;
                    networkRecvThread = null;
                }

                if (alManager != null)
                {
                    alManager.closeWifiNetwork();
                    alManager.dispose();
                    alManager = null;
                }
                valid = false;
                disposed = true;
            }
            return disposed;
        }

        /**
         * Data from the device arrives here, so the receive side uses fromDroneSocketBufferSize,
         * 524288 bytes with 720p on.
         */
        public void updateBufferSizes()
        {
            if (valid)
            {
                ARSALPrint.i(TAG, this.getClass().getSimpleName() + " --> Buffer sizes : SEND=" + toDroneSocketBufferSize + ", RECV=" + fromDroneSocketBufferSize);
                alManager.setSendBufferSize(toDroneSocketBufferSize);
                alManager.setRecvBufferSize(fromDroneSocketBufferSize);
            }
        }

        /**
         * Device forwarders are built with a null process filter, so they never decode commands
         * locally. They pass linkVideoFilter with this as the callback, so each allowed command
         * reaches runARCommand before dispatch.
         */
        public boolean startThreads(List<Integer> buffersIds, ARCommandsFilter dispatchFilter, ARCommandsFilter processFilter)
        {
            boolean result;
            if (!valid)
            {
                result = false;
            }
            else
            {
                buffersThreads = new ArrayList<ARRouter.ARRouterDataForwarderThread>(buffersIds.size());
                commandsSenders = Collections.synchronizedList(new ArrayList<ARRouterCommandsSender>());
                for (Integer i : buffersIds)
                {
                    // the device threads watch for the commands that trigger the tablet video link
                    ARRouterDataForwarderThread t = new ARRouterDataForwarderThread(i, netManager, commandsSenders, dispatchFilter, null, linkVideoFilter, this);
                    buffersThreads.add(t);
                    t.start();
                }

                networkSendThread.start();
                networkRecvThread.start();
                started = true;
                
                result = true;
            }

            return result;
        }

        /**
   	 * @return true on success else false
   	 */
        public boolean startVideoThreads(List<Integer> buffersIds)
        {
           boolean result = true;
           if (valid && started)
           {
               videoBuffersThreads = new ArrayList<ARRouter.ARRouterDataForwarderThread>(buffersIds.size());
               videoSenders = Collections.synchronizedList(new ArrayList<ARRouterCommandsSender>());
               for (Integer i : buffersIds)
               {
                   ARRouterDataForwarderThread t = new ARRouterDataForwarderThread(i, netManager, videoSenders, true);
                   videoBuffersThreads.add(t);
                   t.start();
               }
               videoStarted = true;
           }
           else
           {
        	   result = false;
           }
           
           return result;
        }

        public void stopVideoThreads()
        {
            if (videoStarted)
            {
		        for (ARRouterDataForwarderThread t : videoBuffersThreads)
		        {
		            // Send a close signal
		            t.stopThread();
		        }
		        // Wait every thread for proper termination
		        try
		        {
		            for (ARRouterDataForwarderThread t : videoBuffersThreads)
		            {
		                t.join();
		            }
		        }
		        catch (InterruptedException ie)
		        {
		            ie.printStackTrace();
		        }
            }
        }

        public void stopThreads()
        {
        	stopVideoThreads();
            if (started)
            {
                for (ARRouterDataForwarderThread t : buffersThreads)
                {
                    // Send a close signal
                    t.stopThread();
                }

                // Close net manager network Threads
                netManager.stop();
                alManager.unlock();
                
                // Wait every thread for proper termination
                try
                {
                    for (ARRouterDataForwarderThread t : buffersThreads)
                    {
                        t.join();
                    }
                }
                catch (InterruptedException ie)
                {
                    ie.printStackTrace();
                }
                buffersThreads.clear();
                try
                {
                    networkSendThread.join();
                    networkRecvThread.join();
                }
                catch (InterruptedException ie)
                {
                    ie.printStackTrace();
                }

                netManager.dispose();
                netManager = null;
                
                alManager.closeWifiNetwork();
                alManager.dispose();
                alManager = null;

                started = false;
            }           
        }

        public boolean isValid()
        {
            return valid;
        }

        /**
         * Returns true only when the sender was newly added. It returns false when threads are not
         * started, when the list is missing, or for a duplicate, so callers can tell whether a
         * link was made.
         */
        public boolean addCommandSender(ARRouterCommandsSender sender)
        {
            boolean res = false;
            if (started)
            {
            	if (commandsSenders != null)
            	{
            		if (!commandsSenders.contains(sender))
                    {
                        commandsSenders.add(sender);
                        updateThreadsSenders();
                        res = true;
                    }
            	}
            	else 
            	{
            		ARSALPrint.e(TAG, "commandsSenders is null");
            	}
            }
            
            return res;
        }

        /**
         * Returns true only when the sender was present and removed, and only while started.
         */
        public boolean removeCommandSender(ARRouterCommandsSender sender)
        {
            boolean res = false;
            if (started)
            {
            	if (commandsSenders.remove(sender))
	            {
	                updateThreadsSenders();
	                res = true;
	            }
            }
            return res;
        }

        private void updateThreadsSenders()
        {
            for (ARRouterDataForwarderThread t : buffersThreads)
            {
                t.updateSenders(commandsSenders);
            }
        }

        /**
         * Same rules as addCommandSender, applied to the video buffers used for the tablet and
         * controller video links.
         */
        public boolean addVideoSender(ARRouterCommandsSender sender)
        {
        	boolean res = false;
        	if (started)
        	{
	            if (videoSenders != null)
	            {
	            	if (!videoSenders.contains(sender))
		            {
	            		videoSenders.add(sender);
		                updateVideoThreadsSenders();
		                res = true;
		            }
	            }
	            else
	            {
	            	ARSALPrint.e(TAG, "videoSenders is null");
	            }
            }
        	
        	return res;
        }

        public boolean removeVideoSender(ARRouterCommandsSender sender)
        {
        	boolean res = false;
        	if (started)
        	{
        		if (videoSenders.remove(sender))
	            {
	                updateVideoThreadsSenders();
	                res = true;
	            }
            }
        	
        	return res;
        }

        private void updateVideoThreadsSenders()
        {
            for (ARRouterDataForwarderThread t : videoBuffersThreads)
            {
                t.updateSenders(videoSenders);
            }
        }

        @Override
        public ARNETWORK_ERROR_ENUM sendNativeDataToBuffer(ARNativeData data, int bufferid)
        {
            ARNETWORK_ERROR_ENUM err = ARNETWORK_ERROR_ENUM.ARNETWORK_ERROR;
            if (netManager != null)
                err = netManager.sendData(bufferid, data, null, true);
            return err;
        }

        @Override
        public void didDisconnect()
        {
            ARSALPrint.e(TAG, "Device did disconnect");
            routerToDeviceDidDisconnect();
        }

        /**
         * Runs on a device forwarder thread for commands allowed by linkVideoFilter, before they
         * are dispatched. Video is linked at most once per CONNECTED report, because the flag is
         * cleared right after.
         */
        @Override
        public void runARCommand(ARCommand cmd)
        {
            if (waitingForTabletVideo)
            {
                linkTabletAndDeviceVideo();
                waitingForTabletVideo = false;
            }
        }
    }

    /**
     * Reuses the controller link's socket, thread and sender machinery toward the tablet. It also
     * registers as the static ARCommand listener for every command tabletProcessFilter lets
     * through, so decoding on a tablet forwarder calls the on...Update methods here. Replies go
     * back through sendDataAckToTablet.
     */
    private class ARRouterToTablet extends ARRouterToController implements
            ARCommandSkyControllerWifiRequestWifiListListener,
            ARCommandSkyControllerWifiConnectToWifiListener,
            ARCommandSkyControllerWifiRequestCurrentWifiListener,
            ARCommandSkyControllerWifiForgetWifiListener,
            ARCommandSkyControllerSettingsAllSettingsListener,
            ARCommandSkyControllerCommonAllStatesListener,
            ARCommandSkyControllerDeviceRequestDeviceListListener,
            ARCommandSkyControllerDeviceRequestCurrentDeviceListener,
            ARCommandSkyControllerAccessPointSettingsAccessPointSSIDListener,
            ARCommandSkyControllerAccessPointSettingsAccessPointChannelListener,
            ARCommandSkyControllerCameraResetOrientationListener,
            ARCommandCommonSettingsCountryListener,
            ARCommandSkyControllerWifiWifiAuthChannelListener,
            ARCommandSkyControllerAccessPointSettingsWifiSelectionListener,
            ARCommandSkyControllerGamepadInfosGetGamepadControlsListener,
            ARCommandSkyControllerButtonMappingsGetCurrentButtonMappingsListener,
            ARCommandSkyControllerButtonMappingsGetAvailableButtonMappingsListener,
            ARCommandSkyControllerButtonMappingsSetButtonMappingListener,
            ARCommandSkyControllerButtonMappingsDefaultButtonMappingListener,
            ARCommandSkyControllerAxisMappingsGetCurrentAxisMappingsListener,
            ARCommandSkyControllerAxisMappingsGetAvailableAxisMappingsListener,
            ARCommandSkyControllerAxisMappingsSetAxisMappingListener,
            ARCommandSkyControllerAxisMappingsDefaultAxisMappingListener,
            ARCommandSkyControllerAxisFiltersGetCurrentAxisFiltersListener,
            ARCommandSkyControllerAxisFiltersGetPresetAxisFiltersListener,
            ARCommandSkyControllerAxisFiltersSetAxisFilterListener,
            ARCommandSkyControllerAxisFiltersDefaultAxisFiltersListener,
            ARCommandSkyControllerCoPilotingSetPilotingSourceListener,
            ARCommandSkyControllerCalibrationEnableMagnetoCalibrationQualityUpdatesListener
    {
        // The superclass constructor has already registered the command listeners. The Wi-Fi
        // listener is added only here, after the field initialiser has built it.
        public ARRouterToTablet(String tabletIp, List<ARNetworkIOBufferParam> routerToTablet, List<ARNetworkIOBufferParam> tabletToRouter, int routerToTabletPort, int tabletToRouterPort)
        {
            super(tabletIp, routerToTablet, tabletToRouter, routerToTabletPort, tabletToRouterPort);
            
            wifiHelper.addWifiHelperListener(wifiListener);
        }
        
        private final ARWifiHelper.ARWifiHelperListener wifiListener = new ARWifiHelper.ARWifiHelperListener()
        {
            
            @Override
            public void onWifiListChanged(List<ScanResult> wifiList)
            {
                // Not used
            }
            
            // Only COMPLETED and DISCONNECTED are reported, as CONNECTED and DISCONNECTED. Every
            // other supplicant state produces no message.
            @Override
            public void onWifiChanged(String SSID, SupplicantState state)
            {
                ARSALPrint.d(TAG, "onWifiChanged SSID=" + SSID + " state=" + state);
                
                ARCOMMANDS_SKYCONTROLLER_WIFISTATE_CONNEXIONCHANGED_STATUS_ENUM wifiState = null;
                if (state == SupplicantState.COMPLETED)
                {
                    wifiState = ARCOMMANDS_SKYCONTROLLER_WIFISTATE_CONNEXIONCHANGED_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_WIFISTATE_CONNEXIONCHANGED_STATUS_CONNECTED;
                }
                else if (state == SupplicantState.DISCONNECTED)
                {
                    wifiState = ARCOMMANDS_SKYCONTROLLER_WIFISTATE_CONNEXIONCHANGED_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_WIFISTATE_CONNEXIONCHANGED_STATUS_DISCONNECTED;
                }
                
                if (wifiState != null)
                {
                    ARCommand cmd = new ARCommand();
                    cmd.setSkyControllerWifiStateConnexionChanged(SSID, wifiState);
                    
                    sendDataAckToTablet(cmd);
                    cmd.dispose();
                }
            }

            // A failed connection attempt is reported with the ERROR status for that SSID.
            @Override
            public void onConnectionFailed(String SSID)
            {
                ARSALPrint.d(TAG, "onConnectionFailed SSID=" + SSID);
                ARCommand cmd = new ARCommand();
                cmd.setSkyControllerWifiStateConnexionChanged(SSID, ARCOMMANDS_SKYCONTROLLER_WIFISTATE_CONNEXIONCHANGED_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_WIFISTATE_CONNEXIONCHANGED_STATUS_ERROR);
                sendDataAckToTablet(cmd);
                cmd.dispose();
            }
        };
        
        // The Wi-Fi listener is removed before the teardown, so Wi-Fi events no longer reach a
        // tablet link that is going away.
        @Override
        public void didDisconnect()
        {
            ARSALPrint.d(TAG, "Tablet did disconnect");
            wifiHelper.removeWifiHelperListener(wifiListener);
            routerToTabletDidDisconnect();
        }

        // ARCommand listeners are static, so only the most recently constructed tablet router
        // receives decoded commands. unregisterARCommandsListener, run from dispose, sets them all
        // back to null.
        @Override
        protected void registerARCommandsListener()
        {
            // Set the listener
            ARCommand.setSkyControllerWifiRequestWifiListListener(this);
            ARCommand.setSkyControllerWifiForgetWifiListener(this);
            ARCommand.setSkyControllerCameraResetOrientationListener(this);
            ARCommand.setSkyControllerDeviceRequestDeviceListListener(this);
            ARCommand.setSkyControllerDeviceRequestCurrentDeviceListener(this);
            ARCommand.setSkyControllerWifiConnectToWifiListener(this);
            ARCommand.setSkyControllerWifiRequestCurrentWifiListener(this);
            ARCommand.setSkyControllerSettingsAllSettingsListener(this);
            ARCommand.setSkyControllerCommonAllStatesListener(this);
            ARCommand.setSkyControllerAccessPointSettingsAccessPointSSIDListener(this);
            ARCommand.setSkyControllerAccessPointSettingsAccessPointChannelListener(this);
            ARCommand.setCommonSettingsCountryListener(this);
            ARCommand.setSkyControllerWifiWifiAuthChannelListener(this);
            ARCommand.setSkyControllerAccessPointSettingsWifiSelectionListener(this);
            ARCommand.setSkyControllerGamepadInfosGetGamepadControlsListener(this);
            ARCommand.setSkyControllerButtonMappingsGetCurrentButtonMappingsListener(this);
            ARCommand.setSkyControllerButtonMappingsGetAvailableButtonMappingsListener(this);
            ARCommand.setSkyControllerButtonMappingsSetButtonMappingListener(this);
            ARCommand.setSkyControllerButtonMappingsDefaultButtonMappingListener(this);
            ARCommand.setSkyControllerAxisMappingsGetCurrentAxisMappingsListener(this);
            ARCommand.setSkyControllerAxisMappingsGetAvailableAxisMappingsListener(this);
            ARCommand.setSkyControllerAxisMappingsSetAxisMappingListener(this);
            ARCommand.setSkyControllerAxisMappingsDefaultAxisMappingListener(this);
            ARCommand.setSkyControllerAxisFiltersGetCurrentAxisFiltersListener(this);
            ARCommand.setSkyControllerAxisFiltersGetPresetAxisFiltersListener(this);
            ARCommand.setSkyControllerAxisFiltersSetAxisFilterListener(this);
            ARCommand.setSkyControllerAxisFiltersDefaultAxisFiltersListener(this);
            ARCommand.setSkyControllerCoPilotingSetPilotingSourceListener(this);
            ARCommand.setSkyControllerCalibrationEnableMagnetoCalibrationQualityUpdatesListener(this);
        }
        
        @Override
        protected void unregisterARCommandsListener()
        {
            ARCommand.setSkyControllerWifiRequestWifiListListener(null);
            ARCommand.setSkyControllerWifiForgetWifiListener(null);
            ARCommand.setSkyControllerCameraResetOrientationListener(null);
            ARCommand.setSkyControllerDeviceRequestDeviceListListener(null);
            ARCommand.setSkyControllerDeviceRequestCurrentDeviceListener(null);
            ARCommand.setSkyControllerWifiConnectToWifiListener(null);
            ARCommand.setSkyControllerWifiRequestCurrentWifiListener(null);
            ARCommand.setSkyControllerSettingsAllSettingsListener(null);
            ARCommand.setSkyControllerCommonAllStatesListener(null);
            ARCommand.setSkyControllerAccessPointSettingsAccessPointSSIDListener(null);
            ARCommand.setSkyControllerAccessPointSettingsAccessPointChannelListener(null);
            ARCommand.setCommonSettingsCountryListener(null);
            ARCommand.setSkyControllerWifiWifiAuthChannelListener(null);
            ARCommand.setSkyControllerAccessPointSettingsWifiSelectionListener(null);
            ARCommand.setSkyControllerGamepadInfosGetGamepadControlsListener(null);
            ARCommand.setSkyControllerButtonMappingsGetCurrentButtonMappingsListener(null);
            ARCommand.setSkyControllerButtonMappingsGetAvailableButtonMappingsListener(null);
            ARCommand.setSkyControllerButtonMappingsSetButtonMappingListener(null);
            ARCommand.setSkyControllerButtonMappingsDefaultButtonMappingListener(null);
            ARCommand.setSkyControllerAxisMappingsGetCurrentAxisMappingsListener(null);
            ARCommand.setSkyControllerAxisMappingsGetAvailableAxisMappingsListener(null);
            ARCommand.setSkyControllerAxisMappingsSetAxisMappingListener(null);
            ARCommand.setSkyControllerAxisMappingsDefaultAxisMappingListener(null);
            ARCommand.setSkyControllerAxisFiltersGetCurrentAxisFiltersListener(null);
            ARCommand.setSkyControllerAxisFiltersGetPresetAxisFiltersListener(null);
            ARCommand.setSkyControllerAxisFiltersSetAxisFilterListener(null);
            ARCommand.setSkyControllerAxisFiltersDefaultAxisFiltersListener(null);
            ARCommand.setSkyControllerCoPilotingSetPilotingSourceListener(null);
            ARCommand.setSkyControllerCalibrationEnableMagnetoCalibrationQualityUpdatesListener(null);
        }

        // The percentage is narrowed to a byte. Values from 0 to 100 fit unchanged, while values
        // above 127 would wrap negative.
        public boolean onSkyContollerBatteryChanged(int percent)
        {
            boolean res = false;
            ARCommand cmd = new ARCommand();

            cmd.setSkyControllerSkyControllerStateBatteryChanged((byte) percent);
            res = sendDataAckToTablet(cmd);
            cmd.dispose();

            ARSALPrint.d(TAG, "onSkyContollerBatteryChanged res=" + res);
            return res;
        }
        
        public boolean onSkyContollerGpsFixChanged(boolean fixed)
        {
            boolean res = false;
            ARCommand cmd = new ARCommand();

            // The fix state is sent as byte 1 or 0.
            cmd.setSkyControllerSkyControllerStateGpsFixChanged((byte)(fixed ? 1 : 0));
            res = sendDataAckToTablet(cmd);
            cmd.dispose();

            ARSALPrint.d(TAG, "onSkyContollerGpsFixChanged res=" + res);
            return res;
        }

        public boolean onSkyContollerWifiSignalLevelChanged(int wifiSignalLevel)
        {
            boolean res = false;
            ARCommand cmd = new ARCommand();

            cmd.setSkyControllerWifiStateWifiSignalChanged((byte)wifiSignalLevel);
            res = sendDataAckToTablet(cmd);
            cmd.dispose();

            ARSALPrint.d(TAG, "onSkyContollerWifiSignalLevelChanged res=" + res);
            return res;
        }
        
        // Reports whether every calibration update is being sent: 1 when enabled, 0 otherwise.
        private void sendMagnetoCalibrationQualityUpdatesState()
        {
            ARCommand cmd = new ARCommand();

            cmd.setSkyControllerCalibrationStateMagnetoCalibrationQualityUpdatesState(sendAllMagnetoCalibrationUpdates ? (byte)1 : (byte)0);
            sendDataAckToTablet(cmd);
            cmd.dispose();
        }

        @Override
        public void onSkyControllerCameraResetOrientationUpdate()
        {
            ARSALPrint.d(TAG, "onSkyControllerCameraResetOrientationUpdate");
            if (cameraResetListener != null)
            {
                cameraResetListener.onCameraReset();
            }
        }

        // Copies the scan list, then sends on the looper thread. Each pass sends the current head
        // and removes it only on success. For example, with [A, B, C] and B failing once: A is
        // sent, B fails, B is sent on the third pass, and C is left and re-posted after 1000 ms.
        @Override
        public void onSkyControllerWifiRequestWifiListUpdate()
        {
            final List<ScanResult> scanResults = new ArrayList<ScanResult>(wifiHelper.getWifiList());
            
            ARSALPrint.d(TAG, "onSkyControllerWifiRequestWifiListUpdate size=" + scanResults.size());
            
            Runnable r;
            final Handler h = looperThread.handler;
            r = new Runnable()
            {
                @Override
                public void run()
                {
                    ARCommand cmd = new ARCommand();
                    int nbresults = scanResults.size();
                    for (int i = 0; i < nbresults; i++)
                    {
                        ScanResult scanResult = scanResults.get(0);
                        
                        cmd.setSkyControllerWifiStateWifiList(scanResult.BSSID, scanResult.SSID, (byte)(ARWifiHelper.isSecuredNetwork(scanResult) ? 1 : 0), (byte)(wifiHelper.isSavedNetwork(scanResult.SSID) ? 1 : 0), scanResult.level, scanResult.frequency);
                        if (sendDataAckToTablet(cmd))
                        {
                            scanResults.remove(0);
                        }
                    }
                    if (scanResults.size() > 0)
                    {
                        h.postDelayed(this, 1000);
                        ARSALPrint.w(TAG, "Can't send wifi : " + scanResults.size());
                    }
                    
                    cmd.dispose();
                }
            };
            h.post(r);
        }

        // Reports the current SSID as CONNECTED. Nothing is sent when there is no current SSID.
        @Override
        public void onSkyControllerWifiRequestCurrentWifiUpdate()
        {
            String currentSSID = wifiHelper.getCurrentSSID();
            ARSALPrint.d(TAG, "onSkyControllerWifiRequestCurrentWifiUpdate");
            if (currentSSID != null)
            {
                ARCommand cmd = new ARCommand();
                cmd.setSkyControllerWifiStateConnexionChanged(currentSSID, ARCOMMANDS_SKYCONTROLLER_WIFISTATE_CONNEXIONCHANGED_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_WIFISTATE_CONNEXIONCHANGED_STATUS_CONNECTED);
                sendDataAckToTablet(cmd);
                cmd.dispose();
            }
        }

        // The result is only logged. The tablet learns the outcome through the Wi-Fi listener's
        // onWifiChanged or onConnectionFailed.
        @Override
        public void onSkyControllerWifiConnectToWifiUpdate(String bssid, String ssid, String passphrase)
        {
            boolean res = wifiHelper.connectToNetwork(bssid, ssid, passphrase);
            ARSALPrint.d(TAG, "onSkyControllerWifiConnectToWifiUpdate res=" + res);
        }

        @Override
        public void onSkyControllerWifiForgetWifiUpdate(String ssid)
        {
            ARSALPrint.d(TAG, "onSkyControllerWifiForgetWifiUpdate ssid=" + ssid);
            wifiHelper.forgetNetwork(ssid);
        }

        // Sends one message per device name from a snapshot, on the looper thread. A successful
        // send removes the entry and steps i back, so the next name is not skipped. Failed names
        // stay and are retried after 1000 ms, and no end marker is sent.
        @Override
        public void onSkyControllerDeviceRequestDeviceListUpdate()
        {
            final List<ARDiscoveryDeviceService> services = new ArrayList<ARDiscoveryDeviceService>(deviceList);

            final Handler h = looperThread.handler;
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    ARCommand cmd = new ARCommand();
                    for (int i = 0; i < services.size(); i++)
                    {
                        ARDiscoveryDeviceService service = services.get(i);
                        cmd.setSkyControllerDeviceStateDeviceList(service.getName());
                        if (sendDataAckToTablet(cmd))
                        {
                            services.remove(i);
                            i--;
                        }
                    }
                    if (services.size() > 0)
                    {
                        h.postDelayed(this, 1000);
                    }
                    cmd.dispose();
                }
            };
            h.post(r);
        }

        @Override
        public void onSkyControllerDeviceRequestCurrentDeviceUpdate()
        {
        }

        // Runs on a new thread so the decoding forwarder is not held up by many acknowledged
        // sends. The all-settings marker is sent last, after the AP settings and every
        // available-mapping list.
        @Override
        public void onSkyControllerSettingsAllSettingsUpdate()
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    sendAPSSIDSetting();
                    sendAPChannelSetting();
                    sendAPBandAndChannelSettings();
                    onSkyControllerGamepadInfosGetGamepadControlsUpdate();
                    onSkyControllerButtonMappingsGetAvailableButtonMappingsUpdate();
                    onSkyControllerAxisMappingsGetAvailableAxisMappingsUpdate();
                    onSkyControllerAxisFiltersGetPresetAxisFiltersUpdate();
                    sendAllSettingsChanged();
                }
            }).start();
        }

        // Replays the cached battery, GPS fix and Wi-Fi level, the current mappings, the serial,
        // the variant, the piloting source, and the forced calibration state, then the all-states
        // marker. The connection state follows one second later. When it is CONNECTED, that send
        // sets waitingForTabletVideo.
        @Override
        public void onSkyControllerCommonAllStatesUpdate()
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    onSkyContollerBatteryChanged(skyControllerBattery);
                    onSkyContollerGpsFixChanged(skyControllerGPSFixed);
                    onSkyContollerWifiSignalLevelChanged(skyControllerWifiSignalLevel);
                    onSkyControllerButtonMappingsGetCurrentButtonMappingsUpdate();
                    onSkyControllerAxisMappingsGetCurrentAxisMappingsUpdate();
                    onSkyControllerAxisFiltersGetCurrentAxisFiltersUpdate();
                    sendProductSerialChanged();
                    sendProductVariant();
                    sendCopilotingSource();
                    sendMagnetoCalibrationIfNeeded(magnetoCalibrationStatus, magnetoCalibrationQualityX, magnetoCalibrationQualityY, magnetoCalibrationQualityZ, true);
                    sendMagnetoCalibrationQualityUpdatesState();
                    sendAllStatesChanged();
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    sendConnectionState();
                }
            }).start();
        }

        public void sendSkyControllerDeviceControllerState(ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM status, String deviceName, short productId)
        {
            ARCommand cmd = new ARCommand();
            cmd.setSkyControllerDeviceStateConnexionChanged(status, deviceName, productId);
            sendDataAckToTablet(cmd);
            cmd.dispose();
        }

        // Stores the new SSID, then echoes the stored value back, so the tablet sees what the
        // configuration actually holds.
        @Override
        public void onSkyControllerAccessPointSettingsAccessPointSSIDUpdate(String ssid)
        {
            ARSkyControllerConfig.setAPSSID(ssid);
            sendAPSSIDSetting();
        }

        @Override
        public void onSkyControllerAccessPointSettingsAccessPointChannelUpdate(byte channel)
        {
            // The byte is unsigned on the wire. For example, (byte) -107 & 0xff gives channel 149.
            // The channel is applied with NOW and then echoed.
            int channelInt = channel & 0xff;
            ARSkyControllerConfig.setWifiAPChannel(channelInt, ARSkyControllerConfig.WifiSettingsApplication.NOW);
            sendAPChannelSetting();
        }

        @Override
        public void onCommonSettingsCountryUpdate(String countryCode)
        {
            // The country is stored with DELAYED application, and no confirmation is sent back to
            // the tablet.
            ARSkyControllerConfig.setWifiCountry(countryCode, ARSkyControllerConfig.WifiSettingsApplication.DELAYED);
        }
        
        // Runs on the looper thread. It sends one message per authorized band and channel entry,
        // then the all-sent marker. Failed sends are not retried.
        @Override
        public void onSkyControllerWifiWifiAuthChannelUpdate()
        {
            // Run it on the looper thread
            Handler h = looperThread.handler;
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    ARCommand cmd = new ARCommand();
                    ArrayList<ARSkyControllerConfig.WifiAuthChannel> list = ARSkyControllerConfig.getWifiAuthChannelList();
                    for (ARSkyControllerConfig.WifiAuthChannel elt: list)
                    {
                        cmd.setSkyControllerWifiStateWifiAuthChannelListChanged(elt.mBand, elt.mChannel, elt.mInOrOut);
                        sendDataAckToTablet(cmd);
                    }
                    
                    cmd.setSkyControllerWifiStateAllWifiAuthChannelChanged();
                    sendDataAckToTablet(cmd);
                    
                    cmd.dispose();
                }
            };
            h.post(r);
        }
        
        @Override
        public void onSkyControllerAccessPointSettingsWifiSelectionUpdate(
                ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_TYPE_ENUM type,
                ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_BAND_ENUM band,
                byte channel) 
        {
            // The band enum's numeric value and the unsigned channel are stored: the band with
            // NONE, then the channel with NOW. The resulting selection is echoed back.
            int bandValue = band.getValue();
            int channelInt = channel & 0xff;
            
            ARSkyControllerConfig.setWifiAPBand(bandValue, ARSkyControllerConfig.WifiSettingsApplication.NONE);
            ARSkyControllerConfig.setWifiAPChannel(channelInt, ARSkyControllerConfig.WifiSettingsApplication.NOW);
            sendAPBandAndChannelSettings();
        }

        // Sends every available button, then every axis, each tagged with its type, followed by
        // the all-sent marker. The marker goes out even without a mapping listener, so the tablet
        // still gets an end to an empty list.
        @Override
        public void onSkyControllerGamepadInfosGetGamepadControlsUpdate()
        {
            ARCommand cmd = new ARCommand();
            
            if (inputMappingListener != null)
            {
                Map<Integer, String> keys = inputMappingListener.getAvailableKeys();
                Map<Integer, String> axis = inputMappingListener.getAvailableAxis();
                
                for (Map.Entry<Integer, String> e: keys.entrySet())
                {
                    cmd.setSkyControllerGamepadInfosStateGamepadControl(ARCOMMANDS_SKYCONTROLLER_GAMEPADINFOSSTATE_GAMEPADCONTROL_TYPE_ENUM.ARCOMMANDS_SKYCONTROLLER_GAMEPADINFOSSTATE_GAMEPADCONTROL_TYPE_BUTTON, e.getKey(), e.getValue());
                    sendDataAckToTablet(cmd);
                }
                for (Map.Entry<Integer, String> e: axis.entrySet())
                {
                    cmd.setSkyControllerGamepadInfosStateGamepadControl(ARCOMMANDS_SKYCONTROLLER_GAMEPADINFOSSTATE_GAMEPADCONTROL_TYPE_ENUM.ARCOMMANDS_SKYCONTROLLER_GAMEPADINFOSSTATE_GAMEPADCONTROL_TYPE_AXIS, e.getKey(), e.getValue());
                    sendDataAckToTablet(cmd);
                }
            }
            cmd.setSkyControllerGamepadInfosStateAllGamepadControlsSent();
            sendDataAckToTablet(cmd);
            cmd.dispose();
        }

        // Sends each current button mapping and then the end marker. The marker is sent even with
        // no listener or an empty map.
        @Override
        public void onSkyControllerButtonMappingsGetCurrentButtonMappingsUpdate()
        {
            ARCommand cmd = new ARCommand();
            if (inputMappingListener != null)
            {
                Map<Integer, String> mappings = inputMappingListener.getCurrentKeyMappings();
                for (Map.Entry<Integer, String> e: mappings.entrySet())
                {
                    cmd.setSkyControllerButtonMappingsStateCurrentButtonMappings(e.getKey(), e.getValue());
                    sendDataAckToTablet(cmd);
                }
            }
            
            cmd.setSkyControllerButtonMappingsStateAllCurrentButtonMappingsSent();
            sendDataAckToTablet(cmd);
            cmd.dispose();
        }

        @Override
        public void onSkyControllerButtonMappingsGetAvailableButtonMappingsUpdate()
        {
            ARCommand cmd = new ARCommand();
            if (inputMappingListener != null)
            {
                Map<String, String> mappings = inputMappingListener.getAvailableKeyMappings();
                for (Map.Entry<String, String> e: mappings.entrySet())
                {
                    cmd.setSkyControllerButtonMappingsStateAvailableButtonMappings(e.getKey(), e.getValue());
                    sendDataAckToTablet(cmd);
                }
            }
            
            cmd.setSkyControllerButtonMappingsStateAllAvailableButtonsMappingsSent();
            sendDataAckToTablet(cmd);
            cmd.dispose();
        }
        
        // No reply is sent here. The change reaches the tablet when the mapping listener reports
        // it through imcl.didUpdateKeys.
        @Override
        public void onSkyControllerButtonMappingsSetButtonMappingUpdate(int buttonCode, final String buttonMapping)
        {
            if (inputMappingListener != null)
            {
                inputMappingListener.setKeyMapping(buttonCode, buttonMapping);
            }
        }
        
        // After a reset, the full current button map is resent, so the tablet does not depend on
        // the listener reporting each changed key.
        @Override
        public void onSkyControllerButtonMappingsDefaultButtonMappingUpdate() {
            if (inputMappingListener != null)
            {
                inputMappingListener.resetDefaultKeyMappings();
                onSkyControllerButtonMappingsGetCurrentButtonMappingsUpdate();
            }
        }

        // Same pattern as the button mappings: each current axis mapping, then the end marker.
        @Override
        public void onSkyControllerAxisMappingsGetCurrentAxisMappingsUpdate()
        {
            ARCommand cmd = new ARCommand();
            if (inputMappingListener != null)
            {
                Map<Integer, String> mappings = inputMappingListener.getCurrentAxisMappings();
                for (Map.Entry<Integer, String> e: mappings.entrySet())
                {
                    cmd.setSkyControllerAxisMappingsStateCurrentAxisMappings(e.getKey(), e.getValue());
                    sendDataAckToTablet(cmd);
                }
            }
            
            cmd.setSkyControllerAxisMappingsStateAllCurrentAxisMappingsSent();
            sendDataAckToTablet(cmd);
            cmd.dispose();
        }

        @Override
        public void onSkyControllerAxisMappingsGetAvailableAxisMappingsUpdate()
        {
            ARCommand cmd = new ARCommand();
            if (inputMappingListener != null)
            {
                Map<String, String> mappings = inputMappingListener.getAvailableAxisMappings();
                for (Map.Entry<String, String> e: mappings.entrySet())
                {
                    cmd.setSkyControllerAxisMappingsStateAvailableAxisMappings(e.getKey(), e.getValue());
                    sendDataAckToTablet(cmd);
                }
            }
            
            cmd.setSkyControllerAxisMappingsStateAllAvailableAxisMappingsSent();
            sendDataAckToTablet(cmd);
            cmd.dispose();
        }
        
        @Override
        public void onSkyControllerAxisMappingsSetAxisMappingUpdate(int axisId, String value)
        {
            if (inputMappingListener != null)
            {
                inputMappingListener.setAxisMapping(axisId, value);
            }
        }
        
        // Resets the axis mappings, then resends the whole current axis map.
        @Override
        public void onSkyControllerAxisMappingsDefaultAxisMappingUpdate() {
            if (inputMappingListener != null)
            {
                inputMappingListener.resetDefaultAxisMappings();
                onSkyControllerAxisMappingsGetCurrentAxisMappingsUpdate();
            }
        }

        // Sends each current axis filter, then the end marker.
        @Override
        public void onSkyControllerAxisFiltersGetCurrentAxisFiltersUpdate()
        {
            ARCommand cmd = new ARCommand();
            if (inputMappingListener != null) {
                Map<Integer, String> mappings = inputMappingListener.getCurrentAxisFilters();
                for (Map.Entry<Integer, String> e: mappings.entrySet())
                {
                    cmd.setSkyControllerAxisFiltersStateCurrentAxisFilters(e.getKey(), e.getValue());
                    sendDataAckToTablet(cmd);
                }
            }
            
            cmd.setSkyControllerAxisFiltersStateAllCurrentFiltersSent();
            sendDataAckToTablet(cmd);
            cmd.dispose();
        }

        @Override
        public void onSkyControllerAxisFiltersGetPresetAxisFiltersUpdate() {
            ARCommand cmd = new ARCommand();
            if (inputMappingListener != null)
            {
                Map<String, String> mappings = inputMappingListener.getPresetFilters();
                for (Map.Entry<String, String> e: mappings.entrySet())
                {
                    cmd.setSkyControllerAxisFiltersStatePresetAxisFilters(e.getKey(), e.getValue());
                    sendDataAckToTablet(cmd);
                }
            }
            
            cmd.setSkyControllerAxisFiltersStateAllPresetFiltersSent();
            sendDataAckToTablet(cmd);
            cmd.dispose();
        }
        
        @Override
        public void onSkyControllerAxisFiltersSetAxisFilterUpdate(int axisId, String value)
        {
            if (inputMappingListener != null)
            {
                inputMappingListener.setAxisFilter(axisId, value);
            }
        }
        
        // Resets the filters, then resends the whole current filter map.
        @Override
        public void onSkyControllerAxisFiltersDefaultAxisFiltersUpdate() {
            if (inputMappingListener != null)
            {
                inputMappingListener.resetDefaultAxisFilters();
                onSkyControllerAxisFiltersGetCurrentAxisFiltersUpdate();
            }
        }

        @Override
        public void onSkyControllerCoPilotingSetPilotingSourceUpdate(ARCOMMANDS_SKYCONTROLLER_COPILOTING_SETPILOTINGSOURCE_SOURCE_ENUM source) {
            // Any source other than SKYCONTROLLER selects the tablet. The request still has no
            // effect unless a tablet is connected.
            useCommandsFromTablet(ARCOMMANDS_SKYCONTROLLER_COPILOTING_SETPILOTINGSOURCE_SOURCE_ENUM.ARCOMMANDS_SKYCONTROLLER_COPILOTING_SETPILOTINGSOURCE_SOURCE_SKYCONTROLLER.equals(source) ? false : true);
        }
        
        @Override
        public void onSkyControllerCalibrationEnableMagnetoCalibrationQualityUpdatesUpdate(byte enable) {
            // Only the byte value 1 enables per-update sending; 0 and any other value disable it.
            // The resulting state is echoed back.
            sendAllMagnetoCalibrationUpdates = enable == 1;
            sendMagnetoCalibrationQualityUpdatesState();
        }
    }

    /**
     * Sends deviceConnectionState with the current device's name and product id, or an empty name
     * and 0 when there is none. As a side effect, a CONNECTED state arms waitingForTabletVideo, so
     * the next device AllStatesChanged links video. Nothing is sent when the command cannot be
     * generated.
     */
    protected boolean sendConnectionState()
    {
        String deviceNameToSend = "";
        short deviceProductIDToSend = 0;
        if (deviceService != null)
        {
            deviceNameToSend = deviceService.getName();
            deviceProductIDToSend = (short) deviceService.getProductID();
        }

        if (deviceConnectionState == ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_CONNECTED)
        {
            waitingForTabletVideo = true;
        }

        ARCOMMANDS_GENERATOR_ERROR_ENUM generatorStatus = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;

        ARCommand cmd = new ARCommand();
        generatorStatus = cmd.setSkyControllerDeviceStateConnexionChanged(deviceConnectionState, deviceNameToSend, deviceProductIDToSend);

        if (generatorStatus == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK)
        {
            sentStatus = sendDataAckToTablet(cmd);
        }

        cmd.dispose();

        if (!sentStatus)
        {
            ARSALPrint.e(TAG, "Failed to send ConnectionState command.");
        }

        return sentStatus;
    }

    /**
     * Sends the all-settings marker that ends onSkyControllerSettingsAllSettingsUpdate. It returns
     * false when generation or sending fails.
     */
    protected boolean sendAllSettingsChanged()
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM generatorStatus = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;

        ARCommand cmd = new ARCommand();
        generatorStatus = cmd.setSkyControllerSettingsStateAllSettingsChanged();

        if (generatorStatus == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK)
        {
            sentStatus = sendDataAckToTablet(cmd);
        }

        cmd.dispose();

        if (!sentStatus)
        {
            ARSALPrint.e(TAG, "Failed to send ConnectionState command.");
        }

        return sentStatus;
    }
    
    /**
     * Sends the all-states marker that ends the all-states replay.
     */
    protected boolean sendAllStatesChanged()
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM generatorStatus = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;

        ARCommand cmd = new ARCommand();
        generatorStatus = cmd.setSkyControllerCommonStateAllStatesChanged();

        if (generatorStatus == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK)
        {
            sentStatus = sendDataAckToTablet(cmd);
        }

        cmd.dispose();

        if (!sentStatus)
        {
            ARSALPrint.e(TAG, "Failed to send ConnectionState command.");
        }

        return sentStatus;
    }
    
    /**
     * Configuration type 1 maps to the first named variant and 2 to the second. Any other value is
     * sent as the enum's MAX entry.
     */
    protected boolean sendProductVariant()
    {
        int type = ARSkyControllerConfig.getType();
        ARCOMMANDS_GENERATOR_ERROR_ENUM generatorStatus = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_SKYCONTROLLER_SETTINGSSTATE_PRODUCTVARIANTCHANGED_VARIANT_ENUM variant = null;
        switch (type)
        {
            case 1:
                variant = ARCOMMANDS_SKYCONTROLLER_SETTINGSSTATE_PRODUCTVARIANTCHANGED_VARIANT_ENUM.ARCOMMANDS_SKYCONTROLLER_SETTINGSSTATE_PRODUCTVARIANTCHANGED_VARIANT_BEBOP;
                break;
            case 2:
                variant = ARCOMMANDS_SKYCONTROLLER_SETTINGSSTATE_PRODUCTVARIANTCHANGED_VARIANT_ENUM.ARCOMMANDS_SKYCONTROLLER_SETTINGSSTATE_PRODUCTVARIANTCHANGED_VARIANT_BEBOP2;
                break;
            default:
                variant = ARCOMMANDS_SKYCONTROLLER_SETTINGSSTATE_PRODUCTVARIANTCHANGED_VARIANT_ENUM.ARCOMMANDS_SKYCONTROLLER_SETTINGSSTATE_PRODUCTVARIANTCHANGED_VARIANT_MAX;
                break;
        }
        generatorStatus = cmd.setSkyControllerSettingsStateProductVariantChanged(variant);
        
        if (generatorStatus == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK)
        {
            sentStatus = sendDataAckToTablet(cmd);
        }

        cmd.dispose();
        if (!sentStatus)
        {
            ARSALPrint.e(TAG, "Failed to send ProductVariant command");
        }
        else
        {
            ARSALPrint.d(TAG, "Sent ProductVariant : " + variant);
        }
        
        return sentStatus;
    }

    /**
     * Sends the configured product id as the serial. It is the same value
     * shouldAcceptTabletConnection compares tablet ids against.
     */
    protected boolean sendProductSerialChanged()
    {
        String productID = ARSkyControllerConfig.getProductID();
        ARCOMMANDS_GENERATOR_ERROR_ENUM generatorStatus = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;

        ARCommand cmd = new ARCommand();
        generatorStatus = cmd.setSkyControllerSettingsStateProductSerialChanged(productID);

        if (generatorStatus == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK)
        {
            sentStatus = sendDataAckToTablet(cmd);
        }

        cmd.dispose();

        if (!sentStatus)
        {
            ARSALPrint.e(TAG, "Failed to send ProductSerial command.");
        }

        return sentStatus;
    }

    protected boolean sendAPSSIDSetting()
    {
        ARSALPrint.d(TAG, "sendAPSSIDSetting");
        ARCommand cmd = new ARCommand();

        cmd.setSkyControllerAccessPointSettingsStateAccessPointSSIDChanged(ARSkyControllerConfig.getAPSSID());

        boolean sentStatus = sendDataAckToTablet(cmd);
        cmd.dispose();

        ARSALPrint.d(TAG, "sendAPSSIDSetting:sentStatus=" + sentStatus);
        return sentStatus;
    }

    protected boolean sendAPChannelSetting()
    {
        ARSALPrint.d(TAG, "sendAPChannelSetting");
        ARCommand cmd = new ARCommand();

        // The channel is narrowed to a byte, so 149 travels as -107. The receiver masks it back
        // the same way the channel handler above does.
        cmd.setSkyControllerAccessPointSettingsStateAccessPointChannelChanged((byte) ARSkyControllerConfig.getWifiAPChannel());

        boolean sentStatus = sendDataAckToTablet(cmd);
        cmd.dispose();

        ARSALPrint.d(TAG, "sendAPChannelSetting:sentStatus=" + sentStatus);
        return sentStatus;
    }
    
    protected boolean sendAPBandAndChannelSettings()
    {
        ARSALPrint.d(TAG, "sendAPBandAndChannelSettings");
        ARCommand cmd = new ARCommand();

        // The selection type is always sent as the enum entry for value 0. The band is looked up
        // from the stored band value.
        ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM rtype = ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM.getFromValue(0); 
        int bandValue = ARSkyControllerConfig.getWifiAPBand();
        ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM rband = ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM.getFromValue(bandValue);
        byte rchannel = (byte) ARSkyControllerConfig.getWifiAPChannel();
        
        cmd.setSkyControllerAccessPointSettingsStateWifiSelectionChanged(rtype, rband, rchannel);

        boolean sentStatus = sendDataAckToTablet(cmd);
        cmd.dispose();

        ARSALPrint.d(TAG, "sendAPBandAndChannelSettings:sentStatus=" + sentStatus);
        return sentStatus;
    }

    /**
     * Tablet piloting is only granted while a tablet is connected; otherwise the controller keeps
     * it. For example, a CONTROLLER request with a tablet connected blocks controller PCMD, allows
     * tablet PCMD, sets the flag, sends the new source, and tells the copiloting listener true.
     * Nothing is sent when the result equals the previous state.
     */
    private void useCommandsFromTablet(boolean use)
    {
        boolean prevCommandsFromTablet = commandsFromTablet;
        if (use && connectedToTablet)
        {
            controllerFilter.setARDrone3PilotingPCMDBehavior(ARCOMMANDS_FILTER_STATUS_ENUM.ARCOMMANDS_FILTER_STATUS_BLOCKED);
            tabletDispatchFilter.setARDrone3PilotingPCMDBehavior(ARCOMMANDS_FILTER_STATUS_ENUM.ARCOMMANDS_FILTER_STATUS_ALLOWED);
            commandsFromTablet = true;
        }
        else
        {
            controllerFilter.setARDrone3PilotingPCMDBehavior(ARCOMMANDS_FILTER_STATUS_ENUM.ARCOMMANDS_FILTER_STATUS_ALLOWED);
            tabletDispatchFilter.setARDrone3PilotingPCMDBehavior(ARCOMMANDS_FILTER_STATUS_ENUM.ARCOMMANDS_FILTER_STATUS_BLOCKED);
            commandsFromTablet = false;
        }
        
        if (prevCommandsFromTablet != commandsFromTablet)
        {
            sendCopilotingSource();
            if (coPilotingListener != null)
            {
                coPilotingListener.onCopilotingChanged(commandsFromTablet);
            }
        }
    }
    
    /**
     * Reports CONTROLLER when tablet commands are in use and SKYCONTROLLER otherwise. Within this
     * class that means "from tablet" maps to the CONTROLLER entry.
     */
    private void sendCopilotingSource() {
        ARCommand cmd = new ARCommand();
        cmd.setSkyControllerCoPilotingStatePilotingSource(commandsFromTablet ? ARCOMMANDS_SKYCONTROLLER_COPILOTINGSTATE_PILOTINGSOURCE_SOURCE_ENUM.ARCOMMANDS_SKYCONTROLLER_COPILOTINGSTATE_PILOTINGSOURCE_SOURCE_CONTROLLER : ARCOMMANDS_SKYCONTROLLER_COPILOTINGSTATE_PILOTINGSOURCE_SOURCE_ENUM.ARCOMMANDS_SKYCONTROLLER_COPILOTINGSTATE_PILOTINGSOURCE_SOURCE_SKYCONTROLLER);
        sendDataAckToTablet(cmd);
        cmd.dispose();
    }
    
    private void sendMagnetoCalibrationIfNeeded(ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM status,
            int xQuality, int yQuality, int zQuality, boolean force) {
        // The reading is always stored, so a later forced send reports the latest values. For
        // example, with per-update sending off, repeated ASSESSING readings are sent once, and a
        // switch to another status is sent again.
        boolean send = sendAllMagnetoCalibrationUpdates || status != magnetoCalibrationStatus || force;

        magnetoCalibrationStatus = status;
        magnetoCalibrationQualityX = xQuality;
        magnetoCalibrationQualityY = yQuality;
        magnetoCalibrationQualityZ = zQuality;

        if(send) {
            ARCommand cmd = new ARCommand();
            cmd.setSkyControllerCalibrationStateMagnetoCalibrationState(magnetoCalibrationStatus, (byte) magnetoCalibrationQualityX, (byte) magnetoCalibrationQualityY, (byte) magnetoCalibrationQualityZ);
            sendDataAckToTablet(cmd);
            cmd.dispose();
        }
    }
    
    /**
     * Sends the cached position and heading over the unacknowledged buffer. The GPS listener is
     * notified even when no tablet is attached or the send fails.
     */
    public boolean updateGpsPosition() {
        boolean ret;
        ARCommand cmd = new ARCommand();
        cmd.setSkyControllerSkyControllerStateGpsPositionChanged(gpsLat, gpsLong, gpsAlt, heading);
        ret = sendDataNonAckToTablet(cmd);
        cmd.dispose();

        if (gpsListener != null)
        {
            gpsListener.onSkyControllerGPSUpdated(gpsLat, gpsLong, gpsAlt, heading);
        }

        return ret;
    }
    
    /**
     * Sends the settings button event as an acknowledged command. It returns false when there is
     * no tablet or the send fails.
     */
    public boolean sendSettingsButtonEvent() {
        boolean ret;
        ARCommand cmd = new ARCommand();
        cmd.setSkyControllerButtonEventsSettings();
        ret = sendDataAckToTablet(cmd);
        cmd.dispose();
        return ret;
    }
    
    private class LooperThread extends Thread
    {
        public Handler handler;

        @Override
        public void run()
        {
            Looper.prepare();
            handler = new Handler();
            Looper.loop();
        }
    }

    /**
     * Pumps one network buffer. It reads a packet, may notify a callback, may decode it locally,
     * and may rewrite it to every sender on the same id. Sender changes from other threads are
     * passed in through sendersTemp and picked up only between packets, so the list used in the
     * loop changes only on this thread.
     */
    private class ARRouterDataForwarderThread extends Thread
    {
        /**
         * A single ARCommand of 131072 bytes is allocated once per thread and reused for every
         * read.
         */
        private static final int arRouterMaxCommandSize = 128 * 1024;

        private int id;
        private ARNetworkManager netManager;
        private List<ARRouterCommandsSender> senders;
        /**
         * Handoff slot written by updateSenders from any thread. run() copies it into senders
         * after each successful read, then clears it.
         */
        private List<ARRouterCommandsSender> sendersTemp;
        private boolean running = true;
        private ARCommandsFilter dispatchFilter;
        private ARCommandsFilter processFilter;
        private ARCommandsFilter runnableFilter;
        private ARRouterRunnableFilterHandler callback;
        private boolean isVideo = false;

        /**
         * Copies the caller's list at construction, so later changes to that list only arrive
         * through updateSenders.
         */
        public ARRouterDataForwarderThread(int id, ARNetworkManager netManager, List<ARRouterCommandsSender> senders, ARCommandsFilter dispatchFilter, ARCommandsFilter processFilter, ARCommandsFilter runnableFilter, ARRouterRunnableFilterHandler callback)
        {
            this.id = id;
            this.senders = Collections.synchronizedList(new ArrayList<ARRouterCommandsSender>(senders));
            this.netManager = netManager;
            this.dispatchFilter = dispatchFilter;
            this.processFilter = processFilter;
            this.runnableFilter = runnableFilter;
            this.callback = callback;
        }
        
        /**
         * Video forwarders have no filters, so every packet read is dispatched and nothing is
         * decoded. isVideo is stored only.
         */
        public ARRouterDataForwarderThread(int id, ARNetworkManager netManager, List<ARRouterCommandsSender> senders, boolean isVideo)
        {
        	this(id, netManager, senders, null, null, null, null);
        	this.isVideo = isVideo;
        }
        
        private void processRunnableFilter(ARCommand cmd)
        {
            if ((runnableFilter != null) && (callback != null))
            {
                ARCOMMANDS_FILTER_STATUS_ENUM val = runnableFilter.filterCommand(cmd);
                if (val == ARCOMMANDS_FILTER_STATUS_ENUM.ARCOMMANDS_FILTER_STATUS_ALLOWED)
                {
                    callback.runARCommand(cmd);
                }
            }
        }

        /**
         * With no dispatch filter everything is forwarded. UNKNOWN commands are also forwarded, so
         * only an explicit BLOCKED status stops one.
         */
        private boolean shouldDispatchCommand(ARCommand cmd)
        {
            boolean ret = true;
            if (dispatchFilter != null)
            {
                ARCOMMANDS_FILTER_STATUS_ENUM val = dispatchFilter.filterCommand(cmd);
                switch (val)
                {
                    case ARCOMMANDS_FILTER_STATUS_ALLOWED:
                    case ARCOMMANDS_FILTER_STATUS_UNKNOWN:
                        ret = true;
                        break;
                    case ARCOMMANDS_FILTER_STATUS_BLOCKED:
                    default:
                        ret = false;
                        break;
                }
            }
            return ret;
        }

        /**
         * Decoding is opt-in: with no process filter nothing is decoded, and UNKNOWN is treated as
         * not allowed.
         */
        private boolean shouldProcessCommand(ARCommand cmd)
        {
            boolean ret = false;
            if (processFilter != null)
            {
                ARCOMMANDS_FILTER_STATUS_ENUM val = processFilter.filterCommand(cmd);
                switch (val)
                {
                    case ARCOMMANDS_FILTER_STATUS_ALLOWED:
                        ret = true;
                        break;
                    case ARCOMMANDS_FILTER_STATUS_UNKNOWN:
                    case ARCOMMANDS_FILTER_STATUS_BLOCKED:
                    default:
                        ret = false;
                        break;
                }
            }
            return ret;
        }

        public void updateSenders(List<ARRouterCommandsSender> senders)
        {
            sendersTemp = senders;
        }

        /**
         * Each read waits up to 1000 ms, and timeouts or errors just loop again. That lets
         * stopThread take effect within about a second without closing the buffer. A successful
         * read takes up any sender change, runs the runnable filter, decodes when allowed, and
         * then dispatches.
         */
        @Override
        public void run()
        {
            ARNETWORK_ERROR_ENUM netStatus = ARNETWORK_ERROR_ENUM.ARNETWORK_OK;
            ARCommand data = new ARCommand(arRouterMaxCommandSize);
            
            while (running)
            {
                ARNETWORK_ERROR_ENUM netError = netManager.readDataWithTimeout(id, data, 1000);
                if (netError == ARNETWORK_ERROR_ENUM.ARNETWORK_OK)
                {
                    if (sendersTemp != null)
                    {
                        senders = Collections.synchronizedList(new ArrayList<ARRouterCommandsSender>(sendersTemp));
                            sendersTemp = null;
                    }
                    
                    processRunnableFilter(data);
                    if (shouldProcessCommand(data))
                    {
                        // Decoding invokes the static ARCommand listeners, which the tablet router
                        // registers. Those handlers run on this thread before the same packet is
                        // dispatched.
                        data.decode();
                    }
                    if (shouldDispatchCommand(data))
                    {
                        for (ARRouterCommandsSender sender : senders)
                        {
                            ARNETWORK_ERROR_ENUM err = sender.sendNativeDataToBuffer(data, id);
                            if (err != ARNETWORK_ERROR_ENUM.ARNETWORK_OK)
                            {
                                // An unknown buffer id means that sender has closed. A copy
                                // without it is queued through updateSenders, so the current loop
                                // still finishes with the old list and the removal applies from
                                // the next packet.
                                if (err == ARNETWORK_ERROR_ENUM.ARNETWORK_ERROR_ID_UNKNOWN)
                                {
                                    // one sender is closed, close properly
                                    ARSALPrint.w(TAG, "not send cmd :" + data + " bufferid: " + id + " err:" + err);
                                    // remove the current sender
                                    ARSALPrint.w(TAG, "remove the current sender of the sender list");
                                    List<ARRouterCommandsSender> newSenders = new ArrayList<ARRouterCommandsSender>(senders);
                                    newSenders.remove(sender);
                                    updateSenders(newSenders);
                                }
                                else 
                                {
                                    ARSALPrint.e(TAG, "not send cmd :" + data + " bufferid: " + id + " err:" + err + " | sending to "+ sender.getClass().getSimpleName());
                                }
                            }
                        }
                    }
                }
                
            }
            // Releases the reused buffer and drops references once the loop has ended.
            data.dispose();
            senders = null;
            netManager = null;
        }

        /**
         * Only clears the flag. The owner joins the thread afterwards, and the loop exits when its
         * current read returns.
         */
        public void stopThread()
        {
            running = false;
        }
    }
}
