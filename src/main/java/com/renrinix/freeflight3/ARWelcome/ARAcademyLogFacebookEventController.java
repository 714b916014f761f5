/*
 * Logs a Facebook app event named AcademyRegistered when the academy manager service accepts the
 * user's saved sign-in credentials, and tries again each time the network reports internet access.
 * Network status broadcasts become CONNECT or DISCONNECT messages on one Handler. CONNECT binds
 * the ARAcademyManager service first if it is not yet bound. onServiceConnected then stores the
 * manager, sets academyServiceBound and posts CONNECT again, so the connection attempt follows the
 * bind. stop() drops queued work, then unbinds the service and unregisters the broadcast receiver.
 */
package com.renrinix.freeflight3.ARWelcome;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyConnectionListener;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.freeflight3.ARAcademyProfile.SignInFragment;
import com.renrinix.freeflight3.utils.ARNetworkStatusReceiver;

public class ARAcademyLogFacebookEventController {

    private static final String TAG = ARAcademyLogFacebookEventController.class.getSimpleName();

    /**
     * Message codes handled by the handler callback. The network receiver posts 2 and 3, the
     * service connection posts 2, CONNECT posts 1 while unbound, and stop() posts 4.
     */
    private static final int BIND_SERVICE_MESSAGE = 1;
    private static final int CONNECT_ACADEMY_MESSAGE = 2;
    private static final int DISCONNECT_ACADEMY_MESSAGE = 3;
    private static final int UNBIND_SERVICE_MESSAGE = 4;

    private ARAcademyManager academyManager;

    /**
     * True only from onServiceConnected until the UNBIND message is handled. It guards the
     * disconnect and unbind calls and keeps BIND from binding a second time.
     */
    private boolean academyServiceBound = false;


    public ARAcademyLogFacebookEventController() {
        super();

        Log.d(TAG, "start");

        // Registered before the request below, so any status broadcast that request triggers can
        // reach this receiver; it is unregistered in stop().
        LocalBroadcastManager.getInstance(ARApplication.getAppContext()).registerReceiver(networkStatusChangedBroadcastReceiver, new IntentFilter("com.renrinix.freeflight3.ARNetworkstatus.notificationStatuschangedKey"));

        ARNetworkStatusReceiver.requestInternetNotification();
    }

    /**
     * Field initializers run before the constructor body, so this handler exists before the
     * receiver is registered. With no Looper argument it uses the Looper of the thread that builds
     * this controller, so every case below runs there, one message at a time.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case BIND_SERVICE_MESSAGE:
                    handler.removeCallbacksAndMessages(BIND_SERVICE_MESSAGE);
                    // Skipped once bound, so repeated connect requests do not bind the service
                    // again. The result of the bind arrives later in onServiceConnected.
                    if (!academyServiceBound) {
                        ARApplication.getAppContext().bindService(new Intent(ARApplication.getAppContext(), ARAcademyManager.class), serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                    break;
                case CONNECT_ACADEMY_MESSAGE:
                    handler.removeCallbacksAndMessages(BIND_SERVICE_MESSAGE);
                    handler.removeCallbacksAndMessages(CONNECT_ACADEMY_MESSAGE);

                    // When unbound, this binds first. onServiceConnected then posts CONNECT again,
                    // and that message takes the connectAcademy branch.
                    if (academyServiceBound) {
                        connectAcademy();
                    } else {
                        handler.sendEmptyMessage(BIND_SERVICE_MESSAGE);
                    }
                    break;
                case DISCONNECT_ACADEMY_MESSAGE:
                    handler.removeCallbacksAndMessages(BIND_SERVICE_MESSAGE);
                    handler.removeCallbacksAndMessages(CONNECT_ACADEMY_MESSAGE);
                    handler.removeCallbacksAndMessages(DISCONNECT_ACADEMY_MESSAGE);

                    // Leaves the service bound, so a later CONNECT can reconnect without binding
                    // again.
                    if (academyServiceBound) {
                        academyManager.disconnect();
                    }
                    break;
                case UNBIND_SERVICE_MESSAGE:
                    handler.removeCallbacksAndMessages(BIND_SERVICE_MESSAGE);
                    handler.removeCallbacksAndMessages(CONNECT_ACADEMY_MESSAGE);
                    handler.removeCallbacksAndMessages(DISCONNECT_ACADEMY_MESSAGE);
                    handler.removeCallbacksAndMessages(UNBIND_SERVICE_MESSAGE);

                    // Unbinds only a binding this controller made, and clears the flag so a later
                    // BIND binds anew.
                    if (academyServiceBound) {
                        ARApplication.getAppContext().unbindService(serviceConnection);
                        academyServiceBound = false;
                    }
                    break;
            }
            return false;
        }
    });

    private final BroadcastReceiver networkStatusChangedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the network status action is handled. A missing IsInternetReachableIntentKey
            // extra counts as no internet and leads to a disconnect.
            if (intent != null && "com.renrinix.freeflight3.ARNetworkstatus.notificationStatuschangedKey".equals(intent.getAction())) {
                boolean internet = intent.getBooleanExtra("IsInternetReachableIntentKey", false);
                if (internet) {
                    handler.sendEmptyMessage(CONNECT_ACADEMY_MESSAGE);
                } else {
                    handler.sendEmptyMessage(DISCONNECT_ACADEMY_MESSAGE);
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            // The binder is cast to ARAcademyManager.LocalBinder to reach the service object
            // directly.
            academyManager = ((ARAcademyManager.LocalBinder) service).getService();
            academyServiceBound = true;

            handler.sendEmptyMessage(CONNECT_ACADEMY_MESSAGE);
        }
    };

    private ARAcademyConnectionListener arAcademyConnectionListener = new ARAcademyConnectionListener() {
        @Override
        public void onConnectionResponse(ARACADEMY_ERROR_ENUM error) {
            Log.d(TAG, "academy manager connection response : [" + error + "]");
            // Only a successful connection logs the app event; any other error value is only
            // written to the log.
            if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                AppEventsLogger.newLogger(ARApplication.getAppContext()).logEvent("AcademyRegistered");
            }
        }
    };

    private void connectAcademy() {
        try {
            // Does nothing while the manager is missing or already connected, so repeated CONNECT
            // messages caused by network changes do not reconnect. An ARAcademyException thrown
            // here goes to the outer catch.
            if (null != academyManager && academyManager.isConnected() == false) {
                String[] datas = SignInFragment.getSavedUser();
                // Needs both a signed-in status and saved data. datas[0] is used as the login and
                // datas[1] as the password, and if either is null no connection is made.
                if (SignInFragment.getLoginStatus() && null != datas) {
                    String login = datas[0];
                    String password = datas[1];

                    if (null != login && null != password) {
                        try {
                            // The connection is asynchronous; its result comes back through
                            // arAcademyConnectionListener.
                            academyManager.asyncConnect(login, password, arAcademyConnectionListener);
                        } catch (ARAcademyException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (ARAcademyException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        Log.d(TAG, "stop");

        // Passing null removes every pending message and callback, so only the unbind below stays
        // queued. That unbind runs later on the handler's thread, not inside stop().
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(UNBIND_SERVICE_MESSAGE);

        LocalBroadcastManager.getInstance(ARApplication.getAppContext()).unregisterReceiver(networkStatusChangedBroadcastReceiver);
    }
}
