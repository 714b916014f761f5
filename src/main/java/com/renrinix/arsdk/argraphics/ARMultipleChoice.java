package com.renrinix.arsdk.argraphics;
import android.content.Context;
import android.util.AttributeSet;
public class ARMultipleChoice extends android.widget.LinearLayout {
    public ARMultipleChoice(Context c) { super(c); }
    public ARMultipleChoice(Context c, AttributeSet a) { super(c, a); }
    public ARMultipleChoice(Context c, AttributeSet a, int d) { super(c, a, d); }
}
