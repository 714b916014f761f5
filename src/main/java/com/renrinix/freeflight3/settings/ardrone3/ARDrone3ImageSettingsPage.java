/*
 * Builds a settings page that shows the drone's exposure and saturation as two sliders and its
 * white balance as a popup of icon buttons, and sends the user's changes to the device controller.
 * onCreateView inflates the layout, disables both sliders with a "-" label and wires all
 * listeners. onResume pulls the current state by calling onNotificationDictionaryChanged(null) and
 * then registers a local broadcast receiver, which onPause unregisters. Each state notification
 * stores the reported min and max, sets the matching control on the UI thread and enables it.
 * Releasing a slider or picking a white balance sends a request and disables that control until
 * the next state notification enables it again.
 */
package com.renrinix.freeflight3.settings.ardrone3;

import android.app.Activity;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARRoundRectSlider;
import com.renrinix.arsdk.argraphics.ARSlider;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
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

public class ARDrone3ImageSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate, ARSettingsPageInterface
{
    /**
     * Size of one slider tick in setting units. The maximum progress is (max - min) / 0.5, so a
     * range of -1.5..1.5 gives 6 ticks, and progress p means min + p * 0.5.
     */
    private static final float SLIDER_STEP = 0.5f;
    
    private static final String TAG = ARDrone3ImageSettingsPage.class.getSimpleName();
    
    /**
     * Tracks whether the white balance popup is showing. The menu button toggles it, and choosing
     * a white balance always sets it back to CLOSED.
     */
    private enum eARDRONE3_IMAGESETTINGS_MENUSTATE
    {
        ARDRONE3_IMAGESETTINGS_MENUSTATE_CLOSED,
        ARDRONE3_IMAGESETTINGS_MENUSTATE_OPENED,
    }
    
    /**
     * Wrappers holding an icon, a label and the inner ARSlider. The listeners and comparisons
     * below work on the inner slider returned by getSlider().
     */
    private ARRoundRectSlider saturationSlider;
    private ARRoundRectSlider expositionSlider;
    
    /**
     * Shows the icon of the white balance the drone last reported and opens or closes wbPopupMenu.
     * It is disabled while a requested change is pending.
     */
    private ARButton wbMenuButton;
    private eARDRONE3_IMAGESETTINGS_MENUSTATE wbMenuState;
    private ViewGroup wbPopupMenu;
    private ARButton wbAutoButton;
    private ARButton wbTungstenButton;
    private ARButton wbSunnyButton;
    private ARButton wbCloudyButton;
    private ARButton wbCoolWhiteButton;
    /**
     * Maps each of the five white balance types to its icon drawable. It also acts as a filter: a
     * reported type missing from this map leaves the menu button unchanged. The map is wrapped
     * unmodifiable after filling.
     */
    private static final Map<ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM, Integer> ARDRONE3_IMAGESETTINGS_WBLOOKUPTABLE;
    static {
        Map<ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM, Integer> aMap = new HashMap<ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM, Integer>();
        aMap.put(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_AUTO,
                R.drawable.product_0901_icn_auto);
        aMap.put(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_TUNGSTEN,
                R.drawable.product_0901_icn_artificial);
        aMap.put(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_DAYLIGHT,
                R.drawable.product_0901_icn_sunny);
        aMap.put(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_CLOUDY,
                R.drawable.product_0901_icn_cloudy);
        aMap.put(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_COOL_WHITE,
                R.drawable.product_0901_icn_coolwhitewb);
        ARDRONE3_IMAGESETTINGS_WBLOOKUPTABLE = Collections.unmodifiableMap(aMap);
    }
    
    /**
     * Created once in onCreateView, then registered in onResume and unregistered in onPause, so it
     * only delivers while the page is resumed.
     */
    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    
    /**
     * Exposure range from the last exposure notification, used by both conversion methods. The
     * fields read 0 until a notification arrives, which is one reason the slider starts disabled.
     */
    private float expositionMinValue;
    private float expositionMaxValue;
    /**
     * Number of SLIDER_STEP ticks between expositionMinValue and expositionMaxValue, passed to the
     * slider as its maximum progress.
     */
    private int expositionMaxProgress;
    
