/*
 * Shows an academy pilot profile as a swipeable pager with an About page and an info page. It
 * shows the signed-in user by default, or another pilot when the arguments carry a user name under
 * otherUserNameKey. For the user's own profile, a successful connection starts a chain: getProfile
 * requests the profile, its response stores it and calls getPilot, and the pilot response stores
 * the pilot and hides the progress dialog. For another pilot, getMFC returns null, which turns off
 * controller updates and the options menu, and onAcademyManagerUpdate loads that pilot by name.
 * The loaded pilot goes to page fragments registered through addListener when it arrives and again
 * whenever a page is selected, so each page gets it whichever happens first.
 */
package com.renrinix.freeflight3.ARAcademyProfile;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAuthGetPilotByUsernameListener;
import com.renrinix.arsdk.aracademy.ARAcademyAuthGetPilotListener;
import com.renrinix.arsdk.aracademy.ARAcademyAuthGetProfileListener;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyPilot;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.ARThemeToAndroidUtils;
import com.renrinix.freeflight3.ARAcademy.ARAcademyFragment;
import com.renrinix.freeflight3.ARAcademy.ARAcademyMultiFragmentController;
import com.renrinix.freeflight3.ARAcademy.welcome.ARWelcomeAdacemyFragment;
import com.renrinix.freeflight3.ARAcademyMyPilotings.ARPilotingDetailsFragment;
import com.renrinix.freeflight3.ARAcademyProfileEdition.ProfileEditPager;
import com.renrinix.freeflight3.academy.AcademyDataCollectionUtils;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.DeviceUtils;

/**
 * Acts as its own listener for the profile and pilot requests, so their results come back to
 * onAuthGetProfileResponse and onAuthGetPilotResponse.
 */
public class ProfilePagerFragment extends ARAcademyFragment implements ARAcademyAuthGetPilotListener, ARAcademyAuthGetProfileListener
{

    private static final String TAG = ProfilePagerFragment.class.getSimpleName();
    /**
     * Argument key whose string value switches the fragment into other-user mode; when it is
     * absent, the signed-in user's profile is shown.
     */
    public static final String otherUserNameKey = "otherUserNameKey";

    /**
     * Implemented by page fragments that need the other pilot's data; this class only calls it
     * with a non-null pilot.
     */
    public interface OnOtherUserPilotReadyListener
    {
        void onOtherUserPilotReady(ARAcademyPilot otherUserPilot);
    }

    /**
     * Item ids shared by the action bar item and the context menu; the action bar item reuses
     * MENU_LOGOUT, but clicking it opens the context menu instead of logging out.
     */
    private static final int MENU_LOGOUT = 0;
    private static final int MENU_EDIT = 1;
    private static final int MENU_CANCEL = 2;

    private ViewPager pager;
    private Menu mOptionsMenu;
    private String otherUserName;
    private ARAcademyPilot otherUserPilot;
    /**
     * One slot per page, indexed by pager position as mapped in getListenerPosition; a null slot
     * means that page has no listener.
     */
    private OnOtherUserPilotReadyListener[] listeners;


