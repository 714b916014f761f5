/*
 * Shows a flight HUD overlay and feeds the controller's own heading and GPS state to a bound
 * ARRouter service. Notification broadcasts, the speed, altitude and distance callbacks, the
 * location callbacks and a Wi-Fi polling thread only write pending string and flag fields. A
 * main-looper runnable copies those fields into labels and themes every 800 ms, touching a view
 * only when its value differs. onCreateView builds the views and the orientation listener, init
 * runs once after the first layout pass, onResume registers the receiver, binds the service,
 * starts the sensor (only when DeviceUtils.isSkycontroller()) and starts the updater, and onPause
 * undoes each of these.
 */
package com.renrinix.freeflight3.device.skycontroller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationProvider;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCommandsVersion;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.arrouter.ARRouter;
import com.renrinix.arsdk.arrouter.ARWifiHelper;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.generic.ARAlertSoundPlayerListener;
import com.renrinix.freeflight3.generic.ARGPSListener;
import com.renrinix.freeflight3.generic.FlightCylinderHelper;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.MetricsServant;
import com.renrinix.freeflight3.utils.VibratorUtils;

/**
 * The overridden callbacks below only store values in fields; nothing they set reaches the screen
 * until the next tick of uiUpdaterRunnable.
 */
public class Drone3SkyControllerLayer extends ARFragment implements NotificationDictionaryReceiverDelegate, ARGPSListener
{
    private static final String TAG = Drone3SkyControllerLayer.class.getSimpleName();
    /**
     * Milliseconds the Wi-Fi polling thread sleeps between two RSSI reads.
     */
    private static final int REFRESH_WIFI_INTERVAL = 1000;
    /**
     * Milliseconds between two runs of uiUpdaterRunnable, so a value written by a callback can
     * take up to this long to appear.
     */
    private static final int TIME_UPDATE_UI = 800;
    
    /**
     * Matches broadcasts delivered through LocalBroadcastManager; the receiver is registered only
     * between onResume and onPause, so notifications sent while paused are not seen until init or
     * the next change.
     */
    private static final IntentFilter DEVICE_CONTROLLER_INTENT_FILTER = new IntentFilter("DeviceControllerNotificationDictionaryChanged");
    /**
     * Built with this fragment as its delegate, so matching broadcasts end up in
     * onNotificationDictionaryChanged.
     */
    private final NotificationDictionaryReceiver notificationDictionaryReceiver;
    
    /**
     * Both GPS images are compared against these two instances by reference in the updater, so
     * they must be the very objects passed to setARTheme.
     */
    private ARTheme gpsFixedTheme;
    private ARTheme gpsNotFixedTheme;
    private final MetricsServant metricsServant;
    private final FlightCylinderHelper flightCylinderHelper;
    
    /**
     * Rate passed to SensorManager.registerListener in onResume; it sets how often onSensorChanged
     * fires and so, through the 1-in-20 divider, how often the heading is sent.
     */
    private int sensorDelay = SensorManager.SENSOR_DELAY_UI;

    /**
     * Bound to the main looper so the updater runnable always runs on the UI thread, whichever
     * thread posts it.
     */
    private final Handler uiUpdaterHandler;
    
    private RelativeLayout view;
    
    private ARImageView cameraRadarCircleImage;
    private RelativeLayout cameraRadarImageLayout;
    private ARImageView cameraRadarImage;
    private ARImageView gpsDroneImage;
    private ARImageView gpsSkycontrollerImage;
    private ARImageView batteryImage;
    private ARImageView skyControllerBatteryImage;
    private ARImageView wifiLevelImage;
    private ARImageView speedImage;
    private ARImageView altitudeImage;
    private ARImageView distanceImage;
    private ARImageView recordImage;
    
    private ARLabel droneBatteryLabel;
    private ARLabel skycontrollerBatteryLabel;
    private ARLabel distanceLabel;
    private ARLabel altitudeLabel;
    private ARLabel wifiLevelLabel;
    private ARLabel speedLabel;
    private ARLabel recordTimeleftLabel;
    private ARLabel gpsLabel;
    private ARLabel alertMessageLabel;
    
