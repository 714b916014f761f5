/*
 * Runs the network settings page for a connected fixed-wing device: product name, Wi-Fi selection
 * mode and band, manual channel, country, outdoor mode and WPA2 security. Device state arrives as
 * keyed sub-bundles of the controller's notification dictionary. onNotificationDictionaryChanged
 * passes each key through checkAndProcessIncomingNotification, which runs the matching listener
 * built in the constructor on the UI thread, and that listener updates fields and widgets. User
 * actions go the other way, as userRequested calls on the controller; the outdoor switch and the
 * selection controls stay disabled until the device's answering notification turns them back on.
 * Two small state machines keep at most one Wi-Fi scan and one authorized-channel scan
 * outstanding, and each completed Wi-Fi scan starts the next one.
 */
package com.renrinix.freeflight3.settings.fixedwing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITYCHANGED_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORK_WIFISCAN_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARAlertDialog.Builder;
import com.renrinix.arsdk.argraphics.ARArrayAdapter;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARDropDownList;
import com.renrinix.arsdk.argraphics.ARDropDownListDebouncer;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.OnARCheckBoxCheckedChangedListener;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DEVICE_CONTROLER_STATE_ENUM;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.graphics.EditTextUtils;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.settings.generic.OnDeviceDisconnectionListener;
import com.renrinix.freeflight3.settings.wpa2.Wpa2DialogFragment;
import com.renrinix.freeflight3.settings.wpa2.Wpa2DialogListener;
import com.renrinix.freeflight3.settings.wpa2.Wpa2DisableDialogFragment;
import com.renrinix.freeflight3.settings.wpa2.Wpa2EnableDialogFragment;
import com.renrinix.freeflight3.settings.wpa2.Wpa2RestartDialogFragment;
import com.renrinix.freeflight3.settings.wpa2.Wpa2SecurityDialogFragment;
import com.renrinix.freeflight3.settings.wpa2.Wpa2WaitDialogFragment;
import com.renrinix.freeflight3.ui.WifiChannelsView;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.ThemeUtils;
import com.renrinix.freeflight3.utils.WifiChannelUtils;
import com.renrinix.freeflight3.utils.WifiChannelUtils.ChannelInfo;
import com.renrinix.freeflight3.utils.WifiChannelUtils.WifiCountry;
import com.renrinix.freeflight3.utils.WifiChannelUtils.WifiNetworkStatus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The page is its own listener for the two dropdowns (through their debouncers), the outdoor
 * switch, both segmented controls and the channel graph, so several callbacks below tell their
 * source apart by comparing the view argument with a field.
 */
public class FixedWingNetworkSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate, ARSettingsPageInterface, WifiChannelsView.OnChannelClickListener, ARSegmentedControl.OnSegmentItemCheckedChangeListener, AdapterView.OnItemSelectedListener, OnARCheckBoxCheckedChangedListener, OnDeviceDisconnectionListener {
    private static final String AUTO_COUNTRY_CODE = "AUTO";
    /**
     * When automatic country is on and the device reports one of these codes, updateShownCountry
     * disables the country dropdown; in every other case that method turns it on.
     */
    private static final String[] DISABLED_COUNTRIES = {"US", "CA", "IL"};
    private static final String TAG = FixedWingNetworkSettingsPage.class.getSimpleName();
    private Typeface mTypeface;
    private EditText mEditText;
    private WifiChannelsView mWifiChannelsView;
    private ARSegmentedControl mSegmentedWifiType;
    private ARSegmentedControl mSegmentedWifiBand;
    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    /**
     * Full country list with an extra "AUTO" entry at index 0, built once in onCreateView; it is
     * the list given to dropdownAdapter, so positions in the adapter match indexes here.
     */
    private List<WifiChannelUtils.WifiCountry> countryList;
    private LocalCountryAdapter dropdownAdapter;
    private LocalChannelAdapter manChannelsAdapter;
    private ARDropDownList manualChannelListBox;
    private ARDropDownList countryListBox;
    /**
     * Unfiltered authorized channels from the latest auth-channel notification, with channel 0
     * entries already dropped; filterChannelListContent reads it to rebuild mAuthChannelFinalList.
     */
    private List<ChannelInfo> mAuthChannelList;
    /**
     * Starts as the full channel table and is later cleared and refilled in place by
     * filterChannelListContent; manChannelsAdapter receives this same object in onCreateView, so
     * it must be changed in place and never reassigned, or the dropdown would stop following it.
     */
    private List<ChannelInfo> mAuthChannelFinalList;
    /**
     * Networks found by the current Wi-Fi scan; refilled on the UI thread from the scan-list
     * notification and handed to the channel graph only when the scan-complete notification
     * arrives.
     */
    private List<WifiNetworkStatus> mWifiList;
    private BroadcastReceiver deviceControllerOnStart;
    /**
     * STARTED while a request to the device is outstanding; the restart methods send a request
     * only from STOPPED, and the completion listeners act only in STARTED. Only STOPPED and
     * STARTED are ever assigned here.
     */
    private ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM mWifiAuthScanState;
    private ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM mWifiScanState;
    private ARCOMMANDS_ARDRONE3_NETWORK_WIFISCAN_BAND_ENUM mWifiCurrentBand;
    /**
     * Band and channel the device reports as currently selected, both 0 until the first selection
     * notification; the channel is held unsigned in the range 0 to 255 and is sent back as a byte.
     */
    private int mCurrentBand;
    private int mCurrentChannel;
    private ARCheckBox outdoorCheckbox;
    private ARCheckBox wpa2Checkbox;
    private ARDropDownListDebouncer countryDropdownDebouncer;
    private ARDropDownListDebouncer channelDropdownDebouncer;
    /**
     * Mirrors the device's outdoor setting; filterChannelListContent uses it to choose between
     * indoor-only and outdoor-only channels.
     */
    private boolean mIsOutdoor = false;
    private boolean isWifiCountryAuto = false;
    /**
     * True while the country is automatic; set from the device's notification and also set at once
     * by the user-action methods, before the device has answered.
     */
    private boolean isAutoCountry = false;
    /**
     * Null until a country notification arrives or the user picks a country; findCountryPosition
     * then finds nothing and the dropdown keeps its selection.
     */
    private String currentCountryCode = null;
    private String mProductName;
    private ARLabel mProductNameLabel;
    /**
     * Weak reference to the WPA2 dialog last shown under the "dialog" tag; get() may return null
     * once that dialog is gone, and every use checks for it.
     */
    private WeakReference<DialogFragment> mCurrentDialog;
    /**
     * One listener per notification key; onNotificationDictionaryChanged pairs each field with its
     * key, and each listener receives only that key's sub-bundle.
     */
    private FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener mCountryChangedNotificationListener;
    private FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener mProductNameChangedNotificationListener;

    private FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener mWifiAuthChannelListChangedNotificationListener;

    private FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener mAllWifiAuthChannelChangedNotificationListener;

    private FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener mWifiSelectionChangedNotificationListener;

    private FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener mWifiScanListChangedNotificationListener;

    private FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener mAllWifiScanChangedNotificationListener;

    private FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener mOutdoorChangedNotificationListener;

    private FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener autoCountryChangedNotificationListener;

    private FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener flyingStateChangedNotificationListener;

    private FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener mWifiSecurityChangedNotificationListener;

