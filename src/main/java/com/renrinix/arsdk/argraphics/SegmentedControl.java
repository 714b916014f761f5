package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Custom segmented control.
 * Allows to set a list of items in a segmented control to allow only one
 * choice among a list.<br>
 * To give the items use {@link #setSegments(List)} or
 * {@link #setSegments(String...)}.
 */
public class SegmentedControl extends View
{
    private static final String TAG = "SegmentedControl";
    /** default values **/
    private static final float DEFAULT_TEXT_SIZE = 15;
    private static final int DEFAULT_BORDER_THICKNESS = 2;

    /** Listener **/
    public interface OnSegmentItemCheckedChangeListener
    {
        /**
         * Called when a segment is checked.
         * 
         * @param segmentedControl
         *            The segment in question.
         * @param segmentIndex
         *            The index of the checked segment.
         */
        void onSegmentItemCheckedChanged(SegmentedControl segmentedControl,
                int segmentIndex);
    }

    /** Attributes to use to customize the segments background and text. **/
    private ColorStateList mSegmentColorStateList;
    private ColorStateList mBackgroundColorStateList;
    private ColorStateList mBorderColorStateList;
    private ColorStateList mTextColorStateList;

    /** Listener warned when a segment is checked. **/
    private OnSegmentItemCheckedChangeListener mListener;

    /** Current color values, computed from the color state lists **/
    private int mCurrentBackgroundColor;
    private int mCurrentBorderColor;
    private int mCurrentSegmentColor;

    /** Border thickness in pixels **/
    private int mBorderThickness;

    /** Paints to draw segments **/
    private final Paint mBorderPaint;
    private final Paint mBackgroundPaint;

    /** current values **/
    private float mTextSize;
    private final TextPaint mTextPaint;

    /** Strings of the segmented control **/
    private final List<String> mSegmentStrings;

    /**
     * Index of the selected (touched) segment (not checked), computed in touch
     * event
     **/
    private int mSelectedSegment = -1;

    /** Index of the checked segment (not touched) **/
    private int mCheckedSegment = -1;

    /** View rectangles in pixels **/
    private final RectF mViewRect;
    private final RectF mClipRect;

    /** All the disabled indexs **/
    private final Set<Integer> mDisableSegmentIndexs;

    public SegmentedControl(Context context)
    {
        this(context, null);
    }

    public SegmentedControl(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Constructor.
     * 
     * @param context
     *            The activity context.
     * @param attrs
     *            The attributes, can be null.
     * @param defStyle
     *            The current style.
     */
    public SegmentedControl(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        final float density = getResources().getDisplayMetrics().density;

        // The view takes focus for D-pad navigation, but not from touches, because focus alone
        // would highlight the selected segment.
        setFocusable(true);
        setFocusableInTouchMode(false);
        setClickable(true);
        this.mTextPaint = new TextPaint();
        this.mBorderPaint = new Paint();
        this.mBackgroundPaint = new Paint();
        this.mTextPaint.setAntiAlias(true);
        this.mBorderPaint.setAntiAlias(true);
        this.mBackgroundPaint.setAntiAlias(true);
        // Defaults are in dp. For example, at density 1.5 the text size is 22.5 px, and the border
        // is 3 px after truncation to int.
        this.mTextSize = DEFAULT_TEXT_SIZE * density;
        this.mBorderThickness = (int) (DEFAULT_BORDER_THICKNESS * density);

        this.mSegmentStrings = new ArrayList<String>();
        this.mDisableSegmentIndexs = new HashSet<>();

        // The layout preview shows sample titles and ignores XML attributes, so it always draws
        // with the default colours and sizes.
        if (isInEditMode())
        {
            this.mSegmentStrings.add("Ace");
            this.mSegmentStrings.add("Normal");
            this.mSegmentStrings.add("Joypad");
        }
        else if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.SegmentedControl);
            a.getInt(R.styleable.SegmentedControl_segmentCount, 0);
            this.mSegmentColorStateList = a
                    .getColorStateList(R.styleable.SegmentedControl_segmentColor);
            this.mBackgroundColorStateList = a
                    .getColorStateList(R.styleable.SegmentedControl_segmentBackgroundColor);
            this.mBorderColorStateList = a
                    .getColorStateList(R.styleable.SegmentedControl_borderColor);
            this.mTextColorStateList = a
                    .getColorStateList(R.styleable.SegmentedControl_segmentTextColor);
            this.mBorderThickness = a
                    .getDimensionPixelSize(
                            R.styleable.SegmentedControl_borderThickness,
                            this.mBorderThickness);
            // A size given in XML is rounded to whole pixels.
            this.mTextSize = a
                    .getDimensionPixelSize(
                            R.styleable.SegmentedControl_controlTextSize,
                            (int) this.mTextSize);
            a.recycle();
         }

        // Sizes are applied to the paints only after XML values have replaced the defaults.
        this.mTextPaint.setTextSize(this.mTextSize);
        this.mBorderPaint.setStrokeWidth(this.mBorderThickness);
        // Set default color state
        if (this.mSegmentColorStateList == null)
        {
            this.mSegmentColorStateList = ColorStateList.valueOf(Color.BLUE);
        }
        if (this.mBackgroundColorStateList == null)
        {
            // The background defaults to fully transparent.
            this.mBackgroundColorStateList = ColorStateList.valueOf(Color.argb(
                    0, 0, 0, 0));
        }
        if (this.mBorderColorStateList == null)
        {
            this.mBorderColorStateList = ColorStateList.valueOf(Color.WHITE);
        }
        if (this.mTextColorStateList == null)
        {
            this.mTextColorStateList = ColorStateList.valueOf(Color.WHITE);
        }

        this.mViewRect = new RectF();
        this.mClipRect = new RectF();
        // The current colours are computed here from the drawable state at construction.
        updateColors();
    }

    /**
     * Set the Typeface.
     * 
     * @param typeFace
     *            The new typeface.
     */
    public void setTypeface(Typeface typeFace)
    {
        this.mTextPaint.setTypeface(typeFace);
        invalidate();
    }

    /**
     * Set the text size.
     * 
     * @param textSize
     *            The new text size in pixels.
     */
    public void setTextSize(float textSize)
    {
        this.mTextSize = textSize;
        this.mTextPaint.setTextSize(this.mTextSize);
        invalidate();
    }

    /**
     * Set the border thickness.
     * 
     * @param borderThickness
     *            The new border thickness in pixels.
     */
    public void setBorderThickness(int borderThickness)
    {
        this.mBorderThickness = borderThickness;
        this.mBorderPaint.setStrokeWidth(this.mBorderThickness);
        invalidate();
    }

    /**
     * Get the number of segments.
     * 
     * @return the number of segments.
     */
    public int getSegmentCount()
    {
        return this.mSegmentStrings.size();
    }

    /**
     * Insert a new segment at the end of the list.
     * 
     * @param segmentString
     *            The new segment.
     */
    public void insertSegment(String segmentString)
    {
        this.mSegmentStrings.add(segmentString);
        invalidate();
    }

    /**
     * Insert a new segment at the given index of the list.
     * 
     * @param index
     *            index where to insert the segment.
     * @param segmentString
     *            The new segment.
     */
    public void insertSegmentAtIndex(int index, String segmentString)
    {
        this.mSegmentStrings.add(index, segmentString);
        invalidate();
    }

    /**
     * Remove all segments.
     */
    public void removeAllSegments()
    {
        this.mSegmentStrings.clear();
        keepCheckedIndexInBounds();
        invalidate();
    }

    /**
     * Remove a segment at the specified index.
     * 
     * @param index
     *            index of the segment to remove.
     */
    public void removeSegmentAtIndex(int index)
    {
        this.mSegmentStrings.remove(index);
        keepCheckedIndexInBounds();
        invalidate();
    }

    /**
     * Set the current segments title to display.
     * 
     * @param segmentStrings
     *            the list containing all segments.
     */
    public void setSegments(List<String> segmentStrings)
    {
        this.mSegmentStrings.clear();
        this.mSegmentStrings.addAll(segmentStrings);
        keepCheckedIndexInBounds();
        invalidate();
    }

    /**
     * Set the current segments title to display. Convenient method in case of
     * the number of segments is not determined dynamically.
     * 
     * @param segments
     *            the segments.
     */
    public void setSegments(String... segments)
    {
        this.mSegmentStrings.clear();
        this.mSegmentStrings.addAll(Arrays.asList(segments));
        keepCheckedIndexInBounds();
        invalidate();
    }

    /**
     * Make sure the checked segment index is valid after a change in segments.
     */
    private void keepCheckedIndexInBounds()
    {
        // The checked and focused indices are kept by number, not by title. Each is reset to -1
        // only when it now points past the end. With an empty list, maxIndex is -1, so any index
        // is cleared.
        int maxIndex = this.mSegmentStrings.size() - 1;
        if (this.mCheckedSegment > maxIndex)
        {
            this.mCheckedSegment = -1;
        }
        if (this.mSelectedSegment > maxIndex)
        {
            this.mSelectedSegment = -1;
        }
    }

    /**
     * Check a segment.
     * If the segment is disabled, this call will not check it.
     * 
     * @param segmentIndex
     *            index of the segment to check.
     */
    public void checkSegment(int segmentIndex)
    {
        int maxIndex = this.mSegmentStrings.size() - 1;
        // An index of -1 is accepted and unchecks all segments. Unlike a touch, this never calls
        // the listener.
        if (segmentIndex > maxIndex || segmentIndex < -1)
        {
            throw new IndexOutOfBoundsException("Segment index is incorrect :"
                    + segmentIndex + ", max=" + maxIndex);
        }
        // A disabled index leaves the current check unchanged, with no error. Since -1 is never
        // disabled, unchecking always works.
        if (!this.mDisableSegmentIndexs.contains(segmentIndex))
        {
            this.mCheckedSegment = segmentIndex;
            invalidate();
        }
    }

    /**
     * Get the checked segment index.
     * 
     * @return the index of the checked segment or -1 if no segment is checked.
     */
    public int getCheckedSegmentIndex()
    {
        return this.mCheckedSegment;
    }

    /**
     * Get the checked segment title.
     * 
     * @return the title of the checked segment or null if there is no checked
     *         segment.
     */
    public String getCheckedSegment()
    {
        String s = null;
        if (this.mCheckedSegment > -1)
        {
            s = this.mSegmentStrings.get(this.mCheckedSegment);
        }
        return s;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Paint styles and colours are reapplied on every draw because the segment loop overwrites
        // the paint colours.
        this.mBorderPaint.setStyle(Paint.Style.STROKE);
        this.mBackgroundPaint.setStyle(Paint.Style.FILL);
        this.mTextPaint.setTextAlign(Paint.Align.CENTER);

        this.mBackgroundPaint.setColor(this.mCurrentBackgroundColor);
        this.mBorderPaint.setColor(this.mCurrentBorderColor);

        int width = getWidth();
        int height = getHeight();

        // Half the stroke width lies outside the path, so insetting by half keeps the whole border
        // inside the view. A thickness of 4 gives an inset of 2, and the stroke spans 0 to 4.
        float inset = (float) this.mBorderThickness / 2;
        this.mViewRect.set(inset, inset, width - inset, height - inset);
        this.mClipRect.set(this.mViewRect);
        int segmentCount = this.mSegmentStrings.size();

        // The radius is half the inset rect's height, which makes fully round ends. For example,
        // height 40 with thickness 2 gives a radius of 19 on a 38 px tall rect.
        float rad = height / 2.0f - inset;
        canvas.drawRoundRect(this.mViewRect, rad, rad, this.mBackgroundPaint);
        canvas.drawRoundRect(this.mViewRect, rad, rad, this.mBorderPaint);

        if (segmentCount < 0)
        {
            return;
       }

        // get the current state
        int[] currentState = getDrawableState();

        // iterate over the segments
        for (int index = 0; index < segmentCount; index++)
        {

            int currentSegmentStart = getSegmentBoundaryX(index);
            int currentSegmentEnd = getSegmentBoundaryX(index + 1);

            // find the text length
            int availableTextWidth = (currentSegmentEnd - currentSegmentStart)
                    - getPaddingLeft() - getPaddingRight();
            String currentString = this.mSegmentStrings.get(index);
            String trimmedString = TextUtils.ellipsize(currentString,
                    this.mTextPaint, availableTextWidth, TextUtils.TruncateAt.END)
                    .toString();

            // find the center of the rect
            int boundsCenterX = (currentSegmentEnd + currentSegmentStart) >>> 1;
            // The baseline puts the text box's middle at the view's middle, because ascent is
            // negative. For example, with height 40, ascent -14 and descent 4: (4 - 14) / 2 = -5,
            // so the baseline is 25 and the glyphs span 11 to 29, centred on 20.
            int boundsY = (int) ((height >>> 1) - (this.mTextPaint.descent() + this.mTextPaint
                    .ascent()) / 2);

            // highlight the touched/focused segment and the checked one
            boolean selected = ((isPressed() || isFocused()) && isEnabled() && index == this.mSelectedSegment)
                    || (index == this.mCheckedSegment);

            float offset = 0;
            // A stroke is centred on its coordinate. A 3 px line at x = 10 covers 8.5 to 11.5 and
            // blurs across pixel edges, while at 10.5 it covers exactly 9 to 12. Even widths
            // already land on whole pixels.
            if (this.mBorderThickness % 2 == 1)
            {
                offset = 0.5f; // make the one pixel line on a pixel
            }

            // pick the current state, stays null when not highlighted
            int[] state = null;

            if (selected)
            {

                // The checked segment gets its own state set. The touched and checked segment gets
                // checked plus focused, and a touched segment gets focused only. A segment that is
                // only checked replaces pressed or focused with checked, so the press on another
                // segment does not also paint it as pressed.
                if (index == this.mSelectedSegment
                        && index == this.mCheckedSegment)
                {
                    // current selection
                    state = new int[currentState.length + 2];
                    System.arraycopy(currentState, 0, state, 0,
                            currentState.length);
                    state[currentState.length] = android.R.attr.state_checked;
                    state[currentState.length + 1] = android.R.attr.state_focused;

                }
                else if (index == this.mSelectedSegment)
                {
                    // currently being touched on finger down
                    state = new int[currentState.length + 1];
                    System.arraycopy(currentState, 0, state, 0,
                            currentState.length);
                    state[currentState.length] = android.R.attr.state_focused;

                }
                else if (index == this.mCheckedSegment)
                {
                    // previously selected
                    if (isPressed())
                    {
                        state = new int[currentState.length];
                        for (int i = 0; i < currentState.length; i++)
                        {
                            if (currentState[i] == android.R.attr.state_pressed)
                            {
                                state[i] = android.R.attr.state_checked;
                            }
                            else
                            {
                                state[i] = currentState[i];
                            }
                        }
                    }
                    else if (isFocused())
                    {
                        state = new int[currentState.length];
                        for (int i = 0; i < currentState.length; i++)
                        {
                            if (currentState[i] == android.R.attr.state_focused)
                            {
                                state[i] = android.R.attr.state_checked;
                            }
                            else
                            {
                                state[i] = currentState[i];
                            }
                        }
                    }
                    else
                    {
                        state = new int[currentState.length + 1];
                        System.arraycopy(currentState, 0, state, 0,
                                currentState.length);
                        state[currentState.length] = android.R.attr.state_checked;
                    }

                }
                // Update colors
                int segmentColor = this.mSegmentColorStateList.getColorForState(
                        state, this.mCurrentBackgroundColor);

                int borderColor = this.mBorderColorStateList.getColorForState(
                        state, this.mCurrentBorderColor);
                
                this.mBackgroundPaint.setColor(segmentColor);
                this.mBorderPaint.setColor(borderColor);

                // draw the border
                this.mClipRect.left = currentSegmentStart
                        - (this.mBorderThickness / 2f) + offset;
                this.mClipRect.right = currentSegmentEnd
                        + (this.mBorderThickness / 2f) + offset;
                this.mClipRect.top = 0;
                this.mClipRect.bottom = getHeight();
                
                // clip the canvas
                canvas.save();
                canvas.clipRect(this.mClipRect);
                canvas.drawRoundRect(this.mViewRect, rad, rad, this.mBackgroundPaint);
                canvas.drawRoundRect(this.mViewRect, rad, rad, this.mBorderPaint);
                canvas.restore();
                
            }

            // draw a single line divider if not selected and
            // neither the current nor previous cells are selected
            boolean shouldPaintCurrentSide = (index != 0)
                    && !selected
                    && ((index - 1 != this.mSelectedSegment) || (!isEnabled()))
                    && (index - 1 != this.mCheckedSegment);

            if (shouldPaintCurrentSide)
            {
                // The highlight branch may have changed the border colour, so it is reset before
                // each divider.
                this.mBorderPaint.setColor(this.mCurrentBorderColor);
                // The line stops one border thickness short of top and bottom so it does not
                // overlap the outer border.
                canvas.drawLine(currentSegmentStart + offset,
                        this.mBorderThickness, currentSegmentStart + offset,
                        height - this.mBorderThickness, this.mBorderPaint);
            }

            // draw the text
            int textColor = this.mTextColorStateList.getColorForState(
                    state, Color.WHITE);
            this.mTextPaint.setColor(textColor);
            
            canvas.drawText(trimmedString, boundsCenterX, boundsY,
                    this.mTextPaint);
        }

    }

    /**
     * Get the text color for the given segment index.
     * 
     * @param index
     *            index of the current segment.
     * @param color
     *            the base color.
     * @return the base color.
     */
    private int getTextColorForSegment(int index, int color)
    {
        return color;
    }

    /**
     * @param index
     *            index of the boundary.
     * @return Returns the segment boundary x coordinate
     */
    private int getSegmentBoundaryX(int index)
    {
        int left = 0;
        int right = getWidth();

        // Float division keeps the fraction before the cast truncates. Width 100 with 3 segments
        // gives boundaries 0, 33, 66 and 100, and the last boundary always equals the width.
        return (int) (left + ((right - left) * ((float) index / this.mSegmentStrings
                .size())));
    }

    /**
     * Get the touched segment from the given x.
     * 
     * @param x
     *            the x location of the touch in this segmented control.
     * @return the index of the touched segment.
     */
    private int getTouchedSegment(float x)
    {
        int left = 0;
        int right = getWidth();
        int segmentCount = this.mSegmentStrings.size();

        // For example, x = 250 with width 300 and 3 segments gives 2.5, which truncates to 2. With
        // no segments the result is 0, which the range check turns into -1.
        int touchedIndex = (int) ((x - left) * segmentCount / (right - left));
        if (touchedIndex < 0 || touchedIndex >= segmentCount)
            return -1;
        else
            return touchedIndex;
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // The colour lists are not set yet while the constructors are still running.
        if (this.mBorderColorStateList != null)
        {
            updateColors();
        }
        // This redraws so pressed and focused changes update the highlight.
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                int touched = getTouchedSegment(event.getX());
                Log.v(TAG, "Touched segment " + touched);
                // A touch outside every segment yields -1, which is never in the disabled set, so
                // the view is still pressed with no segment selected. A disabled segment leaves
                // the selection as it was.
                if (!this.mDisableSegmentIndexs.contains(touched))
                {
                    this.mSelectedSegment = touched;
                    setPressed(true);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int currentIndex = getTouchedSegment(event.getX());

                // Once the finger leaves the pressed segment, sideways or outside the height, the
                // press is dropped for the rest of the gesture. Coming back does not restore it,
                // because only ACTION_DOWN sets the selection.
                boolean moved = currentIndex != this.mSelectedSegment
                        || event.getY() < 0 || event.getY() >= getHeight();

                if (moved)
                {
                    this.mSelectedSegment = -1;
                    setPressed(false);
                    invalidate();
                }

                break;
            case MotionEvent.ACTION_UP:
                // The listener fires on every release over a segment, even when that segment was
                // already checked.
                if (isEnabled() && this.mSelectedSegment != -1)
                {
                    checkSegmentInternal(this.mSelectedSegment, true);
                }
                this.mSelectedSegment = -1;
                setPressed(false);
                invalidate();

                break;
            case MotionEvent.ACTION_CANCEL:
                this.mSelectedSegment = -1;
                setPressed(false);
                invalidate();

                break;
            default:
                break;
        }

        // Always consuming the event keeps MOVE and UP events coming for this gesture, even while
        // the view is disabled.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean success = true;
        int segmentCount = this.mSegmentStrings.size();
        int maxIndex = segmentCount - 1;

        if (isEnabled())
        {
            switch (keyCode)
            {
                // At the first segment, or with none selected, the key goes to super, so focus can
                // move out of the control. The keys also step onto disabled segments, and
                // DPAD_CENTER then does nothing on them.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (this.mSelectedSegment > 0)
                    {
                        this.mSelectedSegment -= 1;
                        invalidate();
                    }
                    else
                    {
                        success = super.onKeyDown(keyCode, event);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (this.mSelectedSegment < maxIndex)
                    {
                        this.mSelectedSegment += 1;
                        invalidate();
                    }
                    else
                    {
                        success = super.onKeyDown(keyCode, event);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (this.mSelectedSegment != -1)
                    {
                        checkSegmentInternal(this.mSelectedSegment, true);
                    }
                    break;
                default:
                    success = super.onKeyDown(keyCode, event);
                    break;
            }
        }
        else
        {
            success = super.onKeyDown(keyCode, event);
        }

        return success;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
            Rect previouslyFocusedRect)
    {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus)
        {
            // Focus arriving while moving left starts on the last segment, and any other direction
            // starts on the first. With no segments this gives -1.
            if (direction == FOCUS_LEFT)
            {
                this.mSelectedSegment = this.mSegmentStrings.size() - 1;
            }
            else
            {
                this.mSelectedSegment = 0;
            }
        }
        else
        {
            // Losing focus clears the touched/focused highlight.
            this.mSelectedSegment = -1;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width, height;

        // Measure Height
        int desiredHeight = this.mTextPaint.getFontMetricsInt(null)
                + getPaddingTop() + getPaddingBottom();
        if (heightMode == MeasureSpec.EXACTLY)
        {
            // Must be this size
            height = heightSize;
        }
        else // MeasureSpec#UNSPECIFIED or MeasureSpec#AT_MOST
        {
            height = desiredHeight;
            if (heightMode == MeasureSpec.AT_MOST)
            {
                height = Math.min(height, heightSize);
            }
            height = Math.max(height, getSuggestedMinimumHeight());

        }

        // Measure Width
        if (widthMode == MeasureSpec.EXACTLY)
        {
            // Must be this size
            width = widthSize;
        }
        else // MeasureSpec#UNSPECIFIED or MeasureSpec#AT_MOST
        {
            // actual width to fit all strings.
            int minimumWidthPerString = Math.max(height / 2,
                    getLongestTextWidth() + (2 * this.mBorderThickness));
            int desiredWidth = (minimumWidthPerString + getPaddingLeft() + getPaddingRight())
                    * this.mSegmentStrings.size()
                    + this.mBorderThickness * (this.mSegmentStrings.size() - 1);
            width = desiredWidth;
            if (widthMode == MeasureSpec.AT_MOST)
            {
                width = Math.min(width, widthSize);
            }
            width = Math.max(width, getSuggestedMinimumWidth());
        }

        setMeasuredDimension(width, height);
    }

    private int getLongestTextWidth()
    {
        int rslt = 0;
        Rect r = new Rect();

        for (int i = 0; i < this.mSegmentStrings.size(); i++)
        {
            String text = this.mSegmentStrings.get(i);
            if (text != null)
            {
                // This measures the drawn glyph bounds. Null titles are skipped.
                this.mTextPaint.getTextBounds(text, 0, text.length(), r);
                rslt = Math.max(rslt, r.width());
            }
        }

        return rslt;
    }

    private void checkSegmentInternal(int index, boolean triggerListener)
    {
        // Unlike checkSegment, this does not check the index range, but disabled indices are still
        // skipped.
        if (!this.mDisableSegmentIndexs.contains(index))
        {
            this.mCheckedSegment = index;
            invalidate();

            if (triggerListener)
            {
                triggerListener();
            }
        }
    }

    private void triggerListener()
    {
        if (this.mListener != null)
        {
            this.mListener.onSegmentItemCheckedChanged(this,
                    this.mCheckedSegment);
        }
    }

    /**
     * Get the OnSegmentItemCheckedChangeListener.
     * 
     * @return the checked listener.
     */
    public OnSegmentItemCheckedChangeListener getSegmentCheckedChangeListener()
    {
        return this.mListener;
    }

    /**
     * Set the OnSegmentItemCheckedChangeListener.
     * 
     * @param listener
     *            the new listener.
     */
    public void setSegmentItemCheckedChangeListener(
            OnSegmentItemCheckedChangeListener listener)
    {
        this.mListener = listener;
    }

    /**
     * Enable or disable the given segment.
     * 
     * @param enabled
     *            true to enable, false otherwise.
     * @param segmentIndex
     *            the index of the segment to enable or disable.
     */
    public void enableSegment(boolean enabled, int segmentIndex)
    {
        if ((segmentIndex >= 0) && (segmentIndex < this.mSegmentStrings.size()))
        {
            boolean hasChanged;
            if (enabled)
            {
                // The set's add and remove report whether anything changed, so redraws happen only
                // on a real change. Out-of-range indices are ignored.
                hasChanged = this.mDisableSegmentIndexs.remove(segmentIndex);

            }
            else
            {
                hasChanged = this.mDisableSegmentIndexs.add(segmentIndex);
            }

            if (hasChanged)
            {
                invalidate();
            }
        }
    }

    /**
     * Tell whether the given segment is enabled.
     * 
     * @param segmentIndex
     *            the index of the segment to check.
     */
    public boolean isSegmentEnableAtIndex(int segmentIndex)
    {
        // Any index that is not disabled reports enabled, including indices out of range.
        return !this.mDisableSegmentIndexs.contains(segmentIndex);
    }

    /**
     * Update the colors
     */
    private void updateColors()
    {

        boolean changed = false;

        // Get current color
        int currentColor = this.mBackgroundColorStateList.getColorForState(
                getDrawableState(), 0);

        // Apply color to background
        if (currentColor != this.mCurrentBackgroundColor)
        {
            this.mCurrentBackgroundColor = currentColor;
            changed = true;
        }

        // Get current border color
        currentColor = this.mBorderColorStateList.getColorForState(
                getDrawableState(), 0);

        // Apply color to border
        if (currentColor != this.mCurrentBorderColor)
        {
            this.mCurrentBorderColor = currentColor;
            changed = true;
        }

        // Get current segment color
        currentColor = this.mSegmentColorStateList.getColorForState(
                getDrawableState(), 0);

        // Apply color to segment
        if (currentColor != this.mCurrentSegmentColor)
        {
            this.mCurrentSegmentColor = currentColor;
            changed = true;
        }

        // The view is invalidated only if at least one colour actually changed.
        if (changed)
        {
            invalidate();
        }

    }
}
