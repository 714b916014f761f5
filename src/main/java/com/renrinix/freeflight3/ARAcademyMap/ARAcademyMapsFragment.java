/*
 * Shows academy runs on a Google map and lets the user change the map type, filter points and
 * media, and search by user name or by place. The constructor reads the map type and filter
 * choices from shared preferences, and a saved instance state overrides them in onCreateView. The
 * camera is restored once getMapAsync delivers the map. Run queries go through addNewRequest,
 * which keeps one request running and at most one waiting, and uses the marker controller's cache
 * when it can. Results come back through onGetRuns or onGetRunClusters and are posted to the
 * marker controller on a Handler, and onDestroy writes the camera and choices back to preferences.
 */
package com.renrinix.freeflight3.ARAcademyMap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.arsdk.aracademy.ARAcademyRunsCluster;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARRoundEditText;
import com.renrinix.arsdk.argraphics.ARSegmentedControl;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.AutoRoundRectDrawable;
import com.renrinix.freeflight3.ARAcademy.ARAcademyFragment;
import com.renrinix.freeflight3.ARAcademy.ARAcademyMultiFragmentController;
import com.renrinix.freeflight3.ARAcademyMyPilotings.ARPilotingsListFragment;
import com.renrinix.freeflight3.academy.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ARAcademyMapsFragment extends ARAcademyFragment  implements GoogleMap.OnCameraChangeListener,
                                                                        ARMapFilterMenuController.MapFilterMenuItemSelectedListener,
                                                                        View.OnClickListener,
                                                                        ARMapRequest.ARMapRequestListener {

    private static final String TAG = ARAcademyMapsFragment.class.getSimpleName();

    /**
     * Name of the preferences file. Inside it the keys are the class name followed by a digit from
     * 0 to 5, not the MAP_*_KEY constants below.
     */
    private static final String keySharedPreferences = "com.renrinix.freeflight3.ARAcademy.maps.ARAcademyMapsFragment";

    public static final String MAP_FRAGMENT_TAG = "MAP_FRAGMENT_TAG";

    /**
     * These keys are used only in the saved instance Bundle, in onSaveInstanceState, onCreateView
     * and onMapReady.
     */
    private static final String MAP_MEDIA_TYPE_KEY="MAP_MEDIA_TYPE_KEY";
    private static final String MAP_POINT_TYPE_KEY = "MAP_POINT_TYPE_KEY";
    private static final String MAP_LASTKNOWN_TYPE_KEY = "MAP_LASTKNOWN_TYPE_KEY";
    private static final String MAP_LASTKNOWN_ZOOM_KEY = "MAP_LASTKNOWN_ZOOM_KEY";
    private static final String MAP_LASTKNOWN_CENTER_LATITUDE_KEY = "MAP_LASTKNOWN_CENTER_LATITUDE_KEY";
    private static final String MAP_LASTKNOWN_CENTER_LONGITUDE_KEY = "MAP_LASTKNOWN_CENTER_LONGITUDE_KEY";
    private static final String MAP_SEARCH_EDITTEXT_SHOWING_KEY = "MAP_SEARCH_EDITTEXT_SHOWING_KEY";
    private static final String MAP_FILTER_MENU_SHOWING_KEY = "MAP_FILTER_MENU_SHOWING_KEY";

    /**
     * Holds a GoogleMap.MAP_TYPE_* constant. Once the constructor or onCreateView has set it, only
     * updateMapType changes it, and only after the map exists.
     */
    private int currentMapType;

    private GoogleMap map;

    private ARMapFilterMenuController filterMenuController ;

    private ARMapMarkerController markerController;

    /**
     * Starting value only; the constructor replaces it with the stored index, which is 0 when
     * nothing is stored.
     */
    private ARMapFilterMenuController.MapPointType mapPointType = ARMapFilterMenuController.MapPointType.ARACADEMY_ALLUSERS_POINTS;

    private ARMapFilterMenuController.MapMediaType mapMediaType = ARMapFilterMenuController.MapMediaType.ARACADEMY_ALL;

    private ARButton mapGoBackButton;
    private ARButton mapTypeButton;
    private ARButton mapFilterButton;
    private ARButton mapZoomButton;
    private ARButton mapSearchButton;
    private ARRoundEditText mapSearchEditText;
    private ARSegmentedControl mapSearchSegmentedControl;

    /**
     * When false, onCreateView hides every overlay control, updateActionBar leaves the action bar
     * alone, and connection and request errors are not shown. It has to be set through
     * setShowAllButton before onCreateView runs to affect the views.
     */
    private boolean showAllButton = true;

    /**
     * Half the display size, computed in onMapReady. getMapVisibleBounds uses it to test whether
     * the screen center lies inside the visible bounds.
     */
    private Point screenCenterPoint;

    /**
     * Request currently executing. Set and cleared only by startExecuteRequest and the onGet*
     * callbacks, so at most one runs at a time.
     */
    private ARMapRequest mInProgressRequest;

    /**
     * Request waiting for the running one to finish; a newer request replaces it.
     */
    private ARMapRequest mExpectedRequest;

    /**
     * Last request whose result was drawn, either from the server or from the cache. addNewRequest
     * compares new requests against it to skip redundant work.
     */
    private ARMapRequest mCurrentDoneRequest;

    /**
     * Created in onCreateView on the main thread. Results and the first point load are posted to
     * it.
     */
    private Handler mHandler;

    public ARAcademyMapsFragment() {
        super();

        SharedPreferences sharedPreferences = ARApplication.getAppContext().getSharedPreferences(keySharedPreferences,
                Context.MODE_PRIVATE);

        // Key suffix 0 stores the map type, with satellite as the default. Suffixes 1 and 2 below
        // hold stored numbers from getValue() that are used here as array indexes into values().
        currentMapType = sharedPreferences.getInt(this.getClass().getName()+0, GoogleMap.MAP_TYPE_SATELLITE);
        int mapPTIndex = sharedPreferences.getInt(this.getClass().getName()+1, 0);
        mapPointType = ARMapFilterMenuController.MapPointType.values()[mapPTIndex];
        int mapMTIndex = sharedPreferences.getInt(this.getClass().getName()+2, 0);
        mapMediaType = ARMapFilterMenuController.MapMediaType.values()[mapMTIndex];

        // Both controllers get this fragment at construction, so they exist before any view or map
        // does.
        filterMenuController = new ARMapFilterMenuController(this);
        filterMenuController.setListener(this);
        markerController = new ARMapMarkerController(this);
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.maps_fragment,
                container, false);
        boolean needShowSearchEdittext = false;
        // A saved state is present after a configuration change. Its choices replace the
        // preference values read in the constructor.
        if (savedInstanceState != null) {
            currentMapType = savedInstanceState.getInt(MAP_LASTKNOWN_TYPE_KEY);
            int mapPTIndex = savedInstanceState.getInt(MAP_POINT_TYPE_KEY);
            mapPointType = ARMapFilterMenuController.MapPointType.values()[mapPTIndex];
            int mapMTIndex = savedInstanceState.getInt(MAP_MEDIA_TYPE_KEY);
            mapMediaType = ARMapFilterMenuController.MapMediaType.values()[mapMTIndex];
            needShowSearchEdittext = savedInstanceState.getBoolean(MAP_SEARCH_EDITTEXT_SHOWING_KEY);
        }

        mapGoBackButton = (ARButton) rootView.findViewById(R.id.map_goback);
        mapGoBackButton.setOnClickListener(this);

        mapTypeButton = (ARButton)rootView.findViewById(R.id.map_type);
        mapTypeButton.setOnClickListener(this);
        // Stays hidden until onMapReady, because updateMapType can set its icon only once the map
        // exists.
        mapTypeButton.setVisibility(View.GONE);

        mapZoomButton = (ARButton)rootView.findViewById(R.id.map_zoom);
        ARTheme zoomTheme = mapZoomButton.getARTheme();
        // Making the highlighted colors equal to the normal ones gives the zoom button no pressed
        // look. Its text shows the rounded zoom level, set in onMapReady and onCameraChange.
        zoomTheme.setColorSetHighlighted(zoomTheme.getColorSetNormal());
        mapZoomButton.setBackground(new AutoRoundRectDrawable());
        mapZoomButton.setOnClickListener(this);

        mapFilterButton = (ARButton)rootView.findViewById(R.id.map_eye);
        ViewGroup.LayoutParams params = mapFilterButton.getLayoutParams();
        int buttomWidth = getResources().getDimensionPixelSize(R.dimen.academy_round_button_size);
        int buttomSpacing = getResources().getDimensionPixelSize(R.dimen.academy_round_button_spacing);
        // The filter button square gets the round button size plus the spacing; for example, 40 px
        // and 8 px give a 48 px square.
        params.width = buttomWidth + buttomSpacing;
        params.height = buttomWidth + buttomSpacing;
        mapFilterButton.setLayoutParams(params);
        mapFilterButton.setInverted(true);
        mapFilterButton.setOnClickListener(this);

        mapSearchButton = (ARButton)rootView.findViewById(R.id.map_search);
        mapSearchButton.setOnClickListener(this);

        mapSearchEditText = (ARRoundEditText)rootView.findViewById(R.id.map_search_edittext);
        mapSearchEditText.setLeftIconResource(R.drawable.academy_icn_search);
        mapSearchEditText.setRightIconResource(R.drawable.common_icn_error);
        mapSearchEditText.setLeftIconClickListener(this);
        mapSearchEditText.setRightIconClickListener(this);
        // Acts only on IME_ACTION_DONE with non-empty text. Returning false lets the default
        // editor handling go on.
        mapSearchEditText.setEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String searchContent = mapSearchEditText.getEditText().getText().toString();
                if (actionId == EditorInfo.IME_ACTION_DONE && !searchContent.isEmpty()) {

                    // Segment 0 searches a user's runs; any other segment geocodes the text as a
                    // place. The segmented control is assigned further down, but this listener
                    // only runs after onCreateView has finished.
                    if (mapSearchSegmentedControl.getCheckedSegmentIndex() == 0) {
                        // Searching one's own name goes through getMyRuns, so preExecuteRequest
                        // can answer it from the cached own runs. Any other name always goes out
                        // as a GetUserRunRequest.
                        if (searchContent.equals(getUserName())) {
                            getMyRuns(true);
                        } else {
                            addNewRequest(new GetUserRunRequest(ARAcademyMapsFragment.this, searchContent));
                        }
                        Log.d(TAG, String.format("Search the runs of user: %s ...", searchContent));
                    } else {
                        new getLocationFromAddressTask().execute(searchContent);
                        // The field stays disabled until the geocoding task's onPostExecute
                        // enables it again, which prevents overlapping place searches.
                        mapSearchEditText.setEnabled(false);
                    }
                }

                return false;
            }
        });

        if (needShowSearchEdittext == false) {
            mapSearchEditText.setVisibility(View.GONE);
        }

        mapSearchSegmentedControl = (ARSegmentedControl) rootView.findViewById(R.id.map_search_type);
        Resources res = ARApplication.getAppContext().getResources();
        // Labels for the two segments. Index 0 (user search) is checked by default, matching the
        // branch in the editor listener.
        String[] mapSearchTypes = {res.getString(R.string.AC004013).toUpperCase(), res.getString(R.string.AC004014).toUpperCase()};
        mapSearchSegmentedControl.setSegments(mapSearchTypes);
        mapSearchSegmentedControl.checkSegment(0);
        if (needShowSearchEdittext == false) {
            mapSearchSegmentedControl.setVisibility(View.GONE);
        }
        mHandler = new Handler();
        ARFontUtils.applyFont(getActivity(),rootView);

        // Runs after every view is found, so these calls override the visibility set above,
        // including the search views restored from the saved state.
        if (showAllButton == false) {
            mapGoBackButton.setVisibility(View.GONE);
            mapTypeButton.setVisibility(View.GONE);
            mapFilterButton.setVisibility(View.GONE);
            mapSearchButton.setVisibility(View.GONE);
            mapZoomButton.setVisibility(View.GONE);
            mapSearchEditText.setVisibility(View.GONE);
            mapSearchSegmentedControl.setVisibility(View.GONE);
        }

        updateActionBar();
        return rootView;
    }

    // hide the actionbar since in this fragment we use our own GoBack button instead
    private void updateActionBar() {
        // Called from onCreateView and from onHiddenChanged when the fragment is shown again.
        // onDestroy shows the bar again.
        if (getARActivity() != null) {
            if (getARActivity().getActionBar() != null && showAllButton) {
                getARActivity().getActionBar().hide();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A final copy, so the anonymous map callback can read the saved state after onViewCreated
        // has returned.
        final Bundle savedInstanceStateFinal = savedInstanceState;
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.academy_mapFragment);
        // The callback arrives later. Until it does, map is null, so InitMapState and
        // updateMapType do nothing.
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                float lastZoomKnown;
                double latKnown;
                double lonKnown;
                // Camera restore order: the Bundle first, otherwise the preference keys 5 (zoom),
                // 3 and 4 (latitude and longitude). Latitude and longitude are stored as raw long
                // bits because SharedPreferences has no double type.
                if (savedInstanceStateFinal != null) {
                    lastZoomKnown = savedInstanceStateFinal.getFloat(MAP_LASTKNOWN_ZOOM_KEY);
                    latKnown = savedInstanceStateFinal.getDouble(MAP_LASTKNOWN_CENTER_LATITUDE_KEY);
                    lonKnown = savedInstanceStateFinal.getDouble(MAP_LASTKNOWN_CENTER_LONGITUDE_KEY);

                    boolean needShown = savedInstanceStateFinal.getBoolean(MAP_FILTER_MENU_SHOWING_KEY);
                    if (needShown == true) {
                        filterMenuController.openOrCloseFilterMenu(mapFilterButton);
                    }
                }
                else {
                    SharedPreferences sharedPreferences = ARApplication.getAppContext().getSharedPreferences(keySharedPreferences,
                            Context.MODE_PRIVATE);
                    lastZoomKnown = sharedPreferences.getFloat(ARAcademyMapsFragment.class.getName()+5, 0);
                    latKnown = Double.longBitsToDouble(sharedPreferences.getLong(ARAcademyMapsFragment.class.getName() + 3, 0));
                    lonKnown = Double.longBitsToDouble(sharedPreferences.getLong(ARAcademyMapsFragment.class.getName() + 4, 0));
                }

                // A zoom of 0 means nothing was stored: on a fresh install the preference default
                // is 0, so the map keeps its default camera.
                if (lastZoomKnown != 0){
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(latKnown,lonKnown), lastZoomKnown);
                    map.moveCamera(update);
                }

                map.setMyLocationEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setAllGesturesEnabled(true);
                map.getUiSettings().setRotateGesturesEnabled(false);
                map.getUiSettings().setTiltGesturesEnabled(false);

                // Rounds to the nearest whole zoom level; for example, 12.6 shows as x13.
                mapZoomButton.setText("x" +((int)Math.rint(map.getCameraPosition().zoom)));

                updateMapType(currentMapType);

                // Uses the whole display size, not the map view's size; for example, 1080x1920
                // gives a center of (540, 960).
                screenCenterPoint  = new Point();
                getActivity().getWindowManager().getDefaultDisplay().getSize(screenCenterPoint);
                screenCenterPoint.x = screenCenterPoint.x / 2;
                screenCenterPoint.y = screenCenterPoint.y / 2;

                // The cluster manager has to exist before the camera listener is set, because
                // onCameraChange calls getClusterManager right away.
                markerController.createCusterManager(map);
                map.setOnCameraChangeListener(ARAcademyMapsFragment.this);
                map.setOnMarkerClickListener(markerController);

                if (showAllButton == true) {
                    mapTypeButton.setVisibility(View.VISIBLE);
                }

                Log.d(TAG, "Map is ready");
                // Loads the points for the current point type now that the map exists.
                // onConnectionResponse does the same if the academy manager becomes ready later.
                InitMapState();
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(MAP_LASTKNOWN_TYPE_KEY, currentMapType);
        outState.putInt(MAP_POINT_TYPE_KEY, mapPointType.getValue());
        outState.putInt(MAP_MEDIA_TYPE_KEY, mapMediaType.getValue());
        outState.putBoolean(MAP_SEARCH_EDITTEXT_SHOWING_KEY, (mapSearchEditText != null && mapSearchEditText.getVisibility() == View.VISIBLE));
        outState.putBoolean(MAP_FILTER_MENU_SHOWING_KEY, (filterMenuController != null && filterMenuController.isMenuShowing() == true));

        SharedPreferences sharedPreferences = ARApplication.getAppContext().getSharedPreferences(keySharedPreferences,
                Context.MODE_PRIVATE);
        // NaN and -1 mark values the map could not supply. Those fall back to the last values in
        // preferences, where a missing key gives 0.0 and zoom 0, which onMapReady treats as
        // nothing to restore.
        Double latKnown = Double.NaN;
        Double lonKnown = Double.NaN;
        float lastZoomKnown = -1;

        if (null != map && null != map.getCameraPosition()) {
            if (null != map.getCameraPosition().target) {
                latKnown = map.getCameraPosition().target.latitude;
                lonKnown = map.getCameraPosition().target.longitude;
            }
            lastZoomKnown = map.getCameraPosition().zoom;
        }

        if (Double.isNaN(latKnown)) {
            latKnown = Double.longBitsToDouble(sharedPreferences.getLong(ARAcademyMapsFragment.class.getName() + 3, 0));
        }
        if (Double.isNaN(lonKnown)) {
            lonKnown = Double.longBitsToDouble(sharedPreferences.getLong(ARAcademyMapsFragment.class.getName() + 4, 0));
        }
        if (lastZoomKnown == -1) {
            lastZoomKnown = sharedPreferences.getFloat(ARAcademyMapsFragment.class.getName()+5, 0);
        }

        outState.putDouble(MAP_LASTKNOWN_CENTER_LATITUDE_KEY, latKnown);
        outState.putDouble(MAP_LASTKNOWN_CENTER_LONGITUDE_KEY, lonKnown);
        outState.putFloat(MAP_LASTKNOWN_ZOOM_KEY, lastZoomKnown);
        super.onSaveInstanceState(outState);
    }

    /**
     * Does nothing before the map exists, so currentMapType and the icon stay as they are. A type
     * outside the three listed is applied to the map but leaves the icon unchanged.
     */
    private void updateMapType(int newMapType) {
        Log.d(TAG, "updateMapType to "+newMapType);


        if (map != null) {
            currentMapType = newMapType;
            map.setMapType(newMapType);
            switch (newMapType) {
            case GoogleMap.MAP_TYPE_NORMAL:
                mapTypeButton.setBackgroundResource(R.drawable.common_icn_map_normal);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                mapTypeButton.setBackgroundResource(R.drawable.common_icn_map_hybrid);
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                mapTypeButton.setBackgroundResource(R.drawable.common_icn_map_satellite);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v.equals(mapTypeButton)) {
            // Each tap cycles the type: satellite to hybrid, hybrid to normal, normal to
            // satellite.
            switch (currentMapType) {
                case GoogleMap.MAP_TYPE_SATELLITE:
                    updateMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
                case GoogleMap.MAP_TYPE_HYBRID:
                    updateMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case GoogleMap.MAP_TYPE_NORMAL:
                    updateMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
            }
        }
        else if(v.equals(mapFilterButton)) {
            filterMenuController.openOrCloseFilterMenu(mapFilterButton);

        } else if(v.equals(mapSearchButton)) {
            mapSearchEditText.setVisibility(View.VISIBLE);
            mapSearchSegmentedControl.setVisibility(View.VISIBLE);
        }
        else if (v.equals(mapSearchEditText.getLeftIconImageView())) {
            mapSearchEditText.setVisibility(View.GONE);
            mapSearchSegmentedControl.setVisibility(View.GONE);
        }
        else if (v.equals(mapSearchEditText.getRightIconImageView())) {
            mapSearchEditText.getEditText().setText("");
            if (markerController.getMapMarkerInShowingType() == ARMapMarkerController.MapMarkerInShowingType.SearchRunItemsMarker) {
                preformPointTypeSwitch(mapPointType);
            }
        }
        else if (v.equals(mapGoBackButton)) {
            getMFC().onBackPressed();
        }
        else if (v.equals(mapZoomButton)) {

        }
    }

    /**
     * Once the academy connection is OK, the points are loaded. Errors go to the base handler only
     * when the controls are shown.
     */
    @Override
    protected void onConnectionResponse(ARACADEMY_ERROR_ENUM errorEnum) {
        if(errorEnum == ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
            Log.d(TAG, "preformPointTypeSwitch for index : "+getMapPointType().getValue());
            InitMapState();
        } else if (showAllButton == true) {
            super.onConnectionResponse(errorEnum);
        }
    }

    /**
     * Needs both the academy manager and the map, so whichever of onMapReady and
     * onConnectionResponse comes second starts the load. The switch is posted, so it runs on a
     * later main-loop turn, not inside the caller.
     */
    private void InitMapState() {
        // post the point type switch to the handler
        if ((getAcademyManager() != null)  && (map != null)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    preformPointTypeSwitch(getMapPointType());
                }
            });
        }
    }

    /**
     * isForSearch is true for a user-name search of one's own name and false for the My Points
     * filter. It is carried in the request and passed back to the marker controller.
     */
    private void getMyRuns(boolean isForSearch) {
        addNewRequest(new GetMyRunRequest(this, isForSearch));
    }

    /**
     * Returns early if the controllers are gone after dispose or the fragment is detached.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (markerController == null || !isAdded()) {
            return;
        }

        // Give the ClusterManager the new camera position
        markerController.getClusterManager().onCameraChange(cameraPosition);
        mapZoomButton.setText("x" +((int)Math.rint(cameraPosition.zoom)));

        // Only in the all-pilots cluster view does moving the camera fetch clusters for the new
        // bounds and zoom rank. The other views keep their markers while panning.
        if (markerController.getMapMarkerInShowingType() == ARMapMarkerController.MapMarkerInShowingType.AllPiloteClusterMarker) {
            int newZoom = getZoomRank(cameraPosition.zoom);
            addNewRequest(new GetAllRunsRequest(this, getMapVisibleBounds(), newZoom));
        }
    }

    /**
     * Three cases. If the request equals the last drawn one, the running request is cancelled and
     * nothing waits. If it equals the running one, the waiting slot is cleared. Otherwise the
     * running request is cancelled and this one waits. For example, panning to B while A runs
     * queues B; startExecuteRequest does nothing yet because A still occupies the slot, and B
     * starts when A's callback clears it.
     */
    private void addNewRequest(@NonNull ARMapRequest request) {
        Log.d(TAG, "addNewRequest : " + request);

        if (request.equalTo(mCurrentDoneRequest)) {
            if (null != mInProgressRequest) {
                mInProgressRequest.cancel(getAcademyManager());
            }
            mExpectedRequest = null;

        } else if (request.equalTo(mInProgressRequest)) {
            mExpectedRequest = null;

        } else {
            if (null != mInProgressRequest) {
                mInProgressRequest.cancel(getAcademyManager());
            }
            mExpectedRequest = request;
            startExecuteRequest();
        }
    }

    /**
     * Starts the waiting request only when none is running. A cache hit counts as done at once and
     * frees the slot without any callback. Otherwise execute runs it and onGetRuns or
     * onGetRunClusters later frees the slot and calls back here.
     */
    private synchronized void startExecuteRequest() {
        if (null == mInProgressRequest && null != mExpectedRequest) {
            mInProgressRequest = mExpectedRequest;

            if (preExecuteRequest(mInProgressRequest) == true) {
                Log.d(TAG, "NewRequest result is cached");
                mCurrentDoneRequest = mInProgressRequest;
                mInProgressRequest = null;
            } else {
                Log.d(TAG, "NewRequest need be executed");
                mInProgressRequest.execute(getAcademyManager());
            }

            mExpectedRequest = null;
        }
    }

    /**
     * Returns true only when the marker controller could redraw from its cache. That applies to
     * all-pilots cluster requests and own-runs requests; any other type, such as a user search,
     * always goes to execute. The casts depend on mRequestType matching the request's class.
     */
    private boolean preExecuteRequest(@NonNull ARMapRequest request) {
        boolean retVal = true;
        switch (request.mRequestType) {
        case AllPiloteClusterMarker:
            //Using last cached result if existing
            if (markerController != null &&
                    markerController.refreshClusterMarkerWithCachedList((GetAllRunsRequest)request) == true) {
            } else {
                retVal = false;
            }
            break;
        case MyRunItemsMarker:
            if (markerController != null &&
                    true == markerController.refreshMarkerWithCachedMyRuns(((GetMyRunRequest)request).mIsForSearch)){
            } else {
                retVal = false;
            }
            break;
        default:
            retVal = false;
            break;
        }

        return retVal;
    }

    private LatLngBounds getMapVisibleBounds(){
        Projection projection = map.getProjection();
        LatLngBounds latLngBounds = projection.getVisibleRegion().latLngBounds;

        // If the point under the screen center is outside the returned bounds, a box is built with
        // the east and west longitudes exchanged and the latitudes kept.
        if (!latLngBounds.contains(projection.fromScreenLocation(screenCenterPoint))) {
            // for the camera behaviour when the center is on the left or right of northeast
            latLngBounds = new LatLngBounds(new LatLng(latLngBounds.southwest.latitude, latLngBounds.northeast.longitude),
                    new LatLng(latLngBounds.northeast.latitude,latLngBounds.southwest.longitude));
        }

        return latLngBounds;
    }

    /**
     * Rounds the zoom, then clamps it. If the table had 8 entries, zoom 7.6 rounds to 8 and
     * becomes 7, zoom 9 rounds to 9 and is set to 8, and zoom 0.3 becomes 1.
     */
    private int getZoomRank (float mapZoom) {
        int retVal = (int)Math.rint(mapZoom);
        int MAX_ZOOM_RANK = ARMapMarkerController.AcademyMapZoomRank.length;
        //Keep the zoom rank within MAX_ZOOM_RANK
        if (retVal == MAX_ZOOM_RANK) {
            retVal = retVal - 1;
        }
        if (retVal > MAX_ZOOM_RANK) {
            retVal = MAX_ZOOM_RANK;
        }

        //Make sure the zoom rank is >= 1
        if (retVal < 1) {
            retVal = 1;
        }
        return retVal;
    }

    public GoogleMap getMap() {
        return map;
    }

    public ARMapFilterMenuController.MapPointType getMapPointType() {
        return mapPointType;
    }

    public ARMapFilterMenuController.MapMediaType getMapMarkerType() {
        return mapMediaType;
    }

    /**
     * Has effect on the views only if called before onCreateView; it also decides whether errors
     * are shown.
     */
    public void setShowAllButton(boolean showAll) {
        showAllButton = showAll;
    }

    /**
     * In search mode, choosing the current point type still switches, which clears the search
     * results. Otherwise only a change of type triggers a reload.
     */
    @Override
    public void onMapPointTypeSelected(ARMapFilterMenuController.MapPointType mapPointType) {
        Log.d(TAG, "Map Point Type selected index : " + mapPointType.getValue());
        switch (markerController.getMapMarkerInShowingType()) {
            //Allow swithing between point if in search mode
            case SearchRunItemsMarker:
                preformPointTypeSwitch(mapPointType);
                break;
            default:
                if (this.mapPointType != mapPointType) {
                    preformPointTypeSwitch(mapPointType);
                }
                break;
        }
    }

    /**
     * No request is made: the new type is stored, then refreshMarkers redraws the markers.
     */
    @Override
    public void onMapMediaTypeSelected(ARMapFilterMenuController.MapMediaType mapMediaType) {
        Log.d(TAG, "Map Media Type selected index : " + mapMediaType.getValue());
        if (this.mapMediaType != mapMediaType) {
            this.mapMediaType = mapMediaType;
            markerController.refreshMarkers();
        }
    }

    /**
     * Does nothing without an academy manager. The new type is stored before the request so
     * getMapPointType already reports it. The all-users case reads the camera, so map must be set.
     * Any other type is only stored.
     */
    public void preformPointTypeSwitch(ARMapFilterMenuController.MapPointType newMapPointType) {
        if (getAcademyManager() == null){
            return;
        }
        mapPointType = newMapPointType;
        switch (newMapPointType) {
        case ARACADEMY_ALLUSERS_POINTS:
            int newZoom = getZoomRank(map.getCameraPosition().zoom);
            addNewRequest(new GetAllRunsRequest(this, getMapVisibleBounds(), newZoom));
            break;
        case ARACADEMY_MY_POINTS:
            getMyRuns(false);
            break;
        default:
        }
    }

    /**
     * Suffixes 0 to 5 hold the map type, point index, media index, latitude bits, longitude bits
     * and zoom. With no map, nothing is written and the earlier values stay. commit writes
     * synchronously before onDestroy continues.
     */
    private void saveSharePreference () {

        if (map == null) {
            return;
        }

        SharedPreferences sharedPreferences = ARApplication.getAppContext().getSharedPreferences(keySharedPreferences,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  sharedPreferences.edit();
        editor.putInt(this.getClass().getName() + 0, currentMapType);
        editor.putInt(this.getClass().getName() + 1, mapPointType.getValue());
        editor.putInt(this.getClass().getName() + 2, mapMediaType.getValue());
        editor.putLong(this.getClass().getName() + 3, Double.doubleToRawLongBits(map.getCameraPosition().target.latitude));
        editor.putLong(this.getClass().getName() + 4, Double.doubleToRawLongBits(map.getCameraPosition().target.longitude));
        editor.putFloat(this.getClass().getName() + 5, map.getCameraPosition().zoom);
        editor.commit();
    }

    /**
     * Shows the academy error only when the controls are shown; the request slots are left as they
     * are.
     */
    @Override
    public void onExecutFailed(ARMapRequest request, ARAcademyException academyException) {
        if (showAllButton == true) {
            handleAcademyError(academyException.getError());
        }
    }

    /**
     * A result is accepted only from the request that is running. On OK it becomes the drawn
     * request: own-runs results go to addNewMyRunItems, and any other type is drawn as search
     * results, with a toast when the list is empty. The slot is then freed and any waiting request
     * starts, whatever the outcome.
     */
    @Override
    public void onGetRuns(final ARMapRequest request, ARACADEMY_ERROR_ENUM ERROR_CODE, final ArrayList<ARAcademyRun> modelArray) {
        if (isAdded() == false) {
            return;
        }
        if (request == mInProgressRequest) {
        switch (ERROR_CODE) {
        case ARACADEMY_OK:
            mCurrentDoneRequest = request;
            if (request.mRequestType == ARMapMarkerController.MapMarkerInShowingType.MyRunItemsMarker) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (markerController != null && isAdded() == true) {
                            markerController.addNewMyRunItems(modelArray, ((GetMyRunRequest)request).mIsForSearch);
                        }
                    };
                });
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (modelArray.isEmpty() == true) {
                            Toast.makeText(ARApplication.getAppContext(),
                                    getString(R.string.AC002004),
                                    Toast.LENGTH_SHORT).show();
                        }

                        if (markerController != null && isAdded() == true) {
                            markerController.addNewSearchRunItems(modelArray);
                        }
                    };
                });
            }
            break;
        case ARACADEMY_ERROR_REQUEST_CANCELED:
            Log.e(TAG, request + " has been canceled");
            break;
        default:
            break;
        }
        } else {
            //Should never happen
            Log.e(TAG, "ERROR: onGetRuns.request="+request+" , mInProgressRequest="+mInProgressRequest);
        }
        mInProgressRequest = null;
        startExecuteRequest();
    }

    /**
     * Same slot handling as onGetRuns, for cluster results. On OK with a null list, the request
     * still counts as drawn but nothing is added to the map.
     */
    @Override
    public void onGetRunClusters(final ARMapRequest request, final ARACADEMY_ERROR_ENUM ERROR_CODE,
                                 final ArrayList<ARAcademyRunsCluster> modelArray) {
        if (isAdded() == false) {
            return;
        }
        if (request == mInProgressRequest) {
        switch (ERROR_CODE) {
        case ARACADEMY_OK:
            mCurrentDoneRequest = request;
            if (modelArray != null && markerController != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (markerController != null && isAdded() == true) {
                            markerController.addNewRunClusters((GetAllRunsRequest)request, modelArray);
                        }
                    };
                });
            }
            break;
        case ARACADEMY_ERROR_REQUEST_CANCELED:
            Log.d(TAG, request + " has been canceled");
            break;
        default:
            break;
        }
        } else{
            //Should never happen
            Log.e(TAG, "ERROR: onGetRuns.request = " + request + " , mInProgressRequest = " + mInProgressRequest);
        }
        mInProgressRequest = null;
        startExecuteRequest();
    }

    /**
     * Showing the fragment again hides the action bar once more, as onCreateView did.
     */
    @Override
    public void onHiddenChanged (boolean hidden) {
        if (hidden == false) {
            updateActionBar();
        }
    }

    /**
     * Closes the filter menu, then opens the pilotings list only while attached and while
     * isSaved() is false.
     */
    public void showPilotingFragment(Bundle argument) {
        filterMenuController.closeFilterMenu();
        ARAcademyMultiFragmentController controller = getMFC();
        if ((controller != null) && (isAdded() == true) && (isSaved() == false)){
            controller.showAcademyFrag(ARPilotingsListFragment.class, true, argument);
            }
    }

    /**
     * Detaches the marker listener and closes the menu, then saves the map type, filters and
     * camera, and shows the action bar again before the base class runs.
     */
    @Override
    public void onDestroy() {
        markerController.unregisterListener();
        filterMenuController.closeFilterMenu();
        saveSharePreference();
        if (getActivity() != null) {
            if (getActivity().getActionBar() != null) {
                getActivity().getActionBar().show();
            }
        }
        super.onDestroy();
    }

    /**
     * Releases both controllers and sets them to null. onCameraChange and the posted result
     * runnables check markerController for null before using it.
     */
    public void dispose() {
        filterMenuController.dispose();
        filterMenuController = null;

        markerController.dispose();
        markerController = null;

        Log.d(TAG, "dispose - release the resources");
    }

    /**
     * Geocodes the place text off the main thread. The first of up to 4 matches becomes the
     * target; no match or an IOException gives null.
     */
    private class getLocationFromAddressTask extends AsyncTask<String, Void, LatLng> {
        @Override
        protected LatLng doInBackground(String... params) {
            LatLng location = null;
            //Get the search address
            String site = params[0];

            Geocoder geocoder = new Geocoder(ARApplication.getAppContext());
            try {
                List<Address> addressList = geocoder.getFromLocationName(site, 4);
                if (addressList != null && addressList.size() > 0) {
                    location = new LatLng(addressList.get(0).getLatitude(), addressList.get(0).getLongitude());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return location;
        }

        @Override
        protected void onPostExecute(LatLng result) {
            if (isAdded()) {
                if (null != result && map != null) {
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(result, 11);
                    map.animateCamera(update, 500, null);
                } else {
                    Toast.makeText(ARApplication.getAppContext(),
                            ARApplication.getAppContext().getResources().getString(R.string.AC002014),
                            Toast.LENGTH_SHORT).show();
                }

                mapSearchEditText.setEnabled(true);
            }
        }
    }
}
