/*
 * Relays a mini drone's state reports to Android local broadcasts, and builds and sends the
 * drone's outgoing piloting, animation, media, settings, GPS and configuration commands. Once this
 * object is registered as the listener for seventeen state commands, each update is packed into a
 * Bundle. All but the picture-event update are also stored in the inherited notificationDictionary
 * and announced through a generic DeviceControllerNotificationDictionaryChanged broadcast. Every
 * update is then broadcast again on its own Intent, taken from a cache that initialize must fill
 * before any update arrives. Each outgoing command fills a fresh ARCommand, passes it to the
 * inherited sendData only if it was built, and returns whether it went out.
 */
package com.renrinix.controller.devicecontrollers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_GENERATOR_ERROR_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_MINIDRONE_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_MINIDRONE_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_MINIDRONE_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_ERROR_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_MINIDRONE_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_MINIDRONE_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCommand;
import com.renrinix.arsdk.arcommands.ARCommandMiniDroneFloodControlStateFloodControlChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandMiniDroneMediaRecordEventPictureEventChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandMiniDroneMediaRecordStatePictureStateChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandMiniDroneMediaRecordStatePictureStateChangedV2Listener;
import com.renrinix.arsdk.arcommands.ARCommandMiniDronePilotingSettingsStateMaxAltitudeChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandMiniDronePilotingSettingsStateMaxTiltChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandMiniDronePilotingStateAlertStateChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandMiniDronePilotingStateAutoTakeOffModeChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandMiniDronePilotingStateFlatTrimChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandMiniDronePilotingStateFlyingStateChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandMiniDroneSettingsStateCutOutModeChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandMiniDroneSettingsStateProductInertialVersionChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandMiniDroneSettingsStateProductMotorsVersionChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandMiniDroneSpeedSettingsStateMaxHorizontalSpeedChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandMiniDroneSpeedSettingsStateMaxRotationSpeedChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandMiniDroneSpeedSettingsStateMaxVerticalSpeedChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandMiniDroneSpeedSettingsStateWheelsChangedListener;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.arnetwork.ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM;
import com.renrinix.arsdk.arsal.ARSALPrint;

import java.util.HashMap;

/**
 * Abstract layer that subclasses extend with the controller loop, start and stop. This layer keeps
 * one piece of state of its own, the intent cache. The constants below are the public contract
 * with receivers: each notification name is an Intent action, and each key names one extra in that
 * notification's Bundle. The handlers write string literals that equal these constants, so a
 * renamed constant must be renamed in the handler literals and cache entries too, or receivers
 * will stop matching.
 */
