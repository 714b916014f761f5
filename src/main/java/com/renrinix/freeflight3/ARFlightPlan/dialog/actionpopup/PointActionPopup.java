/*
 * Builds the popup for a tapped waypoint or POI, with a delete button and an edit button. Both
 * forward to the OnWayPointPopupActionListener given to the constructor, along with this popup.
 * The listener decides whether the action targets a waypoint or a POI.
 */
package com.renrinix.freeflight3.ARFlightPlan.dialog.actionpopup;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.freeflight3.flightplan.R;

public class PointActionPopup extends FlightPlanActionPopupWindow
{
    /**
     * Assigned before init; the click handlers built in initUi read it each time they are clicked.
     */
    final private OnWayPointPopupActionListener mOnObjectActionPopupListener;

    public PointActionPopup(@NonNull Context context, @NonNull OnWayPointPopupActionListener onObjectActionPopupListener)
    {
        super(context);
        mOnObjectActionPopupListener = onObjectActionPopupListener;

        init(context, R.layout.waypoint_action_popup);
    }

    @Override
    protected void initUi(@NonNull Context context, @NonNull View view)
    {
        super.initUi(context, view);

        // Both buttons are styled through initButtonLayout and keep the layout's visibility,
        // unlike the optional buttons in the other popups.
        ARButton deleteButton = initButtonLayout(context, view, R.id.delete_button, R.string.UT007006, R.drawable.flightplan_icn_delete);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mOnObjectActionPopupListener.onDeleteClick(PointActionPopup.this);
            }
        });

        ARButton editButton = initButtonLayout(context, view, R.id.edit_button, R.string.FL004004, R.drawable.flightplan_icn_circle);
        editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mOnObjectActionPopupListener.onEditClick(PointActionPopup.this);
            }
        });
    }
}
