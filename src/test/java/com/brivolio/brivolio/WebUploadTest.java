/*
 * Tests that a web page's file input gets the image picked through the system chooser, on
 * BaseWebViewActivity and on ReportDefectDetailsActivity. upload calls the page's WebChromeClient
 * onShowFileChooser and checks that the chooser wraps an image GET_CONTENT request. It then
 * returns an image result and checks that the callback got that one Uri, and returns the request
 * code. The statics proxy is installed only around the defect page's uploads and is cleared in
 * finally, so the static field is reset even when an assertion fails.
 */
package com.brivolio.brivolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class WebUploadTest extends AppTestCase {

    /**
     * The page's file input opens the chooser; the picked file goes back to the page. Returns the
     * chooser's request code.
     */
    private static int upload(Activity screen, String name) throws Exception {
        WebView page = screen.findViewById(R.id.webView);
        // The method reference collects every Uri array the page's callback receives.
        List<Uri[]> received = new ArrayList<>();
        // A true return means the client has taken the request and will call the callback.
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, received::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());

        Intent picked = pickedImage(screen, name);
        // Delivers the image to the chooser's request; the callback then holds exactly one array
        // containing the picked Uri.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        assertEquals(1, received.size());
        assertArrayEquals(new Uri[]{picked.getData()}, received.get(0));
        return chooser.requestCode;
    }

    /**
     * Robolectric has no WebView provider, which FileChooserParams.parseResult asks; this one
     * answers as Chromium's does: the picked Uri, or null when nothing was picked.
     */
    private static void provideWebViewStatics(boolean install) throws Exception {
        // Stays null when install is false, which clears the static provider again.
        Object provider = null;
        if (install) {
            Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
            // Returns the picked Uri only for parseFileChooserResult with RESULT_OK and an Intent
            // that has data; every other method or case returns null.
            Object parser = Proxy.newProxyInstance(statics.getClassLoader(), new Class<?>[]{statics}, (proxy, method, args) ->
                    method.getName().equals("parseFileChooserResult") && (int) args[0] == Activity.RESULT_OK
                            && args[1] != null && ((Intent) args[1]).getData() != null ? new Uri[]{((Intent) args[1]).getData()} : null);
            Class<?> factory = Class.forName("android.webkit.WebViewFactoryProvider");
            // This provider proxy answers only getStatics; any other method returns null.
            provider = Proxy.newProxyInstance(factory.getClassLoader(), new Class<?>[]{factory},
                    (proxy, method, args) -> method.getName().equals("getStatics") ? parser : null);
        }
        // Sets the static provider field of WebViewFactory by reflection, so it stays set for
        // later tests until it is cleared.
        ReflectionHelpers.setStaticField(Class.forName("android.webkit.WebViewFactory"), "sProviderInstance", provider);
    }

    @Test
    public void pageFileInputsGetThePickedFile() throws Exception {
        signIn("alice@example.com", "alice123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        BaseWebViewActivity profile = start(BaseWebViewActivity.class,
                tap(home, "app://openwindow?url=" + App.URL_EDIT_PROFILE + "?title=Edit%20Profile"));
        assertEquals(BaseWebViewActivity.INPUT_FILE_REQUEST_CODE, upload(profile, "passport"));

        ReportDefectDetailsActivity defect = start(ReportDefectDetailsActivity.class,
                tap(home, "app://viewReportDefect?id=3&status=Open&cancomment=1"));
        provideWebViewStatics(true);
        try {
            assertEquals(MyWebChromeClient.REQUEST_SELECT_FILE, upload(defect, "crack"));
            // A second upload on the same screen shows the chooser works again after the first
            // result was delivered.
            assertEquals(MyWebChromeClient.REQUEST_SELECT_FILE, upload(defect, "crack2"));
        } finally {
            provideWebViewStatics(false);
        }
    }
}
