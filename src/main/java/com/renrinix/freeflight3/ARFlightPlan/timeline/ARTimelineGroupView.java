/*
 * Shows a flight plan as a horizontal, scrollable and zoomable timeline of columns. Each column
 * ends at a checkpoint: a waypoint or a navigator action. During layout the column list is built
 * once from the waypoint action provider with TimelineColumnListGenerator. The columns visible for
 * mStartDrawX and mScaleFactor are then found, child cells for their attached actions are taken
 * from the adapter, and cells of columns that scrolled away go into a recycle queue. onDraw paints
 * the waypoint line, markers, altitudes and durations under the cells. Gestures scroll, fling,
 * zoom, report taps, and turn a long press into removing an action and starting a drag. Drag
 * events show a placeholder, scroll near the edges and, on drop, edit both the columns and the
 * provider's action stream. setAdapter and setActionEditor must both be called before anything is
 * laid out.
 */
package com.renrinix.freeflight3.ARFlightPlan.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.google.android.gms.maps.model.LatLng;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.arplan.ARTimelineCell;
import com.renrinix.freeflight3.ARFlightPlan.action.FlightPlanTimelineAction;
import com.renrinix.freeflight3.ARFlightPlan.action.OnActionValueSavedListener;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionFPRecord;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionFPTakeOff;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionFPTakePicture;
import com.renrinix.freeflight3.ARFlightPlan.action.TimelineActionType;
import com.renrinix.freeflight3.ARFlightPlan.model.DelayAction;
import com.renrinix.freeflight3.ARFlightPlan.model.FlightPlanActionFactory;
import com.renrinix.freeflight3.ARFlightPlan.model.IActionStreamEditor;
import com.renrinix.freeflight3.ARFlightPlan.model.IWayPointActionProvider;
import com.renrinix.freeflight3.ARFlightPlan.model.PanoramaAction;
import com.renrinix.freeflight3.ARFlightPlan.model.StartImageCaptureAction;
import com.renrinix.freeflight3.ARFlightPlan.model.TiltAction;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;
import com.renrinix.freeflight3.flightplan.ARFlightPlanUtils;
import com.renrinix.freeflight3.flightplan.FlightPlanConstants;
import com.renrinix.freeflight3.flightplan.GLWayPoint;
import com.renrinix.freeflight3.flightplan.R;
import com.renrinix.freeflight3.flightplan.model.FlightPlanAction;
import com.renrinix.freeflight3.flightplan.model.FlightPlanWayPoint;
import com.renrinix.freeflight3.productscharacteristics.ProductCharacteristics;
import com.renrinix.freeflight3.productscharacteristics.ProductCharacteristicsFactory;
import com.renrinix.freeflight3.utils.GoogleMapUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class ARTimelineGroupView extends ViewGroup implements View.OnDragListener, OnActionValueSavedListener {

    /**
     * Log tag for the error messages written by addActionForColumn and addNavigationAction.
     */
    private static final String TAG = ARTimelineGroupView.class.getSimpleName();
    /**
     * Bundle keys that onSaveInstanceState and onRestoreInstanceState use to store the parent
     * state and the product values.
     */
    private static final String STATE_PARENT_INSTANCE = "STATE_PARENT_INSTANCE";
    private static final String STATE_MIN_ALTITUDE = "STATE_MIN_ALTITUDE";
    private static final String STATE_MAX_ALTITUDE = "STATE_MAX_ALTITUDE";
    private static final String STATE_TAKEOFF_DURATION = "STATE_TAKEOFF_DURATION";
    private static final String STATE_UPWARDS_SPEED = "STATE_UPWARDS_SPEED";
    private static final String STATE_DOWNWARDS_SPEED = "STATE_DOWNWARDS_SPEED";
    private static final String STATE_LANDING_SPEED = "STATE_LANDING_SPEED";

    /**
     * Describes the highlighted drop target while an action is dragged. An index of -1 hides it.
     * The index may equal the column count, which means the empty slot after the last column. The
     * section picks the vertical band, and the color comes from the dragged action.
     */
    private static class PlaceHolderParam {
        private int placeHolderIndex = -1;
        private int placeHolderSection;
        private int placeHolderColor;
    }

    /**
     * Ordered columns, each holding its end position in unscaled pixels, so a column spans from
     * the previous column's end (or 0) to its own end. Null or empty makes onLayout rebuild the
     * list.
     */
    private List<TimelineColumn> mColumnParams;
    private Handler mHandler;
    private Paint linePaint;
    private Paint textPaint;
    /**
     * Action currently shown, mapped to its cell. A media action spanning several columns is one
     * key, so it gets a single cell.
     */
    private HashMap<FlightPlanTimelineAction, ARTimelineCell> childActionViewMap;
    /**
     * Filled by the generator. Links timeline actions to the model actions that saveActionValue
     * edits and that getActionStream uses to locate a navigator point.
     */
    private HashMap<FlightPlanTimelineAction, FlightPlanAction> mActionMap;


    /**
     * Drives flings; onLayout reads its current x as the scroll offset while it runs.
     */
    protected Scroller scroller = new Scroller(getContext());
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;

    /**
     * Horizontal scroll offset in scaled pixels, subtracted from every scaled position.
     * calibrateStartDrawX keeps it between 0 and maxStartDrawX.
     */
    private float mStartDrawX = 0;
    /**
     * Zoom multiplier applied by uniformToScale. ScaleListener clamps it to [0.1, 4], and
     * computeMaxDrawX may raise it so the content fills the view.
     */
    private float mScaleFactor = 1.f;
    /**
     * Pixels per log10 unit in getTimeDurationDis. autoInitColumnParam resets it to 1, then grows
     * it so columns meet the minimum width and fill the view.
     */
    private float durationCoeff = 1.f;
    /**
     * Width of the trailing empty slot after the last column. It starts at 80dp and is scaled
     * together with the columns.
     */
    private float mMinColumnWidth;

    /**
     * Compared with each waypoint's getIndex(); the matching waypoint is drawn as a filled circle.
     */
    private int mSelectedWPIndex = -1;
    private float mTotalTime = 0.0f;
    /**
     * Visible column range from the last layout, or -1 before any layout. The next layout diffs it
     * against the new range to find cells to recycle, and onDraw and drop hit-testing also read
     * it.
     */
    private int leftmostCheckPointIndex = -1;
    private int rightmostCheckPointIndex = -1;

    /**
     * Dimension resource that also sizes the margins, the drag hit band and the auto-scroll edge
     * zones.
     */
    private float wayPointRadius;

    /**
     * Applied to the scroller only on API 11 and up, where Scroller.setFriction exists.
     */
    private static final float FLING_FRICTION = 0.009f;

    /**
     * Held weakly so the view does not keep the listener alive; getActionListener may therefore
     * return null.
     */
    private WeakReference<TimeLineInterActionListener> actionListener;
    private ARTimelineGroupAdapter adapter;
    private PlaceHolderParam placeHolderParam = new PlaceHolderParam();
    private IWayPointActionProvider mWayPointActionProvider;

    /**
     * FIFO of removed child views, handed back to adapter.getView as the view to reuse. poll
     * returns null when it is empty.
     */
    private Queue<View> mRemovedViewsCache = new ArrayDeque<View>();

    /**
     * Take-off action that belongs to no column. It is shown over column 0 whenever that column is
     * visible, tapping column 0's navigator band reports it, and a long press cannot pick it up.
     */
    private TimelineActionFPTakeOff mAutoTakeOffAction = new TimelineActionFPTakeOff();

    public ARTimelineGroupView(Context context) {
        super(context);
        init();
    }

    public ARTimelineGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ARTimelineGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        mHandler = new Handler();
        // A ViewGroup skips onDraw by default; without this the waypoint line and durations would
        // never be painted.
        setWillNotDraw(false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            scroller.setFriction(FLING_FRICTION);
        }

        this.setOnDragListener(this);
        // Used for the 100 ms buzz when a long press picks up an action.
        mVibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
        childActionViewMap = new HashMap<FlightPlanTimelineAction, ARTimelineCell>();
        mActionMap = new HashMap<FlightPlanTimelineAction, FlightPlanAction>();

        // The top margin equals one radius and the bottom margin two radii; the band between the
        // cells and the bottom edge holds the waypoint line.
        wayPointRadius = getResources().getDimension(R.dimen.timeline_waypoint_Radius);
        topMargin = wayPointRadius;
        bottomMargin = 2*wayPointRadius;

        // Half of the divider is trimmed from each side of every cell, which leaves a 2dp gap
        // between neighbouring cells.
        mDividerWidth = ARFlightPlanUtils.dp2pixel(2);
        nonMediaActionPadding = ARFlightPlanUtils.dp2pixel(2);

        linePaint = new Paint();
        textPaint = new Paint();
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        // Every event goes to the scale detector first so a pinch is tracked alongside scrolling.
        // The gesture detector's result decides whether the event is consumed.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mScaleDetector.onTouchEvent(event);
                return mGestureDetector.onTouchEvent(event);
            }
        });
    }

    private float topMargin;
    private float bottomMargin;
    private float mDividerWidth; //space between each two timeline column,
    private float nonMediaActionPadding; //the space between parameter settings layer and media action layer
    /**
     * Only saved and restored with the instance state in this view.
     */
    private float takeOffDuration;

    /**
     * Vertical speeds used by the private computeTimeDuration overload.
     */
    private float upwardsSpeed;
    private float downwardsSpeed;
    private float landingSpeed;
    /**
     * Altitude range used to color waypoints and lines, and to find the middle altitude for the
     * two-part gradient.
     */
    private float wpMaxAltitude;
    private float wpMinAltitude;

    /**
     * onLayout does nothing until both an adapter and an action provider are set.
     */
    private boolean isReady() {
        return adapter != null && mWayPointActionProvider != null;
    }

    /**
     * Clears all views and force a complete relayout of the flightplan timeline
     *
     */
    public void refreshView() {
        refreshView(mSelectedWPIndex);
    }

    /**
     * Clears all views and force a complete relayout of the flightplan timeline with the specified selected waypoint id
     * @param selectedWPIndex : a valid selected waypoint id in the waypoint list
     */
    public void refreshView(int selectedWPIndex) {
        // Setting the columns to null makes the next onLayout rebuild them from the provider.
        // Resetting the range to -1 skips the old/new range diff, because every cell has just been
        // removed.
        mSelectedWPIndex = selectedWPIndex;
        removeAllViewsInLayout();
        if(mColumnParams != null) {
            mColumnParams.clear();
        }
        mColumnParams = null;
        rightmostCheckPointIndex = -1;
        leftmostCheckPointIndex = -1;

        requestLayout();
    }

    @Override
    public void removeAllViewsInLayout() {
        // Each child is queued for reuse before the parent detaches it. Clearing the map
        // afterwards makes every visible action get a fresh cell on the next layout.
        for(int i = 0 ; i < getChildCount() ; i++) {
            recycleView(getChildAt(i));
        }
        super.removeAllViewsInLayout();
        childActionViewMap.clear();
    }

    /**
     * Layout is requested only when the provider is already set. setActionEditor requests nothing,
     * so if it is called second the caller must trigger a layout, for example through refreshView.
     */
    public void setAdapter(ARTimelineGroupAdapter adapter) {
        this.adapter = adapter;

        if (isReady()) {
            requestLayout();
        }
    }

    public void setActionEditor(@NonNull IWayPointActionProvider wayPointActionManager) {
        mWayPointActionProvider = wayPointActionManager;
    }

    public void setActionInterface(TimeLineInterActionListener actionListener) {
        // A null argument leaves the previously set listener in place.
        if(actionListener != null) {
            this.actionListener = new WeakReference<TimeLineInterActionListener>(actionListener);
        }
    }

    private TimeLineInterActionListener getActionListener() {
        return actionListener == null ? null : actionListener.get();
    }

    /**
     * Minimum on-screen width of a column: 80dp converted to pixels.
     */
    private float getVisibleMinDis() {
        return ARFlightPlanUtils.dp2pixel(80);
    }

    private void autoInitColumnParam(int viewWidth) {
        // Cleared because the generator refills it with the links for the new column list.
        mActionMap.clear();

        if(mColumnParams != null) {
            mColumnParams.clear();
        }
        durationCoeff = 1;
        mMinColumnWidth = getVisibleMinDis();

        ProductCharacteristics productCharacteristics = null;
        TimeLineInterActionListener listener = getActionListener();

        // Product values come from the listener when it supplies them; otherwise the factory's
        // characteristics for a fixed product are used.
        if(listener != null) {
            productCharacteristics = listener.getProductCharacteristics();
        }

        if(productCharacteristics == null) {
            productCharacteristics = ProductCharacteristicsFactory.create(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
        }

        TimelineColumnListGenerator generator = new TimelineColumnListGenerator(mActionMap, productCharacteristics, mMinColumnWidth);

        mColumnParams = generator.generate(mWayPointActionProvider);

        if(!mColumnParams.isEmpty()) {
            float curMinWidth = generator.getCurrentMinColumnWidth();
            List<Float> columnWidths = generator.getColumnWidths();

            // When the narrowest column is below 80dp, durationCoeff is scaled so it reaches 80dp,
            // and each column not already at mMinColumnWidth widens by width*(coeff-1). delta
            // accumulates, so each end also moves by the growth of all earlier columns. Example:
            // widths 100, 80, 50 with coeff 2 and a minimum of 80 shift the ends by 100, 100 and
            // 150.
            if(curMinWidth < getVisibleMinDis()) {
                durationCoeff *= getVisibleMinDis() / curMinWidth;

                float delta = 0;
                for(int i = 0 ; i < mColumnParams.size() ; i++) {
                    if(columnWidths.get(i) != mMinColumnWidth) {
                        delta += columnWidths.get(i) * (durationCoeff - 1);
                    }

                    mColumnParams.get(i).setEndPosition(mColumnParams.get(i).getEndPosition() + delta);
                }

            }

            // stretch the columns so that the timeline fills the view width
            float scaleFactor = 1;
            // Timeline length is the last end plus the trailing slot minus one radius. If that is
            // shorter than the view, every end is multiplied so the timeline fills the width.
            // Example: length 500 in a 1000px view gives factor 2. The slot width and
            // durationCoeff are scaled too, so later getTimeDurationDis widths stay consistent.
            float lastEndPostion = mColumnParams.get(mColumnParams.size() - 1).getEndPosition() + mMinColumnWidth - wayPointRadius;
            if(lastEndPostion < viewWidth) {
                scaleFactor = viewWidth / lastEndPostion;
            }

            if(scaleFactor != 1) {
                for(TimelineColumn column : mColumnParams) {
                    column.setEndPosition(uniformToScale(column.getEndPosition(), scaleFactor));
                }
                mMinColumnWidth *= scaleFactor;
                durationCoeff *= scaleFactor;
            }
        }

        // Total time is taken and reported even when the generator produced no columns.
        mTotalTime = generator.getTotalTime();

        notifyTotalTimeChanged();
    }

    private void notifyTotalTimeChanged() {
        // Skipped when no listener was set or it has been collected.
        if(actionListener != null && actionListener.get() != null) {
            actionListener.get().onTotalTimeChanged(mTotalTime);
        }
    }

    /**
     * Uses the vertical speeds stored by setProductCharacteristics.
     */
    private float computeTimeDuration(LatLng startPoint, float startAltitude, LatLng endPoint, float endAltitude, float horizontalSpeed) {
        return computeTimeDuration(startPoint, startAltitude, endPoint, endAltitude, horizontalSpeed, downwardsSpeed, upwardsSpeed);
    }

    /**
     * Calculate the min time duration between two waypoints considering the horizontal speed and vertical speed
     * @param startPoint The latitude/longitude of the first waypoint
     * @param startAltitude The altitude of the first waypoint
     * @param endPoint The latitude/longitude of the second waypoint
     * @param endAltitude  The altitude of the second waypoint
     * @param horizontalSpeed The selected horizontal speed
     * @param downwardsSpeed The downwards speed
     * @param upwardsSpeed The upwards speed
     * @return The flight duration from start waypoint to end waypoint
     */
    public static float computeTimeDuration(LatLng startPoint, float startAltitude, LatLng endPoint, float endAltitude, float horizontalSpeed, float downwardsSpeed, float upwardsSpeed) {


        // Horizontal time uses the distance at altitude 0. Vertical time uses the downwards speed
        // when descending and the upwards speed otherwise. The larger of the two is returned.
        // Example: 100 m at 10 m/s is 10 s and a 30 m climb at 2 m/s is 15 s, so the result is 15.
        float disDuration = GoogleMapUtils.getDistanceBetween(startPoint, 0.0, endPoint, 0.0) / horizontalSpeed;
        float altDuration = Math.abs(startAltitude - endAltitude) / ((startAltitude > endAltitude) ? downwardsSpeed : upwardsSpeed) ;

        return Math.max(disDuration, altDuration);
    }

    private float getTimeDurationDis(float timeDuration) {
        return getTimeDurationDis(durationCoeff, timeDuration);
    }

    /**
     * The logarithmic scale pixel representation of the flight duration. Logarithmic scale compacts
     * long duration values and stretches short duration values.
     * @param durationCoeff a constant defining the increment step in pixel for the logarithmic function
     * @param timeDuration the actual time duration in seconds
     * @return the pixel representation of the time duration
     */
    public static float getTimeDurationDis(float durationCoeff, float timeDuration) {

        // A zero duration is allowed; only a negative one dumps the stack and throws.
        if (timeDuration < 0) {
            Thread.dumpStack();
            throw new IllegalStateException("Oops, time duration is negative...");
        }

        // Width is log10((t+1)*10) times the coefficient, so it is never below one coefficient.
        // Example with coeff 40: t=0 gives 40, t=9 gives 80, t=99 gives 120, so long waits stay
        // compact.
        return (float)Math.log10( (timeDuration + 1f) * 10) * durationCoeff;
    }

    private void shiftCheckPoint(int ownerIndex, float delta) {
        // Moves the given column's end and every later end by delta, which widens that column and
        // keeps all later widths unchanged.
        for(int i = ownerIndex ; i < mColumnParams.size() ; i++) {
            mColumnParams.get(i).setEndPosition(mColumnParams.get(i).getEndPosition() + delta);
        }
    }

    /**
     * Converts an unscaled content position to scaled pixels; screen x is this minus mStartDrawX.
     */
    private float uniformToScale(float realDis, float scale) {
        return realDis * scale;
    }

    private float uniformToScale(float realDis) {
        return uniformToScale(realDis, mScaleFactor);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (isReady()) {
            // Since an empty result is never cached as non-empty, generation is retried on each
            // layout until the provider yields columns.
            if(mColumnParams == null || mColumnParams.isEmpty()) {
                autoInitColumnParam(getWidth());
            }

            // With no columns there is nothing to place, and the stored visible range keeps its
            // previous value.
            if(mColumnParams.isEmpty()) {
                return;
            }

            // During a fling the scroller's position replaces the scroll offset.
            if(scroller.computeScrollOffset()) {
                mStartDrawX = scroller.getCurrX();
            }

            // The offset must be clamped before the visible range is computed, or indices could
            // point past the content. invalidate makes onDraw repaint the line for the new offset.
            calibrateStartDrawX();
            invalidate();
            // Cells are synced for the new range first; the range is stored afterwards because
            // removeNonVisibleViewAddVisibleView diffs against the previous one.
            int[] showingIndex = computerVisibleColumnIndex();
            removeNonVisibleViewAddVisibleView(showingIndex);
            leftmostCheckPointIndex = showingIndex[0];
            rightmostCheckPointIndex = showingIndex[1];

            // While a fling is running, a layout is posted for the next animation frame so the
            // timeline keeps moving.
            if(!scroller.isFinished()) {
                ViewCompat.postOnAnimation(ARTimelineGroupView.this, requestLayoutRunnable);
            }
        }
    }

    private void calibrateStartDrawX() {
        //nagative position to 0
        mStartDrawX = mStartDrawX < 0 ? 0 : mStartDrawX;

        //check if out of max mStartDrawX
        maxStartDrawX = computeMaxDrawX();
        mStartDrawX = mStartDrawX > maxStartDrawX ? maxStartDrawX : mStartDrawX;
    }

    private void removeNonVisibleViewAddVisibleView(int[] showingIndex) {
        Set<Integer> viewToRemoveCheckPointIndexs = new HashSet<>();
        // Only columns that were in the previous range but fall outside the new one are collected,
        // and only when both ranges exist and differ.
        if(leftmostCheckPointIndex != -1 && rightmostCheckPointIndex != -1) {
            if(leftmostCheckPointIndex != showingIndex[0] || rightmostCheckPointIndex != showingIndex[1]) {
                for(int i = leftmostCheckPointIndex ; i <= rightmostCheckPointIndex ; i++) {
                    if(i < showingIndex[0] || i > showingIndex[1]) {
                        viewToRemoveCheckPointIndexs.add(i);
                    }
                }
            }
        }

        // A set removes duplicates, so a media action spanning several visible columns yields one
        // cell.
        Set<FlightPlanTimelineAction> actionToShowList = new HashSet<>();
        for(int i = showingIndex[0] ; i <= showingIndex[1] ; i++) {
            List<FlightPlanTimelineAction> list = mColumnParams.get(i).getAttachedActions();
            if (list != null){

                actionToShowList.addAll(list);
            }
        }

        if (showingIndex[0] == 0) {
            actionToShowList.add(mAutoTakeOffAction);
        }

        // A leaving column's cells are kept when their action is still attached to a visible
        // column, for example a media run that extends into view.
        if(viewToRemoveCheckPointIndexs.size() > 0) {

            for (Integer index : viewToRemoveCheckPointIndexs) {
                removeAllViewForCheckPoint(index, actionToShowList);
            }
        }

        // Missing cells are created. The adapter receives a recycled view, or null when the queue
        // is empty. Registering this view as the value-saved listener routes cell edits into
        // saveActionValue.
        for(FlightPlanTimelineAction action : actionToShowList) {
            if(childActionViewMap.get(action) == null) {
                action.setActionValueSavedListener(this);
                View newChildView = adapter.getView(action, getRecycledView(), this);
                childActionViewMap.put(action, (ARTimelineCell)newChildView);
                // Media cells are inserted at index 0 so they are drawn beneath the navigator and
                // tilt cells, which are appended and sit inside the media band's height.
                if (action instanceof TimelineActionFPTakePicture || action instanceof TimelineActionFPRecord) {
                    addViewInLayout(newChildView, 0, newChildView.getLayoutParams(), true);
                } else {
                    addViewInLayout(newChildView, -1, newChildView.getLayoutParams(), true);
                }
            }
        }

        positionChildren(showingIndex, actionToShowList);
    }

    /**
     * Places one cell per action. Removing each action from the set once it is placed stops a
     * media action shared by several columns from being laid out again.
     */
    private void positionChildren(int[] showingIndex, Set<FlightPlanTimelineAction> actionToShowList) {

        int startCheckPointIndex;
        int endCheckPointIndex;
        View childView;
        TimelineActionType actionEnum;

        if(actionToShowList != null && !actionToShowList.isEmpty()) {
            for (int i = showingIndex[0] ; i <= showingIndex[1] ; i++) {
                List<FlightPlanTimelineAction> list = mColumnParams.get(i).getAttachedActions();
                if (list != null) {
                    for (FlightPlanTimelineAction action : list) {
                        if (actionToShowList.contains(action)) {
                            actionToShowList.remove(action);
                            startCheckPointIndex = i;
                            endCheckPointIndex = i;

                            // A media cell spans its whole contiguous run, even columns outside
                            // the visible range, so it can extend past the screen edges.
                            if (action instanceof TimelineActionFPTakePicture || action instanceof TimelineActionFPRecord) {
                                Pair<Integer, Integer> range = getMediaActionRange(i);
                                if (range != null) {
                                    startCheckPointIndex = range.first;
                                    endCheckPointIndex = range.second;
                                }
                            }
                            childView = childActionViewMap.get(action);
                            actionEnum = TimelineActionType.getActionType(action);
                            measureAndLayoutActionView(actionEnum, childView, startCheckPointIndex, endCheckPointIndex);
                        }
                    }
                }
            }

            // The take-off cell belongs to no column and is placed over column 0 after the loop.
            if (showingIndex[0] == 0) {
                measureAndLayoutActionView(TimelineActionType.ACTION_TAKEOFF, childActionViewMap.get(mAutoTakeOffAction), 0, 0);
            }
        }
    }

    private void measureAndLayoutActionView(@NonNull TimelineActionType actionEnum, @NonNull View actionView, int startCPI, int endCPI) {
        // The height left after the margins and three radii for the waypoint line is split into 7
        // units. Example: height 400, radius 20 (top 20, bottom 40) gives (400-20-40-60)/7 = 40px
        // per unit.
        float mediaActionHeight = (getHeight() - topMargin - bottomMargin - 3 * wayPointRadius) / 7;

        float left;
        // The left edge is the previous column's end, or 0 for the first column.
        if (startCPI == 0) {
            left = 0;
        } else {
            left = mColumnParams.get(startCPI - 1).getEndPosition();
        }
        // Content positions become screen x by scaling and subtracting the scroll offset. Half a
        // divider is then trimmed on each side.
        left = uniformToScale(left);
        left -= mStartDrawX;
        left += mDividerWidth / 2;

        float right = uniformToScale(mColumnParams.get(endCPI).getEndPosition());
        right -= mStartDrawX;
        right -= mDividerWidth / 2;

        float top = getPaddingTop() + topMargin;
        float bottom = top;
        // Media cells fill units 0-7. Navigator-type cells fill units 1-4 and tilt cells units
        // 4-7, each inset by the padding. Any other type leaves top equal to bottom, which gives a
        // zero-height cell.
        switch (actionEnum) {
            case ACTION_PHOTO:
            case ACTION_RECORD:
                bottom += 7 * mediaActionHeight;
                break;

            case ACTION_ROTATE:
            case ACTION_WAIT:
            case ACTION_LANDING:
            case ACTION_TAKEOFF:
                left += nonMediaActionPadding;
                right = right - nonMediaActionPadding;
                top += nonMediaActionPadding + mediaActionHeight;
                bottom += 4 * mediaActionHeight - nonMediaActionPadding;
                break;

            case ACTION_TILT:
                left += nonMediaActionPadding;
                right = right - nonMediaActionPadding;
                top += 4 * mediaActionHeight + nonMediaActionPadding;
                bottom += 7 * mediaActionHeight - nonMediaActionPadding;
                break;
        }

        // Sizes are rounded and measured EXACTLY, so each cell fills its computed rectangle.
        int childWidth = (int) Math.rint(right - left);
        int childHeight = (int) Math.rint(bottom - top);
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        actionView.measure(widthMeasureSpec, heightMeasureSpec);
        actionView.layout((int)Math.rint(left), (int)Math.rint(top), (int)Math.rint(right), (int)Math.rint(bottom));
    }

    /**
     * Removes the cells of a column's media, navigator and tilt actions unless the visible set
     * still needs them. For column 0 it also removes the take-off cell.
     */
    private void removeAllViewForCheckPoint(int checkPointIndex, Set<FlightPlanTimelineAction> actionToShowList) {
        TimelineColumn column = getColumn(checkPointIndex);
        if(column != null) {
            if(actionToShowList == null || !actionToShowList.contains(column.getMediaAction())) {
                removeViewAttachedAction(column.getMediaAction());
            }

            if(actionToShowList == null || !actionToShowList.contains(column.getNavigatorAction())) {
                removeViewAttachedAction(column.getNavigatorAction());
            }

            if (actionToShowList == null || !actionToShowList.contains(column.getTiltAction())) {
                removeViewAttachedAction(column.getTiltAction());
            }

            if (checkPointIndex == 0) {
                removeViewAttachedAction(mAutoTakeOffAction);
            }
        }
    }

    private void removeViewAttachedAction(FlightPlanTimelineAction timelineAction) {
        // A null action, or an action without a cell, is ignored. Otherwise the cell is queued for
        // reuse, detached and forgotten.
        if(timelineAction != null) {
            ARTimelineCell childView = childActionViewMap.get(timelineAction);
            if(childView != null) {
                recycleView(childView);
                removeViewInLayout(childView);
                childActionViewMap.remove(timelineAction);
            }
        }
    }

    private void removeTimeLineAction(@Nullable FlightPlanTimelineAction timelineAction) {
        if(timelineAction != null) {
            // Same steps as removeViewAttachedAction; the editing methods use this one when an
            // action leaves a column.
            View childView = childActionViewMap.get(timelineAction);
            if(childView != null) {
                recycleView(childView);
                removeViewInLayout(childView);
                childActionViewMap.remove(timelineAction);
            }
        }
    }

    /**
     * Upper bound for the scroll offset, also passed to the scroller as the fling limit.
     */
    private float maxStartDrawX;

    /**
     * Content width is the last end plus the trailing slot, scaled. When it is wider than the view
     * the excess is the maximum offset. Otherwise the zoom is raised so the content exactly fills
     * the width. Example: end 900, slot 100, zoom 0.5 gives 500 in an 800px view, so zoom becomes
     * 0.8 and the maximum is 0.
     */
    private float computeMaxDrawX() {
        float lastPosition = mColumnParams.get(mColumnParams.size() - 1).getEndPosition();
        float shownLastPosition = uniformToScale(lastPosition + mMinColumnWidth);
        float maxDrawX = 0;
        if(shownLastPosition >= getWidth()) {
            maxDrawX = shownLastPosition - getWidth();
        } else {
            mScaleFactor = getWidth() / (lastPosition + mMinColumnWidth);
            maxDrawX = 0;
        }
        return maxDrawX;
    }

    /**
     * The first visible column is the first whose scaled end lies past the left edge, or 0 if none
     * does. The last is the first whose end lies past the right edge, or the last column. Example:
     * ends 100, 200, 300 with offset 150 and width 100 give the range 1 to 2.
     */
    private int[] computerVisibleColumnIndex() {
        int[] showingIndex = new int[2];
        showingIndex[0] = findFirstCheckPointIndex(mStartDrawX, 0);
        showingIndex[0] = showingIndex[0] < 0 ? 0 :  showingIndex[0];

        showingIndex[1] = findFirstCheckPointIndex(mStartDrawX + getWidth(), showingIndex[0]);
        showingIndex[1] = showingIndex[1] < 0 ? mColumnParams.size() - 1 : showingIndex[1];

        return showingIndex;
    }

    /**
     * Linear scan from the given index. The comparison is strict, so a point exactly on a column's
     * end belongs to the next column. Returns -1 when the point is past every column.
     */
    private int findFirstCheckPointIndex(float dis, int checkPointStartIndex) {
        for(int i = checkPointStartIndex ; i < mColumnParams.size() ; i++) {
            float startDrawX_i = uniformToScale(mColumnParams.get(i).getEndPosition());
            if (dis < startDrawX_i ){
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The placeholder is drawn after the children so it lies over the cells.
        super.dispatchDraw(canvas);

        drawPlaceHolder(canvas);
    }

    private void drawPlaceHolder(Canvas canvas) {
        // Drawn only when the index is inside the visible range or one past it, which covers the
        // trailing slot.
        if(placeHolderParam.placeHolderIndex >= 0 && placeHolderParam.placeHolderIndex >= leftmostCheckPointIndex
                && placeHolderParam.placeHolderIndex <= rightmostCheckPointIndex + 1) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(placeHolderParam.placeHolderColor);
            float mediaActionHeight = (getHeight() - topMargin - bottomMargin - 3 * wayPointRadius) / 7;

            float left;
            if (placeHolderParam.placeHolderIndex == 0) {
                left = 0;
            } else {
                left = mColumnParams.get(placeHolderParam.placeHolderIndex - 1).getEndPosition();
            }
            left = uniformToScale(left);
            left -= mStartDrawX;
            left += mDividerWidth / 2;

            float right;
            // An index equal to the column count targets the trailing slot, whose right edge is
            // one mMinColumnWidth past the last end.
            if(placeHolderParam.placeHolderIndex >= mColumnParams.size()) {
                right = mColumnParams.get(mColumnParams.size() - 1).getEndPosition() + mMinColumnWidth;
            } else {
                right = mColumnParams.get(placeHolderParam.placeHolderIndex).getEndPosition();
            }

            right = uniformToScale(right);
            right -= mStartDrawX;
            right -= mDividerWidth / 2;

            float top = getPaddingTop() + topMargin;
            float bottom = top;
            // Uses the same 7-unit bands as measureAndLayoutActionView, so the highlight matches
            // where the dropped cell would appear.
            switch (placeHolderParam.placeHolderSection) {
                case TimelineColumn.MEDIA_SECTION:
                    bottom += 7 * mediaActionHeight;
                    break;

                case TimelineColumn.NAVIGATOR_SECTION:
                    left += nonMediaActionPadding;
                    right = right - nonMediaActionPadding;
                    top += nonMediaActionPadding + mediaActionHeight;
                    bottom += 4 * mediaActionHeight - nonMediaActionPadding;
                    break;

                case TimelineColumn.TILT_SECTION:
                    left += nonMediaActionPadding;
                    right = right - nonMediaActionPadding;
                    top += 4 * mediaActionHeight + nonMediaActionPadding;
                    bottom += 7 * mediaActionHeight - nonMediaActionPadding;
                    break;
            }
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(leftmostCheckPointIndex != -1 && rightmostCheckPointIndex != -1 && leftmostCheckPointIndex <= rightmostCheckPointIndex) {
            //first draw
            if(leftmostCheckPointIndex > 0) {
                if (mColumnParams.get(leftmostCheckPointIndex - 1).getWayPoint() != null) {
                    drawColumnView(leftmostCheckPointIndex - 1, canvas);
                }
            }

            for(int i = leftmostCheckPointIndex ; i <= rightmostCheckPointIndex ; i++) {
                drawColumnView(i, canvas);
            }

            // The trailing slot, passed as the column count, is drawn when the last end is on
            // screen.
            if (uniformToScale(mColumnParams.get(mColumnParams.size()-1).getEndPosition()) - mStartDrawX < getWidth()) {
                drawColumnView(mColumnParams.size(), canvas);
            }
        }
    }

    /**
     * Index 0 to count-1 draws a real column. The count itself draws the trailing slot, which has
     * no checkpoint and no duration.
     */
    private void drawColumnView(int columnIndex, Canvas canvas) {
        if(columnIndex >= 0 && columnIndex <= mColumnParams.size()) {
            textPaint.reset();
            linePaint.reset();
            linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.timeline_waypoint_altitude_textsize));

            // The waypoint line runs two radii above the bottom, inside the bottom margin.
            float drawY = getMeasuredHeight() - 2 * wayPointRadius;
            TimelineColumn column = getColumn(columnIndex);

            float startDrawX;
            if(columnIndex == 0) {
                startDrawX = 0;
            } else {
                startDrawX = mColumnParams.get(columnIndex - 1).getEndPosition();
            }
            startDrawX = uniformToScale(startDrawX) - mStartDrawX;

            float endDrawX;
            if(columnIndex == mColumnParams.size()) {
                endDrawX = mColumnParams.get(columnIndex - 1).getEndPosition() + mMinColumnWidth;

            } else {
                endDrawX = mColumnParams.get(columnIndex).getEndPosition();
            }
            endDrawX = uniformToScale(endDrawX) - mStartDrawX;

            // When the previous column ends in a waypoint, its circle covers the first radius of
            // this column, so line segments start after it.
            boolean isPreviousWP = (columnIndex > 0) && mColumnParams.get(columnIndex - 1).getWayPoint() != null;
            float wayPointStroke = getResources().getDimensionPixelSize(R.dimen.timeline_waypoint_Stroke);

            // Grey tick from the top down to the line at the column's end.
            if (columnIndex != mColumnParams.size()) { //not draw the first tick of last column
                linePaint.setColor(Color.GRAY);
                linePaint.setStrokeWidth(2);
                canvas.drawLine(endDrawX, 0, endDrawX, drawY, linePaint);
            }

            //draw point
            if(column != null && column.getWayPoint() != null) {
                //draw the way point:
                // 1 draw way point background color
                int thisWayPointColor = GLWayPoint.getWayPointColor(column.getWayPoint().getAltitude(), wpMinAltitude, wpMaxAltitude);
                boolean isWayPointSelected = mSelectedWPIndex == column.getWayPoint().getIndex();

                linePaint.setColor(thisWayPointColor);
                // An unselected waypoint is drawn as a ring with a white centre, its 1-based index
                // in a small badge and its altitude in the waypoint color. The badge sits at 45
                // degrees up-right: an offset of r/sqrt(2) on both axes puts its centre on the
                // ring. The selected waypoint is a filled disk with white altitude text.
                if(!isWayPointSelected) { //selected way point is drawn as a filled circle
                    linePaint.setStrokeWidth(wayPointStroke);
                    linePaint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(endDrawX, drawY, wayPointRadius - wayPointStroke / 2, linePaint);
                    //draw way point index
                    float indexCircleDelta = wayPointRadius/(float)Math.sqrt(2);
                    linePaint.setStyle(Paint.Style.FILL);
                    final float indexCircleRadius = wayPointRadius / FlightPlanConstants.INDEX_CIRCLE_RADIUS_RATIO;
                    canvas.drawCircle(endDrawX + indexCircleDelta, drawY - indexCircleDelta, indexCircleRadius, linePaint);
                    linePaint.setColor(Color.WHITE);
                    canvas.drawCircle(endDrawX, drawY, wayPointRadius - wayPointStroke, linePaint);
                    textPaint.setColor(Color.WHITE);
                    textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.timeline_waypoint_altitude_textsize) / 2.f);
                    String indexStr = Integer.toString(column.getWayPoint().getIndex() + 1);
                    canvas.drawText(indexStr, endDrawX + indexCircleDelta, getTextDrawStartPointY(drawY - indexCircleDelta, textPaint), textPaint);
                } else {
                    canvas.drawCircle(endDrawX, drawY, wayPointRadius, linePaint);
                }

                //draw altitude
                textPaint.setColor(isWayPointSelected ? Color.WHITE : thisWayPointColor);
                textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.timeline_waypoint_altitude_textsize));
                // Altitude is rounded to whole units for display.
                String disAltitudeStr = Integer.toString(Math.round(column.getWayPoint().getAltitude()));
                canvas.drawText(disAltitudeStr, endDrawX, getTextDrawStartPointY(drawY, textPaint), textPaint);



                //draw gradient line from the previous way point
                FlightPlanWayPoint previousWaypoint = getPreviousWayPoint(columnIndex - 1);
                if(previousWaypoint == null) {
                    //no previous point means this column is the first column, draw a horizontal line of this altitude color
                    float realDrawX = startDrawX;
                    if(isPreviousWP) {
                        realDrawX += wayPointRadius;
                    }

                    if(realDrawX < endDrawX) {
                        linePaint.setColor(thisWayPointColor);
                        linePaint.setStrokeWidth(wayPointStroke);
                        canvas.drawLine(realDrawX, drawY, endDrawX - wayPointRadius, drawY, linePaint);
                    }
                } else {

                    int previousColor = GLWayPoint.getWayPointColor(previousWaypoint.getAltitude(), wpMinAltitude, wpMaxAltitude);

                    linePaint.setStyle(Paint.Style.FILL);
                    // The segment length excludes this waypoint's radius and, after a waypoint
                    // column, the previous circle's radius too.
                    float horizontalLineWidth =
                            isPreviousWP ?
                                    endDrawX - startDrawX - 2 * wayPointRadius
                                    : endDrawX - startDrawX - wayPointRadius;

                    if(horizontalLineWidth > 0){
                        // When the segment crosses the middle altitude, it is drawn as two
                        // gradients meeting at COLOR_MIDDLE at the proportional x. Example: range
                        // 0-100 (middle 50), previous 20 and this 80 give (50-20)/60 = 0.5, so the
                        // split is at half the length.
                        float middle_altitude = (wpMaxAltitude - wpMinAltitude)/2 + wpMinAltitude;
                        boolean isMiddle1 = middle_altitude > previousWaypoint.getAltitude() && middle_altitude < column.getWayPoint().getAltitude();
                        boolean isMiddle2 = middle_altitude > column.getWayPoint().getAltitude() && middle_altitude < previousWaypoint.getAltitude();
                        if(isMiddle1 || isMiddle2) {

                            float delta_percentage = (Math.abs(middle_altitude - previousWaypoint.getAltitude())/
                                    Math.abs(previousWaypoint.getAltitude() - column.getWayPoint().getAltitude()));
                            //draw first half
                            float sx, sy, ex, ey;
                            sx = isPreviousWP ? startDrawX + wayPointRadius: startDrawX;
                            // The line is a rectangle one stroke thick, centred on drawY, so a
                            // shader can be applied.
                            sy = drawY - wayPointStroke / 2;
                            ex = sx + horizontalLineWidth * delta_percentage;
                            ey = drawY + wayPointStroke / 2;
                            linePaint.setShader(new LinearGradient(sx, sy, ex, ey,
                                    previousColor, GLWayPoint.COLOR_MIDDLE, Shader.TileMode.REPEAT));
                            canvas.drawRect(new RectF(sx, sy, ex, ey), linePaint);

                            sx = ex;

                            ex = endDrawX - wayPointRadius;
                            linePaint.setShader(new LinearGradient(sx, sy, ex, ey,
                                    GLWayPoint.COLOR_MIDDLE, thisWayPointColor, Shader.TileMode.CLAMP));
                            canvas.drawRect(new RectF(sx, sy, ex, ey), linePaint);

                        } else {
                            float sx, sy, ex, ey;

                            sx = isPreviousWP ? startDrawX + wayPointRadius: startDrawX;
                            sy = drawY - wayPointStroke / 2;
                            ex = endDrawX - wayPointRadius;
                            ey = drawY + wayPointStroke / 2;
                            linePaint.setShader(new LinearGradient(sx, sy, ex, ey,
                                    previousColor, thisWayPointColor, Shader.TileMode.MIRROR));

                            canvas.drawRect(new RectF(sx, sy, ex, ey), linePaint);
                        }
                    }
                }
            } else { //no way point in this column: draw a plain line

                // A column without a waypoint is a plain line in the color of the last waypoint's
                // altitude, or grey before the first waypoint.
                float realX = isPreviousWP ? startDrawX + wayPointRadius : startDrawX;
                if(realX < endDrawX) {
                    FlightPlanWayPoint previousWp = getPreviousWayPoint(columnIndex - 1);
                    if(previousWp != null) {
                        linePaint.setColor(GLWayPoint.getWayPointColor(previousWp.getAltitude(), wpMinAltitude, wpMaxAltitude));
                    } else {
                        linePaint.setColor(Color.GRAY);
                    }

                    linePaint.setStrokeWidth(wayPointStroke);
                    canvas.drawLine(realX, drawY, endDrawX, drawY, linePaint);
                }
            }

            //draw time duration
            linePaint.setPathEffect(null);

            // Only real columns show a duration; the trailing slot gets -1 and no text.
            float timeDuration = columnIndex < mColumnParams.size() ? mColumnParams.get(columnIndex).getTimeDuration() : -1f;
            if(timeDuration >= 0.f) {
                String disTimeStr;
                if (timeDuration != Float.MAX_VALUE) {
                    disTimeStr = getTimeText(timeDuration);
                } else {
                    disTimeStr = Character.toString((char)0x221e);
                }

                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.timeline_waypoint_time_textsize));
                // While the text is wider than the column minus two radii, the font shrinks by
                // 2px, at most four times.
                int tryTime = 3;
                while(textPaint.measureText(disTimeStr) > endDrawX - startDrawX - 2 * wayPointRadius && tryTime >= 0) {
                    textPaint.setTextSize(textPaint.getTextSize() - 2);
                    tryTime--;
                }

                // Text is centred horizontally in the column and vertically one radius below the
                // line.
                float drawYposition = getTextDrawStartPointY(drawY + wayPointRadius, textPaint);
                canvas.drawText(disTimeStr, startDrawX + (endDrawX - startDrawX)/2, drawYposition, textPaint);
            }
        }
    }

    /**
     * Returns the baseline that centres the text on lineY. Example: ascent -30 and descent 10 give
     * 20 + y - 10 = y+10, so the glyphs span y-20 to y+20.
     */
    private float getTextDrawStartPointY(float lineY, Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float descent = fontMetrics.descent;
        float ascent = fontMetrics.ascent;
        float result = descent - ascent;
        return result / 2f + lineY - fontMetrics.descent;
    }

    public String getTimeText(float totalSecond) {
        String disTimeStr;
        if(totalSecond == Float.MAX_VALUE) {
            disTimeStr = Character.toString((char)0x221e); //show infinity char
        } else {

            // Minutes are floored and seconds rounded; a rounded 60 carries into the minutes.
            // Examples: 59.6 gives 1', 125 gives 2' 5", 45 gives 45".
            int minute = (int) Math.floor(totalSecond / 60);
            int second = Math.round(totalSecond % 60);

            if (second == 60){
                minute++;
                second=0;
            }

            if (minute == 0) {
                disTimeStr = String.format("%d\"",second);
            } else {
                if (second == 0) {
                    disTimeStr = String.format("%d'",minute);
                }else{
                    disTimeStr = String.format("%d\' %d\"",minute, second);
                }
            }
        }
        return disTimeStr;
    }

    private View getRecycledView() {
        return mRemovedViewsCache.poll();
    }

    private void recycleView(View view) {
        mRemovedViewsCache.offer(view);
    }

    /**
     * Posted once per animation frame from onLayout while a fling runs.
     */
    private Runnable requestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            ARTimelineGroupView.super.requestLayout();
        }
    };

    private boolean isCheckPointParamValid() {
        return mColumnParams != null && !mColumnParams.isEmpty();
    }

    /**
     * Returning true for ACTION_DRAG_STARTED keeps this view receiving the rest of the drag's
     * events.
     */
    @Override
    public boolean onDrag(View v, DragEvent e) {
        boolean result = true;
        switch(e.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                break;

            case DragEvent.ACTION_DRAG_ENDED:
                // Ending or leaving a drag stops auto-scroll and hides the placeholder. The layout
                // request repaints without it.
                mHandler.removeCallbacks(autoScrollRunnable);
                placeHolderParam.placeHolderIndex = -1;

                requestLayout();
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                mHandler.removeCallbacks(autoScrollRunnable);
                placeHolderParam.placeHolderIndex = -1;

                requestLayout();
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                // Only positions inside the band between the top margin and the waypoint line area
                // restart auto-scroll and update dragEventX. Removing before posting keeps a
                // single pending run.
                if(e.getY() > topMargin && e.getY() < getHeight() - bottomMargin - 3 * wayPointRadius) {
                    mHandler.removeCallbacks(autoScrollRunnable);
                    mHandler.post(autoScrollRunnable);
                    dragEventX = e.getX();
                } else {
                    mHandler.removeCallbacks(autoScrollRunnable);
                }

                // The placeholder is re-evaluated for every location, even outside the band, where
                // it resolves to hidden.
                detectPlaceHolder(e);
                break;

            case DragEvent.ACTION_DROP:
                mHandler.removeCallbacks(autoScrollRunnable);
                processDrop(e);
                break;
            default:
                result = false;
        }
        return result;
    }

    private void detectPlaceHolder(DragEvent e) {
        int checkPointIndex = getColumnIndexOfEvent(e.getX(), e.getY());

        // The local state is the dragged timeline action. A target that does not accept it hides
        // the placeholder.
        if (!isAddActionAllowed(checkPointIndex, (FlightPlanTimelineAction)e.getLocalState())) {
            checkPointIndex = -1;
        }

        // Layout is requested only when the target index changes. A media placeholder's color gets
        // alpha 180.
        if(checkPointIndex != placeHolderParam.placeHolderIndex) {
            placeHolderParam.placeHolderIndex = checkPointIndex;
            if(checkPointIndex != -1) {
                FlightPlanTimelineAction dragAction = (FlightPlanTimelineAction) e.getLocalState();
                placeHolderParam.placeHolderColor = dragAction.getMainColor();
                placeHolderParam.placeHolderSection = TimelineColumn.getActionSection(dragAction);
                if (placeHolderParam.placeHolderSection == TimelineColumn.MEDIA_SECTION) {
                    placeHolderParam.placeHolderColor = ARFlightPlanUtils.setColorAlpha(placeHolderParam.placeHolderColor, 180);
                }
            }
            requestLayout();
        }
    }

    private void processDrop(DragEvent e) {
        int columnIndex = getColumnIndexOfEvent(e.getX(), e.getY());
        FlightPlanTimelineAction dragAction = (FlightPlanTimelineAction)e.getLocalState();
        // Refused drops are reported to the listener and change nothing.
        if (!isAddActionAllowed(columnIndex, dragAction)) {
            TimeLineInterActionListener listener = getActionListener();
            if (listener != null){
                listener.onActionDropFailed(e);
            }
        } else {

            int dragActionSection = TimelineColumn.getActionSection(dragAction);
            TimelineColumn column = getColumn(columnIndex);
            switch (dragActionSection) {
                case TimelineColumn.MEDIA_SECTION://means for Photo and video
                case TimelineColumn.TILT_SECTION:
                    // Media and tilt drops apply only on an existing column, and only when the
                    // dragged action is not equal to that column's media action.
                    if(column != null && !dragAction.isActionEqual(column.getMediaAction())) {
                        addActionForColumn(columnIndex, dragAction);
                        requestLayout();
                    }
                    break;
                case TimelineColumn.NAVIGATOR_SECTION:
                    // A navigator drop edits the provider's stream, so the column list is rebuilt
                    // from it with refreshView.
                    addNavigationAction(dragAction, columnIndex);
                    refreshView();
                    break;
            }
        }
    }

    /**
     * Valid targets are 0 up to the column count. Navigator actions are refused at or before the
     * first waypoint column. Other actions are refused in the trailing slot. Example: first
     * waypoint at column 1 means navigator actions are accepted from column 2. With no waypoint
     * the lookup gives -1 and navigator actions are accepted anywhere.
     */
    private boolean isAddActionAllowed(int addCPI, @NonNull FlightPlanTimelineAction action) {

        boolean allowed = false;
        if (addCPI >= 0 && addCPI <= mColumnParams.size()) {
            allowed = true;

            // index of the first way point column
            int firstWayPointCPI = findNextWayPoint(0);
            int section = TimelineColumn.getActionSection(action);
            if (addCPI <= firstWayPointCPI && section == TimelineColumn.NAVIGATOR_SECTION) {
                allowed = false;

            } else if (addCPI == mColumnParams.size() && section != TimelineColumn.NAVIGATOR_SECTION) {
                allowed = false;
            }
        }
        return allowed;
    }

    /**
     * Returns -1 outside the vertical band or when there are no columns. x becomes a content
     * position by adding the scroll offset, and the search starts at the leftmost visible column.
     * Past the last column the result is the column count, the trailing slot.
     */
    private int getColumnIndexOfEvent(float x, float y) {
        int checkPointIndex;

        if(!isCheckPointParamValid()) {
            checkPointIndex = -1;
        } else {
            if(y < topMargin || y > getHeight() - bottomMargin - 3 * wayPointRadius) {
                checkPointIndex = -1;
            } else {
                checkPointIndex = findFirstCheckPointIndex(mStartDrawX + x, leftmostCheckPointIndex);
                if (checkPointIndex == -1) {
                    checkPointIndex = mColumnParams.size();
                }
            }
        }

        return checkPointIndex;
    }

    /**
     * Returns the column and the band under a point. The section is -1 for no column or the
     * trailing slot.
     */
    private Pair<Integer, Integer>  getColumnDetailOfEvent(float x, float y) {
        TimelineColumn column;
        int checkPointIndex;
        int section;

        checkPointIndex = getColumnIndexOfEvent(x, y);

        if(checkPointIndex == -1 || checkPointIndex == mColumnParams.size()) {
            section = -1;
        } else {
            //check column section
            column = mColumnParams.get(checkPointIndex);

            float mediaActionHeight = (getMeasuredHeight() - topMargin - bottomMargin - 3 * wayPointRadius) / 7;

            section = TimelineColumn.MEDIA_SECTION;
            // The navigator band (units 1-4) counts only when the column has a navigator action or
            // is column 0, which shows take-off. The tilt band counts only when a tilt action
            // exists. Any other point in the column falls to the media band.
            if (y > topMargin + mediaActionHeight && y < topMargin + mediaActionHeight * 4 &&
                    (column.getNavigatorAction() != null || checkPointIndex == 0)) {
                section = TimelineColumn.NAVIGATOR_SECTION;

            } else if (y > topMargin + mediaActionHeight * 4 && column.getTiltAction() != null) {
                section = TimelineColumn.TILT_SECTION;
            }
        }

        return Pair.create(checkPointIndex, section);
    }

    /**
     * While the drag is within two radii of the left edge, or four radii of the right edge, it
     * scrolls 5dp every 80 ms. Example: radius 20 gives 0<x<40 and x>width-80. The offset is
     * clamped during layout.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        private float minDelta = ARFlightPlanUtils.dp2pixel(5);

        @Override
        public void run() {

            float delta = 0;
            if(dragEventX > 0 && dragEventX < 2 * wayPointRadius) {
                delta = -minDelta;
                mHandler.postDelayed(autoScrollRunnable, 80);
            } else if(dragEventX > getWidth() - 4 * wayPointRadius) {
                delta = minDelta;
                mHandler.postDelayed(autoScrollRunnable, 80);
            } else {
                mHandler.removeCallbacks(autoScrollRunnable);
            }

            mStartDrawX += delta;
            requestLayout();
        }
    };

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Stops a running fling. Returning true lets the detector report the rest of the
            // gesture.
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if(isCheckPointParamValid()) {
                // Velocity is negated because content moves opposite to the finger. The fling is
                // bounded to [0, maxStartDrawX], and onLayout reads its position.
                scroller.fling((int) mStartDrawX, 0, (int) -velocityX, 0, 0, (int) maxStartDrawX, 0, 0);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if(isCheckPointParamValid()) {
                // distanceX is positive when the finger moves left, which advances the timeline.
                // Layout clamps the result.
                mStartDrawX += distanceX;
                requestLayout();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            TimeLineInterActionListener listener = getActionListener();
            // Taps are reported only when the listener allows editing.
            if(listener != null && listener.isEditionAllowed() && isCheckPointParamValid()) {

                Pair<Integer, Integer> columnDetail = getColumnDetailOfEvent(e.getX(), e.getY());
                // A tap in the trailing slot has section -1, so nothing is reported, but the tap
                // is still consumed.
                if(columnDetail != null && columnDetail.first != -1) {
                    switch (columnDetail.second) {
                        case TimelineColumn.MEDIA_SECTION:
                            listener.onActionClicked(mColumnParams.get(columnDetail.first).getMediaAction());
                            break;
                        case TimelineColumn.NAVIGATOR_SECTION:
                            // Column 0's navigator band reports the take-off action.
                            FlightPlanTimelineAction actiontoClick = columnDetail.first == 0 ?  mAutoTakeOffAction : mColumnParams.get(columnDetail.first).getNavigatorAction();
                            actionListener.get().onActionClicked(actiontoClick);
                            break;
                        case TimelineColumn.TILT_SECTION:
                            listener.onActionClicked(mColumnParams.get(columnDetail.first).getTiltAction());
                            break;
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Removes the pressed action from its column and from the model, then starts a drag with a
         * clone so it can be dropped elsewhere. Navigator removal rebuilds the columns; media and
         * tilt removal only relayout.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            TimeLineInterActionListener listener = getActionListener();
            if(listener != null && listener.isEditionAllowed() && isCheckPointParamValid()) {

                Pair<Integer, Integer> columnDetail = getColumnDetailOfEvent(e.getX(), e.getY());
                if(columnDetail != null && columnDetail.first != -1) {
                    TimelineColumn column = mColumnParams.get(columnDetail.first);


                    FlightPlanTimelineAction action = column.getActionForSection(columnDetail.second);
                    // The take-off action and empty bands cannot be picked up.
                    if (action != null && action != mAutoTakeOffAction) {
                        mVibrator.vibrate(100);

                        switch (columnDetail.second) {
                            case TimelineColumn.MEDIA_SECTION:
                                removeMediaAction(columnDetail.first);
                                requestLayout();
                                break;
                            case TimelineColumn.NAVIGATOR_SECTION:
                                removeNavigationAction(columnDetail.first);
                                refreshView();
                                break;
                            case TimelineColumn.TILT_SECTION:
                                removeTiltAction(columnDetail.first);
                                requestLayout();
                                break;
                        }

                        View shadowView = listener.getDragShadowView(TimelineActionType.getActionType(action));
                        // Without a shadow view from the listener, the action is still removed but
                        // no drag starts. The clone is the local state read by detectPlaceHolder
                        // and processDrop.
                        if (shadowView != null) {
                            View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(shadowView);
                            startDrag(null, dragShadowBuilder, action.getClone(), 0);
                        }
                    }
                }
            }
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if(isCheckPointParamValid()) {
                float oldmScaleFactor = mScaleFactor;
                mScaleFactor *= detector.getScaleFactor();
                // The zoom is clamped to [0.1, 4].
                mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 4f));
                if(oldmScaleFactor != mScaleFactor) {
                    int width = getWidth();
                    
                    // A new zoom is kept only if the scaled content stays wider than the view;
                    // otherwise the old factor is restored, which stops zooming out.
                    float lastPointPosition = mColumnParams.get(mColumnParams.size() - 1).getEndPosition();
                    lastPointPosition += mMinColumnWidth;

                    lastPointPosition = uniformToScale(lastPointPosition, mScaleFactor);
                    if(lastPointPosition > width) {
                        // Keeps the content point under the view's centre fixed. Example: offset
                        // 100, width 800 and ratio 2 give (100+400)*2-400 = 600.
                        mStartDrawX = (mStartDrawX + width / 2f) * (mScaleFactor / oldmScaleFactor) - width / 2f;
                        requestLayout();
                    } else {
                        mScaleFactor = oldmScaleFactor;
                    }
                }
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // A pinch starts only when columns exist.
            return isCheckPointParamValid();
        }
    }


    /**
     * Called by a cell after its values are edited. The first switch refreshes the layout or the
     * cell. The second writes the values into the matching model action, reading each value from a
     * fixed index in getValues().
     */
    @Override
    public void saveActionValue(@NonNull FlightPlanTimelineAction actionToRefresh) {


        // Only the visible columns are searched. An action not found there, such as the take-off
        // action, which is in no column, leaves everything unchanged.
        int columnIndex = getColumnForAction(leftmostCheckPointIndex, rightmostCheckPointIndex, actionToRefresh);

        if(columnIndex != -1) {
            switch (TimelineActionType.getActionType(actionToRefresh)) {
                case ACTION_RECORD:
                case ACTION_LANDING:
                case ACTION_TAKEOFF:
                    break;
                case ACTION_ROTATE:
                case ACTION_WAIT:
                    boolean isRequestLayout;
                    isRequestLayout = false;
                    TimelineColumn column = mColumnParams.get(columnIndex);
                    float duration = actionToRefresh.getActionDuration();
                    // A duration change of more than 0.1 s, or an infinite stored duration,
                    // resizes the column.
                    if (column.getTimeDuration() == Float.MAX_VALUE || Math.abs(column.getTimeDuration() - duration) > 0.1) {
                        float startDrawX;
                        if(columnIndex == 0) {
                            startDrawX = 0;
                        } else {
                            startDrawX = mColumnParams.get(columnIndex - 1).getEndPosition();
                        }
                        float oldDis = mColumnParams.get(columnIndex).getEndPosition() - startDrawX;

                        // New width is the log width of the new duration. The difference shifts
                        // this end and all later ends. Example: old width 40 with coeff 40 and a
                        // new duration of 9 s gives a width of 80 and a shift of 40.
                        float dis = getTimeDurationDis(duration);
                        dis -= oldDis;

                        if(Math.abs(dis) > 0.001) {
                            shiftCheckPoint(columnIndex, dis);
                            // When the stored duration is infinite, the total time and the stored
                            // duration stay unchanged.
                            if (mColumnParams.get(columnIndex).getTimeDuration() != Float.MAX_VALUE) {
                                mTotalTime += duration - mColumnParams.get(columnIndex).getTimeDuration();
                                notifyTotalTimeChanged();
                                mColumnParams.get(columnIndex).setTimeDuration(duration);
                            }
                            // All cells are recycled and rebuilt at their new positions on the
                            // next layout.
                            removeAllViewsInLayout();
                            requestLayout();
                            isRequestLayout = true;
                        }
                    }

                    // Without a relayout the existing cell is refreshed in place.
                    if(!isRequestLayout) {
                        adapter.refreshActionView(childActionViewMap.get(actionToRefresh), actionToRefresh);
                    }
                    break;
                default:
                    adapter.refreshActionView(childActionViewMap.get(actionToRefresh), actionToRefresh);
            }
            switch (TimelineActionType.getActionType(actionToRefresh)) {
                case ACTION_PHOTO:
                    // Photo values update the stream's start-capture action: index 0 is the period
                    // and index 1 the picture format name.
                    FlightPlanAction photoAction = getActionStream(columnIndex).getStartMediaAction();
                    if(photoAction instanceof StartImageCaptureAction) {
                        float period;
                        String pictureFormatStr;
                        period = (Float)(((TimelineActionValue)actionToRefresh.getValues().get(0)).getValue());
                        pictureFormatStr = (String) ((TimelineActionValue) actionToRefresh.getValues().get(1)).getValue();
                        ((StartImageCaptureAction) photoAction).setPeriod(period);
                        ((StartImageCaptureAction) photoAction).setResolution(PictureFormat.getFormat(pictureFormatStr).getResolution());
                    }
                    break;
                case ACTION_ROTATE:
                    // Rotate and wait values go to the model actions linked by the generator: the
                    // angle and speed of the panorama, or the delay.
                    PanoramaAction panoramaAction = (PanoramaAction)mActionMap.get(actionToRefresh);
                    float degree = (Float)(((TimelineActionValue)actionToRefresh.getValues().get(0)).getValue());
                    float degreeSpeed = (Float)(((TimelineActionValue)actionToRefresh.getValues().get(1)).getValue());

                    panoramaAction.setHorizontalAngle(degree);
                    panoramaAction.setHorizontalSpeed(degreeSpeed);

                    break;
                case ACTION_WAIT:
                    DelayAction delayAction = (DelayAction)mActionMap.get(actionToRefresh);
                    float delay = (Float)(((TimelineActionValue)actionToRefresh.getValues().get(0)).getValue());
                    delayAction.setDelay(delay);

                    break;
                case ACTION_TILT:
                    // Tilt values update the stream's tilt action: index 0 is the angle and index
                    // 1 the speed.
                    FlightPlanAction tiltAction = getActionStream(columnIndex).getTiltAction();
                    if(tiltAction instanceof TiltAction) {
                        float angle;
                        float tiltSpeed;
                        angle = (Float)(((TimelineActionValue)actionToRefresh.getValues().get(0)).getValue());
                        tiltSpeed = (Float)(((TimelineActionValue)actionToRefresh.getValues().get(1)).getValue());

                        ((TiltAction) tiltAction).setVerticalAngle(angle);
                        ((TiltAction) tiltAction).setVerticalSpeed(tiltSpeed);
                    }
                    break;
            }
        }
    }


    /**
     * Copies the altitude range and speeds. No redraw is requested here.
     */
    public void setProductCharacteristics(@NonNull ProductCharacteristics productCharacteristics){
        wpMinAltitude = productCharacteristics.getMinAltitude();
        wpMaxAltitude = productCharacteristics.getMaxAltitude();
        takeOffDuration = productCharacteristics.getTakeOffTime();

        upwardsSpeed = productCharacteristics.getUpwardsSpeed();
        downwardsSpeed = productCharacteristics.getDownwardsSpeed();
        landingSpeed = productCharacteristics.getLandingSpeed();
    }

    private Vibrator mVibrator;



    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // Only the product values are saved; the columns are rebuilt from the provider on the next
        // layout.
        bundle.putParcelable(STATE_PARENT_INSTANCE, super.onSaveInstanceState());
        bundle.putFloat(STATE_MIN_ALTITUDE, wpMinAltitude);
        bundle.putFloat(STATE_MAX_ALTITUDE, wpMaxAltitude);
        bundle.putFloat(STATE_TAKEOFF_DURATION, takeOffDuration);
        bundle.putFloat(STATE_UPWARDS_SPEED, upwardsSpeed);
        bundle.putFloat(STATE_DOWNWARDS_SPEED, downwardsSpeed);
        bundle.putFloat(STATE_LANDING_SPEED, landingSpeed);

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State that is not a Bundle is ignored, including the parent's part.
        if(state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(((Bundle) state).getParcelable(STATE_PARENT_INSTANCE));

            wpMinAltitude = bundle.getFloat(STATE_MIN_ALTITUDE);
            wpMaxAltitude = bundle.getFloat(STATE_MAX_ALTITUDE);
            takeOffDuration = bundle.getFloat(STATE_TAKEOFF_DURATION);
            upwardsSpeed = bundle.getFloat(STATE_UPWARDS_SPEED);
            downwardsSpeed = bundle.getFloat(STATE_DOWNWARDS_SPEED);
            landingSpeed = bundle.getFloat(STATE_LANDING_SPEED);
        }
    }


    /**
     * Last drag x inside the drop band; autoScrollRunnable reads it.
     */
    private float dragEventX = 0;

    private static final int Media_Action_Weight = 3;



    /**
     * Callbacks for taps, failed drops, drag shadows and total-time changes. Also supplies product
     * values and whether editing is allowed.
     */
    public interface TimeLineInterActionListener {
        void onActionClicked(@NonNull FlightPlanTimelineAction timelineAction);

        /**
         * May return null, in which case the factory default is used.
         */
        @Nullable
        ProductCharacteristics getProductCharacteristics();

        void onActionDropFailed(@NonNull DragEvent e);

        /**
         * May return null, in which case a long press removes the action without starting a drag.
         */
        @Nullable
        View getDragShadowView(@NonNull TimelineActionType type);

        void onTotalTimeChanged(float totalTime);

        /**
         * Gates both tap reporting and long-press pickup.
         */
        boolean isEditionAllowed();
    }

    /**
     * Finds the column whose action in this action's section is the same instance. Returns -1 for
     * an unknown section or an invalid range, for example -1 indices before any layout.
     */
    private int getColumnForAction(int from, int to, @NonNull FlightPlanTimelineAction action) {

        int section = TimelineColumn.getActionSection(action);
        if(section  != -1 && from <= to && to < mColumnParams.size()) {
            int result = -1;
            for(int i = from ; i <= to && result < 0 ; i++) {
                switch(section) {
                    case TimelineColumn.MEDIA_SECTION:
                        if(action == mColumnParams.get(i).getMediaAction()) {
                            result = i;
                        }
                        break;
                    case TimelineColumn.NAVIGATOR_SECTION:
                        if(action == mColumnParams.get(i).getNavigatorAction()) {
                            result = i;
                        }
                        break;
                    case TimelineColumn.TILT_SECTION:
                        if(action == mColumnParams.get(i).getTiltAction()) {
                            result = i;
                        }
                        break;
                }
            }

            // A media action resolves to the first column of its run, which may lie left of from.
            if (result >= 0 && section == TimelineColumn.MEDIA_SECTION) {//media action will return the first column's index
                result = getMediaActionRange(result).first;
            }

            return result;
        }
        return -1;
    }

    /**
     * Bounds-checked lookup: returns null for the trailing slot and for negative indices.
     */
    @Nullable
    private TimelineColumn getColumn(int columnIndex) {
        return columnIndex >= 0 && columnIndex < mColumnParams.size() ? mColumnParams.get(columnIndex) : null;
    }

    /**
     * @param columnIndex index of a column
     * @return (startMediaColumnIndex, endMediaColumnIndex), null if the column doesn't exist or doesn't have a media action
     */
    @Nullable
    private Pair<Integer, Integer> getMediaActionRange(int columnIndex) {
        TimelineColumn column = getColumn(columnIndex);
        if(column != null && column.getMediaAction() != null) {
            // The range grows left and right while neighbours hold the same instance, so it is the
            // contiguous run. Example: media A, A, B, A and index 1 give (0, 1).
            int left = columnIndex, right = columnIndex;

            int i = columnIndex - 1;
            while(i >= 0 && mColumnParams.get(i).getMediaAction() == column.getMediaAction()) {
                left = i;
                i--;
            }

            i = columnIndex + 1;
            while (i < mColumnParams.size() && mColumnParams.get(i).getMediaAction() == column.getMediaAction()) {
                right = i;
                i++;
            }

            return Pair.create(left, right);
        }
        return null;
    }

    /**
     * Scans back from the given column itself. Returns null when the index is out of range or no
     * waypoint exists at or before it.
     */
    @Nullable
    private FlightPlanWayPoint getPreviousWayPoint(int columnIndex) {
        TimelineColumn column = getColumn(columnIndex);

        if(column != null) {
            for(int i = columnIndex ; i >= 0 ; i--) {
                if(mColumnParams.get(i).getWayPoint() != null) {
                    return mColumnParams.get(i).getWayPoint();
                }
            }
        }
        return null;
    }

    /**
     * Returns null for an index outside the column list.
     */
    @Nullable
    private IActionStreamEditor getActionStream(int columnIndex) {
        TimelineColumn column = getColumn(columnIndex);
        return column != null ? getActionStream(column) : null;
    }

    /**
     * Narrows the provider's stream to the column's waypoint, or the nearest earlier one, then to
     * its linked navigator model action when it has one.
     */
    @NonNull
    private IActionStreamEditor getActionStream(@NonNull TimelineColumn column) {
        FlightPlanWayPoint wp;
        if(column.getWayPoint() == null) {
            wp = getPreviousWayPoint(mColumnParams.indexOf(column));
        } else {
            wp = column.getWayPoint();
        }
        FlightPlanAction navigatorAction = column.getNavigatorAction() == null ? null : mActionMap.get(column.getNavigatorAction());

        return mWayPointActionProvider.getActionStream().from(wp).from(navigatorAction);
    }

    /**
     * Removes the media action at one column. A single-column run loses its cell. In the middle of
     * a run, the later columns get a clone, so the run splits into two distinct actions; the left
     * part keeps the original cell. At either edge of a run, only this column is cleared.
     */
    private void removeMediaAction(int columnIndex) {
        TimelineColumn column = getColumn(columnIndex);
        if (column!= null) {
            Pair<Integer, Integer> range = getMediaActionRange(columnIndex);
            if(range != null) {
                FlightPlanTimelineAction actionToRemove = null;
                FlightPlanTimelineAction oldAction = column.getMediaAction();
                if(range.first.intValue() == range.second.intValue()) {
                    actionToRemove = column.getMediaAction();
                } else if(range.first < columnIndex && columnIndex < range.second) {
                    FlightPlanTimelineAction newAction = (FlightPlanTimelineAction) column.getMediaAction().getClone();

                    for(int i = columnIndex + 1 ; i <= range.second ; i++) {
                        mColumnParams.get(i).setMediaAction(newAction);
                    }
                }
                column.setMediaAction(null);
                removeTimeLineAction(actionToRemove);

                // If the media did not start here, the previous column's stream gets a stop so the
                // left part ends there. If it did not stop here, the next column's stream gets a
                // start. Example: a run over 2 to 5 with 3 removed gives a stop in column 2 and a
                // start in column 4.
                FlightPlanAction startMediaAction = getActionStream(column).removeStartMediaAction();
                if (startMediaAction == null) {
                    IActionStreamEditor previousColumnActionStream = getActionStream(columnIndex - 1);
                    if (previousColumnActionStream != null) {
                        previousColumnActionStream.addStopMediaAction(FlightPlanActionFactory.createAction(oldAction, false));
                    }
                }

                FlightPlanAction stopMediaAction = getActionStream(column).removeStopMediaAction();
                if (stopMediaAction == null) {
                    IActionStreamEditor nextColumnActionStream = getActionStream(columnIndex + 1);
                    if (nextColumnActionStream != null) {
                        nextColumnActionStream.addStartMediaAction( FlightPlanActionFactory.createAction(oldAction));
                    }
                }
            }
        }
    }

    /**
     * Clears the tilt cell, the column's tilt and the model's tilt action.
     */
    private void removeTiltAction(int columnIndex) {
        TimelineColumn column = getColumn(columnIndex);
        if (column != null) {
            removeTimeLineAction(column.getTiltAction());
            column.setTiltAction(null);
            getActionStream(column).removeTiltAction();
        }
    }

    /**
     * Does nothing unless the column has a navigator action. Its media and tilt are removed first.
     */
    private void removeNavigationAction(int columnIndex) {
        TimelineColumn column = getColumn(columnIndex);

        if (column != null && column.getNavigatorAction() != null) {
            removeMediaAction(columnIndex);
            removeTiltAction(columnIndex);

            //we need to check media actions of column_i + 1 and column_i - 1
            boolean mediaMergeable = false;

            // For an interior column, equal media on both sides tells the model it may merge the
            // two runs once the navigator point is gone.
            if(columnIndex > 0 && columnIndex < mColumnParams.size() - 1) {
                FlightPlanTimelineAction previousMediaAction = mColumnParams.get(columnIndex - 1).getMediaAction();
                FlightPlanTimelineAction nextMediaAction = mColumnParams.get(columnIndex + 1).getMediaAction();
                if(previousMediaAction != null && previousMediaAction.isActionEqual(nextMediaAction)) {
                    mediaMergeable = true;
                }
            }

            getActionStream(column).removeNavigatorAction(mediaMergeable);
        }
    }

    /**
     * Only existing columns accept actions.
     */
    private void addActionForColumn(int columnIndex, @NonNull FlightPlanTimelineAction actionToAdd) {
        TimelineColumn column = getColumn(columnIndex);
        if(column != null) {
            switch (TimelineActionType.getActionType(actionToAdd)) {
                case ACTION_PHOTO:
                case ACTION_RECORD:
                    // Existing media here is removed first. An equal action in a neighbour then
                    // extends the run to that neighbour's full range.
                    removeMediaAction(columnIndex);
                    int left = columnIndex, right = columnIndex;
                    if(columnIndex > 0 && actionToAdd.isActionEqual(mColumnParams.get(columnIndex - 1).getMediaAction())) {
                        left = getMediaActionRange(columnIndex - 1).first;
                    }

                    if(columnIndex < mColumnParams.size() - 1 && actionToAdd.isActionEqual(mColumnParams.get(columnIndex + 1).getMediaAction())) {
                        right = getMediaActionRange(columnIndex + 1).second;
                    }

                    // Four outcomes follow. A lone column gets the new action with its own start
                    // and stop. Joining the left run takes its instance and moves the previous
                    // column's stop here. Joining the right run takes its instance and moves the
                    // next column's start here.
                    if(left == right) {
                        column.setMediaAction(actionToAdd);
                        //for way point column we need to update way point provider
                        getActionStream(column)
                                .addStartMediaAction(FlightPlanActionFactory.createAction(actionToAdd))
                                .addStopMediaAction(FlightPlanActionFactory.createAction(actionToAdd, false));
                    } else if(left < columnIndex && columnIndex == right) {
                        column.setMediaAction(mColumnParams.get(columnIndex - 1).getMediaAction());
                        FlightPlanAction startStopPreviousColumn = getActionStream(columnIndex - 1).removeStopMediaAction();
                        getActionStream(column).addStopMediaAction(startStopPreviousColumn);
                    } else if(left == columnIndex && right > columnIndex) {
                        column.setMediaAction(mColumnParams.get(columnIndex + 1).getMediaAction());
                        FlightPlanAction startStopNextColumn = getActionStream(columnIndex + 1).removeStartMediaAction();
                        getActionStream(column).addStartMediaAction(startStopNextColumn);
                    } else {
                        // Joining both runs spreads the left instance over the right run and
                        // removes the right cell. Example: A on 1-2 and A on 4-5 with A dropped on
                        // 3 gives one run over 1 to 5.
                        column.setMediaAction(mColumnParams.get(columnIndex - 1).getMediaAction());
                        //only remove the action, without calling addStop in the previous way point and addStart in the right way point
                        removeTimeLineAction(mColumnParams.get(columnIndex + 1).getMediaAction());
                        for(int i = columnIndex + 1 ; i <= right ; i++) {
                            mColumnParams.get(i).setMediaAction(column.getMediaAction());
                        }

                        // merge both ranges: drop the stop on the left side and the start on the right side
                        getActionStream(columnIndex - 1).removeStopMediaAction();
                        getActionStream(columnIndex + 1).removeStartMediaAction();
                    }
                    break;
                case ACTION_ROTATE:
                case ACTION_WAIT:
                case ACTION_LANDING:
                case ACTION_TAKEOFF:
                    // Navigator-type actions are not added here; they are only logged.
                    Log.e(TAG, "To add a navigator action, please use addNavigationAction function");
                    break;
                case ACTION_TILT:
                    // Any existing tilt cell is replaced by the new tilt.
                    removeTimeLineAction(column.getTiltAction());
                    column.setTiltAction(actionToAdd);
                    getActionStream(column).addTiltAction(FlightPlanActionFactory.createAction(actionToAdd));
                    break;
                default:
                    Log.e(TAG, "Unknown Action Type");
                    break;
            }
        }
    }

    /**
     * Inside the column list the action goes into that column's stream. In the trailing slot it is
     * added to the provider's top-level stream. Other types are only logged.
     */
    private void addNavigationAction(@NonNull FlightPlanTimelineAction navigationAction, int columnIndex) {
        switch (TimelineActionType.getActionType(navigationAction)) {
            case ACTION_ROTATE:
            case ACTION_WAIT:
            case ACTION_LANDING:
            case ACTION_TAKEOFF:
                if(columnIndex < mColumnParams.size() && mColumnParams.get(columnIndex).getWayPoint() == null) {
                    getActionStream(columnIndex).addNavigatorAction(FlightPlanActionFactory.createAction(navigationAction));
                } else if(columnIndex >= mColumnParams.size()) {
                    mWayPointActionProvider.getActionStream().addNavigatorAction(FlightPlanActionFactory.createAction(navigationAction));
                } else {
                    getActionStream(columnIndex).addNavigatorAction(FlightPlanActionFactory.createAction(navigationAction));
                }
                break;
            default:
                Log.e(TAG, "Can't find Navigator Action");
                break;
        }
    }

    /**
     * Returns the first column at or after fromCPI that holds a waypoint. Returns -1 for no
     * columns, an out-of-range start or no waypoint.
     */
    public int findNextWayPoint(int fromCPI) {
        if(mColumnParams != null && fromCPI >= 0 && fromCPI < mColumnParams.size()) {
            while(fromCPI < mColumnParams.size()) {
                if(mColumnParams.get(fromCPI).getWayPoint() != null) {
                    return fromCPI;
                }
                fromCPI++;
            }
        }
        return -1;
    }

}
