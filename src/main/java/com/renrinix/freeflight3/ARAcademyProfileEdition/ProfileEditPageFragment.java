/*
 * Base for the profile-edit pages. It holds the profile a page edits, plus the title and
 * save-button flag that each page sets in onCreateView, and it supplies pass-through defaults that
 * pages override.
 */
package com.renrinix.freeflight3.ARAcademyProfileEdition;

import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.freeflight3.ARAcademy.ARAcademyFragment;

public abstract class ProfileEditPageFragment extends ARAcademyFragment
{
    //########################
    //# Fields
    //########################

    protected ARAcademyProfile profile;
    private String title;
    private boolean saveButtonDisplayed;


    //########################
    //# Public methods
    //########################

    public void setAcademyProfile(ARAcademyProfile p)
    {
        profile = p;
    }

    /**
     * By default the given profile is returned unchanged, and page 6 overrides this to write its
     * own field.
     */
    public ARAcademyProfile getNewAcademyProfile(ARAcademyProfile profile)
    {
        return profile;
    }

    public void saveProfile(OnProfileSavedListener profileSavedListener)
    {
        // By default the save is reported as done at once, on the caller's thread.
        profileSavedListener.onProfileSaved();
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    public void setTitle(String t)
    {
        title = t;
    }

    public boolean isSaveButtonDisplayed() {
        return saveButtonDisplayed;
    }

    public void setSaveButtonDisplayed(boolean saveButtonDisplayed) {
        this.saveButtonDisplayed = saveButtonDisplayed;
    }

    //########################
    //# Protected methods
    //########################

    protected int getCurrentTabIndex() {
        // The result stays -1 when there is no parent fragment or it is not a ProfileEditPager;
        // otherwise the pager supplies the index.
        int res = -1;
        if ((getParentFragment() != null) && (getParentFragment() instanceof ProfileEditPager)) {
            ProfileEditPager pager = (ProfileEditPager)getParentFragment();
            res = pager.getCurrentTabIndex();
        }
        return res;
    }
}
