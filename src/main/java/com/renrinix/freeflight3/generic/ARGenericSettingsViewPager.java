/*
 * Fragment that shows settings pages in an ARInfiniteViewPager, with a title label, a page
 * indicator, back and reset buttons and, on a Skycontroller, previous and next buttons labelled
 * with the neighbouring page titles. Subclasses supply the adapter through instantiateAdapter and
 * the titles through setPageTitles before the view is built. Every adapter item must implement
 * ARSettingsPageInterface. One page-change listener keeps the title, reset button visibility,
 * indicator, page buttons and background opacity in step. Device-controller notification
 * broadcasts are received from onCreateView until onDestroy, so the reset button is re-enabled
 * once the device reports a settings reset. Back goes to an optional SettingsActionListener first;
 * otherwise this fragment is removed from the center MultiFragmentController.
 */
package com.renrinix.freeflight3.generic;

import android.app.Activity;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.ARViewPagerIndicator;
import com.renrinix.arsdk.argraphics.AutoRoundRectDrawable;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.settings.skycontroller.ARDrone3NAPJoystickConfSettingsPage;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.MultiFragmentController;
import com.renrinix.freeflight3.viewpager.ARInfiniteViewPager;
import com.renrinix.freeflight3.viewpager.ARInfiniteViewPagerAdapter;

import java.util.ArrayList;

public class ARGenericSettingsViewPager extends ARFragment implements NotificationDictionaryReceiverDelegate
{
    private static final String TAG = ARGenericSettingsViewPager.class.getSimpleName();
    
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String SAVED_TITLES_KEY = "titles";
    private static final String SAVED_CURRENT_POSITION_KEY = "current_position";
    
    private static final int FONT_SIZE_DEFAULT = 25; // sp
    
    /**
     * Fraction of a swipe over which the background fades. The fade runs over the first 20% of a
     * swipe away from a transparent page, or the last 20% of a swipe towards one.
     */
    private static final float PAGER_OPACITY_TRANSITION_OFFSET = 0.8f;
    
    protected ARButton backButton;
    protected ARButton resetButton;
    protected ARInfiniteViewPager viewPager;
    protected ARInfiniteViewPagerAdapter viewPagerAdapter;
    
    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    
    /**
     * Transparency flags keyed by adapter position. SparseBooleanArray.get returns false for
     * missing keys, so a page is opaque unless it is marked otherwise.
     */
    private SparseBooleanArray transparentPages;
    /**
     * The pager's own background drawable, captured once in onCreateView. Scrolling changes its
     * alpha in place.
     */
    private Drawable viewPagerBackground;
    protected ARViewPagerIndicator viewPagerIndicator;
    private ARLabel titleLabel;
    
    /**
     * Titles indexed by page position. This can be null, and title updates in the page listener
     * check for that.
     */
    protected ArrayList<String> mTitles;
    private ArrayList<ARFragment> pages;
    
    private ARButton prevPageButton;
    private ARButton nextPageButton;
    
