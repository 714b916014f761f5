/*
 * Runs the SkyController connection as an Android service. onStartCommand initializes once and
 * reads the discovery service and fast-reconnection flag from the start intent. Only when the
 * state is stopped does it configure networking and start the worker thread. During startup,
 * getInitialSettings and getInitialStates each send a request and then block on a zero-permit
 * semaphore. The matching "all changed" callback releases that semaphore, or
 * cancelBaseControllerStart releases both. The user* methods turn UI actions into commands on the
 * C2dAckId buffer. Two list callbacks append each entry to a numbered Bundle in
 * skyControllerNotificationDictionary and broadcast it locally.
 */
package com.renrinix.controller.devicecontrollers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_COPILOTING_SETPILOTINGSOURCE_SOURCE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_GAMEPADINFOSSTATE_GAMEPADCONTROL_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_WIFISTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.arnetwork.ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM;
import com.renrinix.arsdk.arsal.ARSALPrint;

import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SkyControllerDeviceController extends SkyControllerDeviceControllerAndLibARCommands {

    private static String TAG = SkyControllerDeviceController.class.getSimpleName();

    /**
     * Handed to super.setConfigurations as the loop interval for every connection this service
     * configures.
     */
    private static double LOOP_INTERVAL = 0.025;

    /**
     * True only while a startup thread is blocked waiting, so unsolicited "all changed" updates
     * add no permits that would make a later acquire return at once.
     */
    private boolean isSkyControllerWaitingAllSettingsSent;
    private boolean isSkyControllerWaitingAllStatesSent;

    /**
     * Recreated with zero permits in each setConfigurations call, so setConfigurations must run
     * before getInitialSettings, getInitialStates or cancelBaseControllerStart touch them.
     */
    private Semaphore cmdSkyControllerGetAllSettingsSent;
    private Semaphore cmdSkyControllerGetAllStatesSent;

    private Lock skyControllerStateLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service without a start request, so it
        // stops itself instead of connecting; super.onStartCommand is still reached below.
        if (intent == null) {
            ARSALPrint.w(TAG, "recreated by the system, don't need! stop it");
            stopSelf();
        } else {
            // if intent is not null, initialize if needed, then start
            if (!isInitialized()) {
                initialize();
            }

            // stateLock is held across the STOPPED check and start(), so another start request
            // cannot change the state between the check and the start.
            stateLock.lock();
            if (state == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STOPPED) {
                // when the controller is stopped, start execution of the basecontroller with the new connection context
                ARDiscoveryDeviceService extraService = intent.getParcelableExtra("com.renrinix.freeflight3.DeviceController.extra.deviceservice");
                boolean fastReconnection = intent.getBooleanExtra("com.renrinix.freeflight3.DeviceController.extra.fastreconnection", false);
                // Configuration must precede start() so the net config and fresh semaphores exist
                // before the thread runs the startup sequence.
                setConfigurations(extraService, fastReconnection);

                start();
            } else {
                Log.w(TAG, "onStartCommand not effective because device controller is not stopped");
            }
            stateLock.unlock();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void initialize() {
        // The guard keeps a repeated initialize from replacing skyControllerStateLock; the lock is
        // created before super.initialize runs.
        if (!isInitialized()) {
            skyControllerStateLock = new ReentrantLock();

            super.initialize();
        }
    }

    /**
     * Builds a new ARDrone3ARNetworkConfig for each connection, records the fastReconnection flag,
     * resets both startup semaphores, and passes LOOP_INTERVAL and a null last argument to the
     * base configuration.
     */
    public void setConfigurations(ARDiscoveryDeviceService discoveryDeviceService, boolean fastReconnection) {
        ARDrone3ARNetworkConfig netConfig = new ARDrone3ARNetworkConfig();
        this.fastReconnection = fastReconnection;

        // Fresh zero-permit semaphores drop any permit left over from a previous connection, so
        // each acquire blocks until this connection's callback arrives.
        cmdSkyControllerGetAllSettingsSent = new Semaphore(0);
        cmdSkyControllerGetAllStatesSent = new Semaphore(0);

        super.setConfigurations(netConfig, discoveryDeviceService, LOOP_INTERVAL, null);
    }

    @Override
    protected synchronized void clearNotifications() {
        super.clearNotifications();
        skyControllerNotificationDictionary.clear();
    }

    @Override
    protected void cancelBaseControllerStart() {
        // Releasing wakes a thread blocked in getInitialSettings or getInitialStates so a
        // cancelled start does not hang; checking baseControllerCancelled first limits this to the
        // first cancellation.
        if (!baseControllerCancelled) {
            cmdSkyControllerGetAllSettingsSent.release();
            cmdSkyControllerGetAllStatesSent.release();
        }

        super.cancelBaseControllerStart();
    }

    @Override
    public void controllerLoop() {
        // State is copied under stateLock and the lock is released before the switch, so the
        // per-tick work never holds the lock; the switch has only a default branch, so a tick does
        // no work.
        stateLock.lock();
        DEVICE_CONTROLER_STATE_ENUM currentState = state;
        stateLock.unlock();

        switch (currentState) {
            default:
                break;
        }
    }

    @Override
    public void start() {
        startThread();
    }

    @Override
    public void stop() {
        stopThread();
    }

    @Override
    public void pause(boolean isPaused) {
        // voluntary not implemented
    }

    @Override
    public DEVICE_CONTROLER_STATE_ENUM getState() {
        return state;
    }

    @Override
    public void networkDidSendFrame(NetworkNotificationData notificationData) {

    }

    @Override
    public void networkDidReceiveAck(NetworkNotificationData notificationData) {
        // Acknowledged and cancelled frames both run the attached notification, so its callback
        // fires either way; the null check covers sends that attach no notification data.
        if (notificationData != null) {
            notificationData.notificationRun();
        }
    }

    @Override
    public void networkTimeoutOccurred(NetworkNotificationData notificationData) {

    }

    @Override
    public void networkDidCancelFrame(NetworkNotificationData notificationData) {
        if (notificationData != null) {
            notificationData.notificationRun();
        }
    }

    @Override
    protected boolean getInitialSettings() {
        boolean success = true;

        // The flag is set before sending so a reply that arrives before acquire() still releases a
        // permit, and acquire then returns immediately instead of missing it.
        isSkyControllerWaitingAllSettingsSent = true;
        // The RETRY policy is passed for this request, unlike the DATA_POP policy used by the user
        // commands.
        if (SkyControllerDeviceController_SendSettingsAllSettings(getNetConfig().getC2dAckId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_RETRY, null)) {
            try {
                cmdSkyControllerGetAllSettingsSent.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
                success = false;
            }
        } else {
            success = false;
        }
        // Cleared on every path, so later AllSettingsChanged updates do not bank permits.
        isSkyControllerWaitingAllSettingsSent = false;

        return success;
    }

    @Override
    protected boolean getInitialStates() {
        boolean success = true;

        isSkyControllerWaitingAllStatesSent = true;
        if (SkyControllerDeviceController_SendCommonAllStates(getNetConfig().getC2dAckId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_RETRY, null)) {
            try {
                cmdSkyControllerGetAllStatesSent.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
                success = false;
            }
        } else {
            success = false;
        }
        isSkyControllerWaitingAllStatesSent = false;

        return success;
    }

    @Override
    void initDeviceState() {
    }

    @Override
    public void onSkyControllerSettingsStateAllSettingsChangedUpdate() {
        // super runs first, so its handling of the update finishes before the blocked startup
        // thread is woken.
        super.onSkyControllerSettingsStateAllSettingsChangedUpdate();

        if (isSkyControllerWaitingAllSettingsSent) {
            cmdSkyControllerGetAllSettingsSent.release();
        }
    }

    @Override
    public void onSkyControllerCommonStateAllStatesChangedUpdate() {
        super.onSkyControllerCommonStateAllStatesChangedUpdate();

        // Releases only while getInitialStates is waiting; otherwise the update just falls through
        // after super.
        if (isSkyControllerWaitingAllStatesSent) {
            cmdSkyControllerGetAllStatesSent.release();
        }
    }

    /**
     * Register the current product serial if not already registered.
     */
    @Override
    protected void registerCurrentProduct() {
        SharedPreferences prefs = this.getSharedPreferences(
                "DEVICECONTROLLER_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        ARBundle dic = getNotificationDictionary();

        // Nothing is stored until the product-serial notification has been received into the
        // dictionary.
        if (dic != null && dic.containsKey("SkyControllerDeviceControllerSettingsStateProductSerialChangedNotification")) {
            Bundle serialDictionnary = dic.getBundle("SkyControllerDeviceControllerSettingsStateProductSerialChangedNotification");
            String serial = serialDictionnary.getString("SkyControllerDeviceControllerSettingsStateProductSerialChangedNotificationSerialNumberKey");

            // -1 marks a serial with no stored entry; a serial already stored keeps its first
            // product ID, and commit() writes synchronously.
            int storedValue = prefs.getInt(serial, -1);
            if (storedValue == -1) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(serial, getDeviceService().getProductID());
                editor.commit();
            }
        }
    }

    public boolean userRequestWifiList() {
        /* removing the notification from the dictionnary in order to make sure we do not play with a staled dictionary*/
        skyControllerNotificationDictionary.remove("SkyControllerDeviceControllerWifiStateWifiListNotification");

        // Returns whether the request was accepted for sending; the reply refills the removed
        // dictionary entry.
        return SkyControllerDeviceController_SendWifiRequestWifiList(getNetConfig().getC2dAckId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, null);
    }


    /**
     * These boolean user methods return the send result, while the void ones below discard it.
     */
    public boolean userConnectToWifi(String bssid, String ssid, String passphrase) {
        return SkyControllerDeviceController_SendWifiConnectToWifi(getNetConfig().getC2dAckId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, null, bssid, ssid, passphrase);
    }

    public boolean userRequestCurrentWifi() {
        return SkyControllerDeviceController_SendWifiRequestCurrentWifi(getNetConfig().getC2dAckId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, null);
    }

    public boolean userForgetNetwork(String SSID) {
        return SkyControllerDeviceController_SendWifiForgetWifi(getNetConfig().getC2dAckId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, null, SSID);
    }

    public boolean userRequestSetAPSSID(String SSID) {
        return SkyControllerDeviceController_SendAccessPointSettingsAccessPointSSID(getNetConfig().getC2dAckId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, null, SSID);
    }

    public boolean userRequestSetWifiApChannel(byte channel) {
        return SkyControllerDeviceController_SendAccessPointSettingsAccessPointChannel(getNetConfig().getC2dAckId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, null, channel);
    }

    /**
     * This overload sends a WifiSelection command with type and band, not the plain channel
     * command of the byte-only overload.
     */
    public boolean userRequestSetWifiApChannel(ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_TYPE_ENUM type,
                                               ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_BAND_ENUM band, byte channel) {
        return SkyControllerDeviceController_SendAccessPointSettingsWifiSelection(getNetConfig().getC2dAckId(),
                ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, null, type, band, channel);
    }


    public void userRequestDeviceList() {
        SkyControllerDeviceController_SendDeviceRequestDeviceList(getNetConfig().getC2dAckId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, null);
    }

    public void userConnectToDevice(String SSID) {
        SkyControllerDeviceController_SendDeviceConnectToDevice(getNetConfig().getC2dAckId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, null, SSID);
    }

    public void userRequestedCameraReset() {
        SkyControllerDeviceController_SendCameraResetOrientation(getNetConfig().getC2dAckId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, null);
    }

    public void userSetButtonMapping(int buttonID, String actionName) {
        SkyControllerDeviceController_SendButtonMappingsSetButtonMapping(getNetConfig().getC2dAckId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, null, buttonID, actionName);
    }

    public void userRequestedDefaultButtonMappings() {
        SkyControllerDeviceController_SendButtonMappingsDefaultButtonMapping(getNetConfig().getC2dAckId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, null);
    }

    public void userSetAxisMapping(int axisID, String actionName) {
        SkyControllerDeviceController_SendAxisMappingsSetAxisMapping(getNetConfig().getC2dAckId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, null, axisID, actionName);
    }

    public void userRequestedDefaultAxisMappings() {
        SkyControllerDeviceController_SendAxisMappingsDefaultAxisMapping(getNetConfig().getC2dAckId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, null);
    }

    public void userSetAxisFilter(int axisID, String actionName) {
        SkyControllerDeviceController_SendAxisFiltersSetAxisFilter(getNetConfig().getC2dAckId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, null, axisID, actionName);
    }

    public void userRequestedDefaultAxisFilters() {
        SkyControllerDeviceController_SendAxisFiltersDefaultAxisFilters(getNetConfig().getC2dAckId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, null);
    }

    public void userRequestPilotingFromSource(ARCOMMANDS_SKYCONTROLLER_COPILOTING_SETPILOTINGSOURCE_SOURCE_ENUM source) {
        SkyControllerDeviceController_SendCoPilotingSetPilotingSource(getNetConfig().getC2dAckId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, null, source);
    }

    public void userRequestedMagnetoCalibrationQualityUpdates(boolean wantMagnetoQualityUpdates) {
        // The flag is sent as a byte, 1 for true and 0 for false.
        SkyControllerDeviceController_SendCalibrationEnableMagnetoCalibrationQualityUpdates(getNetConfig().getC2dAckId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, null, (byte) (wantMagnetoQualityUpdates ? 1 : 0));
    }

    @Override // Receiving Network frames
    public synchronized void onSkyControllerWifiStateWifiAuthChannelListChangedUpdate(ARCOMMANDS_SKYCONTROLLER_WIFISTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM band, byte channel, byte in_or_out) {
        Bundle update = new Bundle();

        Bundle wifiAuthChannelListChanged = new Bundle();

        wifiAuthChannelListChanged.putInt("SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotificationBandKey", band != null ? band.getValue() : ARCOMMANDS_SKYCONTROLLER_WIFISTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM.ARCOMMANDS_SKYCONTROLLER_WIFISTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_MAX.getValue()); // Casting enum to int for the bundle
        if (band == null) {
            ARSALPrint.e(TAG, "Bad value for argument `band` in WifiAuthChannelListChanged command from the device.");
        }
        wifiAuthChannelListChanged.putByte("SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotificationChannelKey", channel);
        wifiAuthChannelListChanged.putByte("SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotificationInOrOutKey", in_or_out);



        Bundle list = skyControllerNotificationDictionary.getBundle("SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotification");
        if (list == null) {
            list = new Bundle();
        }
        list.putBundle(String.format("%s", list.size()), wifiAuthChannelListChanged);
        // After this reassignment both broadcasts carry the whole accumulated list, not only the
        // new entry.
        wifiAuthChannelListChanged = list;

        update.putBundle("SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotification", wifiAuthChannelListChanged);

        skyControllerNotificationDictionary.putBundle("SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotification", wifiAuthChannelListChanged);
        // The generic broadcast wraps the list under its notification key; the specific broadcast
        // below puts the numbered entries straight into the intent extras.
        Intent intentDicChanged = new Intent("skyControllerDeviceControllerNotificationDictionaryChanged");
        intentDicChanged.putExtras(update);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentDicChanged);
        Intent intent = new Intent("SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotification");
        intent.putExtras(wifiAuthChannelListChanged);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

    }

    public void userRequestedSettingsWifiAuthChannel() {
        // Clearing first makes the replies build a new list from key "0"; otherwise they would
        // append after stale entries.
        cleanNetworkStateWifiAuthChannelListChangedNotificationDictionary();
        SkyControllerDeviceController_SendWifiWifiAuthChannel(getNetConfig().getC2dAckId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, null);
    }

    public void cleanNetworkStateWifiAuthChannelListChangedNotificationDictionary() {
        skyControllerNotificationDictionary.remove("SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotification");
    }

    @Override
    public synchronized void onSkyControllerGamepadInfosStateGamepadControlUpdate(ARCOMMANDS_SKYCONTROLLER_GAMEPADINFOSSTATE_GAMEPADCONTROL_TYPE_ENUM type, int id, String name) {
        Bundle update = new Bundle();

        Bundle gamepadControlNotification = new Bundle();

        gamepadControlNotification.putInt("SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotificationTypeKey", type != null ? type.getValue() : ARCOMMANDS_SKYCONTROLLER_GAMEPADINFOSSTATE_GAMEPADCONTROL_TYPE_ENUM.ARCOMMANDS_SKYCONTROLLER_GAMEPADINFOSSTATE_GAMEPADCONTROL_TYPE_MAX.getValue()); // Casting enum to int for the bundle
        if (type == null) {
            ARSALPrint.e(TAG, "Bad value for argument `type` in GamepadControl command from the device.");
        }
        gamepadControlNotification.putInt("SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotificationIdKey", id);
        gamepadControlNotification.putString("SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotificationNameKey", name);

        Bundle list = skyControllerNotificationDictionary.getBundle("SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotification");
        if (list == null) {
            list = new Bundle();
        }
        list.putBundle(String.format("%s", list.size()), gamepadControlNotification);
        gamepadControlNotification = list;

        update.putBundle("SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotification", gamepadControlNotification);

        skyControllerNotificationDictionary.putBundle("SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotification", gamepadControlNotification);
        Intent intentDicChanged = new Intent("skyControllerDeviceControllerNotificationDictionaryChanged");
        intentDicChanged.putExtras(update);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentDicChanged);
        Intent intent = new Intent("SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotification");
        intent.putExtras(gamepadControlNotification);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

    }
}
