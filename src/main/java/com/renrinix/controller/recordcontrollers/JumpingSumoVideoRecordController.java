package com.renrinix.controller.recordcontrollers;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;

/**
 * The instances of the JumpingSumoVideoRecordController class can manage
 * video recording in a Jumping Sumo device.
 *
 * In order to create a new instance of this class, pass a Context as a parameter,
 * then assign the device controller:
 *
 *	JumpingSumoVideoRecordController recordController = new JumpingSumoVideoRecordController(context);
 *	recordController.setDeviceController(jumpingSumoDeviceController);
 *
 * This class also implements the NotificationDictionaryReceiverDelegate interface,
 * which allows this class to execute response actions when a notification dictionary is received.
 *
 */
public class JumpingSumoVideoRecordController extends ARMediaRecordController implements NotificationDictionaryReceiverDelegate
{
    /** The JumpingSumoDeviceController object that manages the device. */
	private JumpingSumoDeviceController deviceController;

	/** The NotificationDictionaryReceiver object that handles notification receptions. */
	private NotificationDictionaryReceiver notificationDictionaryReceiver;

	/** The Context object used to register the broadcast receivers. */
	private Context context;

	/** The current error reason concerning the mass storage change. */
	private eARMEDIACONTROLLER_ERROR massStorageError;

	/** The ID of the storage media used for recording. */
	private Integer currentMassStorageId;

	/**
	 * Creates an instance of JumpingSumoVideoRecordController.
	 *
	 * @param context Context object used to register the broadcast receivers.
	 */
	public JumpingSumoVideoRecordController(Context context) {
		super();

		setReason(eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY);
		setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_BUSY);

		deviceController = null;

		massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY;
		currentMassStorageId = null;

		this.context = context;
		
