/*
 * Hands every received broadcast to ARHelpService.saveHelpPages with the receiving context,
 * whatever the intent.
 */
package com.renrinix.freeflight3.ARHelp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that saves the help web pages.
 */
public class ARHelpReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        ARHelpService.saveHelpPages(context);
    }
}
