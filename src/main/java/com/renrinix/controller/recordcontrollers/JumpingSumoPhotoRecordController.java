/*
 * Tracks whether the linked Jumping Sumo device can take a picture and reports an available,
 * unavailable or busy state with a reason to delegates. Linking a device controller registers a
 * local broadcast receiver for notification-dictionary changes and forces an immediate recompute.
 * Unlinking it unregisters the receiver and reports not-ready. A change to the storage list reruns
 * the media selection and then the state computation, while a change to the picture state
 * recomputes the state and reports failures. startRecording sends a picture request with the
 * chosen storage id, and the controller stays busy until a later notification recomputes the
 * state.
 */
package com.renrinix.controller.recordcontrollers;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;

/**
 * Photo record controller for jumping sumo
 */
public class JumpingSumoPhotoRecordController extends ARMediaRecordController implements NotificationDictionaryReceiverDelegate {
	
	/**
	 * Null means no device is linked, and startRecording and stopRecording then fall through to
	 * goToNotReady.
	 */
	private JumpingSumoDeviceController deviceController;
	
	/**
	 * Result of the last storage scan: OK only when a plugged, non-full medium was found. It stays
	 * NOTREADY until a storage list has been seen.
	 */
	private eARMEDIACONTROLLER_ERROR massStorageError;
	/**
	 * Id of the best-scoring medium, also read as the previous choice to favour in the next scan.
	 */
	private Integer currentMassStorageId;
	
	/**
	 * Created once in the constructor but registered only while a device controller is linked.
	 */
	private NotificationDictionaryReceiver notificationDictionaryReceiver;

	private Context context;

	
	
	/**
	 * Photo record controller constructor
	 */
	public JumpingSumoPhotoRecordController (Context context) {
		
		super ();
		
		// Starts busy with a not-ready reason until a device controller is linked and
		// computeFinalState sets a real state.
		setReason (eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY);
		setState (eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_BUSY);
		
		this.deviceController = null;
		this.massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY;
		this.currentMassStorageId = null;
		
		this.context = context;
		initBroadcastReceivers();
	}
	
	/**
	 * Getter of linked device controller
	 * @return linked device controller
	 */
	public JumpingSumoDeviceController getDeviceController() {
		return this.deviceController;
	}
	
	/**
	 * Setter of linked device controller
	 * @param (JumpingSumoDeviceController) deviceController - The device controller used for sending commands and receiving states of the interested device
	 */
	public void setDeviceController (JumpingSumoDeviceController deviceController) {
		
		boolean performRefresh = false;
		
		// Registration changes only when the controller goes between null and non-null. Swapping
		// one controller for another keeps the current registration and skips the refresh.
		if ((this.deviceController != null) && (deviceController == null)) {
			unregisterReceivers ();
			goToNotReady ();
		} else if ((this.deviceController == null) && (deviceController != null)) {
			registerReceivers ();
			performRefresh = true;
		}
		
		// Assigned before the refresh because onNotificationDictionaryChanged ignores calls while
		// deviceController is null.
		this.deviceController = deviceController;
		
		if (performRefresh) {
			onNotificationDictionaryChanged (null);// call onNotificationDictionaryChanged with null value to force computing
		}
	}
	
	/**
	 * Current storage media id
	 * @return id of the selected storage media, or null if none
	 */
	public Integer getCurrentMassStorageId() {
		return currentMassStorageId;
	}
	
	@Override
	public void startRecording () {
		
		if (deviceController != null) {
			// Only the available and unavailable states send a request. Busy means a request is
			// already pending, so delegates just get the current reason.
			switch (this.getState ()) {
			case ARMEDIARECORDCONTROLLER_STATE_AVAILABLE:
			case ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE:
				setReason (eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_INPROGRESS);
				setState (eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_BUSY);
				// Cast mass storage id to byte type
				byte storageIdToSend = 0;
				// With no medium chosen the id sent is 0. byteValue keeps only the low 8 bits, so
				// 300 would be sent as 44.
				if (currentMassStorageId != null)
					storageIdToSend = currentMassStorageId.byteValue ();
				
				deviceController.userRequestRecordPicture (storageIdToSend);
				break;
			case ARMEDIARECORDCONTROLLER_STATE_BUSY:
				for (ARMediaRecordControllerDelegate delegate : getDelegates ()) {
					if (delegate != null)
						delegate.onARMediaRecordControllerFailed (this, getReason ());
				}
				break;
			default:
				break;
			}
		} else {
			goToNotReady ();
		}
	}
	