    /**
     * Number of pages the adapter shows, and the size of listeners; it must be settled in onCreate
     * before the array and the adapter are built.
     */
    private int PAGE_COUNT = 2;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            otherUserName = getArguments().getString(otherUserNameKey);
        }

        // Another pilot's profile on a large screen keeps only the About page.
        if(otherUserName != null && DeviceUtils.isLargeScreen())
        {
            // Only show the first page
            PAGE_COUNT = 1;
        }
        // Created after PAGE_COUNT is final, so its length matches the adapter's page count.
        listeners = new OnOtherUserPilotReadyListener[PAGE_COUNT];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.profile_pager, container, false);
        pager = (ViewPager) root.findViewById(R.id.pager);
        // Uses the child fragment manager because the pages are nested inside this fragment.
        PagerAdapter adapter = new ProfilePagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) root.findViewById(R.id.tabs);
        // The tab strip is styled and bound to the pager only when there is more than one page;
        // with a single page it is hidden.
        if(PAGE_COUNT != 1)
        {
            tabs.setBackgroundColor(getResources().getColor(R.color.list_screen_dark_bar_bg));
            tabs.setIndicatorColor(Color.WHITE);
            tabs.setDividerColor(Color.TRANSPARENT);
            tabs.setUnderlineColor(Color.TRANSPARENT);
            tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.toolbar_tab_indicator_height));
            tabs.setTextColor(Color.WHITE);
            tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.toolbar_text_size));
            tabs.setShouldExpand(true);
            tabs.setTypeface(ARFontUtils.TYPEFACE.Helvetica(getActivity()), Typeface.NORMAL);
            tabs.setViewPager(pager);
        }
        else
        {
            tabs.setVisibility(View.GONE);
        }

        // The options menu is offered only for the user's own profile; its actions go through
        // getMFC, which is null in other-user mode.
        if(otherUserName == null)
        {
            setHasOptionsMenu(true);
        }
        else
        {
            // Registered on the tab strip, which passes pager events on to it. Selecting a page
            // hands the already loaded pilot to that page's listener, which covers pages that
            // registered after the pilot arrived.
            tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(int i, float v, int i2)
                {

                }

                @Override
                public void onPageSelected(int i)
                {
                    if(listeners[i] != null && otherUserPilot != null)
                    {
                        listeners[i].onOtherUserPilotReady(otherUserPilot);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i)
                {

                }
            });
        }

        // The action bar may be absent, so it is checked before it is shown and titled.
        if((getActivity() != null) && (getActivity().getActionBar() != null))
        {
            getActivity().getActionBar().show();
            getActivity().setTitle(getResources().getString(R.string.AC001000));
        }
        return root;
    }

    @Override
    public boolean onBackPressed()
    {
        // Returning false lets the default back handling run; true means this fragment has already
        // navigated.
        boolean res = false;
        // Own profile: drops the cached profile, avatar and pilot so they are fetched again next
        // time.
        if(getMFC()!= null)
        {
            getMFC().setARAcademyProfile(null);
            getMFC().setARAcademyProfileAvatar(null);
            getMFC().setARAcademyPilot(null);
        }
        else if(super.getMFC() != null)
        {
            getARActivity().setTitle(getResources().getString(R.string.AC001022));
            super.getMFC().gobackToFrag(ARPilotingDetailsFragment.class);
            res = true;
        }

        return res;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Only set once onCreateOptionsMenu has run, which happens only for the user's own
        // profile.
        if(mOptionsMenu != null)
        {
            mOptionsMenu.clear();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        this.mOptionsMenu = menu;
        // Single action bar item; it carries the MENU_LOGOUT id but only opens the context menu
        // below, so logging out takes a second choice.
        MenuItem item = menu.add(0, MENU_LOGOUT, 0, "");

        Drawable icon = getResources().getDrawable(R.drawable.aracademy_icn_preferences_android);
        // Tinted with a default ARTheme and the default state set.
        icon = ARThemeToAndroidUtils.getThemedDrawable(new ARTheme(), icon, false, ARThemeToAndroidUtils.STATES_DEFAULT);
        item.setIcon(icon);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                // Registered on every click just before opening, so the context menu is attached
                // to the pager.
                registerForContextMenu(pager);
                getActivity().openContextMenu(pager);
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        menu.add(0, MENU_LOGOUT, 0,getString(R.string.AC001049));
        menu.add(0, MENU_EDIT, 0,getString(R.string.AC001050));
        menu.add(0, MENU_CANCEL, 0,getString(R.string.UT000001));
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {

        // MENU_CANCEL falls through to default and just closes the menu; every item is reported as
        // handled.
        switch(item.getItemId())
        {
            case MENU_LOGOUT: {
                // Clears the session first, then broadcasts the change so other parts of the app
                // can react before the sign-in screen is shown.
                disconnect();
                LocalBroadcastManager.getInstance(ARApplication.getAppContext()).sendBroadcast(new Intent("ARACADEMY_CONNEXION_CHANGED"));
                SignInFragment.setLoginStatus(false);
                getMFC().showAcademyFrag(SignInFragment.class, true, null);
                break;
            }
            case MENU_EDIT: {
                getMFC().showAcademyFrag(ProfileEditPager.class, true, null);
                break;
            }
            default:
                break;
        }
        return true;
    }

    @Override
    public void onAuthGetPilotResponse(ARACADEMY_ERROR_ENUM error, ARAcademyPilot model)
    {
        // If the activity is gone, a successful pilot result is dropped and the dialog is left
        // open; any error goes to handleAcademyError whether or not the activity exists.
        if(error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK && getActivity() != null)
        {
            getMFC().setARAcademyPilot(model);
            hideDialog();
        }
        else if(error != ARACADEMY_ERROR_ENUM.ARACADEMY_OK)
        {
            handleAcademyError(error);
        }
    }

    @Override
    protected void onAcademyManagerUpdate()
    {
        if(otherUserName != null){
            try
            {
                getAcademyManager().asyncAuthGetPilotByUsername(otherUserName, new ARAcademyAuthGetPilotByUsernameListener()
                {
                    @Override
                    public void onAuthGetPilotByUsernameResponse(ARACADEMY_ERROR_ENUM error, ARAcademyPilot model)
                    {
                        // The pilot is stored on the callback thread, but listeners are called on
                        // the UI thread.
                        if(error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK && model != null && getActivity() != null)
                        {
                            otherUserPilot = model;
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Checked again on the UI thread, since the view or activity
                                    // may be gone by the time the runnable runs.
                                    if(pager != null && getActivity() != null)
                                    {
                                        // Only the visible page is notified here; other pages
                                        // receive the pilot later through onPageSelected.
                                        if(listeners[pager.getCurrentItem()] != null  && getActivity() != null) {
                                            listeners[pager.getCurrentItem()].onOtherUserPilotReady(otherUserPilot);
                                            Log.d(TAG, "call back for CurrentItem..." + pager.getCurrentItem());
                                        }
                                        else{
                                            Log.e(TAG, "NO listener call back for page :"+pager.getCurrentItem());
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            } catch (ARAcademyException e)
            {
                // A failed request is only logged, so the pages keep waiting for a pilot.
                e.printStackTrace();
            }
        }
    }

    /**
     * slide for profile and info
     */
    private class ProfilePagerAdapter extends FragmentStatePagerAdapter
    {

        public ProfilePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        /**
         * Titles for positions 0 and 1; any other position gets a placeholder title.
         */
        private String getTitleForFragment(int position)
        {
            String res;
            switch (position)
            {
                case 0:
                    res = getResources().getString(R.string.AC001020);
                    break;
                case 1:
                    res = getResources().getString(R.string.AC001021);
                    break;
                default:
                    res = "DUMMY";
                    break;
            }
            return res;
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment;
            // Position 0 is AboutFragment and 1 is MyInfosFragment, matching the slots chosen by
            // getListenerPosition; with PAGE_COUNT of 1 the pager asks only for position 0.
            switch (position)
            {
                case 0:
                    fragment = new AboutFragment();
                    break;

                case 1:
                    fragment = new MyInfosFragment();
                    break;
                default:
                    fragment = new Fragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount()
        {
            return PAGE_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return getTitleForFragment(position);
        }

    }

    @Override
    public void onConnectionResponse(ARACADEMY_ERROR_ENUM error)
    {
        super.onConnectionResponse(error);
        if(error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK)
        {
            if(getMFC() != null)
            {
                // Loading starts only when no profile is cached, for example after logout or a
                // back press has cleared it. Cancelling the progress dialog leads to the academy
                // welcome screen.
                if(getMFC().getARAcademyProfile() == null)
                {

                    View.OnClickListener onCancel = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            hideDialog();
                            returnToAcademyWelcome();
                        }
                    };
                    showDialog(R.string.UT000002, "", true, onCancel, null);
                    // The dialog stays up until onAuthGetPilotResponse or an error path hides it.
                    getProfile();
                }
            }
        }
    }

    @Override
    public void onAuthGetProfileResponse(ARACADEMY_ERROR_ENUM error, com.renrinix.arsdk.aracademy.ARAcademyProfile arAcademyProfile)
    {
        if(error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK)
        {
            // Without a controller there is nowhere to store the profile, so the chain stops here
            // and the dialog is hidden.
            if (getMFC() != null)
            {
                getMFC().setARAcademyProfile(arAcademyProfile);
                // Must come after storing the profile, because getPilot reads its id from the
                // controller.
                getPilot();
            }
            else
            {
                hideDialog();
            }
        }
        else
        {
            handleAcademyError(error);
        }
    }

    /**
     * Second step of the loading chain; it requires the controller to already hold a profile.
     */
    private void getPilot()
    {
        ARAcademyManager academyManager = getAcademyManager();
        // Without a manager no request can start, so the dialog is hidden instead of being left
        // open.
        if (academyManager != null) {
            try {
                academyManager.asyncAuthGetPilot(getMFC().getARAcademyProfile().getId(),this);
            } catch (ARAcademyException e) {
                handleAcademyError(e.getError());
            }
        }
        else {
            hideDialog();
        }
    }

    private void getProfile()
    {
        final ARAcademyManager academyManager = getAcademyManager();
        if (academyManager != null) {
            try {
                academyManager.asyncAuthGetProfile(this);
            } catch (ARAcademyException e) {
                handleAcademyError(e.getError());
            }
        }
        else {
            hideDialog();
        }
    }

    private void returnToAcademyWelcome()
    {
        getMFC().showAcademyFrag(ARWelcomeAdacemyFragment.class, true, null);
    }

    @Override
    protected ARTheme getActionBarTheme()
    {
        // The user's own profile and another pilot's profile use different action bar themes.
        return otherUserName == null ? ApplicationTheme.academyProfileTheme() : ApplicationTheme.academyPilotingsTheme();
    }

    @Override
    public ARAcademyMultiFragmentController getMFC()
    {
        // Returns null in other-user mode; callers test this to tell the two modes apart, and it
        // keeps the other pilot's data out of the controller's cached profile and pilot.
        return otherUserName == null ? super.getMFC() : null;
    }

    // in case we need the real MFC
    public ARAcademyMultiFragmentController getMFC(boolean real)
    {
        return real ? super.getMFC() : getMFC();
    }

    //*********************
    //**** disconnect *****
    //*********************
    private void disconnect()
    {
        Log.d(TAG, "disconnect");
        if(getMFC() != null)
        {
            getMFC().setARAcademyProfile(null);
            getMFC().setARAcademyPilot(null);
            getMFC().setARAcademyProfileAvatar(null);
        }
        ARAcademyManager academyManager = getAcademyManager();
        if (academyManager != null) {
            academyManager.disconnect();
            AcademyDataCollectionUtils.setPilotingCount(-1);
        }
    }

    //*********************
    //**** static *****
    //*********************
    public static void setLabelText(View container, int id, String text)
    {
        if(container != null && text != null)
        {
            try
            {
                ARLabel label = (ARLabel) container.findViewById(id);
                label.setText(text);
            }
            catch(Exception e)
            {

            }
        }
    }

    /**
     * Hides the label when its text is empty so it takes no layout space, and shows it otherwise;
     * any failure is ignored.
     */
    public static void updateVisibility(View container, int id)
    {
        try{
            if(container != null)
            {
                ARLabel label = (ARLabel) container.findViewById(id);
                String txt = label.getText().toString();
                if(!txt.isEmpty()) {
                    label.setVisibility(View.VISIBLE);
                }
                else {
                    label.setVisibility(View.GONE);
                }
            }
        }
        catch(Exception e)
        {

        }
    }


    /**
     * A null listener, or one whose class is neither AboutFragment nor MyInfosFragment, is
     * ignored; a second listener of the same class replaces the first.
     */
    public void addListener(OnOtherUserPilotReadyListener listener)
    {
        int pos = getListenerPosition(listener);
        if(pos != -1)
        {
            listeners[pos] = listener;
            Log.d(TAG, "set listener for position : " + pos);
        }
    }

    /**
     * Clears the slot for that listener's class, even if a different instance of that class is
     * registered there.
     */
    public void removeListener(OnOtherUserPilotReadyListener listener)
    {
        int pos = getListenerPosition(listener);
        if(pos != -1)
        {
            listeners[pos] = null;
        }
    }

    private int getListenerPosition(OnOtherUserPilotReadyListener listener)
    {
        int pos = -1;

        if(listener != null)
        {
            // Matched on exact class, so subclasses of these fragments get no slot.
            if(listener.getClass().equals(AboutFragment.class))
            {
                pos = 0;
            }
            else if(listener.getClass().equals(MyInfosFragment.class))
            {
                pos = 1;
            }
        }

        return pos;
    }

    public ARAcademyPilot getOtherUserPilot()
    {
        return otherUserPilot;
    }

    public String getOtherUserName()
    {
        return otherUserName;
    }

}
