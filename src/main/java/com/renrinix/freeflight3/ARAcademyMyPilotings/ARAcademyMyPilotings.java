/*
 * Points the academy factory at ARPilotingsListFragment as the fragment it shows for this entry.
 */
package com.renrinix.freeflight3.ARAcademyMyPilotings;

import com.renrinix.freeflight3.ARAcademy.ARAcademyFactory;
import com.renrinix.freeflight3.ARAcademy.ARAcademyFragment;

public class ARAcademyMyPilotings extends ARAcademyFactory {

    @Override
    protected Class<? extends ARAcademyFragment> getFragmentClassToShow() {
        return ARPilotingsListFragment.class;
    }
}
