/*
 * Builds and drives a settings screen for a fixed-wing device's recording options: video or photo
 * mode, picture format, timelapse on/off and interval, anti-flicker mode and roll stabilization.
 * The controls start disabled and are filled and enabled from the device controller's notification
 * dictionary, which onNotificationDictionaryChanged reads when a matching local broadcast arrives
 * or the fragment resumes. User changes go the other way: a listener disables the touched control
 * and sends a request through the device controller, and the control comes back when the device's
 * next notification reruns updateUi. The photo-mode picture format is also kept as a segment index
 * in shared preferences, so switching back from video can restore it. When the command version
 * check passes, the page also listens to the photo record controller and re-enables controls when
 * it reports available or failed.
 */
package com.renrinix.freeflight3.settings.fixedwing;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_ANTIFLICKERING_SETMODE_MODE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOSTABILIZATIONMODE_MODE_ENUM;
import com.renrinix.arsdk.arcommands.ARCommandsVersion;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARCheckBox;
import com.renrinix.arsdk.argraphics.ARCircularSlider;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.OnARCheckBoxCheckedChangedListener;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.controller.recordcontrollers.ARMediaRecordController;
import com.renrinix.controller.recordcontrollers.FixedWingPhotoRecordController;
import com.renrinix.freeflight3.device.fixedwing.FixedWingHUD;
import com.renrinix.freeflight3.generic.ARSettingsPageInterface;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FontUtils;
import com.renrinix.freeflight3.utils.ThemeUtils;

/**
 * Acts as the listener for all three segmented controls, as the delegate of its notification
 * receiver and as a media record delegate; the control fields below are shared between these
 * callbacks and the runnables they post to the UI thread.
 */
