/*
 * Exposes photo capture on a fixed-wing device through the ARMediaRecordController state and
 * delegate model. Attaching a device controller registers a local broadcast receiver. Each later
 * notification-dictionary change re-reads the device's mass storage list, picks a plugged,
 * non-full internal storage, and sets AVAILABLE or UNAVAILABLE from that storage verdict.
 * startRecording asks the device for a picture on the chosen storage and switches to BUSY until
 * the next relevant notification recomputes the state. A picture-state notification that shows no
 * success is reported to delegates with a guessed reason. Detaching the device controller
 * unregisters the receiver and reports not-ready.
 */
package com.renrinix.controller.recordcontrollers;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;

import java.util.Set;

public class FixedWingPhotoRecordController extends ARMediaRecordController implements NotificationDictionaryReceiverDelegate
{
    /**
     * Null means no device is attached. Every record and notification path checks this field first
     * and does nothing or goes to not-ready while it is null.
     */
    private FixedWingDeviceController deviceController;
    private Context context;
    /**
     * Created once in the constructor, but it only receives broadcasts between registerReceivers
     * and unregisterReceivers, which setDeviceController drives.
     */
    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    /**
     * Holds the storage verdict separately from the base reason, because startRecording overwrites
     * the reason with INPROGRESS while computeFinalState later restores the state from this field.
     */
    private ARMediaRecordController.eARMEDIACONTROLLER_ERROR massStorageError;
    /**
     * Non-null only while massStorageError is OK, since updateStorageMedia sets the two together;
     * AVAILABLE therefore implies this id can be unboxed in startRecording.
     */
    private Integer currentMassStorageId;

    public FixedWingPhotoRecordController(Context context)
    {
        // Starts as BUSY with NOTREADY until a device controller is attached and the first refresh
        // runs.
        this.setReason(ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY);
        this.setState(ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_BUSY);

        this.deviceController = null;
        this.massStorageError = ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY;
        this.currentMassStorageId = null;
        this.context = context;

        this.initBroadcastReceivers();
    }

    public FixedWingDeviceController getDeviceController()
    {
        return this.deviceController;
    }

    /**
     * Only the null-to-non-null and non-null-to-null transitions change registration. Swapping one
     * non-null controller for another keeps the receiver registered and triggers no refresh.
     */
    public void setDeviceController(FixedWingDeviceController deviceController)
    {
        boolean performRefresh = false;

        if ((this.deviceController != null) && (deviceController == null))
        {
            this.unregisterReceivers();
            this.goToNotReady();
        }
        else if ((this.deviceController == null) && (deviceController != null))
        {
            this.registerReceivers();
            performRefresh = true;
        }

        // Assigned before the refresh, because onNotificationDictionaryChanged ignores calls while
        // the field is still null.
        this.deviceController = deviceController;

        if (performRefresh)
        {
            // A null dictionary requests a full refresh from the device's current notification
            // dictionary rather than from a single change.
            this.onNotificationDictionaryChanged(null);
        }
    }

    public Integer getCurrentMassStorageId()
    {
        return this.currentMassStorageId;
    }

    // ** Record methods **

    @Override
    public void startRecording()
    {
        if (this.deviceController != null)
        {
            switch (this.getState())
            {
                case ARMEDIARECORDCONTROLLER_STATE_AVAILABLE:
                    this.setReason(ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_INPROGRESS);
                    this.setState(ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_BUSY);

                    // Safe to unbox here only because AVAILABLE is reached solely when
                    // massStorageError is OK, which updateStorageMedia sets together with a
                    // non-null id.
                    this.deviceController.userRequestRecordPicture(this.currentMassStorageId.byteValue());
                    break;

                // A request while unavailable or already capturing is not queued; delegates get
                // the current reason, such as NOSTORAGEMEDIA or INPROGRESS, as a failure.
                case ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE:
                case ARMEDIARECORDCONTROLLER_STATE_BUSY:
                    for (ARMediaRecordController.ARMediaRecordControllerDelegate delegate : getDelegates())
                    {
                        if (delegate != null)
                        {
                            delegate.onARMediaRecordControllerFailed(this, this.getReason());
                        }
                    }
                    break;

                // Any other state is ignored without notifying delegates.
                default:
                    break;
            }
        }
        else
        {
            this.goToNotReady();
        }
    }

