/*
 * Signs the user in to Facebook, reads the account name, and shares photos, videos or links,
 * reporting each outcome to a single listener. Sharing first tries the native share dialog. When
 * that is unavailable, it posts through Graph requests, which need the publish_actions permission.
 * If the session is open but lacks that permission, it asks for it. The pending-permission flag
 * set at that point is read by statusCallback to tell a refused permission apart from a normal
 * sign-in. The host must forward activity results to onFBActivityResult so dialog outcomes reach
 * dialogCallback.
 */
package com.renrinix.freeflight3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

public class ARFacebookShareManager
{
    private static final String TAG = "ARFacebookShareManager";

    private static final String PUBLISH_PERMISSION = "publish_actions";
    private static final String DISPLAY_NAME = "FreeFlight";

    /**
     * True from the moment publish permission is requested until the next open-session status
     * callback. While set, it makes that callback report permission refused instead of signed in.
     */
    private boolean mPendingPublishReauthorization;
    private UiLifecycleHelper uiHelper;

    /**
     * Every callback is made only when the listener is non-null. The uploading callbacks are also
     * used for link posts and for dialog shares.
     */
    public interface ARFacebookShareManagerListener
    {
        public void facebookShareManagerIsSignedIn(ARFacebookShareManager shareManager);
        public void facebookShareManagerSignInFailed(ARFacebookShareManager shareManager, String message);
        public void facebookShareManagerPermissionNotGranted(ARFacebookShareManager shareManager);

        public void facebookShareManagerUploadingStarted(ARFacebookShareManager shareManager);
        public void facebookShareManagerUploadingEnded(ARFacebookShareManager shareManager);
        public void facebookShareManagerUploadingFailed(ARFacebookShareManager shareManager, String errorMessage);

        public void facebookShareManagerAccountNameReceived(ARFacebookShareManager shareManager, String accountName);
    }

    private ARFacebookShareManagerListener mListener;

    public ARFacebookShareManager(Activity context, ARFacebookShareManagerListener listener)
    {
        this.mListener = listener;
        this.mPendingPublishReauthorization = false;

        //------Facebook Initialisation---------

        uiHelper = new UiLifecycleHelper(context, null);
    }

