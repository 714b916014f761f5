/*
 * Shows the general information and web contact labels of a profile. For the signed-in pilot, the
 * controller's onProfileChanged callback fills the names, birth date, phone, address, country,
 * email and links while the fragment is resumed. When the parent ProfilePagerFragment reports
 * another user, the general section is hidden and the pilot is taken from the parent, either at
 * once or through its listener list. The viewInited flag lets that handling happen only once.
 */
package com.renrinix.freeflight3.ARAcademyProfile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.aracademy.ARAcademyCountry;
import com.renrinix.arsdk.aracademy.ARAcademyPilot;
import com.renrinix.arsdk.aracademy.ARAcademyUser;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.ARAcademy.ARAcademyMultiFragmentController;
import com.renrinix.freeflight3.ARAcademy.ARAcademyTheme;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.text.DateFormat;
import java.util.Date;

public class MyInfosFragment extends ARFragment implements ARAcademyMultiFragmentController.ARAcademyDataChangedListener, ProfilePagerFragment.OnOtherUserPilotReadyListener
{
    private static final String TAG = MyInfosFragment.class.getSimpleName();

    private View generalInfoSection;
    private View webInfoSection;

    /**
     * Set after the first pilot with a profile is handled in onOtherUserPilotReady, so later calls
     * are ignored.
     */
    private boolean viewInited = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.aracademy_profile_screen, container, false);

        this.generalInfoSection = rootView.findViewById(R.id.aracademy_profile_general_info_section);
        this.webInfoSection = rootView.findViewById(R.id.aracademy_profile_web_info_section);

        // The profile theme is applied to the whole tree first, and the two section titles then
        // get the primary text theme on top of it.
        ARTheme.recursivelyApplyARTheme(rootView, ARAcademyTheme.getProfilTheme());

        //Set ARThemes to some of the labels in this screen
        ARTheme titlesTheme = ApplicationTheme.getListScreenPrimaryTextTheme();
        ((ARLabel) this.generalInfoSection.findViewById(R.id.aracademy_profile_general_informations_label)).setARTheme(titlesTheme);
        ((ARLabel) this.webInfoSection.findViewById(R.id.aracademy_profile_web_contact_label)).setARTheme(titlesTheme);

        // Precondition: this fragment is hosted by a ProfilePagerFragment, otherwise the cast
        // throws.
        ProfilePagerFragment parentFrag = (ProfilePagerFragment) getParentFragment();
        if(parentFrag.getOtherUserName() != null) //If that is the case, then we're on another user's profile.
        {
            //Don't need that.
            this.generalInfoSection.setVisibility(View.GONE);

            // If the pilot is already loaded, it is handled at once; otherwise the parent calls
            // onOtherUserPilotReady once it has the pilot.
            ARAcademyPilot pilot = parentFrag.getOtherUserPilot();
            if(pilot != null)
                onOtherUserPilotReady(pilot);
            else
                parentFrag.addListener(this);
        }

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Controller updates are received only while resumed, matching the unregister in onPause.
        if (getMFC() != null)
            getMFC().registerAcademyDataChangedListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (getMFC() != null)
            getMFC().unregisterAcademyDataChangedListener(this);

        // The parent's pilot listener registration also ends on pause.
        if(getParentFragment() != null && getParentFragment() instanceof ProfilePagerFragment)
        {
            ProfilePagerFragment parent = (ProfilePagerFragment) getParentFragment();
            parent.removeListener(this);
        }
    }

    @Override
    public void onOtherUserPilotReady(ARAcademyPilot pilote)
    {
        // A pilot without a profile is ignored and viewInited stays false, so a later call with a
        // complete pilot still gets through.
        if(!viewInited && pilote != null && pilote.getProfile() != null)
        {
            onPilotChanged(pilote);
            viewInited = true;
        }
    }

    @Override
    public void onProfileChanged(final com.renrinix.arsdk.aracademy.ARAcademyProfile profile)
    {
        // Nothing is posted once the fragment is detached; the label updates themselves run on the
        // UI thread because views may only be changed there.
        if (profile != null && !isDetached())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ProfilePagerFragment.setLabelText(generalInfoSection, R.id.aracademy_profile_firstname, profile.getFirstName());
                    ProfilePagerFragment.setLabelText(generalInfoSection, R.id.aracademy_profile_lastname, profile.getLastName());

                    Date date = profile.getBirthDate();
                    // Without a birth date, the birthday label keeps its previous text.
                    if (date != null)
                    {
                        // The short date style in the configuration's locale is used, so the same
                        // date reads differently from one language to another.
                        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, getResources().getConfiguration().locale);
                        ProfilePagerFragment.setLabelText(generalInfoSection, R.id.aracademy_profile_birthday, df.format(date));
                    }

                    ProfilePagerFragment.setLabelText(generalInfoSection, R.id.aracademy_profile_telephone, profile.getPhone());
                    ProfilePagerFragment.setLabelText(generalInfoSection, R.id.aracademy_profile_address, profile.getAddress1());
                    ProfilePagerFragment.setLabelText(generalInfoSection, R.id.aracademy_profile_pob, profile.getPostalCode());
                    ProfilePagerFragment.setLabelText(generalInfoSection, R.id.aracademy_profile_city, profile.getCity());

                    ARAcademyCountry country = profile.getCountry();
                    // The country and email labels are set only when those objects are present;
                    // otherwise they keep their previous text.
                    if (country != null)
                    {
                        ProfilePagerFragment.setLabelText(generalInfoSection, R.id.aracademy_profile_country, country.getPrintableName());
                    }

                    ARAcademyUser user = profile.getUser();
                    if (user != null)
                    {
                        ProfilePagerFragment.setLabelText(webInfoSection, R.id.aracademy_profile_email, user.getEmail());
                    }

                    // The links are written unconditionally, and whatever values the profile holds
                    // are passed to setLabelText.
                    ProfilePagerFragment.setLabelText(webInfoSection, R.id.aracademy_profile_website, profile.getWebsite());
                    ProfilePagerFragment.setLabelText(webInfoSection, R.id.aracademy_profile_youtube, profile.getYoutube());
                    ProfilePagerFragment.setLabelText(webInfoSection, R.id.aracademy_profile_facebook, profile.getFacebook());
                    ProfilePagerFragment.setLabelText(webInfoSection, R.id.aracademy_profile_twitter, profile.getTwitter());
                    ProfilePagerFragment.setLabelText(webInfoSection, R.id.aracademy_profile_google_plus, profile.getGooglePlus());
                    ProfilePagerFragment.setLabelText(webInfoSection, R.id.aracademy_profile_psn, profile.getPsn());
                    ProfilePagerFragment.setLabelText(webInfoSection, R.id.aracademy_profile_xbox_live, profile.getXboxLive());
                    ProfilePagerFragment.setLabelText(webInfoSection, R.id.aracademy_profile_steam, profile.getSteam());
                }
            });
        }
    }

    @Override
    public void onPilotChanged(ARAcademyPilot pilot)
    {

    }

    @Override
    public void onAvatarChanged(Bitmap avatar)
    {

    }

    /**
     * This asks the parent for the controller without a flag and returns null when there is no
     * parent fragment.
     */
    private ARAcademyMultiFragmentController getMFC()
    {
        ProfilePagerFragment parentFrag = (ProfilePagerFragment) getParentFragment();
        return parentFrag != null ? parentFrag.getMFC() : null;
    }
}
