/*
 * Shows a pilot's profile summary: avatar, name, status, biography, piloting statistics and, for
 * another user's profile on a large screen, web and social links. Data arrives two ways. The
 * multi-fragment controller calls the ARAcademyDataChangedListener methods while the fragment is
 * resumed. For another user's profile, the parent ProfilePagerFragment hands over the pilot
 * through onOtherUserPilotReady, either at once in onCreateView or later through its listener
 * list. The viewInited flag makes that pilot-based fill happen once, and onResume re-registers
 * with the parent while it is still pending. Avatars are downloaded on a background thread,
 * cropped to a square thumbnail, rounded and shown on the UI thread, and the spinner is hidden
 * when loading ends.
 */
package com.renrinix.freeflight3.ARAcademyProfile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renrinix.arsdk.aracademy.ARAcademyPilot;
import com.renrinix.arsdk.aracademy.ARAcademyPilotDetails;
import com.renrinix.arsdk.aracademy.ARAcademyPilotStatistics;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARSpinner;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.armedia.Exif2Interface;
import com.renrinix.freeflight3.ARAcademy.ARAcademyMultiFragmentController;
import com.renrinix.freeflight3.ARAcademy.ARAcademyTheme;
import com.renrinix.freeflight3.academy.AcademyDataCollectionUtils;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.DeviceUtils;

import java.io.InputStream;
import java.net.URL;

public class AboutFragment extends ARFragment implements ARAcademyMultiFragmentController.ARAcademyDataChangedListener, ProfilePagerFragment.OnOtherUserPilotReadyListener{
    /**
     * Base address for avatars; the avatar string from a profile is appended to it unchanged in
     * setAvatar(String, boolean).
     */
    public static final String URL_AVATAR = "http://pilot-hub.example/media/";

    private static final String TAG = AboutFragment.class.getSimpleName();

    private View personnelInfoSection;
    private View pilotingInfoSection;
    private View webInfoSection;

    private ARSpinner imageSpinner;

    private ImageView avatarImage;

    /**
     * Set once onOtherUserPilotReady has filled the views from another user's pilot; it blocks
     * repeated fills and stops onResume from waiting on the parent again.
     */
    private boolean viewInited = false;

    /**
     * Format strings joined from the localized hour, minute and second resources in onCreate;
     * onPilotChanged picks one according to the largest non-zero unit.
     */
    private String hourMinuteSecondStringFormat;
    private String minuteSecondStringFormat;
    private String secondStringFormat;

    /**
     * Last avatar bitmap received through onAvatarChanged or cached by setAvatar(Bitmap, true);
     * onProfileChanged compares the controller's avatar against it by reference.
     */
    private Bitmap savedAvatar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String hour = getString(R.string.UT009000);
        String minute = getString(R.string.UT009001);
        String second = getString(R.string.UT009002);

