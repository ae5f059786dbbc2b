/*
 * Tests for filing a defect report. The form opens on the floor plan page, and the floor plan,
 * category and subcategory are chosen from list dialogs. Images are attached through the gallery
 * pick. Submitting does not send at once: the screen loads javascript:getLatLng() into the
 * WebView. Each test then answers through the Android bridge with pageCallsGetLatLng before it
 * expects either the alert or the posted fields.
 */
package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class ReportDefectTest extends ResidentFormTestCase {

    /** The page marks the spot: it calls Android.getLatLng on the WebView's own bridge thread. */
    private static void pageCallsGetLatLng(WebView page, int lat, int lng) throws InterruptedException {
        ReportDefectActivity.WebAppInterface bridge =
                (ReportDefectActivity.WebAppInterface) shadowOf(page).getJavascriptInterface("Android");
        // Calling from a separate thread keeps the bridge call off the main looper, as a real
        // WebView does. Joining returns only after the call has run.
        Thread thread = new Thread(() -> bridge.getLatLng(lat, lng));
        thread.start();
        thread.join();
    }

    private ReportDefectActivity openWithFloorPlan() {
        ReportDefectActivity screen = open("alice@example.com", "alice123", "app://reportdefect", ReportDefectActivity.class);
        WebView page = screen.findViewById(R.id.webView);
        // String.valueOf turns a null URL, before anything has loaded, into "null", so the check
        // keeps polling instead of throwing.
        waitUntil(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("/web/floorplan?floorplanid=101-1203-1"));
        return screen;
    }

    @Test
    public void reportsADefectOnTheSecondFloorPlanWithTwoImages() throws Exception {
        ReportDefectActivity screen = openWithFloorPlan();
        WebView page = screen.findViewById(R.id.webView);
        assertEquals("12-03", backend.lastFields("api/floorplans").get("unitno"));
        assertEquals("101", backend.lastFields("api/getCategory").get("propertyid"));

        click(screen, R.id.floorTextView);
        assertEquals(Arrays.asList("Unit 12-03 layout", "Corridor, level 12"), dialogItems());
        // Item 1 is the second floor plan, whose id ends in -2 instead of -1.
        clickDialogItem(1);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("floorplanid=101-1203-2"));
        click(screen, R.id.categoryTextView);
        assertEquals(Arrays.asList("Plumbing", "Electrical", "Doors & Windows"), dialogItems()); // not Common Area: no subcategories
        // Item 1 picks Electrical; the next item 1 picks the subcategory sent as Faulty socket.
        clickDialogItem(1);
        click(screen, R.id.subCategoryTextView);
        clickDialogItem(1);
        ((EditText) screen.findViewById(R.id.messageEditText)).setText("The socket sparks");
        attach(screen, "socket");
        attach(screen, "wall");
        acceptTerms(screen);
        click(screen, R.id.submitButton);
        assertEquals("javascript:getLatLng()", shadowOf(page).getLastLoadedUrl());
        pageCallsGetLatLng(page, 120, 80);

        waitForDialogText("Defect report submitted");
        Map<String, String> sent = backend.lastFields("web/reportDefect");
        assertEquals("Electrical", sent.get("category"));
        assertEquals("Faulty socket", sent.get("sub_category"));
        assertEquals("101-1203-2", sent.get("floorplanid"));
        // The marked point 120,80 and the unit number are sent as separate fields, joined here
        // only for one comparison.
        assertEquals("120,80,12-03", sent.get("lat") + "," + sent.get("lng") + "," + sent.get("unitno"));
        assertEquals(Arrays.asList("img1.jpg", "img2.jpg"), backend.lastFiles("web/reportDefect"));
        // Both images are stored on the new form, which the backend numbers 100.
        assertEquals(2, backend.form("100").attachments.size());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noCategoryIsRefusedBeforeSending() throws Exception {
        ReportDefectActivity screen = openWithFloorPlan();
        acceptTerms(screen);
        click(screen, R.id.submitButton);
        // The category alert is awaited after the bridge call, because submit first asks the page
        // for the marked point.
        pageCallsGetLatLng(screen.findViewById(R.id.webView), 10, 20);
        waitForDialogText("Please select Defect Category and Sub Defect Category");
        assertNull(backend.lastFields("web/reportDefect"));
    }

    @Test
    public void staffLinkOpensTheDefectTicketList() {
        assertStaffLinkOpensTicketList("app://reportdefect?ismanager=1&tablabels=Open,Resolved&tabvalues=Open,Resolved", 1);
    }
}
