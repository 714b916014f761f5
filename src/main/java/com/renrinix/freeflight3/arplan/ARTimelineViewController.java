/*
 * Abstract controller for timeline fragments. It keeps the user on the current fragment when the
 * drone disconnects or takes off, and leaves to subclasses the list placeholder, drop, remove and
 * click handling and the yes/no drag checks. Each callback gets the calling fragment and a list
 * id, so one controller can tell several fragments and lists apart.
 */
package com.renrinix.freeflight3.arplan;

import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.arplan.ARTimelineCell;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.utils.MultiFragmentController;

public abstract class ARTimelineViewController extends MultiFragmentController {

    /**
     * Returns the stay action whether or not the disconnection was manual.
     */
    @Override
    public ARFragment.ARFRAGMENT_ACTION_ENUM executeActionOnDisconnect(boolean manualDisconnection) {
        return ARFragment.ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_SHOULD_STAY_ON_CURRENT_FRAGMENT;
    }

    /**
     * Taking off also leaves the current fragment on screen.
     */
    @Override
    public ARFragment.ARFRAGMENT_ACTION_ENUM executeActionOnTakingOff() {
        return ARFragment.ARFRAGMENT_ACTION_ENUM.ARFRAGMENT_ACTION_SHOULD_STAY_ON_CURRENT_FRAGMENT;
    }

    public abstract int getPlaceholderListId(ARTimelineFragment artimelineFragment);

    /**
     * The boolean results of this and the other askFor methods are the subclass's answer to the
     * fragment's question.
     */
    public abstract boolean askForShowPlaceholder(ARTimelineFragment artimelineFragment, int listId, int dragViewPosition);

    public abstract void onItemDrop(ARTimelineFragment artimelineFragment, int listId, int position);

    public abstract void onItemRemoved(ARTimelineFragment artimelineFragment, int listId, int position);

    public abstract void onListItemClick(ARTimelineFragment artimelineFragment, int listId, int position, ARTimelineCell cell);

    public abstract boolean askForDragExit(ARTimelineFragment artimelineFragment, int listId, ARTimelineAction draggedAction, ARTimelineAction replacedAction);

    public abstract boolean askForDragDrop(ARTimelineFragment artimelineFragment, int listId, ARTimelineAction draggedAction, ARTimelineAction replacedAction);

    public abstract boolean askForDragPreview(ARTimelineFragment artimelineFragment, int listId, ARTimelineAction action);

}
