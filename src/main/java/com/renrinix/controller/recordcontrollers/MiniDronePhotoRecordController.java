/*
 * Turns a mini drone device controller into a photo-record controller that tracks whether a
 * picture can be taken, on which mass storage, and reports failures to registered delegates.
 * Changes arrive as local broadcasts, and each one makes the controller re-read the storage list
 * and picture state from the device controller's notification dictionary. Attaching a device
 * controller registers the receiver and forces a full refresh. Detaching unregisters it and drops
 * to unavailable with a not-ready reason. A picture is requested only from AVAILABLE, which moves
 * the state to BUSY until the next picture-state notification recomputes it from the storage
 * situation.
 */
package com.renrinix.controller.recordcontrollers;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_MINIDRONE_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.MiniDroneDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;

public class MiniDronePhotoRecordController extends ARMediaRecordController implements NotificationDictionaryReceiverDelegate
{
    /**
     * Null means detached: public methods check this first, and the storage and state helpers are
     * only reached after that check, so they read it without one.
     */
    private MiniDroneDeviceController deviceController;

    private Context context;
    /**
     * Created once in the constructor, then registered or unregistered each time the device
     * controller goes between null and non-null.
     */
    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    // Media record information
    private eARMEDIACONTROLLER_ERROR massStorageError;
    /**
     * The first plugged, non-full storage found by updateStorageMedia, or null when none
     * qualifies; it is set together with the OK storage error, so it is non-null whenever the
     * state is AVAILABLE.
     */
    private Integer currentMassStorageId;

    public MiniDronePhotoRecordController(Context context)
    {
        super();

        // Starts BUSY with a not-ready reason until a device controller is attached and the first
        // refresh computes a real state.
        setReason(eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY);
        setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_BUSY);

        this.deviceController = null;
        this.massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY;
        this.currentMassStorageId = null;

        this.context = context;

