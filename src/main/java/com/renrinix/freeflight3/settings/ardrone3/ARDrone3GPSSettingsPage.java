/*
 * Shows and edits the drone's return-home GPS settings: the home type the user picks, the home
 * type the drone reports it is using, the auto-return delay, a navigate-home button, and
 * indicators for GPS fix, satellite count and magnetometer calibration. State arrives through a
 * local broadcast receiver that calls onNotificationDictionaryChanged. That method reads the
 * device controller's stored notification dictionary and passes each relevant sub-bundle to its
 * own handler. Handlers parse values on the calling thread and post view updates through
 * performUIChange, and each update checks isAdded before touching views. User actions go the other
 * way: the button, the home-type segments and the delay field's Done action send commands through
 * the ARDrone3DeviceController and disable their control, leaving a later state notification to
 * re-enable it.
 */
package com.renrinix.freeflight3.settings.ardrone3;

import android.app.Activity;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_GPSSETTINGSSTATE_HOMETYPECHANGED_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_GPSSETTINGS_HOMETYPE_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARColorSet;
import com.renrinix.arsdk.argraphics.AREditText;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FirmwareVersionChecker;
import com.renrinix.freeflight3.utils.FontUtils;

public class ARDrone3GPSSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate, ARSettingsPageInterface, View.OnClickListener, ARSegmentedControl.OnSegmentItemCheckedChangeListener
{
    private static final String TAG = ARDrone3GPSSettingsPage.class.getSimpleName();
    /**
     * Bounds for clamping the typed return delay. The upper bound fits in a Java short (maximum
     * 32767), which is the type the delay is sent as.
     */
    private static final int RETURN_DELAY_MIN = 0;
    private static final int RETURN_DELAY_MAX = 32766;
    /**
     * Delay used only when the field text cannot be parsed as an integer. It is not the same as
     * the placeholder text set in initUI.
     */
    private static final int RETURN_DELAY_DEFAULT = 60;
    /**
     * Minimum product software version at which the auto-return delay row is shown. It is compared
     * only on full refreshes in onNotificationDictionaryChanged.
     */
    private static final String RETURN_HOME_DELAY_MIN_PRODUCT_VERSION = "2.1.0";

    /**
     * User-editable control with two segments. Its checked index is sent as a home-type command
     * value, and it is set back from the drone's home-type setting.
     */
    private ARSegmentedControl homeTypeSegmentedControl;

    private ARLabel droneHomeTypeLabel;
    /**
     * Three-segment control that only displays the home type the drone reports as chosen. Segment
     * text colours mark which types are available, and nothing in this class enables it.
     */
    private ARSegmentedControl droneHomeTypeSegmentedControl;

    private ARButton navigateHomeButton;
    private ARLabel learningGpsLabel;
    private AREditText returnDelayEditText;

    private ARImageView gpsCheckImageView;
    private ARImageView calibrationCheckImageView;
    private ARLabel gpslabel;

    /**
     * Last navigate-home state value received from the drone. onNavigateHomeStateChanged writes
     * it; the UI runnable and onClick read it to decide whether a click starts or aborts
     * navigation.
     */
    private int navigateHomeStatus;
    /**
     * Drawable currently applied to the GPS check image. It is kept so that onGPSFixStateChanged
     * only posts a UI change when the fix state actually flips.
     */
    private int gpsCheckImage;

    private ARTheme normalTheme;
    private ARTheme navigateInProgressTheme;

    /**
     * Themes for the two check images, one for a passed check and one for a failed check. Both are
     * built in initUI.
     */
    private ARTheme normalCheckBoxTheme;
    private ARTheme errorCheckBoxTheme;

    /**
     * Created once in onCreateView and registered only between onResume and onPause.
     */
    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    private View returnDelayLayout;

    /**
     * Starts with the current icon, which is what initUI shows. A first fix report of either state
     * therefore differs from it and triggers an update.
     */
    public ARDrone3GPSSettingsPage()
    {
        gpsCheckImage = R.drawable.common_icn_current;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The views are built and the receiver object is created, but the controls start disabled.
        // They are enabled only when a navigate-home state of AVAILABLE or INPROGRESS arrives.
        View view = inflater.inflate(R.layout.ardrone3gpssettingspage, container, false);

        initUI(view);
        initBroadcastReceivers();
        changeUIEnableState(false);

        return view;
    }

