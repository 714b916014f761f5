// Stand-in for the Facebook SDK's Session (the Facebook SDK and the Facebook sign-in service are
// not available here): no session ever opens. There is never an active or cached session, and
// opening one reports CLOSED_LOGIN_FAILED to the status callback.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.Collections;
import java.util.List;

public class Session
{
    public interface StatusCallback
    {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest
    {
        /**
         * The arguments are dropped here, while the SDK keeps them for the permission request.
         */
        public NewPermissionsRequest(Activity activity, String... permissions)
        {
        }

        public NewPermissionsRequest(Fragment fragment, String... permissions)
        {
        }
    }

    private SessionState state = SessionState.CREATED;

    private Session()
    {
    }

    public static Session getActiveSession()
    {
        return null;
    }

    public static Session openActiveSessionFromCache(Context context)
    {
        return null;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback)
    {
        return failLogin(callback);
    }

    public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI, StatusCallback callback)
    {
        return failLogin(callback);
    }

    private static Session failLogin(final StatusCallback callback)
    {
        final Session session = new Session();
        session.state = SessionState.CLOSED_LOGIN_FAILED;
        if (callback != null)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.call(session, SessionState.CLOSED_LOGIN_FAILED,
                            new IllegalStateException("Facebook sign-in is not available on this device"));
                }
            });
        }
        return session;
    }

    public boolean isOpened()
    {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public List<String> getPermissions()
    {
        return Collections.emptyList();
    }

    /** Needs an open session, which never exists here. */
    public void requestNewPublishPermissions(NewPermissionsRequest request)
    {
        throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open");
    }

    public void closeAndClearTokenInformation()
    {
        // Only the state changes here; the SDK also clears the cached token.
        state = SessionState.CLOSED;
    }
}