public class FixedWingRecordSettingsPage extends ARFragment implements
		ARSegmentedControl.OnSegmentItemCheckedChangeListener,
		NotificationDictionaryReceiverDelegate, ARSettingsPageInterface,
        ARMediaRecordController.ARMediaRecordControllerDelegate {

	private final static String TAG = FixedWingRecordSettingsPage.class
			.getSimpleName();

	/**
	 * Preferences key under which the photo-mode picture format is stored as a segment index, not
	 * an enum value, in the FIXED_WING_SHARED_PREFERENCES_KEY file; written when switching to
	 * video and read by loadLocalSettings and when switching back to photo.
	 */
	public static final String FixedWingRecordSettingsPictureFormatKey = "FixedWingRecordSettingsPictureFormatKey";

	private ARSegmentedControl pictureFormatSegmentedControl;
	private ARSegmentedControl antiFlickerModeSegmentControl;
	private ARCheckBox timelapseModeCheckbox;
	private ARCircularSlider timelapseIntervalSlider;
	private NotificationDictionaryReceiver notificationDictionaryReceiver;
	private ARCheckBox rollStabilizationCheckbox;
	private ARSegmentedControl modeSegmentedControl;

    /**
     * Taken once in onCreateView and used by updateUi, requestPictureFormat and onDestroy; the
     * listeners instead fetch the controller from the activity each time they run.
     */
    private FixedWingDeviceController deviceController;

	/**
	 * Index of the checked mode segment, 0 for the video-autorecord segment and 1 for photo;
	 * enableButtons re-enables the photo controls only when it is 1.
	 */
	private int mode = 0;
	/**
	 * Set from outside through setFixedWingHUD; updateUi only reads it to keep controls disabled
	 * while it reports a photo in progress.
	 */
	private FixedWingHUD fixedWingHUD;

    /**
     * Recomputed from the command version in onCreateView; gates adding this page as a photo
     * record delegate, removing it in onDestroy, and the taking-photo check in updateUi.
     */
    private boolean isPhotoRecordNeeded = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        // Assumes the hosting activity is a MainARActivity whose controller is a
        // FixedWingDeviceController; the casts throw otherwise, while a null controller is allowed
        // and handled below.
        deviceController = (FixedWingDeviceController) ((MainARActivity)getActivity()).getDeviceController();

        // Fallback used when no controller is present, so the version comparisons below still
        // receive a well-formed version string.
        String arCommandVersion = "0.0.0.0";
        if (deviceController != null) {
            arCommandVersion = deviceController.getARCommandsVersion();
        }

		final View view;
		view = inflater.inflate(R.layout.fixedwingrecordsettingspage,
				container, false);

		ARTheme theme = ApplicationTheme.getPilotingSettingsTheme();

		modeSegmentedControl = (ARSegmentedControl) view
				.findViewById(R.id.bdrs_modesegmentedcontrol);
		pictureFormatSegmentedControl = (ARSegmentedControl) view
				.findViewById(R.id.bdrs_pictureformatsegmentedcontrol);
		antiFlickerModeSegmentControl = (ARSegmentedControl) view
				.findViewById(R.id.bdrs_antiflicker_mode_segmented_control);
		timelapseModeCheckbox = (ARCheckBox) view
				.findViewById(R.id.bdrs_timelapsemodecheckbox);
		rollStabilizationCheckbox = (ARCheckBox) view
				.findViewById(R.id.bdrs_roll_stabilization_checkbox);
		timelapseIntervalSlider = (ARCircularSlider) view
				.findViewById(R.id.bdrs_timelapseintervalslider);

		final Resources res = getResources();
		String[] modeTypes = new String[] {
				res.getString(R.string.PI140002).toUpperCase(),
				res.getString(R.string.PI140003).toUpperCase() };
		modeSegmentedControl.setSegments(modeTypes);
		// mode is 0 on a fresh instance, so the first segment is checked until updateUi reads the
		// autorecord state.
		modeSegmentedControl.checkSegment(mode);

		String[] pictureFormats;
        if (ARCommandsVersion.compareVersions(arCommandVersion, "3.1.0.5") == ARCommandsVersion.CompareResult.V2_NEWER) {
            pictureFormats = new String[] { res.getString(R.string.PI110004),
                    res.getString(R.string.PI110005) };
        } else {
            pictureFormats = new String[] { res.getString(R.string.PI110004),
                    res.getString(R.string.PI110005),
                    res.getString(R.string.UT040000) };
        }
		pictureFormatSegmentedControl.setSegments(pictureFormats);
		// Disabled with no segment checked until updateUi finds a picture format in the device
		// state.
		pictureFormatSegmentedControl.setEnabled(false);
		pictureFormatSegmentedControl.checkSegment(-1);

		timelapseModeCheckbox.setText(res.getString(R.string.PI110003));
		timelapseModeCheckbox.setCheckedImage(res
				.getDrawable(R.drawable.common_icn_switch_on));
		timelapseModeCheckbox.setUncheckedImage(res
				.getDrawable(R.drawable.common_icn_switch_off));
		// Stays disabled until updateUi reads a timelapse notification.
		timelapseModeCheckbox.setEnabled(false);

		rollStabilizationCheckbox.setText(res.getString(R.string.PI300014));
		rollStabilizationCheckbox.setCheckedImage(res
				.getDrawable(R.drawable.common_icn_switch_on));
		rollStabilizationCheckbox.setUncheckedImage(res
				.getDrawable(R.drawable.common_icn_switch_off));
		// Only updateUi, on a stabilization notification, makes this checkbox visible and enabled.
		rollStabilizationCheckbox.setEnabled(false);

		// Provisional range; updateUi replaces it with the device's minimum and maximum interval
		// once timelapse state is known.
		timelapseIntervalSlider.setMinimumValue(0.5f);
		timelapseIntervalSlider.setMaximumValue(60f);
		timelapseIntervalSlider.setTitle(res.getString(R.string.PI110001));
		timelapseIntervalSlider.setUnit("\"");
		timelapseIntervalSlider.setEnabled(false);

		timelapseModeCheckbox
				.setOnCheckedChangeListener(new OnARCheckBoxCheckedChangedListener() {

					@Override
					public void onCheckedChanged(View v, boolean isChecked) {
						buttonClicked(v);
					}
				});
		rollStabilizationCheckbox
				.setOnCheckedChangeListener(new OnARCheckBoxCheckedChangedListener() {

					@Override
					public void onCheckedChanged(View v, boolean isChecked) {
						buttonClicked(v);
					}
				});
		// A touch release sends the current interval through buttonClicked; returning false lets
		// the slider still handle the touch itself.
		timelapseIntervalSlider.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					FixedWingRecordSettingsPage.this.buttonClicked(v);
				}
				return false;
			}
		});
		// While the value moves, only the displayed text is refreshed; the request is sent by the
		// touch-up and edition-end callbacks, not on every change.
		timelapseIntervalSlider
				.setOnValueChangeListener(new ARCircularSlider.OnValueChangeListener() {
					@Override
					public void onValueChange(ARCircularSlider view,
							float currentValue) {
						FixedWingRecordSettingsPage.this.valueChanged(view);
					}
				});
		timelapseIntervalSlider.setOnEditionListener(new ARCircularSlider.OnEditionListener() {
			@Override
			public void onEditionStart(ARCircularSlider view) {
			}

			// Ending an edition sends the interval through buttonClicked, the same request as a
			// touch release.
			@Override
			public void onEditionEnd(ARCircularSlider view) {
				FixedWingRecordSettingsPage.this.buttonClicked(view);
			}

		});
		timelapseIntervalSlider.setKeyIncrementStep(1f);

		String[] antiFlickerMode = new String[] {
				res.getString(R.string.PI140005).toUpperCase(),
				res.getString(R.string.PI140006).toUpperCase(),
				res.getString(R.string.PI140007).toUpperCase() };
		antiFlickerModeSegmentControl.setSegments(antiFlickerMode);
		// No anti-flicker segment is shown until onNotificationDictionaryChanged reads the
		// device's mode.
		antiFlickerModeSegmentControl.checkSegment(-1);
		antiFlickerModeSegmentControl.setEnabled(false);

		// Attached only after the initial segments are checked, so those setup calls run with no
		// listener on the controls.
		modeSegmentedControl.setSegmentItemCheckedChangeListener(this);
		pictureFormatSegmentedControl.setSegmentItemCheckedChangeListener(this);
		antiFlickerModeSegmentControl.setSegmentItemCheckedChangeListener(this);

		ARTheme.recursivelyApplyARTheme(view, theme,
				ThemeUtils.getSettingsThemeApplicator());

		FontUtils.applyFont(getActivity(), view);

        isPhotoRecordNeeded = ARCommandsVersion.compareVersions(arCommandVersion, "4.0.0.2") == ARCommandsVersion.CompareResult.V2_NEWER;

        if (isPhotoRecordNeeded && deviceController != null) {
            FixedWingPhotoRecordController photoRecordController = deviceController.getPhotoRecordController();
            if (photoRecordController != null) {
                photoRecordController.addDelegate(this);
            }
        }

		// Only creates the receiver; it is registered in onResume and unregistered in onPause.
		initBroadcastReceivers();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A null dictionary makes onNotificationDictionaryChanged refresh every section, so the
		// page shows the current device state before any new broadcast arrives.
		onNotificationDictionaryChanged(null);
		registerReceivers();
	}

	@Override
	public void onPause() {
		// Unregistering before super.onPause stops broadcasts reaching the page while paused;
		// registerReceivers and unregisterReceivers must stay paired across onResume and onPause.
		unregisterReceivers();
		super.onPause();
	}

    @Override
    public void onDestroy() {
        // Mirrors the registration in onCreateView with the same flag and null checks, so the
        // delegate added there is removed here.
        if (isPhotoRecordNeeded && deviceController != null) {
            FixedWingPhotoRecordController photoRecordController = deviceController.getPhotoRecordController();
            if (photoRecordController != null) {
                photoRecordController.removeFromDelegates(this);
            }
        }
        super.onDestroy();
    }

	@Override
	public boolean settingsViewPagerShouldDisplayResetButton() {
		return true;
	}

	private void initBroadcastReceivers() {
		notificationDictionaryReceiver = new NotificationDictionaryReceiver(
				this);
	}

	/**
	 * Registers only with the local broadcast manager, for the
	 * DeviceControllerNotificationDictionaryChanged action; the receiver was built with this page
	 * as its delegate.
	 */
	private void registerReceivers() {
		final LocalBroadcastManager lbm = LocalBroadcastManager
				.getInstance(getARActivity().getApplicationContext());
		lbm.registerReceiver(notificationDictionaryReceiver,
				new IntentFilter(
						"DeviceControllerNotificationDictionaryChanged"));
	}

	private void unregisterReceivers() {
		final LocalBroadcastManager lbm = LocalBroadcastManager
				.getInstance(getARActivity().getApplicationContext());
		lbm.unregisterReceiver(notificationDictionaryReceiver);
	}

	/**
	 * Checks the segment stored when the user last left photo mode, or segment 0 when nothing was
	 * stored; updateUi calls it before applying the device's own format, which replaces it when
	 * present and in range.
	 */
	private void loadLocalSettings() {

		final Context mContext = ARApplication.getAppContext();

		SharedPreferences sharedpreferences = mContext
				.getSharedPreferences(
						"FIXED_WING_SHARED_PREFERENCES_KEY",
						Context.MODE_PRIVATE);

		int pictureFormatIndex = sharedpreferences.getInt(
				FixedWingRecordSettingsPictureFormatKey, 0);
		pictureFormatSegmentedControl.checkSegment(pictureFormatIndex);
	}

	public void setFixedWingHUD(FixedWingHUD fixedWingHUD) {
		this.fixedWingHUD = fixedWingHUD;
	}

	/**
	 * Receives the changed keys, or null from onResume to refresh everything, and does nothing
	 * while the fragment has no activity. Autorecord, timelapse, picture format, stabilization and
	 * picture state changes all lead to a full updateUi on the UI thread; the anti-flicker mode is
	 * handled separately and only touches its own control.
	 */
	@Override
	public void onNotificationDictionaryChanged(Bundle dictionary) {

		final Activity activity = getActivity();
		if (activity != null) {

			if (dictionary == null
					|| dictionary
							.containsKey("ARDrone3DeviceControllerPictureSettingsStateVideoAutorecordChangedNotification")
					|| dictionary
							.containsKey("ARDrone3DeviceControllerPictureSettingsStateTimelapseChangedNotification")
					|| dictionary
							.containsKey("ARDrone3DeviceControllerPictureSettingsStatePictureFormatChangedNotification")
					|| dictionary
							.containsKey("ARDrone3DeviceControllerPictureSettingsStateVideoStabilizationModeChangedNotification")
					|| dictionary
							.containsKey("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedV2Notification")) {

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The fragment may be detached by the time the runnable runs, so the views
						// are only updated while it is still added.
						if (isAdded()) {
							updateUi();
						}
					}
				});
			}

			if (dictionary == null
					|| dictionary
							.containsKey("ARDrone3DeviceControllerAntiflickeringStateModeChangedNotification")) {

				FixedWingDeviceController deviceController = (FixedWingDeviceController) ((MainARActivity) activity)
						.getDeviceController();
				if (deviceController != null) {
					ARBundle notificationDictionary = deviceController
							.getNotificationDictionary();

					Bundle notificationBundle = notificationDictionary
							.getBundle("ARDrone3DeviceControllerAntiflickeringStateModeChangedNotification");
					if (notificationBundle != null) {

						int antiflickerModeInt = notificationBundle
								.getInt("ARDrone3DeviceControllerAntiflickeringStateModeChangedNotificationModeKey");
						// Converting before posting lets the runnable capture a final enum; its
						// value is then used directly as the segment index, so the segment order
						// must match the enum's values.
						final ARCOMMANDS_ARDRONE3_ANTIFLICKERING_SETMODE_MODE_ENUM antiflickerMode = ARCOMMANDS_ARDRONE3_ANTIFLICKERING_SETMODE_MODE_ENUM
								.getFromValue(antiflickerModeInt);

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// An unknown mode leaves the control unchanged, still disabled if
								// no valid mode has arrived or if a request is pending.
								if (antiflickerMode != ARCOMMANDS_ARDRONE3_ANTIFLICKERING_SETMODE_MODE_ENUM.eARCOMMANDS_ARDRONE3_ANTIFLICKERING_SETMODE_MODE_UNKNOWN_ENUM_VALUE) {
									antiFlickerModeSegmentControl
											.checkSegment(antiflickerMode
													.getValue());
									antiFlickerModeSegmentControl
											.setEnabled(true);
								}
							}
						});
					}
				}
			}
		}

	}

	/**
	 * Inverse of getPictureFormatFromSegmentIndex: JPEG and RAW use their enum value as the index,
	 * JPEG_FISHEYE with value v lands on segment v - 1, and any other format gives -1, which
	 * callers reject with a bounds check.
	 */
	private int getSegmentIndexFromPictureFormat(
			ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM pictureFormat) {
		if (pictureFormat == ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_JPEG
				|| pictureFormat == ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_RAW) {
			return pictureFormat.getValue();
		} else if (pictureFormat == ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_JPEG_FISHEYE) {
			return pictureFormat.getValue() - 1;
		} else {
			return -1;
		}
	}

	/**
	 * Segment indices 0 and 1 are used as enum values unchanged, while index 2 is bumped so that
	 * getFromValue receives 3, skipping value 2; for example, the third segment is requested as
	 * format value 3.
	 */
	private ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM getPictureFormatFromSegmentIndex(
			int selectedItem) {
		if (selectedItem == 2) {
			++selectedItem;
		}
		return ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM
				.getFromValue(selectedItem);
	}

	/**
	 * Rebuilds the controls from the controller's notification dictionary and must run on the UI
	 * thread. Later sections can override enablement set by earlier ones: the autorecord section
	 * sets the mode and the photo controls, the picture state section then enables or disables
	 * them again, and the stabilization section sets its own checkbox. Does nothing without a
	 * device controller.
	 */
	private void updateUi() {

        if (deviceController != null) {
            ARBundle deviceControllerDictionary = deviceController.getNotificationDictionary();
            Bundle notificationBundle = deviceControllerDictionary
                    .getBundle("ARDrone3DeviceControllerPictureSettingsStateVideoAutorecordChangedNotification");

            if (notificationBundle != null) {

                // A byte of 1 means video autorecord, segment 0; any other byte is treated as
                // photo mode, segment 1.
                boolean autorecord = (notificationBundle
                        .getByte("ARDrone3DeviceControllerPictureSettingsStateVideoAutorecordChangedNotificationEnabledKey") == 1);

                modeSegmentedControl.setEnabled(true);

                if (autorecord) {
                    modeSegmentedControl.checkSegment(0);
                    pictureFormatSegmentedControl.setEnabled(false);
                    timelapseModeCheckbox.setEnabled(false);
                    timelapseIntervalSlider.setEnabled(false);
                    // Resets the slider to its provisional minimum and a value of 1.0 while the
                    // photo controls are off.
                    timelapseIntervalSlider.setMinimumValue(0.5f);
                    timelapseIntervalSlider.setValue(1.0f);
                    pictureFormatSegmentedControl.checkSegment(-1);

                } else {
                    modeSegmentedControl.checkSegment(1);
                    // The stored format is checked first, then replaced by the device's reported
                    // format below when one exists.
                    loadLocalSettings();

                    notificationBundle = deviceControllerDictionary
                            .getBundle("ARDrone3DeviceControllerPictureSettingsStatePictureFormatChangedNotification");
                    if (notificationBundle != null) {
                        int formatMode = notificationBundle
                                .getInt("ARDrone3DeviceControllerPictureSettingsStatePictureFormatChangedNotificationTypeKey");

                        ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM format = ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM
                                .getFromValue(formatMode);
                        int index = getSegmentIndexFromPictureFormat(format);
                        // A format outside the shown segments, such as one mapped to -1 or to
                        // index 2 when only two segments exist, leaves the stored choice checked
                        // but still enables the control.
                        if (index >= 0
                                && index < pictureFormatSegmentedControl
                                .getSegmentCount()) {
                            pictureFormatSegmentedControl.checkSegment(index);
                        }
                        pictureFormatSegmentedControl.setEnabled(true);
                    } else {
                        pictureFormatSegmentedControl.checkSegment(-1);
                        pictureFormatSegmentedControl.setEnabled(false);
                    }

                    notificationBundle = deviceControllerDictionary
                            .getBundle("ARDrone3DeviceControllerPictureSettingsStateTimelapseChangedNotification");
                    if (notificationBundle != null) {
                        boolean timelapseEnabled = notificationBundle
                                .getByte("ARDrone3DeviceControllerPictureSettingsStateTimelapseChangedNotificationEnabledKey") != 0;
                        float interval = notificationBundle
                                .getFloat("ARDrone3DeviceControllerPictureSettingsStateTimelapseChangedNotificationIntervalKey");
                        float minTime = notificationBundle
                                .getFloat("ARDrone3DeviceControllerPictureSettingsStateTimelapseChangedNotificationMinIntervalKey");
                        float maxTime = notificationBundle
                                .getFloat("ARDrone3DeviceControllerPictureSettingsStateTimelapseChangedNotificationMaxIntervalKey");

                        timelapseModeCheckbox.setChecked(timelapseEnabled);
                        // Device limits replace the slider range and the interval is clamped into
                        // it: with limits 1 and 60, a reported 0.5 shows as 1 and a reported 90 as
                        // 60.
                        timelapseIntervalSlider.setMinimumValue(minTime);
                        timelapseIntervalSlider.setMaximumValue(maxTime);
                        if (interval < minTime) {
                            interval = minTime;
                        } else if (interval > maxTime) {
                            interval = maxTime;
                        }
                        timelapseIntervalSlider.setValue(interval);
                        // The interval slider follows the timelapse checkbox, while the checkbox
                        // is enabled whenever timelapse state exists.
                        timelapseIntervalSlider.setEnabled(timelapseEnabled);
                        timelapseModeCheckbox.setEnabled(true);
                    }
                }

                // Stores the resulting mode for enableButtons, which relies on it when the picture
                // state later returns to ready.
                mode = modeSegmentedControl.getCheckedSegmentIndex();
                modeSegmentedControl.setEnabled(true);

                // A photo in progress on the HUD overrides the enabling above.
                if (isPhotoRecordNeeded && fixedWingHUD != null && fixedWingHUD.isTakingPhoto()) {
                    disableAllButtons();
                }
            } else {
                // Without autorecord state the mode is unknown, so the mode, format and timelapse
                // controls stay off.
                disableAllButtons();
            }

            // Runs whether or not autorecord state was found and takes precedence over it: READY
            // calls enableButtons, which can re-enable controls just disabled above, and every
            // other state, unknown values included, disables them.
            notificationBundle = deviceControllerDictionary.getBundle("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedV2Notification");
            if (notificationBundle != null) {
                int state = notificationBundle.getInt("ARDrone3DeviceControllerMediaRecordStatePictureStateChangedV2NotificationStateKey");

                ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM pictureState = ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_ENUM.getFromValue(state);

                switch (pictureState) {
                    case ARCOMMANDS_ARDRONE3_MEDIARECORDSTATE_PICTURESTATECHANGEDV2_STATE_READY:
                        enableButtons();
                        break;
                    default:
                        disableAllButtons();
                        break;
                }
            }

            notificationBundle = deviceControllerDictionary
                    .getBundle("ARDrone3DeviceControllerPictureSettingsStateVideoStabilizationModeChangedNotification");

            if (notificationBundle != null) {
                // This local mode shadows the field, so the stabilization value never changes the
                // mode used by enableButtons.
                int mode = notificationBundle
                        .getInt("ARDrone3DeviceControllerPictureSettingsStateVideoStabilizationModeChangedNotificationModeKey");
                rollStabilizationCheckbox.setVisibility(View.VISIBLE);
                rollStabilizationCheckbox.setEnabled(true);
                // Checked for any mode other than NONE; the checkbox becomes visible and enabled
                // only once stabilization state exists.
                rollStabilizationCheckbox
                        .setChecked(mode != ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOSTABILIZATIONMODE_MODE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOSTABILIZATIONMODE_MODE_NONE
                                .getValue());
            }
        }
	}

	/**
	 * Turns off the mode, format and timelapse controls; anti-flicker and roll stabilization keep
	 * their own state.
	 */
	private void disableAllButtons() {
		modeSegmentedControl.setEnabled(false);
		pictureFormatSegmentedControl.setEnabled(false);
		timelapseModeCheckbox.setEnabled(false);
		timelapseIntervalSlider.setEnabled(false);
	}
	/**
	 * The mode control is always re-enabled, the picture format and timelapse controls only in
	 * photo mode (mode 1), and the interval slider only while timelapse is checked.
	 */
	private void enableButtons() {

		modeSegmentedControl.setEnabled(true);
		if (mode == 1) {
			pictureFormatSegmentedControl.setEnabled(true);
			timelapseModeCheckbox.setEnabled(true);
			timelapseIntervalSlider.setEnabled(timelapseModeCheckbox
					.isChecked());
		}
	}

	/**
	 * Sends a request for whichever segmented control changed and disables it, and for mode and
	 * format changes the mode control too, until the device's next notification re-enables them
	 * through updateUi.
	 */
	@Override
	public void onSegmentItemCheckedChanged(ARSegmentedControl v,
			int checkedSegmentIndex) {

		// As in buttonClicked, nothing is sent when there is no controller.
		FixedWingDeviceController fixedwingDeviceController = (FixedWingDeviceController) ((MainARActivity) (getActivity()))
				.getDeviceController();
		if (fixedwingDeviceController == null) {
			return;
		}

		if (v == modeSegmentedControl) {
			mode = checkedSegmentIndex;
			if (checkedSegmentIndex == 0) {
				// video
				modeSegmentedControl.setEnabled(false);
				pictureFormatSegmentedControl.setEnabled(false);
				timelapseModeCheckbox.setEnabled(false);
				timelapseIntervalSlider.setEnabled(false);

				// Before switching to video, the currently checked format segment is saved so the
				// photo branch below can restore it; commit writes it synchronously.
				final Context mContext = getActivity();

				SharedPreferences sharedpreferences = mContext
						.getSharedPreferences(
								"FIXED_WING_SHARED_PREFERENCES_KEY",
								Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = sharedpreferences.edit();

				editor.putInt(FixedWingRecordSettingsPictureFormatKey,
						pictureFormatSegmentedControl
								.getCheckedSegmentIndex());
				editor.commit();
				// The three requests turn timelapse off with the current interval, set the
				// SNAPSHOT picture format and turn autorecord on with a byte argument of 0, in
				// that order.
				fixedwingDeviceController
						.userRequestedPictureSettingsTimelapsePictureFormat(
								false,
								timelapseIntervalSlider.getCurrentValue());
				fixedwingDeviceController
						.userRequestedPictureSettingsPictureFormat(ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_SNAPSHOT);
				fixedwingDeviceController
						.userRequestedPictureSettingsVideoAutorecordSelection(
								true, (byte) 0);
			} else {
				final Context mContext = getActivity();

				SharedPreferences sharedpreferences = mContext
						.getSharedPreferences(
								"FIXED_WING_SHARED_PREFERENCES_KEY",
								Context.MODE_PRIVATE);

				// Defaults to segment 0 when nothing was saved; autorecord is then turned off
				// before the restored format is requested.
				int pictureFormatIndex = sharedpreferences.getInt(
						FixedWingRecordSettingsPictureFormatKey, 0);

				// the stored value is a segment index, not a format value
				final ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM pictureFormat = getPictureFormatFromSegmentIndex(pictureFormatIndex);

				// photo
				modeSegmentedControl.setEnabled(false);
				fixedwingDeviceController
						.userRequestedPictureSettingsVideoAutorecordSelection(
								false, (byte) 0);
				fixedwingDeviceController
						.userRequestedPictureSettingsPictureFormat(pictureFormat);
			}
		} else if (v == pictureFormatSegmentedControl) {
			// Any format change locks the mode control until the next update.
			modeSegmentedControl.setEnabled(false);

			// Rejects -1, which this page passes to checkSegment when no format applies, and any
			// index past the shown segments.
			if (checkedSegmentIndex >= 0
					&& checkedSegmentIndex < pictureFormatSegmentedControl
							.getSegmentCount()) {
				requestPictureFormat(getPictureFormatFromSegmentIndex(checkedSegmentIndex));
			}
		} else if (v == antiFlickerModeSegmentControl) {

			if (checkedSegmentIndex >= 0
					&& checkedSegmentIndex < antiFlickerModeSegmentControl
							.getSegmentCount()) {

				antiFlickerModeSegmentControl.setEnabled(false);

				// The segment index is used directly as the enum value, matching the reverse
				// mapping in onNotificationDictionaryChanged; an unknown result sends nothing but
				// leaves the control disabled.
				ARCOMMANDS_ARDRONE3_ANTIFLICKERING_SETMODE_MODE_ENUM antiflickeringMode = ARCOMMANDS_ARDRONE3_ANTIFLICKERING_SETMODE_MODE_ENUM
						.getFromValue(checkedSegmentIndex);

				if (antiflickeringMode != ARCOMMANDS_ARDRONE3_ANTIFLICKERING_SETMODE_MODE_ENUM.eARCOMMANDS_ARDRONE3_ANTIFLICKERING_SETMODE_MODE_UNKNOWN_ENUM_VALUE) {
					fixedwingDeviceController
							.userRequestedAntiflickeringMode(antiflickeringMode);
				}
			}
        }
    }

	/**
	 * Uses the controller taken in onCreateView, not the one fetched by the listener, and keeps
	 * the format control disabled until updateUi re-enables it.
	 */
	private void requestPictureFormat(
			ARCOMMANDS_ARDRONE3_PICTURESETTINGS_PICTUREFORMATSELECTION_TYPE_ENUM pictureFormat) {
		pictureFormatSegmentedControl.setEnabled(false);
		deviceController.userRequestedPictureSettingsPictureFormat(pictureFormat);
    }
	/**
	 * Only updates the slider's displayed text with one decimal, for example 2.46 shows as 2.5;
	 * nothing is sent to the device here.
	 */
	private void valueChanged(View view) {
		if (view == timelapseIntervalSlider) {
			timelapseIntervalSlider.setDisplayValue(String.format("%.1f",
					timelapseIntervalSlider.getCurrentValue()));
		}
	}

	/**
	 * Sends the timelapse or stabilization request for the control that fired; without an activity
	 * or controller nothing is sent and the control keeps its new state.
	 */
	private void buttonClicked(View view) {

		final MainARActivity activity = (MainARActivity) getActivity();
		if (activity != null) {

			FixedWingDeviceController fixedwingDeviceController = (FixedWingDeviceController) activity
					.getDeviceController();
			if (fixedwingDeviceController != null) {
				if (view == timelapseModeCheckbox
						|| view == timelapseIntervalSlider) {
					// The checkbox state and slider value are always sent together, so either
					// control sends both; the three controls stay disabled until updateUi reads
					// the new timelapse state.
					modeSegmentedControl.setEnabled(false);
					timelapseModeCheckbox.setEnabled(false);
					timelapseIntervalSlider.setEnabled(false);
					fixedwingDeviceController
							.userRequestedPictureSettingsTimelapsePictureFormat(
									timelapseModeCheckbox.isChecked(),
									timelapseIntervalSlider.getCurrentValue());
				} else if (view == rollStabilizationCheckbox) {
					// A checked box asks for ROLL_PITCH and an unchecked one for NONE.
					fixedwingDeviceController
							.userRequestedPictureSettingsVideoStabilizationMode(rollStabilizationCheckbox
									.isChecked() ? ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOSTABILIZATIONMODE_MODE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOSTABILIZATIONMODE_MODE_ROLL_PITCH
									: ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOSTABILIZATIONMODE_MODE_ENUM.ARCOMMANDS_ARDRONE3_PICTURESETTINGS_VIDEOSTABILIZATIONMODE_MODE_NONE);
					rollStabilizationCheckbox.setEnabled(false);
				}
			}
		}
	}

    /**
     * Only the AVAILABLE state re-enables controls, posted to the UI thread because enableButtons
     * touches views; other states are ignored.
     */
    @Override
    public void onARMediaRecordControllerStateChange(ARMediaRecordController mediaRecordController, ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE state) {
        if (state == ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE.ARMEDIARECORDCONTROLLER_STATE_AVAILABLE) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enableButtons();
                    }
                });
            }
        }
    }

    /**
     * Any failure re-enables the controls as well, so a failed recording action does not leave
     * them disabled; the error itself is not shown.
     */
    @Override
    public void onARMediaRecordControllerFailed(ARMediaRecordController mediaRecordController, ARMediaRecordController.eARMEDIACONTROLLER_ERROR error) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    enableButtons();
                }
            });
        }
    }
}
