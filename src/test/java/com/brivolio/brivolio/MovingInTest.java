/*
 * Tests moving in and moving out, which share MovingInActivity: the moving out link routes to the
 * same activity with form type 3 instead of 2, and the screen sends that type to api/propertyInfo.
 * The first test submits both in order, with payment proof and terms only on moving in; the second
 * checks the refusals made before sending; the last checks the staff links.
 */
package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

public class MovingInTest extends ResidentFormTestCase {

    @Test
    public void movesInWithProofOfPaymentAndThenOut() throws Exception {
        MovingInActivity in = open("alice@example.com", "alice123", "app://movingin", MovingInActivity.class);
        // formtype 2 sent to propertyInfo loads the moving in details: bank account text and a
        // visible payment section.
        assertEquals("2", backend.lastFields("api/propertyInfo").get("formtype"));
        assertTrue(text(in, R.id.bankAccountField).contains("Maybank"));
        assertEquals(View.VISIBLE, in.findViewById(R.id.paymentContainer).getVisibility());
        Calendar day = day(20, false);
        pickDate(in, R.id.dateTextView, day);
        pickTime(14, 30);
        attach(in, "deposit");
        acceptTerms(in);
        click(in, R.id.submitButton);
        waitForDialogText("Moving in request submitted");
        // The picked date and 24-hour time are sent in one field, joined by a space, e.g. 14:30
        // after the date.
        assertEquals(ymd(day) + " 14:30", backend.lastFields("api/movingInAdd").get("movingindatetime"));
        assertEquals(Arrays.asList("attachment.jpg"), backend.lastFiles("api/movingInAdd"));
        assertEquals(2, backend.form("100").formType);

        Intent outIntent = route("app://movingout");
        assertEquals(3, outIntent.getIntExtra("formType", 0));
        MovingInActivity out = startForm(outIntent, MovingInActivity.class);
        assertEquals("3", backend.lastFields("api/propertyInfo").get("formtype"));
        // Moving out hides the terms checkbox, so no acceptTerms call precedes this submit.
        assertEquals(View.GONE, out.findViewById(R.id.tncCheckBox).getVisibility());
        pickDate(out, R.id.dateTextView, day(40, false));
        pickTime(9, 15);
        click(out, R.id.submitButton);
        waitForDialogText("Moving out request submitted");
        assertEquals(ymd(day(40, false)) + " 09:15", backend.lastFields("api/movingOutAdd").get("movingdatetime"));
        // The second stored form, id 101, carries the resident's unit number and type 3.
        assertEquals("12-03", backend.form("101").unitNo);
        assertEquals(3, backend.form("101").formType);
    }

    @Test
    public void noDateOrNoProofOfPaymentIsRefusedBeforeSending() {
        MovingInActivity in = open("alice@example.com", "alice123", "app://movingin", MovingInActivity.class);
        assertDateThenProofOfPaymentRequired(in, "Please select the moving in date/time", "api/movingInAdd");
    }

    @Test
    public void staffLinksOpenTheMovingTicketLists() {
        assertStaffLinkOpensTicketList("app://movingin?isadmin=1", 2);
        // The manager link for moving out also routes to the ticket list, with type 3.
        assertEquals(3, route("app://movingout?ismanager=1").getIntExtra("formType", 0));
    }
}
