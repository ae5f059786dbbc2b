/*
 * Drives the facility booking screen against the test backend. openOnDay signs a resident in
 * through the booking link, waits for the default facility, picks a day and waits for that day's
 * slot request; each test then works the screen and checks either the fields the backend received
 * or the dialog text shown. One test books a facility with no payment section, another runs the
 * client checks for a paid one and then a server-side time check, and the last routes a staff
 * link.
 */
package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;

public class FacilityBookingTest extends ResidentFormTestCase {

    /**
     * Returns only after the api/facilityTimes request carrying the picked day as yyyymmdd has
     * been answered, so the slot pickers the tests open next hold that day's times.
     */
    private FacilityBookingActivity openOnDay(Calendar day) {
        FacilityBookingActivity screen = open("alice@example.com", "alice123", "app://facilitiesbooking",
                FacilityBookingActivity.class);
        waitUntil(() -> text(screen, R.id.facilityField).equals("BBQ Pit")); // the first one is chosen
        pickDate(screen, R.id.selectDateTextView, day);
        waitForReply("api/facilityTimes", "yyyymmdd", ymd(day));
        return screen;
    }

    @Test
    public void booksTwoHoursOfTheTennisCourt() {
        Calendar day = day(10, false);
        FacilityBookingActivity screen = openOnDay(day);
        click(screen, R.id.facilityField);
        // Item 1 is the second facility listed; the wait on facilityid 12 ties that item to the id
        // the booking later sends.
        assertEquals(Arrays.asList("BBQ Pit", "Tennis Court", "Function Room"), dialogItems());
        clickDialogItem(1);
        waitForReply("api/facilityTimes", "facilityid", "12");
        // The payment section stays hidden for this facility, so no proof is attached before
        // submitting, unlike the default facility in the next test.
        assertEquals(View.GONE, screen.findViewById(R.id.paymentContainer).getVisibility());
        String starts = pickSlot(screen, R.id.startField, "10:00 AM");
        // The whole start list is the assertion message, so a failed prefix check prints what was
        // offered.
        assertTrue(starts, starts.startsWith("07:00 AMY,08:00 AMY,09:00 AMY,10:00 AMY,"));
        String ends = pickSlot(screen, R.id.endField, "12:00 PM");
        // End choices begin at 08:00 AM, one hour after the first start choice, and run to 10:00
        // PM.
        assertTrue(ends, ends.startsWith("08:00 AMY,") && ends.endsWith("10:00 PMY,"));
        acceptTerms(screen);
        click(screen, R.id.submitButton);

        waitForDialogText("Facility booking submitted");
        Map<String, String> sent = backend.lastFields("api/facilityBookingAdd");
        assertEquals("12", sent.get("facilityid"));
        assertEquals(ymd(day), sent.get("selecteddate"));
        // Start and end are joined so one assertion covers both sent fields.
        assertEquals("10:00 AM-12:00 PM", sent.get("starttime") + "-" + sent.get("endtime"));
        // The stored form under id 100 has type 4, the same type the staff link test expects for
        // facility tickets.
        assertEquals(4, backend.form("100").formType);
    }

    @Test
    public void refusesAPaidFacilityWithoutProofAndShowsTheServersRefusal() {
        FacilityBookingActivity screen = openOnDay(day(10, false));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.paymentContainer).getVisibility());
        // Submitting with nothing picked stops at the first missing field, the start time.
        click(screen, R.id.submitButton);
        waitForDialogText("Please select Start Time");
        pickSlot(screen, R.id.startField, "03:00 PM");
        // An end before the start passes the client checks, so only the missing payment proof
        // stops this submit, and the null check shows nothing was sent.
        pickSlot(screen, R.id.endField, "11:00 AM");
        acceptTerms(screen);
        click(screen, R.id.submitButton);
        waitForDialogText("Please attach proof of payment");
        assertNull(backend.lastFields("api/facilityBookingAdd"));

        // Switching to the facility without a payment section lets the same inverted times reach
        // the server, whose refusal then appears under Submission Failed.
        click(screen, R.id.facilityField);
        clickDialogItem(1);
        waitForReply("api/facilityTimes", "facilityid", "12");
        pickSlot(screen, R.id.startField, "03:00 PM");
        pickSlot(screen, R.id.endField, "11:00 AM");
        click(screen, R.id.submitButton);
        String alert = waitForDialogText("Submission Failed");
        assertTrue(alert, alert.contains("The end time must be after the start time"));
    }

    @Test
    public void staffLinkOpensTheFacilityTicketList() {
        assertStaffLinkOpensTicketList("app://facilitiesbooking?isadmin=1", 4);
    }
}
