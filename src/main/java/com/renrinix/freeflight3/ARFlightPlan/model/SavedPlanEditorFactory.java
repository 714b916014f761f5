/*
 * Static factory that builds a JsonEditor from a uuid or a MavlinkEditor from a file path, both
 * returned as ISavedPlanEditor.
 */
package com.renrinix.freeflight3.ARFlightPlan.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.armavlink.ARMavlinkException;

public class SavedPlanEditorFactory {

    @NonNull
    public static ISavedPlanEditor createJsonSavedPlanEditor(@Nullable String uuid) {
        return new JsonEditor(uuid);
    }

    @Nullable
    public static ISavedPlanEditor createMavlinkSavedPlanEditor(@Nullable String mavlinkFilePath) {
        // Stays null when the MavlinkEditor constructor throws ARMavlinkException, and that
        // exception is only printed, so callers must check the result for null.
        MavlinkEditor editor = null;
        try {
            editor = new MavlinkEditor(mavlinkFilePath);
        } catch (ARMavlinkException e) {
            e.printStackTrace();
        }
        return editor;
    }

}
