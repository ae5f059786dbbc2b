/*
 * Runs the settings screen, which shows the signed-in user's stored name, email, role and current
 * residence, opens web pages for profile, password, privacy, about, management office and
 * add-resident, and lets the user pick and upload a profile picture. onCreate looks up the views
 * and attaches click listeners. onResume refreshes the labels from strings held by App. A picked
 * image comes back through onActivityResult, which shows it at once, saves it as a JPEG and posts
 * it as a multipart upload; the response callback stores the returned image URL under
 * KEY_PROFILE_IMG. Tapping the title five times shows the FCM token with an option to share it.
 */
package com.brivolio.brivolio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivolio.brivolio.beans.PropertyResidence;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.dalvelor.ImagePicker;
import org.dalvelor.ImageUtils;
import org.dalvelor.JSONUtils;
import org.dalvelor.UIUtils;

public class SettingsActivity extends BaseActivity {

    private TextView fullnameTextView;
    private TextView emailTextView;
    private TextView roleTextView;
    private TextView residenceTextView;
    private View currentResidenceRow;
    private View managementOfficeRow;
    private View editProfileRow;
    private View changePasswordRow;
    private View privacyRow;
    private View aboutRow;
    private ImageView profilePicture;
    private Button logoutButton;
    private View addResidentRow;
    private TextView versionTextView;

    /**
     * Holds the last picked image. While it is non-null, updateUserViews skips the Glide load of
     * the stored URL, so a freshly picked picture stays on screen even if the upload is still
     * running or has failed.
     */
    private Bitmap attachmentBitmap;
    /**
     * Holds the JPEG written in onActivityResult; uploadUserImage attaches it as the "photo" part
     * only when it is non-null.
     */
    private File profilePictureFile;

