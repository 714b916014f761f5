/*
 * Applies the line popup's actions to one waypoint line through the map controller, which is held
 * by weak reference. The line and the tap position are fixed at construction. Each handler acts
 * only while the controller exists and always dismisses the popup afterwards. Only insert requests
 * a redraw; the edit and cap handlers call the controller without one.
 */
package com.renrinix.freeflight3.ARFlightPlan.dialog.actionpopup;

import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.renrinix.freeflight3.ARFlightPlan.ARFlightPlanMapController;
import com.renrinix.freeflight3.flightplan.GLWayPointsLine;

import java.lang.ref.WeakReference;

public class LinePopupActionListenerImpl implements OnLinePopupActionListener
{
    final private GLWayPointsLine mLine;

    /**
     * Position where the popup was opened; onInsertClick uses it as the new waypoint's location.
     */
    @NonNull
    private final LatLng mLatLng;

    /**
     * Weak, so holding this listener does not keep the controller alive; get() returns null once
     * the controller has been collected.
     */
    final private WeakReference<ARFlightPlanMapController> mFlightPlanMapControllerWeakReference;

    public LinePopupActionListenerImpl(@NonNull ARFlightPlanMapController flightPlanMapController, @NonNull GLWayPointsLine line, @NonNull LatLng latLng)
    {
        mFlightPlanMapControllerWeakReference = new WeakReference<>(flightPlanMapController);
        mLine = line;
        mLatLng = latLng;
    }

    @Override
    public void onInsertClick(@NonNull LineActionPopup popupWindow)
    {
        ARFlightPlanMapController flightPlanMapController = mFlightPlanMapControllerWeakReference.get();
        if(flightPlanMapController != null)
        {
            // Inserts on mLine at mLatLng; the two boolean flags are passed exactly as given.
            flightPlanMapController.insertWayPoint(mLine, mLatLng,false, true);
            flightPlanMapController.requestDraw();
        }
        popupWindow.dismiss();
    }

    @Override
    public void onEditClick(@NonNull LineActionPopup popupWindow)
    {
        ARFlightPlanMapController flightPlanMapController = mFlightPlanMapControllerWeakReference.get();
        if(flightPlanMapController != null)
            flightPlanMapController.showLineEditBox(mLine);
        // Dismissed even when the controller is gone, so the popup never stays open after a click.
        popupWindow.dismiss();
    }

    @Override
    public void onConstantCapClick(@NonNull LineActionPopup popupWindow)
    {
        ARFlightPlanMapController flightPlanMapController = mFlightPlanMapControllerWeakReference.get();
        if(flightPlanMapController != null)
        {
            flightPlanMapController.setConstantCap(mLine);
        }
        popupWindow.dismiss();
    }

    @Override
    public void onProgressiveCapClick(@NonNull LineActionPopup popupWindow)
    {
        ARFlightPlanMapController flightPlanMapController = mFlightPlanMapControllerWeakReference.get();
        if(flightPlanMapController != null)
        {
            flightPlanMapController.setProgressiveCap(mLine);
        }
        popupWindow.dismiss();
    }
}
