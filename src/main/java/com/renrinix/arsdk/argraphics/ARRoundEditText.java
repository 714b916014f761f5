/*
 * Builds an editable text field with an optional icon on each side, inside a white rounded
 * background. Construction inflates the layout into this view, looks up the three children once
 * and keeps them in fields; every other method forwards to one of them. Icons start hidden and
 * become visible only when an image resource is set. setEnabled spreads the enabled state to all
 * three children.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Text field in a white pill with an icon on each side (layout arround_edittext_layout); an
 * icon is hidden until it is given an image.
 */
public class ARRoundEditText extends LinearLayout {

    private ARImageView leftIcon;
    private ARImageView rightIcon;
    private EditText editText;

    public ARRoundEditText(Context context) {
        super(context);
        initARRoundEditText(context);
    }

    public ARRoundEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initARRoundEditText(context);
    }

    public ARRoundEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initARRoundEditText(context);
    }

    private void initARRoundEditText(Context context) {
        setOrientation(HORIZONTAL);
        // With attachToRoot true the inflated children are added directly to this layout, which is
        // why findViewById below finds them on this view.
        LayoutInflater.from(context).inflate(R.layout.arround_edittext_layout, this, true);
        leftIcon = (ARImageView) findViewById(R.id.left_icon);
        rightIcon = (ARImageView) findViewById(R.id.right_icon);
        editText = (EditText) findViewById(R.id.center_edittext);

        // Dark icons on the white field.
        ARTheme iconTheme = new ARTheme();
        iconTheme.getColorSetNormal().setForegroundColor(Color.DKGRAY);
        iconTheme.getColorSetNormal().setBackgroundColor(Color.TRANSPARENT);
        // Both icons share this one theme object.
        leftIcon.setARTheme(iconTheme);
        rightIcon.setARTheme(iconTheme);
        // GONE rather than INVISIBLE, so a hidden icon takes no space and the text field can use
        // it.
        leftIcon.setVisibility(GONE);
        rightIcon.setVisibility(GONE);

        AutoRoundRectDrawable background = new AutoRoundRectDrawable();
        background.setBackgroundColor(Color.WHITE);
        setBackground(background);
    }

    public void setLeftIconResource(int resId) {
        leftIcon.setImageResource(resId);
        // Setting an image reveals the icon, and it stays visible afterwards.
        leftIcon.setVisibility(VISIBLE);
    }

    public void setRightIconResource(int resId) {
        rightIcon.setImageResource(resId);
        rightIcon.setVisibility(VISIBLE);
    }

    public void setLeftIconClickListener(View.OnClickListener listener) {
        leftIcon.setOnClickListener(listener);
    }

    public void setRightIconClickListener(View.OnClickListener listener) {
        rightIcon.setOnClickListener(listener);
    }

    public void setEditorActionListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }

    public EditText getEditText() {
        return editText;
    }

    public ARImageView getLeftIconImageView() {
        return leftIcon;
    }

    public ARImageView getRightIconImageView() {
        return rightIcon;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Each child keeps its own enabled flag, so the state is pushed to every child explicitly.
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
        leftIcon.setEnabled(enabled);
        rightIcon.setEnabled(enabled);
    }
}
