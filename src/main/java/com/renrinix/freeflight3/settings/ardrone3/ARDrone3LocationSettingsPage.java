/*
 * Shows the drone's wifi country in a dropdown and an outdoor switch, keeps both in step with the
 * device controller's notification dictionary, and sends the user's changes back through that
 * controller. The page starts in a fallback mode. In that mode the list has no auto entry, and the
 * automatic display follows the wifi selection type. The first auto-country notification switches
 * the page to regular mode for good, which inserts an auto entry at index 0. onResume first
 * replays the stored dictionary and then registers a local broadcast receiver, and onPause
 * unregisters it. Every visual refresh goes through updateShownCountry, which reads the mode
 * flags, isAutoCountry and currentCountryCode.
 */
package com.renrinix.freeflight3.settings.ardrone3;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM;
import com.renrinix.arsdk.argraphics.ARArrayAdapter;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARDropDownList;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.OnARCheckBoxCheckedChangedListener;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.ThemeUtils;
import com.renrinix.freeflight3.utils.WifiChannelUtils;
import com.renrinix.freeflight3.utils.WifiChannelUtils.WifiCountry;

import java.util.List;

/**
 * The fragment is its own listener for dictionary broadcasts, checkbox toggles and dropdown
 * selections, so all callbacks share the fields below.
 */
public class ARDrone3LocationSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate, ARSettingsPageInterface, OnARCheckBoxCheckedChangedListener, OnItemSelectedListener {
    private static final String TAG = ARDrone3LocationSettingsPage.class.getSimpleName();

    /**
     * Code of the synthetic dropdown entry for automatic country; onItemSelected compares against
     * it to choose between an auto request and a manual one, so no real country code may equal it.
     */
    private static final String AUTO_COUNTRY_CODE = "AUTO";
    /**
     * Codes for which updateShownCountry disables both the dropdown and the outdoor checkbox while
     * auto country is on; matched with equals, so case matters.
     */
    private static final String[] DISABLED_COUNTRIES = new String[] {"US", "CA"};
    
    
    /**
     * Swallows the selection callback the dropdown fires once its adapter is set; reset in
     * onCreateView so a recreated view skips its first callback too.
     */
    private boolean firstDropdownSelection = true;

    private ARDropDownList countryListBox;
    private ARCheckBox outdoorCheckbox ;
    
    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    
    private List<WifiCountry> countryList;
    private LocalCountryAdapter dropdownAdapter;
    
    /**
     * Starts true and is only ever set false, by switchToRegularMode; onCreateView reads it, so a
     * view rebuilt after the switch gets the auto entry at once.
     */
    private boolean fallbackAutoCountryMode = true;
    /**
     * Written only by wifi selection notifications while in fallback mode; true for every type
     * other than manual.
     */
    private boolean isWifiAuto = false;
    /**
     * Set both from auto-country notifications and from the user's own requests, before any device
     * confirmation.
     */
    private boolean isAutoCountry = false;
    /**
     * Last code from a country notification or a manual user choice; null until one arrives, in
     * which case lookups find nothing and no row is selected.
     */
    private String currentCountryCode = null;
    
    /**
     * Replaces a row's label with a custom string, either on every row when forced or only on the
     * row whose code is AUTO_COUNTRY_CODE; fallback mode uses forcing, regular mode uses the auto
     * row.
     */
    private static class LocalCountryAdapter extends ARArrayAdapter<WifiCountry> {
        private String autoCountryText;
        private boolean forceCustomText;
        
        public LocalCountryAdapter(Context context, int resource, List<WifiCountry> objects) {
            super(context, resource, objects);
        }
        
        /**
         * Notifies on every call, even for the same text, so the dropdown redraws with the label.
         */
        public void setAutomaticCountryText(String text) {
            autoCountryText = text;
            notifyDataSetChanged();
        }
        
        /**
         * Notifies only on a real change, since updateShownCountry sets this flag on every
         * refresh.
         */
        public void setForceCustomText(boolean force) {
            if (forceCustomText != force) {
                forceCustomText = force;
                notifyDataSetChanged();
            }
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds the closed view from the drop-down row view so both share one layout; the
            // cast assumes the item layout's root is an ARLabel.
            View v = super.getDropDownView(position, convertView, parent);
            ARLabel label = (ARLabel) v;
            String shownString = label.getText().toString();
            
            WifiCountry country = getItem(position);
            // Show the custom automatic text when it is forced or for the auto item
            if ((autoCountryText != null) && (forceCustomText || (country.code != null && country.code.equals(AUTO_COUNTRY_CODE)))) {
                shownString = autoCountryText;
            }
            
            // Upper-cases both the default name and any custom text.
            label.setText(shownString.toUpperCase());
            
            return v;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ardrone3locationsettingspage, container, false);
        firstDropdownSelection = true;
        