	@Override
	public void stopRecording () {
		
		if (deviceController != null) {
			switch (this.getState ()) {
			// Stopping does nothing in other states, because a picture is a single request with
			// nothing running to stop.
			case ARMEDIARECORDCONTROLLER_STATE_BUSY:
				// no way to stop a command in progress...
				for (ARMediaRecordControllerDelegate delegate : getDelegates ()) {
					if (delegate != null)
						delegate.onARMediaRecordControllerFailed (this, getReason ());
				}
				break;
			default:
				break;
			}
		} else {
			goToNotReady ();
		}
		
	}
	
	@Override
	public void onNotificationDictionaryChanged (Bundle dictionary) {
		
		if (deviceController != null) {
			// A null dictionary comes from setDeviceController. It runs both steps but reports no
			// picture failure.
			if (dictionary == null) {
				updateStorageMedia ();
				computeFinalState (false);
			} else {
				
				// Storage must be updated first because computeFinalState reads massStorageError.
				if (dictionary.containsKey("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification")) {
					// update information about storage media
					updateStorageMedia ();
					
					// compute new state
					computeFinalState (false);
				}
				
				// When both keys are present the state is computed twice, and errors are sent only
				// on this second pass.
				if (dictionary.containsKey("JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedNotification")) {
					// compute new state and send errors
					computeFinalState (true);
				}	
			}
		}
	}
	
	private void initBroadcastReceivers () {
		notificationDictionaryReceiver = new NotificationDictionaryReceiver (this);
	}
	
	private void registerReceivers () {
		LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance (context);
		// This action string must match the one used when the dictionary-change broadcast is sent.
		localBroadcastMgr.registerReceiver (notificationDictionaryReceiver, new IntentFilter ("DeviceControllerNotificationDictionaryChanged"));
	}
	
	private void unregisterReceivers () {
		LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance (context);
		localBroadcastMgr.unregisterReceiver (notificationDictionaryReceiver);
	}
	
	/**
	 * Every delegate is told NOTREADY, both on unlink and when a command arrives with no device
	 * linked.
	 */
	private void goToNotReady () {
		setReason (eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY);
		setState (eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE);
		for (ARMediaRecordControllerDelegate delegate : getDelegates ()) {
			if (delegate != null) {
				delegate.onARMediaRecordControllerFailed (this, getReason ());
			}
		}
	}
	
	private void computeFinalState (boolean sendErrors) {
		
		// Availability depends only on the storage scan. The picture state affects only the
		// failure report below.
		if (massStorageError == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK) {
			setReason (eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK);
			setState (eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_AVAILABLE);
		} else {
			setReason (massStorageError);
			setState (eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE);
		}
		
		// check if picture state is changed
		ARBundle notificationDictionary = deviceController.getNotificationDictionary ();
		// A missing picture-state entry counts as taken, so no failure is reported. A stored value
		// of 0 means the picture was not taken.
		boolean pictureTaken = true;
		if (notificationDictionary.containsKey ("JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedNotification")) {
			Bundle pictureStateChanged = notificationDictionary.getBundle ("JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedNotification");
			pictureTaken = (pictureStateChanged.getByte ("JumpingSumoDeviceControllerMediaRecordStatePictureStateChangedNotificationStateKey") != 0);
		}
		
		// picture was not taken, compute information to get failure reason
		if ((pictureTaken == false) && (sendErrors == true)) {
			// get failure reason
			eARMEDIACONTROLLER_ERROR errorReason = guessFailureReason ();
			// Delegates get the guessed reason, not the reason just set on the controller.
			for (ARMediaRecordControllerDelegate delegate : getDelegates ()) {
				if (delegate != null) {
					delegate.onARMediaRecordControllerFailed (this, errorReason);
				}
			}
		}
	}
	
