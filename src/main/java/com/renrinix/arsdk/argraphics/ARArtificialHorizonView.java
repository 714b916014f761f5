package com.renrinix.arsdk.argraphics;
import android.content.Context;
import android.util.AttributeSet;
public class ARArtificialHorizonView extends android.view.View {
    public ARArtificialHorizonView(Context c) { super(c); }
    public ARArtificialHorizonView(Context c, AttributeSet a) { super(c, a); }
    public ARArtificialHorizonView(Context c, AttributeSet a, int d) { super(c, a, d); }
}
