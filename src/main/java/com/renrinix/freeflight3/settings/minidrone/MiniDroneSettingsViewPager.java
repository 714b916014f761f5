/*
 * Builds the swipeable settings pager for a mini drone and picks its pages and colors from the
 * product model. newInstance stores the model in the arguments and fills the static page table.
 * instantiateAdapter rebuilds that table from the arguments if it is missing, and onCreateView
 * reads the model into productModel for theming. The inner adapter maps a pager position to a page
 * class and reuses an attached page found by its tag or creates one. It also wires the piloting
 * pages to the parent fragment named by setMiniDroneFragmentTag and applies the model's colors.
 * Accessory config notifications go to an AccessoryController built in onCreateView.
 */
package com.renrinix.freeflight3.settings.minidrone;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM;
import com.renrinix.arsdk.argraphics.ARCustomTheme;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.MiniDroneDeviceController;
import com.renrinix.freeflight3.device.AccessoryController;
import com.renrinix.freeflight3.generic.ARGenericSettingsViewPager;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.viewpager.ARInfiniteViewPagerAdapter;

public class MiniDroneSettingsViewPager extends ARGenericSettingsViewPager
{
    /* INTERNALS */
    private static final String TAG = MiniDroneSettingsViewPager.class.getSimpleName();
    private static final boolean DEBUG = false;

    /* SETTINGS PAGES */
    private static final int SETTINGS_PAGE_PILOTING = 0;
    private static final int SETTINGS_PAGE_PILOTING_MODE = 1;
    public static final int SETTINGS_PAGE_SPEED = 2;
    public static final int SETTINGS_PAGE_CHARGE = 3;
    private static final int SETTINGS_PAGE_NETWORK = 4;
    private static final int SETTINGS_PAGE_INFO = 5;

    /**
     * Page table keyed by the SETTINGS_PAGE_* constants, whose keys can have gaps. It is static,
     * so all instances share it and each newInstance call replaces it with the list for the latest
     * model.
     */
    private static SparseArray<Class<? extends ARFragment>> settingsFragments;
    private static final String PRODUCT_MODEL_ARG = "PRODUCT_MODEL_ARG";
    /**
     * The MAX sentinel falls into updateTheme's default case until onCreateView replaces it with
     * the model from the arguments.
     */
    private ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM productModel = ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM.ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_MAX;

    /**
     * Tag of a fragment in this pager's own fragment manager that getItem gives to the piloting
     * pages as their listener. That fragment must implement MiniDronePilotingSettingsListener, or
     * the cast in getItem throws.
     */
    private String miniDroneFragmentTag;
    private AccessoryController accessoryController;

    private class MinidronePagerAdapter extends ARInfiniteViewPagerAdapter
    {
        private MinidronePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getRealCount()
        {
            // Counts only the pages that were added: five for a non-Evo model, which has no charge
            // page, and six for an Evo one.
            return settingsFragments.size();
        }

        public Class<? extends ARFragment> getFragmentClass(int position)
        {
            // Position is an index, not a page constant. Without the charge page the keys are 0,
            // 1, 2, 4, 5, so position 3 resolves through keyAt(3) = 4 to the network page.
            return settingsFragments.get(settingsFragments.keyAt(position));
        }

        @Override
        public String getTagForFragment(int position, Fragment fragment)
        {
            // The class simple name is the tag, so getItem can find an attached page of that
            // class; the fragment argument is ignored.
            return getFragmentClass(position).getSimpleName();
        }

