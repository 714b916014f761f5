/*
 * Handles PointActionPopup's delete and edit for one waypoint through a weakly held map
 * controller, mirroring the POI handler but calling the waypoint methods. Each handler acts only
 * while the controller exists and then always dismisses the popup.
 */
package com.renrinix.freeflight3.ARFlightPlan.dialog.actionpopup;

import android.support.annotation.NonNull;

import com.renrinix.freeflight3.ARFlightPlan.ARFlightPlanMapController;

import java.lang.ref.WeakReference;

public class WayPointPopupActionListenerImpl implements OnWayPointPopupActionListener
{
    /**
     * Fixed at construction; both handlers pass it to the controller as it is.
     */
    final private int mWayPointIndex;
    final private WeakReference<ARFlightPlanMapController> mFlightPlanMapControllerWeakReference;

    public WayPointPopupActionListenerImpl(@NonNull ARFlightPlanMapController flightPlanMapController, int wayPointIndex)
    {
        mFlightPlanMapControllerWeakReference = new WeakReference<>(flightPlanMapController);
        mWayPointIndex = wayPointIndex;
    }

    @Override
    public void onDeleteClick(@NonNull PointActionPopup popupWindow)
    {
        ARFlightPlanMapController flightPlanMapController = mFlightPlanMapControllerWeakReference.get();
        if(flightPlanMapController != null)
            flightPlanMapController.removeWayPoint(mWayPointIndex);
        popupWindow.dismiss();
    }

    @Override
    public void onEditClick(@NonNull PointActionPopup popupWindow)
    {
        ARFlightPlanMapController flightPlanMapController = mFlightPlanMapControllerWeakReference.get();
        if(flightPlanMapController != null)
            flightPlanMapController.showWayPointEditBox(mWayPointIndex);
        popupWindow.dismiss();
    }
}