    public void signIn(final Activity activity, final Fragment fragment)
    {
        Session activSession = Session.getActiveSession();
        // An already open session skips login. The name is fetched on the UI thread, and signed-in
        // is reported at once on the calling thread, before the name arrives.
        if((activSession != null) && activSession.isOpened())
        {
            Log.d(TAG, "Session is activ");
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateUserLogin();
                }
            });

            if(mListener != null)
            {
                mListener.facebookShareManagerIsSignedIn(ARFacebookShareManager.this);
            }
        }
        else
        {
            Log.d(TAG, "Open session");

            // Opening runs on the UI thread and reports through statusCallback, which sends
            // signed-in or sign-in-failed.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (fragment != null)
                    {
                        //-- Uses the specified fragment to drive some actions necessary for correct Session management of login
                        Session.openActiveSession(activity, fragment, true, statusCallback);
                    } else
                    {
                        Session.openActiveSession(activity, true, statusCallback);
                    }
                }
            });
        }
    }

    public void updateUserLogin()
    {
        Session session = Session.getActiveSession();

        // Without an open session nothing is requested and the listener is not called.
        if((session != null) && (session.isOpened()))
        {
            Request meRequest = Request.newMeRequest(session, new Request.GraphUserCallback()
            {
                @Override
                public void onCompleted(GraphUser user, Response response)
                {
                    if(mListener != null)
                    {
                        // A null user is only logged. The listener receives neither a name nor a
                        // failure.
                        if(user != null)
                        {
                            mListener.facebookShareManagerAccountNameReceived(ARFacebookShareManager.this, user.getName());
                        }
                        else
                        {
                            Log.e(TAG, "user is null, response: " + response.getRawResponse() + ", error: " + response.toString());
                        }
                    }
                }
            });

            meRequest.executeAsync();
        }
    }

    /**
     * Picks the first path that applies: the native share dialog, then a direct upload when
     * publish permission is held, then a permission request when the session is open. If none
     * applies, nothing is sent and no listener method is called.
     */
    public void uploadMedia(Context context, String mediaPath, final Activity activity, final Fragment fragment, boolean isVideo)
    {
        File mediaFile = new File(mediaPath);
        final Session session = Session.getActiveSession();
        boolean canPresentShareDialog = false;

        if(isVideo)
        {
            canPresentShareDialog = FacebookDialog.canPresentShareDialog(context, FacebookDialog.ShareDialogFeature.VIDEO);
        }
        else
        {
            canPresentShareDialog = FacebookDialog.canPresentShareDialog(context, FacebookDialog.ShareDialogFeature.PHOTOS);
        }

        if (canPresentShareDialog)
        {
            Log.d(TAG, "Can present share dialog");
            FacebookDialog shareDialog = null;

            if(isVideo)
            {
                shareDialog = new FacebookDialog.VideoShareDialogBuilder(activity)
                        .setApplicationName(DISPLAY_NAME)
                        .addVideoFile(mediaFile)
                        .build();
            }
            else
            {
                shareDialog = new FacebookDialog.PhotoShareDialogBuilder(activity)
                        .setApplicationName(DISPLAY_NAME)
                        .addPhotoFiles(Arrays.asList(mediaFile))
                        .build();
            }

            // The pending call is tracked so its result, delivered through onFBActivityResult,
            // reaches dialogCallback.
            uiHelper.trackPendingDialogCall(shareDialog.present());

        } else
        {
            if(hasPublishPermission())
            {
                try
                {
                    Log.d(TAG, "Can NOT present share dialog");

                    if(mListener != null)
                    {
                        // Started is reported before the request is built. Completion or failure
                        // comes later from FileUploadCallback.
                        mListener.facebookShareManagerUploadingStarted(this);
                    }

                    Request requestTmp;

                    if(isVideo)
                    {
                        // Building the request opens the file, which can throw
                        // FileNotFoundException. That case is only printed.
                        requestTmp = Request.newUploadVideoRequest(session, mediaFile, new FileUploadCallback());
                    }
                    else
                    {
                        requestTmp = Request.newUploadPhotoRequest(session, mediaFile, new FileUploadCallback());
                    }

                    final Request request = requestTmp;

                    // The request is built on the calling thread but executed from the UI thread.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            request.executeAsync();
                        }
                    });
                } catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
            else if((session != null) && session.isOpened())
            {
                // The upload is not resent once permission is granted. statusCallback then reports
                // signed-in, or permission-not-granted if the permission was refused.
                mPendingPublishReauthorization = true;
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (fragment != null)
                        {
                            session.requestNewPublishPermissions(new Session.NewPermissionsRequest(fragment, PUBLISH_PERMISSION));
                        } else
                        {
                            session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, PUBLISH_PERMISSION));
                        }
                    }
                });
            }
        }
    }

    /**
     * Makes the same three-way choice as uploadMedia, but shares a link with a title, thumbnail
     * and caption. The fallback posts those fields to me/feed.
     */
    public void shareLink(Context context, String mediaUrl, String mediaThumbnailUrl, String title, final Activity activity, final Fragment fragment, boolean isVideo)
    {
        final Session session = Session.getActiveSession();
        boolean canPresentShareDialog = false;

        canPresentShareDialog = FacebookDialog.canPresentShareDialog(context, FacebookDialog.ShareDialogFeature.SHARE_DIALOG);

        if(canPresentShareDialog)
        {
            Log.d(TAG, "Can present share dialog");
            FacebookDialog shareDialog = null;

            shareDialog = new FacebookDialog.ShareDialogBuilder(activity)
                    .setApplicationName(DISPLAY_NAME)
                    .setLink(mediaUrl)
                    .setName(title)
                    .setPicture(mediaThumbnailUrl)
                    .setCaption(title)
                    .build();

            uiHelper.trackPendingDialogCall(shareDialog.present());
        }
        else
        {
            if(hasPublishPermission())
            {
                Log.d(TAG, "Can NOT present share dialog");

                if(mListener != null)
                {
                    mListener.facebookShareManagerUploadingStarted(this);
                }

                // The title fills both caption and name, matching what the dialog path sets.
                Bundle postParams = new Bundle();
                postParams.putString("caption", title);
                postParams.putString("name", title);
                postParams.putString("link", mediaUrl);
                postParams.putString("picture", mediaThumbnailUrl);

                // Reports failure with the error's user-facing message, otherwise reports ended.
                // Nothing happens if the listener is null.
                Request.Callback callback = new Request.Callback()
                {
                    @Override
                    public void onCompleted(Response response)
                    {
                        if (mListener == null)
                        {
                            return;
                        }

                        if (response.getError() != null)
                        {
                            mListener.facebookShareManagerUploadingFailed(ARFacebookShareManager.this, response.getError().getErrorUserMessage());
                        }
                        else
                        {
                            mListener.facebookShareManagerUploadingEnded(ARFacebookShareManager.this);
                        }
                    }
                };

                final Request request = new Request(session, "me/feed", postParams,
                        HttpMethod.POST, callback);

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        request.executeAsync();
                    }
                });
            }
            else if((session != null) && session.isOpened())
            {
                // Same permission request as in uploadMedia. The link is not reposted
                // automatically after it is granted.
                mPendingPublishReauthorization = true;
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (fragment != null)
                        {
                            session.requestNewPublishPermissions(new Session.NewPermissionsRequest(fragment, PUBLISH_PERMISSION));
                        } else
                        {
                            session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, PUBLISH_PERMISSION));
                        }
                    }
                });
            }
        }
    }

    /**
     * Shared by photo and video uploads. The error's user-facing message is passed on as the
     * failure text.
     */
    private class FileUploadCallback implements Request.Callback
    {
        @Override
        public void onCompleted(Response response)
        {
            Log.d(TAG, "Post completed " + response);

            if (mListener != null)
            {
                if (response.getError() != null)
                {
                    mListener.facebookShareManagerUploadingFailed(ARFacebookShareManager.this, response.getError().getErrorUserMessage());
                }
                else
                {
                    mListener.facebookShareManagerUploadingEnded(ARFacebookShareManager.this);
                }
            }
        }
    }

    /**
     * Receives native share dialog results only through onFBActivityResult. Every onComplete is
     * reported as upload ended.
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback()
    {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
        {
            Log.e(TAG, String.format("Error: %s", error.toString()));
            if(mListener != null)
            {
                mListener.facebookShareManagerUploadingFailed(ARFacebookShareManager.this, error.getMessage());
            }
            error.printStackTrace();
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data)
        {
            Log.d(TAG, "Success!");

            if(mListener != null)
            {
                mListener.facebookShareManagerUploadingEnded(ARFacebookShareManager.this);
            }
        }
    };

    private boolean hasPublishPermission()
    {
        Session session = Session.getActiveSession();
        // Reads the current active session, not a passed-in one, so it reflects permissions after
        // any reauthorization.
        return session != null && session.getPermissions().contains(PUBLISH_PERMISSION);
    }

    private Session.StatusCallback statusCallback = new Session.StatusCallback()
    {
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            Log.d(TAG, "session is opened : " + session.isOpened());

            // If a permission request is pending and publish_actions is still missing, the request
            // was refused. Otherwise this is a sign-in or a granted permission, so the flag is
            // cleared, the name is fetched and signed-in is reported.
            if(session.isOpened())
            {
                if (mPendingPublishReauthorization &&
                        !hasPublishPermission())
                {
                    if (mPendingPublishReauthorization)
                    {
                        mPendingPublishReauthorization = false;

                        if (mListener != null)
                        {
                            mListener.facebookShareManagerPermissionNotGranted(ARFacebookShareManager.this);
                        }
                    }
                } else
                {
                    mPendingPublishReauthorization = false;
                    updateUserLogin();

                    if(mListener != null)
                    {
                        mListener.facebookShareManagerIsSignedIn(ARFacebookShareManager.this);
                    }
                }
            } else
            {
                Log.e(TAG, "session is not opened, state=" + state + ", exception:" + (exception != null ? exception.getMessage() : "null"));
                // Only CLOSED_LOGIN_FAILED reaches the listener, with a null message. Other closed
                // states are only logged.
                if(state == SessionState.CLOSED_LOGIN_FAILED)
                {
                    if(mListener != null)
                    {
                        mListener.facebookShareManagerSignInFailed(ARFacebookShareManager.this, null);
                    }
                }
            }
        }
    };

    /**
     * Must be called from the host's onActivityResult. Without it, the dialog callbacks never
     * fire.
     */
    public void onFBActivityResult(int requestCode, int resultCode, Intent data)
    {
        uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
    }

    public static void logoutAndForgetToken(Activity activity)
    {
        Session activSession = Session.getActiveSession();

        // With no active session, a cached session is loaded so its token can still be cleared.
        if (activSession == null)
        {
            activSession = Session.openActiveSessionFromCache(activity);
        }

        if (activSession != null)
        {
            activSession.closeAndClearTokenInformation();
            Log.d(TAG, "Close and clear token done");
        }
    }
}
