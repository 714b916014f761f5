/*
 * Keeps one process-wide connection to a drone, a remote controller, or a drone reached through
 * that remote controller, driven by the single state machine in runStateMachine. User calls, local
 * broadcasts from the device controller services and the remote controller's connection
 * notifications each become a ConnectionEvent for that machine. The machine starts, binds and
 * stops the matching Android service and reports to ConnectionManagerListener. Dialogs are kept by
 * tag so a new Activity can reattach them through initDialog. When the listener wants to stay
 * connected, a Timer retries a lost link on the main thread. The listener is called without null
 * checks, so it must be set before any event arrives.
 */
package com.renrinix.freeflight3.menusmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_NETWORKEVENT_DISCONNECTION_CAUSE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_FAMILY_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.DEVICE_CONTROLER_STATE_ENUM;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.controller.devicecontrollers.MiniDroneDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.controller.devicecontrollers.SkyControllerDeviceController;
import com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.arutils.R;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.DisconnectionsLogger;
import com.renrinix.controller.utils.WifiUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that owns the device controller services and their bindings. It receives notification
 * dictionary callbacks as the delegate of the two receivers created near the end of the class. All
 * state fields are plain, unsynchronized fields, read and written from broadcast receivers,
 * service connections and main-thread posts.
 */
public class ConnectionManager implements SkyControllerNotificationDictionaryReceiverDelegate, NotificationDictionaryReceiverDelegate
{
    /**
     * Log tag, and the tag that every Log call in the class uses.
     */
    private static final String TAG = ConnectionManager.class.getName();

    /**
     * Created lazily by getInstance and never reset in this class, so it lives as long as the
     * process.
     */
    private static ConnectionManager sInstance = null;

    /**
     * Four families of states: not connected, a drone reached directly, the remote controller
     * itself, and a drone reached through the remote controller. Each family except the first has
     * connecting, connected, disconnecting and reconnecting states. The current value is held in
     * connectionState and is changed only inside runStateMachine and onDeviceSelected.
     */
    private enum ConnectionState {
        CONNECTION_STATE_NOT_CONNECTED,
        CONNECTION_STATE_DRONE_CONNECTING,
        CONNECTION_STATE_DRONE_RECONNECTING,
        CONNECTION_STATE_DRONE_DISCONNECTING,
        CONNECTION_STATE_DRONE_CONNECTED,
        CONNECTION_STATE_REMOTECTRL_CONNECTING,
        CONNECTION_STATE_REMOTECTRL_RECONNECTING,
        CONNECTION_STATE_REMOTECTRL_DISCONNECTING,
        CONNECTION_STATE_REMOTECTRL_CONNECTED,
        CONNECTION_STATE_REMOTE_DRONE_CONNECTING,
        CONNECTION_STATE_REMOTE_DRONE_RECONNECTING,
        CONNECTION_STATE_REMOTE_DRONE_CONNECTED,
        CONNECTION_STATE_REMOTE_DRONE_DISCONNECTING
    }

    /**
     * Decides two things: which button a dialog builder gets (OK gives a positive button, CANCEL a
     * negative one, NONE none), and what a button click does. The click reads
     * connectionLoadingStatus when it happens, not the value used to build the dialog.
     */
    private enum DeviceControllerLoadingStatus {
        DEVICECONTROLLER_LOADING_STATUS_NONE,
        DEVICECONTROLLER_LOADING_STATUS_CANCEL,
        DEVICECONTROLLER_LOADING_STATUS_OK
    }

    /**
     * Every input to runStateMachine. Each state handles only some of these and logs or ignores
     * the rest.
     */
    private enum ConnectionEvent {
        // user events
        CONNECTION_EVENT_ON_DEVICE_CLICKED,

        // discovery events
        CONNECTION_EVENT_ON_DEVICE_FOUND,

        // lifecycle events
        CONNECTION_EVENT_ON_ENTER_FOREGROUND,

        // drone device controller events
        CONNECTION_EVENT_ON_DRONE_CONNECTED,
        /**
         * Raised from the stop broadcast when the drone controller is addressed, either with the
         * sub-device flag or while no remote controller is bound.
         */
        CONNECTION_EVENT_ON_DRONE_STOPPED,

        /**
         * Raised from the network-event disconnection broadcast. The states answer it by stopping
         * the controller and then waiting for the stop event.
         */
        CONNECTION_EVENT_ON_DRONE_DISCONNECTION_REQUESTED,
        /**
         * Raised from the fail broadcast. DRONE_CONNECTING handles it the same way as a stop.
         */
        CONNECTION_EVENT_ON_DRONE_FAILED,

        // remote controller events
        CONNECTION_EVENT_ON_REMOTECTRL_CONNECTED,
        /**
         * Raised from a stop broadcast without the sub-device flag while remoteDeviceController is
         * set.
         */
        CONNECTION_EVENT_ON_REMOTECTRL_STOPPED,

        /**
         * Raised from the network-event disconnection broadcast for the remote controller.
         */
        CONNECTION_EVENT_ON_REMOTECTRL_DISCONNECTION_REQUESTED,
        /**
         * Raised from the fail broadcast while remoteDeviceController is set. Only
         * REMOTECTRL_CONNECTING handles it explicitly.
         */
        CONNECTION_EVENT_ON_REMOTECTRL_FAILED,

        // drone device controller reachable through remote controller events
        CONNECTION_EVENT_ON_REMOTE_DRONE_CONNECTED,
        /**
         * Raised when the remote controller's connection notification reports NOTCONNECTED for its
         * drone.
         */
        CONNECTION_EVENT_ON_REMOTE_DRONE_DISCONNECTED,

        // other
        CONNECTION_EVENT_ON_CANCEL
    }

    /**
     * Receives connect, disconnect, discovery and device-controller callbacks. It is dereferenced
     * without null checks throughout runStateMachine and enterForeground.
     */
    private ConnectionManagerListener connectionManagerListener;
    /**
     * Service of the drone being handled. It is set by onDeviceSelected for a directly reached
     * drone, or from selectedService when the remote controller reports a drone. Its name is
     * compared against selectedService to decide whether to reconnect elsewhere.
     */
    private ARDiscoveryDeviceService droneService;
    /**
     * Service of the remote controller, set by onDeviceSelected when the selected product family
     * is the remote controller family.
     */
    private ARDiscoveryDeviceService remoteService;
    /**
     * Latest target: the clicked service, the auto-selected one, or one built from a remote
     * controller notification. Handlers set it to null on cancel and on requested disconnections,
     * so that the disconnecting states do not chain into a new connection.
     */
    private ARDiscoveryDeviceService selectedService;
    /**
     * Chooses what a failed direct-drone connection does: an automatic attempt refreshes the
     * device list, a manual one is retried through a re-run click.
     */
    private boolean lastConnectionWasAuto;
    /**
     * While true, a found device does not trigger automatic connection, except when
     * DeviceUtils.isSkycontroller() is true. enterForeground clears it.
     */
    private boolean lastDisconnectionWasWanted;

    /**
     * Starts as NOT_CONNECTED. It is changed by onDeviceSelected and by the transitions in
     * runStateMachine.
     */
    private ConnectionState connectionState;
    /**
     * Set by displayDialog to CANCEL for the connection dialog and to NONE for the disconnection
     * dialog. The dialog buttons read it when clicked.
     */
    private DeviceControllerLoadingStatus connectionLoadingStatus;

    // members for fast reconnection
    private final WifiUtils wifiUtils;
    /**
     * A fresh Timer is made for each fast reconnection, because a cancelled java.util.Timer cannot
     * schedule again.
     */
    private Timer timer;
    /**
     * The live task. FastReconnectionTask compares itself with this field, so setting it to null
     * or replacing it makes ticks that are already posted do nothing.
     */
    private FastReconnectionTask fastReconnectionTask;
    /**
     * Lets the timer thread hand work to the main thread, where the broadcast receivers also run.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Timer task that runs every DELAY_RECONNECTION ms, starting at once. The timer thread hands
     * each tick to the main thread, which runs the connection code as it runs the state machine.
     * The timer is cancelled by cancelTimerTask, which is called when a device controller reports
     * it has started or when the user cancels; a tick handed over before is then dropped.
     */
    private class FastReconnectionTask extends TimerTask
    {
        /**
         * The service restarted when the phone is back on the required network.
         */
        private ARDiscoveryDeviceService service;
        /**
         * Stops every one-second tick on the right network from starting yet another service. It
         * is set when a start is issued, and cleared after a network switch or by
         * deviceControllerOnFail.
         */
        private boolean reconnectionAlreadyDone;

        /**
         * Each task starts with the flag clear, so its first tick on the required network starts
         * the service.
         */
        public FastReconnectionTask(ARDiscoveryDeviceService service)
        {
            this.service = service;
            reconnectionAlreadyDone = false;
        }

        /**
         * Runs twice per tick: first on the timer thread, where it only posts itself to the main
         * handler, then on the main thread, where it does the work.
         */
        @Override
        public void run()
        {
            // On the timer thread Looper.myLooper() returns null, which differs from the main
            // looper, so the first pass always reposts. A TimerTask is a Runnable, so posting this
            // works.
            if (Looper.myLooper() != Looper.getMainLooper())
            {
                mainHandler.post(this);
                return;
            }
            // This also drops a tick posted by an older task that processFastReconnectProcedure
            // has replaced, since the field then holds the newer task.
            if (fastReconnectionTask != this)
            {
                // cancelled since the timer handed this tick over
                return;
            }
            // The SSID that was current when a device controller last started, compared with the
            // network the phone is on now.
            String currentWifiSSID = wifiUtils.getCurrentWifiSSID();
            // A null current SSID, or a null fastReconnectRequiredSsid, never matches, because
            // equals(null) is false. Both cases take the network-switch branch.
            if ((currentWifiSSID != null) && (currentWifiSSID.equals(fastReconnectRequiredSsid)))
            {
                // user is back on fast reconnection wanted network
                if (! reconnectionAlreadyDone)
                {
                    // Set before the start so that the following ticks, one every
                    // DELAY_RECONNECTION ms, do not start the service again while this attempt is
                    // in progress.
                    reconnectionAlreadyDone = true;
                    // The bound controller then sends a start broadcast, and
                    // deviceControllerOnStart cancels this timer.
                    startDeviceControllerService(service);
                }
            }
            else
            {
                // Only a successful switch request clears the flag below. A failed one leaves the
                // flag and the next tick tries again.
                boolean requiredSsidConnected = false;
                // Product ID is mapped to a product, then to its product network. Only the
                // NSNETSERVICE network is handled by switching Wi-Fi; every other network is only
                // logged.
                ARDISCOVERY_PRODUCT_ENUM productEnum = ARDiscoveryService.getProductNetworkFromProduct(ARDiscoveryService.getProductFromProductID(service.getProductID()));
                switch (productEnum)
                {
                    case ARDISCOVERY_PRODUCT_NSNETSERVICE:
                        // Asks WifiUtils to join the remembered SSID. A false result means this
                        // tick cannot switch networks.
                        if (! wifiUtils.connectToSSIDIfAvailable(fastReconnectRequiredSsid))
                        {
                            Log.e(TAG, "Fast reconnection while on wrong network : unable to change network");
                        }
                        else
                        {
                            requiredSsidConnected = true;
                        }
                        break;
                    default:
                        Log.d(TAG, "Fast reconnection on non-wifi network");
                        break;
                }

                // Clearing the flag means that once the phone reaches the required SSID, the next
                // tick starts the service again, even if an earlier attempt had already set the
                // flag on that network.
                if (requiredSsidConnected)
                {
                    // user is back on fast reconnection wanted network
                    reconnectionAlreadyDone = false;
                }
            }
        }

