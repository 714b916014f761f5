package com.renrinix.arsdk.argraphics;
import android.content.Context;
import android.util.AttributeSet;
public class ARViewPagerIndicator extends android.view.View {
    public ARViewPagerIndicator(Context c) { super(c); }
    public ARViewPagerIndicator(Context c, AttributeSet a) { super(c, a); }
    public ARViewPagerIndicator(Context c, AttributeSet a, int d) { super(c, a, d); }
}