        countryListBox = (ARDropDownList) view.findViewById(R.id.countrydropdown);
        outdoorCheckbox = (ARCheckBox) view.findViewById(R.id.outdoorcheckbox);
        
        // Set resources of the checkbox
        outdoorCheckbox.setText(getResources().getString(R.string.PI003067).toUpperCase());
        outdoorCheckbox.setCheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_on));
        outdoorCheckbox.setUncheckedImage(getResources().getDrawable(R.drawable.common_icn_switch_off));
        
        // Country list
        countryList = this.getCountryList(!fallbackAutoCountryMode);
        // The list has the "auto" entry only if regular mode is already active. Otherwise
        // switchToRegularMode adds the entry later.
        dropdownAdapter = new LocalCountryAdapter(getActivity(), R.layout.ardropdownlist_item, countryList);
        // Setting the adapter makes the dropdown report an initial selection, which
        // firstDropdownSelection swallows so no country is sent to the drone.
        countryListBox.setAdapter(dropdownAdapter);
        countryListBox.setOnItemSelectedListener(this);
        
        // Outdoor checkbox
        outdoorCheckbox.setOnCheckedChangeListener(this);
        
        // Use the Settings theme
        ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();
        ARTheme.recursivelyApplyARTheme(view, theme, ThemeUtils.getSettingsThemeApplicator());
        
        // Apply custom font
        ARFontUtils.applyFont(getActivity(), view);
        
        Log.v(TAG, "Init on fallback mode");
        // The receiver is only created here; it is registered in onResume and forwards broadcasts
        // to onNotificationDictionaryChanged.
        this.initBroadcastReceivers();
        
        
        return view;
    }

    @Override
    public boolean settingsViewPagerShouldDisplayResetButton() {
        return false;
    }
    
    @Override 
    public void onResume() {
        super.onResume();
        
        // A null dictionary makes checkAndProcessIncomingNotification handle every tracked
        // notification from the controller's stored state, so the page shows the current values
        // before any new broadcast arrives.
        this.onNotificationDictionaryChanged(null); // process the notification dictionary initial state
        
        this.registerReceivers();
    }
    
    /**
     * Unregistering before super.onPause stops broadcasts reaching the page while paused; paired
     * with registerReceivers in onResume.
     */
    public void onPause() {
        this.unregisterReceivers();
        
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

    }
    

    /**
     * Builds a fresh list on each call. With withAuto the auto entry is inserted at index 0, which
     * shifts every real country down by one, so row 0 means auto only in regular mode.
     */
    private List<WifiCountry> getCountryList(boolean withAuto) {
        List<WifiCountry> list = WifiChannelUtils.getFullCountryList(getActivity());
        
        if (withAuto) {
            list.add(0, new WifiCountry(getResources().getString(R.string.PI003005), AUTO_COUNTRY_CODE)); // Add the auto option at the beginning of the list
        }
        
        return list;
    }
    
    private void initBroadcastReceivers() {
        this.notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }
    
    private void registerReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.getARActivity().getApplicationContext());
        // Only broadcasts with this exact action reach the receiver.
        lbm.registerReceiver(this.notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }
    
    private void unregisterReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.getARActivity().getApplicationContext());
        lbm.unregisterReceiver(this.notificationDictionaryReceiver);
    }
    
    /**
     * Runs its body at most once. The adapter instance stays attached to the dropdown, so its
     * custom-text flags survive, while its contents are swapped for the list with the auto entry,
     * and the selection is then redone for the shifted positions.
     */
    private void switchToRegularMode() {
        if (fallbackAutoCountryMode) {
            Log.v(TAG, "Correct FW detected; switching to regular behavior");
            fallbackAutoCountryMode = false;
            
            // Insert autocountry option
            countryList = this.getCountryList(true);
            dropdownAdapter.clear();
            dropdownAdapter.addAll(countryList);
            
            updateShownCountry();
        }
    }
    
    
    /**
     * Linear scan of the adapter's current contents, so positions reflect whether the auto entry
     * is present; returns -1 when no item has the code, and callers then leave the selection
     * unchanged.
     */
    private int findCountryPosition(String countryCode) {
        for (int i=0; i<dropdownAdapter.getCount(); i++) {
            WifiCountry item = dropdownAdapter.getItem(i);
            if (item != null && item.code.equals(countryCode)) {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Same scan as findCountryPosition but returns the display name, or null when the code is
     * absent.
     */
    private String findCountryName(String countryCode) {
        for (int i=0; i<dropdownAdapter.getCount(); i++) {
            WifiCountry item = dropdownAdapter.getItem(i);
            if (item != null && item.code.equals(countryCode)) {
                return item.name;
            }
        }
        
        return null;
    }
    
    /**
     * Called on the UI thread with the code from a country notification; stores it before
     * refreshing, because updateShownCountry reads the field.
     */
    private void setCountry(String countryCode) {
        Log.v(TAG, "Setting country code " + countryCode);
        this.currentCountryCode = countryCode;
        this.updateShownCountry();
    }
    
    /**
     * In fallback mode with wifi auto, row 0 is selected and, because forcing applies to all rows,
     * every label shows the automatic text. Otherwise custom text is cleared and the current
     * code's row is selected. Regular mode never forces: with auto country on, row 0 (the auto
     * entry) reads the current country's name, a space and the PI003072 string, for example "N"
     * becomes "N " plus that string, upper-cased by getView.
     */
    private void updateShownCountry() {
        
        if (fallbackAutoCountryMode) {
            // Current FW does not support autocountry. Adapt the view
            
            if (isWifiAuto) {
                // This selection can call onItemSelected, which returns early in exactly this
                // state (fallback with wifi auto).
                countryListBox.setSelection(0); // Select the first item, but with custom text
                dropdownAdapter.setAutomaticCountryText(getResources().getString(R.string.PI003005)); // Show the "Automatic" text instead of the country name
                dropdownAdapter.setForceCustomText(true);
            } else {
                dropdownAdapter.setForceCustomText(false);
                dropdownAdapter.setAutomaticCountryText(null);
                
                // Set normal country on dropdown
                int position = this.findCountryPosition(currentCountryCode);
                if (position != -1) {
                    countryListBox.setSelection(position);
                }
            }
        } else {
            // Current FW supports autocountry
            dropdownAdapter.setForceCustomText(false);
            
            if (isAutoCountry) {
                countryListBox.setSelection(0);
                // The auto row's label is rebuilt from currentCountryCode, so a later country
                // notification updates the text shown under auto.
                dropdownAdapter.setAutomaticCountryText(findCountryName(currentCountryCode) + " " + getResources().getString(R.string.PI003072));
            } else {
                // Set normal country on dropdown
                int position = this.findCountryPosition(currentCountryCode);
                if (position != -1) {
                    countryListBox.setSelection(position);
                }
            }
        }
        
        // Some countries are disabled
        if (isAutoCountry && currentCountryCode != null) {
            // Runs only with auto country on and a known code; otherwise the enabled states are
            // left as earlier calls set them. For example, auto on with code "CA" disables both
            // controls, and with any code not in the list both are enabled again.
            boolean isDisabled = false;
            for (String country : DISABLED_COUNTRIES) {
                if (currentCountryCode.equals(country))
                    isDisabled = true;
            }
            if (isDisabled) {
                countryListBox.setEnabled(false);
                outdoorCheckbox.setEnabled(false);
            } else {
                countryListBox.setEnabled(true);
                outdoorCheckbox.setEnabled(true);
            }
        }
    }
    
    /**
     * Acts only in fallback mode. There, automatic wifi selection locks the dropdown so the user
     * cannot pick a country while the forced automatic text is shown.
     */
    private void setFallbackAutoCountry(boolean automatic) {
        
        if (fallbackAutoCountryMode) {
            Log.v(TAG, "Setting fallback automatic mode " + (automatic? "ON":"OFF"));
            if (automatic) {
                countryListBox.setEnabled(false); // When auto is ON, disable the country selection
                this.updateShownCountry();
            } else {
                countryListBox.setEnabled(true);
                this.updateShownCountry();
            }
        }
    }
    
    /**
     * Stores the flag in either mode but refreshes only in regular mode; in fallback mode the flag
     * still feeds the disabled-country check on a later refresh.
     */
    private void setAutoCountry(boolean autoCountry) {
        
        isAutoCountry = autoCountry;
        
        if (!fallbackAutoCountryMode) {
            Log.v(TAG, "Setting automatic country mode " + (autoCountry? "ON":"OFF"));
            
            this.updateShownCountry();
        }
    }
    
    private void userSetManualCountry(String countryCode) {
        ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();
        // Programmatic selections in updateShownCountry also reach this method through
        // onItemSelected. This guard sends nothing when the code equals the current one and auto
        // is off, which keeps those refreshes from echoing back to the drone.
        if (this.currentCountryCode == null || !this.currentCountryCode.equals(countryCode) || isAutoCountry) {
            Log.v(TAG, "Sending manual country code " +countryCode);
            currentCountryCode = countryCode;
            
            // Set it to non-auto country
            if (isAutoCountry) {
                // Auto country is turned off on the device before the manual code is sent, and the
                // local flag is cleared so the refresh selects the manual row instead of row 0.
                deviceController.userRequestedSettingsWifiAutoCountry(false);
                isAutoCountry = false;
            }
            deviceController.userRequestedSettingsWifiCountry(countryCode);
            
            this.updateShownCountry();
        }
    }
    
    /**
     * Sends the request without comparing to the current state, and marks auto on locally before
     * any confirming notification.
     */
    private void userSetAutoCountry() {
        ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();
        Log.v(TAG, "Sending automatic country mode");
        
        deviceController.userRequestedSettingsWifiAutoCountry(true);
        isAutoCountry = true;
        this.updateShownCountry();
    }
    
    //------------------------------------//
    // Protocol Notification callbacks
    //------------------------------------//
    
    public interface OnNotificationBundleChangedListener {
        /**
         * Receives the notification's own bundle from the controller's dictionary, not the
         * broadcast payload.
         */
        public abstract void onNotificationBundleChanged(Bundle b, String notificationName, ARDrone3DeviceController deviceController);
    }
    
    private OnNotificationBundleChangedListener autoCountryChangedNotificationListener = new OnNotificationBundleChangedListener() {
        @Override
        public void onNotificationBundleChanged(Bundle b, String notificationName, ARDrone3DeviceController deviceController) {
            
            ARDrone3LocationSettingsPage.this.switchToRegularMode(); // If we receive an autocountry notification, this means we have the correct FW. Switch back to regular operation.

            // The byte flag is treated as on for any non-zero value.
            byte autoCountryInt = b.getByte("DeviceControllerSettingsStateAutoCountryChangedNotificationAutomaticKey");
            final boolean autoCountry = (autoCountryInt != 0);
            if (ARDrone3LocationSettingsPage.this.getActivity() != null) {
                // This listener is already invoked on the UI thread, where runOnUiThread runs the
                // task at once, so setAutoCountry always follows switchToRegularMode.
                ARDrone3LocationSettingsPage.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ARDrone3LocationSettingsPage.this.setAutoCountry(autoCountry);
                    }
                });
            }
        }
    };
    
    private OnNotificationBundleChangedListener countryChangedNotificationListener = new OnNotificationBundleChangedListener() {
        @Override
        public void onNotificationBundleChanged(Bundle b, String notificationName, ARDrone3DeviceController deviceController) {
            // Stored as received, with no check against the dropdown's codes; an unknown code
            // simply leaves the selection where it is.
            final String newCountryCode = b.getString("DeviceControllerSettingsStateCountryChangedNotificationCodeKey");
            if (ARDrone3LocationSettingsPage.this.getActivity() != null) {
                ARDrone3LocationSettingsPage.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ARDrone3LocationSettingsPage.this.setCountry(newCountryCode);
                    }
                });
            }
        }
    };
    
    private OnNotificationBundleChangedListener wifiSelectionChangedNotificationListener = new OnNotificationBundleChangedListener() {
        @Override
        public void onNotificationBundleChanged(Bundle b, String notificationName, ARDrone3DeviceController deviceController) {
            // Only the manual type counts as manual; the enum value comes from the raw int via
            // getFromValue.
            if (fallbackAutoCountryMode) {
                // Only do something if fallback mode is active; the new FW will send the autocountry notification.
                int wifiTypeInt = b.getInt("ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotificationTypeKey");
                final ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM wifiType = ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM.getFromValue(wifiTypeInt);
                
                if (ARDrone3LocationSettingsPage.this.getActivity() != null) {
                    ARDrone3LocationSettingsPage.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (wifiType == ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_NETWORKSETTINGSSTATE_WIFISELECTIONCHANGED_TYPE_MANUAL) {
                                isWifiAuto = false;
                                ARDrone3LocationSettingsPage.this.setFallbackAutoCountry(false);
                            } else { // Every non-manual selection type is treated as automatic
                                isWifiAuto = true;
                                ARDrone3LocationSettingsPage.this.setFallbackAutoCountry(true);
                            }
                        }
                    });
                }
                
            } // If no fallback automode, then do nothing
        }
    };
    
    /**
     * Besides mirroring the device's outdoor value, this re-enables the checkbox that
     * onCheckedChanged disabled, unless the dropdown is disabled, as it is for a disabled country
     * under auto mode.
     */
    private OnNotificationBundleChangedListener outdoorChangedNotificationListener = new OnNotificationBundleChangedListener() {
        @Override
        public void onNotificationBundleChanged(Bundle b, String notificationName, ARDrone3DeviceController deviceController) {
            byte outdoorInt = b.getByte("ARDrone3DeviceControllerSpeedSettingsStateOutdoorChangedNotificationOutdoorKey");
            final boolean isOutdoor = outdoorInt != 0;
            Log.v(TAG, "Setting outdoor " + (isOutdoor ? "ON":"OFF"));
            if (ARDrone3LocationSettingsPage.this.getActivity() != null) {
                ARDrone3LocationSettingsPage.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        outdoorCheckbox.setChecked(isOutdoor);
                        if (countryListBox.isEnabled()) {
                            outdoorCheckbox.setEnabled(true);
                        } else {
                            outdoorCheckbox.setEnabled(false);
                        }
                    }
                });
            }
        }
    };
    
    /**
     * Handles the notification when the dictionary is null (initial replay) or contains the key; a
     * broadcast holding only the outdoor key runs only the outdoor listener. The data itself is
     * then read on the UI thread from the controller's stored dictionary, and a missing entry is
     * skipped. The isAdded check avoids running against a detached fragment.
     */
    private void checkAndProcessIncomingNotification(Bundle notificationBundle, String nameToCheck, OnNotificationBundleChangedListener listener) {
        // If incoming bundle is null (from initialisation), or it contains the correct change bundle, then process the notification
        if ((notificationBundle == null) || (notificationBundle.containsKey(nameToCheck))) {        
            if (ARDrone3LocationSettingsPage.this.isAdded() && (ARDrone3LocationSettingsPage.this.getActivity() != null)) {
                ARDrone3LocationSettingsPage.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) ARDrone3LocationSettingsPage.this.getActivity()).getDeviceController();
                        ARBundle incomingBundle = deviceController.getNotificationDictionary();
                        
                        final Bundle interestingBundle = incomingBundle.getBundle(nameToCheck);
                        if (interestingBundle != null) {
                            // The dictionary holds this notification, pass it to the listener
                            listener.onNotificationBundleChanged(interestingBundle, nameToCheck, deviceController);
                        }
                    }
                });
            }
        }
        
        // If incoming bundle is not null (from a notification reception), but does not contain the interesting key, then ignore the notification
    }
    
    /**
     * Auto-country is processed first so that regular mode, with its shifted row positions, is in
     * place before the country code is located in the list.
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary) {        
        this.checkAndProcessIncomingNotification(dictionary, "DeviceControllerSettingsStateAutoCountryChangedNotification", autoCountryChangedNotificationListener);
        this.checkAndProcessIncomingNotification(dictionary, "DeviceControllerSettingsStateCountryChangedNotification", countryChangedNotificationListener);
        this.checkAndProcessIncomingNotification(dictionary, "ARDrone3DeviceControllerNetworkSettingsStateWifiSelectionChangedNotification", wifiSelectionChangedNotificationListener);
        this.checkAndProcessIncomingNotification(dictionary, "ARDrone3DeviceControllerSpeedSettingsStateOutdoorChangedNotification", outdoorChangedNotificationListener);        
    }
    
    //------------------------------------//
    // User Interface callbacks
    //------------------------------------//

    @Override
    public void onCheckedChanged(View v, boolean isChecked) {
        // The checkbox stays disabled until an outdoor notification comes back, so the user cannot
        // toggle again before the device answers.
        ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();
        outdoorCheckbox.setEnabled(false);
        deviceController.userRequestedSettingsWifiOutdoor(isChecked);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // After the first callback every selection is either a user choice or an echo of
        // updateShownCountry's own setSelection calls.
        if (!firstDropdownSelection) {
            if (fallbackAutoCountryMode && isWifiAuto) {
                // Item 0 only stands for the automatic wifi selection here, not a user choice
                return;
            }
            // Row 0 maps to an auto request only when the auto entry exists; in fallback mode
            // without wifi auto, row 0 is a real country and is sent as a manual code.
            WifiCountry country = this.dropdownAdapter.getItem(position);
            String codeToSend = country.code;        
                    
            if (codeToSend.equals(AUTO_COUNTRY_CODE)) {
                this.userSetAutoCountry();
            
            } else {
                this.userSetManualCountry(codeToSend);
            }
            
        } else {
            // The first time that the dropdown is loaded, this method is called, ignore it
            firstDropdownSelection = false;
        }
        
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }

}
