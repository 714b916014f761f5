package com.renrinix.arsdk.argraphics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * ARFragment base class.
 */
public class ARFragment extends Fragment {


    /** Action the fragment asks for on a disconnection or a take off. */
    public enum ARFRAGMENT_ACTION_ENUM {

        ARFRAGMENT_ACTION_DEFAULT,

        ARFRAGMENT_ACTION_SHOULD_GO_BACK,

        ARFRAGMENT_ACTION_SHOULD_RECONNECT_ON_DISCONNECT,

        ARFRAGMENT_ACTION_SHOULD_STAY_ON_CURRENT_FRAGMENT,
    }

    private static final String TAG = ARFragment.class.getSimpleName();
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate. Both
     * sides must use the same key.
     */
    private static final String MFC_TAG = "MFC_TAG";
    private static final String PARENT_TAG = "PARENT_TAG";
    private static final String HIDE_IN_PORTRAIT = "HIDE_IN_PORTRAIT";
    private static final String HIDDEN = "HIDDEN";
    private static final String CUSTOM_THEME = "CUSTOM_THEME";

    private String mfcTag;
    /**
     * True from onSaveInstanceState until the next onResume. Posted fragment transactions check
     * it, because commit() after the state is saved throws IllegalStateException.
     */
    private boolean isSaved = false;
    private boolean hideInPortrait = false;
    private boolean hidden = false;

    protected ARCustomTheme customTheme = null;

    private String parentTag = null;

    /**
     * Indicates if the fragment has been saved.
     *
     * @return true if the fragment has been saved, false otherwise
     */
    public boolean isSaved() {
        return isSaved;
    }

    /**
     * Sets if the fragment should be hidden in portrait mode.
     *
     * @param hideInPortrait
     *            true to hide the fragment otherwise false
     */
    public void setHideInPortrait(boolean hideInPortrait) {
        this.hideInPortrait = hideInPortrait;
    }

    /**
     * Get if the fragment should be hidden in portrait mode.
     *
     * @return true if the fragment to hide, false otherwise
     */
    public boolean shouldHideInPortrait() {
        return false;
    }

    /**
     * Handles back pressed event.
     *
     * @return true if the back button is handled, false otherwise
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, this + ": onCreate");
        super.onCreate(savedInstanceState);

        // Only present on recreation; on first creation the fields keep their defaults.
        // customTheme comes back null when none was saved.
        if (savedInstanceState != null) {
            mfcTag              = savedInstanceState.getString(MFC_TAG);
            parentTag           = savedInstanceState.getString(PARENT_TAG);
            hideInPortrait      = savedInstanceState.getBoolean(HIDE_IN_PORTRAIT);
            hidden              = savedInstanceState.getBoolean(HIDDEN);
            customTheme         = savedInstanceState.getParcelable(CUSTOM_THEME);
        }
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, this + ": onDestroy");
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs only on recreation, and only for fragments that were given a parent tag.
        if ((savedInstanceState != null) && (parentTag != null)) {
            ARFragment parentFrag;

            // Without an ARActivity no parent can be found, so the fragment is treated as an
            // orphan.
            if (getActivity() instanceof ARActivity) {
                parentFrag = getARActivity().getCenterFragment();
            }
            else {
                parentFrag = null;
            }

            // The parent is matched by MFC tag, ignoring case, against the activity's center
            // fragment.
            boolean isMyParent = ((parentFrag != null) && (parentTag.equalsIgnoreCase(parentFrag.getMfcTag())));
            Log.v(TAG, this + ": looking for parent:" + parentTag + " found=" + parentFrag +
                        ", isMyParent=" + isMyParent);

            if (!isMyParent) {
                // parent don't exist anymore, orphan fragment
                System.gc();
                Log.v(TAG, this + ": i'm orphan, killing myself...");
                // Removal is posted so it runs after onViewCreated returns, not in the middle of
                // the lifecycle callback. commitAllowingStateLoss lets it go through even if state
                // was saved by then.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(ARFragment.this).commitAllowingStateLoss();
                        getActivity().getSupportFragmentManager().executePendingTransactions();
                    }
                });
            }
            else {
                // Uses the visibility stored at save time. The fragment is hidden again only if it
                // was hidden then and is not hidden now.
                boolean hidden = savedInstanceState.getBoolean(HIDDEN);
                Log.v(TAG, this + ": should be hidden:" + hidden);

                if (hidden && !isHidden()) {
                    final ARFragment fragment = parentFrag;
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped when the activity is gone, either fragment is detached, or
                            // state has been saved. The saved-state check is needed because
                            // commit() throws after onSaveInstanceState.
                            if (getActivity() != null && !(isDetached()) && !(fragment.isDetached()) && !isSaved) {
                                fragment.getChildFragmentManager().beginTransaction().hide(ARFragment.this).commit();
                                fragment.getChildFragmentManager().executePendingTransactions();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns null when the host is not an ARActivity, and also when the fragment is detached and
     * getActivity() is null.
     */
    protected ARActivity getARActivity() {
        ARActivity retVal = null;
        Activity activity = getActivity();
        if (activity instanceof ARActivity) {
            retVal = (ARActivity) activity;
        }
        return retVal;
    }
    /**
     * Get the fragment title.
     *
     * @return the fragment class name as a title
     */
    public String getTitle() {
        return this.getClass().getSimpleName();
    }

