// Stand-in for the Play services GooglePlayServicesUtil (the Play services library is not
// available here). The stand-ins in stubs/com/google/android/gms are the services here, so the
// availability check answers SUCCESS and the screens that need them open on the stand-in map.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil
{
    private GooglePlayServicesUtil()
    {
    }

    public static int isGooglePlayServicesAvailable(Context context)
    {
        return ConnectionResult.SUCCESS;
    }

    /** A dialog telling the user what is wrong with the services; the request code is unused. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
    {
        final String message;
        switch (errorCode)
        {
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = "Google Play services must be updated.";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = "Google Play services are disabled.";
                break;
            case ConnectionResult.SERVICE_INVALID:
                message = "The installed Google Play services are not authentic.";
                break;
            // SUCCESS also falls here and gets a dialog, where Play services returns null for it.
            default:
                message = "Google Play services are not installed on this device.";
                break;
        }
        // The button only dismisses the dialog; nothing is started to resolve the error.
        return new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).create();
    }
}
