/*
 * Builds a themed button from an inflated layout holding a label and optional left and right icons
 * inside this LinearLayout. Construction inflates the children, reads the custom XML attributes
 * into the padding, gravity, size and text fields, applies the background, and registers one-shot
 * layout listeners. Those listeners call resizeView, which pushes the stored fields into the
 * children's layout params. The unthemed drawable is kept in sourceDrawable and recolored in
 * Runnables handed to AsyncLoader under the hashCode tag, which onDetachedFromWindow cancels.
 * onMeasure can hold a width:height ratio on one fixed side, and touch and focus events feed the
 * empty onButtonPressed and onButtonReleased hooks.
 */
package com.renrinix.arsdk.argraphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import java.util.Locale;

public class ARButton extends LinearLayout implements View.OnClickListener, ARThemeProtocol,
        View.OnFocusChangeListener
{
    private static final String TAG = ARButton.class.getSimpleName();

    /**
     * Font size in density-independent units; initARButton scales it by display density, so 20
     * becomes 40 px at density 2.0.
     */
    private static final int FONT_SIZE_DEFAULT = 20;

    /**
     * Sentinel for icon sizes; updateIconSizes turns any negative size into WRAP_CONTENT.
     */
    private static final int UNDEFINED_DIMENSION = -1;

    private ARTheme theme;
    private Drawable sourceDrawable;
    /**
     * Bounds of the button in parent coordinates, captured on ACTION_DOWN and used on ACTION_MOVE
     * to detect the finger leaving the button.
     */
    private Rect arButtonField;
    protected ARLabel label;
    protected ARImageView leftIcon, rightIcon;
    /**
     * Icon sizes in pixels, or UNDEFINED_DIMENSION to let the icon wrap its content.
     */
    private int leftIconWidth = UNDEFINED_DIMENSION, leftIconHeight = UNDEFINED_DIMENSION,
            rightIconWidth = UNDEFINED_DIMENSION, rightIconHeight = UNDEFINED_DIMENSION;

    /**
     * Pixel size, applied with COMPLEX_UNIT_PX in resizeView.
     */
    protected int fontSize;

    /**
     * Text "paddings" are applied as the label's layout margins in resizeView, not as view
     * padding.
     */
    protected int textPaddingLeft;
    protected int textPaddingTop;
    protected int textPaddingBottom;
    protected int textPaddingRight;

    /**
     * Applied as the left icon's layout margins in resizeView.
     */
    protected int leftIconPaddingLeft;
    protected int leftIconPaddingTop;
    protected int leftIconPaddingBottom;
    protected int leftIconPaddingRight;

    /**
     * Applied as the right icon's layout margins in resizeView.
     */
    protected int rightIconPaddingLeft;
    protected int rightIconPaddingTop;
    protected int rightIconPaddingBottom;
    protected int rightIconPaddingRight;

    /**
     * Passed to every theming call to choose the inverted color scheme.
     */
    protected boolean inverted = false;

    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
    private View.OnLayoutChangeListener onLayoutChangeListener;

    /**
     * Set by the icon and text setters; read and cleared only by the global layout listener.
     */
    private boolean shouldResize = false;
    private boolean highlighted = false;

    private boolean allCaps = false;

    /**
     * Width divided by height, so "16:9" gives about 1.78; 0 leaves onMeasure's ratio logic off.
     */
    private float ratio = 0f;
    // True if the width must be the fixed dimension side.
    private boolean isWidthFixed = false;
    // True if the height must be the fixed dimension side.
    private boolean isHeightFixed = false;

    private boolean autoResizeText = false;
    private boolean singleLine = false;
    private int maxLines = 0;

    /**
     * Applied to the label through setGravity in resizeView.
     */
    protected int textGravity = Gravity.CENTER;
    protected int leftIconGravity = Gravity.CENTER_VERTICAL;
    protected int rightIconGravity = Gravity.CENTER_VERTICAL;

    public ARButton(Context context)
    {
        super(context);

        initARButton(context, null);
    }

    public ARButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initARButton(context, attrs);
    }

    public ARButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initARButton(context, attrs);
    }

    /**
     * Inflates with attachToRoot true, so the layout's children become children of root; an
     * override must still supply the arbutton_text id, because initARButton casts it and
     * dereferences the label.
     */
    protected void inflateButton(Context context, ViewGroup root)
    {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mInflater.inflate(R.layout.arbutton_layout, root, true);
    }

    /**
     * Order matters: children must exist before fields point at them, and the theme is set before
     * the attribute loop so that refreshButtonView calls made by icon setters already see it.
     */
    @SuppressLint("NewApi")
    protected void initARButton(Context context, AttributeSet attrs)
    {
        // Default gravity
        int defaultGravity = Gravity.LEFT | Gravity.TOP;

        // Initializing click and focus listeners
        initListener();
        // Inflating the button
        inflateButton(context, this);

        // At density 3.0 this is 60 px; a fontSize attribute overrides it.
        fontSize = (int) (FONT_SIZE_DEFAULT * getResources().getDisplayMetrics().density);

        // Retrieve label
        label = (ARLabel) findViewById(R.id.arbutton_text);

        leftIcon = (ARImageView) findViewById(R.id.arbutton_left_icon);
        rightIcon = (ARImageView) findViewById(R.id.arbutton_right_icon);

        // Configure label for Android Behavior
        label.setAndroidBehaviorEnabled(true);

        // Setting the focusable capability on the ARButton
        this.setFocusable(true);
        // Focusable but not in touch mode, so a tap does not take focus; onFocusChange fires only
        // for non-touch focus such as a D-pad.
        this.setFocusableInTouchMode(false);

        // Get source drawable
        Drawable bg = getBackground();
        // getBackground returns sourceDrawable, so bg is non-null only if setBackground already
        // ran, as it can while the superclass constructor processes an android:background
        // attribute.
        if(bg == null){
            // Falls back to the library's own button drawable.
            sourceDrawable = getResources().getDrawable(R.drawable.arbutton);
        } else {
            sourceDrawable = bg;
        }

        // Setting up default theme
        setApplicationARTheme();

        // attrs is null for the code-only constructor, which keeps all field defaults.
        if(attrs != null){

            TypedArray customAttributes = context.obtainStyledAttributes(attrs, R.styleable.ARButton);
            // Only attributes actually present are visited, so the defaults passed to the getters
            // matter only for unusual values.
            final int nbAttributes = customAttributes.getIndexCount();

            for (int i = 0; i < nbAttributes; i++) {
                int attr = customAttributes.getIndex(i);

                if( attr == R.styleable.ARButton_ratio) {
                    String ratioFormat = customAttributes.getString(attr);
                    // Splits on every non-digit, so "16:9" gives ["16","9"]; "4.5:3" gives three
                    // parts and "16::9" gives ["16","","9"], and both are logged as invalid,
                    // leaving ratio at 0.
                    String[] dimensions = ratioFormat.split("[^0-9]");
                    if (dimensions.length == 2) {
                        float ratioWidth = Float.parseFloat(dimensions[0]);
                        float ratioHeight = Float.parseFloat(dimensions[1]);
                        ratio = ratioWidth / ratioHeight;
                    } else {
                        Log.e(TAG, "Invalid ratio format : '" + ratioFormat + "'. Format sould be this way : 'WIDTH:HEIGHT'");
                    }
                    continue;
                }
                if( attr == R.styleable.ARButton_fixedDimension) {
                    // 1 fixes the width and 2 fixes the height; any other value sets neither flag,
                    // and onMeasure then re-measures without changing the size.
                    int fixedDimension = customAttributes.getInt(attr, 0);
                    isWidthFixed = fixedDimension==1;
                    isHeightFixed = fixedDimension==2;
                    continue;
                }
                // The LEFT|TOP default doubles as a marker: a value equal to it is kept as a raw
                // Gravity, and any other value goes through GravityManager.convertCustomGravity.
                if(attr == R.styleable.ARButton_leftIconGravity){
                    leftIconGravity = customAttributes.getInt(attr, defaultGravity);
                    // Element is already in gravity
                    if(defaultGravity != leftIconGravity){
                        leftIconGravity = GravityManager.convertCustomGravity(leftIconGravity);
                    }
                    continue;
                }
                if(attr == R.styleable.ARButton_textGravity){
                    textGravity = customAttributes.getInt(attr, defaultGravity);
                    // Element is already in gravity
                    if(defaultGravity != textGravity){
                        textGravity = GravityManager.convertCustomGravity(textGravity);
                    }
                    continue;

                }
                if(attr == R.styleable.ARButton_rightIconGravity) {
                    rightIconGravity = customAttributes.getInt(attr, defaultGravity);
                    // Element is already in gravity
                    if (defaultGravity != rightIconGravity) {
                        rightIconGravity = GravityManager.convertCustomGravity(rightIconGravity);
                    }
                    continue;
                }
                // A string resource id takes priority and goes through setTextAndRefresh; a
                // literal string is set directly.
                if(attr == R.styleable.ARButton_text){
                    int textID = customAttributes.getResourceId(attr, 0);
                    String text = customAttributes.getString(attr);

                    if(textID != 0) {
                        label.setTextAndRefresh(textID);
                    } else if(text != null){
                        label.setText(text);
                    }
                    continue;
                }

                if(attr == R.styleable.ARButton_fontSize){
                    // getDimensionPixelSize converts the dimension to whole pixels.
                    fontSize = customAttributes.getDimensionPixelSize(attr, FONT_SIZE_DEFAULT);
                    continue;
                }

                if(attr == R.styleable.ARButton_singleLine){
                    // The local shadows the field; setSingleLine updates the field and the label
                    // only when the value changes.
                    boolean singleLine = customAttributes.getBoolean(attr, true);
                    setSingleLine(singleLine);
                    continue;
                }

                if(attr == R.styleable.ARButton_maxLines){
                    maxLines = customAttributes.getInt(attr, 2);
                    setMaxLines(maxLines);
                    continue;
                }

                if(attr == R.styleable.ARButton_autoShrinkText){
                    autoResizeText = customAttributes.getBoolean(attr, false);
                    setAutoShrinkText(autoResizeText);
                    continue;
                }

                if(attr == R.styleable.ARButton_allCaps){
                    allCaps = customAttributes.getBoolean(attr, false);
                    setTextAllCaps(allCaps);
                    continue;
                }

                // A resource id of 0, as from @null, clears sourceDrawable, so the setBackground
                // call after the loop is skipped.
                if(attr == R.styleable.ARButton_backgroundImage){
                    if(customAttributes.getResourceId(attr, 0) == 0){
                        sourceDrawable = null;
                    } else {
                        // Load the drawable at 320 dpi on higher density screens
                        if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XHIGH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            // getDrawableForDensity needs API 15, which the enclosing check
                            // guards.
                            sourceDrawable = getResources().getDrawableForDensity(customAttributes.getResourceId(attr, 0), DisplayMetrics.DENSITY_XHIGH);
                        } else {
                            sourceDrawable = getResources().getDrawable(customAttributes.getResourceId(attr, 0));
                        }
                    }
                    continue;
                }

                if(attr == R.styleable.ARButton_leftImage){
                    int leftImageID = customAttributes.getResourceId(attr, 0);

                    // An id of 0 means no resource and leaves the icon unchanged.
                    if(leftImageID != 0) {
                        setLeftIconResource(leftImageID);
                    }
                    continue;
                }

                if(attr == R.styleable.ARButton_rightImage){
                    int rightImageID = customAttributes.getResourceId(attr, 0);

                    if(rightImageID != 0) {
                        setRightIconResource(rightImageID);
                    }
                    continue;
                }

                // getDimensionPixelOffset truncates the converted dimension to an integer.
                if(attr == R.styleable.ARButton_textPaddingBottom){
                    textPaddingBottom = customAttributes.getDimensionPixelOffset(attr, 0);
                    continue;
                }

                if(attr == R.styleable.ARButton_textPaddingTop){
                    textPaddingTop = customAttributes.getDimensionPixelOffset(attr, 0);
                    continue;
                }

                if(attr == R.styleable.ARButton_textPaddingLeft){
                    textPaddingLeft = customAttributes.getDimensionPixelOffset(attr, 0);
                    continue;
                }

                if(attr == R.styleable.ARButton_textPaddingRight){
                    textPaddingRight = customAttributes.getDimensionPixelOffset(attr, 0);
                    continue;
                }

                if(attr == R.styleable.ARButton_leftIconPaddingBottom){
                    leftIconPaddingBottom = customAttributes.getDimensionPixelOffset(attr, 0);
                    continue;
                }

                if(attr == R.styleable.ARButton_leftIconPaddingTop){
                    leftIconPaddingTop = customAttributes.getDimensionPixelOffset(attr, 0);
                    continue;
                }

                if(attr == R.styleable.ARButton_leftIconPaddingLeft){
                    leftIconPaddingLeft = customAttributes.getDimensionPixelOffset(attr, 0);
                    continue;
                }

                if(attr == R.styleable.ARButton_leftIconPaddingRight){
                    leftIconPaddingRight = customAttributes.getDimensionPixelOffset(attr, 0);
                    continue;
                }

                if(attr == R.styleable.ARButton_rightIconPaddingBottom){
                    rightIconPaddingBottom = customAttributes.getDimensionPixelOffset(attr, 0);
                    continue;
                }

                if(attr == R.styleable.ARButton_rightIconPaddingTop){
                    rightIconPaddingTop = customAttributes.getDimensionPixelOffset(attr, 0);
                    continue;
                }

                if(attr == R.styleable.ARButton_rightIconPaddingLeft){
                    rightIconPaddingLeft = customAttributes.getDimensionPixelOffset(attr, 0);
                    continue;
                }

                if(attr == R.styleable.ARButton_rightIconPaddingRight){
                    rightIconPaddingRight = customAttributes.getDimensionPixelOffset(attr, 0);
                    continue;
                }

                if(attr == R.styleable.ARButton_leftIconWidth){
                    // Each size attribute pushes into the layout params at once, so attribute
                    // order does not matter.
                    leftIconWidth = customAttributes.getDimensionPixelSize(attr, UNDEFINED_DIMENSION);
                    updateIconSizes();
                    continue;
                }

                if(attr == R.styleable.ARButton_leftIconHeight){
                    leftIconHeight = customAttributes.getDimensionPixelSize(attr, UNDEFINED_DIMENSION);
                    updateIconSizes();
                    continue;
                }

                if(attr == R.styleable.ARButton_rightIconWidth){
                    rightIconWidth = customAttributes.getDimensionPixelSize(attr, UNDEFINED_DIMENSION);
                    updateIconSizes();
                    continue;
                }

                if(attr == R.styleable.ARButton_rightIconHeight){
                    rightIconHeight = customAttributes.getDimensionPixelSize(attr, UNDEFINED_DIMENSION);
                    updateIconSizes();
                    continue;
                }

                if(attr == R.styleable.ARButton_ellipsize){
                    String where = customAttributes.getString(attr);
                    where = where.toUpperCase(Locale.US);
                    label.setEllipsize(TextUtils.TruncateAt.valueOf(where));
                    continue;
                }
            }

            // Recycled only after the loop, since every branch reads from the array.
            customAttributes.recycle();
        }

        // With the theme already set, setBackground themes the drawable asynchronously.
        if(sourceDrawable!=null) {
            setBackground(sourceDrawable);
        }

        // Registered last so that the first layout sees every attribute value.
        initViewTreeObserver();
    }

    /**
     * Returns the drawable used for the ARButton
     * Please note that the view may use a copy instead.
     *
     * @return the Drawable used for this ARButton
     */
    @Override
    public Drawable getBackground() {
        // Returns the unthemed source, not the themed drawable actually shown.
        return sourceDrawable;
    }

    private void setApplicationARTheme(){
        // A fresh default ARTheme goes through setARTheme, which also refreshes the background.
        setARTheme(new ARTheme());
    }

    private void initViewTreeObserver(){
        // Register a callback to resize the view once after the first global layout
        this.onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout()
            {
                // Remove the listener to avoid continuing to post notifications when its view tree changes.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The listener has already removed itself, so a resize deferred through
                // shouldResize is applied at most at the first global layout; requestLayout then
                // lays out the new margins.
                if(shouldResize){
                    resizeView();
                    shouldResize = false;
                }

                requestLayout();
            }
        };
        this.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

        // Resize the control on its first layout change
        this.onLayoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removes itself first, so only the first layout change applies the margins,
                // gravities and text size gathered during construction.
                removeOnLayoutChangeListener(this);
                resizeView();
            }
        };
        this.addOnLayoutChangeListener(onLayoutChangeListener);
    }

    private void initListener() {
        // Set click and focus listeners
        this.setOnClickListener(this);
        this.setOnFocusChangeListener(this);
    }

    /**
     * Returns if the color of the ARButton is inverted
     *
     * @return true if the color is inverted, false if not
     */
    @Override
    public boolean isInverted() {
        return inverted;
    }

    /**
     * Set to determine if the color of the button must be inverted or not
     *
     * @param inverted Should be true if the color button must be inverted, false if not
     */
    @Override
    public void setInverted(boolean inverted) {
        // Children always receive the flag, but the background is re-themed only when the button's
        // own flag changes.
        ARTheme.recursivelyApplyInverted(this, inverted);

        if (this.inverted != inverted)
        {
            this.inverted = inverted;
            refreshButtonView();
        }
    }

    /**
     * Set the theme for the current button
     *
     * @param theme ARTheme to set to this button
     */
    @Override
    public void setARTheme(ARTheme theme) {
        // The theme is replaced and pushed to the children only when it differs from the current
        // one; the background is refreshed in every case.
        if (!theme.equals(this.getARTheme())|| this.getARTheme() == null)
        {
            this.theme = theme;
            ARTheme.recursivelyApplyARTheme(this, theme);
        }
        refreshButtonView();
    }

    /**
     * Set the Typeface used for button
     *
     * @param tf Typeface
     */
    public void setFont(Typeface tf){
        label.setTypeface(tf);
    }

    /**
     * Returns the ARTheme currently associated to this button
     *
     * @return current ARTheme associated to this button
     */
    public ARTheme getARTheme() {
        return theme;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void setBackgroundResource(int resid) {
        final Drawable drawable;
        // Same density rule as the backgroundImage attribute: above xhdpi, on API 15 and later,
        // the xhdpi variant is loaded.
        if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XHIGH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            drawable = getResources().getDrawableForDensity(resid, DisplayMetrics.DENSITY_XHIGH);
        }
        else
        {
            drawable = getResources().getDrawable(resid);
        }
        setBackground(drawable);
    }

    public ARImageView getLeftIcon() {
        return leftIcon;
    }

    public ARImageView getRightIcon() {
        return rightIcon;
    }

    /**
     * refreshButtonView re-themes the background; shouldResize defers the visibility and margin
     * update to the global layout listener.
     */
    public void setLeftIconResource(int resid){
        if (leftIcon != null)
        {
            leftIcon.setImageResource(resid);
            // Apply a proper theming to leftIcon button
            refreshButtonView();
            shouldResize = true;
        }
    }

    public void setRightIconResource(int resid){
        if (rightIcon != null)
        {
            rightIcon.setImageResource(resid);
            // Apply a proper theming to rightIcon button
            refreshButtonView();
            shouldResize = true;
        }
    }

    /**
     * Resizes at once, so the new text gets the current margins, gravity and font size.
     */
    public void setText(String textString){
        label.setTextAndRefresh(textString);
        shouldResize = true;
        resizeView();
    }

    /**
     * With resizeView false, only shouldResize records the pending resize for the global layout
     * listener.
     */
    public void setText(String textString, boolean resizeView){
        label.setTextAndRefresh(textString);
        shouldResize = true;
        if (resizeView)
        {
            resizeView();
        }
    }

    public String getText(){
        return label.getText().toString();
    }

    /**
     * Gravity setters only store the value; it takes effect at the next resizeView call.
     */
    public void setLeftIconGravity(int leftIconGravity){
        this.leftIconGravity = leftIconGravity;
    }

    public void setRightIconGravity(int rightIconGravity){
        this.rightIconGravity = rightIconGravity;
    }

    public void setTextGravity(int textGravity) {
        this.textGravity = textGravity;
    }

    /**
     * Arguments are stored as left, top, right, bottom margins and applied by resizeView.
     */
    public void setTextPadding(int left, int top, int right, int bottom){
        this.textPaddingTop = top;
        this.textPaddingBottom = bottom;
        this.textPaddingLeft = left;
        this.textPaddingRight = right;
        resizeView();
    }

    public void setLeftIconPadding(int left, int top, int right, int bottom){
        this.leftIconPaddingTop = top;
        this.leftIconPaddingBottom = bottom;
        this.leftIconPaddingLeft = left;
        this.leftIconPaddingRight = right;
        resizeView();
    }

    public void setRightIconPadding(int left, int top, int right, int bottom){
        this.rightIconPaddingTop = top;
        this.rightIconPaddingBottom = bottom;
        this.rightIconPaddingLeft = left;
        this.rightIconPaddingRight = right;
        resizeView();
    }

    /**
     * Children are enabled or disabled along with the button, and the background is re-themed.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        label.setEnabled(enabled);

        if (leftIcon != null)
        {
            leftIcon.setEnabled(enabled);
        }

        if (rightIcon != null)
        {
            rightIcon.setEnabled(enabled);
        }

        refreshButtonView();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDetachedFromWindow() {
        // Cancel asynchronous background tasks using the ARButton hashcode
        AsyncLoader.cancelBackgroundTask("" + hashCode());
        // Removes both layout listeners in case they never fired, so they cannot run after
        // detaching.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
        } else {
            getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        }
        removeOnLayoutChangeListener(onLayoutChangeListener);
        super.onDetachedFromWindow();
    }

    @Override
    public void setBackground(final Drawable background)
    {
        // Keeps the raw drawable so getBackground and refreshButtonView always start from the
        // unthemed source.
        sourceDrawable = background;

        // theme is still null while the superclass constructor runs, so a background set then is
        // shown unthemed.
        if (theme != null) {
            AsyncLoader.runOnBackgroundThread(new Runnable() {
                @Override
                public void run()
                {
                    final Drawable themedBackground = ARThemeToAndroidUtils.getThemedDrawable(theme, background, inverted, ARThemeToAndroidUtils.STATES_DEFAULT);
                    AsyncLoader.runOnUIThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setBackgroundInternal(themedBackground);
                        }
                    });
                }
            }, "" + hashCode());
        } else {
            setBackgroundInternal(background);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    protected void setBackgroundInternal(Drawable background) {
        // Goes to the platform setters directly, bypassing the overridden setBackground, so the
        // themed result neither replaces sourceDrawable nor gets themed again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            setBackgroundDrawable(background);
        }
        else
        {
            super.setBackground(background);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (this.isEnabled())
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                // getLeft and getTop are in parent coordinates, while event X and Y are relative
                // to this view, hence the offsets below.
                arButtonField = new Rect(getLeft(), getTop(), getRight(), getBottom());
                setPressed(true);
                onButtonPressed();
            }

            if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                // Example: with left 100 and x 30 the test point is 130, inside the rect; each
                // move outside the rect calls onButtonReleased again.
                if (arButtonField == null || !arButtonField.contains(getLeft() + (int)event.getX(), getTop() + (int)event.getY()))
                    onButtonReleased();
            } else if (event.getAction() == MotionEvent.ACTION_UP)
                onButtonReleased();
            else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                onButtonReleased();
        }

        // Always delegates, so the platform still handles click dispatch and pressed state.
        return super.onTouchEvent(event);
    }


    /**
     * The button registers itself as its own click listener; this default does nothing.
     */
    @Override
    public void onClick(View view)
    {
    }

    /*
     * These methods do nothing by default
     * and are intended to be overridden by subclasses
     */
    protected void onButtonPressed()
    {}

    /**
     * Called on touch release, cancel, move outside the button and loss of focus.
     */
    protected void onButtonReleased()
    {}


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

        // A first pass gives the natural size that the ratio is derived from.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        // With a ratio set, the computed side is turned into an EXACTLY spec, the children are
        // measured again with it, and setMeasuredDimension then overrides whatever that pass
        // measured.
        if (ratio != 0f)
        {
            // Computing size
            if (isWidthFixed)
            {
                // Example: width 300 with ratio 1.5 (3:2) gives height 200; under AT_MOST with a
                // measured height of 150, the smaller 150 wins.
                int ratioHeight = (int) (measuredWidth / ratio);

                if (heightMode == View.MeasureSpec.AT_MOST)
                {
                    measuredHeight = Math.min(ratioHeight, measuredHeight);
                } else
                {
                    measuredHeight = ratioHeight;
                }

                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY);
            }
            else if (isHeightFixed)
            {
                // Example: height 90 with ratio 16:9 gives width 160; under AT_MOST the smaller of
                // that and the measured width is kept.
                int ratioWidth = (int) (measuredHeight * ratio);

                if (widthMode == View.MeasureSpec.AT_MOST)
                {
                    measuredWidth = Math.min(ratioWidth, measuredWidth);
                } else
                {
                    measuredWidth = ratioWidth;
                }

                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY);
            }


            // Then re-applying a View measure
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Update measuredDimension
            setMeasuredDimension(measuredWidth, measuredHeight);
        }
    }

    /**
     * Pass-through to the platform value.
     */
    @Override
    protected int getSuggestedMinimumHeight() {
        return super.getSuggestedMinimumHeight();
    }

    /**
     * Pass-through to the platform value.
     */
    @Override
    protected int getSuggestedMinimumWidth() {
        return super.getSuggestedMinimumWidth();
    }

    /**
     * Tagged with hashCode so onDetachedFromWindow can cancel it; with no source drawable, a
     * state-list color drawable is built from the theme with color 0.
     */
    public void refreshButtonView()
    {
        AsyncLoader.runOnBackgroundThread(new Runnable()
        {
            @Override
            public void run()
            {
                final Drawable themedBackground;
                if (sourceDrawable != null){
                    themedBackground = ARThemeToAndroidUtils.getThemedDrawable(theme,
                            sourceDrawable, inverted, ARThemeToAndroidUtils.STATES_DEFAULT);
                } else {
                    themedBackground = ARThemeToAndroidUtils.arThemeToStateListColorDrawable(theme,0,ARThemeToAndroidUtils.STATES_DEFAULT);
                }
                AsyncLoader.runOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setBackgroundInternal(themedBackground);
                    }
                });
            }
        }, "" + hashCode());
    }

    /**
     * Only stores the drawable; it is shown at the next refreshButtonView.
     */
    protected void setSourceDrawable(Drawable sourceDrawable) {
        this.sourceDrawable = sourceDrawable;
    }


    /**
     * Casts each child's layout params to MarginLayoutParams; an icon without a drawable becomes
     * GONE, so it takes no space.
     */
    public void resizeView()
    {
        // Adjust left icon visibility
        if (leftIcon != null)
        {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) leftIcon.getLayoutParams();
            // Refresh leftIcon margins
            p.setMargins(leftIconPaddingLeft, leftIconPaddingTop, leftIconPaddingRight, leftIconPaddingBottom);
            leftIcon.setLayoutParams(p);

            leftIcon.setVisibility( (leftIcon.getDrawable() == null) ? View.GONE : View.VISIBLE);
            // Refresh leftIcon layout gravity
            setIconGravity(leftIcon, leftIconGravity);
        }

        // Adjust right icon visibility
        if (rightIcon != null)
        {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) rightIcon.getLayoutParams();
            p.setMargins(rightIconPaddingLeft, rightIconPaddingTop, rightIconPaddingRight, rightIconPaddingBottom);
            rightIcon.setLayoutParams(p);

            rightIcon.setVisibility( (rightIcon.getDrawable() == null) ? View.GONE : View.VISIBLE);
            // Refresh rightIcon layout gravity
            setIconGravity(rightIcon, rightIconGravity);
        }

        // Refresh label margins
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
        p.setMargins(textPaddingLeft, textPaddingTop, textPaddingRight, textPaddingBottom);
        label.setLayoutParams(p);

        // Refresh label layout gravity
        label.setGravity(textGravity);

        // Refresh button text size
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    /**
     * Only the vertical bits are kept: CENTER (0x11) masked with 0x70 gives CENTER_VERTICAL
     * (0x10).
     */
    protected void setIconGravity(ARImageView icon, int iconGravity)
    {
        int verticalGravity = iconGravity & Gravity.VERTICAL_GRAVITY_MASK;
        LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) icon.getLayoutParams();

        rlp.gravity = verticalGravity;
        icon.setLayoutParams(rlp);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Keyboard focus drives the same hooks as a touch press and release.
        if(hasFocus){
            onButtonPressed();
        } else {
            onButtonReleased();
        }
    }

    public int getFontSize() {
        return fontSize;
    }

    /**
     * resizeView reapplies every margin and gravity along with the new size.
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        resizeView();
    }

    /**
     * The field starts false, so a first call with false never reaches the label.
     */
    public void setSingleLine(boolean singleLine){
        if(this.singleLine != singleLine) {
            label.setSingleLine(singleLine);
            this.singleLine = singleLine;
        }
    }

    public void setMaxLines(int maxLines){
        this.maxLines = maxLines;
        label.setMaxLines(maxLines);
    }

    public void setAutoShrinkText(boolean autoShrink){
        this.autoResizeText = autoShrink;
        label.setSizeToFit(autoShrink);
    }

    public void setTextAllCaps(boolean allCaps){
        this.allCaps = allCaps;
        label.setAllCaps(allCaps);
    }

    public void setLeftIconWidth(int newWidth){
        this.leftIconWidth = newWidth;
        updateIconSizes();
    }

    public void setLeftIconHeight(int newHeight){
        this.leftIconHeight = newHeight;
        updateIconSizes();
    }

    public void setRightIconWidth(int newWidth){
        this.rightIconWidth = newWidth;
        updateIconSizes();
    }

    public void setRightIconHeight(int newHeight){
        this.rightIconHeight = newHeight;
        updateIconSizes();
    }

    /**
     * Negative sizes, including the -1 default, become WRAP_CONTENT; anything else is a pixel
     * size.
     */
    private void updateIconSizes(){
        if(leftIcon != null){
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) leftIcon.getLayoutParams();
            // Refresh width
            p.width = leftIconWidth < 0 ? LayoutParams.WRAP_CONTENT : leftIconWidth;
            // Refresh height
            p.height = leftIconHeight < 0 ? LayoutParams.WRAP_CONTENT : leftIconHeight;
            leftIcon.setLayoutParams(p);
        }
        if(rightIcon != null){
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) rightIcon.getLayoutParams();
            // Refresh width
            p.width = rightIconWidth < 0 ? LayoutParams.WRAP_CONTENT : rightIconWidth;
            // Refresh height
            p.height = rightIconHeight < 0 ? LayoutParams.WRAP_CONTENT : rightIconHeight;
            rightIcon.setLayoutParams(p);
        }
    }

}
