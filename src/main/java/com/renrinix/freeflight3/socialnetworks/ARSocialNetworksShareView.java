/*
 * Shows a share panel for one photo or video and uploads the file to YouTube or Picasa through a
 * bound ARSocialNetworkService, then posts the resulting URL to the ARAcademy service. The host
 * supplies a media object, which decides whether the photo or the video buttons are shown, plus an
 * activity or fragment and a listener. A button click records the share type, resolves a Google
 * account (a saved one, or one the host obtains and hands back through onGoogleAccountChosen) and
 * starts the upload. Upload callbacks are reposted to the UI thread and forwarded to the listener.
 * On success the URL goes to the academy through a bind, login and post chain.
 */
package com.renrinix.freeflight3.socialnetworks;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Environment;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.AppEventsLogger;
import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAuthPostRunPhotoListener;
import com.renrinix.arsdk.aracademy.ARAcademyAuthPostRunVideoListener;
import com.renrinix.arsdk.aracademy.ARAcademyConnectionListener;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyRunMedia;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARColorSet;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.arsdk.armedia.MEDIA_TYPE_ENUM;
import com.renrinix.freeflight3.ARPicasaManager;
import com.renrinix.freeflight3.ARSocialNetworkService;
import com.renrinix.freeflight3.ARSocialNetworksUtils;
import com.renrinix.freeflight3.ARYoutubeManager;
import com.renrinix.freeflight3.academy.AcademyDataCollectionUtils;
import com.renrinix.freeflight3.arsocialnetworks.R;
import com.renrinix.freeflight3.utils.ARProductUtils;

/**
 * Compound view that is also the callback target for both upload managers and for the academy
 * connection and post responses, so the whole share flow comes back through this one object.
 */
