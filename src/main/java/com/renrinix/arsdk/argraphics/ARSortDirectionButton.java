package com.renrinix.arsdk.argraphics;
import android.content.Context;
import android.util.AttributeSet;
public class ARSortDirectionButton extends android.widget.LinearLayout {
    public ARSortDirectionButton(Context c) { super(c); }
    public ARSortDirectionButton(Context c, AttributeSet a) { super(c, a); }
    public ARSortDirectionButton(Context c, AttributeSet a, int d) { super(c, a, d); }
}
