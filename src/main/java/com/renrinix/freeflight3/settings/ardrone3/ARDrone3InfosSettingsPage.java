/*
 * Shows version information for three rows: the application, the connected product and its GPS.
 * Each row has a software cell and a hardware cell, and each cell is a label plus an icon held in
 * lists indexed by the row constants. onCreateView builds the lists, shows every value as a
 * disabled "-", then setupInterface fills the titles and the application version. While the
 * fragment is resumed, a local broadcast receiver forwards dictionary changes to
 * onNotificationDictionaryChanged, which reads the product version, P7ID and GPS versions from the
 * device controller and updates the labels on the UI thread. The product software cell shows
 * either savedVersion or savedP7ID, and a long press flips between them with a two-half rotation;
 * a version that FirmwareVersionChecker flags is drawn with a red theme.
 */
package com.renrinix.freeflight3.settings.ardrone3;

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
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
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

public class ARDrone3InfosSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate, ARSettingsPageInterface
{

    private static final String TAG = ARDrone3InfosSettingsPage.class.getSimpleName();
    /**
     * Row indices shared by all four lists; each list is filled with add(index, item) in ascending
     * order, so the position equals the constant and get(constant) returns that row's view.
     */
    private static final int ARDRONE3_INFOS_SETTINGS_APPLICATION = 0;
    private static final int ARDRONE3_INFOS_SETTINGS_PRODUCT = 1;
    private static final int ARDRONE3_INFOS_SETTINGS_GPS = 2;
    /**
     * Duration of each half of the flip in toggleVersionLabel; a full flip runs two halves, so 600
     * ms in all.
     */
    private static final int ANIMATION_HALF_DURATION_MILLIS = 300;

    private ARLabel softwareTitleLabel;
    private ARLabel hardwareTitleLabel;
    /**
     * Each list holds one entry per row at the row constant's index; the two hardware lists hold
     * null at the application row, so loops over them must skip null.
     */
    ArrayList<ARLabel> titleArray;
    ArrayList<ARLabel> softwareVersionArray;
    ArrayList<ARLabel> hardwareVersionArray;
    ArrayList<ARImageView> softwareImageViewArray;
    ArrayList<ARImageView> hardwareImageViewArray;

    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    /**
     * When true, the product software label shows savedP7ID split in two instead of savedVersion;
     * only toggleVersionLabel changes it.
     */
    private boolean isDisplayingP7ID = false;
    /**
     * Latest product software version and P7ID received, kept so the flip can swap text without
     * reading the controller again; both start as the same "-" shown at creation.
     */
    private String savedVersion = "-";
    private String savedP7ID = "-";
    /**
     * Product passed to FirmwareVersionChecker to decide whether the version needs updating;
     * replaced by the "product" argument when arguments are present.
     */
    ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE;

