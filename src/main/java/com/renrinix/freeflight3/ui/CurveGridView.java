/*
 * Draws a fixed 8×6 grid with an editable response curve on it. The curve is either a polyline
 * through up to five user points or a quadratic Bezier with one control point, both running from
 * the bottom-left corner to the top-right corner. Touch gestures move, add or remove points or
 * drag the control point, and a weakly held listener is told when a gesture has changed the curve.
 * Curve data is loaded from and saved to strings through ARMultipointFilter and ARExpFilter. Two
 * views can be paired so they share one point list and control point and repaint together.
 */
package com.renrinix.freeflight3.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.renrinix.freeflight3.flightplan.ARFlightPlanUtils;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.settings.skycontroller.ARDrone3NAPJoystickConfSettingsPage;
import com.renrinix.freeflight3.settings.skycontroller.ARDrone3NAPJoystickConfSettingsPage.NAPAxisFilterEnum;
import com.renrinix.freeflight3.utils.ARExpFilter;
import com.renrinix.freeflight3.utils.ARMultipointFilter;
import com.renrinix.freeflight3.utils.ARMultipointFilter.ARMultipointFilterPoint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CurveGridView extends View {
	
	private static final String TAG = CurveGridView.class.getSimpleName();
	
	private int honrizonGridNum;
	private int verticalGridNum;
	private float gridMinSize;
	private float currentGridSize;
	
	private Paint linePaint;
	private Path path;
	/**
	 * Bezier control point in normalized units with y pointing up, defaulting to (0, 1); it is
	 * shared with the paired view while imitating.
	 */
	private PointF normalizedControllPoint;
	/**
	 * Points kept in ascending x and y order, each at least 0.03 from its neighbours and from the
	 * corners, in normalized coordinates with y pointing up.
	 */
	private List<PointF> normalizedPoints;
	
	private ARDrone3NAPJoystickConfSettingsPage.NAPAxisFilterEnum curveType = ARDrone3NAPJoystickConfSettingsPage.NAPAxisFilterEnum.NAP_Axis_Filter_UnKnown;
	
	private GestureDetector mGestureDetector;
	private GestureListener mGestureListener;
	/**
	 * Paired view; the link is always set on both sides, so each view's imitateView points back to
	 * the other.
	 */
	private CurveGridView imitateView = null;
	
	/**
	 * Held weakly, so a listener the caller does not keep elsewhere may be collected and stop
	 * receiving callbacks.
	 */
	private WeakReference<OnCurveChangeListerner> listenerRef;
	
	public interface OnCurveChangeListerner {
		public void onCurveChange(CurveGridView curveView);
	}
	
	public CurveGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		honrizonGridNum = 8;
		verticalGridNum = 6;
			
		gridMinSize = ARFlightPlanUtils.dp2pixel(15);
		
		path = new Path();
		normalizedControllPoint = new PointF(0, 1);
		normalizedPoints = new ArrayList<PointF>();
		
		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(true);
		
		mGestureListener = new GestureListener();
	    mGestureDetector = new GestureDetector(getContext(), mGestureListener);
	    
	    setOnTouchListener(mTouchListener);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Takes the larger of the two cell sizes implied by exact constraints, never below
		// gridMinSize, then sizes the view to whole cells so the 8:6 ratio holds. Example: exactly
		// 400×240 gives cells of 50 and 40, so 50 wins and the view measures 400×300.
		final int wMode = MeasureSpec.getMode(widthMeasureSpec);
		final int hMode = MeasureSpec.getMode(heightMeasureSpec);
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
		
        float gridSize_W = gridMinSize;
		float gridSize_H = gridMinSize;

		if (wMode == MeasureSpec.EXACTLY) {
			gridSize_W = (float) width / honrizonGridNum;
		}
		
		if (hMode == MeasureSpec.EXACTLY) {
			gridSize_H = (float) height / verticalGridNum;
		}
		
		currentGridSize = (gridSize_W > gridSize_H) ? gridSize_W : gridSize_H;
		currentGridSize = currentGridSize < gridMinSize ? gridMinSize : currentGridSize;
		
		setMeasuredDimension((int) Math.rint(currentGridSize * honrizonGridNum), 
				(int) Math.rint(currentGridSize * verticalGridNum));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// Cell size is recomputed from the real width, since layout may not have honoured the
		// measured size.
		currentGridSize = ((float)getWidth()) / honrizonGridNum;
		
		linePaint.setColor(Color.WHITE);
		linePaint.setStrokeWidth(1);
		
		for (int i = 0; i <= verticalGridNum; i++) {
			canvas.drawLine(0,  i * currentGridSize, 
					getWidth(), i * currentGridSize, linePaint);
		}
		for (int i = 0; i <= honrizonGridNum; i++) {
			canvas.drawLine(i * currentGridSize, 0,
					i * currentGridSize, getHeight(), linePaint);
		}
		
		// Thicker left and bottom edges mark the axes whose corner is the curve's origin.
		linePaint.setStrokeWidth(5);
		canvas.drawLine(0, 		0, 
				0, 			getHeight(), linePaint);
		canvas.drawLine(0, 			getHeight(), 
				getWidth(), getHeight(), linePaint);
		
		
		linePaint.setColor(getResources().getColor(R.color.activation_main_color));
		
		path.reset();
		// Normalized y is flipped on screen ((1 - y) * height), so every curve starts at the
		// bottom-left corner.
		path.moveTo(0, getHeight());
		
		boolean needDrawPath = true;
		switch (curveType){
			case NAP_Axis_Filter_Multi_Point:
				
				// Points are drawn as filled dots; the style is switched back so the path below is
				// stroked, not filled.
				linePaint.setStyle(Paint.Style.FILL);
				
				for (PointF p : normalizedPoints) {
					path.lineTo(p.x * getWidth(), (1 - p.y) * getHeight());
					canvas.drawCircle(p.x * getWidth(), (1 - p.y) * getHeight(), 7, linePaint);
				}
				
				linePaint.setStyle(Paint.Style.STROKE);
				path.lineTo(getWidth(), 0);
				
				break;
			case NAP_Axis_Filter_Bezier_Quadratic:
				path.quadTo(normalizedControllPoint.x * getWidth(), (1 - normalizedControllPoint.y) * getHeight(), getWidth(), 0);
				break;
			default:
				needDrawPath = false;
				break;
		}

		if (needDrawPath) {
			canvas.drawPath(path, linePaint);
		}
	}
	
	//PublicMethod
	
	public NAPAxisFilterEnum getCurveType() {
		return curveType;
	}

	public boolean setCurveType(NAPAxisFilterEnum curveType) {
		return setCurveType(curveType, true);
	}
	
	private boolean setCurveType(NAPAxisFilterEnum curveType, boolean needImitate) {
		// Only a real change triggers a repaint; the return value lets callers repaint themselves
		// when the type is unchanged.
		boolean changed = (curveType != this.curveType);
		this.curveType = curveType;
		if (changed) {
			requestInvalidate(false);
		}
		
		// Propagates with needImitate false so the paired view does not call back into this one in
		// an endless loop.
		if (needImitate && imitateView != null) {
			imitateView.setCurveType(curveType, false);
		}
		
		return changed;
	}
	
	public void inversCurveType() {
		// Any type other than Multi_Point, including an unknown one, switches to Multi_Point.
		if (curveType == ARDrone3NAPJoystickConfSettingsPage.NAPAxisFilterEnum.NAP_Axis_Filter_Multi_Point) {
			setCurveType(ARDrone3NAPJoystickConfSettingsPage.NAPAxisFilterEnum.NAP_Axis_Filter_Bezier_Quadratic);
		}
		else {
			setCurveType(ARDrone3NAPJoystickConfSettingsPage.NAPAxisFilterEnum.NAP_Axis_Filter_Multi_Point);
		}
	}

	public boolean refreshCurveWithData(String filterData) {
		boolean success = false;
		ARDrone3NAPJoystickConfSettingsPage.NAPAxisFilterEnum newCurveType = ARDrone3NAPJoystickConfSettingsPage.NAPAxisFilterEnum.getEnum(filterData);
		switch (newCurveType) {
			case NAP_Axis_Filter_Multi_Point:
				ARMultipointFilter multipointFilter = ARMultipointFilter.fromString(filterData);
				if (multipointFilter != null) {
					normalizedPoints.clear();
					List<ARMultipointFilterPoint> filterPoints = multipointFilter.getPoints();
					for (ARMultipointFilterPoint p : filterPoints) {
						// Only points strictly inside the unit square are kept, so the negative
						// mirrored half written by getAxisFilterSaveString is dropped on reload.
						if (p.getX() > 0 && p.getX() < 1 && p.getY() > 0 && p.getY() < 1) {
							normalizedPoints.add(new PointF(p.getX(), p.getY()));
						}
					}
					success = true;
				}	
				break;
			case NAP_Axis_Filter_Bezier_Quadratic:
				ARExpFilter expFilter = ARExpFilter.fromString(filterData);
				if (expFilter != null) {
					normalizedControllPoint.set(expFilter.getCPx(), expFilter.getCPy());
					success = true;
				}
				break;
			default:
				break;
		}
		
		if (success) {
			// setCurveType already repaints when the type changes; otherwise the new data still
			// needs a repaint here.
			if (!setCurveType(newCurveType)) {
				requestInvalidate();
			}
		}
		else {
			Log.e(TAG, "Unknown filter tag : " + filterData);
		}
		
		return success;
	}
	
	public String getAxisFilterSaveString() {
		 String retVal = null;
		 switch (curveType) {
				case NAP_Axis_Filter_Multi_Point:
					if (normalizedPoints.isEmpty()) {
						retVal = ARMultipointFilter.generateSaveString(null);
					}
					else {
						// The saved curve is made point-symmetric about the origin. Example:
						// points (0.3, 0.2) and (0.6, 0.5) become [(-0.6, -0.5), (-0.3, -0.2),
						// (0.3, 0.2), (0.6, 0.5)].
						int len = normalizedPoints.size();
						PointF[] allPoints = new PointF[len * 2];
						
						for (int i = 0; i < len; i++) {
							allPoints[len + i] = new PointF(normalizedPoints.get(i).x, normalizedPoints.get(i).y);
							allPoints[len - i - 1] = new PointF(-normalizedPoints.get(i).x, -normalizedPoints.get(i).y);
						}

						retVal = ARMultipointFilter.generateSaveString(allPoints);
					}
					break;
				case NAP_Axis_Filter_Bezier_Quadratic:
					retVal = ARExpFilter.generateSaveString(this.normalizedControllPoint.x, this.normalizedControllPoint.y);
					break;
				default:
					Log.e(TAG, "Unsupport Axis Filter EUNM : " + curveType);
					break;
			}
		 
		Log.d(TAG, "getAxisFilterSaveString : " + retVal);
		return retVal;
	}
	
	public void addListener(OnCurveChangeListerner listerner) {
		// Replaces any earlier listener; only one is kept.
		listenerRef = new WeakReference<OnCurveChangeListerner>(listerner);
	}
	
	public boolean startImitate(CurveGridView otherCurveView) {
		boolean started = true;
		// Refuses pairing with null, with itself, or when either view is already paired.
		if (otherCurveView != null && otherCurveView != this 
				&& imitateView == null && otherCurveView.imitateView == null) {
			imitateView = otherCurveView;
			otherCurveView.imitateView = this;
			// This view drops its own data and shares the other view's list and control point
			// objects, so edits in either view show in both.
			normalizedPoints = otherCurveView.normalizedPoints;
			normalizedControllPoint = otherCurveView.normalizedControllPoint;
			setCurveType(otherCurveView.getCurveType(), false); //Don't sync to imitate View.
			requestInvalidate(true); //Sync to imitate View.
		}
		else {
			started = false;
		}
		return started;
	}
	
	public void stopImitate() {
		if (imitateView != null) {
			imitateView.imitateView = null;
			imitateView = null;
			
			// Gives this view its own copies so later edits no longer reach the former partner,
			// which keeps the original objects.
			PointF newNormalizeP = new PointF(normalizedControllPoint.x, normalizedControllPoint.y);
			List<PointF> newPoints = new ArrayList<PointF>();
			for (PointF p : normalizedPoints) {
				newPoints.add(new PointF(p.x, p.y));
			}
			normalizedPoints = newPoints;
			normalizedControllPoint = newNormalizeP;
		}
	}
	
	public boolean isImitateViewAttached() {
		return imitateView != null;
	}
	
	public void resetCurve() {
		switch (curveType) {
		case NAP_Axis_Filter_Multi_Point:
			normalizedPoints.clear();
			requestInvalidate();
			break;
		case NAP_Axis_Filter_Bezier_Quadratic:
			// (0, 1) is the same control point init sets up. The listener is not called here.
			normalizedControllPoint.set(0, 1);
			requestInvalidate();
			break;
		default:
			break;
	}
	}
	
	//CurveOPRations
	
	
	
	private void triggerCurveChangeListener() {
		if (listenerRef != null && listenerRef.get() != null) {
			listenerRef.get().onCurveChange(this);
		}
	}
	
	private boolean changePointLocation(int pointIndex, float deltaX, float deltaY) {
		boolean success = false;
		// An out-of-range index, including -1 from getClosestPoint, leaves the point unchanged and
		// returns false.
		if (pointIndex >= 0 && pointIndex < normalizedPoints.size()) {
			//Get available zone
			float rightTopX, rightTopY, leftBottomX, leftBottomY;
			// The neighbours, or the corners (0,0) and (1,1) at the ends, bound where the point
			// may go, which keeps the list ordered.
			if (pointIndex + 1 < normalizedPoints.size()) {
				rightTopX = normalizedPoints.get(pointIndex + 1).x;
				rightTopY = normalizedPoints.get(pointIndex + 1).y;
			}
			else {
				rightTopX = 1;
				rightTopY = 1;
			}
			if (pointIndex - 1 >= 0) {
				leftBottomX = normalizedPoints.get(pointIndex - 1).x;
				leftBottomY = normalizedPoints.get(pointIndex - 1).y;
			}
			else {
				leftBottomX = 0;
				leftBottomY = 0;
			}
			
			//justify if can be located in the zone
			PointF checkPoint = normalizedPoints.get(pointIndex);
			if (canBeInZone(checkPoint.x + deltaX, checkPoint.y + deltaY, leftBottomX, leftBottomY, rightTopX, rightTopY)) {
				checkPoint.set(checkPoint.x + deltaX, checkPoint.y + deltaY);
				success = true;
			}
		}
		return success;
	}
	
	private boolean addNewNormalizedPoint(float x, float y) {
		// Five points at most; further taps are ignored.
		if (normalizedPoints.size() < 5) {
			int rightPointIndex = normalizedPoints.size();
			// The new point goes before the first point with a larger x, or at the end if there is
			// none.
			for (int i = 0; i < normalizedPoints.size(); i++) {
				if (normalizedPoints.get(i).x > x) {
					rightPointIndex = i;
					break;
				}
			}
			
			float rightTopX, rightTopY, leftBottomX, leftBottomY;
			if (rightPointIndex < normalizedPoints.size()) {
				rightTopX = normalizedPoints.get(rightPointIndex).x;
				rightTopY = normalizedPoints.get(rightPointIndex).y;
			}
			else {
				rightTopX = 1;
				rightTopY = 1;
			}
			if (rightPointIndex - 1 >= 0) {
				leftBottomX = normalizedPoints.get(rightPointIndex - 1).x;
				leftBottomY = normalizedPoints.get(rightPointIndex - 1).y;
			}
			else {
				leftBottomX = 0;
				leftBottomY = 0;
			}
			
			if (canBeInZone(x, y, leftBottomX, leftBottomY, rightTopX, rightTopY)) {
				normalizedPoints.add(rightPointIndex, new PointF(x, y));
				return true;
			}
		}
		return false;
	}
	
	private boolean canBeInZone(float checkX, float checkY, float leftBottomX, float leftBottomY, float rightTopX, float rightTopY) {
		final float threshold = 0.03f;
		// Each side needs a margin of at least 0.03 in both axes. Example: between (0.2, 0.3) and
		// (0.5, 0.6), the point (0.22, 0.4) fails because its x margin is only 0.02.
		boolean retVal = checkX - leftBottomX >= threshold;
		if (retVal) retVal = checkY - leftBottomY >= threshold;
		if (retVal) retVal = rightTopX - checkX >= threshold;
		if (retVal) retVal = rightTopY - checkY >= threshold;
		return retVal;
	}
	
	private int getClosestPoint(float x, float y) {
		int retVal = -1;
		for (int i = 0; i < normalizedPoints.size(); i++) {
			// Returns the first point within 0.1 in both axes, not necessarily the nearest one.
			if (Math.abs(x - normalizedPoints.get(i).x) < 0.1 && Math.abs(y - normalizedPoints.get(i).y) < 0.1) {
				return i;
			}
		}
		return retVal;
	}
	
	private void requestInvalidate(boolean needImitate) {
		// The paired view shares the curve data, so it must redraw too.
		invalidate();
		if (needImitate && imitateView != null) {
			imitateView.invalidate();
		}
	}
	
	private void requestInvalidate() {
		requestInvalidate(true);
	}
	
	// Quadratic Bezier from (0,0) to (1,1) with control point (cpx, cpy):
	// solves t for the given x, then returns y at t.
	private float getCurveY(float x, float cpx, float cpy) {
		float retVal = 0;
		if (x >= 0 && x <= 1 && cpx >= 0 && cpx <= 1 && cpy >= 0 && cpy <= 1) {
			if (cpx == cpy) {
				retVal = x;
			}
			else if (cpx == 0.5f) {
				retVal = 2 * x * (1 - x) * cpy + x * x;
			}
			else {
				double t = (Math.sqrt(cpx * cpx + (1 - 2 * cpx) * x) - cpx) / (1 - 2 * cpx); 
				retVal = (float) (2 * t*(1-t)*cpy + t*t);
			}
		}
		return retVal;
	}
	
	private OnTouchListener mTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// The change listener fires once per gesture on ACTION_UP, not on every scroll step.
			boolean retVal = mGestureDetector.onTouchEvent(event);
			
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (mGestureListener.curveChanged) {
					triggerCurveChangeListener();
				}
			}
			
			return retVal;
		}
	
	};
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		private boolean curveChanged = false;
		private int closesetPointIndex = -1;
		private float dragCPx, dragCPy;
				
		@Override
		public boolean onDown(MotionEvent e) {
			// Converts the touch to normalized units with y up and snapshots the control point so
			// a drag adds up from it.
			closesetPointIndex = getClosestPoint(e.getX()  / getWidth(), 1 - (e.getY() / getHeight()));
			curveChanged = false;
			dragCPx = normalizedControllPoint.x;
			dragCPy = normalizedControllPoint.y;
			//trigger touch
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			switch (curveType) {
			case NAP_Axis_Filter_Multi_Point:
				if (closesetPointIndex != -1) {
					// GestureDetector reports distance as previous minus current position, so x is
					// negated, while y is added because screen y grows downward and normalized y
					// grows upward.
					if(changePointLocation(closesetPointIndex, -distanceX  / getWidth() , distanceY / getHeight())) {
						requestInvalidate();
						curveChanged = true;
					}
				}
				break;
			case NAP_Axis_Filter_Bezier_Quadratic:
				// Position is built from the snapshot plus deltas and clamped to [0, 1] on both
				// axes.
				float nextCPx = dragCPx - distanceX  / getWidth();
				float nextCPy = dragCPy + distanceY / getHeight();
				
				if (nextCPx < 0) {
					nextCPx = 0;
				}
				if (nextCPx > 1) {
					nextCPx = 1;
				}
				if (nextCPy < 0) {
					nextCPy = 0;
				}
				if (nextCPy > 1) {
					nextCPy = 1;
				}
				dragCPx = nextCPx;
				dragCPy = nextCPy;
				
				// The shared control point moves only after a shift of more than 0.01, which cuts
				// down on repaints.
				if (Math.abs(nextCPx - normalizedControllPoint.x) > 0.01 
						|| Math.abs(nextCPy - normalizedControllPoint.y) > 0.01) {
					normalizedControllPoint.set(nextCPx, nextCPy);
					requestInvalidate();
					curveChanged = true;
				}
				
				break;
			default:
				break;
		}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (curveType == NAPAxisFilterEnum.NAP_Axis_Filter_Multi_Point) {
				if (addNewNormalizedPoint(e.getX() / getWidth(), 1 - (e.getY()  / getHeight()))) {
					requestInvalidate();
					curveChanged = true;
					// Fired directly, because a tap confirmed as single arrives after ACTION_UP
					// has already been handled in onTouch.
					triggerCurveChangeListener();
				}
			}
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Clears the point picked in onDown once a tap ends.
			closesetPointIndex = -1;
			return super.onSingleTapUp(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (curveType == NAPAxisFilterEnum.NAP_Axis_Filter_Multi_Point) {
				if (closesetPointIndex >= 0) {
					// Removes the point picked in onDown; the listener fires on the following
					// ACTION_UP because curveChanged is set.
					normalizedPoints.remove(closesetPointIndex);
					requestInvalidate();
					curveChanged = true;
				}
			}
		}
	}
}
