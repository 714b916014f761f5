/*
 * Shows a looping set of ARDrone3 settings pages, with SkyController pages appended after them
 * when such a controller is found. Page classes are kept in pageList in display order, and mTitles
 * holds their titles at the same indexes. onCreateView fills the list once, and the inner adapter
 * then builds each page by reflection. Each page is tagged with its class name and index, so a tag
 * leads back to its position. Debug and video pages are added later from the device controller's
 * notification dictionary, either at once or through a local broadcast receiver.
 */
package com.renrinix.freeflight3.device.ardrone3;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.generic.ARGenericSettingsViewPager;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.settings.ardrone3.ARDrone3ImageSettingsPage;
import com.renrinix.freeflight3.settings.ardrone3.ARDrone3SettingsPageManager;
import com.renrinix.freeflight3.settings.ardrone3.ARDrone3VideoSettingsPage;
import com.renrinix.freeflight3.settings.generic.GenericDebugSettingsPage;
import com.renrinix.freeflight3.settings.skycontroller.SkyControllerSettingsPageManager;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.viewpager.ARInfiniteViewPagerAdapter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class ARDrone3SettingsViewPager extends ARGenericSettingsViewPager implements NotificationDictionaryReceiverDelegate {

    private static final String TAG = ARDrone3SettingsViewPager.class.getSimpleName();

    /**
     * Default product, kept when there are no arguments or they lack the "product" key.
     */
    private ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE;
    /**
     * Tag of the HUD fragment in the parent fragment manager, used on reset and when drone pages
     * are built; null until setARDrone3HudFragmentTag is called.
     */
    private String arDrone3FragmentTag;

    /**
     * Ordered page classes: the index of a class is its page's real position and also the index of
     * its title in mTitles, so both lists must be changed together.
     */
    private final List<Class<? extends ARFragment>> pageList = new ArrayList<>();
    private final ARDrone3SettingsPageManager drone3SettingsPageManager = new ARDrone3SettingsPageManager();
    private final SkyControllerSettingsPageManager skyControllerSettingsPageManager = new SkyControllerSettingsPageManager();
    /**
     * Routes dictionary-changed broadcasts to onNotificationDictionaryChanged; it is registered
     * only while debug settings info is still awaited.
     */
    private NotificationDictionaryReceiver notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);

    /**
     * The product is stored as an int in the arguments and read back in onCreateView. Titles are
     * built here, before any page exists: drone titles first, then SkyController titles, the same
     * order in which onCreateView adds the pages.
     */
    public static ARDrone3SettingsViewPager newInstance(ARDISCOVERY_PRODUCT_ENUM product, boolean hasSkyController) {
        ARDrone3SettingsViewPager pager = new ARDrone3SettingsViewPager();
        Bundle args = new Bundle();
        args.putInt("product", product.getValue());
        pager.setArguments(args);

        ArrayList<String> titles = new ArrayList<>();
        Resources resources = ARApplication.getAppContext().getResources();
        ARDrone3SettingsPageManager.addTitles(titles, resources);

        if (hasSkyController) {
            SkyControllerSettingsPageManager.addTitles(titles, resources);
        }
        pager.setPageTitles(titles);

        return pager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        if (args != null) {
            // A missing key falls back to the current value of product.
            product = ARDISCOVERY_PRODUCT_ENUM.getFromValue(args.getInt("product", product.getValue()));
        }

        // A view created again for this fragment keeps the pages added before, as mTitles keeps
        // their titles.
        boolean pagesAdded = !pageList.isEmpty();
        // The emptiness check keeps pages from being added twice when the view is created again.
        if (!pagesAdded) {
            drone3SettingsPageManager.addPages(pageList, product);
        }

        // Collect the indexes of pages that must be marked as 'transparent'
        ArrayList<Integer> transparentPages = new ArrayList<>();
        // Indexes come only from the drone manager; SkyController and debug pages go after the
        // drone pages, so these indexes stay valid.
        transparentPages.addAll(drone3SettingsPageManager.getTransparentPageIndexes());

        MainARActivity activity = (MainARActivity) getARActivity();
        // A SkyController counts as present if the activity holds a SkyController device
        // controller, or if DeviceUtils reports that this device is one.
        boolean isSkyController = (activity != null && (activity.getSkyControllerDeviceController() != null)) || DeviceUtils.isSkycontroller();
        if (isSkyController && !pagesAdded) {
            skyControllerSettingsPageManager.addPages(pageList, product);
        }

        View view =  super.onCreateView(inflater, container, savedInstanceState);

        if (activity != null)
        {
            DeviceController deviceController = activity.getDeviceController();
            if (deviceController != null) {
                ARBundle bundle = deviceController.getNotificationDictionary();
                // A missing bundle means the debug state info has not arrived yet. An empty one
                // means debug mode is off, so no page is added.
                Bundle debugSettingsBundle = bundle.getBundle("DeviceControllerDebugSettingsStateInfoNotification");
                if (debugSettingsBundle == null)
                {
                    // debug settings dictionaries was not received yet, let's register receiver and send request
                    registerReceiver();
                    // The answer arrives as a dictionary-changed broadcast, which the receiver
                    // registered just above passes to onNotificationDictionaryChanged.
                    deviceController.userRequestDebugSettingsInfo();
                } else if (!debugSettingsBundle.isEmpty()){
                    // debug settings dictionaries was received, debug mode is on -> add debug page in settings viewpager
                    addDebugPage();
                }
            }
        }

        // Now we are adding transparent pages
        for (Integer transparentPage : transparentPages) {
            setPageTransparent(transparentPage, true);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops dictionary updates from reaching this fragment once its view is gone.
        unregisterReceiver();
    }

    @Override
    public ARInfiniteViewPagerAdapter instantiateAdapter() {
        return new ARDrone3PagerAdapter(getChildFragmentManager());
    }

    public void setARDrone3HudFragmentTag(String tag) {
        arDrone3FragmentTag = tag;
    }

    @Override
    protected void buttonClicked(View v) {
        // Only the reset button resets the drone settings; every click, reset included, still
        // reaches the parent handler below.
        if (v == resetButton) {
            Context context = ARApplication.getAppContext();
            drone3SettingsPageManager.resetSettings(context);

            // Tells the HUD to reread piloting type and left-handed mode after the reset; this is
            // skipped if the tag is null or the fragment is not found.
            ARDrone3HUD arDrone3HUD = (ARDrone3HUD) getFragmentManager().findFragmentByTag(arDrone3FragmentTag);
            if (arDrone3HUD != null) {
                arDrone3HUD.pilotingTypeSettingsChanged();
                arDrone3HUD.leftHandedSettingsChanged();
            }
        }

        super.buttonClicked(v);
    }

    /**
     * Pages are identified by tags of the form "viewpager_<class name>_<index>", so a fragment
     * whose page has moved can be recognised and dropped.
     */
    private class ARDrone3PagerAdapter extends ARInfiniteViewPagerAdapter {

        private boolean isHIDController = false;

        private ARDrone3PagerAdapter(FragmentManager fm) {
            super(fm);

            // updates the HID controller flag
            isHIDController = ((getActivity() != null) && ((MainARActivity)getActivity()).getSkyControllerDeviceController() != null) || DeviceUtils.isSkycontroller(); // SkyController connected
            // A gamepad device controller also counts as an HID controller, besides a
            // SkyController.
            isHIDController = isHIDController || ((MainARActivity) getARActivity()).getDeviceControllerType() == MainARActivity.ENUM_DEVICE_CONTROLLER_TYPE.DEVICE_CONTROLLER_GAMEPAD; // HID controller connected
        }

        @Override
        public int getRealCount() {
            // The count is the live size of pageList, so a page added later shows up after
            // notifyDataSetChanged.
            return pageList.size();
        }

        @Override
        public String getTagForFragment(int positionRaw, Fragment fragmentForTag) {
            return getTagFromPosition(positionRaw);
        }

        @Override
        public boolean existInDataSet(Object object, int position) {
            // An added page stays valid only if the tag rebuilt from its class and the given
            // position equals the tag of the page now at that position. For example, once the
            // video page is inserted at 2, the image page at 2 gets the video page's tag, and it
            // is reported as gone.
            if (object instanceof ARFragment) {
                if (((Fragment) object).isAdded()) {
                    String tagForObject = generateTag(((ARFragment) object).getClass(), position);
                    String tagForPosition = getTagFromPosition(position);
                    Log.d(TAG, "existInDataSet tag=[" + tagForObject + "] tagFromPosition=[" + tagForPosition + "]");
                    if (!tagForPosition.equals(tagForObject)) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and re-request every item on
            // notifyDataSetChanged, so a page inserted in the middle takes effect.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof Fragment && ((Fragment) object).isAdded()) {
                String tag = ((Fragment) object).getTag();
                Log.d(TAG, "destroying tag=[" + tag + "] - " + object);
                // The real position is read back from the fragment's own tag instead of the raw
                // pager position.
                int realPosition = getPositionFromTag(tag);
                super.destroyItemAtRealPosition(container, realPosition, object);
            } else {
                super.destroyItem(container, position, object);
            }
        }

        @Override
        public Fragment getItem(int position) {
            ARFragment settingsPage = null;
            FragmentManager attachedFragmentManager = getAttachedFragmentManager();

            String tagFromPosition = getTagFromPosition(position);
            // A fragment already registered under this position's tag is reused rather than built
            // again.
            settingsPage = (ARFragment) attachedFragmentManager.findFragmentByTag(tagFromPosition);

            if (settingsPage == null) {
                Class<? extends ARFragment> pageClass = pageList.get(position);

                try {
                    Constructor<? extends ARFragment> pageConstructor = pageClass.getConstructor();
                    settingsPage = pageConstructor.newInstance();
                } catch (Exception e) {
                    // If construction fails, settingsPage stays null and null is returned.
                    e.printStackTrace();
                }

                if (settingsPage != null) {
                    Fragment fragment = getFragmentManager().findFragmentByTag(arDrone3FragmentTag);
                    Bundle bundle = new Bundle();

                    int firstSkySettingIndex = skyControllerSettingsPageManager.getStartingIndex();
                    // A starting index of -1 means there are no SkyController pages. Otherwise
                    // every position at or after it is set up by the SkyController manager; for
                    // example, with a start of 5, position 6 goes there.
                    if ((firstSkySettingIndex > -1) && (position >= firstSkySettingIndex)) {
                        skyControllerSettingsPageManager.onPageInit(pageList, position, settingsPage, bundle);
                    } else {
                        drone3SettingsPageManager.initPageListener(settingsPage, fragment);
                        drone3SettingsPageManager.onPageInit(pageList, position, settingsPage, bundle);
                    }

                    // The product is put into the bundle after the managers fill it, so this value
                    // replaces any "product" entry they wrote.
                    bundle.putInt("product", product.getValue());
                    settingsPage.setArguments(bundle);

                }
            }

            return settingsPage;
        }
    }

    /**
     * For example, GenericDebugSettingsPage at index 4 gives
     * "viewpager_com.renrinix.freeflight3.settings.generic.GenericDebugSettingsPage_4".
     */
    private static String generateTag(@NonNull final Class<? extends ARFragment> clazz, final int positionRaw) {
        return "viewpager_" + clazz.getName() + "_" + positionRaw;
    }

    @NonNull
    private String getTagFromPosition(final int positionRaw) {
        String tag;
        if (positionRaw >= 0 && positionRaw < pageList.size()) {
            Class<? extends ARFragment> pageClass = pageList.get(positionRaw);
            tag = generateTag(pageClass, positionRaw);
        } else {
            // Positions outside pageList get a tag that no generated page tag can equal.
            tag = "not_available_" + positionRaw;
        }
        return tag;
    }

    private int getPositionFromTag(@NonNull String tag) {
        // A tag counts only if it splits on "_" into exactly three parts; the last part is taken
        // as the position. For example, "not_available_5" also splits into three parts and yields
        // 5. Any other split, or a last part that is not a number, gives -1.
        String[] sTag = tag.split("_");
        if (sTag.length == 3) {
            try {
                return Integer.parseInt(sTag[2]);
            } catch (NumberFormatException numberFormatException) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    @Override
    public void onNotificationDictionaryChanged(Bundle bundle) {
        super.onNotificationDictionaryChanged(bundle);
        // Page changes are posted to the UI thread, because they update the title list, the
        // indicator and the adapter.
        MainARActivity activity = (MainARActivity) getARActivity();

        if (activity != null) {
            DeviceController deviceController = activity.getDeviceController();
            if (deviceController != null) {
                ARBundle arBundle = deviceController.getNotificationDictionary();
                if (arBundle != null) {
                    final Bundle debugSettingsBundle = arBundle.getBundle("DeviceControllerDebugSettingsStateInfoNotification");
                    boolean containsNotification = arBundle.getBundle("DeviceControllerDebugSettingsStateInfoNotification") != null;
                    // The debug page is added only when the debug bundle holds entries; an empty
                    // bundle means debug mode is off.
                    if (containsNotification && !debugSettingsBundle.isEmpty()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDebugPage();
                            }
                        });
                    }
                    // Any one of the three video notifications is enough to show the video
                    // settings page.
                    boolean showPageWithVideoSettings =
                            arBundle.getBundle("ARDrone3DeviceControllerPictureSettingsStateVideoRecordingModeChangedNotification") != null
                         || arBundle.getBundle("ARDrone3DeviceControllerPictureSettingsStateVideoFramerateChangedNotification") != null
                         || arBundle.getBundle("ARDrone3DeviceControllerPictureSettingsStateVideoStabilizationModeChangedNotification") != null;
                    if (showPageWithVideoSettings) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addVideoSettingsPage();
                            }
                        });
                    }
                    // An empty debug bundle still counts as received here, so listening stops once
                    // video notifications have also come in.
                    if (containsNotification && showPageWithVideoSettings) {
                        // both debug and video settings notifications were received, no need to listen anymore
                        unregisterReceiver();
                    }
                }
            }
        }
    }

    private void registerReceiver() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ARApplication.getAppContext());

        lbm.registerReceiver(notificationDictionaryReceiver,
                new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterReceiver() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ARApplication.getAppContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);
    }

    private void addDebugPage() {
        // The contains check means repeated notifications never add a second debug page.
        if (!pageList.contains(GenericDebugSettingsPage.class)) {
            pageList.add(GenericDebugSettingsPage.class);
            mTitles.add(getResources().getString(R.string.debug_settings).toUpperCase());

            // The indicator and the adapter are both refreshed, so the new page can be swiped to
            // and shows in the count.
            viewPagerIndicator.setCount(pageList.size());
            viewPagerAdapter.notifyDataSetChanged();
        }
    }

    private void addVideoSettingsPage() {
        if (!pageList.contains(ARDrone3VideoSettingsPage.class)) {
            // The video page is inserted at the image page's index, which pushes the image page
            // one place right. For example, with the image page at 3, video ends up at 3 and image
            // at 4. If there is no image page, nothing is added.
            int imageSettingsPageIndex = pageList.indexOf(ARDrone3ImageSettingsPage.class);
            if (imageSettingsPageIndex != -1) {
                mTitles.add(imageSettingsPageIndex, getResources().getString(R.string.PI300015).toUpperCase());
                pageList.add(imageSettingsPageIndex, ARDrone3VideoSettingsPage.class);

                setPageTransparent(imageSettingsPageIndex, true);
                // The order of settings-page titles and pages is preserved - so to mark also page
                // next to video-one as transparent, we set next index.
                setPageTransparent(imageSettingsPageIndex + 1, true);

                viewPagerIndicator.setCount(pageList.size());
                viewPagerAdapter.notifyDataSetChanged();
            }
        }
    }
}
