/*
 * Runs the screen where a resident books a facility, using asynchronous OkHttp POSTs to fetch data
 * and then submit the booking. onResume fetches whatever is still missing: property settings (bank
 * details, terms message and checkbox), residences, and the facility list. The first facility is
 * then auto-selected, and choosing a facility plus a date fetches the available start and end
 * times into lists that TimesDialog pickers show. Network callbacks arrive off the UI thread and
 * switch to it with runOnUiThread for view changes. The fields facility, selectedDate, startTimes,
 * endTimes, attachmentBitmap and bankaccountinfo are shared across these steps, and times are only
 * requested once both facility and selectedDate are set.
 */
package com.brivolio.brivolio;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivolio.brivolio.beans.ATime;
import com.brivolio.brivolio.beans.Facility;
import com.brivolio.brivolio.beans.PropertyResidence;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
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

/**
 * Acts as its own DatePickerDialog listener, so onDateSet receives picks from the dialog built in
 * pickDate; the View.OnClickListener implementation only logs, because every clickable view gets
 * its own anonymous listener in onCreate.
 */
public class FacilityBookingActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    /**
     * Request code passed to startActivityForResult in addImage and matched in onActivityResult,
     * so only image-picker results are processed there.
     */
    public static final int REQUEST_CODE_PICK_IMAGE = 24102;

    private TextView facilityTextView;
    /**
     * Shows the selected facility's name and opens the facility chooser when tapped.
     */
    private TextView facilityField;

    private ImageView facilityImageView;

    private TextView selectDateTextView;

    /**
     * Its text doubles as state: the placeholder "Select Start Time" means nothing is chosen, and
     * facilityBookingAdd both checks for the word "select" and sends the text as the start time.
     */
    private TextView startField;

    /**
     * Same convention as startField, with the "Select End Time" placeholder and the endtime form
     * part.
     */
    private TextView endField;

    private TextView timeDescTextView;

    private ScrollView scrollView;

    private EditText bankAccountField;

    private Button attachButton;

    private ImageButton attachImageButton;

    /**
     * Filled by loadFacilitiesCallback in server order; selectFacility relies on that order to map
     * a tapped row index back to a Facility.
     */
    private ArrayList<Facility> facilities = new ArrayList<Facility>();

    /**
     * Replaced on each successful times response and handed to the start-time TimesDialog; stays
     * empty until a facility and a date have both been chosen.
     */
    private ArrayList<ATime> startTimes = new ArrayList<ATime>();

    /**
     * Same lifecycle as startTimes, used by the end-time dialog.
     */
    private ArrayList<ATime> endTimes = new ArrayList<ATime>();

    /**
     * Null means the property info has not arrived yet, which is what onResume tests before
     * requesting it; a non-"Y" response stores an error text instead, so that case is not
     * re-requested either.
     */
    private String bankaccountinfo;
    private String settingsMessage;

    /**
     * Set from the image picker result; required at submit when the facility's needspayment is
     * "1", and written to a JPEG file only when the booking is sent.
     */
    private Bitmap attachmentBitmap;

    private Button submitButton;

    private View paymentContainer;

    private boolean needsPayment;

    /**
     * Current selection, null until the facility list loads or the user picks one; loadTimes,
     * canSelectTime, updateLayout and facilityBookingAdd all depend on it.
     */
    private Facility facility;

    /**
     * Built in onDateSet from a Calendar reset to the epoch, so its time-of-day fields are those
     * of the epoch instant in the default time zone; only the date part is ever used, formatted as
     * yyyy-MM-dd.
     */
    private Date selectedDate;

    /**
     * Created once on the first pickDate call and reused afterwards, so its minimum date stays at
     * the moment of creation.
     */
    private DatePickerDialog datePickerDialog;

    private TimePickerDialog timePickerDialog;

    // TNC
    private TextView tncTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or every lookup returns
        // null.
        setContentView(R.layout.activity_facility_booking);

        // Any failure while binding views or listeners goes to App.handleException instead of
        // crashing the activity.
        try {

            setCommonToolbar("Facility Booking", true, true);

            tncTextView = findViewById(R.id.tncTextView);
            tncCheckBox = findViewById(R.id.tncCheckBox);

            timeDescTextView = findViewById(R.id.timeDescTextView);
            paymentContainer = findViewById(R.id.paymentContainer);
            bankAccountField = findViewById(R.id.bankAccountField);
            attachImageButton = findViewById(R.id.attachImageButton);
            attachButton = findViewById(R.id.attachButton);
            facilityTextView = findViewById(R.id.facilityTextView);
            facilityField = findViewById(R.id.facilityField);
            facilityImageView = findViewById(R.id.facilityImageView);
            selectDateTextView = findViewById(R.id.selectDateTextView);
            startField = findViewById(R.id.startField);
            endField = findViewById(R.id.endField);

            facilityField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFacility();
                }
            });
            selectDateTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickDate();
                }
            });
            startField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectStartTime();
                }
            });
            endField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectEndTime();
                }
            });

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

            submitButton = findViewById(R.id.submitButton);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    facilityBookingAdd();
                }
            });

            // When the keyboard's Done action fires on the unit number field, the typed number is
            // checked against the known units and an alert is shown if it is not found.
            getUnitNoField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView theTextView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String unitno = getUnitNoField().getText().toString();
                        if (!unitExistsInAll(unitno)) {
                            UIUtils.alert(FacilityBookingActivity.this, null, unitNoDoesNotExistMessage(unitno));
                        }
                    }
                    // Returning false leaves the action unconsumed, so the normal Done handling
                    // still happens after the check.
                    return false;
                }
            }); // unitNoField.setOnEditorActionListener
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * Each load runs only while its data is missing, so returning from the image picker or another
     * screen does not re-fetch or duplicate facilities.
     */
    @Override public void onResume() {
        super.onResume();

        // Load the Property Bank Information from Server if not already loaded
        if (bankaccountinfo == null) {
            loadPropertyInfo();
        }

        // Residences are requested only when both unit-number collections are empty.
        if (getUnitNos().isEmpty() && getAllUnitNos().isEmpty()) {
            loadResidences();
        }

        if (facilities.isEmpty()) {
            loadFacilities();
        }
    }

    /**
     * Opens the image chooser only once both permission checks pass; when either fails it just
     * returns, and the permission-granted overrides below call it again so the checks rerun.
     */
    public void addImage() {
        try {
            if (!checkExternalStoragePermissions()) {
                return;
            } else if (!checkCameraPermissions()) {
                return;
            } else {
                Intent chooseImageIntent = ImagePicker.getPickImageIntent(this, "Attach Image");
                startActivityForResult(chooseImageIntent, REQUEST_CODE_PICK_IMAGE);
            }
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }
    /**
     * Re-enters addImage after camera permission is granted; the storage check is repeated there.
     */
    @Override
    public void cameraPermissionGranted() {
        addImage();
    }
    @Override
    public void externalStoragePermissionGranted() {
        addImage();
    }

    /**
     * Ignores any other request code and cancelled picks. On success it hides the text attach
     * button and shows the thumbnail button; both buttons call addImage, so tapping the thumbnail
     * replaces the image.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            try {
                attachmentBitmap = ImagePicker.getImageFromResult(this, resultCode, data);
                attachImageButton.setVisibility(View.VISIBLE);
                attachButton.setVisibility(View.GONE);
                attachImageButton.setImageBitmap(attachmentBitmap);
            } catch (Exception e) {
                App.handleException(this, e);
            }
        }
    }

    /**
     * Shows the payment section only when the facility's needspayment is exactly "1". facility
     * must already be set, so this is called at the end of updateFacility.
     */
    void updateLayout() {
        if (paymentContainer != null) {
            paymentContainer.setVisibility("1".equals(facility.getNeedspayment()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Posts the credentials, property id and formtype "4" to the property-info endpoint.
     * FORCE_NETWORK skips any cached reply, and the propertyid falls back to "0" when the current
     * property has no id.
     */
    private void loadPropertyInfo() {

        try {

            final String username = App.getString(this, "KEY_USERNAME", null);
            final String token = App.getString(this, "KEY_TOKEN", null);
            final PropertyResidence currentProperty = App.getCurrentProperty(this);
            final String propertyid = currentProperty.getId() != null ? currentProperty.getId() : "0";
            OkHttpClient okHttpClient = App.makeOkHttpClient();
            // Build form data
            RequestBody formData = new FormBody.Builder()
                .add("username", username)
                .add("token", token)
                .add("propertyid", propertyid)
                .add("formtype", "4")
                .build();
            // Build request
            Request request = new Request.Builder()
                .url(App.URL_PROPERTY_INFO)
                .post(formData)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();
            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                 @Override
                 public void onFailure(Call call, IOException e) {
                     loadPropertyInfoCallback(call, null, e);
                 }
                 @Override
                 public void onResponse(Call call, Response response) throws IOException {
                     loadPropertyInfoCallback(call, response, null);
                 }
            }); // call.enqueue

        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * Handles both outcomes of the property-info call: a transport error is rethrown so it lands
     * in the same catch as a parse error, and the finally block always refreshes the views, even
     * after a failure.
     */
    private void loadPropertyInfoCallback(Call call, Response response, IOException e) {

        try {

            if (e != null) {
                throw e;
            }
            // The body can only be read once; responseStr is the single copy used for logging and
            // parsing.
            final String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);
            JSONObject responseData = new JSONObject(responseStr);
            String success = responseData.getString("success");

            if ("Y".equals(success)) {
                this.bankaccountinfo = JSONUtils.getString(responseData, "bankaccountinfo");
                this.settingsMessage = JSONUtils.getString(responseData, "settings.message");
                this.tncmessage = JSONUtils.getString(responseData, "settings.tncmessage");
                // The terms checkbox is shown only when this setting is the string "1"; any other
                // value, or a missing one, hides it.
                this.showTNCCheckBox = "1".equals(JSONUtils.getString(responseData, "settings.tnccheckbox"));
            } else {
                this.bankaccountinfo = "Error loading property bank information";
            }

        } catch (Exception e1) {
            App.handleException(this, e1);
        } finally {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bankAccountField != null) {
                        // A null bankaccountinfo, as after a failed request, is shown as empty
                        // text instead of null.
                        bankAccountField.setText(bankaccountinfo == null ? "" : bankaccountinfo.trim());
                    }
                    App.logInfo("settings.message=" + settingsMessage);
                    // A non-empty settings message is shown in tncTextView; an empty or missing
                    // one hides it.
                    if (! TextUtils.isEmpty(settingsMessage)) {
                        if (tncTextView != null) {
                            tncTextView.setText(settingsMessage);
                            tncTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        tncTextView.setVisibility(View.GONE);
                    }
                    // Visibility and label of the terms checkbox come from the tnccheckbox and
                    // tncmessage settings stored above.
                    tncCheckBox.setVisibility(showTNCCheckBox ? View.VISIBLE : View.GONE);
                    tncCheckBox.setText(tncmessage);
                }
            });
        }
    }

    /**
     * Posts the credentials and property id to the facilities endpoint behind a loading dialog.
     * The dialog is dismissed in both callback branches before the response is handled.
     */
    private void loadFacilities() {

        try {

            final String username = App.getString(this, "KEY_USERNAME", null);
            final String token = App.getString(this, "KEY_TOKEN", null);
            final PropertyResidence currentProperty = App.getCurrentProperty(this);
            final String propertyid = currentProperty.getId() != null ? currentProperty.getId() : "0";
            OkHttpClient okHttpClient = App.makeOkHttpClient();
            // Build form data
            RequestBody formData = new FormBody.Builder()
                .add("username", username)
                .add("token", token)
                .add("propertyid", propertyid)
                .build();
            // Build request
            Request request = new Request.Builder()
                .url(App.URL_FACILITIES)
                .post(formData)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();
            final ProgressDialog dialog = UIUtils.showLoadingDialog(this, "Loading facilities...");
            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                 @Override
                 public void onFailure(Call call, IOException e) {
                     dialog.dismiss();
                     loadFacilitiesCallback(call, null, e);
                 }
                 @Override
                 public void onResponse(Call call, Response response) throws IOException {
                     dialog.dismiss();
                     loadFacilitiesCallback(call, response, null);
                 }

            }); // call.enqueue

        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * Appends one Facility per entry of "results" and then selects the first on the UI thread.
     * That selection goes through updateFacility, which starts a times request only if a date has
     * already been picked.
     */
    private void loadFacilitiesCallback(Call call, Response response, IOException e) {

        try {

            if (e != null) {
                throw e;
            }
            final String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);
            JSONObject responseData = new JSONObject(responseStr);
            String success = responseData.getString("success");

            // message is optional and stays null when the server omits it; it is only used as the
            // alert text on failure.
            String message = responseData.has("message") ? responseData.getString("message") : null;

            if ("Y".equals(success)) {

                JSONArray recordsArray = responseData.getJSONArray("results");
                for (int i = 0; i < recordsArray.length(); i++) {
                    JSONObject record = recordsArray.getJSONObject(i);
                    Facility aFacility = new Facility(record);
                    App.logInfo(aFacility.toString());
                    facilities.add(aFacility);
                }

                // With an empty result list nothing is selected, so facility stays null and the
                // time pickers keep refusing.
                if (!facilities.isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            updateFacility(facilities.get(0));
                        }
                    });
                }
            } else {
                UIUtils.alert(this, "Error Loading Facilities", message);
            }

        } catch (Exception e1) {
            App.handleException(this, e1);
        } finally {
            // Copies bankaccountinfo into the field again after the facility load, whichever of
            // the two requests finished first.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bankAccountField.setText(bankaccountinfo);
                }
            });
        }
    }

    /**
     * Does nothing until both a date and a facility are chosen, so updateFacility and onDateSet
     * can each call it freely. The date is sent as a four-digit year, two-digit month and
     * two-digit day joined by hyphens, together with the facility id.
     */
    private void loadTimes() {

        try {

            if (selectedDate == null) {
                return;
            }
            if (facility == null) {
                return;
            }

            // Locale.ENGLISH keeps the digits and format independent of the device locale.
            final java.text.DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String yyyymmdd = dateFormat.format(selectedDate);
            String facilityid = facility.getFacilityid();

            App.logInfo("yyyymmdd=" + yyyymmdd + ", facilityid=" + facilityid);

            OkHttpClient okHttpClient = App.makeOkHttpClient();
            // Build form data
            RequestBody formData = new FormBody.Builder()
                .add("yyyymmdd", yyyymmdd)
                .add("facilityid", facilityid)
                .build();
            // Build request
            Request request = new Request.Builder()
                .url(App.URL_FACILITY_TIMES)
                .post(formData)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();
            final ProgressDialog dialog = UIUtils.showLoadingDialog(this, "Loading times...");
            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                 @Override
                 public void onFailure(Call call, IOException e) {
                     dialog.dismiss();
                     loadTimesCallback(call, null, e);
                 }
                 @Override
                 public void onResponse(Call call, Response response) throws IOException {
                     dialog.dismiss();
                     loadTimesCallback(call, response, null);
                 }

            }); // call.enqueue

        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * Replaces the time lists only on a "Y" response. Each list is cleared just before it is
     * refilled, so times from an earlier facility or date do not remain, and a failed or erroring
     * request leaves the previous lists in place.
     */
    private void loadTimesCallback(Call call, Response response, IOException e) {

        try {

            if (e != null) {
                throw e;
            }
            final String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);
            JSONObject responseData = new JSONObject(responseStr);
            String success = responseData.getString("success");

            String message = responseData.has("message") ? responseData.getString("message") : null;

            if ("Y".equals(success)) {

                JSONArray starttimesArray = responseData.getJSONArray("starttimes");
                startTimes.clear();
                for (int i = 0; i < starttimesArray.length(); i++) {
                    JSONObject record = starttimesArray.getJSONObject(i);
                    ATime atime = new ATime(record);
                    startTimes.add(atime);
                }

                JSONArray endtimesArray = responseData.getJSONArray("endtimes");
                endTimes.clear();
                for (int i = 0; i < endtimesArray.length(); i++) {
                    JSONObject record = endtimesArray.getJSONObject(i);
                    ATime atime = new ATime(record);
                    endTimes.add(atime);
                }

            } else {
                UIUtils.alert(this, null, message);
            }

        } catch (Exception e1) {
            App.handleException(this, e1);
        }
    }


    /**
     * Switches the current facility and loads its image with Glide. The times are reset and
     * reloaded only when the facility id differs from the previous one, so re-picking the same
     * facility keeps the chosen times.
     */
    public void updateFacility(Facility theFacility) {
        Facility oldFacility = this.facility;
        facilityField.setText(theFacility.getName());
        // Assigned before loadTimes and updateLayout because both read this field.
        this.facility = theFacility;
        Glide.with(this)
             .load(theFacility.getImage())
             .fitCenter()
             .into(facilityImageView);
        if (oldFacility == null || !oldFacility.getFacilityid().equals(theFacility.getFacilityid())) {
            startField.setText("Select Start Time");
            endField.setText("Select End Time");
            loadTimes();
        }
        updateLayout();
    }

    /**
     * Lists the facility names in the same order as facilities, so the tapped index selects the
     * matching Facility; with an empty list the dialog has no rows.
     */
    public void selectFacility() {
        try {
            // Skips showing a dialog while the activity is finishing.
            if (isFinishing()) {
                return;
            }
            ArrayList<String> aItems = new ArrayList<String>();
            for (Facility aFacility : facilities) {
                String aName = aFacility.getName();
                aItems.add(aName);
            }
            CharSequence items[] = aItems.toArray(new CharSequence[aItems.size()]);
            App.logInfo("items=" + items);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Facility")
                ;
            builder.setItems(items, new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int whichButton) {
                     updateFacility(facilities.get(whichButton));
                 }
            });
            builder.show();

        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * Builds the date dialog on first use, starting at today, with the minimum set to the current
     * time so earlier days cannot be chosen. It is not cancelable, so it only closes through its
     * buttons.
     */
    void pickDate() {

        if (datePickerDialog == null) {

            // initialize datePickerDialog
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int date = calendar.get(Calendar.DAY_OF_MONTH);
            datePickerDialog = new DatePickerDialog(this, this, year, month, date);
            datePickerDialog.setCancelable(false);
            datePickerDialog.setTitle("Select the date");
            datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        }
        if (datePickerDialog != null) {
            datePickerDialog.show();
        }
    }

    /**
     * The DatePicker month is zero-based, which matches Calendar.set. Choosing any date resets
     * both time fields to their placeholders and reloads times for the current facility.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        try {
            Calendar c = Calendar.getInstance();
            // Clearing to the epoch first gives every pick the same fixed time-of-day fields, not
            // the current clock time.
            c.setTimeInMillis(0L);
            c.set(year, month, day);
            selectedDate = c.getTime();
            String selectedDateStr = formatDateTimeForDisplay(selectedDate);
            selectDateTextView.setText(selectedDateStr);
            startField.setText("Select Start Time");
            endField.setText("Select End Time");
            loadTimes();
        } catch (Exception e) {
            // Errors here are shown in an alert with the exception class and message instead of
            // going through App.handleException.
            UIUtils.alert(this, "Unexpected Error", e.getClass() + ": " + e.getMessage());
        }
    }

    /**
     * Formats the date for display as abbreviated weekday, comma, abbreviated month name, then the
     * numeric year-month-day, always in English.
     */
    private static String formatDateTimeForDisplay(Date aDate) {
        SimpleDateFormat df = new SimpleDateFormat("EEE, MMM yyyy-MM-dd", Locale.ENGLISH);
        String formattedDate = df.format(aDate);
        return formattedDate;
    }

    /**
     * Opens a TimesDialog bound to startField with the loaded start times, after canSelectTime
     * confirms a facility and a date exist.
     */
    public void selectStartTime() {
        if (!canSelectTime()) {
            return;
        }
        TimesDialog atimeDialog = new TimesDialog(this, startField);
        atimeDialog.setDataRows(startTimes);
        atimeDialog.setAlertTitle("Start Time");
        atimeDialog.show();
    }
    /**
     * Mirrors selectStartTime for endField and the end-time list.
     */
    public void selectEndTime() {
        if (!canSelectTime()) {
            return;
        }
        TimesDialog atimeDialog = new TimesDialog(this, endField);
        atimeDialog.setDataRows(endTimes);
        atimeDialog.setAlertTitle("End Time");
        atimeDialog.show();
    }

    /**
     * Alerts with the first missing prerequisite, facility before date, and returns false so the
     * caller can stop.
     */
    public boolean canSelectTime() {
        if (facility == null) {
            UIUtils.alert(this, null, "Please select a facility first");
            return false;
        }
        if (selectedDate == null) {
            UIUtils.alert(this, null, "Please select a date first");
            return false;
        }
        return true;
    }

    /**
     * Checks the input in order (facility, date, start, end, payment proof, terms) and stops at
     * the first failure. It then sends every field plus an optional image as a multipart form.
     */
    void facilityBookingAdd() {

        try {

            if (facility == null) {
                UIUtils.alert(FacilityBookingActivity.this, "Facility Required", "No facility selected.");
                return;
            }

            if (selectedDate == null) {
                UIUtils.alert(FacilityBookingActivity.this, "Date Required", "Please select a date");
                return;
            }
            String startstr = startField.getText().toString();
            // Any text containing "select", in any letter case, counts as unchosen, which is how
            // the placeholders are detected.
            if (startstr.toLowerCase().contains("select")) {
                UIUtils.alert(FacilityBookingActivity.this, null, "Please select Start Time");
                return;
            }
            String endstr = endField.getText().toString();
            if (endstr.toLowerCase().contains("select")) {
                UIUtils.alert(FacilityBookingActivity.this, null, "Please select End Time");
                return;
            }

            // Proof of payment is required only for facilities whose needspayment is "1".
            if ("1".equals(facility.getNeedspayment()) &&  attachmentBitmap == null) {
                UIUtils.alert(FacilityBookingActivity.this, "Proof of Payment Required", "Please attach proof of payment");
                return;
            }
            // When validateTNCCheckBox returns false, the booking is not sent.
            if (!validateTNCCheckBox()) {
                return;
            }

            String unitno = getUnitNoField().getText().toString();
            String selecteddate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(selectedDate);
            String starttime = startField.getText().toString();
            String endtime = endField.getText().toString();

            String facilityid = facility.getFacilityid();
            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);
            final PropertyResidence currentProperty = App.getCurrentProperty(this);
            final String propertyid = currentProperty.getId() != null ? currentProperty.getId() : "0";
            // Whatever is currently in the bank account field is sent, which is the loaded text
            // unless the user edited it.
            final String bankaccount = this.bankAccountField.getText().toString();

            String url = App.URL_FACILITY_BOOKING_ADD;
            App.logInfo("url=" + url);
            OkHttpClient okHttpClient = App.makeOkHttpClient();

            // Build form data
            MultipartBody.Builder requestBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("unitno", unitno)
                    .addFormDataPart("selecteddate", selecteddate)
                    .addFormDataPart("starttime", starttime)
                    .addFormDataPart("endtime", endtime)
                    .addFormDataPart("username", username)
                    .addFormDataPart("token", token)
                    .addFormDataPart("propertyid", propertyid)
                    .addFormDataPart("facilityid", facilityid)
                    .addFormDataPart("bankaccount", bankaccount)
                    .addFormDataPart("jsonformat", "1")
                    .addFormDataPart("platform", "android")
                    ;
            // The bitmap is saved as a JPEG at quality 80 and attached as "attachment.jpg" under
            // the "image" part; without an attachment the form has no image part.
            if (attachmentBitmap != null) {
                File file = ImageUtils.saveBitmapAsJpeg(this, attachmentBitmap, "attachment", "jpg", 80);
                requestBuilder = requestBuilder.addFormDataPart("image", "attachment.jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), file));
            }
            RequestBody formData = requestBuilder.build();

            Request request = new Request.Builder().url(url).post(formData).build();
            // The dialog is dismissed in both callbacks before the response is handled.
            final ProgressDialog dialog = UIUtils.showLoadingDialog(FacilityBookingActivity.this, "Submitting...");

            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    dialog.dismiss();
                    facilityBookingAddCallback(call, null, e);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    dialog.dismiss();
                    facilityBookingAddCallback(call, response, null);
                }

            }); // call.enqueue

        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * A transport error is rethrown into the catch. Otherwise a "Y" success shows the server's
     * message in the success dialog, and any other value shows it in a "Submission Failed" alert.
     */
    void facilityBookingAddCallback(Call call, Response response, IOException e) {

        try {

            if (e != null) {
                throw e;
            }
            String responseStr = response.body().string();
            App.logInfo("responseStr = " + responseStr);
            JSONObject responseData = new JSONObject(responseStr);
            String success = JSONUtils.getString(responseData, "success");
            String message = JSONUtils.getString(responseData, "message");

            if ("Y".equals(success)) {
                showSuccessDialog(message);
            } else {
                UIUtils.alert(FacilityBookingActivity.this,
                    "Submission Failed",
                    message
                );
            }

        } catch (Exception e1) {

            App.handleException(this, e1);

        }
    }


    /**
     * Only logs; the clickable views are wired to their own listeners in onCreate.
     */
    @Override
    public void onClick(final View aClickedView) {
        App.logInfo(getClass() + " onClick");
    }

}
