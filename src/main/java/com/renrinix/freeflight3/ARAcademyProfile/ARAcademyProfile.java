/*
 * Points the academy factory at the profile screen by returning ProfilePagerFragment as the
 * fragment class it should show.
 */
package com.renrinix.freeflight3.ARAcademyProfile;

import com.renrinix.freeflight3.ARAcademy.ARAcademyFactory;
import com.renrinix.freeflight3.ARAcademy.ARAcademyFragment;

public class ARAcademyProfile extends ARAcademyFactory
{
    @Override
    protected Class<? extends ARAcademyFragment> getFragmentClassToShow()
    {
        return ProfilePagerFragment.class;
    }
}
