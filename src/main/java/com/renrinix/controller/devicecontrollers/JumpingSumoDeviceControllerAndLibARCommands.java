/*
 * Connects a Jumping Sumo device to the rest of an Android app through the ARCommands library. The
 * object registers itself as the handler for 29 device callbacks, turns each reported value into a
 * Bundle and announces it through LocalBroadcastManager. Its protected send methods carry commands
 * the other way. Every callback except the two media event ones stores its entry in the inherited
 * notificationDictionary and broadcasts it twice: once as a one-key update under the action
 * DeviceControllerNotificationDictionaryChanged, and once on a pre-built Intent named after the
 * notification. initialize must run before any callback arrives, because every callback reads the
 * Intent cache that initialize builds. Each send method encodes one command with ARCommand, passes
 * it to the inherited sendData and returns whether both steps succeeded.
 */
package com.renrinix.controller.devicecontrollers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_GENERATOR_ERROR_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPMOTORPROBLEMCHANGED_ERROR_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPTYPECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_JUMP_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGSSTATE_THEMECHANGED_THEME_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_ERROR_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_ERROR_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORD_VIDEOV2_RECORD_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORD_VIDEO_RECORD_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIASTREAMINGSTATE_VIDEOENABLECHANGED_ENABLED_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_NETWORKSTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_NETWORKSTATE_WIFISCANLISTCHANGED_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_NETWORK_WIFISCAN_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_PILOTING_POSTURE_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_PLAYSCRIPTCHANGED_RESULTCODE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_SCRIPTDELETECHANGED_RESULTCODE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_SCRIPTUPLOADCHANGED_RESULTCODE_ENUM;
import com.renrinix.arsdk.arcommands.ARCommand;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoAnimationsStateJumpLoadChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoAnimationsStateJumpMotorProblemChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoAnimationsStateJumpTypeChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoAudioSettingsStateMasterVolumeChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoAudioSettingsStateThemeChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoMediaRecordEventPictureEventChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoMediaRecordEventVideoEventChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoMediaRecordStatePictureStateChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoMediaRecordStatePictureStateChangedV2Listener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoMediaRecordStateVideoStateChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoMediaRecordStateVideoStateChangedV2Listener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoMediaStreamingStateVideoEnableChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoNetworkSettingsStateWifiSelectionChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoNetworkStateAllWifiAuthChannelChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoNetworkStateAllWifiScanChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoNetworkStateLinkQualityChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoNetworkStateWifiAuthChannelListChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoNetworkStateWifiScanListChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoPilotingStateAlertStateChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoPilotingStatePostureChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoPilotingStateSpeedChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoRoadPlanStateAllScriptsMetadataChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoRoadPlanStatePlayScriptChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoRoadPlanStateScriptDeleteChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoRoadPlanStateScriptMetadataListChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoRoadPlanStateScriptUploadChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoSettingsStateProductGPSVersionChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoSpeedSettingsStateOutdoorChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandJumpingSumoVideoSettingsStateAutorecordChangedListener;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.arnetwork.ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM;
import com.renrinix.arsdk.arsal.ARSALPrint;

import java.util.HashMap;

/**
 * The class is abstract because a subclass must supply controllerLoop, start and stop. It
 * implements every listener interface so that the same instance can be passed as this to each
 * ARCommand setter in registerARCommandsListener, and each callback then runs on this object's
 * monitor.
 */
