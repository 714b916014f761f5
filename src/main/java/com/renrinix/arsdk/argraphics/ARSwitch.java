package com.renrinix.arsdk.argraphics;
import android.content.Context;
import android.util.AttributeSet;
public class ARSwitch extends android.widget.CompoundButton {
    public ARSwitch(Context c) { super(c); }
    public ARSwitch(Context c, AttributeSet a) { super(c, a); }
    public ARSwitch(Context c, AttributeSet a, int d) { super(c, a, d); }
}
