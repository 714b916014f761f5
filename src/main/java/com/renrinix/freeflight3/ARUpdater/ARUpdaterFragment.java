/*
 * Runs a firmware update screen for the connected product. On creation it reads the device's
 * software version from the device controller's notification dictionary, restores the saved step
 * and progress, and starts and binds the updater service. When the service connects, the fragment
 * registers its upload and download listeners and then either asks for a reboot or starts an
 * update check. Service callbacks then move the flow from downloading, through sending, to the
 * reset step, shown on three step icons and a circular slider. Dialogs share the one
 * alertViewDialog field, and mServiceLock guards mUpdaterService across binder callbacks, listener
 * callbacks and button handlers.
 */
package com.renrinix.freeflight3.ARUpdater;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARActivity;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARCircularSlider;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.arupdater.ARUPDATER_ERROR_ENUM;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.updater.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.FirmwareVersionChecker;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

/**
 * Implements the notification-dictionary delegate so that notificationDictionaryReceiver can call
 * back into this fragment while it is registered, which is between onCreateView and onDestroyView.
 */
public class ARUpdaterFragment extends ARFragment implements NotificationDictionaryReceiverDelegate
{
    
    private static final String TAG = "ARUpdaterFragment";
    
    /**
     * Bundle keys used to carry currentProgress and currentStep across recreation.
     * onSaveInstanceState writes them and onCreateView reads them back.
     */
    private static final String ARUPDATER_CURRENTPROGRESS = "com.renrinix.freeflight3.ARUpdater.currentProgress";
    private static final String ARUPDATER_CURRENTSTEP = "com.renrinix.freeflight3.ARUpdater.currentStep";
    
    /**
     * Step indices. They also index progressStateImages, so they must stay 0, 1 and 2 in the same
     * order as the three images added in onCreateView.
     */
    private static final int STATE_DOWNLOADING = 0;
    private static final int STATE_SENDING = 1;
    private static final int STATE_DRONE_RESET = 2;
    
    /**
     * Throttle for progress callbacks. A callback is applied only when more than 30 ms have passed
     * since the last one that was applied. With the last update at 1000 ms, a callback at 1030 is
     * dropped and one at 1031 is shown.
     */
    private static final int ARUPDATER_PROGRESS_UDPATE_MIN_TIME_MS = 30;
    
    /**
     * Monitor for every read or write of mUpdaterService. Java monitors are reentrant, so methods
     * that lock it can call checkUpdates or checkUpload, which lock it again.
     */
    private final Object mServiceLock = new Object();
    
    /**
     * Filled in onCreateView in layout order. setProgress marks each image as done, current or
     * idle according to its index.
     */
    private List<ARImageView> progressStateImages;
    private ARCircularSlider progressSlider;
    /**
     * Only one dialog is shown at a time. Each display method dismisses the previous dialog before
     * storing the new one here.
     */
    private ARAlertDialog alertViewDialog;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Any other code must check it
     * for null under mServiceLock before calling it.
     */
    private ARUpdaterService mUpdaterService;
    
    /**
     * Only handleBack sets this flag. Once it is true, the upload and download completion
     * callbacks stop opening result dialogs, so a callback that arrives after leaving does not pop
     * up a dialog.
     */
    private boolean mGoingBack = false;
    
