/*
 * Pages through a list of media URLs and local paths with a ViewPager. The list, the start page
 * and a share flag come from saved state or from the arguments. The adapter builds and caches one
 * child fragment per item when it is created: media player pages for local items and online
 * images, YouTube pages for online videos, and blank fragments otherwise. Between onStart and
 * onStop it listens to the shared download controller and forwards finished bitmaps to every
 * cached page. With sharing on, the share menu shows only for local items, and the shared object
 * is found in a media map keyed by the current page's path. Back presses first let a YouTube page
 * leave full screen.
 */
package com.renrinix.freeflight3.ARAcademyMyPilotings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.armedia.ARMediaManager;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.freeflight3.ARAcademy.ARAcademyFragment;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.socialnetworks.ARShareMediaController;
import com.renrinix.freeflight3.socialnetworks.ARSocialNetworksShareView;
import com.renrinix.freeflight3.utils.MediaUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Manage Image Slider for pilotings
 */
public class ARAcademyMediasNavigatorFragment extends ARAcademyFragment implements ARDownloadImgController.onDownloadImgListener, ARShareMediaController.ShareMediaControllerListener {
    private static final String TAG = ARAcademyMediasNavigatorFragment.class.getSimpleName();

    public static final String Media_List_Url_Path_Key = "ARAcademyMediasNavigatorFragment_Media_List_Url_Path_Key"; // String[]
    public static final String Media_Current_Item_Index_Key = "ARAcademyMediasNavigatorFragment_Media_Current_Item_Index_Key"; // int
    public static final String Media_Need_Share_Media_Feature_Key = "ARAcademyMediasNavigatorFragment_Media_Need_Share_Media_Feature_Key"; // boolean

    /**
     * Values are chosen by getMediaType and drive both the choice of page fragment and whether the
     * share menu is visible.
     */
    private enum Media_Type_Enum{
        Unkown_Type,
        Locale_Image,
        Locale_Video,
        Online_Image,
        Online_Video;
    }

    private ARAcademyMediasNavigatorViewPager viewPager;
    private MediaNavigatorPagerAdapter adapter;
    /**
     * Set only in onCreate; the live page comes from viewPager.getCurrentItem().
     */
    private int currentIndex = 0;
    private String[] mediaUrlPathList;
    private OnDoubleClickListener doubleClickListener;
    private ARShareMediaController shareMediaController;
    /**
     * Built only when the share feature is on, and read with the current page's path as key.
     */
    protected Map<String, ARMediaObject> mediasMap;
    private ARDownloadImgController downloadImgController;

