package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestCase {

    @Test
    public void loginStoresTokenAndResidencesAndOpensHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.emailField)).setText("bob@example.com");
        ((EditText) login.findViewById(R.id.passwordField)).setText("bob123");
        login.findViewById(R.id.loginButton).performClick();
        waitUntil(login::isFinishing);

        assertNotNull(App.getString(login, App.KEY_TOKEN, null));
        assertEquals("bob@example.com", App.getString(login, App.KEY_USERNAME, null));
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
        assertEquals(null, App.getString(login, App.KEY_TOKEN, null));
    }
}
