package com.renrinix.arsdk.argraphics;
import android.content.Context;
import android.util.AttributeSet;
public class ARWebView extends android.webkit.WebView {
    public ARWebView(Context c) { super(c); }
    public ARWebView(Context c, AttributeSet a) { super(c, a); }
    public ARWebView(Context c, AttributeSet a, int d) { super(c, a, d); }
}
