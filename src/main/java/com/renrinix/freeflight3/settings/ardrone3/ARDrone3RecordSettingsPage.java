/*
 * Shows and edits the drone's recording settings: a two-way mode choice, a picture format, a
 * timelapse switch with an interval slider, and an antiflicker mode. Drone state arrives in two
 * ways: as notification-dictionary broadcasts, which are registered between onResume and onPause,
 * and as record-controller callbacks. Both are moved onto the UI thread, where updateUi and the
 * antiflicker branch set checked segments and enabled flags. User changes go through
 * onSegmentItemCheckedChanged and buttonClicked, which disable the touched controls and send
 * requests to the device controller, leaving re-enabling to the next state update. The mode field
 * and a segment index saved in shared preferences carry choices between these paths.
 */
package com.renrinix.freeflight3.settings.ardrone3;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_ANTIFLICKERING_SETMODE_MODE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCommandsVersion;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARCircularSlider;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.OnARCheckBoxCheckedChangedListener;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.controller.recordcontrollers.ARDrone3PhotoRecordController;
import com.renrinix.controller.recordcontrollers.ARMediaRecordController;
import com.renrinix.freeflight3.device.ardrone3.ARDrone3HUD;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.ThemeUtils;

/**
 * Fragment that listens to its own three segmented controls, acts as delegate for dictionary
 * broadcasts, and acts as delegate for the photo record controller; beyond the widgets it keeps
 * only the cached controller, mode and the HUD reference.
 */
