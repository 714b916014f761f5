package com.renrinix.arsdk.argraphics;
import android.content.Context;
import android.util.AttributeSet;
public class ARRoundEditText extends android.widget.LinearLayout {
    public ARRoundEditText(Context c) { super(c); }
    public ARRoundEditText(Context c, AttributeSet a) { super(c, a); }
    public ARRoundEditText(Context c, AttributeSet a, int d) { super(c, a, d); }
}
