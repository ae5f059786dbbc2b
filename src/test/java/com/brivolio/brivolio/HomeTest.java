/*
 * Tests the home screen's two web view tabs, switching residence from the toolbar and from
 * Settings, and the push token upload. Each test signs in, then starts HomeActivity; loaded idles
 * the main looper and returns the last URL a web view loaded with its trailing ts parameter cut
 * off, so URLs compare exactly. Expected session queries are built from the stored token, the
 * encoded username and the property id.
 */
package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Home tabs, switching residence, the push token. */
public class HomeTest extends AppTestCase {

    /**
     * Application context used to read stored values through App.getString and to build intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void formsNotificationOpensTheFormsTabAndBulletinTabShowsNews() {
        signIn("bob@example.com", "bob123");
        // The email is URL-encoded and the token is read from storage after sign-in, so the
        // expected query matches what the tabs append.
        String session = "?username=bob%40example.com&token=" + App.getString(app, App.KEY_TOKEN, null)
                + "&propertyid=101";

        HomeActivity home = start(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("notificationtype", "Forms"));
        WebView bulletin = home.findViewById(R.id.bulletinWebView);
        WebView forms = home.findViewById(R.id.residentFormsWebView);

        // Only the forms URL ends with platform=android; the bulletin URL below carries no such
        // parameter.
        assertEquals(App.URL_RESIDENT_FORMS + session + "&platform=android", loaded(forms));
        assertEquals(View.VISIBLE, forms.getVisibility());
        assertEquals(View.GONE, bulletin.getVisibility());

        home.findViewById(R.id.bulletinButton).performClick();
        assertEquals(App.URL_NEWSLIST + session, loaded(bulletin));
        assertEquals(View.VISIBLE, bulletin.getVisibility());
        assertEquals(View.GONE, forms.getVisibility());
    }

    @Test
    public void adminSwitchesResidenceOnTheToolbarAndInSettings() {
        signIn("admin@example.com", "admin123");
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        Button residence = home.findViewById(R.id.residenceButton);
        assertEquals("SUNV", residence.getText().toString());
        // Both tabs are loaded before the switch so the test can show that each reloads for the
        // new residence.
        home.findViewById(R.id.formsButton).performClick();
        home.findViewById(R.id.bulletinButton).performClick();

        residence.performClick();
        String items = waitForDialogText("Current Residence");
        assertTrue(items, items.contains("SUNV\nHRB"));
        clickDialogItem(1);

        // KEY_CURRENT_PROPERTY holds the picked list position, here "1", not the id; the id 202
        // shows up in the reloaded URLs.
        assertEquals("1", App.getString(app, App.KEY_CURRENT_PROPERTY, null));
        assertEquals("HRB", residence.getText().toString());
        assertTrue(loaded(home.findViewById(R.id.bulletinWebView)).endsWith("&propertyid=202"));
        // The forms tab, loaded before the switch, is loaded again for the new residence.
        home.findViewById(R.id.formsButton).performClick();
        assertTrue(loaded(home.findViewById(R.id.residentFormsWebView)).endsWith("&propertyid=202&platform=android"));

        home.findViewById(R.id.settingsButton).performClick();
        // Settings is started from the intent Home fired, so it reads the same stored residence.
        SettingsActivity settings = start(SettingsActivity.class, nextStarted(home));
        TextView current = settings.findViewById(R.id.residenceTextView);
        assertEquals("Administrator", ((TextView) settings.findViewById(R.id.roleTextView)).getText().toString());
        assertEquals("Current Residence: HRB", current.getText().toString());

        settings.findViewById(R.id.currentResidenceRow).performClick();
        waitForDialogText("Current Residence");
        // Picking item 0 in Settings updates its own label and the residence button, and
        // getCurrentProperty then returns id 101.
        clickDialogItem(0);

        assertEquals("Current Residence: SUNV", current.getText().toString());
        assertEquals("SUNV", ((Button) settings.findViewById(R.id.residenceButton)).getText().toString());
        assertEquals("101", App.getCurrentProperty(settings).getId());
    }

    @Test
    public void pushTokenIsStoredAndSentWhenHomeResumes() {
        signIn("alice@example.com", "alice123");
        String pushToken = FirebaseInstanceId.getInstance().getToken();

        start(HomeActivity.class, new Intent(app, HomeActivity.class));
        // The token reaches the backend after Home starts, so the test waits until one is stored
        // for the user.
        waitUntil(() -> backend.fcmToken("alice@example.com") != null);

        assertEquals(pushToken, backend.fcmToken("alice@example.com"));
        assertEquals("android", backend.lastFields("api/update-fcm-token").get("devicetype"));
        assertEquals(pushToken, App.getString(app, App.KEY_FCMTOKEN, null));
        // Home also subscribes the device to the news topic.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("news"));
    }

    private static String loaded(WebView webView) {
        shadowOf(Looper.getMainLooper()).idle();
        // The pattern strips ts only where it ends the URL, after either ? or &, e.g.
        // "list?a=1&ts=123" becomes "list?a=1".
        return shadowOf(webView).getLastLoadedUrl().replaceFirst("[?&]ts=\\d+$", "");
    }
}
