/*
 * Checks how Home handles links that open something other than a form: web pages in
 * BaseWebViewActivity, the bundled page for sections not yet built, and chooser intents for files,
 * mail and phone links. openPage checks the intent's url extra, the title and that the loaded URL
 * is the page plus a ts parameter; chosen checks that the chooser wraps an ACTION_VIEW intent
 * carrying the link unchanged.
 */
package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OtherLinksTest extends AppTestCase {

    /** Starts the web page screen the link opened; checks its title and the page it loads. */
    private BaseWebViewActivity openPage(HomeActivity home, String link, String title, String page) {
        Intent intent = tap(home, link);
        assertEquals(BaseWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(page, intent.getStringExtra("url"));
        BaseWebViewActivity screen = start(BaseWebViewActivity.class, intent);
        assertEquals(title, ((TextView) screen.findViewById(R.id.titleTextView)).getText().toString());
        String loaded = shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
        // ts is joined with & when the page already has a query and with ? otherwise, e.g.
        // "notice?id=7" loads as "notice?id=7&ts=...".
        assertTrue(loaded, loaded.startsWith(page + (page.contains("?") ? "&ts=" : "?ts=")));
        return screen;
    }

    /** The chooser the link started, and the intent it offers. */
    private static Intent chosen(HomeActivity home, String link) {
        Intent chooser = tap(home, link);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals(link, target.getDataString());
        return target;
    }

    @Test
    public void newsWindowsUnknownLinksAndChoosers() throws Exception {
        signIn("alice@example.com", "alice123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String token = App.getString(home, App.KEY_TOKEN, null);

        openPage(home, "app://newsDetails?id=42", "Bulletin Details",
                App.URL_NEWS_DETAILS + "?newsid=42&username=alice%40example.com&token=" + token);
        String notice = App.HOSTPORT + "/web/notice?id=7&title=Water%20Supply%20Interruption";
        Intent window = tap(home, "app://openwindow?url=" + notice);
        // openwindow marks the page zoomable; its title comes from the URL's title parameter,
        // decoded.
        assertTrue(window.getBooleanExtra("zoomable", false));
        openPage(home, "app://openwindow?url=" + notice, "Water Supply Interruption", notice);

        // An unhandled section link opens the 404 asset, whose text reads Coming Soon.
        BaseWebViewActivity soon = openPage(home, "app://parcelLocker?id=3", "Coming Soon", "file:///android_asset/404.htm");
        try (InputStream in = soon.getAssets().open("404.htm")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Coming Soon"));
        }

        // A PDF link is offered with the application/pdf type set on the view intent.
        assertEquals("application/pdf", chosen(home, App.HOSTPORT + "/files/house-rules.pdf").getType());
        chosen(home, "mailto:office@sunrisevista.example");
        chosen(home, "tel:0312345678");
    }
}
