/*
 * WebView client for the home tabs: it shows the activity's progress bar when a page starts and
 * hides it when a page finishes, and shows a long toast with the error code and description when a
 * load fails. The constructor sets both ignore flags of MyWebViewClient to true. The static
 * clearWebView blanks a WebView before a new load, first through clearView called by reflection
 * and then, if that fails, by loading about:blank. The progress bar is looked up by id on the
 * owning activity at each event, and nothing happens once getActivity() returns null.
 */
package com.brivolio.brivolio;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.Method;

public class HomeWebViewClient extends MyWebViewClient {

    public HomeWebViewClient ( BaseActivity activity ) {
        super( activity );
        this.ignorePageStarted = true;
        this.ignorePageFinished = true;
    }

    /**
     * Any failure to find or invoke clearView leaves cleared false, so the about:blank load is the
     * fallback.
     */
    public static void clearWebView ( WebView webView ) {

        boolean cleared = false;

        try {
            Method method = WebView.class.getMethod( "clearView" );
            method.invoke( webView );
            cleared = true;
            Log.i( "HomeWebViewClient", "Called WebView.clearView() via reflection" );
        } catch ( Exception ex ) {
            App.logError( "Error calling webView.clearView() by reflection", ex );
        }

        if ( ! cleared ) {
            Log.i( "HomeWebViewClient", "Calling webView.loadUrl(\"about:blank\")" );
            webView.loadUrl( "about:blank" );
        }

    }

    @Override
    public void onPageFinished ( WebView view, String url ) {
        super.onPageFinished( view, url );

        Log.i( "HomeWebViewClient", "onPageFinished url=" + url );

        BaseActivity activity = getActivity();

        if ( activity == null ) {
            return;
        }

        // Looked up at each event rather than kept, and skipped if the layout has no progressBar.
        ProgressBar progressBar = (ProgressBar) activity.findViewById( R.id.progressBar );

        if ( null != progressBar ) {
            progressBar.setVisibility( View.INVISIBLE );
        }

    }

    @Override
    public void onPageStarted ( WebView view, String url, Bitmap favicon ) {
        super.onPageStarted( view, url, favicon );

        Log.i( "HomeWebViewClient", "onPageStarted url=" + url );

        BaseActivity activity = getActivity();

        if ( activity == null ) {
            return;
        }

        ProgressBar progressBar = (ProgressBar) activity.findViewById( R.id.progressBar );

        if ( null != progressBar ) {
            progressBar.setVisibility( View.VISIBLE );
        }

    }

    @Override
    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
        // Toast text example: errorCode -2 with description "net::ERR_NAME_NOT_RESOLVED" gives
        // "Connection error. errorCode=-2 description=net::ERR_NAME_NOT_RESOLVED".
        Toast.makeText( getActivity(), "Connection error. errorCode=" + errorCode + " description=" + description, Toast.LENGTH_LONG ).show();
    }

}