    /**
     * Same role as the exposure range fields, filled from saturation notifications.
     */
    private float saturationMinValue;
    private float saturationMaxValue;
    private int saturationMaxProgress;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {        
        // Not attached to the container here; the fragment returns the view and the framework adds
        // it.
        RelativeLayout imagesettingsView = (RelativeLayout) inflater.inflate(R.layout.ardrone3imagesettingspage, container, false);
        imagesettingsView.setBackgroundColor(Color.TRANSPARENT);
        
        saturationSlider = (ARRoundRectSlider) imagesettingsView.findViewById(R.id.bdis_saturationslider);
        expositionSlider = (ARRoundRectSlider) imagesettingsView.findViewById(R.id.bdis_expositionslider);
        
        // The exposure track uses a plain white gradient with two stops at both ends.
        int[] dscolors = new int[] { Color.WHITE, Color.WHITE };
        float[] dspositions = new float[] { 0.0f, 1.0f };
        expositionSlider.setGradient(dscolors, dspositions);
        expositionSlider.setIconResource(R.drawable.product_0901_icn_exposition);
        expositionSlider.getLabel().setTextAndRefresh("-");    
        // Stays disabled until the drone reports a value and range, so no request can be built
        // from the default zero range.
        expositionSlider.getSlider().setEnabled(false);
        
        // The saturation track fades green, yellow, orange, red at evenly spaced stops.
        int[] colors = new int[] { Color.GREEN, Color.YELLOW, 0xFFFF9900, Color.RED };
        float[] positions = new float[] { 0.0f, 0.33f, 0.66f, 1.0f };
        saturationSlider.setGradient(colors, positions);
        saturationSlider.setIconResource(R.drawable.product_0901_icn_saturation);
        saturationSlider.getLabel().setTextAndRefresh("-");
        saturationSlider.getSlider().setEnabled(false);        
        
        // Dragging only rewrites the label; the request is sent when the touch ends. fromUser is
        // ignored, so the label also follows any progress change the slider reports from
        // setProgress.
        expositionSlider.getSlider().setOnARSliderListener(new ARSlider.OnARSliderListener()
        {
            @Override
            public void onStopTrackingTouch(ARSlider arSlider)
            {
                sliderReleased(arSlider);
            }
            
            @Override
            public void onStartTrackingTouch(ARSlider arSlider)
            {
                // Nothing to do here
            }
            
            @Override
            public void onProgressChanged(ARSlider arSlider, int progress, boolean fromUser)
            {
                sliderValueChanged(arSlider, progress);
            }
        });
        
        saturationSlider.getSlider().setOnARSliderListener(new ARSlider.OnARSliderListener()
        {
            @Override
            public void onStopTrackingTouch(ARSlider arSlider)
            {
                sliderReleased(arSlider);          
            }
            
            @Override
            public void onStartTrackingTouch(ARSlider arSlider)
            {
                //Nothing to do here                
            }
            
            @Override
            public void onProgressChanged(ARSlider arSlider, int progress, boolean fromUser)
            {
                sliderValueChanged(arSlider, progress);
            }
        });
        
        // The popup buttons must exist before any notification updates wbMenuButton.
        setupPopupMenus(imagesettingsView);
        
        loadLocalSettings();
        
        // The receiver object must exist before onResume registers it.
        initBroadcastReceivers();
        
        // Theme and font are applied last, so they reach every view created above.
        ARTheme.recursivelyApplyARTheme(imagesettingsView, ApplicationTheme.getPilotingSettingsTheme(), ThemeUtils.getSettingsThemeApplicator());
        FontUtils.applyFont(getActivity(), imagesettingsView);
        
        return imagesettingsView;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // A null dictionary makes every branch of the handler run from the controller's stored
        // state. This shows values that changed while the page was paused, before live
        // notifications are received again.
        onNotificationDictionaryChanged(null);
        registerReceivers();
    }
    
