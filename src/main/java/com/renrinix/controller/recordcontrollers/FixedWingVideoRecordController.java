/*
 * Tracks whether the fixed-wing device can record video, and drives start and stop requests for
 * it. Attaching a device controller registers a local broadcast receiver whose callback,
 * onNotificationDictionaryChanged, reacts to storage-list and video-state notifications by
 * re-reading the controller's stored notification dictionary. updateStorageMedia chooses a storage
 * id and a storage verdict from that dictionary. computeFinalState combines them with the reported
 * video state into the inherited state and reason. User requests hold the state at BUSY until the
 * device reports back, delegates learn of failures through onARMediaRecordControllerFailed, and
 * detaching the controller unregisters the receiver and forces the not-ready state.
 */
package com.renrinix.controller.recordcontrollers;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;

/**
 * Acts as its own notification delegate, so the receiver built in the constructor calls back into
 * this instance.
 */
public class FixedWingVideoRecordController extends ARMediaRecordController implements NotificationDictionaryReceiverDelegate
{
    // MARK: - Private attributes
    private FixedWingDeviceController deviceController;
    
    // MARK: - Private info
    private Integer currentMassStorageId;
    /**
     * Storage verdict read by computeFinalState and guessFailureReason: OK once a usable storage
     * is chosen, NOTREADY until the first storage list is read, then NOSTORAGEMEDIA or
     * STORAGEMEDIAFULL when none qualifies.
     */
    private eARMEDIACONTROLLER_ERROR massStorageError;
    
    // MARK: - Broadcast receivers
    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    
    /**
     * Needed by registerReceivers and unregisterReceivers to reach the LocalBroadcastManager.
     */
    private Context context;
    
    // MARK: - Getters/Setters
    public FixedWingDeviceController getDeviceController ()
    {
        return deviceController;
    }
    
    /**
     * Only the null-to-non-null and non-null-to-null transitions touch the receiver; replacing one
     * non-null controller with another keeps the existing registration and skips the refresh.
     */
    public void setDeviceController (FixedWingDeviceController deviceController)
    {
        boolean performRefresh = false;
        
        // On detach, the receiver is unregistered and delegates get a NOTREADY failure before the
        // field is cleared.
        if ((this.deviceController != null) && (deviceController == null))
        {
            // The controlled device controller is going to be not valid
            // Unregister all the broadcast receivers
            unregisterReceivers ();
            
            // Move to the reset state
            goToNotReady ();
        }
        else if ((this.deviceController == null) && (deviceController != null))
        {
            // A new controlled device controller is going to be set
            // Register all the broadcast receivers
            registerReceivers ();
            
            // Manually perform a state refresh
            performRefresh = true;
        }
        
        // Change the controlled device controller
        this.deviceController = deviceController;
        
        // Manually perform a state refresh if needed
        if (performRefresh)
        {
            // The refresh runs after the assignment because onNotificationDictionaryChanged
            // ignores calls while deviceController is null; the null dictionary rebuilds storage
            // and state from what the new controller already holds, without notifying delegates.
            onNotificationDictionaryChanged (null);
        }
    }
    
    public Integer getCurrentMassStorageId ()
    {
        return currentMassStorageId;
    }
    
    // MARK: - Life cycle
    public FixedWingVideoRecordController (Context context)
    {
        super ();
        
        // Compute the initial state
        setReason (eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY);
        // Starts BUSY with reason NOTREADY; the refresh done when a device controller is attached
        // replaces both.
        setState (eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_BUSY);
        
        // Initialize the private attributes
        deviceController = null;
        // Until a storage list has been read, computeFinalState reports UNAVAILABLE with this
        // NOTREADY reason.
        massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY;
        currentMassStorageId = null;
        
        // Store the application context
        this.context = context;
        
        // Initialize the broadcast receivers
        initBroadcastReceivers ();
    }
    
