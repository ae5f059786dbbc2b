/*
 * Collects a visitor check-in at the current property and posts it, with an optional photo, to the
 * check-in URL as a multipart form. A walk-in starts with an empty form. A registered visitor
 * arrives as a JSON extra that prefills the form and locks its fields. Three other asynchronous
 * requests support the form: property info supplies the terms text, visitor tags feed a picker,
 * and unit phone numbers feed a dial chooser. OkHttp runs their callbacks off the main thread.
 * Fields carry state between steps: the tag list, the chosen phone number, the picked bitmap and
 * the loaded settings message.
 */
package com.brivolio.brivolio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivolio.brivolio.beans.PropertyResidence;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.dalvelor.ImagePicker;
import org.dalvelor.ImageUtils;
import org.dalvelor.JSONUtils;
import org.dalvelor.UIUtils;

public class VisitorWalkInActivity extends BaseActivity {

    /**
     * Matches the picker result in onActivityResult; any other request code is ignored there.
     */
    public static final int REQUEST_CODE_PICK_IMAGE = 24102;
    /**
     * Carries a JSON object for a registered visitor; when present, onCreate prefills and disables
     * the unit, name, car and type fields.
     */
    public static final String EXTRA_VISITOR_JSON = "EXTRA_VISITOR_JSON";
    /**
     * Only the presence of this extra is checked, never its value.
     */
    public static final String EXTRA_IS_PASSCODE_VISITOR = "EXTRA_IS_PASSCODE_VISITOR";
    /**
     * checkInVisitor refuses to submit while the tag field's text equals this string.
     */
    public static final String VISITOR_TAG_UNSELECTED_TEXT = "Choose Tag...";