public abstract class JumpingSumoDeviceControllerAndLibARCommands extends DeviceController implements ARCommandJumpingSumoPilotingStatePostureChangedListener, ARCommandJumpingSumoPilotingStateAlertStateChangedListener, ARCommandJumpingSumoPilotingStateSpeedChangedListener, ARCommandJumpingSumoAnimationsStateJumpLoadChangedListener, ARCommandJumpingSumoAnimationsStateJumpTypeChangedListener, ARCommandJumpingSumoAnimationsStateJumpMotorProblemChangedListener, ARCommandJumpingSumoSettingsStateProductGPSVersionChangedListener, ARCommandJumpingSumoMediaRecordStatePictureStateChangedListener, ARCommandJumpingSumoMediaRecordStateVideoStateChangedListener, ARCommandJumpingSumoMediaRecordStatePictureStateChangedV2Listener, ARCommandJumpingSumoMediaRecordStateVideoStateChangedV2Listener, ARCommandJumpingSumoMediaRecordEventPictureEventChangedListener, ARCommandJumpingSumoMediaRecordEventVideoEventChangedListener, ARCommandJumpingSumoNetworkSettingsStateWifiSelectionChangedListener, ARCommandJumpingSumoNetworkStateWifiScanListChangedListener, ARCommandJumpingSumoNetworkStateAllWifiScanChangedListener, ARCommandJumpingSumoNetworkStateWifiAuthChannelListChangedListener, ARCommandJumpingSumoNetworkStateAllWifiAuthChannelChangedListener, ARCommandJumpingSumoNetworkStateLinkQualityChangedListener, ARCommandJumpingSumoAudioSettingsStateMasterVolumeChangedListener, ARCommandJumpingSumoAudioSettingsStateThemeChangedListener, ARCommandJumpingSumoRoadPlanStateScriptMetadataListChangedListener, ARCommandJumpingSumoRoadPlanStateAllScriptsMetadataChangedListener, ARCommandJumpingSumoRoadPlanStateScriptUploadChangedListener, ARCommandJumpingSumoRoadPlanStateScriptDeleteChangedListener, ARCommandJumpingSumoRoadPlanStatePlayScriptChangedListener, ARCommandJumpingSumoSpeedSettingsStateOutdoorChangedListener, ARCommandJumpingSumoMediaStreamingStateVideoEnableChangedListener, ARCommandJumpingSumoVideoSettingsStateAutorecordChangedListener {
    // The constants come in two kinds. A name ending in Notification is both an Intent action and
    // the key of one entry in notificationDictionary. A name ending in Key labels one value inside
    // that entry. Each constant's value is spelled exactly like its name, so the string literals
    // used in initJumpingSumoDeviceControllerAndLibARCommandsIntents find the same cache slots
    // that the callbacks look up through these constants.
    public static final String JumpingSumoDeviceControllerAnimationsStateJumpLoadChangedNotificationStateKey = "JumpingSumoDeviceControllerAnimationsStateJumpLoadChangedNotificationStateKey";
    public static final String JumpingSumoDeviceControllerAnimationsStateJumpLoadChangedNotification = "JumpingSumoDeviceControllerAnimationsStateJumpLoadChangedNotification";
    // The value under this key is written with putInt from the error enum's getValue(). When the
    // device sends no usable error, the value written is the MAX member's value, so receivers
    // should read it with getInt.
    public static final String JumpingSumoDeviceControllerAnimationsStateJumpMotorProblemChangedNotificationErrorKey = "JumpingSumoDeviceControllerAnimationsStateJumpMotorProblemChangedNotificationErrorKey";
    public static final String JumpingSumoDeviceControllerAnimationsStateJumpMotorProblemChangedNotification = "JumpingSumoDeviceControllerAnimationsStateJumpMotorProblemChangedNotification";
    public static final String JumpingSumoDeviceControllerAnimationsStateJumpTypeChangedNotificationStateKey = "JumpingSumoDeviceControllerAnimationsStateJumpTypeChangedNotificationStateKey";
    public static final String JumpingSumoDeviceControllerAnimationsStateJumpTypeChangedNotification = "JumpingSumoDeviceControllerAnimationsStateJumpTypeChangedNotification";
    // The volume arrives as a Java byte and is stored with putByte, so receivers must call
    // getByte. The byte is signed, and any value above 127 on the wire would read as negative
    // unless masked; for example, a byte of -56 masked with 0xFF gives 200.
    public static final String JumpingSumoDeviceControllerAudioSettingsStateMasterVolumeChangedNotificationVolumeKey = "JumpingSumoDeviceControllerAudioSettingsStateMasterVolumeChangedNotificationVolumeKey";
    public static final String JumpingSumoDeviceControllerAudioSettingsStateMasterVolumeChangedNotification = "JumpingSumoDeviceControllerAudioSettingsStateMasterVolumeChangedNotification";
    public static final String JumpingSumoDeviceControllerAudioSettingsStateThemeChangedNotificationThemeKey = "JumpingSumoDeviceControllerAudioSettingsStateThemeChangedNotificationThemeKey";
    public static final String JumpingSumoDeviceControllerAudioSettingsStateThemeChangedNotification = "JumpingSumoDeviceControllerAudioSettingsStateThemeChangedNotification";
    // Picture and video events only have Key constants for the Intent extras. Their callbacks
    // never add an entry to notificationDictionary under the matching Notification name.
    public static final String JumpingSumoDeviceControllerMediaRecordEventPictureEventChangedNotificationErrorKey = "JumpingSumoDeviceControllerMediaRecordEventPictureEventChangedNotificationErrorKey";
    public static final String JumpingSumoDeviceControllerMediaRecordEventPictureEventChangedNotificationEventKey = "JumpingSumoDeviceControllerMediaRecordEventPictureEventChangedNotificationEventKey";
    public static final String JumpingSumoDeviceControllerMediaRecordEventPictureEventChangedNotification = "JumpingSumoDeviceControllerMediaRecordEventPictureEventChangedNotification";
    public static final String JumpingSumoDeviceControllerMediaRecordEventVideoEventChangedNotificationErrorKey = "JumpingSumoDeviceControllerMediaRecordEventVideoEventChangedNotificationErrorKey";
    public static final String JumpingSumoDeviceControllerMediaRecordEventVideoEventChangedNotificationEventKey = "JumpingSumoDeviceControllerMediaRecordEventVideoEventChangedNotificationEventKey";
    public static final String JumpingSumoDeviceControllerMediaRecordEventVideoEventChangedNotification = "JumpingSumoDeviceControllerMediaRecordEventVideoEventChangedNotification";
    // The mass storage id is stored as a byte under this key. The state next to it, in the
    // first-version picture callback, is also a raw byte rather than an enum value, so both must
    // be read with getByte.
    public static final String JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedNotificationMassStorageIdKey = "JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedNotificationMassStorageIdKey";
    public static final String JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedNotificationStateKey = "JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedNotificationStateKey";
    public static final String JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedNotification = "JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedNotification";
    // The log tag evaluates to the simple class name. Every error line this class prints through
    // ARSALPrint.e uses it, so filtering the log on that name collects all the bad-argument and
    // failed-send messages.
    private static final String JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG = JumpingSumoDeviceControllerAndLibARCommands.class.getSimpleName();
    public static final String JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedV2NotificationErrorKey = "JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedV2NotificationErrorKey";
    public static final String JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedV2NotificationStateKey = "JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedV2NotificationStateKey";
    public static final String JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedV2Notification = "JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedV2Notification";
    // In the first-version video callback, the state under the neighbouring StateKey is an int
    // taken from the enum. The mass storage id stored under this key is a byte, so one entry mixes
    // two value types.
    public static final String JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedNotificationMassStorageIdKey = "JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedNotificationMassStorageIdKey";
    public static final String JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedNotificationStateKey = "JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedNotificationStateKey";
    public static final String JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedNotification = "JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedNotification";
    public static final String JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedV2NotificationErrorKey = "JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedV2NotificationErrorKey";
    public static final String JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedV2NotificationStateKey = "JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedV2NotificationStateKey";
    public static final String JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedV2Notification = "JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedV2Notification";
    // The enabled flag for streaming arrives as an enum and is stored as an int. The similarly
    // named autorecord flag further down arrives as a byte and is stored as a byte, so the two
    // need different getters.
    public static final String JumpingSumoDeviceControllerMediaStreamingStateVideoEnableChangedNotificationEnabledKey = "JumpingSumoDeviceControllerMediaStreamingStateVideoEnableChangedNotificationEnabledKey";
    public static final String JumpingSumoDeviceControllerMediaStreamingStateVideoEnableChangedNotification = "JumpingSumoDeviceControllerMediaStreamingStateVideoEnableChangedNotification";
    // The wifi selection entry holds type and band as ints taken from enums, with the MAX value
    // standing in when the device sent nothing usable, and channel as a byte.
    public static final String JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationBandKey = "JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationBandKey";
    public static final String JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationChannelKey = "JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationChannelKey";
    public static final String JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationTypeKey = "JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationTypeKey";
    public static final String JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotification = "JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotification";
    // These All notifications have no Key constants because their callbacks store an empty Bundle
    // and send the cached Intent without adding any extras.
    public static final String JumpingSumoDeviceControllerNetworkStateAllWifiAuthChannelChangedNotification = "JumpingSumoDeviceControllerNetworkStateAllWifiAuthChannelChangedNotification";
    public static final String JumpingSumoDeviceControllerNetworkStateAllWifiScanChangedNotification = "JumpingSumoDeviceControllerNetworkStateAllWifiScanChangedNotification";
    public static final String JumpingSumoDeviceControllerNetworkStateLinkQualityChangedNotificationQualityKey = "JumpingSumoDeviceControllerNetworkStateLinkQualityChangedNotificationQualityKey";
    public static final String JumpingSumoDeviceControllerNetworkStateLinkQualityChangedNotification = "JumpingSumoDeviceControllerNetworkStateLinkQualityChangedNotification";
    // These keys do not appear at the top level of the broadcast. They label fields inside one
    // sub-bundle per band, and those sub-bundles are gathered under the WifiAuthChannelListChanged
    // entry.
    public static final String JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotificationBandKey = "JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotificationBandKey";
    public static final String JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotificationChannelKey = "JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotificationChannelKey";
    public static final String JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotificationInOrOutKey = "JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotificationInOrOutKey";
    public static final String JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotification = "JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotification";
    // As with the auth channel list, these keys label fields inside a sub-bundle. Here each
    // sub-bundle is filed under its ssid text, and all of them sit within the WifiScanListChanged
    // entry.
    public static final String JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotificationBandKey = "JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotificationBandKey";
    public static final String JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotificationChannelKey = "JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotificationChannelKey";
    public static final String JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotificationRssiKey = "JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotificationRssiKey";
    public static final String JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotificationSsidKey = "JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotificationSsidKey";
    public static final String JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotification = "JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotification";
    public static final String JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotificationStateKey = "JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotificationStateKey";
    public static final String JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotification = "JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotification";
    public static final String JumpingSumoDeviceControllerPilotingStatePostureChangedNotificationStateKey = "JumpingSumoDeviceControllerPilotingStatePostureChangedNotificationStateKey";
    public static final String JumpingSumoDeviceControllerPilotingStatePostureChangedNotification = "JumpingSumoDeviceControllerPilotingStatePostureChangedNotification";
    // The speed is stored as a byte and realSpeed as a short, so a receiver must use getByte and
    // getShort. Reading either with getInt returns the default value instead of the number sent.
    public static final String JumpingSumoDeviceControllerPilotingStateSpeedChangedNotificationRealSpeedKey = "JumpingSumoDeviceControllerPilotingStateSpeedChangedNotificationRealSpeedKey";
    public static final String JumpingSumoDeviceControllerPilotingStateSpeedChangedNotificationSpeedKey = "JumpingSumoDeviceControllerPilotingStateSpeedChangedNotificationSpeedKey";
    public static final String JumpingSumoDeviceControllerPilotingStateSpeedChangedNotification = "JumpingSumoDeviceControllerPilotingStateSpeedChangedNotification";
    public static final String JumpingSumoDeviceControllerRoadPlanStateAllScriptsMetadataChangedNotification = "JumpingSumoDeviceControllerRoadPlanStateAllScriptsMetadataChangedNotification";
    public static final String JumpingSumoDeviceControllerRoadPlanStatePlayScriptChangedNotificationResultCodeKey = "JumpingSumoDeviceControllerRoadPlanStatePlayScriptChangedNotificationResultCodeKey";
    public static final String JumpingSumoDeviceControllerRoadPlanStatePlayScriptChangedNotification = "JumpingSumoDeviceControllerRoadPlanStatePlayScriptChangedNotification";
    public static final String JumpingSumoDeviceControllerRoadPlanStateScriptDeleteChangedNotificationResultCodeKey = "JumpingSumoDeviceControllerRoadPlanStateScriptDeleteChangedNotificationResultCodeKey";
    public static final String JumpingSumoDeviceControllerRoadPlanStateScriptDeleteChangedNotification = "JumpingSumoDeviceControllerRoadPlanStateScriptDeleteChangedNotification";
    // Script metadata entries are filed per uuid inside the ScriptMetadataListChanged entry.
    // lastModified is stored as a long, version as a byte, and product, name and uuid as strings.
    public static final String JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotificationLastModifiedKey = "JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotificationLastModifiedKey";
    public static final String JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotificationNameKey = "JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotificationNameKey";
    public static final String JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotificationProductKey = "JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotificationProductKey";
    public static final String JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotificationUuidKey = "JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotificationUuidKey";
    public static final String JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotificationVersionKey = "JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotificationVersionKey";
    public static final String JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotification = "JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotification";
    public static final String JumpingSumoDeviceControllerRoadPlanStateScriptUploadChangedNotificationResultCodeKey = "JumpingSumoDeviceControllerRoadPlanStateScriptUploadChangedNotificationResultCodeKey";
    public static final String JumpingSumoDeviceControllerRoadPlanStateScriptUploadChangedNotification = "JumpingSumoDeviceControllerRoadPlanStateScriptUploadChangedNotification";
    // The software and hardware strings are copied into the entry exactly as received. No null
    // check is made here, unlike the enum arguments elsewhere.
    public static final String JumpingSumoDeviceControllerSettingsStateProductGPSVersionChangedNotificationHardwareKey = "JumpingSumoDeviceControllerSettingsStateProductGPSVersionChangedNotificationHardwareKey";
    public static final String JumpingSumoDeviceControllerSettingsStateProductGPSVersionChangedNotificationSoftwareKey = "JumpingSumoDeviceControllerSettingsStateProductGPSVersionChangedNotificationSoftwareKey";
    public static final String JumpingSumoDeviceControllerSettingsStateProductGPSVersionChangedNotification = "JumpingSumoDeviceControllerSettingsStateProductGPSVersionChangedNotification";
    public static final String JumpingSumoDeviceControllerSpeedSettingsStateOutdoorChangedNotificationOutdoorKey = "JumpingSumoDeviceControllerSpeedSettingsStateOutdoorChangedNotificationOutdoorKey";
    public static final String JumpingSumoDeviceControllerSpeedSettingsStateOutdoorChangedNotification = "JumpingSumoDeviceControllerSpeedSettingsStateOutdoorChangedNotification";
    public static final String JumpingSumoDeviceControllerVideoSettingsStateAutorecordChangedNotificationEnabledKey = "JumpingSumoDeviceControllerVideoSettingsStateAutorecordChangedNotificationEnabledKey";
    public static final String JumpingSumoDeviceControllerVideoSettingsStateAutorecordChangedNotification = "JumpingSumoDeviceControllerVideoSettingsStateAutorecordChangedNotification";
    // The cache maps each notification name to the one Intent that is broadcast for it. It is
    // created by initJumpingSumoDeviceControllerAndLibARCommandsIntents and stays null until
    // initialize runs. Every callback calls get on it and uses the result directly, so a callback
    // that arrives before initialize, or a missing key, ends in a NullPointerException.
    private HashMap<String, Intent> jumpingSumoDeviceControllerAndLibARCommandsIntentCache;

