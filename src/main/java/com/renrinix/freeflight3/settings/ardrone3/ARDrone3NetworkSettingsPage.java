/*
 * Settings page fragment that shows and edits the drone's Wi-Fi settings: product name, country
 * (manual or automatic), outdoor mode, automatic or manual band and channel selection, and WPA2
 * security. Drone state arrives as notification bundles through a local broadcast receiver, and
 * onNotificationDictionaryChanged routes each bundle to a listener that updates fields and views
 * on the UI thread. User edits go the other way as userRequested calls on the device controller,
 * and the touched control is usually disabled until the drone's next notification re-enables it.
 * Two scans keep running: a network scan that is re-requested each time its completion
 * notification arrives, and an authorized-channel scan that is re-requested on each country
 * change, whose result is filtered by outdoor mode before it is shown. WPA2 changes step through a
 * chain of dialog fragments tagged "dialog", tracked through a weak reference.
 */
package com.renrinix.freeflight3.settings.ardrone3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITY_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORK_WIFISCAN_BAND_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARArrayAdapter;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARDropDownList;
import com.renrinix.arsdk.argraphics.ARDropDownListDebouncer;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.arsdk.argraphics.ARSegmentedControl.OnSegmentItemCheckedChangeListener;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.OnARCheckBoxCheckedChangedListener;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.DEVICE_CONTROLER_STATE_ENUM;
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@link Fragment} that manages the shown controls with respect to the device respond.
 */
