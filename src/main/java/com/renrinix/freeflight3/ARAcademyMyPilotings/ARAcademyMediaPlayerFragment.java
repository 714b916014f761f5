/*
 * Shows one media item given as a web URL or a local path. The URI and a full-screen flag arrive
 * as arguments, set by newInstance and read in onCreate and onViewCreated. Web URLs are fetched
 * through the shared ARDownloadImgController instance, and a YouTube URL is swapped for its
 * thumbnail URL; anything else goes to the parent's loading. A bitmap that was not ready at once
 * can arrive later through onDownloadImgReady, which the navigator fragment forwards to its pages.
 */
package com.renrinix.freeflight3.ARAcademyMyPilotings;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;

import com.renrinix.freeflight3.ARSocialNetworksUtils;
import com.renrinix.freeflight3.Media.ARMediaPlayerFragment;
import com.renrinix.freeflight3.utils.MediaUtils;

public class ARAcademyMediaPlayerFragment extends ARMediaPlayerFragment implements ARDownloadImgController.onDownloadImgListener {

    private static final String TAG = ARAcademyMediaPlayerFragment.class.getSimpleName();

    public static final String Bundle_Image_Show_In_Full_Screen_Key = "Bundle_Image_Show_In_Full_Screen_Key";
    private String urlOrPath;

     /**
      * The URI is stored under "URI_KEY", the same key onCreate reads back into urlOrPath.
      */
     public static ARAcademyMediaPlayerFragment newInstance(String uri, boolean imageFullScreen) {
        ARAcademyMediaPlayerFragment myFragment = new ARAcademyMediaPlayerFragment();

        Bundle args = new Bundle();
        args.putString("URI_KEY", uri);
        args.putBoolean(Bundle_Image_Show_In_Full_Screen_Key, imageFullScreen);
        myFragment.setArguments(args);

        return myFragment;
    }

    public ARAcademyMediaPlayerFragment(){
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null){
            urlOrPath = getArguments().getString("URI_KEY");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The flag defaults to false, so only callers that ask for full screen get CENTER_CROP
        // scaling.
        if (getArguments() != null && getArguments().getBoolean(Bundle_Image_Show_In_Full_Screen_Key, false)){
            getMainImage().setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    @Override
    public void onResume() {
        // setIndex(0) runs before super.onResume() so the index is already set when the parent's
        // resume logic runs; images skip this step.
        if(urlOrPath != null && MediaUtils.isVideo(urlOrPath)) {
            setIndex(0);
        }
        super.onResume();
    }

    @Override
    protected void loadBitmapFromPath() {
        if (urlOrPath != null && Patterns.WEB_URL.matcher(urlOrPath).matches()) { // Download Media
            int reqWidth = getMainImage().getWidth();
            int reqHeight = getMainImage().getHeight();
            // Loading is skipped when an image is already shown, when the view has no size yet
            // (width or height 0 before layout), or when the state is not IMAGE.
            if (getMainImage().getDrawable() == null && reqWidth > 0 && reqHeight > 0 && currentState == State.IMAGE){
                String imgUrl = urlOrPath;
                if (ARDownloadImgController.isYoutubeUrl(urlOrPath) && urlOrPath != null) {
                    imgUrl = ARSocialNetworksUtils.getThumbnailUrl(urlOrPath);
                }

                // A null result leaves the image empty, so a later onDownloadImgReady call with a
                // matching URL can still fill it.
                Bitmap bmp = ARDownloadImgController.getInstance().getBitmapByUrl(imgUrl, reqWidth, reqHeight);
                if (bmp != null){
                    getMainImage().setImageBitmap(bmp);
                }
            }
        } else {
            super.loadBitmapFromPath();
        }
    }

    @Override
    public boolean onDownloadImgReady(String url, Bitmap bitmap) {
        boolean comsumed = false;
        // A bitmap matches either the stored URL itself or, for a YouTube URL, its thumbnail URL.
        // The empty-drawable check means only the first matching bitmap is shown. The method
        // returns true only when it set the image.
        if (this.urlOrPath != null && getMainImage() != null && getMainImage().getDrawable() == null && (this.urlOrPath.equals(url) || (ARDownloadImgController.isYoutubeUrl(this.urlOrPath) && ARSocialNetworksUtils.getThumbnailUrl(this.urlOrPath).equals(url)))){
            Log.d(TAG, "comsume the url ; " + url);
            getMainImage().setImageBitmap(bitmap);
            comsumed = true;
        }
        return comsumed;
    }
}
