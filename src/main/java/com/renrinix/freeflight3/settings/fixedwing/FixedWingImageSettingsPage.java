/*
 * Builds and drives a settings page for the camera picture settings of a fixed-wing device: a
 * white balance popup menu, an exposure slider and a saturation slider. onCreateView inflates the
 * views, wires listeners and leaves both sliders disabled with a "-" label. onResume reads the
 * current state through onNotificationDictionaryChanged(null) and then registers a local broadcast
 * receiver, so later state changes arrive through the same method. That method pulls values from
 * the device controller's notification dictionary and updates the views on the UI thread. User
 * actions (slider release, white balance choice) send a request to the controller and disable the
 * control until a later state notification enables it again. The min/max fields and max progress
 * written by notifications are the shared state that the progress/value conversion methods depend
 * on.
 */
package com.renrinix.freeflight3.settings.fixedwing;

import android.app.Activity;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARRoundRectSlider;
import com.renrinix.arsdk.argraphics.ARSlider;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.ThemeUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * FixedWingImageSettingsPage.java
 * 
 * class handling the image settings page of the base drone settings
 */

public class FixedWingImageSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate, ARSettingsPageInterface
{
	private static final String TAG = FixedWingImageSettingsPage.class.getSimpleName();
	
	/**
	 * Tracks whether the white balance popup is shown; the menu button toggles it and a white
	 * balance choice forces it back to closed.
	 */
	private enum eFIXED_WING_IMAGESETTINGS_MENUSTATE
	{
		FIXED_WING_IMAGESETTINGS_MENUSTATE_CLOSED,
		FIXED_WING_IMAGESETTINGS_MENUSTATE_OPENED
	};
	
	/**
	 * Created in onCreateView, registered in onResume and unregistered in onPause; it forwards
	 * each broadcast to onNotificationDictionaryChanged on this page.
	 */
	private NotificationDictionaryReceiver notificationDictionaryReceiver;
	
	/**
	 * Must always change together with wbPopupMenu's visibility, otherwise the menu button's
	 * toggle gets out of step with what is on screen.
	 */
	private eFIXED_WING_IMAGESETTINGS_MENUSTATE wbMenuState;
	private ARButton wbMenuButton;
	private ViewGroup wbPopupMenu;
	private ARButton wbAutoButton;
	private ARButton wbTungstenButton;
	private ARButton wbSunnyButton;
	private ARButton wbCloudyButton;
	private ARButton wbCoolWhiteButton;
	/**
	 * Exposure range bounds, overwritten by each exposure notification; they stay 0 until the
	 * first one, which is why the slider starts disabled.
	 */
	private float expositionMinValue;
	private float expositionMaxValue;
	/**
	 * Number of SLIDER_STEP steps between min and max, used as the slider maximum; for example min
	 * -3 and max 3 give (3 - -3) / 0.5 = 12.
	 */
	private int expositionMaxProgress;
	private ARRoundRectSlider expositionSlider;
	/**
	 * Saturation range bounds, set only by saturation notifications and read by the saturation
	 * conversion methods.
	 */
	private float saturationMinValue;
	private float saturationMaxValue;
	/**
	 * Saturation slider maximum in steps, computed the same way as expositionMaxProgress.
	 */
	private int saturationMaxProgress;
	private ARRoundRectSlider saturationSlider;
	
	/**
	 * the step for the sliders, all slider values must be multiples of that
	 */
	private static final float SLIDER_STEP = 0.5f;

	/**
	 * white balance mode to icon id lookup table
	 */
	private static final Map<ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM, Integer> ARDRONE3_IMAGESETTINGS_WBLOOKUPTABLE;
	
