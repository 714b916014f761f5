package com.renrinix.freeflight3.ARWelcome.academy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

public abstract class ServiceConnection<I extends IBinder> {

    private static final String TAG = "ServiceConnection";

    private static final boolean VERBOSE = true;

    @NonNull
    private final Context mContext;

    @NonNull
    private final Intent mServiceIntent;

    @Nullable
    private I mService;

    /**
     * Set to true only by close() and never reset here; once true it ends every wait in
     * getService().
     */
    private boolean mClosed;

    @NonNull
    private final android.content.ServiceConnection mConnection =
            new android.content.ServiceConnection() {

                @Override
                public void onServiceConnected(@NonNull final ComponentName name,
                                               @NonNull final IBinder service) {
                    Log.v(TAG, "Connected to service " + service);
                    // The write and notifyAll() happen under the same monitor that getService()
                    // waits on, so a waiting thread cannot miss the wake-up. notifyAll() wakes
                    // every waiter.
                    synchronized (ServiceConnection.this) {
                        mService = castService(service);
                        Log.v(TAG, "mService " + mService);
                        ServiceConnection.this.notifyAll();
                    }
                }

                @Override
                public void onServiceDisconnected(@NonNull final ComponentName name) {
                    Log.w(TAG, "Unexpectedly disconnected from service");
                    synchronized (ServiceConnection.this) {
                        mService = null;
                    }
                    // Binds again with the same connection object, so the next onServiceConnected
                    // fills mService and releases threads blocked in getService().
                    mContext.bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
                }
            };

    public ServiceConnection(@NonNull final Context context,
                             @NonNull final String servicePackageName,
                             @NonNull final String serviceClassName) {
        this(context, servicePackageName, serviceClassName, null);
    }

    public ServiceConnection(@NonNull final Context context,
                             @NonNull final Class service) {
        // Keeps the application context, so the binding is not tied to the lifetime of an activity
        // passed in.
        mContext = context.getApplicationContext();
        mServiceIntent = new Intent(mContext, service);
    }

    public ServiceConnection(@NonNull final Context context,
                             @NonNull final Class service,
                             @NonNull final String action) {
        mContext = context.getApplicationContext();
        mServiceIntent = new Intent(mContext, service);
        mServiceIntent.setAction(action);
    }

    public ServiceConnection(@NonNull final Context context,
                             @NonNull final String servicePackageName,
                             @NonNull final String serviceClassName,
                             @Nullable final String action) {
        mContext = context.getApplicationContext();
        mServiceIntent = new Intent();
        // If the class can be loaded in this process, the intent targets it directly. Otherwise
        // the component is named by package and class strings.
        try {
            mServiceIntent.setClass(mContext, Class.forName(serviceClassName));
        } catch (final ClassNotFoundException e) {
            mServiceIntent.setClassName(servicePackageName, serviceClassName);
        }
        if (action != null) {
            mServiceIntent.setAction(action);
        }
    }

    /**
     * Called under this object's monitor from onServiceConnected, and its result becomes what
     * getService() returns.
     */
    protected abstract I castService(@NonNull IBinder service);

    public final void open() {
        // The service is started as well as bound, so it is not destroyed when the last binding is
        // removed.
        mContext.startService(mServiceIntent);
        Log.v(TAG, "Binding to service");
        mContext.bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public final void close() {
        Log.v(TAG, "Unbinding from service");
        // Unbinds first, then marks the connection closed and wakes waiters. Blocked getService()
        // calls then return whatever mService holds, which may be null.
        mContext.unbindService(mConnection);
        synchronized (ServiceConnection.this) {
            mClosed = true;
            ServiceConnection.this.notifyAll();
        }
    }

    @NonNull
    public final Context getContext() {
        return mContext;
    }

    /**
     * Only logs a warning when closed and does not throw, so callers carry on either way.
     */
    void checkNotClosed() {
        synchronized (ServiceConnection.this) {
            if (mClosed) {
                Log.w(TAG, "Service is closed");
            }
        }
    }

    /**
     * Blocks the calling thread, and connection callbacks arrive on the main thread, so it must be
     * called off that thread. Returns null only if the connection is closed before any service has
     * connected.
     */
    @Nullable
    @WorkerThread
    public final I getService() {
        boolean interrupted = false;
        synchronized (ServiceConnection.this) {
            // The loop re-checks both conditions after every wake-up, which covers spurious
            // wake-ups and wake-ups caused by close().
            while (mService == null && !mClosed) {
                Log.v(TAG, "Waiting for service connection");
                try {
                    ServiceConnection.this.wait();
                } catch (final InterruptedException e) {
                    // Remembers the interrupt but keeps waiting; an interrupt alone does not
                    // end the loop. The flag is restored once the loop ends.
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            return mService;
        }
    }
}
