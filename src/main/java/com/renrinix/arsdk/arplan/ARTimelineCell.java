package com.renrinix.arsdk.arplan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renrinix.arsdk.argraphics.ARColorSet;
import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;

/**
 * The ARTimelineCell layout is a themed cell layout, based on LinearLayout
 * 
 *
 * It holds:
 * <ul>
 * <li>integrated theming via ARTheme.</li>
 * <li>integrated ARImageViews for icons and a button</li>
 * <li>a background layout colored according to the current state</li>
 * <li>integrated ARLabels to display a name and a value.</li>
 * </ul>
 * 
 * 
 */
public class ARTimelineCell extends LinearLayout
{
    /** ARImageView to display an icon */
    private ARImageView iconImageView;
    /** ARImageView to display an icon */
    private ARImageView iconImageView2;
    /** ARImageView to display an button on the right of the cell */
    private ARImageView buttonImageView;
    /** ARLabel to display a name on the right of the ARimageview display an icon */
    private ARLabel nameLabel;
    /** ARLabel to display a value on the right of the cell */
    private ARLabel valueLabel;

    /** theme style for the iconImageView view */
    private ARTheme iconImageTheme;
    /** theme style for the iconImageView2 view */
    private ARTheme iconImageTheme2;
    /** theme style for the buttonImageView view */
    private ARTheme buttonImageTheme;
    /** layout for the view */
    private ViewGroup backgroundLayout;

    /**
     * Drawable resource ids, 0 until a setter is called. A setter pushes the id to the matching
     * view only if that view is already set.
     */
    private int iconImageResource;
    private int iconImageResource2;
    private int buttonImageResource;
    /** highlighted */
    private boolean highlighted;
    /** If the view is enabled or not */
    private boolean enabled;
    /** defines the different theme attributes for each state. */
    private ARTheme theme;
    private int position;

    /**
     * Constructor
     *
     * @param context
     *            defines the content of the layout
     *
     * @param attrs
     *            contains the attributes from the layout's XML interface.
     *            (Links XML file to JAVA objects)
     */
    public ARTimelineCell(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        init();
    }

    /**
     * Constructor
     *
     * @param context
     *            defines the content of the layout
     */
    public ARTimelineCell(Context context)
    {
        this(context, null);
        init();
    }

    /**
     * Constructor
     *
     * @param context
     *            defines the content of the layout
     * @param attrs
     *            contains the attributes from the layout's XML interface.
     *            (Links XML file to JAVA objects)
     * @param style
     *            defines some style information of the layout.
     */
    public ARTimelineCell(Context context, AttributeSet attrs, int style)
    {
        super(context, attrs, style);
        init();
    }

    /**
     * Copy the content of another cell into this one
     *
     * @param cell
     *            cell to copy
     */
    public void init(ARTimelineCell cell)
    {
        if (cell.getIconImageView() != null) {
            this.iconImageView = new ARImageView(this.getContext());
            // The new icon view shows the source icon view's background drawable, not its image.
            iconImageView.setImageDrawable(cell.getIconImageView().getBackground());
        }
        if (cell.getButtonImageView() != null) {
            this.buttonImageView = new ARImageView(this.getContext());
            this.buttonImageView = cell.getButtonImageView();
        }
        // Labels are new objects holding a copy of the source text, so later text changes here do
        // not reach the source cell.
        if (cell.getNameLabel() != null) {
            this.nameLabel = new ARLabel(this.getContext());
            this.nameLabel.setTextAndRefresh(cell.getNameLabel().getText().toString());
        }
        if (cell.getValueLabel() != null) {
            this.valueLabel = new ARLabel(this.getContext());
            this.valueLabel.setTextAndRefresh(cell.getValueLabel().getText().toString());
        }

        this.iconImageResource = cell.getIconImageResource();
        this.buttonImageResource = cell.getButtonImageResource();

        // The background layout and the themes are shared by reference with the source cell, so
        // changing one of those objects affects both cells.
        this.backgroundLayout = cell.getBackgroundLayout();
        this.theme = cell.getARTheme();
        this.iconImageTheme = cell.getIconImageTheme();
        this.iconImageTheme2 = cell.getIconImageTheme2();
        this.buttonImageTheme = cell.getButtonImageTheme();

        // Applied last, once the layout and themes are in place.
        refreshTheme();
    }

