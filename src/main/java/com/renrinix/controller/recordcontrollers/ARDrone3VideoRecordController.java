/*
 * Drives video recording on a drone through an ARDrone3DeviceController and keeps the base class's
 * state and reason in step with what the drone reports. Once a device controller is set, a local
 * broadcast receiver is registered, and each change to the notification dictionary runs
 * updateStorageMedia to pick a storage and set massStorageError, then computeFinalState to turn
 * the drone's video state and that error into the controller state. startRecording and
 * stopRecording move to BUSY and send a request with the chosen storage id; the final state
 * arrives later through notifications. Failures go to delegates, and guessFailureReason names a
 * cause from storage and battery alerts.
 */
package com.renrinix.controller.recordcontrollers;

import java.util.Set;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;

/**
 * An ARMediaRecordController class that enables to configuration and control of the Picture / Video capturing on a ARDrone3 device controller.
 */
public class ARDrone3VideoRecordController extends ARMediaRecordController implements NotificationDictionaryReceiverDelegate
{

	/* private data */
	private Context                           context;
	/**
	 * Built in the constructor but registered only while a device controller is set, and
	 * unregistered when it is cleared.
	 */
	private NotificationDictionaryReceiver    notificationDictionaryReceiver;
	private ARDrone3DeviceController          deviceController;
	
	/**
	 * Result of the last storage scan: NOTREADY until the first scan, and OK only once a plugged,
	 * non-full internal storage has been found.
	 */
	private eARMEDIACONTROLLER_ERROR massStorageError;
	/**
	 * Null while no suitable storage is known; start and stop requests then send id 0.
	 */
	private Integer currentMassStorageId;
	
	// constructor
	/**
	 * Constructor of the ARMediaRecordController for the ARDrone3 device controller.
	 * @param context : the context of the Activity (or the Service) that is using the controller.
	 */
	public ARDrone3VideoRecordController(Context context)
	{
		super();
		
		// Reason is set before state because setState notifies delegates at once, and they may
		// read getReason during that callback.
		this.setReason(eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY);
		this.setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_BUSY);
		
		this.deviceController = null;
		
		this.massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY;
		this.currentMassStorageId = null;
		
		this.context = context;
		
