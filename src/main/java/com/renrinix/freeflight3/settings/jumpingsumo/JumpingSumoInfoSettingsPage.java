/*
 * Shows a version page for the app, the connected product and its GPS, each as a row with a
 * software and a hardware value plus an icon. onCreateView builds parallel lists of titles, value
 * labels and icons, indexed by the application, product and GPS constants, and starts every value
 * at "-". setupInterface fills the row titles and the app version from the package manager.
 * onNotificationDictionaryChanged fills the product and GPS rows from the device controller's
 * stored notification dictionary, first with a null dictionary and then on each local broadcast.
 * The receiver is created and registered in onCreateView and unregistered in onDestroy.
 */
package com.renrinix.freeflight3.settings.jumpingsumo;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARColorSet;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FirmwareVersionChecker;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.ThemeUtils;

import java.util.ArrayList;

/**
 * Acts as the delegate for the notification receiver and as a page of the settings view pager.
 */
public class JumpingSumoInfoSettingsPage extends	ARFragment implements NotificationDictionaryReceiverDelegate, ARSettingsPageInterface {

	private static final String TAG = JumpingSumoInfoSettingsPage.class.getSimpleName();
	
	/**
	 * Null until the first onCreateView; after that it holds the receiver currently registered
	 * with LocalBroadcastManager, and each new view replaces it.
	 */
	private NotificationDictionaryReceiver notificationDictionaryReceiver;
	
	// Label for title
	private ARLabel softwareTitleLabel;
	private ARLabel hardwareTitleLabel;
	
	// Label container for title
	ArrayList<ARLabel> titleArray;
	
	// label for current value
	ArrayList<ARLabel> softwareVersionArray;
	/**
	 * One icon per row, in the same application, product, GPS order as softwareVersionArray, so
	 * one index addresses a label and its icon together.
	 */
	ArrayList<ARImageView> softwareImageViewArray;
	
	/**
	 * Same row order as the software lists; the hardware application entry is never filled by this
	 * page and keeps "-".
	 */
	ArrayList<ARLabel> hardwareVersionArray;
	ArrayList<ARImageView> hardwareImageViewArray;

	//
	// JUMPING SUMO SETTINGS
	//
    private static final int JUMPING_SUMO_INFOS_SETTINGS_APPLICATION = 0;
    /**
     * Row indices into every list; they match the order in which onCreateView adds views (app,
     * product, GPS), so reordering those adds would put values in the wrong rows.
     */
    private static final int JUMPING_SUMO_INFOS_SETTINGS_PRODUCT = 1;
    private static final int JUMPING_SUMO_INFOS_SETTINGS_GPS = 2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment returns the view and the container attaches
		// it.
		View view = inflater.inflate(R.layout.jumpingsumoinfosettingspage, container, false);
		
		view.setBackgroundColor(Color.TRANSPARENT);
		
		ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();
		
		softwareTitleLabel = (ARLabel) view.findViewById(R.id.jsis_softversiontitle);
		hardwareTitleLabel = (ARLabel) view.findViewById(R.id.jsis_hardversiontitle);
		
		ARLabel jsis_titlearrayapp = (ARLabel) view.findViewById(R.id.jsis_titlearrayapp);
		ARLabel jsis_titlearrayproduct = (ARLabel) view.findViewById(R.id.jsis_titlearrayproduct);
		ARLabel jsis_titlearraygps = (ARLabel) view.findViewById(R.id.jsis_titlearraygps);
		
		titleArray = new ArrayList<ARLabel>();
		titleArray.add(jsis_titlearrayapp);
		titleArray.add(jsis_titlearrayproduct);
		titleArray.add(jsis_titlearraygps);
		
		ARLabel jsis_softversionapp = (ARLabel) view.findViewById(R.id.jsis_softversionapp);
		ARLabel jsis_softversionproduct = (ARLabel) view.findViewById(R.id.jsis_softversionproduct);
		ARLabel jsis_softversiongps = (ARLabel) view.findViewById(R.id.jsis_softversiongps);
		
		softwareVersionArray = new ArrayList<ARLabel>();
		softwareVersionArray.add(jsis_softversionapp);
		softwareVersionArray.add(jsis_softversionproduct);
		softwareVersionArray.add(jsis_softversiongps);
		
