/*
 * Builds the popup shown for a tap on empty map space, with a buckle/unbuckle toggle and an
 * add-POI button. Both buttons forward to an OnEmptySpacePopupActionListener and pass this popup
 * as the argument. The constructor stores its fields before calling init, because init runs
 * initUi, which reads them to pick labels and handlers.
 */
package com.renrinix.freeflight3.ARFlightPlan.dialog.actionpopup;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.freeflight3.flightplan.R;

public class EmptySpaceActionPopup extends FlightPlanActionPopupWindow
{
    /**
     * Chooses the toggle's text, its icon and which listener method it calls; fixed for the
     * popup's life.
     */
    final private boolean mPlanBuckled;
    /**
     * Map position captured at creation and handed back unchanged through onAddPoi.
     */
    final private LatLng mLatLng;
    final private OnEmptySpacePopupActionListener mOnEmptySpaceActionPopupListener;


    public EmptySpaceActionPopup(@NonNull Context context, @NonNull LatLng latLng, @NonNull OnEmptySpacePopupActionListener onEmptySpaceActionPopupListener, boolean planBuckled)
    {
        super(context);
        mLatLng = latLng;
        mOnEmptySpaceActionPopupListener = onEmptySpaceActionPopupListener;
        mPlanBuckled = planBuckled;

        // Must stay last: initUi reads mPlanBuckled and the listener, which hold their default
        // values until the assignments above.
        init(context, R.layout.empty_space_action_popup);
    }

    @Override
    protected void initUi(@NonNull Context context, @NonNull View view)
    {
        super.initUi(context, view);

        ARButton buckleButton = initButtonLayout(context, view, R.id.buckle_button, mPlanBuckled ? R.string.FL004002 : R.string.FL004001, mPlanBuckled ? R.drawable.flightplan_icn_unbuckle : R.drawable.flightplan_icn_buckle);
        buckleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // For a buckled plan the button shows the unbuckle icon and calls onOpenClick;
                // otherwise it shows the buckle icon and calls onCloseClick.
                if(mPlanBuckled)
                    mOnEmptySpaceActionPopupListener.onOpenClick(EmptySpaceActionPopup.this);
                else
                    mOnEmptySpaceActionPopupListener.onCloseClick(EmptySpaceActionPopup.this);
            }
        });

        ARButton poiButton = initButtonLayout(context, view, R.id.poi_button, R.string.FL005017, R.drawable.flightplan_icn_poi);
        // Made visible here whatever visibility the layout gives it.
        poiButton.setVisibility(View.VISIBLE);
        poiButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mOnEmptySpaceActionPopupListener.onAddPoi(EmptySpaceActionPopup.this, mLatLng);
            }
        });
    }
}
