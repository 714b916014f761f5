package com.renrinix.arsdk.argraphics;
import android.content.Context;
import android.util.AttributeSet;
public class ARSquareImageView extends android.widget.ImageView {
    public ARSquareImageView(Context c) { super(c); }
    public ARSquareImageView(Context c, AttributeSet a) { super(c, a); }
    public ARSquareImageView(Context c, AttributeSet a, int d) { super(c, a, d); }
}
