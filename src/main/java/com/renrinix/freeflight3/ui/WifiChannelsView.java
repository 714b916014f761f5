/*
 * Draws a chart of Wi-Fi channels with one column per entry of a channel table, and one
 * bell-shaped curve for each scanned network. Each curve's height follows its RSSI, and its color
 * shifts from green through yellow to red as more networks share its column. The layout is worked
 * out at an ideal width: a fixed block width plus margins at the list ends and at the 2.4/5 GHz
 * split. getBlockLeft and getBlockRight then scale every x coordinate to the real width. The
 * setters replace the table, scan results or current channel and invalidate, and onDraw paints in
 * four passes through drawBlock. Touch or D-pad selects a column, and processClick reports that
 * table entry's fields to the listener.
 */
package com.renrinix.freeflight3.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.WifiChannelUtils;
import com.renrinix.freeflight3.utils.WifiChannelUtils.ChannelInfo;
import com.renrinix.freeflight3.utils.WifiChannelUtils.WifiNetworkStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiChannelsView extends View {

	/**
	 * Receives the column index plus the band, channel number and indoor/outdoor flags of the
	 * table entry at that column.
	 */
	public static interface OnChannelClickListener {
		void onChannelClick(int column, int band, int channel, boolean indoorAllowed, boolean outdoorAllowed);
	}

	private static final String TAG = WifiChannelsView.class.getSimpleName();

	// Style properties:
	private int mChannelBlockWidth;
	private float mCurveThickness;
	private float mCurveWidthRatio2G;
	private float mCurveWidthRatio5G;
	private float mCurveRssiMax;
	private float mCurveSlopeFactor;
	private int mPathTopMargin;
	private float mTextSize;
	private Typeface mTypeface;
	private int mTextBottomMargin;
	private ColorStateList mTextColor;
	private Drawable mChannelDrawable;
	private int mCurveColor1;
	private int mCurveColor2;
	private int mCurveColor3;
	private int mCurveAlphaInside;
	private int mCurveAlphaInsidePressed;
	private int mCaptionColor;

	// Data:
	private List<ChannelInfo> mChannelsList;
	/**
	 * Maps each table entry back to its column index; a network whose ChannelInfo is not a key
	 * here is skipped both when counting and when drawing.
	 */
	private Map<ChannelInfo, Integer> mChannelsReverseMap;
	private int mChannelCount;
	/**
	 * Column index of the first 5 GHz entry, or -1 when the table has none; the extra split gap is
	 * inserted before this column.
	 */
	private int mBandSplitPosition;
	private List<WifiNetworkStatus> mChannelData;
	/**
	 * Network count keyed by column index; a column with no networks reads as 0.
	 */
	private SparseIntArray mNetworkCountPerChannel;
	private ChannelInfo mCurrentChannel;
	private String mCurrentChannelCaption;

	// Computed from data and style/dimensions:
	private int mCurveMargin2G;
	private int mCurveMargin5G;
	private int mIdealViewWidth;
	private int mChannelsListMarginLeft;
	private int mChannelsListMarginRight;
	private int mNumbersVerticalPos;
	/**
	 * Denominator of the curve color scale; it starts at 2 and countNetworksPerChannel keeps it at
	 * 2 or more.
	 */
	private int mHighestCountOnSameChannel;
	/**
	 * Set only when drawBlock receives network data, and read only for the curve width, which
	 * matters only in the curve pass.
	 */
	private float mCurveWidthRatio;

	// Ancillary data:
	private int mTouchedColumn = -1;
	/**
	 * Column selected by touch or D-pad; -1 means none.
	 */
	private int mFocusedColumn = -1;
	private OnChannelClickListener mListener;

	// For drawing:
	private TextPaint mTextPaint;
	private Paint mCurvePaint;
	private Paint mCurveFillPaint;
	private Paint mCaptionPaint;
	private Paint mDebugPaint;

	public WifiChannelsView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public WifiChannelsView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WifiChannelsView(final Context context) {
		this(context, null);
	}

	private void init() {
		setClickable(true);
		setFocusable(true);

		mChannelDrawable = getResources().getDrawable(
				R.drawable.wifichannelsview_column);

		final float density = getResources().getDisplayMetrics().density;

		// The table must be in place before the reverse map, the split index and the ideal width
		// are derived from it.
		mChannelsList = WifiChannelUtils.getChannelTable();
		buildChannelsReverseMap();
		mBandSplitPosition = getBandSplitPosition();

		mChannelBlockWidth = (int) (60 * density);

		mChannelCount = mChannelsList.size();

		mCurveWidthRatio2G = 3f;
		mCurveWidthRatio5G = 1f;
		mCurveSlopeFactor = .25f;
		mCurveRssiMax = .7f;
		mPathTopMargin = (int) (25 * density);
		mCurveThickness = 3f * density;
		mCurveAlphaInside = 25;
		mCurveAlphaInsidePressed = 150;
		mTextSize = 20f * density;
		mTextBottomMargin = (int) (10 * density);
		mTextColor = ColorStateList.valueOf(-1);
		mCurveColor1 = Color.GREEN;
		mCurveColor2 = Color.YELLOW;
		mCurveColor3 = Color.RED;
		mCaptionColor = Color.RED;
		mHighestCountOnSameChannel = 2;

		// With a block of 60 px (density 1), the 2.4 GHz margin is 60 * (3 - 1) / 2 = 60 px, which
		// is exactly how far a curve three blocks wide overhangs its column on each side; the 5
		// GHz margin is 0.
		mCurveMargin2G = (int) (mChannelBlockWidth * (mCurveWidthRatio2G - 1)
				/ 2);
		mCurveMargin5G = (int) (mChannelBlockWidth * (mCurveWidthRatio5G - 1)
				/ 2);
		// Must run after the margins, the split position and the channel count are set, because
		// the ideal width is built from all of them.
		computeIdealViewWidth();

		mTextPaint = new TextPaint();
		mCurvePaint = new Paint();

		mTextPaint.setColor(mTextColor.getDefaultColor());
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTypeface(mTypeface);

		mCurvePaint.setColor(mCurveColor1);
		mCurvePaint.setStrokeWidth(mCurveThickness);
		mCurvePaint.setStyle(Paint.Style.STROKE);
		mCurvePaint.setAntiAlias(true);

		// The fill paint copies the stroke paint's settings and only swaps the style and alpha, so
		// both stay anti-aliased and in the same color.
		mCurveFillPaint = new Paint(mCurvePaint);
		mCurveFillPaint.setStyle(Paint.Style.FILL);
		mCurveFillPaint.setAlpha(mCurveAlphaInside);

		mCaptionPaint = new Paint();
		mCaptionPaint.setStrokeWidth(mCurveThickness);
		mCaptionPaint.setStyle(Paint.Style.STROKE);
		mCaptionPaint.setAntiAlias(true);
		mCaptionPaint.setColor(mCaptionColor);

		mDebugPaint = new Paint();
		mDebugPaint.setStyle(Paint.Style.STROKE);
		mDebugPaint.setColor(0xFF0000FF);

		mNetworkCountPerChannel = new SparseIntArray();
	}

	private void buildChannelsReverseMap() {
		mChannelsReverseMap = new HashMap<ChannelInfo, Integer>();
		for (int i = 0; i < mChannelsList.size(); i++) {
			mChannelsReverseMap.put(mChannelsList.get(i), Integer.valueOf(i));
		}
	}

	private int getBandSplitPosition() {
		int result = -1;

		for (int i = 0; i < mChannelsList.size(); i++) {
			WifiChannelUtils.ChannelInfo channelInfo = mChannelsList.get(i);
			// Band 1 is the 5 GHz band.
			if (channelInfo.band == WifiChannelUtils.BAND_5_GHZ) {
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * Rebuilds the per-column counts from mChannelData; when the data is null the counts are
	 * cleared but the previous color denominator is kept.
	 */
	private void countNetworksPerChannel() {
		mNetworkCountPerChannel.clear();
		if (mChannelData != null) {
			for (int i = 0; i < mChannelData.size(); i++) {
				WifiNetworkStatus status = mChannelData.get(i);
				if (status != null) {
					Integer channelPosition = mChannelsReverseMap
							.get(status.channelInfo);

					if (channelPosition != null) {
						int count = mNetworkCountPerChannel.get(channelPosition
								.intValue());
						mNetworkCountPerChannel.put(channelPosition.intValue(),
								count + 1);
					}
				}
			}

			// For example, three networks on column 0 and one on column 5 give max 3, so column 0
			// later maps to color value 1 (red) and column 5 maps to 0 (green).
			int max = 1;
			for (int i = 0; i < mNetworkCountPerChannel.size(); i++) {
				int count = mNetworkCountPerChannel.valueAt(i);
				if (count > max) {
					max = count;
				}
			}

			// Pick at least 2 to avoid division by zero:
			if (max < 2) {
				max = 2;
			}
			mHighestCountOnSameChannel = max;
		}
	}

	public void setOnChannelClickListener(OnChannelClickListener listener) {
		mListener = listener;
	}

	/**
	 * Replaces the table and re-derives every layout value that depends on it; requestLayout is
	 * needed because the ideal width used by onMeasure may change.
	 */
	public void setChannelsTable(List<ChannelInfo> channels) {
		Log.v(TAG, "setChannelsTable");
		mChannelsList = channels;
		buildChannelsReverseMap();
		mBandSplitPosition = getBandSplitPosition();
		mChannelCount = mChannelsList.size();
		// Keeps D-pad focus inside the new table; with an empty table this gives -1.
		if (mFocusedColumn >= mChannelCount) {
			mFocusedColumn = mChannelCount - 1;
		}
		computeIdealViewWidth();
		invalidate();
		requestLayout();
	}

	public void setCurrentChannel(ChannelInfo currentChannel,
			String caption) {
		mCurrentChannel = currentChannel;
		mCurrentChannelCaption = caption;
		invalidate();
	}

	/**
	 * Recounts networks per column before invalidating, so the next draw already uses the new
	 * colors.
	 */
	public void setWifiData(List<WifiNetworkStatus> data) {
		Log.v(TAG, "setWifiData");
		mChannelData = data;
		countNetworksPerChannel();
		invalidate();
	}

	/**
	 * Does nothing unless a column is touched or focused; performClick runs first, then the
	 * listener receives the table entry for that column.
	 */
	private void processClick() {
		if (mTouchedColumn != -1 || mFocusedColumn != -1) {
			// A touched column takes precedence over the focused one.
			int position = mTouchedColumn != -1 ? mTouchedColumn : mFocusedColumn;

			performClick();
			if (mListener != null) {
				ChannelInfo info = mChannelsList.get(position);
				mListener.onChannelClick(position, info.band, info.channel, info.indoorAllowed,
						info.outdoorAllowed);
			}
		}
	}

	/**
	 * Sets the background drawable for each box.
	 *
	 * @param drawable A Drawable object.
	 */
	public void setChannelDrawable(Drawable drawable) {
		mChannelDrawable = drawable;
	}

	/**
	 * Sets the typeface used to draw text.
	 *
	 * @param typeface A Typeface object.
	 */
	public void setTypeface(Typeface typeface) {
		mTypeface = typeface;
		mTextPaint.setTypeface(typeface);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Pass order sets the stacking: pressed backgrounds go at the bottom, then network curves,
		// then the split line and current-channel marker, and the channel numbers last so nothing
		// covers them.
		for (int i = 0; i < mChannelCount; i++) {
			drawBlock(canvas, i, 0, null);
		}

		// One curve per network, so several networks on one channel overlap in the same column.
		if (mChannelData != null) {
			for (int i = 0; i < mChannelData.size(); i++) {
				WifiNetworkStatus data = mChannelData.get(i);
				Integer position = mChannelsReverseMap.get(data.channelInfo);
				if (position != null) {
					drawBlock(canvas, position.intValue(), 1, data);
				}
			}
		}

		// A current channel missing from the table becomes -1; pass 3 still draws the band split
		// line but skips the marker.
		Integer fakePos = null;
		if (mCurrentChannel != null) {
			fakePos = mChannelsReverseMap.get(mCurrentChannel);
		}
		if (fakePos == null) {
			fakePos = -1;
		}
		drawBlock(canvas, fakePos.intValue(), 3, null);

		for (int i = 0; i < mChannelCount; i++) {
			drawBlock(canvas, i, 2, null);
		}

	}

	/**
	 * Draws a single block for one drawing pass.
	 *
	 * @param canvas A Canvas object used to draw.
	 * @param position The position of the block.
	 * @param pass The type of drawing pass. 0: the pressed state of the
	 *            background. 1: curves. 2: numbers below each vertical band.
	 *            3: the band split line and the current channel marker with
	 *            its caption.
	 * @param data WifiNetworkStatus to read some data from.
	 */
	private void drawBlock(Canvas canvas, int position, int pass,
			WifiNetworkStatus data) {
		// 2.4 GHz curves are three blocks wide and 5 GHz curves one block wide.
		if (data != null) {
			int band = data.channelInfo.band;
			// Band 0 is the 2.4 GHz band.
			if (band == WifiChannelUtils.BAND_2_4_GHZ) {
				mCurveWidthRatio = mCurveWidthRatio2G;
			} else {
				mCurveWidthRatio = mCurveWidthRatio5G;
			}
		}

		int currentBlockLeft = getBlockLeft(position);
		int currentBlockWidth = getBlockRight(position) - currentBlockLeft;

		int currentBlockCenter = currentBlockLeft + currentBlockWidth / 2;
		// With a 60 px block and ratio 3, halfWidth = 180 / 2 = 90, slopeWidth = (int) 22.5 = 22
		// and slopeShiftFromEdge = (int) 67.5 = 67.
		int halfWidth = (int) (currentBlockWidth * mCurveWidthRatio);
		halfWidth /= 2;
		int slopeWidth = (int) (halfWidth * mCurveSlopeFactor);
		int slopeShiftFromEdge = (int) (halfWidth * (1f - mCurveSlopeFactor));
		int bottom = getHeight();
		boolean pressed;
		int count = mNetworkCountPerChannel.get(position);
		// With the example counts (max 3), a column holding 2 networks gives (2 - 1) / (3 - 1) =
		// 0.5, which is pure yellow.
		float curveColorValue = (count - 1f) / (mHighestCountOnSameChannel - 1f);
		int curveColor = valueToCurveColor(curveColorValue);

		// A touched column counts as pressed only while the view itself is pressed; a focused
		// column always does.
		if (mTouchedColumn == position && isPressed()
				|| mFocusedColumn == position) {
			pressed = true;
		} else {
			pressed = false;
		}

		if (pass == 0) {
			if (mChannelDrawable != null && pressed) {
				mChannelDrawable.setBounds(currentBlockLeft, 0, currentBlockLeft + currentBlockWidth,
						getHeight());
				mChannelDrawable.draw(canvas);
			}

		} else if (pass == 1) {
			float rssiMultiplier = 1f;
			if (data != null) {
				// The RSSI is mapped linearly from -100 to 0, then divided by 0.7: -30 gives 0.7 /
				// 0.7 = 1 (peak at mPathTopMargin), -65 gives 0.5 (peak halfway down), and -100
				// gives 0 (flat at the bottom).
				rssiMultiplier = ((data.rssi + 100) * .01f) / mCurveRssiMax;
			}

			int topY = (int) (mPathTopMargin + (bottom - mPathTopMargin)
					* (1 - rssiMultiplier));

			// An RSSI above -30 gives a multiplier over 1; this clamp stops the peak from rising
			// past the top margin.
			topY = Math.max(topY, mPathTopMargin);

			mCurvePaint.setColor(curveColor);

			mCurveFillPaint.setColor(curveColor);
			mCurveFillPaint
					.setAlpha(pressed ? mCurveAlphaInsidePressed : mCurveAlphaInside);

			Path path = new Path();

			// Two cubic Béziers run from bottom-left up to a flat-topped peak at the block center
			// and back down to bottom-right, which gives the bell shape.
			path.moveTo(currentBlockCenter - halfWidth, bottom);
			path.cubicTo(currentBlockCenter - halfWidth + slopeShiftFromEdge,
					bottom, currentBlockCenter - slopeWidth, topY,
					currentBlockCenter, topY);
			path.cubicTo(currentBlockCenter + slopeWidth, topY,
					currentBlockCenter + halfWidth - slopeShiftFromEdge,
					bottom, currentBlockCenter + halfWidth, bottom);

			// The outline is drawn at full opacity, then the same path is filled with a low alpha,
			// or a higher alpha when the column is pressed.
			canvas.drawPath(path, mCurvePaint);
			canvas.drawPath(path, mCurveFillPaint);

		} else if (pass == 2) {
			// The number color follows the view's drawable state, such as pressed or focused.
			mTextPaint.setColor(mTextColor.getColorForState(
					getDrawableState(), mTextColor.getDefaultColor()));

			if (position < mChannelsList.size() && isChannelNumberShown(position)) {
				ChannelInfo channel = mChannelsList
						.get(position);
				String text = String.valueOf(channel.channel);
				// The text is centered horizontally on the block.
				int textStart = currentBlockCenter - (int) (mTextPaint
						.measureText(text) / 2);
				canvas.drawText(text, textStart, mNumbersVerticalPos,
						mTextPaint);
			}
		} else if (pass == 3) {
			mCaptionPaint.setColor(mTextColor.getColorForState(ENABLED_STATE_SET,
					mTextColor.getDefaultColor()));
			// The split line sits at the left edge of the first 5 GHz column, inside the gap that
			// getBlockLeft adds there.
			if (mBandSplitPosition != -1) {
				int realX = getBlockLeft(mBandSplitPosition);
				canvas.drawLine(realX, 0, realX, getHeight(), mCaptionPaint);
			}
			if (position != -1) {
				int y = 0;
				mCaptionPaint.setColor(mCaptionColor);
				if (mCurrentChannelCaption != null && mCurrentChannelCaption.length() > 0) {
					mTextPaint.setColor(mCaptionColor);
					// Ascent is negative, so a caption with ascent -20 gets its baseline at y 20
					// (its top touching the view top), and the marker line starts 10 px lower, at
					// y 30.
					y += -mTextPaint.ascent();
					int textStart = currentBlockCenter - (int) (mTextPaint
							.measureText(mCurrentChannelCaption) / 2);
					canvas.drawText(mCurrentChannelCaption, textStart, y, mTextPaint);
					y -= mTextPaint.ascent() / 2;
				}
				canvas.drawLine(currentBlockCenter, y, currentBlockCenter,
						getHeight(), mCaptionPaint);
			}
		}
	}

	/**
	 * Checks if the channel number will be rendered instead of drawing all of
	 * them, in which case they would touch each other.
	 *
	 * @param position The position of the channel.
	 * @return true if the channel number will be shown; false otherwise.
	 */
	private boolean isChannelNumberShown(int position) {
		// The logical block width scaled to the actual view width, as in getBlockLeft.
		float realBlockWidth = mChannelBlockWidth * (float) getWidth() / mIdealViewWidth;
		float sampleTextWidthWithMargin = mTextPaint.measureText("100"); // Maximum text length is 3 characters.

		// For example, if "100" measures 36 px and a block is 30 px wide, rhythm is 2 and only
		// even column indexes get a number; once a block is at least as wide as the text, every
		// column gets one.
		int rhythm = (int) Math.ceil(sampleTextWidthWithMargin / realBlockWidth);

		return (position % rhythm == 0);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// Passing the state on to the column drawable keeps its pressed/focused look in step with
		// the view.
		int[] state = getDrawableState();

		if (mChannelDrawable != null) {
			mChannelDrawable.setState(state);
		}

		invalidate();
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (mChannelDrawable != null) {
			mChannelDrawable.jumpToCurrentState();
		}
		invalidate();
	}

	/**
	 * Computes how wide would this view have to be in order to display all the
	 * channels evenly.
	 */
	private void computeIdealViewWidth() {
		// With density 1 and 13 2.4 GHz channels followed by 5 5 GHz channels: 18 * 60 = 1080,
		// plus 60 for the left margin (first entry 2.4 GHz), 0 on the right (last entry 5 GHz),
		// and 60 + 0 for the split gap, totals 1200.
		mIdealViewWidth = mChannelCount * mChannelBlockWidth;

		if(mChannelsList.size() != 0) {
			ChannelInfo channelInfo = mChannelsList.get(0);

			if (channelInfo != null) {
				mChannelsListMarginLeft = channelInfo.band == WifiChannelUtils.BAND_2_4_GHZ ? mCurveMargin2G : mCurveMargin5G;
			} else {
				mChannelsListMarginLeft = 0;
			}

			channelInfo = mChannelsList.get(mChannelsList.size() - 1);
			if (channelInfo != null) {
				mChannelsListMarginRight = channelInfo.band == WifiChannelUtils.BAND_2_4_GHZ ? mCurveMargin2G : mCurveMargin5G;
			} else {
				mChannelsListMarginRight = 0;
			}
		}

		mIdealViewWidth += mChannelsListMarginLeft + mChannelsListMarginRight;

		if (mBandSplitPosition != -1) {
			mIdealViewWidth += (mCurveMargin2G + mCurveMargin5G);
		}
	}

	/**
	 * Gets the left edge X coordinate of the block's box.
	 *
	 * @param block The block position.
	 * @return The real coordinate at the current view's width.
	 */
	private int getBlockLeft(int block) {
		// In the 1200 px example, column 0 starts at 60, and column 13 (the split) starts at 13 *
		// 60 + 60 + 60 = 900.
		float result = mChannelBlockWidth * block + mChannelsListMarginLeft;
		if (mBandSplitPosition != -1 && block >= mBandSplitPosition) {
			result += mCurveMargin2G + mCurveMargin5G;
		}

		int currentWidth = getWidth();
		// Scaling keeps the proportions: at an actual width of 600, column 13 starts at 600 * 900
		// / 1200 = 450.
		if (currentWidth != mIdealViewWidth) {
			result = currentWidth * result / mIdealViewWidth;
		}

		return (int) result;
	}

	/**
	 * Gets the right edge X coordinate of the block's box.
	 *
	 * @param block The block position.
	 * @return The real coordinate at the current view's width.
	 */
	private int getBlockRight(int block) {
		// Because this is computed exactly like the next block's left edge, adjacent columns touch
		// with no gap, except across the band split, where the split margins separate them.
		float result = (block + 1) * mChannelBlockWidth + mChannelsListMarginLeft;
		if (mBandSplitPosition != -1 && block >= mBandSplitPosition) {
			result += mCurveMargin2G + mCurveMargin5G;
		}

		int currentWidth = getWidth();
		if (currentWidth != mIdealViewWidth) {
			result = currentWidth * result / mIdealViewWidth;
		}

		return (int) result;
	}

	/**
	 * Gets the block under the event's X coordinate.
	 *
	 * @param event The MotionEvent from the onTouchEvent method.
	 * @return The block which contains the specified point, or -1 if no block
	 *         was found.
	 */
	private int getTouchedBlock(MotionEvent event) {
		float x = event.getX();
		int result = -1;
		// An x in an end margin or in the split gap matches no column, so the result stays -1.
		for (int i = 0; i < mChannelCount; i++) {
			if (x >= getBlockLeft(i) && x < getBlockRight(i)) {
				result = i;
				break;
			}
		}

		return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Values used when the spec is implicit:
		if (widthMode == MeasureSpec.UNSPECIFIED
				|| (widthMode == MeasureSpec.AT_MOST && widthSize > mIdealViewWidth)) {
			widthSize = mIdealViewWidth;
		}

		// The view has no natural height, so wrap_content or unspecified height falls back to the
		// suggested minimum height.
		if (heightMode == MeasureSpec.UNSPECIFIED
				|| heightMode == MeasureSpec.AT_MOST) {
			heightSize = getSuggestedMinimumHeight();
		}

		// Enforce at least the minimum size to avoid making this view
		// invisible:
		if (widthSize < getSuggestedMinimumWidth()) {
			widthSize = getSuggestedMinimumWidth();
		}
		if (heightSize < getSuggestedMinimumHeight()) {
			heightSize = getSuggestedMinimumHeight();
		}

		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Baseline for the channel numbers, mTextBottomMargin above the bottom edge; it stays 0
		// until the first size change.
		mNumbersVerticalPos = h - mTextBottomMargin;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (gainFocus) {
			// Gaining focus always starts at the first column, whatever was focused before; an
			// empty table has none.
			mFocusedColumn = (mChannelCount > 0) ? 0 : -1;
		} else {
			mFocusedColumn = -1;
		}

		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The column is chosen only at ACTION_DOWN and moves are ignored, so releasing the finger
		// elsewhere still reports the column first touched; returning true keeps the rest of the
		// gesture coming here.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			mTouchedColumn = getTouchedBlock(event);
			invalidate();
			break;

		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			invalidate();
			mTouchedColumn = -1;
			break;

		case MotionEvent.ACTION_UP:
			setPressed(false);
			invalidate();
			// processClick must run before mTouchedColumn is reset, or the touched column would be
			// lost.
			processClick();
			mTouchedColumn = -1;
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (mFocusedColumn > 0) {
				mFocusedColumn--;
				invalidate();
				handled = true;
			}
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// This also starts navigation from -1: pressing right with nothing focused moves focus
			// to column 0.
			if (mFocusedColumn < mChannelCount - 1) {
				mFocusedColumn++;
				invalidate();
				handled = true;
			}
			break;

		// Only shows the pressed state; the click is delivered on key up.
		case KeyEvent.KEYCODE_DPAD_CENTER:
			handled = true;
			setPressed(true);
			break;

		default:
			break;
		}

		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;

		// Releasing the center key is what fires the click, for the focused column.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			setPressed(false);
			processClick();
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	private int valueToCurveColor(float curveColorValue) {
		final int c0, c1;
		float paramInRange;
		// The scale runs green to yellow over 0 to 0.5, then yellow to red over 0.5 to 1; for
		// example, 0.25 gives paramInRange 0.5, which is halfway from green to yellow: red channel
		// 0 + round(0.5 * 255) = 128, so argb(255, 128, 255, 0).
		if (curveColorValue <= .5f) {
			paramInRange = curveColorValue * 2;
			c0 = mCurveColor1;
			c1 = mCurveColor2;
		} else {
			paramInRange = (curveColorValue - .5f) * 2;
			c0 = mCurveColor2;
			c1 = mCurveColor3;
		}

		final int a = ave(Color.alpha(c0), Color.alpha(c1), paramInRange);
		final int r = ave(Color.red(c0), Color.red(c1), paramInRange);
		final int g = ave(Color.green(c0), Color.green(c1), paramInRange);
		final int b = ave(Color.blue(c0), Color.blue(c1), paramInRange);

		return Color.argb(a, r, g, b);
	}

	private static int ave(int s, int d, float p) {
		// Linear interpolation from s (p = 0) to d (p = 1), rounded to the nearest integer.
		return s + Math.round(p * (d - s));
	}
}
