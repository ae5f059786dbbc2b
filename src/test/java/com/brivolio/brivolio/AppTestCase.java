package com.brivolio.brivolio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.PortalBackend;

/**
 * Runs the app in Robolectric against the backend stand-in, which listens where App.HOSTPORT points
 * (the pom's app.hostport setting).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected PortalBackend backend;

    @Before
    public void startBackend() {
        backend = PortalBackend.start(URI.create(App.HOSTPORT).getPort());
        backend.reset();
    }

    /** Logs in through the launcher screen as a user does; the app stores what login returns. */
    protected void signIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.emailField)).setText(email);
        ((EditText) login.findViewById(R.id.passwordField)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        waitUntil(() -> login.isFinishing());
    }

    /** Starts a screen with the extras the app's router would put, through its whole start-up. */
    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        return controller.setup().get();
    }

    /** A tap on a page link of the screen, routed by MyWebViewClient; returns the screen it started. */
    protected static Intent tap(BaseActivity screen, String link) {
        WebView page = screen.findViewById(R.id.webView);
        assertTrue(link, new MyWebViewClient(screen).shouldOverrideUrlLoading(page != null ? page : new WebView(screen), link));
        return nextStarted(screen);
    }

    /** Lets the network replies arrive and their posted work run, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting");
    }

    /** Waits for a dialog to show and returns all the text on it (title, message, items). */
    protected static String waitForDialogText(String part) {
        waitUntil(() -> dialogText().contains(part));
        return dialogText();
    }

    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), text);
        ListView list = listOf(dialog);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            text.append(list.getAdapter().getItem(i)).append('\n');
        }
        return text.toString();
    }

    /** Taps the button of the latest dialog: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    protected static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an item of the latest dialog's list. */
    protected static void clickDialogItem(int position) {
        ListView list = listOf(ShadowDialog.getLatestDialog());
        assertNotNull(list);
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView listOf(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            return ((AlertDialog) dialog).getListView();
        }
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            return ((android.support.v7.app.AlertDialog) dialog).getListView();
        }
        return null;
    }

    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The result a gallery pick hands back: a small PNG file's Uri. */
    protected static Intent pickedImage(Context context, String name) throws IOException {
        File file = new File(context.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent().setData(Uri.fromFile(file));
    }

    /** The screen the activity started last, or fails. */
    protected static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        return intent;
    }
}