public abstract class MiniDroneDeviceControllerAndLibARCommands
        extends DeviceController
        implements ARCommandMiniDronePilotingStateFlatTrimChangedListener, ARCommandMiniDronePilotingStateFlyingStateChangedListener, ARCommandMiniDronePilotingStateAlertStateChangedListener, ARCommandMiniDronePilotingStateAutoTakeOffModeChangedListener, ARCommandMiniDroneMediaRecordStatePictureStateChangedListener, ARCommandMiniDroneMediaRecordStatePictureStateChangedV2Listener, ARCommandMiniDroneMediaRecordEventPictureEventChangedListener, ARCommandMiniDronePilotingSettingsStateMaxAltitudeChangedListener, ARCommandMiniDronePilotingSettingsStateMaxTiltChangedListener, ARCommandMiniDroneSpeedSettingsStateMaxVerticalSpeedChangedListener, ARCommandMiniDroneSpeedSettingsStateMaxRotationSpeedChangedListener, ARCommandMiniDroneSpeedSettingsStateWheelsChangedListener, ARCommandMiniDroneSpeedSettingsStateMaxHorizontalSpeedChangedListener, ARCommandMiniDroneSettingsStateProductMotorsVersionChangedListener, ARCommandMiniDroneSettingsStateProductInertialVersionChangedListener, ARCommandMiniDroneSettingsStateCutOutModeChangedListener, ARCommandMiniDroneFloodControlStateFloodControlChangedListener {
    /**
     * Log tag passed to ARSALPrint.e by every error path here: a bad enum from the device, or a
     * command that could not be built or sent.
     */
    private static final String MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG = "MiniDroneDeviceControllerAndLibARCommands";
    /**
     * The picture-state notification carries two byte extras, the state and the mass storage id,
     * stored exactly as the device sent them.
     */
    public static final String MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotification = "MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotification";
    public static final String MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotificationStateKey = "MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotificationStateKey";
    public static final String MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotificationMassStorageIdKey = "MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotificationMassStorageIdKey";
    /**
     * The V2 picture-state notification carries int extras rather than bytes, because its state
     * and error arrive as enums and are flattened with getValue before they go into the Bundle.
     */
    public static final String MiniDroneDeviceControllerMediaRecordStatePictureStateChangedV2Notification = "MiniDroneDeviceControllerMediaRecordStatePictureStateChangedV2Notification";
    public static final String MiniDroneDeviceControllerMediaRecordStatePictureStateChangedV2NotificationStateKey = "MiniDroneDeviceControllerMediaRecordStatePictureStateChangedV2NotificationStateKey";
    public static final String MiniDroneDeviceControllerMediaRecordStatePictureStateChangedV2NotificationErrorKey = "MiniDroneDeviceControllerMediaRecordStatePictureStateChangedV2NotificationErrorKey";
    public static final String MiniDroneDeviceControllerMediaRecordEventPictureEventChangedNotification = "MiniDroneDeviceControllerMediaRecordEventPictureEventChangedNotification";
    public static final String MiniDroneDeviceControllerMediaRecordEventPictureEventChangedNotificationEventKey = "MiniDroneDeviceControllerMediaRecordEventPictureEventChangedNotificationEventKey";
    public static final String MiniDroneDeviceControllerMediaRecordEventPictureEventChangedNotificationErrorKey = "MiniDroneDeviceControllerMediaRecordEventPictureEventChangedNotificationErrorKey";
    /**
     * Each of the max altitude, max tilt and three speed-setting notifications carries three float
     * extras, current, min and max, copied unchanged from the device. Nothing here checks that
     * current lies between min and max.
     */
    public static final String MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotification = "MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotification";
    public static final String MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotificationCurrentKey = "MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotificationCurrentKey";
    public static final String MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotificationMinKey = "MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotificationMinKey";
    public static final String MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotificationMaxKey = "MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotificationMaxKey";
    public static final String MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotification = "MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotification";
    public static final String MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotificationCurrentKey = "MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotificationCurrentKey";
    public static final String MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotificationMinKey = "MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotificationMinKey";
    public static final String MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotificationMaxKey = "MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotificationMaxKey";
    public static final String MiniDroneDeviceControllerPilotingStateAlertStateChangedNotification = "MiniDroneDeviceControllerPilotingStateAlertStateChangedNotification";
    public static final String MiniDroneDeviceControllerPilotingStateAlertStateChangedNotificationStateKey = "MiniDroneDeviceControllerPilotingStateAlertStateChangedNotificationStateKey";
    public static final String MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotification = "MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotification";
    public static final String MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotificationCurrentKey = "MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotificationCurrentKey";
    public static final String MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotificationMinKey = "MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotificationMinKey";
    public static final String MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotificationMaxKey = "MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotificationMaxKey";
    public static final String MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotification = "MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotification";
    public static final String MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotificationCurrentKey = "MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotificationCurrentKey";
    public static final String MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotificationMinKey = "MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotificationMinKey";
    public static final String MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotificationMaxKey = "MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotificationMaxKey";
    public static final String MiniDroneDeviceControllerSpeedSettingsStateWheelsChangedNotification = "MiniDroneDeviceControllerSpeedSettingsStateWheelsChangedNotification";
    public static final String MiniDroneDeviceControllerSpeedSettingsStateWheelsChangedNotificationPresentKey = "MiniDroneDeviceControllerSpeedSettingsStateWheelsChangedNotificationPresentKey";
    public static final String MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotification = "MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotification";
    public static final String MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotificationCurrentKey = "MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotificationCurrentKey";
    public static final String MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotificationMinKey = "MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotificationMinKey";
    public static final String MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotificationMaxKey = "MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotificationMaxKey";
    public static final String MiniDroneDeviceControllerSettingsStateProductMotorsVersionChangedNotification = "MiniDroneDeviceControllerSettingsStateProductMotorsVersionChangedNotification";
    public static final String MiniDroneDeviceControllerSettingsStateProductMotorsVersionChangedNotificationMotorKey = "MiniDroneDeviceControllerSettingsStateProductMotorsVersionChangedNotificationMotorKey";
    public static final String MiniDroneDeviceControllerSettingsStateProductMotorsVersionChangedNotificationTypeKey = "MiniDroneDeviceControllerSettingsStateProductMotorsVersionChangedNotificationTypeKey";
    public static final String MiniDroneDeviceControllerSettingsStateProductMotorsVersionChangedNotificationSoftwareKey = "MiniDroneDeviceControllerSettingsStateProductMotorsVersionChangedNotificationSoftwareKey";
    public static final String MiniDroneDeviceControllerSettingsStateProductMotorsVersionChangedNotificationHardwareKey = "MiniDroneDeviceControllerSettingsStateProductMotorsVersionChangedNotificationHardwareKey";
    public static final String MiniDroneDeviceControllerSettingsStateProductInertialVersionChangedNotification = "MiniDroneDeviceControllerSettingsStateProductInertialVersionChangedNotification";
    public static final String MiniDroneDeviceControllerSettingsStateProductInertialVersionChangedNotificationSoftwareKey = "MiniDroneDeviceControllerSettingsStateProductInertialVersionChangedNotificationSoftwareKey";
    public static final String MiniDroneDeviceControllerSettingsStateProductInertialVersionChangedNotificationHardwareKey = "MiniDroneDeviceControllerSettingsStateProductInertialVersionChangedNotificationHardwareKey";
    public static final String MiniDroneDeviceControllerSettingsStateCutOutModeChangedNotification = "MiniDroneDeviceControllerSettingsStateCutOutModeChangedNotification";
    public static final String MiniDroneDeviceControllerSettingsStateCutOutModeChangedNotificationEnableKey = "MiniDroneDeviceControllerSettingsStateCutOutModeChangedNotificationEnableKey";
    /**
     * The flat-trim notification has no key constants because its handler adds no extras.
     * Receivers get only the action and an empty Bundle in the dictionary.
     */
    public static final String MiniDroneDeviceControllerPilotingStateFlatTrimChangedNotification = "MiniDroneDeviceControllerPilotingStateFlatTrimChangedNotification";
    public static final String MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotification = "MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotification";
    public static final String MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotificationStateKey = "MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotificationStateKey";
    public static final String MiniDroneDeviceControllerPilotingStateAutoTakeOffModeChangedNotification = "MiniDroneDeviceControllerPilotingStateAutoTakeOffModeChangedNotification";
    public static final String MiniDroneDeviceControllerPilotingStateAutoTakeOffModeChangedNotificationStateKey = "MiniDroneDeviceControllerPilotingStateAutoTakeOffModeChangedNotificationStateKey";
    /**
     * The flood-control delay is stored as a short extra, so receivers must read it with getShort.
     * Reading it with getInt would not find the stored value.
     */
    public static final String MiniDroneDeviceControllerFloodControlStateFloodControlChangedNotification = "MiniDroneDeviceControllerFloodControlStateFloodControlChangedNotification";
    public static final String MiniDroneDeviceControllerFloodControlStateFloodControlChangedNotificationDelayKey = "MiniDroneDeviceControllerFloodControlStateFloodControlChangedNotificationDelayKey";
    /**
     * Maps each notification name to one Intent whose action is that same name, so handlers reuse
     * one object per notification instead of allocating one per update. It stays null until
     * initialize runs, and any handler or lookup reached before that throws a
     * NullPointerException.
     */
    private HashMap<String, Intent> miniDroneDeviceControllerAndLibARCommandsIntentCache;

    /**
     * Subclasses supply the periodic controller work, presumably driven by the interval given to
     * setConfigurations. This layer only declares it abstract again.
     */
    @Override
    public abstract void controllerLoop();

    /**
     * Left to subclasses. Nothing in this layer starts a connection or registers listeners from
     * here.
     */
    @Override
    public abstract void start();

    /**
     * Left to subclasses, which decide when listeners are unregistered and resources released.
     */
    @Override
    public abstract void stop();

    /**
     * Builds the intent cache and then lets the superclass initialize, all under the isInitialized
     * guard. A second call therefore neither rebuilds the cache nor runs super.initialize again.
     */
    @Override
    protected void initialize() {
        if (!isInitialized()) {
            // The cache is filled before super.initialize runs, so it already exists for any later
            // step that reaches an update handler or
            // getMiniDroneDeviceControllerAndLibARCommandsIntent.
            initMiniDroneDeviceControllerAndLibARCommandsIntents();
            super.initialize();
        }
    }

    /**
     * Only delegates to the superclass. Nothing mini-drone specific is configured here; it is
     * overridden so subclasses see the same signature at this level.
     */
    @Override
    protected void setConfigurations(ARNetworkConfig netConfig, ARDiscoveryDeviceService service, double interval, Class<? extends DeviceController> dcBridgeClass) {
        super.setConfigurations(netConfig, service, interval, dcBridgeClass);
    }

    /**
     * Registers this object for each of the seventeen state commands it implements, after the
     * superclass has registered its own listeners.
     */
    @Override
    protected void registerARCommandsListener() {
        super.registerARCommandsListener();
        // The setters are called on the ARCommand class, not on a command instance, so this
        // registration is not tied to any one decoded command. The handlers below will run for
        // whatever updates ARCommand later dispatches.
        ARCommand.setMiniDronePilotingStateFlatTrimChangedListener(this);
        ARCommand.setMiniDronePilotingStateFlyingStateChangedListener(this);
        ARCommand.setMiniDronePilotingStateAlertStateChangedListener(this);
        ARCommand.setMiniDronePilotingStateAutoTakeOffModeChangedListener(this);
        ARCommand.setMiniDroneMediaRecordStatePictureStateChangedListener(this);
        ARCommand.setMiniDroneMediaRecordStatePictureStateChangedV2Listener(this);
        ARCommand.setMiniDroneMediaRecordEventPictureEventChangedListener(this);
        ARCommand.setMiniDronePilotingSettingsStateMaxAltitudeChangedListener(this);
        ARCommand.setMiniDronePilotingSettingsStateMaxTiltChangedListener(this);
        ARCommand.setMiniDroneSpeedSettingsStateMaxVerticalSpeedChangedListener(this);
        ARCommand.setMiniDroneSpeedSettingsStateMaxRotationSpeedChangedListener(this);
        ARCommand.setMiniDroneSpeedSettingsStateWheelsChangedListener(this);
        ARCommand.setMiniDroneSpeedSettingsStateMaxHorizontalSpeedChangedListener(this);
        ARCommand.setMiniDroneSettingsStateProductMotorsVersionChangedListener(this);
        ARCommand.setMiniDroneSettingsStateProductInertialVersionChangedListener(this);
        ARCommand.setMiniDroneSettingsStateCutOutModeChangedListener(this);
        ARCommand.setMiniDroneFloodControlStateFloodControlChangedListener(this);
    }

    /**
     * Mirror of registerARCommandsListener. It clears the same seventeen listeners the
     * registration set, so after this call none of this layer's update handlers should be invoked.
     */
    @Override
    protected void unregisterARCommandsListener() {
        super.unregisterARCommandsListener();
        // Passing null replaces this object as the listener. Clearing only some of these slots
        // would leave the others still calling into a stopped controller.
        ARCommand.setMiniDronePilotingStateFlatTrimChangedListener(null);
        ARCommand.setMiniDronePilotingStateFlyingStateChangedListener(null);
        ARCommand.setMiniDronePilotingStateAlertStateChangedListener(null);
        ARCommand.setMiniDronePilotingStateAutoTakeOffModeChangedListener(null);
        ARCommand.setMiniDroneMediaRecordStatePictureStateChangedListener(null);
        ARCommand.setMiniDroneMediaRecordStatePictureStateChangedV2Listener(null);
        ARCommand.setMiniDroneMediaRecordEventPictureEventChangedListener(null);
        ARCommand.setMiniDronePilotingSettingsStateMaxAltitudeChangedListener(null);
        ARCommand.setMiniDronePilotingSettingsStateMaxTiltChangedListener(null);
        ARCommand.setMiniDroneSpeedSettingsStateMaxVerticalSpeedChangedListener(null);
        ARCommand.setMiniDroneSpeedSettingsStateMaxRotationSpeedChangedListener(null);
        ARCommand.setMiniDroneSpeedSettingsStateWheelsChangedListener(null);
        ARCommand.setMiniDroneSpeedSettingsStateMaxHorizontalSpeedChangedListener(null);
        ARCommand.setMiniDroneSettingsStateProductMotorsVersionChangedListener(null);
        ARCommand.setMiniDroneSettingsStateProductInertialVersionChangedListener(null);
        ARCommand.setMiniDroneSettingsStateCutOutModeChangedListener(null);
        ARCommand.setMiniDroneFloodControlStateFloodControlChangedListener(null);
    }

    /**
     * Creates one reusable Intent per update handler, seventeen in all. Each key equals the
     * Intent's action, which also equals the public notification constant of the same name.
     */
    private void initMiniDroneDeviceControllerAndLibARCommandsIntents() {
        // An initial capacity of 17 makes HashMap round the table up to 32 buckets, with a resize
        // threshold of 32 × 0.75 = 24. So the 17 entries below fit without a rehash.
        this.miniDroneDeviceControllerAndLibARCommandsIntentCache = new HashMap<>(17);
        // A key added here must match the literal its handler passes to get. A mismatch returns
        // null, and the handler's putExtras or sendBroadcast would then fail.
        this.miniDroneDeviceControllerAndLibARCommandsIntentCache.put("MiniDroneDeviceControllerPilotingStateFlatTrimChangedNotification", new Intent("MiniDroneDeviceControllerPilotingStateFlatTrimChangedNotification"));
        this.miniDroneDeviceControllerAndLibARCommandsIntentCache.put("MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotification", new Intent("MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotification"));
        this.miniDroneDeviceControllerAndLibARCommandsIntentCache.put("MiniDroneDeviceControllerPilotingStateAlertStateChangedNotification", new Intent("MiniDroneDeviceControllerPilotingStateAlertStateChangedNotification"));
        this.miniDroneDeviceControllerAndLibARCommandsIntentCache.put("MiniDroneDeviceControllerPilotingStateAutoTakeOffModeChangedNotification", new Intent("MiniDroneDeviceControllerPilotingStateAutoTakeOffModeChangedNotification"));
        this.miniDroneDeviceControllerAndLibARCommandsIntentCache.put("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotification", new Intent("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotification"));
        this.miniDroneDeviceControllerAndLibARCommandsIntentCache.put("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedV2Notification", new Intent("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedV2Notification"));
        this.miniDroneDeviceControllerAndLibARCommandsIntentCache.put("MiniDroneDeviceControllerMediaRecordEventPictureEventChangedNotification", new Intent("MiniDroneDeviceControllerMediaRecordEventPictureEventChangedNotification"));
        this.miniDroneDeviceControllerAndLibARCommandsIntentCache.put("MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotification", new Intent("MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotification"));
        this.miniDroneDeviceControllerAndLibARCommandsIntentCache.put("MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotification", new Intent("MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotification"));
        this.miniDroneDeviceControllerAndLibARCommandsIntentCache.put("MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotification", new Intent("MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotification"));
        this.miniDroneDeviceControllerAndLibARCommandsIntentCache.put("MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotification", new Intent("MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotification"));
        this.miniDroneDeviceControllerAndLibARCommandsIntentCache.put("MiniDroneDeviceControllerSpeedSettingsStateWheelsChangedNotification", new Intent("MiniDroneDeviceControllerSpeedSettingsStateWheelsChangedNotification"));
        this.miniDroneDeviceControllerAndLibARCommandsIntentCache.put("MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotification", new Intent("MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotification"));
        this.miniDroneDeviceControllerAndLibARCommandsIntentCache.put("MiniDroneDeviceControllerSettingsStateProductMotorsVersionChangedNotification", new Intent("MiniDroneDeviceControllerSettingsStateProductMotorsVersionChangedNotification"));
        this.miniDroneDeviceControllerAndLibARCommandsIntentCache.put("MiniDroneDeviceControllerSettingsStateProductInertialVersionChangedNotification", new Intent("MiniDroneDeviceControllerSettingsStateProductInertialVersionChangedNotification"));
        this.miniDroneDeviceControllerAndLibARCommandsIntentCache.put("MiniDroneDeviceControllerSettingsStateCutOutModeChangedNotification", new Intent("MiniDroneDeviceControllerSettingsStateCutOutModeChangedNotification"));
        this.miniDroneDeviceControllerAndLibARCommandsIntentCache.put("MiniDroneDeviceControllerFloodControlStateFloodControlChangedNotification", new Intent("MiniDroneDeviceControllerFloodControlStateFloodControlChangedNotification"));
    }

    /**
     * Lets subclasses reach a cached Intent by notification name. It returns null for an unknown
     * name and throws if initialize has not yet run. The returned object is the shared instance
     * the handlers mutate, so extras added by a caller will also ride along on later broadcasts.
     */
    protected Intent getMiniDroneDeviceControllerAndLibARCommandsIntent(String tag) {
        return this.miniDroneDeviceControllerAndLibARCommandsIntentCache.get(tag);
    }

    /**
     * Handles flat-trim reports, which carry no data. An empty Bundle is stored and announced like
     * any other update, then the cached Intent is broadcast with no extras added here. Receivers
     * can only learn that the event happened.
     */
    public synchronized void onMiniDronePilotingStateFlatTrimChangedUpdate() {
        Bundle updateDictionary = new Bundle();
        Bundle notificationBundle = new Bundle();
        // The same Bundle object goes into both the one-off update dictionary and the long-lived
        // notificationDictionary. Receivers of the dictionary broadcast therefore see exactly what
        // was stored.
        updateDictionary.putBundle("MiniDroneDeviceControllerPilotingStateFlatTrimChangedNotification", notificationBundle);
        // Storing under the notification name overwrites the previous report. The dictionary keeps
        // only the latest value per notification, with no history.
        this.notificationDictionary.putBundle("MiniDroneDeviceControllerPilotingStateFlatTrimChangedNotification", notificationBundle);
        // A fresh Intent is built for the dictionary-changed broadcast on each call, because its
        // extras differ from one notification to the next. The per-notification Intents are reused
        // instead.
        Intent intentDicChanged = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentDicChanged.putExtras(updateDictionary);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentDicChanged);
        // The dictionary broadcast goes out before the specific one. A receiver of the specific
        // notification can therefore expect notificationDictionary to already hold the new value.
        Intent intent = this.miniDroneDeviceControllerAndLibARCommandsIntentCache.get("MiniDroneDeviceControllerPilotingStateFlatTrimChangedNotification");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Converts the device's flying-state enum to its int value and publishes it. A null enum,
     * which the log message treats as a bad value, is replaced by the value of the enum's MAX
     * member, so receivers should treat that value as unknown. The update is still stored and
     * broadcast after the error is logged.
     */
    public synchronized void onMiniDronePilotingStateFlyingStateChangedUpdate(ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM state) {
        Bundle updateDictionary = new Bundle();
        Bundle notificationBundle = new Bundle();
        // For example, a null state stores STATE_MAX.getValue() under the state key. Stopping here
        // instead would leave notificationDictionary holding the previous flying state as if it
        // were current.
        notificationBundle.putInt("MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotificationStateKey", state != null ? state.getValue() : ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_MINIDRONE_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX.getValue());
        if (state == null) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `state` in FlyingStateChanged command from the device.");
        }
        updateDictionary.putBundle("MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotification", notificationBundle);
        this.notificationDictionary.putBundle("MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotification", notificationBundle);
        Intent intentDicChanged = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentDicChanged.putExtras(updateDictionary);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentDicChanged);
        Intent intent = this.miniDroneDeviceControllerAndLibARCommandsIntentCache.get("MiniDroneDeviceControllerPilotingStateFlyingStateChangedNotification");
        // putExtras merges into the cached Intent, which already holds the previous call's extras.
        // Every call writes the same key, so the old state is overwritten rather than left stale.
        // Because the method is synchronized, two updates cannot interleave their extras on this
        // shared Intent.
        intent.putExtras(notificationBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Same flow as the flying-state handler, for alert states. A null enum falls back to
     * ALERTSTATECHANGED_STATE_MAX's value and logs an error, and the update is still stored and
     * broadcast so receivers always get a value under the state key.
     */
    public synchronized void onMiniDronePilotingStateAlertStateChangedUpdate(ARCOMMANDS_MINIDRONE_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM state) {
        Bundle updateDictionary = new Bundle();
        Bundle notificationBundle = new Bundle();
        notificationBundle.putInt("MiniDroneDeviceControllerPilotingStateAlertStateChangedNotificationStateKey", state != null ? state.getValue() : ARCOMMANDS_MINIDRONE_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.ARCOMMANDS_MINIDRONE_PILOTINGSTATE_ALERTSTATECHANGED_STATE_MAX.getValue());
        if (state == null) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `state` in AlertStateChanged command from the device.");
        }
        updateDictionary.putBundle("MiniDroneDeviceControllerPilotingStateAlertStateChangedNotification", notificationBundle);
        this.notificationDictionary.putBundle("MiniDroneDeviceControllerPilotingStateAlertStateChangedNotification", notificationBundle);
        Intent intentDicChanged = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentDicChanged.putExtras(updateDictionary);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentDicChanged);
        Intent intent = this.miniDroneDeviceControllerAndLibARCommandsIntentCache.get("MiniDroneDeviceControllerPilotingStateAlertStateChangedNotification");
        intent.putExtras(notificationBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Publishes the auto take-off mode as a raw byte, with no enum conversion or range check. Any
     * byte from -128 to 127 is stored and broadcast unchanged, so receivers decide how to read it.
     */
    public synchronized void onMiniDronePilotingStateAutoTakeOffModeChangedUpdate(byte state) {
        Bundle updateDictionary = new Bundle();
        Bundle notificationBundle = new Bundle();
        notificationBundle.putByte("MiniDroneDeviceControllerPilotingStateAutoTakeOffModeChangedNotificationStateKey", state);
        updateDictionary.putBundle("MiniDroneDeviceControllerPilotingStateAutoTakeOffModeChangedNotification", notificationBundle);
        this.notificationDictionary.putBundle("MiniDroneDeviceControllerPilotingStateAutoTakeOffModeChangedNotification", notificationBundle);
        Intent intentDicChanged = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentDicChanged.putExtras(updateDictionary);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentDicChanged);
        Intent intent = this.miniDroneDeviceControllerAndLibARCommandsIntentCache.get("MiniDroneDeviceControllerPilotingStateAutoTakeOffModeChangedNotification");
        intent.putExtras(notificationBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Older picture-state report. Both the state and the mass storage id are raw bytes, copied
     * into the Bundle without validation and read back with getByte.
     */
    public synchronized void onMiniDroneMediaRecordStatePictureStateChangedUpdate(byte state, byte mass_storage_id) {
        Bundle updateDictionary = new Bundle();
        Bundle notificationBundle = new Bundle();
        notificationBundle.putByte("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotificationStateKey", state);
        notificationBundle.putByte("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotificationMassStorageIdKey", mass_storage_id);
        updateDictionary.putBundle("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotification", notificationBundle);
        this.notificationDictionary.putBundle("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotification", notificationBundle);
        Intent intentDicChanged = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentDicChanged.putExtras(updateDictionary);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentDicChanged);
        Intent intent = this.miniDroneDeviceControllerAndLibARCommandsIntentCache.get("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotification");
        intent.putExtras(notificationBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Newer picture-state report with two enums. Each one is checked separately, so a null state
     * and a valid error yields the MAX state value alongside the real error value, with one log
     * line for the bad argument.
     */
    public synchronized void onMiniDroneMediaRecordStatePictureStateChangedV2Update(ARCOMMANDS_MINIDRONE_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM state, ARCOMMANDS_MINIDRONE_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_ERROR_ENUM error) {
        Bundle updateDictionary = new Bundle();
        Bundle notificationBundle = new Bundle();
        notificationBundle.putInt("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedV2NotificationStateKey", state != null ? state.getValue() : ARCOMMANDS_MINIDRONE_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM.ARCOMMANDS_MINIDRONE_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_MAX.getValue());
        if (state == null) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `state` in PictureStateChangedV2 command from the device.");
        }
        // The error falls back to PICTURESTATECHANGEDV2_ERROR_MAX, the error enum's own MAX
        // member. Using the state enum's MAX here would put a value from the wrong range under the
        // error key.
        notificationBundle.putInt("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedV2NotificationErrorKey", error != null ? error.getValue() : ARCOMMANDS_MINIDRONE_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_ERROR_ENUM.ARCOMMANDS_MINIDRONE_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_ERROR_MAX.getValue());
        if (error == null) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `error` in PictureStateChangedV2 command from the device.");
        }
        updateDictionary.putBundle("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedV2Notification", notificationBundle);
        this.notificationDictionary.putBundle("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedV2Notification", notificationBundle);
        Intent intentDicChanged = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentDicChanged.putExtras(updateDictionary);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentDicChanged);
        Intent intent = this.miniDroneDeviceControllerAndLibARCommandsIntentCache.get("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedV2Notification");
        intent.putExtras(notificationBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Picture events are broadcast only on their own Intent. Unlike every other handler, this one
     * neither stores the Bundle in notificationDictionary nor sends a dictionary-changed
     * broadcast, so the last event cannot be read back from the dictionary later. Null enums fall
     * back to their MAX values, as in the other handlers.
     */
    public synchronized void onMiniDroneMediaRecordEventPictureEventChangedUpdate(ARCOMMANDS_MINIDRONE_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM event, ARCOMMANDS_MINIDRONE_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM error) {
        Bundle notificationBundle = new Bundle();
        notificationBundle.putInt("MiniDroneDeviceControllerMediaRecordEventPictureEventChangedNotificationEventKey", event != null ? event.getValue() : ARCOMMANDS_MINIDRONE_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM.ARCOMMANDS_MINIDRONE_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_MAX.getValue());
        if (event == null) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `event` in PictureEventChanged command from the device.");
        }
        notificationBundle.putInt("MiniDroneDeviceControllerMediaRecordEventPictureEventChangedNotificationErrorKey", error != null ? error.getValue() : ARCOMMANDS_MINIDRONE_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM.ARCOMMANDS_MINIDRONE_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_MAX.getValue());
        if (error == null) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `error` in PictureEventChanged command from the device.");
        }
        // Each call writes both the event key and the error key, so the extras on this reused
        // Intent always describe the latest event only.
        Intent intent = this.miniDroneDeviceControllerAndLibARCommandsIntentCache.get("MiniDroneDeviceControllerMediaRecordEventPictureEventChangedNotification");
        intent.putExtras(notificationBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Publishes the max altitude setting with its current value and allowed bounds as three floats
     * under separate keys. A receiver needs all three from the same Bundle to show a consistent
     * range.
     */
    public synchronized void onMiniDronePilotingSettingsStateMaxAltitudeChangedUpdate(float current, float min, float max) {
        Bundle updateDictionary = new Bundle();
        Bundle notificationBundle = new Bundle();
        notificationBundle.putFloat("MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotificationCurrentKey", current);
        notificationBundle.putFloat("MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotificationMinKey", min);
        notificationBundle.putFloat("MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotificationMaxKey", max);
        updateDictionary.putBundle("MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotification", notificationBundle);
        this.notificationDictionary.putBundle("MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotification", notificationBundle);
        Intent intentDicChanged = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentDicChanged.putExtras(updateDictionary);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentDicChanged);
        Intent intent = this.miniDroneDeviceControllerAndLibARCommandsIntentCache.get("MiniDroneDeviceControllerPilotingSettingsStateMaxAltitudeChangedNotification");
        intent.putExtras(notificationBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Same three-float pattern as max altitude, for max tilt. All three values are stored as the
     * device reported them; nothing here converts units or clamps.
     */
    public synchronized void onMiniDronePilotingSettingsStateMaxTiltChangedUpdate(float current, float min, float max) {
        Bundle updateDictionary = new Bundle();
        Bundle notificationBundle = new Bundle();
        notificationBundle.putFloat("MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotificationCurrentKey", current);
        notificationBundle.putFloat("MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotificationMinKey", min);
        notificationBundle.putFloat("MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotificationMaxKey", max);
        updateDictionary.putBundle("MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotification", notificationBundle);
        this.notificationDictionary.putBundle("MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotification", notificationBundle);
        Intent intentDicChanged = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentDicChanged.putExtras(updateDictionary);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentDicChanged);
        Intent intent = this.miniDroneDeviceControllerAndLibARCommandsIntentCache.get("MiniDroneDeviceControllerPilotingSettingsStateMaxTiltChangedNotification");
        intent.putExtras(notificationBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Publishes the max vertical speed setting as current, min and max floats. Its notification
     * name differs from the other speed settings only in the VerticalSpeed part, which must match
     * between the literal and the cache key.
     */
    public synchronized void onMiniDroneSpeedSettingsStateMaxVerticalSpeedChangedUpdate(float current, float min, float max) {
        Bundle updateDictionary = new Bundle();
        Bundle notificationBundle = new Bundle();
        notificationBundle.putFloat("MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotificationCurrentKey", current);
        notificationBundle.putFloat("MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotificationMinKey", min);
        notificationBundle.putFloat("MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotificationMaxKey", max);
        updateDictionary.putBundle("MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotification", notificationBundle);
        this.notificationDictionary.putBundle("MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotification", notificationBundle);
        Intent intentDicChanged = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentDicChanged.putExtras(updateDictionary);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentDicChanged);
        Intent intent = this.miniDroneDeviceControllerAndLibARCommandsIntentCache.get("MiniDroneDeviceControllerSpeedSettingsStateMaxVerticalSpeedChangedNotification");
        intent.putExtras(notificationBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Publishes the max rotation speed as current, min and max floats. It follows the same store,
     * announce and rebroadcast order as the other settings handlers.
     */
    public synchronized void onMiniDroneSpeedSettingsStateMaxRotationSpeedChangedUpdate(float current, float min, float max) {
        Bundle updateDictionary = new Bundle();
        Bundle notificationBundle = new Bundle();
        notificationBundle.putFloat("MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotificationCurrentKey", current);
        notificationBundle.putFloat("MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotificationMinKey", min);
        notificationBundle.putFloat("MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotificationMaxKey", max);
        updateDictionary.putBundle("MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotification", notificationBundle);
        this.notificationDictionary.putBundle("MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotification", notificationBundle);
        Intent intentDicChanged = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentDicChanged.putExtras(updateDictionary);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentDicChanged);
        Intent intent = this.miniDroneDeviceControllerAndLibARCommandsIntentCache.get("MiniDroneDeviceControllerSpeedSettingsStateMaxRotationSpeedChangedNotification");
        intent.putExtras(notificationBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Publishes the wheels setting as one raw byte under the present key. No value is treated
     * specially, so zero is broadcast like any other.
     */
    public synchronized void onMiniDroneSpeedSettingsStateWheelsChangedUpdate(byte present) {
        Bundle updateDictionary = new Bundle();
        Bundle notificationBundle = new Bundle();
        notificationBundle.putByte("MiniDroneDeviceControllerSpeedSettingsStateWheelsChangedNotificationPresentKey", present);
        updateDictionary.putBundle("MiniDroneDeviceControllerSpeedSettingsStateWheelsChangedNotification", notificationBundle);
        this.notificationDictionary.putBundle("MiniDroneDeviceControllerSpeedSettingsStateWheelsChangedNotification", notificationBundle);
        Intent intentDicChanged = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentDicChanged.putExtras(updateDictionary);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentDicChanged);
        Intent intent = this.miniDroneDeviceControllerAndLibARCommandsIntentCache.get("MiniDroneDeviceControllerSpeedSettingsStateWheelsChangedNotification");
        intent.putExtras(notificationBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Publishes the max horizontal speed as current, min and max floats, stored in
     * notificationDictionary so a screen opened later can read the last reported range.
     */
    public synchronized void onMiniDroneSpeedSettingsStateMaxHorizontalSpeedChangedUpdate(float current, float min, float max) {
        Bundle updateDictionary = new Bundle();
        Bundle notificationBundle = new Bundle();
        notificationBundle.putFloat("MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotificationCurrentKey", current);
        notificationBundle.putFloat("MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotificationMinKey", min);
        notificationBundle.putFloat("MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotificationMaxKey", max);
        updateDictionary.putBundle("MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotification", notificationBundle);
        this.notificationDictionary.putBundle("MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotification", notificationBundle);
        Intent intentDicChanged = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentDicChanged.putExtras(updateDictionary);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentDicChanged);
        Intent intent = this.miniDroneDeviceControllerAndLibARCommandsIntentCache.get("MiniDroneDeviceControllerSpeedSettingsStateMaxHorizontalSpeedChangedNotification");
        intent.putExtras(notificationBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Publishes one motor's version details: a motor byte plus type, software and hardware
     * strings. Every call overwrites the same dictionary entry whatever the motor byte is, so only
     * the most recently reported motor is kept there. A null string is stored as a null extra.
     */
    public synchronized void onMiniDroneSettingsStateProductMotorsVersionChangedUpdate(byte motor, String type, String software, String hardware) {
        Bundle updateDictionary = new Bundle();
        Bundle notificationBundle = new Bundle();
        notificationBundle.putByte("MiniDroneDeviceControllerSettingsStateProductMotorsVersionChangedNotificationMotorKey", motor);
        notificationBundle.putString("MiniDroneDeviceControllerSettingsStateProductMotorsVersionChangedNotificationTypeKey", type);
        notificationBundle.putString("MiniDroneDeviceControllerSettingsStateProductMotorsVersionChangedNotificationSoftwareKey", software);
        notificationBundle.putString("MiniDroneDeviceControllerSettingsStateProductMotorsVersionChangedNotificationHardwareKey", hardware);
        updateDictionary.putBundle("MiniDroneDeviceControllerSettingsStateProductMotorsVersionChangedNotification", notificationBundle);
        this.notificationDictionary.putBundle("MiniDroneDeviceControllerSettingsStateProductMotorsVersionChangedNotification", notificationBundle);
        Intent intentDicChanged = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentDicChanged.putExtras(updateDictionary);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentDicChanged);
        Intent intent = this.miniDroneDeviceControllerAndLibARCommandsIntentCache.get("MiniDroneDeviceControllerSettingsStateProductMotorsVersionChangedNotification");
        intent.putExtras(notificationBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Publishes the inertial unit's software and hardware version strings. Both are stored as
     * given, and a later report replaces the earlier pair.
     */
    public synchronized void onMiniDroneSettingsStateProductInertialVersionChangedUpdate(String software, String hardware) {
        Bundle updateDictionary = new Bundle();
        Bundle notificationBundle = new Bundle();
        notificationBundle.putString("MiniDroneDeviceControllerSettingsStateProductInertialVersionChangedNotificationSoftwareKey", software);
        notificationBundle.putString("MiniDroneDeviceControllerSettingsStateProductInertialVersionChangedNotificationHardwareKey", hardware);
        updateDictionary.putBundle("MiniDroneDeviceControllerSettingsStateProductInertialVersionChangedNotification", notificationBundle);
        this.notificationDictionary.putBundle("MiniDroneDeviceControllerSettingsStateProductInertialVersionChangedNotification", notificationBundle);
        Intent intentDicChanged = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentDicChanged.putExtras(updateDictionary);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentDicChanged);
        Intent intent = this.miniDroneDeviceControllerAndLibARCommandsIntentCache.get("MiniDroneDeviceControllerSettingsStateProductInertialVersionChangedNotification");
        intent.putExtras(notificationBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Publishes the cut-out mode as a raw byte under the enable key, with no conversion to
     * boolean. Receivers must read it with getByte.
     */
    public synchronized void onMiniDroneSettingsStateCutOutModeChangedUpdate(byte enable) {
        Bundle updateDictionary = new Bundle();
        Bundle notificationBundle = new Bundle();
        notificationBundle.putByte("MiniDroneDeviceControllerSettingsStateCutOutModeChangedNotificationEnableKey", enable);
        updateDictionary.putBundle("MiniDroneDeviceControllerSettingsStateCutOutModeChangedNotification", notificationBundle);
        this.notificationDictionary.putBundle("MiniDroneDeviceControllerSettingsStateCutOutModeChangedNotification", notificationBundle);
        Intent intentDicChanged = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentDicChanged.putExtras(updateDictionary);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentDicChanged);
        Intent intent = this.miniDroneDeviceControllerAndLibARCommandsIntentCache.get("MiniDroneDeviceControllerSettingsStateCutOutModeChangedNotification");
        intent.putExtras(notificationBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Publishes the flood-control delay as a short. The value is neither scaled nor bounded here;
     * the full short range from -32768 to 32767 passes through.
     */
    public synchronized void onMiniDroneFloodControlStateFloodControlChangedUpdate(short delay) {
        Bundle updateDictionary = new Bundle();
        Bundle notificationBundle = new Bundle();
        notificationBundle.putShort("MiniDroneDeviceControllerFloodControlStateFloodControlChangedNotificationDelayKey", delay);
        updateDictionary.putBundle("MiniDroneDeviceControllerFloodControlStateFloodControlChangedNotification", notificationBundle);
        this.notificationDictionary.putBundle("MiniDroneDeviceControllerFloodControlStateFloodControlChangedNotification", notificationBundle);
        Intent intentDicChanged = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentDicChanged.putExtras(updateDictionary);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentDicChanged);
        Intent intent = this.miniDroneDeviceControllerAndLibARCommandsIntentCache.get("MiniDroneDeviceControllerFloodControlStateFloodControlChangedNotification");
        intent.putExtras(notificationBundle);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Sends a flat-trim command with no payload. It returns true only if the command was built and
     * sendData then reported success. Either failure produces the same single log line and a false
     * result, so callers cannot tell a build error from a send error.
     */
    protected boolean MiniDroneDeviceController_SendPilotingFlatTrim(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDronePilotingFlatTrim();
        // sendData is reached only when the generator returns OK. A command that could not be
        // built is never sent.
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            // dispose runs once sendData has returned, after the built command has been handed to
            // the sender.
            cmd.dispose();
        }
        // sentStatus is still false when generation failed, so this one check logs both build and
        // send failures.
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send FlatTrim command.");
        }
        return sentStatus;
    }

    /**
     * Sends a take-off command with no payload. It follows the same build, send, dispose and log
     * pattern as flat trim, and returns the send result to the caller.
     */
    protected boolean MiniDroneDeviceController_SendPilotingTakeOff(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDronePilotingTakeOff();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send TakeOff command.");
        }
        return sentStatus;
    }

    /**
     * Builds one piloting command from flag, roll, pitch, yaw, gaz and timestamp, and sends it
     * through the chosen buffer. The five byte arguments and the int timestamp pass through
     * unchanged: this layer does no clamping or scaling, so each axis is limited only by the byte
     * range -128 to 127. A false return means the command was not built or not sent.
     */
    protected boolean MiniDroneDeviceController_SendPilotingPCMD(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData, byte flag, byte roll, byte pitch, byte yaw, byte gaz, int timestamp) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDronePilotingPCMD(flag, roll, pitch, yaw, gaz, timestamp);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send PCMD command.");
        }
        return sentStatus;
    }

    /**
     * Sends a landing command with no payload. The boolean result reflects both the build and the
     * send step.
     */
    protected boolean MiniDroneDeviceController_SendPilotingLanding(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDronePilotingLanding();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send Landing command.");
        }
        return sentStatus;
    }

    /**
     * Sends an emergency command with no payload, using the same pattern. Retrying or escalating
     * is left to the caller, which gets false and one log line on failure.
     */
    protected boolean MiniDroneDeviceController_SendPilotingEmergency(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDronePilotingEmergency();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send Emergency command.");
        }
        return sentStatus;
    }

    /**
     * Sends the auto take-off mode as a raw byte, the same type the matching state update reports
     * back. No range check is made before the generator sees it.
     */
    protected boolean MiniDroneDeviceController_SendPilotingAutoTakeOffMode(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData, byte state) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDronePilotingAutoTakeOffMode(state);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send AutoTakeOffMode command.");
        }
        return sentStatus;
    }

    /**
     * Sends a flip with the given direction enum. Whether a null or invalid direction is rejected
     * depends on the generator: a non-OK result skips sending and the method returns false.
     */
    protected boolean MiniDroneDeviceController_SendAnimationsFlip(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData, ARCOMMANDS_MINIDRONE_ANIMATIONS_FLIP_DIRECTION_ENUM direction) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDroneAnimationsFlip(direction);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send Flip command.");
        }
        return sentStatus;
    }

    /**
     * Sends a cap animation with a short offset, passed to the generator without bounds checking.
     */
    protected boolean MiniDroneDeviceController_SendAnimationsCap(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData, short offset) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDroneAnimationsCap(offset);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send Cap command.");
        }
        return sentStatus;
    }

    /**
     * Sends the older picture command, which takes a mass storage id byte. The matching state
     * update also reports a mass storage id.
     */
    protected boolean MiniDroneDeviceController_SendMediaRecordPicture(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData, byte mass_storage_id) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDroneMediaRecordPicture(mass_storage_id);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send Picture command.");
        }
        return sentStatus;
    }

    /**
     * Sends the newer picture command, which takes no arguments. Results come back through the V2
     * picture-state and picture-event handlers above.
     */
    protected boolean MiniDroneDeviceController_SendMediaRecordPictureV2(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDroneMediaRecordPictureV2();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send PictureV2 command.");
        }
        return sentStatus;
    }

    /**
     * Requests a new max altitude. The float goes to the drone unchecked, so the min and max from
     * the last max-altitude state update are the range a caller should respect.
     */
    protected boolean MiniDroneDeviceController_SendPilotingSettingsMaxAltitude(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData, float current) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDronePilotingSettingsMaxAltitude(current);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send MaxAltitude command.");
        }
        return sentStatus;
    }

    /**
     * Requests a new max tilt as a float. The drone's answer arrives later through the max-tilt
     * state handler, not through this method's return value, which reports sending only.
     */
    protected boolean MiniDroneDeviceController_SendPilotingSettingsMaxTilt(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData, float current) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDronePilotingSettingsMaxTilt(current);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send MaxTilt command.");
        }
        return sentStatus;
    }

    /**
     * Requests a new max vertical speed as a float, unvalidated here. The drone's current value is
     * reported back through the matching state handler.
     */
    protected boolean MiniDroneDeviceController_SendSpeedSettingsMaxVerticalSpeed(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData, float current) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDroneSpeedSettingsMaxVerticalSpeed(current);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send MaxVerticalSpeed command.");
        }
        return sentStatus;
    }

    /**
     * Requests a new max rotation speed as a float. Like the other settings senders it returns
     * false, with one log line, if the command could not be built or sent.
     */
    protected boolean MiniDroneDeviceController_SendSpeedSettingsMaxRotationSpeed(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData, float current) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDroneSpeedSettingsMaxRotationSpeed(current);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send MaxRotationSpeed command.");
        }
        return sentStatus;
    }

    /**
     * Sends the wheels setting as a raw byte, matching the byte reported by the wheels state
     * handler.
     */
    protected boolean MiniDroneDeviceController_SendSpeedSettingsWheels(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData, byte present) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDroneSpeedSettingsWheels(present);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send Wheels command.");
        }
        return sentStatus;
    }

    /**
     * Requests a new max horizontal speed as a float, passed through unchanged. A false return
     * means the request did not go out at all.
     */
    protected boolean MiniDroneDeviceController_SendSpeedSettingsMaxHorizontalSpeed(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData, float current) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDroneSpeedSettingsMaxHorizontalSpeed(current);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send MaxHorizontalSpeed command.");
        }
        return sentStatus;
    }

    /**
     * Sends the cut-out mode as a raw byte, the same representation used under the enable key in
     * the state update.
     */
    protected boolean MiniDroneDeviceController_SendSettingsCutOutMode(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData, byte enable) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDroneSettingsCutOutMode(enable);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send CutOutMode command.");
        }
        return sentStatus;
    }

    /**
     * Sends a latitude as a double with no range check here. Latitude and longitude go out as two
     * separate commands, each succeeding or failing on its own.
     */
    protected boolean MiniDroneDeviceController_SendGPSControllerLatitudeForRun(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData, double latitude) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDroneGPSControllerLatitudeForRun(latitude);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send ControllerLatitudeForRun command.");
        }
        return sentStatus;
    }

    /**
     * Sends a longitude as a double. It is independent of the latitude sender: either may fail
     * without the other.
     */
    protected boolean MiniDroneDeviceController_SendGPSControllerLongitudeForRun(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData, double longitude) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDroneGPSControllerLongitudeForRun(longitude);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send ControllerLongitudeForRun command.");
        }
        return sentStatus;
    }

    /**
     * Sends a controller type string. A null or unacceptable string shows up only as a non-OK
     * generator result, which skips sending and returns false.
     */
    protected boolean MiniDroneDeviceController_SendConfigurationControllerType(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData, String type) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDroneConfigurationControllerType(type);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send ControllerType command.");
        }
        return sentStatus;
    }

    /**
     * Sends a controller name string, with the same build-then-send pattern and the same handling
     * of a failed build.
     */
    protected boolean MiniDroneDeviceController_SendConfigurationControllerName(int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM retries, NetworkNotificationData customData, String name) {
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = cmd.setMiniDroneConfigurationControllerName(name);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, bufferId, retries, customData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(MINIDRONEDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send ControllerName command.");
        }
        return sentStatus;
    }
}