	/**
	 * Builds the mapping from each of the five white balance types to its icon drawable. It is
	 * used both to set button backgrounds and to ignore reported modes that have no icon.
	 */
	static
	{
		Map<ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM, Integer> aMap = new HashMap<ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM, Integer>();
        aMap.put(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_AUTO, R.drawable.product_0901_icn_auto);	
        aMap.put(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_TUNGSTEN, R.drawable.product_0901_icn_artificial);	
        aMap.put(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_DAYLIGHT, R.drawable.product_0901_icn_sunny);	
        aMap.put(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_CLOUDY, R.drawable.product_0901_icn_cloudy);	
        aMap.put(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_COOL_WHITE, R.drawable.product_0901_icn_coolwhitewb);	
        // Wrapped read-only so no code can add or remove modes after class initialisation.
        ARDRONE3_IMAGESETTINGS_WBLOOKUPTABLE = Collections.unmodifiableMap(aMap);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with attachToRoot false because the returned view is attached to the container
		// by the fragment framework.
		RelativeLayout fwImageSettingsView = (RelativeLayout) inflater.inflate(R.layout.fixedwingimagesettingspage, container, false);
		// Fully transparent background (alpha 0), so whatever lies behind the page shows through.
		fwImageSettingsView.setBackgroundColor(0x00000000);
		
		saturationSlider = (ARRoundRectSlider) fwImageSettingsView.findViewById(R.id.bdis_saturationslider);
		expositionSlider = (ARRoundRectSlider) fwImageSettingsView.findViewById(R.id.bdis_expositionslider);
		
		// Exposition Setup
		int[] expositionGradient = {Color.WHITE, Color.WHITE};
		// Two identical white stops give the exposure track a single uniform colour.
		expositionSlider.setGradient(expositionGradient, new float[]{0.f, 1.f});
		expositionSlider.setIconResource(R.drawable.product_0901_icn_exposition);
		// The placeholder label and the disabled slider stay until a notification supplies the
		// range; moving the slider earlier would convert progress against a zero range.
		expositionSlider.getLabel().setTextAndRefresh("-");
		expositionSlider.getSlider().setEnabled(false);
		
		// Four opaque ARGB stops, green, yellow, orange, red, placed at 0, 0.33, 0.66 and 1 along
		// the saturation track.
		int[] saturationGradient = {0xFF00FF00, 0xFFFFFF00, 0xFFFF9900, 0xFFFF0000};
		saturationSlider.setGradient(saturationGradient, new float[]{0.f, 0.33f, 0.66f, 1.f});
		saturationSlider.setIconResource(R.drawable.product_0901_icn_saturation);
		saturationSlider.getLabel().setTextAndRefresh("-");
		saturationSlider.getSlider().setEnabled(false);
		
		// The label follows the thumb live through sliderValueChanged, while a request to the
		// device is sent only once, on release, through sliderReleased.
		expositionSlider.getSlider().setOnARSliderListener(new ARSlider.OnARSliderListener()
		{
			
			@Override
			public void onStopTrackingTouch(ARSlider seekBar)
			{
				sliderReleased(seekBar);
			}
			
			@Override
			public void onStartTrackingTouch(ARSlider seekBar)
			{
				// no op
			}
			
			@Override
			public void onProgressChanged(ARSlider seekBar, int value, boolean fromUser)
			{
				sliderValueChanged(seekBar, value);
			}
		});
		saturationSlider.getSlider().setOnARSliderListener(new ARSlider.OnARSliderListener()
		{
			
			@Override
			public void onStopTrackingTouch(ARSlider seekBar)
			{
				sliderReleased(seekBar);
			}
			
			@Override
			public void onStartTrackingTouch(ARSlider seekBar)
			{
				// no op
			}
			
			@Override
			public void onProgressChanged(ARSlider seekBar, int value, boolean fromUser)
			{
				sliderValueChanged(seekBar, value);
			}
		});
		
		// Must run before the first onNotificationDictionaryChanged call (made in onResume), since
		// that call uses wbMenuButton.
		setupPopupMenus(fwImageSettingsView);
		
		// load other local settings
		loadLocalSettings();
				
		// init broadcast receivers
		initBroadcastReceivers();
		
		// Applied after every child view is configured so the theme and font reach the whole view
		// tree.
		ARTheme.recursivelyApplyARTheme(fwImageSettingsView, ApplicationTheme.getPilotingSettingsTheme(),
				ThemeUtils.getSettingsThemeApplicator());
		
	    FontUtils.applyFont(getActivity(), fwImageSettingsView);			
		
		return fwImageSettingsView;
	}

	@Override
	public void onResume()
	{
		// Passing null refreshes all three settings at once, picking up any change made while the
		// page was paused.
		super.onResume();
		
		// read the current state from the device controller
		onNotificationDictionaryChanged(null);
		
		// Registered only after the full refresh; from here on, only the sections named in each
		// broadcast are refreshed.
		registerReceivers();
	}
	
