/*
 * Android bound service that runs YouTube, Picasa and Facebook sharing tasks on one background
 * HandlerThread and relays each manager's callbacks to a listener set by the client. A client
 * binds, takes the service from ARSocialNetworkServiceBinder, registers the listeners it wants,
 * then calls the begin methods, which post work to the worker thread and return at once. The
 * service is itself the listener of every manager it creates, so each callback passes through one
 * of its forwarding methods. Each forwarding method reads the current client listener under that
 * network's lock. Facebook calls share one manager field, so signInToFacebook must have run before
 * the upload, link-share and activity-result calls.
 */
package com.renrinix.freeflight3;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.Fragment;

import com.google.gdata.data.photos.AlbumEntry;
import com.renrinix.freeflight3.ARFacebookShareManager.ARFacebookShareManagerListener;
import com.renrinix.freeflight3.ARPicasaManager.ARPicasaManagerListener;
import com.renrinix.freeflight3.ARYoutubeManager.ARYoutubeManagerListener;

public class ARSocialNetworkService extends Service implements ARYoutubeManagerListener, ARPicasaManagerListener, ARFacebookShareManagerListener
{
    /**
     * Application name passed to the YouTube and Picasa sign-in calls.
     */
    private static final String APP_NAME = "ARFreeFlight";
    private static final String TAG = "ARSocialNetworkService";
    
    /**
     * Returns the service object itself, so this binder works only for clients in the same
     * process.
     */
    public final class ARSocialNetworkServiceBinder extends Binder
    {
        public ARSocialNetworkService getService()
        {
            return ARSocialNetworkService.this;
        }
    }
    
    private final IBinder mBinder = new ARSocialNetworkServiceBinder();
    
    /**
     * Single worker thread, so posted tasks run one at a time in posting order. A Picasa upload
     * started during a YouTube upload waits until that task returns.
     */
    private final HandlerThread mHandlerThread = new HandlerThread(TAG);
    private Handler mWorkingHandler;
    
    private ARYoutubeManager mYoutubeManager;
    
    /**
     * Client listeners, each read and written only while holding its matching lock below. While a
     * listener is null, that network's callbacks are dropped.
     */
    private ARYoutubeManagerListener         youtubeManagerListener;
    private ARPicasaManager.ARPicasaManagerListener     picasaManagerListener;
    private ARFacebookShareManagerListener   facebookShareManagerListener;
    
    /**
     * One lock per network, so a slow YouTube listener does not block Picasa or Facebook
     * callbacks. Forwarding holds the lock while the listener runs, so a setter called from
     * another thread waits for that listener call to return.
     */
    private final Object  mYoutubeListenerLock = new Object();
    private final Object  mPicasaListenerLock  = new Object();
    private final Object  mFacebookListenerLock = new Object();
    
    private ARFacebookShareManager mFbManager;
    
    @Override
    public void onCreate()
    {
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive. onCreate runs before a binding client can reach the begin methods, so
        // mWorkingHandler is set by then.
        mHandlerThread.start();
        
        mWorkingHandler = new Handler(mHandlerThread.getLooper());
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }
    
    @Override
    public void onDestroy()
    {
        // quit discards tasks still queued, so uploads that were posted but not yet started never
        // run. A task that is already running is not interrupted.
        mHandlerThread.quit();
    }
    
    // YOUTUBE
    public void beginYoutubeUploadProcess(final String accountName, final String filePath, final String title, final String description, final String tags)
    {
        // A new ARYoutubeManager is built for each request and kept in mYoutubeManager so
        // cancelYoutubeUploadProcess can reach it. Sign-in and upload both run inside this one
        // task.
        mWorkingHandler.post(new Runnable() {
            
            @Override
            public void run()
            {
                mYoutubeManager = new ARYoutubeManager(ARSocialNetworkService.this);
                mYoutubeManager.signIn(ARSocialNetworkService.this, accountName, APP_NAME);
                mYoutubeManager.uploadVideo(filePath, title, description, tags, false);
            }
        });
    }
    
    /**
     * Runs directly on the caller's thread instead of being posted, because a posted cancel would
     * queue behind the upload task that occupies the worker thread. Does nothing before the first
     * upload has been started.
     */
    public void cancelYoutubeUploadProcess()
    {
        if (mYoutubeManager != null)
        {
            mYoutubeManager.cancelUpload();
        }
    }
    
    /**
     * Passing null stops YouTube callbacks from reaching any client.
     */
    public void setYoutubeManagerListener(ARYoutubeManagerListener listener)
    {
        synchronized (mYoutubeListenerLock)
        {
            youtubeManagerListener = listener;
        }
    }
    