	private void updateStorageMedia () {
		ARBundle notificationDictionary = deviceController.getNotificationDictionary ();
		// Without a storage list in the dictionary, the previous choice and error are kept
		// unchanged.
		if (notificationDictionary.containsKey ("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification")) {
			
			Bundle massStorageInfoStateList = notificationDictionary.getBundle ("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification");
			Integer lastPhotoStorageId = currentMassStorageId;
			currentMassStorageId = null;
			// Reset before rebuilding. If no plugged medium turns up, the result is NOSTORAGEMEDIA
			// with no current id.
			massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOSTORAGEMEDIA;
			int bestScore = 0;
			for (String massStorageIdKey : massStorageInfoStateList.keySet()) {
				Bundle massStorageInfoState = massStorageInfoStateList.getBundle(massStorageIdKey);
				
				int massStorageId = massStorageInfoState.getByte ("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationMassStorageIdKey");
				boolean isPlugged = (massStorageInfoState.getByte ("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationPluggedKey") != 0);
				boolean isInternalMemory = (massStorageInfoState.getByte ("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationInternalKey") != 0);
				boolean isFull = (massStorageInfoState.getByte ("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationFullKey") != 0);
				
				if (isPlugged) {
					if (isFull) {
						// A full medium downgrades the error to STORAGEMEDIAFULL only while no
						// usable medium has been found. A usable medium seen later still overrides
						// it with OK.
						if (massStorageError != eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
							massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_STORAGEMEDIAFULL;
					} else {
						// Scoring gives internal memory 10 and other media 20, plus 5 for the
						// previous choice. For example, a previously used internal medium scores
						// 15 and loses to an external one at 20. Because the comparison is
						// strictly greater, ties keep the first medium in key iteration order.
						int score = 10;
						if (! isInternalMemory)
							score += 10;
						if ((lastPhotoStorageId != null) && (massStorageId == lastPhotoStorageId)) {
							score += 5;
						}
						
						if (score > bestScore) {
							currentMassStorageId = massStorageId;
							massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK;
							bestScore = score;
						}
					}
				}
			}
		}
	}
	
	private eARMEDIACONTROLLER_ERROR guessFailureReason () {
		
		// ret starts at OK, so each cause found below either sets it or, if one is already set,
		// turns it into UNKNOWN.
		eARMEDIACONTROLLER_ERROR ret = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK;
		
		if (deviceController == null) {
			ret = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY;
		} else {
			ARBundle notififDict = deviceController.getNotificationDictionary ();
			boolean mediaError = false;
			boolean lowBattery = false;
			
			// battery alert
			if (notififDict.containsKey ("JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotification")) {
				Bundle alertState = notififDict.getBundle ("JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotification");
				if (alertState.containsKey ("JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotificationStateKey")) {
					// The alert value is stored as an int and mapped to the enum. Only low and
					// critical battery count.
					ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM newAlertState = ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.getFromValue (alertState.getInt ("JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotificationStateKey"));
					switch (newAlertState) {
					case ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_LOW_BATTERY:
					case ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_CRITICAL_BATTERY:
						lowBattery = true;
						break;
					default:
						break;
					}
				}
			}
			
			// media error
			if (massStorageError != eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK) {
				mediaError = true;
			}
			
			// mix errors
			if (mediaError) {
				// A media error is seen first, so it keeps its own reason. If a battery alert
				// follows, the combined result becomes UNKNOWN.
				if (ret == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
					ret = massStorageError;
				else
					ret = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN;
			}
			
			if (lowBattery) {
				if (ret == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
					ret = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_LOWBATTERY;
				else
					ret = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN;
			}
			
			// When no cause is recognised the result is UNKNOWN, so this method never returns OK.
			if (ret == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
				ret = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN;
		}
		
		return ret;
	}
}
