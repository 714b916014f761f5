package com.renrinix.arsdk.argraphics;
import android.content.Context;
import android.util.AttributeSet;
public class ARSegmentedControl extends android.view.View {
    public ARSegmentedControl(Context c) { super(c); }
    public ARSegmentedControl(Context c, AttributeSet a) { super(c, a); }
    public ARSegmentedControl(Context c, AttributeSet a, int d) { super(c, a, d); }
}