    // Left for subclasses to implement. Nothing in this class calls it.
    public abstract void controllerLoop();

    // Left for subclasses to implement. Nothing in this class calls start or stop, so the order in
    // which they run relative to initialize and listener registration is decided elsewhere.
    public abstract void start();

    public abstract void stop();

    // The isInitialized guard makes repeated calls harmless. A second call neither rebuilds the
    // Intent cache nor runs the parent's initialize again, so the Intent instances handed out
    // earlier stay the ones that are broadcast.
    protected void initialize() {
        if (!isInitialized()) {
            // The cache is filled before the parent's initialize runs. That way it exists by the
            // time that initialization has finished, and any callback triggered afterwards finds
            // its Intent.
            initJumpingSumoDeviceControllerAndLibARCommandsIntents();
            super.initialize();
        }
    }

    // The override adds nothing and hands every argument to the parent unchanged. It is kept only
    // so that the signature is available to subclasses at this level.
    protected void setConfigurations(ARNetworkConfig netConfig, ARDiscoveryDeviceService device, double controllerLoopTimeInterval, Class<? extends DeviceController> periodicDelegateClass) {
        super.setConfigurations(netConfig, device, controllerLoopTimeInterval, periodicDelegateClass);
    }

    // Attaches this object as the handler for each of the 29 Jumping Sumo state commands. The
    // parent's registration runs first, so the common handlers are in place before the
    // product-specific ones.
    protected void registerARCommandsListener() {
        super.registerARCommandsListener();
        // The setters are static methods on ARCommand. Registration is therefore made on the class
        // rather than on a particular command object, and this instance receives the decoded
        // arguments of every matching command.
        ARCommand.setJumpingSumoPilotingStatePostureChangedListener(this);
        ARCommand.setJumpingSumoPilotingStateAlertStateChangedListener(this);
        ARCommand.setJumpingSumoPilotingStateSpeedChangedListener(this);
        ARCommand.setJumpingSumoAnimationsStateJumpLoadChangedListener(this);
        ARCommand.setJumpingSumoAnimationsStateJumpTypeChangedListener(this);
        ARCommand.setJumpingSumoAnimationsStateJumpMotorProblemChangedListener(this);
        ARCommand.setJumpingSumoSettingsStateProductGPSVersionChangedListener(this);
        ARCommand.setJumpingSumoMediaRecordStatePictureStateChangedListener(this);
        ARCommand.setJumpingSumoMediaRecordStateVideoStateChangedListener(this);
        ARCommand.setJumpingSumoMediaRecordStatePictureStateChangedV2Listener(this);
        ARCommand.setJumpingSumoMediaRecordStateVideoStateChangedV2Listener(this);
        ARCommand.setJumpingSumoMediaRecordEventPictureEventChangedListener(this);
        ARCommand.setJumpingSumoMediaRecordEventVideoEventChangedListener(this);
        ARCommand.setJumpingSumoNetworkSettingsStateWifiSelectionChangedListener(this);
        ARCommand.setJumpingSumoNetworkStateWifiScanListChangedListener(this);
        ARCommand.setJumpingSumoNetworkStateAllWifiScanChangedListener(this);
        ARCommand.setJumpingSumoNetworkStateWifiAuthChannelListChangedListener(this);
        ARCommand.setJumpingSumoNetworkStateAllWifiAuthChannelChangedListener(this);
        ARCommand.setJumpingSumoNetworkStateLinkQualityChangedListener(this);
        ARCommand.setJumpingSumoAudioSettingsStateMasterVolumeChangedListener(this);
        ARCommand.setJumpingSumoAudioSettingsStateThemeChangedListener(this);
        ARCommand.setJumpingSumoRoadPlanStateScriptMetadataListChangedListener(this);
        ARCommand.setJumpingSumoRoadPlanStateAllScriptsMetadataChangedListener(this);
        ARCommand.setJumpingSumoRoadPlanStateScriptUploadChangedListener(this);
        ARCommand.setJumpingSumoRoadPlanStateScriptDeleteChangedListener(this);
        ARCommand.setJumpingSumoRoadPlanStatePlayScriptChangedListener(this);
        ARCommand.setJumpingSumoSpeedSettingsStateOutdoorChangedListener(this);
        ARCommand.setJumpingSumoMediaStreamingStateVideoEnableChangedListener(this);
        ARCommand.setJumpingSumoVideoSettingsStateAutorecordChangedListener(this);
    }

