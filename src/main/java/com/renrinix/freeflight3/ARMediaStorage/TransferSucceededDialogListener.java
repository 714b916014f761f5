/*
 * Handles the buttons of the dialog shown after a successful transfer and can be parceled along
 * with that dialog. It carries the transferred items and the end action: OK runs the end action
 * through ARMediaStorageTransferDialog, while the other button opens ARMediaStorageDeleteDialog
 * for the same items. writeToParcel and CREATOR keep the items and the end action in the same
 * order.
 */
package com.renrinix.freeflight3.ARMediaStorage;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.freeflight3.model.ButtonClickParcelableListener;
import com.renrinix.freeflight3.model.FileItem;

import java.util.Arrays;

public class TransferSucceededDialogListener implements ButtonClickParcelableListener
{
    private final FileItem[] fileItems;
    /**
     * One of the ARMediaStorageTransferDialog action constants; it is passed on to the delete
     * dialog or run on OK.
     */
    private final int endAction;

    public TransferSucceededDialogListener (@NonNull FileItem[] fileItems, int endAction)
    {
        this.fileItems   = fileItems;
        this.endAction   = endAction;
    }

    @Override
    public int describeContents()
    {
        return (0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Field order matters: the array comes first and the int second, and createFromParcel
        // reads them back in that order.
        dest.writeParcelableArray(fileItems, flags);
        dest.writeInt(endAction);
    }

    @Override
    public void onButtonClick(@NonNull DialogFragment dialogFragment, @NonNull ARAlertDialog dialog, ARMediaStorageDialogFragment.ButtonType buttonType)
    {
        // OK runs the end action against the hosting activity, then closes this dialog.
        if (buttonType == ARMediaStorageDialogFragment.ButtonType.ARALERTVIEW_BUTTON_OK) {
            ARMediaStorageTransferDialog.checkAndPerformEndTransferAction(endAction, dialogFragment.getActivity());

            dialog.cancel();
        }
        else {
            Log.d("toto", "start delete dialog");
            // Any other button opens the delete dialog with the same end action and the same
            // target fragment.
            ARMediaStorageDeleteDialog deleteDialog = ARMediaStorageDeleteDialog.newDialog(dialogFragment.getTargetFragment(), fileItems, endAction);

            deleteDialog.show(dialogFragment.getFragmentManager(), "dialog");

            dialog.dismiss();
        }
    }

    public static final Parcelable.Creator<TransferSucceededDialogListener> CREATOR = new Parcelable.Creator<TransferSucceededDialogListener>()
    {
        @Override
        public TransferSucceededDialogListener createFromParcel(Parcel source)
        {
            // readParcelableArray always returns a Parcelable[], so copy it into a FileItem[]
            Parcelable[] parcelables = source.readParcelableArray(FileItem.class.getClassLoader());
            FileItem[] fileItems = (parcelables != null) ? Arrays.copyOf(parcelables, parcelables.length, FileItem[].class) : null;

            if (fileItems == null) {
                // A null array is replaced by an empty one, so the rebuilt listener never holds
                // null items.
                fileItems = new FileItem[] {};
            }

            // Read after the array to match the order used in writeToParcel.
            final int endAction  = source.readInt();

            return new TransferSucceededDialogListener(fileItems, endAction);
        }

        @Override
        public TransferSucceededDialogListener[] newArray(int size)
        {
            return new TransferSucceededDialogListener[size];
        }
    };
}
