/*
 * A settings page for a fixed-wing drone's GPS and return-home options. It mirrors drone state
 * into its controls and sends the user's choices back as commands. A local broadcast, or onResume
 * passing null, makes onNotificationDictionaryChanged read the device controller's notification
 * dictionary and hand each relevant nested bundle to a handler. Handlers post view updates to the
 * UI thread through performUIChange, and each posted update is skipped once the fragment is no
 * longer added. User actions on the return-home button, home-type segments and delay field go out
 * through FixedWingDeviceController and disable their control until the drone's answering
 * notification re-enables it. initUI must run before any handler, because the handlers dereference
 * the view fields it assigns.
 */
package com.renrinix.freeflight3.settings.fixedwing;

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
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FontUtils;

/**
 * Serves as its own listener for three things: controller notifications, taps on the return-home
 * button and changes to the home-type segments.
 */
public class FixedWingGPSSettingsPage extends ARFragment implements NotificationDictionaryReceiverDelegate, ARSettingsPageInterface, View.OnClickListener, ARSegmentedControl.OnSegmentItemCheckedChangeListener
    {
    private static final String RETURN_HOME_DELAY_MIN_PRODUCT_VERSION = "2.1.0";

    private static final String TAG = FixedWingGPSSettingsPage.class.getSimpleName();

    /**
     * Delay bounds used by OnReturnHomeDelayEdition: unparsable input becomes 60 and parsed input
     * is clamped to 0..32766, so the later cast to short cannot wrap.
     */
    private static final int RETURN_DELAY_DEFAULT = 60;
    private static final int RETURN_DELAY_MAX = 32766;
    private static final int RETURN_DELAY_MIN = 0;

    /**
     * Raw value of the navigate-home state enum. It is written when notifications arrive and read
     * on the UI thread by onClick and the posted switch, so a tap acts on the latest reported
     * state.
     */
    private int navigateHomeStatus;

    private ARButton navigateHomeButton;
    private ARSegmentedControl homeTypeSegmentedControl;

    private ARSegmentedControl droneHomeTypeSegmentedControl;
    private ARLabel droneHomeTypeLabel;
    private AREditText returnDelayEditText;
    private View returnDelayLayout;
    private ARLabel learningGpsLabel;
    private ARTheme normalTheme;
    private ARTheme navigateInProgressTheme;
    private ARLabel gpslabel;
    private ARImageView gpsCheckImageView;
    private ARImageView calibrationCheckImageView;
    private ARTheme normalCheckBoxTheme;
    private ARTheme errorCheckBoxTheme;

    /**
     * Last drawable posted for the GPS check icon, so onGPSFixStateChanged skips posting when the
     * fix state has not changed.
     */
    private int gpsCheckImage = R.drawable.common_icn_current;

    /**
     * Created once per view in onCreateView; registered in onResume and unregistered in onPause,
     * so no updates arrive while paused.
     */
    private NotificationDictionaryReceiver notificationDictionaryReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        View view = inflater.inflate(R.layout.fixedwinggpssettingspage, container, false);

        // initUI must come first: both changeUIEnableState and the notification handlers
        // dereference the views it looks up.
        initUI(view);
        initBroadcastReceivers();
        // Controls start disabled and are enabled only when a navigate-home notification reports
        // AVAILABLE or INPROGRESS.
        changeUIEnableState(false);

        return view;
        }

    private void initUI(View view)
        {
        view.setBackgroundColor(Color.TRANSPARENT);

        normalTheme = ApplicationTheme.getPilotingSettingsTheme();
        navigateInProgressTheme = ApplicationTheme.getPilotingSettingsReturnHomeActiveButtonTheme();

        navigateHomeButton = (ARButton) view.findViewById(R.id.bdgs_returnhome);
        navigateHomeButton.setOnClickListener(this);
        navigateHomeButton.setARTheme(normalTheme);
        navigateHomeButton.setEnabled(false);
        // Starting as UNAVAILABLE means a tap before any notification only logs and disables, and
        // sends no command.
        navigateHomeStatus = ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM.ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_UNAVAILABLE.getValue();

        homeTypeSegmentedControl = (ARSegmentedControl) view.findViewById(R.id.bdgs_hometype);
        // Segment index equals the home-type enum value: onHomeTypeChanged checks segment
        // returnHomeType.getValue() and onSegmentItemCheckedChanged converts the index back with
        // getFromValue.
        homeTypeSegmentedControl.setSegments(getString(R.string.PI120004).toUpperCase(), getString(R.string.PI120005).toUpperCase());
        // Checked before the listener is attached on the next lines, so this initial selection
        // cannot reach onSegmentItemCheckedChanged and send a command.
        homeTypeSegmentedControl.checkSegment(0);
        homeTypeSegmentedControl.setARTheme(normalTheme);
        homeTypeSegmentedControl.setSegmentItemCheckedChangeListener(this);
        // Size is scaled by screen density, for example 13 × 2.0 = 26 on a density-2 screen.
        homeTypeSegmentedControl.setTextSize(13 * getResources().getDisplayMetrics().density);

        droneHomeTypeLabel = (ARLabel) view.findViewById(R.id.bdgs_dronehometypelabel);
        droneHomeTypeLabel.setARTheme(normalTheme);

        droneHomeTypeSegmentedControl = (ARSegmentedControl) view.findViewById(R.id.bdgs_dronehometype);
        // Display-only control with three segments indexed by the chosen-home-type enum values,
        // which homeTypeAvailabilityChanged also uses to colour each segment.
        droneHomeTypeSegmentedControl.setSegments(getString(R.string.PI120004).toUpperCase(), getString(R.string.PI120005).toUpperCase(), getString(R.string.PI120007).toUpperCase());
        droneHomeTypeSegmentedControl.setARTheme(normalTheme);
        // No listener is attached, so this control only reflects what the drone reports.
        droneHomeTypeSegmentedControl.setEnabled(false);
        droneHomeTypeSegmentedControl.setTextSize(13 * getResources().getDisplayMetrics().density);

        returnDelayLayout = view.findViewById(R.id.bdgs_returndelaylayout);
        updateReturnDelayLayout(View.VISIBLE);

        ARLabel returnDelayLabel = (ARLabel) view.findViewById(R.id.bdgs_returndelaylabel);
        returnDelayLabel.setARTheme(normalTheme);
        returnDelayEditText = (AREditText) view.findViewById(R.id.bdgs_returndelayedittext);
        // Placeholder shown until onHomeTypeDelayChanged writes the drone's value; it is unrelated
        // to RETURN_DELAY_DEFAULT, which is used only when parsing fails.
        returnDelayEditText.setText("30");
        returnDelayEditText.setARTheme(normalTheme);
        returnDelayEditText.setOnEditorActionListener(new OnReturnHomeDelayEdition());

        learningGpsLabel = (ARLabel) view.findViewById(R.id.bdgs_learninggps);
        learningGpsLabel.setVisibility(View.VISIBLE);
        learningGpsLabel.setARTheme(normalTheme);

        // The button stays hidden and the GPS-learning label visible until a navigate-home
        // notification flips them in changeReturnHomeButtonState.
        navigateHomeButton.setVisibility(View.INVISIBLE);
        navigateHomeButton.setARTheme(normalTheme);

        // Blue theme for a passed check; the red theme below marks a failed one.
        normalCheckBoxTheme = new ARTheme();
        normalCheckBoxTheme.setColorSetNormal(new ARColorSet(Color.WHITE, Color.rgb(0, 180, 255), Color.TRANSPARENT));

        errorCheckBoxTheme = new ARTheme();
        errorCheckBoxTheme.setColorSetNormal(new ARColorSet(Color.WHITE, Color.rgb(248, 1, 53), Color.TRANSPARENT));

        gpslabel = (ARLabel) view.findViewById(R.id.bdgs_gpslabel);

        gpsCheckImageView = (ARImageView) view.findViewById(R.id.bdgs_gpscheck);
        // Both check icons start in the error colours with the neutral icon. gpsCheckImage is set
        // to match, so the first fix notification, whether done or error, always differs and is
        // applied.
        gpsCheckImageView.setARTheme(errorCheckBoxTheme);
        gpsCheckImageView.setInverted(true);
        gpsCheckImageView.setImageResource(R.drawable.common_icn_current);
        gpsCheckImage = R.drawable.common_icn_current;

        calibrationCheckImageView = (ARImageView) view.findViewById(R.id.bdgs_calibrationcheck);
        calibrationCheckImageView.setARTheme(errorCheckBoxTheme);
        calibrationCheckImageView.setInverted(true);
        calibrationCheckImageView.setImageResource(R.drawable.common_icn_current);

        FontUtils.applyFont(getActivity(), view);
        }

    /**
     * Covers only the button, the home-type selector and the drone-home label. The delay field and
     * drone home-type control keep their own state.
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
        registerReceivers();
        // A null dictionary makes every key test in onNotificationDictionaryChanged pass, so state
        // that changed while the page was paused is pulled in at once.
        onNotificationDictionaryChanged(null);
        }

    @Override
    public void onPause()
        {
        super.onPause();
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
        // The receiver calls back into onNotificationDictionaryChanged with the bundle of changed
        // keys.
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
        }

    private void registerReceivers()
        {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        // Registration and unregistration both use the application context's
        // LocalBroadcastManager, so they act on the same instance. The action string must match
        // what the controller broadcasts.
        lbm.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
        }

    private void unregisterReceivers()
        {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        lbm.unregisterReceiver(notificationDictionaryReceiver);
        }

    /**
     * The passed bundle is used only to decide which keys changed; each handler receives the
     * matching sub-bundle from the controller's full dictionary. A handler may get null when that
     * key has never been set, and every handler returns without doing anything on null.
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary)
        {
        Activity activity = getActivity();
        if (activity != null)
            {
            // Any activity reaching here must be a MainARActivity whose controller is a
            // FixedWingDeviceController, or the casts throw.
            FixedWingDeviceController deviceController = (FixedWingDeviceController) ((MainARActivity) activity).getDeviceController();
            if (deviceController != null)
                {
                ARBundle incomingBundle = deviceController.getNotificationDictionary();
                if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotification")))
                    {
                    onNavigateHomeStateChanged(incomingBundle.getBundle("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotification"));
                    }
                if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerGPSSettingsStateHomeTypeChangedNotification")))
                    {
                    onHomeTypeChanged(incomingBundle.getBundle("ARDrone3DeviceControllerGPSSettingsStateHomeTypeChangedNotification"));
                    }
                if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerGPSStateHomeTypeChosenChangedNotification")))
                    {
                    onHomeTypeChosenChanged(incomingBundle.getBundle("ARDrone3DeviceControllerGPSStateHomeTypeChosenChangedNotification"));
                    }
                if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerGPSStateHomeTypeAvailabilityChangedNotification")))
                    {
                    onHomeTypeAvailabilityChanged(incomingBundle.getBundle("ARDrone3DeviceControllerGPSStateHomeTypeAvailabilityChangedNotification"));
                    }
                if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerGPSSettingsStateReturnHomeDelayChangedNotification")))
                    {
                    onHomeTypeDelayChanged(incomingBundle.getBundle("ARDrone3DeviceControllerGPSSettingsStateReturnHomeDelayChangedNotification"));
                    }
                if ((dictionary == null) || (dictionary.containsKey("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotification")))
                    {
                    onCalibrationRequired(incomingBundle.getBundle("DeviceControllerCalibrationStateMagnetoCalibrationRequiredStateNotification"));
                    }
                if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotification")))
                    {
                    onGPSFixStateChanged(incomingBundle.getBundle("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotification"));
                    }
                if ((dictionary == null) || (dictionary.containsKey("ARDrone3DeviceControllerGPSStateNumberOfSatelliteChangedNotification")))
                    {
                    onNumberOfSatelliteChanged(incomingBundle.getBundle("ARDrone3DeviceControllerGPSStateNumberOfSatelliteChangedNotification"));
                    }
                }
            }
        }

    private void updateReturnDelayLayout(final int visibility)
        {
        // The change is posted rather than applied directly so it runs on the UI thread whatever
        // thread calls it.
        performUIChange(new Runnable()
        {
        @Override
        public void run()
            {
            if (FixedWingGPSSettingsPage.this.isAdded())
                {
                returnDelayLayout.setVisibility(visibility);
                }
            }
        });
        }

    /**
     * Stores the new state immediately on the calling thread. The posted switch reads the field
     * when it runs rather than a captured copy, so a newer notification arriving in between takes
     * effect.
     */
    private void onNavigateHomeStateChanged(Bundle notificationBundle)
        {
        if (notificationBundle != null)
            {
            navigateHomeStatus = notificationBundle.getInt("ARDrone3DeviceControllerPilotingStateNavigateHomeStateChangedNotificationStateKey");

            Log.d(TAG, "onNavigateHomeStateChanged " + navigateHomeStatus);

            performUIChange(new Runnable()
            {
            @Override
            public void run()
                {
                if (FixedWingGPSSettingsPage.this.isAdded())
                    {
                    // AVAILABLE shows the button in the normal theme, INPROGRESS shows it in the
                    // in-progress theme, and both enable the controls. UNAVAILABLE hides the
                    // button, shows the learning label and disables the controls. Any other value
                    // leaves the page unchanged.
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
     * Mirrors the drone's configured home type into the selector and re-enables it after
     * onSegmentItemCheckedChanged disabled it while waiting for this confirmation.
     */
    private void onHomeTypeChanged(Bundle homeTypeBundle)
        {
        if (homeTypeBundle != null)
            {
            int returnHomeTypeValue = homeTypeBundle.getInt("ARDrone3DeviceControllerGPSSettingsStateHomeTypeChangedNotificationTypeKey");

            final ARCOMMANDS_ARDRONE3_GPSSETTINGSSTATE_HOMETYPECHANGED_TYPE_ENUM returnHomeType = ARCOMMANDS_ARDRONE3_GPSSETTINGSSTATE_HOMETYPECHANGED_TYPE_ENUM.getFromValue(returnHomeTypeValue);
            Log.d(TAG, "onHomeTypeChanged " + returnHomeType);

            // Only TAKEOFF and PILOT have segments here; any other reported type leaves the
            // selector untouched and still disabled if a change is pending.
            if (returnHomeType.equals(ARCOMMANDS_ARDRONE3_GPSSETTINGSSTATE_HOMETYPECHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_GPSSETTINGSSTATE_HOMETYPECHANGED_TYPE_TAKEOFF) ||
                returnHomeType.equals(ARCOMMANDS_ARDRONE3_GPSSETTINGSSTATE_HOMETYPECHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_GPSSETTINGSSTATE_HOMETYPECHANGED_TYPE_PILOT))
                {
                performUIChange(new Runnable()
                {
                @Override
                public void run()
                    {
                    if (FixedWingGPSSettingsPage.this.isAdded())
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
     * Shows which home type the drone has actually chosen, including FIRST_FIX, which the user
     * cannot select.
     */
    private void onHomeTypeChosenChanged(Bundle homeTypeChosenBundle)
        {
        if (homeTypeChosenBundle != null)
            {
            // A missing key yields 0, which maps through getFromValue like any other value.
            int homeTypeChosenValue = homeTypeChosenBundle.getInt("ARDrone3DeviceControllerGPSStateHomeTypeChosenChangedNotificationTypeKey", 0);

            final ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_ENUM homeTypeChosen = ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_ENUM.getFromValue(homeTypeChosenValue);
            Log.d(TAG, "onHomeTypeChosenChanged " + homeTypeChosen);

            if (homeTypeChosen.equals(ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_TAKEOFF) ||
                homeTypeChosen.equals(ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_PILOT) ||
                homeTypeChosen.equals(ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_ENUM.ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_FIRST_FIX))
                {
                performUIChange(new Runnable()
                {
                @Override
                public void run()
                    {
                    if (FixedWingGPSSettingsPage.this.isAdded())
                        {
                        droneHomeTypeSegmentedControl.checkSegment(homeTypeChosen.getValue());
                        }
                    }
                });
                }
            }
        }

    /**
     * The availability bundle holds one sub-bundle per home type, keyed by the enum constant's
     * toString, so each of the three types is looked up separately.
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
     * Colours one drone-home segment: green only when the type's sub-bundle exists and its
     * available byte is exactly 1, white otherwise. For example, a PILOT entry with byte 1 turns
     * PILOT's segment green, while an absent TAKEOFF key resets TAKEOFF to white. Unlike the other
     * handlers, this runs on the calling thread rather than through performUIChange.
     */
    private void homeTypeAvailabilityChanged(@NonNull Bundle homeTypeAvailabilityBundle, ARCOMMANDS_ARDRONE3_GPSSTATE_HOMETYPECHOSENCHANGED_TYPE_ENUM type)
        {
        boolean available = false;

        int segmentColor = Color.WHITE;

        if (homeTypeAvailabilityBundle.containsKey(type.toString()))
            {
            Bundle homeTypeAvailable = homeTypeAvailabilityBundle.getBundle(type.toString());
            if (homeTypeAvailable != null)
                {
                available = (homeTypeAvailable.getByte("ARDrone3DeviceControllerGPSStateHomeTypeAvailabilityChangedNotificationAvailableKey") == 1);
                }
            if (available)
                {
                segmentColor = getResources().getColor(R.color.ar_green);
                }
            }
        droneHomeTypeSegmentedControl.setSegmentTextColor(type.getValue(), segmentColor);
        }

    private void onHomeTypeDelayChanged(Bundle returnHomeDelayBundle)
        {
        if (returnHomeDelayBundle != null)
            {
            // The delay is carried as a short, matching the cast in OnReturnHomeDelayEdition.
            final short returnHomeDelay = returnHomeDelayBundle.getShort("ARDrone3DeviceControllerGPSSettingsStateReturnHomeDelayChangedNotificationDelayKey");

            Log.d(TAG, "onHomeTypeDelayChanged " + returnHomeDelay);

            performUIChange(new Runnable()
            {
            @Override
            public void run()
                {
                if (FixedWingGPSSettingsPage.this.isAdded())
                    {
                    // Re-enables the field that OnReturnHomeDelayEdition disabled, and overwrites
                    // the user's text with the value the drone confirmed.
                    returnDelayEditText.setEnabled(true);
                    returnDelayEditText.setText("" + returnHomeDelay);
                    }
                }
            });
            }
        }

    private void onCalibrationRequired(Bundle calibrationRequiredBundle)
        {
        if (calibrationRequiredBundle != null)
            {
            Log.d(TAG, "onCalibrationRequired");
            // Any nonzero byte counts as required. This yields the red error icon, otherwise the
            // blue done icon; this icon is updated on every notification, with no deduplication.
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

    private void onNumberOfSatelliteChanged(Bundle numberOfSatelliteChangedBundle)
        {
        if (numberOfSatelliteChangedBundle != null)
            {
            // The count is read as a signed byte and widened to int before being appended to the
            // label as "<text> (n)".
            final int numberOfSatellite = numberOfSatelliteChangedBundle.getByte("ARDrone3DeviceControllerGPSStateNumberOfSatelliteChangedNotificationNumberOfSatelliteKey");
            Log.d(TAG, "onNumberOfSatelliteChanged " + numberOfSatellite);

            performUIChange(new Runnable()
            {
            @Override
            public void run()
                {
                if (FixedWingGPSSettingsPage.this.isAdded())
                    {
                    gpslabel.setText(getString(R.string.PI005004) + " (" + numberOfSatellite + ")");
                    }
                }
            });
            }
        }

    private void onGPSFixStateChanged(Bundle gpsFixedBundle)
        {
        if (gpsFixedBundle != null)
            {
            // Fixed only when the byte equals 1; a missing key defaults to 0 and shows as not
            // fixed.
            boolean gpsFixed = (gpsFixedBundle.getByte("ARDrone3DeviceControllerGPSSettingsStateGPSFixStateChangedNotificationFixedKey", (byte) 0) == 1);

            Log.d(TAG, "onGPSFixStateChanged " + gpsFixed);

            int newGpsCheckImage = (gpsFixed) ? R.drawable.common_icn_done : R.drawable.common_icn_error;

            ARTheme theme = (gpsFixed) ? normalCheckBoxTheme : errorCheckBoxTheme;

            // gpsCheckImage is updated on the calling thread when posting. For example, two
            // "fixed" notifications in a row post the done icon once; the second finds the same
            // drawable and posts nothing.
            if (gpsCheckImage != newGpsCheckImage)
                {
                performUIChange(new ChangeImageViewResource(gpsCheckImageView, theme, newGpsCheckImage));
                gpsCheckImage = newGpsCheckImage;
                }
            }
        }

    /**
     * Captures the target view, theme and drawable at construction, so the posted update applies
     * exactly the values chosen when it was created. It is skipped if the fragment has been
     * detached by then.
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
            if (FixedWingGPSSettingsPage.this.isAdded())
                {
                imageView.setImageResource(resource);
                imageView.setARTheme(theme);
                }
            }
        }

    /**
     * Drops the update when the fragment has no activity. Otherwise runOnUiThread runs it at once
     * on the UI thread or queues it from any other thread.
     */
    private void performUIChange(Runnable runnable)
        {
        Activity activity = getActivity();
        if (activity != null)
            {
            activity.runOnUiThread(runnable);
            }
        }

    /**
     * The button and the GPS-learning label are kept mutually exclusive: exactly one of them is
     * visible.
     */
    private void changeReturnHomeButtonState(ARTheme theme, boolean isVisible)
        {
        navigateHomeButton.setARTheme(theme);
        navigateHomeButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        learningGpsLabel.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
        }

    /**
     * Sends start or abort depending on the last reported state, then disables the controls. They
     * come back only when a later AVAILABLE or INPROGRESS notification arrives. Nothing is sent
     * when no fixed-wing controller is available.
     */
    @Override
    public void onClick(View v)
        {
        if (v.getId() == navigateHomeButton.getId())
            {
            FixedWingDeviceController deviceController = getFixedWingDeviceController();
            if (deviceController != null)
                {
                switch (ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_ENUM.getFromValue(navigateHomeStatus))
                    {
                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_AVAILABLE:
                        Log.i(TAG, "Start navigate home requested by user");
                        deviceController.userRequestedReturnHome(true);
                        changeUIEnableState(false);
                        break;
                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_INPROGRESS:
                        Log.i(TAG, "Abort navigate home requested by user");
                        deviceController.userRequestedReturnHome(false);
                        changeUIEnableState(false);
                        break;
                    case ARCOMMANDS_ARDRONE3_PILOTINGSTATE_NAVIGATEHOMESTATECHANGED_STATE_UNAVAILABLE:
                        Log.e(TAG, "Abort : Navigate home return UNAVAILABLE state");
                        changeUIEnableState(false);
                        break;
                    default:
                        break;
                    }
                }
            }
        }

    /**
     * Sends the tapped segment index as the home-type enum value and disables the selector until
     * onHomeTypeChanged reports the drone's type. Without a controller nothing is sent and the
     * selector stays enabled on the new segment.
     */
    @Override
    public void onSegmentItemCheckedChanged(ARSegmentedControl v, int checkedSegmentIndex)
        {
        if (v == homeTypeSegmentedControl)
            {
            FixedWingDeviceController deviceController = getFixedWingDeviceController();
            if (deviceController != null)
                {
                homeTypeSegmentedControl.setEnabled(false);
                deviceController.gpsSettingsSendHomeType(ARCOMMANDS_ARDRONE3_GPSSETTINGS_HOMETYPE_TYPE_ENUM.getFromValue(checkedSegmentIndex));
                }
            }
        }

    /**
     * Returns null when there is no activity or its controller is not a FixedWingDeviceController,
     * which callers treat as "send nothing".
     */
    private FixedWingDeviceController getFixedWingDeviceController()
        {
        MainARActivity activity = (MainARActivity) getARActivity();
        if (activity != null)
            {
            DeviceController deviceController = activity.getDeviceController();
            if (deviceController instanceof FixedWingDeviceController)
                return (FixedWingDeviceController)activity.getDeviceController();
            }
        return null;
        }

    /**
     * Commits the return-home delay when the keyboard's Done action fires; all other editor
     * actions are ignored.
     */
    private class OnReturnHomeDelayEdition implements TextView.OnEditorActionListener
        {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
            if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                int newDelay = RETURN_DELAY_DEFAULT;
                try
                    {
                    // Input too large for an int, such as "99999999999", also throws here and
                    // falls back to 60.
                    newDelay = Integer.parseInt(v.getText().toString());
                    }
                catch (NumberFormatException e)
                    {
                    e.printStackTrace();
                    }

                // Clamps into 0..32766, for example "40000" becomes 32766, "-5" becomes 0 and
                // "abc" becomes 60 from the fallback.
                newDelay = Math.min(Math.max(newDelay, RETURN_DELAY_MIN), RETURN_DELAY_MAX);
                FixedWingDeviceController deviceController = getFixedWingDeviceController();
                if (deviceController != null)
                    {
                    // The field stays disabled until onHomeTypeDelayChanged re-enables it with the
                    // drone's confirmed delay.
                    returnDelayEditText.setEnabled(false);
                    deviceController.gpsSettingsSendReturnHomeDelay((short) newDelay);
                    }
                }
            // Returning false leaves the event unconsumed, so the editor's default Done handling
            // still runs.
            return false;
            }
        }
    }
