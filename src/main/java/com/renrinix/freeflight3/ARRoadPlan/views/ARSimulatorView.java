/*
 * Draws a top-down preview of a road plan built from a list of timeline actions, over a grid that
 * the user can pan and pinch-zoom. setUpListOfPoints replays the actions into a list of screen
 * points: straight moves become line ends, turns become arc ends with a circle center, and the
 * remaining action types become icon markers at the current position. onDraw walks that list
 * again, drawing lines and arcs, and tracks the same heading field. It then draws circled,
 * colour-inverted icons at a constant on-screen size. Layout callbacks rebuild the points because
 * positions and unit length depend on the view size, and touch gestures change only the offsets
 * and zoom applied at draw time.
 */
package com.renrinix.freeflight3.ARRoadPlan.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;

import com.renrinix.arsdk.arroadplan.ARROADPLAN_PostureArg_ENUM;
import com.renrinix.freeflight3.ARRoadPlan.R;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPAnimation;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPJump;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPLed;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPPosture;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPRecord;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPSpeed;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPStraight;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPTakePicture;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPTurn;
import com.renrinix.freeflight3.ARRoadPlan.action.TimelineActionRPWait;
import com.renrinix.freeflight3.ARRoadPlan.utils.Utils;
import com.renrinix.freeflight3.arplan.actionvalue.TimelineActionValue;
import com.renrinix.freeflight3.arplan.timeline.ARTimelineAction;

import java.util.ArrayList;
import java.util.List;

public class ARSimulatorView extends View {
	private static final String TAG = ARSimulatorView.class.getSimpleName();
	private static final float MIN_ZOOM = 0.01f;
	private static final float MAX_ZOOM = 10f;
	/**
	 * Current heading in degrees in screen coordinates, where y grows downward, so -90 points up.
	 * setUpListOfPoints and onDraw both reset it to START_ANGLE and then replay the turns, so they
	 * must apply the same heading changes to stay in step.
	 */
	private float mCurrentAngle = START_ANGLE;
	private boolean isPlanMovable = true;
	private OnPlanChangedInterface listener;

	int mode = NONE;

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * Bounding box of the built points, in pixels before centering; centerPoints reads it to fit
	 * the plan into the view.
	 */
	private float xmin = 0, xmax = 0, ymin = 0, ymax = 0;
	/**
	 * Number of raw pixels per on-screen pixel chosen by centerPoints; 1 when the plan has no
	 * extent.
	 */
	private float scale;
	Paint mPaint = new Paint();
	private ARPoint arcCenter;
	/**
	 * Holds the offset from the previous point to the last turn's circle center, not an absolute
	 * position.
	 */
	private ARPoint turnCircleCenter;
	private boolean isInKickerPosition = false;
	/**
	 * Pinch zoom factor, applied around the view center at draw time and kept between MIN_ZOOM and
	 * MAX_ZOOM by the gesture path.
	 */
	private float zoomScale = 1;
	private List<ARTimelineAction> mARActionList;
	private Bitmap jumpBitmap = null;
	private Bitmap animationBitmap = null;
	private Bitmap ledBitmap = null;
	private Bitmap postureBitmap = null;
	private Bitmap recordBitmap = null;
	private Bitmap speedBitmap = null;
	private Bitmap takePictureBitmap = null;
	private Bitmap waitBitmap = null;
	private final RectF oval = new RectF();
	private Path path = new Path();
	private ScaleGestureDetector scaleDetector;
	private GestureDetector simpleDetector;
	private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
	private View.OnLayoutChangeListener onLayoutChangeListener;

	/**
	 * Ordered path points; index 0 is always the start point, and each later entry is reached from
	 * the one before it.
	 */
	private ArrayList<ARPoint> mListOfPoints = new ArrayList<>();
	private static final float NUMBER_OF_METERS_IN_HEIGHT = 2;
	private static final float START_ANGLE = -90;
	private Matrix matrixBitmap;

	/**
	 * Pan offsets in unzoomed pixels; onDraw translates by them before scaling.
	 */
	public float xOffset, yOffset;
	private Matrix matrix = new Matrix();