    @Override
    public void stopRecording()
    {
        if (this.deviceController != null)
        {
            switch (this.getState())
            {
                case ARMEDIARECORDCONTROLLER_STATE_BUSY:
                    for (ARMediaRecordController.ARMediaRecordControllerDelegate delegate : getDelegates())
                    {
                        if (delegate != null)
                        {
                            delegate.onARMediaRecordControllerFailed(this, this.getReason());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        else
        {
            this.goToNotReady();
        }
    }

    // ** NotificationDictionaryReceiverDelegate methods **

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary)
    {
        if (this.deviceController != null)
        {
            if (dictionary == null)
            {
                this.updateStorageMedia();

                this.computeFinalState(false);
            }
            else
            {
                if (dictionary.containsKey("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification"))
                {
                    this.updateStorageMedia();

                    // Storage changes recompute the state silently, because they are not the
                    // answer to a capture request.
                    this.computeFinalState(false);
                }

                if (dictionary.containsKey("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedNotification"))
                {
                    // Only a picture-state change passes true, so a capture that did not succeed
                    // is reported to delegates. Either way the state leaves BUSY.
                    this.computeFinalState(true);
                }
            }
        }
    }

    // Broadcast receiver
    private void initBroadcastReceivers()
    {
        this.notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceivers()
    {
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(this.context);

        // The receiver only gets broadcasts sent with this action through the same context's
        // LocalBroadcastManager.
        localBroadcastMgr.registerReceiver(this.notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterReceivers()
    {
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(this.context);

        localBroadcastMgr.unregisterReceiver(this.notificationDictionaryReceiver);
    }

    /**
     * Used both when the device controller is detached and when a record call arrives without one.
     * Delegates hear NOTREADY each time.
     */
    private void goToNotReady()
    {
        this.setReason(ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY);
        this.setState(ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE);

        for (ARMediaRecordController.ARMediaRecordControllerDelegate delegate : this.getDelegates())
        {
            if (delegate != null)
            {
                delegate.onARMediaRecordControllerFailed(this, this.getReason());
            }
        }
    }

    private void computeFinalState(boolean notifyErrors)
    {
        // Success means the device's picture-state bundle exists and its state byte is nonzero.
        // The containsKey check short-circuits before getBundle, so a missing entry counts as
        // failure rather than a lookup on null.
        boolean success = this.deviceController.getNotificationDictionary().containsKey("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedNotification") &&
                          (this.deviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedNotification").getByte("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedNotificationStateKey") != 0);

        if (!success && notifyErrors)
        {
            ARMediaRecordController.eARMEDIACONTROLLER_ERROR reason = this.guessFailureReason();

            for (ARMediaRecordController.ARMediaRecordControllerDelegate delegate : this.getDelegates())
            {
                if (delegate != null)
                {
                    delegate.onARMediaRecordControllerFailed(this, reason);
                }
            }
        }

        // The resulting state depends only on the storage verdict, not on success, so a failed
        // capture still returns to AVAILABLE when storage is usable.
        if (this.massStorageError == ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
        {
            this.setReason(ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK);
            this.setState(ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_AVAILABLE);
        }
        else
        {
            this.setReason(this.massStorageError);
            this.setState(ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE);
        }
    }

    private void updateStorageMedia()
    {
        // If the device has never sent a storage list, the previous id and verdict are left
        // unchanged.
        ARBundle notificationDictionary = this.deviceController.getNotificationDictionary();

        if (notificationDictionary.containsKey("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification"))
        {
            Bundle commonStateMassStorageInfoStateListChanged = notificationDictionary.getBundle("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification");

            // Reset before scanning, so a list with no plugged entries yields NOSTORAGEMEDIA with
            // no id.
            this.currentMassStorageId = null;
            this.massStorageError = ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOSTORAGEMEDIA;
            Set<String> elementKeys = commonStateMassStorageInfoStateListChanged.keySet();

            for (String massStorageIdKey : elementKeys)
            {
                Bundle infoDict = commonStateMassStorageInfoStateListChanged.getBundle(massStorageIdKey);
                // Bundle.getByte returns 0 for a missing key, so an entry without a flag counts as
                // unplugged, non-internal or not full.
                int massStorageId = infoDict.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationMassStorageIdKey");

                boolean isPlugged = infoDict.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationPluggedKey") != 0;
                boolean isInternalMemory = infoDict.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationInternalKey") != 0;
                boolean isFull = infoDict.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationFullKey") != 0;

                if (isPlugged)
                {
                    if (isFull)
                    {
                        // A full storage only downgrades a non-OK verdict. Once a usable internal
                        // storage is found, later full entries cannot override it, so the result
                        // does not depend on keySet order. For example, a full internal entry plus
                        // a non-full internal entry gives OK in either order.
                        if (this.massStorageError != ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
                        {
                            this.massStorageError = ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_STORAGEMEDIAFULL;
                        }
                    }
                    else if ((this.currentMassStorageId == null) && isInternalMemory)
                    {
                        this.currentMassStorageId = massStorageId;
                        this.massStorageError = ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK;
                    }
                }
            }
        }
    }

    /**
     * Combines storage and battery conditions into one reason. For example, a full storage alone
     * gives STORAGEMEDIAFULL, low battery alone gives LOWBATTERY, and both together or neither
     * give UNKNOWN.
     */
    private ARMediaRecordController.eARMEDIACONTROLLER_ERROR guessFailureReason()
    {
        ARMediaRecordController.eARMEDIACONTROLLER_ERROR reason = ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK;
        if (this.deviceController == null)
        {
            reason = ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY;
        }
        else
        {
            ARBundle notififDict = this.deviceController.getNotificationDictionary();
            boolean lowBattery = false;

            // Low and critical battery alerts both count as low battery. A missing alert entry or
            // key leaves the flag false.
            if (notififDict.containsKey("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification"))
            {
                Bundle alertState = notififDict.getBundle("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification");

                if (alertState.containsKey("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotificationStateKey"))
                {
                    ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM newAlertState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.getFromValue(alertState.getInt("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotificationStateKey"));

                    switch (newAlertState)
                    {
                        case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_LOW_BATTERY:
                        case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_CRITICAL_BATTERY:
                            lowBattery = true;
                            break;
                        default:
                            break;
                    }

                }
            }

            // Any non-OK storage verdict counts as a media error and is reported as its own
            // reason, for example NOSTORAGEMEDIA.
            boolean mediaError = this.massStorageError != ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK;

            if (mediaError)
            {
                if (reason == ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
                {
                    reason = this.massStorageError;
                }
                else
                {
                    reason = ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN;
                }
            }

            if (lowBattery)
            {
                // A reason already set by the media check means two causes apply, and these
                // collapse to UNKNOWN rather than one being preferred.
                if (reason == ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
                {
                    reason = ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_LOWBATTERY;
                }
                else
                {
                    reason = ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN;
                }
            }

            // Reaching here still OK means the capture failed for no cause that can be seen, so
            // UNKNOWN is reported instead of OK.
            if (reason == ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
            {
                reason = ARMediaRecordController.eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN;
            }
        }

        return reason;
    }
}
