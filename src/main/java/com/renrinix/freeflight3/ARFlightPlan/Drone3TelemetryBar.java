/*
 * Shows live flight telemetry in a bar on the flight-plan screen: speed, altitude, distance from
 * the phone, and the battery and GPS-fix state of the drone and of a sky controller. init must run
 * first, because it binds every view, builds the two GPS themes and keeps the phone's last known
 * location as the reference point for distance. updateConnectedStateUi registers two local
 * broadcast receivers, forces a full read by calling both handlers with null, and starts a repaint
 * loop that runs every 800 ms. updateDisconnectedStateUi stops both. Battery and GPS icons are
 * updated directly, while speed, altitude and distance are written to string fields that only the
 * repaint loop copies into their text views.
 */
package com.renrinix.freeflight3.ARFlightPlan;

import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.controller.devicecontrollers.SkyControllerDeviceController;
import com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.flightplan.R;
import com.renrinix.freeflight3.location.SmartLocationManager;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.utils.MetricsServant;

import java.lang.ref.WeakReference;

public class Drone3TelemetryBar implements NotificationDictionaryReceiverDelegate, SkyControllerNotificationDictionaryReceiverDelegate
{
    /**
     * Period of mUiUpdater, so the speed, altitude and distance texts change at most once every
     * 800 ms however often notifications arrive.
     */
    private static final int UPDATE_REFRESH_DELAY = 800; //ms
    /**
     * Default for the altitude, latitude and longitude reads, and a value equal to it counts as
     * not received; 500 lies outside the valid latitude (±90) and longitude (±180) ranges.
     */
    private static final int DEFAULT_GPS_VALUE = 500;

    /**
     * Held weakly so the bar does not keep the activity alive; both notification handlers do
     * nothing once dispose has nulled it or the activity has been collected.
     */
    private WeakReference<MainARActivity> mMainARActivityRef;
    private Resources mResources;

    private RelativeLayout mBottomBarLayout;
    private RelativeLayout mTelemetryBarLayout;

    private TextView mSpeedTextView;
    private TextView mAltitudeTextView;
    private TextView mDistanceTextView;
    private TextView mDrone3BatteryTextView;

    private TextView mSkyControllerBatteryTextView;
    private ARImageView mSkyControllerBatteryImage;

    private ARImageView mDroneGpsImage;
    private ARImageView mSkyControllerGpsImage;

    /**
     * Both themes are built in init (green foreground when fixed, yellow when lost) and are shared
     * by the drone and sky controller GPS icons.
     */
    private ARTheme mGpsFixedTheme;
    private ARTheme mGpsLostTheme;

    /**
     * Latest formatted telemetry, written by onNotificationDictionaryChanged and copied to the
     * views by mUiUpdater; while one is still null, its view keeps whatever it showed before.
     */
    private String mAltitude;
    private String mSpeed;
    private String mDistance;

    private NotificationDictionaryReceiver mNotificationDictionaryReceiver;
    private SkyControllerNotificationDictionaryReceiver mSkyControllerNotificationDictionaryReceiver;

    private final MetricsServant mMetricsServant = new MetricsServant();

    /**
     * Reference point for distance, set only in init and only when the accuracy check passes;
     * while null, distance is always formatted from -1.
     */
    private Location mLocation;

    /**
     * Bound to the main looper so mUiUpdater's view writes happen on the UI thread.
     */
    private final Handler mUiUpdaterHandler = new Handler(Looper.getMainLooper());
    private final Runnable mUiUpdater = new Runnable() {

        @Override
        public void run()
        {
            if (mAltitude != null)
            {
                mAltitudeTextView.setText(mAltitude);
            }
            if (mSpeed != null)
            {
                mSpeedTextView.setText(mSpeed);
            }
            if (mDistance != null)
            {
                mDistanceTextView.setText(mDistance);
            }

            // Re-posts itself, so the loop runs until updateDisconnectedStateUi removes it with
            // removeCallbacks.
            mUiUpdaterHandler.postDelayed(this, UPDATE_REFRESH_DELAY);
        }
    };

