/*
 * Drives the flight-plan screen's overlay controls on top of the map: altitude and speed sliders,
 * edit, undo, redo, timeline, map-type, location, folder, play and stop buttons, POI validate and
 * invalidate buttons, a live video inset, an alert banner and a telemetry bar. User input goes one
 * way to the parent ARFlightPlanMapController through onClick and the slider listeners. The parent
 * pushes state back through the public setters and through onChange, which receives the
 * edition-state bitmask. Most handlers dereference the parent, so setParent must run before any
 * user interaction. The allowCommit flag is shared by the lifecycle callbacks and by showVideo and
 * hideVideo, and it blocks child-fragment transactions between onSaveInstanceState or onStop and
 * the next onResume.
 */
package com.renrinix.freeflight3.ARFlightPlan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.AnyRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrinix.arsdk.arcodecs.ARCODECS_TYPE_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARActivity;
import com.renrinix.arsdk.argraphics.ARAlertDialog;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARRoundRectSlider;
import com.renrinix.arsdk.argraphics.ARSlider;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.controller.devicecontrollers.ARDrone3DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.DeviceControllerVideoStreamControl;
import com.renrinix.controller.devicecontrollers.FixedWingDeviceController;
import com.renrinix.controller.video.ARVideoViewController;
import com.renrinix.freeflight3.engine3d.GLRenderingView;
import com.renrinix.freeflight3.flightplan.FlightPlanConstants;
import com.renrinix.freeflight3.flightplan.R;
import com.renrinix.freeflight3.flightplan.model.FlightPlanPoi;
import com.renrinix.freeflight3.graphics.OnDialogButtonClickListener;
import com.renrinix.freeflight3.graphics.SimpleOnDialogButtonClickListener;
import com.renrinix.freeflight3.graphics.SimpleOnDialogCancelListener;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.model.IObserver;
import com.renrinix.freeflight3.productscharacteristics.ProductCharacteristics;
import com.renrinix.freeflight3.utils.ARAlertUtils;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.ApplicationTheme;

/**
 * Serves as the click listener for every button it creates, and as an observer of the parent's
 * Integer edition-state bitmask through onChange.
 */
public class ARFlightPlanLayerFragment extends ARFragment implements View.OnClickListener, IObserver<Integer>
{
    private static final String TAG = ARFlightPlanLayerFragment.class.getSimpleName();
    
    /**
     * Bundle keys used by saveStates and read back by restoreSavedStates, so the alert state and
     * the four requested enabled flags survive fragment recreation.
     */
    private static final String ALERT_STATE = "ALERT_STATE";
    private static final String ALTITUDE_PROGRESS_BAR_ENABLED = "ALTITUDE_PROGRESS_BAR_ENABLED";
    private static final String SPEED_PROGRESS_BAR_ENABLED = "SPEED_PROGRESS_BAR_ENABLED";
    private static final String UNDO_BUTTON_ENABLED = "UNDO_BUTTON_ENABLED";
    private static final String REDO_BUTTON_ENABLED = "REDO_BUTTON_ENABLED";

    /**
     * Read by isVideoCommitAllowed. It is cleared in onSaveInstanceState and onStop and set again
     * in initUI and onResume, because committing a fragment transaction after the state has been
     * saved throws IllegalStateException.
     */
    private boolean allowCommit = true;
    /**
     * Records the current fade state so that hideButtons and showButtons do not restart the same
     * animation. It is flipped as the animation starts, not when it ends.
     */
    private boolean areButtonsHidden = false;
    private ARFlightPlanAlertDisplayer alertDisplayer;
    /**
     * Holds the last alert state that was requested, even when no displayer exists yet. showVideo
     * replays it once the displayer is created, and it is persisted only when non-null.
     */
    private ARAlertUtils.AlertState alertState;
    private View alertView;
    
    private ARRoundRectSlider altitudeSeekBar;
    private ARRoundRectSlider speedSeekBar;
    /**
     * Product limits that size the sliders. They start from FlightPlanConstants and are replaced
     * in setProductCharacteristics.
     */
    private int productMaxSpeed = FlightPlanConstants.PRODUCT_MAX_HORIZONTAL_SPEED;
    private float productMaxAltitude = FlightPlanConstants.PRODUCT_MAX_ALTITUDE;
    /**
     * These are the states requested by the parent. The widget is actually enabled only when the
     * flag is true and parent.isEditionAllowed() is true, and onChange re-applies these flags
     * whenever the edition state changes.
     */
    private boolean altitudeProgressBarEnabled = false;
    private boolean speedProgressBarEnabled = false;
    private boolean undoButtonEnabled = false;
    private boolean redoButtonEnabled = false;
    /**
     * Written from a worker thread in setGpsFixedState and read on the UI thread to choose the
     * play button theme.
     */
    private boolean gpsFixed = false;
    /**
     * While true, hideButtons and showButtons do nothing, so the POI editing layout cannot be
     * faded away.
     */
    private boolean poiEditionStarted = false;

    private ARButton timelineButton;
    private ARButton editButton;
    private ARButton undoButton;
    private ARButton redoButton;
    private ARButton backButton;
    private ARButton myLocationButton;
    private ARButton folderButton;
    private ARButton playButton;
    private ARButton stopButton;
    private ARButton viewTypeButton;
    private ARButton validatePoiEditionButton;
    private ARButton invalidatePoiEditionButton;

