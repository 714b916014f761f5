/*
 * Hosts a swipeable set of add or rename pages, one per drone. onCreateView builds the drone list
 * either from single-drone arguments, when "FLAG_USE_PAGER" is explicitly false, or from the
 * serials DataCollectionUtils reports, looking up each serial's product id in preferences.
 * PagerAdapter makes one ARAcademyAddDrone per drone up front; when one saves, its slot is
 * replaced by a confirmation page and the adapter is told to refresh. Because getItemPosition
 * always answers POSITION_NONE, the pager rebuilds its pages and the swap appears. Back returns to
 * the drone list.
 */
package com.renrinix.freeflight3.ARAcademyMyDrones;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.aracademy.ARAcademyDrone;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.ARViewPagerIndicator;
import com.renrinix.freeflight3.ARAcademy.ARAcademyFragment;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.DataCollectionUtils;

import java.util.ArrayList;
import java.util.Set;

public class ARAcademyAddDronePager extends ARAcademyFragment {

    /**
     * Implemented inside PagerAdapter and called by ARAcademyAddDrone after a successful save.
     */
    public interface OnDroneSavedListener {
        public void onDroneSaved(int productId, String nickName);
    }

    private static final String TAG = ARAcademyAddDronePager.class.getSimpleName();

    /**
     * Filled once in onCreateView before the adapter is built; the adapter sizes its page array
     * from it.
     */
    private ArrayList<ARAcademyDrone> models;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private ARViewPagerIndicator viewPagerIndicator;