    /**
     * Initialize the theme and the states
     */
    private void init()
    {
        // refreshTheme reads this theme without a null check, so it must stay non-null. After
        // setARTheme(null), any refresh would throw.
        this.theme = new ARTheme();
        this.enabled = true;
        this.highlighted = false;
    }

    /**
     * Get the icon image view
     *
     * @return ARImageView
     */

    public ARImageView getIconImageView()
    {
        return iconImageView;
    }

    /**
     * Set the icon image view
     *
     * @param imageView
     */
    public void setIconImageView(ARImageView imageView)
    {
        // Unlike setButtonImageView and setIconImageView2, this setter applies the themes right
        // away.
        iconImageView = imageView;
        refreshTheme();
    }
    /**
     * Get the button image view
     *
     * @return ARImageView
     */
    public ARImageView getButtonImageView()
    {
        return buttonImageView;
    }

    /**
     * Set the button image view
     *
     * @param imageView
     */
    public void setButtonImageView(ARImageView imageView)
    {
        // Only stores the view. Its theme is applied at the next refreshTheme call, for example
        // from setHighlighted or a theme setter.
        buttonImageView = imageView;
    }

    /**
     * Get the icon image theme
     *
     * @return ARTheme icon theme
     */
    public ARTheme getIconImageTheme()
    {
        return iconImageTheme;
    }

    /**
     * Set the icon theme and apply it to the icon image view.
     *
     * @param imageTheme
     *          theme of the icon
     */

    public void setIconImageTheme(ARTheme imageTheme)
    {
        iconImageTheme = imageTheme;
        refreshTheme();
    }
    /**
     * Get the second icon image theme
     *
     * @return ARTheme icon theme
     */
    public ARTheme getIconImageTheme2()
    {
        return iconImageTheme2;
    }
    /**
     * Set the second icon theme and apply it to the second icon image view.
     *
     * @param imageTheme
     *          theme of the second icon
     */

    public void setIconImageTheme2(ARTheme imageTheme)
    {
        iconImageTheme2 = imageTheme;
        refreshTheme();
    }

    /**
     * Get the button image theme
     *
     * @return ARTheme button theme
     */
    public ARTheme getButtonImageTheme()
    {
        return buttonImageTheme;
    }

    /**
     * Set the button image theme and apply it to the button image view.
     *
     * @param imageTheme
     *          theme of the button
     */

    public void setButtonImageTheme(ARTheme imageTheme)
    {
        buttonImageTheme = imageTheme;
        refreshTheme();
    }
    /**
     * Get the name label
     *
     * @return ARLabel
     */
    public ARLabel getNameLabel()
    {
        return nameLabel;
    }

    /**
     * Set the label
     *
     * @param label
     *            ARLabel
     */
    public void setNameLabel(ARLabel label)
    {
        nameLabel = label;
    }

    /**
     * Get the value label
     *
     * @return ARLabel
     */
    public ARLabel getValueLabel()
    {
        return valueLabel;
    }

    /**
     * Set the label
     *
     * @param label
     *            ARLabel
     */
    public void setValueLabel(ARLabel label)
    {
        valueLabel = label;
    }

    /**
     * Get the layout
     *
     * @return ViewGroup
     */
    public ViewGroup getBackgroundLayout()
    {
        return backgroundLayout;
    }

    /**
     * Set the layout
     *
     * @param background
     *            ViewGroup
     */
    public void setBackgroundLayout(ViewGroup background)
    {
        backgroundLayout = background;
        refreshTheme();
    }

    /**
     * Get the AR theme
     *
     * @return ARTheme
     */
    public ARTheme getARTheme()
    {
        return this.theme;
    }