    /**
     * Timestamps of the last applied progress update, in System.currentTimeMillis units. Upload
     * and download keep separate values so one phase's throttle does not suppress the other.
     */
    private long mLastUploadProgressUpdate = 0;
    private long mLastDownloadProgressUpdate = 0;
    /**
     * Last step and fraction passed to setProgress. They are kept so onSaveInstanceState can
     * persist what the screen is showing.
     */
    private float currentProgress;
    private int currentStep;
    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    private ARLabel mVersionInfoLabel;
    /**
     * Product items from the most recent version check. The list dialog toggles their isChecked
     * flags, and the OK handler in checkUpdates reads the flags back to build the selection.
     */
    private ArrayList<ProductItem> list;
    
    
    /**
     * Shared by cancel buttons and by dialogs that end the flow. Pressing one leaves the updater
     * through handleBack instead of just closing the dialog.
     */
    private View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
            handleBack();
        }
        
    };
    

    /**
     * Empty until filled from the device controller's notification dictionary or from saved state.
     * It is passed to the service's checkUpdates and checkUpload calls.
     */
    private String mDeviceSoftVersion = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View rootLayout = inflater.inflate(R.layout.arupdater, container, false);
        
        // get the device soft version
        if (getARActivity() != null
                && ((MainARActivity) getARActivity()).getDeviceController() != null)
        {
            ARBundle deviceControllerBundle = ((MainARActivity) getARActivity()).getDeviceController().getNotificationDictionary();
            // The version is present only after the device controller has stored the
            // product-version notification. Otherwise mDeviceSoftVersion keeps its current value.
            if(null != deviceControllerBundle && deviceControllerBundle.containsKey("DeviceControllerSettingsStateProductVersionChangedNotification"))
            {
                Bundle bundle = deviceControllerBundle.getBundle("DeviceControllerSettingsStateProductVersionChangedNotification");
                if ( null != bundle )
                {
                    mDeviceSoftVersion = bundle.getString("DeviceControllerSettingsStateProductVersionChangedNotificationSoftwareKey");
                }
            }
        }
        
        if (getActivity() != null)
        {
            // Starting the service as well as binding it means, under Android service rules, that
            // unbinding alone does not destroy it.
            getActivity().startService(new Intent(getActivity(), ARUpdaterService.class));
            // The connection callback arrives later on the main thread, so mUpdaterService is
            // still null for the rest of this method. The update flow itself begins in
            // onServiceConnected.
            getActivity().bindService(new Intent(getActivity(), ARUpdaterService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        progressStateImages = new ArrayList<ARImageView>();
        
        ARButton backButton = (ARButton) rootLayout.findViewById(R.id.arupdater_button_back);
        backButton.setBackgroundResource(R.drawable.common_icn_back);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                handleBack();
            }
        });
        backButton.setARTheme(ApplicationTheme.getPilotingButtonsTheme());
        
        ARFontUtils.applyFont(getActivity(), rootLayout);
        
        progressSlider = (ARCircularSlider) rootLayout.findViewById(R.id.arupdater_slider);
        ARTheme circleTheme = ApplicationTheme.getPilotingSettingsCircleTheme();
        // do not differentiate* disabled and normal colors
        circleTheme.setColorSetDisabled(circleTheme.getColorSetNormal());
        progressSlider.setFocusable(false);
        progressSlider.setARTheme(circleTheme);
        // This initial title stays only until the setProgress call below runs on the UI thread.
        // For steps 0 to 2, that call replaces the title with the step's own title.
        progressSlider.setTitle(ARApplication.getAppContext().getString(R.string.UP001018) + "...");
        // Disabled so the user cannot drag the slider. Its value changes only through setProgress.
        progressSlider.setEnabled(false);
        progressSlider.setDisplayValue("0 %");
        
        // always use '.' as decimal separator
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');

        // Formats with one decimal place and at least one integer digit, using the '.' separator
        // configured above.
        final DecimalFormat df = new DecimalFormat("#0.0", otherSymbols);
        
        progressSlider.setOnValueChangeListener(new ARCircularSlider.OnValueChangeListener()
        {
            @Override
            public void onValueChange(ARCircularSlider view, float newValue)
            {
                // newValue is a 0..1 fraction. For example, 0.4567 becomes 45.67, which formats as
                // "45.7 %".
                view.setDisplayValue(df.format(newValue * 100.0f) + " %");
            }
            
        });
        
        // The insertion order must match the step constants, because setProgress uses the list
        // index as the step number.
        progressStateImages.add((ARImageView) rootLayout.findViewById(R.id.arupdater_imageprogress1));
        progressStateImages.add((ARImageView) rootLayout.findViewById(R.id.arupdater_imageprogress2));
        progressStateImages.add((ARImageView) rootLayout.findViewById(R.id.arupdater_imageprogress3));
        
        ARTheme theme = ApplicationTheme.sidebarCellTheme();
        // The theme's normal background is set to white before it is applied to each step image.
        theme.getColorSetNormal().setBackgroundColor(getResources().getColor(R.color.white));
        for (ARImageView progressImage : progressStateImages)
        {
            progressImage.setARTheme(theme);
            progressImage.setImageResource(R.drawable.arupdater_icn_idle);
        }
        
        mVersionInfoLabel = (ARLabel) rootLayout.findViewById(R.id.arupdater_version_info_label);
        
        if (savedInstanceState != null)
        {
            // Restores the step and fraction after recreation, so the icons and slider resume
            // where they were instead of starting at zero.
            currentProgress = savedInstanceState.getFloat(ARUPDATER_CURRENTPROGRESS);
            currentStep = savedInstanceState.getInt(ARUPDATER_CURRENTSTEP);
            // If the saved bundle lacks this key, the version just read from the device controller
            // is kept.
            mDeviceSoftVersion = savedInstanceState.getString("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceSoftVersionKey", mDeviceSoftVersion);
        }
        else
        {
            // A fresh start begins at the downloading step with zero progress.
            currentProgress = 0.0f;
            currentStep = 0;
        }
        
        // Redraws the icons, title and slider for either the restored state or the fresh state.
        setProgress(currentStep, currentProgress);
        
        // Invoked directly with a null dictionary before the broadcast receiver is registered
        // below.
        onNotificationDictionaryChanged(null);
        
        // The receiver must be created before registerReceivers uses it.
        initBroadcastReceivers();
        registerReceivers();
        
        return rootLayout;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        // The home button is disabled and the action bar hidden while the updater runs.
        // onDestroyView turns both back on.
        getARActivity().setHomeButtonEnabled(false);
        if (getActivity() != null && getActivity().getActionBar() != null)
        {
            getActivity().getActionBar().hide();
        }
    }
    
    @Override
    public void onDestroyView()
    {
        Log.d(TAG, "destroying updater view");
        
        // Unregisters first so that no dictionary broadcast reaches the fragment while its view is
        // being torn down.
        unregisterReceivers();
        
        ARActivity activity = getARActivity();
        // The outer check skips the lock when no service was ever received. The inner check
        // repeats the test because onServiceDisconnected may clear the field meanwhile.
        if (mUpdaterService != null)
        {
            synchronized (mServiceLock)
            {
                if (mUpdaterService != null)
                {
                    mUpdaterService.dispose();
                }
            }
            if (activity != null)
            {
                // The service is unbound only when a service reference was received, and only when
                // the activity is still available.
                activity.unbindService(mServiceConnection);
            }
        }
        
        if (alertViewDialog != null)
        {
            // Dismisses any open dialog so it does not outlive the fragment's view.
            alertViewDialog.dismiss();
        }
        
        if(activity != null)
        {
            // Undoes the changes made in onViewCreated by re-enabling the home button and showing
            // the action bar again.
            activity.setHomeButtonEnabled(true);
            if (activity.getActionBar() != null)
            {
                activity.getActionBar().show();
            }
        }
        
        super.onDestroyView();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Persists what setProgress last recorded, plus the device version, so onCreateView can
        // rebuild the same screen.
        outState.putInt(ARUPDATER_CURRENTSTEP, currentStep);
        outState.putFloat(ARUPDATER_CURRENTPROGRESS, currentProgress);
        outState.putString("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceSoftVersionKey", mDeviceSoftVersion);
        super.onSaveInstanceState(outState);
    }
    
    // //////////////////////////////////////////////////////////////////////////
    // / Broadcast receivers
    // //////////////////////////////////////////////////////////////////////////
    
    private void initBroadcastReceivers()
    {
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);
    }
    
    private void registerReceivers()
    {
        // Registration and unregistration must use the same LocalBroadcastManager instance, which
        // both methods obtain from the application context.
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        // Only intents carrying this action reach notificationDictionaryReceiver.
        localBroadcastMgr.registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));
    }
    
    private void unregisterReceivers()
    {
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        localBroadcastMgr.unregisterReceiver(notificationDictionaryReceiver);
        
    }
    
    /**
     * Can be called from service callback threads. It records the values immediately, so they are
     * saved even when the activity is finishing, and posts the view changes to the UI thread.
     */
    private void setProgress(final int step, final float percentProgress)
    {
        currentStep = step;
        currentProgress = percentProgress;
        
        // With no activity, or one that is finishing, nothing is drawn, but currentStep and
        // currentProgress are still updated.
        if (getActivity() != null && !getActivity().isFinishing())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                
                @Override
                public void run()
                {
                    // For step 1, image 0 shows done, image 1 current and image 2 idle. A step of
                    // 3 or more would mark all three as done.
                    for (int i = 0; i < progressStateImages.size(); i++)
                    {
                        int imageResource = R.drawable.arupdater_icn_idle;
                        if (i < step)
                        {
                            imageResource = R.drawable.arupdater_icn_done;
                        }
                        else if (i == step)
                        {
                            imageResource = R.drawable.arupdater_icn_current;
                        }
                        progressStateImages.get(i).setImageResource(imageResource);
                    }
                    
                    // A step outside 0 to 2 keeps the current title and still updates the icons
                    // and the slider value.
                    switch (step)
                    {
                        case STATE_DOWNLOADING:
                            progressSlider.setTitle(ARApplication.getAppContext().getString(R.string.UP001011));
                            break;
                        case STATE_SENDING:
                            progressSlider.setTitle(ARApplication.getAppContext().getString(R.string.UP001003));
                            break;
                        case STATE_DRONE_RESET:
                            progressSlider.setTitle(ARApplication.getAppContext().getString(R.string.UP001004));
                            break;
                        default:
                            break;
                    }
                    
                    // Callers pass a 0..1 fraction. The service callbacks divide their percentages
                    // by 100 before calling this method.
                    progressSlider.setValue(percentProgress);
                }
            });
        }
        
    }
    
    /**
     * Updates services binding
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the field under the lock means later lock holders see null and skip their
            // service calls.
            synchronized (mServiceLock)
            {
                mUpdaterService = null;
            }
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            synchronized (mServiceLock)
            {
                // The cast requires the binder to be the in-process ARUpdaterServiceBinder
                // returned by the local service.
                mUpdaterService = ((ARUpdaterService.ARUpdaterServiceBinder) service).getService();
                
                // The listeners are registered before any check starts, so callbacks triggered by
                // checkUpdates or by the reset prompt reach this fragment.
                mUpdaterService.registerUploadingListener(mUploadingListener);
                mUpdaterService.registerDownloadingListener(mDownloadingListener);
                
                ARUpdaterService.UpdaterState state = mUpdaterService.getState();
                switch (state)
                {
                    // When the service is already waiting for a reset, the screen jumps to the
                    // last step at 100% and asks for a reboot without checking again.
                    case STATE_PLF_ASK_RESET:
                        // Step 2 at 1.0 marks the first two icons as done and the third as
                        // current.
                        setProgress(STATE_DRONE_RESET, 1.0f);
                        
                        displayAskResetDialog();
                        break;
                    
                    // Updater in ready state, check for a product to update
                    default:
                        // checkUpdates locks mServiceLock again while already holding it, which is
                        // allowed because Java monitors are reentrant.
                        checkUpdates();
                        break;
                }
            }            
        }
    };
    
    /**
     * Receives the service's upload events. Each handler either routes UI work through
     * runOnUiThread or calls setProgress, which posts its own view changes.
     */
    private final ARUpdaterUploadingListener mUploadingListener = new ARUpdaterUploadingListener()
    {
        
        @Override
        public void onPlfUploadingReady(final ARDISCOVERY_PRODUCT_ENUM product, final String productVersion, final String localVersion)
        {
            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Display the the new and existing version
                        mVersionInfoLabel.setText(productVersion + " -> " + localVersion);
                        
                        // askForUploading posts the confirmation dialog to the UI thread again,
                        // even though this call already runs on it.
                        askForUploading(product, productVersion, localVersion);
                    }
                });
            }
        }
        
        @Override
        public void onPlfUploadingProgress(final float progress)
        {
            // Throttled with its own timestamp. Dropped callbacks change nothing, and a later
            // callback shows the newer value.
            final long currentTime = System.currentTimeMillis();
            if (currentTime - mLastUploadProgressUpdate > ARUPDATER_PROGRESS_UDPATE_MIN_TIME_MS)
            {
                // The service reports a percentage. For example, 42.0 becomes 0.42 on the sending
                // step.
                setProgress(STATE_SENDING, progress / 100.0f);
                mLastUploadProgressUpdate = currentTime;
            }
        }
        
        @Override
        public void onPlfUploadingComplete(final ARUPDATER_ERROR_ENUM result)
        {
            if (getActivity() != null)
            {   
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Clears the version label on every result before the outcome is handled.
                        mVersionInfoLabel.setText("");

                        // After handleBack, the result is ignored so that no dialog appears over
                        // the welcome screen.
                        if (!mGoingBack)
                        {
                            if (result == ARUPDATER_ERROR_ENUM.ARUPDATER_OK)
                            {
                                // A successful upload advances to the reset step at full progress
                                // and asks the user to reboot.
                                setProgress(STATE_DRONE_RESET, 1.0f);
                                
                                displayAskResetDialog();
                            }
                            else if(result == ARUPDATER_ERROR_ENUM.ARUPDATER_ERROR_PLF_FILE_NOT_FOUND)
                            {
                                // A missing firmware file ends the flow. This dialog has no cancel
                                // button, and its positive button leaves through
                                // mCancelClickListener.
                                displayAlertDialog(
                                        ARApplication.getAppContext().getString(R.string.UP001014),
                                        ARApplication.getAppContext().getString(R.string.UP001008),
                                        mCancelClickListener, false);
                            }
                            else 
                            {
                                // Any other error offers a retry, which runs checkUpload again.
                                // The cancel button leaves the updater.
                                displayAlertDialog(
                                        ARApplication.getAppContext().getString(R.string.UP001010),
                                        ARApplication.getAppContext().getString(R.string.UP001008),
                                        new View.OnClickListener()
                                        {
                                            
                                            @Override
                                            public void onClick(View v)
                                            {
                                                alertViewDialog.dismiss();
                                                synchronized (mServiceLock)
                                                {
                                                    checkUpload();
                                                }
                                            }
                                        }, true);
                            }
                            
                        }
                    }
                });
            }
        
        }
        
        @Override
        public void onPlfUpdatingBluetoothPaired()
        {
            // Dismisses whichever dialog is current, normally the pairing notice that
            // onPlfUpdatingBluetoothPairing opened.
            if (alertViewDialog != null)
            {
                alertViewDialog.dismiss();
            }
        }
        
        @Override
        public void onPlfUpdatingBluetoothPairing()
        {
            // Inform the user while the bluetooth pairing is in progress
            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The pairing notice's only button just closes the dialog, and the flow
                        // continues when pairing finishes.
                        displayAlertDialog(
                            ARApplication.getAppContext().getString(R.string.UP001028),
                            ARApplication.getAppContext().getString(R.string.UP001008),
                            new View.OnClickListener()
                            {

                                @Override
                                public void onClick(View v)
                                {
                                    alertViewDialog.dismiss();
                                }
                            }, false);
                    }
                });
            }
        }

    };
        
    /**
     * Receives the service's download and availability events. The completion and availability
     * handlers decide whether the flow goes on to downloading, to the upload check, or to a final
     * dialog.
     */
    private final ARUpdaterDownloadingListener mDownloadingListener = new ARUpdaterDownloadingListener()
    {
        @Override
        public void onWillDownloadPlf(final ARDISCOVERY_PRODUCT_ENUM product, final String plfVersion)
        {
            // Update display of the product and version to download
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Shows the product name and the firmware version about to be downloaded.
                    mVersionInfoLabel.setText(ARDiscoveryService.getProductName(product) + " : "  + plfVersion);
                }
            });
        }
        
        @Override
        public void onPlfDownloadingProgress(final float progress)
        {
            // Uses the same throttle as uploads, but with the download timestamp, so the two
            // phases do not block each other.
            final long currentTime = System.currentTimeMillis();
            if (currentTime - mLastDownloadProgressUpdate > ARUPDATER_PROGRESS_UDPATE_MIN_TIME_MS)
            {
                setProgress(STATE_DOWNLOADING, progress / 100.0f);
                mLastDownloadProgressUpdate = currentTime;
            }
        }
        
        @Override
        public void onPlfDownloadingComplete(final ARUPDATER_ERROR_ENUM result)
        {
            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mVersionInfoLabel.setText("");
                    }
                });
                
                // A failed download offers a retry through the service's startDownloading. Cancel
                // leaves the updater, and nothing is shown if handleBack has already run.
                if (result != ARUPDATER_ERROR_ENUM.ARUPDATER_OK)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!mGoingBack)
                            {
                                displayAlertDialog(
                                        "Downloading failed: ",
                                        "Retry", new View.OnClickListener()
                                        {
                                            
                                            @Override
                                            public void onClick(View v)
                                            {
                                                alertViewDialog.dismiss();
                                                synchronized (mServiceLock)
                                                {
                                                    mUpdaterService.startDownloading();
                                                }

                                            }
                                        }, true);
                            } 
                        }
                   });
                }
                else
                {
                    // Forces the slider to 100%, because the throttle may have dropped the final
                    // progress callback. The flow then moves on to the upload check.
                    setProgress(STATE_DOWNLOADING, 1.0f);
                    checkUpload();
                }
                
            }
        }
        
        @Override
        public void onUpdateAvailable(int nbAvailableUpdates)
        {
            // With at least one update available, downloading starts on the UI thread. With zero,
            // the flow goes straight to checking whether an upload is needed.
            if (nbAvailableUpdates > 0)
            {
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            synchronized (mServiceLock)
                            {
                                mUpdaterService.startDownloading();
                            }
                        }
                    });
                }
            }
            else
            {
                checkUpload();
            }
        }
        
        @Override
        public void onInternetNeeded()
        {
            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Reports that internet access is needed. The only button leaves the
                        // updater.
                        displayAlertDialog(
                                ARApplication.getAppContext().getString(R.string.UP001014),
                                ARApplication.getAppContext().getString(R.string.UP001008),
                                mCancelClickListener, false);
                    }
                });
            }
        }
        
        @Override
        public void onAppOutOfDate()
        {
            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Reports that the application itself is out of date. The flow ends, and
                        // the only button leaves through handleBack.
                        displayAlertDialog(
                                ARApplication.getAppContext().getString(R.string.UP001019),
                                ARApplication.getAppContext().getString(R.string.UP001008),
                                mCancelClickListener, false);
                    }
                });
            }

        }
        
        @Override
        public void onProductUpToDate()
        {
            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Reports that the product is already up to date. The only button leaves
                        // the updater.
                        displayAlertDialog(
                                ARApplication.getAppContext().getString(R.string.UP001005),
                                ARApplication.getAppContext().getString(R.string.UP001008),
                                mCancelClickListener, false);
                    }
                });
            }
        }
    };
    
    
    // //////////////////////////////////////////////////////////////////////////
    // / Updates Management
    // //////////////////////////////////////////////////////////////////////////
    
    protected void checkUpdates()
    {
        // Takes one of two paths. With a connected device it asks the service to check that device
        // directly. Without one it fetches the versions available for previously seen products and
        // lets the user pick which ones to update.
        synchronized (mServiceLock)
        {
            if (mUpdaterService != null && getARActivity() != null)
            {
                final ARDiscoveryDeviceService service = ((MainARActivity) getARActivity()).getMainNavigationController().getCurrentService();
                final DeviceController deviceController = ((MainARActivity) getActivity()).getDeviceController();
                
                if (service != null )
                {
                    ARDISCOVERY_PRODUCT_ENUM produtToUpdate = ARDiscoveryService.getProductFromProductID(service.getProductID());
                    Log.d(TAG, "checking updates for product = [" + produtToUpdate + "], productID = [" + service.getProductID() + "]");
                    // The service answers through the download listener's onUpdateAvailable,
                    // onProductUpToDate, onInternetNeeded or onAppOutOfDate.
                    mUpdaterService.checkUpdates(service, deviceController, mDeviceSoftVersion);
                }
                else
                {
                    // The waiting dialog, with its spinner and cancel button, stays up until the
                    // version list arrives and replaces it.
                    displayWaitingDialog();

                    // Get the last used firmware versions
                    EnumMap<ARDISCOVERY_PRODUCT_ENUM, String> firmwareVersionsMap = FirmwareVersionChecker.getLastUsedFirmwareVersions(ARApplication.getAppContext());
                    
                    // Retrieve only products that has a firmware version
                    Set<ARDISCOVERY_PRODUCT_ENUM> firmwareVersionsKeys = firmwareVersionsMap.keySet();
                    ArrayList<ARDISCOVERY_PRODUCT_ENUM> productsList = new ArrayList<ARDISCOVERY_PRODUCT_ENUM>();
                    for(ARDISCOVERY_PRODUCT_ENUM product : firmwareVersionsKeys)
                    {
                        // Skips products whose recorded firmware version is null, so only products
                        // seen with a known version are queried.
                        if(firmwareVersionsMap.get(product) != null)
                        {
                            productsList.add(product);
                        }
                    }

                    // The result arrives through the listener, possibly off the UI thread, so the
                    // handler posts its work to the UI thread.
                    mUpdaterService.checkAvailableVersionsAsync(productsList.toArray(new ARDISCOVERY_PRODUCT_ENUM[productsList.size()]), 
                    new ARUpdaterCheckVersionsListener()
                    {
                        @Override
                        public void onUpdateVersionAvailable(final ArrayList<ProductItem> availableVersionList)
                        {
                            if (getActivity() != null)
                            {
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Stored in the field so that the OK handler reads the
                                        // isChecked flags the user toggled in the list dialog.
                                        list = availableVersionList;
                                        if (list.size() > 0)
                                        {
                                            // display alert to select the products to update
                                            displayAlertDialog(
                                                "", 
                                                ARApplication.getAppContext().getString(R.string.UP001008), //ok
                                                    new View.OnClickListener()
                                                    {
                                                    @Override
                                                    public void onClick(View v) 
                                                    {
                                                        // Collects the checked products, hands them to the
                                                        // service as its update list, and then reruns
                                                        // checkUpdates with the service and controller
                                                        // captured when this check began.
                                                        alertViewDialog.dismiss();
                                                        synchronized (mServiceLock)
                                                        {
                                                            ArrayList<ARDISCOVERY_PRODUCT_ENUM> productsListArray = new ArrayList<ARDISCOVERY_PRODUCT_ENUM>();
                                                            for (ProductItem item : list) {
                                                                Log.d(TAG, "item " + item.product + " is checked? " + item.isChecked);
                                                                    if(item.isChecked)
                                                                    {
                                                                        productsListArray.add(item.product);
                                                                    }
                                                            }
                                                            mUpdaterService.setUpdatesProductList(productsListArray);
                                                            mUpdaterService.checkUpdates(service, 
                                                            deviceController, mDeviceSoftVersion);
                                                        }
                                                        
                                                    }
                                                }, true, list); // cancel enabled
                                        }
                                        else
                                        {
                                            // Display no versions found alert
                                            displayAlertDialog(
                                                ARApplication.getAppContext().getString(R.string.UP001025),
                                                ARApplication.getAppContext().getString(R.string.UP001008),
                                                mCancelClickListener, false);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Asks the service to compare the connected device with the firmware stored under the app's
     * files directory. The outcome arrives through the uploading listener, either as
     * onPlfUploadingReady or onPlfUploadingComplete.
     */
    protected void checkUpload()
    {
        synchronized (mServiceLock)
        {
            if (mUpdaterService != null && getARActivity() != null)
            {
                ARDiscoveryDeviceService deviceService = ((MainARActivity) getARActivity()).getMainNavigationController().getCurrentService();
                if(deviceService != null) 
                {
                    mUpdaterService.checkUpload(deviceService, getARActivity().getFilesDir().getAbsolutePath(), mDeviceSoftVersion);
                }
                else
                {
                    // Without a current device, nothing can be uploaded, so an alert is shown
                    // whose only button leaves the updater.
                    getARActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            displayAlertDialog(
                                    ARApplication.getAppContext().getString(R.string.UP001016),
                                    ARApplication.getAppContext().getString(R.string.UP001008),
                                    mCancelClickListener, false);                      
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Asks the user to confirm before sending firmware. The device service and controller are
     * captured now, and the upload starts only when OK is pressed.
     */
    private void askForUploading(final ARDISCOVERY_PRODUCT_ENUM product, final String productVersion, final String localVersion)
    {
        synchronized (mServiceLock)
        {
            if (mUpdaterService != null && getARActivity() != null)
            {
                final ARDiscoveryDeviceService service = ((MainARActivity) getARActivity()).getMainNavigationController().getCurrentService();
                final DeviceController deviceController = ((MainARActivity) getActivity()).getDeviceController();
                
                if (service != null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {                            
                            //Display an alert to the user asking if he want to update
                            //
                            String text = ARApplication.getAppContext().getString(R.string.UP001006);

                            displayAlertDialog(
                                    text,
                                    ARApplication.getAppContext().getString(R.string.UP001008),
                                    new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            alertViewDialog.dismiss();
                                            // The remote-controller service is looked up at click
                                            // time, not when the prompt opened.
                                            ARDiscoveryDeviceService skyService = ((MainARActivity) getARActivity()).getMainNavigationController().getCurrentSkyControllerService();                                            
                                            mUpdaterService.startUploading(service, deviceController, skyService);
                                        }
                                    }, true);
                        }
                    });
                }
                else
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                          displayAlertDialog(
                                  ARApplication.getAppContext().getString(R.string.UP001016),
                                  ARApplication.getAppContext().getString(R.string.UP001008),
                                  mCancelClickListener, false);
                        }
                    });
                    
                }
                
                
            }
        }
    }
    
    /**
     * Requests a reboot through the device controller. It does nothing when there is no activity
     * or no controller.
     */
    protected void startReboot()
    {
        if (getActivity() != null)
        {
            DeviceController deviceController = ((MainARActivity) getActivity()).getDeviceController();
            if (deviceController != null)
            {
                deviceController.userRequestReboot();
            }
        }
    }
    
    /**
     * Shows a confirmation dialog whose OK runs checkUpdates and whose cancel leaves the updater
     * through mCancelClickListener.
     */
    private void askUpdateToUser()
    {
        if (getActivity() != null && !getActivity().isFinishing())
        {
            if (alertViewDialog != null)
            {
                alertViewDialog.dismiss();
            }
            ARAlertDialog.Builder dialogBuilder = new ARAlertDialog.Builder(getActivity());
            
            dialogBuilder.setTitle(ARApplication.getAppContext().getString(R.string.UP000000));
            dialogBuilder.setMessage(getResources().getString(R.string.UP001006));
            
            ARButton cancelButton = new ARButton(ARApplication.getAppContext());
            cancelButton.setText(ARApplication.getAppContext().getString(R.string.UP001007));
            dialogBuilder.setNegativeButton(cancelButton, mCancelClickListener);
            
            ARButton okButton = new ARButton(ARApplication.getAppContext());
            okButton.setText(ARApplication.getAppContext().getString(R.string.UP001008));
            dialogBuilder.setPositiveButton(okButton, new View.OnClickListener()
                    {
                        
                        @Override
                        public void onClick(View v)
                        {
                            alertViewDialog.dismiss();
                            checkUpdates();
                        }
                    });
            
            alertViewDialog = dialogBuilder.create();
            alertViewDialog.show();
        }
    }
    
    private void displayAlertDialog(String message, String positiveBtnTitle, View.OnClickListener onClickListener, boolean negativeBtnEnabled)
    {
        // Delegates with a null product list, so no list view is added to the dialog.
        displayAlertDialog(message, positiveBtnTitle, onClickListener, negativeBtnEnabled, null);        
    }

    private void displayAlertDialog(String message, String positiveBtnTitle, View.OnClickListener onClickListener, boolean negativeBtnEnabled, final ArrayList<ProductItem> list)
    {
        if (getActivity() != null && !getActivity().isFinishing())
        {
            // Dismisses the previous dialog, since only the dialog stored in alertViewDialog can
            // be dismissed later.
            if (alertViewDialog != null)
            {
                alertViewDialog.dismiss();
            }
            
            ARAlertDialog.Builder dialogBuilder = new ARAlertDialog.Builder(getActivity());
            
            dialogBuilder.setTitle(ARApplication.getAppContext().getString(R.string.UP000000));
            dialogBuilder.setMessage(message);
            
            ARButton okButton = new ARButton(ARApplication.getAppContext());
            okButton.setText(positiveBtnTitle);
            dialogBuilder.setPositiveButton(okButton, onClickListener);
            
            if(negativeBtnEnabled)
            {
                ARButton cancelButton = new ARButton(ARApplication.getAppContext());
                cancelButton.setText(ARApplication.getAppContext().getString(R.string.UP001007));
                // Cancel always goes through mCancelClickListener, so it leaves the updater
                // instead of only closing the dialog.
                dialogBuilder.setNegativeButton(cancelButton, mCancelClickListener);
            }
            
            // The dialog must be created before the product list can be added to it as an extra
            // element.
            alertViewDialog = dialogBuilder.create();
            if (null != list) 
            {
                ARTheme listTheme = new ARTheme();
                listTheme.getColorSetNormal().setTextColor(Color.BLACK);

                ARProductAdapter adapter = new ARProductAdapter(getActivity(), list, listTheme);
                ListView listView = new ListView(getActivity());
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
                    {
                        // Toggles the flag on the caller's list object and updates that row's icon
                        // in place. In checkUpdates this is the same list that the OK handler
                        // reads.
                        list.get(position).isChecked = !(list.get(position).isChecked);
                        ARImageView cb = (ARImageView)view.findViewById(R.id.product_checkbox);
                        if (list.get(position).isChecked)
                        {
                            cb.setImageResource(R.drawable.arupdater_icn_done);
                        }
                        else
                        {
                            cb.setImageResource(R.drawable.arupdater_icn_idle);
                        }
                    }

                });
                alertViewDialog.addElement(listView);
            }
            alertViewDialog.show();
        }
    }
    
    private void displayAskResetDialog()
    {
        // OK closes the dialog, requests the reboot, and then resets the service state if the
        // service is still bound. Cancel leaves the updater.
        displayAlertDialog(ARApplication.getAppContext().getString(R.string.UP001009),
                ARApplication.getAppContext().getString(R.string.UP001008),
                new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View arg0)
                    {
                        alertViewDialog.dismiss();
                        startReboot();
                        
                        synchronized (mServiceLock)
                        {
                            if (mUpdaterService != null)
                            {
                                mUpdaterService.resetState();
                            }
                        }
                                                
                    }
                }, true);
    }
    
    /**
     * Shows a progress dialog with a spinner and only a cancel button. It stays up until another
     * dialog replaces it or the user cancels.
     */
    private void displayWaitingDialog()
    {
        if (getActivity() != null && !getActivity().isFinishing())
        {
            if (alertViewDialog != null)
            {
                alertViewDialog.dismiss();
            }
            
            ARAlertDialog.Builder dialogBuilder = new ARAlertDialog.Builder(getActivity());
            
            dialogBuilder.setTitle(ARApplication.getAppContext().getString(R.string.UP000000));
            dialogBuilder.setMessage(ARApplication.getAppContext().getString(R.string.UP001018) + "...");
            
            ARButton cancelButton = new ARButton(ARApplication.getAppContext());
            cancelButton.setText(getString(R.string.UP001007));
            dialogBuilder.setNegativeButton(cancelButton, mCancelClickListener);
            
            dialogBuilder.setDisplaySpinner(true);
            
            alertViewDialog = dialogBuilder.create();
            alertViewDialog.show();
        }
    }
    
    @Override
    public boolean onBackPressed()
    {
        handleBack();
        // Returning true consumes the back press, so handleBack alone decides where navigation
        // goes.
        return true;
    }
    
    public void handleBack()
    {
        // Set before anything else so that completion callbacks already posted to the UI thread
        // see it and show no dialogs.
        mGoingBack = true;
        
        if (alertViewDialog != null)
        {
            alertViewDialog.dismiss();
        }
        
        if(getActivity() != null)
        {
            ((MainARActivity) getActivity()).displayDefaultWelcome();
        }
    }
    
    
    /**
     * Invoked by notificationDictionaryReceiver for each dictionary broadcast, and once from
     * onCreateView with a null argument.
     */
    @Override
    public void onNotificationDictionaryChanged(Bundle notificationDictionary)
    {
        
    }


}
