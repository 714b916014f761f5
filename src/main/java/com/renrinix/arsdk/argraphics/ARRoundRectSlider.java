package com.renrinix.arsdk.argraphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

/**
 * Compound control that places an icon, an ARSlider and an ARLabel in one row or column on a
 * rounded background. Child order, sizes and margins are recomputed whenever the orientation or a
 * padding or width setting changes.
 */
public class ARRoundRectSlider extends LinearLayout implements ARThemeProtocol
{
    /**
     * Indicate to the component to use WRAP_CONTENT on it, when using {@link #setIconDimensions(int, int)}
     */
    public static final int SIZE_WRAP_CONTENT = -1;
    
    private ARSlider slider;
    
    private ARImageView iconView;
    
    private ARLabel label;
    
    private boolean isVertical = false;
    
    private int iconWidth = SIZE_WRAP_CONTENT;
    private int iconHeight = SIZE_WRAP_CONTENT;
    
    private int labelPadding = 0;
    private int iconPadding = 0;
    
    /**
     * -1 means no size was given in XML, so the label keeps the text size from its layout.
     */
    private float textSize = -1f;
    /**
     * Any negative width is turned into WRAP_CONTENT when layout params are applied.
     */
    private int labelWidth = SIZE_WRAP_CONTENT;
    
    private ARTheme theme;
    
