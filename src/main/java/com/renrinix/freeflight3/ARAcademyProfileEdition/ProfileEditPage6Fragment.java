/*
 * Shows a profile-edit page with one two-segment control for the profile's run-visibility flag:
 * segment 0 means true and segment 1 means false, in both directions. setDatas copies the stored
 * profile into the control once both the view and the profile exist, so they may arrive in either
 * order. getNewAcademyProfile writes the chosen segment back into the profile it is given.
 */
package com.renrinix.freeflight3.ARAcademyProfileEdition;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;

public class ProfileEditPage6Fragment extends ProfileEditPageFragment
{
    //########################
    //# Static fields
    //########################

    private static final String TAG = ProfileEditPage6Fragment.class.getSimpleName();

    //########################
    //# Fields
    //########################

    private ARSegmentedControl segmentedControl;

    //########################
    //# Public methods
    //########################

    public ProfileEditPage6Fragment()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.aracademy_profileedit_page6, container, false);

        // Kept in a field so setDatas and getNewAcademyProfile can reach it; it stays null until
        // onCreateView has run.
        segmentedControl = (ARSegmentedControl)v.findViewById(R.id
                                                                      .aracademy_profileedit_page6_share_setting);

        segmentedControl.setSegments(getString(R.string.AC002009)
                                             .toUpperCase(), getString(R.string.AC002010).toUpperCase());

        segmentedControl.setARTheme(ApplicationTheme.getFormScreenSegmentedBarTheme());

        // Copies the current profile into the new control; it does nothing if setAcademyProfile
        // has not been called yet.
        setDatas();

        super.setTitle(getString(R.string.AC001067));
        super.setSaveButtonDisplayed(true);

        return v;
    }



    @Override
    public void setAcademyProfile(ARAcademyProfile p)
    {
        super.setAcademyProfile(p);
        setDatas();
    }

    @Override
    public ARAcademyProfile getNewAcademyProfile(ARAcademyProfile profile)
    {
        if(segmentedControl != null) {
            // Segment 0 stores true and any other index, such as 1, stores false; without a view
            // the profile is returned unchanged.
            profile.setRunVisibility(segmentedControl.getCheckedSegmentIndex() == 0);
        }

        return profile;
    }
    //########################
    //# Private methods
    //########################

    private void setDatas()
    {
        if(profile != null && segmentedControl != null) {
            segmentedControl.checkSegment(profile.getRunVisibility() ? 0 : 1);
        }
    }

}
