package com.renrinix.freeflight3.ARFlightPlan.mavlink;

import android.support.annotation.NonNull;

public interface OnMavlinkStateListener {

    void onMavlinkStateChanged(ARMavlinkController.ARFLIGHTPLAN_PLAY_MAVLINK_STATES newState);

    /**
     * Called with the path of a mavlink file created to be sent.
     */
    void onCreateMavlinkFileToSend(@NonNull String validatedByDroneMavlinkFilePath);
}
