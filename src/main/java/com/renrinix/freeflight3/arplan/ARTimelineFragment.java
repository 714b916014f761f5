/*
 * Hosts a set of timeline lists in one inflated layout: one command list that acts as a palette,
 * plus target lists that receive copies of its actions. The lists are kept in step by index: views
 * in layoutElementsList, their data in listviewDatas, their adapters in adaptersList and their
 * drop controllers in dropInsertionControllersList. A press held on a command cell starts a system
 * drag of that command. The cell drag listener, the placeholder listener and the insertion
 * controllers then ask the ARTimelineViewController parent for permission at each step before they
 * change data, and they report drops and removals back to it. The layout id, element ids, data,
 * adapters and indices must be set before onCreateView, which inflates the layout and calls init
 * to wire everything.
 */
package com.renrinix.freeflight3.arplan;

import android.content.ClipData;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TableLayout;

import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.arplan.ARTimelineCell;
import com.renrinix.arsdk.arplan.HorizontalListView;
import com.renrinix.arsdk.arplan.dragsortlistview.DragSortListView;
import com.renrinix.arsdk.arplan.dragsortlistview.ListViewDropInsertionController;
import com.renrinix.freeflight3.arplan.actionparameters.ARTimelineActionParameter;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineBaseAdapter;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineCollectionData;
import com.renrinix.freeflight3.arutils.R;
import com.renrinix.freeflight3.graphics.SimpleOnDialogCancelListener;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the item-click, drag and drag-sort callbacks itself, so initList can pass this one
 * object as the listener for every list view it wires.
 */
