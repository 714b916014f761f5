/*
 * Shows a Google map with an OpenGL overlay that draws flight plan waypoints, lines between them,
 * points of interest and the drone, and turns touches on the map into edits of those objects.
 * onCreateView builds the overlay scene and asks for the map asynchronously; once the map is
 * ready, every camera change passes the map projection to the scene and requests a redraw. Raw
 * touches arrive from MapLayout: onMapTouched records the start, onMapMotion hit-tests and drags
 * or rotates the held object, and onMapReleased reports the end to the interaction listener. Taps
 * and long presses come through the map's own click listeners instead. Camera and map type are
 * saved to the instance Bundle and restored when the map is ready, and snapshots merge the map and
 * overlay captures into one bitmap.
 */
package com.renrinix.freeflight3.flightplan;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.freeflight3.arutils.R;
import com.renrinix.freeflight3.engine3d.GLRenderingView;
import com.renrinix.freeflight3.engine3d.objects.GLObject3D;
import com.renrinix.freeflight3.flightplan.model.SavedPlanMapInfo;
import com.renrinix.freeflight3.location.SmartLocationManager;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.model.IObserver;
import com.renrinix.freeflight3.productscharacteristics.ProductCharacteristics;
import com.renrinix.freeflight3.utils.ARBitmapUtils;
import com.renrinix.freeflight3.utils.DeviceUtils;
import com.renrinix.freeflight3.utils.MathUtils;
import com.renrinix.freeflight3.utils.MultiFragmentController;

import java.util.List;

/**
 * Most accessor and editing methods delegate to the overlay scene. The editionState value this
 * class observes decides whether drags, long presses and empty-space clicks may edit the plan.
 */
public class ARFlightPlanFragment extends ARFragment implements LocationListener, OnMapUserActionListener, IFlightPlanObjectsAccessor, IObserver<Integer>
{
    private static final String TAG = ARFlightPlanFragment.class.getSimpleName();

    /**
     * Bundle keys used by saveMapParams and loadLastMapParams to carry the camera and map type
     * across re-creation.
     */
    private static final String LAST_MAP_CENTER_LAT = "LAST_MAP_CENTER_LAT";
    private static final String LAST_MAP_CENTER_LNG = "LAST_MAP_CENTER_LNG";
    private static final String LAST_MAP_ZOOM = "LAST_MAP_ZOOM";
    private static final String LAST_MAP_TILT = "LAST_MAP_TILT";
    private static final String LAST_MAP_BEARING = "LAST_MAP_BEARING";
    private static final String LAST_MAP_TYPE = "LAST_MAP_TYPE";

    /**
     * Camera values restored from saved state; -1 marks a value that was not saved. reloadLastMap
     * restores the camera only when all five differ from -1, so a saved value of exactly -1 counts
     * as missing.
     */
    private float lastMapCenterLat = -1;
    private float lastMapCenterLng = -1;
    private float lastMapZoom = -1;
    private float lastMapTilt = -1;
    private float lastMapBearing = -1;
    /**
     * Map type chosen by changeTypeOfMap or setMapType and applied in reloadLastMap; saveMapParams
     * stores the map's live type rather than this field.
     */
    private int lastMapType = GoogleMap.MAP_TYPE_SATELLITE;

    // Size of the map which receives user input, in pixels.
    private int mapWidth;
    private int mapHeight;
    private GoogleMap mMap;

    /**
     * The two halves of a snapshot, each filled by its own asynchronous capture; onSnapshotReady
     * composes them only once both are non-null.
     */
    private Bitmap mapBitmap;
    private Bitmap openglBitmap;
    /**
     * Factor applied to the composed snapshot's width and height; 1 keeps the captured size.
     */
    private float snapshotScale;
    private OnSnapshotReadyListener onSnapshotReadyListener;

    // Padding applied to the bottom part of the map.
    private int mapBottomPadding;

    // Padding around the map, which receives user gestures.
    private int mapInteractionPadding;

    /**
     * Kept so that a visibility set before the view exists is applied when initUI creates the
     * overlay.
     */
    private int openglSurfaceVisibility = View.VISIBLE;

    private GLRenderingView glOverlayView;
    private SupportMapFragment mMapFragment;

    /**
     * Map position of the waypoint or POI when a drag started, reported back in
     * onWayPointMoveStopped or onPoiMoveStopped so the listener can compare or undo; null when no
     * drag position was recorded.
     */
    private LatLng oldPosition;

    private View rootView;

    private Location phoneLocation;
    private ClickedObjectFinder clickedObjectFinder;

    private SmartLocationManager locationManager;

    private MapCameraAnimation mapCameraAnimation;
    private MapLayout mapLayout;

    /**
     * Screen position where the current gesture began and where the finger last moved; both are
     * compared against wayPointRadius to tell a drag from a press.
     */
    private float initialTouchX, initialTouchY;
    private float lastTouchX, lastTouchY;

    private FlightPlanOverlayScene scene;

    /**
     * True while the held waypoint is being rotated rather than moved; chosen in onMapMotion and
     * reset in onMapReleased.
     */
    private boolean editingYaw = false;
    /**
     * Yaw of the waypoint when rotation began, passed to onYawEditionStopped.
     */
    private float oldYaw;
    /**
     * Half the waypoint size scaled by screen density, in pixels; used as the distance a finger
     * must travel from its first touch before a drag begins.
     */
    private float wayPointRadius;
    /**
     * Object being dragged or rotated by the current gesture, or null; while it is set,
     * onMapMotion skips hit-testing and keeps acting on it.
     */
    private IGLFlightPlanObject holdObject;
    private OnCameraChangeListener onCameraChangeListener;

