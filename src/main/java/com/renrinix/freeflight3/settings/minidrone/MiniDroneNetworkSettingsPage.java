/*
 * Shows the product name in an editable field and sends edits to the minidrone. The label and
 * field start disabled. onNotificationDictionaryChanged reads the name from the device
 * controller's notification dictionary and enables them on the UI thread. When the user presses
 * the keyboard's done action with non-empty text, the name goes to
 * MiniDroneDeviceController.userRequestedSettingsProductName. The dictionary receiver is
 * registered at the end of onCreateView and unregistered in onDestroyView.
 */
package com.renrinix.freeflight3.settings.minidrone;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrinix.arsdk.argraphics.AREditText;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.MiniDroneDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.graphics.EditTextUtils;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.ThemeUtils;

public class MiniDroneNetworkSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate, ARSettingsPageInterface
{
	private final static String TAG = MiniDroneNetworkSettingsPage.class.getSimpleName();

	private ARLabel  productNameLabel;
	private AREditText productNameTextField;
	private NotificationDictionaryReceiver notificationDictionaryReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.minidronenetworksettingspage, container, false);
		view.setBackgroundColor(Color.TRANSPARENT);
		ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();

		productNameLabel = (ARLabel) view.findViewById(R.id.mdns_productnamelabel);
		productNameTextField = (AREditText) view.findViewById(R.id.mdns_productnametextfield);
		// Kept disabled until a product name has been read from the controller, so the user cannot
		// edit before a value exists.
		productNameTextField.setEnabled(false);

		productNameLabel.setText(getResources().getString(R.string.PI003001).toUpperCase());

		productNameLabel.setEnabled(false);

		// A first theme pass with the settings theme; a second pass with the piloting theme,
		// applicator and customTheme runs at the end of onCreateView.
		ARTheme.recursivelyApplyARTheme(view, ApplicationTheme.settingsTheme());
		productNameLabel.setARTheme(ApplicationTheme.settingsLabelTheme());

		productNameTextField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				String newdeviceName = v.getText().toString();
				// Only the done action sends the name; any other editor action falls through and
				// returns false.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					// Empty text is never sent; equalsIgnoreCase("") is true only for the empty
					// string.
					if (!newdeviceName.equalsIgnoreCase(""))
					{
						Log.i(TAG,"sending new product name :"+newdeviceName+", length="+newdeviceName.length());

						MainARActivity mainActivity = (MainARActivity)getActivity();
						// The cast assumes the current device controller is a
						// MiniDroneDeviceController.
						MiniDroneDeviceController deviceController = (MiniDroneDeviceController) mainActivity.getDeviceController();
						deviceController.userRequestedSettingsProductName(newdeviceName);

						EditTextUtils.hideTextSelectionMarkers(productNameTextField);
					}
				}
				// Returning false leaves the action unconsumed, so the editor's default handling
				// for it still runs.
				return false;
			}
		});

		loadLocalSettings();
		// Reads the current name right away; the receiver registered next then follows later
		// changes.
		onNotificationDictionaryChanged(null);
		initBroadcastReceivers();
		registerReceivers();

		ARTheme.recursivelyApplyARTheme(view,theme,ThemeUtils.getSettingsThemeApplicator(),customTheme);
		FontUtils.applyFont(getActivity(), view);

		return view;
	}

	@Override
	public boolean settingsViewPagerShouldDisplayResetButton()
	{
		// This page asks the settings pager not to show a reset button.
		return false;
	}

	@Override
	public void onDestroyView()
	{
		unregisterReceivers();
		super.onDestroyView();
	}

	private void initBroadcastReceivers()
	{
		notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
	}

	private void registerReceivers()
	{
		LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
		localBroadcastMgr.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
	}

	private void unregisterReceivers()
	{
		LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
		localBroadcastMgr.unregisterReceiver(notificationDictionaryReceiver);
	}

	private void loadLocalSettings()
	{
	}

	@Override
	public void onNotificationDictionaryChanged(Bundle dictionary)
	{
		Activity activity = getActivity();
		MainARActivity mainActivity = (MainARActivity)activity;
		if(dictionary == null)
		{
			Log.d(TAG, "get product name for first time");
		}
		// Needs an attached activity; a null dictionary forces a read, otherwise only changes
		// containing the product-name key are handled.
		if ((activity != null) && ((dictionary == null) || (dictionary.containsKey("DeviceControllerSettingsStateProductNameChangedNotification"))))
		{
			MiniDroneDeviceController deviceController = (MiniDroneDeviceController) mainActivity.getDeviceController();
			Bundle settingsDictionary = null;

			if(deviceController != null)
			{
				// The name comes from the controller's stored dictionary, not from the passed
				// bundle.
				settingsDictionary = deviceController.getNotificationDictionary().getBundle("DeviceControllerSettingsStateProductNameChangedNotification");
			}
			else
				Log.d(TAG, "deviceController is null");
			if (settingsDictionary != null)
			{
				final String productName = settingsDictionary.getString("DeviceControllerSettingsStateProductNameChangedNotificationNameKey");

				Log.d(TAG, "get product Name : "+productName);

				// The field and label are updated through runOnUiThread so the view changes happen
				// on the UI thread.
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Log.d(TAG, "set product Name : "+productName);

						productNameTextField.setText(productName);
						// Enabling here is what first lets the user edit the name, once a value
						// has arrived.
						productNameTextField.setEnabled(true);
						productNameLabel.setEnabled(true);

					}
				});
			}
			else
				Log.d(TAG, "notificationBundle is null");
		}
	}
}
