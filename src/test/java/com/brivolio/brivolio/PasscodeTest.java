package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/** A guard looks a registered visitor up by passcode and checks them in. */
public class PasscodeTest extends AppTestCase {

    private PasscodeActivity openPasscodePage() {
        signIn("guard@example.com", "guard123");
        PasscodeActivity screen = start(PasscodeActivity.class, new Intent());
        assertEquals(App.URL_PASSCODE, shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
        return screen;
    }

    private static void submitPasscode(PasscodeActivity screen, String passcode) {
        WebView page = screen.findViewById(R.id.webView);
        // Handing this URL to the client triggers the lookup with the passcode taken from its
        // query.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "app://buttonok?passcode=" + passcode);
    }

    /** Whether the screen started last is the check-in screen (the login's start of Home is older). */
    private static boolean walkInStarted(PasscodeActivity screen) {
        // Peeking leaves the intent queued for nextStarted; an empty queue or any other class
        // gives false.
        Intent next = shadowOf(screen).peekNextStartedActivity();
        return next != null && VisitorWalkInActivity.class.getName().equals(next.getComponent().getClassName());
    }

    private static String text(VisitorWalkInActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void registeredVisitorOpensTheFilledInCheckIn() {
        PasscodeActivity screen = openPasscodePage();
        submitPasscode(screen, "123456");
        // The lookup answers later, so the test waits for the check-in start before taking its
        // intent.
        waitUntil(() -> walkInStarted(screen));
        Intent intent = nextStarted(screen);
        assertEquals("123456", backend.lastFields("api/findVisitorByPasscode").get("passcode"));

        VisitorWalkInActivity checkIn = start(VisitorWalkInActivity.class, intent);
        assertEquals("Registered Visitor Check-In", text(checkIn, R.id.titleTextView));
        assertEquals("12-03", checkIn.getUnitNoField().getText().toString());
        assertEquals("Charlie Ong", text(checkIn, R.id.nameField));
        assertEquals("WXY 1234", text(checkIn, R.id.carNumberField));
        assertEquals("Regular Visitor", text(checkIn, R.id.visitorTypeField));
        assertEquals("Jan 15 02:30 PM", text(checkIn, R.id.visitDateTimeField));
        // Fields filled from the registration are disabled, here the name.
        assertFalse(((EditText) checkIn.findViewById(R.id.nameField)).isEnabled());

        // The unit number list loads after start; the form is used only once it has entries.
        waitUntil(() -> !checkIn.getAllUnitNos().isEmpty());
        checkIn.findViewById(R.id.visitorTagField).performClick();
        waitForDialogText("T02");
        // Item 1 is the second tag, T02, which the backend then stores on the visitor's form.
        clickDialogItem(1);
        checkIn.findViewById(R.id.submitButton).performClick();
        waitForDialogText("Charlie Ong checked in.");
        assertEquals("4", backend.lastFields("api/checkInVisitor").get("id"));
        // walkin is sent empty for a visitor found by passcode.
        assertEquals("", backend.lastFields("api/checkInVisitor").get("walkin"));
        assertEquals("Checked In", backend.form("4").status);
        assertEquals("T02", backend.form("4").field("visitortag"));
    }

    @Test
    public void missingUnknownOrUsedPasscodesAreRefused() {
        PasscodeActivity screen = openPasscodePage();
        submitPasscode(screen, "");
        waitForDialogText("Please enter passcode");
        // An empty passcode is refused before any lookup request is made.
        assertNull(backend.lastFields("api/findVisitorByPasscode"));

        submitPasscode(screen, "999999");
        String text = waitForDialogText("Failure");
        assertTrue(text, text.contains("No visitor found for passcode 999999"));

        // Marking form 4 checked in makes the same passcode, valid above, be refused.
        backend.form("4").status = "Checked In"; // as after a check-in at the gate
        submitPasscode(screen, "123456");
        waitForDialogText("Visitor has already been checked in/out.");
        // The refused lookup starts no check-in screen.
        assertFalse(walkInStarted(screen));
    }
}
