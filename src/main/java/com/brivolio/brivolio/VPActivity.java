/*
 * Collects a VP booking. The user picks a date, then a time, may attach an image, and submits a
 * multipart POST. The POST carries the chosen time, the unit number, the stored username and
 * token, and the current property id. On resume the screen fetches property settings. These decide
 * whether an attachment is mandatory, whether the tnc checkbox shows, and what text prefills the
 * bank account field. Until that response arrives, needsPayment keeps its default of false. Both
 * requests are enqueued, and their callback methods treat a JSON "success" value of "Y" as
 * success.
 */
package com.brivolio.brivolio;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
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
import org.dalvelor.ImagePicker;
import org.dalvelor.ImageUtils;
import org.dalvelor.JSONUtils;
import org.dalvelor.UIUtils;

public class VPActivity extends BaseActivity
    implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

  /**
   * Sent as the formtype field in loadPropertyInfo, so the settings returned match this form.
   */
  private Integer formType = App.FORM_TYPE_VP;

  private TextView infoTextView;
  private TextView tncTextView;
  private TextView timeDescTextView;
  private TextView dateTextView;
  private EditText bankAccountField;
  private View paymentContainer;

  private ImageButton attachImageButton;
  private Button attachButton;
  private Button submitButton;

  private DatePickerDialog datePickerDialog;
  private TimePickerDialog timePickerDialog;

  /**
   * Stays null until onTimeSet accepts a future time, and vpAdd refuses to submit while it is
   * null; seconds and milliseconds are always zero.
   */
  private Date selectedDate;

  /**
   * Matched in onActivityResult to recognise the image picker's result.
   */
  public static final int REQUEST_CODE_PICK_IMAGE = 24102;
  /**
   * Set by onActivityResult; vpAdd requires it only when needsPayment is true, but uploads it as a
   * JPEG whenever it is present.
   */
  private Bitmap attachmentBitmap;

  /**
   * True only when settings.needspayment is "1"; it also decides whether paymentContainer is
   * shown.
   */
  private boolean needsPayment;
  /**
   * Acts as a loaded marker: onResume refetches property info only while this is null. A non-"Y"
   * reply stores an error text, so that case is not retried, while a network or parse failure
   * leaves it null and the next resume tries again.
   */
  private String bankaccountinfo;
  private String settingsMessage;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_vp);
    try {
      App.logInfo(getClass()+" onCreate() formType="+formType);

      setCommonToolbar("VP Scheduler", true, true);

      timeDescTextView = (TextView) findViewById(R.id.timeDescTextView);
      infoTextView = (TextView) findViewById(R.id.infoTextView);
      tncTextView = (TextView) findViewById(R.id.tncTextView);
      tncCheckBox = (CheckBox) findViewById(R.id.tncCheckBox);
      bankAccountField = (EditText) findViewById(R.id.bankAccountField);

      paymentContainer = findViewById(R.id.paymentContainer);

      infoTextView.setText("VP Date:");

      dateTextView = (TextView)findViewById(R.id.dateTextView);
      dateTextView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          App.logInfo("dateTextView clicked");
          pickDate();
        }
      });

      attachImageButton = (ImageButton) findViewById(R.id.attachImageButton);
      attachButton = (Button) findViewById(R.id.attachButton);
      attachImageButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v){addImage();}});
      attachButton.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v){addImage();}});

      submitButton = (Button) findViewById(R.id.submitButton);
      submitButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          vpAdd();
        }
      });

      // Pressing Done on the unit field checks the typed unit against all known units and alerts
      // when it is unknown; both branches return false, so the keyboard's default Done handling
      // still runs.
      getUnitNoField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if(actionId == EditorInfo.IME_ACTION_DONE){
            String unitNo = getUnitNoField().getText().toString();
            if(!unitExistsInAll(unitNo)) {
              UIUtils.alert(VPActivity.this, null, unitNoDoesNotExistMessage(unitNo));
            }
            return false;
          }
          return false;
        }
      });

    } catch (Exception e) {
      App.handleException(this,e);
    }
  }

  public void onResume(){
    super.onResume();
    if(bankaccountinfo==null){
      loadPropertyInfo();
    }
    // Residences load only when both unit lists are empty, so returning to the screen after they
    // are filled does not fetch them again.
    if(getUnitNos().isEmpty() && getAllUnitNos().isEmpty()){
      loadResidences();
    }
  }

  /**
   * Launches the picker only when both permission checks pass; each granted callback below calls
   * addImage again, which re-runs both checks before opening the picker.
   */
  public void addImage() {
    try {
      if (checkExternalStoragePermissions()) {
        if (checkCameraPermissions()) {
          Intent intent = ImagePicker.getPickImageIntent(this, "Attach Image");
          startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        }
      }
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
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled or unrelated results are ignored, leaving any earlier attachment unchanged.
    if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
      try {
        attachmentBitmap = ImagePicker.getImageFromResult(this, resultCode, data);

        // After a pick, the thumbnail button replaces the text button; both call addImage, so
        // tapping the thumbnail picks a replacement image.
        attachImageButton.setVisibility(View.VISIBLE);
        attachButton.setVisibility(View.GONE);
        attachImageButton.setImageBitmap(attachmentBitmap);

      } catch (Exception e) {
        App.handleException(this, e);
      }
    }
  }

  /**
   * Both dialogs are created once and reused, so a reopened dialog shows the last picked values;
   * the time dialog is shown only from onDateSet, which fixes the order to date first, then time.
   */
  void pickDate(){
    //make a date picker here, ensure can't select before today
    if(datePickerDialog == null) {
      Calendar calendar = Calendar.getInstance();
      datePickerDialog = new DatePickerDialog(VPActivity.this, this,
          calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
      // The date dialog opens on today with its minimum set to now, so earlier days cannot be
      // chosen, and it cannot be dismissed by back or an outside tap.
      datePickerDialog.setCancelable(false);
      datePickerDialog.setTitle("Select the date");
      datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
    }
    if(timePickerDialog == null) {
      // Starts at 09:00 and uses a 12-hour clock.
      timePickerDialog = new TimePickerDialog(this, this, 9, 0, false);
      timePickerDialog.setCancelable(true);
      timePickerDialog.setTitle("Select Pickup Time");
    }
    if(datePickerDialog !=null) {
      datePickerDialog.show();
    }
  }

  @Override
  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    try {
      if(timePickerDialog !=null) {
        timePickerDialog.show();
      }
    } catch (Exception e) {
      UIUtils.alert(this,"Unexpected Error",  e.getClass()+": "+e.getMessage());
    }
  }

  @Override
  public void onTimeSet(final TimePicker timePicker, int hourOfDay, int minute) {

    // The tag is a reentry guard: while it is set, repeated onTimeSet calls return at once. Every
    // exit path clears it: the accepted branch, and both the OK and Cancel buttons of the alert.
    Object timePickerTag = timePicker.getTag();
    if (timePickerTag != null) {
      return;
    }
    timePicker.setTag("onTimeSet");

    DatePicker datePicker = datePickerDialog.getDatePicker();
    int year = datePicker.getYear();
    int month = datePicker.getMonth();
    int day = datePicker.getDayOfMonth();

    Calendar selectedTime = Calendar.getInstance();
    // This calendar keeps the current seconds, so choosing the present minute is rejected. For
    // example, at 10:15:30, picking 10:15 gives 10:15:30, which is slightly earlier than
    // currentTime, so the alert shows; picking 10:16 passes.
    selectedTime.set(year, month, day);

    selectedTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
    selectedTime.set(Calendar.MINUTE, minute);

    Calendar currentTime = Calendar.getInstance();

    App.logInfo(this+" selectedTime="+selectedTime);
    App.logInfo(this+" currentTime="+currentTime);

    if (selectedTime.before(currentTime)) {
      // OK clears the guard and reopens the time dialog, dismissing it first if still shown, so
      // the user can choose again. Cancel only clears the guard, and selectedDate keeps its
      // previous value.
      UIUtils.alert(this,null,"Time must be in the future.", "OK", "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  timePicker.setTag(null);
                  if (timePicker.isShown()) {
                    timePickerDialog.dismiss();
                  }
                  timePickerDialog.show();
                }
              },
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              timePicker.setTag(null);
            }
          });

    } else {
      Calendar selectedTimeWithZeroSS = Calendar.getInstance();
      // Zeroing the instant first clears seconds and milliseconds, so picking 2:30 PM stores
      // exactly 14:30:00.000.
      selectedTimeWithZeroSS.setTimeInMillis(0);
      selectedTimeWithZeroSS.set(year, month, day);
      selectedTimeWithZeroSS.set(Calendar.HOUR_OF_DAY, hourOfDay);
      selectedTimeWithZeroSS.set(Calendar.MINUTE, minute);
      selectedDate = selectedTimeWithZeroSS.getTime();

      String dateTime = formatDateTimeForDisplay(selectedDate);

      dateTextView.setText(dateTime);

      timePicker.setTag(null);
    }
  }

  /**
   * English month abbreviation, two-digit day and 12-hour time with AM/PM; a 14:30 time shows as
   * 02:30 PM.
   */
  private static String formatDateTimeForDisplay(Date d){
    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd hh:mm a", Locale.ENGLISH);
    return sdf.format(d);
  }

  /**
   * 24-hour server form, so 2:30 PM becomes 14:30, preceded by a yyyy-MM-dd date.
   */
  private static String formatDateForServer(Date d){
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
    return sdf.format(d);
  }

  /**
   * Checks run in a fixed order: date, then attachment when payment is needed, then the tnc
   * checkbox. The first failure stops submission; the checkbox case leaves any message to
   * validateTNCCheckBox.
   */
  void vpAdd() {
    try {
      if (selectedDate == null) {
        UIUtils.alert(this, "Date/Time Required", "Please select the date/time");
        return;
      }
      if(needsPayment && attachmentBitmap==null) {
        UIUtils.alert(this, "Proof of Payment Required", "Please attach proof of payment");
        return;
      }
      if(!validateTNCCheckBox()){
        return;
      }
      String unitno = getUnitNoField().getText().toString();

      // All three date fields carry the same formatted value.
      String targetDateTime = formatDateForServer(selectedDate);
      String movingindatetime = formatDateForServer(selectedDate);
      String movingdatetime = formatDateForServer(selectedDate);

      String username = App.getString(this, "KEY_USERNAME", null);
      String token = App.getString(this, "KEY_TOKEN", null);
      PropertyResidence propertyResidence = App.getCurrentProperty(this);
      // A property without an id is sent as "0".
      String propertyid = propertyResidence.getId()!=null? propertyResidence.getId():"0";

      String bankaccount = bankAccountField.getText().toString();

      String url = App.URL_VP_ADD;
      App.logInfo("url="+url);

      OkHttpClient client = App.makeOkHttpClient();
      MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
          .setType(MultipartBody.FORM)
          .addFormDataPart("unitno", unitno)
          .addFormDataPart("targetdatetime", targetDateTime)
          .addFormDataPart("movingindatetime", movingindatetime)
          .addFormDataPart("movingdatetime", movingdatetime)
          .addFormDataPart("username", username)
          .addFormDataPart("token", token)
          .addFormDataPart("propertyid", propertyid)
          .addFormDataPart("bankaccount", bankaccount)
          .addFormDataPart("jsonformat", "1")

          ;
      if(attachmentBitmap!=null){
        // The bitmap is written to a JPEG at quality 80 and sent as the "image" part named
        // attachment.jpg; without an attachment the request has only text fields.
        File f = ImageUtils.saveBitmapAsJpeg(this, attachmentBitmap, "attachment", "jpg", 80);
        multipartBuilder = multipartBuilder.addFormDataPart("image", "attachment.jpg",
            RequestBody.create(MediaType.parse("image/jpeg"), f));
      }
      RequestBody requestBody = multipartBuilder.build();
      Request request = new Request.Builder()
          .url(url)
          .post(requestBody)
          .build();

      // The progress dialog is dismissed in both callbacks, which run on OkHttp's worker thread,
      // before vpAddCallback handles the outcome.
      final ProgressDialog dialog = UIUtils.showLoadingDialog(this, "Submitting...");

      client.newCall(request).enqueue(new Callback() {
        @Override public void onFailure(Call call, final IOException e) {
          dialog.dismiss();
          VPActivity.this.vpAddCallback(call, null, e);
        }

        @Override
        public void onResponse(Call call, final Response response) throws IOException {
          dialog.dismiss();
          VPActivity.this.vpAddCallback(call, response, null);
        }

      });
    } catch (Exception e) {
      App.handleException(this,e);
    }
  }

  /**
   * A network failure is rethrown so that one catch handles network, read and JSON errors through
   * App.handleException. A "success" value of "Y" shows the success dialog with the server
   * message; any other value shows that message as a failure.
   */
  void vpAddCallback(Call call, final Response response, final IOException userException) {
    try {
      if (userException != null) {
        throw userException;
      }
      String responseStr = response.body().string();
      App.logInfo("responseStr = " + responseStr);

      JSONObject respObj = new JSONObject(responseStr);
      final String status = JSONUtils.getString(respObj,"success");
      final String message = JSONUtils.getString(respObj,"message");

      if ("Y".equals(status)) {
        showSuccessDialog(message);
      } else {
        UIUtils.alert(VPActivity.this, "Submission Failed", message);
      }

    } catch(Exception e){
      App.handleException(this, e);
    }
  }

  /**
   * Posts the credentials, property id and formType with FORCE_NETWORK, so the settings are never
   * served from the HTTP cache.
   */
  private void loadPropertyInfo(){
    try{
      String username = App.getString(this, "KEY_USERNAME", null);
      String token = App.getString(this, "KEY_TOKEN", null);
      final PropertyResidence propertyResidence = App.getCurrentProperty(this);
      String propertyid = propertyResidence.getId()!=null? propertyResidence.getId():"0";

      //load property info in background thread
      String url = App.URL_PROPERTY_INFO;
      OkHttpClient client = App.makeOkHttpClient();
      App.logInfo("formType="+formType);
      // A missing property id becomes "0", as in vpAdd.
      RequestBody requestBody = new FormBody.Builder()
          .add("username", username)
          .add("token", token)
          .add("propertyid", propertyid)
          .add("formtype", ""+formType)
          .build();
      Request request = new Request.Builder()
          .url(url)
          .post(requestBody)
          .cacheControl(CacheControl.FORCE_NETWORK)
          .build();

      client.newCall(request).enqueue(new Callback() {
        @Override public void onFailure(Call call, final IOException e) {
          loadPropertyInfoCallback(call, null, e);
        }

        @Override
        public void onResponse(Call call, final Response response) throws IOException {
          loadPropertyInfoCallback(call, response, null);
        }

      });

    } catch (Exception e) {
      App.handleException(this, e);
    }
  }

  /**
   * Unlike vpAddCallback, this reads "success" with JSONObject.getString, which throws when the
   * key is missing, so that case goes to the catch.
   */
  private void loadPropertyInfoCallback(Call call, Response response, IOException userException){
    try{
      if(userException!=null){
        throw userException;
      }

      String responseStr = response.body().string();
      App.logInfo("responseStr="+responseStr);

      JSONObject respObj = new JSONObject(responseStr);
      final String status = respObj.getString("success");

      if(respObj.has("message")){
        String message = respObj.getString("message");
      }
      if("Y".equals(status)){
        bankaccountinfo = JSONUtils.getString(respObj, "bankaccountinfo");
        settingsMessage = JSONUtils.getString(respObj, "settings.message");

        String needspayment = JSONUtils.getString(respObj, "settings.needspayment");
        needsPayment = "1".equals(needspayment);

        // tncmessage and showTNCCheckBox are not declared in this class; the finally block below
        // applies them to tncCheckBox.
        tncmessage = JSONUtils.getString(respObj, "settings.tncmessage");

        String tnccheckbox = JSONUtils.getString(respObj, "settings.tnccheckbox");
        // The checkbox is shown only when settings.tnccheckbox is "1".
        showTNCCheckBox = "1".equals(tnccheckbox);

      } else {
        bankaccountinfo = "Error loading property bank information";
      }
    } catch(Exception e){
      App.handleException(this, e);

    } finally {
      // The finally block runs on every path and pushes the current state to the views on the UI
      // thread. After a failed first load, the bank field receives null and the checkbox stays
      // hidden unless showTNCCheckBox was already true.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          App.logInfo("bankaccountinfo="+bankaccountinfo);
          App.logInfo("settings.message="+settingsMessage);

          if(bankAccountField!=null){
            bankAccountField.setText(bankaccountinfo);
          }
          // The tnc text view keeps its layout text unless the server sent settings.message.
          if(settingsMessage!=null && tncTextView!=null) {
            tncTextView.setText(settingsMessage);
          }
          if(paymentContainer!=null){
            paymentContainer.setVisibility(needsPayment? View.VISIBLE:View.GONE);
          }

          // Unlike the null-checked views above, tncCheckBox is used directly, and its text is
          // replaced even when tncmessage is null.
          tncCheckBox.setVisibility(showTNCCheckBox ? View.VISIBLE: View.GONE);
          tncCheckBox.setText(tncmessage);

        }
      });
    }
  }
}
