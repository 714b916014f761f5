package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Parrot's Android EditText extension.
 * 
 */
public class AREditText extends EditText implements ARThemeProtocol {

	private boolean inverted = false, highlighted = false;
	private boolean forceNumber, forcePositiveNumber;
    private boolean forcePositiveDecimal, forceDecimal;
    private ARTheme theme;

    /**
	 * Instantiate a new AREditText
	 * 
	 * @param context
	 *            the Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 */
	public AREditText(Context context) {
		super(context);
        // theme must be set before refresh, which dereferences it.
        theme = getDefaultARTheme();
		refresh();
	}

	/**
	 * Instantiate a new AREditText
	 * 
	 * @param context
	 *            the Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs
	 *            an AttributeSet passed to our parent.
	 */
	public AREditText(Context context, AttributeSet attrs) {

		super(context, attrs);
        theme = getDefaultARTheme();
		refresh();
	}

    /**
     * Normal and highlighted colors are the same; the disabled set is left as new ARTheme()
     * provides it.
     */
    public ARTheme getDefaultARTheme() {
        ARTheme theme = new ARTheme();

        theme.getColorSetNormal().setBackgroundColor(Color.LTGRAY);
        theme.getColorSetNormal().setTextColor(Color.WHITE);
        theme.getColorSetHighlighted().setBackgroundColor(Color.LTGRAY);
        theme.getColorSetHighlighted().setTextColor(Color.WHITE);

        return theme;
    }

	public ARTheme getARTheme() {
		return this.theme;
	}

	@Override
	public void setARTheme(ARTheme theme) {
		this.theme = theme;
		this.refresh();
	}

	/**
	 * Set the text field graphics and input type based on the ARTheme and flags
	 */
	public void refresh() {
        // Disabled colors are used unless the field is enabled. When enabled, highlighted takes
        // precedence over normal.
        ARColorSet colorSet = theme.getColorSetDisabled();

        if (this.isEnabled()) {
            if (this.isHighlighted()) {
                colorSet = theme.getColorSetHighlighted();
            }
            else {
                colorSet = theme.getColorSetNormal();
            }
        }

        this.setBackgroundColor(colorSet.getBackgroundColor());
        this.setTextColor(colorSet.getTextColor());

        // Flags are checked in this order: decimal, number, positive number, positive decimal; the
        // first one set wins. For example, forceDecimal together with forcePositiveNumber gives
        // signed decimal input. With no flag set the input type is left unchanged, so clearing
        // every flag does not restore plain text input.
        if (forceDecimal) {
        	this.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (forceNumber) {
            this.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (forcePositiveNumber) {
            this.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (forcePositiveDecimal) {
            this.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
    }

    public void setForceNumber(boolean forceNumber) {
        this.forceNumber = forceNumber;
        this.refresh();
    }

    public void setForcePositiveNumber(boolean forcePositiveNumber) {
        this.forcePositiveNumber = forcePositiveNumber;
        this.refresh();
    }

    public void setForceDecimal(boolean forceDecimal) { this.forceDecimal = forceDecimal; this.refresh(); }

    /**
	 * Check if the text field is highlighted
	 * 
	 * @return true if the text field is highlighted otherwise false
	 */
	public boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * Set if the text field is highlighted
	 * 
	 * @param highlighted
	 *            true to highlight the text field otherwise false
	 */
	public void setHighlighted(boolean highlighted) {
		// Does not call refresh; the highlighted colors appear only at the next refresh.
		this.highlighted = highlighted;
	}

	@Override
	public boolean isInverted() {
		return inverted;
	}

	@Override
	public void setInverted(boolean inverted) {
		this.inverted = inverted;
	}

    public boolean isForcePositiveDecimal() {
        return forcePositiveDecimal;
    }

    public void setForcePositiveDecimal(boolean forcePositiveDecimal) {
        this.forcePositiveDecimal = forcePositiveDecimal;
        this.refresh();
    }
}
