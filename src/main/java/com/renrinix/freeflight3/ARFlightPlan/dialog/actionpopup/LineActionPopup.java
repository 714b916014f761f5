/*
 * Builds the popup for a tap on a waypoint line, with an insert button, an optional edit button
 * and a constant/progressive cap toggle. Each button forwards to an OnLinePopupActionListener
 * along with this popup. The constructor assigns its fields before init so that initUi can read
 * them.
 */
package com.renrinix.freeflight3.ARFlightPlan.dialog.actionpopup;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.freeflight3.flightplan.R;

public class LineActionPopup extends FlightPlanActionPopupWindow
{
    /**
     * When false, the edit button gets no text, icon, handler or visibility change and keeps
     * whatever state the layout gives it.
     */
    final private boolean mShowEditButton;
    /**
     * The line's current cap mode; it decides the toggle's label, icon and callback.
     */
    private final boolean mIsProgressive;
    final private OnLinePopupActionListener mOnLineActionPopupListener;

    public LineActionPopup(@NonNull Context context, @NonNull OnLinePopupActionListener onLineActionPopupListener, boolean isProgressive, boolean showEditButton)
    {
        super(context);
        mOnLineActionPopupListener = onLineActionPopupListener;
        mIsProgressive = isProgressive;
        mShowEditButton = showEditButton;

        // Keep last, since initUi reads the three fields above.
        init(context, R.layout.line_action_popup);
    }

    @Override
    protected void initUi(@NonNull Context context, @NonNull View view)
    {
        super.initUi(context, view);

        ARButton insertButton = initButtonLayout(context, view, R.id.insert_button, R.string.FL004003, R.drawable.flightplan_icn_insert);
        insertButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mOnLineActionPopupListener.onInsertClick(LineActionPopup.this);
            }
        });

        if(mShowEditButton)
        {
            ARButton editButton = initButtonLayout(context, view, R.id.edit_button, R.string.FL004004, R.drawable.flightplan_icn_circle);
            editButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mOnLineActionPopupListener.onEditClick(LineActionPopup.this);
                }
            });
            editButton.setVisibility(View.VISIBLE);
        }

        // The toggle shows the mode it switches to: the constant-cap icon for a progressive line,
        // and the progressive-cap icon for a constant one.
        ARButton progressiveCapButton = initButtonLayout(context, view, R.id.progressive_cap_button, mIsProgressive ? R.string.FL004022 : R.string.FL004021, mIsProgressive ? R.drawable.flightplan_icn_constant_cap : R.drawable.flightplan_icn_progressive_cap);
        progressiveCapButton.setVisibility(View.VISIBLE);
        progressiveCapButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A progressive line calls onConstantCapClick and any other calls
                // onProgressiveCapClick, so each click requests the other mode.
                if(mIsProgressive)
                    mOnLineActionPopupListener.onConstantCapClick(LineActionPopup.this);
                else
                    mOnLineActionPopupListener.onProgressiveCapClick(LineActionPopup.this);
            }
        });
    }
}
