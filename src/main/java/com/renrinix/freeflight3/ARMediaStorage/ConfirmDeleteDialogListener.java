/*
 * Handles the buttons of a delete-confirmation dialog and can be parceled along with that dialog.
 * It carries the file items to delete and, on any button other than cancel, opens
 * ARMediaStorageDeleteDialog for them on the same target fragment. writeToParcel and CREATOR write
 * and read the item array as the only field.
 */
package com.renrinix.freeflight3.ARMediaStorage;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.freeflight3.model.ButtonClickParcelableListener;
import com.renrinix.freeflight3.model.FileItem;
import com.renrinix.freeflight3.model.MediaItem;

import java.util.Arrays;

public class ConfirmDeleteDialogListener implements ButtonClickParcelableListener
{
    private final FileItem[] fileItems;

    /**
     * Wraps each media item in a FileItem so that the array can be written to a Parcel.
     */
    public ConfirmDeleteDialogListener (@NonNull MediaItem[] mediaItems)
    {
        fileItems = new FileItem[mediaItems.length];

        for (int i = 0; i < mediaItems.length; i++) {
            fileItems[i] = new FileItem(mediaItems[i]);
        }
    }

    public ConfirmDeleteDialogListener (@NonNull FileItem[] fileItems)
    {
        this.fileItems = fileItems;
    }

    @Override
    public int describeContents()
    {
        return (0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelableArray(fileItems, flags);
    }

    @Override
    public void onButtonClick(@NonNull DialogFragment dialogFragment,
                              @NonNull ARAlertDialog dialog, ARMediaStorageDialogFragment.ButtonType buttonType)
    {
        // Cancel only closes the dialog; every other button type is taken as confirmation.
        if (buttonType == ARMediaStorageDialogFragment.ButtonType.ARALERTVIEW_BUTTON_CANCEL) {
            dialog.cancel();
        }
        else {
            // ACTION_NONE means nothing runs after deletion; passing the confirmation dialog's
            // target fragment makes the delete dialog report to the same fragment.
            ARMediaStorageDeleteDialog deleteDialog = ARMediaStorageDeleteDialog.newDialog(dialogFragment.getTargetFragment(), fileItems, ARMediaStorageTransferDialog.ACTION_NONE);

            deleteDialog.show(dialogFragment.getFragmentManager(), "dialog");

            // Dismiss rather than cancel, so that no cancel listener runs for a confirmed choice.
            dialog.dismiss();
        }
    }

    public static final Parcelable.Creator<ConfirmDeleteDialogListener> CREATOR = new Parcelable.Creator<ConfirmDeleteDialogListener>()
    {
        @Override
        public ConfirmDeleteDialogListener createFromParcel(Parcel source)
        {
            // readParcelableArray always returns a Parcelable[], so copy it into a FileItem[]
            Parcelable[] parcelables = source.readParcelableArray(FileItem.class.getClassLoader());
            // A null array is replaced by an empty one, so the rebuilt listener never holds null
            // items.
            FileItem[] fileItems = (parcelables != null) ? Arrays.copyOf(parcelables, parcelables.length, FileItem[].class) : null;

            if (fileItems == null) {
                fileItems = new FileItem[] {};
            }

            return new ConfirmDeleteDialogListener(fileItems);
        }

        @Override
        public ConfirmDeleteDialogListener[] newArray(int size)
        {
            return new ConfirmDeleteDialogListener[size];
        }
    };
}
