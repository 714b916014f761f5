/*
 * Callback used to report how a profile save ended.
 */
package com.renrinix.freeflight3.ARAcademyProfileEdition;

public interface OnProfileSavedListener
{
    public void onProfileSaved();

    public void onError(PROFILE_SAVE_ERROR_ENUM error);

    public void onCanceled();
}