public class ARDrone3NetworkSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate, ARSettingsPageInterface,
																	   WifiChannelsView.OnChannelClickListener, OnSegmentItemCheckedChangeListener,
																	   OnItemSelectedListener, OnARCheckBoxCheckedChangedListener,
        OnDeviceDisconnectionListener {
	private static final String		TAG									= ARDrone3NetworkSettingsPage.class.getSimpleName();

	/**
	 * Re-requests the network scan when the controller broadcasts that it has started; created in
	 * initBroadcastReceivers and only registered between onResume and onPause.
	 */
	private BroadcastReceiver				deviceControllerOnStart;
	/**
	 * Forwards dictionary-change broadcasts to onNotificationDictionaryChanged on this page.
	 */
	private NotificationDictionaryReceiver	notificationDictionaryReceiver;

	private static final boolean						DEBUG								= false;

	// wifi listening
	private List<WifiNetworkStatus>						mWifiList;
	/**
	 * Authorized channels kept for the current outdoor mode, sorted. It starts as the full channel
	 * table, and the same list object is handed to the channel dropdown adapter and to the
	 * channels view, so filterChannelListContent refills it in place rather than replacing it.
	 */
	private List<ChannelInfo>				mAuthChannelFinalList;
	/**
	 * Unfiltered authorized channels from the last auth channel list notification;
	 * filterChannelListContent derives mAuthChannelFinalList from it.
	 */
	private List<ChannelInfo>				mAuthChannelList;

	private WifiChannelsView							mWifiChannelsView;
	private ARLabel mProductNameLabel;
	private ARSegmentedControl							mSegmentedWifiType;
	private ARSegmentedControl							mSegmentedWifiBand;
	private EditText									mEditText;

	private Typeface mTypeface;

	private ARCheckBox											outdoorCheckbox;
	private ARCheckBox wpa2Checkbox;

	private static final String							AUTO_COUNTRY_CODE					= "AUTO";
	/**
	 * Country codes for which the country dropdown is disabled while automatic country mode is on;
	 * see updateShownCountry.
	 */
	private static final String[] DISABLED_COUNTRIES = new String[] { "US", "CA", "IL" };

	private ARCOMMANDS_ARDRONE3_NETWORK_WIFISCAN_BAND_ENUM	mWifiCurrentBand;
	/**
	 * STARTED from the moment a network scan is requested until its completion notification is
	 * handled. Completion notifications are ignored unless STARTED, and a new request is sent only
	 * while STOPPED, so at most one scan is outstanding.
	 */
	private ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM mWifiScanState;
	/**
	 * Same two-state guard for the authorized-channel scan, set by restartNetworkCountryAuthScan
	 * and cleared by the all-auth-channel notification.
	 */
	private ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM mWifiAuthScanState;
	private String mProductName;

    /**
     * The WPA2 dialog currently shown, held weakly so a dismissed fragment can be collected; used
     * to dismiss it on disconnection and to advance a wait dialog when the security notification
     * arrives.
     */
    private WeakReference<DialogFragment> mCurrentDialog;

    /**
     * Band and channel last reported by the drone's Wi-Fi selection notification. They mark the
     * current channel in the view and dropdown, and are resent as the channel when only the type
     * or band segment changes.
     */
    private int mCurrentChannel;
	private int	mCurrentBand;

	private LocalCountryAdapter										dropdownAdapter;
	private LocalChannelAdapter manChannelsAdapter;
	private ARDropDownList countryListBox;
	private ARDropDownListDebouncer countryDropdownDebouncer;
    private ARDropDownList manualChannelListBox;
    private ARDropDownListDebouncer channelDropdownDebouncer;

    private List<WifiCountry> countryList;

    /**
     * Outdoor flag last reported by the drone; decides which authorized channels survive
     * filtering.
     */
    private boolean mIsOutdoor = false;

    private boolean isWifiCountryAuto = false;
    /**
     * Mirrors the drone's automatic-country flag; it is also set locally right after a user
     * request so the dropdown updates before the drone answers.
     */
    private boolean isAutoCountry = false;
    /**
     * Last country code set either by the drone or by the user; null until one of them sets it.
     */
    private String currentCountryCode = null;

	/**
	 * Callback for one notification bundle, always invoked on the UI thread by
	 * checkAndProcessIncomingNotification.
	 */
	public interface OnNotificationBundleChangedListener {
		void onNotificationBundleChanged(	Bundle bundle,
											String notificationName,
											ARDrone3DeviceController deviceController);
	}

	/**
	 * Local scan state for the network scan; only STOPPED and STARTED are assigned in this class.
	 */
	private enum ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM
	{
		ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_STOPPED,
		ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_STARTED,
		ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_MAX
	};

	/**
	 * Local scan state for the authorized-channel scan; only STOPPED and STARTED are assigned in
	 * this class.
	 */
	private enum ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM
	{
		ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STOPPED,
		ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STARTED,
		ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_MAX
	};



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mWifiList = new ArrayList<WifiNetworkStatus>();
		// Starting from the full channel table gives the dropdown and channels view content before
		// any authorized-channel result arrives.
		mAuthChannelFinalList = WifiChannelUtils.getChannelTable();
		mAuthChannelList = new ArrayList<ChannelInfo>();
		mWifiCurrentBand = ARCOMMANDS_ARDRONE3_NETWORK_WIFISCAN_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORK_WIFISCAN_BAND_2_4GHZ;
		mWifiScanState = ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_STOPPED;
		mWifiAuthScanState = ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STOPPED;

		mCurrentChannel = 0;
		mCurrentBand = 0;

        // reattach to a wpa2 dialog that may still be shown
        Fragment fragment = getFragmentManager().findFragmentByTag("dialog");

        // After the fragment is recreated, the fragment manager may still hold a dialog under the
        // "dialog" tag. A WPA2 dialog gets a listener bound to this instance, and any found dialog
        // is tracked so onDeviceDisconnection can still dismiss it.
        if (fragment != null) {
            if (fragment instanceof Wpa2DialogFragment) {
                initWpa2DialogListener(((Wpa2DialogFragment) fragment));
            }
            mCurrentDialog = new WeakReference<>((DialogFragment) fragment);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.genericnetworksettingspage, container, false);

		// The debouncers wrap both dropdowns; their adapter, selection and item listener are all
		// set through them rather than on the list views directly.
		countryDropdownDebouncer = new ARDropDownListDebouncer();
        channelDropdownDebouncer = new ARDropDownListDebouncer();

        countryListBox = (ARDropDownList) view.findViewById(R.id.countrydropdown);
		manualChannelListBox = (ARDropDownList) view.findViewById(R.id.manual_channel_list);

        countryDropdownDebouncer.setDropDownList(countryListBox);
        channelDropdownDebouncer.setDropDownList(manualChannelListBox);

		outdoorCheckbox = (ARCheckBox) view.findViewById(R.id.outdoorcheckbox);
		outdoorCheckbox.setCheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_on));
		outdoorCheckbox.setUncheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_off));

        wpa2Checkbox = (ARCheckBox) view.findViewById(R.id.checkbox_wpa2);
        wpa2Checkbox.setCheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_on));
        wpa2Checkbox.setUncheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_off));
        wpa2Checkbox.setOnCheckedChangeListener(new OnARCheckBoxCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View v, boolean isChecked) {
                // revert the toggle and let the dialog decide the new state
                if (wpa2Checkbox.isEnabled()) {
                    wpa2Checkbox.setEnabled(false);
                    wpa2Checkbox.setChecked(!isChecked);
                    showFirstWpa2Dialog(isChecked);
                }
            }
        });

		// Includes the automatic entry at position 0; updateShownCountry relies on that index when
		// automatic mode is on.
		countryList = getCountryList(true);

		dropdownAdapter = new LocalCountryAdapter(getActivity(),
												  R.layout.ardropdownlist_item,
												  countryList);
		countryDropdownDebouncer.setAdapter(dropdownAdapter);

        manChannelsAdapter = new LocalChannelAdapter(getActivity(), R.layout.ardropdownlist_item, mAuthChannelFinalList);
        channelDropdownDebouncer.setAdapter(manChannelsAdapter);

        countryDropdownDebouncer.setOnItemSelectedListener(this);
        channelDropdownDebouncer.setOnItemSelectedListener(this);

		outdoorCheckbox.setOnCheckedChangeListener(this);

		mTypeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/helveticaneue-condensedbold.otf");

        ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();
		ARTheme.recursivelyApplyARTheme(view, theme, ThemeUtils.getSettingsThemeApplicator());
		ARFontUtils.applyFont(getActivity(), view);

		mWifiChannelsView = (WifiChannelsView) view.findViewById(R.id.jsns_wifi_signal_view);
		mProductNameLabel = (ARLabel) view.findViewById(R.id.jsns_productnamelabel);
		mSegmentedWifiType = (ARSegmentedControl) view.findViewById(R.id.segmented_wifitype);
		mSegmentedWifiBand = (ARSegmentedControl) view.findViewById(R.id.segmented_wifiband);

		mProductNameLabel.setText(getResources().getString(R.string.PI003001).toUpperCase());
		// Segment order is fixed: band 0 is 2.4 GHz, 1 is 5 GHz, 2 is both, and type 0 is
		// automatic, 1 is manual. selectValues and onSegmentItemCheckedChanged map indices using
		// this order.
		if ((mSegmentedWifiBand != null) && (mSegmentedWifiType != null))
		{
			String[] bands = {	"2.4 GHz",
								"5 GHz",
								getResources().getString(R.string.PI003003).toUpperCase() };
			String[] types = {	getResources().getString(R.string.PI003005).toUpperCase(),
								getResources().getString(R.string.PI003006).toUpperCase() };
			mSegmentedWifiBand.setSegments(bands);
			mSegmentedWifiType.setSegments(types);
		}

		mEditText = (EditText) view.findViewById(R.id.editText);

		// Stays disabled until the product name notification fills the field and enables it.
		mEditText.setEnabled(false);

		mWifiChannelsView.setTypeface(mTypeface);
		mWifiChannelsView.setOnChannelClickListener(this);
		mSegmentedWifiBand.setSegmentItemCheckedChangeListener(this);
		mSegmentedWifiType.setSegmentItemCheckedChangeListener(this);

		initBroadcastReceivers();

		// The controller is looked up once here and captured by the editor listener below.
		final ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();

		mEditText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String newdeviceName = v.getText().toString();
				// Only the keyboard's done action with non-empty text sends a rename. Returning
				// false leaves the event unconsumed, so the editor's default handling for the
				// action still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE && !newdeviceName.equalsIgnoreCase(""))
				{
					// The user has done editing
					// We notify the drone that we've updated the wifi name
					deviceController.userRequestedSettingsProductName(newdeviceName);
					EditTextUtils.hideTextSelectionMarkers(mEditText);
				}
				return false;
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A null dictionary makes every check replay its bundle from the controller's current
		// dictionary, so the page shows the current state before live updates begin; receivers are
		// registered only after this.
		onNotificationDictionaryChanged(null);
		registerReceivers();
	}

	@Override
	public void onPause() {
		// Receivers are removed before the superclass pause so no broadcast is handled while the
		// page is not in the foreground.
		unregisterReceivers();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean settingsViewPagerShouldDisplayResetButton() {
		return false;
	}

	@Override
    public void onDeviceDisconnection() {
        if (mCurrentDialog != null &&  mCurrentDialog.get() != null) {
            Log.d(TAG, "onDeviceDisconnection dismiss");
            mCurrentDialog.get().dismiss();
        }
    }

    /**
     * Turning WPA2 on opens the enable dialog, pre-filled with the current key when the drone has
     * reported one; turning it off opens the security dialog instead.
     */
    private void showFirstWpa2Dialog(boolean activate) {
        Wpa2DialogFragment fragment;
        if (activate) {
            fragment = createWpa2EnableDialogFrag();
        }
        else {
            fragment = new Wpa2SecurityDialogFragment();
        }
        initWpa2Dialog(fragment);
    }

    /**
     * The listener is attached before show so callbacks from the new dialog are not lost. The
     * "dialog" tag is the one onCreate searches for after recreation.
     */
    private void initWpa2Dialog(Wpa2DialogFragment fragment) {
        initWpa2DialogListener(fragment);
        mCurrentDialog = new WeakReference<>((DialogFragment)fragment);
        fragment.show(getFragmentManager(), "dialog");
    }

    private void initWpa2DialogListener(Wpa2DialogFragment fragment) {
        // Each callback opens the next dialog of the WPA2 flow and makes it the tracked dialog.
        fragment.setWpa2Listener(new Wpa2DialogListener() {
            @Override
            public void displayWaitingDialog(@Nullable String passphrase) {
                Wpa2WaitDialogFragment fragment = Wpa2WaitDialogFragment.newDialog(passphrase);
                initWpa2Dialog(fragment);
            }

            @Override
            public void displayRestartDroneDialog(@Nullable String passphrase) {
                // The restart dialog is tracked and shown with no listener attached, so no further
                // dialog is chained from it.
                Wpa2RestartDialogFragment fragment = Wpa2RestartDialogFragment.newDialog(passphrase);
                mCurrentDialog = new WeakReference<>((DialogFragment)fragment);
                fragment.show(getFragmentManager(), "dialog");
            }

            @Override
            public void displayEnableWpa2Dialog() {
                Wpa2EnableDialogFragment fragment =  createWpa2EnableDialogFrag();
                initWpa2Dialog(fragment);
            }

            @Override
            public void displayDisableWpa2Dialog() {
                Wpa2DisableDialogFragment fragment = new Wpa2DisableDialogFragment();
                initWpa2Dialog(fragment);
            }

            @Override
            public void cancel() {
                // On cancel the box keeps the state it was reverted to and is re-enabled unless
                // the drone is flying.
                tryEnableWpaCheckBox();
            }
        });
    }

    @NonNull
    private Wpa2EnableDialogFragment createWpa2EnableDialogFrag() {
        Wpa2EnableDialogFragment fragment = null;
        Activity activity = getActivity();
        if (activity instanceof MainARActivity) {
            ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) activity).getDeviceController();
            final Bundle wifiSecurityBundle = deviceController.getNotificationDictionary()
                    .getBundle("ARDrone3DeviceControllerNetworkSettingsStateWifiSecurityNotification");
            if (wifiSecurityBundle != null) {
                String curPassword = wifiSecurityBundle.getString("ARDrone3DeviceControllerNetworkSettingsStateWifiSecurityNotificationKeyKey", null);
                if (curPassword != null) {
                    fragment = Wpa2EnableDialogFragment.newDialog(curPassword);
                }
            }
        }
        if (fragment == null) {
            fragment = new Wpa2EnableDialogFragment();
        }
        return fragment;
    }

    private void initBroadcastReceivers() {
		// Wires the dictionary receiver to this page and the start receiver to restartNetworkScan;
		// both are registered later in registerReceivers.
		notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);

		deviceControllerOnStart = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				restartNetworkScan();
			}
		};
	}

	/**
	 * With withAuto, an entry labelled from a string resource with code "AUTO" is inserted at
	 * index 0, so the returned list must accept insertion.
	 */
	private List<WifiCountry> getCountryList(boolean withAuto) {
		List<WifiCountry> list =  WifiChannelUtils.getFullCountryList(getActivity());
		if (withAuto) {
			list.add(0, new WifiCountry(getResources().getString(R.string.PI003005), AUTO_COUNTRY_CODE));
		}
		return list;
	}

	/**
	 * Uses the application context's local broadcast manager, so only in-process broadcasts with
	 * these two actions reach the page.
	 */
	private void registerReceivers() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());

		lbm.registerReceiver(notificationDictionaryReceiver,
							 new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
		lbm.registerReceiver(deviceControllerOnStart,
							new IntentFilter("DeviceControllerDidStartNotification"));
	}

	private void unregisterReceivers() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
		lbm.unregisterReceiver(notificationDictionaryReceiver);
		lbm.unregisterReceiver(deviceControllerOnStart);
	}

	/**
	 * Linear search on the exact, case-sensitive code through the adapter's items; returns -1 when
	 * no row matches. For example "AUTO" is found at index 0.
	 */
	private int findCountryPosition(String countryCode) {
		int position = -1;
		for (int i=0; i<dropdownAdapter.getCount(); ++i) {
			WifiCountry item = dropdownAdapter.getItem(i);
			if (item != null) {
				if (item.code.equals(countryCode)) {
					position = i;
					break;
				}
			}
		}
		return position;
	}

	/**
	 * Same search as findCountryPosition but returns the row's display name, or null when no row
	 * matches.
	 */
	private String findCountryName(String countryCode) {
		String name = null;
		for (int i=0; i<dropdownAdapter.getCount(); ++i) {
			WifiCountry item = dropdownAdapter.getItem(i);
			if (item != null) {
				if (item.code.equals(countryCode)) {
					name = item.name;
					break;
				}
			}
		}
		return name;
	}

	// Method called when there is an explicit country change from the drone
	private void setCountry(String countryCode) {
		currentCountryCode = countryCode;
		updateShownCountry();
	}


	// currentCountryCode must be up to date before calling this method
	// so this method is separate from setCountry
	private void updateShownCountry() {
		// Clears the force flag so only the automatic row can show the custom text.
		dropdownAdapter.setForceCustomText(false);
		// In automatic mode row 0 is selected and its label becomes the detected country's name
		// followed by a suffix string, through setAutomaticCountryText.
		if (isAutoCountry) {
            countryDropdownDebouncer.setSelection(0);
			dropdownAdapter.setAutomaticCountryText(findCountryName(currentCountryCode) + " " + getResources().getString(R.string.PI003072));
		}
		else {
			// In manual mode the matching row is selected; an unknown code leaves the current
			// selection as it is.
			int position = findCountryPosition(currentCountryCode);
			if (position != -1) {
                countryDropdownDebouncer.setSelection(position);
			}
		}
		// The dropdown is disabled only in automatic mode with a listed code; automatic mode with
		// "US" disables it, automatic mode with any unlisted code enables it, and manual mode
		// always enables it.
		if (isAutoCountry && currentCountryCode != null) {
			boolean isDisabled = false;
			for (String country : DISABLED_COUNTRIES) {
				if (currentCountryCode.equals(country)) {
					isDisabled = true;
					break;
				}
			}
			if (isDisabled) {
				countryListBox.setEnabled(false);
			}
			else {
				countryListBox.setEnabled(true);
			}
		}
		else {
			if (!countryListBox.isEnabled()) {
				// reset to enabled even when was disabled by other means
				countryListBox.setEnabled(true);
			}
		}
	}

	// Updates the shown auto country mode without sending anything to the drone
	private void setAutoCountry(boolean autoCountry) {
		isAutoCountry = autoCountry;
		updateShownCountry();
	}


	private void userSetManualCountry(String countryCode) {
		// Each call reads the controller from the activity, so the page must be attached when a
		// country row is picked.
		final ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();
		// Selecting the row already shown in manual mode, including a selection echoed back by
		// updateShownCountry, sends nothing; the code comparison ignores case.
		if (currentCountryCode != null && currentCountryCode.equalsIgnoreCase(countryCode) && !isAutoCountry) {
			return;
		}
		currentCountryCode = countryCode;
		// Automatic mode is switched off on the drone before the manual country is sent, and the
		// local flag follows so updateShownCountry selects the manual row.
		if (isAutoCountry) {
			deviceController.userRequestedSettingsWifiAutoCountry(false);
			isAutoCountry = false;
		}
		deviceController.userRequestedSettingsWifiCountry(countryCode);
		updateShownCountry();
	}

	private void userSetAutoCountry() {
		// Always sends the request, even when automatic mode is already on, then shows row 0 with
		// the last known country code.
		final ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();
		deviceController.userRequestedSettingsWifiAutoCountry(true);
		isAutoCountry = true;
		updateShownCountry();
	}

	private void checkAndProcessIncomingNotification(   final Bundle notificationBundle,
														final String nameToCheck,
														final OnNotificationBundleChangedListener listener) {
		// A null dictionary means replay everything; otherwise only notifications whose key is in
		// the changed bundle are handled. The data always comes from the controller's full
		// dictionary, not from the passed bundle.
		if (   notificationBundle == null
			|| notificationBundle.containsKey(nameToCheck)) {
			Activity activity = getActivity();
			// Nothing runs while the fragment is detached or when the controller or the named
			// bundle is missing; otherwise the listener is posted to the UI thread.
			if (isAdded() && (activity != null)) {
				final ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) activity).getDeviceController();
				if (deviceController != null) {
					final ARBundle incomingBundle = deviceController.getNotificationDictionary();
					final Bundle interestingBundle = incomingBundle.getBundle(nameToCheck);
					if (interestingBundle != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.onNotificationBundleChanged(	interestingBundle,
																		nameToCheck,
																		deviceController);
							}
						});
					}
				}
			}
		}
	}

	@Override
	public void onNotificationDictionaryChanged(Bundle dictionary) {
		checkAndProcessIncomingNotification(dictionary,
											"DeviceControllerSettingsStateProductNameChangedNotification",
											mProductNameChangedNotificationListener);
		checkAndProcessIncomingNotification(dictionary,
				"ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotification",
				mWifiSelectionChangedNotificationListener);
		checkAndProcessIncomingNotification(dictionary,
				"ARDrone3DeviceControllerNetworkStateWifiAuthChannelListChangedNotification",
				mWifiAuthChannelListChangedNotificationListener);
		checkAndProcessIncomingNotification(dictionary,
				"ARDrone3DeviceControllerNetworkStateAllWifiAuthChannelChangedNotification",
				mAllWifiAuthChannelChangedNotificationListener);
		checkAndProcessIncomingNotification(dictionary,
				"ARDrone3DeviceControllerNetworkStateWifiScanListChangedNotification",
				mWifiScanListChangedNotificationListener);
		checkAndProcessIncomingNotification(dictionary,
				"ARDrone3DeviceControllerNetworkStateAllWifiScanChangedNotification",
				mAllWifiScanChangedNotificationListener);
		checkAndProcessIncomingNotification(dictionary,
				"DeviceControllerSettingsStateCountryChangedNotification",
				mCountryChangedNotificationListener);
		checkAndProcessIncomingNotification(dictionary,
				"DeviceControllerWifiSettingsStateOutdoorSettingsChangedNotification",
				mOutdoorChangedNotificationListener);
		checkAndProcessIncomingNotification(dictionary,
				"DeviceControllerSettingsStateAutoCountryChangedNotification",
				autoCountryChangedNotificationListener);
		checkAndProcessIncomingNotification(dictionary,
				"ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification",
				flyingStateChangedNotificationListener);

        checkAndProcessIncomingNotification(dictionary,
                "ARDrone3DeviceControllerNetworkSettingsStateWifiSecurityNotification",
                mWifiSecurityChangedNotificationListener);

	}

	private OnNotificationBundleChangedListener mCountryChangedNotificationListener =  new OnNotificationBundleChangedListener() {

		@Override
		public void onNotificationBundleChanged(Bundle bundle, String notificationName, final ARDrone3DeviceController deviceController) {
			// The code is read off the calling thread, then the country is shown and the auth scan
			// restarted on the UI thread. This listener already runs on the UI thread, where
			// runOnUiThread executes the action at once.
			final String newCountryCode = bundle.getString("DeviceControllerSettingsStateCountryChangedNotificationCodeKey");
			if (getActivity() != null)
			{

				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

							setCountry(newCountryCode);

						// restart the authorized channels scan for the new country
						restartNetworkCountryAuthScan();
					}
				});
			}
		}
	};

    private OnNotificationBundleChangedListener mProductNameChangedNotificationListener = new OnNotificationBundleChangedListener() {
        @Override
        public void onNotificationBundleChanged(Bundle bundle, String notificationName, final ARDrone3DeviceController deviceController) {

            // The name is kept in a field because updateCurrentOnChannelsView labels the current
            // channel with it.
            mProductName = bundle.getString("DeviceControllerSettingsStateProductNameChangedNotificationNameKey");
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCurrentOnChannelsView();
                        mEditText.setText(mProductName);
                        mEditText.setEnabled(true);
                    }
                });
            }
        }
    };

	/**
	 * Rebuilds mAuthChannelList from one sub-bundle per channel. The display is not updated here;
	 * that waits for the all-auth-channel notification.
	 */
	private OnNotificationBundleChangedListener mWifiAuthChannelListChangedNotificationListener = new OnNotificationBundleChangedListener() {
		@Override
		public void onNotificationBundleChanged(Bundle bundle, String notificationName, ARDrone3DeviceController deviceController) {
			Log.v(TAG, "[notif] wifi channels list changed");

			// get list into a temp list
			List<ChannelInfo> wlist = new ArrayList<WifiChannelUtils.ChannelInfo>();
			wlist.clear();

			CopyOnWriteArrayList<String> keys = new CopyOnWriteArrayList<String>();
			final Bundle copiedBundle;

			// The bundle is copied under its own lock, and keys are read from the copy, so a
			// concurrent change to the original cannot disturb the iteration.
			synchronized (bundle) {
				copiedBundle= new Bundle(bundle);
			}
			keys.addAll(copiedBundle.keySet()); // safely copy list of indexes

			for (String idstr : keys) {



				final Bundle networkData = copiedBundle.getBundle(idstr);
				if (networkData != null) {
					final int band = networkData.getInt("ARDrone3DeviceControllerNetworkStateWifiAuthChannelListChangedNotificationBandKey");
					final byte channelByte = networkData.getByte("ARDrone3DeviceControllerNetworkStateWifiAuthChannelListChangedNotificationChannelKey");
					// The channel arrives as a signed byte; masking with 0xff gives the unsigned
					// number, so byte -91 becomes channel 165. Entries with channel 0 are skipped.
					final int channel = channelByte & 0xff;

					if (channel != 0) {
						final byte inOrOutInt = networkData.getByte("ARDrone3DeviceControllerNetworkStateWifiAuthChannelListChangedNotificationInOrOutKey");
		                // Bit 1 of the flags byte means allowed indoors and bit 0 allowed
		                // outdoors: 3 allows both, 2 only indoors, 1 only outdoors.
		                final boolean allowedIn = (((inOrOutInt >> 1) & 1) != 0);
		                final boolean z = (((inOrOutInt >> 0) & 1) != 0);

		                ChannelInfo info = new ChannelInfo();
		                info.band = band;
		                info.channel = channel;
		                info.indoorAllowed = allowedIn;
		                info.outdoorAllowed = z;

		                wlist.add(info);
					}
				}
			}
			// add list to current auth list
			mAuthChannelList.clear();
			mAuthChannelList.addAll(wlist);
		}
	};

	private OnNotificationBundleChangedListener mAllWifiAuthChannelChangedNotificationListener = new OnNotificationBundleChangedListener() {
		@Override
		public void onNotificationBundleChanged(Bundle bundle, String notificationName, final ARDrone3DeviceController deviceController) {
			// Completion is only acted on while an auth scan is marked started, so a repeated or
			// unrequested completion does not refilter the channels.
			if (mWifiAuthScanState == ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STARTED)
			{

				// wifi auth scan has stopped, update state variable
				mWifiAuthScanState = ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STOPPED;

                // Filtering runs before the display update so the view and dropdown get the list
                // for the current outdoor mode.
                filterChannelListContent();
                // update channels display
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateChannelsDisplay();
                        }
                    });
                }

            }
		}
	};

    private OnNotificationBundleChangedListener mWifiSelectionChangedNotificationListener = new OnNotificationBundleChangedListener() {

        @Override
        public void onNotificationBundleChanged(Bundle bundle, String notificationName, final ARDrone3DeviceController deviceController) {
            // Type and band arrive as integers and are mapped to the selection-state enums; the
            // channel is made unsigned as in the other listeners.
            final int wifiTypeInt = bundle.getInt("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationTypeKey");
            final int wifiBandInt = bundle.getInt("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationBandKey");
            final byte wifiChannelByte = bundle.getByte("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationChannelKey");
            final int wifiChannel = wifiChannelByte & 0xff;
            final ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM wifiType = ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM.getFromValue(wifiTypeInt);
            final ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM wifiBand = ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM.getFromValue(wifiBandInt);

            // The fields are updated before the UI runnable so the display and any later request
            // use the new band and channel.
            mCurrentBand = wifiBandInt;
            mCurrentChannel = wifiChannel;

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updateCurrentOnChannelsView();
                        selectValues(wifiType, wifiBand);

                        // The scan state is forced to stopped so a fresh scan is requested after
                        // every selection change, even if one was still outstanding.
                        mWifiScanState = ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_STOPPED;
                        restartNetworkScan();
                    }
                });
            }
        }
    };

	private OnNotificationBundleChangedListener mWifiScanListChangedNotificationListener = new OnNotificationBundleChangedListener() {

		@Override
		public void onNotificationBundleChanged(final Bundle bundle, String notificationName, final ARDrone3DeviceController deviceController) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// wipe the list and parse all bundles
						mWifiList.clear();

						final CopyOnWriteArrayList<String> keys;

						// Keys are copied under the bundle's lock so the loop is not disturbed by
						// concurrent changes to the bundle.
						synchronized (bundle) {
							keys = new CopyOnWriteArrayList<String>();
							keys.addAll(bundle.keySet()); // safely copy list of indexes
						}

						for (String idstr : keys) {
							final Bundle networkData = bundle.getBundle(idstr);

							final String ssid = networkData.getString("ARDrone3DeviceControllerNetworkStateWifiScanListChangedNotificationSsidKey");
							final int band = networkData.getInt("ARDrone3DeviceControllerNetworkStateWifiScanListChangedNotificationBandKey");
							final short rssi = networkData.getShort("ARDrone3DeviceControllerNetworkStateWifiScanListChangedNotificationRssiKey");
							final byte channelByte = networkData.getByte("ARDrone3DeviceControllerNetworkStateWifiScanListChangedNotificationChannelKey");

							final int channel = channelByte & 0xff;

							// Entries reporting channel 0 are not added to the list.
							if (channel != 0)
							{
								final WifiNetworkStatus networkStatus = new WifiNetworkStatus(band, channel, rssi, ssid);
								mWifiList.add(networkStatus);
							}
						}
					}

				});
			}
		}
	};

	private OnNotificationBundleChangedListener mAllWifiScanChangedNotificationListener = new OnNotificationBundleChangedListener()
	{
		@Override
		public void onNotificationBundleChanged(Bundle bundle, String notificationName, final ARDrone3DeviceController deviceController) {

			// Only a scan this page started is completed; after the view is updated, the state
			// goes back to stopped and a new scan is requested, so scanning repeats while the page
			// is resumed and the controller is started.
			if (mWifiScanState == ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_STARTED) {
					// wifi scan has ended, update scanning state variable & refresh ui
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {

							WifiNetworkStatus status;
							for (int i = 0; i < mWifiList.size(); i++) {
								status = mWifiList.get(i);
							}
							mWifiChannelsView.setWifiData(mWifiList);
							updateCurrentOnChannelsView();

							mWifiScanState = ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_STOPPED;

							restartNetworkScan();
						}
					});
				}

				} else {
					Log.v(TAG, "[notif] state is not scanning, ignoring");
				}
			}

	};

	private OnNotificationBundleChangedListener mOutdoorChangedNotificationListener = new OnNotificationBundleChangedListener() {

		@Override
		public void onNotificationBundleChanged(Bundle bundle, String notificationName, final ARDrone3DeviceController deviceController) {
			final byte outdoorInt = bundle.getByte("DeviceControllerWifiSettingsStateOutdoorSettingsChangedNotificationOutdoorKey");
            // Any non-zero byte means outdoor mode; the authorized channels are refiltered for the
            // new mode right away.
            mIsOutdoor = (outdoorInt != 0);

            filterChannelListContent();

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Re-enabling the box ends the wait that onCheckedChanged began when the
                        // user toggled it.
                        outdoorCheckbox.setChecked(mIsOutdoor);
                        outdoorCheckbox.setEnabled(true);
                        updateChannelsDisplay();
                    }
                });
            }
		}
	};

	private OnNotificationBundleChangedListener autoCountryChangedNotificationListener = new OnNotificationBundleChangedListener() {

		@Override
		public void onNotificationBundleChanged(Bundle bundle, String notificationName, ARDrone3DeviceController deviceController) {
			final byte autoCountryInt = bundle.getByte("DeviceControllerSettingsStateAutoCountryChangedNotificationAutomaticKey");
			// Any non-zero byte means automatic country; the dropdown update runs on the UI
			// thread.
			final boolean autoCountry = (autoCountryInt != 0);

			if (getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setAutoCountry(autoCountry);
					}
				});
			}
		}
	};

	private OnNotificationBundleChangedListener flyingStateChangedNotificationListener = new OnNotificationBundleChangedListener() {
		@Override
		public void onNotificationBundleChanged(Bundle bundle, String notificationName, ARDrone3DeviceController deviceController) {
			// A missing value defaults to the MAX constant, which falls through to the disabling
			// branch below.
			int flyingStateInt = bundle.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey",
											   ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX.getValue());
			final ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyingState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyingStateInt);

			// Any state other than landed or emergency disables every network control; landed or
			// emergency enables them all, including the WPA2 box.
			if (!flyingState.equals(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED) &&
				!flyingState.equals(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY))
			{
				changeNetworkSettingsState(false);
			}
			else
			{
				changeNetworkSettingsState(true);
			}
		}
	};

	private OnNotificationBundleChangedListener mWifiSecurityChangedNotificationListener = new OnNotificationBundleChangedListener() {
		@Override
		public void onNotificationBundleChanged(Bundle bundle, String notificationName, ARDrone3DeviceController deviceController) {
			// The product name field is set to span one table column once security information
			// exists, leaving room in its row for the WPA2 box shown below.
			TableRow.LayoutParams params = (TableRow.LayoutParams) mEditText.getLayoutParams();
            params.span = 1;
            mEditText.setLayoutParams(params);

            int typeInt = bundle.getInt("ARDrone3DeviceControllerNetworkSettingsStateWifiSecurityNotificationTypeKey",
                    ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITY_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITY_TYPE_MAX.getValue());
            final ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITY_TYPE_ENUM type = ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITY_TYPE_ENUM.getFromValue(typeInt);

            Log.d(TAG, "mWifiSecurityChangedNotificationListener " + type);

            // Only the open type leaves WPA2 unchecked; every other type, including an unknown
            // one, checks it.
            if (type.equals(ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITY_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISECURITY_TYPE_OPEN)) {
                wpa2Checkbox.setChecked(false);
            } else {
                wpa2Checkbox.setChecked(true);
            }

            // The box stays disabled if the drone is flying, then it is made visible.
            tryEnableWpaCheckBox();
            wpa2Checkbox.setVisibility(View.VISIBLE);

            // A wait dialog still shown moves on to the restart step once the drone reports the
            // new security type.
            if (mCurrentDialog != null && mCurrentDialog.get() instanceof Wpa2WaitDialogFragment) {
                Wpa2WaitDialogFragment waitingFrag = ((Wpa2WaitDialogFragment)mCurrentDialog.get());
                waitingFrag.displayRestartDroneDialog();
            }
        }
	};

    /**
     * Filter auth channel list content to keep only the ones that are allowed with this outdoor mode
     * Then sort it
     */
    private synchronized void filterChannelListContent() {
        mAuthChannelFinalList.clear();

        for (ChannelInfo channel : mAuthChannelList) {
            // A channel is kept when it is allowed in the current mode, or in both. In outdoor
            // mode an indoor-only channel is dropped; in indoor mode an outdoor-only one is
            // dropped.
            if ((channel.indoorAllowed == true && channel.outdoorAllowed == true)
                    || (mIsOutdoor == true && channel.outdoorAllowed == true)
                    || (mIsOutdoor == false && channel.indoorAllowed == true)) {
                mAuthChannelFinalList.add(channel);
            }
        }
        // Sorted with ChannelInfo's natural ordering. The method is synchronized on the page, as
        // is updateChannelsDisplay, so the list is not rebuilt while it is being shown.
        Collections.sort(mAuthChannelFinalList); // sort channels
    }

	/**
	 * The current channel is re-selected first, then the view gets the list and the dropdown
	 * adapter is notified through its debouncer.
	 */
	private synchronized void updateChannelsDisplay() {
        updateSelectedChannelOnList();
		mWifiChannelsView.setChannelsTable(mAuthChannelFinalList);
        channelDropdownDebouncer.notifyDataSetChanged(manChannelsAdapter);
	}

	/**
	 * Sets the enabled state of every editable network control in one call; the product name field
	 * is not included.
	 */
	private void changeNetworkSettingsState(boolean enabled) {
        countryListBox.setEnabled(enabled);
        manualChannelListBox.setEnabled(enabled);
		outdoorCheckbox.setEnabled(enabled);
		mSegmentedWifiType.setEnabled(enabled);
		mSegmentedWifiBand.setEnabled(enabled);
        wpa2Checkbox.setEnabled(enabled);
    }

    /** Try enabling wpa2 checkbox.
     * It stays disabled while the drone is neither landed nor in emergency.
     */
    private void tryEnableWpaCheckBox() {
        boolean enable = true;
        Activity activity = getActivity();
        // Without a main activity or a flying-state bundle, enable stays true and the box is
        // enabled.
        if (activity instanceof MainARActivity) {
            ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) activity).getDeviceController();
            final Bundle flyingStateBundle = deviceController.getNotificationDictionary()
                    .getBundle("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotification");
            if (flyingStateBundle != null) {
                int flyingStateInt = flyingStateBundle.getInt("ARDrone3DeviceControllerPilotingStateFlyingStateChangedNotificationStateKey",
                        ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_MAX.getValue());
                final ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM flyingState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.getFromValue(flyingStateInt);

                if (!flyingState.equals(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_LANDED) &&
                        !flyingState.equals(ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_FLYINGSTATECHANGED_STATE_EMERGENCY)) {
                    enable = false;
                }
            }
        }
        wpa2Checkbox.setEnabled(enable);
    }

	private void updateCurrentOnChannelsView() {
        // Wraps the current band and channel in a ChannelInfo so the channels view can mark it
        // with the product name, then syncs the dropdown.
        ChannelInfo currentChannel = new ChannelInfo();
        currentChannel.band = mCurrentBand;
        currentChannel.channel = mCurrentChannel;
		mWifiChannelsView.setCurrentChannel(currentChannel, mProductName);
        updateSelectedChannelOnList();
	}

    private void updateSelectedChannelOnList() {
        // Search and select corresponding list entry
        for (int i = 0; i < manChannelsAdapter.getCount(); i++) {
            ChannelInfo info =  manChannelsAdapter.getItem(i);
            if (info != null) {
                if (info.band == mCurrentBand && info.channel == mCurrentChannel) {
                    channelDropdownDebouncer.setSelection(i);
                }
            }
        }
    }

	private void restartNetworkScan() {
		// A scan is requested only when none is marked running, the page is attached and the
		// controller is started. Otherwise the state stays stopped, so the controller start
		// broadcast can retry.
		if ((mWifiScanState == ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_STOPPED) &&
				getActivity() != null) {
			final ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();
			if (deviceController != null) {
				DEVICE_CONTROLER_STATE_ENUM controllerState = deviceController.getState();
				if (controllerState == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED)
				{

					// clean ncTemp wifi scan list before launching scan
					deviceController.cleanNetworkStateWifiScanListChangedNotificationDictionary();

					// Launch the scan on all bands
					deviceController.userRequestedSettingsNetworkWifiScan(ARCOMMANDS_ARDRONE3_NETWORK_WIFISCAN_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORK_WIFISCAN_BAND_ALL);
					mWifiScanState = ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFISCAN_STATE_STARTED;

				}

			}
		}
	}

	private void restartNetworkCountryAuthScan(){
		// Same guards as restartNetworkScan, applied to the authorized-channel scan.
		if ((mWifiAuthScanState == ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STOPPED) &&
			getActivity() != null) {
			final ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();
			if (deviceController != null) {
				DEVICE_CONTROLER_STATE_ENUM controllerState = deviceController.getState();
				if (controllerState == DEVICE_CONTROLER_STATE_ENUM.DEVICE_CONTROLLER_STATE_STARTED)
				{


					// clean ncTemp wifi channel scan list before launching scan
					deviceController.cleanNetworkStateWifiAuthChannelListChangedNotificationDictionary();

					// Launch the scan
					deviceController.userRequestedSettingsWifiAuthChannel();

					mWifiAuthScanState = ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_ENUM.ARDRONE3_NETWORK_SETTINGS_WIFIAUTHSCAN_STATE_STARTED;
					}
			}
		}
	}

	private void selectValues(ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM wifiType,
							  ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM wifiBand)
	{
		// Manual mode checks the manual segment, hides and disables the band selector and shows
		// the channel list. The band segment is still checked to match: 2.4 GHz is 0, 5 GHz is 1,
		// any other band is 2.
		if (wifiType == ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_MANUAL)
		{
			mSegmentedWifiType.checkSegment(1); // check manual segment
			mSegmentedWifiBand.setEnabled(false); // disable band selector
			mSegmentedWifiBand.setVisibility(View.INVISIBLE); // hide when disabled in manual mode
			manualChannelListBox.setEnabled(true);
			manualChannelListBox.setVisibility(View.VISIBLE);
			if (wifiBand == ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_2_4GHZ)
			{
				mSegmentedWifiBand.checkSegment(0);
			}
			else if (wifiBand == ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_BAND_5GHZ)
			{
				mSegmentedWifiBand.checkSegment(1);
			}
			else
			{
				mSegmentedWifiBand.checkSegment(2);
			}
		}
		else
		{
			// Automatic mode shows the band selector and hides the channel list. The band comes
			// from the automatic type: 2.4 GHz-only is 0, 5 GHz-only is 1, any other type is 2.
			mSegmentedWifiType.checkSegment(0); // check automatic segment
			mSegmentedWifiBand.setEnabled(true); // enable band selector
			mSegmentedWifiBand.setVisibility(View.VISIBLE);
			manualChannelListBox.setEnabled(false);
			manualChannelListBox.setVisibility(View.INVISIBLE);
			if (wifiType == ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_AUTO_2_4GHZ)
			{
				mSegmentedWifiBand.checkSegment(0); // check 2.4 GHZ
			}
			else if (wifiType == ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_AUTO_5GHZ)
			{
				mSegmentedWifiBand.checkSegment(1); // check 5 GHZ
			}
			else
			{
				mSegmentedWifiBand.checkSegment(2); // check both (all)
			}
		}

		// Re-enables the type control that onSegmentItemCheckedChanged disabled while waiting for
		// the drone.
		mSegmentedWifiType.setEnabled(true);
	}

	@Override
	public void onSegmentItemCheckedChanged(ARSegmentedControl v, int checkedSegmentIndex) {
		// The band is always taken from the band segment's checked index, whichever control
		// changed: index 0 maps to 2.4 GHz, 1 to 5 GHz, anything else to both.
		final ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();
		ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM chosenType;
		ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM chosenBand;

		int wifiCheckedButton = mSegmentedWifiBand.getCheckedSegmentIndex();
		if (wifiCheckedButton == 0)
		{
			chosenBand = ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_2_4GHZ;
		}
		else if (wifiCheckedButton == 1)
		{
			chosenBand = ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_5GHZ;
		}
		else
		{
			chosenBand = ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ALL;
		}

		// disable segment control waiting for drone response
		mSegmentedWifiBand.setEnabled(false);
		mSegmentedWifiType.setEnabled(false);

		// A band change always requests automatic selection; for example tapping segment 1 sends
		// automatic, 5 GHz and the current channel.
		if (v == mSegmentedWifiBand) // segment band has been changed
		{
			chosenType = ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_AUTO;
			// The cast keeps the low 8 bits, so channel 149 is sent as byte -107.
			deviceController.userRequestedSettingsNetworkWifiType(chosenType, chosenBand, (byte) mCurrentChannel);
		} else if (v == mSegmentedWifiType) {
			// Switching to manual keeps the drone's current band and channel rather than the band
			// segment's value.
			if (checkedSegmentIndex == 0)
			{
				chosenType = ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_AUTO;
			}
			else
			{
				chosenType = ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_MANUAL;
				chosenBand = ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM.getFromValue(mCurrentBand);
			}

			deviceController.userRequestedSettingsNetworkWifiType(chosenType, chosenBand, (byte) mCurrentChannel);
		}

	}

	@Override
	public void onChannelClick(int position, int band, int channel, boolean indoorAllowed, boolean outdoorAllowed) {
		processChannelChoice(band, channel, indoorAllowed, outdoorAllowed);
	}

    private void processChannelChoice(final int band, final int channel, boolean indoorAllowed, boolean outdoorAllowed) {
        // Acts only when the type segment's index equals the manual selection type's numeric value
        // and the picked channel differs from the current one, so re-selecting the current channel
        // sends nothing.
        if (mSegmentedWifiType.getCheckedSegmentIndex() == ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_MANUAL.getValue()) {
            if (channel != mCurrentChannel) {
                // The message is built from two string resources around the current and the new
                // channel number, ending with a question mark.
                String message = getResources().getString(R.string.PI100010) + " " + mCurrentChannel + " " + getResources().getString(R.string.PI100011) + " " + channel + " ?";
                String ok = getResources().getString(R.string.PI100002);
                String cancel = getResources().getString(R.string.PI100012);

                ARAlertDialog.Builder builder = new ARAlertDialog.Builder(getActivity());
                builder.setMessage(message);
                final ARButton negativeButton = new ARButton(getActivity());
                negativeButton.setText(cancel);
                final ARButton positiveButton = new ARButton(getActivity());
                positiveButton.setText(ok);
                builder.setNegativeButton(negativeButton);
                builder.setPositiveButton(positiveButton);

                final ARAlertDialog dialog = builder.create();

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request is sent and the dialog dismissed; the current channel fields
                        // only change when the drone's selection notification arrives.
                        switchToChannel(band, channel);
                        dialog.dismiss();
                    }
                });

                // Cancelling, by the negative button or a touch outside, puts the dropdown back on
                // the current channel.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        updateSelectedChannelOnList();
                    }

                });

                dialog.setCanceledOnTouchOutside(true);

                dialog.show();
            }
        }
    }

	/**
	 * Maps the band integer to the selection band enum and requests manual selection on that
	 * channel, sent as a byte with the same cast as elsewhere.
	 */
	private void switchToChannel(int band, int channel) {

		ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM bandEnum = ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_BAND_ENUM.getFromValue(band);
		Log.v(TAG, "Sending channel selection : " + bandEnum + " c" + channel);

		if (getActivity() != null) {
			ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();
			if (deviceController != null) {
				deviceController.userRequestedSettingsNetworkWifiType(ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGS_WIFISELECTION_TYPE_MANUAL,
						bandEnum,
						(byte) channel);
			}
		}
	}

    @Override
    public void onCheckedChanged(View v, boolean isChecked) {

        // The controller is read from the activity, so this requires the page to be attached to
        // the main activity.
        final ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();
        // disable checkbox waiting for confirmation the outdoor setting has been set
        outdoorCheckbox.setEnabled(false);

        deviceController.userRequestedSettingsWifiOutdoor(isChecked);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The automatic row sends automatic country; any other row sends its code as a manual
        // country.
        if (parent == countryListBox) {

            WifiCountry country = dropdownAdapter.getItem(position);

            // call appropriate method
            String codeToSend = country.code;
            if (codeToSend.equals(AUTO_COUNTRY_CODE)) {
                userSetAutoCountry();
            }
            else {
                userSetManualCountry(codeToSend);
            }
        }
        else if (parent == manualChannelListBox) {
            // Dropdown picks use the same confirmation as channel taps, which ignores the current
            // channel, so a programmatic selection from updateSelectedChannelOnList sends nothing.
            ChannelInfo info = manChannelsAdapter.getItem(position);
            processChannelChoice(info.band, info.channel, info.indoorAllowed, info.outdoorAllowed);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Country adapter whose automatic row can show a custom text; the custom text applies to every
     * row only while forceCustomText is set.
     */
    private static class LocalCountryAdapter extends ARArrayAdapter<WifiCountry> {

        /**
         * Same code as the page's own automatic code, repeated because this nested class is
         * static.
         */
        private static final String AUTO_COUNTRY_CODE = "AUTO";

	    private boolean forceCustomText;
	    private String autoCountryText;

	    public LocalCountryAdapter(Context context, int resource, List<WifiCountry> objects) {
		    super(context, resource, objects);
	    }

	    /**
	     * Stores the text and redraws; once set it stays set, so the automatic row keeps showing
	     * it after leaving automatic mode.
	     */
	    public void setAutomaticCountryText(String text)
	    {
		    autoCountryText = text;
		    this.notifyDataSetChanged();
	    }

	    public void setForceCustomText(boolean force)
	    {
		    // Redraws only when the flag actually changes.
		    if (forceCustomText != force)
		    {
			    forceCustomText = force;
			    this.notifyDataSetChanged();
		    }
	    }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
		    View v = super.getView(position, convertView, parent);
	        ARLabel label = (ARLabel)v;

		    String shownString = label.getText().toString();

		    // Without a custom text every row shows its own label; the shown text is always
		    // upper-cased.
		    if (autoCountryText != null) // in automatic country mode
		    {
			    WifiCountry country = getItem(position);
			    if (forceCustomText || (country.code != null && country.code.equals(AUTO_COUNTRY_CODE))) {
				    shownString = autoCountryText;
			    }
		    }
		    label.setText(shownString.toUpperCase());
		    return v;
        }

	    @Override
	    public View getDropDownView(int position, View convertView, ViewGroup parent) {
		    // Rows in the open list use all caps rather than upper-casing the text itself.
		    View v = super.getDropDownView(position, convertView, parent);
		    ARLabel label = (ARLabel)v;
		    label.setAllCaps(true);
		    return v;
	    }
    }

	/**
	 * Channel adapter backed by the page's filtered channel list; the closed view and the open
	 * list show the same text.
	 */
	private static class LocalChannelAdapter extends ARArrayAdapter<ChannelInfo> {
		public LocalChannelAdapter(Context context, int resource, List<ChannelInfo> objects) {
			super(context, resource, objects);
		}

        /**
         * Band 0 is labelled 2.4GHz and any other band 5GHz; band 1, channel 36 gives "Ch 36
         * (5GHz)".
         */
        private String getStringForPos (int position) {
            ChannelInfo info = getItem(position);
            return "Ch " + info.channel + " (" + (info.band == 0 ? "2.4GHz" : "5GHz") + ")";
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            ARLabel label = (ARLabel)v;

            String shownString = getStringForPos(position);

            label.setText(shownString);
            return v;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = super.getDropDownView(position, convertView, parent);
            ARLabel label = (ARLabel)v;

            String shownString = getStringForPos(position);

            label.setText(shownString);
            return v;
		}
	}
}
