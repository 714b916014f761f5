/*
 * Builds the updater screen from the incoming extras. It reads the device service, the update
 * state and the device software version, and puts them under the same keys into the arguments of a
 * new ARUpdaterFragment. That fragment is then wrapped as the only one in a
 * MultiFragmentController. The entry reports itself visible, enabled and present whatever the
 * extras or device.
 */
package com.renrinix.freeflight3.ARUpdater;

import android.os.Bundle;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.freeflight3.utils.ARFactory;
import com.renrinix.freeflight3.utils.MultiFragmentController;

public class ARUpdater extends ARFactory {
    private static final String TAG = "ARUpdater";

    public ARUpdater() {
        super();
    }

    @Override
    public MultiFragmentController instantiateMultiLayerFragment(Bundle extras) {
        // extras is read directly, so it must not be null.
        ARDiscoveryDeviceService deviceService = (ARDiscoveryDeviceService) extras.get("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey");

        ARFragment fragment = new ARUpdaterFragment();
        MultiFragmentController mfc = new MultiFragmentController();

        // A missing update state falls back to -100, so the fragment always receives an int under
        // this key.
        int updateState = extras.getInt("com.renrinix.freeflight3.menumanager.MainNavigationController.updateState", -100);
        Bundle args = new Bundle();
        args.putParcelable("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey", deviceService);
        args.putInt("com.renrinix.freeflight3.menumanager.MainNavigationController.updateState", updateState);
        // Passed on as null when the caller gave no software version.
        args.putString("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceSoftVersionKey",
                extras.getString("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceSoftVersionKey", null));
        fragment.setArguments(args);

        mfc.insertFragment(fragment);

        return mfc;
    }

    @Override
    public boolean shouldVisible(Bundle extras) {
        boolean shouldVisible = true;

        return shouldVisible;
    }

    @Override
    public boolean shouldEnable(Bundle extras) {
        boolean shouldEnable = true;

        return shouldEnable;
    }

    @Override
    public boolean isPresent(ARDiscoveryDeviceService deviceService) {
        boolean isPresent = true;

        return isPresent;
    }
}
