/*
 * Base class for the app's screens, holding the behaviour they share. It builds a common toolbar
 * with a back icon, a title in a custom font and a residence button that lets the user switch the
 * current property from stored preferences. It loads residences from the server with OkHttp and
 * keeps the role flags and unit-number lists from the reply. When the load ends it sets up the
 * unit-number field on the UI thread. It also registers the Firebase messaging token, and it wraps
 * runtime permission requests so a grant reaches an overridable hook. Calls must come in order:
 * residenceButton stays null until setCommonToolbar runs, and the role and unit getters hold
 * nothing useful until loadResidences has finished.
 */
package com.brivolio.brivolio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolio.brivolio.beans.PropertyResidence;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.reginald.editspinner.EditSpinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.dalvelor.JSONUtils;
import org.dalvelor.UIUtils;

public abstract class BaseActivity extends AppCompatActivity {

    protected boolean showTNCCheckBox = false;
    protected String tncmessage;

    /**
     * setCommonToolbar assigns backIcon and residenceButton. Both stay null on screens that never
     * call it or whose layout lacks those views.
     */
    protected ImageButton backIcon;
    protected Button residenceButton;
    /**
     * getUnitNoField looks up and caches unitNoField on first use. setupUnitNoField looks up
     * unitNoContainer, and promptUnitNo relies on that lookup.
     */
    private EditSpinner unitNoField;
    private View unitNoContainer;
    /**
     * A subclass assigns tncCheckBox. In this class it is only read by validateTNCCheckBox, which
     * skips the check while it is null.
     */
    protected CheckBox tncCheckBox;

    /**
     * The role flags keep the raw strings from the last successful residences reply. They are null
     * before that reply, and the isX methods treat them as true only when they equal "1".
     */
    private String ismanager;
    private String isadmin;
    private String isguard;
    /**
     * unitNos holds the user's own units and allUnitNos holds every unit of the property. Both are
     * filled on the OkHttp worker thread by loadResidencesCallback.
     */
    private ArrayList<String> unitNos = new ArrayList<>();
    private ArrayList<String> allUnitNos = new ArrayList<>();
    private ArrayList<String> walkInVisitorTypes = new ArrayList<>();

    /**
     * These request codes are passed to requestPermissions and matched in
     * onRequestPermissionsResult. The values are distinct so the switch can route each grant to
     * its own hook.
     */
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 10001;
    public static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 10002;
    public static final int MY_PERMISSIONS_REQUEST_CONTACTS = 10003;
    public static final int MY_PERMISSIONS_REQUEST_CALL = 10004;
    /**
     * This field is private and is never set to true here. So each check method skips the
     * explanation dialog and asks for the permission directly.
     */
    private boolean usePermissionRationale = false;