    /**
     * Looks up every view, applies themes and listeners, and puts each indicator into its waiting
     * state. Both check images show the current icon in the failed theme, and the navigate-home
     * button is hidden with the learning-GPS label shown in its place.
     */
    private void initUI(View view)
    {
        view.setBackgroundColor(Color.TRANSPARENT);

        normalTheme = ApplicationTheme.getPilotingSettingsTheme();
        navigateInProgressTheme = ApplicationTheme.getPilotingSettingsReturnHomeActiveButtonTheme();

        navigateHomeButton = (ARButton) view.findViewById(R.id.bdgs_returnhome);
        navigateHomeButton.setOnClickListener(this);
        navigateHomeButton.setARTheme(normalTheme);
        navigateHomeButton.setEnabled(false);
        // Matches the hidden, disabled button, so a click before any notification takes the
        // UNAVAILABLE branch in onClick.
        navigateHomeStatus = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_UNAVAILABLE.getValue();

        homeTypeSegmentedControl = (ARSegmentedControl) view.findViewById(R.id.bdgs_hometype);
        homeTypeSegmentedControl.setSegments(getString(R.string.PI120004).toUpperCase(), getString(R.string.PI120005).toUpperCase());
        // Default selection until the drone reports its home-type setting.
        homeTypeSegmentedControl.checkSegment(0);
        homeTypeSegmentedControl.setARTheme(normalTheme);
        homeTypeSegmentedControl.setSegmentItemCheckedChangeListener(this);
        // Scale the text size by the display density
        float pixels = 13 * this.getResources().getDisplayMetrics().density;
        // For example, a screen density of 2.0 gives 13 * 2.0 = 26.
        homeTypeSegmentedControl.setTextSize(pixels);

        droneHomeTypeLabel = (ARLabel) view.findViewById(R.id.bdgs_dronehometypelabel);
        droneHomeTypeLabel.setARTheme(normalTheme);

        droneHomeTypeSegmentedControl = (ARSegmentedControl) view.findViewById(R.id.bdgs_dronehometype);
        // Segment order matters: homeTypeAvailabilityChanged and onHomeTypeChosenChanged address
        // segments by the enum's integer value.
        droneHomeTypeSegmentedControl.setSegments(getString(R.string.PI120004).toUpperCase(), getString(R.string.PI120005).toUpperCase(), getString(R.string.PI120007).toUpperCase());
        droneHomeTypeSegmentedControl.setARTheme(normalTheme);
        droneHomeTypeSegmentedControl.setEnabled(false);
        pixels = 13 * this.getResources().getDisplayMetrics().density;
        droneHomeTypeSegmentedControl.setTextSize(pixels);

        returnDelayLayout = view.findViewById(R.id.bdgs_returndelaylayout);

        ARLabel returnDelayLabel = (ARLabel) view.findViewById(R.id.bdgs_returndelaylabel);
        returnDelayLabel.setARTheme(normalTheme);

        returnDelayEditText = (AREditText) view.findViewById(R.id.bdgs_returndelayedittext);
        // Placeholder until onHomeTypeDelayChanged writes the value reported by the drone.
        returnDelayEditText.setText("30");
        returnDelayEditText.setARTheme(normalTheme);

        // The delay is sent only on the keyboard's Done action; see OnReturnHomeDelayEdition.
        returnDelayEditText.setOnEditorActionListener(new OnReturnHomeDelayEdition());

        learningGpsLabel = (ARLabel) view.findViewById(R.id.bdgs_learninggps);
        learningGpsLabel.setVisibility(View.VISIBLE);
        learningGpsLabel.setARTheme(normalTheme);

        navigateHomeButton.setVisibility(View.INVISIBLE);
        navigateHomeButton.setARTheme(normalTheme);

        normalCheckBoxTheme = new ARTheme();
        // Both themes share the same first and third colours. Only the second colour differs, so
        // the check images change tint between pass and fail.
        normalCheckBoxTheme.setColorSetNormal(new ARColorSet(Color.WHITE, Color.rgb(0, 180, 255), Color.TRANSPARENT));

        errorCheckBoxTheme = new ARTheme();
        errorCheckBoxTheme.setColorSetNormal(new ARColorSet(Color.WHITE, Color.rgb(248, 1, 53), Color.TRANSPARENT));

        gpslabel = (ARLabel) view.findViewById(R.id.bdgs_gpslabel);

        gpsCheckImageView = (ARImageView) view.findViewById(R.id.bdgs_gpscheck);
        gpsCheckImageView.setARTheme(errorCheckBoxTheme);
        gpsCheckImageView.setInverted(true);
        gpsCheckImageView.setImageResource(R.drawable.common_icn_current);
        gpsCheckImage = R.drawable.common_icn_current;

        calibrationCheckImageView = (ARImageView) view.findViewById(R.id.bdgs_calibrationcheck);
        calibrationCheckImageView.setARTheme(errorCheckBoxTheme);
        calibrationCheckImageView.setInverted(true);
        calibrationCheckImageView.setImageResource(R.drawable.common_icn_current);

        // Applied last so that it reaches every view inflated above.
        FontUtils.applyFont(this.getActivity(), view);
    }

