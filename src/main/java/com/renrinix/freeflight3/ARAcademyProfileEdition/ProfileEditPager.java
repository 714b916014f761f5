/*
 * Edits the academy user profile across seven pages shown in a ViewPager, each page being a
 * ProfileEditPageFragment held by the inner adapter. The working copy in profile is loaded in
 * onAcademyManagerUpdate, either from the controller or through an async fetch. As the user
 * swipes, the copy is pushed into the newly shown page and edits are read back from the page being
 * left. Pressing save runs each page's own save in order, then merges all pages into the profile
 * and sends it through the academy manager. When the email changed, an email update is sent first,
 * and the profile set waits for its OK response.
 */
package com.renrinix.freeflight3.ARAcademyProfileEdition;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gdata.util.common.base.StringUtil;
import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAuthGetProfileListener;
import com.renrinix.arsdk.aracademy.ARAcademyAuthSetProfileListener;
import com.renrinix.arsdk.aracademy.ARAcademyAuthUpdateEmailListener;
import com.renrinix.arsdk.aracademy.ARAcademyEmail;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyPilot;
import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.ARViewPagerIndicator;
import com.renrinix.freeflight3.ARAcademy.ARAcademyFragment;
import com.renrinix.freeflight3.ARAcademy.ARAcademyMultiFragmentController;
import com.renrinix.freeflight3.ARAcademy.ARAcademyTheme;
import com.renrinix.freeflight3.ARAcademy.welcome.ARWelcomeAdacemyFragment;
import com.renrinix.freeflight3.ARAcademyProfile.ProfilePagerFragment;
import com.renrinix.freeflight3.ARAcademyProfile.SignInFragment;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;

/**
 * Listens for profile fetch, profile set and email update responses from the academy manager, and
 * for data changes from the multi-fragment controller; most responses post their dialog work
 * through runOnUiThread.
 */
public class ProfileEditPager extends ARAcademyFragment implements ARAcademyAuthSetProfileListener, ARAcademyMultiFragmentController.ARAcademyDataChangedListener, ARAcademyAuthGetProfileListener, ARAcademyAuthUpdateEmailListener
{
    private static final String TAG = ProfileEditPager.class.getSimpleName();

    /**
     * Shared OK handler that only hides the current dialog; it is assigned in onCreateView, so it
     * is null before the view exists.
     */
    private View.OnClickListener closeDialogListener;

    /**
     * Save outcome of a single page, combined by the adapter into one result; an empty slot in the
     * adapter's state array is read as PENDING.
     */
    public enum  PROFIL_SAVE_STATE
    {
        PENDING,
        SAVED,
        CANCELED,
        ERROR,
    }

    private ARButton headerSaveButton;
    private ARLabel headerTitle;

    private ViewPager pager;
    private ProfilePagerAdapter pagerAdapter;
    private ARViewPagerIndicator viewPagerIndicator;

    /**
     * Working copy being edited: replaced by a clone in onProfileChanged, and rebuilt from page
     * contents on page change and when a save completes.
     */
    private ARAcademyProfile profile;
    /**
     * Set by the cancel button of the saving dialog; the adapter checks it after each page
     * finishes, stops the chain and reports CANCELED.
     */
    private boolean saveProfilCanceled;

    /**
     * Pager position of the page being left, so its edits can be read back when another page is
     * selected; -1 means none.
     */
    private int oldPosition;

    /**
     * Sizes both adapter arrays and is returned by getCount, so it has to match the seven
     * fragments created in the adapter constructor.
     */
    private static final int PAGE_COUNT = 7;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;

        view = inflater.inflate(R.layout.profile_edit_pager, container, false);

        closeDialogListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialog();
            }
        };

        headerTitle = (ARLabel)view.findViewById(R.id.academy_profil_edit_header_title_label);
        headerTitle.setTextAndRefresh(getString(R.string.AC001067).toUpperCase());
        headerTitle.setARTheme(ApplicationTheme.settingsLabelTheme());

        // No page counts as current while the pager is being wired; the value becomes 0 once the
        // listener is attached below.
        oldPosition = -1;

        // Format header buttons
        ARButton backButton = (ARButton) view.findViewById(R.id.academy_profil_edit_header_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        headerSaveButton = (ARButton) view.findViewById(R.id.academy_profil_edit_header_save_button);
        headerSaveButton.setText(getString(R.string.AC001065).toUpperCase());
        headerSaveButton.setARTheme(ARAcademyTheme.getEditButtonTheme());
        // Shows a loading dialog with a cancel button, then starts the chain of page saves; only
        // when every page reports SAVED does onProfileSaved build and send the final profile.
        headerSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier cancel so that a new save runs through all pages again.
                saveProfilCanceled = false;
                // Cancel swaps in a plain loading dialog and raises the flag; the page that is
                // saving finishes first, then the adapter reports CANCELED and onCanceled hides
                // the dialog.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideDialog();
                        saveProfilCanceled = true;
                        showDialog(getString(R.string.UT000002), "", true, false, false, null, null);
                    }
                };
                showDialog(getString(R.string.AC001048), "", true, true, false, listener, null);
                pagerAdapter.saveProfile(new OnProfileSavedListener() {
                    @Override
                    public void onProfileSaved() {
                        ARAcademyManager academyManager = getAcademyManager();
                        try {
                            if (null != academyManager) {
                                // Folds every page's fields into the working copy, in page order
                                // from 0 to 6.
                                profile = pagerAdapter.getNewAcademyProfil(profile);
                                ARAcademyProfile originProfile = getMFC().getARAcademyProfile();
                                boolean needSetProfil = true;
                                // When the email differs from the controller's stored one, a
                                // non-empty new address is sent on its own and the profile set is
                                // left to onAuthUpdateEmailResponse; an emptied address is put
                                // back to the stored one and the set goes ahead.
                                if (originProfile != null && originProfile.getUser() != null
                                        && profile != null && profile.getUser() != null && !StringUtil.equals(originProfile.getUser().getEmail(), profile.getUser().getEmail())) {
                                    String email = profile.getUser().getEmail();
                                    if (email != null && !email.isEmpty()) {
                                        // user email updated, wait to api response
                                        ARAcademyEmail academyEmail = new ARAcademyEmail();
                                        academyEmail.setEmail(email);
                                        academyManager.asyncAuthUpdateEmail(academyEmail, ProfileEditPager.this);
                                        needSetProfil = false;
                                    } else {
                                        // user removed email, keep the original one
                                        profile.getUser().setEmail(originProfile.getUser().getEmail());
                                    }
                                }
                                // Reached when the email is unchanged, restored, or no stored
                                // profile or user is available; the stored profile is passed along
                                // with the edited one.
                                if (needSetProfil) {
                                    academyManager.asyncAuthSetProfile(profile, originProfile, ProfileEditPager.this);
                                }
                            }
                        } catch (ARAcademyException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(final PROFILE_SAVE_ERROR_ENUM error)
                    {
                        // Dialog work is posted to the UI thread, since the page callbacks give no
                        // thread guarantee here.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String errorMessage;
                                // Only the two format errors get a specific message; every other
                                // value, NO_ERROR included, falls to the generic one.
                                switch (error)
                                {
                                case EMAIL_FORMAT:
                                    errorMessage = getString(R.string.AC001056);
                                    break;
                                case WEBSITE_FORMAT:
                                    errorMessage = getString(R.string.AC001081);
                                    break;
                                default:
                                    errorMessage = getString(R.string.UT001010);
                                    break;
                                }
                                Log.e(TAG, "Error when saving profile");
                                showDialog(getString(R.string.AC001006), errorMessage, false, false, true, null, closeDialogListener);
                            }
                        });
                    }

                    // Reached when the chain ends as CANCELED, closing the loading dialog that the
                    // cancel handler opened.
                    @Override
                    public void onCanceled() {
                        hideDialog();
                    }
                });
            }
        });

        // format Pager
        pager = (ViewPager) view.findViewById(R.id.pager);
        viewPagerIndicator = (ARViewPagerIndicator) view.findViewById(R.id.view_pager_indicator);

        pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                viewPagerIndicator.onPageScrolled(i, v, i2);
            }

            @Override
            public void onPageSelected(int i)
            {
                viewPagerIndicator.onPageSelected(i);
                // Pushes the current working copy into the page now shown, so it reflects edits
                // collected from other pages.
                pagerAdapter.setAcademyProfil(profile, i);

                // Each page decides for itself whether the header save button is visible.
                headerSaveButton.setVisibility(pagerAdapter.isButtonSaveDisplayed(i) ? View.VISIBLE : View.GONE);

                CharSequence title = pagerAdapter.getPageTitle(i);
                if (null != title)
                {
                    headerTitle.setTextAndRefresh(title.toString().toUpperCase());
                }

                // Reads back the edits of the page just left, after the new page was filled. For
                // example, swiping from page 2 to page 3 calls setAcademyProfil(profile, 3) and
                // then getNewAcademyProfil(profile, 2); the range check skips a stale or initial
                // position.
                if ((oldPosition > -1) && (oldPosition < PAGE_COUNT))
                    if (null != profile)
                        profile = pagerAdapter.getNewAcademyProfil(profile, oldPosition);
                oldPosition = i;
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {
                viewPagerIndicator.onPageScrollStateChanged(i);
            }
        });
        // Page 0 is treated as the page being left on the first selection, so its edits are
        // collected then.
        oldPosition = 0;

        viewPagerIndicator.setViewPager(pager);

        if (getActivity() != null) {
            // The action bar is hidden only while an activity is attached, because getActivity()
            // can be null.
            getActivity().getActionBar().hide();
        }

        return view;
    }

    /**
     * Starts an async fetch whose result arrives in onAuthGetProfileResponse; if the request
     * cannot be started, the exception's error code goes to handleAcademyError.
     */
    private void getProfile() {
        ARAcademyManager academyManager = getAcademyManager();
        if (null != academyManager) {
            try {
                academyManager.asyncAuthGetProfile(this);
            } catch (ARAcademyException e) {
                handleAcademyError(e.getError());
            }
        }
    }

    @Override
    public void onAuthGetProfileResponse(ARACADEMY_ERROR_ENUM error, final ARAcademyProfile arAcademyProfile) {
        // On success, hides the loading dialog and stores the fetched profile in the controller on
        // the UI thread; if the controller or the activity is gone, the result is dropped.
        if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
            if (getMFC() != null && getActivity() != null) {
                hideDialog();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getMFC().setARAcademyProfile(arAcademyProfile);
                    }
                });
            }
        } else {
            handleAcademyError(error);
        }
    }

    @Override
    public void onAuthSetProfileResponse(final ARACADEMY_ERROR_ENUM error) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            backToProfil();
                        }
                    };
                    getMFC().setARAcademyProfile(profile);
                    showDialog(getString(R.string.AC001006), getString(R.string.AC001078), false, false, true, null, listener);
                } else {
                    Log.e(TAG, "onAuthSetProfileResponse : Error when saving profile : " + String.valueOf(error));
                    showDialog(getString(R.string.AC001006), getString(R.string.UT001010), false, false, true, null, closeDialogListener);
                }
            }
        });
    }

    @Override
    public void onAuthUpdateEmailResponse(ARACADEMY_ERROR_ENUM error, ARAcademyEmail model) {
        Log.i(TAG, "onAuthUpdateEmailResponse : " + error);
        if (getMFC() != null) {
            ARAcademyProfile originProfile = getMFC().getARAcademyProfile();
            if (originProfile != null) {
                if (error != ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                    // email update failed, restore the original email
                    profile.getUser().setEmail(originProfile.getUser().getEmail());
                    if (getActivity() != null) {
                        final String errorMsg = SignInFragment.generatePreConditionErrorMsg(error, model == null ? null : model.getErrors(), getString(R.string.UT001010));
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDialog(getString(R.string.AC001006), errorMsg, false, false, true, null, closeDialogListener);
                            }
                        });
                    }
                } else {
                    try {
                        getAcademyManager().asyncAuthSetProfile(profile, originProfile, this);
                    } catch (ARAcademyException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Used by the cancel button of the initial loading dialog to leave the editor when no profile
     * could be loaded.
     */
    private void returnToAcademyWelcome()
    {
        getMFC().showAcademyFrag(ARWelcomeAdacemyFragment.class, true, null);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        hideDialog();
        if (null != getMFC())
        {
            getMFC().unregisterAcademyDataChangedListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (null != pagerAdapter)
            for (ProfileEditPageFragment frag:pagerAdapter.items)
                frag.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onProfileChanged(ARAcademyProfile profile)
    {
        if (null != profile && !profile.equals(this.profile))
        {
            this.profile = (ARAcademyProfile) profile.clone();
            pagerAdapter.setAcademyProfil(profile);
            pagerAdapter.notifyDataSetChanged();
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

    @Override
    public boolean onBackPressed()
    {
        backToProfil();
        return true;
    }

    private void backToProfil()
    {
        getMFC().showAcademyFrag(ProfilePagerFragment.class, true, null);
    }

    /**
     * Replaces any open dialog with a new ARAlertDialog. loading shows a spinner, and the cancel
     * and OK buttons are added only when requested, each with its own listener. Nothing is shown
     * while detached from an activity.
     */
    private void showDialog(String title, String message, boolean loading, boolean cancelButtonDisplayed, boolean okButtonDisplayed, final View.OnClickListener cancelListener, final View.OnClickListener OkListener)
    {
        if (getActivity() != null)
        {
            hideDialog();
            ARAlertDialog.Builder diaBuilder = new ARAlertDialog.Builder(getActivity());
            diaBuilder.setTitle(title);
            diaBuilder.setMessage(message);
            diaBuilder.setDisplaySpinner(loading);
            if (cancelButtonDisplayed)
            {
                ARButton cancelButton = new ARButton(getActivity());
                cancelButton.setText(getString(R.string.UT000001));
                cancelButton.setOnClickListener(cancelListener);
                diaBuilder.setNegativeButton(cancelButton);
            }
            if (okButtonDisplayed)
            {
                ARButton diaOkButton = new ARButton(getActivity());
                diaOkButton.setText(getString(R.string.UT000000));
                diaOkButton.setOnClickListener(OkListener);
                diaBuilder.setPositiveButton(diaOkButton);
            }
            dialog = diaBuilder.create();
            dialog.show();
        }
    }

    @Override
    protected void onAcademyManagerUpdate()
    {
        Log.i(TAG, "onAcademyManagerUpdate");
        ARAcademyMultiFragmentController mfc = getMFC();

        if (null != mfc)
        {
            if (null == profile)
            {
                if (null == mfc.getARAcademyProfile())
                {
                    View.OnClickListener cancelListener = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                            returnToAcademyWelcome();
                        }
                    };

                    showDialog(R.string.UT000002, "", true, cancelListener, null);
                    getProfile();
                }
                else
                {
                    onProfileChanged(mfc.getARAcademyProfile());
                }
                mfc.registerAcademyDataChangedListener(this);
            }
        }
    }

    @Override
    protected ARTheme getActionBarTheme()
    {
        return ApplicationTheme.academyProfileTheme();
    }

    /**
     * Index of the page currently shown by the pager, which is also the index into the adapter
     * arrays.
     */
    public int getCurrentTabIndex()
    {
        return pager.getCurrentItem();
    }

    /**
     * Holds one fragment per page, created once in the constructor and handed back by getItem, so
     * an array index equals the pager position.
     */
    private class ProfilePagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Filled in as each page's save callback returns; slots that the chain has not reached yet
         * stay null.
         */
        private PROFIL_SAVE_STATE[] itemsProfilSaveState = new PROFIL_SAVE_STATE[PAGE_COUNT];
        private ProfileEditPageFragment[] items = new ProfileEditPageFragment[PAGE_COUNT];
        /**
         * Receives the combined outcome of a whole save chain and is replaced on each call to
         * saveProfile.
         */
        private OnProfileSavedListener globalProfileSavedListener;

        public ProfilePagerAdapter(FragmentManager fm)
        {
            super(fm);
            items[0] = new ProfileEditPage1Fragment();
            items[1] = new ProfileEditPage2Fragment();
            items[2] = new ProfileEditPage3Fragment();
            items[3] = new ProfileEditPage4Fragment();
            items[4] = new ProfileEditPage5Fragment();
            items[5] = new ProfileEditPage6Fragment();
            items[6] = new ProfileEditPage7Fragment();
        }

        public void setAcademyProfil(ARAcademyProfile profile)
        {
            for (int i = 0; i < items.length; i++)
            {
                setAcademyProfil(profile, i);
            }
        }

        public void setAcademyProfil(ARAcademyProfile profile, int position)
        {
            items[position].setAcademyProfile(profile);
        }

        /**
         * Passes the profile through pages 0 to 6, each page returning a profile built from the
         * previous result, so the last page's fields come last.
         */
        public ARAcademyProfile getNewAcademyProfil(ARAcademyProfile profile)
        {
            for (int i = 0; i < items.length; i++)
            {
                profile = getNewAcademyProfil(profile, i);
            }

            return profile;
        }

        public ARAcademyProfile getNewAcademyProfil(ARAcademyProfile profile, int position)
        {
            return items[position].getNewAcademyProfile(profile);
        }


        /**
         * Stores the outer listener and starts the chain at page 0; each later page is started
         * only from the previous page's success callback.
         */
        public void saveProfile(OnProfileSavedListener listener)
        {
            this.globalProfileSavedListener = listener;

            saveProfile(0);
        }

        /**
         * Saves one page. Success marks the slot SAVED and moves on to position + 1 unless that is
         * PAGE_COUNT or the user canceled; for example, success on page 6 gives 7, which is not
         * below 7, so the states are combined. An error marks the slot ERROR and combines at once,
         * so later pages are skipped.
         */
        private void saveProfile(final int position)
        {

            items[position].saveProfile(new OnProfileSavedListener() {
                @Override
                public void onProfileSaved() {
                    itemsProfilSaveState[position] = PROFIL_SAVE_STATE.SAVED;
                    if (position + 1 < PAGE_COUNT && !saveProfilCanceled) {
                        saveProfile(position + 1);
                    }
                    else
                    {
                        checkProfileSaved(PROFILE_SAVE_ERROR_ENUM.NO_ERROR);
                    }
                }

                @Override
                public void onError(PROFILE_SAVE_ERROR_ENUM error)
                {
                    itemsProfilSaveState[position] = PROFIL_SAVE_STATE.ERROR;
                    Log.e(TAG, "Error when saving profile in adapter");
                    checkProfileSaved(error);
                }

                @Override
                public void onCanceled()
                {
                    checkProfileSaved(PROFILE_SAVE_ERROR_ENUM.NO_ERROR);
                }
            });
        }

        /**
         * Combines the page states. A user cancel gives CANCELED. Otherwise the first slot that is
         * not SAVED decides, with null meaning PENDING. For example, pages 0 to 2 SAVED and page 3
         * ERROR give ERROR, and onError(error) is called. PENDING calls no listener method.
         */
        private void checkProfileSaved(PROFILE_SAVE_ERROR_ENUM error)
        {
            PROFIL_SAVE_STATE globalState = PROFIL_SAVE_STATE.SAVED;
            if (!saveProfilCanceled)
            {
                for (int i = 0; i < items.length; i++) {
                    if (itemsProfilSaveState[i] != PROFIL_SAVE_STATE.SAVED) {
                        if (itemsProfilSaveState[i] == null) {
                            globalState = PROFIL_SAVE_STATE.PENDING;
                        } else {
                            globalState = itemsProfilSaveState[i];
                        }
                        break;
                    }
                }
            }
            else
            {
                globalState = PROFIL_SAVE_STATE.CANCELED;
            }

            switch (globalState)
            {
                case SAVED:
                    globalProfileSavedListener.onProfileSaved();
                    break;
                case ERROR:
                    globalProfileSavedListener.onError(error);
                    break;
                case CANCELED:
                    globalProfileSavedListener.onCanceled();
                    break;
            }
        }

        /**
         * Returns the existing fragment for this position and refreshes it with the working copy
         * each time the pager asks for it.
         */
        @Override
        public ProfileEditPageFragment getItem(int position)
        {
            ProfileEditPageFragment f = items[position];

            f.setAcademyProfile(profile);

            return f;
        }

        @Override
        public int getCount()
        {
            return PAGE_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return items[position].getTitle();
        }

        public boolean isButtonSaveDisplayed(int position)
        {
            return items[position].isSaveButtonDisplayed();
        }
    }
}
