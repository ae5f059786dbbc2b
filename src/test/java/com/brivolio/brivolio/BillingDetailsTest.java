/*
 * Follows a bill from the billing list into its detail screen, as a resident and as a manager, and
 * checks which controls each sees and what each action sends to the backend. openBill signs in,
 * routes through the home and list screens by their links, and brings the detail screen up with
 * its two web views' loads completed. pageLoaded then waits for the bill's data and page. Results
 * are read from both the screen and the backend's stored forms and recorded request fields.
 */
package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class BillingDetailsTest extends AppTestCase {

    /** Signs in, opens the billing list, taps a bill's link and starts its screen, whose pages load. */
    private BillingDetailsActivity openBill(String email, String password, String billLink) {
        // The user signed in here is the one the bill screen acts as, which the third test's
        // refusal for bob relies on.
        signIn(email, password);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TicketListActivity bills = start(TicketListActivity.class, tap(home, "app://billing"));
        Intent intent = tap(bills, billLink);
        // The link must route to the bill screen before that screen is built from the same intent.
        assertEquals(BillingDetailsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<BillingDetailsActivity> controller = Robolectric.buildActivity(BillingDetailsActivity.class, intent).create();
        // Robolectric loads no real page, so the success callbacks of both web views are fired by
        // hand after create and before the rest of the start-up.
        shadowOf((WebView) controller.get().findViewById(R.id.webView)).performSuccessfulPageLoadClientCallbacks();
        shadowOf((WebView) controller.get().findViewById(R.id.commentsWebView)).performSuccessfulPageLoadClientCallbacks();
        return controller.start().postCreate(null).resume().visible().get();
    }

    /** Waits until api/getBillingInfo has loaded the bill's page and the page has finished. */
    private static void pageLoaded(BillingDetailsActivity bill, String formid) {
        // The scroll view turning visible marks the bill data as loaded. Only then is the page URL
        // checked; it is built from the form id and type 10.
        waitUntil(() -> shown(bill, R.id.scrollView));
        assertEquals(App.HOSTPORT + "/web/viewBilling?formid=" + formid + "&type=10",
                shadowOf((WebView) bill.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void residentPaysOnlineOrByReceiptAndManagerSettlesAnotherBill() throws Exception {
        BillingDetailsActivity bill = openBill("alice@example.com", "alice123", "app://viewBilling?id=1&status=Unpaid");
        pageLoaded(bill, "1");
        assertEquals("1", backend.lastFields("api/getBillingInfo").get("billingid"));
        // A resident with an unpaid bill gets the pay, attach and comment controls, but not the
        // manager's status and delete controls.
        assertTrue(shown(bill, R.id.gatewayButton) && shown(bill, R.id.attachButton) && shown(bill, R.id.commentContainer));
        assertTrue(!shown(bill, R.id.resolveContainer) && !shown(bill, R.id.deleteButton));
        assertEquals("I confirm the payment details are correct", ((CheckBox) bill.findViewById(R.id.tncCheckBox)).getText().toString());

        bill.findViewById(R.id.gatewayButton).performClick();
        // The payment screen may start only after network work, so the test polls until the next
        // started screen is the web view screen.
        waitUntil(() -> shadowOf(bill).peekNextStartedActivity().getComponent().getClassName()
                .equals(BaseWebViewActivity.class.getName()));
        Intent payment = nextStarted(bill);
        assertEquals(App.HOSTPORT + "/web/payBilling?billingid=1&amount=120.00", payment.getStringExtra("url"));

        bill.findViewById(R.id.commentContainer).performClick();
        CommentDialog comment = (CommentDialog) ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.commentEditText)).setText("Paid by bank transfer on Friday");
        comment.findViewById(R.id.submitButton).performClick();
        waitUntil(() -> !comment.isShowing());
        // The comment lands on form 1 with type 10, and the comments view is reloaded from the
        // billing comments URL.
        assertEquals(List.of("Paid by bank transfer on Friday"), backend.form("1").comments);
        assertEquals("10", backend.lastFields("api/addComment").get("type"));
        assertEquals(App.HOSTPORT + "/web/billingComments?formid=1&type=10",
                shadowOf((WebView) bill.findViewById(R.id.commentsWebView)).getLastLoadedUrl());

        // Both permissions are granted before the tap, since the test expects the tap to start the
        // image picker at once.
        shadowOf(bill.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        bill.findViewById(R.id.attachButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(bill).getNextStartedActivityForResult();
        assertEquals(BillingDetailsActivity.REQUEST_CODE_PICK_IMAGE, pick.requestCode);
        // A gallery result for a small PNG file makes the attached-image button visible.
        shadowOf(bill).receiveResult(pick.intent, Activity.RESULT_OK, pickedImage(bill, "receipt"));
        assertTrue(shown(bill, R.id.attachImageButton));
        bill.findViewById(R.id.submitButton).performClick();
        waitForDialogText("Receipt uploaded.");
        assertEquals("In-Progress", backend.form("1").status);
        // The picked receipt.png is sent under the name attachment.jpg, along with property id
        // 101.
        assertEquals(List.of("attachment.jpg"), backend.lastFiles("api/billingUploadReceipt"));
        assertEquals("101", backend.lastFields("api/billingUploadReceipt").get("propertyid"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(bill.isFinishing());

        // The management office marks Bob's bill paid, then deletes it.
        BillingDetailsActivity other = openBill("manager@example.com", "manager123", "app://viewBilling?id=2&status=Unpaid&ismanager=1");
        pageLoaded(other, "2");
        // With ismanager=1 the screen swaps the resident's controls for the status and delete
        // controls.
        assertTrue(shown(other, R.id.resolveContainer) && shown(other, R.id.deleteButton));
        assertTrue(!shown(other, R.id.submitButton) && !shown(other, R.id.gatewayButton));
        other.findViewById(R.id.resolveContainer).performClick();
        // The status list offers Unpaid, Paid and Resolved in that order, so item 1 sets Paid.
        assertTrue(waitForDialogText("Select Status").endsWith("\nUnpaid\nPaid\nResolved\n"));
        clickDialogItem(1);
        waitForDialogText("Status changed to Paid");
        assertEquals("Paid", backend.form("2").status);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Deletion asks for confirmation first. The removed flag and type 10 show that the
        // removeForm call went through.
        other.findViewById(R.id.deleteButton).performClick();
        waitForDialogText("Are you sure you want to delete?");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForDialogText("Deletion successful.");
        assertTrue(backend.form("2").removed);
        assertEquals("10", backend.lastFields("api/removeForm").get("type"));
    }

    @Test
    public void sendingWithoutProofOfPaymentIsStoppedBeforeTheCall() {
        BillingDetailsActivity bill = openBill("alice@example.com", "alice123", "app://viewBilling?id=1&status=Unpaid");
        pageLoaded(bill, "1");
        // No image is attached, so the submit is refused locally: no upload request is recorded
        // and the bill stays Unpaid.
        bill.findViewById(R.id.submitButton).performClick();
        assertTrue(waitForDialogText("Please attach proof of payment").contains("Proof of Payment Required"));
        assertNull(backend.lastFields("api/billingUploadReceipt"));
        assertEquals("Unpaid", backend.form("1").status);
    }

    @Test
    public void aBillOfAnotherUnitShowsTheServersRefusal() {
        openBill("bob@example.com", "bob123", "app://viewBilling?id=1&status=Unpaid");
        // Bob signs in, but the bill belongs to another unit; the server's message is shown under
        // the load-error title.
        String alert = waitForDialogText("You have no access to form 1");
        assertTrue(alert, alert.startsWith("Error Loading Billing Info"));
    }
}