        /**
         * Called by deviceControllerOnFail with false, so that a failed start is retried on the
         * next tick.
         */
        public void setReconnectionAlreadyDone(boolean reconnectionAlreadyDone)
        {
            this.reconnectionAlreadyDone = reconnectionAlreadyDone;
        }
    }

    /**
     * Written by deviceControllerOnStart on each successful start and read by
     * FastReconnectionTask. It stays null until the first start.
     */
    private String fastReconnectRequiredSsid;

    // members for alert dialogs
    private ConnectionDialogHandler alertDialogHandler;
    /**
     * Tag of the dialog that should be showing. It is kept even when no handler exists, so that
     * initDialog can show the dialog again on a new Activity.
     */
    private String currentDialogTag;

    // members for intents and receivers
    private boolean droneDeviceControllerBound;
    /**
     * Set in remoteControllerConnection.onServiceConnected and cleared in
     * stopDeviceControllerService. Start broadcasts for the remote controller are ignored while it
     * is false.
     */
    private boolean remoteDeviceControllerBound;
    /**
     * Drone controller obtained from the binder. It is set to null when its service is stopped.
     */
    private DeviceController droneDeviceController;
    /**
     * Remote controller obtained from the binder. Whether it is null decides how broadcasts
     * without the sub-device flag are routed.
     */
    private DeviceController remoteDeviceController;
    /**
     * Intent that started the drone service, kept so that stopService can use the same component.
     */
    private Intent droneDeviceIntentService;
    private Intent remoteDeviceIntentService;
    /**
     * Last state the receivers recorded. enterForeground compares it with the controller's live
     * state to replay a start or stop broadcast missed while the receivers were unregistered.
     */
    private DEVICE_CONTROLER_STATE_ENUM lastDroneDeviceState = DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STOPPED;
    private DEVICE_CONTROLER_STATE_ENUM lastRemoteDeviceState = DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STOPPED;
    /**
     * Application context from the constructor, used for services, receivers and strings, so the
     * singleton holds no Activity.
     */
    private final Context context;

    /**
     * Returns the display name of the up network interface whose IPv4 address equals the WifiInfo
     * address, or null when none matches or enumeration throws. A found name is cached in macIpMap
     * by MAC address, so later calls with the same MAC skip enumeration. A miss is not cached.
     */
    @Nullable
    private String findInterfaceName(@NonNull WifiInfo wifiInfo)
    {
        String name = null;
        // A cached entry is used without checking whether the IP address has changed since it was
        // stored.
        if (macIpMap.containsKey(wifiInfo.getMacAddress()))
        {
            name = macIpMap.get(wifiInfo.getMacAddress());
        }
        else
        {
            try
            {
                // Walks every interface and every address. If several match, the last match wins
                // and is stored in the cache.
                for (Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();list.hasMoreElements();)
                {
                    NetworkInterface i = list.nextElement();
                    // Interfaces that are down are skipped, since they cannot carry the current
                    // Wi-Fi link.
                    if (i.isUp())
                    {
                        for (Enumeration<InetAddress> addr = i.getInetAddresses();addr.hasMoreElements();)
                        {
                            InetAddress j = addr.nextElement();
                            // WifiInfo.getIpAddress holds only an IPv4 value, so IPv6 addresses
                            // are skipped.
                            if (j instanceof Inet4Address)
                            {
                                // Packs the four address bytes with fromByteArray so they can be
                                // compared with the int from WifiInfo.
                                if (wifiInfo.getIpAddress() == fromByteArray(j.getAddress()))
                                {
                                    name = i.getDisplayName();
                                    macIpMap.put(wifiInfo.getMacAddress(), name);
                                }
                            }
                        }
                    }

                }
            }
            catch (SocketException e)
            {
                // On a SocketException, name stays null and nothing is cached.
                e.printStackTrace();
            }
        }
        // The name is used only for log text in networkChangedReceiver.
        return name;
    }

    /**
     * Packs four bytes with bytes[0] in the lowest 8 bits. The array must hold at least four
     * bytes, which an Inet4Address always provides.
     */
    private int fromByteArray(byte[] bytes)
    {
        // Masking each byte with 0xFF stops sign extension: the byte for 192 is -64, and without
        // the mask it would fill the upper bits. Example: bytes {10, 0, 0, 2} give 10 + (2 << 24)
        // = 33554442.
        return ((bytes[0] & 0xFF) |
                ((bytes[1] & 0xFF) << 8 ) |
                ((bytes[2] & 0xFF) << 16 ) |
                ((bytes[3] & 0xFF) << 24));
    }

    /**
     * WifiManager fetched lazily by logWifiInformation on its first call.
     */
    private WifiManager manager;

    /**
     * Writes SSID, BSSID and supplicant state, plus the last drone Wi-Fi selection cached by
     * onNotificationDictionaryChanged, to DisconnectionsLogger. Before any notification has
     * arrived, the channel prints as 0 and the type and band as null.
     */
    private void logWifiInformation()
    {
        // Looked up once, then reused on every later call.
        if (manager == null)
        {
            manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }

        // "unknown" stays in the log when there is no manager or no connection info.
        String SSID = "unknown";
        String BSSID = "unknown";
        String supplicantState = "unknown";
        if (manager != null)
        {
            WifiInfo wifiInfo = manager.getConnectionInfo();
            if (wifiInfo != null)
            {
                SSID = wifiInfo.getSSID();
                BSSID = wifiInfo.getBSSID();
                supplicantState = wifiInfo.getSupplicantState().toString();
            }
        }
        // One multi-line entry, so the whole snapshot is logged together.
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("SSID " + SSID)
                .append("\nBSSID " + BSSID)
                .append("\nSupplicant State " + supplicantState)
                .append("\nwifiChannel " + wifiChannel)
                .append("\nwifiType " + wifiType)
                .append("\nwifiBand " + wifiBand);

        // Called only when DisconnectionsLogger.isLoggingDisconnectionInfos is true, from
        // deviceControllerOnStart.
        DisconnectionsLogger.addLogInfo(stringbuilder.toString());
    }

    /**
     * Private because instances come only from getInstance. The SkyController notification
     * receiver is registered here, so it stays registered across enterBackground.
     */
    private ConnectionManager(@NonNull Context context)
    {
        // Keeping the application context stops the singleton from holding an Activity or a
        // service that passes itself in.
        this.context = context.getApplicationContext();
        connectionState = ConnectionState.CONNECTION_STATE_NOT_CONNECTED;
        connectionLoadingStatus = DeviceControllerLoadingStatus.DEVICECONTROLLER_LOADING_STATUS_NONE;
        lastDisconnectionWasWanted = false;
        lastConnectionWasAuto = false;
        // WifiUtils receives the context as passed in, not the application context.
        wifiUtils = new WifiUtils(context);
        // Must run after the fields above are set, because the receivers call back into
        // runStateMachine and onNotificationDictionaryChanged.
        registerMainBroadcastReceivers();
        // When disconnection logging is on, the cached Wi-Fi selection fields are filled in at
        // once.
        if (DisconnectionsLogger.isLoggingDisconnectionInfos)
        {
            // A null dictionary passes the key check in onNotificationDictionaryChanged, but no
            // fields change unless a drone controller is already bound.
            onNotificationDictionaryChanged(null);
        }
    }


    /**
     * Cache from MAC address to interface name, filled only by findInterfaceName when it finds a
     * match.
     */
    HashMap<String, String> macIpMap = new HashMap<>();

    /**
     * Synchronized so that two threads cannot both create an instance. The context is used only by
     * the first call; later calls ignore it.
     */
    public static synchronized ConnectionManager getInstance(@NonNull Context context)
    {
        if (sInstance == null)
        {
            sInstance = new ConnectionManager(context);
        }

        return sInstance;
    }

    /**
     * Passing null is accepted here, but many paths call the listener without a check.
     */
    public void setConnectionManagerListener(@Nullable ConnectionManagerListener listener)
    {
        connectionManagerListener = listener;
    }

    /**
     * Rebuilds both dialogs for the new Activity, then shows again the dialog that was recorded as
     * showing.
     */
    public void initDialog(@NonNull Activity activity)
    {
        createDialogHandler(activity);
        // The dialog is shown again with selectedService's name as its title, which can differ
        // from the name used when it was first shown.
        if ((currentDialogTag != null) && (selectedService != null))
        {
            alertDialogHandler.showDialog(currentDialogTag, selectedService.getName());
        }
    }

    /**
     * Drops the dialogs while keeping currentDialogTag, so that a later initDialog can show the
     * same dialog again.
     */
    public void clearDialog()
    {
        alertDialogHandler = null;
    }

    /**
     * Both dialogs show a spinner. The connection dialog gets a cancel button; the disconnection
     * dialog gets none, so it can only be closed by the code.
     */
    private void createDialogHandler(Activity activity)
    {
        // A new handler each time, so dialogs bound to an earlier Activity are released with the
        // old handler.
        alertDialogHandler = new ConnectionDialogHandler();

        // The CANCEL status gives this dialog a negative button, whose click later runs
        // onCancelClick.
        ARAlertDialog.Builder connectionDialogBuilder = createConnectionDialogBuilder(activity, context.getString(R.string.UT001000), true, DeviceControllerLoadingStatus.DEVICECONTROLLER_LOADING_STATUS_CANCEL);
        // The NONE status adds no button.
        ARAlertDialog.Builder disconnectionDialogBuilder = createConnectionDialogBuilder(activity, context.getString(R.string.UT001003), true, DeviceControllerLoadingStatus.DEVICECONTROLLER_LOADING_STATUS_NONE);

        // These tag strings are the keys displayDialog, hideDialog and the state machine use.
        alertDialogHandler.addAlertDialog("CONNECTION_DIALOG_TAG", connectionDialogBuilder.create());
        alertDialogHandler.addAlertDialog("DISCONNECTION_DIALOG_TAG", disconnectionDialogBuilder.create());
    }

    /**
     * The status only selects which button to add. The message is the same in every case.
     */
    private ARAlertDialog.Builder createConnectionDialogBuilder(Activity activity, String message, boolean displaySpinner, DeviceControllerLoadingStatus status)
    {
        ARAlertDialog.Builder builder = new ARAlertDialog.Builder(activity);
        builder.setTitle("");
        // An OK status adds a positive button. Neither dialog built in createDialogHandler uses
        // it.
        switch (status)
        {
            case DEVICECONTROLLER_LOADING_STATUS_OK:
                builder.setMessage(message);
                builder.setPositiveButton(createDialogARButton(true));
                break;
            case DEVICECONTROLLER_LOADING_STATUS_CANCEL:
                builder.setMessage(message);
                builder.setNegativeButton(createDialogARButton(false));
                break;
            case DEVICECONTROLLER_LOADING_STATUS_NONE:
                builder.setMessage(message);
                break;
        }

        // Set after the switch so that every status gets the same spinner setting.
        builder.setDisplaySpinner(displaySpinner);

        return builder;
    }