    /**
     * Set the AR theme holding the color sets for the normal, highlighted and disabled states.
     *
     * @param theme
     *            theme of the cell
     */
    public void setARTheme(ARTheme theme)
    {
        this.theme = theme;
        refreshTheme();
    }

    /**
     * Refresh the content of component depending on the disabled and highlighted
     * states
     */
    private void refreshTheme()
    {
        // Disabled takes priority: a disabled cell uses the disabled set whether or not it is
        // highlighted.
        ARColorSet currentColorSet = theme.getColorSetDisabled();

        // Pick the color set matching the current state.
        if (isEnabled()) {
            if (isHighlighted()) {
                currentColorSet = theme.getColorSetHighlighted();
            } else {
                currentColorSet = theme.getColorSetNormal();
            }
        }

        // Only the background color comes from the color set. Each image view gets its whole
        // theme, and only when both the view and its theme are set.
        if (backgroundLayout != null) {
            backgroundLayout.setBackgroundColor(currentColorSet.getBackgroundColor());
        }
        if (buttonImageView != null && buttonImageTheme != null) {

            buttonImageView.setARTheme(buttonImageTheme);
        }
        if (iconImageView != null && iconImageTheme != null) {
            iconImageView.setARTheme(iconImageTheme);
        }
        if (iconImageView2 != null && iconImageTheme2 != null) {
            iconImageView2.setARTheme(iconImageTheme2);
        }
    }
    /**
     * Get the icon image resource
     * 
     * @return int icon image resource
     */
    public int getIconImageResource()
    {

        return iconImageResource;
    }

    /**
     * Set the icon image resource
     * 
     * @param imageToDisplay icon image resource
     */
    public void setIconImageResource(int imageToDisplay)
    {
        iconImageResource = imageToDisplay;
        // The id is stored even when no view is set yet, but setting the view later does not apply
        // it.
        if (iconImageView != null) {
            iconImageView.setImageResource(iconImageResource);
        }
    }
    /**
     * Get the second icon image resource
     *
     * @return int icon image resource
     */
    public int getIconImageResource2()
    {

        return iconImageResource2;
    }

    /**
     * Set the second icon image resource
     *
     * @param imageToDisplay icon image resource
     */
    public void setIconImageResource2(int imageToDisplay)
    {
        iconImageResource2 = imageToDisplay;
        if (iconImageView2 != null) {
            iconImageView2.setImageResource(iconImageResource2);
        }
    }

    /**
     * Get the button image resource
     * 
     * @return int button image resource
     */
    public int getButtonImageResource()
    {

        return this.buttonImageResource;
    }

    /**
     * Set the Button image resource
     * 
     * @param imageToDisplay image resource
     */
    public void setButtonImageResource(int imageToDisplay)
    {
        this.buttonImageResource = imageToDisplay;
        if (this.buttonImageView != null) {
            buttonImageView.setImageResource(this.buttonImageResource);
        }
    }

    /**
     * Get the highlighted status
     *
     * @return boolean
     */
    public boolean isHighlighted()
    {

        return this.highlighted;
    }

    /**
     * Set the highlighted status
     *
     * @param highlighted true or false
     */
    public void setHighlighted(boolean highlighted)
    {
        this.highlighted = highlighted;
        refreshTheme();
    }

    /**
     * Check if the cell is enabled.
     *
     * @return {@code true} if the cell is enabled.
     */
    @Override
    public boolean isEnabled()
    {
        // Reads this class's own flag, not the View's enabled state.
        return enabled;
    }

    /**
     * Set if the cell is enabled. The disabled color set of the {@link ARTheme} is used when the cell is disabled.
     *
     * @param enabled {@code true} to enable the cell, {@code false} to disable it.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        // Only stores the flag. The View's own enabled state is left as it was, and the colors
        // change at the next refreshTheme call.
        this.enabled = enabled;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public ARImageView getIconImageView2() {
        return iconImageView2;
    }

    public void setIconImageView2(ARImageView iconImageView2) {
        this.iconImageView2 = iconImageView2;
    }
}
