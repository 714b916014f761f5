/*
 * Shows a non-cancelable dialog that starts deleting the given file items as soon as it is built
 * and tracks how far the deletion has gone. It passes the target fragment (cast to
 * ARMediaStorageController) and a listener to a FileDeleteManager. When the manager reports the
 * loaded operation list, the dialog observes each operation and redraws the bar and the "n/total"
 * label on every change. On a success result it runs the pending end action and dismisses itself;
 * on an error it opens an ARMediaStorageDialogFragment and cancels itself. Both listeners hold the
 * dialog only weakly, so callbacks that arrive after it has been collected are dropped.
 */
package com.renrinix.freeflight3.ARMediaStorage;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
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
import com.renrinix.freeflight3.model.FileDeleteManager;
import com.renrinix.freeflight3.model.FileItem;
import com.renrinix.freeflight3.model.FileOperation;
import com.renrinix.freeflight3.model.FileOperationList;
import com.renrinix.freeflight3.model.IObserver;
import com.renrinix.freeflight3.model.MediaStoreError;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.lang.ref.WeakReference;

/**
 * <p>Screen which shows the progression of a deletion.</p>
 */
public class ARMediaStorageDeleteDialog extends DialogFragment {

    /**
     * Given to the delete manager; it forwards the list-loaded and result callbacks to this
     * dialog.
     */
    private final ManagerListener fileManagerListener = new ManagerListener(this);

    /**
     * Registered on each operation in deleteListUpdated and unregistered in onDestroyView.
     */
    private final FileOperationObserver fileOperationObserver = new FileOperationObserver(this);

    private ARAlertDialog alertDialog;
    private ARProgressBar progressBar;
    private ARLabel progressBarLabel;

    private FileDeleteManager deleteManager;

    private FileItem[] fileItems;

    /**
     * Null until the manager delivers the list, which is why onCancel and onDestroyView check it
     * before use.
     */
    private FileOperationList fileOperationList;

    /**
     * Action code read from the arguments and handed to ARMediaStorageTransferDialog once deletion
     * succeeds.
     */
    private int endAction;

    private static final String ARG_FILE_ITEM_ARRAY = "fileItems";

    private static final String ARG_END_ACTION = "endAction";

    /**
     * The items and end action go into the argument bundle rather than fields, so they survive
     * fragment re-creation; request code 2 tags the target-fragment link.
     */
    public static ARMediaStorageDeleteDialog newDialog(@NonNull Fragment targetFragment, @NonNull FileItem[] fileItemArray, int endAction) {
        ARMediaStorageDeleteDialog deleteDialog = new ARMediaStorageDeleteDialog();
        deleteDialog.setTargetFragment(targetFragment, 2);
        Bundle bundle = new Bundle();
        bundle.putParcelableArray(ARG_FILE_ITEM_ARRAY, fileItemArray);
        bundle.putInt(ARG_END_ACTION, endAction);
        deleteDialog.setArguments(bundle);
        return deleteDialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both the fragment and the dialog are made non-cancelable, so the dialog can only close
        // through its button or the result callbacks.
        setCancelable(false);

        final Activity activity = getActivity();

        final DialogHandler dialogHandler = new DialogHandler();

        final ARAlertDialog dialog = dialogHandler.initAlertDialog(getString(R.string.ME003020), "", activity, null);
        dialog.setCancelable(false);

        dialogHandler.addAlertDialogButton(getString(R.string.ME003001).toUpperCase(), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        }, activity);

        // Reuses the transfer layout: row 1 shows the deletion progress bar and label, and row 2
        // is hidden.
        View v = LayoutInflater.from(activity).inflate(R.layout.transfer_dialog, null);
        progressBar = (ARProgressBar) v.findViewById(R.id.progressBar1);
        progressBarLabel = (ARLabel) v.findViewById(R.id.label1);
        //We hide the second transfer row
        v.findViewById(R.id.transfer_row_2).setVisibility(View.GONE);
        progressBarLabel.setTextAndRefresh(getString(R.string.ME003018) + " : ");
        ARTheme.recursivelyApplyARTheme(v, ApplicationTheme.progressBarTheme());
        dialog.addElement(v);

        Fragment targetFragment = getTargetFragment();
        // The target fragment must be an ARMediaStorageController, otherwise this cast throws
        // ClassCastException.
        deleteManager = new FileDeleteManager((ARMediaStorageController) targetFragment, fileManagerListener);

        Bundle bundle = getArguments();
        fileItems = (FileItem[]) bundle.getParcelableArray(ARG_FILE_ITEM_ARRAY);
        endAction = bundle.getInt(ARG_END_ACTION);

        // Deletion starts here, on every call of onCreateDialog, and only after fileItems and
        // endAction have been read.
        deleteManager.deleteMedias(fileItems);

