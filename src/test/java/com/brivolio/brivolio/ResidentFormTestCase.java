package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brivolio.brivolio.beans.ATime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Helpers shared by the tests of the resident forms: routing, pickers, attachments. */
public abstract class ResidentFormTestCase extends AppTestCase {

    /** The screen a tap on the page link starts from Home, as MyWebViewClient routes it. */
    protected Intent route(String link) {
        return tap(start(HomeActivity.class, new Intent()), link);
    }

    /** Signs in and taps the link on Home; returns the screen it started. */
    protected Intent route(String email, String password, String link) {
        signIn(email, password);
        return route(link);
    }

    /** Signs in, taps the link and starts the form it opens, once its unit and settings are in. */
    protected <T extends Activity> T open(String email, String password, String link, Class<T> screen) {
        signIn(email, password);
        return startForm(route(link), screen);
    }

    protected <T extends Activity> T startForm(Intent intent, Class<T> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T form = start(screen, intent);
        waitUntil(() -> text(form, R.id.unitNoField).length() > 0
                && (form.findViewById(R.id.bankAccountField) == null || text(form, R.id.bankAccountField).length() > 0));
        return form;
    }

    /** Waits until the app has handled the reply to the call sent with this field value. */
    protected void waitForReply(String call, String field, String value) {
        waitUntil(() -> backend.lastFields(call) != null && value.equals(backend.lastFields(call).get(field))
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("OkHttp http")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void acceptTerms(Activity activity) {
        ((CheckBox) activity.findViewById(R.id.tncCheckBox)).setChecked(true);
    }

    /** The items of the list dialog showing. */
    protected static List<String> dialogItems() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    /** Taps Attach and hands back a gallery pick; the user has granted storage and camera. */
    protected static void attach(Activity activity, String name) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        click(activity, R.id.attachButton);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no picker started", picker);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, pickedImage(activity, name));
    }

    /** A day in the future, moved on to a Monday..Saturday or to a Sunday. */
    protected static Calendar day(int daysAhead, boolean sunday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        while ((day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) != sunday) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return day;
    }

    protected static String ymd(Calendar day) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(day.getTime());
    }

    /** Taps the date field and sets the day in the DatePickerDialog it opens, then OK. */
    protected static void pickDate(Activity activity, int field, Calendar day) {
        click(activity, field);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the date field, picks a day that many days ahead, then the time; returns the day. */
    protected static Calendar pickDateTime(Activity activity, int daysAhead, int hour, int minute) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        pickDate(activity, R.id.dateTextView, day);
        pickTime(hour, minute);
        return day;
    }

    /** Sets the time in the TimePickerDialog that is showing, then OK. */
    protected static void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.updateTime(hour, minute);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the field and then the slot of the TimesDialog it opens; returns every slot shown. */
    protected static String pickSlot(Activity activity, int field, String label) {
        click(activity, field);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TimesDialog && dialog.isShowing());
        ListView list = dialog.findViewById(R.id.listView);
        StringBuilder slots = new StringBuilder();
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ATime time = (ATime) list.getAdapter().getItem(i);
            slots.append(time.getTime()).append(time.getAvailable()).append(',');
            if (time.getTime().equals(label)) {
                position = i;
            }
        }
        assertTrue(label + " not in " + slots, position >= 0);
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return slots.toString();
    }

    /** Submitting without a date, then with a date and time but no proof of payment, sends nothing. */
    protected void assertDateThenProofOfPaymentRequired(Activity screen, String dateAlert, String call) {
        acceptTerms(screen);
        click(screen, R.id.submitButton);
        waitForDialogText(dateAlert);
        pickDate(screen, R.id.dateTextView, day(14, false));
        pickTime(10, 0);
        click(screen, R.id.submitButton);
        waitForDialogText("Please attach proof of payment");
        assertNull(backend.lastFields(call));
    }

    /** A staff link opens the ticket list of the form type instead of the form. */
    protected void assertStaffLinkOpensTicketList(String link, int formType) {
        signIn("manager@example.com", "manager123");
        Intent list = route(link);
        assertEquals(TicketListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(formType, list.getIntExtra("formType", -1));
    }
}