    private ARTheme disabledPlayButtonTheme;
    private ARTheme buttonsTheme;
    private ARTheme poiValidateButtonTheme;
    private ARTheme poiInvalidateButtonTheme;

    /**
     * Identifies the point that slider changes apply to. The set*ProgressBarValue methods set it,
     * and the slider listeners pass it on to the parent.
     */
    private int mPointType;
    private int mPointIndex;

    private TextView titleTextView;
    private TextView productTextView;

    private Animation fadeIn;
    private Animation fadeOut;

    /**
     * Assigned only through setParent. The slider listeners, onClick and the set*Enabled methods
     * use it without checking, so it must be set before those can run.
     */
    private ARFlightPlanMapController parent;
    /**
     * Non-null only while a video child fragment has been added to videoRenderingView. showVideo
     * creates it and hideVideo removes it.
     */
    private ARVideoViewController mVideoControllerFragment;
    private RelativeLayout videoRenderingView;
    
    private GLSurfaceView glOverlayView;
    private DrawerLayout drawerLayout;
    private Drone3TelemetryBar mDrone3TelemetryBar;

    private ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE;
    

    /**
     * Flight-plan execution state. PLAYING shows the wait icon on the play button, PLAYING and
     * PAUSED show the stop button, and only STOPPED enables the folder button.
     */
    enum PLAYING_STATE
    {
        PLAYING,
        PAUSED,
        STOPPED;
    }

