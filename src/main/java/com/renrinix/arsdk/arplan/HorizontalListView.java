package com.renrinix.arsdk.arplan;
import android.content.Context;
import android.util.AttributeSet;
public abstract class HorizontalListView extends android.widget.AdapterView<android.widget.ListAdapter> {
    public HorizontalListView(Context c, AttributeSet a) { super(c, a); }
}
