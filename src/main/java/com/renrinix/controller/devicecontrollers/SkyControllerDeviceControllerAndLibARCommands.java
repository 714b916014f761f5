/*
 * Connects SkyController messages decoded by the ARCommand library to Android local broadcasts,
 * and builds SkyController commands to send back. Each listener callback registered in
 * registerARCommandsListener puts its arguments into a Bundle and stores that Bundle under its
 * notification name in skyControllerNotificationDictionary. It then sends two broadcasts: a
 * generic dictionary-changed Intent carrying just that entry, and a per-notification Intent taken
 * from a cache built during initialize. The protected Send methods each build one ARCommand and
 * pass it to the inherited sendData. The cache must exist before any callback runs, and the
 * callbacks and getNotificationDictionary share this object's lock.
 */
package com.renrinix.controller.devicecontrollers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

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
import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_WIFISTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCommand;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAccessPointSettingsStateAccessPointChannelChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAccessPointSettingsStateAccessPointSSIDChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAccessPointSettingsStateWifiSelectionChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAxisFiltersStateAllCurrentFiltersSentListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAxisFiltersStateAllPresetFiltersSentListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAxisFiltersStateCurrentAxisFiltersListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAxisFiltersStatePresetAxisFiltersListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAxisMappingsStateAllAvailableAxisMappingsSentListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAxisMappingsStateAllCurrentAxisMappingsSentListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAxisMappingsStateAvailableAxisMappingsListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerAxisMappingsStateCurrentAxisMappingsListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerButtonEventsSettingsListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerButtonMappingsStateAllAvailableButtonsMappingsSentListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerButtonMappingsStateAllCurrentButtonMappingsSentListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerButtonMappingsStateAvailableButtonMappingsListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerButtonMappingsStateCurrentButtonMappingsListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerCalibrationStateMagnetoCalibrationQualityUpdatesStateListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerCalibrationStateMagnetoCalibrationStateListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerCoPilotingStatePilotingSourceListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerCommonStateAllStatesChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerDeviceStateConnexionChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerDeviceStateDeviceListListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerGamepadInfosStateAllGamepadControlsSentListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerGamepadInfosStateGamepadControlListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerSettingsStateAllSettingsChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerSettingsStateProductSerialChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerSettingsStateProductVariantChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerSettingsStateResetChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerSkyControllerStateBatteryChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerSkyControllerStateGpsFixChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerSkyControllerStateGpsPositionChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerWifiStateAllWifiAuthChannelChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerWifiStateConnexionChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerWifiStateWifiAuthChannelListChangedListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerWifiStateWifiListListener;
import com.renrinix.arsdk.arcommands.ARCommandSkyControllerWifiStateWifiSignalChangedListener;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.arnetwork.ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM;
import com.renrinix.arsdk.arsal.ARSALPrint;

import java.util.HashMap;

/**
 * Abstract, so a concrete subclass supplies controllerLoop, start and stop, while this layer adds
 * the SkyController command handling. It implements one listener interface per SkyController state
 * event. The implemented interfaces, the registration calls, the unregistration calls and the
 * intent cache entries each number 36, one per event. Adding an event therefore means changing
 * each of those places, plus adding a notification name constant and a handler.
 */