    private boolean renameMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.add_drones_pager, container, false);

        renameMode = getArguments() != null
                && getArguments().containsKey("FLAG_RENAME_DRONE")
                && getArguments().getBoolean("FLAG_RENAME_DRONE");

        ARLabel titleLabel = (ARLabel) root.findViewById(R.id.academy_add_drones_pager_header_title_label);
        titleLabel.setTextAndRefresh(renameMode ? getString(R.string.AC003016) : getString(R.string.AC003001));

        ARButton backButton = (ARButton) root.findViewById(R.id.academy_add_drones_pager_header_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Only an explicit false selects single mode; a missing bundle, missing key or true takes
        // the pager path.
        boolean registerOnlyOneDrone = getArguments() != null
                && getArguments().containsKey("FLAG_USE_PAGER")
                && getArguments().getBoolean("FLAG_USE_PAGER") == false;

        if (registerOnlyOneDrone) {
            models = new ArrayList<ARAcademyDrone>();
            ARAcademyDrone drone = new ARAcademyDrone();
            drone.setSerial(getArguments().getString("DRONE_SERIAL"));
            drone.setProductId(getArguments().getInt("DRONE_PRODUCT_ID"));
            // getBoolean gives false when opt-in is absent, and the adapter forwards this value,
            // so the add page does not fall back to its own default of true.
            drone.setOptin(getArguments().getBoolean("DRONE_OPTIN"));
            drone.setProductStyle(getArguments().getInt("DRONE_STYLE"));

            models.add(drone);
        } else {

            // This preference file maps each serial to its product id, with -1 used here for a
            // serial that has none.
            SharedPreferences deviceControllerPreferences = getActivity().getSharedPreferences("DEVICECONTROLLER_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            Set<String> serialToRegister = DataCollectionUtils.getSerialsToRegisterInAcademy(false);
            // A null or empty set leaves an empty list, so the pager shows no pages.
            if (serialToRegister != null && !serialToRegister.isEmpty()) {

                models = new ArrayList<ARAcademyDrone>();
                for (String serial : serialToRegister) {
                    int productId = deviceControllerPreferences.getInt(serial, -1);
                    // For example, a serial with no stored id reads as -1 and is skipped; one
                    // whose product is a SkyController is skipped too.
                    if (productId != -1 && ARDiscoveryService.getProductFromProductID(productId) != ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER) {
                        ARAcademyDrone drone = new ARAcademyDrone();
                        drone.setSerial(serial);
                        drone.setProductId(productId);

                        models.add(drone);
                    }
                }
            } else {
                models = new ArrayList<ARAcademyDrone>();
            }
        }

        // The adapter must be created after models is set, since its constructor reads
        // models.size().
        pager = (ViewPager) root.findViewById(R.id.pager);
        pagerAdapter = new PagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);

        viewPagerIndicator = (ARViewPagerIndicator) root.findViewById(R.id.view_pager_indicator);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                viewPagerIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                viewPagerIndicator.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                viewPagerIndicator.onPageScrollStateChanged(state);
            }
        });

        // The indicator is attached only in pager mode with at least one page, and is hidden for a
        // single page; INVISIBLE still keeps its space in the layout.
        if (models.size() > 0 && !registerOnlyOneDrone) {
            viewPagerIndicator.setViewPager(pager);
            if (models.size() == 1) {
                viewPagerIndicator.setVisibility(View.INVISIBLE);
            }
        }

        return root;
    }

    @Override
    public boolean onBackPressed() {
        boolean retVal = false;
        // Like the confirmation page, a hidden pager leaves the press unhandled; otherwise it
        // returns to the drone list.
        if (isHidden() == false) {
            getMFC().gobackToFrag(ARAcademyDronesListFragment.class);
            retVal = true;
        }

        return retVal;
    }

    @Override
    protected void onAcademyManagerUpdate() {}

    @Override
    protected ARTheme getActionBarTheme() {
        return ApplicationTheme.academyDronesTheme();
    }

    private class PagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Pages are built up front, one per model, and a slot is overwritten when its drone is
         * saved.
         */
        private ARAcademyFragment[] items;

        public PagerAdapter(final FragmentManager fm) {
            super(fm);
            items = new ARAcademyFragment[models.size()];

            for (int i = 0; i < models.size(); i++) {
                ARAcademyAddDrone fragment = new ARAcademyAddDrone();
                Bundle b = new Bundle();
                b.putInt("DRONE_PRODUCT_ID", models.get(i).getProductId());
	            b.putString("DRONE_SERIAL", models.get(i).getSerial());
	            b.putBoolean("DRONE_OPTIN", models.get(i).getOptin());
                // Every page gets the same rename flag this pager read from its own arguments.
                b.putBoolean("FLAG_RENAME_DRONE", renameMode);
                b.putInt("DRONE_STYLE", models.get(i).getProductStyle());

                fragment.setArguments(b);

                fragment.setOnDroneSavedListener(new OnDroneSavedListener() {

                    @Override
                    public void onDroneSaved(final int id, final String nickName) {
                        Bundle b = new Bundle();
                        b.putInt("DRONE_PRODUCT_ID", id);
                        b.putString("DRONE_NICK_NAME", nickName);

                        ARAcademyAddDroneConfirmation droneConfirmationFragment = new ARAcademyAddDroneConfirmation();
                        droneConfirmationFragment.setArguments(b);

                        // The slot replaced is the page currently displayed, not index i, so this
                        // relies on the saving page being the visible one; for example, saving
                        // while the third page shows turns items[2] into a confirmation.
                        items[pager.getCurrentItem()] = droneConfirmationFragment;
                        pagerAdapter.notifyDataSetChanged();
                    }
                });

                items[i] = fragment;
            }
        }

        @Override
        public int getItemPosition(final Object object) {
            // Answering POSITION_NONE for every page makes each notifyDataSetChanged drop all
            // pages and ask getItem again, which picks up replaced slots.
            return POSITION_NONE;
        }

        @Override
        public ARAcademyFragment getItem(final int position) {
            return items[position];
        }

        @Override
        public int getCount() {
            // Equals the length of items, which was sized from models and is never resized.
            return models.size();
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return items[position].getTitle();
        }

    }

}
