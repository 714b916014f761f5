/*
 * Selects ARAcademyDronesListFragment as the fragment this academy factory shows, by returning its
 * class from getFragmentClassToShow.
 */
package com.renrinix.freeflight3.ARAcademyMyDrones;

import com.renrinix.freeflight3.ARAcademy.ARAcademyFactory;
import com.renrinix.freeflight3.ARAcademy.ARAcademyFragment;

public class ARAcademyMyDrones extends ARAcademyFactory {

    @Override
    protected Class<? extends ARAcademyFragment> getFragmentClassToShow() {
        return ARAcademyDronesListFragment.class;
    }
    
}