public class ARDrone3RecordSettingsPage extends ARFragment 
                                        implements ARSegmentedControl.OnSegmentItemCheckedChangeListener, NotificationDictionaryReceiverDelegate, ARSettingsPageInterface, ARMediaRecordController.ARMediaRecordControllerDelegate {
	// shared preferences keys
	public static final String ARDrone3RecordSettingsPictureFormatKey = "ARDrone3RecordSettingsPictureFormatKey";

	private static final String TAG = ARDrone3RecordSettingsPage.class.getSimpleName();
	
	/**
	 * Index of the checked mode segment; it is set on a user choice and copied back from the
	 * control in updateUi, and enableButtons re-enables the format and timelapse controls only
	 * when it is 1.
	 */
	private int mode = 0;
	
	private ARSegmentedControl modeSegmentedControl;
	private ARSegmentedControl pictureFormatSegmentedControl;
	private ARCircularSlider timelapseIntervalSlider;
	private ARSegmentedControl antiFlickerModeSegmentControl;
	private ARCheckBox timelapseModeCheckbox;
	
	/**
	 * Created in onCreateView and registered or unregistered in onResume and onPause, so
	 * broadcasts are handled only while the page is resumed.
	 */
	private NotificationDictionaryReceiver notificationDictionaryReceiver;
	
	/**
	 * Cached once in onCreateView and read by updateUi and by the delegate add and remove; the
	 * listener paths fetch the controller from the activity again on each call.
	 */
	private ARDrone3DeviceController deviceController;
	/**
	 * Overwritten in onCreateView from the firmware version; the same value decides both adding
	 * and removing this page as photo record delegate.
	 */
	private boolean isPhotoRecordNeeded = true;
	/**
	 * Optional; when it is set and reports a photo in progress, updateUi disables all controls,
	 * and when it is null that check is skipped.
	 */
	private ARDrone3HUD drone3HUD;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		deviceController = (ARDrone3DeviceController) ((MainARActivity)getActivity()).getDeviceController();
		String firmwareVersion = "0.0.0.0";
		
		if (deviceController != null)
		{
			firmwareVersion = deviceController.getARCommandsVersion();
		}
		
		View root = inflater.inflate(R.layout.ardrone3recordsettingspage, container, false);
		ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();
		
		modeSegmentedControl = (ARSegmentedControl) root.findViewById(R.id.bdrs_modesegmentedcontrol);
		pictureFormatSegmentedControl = (ARSegmentedControl) root.findViewById(R.id.bdrs_pictureformatsegmentedcontrol);
		antiFlickerModeSegmentControl = (ARSegmentedControl) root.findViewById(R.id.bdrs_antiflicker_mode_segmented_control);

		timelapseModeCheckbox = (ARCheckBox) root.findViewById(R.id.bdrs_timelapsemodecheckbox);
		timelapseIntervalSlider = (ARCircularSlider) root.findViewById(R.id.bdrs_timelapseintervalslider);
		
		Resources res = getResources();
		
		String[] modeSegments = new String[] {
	            res.getString(R.string.PI140002).toUpperCase(),
				res.getString(R.string.PI140003).toUpperCase() 
	        };
		
		modeSegmentedControl.setSegments(modeSegments);
		// Preselects the segment held in mode, 0 on first creation; updateUi replaces it once
		// drone state is known.
		modeSegmentedControl.checkSegment(mode);
            
        String[] pictureFormatSegments = null;
        if (ARCommandsVersion.compareVersions(firmwareVersion,"3.1.0.5") != ARCommandsVersion.CompareResult.V2_NEWER)
        {
        	pictureFormatSegments = new String[] {
        				res.getString(R.string.PI110004),
        				res.getString(R.string.PI110005),
        				res.getString(R.string.UT040000)
        			};
        }
        else
        {
        	pictureFormatSegments = new String[] {
    						res.getString(R.string.PI110004),
    						res.getString(R.string.PI110005)
    					};
        }
		
		pictureFormatSegmentedControl.setSegments(pictureFormatSegments);
		// Format, timelapse and antiflicker controls start disabled with nothing checked, and are
		// enabled only after the matching drone state has been read.
		pictureFormatSegmentedControl.setEnabled(false);
		pictureFormatSegmentedControl.checkSegment(-1);
		
		timelapseModeCheckbox.setText(res.getString(R.string.PI110003));
		timelapseModeCheckbox.setCheckedImage(res.getDrawable(R.drawable.common_icn_switch_on));
		timelapseModeCheckbox.setUncheckedImage(res.getDrawable(R.drawable.common_icn_switch_off));
		timelapseModeCheckbox.setEnabled(false);
		
		// Placeholder range of 0.5 to 60 until a timelapse notification supplies the drone's own
		// minimum and maximum.
		timelapseIntervalSlider.setMinimumValue(0.5f);
		timelapseIntervalSlider.setMaximumValue(60.0f);
		timelapseIntervalSlider.setTitle(res.getString(R.string.PI110001));
		timelapseIntervalSlider.setUnit("\"");
		timelapseIntervalSlider.setEnabled(false);
		
		// Toggling the checkbox sends the timelapse request at once through buttonClicked,
		// together with the slider's current interval.
		timelapseModeCheckbox.setOnCheckedChangeListener(new OnARCheckBoxCheckedChangedListener()
		{
			@Override
			public void onCheckedChanged(View sender, boolean isChecked)
			{
				buttonClicked(sender);
			}
		});
		
		// Returning false leaves the event to the slider's own handling, so dragging still works;
		// only the release triggers the request.
		timelapseIntervalSlider.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					buttonClicked(view);
				}
				
				return false;
			}
		});
		
		// Only refreshes the displayed text while dragging; no request is sent until touch release
		// or edition end.
		timelapseIntervalSlider.setOnValueChangeListener(new ARCircularSlider.OnValueChangeListener()
		{
			@Override
			public void onValueChange(ARCircularSlider sender, float currentValue)
			{
				valueChanged(sender);
			}
		});
		
		timelapseIntervalSlider.setOnEditionListener(new ARCircularSlider.OnEditionListener()
		{
			@Override
			public void onEditionStart(ARCircularSlider sender)
			{
				
			}
			
			@Override
			public void onEditionEnd(ARCircularSlider sender)
			{
				buttonClicked(sender);
			}
		});
		
		timelapseIntervalSlider.setKeyIncrementStep(1.0f);
		
		// Segment order must match the antiflicker enum values, because the selected index is
		// passed straight to getFromValue and the reported mode value is used straight as a
		// segment index.
		String[] antiFlickerModeSegments = new String[] {
				res.getString(R.string.PI140005).toUpperCase(),
				res.getString(R.string.PI140006).toUpperCase(),
				res.getString(R.string.PI140007).toUpperCase()
		};
		
		antiFlickerModeSegmentControl.setSegments(antiFlickerModeSegments);
		antiFlickerModeSegmentControl.checkSegment(-1);
		antiFlickerModeSegmentControl.setEnabled(false);
		
		// Listeners are attached after the initial checkSegment calls above, so those setup calls
		// run before this page is listening.
		modeSegmentedControl.setSegmentItemCheckedChangeListener(this);
		pictureFormatSegmentedControl.setSegmentItemCheckedChangeListener(this);
		antiFlickerModeSegmentControl.setSegmentItemCheckedChangeListener(this);		
		
		ARTheme.recursivelyApplyARTheme(root, theme, ThemeUtils.getSettingsThemeApplicator());
		FontUtils.applyFont(getActivity(), root);
		isPhotoRecordNeeded = (ARCommandsVersion.compareVersions(firmwareVersion, "4.0.0.2") == ARCommandsVersion.CompareResult.V2_NEWER);
		
		if (isPhotoRecordNeeded && deviceController != null)
		{
			ARDrone3PhotoRecordController photoRecordController = deviceController.getPhotoRecordController();
			
			if (photoRecordController != null)
			{
				// Registers for record-controller state and failure callbacks; onDestroy removes
				// the registration under the same condition.
				photoRecordController.addDelegate(this);
			}
		}
		
		initBroadcastReceivers();
		
		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// A null dictionary makes both branches of onNotificationDictionaryChanged run, so the
		// whole page is refreshed from the controller's stored state before live broadcasts
		// resume.
		onNotificationDictionaryChanged(null);
		
		registerReceivers();
		
	}

	@Override
	public void onPause()
	{
		// Unregistering here pairs with the registration in each onResume, so the receiver is
		// never registered twice.
		unregisterReceivers();
		
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Mirrors the addDelegate condition in onCreateView, so only a page that registered
		// removes itself.
		if (isPhotoRecordNeeded && deviceController != null) {
			ARDrone3PhotoRecordController photoRecordController = deviceController
					.getPhotoRecordController();

			if (photoRecordController != null) {
				photoRecordController.removeFromDelegates(this);
			}
		}
		super.onDestroy();
	}

	
	@Override
	public boolean settingsViewPagerShouldDisplayResetButton()
	{
		return true;
	}
	
	private void initBroadcastReceivers()
	{
		// This page is passed as the receiver's delegate.
		notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
	}
	
	private void registerReceivers()
	{
		LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
		// Only broadcasts with this action reach the receiver, through the app-local broadcast
		// manager.
		localBroadcastMgr.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
	}
	
	private void unregisterReceivers()
	{
		LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
		localBroadcastMgr.unregisterReceiver(notificationDictionaryReceiver);
	}
	
	/**
	 * Checks the format segment saved when autorecord was last chosen, or segment 0 if nothing was
	 * saved; updateUi calls it first and then replaces it with the drone's reported format when
	 * that maps to a segment.
	 */
	private void loadLocalSettings()
	{
		// Reads the same preferences file that onSegmentItemCheckedChanged writes, through the
		// application context.
		SharedPreferences prefs = ARApplication.getAppContext().getSharedPreferences("ARDRONE3_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		
		int pictureFormat = prefs.getInt(ARDrone3RecordSettingsPictureFormatKey, 0);
		pictureFormatSegmentedControl.checkSegment(pictureFormat);
	}
	
	
	public void setDrone3HUD(ARDrone3HUD drone3HUD) {
		this.drone3HUD = drone3HUD;
	}


	///
	/// NotificationDictionaryReceiverDelegate
	///
		
	@Override
	public void onNotificationDictionaryChanged(final Bundle notificationDictionary)
	{
		final Activity activity = getActivity();
		
		if (activity != null)
		{
			// A null dictionary means refresh everything; otherwise a refresh happens only when
			// one of these picture or media-record keys is present in the broadcast.
			if ( (notificationDictionary == null) ||
				 (notificationDictionary.containsKey("ARDrone3DeviceControllerPictureSettingsStateVideoAutorecordChangedNotification")) ||
				 (notificationDictionary.containsKey("ARDrone3DeviceControllerPictureSettingsStateTimelapseChangedNotification")) ||
				 (notificationDictionary.containsKey("ARDrone3DeviceControllerPictureSettingsStatePictureFormatChangedNotification")) ||
				 (notificationDictionary.containsKey("ARDrone3DeviceControllerPictureSettingsStateVideoStabilizationModeChangedNotification")) ||
				 (notificationDictionary.containsKey("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedV2Notification")) )
			{
				// Widgets are updated on the UI thread, and isAdded guards the case where the
				// fragment was detached before the runnable ran.
				activity.runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						if (isAdded())
						{
							updateUi();
						}
					}
					
				});
			}
			if ( (notificationDictionary == null) ||
			     (notificationDictionary.containsKey("ARDrone3DeviceControllerAntiflickeringStateModeChangedNotification")) )
			{
				// This branch reads the controller's full stored dictionary rather than the
				// broadcast bundle, so it behaves the same for a null refresh.
				ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity)activity).getDeviceController();
				
				if (deviceController != null)
				{
					ARBundle dictionary = deviceController.getNotificationDictionary();
					Bundle notificationData = dictionary.getBundle("ARDrone3DeviceControllerAntiflickeringStateModeChangedNotification");
					
					if (notificationData != null)
					{
						int antiflickerModeInt = notificationData.getInt("ARDrone3DeviceControllerAntiflickeringStateModeChangedNotificationModeKey");
						final ARCOMMANDS_ARDRONE3_ANTIFLICKERING_SETMODE_MODE_ENUM antiflickerMode = ARCOMMANDS_ARDRONE3_ANTIFLICKERING_SETMODE_MODE_ENUM.getFromValue(antiflickerModeInt);
						
						activity.runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								if (antiflickerMode != ARCOMMANDS_ARDRONE3_ANTIFLICKERING_SETMODE_MODE_ENUM.eARCOMMANDS_ARDRONE3_ANTIFLICKERING_SETMODE_MODE_UNKNOWN_ENUM_VALUE)
								{
									// The mode's enum value is used as the segment index; an
									// unknown value leaves the control as it was.
									antiFlickerModeSegmentControl.checkSegment(antiflickerMode.getValue());
									antiFlickerModeSegmentControl.setEnabled(true);
								}
							}
							
						});
					}
				}
			}
		}
	}
	
	/**
	 * Maps a drone format to a segment index. JPEG and RAW use their enum value as the index, and
	 * JPEG_FISHEYE uses its value minus one. Any other format, including snapshot or null, gives
	 * -1, which updateUi skips.
	 */
	private int getSegmentIndexFromPictureFormat(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM pictureFormat)
	{
		int segmentIndex = -1;
		
		// jpeg and raw map directly to their segment
		if ( (pictureFormat == ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_JPEG) ||
		     (pictureFormat == ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_RAW) )
		{
			segmentIndex = pictureFormat.getValue();
		}
		else if (pictureFormat == ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_JPEG_FISHEYE)
		{
			// fisheye sits on the segment right after raw
			segmentIndex = pictureFormat.getValue() - 1;
		}
		
		return segmentIndex;
	}
	
	/**
	 * Reverse mapping: index 2 is moved to 3 before getFromValue, so segments 0, 1 and 2 map to
	 * enum values 0, 1 and 3, and other indices pass through unchanged. For example, a saved index
	 * 2 asks for value 3.
	 */
	private ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM getPictureFormatFromSegmentIndex(int segmentIndex)
	{
		ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM pictureFormat = null;
		
		if (segmentIndex == 2)
		{
			segmentIndex++;
		}
		
		pictureFormat = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM.getFromValue(segmentIndex);
		
		return pictureFormat;
	}
	
	/**
	 * Rebuilds the page from the controller's stored dictionary. If the autorecord bundle is
	 * absent, every control is disabled. If autorecord is on, the format and timelapse controls
	 * are cleared and locked. If it is off, the saved and reported format and the timelapse state
	 * are applied. The picture-state bundle, read last, has the final word on enabled flags.
	 */
	private void updateUi()
	{
		if (deviceController != null)
		{
			ARBundle dictionary = deviceController.getNotificationDictionary();
			Bundle notificationData = dictionary.getBundle("ARDrone3DeviceControllerPictureSettingsStateVideoAutorecordChangedNotification");
			
			if (notificationData != null)
			{
				boolean isTimelapseEnabled = false;
				
				byte enable = notificationData.getByte("ARDrone3DeviceControllerPictureSettingsStateVideoAutorecordChangedNotificationEnabledKey");
				// Only a byte of exactly 1 counts as autorecord on, while the timelapse flag below
				// treats any nonzero byte as on.
				boolean autorecord = ((enable == 1) ? true : false);
				
				modeSegmentedControl.setEnabled(true);
				
				if (autorecord)
				{
					modeSegmentedControl.checkSegment(0);
					
					pictureFormatSegmentedControl.setEnabled(false);
					timelapseModeCheckbox.setEnabled(false);
					timelapseIntervalSlider.setEnabled(false);
					
					// Resets the slider to a 0.5 minimum and value 1 while in autorecord; the
					// drone's range is applied again when autorecord is off and a timelapse bundle
					// is read.
					timelapseIntervalSlider.setMinimumValue(0.5f);
					timelapseIntervalSlider.setValue(1f);
					
					pictureFormatSegmentedControl.checkSegment(-1);
				}
				else
				{
					modeSegmentedControl.checkSegment(1);
				
					// Applies the locally saved segment first, so a choice shows even if the
					// drone's format cannot be mapped; a mappable reported format then replaces
					// it.
					loadLocalSettings();
					
					notificationData = dictionary.getBundle("ARDrone3DeviceControllerPictureSettingsStatePictureFormatChangedNotification");
					if (notificationData != null)
					{
						int pictureFormat = notificationData.getInt("ARDrone3DeviceControllerPictureSettingsStatePictureFormatChangedNotificationTypeKey");
						ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM currentPictureFormat = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM.getFromValue(pictureFormat);

						int segmentIndex = getSegmentIndexFromPictureFormat(currentPictureFormat);
						
						// The range check drops both the -1 from unmapped formats and index 2 when
						// only two segments are shown.
						if ( (segmentIndex >= 0) && (segmentIndex < pictureFormatSegmentedControl.getSegmentCount()) )
						{
							pictureFormatSegmentedControl.checkSegment(segmentIndex);
						}
						
						pictureFormatSegmentedControl.setEnabled(true);
					}
					else
					{
						pictureFormatSegmentedControl.checkSegment(-1);
						pictureFormatSegmentedControl.setEnabled(false);
					}
					
					notificationData = dictionary.getBundle("ARDrone3DeviceControllerPictureSettingsStateTimelapseChangedNotification");
					if (notificationData != null)
					{
						enable = notificationData.getByte("ARDrone3DeviceControllerPictureSettingsStateTimelapseChangedNotificationEnabledKey");
						isTimelapseEnabled = (enable != 0) ? true : false;
						
						float interval = notificationData.getFloat("ARDrone3DeviceControllerPictureSettingsStateTimelapseChangedNotificationIntervalKey");
						float minInterval = notificationData.getFloat("ARDrone3DeviceControllerPictureSettingsStateTimelapseChangedNotificationMinIntervalKey");
						float maxInterval = notificationData.getFloat("ARDrone3DeviceControllerPictureSettingsStateTimelapseChangedNotificationMaxIntervalKey");
						
						timelapseModeCheckbox.setChecked(isTimelapseEnabled);
						
						timelapseIntervalSlider.setMinimumValue(minInterval);
						timelapseIntervalSlider.setMaximumValue(maxInterval);
						
						// Clamps into the drone's range before setting the slider; for example,
						// with min 1, max 60 and interval 0.5, the slider shows 1.
						if (interval < minInterval)
						{
							interval = minInterval;
						}
						else if(interval > maxInterval)
						{
							interval = maxInterval;
						}
						
						timelapseIntervalSlider.setValue(interval);
						
						timelapseIntervalSlider.setEnabled(isTimelapseEnabled);
						timelapseModeCheckbox.setEnabled(true);
					}
				}
				
				// Syncs mode with the control, so enableButtons follows the drone's reported mode
				// rather than the last user tap.
				mode = modeSegmentedControl.getCheckedSegmentIndex();
				modeSegmentedControl.setEnabled(true);
				
				if (isPhotoRecordNeeded)
				{
					// While the HUD reports a photo being taken, every control is locked, even
					// after the enabling above.
					if (drone3HUD != null && drone3HUD.isTakingPhoto())
					{
						disableAllButtons();
					}
				}
			}
			else
			{
				disableAllButtons();
			}
			
			// Runs after the autorecord block and even when that bundle is absent: READY
			// re-enables controls through enableButtons, and any other state disables them,
			// overriding the earlier flags.
			notificationData = dictionary.getBundle("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedV2Notification");
			if (notificationData != null)
			{
				int iState = notificationData.getInt("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedV2NotificationStateKey");
				ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM state = ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM.getFromValue(iState);
				
				switch (state)
				{
					case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_READY:
						enableButtons();
						break;
						
					default:
						disableAllButtons();
						break;
				}
			}
		}
	}
	
	/**
	 * Leaves the antiflicker control untouched; that control is enabled only by the antiflicker
	 * branch and disabled only when its own request is sent.
	 */
	private void disableAllButtons()
	{
		modeSegmentedControl.setEnabled(false);
		pictureFormatSegmentedControl.setEnabled(false);
		timelapseModeCheckbox.setEnabled(false);
		timelapseIntervalSlider.setEnabled(false);
	}
	
	/**
	 * Always enables the mode control. In mode 1 it also enables the format control and timelapse
	 * checkbox, with the slider enabled only while the checkbox is checked. In mode 0 those three
	 * keep their current state.
	 */
	private void enableButtons()
	{
		modeSegmentedControl.setEnabled(true);
		if (mode == 1)
		{
			pictureFormatSegmentedControl.setEnabled(true);
			timelapseModeCheckbox.setEnabled(true);
			timelapseIntervalSlider.setEnabled(!timelapseModeCheckbox.isChecked() ? false : true);
		}
	}
	
	/**
	 * Disables the format control until a later state update re-enables it, then sends the request
	 * through the cached controller field.
	 */
	private void requestPictureFormat(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM pictureFormat)
	{
		pictureFormatSegmentedControl.setEnabled(false);
		deviceController.userRequestedPictureSettingsPictureFormat(pictureFormat);
	}	

	///
	/// OnSegmentItemCheckedChangeListener
	///
	
	@Override
	public void onSegmentItemCheckedChanged(ARSegmentedControl view, int index)
	{
		// Fetched again from the activity; with no controller, a user change is ignored and the
		// widget keeps the new check without sending a request.
		ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity)getActivity()).getDeviceController();
		
		if (deviceController == null)
		{
			return;
		}
		
		// mode change
		if (view == modeSegmentedControl)
		{
			// Index 0 switches to autorecord and any other index leaves it; the field is updated
			// before the requests so enableButtons sees the new mode.
			mode = index;
			
			if (index == 0)
			{
				modeSegmentedControl.setEnabled(false);
				
				pictureFormatSegmentedControl.setEnabled(false);
				timelapseModeCheckbox.setEnabled(false);
				timelapseIntervalSlider.setEnabled(false);
				
				// save the picture format so the user get it back once he get out autorecord
				SharedPreferences sharedPrefs = getActivity().getSharedPreferences("ARDRONE3_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				// Stores the format segment index, not the enum value, so
				// getPictureFormatFromSegmentIndex can restore it when the user leaves autorecord.
				editor.putInt(ARDrone3RecordSettingsPictureFormatKey, pictureFormatSegmentedControl.getCheckedSegmentIndex());
				editor.commit();
				
				// disable timelapse
				// send picture format snapshot
				deviceController.userRequestedPictureSettingsTimelapsePictureFormat(false, timelapseIntervalSlider.getCurrentValue());
				// Timelapse has just been turned off, sending the current slider value; now the
				// snapshot format is requested, and then autorecord is turned on.
				deviceController.userRequestedPictureSettingsPictureFormat(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_SNAPSHOT);
				
				// activate video auto record
				deviceController.userRequestedPictureSettingsVideoAutorecordSelection(true, (byte)0);
			}
			else
			{
				SharedPreferences sharedPrefs = getActivity().getSharedPreferences("ARDRONE3_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
				// Defaults to segment 0 when nothing was saved.
				int pictureFormatIndex = sharedPrefs.getInt(ARDrone3RecordSettingsPictureFormatKey, 0);
				
				// the saved value is a segment index
				ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM pictureFormat = getPictureFormatFromSegmentIndex(pictureFormatIndex);

				// The mode control stays disabled until updateUi sees the new autorecord state and
				// enables it again.
				modeSegmentedControl.setEnabled(false);
				deviceController.userRequestedPictureSettingsVideoAutorecordSelection(false, (byte)0);
				deviceController.userRequestedPictureSettingsPictureFormat(pictureFormat);
			}
		}
		else if (view == pictureFormatSegmentedControl)
		{
			// Locks the mode control until the next updateUi, so the mode cannot be changed while
			// the format request is pending.
			modeSegmentedControl.setEnabled(false);
			
			if ( (index >= 0) && (index < pictureFormatSegmentedControl.getSegmentCount()) )
			{
				ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM pictureFormat = getPictureFormatFromSegmentIndex(index);
				requestPictureFormat(pictureFormat);
			}
		}
		else if (view == antiFlickerModeSegmentControl)
		{
			// Out-of-range indices, such as -1, send nothing and leave the control enabled.
			if ( (index >= 0) && (index < antiFlickerModeSegmentControl.getSegmentCount()) )
			{
				antiFlickerModeSegmentControl.setEnabled(false);
				
				// The index is used directly as the enum value, which relies on the segment order
				// set in onCreateView.
				ARCOMMANDS_ARDRONE3_ANTIFLICKERING_SETMODE_MODE_ENUM antiflickeringMode = ARCOMMANDS_ARDRONE3_ANTIFLICKERING_SETMODE_MODE_ENUM.getFromValue(index);
				
				// select antiflickering mode
				if (antiflickeringMode != ARCOMMANDS_ARDRONE3_ANTIFLICKERING_SETMODE_MODE_ENUM.eARCOMMANDS_ARDRONE3_ANTIFLICKERING_SETMODE_MODE_UNKNOWN_ENUM_VALUE)
				{
					deviceController.userRequestedAntiflickeringMode(antiflickeringMode);
				}
			}
		}
	}

	private void valueChanged(View sender)
	{
		if (sender == timelapseIntervalSlider)
		{
			// Shows one decimal using the default locale; for example, 12.0 shows as "12.0".
			timelapseIntervalSlider.setDisplayValue(String.format("%.1f", timelapseIntervalSlider.getCurrentValue()));
		}
	}
	
	private void buttonClicked(View sender)
	{
		MainARActivity activity = (MainARActivity)getActivity();
		
		if (activity != null)
		{
			ARDrone3DeviceController deviceController = (ARDrone3DeviceController)activity.getDeviceController();
			
			// Other senders are ignored; only the checkbox and the slider drive the timelapse
			// request.
			if ( (deviceController != null) && 
				 ((sender == timelapseModeCheckbox) || ((sender == timelapseIntervalSlider))) )
			{
				modeSegmentedControl.setEnabled(false);
				timelapseModeCheckbox.setEnabled(false);
				timelapseIntervalSlider.setEnabled(false);
				
				// One request carries both the checkbox state and the slider value, so changing
				// either sends both; the three controls stay disabled until a later update.
				deviceController.userRequestedPictureSettingsTimelapsePictureFormat(timelapseModeCheckbox.isChecked(), timelapseIntervalSlider.getCurrentValue());
			}
		}
	}

	@Override
	public void onARMediaRecordControllerStateChange(
			ARMediaRecordController recordController,
			ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE recordControllerState) {
		// Only the AVAILABLE state re-enables controls; other states are ignored.
		if (recordControllerState == ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_AVAILABLE) {
			final Activity activity = getActivity();
			
			if (activity != null)
			{

				activity.runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						enableButtons();
					}
				});
			}
		}
		
	}

	@Override
	public void onARMediaRecordControllerFailed(
			ARMediaRecordController recordController,
			ARMediaRecordController.eARMEDIACONTROLLER_ERROR error) {
		// A failure also re-enables the controls, through the same enableButtons rules as the
		// AVAILABLE state.
		final Activity activity = getActivity();
		
		if (activity != null)
		{

			activity.runOnUiThread(new Runnable()
			{
				
				@Override
				public void run()
				{
					enableButtons();
				}
			});
		}
		
	}
}
