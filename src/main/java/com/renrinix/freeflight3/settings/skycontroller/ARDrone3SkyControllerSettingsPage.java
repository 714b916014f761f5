/*
 * Builds the SkyController Wi-Fi settings page: an editable access point SSID, a channel
 * drop-down, the SkyController software version and a button that opens the SkyController
 * calibration screen. The page runs in one of two modes chosen by DeviceUtils.isSkycontroller().
 * When the app runs on the SkyController itself, it reads and writes ARSkyControllerConfig
 * directly. Otherwise it talks to a SkyControllerDeviceController and reacts to notification
 * broadcasts that carry its notification dictionary. Channel data flows in stages: a channel scan
 * fills mAuthChannelList, and the "all channels" event sorts it and copies it into
 * mAuthChannelFinalList, the list behind the drop-down adapter. The UI is then refreshed and the
 * current channel reselected.
 */
package com.renrinix.freeflight3.settings.skycontroller;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_TYPE_ENUM;
import com.renrinix.arsdk.argraphics.ARArrayAdapter;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARDropDownList;
import com.renrinix.arsdk.argraphics.ARDropDownListDebouncer;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.arrouter.ARSkyControllerConfig;
import com.renrinix.arsdk.arrouter.ARSkyControllerConfig.WifiAuthChannel;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.SkyControllerDeviceController;
import com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.ARCalibration.ARSkyCalibrationFragment;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.MultiFragmentController;
import com.renrinix.freeflight3.utils.ThemeUtils;
import com.renrinix.freeflight3.utils.WifiChannelUtils;
import com.renrinix.freeflight3.utils.WifiChannelUtils.ChannelInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ARDrone3SkyControllerSettingsPage extends ARFragment implements ARSettingsPageInterface,
                                                                             AdapterView.OnItemSelectedListener,
                                                                             View.OnFocusChangeListener,
                                                                            SkyControllerNotificationDictionaryReceiverDelegate
                                                                                                                                    {
    private final static String TAG = ARDrone3SkyControllerSettingsPage.class.getSimpleName();

    /**
     * Tracks whether a channel scan is waiting for its "all channels" event. The field holding it
     * starts as null, so an "all channels" event that arrives before any scan has started is
     * ignored by onAllWifiAuthChannelReceived.
     */
    private enum SKYCONTROLLER_WIFI_SETTINGS_WIFIAUTHSCAN_STATE_ENUM
    {
        SKYCONTROLLER_WIFI_SETTINGS_WIFIAUTHSCAN_STATE_STOPPED,
        SKYCONTROLLER_WIFI_SETTINGS_WIFIAUTHSCAN_STATE_STARTED,
        SKYCONTROLLER_WIFI_SETTINGS_WIFIAUTHSCAN_STATE_MAX
    }

    /**
     * Wraps channelList; the adapter, the item listener and every programmatic selection are
     * routed through this object rather than through the drop-down directly.
     */
    private ARDropDownListDebouncer arDropDownListDebouncer;

    private ARDropDownList channelList;
    private ARLabel versionLabel;
    private ARLabel ssidLabel;
    private EditText ssidEditText;
    private ARLabel channelLabel;
    private ARButton calibrateButton;

    /**
     * Staging list that the scan fills entry by entry; it is not shown until
     * onAllWifiAuthChannelReceived copies it into mAuthChannelFinalList.
     */
    private List<ChannelInfo> mAuthChannelList;
    /**
     * The same list instance is handed to mLocalChannelAdapter, so it is changed in place (clear
     * plus addAll) and never reassigned; replacing the reference would detach it from the adapter.
     */
    private List<ChannelInfo> mAuthChannelFinalList;

    private SKYCONTROLLER_WIFI_SETTINGS_WIFIAUTHSCAN_STATE_ENUM mWifiAuthScanState;
    private LocalChannelAdapter mLocalChannelAdapter;
    /**
     * Becomes true once a wifi-selection notification (band plus channel) has been seen, and then
     * stays true until onCreateView resets it; it decides which setter onItemSelected calls and
     * whether getSelectedNetwork still reads the channel-only notification.
     */
    private boolean mIsNewCommandAPI;

    /**
     * Created only when not running on the SkyController, so registerReceivers and
     * unregisterReceivers perform the same mode check before using it.
     */
    private com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiver skyControllerNotificationDictionaryReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.ardrone3skycontrollersettingspage, container, false);
        view.setBackgroundColor(Color.TRANSPARENT);

        // Resets to the channel-only API for each new view; getSelectedNetwork switches it to true
        // once the band-aware notification shows up.
        mIsNewCommandAPI = false;

        ARImageView softAppImage = (ARImageView) view.findViewById(R.id.bdis_softversionnapimage);

        this.channelList = (ARDropDownList) view.findViewById(R.id.wifi_channel_choice);
        this.ssidEditText = (EditText) view.findViewById(R.id.wifi_ssid_edit);
        this.versionLabel = (ARLabel) view.findViewById(R.id.bdis_softversionnap);
        this.ssidLabel = (ARLabel) view.findViewById(R.id.wifi_ssid_label);
        this.channelLabel = (ARLabel) view.findViewById(R.id.wifi_channel_label);
        this.calibrateButton = ((ARButton)view.findViewById(R.id.bdss_calibratebutton));

        // The calibrate button gets a fixed background and label; pressing it opens the
        // calibration fragment through showCalibrationFragment.
        this.calibrateButton.setBackground(this.getResources().getDrawable(R.drawable.common_icn_switch_off));
        this.calibrateButton.setText(this.getString(R.string.CA000001));
        this.calibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalibrationFragment();
            }
        });
        ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();
        arDropDownListDebouncer = new ARDropDownListDebouncer(channelList);

        // Until a scan completes, the drop-down shows a copy of the table returned by
        // WifiChannelUtils.get2GChannelTable(), so the user always has a list to pick from.
        List<ChannelInfo> channelTable = WifiChannelUtils.get2GChannelTable();
        mAuthChannelList = new ArrayList<>();
        mAuthChannelFinalList = new ArrayList<>(channelTable);

        // The adapter keeps a reference to mAuthChannelFinalList, so onAllWifiAuthChannelReceived
        // only needs notifyDataSetChanged after refilling that list.
        mLocalChannelAdapter = new LocalChannelAdapter(this.getActivity(), R.layout.ardropdownlist_item, mAuthChannelFinalList);

        mLocalChannelAdapter.setTypeface(ARFontUtils.TYPEFACE.Helvetica(this.getActivity()));
        arDropDownListDebouncer.setAdapter(mLocalChannelAdapter);

        ssidEditText.setOnFocusChangeListener(this);
        ssidEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        String newSSID = v.getText().toString();
				// The SSID is sent only when the keyboard's Done action fires; other editor
				// actions and focus changes do not send it.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Empty text is never sent, so clearing the field and pressing Done leaves the
					// access point name unchanged.
					if (!newSSID.equalsIgnoreCase("")) {
		                     if (DeviceUtils.isSkycontroller()) {
		                         Log.d(TAG, "setting new product name :" + newSSID + ", length=" + newSSID.length());
		                         ARSkyControllerConfig.setAPSSID(newSSID);
		                     } else {
		                         Log.d(TAG, "sending new product name to sky :" + newSSID + ", length=" + newSSID.length());
		                         // Reached only when the app is not running on the SkyController,
		                         // and sent only when a device controller is present.
		                         SkyControllerDeviceController skyDeviceController = getSkyControllerDeviceController();
		                         if (skyDeviceController != null) {
		                             skyDeviceController.userRequestSetAPSSID(newSSID);
		                         }
		                     }

				    }
				}
				// Returning false leaves the event unconsumed, so the keyboard's default Done
				// handling still runs.
				return false;
			}});
        
        // The listener is set after the adapter, so the adapter's list is already in place when
        // the first selection event is dispatched.
        this.arDropDownListDebouncer.setOnItemSelectedListener(this);
       


        ARTheme.recursivelyApplyARTheme(view, theme, ThemeUtils.getSettingsThemeApplicator());
        FontUtils.applyFont(this.getActivity(), view);
        this.calibrateButton.setARTheme(theme);
        
        softAppImage.setEnabled(true);
        softAppImage.setARTheme(ApplicationTheme.getPilotingSettingsInfoTheme());
        softAppImage.setImageResource(R.drawable.common_icn_settings_version);
        this.versionLabel.setTextAndRefresh("-");
        this.versionLabel.setEnabled(true);
        this.versionLabel.setARTheme(ApplicationTheme.getPilotingSettingsInfoTheme());

        // The receiver must exist before onResume calls registerReceivers, which is why it is
        // created here rather than in onResume.
        initBroadcastReceivers();

        // When a device controller is present, the page asks it for the current Wi-Fi state. In
        // remote mode it also starts a channel scan, and the results arrive later through
        // onSkyControllerNotificationDictionaryChanged.
        SkyControllerDeviceController deviceController = getSkyControllerDeviceController();
        if (deviceController != null){
            deviceController.userRequestCurrentWifi();

            if (!DeviceUtils.isSkycontroller()){
                restartNetworkAuthScan();
            }
        }

        // On the SkyController there are no notifications, so the channel list and SSID are read
        // locally instead.
        if (DeviceUtils.isSkycontroller()) {
            getSkycontrollerAPChannelsOnSkyController();
            String ssid = ARSkyControllerConfig.getAPSSID();
            this.ssidEditText.setText(ssid);
        }

        return view;
    }

    /**
     * Plays the role of the remote channel scan when running on the SkyController: it builds
     * mAuthChannelList from ARSkyControllerConfig on a worker thread, then calls
     * onAllWifiAuthChannelReceived on the UI thread, which acts only because the state was set to
     * STARTED first.
     */
    private void getSkycontrollerAPChannelsOnSkyController() {
        if (DeviceUtils.isSkycontroller()) {
            // get the supported channels from the SkyController
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Must be set before onAllWifiAuthChannelReceived runs, otherwise that method
                    // would leave the final list untouched.
                    mWifiAuthScanState = SKYCONTROLLER_WIFI_SETTINGS_WIFIAUTHSCAN_STATE_ENUM.SKYCONTROLLER_WIFI_SETTINGS_WIFIAUTHSCAN_STATE_STARTED;

                    // This runs off the UI thread. The list it fills is also cleared and copied in
                    // onAllWifiAuthChannelReceived, which is posted back to the UI thread.
                    final ArrayList<WifiAuthChannel> channelList = ARSkyControllerConfig.getWifiAuthChannelList();
                    Log.d(TAG, "channelList = " + channelList);

                    if (channelList != null) {
                        mAuthChannelList.clear();
                        for (WifiAuthChannel authChannel : channelList) {
                            ChannelInfo channelInfo = new ChannelInfo();
                            channelInfo.band = authChannel.mBand.getValue();
                            // Masking turns the signed byte into 0..255, e.g. a stored byte of -91
                            // becomes channel 165.
                            channelInfo.channel = authChannel.mChannel & 0xFF;
                            // Bit 1 of mInOrOut marks indoor use and bit 0 outdoor use; for
                            // example 3 allows both, 2 indoor only and 1 outdoor only.
                            boolean allowedIn = (authChannel.mInOrOut >> 1 & 1) != 0;
                            boolean outdoorAllowed = (authChannel.mInOrOut >> 0 & 1) != 0;

                            channelInfo.indoorAllowed = allowedIn;
                            channelInfo.outdoorAllowed = outdoorAllowed;

                            Log.d(TAG, "Channel : " + channelInfo.channel + "(+" + channelInfo.band + ")");
                            mAuthChannelList.add(channelInfo);
                        }
                        // Simulate the receipt of the ALLChannel notification
                        if (getActivity() != null) {
                            // The list update touches the adapter, so it is posted to the UI
                            // thread. The check above skips it when the fragment is no longer
                            // attached to an activity.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onAllWifiAuthChannelReceived();
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The version is read again on each resume because it may only become available after the
        // view was created.
        this.versionLabel.setTextAndRefresh(getSkyControllerVersion());
        this.versionLabel.setEnabled(true);

        if (!DeviceUtils.isSkycontroller()){
            // Passing null makes the handler refresh every section from the controller's current
            // dictionary, not just the keys of one broadcast, so state that changed while paused
            // is shown.
            onSkyControllerNotificationDictionaryChanged(null);
        }

        // Registered in onResume and unregistered in onPause, so broadcasts are only handled while
        // the page is in the foreground.
        registerReceivers();
    }

    @Override
    public void onPause()
    {
        unregisterReceivers();
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Returns null when the hosting activity is not a MainARActivity or its controller is not a
     * SkyControllerDeviceController, logging which case applied; callers in this class check for
     * null before using it.
     */
    private SkyControllerDeviceController getSkyControllerDeviceController()
    {
        SkyControllerDeviceController deviceController = null;
        if (getActivity() instanceof MainARActivity)
        {
            if ( ((MainARActivity)getActivity()).getSkyControllerDeviceController() instanceof SkyControllerDeviceController)
            {
                deviceController = (SkyControllerDeviceController)
                        ((MainARActivity)getActivity()).getSkyControllerDeviceController();
            }
            else
            {
                Log.i(TAG, "Device controller is not SkyControllerDeviceController");
            }
        }
        else
        {
            Log.e(TAG, "Activity is not MainARActivity");
        }

        return deviceController;
    }

    /**
     * On the SkyController the version comes from the local config; in remote mode it comes from
     * the controller's getNapSoftVersion, with "-" used when no controller or no version is
     * available.
     */
    private String getSkyControllerVersion()
    {
        String result = null;

        if (DeviceUtils.isSkycontroller()) {
            result = ARSkyControllerConfig.getSoftwareVersion();
        } else {
            DeviceController deviceController = getSkyControllerDeviceController();
            if (deviceController != null) {
                result = deviceController.getNapSoftVersion();
            }

            if (result == null) {
                result = "-";
            }
        }

        return result;
    }

    private void restartNetworkAuthScan(){
        // The state is set before the request is sent, so an "all channels" notification answering
        // this request finds STARTED.
        mWifiAuthScanState = SKYCONTROLLER_WIFI_SETTINGS_WIFIAUTHSCAN_STATE_ENUM.SKYCONTROLLER_WIFI_SETTINGS_WIFIAUTHSCAN_STATE_STARTED;
        Log.d(TAG, "Asking for AuthChannel");
        getSkyControllerDeviceController().userRequestedSettingsWifiAuthChannel();
        // refresh notification will take care of restoring the correct item on the channel list and normally set the dropdown list depends on the bundle
    }


    /**
     * Computes the index to select on the calling thread, then posts the adapter refresh and the
     * selection together to the UI thread so the selection applies to the updated list.
     */
    private void refreshNetworkListUI() {
        final int idToSelect = getSelectedNetworkIndexInDropDownList();
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLocalChannelAdapter.notifyDataSetChanged();
                    // An index of -1 means the current channel is not in the list; the selection
                    // is then left unchanged.
                    if(idToSelect != -1){
                        arDropDownListDebouncer.setSelection(idToSelect);
                    }
                }
            });
        }
    }

    /**
     * Builds the channel currently used by the access point, or null if it is not known yet.
     * Remote mode prefers the band-aware wifi-selection notification and falls back to the
     * channel-only notification, whose band is unknown.
     */
    private ChannelInfo getSelectedNetwork(){
        ChannelInfo selectedChannelInfo = null;

        if (DeviceUtils.isSkycontroller()) {
            selectedChannelInfo = new ChannelInfo();
            selectedChannelInfo.channel = ARSkyControllerConfig.getWifiAPChannel();
            selectedChannelInfo.band = ARSkyControllerConfig.getWifiAPBand();;
        } else {
            ARBundle skyControllerNotificationDictionary = getSkyControllerDeviceController().getNotificationDictionary();
            if(skyControllerNotificationDictionary != null) {
                //0. get the new command API
                Bundle skyControllerAPChannelNewAPI = skyControllerNotificationDictionary.getBundle("SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotification");
                // The band-aware notification supplies both band and channel; finding it switches
                // the page to the band-aware command API.
                if (skyControllerAPChannelNewAPI != null) {
                    // New API exists
                    selectedChannelInfo = new ChannelInfo();
                    Byte apChannel = skyControllerAPChannelNewAPI.getByte("SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotificationChannelKey");
                    selectedChannelInfo.channel = apChannel & 0xFF;
                    selectedChannelInfo.band = skyControllerAPChannelNewAPI.getInt("SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotificationBandKey");

                    // Once this flag is true, the channel-only notification below is no longer
                    // read, even in later calls.
                    mIsNewCommandAPI = true;
                }

                // if new API do not exist or we do not update the band on old API use the old one
                if (!mIsNewCommandAPI) {
                    //1. get the access point channel notification : SKYCONTROLLER_DEVICECONTROLLER_ACCESSPOINTSETTINGS_STATE_ACCESSPOINTCHANNEL_CHANGED_NOTIFICATION
                    Bundle skyControllerAPChannelNotificationDictionaryBundle = skyControllerNotificationDictionary.getBundle("SkyControllerDeviceControllerAccessPointSettingsStateAccessPointChannelChangedNotification");
                    if (skyControllerAPChannelNotificationDictionaryBundle != null) {
                        selectedChannelInfo = new ChannelInfo();
                        Byte apChannel = skyControllerAPChannelNotificationDictionaryBundle.getByte("SkyControllerDeviceControllerAccessPointSettingsStateAccessPointChannelChangedNotificationChannelKey");
                        selectedChannelInfo.channel = apChannel & 0xFF;
                        // The band enum's MAX value is used as a "band unknown" marker;
                        // getSelectedNetworkIndexInDropDownList then matches on channel number
                        // alone.
                        selectedChannelInfo.band = ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_BAND_ENUM.ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_BAND_MAX.getValue();
                    }
                }
            }
        }

        if (selectedChannelInfo != null){
            Log.d(TAG, "Channel = " + selectedChannelInfo.channel + " | band = " + selectedChannelInfo.band + " | isNew = " + mIsNewCommandAPI);
        } else {
            Log.d(TAG, "Channel is null");
        }

        return selectedChannelInfo;
    }

    /**
     * Linear search of the displayed list for the current channel. It returns the first matching
     * index, or -1 when the channel is unknown or absent.
     */
    private int getSelectedNetworkIndexInDropDownList(){
        int idToSelect = -1;
        ChannelInfo selectedChannelInfo = getSelectedNetwork();

        if(selectedChannelInfo != null){
            for(int i = 0; i < mAuthChannelFinalList.size(); i++){
                ChannelInfo info = mAuthChannelFinalList.get(i);
                // A match needs the same channel and either the same band or the MAX "unknown"
                // band. For example, channel 36 with band MAX matches the first entry for channel
                // 36 in any band.
                if(info != null && info.channel == selectedChannelInfo.channel && (info.band == selectedChannelInfo.band || selectedChannelInfo.band == ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_BAND_ENUM.ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_BAND_MAX.getValue())){
                    idToSelect = i;
                    break;
                }
            }
        }
        return idToSelect;
    }


    private void initBroadcastReceivers()
    {
        if (!DeviceUtils.isSkycontroller()) {
            this.skyControllerNotificationDictionaryReceiver = new SkyControllerNotificationDictionaryReceiver(this);
        }
    }

    /**
     * Uses the application context, so registration and unregistration go through the same
     * LocalBroadcastManager instance whatever the fragment's state.
     */
    private void registerReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.getARActivity().getApplicationContext());
        if (!DeviceUtils.isSkycontroller()) {
            lbm.registerReceiver(skyControllerNotificationDictionaryReceiver, new IntentFilter("skyControllerDeviceControllerNotificationDictionaryChanged"));
        }
    }

    private void unregisterReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.getARActivity().getApplicationContext());
        if (!DeviceUtils.isSkycontroller()) {
            lbm.unregisterReceiver(skyControllerNotificationDictionaryReceiver);
        }
    }

    /**
     * The dictionary argument holds only the keys of the notification that changed; when it is
     * null, every section below runs. Values are always read from the controller's full
     * notification dictionary, not from the argument.
     */
    @Override
    public void onSkyControllerNotificationDictionaryChanged(final Bundle dictionary)
    {
        if(this.getActivity() != null)
        {
            DeviceController skyControllerDeviceController = ((MainARActivity) getActivity()).getSkyControllerDeviceController();
            if (skyControllerDeviceController != null) {
                // get the dictionnary
                ARBundle skyControllerNotificationDictionary = skyControllerDeviceController.getNotificationDictionary();


                //1. get the SSID notification : SKYCONTROLLER_DEVICECONTROLLER_ACCESSPOINTSETTINGS_STATE_ACCESSPOINTSSID_CHANGED_NOTIFICATION
                if ((dictionary == null) || (dictionary.containsKey("SkyControllerDeviceControllerAccessPointSettingsStateAccessPointSSIDChangedNotification"))) {
                    // if this notification has not arrived we don't update the UI
                    if (skyControllerNotificationDictionary != null) {
                        // The SSID is copied into the edit field on the UI thread because this
                        // handler may be called off it.
                        Bundle skyControllerAPSSIDNotificationDictionaryBundle = skyControllerNotificationDictionary.getBundle("SkyControllerDeviceControllerAccessPointSettingsStateAccessPointSSIDChangedNotification");
                        if (skyControllerAPSSIDNotificationDictionaryBundle != null) {
                            String apSSID = skyControllerAPSSIDNotificationDictionaryBundle.getString("SkyControllerDeviceControllerAccessPointSettingsStateAccessPointSSIDChangedNotificationSsidKey");

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ssidEditText.setText(apSSID);
                                }
                            });
                        }
                    }
                }


                //2. get the access point channel notification : SKYCONTROLLER_DEVICECONTROLLER_ACCESSPOINTSETTINGS_STATE_ACCESSPOINTCHANNEL_CHANGED_NOTIFICATION
                if ((dictionary == null) || (dictionary.containsKey("SkyControllerDeviceControllerAccessPointSettingsStateAccessPointChannelChangedNotification"))) {
                    // if this notification has not arrived we don't update the UI
                    if (skyControllerNotificationDictionary != null) {
                        // A channel-only update reselects the drop-down entry using the lookup in
                        // getSelectedNetwork.
                        final int idToSelect = getSelectedNetworkIndexInDropDownList();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                arDropDownListDebouncer.setSelection(idToSelect);
                            }
                        });

                    }
                }


                //3. get the wifi selection notification : SKYCONTROLLER_DEVICECONTROLLER_ACCESSPOINTSETTINGS_STATE_WIFISELECTION_CHANGED_NOTIFICATION
                if ((dictionary == null) || (dictionary.containsKey("SkyControllerDeviceControllerAccessPointSettingsStateWifiSelectionChangedNotification"))) {
                    // if this notification has not arrived we don't update the UI
                    if (skyControllerNotificationDictionary != null) {
                        // A band-aware update also reselects, and the lookup it triggers is where
                        // mIsNewCommandAPI becomes true.
                        final int idToSelect = getSelectedNetworkIndexInDropDownList();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                arDropDownListDebouncer.setSelection(idToSelect);
                            }
                        });

                    }
                }


                //4. get the Wifi auth channel
                if ((dictionary == null) || (dictionary.containsKey("SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotification"))) {
                    // if this notification has not arrived we don't update the UI
                    if (skyControllerNotificationDictionary != null) {
                        // Each channel-list notification replaces the staging list; the drop-down
                        // is not updated until the "all channels" notification arrives.
                        Bundle skyControllerWifiStateAuthChannelNotificationDictionaryBundle = skyControllerNotificationDictionary.getBundle(
                                "SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotification");
                        if (skyControllerWifiStateAuthChannelNotificationDictionaryBundle != null) {
                            addWifiChannelToList(skyControllerWifiStateAuthChannelNotificationDictionaryBundle);
                        }
                    }
                }

                //5. get the Wifi All auth channel
                if ((dictionary != null) && (dictionary.containsKey("SkyControllerDeviceControllerWifiStateAllWifiAuthChannelChangedNotification"))) {
                    // Unlike the other sections, this one needs a real broadcast; the null refresh
                    // from onResume never finishes a scan, because only this event marks the
                    // channel list as complete.
                    if (skyControllerNotificationDictionary != null) {
                        Bundle skyControllerWifiStateAllChannelNotificationDictionaryBundle = skyControllerNotificationDictionary.getBundle(
                                "SkyControllerDeviceControllerWifiStateAllWifiAuthChannelChangedNotification");
                        if (skyControllerWifiStateAllChannelNotificationDictionaryBundle != null) {
                            onAllWifiAuthChannelReceived();
                        }
                    }
                }
            }
        }
    }


    private void loadLocalSettings()
    {

    }


    /**
     * Always asks the settings pager to show its reset button for this page.
     */
    @Override
    public boolean settingsViewPagerShouldDisplayResetButton()
    {
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // The item is read from the adapter at the chosen position, so it reflects the list
        // currently on display, either the initial channel table or the scan result.
        ChannelInfo channelInfo = (ChannelInfo) this.channelList.getAdapter().getItem(position);
        Log.d(TAG, "channel selected :position=" + position + ", channel=" + channelInfo.channel);

        if (DeviceUtils.isSkycontroller()) {
            Log.d(TAG, "setting new AP channel :" + channelInfo.channel);
            // The band is stored first with WifiSettingsApplication.NONE, and the channel is then
            // written with NOW, so the channel call comes after the band is already set.
            ARSkyControllerConfig.setWifiAPBand(channelInfo.band, ARSkyControllerConfig.WifiSettingsApplication.NONE);
            ARSkyControllerConfig.setWifiAPChannel(channelInfo.channel, ARSkyControllerConfig.WifiSettingsApplication.NOW);
        } else {
            Log.d(TAG, "sending new channel to sky :" + channelInfo.channel);
            SkyControllerDeviceController skyDeviceController = getSkyControllerDeviceController();
            if (skyDeviceController == null) {
                return;
            }
            // The band-aware command sends a manual selection with band and channel; the older
            // command sends only the channel. The cast keeps the low 8 bits, so channel 165
            // travels as the byte -91.
            if (mIsNewCommandAPI) {
                skyDeviceController.userRequestSetWifiApChannel(ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_TYPE_ENUM.ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_TYPE_MANUAL, ARCOMMANDS_SKYCONTROLLER_ACCESSPOINTSETTINGS_WIFISELECTION_BAND_ENUM.getFromValue(channelInfo.band), (byte) channelInfo.channel);
            } else {
                skyDeviceController.userRequestSetWifiApChannel((byte) channelInfo.channel);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }


    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {

    }

    /**
     * Rebuilds mAuthChannelList from one channel-list bundle: each key maps to a nested bundle for
     * one channel, and the result replaces the previous staging contents instead of adding to
     * them.
     */
    private void addWifiChannelToList(Bundle wifiAuthChannelBundle) {
        Log.d(TAG, "[notif] wifi channels list changed");
        Bundle copiedBundle;
        synchronized (this) {
            // Copies the incoming bundle under the fragment's lock, so the loop below reads a copy
            // rather than the caller's bundle.
            copiedBundle = new Bundle(wifiAuthChannelBundle);
        }

        List<ChannelInfo> wlist = new ArrayList<>();
        // The keys are snapshotted into their own list before iterating, so the loop does not walk
        // the bundle's live key set.
        CopyOnWriteArrayList<String> keys = new CopyOnWriteArrayList<String>();
        keys.addAll(copiedBundle.keySet());
        for (String idstr : keys) {
            Bundle networkData = copiedBundle.getBundle(idstr);
            if (networkData != null) {
                int band = networkData.getInt("SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotificationBandKey");
                byte channelByte = networkData.getByte("SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotificationChannelKey");

                int channel = channelByte & 0xFF;
                // Entries whose channel number is 0 are skipped and never reach the list.
                if (channel != 0) {
                    // Same flag layout as in the on-SkyController path: bit 1 means indoor allowed
                    // and bit 0 means outdoor allowed.
                    byte inOrOutInt = networkData.getByte("SkyControllerDeviceControllerWifiStateWifiAuthChannelListChangedNotificationInOrOutKey");
                    boolean allowedIn = (inOrOutInt >> 1 & 1) != 0;
                    boolean outdoorAllowed = (inOrOutInt >> 0 & 1) != 0;

                    //creation of wifichaninfo
                    ChannelInfo info = new ChannelInfo();
                    info.band = band;
                    info.channel = channel;

                    info.indoorAllowed = allowedIn;
                    info.outdoorAllowed = outdoorAllowed;

                    wlist.add(info);


                }
            }
        }
        // The staging list is swapped under the same lock that onAllWifiAuthChannelReceived holds
        // while it sorts and copies it.
        synchronized (this) {
            mAuthChannelList.clear();
            mAuthChannelList.addAll(wlist);
        }
    }

    /**
     * Completes a scan by sorting the staged channels and publishing them into the list behind the
     * adapter, then refreshes the drop-down and reselects the current channel.
     */
    private void onAllWifiAuthChannelReceived() {
        Log.d(TAG, "[notif] all wifi channels changed");

        // Only a scan in STARTED state is completed, and the state moves to STOPPED first, so a
        // repeated "all channels" event without a new scan changes nothing.
        if (mWifiAuthScanState == SKYCONTROLLER_WIFI_SETTINGS_WIFIAUTHSCAN_STATE_ENUM.SKYCONTROLLER_WIFI_SETTINGS_WIFIAUTHSCAN_STATE_STARTED) {
            Log.d(TAG, "[notif] scan in progress, updating list");
            mWifiAuthScanState = SKYCONTROLLER_WIFI_SETTINGS_WIFIAUTHSCAN_STATE_ENUM.SKYCONTROLLER_WIFI_SETTINGS_WIFIAUTHSCAN_STATE_STOPPED;
            synchronized (this) {
                // Sorting uses ChannelInfo's natural ordering, so the drop-down order comes from
                // that class and not from the order in which the channels arrived.
                Collections.sort(mAuthChannelList);
                mAuthChannelFinalList.clear();
                mAuthChannelFinalList.addAll(mAuthChannelList);
            }
            refreshNetworkListUI();
        }
    }

    /**
     * Array adapter over ChannelInfo that replaces each row's text, for both the closed and the
     * open drop-down, with a label built from the channel number and band.
     */
    private static class LocalChannelAdapter extends ARArrayAdapter<ChannelInfo>
    {
        public LocalChannelAdapter(Context context, int resource, List<ChannelInfo> objects) {
            super(context, resource, objects);
        }

        private String getStringForPos(int position){
            ChannelInfo info = getItem(position);
            // Band value 0 is shown as 2.4GHz and any other value as 5GHz; for example channel 6
            // with band 0 reads "Ch 6 (2.4GHz)".
            String shownString = "Ch " + info.channel + " (" + ((info.band == 0) ? "2.4GHz" : "5GHz")
                    + ")";

            return shownString;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The row comes from the base adapter and is treated as an ARLabel, so the item layout
            // passed in onCreateView must inflate an ARLabel.
            View v = super.getView(position, convertView, parent);

            ARLabel label = (ARLabel) v;
            String shownString = getStringForPos(position);
            label.setText(shownString);

            return v;
        }


        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            View v = super.getDropDownView(position, convertView, parent);
            ARLabel label = (ARLabel) v;

            String shownString = getStringForPos(position);
            label.setText(shownString);
            return v;
        }
    }

    private void showCalibrationFragment() {
        if (getARActivity() != null) {
            // Calibration opens inside the activity's center MultiFragmentController under a fixed
            // tag; nothing happens when the fragment has no ARActivity.
            MultiFragmentController mfc = (MultiFragmentController) getARActivity().getCenterFragment();
            ARSkyCalibrationFragment arSkyCalibrationFragment = new ARSkyCalibrationFragment();
            mfc.insertFragment(arSkyCalibrationFragment, "CALIBRATION_SKY_MFC_TAG");
        }
    }
}
