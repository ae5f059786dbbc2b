/*
 * Lets a resident book a supplier service: the screen takes a service date/time, an optional
 * message, a unit number and an optional image, then posts them as a multipart form and shows the
 * server's reply. Supplier details come from the launching intent. On first display, property
 * settings are fetched, and they decide whether proof of payment is required, the notice text and
 * whether a terms checkbox is shown. The date and time dialogs run in a chain: picking a date
 * opens the time dialog, and setting the time fills selectedDate, which submission requires.
 * Network replies arrive off the UI thread, so view changes there go through runOnUiThread.
 */
package com.brivolio.brivolio;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brivolio.brivolio.beans.PropertyResidence;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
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

import org.json.JSONObject;
import org.dalvelor.CallbackAdapter;
import org.dalvelor.ImagePicker;
import org.dalvelor.ImageUtils;
import org.dalvelor.JSONUtils;
import org.dalvelor.UIUtils;

public class SupplierBookActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnClickListener {
    /**
     * Request code that onActivityResult uses to recognise the image picker's result.
     */
    public static final int REQUEST_CODE_PICK_IMAGE = 24102;

    private ImageView supplierIcon;
    private TextView supplierNameLabel;
    private ImageView phoneIcon;
    private TextView supplierPhoneLabel;

    /**
     * The supplier fields are read once from intent extras in onCreate and can be null if the
     * launcher omitted them.
     */
    private String suppliername;
    private String supplierid;
    private String supplierservicetypeid;
    private String officeno;

    private TextView infoTextView;
    private EditText messageEditText;
    private TextView dateTextView;
    private TextView tncTextView;
    private Button submitButton;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    /**
     * Stays null until onTimeSet runs, and supplierTicketAdd refuses to submit while it is null.
     */
    private Date selectedDate;
    private ImageButton attachImageButton;
    private Button attachButton;

    /**
     * Set only by a successful pick, and sent as the form's image part when present.
     */
    private Bitmap attachmentBitmap;

    private View paymentContainer;
    private EditText bankAccountField;

    private String settingsMessage;
    /**
     * True only when the settings reply carries "1" for the needs-payment flag, and then
     * submission demands an attachment.
     */
    private boolean needsPayment;
    /**
     * Also serves as a loaded flag: onResume fetches property info while it is still null, and it
     * stays null only if the reply handling threw.
     */
    private String bankaccountinfo;

