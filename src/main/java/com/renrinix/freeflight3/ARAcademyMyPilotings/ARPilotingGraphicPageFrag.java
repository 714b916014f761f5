/*
 * Shows a run's data as a graph that fills in once the run details arrive, and for logged-in users
 * lets the graph be shared as a photo. onCreate creates the share controller only for such users;
 * onCreateView connects it to the share view and feeds the graph either existing details or just
 * the run item. onRunDetailReady loads the details once per view, hides the spinner and turns on
 * the options menu, which hands the menu to the controller. When sharing, the graph view is drawn
 * into a JPEG on external storage and described by an ARMediaObject; onDestroy deletes that file.
 */
package com.renrinix.freeflight3.ARAcademyMyPilotings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.arsdk.aracademy.ARAcademyRunDetails;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARSpinner;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.arsdk.armedia.MEDIA_TYPE_ENUM;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.socialnetworks.ARShareMediaController;
import com.renrinix.freeflight3.socialnetworks.ARSocialNetworksShareView;
import com.renrinix.freeflight3.utils.ARProductUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment to display the graphic page in the ARPilotingDetailsFragment.
 */
public class ARPilotingGraphicPageFrag extends ARPilotingDetailBasePageFragment implements ARShareMediaController.ShareMediaControllerListener
{
    private static final String TAG = ARPilotingGraphicPageFrag.class.getSimpleName();
    /**
     * Fixed screenshot location on the external storage root, computed once when the class loads
     * and shared by the capture, the shared media object and the cleanup in onDestroy.
     */
    private static final String ScreenshotFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/graphicView.jpg";

    /* members */
    private ARPilotingGraphicView graphicView;
    private ARSpinner spinner;
    /**
     * Ensures the details reach the graph only once per created view.
     */
    private boolean isInited;

    /* share media controller */
    private ARAcademyRun runItem;
    private ARShareMediaController shareMediaController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the controller, every share-related call below is skipped, so other users get no
        // share UI.
        if (isForLoginUser()) {
            shareMediaController = new ARShareMediaController();
            shareMediaController.setListener(this);
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        isInited = false;

        // inflate layout
        View rootView = inflater.inflate(R.layout.pilotings_detail_graphic_page_frag, container, false);
        graphicView = (ARPilotingGraphicView)rootView.findViewById(R.id.academy_piloting_detail_graphicView);

        if (shareMediaController != null) {
            ARSocialNetworksShareView shareView = (ARSocialNetworksShareView) rootView.findViewById(R.id.academy_piloting_detail_share_view);
            // The share view may be absent from the layout; the controller then gets none.
            if (shareView != null) {
                shareView.setFragment(this);
                shareMediaController.setShareView(shareView);
            }
        }
        spinner = rootView.findViewById(R.id.academy_piloting_detail_graphic_spinner);

        // init graphic view
        ARAcademyRunDetails runDetails = getRunDetailsFromParentFrag();
        // Without details yet, the graph gets only the run item; the details are applied when
        // onRunDetailReady is called with them.
        if (runDetails == null) {
            graphicView.setRunItem(getRunItemFromParentFrag());
        } else {
            onRunDetailReady(runDetails, true);
        }

        return rootView;
    }

    @Override
    public void onRunDetailReady(ARAcademyRunDetails runDetail,
                                 boolean isInitiative) {

        // Calls made before the view exists or after the first load are ignored; unlike the GPS
        // page, an empty data list still loads.
        if(null != graphicView && null != runDetail && null != runDetail.getDetailsData() && !isInited)
        {
            isInited = true;
            graphicView.setRunDetailsData(runDetail);
            spinner.setVisibility(View.GONE);

            // show share button ?
            ARPilotingDetailsFragment parentFrag = (ARPilotingDetailsFragment)getParentFragment();
            if (parentFrag.isForLoginUser()) {
                setHasOptionsMenu(true);
                runItem = parentFrag.getRunItem();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (shareMediaController != null) {
            shareMediaController.setMenu(menu);
        }
    }

    /**
     * Renders the graph view into an ARGB_8888 bitmap of its measured size and writes it as a JPEG
     * at quality 100, returning true once the write did not throw. The view must already be
     * measured, because Bitmap.createBitmap rejects a zero width or height.
     */
    private boolean getAndSaveGraphicViewScreenshot() {
        // get screen of Fragment
        boolean retVal = false;
        if(graphicView != null) {
            Bitmap bitmap = Bitmap.createBitmap(graphicView.getMeasuredWidth(), graphicView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Re-applies the current bounds before drawing into the off-screen canvas.
            graphicView.layout(graphicView.getLeft(), graphicView.getTop(), graphicView.getRight(), graphicView.getBottom());
            graphicView.draw(canvas);

            File screenshotFile = new File(ScreenshotFilePath);
            // Removes the previous screenshot before writing the new one.
            if (screenshotFile.exists()) {
                screenshotFile.delete();
            }

            try{
                FileOutputStream fos = new FileOutputStream(screenshotFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100,fos);
                retVal = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return retVal;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the screenshot so it does not outlive the fragment.
        File screenshotFile = new File(ScreenshotFilePath);
        if (screenshotFile.exists()) {
            screenshotFile.delete();
        }

        if (shareMediaController != null) {
            shareMediaController.dispose();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so the share controller can handle them.
        if (shareMediaController != null) {
            shareMediaController.onActivityResult(requestCode, resultCode, data);
        }
    }

    /* ShareMediaControllerListener */

    @Override
    public ARMediaObject onNeedMediaObjectToShare() {
        // object
        ARMediaObject ret = null;

        // get screen of Fragment

        if(getAndSaveGraphicViewScreenshot()) {
            // The screenshot is written even when runItem is null, but no media object is returned
            // then.
            if (runItem != null) {
                // create media object
                ret = new ARMediaObject();
                ret.productId = String.valueOf(runItem.getProductId());
                ret.product = ARProductUtils.getDefaultProduct(ARDiscoveryService.getProductFromProductID(runItem.getProductId()));
                ret.mediaType = MEDIA_TYPE_ENUM.MEDIA_TYPE_PHOTO;
                // The US locale keeps the digits of the date stamp ASCII on any device locale.
                ret.date = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss", Locale.US).format(new Date());
                // Points the share at the same fixed file the screenshot was saved to.
                ret.filePath = ScreenshotFilePath;
            }
        }

        // done
        return ret;
    }
}
