/*
 * Shows pilot runs on a Google Map in one of two modes: server-computed run clusters drawn as
 * ARMapClusterMarker objects, or individual runs grouped on the device by the maps-utils
 * ClusterManager. mapMarkerInShowingType records which mode is active, and refreshMarkers redraws
 * according to it. Icons are built from a coloured circle, a photo and a count; when a photo is
 * not yet cached, the marker is stored under its URL and redrawn when onDownloadImgReady delivers
 * the image. For server clusters, a background task finds markers that overlap on screen and
 * shifts them off their grid lines. createCusterManager must run before any call that reaches
 * mClusterManager, and dispose must be the last call.
 */
package com.renrinix.freeflight3.ARAcademyMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.arsdk.aracademy.ARAcademyRunCapture;
import com.renrinix.arsdk.aracademy.ARAcademyRunVideo;
import com.renrinix.arsdk.aracademy.ARAcademyRunsCluster;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.freeflight3.ARAcademyMyPilotings.ARDownloadImgController;
import com.renrinix.freeflight3.academy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ARMapMarkerController implements GoogleMap.OnMarkerClickListener, ClusterManager.OnClusterItemClickListener<ARMapMarkerController.AcademyClusterItem>, ClusterManager.OnClusterClickListener<ARMapMarkerController.AcademyClusterItem>, ARDownloadImgController.onDownloadImgListener
{
    private static final String TAG = ARMapMarkerController.class.getSimpleName();

    /**
     * Descending span sizes in degrees, 18 entries, read in two places: getZoomRank compares a
     * third of the visible latitude span against them, and caliberClusterMarker uses entry rank -
     * 1 as the grid cell size for a 1-based zoom rank.
     */
    public static final float[] AcademyMapZoomRank = { 90, 60, 30,   15,      8, 4    ,       2   ,     1   ,      0.5f,    0.25f  ,  0.13333334f    ,   0.06666667f ,0.033333335f,0.016666668f,0.008333334f, 0.004166667f, 0.0011111111f, 0.00027777778f};

    /**
     * Bundle keys passed to showPilotingFragment when a server cluster marker is tapped: cluster
     * index, request zoom rank and media filter string.
     */
    public static final String GetClusterRequestIndexKey = "GetClusterRequestIndexKey";
    public static final String GetClusterRequestZoomRankKey = "GetClusterRequestZoomRankKey";
    public static final String GetClusterRequestFilterKey = "GetClusterRequestFilterKey";
    /**
     * Bundle key for the list of run JSON strings built by generatePilotingListFragData.
     */
    public static final String RunItemJsonKey = "RunJsonList";
    public static final int numberOfItemsToChargeOnce = 100;

    private static final String ARACADEMY_RUN_CAPTURES = "captures";
    private static final String ARACADEMY_RUN_VIDEOS = "videos";
    /**
     * Sentinel coordinate given to an item whose media does not match the current filter; it is
     * outside the valid latitude and longitude ranges, so addNewRunItems would also reject it as
     * input.
     */
    private static final double INVALIDE_GPS_LOCATION = 500;

    /**
     * Last request drawn as server clusters; refreshClusterMarkerWithCachedList compares against
     * it to reuse the existing markers.
     */
    private GetAllRunsRequest mLastGetAllRunsRequest;
    private ClusterManager<AcademyClusterItem> mClusterManager;
    private ARAcademyMapsFragment mapsFragment;
    /**
     * ClusterManager markers whose photo was not cached when the icon was built, keyed by photo
     * URL; a later entry with the same URL replaces the earlier one.
     */
    private Map<String, GoogleClusterMarkerInfo> markerToRedrawMap;
    private int iconSize;
    /**
     * Server cluster markers currently owned by this controller; removeAllClusterMarker disposes
     * them before the list is cleared.
     */
    private List<ARMapClusterMarker> mapClusterMarkerList;
    private ARDownloadImgController downloadImgController;
    private int imgSize;

    private CustomRenderer renderer;
    /**
     * Valid items from the latest "my runs" load, kept so that view can be shown again without
     * reloading; null until the first load.
     */
    private List<AcademyClusterItem> myRunsClusterItemCachedList;
    /**
     * Server cluster markers waiting for a photo, keyed by URL; created lazily by
     * putClusterMarkerToRedrawMap.
     */
    private Map<String, ARMapClusterMarker> clusterMarkerToRedrawMap;

    /**
     * Items to feed into the ClusterManager while a run-item mode is active; refreshMarkers
     * re-adds the whole list on each call.
     */
    private List<AcademyClusterItem> currentClusterItemList;
    private MapMarkerInShowingType mapMarkerInShowingType;

    private ClusterMarkerComparator clusterMarkerComparator;


    public ARMapMarkerController(ARAcademyMapsFragment mapsFragment)
    {
        this.mapsFragment = mapsFragment;

        markerToRedrawMap = new HashMap<>();
        // Marker icon diameter in pixels; also used as the overlap distance in the collision
        // check.
        iconSize = ARApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.academy_map_marker_size);
        mapClusterMarkerList = new ArrayList<>();
        downloadImgController = ARDownloadImgController.getInstance();
        imgSize = ARApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.academy_map_marker_image_size);
        // Registers for image callbacks at construction, before any marker exists; dispose and
        // unregisterListener undo it.
        downloadImgController.registerListener(this);
        currentClusterItemList = new ArrayList<>();
        mapMarkerInShowingType = MapMarkerInShowingType.NotKnownType;
        clusterMarkerComparator = new ClusterMarkerComparator();
    }

    /**
     * Only the first call builds the manager and renderer; later calls keep the original map even
     * if a different one is passed.
     */
    public void createCusterManager(GoogleMap map)
    {
        if(mClusterManager == null)
        {
            mClusterManager = new ClusterManager<>(ARApplication.getAppContext(), map);
            renderer = new ARMapMarkerController.CustomRenderer(ARApplication.getAppContext(), map, mClusterManager);
            this.mClusterManager.setRenderer(renderer);
            mClusterManager.setOnClusterItemClickListener(this);
            mClusterManager.setOnClusterClickListener(this);
        }
    }

    /**
     * In server-cluster mode this re-styles each marker for the current media type and then starts
     * an overlap check; in any other mode it rebuilds the ClusterManager contents, which re-reads
     * each item's position and so applies the media filter.
     */
    public void refreshMarkers()
    {
        switch (mapMarkerInShowingType)
        {
            case AllPiloteClusterMarker:

                // With no server markers, the overlap task is not started.
                if(mapClusterMarkerList != null && mapsFragment != null && !mapClusterMarkerList.isEmpty())
                {
                    for(ARMapClusterMarker marker: mapClusterMarkerList)
                    {
                        marker.refreshMarker(mapsFragment.getMapMarkerType());
                    }

                    ARMapFilterMenuController.MapMediaType mediaType = mapsFragment.getMapMarkerType();
                    // The task copies the list, so later changes to mapClusterMarkerList do not
                    // affect a check that is already running.
                    new CheckCollisionTask(mediaType, mapClusterMarkerList).execute();

                }
                break;

            default:

                // Clearing and re-adding the same items is what makes the clustering pick up
                // positions that changed with the media type.
                this.mClusterManager.clearItems();
                this.mClusterManager.addItems(currentClusterItemList);
                this.mClusterManager.cluster();

                break;
        }

    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        // The ClusterManager gets the click first; only a marker it does not claim is looked up
        // among the server cluster markers.
        if(!mClusterManager.onMarkerClick(marker))
        {
            ARMapClusterMarker markerClicked = getRunsClusterClicked(marker);
            if(markerClicked != null)
            {
                Bundle data = new Bundle();
                data.putString(GetClusterRequestIndexKey, markerClicked.getRunsCluster().getIndex());
                data.putInt(GetClusterRequestZoomRankKey, markerClicked.getRequestZoomRank());
                data.putString(GetClusterRequestFilterKey, getFilterParam());
                Log.d(TAG, "GetClusterRequest : " + markerClicked.getRunsCluster().getIndex()+ "," + markerClicked.getRequestZoomRank()+ "," +getFilterParam());
                mapsFragment.showPilotingFragment(data);
            }
        }

        // Returns true even when no marker matched, so the map's default handling of the click is
        // always suppressed.
        return true;
    }

    /**
     * Sends every run in the tapped group to the piloting list as JSON.
     */
    @Override
    public boolean onClusterClick(Cluster<AcademyClusterItem> cluster)
    {
        List<ARAcademyRun> runsList = new ArrayList<>();
        for(AcademyClusterItem clusterItem : cluster.getItems())
        {
            runsList.add(clusterItem.run);
        }

        mapsFragment.showPilotingFragment(generatePilotingListFragData(runsList));
        return true;
    }

    @Override
    public boolean onClusterItemClick(AcademyClusterItem item)
    {
        List<ARAcademyRun> runsList = new ArrayList<>(1);
        runsList.add(item.run);

        mapsFragment.showPilotingFragment(generatePilotingListFragData(runsList));
        return true;
    }

    /**
     * Linear search by marker equality; returns null for a marker that belongs to no server
     * cluster.
     */
    private  ARMapClusterMarker getRunsClusterClicked(Marker marker)
    {
        ARMapClusterMarker retVal = null;

        for(ARMapClusterMarker mapClusterMarker : mapClusterMarkerList)
        {
            if(mapClusterMarker.getMarker() != null && mapClusterMarker.getMarker().equals(marker))
            {
                retVal = mapClusterMarker;
                break;
            }
        }
        return retVal;
    }


    /**
     * Returns null for a null or empty list, so showPilotingFragment can receive a null bundle.
     */
    private Bundle generatePilotingListFragData(List<ARAcademyRun> items)
    {
        Bundle dataBundle = null;

        // Each run becomes its request JSON plus capture and video arrays, stored as one string
        // per run under RunItemJsonKey.
        if(items != null && !items.isEmpty())
        {
            dataBundle = new Bundle();

            ArrayList<String> runJsonList = new ArrayList<String>(items.size());

            for(ARAcademyRun run : items)
            {
                JSONObject jsonObject = ARAcademyRun.generateRequest(run);
                ARMapMarkerController.completeJson(jsonObject, run);
                runJsonList.add(jsonObject.toString());
            }

            dataBundle.putStringArrayList(ARMapMarkerController.RunItemJsonKey, runJsonList);
        }

        return dataBundle;
    }


    /**
     * Adds "captures" and "videos" arrays to a run's JSON; a null list leaves its key out, while
     * an empty list gives an empty array.
     */
    public static void completeJson(JSONObject jsonObject, ARAcademyRun run)
    {
        try
        {
            if (run.getCaptures() != null) {
                JSONArray captureArray = new JSONArray();

                for (ARAcademyRunCapture runCapture : run.getCaptures()) {
                    captureArray.put(ARAcademyRunCapture.generateRequest(runCapture));
                }

                jsonObject.put(ARACADEMY_RUN_CAPTURES, captureArray);
            }

            if (run.getVideos() != null) {
                JSONArray videoArray = new JSONArray();

                for (ARAcademyRunVideo runVideo : run.getVideos()) {
                    videoArray.put(ARAcademyRunVideo.generateRequest(runVideo));
                }

                jsonObject.put(ARACADEMY_RUN_VIDEOS, videoArray);
            }
        }
        catch(JSONException e)
        {
            // A JSONException is only logged; keys already added stay in the object and the method
            // returns normally.
            Log.e(TAG, e.getMessage());
        }

    }

    private String getFilterParam()
    {
        // Any media type other than photo, video or GPS maps to "all".
        String retVal = "all";

        switch (mapsFragment.getMapMarkerType())
        {
            case ARACADEMY_PHOTO:
                retVal = "photo";
                break;
            case ARACADEMY_VIDEO:
                retVal = "video";
                break;
            case ARACADEMY_GPS:
                retVal = "gps";
                break;
            case ARACADEMY_ALL:
            default:
                break;
        }

        return retVal;
    }

    public void addNewMyRunItems(ArrayList<ARAcademyRun> modelArray, boolean isForSearch)
    {
        addNewRunItems(modelArray, true , isForSearch);
    }


    public void addNewSearchRunItems(ArrayList<ARAcademyRun> modelArray)
    {
        addNewRunItems(modelArray, false, true);
    }

    /**
     * Filters runs to valid coordinates, refreshes the "my runs" cache when isMyRuns is set, and
     * shows the items unless they are my runs and neither a search nor the "my points" filter is
     * active. Nothing happens before createCusterManager has run.
     */
    private void addNewRunItems(ArrayList<ARAcademyRun> modelArray, boolean isMyRuns, boolean isForSearch)
    {
        if(mClusterManager != null && mapsFragment != null)
        {
            List<AcademyClusterItem> valideList = new ArrayList<>();

            for( ARAcademyRun run :   modelArray)
            {
                double gpsLatitude = run.getGpsLatitude();
                double gpsLongitude = run.getGpsLongitude();

                // Bounds are strict, so runs lying exactly on a pole or the antimeridian are
                // dropped, as are NaN coordinates because every comparison with NaN is false.
                if(gpsLatitude > -90.0 && gpsLatitude < 90.0 && gpsLongitude > -180.0 && gpsLongitude < 180.0)
                {
                    AcademyClusterItem myItem = new AcademyClusterItem(run);
                    valideList.add(myItem);
                }
            }


            // The cache is replaced, not appended to, so it always holds the latest load only.
            if(isMyRuns)
            {
                if (myRunsClusterItemCachedList == null)
                {
                    myRunsClusterItemCachedList = new ArrayList<>();
                }
                else
                {
                    myRunsClusterItemCachedList.clear();
                }

                myRunsClusterItemCachedList.addAll(valideList);
            }


            if(!isMyRuns)
            {
                // Hides the server cluster markers without disposing them, so
                // refreshClusterMarkerWithCachedList can show them again.
                setAllClusterMarkerVisible(false);
                removeAllRunMarkers();

                mapMarkerInShowingType = MapMarkerInShowingType.SearchRunItemsMarker;


                currentClusterItemList.addAll(valideList);
                // removeAllRunMarkers has already emptied both the manager and
                // currentClusterItemList, so the manager ends up with exactly the new items.
                this.mClusterManager.addItems(currentClusterItemList);

                this.mClusterManager.cluster();

            }
            else
            {
                // When my runs arrive while another point filter is shown and no search is
                // running, they are only cached.
                if(isForSearch || mapsFragment.getMapPointType() == ARMapFilterMenuController.MapPointType.ARACADEMY_MY_POINTS)
                {
                    setAllClusterMarkerVisible(false);
                    removeAllRunMarkers();

                    if(isForSearch)
                    {
                        mapMarkerInShowingType = MapMarkerInShowingType.SearchRunItemsMarker;
                    }
                    else
                    {
                        mapMarkerInShowingType = MapMarkerInShowingType.MyRunItemsMarker;
                    }

                    // Takes the items from the cache that was just refreshed above, then draws
                    // them through refreshMarkers.
                    currentClusterItemList.addAll(myRunsClusterItemCachedList);

                    refreshMarkers();
                }
            }
        }

    }

    /**
     * needCluster is false only from dispose, where reclustering would touch a map that is being
     * torn down.
     */
    private void removeAllRunMarkers(boolean needCluster)
    {
        this.mClusterManager.clearItems();
        currentClusterItemList.clear();

        if(needCluster)
        {
            this.mClusterManager.cluster();
        }
    }

    private void removeAllRunMarkers()
    {
        removeAllRunMarkers(true);
    }


    /**
     * Returns false only when no "my runs" load has happened yet; an empty cache still switches
     * the mode and returns true.
     */
    public boolean refreshMarkerWithCachedMyRuns(boolean isForSearch)
    {
        boolean retVal = false;

        if(myRunsClusterItemCachedList != null)
        {
            setAllClusterMarkerVisible(false);
            removeAllRunMarkers();

            mapMarkerInShowingType = isForSearch ? MapMarkerInShowingType.SearchRunItemsMarker : MapMarkerInShowingType.MyRunItemsMarker;

            currentClusterItemList.addAll(myRunsClusterItemCachedList);

            refreshMarkers();

            retVal =  true;
        }

        return retVal;
    }


    /**
     * Replaces everything on the map with one ARMapClusterMarker per server cluster, each
     * recording the zoom of the request that produced it.
     */
    public void addNewRunClusters(@NonNull GetAllRunsRequest request, ArrayList<ARAcademyRunsCluster> modelArray )
    {
        // Old server markers are disposed and run items removed before the new markers are
        // created, so the two modes never show at the same time.
        removeAllClusterMarker();
        removeAllRunMarkers();
        this.mClusterManager.cluster();

        for(int i = 0;  i < modelArray.size(); i++)
        {
            ARAcademyRunsCluster runsCluster = modelArray.get(i);
            ARMapClusterMarker mapMarker = new ARMapClusterMarker(this, mapsFragment.getMap(), runsCluster, request.mZoom);
            mapClusterMarkerList.add(mapMarker);
        }

        mapMarkerInShowingType = MapMarkerInShowingType.AllPiloteClusterMarker;

        // Stored only after the markers exist, so a later call with an equal request can reuse
        // them.
        mLastGetAllRunsRequest = request;
        refreshMarkers();

    }

    private void setAllClusterMarkerVisible(boolean visible)
    {
        for(ARMapClusterMarker marker: mapClusterMarkerList)
        {
            marker.setVisible(visible);
        }
    }

    private void removeAllClusterMarker()
    {
        for(ARMapClusterMarker marker: mapClusterMarkerList)
        {
            marker.dispose();
        }

        mapClusterMarkerList.clear();

    }


    /**
     * Returns a 1-based rank, so rank r pairs with AcademyMapZoomRank[r - 1]. Example: a 9 degree
     * latitude span gives 3; the first entry below 3 is 2 at index 6; 3 is as far from 4 as from
     * 2, so the tie keeps index 5 and the result is 6.
     */
    public int getZoomRank(LatLngBounds bounds)
    {
        int retVal = AcademyMapZoomRank.length - 1;

        // Latitude spans at most 180 degrees, so this is at most 60 and the first entry, 90, never
        // matches; that keeps i - 1 a valid index.
        double deltaLat = (bounds.northeast.latitude - bounds.southwest.latitude)/3;

        double diff = deltaLat;

        for(int i = 0 ; i < AcademyMapZoomRank.length ; i++)
        {


            // The loop stops at the first entry smaller than diff, so diff lies between entries i
            // - 1 and i.
            if(diff > AcademyMapZoomRank[i])
            {
                double diff0 = AcademyMapZoomRank[i - 1] - diff;
                double diff1 = diff - AcademyMapZoomRank[i];

                // Chooses whichever neighbour is closer; a tie goes to the larger span at i - 1.
                if(diff0 > diff1)
                {
                    retVal = i;
                }
                else
                {
                    retVal = i - 1;
                }

                break;
            }
        }

        // If diff is not above any entry, retVal stays at the last index and the result is 18.
        return retVal + 1 ;
    }


    /**
     * Returns true only when the request equals the last one and run items are on screen; the run
     * items are then removed and the hidden cluster markers shown again. In every other case
     * nothing changes.
     */
    public boolean refreshClusterMarkerWithCachedList(@NonNull GetAllRunsRequest request)
    {
        boolean retVal = false;

        if(request.equalTo(mLastGetAllRunsRequest))
        {
            switch (mapMarkerInShowingType)
            {
                // Already showing clusters, or nothing shown yet, so there is nothing to switch
                // back from.
                case AllPiloteClusterMarker:
                case NotKnownType:
                    break;
                default:

                    removeAllRunMarkers();
                    setAllClusterMarkerVisible(true);
                    mapMarkerInShowingType = MapMarkerInShowingType.AllPiloteClusterMarker;
                    refreshMarkers();
                    retVal = true;
                    break;
            }

        }

        return retVal;
    }


    /**
     * Returns null when the download controller has no bitmap for the URL; otherwise the bitmap is
     * cropped to imgSize.
     */
    public Bitmap requestLoadImg(String url)
    {
        Bitmap bitmap = downloadImgController.getBitmapByUrl(url, imgSize, imgSize);

        if(bitmap != null)
        {
             bitmap = ARImageUtils.getCroppedBitmap(bitmap, imgSize);
        }

        return bitmap;
    }

    /**
     * Orange background in "my runs" mode, blue in every other mode.
     */
    private Bitmap createClusterBitmap(Bitmap imgBitmap, int count)
    {
        int resId;

        if(mapMarkerInShowingType ==  MapMarkerInShowingType.MyRunItemsMarker)
        {
            resId = R.color.CLUSTER_ORANGE_COLOR;
        }
        else
        {
            resId = R.color.CLUSTER_BLUE_COLOR;
        }

        return  createClusterBitmap(imgBitmap, resId, count);
    }

    /**
     * Draws a circle of the marker size in the given colour, an optional picture centred on it,
     * and the count in white bold text in the middle.
     */
    public static Bitmap createClusterBitmap(Bitmap imgBitmap, int backgroundColorRes, int count)
    {
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);

        // Create background marker
        int iconSize = ARApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.academy_map_marker_size);
        Bitmap iconBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(iconBitmap);
        mPaint.setColor(ARApplication.getAppContext().getResources().getColor(backgroundColorRes));
        // Integer division keeps the centre and radius on whole pixels; with an odd size the
        // circle sits half a pixel up and to the left.
        canvas.drawCircle(iconSize / 2, iconSize / 2, iconSize / 2, mPaint);

        // Draw cluster picture
        if (imgBitmap != null)
        {
            int imgSize = ARApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.academy_map_marker_image_size);
            // Centred by offsetting both axes by half the size difference; the picture is expected
            // to be imgSize square, as requestLoadImg and onDownloadImgReady crop it.
            canvas.drawBitmap(imgBitmap, (iconSize - imgSize) / 2f, (iconSize - imgSize) / 2f, mPaint);
        }

        // Draw cluster size
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(ARApplication.getAppContext().getResources().getDimension(R.dimen.academy_map_marker_text_size));
        mPaint.setFakeBoldText(true);
        mPaint.setColor(Color.WHITE);

        String countText;
        // Counts of 1000 or more show whole thousands, truncated: 1500 becomes "1K" and 999 stays
        // "999".
        if (count/1000 == 0)
            countText = String.valueOf(count);
        else
            countText = (count/1000) + "K";


        final float y = getTextDrawStartPointY(iconSize/2, mPaint);
        canvas.drawText(countText, iconSize / 2, y, mPaint);

        return iconBitmap;
    }



    /**
     * Gives the baseline y that centres the text vertically on centerY. Example: ascent -30 and
     * descent 8 give a text height of 38, so the baseline is centerY + 19 - 8 = centerY + 11.
     */
    private static float getTextDrawStartPointY(float centerY, Paint paint)
    {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (fm.descent - fm.ascent)/2 + centerY -fm.descent ;
    }

    /**
     * Marker and count needed to rebuild an icon once its photo arrives.
     */
    private class GoogleClusterMarkerInfo
    {
        private Marker  marker;
        private int count;

        public GoogleClusterMarkerInfo(Marker marker , int count)
        {

            this.marker  = marker;
            this.count = count;
        }
    }

    /**
     * Renderer for the ClusterManager that builds each icon from the current media filter and the
     * first available photo.
     */
    public class CustomRenderer extends DefaultClusterRenderer<AcademyClusterItem>
    {
        /**
         * Hand-off from createIconBitmap to the following "rendered" callback: the photo URL still
         * missing and the count to redraw with. This relies on each onBefore...Rendered call being
         * followed by its own ...Rendered call before another icon is built.
         */
        private String tempUrl;
        private int tempCount;

        public CustomRenderer(Context context, GoogleMap map, ClusterManager<AcademyClusterItem> clusterManager)
        {
            super(context, map, clusterManager);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<AcademyClusterItem> cluster)
        {
            // Any group of two or more items is drawn as a cluster; a single item is drawn as an
            // item.
            return cluster.getSize() > 1;
        }

        @Override
        protected void onBeforeClusterItemRendered(AcademyClusterItem item, MarkerOptions markerOptions)
        {
            // A single run gets the same circular icon style with a count of 1, centred on its
            // position by the anchor.
            Bitmap icon =createIconBitmap(1, item.photoUrl);

            markerOptions.anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(icon));
        }

        @Override
        protected void onClusterItemRendered(AcademyClusterItem clusterItem, Marker marker)
        {
            // tempUrl is non-null only if the photo was missing while this icon was built, so the
            // new marker is queued for redraw.
            if(tempUrl != null)
            {
                markerToRedrawMap.put(tempUrl, new ARMapMarkerController.GoogleClusterMarkerInfo(marker, tempCount));
            }
        }


        @Override
        protected void onBeforeClusterRendered(Cluster<AcademyClusterItem> cluster, MarkerOptions markerOptions)
        {
            // The cluster shows the first photo found among its items, or no photo if none has
            // one.
            Bitmap icon = createIconBitmap(cluster.getSize(), getPhotoUrl(cluster));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        }


        @Override
        protected void onClusterRendered(Cluster<AcademyClusterItem> cluster, Marker marker)
        {
            if(tempUrl != null)
            {
                markerToRedrawMap.put(tempUrl, new ARMapMarkerController.GoogleClusterMarkerInfo(marker, tempCount));
            }
        }

        /**
         * Resets tempUrl first so a stale URL from an earlier icon is never paired with this
         * marker. Returns null only when the fragment is gone.
         */
        private Bitmap createIconBitmap( int count, String photoUrl)
        {
            tempUrl = null;
            Bitmap iconBitmap = null;

            if(mapsFragment != null)
            {
                switch (mapsFragment.getMapMarkerType())
                {
                    case ARACADEMY_ALL:
                    case ARACADEMY_PHOTO:


                        // Only photo and all modes try to load a picture; this case has no break
                        // and continues into the cases below, which just exit the switch.
                        if(photoUrl != null && !photoUrl.isEmpty())
                        {
                            iconBitmap = requestLoadImg(photoUrl);

                            if(iconBitmap == null)
                            {
                                tempUrl = photoUrl;
                                tempCount = count;
                            }
                        }


                    case ARACADEMY_GPS:
                    case ARACADEMY_VIDEO:
                    default:
                        break;
                }

                // Every mode gets the circle and count; iconBitmap is null here in video and GPS
                // modes, or when the photo is not cached yet.
                iconBitmap = createClusterBitmap(iconBitmap, count);
            }
            return iconBitmap;
        }

        /**
         * Returns the first item photo URL in the cluster's iteration order that is neither null
         * nor empty.
         */
        private String getPhotoUrl(Cluster<AcademyClusterItem> cluster)
        {
            String retVal = null;

            for(AcademyClusterItem item : cluster.getItems())
            {
                if(item.photoUrl != null && !item.photoUrl.isEmpty())
                {
                    retVal = item.photoUrl;
                    break;
                }
            }

            return retVal;
        }
    }

    public ClusterManager<AcademyClusterItem> getClusterManager()
    {
        return mClusterManager;
    }


    /**
     * Null URLs or markers are ignored; a marker registered under an existing URL replaces the
     * previous one.
     */
    public void putClusterMarkerToRedrawMap(String url, ARMapClusterMarker clusterMarker)
    {
        if(this.clusterMarkerToRedrawMap == null)
        {
            this.clusterMarkerToRedrawMap = new HashMap<>();
        }

        if(url != null && clusterMarker != null)
        {
            this.clusterMarkerToRedrawMap.put(url, clusterMarker);
        }
    }

    /**
     * Routes a finished download to whichever waiting marker used that URL: ClusterManager markers
     * are checked first, then server cluster markers. Each entry is removed once handled, so an
     * image redraws at most one marker. Always returns true.
     */
    @Override
    public boolean onDownloadImgReady(String url, Bitmap bitmap)
    {
        if(url != null && bitmap != null)
        {

            if(markerToRedrawMap.containsKey(url))
            {
                GoogleClusterMarkerInfo markerInfo = markerToRedrawMap.get(url);
                if(markerInfo != null && markerInfo.marker != null)
                {
                    // The renderer still knowing the marker means it is on the map; otherwise
                    // reclustering has replaced it and the icon is not set.
                    if(renderer.getCluster(markerInfo.marker) != null || renderer.getClusterItem(markerInfo.marker) != null)
                    {
                        Bitmap bitmap1 = createClusterBitmap(ARImageUtils.getCroppedBitmap(bitmap, imgSize), markerInfo.count );

                        markerInfo.marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap1));
                    }
                }

                // Removed even when the marker was stale, so the map never keeps dead entries.
                markerToRedrawMap.remove(url);
            }
            else
            {
                if(this.clusterMarkerToRedrawMap != null)
                {
                    ARMapClusterMarker clusterMarker = clusterMarkerToRedrawMap.get(url);

                    if(clusterMarker != null)
                    {
                        // A marker that is no longer owned by this controller, or arrives after
                        // dispose has cleared the fragment, is disposed instead of refreshed.
                        if(mapsFragment != null && mapClusterMarkerList.contains(clusterMarker))
                        {
                            clusterMarker.refreshMarker(mapsFragment.getMapMarkerType());
                        }
                        else
                        {
                            clusterMarker.dispose();
                        }

                        clusterMarkerToRedrawMap.remove(url);
                    }
                }
            }


        }

        return true;
    }


    public MapMarkerInShowingType getMapMarkerInShowingType()
    {
        return mapMarkerInShowingType;
    }

    public ARDownloadImgController getDownloadImgController() {
        return downloadImgController;
    }

    /**
     * The order matters: items are removed without reclustering before the manager reference is
     * dropped, and server markers are disposed before their list is nulled. Other methods
     * dereference these fields without checks, so no call may follow this one.
     */
    public void dispose()
    {
        mapsFragment = null;
        removeAllRunMarkers(false);
        mClusterManager = null;
        removeAllClusterMarker();
        mapClusterMarkerList = null;

        if(myRunsClusterItemCachedList != null)
        {
            myRunsClusterItemCachedList.clear();
        }

        if (clusterMarkerToRedrawMap != null)
        {
            clusterMarkerToRedrawMap.clear();
        }

        currentClusterItemList.clear();
        currentClusterItemList = null;

        // Unlike unregisterListener, this runs only after all marker state has been released.
        downloadImgController.unregisterListener(this);

        Log.d(TAG, "dispose - release the resources");
    }

    /**
     * Stops image callbacks while keeping all markers and caches.
     */
    public void unregisterListener()
    {
        if(downloadImgController!=null)
            downloadImgController.unregisterListener(this);
    }


    /**
     * One run as a ClusterManager item; its photo is the URL of the first capture, or null when
     * there are no captures.
     */
    public class AcademyClusterItem implements ClusterItem
    {
        private ARAcademyRun run;
        private String photoUrl;

        public AcademyClusterItem(ARAcademyRun run)
        {
            this.run = run;
            List<ARAcademyRunCapture> photoList = run.getCaptures();

            if(photoList != null && !photoList.isEmpty())
            {
                photoUrl = photoList.get(0).getUrl();
            }
        }

        /**
         * The position depends on the fragment's current media filter: a run lacking the media
         * being filtered for gets the invalid sentinel.
         */
        @Override
        public LatLng getPosition()
        {
            double lat = run.getGpsLatitude();
            double lon = run.getGpsLongitude();

            // LatLng clamps latitude to 90 degrees, so a sentinel position puts the item at the
            // pole edge rather than at its run's location.
            switch (mapsFragment.getMapMarkerType())
            {

                case ARACADEMY_PHOTO:
                    if(photoUrl == null)
                    {
                        lat = INVALIDE_GPS_LOCATION;
                        lon =  INVALIDE_GPS_LOCATION;
                    }
                    break;
                case ARACADEMY_VIDEO:
                    {
                        List<ARAcademyRunVideo> videos = run.getVideos();

                        if(videos == null || videos.isEmpty())
                        {
                            lat = INVALIDE_GPS_LOCATION;
                            lon =  INVALIDE_GPS_LOCATION;
                        }
                    }


                    break;
                case ARACADEMY_GPS:
                    {
                        if(!run.getGpsAvailable() )
                        {
                            lat = INVALIDE_GPS_LOCATION;
                            lon =  INVALIDE_GPS_LOCATION;
                        }
                    }

                    break;
                case ARACADEMY_ALL:
                default:
                    break;
            }

            return new LatLng(lat, lon);
        }
    }


    public enum MapMarkerInShowingType
    {
        AllPiloteClusterMarker,
        MyRunItemsMarker,
        SearchRunItemsMarker,
        NotKnownType
    }


    /**
     * Orders by screen x ascending and puts markers with no screen point last; two markers without
     * a point compare equal.
     */
    class ClusterMarkerComparator implements Comparator<ARMapClusterMarker>
    {

        @Override
        public int compare(ARMapClusterMarker lhs, ARMapClusterMarker rhs)
        {
            int retVal = 0;

            Point p1 = lhs.getScreenPoint();
            Point p2 = rhs.getScreenPoint();

            if(p1 != null && p2 != null)
            {
                retVal = p1.x - p2.x;
            }
            else if( p1 != null && p2 == null)
            {
                retVal = -1;
            }
            else if(p1 == null && p2 != null)
            {
                retVal = 1;
            }


            return retVal;
        }

    }


    /**
     * Finds server cluster markers that overlap on screen and gives them calibrated positions.
     * Screen points are computed off the UI thread using a projection captured beforehand, and the
     * moves are applied back on the UI thread.
     */
    private class CheckCollisionTask extends AsyncTask<Void, Void, List<ARMapClusterMarker>>
    {

        private List<ARMapClusterMarker> list;
        private Projection projection;
        private ARMapFilterMenuController.MapMediaType mapMediaType;

        public CheckCollisionTask(ARMapFilterMenuController.MapMediaType mapMediaType, List<ARMapClusterMarker> list)
        {
            this.mapMediaType = mapMediaType;
            this.list = new ArrayList<>(list);
        }

        @Override
        protected void onPreExecute()
        {
            if(mapsFragment != null && mapsFragment.getMap() != null)
            {
                // The projection is read on the UI thread before the work starts; without a map it
                // stays null and doInBackground returns null.
                projection = mapsFragment.getMap().getProjection();
            }
        }

        /**
         * Returns null when nothing could be checked or fewer than two markers qualify, otherwise
         * the markers given a new position, each at most once.
         */
        @Override
        protected List<ARMapClusterMarker> doInBackground(Void... params)
        {
            List<ARMapClusterMarker> marketToUpdateList = null;

            if(list != null && projection != null && mapMediaType != null)
            {
                List<ARMapClusterMarker> valideClusterMarkers = new ArrayList<>();

                for(ARMapClusterMarker marker : list)
                {
                    // Skips markers already adjusted for this media type or lacking a position, so
                    // repeated refreshes do not move a marker twice.
                    if(!marker.isAdjustedForMediaType(mapMediaType) && marker.getCurrentPosition() != null)
                    {
                        marker.setScreenPoint(projection.toScreenLocation(marker.getCurrentPosition()));
                        valideClusterMarkers.add(marker);
                    }
                }

                if(valideClusterMarkers.size() > 1)
                {
                    // Latitude covered by one icon height: screen y grows downward, so the
                    // top-left point's latitude minus the point iconSize pixels below is positive.
                    LatLng candidateLatLng = projection.fromScreenLocation(new Point(0, 0));
                    LatLng candidateLatLng1 = projection.fromScreenLocation(new Point(0, iconSize));
                    double iconDeltaLat = candidateLatLng.latitude - candidateLatLng1.latitude;

                    candidateLatLng1 = projection.fromScreenLocation(new Point(iconSize, 0));

                    // Longitude covered by one icon width; a negative value means the span crosses
                    // the antimeridian, so 360 is added back.
                    double iconDeltaLon = candidateLatLng1.longitude - candidateLatLng.longitude;

                    if(iconDeltaLon < 0)
                    {
                        iconDeltaLon += 360 ;
                    }

                    // find colliding markers to recalibrate
                    Collections.sort(valideClusterMarkers, clusterMarkerComparator);

                    marketToUpdateList = new ArrayList<>();


                    // Sweep over markers sorted by x: from each marker, later ones are checked
                    // only while their x distance is under one icon, and the sorting ends the scan
                    // at the first one further away. Example with iconSize 48 and x values 0, 30
                    // and 100: from 0, the marker at 30 is tested and the scan stops at 100.
                    for(int i = 0; i < valideClusterMarkers.size(); i++)
                    {
                        int pan = 1;
                        while (i +  pan < valideClusterMarkers.size())
                        {
                            if(valideClusterMarkers.get(i + pan).getScreenPoint().x - valideClusterMarkers.get(i).getScreenPoint().x < iconSize)
                            {
                                double len =getLen(valideClusterMarkers.get(i + pan).getScreenPoint(), valideClusterMarkers.get(i).getScreenPoint());

                                // Two markers collide when their centres are closer than one icon
                                // diameter; both are then considered for calibration.
                                if( len < iconSize)
                                {
                                    Log.d(TAG, "collision : " + valideClusterMarkers.get(i).getRunsCluster().getCount() + "/" + valideClusterMarkers.get(i + pan).getRunsCluster().getCount());

                                    ARMapClusterMarker checkMarker = valideClusterMarkers.get(i);

                                    // contains is checked first, so a marker already moved is not
                                    // recalibrated and not added twice.
                                    if(!marketToUpdateList.contains(checkMarker) && caliberClusterMarker(checkMarker, iconDeltaLat, iconDeltaLon, mapMediaType))
                                    {
                                        marketToUpdateList.add(checkMarker);
                                    }

                                    checkMarker = valideClusterMarkers.get(i + pan);
                                    if( !marketToUpdateList.contains((checkMarker)) && caliberClusterMarker(checkMarker, iconDeltaLat, iconDeltaLon, mapMediaType))
                                    {
                                        marketToUpdateList.add(checkMarker);
                                    }
                                }


                            }
                            else
                            {
                                break;
                            }

                            pan++;
                        }
                    }

                }
            }

            return marketToUpdateList;
        }


        /**
         * Applies the calibrated positions on the UI thread; a null or empty result changes
         * nothing.
         */
        @Override
        protected void onPostExecute(List<ARMapClusterMarker> result)
        {
            if(result != null && !result.isEmpty())
            {
                for(ARMapClusterMarker clusterMarker : result)
                {
                    clusterMarker.adjustCLusterPosition(mapMediaType);
                }
            }
        }

        // Moves the marker off the nearest grid line when it lies within half an icon of it
        private  boolean caliberClusterMarker(ARMapClusterMarker clusterMarker, double iconDeltaLat, double iconDeltaLon, ARMapFilterMenuController.MapMediaType mediaType)
        {
            boolean retVal = false;

            if(clusterMarker != null && clusterMarker.getCurrentPosition() != null)
            {
                LatLng currentP = clusterMarker.getCurrentPosition();

                // The grid cell comes from the zoom rank recorded when the marker was created, so
                // its rank must be at least 1.
                float delta =  AcademyMapZoomRank[clusterMarker.getRequestZoomRank() -1];

                // 500 marks an axis that needs no change; real results stay within normal
                // coordinate ranges, so it cannot collide with one.
                double newLat = 500.0;
                double newLon = 500.0;


                // Nearest grid line index. Example: delta 1 and latitude 10.1 give index 10, so
                // the line is at 10.
                int clostestLatIndex = (int)Math.rint( currentP.latitude/delta);
                // true when the grid line lies above or east of the marker, so the marker is
                // pushed to the lower or western side and stays on its own side of the line.
                boolean flag = clostestLatIndex * delta -currentP.latitude > 0 ?  true : false ;

                // Example continued: with iconDeltaLat 0.4, the distance 0.1 is under 0.2 and the
                // line is below the marker, so the new latitude is 10 + 0.2 = 10.2.
                if(Math.abs(clostestLatIndex * delta -currentP.latitude) < iconDeltaLat / 2)
                {
                    if(flag)
                    {
                        newLat = clostestLatIndex * delta  - iconDeltaLat / 2;
                    }
                    else
                    {
                        newLat = clostestLatIndex* delta  + iconDeltaLat / 2;
                    }
                }


                int clostestLonIndex = (int)Math.rint( currentP.longitude/delta);
                flag = clostestLonIndex * delta -currentP.longitude > 0 ?  true : false ;

                if(Math.abs(clostestLonIndex * delta -currentP.longitude) < iconDeltaLon / 2)
                {
                    if(flag)
                    {
                        newLon = clostestLonIndex* delta  - iconDeltaLon / 2  ;
                    }
                    else
                    {
                        newLon = clostestLonIndex * delta  + iconDeltaLon / 2;
                    }
                }


                // If only one axis moved, the other keeps its current value; true tells the caller
                // a calibrated position was set.
                if(newLat != 500.0 || newLon != 500.0)
                {
                    newLat = newLat == 500 ? currentP.latitude : newLat;
                    newLon = newLon == 500 ? currentP.longitude : newLon;

                    clusterMarker.setCalibrationPosition(new LatLng(newLat, newLon), mediaType);
                    retVal = true;
                }
            }

            return retVal;
        }


        /**
         * Euclidean pixel distance between two screen points.
         */
        private double getLen(Point p1, Point p2)
        {
            return Math.sqrt((p1.x -p2.x) * (p1.x -p2.x)   +   (p1.y - p2.y) *( p1.y - p2.y) ) ;
        }

    }
}
