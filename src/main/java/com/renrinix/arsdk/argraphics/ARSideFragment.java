/*
 * Side-drawer fragment; the activity consults its canBeOpened answer.
 */
package com.renrinix.arsdk.argraphics;

/**
 * Fragment shown in the side drawer of an {@link ARActivity}. The activity keeps the drawer
 * closed while {@link #canBeOpened()} is false.
 */
public class ARSideFragment extends ARFragment {

    /**
     * @return true when the drawer holding this fragment may be opened
     */
    public boolean canBeOpened() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On resume the activity re-reads this fragment's status; nothing happens when no
        // ARActivity is returned.
        ARActivity activity = getARActivity();
        if (activity != null) {
            activity.updateFragmentStatus();
        }
    }
}