@SuppressWarnings("deprecation")
public class ARSocialNetworksShareView extends RelativeLayout implements
ARYoutubeManager.ARYoutubeManagerListener, ARPicasaManager.ARPicasaManagerListener, ARAcademyConnectionListener, ARAcademyAuthPostRunPhotoListener, ARAcademyAuthPostRunVideoListener
{
    /**
     * Log tag used by every Log call in this view.
     */
    private static final String TAG = "ARSocialNetworksShareView";
    
    /**
     * Keyword string resource IDs indexed by product value, sized so that any value up to
     * ARDISCOVERY_PRODUCT_MAX fits. Being static, the table is shared by all instances and is
     * refilled by every initStrings call. Only the three product families set in initStrings get
     * an entry; every other slot stays 0.
     */
    private static int[] socialNetworksKeywords = new int[ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX.getValue() + 1];
    
    /**
     * Video description resource IDs, indexed and filled the same way as the keyword table.
     */
    private static int[] socialNetworksVideoDescriptions = new int[ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX.getValue() + 1];
    
    /**
     * Photo description resource IDs, indexed and filled the same way as the keyword table.
     */
    private static int[] socialNetworksPhotoDescriptions = new int[ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX.getValue() + 1];
    
    

    /**
     * ANDed with an ARGB color, this keeps the RGB bits and limits alpha to 0x55. For example,
     * 0xFFCC0000 & 0x55FFFFFF = 0x55CC0000, a faded version of the same color that is used for the
     * pressed state.
     */
    private static final int TRANSPARENCY_MASK = 0x55FFFFFF;
    
    /**
     * Full-area view; clicking it hides the panel and notifies the listener.
     */
    private View mTouchInterceptor;
    
    /**
     * Container for the photo share buttons, shown only for photo media.
     */
    private View mImageButtons;
    
    /**
     * Container for the video share buttons, shown only for video media.
     */
    private View mVideoButtons;
    
    private ARButton mGooglePhotoBt;
    
    private ARButton mYoutubeBt;
    
    /**
     * Absolute path of the media file, built by getFullFilePath from the media object's path and
     * passed to the upload service.
     */
    private String mFilePath;
    
    /**
     * Media kind of the current file. It selects the visible button group, the academy post method
     * and the type reported to the listener. MEDIA_TYPE_MAX means no media.
     */
    private MEDIA_TYPE_ENUM mFileType;
    
    private ARMediaObject mMediaObject;
    
    /**
     * While non-null, this blocks setMediaObject and stops setFileType from changing button
     * visibility.
     */
    private String mMediaUrl;
    
    /**
     * Exact product of the media. It is mapped to its default family before the string tables are
     * indexed.
     */
    private ARDISCOVERY_PRODUCT_ENUM mProduct;
    
    private Activity mActivity;
    
    private ARFragment mFragment;
    
    private ARSocialNetworksShareListener mListener;
    
    /**
     * Selected destination, one of the ARSocialNetworksUtils share constants. It stays -1 until a
     * share button is first clicked. It also decides which upload onGoogleAccountChosen starts and
     * which analytics event is logged.
     */
    private int mShareType = -1;
    
    /**
     * Guards socialNetworkService, which is written by the service connection callbacks and read
     * by the upload and cancel methods.
     */
    private final Object serviceLock = new Object();
    
    /**
     * Bound upload service, or null before it connects or after it disconnects or is unbound.
     */
    private ARSocialNetworkService socialNetworkService;
    
    /**
     * Connection to the upload service. On connect it stores the service and registers this view
     * as both the YouTube and the Picasa listener, so upload events are routed back here.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service)
        {
            synchronized (serviceLock) {
                socialNetworkService =
                        ((ARSocialNetworkService.ARSocialNetworkServiceBinder) service).getService();
                socialNetworkService.setYoutubeManagerListener (ARSocialNetworksShareView.this);
                socialNetworkService.setPicasaManagerListener(ARSocialNetworksShareView.this);
            }          
        }

        @Override
        public void onServiceDisconnected (ComponentName name)
        {
            synchronized (serviceLock) {
                socialNetworkService = null;
            }
        }
    };
    
    /**
     * Academy service, set when its binding connects and cleared when it disconnects. While it is
     * null, uploadUrlOnAcademy starts a bind instead of posting.
     */
    private ARAcademyManager mAcademyManager = null;
    
    /**
     * URL returned by the last successful upload. It is kept here because postRunMedia may run
     * later, from a bind or login callback.
     */
    private String mMediaUploadedUrl;
    
    /**
     * Connection to the academy service. It is bound through the application context and is
     * created once, then unbound and cleared on detach.
     */
    private ServiceConnection mServiceConnection;
       
    /**
     * Field initializers run after the RelativeLayout super constructor, so getContext() already
     * returns the constructor's context here.
     */
    private final Intent socialNetworkServiceIntent =
            new Intent(getContext(), ARSocialNetworkService.class);
    
    /**
     * Each constructor chains down to the three-argument one, so init runs exactly once per
     * instance.
     */
    public ARSocialNetworksShareView (Context context)
    {
        this (context, null);
    }

    public ARSocialNetworksShareView (Context context,
            AttributeSet attrs)
    {
        this (context, attrs, 0);
    }

    public ARSocialNetworksShareView (Context context,
            AttributeSet attrs,
            int defStyle)
    {
        super (context, attrs, defStyle);
        init();
    }
    
    /**
     * Inflates the layout into this view, wires the click handlers and themes the two buttons. It
     * must run before any setter, because setFileType touches the inflated button groups.
     */
    private void init() {
      
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate (R.layout.arsocial_networks_share_view,
                this,
                true);
        
        mTouchInterceptor = findViewById (R.id.touchInterceptor);
        mImageButtons = findViewById (R.id.imageButtons);
        mVideoButtons = findViewById (R.id.videoButtons);
        mGooglePhotoBt = (ARButton) findViewById (R.id.googlePhotoBt);
        mYoutubeBt = (ARButton) findViewById (R.id.youtubeBt);
        
        
        // Start with no media: MEDIA_TYPE_MAX hides both button groups while mMediaUrl is still
        // null.
        setFileType (MEDIA_TYPE_ENUM.MEDIA_TYPE_MAX);
        mFilePath = null;
        mMediaObject = null;
        mMediaUrl = null;
        mProduct = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX;
        
        // All three click handlers pass the view to onButtonClicked, which tells them apart by
        // identity.
        mTouchInterceptor.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                onButtonClicked (mTouchInterceptor);

            }
        });

        mGooglePhotoBt.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                onButtonClicked (mGooglePhotoBt);

            }
        });

        mYoutubeBt.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                onButtonClicked (mYoutubeBt);

            }
        });
        
        //Create Google Picasa Button theme

        Resources res = ARApplication.getAppContext().getResources();

        // The Google photo button uses the neutral color set in its normal and disabled states.
        // Its pressed state uses the same colors with the foreground alpha limited by
        // TRANSPARENCY_MASK.
        ARTheme themeGPhoto = new ARTheme();
        ARColorSet colorSetGPhoto = ARColorSet.getNeutralColorSet();
        themeGPhoto.setColorSetNormal(colorSetGPhoto);
        themeGPhoto.setColorSetDisabled(colorSetGPhoto);
        ARColorSet colorSetGPhotoPressed =
                new ARColorSet((colorSetGPhoto.getForegroundColor() & TRANSPARENCY_MASK),
                        colorSetGPhoto.getBackgroundColor(),
                        colorSetGPhoto.getTextColor());
        themeGPhoto.setColorSetHighlighted(colorSetGPhotoPressed);
        mGooglePhotoBt.setARTheme(themeGPhoto);
        mGooglePhotoBt.setInverted (true);


        //Create YouTube Button theme
        ARTheme themeYoutube = new ARTheme();
        // The YouTube button uses the YouTube background color with white foreground and text. The
        // later highlighted set replaces the one set just before it, so pressing shows the masked,
        // faded background.
        ARColorSet colorSetYoutube =
                new ARColorSet(res.getColor(R.color.youtube_bg_color),
                        res.getColor(R.color.ar_white),
                        res.getColor(R.color.ar_white));
        themeYoutube.setColorSetNormal(colorSetYoutube);
        themeYoutube.setColorSetHighlighted(colorSetYoutube);
        themeYoutube.setColorSetDisabled(colorSetYoutube);
        ARColorSet colorSetYoutubePressed =
                new ARColorSet((res.getColor(R.color.youtube_bg_color) & TRANSPARENCY_MASK),
                        res.getColor(R.color.ar_white),
                        res.getColor(R.color.ar_white));;
        themeYoutube.setColorSetHighlighted(colorSetYoutubePressed);
        mYoutubeBt.setARTheme(themeYoutube);
        mYoutubeBt.setInverted (true);

        initStrings();
        mMediaUploadedUrl = null;
    }
    
    /**
     * Fills the static resource tables for the ARDRONE, JS and MINIDRONE families. The upload
     * methods index these tables with ARProductUtils.getDefaultProduct(mProduct), so a family
     * missing here would give a resource ID of 0.
     */
    private void initStrings() {
        
        socialNetworksKeywords[ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE.getValue()] =  R.string.SN000025;
        socialNetworksKeywords[ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS.getValue()] =  R.string.SN000026;
        socialNetworksKeywords[ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE.getValue()] =  R.string.SN000027;

        socialNetworksVideoDescriptions[ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE.getValue()] =  R.string.SN000020;
        socialNetworksVideoDescriptions[ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS.getValue()] =  R.string.SN000022;
        socialNetworksVideoDescriptions[ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE.getValue()] =  R.string.SN000047;

        socialNetworksPhotoDescriptions[ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE.getValue()] =  R.string.SN000021;
        socialNetworksPhotoDescriptions[ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS.getValue()] =  R.string.SN000023;
        socialNetworksPhotoDescriptions[ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE.getValue()] =  R.string.SN000027;
    }

    
    /**
     * Starts the upload service and then binds it. Started this way, it is not tied only to the
     * binding. socialNetworkService stays null until onServiceConnected runs.
     */
    protected void onAttachedToWindow() 
    {
        super.onAttachedToWindow();
        getContext().startService(socialNetworkServiceIntent);
        getContext().bindService(socialNetworkServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Unbinds the upload service only when a service reference is held, under the same lock the
     * connection callbacks use. The academy connection is unbound on the application context, the
     * same context that bound it, and then cleared so that a later share creates a new one.
     */
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        synchronized (serviceLock)
        {
            if(socialNetworkService != null) 
            {
                getContext().unbindService(serviceConnection); 
                socialNetworkService = null;
            }
        }
        if (mServiceConnection != null)
        {
            ARApplication.getAppContext().unbindService(mServiceConnection);
            mServiceConnection = null;
        }
    }
    
    /**
     * Records the type and, only while mMediaUrl is null, shows the matching button group. Any
     * value other than the three handled cases leaves visibility as it was.
     */
    public void setFileType (MEDIA_TYPE_ENUM fileType)
    {
        mFileType = fileType;
        
        if (mMediaUrl == null)
        {
            switch (mFileType)
            {
            case MEDIA_TYPE_MAX:
                mImageButtons.setVisibility (View.GONE);
                mVideoButtons.setVisibility (View.GONE);
                break;
            case MEDIA_TYPE_PHOTO:
                mImageButtons.setVisibility (View.VISIBLE);
                mVideoButtons.setVisibility (View.GONE);
                break;
            case MEDIA_TYPE_VIDEO:
                mImageButtons.setVisibility (View.GONE);
                mVideoButtons.setVisibility (View.VISIBLE);
                break;
            }
        }

    }
    
    /**
     * Ignored and logged when mMediaUrl is set. A null object is stored but leaves the path,
     * product and type from earlier calls in place. Otherwise the path, product and button group
     * are derived from the object.
     */
    public void setMediaObject (ARMediaObject mediaObject)
    {
        
        if (mMediaUrl == null)
        {
            mMediaObject = mediaObject;
            
            if(mMediaObject != null) {
                mFilePath = getFullFilePath (mMediaObject.getFilePath());
                mProduct = mMediaObject.getProduct();
                setFileType (mMediaObject.getMediaType());
            }
        }
        else
        {
            Log.e(TAG, "mMediaUrl should be null when setting mMediaObject");
        }
    }

    /**
     * The activity is taken from the fragment, so a null fragment clears mFragment but keeps any
     * earlier activity.
     */
    public void setFragment (ARFragment fragment)
    {
        mFragment = fragment;
        if (fragment!=null) {
            mActivity = fragment.getActivity();
        }
    }
    
    /**
     * Switching to a plain activity drops the fragment, so getFragment returns null afterwards.
     */
    public void setActivity (Activity act)
    {
        mActivity = act;
        mFragment = null;
    }
    
    public Activity getActivity () 
    {
        return mActivity;
    }

    public ARFragment getFragment ()
    {
        return mFragment;
    }
   

    
    public void setListener (ARSocialNetworksShareListener listener)
    {
        mListener = listener;
    }

    public ARSocialNetworksShareListener getListener ()
    {
        return mListener;
    }
    
    /**
     * Picasa needs only a media object, while YouTube also needs an activity. In either case a
     * missing prerequisite is just logged. An interceptor click hides the panel before the
     * listener hears about it.
     */
    private void onButtonClicked (View v)
    {
        if (v == mGooglePhotoBt)
        {
            if (null != mMediaObject)
            {
                startPicasaShare();
            }
            else
            {
                Log.e (TAG, "One mandatory field is missing for type Photo");
            }
        }
        else if (v == mYoutubeBt)
        {
            if (null != mMediaObject && mActivity!=null)
            {
                startYoutubeShare();
            }
            else
            {
                Log.e (TAG, "One mandatory field is missing for type Video");
            }
        }
        else if (v == mTouchInterceptor)
        {
            setVisibility(View.GONE);
            if (null != mListener)
            {
                mListener.shareViewIsHiddenByInterceptor(this);
            }
        }
        
        
    }
    
    /**
     * Looks up the account saved for the current mShareType. If one exists, the upload continues
     * at once. Otherwise the host is asked for an account and is expected to call
     * onGoogleAccountChosen with it.
     */
    private void chooseGoogleAccount() {
       
       String accountName =   ARSocialNetworksUtils.getAccountName(getContext(), mShareType);
        
        if (accountName != null) {
            onGoogleAccountChosen(accountName);
        } else {
            if (null != mListener)
            {
                mListener.shareViewShouldGetAnAccount(this);
            }
        }
        
    }
    
            
    /**
     * Stores the account for the current share type and starts the matching upload. A null account
     * does nothing. With mShareType still -1, the account is stored but no upload starts.
     */
    public void onGoogleAccountChosen(String accountName)
    {
        if(accountName != null) {
            ARSocialNetworksUtils.storeAccountName(getContext(), accountName, mShareType);
            if (mShareType == ARSocialNetworksUtils.SHARE_YOUTUBE) {
                beginYoutubeUploadProcess(accountName);
            } else if (mShareType == ARSocialNetworksUtils.SHARE_PICASA) {
                beginPicasaUploadProcess(accountName);
            }
       }
    }
    
    /**
     * Prefixes the external storage root when the path does not already begin with it. The root
     * and the path are joined without a separator. For example, a root of /storage/emulated/0 and
     * a path of /DCIM/a.mp4 give /storage/emulated/0/DCIM/a.mp4, so relative paths must begin with
     * a slash.
     */
    private String getFullFilePath(String file) {
        String filepath = file;
        
        if (!filepath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            filepath = Environment.getExternalStorageDirectory() + file;
        }
        return filepath;
    }
    
    /**
     * mShareType is set before the account lookup, because chooseGoogleAccount and
     * onGoogleAccountChosen both read it.
     */
    private void startYoutubeShare() {
        mShareType = ARSocialNetworksUtils.SHARE_YOUTUBE; 
        chooseGoogleAccount();
    }

    /**
     * Notifies the listener first, then, only if the service is bound, starts the upload. The
     * title comes from the format resource filled with the product name and the media date. The
     * description and keywords come from the tables for the product family.
     */
    private void beginYoutubeUploadProcess(String accountName)
    {

        if (null != mListener)
        {
            mListener.shareViewUploadStart(this, mShareType, mFileType, true);
        }
      
        synchronized (serviceLock)
        {
            if(socialNetworkService != null) {
                ARDISCOVERY_PRODUCT_ENUM productFamily = ARProductUtils.getDefaultProduct(mProduct);
                
                socialNetworkService.beginYoutubeUploadProcess (accountName, mFilePath, String.format(ARApplication.getAppContext().getString(R.string.SN000038),
                        ARDiscoveryService.getProductName(mProduct), mMediaObject.getDate())
                        , ARApplication.getAppContext().getString(socialNetworksVideoDescriptions[productFamily.getValue()])
                        , ARApplication.getAppContext().getString(socialNetworksKeywords[productFamily.getValue()]));
            }
        }
        
       
    }
    
    /**
     * Does nothing when the upload service is not bound.
     */
    public void cancelYoutubeUploadProcess() {
        synchronized (serviceLock)
        {
            if(socialNetworkService != null) 
            {
                socialNetworkService.cancelYoutubeUploadProcess();
            }
        }    
    }
    
    /**
     * Each manager callback is reposted with post(), so the listener is invoked on the view's UI
     * thread whatever thread the manager calls from.
     */
    public void youtubeManagerAppShouldBeAllowed (ARYoutubeManager youtubeManager, final Intent intent)
    {
        post (new Runnable() {
            public void run() {
                
                if (null != mListener)
                {
                    mListener.shareViewShouldAuthorizeApp (ARSocialNetworksShareView.this, intent);
                }
            }
            

        });
    }

    public void youtubeManagerAuthNeeded (ARYoutubeManager youtubeManager)
    {
        post(new Runnable() {
            public void run() {
                if (null != mListener)
                {
                    mListener.shareViewNeedAnAccount (ARSocialNetworksShareView.this, mShareType);
                }
            }
            

        });
    }

    /**
     * Progress is a fraction converted to a whole percent by truncation. For example, 0.473f
     * becomes 47.3 and then 47.
     */
    public void youtubeManagerUploadInProgress (ARYoutubeManager youtubeManager, String videoPath, final float progress)
    {
        post(new Runnable() {
            public void run() {
                if (null != mListener)
                {
                    mListener.shareViewUploadProgress (ARSocialNetworksShareView.this, (int)(progress * 100.f));
                }
            }
            

        });
    }

    /**
     * On success, the URL is sent to the academy only when the media has a UUID. The listener is
     * then told the upload ended, and an analytics event is logged for the share type.
     */
    public void youtubeManagerUploadDone (ARYoutubeManager youtubeManager, String videoPath, final String videoUrl)
    {
        post(new Runnable() {
            public void run() {
                //Send academy post
                if (mMediaObject.getUUID() != null) {
                    uploadUrlOnAcademy(videoUrl);
                }
                
                if (null != mListener)
                

        {
            mListener.shareViewUploadEnded (ARSocialNetworksShareView.this);
        }
        logFacebookEvent();
    }
            

        });
    }

    /**
     * The failure message depends on network status: one string when internet is reported
     * reachable, another when it is not.
     */
    public void youtubeManagerUploadFailed (String videoPath)
    {
        post(new Runnable() {
            public void run() {
                if (null != mListener)
                {
                    int id = isInternetAvailable()?R.string.SN000045:R.string.UT000003;

                    mListener.shareViewUploadFailed (ARSocialNetworksShareView.this, mShareType, mFileType, ARApplication.getAppContext().getString(id));
                }
            }
            

        });
    }
    
    /**
     * Same flow as the YouTube start, with the Picasa share type.
     */
    private void startPicasaShare() {
        mShareType = ARSocialNetworksUtils.SHARE_PICASA;
        chooseGoogleAccount();
     
    }

    /**
     * Mirrors the YouTube start. It also passes the product name on its own and uses the photo
     * title format and the photo description table.
     */
    private void beginPicasaUploadProcess(String accountName)
    {

        if (null != mListener)
        {
            mListener.shareViewUploadStart(this, mShareType, mFileType, true);
        }
      
        synchronized (serviceLock)
        {
            if(socialNetworkService != null) {
                ARDISCOVERY_PRODUCT_ENUM productFamily = ARProductUtils.getDefaultProduct(mProduct);
                
                socialNetworkService.beginPicasaUploadProcess (accountName, ARDiscoveryService.getProductName(mProduct), mFilePath, String.format(ARApplication.getAppContext().getString(R.string.SN000039),
                        ARDiscoveryService.getProductName(mProduct), mMediaObject.getDate())
                        , ARApplication.getAppContext().getString(socialNetworksPhotoDescriptions[productFamily.getValue()])
                        , ARApplication.getAppContext().getString(socialNetworksKeywords[productFamily.getValue()]));
            }
        }
        
       
    }
    
    public void picasaManagerAppShouldBeAllowed (ARPicasaManager picasaManager, final Intent intent)
    {
        post (new Runnable() {
            public void run() {
                
                if (null != mListener)
                    

        {
            mListener.shareViewShouldAuthorizeApp (ARSocialNetworksShareView.this, intent);
        }
    }
            

        });
    }

    public void picasaManagerAuthNeeded (ARPicasaManager picasaManager)
    {
        post(new Runnable() {
            public void run() {
                if (null != mListener)
                

        {
            mListener.shareViewNeedAnAccount (ARSocialNetworksShareView.this, mShareType);
        }
    }
            

        });
    }

    public void picasaManagerUploadInProgress (ARPicasaManager picasaManager, String photoPath, final float progress)
    {

    }

    /**
     * Same completion steps as the YouTube handler: post to the academy if there is a UUID, notify
     * the listener, then log the event.
     */
    public void picasaManagerUploadDone (ARPicasaManager picasaManager, String photoPath, final String photoUrl)
    {
        post(new Runnable() {
            public void run() {
                //Send academy post
                if (mMediaObject.getUUID() != null) {
                    uploadUrlOnAcademy(photoUrl);
                }
                
                if (null != mListener)
                

        {
            mListener.shareViewUploadEnded (ARSocialNetworksShareView.this);
        }
        logFacebookEvent();
    }
            

        });
    }

    /**
     * Picks the failure message from the network status in the same way as the YouTube failure
     * handler.
     */
    public void picasaManagerUploadFailed ()
    {
        post(new Runnable() {
            public void run() {
                if (null != mListener)
                

        {
            int id = isInternetAvailable()?R.string.SN000045:R.string.UT000003;
            
            mListener.shareViewUploadFailed (ARSocialNetworksShareView.this, mShareType, mFileType, ARApplication.getAppContext().getString(id));
        }
    }
            

        });
    }
    
    /**
     * Stores the URL for postRunMedia and then moves to whichever step is still needed. With no
     * manager and saved credentials, it binds, and the bind callback continues. With a manager, it
     * posts when already connected or logs in when credentials exist. With no manager and no saved
     * credentials, nothing happens.
     */
    private void uploadUrlOnAcademy(String mediaUrl)
    {
        mMediaUploadedUrl = mediaUrl;
        
        String[] loginPassword = AcademyDataCollectionUtils.getSavedAcademyLoginPassword();
        if(mAcademyManager == null && loginPassword != null )
        {
            bindAcademyManagerService(loginPassword[0], loginPassword[1]);
        }
        else if(mAcademyManager != null)
        {
            try 
            {                       
                if(mAcademyManager.isConnected())
                {
                    postRunMedia();
                }
                else if(loginPassword != null)
                {
                    loginAcademyServer(loginPassword[0], loginPassword[1]);
                }
            } 
            catch (ARAcademyException e) 
            {
                e.printStackTrace();
            }
        }
    }  
    
    /**
     * The connection object is created once and reused. Its connect callback repeats the
     * connected-or-login choice, using the credentials captured from the first bind call.
     */
    private void bindAcademyManagerService(final String login, final String password)
    {
        if(mServiceConnection == null){
            mServiceConnection = new ServiceConnection() {
                
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.d(TAG, "onServiceDisconnected");
                    mAcademyManager = null;
                }
                
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    
                    Log.d(TAG, "onServiceConnected");
                    mAcademyManager = ((ARAcademyManager.LocalBinder)service).getService();
                    try {
                        if(mAcademyManager.isConnected())
                        {
                            postRunMedia();
                        }
                        else
                        {
                            loginAcademyServer(login,password);
                        }
                    } catch (ARAcademyException e) {
                        e.printStackTrace();
                    }
                    
                    
                }
            };
        }
        // Binding goes through the application context, so it can outlive this view's own context.
        // onDetachedFromWindow unbinds the same way.
        if (mAcademyManager == null && mServiceConnection != null)
        {
            
            Intent i =new Intent(ARApplication.getAppContext(), ARAcademyManager.class);
            
            ARApplication.getAppContext().bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "bind AcademyManager Service...");
        }
        
    }
    
    /**
     * The login is asynchronous. On success, onConnectionResponse performs the post, so the
     * credentials are not needed beyond this call.
     */
    private void loginAcademyServer(String login, String password)
    {
        if (login != null && password != null && mAcademyManager != null) 
        {
            try 
            {
                mAcademyManager.asyncConnect(login, password, this);
                Log.d(TAG, "asyncConnect to academy with : "+login);
            } 
            catch (ARAcademyException e) 
            {
                Log.e(TAG, e.getError().toString());
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Builds a visible run-media entry with the uploaded URL and, when one can be made, a file
     * name from addMediaNameInfo. It then posts a photo or video entry keyed by the media UUID.
     * Any other file type posts nothing. The result arrives in the matching onAuthPostRun
     * callback.
     */
    private void postRunMedia()
    {
       
        ARAcademyRunMedia newVideo=new ARAcademyRunMedia();
        newVideo.setUrl(mMediaUploadedUrl);
        newVideo.setVisible(true);

        addMediaNameInfo(mMediaObject);

        if(mMediaObject.name != null && !mMediaObject.name.isEmpty())
            newVideo.setFilename (mMediaObject.name);
        ARAcademyRunMedia oldVideo=new ARAcademyRunMedia();
        
        try
        {
            if(mFileType == MEDIA_TYPE_ENUM.MEDIA_TYPE_PHOTO)
            {
                mAcademyManager.asyncAuthPostRunPhoto(mMediaObject.getUUID(), newVideo, oldVideo, this);
            }
            else if(mFileType == MEDIA_TYPE_ENUM.MEDIA_TYPE_VIDEO)
            {
                mAcademyManager.asyncAuthPostRunVideo(mMediaObject.getUUID(), newVideo, oldVideo, this);
            }
            
          
    } catch (ARAcademyException e) {
        e.printStackTrace();
    }   
}
    
    /**
     * Reads the reachability flag from the application's network status bundle, treating a missing
     * flag as false.
     */
    private boolean isInternetAvailable()
    {
        return ARApplication.getNetworkStatus().getBoolean("IsInternetReachableIntentKey", false);
    }
    
    /**
     * Fills in a missing name only when the date and UUID are both non-empty. The name joins the
     * product name (spaces replaced by underscores), the date and the first six UUID characters,
     * so the UUID needs at least six characters. For example, product "A B", date "D" and UUID
     * "0123456789" give "A_B_D_012345". The extension is .mov for JS Evo video, .mp4 for other
     * video, and .jpg for photos.
     */
    public static void addMediaNameInfo(ARMediaObject mediaObject)
    {
   
        if((mediaObject.name == null || mediaObject.name.isEmpty()) && (mediaObject.date != null && !mediaObject.date.isEmpty()) && (mediaObject.uuid != null && !mediaObject.uuid.isEmpty()))
        {
            mediaObject.name =  ARDiscoveryService.getProductName(mediaObject.product).replace(" ", "_").concat("_").concat(mediaObject.date).concat("_").concat(mediaObject.uuid.substring(0,6));
            //Append file extension
            if (ARProductUtils.isJSEvo(mediaObject.product))
            {
                mediaObject.name = mediaObject.name.concat(mediaObject.getMediaType() == MEDIA_TYPE_ENUM.MEDIA_TYPE_VIDEO ? ".mov": ".jpg");
            }
            else
            {
                mediaObject.name = mediaObject.name.concat(mediaObject.getMediaType() == MEDIA_TYPE_ENUM.MEDIA_TYPE_VIDEO ? ".mp4": ".jpg");
            }
            Log.i(TAG, "mediaName : "+mediaObject.name);
        }
    }
    
    
    
    /**
     * A successful academy login continues straight into postRunMedia. Any other result is only
     * logged, so the URL is not posted.
     */
    @Override
    public void onConnectionResponse(ARACADEMY_ERROR_ENUM error) {
        if(error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK){
            Log.e(TAG, "Connected to academy");
            postRunMedia();
        }
        else{
            Log.e(TAG, "OnConnectionResponse error : "+error);
        }
        
    }
    
    /**
     * Final step of the academy chain. The outcome is only logged and is not passed to the
     * listener.
     */
    @Override
    public void onAuthPostRunPhotoResponse(ARACADEMY_ERROR_ENUM error) {
        if(error  == ARACADEMY_ERROR_ENUM.ARACADEMY_OK){
            Log.i(TAG, "Url of photo has been shared on ARAcademy");
        }
        else {
            Log.e(TAG, "Problem during the photo url sharing : "+error);
        }
    }

    @Override
    public void onAuthPostRunVideoResponse(ARACADEMY_ERROR_ENUM error) {
        
        if(error  == ARACADEMY_ERROR_ENUM.ARACADEMY_OK)
        {
            Log.i(TAG, "Url of video has been shared on ARAcademy");
        }
        else 
        {
            Log.e(TAG, "Problem during the video url sharing : "+error);
        }
    }
    
    /**
     * Callbacks the host implements. Most of them are invoked from a UI-thread post. The account
     * requests expect the host to answer through onGoogleAccountChosen.
     */
    public interface ARSocialNetworksShareListener
    {
        public void shareViewShouldAuthorizeApp (ARSocialNetworksShareView socialNetworksShareView, Intent intentServer);
        public void shareViewShouldGetAnAccount (ARSocialNetworksShareView socialNetworksShareView);
        public void shareViewNeedAnAccount (ARSocialNetworksShareView socialNetworksShareView, int shareType);
        public void shareViewUploadStart(ARSocialNetworksShareView socialNetworksShareView, int shareType, MEDIA_TYPE_ENUM fileType, boolean warnUserAboutAppKilling);
        public void shareViewUploadProgress(ARSocialNetworksShareView socialNetworksShareView, int percentDone);
        public void shareViewUploadEnded(ARSocialNetworksShareView socialNetworksShareView);
        public void shareViewUploadFailed (ARSocialNetworksShareView socialNetworksShareView, int shareType, MEDIA_TYPE_ENUM fileType, String error);
        public void shareViewIsHiddenByInterceptor(ARSocialNetworksShareView socialNetworksShareView);
    }

    /**
     * Returns false when no activity has been set, whatever is actually stored.
     */
    public boolean hasSavedLogin(int shareType) {
        if(mActivity != null) {
            return ARSocialNetworksUtils.hasSavedLogin(mActivity,shareType);
        }
        return false;
    }

    /**
     * Does nothing when no activity has been set.
     */
    public void forgetLogin(int shareType) {
        if(mActivity != null) {
            ARSocialNetworksUtils.forgetLogin(mActivity, shareType);
        }

    }
    
    /**
     * Maps the share type to an analytics event name. An unmapped type leaves the name empty, and
     * in that case only an error is logged.
     */
    private void logFacebookEvent()
    {
        String facebookEventKey = "";
        switch(mShareType)
        {
            case ARSocialNetworksUtils.SHARE_YOUTUBE:
                facebookEventKey = "SharedWithYoutube";
                break;
            case ARSocialNetworksUtils.SHARE_PICASA:
                facebookEventKey = "SharedWithPicasa";
                break;
            case ARSocialNetworksUtils.SHARE_FACEBOOK:
                facebookEventKey = "SharedWithFacebook";
                break;
            default:
                break;
        }
        
        if(!facebookEventKey.isEmpty())
        {
            AppEventsLogger logger = AppEventsLogger.newLogger(ARApplication.getAppContext());
            logger.logEvent(facebookEventKey);
            Log.d(TAG,"Send facebook event :" + facebookEventKey);
        }
        else
        {
            Log.e(TAG,"ERROR : facebookEventKey is empty, should not happen");
        }
    }
   
}