    /**
     * Get the MFC tag.
     *
     * @return the string tag of the fragment
     */
    public String getMfcTag() {
        return mfcTag;
    }

    /**
     * Set the MFC tag.
     * This tag is used as an unique identifier for the fragment.
     *
     * @param mfcTag
     *            the tag to set
     */
    public void setMfcTag(String mfcTag) {
        this.mfcTag = mfcTag;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Set first so any posted transaction sees it from now until onResume.
        isSaved = true;
        outState.putString(MFC_TAG, mfcTag);
        outState.putString(PARENT_TAG, parentTag);
        outState.putBoolean(HIDE_IN_PORTRAIT, hideInPortrait);
        // store the current visibility
        outState.putBoolean(HIDDEN, isHidden());
        outState.putParcelable(CUSTOM_THEME, customTheme);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        isSaved = false;
    }

    /**
     * Get the parent fragment string tag.
     *
     * @return the string tag of the fragment parent
     */
    public String getParentTag() {
        return parentTag;
    }

    /**
     * Set the parent string tag of the fragment.
     *
     * @param parentTag the string tag to set as a parent
     */
    public void setParentTag(String parentTag) {
        this.parentTag = parentTag;
    }


    /**
     * Get the action which should be executed when a disconnect happens.
     *
     * @param manual indicates if the disconnection is manual
     *
     * @return the FRAGMENT Action Enum
     */
    public ARFRAGMENT_ACTION_ENUM executeActionOnDisconnect(boolean manual) {
        return ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_DEFAULT;
    }

    /**
     * Get the action which should be executed when the device is taking off.
     *
     * @return the FRAGMENT Action Enum
     */
    public ARFRAGMENT_ACTION_ENUM executeActionOnTakingOff() {
        return ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_DEFAULT;
    }

    /**
     * Handle the KeyEvent.
     *
     * @param event the KeyEvent to handle
     *
     * @return true if the event is handled, false otherwise
     */
    public boolean dispatchKeyEvent(KeyEvent event) { return false; }

    /**
     * Handle the MotionEvent.
     *
     * @param event the MotionEvent to handle
     *
     * @return true if the event is handled, false otherwise
     */
    public boolean dispatchGenericMotionEvent(MotionEvent event) { return false; }

    /**
     * Handles the activity onPause event.
     *
     * @return true if all actions after onPause event is under fragment control, false otherwise
     */
    public boolean onARPause() {
        return false;
    }

    /**
     * Return true or false to indicate if the fragment will care about the device being connected.
     *
     * @return true or false to indicate if the fragment will care about the device being connected.
     */
    public boolean returnWelcomeOnDeviceConnectionChanged(int productId) {
        return true;
    }

    /**
     * Set the custom theme for this fragment
     * @param customTheme   Custom theme
     */
    public void setCustomTheme(ARCustomTheme customTheme) {
        this.customTheme = customTheme;
    }

    /**
     * Called when the device controller is started.
     */
    public void onDeviceControllerStarted() {
    }

    /**
     * Called when a SkyController Device Controller is connected.
     */
    public void onSkyControllerDeviceControllerConnected() {
    }

    /**
     * Called when a Drone Device Controller is connected.
     */
    public void onDeviceControllerConnected() {
    }

    /**
     * Asks if the Fragment should be replaced if an instance fo this fragment class exists.
     * If this method returns true: this fragment replaces the current one.
     * If this method returns false: the current fragment restarts.
     *
     * @param newFragment
     *            The fragment to set as a center fragment
     *
     * @return true to replace old fragment by the new one otherwise false
     */
    public boolean shouldBeReplaced(@NonNull ARFragment newFragment) {
        return true;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A nested fragment hands the request to its outermost ancestor, so that ancestor, not
        // this fragment, receives onActivityResult.
        if (getParentFragment() == null) {
            super.startActivityForResult(intent, requestCode);
        }
        else {
            // find the top parent fragment
            Fragment topParentFrag = this;
            while (topParentFrag.getParentFragment() != null)
            {
                topParentFrag = topParentFrag.getParentFragment();
            }
            topParentFrag.startActivityForResult(intent, requestCode);
        }
    }
}
