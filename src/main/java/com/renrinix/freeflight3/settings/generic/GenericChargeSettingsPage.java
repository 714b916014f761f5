/*
 * Shows the drone's charging information on a settings page and keeps it current from
 * device-controller notifications. While the fragment is resumed, a local broadcast receiver
 * passes each notification-dictionary change to onNotificationDictionaryChanged. That method hands
 * the matching stored sub-bundle to the listeners, which are keyed by notification name; here the
 * only one is ChargingInfoNotification. That listener reads phase, rate, intensity and full-charge
 * time and passes them to changeChargeInfo, which posts the label updates to the main thread.
 * Subclasses can override the protected hooks, such as changeBattery, registerListeners and the
 * text builders, to change what is shown.
 */
package com.renrinix.freeflight3.settings.generic;

import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.ThemeUtils;

import java.util.HashMap;
import java.util.Map;

public class GenericChargeSettingsPage extends ARFragment implements ARSettingsPageInterface, NotificationDictionaryReceiverDelegate
{
    protected static final String                                       TAG             = GenericChargeSettingsPage.class.getSimpleName();

    /**
     * Bound to the main looper so changeChargeInfo can be called from any thread and still update
     * views on the thread that owns them.
     */
    protected Handler                                                   uiHandler       = new Handler(Looper.getMainLooper());
    protected RelativeLayout                                            chargeRateLayout;
    /**
     * Filled in initUI and indexed directly by the rate value from the device. Index 0 is also the
     * fallback for out-of-range rates and the text shown when the full-charge time is 0.
     */
    protected String[]                                                  chargeRates;
    /**
     * Maps a notification name to the listener that handles its bundle. It is empty between
     * onPause and onResume, so notifications arriving in that window reach no listener.
     */
    protected Map<String, OnNotificationBundleChangedListener>          notificationListeners;
    protected ARLabel                                                   chargeTypeLabel;
    protected ARLabel                                                   chargeRateLabel;
    protected ARLabel                                                   fullChargeEstimatedTimeLabel;
    protected ARLabel                                                   chargerPropertiesLabel;
    private NotificationDictionaryReceiver                              notificationDictionaryReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.genericchargesettingspage, container, false);
        rootView.setBackgroundColor(Color.TRANSPARENT);

        // init must run before applyTheme and before onResume, because it creates the listener map
        // and the receiver that onResume registers.
        init(rootView);

        applyTheme(rootView);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        registerReceiver();
        registerListeners();
        // A null dictionary means no key filter, so every registered listener is fed the current
        // stored state, including values that arrived while the page was paused.
        onNotificationDictionaryChanged(null);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        unregisterReceivers();
        unregisterListeners();
    }

    protected void init(View rootView)
    {
        initUI(rootView);
        initListener();
        initBroadcastReceiver();

        // Posts a neutral state so the page has content before the first notification: rate index
        // 0, the zero-time text, and the charger line hidden.
        changeChargeInfo(0, 0, 0, 0);
    }

    protected void initUI(View view)
    {
        // Order matters, because the device's rate value is used as the index into this array.
        chargeRates = new String[] { getString(R.string.PI190006), getString(R.string.PI190005), getString(R.string.PI190003),
                getString(R.string.PI190004) };

        chargeTypeLabel = (ARLabel) view.findViewById(R.id.gecs_chargetypelabel);
        chargeTypeLabel.setText(chargeRates[0]);

        chargeRateLabel = (ARLabel) view.findViewById(R.id.gecs_chargeratelabel);
        chargeRateLayout = (RelativeLayout) view.findViewById(R.id.gecs_chargeratelayout);

        fullChargeEstimatedTimeLabel = (ARLabel) view.findViewById(R.id.gecs_fullchargeestimatedtimelabel);

        chargerPropertiesLabel = (ARLabel) view.findViewById(R.id.gecs_chargerpropertieslabel);
    }

    protected void applyTheme(View view)
    {
        ARTheme.recursivelyApplyARTheme(view, ApplicationTheme.getPilotingSettingsTheme(), ThemeUtils.getSettingsThemeApplicator(),
                                        customTheme);

        // Apply Fonts
        FontUtils.applyFont(getActivity(), view);
    }

    private void initListener()
    {
        notificationListeners = new HashMap<String, GenericChargeSettingsPage.OnNotificationBundleChangedListener>();
    }

    private void initBroadcastReceiver()
    {
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceiver()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    protected void registerListeners()
    {
        // Runs on each resume and is undone by the clear on each pause. put replaces any listener
        // already under the same key, so repeated resumes keep a single entry.
        notificationListeners.put("DeviceControllerChargerStateChargingInfoNotification", new ChargingInfoNotification());
    }

    private void unregisterReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.unregisterReceiver(notificationDictionaryReceiver);
    }

    private void unregisterListeners()
    {
        notificationListeners.clear();
    }

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary)
    {
        // The activity is null once the fragment is detached. The cast assumes the host is a
        // MainARActivity.
        MainARActivity activity = (MainARActivity) getActivity();
        if (activity != null)
        {
            DeviceController deviceController = activity.getDeviceController();

            if (deviceController != null)
            {
                // Listeners always read from the controller's full stored dictionary; the
                // broadcast bundle is used only to decide which keys changed.
                ARBundle incomingBundle = deviceController.getNotificationDictionary();

                for (Map.Entry<String, OnNotificationBundleChangedListener> entry : notificationListeners.entrySet())
                {
                    String entryKey = entry.getKey();

                    // With a non-null dictionary, only listeners whose key appears in it run, so a
                    // change that lacks the charging key skips ChargingInfoNotification.
                    if (dictionary != null && !dictionary.containsKey(entryKey))
                    {
                        continue;
                    }

                    Log.d(TAG, "onNotificationDictionaryChanged " + entryKey);
                    OnNotificationBundleChangedListener notificationListener = entry.getValue();
                    // getBundle returns null when the stored dictionary has no entry under that
                    // key, so listeners must accept a null bundle.
                    notificationListener.onNotificationBundleChanged(deviceController, entryKey, incomingBundle.getBundle(entryKey));
                }
            }
        }
    }

    public interface OnNotificationBundleChangedListener
    {
        public void onNotificationBundleChanged(DeviceController deviceController, String notificationName, Bundle notificationBundle);
    }

    private class ChargingInfoNotification implements OnNotificationBundleChangedListener
    {
        @Override
        public void onNotificationBundleChanged(DeviceController deviceController, String notificationName, Bundle notificationBundle)
        {
            // A null bundle leaves the displayed values as they were.
            if (notificationBundle != null)
            {
                int phase = notificationBundle.getInt("DeviceControllerChargerStateChargingInfoNotificationPhaseKey", 0);
                int rate = notificationBundle.getInt("DeviceControllerChargerStateChargingInfoNotificationRateKey", 0);
                // Intensity and full charging time are read as bytes, so each lies between -128
                // and 127 before being widened to int for changeChargeInfo.
                byte intensity = notificationBundle.getByte("DeviceControllerChargerStateChargingInfoNotificationIntensityKey", (byte) 0);
                byte fullChargingTime = notificationBundle.getByte("DeviceControllerChargerStateChargingInfoNotificationFullChargingTimeKey", (byte) 0);

                Log.d(TAG, "ChargingInfoNotification : " + phase + " " + rate + " " + intensity + " " + fullChargingTime);

                changeChargeInfo(phase, rate, intensity, fullChargingTime);
            }
        }

    }

    private void changeChargeInfo(final int phase, final int rate, final int intensity, final int fullChargingTime)
    {
        // The parameters are final so the Runnable can capture them. The work runs later on the
        // main thread, in posting order.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The runnable may run after the fragment has been detached. The isAdded check
                // skips the label updates and the getString calls, which would throw on a detached
                // fragment.
                if (isAdded())
                {
                    changeBattery(phase);

                    // Out-of-range rates fall back to index 0. With four entries, rate 2 selects
                    // chargeRates[2], while rate 4 or -1 selects chargeRates[0].
                    chargeTypeLabel.setText(chargeRates[rate >= 0 && rate < chargeRates.length ? rate : 0]);
                    fullChargeEstimatedTimeLabel.setText(getFullChargeEstimatedTimeText(fullChargingTime));

                    // Zero or negative intensity hides the charger line, and GONE also removes its
                    // space from the layout.
                    if (intensity > 0)
                    {
                        chargerPropertiesLabel.setVisibility(View.VISIBLE);
                        chargerPropertiesLabel.setText(getChargerPropertiesText(intensity));
                    }
                    else
                    {
                        chargerPropertiesLabel.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Called on the main thread with the charge phase. It is empty here, so the phase has no
     * visible effect unless a subclass overrides it.
     */
    protected void changeBattery(int phase)
    {
    }

    /**
     * Builds the PI190011 text and a space, then adds chargeRates[0] when the time is exactly 0;
     * any other value, negative included, is formatted with UT009001. For example, 45 gives the
     * PI190011 text, a space, and UT009001 formatted with 45.
     */
    protected String getFullChargeEstimatedTimeText(int chargeTine)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.PI190011));
        builder.append(" ");

        if (chargeTine == 0)
        {
            builder.append(chargeRates[0]);
        }
        else
        {
            builder.append(String.format(getString(R.string.UT009001), chargeTine));
        }

        return builder.toString();
    }

    protected String getChargerPropertiesText(int chargeIntensity)
    {

        // Intensity is divided by 10 to get the ampere value, and that is multiplied by 5 to get
        // the power. Intensity 15 gives 1.5 and 7.5, both passed as floats to the PI190012 format.
        float chargeIntensityAmp = chargeIntensity / 10.0f;
        float chargePower = chargeIntensityAmp * 5.0f;

        return String.format(getString(R.string.PI190012), chargeIntensityAmp, chargePower);
    }

    @Override
    public boolean settingsViewPagerShouldDisplayResetButton()
    {
        // The charge page has no values to reset, so the settings pager is told to hide its reset
        // button.
        return false;
    }
}