    private TextView visitorTypeField;
    private TextView visitDateTimeField;
    private TextView visitDateTimeTextView;
    private EditText nameField;
    private ImageButton phoneButton;
    private EditText carNumberField;
    private TextView infoTextView;
    private TextView tncTextView;
    private TextView visitorTagField;
    private ImageButton attachImageButton;
    private Button attachButton;
    private Button submitButton;
    /**
     * Sent as the "formtype" parameter when loading property info.
     */
    private Integer formType = App.FORM_TYPE_VMS;
    /**
     * Set in onCreate from the passcode extra; when true, iswalkin is cleared.
     */
    private boolean isPasscodeVisitor = false;
    /**
     * Stays null for walk-ins, which submit an empty "id" part instead.
     */
    private String visitorid = null;
    /**
     * Replaced on each successful tag load and read by selectVisitorTag to build its choices.
     */
    private ArrayList<String> visitorTags = new ArrayList<>();
    private ArrayList<String> visitortypes = new ArrayList<>();
    /**
     * Becomes the "walkin" form value: "1" when true, an empty string when false.
     */
    private boolean iswalkin = true;
    /**
     * Set by onActivityResult and, when not null, attached as a JPEG part on submit.
     */
    private Bitmap attachmentBitmap;
    /**
     * Overwritten with the current time on each submit attempt.
     */
    private Date selectedDate;
    /**
     * Kept in a field so callPhoneNumber can run again after the call permission is granted, with
     * no argument passed through the permission flow.
     */
    private String phoneNumber;
    /**
     * Null means property info has not loaded; onResume retries while it stays null, and an empty
     * value hides the terms text.
     */
    private String settingsMessage;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor_walk_in);
        try {
            App.logInfo(this.getClass() + " onCreate() formType=" + this.formType);
            String title = "Walk In";
            // The assignment inside the condition records whether the passcode extra exists; if it
            // does, the submission is sent as a non-walk-in and the toolbar title changes.
            if (this.isPasscodeVisitor = getIntent().hasExtra(EXTRA_IS_PASSCODE_VISITOR)) {
                this.iswalkin = false;
                title = "Registered Visitor Check-In";
            }
            setCommonToolbar(title, true, true);
            visitorTypeField = (TextView)findViewById(R.id.visitorTypeField);
            visitDateTimeTextView = (TextView)findViewById(R.id.visitDateTimeTextView);
            visitDateTimeField = (TextView) findViewById(R.id.visitDateTimeField);
            nameField = (EditText) findViewById(R.id.nameField);
            phoneButton = (ImageButton) findViewById(R.id.phoneButton);
            carNumberField = (EditText) findViewById(R.id.carNumberField);
            infoTextView = (TextView) findViewById(R.id.infoTextView);
            tncTextView = (TextView) findViewById(R.id.tncTextView);
            visitorTagField = (TextView) findViewById(R.id.visitorTagField);
            visitorTypeField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectVisitorType();
                }
            });
            visitorTagField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadVisitorTags();
                }
            });
            phoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadPhoneNumbersForUnit();
                }
            });
            attachImageButton = (ImageButton) findViewById(R.id.attachImageButton);
            attachButton = (Button) findViewById(R.id.attachButton);
            attachImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addImage();
                }
            });
            attachButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addImage();
                }
            });
            submitButton = (Button) findViewById(R.id.submitButton);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkInVisitor();
                }
            });
            // On the IME Done action, warns if the typed unit is not in the full unit list;
            // returning false still lets the default Done handling run.
            getUnitNoField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String unitno = getUnitNoField().getText().toString();
                        if (!unitExistsInAll(unitno)) {
                            UIUtils.alert(VisitorWalkInActivity.this, null, unitNoDoesNotExistMessage(unitno));
                        }
                    }
                    return false; // return true if consumed
                }
            });
            // Only a registered visitor supplies this JSON; the tag and photo stay editable, but
            // the identity fields are disabled so the submitted values match the record.
            String visitorJson = getIntent().getStringExtra(EXTRA_VISITOR_JSON);
            if (visitorJson != null) {
                JSONObject visitor = new JSONObject(visitorJson);
                visitorid = JSONUtils.getString(visitor, "visitorid");
                getUnitNoField().setText(JSONUtils.getString(visitor, "unitno"));
                visitDateTimeField.setText(JSONUtils.getString(visitor, "visitdatetimedisplay"));
                nameField.setText(JSONUtils.getString(visitor, "visitorname"));
                carNumberField.setText(JSONUtils.getString(visitor, "carnumber"));
                visitorTypeField.setText(JSONUtils.getString(visitor, "visitortype"));
                getUnitNoField().setEnabled(false);
                nameField.setEnabled(false);
                carNumberField.setEnabled(false);
                visitorTypeField.setEnabled(false);
            } else {
                // Walk-ins have no scheduled time, so the date row is hidden; the submitted time
                // is taken when the form is submitted.
                visitDateTimeTextView.setVisibility(View.GONE);
                visitDateTimeField.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches residences only when both unit lists are empty, so returning from the picker or
        // the dialer does not refetch them.
        if (getUnitNos().isEmpty() && getAllUnitNos().isEmpty()) {
            loadResidences();
        }
        // A failed load leaves settingsMessage null, so the next resume tries again; once any
        // message is stored, no further loads happen.
        if (settingsMessage == null) loadPropertyInfo();
    }

    /**
     * Shows the walk-in visitor types, or App.visitorTypes() when that list is empty; the dialog
     * index maps back into the same options list that built the items.
     */
    public void selectVisitorType() {
        try {
            // Avoids showing a dialog on an activity that is closing.
            if (isFinishing()) return;
            final ArrayList<String> options = new ArrayList<>();
            options.addAll(getWalkInVisitorTypes());
            if (options.isEmpty()) {
                options.addAll(App.visitorTypes());
            }
            CharSequence[] items = options.toArray(new CharSequence[options.size()]);
            App.logInfo("items=" + items);

            AlertDialog.Builder builder = new AlertDialog.Builder(VisitorWalkInActivity.this).setTitle("Visitor Type");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    String visitortype = options.get(item);
                    App.logInfo("visitortype=" + visitortype);
                    visitorTypeField.setText(visitortype);
                }
            });
            builder.show();
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * Prepends "No Tag" at index 0, so the loaded tags shift by one; for tags [A, B] the items are
     * [No Tag, A, B] and choosing item 2 writes B. Picking "No Tag" writes that literal text,
     * which is then submitted as the tag.
     */
    public void selectVisitorTag() {
        try {
            if (isFinishing()) return;
            final ArrayList<String> options = new ArrayList<>();
            options.add("No Tag");
            for (String visitorTag : visitorTags) {
                options.add(visitorTag);
            }
            CharSequence[] items = options.toArray(new CharSequence[options.size()]);
            App.logInfo("items=" + items);

            AlertDialog.Builder builder = new AlertDialog.Builder(VisitorWalkInActivity.this).setTitle("Visitor Tag");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    visitorTagField.setText(options.get(item));
                }
            });
            builder.show();
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * Called on the UI thread from the phone-number callback; a null or empty list produces a "No
     * Phone Number" alert instead of a chooser.
     */
    public void selectPhoneNumber(final ArrayList<String> phoneNumbers) {
        try {
            App.logInfo("selectPhoneNumber(" + phoneNumbers + ")");
            if (isFinishing()) return;
            if (phoneNumbers == null || phoneNumbers.isEmpty()) {
                UIUtils.alert(VisitorWalkInActivity.this, "No Phone Number","No phone number found for selected unit.");
                return;
            }
            CharSequence[] items = phoneNumbers.toArray(new CharSequence[phoneNumbers.size()]);
            App.logInfo("items=" + items);

            AlertDialog.Builder builder = new AlertDialog.Builder(VisitorWalkInActivity.this).setTitle("Call Resident");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Stored before calling so that callPermissionGranted can dial the same number
                    // if permission must first be requested.
                    phoneNumber = phoneNumbers.get(item);
                    callPhoneNumber();
                }
            });
            builder.show();
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * Uses ACTION_CALL, which places the call directly rather than opening the dialer; without
     * permission it returns, and callPermissionGranted re-enters once the permission is granted.
     */
    public void callPhoneNumber() {
        try {
            if (!checkCallPermission()) return;
            App.logInfo("callPhoneNumber() phoneNumber=" + phoneNumber);
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * Storage is checked before camera; each grant callback calls this method again, so a first
     * run may stop at storage, a second at camera, and only a third launches the chooser.
     */
    public void addImage() {
        try {
            if (!checkExternalStoragePermissions()) return; //requestPermission and then do again
            if (!checkCameraPermissions()) return; //requestPermission and then do again
            Intent chooserIntent = ImagePicker.getPickImageIntent(VisitorWalkInActivity.this, "Attach Image");
            startActivityForResult(chooserIntent, REQUEST_CODE_PICK_IMAGE);
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    @Override
    public void cameraPermissionGranted() {
        addImage();
    }

    @Override
    public void externalStoragePermissionGranted() {
        addImage();
    }

    @Override
    public void callPermissionGranted() {
        callPhoneNumber();
    }

    /**
     * A cancelled or unrelated result leaves any earlier bitmap in place; on success the thumbnail
     * replaces the attach button and stays clickable, so tapping it picks a replacement.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            try {
                attachmentBitmap = ImagePicker.getImageFromResult(VisitorWalkInActivity.this, resultCode, imageReturnedIntent);
                attachImageButton.setVisibility(View.VISIBLE);
                attachButton.setVisibility(View.GONE);
                attachImageButton.setImageBitmap(attachmentBitmap);
            } catch (Exception e) {
                App.handleException(this, e);
            }
        }
    }

    private static String formatDateTimeForDisplay(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd hh:mm a", Locale.ENGLISH);
        return sdf.format(date);
    }

    /**
     * 24-hour time without seconds in English digits, so an afternoon time of 2:05 PM becomes
     * "14:05" after the date.
     */
    private static String formatDateForServer(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        return sdf.format(date);
    }

    /**
     * Builds and enqueues the check-in request; the only local validation is the unselected-tag
     * check, and empty name, unit or type fields are sent as they stand.
     */
    void checkInVisitor() {
        try {
            selectedDate = new Date();
            String unitno = getUnitNoField().getText().toString();
            String targetdatetime = formatDateForServer(selectedDate);
            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);
            PropertyResidence property = App.getCurrentProperty(this);
            // A property with no id is sent as "0".
            String propertyid = property.getId() != null ? property.getId() : "0";
            String visitorName = nameField.getText().toString();
            String visitorType = visitorTypeField.getText().toString();
            String carnumber = carNumberField.getText().toString();
            String visitortag = visitorTagField.getText().toString();
            String walkin = iswalkin ? "1" : "";

            if (VISITOR_TAG_UNSELECTED_TEXT.equals(visitortag)) {
                UIUtils.alert(this, "Visitor Tag", "Please specifiy Visitor Tag");
                return;
            }

            App.logInfo("url=" + App.URL_VISITOR_CHECK_IN);
            OkHttpClient client = App.makeOkHttpClient();
            // Multipart is used so the optional image can travel in the same request as the text
            // fields; the "id" part is empty for walk-ins.
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("unitno", unitno)
                    .addFormDataPart("targetdatetime", targetdatetime)
                    .addFormDataPart("visitorname", visitorName)
                    .addFormDataPart("visitortype", visitorType)
                    .addFormDataPart("carnumber", carnumber)
                    .addFormDataPart("visitortag", visitortag)
                    .addFormDataPart("walkin", walkin)
                    .addFormDataPart("id", visitorid != null ? visitorid : "")
                    .addFormDataPart("username", username)
                    .addFormDataPart("token", token)
                    .addFormDataPart("propertyid", propertyid)
                    .addFormDataPart("jsonformat", "1");

            // The bitmap is written to a JPEG file by ImageUtils and sent as a file part named
            // "visitorimage" with media type image/jpeg.
            if (attachmentBitmap != null) {
                File f = ImageUtils.saveBitmapAsJpeg(this, attachmentBitmap, "visitorimage", "jpg", 80);
                RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"), f);
                builder = builder.addFormDataPart("visitorimage", "visitorimage.jpg", body);
            }
            RequestBody requestBody = builder.build();
            Request request = new Request.Builder()
                .url(App.URL_VISITOR_CHECK_IN)
                .post(requestBody)
                .build();

            // Shown before enqueueing and dismissed in both callbacks before the result is
            // processed, so it closes on success and on failure alike.
            final ProgressDialog dialog = UIUtils.showLoadingDialog(this, "Submitting...");
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    dialog.dismiss();
                    checkInVisitorCallback(call, null, e);
                }
                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    dialog.dismiss();
                    checkInVisitorCallback(call, response, null);
                }
            });
        } catch (Exception e) {
            App.handleException(VisitorWalkInActivity.this, e);
        }
    }

    /**
     * A transport failure is rethrown so that it reaches the same handler as a bad body or invalid
     * JSON. A "success" of "Y" opens the success dialog with the server message, and any other
     * value shows that message as a failure alert.
     */
    void checkInVisitorCallback(Call call, final Response response, final IOException e) {
        try {
            if (e != null) throw e;
            String responseStr = response.body().string();
            App.logInfo("responseStr = " + responseStr);
            JSONObject jsonResponse = new JSONObject(responseStr);
            String success = JSONUtils.getString(jsonResponse, "success");
            String message = JSONUtils.getString(jsonResponse, "message");
            if ("Y".equals(success)) {
                showSuccessDialog(message);
            } else {
                UIUtils.alert(this, "Check In Failed", message);
            }
        } catch (Exception ee) {
            App.handleException(this, ee);
        }
    }

    /**
     * Runs without a progress dialog and bypasses the HTTP cache, so the terms text reflects the
     * server's current settings.
     */
    private void loadPropertyInfo() {
        try {
            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);
            PropertyResidence property = App.getCurrentProperty(this);
            String propertyid = property.getId() != null ? property.getId() : "0";

            OkHttpClient client = App.makeOkHttpClient();
            String url = App.URL_PROPERTY_INFO;
            App.logInfo("formType="+formType);
            FormBody.Builder builder = new FormBody.Builder()
                    .add("username", username)
                    .add("token", token)
                    .add("propertyid", propertyid)
                    .add("formtype", ""+formType);

            RequestBody formBody = builder.build();
            Request.Builder requestBuilder = new Request.Builder().url(url).post(formBody);
            Request request =  requestBuilder.cacheControl(CacheControl.FORCE_NETWORK).build();
            Call call = client.newCall(request);
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    loadPropertyInfoCallback(call, null, e);
                }
                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    loadPropertyInfoCallback(call, response, null);
                }
            });
        } catch (Exception e) {
            App.handleException(VisitorWalkInActivity.this, e);
        }
    }

    /**
     * Any outcome ends in the finally block, which updates the terms view on the UI thread. A null
     * message leaves the view as it was, an empty one hides it, and any other text is shown.
     */
    private void loadPropertyInfoCallback(Call call, final Response response, final IOException e) {
        try {
            if (e != null) throw e;
            String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);
            JSONObject root = new JSONObject(responseStr);
            // getString throws if "success" is absent, which routes to the exception handler while
            // the finally block still runs.
            String success = root.getString("success");
            if ("Y".equals(success)) {
                this.settingsMessage = JSONUtils.getString(root, "settings.message");
            }
        } catch (Exception ex) {
            App.handleException(this, ex);
        } finally {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    App.logInfo("settings.message=" + settingsMessage);
                    if (settingsMessage != null && tncTextView != null) {
                        if (!TextUtils.isEmpty(settingsMessage)) {
                            tncTextView.setText(settingsMessage);
                            tncTextView.setVisibility(View.VISIBLE);
                        } else {
                            tncTextView.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches the tag list from the server on every tap of the tag field and opens the picker only
     * after a successful response.
     */
    public void loadVisitorTags() {

        try {
            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);
            PropertyResidence property = App.getCurrentProperty(this);
            String propertyid = property.getId() != null ? property.getId() : "0";

            OkHttpClient client = App.makeOkHttpClient();

            FormBody.Builder builder = new FormBody.Builder()
                    .add("username", username)
                    .add("token", token)
                    .add("propertyid", propertyid)
                    .add("notinuse", "1");

            RequestBody formBody = builder.build();
            Request.Builder requestBuilder = new Request.Builder().url(App.URL_GET_VISITOR_TAGS).post(formBody);
            Request request =  requestBuilder.cacheControl(CacheControl.FORCE_NETWORK).build();

            // Dismissed in both callbacks before the response is handled.
            final ProgressDialog progressDialog = UIUtils.showLoadingDialog(this, "Loading available tags...");
            Call call = client.newCall(request);
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    progressDialog.dismiss();
                    loadVisitorTagsCallback(call, null, e);
                }
                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    progressDialog.dismiss();
                    loadVisitorTagsCallback(call, response, null);
                }
            });
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * On success the tag list is cleared before refilling, so repeated taps do not duplicate
     * entries. The picker is then opened on the UI thread because this callback runs on an OkHttp
     * thread. A success response without a "tags" array throws and goes to the exception handler.
     */
    protected void loadVisitorTagsCallback(Call call, final Response response, final IOException e) {
        try {
            if (e != null) throw e;
            String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);
            JSONObject root = new JSONObject(responseStr);
            String success = root.getString("success");
            String message = null;
            // "message" is optional; when absent, a failure alert is shown with a null message.
            if (root.has("message")) message = root.getString("message");
            if ("Y".equals(success)) {
                JSONArray jsonArray = root.getJSONArray("tags");
                visitorTags.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    final String tag = jsonArray.getString(i);
                    visitorTags.add(tag);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectVisitorTag();
                    }
                });
            } else {
                UIUtils.alert(this, "Error Loading Tags", message);
            }
        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    /**
     * Requires a unit number in the unit field, but unlike the Done action it does not check that
     * the unit exists before querying.
     */
    public void loadPhoneNumbersForUnit() {

        try {
            String unitno = getUnitNoField().getText().toString();
            // An empty unit stops here with an alert and sends no request.
            if (TextUtils.isEmpty(unitno)) {
                UIUtils.alert(this, null, "No unit selected");
                return;
            }
            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);
            PropertyResidence property = App.getCurrentProperty(this);
            String propertyid = property.getId() != null ? property.getId() : "0";

            OkHttpClient client = App.makeOkHttpClient();

            FormBody.Builder builder = new FormBody.Builder()
                    .add("username", username)
                    .add("token", token)
                    .add("propertyid", propertyid)
                    .add("unitno", unitno);

            RequestBody formBody = builder.build();
            Request.Builder requestBuilder = new Request.Builder().url(App.URL_PHONE_NUMBERS_FOR_UNITNO).post(formBody);
            Request request =  requestBuilder.cacheControl(CacheControl.FORCE_NETWORK).build();

            final ProgressDialog progressDialog = UIUtils.showLoadingDialog(this, "Loading available tags...");
            Call call = client.newCall(request);
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    progressDialog.dismiss();
                    loadPhoneNumbersForUnitCallback(call, null, e);
                }
                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    progressDialog.dismiss();
                    loadPhoneNumbersForUnitCallback(call, response, null);
                }
            });
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * The "phonenumbers" array is optional on success; if missing, an empty list is passed on and
     * selectPhoneNumber shows its "No Phone Number" alert. For a response with two numbers, the
     * chooser lists both in server order.
     */
    protected void loadPhoneNumbersForUnitCallback(Call call, final Response response, final IOException e) {
        try {
            if (e != null) throw e;
            String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);
            JSONObject root = new JSONObject(responseStr);
            String success = root.getString("success");
            String message = null;
            if (root.has("message")) message = root.getString("message");
            if ("Y".equals(success)) {
                final ArrayList<String> phoneNumbers = new ArrayList<>();
                if (root.has("phonenumbers")) {
                    JSONArray jsonArray = root.getJSONArray("phonenumbers");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final String phoneNumber = jsonArray.getString(i);
                        phoneNumbers.add(phoneNumber);
                    }
                }
                // Posted to the UI thread because building and showing the chooser dialog must
                // happen there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectPhoneNumber(phoneNumbers);
                    }
                });
            } else {
                UIUtils.alert(this, "Error Loading Phone Numbers", message);
            }
        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }
}