    /**
     * setCommonToolbar needs a layout with R.id.main_toolbar. It hides the action bar's own title
     * and up caret so the custom views inside the toolbar take their place. If any step throws,
     * for example when titleTextView is absent and setTypeface is called on null, the rest of the
     * setup is skipped and logged, and the toolbar is still returned.
     */
    protected Toolbar setCommonToolbar(String title, boolean showHomeUp, boolean showBackIcon) {

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        try {
            setSupportActionBar(toolbar);

            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(false); // disable the button
                actionBar.setDisplayHomeAsUpEnabled(false); // remove the left caret
                actionBar.setDisplayShowTitleEnabled(false); // remove the title
            }

            backIcon = findViewById(R.id.backIcon);
            if (backIcon != null) {
                backIcon.setVisibility(showBackIcon ? View.VISIBLE : View.GONE);
                if (showBackIcon) {
                    backIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onBackPressed();
                        }
                    });
                }
                // MULTIPLY with opaque black turns every colour channel of the icon to zero while
                // keeping its alpha, so the icon is drawn black.
                backIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            }

            residenceButton = findViewById(R.id.residenceButton);
            if (residenceButton != null) {
                residenceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        residenceButtonClicked();
                    }
                });
                // This labels the button with the current property's code straight away. onResume
                // does it again each time the screen comes back.
                updateResidenceButton();
            }
            setTitleText(title);
            TextView titleTextView = findViewById(R.id.titleTextView);

            // The typeface is loaded from assets on every call. A missing font file throws here
            // and ends in the catch below.
            Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Rockwell Condensed.ttf");
            titleTextView.setTypeface(myTypeface);
        }
        catch (Exception e) {
            App.logError("setCommonToolbar failed", e);
        }

        return toolbar;
    }

    /**
     * setTitleText can be called again after setup to change the title. It does nothing if the
     * layout has no titleTextView.
     */
    protected void setTitleText(String title) {
        try {
            TextView titleText = findViewById(R.id.titleTextView);
            if (titleText != null) {
                titleText.setText(title);
            }
        }
        catch (Exception e) {
            App.logError("setTitleText failed", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This refreshes the label when the user returns from a screen where the property was
        // changed. It has no effect before setCommonToolbar has set residenceButton.
        updateResidenceButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The home item from the action bar goes through onBackPressed, so it plays the same
            // slide animation as the back key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        App.logInfo("overridePendingTranstion");
        // The call comes after super.onBackPressed so the custom slide applies to the activity
        // that is now finishing.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Subclasses call this after starting an activity, giving forward navigation the mirror of the
     * back animation.
     */
    public void slideInFromRightTransition() {
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    /**
     * Posting to the main looper lets this run from any thread. The list of properties is rebuilt
     * from preferences on each click, using the count under KEY_PROPERTY_COUNT and one code per
     * KEY_PROPERTY_CODE_INDEX key.
     */
    public void residenceButtonClicked() {

        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // No dialog is shown once the activity is finishing, because the window is
                        // going away.
                        if (BaseActivity.this.isFinishing()) {
                            return;
                        }

                        Context atv = BaseActivity.this;

                        // The count is stored as a string and parsed here. A value that is not
                        // numeric throws NumberFormatException, which the inner catch logs.
                        int propertyCount = Integer.parseInt(App.getString(atv, "KEY_PROPERTY_COUNT", "0"));
                        App.logInfo("propertyCount=" + propertyCount);

                        // Use a list instead of array to make sure there are no duplicate names
                        List<String> strings = new ArrayList<>();
                        String propertyName = "";
                        // For example, a count of 3 with stored codes A, B and A builds the items
                        // [A, B].
                        for (int i = 0; i < propertyCount; i++) {
                            propertyName = App.getString(atv, "KEY_PROPERTY_CODE_INDEX" + Integer.toString(i), null);
                            App.logInfo("propertyName=" + propertyName);
                            if (!strings.contains(propertyName)) {
                                strings.add(propertyName);
                            }
                        }

                        final CharSequence[] items = strings.toArray(new CharSequence[strings.size()]);
                        App.logInfo("items=" + items);

                        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this)
                                .setTitle("Current Residence")
                                .setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // The tapped position is saved as a string under
                                        // KEY_CURRENT_PROPERTY. The button is then relabelled and
                                        // residenceChanged lets a subclass reload its data.
                                        App.setString(atv, "KEY_CURRENT_PROPERTY", Integer.toString(which));
                                        updateResidenceButton();
                                        residenceChanged();
                                        Toast.makeText(atv, "Active property is now " + items[which], Toast.LENGTH_SHORT).show();
                                    }
                                });

                        builder.show();
                    } catch (Exception e) {
                        Log.e("UIUtils", "alert failed:" + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            App.handleException(this, e);
        }


    }

    /**
     * Subclasses override this hook to react to a new property. The base version only logs.
     */
    public void residenceChanged() {
        App.logInfo("residenceChanged");
    }

    /**
     * Nothing changes when there is no current property or when the toolbar has not been set up.
     */
    public void updateResidenceButton() {

        PropertyResidence currentPropertyResidence = App.getCurrentProperty(this);
        if (currentPropertyResidence != null) {
            if (residenceButton != null) {
                residenceButton.setText(currentPropertyResidence.getCode());
            }
        }
    }

    /**
     * The confirmation shows the stored username as its message. Only the Logout button acts, and
     * Cancel just closes the dialog.
     */
    public void logoutClicked() {

        try {

            String message = App.getString(this, "KEY_USERNAME", null);

            UIUtils.alert(this, "Confirm Logout", message, "Logout", "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            App.logout(BaseActivity.this);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * Only the exact string "1" counts. Null, which is the value before a load, or any other value
     * such as "true", gives false.
     */
    public boolean isManager() {
        return "1".equals(ismanager);
    }

    public boolean isAdmin() {
        return "1".equals(isadmin);
    }

    public boolean isGuard() {
        return "1".equals(isguard);
    }

    /**
     * The getters return the live lists, not copies. A caller therefore sees the contents change
     * when a later load clears and refills them.
     */
    public ArrayList<String> getUnitNos() {
        return unitNos;
    }

    public ArrayList<String> getAllUnitNos() {
        return allUnitNos;
    }

    /**
     * loadResidencesCallback replaces this list as a whole rather than clearing it. A reference
     * taken earlier keeps the old contents.
     */
    public ArrayList<String> getWalkInVisitorTypes() {
        return walkInVisitorTypes;
    }

    /**
     * loadResidences posts the stored username, token and current property id. A loading dialog
     * stays up until either callback dismisses it, and both callbacks pass to
     * loadResidencesCallback on an OkHttp worker thread.
     */
    public void loadResidences() {

        try {
            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);

            PropertyResidence currentPropertyResidence = App.getCurrentProperty(this);
            // When the current property has no id, the server receives "0".
            String propertyid = currentPropertyResidence.getId() != null ? currentPropertyResidence.getId() : "0";

            OkHttpClient client = App.makeOkHttpClient();

            RequestBody formBody = new FormBody.Builder()
                    .add("username", username)
                    .add("token", token)
                    .add("propertyid", propertyid)
                    .build();

            final ProgressDialog progressDialog = UIUtils.showLoadingDialog(this, "Loading residences...");

            // FORCE_NETWORK bypasses OkHttp's cache, so the roles and units always come from a
            // fresh reply.
            Request request = new Request.Builder()
                    .url(App.URL_USER_RESIDENCES)
                    .post(formBody)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();

            Call call = client.newCall(request);

            call.enqueue(new okhttp3.Callback() {

                @Override
                public void onFailure(Call call, final IOException e) {
                    progressDialog.dismiss();
                    loadResidencesCallback(call, null, e);
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    progressDialog.dismiss();
                    loadResidencesCallback(call, response, null);
                }
            });
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * Runs on an OkHttp worker thread. Each successful call replaces what unitNos and allUnitNos
     * held, so a second load does not list a unit twice.
     */
    protected void loadResidencesCallback(Call call, Response response, IOException e) {
        // Rethrowing the network failure sends it through the same catch as parse errors, so
        // App.handleException reports both kinds and the finally block still runs.
        try {
            if (e != null) {
                throw e;
            }

            // The body can be read only once, so its text is kept in responseStr for logging and
            // parsing.
            String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);
            JSONObject jsonObject = new JSONObject(responseStr);

            // A reply without "success" throws JSONException here. Only the exact value "Y" counts
            // as success.
            String success = jsonObject.getString("success");
            String message = jsonObject.has("message") ? jsonObject.getString("message") : null;
            if ("Y".equals(success)) {

                // A successful reply must contain "residences" and "allunitnos" arrays. If either
                // is missing, the parse stops at that point and the rest of this block is skipped.
                JSONArray residences = jsonObject.getJSONArray("residences");
                unitNos.clear();
                for (int i = 0; i < residences.length(); i++) {
                    JSONObject residence = residences.getJSONObject(i);
                    String unitNo = residence.getString("unitno");
                    App.logInfo("unitno=" + unitNo);
                    unitNos.add(unitNo);
                }

                isadmin = JSONUtils.getString(jsonObject,"isadmin");
                ismanager = JSONUtils.getString(jsonObject,"ismanager");
                isguard = JSONUtils.getString(jsonObject,"isguard");

                JSONArray allunitnos = jsonObject.getJSONArray("allunitnos");
                allUnitNos.clear();
                for (int i = 0; i < allunitnos.length(); i++) {
                    allUnitNos.add(allunitnos.getString(i));
                }

                walkInVisitorTypes = JSONUtils.getArrayString(jsonObject, "settings.walkinvisitortypes");

            }
            else {
                // On a server refusal the lists and role flags keep their earlier values. The
                // alert shows the server's message, which is null when the reply has none.
                UIUtils.alert(this, "Error Loading Residences", message);
            }
        }
        catch (Exception ex) {
            App.handleException(this, ex);
        }
        finally {
            // The finally block runs after success, a server refusal or a failure, so the unit
            // field is set up in every case. It is posted to the UI thread because this method
            // runs on a worker thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    setupUnitNoField();
                }
            });
        }
    }

    /**
     * The view is looked up once and cached. The result is null when the layout has no
     * unitNoField.
     */
    public EditSpinner getUnitNoField() {

        if (unitNoField == null) {
            unitNoField = findViewById(R.id.unitNoField);
        }

        return unitNoField;
    }

    /**
     * promptUnitNo copies the user's units into the array that setItems needs. The dialog cannot
     * be cancelled, so the user must pick a unit before going on.
     */
    public void promptUnitNo() {

        final List<String> items = new ArrayList<>();
        for (String unitNo : getUnitNos()) {
            items.add(unitNo);
        }

        final CharSequence[] itemsx = items.toArray(new CharSequence[items.size()]);

        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Select Unit No. To Continue");
        builder.setItems(itemsx, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                EditSpinner unitNoField = getUnitNoField();
                // The item index matches getUnitNos because itemsx was built from that list in the
                // same order.
                unitNoField.setText(getUnitNos().get(item));
                // This relies on setupUnitNoField, which calls this method, having already looked
                // up unitNoContainer.
                unitNoContainer.setVisibility(View.GONE);
                promptUnitNoCompleted();
            }
        });

        final android.support.v7.app.AlertDialog alertDialog = builder.create();
        final ListView listView = alertDialog.getListView();
        // The list between the choices uses the separator colour with a 2-pixel line. It is set
        // after create(), because that is when the list view can be fetched.
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.separator)));
        listView.setDividerHeight(2);
        alertDialog.show();
    }

    /**
     * Subclasses override this hook to continue once a unit has been chosen. The base version only
     * logs.
     */
    public void promptUnitNoCompleted() {
        App.logInfo("BaseActivity promptUnitNoCompleted()");
    }

    /**
     * setupUnitNoField gives staff (manager, admin or guard) a visible field with a dropdown of
     * every unit. Other users never see the field: it is filled with their single unit, or through
     * a forced prompt when they have several.
     */
    protected void setupUnitNoField() {
        try {
            EditSpinner unitNoField = getUnitNoField();

            if (unitNoContainer == null) {
                unitNoContainer = findViewById(R.id.unitNoContainer);
            }

            if (isManager() || isAdmin() || isGuard()) {
                if (!getAllUnitNos().isEmpty()) {
                    // A copy, so a later load on the worker thread does not change the list the
                    // dropdown shows.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, new ArrayList<>(getAllUnitNos()));
                    unitNoField.setAdapter(adapter);
                } else {
                    // With no units to offer, the dropdown drawable is cleared, so the field is
                    // used for typing only.
                    unitNoField.setDropDownDrawable(null);
                }

                App.logInfo("unitNoContainer.setVisibility(View.VISIBLE);");
                unitNoContainer.setVisibility(View.VISIBLE);
            } else {
                // For example, units [A1, B2] open the prompt, [A1] fills in "A1" silently, and []
                // leaves the field and its container as they were.
                if (getUnitNos().size() >= 2) {
                    promptUnitNo();
                    unitNoContainer.setVisibility(View.GONE);
                }
                else if (getUnitNos().size() == 1) {
                    unitNoField.setText(getUnitNos().get(0));
                    unitNoContainer.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * This builds the error text for a typed unit number. For example, unit "12" in a property
     * named Oak Court gives: The unit no. "12" does not exist in Oak Court.
     */
    String unitNoDoesNotExistMessage(String unitno) {

        PropertyResidence currentPropertyResidence = App.getCurrentProperty(this);

        String message =
                "The unit no. " + '"' + unitno + '"' + " does not exist in " +
                        (currentPropertyResidence != null && currentPropertyResidence.getName().length() > 0 ?
                             currentPropertyResidence.getName() :
                             " the current property") +
                           ".";

        return message;
    }

    /**
     * The match is exact and case-sensitive, run as a linear scan of allUnitNos. It is false for
     * any unit until a load has filled the list.
     */
    boolean unitExistsInAll(String unitno) {

        for (String noEntry : allUnitNos) {
            if (noEntry.equals(unitno)) {
                return true;
            }
        }
        return false;
    }

    /**
     * getFirebaseToken returns null when the Firebase call throws, so callers must handle a
     * missing token.
     */
    String getFirebaseToken() {

        try {
            String firebaseToken = FirebaseInstanceId.getInstance().getToken();
            App.logInfo("getFirebaseToken() token = " + firebaseToken);
            return firebaseToken;
        }
        catch (Exception e) {
            App.logError("getFirebaseToken() failed: " + e.getMessage(), e);
        }

        return null;
    }

    /**
     * updateFCMToken always stores the current token locally. Only when a token exists and
     * updateServer is true does it subscribe to the "news" topic and post the username, token and
     * device type to the server.
     */
    public void updateFCMToken(boolean updateServer) {

        try {
            String firebaseToken = getFirebaseToken();

            // Save the token even if it's null
            App.setString(this, "KEY_FCMTOKEN", firebaseToken);

            // Storing the token before this check means a null result overwrites any earlier token
            // saved under KEY_FCMTOKEN.
            if (firebaseToken == null) {
                App.logInfo("No FCM token, will not update server");
                return;
            }

            if (!updateServer) {
                return;
            }

            App.logInfo("subscribeToTopic(\"news\") start");
            FirebaseMessaging.getInstance().subscribeToTopic("news");
            App.logInfo("subscribeToTopic(\"news\") end");

            // The username defaults to an empty string, not null, when none is stored.
            String username = App.getString(this, "KEY_USERNAME", "");

            OkHttpClient client = App.makeOkHttpClient();

            RequestBody formBody = new FormBody.Builder()
                    .add("username", username)
                    .add("token", firebaseToken)
                    .add("devicetype", "android")
                    .build();

            Request request = new Request.Builder()
                    .url(App.URL_UPDATE_FCM_TOKEN)
                    .post(formBody)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();

            Call call = client.newCall(request);

            call.enqueue(new okhttp3.Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    updateFCMTokenCallback(call, null, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    updateFCMTokenCallback(call, response, null);
                }
            });

        }
        catch (Exception e) {
            App.logError("updateFCMToken() failed: " + e.getMessage(), e);
        }
    }

    /**
     * Both outcomes are only logged, so a failed token update is never shown to the user.
     */
    protected void updateFCMTokenCallback(Call call, Response response, IOException e) {
        try {
            if (e != null) {
                throw e;
            }
            String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);
        }
        catch (Exception ex) {
            App.logError("updateFCMTokenCallback() failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * checkCameraPermissions returns true only when the camera permission is already granted.
     * Otherwise it starts an asynchronous request and returns false, and a later grant arrives
     * through onRequestPermissionsResult at cameraPermissionGranted. Callers should do the camera
     * work in that hook as well. An exception also yields false.
     */
    public boolean checkCameraPermissions() {

        boolean isGranted = false;

        try {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;

                if (usePermissionRationale && (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))) {
                    // Explain to the user why the permission is needed
                    UIUtils.alert(this, "Permission Required",
                            "Please grant access to the camera to take photos.",
                            "Allow", "Deny",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(BaseActivity.this,
                                            new String[]{Manifest.permission.CAMERA},
                                            MY_PERMISSIONS_REQUEST_CAMERA);
                                }
                            },
                            null);
                }
                else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA);
                }
            }
            else {
                isGranted = true;
            }
        }
        catch (Exception e) {
            App.logError("checkCameraPermission() failed: " + e.getMessage(), e);
        }

        return isGranted;
    }

    /**
     * This follows the same pattern for WRITE_EXTERNAL_STORAGE. A false return means a request has
     * been started, and a grant is reported to externalStoragePermissionGranted.
     */
    public boolean checkExternalStoragePermissions() {

        boolean isGranted = false;

        try {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;

                if (usePermissionRationale && (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                    // Explain to the user why the permission is needed
                    UIUtils.alert(this, "Permission Required",
                            "Please grant access to external storage to allow selection of photos.",
                            "Allow", "Deny",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    App.logInfo("Calling ActivityCompat.requestPermissions for WRITE_EXTERNAL_STORAGE");
                                    ActivityCompat.requestPermissions(BaseActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
                                }
                            },
                            null);
                }
                else {
                    App.logInfo("Calling ActivityCompat.requestPermissions for WRITE_EXTERNAL_STORAGE");
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
                }
            }
            else {
                isGranted = true;
            }
        }
        catch (Exception e) {
            App.logError("checkExternalStoragePermissions() failed: " + e.getMessage(), e);
        }

        return isGranted;
    }

    /**
     * This follows the same pattern for READ_CONTACTS. A grant is reported to
     * contactsPermissionGranted with request code MY_PERMISSIONS_REQUEST_CONTACTS.
     */
    public boolean checkContactsPermission() {

        boolean isGranted = false;

        try {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;

                if (usePermissionRationale && (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS))) {
                    // Explain to the user why we need to read the contacts
                    UIUtils.alert(this, "Permission Required",
                            "Please grant access to contacts to allow selection of contact phone numbers.",
                            "Allow", "Deny",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    App.logInfo("Calling ActivityCompat.requestPermissions for READ_CONTACTS");
                                    ActivityCompat.requestPermissions(BaseActivity.this,
                                            new String[]{Manifest.permission.READ_CONTACTS},
                                            MY_PERMISSIONS_REQUEST_CONTACTS);
                                }
                            },
                            null);
                }
                else {
                    App.logInfo("Calling ActivityCompat.requestPermissions for READ_CONTACTS");
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            MY_PERMISSIONS_REQUEST_CONTACTS);
                }
            }
            else {
                isGranted = true;
            }
        }
        catch (Exception e) {
            App.logError("checkContactsPermission() failed: " + e.getMessage(), e);
        }

        return isGranted;
    }

    /**
     * This follows the same pattern for CALL_PHONE. A false return means the call must wait for
     * callPermissionGranted.
     */
    public boolean checkCallPermission() {

        boolean isGranted = false;

        try {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;

                if (usePermissionRationale && (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE))) {
                    // Explain to the user why the permission is needed
                    UIUtils.alert(this, "Permission Required",
                            "Please grant access to initiate a phone call",
                            "Allow", "Deny",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    App.logInfo("Calling ActivityCompat.requestPermissions for CALL_PHONE");
                                    ActivityCompat.requestPermissions(BaseActivity.this,
                                            new String[]{Manifest.permission.CALL_PHONE},
                                            MY_PERMISSIONS_REQUEST_CALL);
                                }
                            },
                            null);
                }
                else {
                    App.logInfo("Calling ActivityCompat.requestPermissions for CALL_PHONE");
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            MY_PERMISSIONS_REQUEST_CALL);
                }
            }
            else {
                isGranted = true;
            }
        }
        catch (Exception e) {
            App.logError("checkCallPermission() failed: " + e.getMessage(), e);
        }

        return isGranted;
    }

    /**
     * Each request here asks for a single permission, so only the first result is checked. A
     * denial, a cancelled request with empty arrays, or an unknown request code does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_CAMERA: {
                    cameraPermissionGranted();
                    break;
                }
                case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE: {
                    externalStoragePermissionGranted();
                    break;
                }
                case MY_PERMISSIONS_REQUEST_CONTACTS: {
                    contactsPermissionGranted();
                    break;
                }
                case MY_PERMISSIONS_REQUEST_CALL: {
                    callPermissionGranted();
                    break;
                }
            }

        }
    }

    /**
     * Each grant hook only logs in the base class. Subclasses override them to resume the work
     * that needed the permission.
     */
    public void cameraPermissionGranted() {
        App.logInfo(getClass() + " cameraPermissionGranted()");
    }

    public void externalStoragePermissionGranted() {
        App.logInfo(getClass() + " externalStoragePermissionGranted()");
    }

    public void contactsPermissionGranted() {
        App.logInfo(getClass() + " contactsPermissionGranted()");
    }

    public void callPermissionGranted() {
        App.logInfo(getClass() + " callPermissionGranted()");
    }

    /**
     * The dialog is posted to the main thread so a network callback can call this method. It
     * cannot be cancelled, so the only way out is Okay.
     */
    void showSuccessDialog(String msg) {

        final Activity atv = this;

        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (atv.isFinishing()) {
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(atv)
                            .setTitle(null)
                            .setMessage(msg)
                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // finish() closes the whole screen once the user acknowledges
                                    // the success.
                                    finish();
                                }
                            })
                            .setCancelable(false);

                    builder.show();
                } catch (Exception e) {
                    Log.e("UIUtils", "alert failed:" + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * validateTNCCheckBox passes when the checkbox is absent or hidden. It fails, with an alert,
     * only when the box is visible and unchecked.
     */
    protected boolean validateTNCCheckBox() {
        if (tncCheckBox != null && tncCheckBox.getVisibility() == View.VISIBLE) {
            if (!tncCheckBox.isChecked()) {
                UIUtils.alert(this, "Error", "You must accept the terms and conditions");
                return false;
            }
        }
        return true;
    }
}
