/*
 * Shows version information for the running app, the connected product and the product's GPS in a
 * settings page, as three rows (indexes 0, 1 and 2) with a software column and a hardware column.
 * onCreateView reads the product from the fragment arguments, inflates the layout and gathers the
 * row labels and images into parallel lists addressed by those row indexes. It resets every cell
 * to a disabled "-" and then fills the titles and the app version. While the page is resumed, it
 * loads the current values from the device controller's notification dictionary and listens
 * through a local broadcast receiver for later changes. A long press on the product software image
 * flips that cell between the software version and the P7 serial, and savedVersion, savedP7ID and
 * isDisplayingP7ID keep whichever text is hidden up to date.
 */
package com.renrinix.freeflight3.settings.fixedwing;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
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
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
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
 * The fragment is also the delegate of its NotificationDictionaryReceiver, so broadcast dictionary
 * changes arrive in onNotificationDictionaryChanged.
 */
public class FixedWingInfosSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate, ARSettingsPageInterface {

    /// version label animation half duration in milliseconds
    private final static int ANIMATION_HALF_DURATION_MILLIS = 300;



    // Number assigned to the application
    private final static int FIXED_WING_INFOS_SETTINGS_APPLICATION = 0;
    // Number assigned to the product
    private final static int FIXED_WING_INFOS_SETTINGS_PRODUCT = 1;
    // Number assigned to the GPS
    private final static int FIXED_WING_INFOS_SETTINGS_GPS = 2;


    /// logcat tag string
    private static final String TAG = FixedWingInfosSettingsPage.class.getSimpleName();

    /// boolean to check if it's p7 serial that is displayed in the version field
    private boolean isDisplayingP7ID = false;

    /// string to save the current version information
    private String savedVersion = "-";
    /// string to save the current p7 ID information
    private String savedP7ID = "-";

    /// Product of this page, read from the fragment arguments
    ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE;


    /// Hardware title label
    private ARLabel hardwareTitleLabel;
    /// Software title label
    private ARLabel softwareTitleLabel;

    /// Titles array
    ArrayList<ARLabel> titleArray;
    /// Software version array
    ArrayList<ARLabel> softwareVersionArray;
    /// Software version images array
    ArrayList<ARImageView> softwareImageViewArray;
    /// Hardware version array
    ArrayList<ARLabel> hardwareVersionArray;
    /// Hardware version images array
    ArrayList<ARImageView> hardwareImageViewArray;

    /// DeviceController broadcast receiver (for notification dictionary changes)
    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The arguments may be absent, in which case product keeps its field default.
        Bundle arg = getArguments();

        if (arg != null) {
            // The current product value is the fallback, so a bundle without a "product" key
            // leaves the field default unchanged.
            product = ARDISCOVERY_PRODUCT_ENUM.getFromValue(arg.getInt("product", product.getValue()));
        }

        // With attachToRoot set to false, the inflated view is returned unattached and the
        // fragment machinery adds it to the container.
        View view = inflater.inflate(R.layout.fixedwinginfosettingspage, container, false);

        view.setBackgroundColor(Color.TRANSPARENT);

        ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();

        // title
        softwareTitleLabel = (ARLabel) view.findViewById(R.id.bdis_softversiontitle);
        hardwareTitleLabel = (ARLabel) view.findViewById(R.id.bdis_hardversiontitle);

        ARLabel appTitle = (ARLabel) view.findViewById(R.id.bdis_titlearrayapp);
        ARLabel productTitle = (ARLabel) view.findViewById(R.id.bdis_titlearrayproduct);
        ARLabel gpsTitle = (ARLabel) view.findViewById(R.id.bdis_titlearraygps);
        // The insertion order must match the FIXED_WING_INFOS_SETTINGS_* constants (application 0,
        // product 1, GPS 2), because every later lookup uses them as list indexes.
        titleArray = new ArrayList<>();
        titleArray.add(appTitle);
        titleArray.add(productTitle);
        titleArray.add(gpsTitle);

