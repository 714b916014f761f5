package com.renrinix.arsdk.argraphics;
import android.content.Context;
import android.util.AttributeSet;
public class ARTableViewCell extends android.widget.LinearLayout {
    public ARTableViewCell(Context c) { super(c); }
    public ARTableViewCell(Context c, AttributeSet a) { super(c, a); }
    public ARTableViewCell(Context c, AttributeSet a, int d) { super(c, a, d); }
}
