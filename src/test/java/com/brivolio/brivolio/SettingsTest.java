/*
 * Tests for the settings screen and logout, all working on the Robolectric application's stored
 * values. They cover profile text after sign-in, the profile picture pick and upload, and rows
 * that open web pages with the session appended to their URLs. They also cover a hidden share of
 * the push token and logout clearing the session. pickProfilePicture grants camera and storage
 * first and answers the chooser with a picked image. The upload's outcome is then read back from
 * stored preferences and the fake backend.
 */
package com.brivolio.brivolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Settings and logging out. */
public class SettingsTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsShowsProfileUploadsPictureOpensPagesAndSharesPushToken() throws IOException {
        signIn("bob@example.com", "bob123");
        // Read right after sign-in, so the expected page URLs can be rebuilt with the same token.
        String token = App.getString(app, App.KEY_TOKEN, null);
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        home.findViewById(R.id.settingsButton).performClick();
        SettingsActivity settings = start(SettingsActivity.class, nextStarted(home));

        assertEquals("Bob Lim", text(settings, R.id.fullnameTextView));
        assertEquals("bob@example.com", text(settings, R.id.emailTextView));
        assertEquals("Resident or staff of 1 properties", text(settings, R.id.roleTextView));

        pickProfilePicture(settings);
        // Polls until the stored image URL points at the server's files path, which marks the
        // upload as handled.
        waitUntil(() -> App.getString(app, App.KEY_PROFILE_IMG, "").startsWith(App.HOSTPORT + "/files/"));
        assertEquals(Arrays.asList("photo.jpg"), backend.lastFiles("api/uploadUserImage"));
        assertEquals("bob@example.com", backend.lastFields("api/uploadUserImage").get("username"));

        // The session query the page rows append: the e-mail percent-encoded, then the current
        // token.
        String session = "username=bob%40example.com&token=" + token;
        settings.findViewById(R.id.editProfileRow).performClick();
        assertEquals(App.URL_EDIT_PROFILE + "?" + session, nextStarted(settings).getStringExtra("url"));
        settings.findViewById(R.id.managementOfficeRow).performClick();
        // Management office puts its property id before the session pair.
        assertEquals(App.URL_MANAGEMENT_OFFICE + "?propertyid=101&" + session,
                nextStarted(settings).getStringExtra("url"));
        settings.findViewById(R.id.aboutRow).performClick();
        Intent about = nextStarted(settings);
        assertEquals(BaseWebViewActivity.class.getName(), about.getComponent().getClassName());
        // About opens a plain web page with no session parameters.
        assertEquals(App.URL_ABOUT, about.getStringExtra("url"));

        TextView title = settings.findViewById(R.id.titleTextView);
        // Five taps on the title open the dialog that shows the push token.
        for (int i = 0; i < 5; i++) {
            title.performClick();
        }
        String pushToken = FirebaseInstanceId.getInstance().getToken();
        assertTrue(waitForDialogText("FCM Token").contains(pushToken));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming that dialog starts a chooser wrapping a send intent whose text is the token.
        Intent chooser = nextStarted(settings);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(pushToken, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refusedPictureUploadShowsTheServersMessage() throws IOException {
        signIn("alice@example.com", "alice123");
        SettingsActivity settings = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        backend.reset(); // the server has let the session expire

        pickProfilePicture(settings);

        String text = waitForDialogText("Upload User Image Failed");
        assertTrue(text, text.contains("Please log in again"));
        // Reading with a null default shows that an empty string was stored after the failed
        // upload, rather than the key being absent.
        assertEquals("", App.getString(app, App.KEY_PROFILE_IMG, null));
    }

    @Test
    public void logoutClearsTheSessionAndShowsLogin() {
        signIn("alice@example.com", "alice123");
        SettingsActivity settings = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));

        settings.findViewById(R.id.logoutButton).performClick();
        assertTrue(waitForDialogText("Confirm Logout").contains("alice@example.com"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Each session key is read with a null default, so null means it was removed.
        assertNull(App.getString(app, App.KEY_TOKEN, null));
        assertNull(App.getString(app, App.KEY_USERNAME, null));
        assertNull(App.getString(app, App.KEY_PROPERTY_COUNT, null));
        assertTrue(settings.isFinishing());
        Intent next = nextStarted(settings);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen started next stays open once no session remains.
        assertFalse(start(LoginActivity.class, next).isFinishing());
    }

    /** Taps the picture, lets the picker hand back an image. */
    private void pickProfilePicture(SettingsActivity settings) throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings.findViewById(R.id.profilePicture).performClick();
        Intent picker = nextStarted(settings);
        // The picture tap starts a chooser, and its result is delivered straight back to the
        // settings screen.
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, pickedImage(settings, "me"));
    }

    /**
     * A local copy of the text helper, as this class extends AppTestCase rather than
     * ResidentFormTestCase.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
