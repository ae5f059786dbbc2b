/*
 * Tests VPActivity through ResidentFormTestCase helpers. One test makes a full submission with
 * date, time, a fee attachment and accepted terms. The others check the steps that refuse a
 * submission before it is sent, and the staff link to the ticket list with form type 5.
 */
package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

public class VPTest extends ResidentFormTestCase {

    @Test
    public void schedulesAVPWithProofOfPayment() throws Exception {
        VPActivity screen = open("alice@example.com", "alice123", "app://vp", VPActivity.class);
        Calendar day = day(14, false);
        pickDate(screen, R.id.dateTextView, day);
        pickTime(16, 45);
        attach(screen, "fee");
        acceptTerms(screen);
        click(screen, R.id.submitButton);

        waitForDialogText("VP appointment submitted");
        // The picked day and the 16:45 time combine into targetdatetime.
        assertEquals(ymd(day) + " 16:45", backend.lastFields("api/vpAdd").get("targetdatetime"));
        assertEquals("12-03", backend.lastFields("api/vpAdd").get("unitno"));
        // Exactly one file, named attachment.jpg, is sent with the request.
        assertEquals(Arrays.asList("attachment.jpg"), backend.lastFiles("api/vpAdd"));
        // The form stored under id "100" is the new one, with form type 5.
        assertEquals(5, backend.form("100").formType);
    }

    @Test
    public void noDateOrNoProofOfPaymentIsRefusedBeforeSending() {
        VPActivity screen = open("alice@example.com", "alice123", "app://vp", VPActivity.class);
        assertDateThenProofOfPaymentRequired(screen, "Please select the date/time", "api/vpAdd");
    }

    @Test
    public void staffLinkOpensTheVPTicketList() {
        assertStaffLinkOpensTicketList("app://vp?ismanager=1", 5);
    }
}
