/*
 * Adds nothing to ARTableViewCell. Each of the three standard view constructors passes its
 * arguments straight to the matching superclass constructor, so the cell can be created in code or
 * inflated from XML.
 */
package com.renrinix.freeflight3.popupmenu;

import android.content.Context;
import android.util.AttributeSet;

import com.renrinix.arsdk.argraphics.ARTableViewCell;

public class ARPopupMenuCell extends ARTableViewCell {

    public ARPopupMenuCell(Context context) {
        super(context);
    }

    public ARPopupMenuCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ARPopupMenuCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
