/*
 * On every broadcast it receives, starts ARMacgyverUploadService with a plain explicit intent; the
 * service itself checks network and share settings.
 */
package com.renrinix.freeflight3.macgyver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ARMacgyverUploadServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent arMacgyverUploadServiceIntent = new Intent(context, ARMacgyverUploadService.class);
        context.startService(arMacgyverUploadServiceIntent);
    }
}
