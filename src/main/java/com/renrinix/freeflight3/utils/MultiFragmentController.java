/*
 * Keeps an ordered map of tag to fragment that mirrors the child fragment manager's fragments in
 * one FrameLayout, where insertion order is stacking order. Inserts are queued in pendingTags and
 * added in one transaction once a host exists (from onCreate on), so they may come before
 * attachment. Hidden state lives in hiddenTags. Both the tags and the hidden set are saved with
 * the instance state. After recreation each tag maps to null until getFragmentWithTag finds its
 * fragment in the child manager. Back, key and motion events go to visible fragments from the top
 * and stop at the first that handles them; connection and pause notices go to every fragment.
 */
package com.renrinix.freeflight3.utils;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renrinix.arsdk.argraphics.ARActivity;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.freeflight3.R;
import com.renrinix.freeflight3.menusmanager.ARMenusManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A screen made of fragments stacked in one frame, each known by a tag: the ones inserted later lie
 * on top. Fragments can be inserted before the controller is attached (they are added once it is)
 * and are found by tag at once. Back presses, key and motion events go to the visible fragments,
 * the top one first, until one takes them.
 */
public class MultiFragmentController extends ARFragment {

    private static final String SAVED_TAGS_KEY = "MultiFragmentController.tags";
    private static final String SAVED_HIDDEN_KEY = "MultiFragmentController.hidden";

