/*
 * Builds and wires the flight-plan screen: a map controller that holds four child fragments
 * (layer, timeline, flight plan and mavlink file list), each registered under a fixed tag.
 * configureMFC either creates a new controller from a bundle or reuses an existing one. When
 * reusing, it looks up the child fragments by tag and creates only the ones it cannot find, so a
 * restored controller keeps the fragments it already has. It then pushes connected or disconnected
 * UI state into the layer and flight-plan fragments, and hands the tags and fragment references to
 * the controller. The other methods answer the visibility, enablement, return-to-welcome and
 * purchase-lock queries.
 */
package com.renrinix.freeflight3.ARFlightPlan;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionType;
import com.renrinix.freeflight3.ARFlightPlan.mavlink.ARMavlinkFileListFragment;
import com.renrinix.freeflight3.ARFlightPlan.timeline.ARTimelineCommandAdapter;
import com.renrinix.freeflight3.ARFlightPlan.timeline.FPTimelineFragment;
import com.renrinix.freeflight3.ARInAppPurchase.util.Inventory;
import com.renrinix.freeflight3.ARInAppPurchase.util.Purchase;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineCollectionData;
import com.renrinix.freeflight3.flightplan.ARFlightPlanFragment;
import com.renrinix.freeflight3.flightplan.R;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.utils.ARFactory;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.MultiFragmentController;

public class ARFlightPlan extends ARFactory {
    public static final String LAYER_FRAGMENT_TAG = "flight_plan_layer_fragment";
    public static final String TIMELINE_FRAGMENT_TAG = "flight_plan_timeline_fragment";
    public static final String FLIGHTPLAN_FRAGMENT_TAG = "flight_plan_flightplan_fragment";
    public static final String MAVLINKFILELIST_FRAGMENT_TAG = "flight_plan_mavlinkFileList_fragment";

    /**
     * Passing a null controller makes configureMFC build a new one that uses extra as its
     * arguments.
     */
    public MultiFragmentController instantiateMultiLayerFragment(final Bundle extra) {
        return configureMFC(null, extra);
    }

    /**
     * Reconfigures an existing controller with its own arguments bundle; mfc must be non-null and
     * must be an ARFlightPlanMapController because of the cast below.
     */
    public void configureMFC(final MultiFragmentController mfc) {
        configureMFC(mfc, mfc.getArguments());
    }

