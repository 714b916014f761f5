/*
 * Shows the application's and the connected product's software and hardware versions side by side.
 * onCreateView gathers the views into two-element lists indexed by the APPLICATION (0) and PRODUCT
 * (1) constants and themes them. setupInterface then fills every field with a disabled "-"
 * placeholder and sets the app column from package info. onNotificationDictionaryChanged(null)
 * reads any product versions already held by the device controller, and a local broadcast receiver
 * reruns it on each dictionary change until onDestroyView unregisters it. The product software
 * version is drawn in red when FirmwareVersionChecker reports that the firmware needs updating.
 */
package com.renrinix.freeflight3.settings.minidrone;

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
import com.renrinix.controller.devicecontrollers.MiniDroneDeviceController;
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

public class MiniDroneInfoSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate, ARSettingsPageInterface
{
    private static final String TAG = MiniDroneInfoSettingsPage.class.getSimpleName();

    /**
     * Index into each two-element list; it only matches because onCreateView adds the app view
     * first and the product view second.
     */
    private final static int MINIDRONE_INFOS_SETTINGS_APPLICATION = 0;
    private final static int MINIDRONE_INFOS_SETTINGS_PRODUCT = 1;

    private ARLabel softwareTitleLabel;
    /**
     * Column views filled in onCreateView and read by index in setupInterface and in the
     * notification callback.
     */
    ArrayList<ARLabel> softwareVersionArray;
    ArrayList<ARImageView> softwareImageViewArray;

    private ARLabel hardwareTitleLabel;
    ArrayList<ARLabel> hardwareVersionArray;
    ArrayList<ARImageView> hardwareImageViewArray;

