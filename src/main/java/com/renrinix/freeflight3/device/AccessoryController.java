/*
 * Tracks which accessory a connected device reports as fitted, and drives a dialog for setting it
 * up. Device notification bundles arrive through onAccessoryStateAccessoryConfigChanged and
 * onAccessoryStateSupportedAccessoriesListChanged, which record the current accessory and the
 * supported list, save the type to private shared preferences, and open or dismiss a dialog
 * fragment kept on the activity's back stack under ACCESSORY_DIALOG_TAG. Lookup methods map
 * accessory enum values to icon and string resources. For devices that support exactly two
 * accessories, switchAccessory toggles between them by sending a config request through the
 * activity's device controller, with the supported list read from the cached bundle or from the
 * controller's notification dictionary.
 */
package com.renrinix.freeflight3.device;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_ERROR_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.arsal.ARSALPrint;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.controller.devicecontrollers.MiniDroneDeviceController;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;

import java.lang.ref.WeakReference;

public class AccessoryController {
	/**
	 * Used both as the back stack entry name and as the fragment tag:
	 * showAccessoryConfigurationPopUp compares the top back stack entry's name with it, and
	 * closeConfigurationDialog finds the fragment by it.
	 */
	public static final String ACCESSORY_DIALOG_TAG = "ACCESSORY_DIALOG_TAG";
	public static final String ACCESSORY_ACCESSORY_TYPE_KEY = "ACCESSORY_ACCESSORY_TYPE_KEY";
	/**
	 * Name of the private preferences file where the last reported accessory type is saved under
	 * ACCESSORY_ACCESSORY_TYPE_KEY.
	 */
	public static final String ACCESSORY_SHARED_PREFERENCES_KEY = "ACCESSORY_SHARED_PREFERENCES_KEY";
	private final MainARActivity activity;
	private SharedPreferences preferences;
	private final ARTheme dialogAccessoryTheme;
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Supported-accessories bundle whose values are nested Bundles, each holding an accessory int;
	 * set by onAccessoryStateSupportedAccessoriesListChanged, or filled from the controller's
	 * notification dictionary by getOnlyAccessoryAccepted and switchAccessory when still null.
	 */
	private Bundle listOfAccessories;
	/**
	 * Raw value of the last config-changed notification; starts at MAX before any notification,
	 * and hasAccessory treats MAX like a fitted accessory because it is not NO_ACCESSORY.
	 */
	private int currentAccessory = ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_MAX.getValue();
	/**
	 * Weak reference, so this controller does not keep the fragment reachable; it can be cleared
	 * at any time, which is why closeConfigurationDialog falls back to a lookup by tag.
	 */
	private WeakReference<AccessoryDialogFragment> mDialog;
	
	/**
	 * Opens the preferences file and builds a theme: normal state draws black text and foreground
	 * on white, highlighted state keeps black text but swaps to a white foreground on black.
	 */
	public AccessoryController(MainARActivity activity) {
		this.activity = activity;
		preferences = activity.getSharedPreferences(ACCESSORY_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		
		dialogAccessoryTheme = new ARTheme();
		
		dialogAccessoryTheme.getColorSetNormal().setTextColor(Color.BLACK);
		dialogAccessoryTheme.getColorSetHighlighted().setTextColor(Color.BLACK);

		dialogAccessoryTheme.getColorSetNormal().setBackgroundColor(Color.WHITE);
		dialogAccessoryTheme.getColorSetHighlighted().setBackgroundColor(Color.BLACK);

		dialogAccessoryTheme.getColorSetNormal().setForegroundColor(Color.BLACK);
		dialogAccessoryTheme.getColorSetHighlighted().setForegroundColor(Color.WHITE);
	}
	
	/**
	 * Handle a accessory state change
	 * @param arguments update arguments
	 * @param displayConfigPopup true to save the accessory type and display the popup if the accessory is unconfigured, false otherwise
	 * @return the current accessory
	 */
	public ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM onAccessoryStateAccessoryConfigChanged(Bundle arguments, boolean displayConfigPopup) {
		// A missing key gives MAX, which reaches the MAX case below and changes no dialog state.
		int accessoryTypeInt = arguments.getInt("DeviceControllerAccessoryStateAccessoryConfigChangedNotificationNewAccessoryKey", ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_MAX.getValue());
		arguments.getInt("DeviceControllerAccessoryStateAccessoryConfigChangedNotificationErrorKey", ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_ERROR_ENUM.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_ERROR_MAX.getValue());
		// The type is saved only when displayConfigPopup is true; commit writes synchronously
		// before the dialog logic runs.
		if(displayConfigPopup) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(ACCESSORY_ACCESSORY_TYPE_KEY, accessoryTypeInt);
			editor.commit();
		}
		
		ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM accessoryType = ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.getFromValue(accessoryTypeInt);
		// Stored before the switch, so hasAccessory sees the new value even if the dialog calls
		// below throw.
		currentAccessory = accessoryTypeInt;

		switch(accessoryType) {
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_HULL:
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_HYDROFOIL:
		// Any configured state, including an explicit NO_ACCESSORY, dismisses an open dialog
		// whether or not displayConfigPopup is set.
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_NO_ACCESSORY: {
			// a configured accessory state dismisses the dialog
			closeConfigurationDialog();
		}
		break;
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_STD_WHEELS:
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_TRUCK_WHEELS: {
			// a configured accessory state dismisses the dialog
			closeConfigurationDialog();
		}
		break;
		// Only the unconfigured state opens the dialog, and only when displayConfigPopup is true,
		// in non-accept mode.
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_UNCONFIGURED:
			if(displayConfigPopup) {
				showAccessoryConfigurationPopUp(false);
			}
			break;
			
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_MAX:
			break;
		}
		
		return ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.getFromValue(accessoryTypeInt);
	}
	