    private AutoRoundRectDrawable background;
    
    
    public ARRoundRectSlider(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public ARRoundRectSlider(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ARRoundRectSlider(Context context)
    {
        this(context, null);
    }
    
    private void init(Context context, AttributeSet attrs)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true adds the children straight to this layout, so the
        // findViewById calls below can resolve them.
        inflater.inflate(R.layout.arroundrectslider_layout, this, true);
        
        slider = (ARSlider) findViewById(R.id.arroundrectslider_slider);
        iconView = (ARImageView) findViewById(R.id.arroundrectslider_icon);
        label = (ARLabel) findViewById(R.id.arroundrectslider_label);
        
        TypedArray customAttributes = context.obtainStyledAttributes(attrs, R.styleable.ARRoundRectSlider, 0 , 0);
        // Only attributes actually set in XML are visited, so the field defaults stay in place for
        // the rest.
        for(int i = 0; i < customAttributes.getIndexCount(); i++)
        {   
            int attr = customAttributes.getIndex(i);
            if(attr == R.styleable.ARRoundRectSlider_iconDrawable)
            {
                iconView.setImageDrawable(customAttributes.getDrawable(attr));
            }
            else if(attr == R.styleable.ARRoundRectSlider_iconWidth)
            {
                iconWidth = customAttributes.getDimensionPixelSize(attr, SIZE_WRAP_CONTENT);
            }
            else if(attr == R.styleable.ARRoundRectSlider_iconHeight)
            {
                iconHeight = customAttributes.getDimensionPixelSize(attr, SIZE_WRAP_CONTENT);
            }
            else if(attr == R.styleable.ARRoundRectSlider_labelWidth)
            {
                labelWidth = customAttributes.getDimensionPixelSize(attr, SIZE_WRAP_CONTENT);
            }
            else if(attr == R.styleable.ARRoundRectSlider_labelSidePadding)
            {
                labelPadding = customAttributes.getDimensionPixelOffset(attr, 0);
            }
            else if(attr == R.styleable.ARRoundRectSlider_iconSidePadding)
            {
                iconPadding = customAttributes.getDimensionPixelOffset(attr, 0);
            }
            else if(attr == R.styleable.ARRoundRectSlider_labelTextSize)
            {
                // Stored as a float and compared with -1f later. A declared size of exactly -1 px
                // would be read as "not set".
                textSize = customAttributes.getDimensionPixelSize(attr, -1);
            }
        }
        // The TypedArray must be recycled once all values have been read out of it.
        customAttributes.recycle();
        
        background = new AutoRoundRectDrawable();
        setBackgroundInternal(background);
        
        // Pixel units are used because getDimensionPixelSize already converted the value to
        // pixels.
        if(textSize != -1f)
        {
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        
        // The theme has to exist before setARTheme or updateTheme can run. Only the orientation
        // arrangement and the icon size are applied here, not the theme colours.
        initTheme();
        updateIconSize();
        // The children must be reordered to match the orientation set by the superclass
        // constructor or attributes. Until this runs, the view order is whatever the inflated
        // layout had.
        rearrangeOrientation(getOrientation());
    }
    
    @SuppressLint("NewApi")
    protected void setBackgroundInternal(Drawable background)
    {
        // setBackground only exists from API 16 on. Older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
        {
            setBackgroundDrawable(background);
        } 
        else
        {
            super.setBackground(background);
        }
    }
    
    private void initTheme()
    {
        this.theme = new ARTheme();
    }
    
    private void updateTheme()
    {
        // Only the normal colour set's background colour is used. Other theme states have no
        // effect on this control.
        background.setBackgroundColor(theme.getColorSetNormal().getBackgroundColor());
    }
    
    @Override
    public void setOrientation(int orientation)
    {
        // The superclass is updated first so that LinearLayout lays children out on the new axis
        // before they are reordered.
        super.setOrientation(orientation);
        rearrangeOrientation(orientation);
    }
    
    /**
     * Setter for the side padding of the label, in pixels
     * @param padding  The side padding of the label, in pixels
     */
    public void setLabelSidePadding(int padding)
    {
        labelPadding = padding;
        rearrangePaddings();
    }
    
    /**
     * Setter for the side padding of the icon, in pixels
     * @param padding  The side padding of the icon, in pixels
     */
    public void setIconSidePadding(int padding)
    {
        iconPadding = padding;
        rearrangePaddings();
    }
    
    /**
     * Setter for the width of label, in pixels
     * @param width  The width of the label, in pixels
     */
    public void setLabelWidth(int width)
    {
        labelWidth = width;
        rearrangePaddings();
    }
    
    /**
     * Setter for the resoruce of icon
     * @param resource  The drawable's resource, as if you used setImageResource method in ImageView
     */
    public void setIconResource(int resource)
    {
        iconView.setImageResource(resource);
    }
    
    /**
     * Setter for the drawable of the icon, the same as ImageView's setImageDrawable
     * @param drawable  The drawable, as if you would use setImageDrawable in ImageView
     */
    public void setIconDrawable(Drawable drawable)
    {
        iconView.setImageDrawable(drawable);
    }
    
    /**
     * Getter for the slider component
     * @return  ARSlider component
     */
    public ARSlider getSlider()
    {
        return slider;
    }
    
    /**
     * Getter for the label
     * @return  ARLabel component used for displaying description of the slider
     */
    public ARLabel getLabel()
    {
        return label;
    }
    
    /**
     * Set the gradient (or the array of colors) for the progress bar
     * @param colors  The array of colors used in gradient
     * @param positions  The positions of all colors, positions[i] is the position of colors[i] and each position has to
     * between 0.0 and 1.0 in increasing order
     */
    public void setGradient(int[] colors, float[] positions)
    {
        // The gradient is built for the current orientation. If the orientation changes
        // afterwards, the gradient is not rebuilt, so call this again after setOrientation.
        GradientScaleDrawable gradientDrawable = new GradientScaleDrawable(getContext(), colors, positions, isVertical);
        
        slider.setProgressBarThemingEnabled(false);
        // The crop drawing mode is the one used together with a custom progress drawable.
        slider.setProgressDrawingMode(Slider.PROGRESS_DRAW_CROP);
        slider.setProgressBarDrawable(gradientDrawable);
    }
    
    /**
     * Set the gradient (or the array of colors) for the slider's background (not the progress bar)
     * @param colors  The array of colors used in gradient
     * @param positions  The positions of all colors, positions[i] is the position of colors[i] and each position has to between 0.0 and 1.0 in increasing order
     */
    public void setTrackGradient(int[] colors, float[] positions)
    {
        GradientScaleDrawable gradientDrawable = new GradientScaleDrawable(getContext(), colors, positions, isVertical);
        
        slider.setTrackThemingEnabled(false);
        slider.setTrackDrawable(gradientDrawable);
    }
    
    private void rearrangeOrientation(int orientation)
    {
        boolean newIsVertical = orientation == LinearLayout.VERTICAL;
        
        // setOrientation can be called by the LinearLayout constructor before init has found the
        // children. Skipping here prevents a crash, and init calls this method again later.
        if(label != null && slider != null && iconView != null)
        {
            isVertical = newIsVertical;
            
            // All three children are removed and added back so their order follows the
            // orientation. Vertical gives label, slider, icon from top to bottom; horizontal gives
            // icon, slider, label from left to right.
            removeView(label);
            removeView(slider);
            removeView(iconView);
            LayoutParams params;
            
            if(isVertical)
            {
                addView(label);
                addView(slider);
                addView(iconView);
                
                slider.setOrientation(VERTICAL);
                
                params = (LayoutParams) label.getLayoutParams();
                params.height = LayoutParams.WRAP_CONTENT;
                params.width = LayoutParams.MATCH_PARENT;
                label.setLayoutParams(params);
                
                params = (LayoutParams) slider.getLayoutParams();
                params.height = LayoutParams.WRAP_CONTENT;
                params.width = LayoutParams.MATCH_PARENT;
                slider.setLayoutParams(params);
                
                params = (LayoutParams) iconView.getLayoutParams();
                params.gravity = Gravity.CENTER_HORIZONTAL;
                iconView.setLayoutParams(params);
            }
            else
            {
                addView(iconView);
                addView(slider);
                addView(label);
                
                slider.setOrientation(HORIZONTAL);
                
                params = (LayoutParams) label.getLayoutParams();
                params.height = LayoutParams.MATCH_PARENT;
                // For example, labelWidth 120 gives a fixed 120 px width, while SIZE_WRAP_CONTENT
                // (-1) gives WRAP_CONTENT.
                params.width = (labelWidth < 0) ? LayoutParams.WRAP_CONTENT : labelWidth;
                label.setLayoutParams(params);
                
                params = (LayoutParams) slider.getLayoutParams();
                params.height = LayoutParams.MATCH_PARENT;
                params.width = LayoutParams.WRAP_CONTENT;
                slider.setLayoutParams(params);
                
                params = (LayoutParams) iconView.getLayoutParams();
                params.gravity = Gravity.CENTER_VERTICAL;
                iconView.setLayoutParams(params);
            }
            
            // Margins depend on the orientation, so they are reapplied after every rearrangement.
            rearrangePaddings();
        }
    }
    
    
    /*
     * Rearranges paddings between elements.
     */
    public void rearrangePaddings()
    {
        // The margin used by the other orientation is zeroed each time, so stale spacing does not
        // carry over when the orientation is switched.
        LayoutParams params;
        
        if(isVertical)
        {
            params = (LayoutParams) label.getLayoutParams();
            params.width = LayoutParams.MATCH_PARENT;
            params.topMargin = labelPadding;
            params.rightMargin = 0;
            label.setLayoutParams(params);
            
            params = (LayoutParams) iconView.getLayoutParams();
            params.bottomMargin = iconPadding;
            params.leftMargin = 0;
            iconView.setLayoutParams(params);
        }
        else
        {
            params = (LayoutParams) label.getLayoutParams();
            // Applies the same width rule as rearrangeOrientation, so setLabelWidth takes effect
            // without a full rearrangement.
            params.width = (labelWidth < 0) ? LayoutParams.WRAP_CONTENT : labelWidth;
            params.topMargin = 0;
            params.rightMargin = labelPadding;
            label.setLayoutParams(params);
            
            params = (LayoutParams) iconView.getLayoutParams();
            params.bottomMargin = 0;
            params.leftMargin = iconPadding;
            iconView.setLayoutParams(params);
        }
    }
    
    /**
     * Setter for the icon's width and height, in pixels
     * @param width  The icon's width, in pixels. The value should be {@link ARRoundRectSlider#SIZE_WRAP_CONTENT} or a positive dimension in pixels
     * @param height  The icon's height, in pixels. The value should be {@link ARRoundRectSlider#SIZE_WRAP_CONTENT} or a positive dimension in pixels
     */
    public void setIconDimensions(int width, int height)
    {
        iconWidth = width;
        iconHeight = height;
        updateIconSize();
    }
    
    private void updateIconSize()
    {
        LayoutParams p = (LayoutParams) iconView.getLayoutParams();
        // Any negative value, not only SIZE_WRAP_CONTENT, is treated as wrap content.
        p.width = (iconWidth < 0) ? LayoutParams.WRAP_CONTENT : iconWidth;
        p.height = (iconHeight < 0) ? LayoutParams.WRAP_CONTENT : iconHeight;
        iconView.setLayoutParams(p);
    }

    /**
     * Inversion is not supported: the setter does nothing and isInverted always reports false.
     */
    @Override
    public void setInverted(boolean invertedToSet)
    {
    }

    @Override
    public boolean isInverted()
    {
        return false;
    }

    @Override
    public void setARTheme(ARTheme themeToSet)
    {
        this.theme = themeToSet;
        updateTheme();
    }
}
