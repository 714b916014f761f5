/*
 * Shows the state of a fixed-wing aircraft's motor on a settings page: an OK or failure status
 * with error text, the motor software version, the flight count, the last and total flight
 * durations, and the last recorded motor error. onCreateView inflates the layout, binds the
 * labels, fills every value with "-", builds two text-colour themes, shows the motor as OK and
 * creates the dictionary receiver without registering it. onResume reloads every section from the
 * device controller's stored notification dictionary and then registers the receiver; onPause
 * unregisters it. Each later broadcast re-reads only the sections whose keys it carries, and
 * pushes the values to the labels on the UI thread.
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
import android.widget.LinearLayout;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ENUM;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FontUtils;

/**
 * Acts as the delegate of its own NotificationDictionaryReceiver, so broadcasts arrive through
 * onNotificationDictionaryChanged.
 */
public class FixedWingMotorInformationsSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate, ARSettingsPageInterface {

    private static final String TAG = FixedWingMotorInformationsSettingsPage.class.getSimpleName();
    /**
     * Number of low bits of the motor-id mask that are examined; with 1, only bit 0 (the first
     * motor) is ever checked.
     */
    private static final int ARDRONE3_MOTOR_SETTINGS_NB_MOTORS = 1;
    /* Theme */
    private ARTheme OKMotorLabelTheme;
    /**
     * Built in onCreateView and differing only in normal text colour; OK is applied to motorLabel,
     * KO to both motorLabel and motorErrorLabel.
     */
    private ARTheme KOMotorLabelTheme;
    /* GUI */
    private ARImageView fixedWingImage;
    private ARLabel motorLabel;
    private ARLabel motorErrorLabel;
    private ARLabel softwareLabel;
    private ARLabel softwareValueLabel;
    private ARLabel flightCountLabel;
    private ARLabel flightCountValueLabel;
    private ARLabel lastFlightDurationLabel;
    private ARLabel lastFlightDurationValueLabel;
    private ARLabel totalFlightDurationLabel;
    private ARLabel totalFlightDurationValueLabel;
    private ARLabel lastMotorErrorLabel;
    private ARLabel lastMotorErrorValueLabel;
    /* Listeners */
    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached to the container by the
        // fragment machinery.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fixedwingmotorinformationssettingspage, container, false);
        view.setBackgroundColor(Color.TRANSPARENT);
// theme
        ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();
// gui
        fixedWingImage = (ARImageView) view.findViewById(R.id.fixed_wing_image);
        fixedWingImage.setImageResource(R.drawable.product_090e_model);
        motorLabel = (ARLabel) view.findViewById(R.id.motor1_label);
        motorErrorLabel = (ARLabel) view.findViewById(R.id.motor1_error_label);
        softwareLabel = (ARLabel) view.findViewById(R.id.software_label);
        flightCountLabel = (ARLabel) view.findViewById(R.id.flight_count_label);
        lastFlightDurationLabel = (ARLabel) view.findViewById(R.id.last_flight_duration_label);
        totalFlightDurationLabel = (ARLabel) view.findViewById(R.id.total_flight_duration_label);
        lastMotorErrorLabel = (ARLabel) view.findViewById(R.id.last_motor_error_label);
        softwareValueLabel = (ARLabel) view.findViewById(R.id.software_value_label);
        flightCountValueLabel = (ARLabel) view.findViewById(R.id.flight_count_value_label);
        lastFlightDurationValueLabel = (ARLabel) view.findViewById(R.id.last_flight_duration_value_label);
        totalFlightDurationValueLabel = (ARLabel) view.findViewById(R.id.total_flight_duration_value_label);
        lastMotorErrorValueLabel = (ARLabel) view.findViewById(R.id.last_motor_error_value_label);
        // Static captions come from resources, while each value label holds "-" until the matching
        // notification section fills it.
        softwareLabel.setTextAndRefresh(getResources().getString(R.string.PI005003));
        flightCountLabel.setTextAndRefresh(getResources().getString(R.string.PI005007));
        lastFlightDurationLabel.setTextAndRefresh(getResources().getString(R.string.PI005008));
        totalFlightDurationLabel.setTextAndRefresh(getResources().getString(R.string.PI005009));
        lastMotorErrorLabel.setTextAndRefresh(getResources().getString(R.string.PI005010));
        softwareValueLabel.setTextAndRefresh("-");
        flightCountValueLabel.setTextAndRefresh("-");
        lastFlightDurationValueLabel.setTextAndRefresh("-");
        totalFlightDurationValueLabel.setTextAndRefresh("-");
        lastMotorErrorValueLabel.setTextAndRefresh("-");
// style
        theme.getColorSetNormal().setBackgroundColor(Color.WHITE);
        // Fresh ARTheme instances are created on every onCreateView, so a recreated view gets new
        // themes.
        OKMotorLabelTheme = new ARTheme();
        OKMotorLabelTheme.getColorSetNormal().setTextColor(getResources().getColor(R.color.settings_motors_label_ok_color));
        KOMotorLabelTheme = new ARTheme();
        KOMotorLabelTheme.getColorSetNormal().setTextColor(getResources().getColor(R.color.settings_motors_label_ko_color));
        // Applied after all label texts are set, so it covers the whole inflated tree.
        FontUtils.applyFont(getActivity(), view);
// init
        this.setMotorOK();
// broadcast receivers
        initBroadcastReceivers();

