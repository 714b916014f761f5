package com.renrinix.arsdk.argraphics;
import android.content.Context;
import android.util.AttributeSet;
public class ARProgressBar extends android.view.View {
    public ARProgressBar(Context c) { super(c); }
    public ARProgressBar(Context c, AttributeSet a) { super(c, a); }
    public ARProgressBar(Context c, AttributeSet a, int d) { super(c, a, d); }
}
