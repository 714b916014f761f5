package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class CircularSlider extends View {
    private static final String TAG = CircularSlider.class.getSimpleName();

    /*****
     * Constructor
     ****/

    public CircularSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Render in software on older platforms
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        upArrowSrcDrawable = getResources().getDrawable(R.drawable.key_edit_arrow_up);
        downArrowSrcDrawable = getResources().getDrawable(R.drawable.key_edit_arrow_down);

        inverted = false;
        upArrowDirty = true;
        downArrowDirty = true;

        minimumValue = ARCIRCULAR_MINIMUM_DEFAULT_VALUE;
        maximumValue = ARCIRCULAR_MAXIMUM_DEFAULT_VALUE;
        currentValue = minimumValue;
        angle = 0.;


        setClickable(true);

        setFocusable(true);
        setFocusableInTouchMode(false);

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        // The separator is forced to '.', so the formatted value reads the same under every
        // locale.
        otherSymbols.setDecimalSeparator('.');
        valueDecimalFormat = new DecimalFormat(ARCIRCULARSLIDER_DEFAULT_FORMAT_STRING, otherSymbols);

        float density = getResources().getDisplayMetrics().density;

        keyIncrement = ARCIRCULAR_KEY_INCREMENT_DEFAULT_VALUE;
        arrowMargin = (int)(ARCIRCULAR_KEY_ARROW_MARGIN * density);

        displayValue = null;

        rect = new RectF();


        mFilledCirclePaint = new Paint();
        innerColor = new Paint();
        mEmptyCirclePaint = new Paint();
        mTextPaint = new TextPaint();
        mValueTextPaint = new TextPaint();
        copyPaint = new Paint();

        mTextPaint.setTextSize(ARCIRCULAR_SLIDER_TEXT_FONTSIZE_MAX * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mValueTextPaint.setTextSize(ARCIRCULAR_SLIDER_VALUE_FONTSIZE_MAX * density);
        mValueTextPaint.setTextAlign(Paint.Align.CENTER);

        mFilledCirclePaint.setAntiAlias(true);
        innerColor.setAntiAlias(true);
        mEmptyCirclePaint.setAntiAlias(true);
        mTextPaint.setAntiAlias(true);
        mValueTextPaint.setAntiAlias(true);

        mFilledCirclePaint.setStrokeWidth(ARCIRCULAR_STROCK_VALUE * density);
        innerColor.setStrokeWidth(ARCIRCULAR_STROCK_VALUE * density);
        mEmptyCirclePaint.setStrokeWidth(ARCIRCULAR_STROCK_VALUE * density);
        mTextPaint.setStrokeWidth(ARCIRCULAR_STROCK_VALUE * density);
        mValueTextPaint.setStrokeWidth(ARCIRCULAR_STROCK_VALUE * density);

        mFilledCirclePaint.setStyle(Paint.Style.FILL);


        if (attrs != null) {
            TypedArray customAttributes = context.obtainStyledAttributes(attrs, R.styleable.CircularSlider);

            mTextColorStateList = customAttributes.getColorStateList(R.styleable.CircularSlider_innerTextColor);
            mValueTextColorStateList = customAttributes.getColorStateList(R.styleable.CircularSlider_innerValueTextColor);
            mFilledColorStateList = customAttributes.getColorStateList(R.styleable.CircularSlider_filledColor);
            mEmptyColorStateList = customAttributes.getColorStateList(R.styleable.CircularSlider_emptyColor);
            title = customAttributes.getString(R.styleable.CircularSlider_innerText);
            mTextCaps = customAttributes.getBoolean(R.styleable.CircularSlider_innerTextCaps, false);

            customAttributes.recycle();
        }

        if (mTextColorStateList == null) {
            mTextColorStateList = ColorStateList.valueOf(Color.WHITE);
        }

        if (mValueTextColorStateList == null) {
            mValueTextColorStateList = ColorStateList.valueOf(Color.BLUE);
        }

        if (mFilledColorStateList == null) {
            mFilledColorStateList = ColorStateList.valueOf(Color.BLUE);
        }

        if (mEmptyColorStateList == null) {
            mEmptyColorStateList = ColorStateList.valueOf(Color.argb(119, 0, 0, 0));
        }

        if (isInEditMode()) {
            title = "Title";
            displayValue = "20";
            unit = "\u00b0";
        }

        // The arrows are tinted with the filled colour list, so they follow the same enabled,
        // focused and pressed states as the ring.
        upArrowDrawable = DrawableCompat.wrap(upArrowSrcDrawable);
        DrawableCompat.setTintList(upArrowDrawable, mFilledColorStateList);
        downArrowDrawable = DrawableCompat.wrap(downArrowSrcDrawable);
        DrawableCompat.setTintList(downArrowDrawable, mFilledColorStateList);

        updateColors();
    }

    public CircularSlider(Context context) {
        this(context, null);
    }

    public CircularSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /*
     **** Parameters
     */
    /**
     * Minimum value of the slider
     */
    private double minimumValue;

    /**
     * Maximum value of the slider
     */
    private double maximumValue;

    /**
     * Key increment value
     */
    private float keyIncrement;

    private double currentValue;

    private DecimalFormat valueDecimalFormat;

    private String unit;

    private String title;

    /**
     * Margin around the key edit arrows, in pixels
     */
    private int arrowMargin;

    private boolean mTextCaps;

    private ColorStateList mTextColorStateList;

    private ColorStateList mValueTextColorStateList;

    private ColorStateList mFilledColorStateList;

    private ColorStateList mEmptyColorStateList;

    private int mCurrentTextColor;

    private int mCurrentValueTextColor;

    private int mCurrentFilledColor;

    private int mCurrentEmptyColor;


    /*
     **** State
     */
    /**
     * The angle of the slider
     */
    private double angle;

    /**
     * The current display value (or null)
     */
    private String displayValue;

    /**
     * Boolean indicating if the key edit mode of the slider is enabled
     */
    private boolean keyEditMode = false;

    /**
     * Used to display the key edit mode blinking animation
     */
    private boolean blinkOn = true;

    private float cx, cy;
    private float innerRadius, outerRadius;
    private float left, right, bottom, top;

    /**
     * Whether the touch started on the circle or not
     */
    private boolean allowMove;

    private boolean inverted;

    /**
     * The rectangle that represents the circle
     */
    private RectF rect;

    /**
     * The filled circle's paint
     */
    private Paint mFilledCirclePaint;

    /**
     * The inner circle's paint
     */
    private Paint innerColor;

    /**
     * The circle empty's paint
     */
    private Paint mEmptyCirclePaint;

    /**
     * The text paint title
     */
    private TextPaint mTextPaint;

    /**
     * The text paint value
     */
    private TextPaint mValueTextPaint;

    private Paint copyPaint;

    /**
     * Offscreen buffer used to draw the ring
     */
    private Bitmap offBitmap;
    private Canvas offCanvas;

    private Drawable upArrowSrcDrawable;
    private Drawable downArrowSrcDrawable;
    private Drawable upArrowDrawable;
    private Drawable downArrowDrawable;
    private boolean upArrowDirty;
    private boolean downArrowDirty;

    //Constants
    private static final float ARCIRCULAR_KEY_INCREMENT_DEFAULT_VALUE = 0.01f;
    private static final int ARCIRCULAR_KEY_ARROW_MARGIN = 5; // in dp to convert
    private static final double ARCIRCULAR_MINIMUM_DEFAULT_VALUE = 0.;
    private static final double ARCIRCULAR_MAXIMUM_DEFAULT_VALUE = 1.;
    private static final int ARCIRCULAR_START_ANGLE = 270;
    private static final float TEXT_WIDTH_RATIO = 0.65f;
    private static final int ARCIRCULAR_SLIDER_VALUE_FONTSIZE_MAX = 30;
    private static final int ARCIRCULAR_SLIDER_TEXT_FONTSIZE_MAX = 10;
    private static final float ARCIRCULAR_RING_THICK_RATIO = 0.23f;
    private static final int ARCIRCULAR_STROCK_VALUE = 5;
    private static final String ARCIRCULARSLIDER_DEFAULT_FORMAT_STRING = "#0.0";
    private static final int BLINK_DELAY = 500;

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is forced square, using the smaller side. A 300x200 spec becomes 200x200, with
        // the centre at (100, 100), outerRadius 100 and innerRadius 77.
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        int d = 0;
        if (viewWidth > viewHeight) {

            d = viewHeight;
        } else {

            d = viewWidth;
        }

        if (viewWidth > viewHeight) {
            viewWidth = viewHeight;
        } else {
            viewHeight = viewWidth;
        }

        cx = viewWidth / 2;
        cy = viewHeight / 2;


        outerRadius = d / 2;
        innerRadius = outerRadius * (1f - ARCIRCULAR_RING_THICK_RATIO);

        left = cx - outerRadius;
        right = cx + outerRadius;
        top = cy - outerRadius;
        bottom = cy + outerRadius;
        rect.set(left, top, right, bottom);


        // Both measured sizes are passed as EXACTLY, so the parent sees the square computed here
        // and not its own spec.
        super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring goes into an offscreen bitmap because the hole in its middle is punched with
        // DST_OUT. Drawn on the view canvas, that would also erase whatever lies behind the view.
        // The bitmap is recreated only when the view size no longer matches.
        if (offBitmap == null || offBitmap.getWidth() != getWidth() ||
                offBitmap.getHeight() != getHeight()) {
            offBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            offCanvas = new Canvas(offBitmap);
        }


        mFilledCirclePaint.setColor(mCurrentFilledColor);
        mEmptyCirclePaint.setColor(mCurrentEmptyColor);
        mValueTextPaint.setColor(mCurrentValueTextColor);
        mTextPaint.setColor(mCurrentTextColor);

        Canvas offCanvas = new Canvas(offBitmap);
        // A transparent source under MULTIPLY yields zero alpha, so this clears the whole bitmap
        // left over from the last frame before the arcs are redrawn.
        offCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);

        // Draw the empty circle
        offCanvas.drawArc(rect, (float) (ARCIRCULAR_START_ANGLE + angle), 360.0f - (float) angle, true,
                mEmptyCirclePaint);

        // Draw the filled circle
        offCanvas.drawArc(rect, ARCIRCULAR_START_ANGLE, (float) angle, true, mFilledCirclePaint);

        innerColor.setColor(Color.WHITE);
        innerColor.setStyle(Paint.Style.FILL);
        // DST_OUT removes the destination wherever this circle is drawn. Both wedges become a ring
        // of thickness outerRadius * 0.23, and the middle stays transparent for the text.
        innerColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        offCanvas.drawCircle(cx, cy, innerRadius, innerColor);

        //Draw the the text and value inside the circle.
        canvas.drawBitmap(offBitmap, 0, 0, copyPaint);

        int xPos = canvas.getWidth() / 2;
        // A non-null displayValue replaces the formatted number and the unit entirely. Otherwise
        // "#0.0" with a unit of "°" shows 3.14 as "3.1 °".
        String valueString = (displayValue == null ? (valueDecimalFormat.format(currentValue)) +
                (unit != null ? " " + unit : "") : displayValue);
        //Only the current value
        int yPos = canvas.getHeight() / 2;
        // ascent is negative and descent positive, so their sum is negative and subtracting it
        // moves the baseline down. With a title the value is shifted by only a quarter of that
        // sum, leaving room for the title below it.
        if (title != null) {
            yPos = (int)(yPos - ((mValueTextPaint.descent() + mValueTextPaint.ascent()) / 4.0f));
        } else {
            yPos = (int)(yPos - ((mValueTextPaint.descent() + mValueTextPaint.ascent()) / 2.0f));
        }
        if (keyEditMode && blinkOn) {
            int upArrowLeft = getWidth() / 2 - upArrowDrawable.getIntrinsicWidth() / 2;
            int upArrowTopAboveText = (int)(yPos + mValueTextPaint.ascent() - arrowMargin - upArrowDrawable
                    .getIntrinsicHeight());
            int upArrowTopBelowCircle = (int)((getHeight() / 2 - innerRadius) + arrowMargin);
            // The up arrow sits just above the value text but never higher than arrowMargin inside
            // the ring's inner edge. The later of the two tops wins.
            int upArrowTop = Math.max(upArrowTopAboveText, upArrowTopBelowCircle);
            int downArrowLeft = getWidth() / 2 - downArrowDrawable.getIntrinsicWidth() / 2;
            // The down arrow mirrors the up arrow about the vertical centre. It uses the up
            // arrow's height, so the two mirror exactly only when both drawables share that
            // height.
            int downArrowTop = getHeight() - upArrowTop - upArrowDrawable.getIntrinsicHeight();

            // Each arrow shows only while the value can still move that way, so at the maximum
            // only the down arrow is drawn.
            if (currentValue < maximumValue) {
                upArrowDrawable.setBounds(upArrowLeft,
                        upArrowTop,
                        upArrowLeft + upArrowDrawable.getIntrinsicWidth(),
                        upArrowTop + upArrowDrawable.getIntrinsicHeight());
                upArrowDrawable.draw(canvas);
            }

            if (currentValue > minimumValue) {
                downArrowDrawable.setBounds(downArrowLeft,
                        downArrowTop,
                        downArrowLeft + downArrowDrawable.getIntrinsicWidth(),
                        downArrowTop + downArrowDrawable.getIntrinsicHeight());
                downArrowDrawable.draw(canvas);
            }
        }
        canvas.drawText(valueString, xPos, yPos, mValueTextPaint);
        if (title != null) {
            String ellipsizedTitle = TextUtils.ellipsize(mTextCaps ? title.toUpperCase() : title,
                    mTextPaint, (canvas.getWidth() * TEXT_WIDTH_RATIO), TextUtils.TruncateAt.END).toString();

            // This steps from the value's baseline down by one title line height, measured by
            // ascent plus descent, so the title is drawn beneath the value.
            yPos = (int)(yPos - ((mValueTextPaint.descent() + mValueTextPaint.ascent()) / 4.0f) -
                    (mTextPaint.descent() + mTextPaint.ascent()));

            canvas.drawText(ellipsizedTitle, xPos, yPos, mTextPaint);
        }
        super.onDraw(canvas);
    }

    /**
     * Set the minimum value of the slider.
     *
     * @param minimumValue Minimum value of the slider.
     */
    public void setMinimumValue(double minimumValue) {
        // When the new minimum is not below the maximum, both bounds collapse to it, so that
        // minimum <= maximum always holds.
        if (minimumValue < maximumValue)
            this.minimumValue = minimumValue;
        else
            this.maximumValue = this.minimumValue = minimumValue;

        // Fix current value
        if (currentValue < this.minimumValue) {
            // The cast to int truncates the angle to whole degrees. With a minimum of 2 and a
            // maximum of 7, 102.86 becomes 102, which sets the value to about 1.98, slightly under
            // the new minimum.
            setAngle((int) ((getMinimumValue() / getMaximumValue()) * 360));
        }
    }

    /**
     * Set the maximum value of the slider.
     *
     * @param maximumValue Maximum value of the slider.
     */
    public void setMaximumValue(double maximumValue) {
        // When the new maximum is not above the minimum, both bounds collapse to it.
        if (maximumValue > minimumValue)
            this.maximumValue = maximumValue;
        else
            this.minimumValue = this.maximumValue = maximumValue;

        // Fix current value
        if (currentValue > this.maximumValue) {
            setAngle(360);
        }
    }

    /**
     * Set the current value of the slider value.
     *
     * @param value Current value of the slider.
     */
    public void setValue(double value) {
        // This is the inverse of setAngle: angle = value / max * 360. With a maximum of 10, a
        // value of 5 gives 180. Values below the minimum map to the minimum's angle, and values
        // above the maximum map to 360.
        if (value < minimumValue) {
            setAngle(getMinimumValue() / getMaximumValue() * 360);
        } else if (value > maximumValue) {
            setAngle(360);
        } else {
            setAngle((value / getMaximumValue()) * 360);
        }
    }

    /**
     * Returns the maximum value of the slider.
     *
     * @return the maximum value of the slider
     */
    public double getMaximumValue() {
        return maximumValue;
    }

    /**
     * Returns the minimum value of the slider.
     *
     * @return the minimum value of the slider
     */
    public double getMinimumValue() {
        return minimumValue;
    }

    /**
     * Returns the current value of the slider.
     *
     * @return the current value of the slider
     */
    public double getCurrentValue() {
        return currentValue;
    }

    /**
     * Retrieves the value to increment when in key edit mode
     *
     * @return The value to increment when in key edit mode
     */
    public float getKeyIncrementStep() {
        return keyIncrement;
    }

    /**
     * Sets the step to increment when in key edit mode (default 0.01)
     *
     * @param increment The step to increment when in key edit mode
     */
    public void setKeyIncrementStep(float increment) {
        // Zero and negative steps are rejected, because they would leave key edits with no effect
        // or reverse them.
        if (increment <= 0) {
            throw new IllegalArgumentException("The key increment must be above 0");
        } else {
            keyIncrement = increment;
        }
    }

    /**
     * Simple listener used to be notified when a slider is changing.
     */
    public interface OnValueChangeListener {
        /**
         * Notification of a value change.<br>
         * NB: The given value is the current slider value at the time of calling.
         *
         * @param slider The slider which is changing its value
         * @param value  The new current slider value
         */
        void onValueChange(CircularSlider slider, double value);
    }

    /**
     * Simple listener used to be notified when a slider is edited.
     */
    public interface OnEditionListener {
        /**
         * Notification of an edit start. It is called after the slider entered its edition mode.<br>
         *
         * @param slider The slider which is changing its value
         */
        void onEditionStart(CircularSlider slider);

        /**
         * Notification of an edit end. It is called after the slider edition ended.<br>
         *
         * @param slider The slider which is changing its value
         */
        void onEditionEnd(CircularSlider slider);
    }

    private OnValueChangeListener changeListener;
    private OnEditionListener editionListener;

    /**
     * Sets the {@link OnValueChangeListener} for this slider.
     *
     * @param listener the listener to set
     */
    public void setOnValueChangeListener(OnValueChangeListener listener) {
        changeListener = listener;
    }

    /**
     * Retrieves the current {@link OnValueChangeListener}.
     *
     * @return the listener
     */
    public OnValueChangeListener getOnValueChangeListener() {
        return changeListener;
    }

    /**
     * Sets the {@link OnEditionListener} for this slider.
     *
     * @param listener the listener to set
     */
    public void setOnEditionListener(OnEditionListener listener) {
        editionListener = listener;
    }

    /**
     * Retrieves the current {@link OnEditionListener}.
     *
     * @return the listener
     */
    public OnEditionListener getOnEditionListener() {
        return editionListener;
    }

    /**
     * Set the angle of the slider. The angle must be between 0 and 360.<br>
     * <b>Note:</b> Consider using
     * {@link #setValue(double)} to set a value directly.
     *
     * @param angle Slider's angle
     */
    public void setAngle(double angle) {
        // The value is derived from the angle and the maximum alone, ignoring minimumValue. With a
        // maximum of 10, an angle of 90 gives 2.5. Every path that changes the value goes through
        // here, so the change listener fires even when the value is unchanged.
        this.angle = angle;
        double percentage = (this.angle / 360) * 100;
        currentValue = (percentage / 100) * getMaximumValue();
        if (changeListener != null) {
            changeListener.onValueChange(CircularSlider.this, getCurrentValue());
        }
        invalidate();
    }

    /**
     * Defines the current displayed value {@link CircularSlider#getCurrentValue()}.<br>
     * If non null, this string is directly displayed in place of the current value.
     *
     * @param displayValue The string to display or null to display the current value.
     */
    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    /**
     * Sets the unit string to display along the current value under the form: "&lt;value&gt; &lt;unit&gt;".
     * This string is null by default meaning no unit should be displayed.
     *
     * @param unit The unit string to display after the value.
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Defines the decimal format to apply to {@link CircularSlider#getCurrentValue()} display.
     *
     * @param valueDecimalFormat The decimal format pattern to apply.
     */
    public void setValueDecimalFormat(DecimalFormat valueDecimalFormat) {
        this.valueDecimalFormat = valueDecimalFormat;
    }

    /**
     * Defines the title string to display over the current value.
     *
     * @param title The title string to display above the value.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        boolean isNowEnabled = isEnabled();
        if (enabled != isNowEnabled) {
            updateColors();
            invalidate();
        }
    }

    /**
     * Sets the typeface of the texts
     *
     * @param tf the typeface for the title and the value
     */
    public void setTypeface(Typeface tf) {
        mTextPaint.setTypeface(tf);
        mValueTextPaint.setTypeface(tf);
    }

    private int determineMaxTextSize(String str, float width) {
        int size = 0;

        Paint tempPaint = new Paint();
        do {
            tempPaint.setTextSize(++size);
        } while (tempPaint.measureText(str) < width);

        return size;
    }

    public boolean onTouchEvent(MotionEvent event) {
        float xPosition = event.getX();
        float yPosition = event.getY();
        float radius = (float)Math.sqrt(Math.pow(xPosition - cx, 2) + Math.pow(yPosition - cy, 2));
        // atan2(dx, -dy) measures degrees clockwise from 12 o'clock, the same origin as the drawn
        // arc. The +360 and % 360 bring it into [0, 360). A touch straight to the right of the
        // centre gives 90, and one straight below gives 180.
        float currentAngle = (float)(Math.toDegrees(Math.atan2(xPosition - cx, cy - yPosition)) + 360) % 360;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // A drag starts only inside a band wider than the ring. With outerRadius 100 and
                // innerRadius 77, the band runs from 46.2 to 140 pixels from the centre.
                if (isEnabled() && radius < outerRadius * 1.4 && radius > innerRadius * 0.6) {
                    allowMove = true;

                    // The parent is stopped from intercepting the touch, so it cannot take over
                    // the gesture while the user is dragging around the ring.
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    angle = currentAngle;
                    if (((angle) / 360) * getMaximumValue() <= getMinimumValue()) {
                        angle = (getMinimumValue() / getMaximumValue()) * 360f;
                    }
                    setAngle(angle);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isEnabled() && allowMove) {
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    // Moving clockwise past 12 o'clock from the last quarter pins the angle at 360
                    // instead of wrapping to 0. From the first quarter, readings above 270 are
                    // ignored, so the value never jumps between its two ends.
                    if (angle >= 270) {
                        if (!(currentAngle >= 0 && currentAngle < 90)) {
                            angle = currentAngle;
                        } else {
                            angle = 360;
                        }
                    } else if (angle < 90) {
                        // Ignore jumps from the start of the ring to its end
                        if (!(currentAngle > 270 || currentAngle < 0)) {
                            angle = currentAngle;
                        }
                    } else {
                        angle = currentAngle;
                    }

                    // An angle whose value would fall at or below the minimum is pinned to the
                    // minimum's angle. With a minimum of 2 and a maximum of 10, that angle is 72.
                    if (((angle) / 360) * getMaximumValue() <= getMinimumValue()) {
                        angle = (getMinimumValue() / getMaximumValue()) * 360f;
                    }

                    setAngle(angle);
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                // The click is reported only for gestures that began on the ring, and allowMove is
                // reset for the next gesture.
                if (allowMove) {
                    performClick();
                    allowMove = false;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                invalidate();
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are consumed by default. Only keys this slider does not use, or any key while
        // disabled, fall through to View.
        boolean consumed = true;
        if (isEnabled()) {
            switch (keyCode) {
                // The center key toggles key edit mode. While that mode is on, up and down change
                // the value, left and right are swallowed, and back leaves the mode.
                case KeyEvent.KEYCODE_DPAD_CENTER: // Toggle the edit state
                {
                    setKeyEditMode(!keyEditMode);
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_UP: //Increment value
                {
                    if (keyEditMode) {
                        // The step is clamped to the maximum. With a maximum of 1, a value of
                        // 0.995 and the default step of 0.01, the result is exactly 1.
                        if (currentValue < maximumValue) {
                            double newValue = currentValue + keyIncrement;
                            if (newValue > maximumValue) {
                                newValue = maximumValue;
                            }

                            if (newValue != currentValue) {
                                setValue(newValue);
                            }
                        }
                    } else {
                        consumed = super.onKeyDown(keyCode, event);
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN: //Decrement value
                {
                    if (keyEditMode) {
                        if (currentValue > minimumValue) {
                            double newValue = currentValue - keyIncrement;
                            if (newValue < minimumValue) {
                                newValue = minimumValue;
                            }

                            if (newValue != currentValue) {
                                setValue(newValue);
                            }
                        }
                    } else {
                        consumed = super.onKeyDown(keyCode, event);
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    if (keyEditMode) {
                        // consume
                    } else {
                        consumed = super.onKeyDown(keyCode, event);
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    if (keyEditMode) {
                        // consume
                    } else {
                        consumed = super.onKeyDown(keyCode, event);
                    }
                    break;
                }
                case KeyEvent.KEYCODE_BACK: {
                    if (keyEditMode) {
                        setKeyEditMode(false);
                    } else {
                        consumed = super.onKeyDown(keyCode, event);
                    }
                    break;
                }
                default:
                    consumed = super.onKeyDown(keyCode, event);
            }
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    /**
     * blinkOn starts false, and the first posted run flips it to true, so the arrows show as soon
     * as the mode begins. Leaving the mode removes the pending callback, which stops the loop.
     */
    private void setKeyEditMode(boolean editMode) {
        keyEditMode = editMode;
        if (editMode) {
            blinkOn = false;
            if (editionListener != null) {
                editionListener.onEditionStart(this);
            }
            // Enables blinking mode of the arrows
            post(blinkRunnable);
        } else {
            if (editionListener != null) {
                editionListener.onEditionEnd(this);
            }
            // Disables blinking mode of the arrows
            removeCallbacks(blinkRunnable);
        }
        invalidate();
    }

    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run reschedules itself, so the arrows toggle every 500 ms until removeCallbacks
            // is called.
            blinkOn = !blinkOn;
            invalidate();
            postDelayed(blinkRunnable, BLINK_DELAY);
        }
    };

    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // Losing focus always ends key edit mode, so the blink loop cannot keep running on an
        // unfocused view.
        if (!gainFocus) {
            setKeyEditMode(false);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // The arrow drawables get the new state so that their tints resolve, and the cached paint
        // colours are recomputed to match.
        int[] drawableState = getDrawableState();

        if (upArrowDrawable != null) {
            upArrowDrawable.setState(drawableState);
        }

        if (downArrowDrawable != null) {
            downArrowDrawable.setState(drawableState);
        }

        updateColors();
        invalidate();
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (upArrowDrawable != null) {
            upArrowDrawable.jumpToCurrentState();
        }

        if (downArrowDrawable != null) {
            downArrowDrawable.jumpToCurrentState();
        }
    }

    private void updateColors() {
        boolean needInvalidate = false;

        // A state the list does not cover yields 0, which is fully transparent.
        int newColor = mTextColorStateList.getColorForState(getDrawableState(), 0);
        if (newColor != mCurrentTextColor) {
            mCurrentTextColor = newColor;
            needInvalidate = true;
        }

        newColor = mValueTextColorStateList.getColorForState(getDrawableState(), 0);
        if (newColor != mCurrentValueTextColor) {
            mCurrentValueTextColor = newColor;
            needInvalidate = true;
        }

        newColor = mFilledColorStateList.getColorForState(getDrawableState(), 0);
        if (newColor != mCurrentFilledColor) {
            mCurrentFilledColor = newColor;
            needInvalidate = true;
        }

        newColor = mEmptyColorStateList.getColorForState(getDrawableState(), 0);
        if (newColor != mCurrentEmptyColor) {
            mCurrentEmptyColor = newColor;
            needInvalidate = true;
        }

        if (needInvalidate) {
            invalidate();
        }
    }

}
