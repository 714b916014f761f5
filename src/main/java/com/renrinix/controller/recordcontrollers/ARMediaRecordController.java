package com.renrinix.controller.recordcontrollers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * An abstract base class that enable configuration and control of the Picture / Video capturing on drone device.
 * Each drone have specific controller to be able to support the specific features.
 */
public abstract class ARMediaRecordController 
{

//public:
	/** Pass a delegate if you want to receive some state changes notifications. */
	public interface ARMediaRecordControllerDelegate
	{
		/**
		 * The delegate method called when the media record controller changes his state
		 * @param controller the controller that have changed
		 * @param newState the controller state
		 */
		public void onARMediaRecordControllerStateChange(ARMediaRecordController controller, eARMEDIARECORDCONTROLLER_STATE newState);
		/**
		 * The delegate method called when the media record controller can't start the recording process
		 * @param controller the controller that have changed
		 * @param reason the failure reason
		 */
		public void onARMediaRecordControllerFailed(ARMediaRecordController controller, eARMEDIACONTROLLER_ERROR reason);
	}
	
	/**
	* This enumeration defines the various errors relative to media record controller.
	*/
	public enum eARMEDIACONTROLLER_ERROR
	{
		/** Every thing is OK. */
		ARMEDIARECORDCONTROLLER_ERROR_OK,
    
		/** An unknown error occurs. */
		ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN,
    
		/** The media record controller is not ready. (drone not connected for example). */
		ARMEDIARECORDCONTROLLER_ERROR_NOTREADY,
    
		/** Can't take action due to the media record configuration is in progress. */
		ARMEDIARECORDCONTROLLER_ERROR_INPROGRESS,
    
		/** unable to write some datas on the storage media because it is full. */
		ARMEDIARECORDCONTROLLER_ERROR_STORAGEMEDIAFULL,
    
		/** no storage media attached. */
		ARMEDIARECORDCONTROLLER_ERROR_NOSTORAGEMEDIA,
    
		/** Battery is too low to record medias. */
		ARMEDIARECORDCONTROLLER_ERROR_LOWBATTERY,

		/**
		 * Declared but never set by the controllers in this package.
		 */
		ARMEDIARECORDCONTROLLER_ERROR_LOCKED,
	};
    
	/**
	* This enumeration defines the various state of the drone media record controller.
	*/
	public enum eARMEDIARECORDCONTROLLER_STATE
	{
		/** There is some operations in progress. */
		ARMEDIARECORDCONTROLLER_STATE_BUSY,
    
		/** Ready to begin/update the configuration of media recording. */
		ARMEDIARECORDCONTROLLER_STATE_AVAILABLE,
    
		/** Not ready to configure / record. (not connected with the drone, no storage media, etc.). */
		ARMEDIARECORDCONTROLLER_STATE_UNAVAILABLE,
    
		/** Media is being recorded. You should wait the end of the recording to start some operation that can return BUSY state. */
		ARMEDIARECORDCONTROLLER_STATE_RECORDING,
	};
   
    /**
     * Constructor of the base ARMediaRecordController class. 
     */
	public ARMediaRecordController()
	{
		// Delegates are held weakly, so the controller does not keep a listener alive. A listener
		// that is only referenced here is dropped after garbage collection.
		this.delegateList = new ArrayList<WeakReference<ARMediaRecordControllerDelegate>>();
	}
    
    /**
    * Sets the current state of the base media type controller.
    * @param state the base media type controller state. 
    */
	protected void setState(eARMEDIARECORDCONTROLLER_STATE state)
	{
		// Every call notifies the delegates, even when the state has not changed. For example,
		// computeFinalState may report AVAILABLE repeatedly.
		this.state = state;
		
		for (WeakReference<ARMediaRecordControllerDelegate> weakRefDelegate : new ArrayList<WeakReference<ARMediaRecordControllerDelegate>>(this.delegateList))
		{
			ARMediaRecordControllerDelegate delegate = weakRefDelegate.get();
			if (delegate !=  null)
			{
				delegate.onARMediaRecordControllerStateChange(this, state);
			}
		}
	}
    
    /**
    * Returns the state of the media record controller.
    * @return the state of the media picture controller. 
    */
	public eARMEDIARECORDCONTROLLER_STATE getState()
	{
		return this.state;
	}
    
    /**
    * Returns the last calculated reason of failure of the media record controller.
    * @return the last calculated reason of failure of the media record controller. 
    */
	public eARMEDIACONTROLLER_ERROR getReason()
	{
		return this.reason;
	}

	/**
	 * Unlike setState, this does not notify anyone. Callers set the reason before the state, so
	 * delegates reacting to the state change read the new reason.
	 */
	protected void setReason(eARMEDIACONTROLLER_ERROR reason) {	
		this.reason = reason;
	}

	
    /**
    * Returns the delegates links to this media-picture-capture controller.
    * @return the list of ARMediaRecordControllerDelegate links
    */
	
	public ArrayList<ARMediaRecordControllerDelegate> getDelegates() {
		// Returns a snapshot of the live delegates only. Callers can iterate it while delegates
		// are added or removed without disturbing the internal list.
		ArrayList<ARMediaRecordControllerDelegate> delegates = new ArrayList<ARMediaRecordControllerDelegate>();
		ARMediaRecordControllerDelegate delegate; 

		for(WeakReference<ARMediaRecordControllerDelegate> delegateRef: delegateList){
			delegate = delegateRef.get();
			
			if(delegate != null){
				delegates.add(delegateRef.get());
			}
		}

		return delegates;
	}
	
    /**
    * Removes the delegate of the list of delegates
    * @param delegate the ARMediaRecordControllerDelegate to remove
    * @return True if the delegate was correctly removed
    */
	public boolean removeFromDelegates(ARMediaRecordControllerDelegate delegate) {

		boolean deleted = false;
		ARMediaRecordControllerDelegate refDelegate; 
		
		// Removal breaks right after it happens, which keeps the for-each iterator from being used
		// again after the list changes. Passing null removes the first reference whose delegate
		// has been collected.
		for (WeakReference<ARMediaRecordControllerDelegate> weakRefDelegate : this.delegateList){
			refDelegate = weakRefDelegate.get();
			if (refDelegate == delegate){
				this.delegateList.remove(weakRefDelegate);
				deleted = true;
				break;
				
			}
		}
		return deleted;
	}
	
    /**
     * Clears the delegate of the list of delegates  
    */
	public void clearDelegates()
	{
		this.delegateList.clear();
	}

    /**
     * Adds a delegate in the MediaRecordController delegate list, if it is not already added.
     * @param delegate the ARMediaRecordControllerDelegate
    */
	public void addDelegate(ARMediaRecordControllerDelegate delegate)
	{
		// Duplicates are checked by equals against the live delegates only, so a delegate can be
		// added again after its earlier reference was cleared.
		if (!this.getDelegates().contains(delegate))
		{
			delegateList.add(new WeakReference<ARMediaRecordControllerDelegate>(delegate));
		}
	}
	
	
	//MEDIA CAPTURE
	
    /**
     * Requests to the device to start the video record.
    */
	public abstract void startRecording();
	
    /**
     * Requests to the device to stop the video record.
     */
	public abstract void stopRecording();

	private eARMEDIACONTROLLER_ERROR reason;
	private eARMEDIARECORDCONTROLLER_STATE state;
	private ArrayList<WeakReference<ARMediaRecordControllerDelegate>> delegateList;
}