    /**
     * The button's click action is chosen from connectionLoadingStatus at click time, so one
     * button can behave differently depending on which dialog was last shown.
     */
    private ARButton createDialogARButton(boolean positive)
    {
        ARButton button;
        // The flag only sets the button's look and label.
        if (positive)
        {
            button = ARAlertDialog.Builder.createPositiveButton(context, context.getString(R.string.UT000000));
        }
        else
        {
            button = ARAlertDialog.Builder.createNegativeButton(context, context.getString(R.string.UT000001));
        }

        // Runs on the UI thread when the button is clicked.
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the CANCEL status routes to onCancelClick. OK and NONE just close the
                // connection dialog.
                switch (connectionLoadingStatus)
                {
                    case DEVICECONTROLLER_LOADING_STATUS_OK:
                        hideDialog("CONNECTION_DIALOG_TAG");
                        break;
                    // Cancels any fast reconnection and sends CONNECTION_EVENT_ON_CANCEL to the
                    // state machine.
                    case DEVICECONTROLLER_LOADING_STATUS_CANCEL:
                        onCancelClick();
                        break;
                    case DEVICECONTROLLER_LOADING_STATUS_NONE:
                        hideDialog("CONNECTION_DIALOG_TAG");
                        break;
                }
            }
        });
        return button;
    }

    /**
     * Public so that a caller outside the class can show a dialog by tag. An unknown tag is still
     * recorded but leaves the loading status unchanged.
     */
    public void displayDialog(String tag, String title)
    {
        // Without a handler (after clearDialog) nothing is shown, but the tag is still recorded
        // below so that initDialog can show the dialog later.
        if ((tag != null) && (alertDialogHandler != null))
        {
            alertDialogHandler.showDialog(tag, title);
        }
        // A null tag also clears the record, just as hideDialog does.
        currentDialogTag = tag;
        // Sets the status after showing, so a click on the connection dialog's cancel button runs
        // onCancelClick.
        if ("CONNECTION_DIALOG_TAG".equals(tag))
        {
            connectionLoadingStatus = DeviceControllerLoadingStatus.DEVICECONTROLLER_LOADING_STATUS_CANCEL;
        }
        else if ("DISCONNECTION_DIALOG_TAG".equals(tag))
        {
            connectionLoadingStatus = DeviceControllerLoadingStatus.DEVICECONTROLLER_LOADING_STATUS_NONE;
        }
    }

    /**
     * The state machine passes currentDialogTag here, so whichever dialog is open gets closed.
     */
    private void hideDialog(String tag)
    {
        if ((tag != null) && (alertDialogHandler != null))
        {
            alertDialogHandler.hideDialog(tag);
        }
        // Always cleared, even without a handler, so that a later initDialog does not show a
        // dialog that was closed meanwhile.
        currentDialogTag = null;
    }

    /**
     * Called when a link drops while the listener's shouldStayConnected returns true.
     */
    private void processFastReconnectProcedure(ARDiscoveryDeviceService service)
    {
        // Cancelling first guarantees a single running timer. It also makes posted ticks of the
        // previous task do nothing.
        cancelTimerTask();
        // java.util.Timer cannot be reused after cancel(), so a new one is needed for each
        // procedure.
        timer = new Timer();
        fastReconnectionTask = new FastReconnectionTask(service);
        // First tick at once, then one every DELAY_RECONNECTION ms (1000), until cancelTimerTask
        // runs.
        timer.schedule(fastReconnectionTask, 0 , DELAY_RECONNECTION);
    }

    /**
     * Called on each device controller start, on user cancel, and before a new procedure starts.
     */
    private void cancelTimerTask()
    {
        // timer and fastReconnectionTask are always set together, so checking one is enough.
        if (timer != null)
        {
            timer.cancel();
            timer = null;
            // Setting the task to null is what makes a tick already posted to the main handler
            // return early.
            fastReconnectionTask = null;
        }
    }

    /**
     * System broadcast receiver, registered only while disconnection logging is on. It only writes
     * log lines and never touches the state machine.
     */
    private BroadcastReceiver networkChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // NETWORK_STATE_CHANGED_ACTION broadcasts carry EXTRA_NETWORK_INFO. The Wi-Fi info
            // extra can be absent, which the checks below allow for.
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            // Only the CONNECTED detailed state produces a log line. Every other state is ignored.
            NetworkInfo.DetailedState detailedState = info.getDetailedState();
            String interfaceName;
            // A non-negative network ID is logged as a connection to the SSID. A negative ID in
            // the CONNECTED state is logged as a disconnection.
            if ((detailedState == NetworkInfo.DetailedState.CONNECTED) && (wifiInfo != null) && (wifiInfo.getNetworkId() >= 0))
            {
                interfaceName = findInterfaceName(wifiInfo);
                DisconnectionsLogger.addLogInfo("interface " + interfaceName + " is connected to " + wifiInfo.getSSID());
            }
            else if ((detailedState == NetworkInfo.DetailedState.CONNECTED) && (wifiInfo != null) && (wifiInfo.getNetworkId() < 0))
            {
                // Looked up again in this branch only to name the interface in the log text.
                interfaceName = findInterfaceName(wifiInfo);
                DisconnectionsLogger.addLogInfo("interface " + interfaceName + " is disconnected");
            }
        }
    };

    /**
     * Called from enterForeground. These receivers turn device controller service broadcasts into
     * state-machine events.
     */
    private void registerDeviceCtrlBroadcastReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        // The action strings must match those sent by the device controllers and by
        // getDeviceControllerIntent.
        lbm.registerReceiver(deviceControllerOnStart, new IntentFilter("DeviceControllerDidStartNotification"));
        lbm.registerReceiver(deviceControllerOnStop, new IntentFilter("DeviceControllerDidStopNotification"));
        lbm.registerReceiver(deviceControllerOnFail, new IntentFilter("DeviceControllerDidFailNotification"));
        lbm.registerReceiver(deviceControllerNetworkEventDisconnection, new IntentFilter("DeviceControllerNetworkEventDisconnectionNotification"));

        // Network logging is on the same flag as the rest of the disconnection logs.
        if (DisconnectionsLogger.isLoggingDisconnectionInfos)
        {
            // Registered on the context rather than LocalBroadcastManager, because the system
            // sends this action between processes.
            context.registerReceiver(networkChangedReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }
    }

    /**
     * Called once, from the constructor.
     */
    private void registerMainBroadcastReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        // Delivers the remote controller's notifications to
        // onSkyControllerNotificationDictionaryChanged, which raises the remote-drone connect and
        // disconnect events.
        lbm.registerReceiver(skyControllerNotificationDictionaryReceiver, new IntentFilter("skyControllerDeviceControllerNotificationDictionaryChanged"));

        // The drone notification receiver only feeds the cached Wi-Fi fields used in logs, so it
        // is registered only when logging is on.
        if (DisconnectionsLogger.isLoggingDisconnectionInfos)
        {
            lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
        }
    }

    /**
     * Undoes registerMainBroadcastReceivers, using the same logging flag, so the same receivers
     * are removed.
     */
    private void unregisterMainBroadcastReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);

        lbm.unregisterReceiver(skyControllerNotificationDictionaryReceiver);

        if (DisconnectionsLogger.isLoggingDisconnectionInfos)
        {
            lbm.unregisterReceiver(notificationDictionaryReceiver);
        }
    }

    /**
     * Called from enterBackground. It removes the four device-controller receivers, and the
     * network receiver when logging is on.
     */
    private void unregisterDeviceCtrlBroadcastReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.unregisterReceiver(deviceControllerOnStart);
        lbm.unregisterReceiver(deviceControllerOnStop);
        lbm.unregisterReceiver(deviceControllerOnFail);
        lbm.unregisterReceiver(deviceControllerNetworkEventDisconnection);

        if (DisconnectionsLogger.isLoggingDisconnectionInfos)
        {
            context.unregisterReceiver(networkChangedReceiver);
        }
    }

    /**
     * Builds a local broadcast carrying the sub-device flag, read back by the receivers below.
     * enterForeground and the service connections use it to replay a start or stop.
     */
    private Intent getDeviceControllerIntent(String name, boolean isSubDevice)
    {
        Intent intent = new Intent(name);
        intent.putExtra("INTENT_EXTRA_IS_SUBDEVICE", isSubDevice);
        return intent;
    }

    /**
     * Routes a start broadcast to a drone or remote-controller connected event. The sub-device
     * flag means a drone reached through the remote controller. Without the flag, a bound remote
     * controller means the remote controller itself, and otherwise a direct drone.
     */
    private BroadcastReceiver deviceControllerOnStart = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // An intent with no extras still reaches the timer cancel and SSID capture below.
            if (intent.getExtras() != null)
            {
                String deviceStarted = null;
                // A missing flag reads as false, so it is routed as the remote controller or a
                // direct drone.
                boolean isSubDevice = intent.getBooleanExtra("INTENT_EXTRA_IS_SUBDEVICE", false);
                // Each branch requires the matching binding. A start that arrives before
                // onServiceConnected is ignored, and onServiceConnected sends it again once the
                // controller is bound.
                if (isSubDevice)
                {
                    // A drone reached through the remote controller still uses
                    // droneDeviceControllerBound, since it has its own bound service.
                    if (droneDeviceControllerBound)
                    {
                        // The event runs before lastDroneDeviceState is updated. The state machine
                        // does not read the stored state.
                        runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_DRONE_CONNECTED);
                        lastDroneDeviceState = DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED;
                        if (DisconnectionsLogger.isLoggingDisconnectionInfos)
                        {
                            deviceStarted = "Connection app: Drone started through NAP";
                        }
                    }
                }
                else
                {
                    // Whether remoteDeviceController is null decides the routing. After
                    // stopDeviceControllerService clears it, later unflagged broadcasts go to the
                    // drone branch.
                    if (remoteDeviceController != null)
                    {
                        if (remoteDeviceControllerBound)
                        {
                            runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_REMOTECTRL_CONNECTED);
                            lastRemoteDeviceState = DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED;
                            if (DisconnectionsLogger.isLoggingDisconnectionInfos)
                            {
                                deviceStarted = "Connection app: NAP started";
                            }
                        }
                    }
                    else
                    {
                        // No remote controller is bound, so an unflagged start is the direct
                        // drone.
                        if (droneDeviceControllerBound)
                        {
                            runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_DRONE_CONNECTED);
                            lastDroneDeviceState = DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED;
                            if (DisconnectionsLogger.isLoggingDisconnectionInfos)
                            {
                                deviceStarted = "Connection app: Drone started";
                            }
                        }
                    }
                }
                // A null message is passed when no branch matched.
                if (DisconnectionsLogger.isLoggingDisconnectionInfos)
                {
                    DisconnectionsLogger.addLogInfo(deviceStarted);
                }
            }
            // Any controller start ends fast reconnection, because the link is back.
            cancelTimerTask();
            // Records the network the link came up on. FastReconnectionTask later tries to return
            // to this SSID.
            fastReconnectRequiredSsid = wifiUtils.getCurrentWifiSSID();
            if (DisconnectionsLogger.isLoggingDisconnectionInfos)
            {
                logWifiInformation();
            }
        }
    };

    /**
     * Routes a stop broadcast the same way deviceControllerOnStart routes a start, but without
     * checking bindings, so a stop always reaches the state machine.
     */
    private BroadcastReceiver deviceControllerOnStop = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Without extras no event is raised at all.
            if (intent.getExtras() != null)
            {
                String deviceStopped = null;
                // A missing flag reads as false.
                boolean isSubDevice = intent.getBooleanExtra("INTENT_EXTRA_IS_SUBDEVICE", false);
                if (isSubDevice)
                {
                    runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_DRONE_STOPPED);
                    lastDroneDeviceState = DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STOPPED;
                    if (DisconnectionsLogger.isLoggingDisconnectionInfos)
                    {
                        deviceStopped = "Disconnection app: Drone stopped through NAP";
                    }
                }
                else
                {
                    // While a remote controller is bound, an unflagged stop is the remote
                    // controller's.
                    if (remoteDeviceController != null)
                    {
                        runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_REMOTECTRL_STOPPED);
                        lastRemoteDeviceState = DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STOPPED;
                        if (DisconnectionsLogger.isLoggingDisconnectionInfos)
                        {
                            deviceStopped = "Disconnection app: NAP stopped";
                        }
                    }
                    else
                    {
                        runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_DRONE_STOPPED);
                        lastDroneDeviceState = DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STOPPED;
                        if (DisconnectionsLogger.isLoggingDisconnectionInfos)
                        {
                            deviceStopped = "Disconnection app: Drone stopped";
                        }
                    }
                }
                // The error extra is read only for the log. It does not change the state machine.
                if (DisconnectionsLogger.isLoggingDisconnectionInfos)
                {
                    // -1 is the default when the sender put no error, and then no reason is
                    // appended.
                    int i = intent.getIntExtra("INTENT_EXTRA_ERROR", -1);
                    if (-1 != i)
                    {
                        // The int is used as an ordinal of DEVICE_CONTROLLER_ERROR_ENUM, so the
                        // sender must put the ordinal.
                        DeviceController.DEVICE_CONTROLLER_ERROR_ENUM errorEnum = DeviceController.DEVICE_CONTROLLER_ERROR_ENUM.values()[i];
                        switch (errorEnum)
                        {
                            case DEVICE_CONTROLLER_OK:
                                deviceStopped += ": The controller started successfully";
                                break;
                            case DEVICE_CONTROLLER_ERROR:
                                deviceStopped += ": The controller failed to start because an error occurred";
                                break;
                            case DEVICE_CONTROLLER_ERROR_CANCELED:
                                deviceStopped += ": The controller start was cancelled";
                                break;
                            case DEVICE_CONTROLLER_ERROR_BAD_DEVICE:
                                deviceStopped += ": The controller failed to start because the device and the discovery Service don't match";
                                break;
                        }
                    }
                    DisconnectionsLogger.addLogInfo(deviceStopped);
                }
            }
        }
    };

    /**
     * Routes a fail broadcast like the stop receiver does. It also resets the fast reconnection
     * flag, so the next tick on the right network tries again.
     */
    private BroadcastReceiver deviceControllerOnFail = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getExtras() != null)
            {
                // Holds the event description, and later the reason text.
                String deviceFailed = null;
                boolean isSubDevice = intent.getBooleanExtra("INTENT_EXTRA_IS_SUBDEVICE", false);

                // The fail event is raised whether or not a controller is bound.
                if (isSubDevice)
                {
                    runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_DRONE_FAILED);
                    lastDroneDeviceState = DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STOPPED;
                    if (DisconnectionsLogger.isLoggingDisconnectionInfos)
                    {
                        deviceFailed = "Drone connection failed through NAP";
                    }
                }
                else
                {
                    // While a remote controller is bound, an unflagged fail is the remote
                    // controller's.
                    if (remoteDeviceController != null)
                    {
                        runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_REMOTECTRL_FAILED);
                        lastRemoteDeviceState = DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STOPPED;
                        if (DisconnectionsLogger.isLoggingDisconnectionInfos)
                        {
                            deviceFailed = "NAP connection failed";
                        }
                    }
                    else
                    {
                        runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_DRONE_FAILED);
                        lastDroneDeviceState = DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STOPPED;
                        if (DisconnectionsLogger.isLoggingDisconnectionInfos)
                        {
                            deviceFailed = "Drone connection failed";
                        }
                    }
                }
                // The event line is written first. The reason, if any, follows as a second entry.
                if (DisconnectionsLogger.isLoggingDisconnectionInfos)
                {
                    DisconnectionsLogger.addLogInfo(deviceFailed);
                }
                // Same ordinal mapping as in deviceControllerOnStop, but the reason is logged on
                // its own line with a "reason: " prefix.
                if (DisconnectionsLogger.isLoggingDisconnectionInfos)
                {
                    // -1 means no error extra was put, so no reason line is written.
                    int i = intent.getIntExtra("INTENT_EXTRA_ERROR", -1);
                    if (-1 != i)
                    {
                        DeviceController.DEVICE_CONTROLLER_ERROR_ENUM errorEnum = DeviceController.DEVICE_CONTROLLER_ERROR_ENUM.values()[i];
                        switch (errorEnum)
                        {
                            case DEVICE_CONTROLLER_OK:
                                deviceFailed = "The controller started successfully";
                                break;
                            case DEVICE_CONTROLLER_ERROR:
                                deviceFailed = "The controller failed to start because an error occurred";
                                break;
                            case DEVICE_CONTROLLER_ERROR_CANCELED:
                                deviceFailed = "The controller start was cancelled";
                                break;
                            case DEVICE_CONTROLLER_ERROR_BAD_DEVICE:
                                deviceFailed = "The controller failed to start because the device and the discovery Service don't match";
                                break;
                        }
                        DisconnectionsLogger.addLogInfo("reason: " + deviceFailed);
                    }
                }
            }
            // Runs for every fail broadcast, even without extras. A task that had already issued a
            // start will issue another on its next tick.
            if (fastReconnectionTask != null)
            {
                fastReconnectionTask.setReconnectionAlreadyDone(false);
            }
        }
    };

    /**
     * Routes the network-event disconnection broadcast to a disconnection-requested event. It does
     * not update the last recorded controller states, since the stop broadcast does that later.
     */
    private BroadcastReceiver deviceControllerNetworkEventDisconnection = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Without extras neither an event nor a log line is produced.
            if (intent.getExtras() != null)
            {
                String disconnectionEvent = null;
                // A missing flag reads as false.
                boolean isSubDevice = intent.getBooleanExtra("INTENT_EXTRA_IS_SUBDEVICE", false);
                if (isSubDevice)
                {
                    // Listening for a network disconnection received from drone device controller
                    runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_DRONE_DISCONNECTION_REQUESTED);
                    if (DisconnectionsLogger.isLoggingDisconnectionInfos)
                    {
                        disconnectionEvent = "Drone requested disconnection through nap";
                    }
                }
                else
                {
                    if (remoteDeviceController != null)
                    {
                        // Listening for a network disconnection received from remote control device controller
                        runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_REMOTECTRL_DISCONNECTION_REQUESTED);
                        if (DisconnectionsLogger.isLoggingDisconnectionInfos)
                        {
                            disconnectionEvent = "Nap requested disconnection";
                        }
                    }
                    else
                    {
                        // Listening for a network disconnection received from drone device controller
                        runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_DRONE_DISCONNECTION_REQUESTED);
                        if (DisconnectionsLogger.isLoggingDisconnectionInfos)
                        {
                            disconnectionEvent = "drone requested disconnection";
                        }
                    }
                }
                // The cause key is optional. Without it the log records an unknown cause.
                if (DisconnectionsLogger.isLoggingDisconnectionInfos)
                {
                    Bundle bundle = intent.getExtras();
                    // The same bundle as the one checked above, read again for the cause key.
                    if ((bundle != null) && (bundle.containsKey("DeviceControllerNetworkEventDisconnectionNotificationCauseKey")))
                    {
                        int cause = bundle.getInt("DeviceControllerNetworkEventDisconnectionNotificationCauseKey");
                        // Converts the int cause to its enum for the log text.
                        DisconnectionsLogger.addLogInfo(disconnectionEvent +": "+ARCOMMANDS_COMMON_NETWORKEVENT_DISCONNECTION_CAUSE_ENUM.getFromValue(cause));
                    }
                    else
                    {
                        DisconnectionsLogger.addLogInfo("deviceControllerNetworkEventDisconnection, unknown cause");
                    }
                }
            }
        }
    };

    /**
     * Period in milliseconds between fast reconnection ticks, and the only delay the timer uses
     * besides its first, immediate tick.
     */
    private final static int DELAY_RECONNECTION = 1000;

    /**
     * Called when the app returns to the foreground. It allows automatic connection again,
     * re-registers the controller receivers, and replays any start or stop missed while they were
     * unregistered.
     */
    public void enterForeground()
    {
        // The block on automatic connection after a user-requested disconnection lasts only until
        // the next foreground.
        lastDisconnectionWasWanted = false;
        // Registered before the replays below, so that the broadcasts sent here are received.
        registerDeviceCtrlBroadcastReceivers();
        // A replay is sent only when the controller's live state differs from the state the
        // receivers last recorded.
        if (droneDeviceController != null)
        {
            // Example: the drone stopped in the background, so getState() is STOPPED while
            // lastDroneDeviceState is STARTED. A stop broadcast is sent, and the receiver raises
            // the drone stopped event.
            if (droneDeviceController.getState() != lastDroneDeviceState)
            {
                // Only STARTED and STOPPED are replayed. Other controller states send nothing.
                switch (droneDeviceController.getState())
                {
                    case DEVICE_CONTROLLER_STATE_STARTED:
                        // Notification of DeviceController started
                        LocalBroadcastManager.getInstance(context).sendBroadcast(getDeviceControllerIntent("DeviceControllerDidStartNotification", droneDeviceController.isSubDeviceController()));
                        break;
                    case DEVICE_CONTROLLER_STATE_STOPPED:
                        // Notification of DeviceController stop
                        LocalBroadcastManager.getInstance(context).sendBroadcast(getDeviceControllerIntent("DeviceControllerDidStopNotification", droneDeviceController.isSubDeviceController()));
                        break;
                }
            }
        }

        // Same replay for the remote controller, with its own flag so the receivers route it
        // correctly.
        if (remoteDeviceController != null)
        {
            if (remoteDeviceController.getState() != lastRemoteDeviceState)
            {
                switch (remoteDeviceController.getState())
                {
                    case DEVICE_CONTROLLER_STATE_STARTED:
                        // Notification of DeviceController started
                        LocalBroadcastManager.getInstance(context).sendBroadcast(getDeviceControllerIntent("DeviceControllerDidStartNotification", remoteDeviceController.isSubDeviceController()));
                        break;
                    case DEVICE_CONTROLLER_STATE_STOPPED:
                        // Notification of DeviceController stop
                        LocalBroadcastManager.getInstance(context).sendBroadcast(getDeviceControllerIntent("DeviceControllerDidStopNotification", remoteDeviceController.isSubDeviceController()));
                        break;
                }
            }
        }

        // Lets the listener refresh its list of devices to reconnect.
        connectionManagerListener.updateDeviceListToReconnect();
    }

    /**
     * Only the device-controller receivers are removed. The remote controller's notification
     * receiver from the constructor stays registered.
     */
    public void enterBackground()
    {
        unregisterDeviceCtrlBroadcastReceivers();
    }

    /**
     * The service is stored before the event runs, because every click handler reads
     * selectedService.
     */
    public void serviceClicked(ARDiscoveryDeviceService deviceService)
    {
        // A click during a disconnection replaces the target, and the disconnecting state's stop
        // handler then connects to it.
        selectedService = deviceService;
        runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_DEVICE_CLICKED);
    }

    /**
     * The target is not chosen here. In NOT_CONNECTED the listener's autoSelectService picks it.
     */
    public void serviceFound()
    {
        runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_DEVICE_FOUND);
    }

    /**
     * Public entry for the dialog's cancel button.
     */
    public void onCancelClick()
    {
        // The timer is cancelled before the event, so that no tick can start a service after the
        // user has cancelled.
        cancelTimerTask();
        runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_CANCEL);
    }

    /**
     * Handles one event for the current connectionState, synchronously. Several handlers call this
     * method again with a click event after reaching NOT_CONNECTED or REMOTECTRL_CONNECTED, which
     * chains into connecting to a newly selected service. Example: connected to drone A, user
     * clicks B. The click moves to DRONE_DISCONNECTING and stops A. A's stop moves to
     * NOT_CONNECTED and, because B's name differs from A's, re-runs the click, which connects B.
     */
    private void runStateMachine(ConnectionEvent event)
    {
        // States without a matching case ignore the event. Some states log unhandled events in
        // their default branch; others drop them silently.
        switch (connectionState)
        {
            // Nothing is bound in this state apart from services left over from earlier stops,
            // which the cancel case below stops.
            case CONNECTION_STATE_NOT_CONNECTED:
                switch (event)
                {
                    // Discovery finding a device may start an automatic connection.
                    case CONNECTION_EVENT_ON_DEVICE_FOUND:
                        Log.d(TAG, "Connection Manager : service found while not connected");
                        // Blocks auto-connection after a user-requested disconnection.
                        // enterForeground clears lastDisconnectionWasWanted.
                        if (lastDisconnectionWasWanted && !DeviceUtils.isSkycontroller())
                        {
                            // Do not try to connect right after a user-requested disconnection
                            // Except when on SkyController
                            break;
                        }

                        // initiate connection to the automatically selected service
                        selectedService = connectionManagerListener.autoSelectService();
                        // If autoSelectService returned null, onDeviceSelected does nothing and
                        // the state stays NOT_CONNECTED.
                        onDeviceSelected(true);
                        break;
                    // Also reached from the re-run clicks in the disconnecting states and after a
                    // failed manual connection.
                    case CONNECTION_EVENT_ON_DEVICE_CLICKED:
                        Log.d(TAG, "Connection Manager : service clicked while not connected");
                        // The title comes from selectedService, so the caller must set it before
                        // this event.
                        displayDialog("CONNECTION_DIALOG_TAG", selectedService.getName());
                        // Marks the attempt as manual, so a failure retries the same service
                        // instead of refreshing the list.
                        onDeviceSelected(false);
                        break;
                    // The stop helpers ignore null controllers, so this is safe to run with
                    // nothing bound.
                    case CONNECTION_EVENT_ON_CANCEL:
                        // stop all DeviceControllers and services
                        stopDeviceController(droneDeviceController);
                        // The remote controller is stopped as well, although in this state usually
                        // neither controller is bound.
                        stopDeviceController(remoteDeviceController);
                        stopDeviceControllerService(droneDeviceController);
                        stopDeviceControllerService(remoteDeviceController);
                        // Marks the disconnection as wanted, which blocks auto-connection on the
                        // next found device.
                        lastDisconnectionWasWanted = true;
                        connectionManagerListener.deviceDidDisconnect(lastDisconnectionWasWanted);
                        selectedService = null;
                        hideDialog(currentDialogTag);
                        break;
                    default:
                        break;
                }
                break;
            // A direct drone service is started and waiting for its start broadcast.
            case CONNECTION_STATE_DRONE_CONNECTING:
                switch (event)
                {
                    // A found device is ignored while a connection is in progress.
                    case CONNECTION_EVENT_ON_DEVICE_FOUND:
                        break;
                    case CONNECTION_EVENT_ON_DEVICE_CLICKED:
                        Log.d(TAG, "Connection Manager : service clicked while connecting drone");
                        // Names are compared, not service objects, so the same drone found again
                        // still counts as the current target.
                        if (selectedService.getName().equals(droneService.getName()))
                        {
                            // the drone we are connecting to is clicked, display the dialog
                            displayDialog("CONNECTION_DIALOG_TAG", selectedService.getName());
                        }
                        else
                        {
                            // another drone is clicked, disconnection of current & connection to the newly selected
                            connectionState = ConnectionState.CONNECTION_STATE_DRONE_DISCONNECTING;
                            displayDialog("DISCONNECTION_DIALOG_TAG", droneService.getName());
                            // stop the deviceController without stopping the service
                            stopDeviceController(droneDeviceController);
                            connectionManagerListener.startBLEDiscovery();
                        }
                        break;
                    // A cancel and a requested disconnection are handled alike: stop the
                    // controller and wait for its stop event.
                    case CONNECTION_EVENT_ON_CANCEL:
                    case CONNECTION_EVENT_ON_DRONE_DISCONNECTION_REQUESTED:
                        Log.d(TAG, "Connection Manager : canceled while connecting drone");
                        // stop the deviceController without stopping the service
                        connectionState = ConnectionState.CONNECTION_STATE_DRONE_DISCONNECTING;
                        // Clearing the target keeps DRONE_DISCONNECTING from chaining into a new
                        // connection once the stop arrives.
                        selectedService = null;
                        hideDialog(currentDialogTag);
                        stopDeviceController(droneDeviceController);
                        connectionManagerListener.startBLEDiscovery();
                        break;
                    // The only path in direct-drone mode where the listener's deviceDidConnect is
                    // called.
                    case CONNECTION_EVENT_ON_DRONE_CONNECTED:
                        Log.d(TAG, "Connection Manager : did connect while connecting drone");
                        connectionState = ConnectionState.CONNECTION_STATE_DRONE_CONNECTED;
                        connectionManagerListener.deviceDidConnect();
                        hideDialog(currentDialogTag);
                        break;
                    // A fail or a stop while connecting returns to NOT_CONNECTED and frees the
                    // service.
                    case CONNECTION_EVENT_ON_DRONE_FAILED:
                    case CONNECTION_EVENT_ON_DRONE_STOPPED:
                        Log.d(TAG, "Connection Manager : failed or stop while connecting drone");
                        // The state is set before the re-run below, so the click runs in
                        // NOT_CONNECTED.
                        connectionState = ConnectionState.CONNECTION_STATE_NOT_CONNECTED;
                        lastDisconnectionWasWanted = false;
                        stopDeviceControllerService(droneDeviceController);
                        connectionManagerListener.startBLEDiscovery();
                        // A failed manual attempt reconnects the same selectedService right away.
                        // This repeats for as long as the start keeps failing.
                        if (lastConnectionWasAuto)
                        {
                            // An auto connection failed, refresh the device list to reconnect
                            connectionManagerListener.updateDeviceListToReconnect();
                        }
                        else
                        {
                            // A manual connection failed, retry with the selected service
                            runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_DEVICE_CLICKED);
                        }
                        break;
                    default:
                        Log.d(TAG, "State " + connectionState + ", event " + event + " not handled");
                        break;
                }
                break;
            // A direct drone is connected.
            case CONNECTION_STATE_DRONE_CONNECTED:
                switch (event)
                {
                    // There is no name check, so clicking the connected drone also disconnects it.
                    // The stop handler then reconnects only when the clicked name differs.
                    case CONNECTION_EVENT_ON_DEVICE_CLICKED:
                        Log.d(TAG, "Connection Manager : service clicked while connected to drone");
                        // another drone is clicked, disconnection of current & connection to the newly selected
                        connectionState = ConnectionState.CONNECTION_STATE_DRONE_DISCONNECTING;
                        displayDialog("DISCONNECTION_DIALOG_TAG", droneService.getName());
                        // stop the deviceController without stopping the service
                        stopDeviceController(droneDeviceController);
                        connectionManagerListener.startBLEDiscovery();
                        break;
                    // The drone asked to disconnect. The target is cleared, so no reconnection
                    // follows the stop.
                    case CONNECTION_EVENT_ON_DRONE_DISCONNECTION_REQUESTED:
                        Log.d(TAG, "Connection Manager : disconnection requested while connected to drone");
                        // stop the deviceController without stopping the service
                        connectionState = ConnectionState.CONNECTION_STATE_DRONE_DISCONNECTING;
                        selectedService = null;
                        stopDeviceController(droneDeviceController);
                        connectionManagerListener.startBLEDiscovery();
                        break;
                    // The listener decides between fast reconnection and a plain disconnection.
                    case CONNECTION_EVENT_ON_DRONE_STOPPED:
                        Log.d(TAG, "Connection Manager : did stop while connected to drone");
                        // try to restore controller state if user wants so
                        if (connectionManagerListener.shouldStayConnected())
                        {
                            // The old service is released first, because FastReconnectionTask
                            // starts a new one for droneService.
                            stopDeviceControllerService(droneDeviceController);
                            displayDialog("CONNECTION_DIALOG_TAG", droneService.getName());
                            connectionState = ConnectionState.CONNECTION_STATE_DRONE_RECONNECTING;
                            // The timer returns to the SSID recorded at the last start and
                            // restarts droneService there.
                            processFastReconnectProcedure(droneService);
                        }
                        else
                        {
                            // Drone has unexpectedly disconnected - We enter in BLE connection procedure
                            connectionState = ConnectionState.CONNECTION_STATE_NOT_CONNECTED;
                            // An unwanted disconnection leaves auto-connection allowed on the next
                            // found device.
                            lastDisconnectionWasWanted = false;
                            stopDeviceControllerService(droneDeviceController);
                            connectionManagerListener.startBLEDiscovery();
                            connectionManagerListener.deviceDidDisconnect(lastDisconnectionWasWanted);
                        }
                        break;
                    default:
                        Log.d(TAG, "State " + connectionState + ", event " + event + " not handled");
                        break;
                }
                break;
            // Waits for the drone controller's stop event.
            case CONNECTION_STATE_DRONE_DISCONNECTING:
                switch (event)
                {
                    // A click here only shows the disconnection dialog again. The click has
                    // already updated selectedService, which the stop handler below uses.
                    case CONNECTION_EVENT_ON_DEVICE_CLICKED:
                        Log.e(TAG, "Connection Manager : device clicked while disconnecting drone");
                        // Device selection ignored since drone is disconnecting
                        displayDialog("DISCONNECTION_DIALOG_TAG", droneService.getName());
                        break;
                    // The stop completes the disconnection.
                    case CONNECTION_EVENT_ON_DRONE_STOPPED:
                        Log.d(TAG, "Connection Manager : did stop while disconnecting drone");
                        connectionState = ConnectionState.CONNECTION_STATE_NOT_CONNECTED;
                        // stop the service
                        stopDeviceControllerService(droneDeviceController);
                        lastDisconnectionWasWanted = true;
                        connectionManagerListener.deviceDidDisconnect(lastDisconnectionWasWanted);
                        hideDialog(currentDialogTag);
                        // A target with a different name was clicked during the disconnection, so
                        // the chain continues to connect it. The same name, or null, ends here.
                        if ((selectedService != null) && (! selectedService.getName().equals(droneService.getName())))
                        {
                            runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_DEVICE_CLICKED);
                        }
                        break;
                    default:
                        Log.d(TAG, "State " + connectionState + ", event " + event + " not handled");
                        break;
                }
                break;
            // Entered only from DRONE_CONNECTED with fast reconnection running.
            case CONNECTION_STATE_DRONE_RECONNECTING:
                switch (event)
                {
                    // Cancel stops both the controller and its service and reports a wanted
                    // disconnection.
                    case CONNECTION_EVENT_ON_CANCEL:
                        Log.d(TAG, "Connection Manager : cancelled while reconnecting drone");
                        connectionState = ConnectionState.CONNECTION_STATE_NOT_CONNECTED;
                        hideDialog(currentDialogTag);
                        // user does not want to reconnect anymore - closing controller and services
                        stopDeviceController(droneDeviceController);
                        stopDeviceControllerService(droneDeviceController);
                        connectionManagerListener.startBLEDiscovery();
                        lastDisconnectionWasWanted = true;
                        connectionManagerListener.deviceDidDisconnect(lastDisconnectionWasWanted);
                        break;
                    // The link is back. deviceDidConnect is not called again, because the listener
                    // was told when the first connection came up.
                    case CONNECTION_EVENT_ON_DRONE_CONNECTED:
                        Log.d(TAG, "Connection Manager : did connect while reconnecting drone");
                        // The timer was already cancelled by deviceControllerOnStart before this
                        // event arrives.
                        connectionState = ConnectionState.CONNECTION_STATE_DRONE_CONNECTED;
                        hideDialog(currentDialogTag);
                        break;
                    // A stop while reconnecting restarts the service at once, independently of the
                    // timer's ticks.
                    case CONNECTION_EVENT_ON_DRONE_STOPPED:
                        Log.d(TAG, "Connection Manager : did stop while reconnecting drone");
                        // restart the service to retry the connection
                        stopDeviceControllerService(droneDeviceController);
                        // Uses droneService, the drone from before the drop.
                        startDeviceControllerService(droneService);
                        break;
                    default:
                        Log.d(TAG, "State " + connectionState + ", event " + event + " not handled");
                        break;
                }
                break;
            // The remote controller service is started and waiting for its start broadcast.
            case CONNECTION_STATE_REMOTECTRL_CONNECTING:
                switch (event)
                {
                    // Unlike the direct drone case, no disconnection dialog is shown when a
                    // different device is clicked.
                    case CONNECTION_EVENT_ON_DEVICE_CLICKED:
                        // The names are compared so that clicking the remote controller being
                        // connected only shows its dialog.
                        if (selectedService.getName().equals(remoteService.getName()))
                        {
                            // the control device we are connecting to is clicked, display the dialog
                            displayDialog("CONNECTION_DIALOG_TAG", selectedService.getName());
                        }
                        else
                        {
                            // another drone is clicked, disconnection of current & connection to the newly selected
                            connectionState = ConnectionState.CONNECTION_STATE_REMOTECTRL_DISCONNECTING;
                            // stop the deviceController without stopping the service
                            stopDeviceController(remoteDeviceController);
                            connectionManagerListener.startBLEDiscovery();
                        }
                        break;
                    // Cancel stops the remote controller and clears the target, so
                    // REMOTECTRL_DISCONNECTING will not chain into a new connection.
                    case CONNECTION_EVENT_ON_CANCEL:
                        Log.d(TAG, "Connection Manager : cancelled while connecting remote controller");
                        connectionState = ConnectionState.CONNECTION_STATE_REMOTECTRL_DISCONNECTING;
                        // stop the deviceController without stopping the service
                        stopDeviceController(remoteDeviceController);
                        selectedService = null;
                        hideDialog(currentDialogTag);
                        connectionManagerListener.startBLEDiscovery();
                        break;
                    // The remote controller itself is up, and the listener is told.
                    case CONNECTION_EVENT_ON_REMOTECTRL_CONNECTED:
                        Log.d(TAG, "Connection Manager : did connect while connecting remote controller");
                        connectionState = ConnectionState.CONNECTION_STATE_REMOTECTRL_CONNECTED;
                        connectionManagerListener.deviceDidConnect();
                        hideDialog(currentDialogTag);
                        break;
                    // The remote controller reported a drone before its own start was handled. The
                    // state skips ahead to connecting that drone.
                    case CONNECTION_EVENT_ON_REMOTE_DRONE_CONNECTED:
                        Log.d(TAG, "Connection Manager : remote did connect while connecting remote controller");
                        connectionState = ConnectionState.CONNECTION_STATE_REMOTE_DRONE_CONNECTING;
                        // selectedService was just built from the remote controller's
                        // notification.
                        droneService = selectedService;
                        // remoteDeviceController is usually set by now, so the service intent
                        // carries the bridge extra.
                        startDeviceControllerService(droneService);
                        break;
                    // A fail or a stop returns to NOT_CONNECTED and refreshes the device list,
                    // whether the attempt was manual or automatic.
                    case CONNECTION_EVENT_ON_REMOTECTRL_FAILED:
                    case CONNECTION_EVENT_ON_REMOTECTRL_STOPPED:
                        Log.d(TAG, "Connection Manager : did stop or failed while connecting remote controller");
                        connectionState = ConnectionState.CONNECTION_STATE_NOT_CONNECTED;
                        lastDisconnectionWasWanted = false;
                        stopDeviceControllerService(remoteDeviceController);
                        connectionManagerListener.startBLEDiscovery();
                        connectionManagerListener.updateDeviceListToReconnect();
                        break;
                    default:
                        Log.d(TAG, "State " + connectionState + ", event " + event + " not handled");
                        break;
                }
                break;
            // The remote controller is connected without a drone, or its drone has just been
            // released.
            case CONNECTION_STATE_REMOTECTRL_CONNECTED:
                switch (event)
                {
                    // Any click disconnects the remote controller. REMOTECTRL_DISCONNECTING
                    // connects the clicked device once the stop arrives and the names differ.
                    case CONNECTION_EVENT_ON_DEVICE_CLICKED:
                        Log.d(TAG, "Connection Manager : service clicked while connected to remote controller");
                        // another drone is clicked, disconnection of current & connection to the newly selected
                        connectionState = ConnectionState.CONNECTION_STATE_REMOTECTRL_DISCONNECTING;
                        displayDialog("DISCONNECTION_DIALOG_TAG", remoteService.getName());
                        // stop the deviceController without stopping the service
                        stopDeviceController(remoteDeviceController);
                        connectionManagerListener.startBLEDiscovery();
                        break;
                    // The remote controller reports a drone, so the drone service is started
                    // through it.
                    case CONNECTION_EVENT_ON_REMOTE_DRONE_CONNECTED:
                        Log.d(TAG, "Connection Manager : did connect while connected to remote controller");
                        connectionState = ConnectionState.CONNECTION_STATE_REMOTE_DRONE_CONNECTING;
                        droneService = selectedService;
                        startDeviceControllerService(droneService);
                        hideDialog(currentDialogTag);
                        break;
                    // The drone controller and its service are stopped too. Both helpers do
                    // nothing if no drone controller is bound.
                    case CONNECTION_EVENT_ON_REMOTECTRL_STOPPED:
                        Log.d(TAG, "Connection Manager : did stop while connected to remote controller");
                        connectionState = ConnectionState.CONNECTION_STATE_NOT_CONNECTED;
                        // Stopping the controller before its service allows a stop request to the
                        // controller before the service is unbound.
                        stopDeviceController(droneDeviceController);
                        stopDeviceControllerService(droneDeviceController);
                        stopDeviceControllerService(remoteDeviceController);
                        lastDisconnectionWasWanted = false;
                        connectionManagerListener.deviceDidDisconnect(lastDisconnectionWasWanted);
                        break;
                    default:
                        Log.d(TAG, "State " + connectionState + ", event " + event + " not handled");
                        break;
                }
                break;
            // Waits for the remote controller's stop. Example: while only the remote controller is
            // connected, the user clicks drone X. The click leads here; the stop event moves to
            // NOT_CONNECTED; X's name differs from the remote controller's, so the re-run click
            // connects X.
            case CONNECTION_STATE_REMOTECTRL_DISCONNECTING:
                switch (event)
                {
                    // A click here only updates the target and shows the dialog again.
                    case CONNECTION_EVENT_ON_DEVICE_CLICKED:
                        Log.d(TAG, "Connection Manager : device clicked while disconnecting remote controller");
                        // Device selection ignored since controller is disconnecting
                        displayDialog("DISCONNECTION_DIALOG_TAG", remoteService.getName());
                        break;
                    case CONNECTION_EVENT_ON_DEVICE_FOUND:
                    case CONNECTION_EVENT_ON_DRONE_STOPPED:
                        // neither is the remote controller's stop
                        break;
                    // Any other event ends the disconnection, including ones that are not a stop.
                    default:
                        Log.d(TAG, "Connection Manager : Did stop while disconnecting remote Controller");
                        connectionState = ConnectionState.CONNECTION_STATE_NOT_CONNECTED;
                        // stop the service
                        stopDeviceControllerService(remoteDeviceController);
                        lastDisconnectionWasWanted = true;
                        connectionManagerListener.deviceDidDisconnect(lastDisconnectionWasWanted);
                        hideDialog(currentDialogTag);
                        if ((selectedService != null) && (! selectedService.getName().equals(remoteService.getName())))
                        {
                            runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_DEVICE_CLICKED);
                        }
                }
                break;
            // Entered from REMOTE_DRONE_CONNECTED when the remote controller drops and the
            // listener wants to stay connected.
            case CONNECTION_STATE_REMOTECTRL_RECONNECTING:
                switch (event)
                {
                    // Cancel closes everything and reports a wanted disconnection.
                    case CONNECTION_EVENT_ON_CANCEL:
                        Log.d(TAG, "Connection Manager : Canceled while reconnecting remote Controller");
                        connectionState = ConnectionState.CONNECTION_STATE_NOT_CONNECTED;
                        hideDialog(currentDialogTag);
                        // stop the service
                        stopDeviceController(remoteDeviceController);
                        stopDeviceControllerService(remoteDeviceController);
                        connectionManagerListener.startBLEDiscovery();
                        lastDisconnectionWasWanted = true;
                        connectionManagerListener.deviceDidDisconnect(lastDisconnectionWasWanted);
                        break;
                    // The remote controller is back. The state now waits for it to report the
                    // drone again through its notification.
                    case CONNECTION_EVENT_ON_REMOTECTRL_CONNECTED:
                        Log.d(TAG, "Connection Manager : Did connect while reconnecting remote Controller");
                        // The dialog is closed and then shown again, titled with the drone's name,
                        // because the drone is not yet back.
                        connectionState = ConnectionState.CONNECTION_STATE_REMOTE_DRONE_RECONNECTING;
                        hideDialog(currentDialogTag);
                        displayDialog("CONNECTION_DIALOG_TAG", droneService.getName());
                        break;
                    // Restarts the remote controller service at once, besides the timer's ticks.
                    case CONNECTION_EVENT_ON_REMOTECTRL_STOPPED:
                        Log.d(TAG, "Connection Manager : Did stop while reconnecting remote Controller");
                        // restart the service to retry the connection
                        stopDeviceControllerService(remoteDeviceController);
                        startDeviceControllerService(remoteService);
                        break;
                    default:
                        break;
                }
                break;
            // The drone service reached through the remote controller has been started.
            case CONNECTION_STATE_REMOTE_DRONE_CONNECTING:
                switch (event)
                {
                    // The drone is up, and the listener is told.
                    case CONNECTION_EVENT_ON_DRONE_CONNECTED:
                        Log.d(TAG, "Connection Manager : Did Connect while connecting remote drone");
                        connectionState = ConnectionState.CONNECTION_STATE_REMOTE_DRONE_CONNECTED;
                        connectionManagerListener.deviceDidConnect();
                        hideDialog(currentDialogTag);
                        break;
                    // Only the drone is dropped. The remote controller stays connected.
                    case CONNECTION_EVENT_ON_DRONE_DISCONNECTION_REQUESTED:
                        Log.d(TAG, "Connection Manager : Disconnect requested while connecting remote drone");
                        // Remote Drone Controller cancelled its connection while we (remote Controller) are still connected
                        // => switch back to CONNECTION_STATE_REMOTECTRL_CONNECTED
                        connectionState = ConnectionState.CONNECTION_STATE_REMOTECTRL_CONNECTED;
                        // Stopping the controller before its service allows a stop request to it
                        // before the service is unbound.
                        stopDeviceController(droneDeviceController);
                        stopDeviceControllerService(droneDeviceController);
                        hideDialog(currentDialogTag);
                        break;
                    // The same droneService is started again right away. This repeats for as long
                    // as the start keeps failing or stopping.
                    case CONNECTION_EVENT_ON_DRONE_STOPPED:
                    case CONNECTION_EVENT_ON_DRONE_FAILED:
                        Log.d(TAG, "Connection Manager : Failed or Stop while connecting remote drone");
                        // Unable to connect to the remote Drone Controller - Try again
                        startDeviceControllerService(droneService);
                        break;
                    // The remote controller reported another drone, so the old drone controller is
                    // replaced by one for the new drone.
                    case CONNECTION_EVENT_ON_REMOTE_DRONE_CONNECTED:
                        Log.d(TAG, "Connection Manager : remote Drone did connect while connecting remote drone");
                        // Remote Controller moved to next drone
                        stopDeviceController(droneDeviceController);
                        stopDeviceControllerService(droneDeviceController);
                        // selectedService now holds the service built from the latest
                        // notification.
                        droneService = selectedService;
                        startDeviceControllerService(droneService);
                        hideDialog(currentDialogTag);
                        break;
                    default:
                        Log.d(TAG, "State " + connectionState + ", event " + event + " not handled");
                        break;
                }
                break;
            // Both the remote controller and its drone are connected.
            case CONNECTION_STATE_REMOTE_DRONE_CONNECTED:
                switch (event)
                {
                    // Any click drops the drone and then the remote controller.
                    // REMOTECTRL_DISCONNECTING connects the clicked device once the remote
                    // controller's stop arrives.
                    case CONNECTION_EVENT_ON_DEVICE_CLICKED:
                        Log.d(TAG, "Connection Manager : service clicked while connected remote drone");
                        // another remote controller is clicked, disconnection of current & connection to the newly selected
                        connectionState = ConnectionState.CONNECTION_STATE_REMOTECTRL_DISCONNECTING;
                        // stop both deviceControllers and the drone service
                        stopDeviceController(droneDeviceController);
                        // The remote controller's service is left running here. The stop event
                        // handled in REMOTECTRL_DISCONNECTING stops it.
                        stopDeviceController(remoteDeviceController);
                        stopDeviceControllerService(droneDeviceController);
                        displayDialog("DISCONNECTION_DIALOG_TAG", remoteService.getName());
                        connectionManagerListener.startBLEDiscovery();
                        break;
                    // Only the drone controller is stopped. REMOTE_DRONE_DISCONNECTING waits for
                    // the next event.
                    case CONNECTION_EVENT_ON_DRONE_DISCONNECTION_REQUESTED:
                        Log.d(TAG, "Connection Manager : Disconnection requested while connected to remote drone");
                        // Remote Drone Controller cancelled its connection with us
                        connectionState = ConnectionState.CONNECTION_STATE_REMOTE_DRONE_DISCONNECTING;
                        // stop the drone deviceController without stopping the service
                        stopDeviceController(droneDeviceController);
                        // Clearing the target keeps REMOTE_DRONE_DISCONNECTING from chaining into
                        // a new connection.
                        selectedService = null;
                        break;
                    // The remote controller dropped, and the drone reached through it drops with
                    // it.
                    case CONNECTION_EVENT_ON_REMOTECTRL_STOPPED:
                        Log.d(TAG, "Connection Manager : Remote Controller did stop while connected to remote drone");
                        // try to restore controller state if user wants so
                        if (connectionManagerListener.shouldStayConnected())
                        {
                            // Everything is released before the timer restarts remoteService on
                            // the recorded SSID.
                            stopDeviceController(droneDeviceController);
                            stopDeviceControllerService(droneDeviceController);
                            stopDeviceControllerService(remoteDeviceController);
                            displayDialog("CONNECTION_DIALOG_TAG", remoteService.getName());
                            connectionState = ConnectionState.CONNECTION_STATE_REMOTECTRL_RECONNECTING;
                            // Reconnection targets the remote controller. The drone comes back
                            // later through the remote controller's notification.
                            processFastReconnectProcedure(remoteService);
                        }
                        else
                        {
                            // Remote Controller has unexpectedly disconnected
                            connectionState = ConnectionState.CONNECTION_STATE_NOT_CONNECTED;
                            stopDeviceController(droneDeviceController);
                            stopDeviceControllerService(droneDeviceController);
                            stopDeviceControllerService(remoteDeviceController);
                            connectionManagerListener.deviceDidDisconnect(false);
                        }
                        break;
                    // The remote controller lost its drone but is itself still connected.
                    case CONNECTION_EVENT_ON_REMOTE_DRONE_DISCONNECTED:
                        Log.d(TAG, "Connection Manager : Remote did disconnect while connected to remote drone");
                        // try to restore controller state if user wants so
                        if (connectionManagerListener.shouldStayConnected())
                        {
                            // Only the drone side is released. The state waits for the remote
                            // controller to report the drone again.
                            stopDeviceController(droneDeviceController);
                            stopDeviceControllerService(droneDeviceController);
                            connectionState = ConnectionState.CONNECTION_STATE_REMOTE_DRONE_RECONNECTING;
                            displayDialog("CONNECTION_DIALOG_TAG", droneService.getName());
                        }
                        else
                        {
                            // drone was unexpectedly disconnected from Remote Controller
                            //      -> switch off Drone Controller
                            connectionState = ConnectionState.CONNECTION_STATE_REMOTE_DRONE_DISCONNECTING;
                            // Only the controller is stopped. Its service is stopped when
                            // REMOTE_DRONE_DISCONNECTING handles its next event.
                            stopDeviceController(droneDeviceController);
                            selectedService = null;
                        }
                        break;
                    default:
                        Log.d(TAG, "State " + connectionState + ", event " + event + " not handled");
                        break;
                }
                break;
            // Every event in this state but a found device is handled as the drone controller
            // having stopped. There is no switch on the event.
            case CONNECTION_STATE_REMOTE_DRONE_DISCONNECTING:
                // A found device does not end this state.
                if (event == ConnectionEvent.CONNECTION_EVENT_ON_DEVICE_FOUND)
                {
                    break;
                }
                Log.d(TAG, "Connection Manager : Did stop while disconnecting remote drone");
                // The remote controller is still connected, so the state returns to
                // REMOTECTRL_CONNECTED rather than NOT_CONNECTED.
                connectionState = ConnectionState.CONNECTION_STATE_REMOTECTRL_CONNECTED;
                // stop the service
                stopDeviceControllerService(droneDeviceController);
                lastDisconnectionWasWanted = true;
                connectionManagerListener.deviceDidDisconnect(lastDisconnectionWasWanted);
                hideDialog(currentDialogTag);
                // A clicked target with a different name than the remote controller is then
                // connected through the re-run click in REMOTECTRL_CONNECTED. That click
                // disconnects the remote controller first.
                if ((selectedService != null) && (! selectedService.getName().equals(remoteService.getName())))
                {
                    runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_DEVICE_CLICKED);
                }
                break;
            // Waiting for the remote controller to report its drone again.
            case CONNECTION_STATE_REMOTE_DRONE_RECONNECTING:
                switch (event)
                {
                    // Cancel drops only the drone side and keeps the remote controller connected.
                    case CONNECTION_EVENT_ON_CANCEL:
                        Log.d(TAG, "Connection Manager : Canceled while reconnecting remote drone");
                        // The state returns to REMOTECTRL_CONNECTED, since the remote controller's
                        // link is still up.
                        connectionState = ConnectionState.CONNECTION_STATE_REMOTECTRL_CONNECTED;
                        hideDialog(currentDialogTag);
                        // user does not want to reconnect anymore - closing controller and services
                        stopDeviceControllerService(droneDeviceController);
                        connectionManagerListener.startBLEDiscovery();
                        lastDisconnectionWasWanted = true;
                        connectionManagerListener.deviceDidDisconnect(lastDisconnectionWasWanted);
                        break;
                    // The remote controller reported the drone again, so its service is restarted
                    // from the new notification's service.
                    case CONNECTION_EVENT_ON_REMOTE_DRONE_CONNECTED:
                        Log.d(TAG, "Connection Manager : Did connect while reconnecting remote drone");
                        connectionState = ConnectionState.CONNECTION_STATE_REMOTE_DRONE_CONNECTING;
                        droneService = selectedService;
                        startDeviceControllerService(droneService);
                        hideDialog(currentDialogTag);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Starts the first connection step for selectedService. It does nothing when selectedService
     * is null.
     */
    private void onDeviceSelected(boolean isAutoConnection)
    {
        Log.d(TAG, "Connection Manager : selected service : " + selectedService);
        // A null service leaves connectionState and the discovery state unchanged.
        if (selectedService != null)
        {
            // The product family alone decides between the remote controller path and the direct
            // drone path.
            if (ARDiscoveryService.getProductFamily(ARDiscoveryService.getProductFromProductID(selectedService.getProductID())) == ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_SKYCONTROLLER)
            {
                remoteService = selectedService;
                connectionState = ConnectionState.CONNECTION_STATE_REMOTECTRL_CONNECTING;
            }
            else
            {
                droneService = selectedService;
                connectionState = ConnectionState.CONNECTION_STATE_DRONE_CONNECTING;
            }
            // Read later by DRONE_CONNECTING to choose between refreshing the list and retrying.
            lastConnectionWasAuto = isAutoConnection;
            startDeviceControllerService(selectedService);
            // Discovery is stopped once a service start has been issued. The states restart it
            // when a connection ends.
            connectionManagerListener.stopBLEDiscovery();
        }
    }

    /**
     * Starts and binds the Android service that matches the product. Binding triggers
     * onServiceConnected, which sets the controller field and its bound flag.
     */
    private void startDeviceControllerService(ARDiscoveryDeviceService service)
    {
        Intent intentService = null;
        // The product ID is mapped to a product enum, and the switch below picks the service class
        // for it.
        ARDISCOVERY_PRODUCT_ENUM product = ARDiscoveryService.getProductFromProductID(service.getProductID());
        // Several products share one service class, for example the two products in the
        // ARDrone3DeviceController case.
        switch (product)
        {
            case ARDISCOVERY_PRODUCT_SKYCONTROLLER:
                intentService = new Intent(context, SkyControllerDeviceController.class);
                break;
            case ARDISCOVERY_PRODUCT_ARDRONE:
            case ARDISCOVERY_PRODUCT_BEBOP_2:
                intentService = new Intent(context, ARDrone3DeviceController.class);
                break;
            case ARDISCOVERY_PRODUCT_MINIDRONE:
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT:
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK:
            case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL:
                intentService = new Intent(context, MiniDroneDeviceController.class);
                break;
            case ARDISCOVERY_PRODUCT_EVINRUDE:
                intentService = new Intent(context, FixedWingDeviceController.class);
                break;
            case ARDISCOVERY_PRODUCT_JS:
            case ARDISCOVERY_PRODUCT_JS_EVO_LIGHT:
            case ARDISCOVERY_PRODUCT_JS_EVO_RACE:
                intentService = new Intent(context, JumpingSumoDeviceController.class);
                break;
            // An unknown product leaves intentService null, so nothing is started or bound and no
            // broadcast will follow.
            default:
                break;

        }

        // Both extras must be on the intent before startService, so that the service receives
        // them.
        if (intentService != null)
        {
            // The discovery service is passed as an extra, so it must be Parcelable or
            // Serializable.
            intentService.putExtra("com.renrinix.freeflight3.DeviceController.extra.deviceservice", service);
            // When a remote controller is bound, every service started here also gets its class
            // name.
            if (remoteDeviceController != null)
            {
                // Only the class name is sent, not the controller object.
                intentService.putExtra("com.renrinix.freeflight3.DeviceController.extra.deviceController.bridge", remoteDeviceController.getClass().getName());
            }
            // startService keeps the service running after unbind. stopDeviceControllerService
            // stops it explicitly.
            context.startService(intentService);

            // The stored intent and the connection chosen here must match, because
            // stopDeviceControllerService unbinds and stops by product family.
            if (MainARActivity.isDeviceARemoteController(service))
            {
                remoteDeviceIntentService = intentService;
                context.bindService(intentService, remoteControllerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                droneDeviceIntentService = intentService;
                context.bindService(intentService, droneControllerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Receives the remote controller binder. Its onServiceDisconnected does nothing, so the fields
     * stay set until stopDeviceControllerService clears them.
     */
    private ServiceConnection remoteControllerConnection = new ServiceConnection()
    {
        // Fields are not reset here. They are cleared only by stopDeviceControllerService.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {

        }

        // The listener is told first, then the bound flag is set, which lets
        // deviceControllerOnStart act on later start broadcasts.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            remoteDeviceController = ((DeviceController.LocalBinder) iBinder).getService();
            connectionManagerListener.setDeviceController(remoteDeviceController, true);
            remoteDeviceControllerBound = true;
            // A start that happened before binding was ignored by deviceControllerOnStart, so it
            // is sent again now that the flag is set.
            if (remoteDeviceController.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED)
            {
                LocalBroadcastManager.getInstance(context).sendBroadcast(getDeviceControllerIntent("DeviceControllerDidStartNotification", remoteDeviceController.isSubDeviceController()));
            }
        }
    };

    /**
     * Receives the drone controller binder, for a drone reached directly or through the remote
     * controller.
     */
    private ServiceConnection droneControllerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {

        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The cast requires the bound service to return a DeviceController.LocalBinder.
            droneDeviceController = ((DeviceController.LocalBinder) iBinder).getService();
            connectionManagerListener.setDeviceController(droneDeviceController, false);
            droneDeviceControllerBound = true;
            // Sends again a start that deviceControllerOnStart ignored while
            // droneDeviceControllerBound was false.
            if (droneDeviceController.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED)
            {
                LocalBroadcastManager.getInstance(context).sendBroadcast(getDeviceControllerIntent("DeviceControllerDidStartNotification", droneDeviceController.isSubDeviceController()));
            }
        }
    };

    /**
     * Unbinds and stops the service behind a controller. The slot to clear comes from the
     * controller's own product family, not from which field was passed. Null does nothing.
     */
    private void stopDeviceControllerService(DeviceController deviceController)
    {
        // Passing a controller that is already null, after an earlier stop, does nothing.
        if (deviceController != null)
        {
            // Reads the product from the controller's own service, so a drone controller always
            // clears the drone slot.
            ARDISCOVERY_PRODUCT_ENUM product = ARDiscoveryService.getProductFromProductID(deviceController.getDeviceService().getProductID());
            ARDISCOVERY_PRODUCT_FAMILY_ENUM family = ARDiscoveryService.getProductFamily(product);
            // Clearing remoteDeviceController here changes how later unflagged broadcasts are
            // routed: they now go to the drone events.
            if (family == ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_SKYCONTROLLER)
            {
                remoteDeviceController = null;
                connectionManagerListener.setDeviceController(null, true);
                // The unbind happens while the service is still running, and stopService follows.
                context.unbindService(remoteControllerConnection);
                remoteDeviceControllerBound = false;
                context.stopService(remoteDeviceIntentService);
                remoteDeviceIntentService = null;
            }
            else
            {
                // The field is cleared first, so getDroneDeviceController returns null from here
                // on.
                droneDeviceController = null;
                connectionManagerListener.setDeviceController(null, false);
                context.unbindService(droneControllerConnection);
                droneDeviceControllerBound = false;
                context.stopService(droneDeviceIntentService);
                droneDeviceIntentService = null;
            }
        }
    }

    /**
     * Asks the controller to stop while its service stays bound. The stop broadcast that follows
     * drives the state machine.
     */
    private void stopDeviceController(DeviceController deviceController)
    {
        if (deviceController != null)
        {
            // Null is ignored, so states can call this whether or not a controller is bound.
            deviceController.stop();
        }
    }

    /**
     * Last drone Wi-Fi channel, 0 to 255, read only by logWifiInformation.
     */
    private int wifiChannel;
    /**
     * Type and band from the same notification. They stay null until one arrives.
     */
    private ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM wifiType;
    private ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM wifiBand;

    /**
     * Refreshes the cached Wi-Fi selection from the drone controller's own dictionary. The
     * argument is used only to filter: a null argument or one with the selection key triggers a
     * read.
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle notificationDictionary)
    {
        // A null dictionary counts as a change, which is how the constructor asks for a refresh.
        if (((notificationDictionary == null) || (notificationDictionary.containsKey("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotification"))))
        {
            // Without a bound drone controller nothing is read, and the cached fields keep their
            // old values.
            if (droneDeviceController != null)
            {
                // Reads from the controller's full dictionary, not from the changed subset passed
                // in.
                Bundle notificationBundle = droneDeviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotification");
                if (notificationBundle != null)
                {
                    int wifiTypeInt = notificationBundle.getInt("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationTypeKey");
                    int wifiBandInt = notificationBundle.getInt("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationBandKey");
                    byte wifiChannelByte = notificationBundle.getByte("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationChannelKey");
                    // The channel comes as a signed byte. Masking gives 0 to 255: byte -107
                    // becomes 149.
                    int wifiChannel = ((int) wifiChannelByte) & 0xff;

                    this.wifiChannel = wifiChannel;
                    wifiType = ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM.getFromValue(wifiTypeInt);
                    wifiBand = ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM.getFromValue(wifiBandInt);
                }
            }
        }
    }


    /**
     * Forwards the remote controller's dictionary changes to
     * onSkyControllerNotificationDictionaryChanged. It is registered in the constructor.
     */
    protected SkyControllerNotificationDictionaryReceiver skyControllerNotificationDictionaryReceiver = new SkyControllerNotificationDictionaryReceiver(this);
    /**
     * Forwards drone dictionary changes to onNotificationDictionaryChanged. It is registered only
     * while logging is on.
     */
    private NotificationDictionaryReceiver notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);

    /**
     * Turns the remote controller's report about its drone into remote-drone connected or
     * disconnected events. The connecting and disconnecting statuses are ignored.
     */
    @Override
    public void onSkyControllerNotificationDictionaryChanged(Bundle notificationDictionary)
    {
        // Runs only when the connection-change key is present.
        if ((notificationDictionary == null) || (notificationDictionary.containsKey("SkyControllerDeviceControllerDeviceStateConnexionChangedNotification")))
        {
            String notificationKey = "SkyControllerDeviceControllerDeviceStateConnexionChangedNotification";

            Bundle notificationBundle = notificationDictionary.getBundle(notificationKey);

            if (notificationBundle != null)
            {
                String deviceName = notificationBundle.getString("SkyControllerDeviceControllerDeviceStateConnexionChangedNotificationDeviceNameKey");
                // The product ID is stored as a short, with 0 as the default when it is missing.
                int deviceProductID = notificationBundle.getShort("SkyControllerDeviceControllerDeviceStateConnexionChangedNotificationDeviceProductIDKey", (short) 0);
                // A missing status defaults to the MAX value, which is not one of the handled
                // cases.
                int stateInt = notificationBundle.getInt("SkyControllerDeviceControllerDeviceStateConnexionChangedNotificationStatusKey", ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_MAX.getValue());
                ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM state = ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM.getFromValue(stateInt);
                switch (state)
                {
                    // A connecting status is ignored. Only the connected and not-connected
                    // statuses raise events.
                    case ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_CONNECTING:
                        break;
                    // A fresh service object carrying only the name and product ID reported by the
                    // remote controller.
                    case ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_CONNECTED:
                        // This object stands for the drone in droneService once a state copies
                        // selectedService.
                        ARDiscoveryDeviceService deviceService = new ARDiscoveryDeviceService();

                        deviceService.setName(deviceName);

                        deviceService.setProductID(deviceProductID);

                        // set the drone service
                        selectedService = deviceService;

                        // Drone is connected through Skycontroller, change state
                        Log.d(TAG, "Drone connected through Skycontroller");
                        if (DisconnectionsLogger.isLoggingDisconnectionInfos)
                        {
                            DisconnectionsLogger.addLogInfo("Drone connected through Skycontroller");
                        }
                        // REMOTECTRL_CONNECTING, REMOTECTRL_CONNECTED, REMOTE_DRONE_CONNECTING and
                        // REMOTE_DRONE_RECONNECTING act on this event. The other states log it as
                        // unhandled or ignore it.
                        runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_REMOTE_DRONE_CONNECTED);
                        break;
                    case ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_DISCONNECTING:
                        break;
                    // The remote controller lost its drone. Only REMOTE_DRONE_CONNECTED acts on
                    // this; the other states log it as unhandled or ignore it.
                    case ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_NOTCONNECTED:
                        // Drone has been disconnected from Skycontroller
                        Log.d(TAG, "Drone disconnected through Skycontroller");
                        if (DisconnectionsLogger.isLoggingDisconnectionInfos)
                        {
                            DisconnectionsLogger.addLogInfo("Drone disconnected through Skycontroller");
                        }
                        // REMOTE_DRONE_CONNECTED then either reconnects or disconnects the drone,
                        // depending on the listener's shouldStayConnected.
                        runStateMachine(ConnectionEvent.CONNECTION_EVENT_ON_REMOTE_DRONE_DISCONNECTED);
                        break;
                    default:
                        Log.e(TAG, "Error status: " + state + " not known");
                        break;
                }
            }
        }
    }

    /**
     * Returns null whenever no drone service is bound, including after
     * stopDeviceControllerService.
     */
    public DeviceController getDroneDeviceController()
    {
        return droneDeviceController;
    }

    /**
     * Returns null when no remote controller is bound. Callers can use this to tell the routing
     * mode.
     */
    public DeviceController getRemoteDeviceController()
    {
        return remoteDeviceController;
    }
}
