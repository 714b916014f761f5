/*
 * Shows a non-cancelable progress dialog while a FileTransferManager copies a set of file items,
 * then passes control to a result dialog. newDialog packs the items and an end action into the
 * fragment arguments, and onCreateDialog builds the view, unpacks them and starts the transfer
 * through a manager bound to the target fragment. The manager reports back through
 * ManagerListener: first the list of operations, on each of which the dialog registers
 * FileOperationObserver to follow its progress, then one final result that opens either an error
 * dialog or a success dialog. Both listeners hold the dialog only weakly, and the observers are
 * removed again in onDestroyView.
 */
package com.renrinix.freeflight3.ARMediaStorage;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARProgressBar;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.Media.R;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.model.FileItem;
import com.renrinix.freeflight3.model.FileOperation;
import com.renrinix.freeflight3.model.FileOperationList;
import com.renrinix.freeflight3.model.FileTransferManager;
import com.renrinix.freeflight3.model.IObserver;
import com.renrinix.freeflight3.model.MediaItem;
import com.renrinix.freeflight3.model.MediaStoreError;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class ARMediaStorageTransferDialog extends DialogFragment
{
    /**
     * Saved-state key for the per-file progress bar value, written in onSaveInstanceState and read
     * back in onCreateDialog.
     */
    public static final String KEY_CURRENT_FILE_PROGRESS = "fileProgress";

    private final static String ARG_FILE_ITEM_ARRAY  = "fileItems";
    private final static String ARG_END_ACTION       = "endAction";
    /**
     * End actions stored in the arguments and handed to TransferSucceededDialogListener, which
     * runs them through checkAndPerformEndTransferAction when OK is pressed.
     */
    public final static  int    ACTION_NONE          = 0;
    public final static  int    ACTION_BACK_WELCOME  = 1;

    /**
     * Set by transferListUpdated once the manager has reported its list; it stays null before
     * that, which is why onCancel and onDestroyView check it.
     */
    private FileOperationList fileOperationList;
    private ARProgressBar totalProgressBar;
    private ARLabel totalProgressLabel;
    private ARProgressBar fileProgressBar;
    private ARLabel fileProgressLabel;

    private ARAlertDialog alertDialog;

    private FileItem[] fileItems;

    private FileTransferManager fileTransferManager;

    private int endAction = ACTION_NONE;

    /**
     * Created once per fragment instance and reused when the dialog is rebuilt; onDestroyView must
     * unregister this same observer object that transferListUpdated registered.
     */
    private final ManagerListener fileManagerListener     = new ManagerListener(this);
    private final FileOperationObserver fileOperationObserver = new FileOperationObserver(this);

    /**
     * Wraps each MediaItem in a FileItem so that the items can travel as a Parcelable array in the
     * arguments.
     */
    public static ARMediaStorageTransferDialog newDialog (@NonNull Fragment targetFragment, @NonNull MediaItem[] mediaItems, int endAction)
    {
        FileItem[] fileItems = new FileItem[mediaItems.length];

        for (int i = 0; i < mediaItems.length; i++) {
            fileItems[i] = new FileItem(mediaItems[i]);
        }

        return (newDialog(targetFragment, fileItems, endAction));
    }

    public static ARMediaStorageTransferDialog newDialog (@NonNull Fragment targetFragment, @NonNull FileItem[] fileItems, int endAction)
    {
        ARMediaStorageTransferDialog transferDialog = new ARMediaStorageTransferDialog();

        // The target fragment is later cast to ARMediaStorageController in onCreateDialog, so it
        // must be one; the request code is not read in this class.
        transferDialog.setTargetFragment(targetFragment, 1);

        Bundle args = new Bundle();

        args.putInt (ARG_END_ACTION, endAction);
        args.putParcelableArray(ARG_FILE_ITEM_ARRAY, fileItems);

        transferDialog.setArguments (args);

        return (transferDialog);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Both the fragment and the dialog are made non-cancelable, so the back key or a touch
        // outside cannot stop the transfer; only the button below cancels it.
        setCancelable(false);

        DialogHandler dialogHandler = new DialogHandler();
        final Activity activity     = getActivity();
        final ARAlertDialog dialog  = dialogHandler.initAlertDialog (getString(R.string.ME003014).toUpperCase(), "", activity, null);

        dialog.setCancelable(false);
        dialogHandler.addAlertDialogButton(getString(R.string.ME003001).toUpperCase(), false, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel rather than dismiss, so the fragment's onCancel runs and stops the
                // transfer and its operations.
                dialog.cancel();
            }
        }, getActivity());

        LayoutInflater inflater     = LayoutInflater.from(activity);
        View v                      = inflater.inflate(R.layout.transfer_dialog, null);

        fileProgressLabel = (ARLabel) v.findViewById(R.id.label1);
        fileProgressBar   = (ARProgressBar) v.findViewById(R.id.progressBar2);
        totalProgressLabel = (ARLabel) v.findViewById(R.id.label2);
        totalProgressBar  = (ARProgressBar) v.findViewById(R.id.progressBar1);
        totalProgressLabel.setTextAndRefresh(getString(R.string.ME003012) + " : ");

        // Apply theme to view
        ARTheme.recursivelyApplyARTheme(v, ApplicationTheme.progressBarTheme());
        dialog.addElement (v);

        // Only the per-file bar is restored here; the total bar and the count label are recomputed
        // once the manager reports the operation list.
        if (savedInstanceState != null) {
            int fileProgress = savedInstanceState.getInt(KEY_CURRENT_FILE_PROGRESS);

            fileProgressBar.setProgress(fileProgress);
        }

        Fragment fragment = getTargetFragment();

        // A new manager is built on every dialog creation. After a configuration change it takes
        // up the running transfer: the retained controller keeps each item's operation, and
        // transferMedias requests only the items that have none yet.
        fileTransferManager = new FileTransferManager((ARMediaStorageController) fragment, fileManagerListener);

        Bundle args = getArguments();

        endAction  = args.getInt (ARG_END_ACTION);

        // After restoration the bundle holds a Parcelable[], not a FileItem[]
        Parcelable[] parcelables = args.getParcelableArray (ARG_FILE_ITEM_ARRAY);
        fileItems = (parcelables != null) ? Arrays.copyOf(parcelables, parcelables.length, FileItem[].class) : null;
        fileTransferManager.transferMedias(fileItems);

        // Kept so that the result handlers can close this progress dialog when the transfer ends.
        alertDialog = dialog;

        return (dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Stops the manager first, then closes each operation already reported; if the list has
        // not arrived yet there is nothing to close.
        fileTransferManager.cancelTransfer();

        if (fileOperationList != null) {
            for (int i = 0; i < fileOperationList.size(); i++) {
                FileOperation fileOperation = fileOperationList.get(i);

                fileOperation.close();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only the per-file progress is saved, since the totals are rebuilt from the operation
        // list after recreation.
        outState.putInt(KEY_CURRENT_FILE_PROGRESS, fileProgressBar.getProgress());
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Closes the manager with the view and unregisters the observer from each operation, so
        // that later progress changes no longer reach this dialog's destroyed views.
        fileTransferManager.close();

        if (fileOperationList != null) {
            for (int i = 0; i < fileOperationList.size(); i++) {
                FileOperation fileOperation = fileOperationList.get(i);

                fileOperation.unregisterObserver(fileOperationObserver);
            }
        }
    }

    /**
     * Called once per reported list: remembers it, registers the shared observer on each
     * operation, then fills in the totals straight away.
     */
    private void transferListUpdated(FileOperationList fileOperationList)
    {
        this.fileOperationList = fileOperationList;

        for (int i = 0; i < this.fileOperationList.size(); i++) {
            FileOperation fileOperation = this.fileOperationList.get(i);

            fileOperation.registerObserver(this.fileOperationObserver);
        }

        updateProgress();
    }

    /**
     * The cast drops the fraction, so 99.6 shows as 99; the total bar and the label are recomputed
     * only when an operation reports success.
     */
    private void transferOperationUpdated (FileOperation fileOperation)
    {
        fileProgressBar.setProgress((int) fileOperation.getProgress());

        if (fileOperation.isSucceeded()) {
            updateProgress();
        }
    }

    /**
     * Counts operations that have succeeded at exactly 100 progress. With 3 operations and 1 done,
     * the total bar gets 1 * 100 / 3 = 33 and the label reads 2/3; with all 3 done it gets 100 and
     * 3/3.
     */
    private void updateProgress()
    {
        int transferredItemCount = 0;
        int fileOperationCount   = fileOperationList.size();

        for (int i = 0; i < fileOperationCount; i++) {
            FileOperation fileOperation = fileOperationList.get(i);

            if ((fileOperation.isSucceeded()) && (fileOperation.getProgress() == 100.f)) {
                transferredItemCount++;
            }
        }

        // Integer division by the operation count, so the list must not be empty when this runs.
        totalProgressBar.setProgress(transferredItemCount * 100 / fileOperationCount);

        // Until every item is done, the label shows the number of the item being transferred
        // rather than the count already finished.
        if (transferredItemCount != fileOperationCount) {
            transferredItemCount++;
        }

        fileProgressLabel.setTextAndRefresh(String.format("%s : %d/%d", getString(R.string.ME003018), transferredItemCount, fileOperationCount));
    }

    /**
     * The error details in result are not read; a fixed message is shown, and cancelling the
     * progress dialog afterwards also goes through onCancel.
     */
    private void onTransferError (MediaStoreError result)
    {
        ARMediaStorageDialogFragment dialogFragment;

        dialogFragment = ARMediaStorageDialogFragment.newInstance(getTargetFragment(), getString(R.string.ME003003), //title
                                                                  getString(R.string.ME003006), false, // Message
                                                                  false, null, // checkbox
                                                                  true, getString(R.string.ME003000).toUpperCase(), // CANCEL
                                                                  null);

        dialogFragment.show(getFragmentManager(), "error_dialog");

        if (alertDialog != null) {
            alertDialog.cancel();
        }
    }

    private void onTransferSucceeded()
    {
        // The reported count is the number of operations in the list, not the number of items
        // passed in.
        String message = String.format("%d %s", fileOperationList.size(), getString(R.string.ME003024));

        // Carries the items and the end action, so that the success dialog can either run the end
        // action or go on to delete the same items.
        TransferSucceededDialogListener dialogListener = new TransferSucceededDialogListener(fileItems, endAction);

        ARMediaStorageDialogFragment dialogFragment  = ARMediaStorageDialogFragment.newInstance(getTargetFragment(), "", message, // Message
                                                                                                false, true, getString(R.string.ME003016).toUpperCase(), // OK
                                                                                                true, getString(R.string.ME003017).toUpperCase(), dialogListener);
        dialogFragment.show(getFragmentManager(), "error_dialog");

        if (alertDialog != null) {
            alertDialog.cancel();
        }
    }

    /**
     * Holds the dialog weakly so that the manager's reference to this listener does not keep the
     * fragment alive; callbacks that arrive after it is collected are dropped.
     */
    private static class ManagerListener implements FileTransferManager.FileManagerListener
    {
        private final WeakReference<ARMediaStorageTransferDialog> dialogRef;

        public ManagerListener(@NonNull ARMediaStorageTransferDialog transferDialog)
        {
            dialogRef = new WeakReference<>(transferDialog);
        }

        @Override
        public void onTransferListLoaded(FileOperationList fileOperationList)
        {
            ARMediaStorageTransferDialog dialog = dialogRef.get();

            if (dialog != null) {
                dialog.transferListUpdated(fileOperationList);
            }
        }

        @Override
        public void onResult (MediaStoreError result)
        {
            ARMediaStorageTransferDialog dialog = dialogRef.get();

            if (dialog != null) {
                // A successful result opens the success dialog; any other result opens the error
                // dialog.
                if (result.isSuccess()) {
                    dialog.onTransferSucceeded();
                }
                else {
                    dialog.onTransferError(result);
                }
            }
        }
    }

    /**
     * Forwards each operation change to the dialog and ignores null operations or a dialog that
     * has already been collected.
     */
    private static class FileOperationObserver implements IObserver<FileOperation>
    {
        private final WeakReference<ARMediaStorageTransferDialog> dialogRef;

        public FileOperationObserver(@NonNull ARMediaStorageTransferDialog transferDialog)
        {
            dialogRef = new WeakReference<>(transferDialog);
        }

        @Override
        public void onChange(FileOperation fileOperation)
        {
            ARMediaStorageTransferDialog dialog = dialogRef.get();

            if ((dialog != null) && (fileOperation != null)) {
                dialog.transferOperationUpdated(fileOperation);
            }
        }
    }

    /**
     * Only ACTION_BACK_WELCOME does anything; ACTION_NONE and any other value leave the activity
     * as it is.
     */
    public static void checkAndPerformEndTransferAction (int action, Activity activity)
    {
        switch (action) {
            case ARMediaStorageTransferDialog.ACTION_BACK_WELCOME:
                endTransferActionBackWelcome (activity);
                break;

            default:
                break;
        }
    }

    private static void endTransferActionBackWelcome (Activity activity)
    {
        // Acts only when the activity is a MainARActivity; for any other activity, or null,
        // nothing happens.
        if (activity instanceof MainARActivity) {
            MainARActivity arActivity = (MainARActivity) activity;

            arActivity.displayDefaultWelcome();
        }
    }
}
