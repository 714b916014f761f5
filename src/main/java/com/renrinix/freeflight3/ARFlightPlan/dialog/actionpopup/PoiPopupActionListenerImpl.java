/*
 * Handles PointActionPopup's delete and edit for one POI, identified by the index given at
 * construction, through a weakly held map controller. Each handler acts only while the controller
 * exists and then always dismisses the popup.
 */
package com.renrinix.freeflight3.ARFlightPlan.dialog.actionpopup;

import android.support.annotation.NonNull;

import com.renrinix.freeflight3.ARFlightPlan.ARFlightPlanMapController;

import java.lang.ref.WeakReference;

public class PoiPopupActionListenerImpl implements OnWayPointPopupActionListener
{
    /**
     * Captured at creation and used unchanged by both handlers.
     */
    final private int mPoiIndex;
    final private WeakReference<ARFlightPlanMapController> mFlightPlanMapControllerWeakReference;

    public PoiPopupActionListenerImpl(@NonNull ARFlightPlanMapController flightPlanMapController, int poiIndex)
    {
        mFlightPlanMapControllerWeakReference = new WeakReference<>(flightPlanMapController);
        mPoiIndex = poiIndex;
    }

    @Override
    public void onDeleteClick(@NonNull PointActionPopup popupWindow)
    {
        ARFlightPlanMapController flightPlanMapController = mFlightPlanMapControllerWeakReference.get();
        if(flightPlanMapController != null)
            flightPlanMapController.removePoi(mPoiIndex, true);
        popupWindow.dismiss();
    }

    @Override
    public void onEditClick(@NonNull PointActionPopup popupWindow)
    {
        ARFlightPlanMapController flightPlanMapController = mFlightPlanMapControllerWeakReference.get();
        if(flightPlanMapController != null)
            flightPlanMapController.showPoiEditBox(mPoiIndex);
        popupWindow.dismiss();
    }
}