public abstract class SkyControllerDeviceControllerAndLibARCommands
        extends DeviceController
        implements
            ARCommandSkyControllerWifiStateWifiListListener,
            ARCommandSkyControllerWifiStateConnexionChangedListener,
            ARCommandSkyControllerWifiStateWifiAuthChannelListChangedListener,
            ARCommandSkyControllerWifiStateAllWifiAuthChannelChangedListener,
            ARCommandSkyControllerWifiStateWifiSignalChangedListener,
            ARCommandSkyControllerDeviceStateDeviceListListener,
            ARCommandSkyControllerDeviceStateConnexionChangedListener,
            ARCommandSkyControllerSettingsStateAllSettingsChangedListener,
            ARCommandSkyControllerSettingsStateResetChangedListener,
            ARCommandSkyControllerSettingsStateProductSerialChangedListener,
            ARCommandSkyControllerSettingsStateProductVariantChangedListener,
            ARCommandSkyControllerCommonStateAllStatesChangedListener,
            ARCommandSkyControllerSkyControllerStateBatteryChangedListener,
            ARCommandSkyControllerSkyControllerStateGpsFixChangedListener,
            ARCommandSkyControllerSkyControllerStateGpsPositionChangedListener,
            ARCommandSkyControllerAccessPointSettingsStateAccessPointSSIDChangedListener,
            ARCommandSkyControllerAccessPointSettingsStateAccessPointChannelChangedListener,
            ARCommandSkyControllerAccessPointSettingsStateWifiSelectionChangedListener,
            ARCommandSkyControllerGamepadInfosStateGamepadControlListener,
            ARCommandSkyControllerGamepadInfosStateAllGamepadControlsSentListener,
            ARCommandSkyControllerButtonMappingsStateCurrentButtonMappingsListener,
            ARCommandSkyControllerButtonMappingsStateAllCurrentButtonMappingsSentListener,
            ARCommandSkyControllerButtonMappingsStateAvailableButtonMappingsListener,
            ARCommandSkyControllerButtonMappingsStateAllAvailableButtonsMappingsSentListener,
            ARCommandSkyControllerAxisMappingsStateCurrentAxisMappingsListener,
            ARCommandSkyControllerAxisMappingsStateAllCurrentAxisMappingsSentListener,
            ARCommandSkyControllerAxisMappingsStateAvailableAxisMappingsListener,
            ARCommandSkyControllerAxisMappingsStateAllAvailableAxisMappingsSentListener,
            ARCommandSkyControllerAxisFiltersStateCurrentAxisFiltersListener,
            ARCommandSkyControllerAxisFiltersStateAllCurrentFiltersSentListener,
            ARCommandSkyControllerAxisFiltersStatePresetAxisFiltersListener,
            ARCommandSkyControllerAxisFiltersStateAllPresetFiltersSentListener,
            ARCommandSkyControllerCoPilotingStatePilotingSourceListener,
            ARCommandSkyControllerCalibrationStateMagnetoCalibrationStateListener,
            ARCommandSkyControllerCalibrationStateMagnetoCalibrationQualityUpdatesStateListener,
            ARCommandSkyControllerButtonEventsSettingsListener
{
    // Log tag used by every ARSALPrint.e call in this class, so bad enum arguments from the device
    // and failed sends are all reported under one tag.
    private static final String SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG = "SkyControllerDeviceControllerAndLibARCommands";

    // Action of the Intent broadcast by onSkyControllerWifiStateWifiListUpdate. It is also the key
    // under which the accumulated Wi-Fi list is stored, both in
    // skyControllerNotificationDictionary and in the dictionary-changed extras. Every notification
    // constant below plays both roles in the same way, and its string value equals its own name,
    // so receivers can filter on the constant directly.
    public static final String SkyControllerDeviceControllerWifiStateWifiListNotification = "SkyControllerDeviceControllerWifiStateWifiListNotification";

    // Key of the BSSID string inside one network's Bundle. The same BSSID, formatted with %s, is
    // also that Bundle's key in the list, so two reports with the same BSSID leave one entry: the
    // later one.
    public final static String SkyControllerDeviceControllerWifiStateWifiListNotificationBssidKey = "SkyControllerDeviceControllerWifiStateWifiListNotificationBssidKey";

    public final static String SkyControllerDeviceControllerWifiStateWifiListNotificationSsidKey = "SkyControllerDeviceControllerWifiStateWifiListNotificationSsidKey";

    // Holds the secured argument as a raw byte via putByte. Receivers must read it with getByte;
    // the code does not turn it into a boolean.
    public final static String SkyControllerDeviceControllerWifiStateWifiListNotificationSecuredKey = "SkyControllerDeviceControllerWifiStateWifiListNotificationSecuredKey";

    public final static String SkyControllerDeviceControllerWifiStateWifiListNotificationSavedKey = "SkyControllerDeviceControllerWifiStateWifiListNotificationSavedKey";

    // Holds rssi as the int received from the device; nothing here scales it or checks its range.
    public final static String SkyControllerDeviceControllerWifiStateWifiListNotificationRssiKey = "SkyControllerDeviceControllerWifiStateWifiListNotificationRssiKey";

    // Holds frequency as the received int, stored next to rssi in the same per-network Bundle.
    public final static String SkyControllerDeviceControllerWifiStateWifiListNotificationFrequencyKey = "SkyControllerDeviceControllerWifiStateWifiListNotificationFrequencyKey";

    public static final String SkyControllerDeviceControllerWifiStateConnexionChangedNotification = "SkyControllerDeviceControllerWifiStateConnexionChangedNotification";

    // The status is stored as the enum's getValue() int, not as the enum object. Receivers
    // therefore compare against getValue() of the enum constants. A null status is stored as the
    // MAX constant's value.
    public final static String SkyControllerDeviceControllerWifiStateConnexionChangedNotificationStatusKey = "SkyControllerDeviceControllerWifiStateConnexionChangedNotificationStatusKey";

    public final static String SkyControllerDeviceControllerWifiStateConnexionChangedNotificationSsidKey = "SkyControllerDeviceControllerWifiStateConnexionChangedNotificationSsidKey";

    public static final String SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotification = "SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotification";

    // Key for the band of one authorized-channel entry, stored as an int from getValue(); a null
    // band gives the MAX constant's value.
    public final static String SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotificationBandKey = "SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotificationBandKey";

    public final static String SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotificationChannelKey = "SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotificationChannelKey";

    // Stored with putByte from the in_or_out argument, without change.
    public final static String SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotificationInOrOutKey = "SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotificationInOrOutKey";

    // Names an event that carries no payload. Its handler stores and broadcasts an empty Bundle,
    // so receivers respond to the event itself, not to any values.
    public static final String SkyControllerDeviceControllerWifiStateAllWifiAuthChannelChangedNotification = "SkyControllerDeviceControllerWifiStateAllWifiAuthChannelChangedNotification";

    public static final String SkyControllerDeviceControllerWifiStateWifiSignalChangedNotification = "SkyControllerDeviceControllerWifiStateWifiSignalChangedNotification";

    public final static String SkyControllerDeviceControllerWifiStateWifiSignalChangedNotificationLevelKey = "SkyControllerDeviceControllerWifiStateWifiSignalChangedNotificationLevelKey";

    // List notification. Its stored value is a Bundle of per-device Bundles keyed by device name,
    // not a single device record.
    public static final String SkyControllerDeviceControllerDeviceStateDeviceListNotification = "SkyControllerDeviceControllerDeviceStateDeviceListNotification";

    public final static String SkyControllerDeviceControllerDeviceStateDeviceListNotificationNameKey = "SkyControllerDeviceControllerDeviceStateDeviceListNotificationNameKey";

    public static final String SkyControllerDeviceControllerDeviceStateConnexionChangedNotification = "SkyControllerDeviceControllerDeviceStateConnexionChangedNotification";

    public final static String SkyControllerDeviceControllerDeviceStateConnexionChangedNotificationStatusKey = "SkyControllerDeviceControllerDeviceStateConnexionChangedNotificationStatusKey";

    public final static String SkyControllerDeviceControllerDeviceStateConnexionChangedNotificationDeviceNameKey = "SkyControllerDeviceControllerDeviceStateConnexionChangedNotificationDeviceNameKey";

    // Stored with putShort, so receivers must read it with getShort. Bundle's typed getters return
    // the default value when the stored type differs, so getInt on this key gives 0.
    public final static String SkyControllerDeviceControllerDeviceStateConnexionChangedNotificationDeviceProductIDKey = "SkyControllerDeviceControllerDeviceStateConnexionChangedNotificationDeviceProductIDKey";

    public static final String SkyControllerDeviceControllerSettingsStateAllSettingsChangedNotification = "SkyControllerDeviceControllerSettingsStateAllSettingsChangedNotification";

    public static final String SkyControllerDeviceControllerSettingsStateResetChangedNotification = "SkyControllerDeviceControllerSettingsStateResetChangedNotification";

    public static final String SkyControllerDeviceControllerSettingsStateProductSerialChangedNotification = "SkyControllerDeviceControllerSettingsStateProductSerialChangedNotification";

    // Holds the serial number string as received; putString accepts null, so a null serial is kept
    // as null under this key.
    public final static String SkyControllerDeviceControllerSettingsStateProductSerialChangedNotificationSerialNumberKey = "SkyControllerDeviceControllerSettingsStateProductSerialChangedNotificationSerialNumberKey";

    public static final String SkyControllerDeviceControllerSettingsStateProductVariantChangedNotification = "SkyControllerDeviceControllerSettingsStateProductVariantChangedNotification";

    public final static String SkyControllerDeviceControllerSettingsStateProductVariantChangedNotificationVariantKey = "SkyControllerDeviceControllerSettingsStateProductVariantChangedNotificationVariantKey";

    public static final String SkyControllerDeviceControllerCommonStateAllStatesChangedNotification = "SkyControllerDeviceControllerCommonStateAllStatesChangedNotification";

    public static final String SkyControllerDeviceControllerSkyControllerStateBatteryChangedNotification = "SkyControllerDeviceControllerSkyControllerStateBatteryChangedNotification";

    // Holds the battery percent as a signed Java byte. A receiver that needs the range 0 to 255
    // masks it: a byte of -56 gives (b & 0xFF) = 200.
    public final static String SkyControllerDeviceControllerSkyControllerStateBatteryChangedNotificationPercentKey = "SkyControllerDeviceControllerSkyControllerStateBatteryChangedNotificationPercentKey";

    public static final String SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotification = "SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotification";

    public final static String SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotificationFixedKey = "SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotificationFixedKey";

    public static final String SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotification = "SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotification";

    // Latitude, longitude and altitude are stored as doubles and heading as a float, matching the
    // callback's parameter types. Receivers must use getDouble for the first three and getFloat
    // for heading.
    public final static String SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationLatitudeKey = "SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationLatitudeKey";

    public final static String SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationLongitudeKey = "SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationLongitudeKey";

    public final static String SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationAltitudeKey = "SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationAltitudeKey";

    public final static String SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationHeadingKey = "SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationHeadingKey";

    public static final String SkyControllerDeviceControllerAccessPointSettingsStateAccessPointSSIDChangedNotification = "SkyControllerDeviceControllerAccessPointSettingsStateAccessPointSSIDChangedNotification";

    // SSID of the controller's own access point. It is kept apart from the Wi-Fi connection SSID,
    // which has its own notification name and key.
    public final static String SkyControllerDeviceControllerAccessPointSettingsStateAccessPointSSIDChangedNotificationSsidKey = "SkyControllerDeviceControllerAccessPointSettingsStateAccessPointSSIDChangedNotificationSsidKey";

    public static final String SkyControllerDeviceControllerAccessPointSettingsStateAccessPointChannelChangedNotification = "SkyControllerDeviceControllerAccessPointSettingsStateAccessPointChannelChangedNotification";

    public final static String SkyControllerDeviceControllerAccessPointSettingsStateAccessPointChannelChangedNotificationChannelKey = "SkyControllerDeviceControllerAccessPointSettingsStateAccessPointChannelChangedNotificationChannelKey";

    public static final String SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotification = "SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotification";

    // Type and band of the Wi-Fi selection are each stored as an int from getValue(), with the MAX
    // value in place of a null enum; the channel stays a byte.
    public final static String SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotificationTypeKey = "SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotificationTypeKey";

    public final static String SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotificationBandKey = "SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotificationBandKey";

    public final static String SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotificationChannelKey = "SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotificationChannelKey";

    public static final String SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotification = "SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotification";

    // Key for the control type int. The same type, formatted with %s, is also the entry's key in
    // the gamepad control list.
    public final static String SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotificationTypeKey = "SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotificationTypeKey";

    public final static String SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotificationIdKey = "SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotificationIdKey";

    public final static String SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotificationNameKey = "SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotificationNameKey";

    public static final String SkyControllerDeviceControllerGamepadInfosStateAllGamepadControlsSentNotification = "SkyControllerDeviceControllerGamepadInfosStateAllGamepadControlsSentNotification";

    public static final String SkyControllerDeviceControllerButtonMappingsStateCurrentButtonMappingsNotification = "SkyControllerDeviceControllerButtonMappingsStateCurrentButtonMappingsNotification";

    // Key of the key_id int inside one button-mapping entry. The same id, formatted with %d, keys
    // the entry in the list: key_id 7 is stored under "7".
    public final static String SkyControllerDeviceControllerButtonMappingsStateCurrentButtonMappingsNotificationKeyIdKey = "SkyControllerDeviceControllerButtonMappingsStateCurrentButtonMappingsNotificationKeyIdKey";

    public final static String SkyControllerDeviceControllerButtonMappingsStateCurrentButtonMappingsNotificationMappingUidKey = "SkyControllerDeviceControllerButtonMappingsStateCurrentButtonMappingsNotificationMappingUidKey";

    public static final String SkyControllerDeviceControllerButtonMappingsStateAllCurrentButtonMappingsSentNotification = "SkyControllerDeviceControllerButtonMappingsStateAllCurrentButtonMappingsSentNotification";

    public static final String SkyControllerDeviceControllerButtonMappingsStateAvailableButtonMappingsNotification = "SkyControllerDeviceControllerButtonMappingsStateAvailableButtonMappingsNotification";

    public final static String SkyControllerDeviceControllerButtonMappingsStateAvailableButtonMappingsNotificationMappingUidKey = "SkyControllerDeviceControllerButtonMappingsStateAvailableButtonMappingsNotificationMappingUidKey";

    public final static String SkyControllerDeviceControllerButtonMappingsStateAvailableButtonMappingsNotificationNameKey = "SkyControllerDeviceControllerButtonMappingsStateAvailableButtonMappingsNotificationNameKey";

    public static final String SkyControllerDeviceControllerButtonMappingsStateAllAvailableButtonsMappingsSentNotification = "SkyControllerDeviceControllerButtonMappingsStateAllAvailableButtonsMappingsSentNotification";

    public static final String SkyControllerDeviceControllerAxisMappingsStateCurrentAxisMappingsNotification = "SkyControllerDeviceControllerAxisMappingsStateCurrentAxisMappingsNotification";

    // Key of axis_id inside one current axis mapping entry; the list is keyed by the same id
    // formatted with %d.
    public final static String SkyControllerDeviceControllerAxisMappingsStateCurrentAxisMappingsNotificationAxisIdKey = "SkyControllerDeviceControllerAxisMappingsStateCurrentAxisMappingsNotificationAxisIdKey";

    public final static String SkyControllerDeviceControllerAxisMappingsStateCurrentAxisMappingsNotificationMappingUidKey = "SkyControllerDeviceControllerAxisMappingsStateCurrentAxisMappingsNotificationMappingUidKey";

    public static final String SkyControllerDeviceControllerAxisMappingsStateAllCurrentAxisMappingsSentNotification = "SkyControllerDeviceControllerAxisMappingsStateAllCurrentAxisMappingsSentNotification";

    public static final String SkyControllerDeviceControllerAxisMappingsStateAvailableAxisMappingsNotification = "SkyControllerDeviceControllerAxisMappingsStateAvailableAxisMappingsNotification";

    // Key of mapping_uid in an available axis mapping entry. This list is keyed by the uid string,
    // not by an axis id.
    public final static String SkyControllerDeviceControllerAxisMappingsStateAvailableAxisMappingsNotificationMappingUidKey = "SkyControllerDeviceControllerAxisMappingsStateAvailableAxisMappingsNotificationMappingUidKey";

    public final static String SkyControllerDeviceControllerAxisMappingsStateAvailableAxisMappingsNotificationNameKey = "SkyControllerDeviceControllerAxisMappingsStateAvailableAxisMappingsNotificationNameKey";

    public static final String SkyControllerDeviceControllerAxisMappingsStateAllAvailableAxisMappingsSentNotification = "SkyControllerDeviceControllerAxisMappingsStateAllAvailableAxisMappingsSentNotification";

    public static final String SkyControllerDeviceControllerAxisFiltersStateCurrentAxisFiltersNotification = "SkyControllerDeviceControllerAxisFiltersStateCurrentAxisFiltersNotification";

    public final static String SkyControllerDeviceControllerAxisFiltersStateCurrentAxisFiltersNotificationAxisIdKey = "SkyControllerDeviceControllerAxisFiltersStateCurrentAxisFiltersNotificationAxisIdKey";

    // Holds filter_uid_or_builder as a plain string; this class passes it through without parsing
    // it.
    public final static String SkyControllerDeviceControllerAxisFiltersStateCurrentAxisFiltersNotificationFilterUidOrBuilderKey = "SkyControllerDeviceControllerAxisFiltersStateCurrentAxisFiltersNotificationFilterUidOrBuilderKey";

    public static final String SkyControllerDeviceControllerAxisFiltersStateAllCurrentFiltersSentNotification = "SkyControllerDeviceControllerAxisFiltersStateAllCurrentFiltersSentNotification";

    public static final String SkyControllerDeviceControllerAxisFiltersStatePresetAxisFiltersNotification = "SkyControllerDeviceControllerAxisFiltersStatePresetAxisFiltersNotification";

    // Key of the preset filter uid. The same uid, formatted with %s, keys the preset entry, so
    // presets sharing a uid overwrite each other.
    public final static String SkyControllerDeviceControllerAxisFiltersStatePresetAxisFiltersNotificationFilterUidKey = "SkyControllerDeviceControllerAxisFiltersStatePresetAxisFiltersNotificationFilterUidKey";

    public final static String SkyControllerDeviceControllerAxisFiltersStatePresetAxisFiltersNotificationNameKey = "SkyControllerDeviceControllerAxisFiltersStatePresetAxisFiltersNotificationNameKey";

    public static final String SkyControllerDeviceControllerAxisFiltersStateAllPresetFiltersSentNotification = "SkyControllerDeviceControllerAxisFiltersStateAllPresetFiltersSentNotification";

    public static final String SkyControllerDeviceControllerCoPilotingStatePilotingSourceNotification = "SkyControllerDeviceControllerCoPilotingStatePilotingSourceNotification";

    public final static String SkyControllerDeviceControllerCoPilotingStatePilotingSourceNotificationSourceKey = "SkyControllerDeviceControllerCoPilotingStatePilotingSourceNotificationSourceKey";

    public static final String SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotification = "SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotification";

    // Status of the magneto calibration as a getValue() int. The three quality keys that follow
    // hold the X, Y and Z bytes as received.
    public final static String SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationStatusKey = "SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationStatusKey";

    public final static String SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationXQualityKey = "SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationXQualityKey";

    public final static String SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationYQualityKey = "SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationYQualityKey";

    public final static String SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationZQualityKey = "SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationZQualityKey";

    public static final String SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationQualityUpdatesStateNotification = "SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationQualityUpdatesStateNotification";

    // Holds the enabled flag as a raw byte via putByte.
    public final static String SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationQualityUpdatesStateNotificationEnabledKey = "SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationQualityUpdatesStateNotificationEnabledKey";

    public static final String SkyControllerDeviceControllerButtonEventsSettingsNotification = "SkyControllerDeviceControllerButtonEventsSettingsNotification";

    // Action of the generic Intent sent before every specific one. Its extras hold one entry that
    // maps the changed notification name to its Bundle. A single receiver can therefore follow all
    // SkyController state without registering 36 actions.
    public static final String skyControllerDeviceControllerNotificationDictionaryChanged = "skyControllerDeviceControllerNotificationDictionaryChanged";

    // Latest Bundle for each notification name. Every handler updates it while holding this
    // object's lock, and getNotificationDictionary reads it. For list notifications the value is
    // itself a Bundle keyed per item, which handlers fetch, extend and store again.
    protected ARBundle skyControllerNotificationDictionary = new ARBundle();

    // Maps each notification name to one Intent that is created once and reused for every
    // broadcast of that name. The field stays null until initialize runs, and every handler calls
    // get on it without a null check.
    private HashMap<String, Intent> skyControllerDeviceControllerAndLibARCommandsIntentCache;

    // Builds the intent cache and then runs the parent's initialize. The isInitialized guard stops
    // a repeated call from replacing the cache with fresh Intents and from running the parent's
    // setup twice.
    protected void initialize()
    {
        if (!this.isInitialized()) {
            // The cache is built before the parent's setup. While the field is null, any handler's
            // get call on it throws a NullPointerException, so it must exist before a listener can
            // fire.
            this.initSkyControllerDeviceControllerAndLibARCommandsIntents ();
            super.initialize();
        }
    }

    // Adds nothing to the parent's configuration step. It passes the network config, discovery
    // service, loop skip coefficient and bridge controller class straight through.
    protected void setConfigurations (ARNetworkConfig netConfig, ARDiscoveryDeviceService service, double normalLoopSkipTimeCoeff, Class<? extends DeviceController> bridgeControllerClass)
    {
        super.setConfigurations(netConfig, service, normalLoopSkipTimeCoeff, bridgeControllerClass);

    }

    // Points each SkyController state callback of ARCommand at this instance, after the parent has
    // registered its own listeners. The setters are static methods on ARCommand, so the link is
    // made at class level rather than on a particular ARCommand object.
    protected void registerARCommandsListener ()
    {
        // The parent registers first; the 36 calls that follow cover only SkyController events,
        // one for each listener interface the class declares.
        super.registerARCommandsListener();
        ARCommand.setSkyControllerWifiStateWifiListListener (this);
        ARCommand.setSkyControllerWifiStateConnexionChangedListener (this);
        ARCommand.setSkyControllerWifiStateWifiAuthChannelListChangedListener (this);
        ARCommand.setSkyControllerWifiStateAllWifiAuthChannelChangedListener (this);
        ARCommand.setSkyControllerWifiStateWifiSignalChangedListener (this);
        ARCommand.setSkyControllerDeviceStateDeviceListListener (this);
        ARCommand.setSkyControllerDeviceStateConnexionChangedListener (this);
        ARCommand.setSkyControllerSettingsStateAllSettingsChangedListener (this);
        ARCommand.setSkyControllerSettingsStateResetChangedListener (this);
        ARCommand.setSkyControllerSettingsStateProductSerialChangedListener (this);
        ARCommand.setSkyControllerSettingsStateProductVariantChangedListener (this);
        ARCommand.setSkyControllerCommonStateAllStatesChangedListener (this);
        ARCommand.setSkyControllerSkyControllerStateBatteryChangedListener (this);
        ARCommand.setSkyControllerSkyControllerStateGpsFixChangedListener (this);
        ARCommand.setSkyControllerSkyControllerStateGpsPositionChangedListener (this);
        ARCommand.setSkyControllerAccessPointSettingsStateAccessPointSSIDChangedListener (this);
        ARCommand.setSkyControllerAccessPointSettingsStateAccessPointChannelChangedListener (this);
        ARCommand.setSkyControllerAccessPointSettingsStateWifiSelectionChangedListener (this);
        ARCommand.setSkyControllerGamepadInfosStateGamepadControlListener (this);
        ARCommand.setSkyControllerGamepadInfosStateAllGamepadControlsSentListener (this);
        ARCommand.setSkyControllerButtonMappingsStateCurrentButtonMappingsListener (this);
        ARCommand.setSkyControllerButtonMappingsStateAllCurrentButtonMappingsSentListener (this);
        ARCommand.setSkyControllerButtonMappingsStateAvailableButtonMappingsListener (this);
        ARCommand.setSkyControllerButtonMappingsStateAllAvailableButtonsMappingsSentListener (this);
        ARCommand.setSkyControllerAxisMappingsStateCurrentAxisMappingsListener (this);
        ARCommand.setSkyControllerAxisMappingsStateAllCurrentAxisMappingsSentListener (this);
        ARCommand.setSkyControllerAxisMappingsStateAvailableAxisMappingsListener (this);
        ARCommand.setSkyControllerAxisMappingsStateAllAvailableAxisMappingsSentListener (this);
        ARCommand.setSkyControllerAxisFiltersStateCurrentAxisFiltersListener (this);
        ARCommand.setSkyControllerAxisFiltersStateAllCurrentFiltersSentListener (this);
        ARCommand.setSkyControllerAxisFiltersStatePresetAxisFiltersListener (this);
        ARCommand.setSkyControllerAxisFiltersStateAllPresetFiltersSentListener (this);
        ARCommand.setSkyControllerCoPilotingStatePilotingSourceListener (this);
        ARCommand.setSkyControllerCalibrationStateMagnetoCalibrationStateListener (this);
        ARCommand.setSkyControllerCalibrationStateMagnetoCalibrationQualityUpdatesStateListener (this);
        ARCommand.setSkyControllerButtonEventsSettingsListener (this);
    }

    // Mirror of registerARCommandsListener. After the parent detaches its own listeners, it passes
    // null to each of the same 36 static setters, clearing every SkyController listener set there.
    protected void unregisterARCommandsListener ()
    {
        super.unregisterARCommandsListener();
        ARCommand.setSkyControllerWifiStateWifiListListener (null);
        ARCommand.setSkyControllerWifiStateConnexionChangedListener (null);
        ARCommand.setSkyControllerWifiStateWifiAuthChannelListChangedListener (null);
        ARCommand.setSkyControllerWifiStateAllWifiAuthChannelChangedListener (null);
        ARCommand.setSkyControllerWifiStateWifiSignalChangedListener (null);
        ARCommand.setSkyControllerDeviceStateDeviceListListener (null);
        ARCommand.setSkyControllerDeviceStateConnexionChangedListener (null);
        ARCommand.setSkyControllerSettingsStateAllSettingsChangedListener (null);
        ARCommand.setSkyControllerSettingsStateResetChangedListener (null);
        ARCommand.setSkyControllerSettingsStateProductSerialChangedListener (null);
        ARCommand.setSkyControllerSettingsStateProductVariantChangedListener (null);
        ARCommand.setSkyControllerCommonStateAllStatesChangedListener (null);
        ARCommand.setSkyControllerSkyControllerStateBatteryChangedListener (null);
        ARCommand.setSkyControllerSkyControllerStateGpsFixChangedListener (null);
        ARCommand.setSkyControllerSkyControllerStateGpsPositionChangedListener (null);
        ARCommand.setSkyControllerAccessPointSettingsStateAccessPointSSIDChangedListener (null);
        ARCommand.setSkyControllerAccessPointSettingsStateAccessPointChannelChangedListener (null);
        ARCommand.setSkyControllerAccessPointSettingsStateWifiSelectionChangedListener (null);
        ARCommand.setSkyControllerGamepadInfosStateGamepadControlListener (null);
        ARCommand.setSkyControllerGamepadInfosStateAllGamepadControlsSentListener (null);
        ARCommand.setSkyControllerButtonMappingsStateCurrentButtonMappingsListener (null);
        ARCommand.setSkyControllerButtonMappingsStateAllCurrentButtonMappingsSentListener (null);
        ARCommand.setSkyControllerButtonMappingsStateAvailableButtonMappingsListener (null);
        ARCommand.setSkyControllerButtonMappingsStateAllAvailableButtonsMappingsSentListener (null);
        ARCommand.setSkyControllerAxisMappingsStateCurrentAxisMappingsListener (null);
        ARCommand.setSkyControllerAxisMappingsStateAllCurrentAxisMappingsSentListener (null);
        ARCommand.setSkyControllerAxisMappingsStateAvailableAxisMappingsListener (null);
        ARCommand.setSkyControllerAxisMappingsStateAllAvailableAxisMappingsSentListener (null);
        ARCommand.setSkyControllerAxisFiltersStateCurrentAxisFiltersListener (null);
        ARCommand.setSkyControllerAxisFiltersStateAllCurrentFiltersSentListener (null);
        ARCommand.setSkyControllerAxisFiltersStatePresetAxisFiltersListener (null);
        ARCommand.setSkyControllerAxisFiltersStateAllPresetFiltersSentListener (null);
        ARCommand.setSkyControllerCoPilotingStatePilotingSourceListener (null);
        ARCommand.setSkyControllerCalibrationStateMagnetoCalibrationStateListener (null);
        ARCommand.setSkyControllerCalibrationStateMagnetoCalibrationQualityUpdatesStateListener (null);
        ARCommand.setSkyControllerButtonEventsSettingsListener (null);
    }

    // Creates one Intent per notification name, uses the name as its action, and stores it under
    // that same name. The 36 puts match the 36 handlers, and the HashMap's initial capacity is
    // given as that count.
    private void initSkyControllerDeviceControllerAndLibARCommandsIntents ()
    {
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache = new HashMap<String, Intent>(36);
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerWifiStateWifiListNotification, new Intent (SkyControllerDeviceControllerWifiStateWifiListNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerWifiStateConnexionChangedNotification, new Intent (SkyControllerDeviceControllerWifiStateConnexionChangedNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotification, new Intent (SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerWifiStateAllWifiAuthChannelChangedNotification, new Intent (SkyControllerDeviceControllerWifiStateAllWifiAuthChannelChangedNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerWifiStateWifiSignalChangedNotification, new Intent (SkyControllerDeviceControllerWifiStateWifiSignalChangedNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerDeviceStateDeviceListNotification, new Intent (SkyControllerDeviceControllerDeviceStateDeviceListNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerDeviceStateConnexionChangedNotification, new Intent (SkyControllerDeviceControllerDeviceStateConnexionChangedNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerSettingsStateAllSettingsChangedNotification, new Intent (SkyControllerDeviceControllerSettingsStateAllSettingsChangedNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerSettingsStateResetChangedNotification, new Intent (SkyControllerDeviceControllerSettingsStateResetChangedNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerSettingsStateProductSerialChangedNotification, new Intent (SkyControllerDeviceControllerSettingsStateProductSerialChangedNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerSettingsStateProductVariantChangedNotification, new Intent (SkyControllerDeviceControllerSettingsStateProductVariantChangedNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerCommonStateAllStatesChangedNotification, new Intent (SkyControllerDeviceControllerCommonStateAllStatesChangedNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerSkyControllerStateBatteryChangedNotification, new Intent (SkyControllerDeviceControllerSkyControllerStateBatteryChangedNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotification, new Intent (SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotification, new Intent (SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerAccessPointSettingsStateAccessPointSSIDChangedNotification, new Intent (SkyControllerDeviceControllerAccessPointSettingsStateAccessPointSSIDChangedNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerAccessPointSettingsStateAccessPointChannelChangedNotification, new Intent (SkyControllerDeviceControllerAccessPointSettingsStateAccessPointChannelChangedNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotification, new Intent (SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotification, new Intent (SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerGamepadInfosStateAllGamepadControlsSentNotification, new Intent (SkyControllerDeviceControllerGamepadInfosStateAllGamepadControlsSentNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerButtonMappingsStateCurrentButtonMappingsNotification, new Intent (SkyControllerDeviceControllerButtonMappingsStateCurrentButtonMappingsNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerButtonMappingsStateAllCurrentButtonMappingsSentNotification, new Intent (SkyControllerDeviceControllerButtonMappingsStateAllCurrentButtonMappingsSentNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerButtonMappingsStateAvailableButtonMappingsNotification, new Intent (SkyControllerDeviceControllerButtonMappingsStateAvailableButtonMappingsNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerButtonMappingsStateAllAvailableButtonsMappingsSentNotification, new Intent (SkyControllerDeviceControllerButtonMappingsStateAllAvailableButtonsMappingsSentNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerAxisMappingsStateCurrentAxisMappingsNotification, new Intent (SkyControllerDeviceControllerAxisMappingsStateCurrentAxisMappingsNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerAxisMappingsStateAllCurrentAxisMappingsSentNotification, new Intent (SkyControllerDeviceControllerAxisMappingsStateAllCurrentAxisMappingsSentNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerAxisMappingsStateAvailableAxisMappingsNotification, new Intent (SkyControllerDeviceControllerAxisMappingsStateAvailableAxisMappingsNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerAxisMappingsStateAllAvailableAxisMappingsSentNotification, new Intent (SkyControllerDeviceControllerAxisMappingsStateAllAvailableAxisMappingsSentNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerAxisFiltersStateCurrentAxisFiltersNotification, new Intent (SkyControllerDeviceControllerAxisFiltersStateCurrentAxisFiltersNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerAxisFiltersStateAllCurrentFiltersSentNotification, new Intent (SkyControllerDeviceControllerAxisFiltersStateAllCurrentFiltersSentNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerAxisFiltersStatePresetAxisFiltersNotification, new Intent (SkyControllerDeviceControllerAxisFiltersStatePresetAxisFiltersNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerAxisFiltersStateAllPresetFiltersSentNotification, new Intent (SkyControllerDeviceControllerAxisFiltersStateAllPresetFiltersSentNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerCoPilotingStatePilotingSourceNotification, new Intent (SkyControllerDeviceControllerCoPilotingStatePilotingSourceNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotification, new Intent (SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationQualityUpdatesStateNotification, new Intent (SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationQualityUpdatesStateNotification));
        this.skyControllerDeviceControllerAndLibARCommandsIntentCache.put(SkyControllerDeviceControllerButtonEventsSettingsNotification, new Intent (SkyControllerDeviceControllerButtonEventsSettingsNotification));
    }

    // Returns the shared cached Intent for a notification name. It returns null for a name with no
    // entry, and it throws while initialize has not yet built the cache. The caller gets the same
    // object the handlers broadcast, so any extras added to it are still there on the next
    // broadcast.
    protected Intent getSkyControllerDeviceControllerAndLibARCommandsIntent (String notificationName)
    {
        return this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(notificationName);
    }

    // Synchronized with the handlers, so a snapshot is never taken in the middle of an update. The
    // caller receives a new ARBundle built from the shared dictionary, not the field itself.
    @Override
    public synchronized ARBundle getNotificationDictionary ()
    {
        return new ARBundle (this.skyControllerNotificationDictionary);
    }

    // The loop body, start and stop are left to the concrete subclass.
    @Override
    public abstract void controllerLoop ();

    @Override
    public abstract void stop ();

    @Override
    public abstract void start ();

    // Adds or replaces one network in the Wi-Fi list. The six arguments go into a per-network
    // Bundle, which is filed under its BSSID in the list kept under the WifiList name. The whole
    // list, not just this network, is then stored and broadcast. For example, reports for BSSIDs
    // "a" then "b" leave two entries, and a second report for "a" overwrites its entry.
    @Override
    public synchronized void onSkyControllerWifiStateWifiListUpdate (String bssid, String ssid, byte secured, byte saved, int rssi, int frequency)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putString(SkyControllerDeviceControllerWifiStateWifiListNotificationBssidKey, bssid);

        notificationBundle.putString(SkyControllerDeviceControllerWifiStateWifiListNotificationSsidKey, ssid);

        notificationBundle.putByte(SkyControllerDeviceControllerWifiStateWifiListNotificationSecuredKey, secured);

        notificationBundle.putByte(SkyControllerDeviceControllerWifiStateWifiListNotificationSavedKey, saved);

        notificationBundle.putInt(SkyControllerDeviceControllerWifiStateWifiListNotificationRssiKey, rssi);

        notificationBundle.putInt(SkyControllerDeviceControllerWifiStateWifiListNotificationFrequencyKey, frequency);


        // The existing list is fetched from the shared dictionary and extended. On the first
        // report there is no list yet, so it starts as an empty Bundle.
        Bundle listDictionary = this.skyControllerNotificationDictionary.getBundle(SkyControllerDeviceControllerWifiStateWifiListNotification);
        if (listDictionary == null) {
            listDictionary = new Bundle ();
        }

        // String.format with %s turns the BSSID into the entry key; a null BSSID becomes the key
        // "null".
        listDictionary.putBundle(String.format("%s", bssid), notificationBundle);

        // From here on, notificationBundle refers to the whole list. Both broadcasts and the
        // stored value therefore carry every network reported so far.
        notificationBundle = listDictionary;


        // The dictionary-changed extras and the shared dictionary receive the same Bundle object
        // under the same name.
        updateDictionary.putBundle(SkyControllerDeviceControllerWifiStateWifiListNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerWifiStateWifiListNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        // The generic broadcast goes first, so a receiver of both actions sees the dictionary
        // change before the specific notification.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerWifiStateWifiListNotification);
        // putExtras merges the list's per-network Bundles into the cached Intent's existing
        // extras. Entries added by earlier broadcasts stay on it unless a later one puts the same
        // key.
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Replaces the Wi-Fi connection state with the reported ssid and status. Unlike the list
    // handlers, each call overwrites the whole stored Bundle, so only the latest state is kept.
    @Override
    public synchronized void onSkyControllerWifiStateConnexionChangedUpdate (String ssid, ARCOMMANDS_SKYCONTROLLER_WIFISTATE_CONNEXIONCHANGED_STATUS_ENUM status)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putString(SkyControllerDeviceControllerWifiStateConnexionChangedNotificationSsidKey, ssid);

        // A null status is stored as the MAX constant's getValue() and logged as a bad value from
        // the device. Receivers therefore always find an int under the status key.
        notificationBundle.putInt(SkyControllerDeviceControllerWifiStateConnexionChangedNotificationStatusKey, ((status != null) ? status.getValue() : ARCOMMANDS_SKYCONTROLLER_WIFISTATE_CONNEXIONCHANGED_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_WIFISTATE_CONNEXIONCHANGED_STATUS_MAX.getValue()));
        if (status == null) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `status` in ConnexionChanged command from the device.");
        }


        // The single-record Bundle goes into the dictionary directly, with no list lookup, because
        // this event keeps no history.
        updateDictionary.putBundle(SkyControllerDeviceControllerWifiStateConnexionChangedNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerWifiStateConnexionChangedNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerWifiStateConnexionChangedNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Files one band/channel entry into the authorized-channel list kept under this notification
    // name. The band is stored as its getValue() int, while channel and in_or_out stay raw bytes.
    @Override
    public synchronized void onSkyControllerWifiStateWifiAuthChannelListChangedUpdate (ARCOMMANDS_SKYCONTROLLER_WIFISTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM band, byte channel, byte in_or_out)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        // A null band becomes the MAX value and is logged, but processing continues, so the entry
        // is still filed.
        notificationBundle.putInt(SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotificationBandKey, ((band != null) ? band.getValue() : ARCOMMANDS_SKYCONTROLLER_WIFISTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_ENUM.ARCOMMANDS_SKYCONTROLLER_WIFISTATE_WIFIAUTHCHANNELLISTCHANGED_BAND_MAX.getValue()));
        if (band == null) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `band` in WifiAuthChannelListChanged command from the device.");
        }

        notificationBundle.putByte(SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotificationChannelKey, channel);

        notificationBundle.putByte(SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotificationInOrOutKey, in_or_out);


        Bundle listDictionary = this.skyControllerNotificationDictionary.getBundle(SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotification);
        if (listDictionary == null) {
            listDictionary = new Bundle ();
        }

        // The key is the band enum formatted with %s, not the channel. Each band therefore holds a
        // single entry, and a later report for the same band replaces the earlier one even when
        // its channel differs. A null band is keyed as "null", while its stored int is the MAX
        // value.
        listDictionary.putBundle(String.format("%s", band), notificationBundle);

        notificationBundle = listDictionary;


        updateDictionary.putBundle(SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // No-argument event. It stores an empty Bundle under its name, replacing any earlier value, so
    // the dictionary records only that the event has occurred at least once.
    @Override
    public synchronized void onSkyControllerWifiStateAllWifiAuthChannelChangedUpdate ()
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();


        updateDictionary.putBundle(SkyControllerDeviceControllerWifiStateAllWifiAuthChannelChangedNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerWifiStateAllWifiAuthChannelChangedNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        // There is no putExtras call here. The broadcast carries only whatever extras other code
        // has put on this shared Intent, for example through
        // getSkyControllerDeviceControllerAndLibARCommandsIntent.
        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerWifiStateAllWifiAuthChannelChangedNotification);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Stores the signal level byte as received and replaces the previous value; nothing here
    // converts it to a percentage or to dBm.
    @Override
    public synchronized void onSkyControllerWifiStateWifiSignalChangedUpdate (byte level)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putByte(SkyControllerDeviceControllerWifiStateWifiSignalChangedNotificationLevelKey, level);


        updateDictionary.putBundle(SkyControllerDeviceControllerWifiStateWifiSignalChangedNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerWifiStateWifiSignalChangedNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerWifiStateWifiSignalChangedNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Adds one device name to the device list. The name is both the only value in its entry and,
    // through %s, the entry's key, so a repeated name overwrites its entry instead of adding
    // another. Names "x", "y", "x" leave two entries.
    @Override
    public synchronized void onSkyControllerDeviceStateDeviceListUpdate (String name)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putString(SkyControllerDeviceControllerDeviceStateDeviceListNotificationNameKey, name);


        // As with the other lists, the stored list is looked up first and grows across calls.
        // Nothing in this class removes a device from it.
        Bundle listDictionary = this.skyControllerNotificationDictionary.getBundle(SkyControllerDeviceControllerDeviceStateDeviceListNotification);
        if (listDictionary == null) {
            listDictionary = new Bundle ();
        }

        listDictionary.putBundle(String.format("%s", name), notificationBundle);

        notificationBundle = listDictionary;


        updateDictionary.putBundle(SkyControllerDeviceControllerDeviceStateDeviceListNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerDeviceStateDeviceListNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerDeviceStateDeviceListNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Records the device connection as one Bundle of status, name and product ID. The status
    // follows the null-to-MAX rule, and deviceProductID is kept as a short.
    @Override
    public synchronized void onSkyControllerDeviceStateConnexionChangedUpdate (ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM status, String deviceName, short deviceProductID)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putInt(SkyControllerDeviceControllerDeviceStateConnexionChangedNotificationStatusKey, ((status != null) ? status.getValue() : ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_DEVICESTATE_CONNEXIONCHANGED_STATUS_MAX.getValue()));
        if (status == null) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `status` in ConnexionChanged command from the device.");
        }

        notificationBundle.putString(SkyControllerDeviceControllerDeviceStateConnexionChangedNotificationDeviceNameKey, deviceName);

        notificationBundle.putShort(SkyControllerDeviceControllerDeviceStateConnexionChangedNotificationDeviceProductIDKey, deviceProductID);


        updateDictionary.putBundle(SkyControllerDeviceControllerDeviceStateConnexionChangedNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerDeviceStateConnexionChangedNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerDeviceStateConnexionChangedNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Payload-free event. The stored empty Bundle and the two broadcasts are the only record that
    // it happened. The broadcasts go out in the same order as in every other handler: generic
    // first, specific second.
    @Override
    public synchronized void onSkyControllerSettingsStateAllSettingsChangedUpdate ()
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();


        updateDictionary.putBundle(SkyControllerDeviceControllerSettingsStateAllSettingsChangedNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerSettingsStateAllSettingsChangedNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerSettingsStateAllSettingsChangedNotification);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Another payload-free event. Each call stores a fresh empty Bundle, so a receiver reading the
    // dictionary cannot tell how many reset events arrived, only that at least one has.
    @Override
    public synchronized void onSkyControllerSettingsStateResetChangedUpdate ()
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();


        updateDictionary.putBundle(SkyControllerDeviceControllerSettingsStateResetChangedNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerSettingsStateResetChangedNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerSettingsStateResetChangedNotification);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Keeps the latest serial number string as a single Bundle, which overwrites the previous one
    // on each call.
    @Override
    public synchronized void onSkyControllerSettingsStateProductSerialChangedUpdate (String serialNumber)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putString(SkyControllerDeviceControllerSettingsStateProductSerialChangedNotificationSerialNumberKey, serialNumber);


        updateDictionary.putBundle(SkyControllerDeviceControllerSettingsStateProductSerialChangedNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerSettingsStateProductSerialChangedNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerSettingsStateProductSerialChangedNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Stores the variant as an int from getValue(). The MAX value is stored in place of a null
    // variant and logged, so a receiver should treat that value as unknown rather than as a real
    // variant.
    @Override
    public synchronized void onSkyControllerSettingsStateProductVariantChangedUpdate (ARCOMMANDS_SKYCONTROLLER_SETTINGSSTATE_PRODUCTVARIANTCHANGED_VARIANT_ENUM variant)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putInt(SkyControllerDeviceControllerSettingsStateProductVariantChangedNotificationVariantKey, ((variant != null) ? variant.getValue() : ARCOMMANDS_SKYCONTROLLER_SETTINGSSTATE_PRODUCTVARIANTCHANGED_VARIANT_ENUM.ARCOMMANDS_SKYCONTROLLER_SETTINGSSTATE_PRODUCTVARIANTCHANGED_VARIANT_MAX.getValue()));
        if (variant == null) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `variant` in ProductVariantChanged command from the device.");
        }


        updateDictionary.putBundle(SkyControllerDeviceControllerSettingsStateProductVariantChangedNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerSettingsStateProductVariantChangedNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerSettingsStateProductVariantChangedNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // No-argument event that follows the same flow. The intent cache key and the dictionary key
    // are the same constant, so dictionary readers and broadcast receivers use one name for it.
    @Override
    public synchronized void onSkyControllerCommonStateAllStatesChangedUpdate ()
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();


        updateDictionary.putBundle(SkyControllerDeviceControllerCommonStateAllStatesChangedNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerCommonStateAllStatesChangedNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerCommonStateAllStatesChangedNotification);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Stores the percent byte unchanged, replacing the previous value. The stored Bundle and the
    // specific Intent's extras both hold the byte under the percent key.
    @Override
    public synchronized void onSkyControllerSkyControllerStateBatteryChangedUpdate (byte percent)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putByte(SkyControllerDeviceControllerSkyControllerStateBatteryChangedNotificationPercentKey, percent);


        updateDictionary.putBundle(SkyControllerDeviceControllerSkyControllerStateBatteryChangedNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerSkyControllerStateBatteryChangedNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerSkyControllerStateBatteryChangedNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Stores fixed as a raw byte; this code gives no meaning to particular values.
    @Override
    public synchronized void onSkyControllerSkyControllerStateGpsFixChangedUpdate (byte fixed)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putByte(SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotificationFixedKey, fixed);


        updateDictionary.putBundle(SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Replaces the whole position Bundle on each call, so the four stored values always come from
    // the same report. A reader never sees latitude from one update mixed with longitude from
    // another.
    @Override
    public synchronized void onSkyControllerSkyControllerStateGpsPositionChangedUpdate (double latitude, double longitude, double altitude, float heading)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putDouble(SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationLatitudeKey, latitude);

        notificationBundle.putDouble(SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationLongitudeKey, longitude);

        notificationBundle.putDouble(SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationAltitudeKey, altitude);

        notificationBundle.putFloat(SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotificationHeadingKey, heading);


        updateDictionary.putBundle(SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerSkyControllerStateGpsPositionChangedNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Records the SSID reported for the controller's access point, overwriting the previous value.
    @Override
    public synchronized void onSkyControllerAccessPointSettingsStateAccessPointSSIDChangedUpdate (String ssid)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putString(SkyControllerDeviceControllerAccessPointSettingsStateAccessPointSSIDChangedNotificationSsidKey, ssid);


        updateDictionary.putBundle(SkyControllerDeviceControllerAccessPointSettingsStateAccessPointSSIDChangedNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerAccessPointSettingsStateAccessPointSSIDChangedNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerAccessPointSettingsStateAccessPointSSIDChangedNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Stores the access point channel byte. Because Java bytes are signed, a channel above 127
    // reads back negative unless the receiver masks it with 0xFF.
    @Override
    public synchronized void onSkyControllerAccessPointSettingsStateAccessPointChannelChangedUpdate (byte channel)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putByte(SkyControllerDeviceControllerAccessPointSettingsStateAccessPointChannelChangedNotificationChannelKey, channel);


        updateDictionary.putBundle(SkyControllerDeviceControllerAccessPointSettingsStateAccessPointChannelChangedNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerAccessPointSettingsStateAccessPointChannelChangedNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerAccessPointSettingsStateAccessPointChannelChangedNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Takes two enum arguments, each checked separately. A null type and a null band each get
    // their own MAX value and their own log line, so one call can log twice. The channel byte is
    // stored unchanged.
    @Override
    public synchronized void onSkyControllerAccessPointSettingsStateWifiSelectionChangedUpdate (ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM type, ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM band, byte channel)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putInt(SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotificationTypeKey, ((type != null) ? type.getValue() : ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM.ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_MAX.getValue()));
        if (type == null) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `type` in WifiSelectionChanged command from the device.");
        }

        notificationBundle.putInt(SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotificationBandKey, ((band != null) ? band.getValue() : ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM.ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_MAX.getValue()));
        if (band == null) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `band` in WifiSelectionChanged command from the device.");
        }

        notificationBundle.putByte(SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotificationChannelKey, channel);


        updateDictionary.putBundle(SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Adds one gamepad control to a list, but the list key is the type enum formatted with %s, not
    // the id. Controls that share a type therefore overwrite each other: type A with id 1, then
    // type A with id 2, leaves one entry holding id 2.
    @Override
    public synchronized void onSkyControllerGamepadInfosStateGamepadControlUpdate (ARCOMMANDS_SKYCONTROLLER_GAMEPADINFOSSTATE_GAMEPADCONTROL_TYPE_ENUM type, int id, String name)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        // A null type is stored as the MAX int and logged. Its list key, however, comes from the
        // null reference itself, which gives "null".
        notificationBundle.putInt(SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotificationTypeKey, ((type != null) ? type.getValue() : ARCOMMANDS_SKYCONTROLLER_GAMEPADINFOSSTATE_GAMEPADCONTROL_TYPE_ENUM.ARCOMMANDS_SKYCONTROLLER_GAMEPADINFOSSTATE_GAMEPADCONTROL_TYPE_MAX.getValue()));
        if (type == null) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `type` in GamepadControl command from the device.");
        }

        notificationBundle.putInt(SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotificationIdKey, id);

        notificationBundle.putString(SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotificationNameKey, name);


        Bundle listDictionary = this.skyControllerNotificationDictionary.getBundle(SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotification);
        if (listDictionary == null) {
            listDictionary = new Bundle ();
        }

        listDictionary.putBundle(String.format("%s", type), notificationBundle);

        notificationBundle = listDictionary;


        updateDictionary.putBundle(SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerGamepadInfosStateGamepadControlNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // No-argument event after the gamepad control reports. It stores an empty Bundle under its own
    // name and leaves the control list untouched.
    @Override
    public synchronized void onSkyControllerGamepadInfosStateAllGamepadControlsSentUpdate ()
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();


        updateDictionary.putBundle(SkyControllerDeviceControllerGamepadInfosStateAllGamepadControlsSentNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerGamepadInfosStateAllGamepadControlsSentNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerGamepadInfosStateAllGamepadControlsSentNotification);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // key_id is formatted with %d as the list key. key_id 4 mapped to "u1" and then to "u2" leaves
    // one entry, "4", holding "u2". Negative ids keep their sign: -1 becomes "-1".
    @Override
    public synchronized void onSkyControllerButtonMappingsStateCurrentButtonMappingsUpdate (int key_id, String mapping_uid)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putInt(SkyControllerDeviceControllerButtonMappingsStateCurrentButtonMappingsNotificationKeyIdKey, key_id);

        notificationBundle.putString(SkyControllerDeviceControllerButtonMappingsStateCurrentButtonMappingsNotificationMappingUidKey, mapping_uid);


        Bundle listDictionary = this.skyControllerNotificationDictionary.getBundle(SkyControllerDeviceControllerButtonMappingsStateCurrentButtonMappingsNotification);
        if (listDictionary == null) {
            listDictionary = new Bundle ();
        }

        // A String key is needed because Bundle keys are strings; %d gives the plain decimal form
        // of the int id.
        listDictionary.putBundle(String.format("%d", key_id), notificationBundle);

        notificationBundle = listDictionary;


        updateDictionary.putBundle(SkyControllerDeviceControllerButtonMappingsStateCurrentButtonMappingsNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerButtonMappingsStateCurrentButtonMappingsNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerButtonMappingsStateCurrentButtonMappingsNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Payload-free event. It does not clear or replace the current button mapping list, which
    // stays under its own name.
    @Override
    public synchronized void onSkyControllerButtonMappingsStateAllCurrentButtonMappingsSentUpdate ()
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();


        updateDictionary.putBundle(SkyControllerDeviceControllerButtonMappingsStateAllCurrentButtonMappingsSentNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerButtonMappingsStateAllCurrentButtonMappingsSentNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerButtonMappingsStateAllCurrentButtonMappingsSentNotification);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Adds an available button mapping keyed by mapping_uid, so each uid appears once and its name
    // is the latest one reported.
    @Override
    public synchronized void onSkyControllerButtonMappingsStateAvailableButtonMappingsUpdate (String mapping_uid, String name)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putString(SkyControllerDeviceControllerButtonMappingsStateAvailableButtonMappingsNotificationMappingUidKey, mapping_uid);

        notificationBundle.putString(SkyControllerDeviceControllerButtonMappingsStateAvailableButtonMappingsNotificationNameKey, name);


        Bundle listDictionary = this.skyControllerNotificationDictionary.getBundle(SkyControllerDeviceControllerButtonMappingsStateAvailableButtonMappingsNotification);
        if (listDictionary == null) {
            listDictionary = new Bundle ();
        }

        // A null mapping_uid is both stored as a null string and used as the key "null".
        listDictionary.putBundle(String.format("%s", mapping_uid), notificationBundle);

        notificationBundle = listDictionary;


        updateDictionary.putBundle(SkyControllerDeviceControllerButtonMappingsStateAvailableButtonMappingsNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerButtonMappingsStateAvailableButtonMappingsNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerButtonMappingsStateAvailableButtonMappingsNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Payload-free event for the available button mappings. Its stored empty Bundle sits next to,
    // not inside, the list it follows.
    @Override
    public synchronized void onSkyControllerButtonMappingsStateAllAvailableButtonsMappingsSentUpdate ()
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();


        updateDictionary.putBundle(SkyControllerDeviceControllerButtonMappingsStateAllAvailableButtonsMappingsSentNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerButtonMappingsStateAllAvailableButtonsMappingsSentNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerButtonMappingsStateAllAvailableButtonsMappingsSentNotification);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Files the mapping for one axis, keyed by axis_id formatted with %d. Axis 2 reported twice
    // keeps only the second mapping_uid. This list is separate from the button mapping list
    // because it uses a different notification name.
    @Override
    public synchronized void onSkyControllerAxisMappingsStateCurrentAxisMappingsUpdate (int axis_id, String mapping_uid)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putInt(SkyControllerDeviceControllerAxisMappingsStateCurrentAxisMappingsNotificationAxisIdKey, axis_id);

        notificationBundle.putString(SkyControllerDeviceControllerAxisMappingsStateCurrentAxisMappingsNotificationMappingUidKey, mapping_uid);


        Bundle listDictionary = this.skyControllerNotificationDictionary.getBundle(SkyControllerDeviceControllerAxisMappingsStateCurrentAxisMappingsNotification);
        if (listDictionary == null) {
            listDictionary = new Bundle ();
        }

        listDictionary.putBundle(String.format("%d", axis_id), notificationBundle);

        notificationBundle = listDictionary;


        updateDictionary.putBundle(SkyControllerDeviceControllerAxisMappingsStateCurrentAxisMappingsNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerAxisMappingsStateCurrentAxisMappingsNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerAxisMappingsStateCurrentAxisMappingsNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Payload-free event for current axis mappings. It leaves the per-axis list as it is.
    @Override
    public synchronized void onSkyControllerAxisMappingsStateAllCurrentAxisMappingsSentUpdate ()
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();


        updateDictionary.putBundle(SkyControllerDeviceControllerAxisMappingsStateAllCurrentAxisMappingsSentNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerAxisMappingsStateAllCurrentAxisMappingsSentNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerAxisMappingsStateAllCurrentAxisMappingsSentNotification);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Adds an available axis mapping keyed by its uid string. A uid that also appears among button
    // mappings does not collide, because the two lists live under different names.
    @Override
    public synchronized void onSkyControllerAxisMappingsStateAvailableAxisMappingsUpdate (String mapping_uid, String name)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putString(SkyControllerDeviceControllerAxisMappingsStateAvailableAxisMappingsNotificationMappingUidKey, mapping_uid);

        notificationBundle.putString(SkyControllerDeviceControllerAxisMappingsStateAvailableAxisMappingsNotificationNameKey, name);


        Bundle listDictionary = this.skyControllerNotificationDictionary.getBundle(SkyControllerDeviceControllerAxisMappingsStateAvailableAxisMappingsNotification);
        if (listDictionary == null) {
            listDictionary = new Bundle ();
        }

        listDictionary.putBundle(String.format("%s", mapping_uid), notificationBundle);

        notificationBundle = listDictionary;


        updateDictionary.putBundle(SkyControllerDeviceControllerAxisMappingsStateAvailableAxisMappingsNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerAxisMappingsStateAvailableAxisMappingsNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerAxisMappingsStateAvailableAxisMappingsNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Payload-free event after available axis mappings. It stores and broadcasts an empty Bundle
    // like the other such events.
    @Override
    public synchronized void onSkyControllerAxisMappingsStateAllAvailableAxisMappingsSentUpdate ()
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();


        updateDictionary.putBundle(SkyControllerDeviceControllerAxisMappingsStateAllAvailableAxisMappingsSentNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerAxisMappingsStateAllAvailableAxisMappingsSentNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerAxisMappingsStateAllAvailableAxisMappingsSentNotification);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Records the filter for one axis, keyed by axis_id with %d. For example, axis 0 is stored
    // under "0". A later filter for the same axis replaces the earlier one, and axes never
    // reported are simply absent.
    @Override
    public synchronized void onSkyControllerAxisFiltersStateCurrentAxisFiltersUpdate (int axis_id, String filter_uid_or_builder)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putInt(SkyControllerDeviceControllerAxisFiltersStateCurrentAxisFiltersNotificationAxisIdKey, axis_id);

        notificationBundle.putString(SkyControllerDeviceControllerAxisFiltersStateCurrentAxisFiltersNotificationFilterUidOrBuilderKey, filter_uid_or_builder);


        Bundle listDictionary = this.skyControllerNotificationDictionary.getBundle(SkyControllerDeviceControllerAxisFiltersStateCurrentAxisFiltersNotification);
        if (listDictionary == null) {
            listDictionary = new Bundle ();
        }

        listDictionary.putBundle(String.format("%d", axis_id), notificationBundle);

        notificationBundle = listDictionary;


        updateDictionary.putBundle(SkyControllerDeviceControllerAxisFiltersStateCurrentAxisFiltersNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerAxisFiltersStateCurrentAxisFiltersNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerAxisFiltersStateCurrentAxisFiltersNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Payload-free event for current axis filters. The filter list built by the previous handler
    // is neither read nor changed here.
    @Override
    public synchronized void onSkyControllerAxisFiltersStateAllCurrentFiltersSentUpdate ()
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();


        updateDictionary.putBundle(SkyControllerDeviceControllerAxisFiltersStateAllCurrentFiltersSentNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerAxisFiltersStateAllCurrentFiltersSentNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerAxisFiltersStateAllCurrentFiltersSentNotification);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Adds a preset filter keyed by filter_uid. Its name is stored next to the uid in the same
    // entry, so a receiver can list presets by iterating the list's keys.
    @Override
    public synchronized void onSkyControllerAxisFiltersStatePresetAxisFiltersUpdate (String filter_uid, String name)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putString(SkyControllerDeviceControllerAxisFiltersStatePresetAxisFiltersNotificationFilterUidKey, filter_uid);

        notificationBundle.putString(SkyControllerDeviceControllerAxisFiltersStatePresetAxisFiltersNotificationNameKey, name);


        Bundle listDictionary = this.skyControllerNotificationDictionary.getBundle(SkyControllerDeviceControllerAxisFiltersStatePresetAxisFiltersNotification);
        if (listDictionary == null) {
            listDictionary = new Bundle ();
        }

        listDictionary.putBundle(String.format("%s", filter_uid), notificationBundle);

        notificationBundle = listDictionary;


        updateDictionary.putBundle(SkyControllerDeviceControllerAxisFiltersStatePresetAxisFiltersNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerAxisFiltersStatePresetAxisFiltersNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerAxisFiltersStatePresetAxisFiltersNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Payload-free event for preset filters, handled the same way as the other no-argument events.
    @Override
    public synchronized void onSkyControllerAxisFiltersStateAllPresetFiltersSentUpdate ()
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();


        updateDictionary.putBundle(SkyControllerDeviceControllerAxisFiltersStateAllPresetFiltersSentNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerAxisFiltersStateAllPresetFiltersSentNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerAxisFiltersStateAllPresetFiltersSentNotification);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Stores the piloting source as a getValue() int, replacing the previous one. A null source is
    // stored as the MAX value and logged.
    @Override
    public synchronized void onSkyControllerCoPilotingStatePilotingSourceUpdate (ARCOMMANDS_SKYCONTROLLER_COPILOTINGSTATE_PILOTINGSOURCE_SOURCE_ENUM source)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putInt(SkyControllerDeviceControllerCoPilotingStatePilotingSourceNotificationSourceKey, ((source != null) ? source.getValue() : ARCOMMANDS_SKYCONTROLLER_COPILOTINGSTATE_PILOTINGSOURCE_SOURCE_ENUM.ARCOMMANDS_SKYCONTROLLER_COPILOTINGSTATE_PILOTINGSOURCE_SOURCE_MAX.getValue()));
        if (source == null) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `source` in PilotingSource command from the device.");
        }


        updateDictionary.putBundle(SkyControllerDeviceControllerCoPilotingStatePilotingSourceNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerCoPilotingStatePilotingSourceNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerCoPilotingStatePilotingSourceNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Records the calibration status and the three axis quality bytes in one Bundle. A null status
    // still lets the quality bytes through, because only the status falls back to MAX.
    @Override
    public synchronized void onSkyControllerCalibrationStateMagnetoCalibrationStateUpdate (ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM status, byte X_Quality, byte Y_Quality, byte Z_Quality)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putInt(SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationStatusKey, ((status != null) ? status.getValue() : ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM.ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_MAX.getValue()));
        if (status == null) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Bad value for argument `status` in MagnetoCalibrationState command from the device.");
        }

        notificationBundle.putByte(SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationXQualityKey, X_Quality);

        notificationBundle.putByte(SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationYQualityKey, Y_Quality);

        notificationBundle.putByte(SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationZQualityKey, Z_Quality);


        updateDictionary.putBundle(SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Stores the enabled byte as received. The value arrives as a byte, not a boolean, so
    // receivers decide how to read it.
    @Override
    public synchronized void onSkyControllerCalibrationStateMagnetoCalibrationQualityUpdatesStateUpdate (byte enabled)
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();

        notificationBundle.putByte(SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationQualityUpdatesStateNotificationEnabledKey, enabled);


        updateDictionary.putBundle(SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationQualityUpdatesStateNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationQualityUpdatesStateNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationQualityUpdatesStateNotification);
        intent.putExtras(notificationBundle);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Payload-free event. The broadcast Intent gets no extras from this handler.
    @Override
    public synchronized void onSkyControllerButtonEventsSettingsUpdate ()
    {
        Bundle updateDictionary = new Bundle ();
        Bundle notificationBundle = new Bundle ();


        updateDictionary.putBundle(SkyControllerDeviceControllerButtonEventsSettingsNotification, notificationBundle);
        this.skyControllerNotificationDictionary.putBundle(SkyControllerDeviceControllerButtonEventsSettingsNotification, notificationBundle);
        Intent intentDicChanged = new Intent(skyControllerDeviceControllerNotificationDictionaryChanged);
        intentDicChanged.putExtras(updateDictionary);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intentDicChanged);

        Intent intent = this.skyControllerDeviceControllerAndLibARCommandsIntentCache.get(SkyControllerDeviceControllerButtonEventsSettingsNotification);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    // Builds a RequestWifiList command and queues it with the inherited sendData, using the
    // caller's buffer id, timeout policy and notification data unchanged. Returns true only when
    // the generator returned OK and sendData reported success. Either failure is logged with the
    // same message and returns false, so the log does not tell the two apart.
    protected boolean SkyControllerDeviceController_SendWifiRequestWifiList (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
    {
        // The initial OK is overwritten by the set call. sentStatus starts false, so a generator
        // error falls through to the failure log without calling sendData.
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerWifiRequestWifiList();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            // dispose runs on the OK path only after sendData has returned.
            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send RequestWifiList command.");
        }

        return sentStatus;
    }

    // Same build, send and log pattern with a command that takes no arguments. The only failure
    // sources are the generator result and sendData's return.
    protected boolean SkyControllerDeviceController_SendWifiRequestCurrentWifi (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerWifiRequestCurrentWifi();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send RequestCurrentWifi command.");
        }

        return sentStatus;
    }

    // Carries bssid, ssid and pass in one command. The failure log names only the command, not any
    // of these strings, so the password never reaches the log.
    protected boolean SkyControllerDeviceController_SendWifiConnectToWifi (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, String bssid, String ssid, String pass)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerWifiConnectToWifi(bssid, ssid, pass);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send ConnectToWifi command.");
        }

        return sentStatus;
    }

    // Sends a ForgetWifi command for the given ssid. Whether the generator accepts a null ssid is
    // decided by setSkyControllerWifiForgetWifi; here a non-OK result simply yields false.
    protected boolean SkyControllerDeviceController_SendWifiForgetWifi (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, String ssid)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerWifiForgetWifi(ssid);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send ForgetWifi command.");
        }

        return sentStatus;
    }

    // No-argument WifiAuthChannel command. The caller picks the buffer and timeout policy, and
    // both are passed to sendData as given.
    protected boolean SkyControllerDeviceController_SendWifiWifiAuthChannel (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerWifiWifiAuthChannel();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send WifiAuthChannel command.");
        }

        return sentStatus;
    }

    // No-argument RequestDeviceList command, sent with the same OK check and single failure log as
    // the other Send methods.
    protected boolean SkyControllerDeviceController_SendDeviceRequestDeviceList (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerDeviceRequestDeviceList();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send RequestDeviceList command.");
        }

        return sentStatus;
    }

    // No-argument RequestCurrentDevice command. The returned boolean only reports that the command
    // was handed to sendData successfully.
    protected boolean SkyControllerDeviceController_SendDeviceRequestCurrentDevice (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerDeviceRequestCurrentDevice();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send RequestCurrentDevice command.");
        }

        return sentStatus;
    }

    // Sends ConnectToDevice with the given device name. The name goes into the generator call as
    // given, with no trimming or check here.
    protected boolean SkyControllerDeviceController_SendDeviceConnectToDevice (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, String name)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerDeviceConnectToDevice(name);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send ConnectToDevice command.");
        }

        return sentStatus;
    }

    // No-argument AllSettings command. The cmdError variable is used only for the OK comparison
    // and is not returned.
    protected boolean SkyControllerDeviceController_SendSettingsAllSettings (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerSettingsAllSettings();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send AllSettings command.");
        }

        return sentStatus;
    }

    // No-argument Reset command. A false return covers both a generator error and a send failure.
    protected boolean SkyControllerDeviceController_SendSettingsReset (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerSettingsReset();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send Reset command.");
        }

        return sentStatus;
    }

    // No-argument AllStates command, following the same single-attempt pattern: nothing here
    // retries a failed send.
    protected boolean SkyControllerDeviceController_SendCommonAllStates (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerCommonAllStates();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send AllStates command.");
        }

        return sentStatus;
    }

    // Sends the access point SSID string. A failure logs the command name but not the SSID.
    protected boolean SkyControllerDeviceController_SendAccessPointSettingsAccessPointSSID (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, String ssid)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerAccessPointSettingsAccessPointSSID(ssid);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send AccessPointSSID command.");
        }

        return sentStatus;
    }

    // Sends the access point channel as a byte. The value is passed as given; no range check
    // happens in this method.
    protected boolean SkyControllerDeviceController_SendAccessPointSettingsAccessPointChannel (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, byte channel)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerAccessPointSettingsAccessPointChannel(channel);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send AccessPointChannel command.");
        }

        return sentStatus;
    }

    // Passes the type and band enums and the channel byte to the generator together. One generator
    // call builds the whole command, so a non-OK result for any argument skips sending.
    protected boolean SkyControllerDeviceController_SendAccessPointSettingsWifiSelection (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_TYPE_ENUM type, ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_BAND_ENUM band, byte channel)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerAccessPointSettingsWifiSelection(type, band, channel);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send WifiSelection command.");
        }

        return sentStatus;
    }

    // No-argument ResetOrientation command, sent and checked like the others.
    protected boolean SkyControllerDeviceController_SendCameraResetOrientation (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerCameraResetOrientation();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send ResetOrientation command.");
        }

        return sentStatus;
    }

    // No-argument GetGamepadControls command. The caller supplies notificationData, which is
    // forwarded to sendData without being inspected.
    protected boolean SkyControllerDeviceController_SendGamepadInfosGetGamepadControls (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerGamepadInfosGetGamepadControls();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send GetGamepadControls command.");
        }

        return sentStatus;
    }

    // No-argument GetCurrentButtonMappings command, sent once per call.
    protected boolean SkyControllerDeviceController_SendButtonMappingsGetCurrentButtonMappings (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerButtonMappingsGetCurrentButtonMappings();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send GetCurrentButtonMappings command.");
        }

        return sentStatus;
    }

    // No-argument GetAvailableButtonMappings command. Its log message names
    // GetAvailableButtonMappings, so failures can be told apart from those of the other mapping
    // requests.
    protected boolean SkyControllerDeviceController_SendButtonMappingsGetAvailableButtonMappings (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerButtonMappingsGetAvailableButtonMappings();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send GetAvailableButtonMappings command.");
        }

        return sentStatus;
    }

    // Sends one button mapping: key_id as an int and mapping_uid as a string, both passed to the
    // generator unchanged.
    protected boolean SkyControllerDeviceController_SendButtonMappingsSetButtonMapping (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, int key_id, String mapping_uid)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerButtonMappingsSetButtonMapping(key_id, mapping_uid);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send SetButtonMapping command.");
        }

        return sentStatus;
    }

    // No-argument DefaultButtonMapping command, with the same return rules as the other Send
    // methods.
    protected boolean SkyControllerDeviceController_SendButtonMappingsDefaultButtonMapping (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerButtonMappingsDefaultButtonMapping();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send DefaultButtonMapping command.");
        }

        return sentStatus;
    }

    // No-argument GetCurrentAxisMappings command. A false result is also logged here, so callers
    // need not log it again.
    protected boolean SkyControllerDeviceController_SendAxisMappingsGetCurrentAxisMappings (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerAxisMappingsGetCurrentAxisMappings();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send GetCurrentAxisMappings command.");
        }

        return sentStatus;
    }

    // No-argument GetAvailableAxisMappings command, built fresh for each call and released after
    // sending.
    protected boolean SkyControllerDeviceController_SendAxisMappingsGetAvailableAxisMappings (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerAxisMappingsGetAvailableAxisMappings();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send GetAvailableAxisMappings command.");
        }

        return sentStatus;
    }

    // Sends one axis mapping: axis_id as an int and mapping_uid as a string.
    protected boolean SkyControllerDeviceController_SendAxisMappingsSetAxisMapping (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, int axis_id, String mapping_uid)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerAxisMappingsSetAxisMapping(axis_id, mapping_uid);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send SetAxisMapping command.");
        }

        return sentStatus;
    }

    // No-argument DefaultAxisMapping command, sent through the same buffer and timeout parameters
    // the caller passes in.
    protected boolean SkyControllerDeviceController_SendAxisMappingsDefaultAxisMapping (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerAxisMappingsDefaultAxisMapping();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send DefaultAxisMapping command.");
        }

        return sentStatus;
    }

    // No-argument GetCurrentAxisFilters command, following the shared build, send and log pattern.
    protected boolean SkyControllerDeviceController_SendAxisFiltersGetCurrentAxisFilters (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerAxisFiltersGetCurrentAxisFilters();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send GetCurrentAxisFilters command.");
        }

        return sentStatus;
    }

    // No-argument GetPresetAxisFilters command. Each call allocates its own ARCommand, so
    // concurrent calls do not share command state.
    protected boolean SkyControllerDeviceController_SendAxisFiltersGetPresetAxisFilters (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerAxisFiltersGetPresetAxisFilters();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send GetPresetAxisFilters command.");
        }

        return sentStatus;
    }

    // Sends a filter for one axis: axis_id as an int and filter_uid_or_builder as a string,
    // neither checked here.
    protected boolean SkyControllerDeviceController_SendAxisFiltersSetAxisFilter (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, int axis_id, String filter_uid_or_builder)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerAxisFiltersSetAxisFilter(axis_id, filter_uid_or_builder);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send SetAxisFilter command.");
        }

        return sentStatus;
    }

    // No-argument DefaultAxisFilters command, returning false and logging if either step fails.
    protected boolean SkyControllerDeviceController_SendAxisFiltersDefaultAxisFilters (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerAxisFiltersDefaultAxisFilters();
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send DefaultAxisFilters command.");
        }

        return sentStatus;
    }

    // Sends the requested piloting source. The enum type here belongs to the command side and
    // differs from the one the PilotingSource state handler receives.
    protected boolean SkyControllerDeviceController_SendCoPilotingSetPilotingSource (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, ARCOMMANDS_SKYCONTROLLER_COPILOTING_SETPILOTINGSOURCE_SOURCE_ENUM source)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerCoPilotingSetPilotingSource(source);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send SetPilotingSource command.");
        }

        return sentStatus;
    }

    // Sends the enable byte for magneto calibration quality updates. Like every Send method, it
    // returns sendData's result on the OK path and false otherwise.
    protected boolean SkyControllerDeviceController_SendCalibrationEnableMagnetoCalibrationQualityUpdates (int bufferId, ARNETWORK_MANAGER_CALLBACK_RETURN_ENUM timeoutPolicy, NetworkNotificationData notificationData, byte enable)
    {
        ARCOMMANDS_GENERATOR_ERROR_ENUM cmdError = ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK;
        boolean sentStatus = false;
        ARCommand command = new ARCommand();

        cmdError = command.setSkyControllerCalibrationEnableMagnetoCalibrationQualityUpdates(enable);
        if (cmdError == ARCOMMANDS_GENERATOR_ERROR_ENUM.ARCOMMANDS_GENERATOR_OK) {
            sentStatus = sendData(command, bufferId, timeoutPolicy, notificationData);

            command.dispose();
        }

        if (!sentStatus) {
            ARSALPrint.e(SKYCONTROLLERDEVICECONTROLLERANDLIBARCOMMANDS_TAG, "Failed to send EnableMagnetoCalibrationQualityUpdates command.");
        }

        return sentStatus;
    }

}
