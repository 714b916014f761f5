/*
 * Stand-in for the SDK's system-abstraction layer (arsal): ARSALPrint writes to android.util.Log,
 * dropping messages less severe than the minimum level (default: warnings and worse).
 */
package com.renrinix.arsdk.arsal;

import android.util.Log;

public class ARSALPrint
{
    private static volatile ARSAL_PRINT_LEVEL_ENUM minimumLevel = ARSAL_PRINT_LEVEL_ENUM.ARSAL_PRINT_WARNING;

    public static void setMinimumLogLevel(ARSAL_PRINT_LEVEL_ENUM level)
    {
        minimumLevel = level;
    }

    private static boolean shows(ARSAL_PRINT_LEVEL_ENUM level)
    {
        return level.getValue() <= minimumLevel.getValue();
    }

    public static void e(String tag, String msg)
    {
        if (shows(ARSAL_PRINT_LEVEL_ENUM.ARSAL_PRINT_ERROR))
        {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable tr)
    {
        if (shows(ARSAL_PRINT_LEVEL_ENUM.ARSAL_PRINT_ERROR))
        {
            Log.e(tag, String.valueOf(msg), tr);
        }
    }

    public static void w(String tag, String msg)
    {
        if (shows(ARSAL_PRINT_LEVEL_ENUM.ARSAL_PRINT_WARNING))
        {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg)
    {
        if (shows(ARSAL_PRINT_LEVEL_ENUM.ARSAL_PRINT_INFO))
        {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg)
    {
        if (shows(ARSAL_PRINT_LEVEL_ENUM.ARSAL_PRINT_DEBUG))
        {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
