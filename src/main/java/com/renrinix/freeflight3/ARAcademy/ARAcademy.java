/*
 * Picks the first academy screen to open. Users who are not logged in, or who are offline, get the
 * sign-in screen. Logged-in users with a pending drone registration get the add-drone pager once.
 * Everyone else gets the welcome screen.
 */
package com.renrinix.freeflight3.ARAcademy;

import android.content.Context;
import android.content.SharedPreferences;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.freeflight3.ARAcademy.welcome.ARWelcomeAdacemyFragment;
import com.renrinix.freeflight3.ARAcademyMyDrones.ARAcademyAddDronePager;
import com.renrinix.freeflight3.ARAcademyProfile.SignInFragment;

public class ARAcademy extends ARAcademyFactory
{
    @Override
    protected Class<? extends ARAcademyFragment> getFragmentClassToShow() {
        return ARWelcomeAdacemyFragment.class;
    }

    /*
      After connect to academy we need to synchronize drone with academy mobile, then we go on drone list page
     */
    @Override
    protected Class<? extends ARAcademyFragment> getInitFragmentClass() {
        Class<? extends ARAcademyFragment> fragmentToShow;
        // A missing reachability key counts as offline, which sends the user to sign-in.
        boolean isInternetReachable = ARApplication.getNetworkStatus().getBoolean("IsInternetReachableIntentKey", false);
        if (SignInFragment.getLoginStatus() && isInternetReachable){
            SharedPreferences prefs = ARApplication.getAppContext().getSharedPreferences("activation", Context.MODE_PRIVATE);
            boolean isNeedRegisterDrones = prefs.getBoolean("ACADEMY_MY_DRONES_NEED_REGISTER", false);
            // The flag is cleared before the pager is returned, so the pager appears only once per
            // time the flag is set; apply() stores the change asynchronously.
            if(isNeedRegisterDrones){
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("ACADEMY_MY_DRONES_NEED_REGISTER", false);
                editor.apply();
                fragmentToShow = ARAcademyAddDronePager.class;
            }
            else
                fragmentToShow = getFragmentClassToShow();
        }
        else {
            fragmentToShow = SignInFragment.class;
        }

        return fragmentToShow;
    }
}
