/*
 * Callback that ARPopupMenu invokes when an enabled item is clicked.
 */
package com.renrinix.freeflight3.popupmenu;

public interface ARPopupMenuListener {

    void arPopupMenuDidSelectItemAtIndex(ARPopupMenu arpm, ARPopupMenuItem item,
                                         int index);
}
