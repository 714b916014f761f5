/*
 * Shows the motor status of the connected drone: a product picture, an OK or KO line with an error
 * text for each of four motors, and the motor software version, flight count, last and total
 * flight durations and last motor error. onCreateView inflates the layout, fills every caption,
 * puts "-" in every value label, marks all motors OK and builds the broadcast receiver, with this
 * page as its delegate. onResume first refreshes every section from the device controller's
 * notification dictionary and then registers for "DeviceControllerNotificationDictionaryChanged"
 * local broadcasts; onPause unregisters. onNotificationDictionaryChanged reads the matching
 * bundles from the controller and posts each label change to the UI thread.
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
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FontUtils;

/**
 * Acts as the NotificationDictionaryReceiverDelegate for its own receiver and as a settings pager
 * page through ARSettingsPageInterface.
 */
public class ARDrone3MotorsInformationsSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate, ARSettingsPageInterface {

    private static final String TAG = ARDrone3MotorsInformationsSettingsPage.class.getSimpleName();

    /**
     * Sizes both motor label arrays and bounds the bitmask loop, so only the low four bits of the
     * motor id byte are ever read.
     */
    private static final int ARDRONE3_MOTOR_SETTINGS_NB_MOTORS = 4;
    private ARImageView bebopImage;

    /**
     * Index i holds the label for motor i, which is displayed with the number i + 1.
     */
    private ARLabel[] motorLabels = new ARLabel[ARDRONE3_MOTOR_SETTINGS_NB_MOTORS];
    /**
     * Same indexing as motorLabels; empty while the motor is OK, error text while it is KO.
     */
    private ARLabel[] motorErrorLabels = new ARLabel[ARDRONE3_MOTOR_SETTINGS_NB_MOTORS];

    /**
     * OK and KO themes set only the normal text color; they are built in onCreateView before the
     * first setMotorOK call uses them.
     */
    private ARTheme OKMotorLabelTheme;
    private ARTheme KOMotorLabelTheme;

    private ARLabel softwareLabel;
    private ARLabel flightCountLabel;
    private ARLabel lastFlightDurationLabel;
    private ARLabel totalFlightDurationLabel;
    private ARLabel lastMotorErrorLabel;