	@Override
	public void onPause()
	{
		// Unregistered before super.onPause so no broadcast reaches the page while it is paused;
		// registration and unregistration are paired across onResume/onPause.
		unregisterReceivers();
		
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Returning true asks the hosting settings pager to show its reset button for this page.
	 */
	@Override
	public boolean settingsViewPagerShouldDisplayResetButton()
	{
		return true;
	}
	
	/**
	 * setup the popup menu
	 */
	private void setupPopupMenus(View view)
	{
		// The popup starts closed, matching the GONE visibility set further down.
		wbMenuState = eFIXED_WING_IMAGESETTINGS_MENUSTATE.FIXED_WING_IMAGESETTINGS_MENUSTATE_CLOSED;
		wbPopupMenu = (ViewGroup) view.findViewById(R.id.bdis_wbmenu);
		
		wbAutoButton = (ARButton) view.findViewById(R.id.bdis_wbautobutton);
		// Each option button's icon comes from the lookup table, so the icons stay consistent with
		// the menu button's icon for the same mode.
		wbAutoButton.setBackgroundResource(ARDRONE3_IMAGESETTINGS_WBLOOKUPTABLE.get(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_AUTO));
		
		wbTungstenButton = (ARButton) view.findViewById(R.id.bdis_wbtungstenbutton);
		wbTungstenButton.setBackgroundResource(ARDRONE3_IMAGESETTINGS_WBLOOKUPTABLE.get(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_TUNGSTEN));

		wbSunnyButton = (ARButton) view.findViewById(R.id.bdis_wbsunnybutton);
		wbSunnyButton.setBackgroundResource(ARDRONE3_IMAGESETTINGS_WBLOOKUPTABLE.get(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_DAYLIGHT));
		
		wbCloudyButton = (ARButton) view.findViewById(R.id.bdis_wbcloudybutton);
		wbCloudyButton.setBackgroundResource(ARDRONE3_IMAGESETTINGS_WBLOOKUPTABLE.get(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_CLOUDY));

		wbCoolWhiteButton = (ARButton) view.findViewById(R.id.bdis_wbcoolwhitebutton);
		wbCoolWhiteButton.setBackgroundResource(ARDRONE3_IMAGESETTINGS_WBLOOKUPTABLE.get(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_COOL_WHITE));
		
		// Hidden to match the CLOSED state set at the top of this method.
		wbPopupMenu.setVisibility(View.GONE);
		
		// All five option buttons share wbButtonClicked, which tells them apart by reference to
		// decide which mode to send.
		wbAutoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				wbButtonClicked(wbAutoButton);
			}
		});

		wbTungstenButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				wbButtonClicked(wbTungstenButton);
			}
		});
		
		wbSunnyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				wbButtonClicked(wbSunnyButton);
			}
		});
				
		wbCloudyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				wbButtonClicked(wbCloudyButton);
			}
		});
		
		wbCoolWhiteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				wbButtonClicked(wbCoolWhiteButton);
			}
		});

		// main button 
		wbMenuButton = (ARButton) view.findViewById(R.id.bdis_wbmenubutton);
		// Shows the auto icon until the device reports its actual mode, which replaces the icon.
		wbMenuButton.setBackgroundResource(ARDRONE3_IMAGESETTINGS_WBLOOKUPTABLE.get(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_AUTO));
		wbMenuButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Toggles between the two states, updating visibility and state together.
				switch (wbMenuState)
				{
					case FIXED_WING_IMAGESETTINGS_MENUSTATE_CLOSED:
					{
						wbPopupMenu.setVisibility(View.VISIBLE);
						wbMenuState = eFIXED_WING_IMAGESETTINGS_MENUSTATE.FIXED_WING_IMAGESETTINGS_MENUSTATE_OPENED;
					}
					break;
					case FIXED_WING_IMAGESETTINGS_MENUSTATE_OPENED:
					{
						wbPopupMenu.setVisibility(View.GONE);
						wbMenuState = eFIXED_WING_IMAGESETTINGS_MENUSTATE.FIXED_WING_IMAGESETTINGS_MENUSTATE_CLOSED;
					}
					break;
					// Unreachable while the enum has only two states.
					default:
					{
                        // do nothing
					}
				}
			}
		});
		
	}
	
	/**
	 * setup notification broadcast receivers
	 */
	private void initBroadcastReceivers()
	{
		// create the notification dictionary broadcast receiver of the view controller
		notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
	}
	
	/**
	 * register broadcast receivers
	 */
	private void registerReceivers()
	{
		// get notified when the notification dictionary of the view controller has changed
		LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext()); 
		// Only intents carrying this action string reach the receiver; any other local broadcast
		// is ignored.
		localBroadcastMgr.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
	}
	
	/**
	 * unregister broadcast receivers
	 */
	private void unregisterReceivers()
	{
		LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext()); 
		// Unregisters the same instance registered in registerReceivers; both rely on
		// initBroadcastReceivers having run in onCreateView.
		localBroadcastMgr.unregisterReceiver(notificationDictionaryReceiver);
	}
	
	/**
	 * loads other local settings
	 */
	private void loadLocalSettings()
	{
		// no other local settings
	}
	
	/**
	 * when notification dictionary changed, notify and update ui
	 * @param notificationDictionary bundle of changed information
	 */
	@Override
	public void onNotificationDictionaryChanged(final Bundle notificationDictionary)
	{
		// getActivity returns null once the fragment is detached; the whole update is then
		// skipped.
		Activity currentActivity = this.getActivity();
		if (currentActivity != null)
		{
            // white balance 
			if ((notificationDictionary == null) || (notificationDictionary.containsKey("ARDrone3DeviceControllerPictureSettingsStateAutoWhiteBalanceChangedNotification")))
			{
				// Assumes the host is a MainARActivity whose controller is a
				// FixedWingDeviceController; the values are read from the controller's full
				// dictionary, not from the bundle passed in.
				FixedWingDeviceController fixedWingDeviceController = (FixedWingDeviceController)((MainARActivity)currentActivity).getDeviceController();
				if (fixedWingDeviceController != null)
				{
					Bundle params = fixedWingDeviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerPictureSettingsStateAutoWhiteBalanceChangedNotification");
					if (params != null)
					{
						// Bundle.getInt returns 0 when the key is absent.
						int wbModeInt = params.getInt("ARDrone3DeviceControllerPictureSettingsStateAutoWhiteBalanceChangedNotificationTypeKey");
						final ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM wb = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.getFromValue(wbModeInt);
						// A mode without an icon in the table is ignored, leaving the menu
						// button's icon and enabled state unchanged.
						if (ARDRONE3_IMAGESETTINGS_WBLOOKUPTABLE.containsKey(wb))
						{
							// View changes are posted with runOnUiThread, which runs the task at
							// once when already on the UI thread and queues it otherwise.
							currentActivity.runOnUiThread(new Runnable()
							{
								public void run()
								{
                                    // update the MENU button icon only (it shows the current wb mode)
									wbMenuButton.setBackgroundResource(ARDRONE3_IMAGESETTINGS_WBLOOKUPTABLE.get(wb));
									// Re-enables the button that wbButtonClicked disabled while
									// waiting for the device to confirm the new mode.
									wbMenuButton.setEnabled(true);
								}
							});
						}
					}
				}
			}
            // exposition 
			if ((notificationDictionary == null) || (notificationDictionary.containsKey("ARDrone3DeviceControllerPictureSettingsStateExpositionChangedNotification")))
			{
				FixedWingDeviceController fixedWingDeviceController = (FixedWingDeviceController)((MainARActivity)currentActivity).getDeviceController();
				if (fixedWingDeviceController != null)
				{
					Bundle params = fixedWingDeviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerPictureSettingsStateExpositionChangedNotification");
					if (params != null)
					{
						// slider params
						expositionMaxValue = params.getFloat("ARDrone3DeviceControllerPictureSettingsStateExpositionChangedNotificationMaxKey");
						expositionMinValue = params.getFloat("ARDrone3DeviceControllerPictureSettingsStateExpositionChangedNotificationMinKey");
						// The slider works in whole steps; for example min -3 and max 3 give
						// Math.round(6 / 0.5) = 12.
						expositionMaxProgress = Math.round((expositionMaxValue-expositionMinValue)/SLIDER_STEP);
						Log.v(TAG, "expomin="+ expositionMinValue + ", expomax=" + expositionMaxValue + ", exposlidmaxprogress=" + expositionMaxProgress);                
						
						// current value
						final float expositionValue = params.getFloat("ARDrone3DeviceControllerPictureSettingsStateExpositionChangedNotificationValueKey");																				
						// The range fields are written above, on the calling thread, and read
						// inside this task when it runs on the UI thread.
						currentActivity.runOnUiThread(new Runnable()
						{
							public void run()
							{				                
								// round to closest multiple of SLIDER_STEP
								float roundExpositionValue = Math.round(expositionValue/SLIDER_STEP)*SLIDER_STEP;
								// exposition slider progress 
								final int expositionProgress = getSliderProgressFromExposition(roundExpositionValue);
								
                                Log.v(TAG, "expositionValue=" + expositionValue + ", roundExpositionValue=" + roundExpositionValue + ", expositionProgress=" + expositionProgress);								
								
								// The new maximum is set before the progress, so the progress is
								// applied against the range just reported.
								expositionSlider.getSlider().setMaxProgressValue(expositionMaxProgress);
								// The label shows the rounded value, the same value the slider
								// position represents, not the raw one.
								expositionSlider.getLabel().setTextAndRefresh(Float.toString(roundExpositionValue));
								expositionSlider.getSlider().setProgress(expositionProgress);
								// Enables the slider on the first notification and re-enables it
								// after sliderReleased disabled it pending confirmation.
								expositionSlider.getSlider().setEnabled(true);
							}
						});
					}
				}
			}
			// saturation 
			if ((notificationDictionary == null) || (notificationDictionary.containsKey("ARDrone3DeviceControllerPictureSettingsStateSaturationChangedNotification")))
			{
				FixedWingDeviceController fixedWingDeviceController = (FixedWingDeviceController)((MainARActivity)currentActivity).getDeviceController();
				if (fixedWingDeviceController != null)
				{
					Bundle params = fixedWingDeviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerPictureSettingsStateSaturationChangedNotification");
					if (params != null)
					{
						// slider params
						saturationMaxValue = params.getFloat("ARDrone3DeviceControllerPictureSettingsStateSaturationChangedNotificationMaxKey");
						saturationMinValue = params.getFloat("ARDrone3DeviceControllerPictureSettingsStateSaturationChangedNotificationMinKey");
						// Same step count as for exposure; for example min 0 and max 10 give 20
						// steps.
						saturationMaxProgress = Math.round((saturationMaxValue-saturationMinValue)/SLIDER_STEP);
						Log.v(TAG, "satomin=" + saturationMinValue + ", satmax=" + saturationMaxValue + ", satslidmaxprogress=" + saturationMaxProgress);
						
						// current value
						final float saturationValue = params.getFloat("ARDrone3DeviceControllerPictureSettingsStateSaturationChangedNotificationValueKey");

						currentActivity.runOnUiThread(new Runnable()
						{
							public void run()
							{							
								// round to closest multiple of SLIDER_STEP
								float roundSaturationValue = Math.round(saturationValue/SLIDER_STEP)*SLIDER_STEP;
								// saturation slider progress 
								final int saturationProgress = getSliderProgressFromSaturation(roundSaturationValue);
								
								Log.v(TAG, "saturationValue=" + saturationValue + ", roundSaturationValue=" + roundSaturationValue + ", saturationProgress=" + saturationProgress);
								
								// As with exposure, the maximum is updated before the progress and
								// the slider is enabled last.
								saturationSlider.getSlider().setMaxProgressValue(saturationMaxProgress);
								saturationSlider.getLabel().setTextAndRefresh(Float.toString(roundSaturationValue));
								saturationSlider.getSlider().setProgress(saturationProgress);
								saturationSlider.getSlider().setEnabled(true);
							}
						});
					}
				}
			}
		}
	}

	/**
     * get the exposition value according to the exposition slider progress
     * @param progress value from the exposition slider
     * @return corresponding exposition, from expositionMinValue in steps of SLIDER_STEP
     */
	private float getExpositionFromSliderProgress(int progress)
	{
		// Inverse of getSliderProgressFromExposition; for example progress 9 with min -3 gives 9 *
		// 0.5 + -3 = 1.5.
		return (progress*SLIDER_STEP) + expositionMinValue;		
	}
	
	/**
	 * returns the linear mapping corresponding to expositionMinValue/expositionMaxValue
	 */
	private int getSliderProgressFromExposition(float exposition)
	{
		// The int cast truncates toward zero; for example min -2.3 and value 1.5 give 3.8 / 0.5 =
		// 7.6, which becomes 7. A value below min gives a negative progress.
		return (int)((exposition - expositionMinValue)/SLIDER_STEP);
	}
	
	/**
	 * returns the absolute saturation value according to the saturation slider progress
	 */
	private float getSaturationFromSliderProgress(int progress)
	{
		// Progress 10 with min 0 gives 10 * 0.5 + 0 = 5.0.
		return (progress*SLIDER_STEP) + saturationMinValue;
	}
	
	/**
	 * returns the linear mapping corresponding to saturationMinValue/saturationMaxValue
	 */
	private int getSliderProgressFromSaturation(float saturation)
	{
		// Truncates like the exposure version, so an exact result relies on the value and min
		// differing by a whole number of steps.
		return (int)((saturation - saturationMinValue)/SLIDER_STEP);
	}
	
	/**
     * update in real time the corresponding slider value
     * @param seekBar corresponding slider
     * @param value slider value
     */
	private void sliderValueChanged(View seekBar, int value)
	{
		// Picks the slider by reference identity; a view that is neither slider is ignored.
		if (seekBar == expositionSlider.getSlider())
		{
			expositionSlider.getLabel().setTextAndRefresh(Float.toString(getExpositionFromSliderProgress(value)));
		}
		else if (seekBar == saturationSlider.getSlider())
		{
			saturationSlider.getLabel().setTextAndRefresh(Float.toString(getSaturationFromSliderProgress(value)));
		}
	}
	
	/**
     * Called when the user touch event on the slide is released
     * @param seekBar corresponding slider
     */
	private void sliderReleased(View seekBar)
	{
		// Nothing is sent when the fragment is detached or no controller is available; the slider
		// then stays enabled at its new position.
		if (getActivity() != null)
		{
			FixedWingDeviceController fixedWingDeviceController = (FixedWingDeviceController)((MainARActivity)getActivity()).getDeviceController();
			if (fixedWingDeviceController != null)
			{
				if (seekBar == saturationSlider.getSlider())
				{
					// Sends the absolute saturation for the current progress, then disables the
					// slider until a saturation notification enables it again with the value the
					// device applied.
					fixedWingDeviceController.userRequestedPictureSettingsSaturation(getSaturationFromSliderProgress(saturationSlider.getSlider().getProgress()));
					saturationSlider.getSlider().setEnabled(false);
				}
				else if (seekBar == expositionSlider.getSlider())
				{
					// Same as for saturation: the exposure request is sent and the slider locked
					// until the device reports back.
					fixedWingDeviceController.userRequestedPictureSettingsExposition(getExpositionFromSliderProgress(expositionSlider.getSlider().getProgress()));
					expositionSlider.getSlider().setEnabled(false);
				}
			}
		}
	}
	
	/**
	 * switch white balance type on user click
	 */
	private void wbButtonClicked(View wbButton)
	{
		// The cast of a null activity yields null, so a detached fragment falls through the check
		// below.
		MainARActivity mainActivity = (MainARActivity)getActivity();
		if (mainActivity != null)
		{
			FixedWingDeviceController fixedWingDeviceController = (FixedWingDeviceController)mainActivity.getDeviceController();
			if (fixedWingDeviceController != null)
			{
				// Stays null for an unknown button; that case is logged and nothing is sent or
				// closed.
				ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM wb = null;
				if (wbButton == wbAutoButton)
				{
					wb = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_AUTO;
				}
				else if (wbButton == wbTungstenButton)
				{
					wb = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_TUNGSTEN;
				}
				else if (wbButton == wbSunnyButton)
				{
					wb = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_DAYLIGHT;
				}
				else if (wbButton == wbCloudyButton)
				{
					wb = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_CLOUDY;
				}
				else if (wbButton == wbCoolWhiteButton)
				{
					wb = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_COOL_WHITE;
				}
				else
				{
					Log.e(TAG, "Unrecognized white balance button !");
				}
				
				if (wb != null)
				{
					// hide wb menu
					wbPopupMenu.setVisibility(View.GONE);
					wbMenuState = eFIXED_WING_IMAGESETTINGS_MENUSTATE.FIXED_WING_IMAGESETTINGS_MENUSTATE_CLOSED;
					
					// send to drone
					fixedWingDeviceController.userRequestedPictureSettingsWhiteBalance(wb);
					// Disabled until a notification reports a mode found in the lookup table,
					// which enables it again.
					wbMenuButton.setEnabled(false);
				}
			}
		}
	}
}
