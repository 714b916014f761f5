/*
 * Builds the settings pager for one product and supplies its pages through an infinite-scroll
 * adapter. A static sparse array maps page keys to fragment classes. newInstance fills this array
 * and stores the product and model as ints in the arguments. onCreateView reads those ints back
 * into fields, and instantiateAdapter rebuilds the array from the arguments if it is missing. The
 * adapter walks the array in ascending key order and creates each page once. It wires the piloting
 * and speed pages to the listener fragment named by jumpingSumoFragmentTag, passes the product to
 * the media page, and colours every page according to the product model.
 */
package com.renrinix.freeflight3.settings.jumpingsumo;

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
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARCustomTheme;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.freeflight3.generic.ARGenericSettingsViewPager;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.settings.generic.GenericChargeSettingsPage;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.viewpager.ARInfiniteViewPagerAdapter;

/**
 * This class extends the ARGenericSettingsViewPager class to implement relevant settings for the Jumping Sumo
 * ex: instantiate settings fragments
 */
public class JumpingSumoSettingsViewPager extends ARGenericSettingsViewPager {
    private static final String TAG = JumpingSumoSettingsViewPager.class.getSimpleName();
    public static final boolean DEBUG = false;

    /**
     * Keys set page order because SparseArray keeps keys sorted; the media page takes key 0 on evo
     * products and key 3 otherwise.
     */
    private static final int SETTINGS_PAGE_MEDIA_LEGACY = 3;
    private static final int SETTINGS_PAGE_MEDIA_EVO = 0;
    private static final int SETTINGS_PAGE_PILOTING = 1;
    private static final int SETTINGS_PAGE_SPEED = 2;
    private static final int SETTINGS_PAGE_NETWORK = 5;
    private static final int SETTINGS_PAGE_CHARGE = 4;
    private static final int SETTINGS_PAGE_INFO = 6;

    /**
     * Static, so all pager instances share it and the latest newInstance or rebuild decides the
     * pages of every pager.
     */
    private static SparseArray<Class<? extends ARFragment>> settingsFragments;

    /**
     * Looked up in this pager's own fragment manager by getItem, so it must be set before pages
     * are created for the listeners to be wired.
     */
    private String jumpingSumoFragmentTag;

    private static final String PRODUCT_MODEL_ARG = "PRODUCT_MODEL_ARG";
    private static final String PRODUCT_ARG = "PRODUCT_ARG";
    /**
     * Placeholder until onCreateView reads the arguments; while it holds, updateTheme takes the
     * default branch and passes a null theme.
     */
    private ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM productModel = ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM.ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_MAX;
    private ARDISCOVERY_PRODUCT_ENUM mProduct = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS;

    /**
     * Creates and prepares settings fragments depending on the product, if an evo add a battery information page
     * @param product Product for which we prepare the fragments array
     * @return Filled control array
     */
    private static final SparseArray<Class<? extends ARFragment>> createSettingsArray(final ARDISCOVERY_PRODUCT_ENUM product){
        // create and fill the page array
        final SparseArray<Class<? extends ARFragment>> controlsFragments = new SparseArray<>();
        // Piloting, speed, network and info pages exist for every product; only charge and media
        // depend on the evo check.
        controlsFragments.put(SETTINGS_PAGE_PILOTING, JumpingSumoPilotingSettingsPage.class);
        controlsFragments.put(SETTINGS_PAGE_SPEED, JumpingSumoSpeedSettingsPage.class);
        //if evo : add battery information page
        if(ARProductUtils.isEvo(product)) {
            // Evo layout: keys 0 media, 1 piloting, 2 speed, 4 charge, 5 network, 6 info, giving
            // six pages with media first.
            controlsFragments.put(SETTINGS_PAGE_CHARGE, GenericChargeSettingsPage.class);
            controlsFragments.put(SETTINGS_PAGE_MEDIA_EVO, JumpingSumoMediaSettingsPage.class);
        } else {
            // Legacy layout: keys 1 piloting, 2 speed, 3 media, 5 network, 6 info, giving five
            // pages with media third and no charge page.
            controlsFragments.put(SETTINGS_PAGE_MEDIA_LEGACY, JumpingSumoMediaSettingsPage.class);
        }
        controlsFragments.put(SETTINGS_PAGE_NETWORK, JumpingSumoNetworkSettingsPage.class);
        controlsFragments.put(SETTINGS_PAGE_INFO, JumpingSumoInfoSettingsPage.class);



        return controlsFragments;
    }

    /**
     * Both enums go into the arguments as ints so they are rebuilt after the fragment is
     * recreated. The page array is built here, and from those arguments only when it is missing.
     */
    public static JumpingSumoSettingsViewPager newInstance(ARDISCOVERY_PRODUCT_ENUM product, ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM productModel) {

        JumpingSumoSettingsViewPager viewPager = new JumpingSumoSettingsViewPager();

        Bundle bundle = new Bundle();
        bundle.putInt(PRODUCT_MODEL_ARG, productModel.getValue());
        bundle.putInt(PRODUCT_ARG, product.getValue());
        viewPager.setArguments(bundle);

        // Fills the shared static array as soon as the pager is built, before any view or adapter
        // exists.
        settingsFragments = createSettingsArray(product);

        return viewPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The base view is created first; the fields are set afterwards from the arguments.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Bundle bundle = getArguments();
        if(bundle != null) {
            // Bundle.getInt returns 0 for a missing key, so the arguments from newInstance are
            // expected to be present.
            int readProductModel = bundle.getInt(PRODUCT_MODEL_ARG);

            productModel = ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM.getFromValue(readProductModel);
            mProduct = ARDISCOVERY_PRODUCT_ENUM.getFromValue(bundle.getInt(PRODUCT_ARG));
        }

        return view;
    }