    /**
     * Pending display text, read by the updater and compared with the label's current text; a
     * label is rewritten only when its text differs from the matching string here.
     */
    private String droneBatteryString;
    private String distanceString;
    private String altitudeString;
    private String wifiLevelString;
    private String timeDureString;
    private String speedString;
    private String alertMessageString;
    
    /**
     * SystemClock.elapsedRealtime() value taken when recording started, or 0 while not recording;
     * 0 makes the updater set the timer text to null and hide the record icon.
     */
    private long recordStartTime;
    /**
     * Drone fix comes from the GPS fix notification; the controller fix comes from
     * onLocationChanged and onStatusChanged.
     */
    private boolean gpsDroneFixed;
    private boolean gpsSkyControllerFixed;
    
    private ARAlertSoundPlayerListener alertSoundPlayerListener;
    
    
    /**
     *
     *  Sensor used to estimate Piloting icon 
     *
     */
    private boolean isHeadingValid;
    /**
     * Latest azimuth from the orientation sensor; dispatchHeading sends it only while
     * isHeadingValid is true.
     */
    private float heading;
    private SensorManager sensorManager;
    private Sensor orientationSensor;
    private SensorEventListener orientationListener;
    
    /**
     * Built in onCreateView and bound in onResume; router stays null until onServiceConnected
     * runs, and both dispatch methods skip silently while it is null.
     */
    private Intent routerIntent;
    private ARRouter router;
    
    // UI thread
    private Runnable uiUpdaterRunnable;
    
    /**
     * Default constructor
     */
    public Drone3SkyControllerLayer()
    {
        super();
        
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
        gpsFixedTheme = new ARTheme();
        gpsNotFixedTheme = new ARTheme();
        metricsServant = new MetricsServant();
        flightCylinderHelper = new FlightCylinderHelper();
        
        // Fields are created here; the two themes are created again in onCreateView, where colors
        // from resources can be set on them.
        uiUpdaterHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Not attached to the container because the fragment returns the view and the framework
        // attaches it.
        view = (RelativeLayout) inflater.inflate(R.layout.skycontrollerlayer, container, false);

        cameraRadarCircleImage = (ARImageView) view.findViewById(R.id.camera_radar);
        cameraRadarImageLayout = (RelativeLayout) view.findViewById(R.id.camera_radar_image_layout);
        cameraRadarImage  = (ARImageView) view.findViewById(R.id.camera_radar_image);
        gpsDroneImage = (ARImageView) view.findViewById(R.id.gps_drone_image);
        batteryImage = (ARImageView) view.findViewById(R.id.battery_image);

        // The connected product picks one drawable used for both the drone GPS icon and the drone
        // battery icon; any other product, or a host that is not a MainARActivity, gets the
        // default icon.
        if((getActivity() instanceof MainARActivity) && ARProductUtils.getCurrentConnectedProduct((MainARActivity) getActivity()) == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2)
        {
            gpsDroneImage.setImageResource(R.drawable.sidebar_icn_product_090c);
            batteryImage.setImageResource(R.drawable.sidebar_icn_product_090c);
        }
        else if((getActivity() instanceof MainARActivity) && ARProductUtils.getCurrentConnectedProduct((MainARActivity) getActivity()) == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE)
        {
            gpsDroneImage.setImageResource(R.drawable.sidebar_icn_product_090e);
            batteryImage.setImageResource(R.drawable.sidebar_icn_product_090e);
        }
        else
        {
            gpsDroneImage.setImageResource(R.drawable.sidebar_icn_product_0901);
            batteryImage.setImageResource(R.drawable.sidebar_icn_product_0901);
        }
        gpsSkycontrollerImage = (ARImageView) view.findViewById(R.id.gps_skycontroller_image);
        skyControllerBatteryImage = (ARImageView) view.findViewById(R.id.skycontroller_battery_image);
        wifiLevelImage = (ARImageView) view.findViewById(R.id.wifi_level_image);
        speedImage = (ARImageView) view.findViewById(R.id.speed_image);
        altitudeImage = (ARImageView) view.findViewById(R.id.altitude_image);
        distanceImage = (ARImageView) view.findViewById(R.id.distance_image);
        recordImage = (ARImageView) view.findViewById(R.id.record);
        
        droneBatteryLabel = (ARLabel) view.findViewById(R.id.battery);
        skycontrollerBatteryLabel = (ARLabel) view.findViewById(R.id.skycontroller_battery);
        distanceLabel = (ARLabel) view.findViewById(R.id.distance);
        altitudeLabel = (ARLabel) view.findViewById(R.id.altitude);
        wifiLevelLabel = (ARLabel) view.findViewById(R.id.wifi_level);
        speedLabel = (ARLabel) view.findViewById(R.id.speed);
        recordTimeleftLabel = (ARLabel) view.findViewById(R.id.record_timeleft);
        gpsLabel = (ARLabel) view.findViewById(R.id.gps_label);
        alertMessageLabel = (ARLabel) view.findViewById(R.id.alertmessage);
        
        routerIntent = new Intent(getActivity(), ARRouter.class);
        
        //Display default values
        onDroneSpeedChanged(0.0f);
        onDroneAltitudeChanged(0.0f);
        onDistanceToDroneChanged(0.0f);

        //Create themes
        gpsFixedTheme = new ARTheme();
        gpsNotFixedTheme = new ARTheme();
        gpsFixedTheme.getColorSetNormal().setForegroundColor(this.getResources().getColor(R.color.piloting_button_green_bg_color));
        gpsNotFixedTheme.getColorSetNormal().setForegroundColor(this.getResources().getColor(R.color.ar_yellow));
        
        ARFontUtils.applyFont(getARActivity(), view);

        // Only start init on layout global listener
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {

            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout ()
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                else
                {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                init();
            }
        });
        
