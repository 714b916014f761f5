// Stand-in for the Facebook SDK's UiLifecycleHelper (the Facebook SDK is not available here): no
// Facebook dialog or login can be pending, so it has no results to hand on.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper
{
    /**
     * Both arguments are ignored, so the callback is never called, unlike in the SDK.
     */
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback)
    {
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall)
    {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback facebookDialogCallback)
    {
    }
}
