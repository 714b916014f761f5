/*
 * Loads bitmaps for web URLs and for local image or video paths off the main thread, caches them
 * by their key string, and notifies registered listeners when each load finishes. A caller asks
 * getBitmapByUrl. On a cache miss it marks the key as in progress and starts a LoadImgTask. The
 * task's background step decodes a downsampled image or a video thumbnail. Its completion step
 * stores the bitmap or records the key as having no image, clears the in-progress mark and
 * notifies every listener. The cache and the two key sets are shared state, so a key is not
 * requested again while it is pending, cached or marked imageless, until dispose clears them.
 * Static helpers convert between YouTube watch and thumbnail URLs.
 */
package com.renrinix.freeflight3.ARAcademyMyPilotings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.util.LruCache;
import android.util.Patterns;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.armedia.Exif2Interface;
import com.renrinix.freeflight3.ARMediaGallery.MJPEGFirstFrameExtractor;
import com.renrinix.freeflight3.utils.MediaUtils;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class ARDownloadImgController {
    private static final String TAG = ARDownloadImgController.class.getSimpleName();

    /* Singleton */
    private static ARDownloadImgController instance = null;
    public static ARDownloadImgController getInstance() {
        if(instance == null ){
            // LruCache's default sizeOf counts each entry as 1, so 20 is a maximum number of
            // bitmaps, not bytes.
            instance = new ARDownloadImgController(20);
        }
        return instance;
    }

    /**
     * Keyed only by the exact string passed in. Width and height are not part of the key, so a
     * later request at another size gets the first decoded bitmap.
     */
    private LruCache<String,Bitmap> drawableCache;

    private Set<onDownloadImgListener> listeners;
    /**
     * Keys whose task has started but not finished. This blocks duplicate tasks for the same key.
     */
    private Set<String> urlInProcessList;
    /**
     * Keys whose load produced null. They are not retried until dispose clears the set.
     */
    private Set<String> noImgUrlList;

    /**
     * Both paths are resolved when the class is initialized, so ARApplication must already have an
     * app context by then.
     */
    public final static  String APP_FOLDER_FILE_PATH   = ARApplication.getAppContext().getFilesDir().getAbsolutePath();
    public final static String EXTERN_FOLDER_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    /* Constructor */
    private ARDownloadImgController(int maxCapacity){
        // A non-positive capacity falls back to the same 20 entries.
        if(maxCapacity > 0){
            drawableCache = new LruCache<String,Bitmap>(maxCapacity);
        }else{
            drawableCache = new LruCache<String,Bitmap>(20);
        }

        listeners = new HashSet<onDownloadImgListener>();
        urlInProcessList = new HashSet<String>();
        noImgUrlList = new HashSet<>();
    }

    public void registerListener(onDownloadImgListener listener){
        if(listener != null){
            listeners.add(listener);
        }
    }

    public void unregisterListener(onDownloadImgListener listener){
        if(listener != null){
            listeners.remove(listener);
        }
    }

    /**
     * Runs on the UI thread from onPostExecute. Each listener's boolean return value is ignored.
     */
    private void dispatchListener(String uri,Bitmap bitmap){
        for(onDownloadImgListener listener : listeners){
            listener.onDownloadImgReady(uri,bitmap);
        }
    }

    /**
     * Returns the cached bitmap, or null and starts a load. A caller that gets null receives the
     * result later through onDownloadImgReady. The size arguments only matter when a task is
     * started.
     */
    public Bitmap getBitmapByUrl(String urlOrPath,int customedWidth,int customedHeight){
        Bitmap retVal = null;
        retVal = drawableCache.get(urlOrPath);
        if(retVal == null && !urlInProcessList.contains(urlOrPath) && !noImgUrlList.contains(urlOrPath)){
            urlInProcessList.add(urlOrPath);
            new LoadImgTask(customedWidth, customedHeight).execute(urlOrPath);
        }
        return retVal;
    }

    private class LoadImgTask extends AsyncTask<String,Void,Bitmap>{

        /**
         * Set in doInBackground and read in onPostExecute. It stays null when no parameter is
         * given, which makes onPostExecute return early.
         */
        private String urlOrPath = null;
        private int customedWidth;
        private int customedHeight;

        public LoadImgTask(int customedWidth,int customedHeight){
            this.customedWidth = customedWidth;
            this.customedHeight = customedHeight;
        }

        protected Bitmap doInBackground(String... params) {
            Bitmap retVal = null;

            if(params != null && params.length > 0){
                urlOrPath = params[0];
                Bitmap bmp = null;
                URL url = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Any string that does not match Patterns.WEB_URL is treated as a file path.
                if(!isValideURL(urlOrPath)) {
                    // It is a file path
                    String completeFilePath = getCompleteFilePath(urlOrPath);
                    Log.d(TAG,"Local Img load request for file path: " + completeFilePath);

                    // Whether the item is a video is decided from the string as passed in, not the
                    // completed path.
                    if(MediaUtils.isVideo(urlOrPath)){
                        retVal = loadVideoThumbnail(completeFilePath, customedWidth, customedHeight);
                    }else{
                        // Two-pass decode: the first pass only fills outWidth and outHeight.
                        // setupBitmapSampleSize then picks inSampleSize and turns
                        // inJustDecodeBounds off, so the second pass returns pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(completeFilePath, options);
                        setupBitmapSampleSize(options, customedWidth, customedHeight);
                        bmp = BitmapFactory.decodeFile(completeFilePath, options);
                        // Rotates the decoded bitmap according to the file's EXIF orientation.
                        retVal = Exif2Interface.handleOrientation(bmp, completeFilePath);
                    }
                } else {
                    /* It is a url */
                    Log.d(TAG,"new img download request for url: " + urlOrPath);
                    try {
                        url = new URL(urlOrPath);
                        // A height of -1 means a full-size decode over one connection. Otherwise
                        // the URL is opened twice, once for bounds and once for pixels.
                        if (customedHeight == -1) {
                            retVal = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                        } else {
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(url.openConnection().getInputStream(), null, options);

                            setupBitmapSampleSize(options, customedWidth, customedHeight);

                            retVal = BitmapFactory.decodeStream(url.openConnection().getInputStream(), null, options);
                        }
                    } catch (Exception e) {
                        // Any failure leaves retVal null, so onPostExecute adds the URL to
                        // noImgUrlList.
                        e.printStackTrace();
                    }
                }
            }

            return retVal;
        }

        protected void onPostExecute(Bitmap result){
            // Validate the parameter and the cache, which may already have been released
            if(urlOrPath == null || drawableCache == null || urlInProcessList == null){
                return;
            }

            Log.i(TAG,"Img Load request is finished for url: " + urlOrPath + " with result:" + (result!= null));

            // A null result is remembered so the same key does not start a new task on every call.
            if(result != null){
                drawableCache.put(urlOrPath, result);
            }else{
                noImgUrlList.add(urlOrPath);
            }
            urlInProcessList.remove(urlOrPath);

            dispatchListener(urlOrPath,result);
        }
    }

    public static boolean isYoutubeUrl(String url){
        boolean retVal = false;

        if(url != null && !url.isEmpty()){
            retVal = (url.startsWith("http://www.youtube.com") ||
                    url.startsWith("https://www.youtube.com") ||
                    url.startsWith("www.youtube.com"));
        }

        return retVal;
    }

    /* Returns the id after "?v=" of a video url, or the id segment of a thumbnail url */
    public static String getYoutubeVideoID(String videoUrl){
        if(isYoutubeUrl(videoUrl)){
            final String targetStr = "?v=";
            int index = videoUrl.indexOf(targetStr);
            if(index >= 0){
                return videoUrl.substring(index + targetStr.length(),videoUrl.length());
            }
        }

        if(isValideURL(videoUrl)){
            /* Try to parse as img url */
            final String YOUTUBE_IMG_URL_PATTERN = "http://img.youtube.com/vi/";
            if(videoUrl.startsWith(YOUTUBE_IMG_URL_PATTERN)){
                String splittedParts[] = videoUrl.split("/");
                if(splittedParts.length >= 2){
                    return splittedParts[splittedParts.length - 2];
                }
            }
        }

        return null;
    }


    public static boolean isValideURL(String url){
        boolean retVal = false;
        if(url != null){
            retVal = Patterns.WEB_URL.matcher(url).matches();
        }
        return retVal;
    }

    public static String youtubeVideoUrlToImgUrl(String youtubeVideoUrl){
        final String youtubeImgUrlPrefix = "http://img.youtube.com/vi/";
        final String youtubeImgFileName = "/0.jpg";

        if(isYoutubeUrl(youtubeVideoUrl)){
            final String targetStr = "?v=";
            int index = youtubeVideoUrl.indexOf(targetStr);
            if(index != -1){
                return youtubeImgUrlPrefix +
                        youtubeVideoUrl.substring(index + targetStr.length(),youtubeVideoUrl.length()) +
                        youtubeImgFileName;
            }
        }
        return null;
    }

    public static String youtubeImgUrlToVideoUrl(String youtubeImgUrl){
        final String youtubeVidIdPrefix = "https://www.youtube.com/";
        final String youtubeVideoPattern = "watch?v=";

        if(isValideURL(youtubeImgUrl)){
            final String YOUTUBE_IMG_URL_PATTERN = "http://img.youtube.com/vi/";
            if(youtubeImgUrl.startsWith(YOUTUBE_IMG_URL_PATTERN)){
                String splittedParts[] = youtubeImgUrl.split("/");
                if(splittedParts.length >= 2){
                    return youtubeVidIdPrefix + youtubeVideoPattern + splittedParts[splittedParts.length - 2];
                }
            }
        }
        return null;
    }

    private String getCompleteFilePath(String filePath){
        // A path not already under the app files folder or the external storage root is taken as
        // relative to external storage. No separator is inserted, so "/DCIM/a.jpg" becomes the
        // root plus "/DCIM/a.jpg".
        if(filePath != null && !filePath.startsWith(APP_FOLDER_FILE_PATH) && !filePath.startsWith(EXTERN_FOLDER_FILE_PATH)){
            filePath = EXTERN_FOLDER_FILE_PATH + filePath;
        }
        return filePath;
    }

    private Bitmap loadVideoThumbnail(String path,int customedWidth,int customedHeight){
        Bitmap retVal = null;
        /* Failures to read a frame are ignored; the MJPEG extractor is tried instead */
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try{
            mediaMetadataRetriever.setDataSource(path);
            // A frame from the platform retriever is tried first. Any failure leaves retVal null,
            // which selects the MJPEG fallback below.
            retVal = mediaMetadataRetriever.getFrameAtTime();
        }catch (IllegalArgumentException error){

        }catch (RuntimeException ex){

        }finally {
            try {
                mediaMetadataRetriever.release();
            }catch (RuntimeException | java.io.IOException ex){

            }
        }

        if(retVal != null){
            int origWidth = retVal.getWidth();
            int origHeight = retVal.getHeight();
            // Scales by the short side. Example: a 1280x720 frame with a 320x180 target is wider
            // than tall, so the scale is 180/720 = 0.25, giving 320x180.
            if(origWidth > customedWidth || origHeight > customedHeight){
                float scaleFactor = 1.0f;
                if(origWidth > origHeight){
                    scaleFactor = (float)customedHeight/(float)origHeight;
                }else{
                    scaleFactor = (float)customedWidth/(float)origWidth;
                }

                origWidth = Math.round((float)origWidth * scaleFactor);
                origHeight = Math.round((float)origHeight * scaleFactor);

                retVal = Bitmap.createScaledBitmap(retVal, origWidth, origHeight, true);
            }
        }else{
            try {
                // Fallback: the first MJPEG frame is decoded with the same two-pass downsampling
                // used for image files.
                byte[] bitmapBuffer = MJPEGFirstFrameExtractor.getFirstFrameOfVideo(path);
                retVal = loadThumbnailBitmap(bitmapBuffer,customedWidth,customedHeight);
            } catch (IOException ignored) {

            }
        }
        return retVal;
    }

    private Bitmap loadThumbnailBitmap(byte[] buffer,int customedWidth,int customedHeight) {
        Bitmap retVal = null;
        if (buffer != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeByteArray(buffer,0,buffer.length,options);

            setupBitmapSampleSize(options, customedWidth, customedHeight);
            retVal = BitmapFactory.decodeByteArray(buffer,0,buffer.length,options);
        }

        return retVal;
    }


    /**
     * Example: a 4000x3000 image with a 400x300 target is wider than tall, so the sample size is
     * round(3000/300) = 10. BitmapFactory rounds this down to a power of two, 8, giving 500x375.
     */
    private void setupBitmapSampleSize(BitmapFactory.Options options,int customedWidth,int customedHeight){
        int bmpWidth = options.outWidth;
        int bmpHeight = options.outHeight;

        if(bmpWidth > customedWidth || bmpHeight > customedHeight){

            int sampleSize = 1;

            if(bmpWidth > bmpHeight){
                sampleSize = Math.round((float)bmpHeight/(float)customedHeight);
            }else{
                sampleSize = Math.round((float)bmpWidth/(float)customedWidth);;
            }

            options.inSampleSize = sampleSize;
        }

        // Cleared even when no downsampling is needed, so the following decode always returns
        // pixels.
        options.inJustDecodeBounds = false;
    }

    /**
     * Running tasks are not cancelled. When they finish, their results are still put into the
     * cache and the key sets, but no listener is left to notify.
     */
    public void dispose(){
        if(listeners != null){
            listeners.clear();
        }

        if(drawableCache != null){
            drawableCache.evictAll();
        }

        if(urlInProcessList != null){
            urlInProcessList.clear();
        }

        if(noImgUrlList != null){
            noImgUrlList.clear();
        }
    }


    /* Listener Interface */
    public interface onDownloadImgListener{
        /**
         * Called on the UI thread. The bitmap is null when the load failed.
         */
        boolean onDownloadImgReady(String urlOrPath,Bitmap bitmap);
    }
}