public class ARTimelineFragment extends ARFragment
        implements AdapterView.OnItemClickListener,
        View.OnDragListener,
        DragSortListView.DropListener,
        DragSortListView.DragListener,
        DragSortListView.RemoveListener,
        DragSortListView.DragSortListener {

    /**
     * Log tag, used when the activity's center fragment is not an ARTimelineViewController.
     */
    private static final String TAG = ARTimelineFragment.class.getSimpleName();

    /**
     * Created in initListeners and attached by initList to each DragSortListView; on ACTION_DOWN
     * it records which list was touched, so that later drop and remove callbacks act on that list.
     */
    protected DragSortListView.TouchListener dragSortElementTouchListener;

    /**
     * Bundle keys written by onSaveInstanceState and read back at the top of onCreateView.
     */
    public static final String ARTIMELINE_VIEWCONTROLLER_LAYOUT_ID_KEY = "ARTIMELINEVIEWCONTROLLER_LAYOUT_ID_KEY";

    public static final String ARTIMELINE_VIEWCONTROLLER_LAYOUT_ELEMENTS_LIST_ID_KEY = "ARTIMELINE_VIEWCONTROLLER_LAYOUT_ELEMENTS_LIST_ID_KEY";

    public static final String ARTIMELINE_VIEWCONTROLLER_ACTION_LIST_KEY = "ARTIMELINE_VIEWCONTROLLER_LAYOUT_ELEMENTS_LIST_KEY";

    public static final String ARTIMELINE_VIEWCONTROLLER_ADAPTERS_KEY = "ARTIMELINE_VIEWCONTROLLER_ADAPTERS_KEY";

    public static final String ARTIMELINE_VIEWCONTROLLER_LISTVIEW_DATAS_KEY = "ARTIMELINE_VIEWCONTROLLER_LISTVIEW_DATAS_KEY";

    public static final String ARTIMELINE_VIEWCONTROLLER_ACTION_LISTVIEW_ID_KEY = "ARTIMELINE_VIEWCONTROLLER_ACTION_LISTVIEW_ID_KEY";

    public static final String ARTIMELINE_VIEWCONTROLLER_PLACEHOLDER_LABEL_ID_KEY = "ARTIMELINE_VIEWCONTROLLER_PLACEHOLDER_LABEL_ID_KEY";

    public static final String ARTIMELINE_VIEWCONTROLLER_CURRENT_HOVERED_LAYOUT_KEY = "ARTIMELINE_VIEWCONTROLLER_CURRENT_HOVERED_LAYOUT_KEY";

    public static final String ARTIMELINE_VIEWCONTROLLER_PLACEHOLDER_VIEW_ID_KEY = "ARTIMELINE_VIEWCONTROLLER_PLACEHOLDER_VIEW_ID_KEY";

    /**
     * Milliseconds a press must last on a command cell before the drag is started by the delayed
     * runnable.
     */
    private final int DRAG_PRESS_TIME = 250;

    /**
     * Alpha passed to ApplicationTheme.applyAlphaOnColor when the placeholder list view is tinted
     * with the dragged command's highlight color.
     */
    private final int VIEW_PLACEHOLDER_ALPHA = 150;

    /**
     * Created with no looper argument, so it runs on the thread that built the fragment. It holds
     * the pending drag-start runnable; touch up or cancel and onDestroy clear all of its
     * callbacks.
     */
    private Handler handler = new Handler();

    /**
     * Index of the palette list. Its items are dragged as clones, it gets the cell touch listener,
     * and initList never gives it drop or remove handling.
     */
    private int commandListIndex;

    /**
     * Only consulted for a HorizontalListView, where that list, like the command list, gets no
     * drag wiring.
     */
    private int actionListIndex;

    /**
     * Layout resource inflated in onCreateView; it comes from setLayoutId or from the saved
     * bundle.
     */
    private int layoutId;

    /**
     * View id of the list used as the insertion placeholder; values of 0 or less mean there is
     * none.
     */
    private int placeholderListViewResId;

    /**
     * Arbiter of every drag step (askForDragPreview, askForDragExit, askForDragDrop,
     * askForShowPlaceholder) and receiver of drop, remove and click events. init overwrites it
     * from the activity's center fragment when that fragment has the right type.
     */
    private ARTimelineViewController parent;

    /**
     * Views found from layoutElementListIds. Ids of 0 or less are skipped, which shifts later
     * views down one index against the id list. Indices here must line up with listviewDatas and
     * adaptersList.
     */
    private ArrayList<ViewGroup> layoutElementsList = new ArrayList<>();

    /**
     * Resource ids of the list views, in the order that defines each list's index.
     */
    private ArrayList<Integer> layoutElementListIds = new ArrayList<>();

    /**
     * One adapter per list index; initList binds each adapter to the data at the same index.
     */
    private ArrayList<ARTimelineBaseAdapter> adaptersList = new ArrayList<>();
    
    /**
     * One slot per layout element, added as null in onCreateView. initList fills the slot only for
     * a DragSortListView that is not the command list, and deinitLists stops any that were filled.
     */
    private ArrayList<ListViewDropInsertionController> dropInsertionControllersList = new ArrayList<>();

    /**
     * Action data for each list; target-list drops insert clones taken from the command list's
     * data.
     */
    protected ArrayList<ARTimelineCollectionData> listviewDatas = new ArrayList<>();

    /**
     * Position in the command list of the last pressed cell. Every drag and drop handler reads the
     * dragged action from listviewDatas.get(commandListIndex) at this position.
     */
    private int currentDragAction;

    /**
     * Index of the list that touch or drag events last targeted, or -1 when none. The drop, remove
     * and click handlers all act on this index.
     */
    private int currentHoveredLayoutElement = -1;

    /**
     * Resource id of the placeholder label; 0 or less leaves placeholderLabel null, and
     * updatePlaceholder then does nothing.
     */
    private int placeholderLabelId;
    private ARLabel placeholderLabel;
    private View viewPlaceholderListView;

    private View.OnTouchListener genericElementTouchListener;

    private View.OnDragListener placeholderDragListener;

    private ARTimelineBaseAdapter.OnTimelineDragListener cellDragListener;

    private ARTimelineBaseAdapter.OnTimelineCellTouchListener cellTouchListener;

    private ListViewDropInsertionController.OnDropListener listviewDropListener;

    /**
     * Only one settings dialog is kept; showing a new one dismisses the previous one, and
     * onDestroy dismisses whatever is left.
     */
    private ARAlertDialog actionSettingDialog;

    /*
    ** Life cycle
    */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restored values replace whatever the setters supplied before a recreation, so the ids,
        // data and adapters survive a configuration change.
        if (savedInstanceState != null) {
            layoutId = savedInstanceState.getInt(ARTIMELINE_VIEWCONTROLLER_LAYOUT_ID_KEY);
            layoutElementListIds = savedInstanceState.getIntegerArrayList(ARTIMELINE_VIEWCONTROLLER_LAYOUT_ELEMENTS_LIST_ID_KEY);
            listviewDatas = (ArrayList<ARTimelineCollectionData>) savedInstanceState.getSerializable(ARTIMELINE_VIEWCONTROLLER_LISTVIEW_DATAS_KEY);
            adaptersList = (ArrayList<ARTimelineBaseAdapter>) savedInstanceState.getSerializable(ARTIMELINE_VIEWCONTROLLER_ADAPTERS_KEY);
            placeholderLabelId = savedInstanceState.getInt(ARTIMELINE_VIEWCONTROLLER_PLACEHOLDER_LABEL_ID_KEY);
            placeholderListViewResId = savedInstanceState.getInt(ARTIMELINE_VIEWCONTROLLER_PLACEHOLDER_VIEW_ID_KEY);
        }

        // layoutId must already be a valid layout resource at this point, or inflation fails.
        View layout = inflater.inflate(layoutId, container, false);

        if (placeholderListViewResId > 0) {
            viewPlaceholderListView = layout.findViewById(placeholderListViewResId);
        }

        if (placeholderLabelId > 0) {
            placeholderLabel = (ARLabel) layout.findViewById(placeholderLabelId);
            // The label starts with the UT006000 string; updatePlaceholder later decides whether
            // it is visible.
            placeholderLabel.setTextAndRefresh(ARApplication.getAppContext().getString(R.string.UT006000));
        }

        ViewGroup view;

        // The views are looked up again on each creation, because views from a previous inflation
        // belong to a discarded layout.
        layoutElementsList.clear();

        for (Integer id : layoutElementListIds)
        {
            if (id > 0) {
                view = (ViewGroup) layout.findViewById(id);
                layoutElementsList.add(view);
                dropInsertionControllersList.add(null); //init to null now, we will initialize it in initList()
            }
        }

        // init needs both the views found above and the parent fragment, so it runs only after the
        // element list is rebuilt.
        init();

        return layout;
    }

    /**
     * Saves the ids, data and adapters that onCreateView needs to rebuild the same lists after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putInt(ARTIMELINE_VIEWCONTROLLER_LAYOUT_ID_KEY, layoutId);
        bundle.putIntegerArrayList(ARTIMELINE_VIEWCONTROLLER_LAYOUT_ELEMENTS_LIST_ID_KEY, layoutElementListIds);
        bundle.putParcelableArrayList(ARTIMELINE_VIEWCONTROLLER_ADAPTERS_KEY, adaptersList);
        bundle.putParcelableArrayList(ARTIMELINE_VIEWCONTROLLER_LISTVIEW_DATAS_KEY, listviewDatas);
        bundle.putInt(ARTIMELINE_VIEWCONTROLLER_CURRENT_HOVERED_LAYOUT_KEY, currentHoveredLayoutElement);
        bundle.putInt(ARTIMELINE_VIEWCONTROLLER_PLACEHOLDER_LABEL_ID_KEY, placeholderLabelId);
        bundle.putInt(ARTIMELINE_VIEWCONTROLLER_PLACEHOLDER_VIEW_ID_KEY, placeholderListViewResId);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Insertion controllers are stopped and pending drag starts are dropped before teardown, so no
     * delayed drag can run against a destroyed view.
     */
    @Override
    public void onDestroy() {
        deinitLists();
        handler.removeCallbacksAndMessages(null);
        if (actionSettingDialog != null)
        {
            actionSettingDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The index is used only when all three parallel lists have an entry for it; otherwise nothing
     * happens. The adapter is set only when the view has none yet, so calling this again rewires
     * the listeners without resetting the view's adapter.
     */
    protected void initList(int index) {

        if (index < layoutElementsList.size() && index < listviewDatas.size() && index < adaptersList.size()) {
            ViewGroup list = layoutElementsList.get(index);
            ARTimelineCollectionData datas = listviewDatas.get(index);
            ARTimelineBaseAdapter adapter = adaptersList.get(index);

            if (adapter != null) {
                adapter.setActionList(datas.getDatas());

                // Only the command list's cells start drags, through cellTouchListener and its
                // delayed runnable.
                if (index == commandListIndex){
                    //command list : special case
                    adapter.setOnItemTouchListener(cellTouchListener);
                }

                // Drag-sort lists handle reordering and removal through drop and remove, and
                // external drops through a ListViewDropInsertionController whose row height comes
                // from arplan_row_height.
                if (list instanceof DragSortListView) {
                    if (((DragSortListView) list).getAdapter() == null)
                        ((DragSortListView) list).setAdapter(adapter);
                    ((DragSortListView) list).setOnItemClickListener(this);
                    ((DragSortListView) list).setTouchListener(dragSortElementTouchListener);

                    if (index != commandListIndex) {
                        //others
                        //custom drop listener to handle adapter list into listview (dragged action special case)
                        ((DragSortListView) list).setRemoveListener(this);
                        ((DragSortListView) list).setDropListener(this);
                        ListViewDropInsertionController listViewDropInsertionController = new ListViewDropInsertionController((DragSortListView) list, viewPlaceholderListView, getResources().getDimensionPixelSize(R.dimen.arplan_row_height));
                        listViewDropInsertionController.setOnDropListener(listviewDropListener);
                        listViewDropInsertionController.startManagingListView();

                        // Stored at the same index so deinitLists can stop it later; onCreateView
                        // must have added the null slot first, or set would throw.
                        dropInsertionControllersList.set(index, listViewDropInsertionController);

                    } else {
                        ((DragSortListView) list).setOnItemClickListener(this);
                    }
                } else if (list instanceof ListView) {
                    // Plain lists take external drops per cell through cellDragListener, and
                    // genericElementTouchListener records which list was touched.
                    if (((ListView) list).getAdapter() == null)
                        ((ListView) list).setAdapter(adapter);
                    ((ListView) list).setOnItemClickListener(this);
                    if (index != commandListIndex) {
                        ((ListView) list).setOnTouchListener(genericElementTouchListener);
                        adapter.setOnItemDragListener(cellDragListener);
                    } else {
                        ((ListView) list).setOnItemClickListener(this);
                    }
                } else if (list instanceof HorizontalListView) {
                    // Same wiring as a plain ListView, except that the action list index is also
                    // kept out of drag handling.
                    if (((HorizontalListView) list).getAdapter() == null)
                        ((HorizontalListView) list).setAdapter(adapter);
                    ((HorizontalListView) list).setOnItemClickListener(this);
                    if (index != commandListIndex && index != actionListIndex) {
                        ((HorizontalListView) list).setOnTouchListener(genericElementTouchListener);
                        adapter.setOnItemDragListener(cellDragListener);
                    } else {
                        ((HorizontalListView) list).setOnItemClickListener(this);
                    }
                } else {
                    // Any other ViewGroup type is rejected, so layout element ids must point at
                    // one of these three list kinds.
                    throw new IllegalArgumentException("List argument must be a ListView or a HorizontalListView");
                }
            }
        }
    }

    /**
     * Stops every insertion controller that initList created; null slots belong to lists that
     * never got one.
     */
    private void deinitLists(){
        for (ListViewDropInsertionController diController : dropInsertionControllersList){
            if (diController != null) {
                diController.stopManagingListView();
            }
        }
    }

    //Create the listeners and attach them to layoutElementsList and commandsListview
    private void init() {
        // If the center fragment has another type, parent keeps its earlier value from setParent,
        // which may be null; the placeholder code below dereferences it without a check.
        ARFragment centerFragment = getARActivity().getCenterFragment();
        if (centerFragment != null && centerFragment instanceof ARTimelineViewController) {
            parent = (ARTimelineViewController) centerFragment;
        } else {
            Log.e(TAG, "center fragment is not a ARTimelineViewController parent is null then");
        }

        // Listeners must exist before initAdapters, because initList hands these fields to the
        // views and adapters.
        initListeners();
        initAdapters();

        if (placeholderLabel != null) {
            placeholderLabel.setOnDragListener(placeholderDragListener);
            placeholderLabel.setTypeface(ARPlanTheme.getTypeFace());
            // The parent chooses which list the placeholder label stands for; -1 means none, and
            // the label's visibility is then left as it is.
            int placeHolderListId = parent.getPlaceholderListId(this);
            if (placeHolderListId != -1) {
                updatePlaceholder(placeHolderListId, adaptersList.get(placeHolderListId).getActionList().size());
            }
        }
    }
    
    /**
     * Builds all drag and touch listeners. They share currentHoveredLayoutElement and
     * currentDragAction, which are set by touches and read by the later drag and drop callbacks.
     */
    private void initListeners() {

        /* *****************
         * ARTimelineBaseAdapter.OnTimelineCellTouchListener
        ***************** */
        cellTouchListener = new ARTimelineBaseAdapter.OnTimelineCellTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent event, final int position) {

                // Subclasses can override isEditionAllowed to return false, which blocks any drag
                // from starting.
                if (!isEditionAllowed())
                {
                    return false;
                }

                // starts dragging a clone of the touched command after a long enough press
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        ClipData data = ClipData.newPlainText("", "");
                        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);

                        // The drag carries a clone of the command as local state, so the palette's
                        // own action is never handed to a drop target.
                        ARTimelineAction dragAction = (listviewDatas.get(commandListIndex).getDatas().get(currentDragAction)).getClone();
                        view.startDrag(data, shadowBuilder, dragAction, 0);

                        if (viewPlaceholderListView != null) {
                            viewPlaceholderListView.setBackgroundColor(ApplicationTheme.applyAlphaOnColor(listviewDatas.get(commandListIndex).getDatas().get(currentDragAction).getARTheme().getColorSetHighlighted().getBackgroundColor(), VIEW_PLACEHOLDER_ALPHA));
                        }

                    }
                };

                // ACTION_DOWN records the command list and position, then schedules the drag; if
                // the finger lifts within DRAG_PRESS_TIME, the callbacks are cleared and no drag
                // starts. Returning false leaves the touch free for the list's own click handling.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        currentHoveredLayoutElement = commandListIndex;
                        currentDragAction = position;
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(r, DRAG_PRESS_TIME);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // r is a new Runnable on every call, so the pending start posted by the
                        // earlier touch is dropped through the handler instead.
                        handler.removeCallbacksAndMessages(null);
                        break;
                    default:
                        break;
                }

                return false;
            }
        };

        /* *****************
         * ARTimelineBaseAdapter.OnTimelineDragListener
        ***************** */
        cellDragListener = new ARTimelineBaseAdapter.OnTimelineDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event, int position) {
                // Runs only when a target list is known. dragAction is read again here from the
                // command data, and cellAction stays null when position is past the end, for
                // example position 3 in a list of 3.
                if (currentHoveredLayoutElement > -1) {

                    ARTimelineAction dragAction = listviewDatas.get(commandListIndex).getDatas().get(currentDragAction);
                    ARTimelineAction cellAction = null;
                    if (position < listviewDatas.get(currentHoveredLayoutElement).getDatas().size()) {
                        cellAction = listviewDatas.get(currentHoveredLayoutElement).getDatas().get(position);
                    }

                    ARTimelineBaseAdapter adapter = adaptersList.get(currentHoveredLayoutElement);

                    switch (event.getAction()) {

                        case DragEvent.ACTION_DRAG_STARTED:
                            break;
                        // On entry, the dragged action is inserted at the hovered position as a
                        // preview. If the parent refuses, there is no break, so the exit branch
                        // below also runs and asks whether to remove the item at that position.
                        case DragEvent.ACTION_DRAG_ENTERED:
                            if (parent.askForDragPreview(ARTimelineFragment.this, currentHoveredLayoutElement, dragAction)) {
                                adapter.getActionList().add(position, dragAction);
                                updatePlaceholder(currentHoveredLayoutElement, adapter.getActionList().size());
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        case DragEvent.ACTION_DRAG_EXITED:
                            if (parent.askForDragExit(ARTimelineFragment.this, currentHoveredLayoutElement, dragAction, cellAction)) {
                                adapter.getActionList().remove(position);
                                updatePlaceholder(currentHoveredLayoutElement, adapter.getActionList().size());
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        // On drop, the entry at position is replaced by a fresh clone: the entry
                        // there, the preview inserted on entry, is removed first. The adapter is
                        // then pointed at the list's data and the parent is told.
                        case DragEvent.ACTION_DROP:
                            if (parent.askForDragDrop(ARTimelineFragment.this, currentHoveredLayoutElement, dragAction, cellAction)) {
                                listviewDatas.get(currentHoveredLayoutElement).getDatas().remove(position);
                                listviewDatas.get(currentHoveredLayoutElement).getDatas().add(position, dragAction.getClone());
                                adapter.setActionList(listviewDatas.get(currentHoveredLayoutElement).getDatas());
                                adapter.notifyDataSetChanged();
                                parent.onItemDrop(ARTimelineFragment.this, currentHoveredLayoutElement, position);
                            }
                            break;
                        case DragEvent.ACTION_DRAG_ENDED:
                            break;
                        default:
                            break;
                    }
                }

                // Returning true keeps the cell subscribed to the rest of this drag's events.
                return true;
            }
        };

        /* *****************
         * View.OnTouchListener
        ***************** */
        genericElementTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        selectCurrentHoveredLayoutElement(v);
                        break;
                    default:
                        break;
                }

                return false;
            }
        };

        // Same target marking for drag-sort lists, which report touches through their own
        // TouchListener interface.
        dragSortElementTouchListener = new DragSortListView.TouchListener() {
            @Override
            public void onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        selectCurrentHoveredLayoutElement(v);
                        break;
                    default:
                        break;
                }
            }
        };

        /* *****************
         * PlaceholderDragListener
        ***************** */
        placeholderDragListener = new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // The target list is decided by the parent on every drag event over the label, not
                // by touch history.
                currentHoveredLayoutElement = parent.getPlaceholderListId(ARTimelineFragment.this);
                if (currentHoveredLayoutElement > -1) {

                    // The parent is asked with a list id equal to the number of element ids, one
                    // past the highest element index, rather than with the target index itself.
                    int listId = layoutElementListIds.size();
                    ARTimelineAction dragAction = listviewDatas.get(commandListIndex).getDatas().get(currentDragAction);

                    ARTimelineBaseAdapter adapter = adaptersList.get(currentHoveredLayoutElement);

                    switch (event.getAction()) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            break;
                        case DragEvent.ACTION_DRAG_ENTERED:
                            if (parent.askForDragPreview(ARTimelineFragment.this, listId, dragAction)) {
                                // A preview item is added only when the target list is empty, so a
                                // list that already has items gains nothing on entry.
                                if (adapter.getActionList().size() == 0) {
                                    adapter.getActionList().add(dragAction);
                                }
                                adapter.notifyDataSetChanged();
                                updatePlaceholder(currentHoveredLayoutElement, adapter.getActionList().size());
                            }
                            break;
                        case DragEvent.ACTION_DRAG_EXITED:
                            if (parent.askForDragExit(ARTimelineFragment.this, listId, dragAction, null)) {
                                // The preview item added on ENTERED goes when the drag leaves
                                // without a drop.
                                adapter.getActionList().remove(dragAction);
                                adapter.notifyDataSetChanged();
                                updatePlaceholder(currentHoveredLayoutElement, adapter.getActionList().size());
                            }
                            break;
                        case DragEvent.ACTION_DROP:
                            if (parent.askForDragDrop(ARTimelineFragment.this, listId, dragAction, null)) {
                                // The last item is replaced by a clone of the dragged action; with
                                // 2 items, index is 1, the item at 1 is removed and the clone is
                                // inserted at 1. With an empty list, index is -1 and nothing is
                                // dropped.
                                int index = listviewDatas.get(currentHoveredLayoutElement).getDatas().size() - 1;
                                if (index > -1) {
                                    if (index < listviewDatas.get(currentHoveredLayoutElement).getDatas().size()) {
                                        listviewDatas.get(currentHoveredLayoutElement).getDatas().remove(index);
                                    }
                                    listviewDatas.get(currentHoveredLayoutElement).getDatas().add(index, dragAction.getClone());
                                    adapter.setActionList(listviewDatas.get(currentHoveredLayoutElement).getDatas());
                                    adapter.notifyDataSetChanged();
                                    parent.onItemDrop(ARTimelineFragment.this, currentHoveredLayoutElement, index);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                return true;
            }
        };

        // Drop handler for DragSortListView targets. The target list is found by identity in
        // layoutElementsList, and the clone is inserted at the controller's position without
        // replacing anything.
        listviewDropListener= new ListViewDropInsertionController.OnDropListener() {
            @Override
            public void onDrop(ListView v, int position, DragEvent event) {
                currentHoveredLayoutElement = layoutElementsList.indexOf(v);
                ARTimelineCollectionData collectionData = listviewDatas.get(currentHoveredLayoutElement);

                ARTimelineAction dragAction = listviewDatas.get(commandListIndex).getDatas().get(currentDragAction);
                ARTimelineAction cellAction = null;
                // A position equal to the list size means the drop lands after the last item, so
                // there is no cell action to pass to the parent.
                if (position < collectionData.getDatas().size()) {
                    cellAction = collectionData.getDatas().get(position);
                }

                if (parent.askForDragDrop(ARTimelineFragment.this, currentHoveredLayoutElement, dragAction, cellAction)) {
                    ARTimelineBaseAdapter adapter = adaptersList.get(currentHoveredLayoutElement);

                    collectionData.getDatas().add(position, dragAction.getClone());
                    adapter.setActionList(listviewDatas.get(currentHoveredLayoutElement).getDatas());
                    adapter.notifyDataSetChanged();
                    parent.onItemDrop(ARTimelineFragment.this, currentHoveredLayoutElement, position);
                }
            }
        };
    }
    
    /**
     * Always true here; the cell touch listener checks it before scheduling a drag.
     */
    protected boolean isEditionAllowed(){
        return true;
    }

    /******************************************************************************************************************
     *
     * Adapter management
     *
     ******************************************************************************************************************/
    private void initAdapters() {
        // -1 means every list; initAdapters(int) wires one list for any other value.
        initAdapters(-1);
    }

    private void initAdapters(int index) {
        if (index == -1) {
            // Loops over the views rather than the data, so before onCreateView fills
            // layoutElementsList nothing is wired.
            for (int i = 0; i < layoutElementsList.size(); i++) {
                initList(i);
            }
        } else {
            initList(index);
        }
    }

    /**
     * Placeholder visibility is refreshed from the adapter's current size before the adapter
     * redraws; index must be a valid adapter index.
     */
    public void notifyDataSetChanged(int index) {
        updatePlaceholder(index, adaptersList.get(index).getActionList().size());
        adaptersList.get(index).notifyDataSetChanged();
    }

    /******************************************************************************************************************
     *
     * Setters/Getters
     *
     ******************************************************************************************************************/
    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setPlaceholderListViewResId(int placeholderListViewResId) {
        this.placeholderListViewResId = placeholderListViewResId;
    }

    public void addLayoutElement(int viewGroupId) {

    }

    public ArrayList<ARTimelineBaseAdapter> getAdaptersList() {
        return adaptersList;
    }

    public void setAdaptersList(ArrayList<ARTimelineBaseAdapter> adaptersList) {
        this.adaptersList = adaptersList;
    }

    public ArrayList<Integer> getLayoutElementListIds() {
        return layoutElementListIds;
    }

    public void setLayoutElementListIds(ArrayList<Integer> layoutElementListIds) {
        this.layoutElementListIds = layoutElementListIds;
    }

    public ARTimelineViewController getParent() {
        return parent;
    }

    public void setParent(ARTimelineViewController parent) {
        this.parent = parent;
    }

    public ArrayList<ARTimelineCollectionData> getListviewDatas() {
        return listviewDatas;
    }

    public void setListviewDatas(ArrayList<ARTimelineCollectionData> listviewDatas) {
        this.listviewDatas = listviewDatas;
        // New data is bound to the views immediately; before view creation this loop has no views
        // and does nothing.
        initAdapters();
    }

    public int getCommandListIndex() {
        return commandListIndex;
    }

    public void setCommandListIndex(int commandListIndex) {
        this.commandListIndex = commandListIndex;
    }

    public int getActionListIndex() {
        return actionListIndex;
    }

    public void setActionListIndex(int actionListIndex) {
        this.actionListIndex = actionListIndex;
    }

    public int getPlaceholderLabelId() {
        return placeholderLabelId;
    }

    public void setPlaceholderLabelId(int placeholderLabelId) {
        this.placeholderLabelId = placeholderLabelId;
    }

    public int getCurrentDragAction() {
        return currentDragAction;
    }

    public ArrayList<ViewGroup> getLayoutElementsList() {
        return layoutElementsList;
    }

    /******************************************************************************************************************
     *
     * Clear currently listViews
     *
     ******************************************************************************************************************/

    public void clearDatas() {

        // Every list except the command palette is emptied, in both the data and the adapter's
        // list, and the placeholder is then reevaluated for a size of 0.
        for (int k = 0; k < listviewDatas.size(); k++) {
            if (k != commandListIndex) {
                listviewDatas.get(k).getDatas().clear();
            }
        }

        for (int k = 0; k < adaptersList.size(); k++) {
            if (k != commandListIndex) {
                adaptersList.get(k).getActionList().clear();
                adaptersList.get(k).notifyDataSetChanged();
                updatePlaceholder(k, 0);
            }
        }
    }

    /******************************************************************************************************************
     *
     * AdapterView.OnItemClickListener
     *
     ******************************************************************************************************************/

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list index comes from currentHoveredLayoutElement, which the touch listeners set on
        // ACTION_DOWN, not from the AdapterView argument, which shadows the parent field here.
        this.parent.onListItemClick(this, currentHoveredLayoutElement, position, new ARTimelineCell(getActivity()));
    }

    /******************************************************************************************************************
     *
     * Action settings dialog
     *
     ******************************************************************************************************************/

    @UiThread
    public void displayActionSettings(int listId, int position) {
        // Positions outside either list are ignored. Actions from the command list open in default
        // mode, so their saved values become defaults.
        if (listId >= 0 && listId < listviewDatas.size()) {
            List<ARTimelineAction> timelineActions = listviewDatas.get(listId).getDatas();
            if (position >= 0 && position < timelineActions.size()) {
                displayActionSettings(timelineActions.get(position), listId, listId == commandListIndex);
            }
        }
    }

    /**
     * Shows a dialog with one table row per action parameter; OK saves the parameters and redraws
     * that list, and Cancel only closes the dialog.
     */
    @UiThread
    protected void displayActionSettings(@NonNull final ARTimelineAction action, final int listId, final boolean isDefaultAction) {
        // Skipped when the fragment is detached or hidden, since getActivity and getString need an
        // attached fragment.
        if (isAdded() && !isHidden()) {
            ARAlertDialog.Builder dialogBuilder = new ARAlertDialog.Builder(getActivity());
            String actionName = action.getName();
            // The UT006002 suffix is added only for default actions that have parameters, and the
            // whole title is upper-cased.
            dialogBuilder.setTitle((actionName + (isDefaultAction && action.getParameterList().size() > 0 ? " (" + getString(R.string.UT006002) + ")" : "")).toUpperCase());

            ARButton okButton = new ARButton(ARApplication.getAppContext());
            okButton.setText(getString(R.string.UT000000).toUpperCase());
            dialogBuilder.setPositiveButton(okButton);
            // An action with no parameters has nothing to cancel, so the dialog shows only OK.
            if (action.getParameterList().size() > 0) {
                ARButton cancelButton = new ARButton(ARApplication.getAppContext());
                cancelButton.setText(getString(R.string.UT000001).toUpperCase());
                dialogBuilder.setNegativeButton(cancelButton);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionSettingDialog.dismiss();
                    }
                });
            }
            dialogBuilder.setOnCancelListener(new SimpleOnDialogCancelListener());

            // The earlier dialog is dismissed before the field is replaced, so the click handlers
            // always close the dialog that is currently open.
            if (actionSettingDialog != null) {
                actionSettingDialog.dismiss();
            }

            actionSettingDialog = dialogBuilder.create();

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Parameters are written into the action first; a command-list action also
                    // stores them as defaults, and then the list is redrawn to show the new
                    // values.
                    action.saveParametersInAction();
                    if (isDefaultAction) {
                        action.saveParametersInActionAsDefault();
                    }

                    if (listId >= 0 && listId < adaptersList.size()) {
                        adaptersList.get(listId).notifyDataSetChanged();
                    }

                    actionSettingDialog.dismiss();
                }
            });

            TableLayout table = new TableLayout(getActivity());
            // Column 1 stretches to fill the dialog width.
            table.setColumnStretchable(1, true);

            for (ARTimelineActionParameter param : action.getParameterList()) {
                if (param != null) {
                    // initView is called before getView for each parameter, and null entries are
                    // skipped.
                    param.initView();
                    table.addView(param.getView());
                }
            }

            actionSettingDialog.addElement(table);
            actionSettingDialog.show();
        }
    }

    /**
     * Called by DragSortListView when an item is removed from the list currently under touch; the
     * action at which is looked up and removed, and the parent is told afterwards.
     */
    @Override
    public void remove(int which) {
        listviewDatas.get(currentHoveredLayoutElement).getDatas().remove(listviewDatas.get(currentHoveredLayoutElement).getDatas().get(which));

        notifyDataSetChanged(currentHoveredLayoutElement);
        parent.onItemRemoved(this, currentHoveredLayoutElement, which);
    }

    /**
     * Reorders within the touched list by removing at from and inserting at to. Moving from 0 to 2
     * in [A,B,C] gives [B,C,A].
     */
    @Override
    public void drop(int from, int to) {
        if (currentHoveredLayoutElement > -1) {

            ARTimelineAction dragAction = (listviewDatas.get(currentHoveredLayoutElement).getDatas().get(from));

            listviewDatas.get(currentHoveredLayoutElement).getDatas().remove(from);
            listviewDatas.get(currentHoveredLayoutElement).getDatas().add(to, dragAction);

            notifyDataSetChanged(currentHoveredLayoutElement);
            parent.onItemDrop(this, currentHoveredLayoutElement, to);
        }
    }

    /**
     * Intermediate drag positions need no handling; only the final drop changes data.
     */
    @Override
    public void drag(int from, int to) {

    }

    /******************************************************************************************************************
     *
     * View.OnDragListener
     *
     ******************************************************************************************************************/

    @Override
    public boolean onDrag(View v, DragEvent event) {

        // Tracks which layout element a drag is over. Returning false means the view is not
        // subscribed to later events of that drag.
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED:
                currentHoveredLayoutElement = layoutElementsList.indexOf(v);
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                currentHoveredLayoutElement = -1;
                break;
            default:
                break;
        }
        return false;
    }

    /******************************************************************************************************************
     *
     * Hovered layout element selection
     *
     ******************************************************************************************************************/

    private void selectCurrentHoveredLayoutElement(View v) {
        // indexOf returns -1 for a view that is not a layout element, which the drag handlers
        // treat as no target.
        currentHoveredLayoutElement = layoutElementsList.indexOf(v);
    }

    /******************************************************************************************************************
     *
     * Update placeholder label visibility
     *
     ******************************************************************************************************************/

    public void updatePlaceholder(int listId, int adapterSize) {
        // The parent decides visibility from the list id and its item count; without a placeholder
        // label, this does nothing.
        if (placeholderLabel != null) {
            placeholderLabel.setVisibility(parent.askForShowPlaceholder(this, listId, adapterSize) ? View.VISIBLE : View.GONE);
        }
    }
}
