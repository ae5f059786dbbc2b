/*
 * A WebView that, on every touch it receives, asks its parents not to intercept the gesture, so an
 * enclosing scrolling view does not take the scroll, then handles the event normally.
 */
package com.brivolio.brivolio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchyWebView extends WebView {
    public TouchyWebView(Context context) {
        super(context);
    }

    public TouchyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean onTouchEvent(MotionEvent event){
        this.requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }
}
