/*
 * Runs a visitor registration screen: the user picks a visitor type, enters name, phone and car
 * number, picks a future visit date and time, and submits everything as a multipart POST. On
 * resume it fetches property settings (notice text, terms checkbox, visitor type list) and
 * residences, and applies them on the UI thread when the response arrives. Date and time are
 * chosen in two steps: the date dialog's callback opens the time dialog, and onTimeSet reads the
 * date back from the date dialog before checking that the combined moment is not in the past. The
 * contact picker fills the name and phone fields, with the phone reduced to digits only.
 */
package com.brivolio.brivolio;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brivolio.brivolio.beans.PropertyResidence;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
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

import org.json.JSONObject;
import org.dalvelor.ContactPickerActivity;
import org.dalvelor.ImageUtils;
import org.dalvelor.JSONUtils;
import org.dalvelor.UIUtils;

public class VMSActivity extends BaseActivity implements
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener{

    private EditText nameField, phoneField, carNumberField;
    private TextView visitorTypeField;
    private TextView tncTextView;

    private ImageButton contactsButton;
    private TextView infoTextView;
    private TextView dateTextView;
    private Button submitButton;
    private Date selectedDate;

    /**
     * Set from the settings response, and also tells onResume whether settings still need loading:
     * while it stays null, each resume requests them again.
     */
    private String settingsMessage;
    /**
     * Sent as the formtype field when loading property settings.
     */
    private Integer formType = App.FORM_TYPE_VMS;
    /**
     * Replaced by the server's list when settings load; while empty, the type dialog falls back to
     * App.visitorTypes().
     */
    private ArrayList<String> visitorTypes = new ArrayList<>();

    /**
     * When non-null at submit time, saved as a JPEG and sent as the image part of the registration
     * form.
     */
    private Bitmap attachmentBitmap;
    private ImageButton attachImageButton;
    private Button attachButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vms);

        try {
            App.logInfo(getClass() + " onCreate() formType=" + formType);

            setCommonToolbar("Register Visitor", true, true);

            visitorTypeField = findViewById(R.id.visitorTypeField);
            nameField = findViewById(R.id.nameField);
            phoneField = findViewById(R.id.phoneField);
            carNumberField = findViewById(R.id.carNumberField);
            infoTextView = findViewById(R.id.infoTextView);
            tncTextView = findViewById(R.id.tncTextView);
            tncCheckBox = findViewById(R.id.tncCheckBox);
            contactsButton = findViewById(R.id.contactsButton);

            infoTextView.setText("Visit Date/Time:");

            visitorTypeField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectVisitorType();
                }
            });

            dateTextView = findViewById(R.id.dateTextView);
            dateTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.logInfo("dateTextView clicked");
                    pickDate();
                }
            });

            submitButton = findViewById(R.id.submitButton);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerVisitor();
                }
            });

            // Warns about an unknown unit number when the keyboard's Done action fires, but never
            // blocks entry; returning false leaves the default Done handling in place.
            getUnitNoField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // When the user presses Done, warn if the unit no is unknown
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        String unitNo = getUnitNoField().getText().toString();
                        if (!unitExistsInAll(unitNo)) {
                            UIUtils.alert(VMSActivity.this, null, unitNoDoesNotExistMessage(unitNo));
                        }

                    }
                    return false;
                }
            });

            contactsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContactPicker();
                }
            });

        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings are fetched only until settingsMessage has a value, so a response with no
        // message makes every resume fetch again.
        if (settingsMessage == null) loadPropertyInfo();

        // Residences are reloaded only when both unit number lists are empty, so returning to the
        // screen does not refetch data already held.
        if (getUnitNos().isEmpty() && getAllUnitNos().isEmpty()) {
            loadResidences();
        }
    }

    public void selectVisitorType() {
        try {
            if (isFinishing()) return;

            ArrayList<String> options = new ArrayList<>();
            // Copies into a new list so the fallback below never adds to the visitorTypes field
            // itself.
            options.addAll(visitorTypes);

            if (options.isEmpty()) {
                options.addAll(App.visitorTypes());
            }

            CharSequence[] items = options.toArray(new CharSequence[options.size()]);
            App.logInfo("items=" + items);

            AlertDialog.Builder dlg = new AlertDialog.Builder(this)
                    .setTitle("Visitor Type");
            dlg.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The index comes from the same options list that built the items array, so it
                    // maps straight back to the chosen label.
                    visitorTypeField.setText(options.get(i));
                }
            });
            dlg.show();
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;

    /**
     * Both dialogs are built once and reused, so reopening the picker keeps the last date and time
     * chosen. The minimum date is the moment the dialog was first built, which blocks earlier days
     * but not earlier times today; onTimeSet handles that case.
     */
    void pickDate() {

        if (datePickerDialog == null) {
            Calendar now = Calendar.getInstance();
            datePickerDialog = new DatePickerDialog(this, VMSActivity.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setCancelable(false);
            datePickerDialog.setTitle("Select the date");
            datePickerDialog.getDatePicker(). setMinDate(now.getTimeInMillis());
        }

        if (timePickerDialog == null) {
            // Opens at 9:00 in 12-hour mode on first use.
            timePickerDialog = new TimePickerDialog(this, VMSActivity.this, 9, 0, false);
            timePickerDialog.setCancelable(true);
            timePickerDialog.setTitle("Select Pickup Time");
        }

        if (datePickerDialog != null) {
            datePickerDialog.show();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        try {
            if (timePickerDialog != null)
                timePickerDialog.show();

        } catch (Exception e) {
            UIUtils.alert(this, "Unexpected Error", e.getClass() + ": " + e.getMessage());
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {

        // protect from showing dialog again
        if (view.getTag() != null) return;
        // The tag marks a selection still being handled. Each exit path below clears it again,
        // either directly or through the alert's buttons, so a second onTimeSet on the same view
        // is ignored until then.
        view.setTag("onTimeSet");

        App.logInfo(this + "onTimeSet selectedHour=" + selectedHour + ", selectedMinute=" + selectedMinute);

        DatePicker dp = this.datePickerDialog.getDatePicker();
        final int year = dp.getYear();
        final int month = dp.getMonth();
        final int dayOfMonth = dp.getDayOfMonth();

        // Validate the time is in future
        final Calendar selectedTime = Calendar.getInstance();
        selectedTime.set(year, month, dayOfMonth);
        selectedTime.set(Calendar.HOUR_OF_DAY, selectedHour);
        selectedTime.set(Calendar.MINUTE, selectedMinute);

        Calendar currentTime = Calendar.getInstance();
        App.logInfo(this + " selectedTime=" + selectedTime);
        App.logInfo(this + " currentTime=" + currentTime);

        // Example: if it is 10:30 now and today at 9:00 is chosen, the selected time is before the
        // current time, so the alert appears and OK reopens the time picker for another choice.
        if (selectedTime.before(currentTime)) {
            UIUtils.alert(this, null ,
                    "Time must be in the future.",
                    "OK",
                    "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cleared before reopening so the next onTimeSet is not swallowed by
                            // the guard above.
                            view.setTag(null);
                            //re-show time picker dialog
                            if (view.isShown()) {
                                timePickerDialog.dismiss();
                            }
                            timePickerDialog.show();
                        }
                    }
                    ,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            view.setTag(null);
                        }
                    }
            );

        } else {
            Calendar cal = Calendar.getInstance();
            // Starting from epoch instead of now means the second and millisecond fields do not
            // carry the current clock's values, so the stored time is on a whole minute.
            cal.setTimeInMillis(0);
            cal.set(year, month, dayOfMonth);
            cal.set(Calendar.HOUR_OF_DAY, selectedHour);
            cal.set(Calendar.MINUTE, selectedMinute);

            selectedDate = cal.getTime();
            // Example: a 14:30 choice is shown as "02:30 PM" after the month and day, while
            // formatDateForServer sends it as "14:30" after the year-month-day date.
            String dateStr = formatDateTimeForDisplay(selectedDate);
            dateTextView.setText(dateStr);

            view.setTag(null);
        }

    }

    /**
     * A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe;
     * Locale.ENGLISH keeps month names and AM/PM in English on any device.
     */
    private static String formatDateTimeForDisplay(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd hh:mm a", Locale.ENGLISH);
        return sdf.format(date);
    }

    private static String formatDateForServer(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        return sdf.format(date);
    }


    /**
     * Checks run in order: a date must be picked, then the terms checkbox must pass; the first
     * failure shows its own message and stops before any request is built.
     */
    void registerVisitor() {
        try {
            if (selectedDate == null) {
                UIUtils.alert(this, "Date/Time Required", "Please select the date/time");
                return;
            }

            // check Acknowledge TNC
            if (!validateTNCCheckBox()) return;

            String unitNo = getUnitNoField().getText().toString();
            String targetDateTime = formatDateForServer(selectedDate);
            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);
            PropertyResidence p = App.getCurrentProperty(this);

            // Falls back to "0" when the current property has no id.
            String propertyId = p.getId() != null ? p.getId() : "0";
            String visitorName = nameField.getText().toString();

            String visitorType = visitorTypeField.getText().toString();
            String phone = phoneField.getText().toString();
            App.logInfo(this + " phone=" + phone);
            String carNumber = carNumberField.getText().toString();

            String url = App.URL_VISITOR_REGISTER;
            App.logInfo("url=" + url);

            OkHttpClient client = App.makeOkHttpClient();

            // jsonformat is always "1", and registerVisitorCallback parses the reply as JSON.
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("unitno", unitNo)
                    .addFormDataPart("targetdatetime", targetDateTime)
                    .addFormDataPart("visitorname", visitorName)
                    .addFormDataPart("visitortype", visitorType)
                    .addFormDataPart("phone", phone)
                    .addFormDataPart("carnumber", carNumber)
                    .addFormDataPart("username", username)
                    .addFormDataPart("token", token)
                    .addFormDataPart("propertyid", propertyId)
                    .addFormDataPart("jsonformat", "1");

            if (attachmentBitmap != null) {
                // save bitmap to a file
                File imgFile = ImageUtils.saveBitmapAsJpeg(this, attachmentBitmap, "attachment", "jpg", 80);
                builder = builder.addFormDataPart("image", "attachment.jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), imgFile));
            }

            RequestBody requestBody = builder.build();

            Request request = new Request.Builder().url(url).post(requestBody).build();

            // The loading dialog is dismissed in both the failure and response callbacks before
            // the shared handler runs, so it closes whatever the outcome.
            final ProgressDialog dialog = UIUtils.showLoadingDialog(this, "Submitting...");
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    dialog.dismiss();
                    registerVisitorCallback(call, null, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    dialog.dismiss();
                    registerVisitorCallback(call, response, null);
                }
            });
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * Network failures and replies arrive in one handler: a passed exception is rethrown so the
     * single catch below reports it the same way as a parse error.
     */
    void registerVisitorCallback(Call call, Response response, IOException exception) {
        try
        {
            if (exception != null) throw exception;

            String responseStr=response.body().string();
            App.logInfo("responseStr = " + responseStr);

            JSONObject j = new JSONObject(responseStr);
            String success = JSONUtils.getString(j, "success");
            String message= JSONUtils.getString(j, "message");

            // Only an exact "Y" counts as success; any other value, including a missing one, shows
            // the server message as a failure.
            if ("Y".equals(success)) {
                showSuccessDialog(message);
                return;
            }

            UIUtils.alert(this, "Submission Failed", message);

        }catch (Exception e){
            App.handleException(this, e);
        }
    }

    private void loadPropertyInfo() {
        try {
            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);
            PropertyResidence p = App.getCurrentProperty(this);

            // Same "0" fallback as registration, so both requests identify the property the same
            // way.
            String propertyId = p.getId() != null ? p.getId() : "0";
            OkHttpClient client = App.makeOkHttpClient();
            App.logInfo("formType=" + formType);

            RequestBody formBody = new FormBody.Builder()
                    .add("username", username)
                    .add("token", token)
                    .add("propertyid", propertyId)
                    .add("formtype", "" + formType)
                    .build();

            String url = App.URL_PROPERTY_INFO;

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();

            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    loadPropertyInfoCallback(call, null, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    loadPropertyInfoCallback(call, response, null);
                }
            });


        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    private void loadPropertyInfoCallback(Call call, Response response, IOException exception) {
        try
        {
            if (exception != null) throw exception;

            String responseStr=response.body().string();
            App.logInfo("responseStr=" + responseStr);

            JSONObject j  = new JSONObject(responseStr);
            // Unlike the JSONUtils lookups, getString throws when success is missing, which sends
            // the reply to the catch block.
            String success = j.getString("success");

            if ("Y".equals(success)) {

                // Set settingsMessage
                settingsMessage = JSONUtils.getString(j, "settings.message");
                // tncmessage and showTNCCheckBox are used by the finally block below to label and
                // show or hide the terms checkbox.
                tncmessage = JSONUtils.getString(j, "settings.tncmessage");
                showTNCCheckBox  = "1".equals(JSONUtils.getString(j, "settings.tnccheckbox"));

                // Set visitorTypes list for the visitor type dialog
                visitorTypes = JSONUtils.getArrayString(j, "settings.visitortypes");

            }
        }
        catch (Exception e)
        {
            App.handleException(this, e);
        }
        finally
        {
            // OkHttp callbacks run on a background thread, so view changes are posted to the UI
            // thread. Being in finally, this also runs after a failure, applying whatever state
            // the fields already hold.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    App.logInfo("settings.message=" + settingsMessage);
                    // A null message leaves the notice as it is, an empty one hides it, and any
                    // other text is shown.
                    if (settingsMessage != null && tncTextView != null) {
                        if (!TextUtils.isEmpty(settingsMessage)) {
                            tncTextView.setText(settingsMessage);
                            tncTextView.setVisibility(View.VISIBLE);
                        } else {
                            tncTextView.setVisibility(View.GONE);
                        }
                    }

                    // Show hide tncCheckBox according to json value
                    tncCheckBox.setVisibility(showTNCCheckBox ? View.VISIBLE : View.GONE);
                    tncCheckBox.setText(tncmessage);
                }
            });
        }
    }

    public final static int REQUEST_CODE_PICK_IMAGE = 24102;

    void showContactPicker() {
        try {
            if (!checkContactsPermission()) return;

            Intent contactPicker = new Intent(this, ContactPickerActivity.class);
            // 24680 is the request code that onActivityResult checks for this picker's result.
            startActivityForResult(contactPicker, 24680);

        } catch (Exception e) {
            // Shows the exception message in an alert instead of passing it to
            // App.handleException.
            UIUtils.alert(this, "Error", "An exception occurred:" + e.getMessage());
        }
    }

    /**
     * Called once contacts permission is granted, and calls showContactPicker again so the picker
     * opens without a second tap.
     */
    @Override
    public void contactsPermissionGranted() {
        showContactPicker();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with other request codes, or with other result codes, are ignored.
        if (requestCode == 24680) {
            if (resultCode == RESULT_OK) {

                String contactName = data.getStringExtra("INTENT_DATA_CONTACT_NAME");
                String phone = data.getStringExtra("INTENT_DATA_PHONE");
                App.logInfo("contactName="+contactName+", phone="+ phone);
                nameField.setText(contactName);
                // The phone is reduced to digits before display, matching the digits-only form
                // shown after contact picking.
                phoneField.setText(cleanMalaysianPhoneNo(phone));


            } else if (resultCode == RESULT_CANCELED) {
                App.logInfo("ContactPickerActivity RESULT_CANCELED");
                return;
            }
        }

    }

    /**
     * Keeps only ASCII digits in their original order, so "(012) 345-6789" becomes "0123456789".
     * If the loop throws, the error is logged and the input is returned unchanged.
     */
    public static String cleanMalaysianPhoneNo(String phoneNo) {
        try {
            StringBuffer result = new StringBuffer();
            Character[] acceptedChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
            // Arrays.asList over the boxed array lets contains compare each boxed character by
            // value.
            List<Character> filteredChars = Arrays.asList(acceptedChars);
            for (int i = 0; i < phoneNo.length(); i++) {
                Character c = phoneNo.charAt(i);
                if (filteredChars.contains(c)) {
                    result.append(c);
                }
            }
            return result.toString();
        } catch (Exception e) {
            App.logError("cleanMalaysianPhoneNo failed: " + e.getMessage(), e);
        }
        return phoneNo;
    }
}
