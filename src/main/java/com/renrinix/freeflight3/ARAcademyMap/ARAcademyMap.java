/*
 * Menu entry for the academy map; its only task is to name ARAcademyMapsFragment as the fragment
 * the inherited factory shows.
 */
package com.renrinix.freeflight3.ARAcademyMap;

import com.renrinix.freeflight3.ARAcademy.ARAcademyFactory;
import com.renrinix.freeflight3.ARAcademy.ARAcademyFragment;

/**
 * The academy map page of the menu: the map of the runs.
 */
public class ARAcademyMap extends ARAcademyFactory
{
    @Override
    protected Class<? extends ARAcademyFragment> getFragmentClassToShow()
    {
        return ARAcademyMapsFragment.class;
    }
}
