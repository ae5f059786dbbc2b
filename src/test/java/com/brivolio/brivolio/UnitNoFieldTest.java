/*
 * Checks the unit number field that the forms share, on VPActivity and ReportDefectActivity. A
 * resident with one unit has it filled in with the field hidden, and a resident with two units is
 * asked to choose one. Staff pick from a drop-down of the property's five units, and a unit typed
 * in that the property lacks raises an alert on Done. The last test pauses and resumes the report
 * form, which loads the residences again, and checks the drop-down still lists each unit once.
 */
package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListPopupWindow;

import com.reginald.editspinner.EditSpinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/** The unit number field of every form, on the VP form. */
public class UnitNoFieldTest extends AppTestCase {

    /**
     * Application context used for default preferences and for explicit Intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void oneUnitIsFilledInAndTwoUnitsArePrompted() {
        signIn("alice@example.com", "alice123");
        VPActivity vp = openVPForm();
        waitUntil(() -> unitNo(vp).length() > 0);
        assertEquals("12-03", unitNo(vp));
        assertEquals(View.GONE, vp.findViewById(R.id.unitNoContainer).getVisibility());
        assertEquals("101", backend.lastFields("api/userResidences").get("propertyid"));

        // Clearing default preferences makes the second sign-in start without the first account's
        // stored values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        signIn("bob@example.com", "bob123");
        VPActivity vp2 = openVPForm();
        String prompt = waitForDialogText("Select Unit No.");
        // Both of this resident's units are listed, one per line, in this order.
        assertTrue(prompt, prompt.contains("05-01\n07-02"));
        // Item 1 is the second unit, 07-02; once chosen, the field stays hidden as for a single
        // unit.
        clickDialogItem(1);
        assertEquals("07-02", unitNo(vp2));
        assertEquals(View.GONE, vp2.findViewById(R.id.unitNoContainer).getVisibility());
    }

    @Test
    public void staffPickFromAllUnitsAndAnUnknownUnitIsRefused() {
        signIn("manager@example.com", "manager123");
        // A manager reaches the form through the ticket list's Add button, which starts it plainly.
        VPActivity vp = start(VPActivity.class, new Intent(app, VPActivity.class));
        EditSpinner field = vp.findViewById(R.id.unitNoField);
        // The drop-down can only open once the unit list has loaded, so showDropDown is retried
        // until Robolectric records a popup.
        waitUntil(() -> {
            field.showDropDown();
            return ShadowListPopupWindow.getLatestListPopupWindow() != null;
        });
        ListPopupWindow dropDown = ShadowListPopupWindow.getLatestListPopupWindow();
        assertNotNull(dropDown);
        // The property has five units; item 3 is 08-08, and for staff the field's container stays
        // visible.
        assertEquals(5, dropDown.getListView().getAdapter().getCount());
        dropDown.performItemClick(3);
        assertEquals("08-08", unitNo(vp));
        assertEquals(View.VISIBLE, vp.findViewById(R.id.unitNoContainer).getVisibility());

        field.setText("99-99");
        // Done on the keyboard makes the form check the typed unit against the property's units.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        String alert = waitForDialogText("does not exist");
        assertTrue(alert, alert.contains("The unit no. \"99-99\" does not exist in Sunrise Vista."));
    }

    @Test
    public void returningToTheFormListsEachUnitOnce() {
        signIn("manager@example.com", "manager123");
        // Staff pick no unit before the report form shows, so it has no floor plans and each
        // resume loads the residences again.
        ActivityController<ReportDefectActivity> controller =
                Robolectric.buildActivity(ReportDefectActivity.class, new Intent(app, ReportDefectActivity.class)).setup();
        ReportDefectActivity form = controller.get();
        waitUntil(() -> !form.getAllUnitNos().isEmpty());
        // Pausing and resuming makes the form load the residences a second time.
        controller.pause().resume();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Waits for the loading dialog to close and for no thread named "OkHttp http..." to be
        // left, so the second load has finished before counting.
        waitUntil(() -> !loading.isShowing()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("OkHttp http")));

        EditSpinner field = form.findViewById(R.id.unitNoField);
        field.showDropDown();
        assertEquals(5, ShadowListPopupWindow.getLatestListPopupWindow().getListView().getAdapter().getCount());
        // Five units after two loads means the second load did not add a second copy of each unit.
        assertEquals(5, form.getAllUnitNos().size());
    }

    /** Opens the form as a resident's tap on the home page's VP link does. */
    private VPActivity openVPForm() {
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        new MyWebViewClient(home).shouldOverrideUrlLoading(home.findViewById(R.id.residentFormsWebView), "app://vp");
        Intent intent = nextStarted(home);
        assertEquals(VPActivity.class.getName(), intent.getComponent().getClassName());
        return start(VPActivity.class, intent);
    }

    private static String unitNo(BaseActivity form) {
        // Reads the text of the form's unit field.
        return form.getUnitNoField().getText().toString();
    }
}