    /**
     * Binds views from parent, which must contain all the ids below, builds the GPS themes and
     * keeps the phone location once if SmartLocationManager.checkAccuracy accepts it with a
     * threshold of 12; that location is not refreshed later by this class.
     */
    @UiThread
    public void init(@NonNull MainARActivity mainARActivity, @NonNull View parent)
    {
        mMainARActivityRef = new WeakReference<>(mainARActivity);
        mResources = mainARActivity.getResources();
        mBottomBarLayout = (RelativeLayout)parent.findViewById(R.id.flightplan_bottom_bar_layout);
        mTelemetryBarLayout = (RelativeLayout)parent.findViewById(R.id.ardrone3_telemetry_bar);
        mSpeedTextView = (TextView)parent.findViewById(R.id.ardrone3_speed_textview);
        mAltitudeTextView = (TextView)parent.findViewById(R.id.ardrone3_altitude_textview);
        mDistanceTextView = (TextView)parent.findViewById(R.id.ardrone3_distance_textview);
        mDrone3BatteryTextView = (TextView)parent.findViewById(R.id.ardrone3_batterylevel_textview);
        mSkyControllerBatteryTextView = (TextView)parent.findViewById(R.id.skycontroller_batterylevel_textview);
        mSkyControllerBatteryImage = (ARImageView)parent.findViewById(R.id.skycontroller_batterylevel_image);
        mDroneGpsImage = (ARImageView)parent.findViewById(R.id.drone_gps_image);
        mSkyControllerGpsImage = (ARImageView)parent.findViewById(R.id.skycontroller_gps_image);

        mGpsFixedTheme = new ARTheme();
        mGpsLostTheme = new ARTheme();

        mGpsFixedTheme.getColorSetNormal().setForegroundColor(mResources.getColor(R.color.piloting_button_green_bg_color));
        mGpsLostTheme.getColorSetNormal().setForegroundColor(mResources.getColor(R.color.ar_yellow));

        Location location = mainARActivity.getLocationManager().getLastKnownLocation();
        if (SmartLocationManager.checkAccuracy(location, 12f))
        {
            mLocation = location;
        }
    }

    @UiThread
    public void updateConnectedStateUi(ARDISCOVERY_PRODUCT_ENUM productEnum)
    {
        mTelemetryBarLayout.setVisibility(View.VISIBLE);
        ((RelativeLayout.LayoutParams)mBottomBarLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        // Picks the drone GPS icon by product value: one drawable each for two specific products,
        // and a default drawable for every other product.
        if (productEnum == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2)
        {
            mDroneGpsImage.setImageResource(R.drawable.sidebar_icn_product_090c);
        }
        else if (productEnum == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE)
        {
            mDroneGpsImage.setImageResource(R.drawable.sidebar_icn_product_090e);
        }
        else
        {
            mDroneGpsImage.setImageResource(R.drawable.sidebar_icn_product_0901);
        }
        // Order matters: receivers are registered first, then both handlers run with null so every
        // section reads the current dictionary, then the loop starts with post rather than
        // postDelayed so the first repaint is immediate.
        registerDeviceControllerEvents();
        onNotificationDictionaryChanged(null);
        onSkyControllerNotificationDictionaryChanged(null);
        mUiUpdaterHandler.post(mUiUpdater);
    }

    /**
     * With isForced false the bar stays visible with its last values and only updates stop; with
     * true the bar and the sky controller widgets are hidden as well.
     */
    @UiThread
    public void updateDisconnectedStateUi(boolean isForced)
    {
        unregisterDeviceControllerEvents();
        // Removes the pending self-post, which ends the repaint chain started in
        // updateConnectedStateUi.
        mUiUpdaterHandler.removeCallbacks(mUiUpdater);
        if (isForced)
        {
            mTelemetryBarLayout.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams)mBottomBarLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            changeSkyControllerWidgetsVisibility(View.GONE);
        }
    }

    /**
     * Drops the activity and resources; the handlers then return at their first null check.
     * Receivers and the repaint loop are stopped only by updateDisconnectedStateUi.
     */
    public void dispose()
    {
        mMainARActivityRef.clear();
        mMainARActivityRef = null;
        mResources = null;
    }

    public void changeSkyControllerWidgetsVisibility(int visibility)
    {
        mSkyControllerBatteryImage.setVisibility(visibility);
        mSkyControllerBatteryTextView.setVisibility(visibility);
        mSkyControllerGpsImage.setVisibility(visibility);
        mSkyControllerBatteryImage.setVisibility(visibility);
    }

    private void registerDeviceControllerEvents()
    {
        // Both receivers are created and cleared together, so this guard keeps a second connect
        // call from registering a second pair.
        if (mNotificationDictionaryReceiver == null && mSkyControllerNotificationDictionaryReceiver == null)
        {
            mNotificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
            mSkyControllerNotificationDictionaryReceiver = new SkyControllerNotificationDictionaryReceiver(this);

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ARApplication.getAppContext());
            // These action strings must match those used by the senders of the device controller
            // broadcasts.
            localBroadcastManager.registerReceiver(mNotificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
            localBroadcastManager.registerReceiver(mSkyControllerNotificationDictionaryReceiver, new IntentFilter("skyControllerDeviceControllerNotificationDictionaryChanged"));
        }
    }