    /**
     * Optional listener. When it is null, back uses the default removal path in buttonClicked.
     */
    private SettingsActionListener settingsActionListener;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This is allocated in onCreate, so setPageTransparent and isPageTransparent throw if they
        // are called before the fragment is created.
        transparentPages = new SparseBooleanArray();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.argenericsettingsviewpager, container, false);
        
        ARTheme theme = ApplicationTheme.getPilotingButtonsTheme();
        
        // Copy informations from saved instance
        int currentPosition = 0;
        // Saved titles replace any list set through setPageTitles. The position defaults to page
        // 0.
        if (savedInstanceState != null) {
            mTitles = savedInstanceState.getStringArrayList(SAVED_TITLES_KEY);
            currentPosition = savedInstanceState.getInt(SAVED_CURRENT_POSITION_KEY, 0);
        }
        
        titleLabel = (ARLabel) view.findViewById(R.id.gsvp_settingsTitle);
        
        titleLabel.setARTheme(ApplicationTheme.settingsLabelTheme());
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, FONT_SIZE_DEFAULT);
        
        // The base instantiateAdapter returns null, and setAdapter and getRealCount are used
        // directly below, so subclasses must override it.
        viewPagerAdapter = instantiateAdapter();
        viewPager = (ARInfiniteViewPager) view.findViewById(R.id.gsvp_viewPager);
        viewPager.setAdapter(viewPagerAdapter);
        // Passing false skips the smooth scroll, so a restored position is shown immediately.
        viewPager.setCurrentItem(currentPosition, false);
        viewPager.setKeepScreenOn(true);
        
        viewPagerBackground = viewPager.getBackground();
        
        viewPagerIndicator = (ARViewPagerIndicator) view.findViewById(R.id.gsvp_viewPagerIndicator);
        // The indicator is sized from getRealCount rather than from the pager's item count.
        viewPagerIndicator.setCount(viewPagerAdapter.getRealCount());
        viewPagerIndicator.setViewPager(viewPager);
        
        backButton = (ARButton) view.findViewById(R.id.gsvp_backbutton);
        backButton.setBackgroundResource(R.drawable.common_icn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                buttonClicked(backButton);
            }
        });
        
        resetButton = (ARButton) view.findViewById(R.id.gsvp_resetbutton);
        resetButton.setBackgroundResource(R.drawable.common_icn_reset_settings);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                buttonClicked(resetButton);
            }
        });
        
        // The cast throws ClassCastException if the page does not implement
        // ARSettingsPageInterface. Reset visibility follows the page shown first.
        ARSettingsPageInterface page = (ARSettingsPageInterface) viewPagerAdapter.getItem(currentPosition);
        resetButton.setVisibility(page.settingsViewPagerShouldDisplayResetButton() ? View.VISIBLE : View.INVISIBLE);
        
        prevPageButton = (ARButton) view.findViewById(R.id.piloting_settings_page_prev);
        nextPageButton = (ARButton) view.findViewById(R.id.piloting_settings_page_next);
        
        // The page buttons are set up and shown only on a Skycontroller. Elsewhere they keep their
        // layout state and updatePageChangeButtons is never called.
        if (DeviceUtils.isSkycontroller()) {
            prevPageButton.setBackground(new AutoRoundRectDrawable());
            nextPageButton.setBackground(new AutoRoundRectDrawable());

            prevPageButton.setVisibility(View.VISIBLE);
            nextPageButton.setVisibility(View.VISIBLE);
            
            View.OnClickListener pageButtonListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Offset stays 0 for any other view, so the click then does nothing.
                    int offset = 0;
                    
                    if (v == prevPageButton) {
                        offset = -1;
                    } else if (v == nextPageButton) {
                        offset = 1;
                    }
                    
                    if (offset != 0) {
                        // This moves one page. The labels are refreshed here and again in
                        // onPageSelected.
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + offset);
                        updatePageChangeButtons();
                    }
                }
            };
            
            // Labels the buttons for the starting page before any page change occurs.
            updatePageChangeButtons();
            
            prevPageButton.setOnClickListener(pageButtonListener);
            nextPageButton.setOnClickListener(pageButtonListener);
            
            prevPageButton.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    boolean handled = false;
                    // Only ACTION_DOWN is handled, so one press moves one page instead of firing
                    // on both down and up. Other keys return false and keep normal focus
                    // navigation.
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        v.performClick();
                        handled = true;
                    }
                    return handled;
                }
            });
            
            nextPageButton.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    boolean handled = false;
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        v.performClick();
                        handled = true;
                    }
                    return handled;
                }
            });
        }
        
        // This is the single place that syncs the UI after a swipe, a button press or
        // setCurrentItem.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position)
            {
                ARSettingsPageInterface page = (ARSettingsPageInterface) viewPagerAdapter.getItem(position);
                if (mTitles != null) {
                    // This assumes mTitles has an entry for every position the pager reports.
                    titleLabel.setTextAndRefresh(mTitles.get(position));
                }
                resetButton.setVisibility(page.settingsViewPagerShouldDisplayResetButton() ? View.VISIBLE : View.INVISIBLE);

                viewPagerIndicator.onPageSelected(position);
                
                if (DeviceUtils.isSkycontroller()) {
                    updatePageChangeButtons();
                }
                
                // Closes any keyboard opened by a text field on the page being left.
                hideSoftKeyboard();
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                updatePagerBackgroundOpacity(position, positionOffset);
                
                viewPagerIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
            
            @Override
            public void onPageScrollStateChanged(int state)
            {
                viewPagerIndicator.onPageScrollStateChanged(state);
            }
        });
        
        // The label starts with the first title, while later pages update it through
        // onPageSelected.
        if (mTitles != null && mTitles.size() > 0) {
            titleLabel.setTextAndRefresh(mTitles.get(0));
        }
        
        ARTheme.recursivelyApplyARTheme(view, theme);
        // A null dictionary makes the handler check the controller's current dictionary at once,
        // so a reset reported before this view existed still re-enables the button.
        onNotificationDictionaryChanged(null);
        
        // Registration here is paired with unregisterReceivers in onDestroy.
        initBroadcastReceivers();
        registerReceivers();
        
        // Makes the drawer unfocusable while the settings are shown, so D-pad focus stays here.
        // onDestroy restores it.
        getARActivity().setDrawerFocusable(false);

        // The next button is visible only on a Skycontroller, so initial D-pad focus goes there.
        if ((nextPageButton != null) && (nextPageButton.getVisibility() == View.VISIBLE)) {
            nextPageButton.requestFocus();
        }
        
        FontUtils.applyFont(getActivity(), view);
        
        return view;
    }
    
    @Override
    public void onDestroy()
    {
        unregisterReceivers();
        getARActivity().setDrawerFocusable(true);
        
        super.onDestroy();
    }
    
    @Override
    public boolean onBackPressed()
    {
        // Back is always consumed, and buttonClicked decides whether the fragment closes.
        buttonClicked(backButton);
        return true;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean result = false;
        // Back, L1 and L2 close the settings only while HDMI is plugged in. Otherwise the method
        // returns false and the event is passed on.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_BUTTON_L1:
                case KeyEvent.KEYCODE_BUTTON_L2:
                    if (DeviceUtils.isHDMIPlugged()) {
                        result = true;
                        onBackPressed();
                    }
                    break;
            }
        }
        return result;
    }
    
    /**
     * Sets the background alpha while swiping from page position towards position + 1. With two
     * transparent neighbours it is 0. Leaving a transparent page, it rises from 0 to 255 over an
     * offset of 0 to 0.2, e.g. offset 0.1 gives (0.1 / 0.2) * 255 = 127.5, truncated to 127.
     * Approaching a transparent page, it falls from 255 to 0 over an offset of 0.8 to 1, e.g.
     * offset 0.9 gives (1 - 0.1 / 0.2) * 255 = 127. Two opaque pages stay at 255.
     */
    private void updatePagerBackgroundOpacity(int position, float positionOffset)
    {
        if (viewPagerBackground != null) {
            int alpha;
            
            if (pageRequestsTransparentBackground(position)) {
                if (pageRequestsTransparentBackground(position + 1)) {
                    alpha = 0;
                } else {
                    if (positionOffset <= (1.0f - PAGER_OPACITY_TRANSITION_OFFSET)) {
                        alpha = (int) ((positionOffset / (1.0f - PAGER_OPACITY_TRANSITION_OFFSET)) * 255);
                    } else {
                        alpha = 255;
                    }
                }
            } else {
                if (pageRequestsTransparentBackground(position + 1) && (positionOffset >= PAGER_OPACITY_TRANSITION_OFFSET)) {
                    alpha = (int) ((1.0f - ((positionOffset - PAGER_OPACITY_TRANSITION_OFFSET) / (1.0f - PAGER_OPACITY_TRANSITION_OFFSET))) * 255);
                } else {
                    alpha = 255;
                }
            }
            
            viewPagerBackground.setAlpha(alpha);
        }
    }
    
    /**
     * Subclasses may override this. The default returns the flag set through setPageTransparent,
     * or false if none was set.
     */
    protected boolean pageRequestsTransparentBackground(int position)
    {
        return transparentPages.get(position);
    }
    
    /**
     * Labels each button with the title of the neighbouring page, wrapping at both ends. With
     * three titles at position 2, prev shows title 1 and next shows title 0; at position 0, prev
     * shows title 2. This expects the current item to lie in [0, getRealCount()) and mTitles to be
     * non-null.
     */
    private void updatePageChangeButtons()
    {
        int position = viewPager.getCurrentItem();
        
        if (position > 0) {
            prevPageButton.setText(mTitles.get(position - 1));
        } else {
            prevPageButton.setText(mTitles.get(viewPagerAdapter.getRealCount() - 1));
        }
        
        if (position < viewPagerAdapter.getRealCount() - 1) {
            nextPageButton.setText(mTitles.get(position + 1));
        } else {
            nextPageButton.setText(mTitles.get(0));
        }
    }
    
    /// GENERIC PUBLIC METHODS
    
    public void setCurrentItem(int item)
    {
        // This scrolls smoothly. The page listener then updates the title, reset button and
        // indicator.
        viewPager.setCurrentItem(item);
    }
    
    public ArrayList<ARFragment> getPages()
    {
        return pages;
    }
    
    public void setPages(ArrayList<ARFragment> pages)
    {
        this.pages = pages;
    }
    
    public ArrayList<String> getPageTitles()
    {
        return mTitles;
    }
    
    public void setPageTitles(ArrayList<String> titles)
    {
        this.mTitles = titles;
    }
    
    /**
     * Only the background fade in updatePagerBackgroundOpacity reads these flags.
     */
    public void setPageTransparent(int position, boolean transparent)
    {
        transparentPages.put(position, transparent);
    }
    
    public boolean isPageTransparent(int position)
    {
        return transparentPages.get(position);
    }

    public ARInfiniteViewPagerAdapter instantiateAdapter()
    {
        return null;
    }

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary)
    {
        // This handles the initial null call and any dictionary that carries the reset key. It
        // then reads the controller's own stored dictionary, not the one passed in. It only ever
        // enables the button; buttonClicked disables it.
        if (dictionary == null || dictionary.containsKey("DeviceControllerSettingsStateResetChangedNotification")) {
            // The host activity must be a MainARActivity, or the cast throws.
            if (getActivity() != null && ((MainARActivity) getActivity()).getDeviceController() != null) {
                DeviceController deviceController = ((MainARActivity) getActivity()).getDeviceController();
                ARBundle deviceControllerDictionary = deviceController.getNotificationDictionary();
                Bundle notificationBundle = null;

                if ((deviceControllerDictionary != null) && deviceControllerDictionary.containsKey("DeviceControllerSettingsStateResetChangedNotification")) {
                    notificationBundle = deviceControllerDictionary.getBundle("DeviceControllerSettingsStateResetChangedNotification");
                }

                if (notificationBundle != null) {
                    // The change is posted with runOnUiThread, so the button is updated on the UI
                    // thread whichever thread calls this method.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetButton.setEnabled(true);
                        }
                    });
                }
            }
        }
    }
    
    private void initBroadcastReceivers()
    {
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }
    
    private void registerReceivers()
    {
        // The application context gives the same LocalBroadcastManager instance here and in
        // unregisterReceivers.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        
        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }
    
    private void unregisterReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        
        lbm.unregisterReceiver(notificationDictionaryReceiver);
    }
    
    protected void buttonClicked(View view)
    {
        if (view == backButton) {
            // A listener returning true takes over back handling completely. Otherwise the
            // keyboard is hidden, and the center MultiFragmentController shows all its fragments
            // and removes this one by its tag. If the center fragment is not a
            // MultiFragmentController, nothing more happens.
            if (settingsActionListener == null || !settingsActionListener.onSettingsBackPressed(this)) {
                hideSoftKeyboard();

                ARFragment fragment = getARActivity().getCenterFragment();
                if (fragment instanceof MultiFragmentController) {
                    MultiFragmentController mfc = (MultiFragmentController) fragment;
                    mfc.showAllFragments();
                    mfc.removeFragmentWithTag(getMfcTag());
                }
            }
        } else if (view == resetButton) {
            // The button stays disabled until the device reports the reset and
            // onNotificationDictionaryChanged re-enables it.
            resetButton.setEnabled(false);
            DeviceController deviceController = ((MainARActivity) getActivity()).getDeviceController();
            if (deviceController != null) {
                deviceController.userRequestedSettingsReset();
            }
            // The NAP joystick page also restores its own defaults locally, on top of the
            // device-wide reset.
            Fragment currentPageFrag = viewPagerAdapter.getItem(viewPager.getCurrentItem());
            if (currentPageFrag != null && currentPageFrag instanceof ARDrone3NAPJoystickConfSettingsPage) {
                ((ARDrone3NAPJoystickConfSettingsPage) currentPageFrag).resetDefaultNAPSettings();
            }
        }
    }
    
    public void hideSoftKeyboard()
    {
        // This does nothing without a focused view, because hideSoftInputFromWindow needs that
        // view's window token.
        if ((getARActivity() != null) && (getActivity().getCurrentFocus() != null)) {
            Activity activity = getARActivity();
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // onCreateView reads these values back. A missing position restores page 0.
        if (mTitles != null) {
            outState.putStringArrayList(SAVED_TITLES_KEY, mTitles);
        }
        if (viewPager != null) {
            outState.putInt(SAVED_CURRENT_POSITION_KEY, viewPager.getCurrentItem());
        }
    }
    
    public void setSettingsActionListener(SettingsActionListener settingsActionListener)
    {
        this.settingsActionListener = settingsActionListener;
    }
    
    /**
     * Return true from onSettingsBackPressed to handle back yourself, or false to let the default
     * removal run.
     */
    public interface SettingsActionListener
    {
        boolean onSettingsBackPressed(ARGenericSettingsViewPager viewPager);
    }
}