        // software version
        ARLabel softApp = (ARLabel) view.findViewById(R.id.bdis_softversionapp);
        ARLabel softProduct = (ARLabel) view.findViewById(R.id.bdis_softversionproduct);
        ARLabel softGPS = (ARLabel) view.findViewById(R.id.bdis_softversiongps);
        softwareVersionArray = new ArrayList<>();
        softwareVersionArray.add(softApp);
        softwareVersionArray.add(softProduct);
        softwareVersionArray.add(softGPS);

        // software image
        ARImageView softAppImage = (ARImageView) view.findViewById(R.id.bdis_softversionappimage);
        ARImageView softProductImage = (ARImageView) view.findViewById(R.id.bdis_softversionproductimage);
        ARImageView softGPSImage = (ARImageView) view.findViewById(R.id.bdis_softversiongpsimage);
        softwareImageViewArray = new ArrayList<>();
        softwareImageViewArray.add(softAppImage);
        softwareImageViewArray.add(softProductImage);
        softwareImageViewArray.add(softGPSImage);
        
        // hardware version
        ARLabel hardProduct = (ARLabel) view.findViewById(R.id.bdis_hardversionproduct);
        ARLabel hardGps = (ARLabel) view.findViewById(R.id.bdis_hardversiongps);
        hardwareVersionArray = new ArrayList<>();
        // The application row has no hardware cell, so index 0 holds null to keep product at 1 and
        // GPS at 2; the loops below skip nulls for that reason.
        hardwareVersionArray.add(null);
        hardwareVersionArray.add(hardProduct);
        hardwareVersionArray.add(hardGps);

        // hardware image
        ARImageView hardProductImage = (ARImageView) view.findViewById(R.id.bdis_hardversionproductimage);
        ARImageView hardGpsImage = (ARImageView) view.findViewById(R.id.bdis_hardversiongpsimage);
        hardwareImageViewArray = new ArrayList<>();
        hardwareImageViewArray.add(null);
        hardwareImageViewArray.add(hardProductImage);
        hardwareImageViewArray.add(hardGpsImage);

        // The general settings theme is applied to the whole tree first, so the per-cell info
        // theme set in the loops below overrides it for the value cells.
        ARTheme.recursivelyApplyARTheme(view, theme, ThemeUtils.getSettingsThemeApplicator());
        FontUtils.applyFont(getActivity(), view);

        ARTheme settingInfoTheme = ApplicationTheme.getPilotingSettingsInfoTheme();
        // Each value cell starts as a disabled "-" until real data enables it.
        for (ARLabel label: softwareVersionArray) {
            if (label != null) {
                label.setTextAndRefresh("-");
                label.setEnabled(false);
                label.setARTheme(settingInfoTheme);
            }
        }
        for (ARImageView image: softwareImageViewArray) {
            if (image != null) {
                image.setEnabled(false);
                image.setARTheme(settingInfoTheme);
                image.setImageResource(R.drawable.common_icn_settings_version);
            }
        }
        for (ARLabel label: hardwareVersionArray) {
            if (label != null) {
                label.setTextAndRefresh("-");
                label.setEnabled(false);
                label.setARTheme(settingInfoTheme);
            }
        }
        for (ARImageView image: hardwareImageViewArray) {
            if (image != null) {
                image.setEnabled(false);
                image.setARTheme(settingInfoTheme);
                image.setImageResource(R.drawable.common_icn_settings_version);
            }
        }

        // setupInterface needs the lists built above. The receiver is only created here; onResume
        // registers it.
        setupInterface();
        loadLocalSettings();
        initBroadcastReceivers();