    // MARK: - User requests
    @Override
    public void startRecording ()
    {
        // Without a device controller, a start request only moves to UNAVAILABLE/NOTREADY and
        // notifies delegates of the failure.
        if (deviceController != null)
        {
            eARMEDIARECORDCONTROLLER_STATE currentState = getState ();
            switch (currentState)
            {
                // Both AVAILABLE and UNAVAILABLE send the request; the state stays BUSY/INPROGRESS
                // until a video-state notification lets computeFinalState set RECORDING or fall
                // back.
                case ARMEDIARECORDCONTROLLER_STATE_AVAILABLE:
                case ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE:
                {
                    // Update the state
                    setReason (eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_INPROGRESS);
                    setState (eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_BUSY);
                    
                    // Ask for the video record start
                    if (currentMassStorageId != null)
                    {
                        // The id was widened from a byte in updateStorageMedia, so byteValue
                        // restores it exactly; with no chosen storage, 0 is sent instead.
                        deviceController.userRequestRecordVideoStart (currentMassStorageId.byteValue ());
                    }
                    else
                    {
                        deviceController.userRequestRecordVideoStart ((byte) 0);
                    }
                    break;
                }
                // A request while BUSY is refused: delegates receive the current reason, e.g.
                // INPROGRESS while an earlier start or stop awaits the device.
                case ARMEDIARECORDCONTROLLER_STATE_BUSY:
                {
                    // Notify the failure
                    for (ARMediaRecordControllerDelegate currentDelegate : getDelegates ())
                    {
                        if (currentDelegate != null)
                        {
                            currentDelegate.onARMediaRecordControllerFailed (this, getReason ());
                        }
                    }
                    break;
                }
                // Starting while already recording is ignored and no one is notified.
                case ARMEDIARECORDCONTROLLER_STATE_RECORDING:
                default:
                {
                    break;
                }
            }
        }
        else
        {
            goToNotReady ();
        }
    }
    
    @Override
    public void stopRecording ()
    {
        if (deviceController != null)
        {
            eARMEDIARECORDCONTROLLER_STATE currentState = getState ();
            switch (currentState)
            {
                // Refused the same way as a start while BUSY.
                case ARMEDIARECORDCONTROLLER_STATE_BUSY:
                {
                    // Notify the failure
                    for (ARMediaRecordControllerDelegate currentDelegate : getDelegates ())
                    {
                        if (currentDelegate != null)
                        {
                            currentDelegate.onARMediaRecordControllerFailed (this, getReason ());
                        }
                    }
                    break;
                }
                // Only RECORDING sends a stop, and it too passes through BUSY until the device
                // reports STOPPED or FAILED.
                case ARMEDIARECORDCONTROLLER_STATE_RECORDING:
                {
                    // Update the state
                    setReason (eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_INPROGRESS);
                    setState (eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_BUSY);
                    
                    // Ask for the video record stop
                    if (currentMassStorageId != null)
                    {
                        deviceController.userRequestRecordVideoStop (currentMassStorageId.byteValue ());
                    }
                    else
                    {
                        deviceController.userRequestRecordVideoStop ((byte) 0);
                    }
                    break;
                }
                // Stopping when not recording does nothing and notifies no one.
                case ARMEDIARECORDCONTROLLER_STATE_AVAILABLE:
                case ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE:
                default:
                {
                    break;
                }
            }
        }
        else
        {
            goToNotReady ();
        }
    }
    
    // MARK: - DeviceController observer
    @Override
    public void onNotificationDictionaryChanged (Bundle dictionary)
    {
        // Notifications arriving after detachment are ignored.
        if (deviceController != null)
        {
            // A null dictionary, as passed by setDeviceController, means a full refresh; errors
            // stay silent because no request is being answered.
            if (dictionary == null)
            {
                // Update the storage media
                updateStorageMedia ();
                
                // Compute the final state
                computeFinalState (false);
            }
            else
            {
                // Storage changes recompute the state without notifying delegates.
                if (dictionary.containsKey ("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification"))
                {
                    // Update the storage media
                    updateStorageMedia ();
                    
                    // Compute the final state
                    computeFinalState (false);
                }
                
                // If both keys are present, storage is updated first and the state computed twice,
                // and this second, notifying pass sees the new storage verdict; video-state
                // changes notify because they answer start and stop requests.
                if (dictionary.containsKey ("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotification"))
                {
                    // Compute the final state
                    computeFinalState (true);
                }
            }
        }
    }
    
