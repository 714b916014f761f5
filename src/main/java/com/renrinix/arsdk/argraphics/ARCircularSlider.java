package com.renrinix.arsdk.argraphics;

import android.content.Context;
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
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * <p>
 * An AR CircularSlider object. It is composed with a circular color gauge and text.
 * </p>
 * <p>
 * The gauge is split in two colored parts, the background color representing the quantity not filled yet while the
 * foreground color represents the current value.
 * </p>
 * <p>
 * The current value is displayed in text, and an optional title text can be displayed on top of it.<br/>
 * To change the value displayed, you can either change the slider angle, or use explicitly the 
 * {@link #setValue(float)} method.
 * </p>
 * <p>
 * It is recommended to put this view as large as possible, because the width and height of the text
 * displayed are limited by the circle diameter.
 * </p>
 */
public class ARCircularSlider extends View implements ARThemeProtocol {
    
    /****************************************
     * DEFINITIONS
     ****************************************/
    private static final String TAG = ARCircularSlider.class.getSimpleName();

    /**
     * Interface definition for a callback to be invoked when the slider value has been changed.
     */
    public interface OnValueChangeListener {
        /**
         * Called when the value has changed.
         * @param slider the slider view.
         * @param value the new value.
         */
        void onValueChange(ARCircularSlider slider, float value);
    }
    
    /**
     * Edition mode related listener. {@link ARCircularSlider} will alert this class when the slider 
     * is in edition mode (key down/key up) or not.
     */
    public interface OnEditionListener {
        /**
         * Edition started. The user has pressed a key to enter edition mode.
         * @param slider the ARCircularSlider
         */
        void onEditionStart(ARCircularSlider slider);
        
        /**
         * Edition ended. The slider has left edition mode.
         * @param slider the ARCircularSlider
         */
        void onEditionEnd(ARCircularSlider slider);
    }

    // default values parameters
    private static final float ARCIRCULAR_MAXIMUM_DEFAULT_VALUE = 1.0f;
    private static final float ARCIRCULAR_MINIMUM_DEFAULT_VALUE = 0.0f;
    
    private static final int ARCIRCULAR_SLIDER_TEXT_FONTSIZE_MAX = 10;
    private static final int ARCIRCULAR_SLIDER_VALUE_FONTSIZE_MAX = 30;

    // Circular slider parameters
    private static final int ARCIRCULAR_START_ANGLE = 270; // 0 is the right (3 o'clock), 270 is the top
    private static final int ARCIRCULAR_STROCK_VALUE = 5;
    
    // default format pattern for the slider value
    private static final String ARCIRCULARSLIDER_DEFAULT_FORMAT_STRING = "#0.0";
    
    /**
     * The title is ellipsized beyond this fraction of the width: 195 px in a 300 px view.
     */
    private static final float TEXT_WIDTH_RATIO = 0.65f;
    private static final float ARCIRCULAR_KEY_INCREMENT_DEFAULT_VALUE = 0.01f;
    /**
     * Ring thickness as a fraction of the outer radius: 150 px outer leaves 115.5 px inner.
     */
    private static final float ARCIRCULAR_RING_THICK_RATIO = 0.23f;
    private static final int ARCIRCULAR_KEY_ARROW_MARGIN = 5;

    /**
     * Milliseconds between arrow visibility toggles, so one blink cycle takes 1000 ms.
     */
    private static final int BLINK_DELAY = 500;
    /****************************************
     * MEMBERS
     ****************************************/

    // Edition mode members
    private boolean keyEditMode = false;
    private boolean blinkOn = true;

    private String displayValue;

    private OnValueChangeListener changeListener;
    private OnEditionListener editionListener;

    // member parameters
    private float minimumValue;
    private float maximumValue;
    private float keyIncrement;
    private String title;
    private String unit;
    private float currentValue;
    private RectF rect;
    private float outerRadius;
    private float innerRadius;
    private float cx;
    private float cy;
    private float top;
    private float left;
    private float right;
    private float bottom;
    private float angle;
    private boolean allowMove;
    private DecimalFormat valueDecimalFormat;

    private int arrowMargin;
    
    // allocate the paints
    private Paint circleRing;
    private Paint circleColor;
    private Paint innerColor;
    private TextPaint titlePaint;
    private TextPaint valuePaint;
    private Paint copyPaint;
    
    // Keep a reference to background bitmap and canvas
    private Bitmap offBitmap;
    private Canvas offCanvas;
    
    // for theme management
    private ARTheme theme;
    private boolean inverted;

    // drawables for edition mode
    private Drawable upArrowSrcDrawable = null;
    private Drawable downArrowSrcDrawable = null;
    
    private Drawable upArrowDrawable = null;
    private Drawable downArrowDrawable = null;

    // dirty flags to know when a recalculation is needed
    private boolean upArrowDirty = false;
    private boolean downArrowDirty = false;

    /*****************************
     * CONSTRUCTORS
     *****************************/
    public ARCircularSlider(Context context) {
        super(context);
        initARCircularSlider();
    }

    public ARCircularSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initARCircularSlider();
    }

    public ARCircularSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initARCircularSlider();
    }

    /*****************************
     * METHODS
     *****************************/
    /**
     * Sets a minimum value.
     * @param min the minimum value.
     */
    public void setMinimumValue(float min) {
        // A min not below the current maximum drags the maximum onto it, leaving an empty range.
        if (min < maximumValue) {
            this.minimumValue = min;
        } else {
            this.minimumValue = min;
            this.maximumValue = this.minimumValue;
        }

        // The angle is truncated to whole degrees: min 0.25 with max 1 gives 90°.
        if (currentValue < minimumValue) {
            // move the gauge to the minimum position
            setAngle((int) (getMinimumValue() / getMaximumValue() * 360));
        }
    }

    /**
     * Sets a maximum value.
     * @param max the maximum value.
     */
    public void setMaximumValue(float max) {
        // A max not above the minimum pulls the minimum down to it.
        if (max > minimumValue) {
            this.maximumValue = max;
        } else {
            this.maximumValue = max;
            this.minimumValue = this.maximumValue;
        }

        // 360° maps back to exactly the maximum in setAngle.
        if (currentValue > maximumValue) {
            setAngle(360.0f);
        }
    }

    /**
     * Set the value, which is a convenient way to set up the gauge position through the angle if you know the value.
     * @param value the value.
     */
    public void setValue(float value) {
        // Values are clamped to [minimum, maximum], but the angle is measured from zero, not from
        // the minimum. With max 2, value 0.5 maps to 90°. With min 0.5 and max 1, the emptiest
        // position is already at 180°.
        if (value < minimumValue) {
            // to go back to the minimum position
            setAngle((getMinimumValue() / getMaximumValue() * 360.0f));
        } else if (value > maximumValue) {
            // to go back to the max position
            setAngle(360);
        } else {
            setAngle(value / getMaximumValue() * 360);
        }
    }

    /**
     * Returns the maximum value.
     * @return the maximum value.
     */
    public float getMaximumValue() {
        return this.maximumValue;
    }

    /**
     * Return the minimum value.
     * @return the minimum value.
     */
    public float getMinimumValue() {
        return this.minimumValue;
    }

    /**
     * Returns the current value.
     * @return the current value.
     */
    public float getCurrentValue() {
        return currentValue;
    }

    /**
     * Returns the quantity of the key increment.
     * @return the quantity of the key increment.
     */
    public float getKeyIncrementStep() {
        return keyIncrement;
    }

    /**
     * 
     * Sets the quantity of the key increment. The key increment is the slider value increment when the user 
     * presses on a key of the keyboard (up, down). An increment of 0 is forbidden.
     * 
     * @param increment the quantity of the key increment.
     * @exception IllegalArgumentException if increment is 0 or under zero.
     */
    public void setKeyIncrementStep(float increment) {
        // Zero or negative steps are rejected so up and down always move toward their bound.
        if (increment <= 0) {
            throw new IllegalArgumentException("The key increment must be above 0");
        } 
        this.keyIncrement = increment;
    }

    /**
     * Change Listener.
     * This listener will be called when the slider position or value has changed by Touch event or Key events.
     * @param listener the listener
     */
    public void setOnValueChangeListener(OnValueChangeListener listener) {
        changeListener = listener;
    }
    
    /**
     * Returns the ValueChange listener.
     * @return the value change listener
     */
    public OnValueChangeListener getOnValueChangeListener() {
        return changeListener;
    }

    /**
     * Edition mode listener.
     * This listener will be called when the slider enters or leaves the edition mode.
     * @param listener the listener
     */
    public void setOnEditionListener(OnEditionListener listener) {
        editionListener = listener;
    }
    
    /**
     * Returns the Edition listener.
     * @return the edition listener
     */
    public OnEditionListener getOnEditionListener() {
        return editionListener;
    }

    /**
     * Set the angle. Same as {@link #setValue(float)} but manage the gauge position through the angle.
     * @param angle the angle in degrees.
     */
    public void setAngle(float angle) {
        // Stored as given, without clamping; callers in this class clamp first.
        this.angle = angle;

        // computed value
        float compute = (this.angle / 360) * 100;
        // Equivalent to angle / 360 * max: 90° with max 2 gives 25, then 0.5.
        this.currentValue = (compute / 100) * this.getMaximumValue();
        // Fires on every call, including programmatic setValue and unchanged values.
        if (changeListener != null) {
            changeListener.onValueChange(this, this.getCurrentValue());
        }
        invalidate();
    }

    /*****************************
     * IMPLEMENTATION : ARThemeProtocol
     *****************************/
    @Override
    public void setARTheme(ARTheme theme) {
        // Arrows are re-themed only when the theme changes. The first call compares against a null
        // theme, and a null argument throws NullPointerException here.
        if (! theme.equals(getARTheme())) {
            this.theme = theme;
            
            upArrowDirty = true;
            downArrowDirty = true;
            
            refreshTheme();
        }
    }
   
    @Override
    public ARTheme getARTheme() {
        return this.theme;
    }

    @Override
    public void setInverted(boolean invertedToSet) {
        // Unlike setARTheme, this re-themes both arrows even for an unchanged value.
        inverted = invertedToSet;
        
        upArrowDirty = true;
        downArrowDirty = true;
        
        refreshTheme();
    }

    /**
     * Changes the textual view of the value displayed on the slider. This method is useful if you want to
     * modify it in order to display a formatted value.
     * 
     * @param displayValue the textual view of the value displayed
     */
    public void setDisplayValue(String displayValue) {
        // Takes effect at the next draw; null restores the formatted value.
        this.displayValue = displayValue;
    }

    /**
     * A unit for the value. When null, the unit is not displayed.
     * @param unit the new unit.
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Changes the format of the value in order to be more precise.
     * @param valueDecimalFormat
     * @see java.text.DecimalFormat
     */
    public void setValueDecimalFormat(DecimalFormat valueDecimalFormat) {
        this.valueDecimalFormat = valueDecimalFormat;
    }

    /**
     * A title, drawn on top of the value in case you want to identify the slider.
     * @param title the title, or null to hide it.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean isInverted() {
        return inverted;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Colors depend on the enabled state, so a redraw is forced.
        invalidate();
    }

    /*****************************
     * CUSTOMIZATION
     *****************************/
    /**
     * Initializes the ARCircularSlider.
     * This method must be called from each constructor.
     */
    private void initARCircularSlider() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // use software rendering on Android < 4.1
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        // Arrow sources must be loaded and marked dirty before the theme is applied, because
        // setARTheme themes them through refreshTheme.
        upArrowSrcDrawable = getResources().getDrawable(R.drawable.key_edit_arrow_up);
        downArrowSrcDrawable = getResources().getDrawable(R.drawable.key_edit_arrow_down);
        inverted = false;
        upArrowDirty = true;
        downArrowDirty = true;
        
        setApplicationARTheme();

        minimumValue = ARCIRCULAR_MINIMUM_DEFAULT_VALUE;
        maximumValue = ARCIRCULAR_MAXIMUM_DEFAULT_VALUE;
        currentValue = minimumValue;

        angle = 0.0f;
        setClickable(true);
        
        // Touching does not give focus, so key edit mode is entered only from D-pad keys after
        // focus arrives by navigation.
        setFocusable(true);
        // unset focusableInTouchMode explicitly
        setFocusableInTouchMode(false);

        // default value pattern
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        // The '.' separator is fixed regardless of locale, so 0.5 shows as "0.5", not "0,5".
        otherSymbols.setDecimalSeparator('.');

        valueDecimalFormat = new DecimalFormat(ARCIRCULARSLIDER_DEFAULT_FORMAT_STRING, otherSymbols); // default
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        final float scale = dm.density;

        // With the default "#0.0" format, ten presses of 0.01 move the shown value by 0.1.
        keyIncrement = ARCIRCULAR_KEY_INCREMENT_DEFAULT_VALUE;
        arrowMargin = (int)(ARCIRCULAR_KEY_ARROW_MARGIN * scale);

        displayValue = null;

        rect = new RectF();

        // create a new canvas for the circle with the middle of this canvas
        circleColor = new Paint();
        innerColor = new Paint();
        circleRing = new Paint();
        titlePaint = new TextPaint();
        valuePaint = new TextPaint();
        copyPaint = new Paint();

        // set paint properties
        titlePaint.setTextSize(ARCIRCULAR_SLIDER_TEXT_FONTSIZE_MAX * scale);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(ARCIRCULAR_SLIDER_VALUE_FONTSIZE_MAX * scale);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        circleColor.setAntiAlias(true);
        innerColor.setAntiAlias(true);
        circleRing.setAntiAlias(true);
        titlePaint.setAntiAlias(true);
        valuePaint.setAntiAlias(true);
        circleColor.setStrokeWidth(ARCIRCULAR_STROCK_VALUE * scale);
        innerColor.setStrokeWidth(ARCIRCULAR_STROCK_VALUE * scale);
        circleRing.setStrokeWidth(ARCIRCULAR_STROCK_VALUE * scale);
        titlePaint.setStrokeWidth(ARCIRCULAR_STROCK_VALUE * scale);
        valuePaint.setStrokeWidth(ARCIRCULAR_STROCK_VALUE * scale);
        circleColor.setStyle(Paint.Style.FILL);
        
        invalidate();
    }

    /**
     * Set the font of the value on the slider.
     * @param tf the typeface.
     */
    public void setTypeface(Typeface tf) {
        titlePaint.setTypeface(tf);
        valuePaint.setTypeface(tf);
    }

    /**
     * Sets the ARSDK theme according to the theme from the application and
     * the theme for this specific drawing.
     */
    private void setApplicationARTheme() {
        // here we can setup the theme of the drawing once it has been custom fully customized
        setARTheme(new ARTheme());
    }

    /**
     * Refreshes self after a theme has been changed.
     */
    private void refreshTheme() {
        if (upArrowDirty) {
            upArrowDrawable = ARThemeToAndroidUtils.getThemedDrawable(theme, upArrowSrcDrawable, inverted, ARThemeToAndroidUtils.STATES_DEFAULT);
            if (upArrowDrawable != null) {
                upArrowDrawable.setState(getDrawableState());
            }
            upArrowDirty = false; // considered clean
        }
        
        if (downArrowDirty) {
            downArrowDrawable = ARThemeToAndroidUtils.getThemedDrawable(theme, downArrowSrcDrawable, inverted, ARThemeToAndroidUtils.STATES_DEFAULT);
            if (downArrowDrawable != null) {
                downArrowDrawable.setState(getDrawableState());
            }
            downArrowDirty = false; // considered clean
        }
        
        invalidate();
    }    
    
    
    /*****************************
     * IMPLEMENTATION : View
     *****************************/

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // get total avaible area
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // calculate the smaller length to form a square (take the smaller length)
        int min = Math.min(measuredWidth, measuredHeight);

        // calculate the circle (arc) center
        if (measuredWidth > measuredHeight) {
            measuredWidth = measuredHeight;
        } else {
            measuredHeight = measuredWidth;
        }
        cx = measuredWidth / 2;
        cy = measuredHeight / 2;

        // calculate left / top / right / bottom (to form the rectangle where
        // the arc will be formed and which will be use to flood fill the color
        outerRadius = min / 2;
        innerRadius = outerRadius * (1.0f - ARCIRCULAR_RING_THICK_RATIO);

        left = cx - outerRadius;
        right = cx + outerRadius;
        top = cy - outerRadius;
        bottom = cy + outerRadius;

        rect.set(left, top, right, bottom);

        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // first we prepare our own canvas with the good size
        if (offBitmap == null || 
            offBitmap.getWidth() != getWidth() || 
            offBitmap.getHeight() != getHeight()) {
            
            // The offscreen bitmap is reallocated only when the view size changes. The DST_OUT cut
            // below needs its own layer so it does not erase what lies beneath this view.
            offBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            offCanvas = new Canvas(offBitmap);
        }
        
        final ARColorSet currentColorSet;
        
        // Pressed wins over focused, and focused over plain. The highlighted set is used whether
        // or not the view is enabled.
        if (isPressed()) {
            currentColorSet = theme.getColorSetHighlighted();
        }
        else if (isFocused()) {
            if (isEnabled()) {
                currentColorSet = theme.getColorSetPrehighlighted();
            }
            else {
                currentColorSet = theme.getColorSetDisabledPrehighlighted();
            }
        }
        else{
            if (isEnabled()) {
                currentColorSet = theme.getColorSetNormal();
            }
            else {
                currentColorSet = theme.getColorSetDisabled();
            }
        }

        // Inverted swaps foreground and background for the filled arc, the unfilled ring and the
        // value text; the title color ignores it.
        circleColor.setColor(isInverted() ? 
                currentColorSet.getBackgroundColor():
                currentColorSet.getForegroundColor());
        circleRing.setColor(isInverted() ? 
                currentColorSet.getForegroundColor():
                currentColorSet.getBackgroundColor());
        valuePaint.setColor(isInverted() ? 
                currentColorSet.getBackgroundColor():
                currentColorSet.getForegroundColor());
        titlePaint.setColor(currentColorSet.getTextColor());

        // then all drawings are performed on it
        Canvas localCanvas = new Canvas(offBitmap);
        
        // clear the off-screen bitmap rectangle
        localCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);

        // draw the ring
        localCanvas.drawArc(rect, ARCIRCULAR_START_ANGLE + angle, 360 - angle, true, circleRing);

        // draw a filled arc to be displayed behind the circle ring, for both unfilled and filled format,
        // the color are switched context.
        localCanvas.drawArc(rect, ARCIRCULAR_START_ANGLE, angle, true, circleColor);
        
        // inner circle color
        innerColor.setColor(Color.WHITE);
        // Both arcs are wedges. The unfilled part runs from 270° + angle for 360 - angle degrees,
        // the filled part from 270° for angle degrees, clockwise. With angle 90, the filled
        // quarter ends at 3 o'clock.
        innerColor.setStyle(Paint.Style.FILL);
        // DST_OUT clears the destination wherever the source is opaque, so the white circle
        // hollows the center and leaves only the ring.
        innerColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        
        // cut out the inner circle so that only the ring remains visible
        localCanvas.drawCircle(cx, cy, innerRadius, innerColor);
                
        // draw the off-screen bitmap rectangle on the original canvas
        canvas.drawBitmap(offBitmap, 0, 0, copyPaint);
        
        // value
        int textX = canvas.getWidth() / 2;

        // A non-null displayValue replaces both the formatted value and the unit.
        String toDisplay = null;
        
        if (this.displayValue == null) {
            // draw a value using a specific format
            toDisplay = this.valueDecimalFormat.format(currentValue) +  (this.unit != null ? " " + unit : "");
        } else {
            // value is a string, set the displayValue directly
            toDisplay = this.displayValue;
        }

        // init textY with the center height
        int textY = canvas.getHeight() / 2;
        
        // increase textY with its ascent and descent 
        if (title != null) {
            // 4 is used here to avoid the value to hide the title in Key Edit mode, and allow
            // the title and value to be displayed with a small vertical space
            textY -= (valuePaint.descent() + valuePaint.ascent()) / 4;
        }
        else{
            // ascent is negative, so this lowers the baseline by half the glyph height and centers
            // the value. With a title, only a quarter is used, which keeps the value lower.
            textY -= (valuePaint.descent() + valuePaint.ascent()) / 2;
        }
        

        // If key edit mode, then draw the up/down arrows
        if (keyEditMode && blinkOn) {
            // The up arrow sits arrowMargin above the value text, but never higher than the inner
            // circle top plus arrowMargin. The down arrow mirrors it around the view center using
            // the up arrow's height. For example, height 300, up top 80 and arrow height 20 give a
            // down top of 200.
            int upArrowLeft = (getWidth() / 2) - (upArrowDrawable.getIntrinsicWidth() / 2);
            int upArrowTopTemp = (int) (textY + valuePaint.ascent() - arrowMargin - upArrowDrawable.getIntrinsicHeight());
            int upArrowTopMin = (int) ((getHeight() / 2) - innerRadius + arrowMargin);
            int upArrowTop = Math.max(upArrowTopTemp, upArrowTopMin);
            int downArrowLeft = (getWidth() / 2) - (downArrowDrawable.getIntrinsicWidth() / 2);
            int downArrowTop = getHeight() - upArrowTop - upArrowDrawable.getIntrinsicHeight();
            
            // do not display up arrow if current value >= max
            if (currentValue < maximumValue) {
                // Each arrow is hidden once the value sits at the bound it would push toward.
                upArrowDrawable.setBounds(upArrowLeft, upArrowTop, upArrowLeft + upArrowDrawable.getIntrinsicWidth(),
                                          upArrowTop + upArrowDrawable.getIntrinsicHeight());
                upArrowDrawable.draw(canvas);
            }
            
            // do not display down arrow if current value <= min
            if (currentValue > minimumValue) {
                downArrowDrawable.setBounds(downArrowLeft, downArrowTop, downArrowLeft + downArrowDrawable.getIntrinsicWidth(),
                                            downArrowTop + downArrowDrawable.getIntrinsicHeight());
                downArrowDrawable.draw(canvas);
            }
        }
        
        // draw the value
        canvas.drawText(toDisplay, textX, textY, valuePaint);
        

        // draw the title
        if (title != null) {
            // Use ellipsize so the title doesn't overflow
            String titleToDisplay = TextUtils.ellipsize(title, titlePaint, 
                                                        canvas.getWidth() * TEXT_WIDTH_RATIO,
                                                        TextUtils.TruncateAt.END).toString();
            
            // The title baseline moves above the value by another quarter of the value height plus
            // the title's full height.
            textY = (int) (textY - (valuePaint.descent() + valuePaint.ascent()) / 4
                    - (titlePaint.descent() + titlePaint.ascent()));
                
            canvas.drawText(titleToDisplay, textX, textY, titlePaint);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        final int[] state = getDrawableState();
        
        // Arrows are drawn by hand, so the view's state is pushed to them here.
        if (upArrowDrawable != null) {
            upArrowDrawable.setState(state);
        }
        
        if (downArrowDrawable != null) {
            downArrowDrawable.setState(state);
        }
        
        invalidate(); // resets the drawable state, and lead to onDraw.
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

    /**
     * Determine the maximum text size in pixels according to the view size.
     * @param str the string to fit in.
     * @param maxWidthPx the max width.
     * @return the maximum text size in pixels.
     */
    private int determineMaxTextSize(String str, float maxWidthPx) {
        int size = 0;
        Paint paint = new Paint();

        do {
            size++;
            paint.setTextSize(size);
        } while (paint.measureText(str) < maxWidthPx);
        return size;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Calculate the angle with atan2
        float x = event.getX();
        float y = event.getY();

        float distance = (float)Math.sqrt(
                Math.pow(x - cx, 2) + Math.pow(y - cy, 2));

        // atan2(dx, -dy) measures clockwise from 12 o'clock, matching the drawing start angle. A
        // touch right of the center gives 90°, below gives 180°, and left gives -90°, which is
        // normalized to 270°.
        float currentAngle = (float)(Math.toDegrees(Math.atan2(x - cx, cy - y)) + 360) % 360;

        // Touches are always consumed, so a press outside the ring still receives the following
        // MOVE and UP events; allowMove makes those ignore it.
        switch (event.getAction()) {
            // user press the screen
            case MotionEvent.ACTION_DOWN:
                // if the user didn't press on the ring, return
                // 0.6 is used here to allow the user to press not exactly on the circle ring, but also
                // near the ring
                if (!isEnabled() || distance >= outerRadius * 1.4  || distance <= innerRadius * 0.6) {
                    // With outer 150 px and inner 115.5 px, only distances between 69.3 and 210 px
                    // start a drag.
                    break;
                }

                // if the user did press on the ring, allow the ring to be moved with the circular gesture
                allowMove = true;

                if (getParent() != null) {
                    // Keeps scrolling parents from taking over the circular gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                angle = currentAngle;
                // Same minimum snap as on move events.
                if (angle / 360 * getMaximumValue() <= getMinimumValue()) {
                    angle = getMinimumValue() / getMaximumValue() * 360.0f;
                }
                setAngle(angle);
                invalidate();
                break;

            // user release press
            case MotionEvent.ACTION_UP:
                // performClick only for gestures that started on the ring.
                if (allowMove) {
                    // Call performClick with the current values
                    performClick();
                    allowMove = false;
                }
                invalidate();
                break;

            // user press and move the ring
            case MotionEvent.ACTION_MOVE:
                if (! isEnabled() || ! allowMove) {
                    break;
                }

                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                // Wrap guard. Dragging clockwise past the top from the last quarter pins the gauge
                // at full (360) instead of jumping to empty. From the first quarter, a finger in
                // the last quarter is ignored so the gauge cannot jump to full.
                if (angle >= 270) {
                    if (currentAngle >= 0 && currentAngle < 90) {
                        angle = 360;
                    } else {
                        angle = currentAngle;
                    }

                } else if (angle < 90) {
                    if (!((currentAngle) > 270) && !(currentAngle < 0)) {
                        angle = currentAngle;
                    }
                } else {
                    angle = currentAngle;
                }

                // Angles whose value falls at or below the minimum snap to the minimum's angle.
                // With min 0.25 and max 1, anything under 90° becomes 90°.
                if (angle / 360 * getMaximumValue() <= getMinimumValue()) {
                    angle = getMinimumValue() / getMaximumValue() * 360.0f;
                }

                setAngle(angle);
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
        boolean eventConsumed = false;
        // Keys act only while enabled; anything not consumed falls through to View's default
        // handling.
        if (isEnabled()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up and down change the value only in edit mode, clamped to the range.
                    // Outside edit mode, they pass on so focus can move.
                    if (keyEditMode) {
                        // Check if current value is not max
                        if (currentValue < maximumValue) {
                            // Change the current value, if new value is max then set max, else increase by step
                            float newValue = currentValue + keyIncrement;
                            if (newValue > maximumValue) {
                                newValue = maximumValue;
                            }

                            if (newValue != currentValue) {
                                setValue(newValue);
                            }
                        }
                        // Consume event if in edit mode
                        eventConsumed = true;
                    }
                    break;
    
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (keyEditMode) {
                        // Check if current value is not min
                        if (currentValue > minimumValue) {
                            // Change the current value, if new value is min then set min, else decrease by step
                            float newValue = currentValue - keyIncrement;
                            if (newValue < minimumValue) {
                                newValue = minimumValue;
                            }
                            if (newValue != currentValue) {
                                setValue(newValue);
                            }
                        }
                        // Consume event if in edit mode
                        eventConsumed = true;
                    }
                    break;
    
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left and right are swallowed in edit mode so focus cannot leave mid-edit.
                    if (keyEditMode) {
                        // Consume event if in edit mode
                        eventConsumed = true;
                    }
                    break;
    
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (keyEditMode) {
                        // Consume event if in edit mode
                        eventConsumed = true;
                    }
                    break;
    
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // Center toggles edit mode and is always consumed while enabled.
                    setKeyEditMode(!keyEditMode);
    
                    // Edit mode enabled or not -> consume the event
                    eventConsumed = true;
                    break;
    
                case KeyEvent.KEYCODE_BACK:
                    // Back only leaves edit mode; outside it, Back gets the default handling.
                    if (keyEditMode) {
                        setKeyEditMode(false);
    
                        // Edit mode was disabled -> consume the event
                        eventConsumed = true;
                    }
                    break;
    
                default:
                    break;
            }
        }

        if (!eventConsumed) {
            eventConsumed = super.onKeyDown(keyCode, event);
        }

        return eventConsumed;
    }

    private void setKeyEditMode(boolean keyEditModeEnabled) {
        keyEditMode = keyEditModeEnabled;
        if (keyEditModeEnabled) {
            // Start blinking arrows, begin with hidden arrows
            blinkOn = false;
            if (editionListener != null) {
                editionListener.onEditionStart(this);
            }
            post(blinkRunnable);
        } else {
            // onEditionEnd fires even when edit mode was already off, as happens on any focus
            // loss.
            if (editionListener != null) {
                editionListener.onEditionEnd(this);
            }
            // Remove queued Runnables
            removeCallbacks(blinkRunnable);
        }

        invalidate();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (!gainFocus) {
            // Stop key edit mode when losing focus
            setKeyEditMode(false);
        }
    }

    /**
     * Blinking loop of the up/down arrows.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            blinkOn = !blinkOn;
            invalidate();
            // Reposts itself indefinitely; only removeCallbacks in setKeyEditMode(false) stops it.
            postDelayed(blinkRunnable, BLINK_DELAY);
        }
    };
}
