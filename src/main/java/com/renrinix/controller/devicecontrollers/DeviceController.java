/*
 * Runs one device connection as a state machine, STOPPED, STARTING, STARTED, STOPPING and back to
 * STOPPED, guarded by stateLock. Client threads call startThread and stopThread, and a single
 * controller thread does all the work from link set-up to tear-down. Reader threads decode the
 * device's commands and publish states into the synchronized notification dictionary. Two
 * semaphores let them tell the controller thread that all settings and all states arrived. A
 * static registry by class name lets a controller find a running bridge and link to it both ways.
 * Subclasses supply the loop, start, stop and initDeviceState, register listeners before reading
 * starts, and send through sendData or the sendCommand helpers.
 */
package com.renrinix.controller.devicecontrollers;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_MAVLINK_START_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_GENERATOR_ERROR_ENUM;
import com.renrinix.arsdk.arcommands.ARCommand;
import com.renrinix.arsdk.arcommands.ARCommandsTable;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_ERROR_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryConnection;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceBLEService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceNetService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.arnetwork.ARNETWORK_ERROR_ENUM;
import com.renrinix.arsdk.arnetwork.ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM;
import com.renrinix.arsdk.arnetwork.ARNETWORK_MANAGER_CALLBACK_STATUS_ENUM;
import com.renrinix.arsdk.arnetwork.ARNetworkManager;
import com.renrinix.arsdk.arnetworkal.ARNETWORKAL_ERROR_ENUM;
import com.renrinix.arsdk.arnetworkal.ARNetworkALManager;
import com.renrinix.arsdk.arrouter.ARRouterDiscoveryConnection;
import com.renrinix.arsdk.arsal.ARNativeData;
import com.renrinix.arsdk.arsal.ARSALPrint;
import com.renrinix.controller.stream.ARFrame;
import com.renrinix.controller.utils.Device;
import com.renrinix.controller.video.ARStreamManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Android service that connects to one device and keeps its state. start() runs, on the controller
 * thread: the discovery handshake with the device (a Bluetooth LE device has none), the network
 * link (ARNetworkManager on the buffers of the ARNetworkConfig), one reader thread per command
 * buffer, the date and time, the request for all
 * settings and all states, then the controller loop every loop interval until stop(). Every
 * command read is decoded (ARCommand.decode() calls the listeners the subclasses registered) and
 * the state commands of the common and product projects that have no such listener are kept in
 * the notification dictionary: a Bundle of notification bundles, each under a name such as
 * "DeviceControllerCommonStateBatteryStateChangedNotification", with one entry per argument
 * ("...NotificationPercentKey"). Each change is broadcast twice through the LocalBroadcastManager:
 * "DeviceControllerNotificationDictionaryChanged" with the changed notifications, then the
 * notification's own name with its arguments as extras. The start and the end are broadcast as
 * DeviceControllerDidStart/WillStop/DidStop/DidFailNotification.
 * A controller started with a bridge (a SkyController's controller) opens no link: it sends
 * through the bridge's and gets the device's commands from the bridge's reader threads.
 */
public abstract class DeviceController extends Service
{
    private static final String TAG = DeviceController.class.getSimpleName();

    /**
     * Intent extras read by startFromIntent: the parcelable ARDiscoveryDeviceService, a boolean
     * that is false when absent, and the bridge controller's fully qualified class name, which
     * bridgeClassOf loads with Class.forName.
     */
    public static final String DEVICECONTROLLER_EXTRA_DEVICESERVICE = "com.renrinix.freeflight3.DeviceController.extra.deviceservice";
    public static final String DEVICECONTROLLER_EXTRA_FASTRECONNECTION = "com.renrinix.freeflight3.DeviceController.extra.fastreconnection";
    public static final String DEVICECONTROLLER_EXTRA_DEVICECONTROLLER_BRIDGE = "com.renrinix.freeflight3.DeviceController.extra.deviceController.bridge";

    /**
     * Actions of the broadcasts that runController and stopThread send. DidStart, DidStop and
     * DidFail carry INTENT_EXTRA_ERROR; WillStop carries only INTENT_EXTRA_IS_SUBDEVICE.
     */
    public static final String DeviceControllerDidStartNotification = "DeviceControllerDidStartNotification";
    public static final String DeviceControllerDidStopNotification = "DeviceControllerDidStopNotification";
    public static final String DeviceControllerDidFailNotification = "DeviceControllerDidFailNotification";
    public static final String DeviceControllerWillStopNotification = "DeviceControllerWillStopNotification";
    public static final String DeviceControllerNotificationDictionaryChanged = "DeviceControllerNotificationDictionaryChanged";
    /** Extras of the start and stop broadcasts: started through a bridge, and the error ordinal. */
    public static final String INTENT_EXTRA_IS_SUBDEVICE = "INTENT_EXTRA_IS_SUBDEVICE";
    public static final String INTENT_EXTRA_ERROR = "INTENT_EXTRA_ERROR";

    /** How long the device has to answer the requests for all settings and all states. */
    private static final int INITIAL_REQUEST_TIMEOUT_S = 20;
    /**
     * Timeout of each read of a reader or video thread, so those threads notice a stop within
     * about half a second while nothing arrives. The joins in stopReadersAndNetwork and stopVideo
     * wait four times this, 2000 ms per thread.
     */
    private static final int READ_TIMEOUT_MS = 500;

    /**
     * Broadcasts carry the ordinal of these constants, so a receiver maps it back with
     * values()[ordinal]. Inserting or reordering constants changes what receivers read.
     */
    public enum DEVICE_CONTROLLER_ERROR_ENUM
    {
        /** The controller started successfully. */
        DEVICE_CONTROLLER_OK,
        /** The controller failed to start because an error occurred. */
        DEVICE_CONTROLLER_ERROR,
        /** The controller start was cancelled. */
        DEVICE_CONTROLLER_ERROR_CANCELED,
        /** The device and the discovery service don't match. */
        DEVICE_CONTROLLER_ERROR_BAD_DEVICE
    }

    /**
     * Binder for clients bound in the same process: getService hands out the service object
     * itself, and the client then calls its public methods directly from the client's own threads.
     */
    public class LocalBinder extends Binder
    {
        public DeviceController getService()
        {
            return DeviceController.this;
        }
    }

    /** The running controllers by class name, where a controller started with a bridge finds it. */
    private static final Map<String, DeviceController> RUNNING = new ConcurrentHashMap<>();

    private final IBinder binder = new LocalBinder();

    /**
     * Guarded by this object's monitor: every shown method that reads or writes it is
     * synchronized, and a subclass that touches it should hold the same monitor.
     */
    protected ARBundle notificationDictionary = new ARBundle();
    /**
     * Written under stateLock and volatile, so getState and the checks of other threads read the
     * last value without taking the lock. It goes STOPPED to STARTING in startThread, STARTING to
     * STARTED in runController, STARTING or STARTED to STOPPING in stopThread, then STOPPED at the
     * end of runController.
     */
    protected volatile DEVICE_CONTROLER_STATE_ENUM state = DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STOPPED;
    protected final Lock stateLock = new ReentrantLock();
    /**
     * Set from the intent on each start through startFromIntent; false when the extra is absent.
     */
    protected boolean fastReconnection;
    /**
     * Set by cancelBaseControllerStart and cleared by startThread. The start steps test it after
     * their blocking steps, and once it is set the start ends as DEVICE_CONTROLLER_ERROR_CANCELED.
     */
    protected volatile boolean baseControllerCancelled;

    private boolean initialized;
    private ARNetworkConfig netConfig;
    private ARDiscoveryDeviceService deviceService;
    /**
     * Milliseconds the controller loop waits between runs. It is 50 until setConfigurations
     * converts the configured seconds.
     */
    private long loopIntervalMs = 50;
    private Class<? extends DeviceController> bridgeClass;
    /**
     * Filled by the discovery answer, or copied from the bridge's in attachToBridge. Being final,
     * callers of getDeviceDiscoveryInfo keep one object across starts.
     */
    private final DeviceDiscoveryInfo deviceDiscoveryInfo = new DeviceDiscoveryInfo();

    /**
     * Touched on the controller thread only. It is created by startNetwork or startBLENetwork and
     * closed by closeLink, from a failed start or from stopReadersAndNetwork.
     */
    private ARNetworkALManager alManager;
    /**
     * Volatile because reader threads compare it with their own manager to know when to end, and a
     * sub-device's sendingManager reads it from other threads. It is set to null before the link
     * is stopped.
     */
    private volatile ARNetworkManager netManager;
    /**
     * Send, receive and reader threads of the current link. The list is guarded by its own monitor
     * and is joined and emptied by stopReadersAndNetwork.
     */
    private final List<Thread> networkThreads = new ArrayList<>();
    /**
     * A two-way link set by attachToBridge: the sub-device sends through bridge, and the bridge's
     * onCommandRead hands non-SkyController commands to subDevice. A bridge holds one sub-device,
     * and a later attach replaces it.
     */
    private volatile DeviceController bridge;
    private volatile DeviceController subDevice;

    private Thread controllerThread;
    /**
     * Set by stopThread and stopReadersAndNetwork and cleared by startThread. It ends the
     * controller loop, the reader threads and the video thread.
     */
    private volatile boolean stopRequested;
    private volatile boolean paused;
    /**
     * Monitor the controller loop waits on between runs, so stopThread can wake it at once instead
     * of after a full interval.
     */
    private final Object loopLock = new Object();

    /**
     * Released by onCommandReceived when the device's AllSettingsChanged or AllStatesChanged state
     * arrives, and by cancelBaseControllerStart. They are acquired by requestAndWait on the
     * controller thread.
     */
    private final Semaphore allSettingsSent = new Semaphore(0);
    private final Semaphore allStatesSent = new Semaphore(0);

    /**
     * Volatile because the setters run on client threads while the video thread and stopVideo read
     * them.
     */
    private volatile DeviceControllerVideoStreamListener videoStreamListener;
    private volatile DeviceControllerVideoStream2Listener videoStream2Listener;
    /**
     * Set only while a started controller with its own ARStream video runs: startVideo creates
     * them and stopVideo clears them.
     */
    private ARStreamManager streamManager;
    private Thread videoThread;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Registers this instance under its class name, so a controller configured with this class
        // as its bridge finds it. A second instance of the same class replaces the first in the
        // map.
        RUNNING.put(getClass().getName(), this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onDestroy()
    {
        // Asks the controller thread to end and waits up to ten seconds for it, so the link is
        // closed before the service goes. The join is skipped when onDestroy runs on the
        // controller thread itself, which would otherwise wait on itself for the full time.
        stopThread();
        Thread thread = controllerThread;
        if ((thread != null) && (thread != Thread.currentThread()))
        {
            try
            {
                thread.join(10000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        // The two-argument remove drops the entry only while it still maps to this instance, so a
        // newer instance of the class registered since stays reachable.
        RUNNING.remove(getClass().getName(), this);
        super.onDestroy();
    }

    protected void initialize()
    {
        initialized = true;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * @param loopInterval seconds between two runs of the controller loop
     * @param bridgeClass  the controller whose link this one uses, null for a link of its own
     */
    protected void setConfigurations(ARNetworkConfig netConfig, ARDiscoveryDeviceService service, double loopInterval, Class<? extends DeviceController> bridgeClass)
    {
        this.netConfig = netConfig;
        this.deviceService = service;
        // Converts seconds to milliseconds, truncating, with a floor of 1 ms. 0.025 gives 25 ms;
        // 0.0005 truncates to 0 and then becomes 1.
        this.loopIntervalMs = Math.max(1, (long) (loopInterval * 1000));
        this.bridgeClass = bridgeClass;
        // The discovery info is reset with the new network layout before the next handshake or
        // bridge copy fills it.
        deviceDiscoveryInfo.reset(netConfig);
    }

    /**
     * The start request of onStartCommand as the concrete controllers handle it: reads the device
     * service, the fast reconnection flag and the bridge from the intent and starts, when stopped,
     * with the given network layout and loop interval (seconds).
     */
    protected void startFromIntent(Intent intent, ARNetworkConfig config, double loopInterval)
    {
        // Initialization runs once, on the first start, through the initialize hook a subclass may
        // extend.
        if (!isInitialized())
        {
            initialize();
        }
        // The state test, the configuration and start() run under stateLock, so two start intents
        // arriving together cannot both configure and start. stateLock is reentrant, so start()
        // may take it again.
        stateLock.lock();
        try
        {
            // Only a stopped controller takes the intent's parameters. While starting, started or
            // stopping, the intent is logged and ignored, and its device service is not read.
            if (state == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STOPPED)
            {
                ARDiscoveryDeviceService service = intent.getParcelableExtra(DEVICECONTROLLER_EXTRA_DEVICESERVICE);
                fastReconnection = intent.getBooleanExtra(DEVICECONTROLLER_EXTRA_FASTRECONNECTION, false);
                setConfigurations(config, service, loopInterval, bridgeClassOf(intent));
                start();
            }
            else
            {
                ARSALPrint.w(TAG, "onStartCommand not effective because device controller is not stopped");
            }
        }
        finally
        {
            stateLock.unlock();
        }
    }

    private static Class<? extends DeviceController> bridgeClassOf(Intent intent)
    {
        // A missing extra, an unknown class or a class that is not a DeviceController all give
        // null, and the controller then opens a link of its own.
        String name = intent.getStringExtra(DEVICECONTROLLER_EXTRA_DEVICECONTROLLER_BRIDGE);
        if (name != null)
        {
            try
            {
                return Class.forName(name).asSubclass(DeviceController.class);
            }
            catch (ClassNotFoundException | ClassCastException e)
            {
                ARSALPrint.e(TAG, "unknown bridge controller " + name);
            }
        }
        return null;
    }

    public ARNetworkConfig getNetConfig()
    {
        return netConfig;
    }

    public ARDiscoveryDeviceService getDeviceService()
    {
        return deviceService;
    }

    public DeviceDiscoveryInfo getDeviceDiscoveryInfo()
    {
        return deviceDiscoveryInfo;
    }

    /** Version of the SkyController the device is reached through, null when it gave none. */
    public String getNapSoftVersion()
    {
        return deviceDiscoveryInfo.getNapSoftVersion();
    }

    /** True when this controller reaches its device through a bridge controller. */
    public boolean isSubDeviceController()
    {
        // Depends on the configuration only, not on whether attachToBridge succeeded.
        return bridgeClass != null;
    }

    public DEVICE_CONTROLER_STATE_ENUM getState()
    {
        return state;
    }

    /** A copy of the notification dictionary, which the caller may keep. */
    public synchronized ARBundle getNotificationDictionary()
    {
        return new ARBundle(notificationDictionary);
    }

    protected synchronized void clearNotifications()
    {
        // Called at the start of every run, so states of an earlier connection are not read as the
        // new device's.
        notificationDictionary.clear();
    }

    /** While paused, the controller loop does not run (nothing is piloted). */
    public void pause(boolean isPaused)
    {
        // The loop keeps waiting its interval while paused; only the controllerLoop call is
        // skipped. The flag is read at each turn.
        paused = isPaused;
    }

    /**
     * Runs on the controller thread every loop interval while started and not paused. A
     * RuntimeException it throws is logged, and the next run still happens.
     */
    public abstract void controllerLoop();

    public abstract void start();

    /**
     * Also called, on a new thread, by the network manager's onDisconnect when the link is lost.
     */
    public abstract void stop();

    /** Called once the device gave its settings and states, before the start is broadcast. */
    abstract void initDeviceState();

    /**
     * Network callbacks of a sent command, with the data given to sendData: the data is run once
     * the command is acknowledged or cancelled.
     */
    public void networkDidSendFrame(NetworkNotificationData notificationData)
    {
    }

    /**
     * Runs the command's notification data. A subclass that overrides this or
     * networkDidCancelFrame, and still needs that data run, must call the base method.
     */
    public void networkDidReceiveAck(NetworkNotificationData notificationData)
    {
        if (notificationData != null)
        {
            notificationData.notificationRun();
        }
    }

    /**
     * A timeout runs nothing here; what onCallback returns to the link for it is the timeout
     * policy given to sendData.
     */
    public void networkTimeoutOccurred(NetworkNotificationData notificationData)
    {
    }

    public void networkDidCancelFrame(NetworkNotificationData notificationData)
    {
        if (notificationData != null)
        {
            notificationData.notificationRun();
        }
    }

    /** Subclasses set their ARCommand listeners here, before the device is asked for its states. */
    protected void registerARCommandsListener()
    {
    }

    /**
     * Called on the controller thread after the loop ends and before the link closes, on failed
     * starts too. It must therefore cope with listeners that were never registered, since
     * registration happens only after a link is up.
     */
    protected void unregisterARCommandsListener()
    {
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Start and stop                                                                             */
    /* ---------------------------------------------------------------------------------------- */

    /** Starts the controller thread when stopped; the state becomes STARTING at once. */
    protected void startThread()
    {
        // The STOPPED test and the move to STARTING happen under stateLock, so of two racing
        // starts only one creates a thread.
        stateLock.lock();
        try
        {
            if (state != DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STOPPED)
            {
                ARSALPrint.w(TAG, "start ignored in state " + state);
                return;
            }
            state = DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTING;
            // A previous run leaves stopRequested true and may leave the cancel flag set. Both are
            // cleared before the new thread can read them.
            baseControllerCancelled = false;
            stopRequested = false;
            controllerThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    runController();
                }
            }, getClass().getSimpleName());
            controllerThread.start();
        }
        finally
        {
            stateLock.unlock();
        }
    }

    /**
     * Asks the controller thread to end: a start in progress is cancelled, a started controller
     * broadcasts WillStop, closes its link and broadcasts DidStop. Returns without waiting.
     */
    protected void stopThread()
    {
        boolean wasStarted;
        stateLock.lock();
        try
        {
            // Stopping does nothing more on a stopped or stopping controller, so repeated calls,
            // and the one from onDestroy after a stop, change nothing.
            if ((state == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STOPPED) || (state == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STOPPING))
            {
                return;
            }
            wasStarted = (state == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED);
            // A start still in progress (STARTING) is cancelled, which releases its waits for
            // settings and states. No WillStop goes out, since DidStart was never sent.
            if (!wasStarted)
            {
                cancelBaseControllerStart();
            }
            state = DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STOPPING;
            stopRequested = true;
        }
        finally
        {
            stateLock.unlock();
        }
        if (wasStarted)
        {
            // Sent after the lock is released. The link is still open at this point, since only
            // the controller thread closes it, once its loop sees stopRequested.
            broadcast(DeviceControllerWillStopNotification, null);
        }
        // Wakes a loop that is waiting its interval. stopRequested was set before this, and the
        // loop tests it inside loopLock, so the wake-up cannot fall between its test and its wait.
        synchronized (loopLock)
        {
            loopLock.notifyAll();
        }
    }

    /** Ends the waits of a start in progress. */
    protected void cancelBaseControllerStart()
    {
        // The flag is set before the releases, so a requestAndWait woken by them sees the cancel
        // when it tests the flag again.
        baseControllerCancelled = true;
        allSettingsSent.release();
        allStatesSent.release();
    }

    /**
     * Body of the controller thread. It starts the link or attaches to the bridge, asks the device
     * for its settings and states, and runs the loop while started. It then closes what it opened
     * and broadcasts DidStop or DidFail.
     */
    private void runController()
    {
        clearNotifications();
        DEVICE_CONTROLLER_ERROR_ENUM error = (bridgeClass != null) ? attachToBridge() : startNetwork();
        if (error == DEVICE_CONTROLLER_ERROR_ENUM.DEVICE_CONTROLLER_OK)
        {
            // Listeners go in before the readers start, so no command of the device is decoded
            // without them. The date and time precede the requests for settings and states.
            registerARCommandsListener();
            startReaders();
            sendDateAndTime();
            // Short-circuit: the states are asked for only once all settings arrived. Each wait
            // may take up to 20 seconds.
            if (!getInitialSettings() || !getInitialStates())
            {
                error = DEVICE_CONTROLLER_ERROR_ENUM.DEVICE_CONTROLLER_ERROR;
            }
        }
        // A cancel overrides any other outcome of the steps above.
        if (baseControllerCancelled)
        {
            error = DEVICE_CONTROLLER_ERROR_ENUM.DEVICE_CONTROLLER_ERROR_CANCELED;
        }

        boolean started = false;
        if (error == DEVICE_CONTROLLER_ERROR_ENUM.DEVICE_CONTROLLER_OK)
        {
            // Runs while the state is still STARTING and before DidStart, so receivers of DidStart
            // find the product registered and the device state set up.
            registerCurrentProduct();
            initDeviceState();
            stateLock.lock();
            try
            {
                // A stop during the start moved the state off STARTING. The controller then never
                // becomes STARTED and goes straight to closing.
                started = (state == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTING);
                if (started)
                {
                    state = DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED;
                }
            }
            finally
            {
                stateLock.unlock();
            }
        }

        if (started)
        {
            // Video starts only once STARTED and stops after the loop ends, before the link
            // closes.
            startVideo();
            broadcast(DeviceControllerDidStartNotification, error);
            runLoop();
            stopVideo();
        }

        // Reached after the loop and after any failed step, so a partly opened link is closed too.
        unregisterARCommandsListener();
        stopReadersAndNetwork();

        // STOPPED is set before the final broadcast, so a receiver that starts the controller
        // again on DidStop or DidFail finds it stopped.
        stateLock.lock();
        state = DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STOPPED;
        stateLock.unlock();
        // A started controller ends as DidStop with DEVICE_CONTROLLER_OK, and a cancelled start as
        // DidStop with DEVICE_CONTROLLER_ERROR_CANCELED. Any other outcome ends as DidFail with
        // its error.
        if (started || (error == DEVICE_CONTROLLER_ERROR_ENUM.DEVICE_CONTROLLER_ERROR_CANCELED))
        {
            broadcast(DeviceControllerDidStopNotification, started ? DEVICE_CONTROLLER_ERROR_ENUM.DEVICE_CONTROLLER_OK : error);
        }
        else
        {
            ARSALPrint.e(TAG, "start failed: " + error);
            broadcast(DeviceControllerDidFailNotification, error);
        }
    }

    private void runLoop()
    {
        // The interval is waited after each run, so the period is the run's time plus
        // loopIntervalMs: 50 ms of waiting after a 10 ms run gives 60 ms.
        while (!stopRequested)
        {
            if (!paused)
            {
                try
                {
                    controllerLoop();
                }
                catch (RuntimeException e)
                {
                    ARSALPrint.e(TAG, "controller loop: " + e);
                }
            }
            synchronized (loopLock)
            {
                // Tested again inside loopLock, so a stop that came during the run skips the wait.
                if (!stopRequested)
                {
                    try
                    {
                        loopLock.wait(loopIntervalMs);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt ends the loop as a stop would, and the interrupt flag is
                        // restored for the code that follows.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    /** Sends the start and end broadcasts, with the sub-device flag and the error when given. */
    protected void broadcast(String action, DEVICE_CONTROLLER_ERROR_ENUM error)
    {
        // Sent through LocalBroadcastManager, so only receivers in this process get these
        // broadcasts.
        Intent intent = new Intent(action);
        intent.putExtra(INTENT_EXTRA_IS_SUBDEVICE, isSubDeviceController());
        if (error != null)
        {
            intent.putExtra(INTENT_EXTRA_ERROR, error.ordinal());
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Link                                                                                       */
    /* ---------------------------------------------------------------------------------------- */

    private DEVICE_CONTROLLER_ERROR_ENUM startNetwork()
    {
        // Without a configuration or a device service there is nothing to connect to; a start
        // intent with no device service extra fails here.
        if ((netConfig == null) || (deviceService == null))
        {
            return DEVICE_CONTROLLER_ERROR_ENUM.DEVICE_CONTROLLER_ERROR;
        }
        // A Bluetooth LE device skips the handshake. A device that is neither LE nor a network
        // service gives DEVICE_CONTROLLER_ERROR_BAD_DEVICE.
        if (deviceService.getDevice() instanceof ARDiscoveryDeviceBLEService)
        {
            return startBLENetwork((ARDiscoveryDeviceBLEService) deviceService.getDevice());
        }
        if (!(deviceService.getDevice() instanceof ARDiscoveryDeviceNetService))
        {
            ARSALPrint.e(TAG, "no network link for " + deviceService.getDevice());
            return DEVICE_CONTROLLER_ERROR_ENUM.DEVICE_CONTROLLER_ERROR_BAD_DEVICE;
        }
        ARDiscoveryDeviceNetService netService = (ARDiscoveryDeviceNetService) deviceService.getDevice();
        // One-element array that the anonymous discovery connection writes the device's c2d port
        // into. It stays -1 when the answer carried no port, which fails the start.
        final int[] c2dPort = { -1 };
        // Blocks for the handshake. The cancel flag is tested afterwards because a stop may arrive
        // while it runs.
        ARDISCOVERY_ERROR_ENUM discoveryError = newDiscoveryConnection(c2dPort).ControllerConnection(netService.getPort(), netService.getIp());
        if ((discoveryError != ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_OK) || (c2dPort[0] < 0) || baseControllerCancelled)
        {
            ARSALPrint.e(TAG, "discovery handshake failed: " + discoveryError);
            return DEVICE_CONTROLLER_ERROR_ENUM.DEVICE_CONTROLLER_ERROR;
        }
        // discoveryAnswer stores the address the answer came from, so that address wins over the
        // discovered service's. The service's address is used only when none is stored.
        String ip = (deviceDiscoveryInfo.getIpAddress() != null) ? deviceDiscoveryInfo.getIpAddress() : netService.getIp();
        deviceDiscoveryInfo.setIpAddress(ip);

        // The video buffer is added to the layout before the network manager is built from it,
        // with the fragment size and count the device gave in its answer. ARStream2 video needs no
        // buffer here.
        if (netConfig.hasVideo() && !deviceDiscoveryInfo.usesARStream2())
        {
            netConfig.addStreamReaderIOBuffer(deviceDiscoveryInfo.getVideoFragmentSize(), deviceDiscoveryInfo.getVideoFragmentMaximumNumber());
        }

        alManager = new ARNetworkALManager();
        // Sends to the device on the c2d port it gave and reads on the d2c port sent in the
        // request. On failure the manager is disposed and cleared, so closeLink later finds
        // nothing to close.
        if (alManager.initWifiNetwork(ip, c2dPort[0], netConfig.getOutboundPort(), 1) != ARNETWORKAL_ERROR_ENUM.ARNETWORKAL_OK)
        {
            alManager.dispose();
            alManager = null;
            return DEVICE_CONTROLLER_ERROR_ENUM.DEVICE_CONTROLLER_ERROR;
        }
        return startNetworkManager();
    }

    /**
     * A Bluetooth LE device has no handshake: the link opens on the device discovery found.
     */
    private DEVICE_CONTROLLER_ERROR_ENUM startBLENetwork(ARDiscoveryDeviceBLEService bleService)
    {
        BluetoothDevice device = bleService.getBluetoothDevice();
        alManager = new ARNetworkALManager();
        // The LE device comes from discovery. A missing device or a failing init both dispose the
        // manager created just before.
        if ((device == null) || (alManager.initBLENetwork(getApplicationContext(), device, 1, netConfig.getBLENotificationIDs()) != ARNETWORKAL_ERROR_ENUM.ARNETWORKAL_OK))
        {
            ARSALPrint.e(TAG, "no Bluetooth device " + bleService.getName());
            alManager.dispose();
            alManager = null;
            return DEVICE_CONTROLLER_ERROR_ENUM.DEVICE_CONTROLLER_ERROR;
        }
        return startNetworkManager();
    }

    private DEVICE_CONTROLLER_ERROR_ENUM startNetworkManager()
    {
        // Built from the c2d and d2c buffer parameters of netConfig, so the layout, including any
        // video buffer, must be final before this call.
        ARNetworkManager manager = new DeviceControllerNetworkManager(alManager, netConfig);
        if (!manager.isCorrectlyInitialized())
        {
            // A manager that failed to set up is disposed, and the link under it is closed,
            // leaving alManager null.
            manager.dispose();
            closeLink();
            return DEVICE_CONTROLLER_ERROR_ENUM.DEVICE_CONTROLLER_ERROR;
        }
        // Published before the send and receive threads start; the reader threads started later
        // test against this value.
        netManager = manager;
        startNetworkThread(manager.m_sendingRunnable, "send");
        startNetworkThread(manager.m_receivingRunnable, "receive");
        return DEVICE_CONTROLLER_ERROR_ENUM.DEVICE_CONTROLLER_OK;
    }

    /**
     * Closes the link the way it was opened, choosing again from the device type. A null
     * alManager, never opened or already closed, does nothing.
     */
    private void closeLink()
    {
        if (alManager != null)
        {
            if (deviceService.getDevice() instanceof ARDiscoveryDeviceBLEService)
            {
                alManager.closeBLENetwork(getApplicationContext());
            }
            else
            {
                alManager.closeWifiNetwork();
            }
            alManager.dispose();
            alManager = null;
        }
    }

    /**
     * The handshake: the controller gives the port it reads on, the device answers with its own
     * and its video parameters. On a SkyController, devices are reached through its router.
     */
    private ARDiscoveryConnection newDiscoveryConnection(final int[] c2dPort)
    {
        // Device.isSkycontroller() selects the router connection, which exchanges JSON objects
        // with the router and gets the device's address with the answer. Otherwise the plain
        // connection exchanges JSON text.
        if (Device.isSkycontroller())
        {
            return new ARRouterDiscoveryConnection(this)
            {
                @Override
                protected JSONObject onSendJsonToRouter()
                {
                    return discoveryRequest();
                }

                @Override
                protected ARDISCOVERY_ERROR_ENUM onReceiveJsonFromRouter(JSONObject data, String deviceIp)
                {
                    return discoveryAnswer(data, deviceIp, c2dPort);
                }
            };
        }
        return new ARDiscoveryConnection()
        {
            @Override
            protected String onSendJson()
            {
                return discoveryRequest().toString();
            }

            @Override
            protected ARDISCOVERY_ERROR_ENUM onReceiveJson(String dataRx, String ip)
            {
                try
                {
                    // Text that is not JSON fails the handshake with ARDISCOVERY_ERROR.
                    return discoveryAnswer(new JSONObject(dataRx), ip, c2dPort);
                }
                catch (JSONException e)
                {
                    return ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_ERROR;
                }
            }
        };
    }

    private JSONObject discoveryRequest()
    {
        JSONObject json = new JSONObject();
        try
        {
            // The d2c port tells the device which port of the controller to send to: the same port
            // the link reads on.
            json.put(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_D2CPORT_KEY, netConfig.getOutboundPort());
            json.put("controller_type", "Android");
            json.put("controller_name", Build.MODEL);
        }
        catch (JSONException e)
        {
            // A failed put leaves the request with the keys put so far, and it is still sent.
            ARSALPrint.e(TAG, "discovery request: " + e);
        }
        return json;
    }

    private ARDISCOVERY_ERROR_ENUM discoveryAnswer(JSONObject json, String ip, int[] c2dPort)
    {
        // Every answer is accepted here. A missing c2d port leaves -1, which startNetwork treats
        // as a failure.
        c2dPort[0] = json.optInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_C2DPORT_KEY, -1);
        deviceDiscoveryInfo.updateFrom(json, deviceService);
        deviceDiscoveryInfo.setIpAddress(ip);
        return ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_OK;
    }

    private DEVICE_CONTROLLER_ERROR_ENUM attachToBridge()
    {
        // The bridge must be running in this process and have a link of its own. A bridge that is
        // itself a sub-device has no netManager and is refused.
        DeviceController found = RUNNING.get(bridgeClass.getName());
        if ((found == null) || (found.netManager == null) || (netConfig == null))
        {
            ARSALPrint.e(TAG, "bridge " + bridgeClass.getSimpleName() + " is not connected");
            return DEVICE_CONTROLLER_ERROR_ENUM.DEVICE_CONTROLLER_ERROR;
        }
        // The sub-device takes the bridge's discovery results, such as the video parameters,
        // instead of doing a handshake of its own.
        deviceDiscoveryInfo.copyFrom(found.deviceDiscoveryInfo);
        bridge = found;
        // From here on, the bridge's readers hand the device's commands to this controller.
        found.subDevice = this;
        return DEVICE_CONTROLLER_ERROR_ENUM.DEVICE_CONTROLLER_OK;
    }

    private void startNetworkThread(Runnable runnable, String name)
    {
        // Threads are recorded before they start, so a stop that copies the list finds every
        // started thread.
        Thread thread = new Thread(runnable, getClass().getSimpleName() + "-" + name);
        synchronized (networkThreads)
        {
            networkThreads.add(thread);
        }
        thread.start();
    }

    /** One reader thread per command buffer: each command read is decoded and handled. */
    private void startReaders()
    {
        // A sub-device has no link of its own and starts no reader; its commands come from the
        // bridge's readers.
        final ARNetworkManager manager = netManager;
        if (manager == null)
        {
            return;
        }
        for (final int bufferId : netConfig.getCommandsIOBuffers())
        {
            startNetworkThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // One 4096-byte command object is reused for every read of this buffer and
                    // disposed when the reader ends.
                    ARCommand cmd = new ARCommand(4096);
                    // The reader ends on a stop, or when netManager no longer holds this reader's
                    // manager, which stopReadersAndNetwork clears before stopping it. Each read
                    // times out after READ_TIMEOUT_MS, so both conditions are tested again after
                    // every timeout.
                    while (!stopRequested && (netManager == manager))
                    {
                        if (manager.readDataWithTimeout(bufferId, cmd, READ_TIMEOUT_MS) == ARNETWORK_ERROR_ENUM.ARNETWORK_OK)
                        {
                            try
                            {
                                onCommandRead(cmd);
                            }
                            catch (RuntimeException e)
                            {
                                ARSALPrint.e(TAG, "command from the device not handled: " + e);
                            }
                        }
                    }
                    cmd.dispose();
                }
            }, "reader-" + bufferId);
        }
    }

    private void stopReadersAndNetwork()
    {
        // Set here too for failed starts that never went through stopThread, so reader and video
        // threads end.
        stopRequested = true;
        ARNetworkManager manager = netManager;
        // Cleared before stop, so the readers' test on netManager fails and sub-devices stop
        // sending through it.
        netManager = null;
        if (manager != null)
        {
            manager.stop();
        }
        if (alManager != null)
        {
            alManager.unlock();
        }
        List<Thread> threads;
        // The list is copied and emptied under its monitor, and the joins run outside it; each
        // join waits at most 2000 ms.
        synchronized (networkThreads)
        {
            threads = new ArrayList<>(networkThreads);
            networkThreads.clear();
        }
        for (Thread thread : threads)
        {
            try
            {
                thread.join(READ_TIMEOUT_MS * 4);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        // Disposed only after the joins, so the threads that ended no longer read it.
        if (manager != null)
        {
            manager.dispose();
        }
        closeLink();
        // A sub-device unlinks itself from its bridge, but only while the bridge still points at
        // it, so a newer sub-device attached meanwhile stays linked.
        DeviceController oldBridge = bridge;
        bridge = null;
        if ((oldBridge != null) && (oldBridge.subDevice == this))
        {
            oldBridge.subDevice = null;
        }
    }

    /** The link commands are sent on: this controller's own, or its bridge's. */
    private ARNetworkManager sendingManager()
    {
        // Once the bridge has stopped, its netManager is null, so a sub-device's sends return
        // false.
        DeviceController via = bridge;
        return (via != null) ? via.netManager : netManager;
    }

    /** Network manager that hands the callbacks of sent commands to the controller. */
    private class DeviceControllerNetworkManager extends ARNetworkManager
    {
        DeviceControllerNetworkManager(ARNetworkALManager alManager, ARNetworkConfig config)
        {
            super(alManager, config.getC2dParams(), config.getD2cParams(), 0);
        }

        @Override
        public ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM onCallback(int ioBufferId, ARNativeData data, ARNETWORK_MANAGER_CALLBACK_STATUS_ENUM status, Object customData)
        {
            ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM ret = ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DEFAULT;
            // Custom data other than SendingData, or none, gives null notification data to the
            // callbacks.
            SendingData sending = (customData instanceof SendingData) ? (SendingData) customData : null;
            NetworkNotificationData notificationData = (sending != null) ? sending.notificationData : null;
            if (status == ARNETWORK_MANAGER_CALLBACK_STATUS_ENUM.ARNETWORK_MANAGER_CALLBACK_STATUS_SENT)
            {
                networkDidSendFrame(notificationData);
            }
            else if (status == ARNETWORK_MANAGER_CALLBACK_STATUS_ENUM.ARNETWORK_MANAGER_CALLBACK_STATUS_ACK_RECEIVED)
            {
                networkDidReceiveAck(notificationData);
            }
            else if (status == ARNETWORK_MANAGER_CALLBACK_STATUS_ENUM.ARNETWORK_MANAGER_CALLBACK_STATUS_TIMEOUT)
            {
                networkTimeoutOccurred(notificationData);
                // Only a timeout returns something other than the default: the policy the sender
                // chose.
                if (sending != null)
                {
                    ret = sending.timeoutPolicy;
                }
            }
            else if (status == ARNETWORK_MANAGER_CALLBACK_STATUS_ENUM.ARNETWORK_MANAGER_CALLBACK_STATUS_CANCEL)
            {
                networkDidCancelFrame(notificationData);
            }
            return ret;
        }

        @Override
        public void onDisconnect(ARNetworkALManager manager)
        {
            ARSALPrint.w(TAG, "link with the device lost");
            // stop() runs on a thread of its own, so this callback returns without waiting for the
            // stop.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    stop();
                }
            }).start();
        }
    }

    /** What goes with a sent command to the network callbacks. */
    private static class SendingData
    {
        final ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy;
        final NetworkNotificationData notificationData;

        SendingData(ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
        {
            this.timeoutPolicy = timeoutPolicy;
            this.notificationData = notificationData;
        }
    }

    /**
     * Sends an encoded command on a c2d buffer.
     *
     * @param timeoutPolicy what the link does when an acknowledged command times out
     * @return false when there is no link or the link refused the command
     */
    protected boolean sendData(ARNativeData data, int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
    {
        // For a sub-device this is the bridge's link; it is null when neither has one.
        ARNetworkManager manager = sendingManager();
        if (manager == null)
        {
            return false;
        }
        ARNETWORK_ERROR_ENUM err = manager.sendData(bufferId, data, new SendingData(timeoutPolicy, notificationData), true);
        if (err != ARNETWORK_ERROR_ENUM.ARNETWORK_OK)
        {
            ARSALPrint.w(TAG, "send on buffer " + bufferId + ": " + err);
        }
        return err == ARNETWORK_ERROR_ENUM.ARNETWORK_OK;
    }

    /**
     * Encodes the command named "Project.Class.Command" with its arguments and sends it.
     */
    protected boolean sendCommand(String command, int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, Object... args)
    {
        boolean sent = false;
        // The encoded command is disposed after the send whether or not it went out. A command
        // name or arguments the generator rejects are logged as not sent.
        ARCommand cmd = new ARCommand();
        if (cmd.setCommand(command, args) == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK)
        {
            sent = sendData(cmd, bufferId, timeoutPolicy, null);
        }
        cmd.dispose();
        if (!sent)
        {
            ARSALPrint.e(TAG, "Failed to send " + command + " command.");
        }
        return sent;
    }

    /** The buffers of the link, -1 before the controller is configured. */
    protected int ackBufferId()
    {
        return (netConfig != null) ? netConfig.getC2dAckId() : -1;
    }

    protected int nonAckBufferId()
    {
        return (netConfig != null) ? netConfig.getC2dNackId() : -1;
    }

    protected int emergencyBufferId()
    {
        return (netConfig != null) ? netConfig.getC2dEmergencyId() : -1;
    }

    /** A stick value from -1 to 1 as a percentage, as the piloting commands carry it. */
    protected static byte percent(float value)
    {
        // Clamped first, then scaled and rounded: 0.5 gives 50, 1.7 gives 100, -0.004 gives 0.
        return (byte) Math.round(Math.max(-1f, Math.min(1f, value)) * 100);
    }

    /** Sends a command on the acknowledged buffer; it is dropped if never acknowledged. */
    protected boolean sendAckCommand(String command, Object... args)
    {
        return sendCommand(command, ackBufferId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, args);
    }

    /** Sends a command on the non-acknowledged buffer (piloting, camera). */
    protected boolean sendNonAckCommand(String command, Object... args)
    {
        return sendCommand(command, nonAckBufferId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_DATA_POP, args);
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Commands from the device                                                                   */
    /* ---------------------------------------------------------------------------------------- */

    private void onCommandRead(ARCommand cmd)
    {
        // Decoding also runs the ARCommand listeners the subclasses registered; the entry and the
        // arguments are read from the command afterwards.
        cmd.decode();
        ARCommandsTable.Entry entry = cmd.getCommandEntry();
        Object[] args = cmd.getCommandArguments();
        // A command that decoding did not recognize gives no entry or no arguments and goes no
        // further.
        if ((entry != null) && (args != null))
        {
            DeviceController sub = subDevice;
            // With a sub-device attached, only the SkyController project's commands stay with this
            // controller; all others belong to the device behind it.
            if ((sub != null) && !"SkyController".equals(entry.project))
            {
                sub.onCommandReceived(entry, args);
            }
            else
            {
                onCommandReceived(entry, args);
            }
        }
    }

    /**
     * Prefix of the notification names of a project's commands, or null for a project this
     * controller leaves to its ARCommand listeners.
     */
    protected String getNotificationPrefix(String project)
    {
        // A subclass adds its product's project here. The Common project must keep a prefix,
        // because its AllSettingsChanged and AllStatesChanged states release the start's waits
        // only on the path that has one.
        return ("Common".equals(project) || "CommonDebug".equals(project)) ? "DeviceController" : null;
    }

    /**
     * Keeps a state command in the notification dictionary, or broadcasts an event: the name is the
     * prefix, the class and the command ("...Notification"), each argument goes under the name,
     * the argument and "Key", as a byte, short, int (enums too), long, float, double or String. A
     * list command (its name holds "List") adds one entry to a bundle of entries, keyed by its first
     * argument (an enum by its constant's name).
     */
    protected void onCommandReceived(ARCommandsTable.Entry entry, Object[] args)
    {
        String prefix = getNotificationPrefix(entry.project);
        boolean isEvent = entry.className.endsWith("Event");
        // Only classes named ...State or ...Event become notifications; other classes, and
        // projects without a prefix, are left to the listeners.
        if ((prefix == null) || !(isEvent || entry.className.endsWith("State")))
        {
            return;
        }
        // For project Common, class CommonState and command MassStorageStateListChanged with
        // argument mass_storage_id, the name is
        // DeviceControllerCommonStateMassStorageStateListChangedNotification and the key is that
        // name plus MassStorageIdKey.
        String name = prefix + entry.className + entry.command + "Notification";
        Bundle bundle = new Bundle();
        for (int i = 0; i < args.length; i++)
        {
            putArgument(bundle, name + keyName(entry.argNames[i]) + "Key", entry.types[i], args[i]);
        }

        // Events are broadcast once with their arguments and are not stored, so
        // getNotificationDictionary does not show them and no dictionary change is broadcast.
        if (isEvent)
        {
            Intent intent = new Intent(name);
            intent.putExtras(bundle);
            intent.putExtra(INTENT_EXTRA_IS_SUBDEVICE, isSubDeviceController());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
        else if ("DebugSettingsState".equals(entry.className) && "Info".equals(entry.command))
        {
            // Each Info entry is appended under the next index, so the list keeps every debug
            // setting in arrival order.
            publishListEntry(name, null, bundle, false);
        }
        else if ("DebugSettingsState".equals(entry.className) && "ListChanged".equals(entry.command))
        {
            // ListChanged is keyed by its first argument and tested before the generic List case,
            // which it would also match. Its values also go at the top of the list, so a reader
            // sees which setting changed.
            publishListEntry(name, String.valueOf(args[0]), bundle, true);
        }
        else if (entry.command.contains("List") && (args.length > 0))
        {
            // Other list commands are keyed by listKey, and the length test guards its read of the
            // first argument. A repeated key replaces the earlier entry.
            publishListEntry(name, listKey(entry, args), bundle, false);
        }
        else
        {
            // Any other state replaces its previous notification entirely.
            publishNotification(name, bundle);
        }

        // The start's waits are released only after the state is stored and broadcast, so
        // initDeviceState already finds it in the dictionary.
        if ("Common".equals(entry.project) && "SettingsState".equals(entry.className) && "AllSettingsChanged".equals(entry.command))
        {
            allSettingsSent.release();
        }
        else if ("Common".equals(entry.project) && "CommonState".equals(entry.className) && "AllStatesChanged".equals(entry.command))
        {
            allStatesSent.release();
        }
    }

    /** Key of a list entry: its first argument, an enum by its constant's name. */
    protected String listKey(ARCommandsTable.Entry entry, Object[] args)
    {
        if (entry.types[0] == 'e')
        {
            // Builds the enum class name from the entry, upper-cased. Project Common, class
            // CommonState, command SensorsStatesListChanged and argument sensorName give
            // ARCOMMANDS_COMMON_COMMONSTATE_SENSORSSTATESLISTCHANGED_SENSORNAME_ENUM.
            String enumClass = "com.renrinix.arsdk.arcommands."
                    + ("ARCOMMANDS_" + entry.project + "_" + entry.className + "_" + entry.command + "_" + entry.argNames[0] + "_ENUM").toUpperCase(Locale.US);
            try
            {
                // getFromValue is called reflectively with the int argument. A missing class or
                // method is logged, and the number itself becomes the key, as it also does when no
                // constant matches.
                Object constant = Class.forName(enumClass).getMethod("getFromValue", int.class).invoke(null, args[0]);
                if (constant != null)
                {
                    return constant.toString();
                }
            }
            catch (ReflectiveOperationException e)
            {
                ARSALPrint.w(TAG, "no enum " + enumClass);
            }
        }
        return String.valueOf(args[0]);
    }

    /** "mass_storage_id" gives "MassStorageId", "xAxisCalibration" gives "XAxisCalibration". */
    private static String keyName(String argName)
    {
        StringBuilder key = new StringBuilder();
        for (String part : argName.split("_"))
        {
            // Empty parts from leading, trailing or doubled underscores are skipped, so _a__b
            // gives AB. Only the first letter of each part changes case.
            if (!part.isEmpty())
            {
                key.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return key.toString();
    }

    private static void putArgument(Bundle bundle, String key, char type, Object value)
    {
        // Types follow the entry's type characters. The enum type 'e' is stored as its int value,
        // and any type not listed, strings included, is stored as text, with null kept as null.
        switch (type)
        {
            // Numbers are narrowed through Number, so the decoded value's class need not match the
            // type exactly. A value that is not a Number throws, and the reader thread logs it.
            case 'b': bundle.putByte(key, ((Number) value).byteValue()); break;
            case 'h': bundle.putShort(key, ((Number) value).shortValue()); break;
            case 'i': case 'e': bundle.putInt(key, ((Number) value).intValue()); break;
            case 'l': bundle.putLong(key, ((Number) value).longValue()); break;
            case 'f': bundle.putFloat(key, ((Number) value).floatValue()); break;
            case 'd': bundle.putDouble(key, ((Number) value).doubleValue()); break;
            default: bundle.putString(key, (value != null) ? value.toString() : null); break;
        }
    }

    /**
     * Stores a notification (replacing the previous one) and broadcasts the dictionary change,
     * then the notification itself.
     */
    protected synchronized void publishNotification(String name, Bundle notification)
    {
        // The notification bundle itself goes into the dictionary and into both intents, so the
        // caller must not change it afterwards.
        notificationDictionary.putBundle(name, notification);
        // The change broadcast carries only this notification, under its name, not the whole
        // dictionary.
        Bundle update = new Bundle();
        update.putBundle(name, notification);
        Intent changed = new Intent(DeviceControllerNotificationDictionaryChanged);
        changed.putExtras(update);
        // Both broadcasts are sent while this object's monitor is held, so across reader threads
        // they leave in the order the dictionary changed.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
        lbm.sendBroadcast(changed);
        Intent intent = new Intent(name);
        intent.putExtras(notification);
        lbm.sendBroadcast(intent);
    }

    /**
     * Adds an entry to a list notification; a null key appends it under its index ("0", "1"...).
     * The list is copied, so bundles read earlier do not change under their readers.
     *
     * @param withLastEntry also puts the entry's own values at the top of the list, so a reader
     *                      of the change knows which entry changed
     */
    protected synchronized void publishListEntry(String name, String key, Bundle entry, boolean withLastEntry)
    {
        Bundle old = notificationDictionary.getBundle(name);
        Bundle list = (old != null) ? new Bundle(old) : new Bundle();
        // A list that holds entries under 0 and 1 gets a null-keyed entry under 2.
        list.putBundle((key != null) ? key : String.valueOf(countEntries(list)), entry);
        if (withLastEntry)
        {
            // Earlier top-level values of the same names are overwritten, so the top level holds
            // the values of the last changed entry.
            list.putAll(entry);
        }
        publishNotification(name, list);
    }

    /**
     * Counts only the values that are bundles, so the top-level argument values put by
     * withLastEntry do not shift the next index.
     */
    private static int countEntries(Bundle list)
    {
        int count = 0;
        for (String key : list.keySet())
        {
            if (list.get(key) instanceof Bundle)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes the entry without broadcasting; receivers learn of the change only when the name is
     * published again.
     */
    protected synchronized void removeNotification(String name)
    {
        notificationDictionary.remove(name);
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Start sequence                                                                             */
    /* ---------------------------------------------------------------------------------------- */

    private void sendDateAndTime()
    {
        // One Date is formatted twice, so the date and the time describe the same instant. The
        // time pattern gives a T, hours, minutes and seconds, then the zone offset, such as +0100.
        Date now = new Date();
        // Both are sent with no check of the result, so a failure here does not stop the start.
        sendAckCommand("Common.Common.CurrentDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now));
        sendAckCommand("Common.Common.CurrentTime", new SimpleDateFormat("'T'HHmmssZZZ", Locale.US).format(now));
    }

    /** Asks the device for all its settings and waits until it has sent them. */
    protected boolean getInitialSettings()
    {
        return requestAndWait("Common.Settings.AllSettings", allSettingsSent);
    }

    /** Asks the device for all its states and waits until it has sent them. */
    protected boolean getInitialStates()
    {
        return requestAndWait("Common.Common.AllStates", allStatesSent);
    }

    private boolean requestAndWait(String command, Semaphore sent)
    {
        // Permits left by an earlier cancel or an earlier run are drained first, so a stale permit
        // cannot end the wait at once.
        sent.drainPermits();
        // When a cancel is already set, nothing is sent. This request uses RETRY as its timeout
        // policy, where the other acknowledged commands use DATA_POP.
        boolean success = !baseControllerCancelled && sendCommand(command, ackBufferId(), ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM.ARNETWORK_MANAGER_CALLBACK_RETURN_RETRY);
        try
        {
            // The cancel flag is tested after the acquire too, because cancelBaseControllerStart
            // releases a permit that would otherwise pass for an answer.
            success = success && sent.tryAcquire(INITIAL_REQUEST_TIMEOUT_S, TimeUnit.SECONDS) && !baseControllerCancelled;
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            success = false;
        }
        // A cancel is not logged as a missing answer.
        if (!success && !baseControllerCancelled)
        {
            ARSALPrint.e(TAG, command + " not answered");
        }
        return success;
    }

    /** Remembers the product of the device's serial, the first time it is seen. */
    protected void registerCurrentProduct()
    {
        // The product ID is stored under the serial only when nothing is stored there yet, and a
        // stored -1 counts as nothing. commit writes synchronously on the controller thread.
        String serial = Device.getDeviceSerial(this);
        if ((serial != null) && (deviceService != null))
        {
            SharedPreferences prefs = getSharedPreferences("DEVICECONTROLLER_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            if (prefs.getInt(serial, -1) == -1)
            {
                prefs.edit().putInt(serial, deviceService.getProductID()).commit();
            }
        }
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Video                                                                                      */
    /* ---------------------------------------------------------------------------------------- */

    public void setVideoStreamListener(DeviceControllerVideoStreamListener listener)
    {
        videoStreamListener = listener;
    }

    public void setVideoStream2Listener(DeviceControllerVideoStream2Listener listener)
    {
        videoStream2Listener = listener;
    }

    /**
     * The ARStream2 receiver is a library of its own that the link here does not carry: its
     * listener gets no picture.
     */
    public void startVideoStream2Receiver()
    {
        // Only logs: nothing starts, and the listener hears nothing until stopVideoStream2Receiver
        // calls onVideoStopped.
        if (videoStream2Listener != null)
        {
            ARSALPrint.w(TAG, "no ARStream2 receiver: no video for " + (deviceService != null ? deviceService.getName() : null));
        }
    }

    public void stopVideoStream2Receiver()
    {
        DeviceControllerVideoStream2Listener listener = videoStream2Listener;
        if (listener != null)
        {
            listener.onVideoStopped();
        }
    }

    /** Reads the video frames of the link and hands each to the video listener. */
    private void startVideo()
    {
        final ARNetworkManager manager = netManager;
        // Frames are read only on a controller's own link, when the layout has video and the
        // device uses ARStream rather than ARStream2.
        if ((manager == null) || !netConfig.hasVideo() || deviceDiscoveryInfo.usesARStream2())
        {
            return;
        }
        // Frames come on the d2c stream data buffer and are acknowledged on the c2d stream ack
        // buffer, with the fragment size and ack interval from the discovery answer.
        final ARStreamManager stream = new ARStreamManager(manager, netConfig.getD2cArstreamDataId(), netConfig.getC2dArstreamAckId(),
                deviceDiscoveryInfo.getVideoFragmentSize(), deviceDiscoveryInfo.getVideoMaxAckInterval());
        stream.startStream();
        streamManager = stream;
        videoThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (!stopRequested)
                {
                    // Waits at most READ_TIMEOUT_MS for a frame, so the stop flag is tested at
                    // least that often while no frame comes. Frames that arrive with no listener
                    // set are freed unseen.
                    ARFrame frame = stream.getFrameWithTimeout(READ_TIMEOUT_MS);
                    DeviceControllerVideoStreamListener listener = videoStreamListener;
                    if ((frame != null) && (listener != null))
                    {
                        listener.onReceiveFrame(frame);
                    }
                    stream.freeFrame(frame);
                }
            }
        }, getClass().getSimpleName() + "-video");
        videoThread.start();
    }

    private void stopVideo()
    {
        if (streamManager != null)
        {
            try
            {
                // The video thread, which ends on stopRequested, is joined for up to 2000 ms
                // before the stream is stopped and disposed.
                videoThread.join(READ_TIMEOUT_MS * 4);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            streamManager.stopStream();
            streamManager.dispose();
            streamManager = null;
            videoThread = null;
            DeviceControllerVideoStreamListener listener = videoStreamListener;
            if (listener != null)
            {
                // The listener is told only after the stream is disposed.
                listener.onVideoStopped();
            }
        }
    }

    /* ---------------------------------------------------------------------------------------- */
    /* Requests of the user common to the products                                                */
    /* ---------------------------------------------------------------------------------------- */

    public boolean userRequestedSettingsReset()
    {
        return sendAckCommand("Common.Settings.Reset");
    }

    public boolean userRequestedSettingsProductName(String name)
    {
        return sendAckCommand("Common.Settings.ProductName", name);
    }

    public boolean userRequestedSettingsWifiCountry(String code)
    {
        return sendAckCommand("Common.Settings.Country", code);
    }

    public boolean userRequestedSettingsWifiAutoCountry(boolean automatic)
    {
        // Booleans go to the device as a byte, 1 or 0.
        return sendAckCommand("Common.Settings.AutoCountry", (byte) (automatic ? 1 : 0));
    }

    public boolean userRequestedSettingsWifiOutdoor(boolean outdoor)
    {
        return sendAckCommand("Common.WifiSettings.OutdoorSettings", (byte) (outdoor ? 1 : 0));
    }

    /** Tells the device whether the piloting screen is shown. */
    public boolean userEnteredPilotingHud(boolean piloting)
    {
        return sendAckCommand("Common.Controller.IsPiloting", (byte) (piloting ? 1 : 0));
    }

    public boolean userRequestReboot()
    {
        return sendAckCommand("Common.Common.Reboot");
    }

    /** Starts (1) or stops (0) the magnetometer calibration. */
    public boolean userRequestCalibration(byte calibrate)
    {
        return sendAckCommand("Common.Calibration.MagnetoCalibration", calibrate);
    }

    public boolean userRequestSendAccessoryConfig(ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM accessory)
    {
        // The enum is passed as it is to the command generator.
        return sendAckCommand("Common.Accessory.Config", accessory);
    }

    /** Plays a flight plan file the device holds. */
    public boolean userRequestMavlinkPlay(String filepath, ARCOMMANDS_COMMON_MAVLINK_START_TYPE_ENUM type)
    {
        return sendAckCommand("Common.Mavlink.Start", filepath, type);
    }

    public boolean userRequestMavlinkPause()
    {
        return sendAckCommand("Common.Mavlink.Pause");
    }

    public boolean userRequestMavlinkStop()
    {
        return sendAckCommand("Common.Mavlink.Stop");
    }

    /** Asks the device for its debug settings; the list is built again from the answer. */
    public boolean userRequestDebugSettingsInfo()
    {
        // Both debug notifications are dropped before asking, so the Info entries of the answer
        // are numbered again from 0 and no stale settings remain.
        removeNotification("DeviceControllerDebugSettingsStateInfoNotification");
        removeNotification("DeviceControllerDebugSettingsStateListChangedNotification");
        return sendAckCommand("CommonDebug.DebugSettings.GetAll");
    }

    public boolean userRequesstSetDebugSettings(short id, String value)
    {
        return sendAckCommand("CommonDebug.DebugSettings.Set", id, value);
    }

    /**
     * The device's firmware version, as it reported it ("3.1.0"), or null before it did; the
     * commands a device knows depend on it.
     */
    public String getARCommandsVersion()
    {
        // Reads through a copy of the whole dictionary. The key is the notification name plus
        // SoftwareKey, formed from the argument software.
        Bundle version = getNotificationDictionary().getBundle("DeviceControllerSettingsStateProductVersionChangedNotification");
        return (version != null) ? version.getString("DeviceControllerSettingsStateProductVersionChangedNotificationSoftwareKey") : null;
    }
}
