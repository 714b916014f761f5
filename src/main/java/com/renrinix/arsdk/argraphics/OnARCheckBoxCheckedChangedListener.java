package com.renrinix.arsdk.argraphics;

import android.view.View;

/**
 * ARCheckBox event listener
 */
public interface OnARCheckBoxCheckedChangedListener {
    /**
     * Callback for checked state change
     * @param checkedContainer View which is checkable
     * @param checked New checked state
     */
    void onCheckedChanged(View checkedContainer, boolean checked);
}
