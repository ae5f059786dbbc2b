/*
 * Collects a moving-in or moving-out request, chosen by the "formType" intent extra, and posts it
 * as a multipart form to the matching server URL. The request carries the unit number, a date and
 * time, an optional image and the terms acceptance. On resume it fetches the property settings
 * once; they fill the bank account field, decide whether proof of payment is required and set up
 * the terms checkbox. It also loads residences when no unit numbers are held. The date is picked
 * in two steps: the date dialog's callback opens the time dialog, whose callback combines both
 * into selectedDate. Server replies are parsed as JSON, and a "success" value of "Y" means the
 * call succeeded.
 */
package com.brivolio.brivolio;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import java.util.Calendar;
import java.util.Date;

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
import org.dalvelor.ImagePicker;
import org.dalvelor.ImageUtils;
import org.dalvelor.JSONUtils;
import org.dalvelor.UIUtils;

public class MovingInActivity extends BaseActivity implements
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Created lazily by pickDate and then reused, so reopening it shows the last picked day;
     * onTimeSet reads the year, month and day back from its picker.
     */
    private DatePickerDialog datePickerDialog;
    /**
     * Created in pickDate starting at 9:00 with a 12-hour display, and shown only from onDateSet
     * after a date is chosen.
     */
    private TimePickerDialog timePickerDialog;
    /**
     * Stays null until the time dialog completes, and movingInAdd refuses to submit while it is
     * null.
     */
    private Date selectedDate;
    private Integer formType = App.FORM_TYPE_MOVING_IN; // 2 = Moving In Form, otherwise Moving Out Form
    private TextView dateTextView;
    /**
     * Request code that onActivityResult matches to recognise the image picker's result.
     */
    public static final int REQUEST_CODE_PICK_IMAGE = 24102;
    private ImageButton attachImageButton;
    private Button attachButton;
    /**
     * Set from the picker result. movingInAdd requires it when needsPayment is true, and whenever
     * it is present it is written to a JPEG file and sent as the "image" part.
     */
    private Bitmap attachmentBitmap;
    private EditText bankAccountField;
    private View paymentContainer;
    /**
     * True only when the server's "settings.needspayment" is "1"; it stays false until
     * loadPropertyInfoCallback gets a "Y" reply.
     */
    private boolean needsPayment;
    /**
     * Also marks whether the property info has loaded, since onResume fetches again only while it
     * is null. A non-"Y" reply sets it to an error text, which stops further fetches, while an
     * exception leaves it null so the next resume retries.
     */
    private String bankaccountinfo;

    private TextView timeDescTextView, infoTextView, tncTextView;
    private String settingsMessage;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moving_in);
        try {

            // Without extras the moving-in default is kept.
            if(getIntent().getExtras() != null) {
                formType = getIntent().getExtras().getInt("formType", App.FORM_TYPE_MOVING_IN); // default to moving in form
            }
            App.logInfo(this.getClass() + " onCreate() formType=" + formType);

            // Any formType other than App.FORM_TYPE_MOVING_IN gets the "Moving Out" title and
            // label.
            setCommonToolbar(formType==App.FORM_TYPE_MOVING_IN?"Moving In":"Moving Out", true, true);
            timeDescTextView = findViewById(R.id.timeDescTextView);
            infoTextView = findViewById(R.id.infoTextView);
            tncTextView = findViewById(R.id.tncTextView);
            tncCheckBox = findViewById(R.id.tncCheckBox);
            bankAccountField = findViewById(R.id.bankAccountField);
            paymentContainer = findViewById(R.id.paymentContainer);
            infoTextView.setText(formType==App.FORM_TYPE_MOVING_IN?"Moving In Date:":"Moving Out Date:");
            dateTextView = findViewById(R.id.dateTextView);
            dateTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    App.logInfo("dateTextView clicked");
                    pickDate();
                }
            });

            attachImageButton = findViewById(R.id.attachImageButton);
            attachButton = findViewById(R.id.attachButton);
            // The thumbnail and the button start the same pick flow. After a pick the button is
            // hidden and the thumbnail shown, so tapping the thumbnail replaces the image.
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
                public void onClick(View view) {
                    movingInAdd();
                }
            });
            // The unit is checked only when the keyboard's Done action fires. Returning false
            // leaves the action unconsumed, so the default IME handling still runs.
            getUnitNoField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        String unitno = getUnitNoField().getText().toString();
                        // An unknown unit only raises a warning; movingInAdd does not check the
                        // unit again.
                        if(!unitExistsInAll(unitno)) {
                            UIUtils.alert(MovingInActivity.this, null, unitNoDoesNotExistMessage(unitno));
                        }
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null value means the settings have not loaded yet, so they are requested on every
        // resume until a reply sets the value.
        if (bankaccountinfo == null) {
            loadPropertyInfo();
        }

        // Residences are requested only when both unit-number lists are empty.
        if (getUnitNos().isEmpty() && getAllUnitNos().isEmpty()) {
            loadResidences();
        }
    }

    /*
     * image handlings
     */
    public void addImage() {
        try {
            // When a permission check fails the method stops. cameraPermissionGranted and
            // externalStoragePermissionGranted call addImage again, so the picker opens only after
            // both checks pass.
            if (!this.checkExternalStoragePermissions()) {
                return;
            }

            if (!this.checkCameraPermissions()) {
                return;
            }

            Intent intent = ImagePicker.getPickImageIntent(this, "Attach Image");
            startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    @Override
    public void cameraPermissionGranted() {
        // invoked when camera permission granted
        addImage();
    }


    @Override
    public void externalStoragePermissionGranted() {
        // invoked when external storage permission granted
        addImage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // A cancelled pick or any other request code leaves the current attachment and views
        // unchanged.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK) {
            try {
                attachmentBitmap = ImagePicker.getImageFromResult(this, resultCode, intent);
                attachImageButton.setVisibility(View.VISIBLE);
                attachButton.setVisibility(View.GONE);
                attachImageButton.setImageBitmap(attachmentBitmap);
            } catch (Exception e) {
                App.handleException(this, e);
            }
        }
    }

    void pickDate() {
        if (datePickerDialog == null) {
            Calendar cal = Calendar.getInstance();
            datePickerDialog = new DatePickerDialog(
                    this,
                    this,
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)
            );
            // Not cancelable, so the date dialog closes only through its own buttons.
            datePickerDialog.setCancelable(false);
            datePickerDialog.setTitle("Select the date");
            // The minimum date is the current moment, so earlier days cannot be chosen.
            datePickerDialog.getDatePicker().setMinDate(cal.getTimeInMillis());
        }

        if (timePickerDialog == null) {
            timePickerDialog = new TimePickerDialog(this, this, 9, 0, false);
            timePickerDialog.setCancelable(true);
            timePickerDialog.setTitle("Select Pickup Time");
        }


        if (datePickerDialog != null) {
            datePickerDialog.show();
        }
    }


    // DatePickerDialog callback
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        try {
            // The chosen date is not stored here; onTimeSet reads it back from datePickerDialog's
            // picker.
            if (timePickerDialog != null) {
                timePickerDialog.show();
            }
        } catch(Exception e) {
            UIUtils.alert(this, "Unexpected Error", e.getClass() + ": " + e.getMessage());
        }
    }

    // TimePickerDialog callback
    @Override
    public void onTimeSet(TimePicker tp, int hour, int min) {
        DatePicker datePicker = datePickerDialog.getDatePicker();
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();
        Calendar selectedCal = Calendar.getInstance();
        // Zeroing the instant first clears the seconds and milliseconds that
        // Calendar.getInstance() carries, because set(year, month, day) does not touch them. For
        // example, picking 14:30 gives exactly 14:30:00.000 local time. The DatePicker month is
        // 0-based, which matches Calendar.
        selectedCal.setTimeInMillis(0);
        selectedCal.set(year, month, day);
        selectedCal.set( Calendar.HOUR_OF_DAY, hour );
        selectedCal.set( Calendar.MINUTE, min );
        selectedDate = selectedCal.getTime();

        String selectedDateDisplay = formatDateTimeForDisplay(selectedDate);
        dateTextView.setText(selectedDateDisplay);
    }

    /**
     * Uses a 12-hour clock with AM/PM and an English month abbreviation, so 14:30 displays as
     * "02:30 PM" after the month and day.
     */
    private static String formatDateTimeForDisplay(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("MMM dd hh:mm a", java.util.Locale.ENGLISH);
        return format.format(date);
    }

    /**
     * Uses a 24-hour clock with the year first, so a 2:30 PM choice is sent as "14:30".
     */
    private static String formatDateForServer(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.ENGLISH);
        return format.format(date);
    }

    /*
     * Submit
     */
    void movingInAdd() {
        try {
            String unitno;
            // Checks run in order: date, then proof of payment when needed, then the terms
            // checkbox. The first failure alerts the user and returns without sending anything.
            if (selectedDate == null) {
                UIUtils.alert(MovingInActivity.this, "Moving In Date/Time Required", "Please select the moving in date/time");
                return;
            }

            if (needsPayment) {
                if (attachmentBitmap == null) {
                    UIUtils.alert(MovingInActivity.this, "Proof of Payment Required", "Please attach proof of payment");
                    return;
                }
            }

            if (!validateTNCCheckBox()) {
                return;
            }

            unitno = getUnitNoField().getText().toString();
            String movingindatetime = formatDateForServer(selectedDate);
            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);
            PropertyResidence property = App.getCurrentProperty(this);
            // A property with no id is sent as "0".
            String propertyid = property.getId() != null ? property.getId() : "0";
            String bankaccount = bankAccountField.getText().toString();
            String url;
            if (formType == App.FORM_TYPE_MOVING_IN) {
                url = App.URL_MOVING_IN;
            } else {
                url = App.URL_MOVING_OUT;
            }
            App.logInfo("url=" + url);
            OkHttpClient client = App.makeOkHttpClient();

            // The same formatted time is sent under both "movingindatetime" and "movingdatetime".
            // The reply is parsed as JSON in movingInAddCallback.
            MultipartBody.Builder mpb = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("unitno", unitno)
                    .addFormDataPart("movingindatetime", movingindatetime)
                    .addFormDataPart("movingdatetime", movingindatetime)
                    .addFormDataPart("username", username)
                    .addFormDataPart("token", token)
                    .addFormDataPart("propertyid", propertyid)
                    .addFormDataPart("bankaccount", bankaccount)
                    .addFormDataPart("jsonformat", "1");

            if(attachmentBitmap != null) {
                // The bitmap is saved as a JPEG at quality 80, and that file becomes the "image"
                // part named attachment.jpg.
                File attachmentFile = ImageUtils.saveBitmapAsJpeg(this, attachmentBitmap, "attachment", "jpg", 80);
                mpb = mpb.addFormDataPart("image", "attachment.jpg", RequestBody.create(MediaType.parse("image/jpeg"), attachmentFile));
            }
            RequestBody formBody = mpb.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            // Both callbacks dismiss the dialog, so it also closes when the network call fails.
            final ProgressDialog dialog = UIUtils.showLoadingDialog(this, "Submitting...");
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    dialog.dismiss();
                    movingInAddCallback(call, null, e);
                }

                @Override public void onResponse(Call call, Response response) throws IOException {
                    dialog.dismiss();
                    movingInAddCallback(call, response, null);
                }
            });
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * Runs on OkHttp's callback thread rather than the UI thread. A network failure is rethrown so
     * it reaches the same handler as parse errors. A "Y" reply shows the success dialog with the
     * server message; any other value shows that message in a failure alert.
     */
    void movingInAddCallback(Call call, final Response response, final IOException e) {
        try {
            if(e != null) {
                throw e;
            }
            // string() reads the whole body, which can be read only once.
            String responseStr = response.body().string();
            App.logInfo("responseStr = " + responseStr);
            JSONObject responseJson = new JSONObject(responseStr);
            String success = JSONUtils.getString(responseJson, "success");
            String message = JSONUtils.getString(responseJson, "message");
            if ("Y".equals(success)) {
                showSuccessDialog(message);
            } else {
                UIUtils.alert(MovingInActivity.this, "Submission Failed", message);
            }
        } catch (Exception ee) {
            App.handleException(this, ee);
        }
    }

    private void loadPropertyInfo() {
        try {
            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);
            PropertyResidence property = App.getCurrentProperty(this);
            String propertyid = property.getId() != null ? property.getId() : "0";

            OkHttpClient client = App.makeOkHttpClient();

            App.logInfo("formType=" + formType);
            // "formtype" tells the server which form's settings to return, so moving-in and
            // moving-out can differ.
            RequestBody formBody = new FormBody.Builder()
                    .add("username", username)
                    .add("token", token)
                    .add("propertyid", propertyid)
                    .add("formtype", ""+formType)
                    .build();

            // FORCE_NETWORK skips any cached response, so each load gets current settings.
            Request request = new Request.Builder()
                    .url(App.URL_PROPERTY_INFO)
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

    /**
     * Runs on OkHttp's callback thread. The finally block always posts the view update to the UI
     * thread, even after a failure, so the views show whatever state was reached.
     */
    private void loadPropertyInfoCallback(Call call, final Response response, IOException eee) {
        try {
            if (eee != null) {
                throw eee;
            }
            String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);
            JSONObject json = new JSONObject(responseStr);
            // Unlike the other reads, this one throws when "success" is missing, and that goes to
            // the handler.
            String success = json.getString("success");
            String message = json.has("message") ? json.getString("message") : null;
            if ("Y".equals(success)) {
                bankaccountinfo = JSONUtils.getString(json, "bankaccountinfo");
                settingsMessage = JSONUtils.getString(json, "settings.message");
                needsPayment = "1".equals(JSONUtils.getString(json, "settings.needspayment"));
                tncmessage = JSONUtils.getString(json, "settings.tncmessage");
                showTNCCheckBox = "1".equals(JSONUtils.getString(json, "settings.tnccheckbox"));
            } else {
                // On failure only this text changes: it fills the bank account field, and the
                // payment and terms settings keep their current values.
                bankaccountinfo = "Error loading property bank information";
            }
        } catch(Exception e) {
            App.handleException(this, e);
        } finally {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    App.logInfo("bankaccountinfo=" + bankaccountinfo);
                    App.logInfo("settings.message=" + settingsMessage);
                    if (bankAccountField != null)
                        bankAccountField.setText(bankaccountinfo);
                    if (settingsMessage != null && tncTextView != null) {
                        tncTextView.setText(settingsMessage);
                    }
                    if (paymentContainer != null) {
                        // Shows the payment section only when proof of payment is required.
                        paymentContainer.setVisibility(needsPayment ? View.VISIBLE : View.GONE);
                    }
                    tncCheckBox.setVisibility(showTNCCheckBox ? View.VISIBLE: View.GONE);
                    tncCheckBox.setText(tncmessage);
                }
            });
        }
    }
}
