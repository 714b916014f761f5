/*
 * Runs the Wi-Fi settings page for a Jumping Sumo: product name, country, outdoor mode, automatic
 * or manual Wi-Fi band and channel, and a chart of nearby networks. Device state arrives as
 * broadcasts; NotificationDictionaryReceiver calls onNotificationDictionaryChanged, which hands
 * each relevant sub-bundle of the controller's notification dictionary to a listener that updates
 * fields and views on the UI thread. User actions are sent to the device controller as
 * userRequested commands, and some controls stay disabled until the matching state notification
 * comes back. Two request loops run: a network scan that is requested again each time its results
 * complete, and an authorized-channel request that is sent after each country change. The country
 * dropdown runs in a fallback mode, without an automatic entry, until the first auto-country
 * notification switches it to regular mode for good.
 */
package com.renrinix.freeflight3.settings.jumpingsumo;

import static com.renrinix.freeflight3.utils.WifiChannelUtils.getChannelTable;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_NETWORK_WIFISCAN_BAND_ENUM;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARArrayAdapter;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARDropDownList;
import com.renrinix.arsdk.argraphics.ARDropDownListDebouncer;
import com.renrinix.arsdk.argraphics.AREditText;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.arsdk.argraphics.ARSegmentedControl.OnSegmentItemCheckedChangeListener;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.OnARCheckBoxCheckedChangedListener;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DEVICE_CONTROLER_STATE_ENUM;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.graphics.EditTextUtils;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.ui.WifiChannelsView;
import com.renrinix.freeflight3.ui.WifiChannelsView.OnChannelClickListener;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.ThemeUtils;
import com.renrinix.freeflight3.utils.WifiChannelUtils;
import com.renrinix.freeflight3.utils.WifiChannelUtils.ChannelInfo;
import com.renrinix.freeflight3.utils.WifiChannelUtils.WifiCountry;
import com.renrinix.freeflight3.utils.WifiChannelUtils.WifiNetworkStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The fragment is its own listener for the band and type segmented controls, both dropdowns, the
 * outdoor checkbox, channel taps on the chart and notification dictionary changes, so each handler
 * first checks which control or notification it was called for.
 */
