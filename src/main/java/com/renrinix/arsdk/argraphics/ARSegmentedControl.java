/*
 * Draws a row of equal-width text segments in a single custom view and handles touch and D-pad
 * input itself. Two indices drive everything. checkedSegment is the chosen segment, and
 * selectedSegment is the one pressed or focused; both are -1 when unset and are reset when the
 * list shrinks. onDraw picks a theme color set for each segment from those indices plus the
 * disabled set. The input handlers move selectedSegment and commit it through checkByUser, the
 * only place the listener is called. Text size and typeface changes request a new layout because
 * onMeasure derives the size from the text.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Row of segments of which one at most is checked, themed by an {@link ARTheme}. Each segment is
 * filled with the background color and titled with the text color of the color set matching its
 * state (checked, pressed, focused, enabled); the outline and separators take the normal
 * foreground color.
 * <p>Releasing a touch on an enabled segment, or D-pad center on the focused one, checks it and
 * tells the listener (even if it was already checked); {@link #checkSegment(int)} does not.</p>
 */
public class ARSegmentedControl extends View implements ARThemeProtocol {

    /**
     * Defaults in dp, turned into pixels with the display density in the constructor; text size
     * and border thickness can be overridden from XML.
     */
    private static final float DEFAULT_TEXT_SIZE_DP = 15;
    private static final float DEFAULT_BORDER_THICKNESS_DP = 2;
    private static final float CORNER_RADIUS_DP = 4;

    /**
     * Told when a segment is checked by the user.
     */
    public interface OnSegmentItemCheckedChangeListener {
        void onSegmentItemCheckedChanged(ARSegmentedControl segmentedControl, int segmentIndex);
    }

    private final List<String> segments = new ArrayList<>();
    /**
     * Disabled indices are kept by position, so after setSegments they apply to whatever segment
     * now sits at that index.
     */
    private final Set<Integer> disabledSegments = new HashSet<>();
    /**
     * Text color overrides for each index, also kept by position across setSegments.
     */
    private final SparseIntArray segmentTextColors = new SparseIntArray();
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Corner radius in pixels, fixed at construction.
     */
    private final float cornerRadius;

    private ARTheme theme = new ARTheme();
    private boolean inverted = false;
    private OnSegmentItemCheckedChangeListener listener;
    /**
     * Index of the checked segment, or -1 when none is checked.
     */
    private int checkedSegment = -1;
    /** Segment under the finger, or under the D-pad focus; -1 for none. */
    private int selectedSegment = -1;
    private float borderThickness;

    public ARSegmentedControl(Context context) {
        this(context, null);
    }