        // With the FEATURE_NO_SK_HUD pro feature every HUD element is made invisible, the
        // controller battery image is shrunk to a 1x1 layout with a single-pixel drawable, and the
        // system navigation and status bars are hidden.
        if(DeviceUtils.isSkycontroller())
        {
            Activity activity = getActivity();
            if (activity != null)
            {
                ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) activity).getDeviceController();
                if((deviceController != null) && deviceController.hasProFeature(ARDrone3DeviceController.PROFeature.FEATURE_NO_SK_HUD))
                {
                    droneBatteryLabel.setVisibility(View.INVISIBLE);
                    skycontrollerBatteryLabel.setVisibility(View.INVISIBLE);
                    distanceLabel.setVisibility(View.INVISIBLE);
                    altitudeLabel.setVisibility(View.INVISIBLE);
                    speedLabel.setVisibility(View.INVISIBLE);
                    recordTimeleftLabel.setVisibility(View.INVISIBLE);
                    gpsLabel.setVisibility(View.INVISIBLE);
                    wifiLevelLabel.setVisibility(View.INVISIBLE);
                    alertMessageLabel.setVisibility(View.INVISIBLE);
                    
                    cameraRadarCircleImage.setVisibility(View.INVISIBLE);
                    cameraRadarImage.setVisibility(View.INVISIBLE);
                    gpsDroneImage.setVisibility(View.INVISIBLE);
                    gpsSkycontrollerImage.setVisibility(View.INVISIBLE);
                    batteryImage.setVisibility(View.INVISIBLE);
                    wifiLevelImage.setVisibility(View.INVISIBLE);
                    speedImage.setVisibility(View.INVISIBLE);
                    altitudeImage.setVisibility(View.INVISIBLE);
                    distanceImage.setVisibility(View.INVISIBLE);
                    recordImage.setVisibility(View.INVISIBLE);
                    recordTimeleftLabel.setVisibility(View.INVISIBLE);
                    // A 1 by 1 pixel size keeps the image in the layout, unlike GONE, so views
                    // positioned relative to it keep an anchor.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(1, 1);
                    skyControllerBatteryImage.setLayoutParams(layoutParams);
                    skyControllerBatteryImage.setImageResource(R.drawable.common_icn_single_black_px);
                    
                    View decorView = activity.getWindow().getDecorView();
                    int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
                    decorView.setSystemUiVisibility(uiOptions);
                }
            }
        }
        
        //********* Sensor used to estimate Control (Piloting icon) *******
        sensorManager = (SensorManager) this.getActivity().getSystemService(Activity.SENSOR_SERVICE);
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        orientationListener = new SensorEventListener()
        {
            // nb of value sampled by freq values
            private final int ORIENTATION_FREQ = 100;
            // freq of data sent to the router is the sensor freq divided by this const
            private final int SENDING_FREQ = 5;
            // With these values max is 100 / 5 = 20, so dispatchHeading runs on every 20th sensor
            // event and the counter wraps back to 0.
            private final int max = ORIENTATION_FREQ / SENDING_FREQ;
            private int count = 0;

            @Override
            public void onSensorChanged (SensorEvent event)
            {
                // For TYPE_ORIENTATION, values[0] is the azimuth in degrees; it is stored on every
                // event, so the value sent is the newest one, not an average.
                heading = event.values[0];
                count++;

                if (count >= max)
                {
                    count = 0;
                    dispatchHeading();
                }
            }

            @Override
            public void onAccuracyChanged (Sensor sensor, int accuracy)
            {
                // Only medium or high accuracy counts as valid; low or unreliable accuracy makes
                // dispatchHeading send 500 instead of the heading, and each accuracy change is
                // sent at once without waiting for the 20-event divider.
                isHeadingValid = ( (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) || (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH));
                dispatchHeading();
            }
        };

        return view;
    }
    
    /**
     * Not a separate thread: the runnable runs once at once on the caller's thread, then reposts
     * itself on the main handler every TIME_UPDATE_UI ms while the fragment is added and the
     * activity is not finishing.
     */
    private void startUIUpdaterThread()
    {
        uiUpdaterRunnable = new Runnable()
        {
            @Override
            public void run ()
            {
                // Update values
                if (isAdded())
                {
                    if (!droneBatteryLabel.getText().equals(droneBatteryString))
                    {
                        droneBatteryLabel.setTextAndRefresh(droneBatteryString);
                    }
                    
                    if (getActivity() != null)
                    {
                        // Controller battery is read from the activity on every tick instead of
                        // from a field, so it is formatted here, e.g. 87 becomes "87 %".
                        int skyControllerBattery = ((MainARActivity) getActivity()).getSkyControllerBatteryPercent();
                        String skyControllerBatteryString = skyControllerBattery + " %";
                        if (!skycontrollerBatteryLabel.getText().equals(skyControllerBatteryString))
                        {
                            skycontrollerBatteryLabel.setTextAndRefresh(skyControllerBatteryString);
                        }
                    }
                    
                    if(!distanceLabel.getText().equals(distanceString))
                    {
                        distanceLabel.setTextAndRefresh(distanceString);
                    }
                    
                    if(!altitudeLabel.getText().equals(altitudeString))
                    {
                        altitudeLabel.setTextAndRefresh(altitudeString);
                    }
                    
                    if(!wifiLevelLabel.getText().equals(wifiLevelString))
                    {
                        wifiLevelLabel.setTextAndRefresh(wifiLevelString);

                        int color;

                        // The text is read back after it is set; "1 / 5" is the lowest level
                        // updateWifiRSSI produces, so only that level turns the icon and label red
                        // and every other level turns them white.
                        if (wifiLevelLabel.getText().equals("1 / 5"))
                        {
                            color = getResources().getColor(R.color.ar_red);
                        }
                        else
                        {
                            color = getResources().getColor(R.color.ar_white);
                        }


                        // The new color goes into a new ARTheme built from the current one, which
                        // is then set on the view, instead of changing the current theme object.
                        ARTheme oldWifiLevelImageTheme = wifiLevelImage.getARTheme();
                        ARTheme newWifiLevelImageTheme = new ARTheme(oldWifiLevelImageTheme);

                        newWifiLevelImageTheme.getColorSetNormal().setForegroundColor(color);
                        wifiLevelImage.setARTheme(newWifiLevelImageTheme);

                        ARTheme oldWifiLevelLabelTheme = wifiLevelLabel.getARTheme();
                        ARTheme newWifiLevelLabelTheme = new ARTheme(oldWifiLevelLabelTheme);

                        newWifiLevelLabelTheme.getColorSetNormal().setTextColor(color);
                        wifiLevelLabel.setARTheme(newWifiLevelLabelTheme);
                    }
                    
                    if(!speedLabel.getText().equals(speedString))
                    {
                        speedLabel.setTextAndRefresh(speedString);
                    }
                    
                    // Elapsed recording time is measured from elapsedRealtime, so wall-clock
                    // changes do not affect it. For example, 125000 ms formats as "02:05"; minutes
                    // keep counting past one hour.
                    if (recordStartTime != 0)
                    {
                        long recordDure = SystemClock.elapsedRealtime() - recordStartTime;
                        timeDureString = String.format("%02d:%02d", recordDure / 60000, (recordDure / 1000) % 60);
                    }
                    else
                    {
                        timeDureString = null;
                    }
                    
                    if (!recordTimeleftLabel.getText().equals(timeDureString))
                    {
                        // A non-empty timer string shows the record icon and null hides it with
                        // GONE; the pro-feature check below turns a change into INVISIBLE so the
                        // icon stays hidden while recording.
                        int visibility = (timeDureString != null && !timeDureString.isEmpty()) ? View.VISIBLE : View.GONE;

                        if (recordImage.getVisibility() != visibility)
                        {
                            if (DeviceUtils.isSkycontroller())
                            {
                                Activity activity = getActivity();
                                if (activity != null)
                                {
                                    ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) activity).getDeviceController();
                                    if((deviceController != null) && deviceController.hasProFeature(ARDrone3DeviceController.PROFeature.FEATURE_NO_SK_HUD))
                                    {
                                        visibility = View.INVISIBLE;
                                    }
                                }
                            }
                            
                            recordImage.setVisibility(visibility);
                        }
                        recordTimeleftLabel.setTextAndRefresh(timeDureString);
                    }
                    
                    if (!alertMessageLabel.getText().equals(alertMessageString))
                    {
                        // Runs only when the label text differs from the pending message, so a new
                        // alert vibrates for 500 ms once rather than on every tick; an empty or
                        // null message clears and hides the label.
                        if (alertMessageString != null && !alertMessageString.isEmpty())
                        {
                            alertMessageLabel.setText(alertMessageString);
                            alertMessageLabel.setVisibility(View.VISIBLE);
                            alertMessageLabel.setBackgroundColor(getResources().getColor(R.color.red));
                            VibratorUtils.vibrate(getActivity(), 500);
                        }
                        else
                        {
                            alertMessageLabel.setText("");
                            alertMessageLabel.setVisibility(View.GONE);
                        }
                    }
                    
                    ARTheme themeToApply;                    
                    // GPS Drone
                    if (gpsDroneFixed)
                    {
                        themeToApply = gpsFixedTheme;
                    }
                    else
                    {
                        themeToApply = gpsNotFixedTheme;
                    }
                    // apply theme if needed
                    if (gpsDroneImage.getARTheme() != themeToApply)
                    {
                        gpsDroneImage.setARTheme(themeToApply);
                    }

                    // GPS SkyController
                    if (gpsSkyControllerFixed)
                    {
                        themeToApply = gpsFixedTheme;
                    }
                    else
                    {
                        themeToApply = gpsNotFixedTheme;
                    }
                    // apply theme if needed
                    if (gpsSkycontrollerImage.getARTheme() != themeToApply)
                    {
                        gpsSkycontrollerImage.setARTheme(themeToApply);
                    }
                    
                    // Reposting stops once the activity is gone or finishing; a pending post from
                    // an earlier tick is removed by stopUIUpdaterThread in onPause.
                    if(getActivity() != null && !getActivity().isFinishing())
                    {
                        uiUpdaterHandler.postDelayed(uiUpdaterRunnable, TIME_UPDATE_UI);
                    }
                    
                }
            }
        };
        
        // Run to update UI directly
        uiUpdaterRunnable.run();
    }
    
    private void stopUIUpdaterThread()
    {
        // Removes only posts still queued on the main handler; the next onResume builds a new
        // runnable and starts it again.
        uiUpdaterHandler.removeCallbacks(uiUpdaterRunnable);
    }
    
    /**
     * Runs once, after the first layout pass: sets the not-fixed GPS themes and label text, starts
     * Wi-Fi polling, hides the action bar, colors the radar and record icons, and then pulls the
     * full current state from the device controller.
     */
    private void init()
    {
        //Display default values
        gpsDroneImage.setARTheme(gpsNotFixedTheme);
        gpsSkycontrollerImage.setARTheme(gpsNotFixedTheme);
        
        gpsLabel.setTextAndRefresh(getResources().getString(R.string.PI005004));

        //Wifi label update
        updateWifiRSSI();

        if (getActivity() instanceof MainARActivity)
        {
            ((MainARActivity) getActivity()).displayActionBar(false);
        }

        // process theme
        ARTheme radarTheme;

        radarTheme = new ARTheme();
        radarTheme.getColorSetNormal().setForegroundColor(getResources().getColor(R.color.radar_foreground));
        radarTheme.getColorSetNormal().setBackgroundColor(getResources().getColor(R.color.radar_background));
        cameraRadarCircleImage.setARTheme(radarTheme);

        ARTheme cameraRadarTheme = new ARTheme();
        cameraRadarTheme.getColorSetNormal().setForegroundColor(Color.BLACK);
        cameraRadarTheme.getColorSetNormal().setBackgroundColor(Color.WHITE);
        cameraRadarImage.setARTheme(cameraRadarTheme);

        ARTheme redElementsTheme = new ARTheme();
        redElementsTheme.getColorSetNormal().setForegroundColor(Color.RED);
        redElementsTheme.getColorSetNormal().setBackgroundColor(Color.WHITE);
        recordImage.setARTheme(redElementsTheme);

        // GPS drone
        gpsDroneImage.setARTheme(gpsNotFixedTheme);
        // GPS controller
        gpsSkycontrollerImage.setARTheme(gpsNotFixedTheme);

        // update notification from device controller
        onNotificationDictionaryChanged(null);
    }
    
    /**
     * Order here is receiver, service binding, orientation sensor, then the UI updater; onPause
     * releases them in the same order after super.onPause().
     */
    @Override
    public void onResume ()
    {
        super.onResume();
        registerReceivers();
        // BIND_AUTO_CREATE starts ARRouter if needed; router is only filled once
        // onServiceConnected is delivered, so dispatches made before that are dropped.
        getActivity().bindService(routerIntent, routerConnection, Context.BIND_AUTO_CREATE);

        if(DeviceUtils.isSkycontroller())
        {
            // Registered only on the device type checked here, and unregistered in onPause under
            // the same check so the two calls stay paired.
            sensorManager.registerListener(orientationListener, orientationSensor, sensorDelay);
        }
        
        startUIUpdaterThread();
    }
    
    @Override
    public void onPause ()
    {
        
        super.onPause();
        this.unregisterReceivers();
        getActivity().unbindService(routerConnection);

        if(DeviceUtils.isSkycontroller())
        {
            sensorManager.unregisterListener(orientationListener);
        }
        
        stopUIUpdaterThread();
    }
    
    private void registerReceivers ()
    {
        // Both register and unregister use the instance tied to the application context, so they
        // act on the same LocalBroadcastManager.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.getARActivity().getApplicationContext());
        lbm.registerReceiver(notificationDictionaryReceiver, DEVICE_CONTROLLER_INTENT_FILTER);
    }
    
    private void unregisterReceivers ()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.getARActivity().getApplicationContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);
    }
    
    /**
     * Polls the RSSI on a background thread once per second until the fragment is detached; the
     * level text is written inside a runOnUiThread post, so wifiLevelString is set on the UI
     * thread that also reads it.
     */
    private void updateWifiRSSI()
    {
        //Update Wifi level periodically while the fragment is attached
        final WifiManager wifiManager = (WifiManager) ARApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (getActivity() != null)
                {
                    final int rssi = wifiManager.getConnectionInfo().getRssi();

                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {
                            final int TOTAL_LEVELS = 5;
                            // Adding 1 shifts the helper's result so that a result of 0 shows as
                            // "1 / 5", the level the updater paints red; the string always has the
                            // form "n / 5".
                            int level = ARWifiHelper.calculateSignalLevel(rssi, TOTAL_LEVELS) + 1;

                            wifiLevelString = String.valueOf(level) + " / " + TOTAL_LEVELS;
                        }
                    });

                    try {
                        Thread.sleep(REFRESH_WIFI_INTERVAL);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt is only printed; the loop keeps polling while the activity
                        // is attached.
                        e.printStackTrace();
                    }
                }
            }
        });

        thread.start();
    }
    
    /**
     * onServiceDisconnected leaves router unchanged, so calls after a disconnect still go to the
     * last service object.
     */
    protected ServiceConnection routerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected (ComponentName className, IBinder service)
        {
            router = ((ARRouter.ARBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected (ComponentName componentName)
        {
        }
    };
    
    /**
     * Sends the fix flag whenever the router is bound and the position only when a location is
     * given; onLocationChanged calls this from a new thread, onStatusChanged from its own caller's
     * thread.
     */
    private void dispatchGpsFix(Location location)
    {
        if(router != null)
        {
            router.setSkyControllerGpsFixed(gpsSkyControllerFixed);
            if(location != null)
            {
                router.setSkyControllerGpsPosition(location.getLatitude(), location.getLongitude(), location.getAltitude());
            }
        }
    }
    
    /**
     * Sends the stored heading when the sensor accuracy was last medium or high, otherwise a fixed
     * value of 500; nothing is sent while router is null.
     */
    private void dispatchHeading()
    {
        if(router != null)
        {
            float f = 500;
            if(isHeadingValid)
            {
                f = heading;
            }
            router.setSkyControllerHeading(f);
        }
    }

    /**
     * The dictionary argument only names the keys that changed, with null meaning all of them;
     * values are always read from the controller's full notification dictionary, and each block
     * updates its field only when that sub-bundle exists.
     */
    @Override
    public void onNotificationDictionaryChanged (Bundle dictionary)
    {
        Activity activity = getActivity();
        if (getActivity() != null)
        {
            ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) activity).getDeviceController();
            if (deviceController != null)
            {
                ARBundle incomingBundle = deviceController.getNotificationDictionary();
                if (dictionary == null || dictionary.containsKey("DeviceControllerCommonStateBatteryStateChangedNotification"))
                {
                    Bundle b = incomingBundle.getBundle("DeviceControllerCommonStateBatteryStateChangedNotification");
    
                    if (b != null)
                    {
                        // A missing percent key reads as 0 and shows as "0 %".
                        int batteryLevel = b.getByte("DeviceControllerCommonStateBatteryStateChangedNotificationPercentKey", (byte) 0);
    
                        droneBatteryString = batteryLevel + " %";
                    }
                }
                
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotification"))
                {
                    Bundle b = incomingBundle.getBundle("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotification");
    
                    if (b != null)
                    {
                        if (ARCommandsVersion.compareVersions(deviceController.getARCommandsVersion(), "4.0.0.2") == ARCommandsVersion.CompareResult.V2_NEWER)
                        {
                            int state = b.getInt("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotificationStateKey", -1);
                            ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM mediaRecordState = ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM.getFromValue(state);

                            // Every STARTED notification restarts the timer from now; any other
                            // state sets recordStartTime to 0, which blanks the timer on the next
                            // tick.
                            switch (mediaRecordState)
                            {
                                case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_STARTED:
                                    recordStartTime = SystemClock.elapsedRealtime();
                                    break;

                                default:
                                    recordStartTime = 0;
                                    break;
                            }
                        }
                    }
                }
                
                // Runs after the first block, so when both bundles are present and this one is
                // processed, its state decides recordStartTime.
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedV2Notification"))
                {
                    Bundle b = incomingBundle.getBundle("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedV2Notification");
    
                    if (b != null)
                    {
                        int state = b.getInt("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedV2NotificationStateKey", -1);
                        ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM mediaRecordState = ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM.getFromValue(state);
    
                        switch (mediaRecordState)
                        {
                            case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_STARTED:
                                recordStartTime = SystemClock.elapsedRealtime();
                                break;
    
                            default:
                                recordStartTime = 0;
                                break;
                        }
                    }
                }
                
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification"))
                {
                    Bundle b = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification");
    
                    if (b != null)
                    {
                        String message = null;
    
                        // A missing state key falls back to the MAX value, which matches none of
                        // the cases below.
                        int alertStateInt = b.getInt("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotificationStateKey", ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_MAX.getValue());
                        ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM alertState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.getFromValue(alertStateInt);
    
                        // USER, CUT_OUT, CRITICAL_BATTERY and LOW_BATTERY map to their own string
                        // resources, NONE gives "" and hides the alert, and any other value leaves
                        // message null, which the updater also treats as no alert.
                        switch(alertState)
                        {
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_USER:
                                message = getResources().getString(R.string.PI100003);
                                break;
    
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_CUT_OUT:
                                message = getResources().getString(R.string.PI100004);
                                break;
    
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_CRITICAL_BATTERY:
                                message = getResources().getString(R.string.PI100005);
                                break;
    
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_LOW_BATTERY:
                                message = getResources().getString(R.string.PI100006);
                                break;
    
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_NONE:
                                message = "";
                                break;
    
                            default:
                                break;
                        }
    
                        alertMessageString = message;
                    }
                }
                
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotification"))
                {
                    Bundle b = incomingBundle.getBundle("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotification");
    
                    if (b != null)
                    {
                        // Fixed only when the byte equals 1; a missing key reads as 0 and counts
                        // as not fixed.
                        byte isGPSFixed = b.getByte("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotificationFixedKey", (byte) 0);
                        gpsDroneFixed = isGPSFixed == 1;
                    }
                }
            }
        }
    }

    @Override
    public void onDroneSpeedChanged (float speed)
    {
        // Formatting goes through metricsServant with the fragment's resources, so the fragment
        // must be attached when this runs; onCreateView first calls it with 0.
        speedString = metricsServant.formatSpeedString(getResources(), speed);
    }

    @Override
    public void onDroneAltitudeChanged (float altitude)
    {
        altitudeString = metricsServant.formatAltitudeString(getResources(), altitude);
    }

    @Override
    public void onDistanceToDroneChanged (float distanceToDrone)
    {
        // The distance limit check runs before the text is formatted and receives the distance
        // image, label and sound listener so it can change them itself; the formatted string still
        // waits for the next tick.
        flightCylinderHelper.checkChangeDistanceLimits(getActivity(), distanceImage, distanceLabel, alertSoundPlayerListener, distanceToDrone);
        
        distanceString = metricsServant.formatDistanceString(getResources(), distanceToDrone);
    }

    /**
     * Any location update marks the controller as fixed; each update sends the fix and position to
     * the router on a new thread, off the caller's thread.
     */
    @Override
    public void onLocationChanged (final Location location)
    {
        gpsSkyControllerFixed = true;
        
        Thread dispatchGpsFixThread = new Thread(new Runnable()
        {
            @Override
            public void run ()
            {
                dispatchGpsFix(location);
            }
        }, "dispatchGpsFixThread");

        dispatchGpsFixThread.start();
    }

    @Override
    public void onStatusChanged (String provider, int status, Bundle extras)
    {
        // AVAILABLE means fixed and sends the flag with no position; any other status sends
        // fixed=false together with a Location whose latitude, longitude and altitude are all 500.
        gpsSkyControllerFixed = status == LocationProvider.AVAILABLE;

        Location loc = null;
        if (!gpsSkyControllerFixed)
        {
            loc = new Location(provider);
            loc.setLongitude(500);
            loc.setLatitude(500);
            loc.setAltitude(500);
        }
        dispatchGpsFix(loc);
    }

    /**
     * Stored for the distance callback, which passes it to flightCylinderHelper on every distance
     * change; it is null until this setter is called.
     */
    public void setAlertSoundPlayerListener(ARAlertSoundPlayerListener alertSoundPlayerListener) {
        this.alertSoundPlayerListener = alertSoundPlayerListener;
    }
}
