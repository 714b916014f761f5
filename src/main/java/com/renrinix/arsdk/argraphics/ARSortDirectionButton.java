/*
 * Shows a sort order as two arrows on one button. setSortMode stores the order, and updateArrows
 * gives full opacity to the matching arrow and DIM_ALPHA to the other. The arrows are looked up by
 * id in the layout that inflateButton inflates. Each constructor calls updateArrows after super,
 * so the first state is drawn with both arrows dim.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Button of a sort bar: a title with two arrows, up for the increasing order and down for the
 * decreasing one. The arrow of the current order is bright, the other dim; with no order both are
 * dim. An {@link ARSortDirectionButtonController} sets the orders of a group of such buttons.
 */
public class ARSortDirectionButton extends ARButton {

    public static final int SORT_NONE = 0;
    public static final int SORT_INCREASING = 1;
    public static final int SORT_DECREASING = 2;

    /**
     * Alpha of the arrow that is not the current order; it stays visible but faint.
     */
    private static final float DIM_ALPHA = 0.3f;

    private int sortMode = SORT_NONE;

    public ARSortDirectionButton(Context context) {
        super(context);
        updateArrows();
    }

    public ARSortDirectionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateArrows();
    }

    public ARSortDirectionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateArrows();
    }

    @Override
    protected void inflateButton(Context context, ViewGroup root) {
        LayoutInflater.from(context).inflate(R.layout.ar_sort_direction_button, root, true);
    }

    /**
     * @return SORT_NONE, SORT_INCREASING or SORT_DECREASING
     */
    public int getSortMode() {
        return sortMode;
    }

    public void setSortMode(int sortMode) {
        // There is no range check: any value other than SORT_INCREASING or SORT_DECREASING dims
        // both arrows, as SORT_NONE does.
        this.sortMode = sortMode;
        updateArrows();
    }

    private void updateArrows() {
        ARImageView normal = (ARImageView) findViewById(R.id.sortdirectionbutton_normal);
        ARImageView reverse = (ARImageView) findViewById(R.id.sortdirectionbutton_reverse);
        // The null checks let this run on a layout that lacks one of the arrows; that arrow is
        // then simply not updated.
        if (normal != null) {
            normal.setAlpha(sortMode == SORT_INCREASING ? 1f : DIM_ALPHA);
        }
        if (reverse != null) {
            reverse.setAlpha(sortMode == SORT_DECREASING ? 1f : DIM_ALPHA);
        }
    }
}