        alertDialog = dialog;

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Stops the manager and closes each listed operation; if the list has not arrived yet,
        // only the manager is told.
        deleteManager.cancelDelete();
        if (fileOperationList != null) {
            for (int i = 0; i < fileOperationList.size(); ++i) {
                fileOperationList.get(i).close();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the observer from every operation keeps further progress updates from reaching
        // views that are gone.
        deleteManager.close();
        if (fileOperationList != null) {
            for (int i = 0; i < fileOperationList.size(); ++i) {
                fileOperationList.get(i).unregisterObserver(fileOperationObserver);
            }
        }
    }

    /**
     * Called once the manager reports its list: stores it, observes each operation, and draws the
     * initial progress.
     */
    private void deleteListUpdated(FileOperationList deleteList) {
        fileOperationList = deleteList;
        for (int i = 0; i < fileOperationList.size(); ++i) {
            fileOperationList.get(i).registerObserver(fileOperationObserver);
        }
        updateProgress();
    }

    private void deleteOperationUpdated(FileOperation fileOperation) {
        updateProgress();
    }

    /**
     * Counts operations that succeeded with progress exactly 100 and shows that fraction. Example:
     * with 3 operations and 1 done, the bar gets 100*1/3 = 33 (integer division), and the label
     * reads 2/3 because it names the item in progress; once all are done it reads 3/3.
     */
    private void updateProgress() {
        FileOperationList operationList = fileOperationList;
        int fileOperationCount = operationList.size();
        // An empty list leaves the bar and label unchanged and avoids a division by zero.
        if (fileOperationCount == 0) return;

        int deletedItemCount = 0;
        for (int i = 0; i < fileOperationCount; ++i) {
            FileOperation operation = operationList.get(i);
            if (operation.isSucceeded()) {
                float progress = operation.getProgress();
                // if we get progression of 100%, then it's a successful deletion
                if (progress == 100.f) {
                    ++deletedItemCount;
                }
            }
        }

        int value = (100 * deletedItemCount) / fileOperationCount;
        progressBar.setProgress(value);
        progressBarLabel.setTextAndRefresh(String.format("%s : %d/%d", getString(R.string.ME003018), deletedItemCount == fileOperationCount ? deletedItemCount : deletedItemCount + 1, fileOperationCount));
    }

    /**
     * The error's details are not shown: the error dialog has a fixed title and message and one
     * negative button with no listener, so tapping that button only cancels the error dialog.
     */
    private void onDeleteError(MediaStoreError error) {
        DialogFragment dialog = ARMediaStorageDialogFragment.newInstance(getTargetFragment(), getString(R.string.ME003003),
                getString(R.string.ME003006), false, false, null, true, getString(R.string.ME003000).toUpperCase(), null);
        dialog.show(getFragmentManager(), "error_dialog");
        if (alertDialog != null) {
            alertDialog.cancel();  // dismiss this fragment when the error dialog is shown
        }
    }

    /**
     * Runs the waiting end action with the host activity before closing.
     */
    private void onDeleteSucceeded() {
        /* if an action is waiting when the end of the transfer occurs we make it here */
        ARMediaStorageTransferDialog.checkAndPerformEndTransferAction(endAction, getActivity());
        dismiss();
    }

    /**
     * The weak reference lets the manager outlive the dialog without keeping it alive; callbacks
     * that arrive after the dialog is gone do nothing.
     */
    private static class ManagerListener implements FileDeleteManager.FileDeleteManagerListener {
        private final WeakReference<ARMediaStorageDeleteDialog> dialogRef;

        public ManagerListener(@NonNull ARMediaStorageDeleteDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void onDeleteListLoaded(FileOperationList deleteList) {
            ARMediaStorageDeleteDialog dialog = dialogRef.get();
            if (dialog != null) {
                dialog.deleteListUpdated(deleteList);
            }
        }

        @Override
        public void onResult(MediaStoreError result) {
            ARMediaStorageDeleteDialog dialog = dialogRef.get();
            if (dialog != null) {
                // isSuccess decides between finishing normally and showing the error dialog.
                if (result.isSuccess()) {
                    dialog.onDeleteSucceeded();
                } else {
                    dialog.onDeleteError(result);
                }
            }
        }
    }

    /**
     * Ignores null notifications and any that arrive after the dialog has been collected.
     */
    private static class FileOperationObserver implements IObserver<FileOperation> {

        private final WeakReference<ARMediaStorageDeleteDialog> dialogRef;

        public FileOperationObserver(@NonNull ARMediaStorageDeleteDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void onChange(FileOperation object) {
            ARMediaStorageDeleteDialog dialog = dialogRef.get();
            if (dialog != null) {
                if (object != null) {
                    dialog.deleteOperationUpdated(object);
                }
            }
        }
    }

}
