/*
 * Tracks whether an ARDrone3 can take a photo and asks the drone to take one. Once a device
 * controller is attached, a local broadcast receiver passes notification-dictionary changes to
 * onNotificationDictionaryChanged. Mass storage list changes rerun the storage scan, and picture
 * state changes rerun the final-state computation, which may report a failed photo to delegates.
 * The state and reason kept by the base class move between BUSY, AVAILABLE and UNAVAILABLE, and
 * startRecording sends a request only from AVAILABLE, using the storage id chosen by the scan.
 * Detaching the device controller unregisters the receiver and drops to UNAVAILABLE.
 */
package com.renrinix.controller.recordcontrollers;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;

/**
 * Record controller for photo on ARDrone3
 */
public class ARDrone3PhotoRecordController extends ARMediaRecordController implements NotificationDictionaryReceiverDelegate {

    /**
     * Device controller
     */
    private ARDrone3DeviceController deviceController;

    /**
     * Receiver of notifications
     */
    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    /**
     * Current context
     */
    private Context context;

    /**
     * Current media error
     */
    private eARMEDIACONTROLLER_ERROR massStorageError;

    /**
     * Current mass storage id to use
     */
    private Integer currentMassStorageId;

    /**
     * Initialize broadcast receivers
     */
    private void initBroadcastReceivers () {

        // Created once here but registered only in setDeviceController, so callbacks arrive only
        // while a device controller is attached; this object is passed as the receiver's delegate.
        notificationDictionaryReceiver = new NotificationDictionaryReceiver (this);
    }

    /**
     * Register receivers on notifications
     */
    private void registerReceivers () {

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance (context);
        // Only broadcasts carrying exactly this action string reach the receiver.
        lbm.registerReceiver (notificationDictionaryReceiver, new IntentFilter ("DeviceControllerNotificationDictionaryChanged"));
    }

    /**
     * Unregister receivers on notifications
     */
    private void unregisterReceivers () {

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance (context);
        lbm.unregisterReceiver (notificationDictionaryReceiver);
    }

    /**
     * Constructor
     * @param context current context
     */
    public ARDrone3PhotoRecordController (Context context) {

        super ();

        // Starts BUSY with reason NOTREADY, so a startRecording call before any storage
        // information arrives fails to delegates with NOTREADY.
        setReason (eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY);
        setState (eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_BUSY);

        deviceController = null;
        // Stays NOTREADY until updateStorageMedia finds a mass storage list, and computeFinalState
        // keeps the state UNAVAILABLE while it does.
        massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY;
        currentMassStorageId = null;

        this.context = context;

        initBroadcastReceivers ();
    }

    /**
     * Retrieve current device controller
     * @return device controller
     */
    public ARDrone3DeviceController getDeviceController () {

        return deviceController;
    }

    /**
     * Set current device controller
     * @param deviceController device controller
     */
    public void setDeviceController (ARDrone3DeviceController deviceController) {

        // Only the null to non-null and non-null to null transitions act; replacing one controller
        // with another just swaps the field, with no re-registration and no refresh.
        boolean performRefresh = false;

        if ((this.deviceController != null) && (deviceController == null))
        {
            unregisterReceivers ();
            goToNotReady ();
        }
        else if ((this.deviceController == null) && (deviceController != null))
        {
            registerReceivers ();
            performRefresh = true;
        }

        // Must be assigned before the refresh, because onNotificationDictionaryChanged does
        // nothing while deviceController is null.
        this.deviceController = deviceController;

        if (performRefresh)
        {
            // A null dictionary forces a full rescan of the controller's stored dictionary, so
            // storage information received before attaching is taken into account.
            onNotificationDictionaryChanged (null);
        }
    }

    /**
     * Retrieve current mass storage id
     * @return current mass storage id
     */
    public Integer getCurrentMassStorageId () {

        // Null while no plugged, non-full internal storage has been found.
        return currentMassStorageId;
    }