		ARImageView jsis_softversionappimage = (ARImageView) view.findViewById(R.id.jsis_softversionappimage);
		ARImageView jsis_softversionproductimage = (ARImageView) view.findViewById(R.id.jsis_softversionproductimage);
		ARImageView jsis_softversiongpsimage = (ARImageView) view.findViewById(R.id.jsis_softversiongpsimage);
		
		softwareImageViewArray = new ArrayList<ARImageView>();
		softwareImageViewArray.add(jsis_softversionappimage);
		softwareImageViewArray.add(jsis_softversionproductimage);
		softwareImageViewArray.add(jsis_softversiongpsimage);
		
		ARLabel jsis_hardversionapp = (ARLabel) view.findViewById(R.id.jsis_hardversionapp);
		ARLabel jsis_hardversionproduct = (ARLabel) view.findViewById(R.id.jsis_hardversionproduct);
		ARLabel jsis_hardversiongps = (ARLabel) view.findViewById(R.id.jsis_hardversiongps);
		
		hardwareVersionArray = new ArrayList<ARLabel>();
		hardwareVersionArray.add(jsis_hardversionapp);
		hardwareVersionArray.add(jsis_hardversionproduct);
		hardwareVersionArray.add(jsis_hardversiongps);
		
		ARImageView jsis_hardversionappimage = (ARImageView) view.findViewById(R.id.jsis_hardversionappimage);
		ARImageView jsis_hardversionproductimage = (ARImageView) view.findViewById(R.id.jsis_hardversionproductimage);
		ARImageView jsis_hardversiongpsimage = (ARImageView) view.findViewById(R.id.jsis_hardversiongpsimage);
		
		hardwareImageViewArray = new ArrayList<ARImageView>();
		hardwareImageViewArray.add(jsis_hardversionappimage);
		hardwareImageViewArray.add(jsis_hardversionproductimage);
		hardwareImageViewArray.add(jsis_hardversiongpsimage);
		
		// The settings theme is applied to the whole tree first; the loops below then give the
		// value labels and icons the info theme, so this call must come before them or it would
		// overwrite that theme.
		ARTheme.recursivelyApplyARTheme(view,theme,ThemeUtils.getSettingsThemeApplicator(),customTheme);
		
		FontUtils.applyFont(getActivity(),view);
		
		// Each value starts as a disabled "-"; a row is enabled only when a real version is
		// written into it.
		for(ARLabel label : softwareVersionArray) {
			label.setTextAndRefresh("-");
			label.setEnabled(false);
			label.setARTheme(ApplicationTheme.getPilotingSettingsInfoTheme());
		}
		
		for(ARImageView imageView : softwareImageViewArray) {
			imageView.setEnabled(false);
			imageView.setARTheme(ApplicationTheme.getPilotingSettingsInfoTheme());
			imageView.setImageResource(R.drawable.common_icn_settings_version);
		}
		
		for(ARLabel label : hardwareVersionArray) {
			label.setTextAndRefresh("-");
			label.setEnabled(false);
			label.setARTheme(ApplicationTheme.getPilotingSettingsInfoTheme());
		}
		
		for(ARImageView imageView : hardwareImageViewArray) {
			imageView.setEnabled(false);
			imageView.setARTheme(ApplicationTheme.getPilotingSettingsInfoTheme());
			imageView.setImageResource(R.drawable.common_icn_settings_version);
		}
		
		// Must run after the lists are built, since setupInterface indexes into titleArray and the
		// software lists.
		setupInterface();
		loadLocalSettings();
		
		// A null dictionary makes both branches of the handler run, so versions already held by
		// the controller are shown right away instead of waiting for the next broadcast.
		onNotificationDictionaryChanged(null);
		
		// If the view is created again while the fragment lives, the previous receiver is still
		// registered; unregistering it here before it is replaced keeps only one receiver
		// registered.
		if (null != notificationDictionaryReceiver) {
			unregisterReceivers();
		}
		initBroadcastReceivers();
		registerReceivers();
		
