/*
 * Declares a click callback for dialog buttons that also extends Parcelable, so an implementation
 * can be written into a Parcel.
 */
package com.renrinix.freeflight3.model;

import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.freeflight3.ARMediaStorage.ARMediaStorageDialogFragment;

public interface ButtonClickParcelableListener extends Parcelable {
    /**
     * Receives the hosting fragment, its alert dialog and which button type was pressed; only the
     * first two are marked non-null.
     */
    void onButtonClick(@NonNull DialogFragment dialogFragment, @NonNull ARAlertDialog dialog, ARMediaStorageDialogFragment.ButtonType buttonType);
}