    // Reverses registerARCommandsListener for the same 29 commands, calling the parent's version
    // first. After this call, these update methods no longer receive device state through the
    // setters.
    protected void unregisterARCommandsListener() {
        super.unregisterARCommandsListener();
        // Passing null in place of this detaches the handler for that command. Each setter used in
        // registerARCommandsListener has a matching null call here, so the two lists must be
        // edited together when a command is added or removed.
        ARCommand.setJumpingSumoPilotingStatePostureChangedListener(null);
        ARCommand.setJumpingSumoPilotingStateAlertStateChangedListener(null);
        ARCommand.setJumpingSumoPilotingStateSpeedChangedListener(null);
        ARCommand.setJumpingSumoAnimationsStateJumpLoadChangedListener(null);
        ARCommand.setJumpingSumoAnimationsStateJumpTypeChangedListener(null);
        ARCommand.setJumpingSumoAnimationsStateJumpMotorProblemChangedListener(null);
        ARCommand.setJumpingSumoSettingsStateProductGPSVersionChangedListener(null);
        ARCommand.setJumpingSumoMediaRecordStatePictureStateChangedListener(null);
        ARCommand.setJumpingSumoMediaRecordStateVideoStateChangedListener(null);
        ARCommand.setJumpingSumoMediaRecordStatePictureStateChangedV2Listener(null);
        ARCommand.setJumpingSumoMediaRecordStateVideoStateChangedV2Listener(null);
        ARCommand.setJumpingSumoMediaRecordEventPictureEventChangedListener(null);
        ARCommand.setJumpingSumoMediaRecordEventVideoEventChangedListener(null);
        ARCommand.setJumpingSumoNetworkSettingsStateWifiSelectionChangedListener(null);
        ARCommand.setJumpingSumoNetworkStateWifiScanListChangedListener(null);
        ARCommand.setJumpingSumoNetworkStateAllWifiScanChangedListener(null);
        ARCommand.setJumpingSumoNetworkStateWifiAuthChannelListChangedListener(null);
        ARCommand.setJumpingSumoNetworkStateAllWifiAuthChannelChangedListener(null);
        ARCommand.setJumpingSumoNetworkStateLinkQualityChangedListener(null);
        ARCommand.setJumpingSumoAudioSettingsStateMasterVolumeChangedListener(null);
        ARCommand.setJumpingSumoAudioSettingsStateThemeChangedListener(null);
        ARCommand.setJumpingSumoRoadPlanStateScriptMetadataListChangedListener(null);
        ARCommand.setJumpingSumoRoadPlanStateAllScriptsMetadataChangedListener(null);
        ARCommand.setJumpingSumoRoadPlanStateScriptUploadChangedListener(null);
        ARCommand.setJumpingSumoRoadPlanStateScriptDeleteChangedListener(null);
        ARCommand.setJumpingSumoRoadPlanStatePlayScriptChangedListener(null);
        ARCommand.setJumpingSumoSpeedSettingsStateOutdoorChangedListener(null);
        ARCommand.setJumpingSumoMediaStreamingStateVideoEnableChangedListener(null);
        ARCommand.setJumpingSumoVideoSettingsStateAutorecordChangedListener(null);
    }

    // Builds one Intent per broadcast notification, 29 in all, each with an action equal to its
    // map key. The methods below reuse these instances, so extras added by putExtras stay on the
    // same object from one call to the next; new values overwrite old ones under the same key.
    private void initJumpingSumoDeviceControllerAndLibARCommandsIntents() {
        // The initial capacity of 29 equals the number of entries put below. It only sizes the
        // map, so a different number would change memory use but not behaviour.
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache = new HashMap<>(29);
        // The key and the action are the same string, and each string equals one of the
        // Notification constants above. A typo in either place would leave the callback's lookup
        // returning null.
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerPilotingStatePostureChangedNotification", new Intent("JumpingSumoDeviceControllerPilotingStatePostureChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotification", new Intent("JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerPilotingStateSpeedChangedNotification", new Intent("JumpingSumoDeviceControllerPilotingStateSpeedChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerAnimationsStateJumpLoadChangedNotification", new Intent("JumpingSumoDeviceControllerAnimationsStateJumpLoadChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerAnimationsStateJumpTypeChangedNotification", new Intent("JumpingSumoDeviceControllerAnimationsStateJumpTypeChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerAnimationsStateJumpMotorProblemChangedNotification", new Intent("JumpingSumoDeviceControllerAnimationsStateJumpMotorProblemChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerSettingsStateProductGPSVersionChangedNotification", new Intent("JumpingSumoDeviceControllerSettingsStateProductGPSVersionChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedNotification", new Intent("JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedNotification", new Intent("JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedV2Notification", new Intent("JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedV2Notification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedV2Notification", new Intent("JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedV2Notification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerMediaRecordEventPictureEventChangedNotification", new Intent("JumpingSumoDeviceControllerMediaRecordEventPictureEventChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerMediaRecordEventVideoEventChangedNotification", new Intent("JumpingSumoDeviceControllerMediaRecordEventVideoEventChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotification", new Intent("JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotification", new Intent("JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerNetworkStateAllWifiScanChangedNotification", new Intent("JumpingSumoDeviceControllerNetworkStateAllWifiScanChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotification", new Intent("JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerNetworkStateAllWifiAuthChannelChangedNotification", new Intent("JumpingSumoDeviceControllerNetworkStateAllWifiAuthChannelChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerNetworkStateLinkQualityChangedNotification", new Intent("JumpingSumoDeviceControllerNetworkStateLinkQualityChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerAudioSettingsStateMasterVolumeChangedNotification", new Intent("JumpingSumoDeviceControllerAudioSettingsStateMasterVolumeChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerAudioSettingsStateThemeChangedNotification", new Intent("JumpingSumoDeviceControllerAudioSettingsStateThemeChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotification", new Intent("JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerRoadPlanStateAllScriptsMetadataChangedNotification", new Intent("JumpingSumoDeviceControllerRoadPlanStateAllScriptsMetadataChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerRoadPlanStateScriptUploadChangedNotification", new Intent("JumpingSumoDeviceControllerRoadPlanStateScriptUploadChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerRoadPlanStateScriptDeleteChangedNotification", new Intent("JumpingSumoDeviceControllerRoadPlanStateScriptDeleteChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerRoadPlanStatePlayScriptChangedNotification", new Intent("JumpingSumoDeviceControllerRoadPlanStatePlayScriptChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerSpeedSettingsStateOutdoorChangedNotification", new Intent("JumpingSumoDeviceControllerSpeedSettingsStateOutdoorChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerMediaStreamingStateVideoEnableChangedNotification", new Intent("JumpingSumoDeviceControllerMediaStreamingStateVideoEnableChangedNotification"));
        this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.put("JumpingSumoDeviceControllerVideoSettingsStateAutorecordChangedNotification", new Intent("JumpingSumoDeviceControllerVideoSettingsStateAutorecordChangedNotification"));
    }

    // Returns the shared cached Intent for a notification name, not a new one. Extras the caller
    // adds will also appear on that notification's next broadcast. An unknown selector returns
    // null, and calling this before initialize throws because the map does not exist yet.
    protected Intent getJumpingSumoDeviceControllerAndLibARCommandsIntent(String selector) {
        return this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(selector);
    }

