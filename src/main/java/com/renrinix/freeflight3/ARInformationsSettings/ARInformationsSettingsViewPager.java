/*
 * Builds a swipeable settings pager whose pages depend on the connected SkyController and drone.
 * updatePageList rebuilds an ordered list of page classes and the matching titles, and an inner
 * adapter creates each page on demand. Each page is tagged with its class name and position, so it
 * can be found again and replaced when a rebuild puts a different class at its position.
 * Connection, disconnection and notification-dictionary callbacks trigger rebuilds. The visible
 * page is saved by class and restored after a rebuild or recreation.
 */
package com.renrinix.freeflight3.ARInformationsSettings;

import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.controller.devicecontrollers.MiniDroneDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.freeflight3.generic.ARGenericSettingsViewPager;
import com.renrinix.freeflight3.informations.R;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.menusmanager.MainNavigationController;
import com.renrinix.freeflight3.settings.ardrone3.ARDrone3ImageSettingsPage;
import com.renrinix.freeflight3.settings.ardrone3.ARDrone3SettingsPageManager;
import com.renrinix.freeflight3.settings.ardrone3.ARDrone3VideoSettingsPage;
import com.renrinix.freeflight3.settings.generic.GenericChargeSettingsPage;
import com.renrinix.freeflight3.settings.generic.GenericDebugSettingsPage;
import com.renrinix.freeflight3.settings.generic.OnDeviceDisconnectionListener;
import com.renrinix.freeflight3.settings.jumpingsumo.JumpingSumoInfoSettingsPage;
import com.renrinix.freeflight3.settings.jumpingsumo.JumpingSumoMediaSettingsPage;
import com.renrinix.freeflight3.settings.jumpingsumo.JumpingSumoNetworkSettingsPage;
import com.renrinix.freeflight3.settings.jumpingsumo.JumpingSumoPilotingSettingsPage;
import com.renrinix.freeflight3.settings.jumpingsumo.JumpingSumoSpeedSettingsPage;
import com.renrinix.freeflight3.settings.minidrone.MiniDroneChargeSettingsPage;
import com.renrinix.freeflight3.settings.minidrone.MiniDroneInfoSettingsPage;
import com.renrinix.freeflight3.settings.minidrone.MiniDroneNetworkSettingsPage;
import com.renrinix.freeflight3.settings.minidrone.MiniDronePilotingModeSettingsPage;
import com.renrinix.freeflight3.settings.minidrone.MiniDronePilotingSettingsPage;
import com.renrinix.freeflight3.settings.minidrone.MiniDroneSpeedSettingsPage;
import com.renrinix.freeflight3.settings.skycontroller.SkyControllerSettingsPageManager;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.viewpager.ARInfiniteViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ARInformationsSettingsViewPager extends ARGenericSettingsViewPager {

    private static final String TAG = ARInformationsSettingsViewPager.class.getSimpleName();
    /**
     * Bundle key for the class name of the visible page; a class survives a rebuild that shifts
     * indexes, a plain position would not.
     */
    private static final String KEY_VIEW_PAGER_CURRENT_PAGE_CLASS = "viewpager_page_class";

    /**
     * Page classes in pager order; an index here is a real pager position. The code in this class
     * adds one title to mTitles for each class it adds, keeping the two lists aligned.
     */
    private final List<Class<? extends ARFragment>> fragmentClassList = new ArrayList<>();

    /**
     * Set by updatePageList for each page group it added; displayDrone3Settings also gates the
     * reset and disconnection handling.
     */
    private boolean displaySCSettings;
    private boolean displayDrone3Settings;
    private boolean displayJumpingSumoSettings;
    private boolean displayMiniDroneSettings;

    /**
     * Stays at PRODUCT_MAX unless updatePageList finds a current service to take the product from.
     */
    private ARDISCOVERY_PRODUCT_ENUM currentProduct = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX;

    private final ARDrone3SettingsPageManager drone3SettingsPageManager = new ARDrone3SettingsPageManager();
    private final SkyControllerSettingsPageManager skyControllerSettingsPageManager = new SkyControllerSettingsPageManager();

    /**
     * Guards registerReceiver and unregisterReceiver so repeated calls register or unregister the
     * receiver at most once.
     */
    private boolean registered;
    private NotificationDictionaryReceiver notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fills the page list before super.onCreateView builds the pager and adapter, so they see
        // the current pages.
        updatePageList();

        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundResource(R.drawable.common_default_background);

        // Restores the saved page by class name; if that class is no longer in the rebuilt list,
        // setPositionFromClass falls back to position 0.
        Class<? extends ARFragment> currentClass = null;
        if (savedInstanceState != null) {
            String className = savedInstanceState.getString(KEY_VIEW_PAGER_CURRENT_PAGE_CLASS);
            if (className != null) {
                currentClass = getFragmentClassFromName(className);
            }
        }
        if (currentClass != null) {
            setPositionFromClass(currentClass);
        }

        // The indicator shows one dot per entry in fragmentClassList.
        viewPagerIndicator.setCount(fragmentClassList.size());


        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (viewPager != null && viewPagerAdapter != null) {
            int position = viewPager.getCurrentItem();
            // The current item is used directly as an index into fragmentClassList, so the saved
            // value is the class shown there.
            outState.putString(KEY_VIEW_PAGER_CURRENT_PAGE_CLASS, fragmentClassList.get(position).getName());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the broadcast receiver with the view so dictionary broadcasts stop reaching a
        // fragment whose pages are gone.
        unregisterReceiver();
    }

    @Override
    public ARInfiniteViewPagerAdapter instantiateAdapter() {
        return new InformationsSettingsPageAdapter(getChildFragmentManager());
    }

    @Override
    protected void buttonClicked(View view) {
        if (view == backButton) {
            // The visible page gets first chance to handle back; the welcome screen is shown only
            // when the page does not consume it.
            Fragment fragment = getFragmentForPosition(viewPager.getCurrentItem());
            boolean caught = false;
            if (fragment instanceof ARFragment) {
                caught = ((ARFragment) fragment).onBackPressed();
            }
            if (!caught) {
                ((MainARActivity) getARActivity()).displayDefaultWelcome();
            }
        } else if (view == resetButton) {

            // Drone3 settings are reset through their page manager before the base class handles
            // the reset button.
            if (displayDrone3Settings) {
                drone3SettingsPageManager.resetSettings(getARActivity());
            }

            super.buttonClicked(view);
        } else {
            super.buttonClicked(view);
        }
    }

    //=============================================================================================
    //  PAGER TAGS
    //=============================================================================================

    private static String generateTag(@NonNull Class<? extends ARFragment> fragmentClass, int position) {
        // Tag format is "viewpager_<class name>_<position>", for example a speed page at position
        // 3 gets "viewpager_<its full class name>_3".
        return "viewpager_" + fragmentClass.getName() + "_" + position;

    }

    @NonNull
    private String getTagFromPosition(int position) {
        String s;
        // Positions outside the list get a "not_available_" tag that no created page carries, so
        // lookups with it find nothing.
        if (position >= 0 && position < fragmentClassList.size()) {
            Class<? extends ARFragment> fragmentClass = fragmentClassList.get(position);

            s = generateTag(fragmentClass, position);
        } else {
            s = "not_available_" + position;
        }
        return s;
    }

    /**
     * Reads the position back from a tag by splitting on underscores. "viewpager_a.b.Page_2" gives
     * three parts and returns 2; any other part count, such as a class name containing an
     * underscore, or a non-numeric last part returns -1.
     */
    private int getPositionFromTag(@NonNull String tag) {
        String[] sTag = tag.split("_");
        if (sTag.length == 3) {
            try {
                return Integer.parseInt(sTag[2]);
            } catch (NumberFormatException ignore) {
            }
        }
        return -1;
    }

    @Nullable
    private Fragment getFragmentForPosition(int position) {
        // Works only because the adapter tags every page through getTagForFragment, which uses the
        // same format.
        String tag = getTagFromPosition(position);
        return getChildFragmentManager().findFragmentByTag(tag);
    }


    /**
     * Adapter over fragmentClassList whose page identity is its tag, so pages survive or are
     * replaced correctly when the list is rebuilt.
     */
    private class InformationsSettingsPageAdapter extends ARInfiniteViewPagerAdapter {

        public InformationsSettingsPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getRealCount() {
            return fragmentClassList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // For an attached page, the real position is recovered from the page's own tag instead
            // of the given position, because a rebuild may have shifted the list; an unexpected
            // tag yields -1.
            if ((object instanceof Fragment) &&
                    ((Fragment) object).isAdded()) {
                String tag = ((Fragment) object).getTag();
                Log.d(TAG, "destroying tag=[" + tag + "] - " + object);
                int realPosition = getPositionFromTag(tag);
                super.destroyItemAtRealPosition(container, realPosition, object);
            } else {
                super.destroyItem(container, position, object);
            }
        }


        @Override
        public boolean existInDataSet(Object object, int position) {
            if ((object instanceof ARFragment) &&
                    ((Fragment) object).isAdded()) {
                String tag = generateTag(((ARFragment) object).getClass(), position);
                String tagFromPosition = getTagFromPosition(position);
                Log.d(TAG, "existInDataSet tag=[" + tag + "] tagFromPosition=[" + tagFromPosition + "]");
                if (!tagFromPosition.equals(tag)) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public Fragment getItem(int position) {
            // Reuses a page already held by the fragment manager under the same tag, such as one
            // restored after recreation.
            Fragment fragment = getAttachedFragmentManager().findFragmentByTag(getTagFromPosition(position));
            if (fragment == null) {

                Class<? extends ARFragment> fragmentClass = fragmentClassList.get(position);
                try {
                    Bundle args = new Bundle();
                    // Needs a public no-argument constructor; if instantiation fails, the
                    // exception is printed and null is returned.
                    fragment = fragmentClass.newInstance();
                    // Every page gets the product value. The media page also gets PRODUCT_ARG and
                    // skips the managers. Pages at or after the drone3 starting index, when it is
                    // not -1, go to the drone3 manager. Every other page, including the first page
                    // and non-drone3 drone pages, goes to the SkyController manager.
                    args.putInt("product", currentProduct.getValue());

                    int drone3ControllerStartingIndex = drone3SettingsPageManager.getStartingIndex();

                    if (fragmentClass == JumpingSumoMediaSettingsPage.class) {
                        args.putInt("PRODUCT_ARG", currentProduct.getValue());
                        fragment.setArguments(args);
                    } else if (drone3ControllerStartingIndex > -1 &&
                            position >= drone3ControllerStartingIndex) {
                        drone3SettingsPageManager.onPageInit(fragmentClassList, position, (ARFragment) fragment, args);
                    } else {
                        skyControllerSettingsPageManager.onPageInit(fragmentClassList, position, (ARFragment) fragment, args);
                    }
                    fragment.setArguments(args);
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged,
            // so all pages are resolved again after a rebuild.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public String getTagForFragment(int position, Fragment fragment) {
            // Ties the adapter's fragment tags to generateTag, which the tag lookups in this class
            // rely on.
            return getTagFromPosition(position);
        }
    }

    //===========================================================================
    //          PAGE LIST
    //===========================================================================

    private void addVideoSettingsPage() {
        // Runs only when the video page is missing and the image page is present, so repeated
        // calls never duplicate it. The video page and its title are inserted at the image page's
        // index, pushing the image page one further; with the image page at 4, video becomes 4 and
        // image 5, and both are marked transparent.
        if (!fragmentClassList.contains(ARDrone3VideoSettingsPage.class)) {
            int imageSettingsPageIndex = fragmentClassList.indexOf(ARDrone3ImageSettingsPage.class);
            if (imageSettingsPageIndex != -1) {
                mTitles.add(imageSettingsPageIndex, getResources().getString(R.string.PI300015).toUpperCase());
                fragmentClassList.add(imageSettingsPageIndex, ARDrone3VideoSettingsPage.class);
                setPageTransparent(imageSettingsPageIndex, true);
                setPageTransparent(imageSettingsPageIndex + 1, true);
                viewPagerIndicator.setCount(fragmentClassList.size());
                viewPagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Remembers the visible page's class, clears and refills the page and title lists from the
     * current controllers, then moves back to that class.
     */
    private void updatePageList() {
        Log.d(TAG, "updatePageList activity = " + getActivity());
        int currentPosition;
        // Before the base class has built the pager there is no current item, so position 0 is
        // assumed.
        if (viewPager != null) {
            currentPosition = viewPager.getCurrentItem();
        } else {
            currentPosition = 0;
        }

        Class<? extends ARFragment> currentClass;
        // On the first call the list is still empty, so no class is remembered and the pager ends
        // on position 0.
        if (currentPosition >= 0 &&
                currentPosition < fragmentClassList.size()) {
            currentClass = fragmentClassList.get(currentPosition);
        } else {
            currentClass = null;
        }


        fragmentClassList.clear();

        displayDrone3Settings = false;
        displaySCSettings = false;
        displayJumpingSumoSettings = false;
        displayMiniDroneSettings = false;

        if (mTitles == null) {
            mTitles = new ArrayList<>();
        } else {
            mTitles.clear();
        }


        // Reset so a product from a service that is gone does not outlive the rebuild.
        currentProduct = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX;

        // Off a SkyController device, this page holds index 0 with an empty title, and every other
        // page follows it.
        if (!DeviceUtils.isSkycontroller()) {
            // first viewpager is not visible
            fragmentClassList.add(ARInformationsSettingsChoose.class);
            mTitles.add("");
        }

        // Product pages are added only under MainARActivity; otherwise the list holds at most the
        // first page.
        if (getARActivity() instanceof MainARActivity) {

            Resources resources = getResources();
            MainARActivity activity = ((MainARActivity) getARActivity());
            MainNavigationController mnc = activity.getMainNavigationController();
            if (mnc != null) {
                if (mnc.getCurrentService() != null) {
                    // The product comes from the current service's product ID; without a
                    // navigation controller or service it stays PRODUCT_MAX.
                    currentProduct = ARDiscoveryService.getProductFromProductID(mnc.getCurrentService().getProductID());
                }
            }

            // SkyController pages are added before any drone pages, so drone pages, and the drone3
            // starting index, come after them.
            if ((activity.getSkyControllerDeviceController() != null) ||
                    (DeviceUtils.isSkycontroller())) {
                displaySCSettings = true;
                skyControllerSettingsPageManager.addPages(fragmentClassList, currentProduct);
                SkyControllerSettingsPageManager.addTitles(mTitles, resources);
            }

            DeviceController deviceController = activity.getDeviceController();
            // At most one drone page group is added, chosen by the device controller's type.
            if (deviceController instanceof ARDrone3DeviceController) {
                displayDrone3Settings = true;
                drone3SettingsPageManager.addPages(fragmentClassList, currentProduct);
                ARDrone3SettingsPageManager.addTitles(mTitles, resources);
            } else if (deviceController instanceof JumpingSumoDeviceController) {
                displayJumpingSumoSettings = true;
                addJumpingSumoSettingsPages(currentProduct);
            } else if (deviceController instanceof MiniDroneDeviceController) {
                displayMiniDroneSettings = true;
                addMiniDroneSettingsPages(currentProduct);
            }

            // Debug settings are always considered last, so that page sits at the end of the list.
            addDebugSettingsPages(deviceController);
        }

        if (viewPagerIndicator != null) {
            viewPagerIndicator.setCount(fragmentClassList.size());
        }

        if (viewPagerAdapter != null) {
            viewPagerAdapter.notifyDataSetChanged();
        }

        // If the remembered class was not re-added, the pager goes to position 0.
        setPositionFromClass(currentClass);
    }

    private void addJumpingSumoSettingsPages(ARDISCOVERY_PRODUCT_ENUM product) {
        // Evo order is media, piloting, speed, charge, network, info; otherwise piloting, speed,
        // media, network, info. A title is added for each page in the same order.
        boolean isEvo = ARProductUtils.isEvo(product);
        Resources res = getResources();
        Locale locale = Locale.getDefault();
        if (isEvo) {
            fragmentClassList.add(JumpingSumoMediaSettingsPage.class);
            mTitles.add(res.getString(R.string.PI006000).toUpperCase(locale));
        }
        fragmentClassList.add(JumpingSumoPilotingSettingsPage.class);
        fragmentClassList.add(JumpingSumoSpeedSettingsPage.class);
        mTitles.add(res.getString(R.string.PI001000).toUpperCase(locale));
        mTitles.add(res.getString(R.string.PI002000).toUpperCase(locale));
        if (isEvo) {
            fragmentClassList.add(GenericChargeSettingsPage.class);
            mTitles.add(res.getString(R.string.PI190008).toUpperCase(locale));
        } else {
            fragmentClassList.add(JumpingSumoMediaSettingsPage.class);
            mTitles.add(res.getString(R.string.PI006000).toUpperCase(locale));
        }
        fragmentClassList.add(JumpingSumoNetworkSettingsPage.class);
        fragmentClassList.add(JumpingSumoInfoSettingsPage.class);
        mTitles.add(res.getString(R.string.PI003000).toUpperCase(locale));
        mTitles.add(res.getString(R.string.PI004000).toUpperCase(locale));
    }

    private void addMiniDroneSettingsPages(ARDISCOVERY_PRODUCT_ENUM product) {
        Resources res = getResources();
        Locale locale = Locale.getDefault();
        // The two piloting pages share one title resource; the charge page is added only for Evo
        // products.
        fragmentClassList.add(MiniDronePilotingSettingsPage.class);
        fragmentClassList.add(MiniDronePilotingModeSettingsPage.class);
        fragmentClassList.add(MiniDroneSpeedSettingsPage.class);
        mTitles.add(res.getString(R.string.PI001000).toUpperCase(locale));
        mTitles.add(res.getString(R.string.PI001000).toUpperCase(locale));
        mTitles.add(res.getString(R.string.PI002000).toUpperCase(locale));
        if (ARProductUtils.isEvo(product)) {
            fragmentClassList.add(MiniDroneChargeSettingsPage.class);
            mTitles.add(res.getString(R.string.PI190008).toUpperCase(locale));
        }
        fragmentClassList.add(MiniDroneNetworkSettingsPage.class);
        fragmentClassList.add(MiniDroneInfoSettingsPage.class);
        mTitles.add(res.getString(R.string.PI003000).toUpperCase(locale));
        mTitles.add(res.getString(R.string.PI004000).toUpperCase(locale));
    }


    /**
     * With no debug bundle in the dictionary yet, the receiver is registered and the device is
     * asked for its debug settings; the reply arrives through onNotificationDictionaryChanged,
     * which rebuilds the list. Once the bundle is present, the receiver is dropped and the page is
     * added only if the bundle has entries.
     */
    private void addDebugSettingsPages(@Nullable DeviceController deviceController) {
        if (deviceController != null) {
            Bundle debugSettings = deviceController.getNotificationDictionary().getBundle("DeviceControllerDebugSettingsStateInfoNotification");
            if (debugSettings == null) {
                registerReceiver();
                deviceController.userRequestDebugSettingsInfo();
            } else {
                unregisterReceiver();
                if (!debugSettings.isEmpty()) {
                    fragmentClassList.add(GenericDebugSettingsPage.class);
                    mTitles.add(getResources().getString(R.string.debug_settings).toUpperCase());
                }
            }
        }
    }


    private void setPositionFromClass(@Nullable Class<? extends ARFragment> fragmentClass) {
        // indexOf returns -1 for null or a missing class, and that leaves position 0. The jump is
        // not animated.
        int newCurrentClassIndex = fragmentClassList.indexOf(fragmentClass);
        int newPosition = 0;
        if (newCurrentClassIndex >= 0 &&
                newCurrentClassIndex < fragmentClassList.size()) {
            newPosition = newCurrentClassIndex;
        }
        if (viewPager != null) viewPager.setCurrentItem(newPosition, false);
    }

    /**
     * Returns null when the class cannot be loaded, so onCreateView leaves the position alone.
     */
    private Class<? extends ARFragment> getFragmentClassFromName(@NonNull String className) {
        Class<? extends ARFragment> currentClass = null;
        try {
            currentClass = (Class<? extends ARFragment>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (LinkageError e) {
            e.printStackTrace();
        }
        return currentClass;
    }

    private void registerReceiver() {
        if (!registered) {
            // Uses the application context, so registration does not depend on this fragment's
            // activity.
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ARApplication.getAppContext());
            lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
            registered = true;
        }
    }

    private void unregisterReceiver() {
        if (registered) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ARApplication.getAppContext());
            lbm.unregisterReceiver(notificationDictionaryReceiver);
            registered = false;
        }

    }

    //=============================================================================================
    //      DEVICE CONTROLLER SCHEMA
    //=============================================================================================

    @Override
    public void onDeviceControllerConnected() {
        // A newly connected drone changes which page groups apply, so the list is rebuilt.
        updatePageList();
    }


    @Override
    public void onSkyControllerDeviceControllerConnected() {
        // A newly connected SkyController adds its pages, so the list is rebuilt.
        updatePageList();
    }

    @Override
    public boolean returnWelcomeOnDeviceConnectionChanged(int productId) {
        return false;
    }


    @Override
    public ARFRAGMENT_ACTION_ENUM executeActionOnDisconnect(boolean manual) {

        ARFRAGMENT_ACTION_ENUM action;
        // The visible drone3 page is told about the disconnection first, if it listens for it.
        if (displayDrone3Settings) {
            Fragment fragment = getFragmentForPosition(viewPager.getCurrentItem());
            if (fragment instanceof OnDeviceDisconnectionListener) {
                ((OnDeviceDisconnectionListener) fragment).onDeviceDisconnection();
            }
        }

        // On an automatic disconnection the drone3 manager handles it, the list is rebuilt without
        // the lost device's pages, and this screen stays shown; a manual disconnection returns the
        // default action.
        if (!manual) {

            if (displayDrone3Settings) {
                if (getARActivity() instanceof MainARActivity) {
                    drone3SettingsPageManager.handleDeviceDisconnection(((MainARActivity) getARActivity()));
                }
            }

            updatePageList();
            action = ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_SHOULD_STAY_ON_CURRENT_FRAGMENT;
        } else {
            action = ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_DEFAULT;
        }

        return action;
    }

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary) {
        super.onNotificationDictionaryChanged(dictionary);
        // The activity is cast before the null check; a null activity skips all work.
        MainARActivity activity = ((MainARActivity) getARActivity());
        if (activity != null) {
            DeviceController mDeviceController = activity.getDeviceController();
            if (mDeviceController != null) {

                final ARBundle newNotificationDictionary = mDeviceController.getNotificationDictionary();
                if (newNotificationDictionary != null) {
                    final Bundle bundle = newNotificationDictionary.getBundle("DeviceControllerDebugSettingsStateInfoNotification");
                    boolean hasBundle = (newNotificationDictionary.getBundle("DeviceControllerDebugSettingsStateInfoNotification") != null);
                    // Rebuilds only once the debug bundle has entries; the rebuild, like the video
                    // page insert below, is posted to the UI thread because it changes the pager.
                    if (hasBundle && !bundle.isEmpty()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updatePageList();
                            }
                        });
                    }

                    boolean addVideoSettings = false;

                    // Any one of the three video state notifications is enough to add the video
                    // settings page.
                    if (newNotificationDictionary.getBundle("ARDrone3DeviceControllerPictureSettingsStateVideoRecordingModeChangedNotification") != null ||
                            newNotificationDictionary.getBundle("ARDrone3DeviceControllerPictureSettingsStateVideoFramerateChangedNotification") != null ||
                            newNotificationDictionary.getBundle("ARDrone3DeviceControllerPictureSettingsStateVideoStabilizationModeChangedNotification") != null) {
                        addVideoSettings = true;
                    }

                    if (addVideoSettings) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addVideoSettingsPage();
                            }
                        });
                    }

                    // Keep broadcast receiver if needed
                    if (hasBundle &&
                            addVideoSettings) {
                        unregisterReceiver();
                    }
                }
            }
        }
    }

}
