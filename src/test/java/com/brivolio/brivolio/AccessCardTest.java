/*
 * Checks the access card form against the backend in four cases: a full application, a submit
 * blocked by the unticked terms, a submit the server refuses for lacking a reason, and the staff
 * link's ticket list of form type 6.
 */
package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class AccessCardTest extends ResidentFormTestCase {

    @Test
    public void appliesForTwoCardsWithAReasonOfTheProperty() {
        AccessCardActivity screen = open("alice@example.com", "alice123", "app://accesscards", AccessCardActivity.class);
        assertEquals("6", backend.lastFields("api/propertyInfo").get("formtype"));
        click(screen, R.id.reasonTextView);
        assertEquals(Arrays.asList("New resident", "Lost card", "Additional card", "Damaged card"), dialogItems());
        // Index 1 picks "Lost card", the value the submit must carry.
        clickDialogItem(1);
        click(screen, R.id.quantityField);
        assertEquals(Arrays.asList("1", "2", "3"), dialogItems()); // settings.maxquantity is "3"
        // Index 1 of the quantities 1 to 3 is "2".
        clickDialogItem(1);
        acceptTerms(screen);
        click(screen, R.id.submitButton);

        waitForDialogText("Access card request submitted");
        Map<String, String> sent = backend.lastFields("api/accessCardAdd");
        assertEquals("Lost card", sent.get("reason"));
        assertEquals("2", sent.get("quantity"));
        // The backend stores the accepted application as form 100, so its unit and form type can
        // be checked there.
        assertEquals("12-03", backend.form("100").unitNo);
        assertEquals(6, backend.form("100").formType);
    }

    @Test
    public void termsUncheckedIsRefusedAndNoReasonShowsTheServersRefusal() {
        AccessCardActivity screen = open("alice@example.com", "alice123", "app://accesscards", AccessCardActivity.class);
        click(screen, R.id.submitButton);
        waitForDialogText("You must accept the terms and conditions");
        // The terms check stops the submit before any request, so no accessCardAdd fields were
        // recorded.
        assertNull(backend.lastFields("api/accessCardAdd"));
        acceptTerms(screen);
        click(screen, R.id.submitButton);
        String alert = waitForDialogText("Submission Failed");
        assertTrue(alert, alert.contains("reason is required"));
        // The server's refusal stores nothing, so form 100 does not exist.
        assertNull(backend.form("100"));
    }

    @Test
    public void staffLinkOpensTheAccessCardTicketList() {
        assertStaffLinkOpensTicketList("app://accesscards?isadmin=1", 6);
    }
}