    // Shows the pattern most state callbacks follow. It builds an entry Bundle from the device's
    // arguments, stores it in notificationDictionary under the notification name, broadcasts a
    // one-key dictionary-changed Intent, and then broadcasts the cached Intent carrying the entry
    // as extras. synchronized keeps two callbacks on this object from interleaving their writes to
    // notificationDictionary.
    public synchronized void onJumpingSumoPilotingStatePostureChangedUpdate(ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_ENUM state) {
        // This Bundle carries only this one notification. Listeners to the dictionary-changed
        // broadcast therefore learn which single entry changed, instead of receiving the whole
        // stored dictionary.
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        // A null enum is replaced by the MAX member's int value, so the entry always holds some
        // number under the key. Receivers can detect bad input by comparing against that MAX
        // value. The error is logged on the next lines, but the broadcasts still go out.
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerPilotingStatePostureChangedNotificationStateKey, state != null ? state.getValue() : ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_POSTURECHANGED_STATE_MAX.getValue());
        if (state == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `state` in PostureChanged command from the device.");
        }
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerPilotingStatePostureChangedNotification, currentNotificationDictionaryEntry);
        // Storing the same Bundle in the persistent dictionary lets a component that starts
        // listening later read the latest posture from notificationDictionary without waiting for
        // the next device message.
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerPilotingStatePostureChangedNotification, currentNotificationDictionaryEntry);
        // A new Intent is built on every call for the dictionary-changed action, unlike the
        // specific notification, whose Intent comes from the cache.
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerPilotingStatePostureChangedNotification);
        // putExtras merges the entry's keys into the cached Intent. Because this Intent is reused,
        // extras set in an earlier call stay on it unless overwritten; here the single StateKey is
        // replaced each time.
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Follows the posture callback step for step. The only differences are the enum type, the
    // StateKey constant, the Notification name used for storage and lookup, and the command named
    // in the log message.
    public synchronized void onJumpingSumoPilotingStateAlertStateChangedUpdate(ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM state) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotificationStateKey, state != null ? state.getValue() : ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_MAX.getValue());
        if (state == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `state` in AlertStateChanged command from the device.");
        }
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Both arguments are primitives, so there is nothing to null-check and nothing to log. For
    // example, speed 50 and realSpeed 120 give an entry with byte 50 under SpeedKey and short 120
    // under RealSpeedKey. That entry is stored, broadcast as the dictionary update and merged into
    // the cached Intent.
    public synchronized void onJumpingSumoPilotingStateSpeedChangedUpdate(byte speed, short realSpeed) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putByte(JumpingSumoDeviceControllerPilotingStateSpeedChangedNotificationSpeedKey, speed);
        currentNotificationDictionaryEntry.putShort(JumpingSumoDeviceControllerPilotingStateSpeedChangedNotificationRealSpeedKey, realSpeed);
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerPilotingStateSpeedChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerPilotingStateSpeedChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerPilotingStateSpeedChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Records the jump load state as an int from the enum, falling back to the MAX value with a
    // logged error when the argument is null. It then stores and broadcasts the entry the same way
    // the posture callback does.
    public synchronized void onJumpingSumoAnimationsStateJumpLoadChangedUpdate(ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_ENUM state) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerAnimationsStateJumpLoadChangedNotificationStateKey, state != null ? state.getValue() : ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPLOADCHANGED_STATE_MAX.getValue());
        if (state == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `state` in JumpLoadChanged command from the device.");
        }
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerAnimationsStateJumpLoadChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerAnimationsStateJumpLoadChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerAnimationsStateJumpLoadChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Follows the jump load callback step for step, but with the jump type enum and its own State
    // key and Notification name. A null argument still produces both broadcasts, carrying the MAX
    // value.
    public synchronized void onJumpingSumoAnimationsStateJumpTypeChangedUpdate(ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPTYPECHANGED_STATE_ENUM state) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerAnimationsStateJumpTypeChangedNotificationStateKey, state != null ? state.getValue() : ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPTYPECHANGED_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPTYPECHANGED_STATE_MAX.getValue());
        if (state == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `state` in JumpTypeChanged command from the device.");
        }
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerAnimationsStateJumpTypeChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerAnimationsStateJumpTypeChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerAnimationsStateJumpTypeChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // The single argument is an error enum rather than a state, so it is written under ErrorKey.
    // The null fallback and the log message refer to the argument named error.
    public synchronized void onJumpingSumoAnimationsStateJumpMotorProblemChangedUpdate(ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPMOTORPROBLEMCHANGED_ERROR_ENUM error) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerAnimationsStateJumpMotorProblemChangedNotificationErrorKey, error != null ? error.getValue() : ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPMOTORPROBLEMCHANGED_ERROR_ENUM.ARCOMMANDS_JUMPINGSUMO_ANIMATIONSSTATE_JUMPMOTORPROBLEMCHANGED_ERROR_MAX.getValue());
        if (error == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `error` in JumpMotorProblemChanged command from the device.");
        }
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerAnimationsStateJumpMotorProblemChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerAnimationsStateJumpMotorProblemChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerAnimationsStateJumpMotorProblemChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Both strings are stored as given. A null software or hardware string becomes a null value
    // under its key, and receivers calling getString get null back. No error is logged for it.
    public synchronized void onJumpingSumoSettingsStateProductGPSVersionChangedUpdate(String software, String hardware) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putString(JumpingSumoDeviceControllerSettingsStateProductGPSVersionChangedNotificationSoftwareKey, software);
        currentNotificationDictionaryEntry.putString(JumpingSumoDeviceControllerSettingsStateProductGPSVersionChangedNotificationHardwareKey, hardware);
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerSettingsStateProductGPSVersionChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerSettingsStateProductGPSVersionChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerSettingsStateProductGPSVersionChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Both values are raw bytes, with no enum and no fallback. A receiver must read the state with
    // getByte here, even though the V2 picture callback stores its state as an int.
    public synchronized void onJumpingSumoMediaRecordStatePictureStateChangedUpdate(byte state, byte mass_storage_id) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putByte(JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedNotificationStateKey, state);
        currentNotificationDictionaryEntry.putByte(JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedNotificationMassStorageIdKey, mass_storage_id);
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Combines an enum state, stored as an int with a MAX fallback and a log line when null, with
    // a byte mass storage id stored unchanged. Both go into one entry under the VideoStateChanged
    // name.
    public synchronized void onJumpingSumoMediaRecordStateVideoStateChangedUpdate(ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM state, byte mass_storage_id) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedNotificationStateKey, state != null ? state.getValue() : ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_MAX.getValue());
        if (state == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `state` in VideoStateChanged command from the device.");
        }
        // The mass storage id is written after the state check, so a null state still leaves a
        // complete two-key entry for receivers.
        currentNotificationDictionaryEntry.putByte(JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedNotificationMassStorageIdKey, mass_storage_id);
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Both arguments are enums, and each gets its own null check. When both are null, two separate
    // error lines are logged, and the entry holds MAX values for both StateKey and ErrorKey before
    // it is stored and broadcast once.
    public synchronized void onJumpingSumoMediaRecordStatePictureStateChangedV2Update(ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM state, ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_ERROR_ENUM error) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedV2NotificationStateKey, state != null ? state.getValue() : ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_MAX.getValue());
        if (state == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `state` in PictureStateChangedV2 command from the device.");
        }
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedV2NotificationErrorKey, error != null ? error.getValue() : ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_ERROR_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_ERROR_MAX.getValue());
        if (error == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `error` in PictureStateChangedV2 command from the device.");
        }
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedV2Notification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedV2Notification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedV2Notification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // The video counterpart of the V2 picture callback, with the same two independent null
    // fallbacks. Video V2 and the first video version keep separate entries in
    // notificationDictionary, so a receiver should watch the one matching the messages the device
    // actually sends.
    public synchronized void onJumpingSumoMediaRecordStateVideoStateChangedV2Update(ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM state, ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_ERROR_ENUM error) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedV2NotificationStateKey, state != null ? state.getValue() : ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_MAX.getValue());
        if (state == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `state` in VideoStateChangedV2 command from the device.");
        }
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedV2NotificationErrorKey, error != null ? error.getValue() : ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_ERROR_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_ERROR_MAX.getValue());
        if (error == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `error` in VideoStateChangedV2 command from the device.");
        }
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedV2Notification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedV2Notification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedV2Notification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Unlike the state callbacks, this one neither writes to notificationDictionary nor sends the
    // dictionary-changed broadcast. Only the cached PictureEventChanged Intent goes out, so a
    // component that registers later cannot look up the last event.
    public synchronized void onJumpingSumoMediaRecordEventPictureEventChangedUpdate(ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM event, ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM error) {
        // Only one Bundle is needed because the entry goes solely into the Intent's extras. Event
        // and error each fall back to their MAX value when null.
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerMediaRecordEventPictureEventChangedNotificationEventKey, event != null ? event.getValue() : ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_EVENT_MAX.getValue());
        if (event == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `event` in PictureEventChanged command from the device.");
        }
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerMediaRecordEventPictureEventChangedNotificationErrorKey, error != null ? error.getValue() : ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_PICTUREEVENTCHANGED_ERROR_MAX.getValue());
        if (error == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `error` in PictureEventChanged command from the device.");
        }
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerMediaRecordEventPictureEventChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Mirrors the picture event callback for video: it sends the event and error ints on the
    // cached Intent only, and leaves notificationDictionary untouched.
    public synchronized void onJumpingSumoMediaRecordEventVideoEventChangedUpdate(ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_ENUM event, ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_ENUM error) {
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerMediaRecordEventVideoEventChangedNotificationEventKey, event != null ? event.getValue() : ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_EVENT_MAX.getValue());
        if (event == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `event` in VideoEventChanged command from the device.");
        }
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerMediaRecordEventVideoEventChangedNotificationErrorKey, error != null ? error.getValue() : ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDEVENT_VIDEOEVENTCHANGED_ERROR_MAX.getValue());
        if (error == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `error` in VideoEventChanged command from the device.");
        }
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerMediaRecordEventVideoEventChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Stores type and band as ints from their enums, each with its own MAX fallback and log line,
    // and stores channel as a byte. A later WifiSelectionChanged replaces the whole entry, so only
    // the latest selection is kept.
    public synchronized void onJumpingSumoNetworkSettingsStateWifiSelectionChangedUpdate(ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM type, ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM band, byte channel) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationTypeKey, type != null ? type.getValue() : ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_MAX.getValue());
        if (type == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `type` in WifiSelectionChanged command from the device.");
        }
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationBandKey, band != null ? band.getValue() : ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_MAX.getValue());
        if (band == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `band` in WifiSelectionChanged command from the device.");
        }
        currentNotificationDictionaryEntry.putByte(JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationChannelKey, channel);
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // One of the list-building callbacks. Each call adds or replaces one sub-bundle inside the
    // stored WifiScanListChanged entry, so successive calls build a list of networks, and both
    // broadcasts carry the whole list gathered so far.
    public synchronized void onJumpingSumoNetworkStateWifiScanListChangedUpdate(String ssid, short rssi, ARCOMMANDS_JUMPINGSUMO_NETWORKSTATE_WIFISCANLISTCHANGED_BAND_ENUM band, byte channel) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putString(JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotificationSsidKey, ssid);
        currentNotificationDictionaryEntry.putShort(JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotificationRssiKey, rssi);
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotificationBandKey, band != null ? band.getValue() : ARCOMMANDS_JUMPINGSUMO_NETWORKSTATE_WIFISCANLISTCHANGED_BAND_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORKSTATE_WIFISCANLISTCHANGED_BAND_MAX.getValue());
        if (band == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `band` in WifiScanListChanged command from the device.");
        }
        currentNotificationDictionaryEntry.putByte(JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotificationChannelKey, channel);
        // Reusing the stored Bundle is what makes the list grow across calls. When no entry exists
        // yet, the empty Bundle created below becomes the first list.
        Bundle currentNotificationDictionaryArgument = this.notificationDictionary.getBundle(JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotification);
        if (currentNotificationDictionaryArgument == null) {
            currentNotificationDictionaryArgument = new Bundle();
        }
        // The sub-bundle's key is the ssid text. Two scan results with ssid A and then B give a
        // list of two; a second result for A replaces the first. A null ssid is turned into the
        // text null by String.format.
        currentNotificationDictionaryArgument.putBundle(String.format("%s", new Object[]{ssid}), currentNotificationDictionaryEntry);
        // From here on, the full list, not the single scan result, is what gets stored in
        // notificationDictionary and attached to both broadcasts.
        Bundle currentNotificationDictionaryEntry2 = currentNotificationDictionaryArgument;
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotification, currentNotificationDictionaryEntry2);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotification, currentNotificationDictionaryEntry2);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotification);
        // The cached Intent receives one extra per ssid, each holding a sub-bundle. Because the
        // Intent is reused, ssids from earlier calls stay on it as well.
        intent.putExtras(currentNotificationDictionaryEntry2);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Stores an empty Bundle and sends the cached Intent with no new extras. The accumulated
    // WifiScanListChanged list is not touched here, so entries from earlier scans remain in
    // notificationDictionary.
    public synchronized void onJumpingSumoNetworkStateAllWifiScanChangedUpdate() {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerNetworkStateAllWifiScanChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerNetworkStateAllWifiScanChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        // The cached Intent is broadcast as it is. Any extras added to that object earlier, for
        // example by a caller of the Intent getter, are sent along with it.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerNetworkStateAllWifiScanChangedNotification));
    }

    // Builds its list in the same way as the scan list callback, but the sub-bundle key comes from
    // band. Entries sharing a band therefore replace each other: with a channel of 1 and then a
    // channel of 6 on the same band, only the channel 6 entry remains.
    public synchronized void onJumpingSumoNetworkStateWifiAuthChannelListChangedUpdate(ARCOMMANDS_JUMPINGSUMO_NETWORKSTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM band, byte channel, byte in_or_out) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotificationBandKey, band != null ? band.getValue() : ARCOMMANDS_JUMPINGSUMO_NETWORKSTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORKSTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_MAX.getValue());
        if (band == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `band` in WifiAuthChannelListChanged command from the device.");
        }
        currentNotificationDictionaryEntry.putByte(JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotificationChannelKey, channel);
        currentNotificationDictionaryEntry.putByte(JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotificationInOrOutKey, in_or_out);
        Bundle currentNotificationDictionaryArgument = this.notificationDictionary.getBundle(JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotification);
        if (currentNotificationDictionaryArgument == null) {
            currentNotificationDictionaryArgument = new Bundle();
        }
        // String.format with %s uses the enum constant's text, so the key is the member's name. A
        // null band gives the key null, matching the MAX value already written under BandKey
        // inside the sub-bundle.
        currentNotificationDictionaryArgument.putBundle(String.format("%s", new Object[]{band}), currentNotificationDictionaryEntry);
        Bundle currentNotificationDictionaryEntry2 = currentNotificationDictionaryArgument;
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotification, currentNotificationDictionaryEntry2);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotification, currentNotificationDictionaryEntry2);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry2);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // The auth channel counterpart of the all-wifi-scan callback. It stores an empty entry and
    // sends the cached Intent without extras, leaving the per-band list intact.
    public synchronized void onJumpingSumoNetworkStateAllWifiAuthChannelChangedUpdate() {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerNetworkStateAllWifiAuthChannelChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerNetworkStateAllWifiAuthChannelChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerNetworkStateAllWifiAuthChannelChangedNotification));
    }

    // Stores the link quality as a single byte with no validation. For example, 4 goes into the
    // entry unchanged and replaces the previous quality in notificationDictionary.
    public synchronized void onJumpingSumoNetworkStateLinkQualityChangedUpdate(byte quality) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putByte(JumpingSumoDeviceControllerNetworkStateLinkQualityChangedNotificationQualityKey, quality);
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerNetworkStateLinkQualityChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerNetworkStateLinkQualityChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerNetworkStateLinkQualityChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Stores the device's master volume as a byte. Both broadcasts carry it, and the stored entry
    // holds only the latest value.
    public synchronized void onJumpingSumoAudioSettingsStateMasterVolumeChangedUpdate(byte volume) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putByte(JumpingSumoDeviceControllerAudioSettingsStateMasterVolumeChangedNotificationVolumeKey, volume);
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerAudioSettingsStateMasterVolumeChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerAudioSettingsStateMasterVolumeChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerAudioSettingsStateMasterVolumeChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // The theme arrives as the state enum and is stored as its int, with the MAX fallback when
    // null. The enum used to send a theme is a different type, so values should be compared
    // through their ints.
    public synchronized void onJumpingSumoAudioSettingsStateThemeChangedUpdate(ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGSSTATE_THEMECHANGED_THEME_ENUM theme) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerAudioSettingsStateThemeChangedNotificationThemeKey, theme != null ? theme.getValue() : ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGSSTATE_THEMECHANGED_THEME_ENUM.ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGSSTATE_THEMECHANGED_THEME_MAX.getValue());
        if (theme == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `theme` in ThemeChanged command from the device.");
        }
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerAudioSettingsStateThemeChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerAudioSettingsStateThemeChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerAudioSettingsStateThemeChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Gathers script metadata into one sub-bundle per uuid inside the ScriptMetadataListChanged
    // entry. Reporting the same uuid again replaces that script's fields, while different uuids
    // add to the list.
    public synchronized void onJumpingSumoRoadPlanStateScriptMetadataListChangedUpdate(String uuid, byte version, String product, String name, long lastModified) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putString(JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotificationUuidKey, uuid);
        currentNotificationDictionaryEntry.putByte(JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotificationVersionKey, version);
        currentNotificationDictionaryEntry.putString(JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotificationProductKey, product);
        currentNotificationDictionaryEntry.putString(JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotificationNameKey, name);
        // lastModified is kept as the long received, so the receiver decides how to interpret it.
        currentNotificationDictionaryEntry.putLong(JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotificationLastModifiedKey, lastModified);
        Bundle currentNotificationDictionaryArgument = this.notificationDictionary.getBundle(JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotification);
        if (currentNotificationDictionaryArgument == null) {
            currentNotificationDictionaryArgument = new Bundle();
        }
        // The key is the uuid text itself, so a receiver can go from a uuid straight to its
        // script's fields within the list bundle.
        currentNotificationDictionaryArgument.putBundle(String.format("%s", new Object[]{uuid}), currentNotificationDictionaryEntry);
        Bundle currentNotificationDictionaryEntry2 = currentNotificationDictionaryArgument;
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotification, currentNotificationDictionaryEntry2);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotification, currentNotificationDictionaryEntry2);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerRoadPlanStateScriptMetadataListChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry2);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Like the other All callbacks, this stores an empty entry and sends the cached Intent
    // unchanged, so any metadata gathered earlier stays in the stored list.
    public synchronized void onJumpingSumoRoadPlanStateAllScriptsMetadataChangedUpdate() {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerRoadPlanStateAllScriptsMetadataChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerRoadPlanStateAllScriptsMetadataChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerRoadPlanStateAllScriptsMetadataChangedNotification));
    }

    // Stores the upload result code as an int, with the MAX value and a logged error when null. A
    // later upload result replaces this entry.
    public synchronized void onJumpingSumoRoadPlanStateScriptUploadChangedUpdate(ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_SCRIPTUPLOADCHANGED_RESULTCODE_ENUM resultCode) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerRoadPlanStateScriptUploadChangedNotificationResultCodeKey, resultCode != null ? resultCode.getValue() : ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_SCRIPTUPLOADCHANGED_RESULTCODE_ENUM.ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_SCRIPTUPLOADCHANGED_RESULTCODE_MAX.getValue());
        if (resultCode == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `resultCode` in ScriptUploadChanged command from the device.");
        }
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerRoadPlanStateScriptUploadChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerRoadPlanStateScriptUploadChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerRoadPlanStateScriptUploadChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Stores the delete result code the same way as the upload callback. The delete does not
    // remove that script's sub-bundle from the stored metadata list.
    public synchronized void onJumpingSumoRoadPlanStateScriptDeleteChangedUpdate(ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_SCRIPTDELETECHANGED_RESULTCODE_ENUM resultCode) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerRoadPlanStateScriptDeleteChangedNotificationResultCodeKey, resultCode != null ? resultCode.getValue() : ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_SCRIPTDELETECHANGED_RESULTCODE_ENUM.ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_SCRIPTDELETECHANGED_RESULTCODE_MAX.getValue());
        if (resultCode == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `resultCode` in ScriptDeleteChanged command from the device.");
        }
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerRoadPlanStateScriptDeleteChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerRoadPlanStateScriptDeleteChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerRoadPlanStateScriptDeleteChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Records the play-script result code as an int and broadcasts it, following the same fallback
    // and storage steps as the upload and delete callbacks.
    public synchronized void onJumpingSumoRoadPlanStatePlayScriptChangedUpdate(ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_PLAYSCRIPTCHANGED_RESULTCODE_ENUM resultCode) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerRoadPlanStatePlayScriptChangedNotificationResultCodeKey, resultCode != null ? resultCode.getValue() : ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_PLAYSCRIPTCHANGED_RESULTCODE_ENUM.ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_PLAYSCRIPTCHANGED_RESULTCODE_MAX.getValue());
        if (resultCode == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `resultCode` in PlayScriptChanged command from the device.");
        }
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerRoadPlanStatePlayScriptChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerRoadPlanStatePlayScriptChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerRoadPlanStatePlayScriptChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Stores the outdoor flag as the raw byte received. There is no check that it is 0 or 1, so
    // any byte value reaches receivers unchanged.
    public synchronized void onJumpingSumoSpeedSettingsStateOutdoorChangedUpdate(byte outdoor) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putByte(JumpingSumoDeviceControllerSpeedSettingsStateOutdoorChangedNotificationOutdoorKey, outdoor);
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerSpeedSettingsStateOutdoorChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerSpeedSettingsStateOutdoorChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerSpeedSettingsStateOutdoorChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // The enabled value is an enum here, stored as an int with the MAX fallback. The matching send
    // method takes a plain byte, so the value sent and the value reported are handled as different
    // types.
    public synchronized void onJumpingSumoMediaStreamingStateVideoEnableChangedUpdate(ARCOMMANDS_JUMPINGSUMO_MEDIASTREAMINGSTATE_VIDEOENABLECHANGED_ENABLED_ENUM enabled) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putInt(JumpingSumoDeviceControllerMediaStreamingStateVideoEnableChangedNotificationEnabledKey, enabled != null ? enabled.getValue() : ARCOMMANDS_JUMPINGSUMO_MEDIASTREAMINGSTATE_VIDEOENABLECHANGED_ENABLED_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIASTREAMINGSTATE_VIDEOENABLECHANGED_ENABLED_MAX.getValue());
        if (enabled == null) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `enabled` in VideoEnableChanged command from the device.");
        }
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerMediaStreamingStateVideoEnableChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerMediaStreamingStateVideoEnableChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerMediaStreamingStateVideoEnableChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // The last state callback. It stores the autorecord flag as a byte, with no null case, and
    // broadcasts it through the same two Intents as the others.
    public synchronized void onJumpingSumoVideoSettingsStateAutorecordChangedUpdate(byte enabled) {
        Bundle notificationDictionaryUpdated = new Bundle();
        Bundle currentNotificationDictionaryEntry = new Bundle();
        currentNotificationDictionaryEntry.putByte(JumpingSumoDeviceControllerVideoSettingsStateAutorecordChangedNotificationEnabledKey, enabled);
        notificationDictionaryUpdated.putBundle(JumpingSumoDeviceControllerVideoSettingsStateAutorecordChangedNotification, currentNotificationDictionaryEntry);
        this.notificationDictionary.putBundle(JumpingSumoDeviceControllerVideoSettingsStateAutorecordChangedNotification, currentNotificationDictionaryEntry);
        Intent intentNotificationDictionary = new Intent("DeviceControllerNotificationDictionaryChanged");
        intentNotificationDictionary.putExtras(notificationDictionaryUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentNotificationDictionary);
        Intent intent = this.jumpingSumoDeviceControllerAndLibARCommandsIntentCache.get(JumpingSumoDeviceControllerVideoSettingsStateAutorecordChangedNotification);
        intent.putExtras(currentNotificationDictionaryEntry);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    // Shows the pattern every send method follows. It encodes one command into a new ARCommand,
    // hands it to sendData only when encoding returned ARCOMMANDS_GENERATOR_OK, and returns true
    // only if sendData then succeeds. A failure in either step gives false and the same log line,
    // so callers cannot tell the two causes apart.
    protected boolean JumpingSumoDeviceController_SendPilotingPCMD(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, byte flag, byte speed, byte turn) {
        // The OK starting value is always overwritten by the setter's result on the next lines, so
        // it never decides the outcome.
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        // flag, speed and turn are passed straight to the encoder without range checks here. Any
        // limits on their values are applied inside setJumpingSumoPilotingPCMD, which reports them
        // through localError.
        localError = cmd.setJumpingSumoPilotingPCMD(flag, speed, turn);
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            // The buffer id, timeout policy and notification data are passed through unchanged, so
            // the caller chooses the channel and the retry behaviour for each command.
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        // sentStatus stays false both when encoding fails and when sendData reports a failure, so
        // this one check covers both paths.
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send PCMD command.");
        }
        return sentStatus;
    }

    // Sends a posture change. The type enum is passed to the encoder as is; the reply, if the
    // device sends one, arrives through the posture update callback above rather than through this
    // return value.
    protected boolean JumpingSumoDeviceController_SendPilotingPosture(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, ARCOMMANDS_JUMPINGSUMO_PILOTING_POSTURE_TYPE_ENUM type) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoPilotingPosture(type);
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send Posture command.");
        }
        return sentStatus;
    }

    // Sends a float offset for the cap. The value goes straight to the encoder, and true means
    // only that encoding and sendData both succeeded.
    protected boolean JumpingSumoDeviceController_SendPilotingAddCapOffset(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, float offset) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoPilotingAddCapOffset(offset);
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send AddCapOffset command.");
        }
        return sentStatus;
    }

    // JumpStop takes no command arguments, so encoding can only fail inside the library. The
    // method still checks the result before sending.
    protected boolean JumpingSumoDeviceController_SendAnimationsJumpStop(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoAnimationsJumpStop();
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send JumpStop command.");
        }
        return sentStatus;
    }

    // Another command with no arguments. The device's resulting jump state, if reported, comes
    // back through the jump load and jump type callbacks.
    protected boolean JumpingSumoDeviceController_SendAnimationsJumpCancel(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoAnimationsJumpCancel();
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send JumpCancel command.");
        }
        return sentStatus;
    }

    // Sends JumpLoad with no arguments. The load state reported afterwards arrives through the
    // jump load update callback, not through this method's result.
    protected boolean JumpingSumoDeviceController_SendAnimationsJumpLoad(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoAnimationsJumpLoad();
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send JumpLoad command.");
        }
        return sentStatus;
    }

    // Sends a jump of the chosen type. A null type is passed to the encoder unchecked, so any
    // handling of it depends on setJumpingSumoAnimationsJump.
    protected boolean JumpingSumoDeviceController_SendAnimationsJump(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_JUMP_TYPE_ENUM type) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoAnimationsJump(type);
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send Jump command.");
        }
        return sentStatus;
    }

    // Sends a simple animation identified by the id enum, following the same encode, send and log
    // steps as the other commands.
    protected boolean JumpingSumoDeviceController_SendAnimationsSimpleAnimation(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, ARCOMMANDS_JUMPINGSUMO_ANIMATIONS_SIMPLEANIMATION_ID_ENUM id) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoAnimationsSimpleAnimation(id);
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send SimpleAnimation command.");
        }
        return sentStatus;
    }

    // The first-version picture command carries a mass storage id byte. The V2 form below takes no
    // argument.
    protected boolean JumpingSumoDeviceController_SendMediaRecordPicture(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, byte mass_storage_id) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoMediaRecordPicture(mass_storage_id);
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send Picture command.");
        }
        return sentStatus;
    }

    // Sends the first-version video record command with both a record enum and a mass storage id.
    // Its state replies go to the first-version video callback, which stores them under a separate
    // key from V2.
    protected boolean JumpingSumoDeviceController_SendMediaRecordVideo(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, ARCOMMANDS_JUMPINGSUMO_MEDIARECORD_VIDEO_RECORD_ENUM record, byte mass_storage_id) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoMediaRecordVideo(record, mass_storage_id);
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send Video command.");
        }
        return sentStatus;
    }

    // Sends PictureV2 with no arguments. The device's response, if any, reaches the V2 picture
    // state and picture event callbacks.
    protected boolean JumpingSumoDeviceController_SendMediaRecordPictureV2(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoMediaRecordPictureV2();
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send PictureV2 command.");
        }
        return sentStatus;
    }

    // Sends VideoV2 with only the record enum. Unlike the first-version command, no mass storage
    // id is included.
    protected boolean JumpingSumoDeviceController_SendMediaRecordVideoV2(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, ARCOMMANDS_JUMPINGSUMO_MEDIARECORD_VIDEOV2_RECORD_ENUM record) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoMediaRecordVideoV2(record);
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send VideoV2 command.");
        }
        return sentStatus;
    }

    // Sends the wifi selection with type, band and channel. These are the sending-side enum types,
    // separate from the state enums the selection callback receives.
    protected boolean JumpingSumoDeviceController_SendNetworkSettingsWifiSelection(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM type, ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM band, byte channel) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoNetworkSettingsWifiSelection(type, band, channel);
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send WifiSelection command.");
        }
        return sentStatus;
    }

    // Requests a wifi scan on a band. Results arrive as repeated scan list callbacks, and a later
    // all-wifi-scan callback may follow.
    protected boolean JumpingSumoDeviceController_SendNetworkWifiScan(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, ARCOMMANDS_JUMPINGSUMO_NETWORK_WIFISCAN_BAND_ENUM band) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoNetworkWifiScan(band);
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send WifiScan command.");
        }
        return sentStatus;
    }

    // Asks for the authorized wifi channels with no arguments. Replies are gathered per band by
    // the auth channel list callback.
    protected boolean JumpingSumoDeviceController_SendNetworkWifiAuthChannel(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoNetworkWifiAuthChannel();
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send WifiAuthChannel command.");
        }
        return sentStatus;
    }

    // Sends a master volume byte. The encoder receives the signed Java byte exactly as given.
    protected boolean JumpingSumoDeviceController_SendAudioSettingsMasterVolume(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, byte volume) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoAudioSettingsMasterVolume(volume);
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send MasterVolume command.");
        }
        return sentStatus;
    }

    // Sends a theme chosen from the sending-side theme enum. The resulting state is reported
    // through the theme update callback as an int.
    protected boolean JumpingSumoDeviceController_SendAudioSettingsTheme(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, ARCOMMANDS_JUMPINGSUMO_AUDIOSETTINGS_THEME_THEME_ENUM theme) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoAudioSettingsTheme(theme);
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send Theme command.");
        }
        return sentStatus;
    }

    // Requests the metadata of all scripts. Replies fill the per-uuid list in the script metadata
    // callback.
    protected boolean JumpingSumoDeviceController_SendRoadPlanAllScriptsMetadata(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoRoadPlanAllScriptsMetadata();
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send AllScriptsMetadata command.");
        }
        return sentStatus;
    }

    // Passes both the uuid and the md5Hash string to the encoder unchanged. Any checking of their
    // format is left to setJumpingSumoRoadPlanScriptUploaded.
    protected boolean JumpingSumoDeviceController_SendRoadPlanScriptUploaded(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, String uuid, String md5Hash) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoRoadPlanScriptUploaded(uuid, md5Hash);
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send ScriptUploaded command.");
        }
        return sentStatus;
    }

    // Sends a delete for one script uuid. The outcome arrives as a result code in the script
    // delete callback.
    protected boolean JumpingSumoDeviceController_SendRoadPlanScriptDelete(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, String uuid) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoRoadPlanScriptDelete(uuid);
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send ScriptDelete command.");
        }
        return sentStatus;
    }

    // Asks the device to play the script with the given uuid. The result comes back through the
    // play-script callback.
    protected boolean JumpingSumoDeviceController_SendRoadPlanPlayScript(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, String uuid) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoRoadPlanPlayScript(uuid);
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send PlayScript command.");
        }
        return sentStatus;
    }

    // Sends the outdoor setting as a raw byte, with no check that it is 0 or 1. Its state is
    // echoed back by the outdoor update callback.
    protected boolean JumpingSumoDeviceController_SendSpeedSettingsOutdoor(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, byte outdoor) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoSpeedSettingsOutdoor(outdoor);
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send Outdoor command.");
        }
        return sentStatus;
    }

    // Takes a plain byte for enable, while the matching state callback reports an enum. The caller
    // must supply the byte value the command expects.
    protected boolean JumpingSumoDeviceController_SendMediaStreamingVideoEnable(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, byte enable) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoMediaStreamingVideoEnable(enable);
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send VideoEnable command.");
        }
        return sentStatus;
    }

    // The last send method. It sends the autorecord flag as a byte through the same encode, send
    // and log steps, returning false on any failure.
    protected boolean JumpingSumoDeviceController_SendVideoSettingsAutorecord(int nonAckCmdBufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, byte enabled) {
        ARCOMMANDS_GENERATOR_ERROR_ENUM localError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand cmd = new ARCommand();
        localError = cmd.setJumpingSumoVideoSettingsAutorecord(enabled);
        if (localError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(cmd, nonAckCmdBufferId, timeoutPolicy, notificationData);
            cmd.dispose();
        }
        if (!sentStatus) {
            ARSALPrint.e(JUMPINGSUMODEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send Autorecord command.");
        }
        return sentStatus;
    }
}
