/*
 * Callbacks for the line popup's insert, edit and two cap-mode buttons; each receives the popup
 * that fired it.
 */
package com.renrinix.freeflight3.ARFlightPlan.dialog.actionpopup;

import android.support.annotation.NonNull;

public interface OnLinePopupActionListener
{
    void onInsertClick(@NonNull LineActionPopup popupWindow);

    void onEditClick(@NonNull LineActionPopup popupWindow);

    void onConstantCapClick(@NonNull LineActionPopup popupWindow);

    void onProgressiveCapClick(@NonNull LineActionPopup popupWindow);
}