    ArrayList<ARLabel> titleArray;
    /**
     * Created and registered at the end of onCreateView and unregistered in onDestroyView, so it
     * only delivers while the view exists.
     */
    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.minidroneinfosettingspage, container, false);
        view.setBackgroundColor(Color.TRANSPARENT);
        ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();

        softwareTitleLabel = (ARLabel) view.findViewById(R.id.mdis_softversiontitle);
        hardwareTitleLabel = (ARLabel) view.findViewById(R.id.mdis_hardversiontitle);

        ARLabel titleArrayApp = (ARLabel) view.findViewById(R.id.mdis_titlearrayapp);
        ARLabel titleArrayProduct = (ARLabel) view.findViewById(R.id.mdis_titlearrayproduct);
        // The add order here fixes which entry the APPLICATION and PRODUCT constants reach.
        titleArray = new ArrayList<>();
        titleArray.add(titleArrayApp);
        titleArray.add(titleArrayProduct);

        ARLabel softwareVersionApp = (ARLabel) view.findViewById(R.id.mdis_softversionapp);
        ARLabel softwareVersionProduct = (ARLabel) view.findViewById(R.id.mdis_softversionproduct);

        softwareVersionArray = new ArrayList<>();
        softwareVersionArray.add(softwareVersionApp);
        softwareVersionArray.add(softwareVersionProduct);

        ARImageView softwareAppImage = (ARImageView) view.findViewById(R.id.mdis_softversionappimage);
        ARImageView softwareProductImage = (ARImageView) view.findViewById(R.id.mdis_softversionproductimage);
        softwareImageViewArray = new ArrayList<>();
        softwareImageViewArray.add(softwareAppImage);
        softwareImageViewArray.add(softwareProductImage);

        ARLabel hardwareVersionApp = (ARLabel) view.findViewById(R.id.mdis_hardversionapp);
        ARLabel hardwareVersionProduct = (ARLabel) view.findViewById(R.id.mdis_hardversionproduct);

        hardwareVersionArray = new ArrayList<>();
        hardwareVersionArray.add(hardwareVersionApp);
        hardwareVersionArray.add(hardwareVersionProduct);

        ARImageView hardwareAppImage = (ARImageView) view.findViewById(R.id.mdis_hardversionappimage);
        ARImageView hardwareProductImage = (ARImageView) view.findViewById(R.id.mdis_hardversionproductimage);
        hardwareImageViewArray = new ArrayList<>();
        hardwareImageViewArray.add(hardwareAppImage);
        hardwareImageViewArray.add(hardwareProductImage);

        // This pass themes the whole tree first; setupInterface then calls setARTheme on the
        // individual labels and images after it.
        ARTheme.recursivelyApplyARTheme(view, theme, ThemeUtils.getSettingsThemeApplicator(), customTheme);
        FontUtils.applyFont(getActivity(), view);

        // The order matters: placeholders are set first, then the null call fills product versions
        // if the controller already has them, and only then is the receiver registered to follow
        // later changes.
        setupInterface();
        loadLocalSettings();
        onNotificationDictionaryChanged(null);
        initBroadcastReceivers();
        registerReceivers();

        return view;
    }

    @Override
    public boolean settingsViewPagerShouldDisplayResetButton()
    {
        // This page asks the settings pager for a reset button, unlike the network page.
        return true;
    }

    private void setupInterface()
    {
        softwareTitleLabel.setTextAndRefresh(getResources().getString(R.string.PI005003).toUpperCase());
        softwareTitleLabel.setARTheme(ApplicationTheme.settingsLabelTheme());

        hardwareTitleLabel.setTextAndRefresh(getResources().getString(R.string.PI005002).toUpperCase());
        hardwareTitleLabel.setARTheme(ApplicationTheme.settingsLabelTheme());

        String appName = getResources().getString(R.string.app_name);

        MainARActivity mainActivity = (MainARActivity) getARActivity();
        // With no current service, the product title keeps whatever the layout gave it.
        ARDiscoveryDeviceService deviceService = mainActivity.getMainNavigationController().getCurrentService();

        if(deviceService!=null)
        {
            // The service's numeric product ID is turned into a product enum, and then into the
            // display name shown upper-cased as the product column title.
            ARDISCOVERY_PRODUCT_ENUM product = ARDiscoveryService.getProductFromProductID(deviceService.getProductID());
            String productName = ARDiscoveryService.getProductName(product);
            titleArray.get(MINIDRONE_INFOS_SETTINGS_PRODUCT).setTextAndRefresh(productName.toUpperCase());
        }

        titleArray.get(MINIDRONE_INFOS_SETTINGS_APPLICATION).setTextAndRefresh(appName.toUpperCase());
        for (ARLabel title : titleArray)
        {
            title.setARTheme(ApplicationTheme.settingsLabelTheme());
        }

        // Every version field starts as a disabled "-", and a field is enabled only when a real
        // value is written into it.
        for (ARLabel softwareVersion : softwareVersionArray)
        {
            softwareVersion.setTextAndRefresh("-");
            softwareVersion.setEnabled(false);
            softwareVersion.setARTheme(ApplicationTheme.getPilotingSettingsInfoTheme());
        }

        for (ARImageView image : softwareImageViewArray)
        {
            image.setEnabled(false);
            image.setImageResource(R.drawable.common_icn_settings_version);
            image.setARTheme(ApplicationTheme.getPilotingSettingsInfoTheme());
        }

        for (ARLabel hardwareVersion : hardwareVersionArray)
        {
            hardwareVersion.setTextAndRefresh("-");
            hardwareVersion.setEnabled(false);
            hardwareVersion.setARTheme(ApplicationTheme.getPilotingSettingsInfoTheme());
        }

        for (ARImageView image : hardwareImageViewArray)
        {
            image.setEnabled(false);
            image.setImageResource(R.drawable.common_icn_settings_version);
            image.setARTheme(ApplicationTheme.getPilotingSettingsInfoTheme());
        }

        // The "-" placeholder stays if the package lookup throws NameNotFoundException.
        String softwareVersion = "-";

        Activity activity = getARActivity();
        Context appContext = activity.getApplicationContext();
        try
        {
            // Looks up this app's own package with no extra flags and takes its versionName as the
            // application software version.
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            softwareVersion = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // The app column is enabled at once because its value is local; the product column waits
        // for the device controller.
        softwareVersionArray.get(MINIDRONE_INFOS_SETTINGS_APPLICATION).setTextAndRefresh(softwareVersion);
        softwareVersionArray.get(MINIDRONE_INFOS_SETTINGS_APPLICATION).setEnabled(true);
        softwareImageViewArray.get(MINIDRONE_INFOS_SETTINGS_APPLICATION).setEnabled(true);
    }

    @Override
    public void onDestroyView()
    {
        // Unregistered in onDestroyView, matching the registration done in onCreateView.
        unregisterReceivers();
        super.onDestroyView();
    }

    private void initBroadcastReceivers()
    {
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceivers()
    {
        // LocalBroadcastManager only carries in-process broadcasts; this receiver gets those whose
        // action is "DeviceControllerNotificationDictionaryChanged".
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        localBroadcastMgr.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterReceivers()
    {
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        // Needs the same receiver instance that registerReceivers registered.
        localBroadcastMgr.unregisterReceiver(notificationDictionaryReceiver);
    }

    /**
     * Empty, but still called from onCreateView before the first notification read.
     */
    private void loadLocalSettings()
    {
    }

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary)
    {
        // A null dictionary, as passed from onCreateView, forces a read; otherwise only changes
        // that include the product-version key are handled.
        if ((dictionary == null) || (dictionary.containsKey("DeviceControllerSettingsStateProductVersionChangedNotification")))
        {
            // getActivity is null once the fragment is detached, and then nothing is updated.
            Activity activity = getActivity();
            if (activity != null)
            {
                MiniDroneDeviceController deviceController = (MiniDroneDeviceController) ((MainARActivity) activity).getDeviceController();
                // The values come from the controller's full notification dictionary, not from the
                // bundle passed in, which only decides whether to look.
                Bundle settingsDictionary = (deviceController != null) ? deviceController.getNotificationDictionary().getBundle(
                        "DeviceControllerSettingsStateProductVersionChangedNotification") : null;
                if (settingsDictionary != null)
                {
                    // Read into finals here so the Runnable below can capture them.
                    final String productSoftwareVersion = settingsDictionary
                            .getString("DeviceControllerSettingsStateProductVersionChangedNotificationSoftwareKey");
                    final String productHardwareVersion = settingsDictionary
                            .getString("DeviceControllerSettingsStateProductVersionChangedNotificationHardwareKey");

                    // runOnUiThread posts the view updates to the UI thread, or runs them at once
                    // if already on it.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            softwareVersionArray.get(MINIDRONE_INFOS_SETTINGS_PRODUCT).setTextAndRefresh(productSoftwareVersion);

                            softwareVersionArray.get(MINIDRONE_INFOS_SETTINGS_PRODUCT).setEnabled(true);
                            softwareImageViewArray.get(MINIDRONE_INFOS_SETTINGS_PRODUCT).setEnabled(true);

                            // The red theme is used only when the checker says this minidrone
                            // software version should be updated.
                            if (FirmwareVersionChecker.shouldUpdateProduct(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE, productSoftwareVersion))
                            {
                                int redColor = getResources().getColor(R.color.ar_red);
                                // Builds an info theme whose normal color set is red for its first
                                // and last colors and transparent for the middle one.
                                ARTheme theme = ApplicationTheme.getPilotingSettingsInfoTheme();
                                theme.setColorSetNormal(new ARColorSet(redColor, Color.TRANSPARENT, redColor));

                                softwareVersionArray.get(MINIDRONE_INFOS_SETTINGS_PRODUCT).setARTheme(theme);
                                softwareImageViewArray.get(MINIDRONE_INFOS_SETTINGS_PRODUCT).setARTheme(theme);
                            }
                            else
                            {
                                // Restores the plain info theme so a red state from an earlier
                                // version does not stay after the version changes.
                                softwareVersionArray.get(MINIDRONE_INFOS_SETTINGS_PRODUCT).setARTheme(ApplicationTheme.getPilotingSettingsInfoTheme());
                                softwareImageViewArray.get(MINIDRONE_INFOS_SETTINGS_PRODUCT).setARTheme(ApplicationTheme.getPilotingSettingsInfoTheme());
                            }

                            // The hardware version is shown as received, with no update check.
                            hardwareVersionArray.get(MINIDRONE_INFOS_SETTINGS_PRODUCT).setTextAndRefresh(productHardwareVersion);

                            hardwareVersionArray.get(MINIDRONE_INFOS_SETTINGS_PRODUCT).setEnabled(true);
                            hardwareImageViewArray.get(MINIDRONE_INFOS_SETTINGS_PRODUCT).setEnabled(true);
                        }
                    });
                }
            }
        }
    }
}