    /**
     * Toggles the user-driven controls together. droneHomeTypeSegmentedControl and the delay field
     * are handled separately.
     */
    private void changeUIEnableState(boolean enabled)
    {
        navigateHomeButton.setEnabled(enabled);
        homeTypeSegmentedControl.setEnabled(enabled);
        droneHomeTypeLabel.setEnabled(enabled);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registering before the forced refresh means a change broadcast while the refresh runs is
        // still received. The null argument makes every handler run from the stored dictionary.
        registerReceivers();

        //Launch onDictionaryChange to init UI
        onNotificationDictionaryChanged(null);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops updates while the page is hidden. onResume re-registers and refreshes everything,
        // so state that changed in the meantime is still shown.
        unregisterReceivers();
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

    private void initBroadcastReceivers()
    {
        this.notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }

    private void registerReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        // Only broadcasts with this action reach the receiver, which forwards them to
        // onNotificationDictionaryChanged.
        lbm.registerReceiver(this.notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }

    private void unregisterReceivers()
    {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.unregisterReceiver(this.notificationDictionaryReceiver);
    }

    /**
     * A null dictionary means a full refresh: the product version is checked and every handler
     * runs. A non-null dictionary only serves as the set of changed keys, and values are always
     * read from the device controller's stored dictionary, not from the argument. A handler
     * receives null when its entry is absent and then does nothing. The casts assume the host
     * activity is a MainARActivity holding an ARDrone3DeviceController.
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary)
    {
        Activity activity = this.getActivity();
        if (activity != null)
        {
            ARDrone3DeviceController deviceController = (ARDrone3DeviceController) ((MainARActivity) activity).getDeviceController();
            if (deviceController != null)
            {
                ARBundle incomingBundle = deviceController.getNotificationDictionary();

                //Show / hide the "Auto return delay" preference if the product version is >= or < 2.1.0
                if (dictionary == null)
                {
                    // If no product version is stored yet, the delay row keeps whatever visibility
                    // it already has.
                    Bundle productVersion = incomingBundle.getBundle("DeviceControllerSettingsStateProductVersionChangedNotification");
                    if (productVersion != null)
                    {
                        String productSoftwareVersion = productVersion.getString("DeviceControllerSettingsStateProductVersionChangedNotificationSoftwareKey");
                        if (FirmwareVersionChecker.isMinimumRequiredVersion(productSoftwareVersion, RETURN_HOME_DELAY_MIN_PRODUCT_VERSION))
                        {
                            this.updateReturnDelayLayout(View.VISIBLE);
                        }
                        else
                        {
                            this.updateReturnDelayLayout(View.GONE);
                        }
                    }
                }

                // Each block below runs independently, so one notification key affects only its
                // own view.
                if ((dictionary == null) || dictionary.containsKey("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotification"))
                {
                    this.onNavigateHomeStateChanged(incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotification"));
                }

                if ((dictionary == null) || dictionary.containsKey("ARDrone3DeviceControllerGPSSettingsStateHomeTypeChangedNotification"))
                {
                    this.onHomeTypeChanged(incomingBundle.getBundle("ARDrone3DeviceControllerGPSSettingsStateHomeTypeChangedNotification"));
                }

                if ((dictionary == null) || dictionary.containsKey("ARDrone3DeviceControllerGPSStateHomeTypeChosenChangedNotification"))
                {
                    this.onHomeTypeChosenChanged(incomingBundle.getBundle("ARDrone3DeviceControllerGPSStateHomeTypeChosenChangedNotification"));
                }

                if ((dictionary == null) || dictionary.containsKey("ARDrone3DeviceControllerGPSStateHomeTypeAvailabilityChangedNotification"))
                {
                    this.onHomeTypeAvailabilityChanged(incomingBundle.getBundle("ARDrone3DeviceControllerGPSStateHomeTypeAvailabilityChangedNotification"));
                }

                if ((dictionary == null) || dictionary.containsKey("ARDrone3DeviceControllerGPSSettingsStateReturnHomeDelayChangedNotification"))
                {
                    this.onHomeTypeDelayChanged(incomingBundle.getBundle("ARDrone3DeviceControllerGPSSettingsStateReturnHomeDelayChangedNotification"));
                }

                if ((dictionary == null) || dictionary.containsKey("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotification"))
                {
                    this.onCalibrationRequired(incomingBundle.getBundle("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotification"));
                }

                if ((dictionary == null) || dictionary.containsKey("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotification"))
                {
                    this.onGPSFixStateChanged(incomingBundle.getBundle("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotification"));
                }

                if ((dictionary == null) || dictionary.containsKey("ARDrone3DeviceControllerGPSStateNumberOfSatelliteChangedNotification"))
                {
                    this.onNumberOfSatelliteChanged(incomingBundle.getBundle("ARDrone3DeviceControllerGPSStateNumberOfSatelliteChangedNotification"));
                }
            }
        }
    }

    /**
     * Posts the visibility change to the UI thread, because it is called from the notification
     * path.
     */
    private void updateReturnDelayLayout(final int visibility)
    {
        performUIChange(new Runnable()
        {
            @Override
            public void run()
            {
                if (isAdded())
                {
                    returnDelayLayout.setVisibility(visibility);
                }
            }
        });
    }

    /**
     * The status is stored before posting, so onClick sees the new value even before the runnable
     * runs. The runnable reads the field when it runs, so if several updates queue up it applies
     * the latest one. AVAILABLE shows the button in the normal theme and INPROGRESS in the
     * in-progress theme, and both enable the controls. UNAVAILABLE hides the button behind the
     * learning-GPS label and disables the controls. Other values change nothing.
     */
    private void onNavigateHomeStateChanged(Bundle notificationBundle)
    {
        if (notificationBundle != null)
        {
            this.navigateHomeStatus = notificationBundle.getInt("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotificationStateKey");
            Log.d(TAG, "onNavigateHomeStateChanged " + this.navigateHomeStatus);

            performUIChange(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isAdded())
                    {
                        switch (ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM.getFromValue(navigateHomeStatus))
                        {
                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_AVAILABLE:
                                changeUIEnableState(true);
                                changeReturnHomeButtonState(normalTheme, true);
                                break;

                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_INPROGRESS:
                                changeUIEnableState(true);
                                changeReturnHomeButtonState(navigateInProgressTheme, true);
                                break;

                            case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_UNAVAILABLE:
                                changeUIEnableState(false);
                                changeReturnHomeButtonState(normalTheme, false);
                                break;

                            default:
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Mirrors the drone's home-type setting into the user control and re-enables it after
     * onSegmentItemCheckedChanged disabled it. Only TAKEOFF and PILOT are applied, and their enum
     * values are used directly as indexes into the two segments.
     */
    private void onHomeTypeChanged(Bundle homeTypeBundle)
    {
        if (homeTypeBundle != null)
        {
            int homeTypeValue = homeTypeBundle.getInt("ARDrone3DeviceControllerGPSSettingsStateHomeTypeChangedNotificationTypeKey");
            final ARCOMMANDS_ARDRONE3_GPSSETTINGSSTATE_HOMETYPECHANGED_TYPE_ENUM returnHomeType = ARCOMMANDS_ARDRONE3_GPSSETTINGSSTATE_HOMETYPECHANGED_TYPE_ENUM.getFromValue(homeTypeValue);
            Log.d(TAG, "onHomeTypeChanged " + returnHomeType);

            // Update home type segmentedControl only if home type equals Takeoff or Pilot
            if (returnHomeType.equals(ARCOMMANDS_ARDRONE3_GPSSETTINGSSTATE_HOMETYPECHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_GPSSETTINGSSTATE_HOMETYPECHANGED_TYPE_TAKEOFF) || returnHomeType.equals(ARCOMMANDS_ARDRONE3_GPSSETTINGSSTATE_HOMETYPECHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_GPSSETTINGSSTATE_HOMETYPECHANGED_TYPE_PILOT))
            {
                performUIChange(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (isAdded())
                        {
                            homeTypeSegmentedControl.setEnabled(true);
                            homeTypeSegmentedControl.checkSegment(returnHomeType.getValue());
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows which home type the drone is actually using, and a missing key reads as 0. Only
     * TAKEOFF, PILOT and FIRST_FIX are shown; each is checked at the segment whose index equals
     * its enum value.
     */
    private void onHomeTypeChosenChanged(Bundle homeTypeChosenBundle)
    {
        if (homeTypeChosenBundle != null)
        {
            int homeTypeChosenValue = homeTypeChosenBundle.getInt("ARDrone3DeviceControllerGPSStateHomeTypeChosenChangedNotificationTypeKey", 0);
            final ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_ENUM homeTypeChosen = ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_ENUM.getFromValue(homeTypeChosenValue);
            Log.d(TAG, "onHomeTypeChosenChanged " + homeTypeChosen);

            if (homeTypeChosen.equals(ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_TAKEOFF) || homeTypeChosen.equals(ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_PILOT) || homeTypeChosen.equals(ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_FIRST_FIX))
            {
                performUIChange(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (isAdded())
                        {
                            droneHomeTypeSegmentedControl.checkSegment(homeTypeChosen.getValue());
                        }
                    }
                });
            }
        }
    }

    /**
     * Refreshes the availability colour of the three display segments, with one call per home
     * type.
     */
    private void onHomeTypeAvailabilityChanged(Bundle homeTypeAvailabilityBundle)
    {
        if (homeTypeAvailabilityBundle != null)
        {
            homeTypeAvailabilityChanged(homeTypeAvailabilityBundle, ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_PILOT);
            homeTypeAvailabilityChanged(homeTypeAvailabilityBundle, ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_TAKEOFF);
            homeTypeAvailabilityChanged(homeTypeAvailabilityBundle, ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_FIRST_FIX);
        }
    }

    /**
     * The availability bundle holds one nested bundle per home type, keyed by the enum constant's
     * toString(). A segment turns green only when its nested bundle exists and its available byte
     * equals 1. A missing key, a missing bundle or any other byte leaves it white. Unlike the
     * other handlers, this runs on the calling thread rather than through performUIChange.
     */
    private void homeTypeAvailabilityChanged(@NonNull Bundle homeTypeAvailabilityBundle, ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_ENUM type)
    {
        int segmentColor = Color.WHITE;
        if (homeTypeAvailabilityBundle.containsKey(type.toString()))
        {
            Bundle homeTypeAvailable = homeTypeAvailabilityBundle.getBundle(type.toString());
            if (homeTypeAvailable != null)
            {
                boolean available = homeTypeAvailable.getByte("ARDrone3DeviceControllerGPSStateHomeTypeAvailabilityChangedNotificationAvailableKey") == 1;
                segmentColor = (available) ? getResources().getColor(R.color.ar_green) : Color.WHITE;
            }
        }
        droneHomeTypeSegmentedControl.setSegmentTextColor(type.getValue(), segmentColor);
    }

    /**
     * Re-enables the delay field, which OnReturnHomeDelayEdition disabled while its command was
     * pending, and shows the drone's value; for example, a delay of 60 displays as 60.
     */
    private void onHomeTypeDelayChanged(Bundle returnHomeDelayBundle)
    {
        if (returnHomeDelayBundle != null)
        {
            // Read as a short, the same type the delay is sent as.
            final short returnHomeDelay = returnHomeDelayBundle.getShort("ARDrone3DeviceControllerGPSSettingsStateReturnHomeDelayChangedNotificationDelayKey");
            Log.d(TAG, "onHomeTypeDelayChanged " + returnHomeDelay);
            // Update return home delay edit text
            performUIChange(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isAdded())
                    {
                        returnDelayEditText.setEnabled(true);
                        returnDelayEditText.setText("" + returnHomeDelay);
                    }
                }
            });
        }
    }

    /**
     * Any non-zero byte means calibration is required and shows the error icon in the failed
     * theme. Zero shows the done icon in the passed theme.
     */
    private void onCalibrationRequired(Bundle calibrationRequiredBundle)
    {
        if (calibrationRequiredBundle != null)
        {
            Log.d(TAG, "onCalibrationRequired");
            boolean calibrationRequired = (calibrationRequiredBundle.getByte("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotificationRequiredKey") != 0);

            if (calibrationRequired)
            {
                performUIChange(new ChangeImageViewResource(calibrationCheckImageView, errorCheckBoxTheme, R.drawable.common_icn_error));
            }
            else
            {
                performUIChange(new ChangeImageViewResource(calibrationCheckImageView, normalCheckBoxTheme, R.drawable.common_icn_done));
            }
        }
    }

    /**
     * The label text is followed by the satellite count in brackets; for example, 7 satellites
     * appends " (7)".
     */
    private void onNumberOfSatelliteChanged(Bundle numberOfSatelliteChangedBundle)
    {
        if (numberOfSatelliteChangedBundle != null)
        {
            // getByte returns a signed byte, which is widened to int here.
            final int numberOfSatellite = numberOfSatelliteChangedBundle.getByte("ARDrone3DeviceControllerGPSStateNumberOfSatelliteChangedNotificationNumberOfSatelliteKey");
            Log.d(TAG, "onNumberOfSatelliteChanged " + numberOfSatellite);

            performUIChange(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isAdded())
                    {
                        gpslabel.setText(getString(R.string.PI005004) + " (" + numberOfSatellite + ")");
                    }
                }
            });
        }
    }

    /**
     * Only a byte of exactly 1 counts as fixed, and a missing key defaults to 0, which means not
     * fixed. Example: starting from the current icon, a fixed report switches to the done icon and
     * posts an update. A second fixed report matches gpsCheckImage and posts nothing.
     */
    private void onGPSFixStateChanged(Bundle gpsFixedBundle)
    {
        if (gpsFixedBundle != null)
        {
            boolean gpsFixed = (gpsFixedBundle.getByte("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotificationFixedKey", (byte) 0) == 1);
            Log.d(TAG, "onGPSFixStateChanged " + gpsFixed);

            final int newGpsCheckImage = gpsFixed ? R.drawable.common_icn_done : R.drawable.common_icn_error;
            final ARTheme theme = gpsFixed ? normalCheckBoxTheme : errorCheckBoxTheme;
            if (this.gpsCheckImage != newGpsCheckImage)
            {
                this.gpsCheckImage = newGpsCheckImage;
                performUIChange(new ChangeImageViewResource(gpsCheckImageView, theme, this.gpsCheckImage));
            }
        }
    }

    /**
     * Drops the change when the fragment has no activity. Otherwise runOnUiThread runs it at once
     * if already on the UI thread, or posts it. Runnables still check isAdded, because the
     * fragment may detach before they run.
     */
    private void performUIChange(Runnable runnable)
    {
        Activity activity = this.getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * The button and the learning-GPS label share one slot, and exactly one of them is visible.
     */
    private void changeReturnHomeButtonState(ARTheme theme, boolean isVisible)
    {
        navigateHomeButton.setARTheme(theme);
        navigateHomeButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        learningGpsLabel.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Acts on the last stored navigate-home status: AVAILABLE starts return home, INPROGRESS
     * aborts it, and UNAVAILABLE only logs. In each of these cases the controls are disabled,
     * which blocks repeated clicks until the next AVAILABLE or INPROGRESS notification enables
     * them again.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == navigateHomeButton.getId())
        {
            ARDrone3DeviceController deviceController = this.getARDrone3DeviceController();
            if (deviceController != null)
            {
                switch (ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM.getFromValue(navigateHomeStatus))
                {
                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_AVAILABLE:
                        Log.i(TAG, "Start navigate home requested by user");
                        deviceController.userRequestedReturnHome(true);
                        this.changeUIEnableState(false);
                        break;

                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_INPROGRESS:
                        Log.i(TAG, "Abort navigate home requested by user");
                        deviceController.userRequestedReturnHome(false);
                        this.changeUIEnableState(false);
                        break;

                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_UNAVAILABLE:
                        Log.e(TAG, "Abort : Navigate home return UNAVAILABLE state");
                        this.changeUIEnableState(false);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only the user control sends commands. The checked index is passed as the home-type enum
     * value, so segment 0 sends value 0 and segment 1 sends value 1. The control then stays
     * disabled until onHomeTypeChanged reports TAKEOFF or PILOT. Without a matching device
     * controller, nothing is sent and the control stays enabled.
     */
    @Override
    public void onSegmentItemCheckedChanged(ARSegmentedControl segmentedControl, int checkedSegmentIndex)
    {
        if (segmentedControl == homeTypeSegmentedControl)
        {
            ARDrone3DeviceController deviceController = this.getARDrone3DeviceController();
            if (deviceController != null)
            {
                homeTypeSegmentedControl.setEnabled(false);
                deviceController.gpsSettingsSendHomeType(ARCOMMANDS_ARDRONE3_GPSSETTINGS_HOMETYPE_TYPE_ENUM.getFromValue(checkedSegmentIndex));
            }
        }
    }

    /**
     * Returns null when there is no activity, or when the controller is absent or of another type,
     * so callers skip sending commands.
     */
    private ARDrone3DeviceController getARDrone3DeviceController()
    {
        MainARActivity activity = (MainARActivity)this.getARActivity();
        if (activity != null)
        {
            DeviceController deviceController = activity.getDeviceController();
            // The instanceof check also rejects a null controller.
            if (deviceController instanceof ARDrone3DeviceController)
            {
                return (ARDrone3DeviceController) activity.getDeviceController();
            }
        }
        return null;
    }

    /**
     * Parses, clamps and sends the typed delay when the user presses Done; other editor actions
     * are ignored.
     */
    private class OnReturnHomeDelayEdition implements TextView.OnEditorActionListener
    {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent)
        {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                // Unparsable text, such as an empty field or a number beyond the int range, leaves
                // this fallback of 60 in place.
                int returnHomeDelay = RETURN_DELAY_DEFAULT;
                try
                {
                    returnHomeDelay = Integer.parseInt(v.getText().toString());
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
                // Clamps to the range 0..32766, so -5 becomes 0 and 40000 becomes 32766, and the
                // cast to short below never wraps.
                returnHomeDelay = Math.min(Math.max(returnHomeDelay, RETURN_DELAY_MIN), RETURN_DELAY_MAX);
                ARDrone3DeviceController deviceController = getARDrone3DeviceController();

                if (deviceController != null)
                {
                    // The field stays disabled until onHomeTypeDelayChanged reports the drone's
                    // value.
                    returnDelayEditText.setEnabled(false);
                    deviceController.gpsSettingsSendReturnHomeDelay((short) returnHomeDelay);
                }
            }
            // Returning false leaves the event unconsumed, so the editor's default Done handling
            // still runs.
            return false;
        }
    }

    /**
     * Carries an image view, a theme and a drawable to the UI thread, giving the calibration and
     * GPS handlers one shared update path. It applies nothing if the fragment has been detached by
     * the time it runs.
     */
    private class ChangeImageViewResource implements Runnable
    {
        private ARImageView imageView;
        private ARTheme theme;
        private int resource;

        public ChangeImageViewResource(ARImageView imageView, ARTheme theme, int resource)
        {
            this.imageView = imageView;
            this.theme = theme;
            this.resource = resource;
        }

        @Override
        public void run()
        {
            if (isAdded())
            {
                // The image is set before the theme; both come from the values captured at
                // construction.
                imageView.setImageResource(this.resource);
                imageView.setARTheme(this.theme);
            }
        }
    }
}
