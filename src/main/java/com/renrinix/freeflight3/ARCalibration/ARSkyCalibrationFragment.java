/*
 * Shows magnetometer calibration for a Skycontroller: three per-axis quality bars, a status line
 * and an animation. DeviceUtils.isSkycontroller picks one of two update sources. On the
 * Skycontroller itself, an ARCalibrationController calls magnetoCalibrationUpdated directly.
 * Otherwise, broadcasts reach onSkyControllerNotificationDictionaryChanged, which reads the device
 * controller's notification dictionary and calls that same method. magnetoCalibrationUpdated maps
 * the reported status onto CALIBRATION_STATE through updateState and refreshes the bars, and both
 * sources run only between onResume and onPause.
 */
package com.renrinix.freeflight3.ARCalibration;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARColorSet;
import com.renrinix.arsdk.argraphics.ARProgressBar;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.arrouter.ARCalibrationController;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.SkyControllerDeviceController;
import com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.SkyControllerNotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.R;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.utils.DeviceUtils;

public class ARSkyCalibrationFragment extends ARCalibrationFragment implements SkyControllerNotificationDictionaryReceiverDelegate,
                                                                               ARCalibrationController.ARMagnetoCalibrationListener
{
    private static final String TAG = ARSkyCalibrationFragment.class.getSimpleName();

    /**
     * Axis qualities arrive as unsigned byte values from 0 to 255, so each bar uses the same
     * scale.
     */
    public static final int MAX_PROGRESS_VALUE = 255;

    /* tag for multiFragmentController */
    public static final String CALIBRATION_SKY_MFC_TAG = "CALIBRATION_SKY_MFC_TAG";

    /* Skycontroller magneto calibration framework */
    private ARCalibrationController calibrationController;

    /**
     * Serves as the static image and also as the resource that stopAnimation loads.
     */
    private int calibrationProductDrawableId = R.drawable.calibration_product_0903_0000;

    /* Magneto calibration progressbar objects */
    private ARProgressBar xProgressBar;
    private ARProgressBar yProgressBar;
    private ARProgressBar zProgressBar;

    /**
     * Starts as MAX, which no update ever passes to updateState, so the first real state always
     * differs from it and triggers UI work.
     */
    private CALIBRATION_STATE currentCalibrationState;

    /**
     * Screen states derived from the reported status. MAX marks that nothing has been received
     * yet.
     */
    private enum CALIBRATION_STATE
    {
        IN_PROGRESS,
        FINISHED,
        ALREADY_DONE,
        ERROR,
        MAX
    }

    public ARSkyCalibrationFragment()
    {
        currentCalibrationState = CALIBRATION_STATE.MAX;
    }

    @Override
    public String getMfcTag()
    {
        return CALIBRATION_SKY_MFC_TAG;
    }

    @Override
    public String getBroadcastActionToRegister()
    {
        return "skyControllerDeviceControllerNotificationDictionaryChanged";
    }

    @Override
    protected void initBroadcastReceivers()
    {
        notificationDictionaryReceiver = new SkyControllerNotificationDictionaryReceiver(this);
    }

    @Override
    protected int getProductDrawableId()
    {
        return calibrationProductDrawableId;
    }

    @Override
    protected void onPostAnimationStart() {
        // nothing
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // rootView and backButton are set before super.onCreateView runs, because the base method
        // uses both.
        rootView = inflater.inflate(R.layout.calibration_sky, null);
        backButton = (ARButton) rootView.findViewById(R.id.backbutton);

        // request focus on this fragment to handle key events
        backButton.requestFocus();

        /* magneto calibration progressbars */
        xProgressBar = (ARProgressBar) rootView.findViewById(R.id.progressBar_x);
        yProgressBar = (ARProgressBar) rootView.findViewById(R.id.progressBar_y);
        zProgressBar = (ARProgressBar) rootView.findViewById(R.id.progressBar_z);

        /* maxProgress needs to be set before setting progress */
        xProgressBar.setMaxProgressValue(MAX_PROGRESS_VALUE);
        yProgressBar.setMaxProgressValue(MAX_PROGRESS_VALUE);
        zProgressBar.setMaxProgressValue(MAX_PROGRESS_VALUE);

        // default theme, will be overriden by updateProgressBars()
        ARColorSet defaultColorSet = new ARColorSet(Color.WHITE, Color.TRANSPARENT, Color.BLACK);
        ARTheme progressbarTheme = new ARTheme();
        progressbarTheme.setColorSetNormal(defaultColorSet);
        xProgressBar.setARTheme(progressbarTheme);
        yProgressBar.setARTheme(progressbarTheme);
        zProgressBar.setARTheme(progressbarTheme);

        // The controller is created only on the Skycontroller, and onResume and onPause touch it
        // only on that same branch.
        if (DeviceUtils.isSkycontroller())
        {
            calibrationController = new ARCalibrationController(getActivity());
        }
        
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        /* running on the Skycontroller itself ? */
        if (!DeviceUtils.isSkycontroller())
        {
            if (getSkyDeviceController() != null)
            {
                // Asks the device controller for calibration quality updates while the screen is
                // shown; onPause turns them off.
                getSkyDeviceController().userRequestedMagnetoCalibrationQualityUpdates(true);
            }

            // A null dictionary passes the key check, so the stored state is read at once instead
            // of waiting for the next broadcast.
            onSkyControllerNotificationDictionaryChanged(null);
        }
        else
        {
            calibrationController.addMagnetoListener(this);
            calibrationController.start();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        /* running on the Skycontroller itself ? */
        if (!DeviceUtils.isSkycontroller())
        {
            if (getSkyDeviceController() != null)
            {
                getSkyDeviceController().userRequestedMagnetoCalibrationQualityUpdates(false);
            }
        }
        else
        {
            // Mirrors onResume: the listener is removed and the controller stopped.
            calibrationController.removeMagnetoListener(this);
            calibrationController.stop();
        }
    }

    /**
     * Get sky device controller from activity.
     * 
     * @return sky device controller.
     */
    private SkyControllerDeviceController getSkyDeviceController()
    {
        SkyControllerDeviceController skyDeviceController = null;
        Activity activity = getActivity();

        // Returns null unless the activity is a MainARActivity whose Skycontroller controller is a
        // SkyControllerDeviceController.
        if (activity != null && activity instanceof MainARActivity)
        {
            DeviceController deviceController = ((MainARActivity) getActivity()).getSkyControllerDeviceController();
            if (deviceController instanceof SkyControllerDeviceController)
            {
                skyDeviceController = (SkyControllerDeviceController) deviceController;
            }
        }

        return skyDeviceController;
    }

    /**
     * Posts the UI change for a new state to the UI thread, skipping it when the state is
     * unchanged or there is no activity. The field is updated in both cases, so a state reached
     * while detached is not shown later.
     */
    private void updateState(final CALIBRATION_STATE newState)
    {                                   
        Log.d(TAG, currentCalibrationState + " -> " + newState);

        if (getActivity() != null && currentCalibrationState != newState)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    switch (newState)
                    {
                    case IN_PROGRESS:
                        textView.setText(R.string.CA000017);
                        startAnimation();
                        break;

                    case FINISHED:
                        textView.setText(R.string.CA000013);
                        stopAnimation();
                        // Success closes the screen, which also notifies the state listener.
                        onBackPressed();
                        break;
                    // Reached when calibration was reported done without IN_PROGRESS before it.
                    // The text changes and the animation stops, but the screen stays open.
                    case ALREADY_DONE:
                        textView.setText(R.string.CA000018);
                        stopAnimation();
                        break;
                    // Only the text changes here; the animation is left as it was.
                    case ERROR:
                        Log.e(TAG, "Calibration error");
                        textView.setText(R.string.CA000015);
                        break;

                    default:
                        break;
                    }
                }
            });
        }
        
        currentCalibrationState = newState;
    }

    @Override
    public void onSkyControllerNotificationDictionaryChanged(Bundle dictionary)
    {
        if (getActivity() != null)
        {
            final DeviceController skyDeviceController = getSkyDeviceController();
            if (skyDeviceController != null)
            {
                // Do nothing if dictionary does not contain the required extra
                if (dictionary == null || dictionary.containsKey("SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotification"))
                {
                    // Reached for a null dictionary or for one carrying the magneto calibration
                    // key; other notifications are ignored.
                    ARBundle skyDeviceControllerDictionary = skyDeviceController.getNotificationDictionary();

                    // Read notification data
                    if (skyDeviceControllerDictionary != null)
                    {
                        Bundle calibrationBundle = skyDeviceControllerDictionary.getBundle("SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotification");
                        if (calibrationBundle != null)
                        {
                            int calibrationStatusVal = calibrationBundle.getInt("SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationStatusKey");
                            // Qualities are stored as signed bytes, and & 0xff turns them into
                            // 0..255. For example, byte -1 becomes 255 and -128 becomes 128.
                            int calibrationQualityX = calibrationBundle.getByte("SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationXQualityKey") & 0xff;
                            int calibrationQualityY = calibrationBundle.getByte("SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationYQualityKey") & 0xff;
                            int calibrationQualityZ = calibrationBundle.getByte("SkyControllerDeviceControllerCalibrationStateMagnetoCalibrationStateNotificationZQualityKey") & 0xff;
                            
                            // The raw status int is converted to the SDK enum so both update
                            // sources share one handler.
                            final ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM calibrationStatus =
                                     ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM.getFromValue(calibrationStatusVal);

                            magnetoCalibrationUpdated(calibrationStatus, calibrationQualityX, calibrationQualityY, calibrationQualityZ);
                        }
                        
                    }
                }
            }
            else
            {
                Log.d(TAG, "device controller is null");
            }
        }
        else
        {
            Log.d(TAG, "activity is null");
        }
    }

    @Override
    public void magnetoCalibrationUpdated(final ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ENUM status,
                                          final int xQuality,
                                          final int yQuality,
                                          final int zQuality)
    {
        Log.d(TAG, "magnetoCalibrationUpdated status=" + status + ", x=" + xQuality + ", y=" + yQuality + ", z=" + zQuality);
        
        // CALIBRATED counts as FINISHED only after IN_PROGRESS was seen. For example, UNRELIABLE
        // then CALIBRATED closes the screen, while CALIBRATED as the first update shows
        // ALREADY_DONE.
        switch (status)
        {
            case ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_UNRELIABLE:
            case ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_ASSESSING:
                updateState(CALIBRATION_STATE.IN_PROGRESS);
                break;
            case ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_CALIBRATED:
                if (currentCalibrationState == CALIBRATION_STATE.IN_PROGRESS)
                {
                    updateState(CALIBRATION_STATE.FINISHED);
                }
                else
                {
                    updateState(CALIBRATION_STATE.ALREADY_DONE);
                }
                break;
            // The unknown-value and MAX entries mean the status could not be mapped, so the error
            // text is shown.
            case eARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_UNKNOWN_ENUM_VALUE:
            case ARCOMMANDS_SKYCONTROLLER_CALIBRATIONSTATE_MAGNETOCALIBRATIONSTATE_STATUS_MAX:
                updateState(CALIBRATION_STATE.ERROR);
                break;
            default:
                break;
        }

        // update percentage values
        if(getActivity() != null)
        {
            // The bars are refreshed on every update, whatever the status, and on the UI thread
            // because callbacks may arrive on other threads.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ARSkyCalibrationFragment.this.xProgressBar.setProgress(xQuality);
                    ARSkyCalibrationFragment.this.yProgressBar.setProgress(yQuality);
                    ARSkyCalibrationFragment.this.zProgressBar.setProgress(zQuality);

                    // Update the color
                    updateProgressBars();
                }
            });
        }
    }

    /**
     * Recolours all three bars from their current progress.
     */
    private void updateProgressBars()
    {
        setProgressBarColor(xProgressBar);
        setProgressBarColor(yProgressBar);
        setProgressBarColor(zProgressBar);
    }

    /**
     * Picks the colour from the bar's progress. With a maximum of 255, 0..127 is red (below
     * 127.5), 128..254 is orange and only 255 is green.
     */
    private void setProgressBarColor(ARProgressBar bar)
    {
        ARColorSet colorSet;
        ARTheme progressbarTheme = new ARTheme();

        // below 50% is red
        // 50% up to below max is orange
        // max is green
        if (bar.getProgress() < 0.5 * bar.getMaxProgressValue())
        {
            // Set red
            colorSet = new ARColorSet(getResources().getColor(R.color.progressbar_red), Color.TRANSPARENT, Color.BLACK);
        }
        else if (bar.getProgress() < bar.getMaxProgressValue() )
        {
            // Set orange
            colorSet = new ARColorSet(getResources().getColor(R.color.progressbar_orange), Color.TRANSPARENT, Color.BLACK);
        }
        else
        {
            // Set green
            colorSet = new ARColorSet(getResources().getColor(R.color.progressbar_green), Color.TRANSPARENT, Color.BLACK);
        }

        // A new theme per call replaces the default white theme set in onCreateView.
        progressbarTheme.setColorSetNormal(colorSet);
        bar.setARTheme(progressbarTheme);
    }

    private void startAnimation()
    {
        if(getARActivity() != null)
        {
            // Runs through AnimationRunnable on the UI thread, which loads sky_anim off-thread and
            // starts it looping.
            getARActivity().runOnUiThread(new AnimationRunnable(true, R.drawable.sky_anim));
        }
    }

    private void stopAnimation()
    {
        if(getARActivity() != null)
        {
            // Loads the product image id through the stop path, so the view ends on the static
            // product picture.
            getARActivity().runOnUiThread(new AnimationRunnable(false, calibrationProductDrawableId));
        }
    }
}
