package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;

/** The guard's visitor menu and its links; checking a visitor out from its list page. */
public class VisitorMenuTest extends AppTestCase {

    /** The screen a tap on the page's link opens. */
    private VisitorMenuActivity openMenu() {
        signIn("guard@example.com", "guard123");
        HomeActivity home = start(HomeActivity.class, new Intent());
        WebView forms = home.findViewById(R.id.residentFormsWebView);
        // With isguard=1 this vms link opens the guard menu, not the resident's visitor form.
        new MyWebViewClient(home).shouldOverrideUrlLoading(forms, "app://vms?propertyid=101&isguard=1");
        Intent intent = nextStarted(home);
        assertEquals(VisitorMenuActivity.class.getName(), intent.getComponent().getClassName());
        return start(VisitorMenuActivity.class, intent);
    }

    private static String screenOf(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void guardsMenuLinksOpenTheirScreens() {
        VisitorMenuActivity menu = openMenu();
        WebView page = menu.findViewById(R.id.webView);
        // The menu screen loads the fixed visitor menu page.
        assertEquals(App.URL_VISITOR_MENU, shadowOf(page).getLastLoadedUrl());

        assertEquals(VisitorWalkInActivity.class.getName(), screenOf(tap(menu, "app://walkin?isguard=1")));
        assertEquals(PasscodeActivity.class.getName(), screenOf(tap(menu, "app://passcode?isguard=1")));
        Intent list = tap(menu, "app://checkout?isguard=1");
        assertEquals(BaseWebViewActivity.class.getName(), screenOf(list));
        String url = list.getStringExtra("url");
        // The list URL carries propertyid, the encoded username and the token, and ends with
        // status=Checked In and checkoutmode=1.
        assertTrue(url, url.startsWith(App.URL_VISITOR_LIST + "?propertyid=101&username=guard%40example.com&token="));
        assertTrue(url, url.endsWith("&status=Checked In&checkoutmode=1"));
        Intent info = tap(menu, "app://visitorinfo?isguard=1");
        assertEquals(TicketListActivity.class.getName(), screenOf(info));
        assertEquals(8, info.getIntExtra("formType", 0));
    }

    @Test
    public void checkingOutAVisitorConfirmsAndReloadsTheList() {
        // A checkout link without isguard also yields the list Intent, which is started here.
        BaseWebViewActivity list = start(BaseWebViewActivity.class, tap(openMenu(), "app://checkout"));
        WebView page = list.findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(App.URL_VISITOR_LIST));

        // Passes the checkout link for visit 5 to the page's client, as a tap on it would.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "app://vmsCheckout?id=5&status=Checked In");
        String confirm = waitForDialogText("Confirm Checkout");
        assertTrue(confirm, confirm.contains("Visit ID: 5"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForDialogText("Success");
        // After success the page reloads once, so the list shows the new status.
        waitUntil(() -> shadowOf(page).getReloadInvocations() == 1);

        assertEquals("Checked Out", backend.lastFields("api/setVisitorStatus").get("status"));
        assertEquals("Checked Out", backend.form("5").status);
    }

    @Test
    public void checkingOutAVisitorNotCheckedInShowsTheRefusal() {
        BaseWebViewActivity list = start(BaseWebViewActivity.class, tap(openMenu(), "app://checkout"));
        WebView page = list.findViewById(R.id.webView);
        // Visit 4 is still Registered, so after confirming, the server refuses: the status stays,
        // and the page does not reload.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "app://vmsCheckout?id=4");
        waitForDialogText("Confirm Checkout");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        String text = waitForDialogText("Failure");
        assertTrue(text, text.contains("not checked in"));
        assertEquals("Registered", backend.form("4").status);
        assertEquals(0, shadowOf(page).getReloadInvocations());
    }
}
