/*
 * Draws a value slider made of a track, a progress bar filled up to the current value and a thumb,
 * along a horizontal or vertical axis, and turns touch and D-pad input into a value. A touch
 * coordinate is clamped by positionVerification and mapped linearly to 0..maxProgressValue by
 * setProgressWithThumbPosition. onDraw maps the stored progress back to a pixel position on each
 * frame, using the same inset bar ends, so the thumb lands under the finger. D-pad center toggles
 * a key edit mode, in which arrow keys step the value by one and blinking arrows are drawn beside
 * the thumb, driven by a Runnable that reposts itself. The listener hears start and stop around
 * touch drags and key edit sessions, and progress changes flagged as from the user.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class Slider extends View {

    private static final String TAG = Slider.class.getSimpleName();
    /**
     * Delay in milliseconds between blink toggles, since postDelayed takes milliseconds; the
     * arrows are shown for 500 ms and hidden for 500 ms.
     */
    private static final int BLINK_DELAY = 500;
    /**
     * Gap between the thumb and each edit arrow, in dp; initARSlider converts it to pixels in
     * arrowMargin.
     */
    private static final int KEY_ARROW_MARGIN = 5;

    /**
     * Values for setProgressDrawingMode; default shortens the progress drawable's bounds, crop
     * keeps full bounds and clips the canvas.
     */
    public static final int PROGRESS_DRAW_DEFAULT = 0;
    public static final int PROGRESS_DRAW_CROP = 1;

    public static final int ORIENTATION_HORIZONTAL = 0;
    public static final int ORIENTATION_VERTICAL = 1;

    public interface OnSliderListener {

        public void onProgressChanged(Slider slider, int progress, boolean fromUser);

        public void onStartTrackingTouch(Slider slider);

        public void onStopTrackingTouch(Slider slider);
    }

    /**
     * Dirty flags are read and cleared by refreshTheme, which pushes the view's current drawable
     * state to each flagged drawable.
     */
    private boolean thumbDirty;
    private boolean progressBarDirty;
    private boolean trackDirty;
    private boolean allDrawablesDirty;
    private boolean thumbThemingEnabled;
    private boolean progressBarThemingEnabled;
    private boolean trackThemingEnabled;

    private Drawable thumbDrawable;
    private Drawable progressBarDrawable;
    private Drawable trackDrawable;
    /**
     * Pointer coordinate along the slider's axis: x when horizontal, y when vertical.
     * positionVerification clamps it before it is mapped to a value.
     */
    private float thumbXPosition;
    private OnSliderListener listener;
    /**
     * Kept within 0..maxProgressValue: setProgress clamps it, and setProgressWithThumbPosition
     * maps an already clamped coordinate.
     */
    private int progress = 0;
    /**
     * One Rect reused on every onDraw call for the track and progress bounds, so drawing allocates
     * no Rect.
     */
    private Rect progressBarsBounds = new Rect();
    private int maxProgressValue = 100;
    private boolean inverted = false;
    private boolean isEditable = true;
    /**
     * True only between an ACTION_DOWN on this view and the matching UP or CANCEL, so MOVE, UP and
     * CANCEL act only inside a gesture begun here.
     */
    private boolean isDragging = false;
    private boolean isVertical = false;
    private boolean cropProgressDrawable = false;
    /**
     * Toggled by D-pad center; arrow keys change the value only while this is true, and onDraw
     * draws the arrows only then.
     */
    private boolean keyEditMode = false;
    /**
     * Phase of the arrow blink; onDraw draws the edit arrows only while this is true.
     */
    private boolean blinkOn = true;
    private Drawable upArrowDrawable = null;
    private Drawable downArrowDrawable = null;
    private Drawable leftArrowDrawable = null;
    private Drawable rightArrowDrawable = null;
    private boolean upArrowDirty = false;
    private boolean downArrowDirty = false;
    private boolean leftArrowDirty = false;
    private boolean rightArrowDirty = false;
    /**
     * arrowMargin in pixels, derived once from KEY_ARROW_MARGIN and the display density.
     */
    private int arrowMargin;
    private boolean upArrowThemingEnabled = true;
    private boolean downArrowThemingEnabled = true;
    private boolean leftArrowThemingEnabled = true;
    private boolean rightArrowThemingEnabled = true;

    /**
     * Each run flips blinkOn, redraws and schedules itself again, so the loop keeps going until
     * setKeyEditMode(false) removes it with removeCallbacks.
     */
    private Runnable blinkRunnable = new Runnable() {

        @Override
        public void run() {
            blinkOn = !blinkOn;
            invalidate();
            postDelayed(blinkRunnable, BLINK_DELAY);
        }
    };

    public Slider(Context context) {
        super(context);
        // Every constructor ends in initARSlider, so default drawables and XML attributes apply
        // however the view is created.
        initARSlider(context, null);
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initARSlider(context, attrs);
    }

    public Slider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initARSlider(context, attrs);
    }

    public boolean isEditable() {
        return isEditable;
    }

    /**
     * When false, onTouchEvent returns false and touches are ignored; onKeyDown checks only
     * isEnabled, so key edits still work.
     */
    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    /**
     * Clamps into 0..maxProgressValue before storing; with a max of 100, 150 becomes 100 and -5
     * becomes 0. postInvalidate is used, so a redraw can be requested from a non-UI thread.
     */
    public void setProgress(int progress, boolean fromUser) {
        if (progress > maxProgressValue) {
            progress = maxProgressValue;
        } else if (progress < 0) {
            progress = 0;
        }
        this.progress = progress;
        if (listener != null) {
            // The listener is told only when the change is marked as coming from the user, with
            // that flag. A plain setProgress(int) never notifies.
            if (fromUser) {
                listener.onProgressChanged(this, progress, fromUser);
            }
        }
        postInvalidate();
    }

    public int getMaxProgressValue() {
        return maxProgressValue;
    }

    /**
     * A zero max is ignored because onDraw and setProgressWithThumbPosition divide by
     * maxProgressValue.
     */
    public void setMaxProgressValue(int maxProgressValue) {
        if (maxProgressValue != 0) {
            this.maxProgressValue = maxProgressValue;
            invalidate();
        }
    }

    /**
     * Marks the thumb dirty so refreshTheme gives it the current drawable state, then requests
     * layout because onMeasure sizes the view from the thumb's intrinsic size.
     */
    public void setThumbDrawable(Drawable thumb) {
        thumbDrawable = thumb;
        thumbDirty = true;
        refreshTheme();
        requestLayout();
    }

    /**
     * Same as setThumbDrawable, with the drawable loaded from a resource id.
     */
    public void setThumbResource(int resId) {
        thumbDrawable = getResources().getDrawable(resId);
        thumbDirty = true;
        refreshTheme();
        requestLayout();
    }

    /**
     * Acts only on a real change: it stores the flag and marks the thumb dirty so refreshTheme
     * reapplies its state.
     */
    public void setThumbThemingEnabled(boolean enabled) {
        if (thumbThemingEnabled != enabled) {
            thumbThemingEnabled = enabled;
            thumbDirty = true;
            refreshTheme();
        }
    }

    /**
     * Marks the progress drawable dirty for refreshTheme; layout is requested because the
     * drawable's intrinsic size feeds drawing and the touch mapping.
     */
    public void setProgressBarDrawable(Drawable progressBar) {
        progressBarDrawable = progressBar;
        progressBarDirty = true;
        refreshTheme();
        requestLayout();
    }

    /**
     * Same as setProgressBarDrawable, with the drawable loaded from a resource id.
     */
    public void setProgressBarResource(int resId) {
        progressBarDrawable = getResources().getDrawable(resId);
        progressBarDirty = true;
        refreshTheme();
        requestLayout();
    }

    /**
     * Acts only on a change, marking the progress drawable dirty for refreshTheme.
     */
    public void setProgressBarThemingEnabled(boolean enabled) {
        if (progressBarThemingEnabled != enabled) {
            progressBarThemingEnabled = enabled;
            progressBarDirty = true;
            refreshTheme();
        }
    }

    /**
     * Marks the track dirty for refreshTheme; layout is requested because onMeasure widens the
     * view to the track's intrinsic size.
     */
    public void setTrackDrawable(Drawable drawable) {
        trackDrawable = drawable;
        trackDirty = true;
        refreshTheme();
        requestLayout();
    }

    /**
     * Same as setTrackDrawable, with the drawable loaded from a resource id.
     */
    public void setTrackResource(int resource) {
        trackDrawable = getResources().getDrawable(resource);
        trackDirty = true;
        refreshTheme();
        requestLayout();
    }

    /**
     * Acts only on a change, marking the track dirty for refreshTheme.
     */
    public void setTrackThemingEnabled(boolean enabled) {
        if (trackThemingEnabled != enabled) {
            trackThemingEnabled = enabled;
            trackDirty = true;
            refreshTheme();
        }
    }

    public int getOrientation() {
        return isVertical ? ORIENTATION_VERTICAL : ORIENTATION_HORIZONTAL;
    }

    /**
     * Any value other than ORIENTATION_HORIZONTAL counts as vertical. Layout is requested because
     * onMeasure adds its extra pixel along the current axis.
     */
    public void setOrientation(int orientation) {
        boolean vertical = (orientation != ORIENTATION_HORIZONTAL);
        if (vertical != isVertical) {
            isVertical = vertical;
            invalidate();
            requestLayout();
        }
    }

    public int getProgressDrawingMode() {
        return cropProgressDrawable ? PROGRESS_DRAW_CROP : PROGRESS_DRAW_DEFAULT;
    }

    /**
     * Other values throw. In default mode the progress drawable is stretched to end at the thumb;
     * in crop mode it spans the whole bar and is clipped at the thumb.
     */
    public void setProgressDrawingMode(int mode) {
        boolean newMode;
        if (mode == PROGRESS_DRAW_DEFAULT) {
            newMode = false;
        } else if (mode == PROGRESS_DRAW_CROP) {
            newMode = true;
        } else {
            throw new IllegalArgumentException("Mode must be either PROGRESS_DRAW_DEFAULT or PROGRESS_DRAW_CROP");
        }
        if (newMode != cropProgressDrawable) {
            cropProgressDrawable = newMode;
            invalidate();
        }
    }

    public OnSliderListener getOnARSliderListener() {
        return listener;
    }

    public void setOnSliderListener(OnSliderListener listener) {
        this.listener = listener;
    }

    /**
     * Returns -1 when no thumb is set, otherwise the thumb's intrinsic width.
     */
    public int getThumbDrawableWidth() {
        int retVal = -1;
        if (thumbDrawable != null) {
            retVal = thumbDrawable.getIntrinsicWidth();
        }
        return retVal;
    }

    /**
     * Returns -1 when no thumb is set, otherwise the thumb's intrinsic height.
     */
    public int getThumbDrawableHeight() {
        int retVal = -1;
        if (thumbDrawable != null) {
            retVal = thumbDrawable.getIntrinsicHeight();
        }
        return retVal;
    }

    /**
     * Returns true for every event once the view is enabled and editable, so this view keeps
     * receiving the rest of the gesture. Listener order in a drag is onStartTrackingTouch, then
     * onProgressChanged for each step, then onStopTrackingTouch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        if (!isEnabled() || !isEditable()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops an enclosing scrolling parent from intercepting and taking over the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Pressed state reaches the drawables through drawableStateChanged, so state-list
                // drawables can show the pressed look during a drag.
                setPressed(true);
                if (thumbDrawable != null) {
                    invalidate();
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // A tap jumps the value straight to the touched point, before any move.
                thumbXPosition = isVertical ? event.getY() : event.getX();
                setProgressWithThumbPosition(true);
                isDragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (isDragging) {
                    thumbXPosition = isVertical ? event.getY() : event.getX();
                    setProgressWithThumbPosition(true);
                }
                break;
            // The final position is applied before onStopTrackingTouch, so the listener sees the
            // last value first.
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    thumbXPosition = isVertical ? event.getY() : event.getX();
                    setProgressWithThumbPosition(true);
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                    isDragging = false;
                    setPressed(false);
                }
                break;
            // A cancel applies no position; the value stays at the last move.
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                    isDragging = false;
                    setPressed(false);
                }
                break;
        }
        consumed = true;

        return consumed;
    }

    /**
     * Arrow keys step the value by one through setProgress(value, true), which clamps it and
     * notifies the listener. Keys not consumed here fall through to the default View handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        Log.d(TAG, "onKeyDown code=" + keyCode + ", focused=" + isFocused() + ", enabled=" + isEnabled() + ", pressed=" + isPressed());
        if (isEnabled()) {
            int progress = getProgress();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // D-pad center toggles key edit mode on and off.
                    setKeyEditMode(!keyEditMode);
                    consumed = true;
                    break;
                // Back is consumed only while editing, so the first press just leaves edit mode
                // and is not passed on.
                case KeyEvent.KEYCODE_BACK:
                    if (keyEditMode) {
                        setKeyEditMode(false);
                        consumed = true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (keyEditMode) {
                        if (progress <= 0 || !isVertical) {
                            setProgress(progress - 1, true);
                        }
                        // Consumed in edit mode whether or not the value changed, so the key does
                        // not move focus away from the slider.
                        consumed = true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (keyEditMode) {
                        if (progress >= getMaxProgressValue() || !isVertical) {
                            setProgress(progress + 1, true);
                        }
                        consumed = true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    if (keyEditMode) {
                        if (progress >= getMaxProgressValue() || isVertical) {
                            setProgress(progress + 1, true);
                        }
                        consumed = true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (keyEditMode) {
                        if (progress <= 0 || isVertical) {
                            setProgress(progress - 1, true);
                        }
                        consumed = true;
                    }
                    break;

            }
        }

        if (!consumed) {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    /**
     * Entering sets blinkOn false and posts the runnable, whose first run flips it to true, so the
     * arrows appear right away. Leaving notifies onStopTrackingTouch and stops the blink loop.
     */
    private void setKeyEditMode(boolean enabled) {
        keyEditMode = enabled;
        if (enabled) {
            blinkOn = false;
            if (listener != null) {
                listener.onStartTrackingTouch(this);
            }
            post(blinkRunnable);
        } else {
            if (listener != null) {
                listener.onStopTrackingTouch(this);
            }
            removeCallbacks(blinkRunnable);
        }
        invalidate();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * Losing focus ends key edit mode and stops the blink runnable.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (!gainFocus) {
            setKeyEditMode(false);
        }
    }

    /**
     * Gives the current state (pressed, focused, enabled and so on) to the track, progress bar,
     * thumb and all four arrows, then redraws.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        int[] state = getDrawableState();
        if (trackDrawable != null)
            trackDrawable.setState(state);
        if (progressBarDrawable != null)
            progressBarDrawable.setState(state);
        if (thumbDrawable != null)
            thumbDrawable.setState(state);
        if (upArrowDrawable != null) {
            upArrowDrawable.setState(state);
        }
        if (downArrowDrawable != null) {
            downArrowDrawable.setState(state);
        }
        if (leftArrowDrawable != null) {
            leftArrowDrawable.setState(state);
        }
        if (rightArrowDrawable != null) {
            rightArrowDrawable.setState(state);
        }
        invalidate();
    }

    /**
     * Lets every drawable skip any state transition animation and show its current state at once.
     */
    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (trackDrawable != null)
            trackDrawable.jumpToCurrentState();
        if (progressBarDrawable != null)
            progressBarDrawable.jumpToCurrentState();
        if (thumbDrawable != null)
            thumbDrawable.jumpToCurrentState();

        if (upArrowDrawable != null) {
            upArrowDrawable.jumpToCurrentState();
        }
        if (downArrowDrawable != null) {
            downArrowDrawable.jumpToCurrentState();
        }
        if (leftArrowDrawable != null) {
            leftArrowDrawable.jumpToCurrentState();
        }
        if (rightArrowDrawable != null) {
            rightArrowDrawable.jumpToCurrentState();
        }
    }

    /**
     * Defaults are set first through the setters, which mark drawables dirty, call refreshTheme
     * and request layout. Values from XML are then written straight to the fields, so they replace
     * those defaults.
     */
    private void initARSlider(Context context, AttributeSet attrs) {
        thumbThemingEnabled = true;
        progressBarThemingEnabled = true;
        trackThemingEnabled = true;
        upArrowDrawable = getResources().getDrawable(R.drawable.key_edit_arrow_up);
        downArrowDrawable = getResources().getDrawable(R.drawable.key_edit_arrow_down);
        leftArrowDrawable = getResources().getDrawable(R.drawable.key_edit_arrow_left);
        rightArrowDrawable = getResources().getDrawable(R.drawable.key_edit_arrow_right);
        // Converts the dp margin to pixels; the cast truncates, so a density of 1.5 gives 7 px
        // rather than 7.5.
        arrowMargin = (int) (KEY_ARROW_MARGIN * getResources().getDisplayMetrics().density);
        // Clickable and focusable so the view gets touches and D-pad focus for key edit mode.
        setClickable(true);
        setFocusable(true);
        setProgressBarResource(R.drawable.arslider_bar);
        setTrackResource(R.drawable.arslider_bar);
        setThumbResource(R.drawable.arslider_thumb);
        // Makes sure onDraw is called for this custom view.
        this.setWillNotDraw(false);

        if (attrs != null) {
            TypedArray customAttributes = context.obtainStyledAttributes(attrs, R.styleable.ARSlider);
            for (int i = 0; i < customAttributes.getIndexCount(); i++) {
                int attr = customAttributes.getIndex(i);
                if (attr == R.styleable.ARSlider_thumbDrawable) {
                    thumbDrawable = customAttributes.getDrawable(attr);
                    thumbDirty = true;
                } else if (attr == R.styleable.ARSlider_progressDrawable) {
                    progressBarDrawable = customAttributes.getDrawable(attr);
                    progressBarDirty = true;
                } else if (attr == R.styleable.ARSlider_trackDrawable) {
                    trackDrawable = customAttributes.getDrawable(attr);
                    trackDirty = true;
                } else if (attr == R.styleable.ARSlider_thumbTheming) {
                    thumbThemingEnabled = customAttributes.getBoolean(attr, thumbThemingEnabled);
                    thumbDirty = true;
                } else if (attr == R.styleable.ARSlider_progressTheming) {
                    progressBarThemingEnabled = customAttributes.getBoolean(attr, progressBarThemingEnabled);
                    progressBarDirty = true;
                } else if (attr == R.styleable.ARSlider_trackTheming) {
                    trackThemingEnabled = customAttributes.getBoolean(attr, trackThemingEnabled);
                    trackDirty = true;
                } else if (attr == R.styleable.ARSlider_orientation) {
                    int orientationInt = customAttributes.getInt(attr, ORIENTATION_HORIZONTAL);
                    if (orientationInt == ORIENTATION_HORIZONTAL) {
                        isVertical = false;
                    } else {
                        isVertical = true;
                    }
                } else if (attr == R.styleable.ARSlider_progressDrawMode) {
                    int modeInt = customAttributes.getInt(attr, PROGRESS_DRAW_DEFAULT);
                    if (modeInt == PROGRESS_DRAW_DEFAULT) {
                        cropProgressDrawable = false;
                    } else {
                        cropProgressDrawable = true;
                    }
                }
            }
            // TypedArray must be recycled once the attributes are read.
            customAttributes.recycle();
        }
        requestLayout();
        invalidate();
    }

    /**
     * Uses thumbDrawable and progressBarDrawable with no null check, so both must be set. Bar ends
     * are inset by half the thumb, as in onDraw. Horizontal example: width 200 and thumb 20 give
     * barLeft 10 and barRight 190, and a touch at x 100 gives (90 * 100) / 180 = 50.
     */
    private void setProgressWithThumbPosition(boolean fromUser) {
        positionVerification();
        if (!isVertical) {
            int barLeft = thumbDrawable.getIntrinsicWidth() / 2;
            int barRight = getWidth() - thumbDrawable.getIntrinsicWidth() / 2;
            int barTop = getHeight() / 2 - progressBarDrawable.getIntrinsicHeight() / 2;
            int barBottom = barTop + progressBarDrawable.getIntrinsicHeight();
            // The cast applies to the offset before multiplying, so a fractional touch coordinate
            // is truncated first.
            progress = ((int) (thumbXPosition - barLeft) * maxProgressValue) / (barRight - barLeft);
        } else {
            int barTop = thumbDrawable.getIntrinsicHeight() / 2;
            int barBottom = getHeight() - thumbDrawable.getIntrinsicHeight() / 2;
            int barLeft = getWidth() / 2 - progressBarDrawable.getIntrinsicWidth() / 2;
            int barRight = barLeft + progressBarDrawable.getIntrinsicWidth();
            // Inverted so the bottom is 0: with height 200 and thumb height 20, the bar runs from
            // 10 to 190, and y 55 gives (135 * 100) / 180 = 75.
            progress = ((int) (barBottom - thumbXPosition) * maxProgressValue) / (barBottom - barTop);
        }
        // The listener here gets the real fromUser flag, as it does from setProgress(int, boolean)
        // when fromUser is true.
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    /**
     * Clamps the coordinate to where the thumb's center may sit, half a thumb in from each end, so
     * the mapped value stays within 0..maxProgressValue. With width 200 and thumb 20, x 195
     * becomes 190 and x -3 becomes 10.
     */
    private void positionVerification() {

        if (!isVertical) {

            int barLeft = thumbDrawable.getIntrinsicWidth() / 2;
            int barRight = getWidth() - thumbDrawable.getIntrinsicWidth() / 2;
            int barTop = getHeight() / 2 - progressBarDrawable.getIntrinsicHeight() / 2;
            int barBottom = barTop + progressBarDrawable.getIntrinsicHeight();
            if (thumbXPosition > barRight) {
                thumbXPosition = barRight;
            } else if (thumbXPosition < barLeft) {
                thumbXPosition = barLeft;
            }
        } else {
            int barTop = thumbDrawable.getIntrinsicHeight() / 2;
            int barBottom = getHeight() - thumbDrawable.getIntrinsicHeight() / 2;
            int barLeft = getWidth() / 2 - progressBarDrawable.getIntrinsicWidth() / 2;
            int barRight = barLeft + progressBarDrawable.getIntrinsicWidth();
            if (thumbXPosition > barBottom) {
                thumbXPosition = barBottom;
            } else if (thumbXPosition < barTop) {
                thumbXPosition = barTop;
            }
        }
    }

    public Drawable getThumbDrawable() {
        return thumbDrawable;
    }

    public Drawable getTrackDrawable() {
        return trackDrawable;
    }

    public Drawable getProgressDrawable() {
        return progressBarDrawable;
    }

    /**
     * DrawableCompat.wrap allows tinting through the support library on older platforms; mutate
     * gives each arrow its own state, so the tint is not shared with other users of the same
     * resource.
     */
    public void setArrowColor(ColorStateList color) {
        upArrowDrawable = DrawableCompat.wrap(upArrowDrawable);
        DrawableCompat.setTintList(upArrowDrawable.mutate(), color);

        downArrowDrawable = DrawableCompat.wrap(downArrowDrawable);
        DrawableCompat.setTintList(downArrowDrawable.mutate(), color);

        leftArrowDrawable = DrawableCompat.wrap(leftArrowDrawable);
        DrawableCompat.setTintList(leftArrowDrawable.mutate(), color);

        rightArrowDrawable = DrawableCompat.wrap(rightArrowDrawable);
        DrawableCompat.setTintList(rightArrowDrawable.mutate(), color);
    }

    /**
     * For each flagged drawable, applies the view's current drawable state and clears the flag,
     * then redraws.
     */
    private void refreshTheme() {
        if (thumbDirty || allDrawablesDirty) {
            if (thumbDrawable != null) {
                thumbDrawable.setState(getDrawableState());
            }
            thumbDirty = false;
        }
        if (progressBarDirty || allDrawablesDirty) {
            if (progressBarDrawable != null) {
                progressBarDrawable.setState(getDrawableState());
            }
            progressBarDirty = false;
        }
        if (trackDirty || allDrawablesDirty) {
            if (trackDrawable != null) {
                trackDrawable.setState(getDrawableState());
            }
            trackDirty = false;
        }

        if (upArrowDirty || allDrawablesDirty) {
            if (upArrowDrawable != null) {
                upArrowDrawable.setState(getDrawableState());
            }
            upArrowDirty = false;
        }
        if (downArrowDirty || allDrawablesDirty) {
            if (downArrowDrawable != null) {
                downArrowDrawable.setState(getDrawableState());
            }
            downArrowDirty = false;
        }
        if (leftArrowDirty || allDrawablesDirty) {
            if (leftArrowDrawable != null) {
                leftArrowDrawable.setState(getDrawableState());
            }
            leftArrowDirty = false;
        }
        if (rightArrowDirty || allDrawablesDirty) {
            if (rightArrowDrawable != null) {
                rightArrowDrawable.setState(getDrawableState());
            }
            rightArrowDirty = false;
        }

        allDrawablesDirty = false;
        invalidate();

    }

    /**
     * Wants the thumb's size plus one pixel along the axis, grown to the track's intrinsic size if
     * that is larger; resolveSize then applies the parent's spec. Horizontal example: a 20x20
     * thumb and a track 4 tall give 21 by 20.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getSuggestedMinimumWidth();
        int h = getSuggestedMinimumHeight();
        if (thumbDrawable != null) {
            w = thumbDrawable.getIntrinsicWidth();
            h = thumbDrawable.getIntrinsicHeight();
            if (isVertical)
                h++;
            else
                w++;
        }
        if (trackDrawable != null) {
            w = Math.max(w, trackDrawable.getIntrinsicWidth());
            h = Math.max(h, trackDrawable.getIntrinsicHeight());
        }

        w = resolveSize(w, widthMeasureSpec);
        h = resolveSize(h, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    /**
     * Uses the same inset bar ends as setProgressWithThumbPosition, so the thumb is drawn where
     * the touch mapped it. The track gets the full bar length at its own thickness, the progress
     * drawable uses its own thickness, and the thumb is centered on the progress position.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Thickness stays 0 when the matching drawable is null, so the bar then has no height
        // across the axis.
        int thumbLeft = 0, thumbTop = 0, barDefaultThickness = 0, trackDefaultThickness = 0;
        int barLeft;
        int barRight;
        int barTop;
        int barBottom;
        int barProgressPosition;

        if (!isVertical) {
            if (progressBarDrawable != null) {
                barDefaultThickness = progressBarDrawable.getIntrinsicHeight();
            }
            if (trackDrawable != null) {
                trackDefaultThickness = trackDrawable.getIntrinsicHeight();
            }
            // Uses thumbDrawable with no null check, so a thumb must be set for drawing.
            barLeft = thumbDrawable.getIntrinsicWidth() / 2;
            barRight = getWidth() - thumbDrawable.getIntrinsicWidth() / 2;
            barTop = getHeight() / 2 - trackDefaultThickness / 2;
            barBottom = barTop + trackDefaultThickness;
            // With width 200, thumb 20, progress 50 and max 100: 10 + (50 * 180) / 100 = 100, the
            // bar's middle.
            barProgressPosition = barLeft + (getProgress() * (barRight - barLeft)) / maxProgressValue;
        } else {
            if (progressBarDrawable != null) {
                barDefaultThickness = progressBarDrawable.getIntrinsicWidth();
            }
            if (trackDrawable != null) {
                trackDefaultThickness = trackDrawable.getIntrinsicWidth();
            }
            barTop = thumbDrawable.getIntrinsicHeight() / 2;
            barBottom = getHeight() - thumbDrawable.getIntrinsicHeight() / 2;
            barLeft = getWidth() / 2 - trackDefaultThickness / 2;
            barRight = barLeft + trackDefaultThickness;
            // Measured up from barBottom, so a progress of 0 sits at the bottom and the max at the
            // top.
            barProgressPosition = barBottom - (getProgress() * (barBottom - barTop)) / maxProgressValue;
        }

        // Skips the bars when the view is no longer than the thumb, for example width 20 with a 20
        // wide thumb gives barLeft and barRight both 10.
        if ((!isVertical && barRight - barLeft > 0)
                || (isVertical && barBottom - barTop > 0)) {

            progressBarsBounds.left = barLeft;
            progressBarsBounds.right = barRight;
            progressBarsBounds.top = barTop;
            progressBarsBounds.bottom = barBottom;
            if (trackDrawable != null) {
                trackDrawable.setBounds(progressBarsBounds);
                trackDrawable.draw(canvas);
            }

            // The progress bar is drawn only when it has a length greater than zero, that is when
            // progress is above 0.
            if ((!isVertical && barProgressPosition > barLeft)
                    || (isVertical && barProgressPosition < barBottom)) {
                if (progressBarDrawable != null) {
                    if (!isVertical) {
                        barTop = getHeight() / 2 - barDefaultThickness / 2;
                        barBottom = barTop + barDefaultThickness;
                        progressBarsBounds.top = barTop;
                        progressBarsBounds.bottom = barBottom;
                        // Default mode ends the bounds at the thumb, stretching the drawable; crop
                        // keeps the full bounds and clips, so the image is cut instead of scaled.
                        if (!cropProgressDrawable) {
                            progressBarsBounds.right = barProgressPosition;
                        } else {
                            // This save is paired with the restore after the draw, so the clip
                            // does not reach the thumb or the arrows.
                            canvas.save();
                            canvas.clipRect(progressBarsBounds.left, progressBarsBounds.top, barProgressPosition, progressBarsBounds.bottom);
                        }
                    } else {
                        barLeft = getWidth() / 2 - barDefaultThickness / 2;
                        barRight = barLeft + barDefaultThickness;
                        progressBarsBounds.left = barLeft;
                        progressBarsBounds.right = barRight;
                        if (!cropProgressDrawable) {
                            progressBarsBounds.top = barProgressPosition;
                        } else {
                            canvas.save();
                            canvas.clipRect(progressBarsBounds.left, barProgressPosition, progressBarsBounds.right, progressBarsBounds.bottom);
                        }
                    }
                    progressBarDrawable.setBounds(progressBarsBounds);
                    progressBarDrawable.draw(canvas);
                    if (cropProgressDrawable) {
                        canvas.restore();
                    }
                }
            }
        }

        // Along the axis the thumb is centered on barProgressPosition; across the axis it is
        // centered in the view.
        if (thumbDrawable != null) {
            if (!isVertical) {
                thumbLeft = barProgressPosition - thumbDrawable.getIntrinsicWidth() / 2;
                thumbTop = getHeight() / 2 - thumbDrawable.getIntrinsicHeight() / 2;
            } else {
                thumbLeft = getWidth() / 2 - thumbDrawable.getIntrinsicWidth() / 2;
                thumbTop = barProgressPosition - thumbDrawable.getIntrinsicHeight() / 2;
            }

            thumbDrawable.setBounds(thumbLeft, thumbTop, thumbLeft + thumbDrawable.getIntrinsicWidth(), thumbTop + thumbDrawable.getIntrinsicHeight());
            thumbDrawable.draw(canvas);
        }

        // Arrows are drawn only in key edit mode during the blink's on phase. The arrow pointing
        // past a limit is hidden: none beyond the max at max, none below the min at 0. The arrow
        // drawables are used with no null check; initARSlider loads all four.
        if (keyEditMode && blinkOn) {
            // Compares the stored progress field, which setProgress keeps within
            // 0..maxProgressValue.
            boolean isAtMin = progress == 0 ? true : false;
            boolean isAtMax = progress == maxProgressValue ? true : false;
            int thumbHeight = 0;
            int thumbWidth = 0;
            if (thumbDrawable != null) {
                thumbHeight = thumbDrawable.getIntrinsicHeight();
                thumbWidth = thumbDrawable.getIntrinsicWidth();
            }
            if (isVertical) {
                // vertical orientation, draw up/down arrows
                int upArrowLeft = thumbLeft + thumbWidth / 2 - upArrowDrawable.getIntrinsicWidth() / 2;
                int upArrowTop = thumbTop - upArrowDrawable.getIntrinsicHeight() - arrowMargin;
                int downArrowLeft = thumbLeft + thumbWidth / 2 - downArrowDrawable.getIntrinsicWidth() / 2;
                int downArrowTop = thumbTop + thumbHeight + arrowMargin;
                // Example: thumbTop 0, arrow height 16 and margin 10 give upArrowTop -26, so both
                // arrows move below the thumb, up first and down one arrow plus margin further.
                if (upArrowTop < 0 && !isAtMax) { // reached top, swap with
                    // down arrow
                    int tmpTop = downArrowTop;
                    upArrowTop = tmpTop;
                    downArrowTop = tmpTop + arrowMargin + upArrowDrawable.getIntrinsicHeight();
                } else if (downArrowTop > getHeight() - upArrowDrawable.getIntrinsicHeight()
                        && !isAtMin) {
                    // reached bottom, swap with up arrow
                    int tmpTop = upArrowTop;
                    downArrowTop = tmpTop;
                    upArrowTop = tmpTop - (arrowMargin + downArrowDrawable.getIntrinsicHeight());
                }
                if (!isAtMax) {
                    upArrowDrawable.setBounds(upArrowLeft, upArrowTop, upArrowLeft
                            + upArrowDrawable.getIntrinsicWidth(), upArrowTop
                            + upArrowDrawable.getIntrinsicHeight());
                    upArrowDrawable.draw(canvas);
                }
                if (!isAtMin) {
                    downArrowDrawable.setBounds(downArrowLeft, downArrowTop, downArrowLeft
                            + downArrowDrawable.getIntrinsicWidth(), downArrowTop
                            + downArrowDrawable.getIntrinsicHeight());
                    downArrowDrawable.draw(canvas);
                }
            } else {
                // horizontal orientation, draw left/right arrows
                int leftArrowLeft = thumbLeft - leftArrowDrawable.getIntrinsicWidth() - arrowMargin;
                int leftArrowTop = thumbTop + thumbHeight / 2 - leftArrowDrawable.getIntrinsicHeight() / 2;
                int rightArrowLeft = thumbLeft + thumbWidth + arrowMargin;
                int rightArrowTop = thumbTop + thumbHeight / 2 - rightArrowDrawable.getIntrinsicHeight() / 2;
                // Mirrors the vertical case: when the left arrow would start left of the view,
                // both arrows are placed to the right of the thumb, left one first.
                if (leftArrowLeft < 0 && !isAtMin) { // reached left edge, swap with
                    // right arrow
                    int tmpLeft = rightArrowLeft;
                    leftArrowLeft = tmpLeft;
                    rightArrowLeft = tmpLeft + arrowMargin + leftArrowDrawable.getIntrinsicWidth();
                } else if (rightArrowLeft > getWidth() - rightArrowDrawable.getIntrinsicWidth()
                        && !isAtMax) {
                    // reached right edge, swap with left arrow
                    int tmpLeft = leftArrowLeft;
                    rightArrowLeft = tmpLeft;
                    leftArrowLeft = tmpLeft - (arrowMargin + rightArrowDrawable.getIntrinsicWidth());
                }

                // At 0 the left arrow is hidden, since the value cannot go lower.
                if (!isAtMin) {
                    leftArrowDrawable.setBounds(leftArrowLeft, leftArrowTop, leftArrowLeft
                            + leftArrowDrawable.getIntrinsicWidth(), leftArrowTop
                            + leftArrowDrawable.getIntrinsicHeight());
                    leftArrowDrawable.draw(canvas);
                }
                if (!isAtMax) {
                    rightArrowDrawable.setBounds(rightArrowLeft, rightArrowTop, rightArrowLeft
                            + rightArrowDrawable.getIntrinsicWidth(), rightArrowTop
                            + rightArrowDrawable.getIntrinsicHeight());
                    rightArrowDrawable.draw(canvas);
                }
            }
        }
    }
}
