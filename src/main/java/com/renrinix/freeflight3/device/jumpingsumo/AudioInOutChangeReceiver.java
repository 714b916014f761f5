/*
 * A singleton broadcast receiver that turns headset-plug intents into one listener callback with
 * plugged and microphone flags. The listener is set with addListener and cleared with
 * removeListener. Only the most recent listener is called.
 */
package com.renrinix.freeflight3.device.jumpingsumo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class AudioInOutChangeReceiver extends BroadcastReceiver {

    private static final String TAG = AudioInOutChangeReceiver.class.getSimpleName();

    /**
     * Created on the first getInstance call and shared after that.
     */
    private static AudioInOutChangeReceiver mInstance;

    interface IListener {
        void onHeadsetStateChange(boolean isPlugged, boolean containsMic);
    }

    /**
     * Only one listener is held; addListener replaces any earlier one.
     */
    private IListener mListener;

    public static AudioInOutChangeReceiver getInstance() {
        if ( mInstance == null ) {
            mInstance = new AudioInOutChangeReceiver();
        }

        return mInstance;
    }

    public void addListener( IListener p_listener ) {
        mListener = p_listener;
    }

    public void removeListener() {
        mListener = null;
    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        String action = intent.getAction();
        // Null or empty actions are ignored.
        if (!TextUtils.isEmpty(action)) {
            Log.d(TAG, "onReceive " + action);
            if (action.equals(Intent.ACTION_HEADSET_PLUG)){
                updateHeadSetDeviceInfo( context, intent );
            }
        }
    }

    public void updateHeadSetDeviceInfo( Context context, Intent intent ) {
        // Missing extras default to -1, which the checks below treat as unplugged and without a
        // microphone.
        int state = intent.getIntExtra("state", -1);
        String name = intent.getStringExtra("name");
        int microphone = intent.getIntExtra("microphone", -1);

        switch (state)
        {
            case 0:
                Log.v(TAG, "Headset is unplugged");
                break;
            case 1:
                Log.v(TAG, "Headset is plugged");
                break;
            default:
                Log.d(TAG, "I have no idea what the headset state is");
        }

        // Any state other than 1, including the default case above, counts as unplugged.
        boolean isHeadSetPlugged = (state == 1);
        boolean containsMic = (microphone == 1);

        // With no listener set, the event is only logged.
        if ( mListener != null ) {
            mListener.onHeadsetStateChange( isHeadSetPlugged, containsMic );
        }
    }

}
