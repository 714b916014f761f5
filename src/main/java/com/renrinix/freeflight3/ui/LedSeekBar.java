/*
 * Draws a vertical level control: a rounded outline, a round-capped bar growing up from the
 * bottom, a disc erased at the bar's top and a themed thumb drawable centred on that disc.
 * onMeasure derives the radii, the touch offset and the touch range from the view size.
 * onTouchEvent maps a touch's y to a progress between 0 and mMax, and onDraw maps progress back to
 * a y position with the same offset and range. Progress also sets the bar's alpha, and the ARTheme
 * supplies the thumb and the normal and highlighted colours.
 */
package com.renrinix.freeflight3.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.arsdk.argraphics.ARThemeProtocol;
import com.renrinix.arsdk.argraphics.ARThemeToAndroidUtils;
import com.renrinix.freeflight3.piloting.R;

public class LedSeekBar extends View implements ARThemeProtocol {
	private static final String TAG = "LedSeekBar";
	private static final int STROKE_WIDTH = 5;
	private static final int MAX_ALPHA = 0xFF;
	private static final int SPACE = 3;
	
	private int mRadius;
	private int mThumbRadius;
	private boolean mIsSelected;

	private final Paint mBorderPaint;
	private final Paint mSelectedBorderPaint;
	private final Paint mInnerPaint;
	private final Paint mXferPaint;
	/**
	 * Offset and range are set in onMeasure; a touch inside the band between them maps linearly to
	 * progress.
	 */
	private int mTouchProgressOffset;
	private int mTouchProgressRange;
	private int mMax = 0xFF;
	private int mProgress = 0;
	private Drawable mThumb;
	private OnLedSeekBarChangeListener mListener;
	
	private ARTheme mTheme = new ARTheme();

	public interface OnLedSeekBarChangeListener {
		void onProgressChanged(int theValue, boolean fromUser);
	}
	
	public LedSeekBar(Context context) {
		super(context);

		mBorderPaint = new Paint();
		mSelectedBorderPaint = new Paint();
		mInnerPaint = new Paint();
		mXferPaint = new Paint();

		init();
	}

	public LedSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		mBorderPaint = new Paint();
		mSelectedBorderPaint = new Paint();
		mInnerPaint = new Paint();
		mXferPaint = new Paint();

