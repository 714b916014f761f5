/*
 * Draws a translucent, rounded selection rectangle whose two opposite corners, firstPoint and
 * secondPoint, are set by touch. A two-finger move places both corners and turns on resize mode.
 * While resize mode lasts, a single finger drags whichever corner is nearer; otherwise a single
 * finger slides the whole rectangle so it is centred under that finger. Colours, radius, border
 * width and alphas come from XML attributes or from the constants, and setErrorMode restyles both
 * paints with either the normal or the error colour.
 */
package com.renrinix.freeflight3.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renrinix.freeflight3.piloting.R;

public class FollowMeView extends View {
	private static final int BORDER_ALPHA = 0xFF;
	private static final int INNER_ALPHA = 0x7F;
	private static final int DEFAULT_RADIUS = 1;
	private static final int DEFAULT_COLOR = Color.BLUE;
	private static final int DEFAULT_ERROR_COLOR = Color.RED;
	private static final float BORDER_WIDTH = 5;
	
	/**
	 * Opposite corners in view coordinates, in either order; they are changed in place, so the
	 * reference returned by findClosestFinger edits the corner itself.
	 */
	private final Point firstPoint = new Point();
	private final Point secondPoint = new Point();
	
	private Paint outerRectPaint;
	private Paint innerRectPaint;
	
	/**
	 * Set by a two-finger move and cleared only by a one-pointer ACTION_UP, so after one of two
	 * fingers lifts, the remaining finger keeps resizing.
	 */
	private boolean isResizingSelection;
	
	private int borderRadius;
	private float borderWidth;
	private int borderAlpha;
	private int innerAlpha;
	
	private boolean errorMode;
	private int color;
	private int errorColor;

	public FollowMeView(Context context) {
		super(context);
		init(context, null);
	}

