/*
 * Runs the flight plan editing screen. The plan model lives in FlightPlanDataCenter, and every
 * edit is mirrored into the map fragment's graph editor. The layer fragment shows the selection,
 * the altitude and speed bars, and the undo and redo buttons. Map touches arrive as listener
 * callbacks and become model and graphic changes. Each change is pushed as a record onto
 * mRecordList, or onto mPoiEditionRecordList while a POI is being edited; records get this class
 * as their interface, whose onWayPointUpdate and onPoiUpdate re-apply changes without recording
 * them. Local broadcasts and the device controller's notification dictionary drive the GPS state,
 * the drone icon and the playback state, which sets the edition state shared with the fragments
 * through an observable. The plan is drawn only once the map reports onCameraReady, and until then
 * a loading dialog and a timeout run.
 */
package com.renrinix.freeflight3.ARFlightPlan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_ENUM;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_TYPE_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARActivity;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.arplan.ARTimelineCell;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiver;
import com.renrinix.controller.devicecontrollers.NotificationDictionaryReceiverDelegate;
import com.renrinix.controller.recordcontrollers.ARMediaRecordController;
import com.renrinix.freeflight3.ARFlightPlan.dialog.actionpopup.EmptySpaceActionPopup;
import com.renrinix.freeflight3.ARFlightPlan.dialog.actionpopup.EmptySpacePopupActionListenerImpl;
import com.renrinix.freeflight3.ARFlightPlan.dialog.actionpopup.FlightPlanActionPopupWindow;
import com.renrinix.freeflight3.ARFlightPlan.dialog.actionpopup.LineActionPopup;
import com.renrinix.freeflight3.ARFlightPlan.dialog.actionpopup.LinePopupActionListenerImpl;
import com.renrinix.freeflight3.ARFlightPlan.dialog.actionpopup.PoiPopupActionListenerImpl;
import com.renrinix.freeflight3.ARFlightPlan.dialog.actionpopup.PointActionPopup;
import com.renrinix.freeflight3.ARFlightPlan.dialog.actionpopup.WayPointPopupActionListenerImpl;
import com.renrinix.freeflight3.ARFlightPlan.dialog.editbox.AltitudeEditBox;
import com.renrinix.freeflight3.ARFlightPlan.dialog.editbox.FlightPlanEditBox;
import com.renrinix.freeflight3.ARFlightPlan.dialog.editbox.OnPointAltitudeChanged;
import com.renrinix.freeflight3.ARFlightPlan.dialog.editbox.OnSpeedEditListener;
import com.renrinix.freeflight3.ARFlightPlan.dialog.editbox.SpeedEditBox;
import com.renrinix.freeflight3.ARFlightPlan.mavlink.ARMavlinkController;
import com.renrinix.freeflight3.ARFlightPlan.mavlink.ARMavlinkFileListFragment;
import com.renrinix.freeflight3.ARFlightPlan.mavlink.OnMavlinkStateListener;
import com.renrinix.freeflight3.ARFlightPlan.model.FlightPlanDataCenter;
import com.renrinix.freeflight3.ARFlightPlan.model.SavedPlanGeneralInfo;
import com.renrinix.freeflight3.ARFlightPlan.model.SavedPlanParser;
import com.renrinix.freeflight3.ARFlightPlan.redoundo.AddPoiRecord;
import com.renrinix.freeflight3.ARFlightPlan.redoundo.AddWayPointRecord;
import com.renrinix.freeflight3.ARFlightPlan.redoundo.BuckleWayPointRecord;
import com.renrinix.freeflight3.ARFlightPlan.redoundo.GroupRecord;
import com.renrinix.freeflight3.ARFlightPlan.redoundo.IRecordable;
import com.renrinix.freeflight3.ARFlightPlan.redoundo.ModifyPoiRecord;
import com.renrinix.freeflight3.ARFlightPlan.redoundo.ModifyWayPointRecord;
import com.renrinix.freeflight3.ARFlightPlan.redoundo.PoiRecord;
import com.renrinix.freeflight3.ARFlightPlan.redoundo.PoiRecord.PoiRecordType;
import com.renrinix.freeflight3.ARFlightPlan.redoundo.RemovePoiRecord;
import com.renrinix.freeflight3.ARFlightPlan.redoundo.RemoveWayPointRecord;
import com.renrinix.freeflight3.ARFlightPlan.redoundo.UnbuckleWayPointRecord;
import com.renrinix.freeflight3.ARFlightPlan.redoundo.WayPointRecord;
import com.renrinix.freeflight3.ARFlightPlan.redoundo.WayPointRecord.WayPointRecordType;
import com.renrinix.freeflight3.ARFlightPlan.timeline.FPTimelineFragment;
import com.renrinix.freeflight3.arplan.ARTimelineFragment;
import com.renrinix.freeflight3.arplan.ARTimelineViewController;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;
import com.renrinix.freeflight3.flightplan.ARFlightPlanFragment;
import com.renrinix.freeflight3.flightplan.DroneSpacePosition;
import com.renrinix.freeflight3.flightplan.FlightPlanConstants;
import com.renrinix.freeflight3.flightplan.FlightPlanOverlayScene;
import com.renrinix.freeflight3.flightplan.GLDrone;
import com.renrinix.freeflight3.flightplan.GLPoi;
import com.renrinix.freeflight3.flightplan.GLWayPoint;
import com.renrinix.freeflight3.flightplan.GLWayPointsLine;
import com.renrinix.freeflight3.flightplan.OnMapEventListener;
import com.renrinix.freeflight3.flightplan.OnMapTouchInteractionListener;
import com.renrinix.freeflight3.flightplan.OnObjectUpdateListener;
import com.renrinix.freeflight3.flightplan.OnSnapshotReadyListener;
import com.renrinix.freeflight3.flightplan.R;
import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;
import com.renrinix.freeflight3.flightplan.model.SavedPlanMapInfo;
import com.renrinix.freeflight3.graphics.OnDialogButtonClickListener;
import com.renrinix.freeflight3.graphics.SimpleOnDialogButtonClickListener;
import com.renrinix.freeflight3.graphics.SimpleOnDialogCancelListener;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.model.SuspendableObservable;
import com.renrinix.freeflight3.productscharacteristics.ProductCharacteristics;
import com.renrinix.freeflight3.productscharacteristics.ProductCharacteristicsFactory;
import com.renrinix.freeflight3.productscharacteristics.ProductsDefaultCharacteristicsWriter;
import com.renrinix.freeflight3.utils.ARAlertUtils;
import com.renrinix.freeflight3.utils.ARLimitUtils;
import com.renrinix.freeflight3.utils.ARNetworkStatusReceiver;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.GoogleMapUtils;
import com.renrinix.freeflight3.utils.Version;
import com.renrinix.freeflight3.utils.VersionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ARFlightPlanMapController
        extends ARTimelineViewController
        implements NotificationDictionaryReceiverDelegate,
        ARMediaRecordController.ARMediaRecordControllerDelegate,
        OnMapTouchInteractionListener,
        OnMapEventListener,
        OnObjectUpdateListener,
        OnMavlinkStateListener,
        PoiRecord.PoiRecordInterface,
        WayPointRecord.WayPointRecordInterface,
        OnPointAltitudeChanged,
        OnSpeedEditListener {

    private static final String TAG = ARFlightPlanMapController.class.getSimpleName();

    /**
     * Keys under which onSaveInstanceState stores the screen state and onCreateView reads it back
     * after recreation.
     */
    public static final String ARFLIGHTPLANTIMELINE_CONTROLLER_DATAS_KEY = "ARFLIGHTPLANTIMELINE_CONTROLLER_DATAS_KEY";
    public static final String ARFLIGHTPLANTIMELINE_COMMAND_LIST_ID_KEY = "ARFLIGHTPLANTIMELINE_COMMAND_LIST_ID_KEY";
    public static final String ARFLIGHTPLANTIMELINE_ACTION_LIST_ID_KEY = "ARFLIGHTPLANTIMELINE_ACTION_LIST_ID_KEY";
    public static final String ARFLIGHTPLANTIMELINE_TIMELINEFRAGMENT_TAG_KEY = "ARFLIGHTPLANTIMELINE_TIMELINEFRAGMENT_TAG_KEY";
    public static final String ARFLIGHTPLANTIMELINE_FLIGHTPLAN_TAG_KEY = "ARFLIGHTPLANTIMELINE_FLIGHTPLAN_TAG_KEY";
    public static final String ARFLIGHTPLANTIMELINE_MAVLINKFILELIST_TAG_KEY = "ARFLIGHTPLANTIMELINE_MAVLINKFILELIST_TAG_KEY";
    public static final String ARFLIGHTPLANTIMELINE_LAYER_TAG_KEY = "ARFLIGHTPLANTIMELINE_LAYER_TAG_KEY";
    public static final String ARFLIGHTPLANTIMELINE_FRAGMENT_SHOWING_TYPE_KEY = "ARFLIGHTPLANTIMELINE_FRAGMENT_SHOWING_TYPE_KEY";
    private static final String ARFLIGHTPLANTIMELINE_EDITION_STATE_KEY = "ARFLIGHTPLANTIMELINE_EDITION_STATE_KEY";
    private static final String ARFLIGHTPLANTIMELINE_FLIGHTPLAN_READY_KEY = "ARFLIGHTPLANTIMELINE_FLIGHTPLAN_READY_KEY";

    /**
     * SharedPreferences file and key that mark whether the map has loaded once; only the key's
     * presence is checked, never its stored value.
     */
    private static final String FLIGHT_PLAN_MAP_CONTROLLER_PREFERENCES_KEY = "FLIGHT_PLAN_MAP_CONTROLLER_PREFERENCES_KEY";
    private static final String FLIGHT_PLAN_MAP_LOADED_ONCE_KEY = "FLIGHT_PLAN_MAP_LOADED_ONCE_KEY";

    /**
     * Delay after which startLoadingTimer shows the map-not-loaded dialog if onCameraReady has not
     * yet set flightPlanReady: 15 * 1000 = 15000 ms.
     */
    private static final int LOADING_TIMEOUT_MS = 15 * 1000;
    /**
     * Map tilt threshold. Below it the layer buttons show and a short tap on empty space appends a
     * waypoint; at or above it the buttons hide and every tap on empty space opens the popup
     * instead.
     */
    private static final float MIN_TILT = 5.0f;

    /**
     * Point kinds passed to the altitude methods; changePointHeight and changePointHeightEnded
     * treat any value other than POINT_WAY as a POI.
     */
    public static final int POINT_WAY = 0, POINT_POI = 1;

    @IntDef({POINT_WAY, POINT_POI})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PointType {
    }

    /**
     * Child fragments. onViewCreated looks them up again by tag, so the tag setters, or the
     * restored tags, must be set before the view is created.
     */
    private FPTimelineFragment timelineFragment;
    private ARFlightPlanFragment flightPlanFragment;
    private ARFlightPlanLayerFragment layerFragment;
    private ARMavlinkFileListFragment mavlinkFileListFragment;

    private String timelineFragmentTag, layerFragmentTag, flightplanFragmentTag, mavlinkFileListFragmentTag;

    /**
     * Last tilt reported by onMapOrientationChanged; onEmptySpaceClicked compares it with
     * MIN_TILT.
     */
    private float tilt = 0;
    /**
     * True only while the GPS component state exists and reports OK; the drone icon is added and
     * moved only while it is set.
     */
    private boolean gpsFixed = false;
    /**
     * Set by onCameraReady once the plan is drawn. It gates drone drawing, the loading timeout and
     * the network-loss handling, and it is kept across recreation through the saved bundle.
     */
    private boolean flightPlanReady = false;

    /**
     * Which of the three mutually exclusive panels is visible; it is saved as an ordinal, and
     * onResume uses it to show the same panel again.
     */
    private FlightPlanFragmentShowingType fragmentShowingType = FlightPlanFragmentShowingType.FlightPlanFrag;

    /**
     * List ids handed to the timeline fragment; actionListId is the only list that may show the
     * empty placeholder.
     */
    private int commandListId, actionListId;

    private DeviceController mDeviceController;
    private ProductCharacteristics productCharacteristics;

    /**
     * Selection indexes, where -1 means none. The prev values remember the item to unhighlight
     * when the selection moves to another one.
     */
    private int prevSelectedWpIndex = -1, selectedWpIndex = -1, prevSelectedPoiIndex = -1, selectedPoiIndex = -1;

    /**
     * Index of the selected line, or -1. Selecting a line clears the waypoint highlight, and
     * selecting a waypoint clears the line.
     */
    private int selectedLineIndex = -1;
    private GroupRecord mRecordList; ///< contains all non-intermediate points recordable actions.
    /**
     * Null while no POI is being edited. selectPoi creates it; validatePoi, invalidatePoi or
     * deselecting the POI ends it.
     */
    private GroupRecord mPoiEditionRecordList; ///< contains the current Poi edited actions.
    /**
     * Carries editionState to the map, layer and timeline fragments; setEditionState posts its
     * notifications on the UI thread.
     */
    private final SuspendableObservable<Integer> mEditionEnableObservable = new SuspendableObservable<>();
    /**
     * Last known drone position and yaw, kept after the icon is removed so it can be re-added when
     * the controller restarts or the map becomes ready.
     */
    private DroneSpacePosition droneSpacePosition;
    private FlightPlanDataCenter mDataCenter; ///< contains all necessary info to manage the current flight plan.

    /**
     * Created lazily on the main looper by startLoadingTimer; onPause, onCameraReady and
     * onNetworkStatusChanged remove all of its callbacks.
     */
    private Handler loadingTimeoutHandler;


    private NotificationDictionaryReceiver notificationDictionaryReceiver;
    private BroadcastReceiver deviceControllerDidStart, deviceControllerWillStop;
    private BroadcastReceiver flightPlanBridleEventReceiver, flightPlanErrorEventReceiver;
    private BroadcastReceiver networkStatusReceiver;

    private ARMavlinkController mavlinkController;
    private final FlightPlanComponentsStateContainer componentsStateManager = new FlightPlanComponentsStateContainer();

    /**
     * Last popup shown, kept so that closePopup in onPause can dismiss it.
     */
    private FlightPlanActionPopupWindow actionPopup;
    private ARAlertDialog loadingDialog, errorDialog, mapNotLoadedDialog;
    private ARDISCOVERY_PRODUCT_ENUM flightPlanProduct = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE;
    /**
     * Bit flags combined and tested against FlightPlanConstants masks; it starts unlocked and is
     * restored from the saved bundle.
     */
    private Integer editionState = FlightPlanConstants.EDITION_ENABLED_UNLOCK;
    private String currentTitle;
    /**
     * True when the view was rebuilt from saved state. onCameraReady then keeps the restored
     * editionState instead of recomputing it, and clear() resets the flag when another plan is
     * loaded.
     */
    private boolean isResumedFromBackground = false;

    /**
     * Default handler captured when the class is loaded; onDestroyView installs it again.
     */
    private static final Thread.UncaughtExceptionHandler DEFAULT_UNCAUGHT_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Model, history and playback controller are created once per fragment instance, so they
        // outlive view recreation; every later lifecycle method assumes they exist.
        super.onCreate(savedInstanceState);

        mRecordList = new GroupRecord();
        mDataCenter = new FlightPlanDataCenter();
        mavlinkController = new ARMavlinkController();
        ProductsDefaultCharacteristicsWriter.writeIfNeeded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ARActivity activity = getARActivity();

        // The action bar stays hidden on this screen; returnBack shows it again when leaving.
        if (activity.getActionBar() != null) {
            activity.getActionBar().hide();
        }

        mavlinkController.setMavlinkStateListener(this);

        /*
         * Get stored info if savedInstanceState is not null
         */
        if (savedInstanceState != null) {
            // On recreation the child fragments already exist, so they are found through the saved
            // tags and given back their parent, list data and list ids.
            editionState = savedInstanceState.getInt(ARFLIGHTPLANTIMELINE_EDITION_STATE_KEY);
            flightPlanReady = savedInstanceState.getBoolean(ARFLIGHTPLANTIMELINE_FLIGHTPLAN_READY_KEY, false);

            commandListId = savedInstanceState.getInt(ARFLIGHTPLANTIMELINE_COMMAND_LIST_ID_KEY);
            actionListId = savedInstanceState.getInt(ARFLIGHTPLANTIMELINE_ACTION_LIST_ID_KEY);

            timelineFragmentTag = savedInstanceState.getString(ARFLIGHTPLANTIMELINE_TIMELINEFRAGMENT_TAG_KEY);

            layerFragmentTag = savedInstanceState.getString(ARFLIGHTPLANTIMELINE_LAYER_TAG_KEY);
            layerFragment = (ARFlightPlanLayerFragment) getChildFragmentManager().findFragmentByTag(layerFragmentTag);
            layerFragment.setParent(this);

            flightplanFragmentTag = savedInstanceState.getString(ARFLIGHTPLANTIMELINE_FLIGHTPLAN_TAG_KEY);
            flightPlanFragment = (ARFlightPlanFragment) getChildFragmentManager().findFragmentByTag(flightplanFragmentTag);

            timelineFragment = (FPTimelineFragment) getChildFragmentManager().findFragmentByTag(timelineFragmentTag);
            // Timeline rows come back from the list stored with putParcelableArrayList in
            // onSaveInstanceState.
            timelineFragment.setListviewDatas((ArrayList) savedInstanceState.getSerializable(ARFLIGHTPLANTIMELINE_CONTROLLER_DATAS_KEY));
            timelineFragment.setActionListIndex(actionListId);
            timelineFragment.setCommandListIndex(commandListId);
            timelineFragment.setParent(this);

            mavlinkFileListFragmentTag = savedInstanceState.getString(ARFLIGHTPLANTIMELINE_MAVLINKFILELIST_TAG_KEY);
            mavlinkFileListFragment = (ARMavlinkFileListFragment) getChildFragmentManager().findFragmentByTag(mavlinkFileListFragmentTag);

            // The panel is stored as an ordinal; the bounds check keeps the FlightPlanFrag default
            // for a missing value (-1) or an out-of-range one.
            int index = savedInstanceState.getInt(ARFLIGHTPLANTIMELINE_FRAGMENT_SHOWING_TYPE_KEY, -1);
            if (index >= 0 && index < FlightPlanFragmentShowingType.values().length) {
                fragmentShowingType = FlightPlanFragmentShowingType.values()[index];
            }
        }

        // Marks a restore so that onCameraReady skips setEditionStateOnPlanLoad and keeps the
        // editionState read from the bundle.
        isResumedFromBackground = savedInstanceState != null;
        mDataCenter.refreshPlanWithSavedPlan(null);
        // Receivers are only built here; onResume registers them and onPause removes them.
        initBroadcastReceiver();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Only drone and fixed-wing controllers expose record controllers; any other controller type,
     * or no controller, yields null.
     */
    @Nullable
    private ARMediaRecordController getVideoRecordController() {
        ARMediaRecordController videoRecordController = null;
        if (mDeviceController instanceof ARDrone3DeviceController) {
            ARDrone3DeviceController arDrone3DeviceController = (ARDrone3DeviceController) mDeviceController;
            videoRecordController = arDrone3DeviceController.getVideoRecordController();
        } else if (mDeviceController instanceof FixedWingDeviceController) {
            FixedWingDeviceController fixedWingDeviceController = (FixedWingDeviceController) mDeviceController;
            videoRecordController = fixedWingDeviceController.getVideoRecordController();
        }
        return videoRecordController;
    }

    /**
     * Same dispatch as getVideoRecordController, for the photo record controller.
     */
    @Nullable
    private ARMediaRecordController getPhotoRecordController() {
        ARMediaRecordController photoRecordController = null;
        if (mDeviceController instanceof ARDrone3DeviceController) {
            ARDrone3DeviceController arDrone3DeviceController = (ARDrone3DeviceController) mDeviceController;
            photoRecordController = arDrone3DeviceController.getPhotoRecordController();
        } else if (mDeviceController instanceof FixedWingDeviceController) {
            FixedWingDeviceController fixedWingDeviceController = (FixedWingDeviceController) mDeviceController;
            photoRecordController = fixedWingDeviceController.getPhotoRecordController();
        }
        return photoRecordController;
    }

    /**
     * Called from onResume after initDeviceController; removeMediaDelegate undoes it in onPause,
     * so both act on the same current controller.
     */
    private void registerMediaDelegate() {
        if (mDeviceController != null) {
            ARMediaRecordController videoRecordController = getVideoRecordController();
            if (videoRecordController != null) {
                videoRecordController.addDelegate(this);
            }
            ARMediaRecordController photoRecordController = getPhotoRecordController();
            if (photoRecordController != null) {
                photoRecordController.addDelegate(this);
            }
        }
    }

    private void removeMediaDelegate() {
        if (mDeviceController != null) {
            ARMediaRecordController videoRecordController = getVideoRecordController();
            if (videoRecordController != null) {
                videoRecordController.removeFromDelegates(this);
            }
            ARMediaRecordController photoRecordController = getPhotoRecordController();
            if (photoRecordController != null) {
                photoRecordController.removeFromDelegates(this);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Locks this screen to landscape.
        getARActivity().setARRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // References are refreshed from the child fragment manager by tag, which is why the tags
        // must be known before this call.
        layerFragment = (ARFlightPlanLayerFragment) getChildFragmentManager().findFragmentByTag(layerFragmentTag);
        flightPlanFragment = (ARFlightPlanFragment) getChildFragmentManager().findFragmentByTag(flightplanFragmentTag);
        flightPlanFragment.setMapListeners(this, this);
        flightPlanFragment.setObjectUpdateListener(this);
        timelineFragment = (FPTimelineFragment) getChildFragmentManager().findFragmentByTag(timelineFragmentTag);
        // Timeline and file list start hidden; onResume later shows the panel that matches
        // fragmentShowingType.
        hideFragmentWithTag(timelineFragmentTag);

        hideFragmentWithTag(mavlinkFileListFragmentTag);

        mEditionEnableObservable.registerObserver(flightPlanFragment);
        mEditionEnableObservable.registerObserver(layerFragment);
        mEditionEnableObservable.registerObserver(timelineFragment);

        // Pushes the current state at once so the fragments start in line with it, before any
        // change notification arrives.
        mEditionEnableObservable.notifyChange(editionState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores everything onCreateView needs to rebuild the screen, including the panel ordinal
        // and the edition flags, then auto-saves the plan.
        outState.putParcelableArrayList(ARFLIGHTPLANTIMELINE_CONTROLLER_DATAS_KEY, timelineFragment.getListviewDatas());
        outState.putInt(ARFLIGHTPLANTIMELINE_COMMAND_LIST_ID_KEY, commandListId);
        outState.putInt(ARFLIGHTPLANTIMELINE_ACTION_LIST_ID_KEY, actionListId);
        outState.putString(ARFLIGHTPLANTIMELINE_TIMELINEFRAGMENT_TAG_KEY, timelineFragmentTag);
        outState.putString(ARFLIGHTPLANTIMELINE_FLIGHTPLAN_TAG_KEY, this.flightplanFragmentTag);
        outState.putString(ARFLIGHTPLANTIMELINE_LAYER_TAG_KEY, this.layerFragmentTag);
        outState.putString(ARFLIGHTPLANTIMELINE_MAVLINKFILELIST_TAG_KEY, this.mavlinkFileListFragmentTag);
        outState.putInt(ARFLIGHTPLANTIMELINE_FRAGMENT_SHOWING_TYPE_KEY, fragmentShowingType.ordinal());
        outState.putInt(ARFLIGHTPLANTIMELINE_EDITION_STATE_KEY, editionState);
        outState.putBoolean(ARFLIGHTPLANTIMELINE_FLIGHTPLAN_READY_KEY, flightPlanReady);

        // Auto save the current plan
        requestSaveCurrentState(null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Auto save plan on view destroy
        requestSaveCurrentState(null);

        // Drops the fragment observers, then releases the model and the playback controller; a new
        // view must register the observers again in onViewCreated.
        mEditionEnableObservable.clearObservers();
        mDataCenter.dispose();

        mavlinkController.dispose();
        // Restores the default handler captured when the class was loaded.
        Thread.setDefaultUncaughtExceptionHandler(DEFAULT_UNCAUGHT_HANDLER);
    }

    private void initBroadcastReceiver() {
        // Forwards notification dictionary changes to onNotificationDictionaryChanged through the
        // delegate interface.
        notificationDictionaryReceiver = new NotificationDictionaryReceiver(this);

        flightPlanErrorEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onFlightPlanStartingErrorEvent();
            }
        };

        flightPlanBridleEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onFlightPlanStartingBridleEvent();
            }
        };

        // When the device controller starts, the connection UI is refreshed. The drone icon is
        // re-added only if a position is known, GPS is fixed and the map is ready.
        deviceControllerDidStart = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final MainARActivity act = (MainARActivity) getActivity();
                if (ARProductUtils.isConnectedToProducts(act, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE)) {
                }
                updateConnectedStateUi();

                if (droneSpacePosition != null && gpsFixed && flightPlanReady) {
                    droneSpacePosition.setDrawableRes(getDroneResId());
                    flightPlanFragment.addDrone(droneSpacePosition);
                    flightPlanFragment.requestDraw();
                }
            }
        };

        // Clearing mDeviceController makes later handlers that check for null skip their drone
        // work until the next connect or resume.
        deviceControllerWillStop = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateDisconnectedStateUi(false);

                mDeviceController = null;
            }
        };

        // The network receiver exists only until the map has loaded once;
        // registerBroadcastReceiver and unregisterBroadcastReceiver skip it when it is null.
        if (isFirstTimeLoadingMap()) {
            networkStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onNetworkStatusChanged(intent);
                }
            };
        }
    }

    @Override
    public void onDeviceControllerConnected() {
        super.onDeviceControllerConnected();

        final MainARActivity act = (MainARActivity) getActivity();
        if (act != null) {
            mDeviceController = act.getDeviceController();

            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onDeviceControllerConnected: " + ARProductUtils.getCurrentConnectedProduct(act));
                    updateConnectionStateUi(false);
                }
            });
        }
    }

    @UiThread
    private void updateConnectedStateUi() {
        layerFragment.updateConnectedStateUi();
        flightPlanFragment.updateConnectedStateUi();
    }

    /**
     * Besides the UI, a disconnect resets the playback controller and removes the drone icon from
     * the map.
     */
    @UiThread
    private void updateDisconnectedStateUi(boolean fromUiChange) {
        layerFragment.updateDisconnectedStateUi(fromUiChange);
        flightPlanFragment.updateDisconnectedStateUi();
        mavlinkController.resetController();
        flightPlanFragment.removeDrone();
        flightPlanFragment.requestDraw();
    }

    /**
     * Acts only when the internet is lost before the map is ready. It cancels the timer, closes
     * the loading dialog and shows the not-loaded dialog unless that dialog is already visible.
     */
    private void onNetworkStatusChanged(@NonNull Intent intent) {
        boolean isInternetReachable = intent.getBooleanExtra("IsInternetReachableIntentKey", false);
        Log.d(TAG, "onNetworkStatusChanged " + isInternetReachable);
        if (!isInternetReachable && !flightPlanReady) {
            if (loadingTimeoutHandler != null) {
                loadingTimeoutHandler.removeCallbacksAndMessages(null);
            }

            closeDialogIfShowing(loadingDialog);
            if (mapNotLoadedDialog == null || !mapNotLoadedDialog.isShowing()) {
                displayMapNotLoadedDialog();
            }

        }
    }

    /**
     * Picks the drone icon for the connected product; the first icon is the fallback when the
     * activity is not a MainARActivity or the product has no match.
     */
    private int getDroneResId() {
        Activity activity = getActivity();
        int droneResId = R.drawable.sidebar_icn_product_0901;

        if (activity instanceof MainARActivity) {
            switch (ARProductUtils.getCurrentConnectedProduct((MainARActivity) activity)) {
                case ARDISCOVERY_PRODUCT_ARDRONE:
                    droneResId = R.drawable.sidebar_icn_product_0901;
                    break;
                case ARDISCOVERY_PRODUCT_BEBOP_2:
                    droneResId = R.drawable.common_icn_product_090c_oriented;
                    break;
                case ARDISCOVERY_PRODUCT_EVINRUDE:
                    droneResId = R.drawable.sidebar_icn_product_090e;
                    break;
                default:
                    // Nothing to do
                    break;
            }
        }

        return droneResId;
    }

    /**
     * Registers each receiver on the local broadcast manager under its action name;
     * unregisterBroadcastReceiver removes the same set when onPause runs.
     */
    private void registerBroadcastReceiver() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        IntentFilter startFilter = new IntentFilter("DeviceControllerDidStartNotification");
        localBroadcastManager.registerReceiver(deviceControllerDidStart, startFilter);

        IntentFilter stopFilter = new IntentFilter("DeviceControllerWillStopNotification");
        localBroadcastManager.registerReceiver(deviceControllerWillStop, stopFilter);

        IntentFilter drone3EventFilter = new IntentFilter("DeviceControllerNotificationDictionaryChanged");
        localBroadcastManager.registerReceiver(notificationDictionaryReceiver, drone3EventFilter);

        IntentFilter errorFilter = new IntentFilter("DeviceControllerFlightPlanEventStartingErrorEventNotification");
        localBroadcastManager.registerReceiver(flightPlanErrorEventReceiver, errorFilter);

        IntentFilter bridleFilter = new IntentFilter("DeviceControllerFlightPlanEventSpeedBridleEventNotification");
        localBroadcastManager.registerReceiver(flightPlanBridleEventReceiver, bridleFilter);

        if (networkStatusReceiver != null) {
            IntentFilter networkStatusReceiverFilter = new IntentFilter("com.renrinix.freeflight3.ARNetworkstatus.notificationStatuschangedKey");
            localBroadcastManager.registerReceiver(networkStatusReceiver, networkStatusReceiverFilter);
        }
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getARActivity().getApplicationContext());
        localBroadcastManager.unregisterReceiver(deviceControllerDidStart);
        localBroadcastManager.unregisterReceiver(deviceControllerWillStop);
        localBroadcastManager.unregisterReceiver(notificationDictionaryReceiver);
        localBroadcastManager.unregisterReceiver(flightPlanErrorEventReceiver);
        localBroadcastManager.unregisterReceiver(flightPlanBridleEventReceiver);
        if (networkStatusReceiver != null) {
            localBroadcastManager.unregisterReceiver(networkStatusReceiver);
        }
    }

    /**
     * Called from onResume so that the controller reference is current after a pause.
     */
    private void initDeviceController(@NonNull MainARActivity activity) {
        mDeviceController = activity.getDeviceController();
    }

    @Override
    public boolean askForDragPreview(ARTimelineFragment fragmentCaller, int listId, ARTimelineAction dragAction) {
        return true;
    }

    @Override
    public boolean askForDragDrop(ARTimelineFragment fragmentCaller, int listId, ARTimelineAction dragAction, ARTimelineAction cellAction) {
        return true;
    }

    @Override
    public boolean askForDragExit(ARTimelineFragment fragmentCaller, int listId, ARTimelineAction dragAction, ARTimelineAction cellAction) {
        return true;
    }

    /**
     * The placeholder is shown only for the list returned by getPlaceholderListId, and only while
     * that list is empty.
     */
    @Override
    public boolean askForShowPlaceholder(ARTimelineFragment fragmentCaller, int listId, int adapterSize) {
        return ((getPlaceholderListId(fragmentCaller) == listId) && (adapterSize == 0));
    }

    @Override
    public void onListItemClick(ARTimelineFragment fragmentCaller, int listId, int position, ARTimelineCell cell) {
        // Only cells of this controller's timeline fragment open their settings; the tags are
        // compared ignoring case.
        if (fragmentCaller.getMfcTag().equalsIgnoreCase(timelineFragmentTag)) {
            fragmentCaller.displayActionSettings(listId, position);
        }
    }

    @Override
    public void onItemDrop(ARTimelineFragment fragmentCaller, int listId, int position) {

    }

    @Override
    public void onItemRemoved(ARTimelineFragment fragmentCaller, int listId, int which) {

    }

    @Override
    public int getPlaceholderListId(ARTimelineFragment fragmentCaller) {
        // Returns -1 for any fragment other than the timeline, so askForShowPlaceholder never
        // matches for it.
        int retVal = -1;

        if (fragmentCaller.getMfcTag().equalsIgnoreCase(timelineFragmentTag))
            retVal = actionListId;

        return retVal;
    }

    public void setCommandListId(int a_commandListId) {
        this.commandListId = a_commandListId;
    }

    public void setActionListId(int a_actionListId) {
        this.actionListId = a_actionListId;
    }

    /**
     * Setters that wire in the child fragments; the map, layer and timeline setters also register
     * the fragment as an edition observer.
     */
    public void setTimelineFragment(FPTimelineFragment a_timelineFragment) {
        this.timelineFragment = a_timelineFragment;
        mEditionEnableObservable.registerObserver(a_timelineFragment);
    }

    public void setTimelineFragmentTag(String tag) {
        this.timelineFragmentTag = tag;
    }

    public void setFlightplanFragmentTag(String tag) {
        this.flightplanFragmentTag = tag;
    }

    public void setLayerFragmentTag(String tag) {
        this.layerFragmentTag = tag;
    }

    public void setMavlinkFileListFragmentTag(String tag) {
        this.mavlinkFileListFragmentTag = tag;
    }

    public void setFlightplanFragment(ARFlightPlanFragment a_flightplanFragment) {
        this.flightPlanFragment = a_flightplanFragment;
        mEditionEnableObservable.registerObserver(flightPlanFragment);
    }

    public void setLayerFragment(ARFlightPlanLayerFragment a_layerFragment) {
        this.layerFragment = a_layerFragment;
        mEditionEnableObservable.registerObserver(layerFragment);
    }

    public void setMavlinkFileListFragment(ARMavlinkFileListFragment mavlinkFileListFragment) {
        this.mavlinkFileListFragment = mavlinkFileListFragment;
    }

    public FlightPlanDataCenter getDataCenter() {
        return mDataCenter;
    }

    /**
     * Change the altitude of a point.
     *
     * @param pointType  POINT_WAY for waypoint, POINT_POI for poi
     * @param pointIndex the index of this point (in the point structure)
     * @param altitude   The new altitude
     */
    public void changePointHeight(@PointType int pointType, int pointIndex, final float altitude) {
        // Clamps to the product's altitude range before dispatching; any type other than POINT_WAY
        // takes the POI path.
        float limitedAltitude = limitAltitudeToFlyableInterval(altitude);
        if (pointType == POINT_WAY) {
            changeWayPointHeight(pointIndex, limitedAltitude);
        } else {
            changePoiHeight(pointIndex, limitedAltitude);
        }
    }

    /**
     * Change the altitude of a waypoint.
     *
     * @param wpIndex  the index of this waypoint (in the waypoint structure)
     * @param altitude The new altitude
     */
    public void changeWayPointHeight(int wpIndex, final float altitude) {
        // An unknown index is ignored. Model and graph are updated, the waypoint's and its
        // neighbours' positions are recomputed, and the plan is then marked changed.
        if (mDataCenter.getWayPoint(wpIndex) != null) {
            mDataCenter.updateWayPointAltitude(wpIndex, altitude);
            flightPlanFragment.getFlightPlanGraphEditor().updateWayPointAltitude(wpIndex, altitude);
            flightPlanFragment.computeWayPointAndSurroundingObjectsPositions(wpIndex);
            flightPlanFragment.requestDraw();

            mDataCenter.onPlanChanged();
        }
    }

    /**
     * Change the altitude of a Poi.
     *
     * @param poiIndex the index of this Poi in the FlightplanStructure
     * @param altitude The new altitude
     */
    public void changePoiHeight(final int poiIndex, final float altitude) {
        // Same sequence as changeWayPointHeight, except that only the POI's own position is
        // recomputed.
        if (mDataCenter.getPoi(poiIndex) != null) {

            mDataCenter.updatePoiAltitude(poiIndex, altitude);
            flightPlanFragment.getFlightPlanGraphEditor().updatePoiAltitude(poiIndex, altitude);

            flightPlanFragment.computePoiPosition(poiIndex);
            flightPlanFragment.requestDraw();

            mDataCenter.onPlanChanged();
        }
    }

    /**
     * Change the speed of waypoint.
     *
     * @param wpIndex the index of this waypoint (in the waypoint structure)
     * @param speed   The new speed
     */
    public void changeWayPointSpeed(int wpIndex, final int speed) {
        if (mDataCenter.getWayPoint(wpIndex) != null) {
            mDataCenter.updateWayPointSpeed(wpIndex, speed);
            // The graph speed label is refreshed only for the selected waypoint; the model and the
            // plan-changed notice are updated in every case.
            if (selectedWpIndex == wpIndex) {
                flightPlanFragment.getFlightPlanGraphEditor().updateWayPointSpeed(wpIndex, speed);
                flightPlanFragment.requestDraw();
            }

            mDataCenter.onPlanChanged();
        }
    }

    @UiThread
    public void showTimeline() {

        // The timeline replaces the map and layer panels; the GL surface is made invisible and the
        // video hidden as well.
        closeDialogIfShowing(loadingDialog);

        hideFragmentWithTag(this.flightplanFragmentTag);
        hideFragmentWithTag(this.layerFragmentTag);
        hideFragmentWithTag(this.mavlinkFileListFragmentTag);
        showFragmentWithTag(this.timelineFragmentTag);

        flightPlanFragment.setOpenGLSurfaceVisibility(View.INVISIBLE);
        layerFragment.hideVideo();

        fragmentShowingType = FlightPlanFragmentShowingType.TimeLineFrag;
    }

    @UiThread
    public void showFlightPlan() {
        // Restores the map and layer panels, makes the GL surface visible again and refreshes the
        // connection UI as a UI-driven change.
        showFragmentWithTag(this.flightplanFragmentTag);
        showFragmentWithTag(this.layerFragmentTag);
        hideFragmentWithTag(this.timelineFragmentTag);
        hideFragmentWithTag(this.mavlinkFileListFragmentTag);

        flightPlanFragment.setOpenGLSurfaceVisibility(View.VISIBLE);
        fragmentShowingType = FlightPlanFragmentShowingType.FlightPlanFrag;

        updateConnectionStateUi(true);
    }

    @UiThread
    public void showSavedMavlinkFile() {
        closeDialogIfShowing(loadingDialog);

        hideFragmentWithTag(this.flightplanFragmentTag);
        hideFragmentWithTag(this.layerFragmentTag);
        hideFragmentWithTag(this.timelineFragmentTag);
        showFragmentWithTag(this.mavlinkFileListFragmentTag);

        flightPlanFragment.setOpenGLSurfaceVisibility(View.INVISIBLE);
        layerFragment.hideVideo();

        fragmentShowingType = FlightPlanFragmentShowingType.MavlinkFileListFrag;
    }

    @Override
    public boolean onBackPressed() {
        Log.d(TAG, "onBackPressed -----");
        if (!flightPlanFragment.isHidden())
            returnBack();
        else if (!timelineFragment.isHidden())
            timelineFragment.onBackPressed();
        else if (!mavlinkFileListFragment.isHidden())
            mavlinkFileListFragment.onBackPressed();
        return true;
    }

    /**
     * Shows the action bar hidden in onCreateView before handing control back to the activity's
     * welcome view.
     */
    private void returnBack() {
        final Activity activity = getActivity();
        if (activity instanceof MainARActivity) {

            if (activity.getActionBar() != null) {
                activity.getActionBar().show();
            }

            ((MainARActivity) activity).displayDefaultWelcome();
        }
    }

    /**
     * Records go to the main history; the two-argument form lets POI edits go into the POI session
     * group instead.
     */
    public void addNewRecord(@NonNull final IRecordable aRecord) {
        addNewRecord(mRecordList, aRecord);
    }

    public void addNewRecord(@NonNull final GroupRecord groupRecord, @NonNull final IRecordable aRecord) {
        // Any new action enables undo and disables redo in the layer UI.
        groupRecord.addRecord(aRecord);

        if (!layerFragment.isUndoButtonEnabled())
            layerFragment.setUndoButtonEnabled(true);

        if (layerFragment.isRedoButtonEnabled())
            layerFragment.setRedoButtonEnabled(false);
    }

    /**
     * While a POI session has steps to redo, those take priority; otherwise the main history is
     * used. The button states come from the chosen group: redoOneStep's result sets redo, and
     * canUndo sets undo.
     */
    public void redo() {
        final GroupRecord groupToRedo;

        if (mPoiEditionRecordList != null && mPoiEditionRecordList.canRedo()) {
            groupToRedo = mPoiEditionRecordList;
        } else {
            groupToRedo = mRecordList;
        }

        layerFragment.setRedoButtonEnabled(groupToRedo.redoOneStep());
        layerFragment.setUndoButtonEnabled(groupToRedo.canUndo());
    }

    /**
     * Mirror of redo: the POI session group is undone first while it still has steps.
     */
    public void undo() {
        final GroupRecord groupToUndo;

        if (mPoiEditionRecordList != null && mPoiEditionRecordList.canUndo()) {
            groupToUndo = mPoiEditionRecordList;
        } else {
            groupToUndo = mRecordList;
        }

        layerFragment.setUndoButtonEnabled(groupToUndo.undoOneStep());
        layerFragment.setRedoButtonEnabled(groupToUndo.canRedo());
    }

    /**
     * Ends a POI session by pushing the whole session group as a single record into mRecordList,
     * so one undo reverts all of its edits.
     */
    public void validatePoi() {
        releaseSelectedPoi();
        addNewRecord(mPoiEditionRecordList);
        mPoiEditionRecordList = null;
        flightPlanFragment.requestDraw();
    }

    /**
     * Cancels a POI session: every edit in the group is undone, and the group is dropped without
     * entering the history.
     */
    public void invalidatePoi() {
        releaseSelectedPoi();
        mPoiEditionRecordList.undo();
        mPoiEditionRecordList = null;
        flightPlanFragment.requestDraw();
    }

    @Override
    public void onPoiUpdate(@NonNull FlightPlanPoi poi, @NonNull PoiRecordType modifyEnum) {
        final int poiIndex = poi.getIndex();
        Log.d(TAG, "onPoiUpdate " + modifyEnum + " " + poiIndex);
        switch (modifyEnum) {
            case POI_ADD:
                addPoi(poi, false, false);
                break;
            case POI_REMOVE:
                removePoi(poiIndex, false);
                break;
            case POI_ALTITUDE:
                changePoiHeight(poiIndex, poi.getAltitude());
                // we need to edit the progress bar
                if (poiIndex == selectedPoiIndex) {
                    layerFragment.setAltitudeProgressBarValue(POINT_POI, poiIndex, (int) poi.getAltitude());
                }
                break;
            case POI_LATLON:
                final LatLng poiLatLng = poi.getLatLng();
                mDataCenter.onPoiMoved(poiIndex, poiLatLng);
                flightPlanFragment.getFlightPlanGraphEditor().onPoiMoved(poiIndex, poiLatLng);
                flightPlanFragment.computeWayPointAndSurroundingObjectsPositions(poiIndex);
                break;
        }

        flightPlanFragment.computeObjectsPosition();
        flightPlanFragment.requestDraw();
    }

    @Override
    public void onWayPointUpdate(@NonNull FlightPlanWayPoint wayPoint, @NonNull WayPointRecordType modifyEnum) {
        final int wpIndex = wayPoint.getIndex();
        Log.d(TAG, "onWayPointUpdate " + modifyEnum + " " + wpIndex);
        switch (modifyEnum) {
            case WAYPOINT_ADD:
                addWayPoint(wayPoint, false, false, false);
                break;
            case WAYPOINT_REMOVE:
                removeWayPoint(wpIndex, false);
                break;
            case WAYPOINT_BUCKLE:
                // buckle(false) and unbuckle(false) add or drop the closing waypoint without
                // adding a history entry.
                buckle(false);
                break;
            case WAYPOINT_UNBUCKLE:
                unbuckle(false);
                break;
            case WAYPOINT_ALTITUDE:
                changeWayPointHeight(wpIndex, wayPoint.getAltitude());
                // we need to edit the progress bar
                if (selectedWpIndex == wpIndex) {
                    layerFragment.setAltitudeProgressBarValue(POINT_WAY, wpIndex, (int) wayPoint.getAltitude());
                }
                break;
            case WAYPOINT_LATLON:
                mDataCenter.onWayPointMoved(wpIndex, wayPoint.getLatLng());
                flightPlanFragment.getFlightPlanGraphEditor().onWayPointMoved(wpIndex, wayPoint.getLatLng());
                flightPlanFragment.computeWayPointAndSurroundingObjectsPositions(wpIndex);
                break;
            case WAYPOINT_SPEED:
                changeWayPointSpeed(wpIndex, wayPoint.getSpeed());
                // we need to edit the progress bar
                if (selectedWpIndex == wpIndex) {
                    layerFragment.setSpeedProgressBarValue(wpIndex, wayPoint.getSpeed());
                }
                break;
            case WAYPOINT_YAW:
                mDataCenter.updateYaw(wpIndex, wayPoint.getYaw());
                mDataCenter.onYawEditStop(wayPoint);
                flightPlanFragment.getFlightPlanGraphEditor().updateYaw(wpIndex, wayPoint.getYaw());
                break;
            case WAYPOINT_POI:
                // A record holding no POI detaches the waypoint, and -1 is passed as the POI index
                // in that case.
                final FlightPlanPoi poi = wayPoint.getPoi();
                if (poi != null) {
                    mDataCenter.addWayPointToPoi(wpIndex, poi.getIndex());
                    flightPlanFragment.getFlightPlanGraphEditor().addWayPointToPoi(wpIndex, poi.getIndex());
                } else {
                    mDataCenter.removeWayPointFromPoi(wpIndex, -1);
                    flightPlanFragment.getFlightPlanGraphEditor().removeWayPointFromPoi(wpIndex, -1);
                }
                break;
            case WAYPOINT_CONTINUE_MODE:
                // Refresh the line colors for the restored continue mode
                flightPlanFragment.updateLineIntermediatePointsColor(wpIndex, null, null);
                break;
        }

        flightPlanFragment.computeObjectsPosition();
        flightPlanFragment.requestDraw();
    }


    /**
     * Flips only the unlock bit; every other bit of editionState keeps its value.
     */
    public void lockOrUnlockEdition() {
        // Toggle bit 2 of the edition state
        setEditionState((editionState & FlightPlanConstants.EDITION_UNLOCK) != 0 ? (editionState & ~FlightPlanConstants.EDITION_UNLOCK) : editionState | FlightPlanConstants.EDITION_UNLOCK);
    }

    public void setEditionState(int newEditionState) {
        // An unchanged value does nothing. A change is stored at once, but observers are notified
        // on the UI thread, and only while the fragment is attached.
        if (newEditionState != editionState) {
            editionState = newEditionState;

            Activity activity = this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEditionEnableObservable.notifyChange(editionState);
                    }
                });
            }

        }
    }

    /**
     * An empty plan starts with EDITION_ENABLED_UNLOCK and a plan with waypoints starts with
     * EDITION_ENABLED; the current playback state is then applied and may override either.
     */
    private void setEditionStateOnPlanLoad() {
        if (mDataCenter.getNbWayPoints() == 0) {
            setEditionState(FlightPlanConstants.EDITION_ENABLED_UNLOCK);
        } else {
            setEditionState(FlightPlanConstants.EDITION_ENABLED);
        }

        onMavlinkStateChanged(mavlinkController.getMavlinkState());
    }

    public boolean isEditionAllowed() {
        // Edition requires both bits 1 and 2
        return (editionState & FlightPlanConstants.EDITION_ENABLED_UNLOCK) == FlightPlanConstants.EDITION_ENABLED_UNLOCK;
    }

    public int getEditionState() {
        return editionState;
    }

    @UiThread
    public int changeTypeOfMap() {
        return flightPlanFragment.changeTypeOfMap();
    }

    @UiThread
    public void centerMapOnDeviceLocation() {
        flightPlanFragment.centerMapOnDeviceLocation();
    }

    public void selectLine(@Nullable GLWayPointsLine line) {
        selectLine(line, false);
    }

    /**
     * Ignored while a POI is selected. A new line, or a forced selection, clears the waypoint
     * highlight, enables only the speed bar and shows the speed of the waypoint at the line's end.
     * Selecting the already selected line without force falls through to releaseSelectedLine, so a
     * second tap deselects it.
     */
    public void selectLine(@Nullable GLWayPointsLine line, boolean forceSelection) {
        if (selectedPoiIndex >= 0) {
            return;
        }

        boolean newLineSelected = false;

        flightPlanFragment.removeInformationObjects();
        if(line != null) {
            final int lineIndex = flightPlanFragment.findLineIndex(line);

            if (selectedLineIndex != lineIndex || forceSelection) {
                selectedLineIndex = lineIndex;
                selectWayPoint(-1);

                layerFragment.setAltitudeProgressBarEnabled(false);
                layerFragment.setSpeedProgressBarEnabled(true);

                final GLWayPoint selectedLineGlWayPoint = flightPlanFragment.getNextWayPoint(lineIndex);
                // selectedWpIndex now points at the line's end waypoint, which holds the line
                // speed; onLineSpeedChanged and changeSpeedEnded edit that waypoint.
                selectedWpIndex = selectedLineGlWayPoint.getWayPoint().getIndex();

                final int speed = mDataCenter.getWayPoint(selectedWpIndex).getSpeed();
                flightPlanFragment.addSpeedBetween(lineIndex, selectedWpIndex, speed);

                layerFragment.setSpeedProgressBarValue(selectedWpIndex, speed);

                newLineSelected = true;
            }
        }

        // Also runs when line is null, which is how callers clear the line selection.
        if (!newLineSelected || line == null) {
            releaseSelectedLine();
        }
    }

    private void releaseSelectedLine() {
        if (selectedLineIndex != -1) {
            layerFragment.setSpeedProgressBarEnabled(false);
            selectedLineIndex = -1;
        }
    }

    /**
     * Needs at least two waypoints. It adds a distance label toward the previous and the next
     * waypoint where they exist, so the first and last waypoints get one label each.
     */
    private void showDistancesAround(int wpIndex) {
        if (mDataCenter.getNbWayPoints() <= 1) {
            return;
        }

        final GLWayPoint nextGlWayPoint = flightPlanFragment.getNextWayPoint(wpIndex);
        final GLWayPoint prevGlWayPoint = flightPlanFragment.getPrevWayPoint(wpIndex);

        if (prevGlWayPoint != null) {
            flightPlanFragment.addDistanceBetween(prevGlWayPoint.getWayPoint().getIndex(), wpIndex);
        }
        if (nextGlWayPoint != null) {
            flightPlanFragment.addDistanceBetween(wpIndex, nextGlWayPoint.getWayPoint().getIndex());
        }
    }

    /**
     * The short form forces the selection, so a valid index always reselects and -1 releases.
     */
    public void selectWayPoint(int wpIndex) {
        selectWayPoint(wpIndex, true, true);
    }

    public void selectWayPoint(final int wpIndex, final boolean forceSelect, final boolean updateWayPointTexture) {
        // Selection goes ahead for a valid index that is new, or when a line or POI is selected,
        // or when forced; a negative index releases the current selection.
        if (wpIndex >= 0 && (wpIndex != selectedWpIndex || selectedLineIndex >= 0 || forceSelect || selectedPoiIndex >= 0)) {
            // Waypoint select with a POI already selected.
            if (selectedPoiIndex >= 0) {
                // With a POI selected, tapping a waypoint toggles its link to that POI instead of
                // selecting it, and the change goes into the POI session group. The record is
                // built before the change; its last argument is the POI the waypoint will point
                // to, or null when unlinking.
                selectLine(null);
                prevSelectedWpIndex = -1;
                selectedWpIndex = -1;
                final FlightPlanWayPoint wp = mDataCenter.getWayPoint(wpIndex);
                FlightPlanPoi wpPoi = wp.getPoi();
                if (wpPoi != null && wpPoi.getIndex() == selectedPoiIndex) {
                    addNewRecord(mPoiEditionRecordList,
                            new ModifyWayPointRecord(wp, this,
                                    WayPointRecordType.WAYPOINT_POI, null));

                    mDataCenter.removeWayPointFromPoi(wpIndex, selectedPoiIndex);
                    flightPlanFragment.getFlightPlanGraphEditor().removeWayPointFromPoi(wpIndex, selectedPoiIndex);
                    // In a buckled plan waypoint 0 and the closing last waypoint share the POI
                    // link, so the closing waypoint follows the change.
                    if (mDataCenter.isBuckled() && wpIndex == 0) {
                        removeBucklingWayPointFromPoi(selectedPoiIndex);
                    }
                } else {
                    addNewRecord(mPoiEditionRecordList,
                            new ModifyWayPointRecord(wp, this,
                                    WayPointRecordType.WAYPOINT_POI, mDataCenter.getPoi(selectedPoiIndex)));

                    mDataCenter.addWayPointToPoi(wpIndex, selectedPoiIndex);
                    flightPlanFragment.getFlightPlanGraphEditor().addWayPointToPoi(wpIndex, selectedPoiIndex);
                    if (mDataCenter.isBuckled() && wpIndex == 0) {
                        addBucklingWayPointToPoi(selectedPoiIndex);
                    }
                }
            } else {
                // Normal selection: the previous waypoint is unhighlighted and the new one
                // highlighted, the line deselected, distances shown, and the altitude bar set to
                // the rounded altitude.
                prevSelectedWpIndex = selectedWpIndex;

                selectedWpIndex = wpIndex;
                if (prevSelectedWpIndex >= 0) {
                    flightPlanFragment.selectWayPoint(prevSelectedWpIndex, false, true);
                }
                flightPlanFragment.selectWayPoint(selectedWpIndex, true, updateWayPointTexture);

                selectLine(null);
                showDistancesAround(selectedWpIndex);
                layerFragment.setSpeedProgressBarEnabled(false);
                layerFragment.setAltitudeProgressBarEnabled(true);
                layerFragment.setAltitudeProgressBarValue(POINT_WAY, wpIndex,
                        Math.round(mDataCenter.getWayPoint(wpIndex).getAltitude()));
            }
        } else {
            releaseSelectedWayPoint();
        }
        flightPlanFragment.requestDraw();
    }

    /**
     * Unhighlights both the previous and the current waypoint and resets both to -1, then removes
     * the labels and disables both bars.
     */
    private void releaseSelectedWayPoint() {
        if (prevSelectedWpIndex >= 0) {
            flightPlanFragment.selectWayPoint(prevSelectedWpIndex, false, true);
            prevSelectedWpIndex = -1;
        }
        if (selectedWpIndex >= 0) {
            flightPlanFragment.selectWayPoint(selectedWpIndex, false, true);
            selectedWpIndex = -1;
        }

        flightPlanFragment.removeInformationObjects();
        layerFragment.setSpeedProgressBarEnabled(false);
        layerFragment.setAltitudeProgressBarEnabled(false);
    }

    /**
     * Always releases the waypoint selection first. A valid POI that is new or forced opens or
     * continues a session group; otherwise, including index -1 or a removed POI, the open group is
     * committed to the main history and the POI is released.
     */
    public void selectPoi(int poiIndex, boolean forceSelect) {
        Log.d(TAG, "SelectPoi: " + poiIndex + " " + selectedPoiIndex + " " + forceSelect);
        releaseSelectedWayPoint();

        FlightPlanPoi poi = mDataCenter.getPoi(poiIndex);
        if (poi != null && (poiIndex != selectedPoiIndex || forceSelect)) {
            // Moving straight from one POI to another keeps the same group, so the edits to both
            // commit together as one record.
            if (mPoiEditionRecordList == null) {
                mPoiEditionRecordList = new GroupRecord();
            }

            prevSelectedPoiIndex = selectedPoiIndex;
            selectedPoiIndex = poiIndex;
            if (prevSelectedPoiIndex >= 0) {
                flightPlanFragment.selectPoi(prevSelectedPoiIndex, false);
            }
            flightPlanFragment.selectPoi(selectedPoiIndex, true);

            layerFragment.poiEditionStarted(poi);
        } else {
            if (mPoiEditionRecordList != null) {
                addNewRecord(mPoiEditionRecordList);
                mPoiEditionRecordList = null;
            }
            releaseSelectedPoi();
        }
        flightPlanFragment.requestDraw();
    }

    /**
     * Ends the layer's POI edition UI and unhighlights both the previous and the current POI.
     */
    private void releaseSelectedPoi() {
        layerFragment.poiEditionEnded();

        if (prevSelectedPoiIndex >= 0) {
            flightPlanFragment.selectPoi(prevSelectedPoiIndex, false);
            prevSelectedPoiIndex = -1;
        }
        if (selectedPoiIndex >= 0) {
            flightPlanFragment.selectPoi(selectedPoiIndex, false);
            selectedPoiIndex = -1;
        }
    }

    /**
     * The closing waypoint of a buckled plan is the last one, at count - 1; with 5 waypoints it is
     * index 4.
     */
    private void addBucklingWayPointToPoi(int poiIndex) {
        final int wayPointIndex = mDataCenter.getNbWayPoints() - 1;
        mDataCenter.addWayPointToPoi(wayPointIndex, poiIndex);
        flightPlanFragment.getFlightPlanGraphEditor().addWayPointToPoi(wayPointIndex, poiIndex);
    }

    private void removeBucklingWayPointFromPoi(int poiIndex) {
        final int wayPointIndex = mDataCenter.getNbWayPoints() - 1;
        mDataCenter.removeWayPointFromPoi(wayPointIndex, poiIndex);
        flightPlanFragment.getFlightPlanGraphEditor().removeWayPointFromPoi(wayPointIndex, poiIndex);
    }

    /**
     * The snapshot is taken asynchronously; SnapshotSaver writes it to filePath once it is ready.
     */
    public void getCaptureOfMapView(final String filePath, final float widthRatio) {
        flightPlanFragment.startSnapshot(widthRatio, new SnapshotSaver(filePath));
    }

    /**
     * Scales both axes by saved_plan_row_number using integer division: a 1200x800 snapshot with 3
     * rows gives 400x266. Any old file is deleted, the PNG written and both bitmaps recycled, then
     * the file list adapter is refreshed on the UI thread.
     */
    private void saveSnapShot(final Bitmap snap, final String path) {
        int numRow = getResources().getInteger(R.integer.saved_plan_row_number);
        Bitmap bitmap = Bitmap.createScaledBitmap(snap, snap.getWidth() / numRow, snap.getHeight() / numRow, false);
        snap.recycle();

        File file = new File(path);
        if (file.exists())
            file.delete();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // write the compressed bitmap at the destination specified by outStream.
            // (100 = maximum quality)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        bitmap.recycle();

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mavlinkFileListFragment.getAdapter().forceUpdateBitmap();
                }
            });
        }
    }

    @UiThread
    public void onFlightPlanStartingBridleEvent() {
        Log.d(TAG, "==> bridage de la vitesse a faible altitude");
        // Shows the error only if no error dialog is visible, so repeated events do not stack
        // dialogs.
        if (errorDialog == null || !errorDialog.isShowing()) {
            displayFlightPlanError(getString(R.string.UT000019), getString(R.string.FL007000));
        }
    }

    @UiThread
    public void onFlightPlanStartingErrorEvent() {
        Log.d(TAG, "onFlightPlanStartingErrorEvent");

        // Without a controller there is no dictionary to read the component states from.
        if (mDeviceController == null) {
            return;
        }

        final ARBundle notificationDictionary = mDeviceController.getNotificationDictionary();

        // Component states are refreshed from the full dictionary and turned into a message; an
        // empty message means nothing blocks the start, so no dialog appears.
        componentsStateManager.updateComponentsState(notificationDictionary);
        String message = componentsStateManager.createErrorMessage(getActivity());

        if (!TextUtils.isEmpty(message)) {
            // Re-enables play so the user can retry, and replaces any visible error dialog with
            // the new one.
            layerFragment.setPlayButtonEnabled(true);

            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            displayFlightPlanError(getString(R.string.FL006003), message);
        }
    }

    @UiThread
    private void displayFlightPlanError(String title, String message) {
        // The listener is handed the dialog only once it exists, because the dialog is created
        // with the listener already attached.
        OnDialogButtonClickListener okListener = new SimpleOnDialogButtonClickListener();
        errorDialog = layerFragment.displayAlertDialog(title, message, null, okListener, false, true, new SimpleOnDialogCancelListener());
        okListener.setDialog(errorDialog);
    }


    @Override
    public void onNotificationDictionaryChanged(Bundle dictionary) {
        // Check for flight plan state change
        if (mDeviceController == null) {
            return;
        }

        final ARBundle notificationDictionary = mDeviceController.getNotificationDictionary();

        if (dictionary == null || dictionary.containsKey("DeviceControllerFlightPlanStateComponentStateListChangedNotification")) {
            componentsStateManager.updateComponentsState(notificationDictionary);
            updateGpsFixedState();
        }

        // Position and attitude changes both refresh the drone from both bundles, and only while
        // GPS is fixed.
        if (gpsFixed && (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerPilotingStatePositionChangedNotification"))) {
            final Bundle positionDict = notificationDictionary.getBundle("ARDrone3DeviceControllerPilotingStatePositionChangedNotification");
            final Bundle attitudeDict = notificationDictionary.getBundle("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotification");
            updateDronePositionFromGps(positionDict, attitudeDict);
        }

        if (gpsFixed && (dictionary == null || dictionary.containsKey("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotification"))) {
            final Bundle positionDict = notificationDictionary.getBundle("ARDrone3DeviceControllerPilotingStatePositionChangedNotification");
            final Bundle attitudeDict = notificationDictionary.getBundle("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotification");
            updateDronePositionFromGps(positionDict, attitudeDict);
        }

        if (dictionary == null || dictionary.containsKey("DeviceControllerMavlinkStateMavlinkFilePlayingStateChangedNotification")) {
            final Bundle notificationBundle = notificationDictionary.getBundle("DeviceControllerMavlinkStateMavlinkFilePlayingStateChangedNotification");
            checkMavlinkFilePlayingState(notificationBundle);
        }

        // The alert check looks at the changed keys, or at the full dictionary when called with
        // null.
        if (dictionary != null) {
            checkAndDisplayAlert(dictionary);
        } else {
            checkAndDisplayAlert(notificationDictionary);
        }
    }

    @Nullable
    private ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_ENUM getMavlinkFilePlayingState(Bundle notificationBundle) {
        if (notificationBundle != null && notificationBundle.containsKey("DeviceControllerMavlinkStateMavlinkFilePlayingStateChangedNotificationStateKey")) {
            int type = notificationBundle.getInt("DeviceControllerMavlinkStateMavlinkFilePlayingStateChangedNotificationTypeKey");

            // Only handle notifications for the flight plan mavlink type
            if (type == ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_TYPE_ENUM.ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_TYPE_FLIGHTPLAN.getValue()) {
                int state = notificationBundle.getInt("DeviceControllerMavlinkStateMavlinkFilePlayingStateChangedNotificationStateKey");

                return ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_ENUM.getFromValue(state);
            }
        }

        return null;
    }

    /**
     * Mirrors the drone's playing, stopped or paused state into the playback controller and the
     * layer's play button; any other state is only logged.
     */
    private void checkMavlinkFilePlayingState(Bundle notificationBundle) {
        final ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_ENUM mavlinkState = getMavlinkFilePlayingState(notificationBundle);

        if (mavlinkState != null) {
            switch (mavlinkState) {
                case ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_PLAYING:
                    Log.d(TAG, "CheckFlightPlanState: ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_PLAYING");
                    mavlinkController.goToMavlinkState(ARMavlinkController.ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_PLAYING);
                    layerFragment.setPlayingState(ARFlightPlanLayerFragment.PLAYING_STATE.PLAYING);
                    break;
                case ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_STOPPED:
                    Log.d(TAG, "CheckFlightPlanState: ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_STOPPED");
                    mavlinkController.goToMavlinkState(ARMavlinkController.ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_STOPPED);
                    layerFragment.setPlayingState(ARFlightPlanLayerFragment.PLAYING_STATE.STOPPED);
                    break;
                case ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_PAUSED:
                    Log.d(TAG, "CheckFlightPlanState: ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_PAUSED");
                    mavlinkController.goToMavlinkState(ARMavlinkController.ARFLIGHTPLAN_PLAY_MAVLINK_STATES.ARFLIGHTPLAN_PLAY_MAVLINK_STATE_PAUSED);
                    layerFragment.setPlayingState(ARFlightPlanLayerFragment.PLAYING_STATE.PAUSED);
                    break;
                default:
                    Log.d(TAG, "CheckFlightPlanState: ARCOMMANDS_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE_UNKNOWN");
                    break;
            }
        } else {
            Log.d(TAG, "CheckFlightPlanState: Notification null or empty");
        }
    }

    @WorkerThread
    private void updateGpsFixedState() {
        final FlightPlanComponentState gpsState = componentsStateManager.getComponentState(ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_ENUM.ARCOMMANDS_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT_GPS);
        gpsFixed = gpsState != null && gpsState.isOk();
        layerFragment.setGpsFixedState(gpsFixed);

        if (!gpsFixed) {
            flightPlanFragment.removeDrone();
        }
    }

    /**
     * A NONE result leaves the alert display as it is; the two overloads differ only in the
     * dictionary type.
     */
    private void checkAndDisplayAlert(Bundle dictionary) {
        if (layerFragment != null) {
            ARAlertUtils.AlertState alertState = ARAlertUtils.hasAlert(dictionary);
            if (alertState != ARAlertUtils.AlertState.NONE) {
                layerFragment.changeAlertDisplay(alertState);
            }
        }
    }

    private void checkAndDisplayAlert(ARBundle dictionary) {
        if (layerFragment != null) {
            ARAlertUtils.AlertState alertState = ARAlertUtils.hasAlert(dictionary);
            if (alertState != ARAlertUtils.AlertState.NONE) {
                layerFragment.changeAlertDisplay(alertState);
            }
        }
    }

    /**
     * Reuses the properties of the drone already on the map and refreshes its icon; otherwise it
     * keeps the stored position or creates a new one.
     */
    private void updateDronePositionFromGps(Bundle positionDict, Bundle attitudeDict) {

        GLDrone drone = flightPlanFragment.getDrone();
        if (drone != null) {
            droneSpacePosition = drone.getProperties();
            droneSpacePosition.setDrawableRes(getDroneResId());
        } else if (droneSpacePosition == null) {
            droneSpacePosition = new DroneSpacePosition(getDroneResId());
        }

        boolean dronePositionChanged = false;
        if (positionDict != null) {
            // Coordinates are cast to float before storage and comparison, so a repeated report
            // compares equal and triggers no recompute.
            float latitude = (float) positionDict.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationLatitudeKey");
            float longitude = (float) positionDict.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationLongitudeKey");
            float altitude = (float) positionDict.getDouble("ARDrone3DeviceControllerPilotingStatePositionChangedNotificationAltitudeKey");

            final LatLng droneLatLng = droneSpacePosition.getLatLng();
            if (droneLatLng == null || droneLatLng.latitude != latitude || droneLatLng.longitude != longitude || droneSpacePosition.getAltitude() != altitude) {
                droneSpacePosition.setLatLng(new LatLng(latitude, longitude));
                droneSpacePosition.setAltitude(altitude);
                flightPlanFragment.safeComputeDronePosition();
                dronePositionChanged = true;
            }
        }

        if (attitudeDict != null) {
            // Yaw arrives in radians and is negated and converted to degrees: 1.5708 gives about
            // -90.0.
            float yaw = (float) -Math.toDegrees(attitudeDict.getFloat("ARDrone3DeviceControllerPilotingStateAttitudeChangedNotificationYawKey"));
            if (yaw != droneSpacePosition.getYaw()) {
                // With a drone on the map the yaw is set through the drone object; otherwise only
                // the stored position changes.
                if (drone != null) {
                    drone.setYaw(yaw);
                } else {
                    droneSpacePosition.setYaw(yaw);
                }
                dronePositionChanged = true;
            }
        }

        // The drone is added or redrawn only after a change and once the map is ready; before that
        // the position is kept for onCameraReady.
        if (dronePositionChanged && flightPlanReady) {
            if (drone == null) {
                flightPlanFragment.addDrone(droneSpacePosition);
            }
            flightPlanFragment.requestDraw();
        }
    }

    /**
     * Loads a saved plan by uuid. Title and product are set first, and the screen is reset only if
     * the data center reports that the plan was loaded.
     */
    public void chargeNewMavLinkFile(SavedPlanGeneralInfo infos) {
        if (infos != null) {
            String uuid = infos.getUuid();
            if (uuid != null) {

                setFlightPlanTitle(infos.getTitle());
                setFlightPlanProduct(infos.getProduct());

                if (mDataCenter.refreshPlanWithSavedPlan(uuid)) {
                    showFlightPlan();
                    // clear() drops the selections and the history of the previous plan before the
                    // new map info is applied.
                    clear();

                    flightPlanFragment.setMapInfo(mDataCenter.getMapInfo());
                    layerFragment.setMapType(mDataCenter.getMapInfo().getMapType());

                    updateLayerButtons();
                    flightPlanFragment.requestDraw();
                }
            }
        }
    }

    /**
     * Resets model, selections, history and playback controller, unlocks editing, and returns to
     * the default product with no title.
     */
    public void createNewFlightPlan() {
        mDataCenter.clear();
        clear();
        setEditionState(FlightPlanConstants.EDITION_ENABLED_UNLOCK);
        flightPlanFragment.requestDraw();

        mavlinkController.resetController();

        setFlightPlanTitle(null);
        setFlightPlanProduct(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
    }

    public void displayProductSelectionDialog() {
        // The chosen product is applied as soon as the dialog reports it.
        final SelectProductDialog dialog = new SelectProductDialog(getActivity(), new SelectProductDialog.OnProductSelectedListener() {
            @Override
            public void onProductSelected(ARDISCOVERY_PRODUCT_ENUM product) {
                setFlightPlanProduct(product);
            }
        });
        dialog.show();
    }

    public void setFlightPlanTitle(final String fpTitle) {
        currentTitle = fpTitle;
        layerFragment.setFlightPlanTitle(fpTitle);
    }

    @UiThread
    public void setFlightPlanProduct(final ARDISCOVERY_PRODUCT_ENUM product) {
        flightPlanProduct = product;
        productCharacteristics = ProductCharacteristicsFactory.create(flightPlanProduct);
        layerFragment.setProductCharacteristics(productCharacteristics, product);
        flightPlanFragment.setProductCharacteristics(productCharacteristics);
        timelineFragment.setProductCharacteristics(productCharacteristics);
    }

    public ProductCharacteristics getProductCharacteristics() {
        return productCharacteristics;
    }

    /**
     * Clears the selection indexes, the history and the graph editor, disables the bars and undo,
     * and marks the state as no longer restored from background.
     */
    private void clear() {
        isResumedFromBackground = false;
        prevSelectedWpIndex = -1;
        selectedWpIndex = -1;

        mRecordList.clear();

        prevSelectedPoiIndex = -1;
        selectedPoiIndex = -1;

        flightPlanFragment.getFlightPlanGraphEditor().clear();
        layerFragment.setAltitudeProgressBarEnabled(false);
        layerFragment.setSpeedProgressBarEnabled(false);
        layerFragment.setUndoButtonEnabled(false);
        updateLayerButtons();
    }

    /**
     * Checks in order for a connected controller, drone support for flight plan playback, and a
     * connected product equal to the plan's product. The first failure shows an alert whose text
     * depends on the product; only when all pass can the continue-mode warning or playback start.
     */
    public void playMavlink(@NonNull final MainARActivity activity) {
        if (mDeviceController == null) {
            String message = flightPlanProduct == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2 ? getString(R.string.FL006009) : getString(R.string.FL006004);
            layerFragment.showSimpleAlertDialog(getString(R.string.FL006003), message, getString(R.string.UT000000).toUpperCase());
            return;
        }

        if (!droneSupportsFlightPlan(mDeviceController)) {
            layerFragment.showSimpleAlertDialog(getString(R.string.FL006003), getString(R.string.FL006002), getString(R.string.UT000000).toUpperCase());
            return;
        }

        String message;
        final ARDISCOVERY_PRODUCT_ENUM connectedProduct = ARProductUtils.getCurrentConnectedProduct(activity);

        if (connectedProduct == flightPlanProduct) {
            if (!showPoiContinueModeSupportWarningDialog()) {
                mavlinkController.requestPlayOrPause(activity);
            }
        } else {
            // The message names the product the plan was made for; ARDRONE and any unlisted
            // product share the default text.
            switch (flightPlanProduct) {
                case ARDISCOVERY_PRODUCT_BEBOP_2:
                    message = getString(R.string.FL006009);
                    break;
                case ARDISCOVERY_PRODUCT_EVINRUDE:
                    message = getString(R.string.FL006010);
                    break;
                case ARDISCOVERY_PRODUCT_ARDRONE:
                default:
                    message = getString(R.string.FL006004);
                    break;
            }
            layerFragment.showSimpleAlertDialog(getString(R.string.FL006003), message, getString(R.string.UT000000).toUpperCase());
        }
    }

    /**
     * Check if the current flight plan does contains a PoI continue mode and if the drone supports the feature.
     *
     * @return true if a dialog is displayed, false otherwise
     */
    private boolean showPoiContinueModeSupportWarningDialog() {
        // No warning when the drone version is unknown, at least 3.2, or the plan uses no POI
        // continue mode. For example, version 3.1 with continue mode shows the dialog, while
        // version 3.2 does not.
        boolean displayDialog = true;
        final Version droneVersion = VersionUtils.getCurrentDroneVersion(mDeviceController);

        if (droneVersion == null || droneVersion.compareTo(new Version(3, 2)) >= 0 || !mDataCenter.isPoiContinueModeUsed()) {
            displayDialog = false;
        } else {
            final OnDialogButtonClickListener cancelListener = new SimpleOnDialogButtonClickListener();
            // The dialog's second button starts playback anyway, then closes the dialog through
            // the cancel listener.
            final View.OnClickListener onButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Activity activity = getActivity();
                    if (activity instanceof MainARActivity) {
                        mavlinkController.requestPlayOrPause((MainARActivity) activity);
                    }
                    cancelListener.onClick(v);
                }
            };

            ARAlertDialog dialog = layerFragment.displayAlertDialog(getString(R.string.FL006003), getString(R.string.FL006011), null, cancelListener, getString(R.string.FL000002), onButtonClickListener, false, true, new SimpleOnDialogCancelListener());
            cancelListener.setDialog(dialog);
        }

        return displayDialog;
    }

    /**
     * A non-empty uuid also saves a half-width map screenshot and stores the uuid. With null, as
     * in the auto-saves on state save and view destroy, only the general and map info are
     * refreshed before saving.
     */
    public void requestSaveCurrentState(@Nullable String uuid) {
        if (!TextUtils.isEmpty(uuid)) {
            getCaptureOfMapView(SavedPlanParser.getSavedPlanScreenshotFilePath(uuid), 0.5f);
            mDataCenter.getGeneralInfo().setUuid(uuid);
        }

        mDataCenter.getGeneralInfo().setProduct(flightPlanProduct);
        mDataCenter.getGeneralInfo().setTitle(currentTitle);
        mDataCenter.getGeneralInfo().setDate(new Date());

        // The previous map info is kept when the fragment has none.
        SavedPlanMapInfo mapInfo = flightPlanFragment.getMapInfo();
        if (mapInfo != null) {
            mDataCenter.setMapInfo(mapInfo);
        }
        mDataCenter.saveCurrentState(uuid);
    }

    /**
     * Play and timeline need at least one waypoint; timeline stays disabled for EVINRUDE whatever
     * the count.
     */
    private void updateLayerButtons() {
        boolean buttonsEnabled = (mDataCenter.getNbWayPoints() > 0);
        layerFragment.setPlayButtonEnabled(buttonsEnabled);
        if (flightPlanProduct == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE) {
            // Force to set timeline button disabled in EVINRUDE Use case
            layerFragment.setTimelineButtonEnabled(false);
        } else {
            layerFragment.setTimelineButtonEnabled(buttonsEnabled);
        }
    }

    // Edit Box

    public void showPoiEditBox(int poiIndex) {
        // The box starts at the POI's current altitude and reports the result through
        // onPointAltitudeChanged.
        FlightPlanEditBox fpEditBox = new AltitudeEditBox(getActivity(), this, POINT_POI, poiIndex, mDataCenter.getPoi(poiIndex).getAltitude());
        fpEditBox.show();
    }

    public void showWayPointEditBox(int wayPointIndex) {
        // Same as showPoiEditBox, for a waypoint.
        FlightPlanEditBox fpEditBox = new AltitudeEditBox(getActivity(), this, POINT_WAY, wayPointIndex, mDataCenter.getWayPoint(wayPointIndex).getAltitude());
        fpEditBox.show();
    }

    /**
     * A line's speed is the speed of the waypoint at its end; the box reports through
     * onLineSpeedChanged, which edits the selected waypoint.
     */
    public void showLineEditBox(@NonNull GLWayPointsLine line) {
        final int lineIndex = flightPlanFragment.findLineIndex(line);
        final GLWayPoint selectedLineGlWayPoint = flightPlanFragment.getNextWayPoint(lineIndex);
        final FlightPlanEditBox fpEditBox = new SpeedEditBox(getActivity(), this, selectedLineGlWayPoint.getWayPoint().getSpeed());
        fpEditBox.show();
    }

    @Override
    public void onLineSpeedChanged(final int newSpeed) {
        Integer speed;
        try {
            speed = ARLimitUtils.getLimitedValue(newSpeed, productCharacteristics.getMinHorizontalSpeed(), productCharacteristics.getMaxHorizontalSpeed());
        } catch (NumberFormatException e) {
            speed = productCharacteristics.getDefaultSpeed();
        }

        final FlightPlanWayPoint selectedWp = mDataCenter.getWayPoint(selectedWpIndex);
        if (selectedWp != null && selectedWp.getSpeed() != speed) {
            addNewRecord(new ModifyWayPointRecord(selectedWp, this,
                    WayPointRecordType.WAYPOINT_SPEED, speed));

            layerFragment.setSpeedProgressBarValue(selectedWp.getIndex(), speed);
            changeWayPointSpeed(selectedWp.getIndex(), speed);
        }
    }

    @Override
    public void onPointAltitudeChanged(@PointType int pointType, int pointIndex, float altitude) {
        try {
            altitude = limitAltitudeToFlyableInterval(altitude);
        } catch (NumberFormatException e) {
            altitude = productCharacteristics.getDefaultAltitude();
        }

        layerFragment.setAltitudeProgressBarValue(pointType, pointIndex, Math.round(altitude));

        if (pointType == POINT_WAY) {
            final FlightPlanWayPoint selectedWp = mDataCenter.getWayPoint(pointIndex);
            if (selectedWp != null && selectedWp.getAltitude() != altitude) {
                addNewRecord(new ModifyWayPointRecord(selectedWp, this,
                        WayPointRecordType.WAYPOINT_ALTITUDE, altitude));
                changeWayPointHeight(pointIndex, altitude);
            }
        } else if (pointType == POINT_POI) {
            final FlightPlanPoi selectedPoi = mDataCenter.getPoi(pointIndex);
            if (selectedPoi != null && selectedPoi.getAltitude() != altitude) {
                addNewRecord(new ModifyPoiRecord(selectedPoi, this,
                        PoiRecordType.POI_ALTITUDE, altitude));
                changePoiHeight(pointIndex, altitude);
            }
        }
    }

    /**
     * Clamps to the product's minimum and maximum altitude.
     */
    public float limitAltitudeToFlyableInterval(final float altitude) {
        return ARLimitUtils.getLimitedValue(altitude, productCharacteristics.getMinAltitude(), productCharacteristics.getMaxAltitude());
    }

    /**
     * Records an old-to-new speed step for the selected waypoint after an edit ends; the value
     * itself is not changed here.
     */
    public void changeSpeedEnded(int oldSpeed, int newSpeed) {
        final FlightPlanWayPoint selectedWp = mDataCenter.getWayPoint(selectedWpIndex);
        if (selectedWp != null) {
            addNewRecord(new ModifyWayPointRecord(selectedWp, ARFlightPlanMapController.this,
                    WayPointRecordType.WAYPOINT_SPEED, oldSpeed, newSpeed));
        }
    }

    /**
     * Same as changeSpeedEnded, for altitude; a pointType other than POINT_WAY means a POI.
     */
    public void changePointHeightEnded(@PointType int pointType, int pointIndex, float oldAltitude, float newAltitude) {
        if (pointType == POINT_WAY) {
            final FlightPlanWayPoint wayPoint = mDataCenter.getWayPoint(pointIndex);
            if (wayPoint != null) {
                addNewRecord(new ModifyWayPointRecord(wayPoint, ARFlightPlanMapController.this,
                        WayPointRecordType.WAYPOINT_ALTITUDE, oldAltitude, newAltitude));
            }
        } else {
            final FlightPlanPoi poi = mDataCenter.getPoi(pointIndex);
            if (poi != null) {
                addNewRecord(new ModifyPoiRecord(poi, ARFlightPlanMapController.this,
                        PoiRecordType.POI_ALTITUDE, oldAltitude, newAltitude));
            }
        }
    }

    /**
     * Uses the default altitude for an empty list or a front insert, and the last altitude when
     * appending; otherwise it interpolates linearly by distance. With previous 10, next 30, 20 to
     * the previous and 60 to the next: 10 + 20 * 20 / 80 = 15.
     */
    private float getAltitudeForInsertAt(List<GLWayPoint> glWayPoints, int index, LatLng newWPLatLng) {
        float altitude;

        if (glWayPoints.isEmpty() || index <= 0) {
            altitude = productCharacteristics.getDefaultAltitude();
        } else {
            int wayPointsSize = glWayPoints.size();
            if (index >= wayPointsSize) {
                // Inserting a new waypoint at the end
                altitude = glWayPoints.get(wayPointsSize - 1).getWayPoint().getAltitude();
            } else {
                GLWayPoint prevGlWayPoint = glWayPoints.get(index - 1);
                FlightPlanWayPoint prevWayPoint = prevGlWayPoint.getWayPoint();
                float prevWayPointAltitude = prevWayPoint.getAltitude();

                GLWayPoint nextGlWayPoint = glWayPoints.get(index);
                FlightPlanWayPoint nextWayPoint = nextGlWayPoint.getWayPoint();
                float nextWayPointAltitude = nextWayPoint.getAltitude();

                // Each distance is measured at a single altitude, so only the horizontal
                // separation weighs in.
                float dist1 = GoogleMapUtils.getDistanceBetween(prevWayPoint.getLatLng(), prevWayPointAltitude, newWPLatLng, prevWayPointAltitude);
                float dist2 = GoogleMapUtils.getDistanceBetween(newWPLatLng, nextWayPointAltitude, nextWayPoint.getLatLng(), nextWayPointAltitude);

                altitude = prevWayPointAltitude + (dist1 * (nextWayPointAltitude - prevWayPointAltitude) / (dist1 + dist2));
            }
        }
        return altitude;
    }

    /**
     * A front insert or an empty list uses the first-waypoint speed, and an inner index copies the
     * speed of the waypoint now at that index. Appending to one waypoint (index 1, size 1) uses
     * the default speed; appending to more copies the last waypoint's speed, so with 3 waypoints
     * index 3 gets waypoint 2's speed.
     */
    private int getSpeedForInsertAt(List<GLWayPoint> glWayPoints, int index) {
        int speed;
        int nbWayPoints = glWayPoints.size();

        if (index == 0 || nbWayPoints == 0) {
            speed = productCharacteristics.getFirstWpSpeed();
        } else if (nbWayPoints <= 0 || index <= 0) {
            speed = productCharacteristics.getDefaultSpeed();
        } else if (index < nbWayPoints) {
            speed = glWayPoints.get(index).getWayPoint().getSpeed();
        } else if (index <= 1) {
            speed = productCharacteristics.getDefaultSpeed();
        } else {
            speed = glWayPoints.get(nbWayPoints - 1).getWayPoint().getSpeed();
        }

        return speed;
    }

    public int getSelectedWayPointIndex() {
        return selectedWpIndex;
    }

    public void insertWayPoint(@NonNull GLWayPointsLine line, LatLng latLng, boolean fromFileLoad, boolean isSelected) {
        final int index = flightPlanFragment.findLineIndex(line) + 1;
        addWayPoint(index, latLng, fromFileLoad, isSelected);
    }

    /**
     * An index of LAST_ITEM appends at the end of the current graphic waypoint list.
     */
    private void addWayPoint(int index, LatLng latLng, boolean fromFileLoad, boolean isSelected) {
        // LAST_ITEM becomes the current graphic count, which means append. Altitude and speed come
        // from the neighbours and yaw starts at 0; the waypoint is then added, recorded and
        // selected as requested.
        final List<GLWayPoint> glWayPoints = flightPlanFragment.getWayPoints();

        if (index == FlightPlanConstants.LAST_ITEM) {
            index = glWayPoints.size();
        }

        float altitude = getAltitudeForInsertAt(glWayPoints, index, latLng);
        int speed = getSpeedForInsertAt(glWayPoints, index);

        final FlightPlanWayPoint newWayPoint = new FlightPlanWayPoint(latLng, altitude, speed, 0.0f);
        newWayPoint.setIndex(index);
        addWayPoint(newWayPoint, fromFileLoad, isSelected, true);
    }

    /**
     * fromFileLoad adds graphics only, because the data center already holds the loaded point; no
     * record or selection happens then.
     */
    private void addWayPoint(final FlightPlanWayPoint aNewWayPoint, final boolean fromFileLoad, final boolean isSelected, boolean addToRecordList) {
        final int index = aNewWayPoint.getIndex();

        flightPlanFragment.getFlightPlanGraphEditor().addWayPoint(aNewWayPoint, isSelected);

        if (!fromFileLoad) {
            mDataCenter.addWayPoint(aNewWayPoint, isSelected);

            if (addToRecordList) {
                addNewRecord(new AddWayPointRecord(aNewWayPoint, this));
            }

            if (isSelected) {
                selectWayPoint(aNewWayPoint.getIndex(), true, false);
            }
        }

        // Waypoints from the inserted one onward get their graphic indexes refreshed.
        if (mDataCenter.getNbWayPoints() > 0) {
            updateWayPointsIndexes(index);
        }

        updateLayerButtons();

        Log.d(TAG, "AddWayPoint: " + aNewWayPoint);
    }

    /**
     * Public removal records the step and redraws the map.
     */
    public void removeWayPoint(final int wayPointIndex) {
        removeWayPoint(wayPointIndex, true);
        flightPlanFragment.requestDraw();
    }

    private void removeWayPoint(final int wayPointIndex, boolean addToRecordList) {
        // The waypoint is read before removal so that the record can restore it.
        final FlightPlanWayPoint removedWp = mDataCenter.getWayPoint(wayPointIndex);

        flightPlanFragment.getFlightPlanGraphEditor().removeWayPoint(wayPointIndex);
        flightPlanFragment.removeInformationObjects();
        mDataCenter.removeWayPoint(wayPointIndex);

        selectWayPoint(-1);

        int nbWayPoints = mDataCenter.getNbWayPoints();

        // A buckled plan left with two waypoints (one plus its closing copy) is unbuckled, and
        // that is recorded too. Removing waypoint 0 of a larger buckled plan copies the new first
        // waypoint's POI link to the closing waypoint, or unlinks it.
        if (mDataCenter.isBuckled() && mDataCenter.getNbWayPoints() == 2) {
            unbuckle(true);
        } else if (wayPointIndex == 0 && mDataCenter.isBuckled()) {
            final FlightPlanWayPoint firstWp = mDataCenter.getWayPoint(0);
            if (firstWp.getPoi() != null) {
                addBucklingWayPointToPoi(firstWp.getPoi().getIndex());
            } else {
                removeBucklingWayPointFromPoi(-1);
            }
        }

        if (addToRecordList) {
            addNewRecord(new RemoveWayPointRecord(removedWp, this));
        }

        // nbWayPoints was read before any unbuckle; indexes from the removed position onward are
        // refreshed.
        if (nbWayPoints > 0) {
            updateWayPointsIndexes(wayPointIndex);
        }

        updateLayerButtons();
    }

    /**
     * Draws a plan already held in the data center. If the first and last waypoints share exact
     * coordinates, the plan counts as buckled: its last waypoint is not drawn as a normal point
     * but is applied again with buckle after the POIs.
     */
    private void addModelToGraphics() {
        final List<FlightPlanWayPoint> wayPoints = mDataCenter.getWayPoints();
        final List<FlightPlanPoi> pois = mDataCenter.getPois();
        Log.d(TAG, "addModelToGraphics: " + wayPoints.size());

        prevSelectedWpIndex = -1;

        int nbWayPoints = wayPoints.size();

        // Check if it is buckled
        if (nbWayPoints >= 2) {
            final LatLng firstPointLatLng = wayPoints.get(0).getLatLng();
            final LatLng lastPointLatLng = wayPoints.get(wayPoints.size() - 1).getLatLng();

            if (firstPointLatLng.latitude == lastPointLatLng.latitude && firstPointLatLng.longitude == lastPointLatLng.longitude) {
                --nbWayPoints;
            }
        }


        int it = 0;
        for (; it < nbWayPoints; ++it) {
            addWayPoint(wayPoints.get(it), true, false, false);
        }

        final int nbPois = pois.size();
        for (it = 0; it < nbPois; ++it) {
            addPoiToGraphics(pois.get(it), false);
        }

        if (nbWayPoints < wayPoints.size()) {
            final FlightPlanWayPoint bucklingWp = wayPoints.get(nbWayPoints);
            mDataCenter.buckle(bucklingWp);
            flightPlanFragment.getFlightPlanGraphEditor().buckle(bucklingWp);
            flightPlanFragment.requestDraw();
        }

        // Ends with nothing selected; selectPoi(-1) also commits any open POI session.
        selectLine(null);
        selectWayPoint(-1);
        selectPoi(-1, false);
    }

    @Override
    public void onUpdateNeeded() {
        flightPlanFragment.restoreBitmaps(selectedWpIndex, selectedPoiIndex);
    }

    @Override
    public void onMapReady() {
        Log.d(TAG, "onMapReady");
        layerFragment.setMapType(mDataCenter.getMapInfo().getMapType());

        setFlightPlanTitle(mDataCenter.getGeneralInfo().getTitle());
        setFlightPlanProduct(mDataCenter.getGeneralInfo().getProduct());

        flightPlanFragment.setMapInfo(mDataCenter.getMapInfo());
    }

    @Override
    public void onCameraReady() {
        Log.d(TAG, "onCameraReady");
        flightPlanFragment.addNewRes(FlightPlanOverlayScene.FlightPlanBitmapResType.WAYPOINT_ACTIVED, R.drawable.flightplan_icn_waypoint_activated);
        flightPlanFragment.addNewRes(FlightPlanOverlayScene.FlightPlanBitmapResType.WAYPOINT_NORMAL, R.drawable.flightplan_icn_waypoint);
        flightPlanFragment.addNewRes(FlightPlanOverlayScene.FlightPlanBitmapResType.INTERMEDIATE_POINT, R.drawable.flightplan_icn_user);
        flightPlanFragment.addNewRes(FlightPlanOverlayScene.FlightPlanBitmapResType.ARROW, R.drawable.flightplan_icn_arrow);
        flightPlanFragment.addNewRes(FlightPlanOverlayScene.FlightPlanBitmapResType.TEXT, R.drawable.flightplan_icn_text);
        flightPlanFragment.addNewRes(FlightPlanOverlayScene.FlightPlanBitmapResType.POI_ACTIVED, R.drawable.flightplan_icn_poi_highlighted);
        flightPlanFragment.addNewRes(FlightPlanOverlayScene.FlightPlanBitmapResType.POI_NORMAL, R.drawable.flightplan_icn_poi);

        closeDialogIfShowing(mapNotLoadedDialog);

        if (isFirstTimeLoadingMap()) {
            setMapLoadedOnce();

            displayProductSelectionDialog();
        }

        // The plan is drawn, then the drone too if a fixed position is known.
        addModelToGraphics();

        if (droneSpacePosition != null && gpsFixed) {
            droneSpacePosition.setDrawableRes(getDroneResId());
            flightPlanFragment.addDrone(droneSpacePosition);
        }
        flightPlanFragment.requestDraw();

        // The edition state is recomputed only for a fresh load, not after a restore.
        if (!isResumedFromBackground) {
            setEditionStateOnPlanLoad();
        }

        updateLayerButtons();
        // From here the map is ready: drone updates draw, and the timer and the loading dialog are
        // dropped.
        flightPlanReady = true;
        if (loadingTimeoutHandler != null) {
            loadingTimeoutHandler.removeCallbacksAndMessages(null);
        }
        closeDialogIfShowing(loadingDialog);
    }

    @Override
    public void onMapOrientationChanged(float tilt, float orientation) {
        this.tilt = tilt;

        if (this.tilt < MIN_TILT) {
            layerFragment.showButtons();
        } else {
            layerFragment.hideButtons();
        }
    }

    @Override
    public void onWayPointSelected(GLWayPoint glWayPoint, int touchEventX, int touchEventY, boolean fromLongPress, boolean forceSelect) {
        selectWayPoint(glWayPoint.getWayPoint().getIndex(), forceSelect || fromLongPress, true);
        flightPlanFragment.requestDraw();

        if (fromLongPress) {
            showWayPointActionPopup(glWayPoint, touchEventX, touchEventY);
        }
    }

    @Override
    public void onPoiSelected(GLPoi poi, int touchEventX, int touchEventY, boolean fromLongPress, boolean forceSelect) {
        if (!isEditionAllowed()) {
            return;
        }

        selectPoi(poi.getPoi().getIndex(), forceSelect || fromLongPress);

        if (fromLongPress) {
            showPoiActionPopup(poi, touchEventX, touchEventY);
        }
    }

    @Override
    public void onLineSelected(GLWayPointsLine line, LatLng latLng, int touchEventX, int touchEventY, boolean fromLongPress) {
        selectLine(line, fromLongPress);
        flightPlanFragment.requestDraw();

        if (fromLongPress) {
            showLineActionPopup(line, latLng, touchEventX, touchEventY);
        }
    }

    @Override
    public void onEmptySpaceClicked(LatLng latLng, int touchEventX, int touchEventY, boolean fromLongPress) {
        if (!fromLongPress && !mDataCenter.isBuckled() && tilt < MIN_TILT) {
            addWayPoint(FlightPlanConstants.LAST_ITEM, latLng, false, true);
            flightPlanFragment.requestDraw();
        } else {
            showEmptySpaceActionPopup(latLng, touchEventX, touchEventY);
        }
    }

    @Override
    public void onWayPointMoved(GLWayPoint glWayPoint, @NonNull LatLng newLatLng) {
        int index = glWayPoint.getWayPoint().getIndex();

        mDataCenter.onWayPointMoved(index, newLatLng);
        flightPlanFragment.getFlightPlanGraphEditor().onWayPointMoved(index, newLatLng);
        flightPlanFragment.requestDraw();
    }

    @Override
    public void onWayPointMoveStopped(GLWayPoint glWayPoint, @NonNull LatLng oldLatLng) {
        final FlightPlanWayPoint wp = glWayPoint.getWayPoint();

        addNewRecord(new ModifyWayPointRecord(wp, this, WayPointRecordType.WAYPOINT_LATLON, oldLatLng, wp.getLatLng()));
    }

    @Override
    public void onPoiMoved(GLPoi glPoi, @NonNull LatLng newLatLng) {
        final int index = glPoi.getPoi().getIndex();
        mDataCenter.onPoiMoved(index, newLatLng);
        mDataCenter.onPlanChanged();

        flightPlanFragment.getFlightPlanGraphEditor().onPoiMoved(index, newLatLng);
        flightPlanFragment.requestDraw();
    }

    @Override
    public void onPoiMoveStopped(GLPoi glPoi, @NonNull LatLng oldLatLng) {
        final FlightPlanPoi poi = glPoi.getPoi();
        addNewRecord(new ModifyPoiRecord(poi, this, PoiRecordType.POI_LATLON, oldLatLng, poi.getLatLng()));
    }

    @Override
    public void onYawEditionStarted(GLWayPoint glWayPoint) {
        selectWayPoint(glWayPoint.getWayPoint().getIndex(), true, true);
        flightPlanFragment.requestDraw();
    }

    @Override
    public void onYawChanged(GLWayPoint glWayPoint, float newYaw) {
        final int wayPointIndex = glWayPoint.getWayPoint().getIndex();

        mDataCenter.updateYaw(wayPointIndex, newYaw);
        flightPlanFragment.getFlightPlanGraphEditor().updateYaw(wayPointIndex, newYaw);
    }

    @Override
    public void onYawEditionStopped(GLWayPoint glWayPoint, float oldYaw) {
        final FlightPlanWayPoint wp = glWayPoint.getWayPoint();

        mDataCenter.onYawEditStop(wp);
        addNewRecord(new ModifyWayPointRecord(wp, this, WayPointRecordType.WAYPOINT_YAW, oldYaw, wp.getYaw()));
    }

    /**
     * Every popup inflates the same layout as its parent and opens at the touch coordinates;
     * actionPopup keeps the latest one for closePopup.
     */
    private void showWayPointActionPopup(@NonNull GLWayPoint clickedGlWayPoint, int touchEventX, int touchEventY) {
        final Activity activity = getActivity();
        if (activity != null) {
            final View parentLayout = LayoutInflater.from(activity).inflate(R.layout.popup_layout, null);
            actionPopup = new PointActionPopup(activity, new WayPointPopupActionListenerImpl(this, clickedGlWayPoint.getWayPoint().getIndex()));
            actionPopup.showAtLocation(activity, parentLayout, Gravity.NO_GRAVITY, touchEventX, touchEventY);
        }
    }

    private void showPoiActionPopup(@NonNull GLPoi clickedPoi, int touchEventX, int touchEventY) {
        final Activity activity = getActivity();
        if (activity != null) {
            final View parentLayout = LayoutInflater.from(activity).inflate(R.layout.popup_layout, null);
            actionPopup = new PointActionPopup(activity, new PoiPopupActionListenerImpl(this, clickedPoi.getPoi().getIndex()));
            actionPopup.showAtLocation(activity, parentLayout, Gravity.NO_GRAVITY, touchEventX, touchEventY);
        }
    }

    private void showLineActionPopup(@NonNull GLWayPointsLine clickedLine, @NonNull LatLng latLng, int touchEventX, int touchEventY) {
        final Activity activity = getActivity();
        if (activity != null) {
            final View parentLayout = LayoutInflater.from(activity).inflate(R.layout.popup_layout, null);
            // useSlowSpeed is false only for EVINRUDE plans.
            boolean useSlowSpeed = flightPlanProduct != ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE;

            actionPopup = new LineActionPopup(activity,
                    new LinePopupActionListenerImpl(this, clickedLine, latLng),
                    clickedLine.areIntermediatePointsDisplayed(), useSlowSpeed);
            actionPopup.showAtLocation(activity, parentLayout, Gravity.NO_GRAVITY, touchEventX, touchEventY);
        }
    }

    private void showEmptySpaceActionPopup(LatLng latLng, int touchEventX, int touchEventY) {
        final Activity activity = getActivity();
        if (activity != null) {
            final View parentLayout = LayoutInflater.from(activity).inflate(R.layout.popup_layout, null);
            actionPopup = new EmptySpaceActionPopup(activity, latLng, new EmptySpacePopupActionListenerImpl(this), mDataCenter.isBuckled());
            actionPopup.showAtLocation(activity, parentLayout, Gravity.NO_GRAVITY, touchEventX, touchEventY);
        }
    }

    /**
     * Resets the reference only after dismissing a popup that is showing.
     */
    private void closePopup() {
        if (actionPopup != null && actionPopup.isShowing()) {
            actionPopup.dismiss();
            actionPopup = null;
        }
    }

    /**
     * Refreshes the graph indexes from offset to the last waypoint, because insertions and
     * removals shift them.
     */
    private void updateWayPointsIndexes(int offset) {
        final int nbWayPoints = mDataCenter.getNbWayPoints();
        for (int it = offset; it < nbWayPoints; ++it) {
            flightPlanFragment.getFlightPlanGraphEditor().updateWayPointIndex(it);
        }
    }

    /**
     * Closes the loop with a closing waypoint that copies the first one's position, altitude, yaw
     * and POI, with the last waypoint's speed. It needs two or more waypoints and an unbuckled
     * plan; otherwise nothing happens.
     */
    public void buckle(boolean saveInHistory) {
        final List<GLWayPoint> glWayPoints = flightPlanFragment.getWayPoints();

        if(glWayPoints.size() > 1 && !mDataCenter.isBuckled()) {
            final FlightPlanWayPoint firstWp = glWayPoints.get(0).getWayPoint();
            final FlightPlanWayPoint bucklingWp = new FlightPlanWayPoint(firstWp.getLatLng(), firstWp.getAltitude(),
                    getSpeedForInsertAt(glWayPoints, glWayPoints.size()), firstWp.getYaw(), FlightPlanWayPoint.FOLLOW_NONE, false, firstWp.getPoi());
            mDataCenter.buckle(bucklingWp);
            flightPlanFragment.getFlightPlanGraphEditor().buckle(bucklingWp);

            if (saveInHistory) {
                addNewRecord(new BuckleWayPointRecord(bucklingWp, this));
            }

            flightPlanFragment.requestDraw();
        }
    }

    /**
     * Returns true only when a buckled, non-empty plan was unbuckled; the record keeps the
     * waypoint that is last after unbuckling.
     */
    public boolean unbuckle(boolean saveInHistory) {
        boolean unbuckled = false;
        final int nbWayPoints = mDataCenter.getNbWayPoints();

        if (nbWayPoints > 0 && mDataCenter.isBuckled()) {
            unbuckled = true;

            mDataCenter.unbuckle();
            flightPlanFragment.getFlightPlanGraphEditor().unbuckle();
            flightPlanFragment.requestDraw();

            if (saveInHistory) {
                addNewRecord(new UnbuckleWayPointRecord(mDataCenter.getWayPoints().get(mDataCenter.getWayPoints().size() -1), this));
            }
        }
        return unbuckled;
    }

    /**
     * Records the line's start waypoint's continue mode going from true to false, then sets it;
     * setProgressiveCap does the reverse.
     */
    public void setConstantCap(@NonNull GLWayPointsLine line) {
        flightPlanFragment.updateLineIntermediatePointsColor(line, null, null);
        FlightPlanWayPoint wayPoint = line.getStartWayPoint().getWayPoint();
        addNewRecord(new ModifyWayPointRecord(wayPoint, this, WayPointRecordType.WAYPOINT_CONTINUE_MODE, true, false));
        wayPoint.setContinueMode(false);
        requestDraw();
    }

    public void setProgressiveCap(@NonNull GLWayPointsLine line) {
        flightPlanFragment.updateLineIntermediatePointsColor(line, null, null);
        FlightPlanWayPoint wayPoint = line.getStartWayPoint().getWayPoint();
        addNewRecord(new ModifyWayPointRecord(wayPoint, this, WayPointRecordType.WAYPOINT_CONTINUE_MODE, false, true));
        wayPoint.setContinueMode(true);
        requestDraw();
    }

    /**
     * New POIs get the product's default altitude and are selected and recorded.
     */
    public void addPoi(@NonNull final LatLng latLng) {
        final FlightPlanPoi newPoi = mDataCenter.createPoi(productCharacteristics.getDefaultAltitude(), latLng);
        addPoi(newPoi, true, true);
    }

    /**
     * The record is added first, then the model and the graphics; selecting the POI here starts a
     * POI session.
     */
    public void addPoi(@NonNull final FlightPlanPoi newPoi, final boolean selectPoi, final boolean addToRecordList) {
        if (addToRecordList) {
            addNewRecord(new AddPoiRecord(newPoi, this));
        }

        mDataCenter.addPoi(newPoi, selectPoi);
        addPoiToGraphics(newPoi, selectPoi);
    }

    public void addPoiToGraphics(@NonNull final FlightPlanPoi newPoi, final boolean selectPoi) {
        flightPlanFragment.getFlightPlanGraphEditor().addPoi(newPoi, selectPoi);
        if (selectPoi) {
            selectPoi(newPoi.getIndex(), true);
        }
    }

    /**
     * After removal selectPoi finds no POI at the index, so it commits any POI session and
     * releases the selection.
     */
    public void removePoi(final int poiIndex, final boolean addToRecordList) {
        if (addToRecordList) {
            addNewRecord(new RemovePoiRecord(mDataCenter.getPoi(poiIndex), this));
        }

        mDataCenter.removePoi(poiIndex);
        selectPoi(poiIndex, false);
        flightPlanFragment.getFlightPlanGraphEditor().removePoi(poiIndex);

        flightPlanFragment.requestDraw();
    }

    public void requestDraw() {
        flightPlanFragment.requestDraw();
    }

    /**
     * Undoes onResume: receivers and media delegates are removed, the timer cancelled, and the
     * popup and dialogs closed.
     */
    @Override
    public void onPause() {
        unregisterBroadcastReceiver();
        removeMediaDelegate();

        if (loadingTimeoutHandler != null) {
            loadingTimeoutHandler.removeCallbacksAndMessages(null);
        }

        closePopup();
        closeDialogIfShowing(loadingDialog);
        closeDialogIfShowing(mapNotLoadedDialog);
        super.onPause();
    }

    /**
     * Built once and reused; cancelling it or pressing its button goes back just like the back
     * key.
     */
    private void showLoadingDialog() {

        if (loadingDialog == null) {
            final ARAlertDialog.Builder dialogBuilder = new ARAlertDialog.Builder(getActivity());
            dialogBuilder.setDisplaySpinner(true);
            loadingDialog = dialogBuilder.create();
            if (loadingDialog != null) {
                loadingDialog.setCancelable(true);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.setTitle(getString(R.string.UT000002));
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        onBackPressed();
                    }
                });

                final ARButton cancelButton = new ARButton(getARActivity());
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
                cancelButton.setText(getString(R.string.UT000001));
                cancelButton.setARTheme(ARAlertDialog.Builder.getNegativeButtonTheme(getARActivity()));
                loadingDialog.addElement(cancelButton);
            }
        }

        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void closeDialogIfShowing(ARAlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Posts one check per call on the main looper; onPause, onCameraReady and network loss remove
     * it.
     */
    private void startLoadingTimer() {
        if (loadingTimeoutHandler == null) {
            loadingTimeoutHandler = new Handler(Looper.getMainLooper());
        }

        loadingTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!flightPlanReady) {
                    closeDialogIfShowing(loadingDialog);
                    displayMapNotLoadedDialog();
                }
            }
        }, LOADING_TIMEOUT_MS);
    }

    @UiThread
    private void displayMapNotLoadedDialog() {
        if (layerFragment != null) {
            final View.OnClickListener onButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDialogIfShowing(mapNotLoadedDialog);
                    onBackPressed();
                }
            };
            final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    onBackPressed();
                }
            };

            mapNotLoadedDialog = layerFragment.displayAlertDialog(getString(R.string.UT001010), getString(R.string.FL006008), null, onButtonClickListener, false, false, onCancelListener);
        }
    }

    /**
     * Refreshes the controller, registers receivers and delegates, and processes the whole
     * dictionary before restoring the visible panel.
     */
    @Override
    public void onResume() {
        initDeviceController((MainARActivity) getActivity());
        registerBroadcastReceiver();
        registerMediaDelegate();
        onNotificationDictionaryChanged(null);

        switch (fragmentShowingType) {
            case TimeLineFrag:
                showTimeline();
                updateConnectionStateUi(true);
                break;

            case MavlinkFileListFrag:
                showSavedMavlinkFile();
                updateConnectionStateUi(true);
                break;

            case FlightPlanFrag:
            default:
                showFlightPlan();

                // When the map is not ready: a first load while offline shows the not-loaded
                // dialog and skips the spinner, and a first load while online subscribes to
                // network changes. Every case but the offline first load starts the spinner and
                // the 15 s timer.
                if (!flightPlanReady) {
                    final boolean firstTimeLoadingMap = isFirstTimeLoadingMap();
                    final boolean isInternetReachable = ARNetworkStatusReceiver.isInternetReachable();
                    if (firstTimeLoadingMap && isInternetReachable) {
                        ARNetworkStatusReceiver.requestInternetNotification();
                    }

                    if (firstTimeLoadingMap && !isInternetReachable) {
                        displayMapNotLoadedDialog();
                        break;
                    }

                    showLoadingDialog();
                    startLoadingTimer();
                }
                break;
        }
        super.onResume();
    }

    @UiThread
    private void updateConnectionStateUi(boolean fromUiChange) {
        if (ARProductUtils.isConnectedToProducts((MainARActivity) getActivity(), ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE)) {
            updateConnectedStateUi();
        } else {
            updateDisconnectedStateUi(fromUiChange);
        }
    }

    /**
     * A first load means the key is absent from the preferences.
     */
    private boolean isFirstTimeLoadingMap() {
        return ARApplication.getAppContext().getSharedPreferences(FLIGHT_PLAN_MAP_CONTROLLER_PREFERENCES_KEY, android.content.Context.MODE_PRIVATE).contains(FLIGHT_PLAN_MAP_LOADED_ONCE_KEY) == false;
    }

    /**
     * Written with apply, which stores the value asynchronously.
     */
    private void setMapLoadedOnce() {
        SharedPreferences sharedPreferences = ARApplication.getAppContext().getSharedPreferences(FLIGHT_PLAN_MAP_CONTROLLER_PREFERENCES_KEY, android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(FLIGHT_PLAN_MAP_LOADED_ONCE_KEY, true);
        editor.apply();
    }

    @Override
    public void onARMediaRecordControllerStateChange(ARMediaRecordController controller, ARMediaRecordController.eARMEDIARECORDCONTROLLER_STATE state) {

    }

    @Override
    public void onARMediaRecordControllerFailed(ARMediaRecordController controller, ARMediaRecordController.eARMEDIACONTROLLER_ERROR error) {
        if (layerFragment != null) {
            switch (error) {
                case ARMEDIARECORDCONTROLLER_ERROR_NOTREADY:
                case ARMEDIARECORDCONTROLLER_ERROR_LOWBATTERY:
                case ARMEDIARECORDCONTROLLER_ERROR_NOSTORAGEMEDIA:
                case ARMEDIARECORDCONTROLLER_ERROR_STORAGEMEDIAFULL:
                case ARMEDIARECORDCONTROLLER_ERROR_LOCKED:
                case ARMEDIARECORDCONTROLLER_ERROR_UNKNOWN:
                    layerFragment.changeAlertDisplay(ARAlertUtils.AlertState.PRESENT);
                    break;
                default:
                    layerFragment.changeAlertDisplay(ARAlertUtils.AlertState.GONE);
                    break;
            }
        }
    }

    @Override
    public void onMavlinkStateChanged(ARMavlinkController.ARFLIGHTPLAN_PLAY_MAVLINK_STATES state) {
        switch (state) {
            case ARFLIGHTPLAN_PLAY_MAVLINK_STATE_NONE:
            case ARFLIGHTPLAN_PLAY_MAVLINK_STATE_STOPPED:
                setEditionState(editionState | FlightPlanConstants.EDITION_ENABLED);
                if (layerFragment != null) layerFragment.setFolderButtonEnabled(true);
                break;
            case ARFLIGHTPLAN_PLAY_MAVLINK_STATE_FAIL:
                setEditionState(editionState | FlightPlanConstants.EDITION_ENABLED);
                if (layerFragment != null) {
                    layerFragment.setFolderButtonEnabled(true);
                    layerFragment.setPlayButtonEnabled(true);
                    layerFragment.showSimpleAlertDialog(getString(R.string.UT000019), getString(R.string.FL003003), getString(R.string.UT000000).toUpperCase());
                }
                break;
            case ARFLIGHTPLAN_PLAY_MAVLINK_STATE_WRITING:
                setEditionState(FlightPlanConstants.EDITION_DISABLED_LOCK);
                if (layerFragment != null) {
                    layerFragment.setFolderButtonEnabled(false);
                    layerFragment.setPlayButtonEnabled(false);
                }
                break;
            default:
                setEditionState(FlightPlanConstants.EDITION_DISABLED_LOCK);
                break;
        }
    }

    @Override
    public void onCreateMavlinkFileToSend(@NonNull String path) {
        mDataCenter.createMavlinkFile(path);
    }

    /**
     * True only once the drone has reported a mavlink playing state that carries a state key.
     */
    public boolean droneSupportsFlightPlan(@NonNull DeviceController deviceController) {
        final ARBundle notificationDictionary = deviceController.getNotificationDictionary();

        if (notificationDictionary.containsKey("DeviceControllerMavlinkStateMavlinkFilePlayingStateChangedNotification")) {
            final Bundle mavlinkPlayingStateNotificationBundle = notificationDictionary.getBundle("DeviceControllerMavlinkStateMavlinkFilePlayingStateChangedNotification");
            if (mavlinkPlayingStateNotificationBundle != null) {
                return mavlinkPlayingStateNotificationBundle.containsKey("DeviceControllerMavlinkStateMavlinkFilePlayingStateChangedNotificationStateKey");
            }
        }
        return false;
    }

    @Override
    public boolean returnWelcomeOnDeviceConnectionChanged(int productId) {
        final ARDISCOVERY_PRODUCT_ENUM product = ARDiscoveryService.getProductFromProductID(productId);

        return product != ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE && product != ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2 && product != ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE && product != ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER;
    }

    private class ARFlightPlanUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            requestSaveCurrentState(null);
            Log.e(TAG, "uncaughtException", e);
            if (DEFAULT_UNCAUGHT_HANDLER != null) {
                DEFAULT_UNCAUGHT_HANDLER.uncaughtException(t, e);
            }
        }
    }

    /**
     * Carries the target path into the asynchronous snapshot callback.
     */
    private class SnapshotSaver implements OnSnapshotReadyListener {

        private final String filePath;

        public SnapshotSaver(String filePath) {
            this.filePath = filePath;
        }

        @Override
        public void onSnapshotReady(Bitmap snapshot) {
            saveSnapShot(snapshot, filePath);
        }
    }

    /**
     * Saved by ordinal, so reordering the constants changes how saved states restore.
     */
    public enum FlightPlanFragmentShowingType {
        FlightPlanFrag,
        TimeLineFrag,
        MavlinkFileListFrag
    }

}
