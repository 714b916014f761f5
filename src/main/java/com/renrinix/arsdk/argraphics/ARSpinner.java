package com.renrinix.arsdk.argraphics;
import android.content.Context;
import android.util.AttributeSet;
public class ARSpinner extends android.widget.ImageView {
    public ARSpinner(Context c) { super(c); }
    public ARSpinner(Context c, AttributeSet a) { super(c, a); }
    public ARSpinner(Context c, AttributeSet a, int d) { super(c, a, d); }
}