	/**
	 * Creates the gesture detectors, decodes and inverts one icon, and builds the layout listeners
	 * that onAttachedToWindow registers.
	 */
	public ARSimulatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		simpleDetector = new GestureDetector(context, new Gesture());
		matrixBitmap = new Matrix();
		Bitmap temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.sidebar_icn_product_0902);
		this.jsBitmap = invert(temp);
		initViewTreeObserver();
	}

	public void setMovable(boolean isMovable) {
		isPlanMovable = isMovable;
	}

	public ARSimulatorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ARSimulatorView(Context context) {
		this(context, null);
	}

	/**
	 * Stores the list and rebuilds the points at once; before the first layout the view size is 0,
	 * so the layout listeners rebuild them again with real sizes.
	 */
	public void setARActionList(List<ARTimelineAction> mAR) {
		this.mARActionList = mAR;
		setUpListOfPoints();
	}

	private void makesPointFitToView() {

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Restart from the initial heading so that arcs are drawn with the same headings that
		// setUpListOfPoints used to place their ends.
		mCurrentAngle = START_ANGLE;
		mPaint.setARGB(200, 135, 135, 135);
		canvas.drawColor(0xff171717);
		ARPoint precPoint = null;
		// One plan unit is half the view height (see setUpListOfPoints), so grid cells are one
		// unit across at the current zoom; with height 800 and zoom 1.5 the spacing is 600 px.
		int width = (int) (getHeight() / 2f);
		width = (int) (width * zoomScale);
		// The grid origin is placed where the plan's start point lands after the pan and zoom
		// matrix. The modulo keeps it inside the view so that the loop below, stepping both ways,
		// covers the screen.
		int beginOfGridX = (int) (getWidth() / 2 + xOffset * zoomScale), beginOfGridY = (int) (getHeight() / 2 + yOffset * zoomScale);
		if (getWidth() > 0 && getHeight() > 0) {
			beginOfGridX = beginOfGridX % getWidth();
			beginOfGridY = beginOfGridY % getHeight();
		}
		mPaint.setStrokeWidth(3);
		mPaint.setColor(Color.GRAY);
		mPaint.setAntiAlias(false);
		int limit = Math.max(getWidth(), getHeight());
		// Cells of 20 px or less would make a dense wash of lines, so the grid is skipped.
		if (width > 20) {
			for (int i = 0; i < limit * 2; i += width) {
				// vertical lines
				canvas.drawLine(beginOfGridX + i, 0, beginOfGridX + i, getHeight(), mPaint);
				canvas.drawLine(beginOfGridX - i, 0, beginOfGridX - i, getHeight(), mPaint);
				// horizontal lines
				canvas.drawLine(0, beginOfGridY + i, getWidth(), beginOfGridY + i, mPaint);
				canvas.drawLine(0, beginOfGridY - i, getWidth(), beginOfGridY - i, mPaint);
			}
		}
		// apply offsets et zoom
		matrix = canvas.getMatrix();
		matrix.postTranslate(xOffset, yOffset);
		matrix.postScale(zoomScale, zoomScale, getWidth() / 2f, getHeight() / 2f);
		canvas.concat(matrix);

		mPaint.setAntiAlias(true);
		for (ARPoint point : mListOfPoints) {
			if (precPoint != null) {
				mPaint.setStrokeWidth(4f / zoomScale);
				mPaint.setColor(point.color);
				if (!point.isArc) {
					canvas.drawLine(precPoint.x, precPoint.y, point.x, point.y, mPaint);
				} else {
					oval.set(point.center.x - point.radius, point.center.y - point.radius, point.center.x + point.radius, point.center.y + point.radius);
					mPaint.setStyle(Paint.Style.STROKE);
					// Same sign rule as setUpListOfPoints: a negative angle puts the circle center
					// on the left of the heading, and a positive one puts it on the right.
					float sign;
					if (point.angle < 0) {
						sign = 1;
					} else {
						sign = -1;
					}

					// In kicker position the circle center was rotated by 180 degrees, so the
					// start angle is taken from the opposite side. For positive turns the stored
					// angle includes an extra 180, which is subtracted here to recover the real
					// sweep.
					if (point.isKicker && point.angle > 0) {
						canvas.drawArc(oval, mCurrentAngle - sign * 90, point.angle - 180, false, mPaint);
					} else if (point.isKicker && point.angle < 0) {
						canvas.drawArc(oval, mCurrentAngle - sign * 90, point.angle, false, mPaint);
					} else {
						// Example: heading -90 and angle 90 give sign -1 and a start angle of
						// -180, which is the left of a center placed to the right of the previous
						// point. A clockwise sweep of 90 then ends at the top, matching the end
						// point placed by setUpListOfPoints.
						canvas.drawArc(oval, mCurrentAngle + sign * 90, point.angle, false, mPaint);
					}
					canvas.drawPath(path, mPaint);
					// Removing the extra 180 keeps the heading equal modulo 360 to the one
					// setUpListOfPoints reached, which added 360 in total for such turns.
					if (point.isKicker && point.angle > 0) {
						mCurrentAngle += point.angle - 180;
					} else {
						mCurrentAngle += point.angle;
					}
					mPaint.setStyle(Paint.Style.FILL);
				}
			}
			precPoint = point;
		}
		// Starting the comparison from the first point means the start point matches itself and
		// gets no dot.
		if (mListOfPoints.size() > 0) {
			precPoint = mListOfPoints.get(0);
		}
		for (ARPoint point : mListOfPoints) {
			// Marker radius of 80 screen pixels, divided by the zoom so markers keep their size on
			// screen.
			radius = (int) (80 / zoomScale);
			if (point.bitmap != null) {
				mPaint.setAntiAlias(true);
				mPaint.setColor(Color.WHITE);
				canvas.drawCircle(point.x, point.y, radius, mPaint);
				mPaint.setColor(point.color);
				canvas.drawCircle(point.x, point.y, (int) (radius * 0.75), mPaint);
				// Scales the icon by the inverse of the zoom and centers it on the point, so its
				// on-screen size stays at its bitmap size.
				matrixBitmap.reset();
				matrixBitmap.postScale(1 / zoomScale, 1 / zoomScale);
				matrixBitmap.postTranslate(point.x - point.bitmap.getWidth() / zoomScale / 2, point.y - point.bitmap.getHeight() / zoomScale / 2);
				canvas.drawBitmap(point.bitmap, matrixBitmap, mPaint);
				mPaint.setAntiAlias(false);
			} else {
				// Line and arc ends get a small dot only when they differ from the previous point,
				// so actions that did not move get no dot.
				if (point.x != precPoint.x || point.y != precPoint.y) {
					mPaint.setColor(Color.BLACK);
					canvas.drawCircle(point.x, point.y, radius / 10f, mPaint);
				}
			}
			precPoint = point;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		// Registered here and removed in onDetachedFromWindow, so layout-driven rebuilds happen
		// only while the view is attached.
		addOnLayoutChangeListener(onLayoutChangeListener);
		getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
		super.onAttachedToWindow();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDetachedFromWindow() {
		removeOnLayoutChangeListener(onLayoutChangeListener);
		// The older method name is used before Jelly Bean, where removeOnGlobalLayoutListener does
		// not exist.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
		} else {
			getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Maps the point coordinates in place so the plan's bounding box is centered in the view with
	 * a margin. It uses the bounds from the last rebuild and does not update them, so the next
	 * layout-driven setUpListOfPoints restores the raw positions.
	 */
	public void centerPoints() {
		float width = getWidth();
		float height = getHeight();
		// Example: a bounding box 1400 px wide in a 1000 px view gives a scale of 1.4, times
		// 1.4285715 is 2, so the plan spans 700 px.
		scale = Math.max((ymax - ymin) / height, (xmax - xmin) / width);
		if (scale == 0) {
			scale = 1;
		} else {
			// leave a margin around the plan
			scale *= 1.4285715f;
		}
		float centerOfViewy = height / 2;
		float centerOfViewx = width / 2;
		float centerOfSimulationGraphx = (xmax - xmin) / 2;
		float centerOfSimulationGraphy = (ymax - ymin) / 2;
		// Chosen so that the midpoint of the bounding box maps to the view center: (xmax -
		// xmin)/2/scale + translationx equals width/2.
		float translationx = -centerOfSimulationGraphx / scale + centerOfViewx;
		float translationy = -centerOfSimulationGraphy / scale + centerOfViewy;
		// With no size yet, only the scale is computed and no point is moved.
		if (width > 0 && height > 0) {
			for (ARPoint point : mListOfPoints) {
				point.x -= xmin;
				point.x /= scale;
				point.x += translationx;
				point.y -= ymin;
				point.y /= scale;
				point.y += translationy;
				if (point.center != null) {
					point.center.x -= xmin;
					point.center.x /= scale;
					point.center.x += translationx;
					point.center.y -= ymin;
					point.center.y /= scale;
					point.center.y += translationy;
				}
				point.radius /= scale;
			}
			if (arcCenter != null) {
				arcCenter.x -= xmin;
				arcCenter.x /= scale;
				arcCenter.x += translationx;
				arcCenter.y -= xmin;
				arcCenter.y /= scale;
				arcCenter.y += translationy;
			}
			if (turnCircleCenter != null) {
				turnCircleCenter.x -= xmin;
				turnCircleCenter.x /= scale;
				turnCircleCenter.x += translationx;
				turnCircleCenter.y -= xmin;
				turnCircleCenter.y /= scale;
				turnCircleCenter.y += translationy;
			}
		}
		invalidate();
	}

	/**
	 * Rebuilds every point from the action list, starting at the view center and heading up.
	 * Straight and turn actions move the pen, while any other action adds a point at the current
	 * position. A posture action also switches kicker mode for the actions that follow it. It
	 * assumes the action list has been set.
	 */
	private void setUpListOfPoints() {
		mListOfPoints.clear();
		// The start point is the view center, so every position depends on the current size.
		mListOfPoints.add(new ARPoint(getWidth() / 2, getHeight() / 2));
		xmin = getWidth() / 2;
		xmax = getWidth() / 2;
		ymin = getHeight() / 2;
		ymax = getHeight() / 2;
		// Kicker mode and heading restart with each rebuild, so the result depends only on the
		// action list and the view size.
		mCurrentAngle = START_ANGLE;
		isInKickerPosition = false;
		for (int i = 0; i < mARActionList.size(); i++) {
			ARTimelineAction arAction = mARActionList.get(i);
			if (arAction instanceof TimelineActionRPStraight) {
				float translation;
				// In kicker position straight moves go backwards along the heading.
				if (isInKickerPosition) {
					translation = -(Float) ((TimelineActionValue) arAction.getValues().get(0)).getValue();
				} else {
					translation = (Float) ((TimelineActionValue) arAction.getValues().get(0)).getValue();
				}
				// A value of 1 covers half the view height; with height 800, 1.5 becomes 600 px.
				translation *= getHeight() / 2f;
				ARPoint point;
				if (mListOfPoints.size() > 0) {
					ARPoint precPoint = mListOfPoints.get(mListOfPoints.size() - 1);
					// Example: heading -90 gives cos 0 and sin -1, so a move of 600 px goes
					// straight up from the previous point.
					point = new ARPoint((float) (precPoint.x + (translation * Math.cos(Math.toRadians(mCurrentAngle)))), (float) (precPoint.y + (translation * Math.sin(Math
							.toRadians(mCurrentAngle)))));
				} else {
					point = new ARPoint(0, 0);
				}
				// The else-if means a point that lowers xmin is never also checked against xmax;
				// this works because both bounds start at the first point and each point only widens one side
				// per axis.
				if (point.x < xmin) {
					xmin = point.x;
				} else if (point.x > xmax) {
					xmax = point.x;
				}
				if (point.y < ymin) {
					ymin = point.y;
				} else if (point.y > ymax) {
					ymax = point.y;
				}
				point.color = arAction.getARTheme().getColorSetNormal().getBackgroundColor();
				
				point.isKicker = isInKickerPosition;
				mListOfPoints.add(point);
				// Stores the unscaled, unsigned action value, not the pixel distance.
				mListOfPoints.get(mListOfPoints.size() - 1).value = (Float) ((TimelineActionValue) arAction.getValues().get(0)).getValue();
			} else if (arAction instanceof TimelineActionRPTurn) {
				ARPoint point;
				float angle = (Float) (((TimelineActionValue) arAction.getValues().get(0)).getValue());
				float radius = (Float) ((TimelineActionValue) arAction.getValues().get(1)).getValue();
				// A zero radius is replaced by a tiny one so the arc-length check below still
				// passes and the turn still adds an end point.
				if (radius == 0) {
					radius = (float) 0.00000001;
				}
				radius *= getHeight() / 2f;
				// Arc length in pixels, used only to drop a turn whose angle or radius comes out
				// as zero.
				double distance = Math.abs(Math.PI * radius * angle / 180);
				float sign;
				// A positive angle turns clockwise on screen (to the right of the heading), and a
				// negative one turns to the left.
				if (angle < 0) {
					sign = 1;
				} else {
					sign = -1;
				}
				if (mListOfPoints.size() > 0) {
					ARPoint precPoint = mListOfPoints.get(mListOfPoints.size() - 1);
					if (angle != 0 && distance != 0) {

						// alpha1 is the heading at the start of the turn; alpha2 is the direction
						// from the circle center to the end point.
						double alpha1 = Math.toRadians(mCurrentAngle);
						double alpha2 = Math.toRadians(mCurrentAngle + (sign * 90 + angle));
						// Kicker mode flips both directions by 180 degrees. For positive turns it
						// also adds 180 to the stored angle and to the heading, which onDraw
						// undoes.
						if (isInKickerPosition) {
							alpha1 += Math.toRadians(180);
							alpha2 += Math.toRadians(180);
							if (angle > 0) {
								angle += 180;
								mCurrentAngle += 180;
							}
						}
						// Example: heading -90, angle 90, radius 400 px give sign -1 and alpha1 -
						// pi/2 = -pi, so the offset is (400, 0) and the center lies to the right.
						turnCircleCenter = new ARPoint((float) (sign * radius * Math.cos(alpha1 - Math.PI / 2)), (float) (sign * radius * Math.sin(alpha1 - Math.PI / 2)));
						arcCenter = new ARPoint(precPoint.x + turnCircleCenter.x, precPoint.y + turnCircleCenter.y);
						arcCenter.radius = radius;
						// Continuing the example: alpha2 is -90 degrees, so the end point is the
						// center plus (0, -400), i.e. 400 px right of and 400 px above the
						// previous point.
						point = new ARPoint(arcCenter.x + (float) (radius * Math.cos(alpha2)), arcCenter.y + (float) (radius * Math.sin(alpha2)));
						point.center = new ARPoint(arcCenter.x, arcCenter.y);
						if (point.x < xmin) {
							xmin = point.x;
						} else if (point.x > xmax) {
							xmax = point.x;
						}
						if (point.y < ymin) {
							ymin = point.y;
						} else if (point.y > ymax) {
							ymax = point.y;
						}
						point.color = arAction.getARTheme().getColorSetNormal().getBackgroundColor();
						point.radius = radius;
						point.angle = angle;
						point.isArc = true;
						point.isKicker = isInKickerPosition;
						mListOfPoints.add(point);
						mListOfPoints.get(mListOfPoints.size() - 1).value = (Float) ((TimelineActionValue) arAction.getValues().get(0)).getValue();
					}
				} else {
					point = new ARPoint(0, 0);
				}
				// Runs even when no arc point was added, so a turn that was dropped still changes
				// the heading.
				mCurrentAngle += angle;
			} else {
				ARPoint point;

				// Actions that do not move the pen share the previous point's position.
				if (mListOfPoints.size() > 0) {
					ARPoint precPoint = mListOfPoints.get(mListOfPoints.size() - 1);
					point = new ARPoint(precPoint.x, precPoint.y);
				} else {
					point = new ARPoint(0, 0);
				}
				if (arAction instanceof TimelineActionRPPosture) {
					// Each icon is decoded and inverted only on first use, then cached and shared
					// by all points of that type.
					if (postureBitmap == null) {
						Resources res = getResources();
						Bitmap temp = BitmapFactory.decodeResource(res, ((TimelineActionRPPosture) arAction).getDefaultIconImage());
						postureBitmap = invert(temp);
					}
					point.bitmap = postureBitmap;
					point.color = ((TimelineActionRPPosture) arAction).getMainColor();
					mListOfPoints.add(point);
					ARROADPLAN_PostureArg_ENUM posture = Utils.getPostureValueFromString((String) ((TimelineActionValue) arAction.getValues().get(0)).getValue());
					// A kicker posture sets the mode used by later straight and turn actions; any
					// other posture clears it.
					if (posture.equals(ARROADPLAN_PostureArg_ENUM.ARROADPLAN_PostureArg_KICKER)) {
						isInKickerPosition = true;
					} else {
						isInKickerPosition = false;
					}
				} else {
					if (arAction instanceof TimelineActionRPAnimation) {
						if (animationBitmap == null) {
							Resources res = getResources();
							Bitmap temp = BitmapFactory.decodeResource(res, ((TimelineActionRPAnimation) arAction).getDefaultIconImage());
							animationBitmap = invert(temp);
						}
						point.bitmap = animationBitmap;
						point.color = ((TimelineActionRPAnimation) arAction).getMainColor();
					} else if (arAction instanceof TimelineActionRPJump) {
						if (jumpBitmap == null) {
							Resources res = getResources();
							Bitmap temp = BitmapFactory.decodeResource(res, ((TimelineActionRPJump) arAction).getDefaultIconImage());
							jumpBitmap = invert(temp);
						}
						point.bitmap = jumpBitmap;
						point.color = ((TimelineActionRPJump) arAction).getMainColor();
					} else if (arAction instanceof TimelineActionRPSpeed) {
						if (speedBitmap == null) {
							Resources res = getResources();
							Bitmap temp = BitmapFactory.decodeResource(res, ((TimelineActionRPSpeed) arAction).getDefaultIconImage());
							speedBitmap = invert(temp);
						}
						point.bitmap = speedBitmap;
						point.color = ((TimelineActionRPSpeed) arAction).getMainColor();
					} else if (arAction instanceof TimelineActionRPRecord) {
						if (recordBitmap == null) {
							Resources res = getResources();
							Bitmap temp = BitmapFactory.decodeResource(res, ((TimelineActionRPRecord) arAction).getDefaultIconImage());
							recordBitmap = invert(temp);
						}
						point.bitmap = recordBitmap;
						point.color = ((TimelineActionRPRecord) arAction).getMainColor();
					} else if (arAction instanceof TimelineActionRPTakePicture) {
						if (takePictureBitmap == null) {
							Resources res = getResources();
							Bitmap temp = BitmapFactory.decodeResource(res, ((TimelineActionRPTakePicture) arAction).getDefaultIconImage());
							takePictureBitmap = invert(temp);
						}
						point.bitmap = takePictureBitmap;
						point.color = ((TimelineActionRPTakePicture) arAction).getMainColor();
					} else if (arAction instanceof TimelineActionRPLed) {
						if (ledBitmap == null) {
							Resources res = getResources();
							Bitmap temp = BitmapFactory.decodeResource(res, ((TimelineActionRPLed) arAction).getDefaultIconImage());
							ledBitmap = invert(temp);
						}
						point.bitmap = ledBitmap;
						point.color = ((TimelineActionRPLed) arAction).getMainColor();
					} else if (arAction instanceof TimelineActionRPWait) {
						if (waitBitmap == null) {
							Resources res = getResources();
							Bitmap temp = BitmapFactory.decodeResource(res, ((TimelineActionRPWait) arAction).getDefaultIconImage());
							waitBitmap = invert(temp);
						}
						point.bitmap = waitBitmap;
						point.color = ((TimelineActionRPWait) arAction).getMainColor();
					}
					// Actions of any other type still add a point, with no bitmap and a black
					// colour; onDraw gives it no dot because it sits on the previous point.
					mListOfPoints.add(point);
				}
			}
		}
	}

	/**
	 * Marker radius in canvas units, recomputed from the zoom on each draw and on each layout.
	 */
	protected int radius;

	/**
	 * Both listeners do the same thing, rebuilding the points for the new size and then redrawing.
	 */
	private void initViewTreeObserver() {
		// listener création vue
		onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				// Rebuilding is needed because the start point and unit length come from getWidth
				// and getHeight, which change with layout.
				if (mARActionList != null) {
					radius = (int) (80 / zoomScale);
					setUpListOfPoints();
				}
				invalidate();
			}
		};
		onLayoutChangeListener = new OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (mARActionList != null) {
					radius = (int) (80 / zoomScale);
					setUpListOfPoints();
				}
				invalidate();

			}
		};
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every event goes to both detectors; they update the zoom and offsets only when the plan
		// is movable.
		scaleDetector.onTouchEvent(ev);
		simpleDetector.onTouchEvent(ev);
		if (isPlanMovable && listener != null) {
			listener.planChanged();
		}
		// When the plan is not movable, returning false means the view does not keep the gesture,
		// and the listener is not notified.
		return isPlanMovable;
	}

	/**
	 * Distance in pixels between the first two pointers; the event must have at least two.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * A 4x4 matrix that starts as the identity.
	 */
	private static class ARMatrix {
		float[][] values;

		public ARMatrix() {
			values = new float[4][4];
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {
					if (i == j) {
						values[i][j] = 1;
					} else {
						values[i][j] = 0;
					}
				}
			}
		}
	}

	/**
	 * A path point in pixels, carrying what onDraw needs: the colour, an optional icon, and for
	 * arcs the circle center, radius and sweep angle.
	 */
	private class ARPoint extends PointF {
		public Bitmap bitmap = null;
		public int color = Color.BLACK;
		public float value = 0;
		public float radius = 0;
		public float angle = 0;
		public boolean isKicker = false;
		public boolean isArc = false;
		/**
		 * Set only on arc ends; onDraw reads it when isArc is true.
		 */
		public ARPoint center = null;

		public ARPoint(float x, float y) {
			super(x, y);
		}
	}

	private Bitmap jsBitmap;

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Multiplies the zoom by the pinch factor and clamps it; for example 8 times 1.5 gives
			// 12, which is clamped to 10.
			if (isPlanMovable) {
				zoomScale *= detector.getScaleFactor();
				zoomScale = limitZoom(zoomScale);
				invalidate();
				return true;
			}
			return false;
		}

	}

	class Gesture extends GestureDetector.SimpleOnGestureListener {

		@Override
		public void onLongPress(MotionEvent ev) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;

		}

		@Override
		public boolean onSingleTapUp(MotionEvent ev) {
			// A tap resets the pan to zero but keeps the zoom.
			if (isPlanMovable) {
				xOffset = 0;
				yOffset = 0;
				invalidate();
				return true;
			}
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (isPlanMovable) {
				// The detector reports the previous position minus the current one. Example: at
				// zoom 2, dragging 100 px right gives -100, which becomes -50, so xOffset grows by
				// 50, and scaled by 2 that is 100 px on screen.
				distanceX /= zoomScale;
				distanceY /= zoomScale;
				xOffset -= distanceX;
				yOffset -= distanceY;
				invalidate();
				return true;
			}
			return false;
		}
	}

	/**
	 * Clamps the zoom to the range 0.01 to 10.
	 */
	private float limitZoom(float zoom) {
		if (zoom > MAX_ZOOM) {
			zoom = MAX_ZOOM;
		} else if (zoom < MIN_ZOOM) {
			Log.d(TAG, "je suis plus petit que le zoom min, ewi: " + zoom);
			zoom = MIN_ZOOM;
			Log.d(TAG, "je devrais valoir MIN_ZOOM, ewi: " + zoom);
		}
		return zoom;
	}

	/**
	 * Sets the value as given, without clamping through limitZoom and without triggering a redraw.
	 */
	public void setZoom(float zoom) {
		zoomScale = zoom;
	}

	public float getZoom() {
		return zoomScale;
	}

	public void setXoffset(float offset) {
		xOffset = offset;
	}

	public float getXOffset() {
		return xOffset;
	}

	public void setYoffset(float offset) {
		yOffset = offset;
	}

	public float getYOffset() {
		return yOffset;
	}

	public void setOnPlanChangedListener(OnPlanChangedInterface listener) {
		this.listener = listener;
	}

	/**
	 * Returns a new bitmap of the same size and config, with each pixel's red, green and blue
	 * replaced by 255 minus the value and alpha kept; for example ARGB (255, 200, 100, 0) becomes
	 * (255, 55, 155, 255).
	 */
	public static Bitmap invert(Bitmap src) {
		Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
		int rgb, A, R, G, B;
		int height = src.getHeight();
		int width = src.getWidth();
		for (int y = 0; y < height; y++) {

			for (int x = 0; x < width; x++) {
				rgb = src.getPixel(x, y);
				A = Color.alpha(rgb);
				R = 255 - Color.red(rgb);
				G = 255 - Color.green(rgb);
				B = 255 - Color.blue(rgb);
				output.setPixel(x, y, Color.argb(A, R, G, B));

			}
		}
		return output;
	}

}
