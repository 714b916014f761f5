/*
 * Shows the road-plan timeline's back, folder and play buttons and forwards their clicks to a
 * listener. onCreateView takes that listener from the activity's center fragment when it is a
 * timeline controller. Two local broadcast receivers keep the play button in step with the device:
 * start and stop notifications show or hide it, and notification-dictionary changes switch it
 * between play and stop through isScriptStarted. displayPlayButton remembers whether play may be
 * shown, so showPlayButtonIfNeeded can restore it after a folder click hides it. Receivers
 * registered in onCreateView are unregistered in onDestroy.
 */
package com.renrinix.freeflight3.ARRoadPlan.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_PLAYSCRIPTCHANGED_RESULTCODE_ENUM;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.freeflight3.ARRoadPlan.R;
import com.renrinix.freeflight3.arplan.ARPlanTheme;
import com.renrinix.freeflight3.menusmanager.MainARActivity;

import java.io.Serializable;

public class ARRoadPlanTimelineButtons extends ARFragment implements NotificationDictionaryReceiverDelegate {

    private static final String TAG = ARRoadPlanTimelineButtons.class.getSimpleName();
    private static final String ARTIMELINE_VIEWCONTROLLER_LISTENER_KEY = "ARTIMELINE_VIEWCONTROLLER_LISTENER_KEY";

    /**
     * Play and stop share one button, and isScriptStarted decides which of the two callbacks a
     * click sends.
     */
    public interface OnTimelineButtonClickListener extends Serializable {
        void onBackButtonClick (View view);
        void onFolderButtonClick (View view);
        void onPlayButtonClick (View view);
        void onStopButtonClick (View view);
    }

    private ARButton backButton;
    private ARButton folderButton;
    private ARButton playButton;

    private OnTimelineButtonClickListener listener;

    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    private BroadcastReceiver receiver;
    /**
     * Set true when a Jumping Sumo controller is present or a did-start broadcast arrives, and
     * false on a will-stop broadcast or when no such controller exists.
     */
    private boolean displayPlayButton;
    /**
     * Stays false until a play-script-changed notification arrives, so the first click on the
     * button sends play.
     */
    private boolean isScriptStarted;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When the center fragment is some other type, the listener stays null until the setter is
        // called, and every click is ignored.
        if (getARActivity().getCenterFragment() instanceof  ARRoadPlanTimelineController) {
            listener = (ARRoadPlanTimelineController) getARActivity().getCenterFragment();
        }

        View rootView = inflater.inflate(R.layout.timeline_buttons, container, false);

        ARTheme buttonsTheme = ARPlanTheme.timelineButtonsTheme();

        backButton = (ARButton) rootView.findViewById(R.id.btn_back);
        folderButton = (ARButton) rootView.findViewById(R.id.btn_folder);
        playButton = (ARButton) rootView.findViewById(R.id.btn_play);

        backButton.setARTheme(buttonsTheme);
        folderButton.setARTheme(buttonsTheme);
        playButton.setARTheme(ARPlanTheme.timelineTransparentButtonsTheme());

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onBackButtonClick(v);
            }
        });

        folderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Both buttons are hidden before the callback runs; showFolderButton and
                    // showPlayButtonIfNeeded bring them back.
                    folderButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    listener.onFolderButtonClick(v);
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (isScriptStarted == true){
                        listener.onStopButtonClick(v);
                    }
                    else {
                        listener.onPlayButtonClick(v);
                    }
                }
            }
        });

        // The filter below admits only did-start and will-stop, so any action that is not
        // did-start is treated as a stop and hides the button.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("DeviceControllerDidStartNotification")) {
                    Log.d(TAG, "onReceive didstart") ;
                    playButton.setVisibility(View.VISIBLE);
                    displayPlayButton = true;
                } else {
                    Log.d(TAG, "onReceive didstop") ;
                    playButton.setVisibility(View.GONE);
                    displayPlayButton = false;
                }
            }
        };

        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);

        // Dictionary-changed broadcasts reach onNotificationDictionaryChanged through this
        // receiver.
        LocalBroadcastManager.getInstance(getARActivity().getApplicationContext()).registerReceiver(notificationDictionaryReceiver, new IntentFilter("DeviceControllerNotificationDictionaryChanged"));

        IntentFilter intentFilter = new IntentFilter("DeviceControllerDidStartNotification");
        intentFilter.addAction("DeviceControllerWillStopNotification");
        LocalBroadcastManager.getInstance(getARActivity()).registerReceiver(receiver, intentFilter);

        DeviceController deviceController = ((MainARActivity)getARActivity()).getDeviceController();
        // Play is offered only when the activity's device controller is a Jumping Sumo one. A null
        // or other controller hides the button, though a later did-start broadcast can still show
        // it.
        if ((deviceController == null || !(deviceController instanceof JumpingSumoDeviceController))) {
            displayPlayButton = false;
            playButton.setVisibility(View.GONE);
        } else {
            displayPlayButton = true;
        }

        return rootView;
    }

    @Override
    public void onDestroy() {

        // Both receivers are removed here so that later broadcasts no longer touch this fragment's
        // views.
        LocalBroadcastManager.getInstance(getARActivity()).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(getARActivity()).unregisterReceiver(notificationDictionaryReceiver);
        super.onDestroy();
    }

    public OnTimelineButtonClickListener getOnTimelineButtonClickListener() {
        return listener;
    }

    public void setOnTimelineButtonClickListener(OnTimelineButtonClickListener listener) {
        this.listener = listener;
    }

    public void showFolderButton () {

        // The null check covers calls made before onCreateView has found the button.
        if (folderButton != null ) folderButton.setVisibility(View.VISIBLE);
    }

    public void showPlayButtonIfNeeded ()
    {
        // playButton is used without a null check, so this must be called only after onCreateView
        // has run.
        if (displayPlayButton == true)
        {
            playButton.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onNotificationDictionaryChanged(Bundle notificationDictionary)
    {
        if (notificationDictionary != null) {
            if(notificationDictionary.containsKey("JumpingSumoDeviceControllerRoadPlanStatePlayScriptChangedNotification"))
            {
                // Play script state changed: switch the button between play and stop
                Bundle playScriptChangedPreSDK201 = notificationDictionary.getBundle("JumpingSumoDeviceControllerRoadPlanStatePlayScriptChangedNotification");
                int resultCode = playScriptChangedPreSDK201.getInt("JumpingSumoDeviceControllerRoadPlanStatePlayScriptChangedNotificationResultCodeKey");

                ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_PLAYSCRIPTCHANGED_RESULTCODE_ENUM result = ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_PLAYSCRIPTCHANGED_RESULTCODE_ENUM.getFromValue(resultCode);
                // Only SCRIPT_STARTED shows the stop image and makes the next click send stop;
                // every other result code restores the play image and the play callback.
                if (result.equals(ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_PLAYSCRIPTCHANGED_RESULTCODE_ENUM.ARCOMMANDS_JUMPINGSUMO_ROADPLANSTATE_PLAYSCRIPTCHANGED_RESULTCODE_SCRIPT_STARTED) == true)
                {
                    isScriptStarted = true;
                    playButton.setBackgroundResource(R.drawable.btn_stop);

                } else {
                    isScriptStarted = false;
                    playButton.setBackgroundResource(R.drawable.btn_play);
                }

            }
        }
    }
}
