/*
 * Builds the academy home screen. It inflates and themes the layout, then wires four tiles that
 * open academy pages through the multi-fragment controller. The user and runs labels are filled by
 * refresh from the user name and the piloting count cached in AcademyDataCollectionUtils. refresh
 * runs when the view is created and each time the fragment is shown again; after the connection
 * and pilot responses it is posted to the UI thread through runOnUiThread. A successful connection
 * starts a pilot request by user name, and its reply stores the pilot's run count so that the next
 * refresh shows it.
 */
package com.renrinix.freeflight3.ARAcademy.welcome;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAuthGetPilotByUsernameListener;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyPilot;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.ARAcademy.ARAcademyFragment;
import com.renrinix.freeflight3.ARAcademy.ARAcademyMultiFragmentController;
import com.renrinix.freeflight3.ARAcademyMap.ARAcademyMapsFragment;
import com.renrinix.freeflight3.ARAcademyMyDrones.ARAcademyDronesListFragment;
import com.renrinix.freeflight3.ARAcademyMyPilotings.ARPilotingsListFragment;
import com.renrinix.freeflight3.ARAcademyProfile.ProfilePagerFragment;
import com.renrinix.freeflight3.academy.AcademyDataCollectionUtils;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;

/**
 * The academy's home: the signed-in pilot, how many of the pilot's runs the academy holds, and a
 * tile for each academy page (profile, pilotings, drones, map). A user who is not signed in is sent
 * to sign in by the connection to the academy.
 */
public class ARWelcomeAdacemyFragment extends ARAcademyFragment implements ARAcademyAuthGetPilotByUsernameListener
{
    /**
     * Set in onCreateView; refresh does nothing while this is still null.
     */
    private ARLabel userLabel;
    private ARLabel runsLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.aracademy_welcome_academy, container, false);
        ARFontUtils.applyFont(getActivity(), root);
        ARTheme.recursivelyApplyARTheme(root, ApplicationTheme.getHomeCellTheme());

        userLabel = (ARLabel) root.findViewById(R.id.aracademy_welcome_user_label);
        runsLabel = (ARLabel) root.findViewById(R.id.aracademy_welcome_runs_label);
        tile(root, R.id.aracademy_welcome_profile_button, R.string.navigation_academy_profile, ProfilePagerFragment.class);
        tile(root, R.id.aracademy_welcome_pilotings_button, R.string.navigation_academy_pilotings, ARPilotingsListFragment.class);
        tile(root, R.id.aracademy_welcome_drones_button, R.string.navigation_academy_drones, ARAcademyDronesListFragment.class);
        tile(root, R.id.aracademy_welcome_map_button, R.string.navigation_academy_map, ARAcademyMapsFragment.class);

        updateActionBar();
        refresh();
        return root;
    }

    /**
     * Gives the button its text in upper case and makes a click open the page class through the
     * controller; the click does nothing while getMFC returns null.
     */
    private void tile(View root, int id, int textId, final Class<? extends ARAcademyFragment> page)
    {
        ARButton button = (ARButton) root.findViewById(id);
        button.setText(getString(textId).toUpperCase());
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ARAcademyMultiFragmentController mfc = getMFC();
                if (mfc != null)
                {
                    mfc.showAcademyFrag(page, true, null);
                }
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // Showing a hidden fragment does not run onCreateView again, so the title and the labels
        // are brought up to date here.
        if (!hidden)
        {
            updateActionBar();
            refresh();
        }
    }

    private void updateActionBar()
    {
        Activity activity = getActivity();
        if (activity != null && activity.getActionBar() != null)
        {
            activity.getActionBar().show();
            activity.setTitle(getString(R.string.navigation_academy));
        }
    }

    /** Shows the signed-in pilot and the known count of runs (nothing while unknown). */
    private void refresh()
    {
        // Stops calls made before the view exists or after the fragment is detached, when
        // getString would throw.
        if (userLabel == null || !isAdded())
        {
            return;
        }
        String user = getUserName();
        // A null user name leaves the label empty.
        userLabel.setText((user == null) ? "" : getString(R.string.academy_welcome_signed_in, user));
        int count = AcademyDataCollectionUtils.getPilotingCount();
        // A negative count means unknown and leaves the label empty. Otherwise one string is used
        // for more than one run and another for zero or one, both in lower case; a count of 3
        // shows "3 " followed by the first string.
        runsLabel.setText((count < 0) ? "" : count + " " + getString(count > 1 ? R.string.AC001022 : R.string.AC002016).toLowerCase());
    }

    @Override
    protected void onConnectionResponse(ARACADEMY_ERROR_ENUM error)
    {
        super.onConnectionResponse(error);
        ARAcademyManager manager = getAcademyManager();
        // On an error, or with no manager, nothing is refreshed or requested here.
        if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK && manager != null)
        {
            // Shows what is already known at once, before the pilot's count arrives.
            postRefresh();
            try
            {
                manager.asyncAuthGetPilotByUsername(manager.GetUserName(), this);
            }
            catch (ARAcademyException e)
            {
                // A request that fails to start goes to the same error handling as a failed reply.
                handleAcademyError(e.getError());
            }
        }
    }

    @Override
    public void onAuthGetPilotByUsernameResponse(ARACADEMY_ERROR_ENUM error, ARAcademyPilot pilot)
    {
        // A successful reply with no pilot or no statistics changes nothing and reports nothing.
        if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK && pilot != null && pilot.getStatistics() != null)
        {
            // The count is cached so that refresh reads it from AcademyDataCollectionUtils, like
            // the count already shown.
            AcademyDataCollectionUtils.setPilotingCount(pilot.getStatistics().getCountRuns());
            postRefresh();
        }
        else if (error != ARACADEMY_ERROR_ENUM.ARACADEMY_OK)
        {
            handleAcademyError(error);
        }
    }

    private void postRefresh()
    {
        // Once the fragment is detached getActivity returns null and the refresh is dropped.
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    refresh();
                }
            });
        }
    }

    @Override
    protected ARTheme getActionBarTheme()
    {
        return ApplicationTheme.academyTheme();
    }
}
