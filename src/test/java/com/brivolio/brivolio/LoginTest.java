/*
 * Tests the login screen: a credential login that stores session values and starts Home, a
 * rejected password, a stored session that forwards a tapped notification's extras straight to
 * Home, and the register and forgot-password buttons. openPage starts the web screen from the
 * intent a button fired and returns its title, a space and the loaded URL with a trailing ts
 * removed.
 */
package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Logging in, staying logged in, register and forgot password. */
public class LoginTest extends AppTestCase {

    @Test
    public void loginStoresTokenAndResidencesAndOpensHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView appName = login.findViewById(R.id.appNameTextView);
        // The app name is drawn with a custom typeface, not the default.
        assertNotEquals(Typeface.DEFAULT, appName.getTypeface());
        ((EditText) login.findViewById(R.id.emailField)).setText("bob@example.com");
        ((EditText) login.findViewById(R.id.passwordField)).setText("bob123");
        login.findViewById(R.id.loginButton).performClick();
        // Login finishes the screen once the server answers, so the test waits on isFinishing
        // before reading stored values.
        waitUntil(login::isFinishing);

        assertNotNull(App.getString(login, App.KEY_TOKEN, null));
        assertEquals("bob@example.com", App.getString(login, App.KEY_USERNAME, null));
        // The residence count is stored as a string, "1" for this user, and that single residence,
        // id 101, becomes current.
        assertEquals("1", App.getString(login, App.KEY_PROPERTY_COUNT, null));
        assertEquals("101", App.getCurrentProperty(login).getId());
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.emailField)).setText("bob@example.com");
        ((EditText) login.findViewById(R.id.passwordField)).setText("wrong");
        login.findViewById(R.id.loginButton).performClick();
        String text = waitForDialogText("Login Failed");
        assertTrue(text, text.contains("password"));
        // A failed login leaves no token stored.
        assertEquals(null, App.getString(login, App.KEY_TOKEN, null));
    }


    @Test
    public void storedSessionGoesStraightHomeWithTheNotification() {
        // signIn stores a session first, so starting LoginActivity goes on to Home without showing
        // the form.
        signIn("alice@example.com", "alice123");

        // A tapped push notification launches the launcher screen with its title and message.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("notification_title", "Water supply")
                .putExtra("notification_message", "No water on Friday, 9 AM to 1 PM");
        LoginActivity login = start(LoginActivity.class, push);

        // The screen is already finishing right after start, so no wait is needed, unlike the
        // credential login above.
        assertTrue(login.isFinishing());
        Intent home = nextStarted(login);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Water supply", home.getStringExtra("notification_title"));
        assertEquals("No water on Friday, 9 AM to 1 PM", home.getStringExtra("notification_message"));
        // The notification extras are passed on to Home and removed from the login intent, not
        // left on both.
        assertFalse(login.getIntent().hasExtra("notification_title"));
        assertFalse(login.getIntent().hasExtra("notification_message"));
    }

    @Test
    public void registerAndForgotPasswordOpenTheirPages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        login.findViewById(R.id.registerButton).performClick();
        // Expected string is the page title, a space, then the URL, the shape openPage returns.
        assertEquals("Register " + App.URL_REGISTER, openPage(nextStarted(login)));

        login.findViewById(R.id.forgotPasswordButton).performClick();
        assertEquals("Forgot Password " + App.URL_FORGOT_PASSWORD, openPage(nextStarted(login)));
    }

    /** Starts the web page screen and returns its title and the URL it loaded (without "ts"). */
    private String openPage(Intent intent) {
        assertEquals(BaseWebViewActivity.class.getName(), intent.getComponent().getClassName());
        BaseWebViewActivity page = start(BaseWebViewActivity.class, intent);
        // The ts parameter is stripped only where it ends the URL, e.g. "page?ts=5" becomes
        // "page".
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        return ((TextView) page.findViewById(R.id.titleTextView)).getText() + " "
                + url.replaceFirst("[?&]ts=\\d+$", "");
    }
}
