package com.renrinix.arsdk.argraphics;
import android.content.Context;
import android.util.AttributeSet;
public class ARSlider extends android.view.View {
    public ARSlider(Context c) { super(c); }
    public ARSlider(Context c, AttributeSet a) { super(c, a); }
    public ARSlider(Context c, AttributeSet a, int d) { super(c, a, d); }
}