        // Units are joined with single spaces, and String.format in onPilotChanged fills their
        // placeholders in the same hour, minute, second order as its arguments.
        hourMinuteSecondStringFormat = hour + " " + minute + " " + second;
        minuteSecondStringFormat = minute + " " + second;
        secondStringFormat = second;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.aracademy_profile_about, container, false);

        this.personnelInfoSection = rootView.findViewById(R.id.aracademy_profile_personnel_info_section);
        this.pilotingInfoSection = rootView.findViewById(R.id.aracademy_profile_piloting_info_section);
        this.webInfoSection = rootView.findViewById(R.id.aracademy_profile_web_info_section);

        // findViewById gives null when the inflated layout holds no such view, so every use of
        // webInfoSection is null-checked; by default the section stays hidden.
        if (this.webInfoSection != null)
            this.webInfoSection.setVisibility(View.GONE);

        this.avatarImage = (ImageView) rootView.findViewById(R.id.aracademy_profile_about_imageview);
        imageSpinner = (ARSpinner) rootView.findViewById(R.id.academy_profil_avatar_spinner);

        // The default image stays until a downloaded or cached avatar replaces it, while the
        // spinner remains visible.
        setDefaultAvatar();

        ARTheme.recursivelyApplyARTheme(rootView, ARAcademyTheme.getProfilTheme());

        //Set ARThemes to some of the labels in this screen
        ((ARLabel) this.personnelInfoSection.findViewById(R.id.aracademy_profile_about_name)).setARTheme(ApplicationTheme.getListScreenPrimaryTextTheme());
        imageSpinner.setARTheme(ApplicationTheme.getSpinnerTheme());

        // instanceof already fails on null, so the other-user setup below runs only when the
        // parent is a ProfilePagerFragment.
        if(getParentFragment() != null && getParentFragment() instanceof ProfilePagerFragment)
        {
            ProfilePagerFragment parentFrag = (ProfilePagerFragment) getParentFragment();
            if(parentFrag.getOtherUserName() != null) //If that is the case, then we're on another user's profile.
            {
                // Web links are shown only for another user and only on large screens;
                // onOtherUserPilotReady fills them only when this section is visible.
                if(webInfoSection != null && DeviceUtils.isLargeScreen())
                    webInfoSection.setVisibility(View.VISIBLE);

                ARAcademyMultiFragmentController mfc = getMFC(true);
                if(mfc != null)
                {
                    // A cached avatar is shown at once and the spinner hidden; runOnUiThread runs
                    // immediately on the UI thread, so the visible-spinner check in
                    // onOtherUserPilotReady then skips a second download.
                    if(mfc.getCachedAvatar() != null)
                    {
                        hideSpinner();
                        setAvatar(mfc.getCachedAvatar(), false);
                    }
                }

                // If the parent already has the pilot, the views are filled now; otherwise this
                // fragment waits in the parent's listener list until the pilot arrives.
                ARAcademyPilot pilot = parentFrag.getOtherUserPilot();
                if(pilot != null)
                    onOtherUserPilotReady(pilot);
                else
                    parentFrag.addListener(this);
            }
        }

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Controller callbacks are received only between onResume and onPause.
        if (getMFC() != null)
            getMFC().registerAcademyDataChangedListener(this);

        // The parent listener removed in onPause is added again while the other user's pilot is
        // still awaited.
        if(!viewInited && getParentFragment() != null && getParentFragment() instanceof ProfilePagerFragment)
        {
            ProfilePagerFragment parentFrag = (ProfilePagerFragment) getParentFragment();
            if(parentFrag.getOtherUserName() != null)
            {
                ARAcademyPilot pilot = parentFrag.getOtherUserPilot();
                if(pilot != null)
                    onOtherUserPilotReady(pilot);
                else
                {
                    // onCreateView may already have added this fragment before the first onResume,
                    // so it is removed before being added to avoid a second registration.
                    parentFrag.removeListener(this);
                    parentFrag.addListener(this);
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (getMFC() != null)
            getMFC().unregisterAcademyDataChangedListener(this);

        // Leaving the parent's listener list here means a pilot that arrives while paused is
        // picked up in onResume through getOtherUserPilot instead.
        if(getParentFragment() != null && getParentFragment() instanceof ProfilePagerFragment)
        {
            ProfilePagerFragment parent = (ProfilePagerFragment) getParentFragment();
            parent.removeListener(this);
        }
    }

    /**
     * Retrieve a string defining the format of the time, with the values to fill in removed and '
     * appended at the end.
     *
     * @param tradId The id of the translation for this string.
     * @param formatCharacter the character to insert in the localized string.
     *
     * @return Localized string.
     */
    private String transformTradToFormater(int tradId, Character formatCharacter)
    {
        return getString(tradId).replace("%d", formatCharacter + "'") + "'";
    }

    @Override
    public void onOtherUserPilotReady(final ARAcademyPilot pilot)
    {
        if(!viewInited && pilot != null)
        {

            // The spinner is still visible only while no avatar has been shown, so the avatar is
            // downloaded here without being written to the controller cache.
            if(imageSpinner.getVisibility() == View.VISIBLE && pilot.getProfile() != null)
                setAvatar(pilot.getProfile().getAvatar(), false); //Set the avatar image for the first time, if it's not set already.

            // The name label takes the parent's otherUserName rather than a name from the pilot's
            // profile.
            ProfilePagerFragment parentFrag = (ProfilePagerFragment) getParentFragment();
            if(parentFrag != null)
            {
                ProfilePagerFragment.setLabelText(this.personnelInfoSection, R.id.aracademy_profile_about_name, parentFrag.getOtherUserName());
                ProfilePagerFragment.updateVisibility(personnelInfoSection, R.id.aracademy_profile_about_name);
            }

            if(pilot.getProfile() != null)
            {
                ProfilePagerFragment.setLabelText(this.personnelInfoSection, R.id.aracademy_profile_about_status, pilot.getProfile().getStatus());
                ProfilePagerFragment.setLabelText(this.personnelInfoSection, R.id.aracademy_profile_about_biography, pilot.getProfile().getBiography());

                ProfilePagerFragment.updateVisibility(personnelInfoSection, R.id.aracademy_profile_about_status);
                ProfilePagerFragment.updateVisibility(personnelInfoSection, R.id.aracademy_profile_about_biography);
            }

            // Statistics go through the same method the controller calls, which posts its label
            // updates to the UI thread.
            onPilotChanged(pilot);

            // Web fields are filled only if onCreateView made the section visible, that is, for
            // another user on a large screen.
            if (webInfoSection != null && webInfoSection.getVisibility() == View.VISIBLE && pilot.getProfile() != null)
            {
                ARAcademyPilotDetails pilotDetails = pilot.getProfile();
                ProfilePagerFragment.setLabelText(webInfoSection, R.id.aracademy_profile_website, pilotDetails.getWebsite());
                ProfilePagerFragment.setLabelText(webInfoSection, R.id.aracademy_profile_youtube, pilotDetails.getYoutube());
                ProfilePagerFragment.setLabelText(webInfoSection, R.id.aracademy_profile_facebook, pilotDetails.getFacebook());
                ProfilePagerFragment.setLabelText(webInfoSection, R.id.aracademy_profile_twitter, pilotDetails.getTwitter());
                ProfilePagerFragment.setLabelText(webInfoSection, R.id.aracademy_profile_google_plus, pilotDetails.getGooglePlus());
                ProfilePagerFragment.setLabelText(webInfoSection, R.id.aracademy_profile_psn, pilotDetails.getPsn());
                ProfilePagerFragment.setLabelText(webInfoSection, R.id.aracademy_profile_xbox_live, pilotDetails.getXboxLive());
                ProfilePagerFragment.setLabelText(webInfoSection, R.id.aracademy_profile_steam, pilotDetails.getSteam());
            }
            viewInited = true;
        }
    }

    @Override
    public void onProfileChanged(final com.renrinix.arsdk.aracademy.ARAcademyProfile profile)
    {
        if (profile != null && getActivity() != null)
        {
            // Label updates are posted with runOnUiThread because views may only be changed on the
            // UI thread, and nothing runs once the fragment has no activity.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ProfilePagerFragment.setLabelText(personnelInfoSection, R.id.aracademy_profile_about_status, profile.getStatus());
                    ProfilePagerFragment.setLabelText(personnelInfoSection, R.id.aracademy_profile_about_biography, profile.getBiography());
                    // The full name is built from the first and last name separated by one space.
                    ProfilePagerFragment.setLabelText(personnelInfoSection, R.id.aracademy_profile_about_name, profile.getFirstName() + " " + profile.getLastName());

                    ProfilePagerFragment.updateVisibility(personnelInfoSection, R.id.aracademy_profile_about_status);
                    ProfilePagerFragment.updateVisibility(personnelInfoSection, R.id.aracademy_profile_about_biography);
                    ProfilePagerFragment.updateVisibility(personnelInfoSection, R.id.aracademy_profile_about_name);

                    //Download the avatar if none is cached or if the cached one differs from the saved one.
                    if(getMFC().getARAcademyProfileAvatar() == null || getMFC().getARAcademyProfileAvatar() != savedAvatar)
                        setAvatar(profile.getAvatar());
                }
            });
        }
    }

    @Override
    public void onPilotChanged(final ARAcademyPilot pilot)
    {
        if (pilot != null && getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // getTimeTotal is treated as milliseconds, and the divisions below turn it
                    // into whole hours, minutes within the hour and seconds within the minute.
                    ARAcademyPilotStatistics stats = pilot.getStatistics();

                    AcademyDataCollectionUtils.setPilotingCount(stats.getCountRuns());

                    double elapsedTime = stats.getTimeTotal();

                    // Example: 3,725,000 ms gives hours 1, minutes 62 % 60 = 2 and seconds 3,725 %
                    // 60 = 5; the casts truncate, so fractions are dropped.
                    int hours = (int) (elapsedTime / (1000f * 60f * 60f));
                    int minutes = (int) (elapsedTime / (1000f * 60f)) % 60;
                    int second = (int) (elapsedTime / 1000f) % 60;

                    String formatString;

                    // The largest non-zero unit picks the format: 1 h 2 min 5 s uses all three,
                    // while 45,000 ms gives hours and minutes of 0 and only the seconds format.
                    if (hours > 0f)
                        formatString = String.format(hourMinuteSecondStringFormat, hours, minutes, second);
                    else if (minutes > 0f)
                        formatString = String.format(minuteSecondStringFormat, minutes, second);
                    else
                        formatString = String.format(secondStringFormat, second);

                    ProfilePagerFragment.setLabelText(pilotingInfoSection, R.id.aracademy_profile_about_time, formatString);
                    // A count above one takes the first resource, otherwise the second, so zero
                    // and one share the same word.
                    ProfilePagerFragment.setLabelText(pilotingInfoSection, R.id.aracademy_profile_about_pilotings, stats.getCountRuns() + " " +
                            (stats.getCountRuns() > 1 ? getString(R.string.AC001022) : getString(R.string.AC002016)));

                    // The crash and drone words are lowercased with the default locale, unlike the
                    // piloting word.
                    ProfilePagerFragment.setLabelText(pilotingInfoSection, R.id.aracademy_profile_about_crashes, stats.getCountCrash() + " " +
                            (stats.getCountCrash() > 1 ? getString(R.string.AC001023): getString(R.string.AC001079)).toLowerCase());

                    ProfilePagerFragment.setLabelText(pilotingInfoSection, R.id.aracademy_profile_about_drones, stats.getCountDrones() + " " +
                            (stats.getCountDrones() > 1 ? getString(R.string.AC001024): getString(R.string.AC001080)).toLowerCase());

                }
            });
        }
    }

    @Override
    public void onAvatarChanged(final Bitmap avatar)
    {
        if (avatar != null)
        {
            // hideSpinner posts its own UI-thread change and does nothing when there is no
            // activity.
            hideSpinner();
            // savedAvatar is updated before the posted display runs, so onProfileChanged already
            // compares against this bitmap.
            this.savedAvatar = avatar;
            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // With setCache false, the bitmap is not written back to the controller
                        // cache.
                        setAvatar(avatar, false);
                    }
                });
            }
        }
    }

    private void setDefaultAvatar()
    {
        setAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.aracademy_icn_profile_avatar_default), false);
    }

    private void setAvatar(Bitmap bitmap, boolean setCache)
    {
        if (getActivity() != null)
        {
            // The dimension resource gives the pixel size; extractThumbnail center-crops the
            // bitmap to a size-by-size square before rounding.
            int size = (int) getResources().getDimension(R.dimen.academy_profil_avatar_size);

            bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size);
            setAvatar(RoundedBitmapDrawableFactory.create(getResources(), bitmap));

            // Only with setCache does the thumbnail become savedAvatar and the controller's cached
            // avatar, so both hold the same instance.
            if (getMFC() != null && setCache)
            {
                this.savedAvatar = bitmap;
                getMFC().setARAcademyProfileAvatar(bitmap);
            }
        }
    }

    private void setAvatar(String url)
    {
        setAvatar(url, true);
    }

    private void setAvatar(final String url, final boolean setCache)
    {
        // Network loading runs on a new thread; the decoded bitmap and the spinner change are sent
        // back to the UI thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // url is appended to URL_AVATAR as is, so it must be a path relative to that
                    // base.
                    String avatarUrl = URL_AVATAR + url;

                    InputStream is = (InputStream) new URL(avatarUrl).getContent();
                    Bitmap downloadedBitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    // The decoded bitmap goes through Exif2Interface.handleOrientation together
                    // with the same URL before it is displayed.
                    final Bitmap bitmap = Exif2Interface.handleOrientation(downloadedBitmap, avatarUrl);

                    // If the fragment lost its activity during the download, the bitmap is
                    // dropped.
                    if (getActivity() != null)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                setAvatar(bitmap, setCache);
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    // Any failure, such as a bad address, a network error or a decoding problem,
                    // is only logged and leaves the current avatar in place.
                    Log.w(TAG, "Can't get user avatar");
                }
                finally
                {
                    // The finally block hides the spinner on success and failure alike, so loading
                    // ends visibly whether or not an image arrived.
                    hideSpinner();
                }
            }
        }).start();
    }

    /**
     * Callable from the download thread as well as from the UI thread, because the change is
     * posted with runOnUiThread; without an activity nothing happens.
     */
    private void hideSpinner()
    {
        if(getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    imageSpinner.setVisibility(View.GONE);
                }
            });
        }
    }

    private void setAvatar(RoundedBitmapDrawable roundedBitmapDrawable)
    {
        // The corner radius is twice the avatar size, well over half of the square's side, so the
        // corners are rounded as far as they can go.
        roundedBitmapDrawable.setCornerRadius(getResources().getDimension(R.dimen.academy_profil_avatar_size) * 2f);
        roundedBitmapDrawable.setAntiAlias(true);
        roundedBitmapDrawable.setDither(true);

        this.avatarImage.setImageDrawable(roundedBitmapDrawable);
    }

    /**
     * The flag is passed through to the parent's getMFC; the result is null when there is no
     * parent fragment.
     */
    private ARAcademyMultiFragmentController getMFC(boolean getForced)
    {
        ProfilePagerFragment parentFrag = (ProfilePagerFragment) getParentFragment();
        return parentFrag != null ? parentFrag.getMFC(getForced) : null;
    }

    /**
     * Shorthand for getMFC(false), used by every caller except onCreateView.
     */
    private ARAcademyMultiFragmentController getMFC()
    {
        return getMFC(false);
    }
}
