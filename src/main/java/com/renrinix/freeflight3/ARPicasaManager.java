/*
 * Signs in to the Picasa web API with a Google OAuth2 token, finds or creates an album by title,
 * and uploads a local image into it. signIn must succeed first, because it is the only place that
 * creates the PicasawebService that getAlbums, createAlbum and uploadPhoto share.
 * createAlbumIfNeeded is built on getAlbums and createAlbum. uploadPhoto needs an album entry
 * returned by the server, because its gphoto id forms the post URL. Every network call blocks the
 * calling thread.
 */
package com.renrinix.freeflight3;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.common.io.Files;
import com.google.gdata.client.photos.PicasawebService;
import com.google.gdata.client.uploader.ProgressListener;
import com.google.gdata.client.uploader.ResumableHttpFileUploader;
import com.google.gdata.data.OtherContent;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.media.mediarss.MediaKeywords;
import com.google.gdata.data.photos.AlbumEntry;
import com.google.gdata.data.photos.GphotoEntry;
import com.google.gdata.data.photos.PhotoEntry;
import com.google.gdata.data.photos.UserFeed;
import com.google.gdata.util.ContentType;
import com.google.gdata.util.ServiceException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Wraps the Picasa web API. Failures are logged, not thrown, so callers must check the boolean or
 * null results. Only signIn and uploadPhoto report to the listener.
 */
public class ARPicasaManager implements ProgressListener
{
    /**
     * In this class, signIn can raise the allow-access and failure callbacks, and uploadPhoto can
     * raise the done and failure callbacks.
     */
    public static interface ARPicasaManagerListener
    {
        public void picasaManagerAppShouldBeAllowed(ARPicasaManager manager, Intent intent);
        public void picasaManagerAuthNeeded(ARPicasaManager manager);
        public void picasaManagerUploadInProgress(ARPicasaManager manager, String filePath, float progress);
        public void picasaManagerUploadDone(ARPicasaManager manager, String filePath, String photoUrl);
        public void picasaManagerUploadFailed();
    }
    
    private static final String TAG = "ARPicasaManager";
    
    private ARPicasaManagerListener mListener;
    
    /**
     * Feed of the signed-in user. Albums are listed from this URL and inserted into it, and photos
     * are posted to it with "/albumid/" and the album's gphoto id appended.
     */
    private static final String API_PREFIX = "https://picasaweb.google.com/data/feed/api/user/default";
    
    /**
     * Null until signIn runs. Each signIn call replaces it with a new instance, even when no token
     * is obtained afterwards.
     */
    public PicasawebService mPicasawebService;
    
    public ARPicasaManager(ARPicasaManagerListener listener)
    {
        mListener = listener;
    }
    
    public void setListener(ARPicasaManagerListener listener)
    {
        mListener = listener;
    }
    