    /**
     * Each value label shows "-" until a notification carrying its data is read.
     */
    private ARLabel softwareValueLabel;
    private ARLabel flightCountValueLabel;
    private ARLabel lastFlightDurationValueLabel;
    private ARLabel totalFlightDurationValueLabel;
    private ARLabel lastMotorErrorValueLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.ardrone3motorsinformationssettingspage, container, false);
        view.setBackgroundColor(Color.TRANSPARENT);

        ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();

        bebopImage = (ARImageView) view.findViewById(R.id.bebop_image);

        motorLabels[0] = (ARLabel) view.findViewById(R.id.motor1_label);
        motorLabels[1] = (ARLabel) view.findViewById(R.id.motor2_label);
        motorLabels[2] = (ARLabel) view.findViewById(R.id.motor3_label);
        motorLabels[3] = (ARLabel) view.findViewById(R.id.motor4_label);

        motorErrorLabels[0] = (ARLabel) view.findViewById(R.id.motor1_error_label);
        motorErrorLabels[1] = (ARLabel) view.findViewById(R.id.motor2_error_label);
        motorErrorLabels[2] = (ARLabel) view.findViewById(R.id.motor3_error_label);
        motorErrorLabels[3] = (ARLabel) view.findViewById(R.id.motor4_error_label);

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


        // The picture depends on the connected product; a host that is not a MainARActivity, or
        // any other product, gets the second image.
        if((getActivity() instanceof MainARActivity) && (ARProductUtils.getCurrentConnectedProduct((MainARActivity) getActivity()) == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2) )
        {
            bebopImage.setImageResource(R.drawable.product_090c_model);
        }
        else
        {
            bebopImage.setImageResource(R.drawable.product_0901_model);
        }



        softwareLabel.setTextAndRefresh(getResources().getString(R.string.PI005003));
        flightCountLabel.setTextAndRefresh(getResources().getString(R.string.PI005007));
        lastFlightDurationLabel.setTextAndRefresh(getResources().getString(R.string.PI005008));
        totalFlightDurationLabel.setTextAndRefresh(getResources().getString(R.string.PI005009));
        lastMotorErrorLabel.setTextAndRefresh(getResources().getString(R.string.PI005010));

        // The last motor error keeps "-" while the drone reports an error value of 0, since that
        // branch skips non-positive values.
        softwareValueLabel.setTextAndRefresh("-");
        flightCountValueLabel.setTextAndRefresh("-");
        lastFlightDurationValueLabel.setTextAndRefresh("-");
        totalFlightDurationValueLabel.setTextAndRefresh("-");
        lastMotorErrorValueLabel.setTextAndRefresh("-");

        theme.getColorSetNormal().setBackgroundColor(Color.WHITE);

        // Fresh ARTheme instances, so changing these text colors cannot affect the shared piloting
        // settings theme.
        OKMotorLabelTheme = new ARTheme();
        OKMotorLabelTheme.getColorSetNormal().setTextColor(getResources().getColor(R.color.settings_motors_label_ok_color));

        KOMotorLabelTheme = new ARTheme();
        KOMotorLabelTheme.getColorSetNormal().setTextColor(getResources().getColor(R.color.settings_motors_label_ko_color));


        // Runs after every label has its text, over the whole inflated view tree.
        FontUtils.applyFont(getActivity(), view);

        // All motors start as OK. onCreateView runs on the UI thread, so runOnUiThread executes
        // these updates at once rather than queueing them.
        setMotorOK(0);
        setMotorOK(1);
        setMotorOK(2);
        setMotorOK(3);

        // The receiver must exist here because onResume registers it, and onResume always follows
        // onCreateView.
        initBroadcastReceivers();

        return view;
    }


    /**
     * Shows motor motorId as OK: a caption, the motor number (motorId + 1), and a second caption
     * in upper case, in the OK color, with the error text cleared. motorId must be 0 to 3; for
     * motorId 2 the label reads the caption, then 3. The error label's theme is not changed here.
     */
    private void setMotorOK(final int motorId)
    {
        if(getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked again inside the Runnable because it may run after the fragment
                    // detaches, when getResources would throw.
                    if(getActivity() != null)
                    {
                        motorErrorLabels[motorId].setTextAndRefresh("");
                        motorLabels[motorId].setTextAndRefresh(getResources().getString(R.string.PI005005) + " " + (motorId + 1) + " " + getResources().getString(R.string.PI100002).toUpperCase());
                        motorLabels[motorId].setARTheme(OKMotorLabelTheme);
                    }
                }
            });
        }
    }

    /**
     * Shows motor motorId as KO: a caption with the motor number (motorId + 1) and the KO caption,
     * plus the error text from getMotorError, both in the KO color.
     */
    private void setMotorKO(final int motorId, final ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ENUM error)
    {

        if(getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    motorLabels[motorId].setTextAndRefresh(getResources().getString(R.string.PI005005) + " " + (motorId + 1) + " " + getResources().getString(R.string.PI005006));
                    motorLabels[motorId].setARTheme(KOMotorLabelTheme);

                    // The error label takes the KO theme too; setMotorOK only clears its text
                    // afterwards.
                    motorErrorLabels[motorId].setTextAndRefresh(getMotorError(error));
                    motorErrorLabels[motorId].setARTheme(KOMotorLabelTheme);

                }
            });
        }
    }

    /**
     * Maps a motor error value to display text: most cases read a string resource, the assert case
     * uses a fixed English text, and any other value keeps the default text.
     */
    private String getMotorError(ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ENUM error)
    {
        String errorMessage = "Unknow error";

        switch (error)
        {
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERROREEPROM :
                errorMessage = getResources().getString(R.string.PI005012);
                break;
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERRORMOTORSTALLED :
                errorMessage = getResources().getString(R.string.PI005013);
                break;
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERRORPROPELLERSECURITY :
                errorMessage = getResources().getString(R.string.PI005014);
                break;
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERRORCOMMLOST :
                errorMessage = getResources().getString(R.string.PI005015);
                break;
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERRORRCEMERGENCYSTOP :
                errorMessage = getResources().getString(R.string.PI005016);
                break;
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERRORREALTIME :
                errorMessage = getResources().getString(R.string.PI005017);
                break;
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERRORMOTORSETTING :
                errorMessage = getResources().getString(R.string.PI005018);
                break;
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERRORTEMPERATURE :
                errorMessage = getResources().getString(R.string.PI005019);
                break;
            case ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ERRORBATTERYVOLTAGE :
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
        }

        return errorMessage;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Passing null makes every section reload from the controller's stored dictionary, so the
        // page shows current values before any broadcast arrives.
        onNotificationDictionaryChanged(null);
        registerReceivers();

    }

    @Override
    public void onPause()
    {
        // Unregistered before super.onPause so no broadcast reaches the page while it is paused;
        // registration and unregistration must stay paired across onResume and onPause.
        this.unregisterReceivers();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean settingsViewPagerShouldDisplayResetButton()
    {
        // The settings pager shows its reset button for this page.
        return true;
    }

    /**
     * One instance per view creation; registerReceivers and unregisterReceivers must use this same
     * instance for unregistering to match.
     */
    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    private void initBroadcastReceivers() {
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceivers() {
        // The application context gives the process-wide LocalBroadcastManager, the same one the
        // unregister call uses.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);
    }


    /**
     * Formats seconds as zero-padded hours:minutes:seconds. For 3725: h = 1, m = (3725 % 3600) /
     * 60 = 2, s = 5, giving "01:02:05". Hours above 99 just print more digits: 360000 gives
     * "100:00:00".
     */
    private String convertSecondToHHMMString(int secondtTime)
    {
        int h = secondtTime / 3600;
        int m = (secondtTime % 3600) / 60;
        int s = (secondtTime % 60);

        return (h > 9 ? "" : "0") + h + ":" + (m > 9 ? "" : "0") + m + ":" + (s > 9 ? "" : "0") + s ;
    }

    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary)
    {
        // Null once the fragment is detached; then nothing is updated.
        final Activity activity = getActivity();
        if (activity != null)
        {
            // The host activity is cast to MainARActivity to get its device controller; without a
            // controller no section is touched.
            ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) activity).getDeviceController();

            if (deviceController != null)
            {

                // A null dictionary means refresh everything; otherwise only sections whose key is
                // in the changed dictionary are read.
                if(((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerSettingsStateMotorErrorStateChangedNotification"))) == true)
                {
                    // Values come from the controller's full notification dictionary, not from the
                    // broadcast's dictionary, which is used only to pick sections.
                    Bundle notificationBundle = deviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerSettingsStateMotorErrorStateChangedNotification");

                    if(notificationBundle != null)
                    {
                        final int motorIds = notificationBundle.getByte("ARDrone3DeviceControllerSettingsStateMotorErrorStateChangedNotificationMotorIdsKey") & 0xFF ; // 0xFF is to convert the byte into a unsigned byte
                        // One error value is reported for the whole mask, so every flagged motor
                        // shows the same error text.
                        final ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ENUM error = ARCOMMANDS_ARDRONE3_SETTINGSSTATE_MOTORERRORSTATECHANGED_MOTORERROR_ENUM.getFromValue(notificationBundle.getInt("ARDrone3DeviceControllerSettingsStateMotorErrorStateChangedNotificationMotorErrorKey"));


                        // bit i of motorIds is set when motor i is in error
                        for(int i = 0 ; i < ARDRONE3_MOTOR_SETTINGS_NB_MOTORS ; i++)
                        {
                            // Example: motorIds 0x05 has bits 0 and 2 set, so motors 1 and 3 show
                            // KO while motors 2 and 4 are reset to OK.
                            if((((motorIds >> i) & 1) == 1))
                            {
                                Log.d(TAG, "Motor error id=" + i + " // error=" + error);
                                setMotorKO(i, error);
                            }
                            else
                            {
                                setMotorOK(i);
                            }
                        }
                    }
                }

                if(((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerSettingsStateMotorSoftwareVersionChangedNotification"))) == true)
                {

                    Bundle notificationBundle = deviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerSettingsStateMotorSoftwareVersionChangedNotification");

                    if(notificationBundle != null)
                    {
                        // The version string is shown as is; a missing key gives null from
                        // Bundle.getString.
                        final String softwareVersion = notificationBundle.getString("ARDrone3DeviceControllerSettingsStateMotorSoftwareVersionChangedNotificationVersionKey");

                        Log.d(TAG, "Motor software version = " + softwareVersion);
                        // Label changes go through runOnUiThread because Android views may only be
                        // touched on the UI thread.
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                softwareValueLabel.setTextAndRefresh(softwareVersion);
                            }
                        });
                    }
                }

                if(((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerSettingsStateMotorFlightsStatusChangedNotification"))) == true)
                {
                    Bundle notificationBundle = deviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerSettingsStateMotorFlightsStatusChangedNotification");

                    if(notificationBundle != null)
                    {

                        // Count and last duration are read as shorts and total duration as an int;
                        // the short last duration widens to int for convertSecondToHHMMString.
                        final short nbFligths = notificationBundle.getShort("ARDrone3DeviceControllerSettingsStateMotorFlightsStatusChangedNotificationNbFlightsKey");
                        final short lastFlights = notificationBundle.getShort("ARDrone3DeviceControllerSettingsStateMotorFlightsStatusChangedNotificationLastFlightDurationKey");
                        final int totalFlights = notificationBundle.getInt("ARDrone3DeviceControllerSettingsStateMotorFlightsStatusChangedNotificationTotalFlightDurationKey");

                        Log.d(TAG, "Flight infos  nbFligths = " + nbFligths + " lastFlights = " + lastFlights + " totalFlights=" + totalFlights);

                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {

                                // String concatenation turns the short count into its decimal
                                // text, for example 12 into "12".
                                flightCountValueLabel.setTextAndRefresh("" + nbFligths);
                                lastFlightDurationValueLabel.setTextAndRefresh(convertSecondToHHMMString(lastFlights));
                                totalFlightDurationValueLabel.setTextAndRefresh(convertSecondToHHMMString(totalFlights));

                            }
                        });
                    }

                }

                if(((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerSettingsStateMotorErrorLastErrorChangedNotification"))) == true)
                {
                    Bundle notificationBundle = deviceController.getNotificationDictionary().getBundle("ARDrone3DeviceControllerSettingsStateMotorErrorLastErrorChangedNotification");

                    if(notificationBundle != null)
                    {

                        // The error is read as an int and converted to the enum only when a label
                        // update is needed.
                        final int errorKey = notificationBundle.getInt("ARDrone3DeviceControllerSettingsStateMotorErrorLastErrorChangedNotificationMotorErrorKey");

                        Log.d(TAG, "Last motor error errorKey = " + errorKey);

                        // Zero or a negative value leaves the label unchanged, so "-" or the
                        // previously shown error stays.
                        if(errorKey >0 )
                        {
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Converts the stored int back to the enum inside the Runnable
                                    // and reuses the same mapping as the per-motor error labels.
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