		// Receivers are created here but only registered once a device controller is assigned.
		// Until then the controller stays BUSY with reason NOTREADY.
		initBroadcastReceivers();
	}

	/**
	 * Returns the JumpingSumoDeviceController object that manages the media recording.
	 *
	 * @return The JumpingSumoDeviceController object that manages the media recording.
	 */
	public JumpingSumoDeviceController getDeviceController() {
		return deviceController;
	}

	/**
	 * Assigns a JumpingSumoDeviceController object to manage the media recording.
	 *
	 * @param deviceController JumpingSumoDeviceController object to assign to the controller.
	 */
	public void setDeviceController(JumpingSumoDeviceController deviceController) {
		// Only the null/non-null transitions change registration. Swapping one non-null controller
		// for another keeps the existing registration and skips the manual update.
		boolean updateNeeded = false;

		if((this.deviceController != null) && // Case 1: If there is an old device controller set, but the new one is invalid
		   (deviceController == null)) {
			// Unregister for notification receptions and set state to NotReady
			unregisterReceivers();
			goToNotReady();
		}
		else if((this.deviceController == null) && // Case 2: If there is no old device controller set, but the new one is valid
				(deviceController != null)) {
			// Register for notification receptions and do a manual update
			registerReceivers();
			updateNeeded = true;
		}

		// This must be assigned before the manual update below, because
		// onNotificationDictionaryChanged does nothing while deviceController is null.
		this.deviceController = deviceController;
		if(updateNeeded) {
			// A null dictionary triggers a full resync from the device controller's stored
			// notifications without notifying delegates.
			onNotificationDictionaryChanged(null);
		}
	}

	/**
	 * Returns the ID of the current storage media to use, or null if there is no suitable storage media to use.
	 *
	 * @return The ID of the current storage media to use, or null if there is no suitable storage media to use.
	 */
	public Integer getCurrentMassStorageId() {
		return currentMassStorageId;
	}

	@Override
	public void startRecording() {
		if (null != deviceController) {
			// Switch on recording state
			switch(getState()) {
				case ARMEDIARECORDCONTROLLER_STATE_AVAILABLE:
				// UNAVAILABLE is also allowed here, so a start is still sent when the storage
				// state is unknown. The device's video state notification later sets the real
				// state.
				case ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE: // Simply use a manual switch
					setReason(eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_INPROGRESS);
					// The state becomes BUSY before the command is sent. A second call made before
					// the device answers then takes the BUSY branch and is reported as failed.
					setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_BUSY);

					// Send a START command to jumpingSumo to start recording and assign the current media storage ID
					if (null!=currentMassStorageId ) {
						deviceController.userRequestRecordVideoStart(currentMassStorageId.byteValue());
					}
					else {
						// With no usable storage, id 0 is sent.
						deviceController.userRequestRecordVideoStart((byte)0);
					}

					break;
				// While a start or stop is pending, the request is refused and every delegate
				// receives the current reason (INPROGRESS after a start or stop).
				case ARMEDIARECORDCONTROLLER_STATE_BUSY:
					// Iterate through delegates
					for(ARMediaRecordController.ARMediaRecordControllerDelegate delegate : getDelegates())
					{
						if(null != delegate)
						{
							// Send a delegation response
							delegate.onARMediaRecordControllerFailed(this, getReason());
						}
					}
					break;
				// RECORDING falls through here, so starting while already recording is silently
				// ignored.
				default:
					break;
			}
		} else {
			goToNotReady();
		}
	}

	@Override
	public void stopRecording() {
		if (null != deviceController) {
			// Switch on recording state
			switch(getState()) {
				case ARMEDIARECORDCONTROLLER_STATE_AVAILABLE:
				case ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE: // The video is not running, but might be (state unknown anyway)
				// A stop is sent even when the local state says nothing is recording, because the
				// local state may not match the device.
				case ARMEDIARECORDCONTROLLER_STATE_RECORDING: // Video is or was being recorded, we must send to device a "stop recording" command
					// Send a STOP command to JumpingSumo to stop recording and assign the current media storage ID
					if (null!=currentMassStorageId ) {
						deviceController.userRequestRecordVideoStop(currentMassStorageId.byteValue());
					}
					else {
						deviceController.userRequestRecordVideoStop((byte)0);
					}

					setReason(eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_INPROGRESS);
					setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_BUSY);
					break;
				// A stop requested while BUSY is refused the same way as a start.
				case ARMEDIARECORDCONTROLLER_STATE_BUSY:
					// Iterate through delegates
					for(ARMediaRecordController.ARMediaRecordControllerDelegate delegate : getDelegates())
					{
						if(null != delegate)
						{
							// Send a delegation response
							delegate.onARMediaRecordControllerFailed(this, getReason());
						}
					}
					break;
				default:
					break;
			}
		} else {
			goToNotReady();
		}
	}

	@Override
	public void onNotificationDictionaryChanged(Bundle dictionary) {
		if (null != deviceController) {
			// A null dictionary means a manual update; otherwise only react to the relevant notifications
			if (dictionary == null) {
				updateStorageMedia();
				// A manual or storage-triggered update recomputes the state silently. Only a video
				// state notification can report a failure to delegates.
				computeFinalState(false); // no broadcast of the error
			}
			else {
				// Check if the mass storage info have changed to respond adequately
				if (dictionary.containsKey("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification")) {
					updateStorageMedia();
					computeFinalState(false); // no broadcast of the error
				}

				// Check if the media recording state has changed to respond adequately
				if (dictionary.containsKey("JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedNotification")) {
					// If both keys arrive in one dictionary, the storage update above runs first,
					// so this computation uses the fresh massStorageError.
					computeFinalState(true); // broadcast of the error
				}
			}
		}
	}

	/**
	 * Initializes the broadcast receivers for the current class.
	 */
	private void initBroadcastReceivers() {
		notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
	}

	/**
	 * Registers the broadcast receivers (for notification reception).
	 */
	private void registerReceivers() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
	}

	/**
	 * Unregisters the broadcast receivers (for notification reception).
	 */
	private void unregisterReceivers() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.unregisterReceiver(notificationDictionaryReceiver);
	}

	/**
	 * Sets the state of the current controller to NotReady.
	 */
	private void goToNotReady() {
		// Set the reason and the state
		setReason(eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY);
		// Every delegate is told about the failure with reason NOTREADY.
		setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE);

		// Iterate through delegates
		for(ARMediaRecordController.ARMediaRecordControllerDelegate delegate : getDelegates())
		{
			if(null != delegate)
			{
				// Send a delegation response
				delegate.onARMediaRecordControllerFailed(this, getReason());
			}
		}
	}

	/**
	 * Computes the final recording state from the video state and the mass storage error.
	 * If broadcast is set, delegates are notified when the recording failed.
	 */
	private void computeFinalState(boolean broadcast) {
		// With no video state known yet, the state depends only on storage availability (see the
		// else branch below).
		if (deviceController.getNotificationDictionary().containsKey("JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedNotification")) {
			// Get the new state
			ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM newVideoState =
					ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM.getFromValue((deviceController.getNotificationDictionary()).getBundle("JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedNotification").getInt("JumpingSumoDeviceControllerMediaRecordStateVideoStateChangedNotificationStateKey"));

			// Any other video state leaves the state and reason unchanged, for example still BUSY
			// after a request.
			switch(newVideoState) {
				case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_STARTED:
					// The video is started: the controller is recording
					setReason(eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK);
					setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_RECORDING);
					break;
				case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_FAILED:
				case ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_STOPPED:
					// STOPPED is treated as a failure too when the storage is not usable. The
					// storage error takes precedence over the device's own report.
					boolean isFailed = false;
					if(newVideoState == ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM.ARCOMMANDS_JUMPINGSUMO_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_FAILED) {
						isFailed = true;
					}

					// Check if the media storage is correct (we are overriding the current reason)
					if (massStorageError == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
					{
						setReason(eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK);
						setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_AVAILABLE);
					}
					else {
						isFailed = true;
						// The storage error becomes the public reason, while delegates may receive
						// a different one from guessFailureReason.
						setReason(massStorageError);
						setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE);
					}

					// If we failed to stop or start the video, produce a delegation message
					if ((isFailed) && (broadcast)) {
						// we are in failed mode, compute the reason and notify the listeners
						eARMEDIACONTROLLER_ERROR reason = guessFailureReason (); // we may discover a different reason (low battery or storage full)
						for(ARMediaRecordController.ARMediaRecordControllerDelegate delegate : getDelegates()) {
							if(null != delegate) {
								// Send a delegation response
								delegate.onARMediaRecordControllerFailed(this, reason);
							}
						}
					}
					break;
				default:
					break;
			}
		}
		else {
			if (massStorageError == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK) {
				setReason(eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK);
				setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_AVAILABLE);
			}
			else {
				setReason(massStorageError); // issue of the storage media not available
				setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE);
			}
		}
	}

	/**
	 * Updates the current storage media (if needed)
	 */
	private void updateStorageMedia()
	{
		// Get access to the notification dictionary
		ARBundle notificationDictionary = deviceController.getNotificationDictionary();

		// Check if the mass storage info have changed to respond adequately
		if (notificationDictionary.containsKey("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification")) {
			// Read the new state
			Bundle commonStateMassStorageInfoStateListChanged = notificationDictionary.getBundle("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification");

			// Track the last storage ID (in order to be optimistic)
			Integer lastVideoStorageId = currentMassStorageId;

			// Reset the current video storage ID (default state)
			currentMassStorageId = null;

			// Reset the current media storage error (default state)
			massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOSTORAGEMEDIA;

			// The scoring method is used in order to know the best movie storage
			// A score of 10 or more means it is valid
			int scoring = 0;

			// Parse the full list of mass storages
			for(String massStorageIdKey : commonStateMassStorageInfoStateListChanged.keySet()) {
				// Get the info bundle
				Bundle infoDict = commonStateMassStorageInfoStateListChanged.getBundle(massStorageIdKey);

				// Read the storage info
				int massStorageId = infoDict.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationMassStorageIdKey");

				// The flags are bytes where any non-zero value means true.
				boolean isMassStoragePlugged = (infoDict.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationPluggedKey") != 0);
				boolean isMassStorageInternal = (infoDict.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationInternalKey") != 0);
				boolean isMassStorageFull = (infoDict.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationFullKey") != 0);

				// Only consider plugged storages that are not the internal memory
				if ((isMassStoragePlugged) && (!isMassStorageInternal))  {
					// Skip if the storage is full
					if (isMassStorageFull) {
						// Only update the error if it is not "OK" yet...
						if (massStorageError != eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK) {
							// A full storage only produces STORAGEMEDIAFULL while no usable
							// storage has been found. A later usable storage still sets OK. The
							// result is OK if any storage is usable, otherwise STORAGEMEDIAFULL if
							// any storage is full, otherwise NOSTORAGEMEDIA.
							massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_STORAGEMEDIAFULL;
						}
					}
					else {
						// Example: two usable storages with ids 1 and 2, where 2 was the previous
						// choice. Id 1 scores 10 and id 2 scores 20, so id 2 is kept whatever the
						// key order. Without a previous match, the first usable storage iterated
						// wins, because ties do not replace it.
						int localScoring = 10; // Base score (valid mass storage)

						// Check if the the current video storage is identical to the last
						if ((lastVideoStorageId != null) && (massStorageId == lastVideoStorageId)) {
							// The int is compared by value here because lastVideoStorageId is
							// unboxed.
							localScoring += 10; // Optimistic bonus!
						}

						// Only keep the highest score
						if (localScoring > scoring) {
							// The id comes from a byte, so it fits back into the byteValue() sent
							// with start and stop.
							currentMassStorageId = massStorageId;
							scoring = localScoring;

							// Mark as OK
							massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK;
						}
					}
				}
			}
		}
	}

	/**
	 * Determines the reason of the failure while trying to start or stop the video
	 * @return The video (re)start error.
	 */
	private eARMEDIACONTROLLER_ERROR guessFailureReason () {
		// Initialize variables
		boolean hasCriticalError = false;
		// Battery and storage problems are collected separately so that a combination of both can
		// be reported as UNKNOWN.
		boolean isLowBattery = false;
		// The reason starts as OK only as a marker for "no cause found yet"; the method never
		// returns OK.
		eARMEDIACONTROLLER_ERROR reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK;

		// Check that the device controller is set
		if (null == deviceController) {
			// When no device controller is set, NOTREADY is returned without inspecting any state.
			reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY;
		}
		else {
			// Get a reference to the notification dictionary
			ARBundle notififDict = deviceController.getNotificationDictionary();

			// First, check if the battery is low (in order to return the correct cause)
			if (notififDict.containsKey("JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotification")) {
				// Read the new state
				Bundle alertState = notififDict.getBundle("JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotification");

				// Read the alert state if present
				if (alertState.containsKey("JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotificationStateKey")) {
					ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM newAlertState = ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.getFromValue(alertState.getInt("JumpingSumoDeviceControllerPilotingStateAlertStateChangedNotificationStateKey"));

					// Check for battery alerts
					switch(newAlertState) {
						case ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_LOW_BATTERY:
						case ARCOMMANDS_JUMPINGSUMO_PILOTINGSTATE_ALERTSTATECHANGED_STATE_CRITICAL_BATTERY:
							// Both low and critical battery alerts map to LOWBATTERY.
							isLowBattery = true;
							break;
						default:
							break;
					}
				}
			}

			// Before sending back a generic error, check if the media storage is correct
			if (massStorageError == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK) {
				hasCriticalError = false; // false otherwise - no error!
			}
			else {
				hasCriticalError = true;
			}

			// If something bad happened..
			if (hasCriticalError) {
				// Because reason is still OK at this point, the storage error is always the one
				// taken here.
				if (reason == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK) {
					reason = massStorageError;
				}
				else {
					// This branch is never taken with the current order of checks.
					reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN;
				}
			}

			// Check if the battery is low
			if (isLowBattery) {
				// A low battery together with a storage error gives UNKNOWN, not either specific
				// cause.
				if (reason == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK) {
					reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_LOWBATTERY;
				}
				else {
					reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN;
				}
			}

			// If everything is ok and we have no clue of what happened
			if (reason == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK) {
				// A failure with no identifiable cause is still reported, as UNKNOWN.
				reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN; // return an unknown state
			}
		}

		return reason;
	}
}
