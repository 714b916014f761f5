/*
 * Callbacks for the empty-space popup's buttons; each receives the popup so the handler can
 * dismiss it, and onAddPoi also receives the map position.
 */
package com.renrinix.freeflight3.ARFlightPlan.dialog.actionpopup;

import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

public interface OnEmptySpacePopupActionListener
{
    void onOpenClick(@NonNull EmptySpaceActionPopup popupWindow);

    void onCloseClick(@NonNull EmptySpaceActionPopup popupWindow);

    void onAddPoi(@NonNull EmptySpaceActionPopup popupWindow, @NonNull LatLng latLng);
}