        // Only creates the receiver; it receives nothing until setDeviceController registers it.
        this.initBroadcastReceivers();
    }

    public MiniDroneDeviceController getDeviceController()
    {
        return deviceController;
    }

    /**
     * Acts only on null-to-non-null or non-null-to-null changes; swapping one non-null controller
     * for another keeps the registration and skips the refresh.
     */
    public void setDeviceController(MiniDroneDeviceController deviceController)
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
        // Assigned before the refresh because onNotificationDictionaryChanged and its helpers read
        // this field and would do nothing while it is still null.
        this.deviceController = deviceController;

        if (performRefresh == true)
        {
            // A null dictionary stands for "everything changed", forcing a storage re-read and a
            // state recompute without reporting picture failures.
            this.onNotificationDictionaryChanged(null);
        }
    }

    public Integer getCurrentMassStorageId()
    {
        return currentMassStorageId;
    }

    @Override
    public void startRecording()
    {
        if (this.deviceController != null)
        {
            switch (this.getState())
            {
                case ARMEDIARECORDCONTROLLER_STATE_AVAILABLE:
                    // The INPROGRESS reason is what delegates receive if startRecording is called
                    // again before the picture-state notification returns the state to AVAILABLE
                    // or UNAVAILABLE.
                    this.setReason(eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_INPROGRESS);
                    this.setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_BUSY);
                    // Safe to unbox here because AVAILABLE is only reached when a storage id was
                    // chosen; the id was read with getByte, so byteValue keeps it unchanged.
                    this.deviceController.userRequestRecordPicture(currentMassStorageId.byteValue());
                    break;
                case ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE:
                // Reports the current reason: INPROGRESS while a picture is pending, NOTREADY
                // before the first refresh, or the storage error when unavailable.
                case ARMEDIARECORDCONTROLLER_STATE_BUSY:
                    for (ARMediaRecordControllerDelegate delegate : this.getDelegates())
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

    @Override
    public void stopRecording()
    {
        if (this.deviceController != null)
        {
            switch (this.getState())
            {
                // A photo has nothing to stop, so only a pending request (BUSY) is reported as a
                // failure; other states are ignored.
                case ARMEDIARECORDCONTROLLER_STATE_BUSY:
                    for (ARMediaRecordControllerDelegate delegate : this.getDelegates())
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

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionaryHash)
    {
        if (this.deviceController != null)
        {
            // A null dictionary comes from setDeviceController's forced refresh and is handled as
            // a full update.
            if (dictionaryHash == null)
            {
                this.updateStorageMedia();
                this.computeFinalState(false);
            }
            else
            {
                // Storage is re-read first, so a picture-state change arriving in the same
                // dictionary is evaluated against the new storage error.
                if (dictionaryHash.containsKey("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification"))
                {
                    this.updateStorageMedia();
                    this.computeFinalState(false);
                }
                if (dictionaryHash.containsKey("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotification"))
                {
                    // The only caller passing true, so a failed picture is reported only when the
                    // device actually announces a picture-state change.
                    this.computeFinalState(true);
                }
            }
        }
    }

    private void initBroadcastReceivers()
    {
        this.notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceivers()
    {
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(this.context);
        // The receiver only gets broadcasts with this action, sent through the same app-local
        // broadcast manager.
        localBroadcastMgr.registerReceiver(this.notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterReceivers()
    {
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(this.context);
        localBroadcastMgr.unregisterReceiver(this.notificationDictionaryReceiver);
    }

    private void goToNotReady()
    {
        this.setReason(eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY);
        this.setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE);
        // Delegates are told even on a plain detach, with the not-ready reason just set.
        for (ARMediaRecordControllerDelegate delegate : this.getDelegates())
        {
            if (delegate != null)
            {
                delegate.onARMediaRecordControllerFailed(this, this.getReason());
            }
        }
    }

    private void computeFinalState(boolean updateStateIfError)
    {
        // The state follows only the storage error; the picture state decides solely whether a
        // failure is also reported.
        if (this.massStorageError == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
        {
            this.setReason(eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK);
            this.setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_AVAILABLE);
        }
        else
        {
            this.setReason(this.massStorageError);
            this.setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE);
        }

        // Without a known picture state there is no failure to report
        boolean isPictureStateValid = true;
        if (this.deviceController.getNotificationDictionary().containsKey("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotification"))
        {
            Bundle cameraStateChanged = this.deviceController.getNotificationDictionary().getBundle("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotification");
            // A zero byte counts as a failed picture; any other value, or no entry at all, counts
            // as success.
            isPictureStateValid = (cameraStateChanged.getByte("MiniDroneDeviceControllerMediaRecordStatePictureStateChangedNotificationStateKey") != 0);
        }

        if ((isPictureStateValid == false) && (updateStateIfError == true))
        {
            // The failure reason is worked out separately from the reason just stored, so
            // delegates may get UNKNOWN or LOWBATTERY while getReason still reports OK.
            eARMEDIACONTROLLER_ERROR reason = this.guessFailureReason();
            for (ARMediaRecordControllerDelegate delegate : this.getDelegates())
            {
                if (delegate != null)
                {
                    delegate.onARMediaRecordControllerFailed(this, reason);
                }
            }
        }
    }

    private void updateStorageMedia()
    {
        ARBundle notificationDictionary = this.deviceController.getNotificationDictionary();
        // Without a storage list the previous id and error are kept unchanged.
        if (notificationDictionary.containsKey("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification"))
        {
            Bundle commonStateMassStorageInfoStateListChanged = notificationDictionary.getBundle("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification");
            // Both are reset before the scan, so a storage that disappears from the list can no
            // longer stay selected.
            this.currentMassStorageId = null;
            this.massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOSTORAGEMEDIA;

            for (String massStorageIdKey : commonStateMassStorageInfoStateListChanged.keySet())
            {
                Bundle infoDict = commonStateMassStorageInfoStateListChanged.getBundle(massStorageIdKey);
                // Read as a signed byte, so ids fall in -128..127 and convert back exactly in
                // startRecording.
                int massStorageId = infoDict.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationMassStorageIdKey");
                boolean isPlugged = infoDict.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationPluggedKey") != 0;
                boolean isFull = infoDict.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationFullKey") != 0;

                // Unplugged entries are skipped, so a list with only unplugged storage leaves
                // NOSTORAGEMEDIA.
                if (isPlugged == true)
                {
                    if (isFull == true)
                    {
                        // Full media only downgrades the error while no usable storage was found,
                        // so the result does not depend on key order: with id 0 full and id 1
                        // free, either order ends with OK and id 1.
                        if (this.massStorageError != eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
                        {
                            this.massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_STORAGEMEDIAFULL;
                        }
                    }
                    else
                    {
                        // Only the first usable storage in iteration order is kept; later free
                        // ones are ignored.
                        if (this.currentMassStorageId == null)
                        {
                            this.currentMassStorageId = massStorageId;
                            this.massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK;
                        }
                    }
                }
            }
        }
    }

    /**
     * Combines the possible causes: a single cause (storage error or low battery) is returned as
     * its own reason, both together give UNKNOWN, and neither gives UNKNOWN too.
     */
    private eARMEDIACONTROLLER_ERROR guessFailureReason()
    {
        boolean mediaError = false;
        boolean lowBattery = false;

        eARMEDIACONTROLLER_ERROR reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK;

        if (this.deviceController == null)
        {
            reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY;
        }
        else
        {
            ARBundle notififDict = this.deviceController.getNotificationDictionary();

            if (notififDict.containsKey("MiniDroneDeviceControllerPilotingStateAlertStateChangedNotification"))
            {
                Bundle alertState = notififDict.getBundle("MiniDroneDeviceControllerPilotingStateAlertStateChangedNotification");
                if (alertState.containsKey("MiniDroneDeviceControllerPilotingStateAlertStateChangedNotificationStateKey"))
                {
                    // The alert state is stored as an int and mapped back to the enumeration
                    // before checking for low or critical battery.
                    int stateValue = alertState.getInt("MiniDroneDeviceControllerPilotingStateAlertStateChangedNotificationStateKey");
                    ARCOMMANDS_MINIDRONE_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM value = ARCOMMANDS_MINIDRONE_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.getFromValue(stateValue);

                    switch (value)
                    {
                        case ARCOMMANDS_MINIDRONE_PILOTINGSTATE_ALERTSTATECHANGED_STATE_LOW_BATTERY:
                        case ARCOMMANDS_MINIDRONE_PILOTINGSTATE_ALERTSTATECHANGED_STATE_CRITICAL_BATTERY:
                            lowBattery = true;
                            break;
                        default:
                            break;
                    }
                }
            }

            // Reuses the error from the last storage scan, for example STORAGEMEDIAFULL when every
            // plugged storage is full.
            if (this.massStorageError != eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
            {
                mediaError = true;
            }

            if (mediaError == true)
            {
                if (reason == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
                {
                    reason = this.massStorageError;
                }
                else
                {
                    reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN;
                }
            }

            if (lowBattery == true)
            {
                // Example: a storage error already set the reason to NOSTORAGEMEDIA, so an added
                // low battery turns it into UNKNOWN.
                if (reason == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
                {
                    reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_LOWBATTERY;
                }
                else
                {
                    reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN;
                }
            }

            // A failed picture with no identifiable cause is still reported, as UNKNOWN rather
            // than OK.
            if (reason == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
            {
                reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN;
            }
        }

        return reason;
    }
}
