/*
 * Checks the image gallery opened from a defect report. openGallery signs in, opens defect 3's
 * details from Home, taps the attachments link on that page and confirms it becomes a
 * GalleryActivity intent whose attachmentsURL uses the backend host. Tests then check paging and
 * the page title for the unit's resident, and the server's refusal for a user of another unit.
 */
package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.brivolio.brivolio.adapters.SimplePageAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import uk.co.senab.photoview.PhotoView;

public class GalleryTest extends AppTestCase {

    /** Signs in, opens defect 3's details and taps the attachments link its page holds. */
    private GalleryActivity openGallery(String email, String password, String query) {
        signIn(email, password);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ReportDefectDetailsActivity details = start(ReportDefectDetailsActivity.class, tap(home, "app://viewReportDefect?id=3&status=Open"));
        Intent intent = tap(details, App.HOSTPORT.replace("http://", "app://") + "/api/attachments?" + query);
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(App.HOSTPORT + "/api/attachments?" + query, intent.getStringExtra("attachmentsURL"));
        return start(GalleryActivity.class, intent);
    }

    private static String title(GalleryActivity gallery) {
        return ((TextView) gallery.findViewById(R.id.titleTextView)).getText().toString();
    }

    @Test
    public void onePagePerImageOpeningAtTheTappedOne() {
        // index=1 in the query makes the pager open on the second image.
        GalleryActivity gallery = openGallery("alice@example.com", "alice123", "formid=3&type=1&index=1");
        ViewPager pager = gallery.findViewById(R.id.imageViewPager);
        waitUntil(() -> pager.getAdapter() != null);
        assertTrue(pager.getAdapter() instanceof SimplePageAdapter);
        // Two attachments give two pages; with the current one at index 1, the title counts from
        // one and reads "2/2".
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pager.getChildAt(0) instanceof PhotoView);
        assertEquals("2/2", title(gallery));
        assertEquals("alice@example.com", backend.lastFields("api/attachments").get("username"));

        // Moving back to page 0 changes the title to "1/2", so the title follows page changes.
        pager.setCurrentItem(0);
        assertEquals("1/2", title(gallery));
    }

    @Test
    public void attachmentsOfAnotherUnitShowTheServersRefusal() {
        openGallery("bob@example.com", "bob123", "formid=3&type=1");
        String alert = waitForDialogText("You have no access to form 3");
        // The dialog text begins with the title and contains the server's message.
        assertTrue(alert, alert.startsWith("Error Loading Attachments"));
    }
}