    /*
     *  Lifecycle
     */

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The argument is stored as an int and mapped back with getFromValue; the current
            // default is the fallback, so a bundle without the key keeps
            // ARDISCOVERY_PRODUCT_ARDRONE.
            this.product = ARDISCOVERY_PRODUCT_ENUM.getFromValue(arguments.getInt("product", product.getValue()));
        }

        View root = inflater.inflate(R.layout.ardrone3infosettingspage, container, false);
        root.setBackgroundColor(Color.TRANSPARENT);

        /*
         * Checking application theme and applying its properties to the interface
         */
        ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();

        /*
         * Retrieving all labels
         */
        softwareTitleLabel = (ARLabel) root.findViewById(R.id.bdis_softversiontitle);
        hardwareTitleLabel = (ARLabel) root.findViewById(R.id.bdis_hardversiontitle);

        ARLabel titleap = (ARLabel) root.findViewById(R.id.bdis_titlearrayapp);
        ARLabel titlepr = (ARLabel) root.findViewById(R.id.bdis_titlearrayproduct);
        ARLabel titlegps = (ARLabel) root.findViewById(R.id.bdis_titlearraygps);

        /*
         * Setting the label's array
         */
        titleArray = new ArrayList<>();
        // add with an explicit index on an empty list only succeeds when indices arrive as 0, 1, 2
        // in that order; reordering these calls would throw IndexOutOfBoundsException.
        titleArray.add(ARDRONE3_INFOS_SETTINGS_APPLICATION, titleap);
        titleArray.add(ARDRONE3_INFOS_SETTINGS_PRODUCT, titlepr);
        titleArray.add(ARDRONE3_INFOS_SETTINGS_GPS, titlegps);

        /*
         * Retrieve software version labels and setting the array
         */
        ARLabel softversionap = (ARLabel) root.findViewById(R.id.bdis_softversionapp);
        ARLabel softversionpr = (ARLabel) root.findViewById(R.id.bdis_softversionproduct);
        ARLabel softversiongps = (ARLabel) root.findViewById(R.id.bdis_softversiongps);

        softwareVersionArray = new ArrayList<>();
        softwareVersionArray.add(ARDRONE3_INFOS_SETTINGS_APPLICATION, softversionap);
        softwareVersionArray.add(ARDRONE3_INFOS_SETTINGS_PRODUCT, softversionpr);
        softwareVersionArray.add(ARDRONE3_INFOS_SETTINGS_GPS, softversiongps);

        /*
         * Retrieving the imageview for software version
         */
        ARImageView softversionapimage = (ARImageView) root.findViewById(R.id.bdis_softversionappimage);
        ARImageView softversionprimage = (ARImageView) root.findViewById(R.id.bdis_softversionproductimage);
        ARImageView softversiongpsimage = (ARImageView) root.findViewById(R.id.bdis_softversiongpsimage);

        softwareImageViewArray = new ArrayList<>();
        softwareImageViewArray.add(ARDRONE3_INFOS_SETTINGS_APPLICATION, softversionapimage);
        softwareImageViewArray.add(ARDRONE3_INFOS_SETTINGS_PRODUCT, softversionprimage);
        softwareImageViewArray.add(ARDRONE3_INFOS_SETTINGS_GPS, softversiongpsimage);

        /*
         * Retrieve hardware version labels and setting the array
         */
        ARLabel hardversionpr = (ARLabel) root.findViewById(R.id.bdis_hardversionproduct);
        ARLabel hardversiongps = (ARLabel) root.findViewById(R.id.bdis_hardversiongps);

        hardwareVersionArray = new ArrayList<>();
        // The null keeps later entries at their row positions, so get(PRODUCT) and get(GPS) still
        // return the right views.
        hardwareVersionArray.add(ARDRONE3_INFOS_SETTINGS_APPLICATION, null);
        hardwareVersionArray.add(ARDRONE3_INFOS_SETTINGS_PRODUCT, hardversionpr);
        hardwareVersionArray.add(ARDRONE3_INFOS_SETTINGS_GPS, hardversiongps);

        /*
         * The application has no hardware version, so its image view slot stays null
         */
        ARImageView hardversionprimage = (ARImageView) root.findViewById(R.id.bdis_hardversionproductimage);
        ARImageView hardversiongpsimage = (ARImageView) root.findViewById(R.id.bdis_hardversiongpsimage);

        hardwareImageViewArray = new ArrayList<>();
        hardwareImageViewArray.add(ARDRONE3_INFOS_SETTINGS_APPLICATION, null);
        hardwareImageViewArray.add(ARDRONE3_INFOS_SETTINGS_PRODUCT, hardversionprimage);
        hardwareImageViewArray.add(ARDRONE3_INFOS_SETTINGS_GPS, hardversiongpsimage);

        // The page theme and font are applied to the whole tree first; the loops below then
        // override value labels and icons with the info theme, so this order matters.
        ARTheme.recursivelyApplyARTheme(root, theme, ThemeUtils.getSettingsThemeApplicator());
        FontUtils.applyFont(this.getActivity(), root);

        ARTheme settingInfoTheme = ApplicationTheme.getPilotingSettingsInfoTheme();

        // Every value starts as "-" and disabled, so rows look greyed out until setupInterface or
        // a notification enables them.
        for (ARLabel label : softwareVersionArray)
        {
            if (label != null)
            {
                label.setTextAndRefresh("-");
                label.setEnabled(false);
                label.setARTheme(settingInfoTheme);
            }
        }
        for (ARImageView imageView : softwareImageViewArray)
        {
            if (imageView != null)
            {
                imageView.setEnabled(false);
                imageView.setARTheme(settingInfoTheme);
                imageView.setImageResource(R.drawable.common_icn_settings_version);
            }
        }
        for (ARLabel label : hardwareVersionArray)
        {
            if (label != null)
            {
                label.setTextAndRefresh("-");
                label.setEnabled(false);
                label.setARTheme(settingInfoTheme);
            }
        }
        for (ARImageView imageView : hardwareImageViewArray)
        {
            if (imageView != null)
            {
                imageView.setEnabled(false);
                imageView.setARTheme(settingInfoTheme);
                imageView.setImageResource(R.drawable.common_icn_settings_version);
            }
        }

        /*
         *  Preparing interface elements 
         */
        setupInterface();

        /*
         *  Loading last user settings 
         */
        loadLocalSettings();

        // The receiver is created here but registered only in onResume, so it exists before any
        // register call.
        initBroadcastReceivers();

        return root;
    }

    @Override
    public boolean settingsViewPagerShouldDisplayResetButton()
    {
        return true; // Display reset button for this settings view pager
    }

    /*
     *  Setup interface
     */

    private void setupInterface ()
    {

        // Both section titles come from string resources and are shown uppercased.
        softwareTitleLabel.setTextAndRefresh(getResources().getString(R.string.PI005003).toUpperCase());
        softwareTitleLabel.setARTheme(ApplicationTheme.settingsLabelTheme());

        hardwareTitleLabel.setTextAndRefresh(getResources().getString(R.string.PI005002).toUpperCase());
        hardwareTitleLabel.setARTheme(ApplicationTheme.settingsLabelTheme());

        String applicationName = getResources().getString(R.string.app_name);
        String productName = "-";

        // The host activity must be a MainARActivity or the cast throws ClassCastException; with
        // no current service the product title stays "-".
        ARDiscoveryDeviceService deviceService = ((MainARActivity) getARActivity()).getMainNavigationController().getCurrentService();
        if (deviceService != null)
        {
            productName = ARDiscoveryService.getProductName(ARDiscoveryService.getProductFromProductID(deviceService.getProductID()));
        }

        // Update the title array
        titleArray.get(ARDRONE3_INFOS_SETTINGS_APPLICATION).setTextAndRefresh(applicationName.toUpperCase());
        titleArray.get(ARDRONE3_INFOS_SETTINGS_PRODUCT).setTextAndRefresh(productName.toUpperCase());
        titleArray.get(ARDRONE3_INFOS_SETTINGS_GPS).setTextAndRefresh(getResources().getString(R.string.PI005004).toUpperCase());

        // Update the software version array
        String appv = "-";
        Context ctx = ((MainARActivity) getARActivity()).getApplicationContext();
        try
        {
            // The version name is read from this package's own PackageInfo; if the lookup fails,
            // the stack trace is printed and the label keeps "-".
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            appv = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        softwareVersionArray.get(ARDRONE3_INFOS_SETTINGS_APPLICATION).setTextAndRefresh(appv);

        // Only the application row is enabled here; product and GPS rows stay disabled until their
        // notifications are handled.
        softwareVersionArray.get(ARDRONE3_INFOS_SETTINGS_APPLICATION).setEnabled(true);
        softwareImageViewArray.get(ARDRONE3_INFOS_SETTINGS_APPLICATION).setEnabled(true);

        // A long press on the product software icon flips that cell between version and P7ID;
        // returning true consumes the press so no click follows it.
        softwareImageViewArray.get(ARDRONE3_INFOS_SETTINGS_PRODUCT).setOnLongClickListener(new View.OnLongClickListener()
        {

            @Override
            public boolean onLongClick (View v)
            {
                toggleVersionLabel();
                return true;
            }
        });

    }

    /*
     *  Notification dictionnary
     */
    @Override
    public void onResume () {
        super.onResume();
        // A null dictionary makes the handler treat all three keys as changed and read the
        // controller's current values, so anything that arrived while paused is shown before
        // listening resumes.
        onNotificationDictionaryChanged(null);
        registerReceivers();
    }

    @Override
    public void onPause ()
    {
        // Unregistering mirrors onResume, so broadcasts are delivered only between onResume and
        // onPause; missed ones are picked up by the null refresh on the next resume.
        unregisterReceivers();
        super.onPause();
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy();
    }

    private void initBroadcastReceivers ()
    {
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceivers ()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        // The receiver was built with this fragment as its delegate; only intents with this action
        // string are delivered to it.
        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterReceivers ()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);

    }

    private void loadLocalSettings ()
    {

    }

    /*
     *  NotificationDictionaryReceiverDelegate
     */

    @Override
    public void onNotificationDictionaryChanged (final Bundle dictionary)
    {
        final Activity activity = this.getActivity();
        // getActivity returns null once the fragment is detached, and then nothing is updated.
        if (activity != null)
        {
            // Each of the three blocks runs on a full refresh (null) or when its own key is in the
            // changed bundle; the values themselves are always read from the controller's full
            // dictionary, not from the passed bundle.
            if ((dictionary == null) || (dictionary.containsKey("DeviceControllerSettingsStateProductVersionChangedNotification")))
            {
                // The cast assumes the controller is an ARDrone3DeviceController; a null
                // controller or a missing bundle leaves the row as it was.
                ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) activity).getDeviceController();
                if (deviceController != null)
                {
                    Bundle notificationBundle = deviceController.getNotificationDictionary().getBundle("DeviceControllerSettingsStateProductVersionChangedNotification");
                    if (notificationBundle != null)
                    {
                        final String productSoftwareVersion = notificationBundle.getString("DeviceControllerSettingsStateProductVersionChangedNotificationSoftwareKey");
                        final String productHardwareVersion = notificationBundle.getString("DeviceControllerSettingsStateProductVersionChangedNotificationHardwareKey");

                        // The strings are read first and captured as finals; runOnUiThread runs
                        // the block at once when already on the UI thread and posts it otherwise.
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run ()
                            {
                                // The posted block may run after the fragment is detached, so
                                // isAdded is checked before touching views or resources.
                                if (isAdded())
                                {
                                    // The version is stored even while the P7ID is shown, so
                                    // flipping back displays the latest value.
                                    savedVersion = productSoftwareVersion;

                                    if (!isDisplayingP7ID)
                                    {
                                        /*
                                         * Setting product software version
                                         */
                                        softwareVersionArray.get(ARDRONE3_INFOS_SETTINGS_PRODUCT).setTextAndRefresh(productSoftwareVersion);
                                    }
                                    softwareVersionArray.get(ARDRONE3_INFOS_SETTINGS_PRODUCT).setEnabled(true);
                                    softwareImageViewArray.get(ARDRONE3_INFOS_SETTINGS_PRODUCT).setEnabled(true);

                                    // The theme is chosen on every update, so a version that no
                                    // longer needs an update returns to the normal theme instead
                                    // of staying red.
                                    if (FirmwareVersionChecker.shouldUpdateProduct(product, productSoftwareVersion))
                                    {
                                        ARTheme errorTheme = errorInfoTheme();
                                        softwareVersionArray.get(ARDRONE3_INFOS_SETTINGS_PRODUCT).setARTheme(errorTheme);
                                        softwareImageViewArray.get(ARDRONE3_INFOS_SETTINGS_PRODUCT).setARTheme(errorTheme);
                                    }
                                    else
                                    {
                                        softwareVersionArray.get(ARDRONE3_INFOS_SETTINGS_PRODUCT).setARTheme(ApplicationTheme.getPilotingSettingsInfoTheme());
                                        softwareImageViewArray.get(ARDRONE3_INFOS_SETTINGS_PRODUCT).setARTheme(ApplicationTheme.getPilotingSettingsInfoTheme());
                                    }

                                    /*
                                     * Setting product hardware version
                                     */
                                    hardwareVersionArray.get(ARDRONE3_INFOS_SETTINGS_PRODUCT).setTextAndRefresh(productHardwareVersion);
                                    hardwareVersionArray.get(ARDRONE3_INFOS_SETTINGS_PRODUCT).setEnabled(true);
                                    hardwareImageViewArray.get(ARDRONE3_INFOS_SETTINGS_PRODUCT).setEnabled(true);
                                }
                            }
                        });
                    }
                }
            }

            if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerSettingsStateP7IDNotification")))
            {
                ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) activity).getDeviceController();
                if (deviceController != null)
                {
                    Bundle notificationBundle = deviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerSettingsStateP7IDNotification");
                    if (notificationBundle != null)
                    {
                        // The P7ID is always stored, but the label text changes only when already
                        // in P7ID mode; otherwise it appears on the next flip.
                        final String p7id = notificationBundle.getString("ARDrone3DeviceControllerSettingsStateP7IDNotificationSerialIDKey");

                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run ()
                            {
                                savedP7ID = p7id;
                                if (isDisplayingP7ID) // we are already displaying serial
                                {
                                    softwareVersionArray.get(ARDRONE3_INFOS_SETTINGS_PRODUCT).setTextAndRefresh(separateStringInTheMiddle(p7id));
                                }
                                softwareVersionArray.get(ARDRONE3_INFOS_SETTINGS_PRODUCT).setEnabled(true);
                                softwareImageViewArray.get(ARDRONE3_INFOS_SETTINGS_PRODUCT).setEnabled(true);
                            }
                        });
                    }
                }
            }

            if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerSettingsStateProductGPSVersionChangedNotification")))
            {
                ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) activity).getDeviceController();
                if (deviceController != null)
                {
                    Bundle notificationBundle = deviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerSettingsStateProductGPSVersionChangedNotification");
                    if (notificationBundle != null)
                    {
                        // Raw GPS strings are trimmed by getGPSVersion before posting; a null or
                        // empty value becomes null, which hides that GPS cell.
                        final String rawProductHardwareGpsVersion = notificationBundle.getString("ARDrone3DeviceControllerSettingsStateProductGPSVersionChangedNotificationHardwareKey");
                        final String rawProductSoftwareGpsVersion = notificationBundle.getString("ARDrone3DeviceControllerSettingsStateProductGPSVersionChangedNotificationSoftwareKey");
                        final String productHardwareGpsVersion = getGPSVersion(rawProductHardwareGpsVersion);
                        final String productSoftwareGpsVersion = getGPSVersion(rawProductSoftwareGpsVersion);

                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run ()
                            {
                                ARLabel gpsHardVersionLabel = hardwareVersionArray.get(ARDRONE3_INFOS_SETTINGS_GPS);
                                ARImageView gpsHardImageView = hardwareImageViewArray.get(ARDRONE3_INFOS_SETTINGS_GPS);
                                refreshGPSSettingInfo(gpsHardVersionLabel, gpsHardImageView, productHardwareGpsVersion);

                                ARLabel gpsSoftVersionLabel = softwareVersionArray.get(ARDRONE3_INFOS_SETTINGS_GPS);
                                ARImageView gpsSoftImageView = softwareImageViewArray.get(ARDRONE3_INFOS_SETTINGS_GPS);
                                refreshGPSSettingInfo(gpsSoftVersionLabel, gpsSoftImageView, productSoftwareGpsVersion);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Returns the last five characters when the string is longer than five, the string unchanged
     * at one to five characters, and null for null or empty input; for example "ABCDEFGH" becomes
     * "DEFGH".
     */
    private String getGPSVersion(String rawValue) {
        if ((rawValue != null) && !rawValue.isEmpty())
        {
            if (rawValue.length() > 5) {
                rawValue = rawValue.substring(rawValue.length() - 5); // keeps only the last 5 chars
            }
        } else {
            rawValue = null;
        }
        return rawValue;
    }

    @UiThread
    private void refreshGPSSettingInfo(@NonNull ARLabel gpsHardVersionLabel, @NonNull ARImageView gpsHardImageView, String productGpsVersion)
    {
        // The version label is visible only when productGpsVersion has some value.
        gpsHardVersionLabel.setVisibility(productGpsVersion == null ? View.INVISIBLE : View.VISIBLE);
        // The image view is visible only when productGpsVersion has some value.
        gpsHardImageView.setVisibility(productGpsVersion != null ? View.VISIBLE : View.INVISIBLE);
        if (productGpsVersion != null)
        {
            gpsHardVersionLabel.setTextAndRefresh(productGpsVersion);
            gpsHardVersionLabel.setEnabled(true);
            gpsHardImageView.setEnabled(true);
        }
    }

    private void toggleVersionLabel ()
    {
        // The mode flips before the animation starts, so notification handlers that run during the
        // flip already write text for the new mode.
        isDisplayingP7ID = !isDisplayingP7ID;

        // Going to P7ID, the label turns +90 from 0 to edge-on, jumps to 270, then turns +90 to
        // 360 and faces forward again; going back it turns -90 to 270, jumps to 90, then -90 to 0.
        // The icon gets no jump, so it turns 0 to 180 and later 180 back to 0.
        final int rotation1 = isDisplayingP7ID ? 90 : -90;
        final int rotation2 = isDisplayingP7ID ? 270 : 90;

        final ARLabel softVersion = softwareVersionArray.get(ARDRONE3_INFOS_SETTINGS_PRODUCT);
        final ARImageView productImage = softwareImageViewArray.get(ARDRONE3_INFOS_SETTINGS_PRODUCT);

        softVersion.animate().rotationYBy(rotation1).setDuration(ANIMATION_HALF_DURATION_MILLIS).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd (Animator animation)
            {
                // The text and theme change at the midpoint, while the label is edge-on, so the
                // swap is not seen; the jump to rotation2 makes the second half come in from the
                // opposite edge.
                softVersion.setRotationY(rotation2);
                ARTheme theme = ApplicationTheme.getPilotingSettingsInfoTheme();
                if (isDisplayingP7ID)
                {
                    softVersion.setTextAndRefresh(separateStringInTheMiddle(savedP7ID));
                }
                else
                {
                    softVersion.setTextAndRefresh(savedVersion);
                    // Only the version text can be flagged for update; the P7ID always uses the
                    // normal info theme.
                    if (FirmwareVersionChecker.shouldUpdateProduct(product, savedVersion))
                    {
                        theme = errorInfoTheme();
                    }
                }
                softVersion.setARTheme(theme);

                // The view's animator keeps its listener across animations, so it is cleared
                // first; otherwise the second half would call this callback again and the flip
                // would loop.
                softVersion.animate().setListener(null).rotationYBy(rotation1).setDuration(ANIMATION_HALF_DURATION_MILLIS);
            }
        });

        productImage.animate().rotationYBy(rotation1).setDuration(ANIMATION_HALF_DURATION_MILLIS).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd (Animator animation)
            {
                ARTheme theme = ApplicationTheme.getPilotingSettingsInfoTheme();
                // The icon turns red only when the version is showing and the checker flags it,
                // matching the label's theme for the same state.
                if (!isDisplayingP7ID && FirmwareVersionChecker.shouldUpdateProduct(product, savedVersion))
                {
                    theme = errorInfoTheme();
                }
                productImage.setARTheme(theme);

                productImage.animate().setListener(null).rotationYBy(rotation1).setDuration(ANIMATION_HALF_DURATION_MILLIS);
            }
        });
    }

    /**
     * Starts from the normal info theme and sets both the normal and highlighted colour sets to
     * red in the first and third slots and transparent in the second, so the cell stays red when
     * pressed.
     */
    private ARTheme errorInfoTheme ()
    {

        // Red theme used to show a version which needs to be updated
        ARTheme theme = ApplicationTheme.getPilotingSettingsInfoTheme();
        int red = getResources().getColor(R.color.ar_red);
        theme.setColorSetNormal(new ARColorSet(red, Color.TRANSPARENT, red));
        theme.setColorSetHighlighted(new ARColorSet(red, Color.TRANSPARENT, red));
        return theme;
    }

    private String separateStringInTheMiddle (String aString)
    {
        // Splits at length / 2, so the first half is the shorter one for odd lengths: "ABCDE"
        // gives "AB CDE", and the "-" placeholder gives " -".
        return aString.substring(0, aString.length() / 2) + " " + aString.substring(aString.length() / 2);
    }


}
