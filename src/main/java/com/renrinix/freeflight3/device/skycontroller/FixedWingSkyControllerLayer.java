/*
 * Shows a piloting HUD for a Skycontroller session with the drone's battery, speed, altitude,
 * distance, Wi-Fi level, recording time, alert text and GPS fix icons, and sends the
 * Skycontroller's own GPS fix, position and compass heading to a bound router service.
 * Device-controller broadcasts, metric callbacks and a Wi-Fi polling thread only write formatted
 * strings and flags into fields. A main-thread runnable reads those fields every 800 ms and
 * changes only the labels whose text differs. onCreateView builds the views and listeners, and the
 * first layout pass runs init once. onResume registers the broadcast receiver, binds the router,
 * registers the orientation sensor and starts the updater, and onPause undoes each of these.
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
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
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
 * Acts as delegate for two sources: NotificationDictionaryReceiver calls
 * onNotificationDictionaryChanged and the drone metric callbacks, and the GPS listener calls
 * onLocationChanged and onStatusChanged.
 */
public class FixedWingSkyControllerLayer extends ARFragment implements NotificationDictionaryReceiverDelegate, ARGPSListener
{
    private static final String TAG = FixedWingSkyControllerLayer.class.getSimpleName();
    
    /**
     * Matches the action name the device controller broadcasts through LocalBroadcastManager. It
     * is built once in the static block and shared by all instances.
     */
    private static final IntentFilter DEVICE_CONTROLLER_INTENT_FILTER;
    
    /**
     * Delay in milliseconds between two runs of the UI updater runnable.
     */
    private static final int TIME_UPDATE_UI = 800;
    
    /**
     * Sleep in milliseconds between two RSSI reads in the Wi-Fi polling thread.
     */
    private static final int REFRESH_WIFI_INTERVAL = 1000;
    
    static
    {
        DEVICE_CONTROLLER_INTENT_FILTER = new IntentFilter("DeviceControllerNotificationDictionaryChanged");
    }
    
    private RelativeLayout view;
    
    /**
     * These formatted strings are written by callbacks and read only by the UI updater runnable,
     * which copies them into the matching labels. A null string leaves its label compared against
     * null, so the label keeps its previous text.
     */
    private String distanceString;
    private String altitudeString;
    private String wifiLevelString;
    private String timeDureString;
    private String speedString;
    private String droneBatteryString;
    private String alertMessageString;
    
    private ARLabel droneBatteryLabel;
    private ARLabel skycontrollerBatteryLabel;
    private ARLabel speedLabel;
    private ARLabel altitudeLabel;
    private ARLabel distanceLabel;
    private ARLabel recordTimeleftLabel;
    private ARLabel wifiLevelLabel;
    private ARLabel alertMessageLabel;
    private ARLabel gpsLabel;
    private ARImageView speedImage;
    private ARImageView altitudeImage;
    private ARImageView distanceImage;
    private ARImageView wifiLevelImage;
    private ARImageView recordImage;
    private ARImageView cameraRadarCircleImage;
    private ARImageView cameraRadarImage;
    private ARImageView batteryImage;
    private ARImageView skyControllerBatteryImage;
    
    private RelativeLayout cameraRadarImageLayout;
    
    /**
     * Registered in onResume and unregistered in onPause, so dictionary notifications arrive only
     * while the fragment is resumed.
     */
    private final NotificationDictionaryReceiver notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    
    private Intent routerIntent;
    /**
     * Stays null until the service connection completes. The dispatch methods check it, so GPS and
     * heading updates that arrive before binding are dropped.
     */
    private ARRouter router;
    
    /**
     * Holds the elapsedRealtime at which recording started, or 0 when not recording. The UI
     * updater uses 0 to hide the record icon and elapsed time.
     */
    private long recordStartTime;
    
    private ARAlertSoundPlayerListener alertSoundPlayerListener;
    
    /**
     * The UI updater compares image themes against these two instances by reference, so they must
     * stay the same objects once init has applied them.
     */
    private ARTheme gpsFixedTheme = new ARTheme();
    private ARTheme gpsNotFixedTheme = new ARTheme();
    
