/*
 * Tests VisitorWalkInActivity, where a guard checks a walk-in visitor in. openWalkIn signs in as
 * the guard and waits until the walk-in visitor types have loaded. The first test fills the unit,
 * calls a resident, and chooses type, name, car number, tag and a photo. It then checks the form
 * the backend stores. The second checks that an unknown unit, a missing tag and a missing name are
 * each reported, and that the tag check stops the request before sending.
 */
package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;

import backend.Form;

/** A guard checks a walk-in visitor in (VisitorWalkInActivity). */
public class VisitorWalkInTest extends AppTestCase {

    /** The walk-in screen as app://walkin on the visitor menu opens it, loaded. */
    private VisitorWalkInActivity openWalkIn() {
        signIn("guard@example.com", "guard123");
        // The screen needs no extras; the loaded visitor types show the screen has finished its
        // first load.
        VisitorWalkInActivity walkIn = start(VisitorWalkInActivity.class, new Intent());
        waitUntil(() -> !walkIn.getWalkInVisitorTypes().isEmpty());
        return walkIn;
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void guardCallsTheUnitAndChecksAWalkInVisitorIn() throws IOException {
        VisitorWalkInActivity walkIn = openWalkIn();
        TextView message = walkIn.findViewById(R.id.tncTextView);
        // Waits for the property's message before checking visibility; for a guard, the unit
        // field's container is shown.
        waitUntil(() -> message.getText().toString().equals("Visitors show their passcode at the guardhouse."));
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(View.VISIBLE, walkIn.findViewById(R.id.unitNoContainer).getVisibility());

        walkIn.getUnitNoField().setText("05-01");
        // The phone button needs CALL_PHONE to start a call; all three permissions are granted
        // before any button is tapped.
        shadowOf(walkIn.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        walkIn.findViewById(R.id.phoneButton).performClick();
        String phones = waitForDialogText("Call Resident");
        assertTrue(phones, phones.contains("0122220002") && phones.contains("0135556666"));
        // Item 1 is the second number, so ACTION_CALL starts with tel:0135556666.
        clickDialogItem(1);
        Intent call = nextStarted(walkIn);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0135556666", call.getDataString());

        walkIn.findViewById(R.id.visitorTypeField).performClick();
        String types = waitForDialogText("Visitor Type");
        assertTrue(types, types.contains("Delivery") && types.contains("Drop Off"));
        // Item 1 of the walk-in types is stored as visitortype "Contractor".
        clickDialogItem(1);
        type(walkIn, R.id.nameField, "Farid Ali");
        type(walkIn, R.id.carNumberField, "JKL 888");

        walkIn.findViewById(R.id.visitorTagField).performClick();
        // Waiting for T02 shows the tag list has loaded; T01 is absent because it is in use.
        String tags = waitForDialogText("T02");
        assertFalse("T01 is in use", tags.contains("T01"));
        // The list reads No Tag, T02, T03, so item 2 stores visitortag T03.
        clickDialogItem(2);

        walkIn.findViewById(R.id.attachButton).performClick();
        // The attach button's started Intent gets a picked image, which is sent as the
        // visitorimage part.
        shadowOf(walkIn).receiveResult(nextStarted(walkIn), Activity.RESULT_OK, pickedImage(walkIn, "visitor"));
        walkIn.findViewById(R.id.submitButton).performClick();
        waitForDialogText("Farid Ali checked in.");

        Form visitor = backend.forms().get(backend.forms().size() - 1);
        assertEquals("Checked In", visitor.status);
        assertEquals("05-01", visitor.unitNo);
        assertEquals("Contractor", visitor.field("visitortype"));
        assertEquals("T03", visitor.field("visitortag"));
        assertEquals("JKL 888", visitor.field("carnumber"));
        // Forms created on this screen carry walkin=1.
        assertEquals("1", visitor.field("walkin"));
        assertEquals("visitorimage", visitor.attachments.get(0).part);
    }

    @Test
    public void formChecksAndRefusalsAreShown() {
        VisitorWalkInActivity walkIn = openWalkIn();
        // A unit that the property does not have is flagged on Done.
        walkIn.getUnitNoField().setText("99-99");
        // Done runs the check against the property's units.
        walkIn.getUnitNoField().onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForDialogText("The unit no. \"99-99\" does not exist in Sunrise Vista.");

        walkIn.findViewById(R.id.phoneButton).performClick();
        // The phone lookup for the same unknown unit fails, and the server's text is shown under
        // "Error Loading Phone Numbers".
        String text = waitForDialogText("Error Loading Phone Numbers");
        assertTrue(text, text.contains("does not exist"));

        // No tag chosen: nothing is sent.
        walkIn.getUnitNoField().setText("08-08");
        walkIn.findViewById(R.id.submitButton).performClick();
        // The text matches the app's message exactly as spelled.
        waitForDialogText("Please specifiy Visitor Tag");
        assertNull(backend.lastFields("api/checkInVisitor"));

        // "No Tag" but no name: the stand-in refuses.
        walkIn.findViewById(R.id.visitorTagField).performClick();
        waitForDialogText("No Tag");
        // Item 0, No Tag, passes the tag check, so the request is sent and then refused for the
        // missing name.
        clickDialogItem(0);
        walkIn.findViewById(R.id.submitButton).performClick();
        text = waitForDialogText("Check In Failed");
        assertTrue(text, text.contains("visitorname is required"));
    }
}