    /**
     * add Retrieve information from Fragment Arguments
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean needShareMediaFeature = false;
        // Saved state wins over the arguments, so a recreated fragment returns to the page saved
        // by onSaveInstanceState rather than the original start page.
        if (savedInstanceState != null){
            mediaUrlPathList = savedInstanceState.getStringArray(Media_List_Url_Path_Key);
            currentIndex = savedInstanceState.getInt(Media_Current_Item_Index_Key, 0);
            needShareMediaFeature = savedInstanceState.getBoolean(Media_Need_Share_Media_Feature_Key, false);
        } else if (getArguments() != null){
            mediaUrlPathList = getArguments().getStringArray(Media_List_Url_Path_Key);
            currentIndex = getArguments().getInt(Media_Current_Item_Index_Key, 0);
            needShareMediaFeature = getArguments().getBoolean(Media_Need_Share_Media_Feature_Key, false);
        }

        if (needShareMediaFeature){
            // An existing controller is reset and reused instead of being replaced.
            if (shareMediaController == null){
                shareMediaController = new ARShareMediaController();
            } else {
                shareMediaController.reset();
            }
            shareMediaController.setListener(this);
            initMediaMap();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered in onStart and removed in onStop, so downloaded bitmaps reach
        // the pages only while the fragment is started.
        if (downloadImgController == null){
            downloadImgController = ARDownloadImgController.getInstance();
        }
        downloadImgController.registerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Because this is cleared, a listener set earlier is not reapplied by onCreateView after a
        // restart; the caller must call setDoubleClickListener again.
        doubleClickListener = null;
        if (downloadImgController == null){
            downloadImgController = ARDownloadImgController.getInstance();
        }
        downloadImgController.unregisterListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (shareMediaController != null){
            shareMediaController.dispose();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retVal;
        if (mediaUrlPathList != null && mediaUrlPathList.length != 0) {
            // Full-screen mode means the parent fragment is not getMFC(). It sets CENTER_CROP on
            // image pages and gates the double-tap listener.
            boolean imageFullScreen = getMFC() != getParentFragment();
            retVal = inflater.inflate(R.layout.aracademy_media_navigator_layout, container, false);
            viewPager = (ARAcademyMediasNavigatorViewPager) retVal.findViewById(R.id.media_pager);
            // The adapter's constructor names fragments with viewPager.getId(), so viewPager must
            // be assigned first, as it is on the line above.
            adapter = new MediaNavigatorPagerAdapter(getChildFragmentManager(), imageFullScreen);

            viewPager.setAdapter(adapter);
            // This comes after setAdapter so the pager has pages to select.
            viewPager.setCurrentItem(currentIndex);

            // A listener stored before the view existed is applied to the new pager here.
            if (imageFullScreen && doubleClickListener != null) {
                setDoubleClickListener(doubleClickListener);
            }

            if (shareMediaController != null) {
                viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        if (shareMediaController != null){
                            // For example, selecting a local path shows the share menu and
                            // selecting a YouTube URL hides it.
                            Media_Type_Enum mediaTypeEnum = getMediaType(mediaUrlPathList[position]);
                            switch (mediaTypeEnum){
                                case Locale_Image:
                                case Locale_Video:
                                    shareMediaController.setMenuVisible(true);
                                    break;

                                case Online_Image:
                                case Online_Video:
                                case Unkown_Type:
                                default:
                                    shareMediaController.setMenuVisible(false);
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            }

            if (shareMediaController != null){
                ARSocialNetworksShareView shareView = (ARSocialNetworksShareView) retVal.findViewById(R.id.academy_piloting_detail_share_view);
                if (shareView != null){
                    shareView.setFragment(this);
                    shareMediaController.setShareView(shareView);
                    // The options menu is requested only when the layout contains the share view,
                    // which onCreateOptionsMenu then drives.
                    setHasOptionsMenu(true);
                }
            }
        } else {
            Log.e(TAG, "Can't Find media list");
            // With an empty or missing list, viewPager and adapter stay null, and later methods
            // check for that.
            retVal = new View(getActivity());
        }
        return retVal;
    }

    /**
     * It can be called before or after onCreateView: the listener is always stored, and it is
     * pushed to the pager only if the pager exists.
     */
    public void setDoubleClickListener(OnDoubleClickListener doubleClickListener) {
        this.doubleClickListener = doubleClickListener;
        if (doubleClickListener != null && viewPager != null){
            viewPager.setDoubleClickListener(doubleClickListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(Media_List_Url_Path_Key, mediaUrlPathList);
        // The live page is saved when the pager exists, otherwise the start index, so onCreate
        // restores the page that was visible.
        outState.putInt(Media_Current_Item_Index_Key, viewPager != null ? viewPager.getCurrentItem() : currentIndex);
        // The share flag is saved as whether a controller exists, which matches the flag that
        // created it.
        outState.putBoolean(Media_Need_Share_Media_Feature_Key, shareMediaController != null);
    }

    /**
     * The map is built only once. It flattens the manager's two-level dictionary (product key to a
     * map of media key to object) into one media-key map. It keeps only objects with a non-empty
     * UUID and a non-null filePath, and calls addMediaNameInfo on each kept object.
     */
    private void initMediaMap(){
        if (mediasMap == null){
            Map<String, Object> allProductsMap = ARMediaManager.getInstance(ARApplication.getAppContext()).retrieveProjectsDictionary(null);
            mediasMap = new HashMap<>();
            for (String currentProductKey : allProductsMap.keySet()) {
                Map<String, ARMediaObject> mediaMap =  (Map<String, ARMediaObject>) allProductsMap.get(currentProductKey);
                for (String currentMediaKey : mediaMap.keySet()) {

                    ARMediaObject mediaObject = mediaMap.get(currentMediaKey);
                    String uuid = mediaObject.getUUID();
                    if (uuid != null && !uuid.isEmpty() && mediaObject.filePath != null) {
                        ARSocialNetworksShareView.addMediaNameInfo(mediaObject);
                        mediasMap.put(currentMediaKey, mediaObject);
                    }
                }
            }
        }
    }

    /**
     * A valid URL is Online_Video if isYoutubeUrl accepts it or youtubeImgUrlToVideoUrl converts
     * it, and Online_Image otherwise. A non-URL string is Locale_Video if MediaUtils.isVideo
     * accepts it, and Locale_Image otherwise. Null gives Unkown_Type.
     */
    private Media_Type_Enum getMediaType(String urlPath){
        Media_Type_Enum mediaType = Media_Type_Enum.Unkown_Type;
        if (urlPath != null){
            if (ARDownloadImgController.isValideURL(urlPath)) {
                if (ARDownloadImgController.isYoutubeUrl(urlPath) || ARDownloadImgController.youtubeImgUrlToVideoUrl(urlPath) != null) {
                    mediaType = Media_Type_Enum.Online_Video;
                } else {
                    mediaType = Media_Type_Enum.Online_Image;
                }
            } else if(MediaUtils.isVideo(urlPath)){
                mediaType = Media_Type_Enum.Locale_Video;
            } else{
                mediaType = Media_Type_Enum.Locale_Image;
            }
        }

        return mediaType;
    }

    /**
     * Intereface onDownloadImgListener.
     * propage onDownloadImgReady message for all cached child's fragment.
     */
    @Override
    public boolean onDownloadImgReady(String url, Bitmap bitmap) {
        // Each page decides for itself whether the URL is its own. The return value is true
        // whether or not any page used the bitmap.
        if (adapter != null && adapter.cachedFrags != null){
            for (Fragment frag : adapter.cachedFrags) {
                if (frag != null && frag instanceof ARDownloadImgController.onDownloadImgListener) {
                    ((ARDownloadImgController.onDownloadImgListener) frag).onDownloadImgReady(url, bitmap);
                }
            }
        }
        return true;
    }

    @Override
    public ARMediaObject onNeedMediaObjectToShare() {
        // The current page's path is the lookup key, so only items whose path equals a media key
        // in mediasMap yield an object.
        return shareMediaController != null ? mediasMap.get(mediaUrlPathList[viewPager.getCurrentItem()]) : null;
    }

    @Override
    public boolean onBackPressed() {
        boolean retVal = false;
        // A hidden fragment returns false and leaves the back press to others.
        if (!isHidden()){
            if (adapter != null){
                // The loop stops at the first YouTube page that handles the press, which it does
                // by leaving full screen.
                for (Fragment frag : adapter.cachedFrags) {
                    if (frag instanceof CustomYoutubePlayerFragment){
                        retVal = ((CustomYoutubePlayerFragment)frag).onBackPressed();
                    }
                    if (retVal){
                        break;
                    }
                }
            }

            // When nested directly in getMFC(), back goes to ARPilotingDetailsFragment and counts
            // as handled.
            if (!retVal && getMFC() == getParentFragment()){
                getMFC().gobackToFrag(ARPilotingDetailsFragment.class);
                retVal = true;
            }
        }
        return retVal;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (shareMediaController != null){
            shareMediaController.setMenu(menu);
            // The visibility rule is the same as in onPageSelected, applied here to currentIndex.
            Media_Type_Enum mediaTypeEnum = getMediaType(mediaUrlPathList[currentIndex]);
            switch (mediaTypeEnum){
                case Locale_Image:
                case Locale_Video:
                    shareMediaController.setMenuVisible(true);
                    break;

                case Online_Image:
                case Online_Video:
                case Unkown_Type:
                default:
                    shareMediaController.setMenuVisible(false);
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (shareMediaController != null){
            // Activity results are passed on because the share controller handles the results of
            // its own share flows.
            shareMediaController.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Every page fragment is created in the constructor, and getItem only returns the cached one.
     * FragmentPagerAdapter calls getItem only for positions that have no fragment with its tag
     * yet.
     */
    private class MediaNavigatorPagerAdapter extends FragmentPagerAdapter  {
        private boolean imageFullScreen;
        private Fragment[] cachedFrags;

        public MediaNavigatorPagerAdapter(FragmentManager fm, boolean imageFullScreen){
            super(fm);

            this.imageFullScreen = imageFullScreen;
            // getCount reads mediaUrlPathList, so the list must be set before the adapter is
            // built.
            cachedFrags = new Fragment[getCount()];
            for (int i = 0; i < cachedFrags.length; ++i){
                cachedFrags[i] = initFragment(i, fm);
            }
        }

        /**
         * Try to reload view by accessing the tag of the view.
         * Fragment's tag is build using this formating "android:switcher:" + viewPagerId + ":" + viewPagerPositon
         */
        private Fragment initFragment(int position, FragmentManager fm){
            // After recreation the FragmentManager may already hold a page under the tag
            // FragmentPagerAdapter gives it. Reusing that page avoids a second, detached copy.
            // Position 2 of a pager with id X has the tag "android:switcher:X:2".
            Fragment retVal = fm.findFragmentByTag(makeFragmentName(position));
            if(retVal == null){
                String mediaUrl = mediaUrlPathList[position];
                Media_Type_Enum mediaTypeEnum = getMediaType(mediaUrl);
                switch (mediaTypeEnum) {
                    case Unkown_Type:
                        break;
                    case Locale_Image:
                    case Locale_Video:
                    case Online_Image:
                        retVal = ARAcademyMediaPlayerFragment.newInstance(mediaUrl, imageFullScreen);
                        break;
                    case Online_Video:
                        // An online video with no extractable ID leaves retVal null and so gets a
                        // blank fragment.
                        String youtubeVideoId = ARDownloadImgController.getYoutubeVideoID(mediaUrl);
                        if (youtubeVideoId != null) {
                            retVal = CustomYoutubePlayerFragment.newInstance(youtubeVideoId);
                        }
                        break;
                    default:
                        break;
                }

                if (retVal == null){
                    // A placeholder makes every position non-null, as getItem requires.
                    retVal = new Fragment();
                }
            }
            return retVal;
        }

        private String makeFragmentName(int id){
            return "android:switcher:" + viewPager.getId() + ":" + id;
        }

        @Override
        public Fragment getItem(int position) {
            return cachedFrags[position];
        }

        @Override
        public int getCount() {
            return mediaUrlPathList.length;
        }
    }

    /**
     * Wraps the YouTube player fragment for one video. newInstance stores the value the navigator
     * passes as a video ID under the videoUrl name. The player is initialized on each resume and
     * cues the video once initialization succeeds. It tracks full-screen state so onBackPressed
     * can leave full screen.
     */
    public static class CustomYoutubePlayerFragment extends YouTubePlayerSupportFragment implements YouTubePlayer.OnInitializedListener {
        private static final String Save_Instance_State_VideoUrl_Key = "Save_Instance_State_VideoUrl_Key";

        private String videoUrl;
        private boolean isFullScreen = false;
        private YouTubePlayer youTubePlayer;


        public static CustomYoutubePlayerFragment newInstance(String videoUrl){
            CustomYoutubePlayerFragment instance = new CustomYoutubePlayerFragment();
            Bundle bundle = new Bundle();
            bundle.putString(Save_Instance_State_VideoUrl_Key, videoUrl);
            instance.setArguments(bundle);
            return instance;
        }

        public CustomYoutubePlayerFragment(){}

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null){
                // The argument is read first, and saved state is used only if the argument gave no
                // value.
                videoUrl = getArguments().getString(Save_Instance_State_VideoUrl_Key, null);
            }

            if (videoUrl == null && savedInstanceState != null){
                videoUrl = savedInstanceState.getString(Save_Instance_State_VideoUrl_Key, null);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (videoUrl != null){
                // Initialization happens on every resume with the key from string resources; the
                // result arrives in onInitializationSuccess or onInitializationFailure.
                initialize(ARApplication.getAppContext().getResources().getString(R.string.API_Key), this);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle bundle) {
            super.onSaveInstanceState(bundle);
            bundle.putString(Save_Instance_State_VideoUrl_Key, videoUrl);
        }

        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
            if (videoUrl != null){
                this.youTubePlayer = youTubePlayer;
                // cueVideo loads the video without starting playback.
                youTubePlayer.cueVideo(videoUrl);
                youTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                    @Override
                    public void onFullscreen(boolean isFullscreen) {
                        // The player's own full-screen changes are mirrored here so back handling
                        // knows the current state.
                        isFullScreen = isFullscreen;
                    }
                });
            }
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
            Log.e(TAG, "Youtube Fragment init failed : " + youTubeInitializationResult);
        }

        /**
         * Returns true only when it took the player out of full screen, which tells the navigator
         * the back press was used.
         */
        public boolean onBackPressed() {
            boolean retVal = false;
            if (youTubePlayer != null && isFullScreen){
                youTubePlayer.setFullscreen(false);
                retVal = true;
            }
            return retVal;
        }
    }

    /**
     * The YouTube player (player.cueVideo("my_video_id")) swallow the onClick event, so the double click for show/hide NavigatorView can't be triggered.
     * The double click is therefore detected by ARAcademyMediasNavigatorViewPager on MotionEvent.ACTION_DOWN events.
     */
    public interface OnDoubleClickListener {
        /**
         * tappedView is the pager and tabIndex is its current item when the second tap landed.
         */
        void onDoubleClick(View tappedView, int tabIndex);
    }
}
