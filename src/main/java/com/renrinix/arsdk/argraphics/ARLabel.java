package com.renrinix.arsdk.argraphics;
import android.content.Context;
import android.util.AttributeSet;
public class ARLabel extends android.widget.TextView {
    public ARLabel(Context c) { super(c); }
    public ARLabel(Context c, AttributeSet a) { super(c, a); }
    public ARLabel(Context c, AttributeSet a, int d) { super(c, a, d); }
}