    @Override
    public void startRecording () {

        if (deviceController != null) {
            // Only AVAILABLE sends a request; UNAVAILABLE and BUSY report the current reason to
            // delegates, and any other state is ignored.
            switch (getState ()) {
                case ARMEDIARECORDCONTROLLER_STATE_AVAILABLE:

                    // Switching to BUSY before the request makes a second call fail until a
                    // picture state notification runs computeFinalState and restores the state.
                    setReason (eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_INPROGRESS);
                    setState (eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_BUSY);

                    // AVAILABLE is set in this class only when massStorageError is OK, which
                    // updateStorageMedia sets together with currentMassStorageId; the id came from
                    // a byte, so byteValue keeps it intact.
                    deviceController.userRequestRecordPicture (currentMassStorageId.byteValue ());
                    break;

                case ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE:
                case ARMEDIARECORDCONTROLLER_STATE_BUSY:
                    for (ARMediaRecordControllerDelegate delegate : getDelegates ()) {
                        if (delegate != null) {
                            delegate.onARMediaRecordControllerFailed (this, getReason ());
                        }
                    }
                    break;

                default:
                    break;
            }
        }
        else
        {
            // Without a device controller, the call fails through goToNotReady, which also
            // notifies delegates.
            goToNotReady ();
        }
    }

    @Override
    public void stopRecording () {

        if (deviceController != null) {
            // Only BUSY reports a failure, with the current reason; AVAILABLE and UNAVAILABLE do
            // nothing.
            switch (getState ()) {
                case ARMEDIARECORDCONTROLLER_STATE_BUSY:
                    for (ARMediaRecordControllerDelegate delegate : getDelegates ()) {
                        if (delegate != null) {
                            delegate.onARMediaRecordControllerFailed (this, getReason ());
                        }
                    }
                    break;

                default:
                    break;
            }
        }
        else
        {
            goToNotReady ();
        }
    }

    /**
     * Set state to "not ready"
     */
    private void goToNotReady () {

        setReason (eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY);
        setState (eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE);

        // Delegates receive NOTREADY, and null entries in the delegate list are skipped.
        for (ARMediaRecordControllerDelegate delegate : getDelegates ()) {
            if (delegate != null) {
                delegate.onARMediaRecordControllerFailed (this, getReason ());
            }
        }
    }

    /**
     * Compute final state according to device's state and errors
     * @param photoTaken indicates if a photo has just been taken
     */
    private void computeFinalState (boolean photoTaken) {

        // Reads the controller's full stored dictionary, not the changed bundle; photoTaken is
        // true only when the change carried the picture state key.
        if (photoTaken && deviceController.getNotificationDictionary ().containsKey ("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedNotification")) {

            /**
             * We will only execute that part when a photo
             * has just been taken
             */

            Bundle photoTakenDictionary = deviceController.getNotificationDictionary ().getBundle ("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedNotification");
            byte eventKey = photoTakenDictionary.getByte ("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedNotificationStateKey");

            // A state byte of zero counts as a failed picture and any other value as success.
            boolean photoOk = (eventKey != 0);

            if (!photoOk) {

                // The reason reported here is worked out separately; the state set below still
                // depends only on massStorageError.
                eARMEDIACONTROLLER_ERROR reason = guessFailureReason ();
                for (ARMediaRecordControllerDelegate delegate : getDelegates ()) {
                    if (delegate != null) {
                        delegate.onARMediaRecordControllerFailed (this, reason);
                    }
                }
            }
        }

        // Whatever the photo outcome, storage decides the final state; after a good photo with OK
        // storage the state returns to AVAILABLE, re-enabling startRecording.
        if (massStorageError == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK) {
            setReason (eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK);
            setState (eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_AVAILABLE);
        }
        else {
            setReason (massStorageError);
            setState (eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE);
        }
    }

    /**
     * Called when notification from deviceController occured
     * @param dictionary dictionary of notifications, can be null
     */
    @Override
    public void onNotificationDictionaryChanged (Bundle dictionary) {

        if (deviceController != null) {

            // Null comes from setDeviceController when a controller is first attached and means
            // rescan everything.
            if (dictionary == null) {

                updateStorageMedia ();
                computeFinalState (false);
            }
            else {

                // The two checks are independent: a dictionary holding both keys runs
                // computeFinalState twice, the second time with photoTaken true.
                if (dictionary.containsKey ("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification")) {
                    updateStorageMedia ();
                    computeFinalState (false);
                }

                if (dictionary.containsKey ("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedNotification")) {
                    computeFinalState (true);
                }
            }
        }
    }

