/*
 * Delete and edit callbacks for PointActionPopup, implemented for both waypoints and POIs.
 */
package com.renrinix.freeflight3.ARFlightPlan.dialog.actionpopup;

import android.support.annotation.NonNull;

public interface OnWayPointPopupActionListener
{
    void onDeleteClick(@NonNull PointActionPopup popupWindow);

    void onEditClick(@NonNull PointActionPopup popupWindow);
}