public class JumpingSumoNetworkSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate, ARSettingsPageInterface, OnChannelClickListener, OnSegmentItemCheckedChangeListener,
        OnItemSelectedListener, OnARCheckBoxCheckedChangedListener
{
    private static final String TAG = JumpingSumoNetworkSettingsPage.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Code of the leading entry that getCountryList(true) inserts; onItemSelected compares the
     * chosen entry's code with it to decide between userSetAutoCountry and userSetManualCountry.
     */
    private static final String AUTO_COUNTRY_CODE = "AUTO";
    /**
     * When the device reports automatic country and its current code is in this array,
     * updateShownCountry disables the country dropdown so no manual country can be picked.
     */
    private static final String[] DISABLED_COUNTRIES = {"US", "CA" };

    /**
     * STARTED from the moment restartNetworkScan sends a scan request until the all-scan
     * notification is handled; restartNetworkScan only sends while STOPPED and the all-scan
     * listener only acts while STARTED, so at most one scan request is outstanding.
     */
    private enum JUMPINGSUMO_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM {
        JUMPINGSUMO_NETWORK_SETTINGS_WIFISCAN_STATE_STOPPED,
        JUMPINGSUMO_NETWORK_SETTINGS_WIFISCAN_STATE_STARTED,
        JUMPINGSUMO_NETWORK_SETTINGS_WIFISCAN_STATE_MAX,
    }

    /**
     * Same gate for the authorized-channel request: restartNetworkCountryAuthScan only sends while
     * STOPPED and the all-auth-channel listener only publishes results while STARTED.
     */
    private enum JUMPINGSUMO_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM {
        JUMPINGSUMO_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STOPPED,
        JUMPINGSUMO_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STARTED,
        JUMPINGSUMO_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_MAX,
    }

    /**
     * Rebuilt from scratch by each scan-list notification and handed to the chart when the
     * all-scan notification confirms the scan is complete.
     */
    private List<WifiNetworkStatus> mWifiList;
    /**
     * Filled from getChannelTable() in onCreate and given to manChannelsAdapter in onCreateView;
     * afterwards it is only cleared and refilled in place, never reassigned, and also passed to
     * the chart once an authorized-channel request completes.
     */
    private List<ChannelInfo> mAuthChannelFinalList;
    /**
     * Staging list that each authorized-channel notification replaces; it is sorted and copied
     * into mAuthChannelFinalList only when the all-auth-channel notification arrives.
     */
    private List<ChannelInfo> mAuthChannelList;

    /**
     * Chart of scanned networks; receives scan results, the channel table and the current channel,
     * and reports taps back through onChannelClick.
     */
    private WifiChannelsView mWifiChannelsView;
    private Typeface mTypeface;

    private ARLabel mProductNameLabel;
    private AREditText mEditText;
    /**
     * All selection, adapter and listener calls for the country dropdown go through this debouncer
     * rather than the dropdown itself.
     */
    private ARDropDownListDebouncer countryDropdownDebouncer;
    /**
     * Debouncer for the manual channel dropdown, used the same way as the country one.
     */
    private ARDropDownListDebouncer channelDropdownDebouncer;
    private ARDropDownList countryListBox;
    private ARCheckBox outdoorCheckbox;
    private ARDropDownList manualChannelListBox;
    private ARSegmentedControl mSegmentedWifiType;
    private ARSegmentedControl mSegmentedWifiBand;

    /**
     * Last channel reported by the Wi-Fi selection notification, read as an unsigned byte so it
     * lies in 0 to 255; 0 until the first report. It marks the current channel on the chart and in
     * the dropdown and is sent back with every type or band request.
     */
    private int mCurrentChannel;
    /**
     * Band value from the same notification, compared with ChannelInfo.band and turned back into a
     * command band enum when switching to manual.
     */
    private int mCurrentBand;
    private String mProductName;
    /**
     * Mirrors the last outdoor notification, from either the Wi-Fi or the speed settings;
     * processChannelChoice uses it to decide whether a channel's outdoor or indoor permission
     * applies.
     */
    private boolean mIsOutdoor = false;
    private LocalCountryAdapter dropdownAdapter;
    private LocalChannelAdapter manChannelsAdapter;
    /**
     * Starts true and is set false once, by switchToRegularMode, when the first auto-country
     * notification arrives; while true the country list has no automatic entry and the dropdown is
     * enabled or disabled from the Wi-Fi selection type instead.
     */
    private boolean fallbackAutoCountryMode = true;
    private boolean isWifiCountryAuto = false;
    /**
     * Device's automatic-country flag; in regular mode it makes the dropdown select the automatic
     * entry and label it with the detected country's name.
     */
    private boolean isAutoCountry = false;
    /**
     * Last country code received from the device or picked by the user; null until one is known,
     * in which case no country lookup matches.
     */
    private String currentCountryCode = null;

    /**
     * Created in initBroadcastReceivers, registered with LocalBroadcastManager in onCreateView and
     * unregistered in onDestroy or before the next registration.
     */
    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    private BroadcastReceiver deviceControllerOnStart;


    private ARCOMMANDS_JUMPINGSUMO_NETWORK_WIFISCAN_BAND_ENUM mWifiCurrentBand;
    private JUMPINGSUMO_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM mWifiScanState;
    private JUMPINGSUMO_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM mWifiAuthScanState;

    /**
     * Current list behind dropdownAdapter; replaced with a list that includes the automatic entry
     * when switching to regular mode.
     */
    private List<WifiCountry> countryList;

    /**
     * Builds the views, wires every listener to this fragment, fills the page from the
     * controller's current dictionary and then registers for further broadcasts; relies on
     * onCreate having already created the lists and the channel table.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.genericnetworksettingspage, container, false);
        // The debouncers must exist before the dropdowns, adapters and listeners are attached
        // through them.
        countryDropdownDebouncer = new ARDropDownListDebouncer();
        channelDropdownDebouncer = new ARDropDownListDebouncer();

        countryListBox = (ARDropDownList) view.findViewById(R.id.countrydropdown);
        manualChannelListBox = (ARDropDownList) view.findViewById(R.id.manual_channel_list);
        countryDropdownDebouncer.setDropDownList(countryListBox);
        channelDropdownDebouncer.setDropDownList(manualChannelListBox);
        outdoorCheckbox = (ARCheckBox) view.findViewById(R.id.outdoorcheckbox);
        outdoorCheckbox.setCheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_on));
        outdoorCheckbox.setUncheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_off));

        // fallbackAutoCountryMode starts true, so the first inflation builds the list without the
        // automatic entry; if the view is created again after switchToRegularMode, the list
        // includes it at index 0.
        countryList = getCountryList(!fallbackAutoCountryMode);
        dropdownAdapter = new LocalCountryAdapter(getActivity(), R.layout.ardropdownlist_item, countryList);
        countryDropdownDebouncer.setAdapter(dropdownAdapter);

        // The adapter is backed by mAuthChannelFinalList itself, which is why later updates change
        // that list in place and then call notifyDataSetChanged.
        manChannelsAdapter = new LocalChannelAdapter(getActivity(), R.layout.ardropdownlist_item, mAuthChannelFinalList);
        channelDropdownDebouncer.setAdapter(manChannelsAdapter);

        countryDropdownDebouncer.setOnItemSelectedListener(this);
        channelDropdownDebouncer.setOnItemSelectedListener(this);
        outdoorCheckbox.setOnCheckedChangeListener(this);

        // The condensed bold font loaded here is passed only to the channel chart.
        mTypeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/helveticaneue-condensedbold.otf");

        // Apply Theme
        ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();
        // Theme and font are applied to the whole inflated tree before the remaining views are
        // looked up and configured.
        ARTheme.recursivelyApplyARTheme(view, theme, ThemeUtils.getSettingsThemeApplicator(), customTheme);
        ARFontUtils.applyFont(getActivity(), view);

        // Find Views
        mWifiChannelsView = (WifiChannelsView) view.findViewById(R.id.jsns_wifi_signal_view);
        mProductNameLabel = (ARLabel) view.findViewById(R.id.jsns_productnamelabel);
        mSegmentedWifiType = (ARSegmentedControl) view.findViewById(R.id.segmented_wifitype);
        mSegmentedWifiBand = (ARSegmentedControl) view.findViewById(R.id.segmented_wifiband);

        mProductNameLabel.setText(getResources().getString(R.string.PI003001).toUpperCase());

        if (mSegmentedWifiBand != null && mSegmentedWifiType != null)
        {
            // Set segment labels
            String[] bands = {"2.4 GHz", "5 GHz", getResources().getString(R.string.PI003003).toUpperCase() };
            // Type segment 0 stands for automatic selection and segment 1 for manual, matching the
            // indexes used by selectValues and onSegmentItemCheckedChanged.
            String[] types = {getResources().getString(R.string.PI003005).toUpperCase(),
                    getResources().getString(R.string.PI003006).toUpperCase() };

            mSegmentedWifiBand.setSegments(bands);
            mSegmentedWifiType.setSegments(types);
        }

        // Configure views
        mEditText = (AREditText) view.findViewById(R.id.editText);
        // The name field stays disabled until the product-name notification supplies the current
        // name and enables it.
        mEditText.setEnabled(false);

        mWifiChannelsView.setTypeface(mTypeface);
        mWifiChannelsView.setOnChannelClickListener(this);

        mSegmentedWifiBand.setSegmentItemCheckedChangeListener(this);
        mSegmentedWifiType.setSegmentItemCheckedChangeListener(this);

        // Passing null makes checkAndProcessIncomingNotification treat every notification name as
        // changed, so the page is filled from the controller's stored dictionary without waiting
        // for a broadcast.
        onNotificationDictionaryChanged(null);

        // Receivers outlive the view because they are only unregistered in onDestroy, so a second
        // onCreateView unregisters the old pair before creating and registering new ones; without
        // this both sets would receive each broadcast.
        if (notificationDictionaryReceiver != null)
        {
            unregisterReceivers();
        }
        initBroadcastReceivers();
        registerReceivers();

        // The controller is fetched once here and captured by the name listener below.
        final JumpingSumoDeviceController deviceController = (JumpingSumoDeviceController) ((MainARActivity) getActivity()).getDeviceController();

        mEditText.setOnEditorActionListener(new OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                String newdeviceName = v.getText().toString();

                // A name is sent only for the Done action and only if it is not empty; the field
                // keeps whatever was typed until the product-name notification sets the confirmed
                // name.
                if (actionId == EditorInfo.IME_ACTION_DONE && !newdeviceName.equalsIgnoreCase(""))
                {
                    deviceController.userRequestedSettingsProductName(newdeviceName);
                    EditTextUtils.hideTextSelectionMarkers(mEditText);
                }
                // Returning false leaves the action unconsumed, so the platform's default handling
                // of the editor action still runs.
                return false;
            }
        });

        return view;
    }

    /**
     * Creates the lists and scan state that onCreateView and the notification listeners use; runs
     * before onCreateView in the fragment lifecycle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mWifiList = new ArrayList<WifiNetworkStatus>();
        // Initial channel table from WifiChannelUtils, shown in the manual channel dropdown until
        // the device's authorized-channel list replaces it.
        mAuthChannelFinalList = getChannelTable();
        mAuthChannelList = new ArrayList<ChannelInfo>();

        mWifiCurrentBand = ARCOMMANDS_JUMPINGSUMO_NETWORK_WIFISCAN_BAND_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORK_WIFISCAN_BAND_2_4GHZ;

        // Both request gates start STOPPED so the first restartNetworkScan or
        // restartNetworkCountryAuthScan call can send its request.
        mWifiScanState = JUMPINGSUMO_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM.JUMPINGSUMO_NETWORK_SETTINGS_WIFISCAN_STATE_STOPPED;
        mWifiAuthScanState = JUMPINGSUMO_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM.JUMPINGSUMO_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STOPPED;

        // Band and channel 0 until the Wi-Fi selection notification reports real values; no entry
        // in the dropdown is matched while the channel is 0.
        mCurrentChannel = 0;
        mCurrentBand = 0;
    }

    /**
     * Receivers are registered from onCreateView but removed here, so they stay active across view
     * recreation until the fragment itself is destroyed.
     */
    @Override
    public void onDestroy()
    {
        unregisterReceivers();

        super.onDestroy();
    }

    /**
     * This page has no reset button in the settings pager.
     */
    @Override
    public boolean settingsViewPagerShouldDisplayResetButton()
    {
        return false;
    }

    /**
     * The dictionary receiver calls back into onNotificationDictionaryChanged; the start receiver
     * retries the network scan when the controller announces it has started, since
     * restartNetworkScan sends nothing while the controller is in any other state.
     */
    private void initBroadcastReceivers()
    {
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);

        deviceControllerOnStart = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                restartNetworkScan();
            }
        };
    }

    /**
     * Returns the full country list from WifiChannelUtils, with the automatic entry inserted at
     * index 0 when withAuto is set; updateShownCountry relies on that index when it selects
     * position 0 in regular mode.
     */
    private List<WifiCountry> getCountryList(boolean withAuto)
    {
        List<WifiCountry> list = WifiChannelUtils.getFullCountryList(getActivity());
        if (withAuto)
        {
            list.add(0,new WifiCountry(getResources().getString(R.string.PI003005), AUTO_COUNTRY_CODE));
        }
        return list;
    }

    /**
     * The action names must match those the device controller broadcasts; both receivers use the
     * application context's LocalBroadcastManager so unregisterReceivers finds them on the same
     * instance.
     */
    private void registerReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
        lbm.registerReceiver(deviceControllerOnStart, new IntentFilter("DeviceControllerDidStartNotification"));
    }

    private void unregisterReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);
        lbm.unregisterReceiver(deviceControllerOnStart);
    }

    /**
     * One-way switch run by the auto-country listener: only the first call does anything,
     * rebuilding the adapter contents in place with the automatic entry and reselecting the shown
     * country; after it, setFallbackAutoCountry does nothing and setAutoCountry refreshes the
     * display.
     */
    private void switchToRegularMode()
    {
        if (fallbackAutoCountryMode)
        {
            Log.v(TAG, "Correct FW detected; switching to regular behavior");
            fallbackAutoCountryMode = false;

            countryList = getCountryList(true);
            dropdownAdapter.clear();
            dropdownAdapter.addAll(countryList);

            updateShownCountry();
        }
    }

    /**
     * Linear search by exact, case-sensitive code over the adapter's items; returns -1 when
     * nothing matches, as when countryCode is null, so callers leave the selection unchanged.
     */
    private int findCountryPosition(String countryCode)
    {
        int foundIndex = -1;

        for (int i = 0; i < dropdownAdapter.getCount(); i++)
        {
            WifiCountry item = dropdownAdapter.getItem(i);
            if (item != null && item.code.equals(countryCode))
            {
                foundIndex = i;
                break;
            }
        }
        return foundIndex;
    }

    /**
     * Same search as findCountryPosition but returns the entry's display name, or null when the
     * code is not in the adapter.
     */
    private String findCountryName(String countryCode)
    {
        String foundName = null;

        for (int i = 0; i < dropdownAdapter.getCount(); i++)
        {
            WifiCountry item = dropdownAdapter.getItem(i);
            if (item != null && item.code.equals(countryCode))
            {
                foundName = item.name;
                break;
            }
        }
        return foundName;
    }

    /**
     * Called for the device's country notification; only stores the code and refreshes the
     * display, sending nothing back to the device.
     */
    private void setCountry(String countryCode)
    {
        currentCountryCode = countryCode;
        updateShownCountry();
    }

    /**
     * Picks the dropdown selection and label from fallbackAutoCountryMode, isAutoCountry and
     * currentCountryCode, then enables or disables the dropdown. Example in regular mode:
     * isAutoCountry true and code "US" selects the automatic entry at index 0, labels it with the
     * name found for "US" plus the PI003072 text, and disables the dropdown because "US" is in
     * DISABLED_COUNTRIES.
     */
    private void updateShownCountry()
    {
        if (fallbackAutoCountryMode)
        {
            // In fallback mode index 0 is a real country, so the label override is forced onto
            // every row of the closed view.
            if (isAutoCountry)
            {
                countryDropdownDebouncer.setSelection(0);
                dropdownAdapter.setAutomaticCountryText(getResources().getString(R.string.PI003005));
                dropdownAdapter.setForceCustomText(true);
            }
            else
            {
                // The override is cleared before selecting, so the closed view shows the country's
                // own name again.
                dropdownAdapter.setForceCustomText(false);
                dropdownAdapter.setAutomaticCountryText(null);
                int position = findCountryPosition(currentCountryCode);
                if (position != -1)
                {
                    countryDropdownDebouncer.setSelection(position);
                }
            }
        }
        else
        {
            // Regular mode never forces the override; only the automatic entry carries the custom
            // text.
            dropdownAdapter.setForceCustomText(false);
            if (isAutoCountry)
            {
                countryDropdownDebouncer.setSelection(0);
                dropdownAdapter.setAutomaticCountryText(findCountryName(currentCountryCode) + " " + getResources().getString(R.string.PI003072));
            }
            else
            {
                int position = findCountryPosition(currentCountryCode);
                if (position != -1)
                {
                    countryDropdownDebouncer.setSelection(position);
                }
            }
        }
        // The disabled-country check runs only when the device chose the country automatically and
        // a code is known; otherwise regular mode makes sure the dropdown is enabled again, while
        // in fallback mode setFallbackAutoCountry decides.
        if (isAutoCountry && currentCountryCode != null)
        {
            boolean isDisabled = false;
            for (String country : DISABLED_COUNTRIES)
            {
                if (currentCountryCode.equals(country))
                {
                    isDisabled = true;
                    break;
                }
            }
            if (isDisabled)
            {
                countryListBox.setEnabled(false);
                return;
            }
            else
            {
                countryListBox.setEnabled(true);
            }
        }
        else if (!fallbackAutoCountryMode && !countryListBox.isEnabled())
        {
            countryListBox.setEnabled(true);
        }
    }

    /**
     * Only acts in fallback mode, where the Wi-Fi selection type stands in for the country mode:
     * automatic selection disables the dropdown, manual selection enables it, and both then
     * refresh the shown country.
     */
    private void setFallbackAutoCountry(boolean automatic)
    {
        if (fallbackAutoCountryMode)
        {
            if (automatic)
            {
                countryListBox.setEnabled(false);
                updateShownCountry();
            }
            else
            {
                countryListBox.setEnabled(true);
                updateShownCountry();
            }
        }
    }

    /**
     * The flag is always stored, but the display only refreshes in regular mode; in fallback mode
     * the dropdown follows the Wi-Fi selection type instead.
     */
    private void setAutoCountry(boolean autoCountry)
    {
        isAutoCountry = autoCountry;
        if (!fallbackAutoCountryMode)
        {
            updateShownCountry();
        }
    }

    /**
     * Sends the country only when it differs, ignoring case, from the current one or when the
     * device was in automatic mode, so re-selecting the shown country sends nothing. Example:
     * current "FR", automatic off, choosing "fr" does nothing; with automatic on, auto-country off
     * is sent first, then the code.
     */
    private void userSetManualCountry(String countryCode)
    {
        JumpingSumoDeviceController deviceController = (JumpingSumoDeviceController) ((MainARActivity)getActivity()).getDeviceController();
        if (currentCountryCode == null || !currentCountryCode.equalsIgnoreCase(countryCode) || isAutoCountry)
        {
            currentCountryCode = countryCode;
            if (isAutoCountry)
            {
                deviceController.userRequestedSettingsWifiAutoCountry(false);
                isAutoCountry = false;
            }
            deviceController.userRequestedSettingsWifiCountry(countryCode);
            updateShownCountry();
        }
    }

    /**
     * Sends auto-country on every time it is chosen and sets the local flag at once, without
     * waiting for the auto-country notification.
     */
    private void userSetAutoCountry()
    {
        JumpingSumoDeviceController deviceController = (JumpingSumoDeviceController) ((MainARActivity)getActivity()).getDeviceController();
        deviceController.userRequestedSettingsWifiAutoCountry(true);
        isAutoCountry = true;
        updateShownCountry();
    }


    /**
     * Callback that receives the sub-bundle stored under one notification name together with the
     * controller it came from.
     */
    public interface OnNotificationBundleChangedListener
    {
        void onNotificationBundleChanged(Bundle bundle, String notificationName, JumpingSumoDeviceController deviceController);
    }

    /**
     * The broadcast bundle is only used to test whether nameToCheck changed; null means treat it
     * as changed. The data itself is read from the controller's full notification dictionary, and
     * nothing is called when the fragment is detached, there is no controller, or that
     * notification has no stored bundle.
     */
    private void checkAndProcessIncomingNotification(Bundle notificationBundle, String nameToCheck, OnNotificationBundleChangedListener listener)
    {
        if (notificationBundle == null || notificationBundle.containsKey(nameToCheck))
        {
            Activity activity = getActivity();
            if (isAdded() && activity != null)
            {
                JumpingSumoDeviceController deviceController = (JumpingSumoDeviceController) ((MainARActivity)activity).getDeviceController();
                if (deviceController != null)
                {
                    ARBundle incomingBundle = deviceController.getNotificationDictionary();
                    Bundle interestingBundle = incomingBundle.getBundle(nameToCheck);
                    if (interestingBundle != null)
                    {
                        listener.onNotificationBundleChanged(interestingBundle, nameToCheck, deviceController);
                    }
                }
            }
        }
    }

    /**
     * Routes each known notification name to its listener; the dictionary may carry several names
     * at once, and each listener does its view work through runOnUiThread, which runs inline when
     * this is already the UI thread.
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary)
    {
        checkAndProcessIncomingNotification(dictionary, "DeviceControllerSettingsStateProductNameChangedNotification", mProductNameChangedNotificationListener);
        checkAndProcessIncomingNotification(dictionary, "JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotification", mWifiSelectionChangedNotificationListener);
        checkAndProcessIncomingNotification(dictionary, "JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotification", mWifiAuthChannelListChangedNotificationListener);
        checkAndProcessIncomingNotification(dictionary, "JumpingSumoDeviceControllerNetworkStateAllWifiAuthChannelChangedNotification", mAllWifiAuthChannelChangedNotificationListener);
        checkAndProcessIncomingNotification(dictionary, "JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotification", mWifiScanListChangedNotificationListener);
        checkAndProcessIncomingNotification(dictionary, "JumpingSumoDeviceControllerNetworkStateAllWifiScanChangedNotification", mAllWifiScanChangedNotificationListener);
        checkAndProcessIncomingNotification(dictionary, "DeviceControllerSettingsStateCountryChangedNotification", mCountryChangedNotificationListener);
        checkAndProcessIncomingNotification(dictionary, "DeviceControllerWifiSettingsStateOutdoorSettingsChangedNotification", mOutdoorChangedNotificationListener);
        checkAndProcessIncomingNotification(dictionary, "JumpingSumoDeviceControllerSpeedSettingsStateOutdoorChangedNotification", mSpeedOutdoorChangedNotificationListener);
        checkAndProcessIncomingNotification(dictionary, "DeviceControllerSettingsStateAutoCountryChangedNotification", autoCountryChangedNotificationListener);
    }

    /**
     * A new country code updates the dropdown and then requests the authorized channel list again,
     * so the channel table is refreshed after every country change.
     */
    private OnNotificationBundleChangedListener mCountryChangedNotificationListener = new OnNotificationBundleChangedListener()
    {

        @Override
        public void onNotificationBundleChanged(Bundle bundle, String notificationName, JumpingSumoDeviceController deviceController)
        {
            final String newCountryCode = bundle.getString("DeviceControllerSettingsStateCountryChangedNotificationCodeKey");

            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        setCountry(newCountryCode);
                        restartNetworkCountryAuthScan();
                    }
                });
            }
        }
    };
    /**
     * The stored name is also drawn next to the current channel on the chart, so the chart is
     * refreshed before the edit field is filled and enabled.
     */
    private OnNotificationBundleChangedListener mProductNameChangedNotificationListener = new OnNotificationBundleChangedListener()
    {

        @Override
        public void onNotificationBundleChanged(Bundle bundle, String notificationName, JumpingSumoDeviceController deviceController)
        {
            mProductName = bundle.getString("DeviceControllerSettingsStateProductNameChangedNotificationNameKey");

            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        updateCurrentOnChannelsView();
                        mEditText.setText(mProductName);
                        mEditText.setEnabled(true);
                    }
                });
            }
        }
    };

    /**
     * Each sub-bundle describes one authorized channel; the result only replaces the staging list,
     * and nothing is shown until the all-auth-channel notification arrives.
     */
    private OnNotificationBundleChangedListener mWifiAuthChannelListChangedNotificationListener = new OnNotificationBundleChangedListener()
    {
        @Override
        public void onNotificationBundleChanged(Bundle bundle, String notificationName, JumpingSumoDeviceController deviceController)
        {
            Log.v(TAG, "[notif] wifi channels list changed");

            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        List<ChannelInfo> wlist = new ArrayList<ChannelInfo>();
                        wlist.clear();

                        CopyOnWriteArrayList<String> keys = new CopyOnWriteArrayList<String>();
                        // The key set is copied before iterating so the loop works on a fixed
                        // snapshot of the entries.
                        keys.addAll(bundle.keySet());
                        for (String idstr : keys)
                        {

                            Bundle networkData = bundle.getBundle(idstr);
                            if (networkData != null)
                            {

                                int band = networkData.getInt("JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotificationBandKey");
                                // The channel byte is read as unsigned, so a stored byte of -91
                                // becomes channel 165; entries with channel 0 are skipped.
                                int channel = 0xFF & (networkData.getByte("JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotificationChannelKey"));
                                if (channel != 0)
                                {
                                    int inOrOutInt = networkData.getByte("JumpingSumoDeviceControllerNetworkStateWifiAuthChannelListChangedNotificationInOrOutKey");
                                    // Bit 1 of the in-or-out byte allows indoor use and bit 0
                                    // allows outdoor use: 3 allows both, 2 indoor only, 1 outdoor
                                    // only.
                                    boolean allowedIn = (((inOrOutInt >> 1) & 1) != 0);
                                    boolean outdoorAllowed = (((inOrOutInt >> 0) & 1) != 0);
                                    ChannelInfo info = new ChannelInfo();
                                    info.band = band;
                                    info.channel = channel;
                                    info.indoorAllowed = allowedIn;
                                    info.outdoorAllowed = outdoorAllowed;
                                    wlist.add(info);
                                }
                            }
                        }

                        mAuthChannelList.clear();
                        mAuthChannelList.addAll(wlist);

                    }

                });
            }
        }
    };

    /**
     * Publishes the staged channel list only if a request is outstanding, then marks it finished
     * so the next country change can request again.
     */
    private OnNotificationBundleChangedListener mAllWifiAuthChannelChangedNotificationListener = new OnNotificationBundleChangedListener()
    {
        @Override
        public void onNotificationBundleChanged(Bundle bundle, String notificationName, JumpingSumoDeviceController deviceController)
        {
            if (mWifiAuthScanState == JUMPINGSUMO_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM.JUMPINGSUMO_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STARTED)
            {
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            mWifiAuthScanState = JUMPINGSUMO_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM.JUMPINGSUMO_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STOPPED;

                            // Sorted with ChannelInfo's own ordering before replacing the shared
                            // list in place; the adapter is told to redraw, the current channel
                            // reselected among the new entries, and the chart given the same list.
                            Collections.sort(mAuthChannelList);

                            mAuthChannelFinalList.clear();
                            mAuthChannelFinalList.addAll(mAuthChannelList);
                            manChannelsAdapter.notifyDataSetChanged();
                            updateSelectedChannelOnList();
                            mWifiChannelsView.setChannelsTable(mAuthChannelFinalList);
                        }

                    });
                }
            }
        }
    };

    /**
     * The device's Wi-Fi selection: automatic or manual type, band and channel. Applying it syncs
     * the chart, the channel dropdown and both segmented controls, and starts a fresh network
     * scan.
     */
    private OnNotificationBundleChangedListener mWifiSelectionChangedNotificationListener = new OnNotificationBundleChangedListener()
    {
        @Override
        public void onNotificationBundleChanged(Bundle bundle, String notificationName, JumpingSumoDeviceController deviceController)
        {

            final int wifiTypeInt = bundle.getInt("JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationTypeKey");
            final int wifiBandInt = bundle.getInt("JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationBandKey");
            final int wifiChannelByte = bundle.getByte("JumpingSumoDeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationChannelKey");
            // Masked to an unsigned value so channels above 127 are not negative, for example byte
            // -107 gives 149.
            final int wifiChannel = 0xFF & wifiChannelByte;

            ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM wifiType = ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM.getFromValue(wifiTypeInt);
            final ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM wifiBand = ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM.getFromValue(wifiBandInt);

            if (getActivity() != null)
            {
                final ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM finalWifiType = wifiType;
                getActivity().runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        mCurrentBand = wifiBandInt;
                        mCurrentChannel = wifiChannel;
                        // In fallback mode the selection type alone decides whether the country
                        // dropdown is usable: manual enables it, any automatic type disables it.
                        if (fallbackAutoCountryMode)
                        {
                            if (finalWifiType == ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_MANUAL)
                            {
                                isWifiCountryAuto = false;
                                setFallbackAutoCountry(false);
                            }
                            else
                            {
                                isWifiCountryAuto = true;
                                setFallbackAutoCountry(true);
                            }
                        }

                        updateCurrentOnChannelsView();
                        // selectValues also re-enables the type control that
                        // onSegmentItemCheckedChanged disabled while the request was pending.
                        selectValues(finalWifiType, wifiBand);
                        // The scan gate is forced to STOPPED before restarting, so a changed
                        // selection always triggers a new scan even if an earlier scan request
                        // never completed.
                        mWifiScanState = JUMPINGSUMO_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM.JUMPINGSUMO_NETWORK_SETTINGS_WIFISCAN_STATE_STOPPED;
                        restartNetworkScan();
                    }

                });
            }

        }
    };
    /**
     * Rebuilds the scan result list from every network in the notification; the chart only
     * receives it when the all-scan notification arrives.
     */
    private OnNotificationBundleChangedListener mWifiScanListChangedNotificationListener = new OnNotificationBundleChangedListener()
    {

        @Override
        public void onNotificationBundleChanged(Bundle bundle, String notificationName, JumpingSumoDeviceController deviceController)
        {
            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        mWifiList.clear();

                        Bundle copiedBundle;
                        synchronized (this)
                        {
                            // The loop reads a copy of the bundle rather than the one held in the
                            // controller's dictionary.
                            copiedBundle = new Bundle(bundle);
                        }
                        for (String ssid : copiedBundle.keySet())
                        {

                            Bundle networkData = copiedBundle.getBundle(ssid);

                            String b64Ssid = networkData.getString("JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotificationSsidKey");
                            // The network is named by the SSID value stored in its entry, not by
                            // the bundle key; the string is passed on unchanged.
                            ssid = b64Ssid;

                            int band = networkData.getInt("JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotificationBandKey");
                            short rssi = networkData.getShort("JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotificationRssiKey");
                            final int channelByte = networkData.getByte("JumpingSumoDeviceControllerNetworkStateWifiScanListChangedNotificationChannelKey");
                            final int channel = 0xFF & channelByte;

                            // Entries with channel 0 are left out of the list, as in the
                            // authorized-channel handler.
                            if (channel != 0)
                            {
                                WifiNetworkStatus networkStatus = new WifiNetworkStatus(band, channel, rssi, ssid);

                                mWifiList.add(networkStatus);
                            }
                        }
                    }

                });
            }
        }
    };
    /**
     * Completes one scan cycle: the chart gets the collected networks, the current channel is
     * redrawn, and a new scan is requested at once, so scanning repeats for as long as the page is
     * attached and the controller is started.
     */
    private OnNotificationBundleChangedListener mAllWifiScanChangedNotificationListener = new OnNotificationBundleChangedListener()
    {
        @Override
        public void onNotificationBundleChanged(Bundle bundle, String notificationName, JumpingSumoDeviceController deviceController)
        {
            // Tested on the calling thread before posting; a completion that arrives while no
            // request is outstanding is only logged.
            if (mWifiScanState == JUMPINGSUMO_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM.JUMPINGSUMO_NETWORK_SETTINGS_WIFISCAN_STATE_STARTED)
            {
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            for (int i = 0; i < mWifiList.size(); i++)
                            {
                                WifiNetworkStatus status = mWifiList.get(i);
                            }
                            mWifiChannelsView.setWifiData(mWifiList);

                            updateCurrentOnChannelsView();

                            mWifiScanState = JUMPINGSUMO_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM.JUMPINGSUMO_NETWORK_SETTINGS_WIFISCAN_STATE_STOPPED;

                            restartNetworkScan();
                        }

                    });
                }
            }
            else
            {
                Log.v(TAG, "[notif] state is not scanning, ignoring");
            }
        }
    };

    /**
     * Either outdoor notification sets the same flag and checkbox, and re-enables the checkbox
     * that onCheckedChanged disabled while the request was pending.
     */
    private OnNotificationBundleChangedListener mOutdoorChangedNotificationListener = new OnNotificationBundleChangedListener()
    {

        @Override
        public void onNotificationBundleChanged(Bundle bundle, String notificationName, JumpingSumoDeviceController deviceController)
        {
            final byte outdoorInt = bundle.getByte("DeviceControllerWifiSettingsStateOutdoorSettingsChangedNotificationOutdoorKey");

            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        mIsOutdoor = (outdoorInt != 0);
                        outdoorCheckbox.setChecked(mIsOutdoor);
                        outdoorCheckbox.setEnabled(true);
                    }
                });
            }
        }

    };

    /**
     * Speed-settings counterpart of the Wi-Fi outdoor notification, handled the same way.
     */
    private OnNotificationBundleChangedListener mSpeedOutdoorChangedNotificationListener = new OnNotificationBundleChangedListener()
    {
        @Override
        public void onNotificationBundleChanged(Bundle bundle, String notificationName, JumpingSumoDeviceController deviceController)
        {
            final byte outdoorInt = bundle.getByte("JumpingSumoDeviceControllerSpeedSettingsStateOutdoorChangedNotificationOutdoorKey");

            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        mIsOutdoor = (outdoorInt != 0);
                        outdoorCheckbox.setChecked(mIsOutdoor);
                        outdoorCheckbox.setEnabled(true);
                    }
                });
            }
        }
    };

    /**
     * Receiving this notification at all switches the page to regular country mode; the switch
     * runs before the flag is applied so setAutoCountry sees regular mode and refreshes the
     * dropdown.
     */
    private OnNotificationBundleChangedListener autoCountryChangedNotificationListener = new OnNotificationBundleChangedListener()
    {
        @Override
        public void onNotificationBundleChanged(Bundle bundle, String notificationName, JumpingSumoDeviceController deviceController)
        {
            final byte autoCountryInt = bundle.getByte("DeviceControllerSettingsStateAutoCountryChangedNotificationAutomaticKey");

            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if (JumpingSumoNetworkSettingsPage.this.isAdded())
                        {
                            switchToRegularMode();

                            boolean autoCountry = (autoCountryInt != 0);
                            setAutoCountry(autoCountry);
                        }
                    }
                });
            }
        }
    };


    /**
     * Builds a ChannelInfo from the current band and channel for the chart and then syncs the
     * manual channel dropdown to the same channel.
     */
    private void updateCurrentOnChannelsView()
    {
        ChannelInfo currentChannel = new ChannelInfo();
        currentChannel.band = mCurrentBand;
        currentChannel.channel = mCurrentChannel;
        mWifiChannelsView.setCurrentChannel(currentChannel, mProductName);
        updateSelectedChannelOnList();
    }

    /**
     * Selects the dropdown entry whose band and channel match the current ones; the loop does not
     * stop at a match, so with duplicate entries the last one is selected, and with no match the
     * selection is left as it was.
     */
    private void updateSelectedChannelOnList()
    {
        for (int i = 0; i < manChannelsAdapter.getCount(); i++)
        {
            ChannelInfo info = manChannelsAdapter.getItem(i);
            if (info != null)
            {
                if (info.band == mCurrentBand && info.channel == mCurrentChannel)
                {
                    channelDropdownDebouncer.setSelection(i);
                }
            }
        }
    }

    /**
     * Sends a scan request for all bands only when the controller is started, no scan is
     * outstanding and the fragment is attached; the controller's stored scan list is cleared first
     * so results from the previous scan are not mixed into the new one.
     */
    private void restartNetworkScan()
    {
        JumpingSumoDeviceController deviceController = (JumpingSumoDeviceController) ((MainARActivity)getActivity()).getDeviceController();
        if ((deviceController.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED) && (mWifiScanState == JUMPINGSUMO_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM.JUMPINGSUMO_NETWORK_SETTINGS_WIFISCAN_STATE_STOPPED)
                && isAdded())
        {
            deviceController.cleanNetworkStateWifiScanListChangedNotificationDictionary();
            deviceController.userRequestedSettingsNetworkWifiScan(ARCOMMANDS_JUMPINGSUMO_NETWORK_WIFISCAN_BAND_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORK_WIFISCAN_BAND_ALL);
            mWifiScanState = JUMPINGSUMO_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM.JUMPINGSUMO_NETWORK_SETTINGS_WIFISCAN_STATE_STARTED;
        }
    }

    /**
     * Same pattern for the authorized channel list: clear the stored list, request it, and mark
     * the request outstanding so later country changes wait until the all-auth-channel
     * notification clears the gate.
     */
    private void restartNetworkCountryAuthScan()
    {
        JumpingSumoDeviceController deviceController = (JumpingSumoDeviceController) ((MainARActivity)getActivity()).getDeviceController();
        if ((deviceController.getState() == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED)
                && (mWifiAuthScanState == JUMPINGSUMO_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM.JUMPINGSUMO_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STOPPED) && isAdded())
        {
            deviceController.cleanNetworkStateWifiAuthChannelListChangedNotificationDictionary();
            deviceController.userRequestedSettingsWifiAuthChannel();
            mWifiAuthScanState = JUMPINGSUMO_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM.JUMPINGSUMO_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STARTED;
        }
    }

    /**
     * Maps the device's reported selection onto the controls. Manual: type segment 1, band control
     * hidden and disabled, channel dropdown shown, band segment 0 for 2.4 GHz, 1 for 5 GHz, 2
     * otherwise. Automatic: type segment 0, band control shown, channel dropdown hidden, band
     * segment taken from the automatic type variant with the same 0, 1, 2 mapping.
     */
    private void selectValues(ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM wifiType,
                              ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM wifiBand)
    {
        if (wifiType == ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_MANUAL)
        {
            mSegmentedWifiType.checkSegment(1);
            mSegmentedWifiBand.setEnabled(false);
            mSegmentedWifiBand.setVisibility(View.INVISIBLE);
            manualChannelListBox.setEnabled(true);
            manualChannelListBox.setVisibility(View.VISIBLE);
            if (wifiBand == ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_2_4GHZ)
            {
                mSegmentedWifiBand.checkSegment(0);
            }
            else
            {
                if (wifiBand == ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_5GHZ)
                {
                    mSegmentedWifiBand.checkSegment(1);
                }
                else
                {
                    mSegmentedWifiBand.checkSegment(2);
                }
            }
        }
        else
        {
            mSegmentedWifiType.checkSegment(0);
            mSegmentedWifiBand.setEnabled(true);
            mSegmentedWifiBand.setVisibility(View.VISIBLE);
            manualChannelListBox.setEnabled(false);
            manualChannelListBox.setVisibility(View.INVISIBLE);
            if (wifiType == ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_AUTO_2_4GHZ)
            {
                mSegmentedWifiBand.checkSegment(0);
            }
            else
            {
                if (wifiType == ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_AUTO_5GHZ)
                {
                    mSegmentedWifiBand.checkSegment(1);
                }
                else
                {
                    mSegmentedWifiBand.checkSegment(2);
                }
            }
        }
        // Re-enables the type control in both cases; the band control stays disabled and hidden
        // while the type is manual.
        mSegmentedWifiType.setEnabled(true);

    }

    /**
     * Turns a tap on either segmented control into a Wi-Fi selection request; band index 0 means
     * 2.4 GHz, 1 means 5 GHz and anything else all bands.
     */
    @Override
    public void onSegmentItemCheckedChanged(ARSegmentedControl v, int checkedSegmentIndex)
    {
        JumpingSumoDeviceController deviceController = (JumpingSumoDeviceController) ((MainARActivity)getActivity()).getDeviceController();
        int wifiCheckedButton = mSegmentedWifiBand.getCheckedSegmentIndex();
        ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM chosenBand;
        if (wifiCheckedButton == 0)
        {
            chosenBand = ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_BAND_2_4GHZ;
        }
        else
        {
            if (wifiCheckedButton == 1)
            {
                chosenBand = ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_BAND_5GHZ;
            }
            else
            {
                chosenBand = ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_BAND_ALL;
            }
        }

        // Disable segmented controls until the command is executed.
        mSegmentedWifiBand.setEnabled(false);
        mSegmentedWifiType.setEnabled(false);

        // A band tap always requests automatic selection on that band, sending the current channel
        // as well.
        if (v == mSegmentedWifiBand)
        {
            deviceController.userRequestedSettingsNetworkWifiType(ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_TYPE_AUTO, chosenBand, (byte) mCurrentChannel);
        }
        else if (v == mSegmentedWifiType)
        {
            ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM chosenType;
            if (checkedSegmentIndex == 0)
            {
                chosenType = ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_TYPE_AUTO;
            }
            else
            {
                chosenType = ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_TYPE_MANUAL;
                // Switching to manual keeps the device's current band and channel rather than the
                // band segment. Example: with mCurrentBand 1 and mCurrentChannel 36, the request
                // is manual, the band enum for value 1 and channel 36.
                chosenBand = ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM.getFromValue(mCurrentBand);
            }
            // The channel is cast to a byte, so channels above 127 go out as negative bytes with
            // the same 8 bits, e.g. 149 as -107.
            deviceController.userRequestedSettingsNetworkWifiType(chosenType, chosenBand, (byte) mCurrentChannel);
        }
    }

    /**
     * Taps on the chart go through the same confirmation as choices from the manual channel
     * dropdown.
     */
    @Override
    public void onChannelClick(int position, int band, int channel, boolean indoorAllowed, boolean outdoorAllowed)
    {
        processChannelChoice(band, channel, indoorAllowed, outdoorAllowed);
    }

    /**
     * Asks the user before switching to a chosen channel, or explains why the channel cannot be
     * used in the current indoor or outdoor mode; nothing is sent until the positive button is
     * pressed.
     */
    private void processChannelChoice(final int band, final int channel, boolean indoorAllowed, boolean outdoorAllowed)
    {
        // Only acts while manual type is checked, comparing the segment index with the manual
        // enum's value, so it relies on the manual segment's index equal to that value; in
        // automatic type the choice is ignored.
        if (mSegmentedWifiType.getCheckedSegmentIndex() == ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_TYPE_MANUAL.getValue())
        {
            boolean canChange = false;
            String message = null;

            // A channel is usable when it allows the current mode. Example: outdoor mode and a
            // channel with outdoorAllowed false gives canChange false, so only the PI003069
            // message with a single button is shown.
            if ((indoorAllowed && mIsOutdoor == false) || (outdoorAllowed && mIsOutdoor == true))
            {
                canChange = true;
            }

            if (canChange == true)
            {
                // The confirmation names the current channel and the chosen one, e.g. the PI100010
                // text, 36, the PI100011 text, 149 and a question mark.
                message = getResources().getString(R.string.PI100010) + " " + mCurrentChannel + " " + getResources().getString(R.string.PI100011) + " " + channel + " ?";
            }
            else
            {
                if (mIsOutdoor)
                {
                    message = getResources().getString(R.string.PI003069);
                }
                else
                {
                    message = getResources().getString(R.string.PI003070);
                }
            }

            String yes = getResources().getString(R.string.PI100002);
            String no = getResources().getString(R.string.PI100012);
            String ok = getResources().getString(R.string.PI100002);

            final ARAlertDialog.Builder builder = new ARAlertDialog.Builder(getActivity());
            builder.setMessage(message);
            ARButton negativeButton = null;
            ARButton positiveButton = null;
            // A usable channel gets both buttons; an unusable one only gets a negative button,
            // which closes the dialog.
            if (canChange == true)
            {
                negativeButton = new ARButton(getActivity());
                negativeButton.setText(no);
                positiveButton = new ARButton(getActivity());
                positiveButton.setText(yes);
                builder.setNegativeButton(negativeButton);
                builder.setPositiveButton(positiveButton);
            }
            else
            {
                negativeButton = new ARButton(getActivity());
                negativeButton.setText(ok);
                builder.setNegativeButton(negativeButton);
            }

            final ARAlertDialog dialog = builder.create();
            // The negative button cancels the dialog, so the cancel listener runs and the dropdown
            // returns to the channel actually in use.
            negativeButton.setOnClickListener(new Button.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.cancel();
                }
            });

            if (positiveButton != null)
            {
                // The positive button sends the switch and then dismisses rather than cancels; the
                // dropdown keeps the chosen entry until the Wi-Fi selection notification reports
                // the new channel.
                positiveButton.setOnClickListener(new Button.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        switchToChannel(band, channel);
                        dialog.dismiss();
                    }
                });
            }

            // Reselecting the current channel here undoes a dropdown choice that the user backed
            // out of.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    updateSelectedChannelOnList();
                }
            });

            // Touching outside cancels the dialog, which also runs the reselection above.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }

    }


    /**
     * Requests manual selection on the given band and channel; the band int is mapped to the
     * command enum with getFromValue, and nothing is sent when there is no activity or controller.
     */
    private void switchToChannel(final int band, final int channel)
    {
        ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM bandEnum = ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM.getFromValue(band);
        Log.v(TAG, "Sending channel selection : " + bandEnum + " c" + channel);
        if (getActivity() != null)
        {
            JumpingSumoDeviceController deviceController = (JumpingSumoDeviceController) ((MainARActivity)getActivity()).getDeviceController();
            if (deviceController != null)
            {
                deviceController.userRequestedSettingsNetworkWifiType(ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM.ARCOMMANDS_JUMPINGSUMO_NETWORKSETTINGS_WIFISELECTION_TYPE_MANUAL, bandEnum,
                        (byte) channel);
            }
        }
    }

    // Implementing OnARCheckBoxCheckedChangedListener
    @Override
    public void onCheckedChanged(View v, boolean isChecked)
    {
        // The checkbox stays disabled until an outdoor notification reports the result and
        // re-enables it.
        JumpingSumoDeviceController deviceController = (JumpingSumoDeviceController) ((MainARActivity)getActivity()).getDeviceController();

        outdoorCheckbox.setEnabled(false);
        // The outdoor choice is sent both as a Wi-Fi setting and as a speed setting; either
        // resulting notification updates the checkbox.
        deviceController.userRequestedSettingsWifiOutdoor(isChecked);
        deviceController.userRequestedSettingsSpeedOutdoor(isChecked);

    }

    // implementing OnItemSelectedListener
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Country dropdown: the automatic entry turns automatic country on, any other entry sends
        // its code through the change check in userSetManualCountry.
        if (parent == countryListBox)
        {
            WifiCountry country = dropdownAdapter.getItem(position);
            String codeToSend = country.code;
            if (codeToSend.equals(AUTO_COUNTRY_CODE))
            {
                userSetAutoCountry();
            }
            else
            {
                userSetManualCountry(codeToSend);
            }
        }
        else if (parent == manualChannelListBox)
        {
            // Channel dropdown choices get the same confirmation dialog as chart taps, using the
            // entry's own indoor and outdoor permissions.
            ChannelInfo info = manChannelsAdapter.getItem(position);
            processChannelChoice(info.band, info.channel, info.indoorAllowed, info.outdoorAllowed);
        }
    }

    /**
     * No action is needed when a dropdown loses its selection.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapter)
    {
    }

    // Class to simplify template types
    private static class LocalChannelAdapter extends ARArrayAdapter<ChannelInfo>
    {
        public LocalChannelAdapter(Context context, int resource, List<ChannelInfo> objects)
        {
            super(context, resource, objects);
        }

        /**
         * Builds the label from the entry: band 0 is shown as 2.4GHz and any other band as 5GHz,
         * so band 1 with channel 36 reads "Ch 36 (5GHz)".
         */
        private String getStringForPos(int position)
        {
            ChannelInfo info = getItem(position);
            return "Ch " + info.channel + " (" + (info.band == 0 ? "2.4GHz" : "5GHz") + ")";
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The row's text is replaced with the channel label; the cast requires the item
            // layout's root view to be an ARLabel.
            View v = super.getView(position, convertView, parent);
            ARLabel label = (ARLabel)v;
            String shownString = getStringForPos(position);
            label.setText(shownString);
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            // Rows in the open list use the same label as the closed view.
            View v = super.getDropDownView(position, convertView, parent);
            ARLabel label = (ARLabel)v;
            String shownString = getStringForPos(position);
            label.setText(shownString);
            return v;
        }
    }

    // Class to simplify template types
    private static class LocalCountryAdapter extends ARArrayAdapter<WifiCountry>
    {
        /**
         * Same code as the page's AUTO_COUNTRY_CODE, used to recognise the automatic entry inside
         * getView.
         */
        private static final String AUTO_COUNTRY_CODE = "AUTO";
        /**
         * Text shown in place of a country name in the closed view; null means no replacement.
         */
        private String autoCountryText;
        /**
         * When true, every row in the closed view shows autoCountryText, not only the automatic
         * entry.
         */
        private boolean forceCustomText;

        public LocalCountryAdapter(Context context, int resource, List<WifiCountry> objects)
        {
            super(context, resource, objects);
        }

        /**
         * Always triggers a redraw, even when the text is unchanged.
         */
        public void setAutomaticCountryText(String text)
        {
            autoCountryText = text;
            notifyDataSetChanged();
        }

        /**
         * Redraws only when the value really changes.
         */
        public void setForceCustomText(boolean force)
        {
            if (forceCustomText != force)
            {
                forceCustomText = force;
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Closed view: the superclass's text is kept unless autoCountryText is set and either
            // forceCustomText is on or this row is the automatic entry; the result is upper-cased
            // in both cases.
            View v = super.getView(position, convertView, parent);
            ARLabel label = (ARLabel)v;
            String shownString = label.getText().toString();
            WifiCountry country = getItem(position);
            if (autoCountryText != null && (forceCustomText || country.code != null && country.code.equals(AUTO_COUNTRY_CODE)))
            {
                shownString = autoCountryText;
            }
            label.setText(shownString.toUpperCase());
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            // Rows in the open list keep the superclass's text and never use autoCountryText;
            // setAllCaps only changes how they are displayed.
            View v = super.getDropDownView(position, convertView, parent);
            ARLabel label = (ARLabel)v;
            label.setAllCaps(true);
            return v;
        }
    }
}
