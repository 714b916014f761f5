/*
 * Plots a recorded run as time-based curves of speed, altitude and battery level, plus jump bars,
 * with pinch zoom and horizontal panning. setRunDetailsData, or setRunItem for axes without
 * samples, gives each CurveRendererType an axis position, derives value ranges, grid rows and time
 * tick spacing, then asks for a redraw. onDraw maps time to x through a zoom-scaled coefficient
 * offset by mStartDrawX and feeds points to SplineLineAndPointRenderer paths that are rebuilt
 * every frame. Gestures change mScaleFactor and mStartDrawX; in progress-control mode a timer
 * calls refreshViewForTime, which pins the scroll to the current time and draws a divider there.
 * Positions and ranges live in enum constants, so that state is shared by every instance of this
 * view and is reset on each load.
 */
package com.renrinix.freeflight3.ARAcademyMyPilotings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Scroller;

import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.arsdk.aracademy.ARAcademyRunDetailData;
import com.renrinix.arsdk.aracademy.ARAcademyRunDetails;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.flightplan.ARFlightPlanUtils;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the timer listener so a playback timer can drive the view; the timer reports progress
 * as a percentage from 0 to 100.
 */
public class ARPilotingGraphicView extends View implements ARTimer.onTimerProcessChangedListener {
    private final static String TAG = ARPilotingGraphicView.class.getSimpleName();
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Animates mStartDrawX during a fling; computeScroll copies its current x into mStartDrawX on
     * each frame.
     */
    protected Scroller mFlingTracker = new Scroller(getContext());
    /**
     * Horizontal zoom. The plot width times this factor is the full virtual width of the run, and
     * onScale keeps it between 1 and a run-length-based maximum of at most 5.
     */
    private float mScaleFactor = 1.f;
    /**
     * Horizontal scroll offset, in pixels, into the zoomed virtual plot. checkStartDrawX clamps it
     * to 0..getMaxStartDrawX() at the start of every draw.
     */
    private int mStartDrawX = 0;
    /**
     * True between onScaleBegin and onScaleEnd; while it is set, scroll and fling gestures are
     * ignored.
     */
    private boolean isOnScale = false;
    /**
     * When set, drag and fling gestures are not passed to the gesture detector, the view follows
     * currentTime, a divider is drawn and the current time is saved with the instance state.
     */
    private boolean withProgressControll = false;

    private Paint linePaint;
    private Paint textPaint;
    /**
     * Padding in pixels on every side of the plot area. Axis labels and titles are drawn inside
     * this margin, and every x and y mapping adds it as an offset.
     */
    private int axisWidth;
    private float axis_title_text_size;
    private float top_title_text_size;
    private int jumpHistogramWidth;

    /**
     * Samples of the loaded run. The last sample's time becomes totalTime, and the index searches
     * in findDataIndexToDraw walk the list as if times increase with the index.
     */
    private List<ARAcademyRunDetailData> runDetailsData;
    /**
     * Samples whose jump type is 1 or 2, in data order. The list is created lazily and cleared on
     * every setRunDetailsData call.
     */
    private List<ARAcademyRunDetailData> jumpDataList;
    private ARDISCOVERY_PRODUCT_ENUM productType;
    /**
     * Scratch point reused for every plotted sample in drawCurve; appendPoint copies its
     * coordinates into its own Point objects, so reusing it does not change points already
     * appended.
     */
    private PointF pointF;

    /**
     * First positive battery level in the data. It replaces zero or negative readings so those
     * samples do not pull the battery curve down to 0.
     */
    private int initBatteryLevel;
    /**
     * Evaluated once at construction; when true, drawTopTitle shrinks the top titles to 66% of
     * their size.
     */
    private boolean isSmallScreenAndPortait;

    /**
     * Each constant describes one plotted series: colour, title, value range, axis position and
     * line mode. Enum constants are single instances, so these mutable fields are shared by every
     * view in the process. Colours and titles are read from the application context when the enum
     * is first initialised.
     */
    private enum CurveRendererType {
        SpeedRenderer(ARApplication.getAppContext().getResources().getColor(R.color.academy_piloting_graphic_speed_color),
                ARApplication.getAppContext().getResources().getString(R.string.AC002012), false),
        BatteryRenderer(ARApplication.getAppContext().getResources().getColor(android.R.color.holo_purple),
                ARApplication.getAppContext().getResources().getString(R.string.AC002032), false),
        AltitudeRenderer(ARApplication.getAppContext().getResources().getColor(R.color.academy_piloting_graphic_altitude_color),
                ARApplication.getAppContext().getResources().getString(R.string.AC002011), true),//must draw lineTo
        JumpRenderer(Color.RED, ARApplication.getAppContext().getResources().getString(R.string.AC002023), false);

        int mColor;
        String mTitle;
        float mMaxValue = 0;
        float mMinValue = 0;
        /**
         * One of the POSITION_* values; POSITION_NONE means the series is not drawn. getRenderEnum
         * returns the first constant, in declaration order, that holds a given position.
         */
        int mPosition = POSITION_NONE;
        /**
         * True draws straight segments between samples; false draws cubic curves with tangents
         * taken from the neighbouring samples.
         */
        boolean mIsLineTo;

        CurveRendererType(int color, String title, boolean isLineTo) {
            this.mColor = color;
            this.mTitle = title;
            this.mIsLineTo = isLineTo;
        }

        boolean isEnable() {
            return mPosition != POSITION_NONE;
        }

        /**
         * Value range covered by the vertical axis; it sets both the pixels per unit in drawCurve
         * and the label step in getAxisText.
         */
        float getSpacing() {
            return mMaxValue - mMinValue;
        }

        private float computeInterval() {
            float retVal;
            float num = (mMaxValue - mMinValue) / 0.5f;
            if (num < 4f) {
                retVal = 0.5f;
            } else if (num > 10f)
                retVal = (int) Math.rint((mMaxValue - mMinValue) / 10f);
            else
                retVal = 1f;

            return retVal;
        }

        /**
         * ORs isEnable over all constants, JumpRenderer included. Both loaders put BatteryRenderer
         * in the middle, so after any load this returns true.
         */
        static boolean hasEnableRenderer() {
            boolean retVal = false;
            for (CurveRendererType rendererType : values()) {
                retVal |= rendererType.isEnable();
            }
            return retVal;
        }
    }

    /**
     * LEFT and RIGHT series get their labels and title on that side of the plot. MIDDLE only
     * places a title at the top centre and has no axis labels.
     */
    private static final int POSITION_NONE = 0;
    private static final int POSITION_LEFT = 1;
    private static final int POSITION_MIDDLE = 2;
    private static final int POSITION_RIGHT = 3;
    /**
     * Indexed by enum ordinal. initRendererList creates entries lazily and only for enabled types,
     * so a type that has never been enabled has a null entry here.
     */
    private SplineLineAndPointRenderer[] rendererList = new SplineLineAndPointRenderer[CurveRendererType.values().length];
    /**
     * Run length in milliseconds: the time of the last sample, or the run total from setRunItem.
     * computeTimeInterval and onScale divide it by 1000 to get seconds.
     */
    private int totalTime;
    /**
     * Number of horizontal grid intervals; drawHorizontalGridLine draws mRowNum + 1 lines. It
     * defaults to 5 and computeRenderInterVal may change it.
     */
    private int mRowNum;