    // MARK: - Broadcast receivers
    private void initBroadcastReceivers()
    {
        // Created once and reused across every register and unregister cycle.
        notificationDictionaryReceiver = new NotificationDictionaryReceiver (this);
    }
    
    private void registerReceivers ()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        // Only broadcasts with this action reach onNotificationDictionaryChanged through the
        // receiver.
        lbm.registerReceiver (notificationDictionaryReceiver, new IntentFilter ("DeviceControllerNotificationDictionaryChanged"));
    }
    
    private void unregisterReceivers ()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.unregisterReceiver (notificationDictionaryReceiver);
    }

    // MARK: - Private functions
    private void goToNotReady ()
    {
        // Update the state
        setReason (eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY);
        setState (eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE);
        
        // Notify the failure
        for (ARMediaRecordControllerDelegate currentDelegate : getDelegates ())
        {
            if (currentDelegate != null)
            {
                currentDelegate.onARMediaRecordControllerFailed (this, getReason ());
            }
        }
    }
    
    // MARK: - Compute state
    private void computeFinalState (boolean notifyErrors)
    {
        // Test if a record state has been received
        ARBundle notificationDictionary = deviceController.getNotificationDictionary ();
        // Reads the controller's accumulated dictionary, not the incoming one, so the last
        // reported video state is reused on every recomputation; with none reported yet, the state
        // follows the storage verdict alone.
        if (notificationDictionary.containsKey ("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotification"))
        {
            // A state has been received, update the current state
            ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM newVideoState =
                    ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM.getFromValue (notificationDictionary.getBundle ("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotification").getInt ("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotificationStateKey"));
            // Video states other than STARTED, STOPPED and FAILED leave state and reason
            // unchanged.
            switch (newVideoState)
            {
            case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_STARTED:
            {
                setReason (eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK);
                setState (eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_RECORDING);
                break;
            }
            case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_STOPPED:
            case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_FAILED:
            {
                boolean failed = false;
                if (newVideoState == ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_FAILED)
                {
                    failed = true;
                }
                
                // With usable storage, a stop or a failure returns to AVAILABLE/OK.
                if (massStorageError == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
                {
                    setReason (eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK);
                    setState (eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_AVAILABLE);
                }
                else
                {
                    // getState still returns the state from before this update, so a recording
                    // that ends while storage is unusable counts as failed even when the device
                    // reports STOPPED. Example: storage fills while recording, STOPPED arrives
                    // with STORAGEMEDIAFULL, so failed becomes true and the state becomes
                    // UNAVAILABLE with that reason.
                    if (getState () == eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_RECORDING)
                    {
                        failed = true;
                    }
                    
                    setReason (massStorageError);
                    setState (eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE);
                }
                
                // Delegates hear of a failure only on the notifying path, and with the reason from
                // guessFailureReason, which may differ from the reason just stored.
                if ((failed) && (notifyErrors))
                {
                    // compute the failure reason
                    eARMEDIACONTROLLER_ERROR reason = guessFailureReason ();
                    
                    // Notify the failure
                    for (ARMediaRecordControllerDelegate currentDelegate : getDelegates ())
                    {
                        if (currentDelegate != null)
                        {
                            currentDelegate.onARMediaRecordControllerFailed (this, reason);
                        }
                    }
                }
                
                break;
            }
            default:
            {
                break;
            }
            }
        }
        else
        {
            // No video state has been received yet.
            if (massStorageError == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
            {
                setReason (eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK);
                setState (eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_AVAILABLE);
            }
            else
            {
                setReason (massStorageError);
                setState (eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE);
            }
        }
    }
    
    /**
     * Rebuilds both storage fields from scratch whenever the list is present; when it is absent
     * they keep their previous values.
     */
    private void updateStorageMedia ()
    {
        ARBundle notificationDictionary = deviceController.getNotificationDictionary ();
        if (notificationDictionary.containsKey ("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification"))
        {
            Bundle commonStateMassStorageInfoStateListChanged = notificationDictionary.getBundle ("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification");
            currentMassStorageId = null;
            // Reset first, so a list with no usable entry, including an empty one, ends as
            // NOSTORAGEMEDIA with no id.
            massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOSTORAGEMEDIA;
            for (String massStorageIdKey : commonStateMassStorageInfoStateListChanged.keySet ())
            {
                Bundle infoDict= commonStateMassStorageInfoStateListChanged.getBundle (massStorageIdKey);
                int massStorageId = (int) infoDict.getByte ("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationMassStorageIdKey");
                // Flags arrive as bytes, and any nonzero value counts as true.
                boolean isPlugged = (infoDict.getByte ("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationPluggedKey") != 0) ? true : false;
                boolean isInternalMemory = (infoDict.getByte ("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationInternalKey") != 0) ? true : false;
                boolean isFull = (infoDict.getByte ("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationFullKey") != 0) ? true : false;
                
                if (isPlugged == true)
                {
                    if (isFull == true)
                    {
                        // A full storage sets STORAGEMEDIAFULL only while no usable storage has
                        // been chosen, and a later usable entry still overrides it. Example: a
                        // full internal entry then a free internal one give the second id and OK;
                        // a free external entry alone gives NOSTORAGEMEDIA.
                        if (massStorageError != eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
                        {
                            massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_STORAGEMEDIAFULL;
                        }
                    }
                    else
                    {
                        // Only the first plugged, non-full internal storage met is chosen; an
                        // external storage is never selected.
                        if ((currentMassStorageId == null) && (isInternalMemory == true))
                        {
                            currentMassStorageId = massStorageId;
                            massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Merges the low-battery alert and the storage verdict into one reason: exactly one cause
     * yields that cause, while both or neither yield UNKNOWN. Example: STORAGEMEDIAFULL with a
     * LOW_BATTERY alert gives UNKNOWN; LOW_BATTERY alone gives LOWBATTERY.
     */
    private eARMEDIACONTROLLER_ERROR guessFailureReason ()
    {
        eARMEDIACONTROLLER_ERROR reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK;
        boolean lowBattery = false;
        boolean mediaError = false;
        
        if (deviceController == null)
        {
            reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY;
        }
        else
        {
            // Get the current alert state and the low battery alert
            ARBundle notififDict = deviceController.getNotificationDictionary ();
            // Without an alert entry or its state key, the battery is treated as not low.
            if (notififDict.containsKey ("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification"))
            {
                Bundle alertState = notififDict.getBundle ("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification");
                if (alertState.containsKey ("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotificationStateKey"))
                {
                    ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM newAlertState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.getFromValue (alertState.getInt ("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotificationStateKey"));
                    switch (newAlertState)
                    {
                        // A critical battery alert counts as low battery too.
                        case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_LOW_BATTERY:
                        case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_CRITICAL_BATTERY:
                        {
                            lowBattery = true;
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
            
            // Has a media error been found ?
            if (massStorageError != eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
            {
                mediaError = true;
            }
            
            // Compute the failure reason
            if (mediaError)
            {
                if (reason == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
                {
                    reason = massStorageError;
                }
                else
                {
                    reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN;
                }
            }
            
            if (lowBattery)
            {
                if (reason == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
                {
                    reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_LOWBATTERY;
                }
                else
                {
                    reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN;
                }
            }
            
            if (reason == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
            {
                reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN;
            }
        }
        
        return reason;
    }
}
