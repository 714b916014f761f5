package com.renrinix.arsdk.argraphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Round rect slider with optional icon and label
 */
public class RoundRectSlider extends LinearLayout implements ARThemeProtocol {

    /**
     * Negative sizes mean "wrap content"; updateIconSize and the label width checks test for any
     * value below zero.
     */
    public static final int SIZE_WRAP_CONTENT = -1;

    private ImageView iconView;
    private TextView label;
    private Slider slider;
    private AutoRoundRectDrawable background;

    private boolean isVertical = false;

    /**
     * -1 means not set from XML or code, so the icon falls back to WRAP_CONTENT.
     */
    private int iconWidth = -1;
    private int iconHeight = -1;
    private int labelPadding = 0;
    private int iconPadding = 0;
    /**
     * -1 keeps the label's own text size; any other value is applied in pixels.
     */
    private float textSize = -1;
    private int labelWidth = -1;

    private ColorStateList mIconTintColorStateList;
    private ColorStateList mThumbTintColorStateList;
    private ColorStateList mTrackTintColorStateList;
    private ColorStateList mProgressColorStateList;
    private ColorStateList mTextColorStateList;
    private ColorStateList mBackgroundColorStateList;

    public RoundRectSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public RoundRectSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundRectSlider(Context context) {
        this(context, null);
    }

    /**
     * Inflate the view and init it's elements
     * @param context The context of the view
     * @param attrs The attributes for the view
     */
    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Children are attached to this layout itself, so rearrangeOrientation can remove and
        // re-add them in a different order.
        inflater.inflate(R.layout.round_rect_slider_layout, this, true);

        slider = (Slider) findViewById(R.id.arroundrectslider_slider);
        iconView = (ImageView) findViewById(R.id.arroundrectslider_icon);
        label = (TextView) findViewById(R.id.arroundrectslider_label);

        TypedArray customAttributes = context.obtainStyledAttributes(attrs, R.styleable.RoundRectSlider, 0, 0);

        for (int i = 0; i < customAttributes.getIndexCount(); i++) {
            int attr = customAttributes.getIndex(i);

            if (attr == R.styleable.RoundRectSlider_sliderIconDrawable) {
                iconView.setImageDrawable(customAttributes.getDrawable(attr));
            }  else if (attr == R.styleable.RoundRectSlider_sliderIconWidth) {
                iconWidth = customAttributes.getDimensionPixelSize(attr, -1);
            } else if (attr == R.styleable.RoundRectSlider_sliderIconHeight) {
                iconHeight = customAttributes.getDimensionPixelSize(attr, -1);
            } else if (attr == R.styleable.RoundRectSlider_sliderLabelWidth) {
                labelWidth = customAttributes.getDimensionPixelSize(attr, -1);
            } else if (attr == R.styleable.RoundRectSlider_sliderLabelSidePadding) {
                labelPadding = customAttributes.getDimensionPixelOffset(attr, 0);
            } else if (attr == R.styleable.RoundRectSlider_sliderIconSidePadding) {
                iconPadding = customAttributes.getDimensionPixelOffset(attr, 0);
            } else if (attr == R.styleable.RoundRectSlider_sliderLabelTextSize) {
                textSize = customAttributes.getDimensionPixelSize(attr, -1);
            } else if (attr == R.styleable.RoundRectSlider_sliderIconTint) {
                mIconTintColorStateList = customAttributes.getColorStateList(attr);
            } else if (attr == R.styleable.RoundRectSlider_sliderThumbTint) {
                mThumbTintColorStateList = customAttributes.getColorStateList(attr);
            } else if (attr == R.styleable.RoundRectSlider_sliderTrackTint) {
                mTrackTintColorStateList = customAttributes.getColorStateList(attr);
            } else if (attr == R.styleable.RoundRectSlider_sliderProgressTint) {
                mProgressColorStateList = customAttributes.getColorStateList(attr);
            } else if (attr == R.styleable.RoundRectSlider_sliderLabelTextColor) {
                mTextColorStateList = customAttributes.getColorStateList(attr);
            } else if (attr == R.styleable.RoundRectSlider_sliderBackgroundColor) {
                mBackgroundColorStateList = customAttributes.getColorStateList(attr);
            }
        }