    private ARImageView gpsDroneImage;
    private ARImageView gpsSkycontrollerImage;
    /**
     * gpsDroneFixed comes from the drone's GPS fix notification and gpsSkyControllerFixed from the
     * local location callbacks. Both only choose which shared theme the GPS icons use.
     */
    private boolean gpsDroneFixed;
    private boolean gpsSkyControllerFixed;
    
    private SensorManager sensorManager;
    private Sensor orientationSensor;
    private SensorEventListener orientationListener;

    /**
     * Latest azimuth from the orientation sensor, sent by dispatchHeading only while
     * isHeadingValid reports medium or high accuracy.
     */
    private float heading;
    private boolean isHeadingValid;
    
    private final MetricsServant metricsServant = new MetricsServant();
    
    private final FlightCylinderHelper flightCylinderHelper = new FlightCylinderHelper();
    
    private int sensorDelay = SensorManager.SENSOR_DELAY_UI;
    
    private Runnable uiUpdaterRunnable;
    
    private final Handler uiUpdaterHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Stores the router service reference once the bind started in onResume connects.
     */
    protected ServiceConnection routerConnection = new ServiceConnection()
    {
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Nothing to do here.
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            router = ((ARRouter.ARBinder) service).getService();
        }
    };
    
    /**
     * Inflates the HUD, looks up every widget, picks product-specific icons, hides the HUD for the
     * no-HUD feature and builds the orientation listener. Theme setup and the updater start happen
     * later in init and onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = (RelativeLayout) inflater.inflate(R.layout.skycontrollerlayer, container, false);
        
        cameraRadarCircleImage = (ARImageView) view.findViewById(R.id.camera_radar);
        cameraRadarImageLayout = (RelativeLayout) view.findViewById(R.id.camera_radar_image_layout);
        cameraRadarImage = (ARImageView) view.findViewById(R.id.camera_radar_image);
        gpsDroneImage = (ARImageView) view.findViewById(R.id.gps_drone_image);
        batteryImage = (ARImageView) view.findViewById(R.id.battery_image);

        // The current product picks the drone icon used for both the GPS and battery images. Any
        // other product, or a host activity that is not a MainARActivity, gets the default icon.
        if (getActivity() instanceof MainARActivity && 
                ARProductUtils.getCurrentConnectedProduct((MainARActivity) getActivity()) == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2)
        {
            gpsDroneImage.setImageResource(R.drawable.sidebar_icn_product_090c);
            batteryImage.setImageResource(R.drawable.sidebar_icn_product_090c);
        }
        else if (getActivity() instanceof MainARActivity && 
                ARProductUtils.getCurrentConnectedProduct((MainARActivity) getActivity()) == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE)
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
        
        // Kept so that onResume and onPause bind and unbind the same router service intent.
        routerIntent = new Intent(getActivity(), ARRouter.class);
        
        // Seeds the speed, altitude and distance strings with zero values, so their labels have
        // text before the first metric callback.
        onDroneSpeedChanged(0);
        onDroneAltitudeChanged(0);
        onDistanceToDroneChanged(0);
        
        gpsFixedTheme = new ARTheme();
        gpsNotFixedTheme = new ARTheme();
        
        gpsFixedTheme.getColorSetNormal().setForegroundColor(getResources().getColor(R.color.piloting_button_green_bg_color));
        gpsNotFixedTheme.getColorSetNormal().setForegroundColor(getResources().getColor(R.color.ar_yellow));
        
        ARFontUtils.applyFont(getARActivity(), view);
        
        // init needs the view to be laid out, so it runs from the first global layout pass. The
        // listener removes itself first, so init runs once per created view.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout()
            {
                // The removal method was renamed at JELLY_BEAN, and the older name is used only
                // below that level.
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

        // On a Skycontroller with the no-HUD pro feature, every label and icon is made invisible
        // and the system bars are hidden. The UI updater still refreshes their text.
        if(DeviceUtils.isSkycontroller()){
            Activity activity = getActivity();
            
            if (activity != null) {
                FixedWingDeviceController deviceController = (FixedWingDeviceController) ((MainARActivity) activity).getDeviceController();
                if (deviceController != null) {
                    boolean noSKHud = deviceController.hasProFeature(FixedWingDeviceController.PROFeature.FEATURE_NO_SK_HUD);
                    if(noSKHud){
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
                        // The Skycontroller battery image is not hidden like the others but shrunk
                        // to one pixel with a single black pixel drawable.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(1, 1);
                        skyControllerBatteryImage.setLayoutParams(layoutParams);
                        skyControllerBatteryImage.setImageResource(R.drawable.common_icn_single_black_px);
                        
                        // Hide the navigation and status bars
                        View decorView = activity.getWindow().getDecorView();
                        // Hides both the navigation bar and the status bar through the decor view.
                        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
                        
                        decorView.setSystemUiVisibility(uiOptions);
                    }
                }
            }
        }
        
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor is looked up on every device, but the listener is registered only
        // on a Skycontroller in onResume.
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        orientationListener = new SensorEventListener()
        {
            private final int ORIENTATION_FREQ = 100;
            private final int SENDING_FREQ = 5;
            // max is 100 / 5 = 20, so dispatchHeading runs on every twentieth sensor event. The
            // heading field itself is updated on each event.
            private final int max = ORIENTATION_FREQ / SENDING_FREQ;

            int count = 0;
            
            @Override
            public void onSensorChanged(SensorEvent event)
            {
                // For the orientation sensor type, values[0] is the azimuth in degrees.
                heading = event.values[0];
                
                // The counter resets after reaching max, so events 20, 40, 60 and so on send the
                // heading.
                if (++count >= max)
                {
                    count = 0;
                    dispatchHeading();
                }
            }
            
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy)
            {
                // Only medium or high accuracy counts as a valid heading. An accuracy change
                // dispatches at once, without waiting for the event counter.
                isHeadingValid = (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM || accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
                dispatchHeading();
            }
        };
        
        return view;
    }
    
    /**
     * Runs the updater once straight away, and each run then reposts itself on the main-looper
     * handler, forming a loop with an 800 ms period that runs until stopUIUpdaterThread removes
     * it.
     */
    private void startUIUpdaterThread()
    {
        uiUpdaterRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Once the fragment is detached, nothing is refreshed and nothing is reposted, so
                // the loop ends by itself.
                if (isAdded())
                {
                    // Each label is written only when its text differs from the stored string,
                    // which avoids a refresh every 800 ms for unchanged values.
                    if (!droneBatteryLabel.getText().equals(droneBatteryString))
                    {
                        droneBatteryLabel.setTextAndRefresh(droneBatteryString);
                    }
                    
                    // sky controller battery
                    if (getActivity() != null)
                    {
                        // The Skycontroller battery is read from the activity on each run instead
                        // of being pushed by a callback.
                        int skyControllerBattery = ((MainARActivity)getActivity()).getSkyControllerBatteryPercent();
                        String skyControllerBatteryString = skyControllerBattery + " %";
                        
                        if (!skycontrollerBatteryLabel.getText().equals(skyControllerBatteryString))
                        {
                            skycontrollerBatteryLabel.setTextAndRefresh(skyControllerBatteryString);
                        }
                    }
                    
                    if (!distanceLabel.getText().equals(distanceString))
                    {
                        distanceLabel.setTextAndRefresh(distanceString);
                    }
                    
                    if (!altitudeLabel.getText().equals(altitudeString))
                    {
                        altitudeLabel.setTextAndRefresh(altitudeString);
                    }
                    
                    if (!wifiLevelLabel.getText().equals(wifiLevelString))
                    {
                        wifiLevelLabel.setTextAndRefresh(wifiLevelString);
                        
                        int color;
                        // The Wi-Fi text is "1 / 5" when calculateSignalLevel returned 0 in
                        // updateWifiRSSI. That lowest level turns both the icon and the label red,
                        // and any other level turns them white.
                        if (wifiLevelLabel.getText().equals("1 / 5"))
                        {
                            color = getResources().getColor(R.color.ar_red);
                        }
                        else
                        {
                            color = getResources().getColor(R.color.ar_white);
                        }
                        
                        // New themes are built from the current image and label themes with only
                        // the foreground or text colour changed, and they are applied only when
                        // the Wi-Fi text changes.
                        ARTheme wifi = wifiLevelImage.getARTheme();
                        ARTheme theme = new ARTheme(wifi);
                        theme.getColorSetNormal().setForegroundColor(color);
                        wifiLevelImage.setARTheme(theme);
                        
                        wifi = wifiLevelLabel.getARTheme();
                        theme = new ARTheme(wifi);
                        theme.getColorSetNormal().setTextColor(color);
                        wifiLevelLabel.setARTheme(theme);
                    }
                    
                    if (!speedLabel.getText().equals(speedString))
                    {
                        speedLabel.setTextAndRefresh(speedString);
                    }
                    
                    // The elapsed time is recomputed on every run from recordStartTime, so the
                    // counter advances by about 800 ms per tick without any stored counter.
                    if (recordStartTime != 0)
                    {
                        long recordDure = SystemClock.elapsedRealtime() - recordStartTime;
                        // The elapsed milliseconds are formatted as minutes and seconds, e.g.
                        // 75000 ms gives "01:15"; minutes keep counting past one hour.
                        timeDureString = String.format("%02d:%02d", recordDure / 60000, (recordDure / 1000) % 60);
                    }
                    else
                    {
                        timeDureString = null;
                    }
                    
                    if (!recordTimeleftLabel.getText().equals(timeDureString))
                    {
                        // The record icon is GONE when no time string exists and VISIBLE
                        // otherwise. Its visibility is only looked at when the time text changes.
                        int visibility = timeDureString == null || timeDureString.isEmpty() ? View.GONE : View.VISIBLE;
                        if (recordImage.getVisibility() != visibility)
                        {
                            // With the no-HUD pro feature, the icon stays INVISIBLE even while
                            // recording.
                            if (DeviceUtils.isSkycontroller())
                            {
                                Activity activity = getActivity();
                                
                                if (activity != null)
                                {
                                    FixedWingDeviceController deviceController = (FixedWingDeviceController) ((MainARActivity) activity).getDeviceController();
                                    if (deviceController != null && deviceController.hasProFeature(FixedWingDeviceController.PROFeature.FEATURE_NO_SK_HUD))
                                    {
                                        visibility = View.INVISIBLE;
                                    }
                                }
                            }
                                
                            recordImage.setVisibility(visibility);
                        }
                        
                        recordTimeleftLabel.setTextAndRefresh(timeDureString);
                    }
                    
                    // A non-empty alert shows the label on a red background and vibrates the
                    // device each time the alert text changes. An empty or null alert clears and
                    // removes the label.
                    if (!alertMessageLabel.getText().equals(alertMessageString))
                    {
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
                    
                    // drone gps
                    ARTheme theme;
                    if (gpsDroneFixed)
                    {
                        theme = gpsFixedTheme;
                    }
                    else
                    {
                        theme = gpsNotFixedTheme;
                    }
                    
                    // This is a reference comparison with the two shared theme objects, so
                    // setARTheme runs only when the fix state switches between them.
                    if (gpsDroneImage.getARTheme() != theme)
                    {
                        gpsDroneImage.setARTheme(theme);
                    }
                    
                    // sky controller gps
                    if (gpsSkyControllerFixed)
                    {
                        theme = gpsFixedTheme;
                    }
                    else
                    {
                        theme = gpsNotFixedTheme;
                    }
                    
                    if (gpsSkycontrollerImage.getARTheme() != theme)
                    {
                        gpsSkycontrollerImage.setARTheme(theme);
                    }

                    // The updater reposts only while the activity exists and is not finishing.
                    // Otherwise the loop stops after this run.
                    if (getActivity() != null && !getActivity().isFinishing())
                    {
                        uiUpdaterHandler.postDelayed(uiUpdaterRunnable, TIME_UPDATE_UI);
                    }
                }
            }
        };
        // The first run happens synchronously on the calling thread, which is the main thread when
        // called from onResume.
        uiUpdaterRunnable.run();
    }

    /**
     * Removes only a pending run. The Wi-Fi polling thread started by init is not stopped here.
     */
    private void stopUIUpdaterThread()
    {
        uiUpdaterHandler.removeCallbacks(uiUpdaterRunnable);
    }
    
    /**
     * Runs once after the first layout. It applies the themes, starts Wi-Fi polling, hides the
     * action bar and forces a full read of the notification dictionary.
     */
    private void init()
    {
        gpsDroneImage.setARTheme(gpsNotFixedTheme);
        gpsSkycontrollerImage.setARTheme(gpsNotFixedTheme);
        // Both GPS icons start with the not-fixed theme until a fix is reported.
        gpsLabel.setTextAndRefresh(getResources().getString(R.string.PI005004));
        // Each call starts a new polling thread, and init runs once per created view.
        updateWifiRSSI();
        
        if (getActivity() instanceof MainARActivity)
        {
            ((MainARActivity) getActivity()).displayActionBar(false);
        }
        
        // The radar circle, radar image and record icon each get their own new theme with fixed
        // colours.
        ARTheme theme = new ARTheme();
        theme.getColorSetNormal().setForegroundColor(getResources().getColor(R.color.radar_foreground));
        theme.getColorSetNormal().setBackgroundColor(getResources().getColor(R.color.radar_background));
        cameraRadarCircleImage.setARTheme(theme);
        
        theme = new ARTheme();
        theme.getColorSetNormal().setForegroundColor(Color.BLACK);
        theme.getColorSetNormal().setBackgroundColor(Color.WHITE);
        cameraRadarImage.setARTheme(theme);
        
        theme = new ARTheme();
        theme.getColorSetNormal().setForegroundColor(Color.RED);
        theme.getColorSetNormal().setBackgroundColor(Color.WHITE);
        recordImage.setARTheme(theme);
        
        gpsDroneImage.setARTheme(gpsNotFixedTheme);
        gpsSkycontrollerImage.setARTheme(gpsNotFixedTheme);
        
        // forced GUI update
        onNotificationDictionaryChanged(null);
    }
    
    /**
     * The receiver, router binding, orientation listener and updater started here are each
     * released in onPause.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        registerReceivers();
        // BIND_AUTO_CREATE creates the router service if needed. The router field is set
        // asynchronously in onServiceConnected.
        getActivity().bindService(routerIntent, routerConnection, Context.BIND_AUTO_CREATE);
        
        if (DeviceUtils.isSkycontroller())
            sensorManager.registerListener(orientationListener, orientationSensor, sensorDelay);
        
        // Each resume starts a new updater loop, after onPause has removed the previous pending
        // run.
        startUIUpdaterThread();
    }
    
    /**
     * Undoes onResume. The sensor listener is unregistered under the same Skycontroller check used
     * to register it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        unregisterReceivers();
        
        getActivity().unbindService(routerConnection);
        
        if (DeviceUtils.isSkycontroller())
            sensorManager.unregisterListener(orientationListener);
        
        stopUIUpdaterThread();
    }
    
    /**
     * Uses the application context's LocalBroadcastManager, and unregisterReceivers must use the
     * same one for the removal to match.
     */
    private void registerReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.registerReceiver(notificationDictionaryReceiver, DEVICE_CONTROLLER_INTENT_FILTER);
    }
    
    private void unregisterReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);
    }

    /**
     * Polls the Wi-Fi RSSI on a background thread once per REFRESH_WIFI_INTERVAL and converts it
     * into a "level / 5" string. The UI updater later shows that string.
     */
    private void updateWifiRSSI()
    {
        final WifiManager wifiManager = (WifiManager) ARApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run()
            {
                // The loop ends when the fragment no longer has an activity, which is its only
                // stop condition.
                while (getActivity() != null)
                {
                    // The RSSI is read on the background thread, and only the string update is
                    // posted to the UI thread.
                    final int rssi = wifiManager.getConnectionInfo().getRssi();
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run()
                        {
                            int numLevels = 5;
                            // One is added to the helper's level so the text runs from 1 upward.
                            // For example, a returned level of 2 gives "3 / 5".
                            int level = ARWifiHelper.calculateSignalLevel(rssi, numLevels) +1;
                            wifiLevelString = level + " / " + numLevels;
                        }
                    });

                    try
                    {
                        // An interrupt is only printed, and the loop continues while an activity
                        // exists.
                        Thread.sleep(REFRESH_WIFI_INTERVAL);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });

        thread.start();
    }

    /****** GPS HELPERS ******/

    private void dispatchGpsFix(Location location)
    {
        // Without a bound router nothing is sent. The fixed flag is always sent, and a position is
        // sent only when a location is given.
        if (router != null)
        {
            router.setSkyControllerGpsFixed(gpsSkyControllerFixed);
            
            if (location != null)
            {
                router.setSkyControllerGpsPosition(location.getLatitude(), location.getLongitude(), location.getAltitude());
            }
        }
    }
    
    /**
     * Sends the current heading to the router, or 500 instead when the sensor accuracy is below
     * medium.
     */
    private void dispatchHeading()
    {
        if (router != null)
        {
            float hdg = (isHeadingValid) ? heading : 500;
            router.setSkyControllerHeading(hdg);
        }
    }

    /**
     * A null dictionary makes every branch run and re-read all values from the controller's stored
     * dictionary, which init uses for a full refresh. Otherwise only the keys present in the
     * incoming bundle are processed.
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary)
    {
        Activity activity = getActivity();
        if (getActivity() != null)
        {
            FixedWingDeviceController deviceController = (FixedWingDeviceController) ((MainARActivity) activity).getDeviceController();
            if (deviceController != null)
            {
                // Values come from the device controller's own notification dictionary, not from
                // the broadcast bundle. The argument only decides which keys to look at.
                ARBundle incomingBundle = deviceController.getNotificationDictionary();
                
                // handle device battery state
                if (dictionary == null || dictionary.containsKey("DeviceControllerCommonStateBatteryStateChangedNotification"))
                {
                    Bundle bundle = incomingBundle.getBundle("DeviceControllerCommonStateBatteryStateChangedNotification");
                    
                    if (bundle != null)
                    {
                        // The percentage is stored as a byte and defaults to 0 when the key is
                        // missing.
                        int batteryLevel = bundle.getByte("DeviceControllerCommonStateBatteryStateChangedNotificationPercentKey", (byte) 0);
                        droneBatteryString = batteryLevel + " %";
                    }
                }
                
                // handle video state deprecated
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotification"))
                {
                    Bundle bundle = incomingBundle.getBundle("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotification");
                    
                    if (bundle != null && ARCommandsVersion.compareVersions(deviceController.getARCommandsVersion(), "4.0.0.2") == ARCommandsVersion.CompareResult.V2_NEWER)
                    {
                        int state = bundle.getInt("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedNotificationStateKey", -1);
                        ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM stateEnum = ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGED_STATE_ENUM.getFromValue(state);

                        // STARTED stamps the current elapsed time. Every other state, including an
                        // unknown value, clears the recording.
                        switch (stateEnum)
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
                
                // handle video state
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedV2Notification"))
                {
                    // This V2 branch runs after the older one, so during a full refresh with both
                    // bundles present the V2 state decides recordStartTime.
                    Bundle bundle = incomingBundle.getBundle("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedV2Notification");
                    
                    if (bundle != null)
                    {
                        int state = bundle.getInt("ARDrone3DeviceControllerMediaRecordStateVideoStateChangedV2NotificationStateKey", -1);
                        ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM stateEnum = ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_VIDEOSTATECHANGEDV2_STATE_ENUM.getFromValue(state);

                        switch (stateEnum)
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
                
                // handle alert state
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification"))
                {
                    Bundle bundle = incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotification");
                    
                    if (bundle != null)
                    {
                        String alertMessage = null;
                        // A missing state key defaults to the MAX enum value.
                        int alertStateInt = bundle.getInt("ARDrone3DeviceControllerPilotingStateAlertStateChangedNotificationStateKey", 
                                ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_MAX.getValue());
                        ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM alertState = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_ENUM.getFromValue(alertStateInt);
                        
                        // Known alerts map to localized strings and NONE maps to an empty string.
                        // Any other state leaves the message null, and the UI updater treats null
                        // the same as empty.
                        switch (alertState)
                        {
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_USER:
                                alertMessage = getResources().getString(R.string.PI100003);
                                break;
                                
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_CUT_OUT:
                                alertMessage = getResources().getString(R.string.PI100004);
                                break;
                                
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_CRITICAL_BATTERY:
                                alertMessage = getResources().getString(R.string.PI100005);
                                break;
                                
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_LOW_BATTERY:
                                alertMessage = getResources().getString(R.string.PI100006);
                                break;
                                
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_ALERTSTATECHANGED_STATE_NONE:
                                alertMessage = "";
                                break;
                                
                            default:
                                break;
                        }
                        
                        alertMessageString = alertMessage;
                    }
                }
                
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotification"))
                {
                    Bundle bundle = incomingBundle.getBundle("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotification");
                    
                    if (bundle != null)
                    {
                        // Only a byte value of exactly 1 counts as a drone GPS fix, and a missing
                        // key counts as not fixed.
                        int fixed = bundle.getByte("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotificationFixedKey", (byte) 0);
                        gpsDroneFixed = fixed == 1;
                    }
                }
            }
        }
    }

    /**
     * Only the formatted string is stored. The label changes on the next updater run.
     */
    @Override
    public void onDroneSpeedChanged(float speed)
    {
        speedString = metricsServant.formatSpeedString(getResources(), speed);
    }
    
    @Override
    public void onDroneAltitudeChanged(float alt)
    {
        altitudeString = metricsServant.formatAltitudeString(getResources(), alt);
    }
    
    /**
     * The flight cylinder helper checks the distance limits and updates the distance image and
     * label with the current alert sound listener before the text is stored. That listener may
     * still be null if setAlertSoundPlayerListener was not called.
     */
    @Override
    public void onDistanceToDroneChanged(float distance)
    {
        flightCylinderHelper.checkChangeDistanceLimits(getActivity(), distanceImage, distanceLabel, alertSoundPlayerListener, distance);
        distanceString = metricsServant.formatDistanceString(getResources(), distance);
    }
    
    /**
     * Any location update marks the Skycontroller GPS as fixed. The router call runs on a separate
     * named thread.
     */
    @Override
    public void onLocationChanged(final Location location)
    {
        gpsSkyControllerFixed = true;
        Thread dispatchGpsFixThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                dispatchGpsFix(location);
            }
        }, "dispatchGpsFixThread");
        dispatchGpsFixThread.start();
    }
    
    /**
     * AVAILABLE counts as fixed and sends only the fixed flag. Any other status sends not fixed
     * together with a location whose coordinates and altitude are all 500, and this happens on the
     * calling thread.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        gpsSkyControllerFixed = status == LocationProvider.AVAILABLE;
        Location location = null;
        if (!gpsSkyControllerFixed)
        {
            location = new Location(provider);
            location.setLongitude(500); // dummy value !
            location.setLatitude(500); // dummy value !
            location.setAltitude(500); // dummy value !
        }
        dispatchGpsFix(location);
    }
    
    /**
     * Used by onDistanceToDroneChanged when it calls the flight cylinder helper.
     */
    public void setAlertSoundPlayerListener(ARAlertSoundPlayerListener alertSoundPlayerListener)
    {
        this.alertSoundPlayerListener = alertSoundPlayerListener;
    }
    
}
