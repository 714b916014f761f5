/*
 * Hosts a center fragment and an optional left drawer fragment, and routes the action bar home
 * button and the back key between them. Both fragments are placed by replace transactions that go
 * through one commit helper, which switches to a state-loss commit once the fragment manager has
 * saved its state. Every drawer method looks up the drawer layout again on each call and does
 * nothing when the content view has none, so a subclass layout without a drawer is tolerated. The
 * homeButtonEnabled flag is shared state: setHomeButtonEnabled writes it, and updateFragmentStatus
 * and onOptionsItemSelected read it to decide whether the drawer may open.
 */
package com.renrinix.arsdk.argraphics;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Activity made of a center fragment and a side fragment shown in a drawer that slides from the
 * left (layout aractivity_layout). The action bar home button opens and closes the drawer.
 * <p>Back goes, in this order, to: an open drawer (closed), the center fragment
 * ({@link ARFragment#onBackPressed()}), {@link #onARBackPressed()}, the fragment back stack
 * (then {@link #didGoBackToFragment(ARFragment)}), and last the default behavior.</p>
 * <p>A subclass may replace the content view; the drawer methods then do nothing.</p>
 */
public class ARActivity extends FragmentActivity {

    private static final String TAG = ARActivity.class.getSimpleName();

    private static final String LEFT_FRAGMENT_TAG = "ARActivityLeftFragment";

    /**
     * Starts true; onPostCreate applies its current value again once the content view exists, so a
     * value set earlier, while the layout was still changing, still reaches the action bar and
     * drawer.
     */
    private boolean homeButtonEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aractivity_layout);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        // The drawer indicator icon is set only when both the action bar and a drawer layout
        // exist; without a drawer the home button keeps its default look.
        if (actionBar != null && getDrawerLayout() != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
        }
        // Applied here rather than in onCreate, so a subclass that replaced the content view in
        // its own onCreate already has its layout in place when the drawer is looked up.
        setHomeButtonEnabled(homeButtonEnabled);
    }

    private DrawerLayout getDrawerLayout() {
        View view = findViewById(R.id.aractivity_drawer_layout);
        // Returns null both when the id is absent and when a subclass layout gives that id to
        // another view type; every caller treats null as no drawer.
        return (view instanceof DrawerLayout) ? (DrawerLayout) view : null;
    }

    /**
     * The fragment shown in the content frame, or null when there is none.
     */
    public ARFragment getCenterFragment() {
        ARFragment center = null;
        // The content frame is checked first, so a layout without it yields null instead of a
        // lookup against a container that is not there.
        if (findViewById(R.id.aractivity_content_frame) != null) {
            android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.aractivity_content_frame);
            if (fragment instanceof ARFragment) {
                center = (ARFragment) fragment;
            }
        }
        return center;
    }

    /**
     * Shows the fragment in the content frame. The current center fragment is asked first
     * ({@link ARFragment#shouldBeReplaced(ARFragment)}); when it says no, it stays instead.
     */
    public void setCenterFragment(ARFragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        ARFragment current = getCenterFragment();
        FragmentTransaction transaction = manager.beginTransaction();
        // A current fragment that refuses keeps its place and the call returns without committing;
        // with no current fragment the new one is always put in.
        if (current != null && !current.shouldBeReplaced(fragment)) {
            return;
        }
        // The fragment's getMfcTag value becomes the fragment manager tag, so it can later be
        // found with findFragmentByTag.
        transaction.replace(R.id.aractivity_content_frame, fragment, fragment.getMfcTag());
        commit(transaction);
    }

    public ARSideFragment getLeftFragment() {
        // Found by tag rather than by container id, so this returns null before setLeftFragment
        // has run or when another type sits under that tag.
        android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag(LEFT_FRAGMENT_TAG);
        return (fragment instanceof ARSideFragment) ? (ARSideFragment) fragment : null;
    }

    /**
     * Shows the fragment in the left drawer.
     */
    public void setLeftFragment(ARSideFragment fragment) {
        // Without the drawer container there is nowhere to put the fragment, so the call only logs
        // and returns.
        if (findViewById(R.id.aractivity_left_drawer) == null) {
            Log.e(TAG, "setLeftFragment: this activity has no drawer");
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.aractivity_left_drawer, fragment, LEFT_FRAGMENT_TAG);
        commit(transaction);
    }

    private void commit(FragmentTransaction transaction) {
        // Both fragment setters go through here, so a change made after onSaveInstanceState does
        // not throw the IllegalStateException that a plain commit raises then.
        if (getSupportFragmentManager().isStateSaved()) {
            // The change would be lost with the saved state anyway; it is still shown now.
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    public boolean isLeftOpened() {
        DrawerLayout drawer = getDrawerLayout();
        // False when there is no drawer, which lets onBackPressed move on to the next handler.
        return drawer != null && drawer.isDrawerOpen(GravityCompat.START);
    }

    public void openLeftDrawer() {
        DrawerLayout drawer = getDrawerLayout();
        if (drawer != null) {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    public void closeDrawers() {
        DrawerLayout drawer = getDrawerLayout();
        if (drawer != null) {
            drawer.closeDrawers();
        }
    }

    /**
     * Lets or keeps the drawer content from taking the keyboard focus.
     */
    public void setDrawerFocusable(boolean focusable) {
        View left = findViewById(R.id.aractivity_left_drawer);
        // Only a ViewGroup container is changed; FOCUS_BLOCK_DESCENDANTS keeps keyboard or D-pad
        // focus from reaching views inside the drawer.
        if (left instanceof ViewGroup) {
            ((ViewGroup) left).setDescendantFocusability(focusable ? ViewGroup.FOCUS_AFTER_DESCENDANTS
                    : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            left.setFocusable(focusable);
        }
    }

    /**
     * Enables or disables the action bar home button; while it is disabled the drawer stays
     * closed.
     */
    public void setHomeButtonEnabled(boolean enabled) {
        homeButtonEnabled = enabled;
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The home button shows only when enabled and a drawer exists; for example, enabled
            // true with a layout lacking the drawer still hides it.
            boolean withDrawer = enabled && getDrawerLayout() != null;
            actionBar.setHomeButtonEnabled(withDrawer);
            actionBar.setDisplayHomeAsUpEnabled(withDrawer);
        }
        // Called even without an action bar, so the drawer lock always follows the new flag.
        updateFragmentStatus();
    }

    /**
     * Locks the drawer closed when the home button is disabled or when the side fragment says it
     * cannot be opened, unlocks it otherwise.
     */
    public void updateFragmentStatus() {
        DrawerLayout drawer = getDrawerLayout();
        if (drawer != null) {
            ARSideFragment left = getLeftFragment();
            // All three must hold; a missing side fragment counts as cannot open.
            boolean canOpen = homeButtonEnabled && left != null && left.canBeOpened();
            if (!canOpen) {
                drawer.closeDrawer(GravityCompat.START);
            }
            drawer.setDrawerLockMode(canOpen ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                    GravityCompat.START);
        }
    }

    /**
     * Asks for an orientation. Asking for landscape keeps a reverse landscape already asked for
     * (some devices are turned the other way round).
     */
    public void setARRequestedOrientation(int orientation) {
        int current = getRequestedOrientation();
        // Example: current REVERSE_LANDSCAPE with LANDSCAPE asked gives keepReverse true, so
        // nothing changes; current PORTRAIT with LANDSCAPE asked sets LANDSCAPE.
        boolean keepReverse = orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                && current == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        if (current != orientation && !keepReverse) {
            setRequestedOrientation(orientation);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        DrawerLayout drawer = getDrawerLayout();
        // Home is consumed only with a drawer and the flag set; any other item, or home without
        // them, goes to the superclass.
        if (item.getItemId() == android.R.id.home && drawer != null && homeButtonEnabled) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else if (drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                drawer.openDrawer(GravityCompat.START);
            }
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        ARFragment center = getCenterFragment();
        FragmentManager manager = getSupportFragmentManager();
        // Each branch ends the chain, so a handler further down runs only when all earlier ones
        // declined.
        if (isLeftOpened()) {
            closeDrawers();
        } else if (center != null && center.onBackPressed()) {
            Log.v(TAG, "back handled by " + center);
        } else if (onARBackPressed()) {
            Log.v(TAG, "back handled by the activity");
        } else if (manager.getBackStackEntryCount() > 0 && !manager.isStateSaved()) {
            // The pop is immediate, so the center fragment read next is the one just restored.
            manager.popBackStackImmediate();
            ARFragment fragment = getCenterFragment();
            if (fragment != null) {
                didGoBackToFragment(fragment);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called on back when neither the drawer nor the center fragment used it.
     *
     * @return true if the back event is handled
     */
    public boolean onARBackPressed() {
        // Declining by default lets back continue to the fragment back stack; subclasses override
        // to take it.
        return false;
    }

    /**
     * Called after back has popped the fragment back stack, with the fragment now shown.
     */
    protected void didGoBackToFragment(ARFragment fragment) {
    }
}
