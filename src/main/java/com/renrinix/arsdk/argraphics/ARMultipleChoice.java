/*
 * Shows a horizontal row of ARCheckBox buttons, one per distinct text, and lets any of them be
 * checked on its own. addElements creates the buttons and keeps them in boxes, in the same order
 * as the child views. checkElements and getCheckedElements read and write the checked state
 * through that list, matching buttons by their text. The theme and inverted flag are stored here
 * so that buttons added later start with the same look, and their setters also push them to every
 * existing button.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Row of toggle buttons, one per element, of which any number may be checked.
 */
public class ARMultipleChoice extends LinearLayout implements ARThemeProtocol {

    /**
     * Buttons in display order; every lookup, check and theme update walks this list.
     */
    private final List<ARCheckBox> boxes = new ArrayList<>();
    private ARTheme theme = new ARTheme();
    private boolean inverted = false;

    public ARMultipleChoice(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public ARMultipleChoice(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public ARMultipleChoice(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
    }

    /**
     * Adds a button for each element that has none yet, unchecked, after the existing ones.
     */
    public void addElements(List<String> elements) {
        for (String element : elements) {
            // A text that already has a button is skipped, including a repeat earlier in the same
            // list, so each text has at most one button.
            if (findBox(element) == null) {
                ARCheckBox box = new ARCheckBox(getContext());
                box.setText(element);
                box.setUncheckedImage(getResources().getDrawable(R.drawable.armultiplechoice_button));
                box.setCheckedImage(getResources().getDrawable(R.drawable.armultiplechoice_button));
                box.setARTheme(theme);
                box.setInverted(inverted);
                // Zero width with weight 1 gives every button an equal share of the row width left
                // after margins.
                LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                // Half the rounded corner size on every side, so neighbouring buttons end up one
                // full corner size apart.
                int margin = getResources().getDimensionPixelSize(R.dimen.multiplechoice_rounded_corner) / 2;
                params.setMargins(margin, margin, margin, margin);
                addView(box, params);
                boxes.add(box);
            }
        }
    }

    private ARCheckBox findBox(String element) {
        for (ARCheckBox box : boxes) {
            if (box.getText().equals(element)) {
                return box;
            }
        }
        return null;
    }

    /**
     * Checks exactly the given elements; the others are unchecked.
     */
    public void checkElements(String[] elements) {
        List<String> checked = Arrays.asList(elements);
        for (ARCheckBox box : boxes) {
            // Texts with no matching button are ignored.
            box.setChecked(checked.contains(box.getText()));
        }
    }

    /**
     * @return the checked elements, in the order of the buttons
     */
    public String[] getCheckedElements() {
        List<String> checked = new ArrayList<>();
        for (ARCheckBox box : boxes) {
            if (box.isChecked()) {
                checked.add(box.getText());
            }
        }
        return checked.toArray(new String[checked.size()]);
    }

    @Override
    public void setARTheme(ARTheme theme) {
        this.theme = theme;
        for (ARCheckBox box : boxes) {
            box.setARTheme(theme);
        }
    }

    public ARTheme getARTheme() {
        return theme;
    }

    @Override
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        for (ARCheckBox box : boxes) {
            box.setInverted(inverted);
        }
    }

    @Override
    public boolean isInverted() {
        return inverted;
    }
}