    private OnObjectUpdateListener objectUpdateListener;
    private OnMapTouchInteractionListener onMapInteractionListener;
    private OnMapEventListener onMapEventListener;

    /**
     * When set, replaces all ordinary tap handling and suppresses long presses.
     */
    private View.OnClickListener onMapSpecialClickListener;

    /**
     * While true, updateMapPadding leaves the map padding unchanged.
     */
    private boolean flightPlanIsMinified = false;

    // allows disabling gestures on map
    private boolean gesturesEnabled = true;

    /**
     * Edition flags received through onChange; tested as a bit mask against EDITION_ENABLED_UNLOCK
     * before any drag, long press or empty-space click edits the plan.
     */
    private Integer editionState = FlightPlanConstants.EDITION_ENABLED;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final Activity activity = getActivity();

        // Restored before the map is requested so that reloadLastMap sees the saved camera when
        // onMapReady fires.
        loadLastMapParams(savedInstanceState);

        rootView = inflater.inflate(R.layout.gmap_fragment, container, false);

        // Check for the Google Play Services
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS)
        {
            Toast.makeText(getARActivity(), "Google play services not available", Toast.LENGTH_LONG).show();

            // Quit the map
            if ((getParentFragment() != null) && (getParentFragment() instanceof MultiFragmentController))
            {
                final MultiFragmentController mfc = (MultiFragmentController) getParentFragment();
                mfc.onBackPressed();
            }
        }

        // The host activity must be a MainARActivity; its location manager supplies the starting
        // phone location used when no saved camera exists.
        locationManager = ((MainARActivity) getARActivity()).getLocationManager();
        phoneLocation = locationManager.getLastKnownLocation();

        initUI(rootView);

        return rootView;
    }

    /**
     * Writes nothing when the map is not ready yet, so the next restore finds the -1 defaults and
     * centers on the phone instead.
     */
    private void saveMapParams(@NonNull Bundle outState)
    {
        if (mMap != null)
        {
            final CameraPosition cameraPosition = mMap.getCameraPosition();
            outState.putFloat(LAST_MAP_CENTER_LAT, (float) cameraPosition.target.latitude);
            outState.putFloat(LAST_MAP_CENTER_LNG, (float) cameraPosition.target.longitude);
            outState.putFloat(LAST_MAP_ZOOM, cameraPosition.zoom);
            outState.putFloat(LAST_MAP_TILT, cameraPosition.tilt);
            outState.putFloat(LAST_MAP_BEARING, cameraPosition.bearing);
            outState.putInt(LAST_MAP_TYPE, mMap.getMapType());
        }
    }

    /**
     * With no saved state the fields keep their initial values: -1 for the camera and satellite
     * for the map type.
     */
    private void loadLastMapParams(@Nullable Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            lastMapCenterLat = savedInstanceState.getFloat(LAST_MAP_CENTER_LAT, -1);
            lastMapCenterLng = savedInstanceState.getFloat(LAST_MAP_CENTER_LNG, -1);
            lastMapZoom = savedInstanceState.getFloat(LAST_MAP_ZOOM, -1);
            lastMapTilt = savedInstanceState.getFloat(LAST_MAP_TILT, -1);
            lastMapBearing = savedInstanceState.getFloat(LAST_MAP_BEARING, -1);
            lastMapType = savedInstanceState.getInt(LAST_MAP_TYPE, GoogleMap.MAP_TYPE_SATELLITE);
        }
    }

    private void initUI(final View rootView)
    {
        mapLayout = (MapLayout) rootView.findViewById(R.id.mapLayout);
        // MapLayout reports its size here; isTouchInteractionAllowed uses these dimensions to
        // exclude the edge strips.
        mapLayout.setOnMapLayoutSizeChangedListener(new OnMapLayoutSizeChangedListener()
        {
            @Override
            public void onSizeChanged(int width, int height)
            {
                mapWidth = width;
                mapHeight = height;
            }
        });

        mapInteractionPadding = (int) getResources().getDimension(R.dimen.flightplan_map_padding);

        // OpenGL overlay.
        glOverlayView = (GLRenderingView) rootView.findViewById(R.id.glRenderingView);

        final Context context = getActivity().getApplicationContext();

        // Ratio of this screen's density to the highest density DeviceUtils reports; for example
        // 320 dpi against 640 gives 0.5, making wayPointRadius a quarter of WAYPOINT_SIZE.
        final float densityFactor = (float) context.getResources().getDisplayMetrics().densityDpi / DeviceUtils.getMaxScreenDensity();
        wayPointRadius = FlightPlanConstants.WAYPOINT_SIZE * densityFactor / 2.f;

        scene = new FlightPlanOverlayScene(context, glOverlayView, densityFactor, glOverlayView.getGLExtensionsSupport());
        // A listener given through setObjectUpdateListener before the view existed is handed to
        // the new scene here.
        if (objectUpdateListener != null)
        {
            scene.setOnObjectUpdateListener(objectUpdateListener);
        }
        // Hit-tests touches against the scene's objects in scene coordinates; every touch path
        // converts screen coordinates before calling find.
        clickedObjectFinder = new ClickedObjectFinder(scene, densityFactor);

        glOverlayView.setScene(scene);
        glOverlayView.setVisibility(openglSurfaceVisibility);
        // Places the GL surface above the map fragment's surface so the plan is drawn on top of
        // the map tiles.
        glOverlayView.setZOrderOnTop(true); // for overlay
        glOverlayView.setRenderMode(0); // render on request only

        // Runs after the scene exists, because onMapReady pushes camera changes into the scene.
        setUpMapIfNeeded();
    }

    private void setUpMapIfNeeded()
    {
        if (mMapFragment == null)
        {
            // Reuses the map fragment already declared in the layout or committed earlier; only
            // when none is found is a new one created and committed.
            mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment);

            if (mMapFragment == null) // can be unallocated
            {
                mMapFragment = SupportMapFragment.newInstance();
                getChildFragmentManager().beginTransaction().replace(R.id.mapFragment, mMapFragment).commit();
            }

            // Load the map only once
            if (mMap == null)
            {
                // Try to obtain the map from the SupportMapFragment.
                mMapFragment.getMapAsync(new OnMapReadyCallback()
                {
                    // Order matters: initMapSettings installs the camera and click listeners
                    // before reloadLastMap moves the camera, so the first move already reaches the
                    // scene. The MapLayout user-action listener is attached only if gestures were
                    // enabled at this moment.
                    @Override
                    public void onMapReady(GoogleMap googleMap)
                    {
                        mMap = googleMap;
                        initMapSettings();
                        reloadLastMap();
                        if (gesturesEnabled)
                        {
                            mapLayout.setOnMapUserActionListener(ARFlightPlanFragment.this);
                        }
                        if (onMapEventListener != null)
                        {
                            onMapEventListener.onMapReady();
                        }
                    }
                });
            }
        }
    }

    /**
     * True only when all five camera values were restored; latitude and longitude alone are not
     * enough.
     */
    private boolean lastMapParamsLoaded()
    {
        return lastMapCenterLat != -1 && lastMapCenterLng != -1 && lastMapZoom != -1 && lastMapTilt != -1 && lastMapBearing != -1;
    }

    private void initMapSettings()
    {
        // Zero means neither updateConnectedStateUi nor updateDisconnectedStateUi has set a bottom
        // padding yet, so the default padding is used.
        if (mapBottomPadding == 0)
        {
            mapBottomPadding = (int) getResources().getDimension(R.dimen.flightplan_map_padding); // default padding
        }
        updateMapPadding();

        onCameraChangeListener = new OnCameraChangeListener();
        mMap.setMyLocationEnabled(false);
        mMap.setIndoorEnabled(false);
        // Follows the current gesturesEnabled flag; setGesturesEnabled later changes this setting
        // directly on the map.
        mMap.getUiSettings().setAllGesturesEnabled(gesturesEnabled);
        mMap.setOnCameraChangeListener(onCameraChangeListener);

        // One instance handles both taps and long presses, so both share the special-click and
        // edition checks.
        final OnMapClickListener onMapClickListener = new OnMapClickListener();
        mMap.setOnMapClickListener(onMapClickListener);
        mMap.setOnMapLongClickListener(onMapClickListener);
    }

    /**
     * Applies top, right and bottom padding; the left side is always 0. Nothing happens while the
     * plan is minified or before the map exists.
     */
    private void updateMapPadding()
    {
        // No padding when the map is minified.
        if (!flightPlanIsMinified && mMap != null)
        {
            final Resources res = getResources();
            final int paddingTop = (int) res.getDimension(R.dimen.flightplan_map_padding_top);
            final int paddingRight = (int) res.getDimension(R.dimen.flightplan_map_padding);

            mMap.setPadding(0, paddingTop, paddingRight, mapBottomPadding);
        }
    }

    /**
     * Either restores the saved camera exactly, or centers on the phone's last known position at
     * MapConstants.ZOOM_MAX; with no saved camera and no location, the camera stays where the map
     * placed it.
     */
    private void reloadLastMap()
    {
        if (lastMapParamsLoaded())
        {
            final CameraPosition cameraPosition = new CameraPosition(new LatLng(lastMapCenterLat, lastMapCenterLng), lastMapZoom, lastMapTilt, lastMapBearing);
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        else
        {
            phoneLocation = getPhoneLocation();
            if (phoneLocation != null)
            {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(phoneLocation.getLatitude(), phoneLocation.getLongitude()), MapConstants.ZOOM_MAX));
            }
        }
        // Applied in both branches, so a restored map type takes effect even when the camera is
        // not restored.
        mMap.setMapType(lastMapType);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Recovers the map fragment if it was not yet resolved; otherwise a no-op.
        setUpMapIfNeeded();

        glOverlayView.onResume();
        // Updates are removed on the first fix in onLocationChanged or in onPause, so each resume
        // asks again for one fresh location.
        locationManager.requestLocationUpdates(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        locationManager.removeUpdates(this);

        glOverlayView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        saveMapParams(outState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        removeListeners();
    }

    /**
     * Detaches this fragment from MapLayout, which would otherwise keep calling back into it;
     * mapLayout is set in initUI, so this relies on the view having been created.
     */
    private void removeListeners()
    {
        mapLayout.setOnMapUserActionListener(null);
        mapLayout.setOnMapLayoutSizeChangedListener(null);
    }

    /**
     * Callback receiving the changed location.
     *
     * @param location
     *         the new location.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        Log.d(TAG, "onLocationChanged: " + location);
        phoneLocation = location;
        // Only one fix is needed, so updates stop right after the first location arrives.
        locationManager.removeUpdates(this);
    }

    /**
     * Called when the provider status changes.
     *
     * @param provider
     *         the provider whose status has changed.
     * @param newStatus
     *         one of OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE or AVAILABLE.
     * @param extras
     */
    @Override
    public void onStatusChanged(String provider, int newStatus, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    /**
     * These delegates call the scene directly, so they need onCreateView to have built it first.
     */
    public void computeWayPointAndSurroundingObjectsPositions(int wayPointIndex)
    {
        scene.computeWayPointAndSurroundingObjectsPositions(wayPointIndex);
    }

    public void computeObjectsPosition()
    {
        scene.computeObjectsPosition();
    }

    public void safeComputeDronePosition()
    {
        scene.safeComputeDronePosition();
    }

    public void computePoiPosition(int poiIndex)
    {
        scene.computePoiPosition(poiIndex);
    }

    /**
     * Routes a hit object to the matching listener callback by type and converts the scene-space
     * hit point back to screen pixels. Nothing happens without an interaction listener, or for a
     * hit object of any other type.
     */
    private void onObjectClicked(final GLObject3D object, final PointF clickedPoint, final boolean fromLongPress, boolean forceSelect)
    {
        if (onMapInteractionListener != null)
        {
            if (object instanceof GLWayPoint)
            {
                final GLWayPoint wayPoint = (GLWayPoint) object;
                if (editingYaw)
                {
                    // Recorded before rotation starts so onMapReleased can report the original
                    // yaw.
                    oldYaw = wayPoint.getWayPoint().getYaw();
                    onMapInteractionListener.onYawEditionStarted(wayPoint);
                }
                else
                {
                    if (!fromLongPress)
                    {
                        // A long press only selects, so no drag start position is recorded;
                        // onMapReleased then reports no move-stopped event for it.
                        oldPosition = wayPoint.getWayPoint().getLatLng();
                    }
                    onMapInteractionListener.onWayPointSelected(wayPoint, (int) scene.convertXToScreenSpace(clickedPoint.x),
                            (int) scene.convertYToScreenSpace(clickedPoint.y), fromLongPress, forceSelect);
                }
            }
            else if (object instanceof GLWayPointsLine)
            {
                // Lines get both the screen point and its map position, projected through the
                // current camera.
                final Point point = scene.convertToScreenSpace(clickedPoint);
                onMapInteractionListener.onLineSelected((GLWayPointsLine) object, mMap.getProjection().fromScreenLocation(point), point.x, point.y,
                        fromLongPress);
            }
            else if (object instanceof GLPoi)
            {
                final GLPoi poi = (GLPoi) object;
                if (!fromLongPress)
                {
                    oldPosition = poi.getPoi().getLatLng();
                }
                onMapInteractionListener.onPoiSelected(poi, (int) scene.convertXToScreenSpace(clickedPoint.x), (int) scene.convertYToScreenSpace(clickedPoint.y),
                        fromLongPress, forceSelect);
            }
        }
    }

    @Override
    public boolean onMapTouched(int x, int y)
    {
        // Only records where the gesture began; returning false leaves the touch to the map.
        initialTouchX = x;
        initialTouchY = y;
        return false;
    }

    @Override
    public boolean onMapMotion(int x, int y)
    {
        // Stop animation. Read more info in MapCameraAnimation class.
        stopCameraAnimation();

        lastTouchX = x;
        lastTouchY = y;

        // Becomes true when an object is under the finger or already held, signalling that this
        // gesture targets an object.
        boolean eventHold = false;
        final Projection mapProjection = mMap.getProjection();
        if (((editionState & FlightPlanConstants.EDITION_ENABLED_UNLOCK) == FlightPlanConstants.EDITION_ENABLED_UNLOCK))
        {
            // Hit-testing happens only while nothing is held and the touch is outside the excluded
            // edge strips.
            if (holdObject == null && isTouchInteractionAllowed(x, y))
            {
                final ClickedObject clickedObject = clickedObjectFinder.find(scene.convertXToSceneSpace(x), scene.convertYToSceneSpace(y));
                if (clickedObject != null)
                {
                    // The drag starts only once the finger leaves a circle of wayPointRadius
                    // around the first touch. Until then the object is found but not held, so the
                    // next motion event hit-tests again.
                    if (!MathUtils.pointInsideCircle(initialTouchX, initialTouchY, x, y, wayPointRadius))
                    {
                        final GLObject3D clickedObject3D = clickedObject.getObject3D();
                        if (clickedObject3D instanceof GLWayPoint)
                        {
                            final GLWayPoint holdWayPoint = (GLWayPoint) clickedObject3D;
                            // A waypoint not locked on a POI is rotated instead of moved when the
                            // hit lies farther from its center than its scale, i.e. on its outer
                            // part rather than its body.
                            if (!holdWayPoint.getWayPoint().isLockedOnPoi() && (clickedObject.getPointToObjectDist() > holdWayPoint.getScale()))
                            {
                                editingYaw = true;
                            }
                        }
                        // forceSelect is true so the listener selects the object even if it was
                        // not selected already; the object is then held for the rest of the
                        // gesture.
                        onObjectClicked(clickedObject3D, clickedObject.getClickedPoint(), false, true);
                        holdObject = (IGLFlightPlanObject) clickedObject3D;
                    }
                    eventHold = true;
                }
            }

            if (holdObject != null)
            {
                // The same radius check applies to a held object, so tiny finger jitter near the
                // first touch neither moves nor rotates it.
                if (!MathUtils.pointInsideCircle(initialTouchX, initialTouchY, x, y, wayPointRadius))
                {
                    if (editingYaw && onMapInteractionListener != null)
                    {
                        // The yaw is the angle computeAngle returns between the finger's offset
                        // from the waypoint in scene space and the (0, 1) reference vector, minus
                        // the camera bearing.
                        onMapInteractionListener.onYawChanged((GLWayPoint) holdObject,
                                MathUtils.computeAngle(scene.convertXToSceneSpace(x) - holdObject.getPosX(), scene.convertYToSceneSpace(y) - holdObject.getPosY(),
                                                       0.f, 1.f) - mMap.getCameraPosition().bearing);
                    }
                    else
                    {
                        // The object's Y correction is removed in scene space and the result
                        // converted back to screen pixels; X is used unchanged. The map projection
                        // then turns that screen point into the new position.
                        final int newYPosition = (int) scene.convertYToScreenSpace(scene.convertYToSceneSpace(y) - holdObject.getYCorrection());
                        final LatLng newPointLatLng = mapProjection.fromScreenLocation(new Point(x, newYPosition));

                        if (holdObject instanceof GLWayPoint)
                        {
                            final GLWayPoint holdWayPoint = (GLWayPoint) holdObject;
                            if (onMapInteractionListener != null)
                            {
                                onMapInteractionListener.onWayPointMoved(holdWayPoint, newPointLatLng);
                            }
                        }

                        if (holdObject instanceof GLPoi)
                        {
                            final GLPoi holdPoi = (GLPoi) holdObject;
                            if (onMapInteractionListener != null)
                            {
                                onMapInteractionListener.onPoiMoved(holdPoi, newPointLatLng);
                            }
                        }
                    }
                }
                eventHold = true;
            }
        }

        // Runs on every motion event, held object or not, so the overlay follows the map while it
        // pans.
        scene.onMapCameraChanged(mapProjection, mMap.getCameraPosition());
        glOverlayView.requestRender();

        return eventHold;
    }

    @Override
    public void onMapReleased()
    {
        // Ends the current gesture: reports the stopped rotation, or the stopped move when a start
        // position was recorded, then clears all gesture state.
        if (holdObject != null)
        {
            if (onMapInteractionListener != null)
            {
                if (editingYaw)
                {
                    onMapInteractionListener.onYawEditionStopped((GLWayPoint) holdObject, oldYaw);
                }
                else if (oldPosition != null)
                {
                    if (holdObject instanceof GLWayPoint)
                    {
                        onMapInteractionListener.onWayPointMoveStopped((GLWayPoint) holdObject, oldPosition);
                    }
                    else if (holdObject instanceof GLPoi)
                    {
                        onMapInteractionListener.onPoiMoveStopped((GLPoi) holdObject, oldPosition);
                    }
                }
            }
            // Cleared even without a listener, so the next gesture starts with hit-testing again.
            editingYaw = false;
            holdObject = null;
            oldPosition = null;
        }

        // Start animation. Read more info in MapCameraAnimation class.
        startCameraAnimation();
    }

    /**
     * Example with mapWidth 1000, mapHeight 800 and padding 50: any point with x at or above 950
     * or y at or above 750 is rejected. Above y 50 everything else passes; below it only x from
     * 100 to 850 passes, so (60, 20) fails and (500, 20) passes.
     */
    private boolean isTouchInteractionAllowed(int x, int y)
    {
        // Estimate if user's clicked point is near bottom or right edge. Don't allow user interaction on these areas.
        // also allow interaction only in the bandes :
        // _____________ -> can interact with items
        // X X  X X  X X -> can't interact with items
        // X X  X X  X X -> can't interact with items
        return (!(x >= mapWidth - mapInteractionPadding || y >= mapHeight - mapInteractionPadding)) && ((x >= 2 * mapInteractionPadding &&
                                                                                                         x <= mapWidth - 3 * mapInteractionPadding) ||
                                                                                                        y >= mapInteractionPadding);
    }

    /**
     * A hit object is always reported, while an empty-space click is reported only when editing is
     * unlocked and no drag is in progress. Taps in the excluded edge strips are ignored entirely.
     */
    private void onMapClicked(LatLng latLng, Point clickedPoint, boolean longClick)
    {
        if (isTouchInteractionAllowed(clickedPoint.x, clickedPoint.y))
        {
            final ClickedObject clickedObject = clickedObjectFinder.find(scene.convertXToSceneSpace(clickedPoint.x), scene.convertYToSceneSpace(clickedPoint.y));
            if (clickedObject != null)
            {
                // The long-click flag is passed twice, so long presses force the selection and
                // plain taps do not.
                onObjectClicked(clickedObject.getObject3D(), clickedObject.getClickedPoint(), longClick, longClick);
            }
            else
            {
                if (onMapInteractionListener != null && holdObject == null &&
                    ((editionState & FlightPlanConstants.EDITION_ENABLED_UNLOCK) == FlightPlanConstants.EDITION_ENABLED_UNLOCK))
                {
                    onMapInteractionListener.onEmptySpaceClicked(latLng, clickedPoint.x, clickedPoint.y, longClick);
                }
            }
        }
    }

    /**
     * A new animation is built on each release and runs until the next motion event stops and
     * drops it.
     */
    private void startCameraAnimation()
    {
        mapCameraAnimation = new MapCameraAnimation(mMap, glOverlayView, scene);
        mapCameraAnimation.start();
    }

    private void stopCameraAnimation()
    {
        if (mapCameraAnimation != null)
        {
            mapCameraAnimation.stop();
            mapCameraAnimation = null;
        }
    }

    /**
     * Safe to call before the view exists; the request is then ignored.
     */
    public void requestDraw()
    {
        if (glOverlayView != null)
        {
            glOverlayView.requestRender();
        }
    }

    /**
     * Change the map's type. Current map types are normal (2D map), satellite and hybrid.
     */
    public int changeTypeOfMap()
    {
        // Cycle through normal, satellite and hybrid.
        switch (lastMapType)
        {
            // Cycles normal, satellite, hybrid, then back to normal.
            case GoogleMap.MAP_TYPE_NORMAL:
                lastMapType = GoogleMap.MAP_TYPE_SATELLITE;
                break;

            case GoogleMap.MAP_TYPE_SATELLITE:
                lastMapType = GoogleMap.MAP_TYPE_HYBRID;
                break;

            // Any other current type, such as terrain, restarts the cycle at normal.
            default:
                lastMapType = GoogleMap.MAP_TYPE_NORMAL;
                break;
        }

        // The map must be ready; the new type is also returned so the caller can update its own
        // display.
        mMap.setMapType(lastMapType);

        return lastMapType;
    }

    public int getMapType()
    {
        return lastMapType;
    }

    /**
     * Only normal, satellite and hybrid are accepted; any other value is ignored without error and
     * leaves the current type.
     */
    public void setMapType(int mapType)
    {
        if ((mapType == GoogleMap.MAP_TYPE_NORMAL) || (mapType == GoogleMap.MAP_TYPE_SATELLITE) || (mapType == GoogleMap.MAP_TYPE_HYBRID))
        {
            lastMapType = mapType;
            mMap.setMapType(lastMapType);
        }
    }

    /**
     * Uses the last known location only; with none available the camera does not move.
     */
    @UiThread
    public void centerMapOnDeviceLocation()
    {
        phoneLocation = getPhoneLocation();

        if (phoneLocation != null)
        {
            centerMapOn(new LatLng(phoneLocation.getLatitude(), phoneLocation.getLongitude()));
        }
    }

    @UiThread
    public void centerMapOn(@NonNull LatLng center)
    {
        if (mMap != null)
        {
            // Moves only the target, keeping the current zoom, tilt and bearing; does nothing
            // before the map is ready.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(center));
        }
    }

    public void addNewRes(FlightPlanOverlayScene.FlightPlanBitmapResType resType, @DrawableRes int drawableRes)
    {
        scene.addNewDrawableRes(resType, drawableRes);
    }

    public void addDistanceBetween(int wayPointIndex1, int wayPointIndex2)
    {
        scene.addDistanceBetween(wayPointIndex1, wayPointIndex2);
    }

    public void addSpeedBetween(int wayPointIndex1, int wayPointIndex2, int speed)
    {
        scene.addSpeedBetween(wayPointIndex1, wayPointIndex2, speed);
    }

    /**
     * The scene itself is the editor, so edits made through it act on the same objects drawn in
     * the overlay.
     */
    @NonNull
    public IFlightPlanEditor getFlightPlanGraphEditor()
    {
        return scene;
    }

    public void selectWayPoint(int wayPointIndex, boolean isSelected, boolean updateTexture)
    {
        scene.selectWayPoint(wayPointIndex, isSelected, updateTexture);
    }

    public void selectPoi(int poiIndex, boolean isSelected)
    {
        scene.selectPoi(poiIndex, isSelected);
    }

    public void removeInformationObjects()
    {
        scene.removeInformationObjects();
    }

    @Override
    public int getNbWayPoints()
    {
        return scene.getNbWayPoints();
    }

    @Override
    public GLWayPoint getWayPoint(int index)
    {
        return scene.getWayPoint(index);
    }

    @Override
    public GLWayPoint getNextWayPoint(int index)
    {
        return scene.getNextWayPoint(index);
    }

    @Override
    public GLWayPoint getPrevWayPoint(int index)
    {
        return scene.getPrevWayPoint(index);
    }

    @Override
    public List<GLWayPoint> getWayPoints()
    {
        return scene.getWayPoints();
    }

    @Override
    public int getNbLines()
    {
        return scene.getNbLines();
    }

    @Override
    public GLWayPointsLine getLine(int index)
    {
        return scene.getLine(index);
    }

    @Override
    public List<GLPoi> getPois()
    {
        return scene.getPois();
    }

    @Override
    public List<GLWayPointsLine> getWayPointsLines()
    {
        return scene.getWayPointsLines();
    }

    public void updateLineIntermediatePointsColor(@NonNull GLWayPointsLine wayPointsLine, @Nullable float[] intermediatePointsColor,
                                                  @Nullable float[] intermediateArrowsColor)
    {
        scene.updateLineIntermediatePointsColor(wayPointsLine, intermediatePointsColor, intermediateArrowsColor);
    }

    public void updateLineIntermediatePointsColor(int startWpIndex, @Nullable float[] intermediatePointsColor, @Nullable float[] intermediateArrowsColor)
    {
        scene.updateLineIntermediatePointsColor(startWpIndex, intermediatePointsColor, intermediateArrowsColor);
    }

    @Override
    public List<GLInformationObject> getInformationObjects()
    {
        return scene.getInformationObjects();
    }

    public void setWayPointSize(float wayPointSize)
    {
        scene.setWayPointSize(wayPointSize);
    }

    /**
     * The drone methods tolerate a scene that does not exist yet and then return null or do
     * nothing.
     */
    @Override
    public GLDrone getDrone()
    {
        return scene != null ? scene.getDrone() : null;
    }

    public void addDrone(final DroneSpacePosition droneSpacePosition)
    {
        if (scene != null)
        {
            scene.addDrone(droneSpacePosition);
        }
    }

    public void removeDrone()
    {
        if (scene != null)
        {
            scene.removeDrone();
        }
    }

    public void restoreBitmaps(int selectedWpIndex, int selectedPoiIndex)
    {
        if (scene != null)
        {
            scene.restoreBitmaps(selectedWpIndex, selectedPoiIndex);
        }
    }

    private Location getPhoneLocation()
    {
        return locationManager.getLastKnownLocation();
    }

    public View getRootView()
    {
        return rootView;
    }

    /**
     * The value is remembered even before the view exists; the overlay is updated only when it
     * differs.
     */
    public void setOpenGLSurfaceVisibility(int visibility)
    {
        if (visibility != openglSurfaceVisibility)
        {
            openglSurfaceVisibility = visibility;

            if (glOverlayView != null)
            {
                glOverlayView.setVisibility(visibility);
            }
        }
    }

    /**
     * Passing null restores normal tap and long-press handling.
     */
    public void setOnMapSpecialClickListener(View.OnClickListener onClickListener)
    {
        this.onMapSpecialClickListener = onClickListener;
    }

    /**
     * These listeners receive every selection, move, yaw and empty-space event produced by the
     * touch handlers.
     */
    public void setMapListeners(OnMapTouchInteractionListener onMapInteractionListener, OnMapEventListener onMapEventListener)
    {
        this.onMapInteractionListener = onMapInteractionListener;
        this.onMapEventListener = onMapEventListener;
    }

    public void setOnMapEventListener(OnMapEventListener onMapEventListener)
    {
        this.onMapEventListener = onMapEventListener;
    }

    /**
     * The span is the visible region's north-east corner minus its south-west corner; for example
     * latitudes 48.90 and 48.80 give a span of 0.10. Returns null when the map is not ready.
     */
    public SavedPlanMapInfo getMapInfo()
    {
        final SavedPlanMapInfo info;
        if (mMap != null)
        {
            final CameraPosition cameraPosition = mMap.getCameraPosition();
            final LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            info = new SavedPlanMapInfo((float) cameraPosition.target.latitude, (float) cameraPosition.target.longitude,
                                        (float) (latLngBounds.northeast.latitude - latLngBounds.southwest.latitude),
                                        (float) (latLngBounds.northeast.longitude - latLngBounds.southwest.longitude), cameraPosition.zoom, cameraPosition.tilt,
                                        cameraPosition.bearing, mMap.getMapType());
        }
        else // when map for some reason has not been initialized
        {
            info = null;
        }
        return info;
    }

    public void setMapInfo(@Nullable SavedPlanMapInfo mapInfo)
    {
        if (onCameraChangeListener != null)
        {
            // Arms the camera listener so the next camera change, normally the move below, calls
            // onCameraReady once.
            onCameraChangeListener.setOnFirstEventListener(onMapEventListener);
        }

        if (mMap != null && mapInfo != null)
        {
            Log.d(TAG, "setMapInfo " + mapInfo.getCenterLat() + " " + mapInfo.getCenterLng() + " " + mapInfo.getZoom() + " " +
                       mapInfo.getTilt() + " " + mapInfo.getRotation());

            // A saved type other than normal, satellite or hybrid is ignored and the current type
            // stays.
            setMapType(mapInfo.getMapType());

            // refresh the overlay once the map has loaded
            mMap.setOnMapLoadedCallback(new OnMapLoadedCallback());
            // Moving the camera triggers onCameraChange, which updates the scene; the loaded
            // callback updates it again once tiles finish loading.
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition(new LatLng(mapInfo.getCenterLat(), mapInfo.getCenterLng()), mapInfo.getZoom(), mapInfo.getTilt(),
                                       mapInfo.getRotation())));
        }
    }

    @Override
    public int findWayPointIndex(GLWayPoint wayPoint)
    {
        return scene.findWayPointIndex(wayPoint);
    }

    @Override
    public int findLineIndex(GLWayPointsLine line)
    {
        return scene.findLineIndex(line);
    }

    /**
     * Starts the map and overlay captures together; they may finish in either order, and whichever
     * finishes second triggers composition. Both map and overlay must exist.
     */
    public void startSnapshot(float scale, OnSnapshotReadyListener onSnapshotReadyListener)
    {
        snapshotScale = scale;
        this.onSnapshotReadyListener = onSnapshotReadyListener;

        // Cleared so that a bitmap left by an earlier capture is never merged with a new one.
        mapBitmap = null;
        openglBitmap = null;

        mMap.snapshot(new GoogleMap.SnapshotReadyCallback()
        {
            @Override
            public void onSnapshotReady(Bitmap bitmap)
            {
                mapBitmap = bitmap;
                ARFlightPlanFragment.this.onSnapshotReady();
            }
        });
        glOverlayView.snapshot(new OnSnapshotReadyListener()
        {
            @Override
            public void onSnapshotReady(Bitmap bitmap)
            {
                openglBitmap = bitmap;
                ARFlightPlanFragment.this.onSnapshotReady();
            }
        });
    }

    /**
     * Does nothing until both captures are present, then merges the overlay onto the map image,
     * scales it and hands it on.
     */
    private void onSnapshotReady()
    {
        if (mapBitmap != null && openglBitmap != null)
        {
            Bitmap snapshot = ARBitmapUtils.superposeBitmap(mapBitmap, openglBitmap);
            // For example a 1080 by 1920 capture at scale 0.5 becomes 540 by 960; the cast to int
            // truncates fractions.
            if (snapshotScale != 1)
            {
                snapshot = Bitmap.createScaledBitmap(snapshot, (int) (snapshot.getWidth() * snapshotScale), (int) (snapshot.getHeight() * snapshotScale), true);
            }

            // The bitmap handed over is recycled right after this call returns, through one of the
            // recycle calls below, so the listener must finish with it or copy it first.
            onSnapshotReadyListener.onSnapshotReady(snapshot);

            if (snapshot != mapBitmap)
            {
                snapshot.recycle();
            }

            mapBitmap.recycle();
            mapBitmap = null;

            openglBitmap.recycle();
            openglBitmap = null;
        }
    }

    /**
     * Only stores the flag; it takes effect at the next padding update.
     */
    public void setFlightPlanIsMinified(boolean flightPlanIsMinified)
    {
        this.flightPlanIsMinified = flightPlanIsMinified;
    }

    /**
     * Only the map's own gestures follow later changes; the MapLayout user-action listener is
     * attached or not once, in onMapReady.
     */
    public void setGesturesEnabled(boolean gesturesEnabled)
    {
        this.gesturesEnabled = gesturesEnabled;

        if (mMap != null)
        {
            mMap.getUiSettings().setAllGesturesEnabled(gesturesEnabled);
        }
    }

    /**
     * Replaces the edition flags used by all later touch checks; a gesture already in progress
     * continues with its held object.
     */
    @Override
    public void onChange(Integer editionState)
    {
        this.editionState = editionState;
    }

    public void setObjectUpdateListener(OnObjectUpdateListener objectUpdateListener)
    {
        // The listener is stored and handed to any scene built later in initUI.
        this.objectUpdateListener = objectUpdateListener;
        if (scene != null)
        {
            scene.setOnObjectUpdateListener(objectUpdateListener);
        }
    }

    /**
     * Needs the scene, so it must be called after onCreateView.
     */
    public void setProductCharacteristics(@NonNull ProductCharacteristics productCharacteristics)
    {
        scene.setProductCharacteristics(productCharacteristics);
    }

    /**
     * isAdded guards getResources, which fails on a fragment that is not attached. The new bottom
     * padding is applied immediately unless the plan is minified or the map is not ready.
     */
    public void updateConnectedStateUi()
    {
        if (isAdded())
        {
            mapBottomPadding = (int) getResources().getDimension(R.dimen.flightplan_map_padding_drone_connected);
            updateMapPadding();
        }
    }

    public void updateDisconnectedStateUi()
    {
        if (isAdded())
        {
            mapBottomPadding = (int) getResources().getDimension(R.dimen.flightplan_map_padding);
            updateMapPadding();
        }
    }

    /**
     * Receives taps and long presses from the map, converts them to screen points and routes them
     * through onMapClicked.
     */
    private class OnMapClickListener implements GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener
    {
        @Override
        public void onMapClick(LatLng clickedPoint)
        {
            // The special listener receives every tap with a null view, and ordinary hit-testing
            // is skipped.
            if (onMapSpecialClickListener != null)
            {
                onMapSpecialClickListener.onClick(null);
            }
            else
            {
                onMapClicked(clickedPoint, mMap.getProjection().toScreenLocation(clickedPoint), false);
            }
        }

        @Override
        public void onMapLongClick(LatLng clickedPoint)
        {
            // A long press edits only when no special listener is set, editing is unlocked, no
            // rotation is under way and the finger stayed within wayPointRadius of where it first
            // touched.
            if (onMapSpecialClickListener == null && (editionState & FlightPlanConstants.EDITION_ENABLED_UNLOCK) == FlightPlanConstants.EDITION_ENABLED_UNLOCK && !editingYaw &&
                MathUtils.pointInsideCircle(initialTouchX, initialTouchY, lastTouchX, lastTouchY, wayPointRadius))
            {
                onMapClicked(clickedPoint, mMap.getProjection().toScreenLocation(clickedPoint), true);
            }
        }
    }

    /**
     * Keeps the overlay in step with the camera and fires an optional one-shot listener on the
     * first change after setMapInfo.
     */
    private class OnCameraChangeListener implements GoogleMap.OnCameraChangeListener
    {
        private OnMapEventListener firstEventListener;

        public void setOnFirstEventListener(OnMapEventListener firstEventListener)
        {
            this.firstEventListener = firstEventListener;
        }

        @Override
        public void onCameraChange(final CameraPosition cameraPosition)
        {
            Log.d(TAG, "onCameraChange MapInfo: " + cameraPosition.target.latitude + " " + cameraPosition.target.longitude);
            scene.onMapCameraChanged(mMap.getProjection(), mMap.getCameraPosition());

            // Cleared after one call, so onCameraReady fires once per setMapInfo.
            if (firstEventListener != null)
            {
                firstEventListener.onCameraReady();
                firstEventListener = null;
            }

            if (onMapEventListener != null)
            {
                // Reports tilt and bearing on every camera change.
                onMapEventListener.onMapOrientationChanged(cameraPosition.tilt, cameraPosition.bearing);
            }

            glOverlayView.requestRender();
        }
    }

    /**
     * Refreshes the scene with the final projection once the map has finished loading after
     * setMapInfo.
     */
    private class OnMapLoadedCallback implements GoogleMap.OnMapLoadedCallback
    {
        @Override
        public void onMapLoaded()
        {
            scene.onMapCameraChanged(mMap.getProjection(), mMap.getCameraPosition());
        }
    }
}