    /**
     * Builds every notification listener up front; none runs until
     * checkAndProcessIncomingNotification posts it, which needs the fragment added and a device
     * controller present.
     */
    public FixedWingNetworkSettingsPage() {
        // Stores the device's country code, refreshes the dropdown and asks the device for a fresh
        // authorized-channel list, whose completion later refilters the channel display.
        this.mCountryChangedNotificationListener = new FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener() {
            public void onNotificationBundleChanged(Bundle dict, String key, FixedWingDeviceController device) {
                final String newCountryCode = dict.getString("DeviceControllerSettingsStateCountryChangedNotificationCodeKey");
                if (FixedWingNetworkSettingsPage.this.getActivity() != null) {
                    // The listener is already called on the UI thread, and Activity.runOnUiThread
                    // runs the runnable at once when called from that thread, so this wrapper does
                    // not delay the work.
                    FixedWingNetworkSettingsPage.this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            FixedWingNetworkSettingsPage.this.setCountry(newCountryCode);
                            FixedWingNetworkSettingsPage.this.restartNetworkCountryAuthScan();
                        }
                    });
                }

            }
        };
        // The product name is also shown as the label of the current channel in the graph, so the
        // graph is refreshed along with the text field.
        this.mProductNameChangedNotificationListener = new FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener() {
            public void onNotificationBundleChanged(Bundle dict, String key, FixedWingDeviceController device) {
                FixedWingNetworkSettingsPage.this.mProductName = dict.getString("DeviceControllerSettingsStateProductNameChangedNotificationNameKey");
                if (FixedWingNetworkSettingsPage.this.getActivity() != null) {
                    FixedWingNetworkSettingsPage.this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            FixedWingNetworkSettingsPage.this.updateCurrentOnChannelsView();
                            FixedWingNetworkSettingsPage.this.mEditText.setText(FixedWingNetworkSettingsPage.this.mProductName);
                            // The name field is disabled in onCreateView and first becomes
                            // editable here, once the device has reported a name to edit.
                            FixedWingNetworkSettingsPage.this.mEditText.setEnabled(true);
                        }
                    });
                }

            }
        };
        // Rebuilds the raw authorized-channel list from one sub-bundle per channel id. It only
        // replaces mAuthChannelList; nothing is filtered or drawn until the all-channels-sent
        // notification arrives.
        this.mWifiAuthChannelListChangedNotificationListener = new FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener() {
            public void onNotificationBundleChanged(Bundle dict, String key, FixedWingDeviceController device) {
                Log.v(FixedWingNetworkSettingsPage.TAG, "[notif] wifi channels list changed");
                List<ChannelInfo> wlist = new ArrayList();
                wlist.clear();
                CopyOnWriteArrayList<String> keys = new CopyOnWriteArrayList();
                Bundle copiedBundle;
                // Copies the bundle while holding its monitor and then reads only the copy, so the
                // loop below walks a fixed snapshot of keys and values.
                synchronized(dict) {
                    copiedBundle = new Bundle(dict);
                }

                keys.addAll(copiedBundle.keySet());
                Iterator keyIter = keys.iterator();

                while(keyIter.hasNext()) {
                    String idstr = (String)keyIter.next();
                    Bundle b = copiedBundle.getBundle(idstr);
                    if (b != null) {
                        int band = b.getInt("ARDrone3DeviceControllerNetworkStateWifiAuthChannelListChangedNotificationBandKey");
                        byte channelByte = b.getByte("ARDrone3DeviceControllerNetworkStateWifiAuthChannelListChangedNotificationChannelKey");
                        // Masks the signed byte back to 0 to 255; for example a byte of -91
                        // becomes 165, so 5 GHz channel numbers above 127 survive.
                        int channel = channelByte & 255;
                        // Entries with channel 0 are skipped and never reach the list.
                        if (channel != 0) {
                            // bit 1: allowed indoor, bit 0: allowed outdoor
                            byte inOrOutInt = b.getByte("ARDrone3DeviceControllerNetworkStateWifiAuthChannelListChangedNotificationInOrOutKey");
                            // For example a flag value of 2 (binary 10) gives indoor allowed and
                            // outdoor not allowed, and 3 allows both.
                            boolean inChannel = (inOrOutInt >> 1 & 1) != 0;
                            boolean outChannel = (inOrOutInt >> 0 & 1) != 0;
                            ChannelInfo info = new ChannelInfo();
                            info.band = band;
                            info.channel = channel;
                            info.indoorAllowed = inChannel;
                            info.outdoorAllowed = outChannel;
                            wlist.add(info);
                        }
                    }
                }

                // Clears and refills the existing list object rather than assigning a new one,
                // because filterChannelListContent and later listeners read through this field.
                FixedWingNetworkSettingsPage.this.mAuthChannelList.clear();
                FixedWingNetworkSettingsPage.this.mAuthChannelList.addAll(wlist);
            }
        };
        // Completion marker for the authorized-channel scan. It acts only when this page started
        // that scan; on the replay in onResume the state is still STOPPED, so a stored marker is
        // ignored there.
        this.mAllWifiAuthChannelChangedNotificationListener = new FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener() {
            public void onNotificationBundleChanged(Bundle dict, String key, FixedWingDeviceController device) {
                // Moving to STOPPED before filtering lets the next country change start a new auth
                // scan through restartNetworkCountryAuthScan.
                if (FixedWingNetworkSettingsPage.this.mWifiAuthScanState == ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STARTED) {
                    FixedWingNetworkSettingsPage.this.mWifiAuthScanState = ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STOPPED;
                    FixedWingNetworkSettingsPage.this.filterChannelListContent();
                    if (FixedWingNetworkSettingsPage.this.getActivity() != null) {
                        FixedWingNetworkSettingsPage.this.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                FixedWingNetworkSettingsPage.this.updateChannelsDisplay();
                            }
                        });
                    }
                }

            }
        };
        // Takes the device's reported selection type, band and channel, stores band and channel,
        // and brings the graph highlight, the segmented controls and the dropdown selection in
        // line with them.
        this.mWifiSelectionChangedNotificationListener = new FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener() {
            public void onNotificationBundleChanged(Bundle dict, String key, FixedWingDeviceController device) {
                int wifiTypeInt = dict.getInt("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationTypeKey");
                int wifiBandInt = dict.getInt("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationBandKey");
                byte wifiChannelByte = dict.getByte("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationChannelKey");
                // Same unsigned masking as the channel lists; for example byte -107 is channel
                // 149.
                int wifiChannel = wifiChannelByte & 255;
                final ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM wifiType = ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM.getFromValue(wifiTypeInt);
                final ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM wifiBand = ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM.getFromValue(wifiBandInt);
                FixedWingNetworkSettingsPage.this.mCurrentBand = wifiBandInt;
                FixedWingNetworkSettingsPage.this.mCurrentChannel = wifiChannel;
                if (FixedWingNetworkSettingsPage.this.getActivity() != null) {
                    FixedWingNetworkSettingsPage.this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            FixedWingNetworkSettingsPage.this.updateCurrentOnChannelsView();
                            FixedWingNetworkSettingsPage.this.selectValues(wifiType, wifiBand);
                            // Forcing STOPPED first makes restartNetworkScan send a new scan
                            // request even if an earlier one is still outstanding, so the graph is
                            // rescanned after every selection change.
                            FixedWingNetworkSettingsPage.this.mWifiScanState = ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_STOPPED;
                            FixedWingNetworkSettingsPage.this.restartNetworkScan();
                        }
                    });
                }

            }
        };
        // Rebuilds mWifiList from the per-network sub-bundles. The graph is not updated here; the
        // scan-complete notification pushes the list once all entries are in.
        this.mWifiScanListChangedNotificationListener = new FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener() {
            public void onNotificationBundleChanged(final Bundle dict, String key, FixedWingDeviceController device) {
                if (FixedWingNetworkSettingsPage.this.getActivity() != null) {
                    FixedWingNetworkSettingsPage.this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // Cleared first, so networks from an earlier scan never mix with the
                            // new results.
                            FixedWingNetworkSettingsPage.this.mWifiList.clear();
                            CopyOnWriteArrayList keys;
                            synchronized(dict) {
                                keys = new CopyOnWriteArrayList();
                                keys.addAll(dict.keySet());
                            }

                            Iterator keyIter = keys.iterator();

                            while(keyIter.hasNext()) {
                                String ssid = (String)keyIter.next();
                                Bundle b = dict.getBundle(ssid);
                                // The sub-bundle's key is only used to look the entry up; the SSID
                                // shown comes from inside the sub-bundle.
                                ssid = b.getString("ARDrone3DeviceControllerNetworkStateWifiScanListChangedNotificationSsidKey");
                                int band = b.getInt("ARDrone3DeviceControllerNetworkStateWifiScanListChangedNotificationBandKey");
                                short rssi = b.getShort("ARDrone3DeviceControllerNetworkStateWifiScanListChangedNotificationRssiKey");
                                byte channelByte = b.getByte("ARDrone3DeviceControllerNetworkStateWifiScanListChangedNotificationChannelKey");
                                int channel = channelByte & 255;
                                // Networks reported on channel 0 are skipped.
                                if (channel != 0) {
                                    WifiNetworkStatus networkStatus = new WifiNetworkStatus(band, channel, rssi, ssid);
                                    FixedWingNetworkSettingsPage.this.mWifiList.add(networkStatus);
                                }
                            }
                        }
                    });
                }

            }
        };
        // Completion marker for a Wi-Fi scan. It acts only while a scan this page started is
        // pending, and ends by starting the next scan, so scanning repeats for as long as the page
        // receives notifications and the controller is started.
        this.mAllWifiScanChangedNotificationListener = new FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener() {
            public void onNotificationBundleChanged(Bundle dict, String key, FixedWingDeviceController device) {
                if (FixedWingNetworkSettingsPage.this.mWifiScanState == ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_STARTED) {
                    if (FixedWingNetworkSettingsPage.this.getActivity() != null) {
                        FixedWingNetworkSettingsPage.this.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                for(int i = 0; i < FixedWingNetworkSettingsPage.this.mWifiList.size(); ++i) {
                                    WifiNetworkStatus status = FixedWingNetworkSettingsPage.this.mWifiList.get(i);
                                }

                                // The graph gets the network list and then the current-channel
                                // marker, which updateCurrentOnChannelsView also uses to sync the
                                // dropdown.
                                FixedWingNetworkSettingsPage.this.mWifiChannelsView.setWifiData(FixedWingNetworkSettingsPage.this.mWifiList);
                                FixedWingNetworkSettingsPage.this.updateCurrentOnChannelsView();
                                FixedWingNetworkSettingsPage.this.mWifiScanState = ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_STOPPED;
                                // STOPPED must be set just before this call, because
                                // restartNetworkScan does nothing in any other state.
                                FixedWingNetworkSettingsPage.this.restartNetworkScan();
                            }
                        });
                    }
                } else {
                    // Reached for example on the onResume replay, when a stored scan-complete
                    // marker exists but no scan is pending.
                    Log.v(FixedWingNetworkSettingsPage.TAG, "[notif] state is not scanning, ignoring");
                }

            }
        };
        // Applies the device's outdoor flag: any non-zero byte means outdoor, the channel list is
        // refiltered, and the switch is set and turned back on after onCheckedChanged disabled it.
        this.mOutdoorChangedNotificationListener = new FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener() {
            public void onNotificationBundleChanged(Bundle dict, String key, FixedWingDeviceController device) {
                byte outdoorInt = dict.getByte("DeviceControllerWifiSettingsStateOutdoorSettingsChangedNotificationOutdoorKey");
                // Stored before filtering because filterChannelListContent reads mIsOutdoor.
                FixedWingNetworkSettingsPage.this.mIsOutdoor = outdoorInt != 0;
                FixedWingNetworkSettingsPage.this.filterChannelListContent();
                if (FixedWingNetworkSettingsPage.this.getActivity() != null) {
                    FixedWingNetworkSettingsPage.this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // The switch shows the device's value, not the user's last tap, so a
                            // refused change shows up here.
                            FixedWingNetworkSettingsPage.this.outdoorCheckbox.setChecked(FixedWingNetworkSettingsPage.this.mIsOutdoor);
                            FixedWingNetworkSettingsPage.this.outdoorCheckbox.setEnabled(true);
                            FixedWingNetworkSettingsPage.this.updateChannelsDisplay();
                        }
                    });
                }

            }
        };
        // Any non-zero byte means automatic country; setAutoCountry then redraws the dropdown for
        // the new mode.
        this.autoCountryChangedNotificationListener = new FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener() {
            public void onNotificationBundleChanged(Bundle dict, String key, FixedWingDeviceController device) {
                byte autoCountryInt = dict.getByte("DeviceControllerSettingsStateAutoCountryChangedNotificationAutomaticKey");
                final boolean autoCountry = autoCountryInt != 0;
                if (FixedWingNetworkSettingsPage.this.getActivity() != null) {
                    FixedWingNetworkSettingsPage.this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            FixedWingNetworkSettingsPage.this.setAutoCountry(autoCountry);
                        }
                    });
                }

            }
        };
        // Network controls can only be changed while the device is landed or in emergency; any
        // other state disables all six of them and those two states enable all six. A bundle
        // without the state key falls back to the MAX value.
        this.flyingStateChangedNotificationListener = new FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener() {
            public void onNotificationBundleChanged(Bundle dict, String key, FixedWingDeviceController device) {
                // The MAX default is only used when the key is missing from the bundle.
                int flyingStateInt = dict.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey", ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX.getValue());
                ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyingState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyingStateInt);
                // Enabling sets every control regardless of what selectValues or
                // updateShownCountry had chosen for it.
                if (!flyingState.equals(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED) && !flyingState.equals(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY)) {
                    FixedWingNetworkSettingsPage.this.changeNetworkSettingsState(false);
                } else {
                    FixedWingNetworkSettingsPage.this.changeNetworkSettingsState(true);
                }

            }
        };
        // Applies the device's Wi-Fi security type: the WPA2 switch reads on for any type other
        // than OPEN, is shown and is turned back on unless the device is flying.
        this.mWifiSecurityChangedNotificationListener = new FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener() {
            public void onNotificationBundleChanged(Bundle dict, String key, FixedWingDeviceController device) {
                TableRow.LayoutParams params = (TableRow.LayoutParams)FixedWingNetworkSettingsPage.this.mEditText.getLayoutParams();
                // The name field's table-row span is set to one column whenever a security
                // notification arrives, alongside showing the WPA2 switch.
                params.span = 1;
                FixedWingNetworkSettingsPage.this.mEditText.setLayoutParams(params);
                // A missing type key falls back to the MAX value, which is not OPEN and so leaves
                // the switch checked.
                int typeInt = dict.getInt("ARDrone3DeviceControllerNetworkSettingsStateWifiSecurityChangedNotificationTypeKey", ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITYCHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITYCHANGED_TYPE_MAX.getValue());
                ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITYCHANGED_TYPE_ENUM type = ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITYCHANGED_TYPE_ENUM.getFromValue(typeInt);
                Log.d(FixedWingNetworkSettingsPage.TAG, "mWifiSecurityChangedNotificationListener " + type);
                // This sets the switch from the device's state, after the switch's own listener
                // had put it back to its old value while the dialogs ran.
                if (type.equals(ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITYCHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITYCHANGED_TYPE_OPEN)) {
                    FixedWingNetworkSettingsPage.this.wpa2Checkbox.setChecked(false);
                } else {
                    FixedWingNetworkSettingsPage.this.wpa2Checkbox.setChecked(true);
                }

                // Re-enabled only after the checked state is set, so the user can act on the
                // switch only once it matches the device.
                FixedWingNetworkSettingsPage.this.tryEnableWpaCheckBox();
                FixedWingNetworkSettingsPage.this.wpa2Checkbox.setVisibility(View.VISIBLE);
                // A security change that arrives while the wait dialog is current moves that
                // dialog on to its restart step.
                if (FixedWingNetworkSettingsPage.this.mCurrentDialog != null && FixedWingNetworkSettingsPage.this.mCurrentDialog.get() instanceof Wpa2WaitDialogFragment) {
                    Wpa2WaitDialogFragment waitingFrag = (Wpa2WaitDialogFragment)FixedWingNetworkSettingsPage.this.mCurrentDialog.get();
                    waitingFrag.displayRestartDroneDialog();
                }

            }
        };
    }

    /**
     * Sets all scan state to STOPPED and current band and channel to 0 before any notification can
     * run. A WPA2 dialog restored under the "dialog" tag gets a listener bound to this page
     * instance and is tracked in mCurrentDialog again.
     */
    public void onCreate(Bundle savedStateInstance) {
        super.onCreate(savedStateInstance);
        this.mWifiList = new ArrayList();
        // Starts from the full channel table, so the channel dropdown has rows before the first
        // authorized-channel scan ends.
        this.mAuthChannelFinalList = WifiChannelUtils.getChannelTable();
        this.mAuthChannelList = new ArrayList();
        this.mWifiCurrentBand = ARCOMMANDS_ARDRONE3_NETWORK_WIFISCAN_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORK_WIFISCAN_BAND_2_4GHZ;
        this.mWifiScanState = ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_STOPPED;
        this.mWifiAuthScanState = ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STOPPED;
        this.mCurrentChannel = 0;
        this.mCurrentBand = 0;
        // Looks for a dialog already shown under the "dialog" tag, the tag initWpa2Dialog uses.
        FragmentManager fragmentManager = this.getFragmentManager();
        Fragment frag = fragmentManager.findFragmentByTag("dialog");
        if (frag != null) {
            if (frag instanceof Wpa2DialogFragment) {
                this.initWpa2DialogListener((Wpa2DialogFragment)frag);
            }

            this.mCurrentDialog = new WeakReference((DialogFragment)frag);
        }

    }

    /**
     * Inflates and wires the page. Dropdown adapters and item listeners are set through the
     * debouncers, which wrap the two dropdowns; the receivers are created here and registered
     * later in onResume.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.genericnetworksettingspage, container, false);
        // Each debouncer is bound to its dropdown before any adapter or listener is set through
        // it.
        this.countryDropdownDebouncer = new ARDropDownListDebouncer();
        this.channelDropdownDebouncer = new ARDropDownListDebouncer();
        this.countryListBox = (ARDropDownList)view.findViewById(R.id.countrydropdown);
        this.manualChannelListBox = (ARDropDownList)view.findViewById(R.id.manual_channel_list);
        this.countryDropdownDebouncer.setDropDownList(this.countryListBox);
        this.channelDropdownDebouncer.setDropDownList(this.manualChannelListBox);
        this.outdoorCheckbox = (ARCheckBox)view.findViewById(R.id.outdoorcheckbox);
        // Both switches use the same on and off images.
        this.outdoorCheckbox.setCheckedImage(this.getResources().getDrawable(R.drawable.common_icn_switch_on));
        this.outdoorCheckbox.setUncheckedImage(this.getResources().getDrawable(R.drawable.common_icn_switch_off));
        this.wpa2Checkbox = (ARCheckBox)view.findViewById(R.id.checkbox_wpa2);
        this.wpa2Checkbox.setCheckedImage(this.getResources().getDrawable(R.drawable.common_icn_switch_on));
        this.wpa2Checkbox.setUncheckedImage(this.getResources().getDrawable(R.drawable.common_icn_switch_off));
        // A tap on the WPA2 switch does not change it directly: the switch is disabled, put back
        // to its old state and the dialog chain for the requested state opens. Example: the user
        // turns it on, it shows off again and the enable dialog appears; the switch follows the
        // device only when the security notification arrives.
        this.wpa2Checkbox.setOnCheckedChangeListener(new OnARCheckBoxCheckedChangedListener() {
            public void onCheckedChanged(View v, boolean isChecked) {
                // Taps while the switch is disabled, whether by this listener, a dialog in
                // progress or flight, are ignored.
                if (FixedWingNetworkSettingsPage.this.wpa2Checkbox.isEnabled()) {
                    FixedWingNetworkSettingsPage.this.wpa2Checkbox.setEnabled(false);
                    // Disabled before this call, so if setChecked calls back into this listener,
                    // the isEnabled test makes that call do nothing.
                    FixedWingNetworkSettingsPage.this.wpa2Checkbox.setChecked(isChecked ^ true);
                    FixedWingNetworkSettingsPage.this.showFirstWpa2Dialog(isChecked);
                }


            }
        });
        // The "AUTO" entry must stay at index 0, since updateShownCountry selects position 0 for
        // automatic mode.
        this.countryList = this.getCountryList(true);
        this.dropdownAdapter = new LocalCountryAdapter(this.getActivity(), R.layout.ardropdownlist_item, this.countryList);
        this.countryDropdownDebouncer.setAdapter(this.dropdownAdapter);
        this.manChannelsAdapter = new LocalChannelAdapter(this.getActivity(), R.layout.ardropdownlist_item, this.mAuthChannelFinalList);
        this.channelDropdownDebouncer.setAdapter(this.manChannelsAdapter);
        this.countryDropdownDebouncer.setOnItemSelectedListener(this);
        this.channelDropdownDebouncer.setOnItemSelectedListener(this);
        this.outdoorCheckbox.setOnCheckedChangeListener(this);
        this.mTypeface = Typeface.createFromAsset(this.getResources().getAssets(), "fonts/helveticaneue-condensedbold.otf");
        ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();
        ARTheme.recursivelyApplyARTheme(view, theme, ThemeUtils.getSettingsThemeApplicator());
        ARFontUtils.applyFont(this.getActivity(), view);
        this.mWifiChannelsView = (WifiChannelsView)view.findViewById(R.id.jsns_wifi_signal_view);
        this.mProductNameLabel = (ARLabel)view.findViewById(R.id.jsns_productnamelabel);
        this.mSegmentedWifiType = (ARSegmentedControl)view.findViewById(R.id.segmented_wifitype);
        this.mSegmentedWifiBand = (ARSegmentedControl)view.findViewById(R.id.segmented_wifiband);
        this.mProductNameLabel.setText(this.getResources().getString(R.string.PI003001).toUpperCase());
        // Segment order matters: onSegmentItemCheckedChanged and selectValues read band index 0 as
        // 2.4 GHz, 1 as 5 GHz and 2 as the third choice, and type index 1 as manual.
        if (this.mSegmentedWifiBand != null && this.mSegmentedWifiType != null) {
            String[] bands = new String[]{"2.4 GHz", "5 GHz", this.getResources().getString(R.string.PI003003).toUpperCase()};
            String[] types = new String[]{this.getResources().getString(R.string.PI003005).toUpperCase(), this.getResources().getString(R.string.PI003006).toUpperCase()};
            this.mSegmentedWifiBand.setSegments(bands);
            this.mSegmentedWifiType.setSegments(types);
        }

        this.mEditText = (EditText)view.findViewById(R.id.editText);
        // Stays disabled until the product-name listener has filled in the device's name.
        this.mEditText.setEnabled(false);
        this.mWifiChannelsView.setTypeface(this.mTypeface);
        this.mWifiChannelsView.setOnChannelClickListener(this);
        this.mSegmentedWifiBand.setSegmentItemCheckedChangeListener(this);
        this.mSegmentedWifiType.setSegmentItemCheckedChangeListener(this);
        // Must run before onResume, which registers the receivers created here.
        this.initBroadcastReceivers();
        // The controller is read once here and captured by the name editor's listener below; the
        // cast assumes the page is hosted by MainARActivity.
        final FixedWingDeviceController deviceController = (FixedWingDeviceController)((MainARActivity)this.getActivity()).getDeviceController();
        // An empty name is not sent; a non-empty one is sent only on the Done action and is not
        // applied locally, since the product-name notification updates the field.
        this.mEditText.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String newdeviceName = v.getText().toString();
                // An empty name is never sent.
                if (actionId == EditorInfo.IME_ACTION_DONE && !newdeviceName.equalsIgnoreCase("")) {
                    deviceController.userRequestedSettingsProductName(newdeviceName);
                    EditTextUtils.hideTextSelectionMarkers(FixedWingNetworkSettingsPage.this.mEditText);
                }

                // Returning false leaves the event unconsumed, so the editor's default Done
                // handling still runs.
                return false;
            }
        });
        return view;
    }

    /**
     * Replays the current state first and registers for changes after it, so the page is filled
     * from the controller's dictionary even when no new broadcast arrives.
     */
    public void onResume() {
        super.onResume();
        // A null dict makes checkAndProcessIncomingNotification treat every key as changed and run
        // every listener whose key is present in the dictionary.
        this.onNotificationDictionaryChanged(null);
        this.registerReceivers();
    }

    /**
     * This page never offers a reset button.
     */
    public boolean settingsViewPagerShouldDisplayResetButton() {
        return false;
    }

    /**
     * Receivers are removed before the fragment pauses, so no notification updates the page
     * between onPause and the next onResume.
     */
    public void onPause() {
        this.unregisterReceivers();
        super.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * On disconnection the tracked WPA2 dialog, if still alive, is dismissed.
     */
    public void onDeviceDisconnection() {
        if (this.mCurrentDialog != null && this.mCurrentDialog.get() != null) {
            Log.d(TAG, "onDeviceDisconnection dismiss");
            this.mCurrentDialog.get().dismiss();
        }

    }

    /**
     * Turning WPA2 on opens the enable dialog, prefilled with the current key when one is known;
     * turning it off opens the security dialog.
     */
    private void showFirstWpa2Dialog(boolean activate) {
        Wpa2DialogFragment df;
        if (activate) {
            df = this.createWpa2EnableDialogFrag();
        } else {
            df = new Wpa2SecurityDialogFragment();
        }

        this.initWpa2Dialog(df);
    }

    /**
     * Every dialog opened through here gets the shared listener, becomes the tracked dialog and is
     * shown under the "dialog" tag that onCreate searches for.
     */
    private void initWpa2Dialog(Wpa2DialogFragment df) {
        this.initWpa2DialogListener(df);
        this.mCurrentDialog = new WeakReference(df);
        FragmentManager fm = this.getFragmentManager();
        // The fragment manager is read at show time, so the page must still be attached when a
        // dialog step opens.
        df.show(fm, "dialog");
    }

    /**
     * Each callback opens the next dialog step, replacing the tracked dialog; cancel only
     * re-enables the WPA2 switch, which then still shows the device's state.
     */
    private void initWpa2DialogListener(Wpa2DialogFragment df) {
        df.setWpa2Listener(new Wpa2DialogListener() {
            public void displayWaitingDialog(@Nullable String newPass) {
                Wpa2WaitDialogFragment df = Wpa2WaitDialogFragment.newDialog(newPass);
                FixedWingNetworkSettingsPage.this.initWpa2Dialog(df);
            }

            // Unlike the other steps, this one is shown directly without initWpa2DialogListener,
            // so the restart dialog gets no listener from this page.
            public void displayRestartDroneDialog(@Nullable String oldPass) {
                Wpa2RestartDialogFragment df = Wpa2RestartDialogFragment.newDialog(oldPass);
                FixedWingNetworkSettingsPage.this.mCurrentDialog = new WeakReference(df);
                df.show(FixedWingNetworkSettingsPage.this.getFragmentManager(), "dialog");
            }

            public void displayEnableWpa2Dialog() {
                Wpa2EnableDialogFragment df = FixedWingNetworkSettingsPage.this.createWpa2EnableDialogFrag();
                FixedWingNetworkSettingsPage.this.initWpa2Dialog(df);
            }

            public void displayDisableWpa2Dialog() {
                Wpa2DisableDialogFragment df = new Wpa2DisableDialogFragment();
                FixedWingNetworkSettingsPage.this.initWpa2Dialog(df);
            }

            // Re-enabled through tryEnableWpaCheckBox, so a cancel during flight leaves the switch
            // disabled.
            public void cancel() {
                FixedWingNetworkSettingsPage.this.tryEnableWpaCheckBox();
            }
        });
    }

    /**
     * Always returns a dialog: one prefilled with the device's current key when the host is
     * MainARActivity and the security bundle holds a key, otherwise an empty enable dialog.
     */
    @NonNull
    private Wpa2EnableDialogFragment createWpa2EnableDialogFrag() {
        Wpa2EnableDialogFragment df = null;
        Activity currentActivity = this.getActivity();
        if (currentActivity instanceof MainARActivity) {
            FixedWingDeviceController deviceController = (FixedWingDeviceController)((MainARActivity)currentActivity).getDeviceController();
            ARBundle notifDict = deviceController.getNotificationDictionary();
            Bundle wifiSecurityBundle = notifDict.getBundle("ARDrone3DeviceControllerNetworkSettingsStateWifiSecurityNotification");
            if (wifiSecurityBundle != null) {
                String curPassword = wifiSecurityBundle.getString("ARDrone3DeviceControllerNetworkSettingsStateWifiSecurityNotificationKeyKey", null);
                if (curPassword != null) {
                    df = Wpa2EnableDialogFragment.newDialog(curPassword);
                }
            }
        }

        // Reached when the host activity is different, the security bundle is missing or it has no
        // key.
        if (df == null) {
            df = new Wpa2EnableDialogFragment();
        }

        return df;
    }

    /**
     * The dictionary receiver calls back into this page as its delegate; the start receiver
     * retries the Wi-Fi scan, which restartNetworkScan skips while the controller is not started.
     */
    private void initBroadcastReceivers() {
        this.notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
        // Covers the case where the page opened before the controller reached STARTED and the
        // first scan request was skipped.
        this.deviceControllerOnStart = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                FixedWingNetworkSettingsPage.this.restartNetworkScan();
            }
        };
    }

    /**
     * Adds a first entry with code "AUTO", labelled with a resource string, when withAuto is true;
     * the remaining entries come from WifiChannelUtils in its order.
     */
    private List<WifiCountry> getCountryList(boolean withAuto) {
        List<WifiCountry> list = WifiChannelUtils.getFullCountryList(this.getActivity());
        if (withAuto) {
            // The "AUTO" code is what onItemSelected and LocalCountryAdapter compare against to
            // recognise this entry.
            list.add(0, new WifiCountry(this.getResources().getString(R.string.PI003005), "AUTO"));
        }

        return list;
    }

    /**
     * Registers with the manager for the application context; unregisterReceivers must use the
     * same context to reach the same manager instance.
     */
    private void registerReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.getARActivity().getApplicationContext());
        lbm.registerReceiver(this.notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
        lbm.registerReceiver(this.deviceControllerOnStart, new IntentFilter("DeviceControllerDidStartNotification"));
    }

    /**
     * Removes exactly the two receivers added in registerReceivers.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.getARActivity().getApplicationContext());
        lbm.unregisterReceiver(this.notificationDictionaryReceiver);
        lbm.unregisterReceiver(this.deviceControllerOnStart);
    }

    /**
     * Linear search for an exact, case-sensitive code; returns -1 when no row matches, including
     * when code is null. Example: "AUTO" gives 0 because getCountryList puts it first.
     */
    private int findCountryPosition(String code) {
        int index = -1;

        for(int i = 0; i < this.dropdownAdapter.getCount(); ++i) {
            WifiCountry item = this.dropdownAdapter.getItem(i);
            if (item != null && item.code.equals(code)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Same search as findCountryPosition but returns the row's name, or null when no row matches.
     */
    private String findCountryName(String CountryCode) {
        String CountryName = null;

        for(int i = 0; i < this.dropdownAdapter.getCount(); ++i) {
            WifiCountry item = this.dropdownAdapter.getItem(i);
            if (item != null && item.code.equals(CountryCode)) {
                CountryName = item.name;
                break;
            }
        }

        return CountryName;
    }

    /**
     * Stores the device's code and redraws; it does not send anything to the device.
     */
    private void setCountry(String code) {
        this.currentCountryCode = code;
        this.updateShownCountry();
    }

    /**
     * Redraws the dropdown from isAutoCountry and currentCountryCode. In automatic mode the "AUTO"
     * row is selected and relabelled as the country name plus a suffix; in manual mode the
     * matching row is selected if found. The enabled state is then set from DISABLED_COUNTRIES.
     */
    private void updateShownCountry() {
        // Clears forced text first, so only the "AUTO" row can show the custom label.
        this.dropdownAdapter.setForceCustomText(false);
        int position;
        // Example: automatic mode with code "FR" selects row 0 and shows that row as the name
        // found for "FR" followed by the suffix text.
        if (this.isAutoCountry) {
            this.countryDropdownDebouncer.setSelection(0);
            this.dropdownAdapter.setAutomaticCountryText(this.findCountryName(this.currentCountryCode) + " " + this.getResources().getString(R.string.PI003072));
        } else {
            position = this.findCountryPosition(this.currentCountryCode);
            if (position != -1) {
                this.countryDropdownDebouncer.setSelection(position);
            }
        }

        // The block-list test applies only in automatic mode with a known code; in all other cases
        // the dropdown is turned on if it was off.
        if (this.isAutoCountry && this.currentCountryCode != null) {
            boolean disabled = false;
            String[] disabledCountries = DISABLED_COUNTRIES;

            for(int i = 0; i < disabledCountries.length; ++i) {
                String country = disabledCountries[i];
                if (this.currentCountryCode.equals(country)) {
                    disabled = true;
                    break;
                }
            }

            if (disabled) {
                this.countryListBox.setEnabled(false);
            } else {
                this.countryListBox.setEnabled(true);
            }
        } else if (!this.countryListBox.isEnabled()) {
            this.countryListBox.setEnabled(true);
        }

    }

    /**
     * Stores the device's or user's mode and redraws; nothing is sent.
     */
    private void setAutoCountry(boolean auto) {
        this.isAutoCountry = auto;
        this.updateShownCountry();
    }

    /**
     * Sends a manual country only when it differs from the current code, ignoring case, or when
     * automatic mode is on; for example choosing "fr" while "FR" is manual sends nothing. If
     * updateShownCountry's own setSelection comes back through onItemSelected, this test stops the
     * same code from being sent again.
     */
    private void userSetManualCountry(String newCode) {
        FixedWingDeviceController deviceController = (FixedWingDeviceController)((MainARActivity)this.getActivity()).getDeviceController();
        // A null current code always counts as different, so the first manual choice is always
        // sent.
        if (this.currentCountryCode == null || !this.currentCountryCode.equalsIgnoreCase(newCode) || this.isAutoCountry) {
            this.currentCountryCode = newCode;
            // Automatic mode is turned off on the device before the new code is sent, and the
            // local flag is cleared at once, so updateShownCountry selects the chosen row.
            if (this.isAutoCountry) {
                deviceController.userRequestedSettingsWifiAutoCountry(false);
                this.isAutoCountry = false;
            }

            deviceController.userRequestedSettingsWifiCountry(newCode);
            this.updateShownCountry();
        }

    }

    /**
     * Sends automatic mode on every call and sets the local flag before the device answers; the
     * country name shown beside "AUTO" is refreshed when the country notification arrives.
     */
    private void userSetAutoCountry() {
        FixedWingDeviceController deviceController = (FixedWingDeviceController)((MainARActivity)this.getActivity()).getDeviceController();
        deviceController.userRequestedSettingsWifiAutoCountry(true);
        this.isAutoCountry = true;
        this.updateShownCountry();
    }

    /**
     * dict holds the keys that changed, or is null to mean all keys. For a matching key the
     * listener gets that key's sub-bundle from the controller's full dictionary, not from dict,
     * and always runs on the UI thread. Nothing runs when the fragment is detached, the controller
     * is null or the key is absent from the dictionary.
     */
    private void checkAndProcessIncomingNotification(Bundle dict, final String key, final FixedWingNetworkSettingsPage.OnNotificationBundleChangedListener listener) {
        // For example, a broadcast that changed only the outdoor key lets that listener run and
        // skips the other ten calls.
        if (dict == null || dict.containsKey(key)) {
            Activity currentActivity = this.getActivity();
            // isAdded and a non-null activity are both needed, because listeners touch views and
            // the activity's controller.
            if (this.isAdded() && currentActivity != null) {
                final FixedWingDeviceController deviceController = (FixedWingDeviceController)((MainARActivity)currentActivity).getDeviceController();
                if (deviceController != null) {
                    // Reads the latest value for the key, so a listener always sees current state
                    // even if several broadcasts were merged.
                    ARBundle newDict = deviceController.getNotificationDictionary();
                    dict = newDict.getBundle(key);
                    if (dict != null) {
                        final Bundle changedBundle = dict;
                        // From a background thread this posts in call order; from the UI thread it
                        // runs at once. Either way listeners run in the order of
                        // onNotificationDictionaryChanged.
                        currentActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                listener.onNotificationBundleChanged(changedBundle, key, deviceController);
                            }
                        });
                    }
                }
            }
        }

    }

    /**
     * Delivery order matters: each list notification is handled before its completion marker, so
     * when both change together the marker sees the refreshed list. Country is handled before
     * automatic mode, so the auto-country label is redrawn after the code is stored.
     */
    public void onNotificationDictionaryChanged(Bundle dict) {
        this.checkAndProcessIncomingNotification(dict, "DeviceControllerSettingsStateProductNameChangedNotification", this.mProductNameChangedNotificationListener);
        this.checkAndProcessIncomingNotification(dict, "ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotification", this.mWifiSelectionChangedNotificationListener);
        this.checkAndProcessIncomingNotification(dict, "ARDrone3DeviceControllerNetworkStateWifiAuthChannelListChangedNotification", this.mWifiAuthChannelListChangedNotificationListener);
        this.checkAndProcessIncomingNotification(dict, "ARDrone3DeviceControllerNetworkStateAllWifiAuthChannelChangedNotification", this.mAllWifiAuthChannelChangedNotificationListener);
        this.checkAndProcessIncomingNotification(dict, "ARDrone3DeviceControllerNetworkStateWifiScanListChangedNotification", this.mWifiScanListChangedNotificationListener);
        this.checkAndProcessIncomingNotification(dict, "ARDrone3DeviceControllerNetworkStateAllWifiScanChangedNotification", this.mAllWifiScanChangedNotificationListener);
        this.checkAndProcessIncomingNotification(dict, "DeviceControllerSettingsStateCountryChangedNotification", this.mCountryChangedNotificationListener);
        this.checkAndProcessIncomingNotification(dict, "DeviceControllerWifiSettingsStateOutdoorSettingsChangedNotification", this.mOutdoorChangedNotificationListener);
        this.checkAndProcessIncomingNotification(dict, "DeviceControllerSettingsStateAutoCountryChangedNotification", this.autoCountryChangedNotificationListener);
        this.checkAndProcessIncomingNotification(dict, "ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification", this.flyingStateChangedNotificationListener);
        this.checkAndProcessIncomingNotification(dict, "ARDrone3DeviceControllerNetworkSettingsStateWifiSecurityChangedNotification", this.mWifiSecurityChangedNotificationListener);
    }

    /**
     * Rebuilds mAuthChannelFinalList in place from the raw list and mIsOutdoor, then sorts it by
     * ChannelInfo's own ordering. Synchronized with updateChannelsDisplay so the list is not
     * redrawn while half rebuilt.
     */
    private synchronized void filterChannelListContent() {
        this.mAuthChannelFinalList.clear();
        Iterator channelIter = this.mAuthChannelList.iterator();

        while(true) {
            while(channelIter.hasNext()) {
                ChannelInfo channel = (ChannelInfo)channelIter.next();
                // A channel allowed in both modes is always kept; one allowed in a single mode is
                // kept only when that mode matches. Example: an indoor-only channel is dropped
                // when mIsOutdoor is true and kept when it is false.
                if (!channel.indoorAllowed || !channel.outdoorAllowed) {
                    if (this.mIsOutdoor) {
                        if (channel.outdoorAllowed) {
                            this.mAuthChannelFinalList.add(channel);
                        }
                    } else if (channel.indoorAllowed) {
                        this.mAuthChannelFinalList.add(channel);
                    }
                } else {
                    this.mAuthChannelFinalList.add(channel);
                }
            }

            // The outer loop runs its body once: after the iterator is exhausted the list is
            // sorted and the method returns.
            Collections.sort(this.mAuthChannelFinalList);
            return;
        }
    }

    /**
     * Redraws the channel graph and the manual dropdown from mAuthChannelFinalList, first moving
     * the dropdown selection to the device's current channel.
     */
    private synchronized void updateChannelsDisplay() {
        this.updateSelectedChannelOnList();
        this.mWifiChannelsView.setChannelsTable(this.mAuthChannelFinalList);
        this.channelDropdownDebouncer.notifyDataSetChanged(this.manChannelsAdapter);
    }

    /**
     * Sets all six network controls to the same enabled state; used only by the flying-state
     * listener.
     */
    private void changeNetworkSettingsState(boolean enable) {
        this.countryListBox.setEnabled(enable);
        this.manualChannelListBox.setEnabled(enable);
        this.outdoorCheckbox.setEnabled(enable);
        this.mSegmentedWifiType.setEnabled(enable);
        this.mSegmentedWifiBand.setEnabled(enable);
        this.wpa2Checkbox.setEnabled(enable);
    }

    /**
     * Turns the WPA2 switch on unless the flying-state bundle exists and reports a state other
     * than LANDED or EMERGENCY. With no flying-state bundle, or a host other than MainARActivity,
     * the switch is turned on.
     */
    private void tryEnableWpaCheckBox() {
        boolean enable = true;
        Activity currentActivity = this.getActivity();
        if (currentActivity instanceof MainARActivity) {
            FixedWingDeviceController deviceController = (FixedWingDeviceController)((MainARActivity)currentActivity).getDeviceController();
            Bundle flyingStateBundle = deviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification");
            // A missing state key falls back to the MAX value, which is neither LANDED nor
            // EMERGENCY and so keeps the switch off.
            if (flyingStateBundle != null) {
                int flyingStateInt = flyingStateBundle.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey", ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX.getValue());
                ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyingState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyingStateInt);
                if (!flyingState.equals(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED) && !flyingState.equals(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY)) {
                    enable = false;
                }
            }
        }

        this.wpa2Checkbox.setEnabled(enable);
    }

    /**
     * Marks the device's current band and channel, with the product name as its label, on the
     * graph and selects the same channel in the dropdown.
     */
    private void updateCurrentOnChannelsView() {
        ChannelInfo currentChannel = new ChannelInfo();
        currentChannel.band = this.mCurrentBand;
        currentChannel.channel = this.mCurrentChannel;
        this.mWifiChannelsView.setCurrentChannel(currentChannel, this.mProductName);
        this.updateSelectedChannelOnList();
    }

    /**
     * Selects the dropdown row whose band and channel both match the device's. With no match the
     * selection is left as it was; with more than one, the last matching row wins because the loop
     * does not stop.
     */
    private void updateSelectedChannelOnList() {
        for(int i = 0; i < this.manChannelsAdapter.getCount(); ++i) {
            ChannelInfo info = this.manChannelsAdapter.getItem(i);
            if (info != null && info.band == this.mCurrentBand && info.channel == this.mCurrentChannel) {
                // Selection goes through the debouncer, which wraps the dropdown these rows belong
                // to.
                this.channelDropdownDebouncer.setSelection(i);
            }
        }

    }

    /**
     * Starts a scan of all bands only when none is pending and the controller is started, then
     * marks it STARTED until the scan-complete notification. If the controller is not started the
     * state stays STOPPED, and the controller-start broadcast calls this again.
     */
    private void restartNetworkScan() {
        if (this.mWifiScanState == ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_STOPPED) {
            Activity activity = this.getActivity();
            if (activity != null) {
                FixedWingDeviceController deviceController = (FixedWingDeviceController)((MainARActivity)activity).getDeviceController();
                if (deviceController != null && deviceController.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED) {
                    // Old scan results are cleared in the controller first, so the next scan-list
                    // notification holds only networks from this scan.
                    deviceController.cleanNetworkStateWifiScanListChangedNotificationDictionary();
                    deviceController.userRequestedSettingsNetworkWifiScan(ARCOMMANDS_ARDRONE3_NETWORK_WIFISCAN_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORK_WIFISCAN_BAND_ALL);
                    // Set only after the request is sent; a skipped request leaves STOPPED so a
                    // later call can try again.
                    this.mWifiScanState = ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_STARTED;
                }

            }
        }
    }

    /**
     * Same guard as restartNetworkScan but for the authorized-channel list; it is called after a
     * country notification, and the all-auth-channel notification moves it back to STOPPED.
     */
    private void restartNetworkCountryAuthScan() {
        if (this.mWifiAuthScanState == ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STOPPED) {
            Activity activity = this.getActivity();
            if (activity != null) {
                FixedWingDeviceController deviceController = (FixedWingDeviceController)((MainARActivity)activity).getDeviceController();
                if (deviceController != null && deviceController.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED) {
                    deviceController.cleanNetworkStateWifiAuthChannelListChangedNotificationDictionary();
                    deviceController.userRequestedSettingsWifiAuthChannel();
                    this.mWifiAuthScanState = ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STARTED;
                }

            }
        }
    }

    /**
     * Shows the device's selection. Manual mode checks type segment 1, hides the band control
     * without freeing its space and shows the channel dropdown; the automatic types check segment
     * 0 and pick the band from the type. The band segment is checked in both cases so it reads
     * right when shown again.
     */
    private void selectValues(ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM type, ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM band) {
        // Example: type AUTO_5GHZ checks type segment 0 and band segment 1; manual on 2.4 GHz
        // checks type segment 1 and band segment 0.
        if (type == ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_MANUAL) {
            this.mSegmentedWifiType.checkSegment(1);
            this.mSegmentedWifiBand.setEnabled(false);
            // INVISIBLE keeps the layout space.
            this.mSegmentedWifiBand.setVisibility(View.INVISIBLE);
            this.manualChannelListBox.setEnabled(true);
            this.manualChannelListBox.setVisibility(View.VISIBLE);
            if (band == ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_2_4GHZ) {
                this.mSegmentedWifiBand.checkSegment(0);
            } else if (band == ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_5GHZ) {
                this.mSegmentedWifiBand.checkSegment(1);
            } else {
                this.mSegmentedWifiBand.checkSegment(2);
            }
        } else {
            this.mSegmentedWifiType.checkSegment(0);
            this.mSegmentedWifiBand.setEnabled(true);
            this.mSegmentedWifiBand.setVisibility(View.VISIBLE);
            this.manualChannelListBox.setEnabled(false);
            this.manualChannelListBox.setVisibility(View.INVISIBLE);
            if (type == ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_AUTO_2_4GHZ) {
                this.mSegmentedWifiBand.checkSegment(0);
            } else if (type == ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_AUTO_5GHZ) {
                this.mSegmentedWifiBand.checkSegment(1);
            } else {
                this.mSegmentedWifiBand.checkSegment(2);
            }
        }

        // Turns the type control back on after onSegmentItemCheckedChanged disabled it while
        // waiting for this notification.
        this.mSegmentedWifiType.setEnabled(true);
    }

    /**
     * Sends a new selection when either segmented control changes. A band change asks for
     * automatic mode on the chosen band; a type change asks for automatic mode with the band
     * shown, or manual mode with the device's current band and channel. Both controls stay
     * disabled until the selection notification calls selectValues.
     */
    public void onSegmentItemCheckedChanged(final ARSegmentedControl v, final int checkedSegmentIndex) {
        final FixedWingDeviceController deviceController = (FixedWingDeviceController)((MainARActivity)this.getActivity()).getDeviceController();
        int wifiCheckedButton = this.mSegmentedWifiBand.getCheckedSegmentIndex();
        ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM chosenBand;
        // Band index maps 0 to 2.4 GHz, 1 to 5 GHz and anything else, including the third segment,
        // to all bands.
        if (wifiCheckedButton == 0) {
            chosenBand = ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_2_4GHZ;
        } else if (wifiCheckedButton == 1) {
            chosenBand = ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_5GHZ;
        } else {
            chosenBand = ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ALL;
        }

        // Disabled before sending, so no second change can be made until the device answers.
        this.mSegmentedWifiBand.setEnabled(false);
        this.mSegmentedWifiType.setEnabled(false);
        // The current channel is passed as a byte; for example 149 becomes -107, the same 8 bits
        // the selection listener masks back to 149.
        if (v == this.mSegmentedWifiBand) {
            deviceController.userRequestedSettingsNetworkWifiType(ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_AUTO, chosenBand, (byte)this.mCurrentChannel);
        } else if (v == this.mSegmentedWifiType) {
            ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM chosenType;
            if (checkedSegmentIndex == 0) {
                chosenType = ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_AUTO;
            } else {
                chosenType = ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_MANUAL;
                // Switching to manual keeps the device's current band and channel rather than the
                // band control's value.
                chosenBand = ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM.getFromValue(this.mCurrentBand);
            }

            deviceController.userRequestedSettingsNetworkWifiType(chosenType, chosenBand, (byte)this.mCurrentChannel);
        }

    }

    /**
     * Taps on the graph go through the same confirmation path as dropdown choices.
     */
    public void onChannelClick(int position, int band, int channel, boolean indoorAllowed, boolean outdoorAllowed) {
        this.processChannelChoice(band, channel, indoorAllowed, outdoorAllowed);
    }

    /**
     * Asks for confirmation only when the type control's index equals MANUAL's value and the
     * channel differs from the current one; only channel numbers are compared, not bands. Example:
     * on channel 6, tapping 11 opens a dialog naming 6 and 11, while tapping 6 does nothing.
     */
    private void processChannelChoice(final int band, final int channel, boolean indoorAllowed, boolean outdoorAllowed) {
        // Relies on MANUAL's enum value matching the manual segment's index in the type control.
        if (this.mSegmentedWifiType.getCheckedSegmentIndex() == ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_MANUAL.getValue() && channel != this.mCurrentChannel) {
            String message = this.getResources().getString(R.string.PI100010) + " " + this.mCurrentChannel + " " + this.getResources().getString(R.string.PI100011) + " " + channel + " ?";
            String ok = this.getResources().getString(R.string.PI100002);
            String cancel = this.getResources().getString(R.string.PI100012);
            Builder builder = new Builder(this.getActivity());
            builder.setMessage(message);
            final ARButton negativeButton = new ARButton(this.getActivity());
            negativeButton.setText(cancel);
            final ARButton positiveButton = new ARButton(this.getActivity());
            positiveButton.setText(ok);
            builder.setNegativeButton(negativeButton);
            builder.setPositiveButton(positiveButton);
            final ARAlertDialog dialog = builder.create();
            // The cancel button cancels rather than dismisses, so the cancel listener below runs
            // and resets the dropdown.
            negativeButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            // OK sends the choice and then dismisses; dismissing does not run the cancel listener,
            // so the dropdown keeps the chosen row until the selection notification redraws it.
            positiveButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    FixedWingNetworkSettingsPage.this.switchToChannel(band, channel);
                    dialog.dismiss();
                }
            });
            // Runs for the cancel button and for a touch outside the dialog, putting the dropdown
            // back on the device's current channel.
            dialog.setOnCancelListener(new OnCancelListener() {
                public void onCancel(DialogInterface cancelledDialog) {
                    FixedWingNetworkSettingsPage.this.updateSelectedChannelOnList();
                }
            });
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }

    }

    /**
     * Sends a manual selection for the given band and channel; nothing local changes here, as the
     * selection notification updates the page.
     */
    private void switchToChannel(int band, int channel) {
        ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM bandEnum = ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM.getFromValue(band);
        Log.v(TAG, "Sending channel selection : " + bandEnum + " c" + channel);
        if (this.getActivity() != null) {
            FixedWingDeviceController deviceController = (FixedWingDeviceController)((MainARActivity)this.getActivity()).getDeviceController();
            if (deviceController != null) {
                // Channel is cast to a byte, matching the 0 to 255 range the listeners mask back.
                deviceController.userRequestedSettingsNetworkWifiType(ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_MANUAL, bandEnum, (byte)channel);
            }
        }

    }

    /**
     * Only the outdoor switch is wired to this callback. The switch is disabled and the value
     * sent; it is turned back on, with the device's value, by the outdoor notification.
     */
    public void onCheckedChanged(View v, boolean isChecked) {
        FixedWingDeviceController deviceController = (FixedWingDeviceController)((MainARActivity)this.getActivity()).getDeviceController();
        // Prevents further taps while the device's answer is pending.
        this.outdoorCheckbox.setEnabled(false);
        deviceController.userRequestedSettingsWifiOutdoor(isChecked);
    }

    /**
     * Country choices split into automatic and manual by the "AUTO" code; channel choices go
     * through the same confirmation as graph taps.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String codeToSend;
        if (parent == this.countryListBox) {
            WifiCountry country = this.dropdownAdapter.getItem(position);
            codeToSend = country.code;
            // Any other code is treated as a manual country.
            if (codeToSend.equals("AUTO")) {
                this.userSetAutoCountry();
            } else {
                this.userSetManualCountry(codeToSend);
            }
        } else if (parent == this.manualChannelListBox) {
            ChannelInfo info = this.manChannelsAdapter.getItem(position);
            this.processChannelChoice(info.band, info.channel, info.indoorAllowed, info.outdoorAllowed);
        }

    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Local state for the repeating Wi-Fi scan; see restartNetworkScan and the scan-complete
     * listener.
     */
    private enum ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM {
        ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_STOPPED,
        ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_STARTED,
        ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_MAX;

        private ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM() {
        }
    }

    /**
     * Local state for the authorized-channel scan; see restartNetworkCountryAuthScan and the
     * all-auth-channel listener.
     */
    private enum ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM {
        ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STOPPED,
        ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STARTED,
        ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_MAX;

        private ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM() {
        }
    }

    /**
     * Receives the sub-bundle for one notification key from the device dictionary, that key and
     * the controller; checkAndProcessIncomingNotification always calls it on the UI thread.
     */
    public interface OnNotificationBundleChangedListener {
        void onNotificationBundleChanged(Bundle bundle, String notificationName, FixedWingDeviceController deviceController);
    }

    /**
     * Country adapter whose closed view can show custom text in place of the "AUTO" row's name;
     * used to show the resolved country while automatic mode is on.
     */
    private static class LocalCountryAdapter extends ARArrayAdapter<WifiCountry> {
        private static final String AUTO_COUNTRY_CODE = "AUTO";
        private String autoCountryText;
        private boolean forceCustomText;

        public LocalCountryAdapter(Context context, int resource, List<WifiCountry> objects) {
            super(context, resource, objects);
        }

        /**
         * Redraws at once so the selected "AUTO" row shows the new text.
         */
        public void setAutomaticCountryText(String text) {
            this.autoCountryText = text;
            this.notifyDataSetChanged();
        }

        /**
         * Notifies only when the flag actually changes, avoiding a redraw on every
         * updateShownCountry call.
         */
        public void setForceCustomText(boolean forceCustomText) {
            if (this.forceCustomText != forceCustomText) {
                this.forceCustomText = forceCustomText;
                this.notifyDataSetChanged();
            }

        }

        /**
         * Shows the row's own text upper-cased, except that autoCountryText replaces it for the
         * "AUTO" row, or for every row when forced. Example: with autoCountryText set, row 0 shows
         * that text in capitals and the other rows their own names.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            ARLabel label = (ARLabel)v;
            String shownString = label.getText().toString();
            WifiCountry country = this.getItem(position);
            // Without autoCountryText the "AUTO" row keeps its plain label; a null code never
            // matches "AUTO".
            if (this.autoCountryText != null && (this.forceCustomText || country.code != null && country.code.equals("AUTO"))) {
                shownString = this.autoCountryText;
            }

            label.setText(shownString.toUpperCase());
            return v;
        }

        /**
         * Dropdown rows keep their own names and are only displayed in capitals.
         */
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = super.getDropDownView(position, convertView, parent);
            ARLabel label = (ARLabel)v;
            label.setAllCaps(true);
            return v;
        }
    }

    /**
     * Channel adapter that labels each row from its ChannelInfo instead of the item's string form,
     * in both the closed view and the open list.
     */
    private static class LocalChannelAdapter extends ARArrayAdapter<ChannelInfo> {
        public LocalChannelAdapter(Context context, int resource, List<ChannelInfo> objects) {
            super(context, resource, objects);
        }

        private String getStringForPos(int position) {
            ChannelInfo info = this.getItem(position);
            // Band 0 is labelled 2.4GHz and any other band 5GHz; for example band 1 channel 36
            // reads "Ch 36 (5GHz)".
            return "Ch " + info.channel + " (" + (info.band == 0 ? "2.4GHz" : "5GHz") + ")";
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            ARLabel label = (ARLabel)v;
            String shownString = this.getStringForPos(position);
            label.setText(shownString);
            return v;
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = super.getDropDownView(position, convertView, parent);
            ARLabel label = (ARLabel)v;
            String shownString = this.getStringForPos(position);
            label.setText(shownString);
            return v;
        }
    }
}
