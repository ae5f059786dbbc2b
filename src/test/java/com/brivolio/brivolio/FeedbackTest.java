/*
 * Covers the feedback screen. openForm routes a signed-in resident through the feedback link,
 * checks it lands on FeedbackActivity and waits until the unit number and the notice text have
 * loaded. Tests then submit with two picked images, submit with an empty message, or route a
 * manager to the ticket list; results are read from the backend's stored Form, whose type for
 * feedback is 11.
 */
package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import backend.Form;

/** A resident sends feedback with images (FeedbackActivity). */
public class FeedbackTest extends ResidentFormTestCase {

    private FeedbackActivity openForm() {
        Intent intent = route("alice@example.com", "alice123", "app://feedback?propertyid=101");
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        FeedbackActivity form = start(FeedbackActivity.class, intent);
        // Unit number and notice text fill in after start, so the form is returned only once both
        // show.
        waitUntil(() -> "12-03".equals(form.getUnitNoField().getText().toString()));
        TextView message = form.findViewById(R.id.tncTextView);
        waitUntil(() -> message.getText().toString().startsWith("The management office replies"));
        return form;
    }

    @Test
    public void residentSendsFeedbackWithTwoImages() throws IOException {
        FeedbackActivity form = openForm();
        ((EditText) form.findViewById(R.id.subjectField)).setText("Lift lobby");
        ((EditText) form.findViewById(R.id.messageEditText)).setText("The lobby lights flicker at night.");
        // Both permissions are granted before any attach tap, so each tap starts an activity that
        // nextStarted can take.
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String name : new String[]{"lobby", "switch"}) {
            form.findViewById(R.id.attachButton).performClick();
            // Each pass answers the started picker with an OK result carrying the named image; two
            // passes give the two uploads checked below as img1.jpg and img2.jpg.
            shadowOf(form).receiveResult(nextStarted(form), Activity.RESULT_OK, pickedImage(form, name));
        }
        form.findViewById(R.id.submitButton).performClick();
        waitForDialogText("Feedback submitted");

        assertEquals(Arrays.asList("img1.jpg", "img2.jpg"), backend.lastFiles("api/feedbackAdd"));
        // The newest form is last in the backend's list, so this is the feedback just sent.
        Form feedback = backend.forms().get(backend.forms().size() - 1);
        assertEquals(11, feedback.formType);
        assertEquals("12-03", feedback.unitNo);
        assertEquals("Lift lobby", feedback.field("subject"));
        assertEquals("The lobby lights flicker at night.", feedback.field("message"));
        List<String> parts = Arrays.asList(feedback.attachments.get(0).part, feedback.attachments.get(1).part);
        // Part names run "image" then "image2": the first attachment carries no number.
        assertEquals(Arrays.asList("image", "image2"), parts);
        // Confirming the success dialog closes the form.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
    }

    @Test
    public void emptyMessageIsRefused() {
        FeedbackActivity form = openForm();
        form.findViewById(R.id.submitButton).performClick();
        String text = waitForDialogText("Error");
        // The refusal comes in a dialog titled Error whose text names the missing message.
        assertTrue(text, text.contains("message is required"));
    }

    @Test
    public void managersOpenTheFeedbackList() {
        Intent intent = route("manager@example.com", "manager123", "app://feedback?propertyid=101&ismanager=1");
        assertEquals(TicketListActivity.class.getName(), intent.getComponent().getClassName());
        // The manager flag routes to TicketListActivity with type 11, the type the stored feedback
        // carries.
        assertEquals(11, intent.getIntExtra("formType", 0));
    }
}
