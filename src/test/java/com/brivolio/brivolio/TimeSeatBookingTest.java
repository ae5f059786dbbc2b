package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A resident books seats in a time slot (TimeSeatBookingActivity). */
public class TimeSeatBookingTest extends ResidentFormTestCase {

    /**
     * formtype=20 becomes the formtype sent with the booking and the staff list's formType;
     * name=Yoga%20Class is shown decoded as the title.
     */
    private static final String LINK = "app://booking?propertyid=101&name=Yoga%20Class&formtype=20";

    private TimeSeatBookingActivity open(Intent intent) {
        TimeSeatBookingActivity form = start(TimeSeatBookingActivity.class, intent);
        // The resident's single unit is filled in later, so steps that follow wait for it rather
        // than act on a form still loading.
        waitUntil(() -> "12-03".equals(form.getUnitNoField().getText().toString()));
        return form;
    }

    /** Picks the day in the date dialog; the screen then loads that day's slots. */
    private static void pickDay(TimeSeatBookingActivity form, Calendar day) throws Exception {
        form.findViewById(R.id.dateTextView).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The slot list is private, so it is read by reflection.
        Field seats = TimeSeatBookingActivity.class.getDeclaredField("seats");
        seats.setAccessible(true);
        List<?> loaded = (List<?>) seats.get(form);
        // The lambda polls the List object read once above, so the wait only ends if the activity
        // fills that same list up to four slots.
        waitUntil(() -> loaded.size() == 4);
    }

    /** Taps the time field and the slot at this row of the times dialog, then opens the seats list. */
    private static String seatsAt(TimeSeatBookingActivity form, int row) {
        form.findViewById(R.id.timeField).performClick();
        Dialog times = ShadowDialog.getLatestDialog();
        ListView list = times.findViewById(R.id.listView);
        // Row is passed as both position and id; row 3 is the fourth slot, 04:00 PM in the first
        // test.
        list.performItemClick(null, row, row);
        form.findViewById(R.id.seatsField).performClick();
        // Returns the full text of the seat dialog, one count per line: "\n4\n" present and
        // "\n5\n" absent means at most four seats are offered.
        return waitForDialogText("No. of Seats");
    }

    @Test
    public void residentBooksSeatsAndFewerAreLeft() throws Exception {
        Intent intent = route("alice@example.com", "alice123", LINK);
        assertEquals(TimeSeatBookingActivity.class.getName(), intent.getComponent().getClassName());
        TimeSeatBookingActivity form = open(intent);
        assertEquals("Yoga Class", ((TextView) form.findViewById(R.id.titleTextView)).getText().toString());
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 5);
        pickDay(form, day);
        // ymd gives the date part that is expected before the time in targetdatetime.
        String yyyymmdd = ymd(day);

        String seats = seatsAt(form, 3);
        assertEquals("04:00 PM", ((TextView) form.findViewById(R.id.timeField)).getText().toString());
        assertTrue(seats, seats.contains("\n4\n") && !seats.contains("\n5\n"));
        // Item 2 is the third seat choice, sent as seats=3; with four free before, one is left
        // afterwards.
        clickDialogItem(2);
        form.findViewById(R.id.submitButton).performClick();
        waitForDialogText("Booking submitted");
        Map<String, String> sent = backend.lastFields("api/bookingAdd");
        assertEquals(yyyymmdd + " 04:00 PM", sent.get("targetdatetime"));
        assertEquals("3", sent.get("seats"));
        assertEquals("20", sent.get("formtype"));
        // The backend's newest form is the booking just made, stored with form type 20.
        assertEquals(20, backend.forms().get(backend.forms().size() - 1).formType);

        // Booking again on that day: one seat is left at 04:00 PM.
        TimeSeatBookingActivity again = open(intent);
        // The same day must be picked again so the second form loads that day's slots and their
        // remaining seats.
        pickDay(again, day);
        seats = seatsAt(again, 3);
        assertTrue(seats, seats.contains("\n1\n") && !seats.contains("\n2\n"));
    }

    @Test
    public void bookingNeedsADateTimeAndSeats() throws Exception {
        // Submit is tapped after each fill, so the missing-field messages come in order: date,
        // time, then seats.
        TimeSeatBookingActivity form = open(route("alice@example.com", "alice123", LINK));
        form.findViewById(R.id.submitButton).performClick();
        waitForDialogText("Please select the date");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        pickDay(form, day);
        form.findViewById(R.id.submitButton).performClick();
        waitForDialogText("Please select the time");
        // Picks the first time slot and opens the seat dialog without choosing, so seats stay
        // empty.
        seatsAt(form, 0);
        form.findViewById(R.id.submitButton).performClick();
        waitForDialogText("Please select the no. of seats");
        // Null here means no booking request was recorded for any of the three refused submits.
        assertNull(backend.lastFields("api/bookingAdd"));
    }

    @Test
    public void staffOpenTheBookingList() {
        // The same link with ismanager=1 goes to TicketListActivity as a booking list, carrying
        // formType 20 and the decoded name as header.
        Intent intent = route("manager@example.com", "manager123", LINK + "&ismanager=1");
        assertEquals(TicketListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(20, intent.getIntExtra("formType", 0));
        assertTrue(intent.getBooleanExtra("isbooking", false));
        assertEquals("Yoga Class", intent.getStringExtra("headerTitle"));
    }
}