		return view;
	
	}
	
	@Override
	public boolean settingsViewPagerShouldDisplayResetButton() {
		return true;
	}
	
	private void setupInterface() {
		// Section titles are shown in upper case.
		softwareTitleLabel.setTextAndRefresh(getResources().getString(R.string.PI005003).toUpperCase());
		softwareTitleLabel.setARTheme(ApplicationTheme.settingsLabelTheme());
		hardwareTitleLabel.setTextAndRefresh(getResources().getString(R.string.PI005002).toUpperCase());
		hardwareTitleLabel.setARTheme(ApplicationTheme.settingsLabelTheme());
		
		String appName = getResources().getString(R.string.app_name);
		// getCurrentService may return null when no device is selected; the product title then
		// stays the empty string.
		ARDiscoveryDeviceService device = ((MainARActivity) getARActivity()).getMainNavigationController().getCurrentService();
		String productName = "";
		if (null != device)
		{
			// The numeric product ID is mapped to the product enum and then to its display name.
			productName = ARDiscoveryService.getProductName(ARDiscoveryService.getProductFromProductID(device.getProductID()));
		}
		titleArray.get(0).setTextAndRefresh(appName.toUpperCase());
		titleArray.get(1).setTextAndRefresh(productName.toUpperCase());
		titleArray.get(2).setTextAndRefresh(getResources().getString(R.string.PI005004).toUpperCase());
		
		// softwareVersionArray
		String versionName = "-";
		// versionName stays "-" if the package lookup throws; the exception is only printed.
		Context context = ((MainARActivity)getARActivity()).getApplicationContext();
		try 
		{
		    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
		    versionName = info.versionName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
		    e.printStackTrace();
		}
		// Only the application row is enabled here; the product and GPS rows wait for controller
		// data.
		softwareVersionArray.get(JUMPING_SUMO_INFOS_SETTINGS_APPLICATION).setTextAndRefresh(versionName);
		softwareVersionArray.get(JUMPING_SUMO_INFOS_SETTINGS_APPLICATION).setEnabled(true);
		softwareImageViewArray.get(JUMPING_SUMO_INFOS_SETTINGS_APPLICATION).setEnabled(true);
	}
	
	@Override
	public void onDestroy() {
		
		// Must match registerReceivers; each view creation replaces the previous receiver, and
		// the last one stays registered until the fragment is destroyed.
		unregisterReceivers();
		
		super.onDestroy();
		
	}
	
	private void initBroadcastReceivers() {
		// Passes this fragment to the receiver as its delegate.
		notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
	}
	
	private void registerReceivers() {
		
		// Uses the application context both when registering and when unregistering, so both calls
		// reach the same LocalBroadcastManager instance.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());

		// Only local broadcasts with this action reach the receiver.
		lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));

	}
	
	private void unregisterReceivers(){
		
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
		
		lbm.unregisterReceiver(notificationDictionaryReceiver);

	}
	
	private void loadLocalSettings() {
		
	}
		
	@Override
	public void onNotificationDictionaryChanged(Bundle dictionary) {
		
		// getActivity is null once the fragment is detached; in that case the notification is
		// ignored.
		final Activity activity = (Activity) getActivity();
		
		if (null != activity)
		{
			// DeviceControllerSettingsStateProductVersionChangedNotification
			if ((null == dictionary || dictionary.containsKey("DeviceControllerSettingsStateProductVersionChangedNotification"))) {
				
				// The cast assumes the activity's controller is a JumpingSumoDeviceController.
				// With no controller, data stays null and the row keeps "-".
				JumpingSumoDeviceController jumpingSumoDeviceController =  ((JumpingSumoDeviceController)((MainARActivity) activity).getDeviceController());
				Bundle data = null;
				
				if(null != jumpingSumoDeviceController) {
					// Values come from the controller's own stored dictionary, not from the
					// broadcast bundle, so the initial call with null still finds the last known
					// versions.
					data = jumpingSumoDeviceController.getNotificationDictionary().getBundle("DeviceControllerSettingsStateProductVersionChangedNotification");
				}
				
				if (data != null)
				{
					// Bundle.getString returns null when a key is absent, and that null is passed
					// to the label unchanged.
					final String productSoftwareVersion = data.getString("DeviceControllerSettingsStateProductVersionChangedNotificationSoftwareKey");
					final String productHardwareVersion = data.getString("DeviceControllerSettingsStateProductVersionChangedNotificationHardwareKey");
					
					// runOnUiThread runs the block at once on the UI thread or posts it there from
					// any other thread, so these view changes always happen on the UI thread.
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
						
							// Software version
							softwareVersionArray.get(JUMPING_SUMO_INFOS_SETTINGS_PRODUCT).setTextAndRefresh(productSoftwareVersion);
							
							softwareVersionArray.get(JUMPING_SUMO_INFOS_SETTINGS_PRODUCT).setEnabled(true);
							softwareImageViewArray.get(JUMPING_SUMO_INFOS_SETTINGS_PRODUCT).setEnabled(true);
							
							// if update for product needed
							if(FirmwareVersionChecker.shouldUpdateProduct(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS, productSoftwareVersion)) {
								
								int red = getResources().getColor(R.color.ar_red);
								
								ARTheme theme = ApplicationTheme.getPilotingSettingsInfoTheme();
								// The info theme is given a new normal colour set built from red,
								// transparent and red before it is applied to the label and icon.
								theme.setColorSetNormal(new ARColorSet(red, Color.TRANSPARENT, red));
								
								softwareVersionArray.get(JUMPING_SUMO_INFOS_SETTINGS_PRODUCT).setARTheme(theme);
								softwareImageViewArray.get(JUMPING_SUMO_INFOS_SETTINGS_PRODUCT).setARTheme(theme);
								
							} else {
								
								// Applying the plain info theme again clears a red state left by
								// an earlier notification once the version no longer needs an
								// update.
								softwareVersionArray.get(JUMPING_SUMO_INFOS_SETTINGS_PRODUCT).setARTheme(ApplicationTheme.getPilotingSettingsInfoTheme());
								softwareImageViewArray.get(JUMPING_SUMO_INFOS_SETTINGS_PRODUCT).setARTheme(ApplicationTheme.getPilotingSettingsInfoTheme());
							
							}
							
							// Hardware version
							hardwareVersionArray.get(JUMPING_SUMO_INFOS_SETTINGS_PRODUCT).setTextAndRefresh(productHardwareVersion);
							hardwareVersionArray.get(JUMPING_SUMO_INFOS_SETTINGS_PRODUCT).setEnabled(true);
							hardwareImageViewArray.get(JUMPING_SUMO_INFOS_SETTINGS_PRODUCT).setEnabled(true);
							
						}
					});
				}
			}
			
			// JumpingSumoDeviceControllerSettingsStateProductGPSVersionChangedNotification
			if ((null == dictionary || dictionary.containsKey("JumpingSumoDeviceControllerSettingsStateProductGPSVersionChangedNotification"))) {
				
				// Same lookup as the product branch, but under the GPS key; a null dictionary or
				// that key in the broadcast triggers it.
				JumpingSumoDeviceController jumpingSumoDeviceController =  ((JumpingSumoDeviceController)((MainARActivity) activity).getDeviceController());
				Bundle data = null;
				
				if(null != jumpingSumoDeviceController) {
					data = jumpingSumoDeviceController.getNotificationDictionary().getBundle("JumpingSumoDeviceControllerSettingsStateProductGPSVersionChangedNotification");
				}
							
				if (data != null)
				{
					final String productSoftwareGpsVersion = data.getString("JumpingSumoDeviceControllerSettingsStateProductGPSVersionChangedNotificationSoftwareKey");
					final String productHardwareGpsVersion = data.getString("JumpingSumoDeviceControllerSettingsStateProductGPSVersionChangedNotificationHardwareKey");
					
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
						
							// Hardware version
							hardwareVersionArray.get(JUMPING_SUMO_INFOS_SETTINGS_GPS).setTextAndRefresh(productHardwareGpsVersion);
							hardwareVersionArray.get(JUMPING_SUMO_INFOS_SETTINGS_GPS).setEnabled(true);
							hardwareImageViewArray.get(JUMPING_SUMO_INFOS_SETTINGS_GPS).setEnabled(true);
							
							// Software version
							softwareVersionArray.get(JUMPING_SUMO_INFOS_SETTINGS_GPS).setTextAndRefresh(productSoftwareGpsVersion);
							softwareVersionArray.get(JUMPING_SUMO_INFOS_SETTINGS_GPS).setEnabled(true);
							softwareImageViewArray.get(JUMPING_SUMO_INFOS_SETTINGS_GPS).setEnabled(true);
						}
					});
				}	
			}
		}
	}
}