		init();
	}

	public LedSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mBorderPaint = new Paint();
		mSelectedBorderPaint = new Paint();
		mInnerPaint = new Paint();
		mXferPaint = new Paint();

		init();
	}
	
	/**
	 * set max progress 
	 * @param theMax
	 */
	public void setMaxProgress(int theMax)
	{
		mMax = theMax;
		invalidate();
	}

	private void init() {
		mXferPaint.setAntiAlias(true);
		mXferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mXferPaint.setColor(Color.TRANSPARENT);
		mXferPaint.setStyle(Paint.Style.STROKE);
		mXferPaint.setStrokeCap(Paint.Cap.ROUND);
		// The view is drawn into its own software layer, so the CLEAR stroke erases pixels of this
		// view only and leaves a transparent hole.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(STROKE_WIDTH);

		mSelectedBorderPaint.setAntiAlias(true);
		mSelectedBorderPaint.setColor(Color.WHITE);
		mSelectedBorderPaint.setStyle(Paint.Style.STROKE);
		mSelectedBorderPaint.setStrokeWidth(STROKE_WIDTH);

		mInnerPaint.setAntiAlias(true);
		mInnerPaint.setColor(Color.WHITE);
		// Alpha scales with progress: 128 of 255 gives 128, and progress 0 leaves the bar fully
		// transparent.
		mInnerPaint.setAlpha((mProgress*MAX_ALPHA)/mMax);
		mInnerPaint.setStyle(Paint.Style.STROKE);
		mInnerPaint.setStrokeCap(Paint.Cap.ROUND);
		
		initColor();
	}
	
	private void initColor()
	{
		mThumb = getResources().getDrawable(R.drawable.common_light_button);
		// If theming returns null, drawThumb draws nothing.
		mThumb = ARThemeToAndroidUtils.getThemedDrawable(mTheme, mThumb, false, ARThemeToAndroidUtils.STATES_DEFAULT);
		if (mThumb != null) {
			mThumb.setState(getDrawableState());//TODO : do we want to set state ?
		}
		
		int color = mTheme.getColorSetNormal().getBackgroundColor();
		int selectedColor = mTheme.getColorSetHighlighted().getBackgroundColor();
		Log.d(TAG, "selectedColor "+Integer.toHexString(selectedColor));
		Log.d(TAG, "initColor "+Integer.toHexString(color));
		mInnerPaint.setColor(color);
		// Set again because setColor above replaced the alpha with the colour's own.
		mInnerPaint.setAlpha((mProgress*MAX_ALPHA)/mMax);
		mBorderPaint.setColor(color);
		
		mSelectedBorderPaint.setColor(selectedColor);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The measured size is read here, so these values follow the size chosen in this pass.
		mThumbRadius = (getMeasuredWidth() / 2) - (STROKE_WIDTH) - SPACE;
		mRadius = getMeasuredWidth() / 2;
		mTouchProgressOffset = mThumbRadius + 8;
		mTouchProgressRange = getMeasuredHeight() - (mTouchProgressOffset * 2);

		// The eraser is 2 px wider than the bar: for a 40 px wide view mThumbRadius is 12, the bar
		// 24 px and the erased dot 26 px, so the dot covers the bar's rounded top.
		mXferPaint.setStrokeWidth((mThumbRadius + 1) * 2);
		mInnerPaint.setStrokeWidth((mThumbRadius) * 2);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Inset by 2 px so more of the 5 px border stroke, centred on the rectangle edge, falls
		// inside the view.
		RectF innerRect = new RectF(0 + 2, 0 + 2, canvas.getWidth() - 1 - 2, canvas.getHeight() - 1 - 2);
		if (mIsSelected && mProgress > 0) {
			canvas.drawRoundRect(innerRect, mRadius, mRadius, mSelectedBorderPaint);
		} else {
			canvas.drawRoundRect(innerRect, mRadius, mRadius, mBorderPaint);
		}

		// For a 40x200 view (offset 20, range 160): progress 128 of 255 gives 20480/255 = 80 and
		// progressY = 200 - (80 + 40) = 80; progress 0 gives 160 and mMax gives 0.
		int progressY = getHeight() - (((mTouchProgressRange * mProgress) / mMax) + (mTouchProgressOffset * 2));
		// The bar runs from mRadius below progressY to mRadius above the bottom; at progress 0 in
		// the example both ends are at 180, so it has zero length.
		canvas.drawLine(getWidth() / 2, mRadius + progressY, getWidth() / 2, getHeight() - mRadius, mInnerPaint);
		// Erases a disc at the bar's top end, where the thumb is drawn next.
		canvas.drawPoint(getWidth() / 2, mRadius + progressY, mXferPaint);

		drawThumb(canvas, progressY);
	}

	/**
	 * Draws the thumb of seek bar.
	 * @param canvas The canvas.
	 * @param progressY The Y position of thumb.
	 */
	void drawThumb(Canvas canvas, int progressY) {
		if (mThumb != null) {
			// The thumb is a square of side 2 * mThumbRadius shifted by 8 px, so its centre is (8
			// + mThumbRadius, progressY + 8 + mThumbRadius), which is (20, 100) in the example,
			// the same point as the erased disc.
			mThumb.setBounds(0 + 8, progressY + 8, (mThumbRadius * 2) + 8, progressY + 8 + (mThumbRadius * 2));
	    	canvas.save();
	    	mThumb.draw(canvas);
	    	canvas.restore();
		}
	}
	
	/**
	 * Returns if view is enable.
	 * @param event The touch event.
	 * @return true if view is enable, false otherwise.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!this.isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			int progress;
			// Touches below the band clamp to 0 and above it to mMax. Inside it, with the 40x200
			// example, y = 100 gives 255 - (int)(255 * 80 / 160f) = 255 - 127 = 128; getY is a
			// float, so the division is not integer division.
			if (event.getY() >= mTouchProgressRange + mTouchProgressOffset) {
				progress = 0;
			} else if (event.getY() <= mTouchProgressOffset) {
				progress = mMax;
			} else {
				progress = mMax - (int) (mMax * (event.getY() - mTouchProgressOffset) / mTouchProgressRange);
			}
			// fromUser is true here; the listener hears only when the value actually changes.
			setProgress(progress, true);
			invalidate();

			break;

		case MotionEvent.ACTION_CANCEL:
			break;
		}
		return true;
	}
	
	/**
	 * Sets the progress.
	 * @param progress The progress.
	 */
	public void setProgress(int progress) {
		setProgress(progress, false);
		invalidate();
	}
	
	/**
	 * Sets the progress.
	 * @param progress The progress.
	 * @param fromUser true if the progress change is made by the user.
	 */
	private void setProgress(int progress, boolean fromUser) {
		// An equal value neither notifies nor changes the alpha. The listener runs before
		// mProgress is stored, so during the callback mProgress still holds the old value.
		if (progress != mProgress) {
			if (mListener != null) {
				mListener.onProgressChanged(progress, fromUser);
			}
			
			mProgress = progress;
			mInnerPaint.setAlpha((mProgress*MAX_ALPHA)/mMax);
		}
	}
	
	/**
	 * Sets the selected state of the view.
	 * @param selected Selected state.
	 */
	@Override
	public void setSelected(boolean selected) {
		mIsSelected = selected;
        invalidate();
	}
	
	/**
	 * Sets the current theme. Make sure theme is not null
	 * @param theme The AR theme.
	 */
	@Override
	public void setARTheme(ARTheme theme) {
		mTheme = theme;
		  
		// Thumb and colours are reloaded from the new theme, and the alpha keeps following the
		// current progress.
		initColor();
		invalidate();
	}
	
	/**
	 * Required by ARThemeProtocol; inversion is not supported.
	 * @see com.renrinix.arsdk.argraphics.ARThemeProtocol#setInverted
	 */
	@Override
	public void setInverted(boolean invertedToSet) {
	}
	
	/**
	 * Required by ARThemeProtocol; inversion is not supported.
	 * @see com.renrinix.arsdk.argraphics.ARThemeProtocol#isInverted
	 */
	@Override
	public boolean isInverted() {
		return false;
	}
	
	 /**
     * Sets a listener to receive notifications of changes to the SeekBar's
     * progress level.
     *
     * @param listener
     */
    public void setOnLedSeekBarChangeListener(OnLedSeekBarChangeListener listener) {
        mListener = listener;
    }
	
	  @Override
	    protected void drawableStateChanged() {
	        super.drawableStateChanged();

	        int[] state = getDrawableState();
	        
	        Drawable thumbDrawable = mThumb;
	        if (thumbDrawable != null) {
	            // Passes states such as pressed or enabled on to the thumb so it can show them.
	            thumbDrawable.setState(state);
	        }
	        
	        invalidate();
	    }
	  
	  @Override
	    public void jumpDrawablesToCurrentState() {
	        super.jumpDrawablesToCurrentState();
	        if (mThumb != null) mThumb.jumpToCurrentState();
	    }
}
