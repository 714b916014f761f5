/*
 * Shows a looping demo video packaged with the app in a VideoView, with a MediaController that
 * appears when the video is tapped. The playback position is saved in onSaveInstanceState and read
 * back in onCreateView, and onStart seeks to it and starts playing. The action bar is hidden while
 * the fragment is resumed and shown again on pause. The back, L2 and R1 keys all go back to the
 * default welcome screen by removing this fragment, and the fragment stays displayed when the
 * device disconnects.
 */
package com.renrinix.freeflight3.ARInformationsVideoDemo;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.freeflight3.informations.R;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

public class ARInformationsVideoDemo extends ARFragment {

    private static final String TAG = "ARInformationsVideoDemo";

    /**
     * Bundle key for the playback position in milliseconds, written in onSaveInstanceState and
     * read in onCreateView.
     */
    private static final String CURRENT_POSITION_KEY = "current_position";
    private static final String IS_PLAYING_KEY = "current_state";
    private VideoView mVideoView;
    private MediaController mMediaController;

    /**
     * Position to resume from; it is 0 on a fresh start, and onStart only seeks when the value is
     * above 0.
     */
    private int mPreviousPosition = 0;

    private static final String ANDROID_RESOURCE_URI_SHEME = "android.resource://";
    private static final String ANDROID_URI_SEPARATOR = "/";
    private static final String VIDEO_RESOURCE_NAME = "video_demo";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.arinformation_videodemo, container, false);
        mMediaController = new MediaController(getActivity());
        mVideoView = (VideoView) rootLayout.findViewById(R.id.videoView);

        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the video brings up the playback controls.
                mMediaController.show();
            }
        });

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is set once the media is prepared, so the demo starts over when it
                // reaches the end.
                mp.setLooping(true);
            }
        });
        mVideoView.setMediaController(mMediaController);

        // Looks up the raw resource id by name at runtime instead of through a generated R
        // constant.
        int videoResID = getResources().getIdentifier(VIDEO_RESOURCE_NAME, "raw", ARApplication.getAppContext().getPackageName());
        Uri uri = Uri.parse(ANDROID_RESOURCE_URI_SHEME + ARApplication.getApp().getPackageName() + ANDROID_URI_SEPARATOR + videoResID);
        mVideoView.setVideoURI(uri);

        // A saved state exists only when the fragment is being recreated, for example after a
        // rotation.
        if(savedInstanceState != null)
        {
            mPreviousPosition = savedInstanceState.getInt(CURRENT_POSITION_KEY, 0);
        }

        return rootLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Seeks only when a position was restored, so a fresh start plays from the beginning.
        if(mPreviousPosition>0)
        {
            mVideoView.seekTo(mPreviousPosition);
        }
        // Avoids restarting playback if the video is already running.
        if(!mVideoView.isPlaying())
        {
            mVideoView.start();
        }
    }

    @Override
    public void onResume() {
        // Hides the action bar so the video can use the whole screen; a missing activity or action
        // bar is skipped.
        if(getARActivity()!=null && getARActivity().getActionBar()!=null) {
            getARActivity().getActionBar().hide();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Shows the action bar again, undoing the hide in onResume.
        if(getARActivity()!=null && getARActivity().getActionBar()!=null) {
            getARActivity().getActionBar().show();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Stops playback and releases the player before the view that hosts it is destroyed.
        mVideoView.stopPlayback();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The view can be null if state is saved before onCreateView has run.
        if(mVideoView!=null)
        {
            // The position is also cached in the field so that a later onStart in this same
            // instance resumes from it.
            mPreviousPosition = mVideoView.getCurrentPosition();
            outState.putInt(CURRENT_POSITION_KEY, mPreviousPosition);
        }


    }

    @Override
    public boolean onBackPressed() {

        // Reports the key as handled whenever an activity is attached, even if the fragment could
        // not be removed.
        boolean ret = true;

        if (getActivity() != null)
        {
            FragmentTransaction ft = null;

            // The host is cast to MainARActivity to show the default welcome screen before this
            // fragment is removed.
            if (getARActivity() != null)
            {
                ((MainARActivity)getARActivity()).displayDefaultWelcome();
                ft = getARActivity().getSupportFragmentManager().beginTransaction();
            }

            if (ft != null)
            {
                ft.remove(this).commit();
                // Runs the removal right away rather than leaving it queued on the main thread.
                getARActivity().getSupportFragmentManager().executePendingTransactions();
            }
            else
            {
                Log.w(TAG, "Can't remove fragment, because it's null getARActivity()");
            }

        } else {
            // With no activity attached, the base class decides how back is handled.
            ret = super.onBackPressed();
        }

        return ret;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean result = false;

        switch (event.getKeyCode())
        {
            // Back and L2 both go back and consume the event, so the parent never sees it.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_L2:
                onBackPressed();
                result = true;
                break;

            case KeyEvent.KEYCODE_BUTTON_R1:
                // go back but still let the parent handle the event
                onBackPressed();
                // Returning false here lets the event reach super.dispatchKeyEvent after going
                // back.
                result = false;
                break;

            default:
                break;
        }

        if(result)
        {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public ARFRAGMENT_ACTION_ENUM executeActionOnDisconnect(boolean manualDisconnection) {
        // The fragment stays on screen after a disconnection, whether or not it was manual.
        return ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_SHOULD_STAY_ON_CURRENT_FRAGMENT;
    }
}
