/*
 * Declares one callback that decides whether a WebView URL load is overridden.
 */
package com.brivolio.brivolio;

import android.webkit.WebView;

public interface WebViewListener {

    boolean shouldOverrideUrlLoading(WebView view, String url);
}
