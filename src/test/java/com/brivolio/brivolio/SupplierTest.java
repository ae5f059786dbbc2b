/*
 * Tests for supplier pages and bookings reached from the resident forms web view on Home. tap
 * hands a link straight to a new MyWebViewClient, asserts it was intercepted and returns the
 * intent it started, so signInAndOpenHome must run first to set home. Page links open web screens
 * whose URL carries the link's own query plus the signed-in username and token. A bookSupplier
 * link opens the native booking form, or the web booking screen when it carries a booking URL. An
 * admin flag opens the supplier ticket list instead.
 */
package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;

/** Supplier services pages, booking a supplier (SupplierBookActivity, SupplierWebBookActivity). */
public class SupplierTest extends ResidentFormTestCase {

    /**
     * The supplier name is URL-encoded. Supplier id 7 and service type 3 reappear as request
     * fields when the booking is sent.
     */
    private static final String BOOK = "app://bookSupplier?suppliername=CoolAir%20Services&supplierid=7"
            + "&supplierservicetypeid=3&officeno=0387654321";

    /**
     * Null until signInAndOpenHome runs; every tap reads the web view from it.
     */
    private HomeActivity home;

    private Intent tap(String url) {
        WebView page = home.findViewById(R.id.residentFormsWebView);
        assertTrue(url, new MyWebViewClient(home).shouldOverrideUrlLoading(page, url));
        return nextStarted(home);
    }

    private void signInAndOpenHome(String email, String password) {
        signIn(email, password);
        home = start(HomeActivity.class, new Intent());
    }

    private SupplierBookActivity openBookingForm() {
        signInAndOpenHome("alice@example.com", "alice123");
        Intent intent = tap(BOOK);
        assertEquals(SupplierBookActivity.class.getName(), intent.getComponent().getClassName());
        SupplierBookActivity form = start(SupplierBookActivity.class, intent);
        // Waits for the terms box to show and the unit number to load before the test fills in the
        // form.
        waitUntil(() -> form.findViewById(R.id.tncCheckBox).getVisibility() == View.VISIBLE);
        waitUntil(() -> "12-03".equals(form.getUnitNoField().getText().toString()));
        return form;
    }

    @Test
    public void servicePagesOpenAndSupplierWithBookingUrlShowsTheReferralCode() {
        signInAndOpenHome("alice@example.com", "alice123");
        String token = App.getString(home, App.KEY_TOKEN, null);
        String auth = "username=alice%40example.com&token=" + token;

        Intent services = tap("app://services?propertyid=101");
        assertEquals(BaseWebViewActivity.class.getName(), services.getComponent().getClassName());
        // The link's own query comes first and the auth pair last. With no query, the URL is just
        // ? followed by the auth pair.
        assertEquals(App.URL_PROPERTY_SERVICES + "?propertyid=101&" + auth, services.getStringExtra("url"));
        assertEquals(App.URL_PROPERTY_SUPPLIERS + "?servicetypeid=3&" + auth,
                tap("app://webSuppliers?servicetypeid=3").getStringExtra("url"));
        assertEquals(App.URL_PROPERTY_SUPPLIERS + "?" + auth, tap("app://webSuppliers").getStringExtra("url"));
        assertEquals(App.URL_SUPPLIER_DETAILS + "?" + auth, tap("app://webSupplierDetails").getStringExtra("url"));
        Intent details = tap("app://webSupplierDetails?id=7&suppliername=CoolAir");
        assertEquals(App.URL_SUPPLIER_DETAILS + "?id=7&suppliername=CoolAir&" + auth, details.getStringExtra("url"));
        // The supplier name in the link also becomes the screen title.
        assertEquals("CoolAir", details.getStringExtra("title"));

        String bookingUrl = App.HOSTPORT + "/web/bookCoolAir?ref=ALICE10";
        // The booking URL is encoded so its own ? and = stay inside the bookingurl value instead
        // of splitting the outer query.
        Intent web = tap(BOOK + "&referralcode=ALICE10&bookingurl=" + Uri.encode(bookingUrl));
        assertEquals(SupplierWebBookActivity.class.getName(), web.getComponent().getClassName());
        SupplierWebBookActivity booking = start(SupplierWebBookActivity.class, web);
        assertEquals("Referral Code: ALICE10", ((TextView) booking.findViewById(R.id.referralCodeLabel)).getText().toString());
        assertEquals(View.VISIBLE, booking.findViewById(R.id.referralCodeBar).getVisibility());
        String loaded = shadowOf((WebView) booking.findViewById(R.id.webView)).getLastLoadedUrl();
        // The booking URL already has a query, so the timestamp is appended with & and its value
        // varies.
        assertTrue(loaded, loaded.startsWith(bookingUrl + "&ts="));
    }

    @Test
    public void residentBooksASupplierService() {
        SupplierBookActivity form = openBookingForm();
        assertEquals("CoolAir Services", ((TextView) form.findViewById(R.id.titleTextView)).getText().toString());
        // Three days ahead at 15:45, which is sent as the day plus a 24-hour time, as checked
        // below.
        Calendar day = pickDateTime(form, 3, 15, 45);
        ((EditText) form.findViewById(R.id.messageEditText)).setText("Service two aircon units");
        acceptTerms(form);
        form.findViewById(R.id.submitButton).performClick();
        waitForDialogText("Supplier service request submitted");

        Map<String, String> sent = backend.lastFields("api/supplierTicketAdd");
        assertEquals("7", sent.get("supplierid"));
        assertEquals("3", sent.get("supplierservicetypeid"));
        assertEquals("12-03", sent.get("unitno"));
        assertEquals("Service two aircon units", sent.get("message"));
        String when = ymd(day) + " 15:45";
        assertEquals(when, sent.get("servicedatetime"));
        // The newest form has type 9, the same type the supplier ticket list opens with.
        assertEquals(9, backend.forms().get(backend.forms().size() - 1).formType);
    }

    @Test
    public void bookingNeedsADateAndTheTerms() {
        SupplierBookActivity form = openBookingForm();
        // The date is checked before the terms: the first submit fails on the date, the second on
        // the unaccepted terms.
        form.findViewById(R.id.submitButton).performClick();
        waitForDialogText("Please select the service date/time");
        pickDateTime(form, 3, 10, 0);
        form.findViewById(R.id.submitButton).performClick();
        waitForDialogText("You must accept the terms and conditions");
        assertNull(backend.lastFields("api/supplierTicketAdd"));
    }

    @Test
    public void supplierManagersOpenTheTicketList() {
        signInAndOpenHome("admin@example.com", "admin123");
        Intent intent = tap("app://services?propertyid=101&isadmin=1");
        assertEquals(TicketListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(9, intent.getIntExtra("formType", 0));
    }
}
