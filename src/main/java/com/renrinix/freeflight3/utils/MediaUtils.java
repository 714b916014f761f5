/*
 * Treats a path as video when its lower-cased name ends in .mp4 or .mov; null or any other ending
 * gives false.
 */
package com.renrinix.freeflight3.utils;

import android.support.annotation.Nullable;

public class MediaUtils
{
    public static boolean isVideo(@Nullable String mediaPath)
    {
        boolean isVideo = false;
        if (mediaPath != null)
        {
            mediaPath = mediaPath.toLowerCase();
            isVideo = mediaPath.endsWith(".mp4") || mediaPath.endsWith(".mov");
        }
        return isVideo;
    }
}