    /**
     * Step to update storage media
     */
    private void updateStorageMedia () {

        // Fields change only when the storage list key exists; otherwise earlier values remain,
        // such as NOTREADY at startup.
        ARBundle notificationDictionary = deviceController.getNotificationDictionary ();
        if (notificationDictionary.containsKey ("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification")) {

            Bundle commonStateMassStorageInfoStateListChanged = notificationDictionary.getBundle ("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification");

            // Reset before the scan so a storage that has disappeared does not keep its old id; if
            // nothing usable is plugged, the error stays NOSTORAGEMEDIA.
            currentMassStorageId = null;
            massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOSTORAGEMEDIA;

            for (String massStorageIdKey : commonStateMassStorageInfoStateListChanged.keySet ()) {
                Bundle infoDict = commonStateMassStorageInfoStateListChanged.getBundle (massStorageIdKey);

                // The id is read as a byte and widened to int.
                int massStorageId = infoDict.getByte ("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationMassStorageIdKey");
                boolean isPlugged = (infoDict.getByte ("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationPluggedKey") != 0);
                boolean isInternalMemory = (infoDict.getByte ("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationInternalKey") != 0);
                boolean isFull = (infoDict.getByte ("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationFullKey") != 0);

                if (isPlugged) {

                    // A full storage sets STORAGEMEDIAFULL unless an earlier entry already gave
                    // OK, so OK wins in either order: full then usable internal ends OK, and
                    // usable internal then full also ends OK.
                    if (isFull) {

                        if (massStorageError != eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK) {
                            massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_STORAGEMEDIAFULL;
                        }
                    }
                    else if (currentMassStorageId == null) {

                        if (isInternalMemory) {

                            currentMassStorageId = massStorageId;
                            massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK;
                        }
                    }
                }
            }
        }
    }

    /**
     * Try to guess failure reason by searching informations in device controller
     * @return error
     */
    private eARMEDIACONTROLLER_ERROR guessFailureReason () {

        // OK serves as a "nothing found yet" marker and is never returned.
        eARMEDIACONTROLLER_ERROR reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK;

        boolean mediaError = false;
        boolean lowBattery = false;

        if (deviceController == null) {
            reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY;
        }
        else {

            /* Search for low battery */
            ARBundle notififDict = deviceController.getNotificationDictionary ();
            if (notififDict.containsKey ("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification")) {
                Bundle alertState = notififDict.getBundle ("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification");
                if (alertState.containsKey ("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotificationStateKey")) {

                    int eventCode = alertState.getInt ("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotificationStateKey");

                    ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM newAlertState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.getFromValue (eventCode);
                    // Only the low and critical battery alerts count as a battery problem; any
                    // other alert value is ignored.
                    switch (newAlertState) {
                        case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_LOW_BATTERY:
                        case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_CRITICAL_BATTERY:
                            lowBattery = true;
                            break;

                        default:
                            break;
                    }
                }
            }

            /* Check for a mass storage error */
            if (massStorageError != eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK) {
                mediaError = true;
            }

            /* Set reason according to what we found */
            if (mediaError) {
                // In this branch the reason is still OK here, so a storage error becomes the
                // reason as is, for example STORAGEMEDIAFULL.
                if (reason == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK) {
                    reason = massStorageError;
                }
                else {
                    reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN;
                }
            }

            // With both problems, the reason is already the storage error and becomes UNKNOWN;
            // with only low battery, it becomes LOWBATTERY.
            if (lowBattery) {
                if (reason == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK) {
                    reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_LOWBATTERY;
                }
                else {
                    reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN;
                }
            }

            /* If we have no reason, set to Unknown */
            if (reason == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK) {
                // With neither a storage error nor a battery alert, the failure is reported as
                // UNKNOWN.
                reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN;
            }
        }

        return reason;
    }

}