    private Handler mHandler;
    /**
     * Calls the superclass invalidate directly; going through the overridden invalidate here would
     * only post this runnable again instead of redrawing.
     */
    private Runnable refreshViewRunnable = new Runnable() {
        @Override
        public void run() {
            ARPilotingGraphicView.super.invalidate();
        }
    };

    public ARPilotingGraphicView(Context context) {
        this(context, null);
    }

    public ARPilotingGraphicView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other constructors delegate here. The gesture detectors are created before init so that
     * onTouchEvent can rely on them.
     */
    public ARPilotingGraphicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());

        init();
    }

    /**
     * Heights that high and long jump bars rise to. onMeasure sets them only when both dimensions
     * are exact; otherwise they keep their earlier or zero values.
     */
    private float highJumpY;
    private float longJumpY;

    /**
     * Each draw step changes the colour, width and style of linePaint as it needs them, so the
     * values set here only hold until the first draw.
     */
    private void init() {
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        // setFlags replaces the whole flag set with ANTI_ALIAS_FLAG, which the previous line had
        // already enabled.
        linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(5);
        linePaint.setColor(Color.RED);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(getResources().getDimension(R.dimen.academy_piloting_graphic_axis_title_text_size));

        this.axisWidth = getResources().getDimensionPixelSize(R.dimen.academy_piloting_graphic_axis_padding);
        this.axis_title_text_size = getResources().getDimension(R.dimen.academy_piloting_graphic_axis_title_text_size);
        this.top_title_text_size = getResources().getDimension(R.dimen.academy_piloting_graphic_top_title_text_size);
        this.jumpHistogramWidth = getResources().getDimensionPixelSize(R.dimen.academy_piloting_graphic_jump_histogram_width);

        this.setBackgroundColor(Color.WHITE);
        mHandler = new Handler();
        pointF = new PointF();

        isSmallScreenAndPortait = !DeviceUtils.isLargeScreen() && !DeviceUtils.isLandscape();
    }

    /**
     * Creates a renderer for each enabled type, or resets an existing one and copies in the type's
     * current mIsLineTo. It must run after positions and line modes are set, as setRunDetailsData
     * does.
     */
    private void initRendererList() {
        for (CurveRendererType rendererType : CurveRendererType.values()) {
            if (rendererType.isEnable()) {
                if (rendererList[rendererType.ordinal()] == null)
                    rendererList[rendererType.ordinal()] = new SplineLineAndPointRenderer(new Path(), rendererType.mIsLineTo);
                else {
                    rendererList[rendererType.ordinal()].resetPath();
                    rendererList[rendererType.ordinal()].isLineTo = rendererType.mIsLineTo;
                }
            }
        }
    }

    /**
     * Clears every position and restores the default ranges: speed and altitude 0..1, battery
     * 0..100. Only altitude goes back to straight lines. mRowNum returns to 5, and JumpRenderer's
     * range is left unchanged.
     */
    private void resetRendererEnum() {
        mRowNum = 5;
        for (CurveRendererType rendererType : CurveRendererType.values()) {
            rendererType.mPosition = POSITION_NONE;
            rendererType.mIsLineTo = false;
            switch (rendererType) {
                case SpeedRenderer:
                    rendererType.mMaxValue = 1;
                    rendererType.mMinValue = 0;
                    break;
                case AltitudeRenderer:
                    rendererType.mMaxValue = 1;
                    rendererType.mMinValue = 0;
                    rendererType.mIsLineTo = true;
                    break;
                case BatteryRenderer:
                    rendererType.mMaxValue = 100;
                    rendererType.mMinValue = 0;
                    break;
            }
        }
    }

    /**
     * Returns null for a type that initRendererList never created, so callers only use it for
     * enabled types.
     */
    private SplineLineAndPointRenderer getDrawRenderer(CurveRendererType rendererType) {
        return rendererList[rendererType.ordinal()];
    }

    /**
     * Linear search by position; returns null when no series holds it, which callers use to skip
     * drawing that side.
     */
    private CurveRendererType getRenderEnum(int position) {
        CurveRendererType retVal = null;
        for (CurveRendererType rendererType : CurveRendererType.values()) {
            if (rendererType.mPosition == position) {
                retVal = rendererType;
                break;
            }
        }
        return retVal;
    }

    /**
     * Example with an exact height of 600 and axisWidth 50: highJumpY = 300 and longJumpY = 600 -
     * 500 / 6 - 50 ≈ 466.7. Bars rise from the plot bottom at y = 550, so a long jump bar is drawn
     * shorter than a high jump bar.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            highJumpY = height / 2f;
            longJumpY = height - (height - axisWidth * 2) / 6f - axisWidth;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    //--------saved instance state
    private final static String BUNDLE_ID_PARENT_STATE = "BUNDLE_ID_PARENT_STATE";
    private static final String State_Start_DrawX_Key = "State_Start_DrawX_Key";
    private static final String State_Factor_Key = "State_Factor_Key";
    private static final String State_Current_Time_Key = "State_Current_Time_Key";

    /**
     * Wraps the parent state in a Bundle. The current time is stored only in progress-control
     * mode, so on restore its absence can be detected through the -1 default.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();

        state.putParcelable(BUNDLE_ID_PARENT_STATE, super.onSaveInstanceState());
        state.putInt(State_Start_DrawX_Key, mStartDrawX);
        state.putFloat(State_Factor_Key, mScaleFactor);
        if (withProgressControll)
            state.putLong(State_Current_Time_Key, currentTime);
        return state;
    }

    /**
     * A missing time key yields -1 and leaves withProgressControll unchanged; a stored time turns
     * the mode on. The restored mStartDrawX may exceed the new size's limit, but checkStartDrawX
     * clamps it at draw time.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable(BUNDLE_ID_PARENT_STATE));

            mStartDrawX = bundle.getInt(State_Start_DrawX_Key);
            mScaleFactor = bundle.getFloat(State_Factor_Key);
            currentTime = bundle.getLong(State_Current_Time_Key, -1);
            if (currentTime != -1)
                withProgressControll = true;

            invalidate();
        }
    }


    /**
     * Example: a plot width of 500 at zoom 2 allows offsets 0..500, and at zoom 1 only 0.
     */
    private void checkStartDrawX() {
        if (mStartDrawX < 0)
            mStartDrawX = 0;
        else if (mStartDrawX > getMaxStartDrawX())
            mStartDrawX = getMaxStartDrawX();
    }

    /**
     * Draws nothing until a loader sets productType. Curves and jumps are drawn first; the white
     * strips drawCurve paints over the padding hide overflow before the grid, labels and titles
     * are drawn on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (productType != null) {
            checkStartDrawX();
            if (runDetailsData != null) {
                drawCurve(canvas);
                drawJumpLine(canvas);
            }
            drawHorizontalGridLine(canvas);
            drawVerticalGridLine(canvas);
            drawTopTitle(canvas);
            if (withProgressControll)
                drawDividor(canvas);
        }
    }

    //coeff : (height - 2 * axisWidth) / (maxValue - minValue);
    private void drawCurve(Canvas canvas) {
        // The y mapping is axisWidth + (max - value) * coeff, so the maximum lands on the top plot
        // edge and the minimum on the bottom. Example: a height of 600, axisWidth 50 and altitude
        // 0..10 give coeff 50, so 4 m is drawn at y = 50 + 6 * 50 = 350.
        if (CurveRendererType.hasEnableRenderer()) {
            float[] coeffList = new float[CurveRendererType.values().length];
            boolean[] isInitedList = new boolean[coeffList.length];
            for (CurveRendererType rendererType : CurveRendererType.values()) {
                coeffList[rendererType.ordinal()] = (getHeight() - axisWidth * 2) / (rendererType.mMaxValue - rendererType.mMinValue);
                isInitedList[rendererType.ordinal()] = false;
            }
            // timeCoeff: realX = timeCoeff * time
            float timeCoeff = (getWidth() - axisWidth * 2) * mScaleFactor / totalTime;
            // Time span equal to 3 dp on screen. Example: 100 000 ms over a plot 500 px wide at
            // zoom 1, with 3 dp = 6 px, gives 1200 ms between kept samples.
            float minDelta = totalTime * ARFlightPlanUtils.dp2pixel(3) / ((getWidth() - axisWidth * 2) * mScaleFactor);//Point distance should >= 3 dp

            // The search works in virtual pixels, before mStartDrawX is subtracted, so the left
            // edge of the view is mStartDrawX itself.
            int firstIndex = findDataIndexToDraw(mStartDrawX, timeCoeff, true);
             /* take the point right before the first visible one so the curve reaches the left edge */
            if (firstIndex - 1 < 0)
                firstIndex = 0;
            else
                firstIndex = firstIndex - 1;

            // Takes the first sample at or past the right edge so the curve reaches that edge; the
            // part beyond it is covered later by the white padding strip.
            int lastIndex = findDataIndexToDraw(mStartDrawX + getWidth() - axisWidth * 2, timeCoeff, false);

            // Starting at -minDelta means the first sample's time always passes the spacing test.
            float preTime = -minDelta;
            for (int i = firstIndex; i <= lastIndex; i++) {
                if (runDetailsData.get(i).getTime() - preTime >= minDelta || i == lastIndex) {//skip points closer than minDelta, always keep the last one
                    pointF.x = runDetailsData.get(i).getTime() * timeCoeff - mStartDrawX + axisWidth;//realX = timeCoeff * time
                    for (CurveRendererType rendererType : CurveRendererType.values()) {
                        if (rendererType.isEnable() && rendererType != CurveRendererType.JumpRenderer) {
                            // Each series uses its own range coefficient, so all series share the
                            // same plot height even though their units differ.
                            pointF.y = axisWidth + (rendererType.mMaxValue - getDetailValue(rendererType, runDetailsData.get(i)))
                                    * coeffList[rendererType.ordinal()];

                            // The first kept sample of each series opens the path at the left plot
                            // edge, at that sample's height, so the line starts at the axis
                            // instead of at the sample's x.
                            if (!isInitedList[rendererType.ordinal()]) {
                                getDrawRenderer(rendererType).path.moveTo(axisWidth, pointF.y);
                                isInitedList[rendererType.ordinal()] = true;
                            }
                            getDrawRenderer(rendererType).appendPoint(pointF);
                        }
                    }
                    preTime = runDetailsData.get(i).getTime();
                }
            }

            // Curves use width 3; the grid steps later set width 1 on the same paint.
            linePaint.setStrokeWidth(3);
            for (CurveRendererType rendererType : CurveRendererType.values()) {
                if (rendererType.isEnable() && rendererType != CurveRendererType.JumpRenderer) {
                    linePaint.setColor(rendererType.mColor);
                    canvas.drawPath(getDrawRenderer(rendererType).getPathToDraw(), linePaint);
                    // Paths are rebuilt from scratch on every frame, so each one is cleared right
                    // after it is drawn.
                    getDrawRenderer(rendererType).resetPath();
                }
            }

            /*-------------clear padding point--------------*/
            linePaint.setColor(Color.WHITE);
            // FILL is left on linePaint after this; drawJumpLine and drawHorizontalGridLine both
            // set STROKE again before they draw.
            linePaint.setStyle(Paint.Style.FILL);
            // Only the left and right padding strips are cleared, over the full view height; the
            // top and bottom margins are not covered here.
            canvas.drawRect(0, 0, axisWidth, getHeight(), linePaint);
            canvas.drawRect(getWidth() - axisWidth, 0, getWidth(), getHeight(), linePaint);

        }
    }

    /**
     * find the index of first point that geting through the search
     *
     * @param lenthFromZero get visible points from this distance from 0 position
     * @param findPointIndex true: get first point before lenthFromZero; false: get point after lenthFromZero
     * @return index of first point that geting through the search
     */
    private int findDataIndexToDraw(float lenthFromZero, float timeCoeff, boolean findPointIndex) {
        int retval;

        // At zoom 1 the whole run fits in the plot, so the first or the last index is returned
        // without searching.
        if (mScaleFactor != 1) {
            /*---calculate the index of point in the points-list from lengthFromZero----*/
            int pointIndex = (int) (lenthFromZero / ((getWidth() - axisWidth * 2) * mScaleFactor) * (runDetailsData.size() - 1));

            if (pointIndex > runDetailsData.size() - 1)
                pointIndex = runDetailsData.size() - 1;
            else if (pointIndex < 0)
                pointIndex = 0;

            /* calculate the position of first point that geting through the search in the point-list*/
            if (runDetailsData.get(pointIndex).getTime() * timeCoeff > lenthFromZero) {
                //search in the region from start to point calculated before
                for (int i = pointIndex - 1; i >= 0; i--) {
                    if (runDetailsData.get(i).getTime() * timeCoeff <= lenthFromZero) {
                        return findPointIndex ? i : (i + 1);
                    }
                }
                // No sample lies at or before the target, so the search falls back to the first
                // index.
                retval = 0;
            } else {
                //search in the region to end from point calculated before
                for (int i = pointIndex + 1; i < runDetailsData.size(); i++) {
                    if (runDetailsData.get(i).getTime() * timeCoeff >= lenthFromZero) {
                        return findPointIndex ? (i - 1) : i;
                    }
                }
                // No sample reaches the target, so the search falls back to the last index.
                retval = runDetailsData.size() - 1;
            }
        } else
            retval = findPointIndex ? 0 : (runDetailsData.size() - 1);

        return retval;
    }

    /**
     * Returns 0 for JumpRenderer, which drawCurve never passes in. Altitude is divided by 1000
     * into metres, matching the ranges setRunDetailsData stores.
     */
    private float getDetailValue(CurveRendererType rendererType, ARAcademyRunDetailData detailData) {
        float retVal = 0;
        switch (rendererType) {
            case SpeedRenderer:
                retVal = (float) detailData.getSpeed();
                break;
            case AltitudeRenderer:
                retVal = detailData.getAltitude() / 1000f;//Altitude by meter
                break;
            case BatteryRenderer:
                // Readings above 100 are capped at 100, and zero or negative readings take
                // initBatteryLevel, which itself is 0 when no sample had a positive level.
                int batLevel = detailData.getBatteryLevel();
                if (batLevel > 100) batLevel = 100;
                if (batLevel <= 0) batLevel = initBatteryLevel;
                retVal = batLevel;
                break;
        }
        return retVal;
    }

    /**
     * Finds the first jump whose virtual x lies in the visible window; because the list follows
     * data order, the scan stops at the first jump past the right edge. Each continusDrawJump call
     * then draws one group and returns the next start index, until it returns -1.
     */
    private void drawJumpLine(Canvas canvas) {
        // jumpDataList is refilled by setRunDetailsData for each new data set.
        if (CurveRendererType.JumpRenderer.isEnable() && jumpDataList != null && !jumpDataList.isEmpty()) {
            linePaint.setColor(CurveRendererType.JumpRenderer.mColor);
            linePaint.setStyle(Paint.Style.STROKE);

            //find index of first item is visible
            int itemIndex = -1;
            for (int i = 0; i < jumpDataList.size(); i++) {
                // getDrawX scales by the plot width, the same as the curve.
                float x = getDrawX(jumpDataList.get(i).getTime());
                if (x < mStartDrawX)
                    continue;
                else if (x <= mStartDrawX + getWidth() - axisWidth * 2) {
                    itemIndex = i;
                    break;
                } else {
                    break;
                }
            }

            while (itemIndex != -1) {
                itemIndex = continusDrawJump(itemIndex, canvas);
            }
        }
    }

    /* draw a list of continuous jumps (next jump starts before the current histogram ends)
    * as one path, returns the index of the next jump to draw or -1
    * */
    private int continusDrawJump(int itemIndex, Canvas canvas) {
        int retval = -1;
        // A value of -1 means the index is past the list or the jump is off screen, which ends the
        // loop in drawJumpLine.
        float drawX = getJumpLeftmostX(itemIndex);

        if (drawX != -1) {

            float nextX = getJumpRightmostX(itemIndex);
            float heightDrawHistogram = 0;
            // Jump type 1 rises to longJumpY; any other type collected here, which can only be
            // type 2, rises to highJumpY.
            heightDrawHistogram = jumpDataList.get(itemIndex).getJumpType() == 1 ? longJumpY : highJumpY;

            // tempDraw Jump-Histogram first item
            Path path = getDrawRenderer(CurveRendererType.JumpRenderer).path;

            Log.d(TAG, "continusDrawJump for item index : " + itemIndex);

            path.reset();
            // Every group starts and ends on the bottom edge of the plot area, so it is drawn as a
            // closed-looking outline.
            path.moveTo(drawX, getHeight() - axisWidth);
            path.lineTo(drawX, heightDrawHistogram);

            //find jump-item after it
            int continusIndex = itemIndex + 1;
            //assign continusX = startPosition of next jump's histogram;
            float continusX = getJumpLeftmostX(continusIndex);

            //if next jump starts before the current histogram ends, continue with it
            while (continusX != -1 && continusX < nextX) {
                float newGetHeight = jumpDataList.get(continusIndex).getJumpType() == 1 ?
                        longJumpY : highJumpY;

                // When overlapping jumps differ in level, a vertical step is drawn halfway between
                // the next jump's left edge and the current right edge. Example: a right edge at
                // 120 and a next left edge at 110 put the step at x = 115.
                if (heightDrawHistogram != newGetHeight) {
                    float x = (continusX + nextX) / 2;
                    path.lineTo(x, heightDrawHistogram);
                    path.lineTo(x, newGetHeight);
                    heightDrawHistogram = newGetHeight;
                }

                // The group's right edge moves to the right edge of the jump just merged; the
                // overlap test for the next jump compares against this edge.
                nextX = getJumpRightmostX(continusIndex);

                continusIndex = continusIndex + 1;

                continusX = getJumpLeftmostX(continusIndex);
            }

            // Runs across to the last merged right edge and back down to the plot bottom.
            path.lineTo(nextX, heightDrawHistogram);
            path.lineTo(nextX, getHeight() - axisWidth);
            canvas.drawPath(path, linePaint);
            // The first jump that did not overlap becomes the start of the next group.
            retval = continusIndex;
        }
        return retval;
    }

    //get left-most X of a jump histogram by jump index, -1 if item is not visible
    private float getJumpLeftmostX(int itemIndex) {
        // The visibility test uses the jump's centre. The x is converted to screen coordinates,
        // half of the zoom-scaled bar width is subtracted, and the result is clamped to the left
        // plot edge. Example: bar width 20 at zoom 2 and a centre at 60 with axisWidth 50 give 20,
        // which is clamped to 50.
        float retVal = -1;

        if (jumpDataList != null && itemIndex >= 0 && itemIndex < jumpDataList.size()) {
            float x = getDrawX(jumpDataList.get(itemIndex).getTime());
            if (isXshown(x)) {
                x = x - mStartDrawX + axisWidth;
                float histogramWidth = jumpHistogramWidth * mScaleFactor;
                retVal = x - histogramWidth * 0.5f;
                if (retVal < axisWidth)
                    retVal = axisWidth;
            }
        }
        return retVal;
    }

    private float getJumpRightmostX(int itemIndex) {
        float retVal = -1;

        if (jumpDataList != null && itemIndex >= 0 && itemIndex < jumpDataList.size()) {
            float x = getDrawX(jumpDataList.get(itemIndex).getTime());
            if (isXshown(x)) {
                x = x - mStartDrawX + axisWidth;
                float itemHistogramWidth = jumpHistogramWidth * mScaleFactor;
                retVal = (float) (x + itemHistogramWidth / 2.0);

                // Mirrors the left edge: a bar that would extend past the right plot edge is cut
                // off there.
                if (retVal > getWidth() - axisWidth)
                    retVal = getWidth() - axisWidth;
            }
        }

        return retVal;
    }

    /**
     * Labels come from the left series, or from battery when nothing is on the left. Lines are
     * evenly spaced from the top plot edge to the bottom, and the labels are right-aligned at 0.9
     * × axisWidth so they sit inside the left margin.
     */
    private void drawHorizontalGridLine(Canvas canvas) {
        linePaint.setStrokeWidth(1);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.LTGRAY);

        textPaint.setTextSize(axis_title_text_size);
        CurveRendererType primaryAxisEnum = getRenderEnum(POSITION_LEFT);
        if (primaryAxisEnum == null) {
            primaryAxisEnum = CurveRendererType.BatteryRenderer;
        }
        // Offset that centres the text vertically on each grid line's y.
        float deltaY = getTextDrawStartYDelta(textPaint);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(primaryAxisEnum.mColor);
        float space = (getHeight() - 2 * axisWidth) / (float) mRowNum;
        for (int i = 0; i < mRowNum + 1; i++) {
            //adjust vertical, text draw from bottom -> add "axisWidth" for position
            float y = axisWidth + i * space;
            canvas.drawText(getAxisText(i, primaryAxisEnum, mRowNum), axisWidth * 0.9f, y + deltaY, textPaint);
            canvas.drawLine(axisWidth, y, getWidth() - axisWidth, y, linePaint);
        }

        // Right-side labels reuse the same rows and are drawn only for a value series; jump bars
        // have no numeric axis.
        CurveRendererType rightAxisEnum = getRenderEnum(POSITION_RIGHT);
        if (rightAxisEnum != null && rightAxisEnum != CurveRendererType.JumpRenderer) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(rightAxisEnum.mColor);
            for (int i = 0; i < mRowNum + 1; i++) {//draw text at right side
                canvas.drawText(getAxisText(i, rightAxisEnum, mRowNum), getWidth() - axisWidth * 0.9f, axisWidth + i * space + deltaY, textPaint);
            }
        }
    }

    private void drawVerticalGridLine(Canvas canvas) {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
        float deltaY = getTextDrawStartYDelta(textPaint);
        // Counts the ticks that fit in one plot width at the current zoom, plus one. Example: 120
        // 000 ms with 15 000 ms ticks at zoom 1 gives 9, and on a 500 px plot the ticks fall every
        // 62.5 px.
        int verticalLineNum = (int) (totalTime / (mScaleFactor * mTimeInterval)) + 1;

        final float timeCoeff = (getWidth() - 2 * axisWidth) * mScaleFactor / totalTime;
        // Index of the first tick at or after the left edge of the view, found by turning
        // mStartDrawX back into time.
        int startVerticalIndex = (int) Math.ceil((mStartDrawX / timeCoeff) / mTimeInterval);

        for (int i = startVerticalIndex; i <= startVerticalIndex + verticalLineNum; i++) {
            String text = getTimePrintableString(i * mTimeInterval / 1000f);
            // Draws with linePaint as drawHorizontalGridLine left it: light grey, width 1, stroke.
            float x = i * mTimeInterval * timeCoeff - mStartDrawX + axisWidth;

            // Ticks only move right as the loop goes on, so the first tick outside the plot ends
            // it.
            if (x >= axisWidth && x <= getWidth() - axisWidth) {
                canvas.drawText(text, x, getHeight() - axisWidth * 0.5f + deltaY, textPaint);
                canvas.drawLine(x, axisWidth, x, getHeight() - axisWidth, linePaint);
            } else
                break;
        }

        // Borders on both plot edges are drawn whether or not a tick falls there.
        canvas.drawLine(axisWidth, axisWidth, axisWidth, getHeight() - axisWidth, linePaint);
        canvas.drawLine(getWidth() - axisWidth, axisWidth, getWidth() - axisWidth, getHeight() - axisWidth, linePaint);
    }

    /**
     * Takes seconds. Example: 75 s gives minute 1 and second 15 and uses both formats joined by a
     * space; 120 s uses only the minute format.
     */
    private String getTimePrintableString(float time) {
        String retVal;
        int minute = (int) Math.floor(time / 60);
        int second = Math.round(time % 60);

        if (minute == 0) {
            retVal = String.format(getContext().getString(R.string.UT009002), second);
        } else if (second == 0) {
            retVal = String.format(getContext().getString(R.string.UT009001), minute);
        } else {
            retVal = String.format(getContext().getString(R.string.UT009001) + " " + getContext().getString(R.string.UT009002), minute, second);
        }

        return retVal;
    }

    /**
     * The time maps to x the same way as the curve samples; the line runs from the top plot edge
     * to the bottom of the view.
     */
    private void drawDividor(Canvas canvas) {
        float x = currentTime / (float) totalTime * (getWidth() - 2 * axisWidth) * mScaleFactor - mStartDrawX + axisWidth;
        linePaint.setColor(Color.BLACK);
        canvas.drawLine(x, axisWidth, x, getHeight(), linePaint);
    }

    private int computeVerticalLineNum() {
        int verticalLineNum = (int) Math.floor((totalTime / 100f) / mScaleFactor);
        final float minDelta = ARFlightPlanUtils.dp2pixel(10);
        if (verticalLineNum > (getWidth() - 2 * axisWidth) / minDelta)
            verticalLineNum = (int) ((getWidth() - 2 * axisWidth) / minDelta);
        if (verticalLineNum > 10)
            verticalLineNum = 10;
        return verticalLineNum;
    }

    /**
     * The vertical offset is computed at full title size before the small-screen shrink is
     * applied. The battery title is always drawn centred at the top, whatever position it holds.
     */
    private void drawTopTitle(Canvas canvas) {
        textPaint.setTextSize(top_title_text_size);
        float deltaY = getTextDrawStartYDelta(textPaint);

        if (isSmallScreenAndPortait) {
            textPaint.setTextSize(textPaint.getTextSize() * 0.66f);
        }

        CurveRendererType leftEnum = getRenderEnum(POSITION_LEFT);
        if (leftEnum != null) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(leftEnum.mColor);
            canvas.drawText(leftEnum.mTitle, axisWidth, axisWidth * 0.5f + deltaY, textPaint);
        }
        CurveRendererType rightEnum = getRenderEnum(POSITION_RIGHT);
        if (rightEnum != null) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setColor(rightEnum.mColor);
            canvas.drawText(rightEnum.mTitle, getWidth() - axisWidth, axisWidth * 0.5f + deltaY, textPaint);

            // For jumps the right margin shows a dot at each bar height, labelled with the two
            // jump names; the text size is saved and restored around these labels.
            if (rightEnum == CurveRendererType.JumpRenderer) {
                linePaint.setColor(CurveRendererType.JumpRenderer.mColor);
                linePaint.setStyle(Paint.Style.FILL);

                canvas.drawCircle(getWidth() - axisWidth, highJumpY, jumpHistogramWidth * 0.5f, linePaint);
                canvas.drawCircle(getWidth() - axisWidth, longJumpY, jumpHistogramWidth * 0.5f, linePaint);

                linePaint.setStyle(Paint.Style.STROKE);

                // add description
                float tmp = textPaint.getTextSize();
                textPaint.setColor(CurveRendererType.JumpRenderer.mColor);
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setTextSize(axis_title_text_size);
                canvas.drawText(getResources().getString(R.string.AC002024), getWidth() - axisWidth * 0.9f, highJumpY, textPaint);
                canvas.drawText(getResources().getString(R.string.AC002025), getWidth() - axisWidth * 0.9f, longJumpY, textPaint);
                textPaint.setTextSize(tmp);
            }
        }

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(CurveRendererType.BatteryRenderer.mColor);
        canvas.drawText(CurveRendererType.BatteryRenderer.mTitle, getWidth() * 0.5f, axisWidth * 0.5f + deltaY, textPaint);
    }

    private String getAxisText(int i, CurveRendererType curveRendererType, int rowNum) {
        // Row 0 is the top. Example: a range of 0..10 with 5 rows gives row 2 a label of 10 - 10 *
        // 2 / 5 = 6.
        float realValue = curveRendererType.mMaxValue - curveRendererType.getSpacing() * i / rowNum;
        return numericToString(realValue);
    }

    private float getTextDrawStartYDelta(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Half the text height minus the descent, added to a baseline y, puts the middle of the
        // glyphs on that y.
        return (fm.descent - fm.ascent) / 2 - fm.descent;
    }

    private float ajustWidth(float widthFromZero) {
        float ajustWidthFromZero = (getWidth() - 2 * axisWidth) * widthFromZero / getWidth();
        return axisWidth + ajustWidthFromZero;
    }

    /**
     * Returns x in virtual pixels, before the scroll offset and padding are applied. Example: a
     * plot 500 px wide, zoom 2 and 30 000 ms of a 60 000 ms run give 500.
     */
    private float getDrawX(int timeFromZero) {
        // Uses the plot width (view width minus the padding), the same as the curve.
        return (float) (getWidth() - axisWidth * 2) * timeFromZero * mScaleFactor / (float) totalTime;
    }

    private boolean isXshown(float x) {
        // Both bounds are inclusive, so jumps at either edge of the visible plot are shown.
        return x >= mStartDrawX && x <= (mStartDrawX + getWidth() - axisWidth * 2);
    }

    /* scaleX =  (getWidth() - 2 * axisWidth) * scaleFactor  ScaleFactor [1..5]
    * posX = Start axis XPos + scaleX
    * */
    private int getMaxStartDrawX() {
        // Example: a plot 500 px wide at zoom 3 allows an offset of up to 1000.
        return (int) ((getWidth() - axisWidth * 2) * (mScaleFactor - 1));
    }

    private String numericToString(float value) {
        String ret;
        // Whole numbers print with no decimals; any other value prints with one decimal in the
        // default locale's format.
        if ((int) value == value)
            ret = Integer.toString((int) value);
        else
            ret = String.format("%.1f", value);
        return ret;
    }

    /**
     * Order matters: reset the shared enum, assign positions, create the renderers, scan the
     * samples, then round the ranges and intervals. The detail list must hold at least one sample,
     * because totalTime is read from its last element.
     */
    public void setRunDetailsData(ARAcademyRunDetails runDetails) {
        this.productType = ARDiscoveryService.getProductFromProductID(runDetails.getProductId());
        ARDISCOVERY_PRODUCT_ENUM defaultProduct = ARProductUtils.getDefaultProduct(productType);
        resetRendererEnum();

        // Battery is always present in the middle. Products not matched below, and minidrones
        // fitted with a hydrofoil, show only battery.
        CurveRendererType.BatteryRenderer.mPosition = POSITION_MIDDLE;

        switch (defaultProduct) {
            case ARDISCOVERY_PRODUCT_MINIDRONE:
                if (!(productType == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL &&
                        runDetails.getProductAccessory() == ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_ENUM.ARCOMMANDS_COMMON_ACCESSORYSTATE_ACCESSORYCONFIGCHANGED_NEWACCESSORY_HYDROFOIL.getValue())) {
                    CurveRendererType.AltitudeRenderer.mIsLineTo = true;
                    CurveRendererType.SpeedRenderer.mIsLineTo = true;
                    CurveRendererType.AltitudeRenderer.mPosition = POSITION_LEFT;
                    CurveRendererType.SpeedRenderer.mPosition = POSITION_RIGHT;
                }
                break;
            case ARDISCOVERY_PRODUCT_ARDRONE:
            case ARDISCOVERY_PRODUCT_BEBOP_2:
            case ARDISCOVERY_PRODUCT_EVINRUDE:
                CurveRendererType.AltitudeRenderer.mPosition = POSITION_LEFT;
                CurveRendererType.SpeedRenderer.mPosition = POSITION_RIGHT;
                break;
            case ARDISCOVERY_PRODUCT_JS:
                CurveRendererType.SpeedRenderer.mIsLineTo = true;
                CurveRendererType.SpeedRenderer.mPosition = POSITION_LEFT;
                CurveRendererType.JumpRenderer.mPosition = POSITION_RIGHT;
                break;
        }

        initRendererList();

        this.runDetailsData = runDetails.getDetailsData();

        // totalTime also divides the time coefficients, so a run whose last sample is at time 0
        // gives infinite or NaN positions.
        totalTime = runDetailsData.get(runDetailsData.size() - 1).getTime();
        Log.d(TAG, "total time = " + totalTime);
        int maxAltitude = 0;
        int minAltitude = 0;
        float maxSpeed = 0;
        initBatteryLevel = 0;
        // Clears the previous run's jumps; when the list does not exist yet, addToJumpList creates
        // it.
        if (jumpDataList != null)
            jumpDataList.clear();
        // Both altitude bounds start at 0, so the altitude range always includes 0.
        for (ARAcademyRunDetailData detailsData : runDetailsData) {
            //highest and lowest point
            if (detailsData.getAltitude() > maxAltitude)
                maxAltitude = detailsData.getAltitude();
            else if (detailsData.getAltitude() < minAltitude)
                minAltitude = detailsData.getAltitude();

            //the fastest moment
            if (detailsData.getSpeed() > maxSpeed)
                maxSpeed = (float) detailsData.getSpeed();

            /*-----check every time point to find jump --*/
            if (detailsData.getJumpType() == 1 || detailsData.getJumpType() == 2)
                addToJumpList(detailsData);

            /*---take the first positive battery value -----*/
            if (initBatteryLevel == 0 && detailsData.getBatteryLevel() > 0)
                initBatteryLevel = detailsData.getBatteryLevel();
        }


        Log.d(TAG, "maxAltitude = " + maxAltitude);
        Log.d(TAG, "minAltitude = " + minAltitude);
        Log.d(TAG, "maxSpeed = " + maxSpeed);

        //ensure the min altitude range is 1m
        if (maxAltitude - minAltitude < 1000)
            maxAltitude = minAltitude + 1000;

        //set min speed range is 1m/s
        if (maxSpeed < 1)
            maxSpeed = 1;

        // Speed always starts at 0; its maximum is rounded to a grid step by
        // computeRenderInterVal.
        CurveRendererType.SpeedRenderer.mMinValue = 0;
        CurveRendererType.SpeedRenderer.mMaxValue = maxSpeed;

        // Millimetres become metres here, matching getDetailValue. Example: a maximum of 400 mm is
        // first raised to 1000 mm and stored as 1 m.
        CurveRendererType.AltitudeRenderer.mMinValue = minAltitude / 1000f;
        CurveRendererType.AltitudeRenderer.mMaxValue = maxAltitude / 1000f;

        // Ranges must be final before this call, because the rounding reads them; the time
        // interval needs totalTime, which is already set.
        computeRenderInterVal();
        computeTimeInterval();
        invalidate();
    }

    private long currentTime = 0;

    /**
     * Shows axes for a run summary without samples: productType gets a non-null placeholder so
     * onDraw draws the grid, while the null data skips curves and jumps. The ranges keep the
     * defaults from resetRendererEnum, and a null run is ignored.
     */
    public void setRunItem(ARAcademyRun runItem) {
        if (runItem != null) {
            resetRendererEnum();
            productType = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX;
            runDetailsData = null;
            CurveRendererType.AltitudeRenderer.mPosition = POSITION_LEFT;
            CurveRendererType.BatteryRenderer.mPosition = POSITION_MIDDLE;
            CurveRendererType.SpeedRenderer.mPosition = POSITION_RIGHT;

            this.totalTime = runItem.getTotalRunTime();
            computeTimeInterval();
            invalidate();
        }
    }

    /**
     * Lazily creates the list on the first jump found.
     */
    private void addToJumpList(ARAcademyRunDetailData detailsData) {
        if (jumpDataList == null)
            jumpDataList = new ArrayList<>();

        jumpDataList.add(detailsData);
    }

    private void computeRenderInterVal() {
        // Speed on the left happens only in the branch that also puts jumps on the right. Example:
        // a top speed of 3.2 takes step 1, so mRowNum = floor(4.2 / 1) = 4 and the maximum becomes
        // 4.
        if (CurveRendererType.SpeedRenderer.mPosition == POSITION_LEFT) {//JS
            float numInterval = 1;
            if (CurveRendererType.SpeedRenderer.mMaxValue <= 0.5) {
                numInterval = 0.1f;
            } else if (CurveRendererType.SpeedRenderer.mMaxValue <= 1.0) {
                numInterval = 0.2f;
            } else if (CurveRendererType.SpeedRenderer.mMaxValue <= 2.0) {
                numInterval = 0.5f;
            } else if (CurveRendererType.SpeedRenderer.mMaxValue <= 5.0) {
                numInterval = 1f;
            } else if (CurveRendererType.SpeedRenderer.mMaxValue <= 10.0) {
                numInterval = 2f;
            } else {
                numInterval = 5.f;
            }
            mRowNum = (int) Math.floor((CurveRendererType.SpeedRenderer.mMaxValue + numInterval) / numInterval);

            //adjust max value in ordered with spacing
            CurveRendererType.SpeedRenderer.mMaxValue = mRowNum * numInterval;
        } else {
            final CurveRendererType altitudeRenderer = CurveRendererType.AltitudeRenderer;
            final CurveRendererType speedRenderer = CurveRendererType.SpeedRenderer;
            // When altitude is on the left and speed on the right, both axes share mRowNum rows,
            // so the speed step is chosen to fit the altitude rows. Other layouts keep mRowNum at
            // 5 and the unrounded ranges.
            if (CurveRendererType.AltitudeRenderer.mPosition == POSITION_LEFT && speedRenderer.mPosition == POSITION_RIGHT) //drones
            {
                float interval = 1;
                // The step is chosen from the range before rounding. Example: 0..12.3 m has
                // spacing 12.3, giving step 5.
                float realAltitudeSpacing = altitudeRenderer.getSpacing();
                // Adds 1 to a fractional maximum. In the example 12.3 becomes 13.3, and the next
                // line gives floor(18.3 / 5) * 5 = 15.
                if (altitudeRenderer.mMaxValue != (int) altitudeRenderer.mMaxValue)
                    altitudeRenderer.mMaxValue += 1;
                if (realAltitudeSpacing <= 5d)
                    interval = 1.0f;
                else if (realAltitudeSpacing <= 10.f)
                    interval = 2.0f;
                else if (realAltitudeSpacing <= 30.f)
                    interval = 5.0f;
                else if (realAltitudeSpacing <= 80.f)
                    interval = 10.0f;
                else
                    interval = 20.0f;
                altitudeRenderer.mMaxValue = (float) (Math.floor((altitudeRenderer.mMaxValue + interval) / interval) * interval);

                //realAltitude <0 after interval
                float realMin = altitudeRenderer.mMinValue;
                // Example with minimum -0.3 and step 5: ceil(-5.3 / 5) * 5 = -5, but the next
                // check resets it to 0 because 0.3 is under 10% of the step.
                if (realMin < 0)
                    altitudeRenderer.mMinValue = (float) (Math.ceil((realMin - interval) / interval) * interval);
                else
                    altitudeRenderer.mMinValue = (float) (Math.floor(realMin / interval) * interval);

                // < 10% of interval
                if (realMin < 0 && Math.abs(realMin) < interval && Math.abs(realMin / interval) < 0.1)
                    altitudeRenderer.mMinValue = 0;

                // recompute spacing for altitude with new min,max value
                float diffAltitude = altitudeRenderer.getSpacing();
                // Continuing the example, 15 / 5 gives 3 rows.
                mRowNum = (int) (diffAltitude / interval);

                // The first step that covers the top speed within mRowNum rows is used, or 10 when
                // none does. Example: a top speed of 4 with 3 rows fails up to step 1 (4 rows) and
                // takes 1.5, so the maximum becomes 4.5.
                float[] arrayStepSpeedWithAltitude = {0.1f, 0.2f, 0.5f, 1, 1.5f, 2, 2.5f, 3, 4, 5, 6, 7, 8, 9, 10};
                float palier = 10f;
                for (int i = 0; i < arrayStepSpeedWithAltitude.length; i++) {
                    if (speedRenderer.mMaxValue / arrayStepSpeedWithAltitude[i] <= mRowNum) {
                        palier = arrayStepSpeedWithAltitude[i];
                        break;
                    }
                }

                //adjust max speed according to ordered altitude's step
                speedRenderer.mMaxValue = mRowNum * palier;
            }
        }
    }

    private float mTimeInterval;

    /**
     * Picks the tick spacing in seconds from the run length, with finer steps when zoom is above
     * 2. Example: a 480 s run at zoom 1 falls in the over-5-minute band and gets 60 s.
     */
    private void computeTimeInterval() {
        float totalSecond = totalTime / 1000f;
        if (totalSecond > 20 * 60) {
            if (mScaleFactor > 2) {
                mTimeInterval = mScaleFactor == 3 ? 60 : 60 * 2;
            } else
                mTimeInterval = 60 * 4f;
        } else if (totalSecond > 10 * 60) {
            if (mScaleFactor > 2) {
                mTimeInterval = mScaleFactor == 3 ? 30f : 60;
            } else
                mTimeInterval = 60 * 2f;
        } else if (totalSecond > 5 * 60) {
            if (mScaleFactor > 2) {
                mTimeInterval = mScaleFactor == 3 ? 15f : 30f;
            } else
                mTimeInterval = 60 * 1f;
        } else if (totalSecond > 2 * 60) {
            if (mScaleFactor > 2) {
                mTimeInterval = mScaleFactor == 3 ? 10f : 15f;
            } else
                mTimeInterval = 30f;
        } else if (totalSecond > 60) {
            if (mScaleFactor > 2) {
                mTimeInterval = mScaleFactor == 3 ? 5f : 10f;
            } else
                mTimeInterval = 15f;
        } else if (totalSecond > 30) {
            mTimeInterval = mScaleFactor > 2 ? 5f : 10f;
        } else if (totalSecond > 10) {
            mTimeInterval = 5f;
        } else if (totalSecond > 2) {
            mTimeInterval = 1f;
        } else
            mTimeInterval = 0.5f;

        // Converts to milliseconds, matching totalTime; the example becomes 60 000 ms.
        mTimeInterval *= 1000;
    }

    /**
     * Pinch zoom always works; drag and fling are only handled outside progress-control mode.
     * Returning true keeps receiving the rest of each gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (!withProgressControll)
            mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Called by the framework while drawing; each active fling step moves the offset and asks for
     * another frame.
     */
    @Override
    public void computeScroll() {
        if (mFlingTracker.computeScrollOffset()) {
            mStartDrawX = mFlingTracker.getCurrX();
            invalidate();
        }
    }

    /**
     * Coalesces redraw requests: any pending refresh is removed and one is posted at the front of
     * the queue. The Handler was created in init, so it posts to the looper of the thread that
     * built the view.
     */
    @Override
    public void invalidate() {
        mHandler.removeCallbacks(refreshViewRunnable);
        mHandler.postAtFrontOfQueue(refreshViewRunnable);
    }

    /**
     * Changes only the flag; the view is not redrawn until another redraw request.
     */
    public void setWithProgressControll(boolean withProgressControll) {
        this.withProgressControll = withProgressControll;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Stops a running fling so that touching the view holds the current position. Returning
         * true lets the detector go on to report scrolls and flings.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            mFlingTracker.forceFinished(true);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only mostly horizontal flings, and none during a pinch. The velocity is negated
            // because a finger moving left must increase the offset; the Scroller keeps x within
            // 0..getMaxStartDrawX().
            if (!isOnScale && (Math.abs(velocityX) > Math.abs(velocityY))) {
                mFlingTracker.fling(mStartDrawX, 0, (int) -velocityX, 0, 0,
                        getMaxStartDrawX(), 0, 0);

                // Triggers computeScroll on the next animation frame, which starts moving
                // mStartDrawX.
                ViewCompat.postInvalidateOnAnimation(ARPilotingGraphicView.this);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // distanceX is positive when the finger moves left. Moves that would go below 0 are
            // dropped, as is any drag at zoom 1; the upper limit is applied later by
            // checkStartDrawX.
            if (!isOnScale && mStartDrawX + distanceX >= 0 && mScaleFactor != 1.0f) {
                mStartDrawX = mStartDrawX + (int) distanceX;
                invalidate();
            }
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The maximum zoom is the run length in seconds divided by 5, kept between 1 and 5.
            // Example: a 12 s run allows zoom 2, and a 60 s run reaches the cap of 5.
            float oldScale = mScaleFactor;
            mScaleFactor *= detector.getScaleFactor();

            //find scale-factor max
            int max = (totalTime / 1000) / 5;
            if (max <= 0)
                max = 1;
            else if (max > 5)
                max = 5;
            mScaleFactor = Math.max(1f, Math.min(mScaleFactor, max));
            if (oldScale != mScaleFactor) {
                // Tick spacing depends on zoom, so it is recomputed whenever the factor actually
                // changes.
                computeTimeInterval();

                // Outside follow mode the offset is scaled so that the point at the view centre
                // stays put; example: width 600 going from zoom 1 to 2 at offset 0 gives 300. In
                // follow mode the offset is recomputed from currentTime instead, with the forced
                // refresh.
                if (!withProgressControll) {
                    // keep the center of the view fixed while zooming
                    mStartDrawX = (int) ((mScaleFactor / oldScale) * mStartDrawX + ((float) getWidth() / 2) * (mScaleFactor - oldScale) / oldScale);
                    invalidate();
                } else
                    refreshViewForTime(currentTime / (float) totalTime, true);
            }

            return true;
        }

        /**
         * A second begin while a pinch is already running is refused, so isOnScale stays tied to
         * one gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            boolean retVal;

            if (isOnScale) {
                retVal = false;
            } else {
                isOnScale = true;
                retVal = super.onScaleBegin(detector);
            }
            return retVal;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            // Clearing the flag lets scroll and fling gestures work again.
            isOnScale = false;
        }
    }

    /**
     * percent is the fraction of the run, from 0 to 1.
     */
    public void refreshViewForTime(float percent) {
        refreshViewForTime(percent, false);
    }

    /**
     * Clamps percent, sets currentTime in milliseconds and scrolls so that the divider sits at the
     * same fraction of the plot on screen. Example: a 500 px plot at zoom 3 and 0.5 gives an
     * offset of 500, which puts the divider at 250 + axisWidth.
     */
    public void refreshViewForTime(float percent, boolean force) {
        if (percent < 0)
            percent = 0;
        if (percent > 1)
            percent = 1;

        long oldTime = currentTime;
        currentTime = (long) (totalTime * percent);
        // Both times are longs, so any change of at least 1 ms redraws; force redraws even with no
        // change, as after a zoom.
        if (Math.abs(currentTime - oldTime) > 0.1 || force) {
            // Uses the measured width, so before the first measure the plot width comes out as -2
            // × axisWidth.
            float drawable = getMeasuredWidth() - 2 * axisWidth;
            float drawX = drawable * percent;
            mStartDrawX = (int) ((mScaleFactor - 1) * drawX);
            invalidate();
        }
    }

    /**
     * The timer reports 0..100, so it is scaled to a fraction; the millisecond value is not used.
     */
    @Override
    public void onTimerProgressChanged(float percent, long milisecond) {
        refreshViewForTime(percent / 100f);
    }

    /**
     * Builds a path from a stream of points through a three-point window (prev, point, next). Each
     * segment is emitted one point late, because its tangent needs the following point. Tangents
     * are a fifth of the gap between the neighbours.
     */
    private static class SplineLineAndPointRenderer {
        private Path path;
        private Point point;
        private boolean isLineTo;
        private Point next;
        private Point prev;

        public SplineLineAndPointRenderer(Path path, boolean isLineTo) {
            this.path = path;
            this.isLineTo = isLineTo;
        }

        /**
         * Drops the point window along with the path, so the next append starts a fresh sequence.
         */
        public void resetPath() {
            if (path != null) {
                path.reset();
                next = point = prev = null;
            }
        }

        /**
         * The first append only stores prev, and the second stores point with a tangent from prev.
         * From the third on, every append emits the segment ending at the middle point.
         */
        public void appendPoint(PointF pointF) {
            if (prev == null) {//first adding point
                prev = new Point(pointF);
            } else if (point == null) {//2 point adding -> draw
                point = new Point(pointF);
                point.dx = (point.x - prev.x) / 5;
                point.dy = (point.y - prev.y) / 5;

            } else { //>=3 adding point
                if (next == null) {
                    next = new Point(pointF);
                } else {//recycle all point
                    // Rotates the three Point objects and reuses the oldest for the new sample, so
                    // no Points are allocated after the third append.
                    Point tempPoint = prev;
                    prev = point;
                    point = next;
                    next = tempPoint;
                    next.x = pointF.x;
                    next.y = pointF.y;
                }

                // Central difference. Example: neighbours at x = 10 and x = 60 give dx = 10.
                point.dx = (next.x - prev.x) / 5;
                point.dy = (next.y - prev.y) / 5;

                // The cubic runs from the current path end to point, with control points one
                // tangent after prev and one tangent before point.
                if (isLineTo)
                    path.lineTo(point.x, point.y);
                else
                    path.cubicTo(prev.x + prev.dx, prev.y + prev.dy, point.x - point.dx, point.y - point.dy, point.x, point.y);
            }
        }

        /**
         * Appends the closing segment to the last point, using a backward-difference tangent. Each
         * call appends it again, so drawCurve calls this once and then resets. With fewer than
         * three appends only the opening moveTo is in the path.
         */
        public Path getPathToDraw() {
            // add the end point to draw for the moment
            if (next != null) {
                next.dx = (next.x - point.x) / 5;
                next.dy = (next.y - point.y) / 5;
                if (isLineTo)
                    path.lineTo(next.x, next.y);
                else
                    path.cubicTo(point.x + point.dx, point.y + point.dy, next.x - next.dx, next.y - next.dy, next.x, next.y);
            }
            return path;
        }

        /**
         * Mutable so that appendPoint can recycle instances; dx and dy hold the tangent for the
         * point at x and y.
         */
        private static class Point {
            public float x, y, dx, dy;

            public Point(PointF pf) {
                x = pf.x;
                y = pf.y;
            }
        }
    }

}