    private void unregisterDeviceControllerEvents()
    {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ARApplication.getAppContext());
        localBroadcastManager.unregisterReceiver(mNotificationDictionaryReceiver);
        localBroadcastManager.unregisterReceiver(mSkyControllerNotificationDictionaryReceiver);
        // Nulling both lets the next registerDeviceControllerEvents call pass its guard.
        mNotificationDictionaryReceiver = null;
        mSkyControllerNotificationDictionaryReceiver = null;
    }

    /**
     * changedDictionary names the keys that changed, and null means refresh everything; values are
     * always read from the controller's full notification dictionary. Only
     * ARDrone3DeviceController and FixedWingDeviceController instances are handled.
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle changedDictionary)
    {
        if (mMainARActivityRef != null)
        {
            MainARActivity mainActivity = mMainARActivityRef.get();
            if (mainActivity != null)
            {
                DeviceController deviceController = mainActivity.getDeviceController();
                if (deviceController instanceof ARDrone3DeviceController || deviceController instanceof FixedWingDeviceController)
                {
                    ARBundle dictionary = deviceController.getNotificationDictionary();

                    /* Drone3 battery */
                    if (changedDictionary == null || (changedDictionary.containsKey("DeviceControllerCommonStateBatteryStateChangedNotification")))
                    {
                        Bundle commonBatteryLevelDictionary = dictionary.getBundle("DeviceControllerCommonStateBatteryStateChangedNotification");
                        if (commonBatteryLevelDictionary != null)
                        {
                            // A missing percent reads as 0, and a negative one shows as "0%"; for
                            // example -1 gives "0%" and 87 gives "87%".
                            final int droneBattery = commonBatteryLevelDictionary.getByte("DeviceControllerCommonStateBatteryStateChangedNotificationPercentKey", (byte) 0);
                            // Posted to the view's queue so the text is set on the UI thread.
                            mDrone3BatteryTextView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    mDrone3BatteryTextView.setText(droneBattery < 0 ? "0%" : droneBattery + "%");
                                }
                            });
                        }
                    }

                    /* Drone3 Gps */
                    if (changedDictionary == null || (changedDictionary.containsKey("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotification")))
                    {
                        Bundle gpsFixBundle = dictionary.getBundle("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotification");
                        if (gpsFixBundle != null)
                        {
                            // Only a fix byte of exactly 1 counts as fixed; a missing key reads as
                            // 0, which selects the lost theme.
                            final boolean isGpsFixed = gpsFixBundle.getByte("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotificationFixedKey", (byte) 0) == 1;
                            mDroneGpsImage.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    mDroneGpsImage.setARTheme(isGpsFixed ? mGpsFixedTheme : mGpsLostTheme);
                                }
                            });
                        }
                    }

                    /* altitude */
                    if (changedDictionary == null || (changedDictionary.containsKey("ARDrone3DeviceControllerPilotingStateAltitudeChangedNotification")))
                    {
                        Bundle altitudeBundle = dictionary.getBundle("ARDrone3DeviceControllerPilotingStateAltitudeChangedNotification");
                        if (altitudeBundle != null)
                        {
                            // A missing altitude yields 500, which leaves mAltitude at its
                            // previous value instead of overwriting it.
                            final float altitude = (float)altitudeBundle.getDouble("ARDrone3DeviceControllerPilotingStateAltitudeChangedNotificationAltitudeKey", DEFAULT_GPS_VALUE);
                            if (altitude != DEFAULT_GPS_VALUE)
                            {
                                mAltitude = mMetricsServant.formatAltitudeString(mResources, altitude);
                            }
                        }
                    }

                    /* speed */
                    if (changedDictionary == null || (changedDictionary.containsKey("ARDrone3DeviceControllerPilotingStateSpeedChangedNotification")))
                    {
                        Bundle speedBundle = dictionary.getBundle("ARDrone3DeviceControllerPilotingStateSpeedChangedNotification");
                        if (speedBundle != null)
                        {
                            float speedX = speedBundle.getFloat("ARDrone3DeviceControllerPilotingStateSpeedChangedNotificationSpeedXKey", 0f);
                            float speedY = speedBundle.getFloat("ARDrone3DeviceControllerPilotingStateSpeedChangedNotificationSpeedYKey", 0f);
                            float speedZ = speedBundle.getFloat("ARDrone3DeviceControllerPilotingStateSpeedChangedNotificationSpeedZKey", 0f);

                            // Magnitude of the 3D speed vector; for example x=3, y=4, z=0 gives 5,
                            // which MetricsServant then formats.
                            float globalSpeed = (float)Math.sqrt(Math.pow(speedX, 2) + Math.pow(speedY, 2) + Math.pow(speedZ, 2));
                            mSpeed = mMetricsServant.formatSpeedString(mResources, globalSpeed);
                        }
                    }

                    /* gps & product localisation */
                    if (changedDictionary == null || (changedDictionary.containsKey("ARDrone3DeviceControllerPilotingStatePositionChangedNotification")))
                    {
                        // The fix state is read again here, because this section runs on position
                        // changes, when the GPS section above may not have run.
                        boolean isGpsFixed = false;
                        Bundle droneGpsFixBundle = dictionary.getBundle("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotification");
                        if (droneGpsFixBundle != null)
                        {
                            isGpsFixed = droneGpsFixBundle.getByte("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotificationFixedKey", (byte) 0) == 1;
                        }
                        boolean isDistanceRetrieved = false;
                        if (isGpsFixed)
                        {
                            Bundle gpsBundle = dictionary.getBundle("ARDrone3DeviceControllerPilotingStatePositionChangedNotification");
                            if (gpsBundle != null)
                            {
                                // Values are narrowed to float before the comparison with 500,
                                // which is exact for this default.
                                float latitude = (float)gpsBundle.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationLatitudeKey", DEFAULT_GPS_VALUE);
                                float longitude = (float)gpsBundle.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationLongitudeKey", DEFAULT_GPS_VALUE);
                                if (latitude != DEFAULT_GPS_VALUE && longitude != DEFAULT_GPS_VALUE)
                                {
                                    Location productLocation = new Location("Drone location");
                                    productLocation.setLatitude(latitude);
                                    productLocation.setLongitude(longitude);

                                    /* distance */
                                    if (mLocation != null)
                                    {
                                        // distanceTo gives metres as a float, and the cast
                                        // truncates, so 152.7 becomes 152.
                                        int distance = (int)mLocation.distanceTo(productLocation);
                                        mDistance = mMetricsServant.formatDistanceString(mResources, distance);
                                        isDistanceRetrieved = true;
                                    }
                                }
                            }
                        }
                        // Every failure path (no fix, no position bundle, default coordinates or
                        // no phone location) formats -1; how -1 is rendered is up to
                        // MetricsServant.
                        if (!isDistanceRetrieved)
                        {
                            mDistance = mMetricsServant.formatDistanceString(mResources, -1);
                        }
                    }

                }
            }
        }
    }

    /**
     * Same changed-key pattern for the sky controller, but the values are written to the views
     * directly rather than posted; only a SkyControllerDeviceController instance is handled.
     */
    @Override
    public void onSkyControllerNotificationDictionaryChanged(Bundle changedDictionary)
    {
        if (mMainARActivityRef != null)
        {
            MainARActivity mainActivity = mMainARActivityRef.get();
            if (mainActivity != null)
            {
                DeviceController deviceController = mainActivity.getSkyControllerDeviceController();
                if (deviceController instanceof SkyControllerDeviceController)
                {
                    // The GPS image's visibility stands for all the sky controller widgets, which
                    // are shown on the first notification from a sky controller.
                    if (mSkyControllerGpsImage.getVisibility() != View.VISIBLE)
                    {
                        changeSkyControllerWidgetsVisibility(View.VISIBLE);
                    }

                    ARBundle dictionary = deviceController.getNotificationDictionary();

                    /* SkyController battery */
                    if (changedDictionary == null || (changedDictionary.containsKey("SkyControllerDeviceControllerSkyControllerStateBatteryChangedNotification")))
                    {
                        Bundle skyControllerBatteryLevelDictionary = dictionary.getBundle("SkyControllerDeviceControllerSkyControllerStateBatteryChangedNotification");
                        if (skyControllerBatteryLevelDictionary != null)
                        {
                            // Bundle.getByte without a default returns 0 for a missing key, so a
                            // missing percent shows "0%", as do negative values.
                            int battery = skyControllerBatteryLevelDictionary.getByte("SkyControllerDeviceControllerSkyControllerStateBatteryChangedNotificationPercentKey");
                            mSkyControllerBatteryTextView.setText(battery < 0 ? "0%" : battery + "%");
                        }
                    }

                    /* SkyController Gps */
                    if (changedDictionary == null || (changedDictionary.containsKey("SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotification")))
                    {
                        Bundle gpsFixBundle = dictionary.getBundle("SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotification");
                        if (gpsFixBundle != null)
                        {
                            byte skyControllerFix = gpsFixBundle.getByte("SkyControllerDeviceControllerSkyControllerStateGpsFixChangedNotificationFixedKey");
                            // Only a fix byte of exactly 1 selects the fixed theme; a missing key
                            // reads as 0, which selects the lost theme.
                            boolean isGpsFixed = skyControllerFix == 1;
                            mSkyControllerGpsImage.setARTheme(isGpsFixed ? mGpsFixedTheme : mGpsLostTheme);
                        }
                    }
                }
            }
        }
    }
}