    @Override
    public ARInfiniteViewPagerAdapter instantiateAdapter() {
        Bundle bundle = getArguments();
        // After the process is recreated the static array is null while the arguments survive, so
        // the page set is rebuilt from the stored product int; an existing array is kept as it is.
        if (settingsFragments == null && bundle != null) {
            settingsFragments = createSettingsArray(ARDISCOVERY_PRODUCT_ENUM.getFromValue(bundle.getInt(PRODUCT_ARG)));
        }
        return new JumpingSumoPagerAdapter(getChildFragmentManager());
    }

    public void setJumpingSumoHudFragmentTag(String jumpingSumoHudFragmentTag) {
        this.jumpingSumoFragmentTag = jumpingSumoHudFragmentTag;
    }

    // adapter that is used to distribute controls to the ViewPager
    private class JumpingSumoPagerAdapter extends ARInfiniteViewPagerAdapter {

        private JumpingSumoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getRealCount() {
            // The real page count is the number of mapped classes, six for evo and five otherwise;
            // the base adapter builds the infinite scrolling on top of it.
            return settingsFragments.size();
        }

        public Class<? extends ARFragment> getFragmentClass(int position) {
            // keyAt turns a position into the key at that rank in ascending order, for example
            // position 2 on a legacy product gives key 3, the media page.
            return settingsFragments.get(settingsFragments.keyAt(position));
        }

        @Override
        public String getTagForFragment(int position, Fragment fragment) {
            // The tag is the class simple name, so each class may appear only once in the array;
            // the media class uses key 0 or key 3, never both.
            return getFragmentClass(position).getSimpleName();
        }

        @Override
        public Fragment getItem(int position) {

            // Reuses a page that the child fragment manager already holds under this tag, so
            // restored pages are not created twice.
            ARFragment rtn = (ARFragment) getAttachedFragmentManager().findFragmentByTag(getTagForFragment(position, null));
            // The listener is searched for in this pager's fragment manager, not the child one,
            // and is cast to the page's listener interface below.
            Fragment listener = JumpingSumoSettingsViewPager.this.getFragmentManager().findFragmentByTag(jumpingSumoFragmentTag);

            // Listeners and arguments are attached only to newly made pages; a reused page keeps
            // whatever it already has.
            if(rtn == null){
                try {
                    rtn = getFragmentClass(position).newInstance();

                    int itemId;

                    itemId = settingsFragments.keyAt(position);

                    // Dispatch is on the key, not the position; charge, network and info pages
                    // need no setup here.
                    switch (itemId) {
                        case SETTINGS_PAGE_PILOTING:
                            ((JumpingSumoPilotingSettingsPage) rtn).setListener((JumpingSumoPilotingSettingsListener)listener);
                            break;
                        case SETTINGS_PAGE_SPEED:
                            ((JumpingSumoSpeedSettingsPage) rtn).setListener((JumpingSumoSpeedSettingsListener)listener);
                            break;

                        case SETTINGS_PAGE_MEDIA_LEGACY:
                        case SETTINGS_PAGE_MEDIA_EVO:
                            // add bundle
                            Bundle bundle = new Bundle();
                            // The product goes in as an int, the same encoding the pager uses for
                            // its own arguments.
                            bundle.putInt(PRODUCT_ARG, mProduct.getValue());
                            rtn.setArguments(bundle);
                            break;
                    }

                } catch (java.lang.InstantiationException ex) {
                    // If reflection fails, rtn stays null, updateTheme skips it, and getItem
                    // returns null.
                    ex.printStackTrace();
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                }
            }
            // The theme is applied to every returned page, reused ones included.
            updateTheme(rtn);
            return rtn;
        }

        /**
         * Resources.getColor(int) is deprecated, hence the suppression.
         */
        @SuppressWarnings("deprecation")
        private void updateTheme(ARFragment rtn) {

            Resources r = JumpingSumoSettingsViewPager.this.getResources();
            ARCustomTheme theme = null;
            // Each product model maps to a main and text colour pair; any other value logs an
            // error and leaves theme null, which is still passed to the page.
            switch (productModel) {
                case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_JS_BUZZ:
                    theme = new ARCustomTheme(r.getColor(R.color.buzz_main), r.getColor(R.color.buzz_text));
                    break;
                case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_JS_TUKTUK:
                    theme = new ARCustomTheme(r.getColor(R.color.tuktuk_main), r.getColor(R.color.tuktuk_text));
                    break;
                case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_JS_JETT:
                    theme = new ARCustomTheme(r.getColor(R.color.jett_main), r.getColor(R.color.jett_text));
                    break;
                case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_JS_DIESEL:
                    theme = new ARCustomTheme(r.getColor(R.color.diesel_main), r.getColor(R.color.diesel_text));
                    break;
                case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_JS_MAX:
                    theme = new ARCustomTheme(r.getColor(R.color.machs_main), r.getColor(R.color.machs_text));
                    break;
                case ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_JS_MARSHALL:
                    theme = new ARCustomTheme(r.getColor(R.color.marshall_main), r.getColor(R.color.marshall_text));
                    break;
                default:
                    Log.e(TAG, "default case, should not happen");
                    break;
            }

            if(rtn != null) {
                rtn.setCustomTheme(theme);
            }

        }
    }
}
