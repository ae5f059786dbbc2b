/*
 * Tests for booking a key collection slot. openOnDay signs in, picks the day and waits until the
 * slots reply for that exact day has been handled, so the later taps see the loaded list.
 */
package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.Test;

public class SelfVPTest extends ResidentFormTestCase {

    private SelfVPActivity openOnDay(Calendar day) {
        SelfVPActivity screen = open("alice@example.com", "alice123", "app://selfvp", SelfVPActivity.class);
        pickDate(screen, R.id.dateTextView, day);
        waitForReply("api/selfVPTimeSlots", "yyyymmdd", ymd(day));
        return screen;
    }

    @Test
    public void booksAKeyCollectionSlot() {
        Calendar day = day(7, false);
        SelfVPActivity screen = openOnDay(day);
        assertEquals("101", backend.lastFields("api/selfVPTimeSlots").get("propertyid"));
        String slots = pickSlot(screen, R.id.timeField, "02:00 PM");
        // Each entry is a time followed by its availability flag, here Y for all five.
        assertEquals("10:00 AMY,11:00 AMY,02:00 PMY,03:00 PMY,04:00 PMY,", slots);
        assertEquals("02:00 PM", text(screen, R.id.timeField));
        acceptTerms(screen);
        click(screen, R.id.submitButton);

        waitForDialogText("Key collection appointment submitted");
        // The date and the chosen slot label are sent joined by one space.
        assertEquals(ymd(day) + " 02:00 PM", backend.lastFields("api/selfVPAdd").get("targetdatetime"));
        // Type 12 is also the form type the staff link opens the ticket list with.
        assertEquals(12, backend.form("100").formType);
        assertEquals("12-03", backend.form("100").unitNo);
    }

    @Test
    public void aSundayHasNoSlotsAndNoSlotIsRefusedBeforeSending() {
        // day(7, true) moves the date forward to the first Sunday at least a week away.
        SelfVPActivity screen = openOnDay(day(7, true));
        waitForDialogText("No time slots available for selected date");
        acceptTerms(screen);
        click(screen, R.id.submitButton);
        waitForDialogText("Please select the time");
        assertNull(backend.lastFields("api/selfVPAdd"));
    }

    @Test
    public void staffLinkOpensTheKeyCollectionTicketList() {
        assertStaffLinkOpensTicketList("app://selfvp?isadmin=1", 12);
    }
}
