/*
 * A popup-menu cell that inflates an icon and a label from its own layout and exposes setters and
 * getters for them. initCell binds both child views before running the base initialization, and
 * setEnabled passes the enabled state on to both children.
 */
package com.renrinix.freeflight3.device.jumpingsumo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.renrinix.arsdk.argraphics.ARImageView;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.popupmenu.ARPopupMenuCell;

public class ARPopupMenuAnimationCell extends ARPopupMenuCell {

    private ARImageView iconImageView;
    private ARLabel textLabel;

    public ARPopupMenuAnimationCell(Context context) {
        super(context);
    }

    public ARPopupMenuAnimationCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ARPopupMenuAnimationCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initCell(Context context, AttributeSet attrs) {
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children are added to this cell and the returned
        // view is the cell itself.
        View view = mInflater.inflate(R.layout.arpopupmenu_animationcell, this, true);

        iconImageView = (ARImageView)view.findViewById(R.id.arpmac_iconimageview);
        textLabel = (ARLabel)view.findViewById(R.id.arpmac_textlabel);

        // The child views are already bound when the base initialization runs.
        super.initCell(context, attrs);
    }

    public void setIconImage(int resource) {
        iconImageView.setImageResource(resource);
    }

    public void setLabelText(String text) {
        textLabel.setTextAndRefresh(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The enabled state is copied to the icon and label so they follow the cell's state.
        iconImageView.setEnabled(enabled);
        textLabel.setEnabled(enabled);
    }

    public ARImageView getIconImage() {
        return iconImageView;
    }

    public ARLabel getTextLabel() {
        return textLabel;
    }
}