    /**
     * This method and the four below pass each YouTube callback unchanged to the client listener,
     * on the thread that raised it rather than the main thread. The null check and the call happen
     * under the same lock, so the listener cannot be cleared between them.
     */
    @Override
    public void youtubeManagerAppShouldBeAllowed(ARYoutubeManager youtubeManager, Intent intent)
    {
        synchronized (mYoutubeListenerLock)
        {
            if (youtubeManagerListener != null)
            {
                youtubeManagerListener.youtubeManagerAppShouldBeAllowed(youtubeManager, intent);
            }
        }
    }
    
    @Override
    public void youtubeManagerAuthNeeded(ARYoutubeManager youtubeManager)
    {
        synchronized (mYoutubeListenerLock)
        {
            if (youtubeManagerListener != null)
            {
                youtubeManagerListener.youtubeManagerAuthNeeded(youtubeManager);
            }
        }
    }
    
    @Override
    public void youtubeManagerUploadInProgress(ARYoutubeManager youtubeManager, String videoPath, float progress)
    {
        synchronized (mYoutubeListenerLock)
        {
            if (youtubeManagerListener != null)
            {
                youtubeManagerListener.youtubeManagerUploadInProgress(youtubeManager, videoPath, progress);
            }
        }
    }
    
    @Override
    public void youtubeManagerUploadDone(ARYoutubeManager manager, String videoPath, String videoUrl)
    {
        synchronized (mYoutubeListenerLock)
        {
            if (youtubeManagerListener != null)
            {
                youtubeManagerListener.youtubeManagerUploadDone(manager, videoPath, videoUrl);
            }
        }
    }

    @Override
    public void youtubeManagerUploadFailed(String filepath)
    {
        synchronized (mYoutubeListenerLock)
        {
            if (youtubeManagerListener != null)
            {
                youtubeManagerListener.youtubeManagerUploadFailed(filepath);
            }
        }
    }

    // PICASA
    public void beginPicasaUploadProcess(final String accountName, final String albumName, final String filePath,
                                         final String title, final String description, final String tags)
    {
        // Three steps run in order in one task: sign-in, then album lookup or creation, then
        // upload, each only when the previous step succeeded. The manager is local to the task, so
        // nothing outside it can cancel a Picasa upload.
        mWorkingHandler.post(new Runnable() {

            @Override
            public void run()
            {
                ARPicasaManager mPicasaManager = new ARPicasaManager(ARSocialNetworkService.this);
                
                boolean isSignedIn = mPicasaManager.signIn(ARSocialNetworkService.this, accountName, APP_NAME);
                
                // When signIn fails, the manager has already sent the allow-access intent or the
                // failure callback to this service.
                if (isSignedIn)
                {
                    AlbumEntry album = mPicasaManager.createAlbumIfNeeded(albumName);
                    
                    if (album != null)
                    {
                        // Done or failed is reported from inside uploadPhoto through the Picasa
                        // forwarders below.
                        mPicasaManager.uploadPhoto(album, filePath, title, description, tags);
                    }
                }
            }
        });
    }
    
    public void setPicasaManagerListener(ARPicasaManagerListener listener)
    {
        synchronized (mPicasaListenerLock)
        {
            picasaManagerListener = listener;
        }
    }
    
    /**
     * This method and the four below relay Picasa callbacks under mPicasaListenerLock, on the
     * calling thread, in the same way as the YouTube ones.
     */
    @Override
    public void picasaManagerAppShouldBeAllowed(ARPicasaManager manager, Intent intent)
    {
        synchronized (mPicasaListenerLock)
        {
            if (picasaManagerListener != null)
            {
                picasaManagerListener.picasaManagerAppShouldBeAllowed(manager, intent);
            }
        }
    }
    
    @Override
    public void picasaManagerAuthNeeded(ARPicasaManager manager)
    {
        synchronized (mPicasaListenerLock)
        {
            if (picasaManagerListener != null)
            {
                picasaManagerListener.picasaManagerAuthNeeded(manager);
            }
        }
    }
    
    @Override
    public void picasaManagerUploadInProgress(ARPicasaManager manager, String filePath, float progress)
    {
        synchronized (mPicasaListenerLock)
        {
            if (picasaManagerListener != null)
            {
                picasaManagerListener.picasaManagerUploadInProgress(manager, filePath, progress);
            }
        }
    }
    
    @Override
    public void picasaManagerUploadDone(ARPicasaManager manager, String filePath, String photoUrl)
    {
        synchronized (mPicasaListenerLock)
        {
            if (picasaManagerListener != null)
            {
                picasaManagerListener.picasaManagerUploadDone(manager, filePath, photoUrl);
            }
        }
    }
    
