/*
 * Builds the academy controller fragment and hands it the class name of the first screen as a
 * Bundle argument. Subclasses supply the screen used for logged-in, online users through
 * getFragmentClassToShow.
 */
package com.renrinix.freeflight3.ARAcademy;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.freeflight3.ARAcademyProfile.SignInFragment;
import com.renrinix.freeflight3.utils.ARFactory;
import com.renrinix.freeflight3.utils.MultiFragmentController;

public abstract class ARAcademyFactory extends ARFactory {
    @Override
    public MultiFragmentController instantiateMultiLayerFragment(Bundle bundle) {
        Bundle data = new Bundle();
        ARAcademyMultiFragmentController mfc = new ARAcademyMultiFragmentController();
        // The start screen is passed by name, as a string, so it fits in the Bundle;
        // getInitFragmentClass runs once for each controller built here.
        data.putString("ARGUMENT_PARAM_INIT_FRAGMENT_CLASS", getInitFragmentClass().getName());
        mfc.setArguments(data);
        return mfc;
    }

    @Override
    public boolean isPresent(ARDiscoveryDeviceService arDiscoveryDeviceService) {
        // Reports presence for every device service passed in, including null, because nothing in
        // the argument is checked.
        return true;
    }


    @NonNull
    protected Class<? extends ARAcademyFragment> getInitFragmentClass() {
        Class<? extends ARAcademyFragment> fragmentToShow;
        boolean isInternetReachable = ARApplication.getNetworkStatus().getBoolean("IsInternetReachableIntentKey", false);
        if (SignInFragment.getLoginStatus() && isInternetReachable){
            fragmentToShow = getFragmentClassToShow();
        }else{
            fragmentToShow = SignInFragment.class;
        }

        return fragmentToShow;
    }


    protected abstract Class<? extends ARAcademyFragment> getFragmentClassToShow();
}