		// Only creates the receiver; registering it waits for setDeviceController so no
		// notification arrives while there is no controller to query.
		this.initBroadcastReceivers();
	}
	
	/**
	 * Returns the ARDrone3DeviceController associated to the ARMeidaRecordController
	 * @return a ARDrone3DeviceController
	 */
	public ARDrone3DeviceController getDeviceController() 
	{
		return deviceController;
	}
	
	/**
	 * Sets the ARDrone3DeviceController to control the recording process.
	 * @param deviceController
	 */
	public void setDeviceController(ARDrone3DeviceController deviceController) 
	{
		// Registration changes only on a null/non-null transition; swapping one controller for
		// another keeps the receiver and does no refresh.
		boolean performRefresh = false;
		if ((this.deviceController != null) && ((deviceController == null)))
		{
			this.unregisterReceivers();
			goToNotReady();
		}
		else if ((this.deviceController == null) && (deviceController != null))
		{
			this.registerReceivers();
			performRefresh = true;
		}
		
		// Assigned before the refresh below, since onNotificationDictionaryChanged does nothing
		// while deviceController is null.
		this.deviceController = deviceController;
		
		if (performRefresh)
		{
			// A null dictionary forces a full recompute from the device's current dictionary, so
			// the state matches the drone right after attaching.
			this.onNotificationDictionaryChanged(null);
		}
	}
	
	public Integer getCurrentMassStorageId()
	{
		return currentMassStorageId;
	}
	
	/**
	 * Asks the ARDrone3 to initiate a video recording on the device.
	 */
	public void startRecording()
	{
		if (deviceController != null)
		{
			switch(this.getState())
			{
				case ARMEDIARECORDCONTROLLER_STATE_AVAILABLE:
				// A start request is sent even from UNAVAILABLE; the drone's answer, not this
				// check, decides the outcome through a later video-state notification.
				case ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE:
				
					this.setReason(eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_INPROGRESS);
					this.setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_BUSY);
				
					if (currentMassStorageId != null)
					{
						// Ids are read with getByte in updateStorageMedia, so narrowing back to
						// byte keeps the value.
						deviceController.userRequestRecordVideoStart(currentMassStorageId.byteValue());
					}
					else
					{
						deviceController.userRequestRecordVideoStart((byte)0);
					}
				
					break;
					
				// A request is already pending, so none is sent; delegates get the current reason,
				// INPROGRESS when the pending request was made here.
				case ARMEDIARECORDCONTROLLER_STATE_BUSY:
				
					for (ARMediaRecordControllerDelegate delegate : getDelegates())
					{
						if (delegate != null)
						{
							delegate.onARMediaRecordControllerFailed(this, this.getReason());
						}
					}
					
					break;
					
				// Already recording: the call is ignored with no notification.
				case ARMEDIARECORDCONTROLLER_STATE_RECORDING:
				default:
					break;
			}
		}
		else
		{
			// Without a device controller the call only reports NOTREADY and moves to UNAVAILABLE.
			this.goToNotReady();
		}
	}
	
	/**
	 * Asks the ARDrone3 to stop the video recording initiated via startRecording()
	 */
	public void stopRecording()
	{
		if (deviceController != null)
		{
			switch(this.getState())
			{
				// Only a recording in progress can be stopped; AVAILABLE and UNAVAILABLE ignore
				// the call.
				case ARMEDIARECORDCONTROLLER_STATE_RECORDING: 
					
					this.setReason(eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_INPROGRESS);
					this.setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_BUSY);
				
					if (currentMassStorageId != null)
					{
						deviceController.userRequestRecordVideoStop(currentMassStorageId.byteValue());
					}
					else
					{
						deviceController.userRequestRecordVideoStop((byte)0);
					}
					break;
					
				case ARMEDIARECORDCONTROLLER_STATE_BUSY:
				
					for (ARMediaRecordControllerDelegate delegate : getDelegates())
					{
						if (delegate != null)
						{
							delegate.onARMediaRecordControllerFailed(this, this.getReason());
						}
					}
				
					break;
					
				case ARMEDIARECORDCONTROLLER_STATE_AVAILABLE:
				case ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE:
				default:
					break;
			}
		}
		else
		{
			this.goToNotReady();
		}
	}

	/**
	 * Called by the NotificationDictionaryReceiver when the notification dictionary has changed.
	 * Will update the state of the controller and notify the delegates if necessary.
	 * @param dictionary : the current notification dictionary.
	 */
	public void onNotificationDictionaryChanged(Bundle dictionary)
	{
		// Notifications that arrive after the device controller is cleared are ignored.
		if (this.deviceController != null)
		{
			if (dictionary == null)
			{
				updateStorageMedia();
				computeFinalState(false);
			}
			else
			{
				// The two keys are checked separately; if a bundle carries both, computeFinalState
				// runs twice, the second time reporting errors.
				if (dictionary.containsKey("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification"))
				{
					// the storage media list has changed. Update the video record.
					this.updateStorageMedia();
					this.computeFinalState(false);
				}
				
				if (dictionary.containsKey("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotification"))
				{
					// Errors are reported only here, so a storage change or a refresh does not
					// report again a FAILED state that is still in the dictionary.
					this.computeFinalState(true);
				}
			}
		}
	}
	
	
	private void initBroadcastReceivers()
	{
		// The receiver calls back onNotificationDictionaryChanged on this object.
		this.notificationDictionaryReceiver = new NotificationDictionaryReceiver(this); // will receive any notification change
	}
	
	private void registerReceivers()
	{
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.context);
		lbm.registerReceiver(this.notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
	}
	
	private void unregisterReceivers()
	{
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.context);
		lbm.unregisterReceiver(this.notificationDictionaryReceiver);
	}
	
	private void goToNotReady()
	{
		this.setReason(eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY);
		this.setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE);
		
		for (ARMediaRecordControllerDelegate delegate : getDelegates())
		{
			if (delegate != null)
			{
				delegate.onARMediaRecordControllerFailed(this, getReason());
			}
		}
	}
	
	/**
	 * Reads the device's full notification dictionary rather than the changed bundle, so the
	 * result depends only on the latest stored video state and massStorageError.
	 */
	private void computeFinalState(boolean notifyErrors)
	{
		if (deviceController.getNotificationDictionary().containsKey("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotification") == true)
		{
			ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM newVideoState = ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM.getFromValue(deviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotification").getInt("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotificationStateKey"));
			// Example: STOPPED with massStorageError OK gives AVAILABLE/OK and no failure; FAILED
			// with storage OK also gives AVAILABLE, but delegates are told of a failure when
			// notifyErrors is true.
			switch(newVideoState)
			{
				case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_STARTED:
				
					this.setReason(eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK);
					this.setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_RECORDING);
				
					break;
					
				case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_STOPPED:
				case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_FAILED:
				
					boolean failed = false;
					if (newVideoState == ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_FAILED)
					{
						failed = true;
					}
				
					if (this.massStorageError == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
					{
						this.setReason(eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK);
						this.setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_AVAILABLE);
					}
					else
					{
						// Checked before setState overwrites it: if we were RECORDING and storage
						// is now unusable, for example full, even a STOPPED report counts as a
						// failure, giving UNAVAILABLE with STORAGEMEDIAFULL.
						if (this.getState() == eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_RECORDING)
						{
							failed = true;
						}
						
						this.setReason(this.massStorageError);
						this.setState(eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE);
					}
				
					if (failed && notifyErrors)
					{
						eARMEDIACONTROLLER_ERROR reason = guessFailureReason();
						
						for (ARMediaRecordControllerDelegate delegate : getDelegates())
						{
							if (delegate != null)
							{
								delegate.onARMediaRecordControllerFailed(this, reason);
							}
						}
					}
				
					break;
					
				// Any other video state leaves state and reason as they are, so a pending BUSY
				// stays until STARTED, STOPPED or FAILED arrives.
				default:
					break;
			}
		}
		else
		{
			// No video state reported yet: the state comes from storage alone.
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
		}
	}
	
	/**
	 * When the list key is absent, the previous id and error are kept unchanged.
	 */
	private void updateStorageMedia()
	{
		ARBundle notificationDictionary = deviceController.getNotificationDictionary();
		if (notificationDictionary.containsKey("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification"))
		{
			Bundle commonStateMassStorageInfoStateListChanged = notificationDictionary.getBundle("DeviceControllerCommonStateMassStorageInfoStateListChangedNotification");
			
			// Reset before the scan, so a storage that has disappeared from the list is no longer
			// used.
			currentMassStorageId = null;
			this.massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOSTORAGEMEDIA;
			
			Set<String> massStorageIdKeys = commonStateMassStorageInfoStateListChanged.keySet();
			for (String massStorageIdKey : massStorageIdKeys)
			{
				Bundle infoDict = commonStateMassStorageInfoStateListChanged.getBundle(massStorageIdKey);
				
				int massStorageId;
				boolean isPlugged;
				boolean isInternalMemory;
				boolean isFull;
				
				// The byte is widened to int, so the id stays in the byte range and is narrowed
				// back when sent.
				massStorageId = infoDict.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationMassStorageIdKey");
				isPlugged =  (infoDict.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationPluggedKey") != (byte)0 ) ? true : false ;
				isInternalMemory =  (infoDict.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationInternalKey") != (byte)0 ) ? true : false ;
				isFull =  (infoDict.getByte("DeviceControllerCommonStateMassStorageInfoStateListChangedNotificationFullKey") != (byte)0 ) ? true : false ;
				
				if (isPlugged)
				{
					if (isFull)
					{
						// A full storage lowers the error only while no usable storage has been
						// found; a usable one found later sets OK, so the key order does not
						// change the final error.
						if (this.massStorageError != eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
						{
							this.massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_STORAGEMEDIAFULL;
						}
						continue;
					}
				
					// Only internal memory is picked, and only the first one met in key order;
					// external storage never becomes the current id.
					if ((currentMassStorageId == null) && (isInternalMemory))
					{
						currentMassStorageId = massStorageId;
						this.massStorageError = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK;
					}
				}
			}
		}
	}
	
	/**
	 * Starts from OK, adds the storage error and then a battery alert; if both apply, or neither,
	 * the result is UNKNOWN, so OK is never returned. Example: NOSTORAGEMEDIA plus LOW_BATTERY
	 * gives UNKNOWN.
	 */
	private eARMEDIACONTROLLER_ERROR guessFailureReason()
	{
		eARMEDIACONTROLLER_ERROR reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK;
		
		boolean mediaError = false;
		boolean lowBattery = false;
		ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM newAlertState;
		
		if (deviceController == null)
		{
			reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_NOTREADY;
		}
		else
		{
			ARBundle notififDict = deviceController.getNotificationDictionary();
			
			// A missing alert bundle or state key counts as no low battery.
			if (notififDict.containsKey("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification"))
			{
				Bundle alertState = notififDict.getBundle("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification");
				
				if (alertState.containsKey("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotificationStateKey"))
				{
					newAlertState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.getFromValue(alertState.getInt("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotificationStateKey"));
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
		
			if (this.massStorageError != eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
			{
				mediaError = true;
			}
			
			if (mediaError)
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
			
			// A failure with no known cause is still reported, as UNKNOWN.
			if (reason == eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_OK)
			{
				reason = eARMEDIACONTROLLER_ERROR.ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN;
			}
		}
		
		return reason;
	}
}