    /**
     * Counts title taps for this activity instance. It returns to 0 only when it reaches 5, so
     * taps add up over time rather than needing to be quick.
     */
    private int titleTaps = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Any exception here, such as a missing view id causing a NullPointerException on
        // setOnClickListener, goes to App.handleException, and the rows after the failing one get
        // no listener.
        try {
            setCommonToolbar("Settings", true, true);

            fullnameTextView = (TextView)findViewById(R.id.fullnameTextView);
            emailTextView = (TextView)findViewById(R.id.emailTextView);
            roleTextView = (TextView)findViewById(R.id.roleTextView);

            residenceTextView = (TextView)findViewById(R.id.residenceTextView);

            profilePicture = (ImageView)findViewById(R.id.profilePicture);
            profilePicture.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    chooseProfilePicture();
                }
            });

            currentResidenceRow = findViewById(R.id.currentResidenceRow);
            currentResidenceRow.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    residenceButtonClicked();
                }
            });

            managementOfficeRow = findViewById(R.id.managementOfficeRow);
            managementOfficeRow.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    managementOfficeClicked();
                }
            });

            editProfileRow = findViewById(R.id.editProfileRow);
            editProfileRow.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    editProfileClicked();
                }
            });

            changePasswordRow = findViewById(R.id.changePasswordRow);
            changePasswordRow.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    changePasswordClicked();
                }
            });

            privacyRow = findViewById(R.id.privacyRow);
            privacyRow.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    privacyClicked();
                }
            });

            aboutRow = findViewById(R.id.aboutRow);
            aboutRow.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    aboutClicked();
                }
            });

            logoutButton = (Button)findViewById(R.id.logoutButton);
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    logoutClicked();
                }
            });

            addResidentRow = findViewById(R.id.addResidentRow);
            addResidentRow.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    addResidentClicked();
                }
            });

            versionTextView = (TextView)findViewById(R.id.versionTextView);

            listenToTitleTaps();

        } catch(Exception e) { App.handleException(this, e); }
    }

    /**
     * Runs on every return to this screen, for example after one of the web pages closes, so edits
     * made there appear in the labels.
     */
    @Override public void onResume() {
        super.onResume();

        updateUserViews();
        residenceChanged();
        displayVersion();
    }

    /**
     * If there is no current property, or onCreate has not yet set residenceTextView, the label
     * keeps whatever text it already had.
     */
    @Override public void residenceChanged() {
        App.logInfo("residenceChanged");

        PropertyResidence currentProperty = App.getCurrentProperty(this);
        if(currentProperty != null && residenceTextView != null) {
            String s = "Current Residence: " + currentProperty.getCode();
            residenceTextView.setText(s);
        }
    }

    void updateUserViews() {
        try {
            fullnameTextView.setText(App.getString(this, "KEY_FULLNAME", null));
            emailTextView.setText(App.getString(this, "KEY_EMAIL", null));

            // "1".equals also handles a missing value. KEY_ISADMIN "1" shows "Administrator"; any
            // other value with a KEY_PROPERTY_COUNT of "3" shows "Resident or staff of 3
            // properties", and a missing count shows 0.
            String isadmin = App.getString(this, "KEY_ISADMIN", null);
            String propertycount = "Resident or staff of " +
                    App.getString(this, "KEY_PROPERTY_COUNT", "0") + " properties";
            String role = "1".equals(isadmin) ? "Administrator" : propertycount;
            roleTextView.setText(role);

            if(attachmentBitmap == null) {
                String img = App.getString(this, "KEY_PROFILE_IMG", null);
                App.logInfo("img="+img);

                // With no stored URL, the image view keeps the picture the layout gives it.
                if(img != null) {
                    Glide.with(this).load(img).into(profilePicture);
                }
            }

        } catch (Exception e) { App.handleException(this, e); }
    }

    void editProfileClicked() {
        // The username and token are URL-encoded into the query string, so the web page receives
        // the session credentials on the URL itself.
        String url = App.URL_EDIT_PROFILE +
                "?username="+UIUtils.urlencode(App.getString(this, "KEY_USERNAME", null)) +
                "&token="+UIUtils.urlencode(App.getString(this, "KEY_TOKEN", null));
        // The log masks the token: the regex replaces everything from "token=" up to the next "&"
        // or the end. For example, "...&token=abc123" is logged as "...&token=***".
        App.logInfo("link="+url.replaceAll("token=[^&]*", "token=***"));
        BaseWebViewActivity.startBaseWebViewActivity(this, url, "Edit Profile", false, true);
    }

    void changePasswordClicked() {
        String url = App.URL_CHANGE_PASSWORD +
                "?username="+UIUtils.urlencode(App.getString(this, "KEY_USERNAME", null)) +
                "&token="+UIUtils.urlencode(App.getString(this, "KEY_TOKEN", null));
        App.logInfo("link="+url.replaceAll("token=[^&]*", "token=***"));
        BaseWebViewActivity.startBaseWebViewActivity(this, url, "Change Password", false, true);
    }

    /**
     * These static pages get no credentials.
     */
    void privacyClicked() {
        String url = App.URL_PRIVACY;
        BaseWebViewActivity.startBaseWebViewActivity(this, url, "Privacy Policy", false, true);
    }

    void aboutClicked() {
        String url = App.URL_ABOUT;
        BaseWebViewActivity.startBaseWebViewActivity(this, url, "About Us", false, true);
    }

    void managementOfficeClicked() {
        try {
            // With no current property, propertyid is sent empty and the page is still opened.
            PropertyResidence property = App.getCurrentProperty(this);
            String url = App.URL_MANAGEMENT_OFFICE +
                    "?propertyid="+(property != null ? property.getId() : "") +
                    "&username="+UIUtils.urlencode(App.getString(this, "KEY_USERNAME", null)) +
                    "&token="+UIUtils.urlencode(App.getString(this, "KEY_TOKEN", null));
            BaseWebViewActivity.startBaseWebViewActivity(this, url, "Management Office", false, true);

        } catch(Exception e) { App.handleException(this, e); }
    }

    void chooseProfilePicture() {
        try {
            // Both checks must return true. Because of &&, the camera check only runs once storage
            // passes. Each grant callback below calls this method again, so after one grant the
            // next check runs, and the picker opens once both have passed.
            if(checkExternalStoragePermissions() && checkCameraPermissions()) {
                Intent intent = ImagePicker.getPickImageIntent(this, "Edit Profile Image");
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
            }
        } catch(Exception e) { App.handleException(this, e); }
    }

    /**
     * Re-enters the picker flow once the camera permission has been granted.
     */
    @Override public void cameraPermissionGranted() {
        chooseProfilePicture();
    }

    /**
     * Re-enters the picker flow once the storage permission has been granted.
     */
    @Override public void externalStoragePermissionGranted() {
        chooseProfilePicture();
    }

    void addResidentClicked() {
        String URL = App.URL_ADD_RESIDENT +
                "?username="+UIUtils.urlencode(App.getString(this, "KEY_USERNAME", null));
        BaseWebViewActivity.startBaseWebViewActivity(this, URL, "Add Resident", false, true);
    }

    /**
     * Tags the picker launch in chooseProfilePicture so onActivityResult can recognise its result.
     */
    public static final int REQUEST_CODE_PICK_IMAGE = 24102;
    public static final int REQUEST_CODE_CROP_IMAGE = 24103;

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes fall through and change nothing.
        if(requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK) {
            try {
                App.logInfo("requestCode=REQUEST_CODE_PICK_IMAGE");
                App.logInfo("resultCode="+resultCode);

                Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
                // The bitmap is saved as a JPEG at quality 80. The file reference is kept in
                // profilePictureFile for uploadUserImage.
                profilePictureFile = ImageUtils.saveBitmapAsJpeg(this, bitmap, "phototmp", "jpg", 80);
                attachmentBitmap = bitmap;

                // Clearing Glide cancels any pending load into this view, so a late fetch of the
                // old URL cannot overwrite the picked bitmap.
                Glide.clear(profilePicture);
                profilePicture.setImageBitmap(attachmentBitmap);

                // The upload starts only when the JPEG was written. The picture is still shown on
                // screen either way.
                if(profilePictureFile != null) {
                    uploadUserImage();
                }

            } catch(Exception e) { App.handleException(this, e); }
        }
    }

    void uploadUserImage() {
        try {
            OkHttpClient client = App.makeOkHttpClient();

            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);

            RequestBody requestBody;

            // The username and token are sent as form fields next to the photo part.
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("username", username)
                    .addFormDataPart("token", token);

            if(profilePictureFile != null) {
                multipartBuilder.addFormDataPart("photo", "photo.jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), profilePictureFile));
            }

            requestBody = multipartBuilder.build();
            Request request = new Request.Builder().url(App.URL_UPLOAD_USER_IMAGE).post(requestBody).build();

            // The loading dialog is shown before the call is queued. Both callbacks dismiss it,
            // whatever the outcome.
            final ProgressDialog dialog = UIUtils.showLoadingDialog(this, "Uploading...");

            // enqueue returns at once. OkHttp runs onFailure or onResponse on its own worker
            // thread, and both pass the outcome to uploadUserImageCallback.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    dialog.dismiss();
                    uploadUserImageCallback(call, null, e);
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    dialog.dismiss();
                    uploadUserImageCallback(call, response, null);
                }
            });

        } catch(Exception e) { App.handleException(this, e); }
    }

    /**
     * Turns both outcomes into one path. A network IOException is rethrown so it reaches
     * App.handleException. Otherwise the JSON body is read. A "success" of "Y" stores the new
     * "img" URL; any other value alerts with the server's "message".
     */
    void uploadUserImageCallback(Call call, Response response, IOException ioe) {
        try {
            if(ioe != null) { throw ioe; }

            // The response body can be read only once, so it is kept in responseStr for logging
            // and for parsing.
            String responseStr = response.body().string();
            App.logInfo("responseStr = " + responseStr);

            JSONObject json = new JSONObject(responseStr);

            String success = JSONUtils.getString(json, "success");
            String message = JSONUtils.getString(json, "message");

            if("Y".equals(success)) {
                String profileImg = JSONUtils.getString(json, "img");
                // The stored URL is shown by updateUserViews only while attachmentBitmap is null,
                // so this screen keeps the local bitmap until the activity is recreated.
                App.setString(this, "KEY_PROFILE_IMG", profileImg);

            } else {
                UIUtils.alert(this, "Upload User Image Failed", message);
            }

        } catch (Exception e) { App.handleException(this, e); }
    }

    /**************************************
     * TOKEN
     **************************************/

    // Tapping the title five times shows the FCM token
    void listenToTitleTaps() {
        // If the layout has no titleTextView, the exception is handled and the token shortcut is
        // simply not available.
        try {
            TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
            titleTextView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    titleTaps++;
                    // On the fifth tap the counter restarts, so the dialog appears again after
                    // five more taps.
                    if (titleTaps >= 5) {
                        titleTaps = 0;
                        showShareToken();
                    }
                }
            });

        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    void showShareToken() {
        // The token is read here for display and read again in shareTokenClicked when Share is
        // pressed.
        final String token = getFirebaseToken();
        final SettingsActivity atv = this;
        // The dialog is built inside a Runnable posted to the main looper. It checks isFinishing
        // first, so nothing is shown on an activity that is closing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                try {
                    if (atv.isFinishing()) {
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(atv);
                    builder.setTitle("FCM Token")
                            .setMessage(token)
                            .setPositiveButton("Share", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    shareTokenClicked();
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .setCancelable(false)
                            .show();

                } catch (Exception e) {
                    Log.e("UIUtils", "alert failed:"+e.getMessage(), e);
                }
            }
        });
    }

    public void shareTokenClicked() {
        String token = getFirebaseToken();
        // A null token shows an alert instead of a share chooser.
        if (token != null) {
            // ACTION_SEND with text/plain passes the token as plain text to whichever app the user
            // picks in the chooser.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, token);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Share FCM Token"));

        } else {
            UIUtils.alert(this, "No Token Found", "No FCM token available.");
        }
    }

    /*************************************
     * VERSION
     *************************************/

    void displayVersion() {
        // Builds the fixed text "Version: 4.0.6 for Android". A failure, such as a missing
        // versionTextView, is only logged and is not shown to the user.
        try {
            StringBuilder buf = new StringBuilder();
            buf.append("Version: ");
            buf.append("4.0.6");
            buf.append(" for ");
            buf.append("Android");

            String version = buf.toString();
            versionTextView.setText(version);

        } catch(Exception e) {
            App.logError("displayVersion() failed: " + e.getMessage(), e);
        }
    }
}