        return view;
    }

    @Override
    public boolean settingsViewPagerShouldDisplayResetButton() {
        // Tells the settings view pager to show its reset button for this page.
        return true;
    }


    private void setupInterface() {

        softwareTitleLabel.setTextAndRefresh(getResources().getString(R.string.PI005003).toUpperCase());
        softwareTitleLabel.setARTheme(ApplicationTheme.settingsLabelTheme());
        hardwareTitleLabel.setTextAndRefresh(getResources().getString(R.string.PI005002).toUpperCase());
        hardwareTitleLabel.setARTheme(ApplicationTheme.settingsLabelTheme());

        String appName = getResources().getString(R.string.app_name);
        // getCurrentService can return null when no device is selected, in which case the product
        // title stays "-".
        ARDiscoveryDeviceService device = ((MainARActivity) getARActivity()).getMainNavigationController().getCurrentService();
        String productName ="-";
        if (device != null)
        {
            // The device's numeric product ID is mapped to a product enum and then to its display
            // name.
            productName = ARDiscoveryService.getProductName(ARDiscoveryService.getProductFromProductID(device.getProductID()));
        }

        titleArray.get(FIXED_WING_INFOS_SETTINGS_APPLICATION).setTextAndRefresh(appName.toUpperCase());
        titleArray.get(FIXED_WING_INFOS_SETTINGS_PRODUCT).setTextAndRefresh(productName.toUpperCase());
        titleArray.get(FIXED_WING_INFOS_SETTINGS_GPS).setTextAndRefresh(getResources().getString(R.string.PI005004).toUpperCase());

        // get the version name
        String versionName = "-";
        Context appContext = ((MainARActivity)getARActivity()).getApplicationContext();
        try
        {
            // The version name is read from this app's own package info with no extra flags.
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the package lookup fails, versionName keeps "-", so the label still shows a
            // placeholder.
            e.printStackTrace();
        }
        // The app version is known locally, so its cells are enabled at once instead of waiting
        // for a device notification.
        softwareVersionArray.get(FIXED_WING_INFOS_SETTINGS_APPLICATION).setTextAndRefresh(versionName);
        softwareVersionArray.get(FIXED_WING_INFOS_SETTINGS_APPLICATION).setEnabled(true);
        softwareImageViewArray.get(FIXED_WING_INFOS_SETTINGS_APPLICATION).setEnabled(true);

        // long press on the product software image toggles between version and serial
        softwareImageViewArray.get(FIXED_WING_INFOS_SETTINGS_PRODUCT).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                toggleVersionLabel();
                // Returning true consumes the long press, so no click event follows it.
                return true;
            }
        });
    }



    @Override
    public void onResume() {
        super.onResume();
        // A null dictionary makes the handler reload every group from the controller's current
        // dictionary, which picks up any values that changed while the page was paused.
        onNotificationDictionaryChanged(null);
        // The receiver is registered only between onResume and onPause, paired with the unregister
        // call in onPause.
        registerReceivers();
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause stops broadcasts from reaching this page while it is
        // not in the foreground.
        unregisterReceivers();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /** Init Broadcast receiver */
    private void initBroadcastReceivers() {
        // The receiver forwards each received dictionary to this object's
        // onNotificationDictionaryChanged.
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    /** Register Broadcast receiver */
    private void registerReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        // Only local broadcasts with this exact action string reach the receiver.
        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    /** Unregister Broadcast receiver */
    private void unregisterReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);
    }



    private void loadLocalSettings() {

    }

    /**
     * The dictionary passed in is used only to decide which of the three groups changed; values
     * are always read from the controller's full notification dictionary. A null dictionary counts
     * as "everything changed".
     */
    @Override
    public void onNotificationDictionaryChanged(final Bundle dictionary) {
        Activity activity = getActivity();
        // A null activity means the fragment is detached, and nothing is updated.
        if (activity != null) {
            // Bundle productVersion
            if ((dictionary == null) ||
                    ((dictionary != null) &&
                            (dictionary.containsKey("DeviceControllerSettingsStateProductVersionChangedNotification")))) {
                // The controller is cast to FixedWingDeviceController; when it is null, or the
                // version bundle is missing, the cells keep their current text.
                FixedWingDeviceController deviceController = (FixedWingDeviceController) ((MainARActivity) activity).getDeviceController();
                if (deviceController != null) {
                    Bundle notificationBundle = deviceController.getNotificationDictionary().getBundle("DeviceControllerSettingsStateProductVersionChangedNotification");
                    if (notificationBundle != null) {
                        final String productSoftwareVersion = notificationBundle.getString("DeviceControllerSettingsStateProductVersionChangedNotificationSoftwareKey");
                        final String productHardwareVersion = notificationBundle.getString("DeviceControllerSettingsStateProductVersionChangedNotificationHardwareKey");

                        // View changes are posted with runOnUiThread, which runs the Runnable
                        // immediately when the caller is already on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // isAdded skips the update if the fragment was detached between
                                // posting the Runnable and running it.
                                if (isAdded()) {
                                    // The version is always saved, even while the serial is shown,
                                    // so toggling back shows the latest value.
                                    savedVersion = productSoftwareVersion;
                                    if (!isDisplayingP7ID) {
                                        softwareVersionArray.get(FIXED_WING_INFOS_SETTINGS_PRODUCT).setTextAndRefresh(productSoftwareVersion);
                                    }
                                    softwareVersionArray.get(FIXED_WING_INFOS_SETTINGS_PRODUCT).setEnabled(true);
                                    softwareImageViewArray.get(FIXED_WING_INFOS_SETTINGS_PRODUCT).setEnabled(true);

                                    // When the checker reports that the product firmware needs an
                                    // update, both the label and the image get the red theme.
                                    // Otherwise the normal info theme is restored, which also
                                    // clears red left over from an earlier version.
                                    if (FirmwareVersionChecker.shouldUpdateProduct(product, productSoftwareVersion)) {
                                        ARTheme redTheme = errorInfoTheme();
                                        softwareVersionArray.get(FIXED_WING_INFOS_SETTINGS_PRODUCT).setARTheme(redTheme);
                                        softwareImageViewArray.get(FIXED_WING_INFOS_SETTINGS_PRODUCT).setARTheme(redTheme);
                                    } else {
                                        softwareVersionArray.get(FIXED_WING_INFOS_SETTINGS_PRODUCT).setARTheme(ApplicationTheme.getPilotingSettingsInfoTheme());
                                        softwareImageViewArray.get(FIXED_WING_INFOS_SETTINGS_PRODUCT).setARTheme(ApplicationTheme.getPilotingSettingsInfoTheme());
                                    }
                                    
                                    // The product hardware version has no toggle, so it is always
                                    // written directly.
                                    hardwareVersionArray.get(FIXED_WING_INFOS_SETTINGS_PRODUCT).setTextAndRefresh(productHardwareVersion);
                                    hardwareVersionArray.get(FIXED_WING_INFOS_SETTINGS_PRODUCT).setEnabled(true);
                                    hardwareImageViewArray.get(FIXED_WING_INFOS_SETTINGS_PRODUCT).setEnabled(true);

                                }
                            }
                        });
                    }
                }
            }

            // Bundle p7id
            if ((dictionary == null) ||
                    ((dictionary != null) &&
                            (dictionary.containsKey("ARDrone3DeviceControllerSettingsStateP7IDNotification")))) {
                FixedWingDeviceController deviceController = (FixedWingDeviceController) ((MainARActivity) activity).getDeviceController();
                if (deviceController != null) {
                    Bundle notificationBundle = deviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerSettingsStateP7IDNotification");
                    if (notificationBundle != null) {
                        // The serial is read from its own bundle. It is only shown while
                        // isDisplayingP7ID is true, split by separateStringInTheMiddle.
                        final String p7id = notificationBundle.getString("ARDrone3DeviceControllerSettingsStateP7IDNotificationSerialIDKey");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The serial is stored even while the version is shown, so the
                                // next toggle displays it.
                                savedP7ID = p7id;
                                if (isDisplayingP7ID) {
                                    softwareVersionArray.get(FIXED_WING_INFOS_SETTINGS_PRODUCT).setTextAndRefresh(separateStringInTheMiddle(p7id));
                                }
                                softwareVersionArray.get(FIXED_WING_INFOS_SETTINGS_PRODUCT).setEnabled(true);
                                softwareImageViewArray.get(FIXED_WING_INFOS_SETTINGS_PRODUCT).setEnabled(true);
                            }
                        });
                    }
                }
            }


            // The GPS group runs independently of the two blocks above, so a dictionary can
            // refresh any combination of the three groups.
            if ((dictionary == null) ||
                    ((dictionary != null) &&
                            (dictionary.containsKey("ARDrone3DeviceControllerSettingsStateProductGPSVersionChangedNotification")))) {
                FixedWingDeviceController deviceController = (FixedWingDeviceController) ((MainARActivity) activity).getDeviceController();
                if (deviceController != null) {
                    Bundle notificationBundle = deviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerSettingsStateProductGPSVersionChangedNotification");
                    if (notificationBundle != null) {
                        String rawProductHardwareGpsVersion = notificationBundle.getString("ARDrone3DeviceControllerSettingsStateProductGPSVersionChangedNotificationHardwareKey");
                        String rawProductSoftwareGpsVersion = notificationBundle.getString("ARDrone3DeviceControllerSettingsStateProductGPSVersionChangedNotificationSoftwareKey");
                        
                        // Both raw GPS strings are shortened before posting, and a null or empty
                        // value becomes null, which hides the cell.
                        final String productHardwareGpsVersion = getGPSVersion(rawProductHardwareGpsVersion);
                        final String productSoftwareGpsVersion = getGPSVersion(rawProductSoftwareGpsVersion);
                        
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The hardware GPS cells are refreshed first, then the software
                                // GPS cells reuse the same local variables.
                                ARLabel gpsLabel = hardwareVersionArray.get(FIXED_WING_INFOS_SETTINGS_GPS);
                                ARImageView gpsImage = hardwareImageViewArray.get(FIXED_WING_INFOS_SETTINGS_GPS);
                                refreshGPSSettingInfo(gpsLabel, gpsImage, productHardwareGpsVersion);

                                gpsLabel = softwareVersionArray.get(FIXED_WING_INFOS_SETTINGS_GPS);
                                gpsImage = softwareImageViewArray.get(FIXED_WING_INFOS_SETTINGS_GPS);
                                refreshGPSSettingInfo(gpsLabel, gpsImage, productSoftwareGpsVersion);
                            }
                        });
                    }
                }
            }
        }
    }
    
    /**
     * Returns null for a null or empty input. Otherwise it returns at most the last five
     * characters: "ABCDEFGH" (length 8) gives substring(3), "DEFGH", and "123" is returned
     * unchanged.
     */
    private String getGPSVersion(String rawVersion) {
        String gpsVersion;
        if (rawVersion == null || rawVersion.isEmpty()) {
            gpsVersion = null;
        } else {
            if (rawVersion.length() > 5) {
                gpsVersion = rawVersion.substring(rawVersion.length() - 5);
            } else {
                gpsVersion = rawVersion;
            }
        }
        
        return gpsVersion;
    }

    /**
     * Must run on the UI thread, since it changes view visibility and text.
     */
    @UiThread
    private void refreshGPSSettingInfo(@NonNull ARLabel gpsLabel, @NonNull ARImageView gpsImage, String gpsVersion) {
        // INVISIBLE keeps the cell's layout space while hiding it, and the old text stays
        // underneath, unchanged.
        gpsLabel.setVisibility(gpsVersion == null ? View.INVISIBLE : View.VISIBLE);
        gpsImage.setVisibility(gpsVersion == null ? View.INVISIBLE : View.VISIBLE);
        
        // Text is written and the cells are enabled only when a version exists.
        if (gpsVersion != null) {
            gpsLabel.setTextAndRefresh(gpsVersion);
            gpsLabel.setEnabled(true);
            gpsImage.setEnabled(true);
        }
    }

    /**
     * toggle display between version and serial
     */
    private void toggleVersionLabel()
    {
        // The flag is flipped before the animations start, so both end callbacks read the new
        // state.
        isDisplayingP7ID = !isDisplayingP7ID;
        // Example: starting at rotationY 0, showing the serial gives delta +90 and end 270. The
        // label turns to 90 (edge-on), jumps to 270 (also edge-on, so the jump is not visible),
        // then turns +90 to 360 and faces forward without mirrored text. Toggling back gives delta
        // -90 and end 90, so 360 goes to 270, jumps to 90, then returns to 0.
        final int rotationDelta   = (isDisplayingP7ID) ? 90 : -90;
        final int endRotation     = (isDisplayingP7ID) ? 270 : 90;
        final ARLabel versionLabel = softwareVersionArray.get(FIXED_WING_INFOS_SETTINGS_PRODUCT);
        final ARImageView imageView = softwareImageViewArray.get(FIXED_WING_INFOS_SETTINGS_PRODUCT);
        // The first half-turn takes ANIMATION_HALF_DURATION_MILLIS (300 ms). The listener swaps
        // the text at the moment the label is edge-on.
        versionLabel.animate().rotationYBy(rotationDelta).setDuration(ANIMATION_HALF_DURATION_MILLIS).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Snapping the rotation to endRotation lets the second half-turn finish at a
                // face-on angle.
                versionLabel.setRotationY(endRotation);
                ARTheme theme = ApplicationTheme.getPilotingSettingsInfoTheme();
                if (isDisplayingP7ID)
                {
                    // The serial is shown split in two, for example "ABCD" becomes "AB CD".
                    versionLabel.setTextAndRefresh(separateStringInTheMiddle(savedP7ID));
                }
                else
                {
                    // The restored version text is checked again so that an outdated firmware
                    // shows red. The serial always uses the normal info theme.
                    versionLabel.setTextAndRefresh(savedVersion);
                    if (FirmwareVersionChecker.shouldUpdateProduct(product, savedVersion)) {
                        theme = errorInfoTheme();
                    }
                }
                versionLabel.setARTheme(theme);
                // The listener is cleared before the second half-turn starts; otherwise its end
                // would fire this callback again and the flip would keep repeating.
                versionLabel.animate().setListener(null).rotationYBy(rotationDelta).setDuration(ANIMATION_HALF_DURATION_MILLIS);
            }
        });

        // The image turns by the same delta in both halves with no snap, so its rotationY goes
        // from 0 through 90 to 180 when showing the serial, then from 180 back to 0 when toggled
        // back.
        imageView.animate().rotationYBy(rotationDelta).setDuration(ANIMATION_HALF_DURATION_MILLIS).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                ARTheme theme = ApplicationTheme.getPilotingSettingsInfoTheme();
                if (!isDisplayingP7ID && (FirmwareVersionChecker.shouldUpdateProduct(product, savedVersion))) {
                    theme = errorInfoTheme();
                }
                imageView.setARTheme(theme);
                // As with the label, the listener is removed so the second half-turn does not
                // restart the callback.
                imageView.animate().setListener(null).rotationYBy(rotationDelta).setDuration(ANIMATION_HALF_DURATION_MILLIS);
            }
        });
    }

    /**
     * Takes the info theme and replaces its normal and highlighted color sets with sets built from
     * the ar_red color and transparent, so outdated versions appear in red.
     */
    private ARTheme errorInfoTheme() {
        ARTheme theme = ApplicationTheme.getPilotingSettingsInfoTheme();

        int redColor = getResources().getColor(R.color.ar_red);

        theme.setColorSetNormal(new ARColorSet(redColor, Color.TRANSPARENT, redColor));
        theme.setColorSetHighlighted(new ARColorSet(redColor, Color.TRANSPARENT, redColor));

        return theme;
    }

    /**
     * separate the string in the middle and add a space between the two separate strings
     * @param aString the string that needs to be separated in two parts
     * @return the string with one space between them
     */
    private String separateStringInTheMiddle(String aString)
    {
        // Splits the string at length / 2 with integer division, so the shorter half comes first:
        // "ABCDE" gives "AB CDE" and the initial "-" gives " -". A null string throws a
        // NullPointerException.
        return aString.substring(0, aString.length() / 2) + " " + aString.substring(aString.length() / 2);
    }
}
