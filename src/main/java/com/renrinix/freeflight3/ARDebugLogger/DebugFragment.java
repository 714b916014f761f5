/*
 * Shows the debug screen: a filename field prefilled with a timestamped name, a comment field, and
 * Reset and Send buttons. While the view is built, it binds to LogcatDebugService. The connection
 * callbacks store or clear the service reference, and the click handler acts only while one is
 * held. Reset restarts the log capture, and Send hands the typed filename and comment to the
 * service's upload on a background thread.
 */
package com.renrinix.freeflight3.ARDebugLogger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.freeflight3.debug.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugFragment extends ARFragment
        implements View.OnClickListener
{
    private static final String TAG = DebugFragment.class.getSimpleName();
    /**
     * Default remote filename prefix. The SDF_FORMAT time is appended to it, giving the prefix
     * followed by year-month-day_hour:minute:second, and the service later adds .log.
     */
    private static final String REMOTE_FILENAME     = "ARFreeFlight3_DEBUG_Android_";
    private static final String SDF_FORMAT          = "yyyy-MM-dd_HH:mm:ss";
    private static final SimpleDateFormat SDF_DATE  = new SimpleDateFormat(SDF_FORMAT);

    private Button mReset                   = null;
    private Button mSend                    = null;
    private EditText mFilename              = null;
    private EditText mComment               = null;

    /**
     * Guards mService, which the connection callbacks write and the click handler reads.
     */
    private final Object mServiceLock       = new Object();
    private LogcatDebugService mService     = null;
    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log.d(TAG, "onServiceConnected");
            synchronized (mServiceLock)
            {
                // The binder comes from LogcatDebugService.onBind, whose getService returns the
                // service instance itself.
                mService = ((LogcatDebugService.LogcatDebugServiceBinder) service)
                        .getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            synchronized (mServiceLock)
            {
                mService = null;
            }
        }
    };

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");
        final View root = inflater.inflate(R.layout.logcat_debug, container, false);

        mReset = (Button) root.findViewById(R.id.logcat_debug_reset_button);
        mReset.setOnClickListener(this);
        mSend = (Button) root.findViewById(R.id.logcat_debug_send_button);
        mSend.setOnClickListener(this);
        mFilename = (EditText) root.findViewById(R.id.logcat_debug_filename);
        // Each new view proposes a name from the current time, so successive sends go to different
        // remote files unless the user edits the name.
        String now_str = SDF_DATE.format(new Date());
        String remoteFilename = REMOTE_FILENAME + now_str;
        mFilename.setText(remoteFilename);
        mComment = (EditText) root.findViewById(R.id.logcat_debug_comment);

        // BIND_AUTO_CREATE creates the service if needed. The connection arrives later through
        // mServiceConnection, so until then mService is null and both buttons do nothing.
        getActivity().bindService(new Intent(getActivity(), LogcatDebugService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        return root;
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.logcat_debug_reset_button)
        {
            Log.d(TAG, "onClick reset");
            synchronized (mServiceLock)
            {
                if (mService != null)
                {
                    Log.d(TAG, "onClick restart log");
                    mService.restartLogcat();
                }
            }
        }
        else if (v.getId() == R.id.logcat_debug_send_button)
        {
            Log.d(TAG, "onClick send");
            synchronized (mServiceLock)
            {
                if (mService != null)
                {
                    Log.d(TAG, "onClick calling ftpPut");
                    final String filename = mFilename.getText().toString();
                    final String comment = mComment.getText().toString();
                    // The text is read here on the UI thread and the service is copied to a local,
                    // so the upload thread never touches the views or mService, which a disconnect
                    // may clear.
                    final LogcatDebugService service = mService;
                    // ftpPut waits for each upload to finish, so it runs on its own thread rather
                    // than in the click handler.
                    new Thread(new Runnable() { @Override public void run() { service.ftpPut(filename, comment); } }).start();
                }
            }
        }
    }
}