    private PLAYING_STATE mPlayingState = PLAYING_STATE.STOPPED;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.layer_fragment, container, false);

        // Restoring before initUI matters because initUI may call onChange when the parent is
        // already set, and onChange applies the restored enabled flags to the new widgets.
        restoreSavedStates(savedInstanceState);
        initUI(rootView);

        return rootView;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Cleared before the state is saved, so that any showVideo or hideVideo call from here on
        // skips its transaction.
        allowCommit = false;

        super.onSaveInstanceState(outState);

        saveStates(outState);
    }
    
    @Override
    public void onDestroyView()
    {
        // The drawer layout belongs to the activity and outlives this view. Removing the listener
        // stops it from touching this fragment's destroyed views.
        drawerLayout.setDrawerListener(null);
        mDrone3TelemetryBar.dispose();
        
        super.onDestroyView();
    }
    
    private void saveStates(Bundle outState)
    {
        // A null alert state is simply not written. restoreSavedStates checks containsKey, so the
        // absence comes back as null.
        if (alertState != null)
        {
            outState.putInt(ALERT_STATE, ARAlertUtils.AlertState.toInt(alertState));
        }
        outState.putBoolean(ALTITUDE_PROGRESS_BAR_ENABLED, this.altitudeProgressBarEnabled);
        outState.putBoolean(SPEED_PROGRESS_BAR_ENABLED, this.speedProgressBarEnabled);
        outState.putBoolean(UNDO_BUTTON_ENABLED, this.undoButtonEnabled);
        outState.putBoolean(REDO_BUTTON_ENABLED, this.redoButtonEnabled);
    }
    
    private void restoreSavedStates(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey(ALERT_STATE))
            {
                alertState = ARAlertUtils.AlertState.fromInt(savedInstanceState.getInt(ALERT_STATE));
            }
            if (savedInstanceState.containsKey(ALTITUDE_PROGRESS_BAR_ENABLED))
            {
                this.altitudeProgressBarEnabled = savedInstanceState.getBoolean(ALTITUDE_PROGRESS_BAR_ENABLED);
            }
            if (savedInstanceState.containsKey(SPEED_PROGRESS_BAR_ENABLED))
            {
                this.speedProgressBarEnabled = savedInstanceState.getBoolean(SPEED_PROGRESS_BAR_ENABLED);
            }
            if (savedInstanceState.containsKey(UNDO_BUTTON_ENABLED))
            {
                this.undoButtonEnabled = savedInstanceState.getBoolean(UNDO_BUTTON_ENABLED);
            }
            if (savedInstanceState.containsKey(REDO_BUTTON_ENABLED))
            {
                this.redoButtonEnabled = savedInstanceState.getBoolean(REDO_BUTTON_ENABLED);
            }
        }
    }

    private void initUI(View rootView)
    {
        mDrone3TelemetryBar = new Drone3TelemetryBar();
        // Casts the host to MainARActivity, so this fragment only works inside that activity.
        mDrone3TelemetryBar.init((MainARActivity) getARActivity(), rootView);

        buttonsTheme = ApplicationTheme.getPilotingButtonsTheme();
        poiValidateButtonTheme = ApplicationTheme.poiValidateButtonTheme();
        poiInvalidateButtonTheme = ApplicationTheme.poiInvalidateButtonTheme();
        disabledPlayButtonTheme = ApplicationTheme.getFlightPlanInactivePlayButtonTheme();

        titleTextView = (TextView) rootView.findViewById(R.id.title_textview);
        productTextView = (TextView) rootView.findViewById(R.id.product_textview);
        productTextView.setText(ARDiscoveryService.getProductName(product));

        altitudeSeekBar = (ARRoundRectSlider) rootView.findViewById(R.id.altitude_seekbar);
        // The float altitude limit is truncated to an int for the slider, so for example 150.7
        // becomes a maximum of 150.
        altitudeSeekBar.getSlider().setMaxProgressValue((int)productMaxAltitude);
        altitudeSeekBar.getSlider().setOnARSliderListener(new ARSlider.OnARSliderListener()
        {
            // Captured when the touch starts, so that when the touch stops the parent receives
            // both the starting height and the final height of the point.
            private int oldAltitude;

            @Override
            public void onStopTrackingTouch(ARSlider view)
            {
                parent.changePointHeightEnded(mPointType, mPointIndex, oldAltitude , view.getProgress());
            }

            @Override
            public void onStartTrackingTouch(ARSlider view)
            {
                oldAltitude = view.getProgress();
            }

            @Override
            public void onProgressChanged(ARSlider view, int progress, boolean fromUser)
            {
                altitudeSeekBar.getLabel().setText(Integer.toString(progress));
                // fromUser is not checked, so the parent is notified of every change the slider
                // reports, using the point chosen by mPointType and mPointIndex.
                parent.changePointHeight(mPointType, mPointIndex, progress);
            }
        });
        altitudeSeekBar.getLabel().setText("0");
        // Colours the track from green at progress 0 to red at the maximum altitude.
        altitudeSeekBar.setGradient(new int[] {0xFF00FF00, 0xFFFF0000}, new float[] {0.0f, 1.0f});
        altitudeSeekBar.setARTheme(buttonsTheme);

        speedSeekBar = (ARRoundRectSlider) rootView.findViewById(R.id.speed_seekbar);
        // The speed slider is offset by one: progress runs from 0 to max-1 and maps to speeds 1 to
        // max. With a maximum of 12, progress 0 means speed 1 and progress 11 means speed 12.
        speedSeekBar.getSlider().setMaxProgressValue(productMaxSpeed - 1);
        speedSeekBar.getSlider().setOnARSliderListener(new ARSlider.OnARSliderListener()
        {
            private int oldSpeed;
            @Override
            public void onStopTrackingTouch(ARSlider view)
            {
                parent.changeSpeedEnded(oldSpeed, view.getProgress() + 1);
            }

            @Override
            public void onStartTrackingTouch(ARSlider view)
            {
                // Stored as a speed rather than a raw progress value, so both arguments of
                // changeSpeedEnded use the same scale.
                oldSpeed = view.getProgress() + 1;
            }

            @Override
            public void onProgressChanged(ARSlider view, int progress, boolean fromUser)
            {
                speedSeekBar.getLabel().setText(Integer.toString(progress + 1));
                // Speed only applies to waypoints, so only mPointIndex is passed and mPointType is
                // ignored.
                parent.changeWayPointSpeed(mPointIndex, progress + 1);
            }
        });
        speedSeekBar.getLabel().setText("1");
        speedSeekBar.setARTheme(buttonsTheme);

        timelineButton = initButton(rootView, R.id.btn_timeline, this, buttonsTheme);
        undoButton = initButton(rootView, R.id.btn_undo, this, buttonsTheme);
        redoButton = initButton(rootView, R.id.btn_redo, this, buttonsTheme);
        backButton = initButton(rootView, R.id.btn_back, this, buttonsTheme);
        myLocationButton = initButton(rootView, R.id.btn_my_location, this, buttonsTheme);
        folderButton = initButton(rootView, R.id.btn_folder, this, buttonsTheme);
        // The play button starts with the inactive theme. setGpsFixedState and
        // updateGraphicalPlayingState switch it to the normal theme once a GPS fix is reported.
        playButton = initButton(rootView, R.id.btn_play, this, disabledPlayButtonTheme);
        stopButton = initButton(rootView, R.id.btn_stop, this, buttonsTheme);
        // Hidden until updateGraphicalPlayingState reports a state other than STOPPED.
        stopButton.setVisibility(View.INVISIBLE);
        viewTypeButton = initButton(rootView, R.id.btn_view_type, this, buttonsTheme);
        editButton = initButton(rootView, R.id.btn_edit, this, buttonsTheme);
        validatePoiEditionButton = initButton(rootView, R.id.btn_validate_poi_edition, this, poiValidateButtonTheme);
        invalidatePoiEditionButton = initButton(rootView, R.id.btn_invalidate_poi_edition, this, poiInvalidateButtonTheme);

        // An AlphaAnimation without fillAfter snaps back at its end, so each listener sets the
        // final visibility itself. Without that, buttons would reappear after fading out.
        fadeIn = new AlphaAnimation( 0.0f , 1.0f );
        fadeIn.setDuration(500);
        fadeIn.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }
            @Override public void onAnimationEnd(Animation animation)
            {
                changeButtonsVisibility(View.VISIBLE);
            }
        });

        fadeOut = new AlphaAnimation( 1.0f , 0.0f );
        fadeOut.setDuration(500);
        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }
            @Override public void onAnimationEnd(Animation animation)
            {
                changeButtonsVisibility(View.INVISIBLE);
            }
        });

        videoRenderingView = (RelativeLayout) rootView.findViewById(R.id.videoRenderingView);
        alertView = rootView.findViewById(R.id.alertView);

        // The view has just been created, so child transactions are allowed again.
        allowCommit = true;

        ARActivity activity = getARActivity();
        // Both views are looked up in the activity layout, not in rootView, so the hosting
        // activity must provide these ids.
        glOverlayView = (GLRenderingView) activity.findViewById(R.id.glRenderingView);
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.aractivity_drawer_layout);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerSlide(View view, float slideOffset)
            {
                // Reacts only while this fragment is visible, so drawer slides over other screens
                // leave the overlay alone.
                if (ARFlightPlanLayerFragment.this.isVisible())
                {
                    // Once the drawer is more than 10% open, the GL overlay and the video are
                    // hidden and the video child fragment is removed. At 10% or less the overlay
                    // comes back, and the video comes back only when one of the three listed
                    // products is connected.
                    if (slideOffset > 0.1) {
                        glOverlayView.setVisibility(View.INVISIBLE);
                        videoRenderingView.setVisibility(View.INVISIBLE);
                        hideVideo();
                    }
                    else
                    {
                        glOverlayView.setVisibility(View.VISIBLE);
                        MainARActivity act = (MainARActivity)getActivity();
                        if (ARProductUtils.isConnectedToProducts(act, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE,
                                                                 ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
                                                                 ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE))
                        {
                            videoRenderingView.setVisibility(View.VISIBLE);
                            showVideo();
                        }
                    }
                }
            }

            @Override
            public void onDrawerOpened(View view)
            {

            }

            @Override
            public void onDrawerClosed(View view)
            {

            }

            @Override
            public void onDrawerStateChanged(int newState)
            {

            }
        });

        // The parent may be attached before or after the views exist. Whichever happens second
        // applies the current edition state, because onChange does nothing while its widgets are
        // null.
        if (parent != null)
        {
            onChange(parent.getEditionState());
        }
    }

    @NonNull
    private ARButton initButton(@NonNull View rootView, @AnyRes int buttonResId, @Nullable View.OnClickListener onClickListener, @NonNull ARTheme theme)
    {
        // The layout is assumed to declare this id as an ARButton. The theme is applied after the
        // listener is attached.
        ARButton button = (ARButton) rootView.findViewById(buttonResId);
        button.setOnClickListener(onClickListener);
        button.setARTheme(theme);
        return button;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        allowCommit = true;
    }

    public void setParent(ARFlightPlanMapController rootLayer)
    {
        parent = rootLayer;

        onChange(parent.getEditionState());
    }

    /**
     * Sets a slider progress bar
     * @param pointType type of point
     * @param pointIndex point index
     * @param altitude value
     */
    public void setAltitudeProgressBarValue(int pointType, int pointIndex, int altitude)
    {
        mPointType = pointType;
        mPointIndex = pointIndex;
        altitudeSeekBar.getSlider().setProgress(altitude);
        altitudeSeekBar.getLabel().setText(Integer.toString(altitude));
    }

    /**
     * Sets a slider progress bar
     * @param pointIndex waypoint index
     * @param speed the new wp speed
     */
    public void setSpeedProgressBarValue(int pointIndex, int speed)
    {
        mPointType = ARFlightPlanMapController.POINT_WAY;
        mPointIndex = pointIndex;
        speedSeekBar.getSlider().setProgress(speed - 1);
        speedSeekBar.getLabel().setText(Integer.toString(speed));
    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(View view)
    {
        // act is null once the fragment is detached. Only the stop and play branches check it, and
        // all other branches rely on the parent alone.
        MainARActivity act = (MainARActivity) getARActivity();
        Log.d(TAG, "onClick: act " + act);
        if (view.equals(timelineButton))
        {
            parent.showTimeline();
        }
        else if (view.equals(editButton))
        {
            parent.lockOrUnlockEdition();
        }
        else if (view.equals(undoButton))
        {
            parent.undo();
        }
        else if (view.equals(redoButton))
        {
            parent.redo();
        }
        else if (view.equals(backButton))
        {
            parent.onBackPressed();
        }
        else if (view.equals(viewTypeButton))
        {
            // The parent cycles the map type and returns the level that selects which image of the
            // map_types drawable the button shows.
            int level = parent.changeTypeOfMap();

            Drawable background = getARActivity().getResources().getDrawable(R.drawable.map_types);
            background.setLevel(level);

            // setBackground only exists from API 16, so older devices use the deprecated
            // setBackgroundDrawable. The NewApi suppression covers this.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                viewTypeButton.setBackgroundDrawable(background);
            }
            else
            {
                viewTypeButton.setBackground(background);
            }
        }
        else if (view.equals(myLocationButton))
        {
            parent.centerMapOnDeviceLocation();
        }
        else if (view.equals(folderButton))
        {
            parent.showSavedMavlinkFile();
        }
        else if (view.equals(stopButton) && act != null)
        {
            // A mission stop can only be requested from these two controller types. Any other
            // controller gets an informational alert instead.
            if (act.getDeviceController() instanceof ARDrone3DeviceController
                    || act.getDeviceController() instanceof FixedWingDeviceController)
            {
                act.getDeviceController().userRequestMavlinkStop();
                // Disabled so the user cannot send repeated stop requests.
                // updateGraphicalPlayingState enables it again.
                stopButton.setEnabled(false);
            }
            else
            {
                showSimpleAlertDialog(getString(R.string.FL006003), getString(R.string.FL006004), getString(R.string.UT000000).toUpperCase());
            }
        }
        else if (view.equals(playButton) && act != null)
        {
            parent.playMavlink(act);
        }
        else if (view.equals(validatePoiEditionButton))
        {
            parent.validatePoi();
        }
        else if (view.equals(invalidatePoiEditionButton))
        {
            parent.invalidatePoi();
        }
    }

    @Override
    @UiThread
    public void onChange(Integer editionState)
    {
        // onChange can arrive from setParent before initUI has created the widgets, in which case
        // it does nothing.
        if (editButton != null &&
            undoButton != null &&
            speedSeekBar != null &&
            altitudeSeekBar != null)
        {
            // bit 2: edition unlocked, bit 1: edition allowed
            editButton.setBackgroundResource(((editionState & FlightPlanConstants.EDITION_UNLOCK) != 0)? R.drawable.flightplan_icn_unlock:
                                                                        R.drawable.flightplan_icn_lock);
            // The edit toggle is clickable only when the EDITION_ENABLED bit is set. For example,
            // a state with only EDITION_UNLOCK set shows the unlock icon but the button stays
            // disabled.
            editButton.setEnabled((editionState & FlightPlanConstants.EDITION_ENABLED) != 0 );
    
            // Each requested flag is re-applied because its effective state depends on
            // parent.isEditionAllowed(), which may just have changed.
            setAltitudeProgressBarEnabled(altitudeProgressBarEnabled);
            setSpeedProgressBarEnabled(speedProgressBarEnabled);
            setUndoButtonEnabled(undoButtonEnabled);
            setRedoButtonEnabled(redoButtonEnabled);
        }
    }

    public void hideButtons()
    {
        // The flag is set as soon as the fade starts, so a second call during the 500 ms animation
        // does not start it again.
        if (!areButtonsHidden && !poiEditionStarted)
        {
            startButtonsAnimations(fadeOut);
            areButtonsHidden = true;
        }
    }

    public void showButtons()
    {
        if (areButtonsHidden && !poiEditionStarted)
        {
            startButtonsAnimations(fadeIn);
            areButtonsHidden = false;
        }
    }
    
    public boolean isUndoButtonEnabled()
    {
        return undoButtonEnabled;
    }

    public boolean isRedoButtonEnabled()
    {
        return redoButtonEnabled;
    }

    /**
     * Animates the same nine views that changeButtonsVisibility updates. The back, play, stop and
     * POI buttons are not affected by fading.
     */
    private void startButtonsAnimations(Animation animation)
    {
        timelineButton.startAnimation(animation);
        editButton.startAnimation(animation);
        myLocationButton.startAnimation(animation);
        viewTypeButton.startAnimation(animation);

        undoButton.startAnimation(animation);
        redoButton.startAnimation(animation);
        folderButton.startAnimation(animation);

        altitudeSeekBar.startAnimation(animation);
        speedSeekBar.startAnimation(animation);

    }

    private void changeButtonsVisibility(int visibility)
    {
        timelineButton.setVisibility(visibility);
        editButton.setVisibility(visibility);
        myLocationButton.setVisibility(visibility);
        viewTypeButton.setVisibility(visibility);

        undoButton.setVisibility(visibility);
        redoButton.setVisibility(visibility);
        folderButton.setVisibility(visibility);

        altitudeSeekBar.setVisibility(visibility);
        speedSeekBar.setVisibility(visibility);
    }

    public void setAltitudeProgressBarEnabled(boolean isEnabled)
    {
        this.altitudeProgressBarEnabled = isEnabled;

        // A requested state of true still leaves the slider disabled and at half opacity when
        // edition is not allowed. Only true combined with allowed editing gives full opacity.
        boolean enabledGraphicState = this.altitudeProgressBarEnabled && parent.isEditionAllowed();

        altitudeSeekBar.getSlider().setEnabled(enabledGraphicState);
        altitudeSeekBar.setAlpha((enabledGraphicState)? 1.0f : 0.5f);
    }

    public void setUndoButtonEnabled(boolean isEnabled)
    {
        this.undoButtonEnabled = isEnabled;
        // isUndoButtonEnabled returns the requested flag, not this combined result.
        undoButton.setEnabled(undoButtonEnabled && parent.isEditionAllowed());
    }

    public void setRedoButtonEnabled(boolean isEnabled)
    {
        this.redoButtonEnabled = isEnabled;
        redoButton.setEnabled(redoButtonEnabled && parent.isEditionAllowed());
    }

    public void setSpeedProgressBarEnabled(boolean isEnabled)
    {
        this.speedProgressBarEnabled = isEnabled;

        boolean enabledGraphicState = this.speedProgressBarEnabled && parent.isEditionAllowed();
        speedSeekBar.getSlider().setEnabled(enabledGraphicState);
        speedSeekBar.setAlpha((enabledGraphicState)? 1.0f : 0.5f);
    }

    /**
     * Uses the same drawable-level mechanism as the map-type click, but the level comes from the
     * caller instead of from the parent.
     */
    @SuppressLint("NewApi")
    public void setMapType(int mapType)
    {
        Drawable background = getResources().getDrawable(R.drawable.map_types);
        background.setLevel(mapType);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            viewTypeButton.setBackgroundDrawable(background);
        }
        else
        {
            viewTypeButton.setBackground(background);
        }
    }

    /**
     * Can be called from any thread because the dialog is built inside runOnUiThread. Nothing is
     * shown if the activity is gone or finishing.
     */
    public void showSimpleAlertDialog(final String title, final String message, final String buttonTitle)
    {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing())
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The listener is created first and given the dialog afterwards, because the
                    // dialog is built with this listener as its positive action.
                    OnDialogButtonClickListener buttonClickListener = new SimpleOnDialogButtonClickListener();
                    final ARAlertDialog alertDialog = displayAlertDialog(title,
                                                                         message,
                                                                         null,
                                                                         null,
                                                                         buttonTitle,
                                                                         buttonClickListener,
                                                                         false,
                                                                         true,
                                                                         new SimpleOnDialogCancelListener());
                    buttonClickListener.setDialog(alertDialog);
                }
            });
        }
    }
    
    
    @UiThread
    public ARAlertDialog displayAlertDialog(String title,
                                            String message,
                                            String negativeButtonTitle,
                                            View.OnClickListener negativeClickListener,
                                            String positiveButtonTitle,
                                            View.OnClickListener positiveClickListener,
                                            boolean displaySpinner,
                                            boolean isCancelable,
                                            DialogInterface.OnCancelListener onCancelClickListener)
    {
        // The builder is always cancelable. isCancelable only controls whether a touch outside the
        // dialog dismisses it.
        ARAlertDialog.Builder builder = new ARAlertDialog.Builder(getActivity());
        
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setOnCancelListener(onCancelClickListener);
        
        Resources res = getActivity().getResources();
        
        // A button is added only when its listener is non-null. A null title falls back to a
        // string resource, and every title is upper-cased.
        if (negativeClickListener != null)
        {
            builder.setNegativeButton((negativeButtonTitle == null) ? res.getString(R.string.UT000001).toUpperCase() : negativeButtonTitle.toUpperCase(), negativeClickListener);
        }
        
        if (positiveClickListener != null)
        {
            builder.setPositiveButton((positiveButtonTitle == null) ? res.getString(R.string.UT000000).toUpperCase() : positiveButtonTitle.toUpperCase(), positiveClickListener);
        }
        
        builder.setDisplaySpinner(displaySpinner);
        
        ARAlertDialog alertViewDialog = builder.create();
        alertViewDialog.setCanceledOnTouchOutside(isCancelable);
        alertViewDialog.show();
        
        return alertViewDialog;
    }
    
    @UiThread
    public ARAlertDialog displayAlertDialog(String title,
                                            String message,
                                            View.OnClickListener negativeClickListener,
                                            View.OnClickListener positiveClickListener,
                                            boolean displaySpinner,
                                            boolean isCancelable,
                                            DialogInterface.OnCancelListener onCancelClickListener)
    {
        // Passes null titles, so each button present gets its default resource label.
        return displayAlertDialog(title, message, null, negativeClickListener, null, positiveClickListener, displaySpinner, isCancelable, onCancelClickListener);
    }

    public void setPlayingState(@NonNull PLAYING_STATE playingState)
    {
        // The assignment is conditional, but the UI refresh below is posted in every case.
        if (mPlayingState != playingState)
        {
            mPlayingState = playingState;
        }
        Activity activity = getActivity();
        if (activity  != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Reads the fields when the runnable runs, so the newest playing state and GPS
                    // fix are drawn even if they changed after posting.
                    updateGraphicalPlayingState(mPlayingState, gpsFixed);
                }
            });
        }
    }

    @UiThread
    public void updateGraphicalPlayingState(@NonNull PLAYING_STATE playingState, boolean gpsFixed)
    {
        Log.d(TAG, "updateGraphicalPlayingState " + playingState + " " + gpsFixed);

        if (playButton != null)
        {
            // GPS only picks the theme. The button is enabled here whether or not there is a fix.
            playButton.setARTheme(gpsFixed ? buttonsTheme : disabledPlayButtonTheme);
            if (!playButton.isEnabled())
            {
                playButton.setEnabled(true);
            }
            playButton.setBackgroundResource((playingState == PLAYING_STATE.PLAYING) ? R.drawable.common_icn_wait : R.drawable.common_icn_play);
        }
        if (stopButton != null)
        {
            if (!stopButton.isEnabled())
            {
                stopButton.setEnabled(true);
            }
            // Visible while PLAYING or PAUSED, and INVISIBLE when STOPPED so the layout keeps its
            // space.
            stopButton.setVisibility((playingState == PLAYING_STATE.STOPPED) ? View.INVISIBLE : View.VISIBLE);
        }
        if (folderButton != null)
        {
            // Saved plans can only be opened while nothing is running.
            folderButton.setEnabled(playingState == PLAYING_STATE.STOPPED);
        }
    }

    public void showVideo()
    {
        // When detached or after the state has been saved, this does nothing at all, including the
        // alert setup.
        if (isAdded() && isVideoCommitAllowed())
        {
            // Guarded so that repeated calls, for example from every drawer slide, add only one
            // video child fragment.
            if (mVideoControllerFragment == null)
            {
                videoRenderingView.setVisibility(View.VISIBLE);
                videoRenderingView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Tapping the video inset saves the current plan state with a null
                        // argument and then asks the activity to switch to piloting.
                        parent.requestSaveCurrentState(null);
                        ((MainARActivity) getActivity()).requestPiloting();
                    }
                });

                MainARActivity act = (MainARActivity) getARActivity();

                // The decoder fragment is created for the connected controller class. Any other
                // controller gets no video, although the container was already made visible above.
                if (act.getDeviceController() instanceof ARDrone3DeviceController)
                {
                    mVideoControllerFragment = new ARVideoViewController(ARCODECS_TYPE_ENUM.ARCODECS_TYPE_VIDEO_H264_FFMPEG, true, ARDrone3DeviceController.class);
                }
                else if (act.getDeviceController() instanceof FixedWingDeviceController)
                {
                    mVideoControllerFragment = new ARVideoViewController(ARCODECS_TYPE_ENUM.ARCODECS_TYPE_VIDEO_H264_FFMPEG, true, FixedWingDeviceController.class);
                }
                else
                {
                    mVideoControllerFragment = null;
                }

                if (mVideoControllerFragment != null)
                {
                    getChildFragmentManager().beginTransaction().add(R.id.videoRenderingView, mVideoControllerFragment).commit();
                }
            }
            // The alert displayer lives alongside the video and is bound to alertView. An alert
            // state requested while it did not exist is applied now.
            if (alertDisplayer == null)
            {
                alertDisplayer = new ARFlightPlanAlertDisplayer();
                alertDisplayer.init(getActivity(), alertView);
            }
            if (alertState != null)
            {
                changeAlertDisplay(alertState);
            }
        }
    }

    public void hideVideo()
    {
        // When the fragment is being removed or commits are blocked, everything is kept, including
        // mVideoControllerFragment, so a later showVideo will not add a second child.
        if (isRemoving() || !isVideoCommitAllowed())
        {
            return;
        }
        if (mVideoControllerFragment != null)
        {
            videoRenderingView.setVisibility(View.INVISIBLE);
            videoRenderingView.setOnClickListener(null);
            getChildFragmentManager().beginTransaction().remove(mVideoControllerFragment).commit();
            mVideoControllerFragment = null;
        }
        if (alertDisplayer != null)
        {
            // Stops any running alert before releasing it. changeAlertDisplay then skips its work
            // until showVideo creates a new displayer.
            alertDisplayer.stopAlert();
            alertDisplayer.release();
            alertDisplayer = null;
        }
    }

    @UiThread
    public void updateConnectedStateUi()
    {
        if (isAdded())
        {
            MainARActivity mainARActivity = (MainARActivity) getActivity();
            DeviceController devCtrl = mainARActivity.getDeviceController();
            // Only controllers that implement the streaming interface are asked to start video
            // before the inset is shown.
            if (devCtrl instanceof DeviceControllerVideoStreamControl)
            {
                ((DeviceControllerVideoStreamControl) devCtrl).enableVideoStreaming(true);
            }

            showVideo();

            updateGraphicalPlayingState(mPlayingState, gpsFixed);

            mDrone3TelemetryBar.updateConnectedStateUi(ARProductUtils.getCurrentConnectedProduct(mainARActivity));
        }
    }

    @UiThread
    public void updateDisconnectedStateUi(boolean fromUiChange)
    {
        boolean fragmentAdded = isAdded();
        if (fragmentAdded)
        {
            hideVideo();

            // Draws a stopped state with no GPS fix without changing mPlayingState or gpsFixed, so
            // a later reconnection redraws from the real values.
            updateGraphicalPlayingState(PLAYING_STATE.STOPPED, false);

            mDrone3TelemetryBar.updateDisconnectedStateUi(fragmentAdded);
        }

        // This step runs even when the fragment is not added, so the parent must be set.
        // Disconnects not triggered by the UI reset the bitmask to EDITION_ENABLED alone.
        if (!fromUiChange)
        {
            // edition allowed, locked
            parent.setEditionState(FlightPlanConstants.EDITION_ENABLED);
        }
    }

    public void changeAlertDisplay(ARAlertUtils.AlertState alertState)
    {
        // Stored before any check, so the state is kept for showVideo when the displayer is not
        // ready yet.
        this.alertState = alertState;
        if (isAdded() && alertDisplayer != null && alertDisplayer.isInitialized())
        {
            Activity activity = getActivity();
            // Only PRESENT and GONE trigger work. The runnables check the displayer again because
            // hideVideo may release it between posting and running.
            if (alertState == ARAlertUtils.AlertState.PRESENT)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (alertDisplayer != null)
                        {
                            alertDisplayer.startAlert();
                        }
                    }
                });
            }
            else if (alertState == ARAlertUtils.AlertState.GONE)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (alertDisplayer != null)
                        {
                            alertDisplayer.stopAlert();
                        }
                    }
                });
            }
        }
    }

    public void setPlayButtonEnabled(final boolean enabled)
    {
        // Posting to the button's own queue lets callers on any thread change the enabled state.
        playButton.post(new Runnable() {
            @Override
            public void run() {
                playButton.setEnabled(enabled);
            }
        });
    }

    public void setFolderButtonEnabled(final boolean enabled)
    {
        folderButton.post(new Runnable() {
            @Override
            public void run() {
                folderButton.setEnabled(enabled);
            }
        });
    }

    @UiThread
    public void setTimelineButtonEnabled(boolean enabled)
    {
        timelineButton.setEnabled(enabled);
    }

    public boolean isVideoCommitAllowed()
    {
        return allowCommit;
    }

    @UiThread
    public void setProductCharacteristics(@NonNull ProductCharacteristics productCharacteristics, ARDISCOVERY_PRODUCT_ENUM product)
    {
        // May be called before the views exist. The limits are stored in fields so initUI can size
        // the sliders later, and existing sliders are updated at once.
        this.product = product;
        productMaxAltitude = productCharacteristics.getMaxAltitude();
        productMaxSpeed = productCharacteristics.getMaxHorizontalSpeed();

        if (productTextView != null)
        {
            productTextView.setText(ARDiscoveryService.getProductName(product));
        }
        if (altitudeSeekBar != null)
        {
            altitudeSeekBar.getSlider().setMaxProgressValue((int)productMaxAltitude);
        }
        if (speedSeekBar != null)
        {
            // This product has no speed slider and no timeline. Other products get the slider back
            // with the offset-by-one maximum.
            if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE)
            {
                speedSeekBar.setVisibility(View.INVISIBLE);
            }
            else
            {
                speedSeekBar.setVisibility(View.VISIBLE);
                speedSeekBar.getSlider().setMaxProgressValue(productMaxSpeed - 1);
            }
        }
        if (product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE)
        {
            setTimelineButtonEnabled(false);
        }
    }

    @WorkerThread
    public void setGpsFixedState(boolean gpsFixedState)
    {
        // Always recorded, even when the button does not exist yet, so the next
        // updateGraphicalPlayingState uses the right value.
        gpsFixed = gpsFixedState;
        if (playButton != null)
        {
            Activity activity = getActivity();
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        playButton.setARTheme(gpsFixed ? buttonsTheme : disabledPlayButtonTheme);
                    }
                });
            }
        }
    }

    @Override
    public void onStop()
    {
        // Cleared before the superclass stops, matching onSaveInstanceState.
        allowCommit = false;
        super.onStop();
    }

    @UiThread
    public void setFlightPlanTitle(String title)
    {
        // A null or empty title is replaced by a default resource string.
        titleTextView.setText(TextUtils.isEmpty(title) ? getString(R.string.UT007001) : title);
    }

    @UiThread
    public void poiEditionStarted(FlightPlanPoi poi)
    {
        // Set first, so fade calls made during the switch are ignored.
        poiEditionStarted = true;

        setSpeedProgressBarEnabled(false);
        // Only altitude can be edited for a POI. The altitude is rounded to the nearest metre for
        // the slider, so 42.6 becomes 43, and the POI index becomes the slider's target.
        setAltitudeProgressBarEnabled(true);
        setAltitudeProgressBarValue(ARFlightPlanMapController.POINT_POI, poi.getIndex(), Math.round(poi.getAltitude()));
        // The POI colour tints the buttons' themes, and refreshButtonView is called below so the
        // new colours are drawn.
        poiInvalidateButtonTheme.getColorSetNormal().setForegroundColor(poi.getColor());
        poiValidateButtonTheme.getColorSetNormal().setBackgroundColor(poi.getColor());

        // Undo, redo, stop and the altitude slider stay on screen. Every other main control is
        // hidden while the validate and invalidate pair is shown.
        backButton.setVisibility(View.INVISIBLE);
        editButton.setVisibility(View.INVISIBLE);
        timelineButton.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        speedSeekBar.setVisibility(View.INVISIBLE);
        myLocationButton.setVisibility(View.INVISIBLE);
        viewTypeButton.setVisibility(View.INVISIBLE);
        folderButton.setVisibility(View.INVISIBLE);

        validatePoiEditionButton.setVisibility(View.VISIBLE);
        validatePoiEditionButton.refreshButtonView();
        invalidatePoiEditionButton.setVisibility(View.VISIBLE);
        invalidatePoiEditionButton.refreshButtonView();
    }

    @UiThread
    public void poiEditionEnded()
    {
        poiEditionStarted = false;

        // Both sliders end disabled until the parent selects another point, and the POI pair is
        // set to GONE so it takes no layout space.
        setSpeedProgressBarEnabled(false);
        setAltitudeProgressBarEnabled(false);
        backButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.VISIBLE);
        timelineButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        speedSeekBar.setVisibility(View.VISIBLE);
        myLocationButton.setVisibility(View.VISIBLE);
        viewTypeButton.setVisibility(View.VISIBLE);
        folderButton.setVisibility(View.VISIBLE);

        validatePoiEditionButton.setVisibility(View.GONE);
        invalidatePoiEditionButton.setVisibility(View.GONE);
    }
}