	public FollowMeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public FollowMeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context theContext, AttributeSet theAttrs) {
		if (theAttrs != null) {
			TypedArray theArray = theContext.getTheme().obtainStyledAttributes(theAttrs, R.styleable.FollowMeView, 0, 0);
			
			color = theArray.getColor(R.styleable.FollowMeView_android_color, DEFAULT_COLOR);
			errorColor = theArray.getColor(R.styleable.FollowMeView_errorColor, DEFAULT_ERROR_COLOR);
			borderRadius = theArray.getInt(R.styleable.FollowMeView_borderRadius, DEFAULT_RADIUS);
			borderWidth = theArray.getFloat(R.styleable.FollowMeView_borderWidth, BORDER_WIDTH);
			borderAlpha = theArray.getInt(R.styleable.FollowMeView_borderAlpha, BORDER_ALPHA);
			innerAlpha = theArray.getInt(R.styleable.FollowMeView_innerAlpha, INNER_ALPHA);
			
			theArray.recycle();
		} else {
			color = DEFAULT_COLOR;
			errorColor = DEFAULT_ERROR_COLOR;
			borderRadius = DEFAULT_RADIUS;
			borderWidth = BORDER_WIDTH;
			borderAlpha = BORDER_ALPHA;
			innerAlpha = INNER_ALPHA;
		}
		
		initializePaints(color);
	}
	
	private void initializePaints(int theColor) {
		// Paints are created once and reused, so later colour changes only restyle them.
		if (outerRectPaint == null) {
			outerRectPaint = new Paint();
		}
		
		outerRectPaint.setAntiAlias(true);
		outerRectPaint.setStrokeWidth(borderWidth);
		outerRectPaint.setColor(theColor);
		outerRectPaint.setStyle(Paint.Style.STROKE);
		// Alpha is set after setColor because setColor replaces the alpha channel with the
		// colour's own; in the other order borderAlpha would be lost.
		outerRectPaint.setAlpha(borderAlpha);
		
		if (innerRectPaint == null) {
			innerRectPaint = new Paint();
		}
		
		innerRectPaint.setColor(theColor);
		innerRectPaint.setStyle(Paint.Style.FILL);
		innerRectPaint.setAlpha(innerAlpha);

		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent theEvent) {
		boolean isConsumed = false;
		
		switch (theEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Claiming ACTION_DOWN makes the view receive the MOVE and UP events that follow.
			isConsumed = true;
			break;

		case MotionEvent.ACTION_MOVE:
			// Tested before the two-pointer case, so once resizing, one finger moves only the
			// nearest corner.
			if (theEvent.getPointerCount() == 1 && isResizingSelection) {
				int thePointerIndex = theEvent.findPointerIndex(theEvent.getPointerId(0));
				Point theFinger = findClosestFinger((int)theEvent.getX(thePointerIndex), (int)theEvent.getY(thePointerIndex));
				theFinger.x = (int)theEvent.getX(thePointerIndex);
				theFinger.y = (int)theEvent.getY(thePointerIndex);
				invalidate();
			} else if (theEvent.getPointerCount() == 2) {
				isResizingSelection = true;
				
				int thePointerIndex = theEvent.findPointerIndex(theEvent.getPointerId(0));
				firstPoint.x = (int)theEvent.getX(thePointerIndex);
				firstPoint.y = (int)theEvent.getY(thePointerIndex);
				
				thePointerIndex = theEvent.findPointerIndex(theEvent.getPointerId(1));
				secondPoint.x = (int)theEvent.getX(thePointerIndex);
				secondPoint.y = (int)theEvent.getY(thePointerIndex);

				invalidate();
			} else if (theEvent.getPointerCount() == 1) {
				int thePointerIndex = theEvent.findPointerIndex(theEvent.getPointerId(0));
				moveSelectionTo((int)theEvent.getX(thePointerIndex), (int)theEvent.getY(thePointerIndex));
			}
			break;
		case MotionEvent.ACTION_UP:
			if (theEvent.getPointerCount() == 1) {
				isResizingSelection = false;
			}
			break;
		}
		
		return isConsumed || super.onTouchEvent(theEvent);
	}
	
	private Point findClosestFinger(int theX, int theY) {
		int firstDelta = (int)(Math.pow(firstPoint.x - theX, 2) + Math.pow(firstPoint.y - theY, 2));
		int secondDelta = (int)(Math.pow(secondPoint.x - theX, 2) + Math.pow(secondPoint.y - theY, 2));
		
		// Compares squared distances: corners (0,0) and (100,100) with a touch at (30,30) give
		// 1800 against 9800, so firstPoint is picked; a tie picks secondPoint.
		return firstDelta < secondDelta ? firstPoint : secondPoint;
	}
	
	private void moveSelectionTo(int theX, int theY) {
		// Half sizes round down, so the rectangle can shrink by a pixel: a width of 101 gives
		// hWidth 50 and a new width of 100.
		int hWidth = Math.abs(firstPoint.x - secondPoint.x) / 2;
		int hHeight = Math.abs(firstPoint.y - secondPoint.y) / 2;
		
		firstPoint.x = theX - hWidth;
		firstPoint.y = theY - hHeight;
		
		secondPoint.x = theX + hWidth;
		secondPoint.y = theY + hHeight;
		
		invalidate();
	}	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int theDesiredWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
		final int theWidth = resolveSizeAndState(theDesiredWidth, widthMeasureSpec, 1);
		
		// Height is the resolved width plus vertical padding, so the view asks to be as tall as it
		// is wide.
		final int theDesiredHeight = MeasureSpec.getSize(theWidth) + getPaddingBottom() + getPaddingTop();
		final int theHeight = resolveSizeAndState(theDesiredHeight, heightMeasureSpec, 0);
		
		setMeasuredDimension(theWidth, theHeight);
	}

	@Override
	public void onDraw(Canvas theCanvas) {
		super.onDraw(theCanvas);
		
		// min and max give a valid rectangle whichever corner is upper-left.
		final float theLeft = Math.min(firstPoint.x, secondPoint.x);
		final float theTop = Math.min(firstPoint.y, secondPoint.y);
		final float theRight = Math.max(firstPoint.x, secondPoint.x);
		final float theBottom = Math.max(firstPoint.y, secondPoint.y);
		
		RectF theRect = new RectF(theLeft, theTop, theRight, theBottom);
		
		// The fill is drawn first so the border stroke lies on top of it.
		theCanvas.drawRoundRect(theRect, borderRadius, borderRadius, innerRectPaint);
		theCanvas.drawRoundRect(theRect, borderRadius, borderRadius, outerRectPaint);
	}
	
	public void setErrorMode(boolean theErrorMode) {
		errorMode = theErrorMode;
		if (theErrorMode) {
			initializePaints(errorColor);
		} else {
			initializePaints(color);
		}
	}

	public void setColor(int theColor) {
		color = theColor;
		// In error mode only the stored colour changes; it is applied when setErrorMode(false) is
		// called.
		if (!errorMode) {
			initializePaints(theColor);
		}
	}
	
	public void setErrorColor(int theErrorColor) {
		errorColor = theErrorColor;
		if (errorMode) {
			initializePaints(theErrorColor);
		}
	}
}