    public MultiFragmentController configureMFC(final MultiFragmentController mfc, final Bundle extra) {
        ARFlightPlanMapController fc = null;

        if (mfc != null) {
            fc = (ARFlightPlanMapController) mfc;
        }
        
        // register the fragments for the configuration
        ARFlightPlanLayerFragment lf = null;
        FPTimelineFragment tf = null;
        ARFlightPlanFragment fpf = null;
        ARMavlinkFileListFragment mavlinkFileListFragment = null;
        if (fc != null) {
            // A reused controller may already hold some child fragments; any that are not found
            // stay null and are created below.
            final FragmentManager fm = mfc.getChildFragmentManager();
            fpf = (ARFlightPlanFragment) fm.findFragmentByTag(FLIGHTPLAN_FRAGMENT_TAG);
            tf = (FPTimelineFragment) fm.findFragmentByTag(TIMELINE_FRAGMENT_TAG);
            lf = (ARFlightPlanLayerFragment) fm.findFragmentByTag(LAYER_FRAGMENT_TAG);
            mavlinkFileListFragment = (ARMavlinkFileListFragment) fm.findFragmentByTag(MAVLINKFILELIST_FRAGMENT_TAG);
        } else {
            fc = new ARFlightPlanMapController();
            fc.setArguments(extra);
            // Command list id 0 and action list id 1 match the command and action list indexes
            // given to the timeline fragment below.
            fc.setCommandListId(0);
            fc.setActionListId(1);
        }

        if (lf == null) {
            lf = new ARFlightPlanLayerFragment();
            lf.setParent(fc);
            fc.insertFragment(lf, LAYER_FRAGMENT_TAG);
        }

        if (tf == null) {
            tf = new FPTimelineFragment();
            tf.setParent(fc);
            tf.setLayoutId(R.layout.timelinefrag);
            tf.setCommandListIndex(0);
            tf.setActionListIndex(1);
            tf.getLayoutElementListIds().add(R.id.commandsview);
            tf.getLayoutElementListIds().add(R.id.timeline_action_view_group);
            tf.getAdaptersList().add(new ARTimelineCommandAdapter());

            final ARTimelineCollectionData commandList = new ARTimelineCollectionData();
            // Adds one new instance of each action class to the command list, in
            // TIMELINE_ACTION_ORDER; every entry is an index into TimelineActionType.values(). A
            // failed instantiation only prints the stack trace and skips that action, so the list
            // can end up shorter than the order array.
            for (final int i : FPTimelineFragment.TIMELINE_ACTION_ORDER) {
                try {
                    commandList.getDatas().add(TimelineActionType.values()[i].getActionClass().newInstance());
                } catch (final InstantiationException e) {
                    e.printStackTrace();
                } catch (final IllegalAccessException e2) {
                    e2.printStackTrace();
                }
            }

            tf.getListviewDatas().add(commandList);
            fc.insertFragment(tf, TIMELINE_FRAGMENT_TAG);
        }

        if (mavlinkFileListFragment == null) {
            mavlinkFileListFragment = new ARMavlinkFileListFragment();
            fc.insertFragment(mavlinkFileListFragment, MAVLINKFILELIST_FRAGMENT_TAG);
        }

        if (fpf == null) {
            fpf = new ARFlightPlanFragment();
            fc.insertFragment(fpf, FLIGHTPLAN_FRAGMENT_TAG);
        }

        // A new controller (mfc null) always starts with disconnected UI, because there is no
        // activity yet to ask about connected products; the activity is cast to MainARActivity.
        if (mfc != null && ARProductUtils.isConnectedToProducts((MainARActivity) mfc.getActivity(),
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE,
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE)) {
            lf.updateConnectedStateUi();
            fpf.updateConnectedStateUi();
        } else {
            lf.updateDisconnectedStateUi(false);
            fpf.updateDisconnectedStateUi();
        }

        // register the tags for the fragment
        fc.setTimelineFragmentTag(TIMELINE_FRAGMENT_TAG);
        fc.setFlightplanFragmentTag(FLIGHTPLAN_FRAGMENT_TAG);
        fc.setLayerFragmentTag(LAYER_FRAGMENT_TAG);
        fc.setMavlinkFileListFragmentTag(MAVLINKFILELIST_FRAGMENT_TAG);

        // References are set on every call, so the controller always points at the current
        // fragments, whether they were found or just created.
        fc.setTimelineFragment(tf);
        fc.setLayerFragment(lf);
        fc.setFlightplanFragment(fpf);
        fc.setMavlinkFileListFragment(mavlinkFileListFragment);
        return fc;
    }

    public boolean shouldVisible(final Bundle argument) {
        return true;
    }

    public boolean shouldEnable(final Bundle argument) {
        return true;
    }

    /**
     * Returns true for any product outside the four listed, which means the caller goes back to
     * the welcome screen. SkyController counts as compatible here even though it is missing from
     * the connected-state check in configureMFC.
     */
    public boolean returnWelcomeOnDeviceConnectionChanged(final int currentProductId) {
        final ARDISCOVERY_PRODUCT_ENUM product = ARDiscoveryService.getProductFromProductID(currentProductId);
        return product != ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE
                && product != ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2
                && product != ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE
                && product != ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER;
    }

    public boolean isPresent(final ARDiscoveryDeviceService service) {
        return true;
    }

    /**
     * Returns false for a null inventory or when no purchase is stored under the flight-plan
     * identifier, and true when one is; debug builds always return true.
     */
    public static boolean isBought(final Inventory inventory) {
        boolean isBought = false;
        if (inventory != null) {
            final Purchase purchasedInApp = inventory.getPurchase("com.renrinix.freeflight3.flightplan");
            if (purchasedInApp != null) {
                isBought = true;
            } else {
                isBought = false;
            }
        }

        if (isDebug()) {
            isBought = true;
        }
        return isBought;
    }

    @Override
    public boolean shouldLock(final Inventory inventory) {
        return !isBought(inventory);
    }

    @Override
    public String getInAppIdentifier() {
        return "com.renrinix.freeflight3.flightplan";
    }
}
