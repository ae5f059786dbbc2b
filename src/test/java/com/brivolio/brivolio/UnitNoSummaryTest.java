/*
 * Tests UnitNoSummaryActivity, which a manager reaches by tapping a unit's summary link on a
 * portal page. The screen loads the tapped link as it is, and its email button asks for an address
 * and sends the report. emailSummary performs the sign-in, the routing, the load check and the
 * email dialog. The tests then check the server's confirmation or refusal and the fields recorded
 * for api/sendUnitNoSummaryEmail.
 */
package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class UnitNoSummaryTest extends AppTestCase {

    /**
     * Depth-first search: the view itself is checked before its children, the loop ends at once
     * for views that are not groups, and null is returned when there is no EditText.
     */
    private static EditText editTextIn(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editTextIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The manager taps a unit's summary link on a portal page, then emails the report. */
    private UnitNoSummaryActivity emailSummary(String unitno, String email) {
        signIn("manager@example.com", "manager123");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String link = App.HOSTPORT + "/web/unitNoSummary?username=manager@example.com&token="
                + App.getString(home, App.KEY_TOKEN, null) + "&propertyid=101&unitno=" + unitno;
        Intent intent = tap(home, link);
        assertEquals(UnitNoSummaryActivity.class.getName(), intent.getComponent().getClassName());
        UnitNoSummaryActivity summary = start(UnitNoSummaryActivity.class, intent);
        // The screen loads exactly the link that was tapped.
        assertEquals(link, shadowOf((WebView) summary.findViewById(R.id.webView)).getLastLoadedUrl());

        summary.findViewById(R.id.emailButton).performClick();
        waitForDialogText("Enter email address to send report to.");
        // The dialog's input field is found by walking the window's decor view.
        editTextIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(email);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        return summary;
    }

    @Test
    public void emailButtonSendsTheUnitsReport() {
        emailSummary("05-01", "mandy.wong@example.com");
        waitForDialogText("The unit summary of 05-01 has been sent to mandy.wong@example.com.");
        Map<String, String> sent = backend.lastFields("api/sendUnitNoSummaryEmail");
        // The request carries the property and the signed-in username along with the unit and
        // address.
        assertEquals("101", sent.get("propertyid"));
        assertEquals("manager@example.com", sent.get("username"));
    }

    @Test
    public void aBadAddressShowsTheServersRefusal() {
        emailSummary("12-03", "mandy at example");
        String alert = waitForDialogText("Please enter a valid email address");
        // The server's message is shown under the title "Error Sending Email".
        assertTrue(alert, alert.startsWith("Error Sending Email"));
    }
}
