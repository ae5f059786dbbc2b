/*
 * Tests VMSActivity, where a resident registers a visitor. The resident chooses a unit, takes a
 * visitor type from the property's settings and fills name and phone from the contact picker, then
 * adds a car number and a date and time. The first test follows one submission to the fields sent
 * to api/registerVisitor and to the stored form, whose passcode appears in the reply. The second
 * checks that a missing date is refused before anything is sent, and that the server's refusal is
 * shown.
 */
package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Map;

import org.dalvelor.ContactPickerActivity;
import org.junit.Test;

import backend.Form;

/** A resident registers a visitor (VMSActivity). */
public class VMSTest extends ResidentFormTestCase {

    private VMSActivity openForm(String email, String password) {
        // route signs in and returns the Intent that the link starts.
        Intent intent = route(email, password, "app://vms?propertyid=101");
        assertEquals(VMSActivity.class.getName(), intent.getComponent().getClassName());
        return start(VMSActivity.class, intent);
    }

    @Test
    public void residentRegistersAVisitorPickedFromContacts() {
        VMSActivity vms = openForm("bob@example.com", "bob123");
        // Bob has two units: the form asks for one.
        String units = waitForDialogText("Select Unit No.");
        assertTrue(units, units.contains("05-01") && units.contains("07-02"));
        // Item 1 is 07-02, the second unit, which is later sent as unitno.
        clickDialogItem(1);

        vms.findViewById(R.id.visitorTypeField).performClick();
        String types = waitForDialogText("Visitor Type");
        // The property's types (settings.visitortypes), not the app's own list with "Drop Off".
        assertTrue(types, types.contains("Overnight Visitor") && !types.contains("Drop Off"));
        // Item 1 of the property's types is sent as visitortype "Overnight Visitor".
        clickDialogItem(1);

        // The permission is granted first, so the contacts button starts the picker directly.
        shadowOf(vms.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        vms.findViewById(R.id.contactsButton).performClick();
        Intent picker = nextStarted(vms);
        assertEquals(ContactPickerActivity.class.getName(), picker.getComponent().getClassName());
        // The picker's result is delivered as if a contact had been chosen; its name fills the
        // name field.
        shadowOf(vms).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(ContactPickerActivity.INTENT_DATA_CONTACT_NAME, "Erin Goh")
                .putExtra(ContactPickerActivity.INTENT_DATA_PHONE, "+60 12-345 6789"));
        assertEquals("Erin Goh", ((EditText) vms.findViewById(R.id.nameField)).getText().toString());

        ((EditText) vms.findViewById(R.id.carNumberField)).setText("VBN 4321");
        Calendar day = pickDateTime(vms, 7, 14, 30);
        vms.findViewById(R.id.submitButton).performClick();
        String reply = waitForDialogText("submitted");

        Map<String, String> sent = backend.lastFields("api/registerVisitor");
        assertEquals("07-02", sent.get("unitno"));
        assertEquals("Overnight Visitor", sent.get("visitortype"));
        // The phone is sent as digits only: "+60 12-345 6789" becomes 60123456789.
        assertEquals("60123456789", sent.get("phone"));
        assertEquals("VBN 4321", sent.get("carnumber"));
        String when = ymd(day) + " 14:30";
        // targetdatetime joins the picked day with the 24-hour time 14:30.
        assertEquals(when, sent.get("targetdatetime"));
        Form visitor = backend.forms().get(backend.forms().size() - 1);
        assertEquals("Registered", visitor.status);
        assertEquals("Erin Goh", visitor.field("visitorname"));
        // The reply dialog includes the passcode of the form the backend stored.
        assertTrue(reply, reply.contains(visitor.passcode));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the reply finishes the form.
        assertTrue(vms.isFinishing());
    }

    @Test
    public void noDateStopsTheFormAndARefusalIsShown() {
        VMSActivity vms = openForm("alice@example.com", "alice123");
        // Waits for the single unit and the terms text to load, so submit runs on a fully loaded
        // form.
        waitUntil(() -> "12-03".equals(vms.getUnitNoField().getText().toString()));
        waitUntil(() -> ((TextView) vms.findViewById(R.id.tncTextView)).getText().toString().contains("passcode"));

        vms.findViewById(R.id.submitButton).performClick();
        waitForDialogText("Please select the date/time");
        assertNull(backend.lastFields("api/registerVisitor"));

        // No visitor name: the stand-in refuses, and the screen shows why.
        pickDateTime(vms, 7, 10, 0);
        vms.findViewById(R.id.submitButton).performClick();
        // With a date set, the request is sent without a name, and the server's message is shown
        // under "Submission Failed".
        String text = waitForDialogText("Submission Failed");
        assertTrue(text, text.contains("visitorname is required"));
    }
}
