/*
 * Rewrites YouTube and Picasa links into thumbnail or size-specific image URLs, and keeps the
 * account name for each network in a private SharedPreferences file. The SHARE_ codes pick the
 * preference key. YouTube and Picasa share one Google key, so storing or forgetting the account
 * for one also affects the other.
 */
package com.renrinix.freeflight3;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ARSocialNetworksUtils
{
    /**
     * Medium codes for the account helpers; the helpers ignore any code other than these three.
     */
    public static final int SHARE_YOUTUBE = 0;
    public static final int SHARE_PICASA  = 1;
    public static final int SHARE_FACEBOOK  = 2;
    
    /**
     * Size segments that getPicasaImageUrl inserts as the path segment just before the file name.
     */
    public static final String THUMB_RES = "/s256";
    public static final String FULL_RES = "/s0";
    
    private static final String SOCIAL_NETWORKS_SHARED_PREFS = "SOCIAL_NETWORKS_SHARED_PREFS";
    private static final String GOOGLE_ACCOUNT_SHARE_PREF = "GOOGLE_ACCOUNT_SHARE_PREF";
    private static final String FACEBOOK_ACCOUNT_SHARE_PREF = "FACEBOOK_ACCOUNT_SHARE_PREF";
    
    public static String getThumbnailUrl(String url)
    {
        String thumbUrl = url;
        
        if (url != null)
        {
            if (url.startsWith("http://www.youtube.com") || url.startsWith("https://www.youtube.com") ||
                url.startsWith("http://youtu.be") || url.startsWith("https://youtu.be"))
            {
                int index = url.indexOf("?v=");
                
                if (index != -1)
                {
                    String movieId = url.substring(index + 3, url.length());

                    thumbUrl =  "http://img.youtube.com/vi/" + movieId + "/0.jpg";
                }
            }
            else
            {
                // Take it to small image res
                
                thumbUrl = getPicasaImageUrl(url, THUMB_RES);
            }
            
        }
        
        return thumbUrl;
    }
    
    public static String getPicasaImageUrl(String url, String res)
    {
        String picasaUrl = url;
        
        int index = url.lastIndexOf("/");
        
        if (index != -1)
        {
            String urlWithoutPhotoId = url.substring(0, index);
            
            String photoId = url.substring(index);
            
            String regex = ".*/s[0-9]+$";
            
            if (urlWithoutPhotoId.matches(regex))
            {
                int lastSlashIdx = urlWithoutPhotoId.lastIndexOf("/");
                
                if (lastSlashIdx != -1)
                {
                    String urlWithoutPhotoIdAndRes = urlWithoutPhotoId.substring(0, lastSlashIdx);
                    StringBuilder builder = new StringBuilder(urlWithoutPhotoIdAndRes);
                    builder.append(res);
                    builder.append(photoId);
                    picasaUrl = builder.toString();
                }
            }
            else
            {
                StringBuilder builder = new StringBuilder(urlWithoutPhotoId);
                builder.append(res);
                builder.append(photoId);
                picasaUrl = builder.toString();
            }
        }
        
        return picasaUrl;
    }

    /**
     * SharedPreferences treats a null accountName as removing the key. apply updates the in-memory
     * values at once and writes them to disk later.
     */
    public static void storeAccountName(Context context, String accountName, int mediumType)
    {
        if (context != null)
        {
            SharedPreferences preferences = context.getSharedPreferences(SOCIAL_NETWORKS_SHARED_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            
            switch (mediumType)
            {
                case SHARE_YOUTUBE:
                case SHARE_PICASA:
                    editor.putString(GOOGLE_ACCOUNT_SHARE_PREF, accountName);
                    break;
                case SHARE_FACEBOOK:
                    editor.putString(FACEBOOK_ACCOUNT_SHARE_PREF, accountName);
                    break;
                default:
                    break;
            }
            
            editor.apply();
        }
    }
    
    /**
     * For Facebook, ARFacebookShareManager also logs out and clears its token before the stored
     * name is removed.
     */
    public static void forgetLogin(Activity activity, int mediumType)
    {
        if (activity != null)
        {
            SharedPreferences preferences = activity.getSharedPreferences(SOCIAL_NETWORKS_SHARED_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            
            switch (mediumType)
            {
                case SHARE_YOUTUBE:
                case SHARE_PICASA:
                    editor.remove(GOOGLE_ACCOUNT_SHARE_PREF);
                    editor.apply();
                    break;
                case SHARE_FACEBOOK:
                    ARFacebookShareManager.logoutAndForgetToken(activity);
                    editor.remove(FACEBOOK_ACCOUNT_SHARE_PREF);
                    break;
                default:
                    break;
            }
            
            editor.apply();
        }
    }
    
    /**
     * Returns null when context is null, the code is unknown or no name has been stored.
     */
    public static String getAccountName(Context context, int mediumType)
    {
        String accountName = null;
        
        if (context != null)
        {
            SharedPreferences preferences = context.getSharedPreferences(SOCIAL_NETWORKS_SHARED_PREFS, Context.MODE_PRIVATE);

            switch (mediumType)
            {
                case SHARE_YOUTUBE:
                case SHARE_PICASA:
                    accountName = preferences.getString(GOOGLE_ACCOUNT_SHARE_PREF, null);
                    break;
                case SHARE_FACEBOOK:
                    accountName = preferences.getString(FACEBOOK_ACCOUNT_SHARE_PREF, null);
                    break;
                    
                default:
                    break;
            }
        }
        
        return accountName;
    }
    
    /**
     * True when getAccountName finds a stored name, so YouTube and Picasa always give the same
     * answer.
     */
    public static boolean hasSavedLogin(Activity activity, int mediumType)
    {
        return getAccountName(activity, mediumType) != null;
    }
}