        return view;
    }

    /**
     * Clears the error text and shows the motor caption followed by the upper-cased OK string in
     * the OK colour. It does nothing when the fragment has no activity.
     */
    private void setMotorOK() {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Checked again inside the runnable because it can run after the fragment has
                    // been detached, when getResources would fail.
                    if (getActivity() != null) {
                        motorErrorLabel.setTextAndRefresh("");
                        motorLabel.setTextAndRefresh(getResources().getString(R.string.PI005005) +" "+ getResources().getString(R.string.PI100002).toUpperCase());
                        motorLabel.setARTheme(OKMotorLabelTheme);
                    }
                }
            });
        }
    }

    /**
     * Shows the motor caption with the failure string and the mapped error text, both in the KO
     * colour, posted to the UI thread. It is skipped when the fragment has no activity.
     */
    private void setMotorKO(int motorId, ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ENUM error) {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    motorLabel.setTextAndRefresh(getResources().getString(R.string.PI005005)+" "+getResources().getString(R.string.PI005006));
                    motorLabel.setARTheme(KOMotorLabelTheme);

                    /* Retrieve error name and set error */
                    motorErrorLabel.setTextAndRefresh(getMotorError(error));
                    motorErrorLabel.setARTheme(KOMotorLabelTheme);
                }
            });
        }
    }

    /**
     * Maps a motor error enum value to a localized message. ERRORASSERT gets a fixed English text,
     * and any value not listed falls through to the default "Unknow error".
     */
    private String getMotorError(ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ENUM error) {
        String errorMessage = "Unknow error";
        switch (error) {
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERROREEPROM:
                errorMessage = getResources().getString(R.string.PI005012);
                break;
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERRORMOTORSTALLED:
                errorMessage = getResources().getString(R.string.PI005013);
                break;
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERRORPROPELLERSECURITY:
                errorMessage = getResources().getString(R.string.PI005014);
                break;
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERRORCOMMLOST:
                errorMessage = getResources().getString(R.string.PI005015);
                break;
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERRORRCEMERGENCYSTOP:
                errorMessage = getResources().getString(R.string.PI005016);
                break;
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERRORREALTIME:
                errorMessage = getResources().getString(R.string.PI005017);
                break;
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERRORMOTORSETTING:
                errorMessage = getResources().getString(R.string.PI005018);
                break;
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERRORTEMPERATURE:
                errorMessage = getResources().getString(R.string.PI005019);
                break;
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERRORBATTERYVOLTAGE:
                errorMessage = getResources().getString(R.string.PI005020);
                break;
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERRORLIPOCELLS:
                errorMessage = getResources().getString(R.string.PI005021);
                break;
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERRORMOSFET:
                errorMessage = getResources().getString(R.string.PI005022);
                break;
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERRORBOOTLOADER:
                errorMessage = getResources().getString(R.string.PI005023);
                break;
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERRORASSERT:
                errorMessage = "Assert error";
                break;
            default:
                break;
        }
        return errorMessage;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null dictionary makes every section re-read its stored bundle, so the page shows the
        // current state even for notifications sent while it was paused.
        this.onNotificationDictionaryChanged(null);
        this.registerReceivers();
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, so no broadcast reaches the page once it stops being
        // active.
        this.unregisterReceivers();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Tells the hosting settings view pager to show its reset button for this page.
     */
    public boolean settingsViewPagerShouldDisplayResetButton() {
        return true;
    }

    private void initBroadcastReceivers() {
        /* Dictionary Receiver */
        this.notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceivers() {
        // The application context is used both here and in unregisterReceivers, so the same
        // LocalBroadcastManager instance registers and unregisters the receiver.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        // Only broadcasts with this exact action reach the receiver, so it must match the action
        // the device controller sends.
        lbm.registerReceiver(this.notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.unregisterReceiver(this.notificationDictionaryReceiver);
    }

    /**
     * Formats seconds as zero-padded hours, minutes and seconds despite the name. For example,
     * 3725 gives 1 h, (3725 % 3600) / 60 = 2 min and 5 s, so "01:02:05". Hours are not capped:
     * 360000 gives "100:00:00".
     */
    private String convertSecondToHHMMString(int totalSeconds) {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;

        return (hours > 9 ? "" : "0") + hours + ":" + (minutes > 9 ? "" : "0") + minutes + ":" + (seconds > 9 ? "" : "0") + seconds;
    }

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary) {
        final Activity activity = this.getActivity();
        if (activity != null) {
            // Assumes the host is a MainARActivity whose controller is a
            // FixedWingDeviceController; any other host throws ClassCastException here.
            FixedWingDeviceController deviceController = (FixedWingDeviceController) ((MainARActivity) activity).getDeviceController();
            if (deviceController != null) {
                /* Update motors error status */
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerSettingsStateMotorErrorStateChangedNotification")) {
                    Bundle notificationBundle = deviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerSettingsStateMotorErrorStateChangedNotification");
                    if (notificationBundle != null) {
                        // Masking with 0xFF turns the signed byte into an unsigned 0–255 bitmask
                        // in which bit i marks motor i as failed.
                        int motorIds = notificationBundle.getByte("ARDrone3DeviceControllerSettingsStateMotorErrorStateChangedNotificationMotorIdsKey") & 0xFF;
                        ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ENUM error = ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ENUM
                                .getFromValue(notificationBundle.getInt("ARDrone3DeviceControllerSettingsStateMotorErrorStateChangedNotificationMotorErrorKey"));
                        // Example: mask 0x01 sets bit 0, so setMotorKO(0, error) is called. Mask
                        // 0x02 leaves bit 0 clear, so setMotorOK is called, because only one bit
                        // is examined.
                        for (int i = 0; i < ARDRONE3_MOTOR_SETTINGS_NB_MOTORS; i++) {
                            if (((motorIds >> i) & 1) == 1) {
                                Log.d(TAG, "Motor error id=" + i + " // error=" + error);
                                setMotorKO(i, error);
                            } else {
                                // No motor error, we set all motor OK
                                setMotorOK();
                            }
                        }
                    }
                }
                /* Update software version */
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerSettingsStateMotorSoftwareVersionChangedNotification")) {
                    Bundle notificationBundle = deviceController.getNotificationDictionary()
                            .getBundle("ARDrone3DeviceControllerSettingsStateMotorSoftwareVersionChangedNotification");
                    if (notificationBundle != null) {
                        final String softwareVersion = notificationBundle
                                .getString("ARDrone3DeviceControllerSettingsStateMotorSoftwareVersionChangedNotificationVersionKey");
                        Log.d(TAG, "Motor software version = " + softwareVersion);
                        // The string is captured as a final local so the runnable can set it on
                        // the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                softwareValueLabel.setTextAndRefresh(softwareVersion);
                            }
                        });
                    }
                }
                /* Update flight counts and durations */
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerSettingsStateMotorFlightsStatusChangedNotification")) {
                    Bundle notificationBundle = deviceController.getNotificationDictionary()
                            .getBundle("ARDrone3DeviceControllerSettingsStateMotorFlightsStatusChangedNotification");
                    if (notificationBundle != null) {
                        // Durations are in seconds as passed to convertSecondToHHMMString. The
                        // last flight is read as a short and the total as an int, and both widen
                        // to int for the conversion.
                        final short nbFligths = notificationBundle
                                .getShort("ARDrone3DeviceControllerSettingsStateMotorFlightsStatusChangedNotificationNbFlightsKey");
                        final short lastFlights = notificationBundle
                                .getShort("ARDrone3DeviceControllerSettingsStateMotorFlightsStatusChangedNotificationLastFlightDurationKey");
                        final int totalFlights = notificationBundle
                                .getInt("ARDrone3DeviceControllerSettingsStateMotorFlightsStatusChangedNotificationTotalFlightDurationKey");
                        Log.d(TAG, "Flight infos  nbFligths = " + nbFligths + " lastFlights = "+ lastFlights+" totalFlights="+totalFlights);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The count is shown as a plain decimal number without formatting.
                                flightCountValueLabel.setTextAndRefresh(""+nbFligths);
                                lastFlightDurationValueLabel.setTextAndRefresh(convertSecondToHHMMString(lastFlights));
                                totalFlightDurationValueLabel.setTextAndRefresh(convertSecondToHHMMString(totalFlights));
                            }
                        });
                    }
                }

                /* Update last error */
                if (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerSettingsStateMotorErrorLastErrorChangedNotification")) {
                    Bundle notificationBundle = deviceController.getNotificationDictionary()
                            .getBundle("ARDrone3DeviceControllerSettingsStateMotorErrorLastErrorChangedNotification");
                    if (notificationBundle != null) {
                        final int errorKey = notificationBundle
                                .getInt("ARDrone3DeviceControllerSettingsStateMotorErrorLastErrorChangedNotificationMotorErrorKey");
                        Log.d(TAG, "Last motor error errorKey = " + errorKey);
                        // When the key is 0 nothing is posted, so the label keeps its previous
                        // text ("-" on a fresh view).
                        if (errorKey > 0) { // 0 is no error occured before
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Uses the same mapping as the live error label, so unlisted
                                    // values also show "Unknow error".
                                    lastMotorErrorValueLabel.setTextAndRefresh(getMotorError(ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ENUM.getFromValue(errorKey)));
                                }
                            });
                        }
                    }
                }
            }
        }
    }
}
