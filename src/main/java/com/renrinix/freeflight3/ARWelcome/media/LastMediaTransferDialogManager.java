/*
 * Asks whether to transfer the last flight's media and acts on the answer. On yes with a device
 * connected: a stored id of Integer.MAX_VALUE opens the media screen, an id matching the device's
 * first mass storage opens the mass storage screen, and any other id shows an error dialog.
 * Choosing the negative button in either dialog clears the saved-media flag and resets the id to
 * Integer.MAX_VALUE. Only the ask dialog is tracked in mDialog.
 */
package com.renrinix.freeflight3.ARWelcome.media;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.freeflight3.ARWelcome.R;
import com.renrinix.freeflight3.informations.LastMedia;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.MassStorageUtils;

import java.lang.ref.WeakReference;

public class LastMediaTransferDialogManager {
    @Nullable
    private ARAlertDialog mDialog;

    public void dismissDialog() {
        // The reference is kept after dismissal, so a later call dismisses the same dialog again.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public void showAskDialog(final MainARActivity activity) {
        // Any earlier ask dialog is dismissed first, so at most one is held.
        if (mDialog != null) {
            mDialog.dismiss();
        }

        final ARDISCOVERY_PRODUCT_ENUM productType = ARProductUtils.getDefaultProduct(ARProductUtils.getCurrentConnectedProduct(activity));
        // The JS product gets its own message text; every other product shares the other one.
        final String dialogText = activity.getString(productType.equals(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS) ? R.string.UT060003 : R.string.UT060002);
        // The id is read once here and fixed in the listener, so later preference changes do not
        // affect this dialog's answer.
        final int mediaMassStorage = LastMedia.getMassStorageId(activity);

        final OnTransferMediaPositiveButtonClick onTransferMediaPositiveButtonClick = new OnTransferMediaPositiveButtonClick(activity, mediaMassStorage);
        final OnTransferMediaNegativeButtonClick onTransferMediaNegativeButtonClick = new OnTransferMediaNegativeButtonClick(activity.getApplicationContext());

        final ARAlertDialog.Builder builder = new ARAlertDialog.Builder(activity);

        builder.setTitle(activity.getString(R.string.UT060000));
        builder.setMessage(dialogText);
        builder.setPositiveButton(activity.getString(R.string.UT060001), onTransferMediaPositiveButtonClick);
        builder.setNegativeButton(activity.getString(R.string.UT000001), onTransferMediaNegativeButtonClick);

        mDialog = builder.create();
        mDialog.show();

        // The listeners are built before the dialog exists, so the dialog is handed to them
        // afterwards; until then they skip dismissing.
        onTransferMediaPositiveButtonClick.setAssociatedDialog(mDialog);
        onTransferMediaNegativeButtonClick.setAssociatedDialog(mDialog);
    }

    private static class OnTransferMediaPositiveButtonClick implements View.OnClickListener {
        /**
         * Holds a strong reference to the activity for as long as the dialog keeps this listener.
         */
        private MainARActivity arActivity;
        private final int mediaMassStorage;
        private ARAlertDialog associatedDialog = null;

        public OnTransferMediaPositiveButtonClick(MainARActivity arActivity, int mediaMassStorage) {
            this.arActivity = arActivity;
            this.mediaMassStorage = mediaMassStorage;
        }

        public void setAssociatedDialog(ARAlertDialog dialog) {
            associatedDialog = dialog;
        }

        @Override
        public void onClick(View v) {
            if (null != associatedDialog) {
                associatedDialog.dismiss();
            }
            final DeviceController deviceController = arActivity.getDeviceController();
            // With no device controller the click only dismisses the dialog and leaves the stored
            // values unchanged.
            if (deviceController != null) {
                // Integer.MAX_VALUE means no particular storage, so no storage check is made.
                if (mediaMassStorage == Integer.MAX_VALUE) {
                    LastMedia.saveTransferLastMedia(arActivity, true);
                    arActivity.getMainNavigationController().openMediaFragment();
                } else {
                    final int currentConnectedMassStorage = MassStorageUtils.getFirstMassStorageId(deviceController);
                    // Example: a stored id of 2 with first storage 2 opens the mass storage
                    // screen; with first storage 4 the error dialog is shown instead.
                    if (currentConnectedMassStorage == mediaMassStorage) {
                        LastMedia.saveTransferLastMedia(arActivity, true);
                        arActivity.getMainNavigationController().openMassStorageFragment();
                    } else {
                        // The error dialog has only a negative button that resets the stored info.
                        // It is not kept in mDialog, so dismissDialog() does not close it.
                        final OnTransferMediaNegativeButtonClick onTransferMediaNegativeButtonClick = new OnTransferMediaNegativeButtonClick(arActivity.getApplicationContext());
                        final ARAlertDialog.Builder builder = new ARAlertDialog.Builder(arActivity);
                        builder.setTitle(arActivity.getString(R.string.UT060000));
                        builder.setMessage(arActivity.getString(R.string.UT060007));
                        builder.setNegativeButton(arActivity.getString(R.string.UT000001), onTransferMediaNegativeButtonClick);

                        final ARAlertDialog errorDialog = builder.create();
                        errorDialog.show();
                        onTransferMediaNegativeButtonClick.setAssociatedDialog(errorDialog);
                    }
                }
            }
        }
    }

    private static class OnTransferMediaNegativeButtonClick implements View.OnClickListener {
        /**
         * Weakly held, so a pending dialog does not keep the context alive.
         */
        private final WeakReference<Context> mContextRef;
        private ARAlertDialog associatedDialog = null;

        public OnTransferMediaNegativeButtonClick(@NonNull final Context context) {
            mContextRef = new WeakReference<Context>(context);
        }

        public void setAssociatedDialog(ARAlertDialog dialog) {
            associatedDialog = dialog;
        }

        @Override
        public void onClick(View v) {
            final Context context = mContextRef.get();
            // If the context has been collected, the click only dismisses the dialog.
            if (null != context) {
                LastMedia.saveHasSavedMediaInLastFlight(context, false);
                // These are the same reset values that
                // LastFlightStoreController.resetLastFlightInfo() writes.
                LastMedia.saveMassStorageId(context, Integer.MAX_VALUE);
            }

            if (null != associatedDialog) {
                associatedDialog.dismiss();
            }
        }
    }
}
