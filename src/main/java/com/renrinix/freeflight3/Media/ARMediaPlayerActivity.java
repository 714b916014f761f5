/*
 * Shows media files as swipeable pages in a ViewPager, with one player fragment per file. onCreate
 * builds the page list from either a single ACTION_VIEW URI or a list of paths in the extras. It
 * then gathers every media object known to ARMediaManager, so the share controller can look up the
 * current page by its path. Every page state change (hidden, shown, ready, or a request to jump to
 * a page) is posted to mHandler and applied in queue order, and pagesStatus tracks the state of
 * each page. A requested start page waits behind a progress dialog, polling every 50 ms, until
 * some fragment reports ready.
 */
package com.renrinix.freeflight3.Media;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.renrinix.arsdk.argraphics.ARActivity;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.armedia.ARMediaManager;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.freeflight3.R;
import com.renrinix.freeflight3.socialnetworks.ARShareMediaController;
import com.renrinix.freeflight3.socialnetworks.ARSocialNetworksShareView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ARMediaPlayerActivity extends ARActivity implements ARMediaPlayerFragment.ARMediaPlayerFragmentListener, ARShareMediaController.ShareMediaControllerListener
{
    //messages handled by mHandler
    private static final int MSG_FRAGMENT_IS_HIDDEN = 40;
    private static final int MSG_FRAGMENT_IS_SHOWN = 41;
    private static final int MSG_FRAGMENT_IS_READY = 42;
    /**
     * Every message sent to mHandler carries a page index in arg1. ASK_PAGE asks the pager to move
     * to that page once any page is ready.
     */
    private static final int MSG_FRAGMENT_ASK_PAGE = 43;

    private static final String TAG = ARMediaPlayerActivity.class.getSimpleName();



    /**
     * State of each page, kept in pagesStatus. An entry stays null until that page's first message
     * arrives. READY means loaded but not on screen.
     */
    private enum FragmentStatus {
        HIDDEN,
        SHOWN,
        READY
    }

    protected ARViewPagerAdapter viewPagerAdapter;
    /**
     * Index of the page on screen, used to index both pages and pagesStatus.
     */
    protected int currentFragmentIndex = 0;
    /**
     * The adapter holds this same list object, so createPages and clearPages change what the pager
     * sees.
     */
    protected ArrayList<ARFragment> pages;
    /**
     * Media objects from all projects, keyed by path. onNeedMediaObjectToShare looks up the
     * current page's path here.
     */
    protected Map<String, ARMediaObject> mMediaObjects;

    private ViewPager viewPager;
    private ARShareMediaController mShareMediaController = new ARShareMediaController();
    /**
     * Runs parallel to pages and is sized once in onCreate.
     */
    private FragmentStatus [] pagesStatus;
    private ProgressDialog progressDialog;

    /**
     * Bound to the looper of the thread that builds the activity, so status changes and fragment
     * calls run in order with the pager callbacks.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_FRAGMENT_IS_HIDDEN: {
                    Log.v(TAG,"message hiding :" + message.arg1);
                    pagesStatus[message.arg1] = FragmentStatus.HIDDEN;
                    ((ARMediaPlayerFragment)pages.get(message.arg1)).fragmentHidden();
                    break;
                }
                case MSG_FRAGMENT_IS_SHOWN: {
                    Log.v(TAG,"message shown :" + message.arg1);
                    pagesStatus[message.arg1] = FragmentStatus.SHOWN;
                    ((ARMediaPlayerFragment)pages.get(message.arg1)).fragmentShown(message.arg1);
                    break;
                }
                case MSG_FRAGMENT_IS_READY: {
                    Log.v(TAG,"message ready :" + message.arg1);
                    // A ready report can arrive after its page is already shown. Keeping SHOWN
                    // stops that page from dropping back to merely loaded.
                    if (pagesStatus[message.arg1] != FragmentStatus.SHOWN) {
                        pagesStatus[message.arg1] = FragmentStatus.READY;
                    }
                    break;
                }
                case MSG_FRAGMENT_ASK_PAGE: {
                    Log.v(TAG,"message ask page :" + message.arg1);
                    boolean oneReady = false;
                    // Any ready page is enough to go ahead, not only the one asked for.
                    for (FragmentStatus status : pagesStatus) {
                        if (status == FragmentStatus.READY) {
                            oneReady = true;
                            break;
                        }
                    }
                    if (oneReady) {
                        // The pager reports no selection when the asked page is already current.
                        if (viewPager.getCurrentItem() == message.arg1 && pagesStatus[message.arg1] == FragmentStatus.READY) {
                            mHandler.sendMessage(Message.obtain(mHandler, MSG_FRAGMENT_IS_SHOWN, message.arg1, 0));
                        }
                        // Smooth scroll. When the index changes, onPageSelected posts the hidden
                        // and shown messages for every page.
                        viewPager.setCurrentItem(message.arg1, true);
                        if (progressDialog != null) {
                            // Dismissal waits 100 ms after the scroll starts. onPause drops this
                            // runnable along with the other pending callbacks.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                }
                            }, 100);
                        }
                    } else {
                        Log.e(TAG,"fragment not ready yet");
                        // Any queued ask-page is dropped so only one retry is pending. The message
                        // is copied because the original is recycled once this callback returns.
                        // This repeats every 50 ms until a page is ready or onPause empties the
                        // queue.
                        mHandler.removeMessages(message.what);
                        Message msg = Message.obtain(message);
                        mHandler.sendMessageDelayed(msg, 50);

                    }
                    break;
                }
                default:
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.player_viewpager);

        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.ME000001);
        }

        if (getIntent() != null)
        {
            boolean isCreationOk = false;

            // A viewing intent carries one file as a URI. The first three path segments are
            // dropped and the rest are rejoined as an absolute path. For segments a/b/c/d/e the
            // buffer becomes "/d/e/" and then "/d/e".
            if (Intent.ACTION_VIEW.equalsIgnoreCase(getIntent().getAction())) {
                pages = new ArrayList<ARFragment>();

                Uri data = getIntent().getData();
                Log.i(TAG, "Uri=" + data);
                List<String> pathSegmentList = data.getPathSegments();
                StringBuffer path = new StringBuffer();
                path.append("/");
                int i = 0;
                for (String string : pathSegmentList) {
                    if (i > 2) {
                        path.append(string);
                        path.append("/");
                    }
                    i++;
                }
                // Removes the trailing slash. With three or fewer segments the buffer holds only
                // the leading slash, so the path ends up empty.
                path.deleteCharAt(path.length() - 1);

                ARMediaPlayerFragment fragment = (ARMediaPlayerFragment) ARMediaPlayerFragment.newInstance(path.toString());
                fragment.setIndex(0);
                fragment.addFragmentListener(this);
                pages.add(fragment);
                isCreationOk = true;
            } else {
                Bundle extras = getIntent().getExtras();
                if (extras != null)
                {
                    // First, we use the orientation of the Main Activity (initial orientation)
                    int currentMainActivityOrientation = extras.getInt("EXTRA_MAIN_ACTIVITY_ORIENTATION", -1);
                    // Only the two landscape values change the requested orientation. The default
                    // of -1, or any other value, leaves the orientation as it is.
                    if (currentMainActivityOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                    {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                    if (currentMainActivityOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }

                    // Gallery launch: one page per path, in list order.
                    ArrayList<String> listOfElements = extras.getStringArrayList("EXTRA_LIST_OF_GALLERY_ELEMENTS");
                    if (listOfElements != null)
                    {
                        createPages(listOfElements);
                        isCreationOk = true;
                    }

                }

            }
            // Neither source gave any pages, so the activity closes before any view or the status
            // array is set up.
            if (!isCreationOk)
            {
                finish();
                return;
            }


            // Merges each project's path-to-object map into one. If two projects hold the same
            // path, the map merged last wins.
            Map<String, Object> projectsDictionary = ARMediaManager.getInstance(this).retrieveProjectsDictionary(null);
            mMediaObjects = new HashMap<String, ARMediaObject>();
            for (String key : projectsDictionary.keySet()) {
                Map<String, ARMediaObject> dictionaryForProject = (Map<String, ARMediaObject>) projectsDictionary.get(key);
                mMediaObjects.putAll(dictionaryForProject);
            }

            // Entries start out null, not HIDDEN. Only the handler fills them in.
            pagesStatus = new FragmentStatus[pages.size()];

            // Instantiate a ViewPager and a PagerAdapter.
            viewPagerAdapter = new ARViewPagerAdapter(getSupportFragmentManager(), pages);

            viewPager = (ViewPager) findViewById(R.id.viewPager);
            viewPager.setAdapter(viewPagerAdapter);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageSelected(int position)
                {
                    Log.i(TAG, "onPageSelected " + position);

                    currentFragmentIndex = position;

                    // Rereads the adapter's list, which is the same object as pages.
                    pages = viewPagerAdapter.getAllItems();

                    // Posts messages instead of calling the fragments directly, so these changes
                    // queue behind any ready reports already pending.
                    for (int i = 0; i < pages.size(); i++)
                    {
                        ARMediaPlayerFragment fragment = (ARMediaPlayerFragment) pages.get(i);
                        if (fragment != null)
                        {
                            if (i != position)
                            {
                                Log.v(TAG,"hiding :" + i);
                                Message msg = Message.obtain();
                                msg.what = MSG_FRAGMENT_IS_HIDDEN;
                                msg.arg1 = i;
                                mHandler.sendMessage(msg);
                            } else {
                                Log.v(TAG,"showing :" + i);
                                Message msg = Message.obtain();
                                msg.what = MSG_FRAGMENT_IS_SHOWN;
                                msg.arg1 = i;
                                mHandler.sendMessage(msg);
                            }
                        } else {
                            Log.w(TAG, "fragment " + i + ", is null");
                        }
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {

                }

                @Override
                public void onPageScrollStateChanged(int state)
                {
                    Log.d(TAG, "onPageScrollStateChanged " + state);

                    // Tells the page on screen that a swipe began, before any new page is
                    // selected.
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        ((ARMediaPlayerFragment)pages.get(currentFragmentIndex)).draggingStarted();
                    }
                }
            });

            // we start playing a specific file

            int indexOfPageAsked = getIntent().getIntExtra("EXTRA_INDEX_OF_MEDIA", -1);
            // Only when a start index is given: shows an indeterminate dialog that closes the
            // activity if cancelled. It then asks the handler to move to that page once a page is
            // ready.
            if (indexOfPageAsked != -1) {
                currentFragmentIndex = indexOfPageAsked;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = ProgressDialog.show(this,getString(R.string.UT000002), getString(R.string.ME004002), true, false);
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                });
                mHandler.sendMessage(Message.obtain(mHandler, MSG_FRAGMENT_ASK_PAGE, indexOfPageAsked, 0));

            }

            // The share view needs the activity. The controller calls back
            // onNeedMediaObjectToShare through this listener.
            ARSocialNetworksShareView shareView = (ARSocialNetworksShareView) findViewById(R.id.share_view);
            shareView.setActivity(this);
            mShareMediaController.setShareView(shareView);
            mShareMediaController.setListener(this);
        }
        else
        {
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share controller gets the menu before the default menu handling runs.
        mShareMediaController.setMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public ARMediaObject onNeedMediaObjectToShare() {
        ARMediaPlayerFragment fragment = (ARMediaPlayerFragment)pages.get(currentFragmentIndex);

        // Returns null when the current fragment is null or when its path is not in mMediaObjects.
        ARMediaObject mediaObjectToShare = null;
        if (fragment != null) {
            String path = fragment.getMediaPath();
            mediaObjectToShare = mMediaObjects.get(path);
        }

        return mediaObjectToShare;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        switch (menuItem.getItemId()) {
            // The home (up) button closes the player.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }
        return result;
    }

    @Override
    protected void onResume()
    {
        Log.e(TAG, "onResume");
        super.onResume();

        // onPause hid the fragment without changing its SHOWN status, so the same page is shown
        // again here.
        if (pagesStatus[currentFragmentIndex] == FragmentStatus.SHOWN) {
            Message msg = Message.obtain();
            msg.what = MSG_FRAGMENT_IS_SHOWN;
            msg.arg1 = currentFragmentIndex;
            mHandler.sendMessage(msg);
        }

        // Pages never shown, or a start page still loading behind the dialog, go back through the
        // ask-page polling.
        if (pagesStatus[currentFragmentIndex] != FragmentStatus.SHOWN || (progressDialog != null && progressDialog.isShowing())) {
            mHandler.sendMessage(Message.obtain(mHandler, MSG_FRAGMENT_ASK_PAGE, currentFragmentIndex, 0));
        }
    }

    @Override
    protected void onPause() {
        // Drops every queued message and runnable, including ask-page retries and the delayed
        // dialog dismissal, so none of them runs while paused. onResume queues again whatever is
        // still needed.
        mHandler.removeCallbacksAndMessages(null);
        ((ARMediaPlayerFragment)pages.get(currentFragmentIndex)).fragmentHidden();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mShareMediaController.dispose();
        clearPages();

        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mShareMediaController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void fragmentReady(int index) {
        Log.d(TAG, "onARFragmentFinishedLoading " + index);

        // Posted rather than applied directly, so status changes stay in handler order.
        Message msg = Message.obtain();
        msg.what = MSG_FRAGMENT_IS_READY;
        msg.arg1 = index;
        mHandler.sendMessage(msg);
    }

    /**
     * Reuses the existing list when there is one, so the adapter's reference stays valid. Each
     * fragment's index equals its position in the list.
     */
    public void createPages(ArrayList<String> listOfElements)
    {
        Log.d(TAG, "createPages");
        if (pages == null)
        {
            pages = new ArrayList<ARFragment>();
        }
        else
        {
            clearPages();
        }

        int index = 0;
        for (String path : listOfElements)
        {
            ARMediaPlayerFragment fragment = (ARMediaPlayerFragment) ARMediaPlayerFragment.newInstance(path);
            fragment.setIndex(index);
            fragment.addFragmentListener(this);
            pages.add(fragment);

            index++;
        }
    }

    @Override
    protected void didGoBackToFragment(ARFragment fragmentOnTop)
    {
        Log.d(TAG, "didGoBackToFragment");
    }

    public void clearPages()
    {
        if (pages != null)
        {
            pages.clear();
        }
    }

}
