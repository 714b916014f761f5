/*
 * Shows one media item, either a still image or a video, and drives its playback and seek
 * controls. onResume reads the path from the fragment arguments. A path ending in "jpg" is decoded
 * into the main ImageView. Any other path has its PVAT metadata read on a worker thread, which
 * chooses between the MjpegView and the platform VideoView, and the owner is then told through
 * fragmentReady. Once the type is known, fragmentShown sets up the chosen view, and
 * fragmentHidden, draggingStarted and onPause stop it. A single-use ARMediaPlayerAsyncTask polls
 * the playback position into the slider and time labels; it is rebuilt whenever the source is
 * reset and is started by the play/pause UI.
 */
package com.renrinix.freeflight3.Media;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARSlider;
import com.renrinix.arsdk.armedia.ARMediaManager;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.arsdk.armedia.ARMediaVideoAtoms;
import com.renrinix.arsdk.armedia.Exif2Interface;
import com.renrinix.freeflight3.R;
import com.renrinix.freeflight3.utils.ARBitmapFactory;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ARMediaPlayerFragment extends  ARFragment implements MediaPlayer.OnCompletionListener, View.OnClickListener, ARSlider.OnARSliderListener
{
    /**
     * Which view shows the current item; MAX means the type has not been decided yet, so
     * fragmentShown sets nothing up.
     */
    public enum State
    {
        MJPEG,
        IMAGE,
        X264,
        MAX
    }

    /**
     * Argument key holding the media path; it is read in onResume and is also used as the lookup
     * key in the media manager's per-product maps.
     */
    protected static final String URI_KEY = "URI_KEY";
    private static final String KEY_CURRENT_STATE = "KEY_CURRENT_STATE";
    private static final String KEY_INDEX = "KEY_INDEX";
    private static final String KEY_VIDEO_PATH = "KEY_VIDEO_PATH";


    private static final String TAG = ARMediaPlayerFragment.class.getSimpleName();
    /**
     * mLoadedVideoPath records which path was last decoded into the main image, so
     * loadBitmapFromPath does not decode the same path twice.
     */
    protected String mVideoPath = null, mLoadedVideoPath = null;

    private VideoView mVideoView;
    private MjpegView mJpegView;
    private ARLabel mPlayPauseButton;
    private TextView mCurrentTime, mDurationTime;
    private ARSlider mSeekBar;
    private View mControlBarLayout;
    protected ARMediaPlayerFragmentListener mFragmentListener;

    /**
     * Stop condition for the progress loop in ARMediaPlayerAsyncTask; onCompletion raises it only
     * briefly.
     */
    private boolean endOfVideo;
    private Handler mHandler;
    protected ARImageView mPlayImage;
    private ImageView mMainImage;
    protected ARMediaObject mMediaObject;

    /**
     * Position of this page in the owner's list; stays -1 until setIndex is called or a saved
     * state restores it.
     */
    private int mIndex = -1;
    /**
     * Index last passed to fragmentShown; -1 means the page has never been shown, which lets the
     * first page show itself after its format check.
     */
    private int mCurrentFragmentIndex = -1;
    private ARMediaPlayerAsyncTask arMediaPlayerAsyncTask;

    //Video format checking
    private final int MSG_CHECK_FORMAT = 42;
    /**
     * Per-view background thread running the PVAT format check; it is created in onCreateView and
     * quit in onDestroyView.
     */
    HandlerThread workingThread;
    Handler workingHandler;

    public interface ARMediaPlayerFragmentListener
    {
        void fragmentReady(int index);
    }

    protected State currentState = State.MAX;
    /**
     * Set while the user drags the slider; the progress loop publishes on every pass while it is
     * true.
     */
    private boolean isSeeking = false;

    /**
     * Only the path goes into the arguments; the index must be given separately through setIndex.
     */
    public static ARFragment newInstance(String uri){

        ARMediaPlayerFragment myFragment = new ARMediaPlayerFragment();

        Bundle args = new Bundle();
        args.putString(URI_KEY, uri);
        myFragment.setArguments(args);

        return myFragment;
    }

    public void setIndex(int index)
    {
        mIndex = index;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // A hosting Activity that implements the listener is picked up automatically;
        // addFragmentListener can also set or replace it.
        if(activity instanceof ARMediaPlayerFragmentListener)
        {
            mFragmentListener = (ARMediaPlayerFragmentListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView "+mIndex);
        // The worker thread is named after the index, so setIndex has to be called before the view
        // is created for the name to be meaningful.
        workingThread = new HandlerThread("ARMediaPlayerFragmentWorker "+mIndex);
        workingThread.start();
        workingHandler = new Handler(workingThread.getLooper());


        View v = inflater.inflate(R.layout.mediaplayer, null);


        mPlayImage = (ARImageView) v.findViewById(R.id.play_image);
        mPlayImage.setARTheme(ApplicationTheme.mediaPlayerTheme());

        mMainImage = (ImageView) v.findViewById(R.id.main_image);
        final ViewTreeObserver vto = mMainImage.getViewTreeObserver();
        // Before the first layout the image has zero width and height, so loadBitmapFromPath would
        // skip; the listener retries once a size is known and then removes itself so it runs only
        // once.
        if (vto.isAlive())
        {
            // Load the image once its size is known
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {

                    loadBitmapFromPath();

                    ViewTreeObserver obs = mMainImage.getViewTreeObserver();
                    // removeOnGlobalLayoutListener exists from API 16; older releases only offer
                    // the deprecated removeGlobalOnLayoutListener.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                    {
                        obs.removeOnGlobalLayoutListener(this);
                    } else
                    {
                        obs.removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }

        mControlBarLayout = v.findViewById(R.id.bottom_bar);

        mVideoView = (VideoView) v.findViewById(R.id.VideoView1);
        mVideoView.setOnClickListener(this);

        mJpegView = (MjpegView) v.findViewById(R.id.surfaceviewMjpeg);
        mJpegView.setOnClickListener(this);

        mPlayPauseButton = (ARLabel) v.findViewById(R.id.play_pause);
        mPlayPauseButton.setARTheme(ApplicationTheme.mediaPlayerTheme());
        mPlayPauseButton.setOnClickListener(this);
        mPlayPauseButton.setText(R.string.ME004000);

        mCurrentTime = (TextView) v.findViewById(R.id.current_time);
        mDurationTime = (TextView) v.findViewById(R.id.remaining_time);

        mSeekBar = (ARSlider) v.findViewById(R.id.seek_bar);
        mSeekBar.setARTheme(ApplicationTheme.mediaPlayerTheme());
        mSeekBar.setOnARSliderListener(this);

        // State is restored from its ordinal; if the bundle lacks KEY_CURRENT_STATE, getInt
        // returns 0 and the state comes back as MJPEG.
        if (savedInstanceState != null)
        {
            mIndex = savedInstanceState.getInt(KEY_INDEX, -1);
            mVideoPath = savedInstanceState.getString(KEY_VIDEO_PATH);
            currentState = State.values()[savedInstanceState.getInt(KEY_CURRENT_STATE)];
        }

        mHandler = new Handler();

        return v;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (mJpegView != null)
        {
            mJpegView.releaseAudioController();
        }
        // Quitting the looper and clearing the queue drops any pending format check, so no result
        // is delivered after the view is gone.
        if (workingThread != null)
        {
            workingThread.quit();
            workingHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

    }

    protected boolean isUrlForImage(String url)
    {
        // The check is case-insensitive on the suffix only, so "IMG.JPG" counts as an image but
        // "img.jpeg" does not.
        return (url.toLowerCase()).endsWith("jpg");
    }

    /**
     * Runs on every resume: it resolves the path and media object again and repeats the image or
     * video decision.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        Bundle arguments = getArguments();
        if (arguments != null)
        {
            String uriAsString = arguments.getString(URI_KEY);

            if (uriAsString != null)
            {
                mVideoPath = uriAsString;
                mMediaObject = setMediaObjectFromPath(mVideoPath);
            }
            else
            {
                Log.e(TAG, "uriAsString is null, should not happen");
            }
        }
        else
        {
            Log.e(TAG, "arguments are null. Should not happen");
        }


        // Find out if Image or video
        boolean isImage = isUrlForImage(mVideoPath);
        Log.d(TAG, "is image "+mIndex+" : "+isImage);

        // For images the state is final at once, so the owner is told straight away instead of
        // after a background check.
        if (isImage)
        {
            currentState = State.IMAGE;
            mJpegView.setVisibility(View.GONE);
            mPlayImage.setVisibility(View.GONE);
            mVideoView.setVisibility(View.GONE);
            mMainImage.setVisibility(View.VISIBLE);

            loadBitmapFromPath();

            if (mFragmentListener != null)
            {
                mFragmentListener.fragmentReady(mIndex);
            }
        }
        else
        {
            checkVideoEncoding();
        }
    }

    /**
     * The runnable is posted before the marker message, and the marker stays queued until the
     * runnable has finished. hasMessages therefore reports a check in progress for the whole run,
     * and a second resume in that time is ignored. The plain Handler does nothing when it finally
     * dispatches the marker.
     */
    private void checkVideoEncoding() {

        if (!workingHandler.hasMessages(MSG_CHECK_FORMAT))
        {
            workingHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    onPostVideoFormatCheck(isVideoMJpeg());
                }
            });

            workingHandler.sendEmptyMessage(MSG_CHECK_FORMAT);
        }
        else
        {
            Log.w(TAG, "Already checking video format");
        }
    }

    /**
     * Called on the worker thread; all view and state changes are moved to the UI thread, and they
     * are skipped if the fragment has already been detached.
     */
    private void onPostVideoFormatCheck(final boolean isMJpeg) {
        // video file
        final int callerTid = android.os.Process.myTid();

        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isMJpeg)
                    {
                        Log.d(TAG, "MJPEG video case " + mIndex + ", coming from " + callerTid);
                        currentState = State.MJPEG;

                        // Until now fragmentShown would have matched no state. If page 0 has not
                        // been shown yet, it shows itself now that its type is known.
                        if(mCurrentFragmentIndex == -1 && mIndex == 0)
                        {
                            Log.v(TAG, "init active fragment (should be 0):" + mIndex);
                            fragmentShown(0);
                        }
                        // The old task belongs to the previous source, so a new pending task is
                        // built; it runs only once setPlayPauseState(false) executes it.
                        mControlBarLayout.setVisibility(View.VISIBLE);
                        cancelMediaTask();
                        createNewMediaTask();
                    }
                    else
                    {

                        Log.d(TAG, "x264 video case " + mIndex + ", coming from " + callerTid);
                        currentState = State.X264;

                        if (mCurrentFragmentIndex == -1 && mIndex == 0)
                        {
                            Log.v(TAG, "init active fragment (should be 0):" + mIndex);
                            fragmentShown(0);
                        }
                    }

                    // true puts the UI in its paused look: the play overlay is shown and the
                    // button gets its first label.
                    setPlayPauseState(true);

                    if (mFragmentListener != null)
                    {
                        mFragmentListener.fragmentReady(mIndex);
                    }

                }
            });
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG, "onPause "+mIndex);

        //destroy media player
        closeMediaplayer();

        if (mJpegView != null)
        {
            mJpegView.stopAudio();
        }
    }

    /**
     * Searches each product's map (path to ARMediaObject) and stops at the first match; returns
     * null when no product holds the path.
     */
    private ARMediaObject setMediaObjectFromPath(String path)
    {
        // Find needed media object and set it
        ARMediaObject mediaObjectFound = null;
        Map<String, Object> allProductsMap = ARMediaManager.getInstance(getActivity()).retrieveProjectsDictionary(null);
        Iterator iterator = allProductsMap.keySet().iterator();
        while (iterator.hasNext() && mediaObjectFound == null)
        {
            String currentProductKey = (String) iterator.next();
            Map<String, ARMediaObject> mediaMap = (Map<String, ARMediaObject>)allProductsMap.get(currentProductKey);
            mediaObjectFound = mediaMap.get(path);
        }

        return mediaObjectFound;
    }

    /**
     * Called by the owner for the page that becomes visible. The slider is reset, and the view
     * matching the decided state is prepared; images need no setup.
     */
    public void fragmentShown(int index)
    {
        if(isAdded())
        {
            mCurrentFragmentIndex = index;

            if (mSeekBar != null)
            {
                mSeekBar.setProgress(0);
            }

            switch (currentState)
            {
                case MJPEG:
                    Log.d(TAG, "JumpingSumo video case :" + mIndex);
                    setupMjpegView();
                    break;
                case IMAGE:
                    break;
                case X264:
                    Log.d(TAG, "Drone video case :" + mIndex);
                    setupMediaplayer();
                    break;
            }

            forceBottomBarOnTop();
        }
    }

    /**
     * Uses the main-thread handler with a 500 ms delay so the control bar is raised above
     * whichever video surface was just made visible, and its parent is laid out again.
     */
    private void forceBottomBarOnTop() {

        if (mHandler != null)
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mControlBarLayout != null)
                    {
                        mControlBarLayout.bringToFront();
                        mControlBarLayout.getParent().requestLayout();
                    }
                }
            }, 500);
        }
    }

    /**
     * Owner callback for a page leaving the screen; it stops MJPEG audio and releases both
     * players.
     */
    public void fragmentHidden()
    {
        Log.v(TAG, "fragmentHidden "+mIndex);

        if (mJpegView != null)
        {
            mJpegView.stopAudio();
        }

        closeMediaplayer();
    }

    /**
     * Called when a page drag begins. Whichever player is running is paused, and true is passed so
     * the UI switches to its paused look.
     */
    public void draggingStarted()
    {
        Log.i(TAG, "draggingStarted " + mIndex);
        if (mVideoView != null && mVideoView.isPlaying())
        {
            setPlayPauseState(mVideoView.isPlaying());
            mVideoView.pause();
        }

        if (mJpegView != null && mJpegView.isPlaying())
        {
            setPlayPauseState(mJpegView.isPlaying());
            mJpegView.stopPlayback();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        Log.w(TAG, "onConfigurationChanged "+mIndex);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "onSaveInstanceState "+mIndex);


        // Save the current video path, state and index
        if(currentState != null && mVideoPath != null){
            // Stored as an ordinal, which onCreateView maps back through State.values(); this
            // relies on the enum order staying the same.
            outState.putInt(KEY_CURRENT_STATE, currentState.ordinal());
            outState.putString(KEY_VIDEO_PATH, mVideoPath);
            outState.putInt(KEY_INDEX, mIndex);
        }
    }

    /**
     * Asynctask creation
     */
    private void createNewMediaTask()
    {
        if (currentState == State.MJPEG)
        {
            arMediaPlayerAsyncTask = new ARMediaPlayerAsyncTask(mJpegView.getDuration());
        }
        else
        {
            arMediaPlayerAsyncTask = new ARMediaPlayerAsyncTask(mVideoView.getDuration());
        }

    }

    /**
     * Asynctask destruction
     *
     */
    private void cancelMediaTask()
    {
        // cancel(true) also interrupts the worker, which makes the Thread.sleep in the seeking
        // branch end the loop through InterruptedException.
        if (arMediaPlayerAsyncTask != null )
        {
            arMediaPlayerAsyncTask.cancel(true);
            arMediaPlayerAsyncTask = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Log.d(TAG, "Video completed");

        // If video view is visible
        if (mVideoView.getVisibility() == View.VISIBLE)
        {
            // End of video flag
            endOfVideo = true;

            // Since End of video set Play Pause ImageView
            setPlayPauseState(true);

            // Pause seek the mediaplayer to beginning
            mVideoView.pause();
            // endOfVideo is raised while the view pauses and rewinds and is lowered again before a
            // new task is made, so the new task's loop is not stopped by it.
            mVideoView.seekTo(0);
            endOfVideo = false;

            // destroy thread
            cancelMediaTask();

            // Recreate the thread
            createNewMediaTask();
        }

        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mSeekBar.setProgress(0);
                    mCurrentTime.setText(formatTime(0));

                    // For MJPEG, the source is reloaded through setupMjpegView so the view goes
                    // back to its first sample, and the button then follows the view's playing
                    // state.
                    if (currentState == State.MJPEG)
                    {
                        // Thread killed
                        closeMediaplayer();
                        // Resetup mjpeg view
                        setupMjpegView();
                        setPlayPauseState(mJpegView.isPlaying());
                    }
                }
            });
        }
    }

    /**
     * Put the UI in play state or pause state
     * @param isPlaying true if the video is playing, false otherwise
     */
    private void setPlayPauseState(boolean isPlaying)
    {
        if (isPlaying)
        {
            mPlayImage.setVisibility(View.VISIBLE);
            mPlayPauseButton.setText(R.string.ME004000);
        }
        else if (arMediaPlayerAsyncTask != null )
        {
            mPlayImage.setVisibility(View.GONE);
            if (arMediaPlayerAsyncTask.getStatus() == AsyncTask.Status.PENDING)
            {
                arMediaPlayerAsyncTask.execute();
            }
            mPlayPauseButton.setText(R.string.ME004001);
        }
    }

    @Override
    public void onClick(View v)
    {
        Log.d(TAG, "onClick "+mIndex);
        // The visible view decides which player a tap controls; the MjpegView also needs its audio
        // stopped or started with the video.
        if (mVideoView.getVisibility() == View.VISIBLE)
        {
            setPlayPauseState(mVideoView.isPlaying());

            if (mVideoView.isPlaying())
            {
                mVideoView.pause();
            }
            else
            {
                Log.d(TAG, "video on pause "+mIndex);
                mVideoView.start();
            }
        }
        else // Jumping sumo case
        {
            Log.i(TAG, "Jumping sumo case");
            setPlayPauseState(mJpegView.isPlaying());

            if (mJpegView.isPlaying())
            {
                mJpegView.stopPlayback();
                mJpegView.stopAudio();
            }
            else
            {
                Log.d(TAG, "video on pause "+mIndex);
                mJpegView.startPlayback();
                mJpegView.startAudio();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(ARSlider seekBar)
    {
        Log.d(TAG, "onStartTrackingTouch "+mIndex);
        if (mJpegView != null)
        {
            mJpegView.startSeeking();
        }
        isSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(ARSlider seekBar)
    {
        Log.d(TAG, "onStopTrackingTouch "+mIndex);
        if (mJpegView != null)
        {
            mJpegView.stopSeeking();
        }
        isSeeking = false;

    }

    @Override
    public void onProgressChanged(ARSlider arSlider, int progress, boolean fromUser)
    {
        // Only user drags seek; progress set by the progress task is ignored here. The slider
        // value is a percentage, so a 120000 ms video at progress 25 seeks to 120000 * 25 / 100 =
        // 30000 ms.
        if (fromUser)
        {
            // Set the new media time
            if (mVideoView != null && mVideoView.getVisibility() == View.VISIBLE)
            {
                // Set new media time
                mVideoView.seekTo((mVideoView.getDuration() * progress) / 100);
            }

            if (mJpegView != null && mJpegView.getVisibility() == View.VISIBLE)
            {
                // Set new media time
                mJpegView.seekTo((mJpegView.getDuration() * progress) / 100);
            }
        }
    }

    private void setupMjpegView()
    {
        Log.e(TAG, "setupMjpegView "+mIndex);

        mJpegView.setVisibility(View.VISIBLE);

        mVideoView.setVisibility(View.GONE);

        // Selects the view's display mode and registers this fragment for completion, which
        // onCompletion handles in its MJPEG branch.
        mJpegView.setDisplayMode(4);
        mJpegView.addOnCompletionListener(this);

        String path = getFullFilePath(mVideoPath);
        Log.e(TAG, "MIME=" + getMimeType(path));
        mJpegView.setSource(path);
        // Rewinds the view's counter and shows only the first sample, so the page shows a still
        // frame until play is pressed.
        mJpegView.resetCounter();
        mControlBarLayout.setVisibility(View.VISIBLE);
        mJpegView.showOnlyFirstSample();

        // Asynctask recreation
        cancelMediaTask();
        createNewMediaTask();
    }

    public static String getMimeType(String url)
    {
        String type = null;
        // getMimeTypeFromExtension returns null when the extension is not registered, so callers
        // may receive null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null)
        {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }

        return type;
    }


    private void setupMediaplayer()
    {
        Log.d(TAG, "setupMediaplayer "+mIndex);
        // Clearing mJpegView here means the null-guarded MJPEG calls in closeMediaplayer, onPause,
        // fragmentHidden and the seek callbacks are skipped from now on.
        mJpegView = null;

        // Set the video path
        mVideoView.setVideoPath(getFullFilePath(mVideoPath));

        // Setup media player callbacks
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                Log.i(TAG, "mp prepared "+mIndex);
                mControlBarLayout.setVisibility(View.VISIBLE);
                // Preparation shows the controls, rewinds to 0 and rebuilds the progress task so
                // its duration matches the prepared media.
                mVideoView.seekTo(0);

                // Asynctask recreation
                cancelMediaTask();
                createNewMediaTask();
            }
        });

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                Log.e(TAG, "Error in Media player " + "what:" + what + ", extra:" + extra);
                // Returning true marks the error as handled, so the VideoView does not fire
                // onCompletion for it.
                return true;
            }
        });
    }

    /**
     * Shared teardown used by onPause, fragmentHidden and MJPEG completion: the progress task is
     * cancelled before the players stop, so it does not poll a stopped player.
     */
    private void closeMediaplayer()
    {
        Log.d(TAG, "closing mp "+mIndex);
        // Destroy progress thread
        cancelMediaTask();

        //destroy UI bar
        if (mControlBarLayout != null)
        {
            mControlBarLayout.setVisibility(View.INVISIBLE);
        }

        // Stop video playback
        if (mVideoView != null)
        {
            mVideoView.stopPlayback();
        }

        if (mJpegView != null)
        {
            mJpegView.resetCounter();
            mJpegView.stopPlayback();
        }
    }


    private boolean isVideoMJpeg()
    {
        // Defaults to false, so missing metadata, a missing "product_id" key, a bad hex value or
        // an unknown product all lead to the VideoView path.
        boolean isJpeg = false;
        // Get PVAT
        String description = ARMediaVideoAtoms.getPvat(getFullFilePath(mVideoPath));

        // get the pvat product_id value
        if (description != null)
        {
            try
            {
                JSONObject jObj = new JSONObject(description);
                String productId = jObj.getString("product_id");
                if (productId != null)
                {
                    // Get product associated to product id
                    ARDISCOVERY_PRODUCT_ENUM product_enum = ARDiscoveryService.getProductFromProductID((int) Long.parseLong(productId, 16));
                    switch (product_enum)
                    {
                        case ARDISCOVERY_PRODUCT_JS:
                        case ARDISCOVERY_PRODUCT_JS_EVO_LIGHT:
                        case ARDISCOVERY_PRODUCT_JS_EVO_RACE:
                            isJpeg = true;
                            break;
                        default:
                            break;
                    }
                }
            }
            catch (Exception e)
            {
                //NOOP
            }
        }
        return isJpeg;
    }

    public void addFragmentListener(ARMediaPlayerFragmentListener listener){
        mFragmentListener = listener;
    }

    public void removeFragmentListener(){
        mFragmentListener = null;
    }


    /**
     * Truncates to whole seconds and splits them into hours, minutes and seconds; 3725000 ms gives
     * 3725 s, shown as 01:02:05.
     */
    private String formatTime(int timeInMs)
    {
        int durationInSeconds = timeInMs / 1000;
        return String.format("%02d:%02d:%02d", durationInSeconds / 3600, (durationInSeconds % 3600) / 60, (durationInSeconds % 60));
    }

    /**
     * Paths already under the external storage root are returned unchanged. Others are appended
     * directly to the root, so relative paths must start with a separator.
     */
    private String getFullFilePath(String file)
    {
        String path = file;
        if (!path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
        {
            path = Environment.getExternalStorageDirectory() + file;
        }
        return path;
    }

    /**
     * Polls the active player's position on a background thread and publishes percentages to the
     * slider. It lives for one run and is created pending.
     */
    private class ARMediaPlayerAsyncTask extends AsyncTask<Void, Integer, Void>
    {
        private int duration = 0;
        private int current = 0;
        private int previousCurrent = 0;

        /**
         * Runs on the UI thread when the task is built, resetting the slider and showing 00:00:00
         * against the new duration.
         */
        public ARMediaPlayerAsyncTask(int duration)
        {
            super();
            this.duration = duration;
            mSeekBar.setProgress(0);
            updateUI();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try {

                do
                {
                    // If mjpeg case
                    if (currentState == State.MJPEG)
                    {
                        if (mJpegView != null)
                        {
                            current = mJpegView.getCurrentPosition();
                        }
                    }
                    else if (mVideoView != null)
                    {
                        try
                        {
                            current = mVideoView.getCurrentPosition();
                        }
                        catch (IllegalStateException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // If playing or seeking
                    if ((mVideoView != null && mVideoView.isPlaying()) ||
                            (mJpegView != null && mJpegView.isPlaying()) ||
                            isSeeking)
                    {
                        // Integer percentage; for example 30000 ms of 120000 ms gives 25.
                        int progress = current * 100 / duration;

                        // notify new UI progress every second,
                        // when media time reaches 100%
                        // or while seeking
                        if (((current - previousCurrent) > 1000) || progress >= 100 || isSeeking)
                        {
                            previousCurrent = current;

                            publishProgress(progress);
                            if (isSeeking)
                            {
                                // Throttle updates while seeking
                                Thread.sleep(100);
                            }
                        }
                    }

                } while (mSeekBar.getProgress() <= 100 && !isCancelled() && !endOfVideo);
            }catch (IllegalStateException | InterruptedException e){
                // Stop updating on error or interruption
            }

            Log.d(TAG, "End of Asynctask " + mIndex);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);

            // Runs on the UI thread, so the slider and labels are safe to update here.
            mSeekBar.setProgress(values[0]);
            updateUI();
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            Log.d(TAG, "Asynctask " + mIndex +" cancelled");
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // A normal finish (not a cancellation) returns the UI to its paused look.
            setPlayPauseState(true);

            Log.d(TAG, "onPost Asynctask " + mIndex);
        }

        /**
         * Update UI state
         */
        private void updateUI()
        {
            // set time texts
            if (mCurrentTime != null)
            {
                mCurrentTime.setText(formatTime(current));
            }

            if (mDurationTime != null)
            {
                mDurationTime.setText(formatTime(duration));
            }
        }
    }

    public ImageView getMainImage()
    {
        return mMainImage;
    }

    protected void loadBitmapFromPath()
    {

        int reqWidth = mMainImage.getWidth();
        int reqHeight = mMainImage.getHeight();

        // Decodes only while in IMAGE state, with a measured size, and when the path changed or
        // nothing is shown. The path is recorded even when decoding returns null; the empty
        // drawable then keeps a later call eligible to retry.
        if (((mLoadedVideoPath != mVideoPath) || mMainImage.getDrawable() == null) && reqWidth > 0 && reqHeight > 0 && currentState == State.IMAGE)
        {
            String path = ARMediaPlayerFragment.this.getFullFilePath(mVideoPath);
            // Decodes at a sample size suited to the view's size, then rotates according to the
            // file's EXIF orientation.
            Bitmap bmp = ARBitmapFactory.decodeSampledBitmapFromPath(path, reqWidth, reqHeight);
            if (bmp != null)
            {
                bmp = Exif2Interface.handleOrientation(bmp, path);

                mMainImage.setImageBitmap(bmp);
            }

            mLoadedVideoPath = mVideoPath;
        }
    }

    @Override
    public void onDestroy() {

        // Drops the listener so no fragmentReady reaches the owner after destruction.
        removeFragmentListener();
        super.onDestroy();
    }

    public State getCurrentState()
    {
        return currentState;
    }

    /**
     * Same resolution as used for playback, so callers get the path that was actually opened.
     */
    public String getVideoFullPath()
    {
        return getFullFilePath(mVideoPath);
    }

    public String getMediaPath()
    {
        return mVideoPath;
    }

}
