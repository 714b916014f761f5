/*
 * Hosts the fixed-wing settings pages in an infinite view pager whose page classes live in
 * pageList, filled by the fixed-wing page manager and, when a SkyController is attached or the
 * device is one, by the SkyController page manager. onCreateView reads the product from the
 * arguments and rebuilds pageList before calling super.onCreateView. It then checks the device
 * controller's notification dictionary for debug-settings info, and either adds the debug page at
 * once or registers a local broadcast receiver and requests the info. The inner adapter builds
 * fragments by reflection from pageList and tags each with class name and position, so it can find
 * existing fragments again and check they still match their slot.
 */
package com.renrinix.freeflight3.device.fixedwing;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.generic.ARGenericSettingsViewPager;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.settings.fixedwing.FixedWingSettingsPageManager;
import com.renrinix.freeflight3.settings.generic.GenericDebugSettingsPage;
import com.renrinix.freeflight3.settings.skycontroller.SkyControllerSettingsPageManager;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.viewpager.ARInfiniteViewPagerAdapter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class FixedWingSettingsViewPager extends ARGenericSettingsViewPager implements NotificationDictionaryReceiverDelegate {

    private static final String TAG = FixedWingSettingsViewPager.class.getSimpleName();
    /**
     * Default product, used only until onCreateView reads the "product" argument.
     */
    private ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE;

    /**
     * Ordered page classes where each index is a real pager position; fixed-wing pages come first,
     * then any SkyController pages, then the optional debug page at the end. The adapter and the
     * tag helpers all read this list.
     */
    private final List<Class<? extends ARFragment>> pageList = new ArrayList<>();

    private final FixedWingSettingsPageManager fixedWingSettingsPageManager = new FixedWingSettingsPageManager();
    private final SkyControllerSettingsPageManager skyControllerSettingsPageManager = new SkyControllerSettingsPageManager();

    /**
     * Tag of the FixedWingHUD fragment in getFragmentManager(); used to refresh the HUD after a
     * reset and as the listener given to fixed-wing pages.
     */
    private String fixedWingFragmentTag;

    /**
     * Delivers dictionary changes to onNotificationDictionaryChanged; it is registered only while
     * waiting for the debug-settings info.
     */
    private NotificationDictionaryReceiver notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);

    //region LifeCycle

    /**
     * Use this method to get an instance of this fragment
     */
    public static FixedWingSettingsViewPager newInstance(@NonNull final ARDISCOVERY_PRODUCT_ENUM productValue, boolean withSkyController) {
        // Only the product value goes into the arguments; withSkyController affects only the
        // titles, while the SkyController pages themselves are decided later in onCreateView from
        // the activity state.
        FixedWingSettingsViewPager fixedWingSettingsViewPager = new FixedWingSettingsViewPager();

        Bundle args = new Bundle();
        args.putInt("product", productValue.getValue());

        fixedWingSettingsViewPager.setArguments(args);

        // Title Pages
        ArrayList<String> titles = new ArrayList<>();
        Resources resources = ARApplication.getAppContext().getResources();

        FixedWingSettingsPageManager.addTitles(titles, resources);

        if (withSkyController) {
            SkyControllerSettingsPageManager.addTitles(titles, resources);
        }

        fixedWingSettingsViewPager.setPageTitles(titles);

        // The debug title goes last, matching addDebugPage, which appends the debug page at the
        // end of pageList.
        titles.add(resources.getString(R.string.debug_settings).toUpperCase());

        return fixedWingSettingsViewPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // If the key is missing, the current product value is kept.
            product = ARDISCOVERY_PRODUCT_ENUM.getFromValue(args.getInt("product", product.getValue()));
        }
        // addPages is given the list to add to, so clearing it first keeps pages from an earlier
        // view of this fragment from staying in the list.
        pageList.clear();
        fixedWingSettingsPageManager.addPages(pageList, product);

        // We keep the list of transparent Pages so we can restore the transparent property when new instance of the
        //  PagerAdapter is instantiated
        ArrayList<Integer> transparentPagesIndexes = new ArrayList<>();
        transparentPagesIndexes.addAll(fixedWingSettingsPageManager.getTransparentPageIndexes());

        MainARActivity activity = (MainARActivity) getARActivity();
        // && binds tighter than ||, so this reads as (the activity has a SkyController controller)
        // or (the device itself is a SkyController).
        if (activity != null && activity.getSkyControllerDeviceController() != null || DeviceUtils.isSkycontroller()) {
            skyControllerSettingsPageManager.addPages(pageList, product);
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);


        if (activity != null) {
            final DeviceController deviceController = activity.getDeviceController();
            if (deviceController != null) {
                // A null bundle means the debug info has not arrived yet. An empty bundle means it
                // arrived but there are no debug settings, so no page is added. A non-empty bundle
                // adds the debug page.
                Bundle bundle = deviceController.getNotificationDictionary().getBundle("DeviceControllerDebugSettingsStateInfoNotification");
                if (bundle == null) {
                    // If Bundle is null, then bond was not done, so we query info
                    registerReceiver();
                    // The receiver is registered before the request so that the dictionary-changed
                    // broadcast carrying the reply is not missed.
                    deviceController.userRequestDebugSettingsInfo();
                } else if (!bundle.isEmpty()) {
                    addDebugPage();
                }
            }
        }

        // Restore the Page Transparency Property
        for (Integer integer : transparentPagesIndexes) {
            setPageTransparent(integer, true);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops listening if the debug reply never arrived while this view existed.
        unregisterReceiver();
    }

    @Override
    public ARInfiniteViewPagerAdapter instantiateAdapter() {
        return new FixedWingPagerAdapter(getChildFragmentManager());
    }

    //endregion

    public void setFixedWingHudFragmentTag(String tag) {
        fixedWingFragmentTag = tag;
    }

    @Override
    protected void buttonClicked(View button) {
        // Reset restores the fixed-wing settings, then tells the HUD to re-read its piloting type
        // and handedness. The click still reaches super afterwards.
        if (button == resetButton) {
            Context context = ARApplication.getAppContext();

            fixedWingSettingsPageManager.resetSettings(context);

            final FixedWingHUD fixedWingHUD = (FixedWingHUD) getFragmentManager().findFragmentByTag(fixedWingFragmentTag);
            if (fixedWingHUD != null) {
                fixedWingHUD.pilotingTypeSettingsChanged();
                fixedWingHUD.leftHandedSettingsChanged();
            }
        }

        super.buttonClicked(button);
    }

    //region Tag
    private static String generateTag(@NonNull Class<? extends ARFragment> fragmentClass, int position) {
        // For position 3 this gives "viewpager_<class name>_3"; getPositionFromTag reads the third
        // underscore-separated part back as the position.
        return "viewpager_" + fragmentClass.getName() + "_" + position;
    }

    @NonNull
    private String getTagFromPosition(int position) {
        String s;
        if (position >= 0 && position < pageList.size()) {
            Class<? extends ARFragment> fragmentClass = pageList.get(position);
            s = generateTag(fragmentClass, position);
        } else {
            // Positions outside pageList get a tag that no generated tag can equal, so fragment
            // lookups by this tag find nothing.
            s = "not_available_" + position;
        }
        return s;
    }

    private int getPositionFromTag(@NonNull String tag) {
        // Stays -1 unless the tag splits into exactly three parts and the last part parses as an
        // integer.
        int position = -1;
        String[] sTag = tag.split("_");
        if (sTag.length == 3) {
            try {
                position = Integer.parseInt(sTag[2]);
            } catch (NumberFormatException e) {
            }
        }
        return position;
    }
    //endregion

    //region Notification BroadcastReceiver
    private void registerReceiver() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ARApplication.getAppContext());
        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterReceiver() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ARApplication.getAppContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);
    }

    /*****************************************
     *
     *         Debug Settings Page
     *
     *****************************************/
    private void addDebugPage() {
        // The contains check means repeated calls, from onCreateView and from the receiver, add
        // the page only once. The indicator count and the adapter are then updated to the new list
        // size.
        if (!pageList.contains(GenericDebugSettingsPage.class)) {
            pageList.add(GenericDebugSettingsPage.class);
            viewPagerIndicator.setCount(pageList.size());
            viewPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNotificationDictionaryChanged(Bundle bundle) {
        super.onNotificationDictionaryChanged(bundle);

        // Once the debug bundle exists, whether or not it is empty, the receiver is removed, so it
        // fires at most one useful time. A non-empty bundle posts addDebugPage to the UI thread,
        // because that method changes the pager views.
        MainARActivity activity = (MainARActivity) getARActivity();
        if (activity != null) {
            final DeviceController deviceController = activity.getDeviceController();
            if (deviceController != null) {
                Bundle debugBundle = deviceController.getNotificationDictionary().getBundle("DeviceControllerDebugSettingsStateInfoNotification");
                if (debugBundle != null) {
                    if (!debugBundle.isEmpty()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDebugPage();
                            }
                        });
                    }
                    unregisterReceiver();
                }
            }
        }
    }
    //endregion

    private class FixedWingPagerAdapter extends ARInfiniteViewPagerAdapter {

        /**
         * True when a SkyController controller is attached, the device is a SkyController, or the
         * activity's controller type is gamepad.
         */
        private boolean isHIDController = false;

        private FixedWingPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);

            isHIDController = (getActivity() != null && ((MainARActivity) getActivity()).getSkyControllerDeviceController() != null) || DeviceUtils.isSkycontroller();
            isHIDController = isHIDController || ((MainARActivity) getARActivity()).getDeviceControllerType() == MainARActivity.ENUM_DEVICE_CONTROLLER_TYPE.DEVICE_CONTROLLER_GAMEPAD;
        }

        //region Override ARInfiniteViewPagerAdapter
        @Override
        public int getRealCount() {
            // The real page count; positions passed to the methods below are indexes into
            // pageList.
            return pageList.size();
        }

        @Override
        public String getTagForFragment(int realPosition, Fragment fragment) {
            return getTagFromPosition(realPosition);
        }

        @Override
        public boolean existInDataSet(Object object, int realPosition) {
            // Objects that are not ARFragments, or are not added, count as present. An added
            // fragment stays only if a tag built from its class and this position equals the tag
            // the current pageList gives for that position. For example, appending the debug page
            // leaves the tags of earlier pages unchanged.
            if (object instanceof ARFragment && ((Fragment) object).isAdded()) {
                String tag = generateTag(((ARFragment) object).getClass(), realPosition);
                String tagFromPosition = getTagFromPosition(realPosition);

                Log.d(TAG, "existInDataSet tag=[" + tag + "] tagFromPosition=[" + tagFromPosition + "]");
                return tagFromPosition.equals(tag);
            }
            return true;
        }

        @Override
        public int getItemPosition(Object object) {
            // Fragment should always be recreated
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof Fragment && ((Fragment) object).isAdded()) {
                String tag = ((Fragment) object).getTag();
                Log.d(TAG, "destroying tag=[" + tag + "] - " + object);
                // For added fragments, the real position is taken from the fragment's tag rather
                // than from the pager's position; a tag that cannot be parsed yields -1.
                int realPosition = getPositionFromTag(tag);
                super.destroyItemAtRealPosition(container, realPosition, object);
            } else {
                super.destroyItem(container, position, object);
            }
        }

        @Override
        public Fragment getItem(int i) {
            // An existing fragment with the same tag is reused; otherwise a new one is built
            // through the public no-argument constructor. If that fails, null is returned.
            ARFragment fragment = (ARFragment) getAttachedFragmentManager().findFragmentByTag(getTagFromPosition(i));
            if (fragment == null) {
                Class<? extends ARFragment> fragmentClass = pageList.get(i);
                try {
                    Constructor<? extends ARFragment> constructor = fragmentClass.getConstructor();
                    fragment = constructor.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (fragment != null) {
                    Fragment fragmentListener = getFragmentManager().findFragmentByTag(fixedWingFragmentTag);
                    Bundle args = new Bundle();

                    int skyControllerStartingIndex = skyControllerSettingsPageManager.getStartingIndex();
                    // A starting index of -1 means there are no SkyController pages. Pages at or
                    // after the index get SkyController setup; the others get the HUD as listener
                    // plus fixed-wing setup.
                    if (skyControllerStartingIndex > -1 && i >= skyControllerStartingIndex) {
                        skyControllerSettingsPageManager.onPageInit(pageList, i, fragment, args);
                    } else {
                        fixedWingSettingsPageManager.initPageListener(fragment, fragmentListener);
                        fixedWingSettingsPageManager.onPageInit(pageList, i, fragment, args);
                    }

                    // Every newly built page receives the product, added after the manager has
                    // filled its own arguments.
                    args.putInt("product", product.getValue());
                    fragment.setArguments(args);
                }
            }

            return fragment;
        }
        //endregion
    }
}