    @Override
    public void onPause()
    {
        // Unregistered before super.onPause so no notification reaches the page once it stops
        // being active.
        unregisterReceivers();
        super.onPause();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean settingsViewPagerShouldDisplayResetButton()
    {
        return true;
    }
    
    private void setupPopupMenus(View imagesettingsView)
    {
        // Setup popup menu
        wbMenuState = eARDRONE3_IMAGESETTINGS_MENUSTATE.ARDRONE3_IMAGESETTINGS_MENUSTATE_CLOSED;
        wbPopupMenu = (ViewGroup) imagesettingsView.findViewById(R.id.bdis_wbmenu);
        wbAutoButton = (ARButton) imagesettingsView.findViewById(R.id.bdis_wbautobutton);
        // Each popup button gets its icon from the lookup table, so the icons match the ones
        // wbMenuButton shows for reported values.
        wbAutoButton.setBackgroundResource(ARDRONE3_IMAGESETTINGS_WBLOOKUPTABLE.get(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_AUTO));
        wbTungstenButton = (ARButton) imagesettingsView.findViewById(R.id.bdis_wbtungstenbutton);
        wbTungstenButton.setBackgroundResource(ARDRONE3_IMAGESETTINGS_WBLOOKUPTABLE.get(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_TUNGSTEN));
        wbSunnyButton = (ARButton) imagesettingsView.findViewById(R.id.bdis_wbsunnybutton);
        wbSunnyButton.setBackgroundResource(ARDRONE3_IMAGESETTINGS_WBLOOKUPTABLE.get(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_DAYLIGHT));
        wbCloudyButton = (ARButton) imagesettingsView.findViewById(R.id.bdis_wbcloudybutton);
        wbCloudyButton.setBackgroundResource(ARDRONE3_IMAGESETTINGS_WBLOOKUPTABLE.get(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_CLOUDY));
        wbCoolWhiteButton = (ARButton) imagesettingsView.findViewById(R.id.bdis_wbcoolwhitebutton);
        wbCoolWhiteButton.setBackgroundResource(ARDRONE3_IMAGESETTINGS_WBLOOKUPTABLE.get(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_COOL_WHITE));
        
        wbPopupMenu.setVisibility(View.GONE);
        
        // All five buttons route to wbButtonClicked, which tells them apart by reference.
        wbAutoButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                wbButtonClicked(wbAutoButton);
            }
        });
        
        wbTungstenButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                wbButtonClicked(wbTungstenButton);
            }
        });
        
        wbSunnyButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                wbButtonClicked(wbSunnyButton);
            }
        });
        
        wbCloudyButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                wbButtonClicked(wbCloudyButton);
            }
        });
        
        wbCoolWhiteButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                wbButtonClicked(wbCoolWhiteButton);
            }
        });
        
        wbMenuButton = (ARButton) imagesettingsView.findViewById(R.id.bdis_wbmenubutton);
        // Shows the AUTO icon until the first white balance notification replaces it.
        wbMenuButton.setBackgroundResource(ARDRONE3_IMAGESETTINGS_WBLOOKUPTABLE.get(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_AUTO));
        wbMenuButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each click flips between showing and hiding the popup and records the new state.
                switch (wbMenuState)
                {
                    case ARDRONE3_IMAGESETTINGS_MENUSTATE_CLOSED:
                        wbPopupMenu.setVisibility(View.VISIBLE);
                        wbMenuState = eARDRONE3_IMAGESETTINGS_MENUSTATE.ARDRONE3_IMAGESETTINGS_MENUSTATE_OPENED;
                        break;
                    case ARDRONE3_IMAGESETTINGS_MENUSTATE_OPENED:
                        wbPopupMenu.setVisibility(View.GONE);
                        wbMenuState = eARDRONE3_IMAGESETTINGS_MENUSTATE.ARDRONE3_IMAGESETTINGS_MENUSTATE_CLOSED;
                        break;
                }
            }
        });
    }
    
    private void initBroadcastReceivers()
    {
        // The page itself is the delegate, so received broadcasts end in
        // onNotificationDictionaryChanged.
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }
    
    private void registerReceivers()
    {
        // Uses the application context; registering and unregistering go through the same
        // per-application LocalBroadcastManager instance, so the pair matches.
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        localBroadcastMgr.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }
    
    private void unregisterReceivers()
    {
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        localBroadcastMgr.unregisterReceiver(notificationDictionaryReceiver);
    }
    
    private void loadLocalSettings()
    {
    }
    
    @Override
    public void onNotificationDictionaryChanged(Bundle dico)
    {
        final Activity activity = getActivity();
        // The fragment may be detached; without an activity there is no controller or UI thread to
        // reach.
        if (activity == null)
        {
            return;
        }

        if ((dico == null) || (dico.containsKey("ARDrone3DeviceControllerPictureSettingsStateAutoWhiteBalanceChangedNotification")))
        {
            ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) activity).getDeviceController();
            if (deviceController != null)
            {
                final Bundle notificationBundle = deviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerPictureSettingsStateAutoWhiteBalanceChangedNotification");
                
                // The controller may not have received this state yet; the control then keeps its
                // current look.
                if (notificationBundle != null)
                {
                    int enumTypeValue = notificationBundle.getInt("ARDrone3DeviceControllerPictureSettingsStateAutoWhiteBalanceChangedNotificationTypeKey");
                    final ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM wb = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.getFromValue(enumTypeValue);
                    
                    // A type missing from the table would have no icon, so it is ignored.
                    if (ARDRONE3_IMAGESETTINGS_WBLOOKUPTABLE.containsKey(wb))
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                wbMenuButton.setBackgroundResource(ARDRONE3_IMAGESETTINGS_WBLOOKUPTABLE.get(wb));
                                // Enables the button again after wbButtonClicked disabled it while
                                // the request was pending.
                                wbMenuButton.setEnabled(true);
                            }
                        });
                    }
                }
            }
        }

        if ((dico == null) || (dico.containsKey("ARDrone3DeviceControllerPictureSettingsStateExpositionChangedNotification")))
        {
            ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) activity).getDeviceController();
            if (deviceController != null)
            {
                final Bundle notificationBundle = deviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerPictureSettingsStateExpositionChangedNotification");

                if (notificationBundle != null)
                {
                    // The range fields are written on the calling thread before the UI update is
                    // posted, and the conversion methods read them later.
                    expositionMaxValue = notificationBundle.getFloat("ARDrone3DeviceControllerPictureSettingsStateExpositionChangedNotificationMaxKey");
                    expositionMinValue = notificationBundle.getFloat("ARDrone3DeviceControllerPictureSettingsStateExpositionChangedNotificationMinKey");
                    // Example: min -3, max 3 gives round(6 / 0.5) = 12 ticks.
                    expositionMaxProgress = Math.round( (expositionMaxValue - expositionMinValue) / SLIDER_STEP );
                    Log.v(TAG, "expomin=" + expositionMinValue + ", expomax=" + expositionMaxValue + ", exposlidmaxprogress=" + expositionMaxProgress);
                    
                    final float expositionValue = notificationBundle.getFloat("ARDrone3DeviceControllerPictureSettingsStateExpositionChangedNotificationValueKey");
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {                            
                            // Snaps the value to the nearest step by scaling with 1 / 0.5 = 2: 1.3
                            // gives round(2.6) = 3, then 3 / 2 = 1.5. -0.7 gives round(-1.4) = -1,
                            // then -0.5.
                            float roundExpositionValue = (float)Math.round(expositionValue * (1.0f / SLIDER_STEP)) / (1.0f / SLIDER_STEP);
                            // With min -3, a value of 1.5 gives (1.5 + 3) / 0.5 = 9.
                            int expositionProgress = getSliderProgressFromExposition(roundExpositionValue);
                            Log.v(TAG, "expositionValue="+expositionValue + ", roundExpositionValue="+roundExpositionValue + ", expositionProgress="+expositionProgress);
                            // The new maximum is set before the progress, so the progress applies
                            // against the newly reported range.
                            expositionSlider.getSlider().setMaxProgressValue(expositionMaxProgress);
                            expositionSlider.getLabel().setTextAndRefresh(Float.toString(roundExpositionValue));
                            expositionSlider.getSlider().setProgress(expositionProgress);
                            // Enables the slider again after sliderReleased disabled it, and
                            // enables it the first time a value arrives.
                            expositionSlider.getSlider().setEnabled(true);
                        }
                    });
                }
            }
        }

        if ((dico == null) || (dico.containsKey("ARDrone3DeviceControllerPictureSettingsStateSaturationChangedNotification")))
        {
            ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) activity).getDeviceController();
            if (deviceController != null)
            {
                final Bundle notificationBundle = deviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerPictureSettingsStateSaturationChangedNotification");

                if (notificationBundle != null)
                {
                    saturationMaxValue = notificationBundle.getFloat("ARDrone3DeviceControllerPictureSettingsStateSaturationChangedNotificationMaxKey");
                    saturationMinValue = notificationBundle.getFloat("ARDrone3DeviceControllerPictureSettingsStateSaturationChangedNotificationMinKey");
                    // Example: min 0, max 10 gives round(10 / 0.5) = 20 ticks.
                    saturationMaxProgress = Math.round( (saturationMaxValue - saturationMinValue) / SLIDER_STEP );
                    Log.v(TAG, "satomin=" + saturationMinValue + ", satmax=" + saturationMaxValue + ", satslidmaxprogress=" + saturationMaxProgress);
                    
                    final float saturationValue = notificationBundle.getFloat("ARDrone3DeviceControllerPictureSettingsStateSaturationChangedNotificationValueKey");
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {  
                            // Same step snapping as exposure: 4.8 gives round(9.6) = 10, then 5.0.
                            float roundSaturationValue = (float)Math.round(saturationValue * (1.0f / SLIDER_STEP)) / (1.0f / SLIDER_STEP); 
                            int saturationProgress = getSliderProgressFromSaturation(roundSaturationValue);
                            Log.v(TAG, "saturationValue="+saturationValue + ", roundSaturationValue="+roundSaturationValue + ", saturationProgress="+saturationProgress);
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
    
    private float getExpositionFromSliderProgress(int progress)
    {
        return expositionMinValue + ( progress * SLIDER_STEP );
    }
    
    private int getSliderProgressFromExposition(float exposition)
    {
        return (int) ((exposition - expositionMinValue) / SLIDER_STEP);
    }
    
    private float getSaturationFromSliderProgress(int progress)
    {
        return saturationMinValue + ( progress * SLIDER_STEP );
    }
    
    private int getSliderProgressFromSaturation(float saturation)
    {
        return (int) ((saturation - saturationMinValue) / SLIDER_STEP);
    }
    
    /**
     * Only refreshes the label from the current progress; nothing is sent to the drone here.
     */
    private void sliderValueChanged(View slider, int progress)
    {        
        // Listeners pass the inner ARSlider, so it is compared with getSlider() and not with the
        // wrapper.
        if (slider == expositionSlider.getSlider())
        {
            expositionSlider.getLabel().setTextAndRefresh(Float.toString(getExpositionFromSliderProgress(progress)));
        }
        else if (slider == saturationSlider.getSlider())
        {
            saturationSlider.getLabel().setTextAndRefresh(Float.toString(getSaturationFromSliderProgress(progress)));
        }
    }
    
    private void sliderReleased(final View slider)
    {
        if (getActivity() != null)
        {
            ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) getActivity()).getDeviceController();
            if (deviceController != null)
            {
                if (slider == saturationSlider.getSlider())
                {
                    deviceController.userRequestedPictureSettingsSaturation(getSaturationFromSliderProgress(saturationSlider.getSlider().getProgress()));
                    saturationSlider.getSlider().setEnabled(false);
                }
                else if (slider == expositionSlider.getSlider())
                {
                    deviceController.userRequestedPictureSettingsExposition(getExpositionFromSliderProgress(expositionSlider.getSlider().getProgress()));
                    expositionSlider.getSlider().setEnabled(false);
                }
            }
        }
    }
    
    private void wbButtonClicked(View button)
    {
        MainARActivity activity = (MainARActivity) getActivity();
        
        if (activity != null)
        {
            ARDrone3DeviceController deviceController = (ARDrone3DeviceController) activity.getDeviceController();
            
            if (deviceController != null)
            {
                ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM wb = null;
                
                if (button == wbAutoButton)
                {
                    wb = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_AUTO;
                }
                else if (button == wbTungstenButton)
                {
                    wb = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_TUNGSTEN;  
                }
                else if(button == wbSunnyButton)
                {
                    wb = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_DAYLIGHT;
                }
                else if(button == wbCloudyButton)
                {
                    wb = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_CLOUDY;
                }
                else if(button == wbCoolWhiteButton)
                {
                    wb = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_AUTOWHITEBALANCESELECTION_TYPE_COOL_WHITE;
                }
                else
                {
                    // Reached only when called with a view other than the five popup buttons; wb
                    // stays null, so nothing is sent and the popup stays as it is.
                    Log.e(TAG, "Unrecognized white balance button !");
                }

                if (wb != null)
                {
                    // The popup is hidden and the state reset together, so the next menu button
                    // click opens it again.
                    wbPopupMenu.setVisibility(View.GONE);
                    wbMenuState = eARDRONE3_IMAGESETTINGS_MENUSTATE.ARDRONE3_IMAGESETTINGS_MENUSTATE_CLOSED;                   
                    deviceController.userRequestedPictureSettingsWhiteBalance(wb);
                    // Blocks further selections until a white balance notification enables the
                    // button again.
                    wbMenuButton.setEnabled(false);
                }
            }
        }
    }
}