    /** Fragments by tag, in insertion order; a value is null for a restored fragment not yet looked up. */
    private final LinkedHashMap<String, ARFragment> fragments = new LinkedHashMap<>();
    /** Tags of the fragments inserted while no fragment manager could take them. */
    private final List<String> pendingTags = new ArrayList<>();
    /**
     * Also holds tags of fragments still pending, so commitPendingFragments hides them as it adds
     * them.
     */
    private final Set<String> hiddenTags = new HashSet<>();
    /**
     * Counter for generated tags. It is not saved, so it restarts at 0 after recreation; that is
     * why insertFragment loops until it finds a free tag.
     */
    private int tagCounter;
    /**
     * Read only in onResume, so a change takes effect at the next resume.
     */
    private boolean forceLandscape;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            ArrayList<String> tags = savedInstanceState.getStringArrayList(SAVED_TAGS_KEY);
            ArrayList<String> hidden = savedInstanceState.getStringArrayList(SAVED_HIDDEN_KEY);
            if (tags != null) {
                for (String tag : tags) {
                    // the fragment manager restored this one: a fragment inserted again under
                    // the same tag since (e.g. by a constructor) gives way to it
                    pendingTags.remove(tag);
                    // A null value marks a fragment that the child manager holds;
                    // getFragmentWithTag fills it in on first lookup.
                    fragments.put(tag, null);
                }
            }
            if (hidden != null) {
                hiddenTags.addAll(hidden);
            }
        }
        // Adds the fragments inserted before a host existed, for example from a constructor, now
        // that a transaction can begin.
        commitPendingFragments();
        // subclasses look their fragments up by tag as soon as their view is created
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // Every child is added to this fixed container id, and the fragment manager uses the same
        // id to put restored fragments back into the view.
        frame.setId(R.id.mfc_container);
        return frame;
    }

    @Override
    public void onResume() {
        super.onResume();
        ARActivity activity = getARActivity();
        // getARActivity may be null while detached, in which case no orientation is requested.
        if (forceLandscape && (activity != null)) {
            activity.setARRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key set is in insertion order, so restoring puts the tags back in the same stacking
        // order.
        outState.putStringArrayList(SAVED_TAGS_KEY, new ArrayList<>(fragments.keySet()));
        outState.putStringArrayList(SAVED_HIDDEN_KEY, new ArrayList<>(hiddenTags));
    }

    /**
     * Keeps the screen in landscape while this controller is shown.
     */
    public void setForceLandscape(boolean forceLandscape) {
        this.forceLandscape = forceLandscape;
    }

    /**
     * Puts the fragment on top under a new tag made from its class name.
     *
     * @return the tag
     */
    public String insertFragment(ARFragment fragment) {
        String tag;
        do {
            // For a fragment class X this gives X_1, X_2 and so on. If a generated tag is already
            // in use, the counter keeps going until one is free.
            tag = fragment.getClass().getSimpleName() + "_" + (++tagCounter);
        } while (fragments.containsKey(tag));
        return insertFragment(fragment, tag);
    }

    /**
     * Puts the fragment on top under the tag, in place of a fragment that had it.
     *
     * @return the tag
     */
    public String insertFragment(ARFragment fragment, String tag) {
        // A null fragment inserts nothing, and the method returns null instead of a tag.
        if (fragment == null) {
            return null;
        }
        // The old fragment is removed first so that the put below appends the tag at the end,
        // putting the new fragment on top. LinkedHashMap would keep an existing key's old
        // position.
        if (fragments.containsKey(tag)) {
            removeFragmentWithTag(tag);
        }
        fragment.setMfcTag(tag);
        fragment.setParentTag(getMfcTag());
        fragments.put(tag, fragment);
        // Queued even when attached. commitPendingFragments adds it at once if a transaction can
        // begin; otherwise it waits for onCreate.
        pendingTags.add(tag);
        commitPendingFragments();
        return tag;
    }

    public void removeFragmentWithTag(String tag) {
        ARFragment fragment = getFragmentWithTag(tag);
        fragments.remove(tag);
        hiddenTags.remove(tag);
        // A fragment still pending was never added to the manager, so dropping it from the queue
        // is enough. Otherwise a remove transaction is committed, but only when a host exists.
        if (!pendingTags.remove(tag) && (fragment != null)) {
            FragmentTransaction transaction = beginTransaction();
            if (transaction != null) {
                // commitAllowingStateLoss does not throw when the state has already been saved,
                // which plain commit does.
                transaction.remove(fragment).commitAllowingStateLoss();
            }
        }
    }

    public void hideFragmentWithTag(String tag) {
        setFragmentHidden(tag, true);
    }

    public void showFragmentWithTag(String tag) {
        setFragmentHidden(tag, false);
    }

    public void showAllFragments() {
        for (String tag : new ArrayList<>(fragments.keySet())) {
            setFragmentHidden(tag, false);
        }
    }

    /**
     * Shows every fragment but the one of the tag, which is hidden.
     */
    public void showAllFragmentsExcept(String tag) {
        for (String otherTag : new ArrayList<>(fragments.keySet())) {
            // Example: with tags A, B and C and tag B, A and C are shown and B is hidden. A tag
            // that is not in the map hides nothing and shows every fragment.
            setFragmentHidden(otherTag, otherTag.equals(tag));
        }
    }

    public boolean containsFragmentWithTag(String tag) {
        // Also true for a restored tag whose fragment has not been looked up yet.
        return fragments.containsKey(tag);
    }

    /**
     * @return the fragment of the tag, or null when none has it
     */
    public ARFragment getFragmentWithTag(String tag) {
        ARFragment fragment = fragments.get(tag);
        // The child manager is asked only when the tag is known, its value is null and a host
        // exists. Without a host, getChildFragmentManager cannot be used.
        if ((fragment == null) && fragments.containsKey(tag) && (getHost() != null)) {
            // restored by the fragment manager after a recreation
            Fragment restored = getChildFragmentManager().findFragmentByTag(tag);
            if (restored instanceof ARFragment) {
                fragment = (ARFragment) restored;
                // Caches the result so later calls skip the manager. A tag the manager does not
                // know stays null and is skipped by the dispatch loops.
                fragments.put(tag, fragment);
            }
        }
        return fragment;
    }

    /**
     * @return the lowest fragment of the class (or a subclass), or null when there is none
     */
    public <T extends ARFragment> T getFragmentOfClass(Class<T> fragmentClass) {
        // getFragments goes from the bottom up, so the earliest inserted match wins.
        for (ARFragment fragment : getFragments()) {
            if (fragmentClass.isInstance(fragment)) {
                return fragmentClass.cast(fragment);
            }
        }
        return null;
    }

    /**
     * Lets the controller open a page of the menu itself.
     *
     * @return true when it did; by default it does not
     */
    public boolean openElement(ARMenusManager.ARMenuPage page) {
        // Subclasses override this to open a menu page themselves.
        return false;
    }

    public void dispatchDeviceControllerConnected() {
        for (ARFragment fragment : getFragments()) {
            fragment.onDeviceControllerConnected();
        }
    }

    public void dispatchSkyControllerDeviceControllerConnected() {
        for (ARFragment fragment : getFragments()) {
            fragment.onSkyControllerDeviceControllerConnected();
        }
    }

    public void dispatchExecuteActionOnDisconnect(boolean manual) {
        for (ARFragment fragment : getFragments()) {
            fragment.executeActionOnDisconnect(manual);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Top first, so the topmost visible fragment gets the first chance to consume the back
        // press.
        for (ARFragment fragment : getVisibleFragmentsFromTop()) {
            if (fragment.onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        for (ARFragment fragment : getVisibleFragmentsFromTop()) {
            if (fragment.dispatchKeyEvent(event)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        for (ARFragment fragment : getVisibleFragmentsFromTop()) {
            if (fragment.dispatchGenericMotionEvent(event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every fragment hears of the pause.
     */
    @Override
    public boolean onARPause() {
        boolean handled = false;
        for (ARFragment fragment : getFragments()) {
            // Uses a non-short-circuit OR so every fragment still gets the pause after one has
            // handled it.
            handled |= fragment.onARPause();
        }
        return handled;
    }

    /**
     * @return the fragments from the bottom up
     */
    private List<ARFragment> getFragments() {
        List<ARFragment> list = new ArrayList<>();
        for (String tag : new ArrayList<>(fragments.keySet())) {
            ARFragment fragment = getFragmentWithTag(tag);
            if (fragment != null) {
                list.add(fragment);
            }
        }
        return list;
    }

    private List<ARFragment> getVisibleFragmentsFromTop() {
        List<ARFragment> list = new ArrayList<>();
        // Walks from the bottom up and prepends each fragment, so the list comes out top first.
        // Hidden and unresolved fragments are left out.
        for (Map.Entry<String, ARFragment> entry : new ArrayList<>(fragments.entrySet())) {
            ARFragment fragment = getFragmentWithTag(entry.getKey());
            if ((fragment != null) && !hiddenTags.contains(entry.getKey())) {
                list.add(0, fragment);
            }
        }
        return list;
    }

    private void setFragmentHidden(String tag, boolean hidden) {
        // An unknown tag, or a call that would not change the state, does nothing.
        if (fragments.containsKey(tag) && (hiddenTags.contains(tag) != hidden)) {
            if (hidden) {
                hiddenTags.add(tag);
            } else {
                hiddenTags.remove(tag);
            }
            ARFragment fragment = getFragmentWithTag(tag);
            // A pending fragment gets no transaction here; commitPendingFragments applies its
            // hidden state when it adds it. A fragment removed with no host stays recorded in
            // hiddenTags only.
            FragmentTransaction transaction = pendingTags.contains(tag) ? null : beginTransaction();
            if ((fragment != null) && (transaction != null)) {
                (hidden ? transaction.hide(fragment) : transaction.show(fragment)).commitAllowingStateLoss();
            }
        }
    }

    /**
     * @return a transaction of the child fragment manager, or null before the controller is attached
     */
    private FragmentTransaction beginTransaction() {
        if (getHost() == null) {
            return null;
        }
        FragmentManager manager = getChildFragmentManager();
        // Once the child manager is destroyed, no transaction is returned, so callers skip the
        // commit.
        return manager.isDestroyed() ? null : manager.beginTransaction();
    }

    private void commitPendingFragments() {
        // Nothing happens when the queue is empty or there is no host yet. In the second case the
        // tags stay queued for the next call.
        FragmentTransaction transaction = pendingTags.isEmpty() ? null : beginTransaction();
        if (transaction != null) {
            for (String tag : pendingTags) {
                ARFragment fragment = fragments.get(tag);
                // Pending tags always map to the fragment insertFragment stored, never to a
                // restored null. Adding them in queue order stacks later inserts above earlier
                // ones.
                transaction.add(R.id.mfc_container, fragment, tag);
                if (hiddenTags.contains(tag)) {
                    transaction.hide(fragment);
                }
            }
            // The commit itself runs later on the main thread. That is why onCreate executes the
            // pending transactions right after this call.
            pendingTags.clear();
            transaction.commitAllowingStateLoss();
        }
    }
}