        @Override
        public Fragment getItem(int position)
        {
            // Reuses a page already held under that tag instead of building a duplicate. A reused
            // page is not given the listener again and only gets its theme refreshed.
            ARFragment frag = (ARFragment) getAttachedFragmentManager().findFragmentByTag(getTagForFragment(position, null));
            // The listener is looked up in the manager that holds this pager, not in the manager
            // that holds the pages.
            Fragment parent = MiniDroneSettingsViewPager.this.getFragmentManager().findFragmentByTag(miniDroneFragmentTag);
            int realPosition;

            if (frag == null)
            {
                try
                {
                    // Pages are created by reflection, so each page class needs an accessible
                    // no-argument constructor. On failure the stack trace is printed and frag
                    // stays null, which updateTheme skips.
                    frag = getFragmentClass(position).newInstance();
                    realPosition = settingsFragments.keyAt(position);
                    // Switching on the table key rather than the position keeps the listener on
                    // the right pages when the charge page is absent.
                    switch (realPosition)
                    {
                        case SETTINGS_PAGE_PILOTING:
                            ((MiniDronePilotingSettingsPage) frag).setListener((MiniDronePilotingSettingsListener) parent);
                            break;
                        case SETTINGS_PAGE_PILOTING_MODE:
                            ((MiniDronePilotingModeSettingsPage) frag).setListener((MiniDronePilotingSettingsListener) parent);
                            break;
                    }
                }
                catch (java.lang.InstantiationException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
            updateTheme(frag);

            return frag;
        }

        private void updateTheme(ARFragment fragment)
        {
            ARCustomTheme arCustomTheme = null;
            final Resources r = getResources();
            // Each known model maps to its main and text colors. Any other value, including the
            // MAX sentinel, logs an error and leaves the theme null, and that null theme is still
            // passed to the page.
            switch (productModel)
            {
                case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_BLAZE:
                    arCustomTheme = new ARCustomTheme(r.getColor(R.color.blaze_main), r.getColor(R.color.blaze_text));
                    break;
                case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_MARS:
                    arCustomTheme = new ARCustomTheme(r.getColor(R.color.mars_main), r.getColor(R.color.mars_text));
                    break;
                case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_MCLANE:
                    arCustomTheme = new ARCustomTheme(r.getColor(R.color.mcclane_main), r.getColor(R.color.mcclane_text));
                    break;
                case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_NEWZ:
                    arCustomTheme = new ARCustomTheme(r.getColor(R.color.newz_main), r.getColor(R.color.newz_text));
                    break;
                case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_ORAK:
                    arCustomTheme = new ARCustomTheme(r.getColor(R.color.orak_main), r.getColor(R.color.orak_text));
                    break;
                case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_SWAT:
                    arCustomTheme = new ARCustomTheme(r.getColor(R.color.swat_main), r.getColor(R.color.swat_text));
                    break;
                case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_RS_TRAVIS:
                    arCustomTheme = new ARCustomTheme(r.getColor(R.color.travis_main), r.getColor(R.color.travis_text));
                    break;
                default:
                    Log.e(TAG, "default case, should not happen");
                    break;
            }
            if (fragment != null)
            {
                fragment.setCustomTheme(arCustomTheme);
            }

        }
    }

    public void setMiniDroneFragmentTag(String tag)
    {
        miniDroneFragmentTag = tag;
    }

    /**
     * The piloting, piloting-mode, speed, network and info pages are always added. The charge page
     * is added only when ARProductUtils.isEvo accepts the model.
     */
    private static final SparseArray<Class<? extends ARFragment>> createSettingsArray(ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM productModel)
    {
        final SparseArray<Class<? extends ARFragment>> ret = new SparseArray<>();

        ret.put(SETTINGS_PAGE_PILOTING, MiniDronePilotingSettingsPage.class);
        ret.put(SETTINGS_PAGE_PILOTING_MODE, MiniDronePilotingModeSettingsPage.class);
        ret.put(SETTINGS_PAGE_SPEED, MiniDroneSpeedSettingsPage.class);
        if (ARProductUtils.isEvo(productModel))
            ret.put(SETTINGS_PAGE_CHARGE, MiniDroneChargeSettingsPage.class);
        ret.put(SETTINGS_PAGE_NETWORK, MiniDroneNetworkSettingsPage.class);
        ret.put(SETTINGS_PAGE_INFO, MiniDroneInfoSettingsPage.class);

        return ret;
    }

    /**
     * Creates the pager for one product model. The model is stored in the arguments so it survives
     * recreation, and the static page list is rebuilt from it when it is missing.
     */
    public static MiniDroneSettingsViewPager newInstance(final ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM productModel)
    {
        final MiniDroneSettingsViewPager ret = new MiniDroneSettingsViewPager();
        final Bundle args = new Bundle();

        args.putInt(PRODUCT_MODEL_ARG, productModel.getValue());
        ret.setArguments(args);
        MiniDroneSettingsViewPager.settingsFragments = MiniDroneSettingsViewPager.createSettingsArray(productModel);

        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        accessoryController = new AccessoryController((MainARActivity) getARActivity());

        View view = super.onCreateView(inflater, container, savedInstanceState);
        final Bundle args = getArguments();

        if (args != null)
        {
            // If the key is missing, getInt returns 0 and that value is decoded instead.
            int v = args.getInt(PRODUCT_MODEL_ARG);
            this.productModel = ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM.getFromValue(v);
        }

        return view;
    }

    @Override
    public ARInfiniteViewPagerAdapter instantiateAdapter()
    {
        final Bundle args = getArguments();
        // The static table can be null when the system recreates this fragment through its
        // no-argument constructor in a fresh process. The model saved in the arguments rebuilds
        // it.
        if (settingsFragments == null && args != null)
        {
            settingsFragments = createSettingsArray(ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM.getFromValue(args.getInt(PRODUCT_MODEL_ARG)));
        }
        return new MinidronePagerAdapter(getChildFragmentManager());
    }

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary)
    {
        super.onNotificationDictionaryChanged(dictionary);

        if (dictionary != null)
        {
            MiniDroneDeviceController deviceController = getDeviceController();

            // Nothing happens unless the activity's controller is a mini drone controller and this
            // update carries the accessory-config key.
            if (deviceController != null && dictionary.containsKey("DeviceControllerAccessoryStateAccessoryConfigChangedNotification"))
            {
                // the accessory config itself is read from the device controller's full dictionary
                Bundle configDict = deviceController.getNotificationDictionary().getBundle("DeviceControllerAccessoryStateAccessoryConfigChangedNotification");
                if(configDict != null)
                    accessoryController.onAccessoryStateAccessoryConfigChanged(configDict, true);
            }
        }
    }

    private MiniDroneDeviceController getDeviceController()
    {
        // Returns null when the fragment has no activity or the controller is of another type. The
        // activity must be a MainARActivity, or the cast throws.
        Activity currentActivity = getActivity();

        if (currentActivity != null)
        {
            DeviceController deviceController = ((MainARActivity)currentActivity).getDeviceController();

            if(deviceController instanceof MiniDroneDeviceController) {
                return (MiniDroneDeviceController) deviceController;
            }
        }

        return null;
    }
}
