/*
 * Shows the information settings screen as a container whose only child is a view pager, and hides
 * the action bar while the screen is built. Device connection and disconnection events are passed
 * on to the child fragments through the inherited dispatch methods.
 */
package com.renrinix.freeflight3.ARInformationsSettings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.argraphics.ARActivity;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.MultiFragmentController;

public class ARInformationsSettings extends MultiFragmentController
{

    private static final String VIEWPAGER_TAG = "viewpagerTag";

    public ARInformationsSettings()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // hide ActionBar
        ARActivity activity = this.getARActivity();
        // Both the activity and its action bar can be absent, so each is checked before the action
        // bar is hidden.
        if ((activity != null) && (activity.getActionBar() != null))
            activity.getActionBar().hide();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The child fragment manager can already hold the pager, for example after a restore, so a
        // second pager is inserted only when none carries the tag.
        Fragment fr = this.getChildFragmentManager().findFragmentByTag(VIEWPAGER_TAG);
        if (fr == null)
            this.insertFragment(new ARInformationsSettingsViewPager(), VIEWPAGER_TAG);
    }

    @Override
    public void onDeviceControllerConnected()
    {
        dispatchDeviceControllerConnected();
    }

    @Override
    public void onSkyControllerDeviceControllerConnected()
    {
        dispatchSkyControllerDeviceControllerConnected();
    }

    @Override
    public boolean returnWelcomeOnDeviceConnectionChanged(int productId)
    {
        // The product id is ignored, and the result depends only on the current device state.
        return DeviceUtils.isSkycontroller() && !DeviceUtils.isHDMIPlugged();
    }

    @Override
    public ARFragment.ARFRAGMENT_ACTION_ENUM executeActionOnDisconnect(boolean manual)
    {
        // Children get the disconnect event before this fragment decides its own action.
        dispatchExecuteActionOnDisconnect(manual);
        // stay on the current fragment unless the disconnection was manual
        return (!manual) ? ARFragment.ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_SHOULD_STAY_ON_CURRENT_FRAGMENT : ARFragment.ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_DEFAULT;
    }
}