    /**
     * Returns true only when GoogleAuthUtil returned a non-null token for the Picasa OAuth2 scope
     * and that token was set on the service. getToken does network work and blocks, so callers run
     * this off the main thread, as ARSocialNetworkService does on its worker thread.
     */
    public boolean signIn(Context context, String accountName, String applicationName)
    {
        boolean isSignedIn = false;
        try
        {
            mPicasawebService = new PicasawebService(applicationName);
            
            String token = GoogleAuthUtil.getToken(context, accountName, "oauth2:https://picasaweb.google.com/data/");
            
            if (token != null)
            {
                // Later requests made through mPicasawebService carry this token.
                mPicasawebService.setAuthSubToken(token);
                
                isSignedIn = true;
            }
            
        }
        catch (GoogleAuthException e)
        {
            e.printStackTrace();
            
            // A user-recoverable error carries an Intent that lets the user grant this app access.
            // The listener receives that Intent and the method returns at once, so the failure
            // callback below is not sent. With no listener set, the error falls through to the
            // false result.
            if ((e instanceof UserRecoverableAuthException) && (mListener != null))
            {
                // This means the app should be allowed in the parameters and get token again
                
                mListener.picasaManagerAppShouldBeAllowed(this, ((UserRecoverableAuthException) e).getIntent());
                return false;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        // Reached for a null token, a non-recoverable auth error or an IOException. All three end
        // in the same upload-failed callback, which gives no detail of which step failed.
        if (!isSignedIn)
        {
            if (mListener != null)
            {
                mListener.picasaManagerUploadFailed();
            }
        }
        
        return isSignedIn;
    }
    
    /**
     * The result is never null. An empty list can mean either that the user has no albums or that
     * the request failed.
     */
    public List<AlbumEntry> getAlbums()
    {
        List<AlbumEntry> albums = new ArrayList<AlbumEntry>();
        
        try
        {
            String albumUrl = API_PREFIX;
            URL feedUrl = new URL(albumUrl);
            
            UserFeed userFeed = mPicasawebService.getFeed(feedUrl, UserFeed.class);
            
            List<GphotoEntry> entries = userFeed.getEntries();
            for (GphotoEntry entry : entries)
            {
                // Each feed entry is rewrapped as an AlbumEntry so its album fields, such as the
                // gphoto id, can be read.
                AlbumEntry album = new AlbumEntry(entry);
                
                if (album != null)
                {
                    albums.add(album);
                }
            }
            
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ServiceException e)
        {
            e.printStackTrace();
        }
        
        return albums;
    }
    
    /**
     * Matches on the exact, case-sensitive plain-text title and takes the first album that
     * matches, so a search for "drone" skips an album titled "Drone". When nothing matches, it
     * creates a public album with an empty description. Returns null only if that creation fails.
     */
    public AlbumEntry createAlbumIfNeeded(String albumName)
    {
        AlbumEntry desiredAlbum = null;
        
        Log.v(TAG, "will get albums");
        List<AlbumEntry> albums = getAlbums();
        Log.v(TAG, "did get albums : " + albums);
        
        if (albums != null)
        {
            for (AlbumEntry album : albums)
            {
                Log.i(TAG, "Album name : " + album.getTitle().getPlainText());
                
                if (album.getTitle().getPlainText().equals(albumName))
                {
                    Log.i(TAG, "Album Found : " + album.getTitle().getPlainText());
                    desiredAlbum = album;
                    break;
                }
            }
        }
        
        if (desiredAlbum == null)
        {
            // No album found.
            // We should create it
            
            Log.v(TAG, "Will create an album : " + albumName);
            
            desiredAlbum = createAlbum(albumName, "", true);
            
            if (desiredAlbum != null)
            {
                Log.i(TAG, "Did create an album : " + desiredAlbum.getTitle().getPlainText());
            }
        }
        
        return desiredAlbum;
    }
    
    /**
     * Builds the album locally, with access set to "public" or "private" and its date set to now,
     * then inserts it into the user feed. The returned entry is the server's copy, which carries
     * the gphoto id that uploadPhoto needs; the result is null after a ServiceException or
     * IOException.
     */
    public AlbumEntry createAlbum(String title, String description, boolean isPublic)
    {
        AlbumEntry album = new AlbumEntry();
        
        album.setTitle(new PlainTextConstruct(title));
        album.setDescription(new PlainTextConstruct(description));
        album.setAccess(isPublic ? "public" : "private");
        album.setDate(new Date());
        
        AlbumEntry addedAlbum = null;
        
        try
        {
            URL feedUrl = new URL(API_PREFIX);
            addedAlbum = mPicasawebService.insert(feedUrl, album);
        }
        catch (ServiceException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
        return addedAlbum;
    }
    
    /**
     * Reports results only through the listener. An I/O or service error is logged and reported
     * through the upload-failed callback.
     */
    public void uploadPhoto(AlbumEntry albumEntry, String filePath, String photoTitle, String photoDescription, String keywordsStr)
    {
        PhotoEntry photo = new PhotoEntry();

        photo.setTitle(new PlainTextConstruct(photoTitle));
        photo.setDescription(new PlainTextConstruct(photoDescription));
        
        photo.setTimestamp(new java.util.Date());
        
        if (keywordsStr != null)
        {
            // Keywords are split on commas without trimming, so "drone, sky" gives "drone" and "
            // sky".
            String[] keywordList = keywordsStr.split(",");
            
            if (keywordList != null)
            {
                List<String> keywordListObj = Arrays.asList(keywordList);
                
                MediaKeywords keywords = new MediaKeywords();
                keywords.addKeywords(keywordListObj);
                
                photo.setKeywords(keywords);
            }
        }
        
        try
        {
            File file = new File(filePath);
            
            // The whole file is read into memory and sent with the MIME type fixed to image/jpeg,
            // whatever its real format. A missing or unreadable file ends in the IOException
            // branch.
            byte[] fileAsByteArr = Files.toByteArray(file);
            
            OtherContent content = new OtherContent();
            content.setBytes(fileAsByteArr);
            
            ContentType mimeType = new ContentType("image/jpeg");
            content.setMimeType(mimeType);
            
            photo.setContent(content);
            
            // The album's gphoto id selects which album receives the photo.
            URL albumPostUrl = new URL(API_PREFIX + "/albumid/" + albumEntry.getGphotoId());
            PhotoEntry addedPhoto = mPicasawebService.insert(albumPostUrl, photo);
            
            if ((mListener != null) && (addedPhoto != null))
            {
                // The photo's HTML link is the fallback. When the server returns media contents,
                // the first one's URL is used instead, and it is then rewritten with FULL_RES; for
                // example, a media URL ending "/s1600/p.jpg" reaches the listener ending
                // "/s0/p.jpg".
                String addedPhotoUrl = addedPhoto.getHtmlLink().getHref();
                
                if (addedPhoto.getMediaContents().size() > 0)
                {
                    addedPhotoUrl = addedPhoto.getMediaContents().get(0).getUrl();
                }
                
                String fullResPhotoUrl = ARSocialNetworksUtils.getPicasaImageUrl(addedPhotoUrl, ARSocialNetworksUtils.FULL_RES);
                mListener.picasaManagerUploadDone(this, filePath, fullResPhotoUrl);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            if (mListener != null)
            {
                mListener.picasaManagerUploadFailed();
            }
        }
        catch (ServiceException e)
        {
            e.printStackTrace();
            if (mListener != null)
            {
                mListener.picasaManagerUploadFailed();
            }
        }
    }
    
    /**
     * Only logs the uploader's progress; nothing here is forwarded to
     * picasaManagerUploadInProgress.
     */
    @Override
    public void progressChanged(ResumableHttpFileUploader uploaderWithProgress)
    {
        Log.d(TAG, "Progress = " + uploaderWithProgress.getProgress());
    }
}
