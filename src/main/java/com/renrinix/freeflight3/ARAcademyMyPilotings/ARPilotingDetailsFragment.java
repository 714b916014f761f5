/*
 * Shows the details of one recorded run in tabbed pages. onCreate reads the run JSON and the
 * caller's local media list, from saved state or from the arguments. It then merges those local
 * files with the run's cloud captures and videos into mediaItemList. onCreateView builds a pager
 * with one combined page on large screens and four pages otherwise, marking tabs that have no
 * content. Once the academy manager is ready, the run details are requested asynchronously. The
 * response drops samples with negative time, is stored, and is pushed on the UI thread to the
 * current page. Each page switch pushes the stored details again, and pages read the run, details
 * and media through the public getters.
 */
package com.renrinix.freeflight3.ARAcademyMyPilotings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAuthGetRunDetailsListener;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.arsdk.aracademy.ARAcademyRunCapture;
import com.renrinix.arsdk.aracademy.ARAcademyRunDetailData;
import com.renrinix.arsdk.aracademy.ARAcademyRunDetails;
import com.renrinix.arsdk.aracademy.ARAcademyRunVideo;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.freeflight3.ARAcademy.ARAcademyFragment;
import com.renrinix.freeflight3.ARAcademyMap.ARMapMarkerController;
import com.renrinix.freeflight3.ARSocialNetworksUtils;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.MediaUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ARPilotingDetailsFragment extends ARAcademyFragment implements ARAcademyAuthGetRunDetailsListener
{

    private static final String TAG = ARPilotingDetailsFragment.class.getSimpleName();
    /**
     * These keys serve both the fragment arguments and the saved instance state, so one set of
     * reads in onCreate handles both sources.
     */
    public static final String Bundle_Run_Item_Key = "Bundle_Run_Item_Key";
    public static final String Bundle_Is_For_Login_User_Key = "Bundle_Is_For_Login_User_Key";
    public static final String Bundle_Media_Count_Key = "Bundle_Media_Count_Key";
    public static final String Bundle_Local_Media_List_Key = "Bundle_Local_Media_List_Key";
    private ARAcademyRun runItem;
    private ARAcademyRunDetails runDetails;
    private boolean isForLoginUser;
    private PagerSlidingTabStrip tabs;
    private ARPilotingDetailsViewPager pager;
    private PilotingDetailsPagerAdapter pagerAdapter;
    /**
     * Either 1 or 4, set in onCreate. It fixes the adapter's page count, the size of cachedFrags
     * and which page classes and titles are used.
     */
    private int PAGE_COUNT;
    /**
     * Media count given by the caller. A value above zero is the only trigger for reading the
     * local list and building mediaItemList, and it is also shown in the media tab title.
     */
    private int mediaNum;
    private DateFormat runItemDateFormat;
    private DateFormat titleDateFormat;
    private ArrayList<ARMediaObject> localMediaList;
    /**
     * Stays null when mediaNum is zero or the run could not be parsed.
     */
    private List<PilotingMediaItem> mediaItemList;

    /**
     * Implemented by the pages. This class always passes forceRefresh as false, and may pass null
     * details before the request has answered.
     */
    public static interface onRunDetailReadyListener
    {
        public void onRunDetailReady(ARAcademyRunDetails runDetail, boolean forceRefresh);

    }
    
    public static class PilotingMediaItem
    {
        public String thumbUrl;
        public boolean isVideo;
        /**
         * Set on a local item when a cloud capture or video has the same file name, instead of
         * adding a second item.
         */
        public boolean isLocalCloudMedia = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        runItemDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        titleDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

        // Saved state takes priority over arguments, so a recreated fragment restores what it last
        // saved rather than its original arguments.
        String runItemString = null;
        if (savedInstanceState != null)
        {
            runItemString = savedInstanceState.getString(Bundle_Run_Item_Key);
            isForLoginUser = savedInstanceState.getBoolean(Bundle_Is_For_Login_User_Key, false);
            mediaNum = savedInstanceState.getInt(Bundle_Media_Count_Key, 0);
            if(mediaNum > 0)
            {
                localMediaList = savedInstanceState.getParcelableArrayList(Bundle_Local_Media_List_Key);
            }
            
        }
        else if (getArguments() != null)
        {
            runItemString = getArguments().getString(Bundle_Run_Item_Key);
            isForLoginUser = getArguments().getBoolean(Bundle_Is_For_Login_User_Key, false);
            mediaNum = getArguments().getInt(Bundle_Media_Count_Key, 0);
            if(mediaNum > 0)
            {
                localMediaList = getArguments().getParcelableArrayList(Bundle_Local_Media_List_Key);
            }
        }

        // The merge runs only after the run parses, because it reads the run's captures and
        // videos. Any failure here is printed and leaves runItem null, which the check below
        // handles.
        try
        {
            runItem = new ARAcademyRun(new JSONObject(runItemString));
            if(mediaNum > 0)// merge local and cloud medias
            {
                mergerLocalRemoteMedias(localMediaList);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        if (DeviceUtils.isLargeScreen())
        {
            PAGE_COUNT = 1;
        }
        else 
        {
            PAGE_COUNT = 4;
        }
        
        // Without a run there is nothing to show, so the fragment returns straight to the
        // pilotings list.
        if (runItem == null)
        {
            onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View root = inflater.inflate(R.layout.piloting_details_fragment, container, false);
        // With no run, the bare layout is returned and no pager, tabs or adapter are set up.
        if (runItem == null)
        {
            return root;
        }

        pager = (ARPilotingDetailsViewPager) root.findViewById(R.id.pager);
        pager.addDisableSlideTabId(2);
        // In the four-page layout, tabs without content are registered with the pager. Tab 1 is
        // GPS when the run has no GPS, tab 2 is graphics when the run time is at most 1000, and
        // tab 3 is media when there is none. The pager refuses setCurrentItem for these tabs, and
        // they get a darker text colour.
        if(PAGE_COUNT == 4)
        {
            if (!runItem.getGpsAvailable())//disable gps position page
            {
                pager.addTabIdWithoutView(1);
            }

            if (runItem.getRunTime() <= 1000)
            {
                pager.addTabIdWithoutView(2);
            }
            
            if(mediaNum == 0)
            {
                pager.addTabIdWithoutView(3);   
            }
        }

        tabs = (PagerSlidingTabStrip) root.findViewById(R.id.tabs);
        tabs.setBackgroundColor(Color.parseColor("#393939"));
        tabs.setIndicatorColor(Color.WHITE);
        tabs.setDividerColor(Color.TRANSPARENT);
        tabs.setUnderlineColor(Color.TRANSPARENT);
        tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.toolbar_tab_indicator_height));
        tabs.setTextColor(Color.WHITE);
        tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.toolbar_text_size));
        tabs.setShouldExpand(true);
        tabs.setTypeface(ARFontUtils.TYPEFACE.Helvetica(getActivity()), Typeface.NORMAL);

        // The adapter must be created after the tabs are marked, because its constructor uses
        // isTabHasView to choose between the real page class and an empty placeholder.
        pagerAdapter = new PilotingDetailsPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        tabs.setViewPager(pager);
        // Runs after setViewPager so the tab text views exist to be coloured, with tab 0
        // highlighted.
        openPageWithId(0);

        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageSelected(int arg0)
            {
                openPageWithId(arg0);
                // Gives the newly selected page the details received so far, which may still be
                // null.
                pagerAdapter.cachedFrags[arg0].onRunDetailReady(runDetails, false);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2)
            {
            }

            @Override
            public void onPageScrollStateChanged(int arg0)
            {
            }
        });

        if (PAGE_COUNT == 1)
        {
            tabs.setVisibility(View.GONE);
        }

        updateActionBar();
        return root;
        }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Rebuilds a JSON form of the run that onCreate can parse back into an ARAcademyRun after
        // recreation.
        JSONObject jsonObject = ARAcademyRun.generateRequest(runItem);
        ARMapMarkerController.completeJson(jsonObject, runItem);
        String runItemString = jsonObject.toString();
        outState.putString(Bundle_Run_Item_Key, runItemString);
        outState.putBoolean(Bundle_Is_For_Login_User_Key, isForLoginUser);
        outState.putInt(Bundle_Media_Count_Key, mediaNum);
        outState.putParcelableArrayList(Bundle_Local_Media_List_Key,localMediaList);
    }

    private void updateActionBar()
    {
        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }
        if (activity.getActionBar() != null)
        {
            // The title is set only when an action bar exists and the run has a date. The date
            // string is parsed with the compact yyyyMMddHHmmss pattern and reformatted as a medium
            // date-time for the locale; a parse failure leaves the title as it was.
            if (runItem.getDate() != null)
            {
                activity.getActionBar().show();
                try
                {
                    activity.setTitle(titleDateFormat.format(runItemDateFormat.parse(runItem.getDate())));
                } catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Local files are added first, in list order, using their file path as thumbUrl. Captures and
     * then videos follow, each skipped when its URL is empty or its file name matches a local
     * media name. For example, with local a.jpg and b.jpg and captures named b.jpg and c.jpg, the
     * list holds a, b flagged isLocalCloudMedia, and c.
     */
    private void mergerLocalRemoteMedias(ArrayList<ARMediaObject> localMediaList)
    {
        // mediaNum is only the initial capacity; the final size depends on how many cloud entries
        // are matched or skipped.
        mediaItemList =  new ArrayList<PilotingMediaItem>(mediaNum);
        if(localMediaList != null && !localMediaList.isEmpty())
        {
            for(int i=0;i<localMediaList.size();i++)
            {
                mediaItemList.add(createMediaItemFromUrl(null, localMediaList.get(i).filePath, null));
            }
        }

        PilotingMediaItem mediaItem = null;
        if(runItem.getCaptures() != null && !runItem.getCaptures().isEmpty())
        {
            for(ARAcademyRunCapture runCapture: runItem.getCaptures())
            {
                mediaItem = createMediaItemFromUrl(localMediaList, runCapture.getUrl(), runCapture.getFilename());
                if (mediaItem != null) {
                    mediaItemList.add(mediaItem);
                }
            }
        }

        if(runItem.getVideos() != null && !runItem.getVideos().isEmpty())
        {
            for(ARAcademyRunVideo runVideo : runItem.getVideos())
            {
                mediaItem = createMediaItemFromUrl(localMediaList, runVideo.getUrl(), runVideo.getFilename());
                if (mediaItem != null) {
                    mediaItemList.add(mediaItem);
                }
            }
        }
    }
    
    private PilotingMediaItem createMediaItemFromUrl(ArrayList<ARMediaObject> localMediaList ,String url, String mediaName)
    {
        PilotingMediaItem mediaItem = null;
        if(url != null && !url.isEmpty())
        {
            int index = findDoubleMediaLocalIndex(localMediaList, mediaName);
            // Local entries were added first in the same order, so local index i is mediaItemList
            // entry i. An index past the list end is treated as no match.
            if(index == -1 || index >= mediaItemList.size())
            {
                mediaItem = new PilotingMediaItem();
                mediaItem.isVideo = false;
                // For a valid URL, a thumbnail URL is derived from it. Otherwise the value, such
                // as a local path, is used directly as the thumbnail.
                if (ARDownloadImgController.isValideURL(url)) {
                    mediaItem.thumbUrl = ARSocialNetworksUtils.getThumbnailUrl(url);
                } else {
                    mediaItem.thumbUrl = url;
                }
                
                // A YouTube www address or a path MediaUtils recognises as video marks the item as
                // video; everything else counts as a photo.
                if(url.startsWith("http://www.youtube.com")||url.startsWith("https://www.youtube.com")||MediaUtils.isVideo(url))
                {
                    mediaItem.isVideo = true;
                }
            }
            else
            {
                mediaItemList.get(index).isLocalCloudMedia = true;
            }
        }
        
        return mediaItem;
    }

    /**
     * find if Local media name equal to cloud name
     */
    private int findDoubleMediaLocalIndex(ArrayList<ARMediaObject> localMediaList ,String mediaNeame)
    {
        // Returns the first local entry whose name equals the given name exactly, or -1 when the
        // name is null or empty or there is no local list.
        Log.d(TAG, "check mediaName : "+mediaNeame);
        int retVal = -1;
        if(mediaNeame == null || mediaNeame.isEmpty() || localMediaList == null)
        {
            return retVal;
        }
            
        for(int i=0; i<localMediaList.size();i++)
        {
            if(mediaNeame.equals(localMediaList.get(i).getName()))
            {
                retVal = i;
                break;
            }
        }
        
        return retVal;
    }
    
    @Override
    public boolean onBackPressed()
    {
        boolean retVal = false;
        // A hidden fragment reports the press as not consumed.
        if (!isHidden())
        {
            // In single-page mode the combined page gets the first chance to consume the press.
            // Otherwise, or if it declines, the fragment goes back to the pilotings list and
            // reports the press as handled.
            if (PAGE_COUNT == 1 && pagerAdapter != null)
            {
                ARFragment fragment = pagerAdapter.cachedFrags[0];
                if (fragment != null)
                {
                    retVal = fragment.onBackPressed();
                }
            }
            if (!retVal)
            {
                getMFC().gobackToFrag(ARPilotingsListFragment.class);
                retVal = true;
            }
        }
        return retVal;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results are forwarded to every cached page because the pages live in the adapter rather
        // than being added directly by this fragment.
        for (int i = 0; i < pagerAdapter.cachedFrags.length; i++)
        {
            if (pagerAdapter.cachedFrags[i] != null)
            {
                pagerAdapter.cachedFrags[i].onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    
    private class PilotingDetailsPagerAdapter extends FragmentPagerAdapter
    {

        /**
         * Sized from getCount, so PAGE_COUNT must be set before the adapter is built. This
         * initializer runs after super(fm) and before the constructor body fills the slots.
         */
        private ARPilotingDetailBasePageFragment[] cachedFrags = new ARPilotingDetailBasePageFragment[getCount()];

        @SuppressWarnings("unchecked")
        public PilotingDetailsPagerAdapter(FragmentManager fm)
        {
            super(fm);
            // Every page is created up front and getItem only returns the cached instance, so each
            // slot holds a fragment before the pager asks for one.
            if (cachedFrags.length == 4) 
            {
                cachedFrags[0] = initFragment(0, ARPilotingSummaryPageFrag.class, fm);
                cachedFrags[1] = initFragment(1, ARPilotingGPSPathFrag.class, fm);
                cachedFrags[2] = initFragment(2, ARPilotingGraphicPageFrag.class, fm);
                cachedFrags[3] = initFragment(3, ARPilotingMediaPageFrag.class, fm);
            }
            else// one page
            {
                cachedFrags[0] = initFragment(0, ARPilotingMapGraphicSummaryPageFrag.class, fm);
            }

        }

        private ARPilotingDetailBasePageFragment initFragment(int position, Class<? extends ARPilotingDetailBasePageFragment> fragClass, FragmentManager fm)
        {
            // Reuses a fragment the manager already holds under the tag FragmentPagerAdapter gives
            // each position, such as one restored after recreation, before creating a new one.
            ARPilotingDetailBasePageFragment frag = (ARPilotingDetailBasePageFragment)fm.findFragmentByTag(makeFragmentName(position));
            if( frag != null)
            {
                return frag;
            }
            
            // Tabs without content, and page classes that fail to instantiate, get a plain base
            // fragment as a placeholder, so no slot is ever null.
            if(pager.isTabHasView(position))
            {
                try
                {
                    frag = fragClass.newInstance();
                    return frag;
                }

                catch( java.lang.InstantiationException e)
                {
                    e.printStackTrace();
                }
                catch(IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
            frag = new ARPilotingDetailBasePageFragment();
            return frag;
        }

        private String getTitleForFragment(int position)
        {
            String title;
            switch (position)
            {
                // Position 1 is the GPS page in the four-page layout. The media title appends the
                // count when it is non-zero, so a count of 3 gives the media label followed by "
                // (3)".
                case 1:
                    title = PAGE_COUNT == 4 ? getString(R.string.AC002020) : getMediaTabName();
                    break;
                case 2:
                    title = getString(R.string.AC002021);
                    break;
                case 3:
                    title = getMediaTabName();
                    break;
                default:
                    title = getString(R.string.AC002019);
                    break;
            }
            return title;
        }
        
        private String getMediaTabName()
        {
            return mediaNum == 0 ? getString(R.string.AC002022) : getString(R.string.AC002022)+" ("+mediaNum+")";
        }

        @Override
        public Fragment getItem(int position)
        {
            return cachedFrags[position];
        }
        
        @Override
        public int getItemPosition(Object object)
        {
            // Returning POSITION_NONE makes the pager treat every page as changed when the data
            // set changes, so it fetches the items again.
            return PagerAdapter.POSITION_NONE;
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

        private String makeFragmentName(int index)
        {
            return "android:switcher:" + pager.getId() + ":" + index;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (pagerAdapter != null)
        {
            // Every slot was filled by initFragment, so each page is disposed with the fragment.
            for (ARPilotingDetailBasePageFragment frag : pagerAdapter.cachedFrags)
            {
                frag.dispose();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        if (!hidden)
        {
            // The activity title is shared, so it is restored whenever this fragment becomes
            // visible again.
            updateActionBar();
        }
    }

    private void initPageTabBackGround()
    {
        // Child 0 of the tab strip is the container of tab views. Ids beyond the number of tabs
        // are ignored, and a null iterator means every tab has content.
        Iterator<Integer> iterator = pager.getTabIdWithoutViewList();
        if (iterator == null)
        {
            return;
        }
        ViewGroup tabView = (ViewGroup) tabs.getChildAt(0);
        int tabNum = tabView.getChildCount();

        while (iterator.hasNext())
        {
            int tabId = iterator.next();
            if (tabId < tabNum)
            {
                tabView.getChildAt(tabId).setBackgroundResource(R.color.gray);
            }
        }
    }

    /**
     * Colours each tab's text: white for the selected tab, a lighter grey for other tabs with
     * content and a darker grey for tabs without. Each tab view is expected to be a TextView.
     */
    public void openPageWithId(int tabId)
    {
        ViewGroup tabView = (ViewGroup) tabs.getChildAt(0);
        for (int i = 0; i < tabView.getChildCount(); i++)
        {

            TextView tv = (TextView) tabView.getChildAt(i);
            if (i != tabId)
            {
                if (pager.isTabHasView(i))
                {
                    tv.setTextColor(Color.parseColor("#6f6f6f"));
                }
                else
                {
                    tv.setTextColor(Color.parseColor("#4c4c4c"));
                }
            }
            else
            {
                tv.setTextColor(getResources().getColor(R.color.white));
            }
        }
    }

    @Override
    protected void onAcademyManagerUpdate()
    {
        Log.d(TAG, "AcademyManager is ready to be used...");
        // Details are requested only while none have been received, so a later manager update does
        // not fetch them again. A request error is only logged.
        if (runItem != null && runDetails == null)
        {
            try
            {
                getAcademyManager().asyncAuthGetRunDetails(runItem.getId(), this);
            } 
            catch (ARAcademyException e)
            {
                Log.e(TAG,"asyncAuthGetRunDetails :" + e.getError().toString());
            }
        }
    }

    @Override
    public void onAuthGetRunDetailsResponse(ARACADEMY_ERROR_ENUM error, ARAcademyRunDetails model)
    {
        // The details are stored before posting, so pages selected later also receive them through
        // onPageSelected. The posted task checks that the views still exist before touching the
        // current page.
        if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK && model != null)
        {
            runDetails = doFilter(model);
            if(getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if (pager != null && tabs != null && getActivity() != null)
                        {
                            pagerAdapter.cachedFrags[pager.getCurrentItem()].onRunDetailReady(runDetails, false);
                        }
                    }
                });
            }
        }
        else
        {
            Log.e(TAG,"onAuthGetRunDetailsResponse :"+error.toString());
        }
    }

    /**
     * remove details data with a negative time
     */
    private ARAcademyRunDetails doFilter(ARAcademyRunDetails model)
    {
        // Entries are gathered first and removed after the loop, so the indexed loop never shifts
        // under removal. The model is changed in place; for example, times 0, -1 and 5 leave 0 and
        // 5.
        Set<ARAcademyRunDetailData> itemToRemoveList = new HashSet<ARAcademyRunDetailData>();
        for(int i=0;i< model.getDetailsData().size();i++)
        {
            ARAcademyRunDetailData runDetail = model.getDetailsData().get(i);
            if(runDetail.getTime()<0)
            {
                itemToRemoveList.add(runDetail);
            }
        }

        model.getDetailsData().removeAll(itemToRemoveList);
        return model;
    }
    
    public ARAcademyRunDetails getRunDetails()
    {
        return runDetails;
    }

    public ARAcademyRun getRunItem()
    {
        return runItem;
    }

    public boolean isForLoginUser()
    {
        return isForLoginUser;
    }

    /**
     * Null when the caller gave no media count.
     */
    public List<PilotingMediaItem> getMediaItemList()
    {
        return mediaItemList;
    }

    @Override
    protected ARTheme getActionBarTheme()
    {
        return ApplicationTheme.academyPilotingsTheme();
    }
}