	/**
	 * Shows the dialog unless it already sits on top of the back stack. In either case mDialog is
	 * pointed at the live fragment, so closeConfigurationDialog and isAccessoryPopupShown work on
	 * it. The accept flag only takes effect when a new dialog is created; an existing one keeps
	 * its mode.
	 */
	public void showAccessoryConfigurationPopUp(boolean accept) {
		FragmentManager fm = activity.getFragmentManager();
		// Example: with an empty back stack the first test is true and a new dialog is shown; with
		// two entries whose top is named ACCESSORY_DIALOG_TAG both tests are false and the else
		// branch reuses the fragment, so no duplicate dialog stacks up.
		if(!(fm.getBackStackEntryCount() > 0) || !fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1).getName().equals(ACCESSORY_DIALOG_TAG)) {
			AccessoryDialogFragment dialog = AccessoryDialogFragment.newDialog(accept);
			// The transaction is added to the back stack under the tag before show commits it,
			// which is what the top-of-stack check above relies on.
			FragmentTransaction ft = fm.beginTransaction().addToBackStack(ACCESSORY_DIALOG_TAG);
			mDialog = new WeakReference<AccessoryDialogFragment>(dialog);
			dialog.show(ft, ACCESSORY_DIALOG_TAG);
		}
		else {
			Log.v(TAG, "Accessory dialog alreday displayed");
			AccessoryDialogFragment dialog = (AccessoryDialogFragment) fm.findFragmentByTag(ACCESSORY_DIALOG_TAG);
			mDialog = new WeakReference<AccessoryDialogFragment>(dialog);
		}
	}
	
	/**
	 * Prefers the weakly held fragment and falls back to a lookup by tag when the reference was
	 * never set or has been cleared. It dismisses only an added fragment, so calling it with no
	 * dialog on screen does nothing.
	 */
	public void closeConfigurationDialog() {
		AccessoryDialogFragment dialog = null;
		if(mDialog == null || mDialog.get() == null) {
			FragmentManager fm = activity.getFragmentManager();
			if(fm != null) {
				dialog = (AccessoryDialogFragment) fm.findFragmentByTag(ACCESSORY_DIALOG_TAG);
			}
		}
		else {
			dialog = mDialog.get();
		}
		
		if((dialog != null) && dialog.isAdded()) {
			dialog.dismiss();
		}		
	}
	
	/**
	 * Counts the keys of the supported-accessories notification bundle, giving 0 when there is no
	 * device controller or no such notification yet; switchAccessory acts only when this is
	 * exactly 2.
	 */
	public int getNumberOfAccessoriesSupported() {
		int ret = 0;
		DeviceController deviceController = activity.getDeviceController();
		if(deviceController != null) {
			Bundle supportedAccessories = deviceController.getNotificationDictionary().getBundle("DeviceControllerAccessoryStateSupportedAccessoriesListChangedNotification");
			if(supportedAccessories != null) {
				ret = supportedAccessories.keySet().size();
			}
		}
		return ret;
	}
	
	/**
	 * Returns the generic no-accessory icon for UNCONFIGURED and MAX. An explicit NO_ACCESSORY
	 * state gets its own drawable instead.
	 */
	public int getAccessoryIconId(ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM accessoryType) {
		int res = R.drawable.common_icn_accessory_no_accessory;

		switch(accessoryType) {
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_HULL:
			res = R.drawable.common_icn_accessory_hull;
			break;
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_HYDROFOIL:
			res = R.drawable.common_icn_accessory_hydrofoil;
			break;
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_NO_ACCESSORY:
			res = R.drawable.common_icn_accessory_rollingspider_no_accessory;
			break;
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_STD_WHEELS:
			res = R.drawable.common_icn_accessory_std_wheels;
			break;
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_TRUCK_WHEELS:
			res = R.drawable.common_icn_accessory_truck_wheels;
			break;
			
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_UNCONFIGURED:
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_MAX:
			break;
		}
		
		return res;
	}
	
	/**
	 * True while the referenced fragment is still reachable and not hidden. It returns false when
	 * no dialog was ever shown through showAccessoryConfigurationPopUp.
	 */
	public boolean isAccessoryPopupShown() {
		return (mDialog != null && mDialog.get() != null && !mDialog.get().isHidden());
	}
	
	/**
	 * Translates a supported-list value into the matching config-command value for
	 * userRequestSendAccessoryConfig; any other value, including MAX, becomes the UNKNOWN enum
	 * value.
	 */
	private ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM getAccessoryEnum(ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_ENUM supportedAccessory) {
		ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM res;
		
		switch (supportedAccessory) {
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_HULL:
			res = ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_HULL;
			break;
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_HYDROFOIL:
			res = ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_HYDROFOIL;
			break;
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_NO_ACCESSORY:
			res = ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_NO_ACCESSORY;
			break;
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_STD_WHEELS:
			res = ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_STD_WHEELS;
			break;
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_TRUCK_WHEELS:
			res = ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_TRUCK_WHEELS;
			break;
		default:
			res = ARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_ENUM.eARCOMMANDS_COMMON_ACCESSORY_CONFIG_ACCESSORY_UNKNOWN_ENUM_VALUE;
			break;
		
		}
			
		return res;
	}
	
	/**
	 * Handle a accessory state supported accessories list change
	 * @param arguments update arguments
	 */
	public void onAccessoryStateSupportedAccessoriesListChanged(Bundle arguments) {
		// get the parameters of newly supported accessory
		listOfAccessories = arguments.getBundle("DeviceControllerAccessoryStateSupportedAccessoriesListChangedNotificationAccessoryKey");
	}
	
	/**
	 * Resolves a display name for a config-changed value. UNCONFIGURED and MAX keep the default
	 * PI190006 string, and both wheel types share PI180003.
	 */
	public String getAccessoryName(ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM supportedAccessory){
		String res;
		Resources resources = activity.getResources();
		res = resources.getString(R.string.PI190006);
		
		switch (supportedAccessory) {
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_HULL:
			res = resources.getString(R.string.PI180001);
			break;
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_HYDROFOIL:
			res = resources.getString(R.string.PI180002);
			break;
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_NO_ACCESSORY:
			res = resources.getString(R.string.PI180000);
			break;
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_STD_WHEELS:
			res = resources.getString(R.string.PI180003);
			break;
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_TRUCK_WHEELS:
			res = resources.getString(R.string.PI180003);
			break;
			
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_UNCONFIGURED:
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_MAX:
			break;
		}
		return res;
	}
	
	/**
	 * Same mapping for supported-list values; a value without a case keeps the default PI190006
	 * string.
	 */
	public String getAccessoryName(ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_ENUM supportedAccessory){
		String res;
		Resources resources = activity.getResources();
		res = resources.getString(R.string.PI190006);
		
		switch(supportedAccessory){
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_HULL:
			res = resources.getString(R.string.PI180001);
			break;
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_HYDROFOIL:
			res = resources.getString(R.string.PI180002);
			break;
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_NO_ACCESSORY:
			res = resources.getString(R.string.PI180000);
			break;
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_STD_WHEELS:
			res = resources.getString(R.string.PI180003);
			break;
		case ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_TRUCK_WHEELS:
			res = resources.getString(R.string.PI180003);
			break;
		}

		return res;
	}

	/**
	 * Returns the supported accessory other than NO_ACCESSORY when the list has exactly two
	 * entries, and null for any other size or when no list is available. Example: entries
	 * {NO_ACCESSORY, HULL} give HULL. If neither entry is NO_ACCESSORY, the one seen later in
	 * key-set iteration order wins.
	 */
	public ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_ENUM getOnlyAccessoryAccepted(){
		ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_ENUM res = null;
		
		if (null == listOfAccessories) {
			listOfAccessories = getSupportedAccessories();
		}
		
		Log.d(TAG, "listOfAccessories = " + (listOfAccessories == null ? "null" : listOfAccessories));

		if (null != listOfAccessories && 2 == listOfAccessories.keySet().size()) {
			for (String key : listOfAccessories.keySet()) {
				// Each value is read as a nested Bundle whose accessory key holds the enum's int
				// value.
				Bundle bundle = (Bundle) listOfAccessories.get(key);
				int accessoryInt = bundle.getInt("DeviceControllerAccessoryStateSupportedAccessoriesListChangedNotificationAccessoryKey");
				ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_ENUM accessory = ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_ENUM.getFromValue(accessoryInt);

				// Compares by toString rather than by reference, matching how switchAccessory
				// tests the same condition.
				if (!accessory.toString().equals(ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_NO_ACCESSORY.toString())) {
					res = accessory;
				}
			}
		}
		else {
			Log.d(TAG, " 2 listOfAccessories = " + listOfAccessories);
			res = null;
		}
		return res;
	}
	
	/**
	 * Based on the cached currentAccessory, not the device controller; any value other than
	 * NO_ACCESSORY counts as fitted, including the initial MAX.
	 */
	public boolean hasAccessory(){
		return !ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.getFromValue(currentAccessory).equals(ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_NO_ACCESSORY);
	}
	
	/**
	 * With exactly two supported entries, sends at most one config request per entry. For the
	 * NO_ACCESSORY entry it sends a request only if an accessory is fitted; for any other entry,
	 * only if none is fitted. Example: supported {NO_ACCESSORY, HULL} with HULL fitted sends
	 * NO_ACCESSORY and skips HULL. currentAccessory changes only when the device's next
	 * config-changed notification arrives, so with one NO_ACCESSORY entry and one other, exactly
	 * one request goes out.
	 */
	public void switchAccessory() {
		
		// this method is reserved for devices with only 2 supported accessories
		if (2 != getNumberOfAccessoriesSupported()) {
			// This branch also runs for fewer than two, including 0 when there is no device
			// controller.
			Log.e(TAG, "More than 2 accessories are supported by this device. Use showAccessoryConfigurationPopUp instead");
		} else {
			DeviceController deviceController = activity.getDeviceController();
			if(deviceController != null) {
				
				// Filled the same way as in getOnlyAccessoryAccepted; the loop below expects the
				// bundle to be non-null here.
				if (null == listOfAccessories) {
					listOfAccessories = getSupportedAccessories();
				}

				for (String key : listOfAccessories.keySet()) {
					Bundle bundle = (Bundle) listOfAccessories.get(key);
					int accessoryInt = bundle.getInt("DeviceControllerAccessoryStateSupportedAccessoriesListChangedNotificationAccessoryKey");
					ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_ENUM accessory = ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_ENUM.getFromValue(accessoryInt);
					Log.d(TAG, "showAccessoryConfigurationPopUp - accessory: " + accessory);

					// if an accessory is set, switch to no accessory;
					// otherwise switch to the other supported accessory
					if (accessory.toString().equals(ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORYSTATE_SUPPORTEDACCESSORIESLISTCHANGED_ACCESSORY_NO_ACCESSORY.toString())) {
						if(hasAccessory()){
							deviceController.userRequestSendAccessoryConfig(getAccessoryEnum(accessory));
						}
					} else {
						if(!hasAccessory()){
							deviceController.userRequestSendAccessoryConfig(getAccessoryEnum(accessory));
						}
					}
				}
			}
		}
	}
		

	/**
	 * Reads the last stored config-changed notification straight from the controller's dictionary
	 * rather than currentAccessory. It returns MAX when there is no controller, no notification,
	 * or no accessory key.
	 */
	public ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM getCurrentAccessory(){
		ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM accessory = ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_MAX;
		DeviceController deviceController = activity.getDeviceController();
		if(deviceController != null){
			Bundle bundle = deviceController.getNotificationDictionary().getBundle("DeviceControllerAccessoryStateAccessoryConfigChangedNotification");
			if(bundle != null){
				int accessoryInt = bundle.getInt("DeviceControllerAccessoryStateAccessoryConfigChangedNotificationNewAccessoryKey", ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_MAX.getValue());
				accessory = ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.getFromValue(accessoryInt);
				ARSALPrint.d(TAG, "getCurrentAccessory=" +  accessory);
			}
		}
		
		return accessory;
	}
	
	/**
	 * Returns the whole stored supported-list notification bundle, or null when there is no
	 * controller or nothing has been stored.
	 */
	private Bundle getSupportedAccessories() {
		Bundle ret = null;
		DeviceController deviceController = activity.getDeviceController();
		if(deviceController != null) {
			ret = deviceController.getNotificationDictionary().getBundle("DeviceControllerAccessoryStateSupportedAccessoriesListChangedNotification");
		}
		return ret;
	}
	
	/**
	 * False when no device controller is set, since instanceof is false for null.
	 */
	private boolean isDeviceAMiniDrone(){
		DeviceController deviceController = activity.getDeviceController();
		return (deviceController instanceof MiniDroneDeviceController);
	}

	/**
	 * Likewise false when the activity has no device controller.
	 */
	private boolean isDeviceAJumpingSumo(){
		DeviceController deviceController = activity.getDeviceController();
		return (deviceController instanceof JumpingSumoDeviceController);
	}
	

}
