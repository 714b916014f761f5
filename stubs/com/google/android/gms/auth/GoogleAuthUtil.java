// Stand-in for the Play services GoogleAuthUtil (the Play services library is not available
// here): no token can be had without the services and the network, so getToken fails as offline.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil
{
    private GoogleAuthUtil()
    {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException
    {
        throw new IOException("NetworkError: no token service reachable for " + scope);
    }
}
