/*
 * Lists nearby Wi-Fi networks in a fragment and lets the user connect to one or forget it, in one
 * of two modes picked by DeviceUtils.isSkycontroller(). In the first mode it scans through
 * ARWifiHelper on the local device. In the other it asks the SkyControllerDeviceController held by
 * MainARActivity for its lists and reacts to local broadcasts of that controller's notification
 * dictionary. In both modes, incoming data is parsed on a private HandlerThread into fresh local
 * lists, which are then copied into wifiList on the UI thread, where updateWifiList sorts them and
 * fills the adapter. connectedWifiSSID and connectingWifiSSID are shared by all these paths and
 * drive the sort order, the adapter's highlight and the dialogs, while updateMainView chooses one
 * of three layouts from the helper state, the list size and a timeout flag.
 */
package com.renrinix.freeflight3.ARWifiManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_WIFISTATE_CONNEXIONCHANGED_STATUS_ENUM;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.AREditText;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARSwitch;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.arrouter.ARWifiHelper;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.SkyControllerDeviceController;
import com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.adapters.WifiManagerAdapter;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.skycontroller.R;
import com.renrinix.freeflight3.utils.ARDeviceInfo;
import com.renrinix.freeflight3.utils.ARWifiInfo;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ARWifiManager extends ARFragment implements SkyControllerNotificationDictionaryReceiverDelegate, ARWifiHelper.ARWifiHelperListener, AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {
	
	private static final String TAG = ARWifiManager.class.getSimpleName();

    /**
     * SSID prefixes used by the device check in the sort; a network whose name starts with any of
     * them ranks below the connected network but above saved and other networks.
     */
    private static final String[] DEVICE_PREFIXES = {"BebopDrone", "Bebop2"};
    /**
     * Seconds to wait for a first non-empty list before the wait layout is dropped; multiplied by
     * 1000 to give the 5000 ms delay passed to postDelayed.
     */
    private static final int REFRESH_TIMEOUT_SEC = 5;

    private ListView listView;
    
    /**
     * Created anew by initBroadcastReceivers on each resume and registered only in the mode where
     * the device controller is reached through MainARActivity.
     */
    private BroadcastReceiver deviceControllerDidStart;

    /**
     * Built with this fragment as its delegate, so each dictionary broadcast ends up in
     * onSkyControllerNotificationDictionaryChanged.
     */
    private SkyControllerNotificationDictionaryReceiver skyControllerNotificationDictionaryReceiver;

    /**
     * Bound to the main looper, so timeoutRunnable runs on the UI thread, where it may touch
     * views.
     */
    private Handler uiHandler;
    /**
     * Background thread for parsing scan results and notification bundles; started in onCreateView
     * and quit in onDestroyView.
     */
    private HandlerThread workingHandlerThread;
    /**
     * Feeds workingHandlerThread; its queue is cleared before the thread quits, so parses still
     * waiting do not run after the view is destroyed.
     */
    private Handler workingHandler;
    
    /**
     * While false, an empty wifiList shows the wait layout; once true, the list layout with its
     * empty view is shown instead. Reset on each refresh and on view creation.
     */
    private boolean refreshDidTimeout = false;
    /**
     * Posted with a 5000 ms delay; updateWifiList removes it as soon as a non-empty list arrives,
     * so it only fires when nothing came in time.
     */
    private Runnable timeoutRunnable = new Runnable()
    {
        @Override
        public void run() {
           refreshDidTimeout = true;
           updateMainView();
        }
    };

    /**
     * Holds its own rows for the ListView; updateWifiList clears and refills it from wifiList
     * after each sort.
     */
    private WifiManagerAdapter wifiAdapter;
    /**
     * Sorted model list, replaced wholesale and only changed on the UI thread; onItemClick indexes
     * it by row position, so its order must match the adapter's.
     */
    private ArrayList<ARWifiInfo> wifiList = new ArrayList<>();
    /**
     * SSIDs of wifiList in the same order, cleared and refilled together with it.
     */
    private ArrayList<String> wifiListKeys = new ArrayList<>();
    /**
     * Devices from the last device-list notification, rebuilt on the UI thread each time one
     * arrives.
     */
    private ArrayList<ARDeviceInfo> deviceList = new ArrayList<>();
    /**
     * Assigned only in onViewCreated when isSkycontroller() is true; it stays null in the other
     * mode, and updateMainView relies on that to skip the Wi-Fi-off layout.
     */
    private ARWifiHelper wifiHelper;
    
    /**
     * SSID of the network whose connection connectToWifi last started; used to clear that entry's
     * connecting flag when a result, a failure or a new attempt comes in.
     */
    private String connectingWifiSSID;
    /**
     * Currently connected SSID, empty when none is known; it drives the top tier of the sort, the
     * adapter's highlight and the connect-or-cancel choice in displayChoiceDialog.
     */
    private String connectedWifiSSID;
    
    /**
     * Spinner dialog shown during a connection attempt; dismissed on any connection change, on
     * failure and in onDestroy.
     */
    private ARAlertDialog connectingWifiDialog;
    /**
     * Kept only so onDetach can close the forget-or-connect dialog if it is still open.
     */
    private ARAlertDialog forgetOrConnectWifiDialog;

    /**
     * Exactly one of this layout, waitLayout and wifiListingLayout is visible at a time, as chosen
     * by updateMainView.
     */
    private ViewGroup noWifiLayout;
    private ViewGroup waitLayout;

    private ViewGroup wifiListingLayout;

    /** Handler for SSID request */
    private Handler handlerRequestCurrentSSID;
    /**
     * Replaced on each list notification while the current SSID is unknown; the previous one is
     * removed first so retries do not pile up.
     */
    private Runnable runnableRequestCurrentSSID;

    /**
     * Inflates the layout and wires the list, the status labels, the Wi-Fi switch and the refresh
     * button, then creates the UI handler, the retry handler and the worker thread; no data is
     * requested here, as that starts in onViewCreated.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		final View rootLayout = inflater.inflate(R.layout.wifimanager, container, false);

		ARFontUtils.applyFont(getActivity(), rootLayout);

		listView = (ListView) rootLayout.findViewById(R.id.wifi_listview);

        ARButton refreshButton = (ARButton)rootLayout.findViewById(R.id.refreshButton);

        View refreshToolbar = rootLayout.findViewById(R.id.bottom_bar);
        View toolbarShadow = rootLayout.findViewById(R.id.bottom_bar_shadow);

        noWifiLayout = (ViewGroup) rootLayout.findViewById(R.id.noWifiLayout);
        waitLayout = (ViewGroup) rootLayout.findViewById(R.id.waitLayout);
        wifiListingLayout = (ViewGroup) rootLayout.findViewById(R.id.wifiListingLayout);

        // The adapter starts empty; rows only appear once updateWifiList copies a sorted wifiList
        // into it.
        wifiAdapter = new WifiManagerAdapter(getActivity(), new ArrayList<ARWifiInfo>());
        // The ListView shows this view by itself when the adapter has no rows, which is what the
        // user sees in the list layout after the timeout with nothing found.
        listView.setEmptyView(rootLayout.findViewById(R.id.emptyListLayout));
        listView.setAdapter(wifiAdapter);
        listView.setOnItemClickListener(this);

        ARLabel labelEnableWifi = (ARLabel) rootLayout.findViewById(R.id.labelEnableWifi);
        ARLabel labelWait = (ARLabel) rootLayout.findViewById(R.id.labelWait);
        ARLabel labelEmpty = (ARLabel) rootLayout.findViewById(R.id.emptyListLayout);

        // A single theme shared by the three status labels sets their normal text colour to black.
        ARTheme labelTheme = new ARTheme();
        labelTheme.getColorSetNormal().setTextColor(Color.BLACK);
        labelEnableWifi.setARTheme(labelTheme);
        labelWait.setARTheme(labelTheme);
        labelEmpty.setARTheme(labelTheme);

        ARSwitch enableWifiSwitch = (ARSwitch) rootLayout.findViewById(R.id.enableWifiSwitch);
        // Toggling the switch turns Wi-Fi on or off through the helper and re-picks the layout, so
        // the Wi-Fi-off layout appears or disappears at once.
        enableWifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                wifiHelper.setEnabled(isChecked);
                updateMainView();
            }
        });

        uiHandler = new Handler(Looper.getMainLooper());

        // In controller mode, scan results come back through helper callbacks, so the refresh bar
        // and its shadow are hidden; in the other mode the button is the way to ask the device
        // controller again.
        if (DeviceUtils.isSkycontroller()) {
            refreshToolbar.setVisibility(View.GONE);
            toolbarShadow.setVisibility(View.GONE);
        } else {
            refreshButton.setARTheme(ApplicationTheme.validationButtonTheme());
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing both lists and the connected SSID and resetting the timeout flag
                    // makes updateMainView show the wait layout until new data or the timeout
                    // arrives.
                    wifiList.clear();
                    wifiAdapter.clear();
                    connectedWifiSSID = "";
                    refreshDidTimeout = false;
                    refreshListView();
                    updateMainView();

                    requestSkyControllerCurrentWifi();
                    requestSkyControllerWifiList();

                    // Removing the pending callback first keeps only one timeout running when the
                    // button is pressed several times in a row.
                    uiHandler.removeCallbacks(timeoutRunnable);
                    // Restarts the timeout.
                    uiHandler.postDelayed(timeoutRunnable, REFRESH_TIMEOUT_SEC*1000);
                }
            });
        }

        // Created without a looper argument, so it binds to the looper of the thread running
        // onCreateView, the main thread; retries posted from the worker thread therefore run
        // there.
        handlerRequestCurrentSSID = new Handler();

        // The thread must be started before getLooper can hand back a looper for workingHandler.
        workingHandlerThread = new HandlerThread("ARWifiManager");
        workingHandlerThread.start();
        workingHandler = new Handler(workingHandlerThread.getLooper());

		return rootLayout;
	}

    /**
     * Starts the first fetch. In controller mode it registers for helper callbacks, starts a scan
     * and reads the current SSID into the adapter; otherwise it asks the device controller for the
     * current network and the list unless wifiList already has entries. Both paths then arm the
     * timeout and show the first layout.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Empty rather than null means no known connection; later checks use isEmpty and
        // TextUtils.isEmpty.
        connectedWifiSSID = "";

        if (DeviceUtils.isSkycontroller())
        {
            wifiHelper = ARWifiHelper.getInstance(ARApplication.getAppContext());
            wifiHelper.addWifiHelperListener(this);
            wifiHelper.startScan();

            connectedWifiSSID = wifiHelper.getCurrentSSID();
            wifiAdapter.setConnectedWifiSSID(connectedWifiSSID);
        }else {
            // A non-empty wifiList skips both requests, so the entries already held are shown as
            // they are.
            if (wifiList.isEmpty()) {
                requestSkyControllerCurrentWifi();
                requestSkyControllerWifiList();
            }
        }

        refreshDidTimeout = false;
        uiHandler.postDelayed(timeoutRunnable, REFRESH_TIMEOUT_SEC*1000);

        updateMainView();
    }

    /**
     * Does nothing when no device controller is available; the list itself comes back later in the
     * notification dictionary, under the Wi-Fi list key.
     */
    private void requestSkyControllerWifiList() {

        SkyControllerDeviceController deviceController = getSkyControllerDeviceController();
        if (deviceController != null) {
            deviceController.userRequestWifiList();
        }
    }

    /**
     * Sends nothing when getSkyControllerDeviceController returns null.
     */
    private void requestSkyControllerCurrentWifi() {

        SkyControllerDeviceController deviceController = getSkyControllerDeviceController();
        if (deviceController != null) {
            deviceController.userRequestCurrentWifi();
        }
    }

    /**
     * Called only from the SSID retry runnable; sends nothing without a device controller.
     */
    private void requestSkyControllerDeviceList() {
        SkyControllerDeviceController deviceController = getSkyControllerDeviceController();
        if (deviceController != null) {
            deviceController.userRequestDeviceList();
        }
    }

    /**
     * Chooses one visible layout. Wi-Fi off wins, but only when a helper exists. Otherwise an
     * empty list before the timeout shows the wait layout, and every other case shows the list,
     * even an empty one. Example: wifiList empty and refreshDidTimeout false gives the wait
     * layout; five seconds later timeoutRunnable sets the flag and the same call gives the list
     * layout with its empty view.
     */
    private void updateMainView()
    {
        if (wifiHelper != null && !wifiHelper.isEnabled() ) {

            wifiListingLayout.setVisibility(View.GONE);
            noWifiLayout.setVisibility(View.VISIBLE);
            waitLayout.setVisibility(View.GONE);

        } else if (wifiList.size() == 0 && refreshDidTimeout == false) {

            wifiListingLayout.setVisibility(View.GONE);
            noWifiLayout.setVisibility(View.GONE);
            waitLayout.setVisibility(View.VISIBLE);
        } else {

            wifiListingLayout.setVisibility(View.VISIBLE);
            noWifiLayout.setVisibility(View.GONE);
            waitLayout.setVisibility(View.GONE);
        }

    }
    
	/**
	 * Broadcast receivers are registered only while resumed and only outside controller mode;
	 * onPause removes them, so broadcasts sent during a pause are not received.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if(!DeviceUtils.isSkycontroller())
			registerDeviceControllerEvents();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (!DeviceUtils.isSkycontroller())
			unregisterDeviceControllerEvents();
	}

    /**
     * Stops background work before the views go away: queued worker tasks are dropped, the
     * thread's looper quits, and the helper stops calling back into this fragment.
     */
    @Override
    public void onDestroyView()
    {
        if (workingHandlerThread != null)
        {
            workingHandler.removeCallbacksAndMessages(null);
            workingHandlerThread.quit();
        }

    	if (wifiHelper != null)
    		wifiHelper.removeWifiHelperListener(this);
    	
		super.onDestroyView();
    }

    /**
     * The connecting dialog may still be showing when the fragment is destroyed, so it is
     * dismissed here.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();

        if (connectingWifiDialog != null)
            connectingWifiDialog.dismiss();
    }
    
	/**
	 * Unregisters the previous receivers first so a repeated resume does not leave two of each
	 * registered; new receiver instances are then created and registered.
	 */
	private void registerDeviceControllerEvents() {
    	
		unregisterDeviceControllerEvents();
		
		initBroadcastReceivers();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(skyControllerNotificationDictionaryReceiver, new IntentFilter("skyControllerDeviceControllerNotificationDictionaryChanged"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceControllerDidStart, new IntentFilter("DeviceControllerDidStartNotification"));
	}

	/**
	 * The did-start receiver casts the host to MainARActivity and returns it to its default
	 * welcome screen.
	 */
	private void initBroadcastReceivers() {
		skyControllerNotificationDictionaryReceiver = new SkyControllerNotificationDictionaryReceiver(this);
		
		deviceControllerDidStart = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				((MainARActivity)getActivity()).displayDefaultWelcome();
			}
		};
	}
	
    private void unregisterDeviceControllerEvents() {
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(skyControllerNotificationDictionaryReceiver);
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceControllerDidStart);
	}
    
    /**
     * Check if given SSID corresponds to a Parrot device.
     * 
     * @param SSID SSID of the device
     * @return true if the SSID is associated to a Parrot device.
     */
    private boolean isParrotDevice(String SSID) {
        
        boolean ret = false;
        if (SSID != null)
        {
            // A null SSID never matches. Otherwise matching is case-sensitive and prefix-only, and
            // the loop stops at the first prefix found, so text after the prefix does not matter.
            for (String pref : DEVICE_PREFIXES)
            {
                if (SSID.startsWith(pref))
                {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Sorts wifiList in place, copies it into the adapter, cancels the timeout if anything is
     * listed, then refreshes the rows and the layout. Every caller shown runs it on the UI thread,
     * which it needs because it touches the adapter and views.
     */
    private void updateWifiList()
    {
    	// Ranks entries in four tiers: the connected SSID, then names matching DEVICE_PREFIXES,
    	// then saved networks, then the rest; within a tier the higher RSSI comes first. Example:
    	// lhs at -40 and rhs at -70 give -(-40 - -70) = -30, so the -40 entry sorts first.
    	Collections.sort(wifiList, new Comparator<ARWifiInfo>() {
			@Override
			public int compare(ARWifiInfo lhs, ARWifiInfo rhs) {
				
	    		// Set connected network to the top
	    		if (lhs.getSsid().equals(connectedWifiSSID) && rhs.getSsid().equals(connectedWifiSSID))
	    		{
	    			return -(lhs.getRssi() - rhs.getRssi());
	    		} else if (lhs.getSsid().equals(connectedWifiSSID))
	    		{
	    			return -1;
	    		} else if (rhs.getSsid().equals(connectedWifiSSID))
	    		{
	    			return 1;
	    		}

	    		// Set parrot device at the top
	    		if (isParrotDevice(lhs.getSsid()) && isParrotDevice(rhs.getSsid()))
	    		{
	    			return -(lhs.getRssi() - rhs.getRssi());
	    		} else if (isParrotDevice(lhs.getSsid()))
	    		{
	    			return -1;
	    		} else if (isParrotDevice(rhs.getSsid()))
	    		{
	    			return 1;
	    		}
	    		
	    		// Move saved networks at top of the list
	    		if (lhs.isSaved() && rhs.isSaved())
	    		{
	    			return -(lhs.getRssi() - rhs.getRssi());
	    		} else if (lhs.isSaved())
	    		{
	    			return -1;
	    		} else if (rhs.isSaved())
	    		{
	    			return 1;
	    		} else {
	    			return -(lhs.getRssi() - rhs.getRssi());
				}
			}
		});
    	
    	// The adapter keeps separate rows, so it is cleared and refilled rather than just
    	// notified.
    	wifiAdapter.clear();
    	wifiAdapter.addAll(wifiList);

        // An empty result leaves the timeout pending, so the wait layout stays until it fires.
        if (!wifiList.isEmpty()) {
            uiHandler.removeCallbacks(timeoutRunnable);
        }

    	refreshListView();
        updateMainView();
    }
    
    /**
     * Marks the chosen entry as connecting, shows a spinner dialog, then starts the connection
     * through the helper in controller mode or through the device controller otherwise. A false
     * return from either goes straight to onConnectionFailed; otherwise the outcome arrives later
     * through onWifiChanged or the connection-changed notification. Does nothing if the activity
     * is gone or finishing.
     */
    private void connectToWifi(ARWifiInfo selectedWifi, String passphrase)
    {
        final Activity activity = getActivity();

        if (activity != null && !activity.isFinishing()) {

            // Clears the flag on the previous attempt's entry first, so that entry stops showing
            // as connecting once the new attempt begins.
            ARWifiInfo wifiInfo = getWifiInfoBySSID(connectingWifiSSID);
            if (wifiInfo != null) {
                wifiInfo.setConnecting(false);
            }

            connectingWifiSSID = selectedWifi.getSsid();
            selectedWifi.setConnecting(true);

            refreshListView();

            ARAlertDialog.Builder builder = new ARAlertDialog.Builder(activity);

            builder.setTitle(selectedWifi.getSsid());
            builder.setMessage(activity.getString(R.string.SC001001));
            builder.setDisplaySpinner(true);

            // Button
            ARButton positiveButton = new ARButton(activity);
            positiveButton.setText(activity.getString(R.string.UT000000));
            builder.setPositiveButton(positiveButton);

            connectingWifiDialog = builder.create();

            positiveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The button only hides the dialog; no call to stop the attempt is made, so
                    // the connection keeps going in the background.
                    connectingWifiDialog.dismiss();
                }
            });

            connectingWifiDialog.show();
            if (DeviceUtils.isSkycontroller()) {
                boolean success = wifiHelper.connectToNetwork(selectedWifi.getBssid(), selectedWifi.getSsid(), passphrase);
                if (!success) {
                    onConnectionFailed(selectedWifi.getSsid());
                }
            } else {
                // Without a device controller nothing is sent, and the spinner stays until the
                // user dismisses it or a later event closes it.
                SkyControllerDeviceController deviceController = getSkyControllerDeviceController();
                if (deviceController != null) {
                    boolean success = deviceController.userConnectToWifi(selectedWifi.getBssid(), selectedWifi.getSsid(), passphrase);
                    if (!success) {
                        onConnectionFailed(selectedWifi.getSsid());
                    }
                }
            }
        }
    }

    /**
     * Returns null, after logging, when the host is not a MainARActivity or its controller is of
     * another type; every caller shown here checks for null before use.
     */
    private SkyControllerDeviceController getSkyControllerDeviceController() {
        SkyControllerDeviceController deviceController = null;
        if (getActivity() instanceof MainARActivity) {
            if (((MainARActivity)getActivity()).getSkyControllerDeviceController() instanceof SkyControllerDeviceController) {
                deviceController = (SkyControllerDeviceController)((MainARActivity)getActivity()).getSkyControllerDeviceController();
            } else {
                Log.e(TAG, "Device controller is not SkyControllerDeviceController");
            }
        } else {
            Log.e(TAG, "Activity is not MainARActivity");
        }
        return deviceController;
    }

    /**
     * Moves all parsing to workingHandler. A null dictionary means every section is handled;
     * otherwise only the sections whose keys it contains are: the Wi-Fi list, a connection change
     * and the device list. Values are read from the device controller's full notification
     * dictionary, not from the argument, and changes to fields and views are posted to the UI
     * thread.
     */
    @Override
    public void onSkyControllerNotificationDictionaryChanged(final Bundle dictionary) {
        workingHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ARBundle skyControllerNotificationDictionary = null;
                                    SkyControllerDeviceController skyControllerDeviceController = getSkyControllerDeviceController();
                                    if (skyControllerDeviceController != null) {
                                        skyControllerNotificationDictionary = skyControllerDeviceController.getNotificationDictionary();
                                    }

                                    if ((skyControllerNotificationDictionary != null) && ((dictionary == null) || (dictionary.containsKey("SkyControllerDeviceControllerWifiStateWifiListNotification")))) {
                                        Bundle notificationBundle = skyControllerNotificationDictionary.getBundle("SkyControllerDeviceControllerWifiStateWifiListNotification");
                                        if (notificationBundle != null) {
                                            final ArrayList<ARWifiInfo> localWifiList = new ArrayList<>();
                                            final ArrayList<String> localWifiListKeys = new ArrayList<>();

                                            // Each key holds a nested Bundle for one network;
                                            // secured and saved arrive as bytes where only 1 means
                                            // true.
                                            for (String key : notificationBundle.keySet()) {
                                                Bundle b = (Bundle)notificationBundle.get(key);
                                                if (b != null) {
                                                    String bssid = b.getString("SkyControllerDeviceControllerWifiStateWifiListNotificationBssidKey");
                                                    String ssid = b.getString("SkyControllerDeviceControllerWifiStateWifiListNotificationSsidKey");
                                                    boolean secured
                                                            = (b.getByte("SkyControllerDeviceControllerWifiStateWifiListNotificationSecuredKey") == 1) ? true : false;
                                                    boolean saved
                                                            = (b.getByte("SkyControllerDeviceControllerWifiStateWifiListNotificationSavedKey") == 1) ? true : false;
                                                    int rssi = b.getInt("SkyControllerDeviceControllerWifiStateWifiListNotificationRssiKey");
                                                    int frequency = b.getInt("SkyControllerDeviceControllerWifiStateWifiListNotificationFrequencyKey");

                                                    ARWifiInfo wifiInfo = new ARWifiInfo(bssid, ssid, secured, saved, rssi, frequency);
                                                    // Invalid entries and repeated SSIDs are dropped, so
                                                    // each SSID keeps whichever entry the bundle's key
                                                    // set yields first.
                                                    if (wifiInfo.isValid() && !localWifiListKeys.contains(ssid))
                                                    {
                                                        localWifiList.add(wifiInfo);
                                                        localWifiListKeys.add(ssid);
                                                    }
                                                }
                                            }

                                            // If the connected network is missing from the list, a
                                            // placeholder with empty BSSID, saved set and zero
                                            // RSSI and frequency is added so it still appears, and
                                            // the sort puts it on top.
                                            if (!TextUtils.isEmpty(connectedWifiSSID) && !localWifiListKeys.contains(connectedWifiSSID))
                                            {
                                                ARWifiInfo connectedInfo = new ARWifiInfo("", connectedWifiSSID, false, true, 0, 0);
                                                localWifiList.add(connectedInfo);
                                                localWifiListKeys.add(connectedWifiSSID);
                                            }

                                            // The lists are built on the worker thread and swapped
                                            // into wifiList on the UI thread, so the adapter and
                                            // wifiList change together.
                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        wifiList.clear();
                                                        wifiListKeys.clear();
                                                        wifiList.addAll(localWifiList);
                                                        wifiListKeys.addAll(localWifiListKeys);
                                                        updateWifiList();
                                                    }
                                                });
                                            }

                                            // Request the current SSID again while it is still unknown
                                            if (connectedWifiSSID == null || connectedWifiSSID.isEmpty()) {
                                                // Stop previous handler if any
                                                handlerRequestCurrentSSID.removeCallbacks(runnableRequestCurrentSSID);

                                                // One second later the retry asks for both the
                                                // current network and the device list; each new list
                                                // notification that still finds no SSID schedules it
                                                // again.
                                                runnableRequestCurrentSSID = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        requestSkyControllerCurrentWifi();
                                                        requestSkyControllerDeviceList();
                                                    }
                                                };

                                                // Post new timeout for handler
                                                handlerRequestCurrentSSID.postDelayed(runnableRequestCurrentSSID, 1000);
                                            }
                                        }
                                    }

                                    // Connection-change section: the status int is mapped to its
                                    // enum, and the result is applied on the UI thread together
                                    // with the SSID.
                                    if ((skyControllerNotificationDictionary != null) && ((dictionary == null) || (dictionary.containsKey("SkyControllerDeviceControllerWifiStateConnexionChangedNotification")))) {
                                        Bundle notificationBundle = skyControllerNotificationDictionary.getBundle("SkyControllerDeviceControllerWifiStateConnexionChangedNotification");
                                        if (notificationBundle != null) {
                                            final String ssid = notificationBundle.getString("SkyControllerDeviceControllerWifiStateConnexionChangedNotificationSsidKey");
                                            final ARCOMMANDS_SKYCONTROLLER_WIFISTATE_CONNEXIONCHANGED_STATUS_ENUM status = ARCOMMANDS_SKYCONTROLLER_WIFISTATE_CONNEXIONCHANGED_STATUS_ENUM.getFromValue(notificationBundle.getInt("SkyControllerDeviceControllerWifiStateConnexionChangedNotificationStatusKey"));

                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The reported network's entry stops showing as
                                                        // connecting whatever the status turns out to be.
                                                        ARWifiInfo wifiInfo = getWifiInfoBySSID(ssid);
                                                        if (wifiInfo != null) {
                                                            wifiInfo.setConnecting(false);
                                                        }
                                                        // ERROR opens the failure dialog; CONNECTED records
                                                        // the SSID and marks the entry saved, keeping it in
                                                        // the saved tier after a later disconnect;
                                                        // DISCONNECTED clears the SSID; other statuses only
                                                        // resort and dismiss.
                                                        switch (status) {
                                                            case ARCOMMANDS_SKYCONTROLLER_WIFISTATE_CONNEXIONCHANGED_STATUS_ERROR:
                                                                onConnectionFailed(ssid);
                                                                break;
                                                            case ARCOMMANDS_SKYCONTROLLER_WIFISTATE_CONNEXIONCHANGED_STATUS_CONNECTED:
                                                                connectedWifiSSID = ssid;
                                                                if (wifiInfo != null) {
                                                                    wifiInfo.setSaved(true);
                                                                }
                                                                break;
                                                            case ARCOMMANDS_SKYCONTROLLER_WIFISTATE_CONNEXIONCHANGED_STATUS_DISCONNECTED:
                                                                connectedWifiSSID = "";
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        // Resorting moves a newly connected network to the
                                                        // top; the spinner is dismissed for every status.
                                                        updateWifiList();
                                                        if (connectingWifiDialog != null) {
                                                            connectingWifiDialog.dismiss();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }

                                    // Device-list section; the whole list is rebuilt on the UI
                                    // thread because it may trigger a connection to a device.
                                    if ((skyControllerNotificationDictionary != null) && ((dictionary == null) || (dictionary.containsKey("SkyControllerDeviceControllerDeviceStateDeviceListNotification")))) {
                                        final Bundle notificationBundle = skyControllerNotificationDictionary.getBundle("SkyControllerDeviceControllerDeviceStateDeviceListNotification");
                                        if (notificationBundle != null) {
                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        // Remembers the name of the previously first device
                                                        // so that an auto-connect is not repeated. Note that
                                                        // the comparison below is between the new first
                                                        // device's name and this String.
                                                        String savedDeviceName = null;
                                                        if (deviceList.size() > 0) {
                                                            savedDeviceName = deviceList.get(0).getName();
                                                        }


                                                        // Each nested Bundle adds one device, built from its
                                                        // name key.
                                                        deviceList.clear();
                                                        for (String key : notificationBundle.keySet()) {
                                                            Bundle b = (Bundle) notificationBundle.get(key);
                                                            if (b != null) {
                                                                String name = b.getString("SkyControllerDeviceControllerDeviceStateDeviceListNotificationNameKey");

                                                                deviceList.add(new ARDeviceInfo(name, 900));
                                                            }
                                                        }

                                                        ((MainARActivity) getActivity()).displayDefaultWelcome();

                                                        // Automatically connect when a single device is listed
                                                        if (deviceList.size() == 1) {
                                                            // Example: a previous list of [A] followed by a new
                                                            // list of [A] does not connect again, while a
                                                            // previous [B] or an empty previous list does; with
                                                            // two or more devices nothing is auto-connected.
                                                            if (!TextUtils.equals(deviceList.get(0).getName(), savedDeviceName)) {
                                                                SkyControllerDeviceController deviceController = getSkyControllerDeviceController();
                                                                if (deviceController != null) {
                                                                    deviceController.userConnectToDevice(deviceList.get(0).getName());
                                                                }
                                                            }
                                                        } else if (deviceList.size() == 0) {
                                                            if (getActivity() != null) {
                                                                ((MainARActivity) getActivity()).displayDefaultWelcome();
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
        );

	}

	/**
	 * Helper scan callback in controller mode: converts ScanResults on the worker thread, keeping
	 * the first result for each non-empty SSID, so a network seen on several access points shows
	 * once, then swaps the lists in on the UI thread.
	 */
	@Override
	public void onWifiListChanged(final List<ScanResult> scanResults) {

        workingHandler.post(new Runnable() {
            @Override
            public void run() {

            final ArrayList<ARWifiInfo> localWifiList = new ArrayList<>();
            final ArrayList<String> localWifiListKeys = new ArrayList<>();

                for (ScanResult scanResult : scanResults) {
                    String ssid = scanResult.SSID;
                    // Security is read from the scan result itself, while the saved flag is looked
                    // up in the helper's stored networks by SSID.
                    ARWifiInfo wifiInfo = new ARWifiInfo(scanResult.BSSID, ssid, ARWifiHelper.isSecuredNetwork(scanResult), wifiHelper.isSavedNetwork(scanResult.SSID), scanResult.level, scanResult.frequency);

                    if (localWifiListKeys.lastIndexOf(ssid) == -1 && !ssid.isEmpty()) {
                        localWifiList.add(wifiInfo);
                        localWifiListKeys.add(ssid);
                    }
                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            wifiList.clear();
                            wifiListKeys.clear();
                            wifiList.addAll(localWifiList);
                            wifiListKeys.addAll(localWifiListKeys);

                            updateWifiList();
                            updateMainView();
                        }
                    });
                }

            }
        });
	}

	/**
	 * Only COMPLETED and DISCONNECTED matter: the first sets connectedWifiSSID, the second clears
	 * it, and both end the connecting state and close the spinner. The list is resorted and the
	 * activity's auto-connection reset only when the SSID really changed. Example: previous empty
	 * and COMPLETED for a new SSID triggers both; a second COMPLETED for the same SSID triggers
	 * neither.
	 */
	@Override
	public void onWifiChanged(final String SSID, final SupplicantState state) {

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String previousWifiSSID = connectedWifiSSID;

                    if (state == SupplicantState.COMPLETED) {
                        connectedWifiSSID = SSID;
                    } else if (state == SupplicantState.DISCONNECTED) {
                        connectedWifiSSID = "";
                    }

                    if (state == SupplicantState.COMPLETED ||
                            state == SupplicantState.DISCONNECTED) {
                        // Uses connectingWifiSSID rather than the reported SSID, so the attempt's
                        // entry is cleared even when a different network connected.
                        ARWifiInfo wifiInfo = getWifiInfoBySSID(connectingWifiSSID);
                        if (wifiInfo != null) {
                            wifiInfo.setConnecting(false);
                        }

                        if (connectingWifiDialog != null) {
                            connectingWifiDialog.dismiss();
                        }

                        if (previousWifiSSID != null && !previousWifiSSID.equals(connectedWifiSSID)) {
                            updateWifiList();
                            if (getActivity() != null) {
                                ((MainARActivity) getActivity()).resetAutoconnection();
                            }
                        }
                    }
                }
            });
        }
	}

	/**
	 * Reached from connectToWifi on an immediate refusal, from the ERROR status and as a listener
	 * callback. It clears the connecting flag, asks for fresh state (current SSID and a rescan in
	 * controller mode, new requests to the device controller otherwise), closes the spinner and
	 * shows an error dialog titled with the SSID.
	 */
	@Override
	public void onConnectionFailed(final String SSID) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ARWifiInfo wifiInfo = getWifiInfoBySSID(connectingWifiSSID);
                    if (wifiInfo != null) {
                        wifiInfo.setConnecting(false);
                    }

                    if (DeviceUtils.isSkycontroller()) {
                        connectedWifiSSID = wifiHelper.getCurrentSSID();
                        wifiHelper.startScan();
                    } else {
                        requestSkyControllerCurrentWifi();
                        requestSkyControllerWifiList();
                    }

                    refreshListView();

                    if (connectingWifiDialog != null) {
                        connectingWifiDialog.dismiss();
                    }

                    ARAlertDialog.Builder builder = new ARAlertDialog.Builder(getActivity());
                    builder.setTitle(SSID);
                    builder.setMessage(getResources().getString(R.string.SC001002));
                    // Cancelling goes to onCancel, which dismisses the dialog.
                    builder.setOnCancelListener(ARWifiManager.this);

                    ARButton positiveButton = new ARButton(getActivity());
                    positiveButton.setText(getResources().getString(R.string.UT000000).toUpperCase());
                    builder.setPositiveButton(positiveButton);
                    final ARAlertDialog dialog = builder.create();
                    builder.setCancelable(true);

                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });
        }
	}
	
	
	/**
	 * Posts its work to the UI thread, so any thread may call it; connectedWifiSSID is read when
	 * the post runs, not when it is made. It pushes that SSID to the adapter, redraws the rows and
	 * selects the first row when nothing is selected.
	 */
	private void refreshListView()
	{
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wifiAdapter.setConnectedWifiSSID(connectedWifiSSID);
                    wifiAdapter.notifyDataSetChanged();
                    listView.requestFocusFromTouch();
                    if (listView.getSelectedItemPosition() == -1) {
                        listView.setSelection(0);
                    }
                }
            });
        }
	}

	/**
	 * Saved networks open the forget-or-connect dialog, unsaved secured ones ask for a passphrase,
	 * and unsaved open ones connect at once with an empty passphrase; invalid entries are ignored.
	 * The position indexes wifiList directly, which lines up with the adapter because
	 * updateWifiList copies the sorted list in the same order.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (parent.getAdapter() instanceof WifiManagerAdapter)
		{
			final ARWifiInfo selectedWifi = wifiList.get(position);
			if (selectedWifi.isValid()){

				if (!selectedWifi.isSaved())
				{	
					if (selectedWifi.isSecured()) 
					{
						askPassphraseToUser(selectedWifi);
					} else {
						
						connectToWifi(selectedWifi, "");
					}
				} else {

					displayChoiceDialog(selectedWifi);
				}
					
			}
		}
		
	}

	/**
	 * Shows Connect, or a plain cancel button when this network is already connected, plus Forget
	 * when it is saved; each button dismisses the dialog before doing anything else.
	 */
	private void displayChoiceDialog(final ARWifiInfo selectedWifi) {
		final ARAlertDialog dialog = new ARAlertDialog(getActivity());
		dialog.setOnCancelListener(this);
		dialog.setTitle(selectedWifi.getSsid());
		dialog.setCancelable(true);
		
		ARButton forgetButton = new ARButton(getActivity());
		ARButton connectButton = new ARButton(getActivity());
		ARButton cancelButton = new ARButton(getActivity());
		
		forgetButton.setText(getResources().getString(R.string.UT001008));
		connectButton.setText(getResources().getString(R.string.UT001009));
		cancelButton.setText(getResources().getString(R.string.UT000001));

		forgetButton.setARTheme(ARAlertDialog.Builder.getNegativeButtonTheme(getActivity()));
		connectButton.setARTheme(ARAlertDialog.Builder.getPositiveButtonTheme(getActivity()));
		cancelButton.setARTheme(ARAlertDialog.Builder.getPositiveButtonTheme(getActivity()));
		
		forgetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				forgetNetwork(selectedWifi);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		connectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				// Only reached for saved networks from onItemClick, so this normally takes the
				// empty-passphrase branch.
				if (selectedWifi.isSecured() && !selectedWifi.isSaved()) 
				{
					askPassphraseToUser(selectedWifi);
				} else {
					connectToWifi(selectedWifi, "");
				}
			}
		});
		
		dialog.setCancelable(true);

		if (connectedWifiSSID != null  && connectedWifiSSID.equals(selectedWifi.getSsid())) {
			dialog.addElement(cancelButton);
		} else {
			dialog.addElement(connectButton);
		}
		
		if (selectedWifi.isSaved()) {
			dialog.addElement(forgetButton);
		}
		
		// Stored so onDetach can close it if the fragment leaves while it is open.
		forgetOrConnectWifiDialog = dialog;
		forgetOrConnectWifiDialog.show();
	}
	
	/**
	 * Asks the helper or the device controller to forget the network, then clears the saved flag
	 * locally at once; the rows are redrawn but not resorted, so the entry keeps its place until
	 * the next list update.
	 */
	private void forgetNetwork(ARWifiInfo selectedWifi) {
		
		if (DeviceUtils.isSkycontroller())
        {
            wifiHelper.forgetNetwork(selectedWifi.getSsid());
        } else {
            SkyControllerDeviceController deviceController = getSkyControllerDeviceController();
            if (deviceController != null) {
                deviceController.userForgetNetwork(selectedWifi.getSsid());
            }
        }
		selectedWifi.setSaved(false);
        refreshListView();
	}
	
	/**
	 * Builds a dialog with a message and a masked text field; the positive button dismisses and
	 * connects with the typed text, which may be empty, while the negative button only dismisses.
	 */
	private void askPassphraseToUser(final ARWifiInfo selectedWifi) {
		final ARAlertDialog.Builder builder = new ARAlertDialog.Builder(getActivity());
		builder.setTitle(selectedWifi.getSsid());
		
        ARButton positiveButton = new ARButton(getActivity());
        ARButton negativeButton = new ARButton(getActivity());
        
        positiveButton.setText(getResources().getString(R.string.UT000000).toUpperCase());
        negativeButton.setText(getResources().getString(R.string.UT000001).toUpperCase());
       
        builder.setPositiveButton(positiveButton);
        builder.setNegativeButton(negativeButton);
        builder.setOnCancelListener(this);

        final ARAlertDialog dialog = builder.create();

        ARLabel message = new ARLabel(getActivity());
        message.getARTheme().getColorSetNormal().setTextColor(Color.BLACK);
        message.setTextAndRefresh(getResources().getString(R.string.SC001004));
        
        final AREditText passwordField = new AREditText(getActivity());
        // The password variation masks the characters as they are typed.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        
        dialog.addElement(message);
        dialog.addElement(passwordField);
        
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                connectToWifi(selectedWifi, passwordField.getText().toString()); 
            }
        });

        dialog.show();
	}
	
	/**
	 * Linear search of wifiList for the first entry whose SSID equals the argument; returns null
	 * when none matches, including for a null argument, since equals(null) is false.
	 */
	private ARWifiInfo getWifiInfoBySSID(String SSID)
	{
		ARWifiInfo retVal = null;

		// Iterate over the list to find the element with the right SSID
		for (ARWifiInfo info : wifiList)
		{
			if (info.getSsid().equals(SSID))
			{
				retVal = info;
				break;
			}
		}
		
		return retVal;
	}

    /**
     * Keeps this screen showing when the device disconnects, whether the disconnect was manual or
     * not.
     */
    @Override
    public ARFragment.ARFRAGMENT_ACTION_ENUM executeActionOnDisconnect(boolean manual) {
        return ARFragment.ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_SHOULD_STAY_ON_CURRENT_FRAGMENT;
    }

    /**
     * Shared cancel listener for the passphrase, choice and failure dialogs; it only dismisses the
     * cancelled dialog.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }

    /**
     * Closes the forget-or-connect dialog before the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
    	if (forgetOrConnectWifiDialog != null) {
    		forgetOrConnectWifiDialog.dismiss();
    	}

    	super.onDetach();
    }
}