    @Override
    public void picasaManagerUploadFailed()
    {
        synchronized (mPicasaListenerLock)
        {
            if (picasaManagerListener != null)
            {
                picasaManagerListener.picasaManagerUploadFailed();
            }
        }
    }
    
    /**
     * Each call builds a new ARFacebookShareManager and replaces the previous one. The Activity
     * and Fragment are used on the worker thread, not the main thread.
     */
    public void signInToFacebook(final Activity activity, final Fragment fragment)
    {
        mWorkingHandler.post(new Runnable() {
        
            @Override
            public void run()
            {
                mFbManager = new ARFacebookShareManager(activity, ARSocialNetworkService.this);
                mFbManager.signIn(activity, fragment);
            }
        });     
    }
    
    /**
     * Checks mFbManager on the caller's thread before posting, so it does nothing until an earlier
     * signInToFacebook task has run and set the field.
     */
    public void beginFacebookUploadProcess(final String filePath, final boolean isVideo, final Activity activity, final Fragment fragment)
    {
        if (mFbManager != null)
        {
            mWorkingHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    mFbManager.uploadMedia(ARSocialNetworkService.this, filePath, activity, fragment, isVideo);
                }
            });
        }
    }
    
    /**
     * Has the same precondition as the upload, but shares a link with a thumbnail URL and a title
     * instead of a file.
     */
    public void beginFacebookLinkShareProcess(final String linkToShare, final String thumbUrl, final String title, final boolean isVideo, final Activity activity, final Fragment fragment)
    {
        if (mFbManager != null)
        {
            mWorkingHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    mFbManager.shareLink(ARSocialNetworkService.this, linkToShare, thumbUrl, title, activity, fragment, isVideo);
                }
            });
        }
    }
    
    /**
     * The client forwards its activity results here. Posting keeps them in order with the Facebook
     * tasks already queued on the worker thread.
     */
    public void onFBActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (mFbManager != null)
        {
            mWorkingHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    mFbManager.onFBActivityResult(requestCode, resultCode, data);
                }
            });
        }
    }
    
    /**
     * Passing null stops Facebook callbacks from reaching any client.
     */
    public void setFacebookManagerListener(ARFacebookShareManagerListener listener)
    {
        synchronized (mFacebookListenerLock)
        {
            facebookShareManagerListener = listener;
        }
    }
    
    /**
     * This method and the six below relay Facebook callbacks in the same way, under
     * mFacebookListenerLock.
     */
    @Override
    public void facebookShareManagerIsSignedIn(ARFacebookShareManager manager)
    {
        synchronized (mFacebookListenerLock)
        {
            if (facebookShareManagerListener != null)
            {
                facebookShareManagerListener.facebookShareManagerIsSignedIn(manager);
            }
        }
    }

    @Override
    public void facebookShareManagerSignInFailed(ARFacebookShareManager manager, String errorMessage)
    {
        synchronized (mFacebookListenerLock)
        {
            if (facebookShareManagerListener != null)
            {
                facebookShareManagerListener.facebookShareManagerSignInFailed(manager, errorMessage);
            }
        }
    }

    @Override
    public void facebookShareManagerAccountNameReceived(ARFacebookShareManager manager, String accountName)
    {
        synchronized (mFacebookListenerLock)
        {
            if (facebookShareManagerListener != null)
            {
                facebookShareManagerListener.facebookShareManagerAccountNameReceived(manager, accountName);
            }
        }
    }

    @Override
    public void facebookShareManagerPermissionNotGranted(ARFacebookShareManager manager)
    {
        synchronized (mFacebookListenerLock)
        {
            if (facebookShareManagerListener != null)
            {
                facebookShareManagerListener.facebookShareManagerPermissionNotGranted(manager);
            }
        }
    }

    @Override
    public void facebookShareManagerUploadingStarted(ARFacebookShareManager manager)
    {
        synchronized (mFacebookListenerLock)
        {
            if (facebookShareManagerListener != null)
            {
                facebookShareManagerListener.facebookShareManagerUploadingStarted(manager);
            }
        }
    }

    @Override
    public void facebookShareManagerUploadingEnded(ARFacebookShareManager manager)
    {
        synchronized (mFacebookListenerLock)
        {
            if (facebookShareManagerListener != null)
            {
                facebookShareManagerListener.facebookShareManagerUploadingEnded(manager);
            }
        }
    }

    @Override
    public void facebookShareManagerUploadingFailed(ARFacebookShareManager manager, String errorMessage)
    {
        synchronized (mFacebookListenerLock)
        {
            if (facebookShareManagerListener != null)
            {
                facebookShareManagerListener.facebookShareManagerUploadingFailed(manager, errorMessage);
            }
        }
    }
}