        // The typed array must be recycled once read; all values needed later have already been
        // copied into fields.
        customAttributes.recycle();

        background = new AutoRoundRectDrawable();
        // The layout editor cannot resolve app colors, so a fixed semi-transparent black stands in
        // for the track background there.
        if (isInEditMode()) {
            background.setBackgroundColor(Color.argb(119, 0, 0, 0));
        } else {
            background.setBackgroundColor(getResources().getColor(R.color.piloting_settings_track_bg_color));
        }
        setBackgroundInternal(background);

        if (textSize != -1) {
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        // Must run after the attribute loop so the color lists and sizes read from XML are known
        // before colors and layout are applied.
        initTheme();

        updateIconSize();
        updateColors();
        // Applies the XML orientation once the children exist; the setOrientation override may be
        // called by the superclass constructor before init, when the children are still null.
        rearrangeOrientation(this.getOrientation());
    }

    @SuppressLint("NewApi")
    protected void setBackgroundInternal(Drawable background) {
        // setBackground only exists from Jelly Bean on, so older platforms use the deprecated
        // setBackgroundDrawable.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(background);
        } else {
            super.setBackground(background);
        }
    }

    private void initTheme() {
    }

    private void updateTheme() {
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        rearrangeOrientation(orientation);
    }

    /**
     * Set the size of the space between the label and the slider.
     * Depending on the orientation, the size can either be left or right as well as top or bottom
     * @param padding size of the padding in pixel.
     */
    public void setLabelSidePadding(int padding) {
        this.labelPadding = padding;
        rearrangePaddings();
    }

    /**
     * Set the size of the space between the icon and the slider.
     * Depending on the orientation, the size can either be left or right as well as top or bottom
     * @param padding size of the padding in pixel.
     */
    public void setIconSidePadding(int padding) {
        this.iconPadding = padding;
        rearrangePaddings();
    }

    /**
     * Set the width of the label.
     * This is mostly useful if the text alignment has been changed
     * @param width the label width in pixel.
     */
    public void setLabelWidth(int width)
    {
        this.labelWidth = width;
        rearrangePaddings();
    }

    private void updateColors() {
        if (mIconTintColorStateList != null && iconView.getDrawable() != null) {
            Drawable drawable = DrawableCompat.wrap(iconView.getDrawable());
            DrawableCompat.setTintList(drawable, mIconTintColorStateList);
        }

        // The wrapped thumb drawable is set back on the slider because the tint is applied to the
        // wrapper, not to the original drawable.
        if (mThumbTintColorStateList != null && slider.getThumbDrawable() != null) {
            Drawable drawable = DrawableCompat.wrap(slider.getThumbDrawable());
            DrawableCompat.setTintList(drawable, mThumbTintColorStateList);
            slider.setThumbDrawable(drawable);
        }

        if (mThumbTintColorStateList != null) {
            slider.setArrowColor(mThumbTintColorStateList);
        }

        if (mTrackTintColorStateList != null && slider.getTrackDrawable() != null) {
            Drawable drawable = DrawableCompat.wrap(slider.getTrackDrawable());
            // mutate keeps the tint from spreading to other views sharing the same drawable state.
            DrawableCompat.setTintList(drawable.mutate(), mTrackTintColorStateList);
            slider.setTrackDrawable(drawable);
        }

        // Unlike thumb and track, the wrapped progress drawable is not set back on the slider.
        if (mProgressColorStateList != null && slider.getProgressDrawable() != null) {
            Drawable drawable = DrawableCompat.wrap(slider.getProgressDrawable());
            DrawableCompat.setTintList(drawable.mutate(), mProgressColorStateList);
        }

        if (mTextColorStateList != null) {
            label.setTextColor(mTextColorStateList);
        }

        // Replaces the background set in init with a tinted wrapper of the round rect drawable.
        if (mBackgroundColorStateList != null) {
            Drawable drawable = DrawableCompat.wrap(background.getDrawable());
            DrawableCompat.setTintList(drawable.mutate(), mBackgroundColorStateList);
            setBackgroundInternal(drawable);
        }
    }

    /**
     * Set icon drawable
     * @param resource resource id of the drawable to use
     */
    public void setIconResource(int resource) {
        iconView.setImageResource(resource);
    }

    /**
     * Set icon drawable
     * @param drawable drawabale to use
     */
    public void setIconDrawable(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    public Slider getSlider() {
        return slider;
    }

    public TextView getLabel() {
        return label;
    }

    /**
     * Set the gradient (progress color) of the slider in function of the progress
     * Usage :
     * setGradient(new int[]{Color.RED, Color.YELLOW, Color.CYAN, Color.BLUE, Color.TRANSPARENT},
     *            new float[]{0f, 0.25f, 0.5f, 0.75f, 1f});
     * @param colors the colors to set
     * @param positions relative progress for the position of each color
     *                  in the progress bar (to define the gradient drawing)
     */
    public void setGradient(int[] colors, float[] positions) {
        // Built with the current orientation; a later orientation change does not rebuild this
        // drawable.
        GradientScaleDrawable gradientDrawable = new GradientScaleDrawable(getContext(), colors, positions, isVertical);
        // Theming is turned off first so the slider's own progress tint does not override the
        // gradient colors.
        slider.setProgressBarThemingEnabled(false);
        slider.setProgressDrawingMode(Slider.PROGRESS_DRAW_CROP);
        slider.setProgressBarDrawable(gradientDrawable);
    }

    /**
     * Set the gradient (track color) of the slider
     * Usage :
     * setTrackGradient(new int[]{Color.RED, Color.YELLOW, Color.CYAN, Color.BLUE},
     *            new float[]{0f, 0.33f, 0.66f, 1f});
     * @param colors the colors of the gradient to set
     * @param positions relative position of each color in the gradient with 0 being the start of the progress bar and 1 being the end
     */
    public void setTrackGradient(int[] colors, float[] positions) {
        GradientScaleDrawable gradientDrawable = new GradientScaleDrawable(getContext(), colors, positions, isVertical);
        slider.setTrackThemingEnabled(false);
        slider.setTrackDrawable(gradientDrawable);
    }

    /**
     * Rearrange the elements of the slider according to the orientation
     * @param orientation Orientation provided by the super method, either 0 for horizontal, or 1 for vertical
     */
    private void rearrangeOrientation(int orientation) {
        boolean newIsVertical = (orientation == VERTICAL);

        // Can be called through setOrientation during superclass construction, before init has
        // found the children; nothing is rearranged then.
        if (label == null || slider == null || iconView == null) {
            return;
        }

        isVertical = newIsVertical;

        // All three children are detached and re-added so the visual order follows the
        // orientation: label, slider, icon top to bottom when vertical, icon, slider, label left
        // to right when horizontal.
        removeView(label);
        removeView(slider);
        removeView(iconView);

        LinearLayout.LayoutParams labelParams;
        LinearLayout.LayoutParams sliderParams;
        LinearLayout.LayoutParams iconParams;

        if (isVertical) {
            addView(label);
            addView(slider);
            addView(iconView);

            slider.setOrientation(Slider.ORIENTATION_VERTICAL);
            labelParams = (LinearLayout.LayoutParams) label.getLayoutParams();
            labelParams.height = LayoutParams.WRAP_CONTENT;
            labelParams.width = LayoutParams.MATCH_PARENT;
            label.setLayoutParams(labelParams);

            sliderParams = (LinearLayout.LayoutParams) slider.getLayoutParams();
            sliderParams.height = LayoutParams.WRAP_CONTENT;
            sliderParams.width = LayoutParams.MATCH_PARENT;
            slider.setLayoutParams(sliderParams);

            iconParams = (LinearLayout.LayoutParams) iconView.getLayoutParams();
            iconParams.gravity = Gravity.CENTER_HORIZONTAL;
            iconView.setLayoutParams(iconParams);
        } else {
            addView(iconView);
            addView(slider);
            addView(label);

            slider.setOrientation(Slider.ORIENTATION_HORIZONTAL);
            labelParams = (LinearLayout.LayoutParams) label.getLayoutParams();
            labelParams.height = LayoutParams.MATCH_PARENT;

            // A negative labelWidth keeps WRAP_CONTENT; otherwise it is a fixed pixel width, e.g.
            // 120 gives a 120 px label.
            labelParams.width = labelWidth < 0 ? LayoutParams.WRAP_CONTENT : labelWidth;
            label.setLayoutParams(labelParams);

            sliderParams = (LinearLayout.LayoutParams) slider.getLayoutParams();
            sliderParams.height = LayoutParams.MATCH_PARENT;
            sliderParams.width = LayoutParams.WRAP_CONTENT;
            slider.setLayoutParams(sliderParams);

            iconParams = (LinearLayout.LayoutParams) iconView.getLayoutParams();
            iconParams.gravity = Gravity.CENTER_VERTICAL;
            iconView.setLayoutParams(iconParams);
        }
        // Margins are recomputed because the side that receives each padding changes with the
        // orientation.
        rearrangePaddings();
    }

    /**
     * Rearrange the paddings of the slider according to the orientation
     */
    public void rearrangePaddings() {
        LinearLayout.LayoutParams labelParams;
        LinearLayout.LayoutParams iconParams;
        // Each branch clears the margin used by the other orientation so switching orientation
        // leaves no stale spacing.
        if (isVertical) {
            labelParams = (LinearLayout.LayoutParams) label.getLayoutParams();
            labelParams.width = LayoutParams.MATCH_PARENT;
            labelParams.topMargin = labelPadding;
            // Vertical padding goes above the label; the horizontal right margin is cleared.
            labelParams.rightMargin = 0;

            label.setLayoutParams(labelParams);

            iconParams = (LinearLayout.LayoutParams) iconView.getLayoutParams();
            iconParams.bottomMargin = iconPadding;
            iconParams.leftMargin = 0;
            iconView.setLayoutParams(iconParams);
        } else {
            labelParams = (LinearLayout.LayoutParams) label.getLayoutParams();
            labelParams.width = (labelWidth < 0) ? LayoutParams.WRAP_CONTENT : labelWidth;
            labelParams.topMargin = 0;
            // Horizontal label padding goes on its right, away from the slider, which precedes it.
            labelParams.rightMargin = labelPadding;

            label.setLayoutParams(labelParams);

            iconParams = (LinearLayout.LayoutParams) iconView.getLayoutParams();
            iconParams.bottomMargin = 0;
            // Horizontal icon padding goes on its left, away from the slider, which follows it.
            iconParams.leftMargin = iconPadding;
            iconView.setLayoutParams(iconParams);
        }
    }

    /**
     * Pass a negative width or height to wrap the icon's content on that axis.
     */
    public void setIconDimensions(int width, int height) {
        this.iconWidth = width;
        this.iconHeight = height;
        updateIconSize();
    }

    private void updateIconSize() {
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) iconView.getLayoutParams();
        p.width = iconWidth < 0 ? LayoutParams.WRAP_CONTENT : iconWidth;
        p.height = iconHeight < 0 ? LayoutParams.WRAP_CONTENT : iconHeight;
        iconView.setLayoutParams(p);
    }

    @Override
    public void setARTheme(ARTheme themeToSet) {
        updateTheme();
    }

    @Override
    public void setInverted(boolean invertedToSet) {
    }

    @Override
    public boolean isInverted() {
        return false;
    }
}
