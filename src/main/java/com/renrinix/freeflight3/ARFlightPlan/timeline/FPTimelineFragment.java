/*
 * Runs the flight-plan timeline screen inside a parent map controller fragment. It wires the back
 * and lock buttons, a command list of draggable actions, the timeline group view and a total-time
 * label. The controller is looked up lazily from the parent fragment and supplies the data center,
 * the selected waypoint, the edition state and the product characteristics. A drop on the buttons
 * bar, or one the timeline rejects, animates the action's icon back to its slot in the command
 * list. Edition state arrives through onChange as a bit mask that enables the command list and
 * sets the lock icon.
 */
package com.renrinix.freeflight3.ARFlightPlan.timeline;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.arplan.HorizontalListView;
import com.renrinix.freeflight3.ARFlightPlan.ARFlightPlanMapController;
import com.renrinix.freeflight3.ARFlightPlan.action.FlightPlanTimelineAction;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionType;
import com.renrinix.freeflight3.arplan.ARTimelineFragment;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.flightplan.FlightPlanConstants;
import com.renrinix.freeflight3.flightplan.R;
import com.renrinix.freeflight3.model.IObserver;
import com.renrinix.freeflight3.productscharacteristics.ProductCharacteristics;

import java.util.List;

public class FPTimelineFragment extends ARTimelineFragment implements ARTimelineGroupView.TimeLineInterActionListener,
                                                                      IObserver<Integer>
{
    private static final String TAG = FPTimelineFragment.class.getSimpleName();

    //Buttons order in the command list, as action type ordinals
    public static final int[] TIMELINE_ACTION_ORDER = new int[] {1, 2, 3, 4, 5, 6, 7};

    @Nullable
    private ARFlightPlanMapController controller;

    private ARTimelineGroupView timeLineView;
    private ViewGroup timeLineContainer;
    private HorizontalListView commandListView;
    private ARButton totalTimeBtn;
    private ARImageView flyView;
    private ARImageView lockIcon;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        final ARImageView goBackIcon = (ARImageView) v.findViewById(R.id.goback);
        timeLineContainer = (ViewGroup) v.findViewById(R.id.timelinecontainer);
        totalTimeBtn = (ARButton) v.findViewById(R.id.total_time);
        totalTimeBtn.getLeftIcon().setAdjustViewBounds(true);

        // Edit the theme to remove the background of the button
        ARTheme theme = totalTimeBtn.getARTheme();
        // Both normal and highlighted states get a fully transparent background, so the label
        // shows only its icon and text.
        theme.getColorSetNormal().setBackgroundColor(0x00000000);
        theme.getColorSetHighlighted().setBackgroundColor(0x00000000);
        totalTimeBtn.setARTheme(theme);

        // Button not clickable, it only show information
        totalTimeBtn.setClickable(false);
        // Shows zero seconds until onTotalTimeChanged sets the real total.
        totalTimeBtn.setText("0\"");

        // Overlay image used only by startAnimation; it stays hidden between animations.
        flyView = (ARImageView) v.findViewById(R.id.flyView);

        goBackIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FPTimelineFragment.this.getParent().onBackPressed();
            }
        });

        lockIcon = (ARImageView) v.findViewById(R.id.lock_icon);
        ARTheme lockIconTheme = lockIcon.getARTheme();
        lockIconTheme.getColorSetNormal().setBackgroundColor(getResources().getColor(R.color.black));
        lockIconTheme.getColorSetHighlighted().setBackgroundColor(getResources().getColor(R.color.black));
        // The disabled state has its own colours, so the icon looks greyed out when onChange
        // disables it.
        lockIconTheme.getColorSetDisabled().setBackgroundColor(getResources().getColor(R.color.ar_grey_light));
        lockIconTheme.getColorSetDisabled().setForegroundColor(getResources().getColor(R.color.ar_dark_grey));
        lockIcon.setARTheme(lockIconTheme);

        lockIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // The icon image and enabled state are not changed here; they change only in
                // onChange.
                FPTimelineFragment.this.getMFC().lockOrUnlockEdition();
            }
        });

        // Command list
        commandListView = (HorizontalListView) v.findViewById(R.id.commandsview);

        // A drop on the bar counts as a cancelled drag, and the icon flies back with a top offset
        // of 0. Returning true for every event keeps the bar registered for the rest of the drag,
        // including the drop.
        v.findViewById(R.id.buttonsBar).setOnDragListener(new View.OnDragListener()
        {
            @Override
            public boolean onDrag(View v, DragEvent event)
            {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DROP:
                        {
                            startAnimation(event, 0);
                        }
                        break;

                    default:
                        break;
                }

                return true;
            }
        });

        // Applies the current edition state once the views exist, because onChange skips any view
        // that is still null.
        ARFlightPlanMapController parent = getMFC();
        if (parent != null) {
            onChange(parent.getEditionState());
        }

        return v;
    }

    @Override
    protected void initList(int position)
    {
        ViewGroup layout = getLayoutElementsList().get(position);
        // Only the list at the action-list index that is an ARTimelineGroupView gets the editor,
        // adapter and listener. Every other list goes straight to the superclass.
        if ((position == getActionListIndex()) && layout instanceof ARTimelineGroupView){
            timeLineView = (ARTimelineGroupView) layout;
            timeLineView.setActionEditor(getMFC().getDataCenter());

            ProductCharacteristics pc = getProductCharacteristics();
            if (pc != null) {
                timeLineView.setProductCharacteristics(pc);
            }

            ARTimelineGroupAdapter adapter = new ARTimelineGroupAdapter();
            timeLineView.setAdapter(adapter);

            timeLineView.setActionInterface(this);
        }

        // Runs after the timeline view is configured, so the superclass initializes a list that
        // already has its adapter and listener.
        super.initList(position);
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        // Refreshes the timeline around the selected waypoint each time the fragment is shown.
        // With zero waypoints it also resets the total time to 0.
        if ((hidden == false) && (timeLineView != null)){
            timeLineView.refreshView(getMFC().getSelectedWayPointIndex());
            if (getMFC().getDataCenter().getNbWayPoints() == 0){
                onTotalTimeChanged(0);
            }
        }

        super.onHiddenChanged(hidden);
    }

    private void startAnimation(DragEvent e, final int topDelta)
    {
        // Only a FlightPlanTimelineAction carried as local state is animated; any other drag is
        // ignored.
        if (e.getLocalState() instanceof FlightPlanTimelineAction) {
            FlightPlanTimelineAction dropAction = (FlightPlanTimelineAction) e.getLocalState();

            final int[] destination = getAnimationEndPosition(dropAction);
            // No animation runs when the command slot has no position (null) or its x coordinate
            // is 0.
            if (destination != null && destination[0] != 0) {
                flyView.setVisibility(View.VISIBLE);
                flyView.setImageResource(dropAction.getButtonImage());
                flyView.setARTheme(dropAction.getButtonTheme());

                // Asks for a layout pass when the overlay has never been measured, because its
                // measured width feeds the start Y below.
                if (flyView.getMeasuredHeight() == 0) {
                    flyView.requestLayout();
                    flyView.invalidate();
                }

                float fromXDelta = e.getX();
                float toXDelta = destination[0];
                // Drop y 300, topDelta 40 and overlay width 60 give 300 + 40 - 30 = 310. The
                // halving is integer division.
                float fromYDelta = e.getY() + topDelta - (flyView.getMeasuredWidth() / 2);
                float toYDelta = destination[1];

                // ABSOLUTE deltas are pixel offsets from the overlay's laid-out position, so the
                // icon slides from the drop point to the slot in 500 ms.
                TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, fromXDelta, TranslateAnimation.ABSOLUTE, toXDelta, TranslateAnimation.ABSOLUTE, fromYDelta, TranslateAnimation.ABSOLUTE, toYDelta);
                anim.setDuration(500);
                anim.setRepeatCount(0);

                flyView.setAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Clears the image and hides the overlay, so nothing stays on screen after
                        // the flight.
                        flyView.setImageDrawable(null);
                        flyView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                });

                anim.startNow();

                flyView.requestLayout();
                flyView.invalidate();
            }
        }
    }

    @Nullable
    private int[] getAnimationEndPosition(FlightPlanTimelineAction dragAction)
    {
        int[] endPos = null;

        int actionInCommandList = getCommandActionIndex(TimelineActionType.getActionType(dragAction));

        if (actionInCommandList >= 0) {
            // getChildAt takes a visible index. Slot 4 with first visible position 2 is child 2. A
            // slot scrolled off screen gives null, and no end position is returned.
            View allowedPoint = commandListView.getChildAt(actionInCommandList - commandListView.getFirstVisiblePosition());
            if (allowedPoint != null) {
                endPos = new int[2];
                allowedPoint.getLocationInWindow(endPos);
                // Window coordinates moved up by half the slot height: top 500 and height 80 give
                // 460.
                endPos[1] -= allowedPoint.getHeight() / 2;
            }
        }

        return endPos;
    }

    private int getCommandActionIndex(TimelineActionType actionEnum)
    {
        int index = -1;

        for (int i = 0; i < TIMELINE_ACTION_ORDER.length; i++) {
            if (TIMELINE_ACTION_ORDER[i] == actionEnum.ordinal()) {
                index = i;
                break;
            }

        }

        return index;
    }

    @Nullable
    private ARFlightPlanMapController getMFC()
    {
        if (controller == null && getParentFragment() instanceof ARFlightPlanMapController)
        {
            controller = (ARFlightPlanMapController) getParentFragment();
        }

        return controller;
    }

    @Override
    public boolean onBackPressed()
    {
        if (isHidden() == false) {
            // When visible, back returns the parent to the flight plan and consumes the event.
            // When hidden, it returns false so other handlers can take it.
            ARFlightPlanMapController parent = (ARFlightPlanMapController) getParent();
            parent.showFlightPlan();
            return true;
        }

        return false;
    }

    @Override
    public void onActionClicked(@NonNull FlightPlanTimelineAction action)
    {
        displayActionSettings(action, -1, false);
    }

    @Override
    public void onActionDropFailed(@NonNull DragEvent dragEvent)
    {
        // Shifts the start Y by the timeline container's top edge, since the failed drop is
        // reported by a view inside that container.
        startAnimation(dragEvent, timeLineContainer.getTop());
    }

    @Override
    public View getDragShadowView(@NonNull TimelineActionType actionType)
    {
        View v = null;
        int pos = getCommandActionIndex(actionType);
        if (pos != -1) {
            // Converts the adapter position to a child index among the visible rows.
            int visiblePos = pos - commandListView.getFirstVisiblePosition();
            v = commandListView.getChildAt(visiblePos);

            if (v == null) {

                // Not visible in the list: build the view from the adapter
                v = commandListView.getAdapter().getView(pos, null, null);
                v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            }
        }

        // Null when the action type has no slot in TIMELINE_ACTION_ORDER.
        return v;
    }

    @Override
    @UiThread
    public void onTotalTimeChanged(float totalTimeInSecond)
    {
        // The text format comes from the timeline view's getTimeText.
        totalTimeBtn.setText(timeLineView.getTimeText(totalTimeInSecond));
    }

    @Override
    public boolean isEditionAllowed()
    {
        return getMFC().isEditionAllowed();
    }

    @Nullable
    @Override
    public ProductCharacteristics getProductCharacteristics()
    {
        ARFlightPlanMapController mfc = getMFC();
        // Null while no controller is found, so callers must handle a missing value.
        return mfc != null ? mfc.getProductCharacteristics() : null;
    }

    @UiThread
    @Override
    public void onChange(Integer editionState)
    {
        // editionState is a bit mask
        if (commandListView != null) {
            // The command list is enabled only when every bit of EDITION_ENABLED_UNLOCK is set.
            commandListView.setEnabled((editionState & FlightPlanConstants.EDITION_ENABLED_UNLOCK) == FlightPlanConstants.EDITION_ENABLED_UNLOCK);
        }

        if (lockIcon != null) {
            // The lock icon reads each bit on its own: EDITION_UNLOCK picks the image and
            // EDITION_ENABLED sets whether it can be clicked.
            lockIcon.setImageResource((editionState & FlightPlanConstants.EDITION_UNLOCK) != 0 ? R.drawable.flightplan_tl_icn_unlock : R.drawable.flightplan_tl_icn_lock);
            lockIcon.setEnabled((editionState & FlightPlanConstants.EDITION_ENABLED) != 0);
        }
    }

    public void setProductCharacteristics(@NonNull ProductCharacteristics productCharacteristics)
    {
        // Every action in the command data gets the new characteristics first. The timeline view
        // gets them too if initList has already created it.
        setProductCharacteristicsOnTimelineActions(productCharacteristics);

        if (timeLineView != null) {
            timeLineView.setProductCharacteristics(productCharacteristics);
        }
    }

    private void setProductCharacteristicsOnTimelineActions(@NonNull ProductCharacteristics productCharacteristics)
    {
        // The first list's data must hold only FlightPlanTimelineAction items, because each one is
        // cast below.
        List<ARTimelineAction> flightPlanActions = listviewDatas.get(0).getDatas();

        for (int i = 0, size = flightPlanActions.size(); i < size; i++) {
            FlightPlanTimelineAction fpTimelineAction = (FlightPlanTimelineAction) flightPlanActions.get(i);
            fpTimelineAction.initValues(productCharacteristics);
        }
    }
}