    /**
     * Sent as the formtype parameter when loading property settings.
     */
    private Integer formType = App.FORM_TYPE_SUPPLIER_SERVICES;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supplier_book);
        try {
            App.logInfo(this.getClass() + " onCreate() formType=" + formType);
            setCommonToolbar("Service Booking", true, true);

            supplierIcon = (ImageView) findViewById(R.id.supplierIcon);
            supplierNameLabel = (TextView) findViewById(R.id.supplierNameLabel);
            phoneIcon = (ImageView) findViewById(R.id.phoneIcon);
            supplierPhoneLabel = (TextView) findViewById(R.id.supplierPhoneLabel);

            infoTextView = (TextView) findViewById(R.id.infoTextView);
            messageEditText = (EditText) findViewById(R.id.messageEditText);
            tncTextView = (TextView) findViewById(R.id.tncTextView);
            tncCheckBox = (CheckBox) findViewById(R.id.tncCheckBox);

            bankAccountField = (EditText) findViewById(R.id.bankAccountField);
            paymentContainer = findViewById(R.id.paymentContainer);

            infoTextView.setText("Service Date/Time:");
            dateTextView = (TextView) findViewById(R.id.dateTextView);
            // Tapping the date label starts the date-then-time dialog chain.
            dateTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.logInfo("dateTextView clicked");

                    pickDate();
                }
            });

            attachImageButton = (ImageButton) findViewById(R.id.attachImageButton);
            attachButton = (Button) findViewById(R.id.attachButton);

            // Both the thumbnail and the plain attach button open the picker, so tapping the
            // thumbnail replaces the current image.
            attachImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addImage();
                }
            });
            attachButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addImage();
                }
            });

            submitButton = (Button) findViewById(R.id.submitButton);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    supplierTicketAdd();
                }
            });

            // When the keyboard's Done action fires, the typed unit is checked against all known
            // units and an alert appears if it is unknown; returning false leaves the default Done
            // handling in place.
            getUnitNoField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String unitno = getUnitNoField().getText().toString();
                        if (!unitExistsInAll(unitno)) {
                            UIUtils.alert(SupplierBookActivity.this, null, unitNoDoesNotExistMessage(unitno));
                        }
                    }

                    return false;
                }
            });

            suppliername = getIntent().getStringExtra("suppliername");
            supplierid = getIntent().getStringExtra("supplierid");
            supplierservicetypeid = getIntent().getStringExtra("supplierservicetypeid");
            officeno = getIntent().getStringExtra("officeno");

            if (!TextUtils.isEmpty(suppliername)) {
                setTitleText(suppliername);
            }

            // All four supplier views share this activity's onClick, which sends icon and name
            // taps to the details page and phone taps to the dialer.
            supplierIcon.setOnClickListener(this);
            supplierNameLabel.setOnClickListener(this);
            phoneIcon.setOnClickListener(this);
            supplierPhoneLabel.setOnClickListener(this);

        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    /**
     * -- Appeared in the screen
     */
    @Override
    public void onResume() {
        super.onResume();

        // things to update the first time it is shown
        if (bankaccountinfo == null) {
            // Load Property Information
            loadPropertyInfo();
        }

        // Residences are loaded only when both unit lists are empty, so a resumed screen that
        // already has units does not fetch them again.
        if (getUnitNos().isEmpty() && getAllUnitNos().isEmpty()) {
            loadResidences();
        }
    }

    // === Adding image ==============================

    public void addImage() {
        // Storage permission is checked before camera permission; each failing check returns, and
        // the matching granted callback below calls addImage again to retry.
        try {
            if (!checkExternalStoragePermissions()) {
                return;
            }
            if (!checkCameraPermissions()) {
                return;
            }
            Intent intent = ImagePicker.getPickImageIntent(this, "Attach Image");
            startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        } catch (Exception ex) {
            App.handleException(this, ex);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
            // A cancelled pick leaves the existing attachment and buttons unchanged.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    attachmentBitmap = ImagePicker.getImageFromResult(this, resultCode, data);
                    // Swaps the text button for a thumbnail of the picked image.
                    attachImageButton.setVisibility(View.VISIBLE);
                    attachButton.setVisibility(View.GONE);
                    attachImageButton.setImageBitmap(attachmentBitmap);
                } catch (Exception ex) {
                    App.handleException(this, ex);
                }
            }
        }
    }

    // === Date Selection ==============================

    void pickDate() {
        // Both dialogs are built only once, so later opens keep whatever the user last picked.
        if (datePickerDialog == null) {
            Calendar cal = Calendar.getInstance();
            // The date dialog opens on today's date.
            datePickerDialog = new DatePickerDialog(this, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
            datePickerDialog.setCancelable(true);
            datePickerDialog.setTitle("Select the date");

            // prevent back dates
            long nowmillis = cal.getTimeInMillis();
            // The minimum is the current instant, so past days cannot be chosen, though an earlier
            // time on today is still possible.
            datePickerDialog.getDatePicker().setMinDate(nowmillis);
        }

        // pickup time
        if (timePickerDialog == null) {
            // The time dialog defaults to 9:00 and uses a 12-hour clock (the false argument).
            timePickerDialog = new TimePickerDialog(this, this, 9, 0, false);
            timePickerDialog.setCancelable(true);
            timePickerDialog.setTitle("Select Pickup Time");
        }

        if (datePickerDialog != null) {
            datePickerDialog.show();
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // The chosen date is not stored here; onTimeSet reads it back from the date dialog's
        // picker.
        try {
            if (timePickerDialog != null) {
                timePickerDialog.show();
            }
        } catch (Exception ex) {
            String message = ex.getClass() + ": " + ex.getMessage();
            UIUtils.alert(this, "Unexpected Error", message);
        }
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // Rebuilds the full date/time from the date picker's current values plus the time just
        // set.
        DatePicker datePicker = datePickerDialog.getDatePicker();
        int year = datePicker.getYear();
        int month = datePicker.getMonth();
        int day = datePicker.getDayOfMonth();

        Calendar cal = Calendar.getInstance();
        // Resetting to zero milliseconds first keeps leftover seconds and milliseconds from the
        // current clock out of the result.
        cal.setTimeInMillis(0);
        cal.set(year, month, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);

        // For example, hour 14 and minute 5 display as "02:05 PM" after the month and day, while
        // the server format sends "14:05".
        selectedDate = cal.getTime();
        String text = formatDateTimeForDisplay(selectedDate);
        dateTextView.setText(text);
    }

    // === Saving ================================================

    private static String formatDateTimeForDisplay(Date date) {
        // Display format: abbreviated month, day, 12-hour time with AM/PM, and no year.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd hh:mm a", Locale.ENGLISH);
        return sdf.format(date);
    }

    private static String formatDateForServer(Date date) {
        // Server format: full date and 24-hour time with minutes only.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        return sdf.format(date);
    }

    /**
     * Validates in a fixed order (date/time, payment proof when required, then the terms check)
     * and stops at the first alert.
     */
    void supplierTicketAdd() {
        try {
            // validation
            if (selectedDate == null) {
                UIUtils.alert(this, "Service Date/Time Required", "Please select the service date/time");
                return;
            }
            if (needsPayment && attachmentBitmap == null) {
                UIUtils.alert(this, "Proof of Payment Required", "Please attach proof of payment");
                return;
            }

            if (!validateTNCCheckBox()) {
                return;
            }

            // Collect information
            String unitno = getUnitNoField().getText().toString();
            String servicedatetime = formatDateForServer(selectedDate);

            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);

            PropertyResidence property = App.getCurrentProperty(this);
            // Falls back to "0" when the current property has no id.
            String propertyid = property.getId() != null ? property.getId() : "0";

            String bankaccount = bankAccountField.getText().toString();

            String message = messageEditText.getText().toString();

            // calling the API
            String url = App.URL_SUPPLIER_TICKET_ADD;
            App.logInfo("url=" + url);

            OkHttpClient client = App.makeOkHttpClient();

            MultipartBody.Builder formbuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("unitno", unitno)
                    .addFormDataPart("servicedatetime", servicedatetime)
                    .addFormDataPart("username", username)
                    .addFormDataPart("token", token)
                    .addFormDataPart("propertyid", propertyid)
                    .addFormDataPart("supplierid", supplierid)
                    .addFormDataPart("supplierservicetypeid", supplierservicetypeid)
                    .addFormDataPart("message", message)
                    .addFormDataPart("bankaccount", bankaccount)
                    .addFormDataPart("jsonformat", "1");

            if (attachmentBitmap != null) {
                // The bitmap is written to a JPEG file at quality 80 and attached as
                // "attachment.jpg" with an image/jpeg type.
                File imageFile = ImageUtils.saveBitmapAsJpeg(this, attachmentBitmap, "attachment", "jpg", 80);
                formbuilder.addFormDataPart("image", "attachment.jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), imageFile));
            }

            RequestBody requestBody = formbuilder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            // The loading dialog is dismissed in the callback whether the call failed or
            // succeeded.
            final ProgressDialog dialog = UIUtils.showLoadingDialog(this, "Submitting...");
            client.newCall(request).enqueue(new CallbackAdapter() {
                @Override
                public void onFinished(Call call, Response response, IOException e) {
                    dialog.dismiss();
                    // The callback gets either a response or an IOException.
                    supplierTicketAddCallback(call, response, e);
                }
            });
        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    void supplierTicketAddCallback(Call call, Response response, IOException e) {
        try {
            if (e != null) {
                // Rethrowing sends network failures to the same handler as parse errors.
                throw e;
            }
            String responseStr = response.body().string();
            App.logInfo("responseStr = " + responseStr);

            JSONObject json = new JSONObject(responseStr);
            String success = JSONUtils.getString(json, "success");
            String message = JSONUtils.getString(json, "message");
            // Only a "success" value of exactly "Y" counts as success; anything else, including a
            // missing value, shows the server message as a failure.
            if ("Y".equals(success)) {
                showSuccessDialog(message);
            } else {
                UIUtils.alert(this, "Submission Failed", message);
            }
        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    // === Load Property Info ==============================================

    /**
     * Loads the property settings for the current form type.
     */
    private void loadPropertyInfo() {
        try {
            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);

            PropertyResidence property = App.getCurrentProperty(this);
            String propertyid = property.getId() != null ? property.getId() : "0";

            OkHttpClient client = App.makeOkHttpClient();

            App.logInfo("formType=" + formType);

            // Sent as a URL-encoded form, with formType turned into text.
            RequestBody body = new FormBody.Builder()
                    .add("username", username)
                    .add("token", token)
                    .add("propertyid", propertyid)
                    .add("formtype", formType + "")
                    .build();

            Request request = new Request.Builder()
                    .url(App.URL_PROPERTY_INFO)
                    .post(body)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Both outcomes go to one handler, which receives a null response on failure
                    // and a null exception on success.
                    loadPropertyInfoCallback(call, null, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    loadPropertyInfoCallback(call, response, null);
                }
            });

        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    private void loadPropertyInfoCallback(Call call, Response response, IOException e) {
        try {
            if (e != null) {
                throw e;
            }

            String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);
            JSONObject json = new JSONObject(responseStr);
            // Unlike the JSONUtils reads, getString throws when "success" is missing, and the
            // catch block handles that.
            String success = json.getString("success");

            if ("Y".equals(success)) {
                bankaccountinfo = JSONUtils.getString(json, "bankaccountinfo");

                settingsMessage = JSONUtils.getString(json,"settings.message");
                // Only the exact text "1" turns the payment requirement on.
                needsPayment = "1".equals(JSONUtils.getString(json,"settings.needspayment"));
                tncmessage = JSONUtils.getString(json,"settings.tncmessage");
                showTNCCheckBox = "1".equals(JSONUtils.getString(json,"settings.tnccheckbox"));
            } else {
                // On a non-"Y" reply, the field is filled with an error text and the settings keep
                // their previous values.
                bankaccountinfo = "Error loading property bank information";
            }
        } catch (Exception ex) {
            App.handleException(this, ex);
        } finally {
            // The finally block updates the views on the UI thread even after an exception, so the
            // payment section and checkbox always reflect the current flags.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    App.logInfo("bankaccountinfo=" + bankaccountinfo);
                    App.logInfo("settings.message=" + settingsMessage);

                    if (bankAccountField != null) {
                        bankAccountField.setText(bankaccountinfo);
                    }
                    if (settingsMessage != null && tncTextView != null) {
                        tncTextView.setText(settingsMessage);
                    }
                    if (paymentContainer != null) {
                        // The payment section, with the bank details field, is shown only when
                        // payment is needed.
                        paymentContainer.setVisibility(needsPayment ? View.VISIBLE : View.GONE);
                    }
                    tncCheckBox.setVisibility(showTNCCheckBox? View.VISIBLE : View.GONE);
                    tncCheckBox.setText(tncmessage);
                }
            });
        }
    }

    /**
     * Open Supplier Website Page
     */
    void viewSupplierDetails() {
        PropertyResidence property = App.getCurrentProperty(this);
        String propertyid = property.getId();

        String username = App.getString(this, "KEY_USERNAME", null);
        String token = App.getString(this, "KEY_TOKEN", null);

        // Supplier details open in a web view, with username and token URL-encoded into the query.
        String url = App.URL_SUPPLIER_DETAILS + "?id=" + supplierid;
        url += "&username=" + UIUtils.urlencode(username);
        url += "&token=" + UIUtils.urlencode(token);

        BaseWebViewActivity.startBaseWebViewActivity(this, url, suppliername, false, true);
    }

    /**
     * Call the supplier
     */
    void callSupplier() {
        String uri = "tel:" + officeno;

        // ACTION_DIAL fills the dialer with the office number without placing the call, and the
        // chooser lets the user pick which dialer.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
        String title = "Call Supplier";
        Intent chooser = Intent.createChooser(intent, title);
        startActivity(chooser);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference, so only the four views registered in onCreate trigger an
        // action.
        if (supplierIcon == v || supplierNameLabel == v) {
            viewSupplierDetails();
        } else if (phoneIcon == v || supplierPhoneLabel == v) {
            callSupplier();
        }
    }
}
