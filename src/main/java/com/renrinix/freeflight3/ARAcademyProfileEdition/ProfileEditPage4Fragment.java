/*
 * Edits the gaming handles of an academy profile: PSN, Steam and Xbox Live. setDatas copies the
 * profile into the three fields once both exist. It runs from both onCreateView and
 * setAcademyProfile, so the later of the two fills the form. getNewAcademyProfile writes the field
 * text back into the profile passed in.
 */
package com.renrinix.freeflight3.ARAcademyProfileEdition;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.arsdk.argraphics.AREditText;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;

public class ProfileEditPage4Fragment extends ProfileEditPageFragment {
    private static final String TAG = ProfileEditPage3Fragment.class.getSimpleName();

    private AREditText psn;
    private AREditText steam;

    private AREditText xboxLive;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.aracademy_profileedit_page4, container, false);
        psn = (AREditText) root.findViewById(R.id.aracademy_profileedit_page4_psn);
        steam = (AREditText) root.findViewById(R.id.aracademy_profileedit_page4_steam);
        xboxLive = (AREditText) root.findViewById(R.id.aracademy_profileedit_page4_xboxlive);

        psn.setARTheme(ApplicationTheme.getEditTextTheme());
        steam.setARTheme(ApplicationTheme.getEditTextTheme());
        xboxLive.setARTheme(ApplicationTheme.getEditTextTheme());

        super.setTitle(getString(R.string.AC001067));
        super.setSaveButtonDisplayed(true);
        setDatas();
        return root;
    }

    @Override
    public void setAcademyProfile(ARAcademyProfile profile) {
        super.setAcademyProfile(profile);
        setDatas();
    }

    private void setDatas() {
        if (profile != null && psn != null && steam != null && xboxLive != null) {
            psn.setText(profile.getPsn());
            steam.setText(profile.getSteam());
            xboxLive.setText(profile.getXboxLive());
        }
    }

    /**
     * Changes and returns the given profile, which must be non-null. A field whose view was never
     * created leaves that profile value unchanged.
     */
    @Override
    public ARAcademyProfile getNewAcademyProfile(ARAcademyProfile profile) {
        if (psn != null)
            profile.setPsn(psn.getText().toString());
        if (steam != null)
            profile.setSteam(steam.getText().toString());
        if (xboxLive != null)
            profile.setXboxLive(xboxLive.getText().toString());
        return profile;
    }
}