    public ARSegmentedControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ARSegmentedControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        float textSize = DEFAULT_TEXT_SIZE_DP * density;
        borderThickness = DEFAULT_BORDER_THICKNESS_DP * density;
        cornerRadius = CORNER_RADIUS_DP * density;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ARSegmentedControl);
            textSize = a.getDimension(R.styleable.ARSegmentedControl_segmentTextSize, textSize);
            borderThickness = a.getDimension(R.styleable.ARSegmentedControl_segmentBorderThickness, borderThickness);
            a.recycle();
        }
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderThickness);
        // Focusable for keys but not in touch mode, so tapping does not take focus and the D-pad
        // highlight appears only in key navigation.
        setFocusable(true);
        setFocusableInTouchMode(false);
        setClickable(true);
    }

    public void setSegmentItemCheckedChangeListener(OnSegmentItemCheckedChangeListener listener) {
        this.listener = listener;
    }

    public void setSegments(List<String> segmentStrings) {
        segments.clear();
        segments.addAll(segmentStrings);
        segmentsChanged();
    }

    public void setSegments(String... segmentStrings) {
        setSegments(Arrays.asList(segmentStrings));
    }

    private void segmentsChanged() {
        // Indices past the new end are dropped; indices still in range keep pointing at whatever
        // segment now sits there.
        if (checkedSegment >= segments.size()) {
            checkedSegment = -1;
        }
        if (selectedSegment >= segments.size()) {
            selectedSegment = -1;
        }
        // Layout is requested because the measured width depends on the titles and on their count.
        requestLayout();
        invalidate();
    }

    public int getSegmentCount() {
        return segments.size();
    }

    /**
     * Checks the segment without telling the listener; -1 unchecks all. A disabled segment is not
     * checked.
     *
     * @throws IndexOutOfBoundsException for an index out of -1..count-1
     */
    public void checkSegment(int segmentIndex) {
        if (segmentIndex < -1 || segmentIndex >= segments.size()) {
            throw new IndexOutOfBoundsException("Segment index is incorrect: " + segmentIndex
                    + ", count=" + segments.size());
        }
        // -1 is never in the disabled set, so unchecking always works; a disabled index leaves the
        // current check unchanged.
        if (!disabledSegments.contains(segmentIndex)) {
            checkedSegment = segmentIndex;
            invalidate();
        }
    }

    /**
     * @return the checked segment index, or -1
     */
    public int getCheckedSegmentIndex() {
        return checkedSegment;
    }

    /**
     * @return the checked segment title, or null
     */
    public String getCheckedSegment() {
        return (checkedSegment >= 0) ? segments.get(checkedSegment) : null;
    }

    public void enableSegment(boolean enabled, int segmentIndex) {
        if (segmentIndex >= 0 && segmentIndex < segments.size()) {
            // Set add and remove report whether the set changed, so repeating the same call does
            // not redraw.
            boolean changed = enabled ? disabledSegments.remove(segmentIndex) : disabledSegments.add(segmentIndex);
            if (changed) {
                invalidate();
            }
        }
    }

    public boolean isSegmentEnableAtIndex(int segmentIndex) {
        // Any index not in the disabled set reports as enabled, including one out of range.
        return !disabledSegments.contains(segmentIndex);
    }

    /**
     * Gives the segment a text color of its own, used in every state instead of the theme text
     * color.
     */
    public void setSegmentTextColor(int segmentIndex, int color) {
        // There is no range check, so a color can be stored for an index that has no segment yet.
        segmentTextColors.put(segmentIndex, color);
        invalidate();
    }

    /**
     * @param textSize the text size in pixels
     */
    public void setTextSize(float textSize) {
        textPaint.setTextSize(textSize);
        requestLayout();
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        requestLayout();
        invalidate();
    }

    @Override
    public void setARTheme(ARTheme theme) {
        this.theme = theme;
        invalidate();
    }

    public ARTheme getARTheme() {
        return theme;
    }

    @Override
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        invalidate();
    }

    @Override
    public boolean isInverted() {
        return inverted;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = segments.size();
        if (count == 0) {
            return;
        }
        // Insets by half the border because the stroke is centred on the path; this keeps the
        // outline inside the padding.
        float half = borderThickness / 2;
        float left = getPaddingLeft() + half;
        float top = getPaddingTop() + half;
        float right = getWidth() - getPaddingRight() - half;
        float bottom = getHeight() - getPaddingBottom() - half;
        // The inner width is shared equally: 300 px with 3 segments gives 100 px each.
        float segmentWidth = (right - left) / count;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Baseline that centres the glyph box vertically. Ascent is negative, so with ascent -14
        // and descent 4 the baseline sits 5 px below the middle.
        float textY = (top + bottom) / 2 - (metrics.ascent + metrics.descent) / 2;

        for (int i = 0; i < count; i++) {
            boolean enabled = isEnabled() && !disabledSegments.contains(i);
            boolean pressed = isPressed() && i == selectedSegment;
            boolean focused = isFocused() && i == selectedSegment;
            // Pressed and focused apply only to the segment under the finger or the D-pad, while
            // checked is decided for each segment.
            ARColorSet set = theme.getColorSet(enabled, pressed, focused, i == checkedSegment);
            float segmentLeft = left + i * segmentWidth;
            rect.set(segmentLeft, top, segmentLeft + segmentWidth, bottom);

            canvas.save();
            // The whole rounded rectangle is drawn but clipped to this segment, so only the outer
            // corners of the first and last segments are rounded.
            canvas.clipRect(rect);
            rect.set(left, top, right, bottom);
            fillPaint.setColor(inverted ? set.getForegroundColor() : set.getBackgroundColor());
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);
            canvas.restore();

            // An override for this index wins over the theme text color in every state.
            textPaint.setColor(segmentTextColors.get(i, set.getTextColor()));
            String title = (segments.get(i) != null) ? segments.get(i) : "";
            // Long titles are cut with an ellipsis to fit the segment width less two border
            // widths, and a null title draws as empty.
            CharSequence shown = TextUtils.ellipsize(title, textPaint,
                    Math.max(0, segmentWidth - 2 * borderThickness), TextUtils.TruncateAt.END);
            canvas.drawText(shown, 0, shown.length(), segmentLeft + segmentWidth / 2, textY, textPaint);
        }

        // The outline uses the plain color set for the whole view, whatever state each segment is
        // in.
        ARColorSet normal = theme.getColorSet(isEnabled(), false, false, false);
        borderPaint.setColor(inverted ? normal.getBackgroundColor() : normal.getForegroundColor());
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);
        for (int i = 1; i < count; i++) {
            float x = left + i * segmentWidth;
            canvas.drawLine(x, top, x, bottom, borderPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect bounds = new Rect();
        int longest = 0;
        for (String text : segments) {
            if (text != null) {
                textPaint.getTextBounds(text, 0, text.length(), bounds);
                longest = Math.max(longest, bounds.width());
            }
        }
        // Twice the font's line spacing plus padding, which leaves room above and below the text.
        int height = textPaint.getFontMetricsInt(null) * 2 + getPaddingTop() + getPaddingBottom();
        // Each segment fits the widest title plus four border widths and half the height. For
        // example, a 60 px title, a 4 px border and a 40 px height give 60 + 16 + 20 = 96 px, or
        // 288 px for 3 segments before padding.
        int width = (longest + (int) (4 * borderThickness) + height / 2) * segments.size()
                + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    private int segmentAt(float x) {
        int count = segments.size();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int index = -1;
        if (count > 0 && width > 0) {
            // Maps x within the padded width to a segment: width 300, 3 segments and x 150 past
            // the left padding give index 1. Positions past the right edge give -1.
            index = (int) ((x - getPaddingLeft()) * count / width);
            if (index < 0 || index >= count) {
                index = -1;
            }
        }
        return index;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int touched = segmentAt(event.getX());
                // A press starts only on an enabled segment; elsewhere the gesture is still
                // consumed but marks nothing.
                if (touched != -1 && !disabledSegments.contains(touched)) {
                    selectedSegment = touched;
                    setPressed(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Also drops the press when the finger goes above or below the view.
                if (selectedSegment != -1 && (segmentAt(event.getX()) != selectedSegment
                        || event.getY() < 0 || event.getY() >= getHeight())) {
                    // Leaving the pressed segment drops the press for the rest of the gesture.
                    selectedSegment = -1;
                    setPressed(false);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The view-wide enabled flag is checked here, and the flag for each segment is
                // checked again in checkByUser.
                if (isEnabled() && selectedSegment != -1) {
                    checkByUser(selectedSegment);
                }
                selectedSegment = -1;
                setPressed(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                selectedSegment = -1;
                setPressed(false);
                break;
            default:
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view after
        // ACTION_DOWN.
        invalidate();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (isEnabled()) {
            // Left and right move the highlight within 0..count-1, and from -1 right goes to 0.
            // Disabled segments can be highlighted but not checked.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && selectedSegment > 0) {
                selectedSegment--;
                handled = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && selectedSegment < segments.size() - 1) {
                selectedSegment++;
                handled = true;
            } else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                    && selectedSegment != -1) {
                checkByUser(selectedSegment);
                handled = true;
            }
        }
        invalidate();
        // Keys not used here, or pressed while the view is disabled, fall through to the default
        // handling.
        return handled || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus && !segments.isEmpty()) {
            // Focus arriving while moving left starts on the last segment; otherwise it starts on
            // the checked segment, or on the first if none is checked.
            selectedSegment = (direction == FOCUS_LEFT) ? segments.size() - 1 : Math.max(checkedSegment, 0);
        } else {
            selectedSegment = -1;
        }
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        // onDraw reads the pressed and focused state, so any drawable state change, such as one
        // from setPressed, needs a redraw.
        super.drawableStateChanged();
        invalidate();
    }

    private void checkByUser(int index) {
        // Calls the listener even when the index was already checked; disabled indices are ignored
        // without notice.
        if (!disabledSegments.contains(index)) {
            checkedSegment = index;
            invalidate();
            if (listener != null) {
                listener.onSegmentItemCheckedChanged(this, index);
            }
        }
    }
}
