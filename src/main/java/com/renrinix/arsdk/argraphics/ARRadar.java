package com.renrinix.arsdk.argraphics;
import android.content.Context;
import android.util.AttributeSet;
public class ARRadar extends android.view.View {
    public ARRadar(Context c) { super(c); }
    public ARRadar(Context c, AttributeSet a) { super(c, a); }
    public ARRadar(Context c, AttributeSet a, int d) { super(c, a, d); }
}
