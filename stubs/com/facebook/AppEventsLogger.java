// Stand-in for the Facebook SDK's AppEventsLogger (the Facebook SDK is not available here): the
// events are only written to the Android log, nothing is sent.
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger
{
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger()
    {
    }

    public static AppEventsLogger newLogger(Context context)
    {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName)
    {
        Log.i(TAG, "event " + eventName);
    }

    public void logEvent(String eventName, double valueToSum)
    {
        Log.i(TAG, "event " + eventName + " value " + valueToSum);
    }

    public void logEvent(String eventName, Bundle parameters)
    {
        Log.i(TAG, "event " + eventName + " " + parameters);
    }
}
