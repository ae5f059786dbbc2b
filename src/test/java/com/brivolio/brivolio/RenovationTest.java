/*
 * Tests the renovation application: dates, renovation types picked on RenovationTypeActivity and
 * returned as a result, and up to three contractor rows, then the fields sent to
 * api/renovationAdd. fill writes one contractor row chosen by index in the container. The second
 * test checks the contractor limit and the server's refusal when no dates are picked; the last
 * checks the staff link.
 */
package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import com.brivolio.brivolio.views.ContractorView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class RenovationTest extends ResidentFormTestCase {

    private static void fill(ViewGroup contractors, int index, String name, String person, String phone) {
        // Rows are ContractorView children in the order they were added, so index 0 is the first
        // added.
        ContractorView row = (ContractorView) contractors.getChildAt(index);
        row.getNameField().setText(name);
        row.getPersonField().setText(person);
        row.getPhoneField().setText(phone);
    }

    @Test
    public void appliesForTwoTypesOfWorkWithTwoContractors() {
        RenovationActivity screen = open("alice@example.com", "alice123", "app://renovation", RenovationActivity.class);
        assertEquals("7", backend.lastFields("api/propertyInfo").get("formtype"));
        Calendar start = day(10, false);
        Calendar end = day(24, false);
        pickDate(screen, R.id.startDateField, start);
        pickDate(screen, R.id.endDateField, end);

        click(screen, R.id.renovationTypeField);
        // The type screen is started for a result, so the test takes its intent, starts it itself
        // and feeds the result back.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RenovationTypeActivity.class.getName(), request.intent.getComponent().getClassName());
        // The full type list travels to the picker in the intent, in this order.
        assertEquals(Arrays.asList("Painting", "Flooring", "Plumbing", "Electrical", "Carpentry", "Air-conditioning"),
                request.intent.getStringArrayListExtra(RenovationTypeActivity.INTENT_DATA_RENOVATION_TYPES));
        RenovationTypeActivity types = start(RenovationTypeActivity.class, request.intent);
        ListView list = types.findViewById(R.id.renovationTypeListView);
        // Positions 0 and 2 pick the first and third types, Painting and Plumbing.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        click(types, R.id.doneButton);
        assertTrue(types.isFinishing());
        // Returning the picker's result code and intent to the form makes the field read "2
        // selected".
        shadowOf(screen).receiveResult(request.intent, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        assertEquals("2 selected", text(screen, R.id.renovationTypeField));

        click(screen, R.id.addContractorButton);
        click(screen, R.id.addContractorButton);
        ViewGroup contractors = screen.findViewById(R.id.contractorsContainer);
        fill(contractors, 0, "Ace Paint Sdn Bhd", "Ahmad", "0123456789");
        fill(contractors, 1, "Pipe Pro", "Mei Ling", "0198765432");
        acceptTerms(screen);
        click(screen, R.id.submitButton);

        waitForDialogText("Renovation application submitted");
        Map<String, String> sent = backend.lastFields("api/renovationAdd");
        // Both types go under one array-style key, read here as comma-joined, while the backend
        // keeps them as a list.
        assertEquals("Painting,Plumbing", sent.get("renovationtypes[]"));
        assertEquals(ymd(start) + "/" + ymd(end), sent.get("startdate") + "/" + sent.get("enddate"));
        // Contractor fields are numbered from 1 in row order.
        assertEquals("Ace Paint Sdn Bhd/Ahmad/0123456789",
                sent.get("contractorname1") + "/" + sent.get("contractorperson1") + "/" + sent.get("contractorphone1"));
        assertEquals("Pipe Pro/Mei Ling/0198765432",
                sent.get("contractorname2") + "/" + sent.get("contractorperson2") + "/" + sent.get("contractorphone2"));
        assertEquals(Arrays.asList("Painting", "Plumbing"), backend.form("100").fields.get("renovationtypes[]"));
    }

    @Test
    public void aFourthContractorIsRefusedAndNoDatesShowTheServersRefusal() {
        RenovationActivity screen = open("alice@example.com", "alice123", "app://renovation", RenovationActivity.class);
        // The fourth tap is refused with a dialog and leaves three rows.
        for (int i = 0; i < 4; i++) {
            click(screen, R.id.addContractorButton);
        }
        waitForDialogText("Maximum number of contractors reached.");
        assertEquals(3, ((ViewGroup) screen.findViewById(R.id.contractorsContainer)).getChildCount());
        acceptTerms(screen);
        click(screen, R.id.submitButton);
        String alert = waitForDialogText("Submission Failed");
        // Missing dates are not caught on the device: the server's refusal is shown and no form is
        // stored.
        assertTrue(alert, alert.contains("startdate is required"));
        assertNull(backend.form("100"));
    }

    @Test
    public void staffLinkOpensTheRenovationTicketList() {
        // Type 7 matches the formtype the screen sends to propertyInfo.
        assertStaffLinkOpensTicketList("app://renovation?ismanager=1", 7);
    }
}
