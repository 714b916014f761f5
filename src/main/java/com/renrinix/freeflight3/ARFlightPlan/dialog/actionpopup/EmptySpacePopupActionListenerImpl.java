/*
 * Carries out the empty-space popup's actions on the map controller, reached through a weak
 * reference so the listener does not keep the controller alive. Each handler runs its action only
 * if the controller still exists and requests a redraw after changing it. It then dismisses the
 * popup in every case.
 */
package com.renrinix.freeflight3.ARFlightPlan.dialog.actionpopup;

import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.renrinix.freeflight3.ARFlightPlan.ARFlightPlanMapController;

import java.lang.ref.WeakReference;

public class EmptySpacePopupActionListenerImpl implements OnEmptySpacePopupActionListener
{
    @NonNull
    protected final WeakReference<ARFlightPlanMapController> mFlightPlanMapControllerWeakReference;

    public EmptySpacePopupActionListenerImpl(@NonNull ARFlightPlanMapController flightPlanMapController)
    {
        mFlightPlanMapControllerWeakReference = new WeakReference<>(flightPlanMapController);
    }

    @Override
    public void onOpenClick(@NonNull EmptySpaceActionPopup popupWindow)
    {
        ARFlightPlanMapController flightPlanMapController = mFlightPlanMapControllerWeakReference.get();
        if(flightPlanMapController != null)
        {
            // onOpenClick maps to unbuckle and onCloseClick below maps to buckle, matching the
            // popup's toggle.
            flightPlanMapController.unbuckle(true);
            flightPlanMapController.requestDraw();
        }
        // Outside the null check so the popup closes even when the controller is gone.
        popupWindow.dismiss();
    }

    @Override
    public void onCloseClick(@NonNull EmptySpaceActionPopup popupWindow)
    {
        ARFlightPlanMapController flightPlanMapController = mFlightPlanMapControllerWeakReference.get();
        if(flightPlanMapController != null)
        {
            flightPlanMapController.buckle(true);
            flightPlanMapController.requestDraw();
        }
        popupWindow.dismiss();
    }


    @Override
    public void onAddPoi(@NonNull EmptySpaceActionPopup popupWindow, @NonNull LatLng latLng)
    {
        ARFlightPlanMapController flightPlanMapController = mFlightPlanMapControllerWeakReference.get();
        if(flightPlanMapController != null)
        {
            flightPlanMapController.addPoi(latLng);
            flightPlanMapController.requestDraw();
        }
        popupWindow.dismiss();
    }
}
