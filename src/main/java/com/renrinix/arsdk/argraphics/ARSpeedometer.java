package com.renrinix.arsdk.argraphics;
import android.content.Context;
import android.util.AttributeSet;
public class ARSpeedometer extends android.view.View {
    public ARSpeedometer(Context c) { super(c); }
    public ARSpeedometer(Context c, AttributeSet a) { super(c, a); }
    public ARSpeedometer(Context c, AttributeSet a, int d) { super(c, a, d); }
}
