package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import backend.Form;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class ReportDefectDetailsTest extends AppTestCase {

    /** Signs in and taps a ticket's link on the home page or, when given, on a staff list. */
    private ReportDefectDetailsActivity openTicket(String email, String password, String listLink, String ticketLink) {
        signIn(email, password);
        BaseActivity page = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A null list link is the resident path, where the ticket link sits on the Home page
        // itself.
        if (listLink != null) {
            page = start(TicketListActivity.class, tap(page, listLink));
        }
        Intent intent = tap(page, ticketLink);
        assertEquals(ReportDefectDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return start(ReportDefectDetailsActivity.class, intent);
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** Opens the comment dialog, types the text and, when given, attaches a picked image. */
    private static CommentDialog comment(ReportDefectDetailsActivity details, String text, String image) throws Exception {
        details.findViewById(R.id.commentContainer).performClick();
        // The click on the comment row must have shown a CommentDialog; any other latest dialog
        // fails the cast.
        CommentDialog dialog = (CommentDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.commentEditText)).setText(text);
        if (image != null) {
            shadowOf(details.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
            dialog.findViewById(R.id.attachButton).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(details).getNextStartedActivityForResult();
            // The request code shows the pick was started for the dialog's attach flow, so the
            // result handed back below reaches it.
            assertEquals(CommentDialog.REQUEST_CODE_ATTACH_IMAGE, pick.requestCode);
            shadowOf(details).receiveResult(pick.intent, Activity.RESULT_OK, pickedImage(details, image));
            // Checks that the attached-image button became visible after the pick, before the
            // comment is submitted.
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.attachImageButton).getVisibility());
        }
        dialog.findViewById(R.id.submitButton).performClick();
        return dialog;
    }

    @Test
    public void managerChangesStatusCommentsWithAnImageAndDeletes() throws Exception {
        // Tab labels and values pair by position: New=Open, Working=In-Progress, Done=Resolved.
        // The status dialog lists the labels, and the chosen value is what gets recorded.
        String tabs = "&tablabels=New,Working,Done&tabvalues=Open,In-Progress,Resolved";
        ReportDefectDetailsActivity details = openTicket("manager@example.com", "manager123",
                "app://reportdefect?ismanager=1" + tabs, "app://viewReportDefect?id=3&status=Open&ismanager=1" + tabs);
        String page = shadowOf((WebView) details.findViewById(R.id.webView)).getLastLoadedUrl();
        // The username is sent percent-encoded, with @ as %40. The token changes with each
        // sign-in, so only the prefix is compared.
        assertTrue(page, page.startsWith(App.URL_REPORT_DEFECT_DETAILS + "?formid=3&username=manager%40example.com&token="));
        // Each pair is a link route and the type extra expected for it. Every one opens this same
        // details activity on its own web page.
        String[][] others = {{"viewMovingIn", "2"}, {"viewVP", "5"}, {"viewAccessCard", "6"}, {"viewRenovation", "7"},
                {"viewSupplierTicket", "9"}, {"viewFeedback", "11"}, {"viewSelfVP", "12"}};
        for (String[] other : others) {
            Intent intent = tap(details, "app://" + other[0] + "?id=7&status=Open&ismanager=1");
            assertEquals(other[0], ReportDefectDetailsActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(other[0], other[1], intent.getStringExtra("type"));
            assertTrue(other[0], intent.getStringExtra("url").contains("/web/" + other[0] + "?formid=7&"));
        }

        details.findViewById(R.id.resolveContainer).performClick();
        String choices = waitForDialogText("Select Status");
        assertTrue(choices, choices.endsWith("\nNew\nWorking\nDone\n"));
        // Item 1 is Working, so by the tab pairing the backend must record In-Progress.
        clickDialogItem(1);
        waitForDialogText("Status changed to In-Progress");
        assertEquals("In-Progress", backend.form("3").status);
        // Type 1 is also the form type the defect ticket list is opened with in ReportDefectTest.
        assertEquals("1", backend.lastFields("api/changeStatus").get("type"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        CommentDialog dialog = comment(details, "Plumber booked for Monday", "pipe");
        waitUntil(() -> !dialog.isShowing());
        Form defect = backend.form("3");
        assertEquals(List.of("Plumber booked for Monday"), defect.comments);
        assertEquals(List.of("attachment.jpg"), backend.lastFiles("api/addComment"));
        assertEquals(3, defect.attachments.size());

        details.findViewById(R.id.deleteButton).performClick();
        waitForDialogText("Are you sure you want to delete?");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForDialogText("Deletion successful.");
        assertTrue(backend.form("3").removed);
        // The delete request carries property id 101, the same id other requests in these tests
        // carry.
        assertEquals("101", backend.lastFields("api/removeForm").get("propertyid"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(details.isFinishing());
    }

    @Test
    public void residentMayOnlyCommentAndAnEmptyCommentIsRefused() throws Exception {
        ReportDefectDetailsActivity details = openTicket("alice@example.com", "alice123", null,
                "app://viewReportDefect?id=3&status=Open&cancomment=1");
        assertEquals(View.GONE, visibility(details, R.id.resolveContainer));
        assertEquals(View.GONE, visibility(details, R.id.deleteButton));
        assertEquals(View.VISIBLE, visibility(details, R.id.commentContainer));

        comment(details, "", null);
        String alert = waitForDialogText("message is required");
        // An empty message is refused with an Error alert, and the backend's comment list stays
        // empty.
        assertTrue(alert, alert.startsWith("Error"));
        assertTrue(backend.form("3").comments.isEmpty());
    }
}
