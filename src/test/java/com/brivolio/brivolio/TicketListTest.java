package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.SearchView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TicketListTest extends AppTestCase {

    /** A tap on an app:// link of a page shown in the screen; the Intent it started. */
    private static String loaded(Activity screen) {
        // Returns the URL the screen's WebView last loaded, as Robolectric's shadow records it;
        // each list interaction is checked by this value.
        return shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static String screenOf(Intent intent) {
        // Reads the explicit target class; an Intent with no component would make getComponent()
        // return null here.
        return intent.getComponent().getClassName();
    }

    private HomeActivity home(String email, String password) {
        // Signs in before building the activity, so HomeActivity is set up for that account.
        signIn(email, password);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void staffListHasTabsSearchGroupedViewAndAddPerFormType() {
        HomeActivity home = home("manager@example.com", "manager123");
        // The tablabels and tabvalues lists pair up by position: tab 1 is titled "Working" and
        // sends status=In-Progress.
        Intent intent = tap(home, "app://reportdefect?ismanager=1&tablabels=New,Working,Done&tabvalues=Open,In-Progress,Resolved");
        assertEquals(TicketListActivity.class.getName(), screenOf(intent));
        assertEquals(1, intent.getIntExtra("formType", 0));
        TicketListActivity defects = start(TicketListActivity.class, intent);

        TabLayout tabs = defects.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Working", tabs.getTabAt(1).getText().toString());
        String token = App.getString(defects, App.KEY_TOKEN, null);
        // The first tab is selected on start, so status=Open; the @ of the username is
        // percent-encoded as %40, and q stays empty until a search is made.
        assertEquals(App.URL_REPORT_DEFECT_LIST + "?username=manager%40example.com&token=" + token
                + "&propertyid=101&status=Open&q=", loaded(defects));
        tabs.getTabAt(1).select();
        assertTrue(loaded(defects), loaded(defects).endsWith("&status=In-Progress&q="));
        ((SearchView) defects.findViewById(R.id.searchField)).setQuery("12-03", true);
        assertTrue(loaded(defects), loaded(defects).endsWith("&status=In-Progress&q=12-03"));
        // Grouped view switches to the "Grouped" variant of the same list URL and shows the
        // list-view button to switch back.
        defects.findViewById(R.id.groupedViewButton).performClick();
        assertTrue(loaded(defects), loaded(defects).startsWith(App.URL_REPORT_DEFECT_LIST + "Grouped?"));
        assertEquals(View.VISIBLE, defects.findViewById(R.id.listViewButton).getVisibility());
        defects.findViewById(R.id.addButton).performClick();
        assertEquals(ReportDefectActivity.class.getName(), screenOf(nextStarted(defects)));

        // A booking type of the portal: its own list page, its tabs, and its booking form on Add.
        intent = tap(home, "app://booking?isadmin=1&name=Gym%20Slots&formtype=13");
        // The link's formtype=13 is passed through as the formType extra, and this booking list
        // has only two tabs.
        TicketListActivity bookings = start(TicketListActivity.class, intent);
        TabLayout bookingTabs = bookings.findViewById(R.id.tabLayout);
        assertEquals(2, bookingTabs.getTabCount());
        assertTrue(loaded(bookings), loaded(bookings).startsWith(App.URL_BOOKING_LIST + "?username=manager%40example.com"));
        bookingTabs.getTabAt(1).select();
        // The booking list appends formtype after q; its second tab sends status=Resolved.
        assertTrue(loaded(bookings), loaded(bookings).endsWith("&status=Resolved&q=&formtype=13"));
        bookings.findViewById(R.id.addButton).performClick();
        Intent form = nextStarted(bookings);
        assertEquals(TimeSeatBookingActivity.class.getName(), screenOf(form));
        // Add opens the time-seat form with the same form type and the link's name, decoded from
        // Gym%20Slots, as its header.
        assertEquals(13, form.getIntExtra("formType", 0));
        assertEquals("Gym Slots", form.getStringExtra("headerTitle"));
    }

    @Test
    public void staffLinksOpenTheListsWhereResidentLinksOpenTheForms() {
        HomeActivity home = home("alice@example.com", "alice123");
        // Each row holds a link, the formType that staff get and the form class that a resident
        // tap opens.
        String[][] routes = {
                {"app://movingin", "2", MovingInActivity.class.getName()},
                {"app://accesscards", "6", AccessCardActivity.class.getName()},
                {"app://feedback", "11", FeedbackActivity.class.getName()}};
        for (String[] route : routes) {
            assertEquals(route[0], route[2], screenOf(tap(home, route[0] + "?propertyid=101")));
            // Adding isadmin=1 or ismanager=1 sends the same link to the ticket list instead, with
            // that row's formType.
            Intent staff = tap(home, route[0] + "?isadmin=1");
            assertEquals(route[0], TicketListActivity.class.getName(), screenOf(staff));
            assertEquals(route[0], Integer.parseInt(route[1]), staff.getIntExtra("formType", 0));
            staff = tap(home, route[0] + "?ismanager=1");
            assertEquals(route[0], Integer.parseInt(route[1]), staff.getIntExtra("formType", 0));
        }

        // Billing is a list for everyone; residents get it without search and without Add.
        Intent bills = tap(home, "app://billing");
        assertEquals(10, bills.getIntExtra("formType", 0));
        TicketListActivity list = start(TicketListActivity.class, bills);
        assertEquals(View.GONE, list.findViewById(R.id.searchBar).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.addButton).getVisibility());
        assertTrue(loaded(list), loaded(list).contains("/web/billingList?username=alice%40example.com"));
        assertTrue(loaded(list), loaded(list).endsWith("&status=Unpaid&q="));
        // A manager's billing Intent carries no hideSearchBar extra, while the resident's list
        // above starts with search and Add gone.
        assertFalse(tap(home, "app://billing?ismanager=1").hasExtra("hideSearchBar"));
    }
}
