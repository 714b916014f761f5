package com.renrinix.arsdk.arplan.dragsortlistview;
import android.content.Context;
import android.util.AttributeSet;
public class DragSortListView extends android.widget.ListView {
    public DragSortListView(Context c, AttributeSet a) { super(c, a); }
}
