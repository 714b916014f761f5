/*
 * Requests focus on the first touch of a gesture when the view lacks it, then lets WebView handle
 * the touch as usual, so text fields in the page can receive keyboard input.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that takes the focus when touched, so the text fields of its pages get the keyboard
 * even inside a fragment that holds the focus elsewhere.
 */
public class ARWebView extends WebView {

    public ARWebView(Context context) {
        super(context);
    }

    public ARWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ARWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acts only on ACTION_DOWN and only while unfocused, so moves and later taps go straight
        // through.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !hasFocus()) {
            requestFocus();
        }
        return super.onTouchEvent(event);
    }
}
