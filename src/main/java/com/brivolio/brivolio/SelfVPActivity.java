/*
 * Runs a key-collection booking form. Choosing a date asks the server for that date's time slots,
 * and the user then picks a slot, may attach a payment-proof image, and submits. onResume loads
 * the property settings once: the bank account text, whether payment proof is needed and whether a
 * terms checkbox is shown. Those settings decide what vpAdd requires. Each request is enqueued
 * with OkHttp, and its reply goes to a matching *Callback method that sends an IOException down
 * the same error path as a bad reply. selectedDate, times, attachmentBitmap and needsPayment are
 * written by the pickers and callbacks and read at submit time.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brivolio.brivolio.beans.ATime;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

/**
 * Implements both picker listener interfaces so the date and time dialogs report back to onDateSet
 * and onTimeSet on this activity.
 */
public class SelfVPActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	
	/**
	 * Matched in onActivityResult to recognise the image picker's result.
	 */
	public static final int REQUEST_CODE_PICK_IMAGE = 24102;
	/**
	 * Placeholder text for timeField. vpAdd compares the field's text with this value to decide
	 * whether a slot was chosen, so changing it changes that check too.
	 */
	private static final String UNSELECTED_TIMESLOT_TEXT = "Select Time Slot...";
	/**
	 * Sent as "formtype" by loadPropertyInfo, so the server returns the settings for this kind of
	 * form.
	 */
	private Integer formType = App.FORM_TYPE_SELFVP;
	private View paymentContainer;
	private TextView infoTextView;
	private TextView dateTextView;
    private TimePickerDialog timePickerDialog;
    private DatePickerDialog datePickerDialog;
    private TextView tncTextView;
    private EditText bankAccountField;
    private TextView timeField;
    private ImageButton attachImageButton;
    private Button attachButton;
    private Button submitButton;
    /**
     * Stays null until onDateSet runs, and selectTime and vpAdd both refuse to continue while it
     * is null.
     */
    private Date selectedDate;
    /**
     * Stays null until the image picker returns; vpAdd requires it only when needsPayment is true.
     */
    private Bitmap attachmentBitmap;
    /**
     * True only when the server's "settings.needspayment" is "1". It is false until property info
     * loads, so a submit before then does not demand an attachment.
     */
    private boolean needsPayment;
    /**
     * Holds the slot strings from the last successful loadTimes reply for selectedDate; selectTime
     * offers every one of them.
     */
    private ArrayList<String> times = new ArrayList<>();
    /**
     * Null means not yet loaded, and onResume reloads while it stays null. A server "not Y" reply
     * sets it to an error text, which stops further reloads. An exception leaves it null, so the
     * next resume tries again.
     */
    private String bankaccountinfo;
    private String settingsMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before any findViewById lookup below, or those lookups return
        // null.
        setContentView(R.layout.activity_self_vp);
        
        // Any setup exception is passed to App.handleException instead of escaping onCreate.
        try {
            App.logInfo(getClass() + " onCreate() formType=" + formType);
            setCommonToolbar("Key Collection", true, true);

            infoTextView = findViewById(R.id.infoTextView);
            tncTextView = findViewById(R.id.tncTextView);
            tncCheckBox = findViewById(R.id.tncCheckBox);
            bankAccountField = findViewById(R.id.bankAccountField);
            paymentContainer = findViewById(R.id.paymentContainer);
            
            infoTextView.setText("Key Collection Date:");
            
            
            dateTextView = findViewById(R.id.dateTextView);
            dateTextView.setOnClickListener(new View.OnClickListener() {
            	@Override
        		public void onClick(View v) {
            		pickDate();
        		}
        	});
            
            timeField = findViewById(R.id.timeField);
            timeField.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
                    selectTime();
            	}
            });
            
        	// Both controls open the picker: the button shows before an image is attached, and the
        	// image button shows its thumbnail afterwards, so tapping it picks a replacement.
        	attachImageButton = findViewById(R.id.attachImageButton);
        	attachButton = findViewById(R.id.attachButton);
        	attachImageButton.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) { addImage(); }
            });
            
            attachButton.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) { addImage(); }
            });
            
            submitButton = findViewById(R.id.submitButton);
            submitButton.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) { vpAdd(); }
            });

            // When the user presses Done on the unit number, it warns if the unit is not in the
            // full unit list. Returning false leaves the event unconsumed, so the keyboard's
            // default Done handling still runs.
            getUnitNoField()
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        String unitNo = getUnitNoField().getText().toString();
                        if(unitExistsInAll(unitNo) == false) {
                        	UIUtils.alert(SelfVPActivity.this, null, unitNoDoesNotExistMessage(unitNo));
                        }
                    }

                    return false;
                }
            });

        }
        catch(Exception e) {
        	App.handleException(this, e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Property info is requested only while bankaccountinfo is unset, so returning to the
        // screen does not refetch it.
        if(this.bankaccountinfo == null) {
            loadPropertyInfo();
        }

        // Residences are reloaded only when both unit lists are empty.
        if(this.getUnitNos().isEmpty() && this.getAllUnitNos().isEmpty()) {
        	loadResidences();
        }
    }
    
    /**
	 * Add image from the phone
	 */
	public void addImage() {
		try {
			// If either check fails the method returns. The permission-granted callbacks below
			// re-enter addImage, so the pick goes ahead once both checks pass.
			if(!checkExternalStoragePermissions())
				return;
			
			if(!checkCameraPermissions())
				return;
			
			startActivityForResult(ImagePicker.getPickImageIntent(this, "Attach Image"), REQUEST_CODE_PICK_IMAGE);
		}
		catch(Exception e) {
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
		// Other request codes and cancelled picks leave any earlier attachment in place.
		if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
			try {
				attachmentBitmap = ImagePicker.getImageFromResult(this, resultCode, data);
				// Replaces the attach button with a thumbnail of the chosen image.
				attachImageButton.setVisibility(View.VISIBLE);
				attachButton.setVisibility(View.GONE);
				attachImageButton.setImageBitmap(attachmentBitmap);
			}
			catch(Exception e) {
				App.handleException(this, e);
			}
		}
	}
    
    @SuppressWarnings("deprecation")
	void pickDate() {
        // Create the date and time pickers on first use
        if (datePickerDialog == null) {
        	// The dialog opens on today's date, and setMinDate(now) keeps past days from being
        	// chosen.
        	Calendar cal = Calendar.getInstance();
        	datePickerDialog = new DatePickerDialog(this, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        	
        	// Not cancelable, so the back key does not dismiss the date dialog.
        	datePickerDialog.setCancelable(false);
        	datePickerDialog.setTitle("Select the date");
        	datePickerDialog.getDatePicker().setMinDate(cal.getTimeInMillis());
        }

        if (timePickerDialog == null) {
        	// Starts at 09:00 in 12-hour mode (the last argument is false); onTimeSet reads the
        	// day back from datePickerDialog.
        	timePickerDialog = new TimePickerDialog(this, this, 9, 0, false);
        	timePickerDialog.setCancelable(true);
	        timePickerDialog.setTitle("Select Pickup Time");
        }

        if (datePickerDialog != null) {
	        datePickerDialog.show();
        }
    }
    
    @Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
    	try {
			// Starting from the epoch means fields that set() leaves alone come from a fixed
			// instant rather than from now. For example, in a UTC+8 zone the result is
			// 08:00:00.000 on the chosen day.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(0);
			cal.set(year, month, day);
	
			selectedDate = cal.getTime();
			// The time field goes back to the placeholder because any slot chosen earlier belonged
			// to the previous date.
			dateTextView.setText(formatDateTimeForDisplay(selectedDate));
			timeField.setText(UNSELECTED_TIMESLOT_TEXT);
			// The previous date's slots are dropped, so a failed load offers none of them.
			times.clear();
			loadTimes();
    	}
    	catch(Exception e) {
    		UIUtils.alert(this, "Unexpected Error", e.getClass() + ": " + e.getMessage());
    	}
    }

    /**
     * Shows the alert itself, so callers only need to return when this is false.
     */
    public boolean canSelectTime() {
        if(selectedDate == null) {
            UIUtils.alert(this, null, "Please select a date first");
            return false;
        }

        return true;
    }
    
    public void selectTime() {
        if(canSelectTime() == false) {
            return;
        }

        // The server sends bare strings with no availability flag, so each slot is wrapped as an
        // ATime marked "Y".
        ArrayList<ATime> timesList = new ArrayList<>();
        for(String time : times) {
            ATime aTime = new ATime();
            aTime.setAvailable("Y");
            aTime.setTime(time);
            timesList.add(aTime);
        }

        // vpAdd later reads the chosen slot back from timeField's text.
        TimesDialog timesDialog = new TimesDialog(this, timeField);
        timesDialog.setDataRows(timesList);
        timesDialog.setAlertTitle("Time Slot");
        timesDialog.show();
    }
    
    @Override
	public void onTimeSet(TimePicker view, final int hour, final int minute) {
        // The view tag works as a re-entry guard: while it is set, further calls for this picker
        // are ignored. It is cleared by both alert buttons and at the end of a successful set.
        if(view.getTag() != null) {
            return;
        }
        view.setTag("onTimeSet");

		final DatePicker datePicker = datePickerDialog.getDatePicker();
		int selectedYear = datePicker.getYear();
		int selectedMonth = datePicker.getMonth();
		int selectedDay = datePicker.getDayOfMonth();
		// getInstance starts at the current instant, so seconds and milliseconds carry over.
		// Because currentTime is created after it, picking the current hour and minute usually
		// compares as before now and is rejected.
		Calendar selectedTime = Calendar.getInstance();
		selectedTime.set(selectedYear, selectedMonth, selectedDay);
		selectedTime.set(Calendar.HOUR_OF_DAY, hour);
		selectedTime.set(Calendar.MINUTE, minute);

		Calendar currentTime = Calendar.getInstance();
		App.logInfo(this + " selectedTime=" + selectedTime);
		App.logInfo(this + " currentTime=" + currentTime);
		if(selectedTime.before(currentTime)) {            
			// "OK" reopens the time picker, dismissing it first if it is still showing; "Cancel"
			// only clears the guard.
			UIUtils.alert(this, null, "Time must be in the future.", "OK", "Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					view.setTag(null);
					if(view.isShown()) {
						timePickerDialog.dismiss();
					}
					timePickerDialog.show();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					view.setTag(null);
				}
			});

			return;
        }
        
        // Built from the epoch, as in onDateSet, so seconds and milliseconds are not taken from
        // the current time.
        Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(0);
		cal.set(selectedYear, selectedMonth, selectedDay);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);

		// selectedDate now holds the hour and minute. The display format has no time fields, and
		// vpAdd formats only yyyy-MM-dd, so the submitted time comes from timeField's slot text.
		this.selectedDate = cal.getTime();
		dateTextView.setText(formatDateTimeForDisplay(this.selectedDate));
        view.setTag(null);
    }
    
    /**
     * Produces the abbreviated weekday, the full month name, the day without padding and a
     * four-digit year. Locale.ENGLISH keeps the names independent of the device language.
     */
    private static String formatDateTimeForDisplay(Date time) {
    	SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMMM d yyyy", Locale.ENGLISH);
    	return dateFormat.format(time);
    }

    /**
     * Load available time slots for the selected date
     */
    private void loadTimes() {
        try {
            if(selectedDate == null) {
                return;
            }

            // Uses the same yyyy-MM-dd form that vpAdd uses for targetdatetime.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            String yyyymmdd = dateFormat.format(selectedDate);
            String propertyid = App.getCurrentProperty(this).getId();
            App.logInfo("yyyymmdd=" + yyyymmdd + ", propertyid=" + propertyid);

            OkHttpClient client = App.makeOkHttpClient();

            FormBody formBody = new FormBody.Builder()
                    .add("yyyymmdd", yyyymmdd).add("propertyid", propertyid)
                    .build();

            // FORCE_NETWORK skips the HTTP cache, so the slots always reflect the server's current
            // state.
            Request request = new Request.Builder().url(App.URL_SELFVPTIMESLOTS)
                    .post(formBody).cacheControl(CacheControl.FORCE_NETWORK).build();

            // Both callbacks dismiss this dialog before handling the result.
            final ProgressDialog dialog = UIUtils.showLoadingDialog(SelfVPActivity.this, "Loading times...");

            okhttp3.Call call = client.newCall(request);
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    dialog.dismiss();
                    loadTimesCallback(call, null, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    dialog.dismiss();
                    loadTimesCallback(call, response, null);
                }
            });
        }
        catch(Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * A non-null ex is rethrown, so network failures and malformed replies both reach
     * App.handleException. response is read only when ex is null. A missing "success" key throws
     * JSONException, and only "Y" counts as success.
     */
    private void loadTimesCallback(Call call, Response response, IOException ex) {
        try {
            if(ex != null) {
                throw ex;
            }

            String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);
            JSONObject responseJSON = new JSONObject(responseStr);
            
            String success = responseJSON.getString("success");
            String message = null;
            if(responseJSON.has("message")) {
            	message = responseJSON.getString("message");
            }
            
            if("Y".equals(success)) {
                final JSONArray timesArray = responseJSON.getJSONArray("times");
                // Cleared again before filling so the list matches this reply alone.
                times.clear();
                for(int i=0; i<timesArray.length(); i++) {
                    String timeStr = timesArray.getString(i);
                    times.add(timeStr);
                }

                if(times.isEmpty()) {
                    UIUtils.alert(this, null, "No time slots available for selected date");
                }
            }
            else {
            	// message is null when the reply has no "message" key.
            	UIUtils.alert(this, "Error Loading Time Slots", message);
            }
            
        }
        catch(Exception e) {
            App.handleException(this, e);
        }
    }
    
	/**
	 * Checks run in this order: date, time slot, payment proof, then the terms checkbox. The first
	 * failure alerts or returns before any request is built.
	 */
	void vpAdd() {
        try {
        	if(this.selectedDate == null) {
                UIUtils.alert(SelfVPActivity.this, "Date Required", "Please select the date");
        		return;
        	}

        	String selectedTime = timeField.getText().toString();
        	if(UNSELECTED_TIMESLOT_TEXT.equals(selectedTime)) {
                UIUtils.alert(SelfVPActivity.this, "Time Required", "Please select the time");
        		return;
        	}
        	
        	if(this.needsPayment && this.attachmentBitmap == null) {
                UIUtils.alert(SelfVPActivity.this, "Proof of Payment Required", "Please attach proof of payment");
        		return;
        	}



            if(!validateTNCCheckBox()) {
                return;
            }


            String selectedDateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(this.selectedDate);
        	// Joins the formatted day with the slot text as "<yyyy-MM-dd> <slot>", for example
        	// "yyyy-MM-dd" followed by a space and "10:00".
        	String targetdatetime = selectedDateStr + " " + selectedTime;
        	String unitno = this.getUnitNoField().getText().toString();
    		String username = App.getString(this, "KEY_USERNAME", null);
    		String token = App.getString(this, "KEY_TOKEN", null);
    		

    		String propertyid = App.getCurrentProperty(this).getId();
    		// A missing property id is sent as "0", the same as in loadPropertyInfo.
    		if(propertyid == null)  {
    			propertyid = "0";
    		}
        	String bankaccount = SelfVPActivity.this.bankAccountField.getText().toString();
    		
        	
    		String url = App.URL_SELFVP_ADD;
    		App.logInfo("url=" + url);
    		
    		final OkHttpClient client = App.makeOkHttpClient();
    		
    		MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("unitno", unitno)
                    .addFormDataPart("targetdatetime", targetdatetime)
                    .addFormDataPart("username", username)
                    .addFormDataPart("token", token)
                    .addFormDataPart("propertyid", propertyid)
                    .addFormDataPart("bankaccount", bankaccount)
                    .addFormDataPart("jsonformat", "1")
                    ;

            // The bitmap is written to a JPEG file at quality 80 and attached as part "image"
            // named attachment.jpg. This happens whenever an image exists, even when payment is
            // not required.
            if(attachmentBitmap != null) {
            	File imageFile = ImageUtils.saveBitmapAsJpeg(this, attachmentBitmap, "attachment", "jpg", 80);
            	builder.addFormDataPart("image", "attachment.jpg", RequestBody.create(MediaType.parse("image/jpeg"), imageFile));
            }
    		
    		RequestBody requestBody = builder.build();
    			
    		Request request = new Request.Builder().url(url)
    				.post(requestBody).build();

            final ProgressDialog dialog = UIUtils.showLoadingDialog(this, "Submitting...");
            Call call = client.newCall(request);
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    dialog.dismiss();
                    vpAddCallback(call, null, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    dialog.dismiss();
                    vpAddCallback(call, response, null);
                }
            });
        }
        catch(Exception e) {
        	App.handleException(this, e);
        }
	}
	
	/**
	 * Follows the same rethrow pattern as loadTimesCallback. A "Y" success opens the success
	 * dialog with the server's message; anything else shows that message under "Submission
	 * Failed".
	 */
	void vpAddCallback(Call call, Response response, IOException ex) {
		try {
			if(ex != null) {
                throw ex;
            }

            String responseStr = response.body().string();
            App.logInfo("responseStr = " + responseStr);

            JSONObject jsonObject = new JSONObject(responseStr);
            String success = JSONUtils.getString(jsonObject, "success");
            String message = JSONUtils.getString(jsonObject, "message");
            if("Y".equals(success)) {
                showSuccessDialog(message);
            }
            else {
                UIUtils.alert(this, "Submission Failed", message);
            }

        }
        catch(Exception e) {
        	App.handleException(this, e);
        }
	}

    /**
     * Runs quietly with no progress dialog. Its reply fills the bank account field and sets
     * needsPayment, the terms text and whether the checkbox is shown.
     */
    private void loadPropertyInfo() {
        try
        {
            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);
            String propertyid = App.getCurrentProperty(this).getId();
            if (propertyid == null) {
                propertyid = "0";
            }

            OkHttpClient client = App.makeOkHttpClient();

            App.logInfo("formType=" + formType);
            FormBody formBody =
                    new FormBody.Builder()
                            .add("username", username)
                            .add("token", token)
                            .add("propertyid", propertyid)
                            .add("formtype", formType + "")
                            .build();


            Request request = new Request.Builder().url(App.URL_PROPERTY_INFO)
                    .post(formBody).cacheControl(CacheControl.FORCE_NETWORK).build();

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
        }
        catch(Exception e) {
            App.handleException(this, e);
        }
    }

    private void loadPropertyInfoCallback(Call call, Response response, IOException ex) {
        try {
            if(ex != null) {
                throw ex;
            }

            String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);
            JSONObject responseJSON = new JSONObject(responseStr);

            String success = responseJSON.getString("success");


            // On success every setting is overwritten from this reply.
            if("Y".equals(success)) {
                bankaccountinfo = JSONUtils.getString(responseJSON, "bankaccountinfo");

                settingsMessage = JSONUtils.getString(responseJSON, "settings.message");
                needsPayment = "1".equals(JSONUtils.getString(responseJSON, "settings.needspayment"));

                tncmessage = JSONUtils.getString(responseJSON, "settings.tncmessage");
                showTNCCheckBox = "1".equals(JSONUtils.getString(responseJSON, "settings.tnccheckbox"));
            }
            else {
                // On a server failure this text fills the bank account field. needsPayment and
                // showTNCCheckBox keep their earlier values.
                bankaccountinfo = "Error loading property bank information";
            }

        }
        catch(Exception e) {
            App.handleException(this, e);
        }
        finally {
            // Runs after success, failure or exception, so the views always show whatever the
            // fields hold. The work is posted with runOnUiThread because OkHttp delivers enqueue
            // callbacks on a background thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    App.logInfo("bankaccountinfo=" + bankaccountinfo);
                    App.logInfo("settings.message=" + settingsMessage);
                    if (bankAccountField != null) {
                        bankAccountField.setText(bankaccountinfo);
                    }
                    // The terms text is replaced only when the server sent a message, so the
                    // layout's own text stays otherwise.
                    if (settingsMessage != null && tncTextView != null) {
                        tncTextView.setText(settingsMessage);
                    }
                    if (paymentContainer != null) {
                        paymentContainer.setVisibility(needsPayment ? View.VISIBLE : View.GONE);
                    }

                    // A hidden checkbox is expected to let validateTNCCheckBox pass in vpAdd; that
                    // method's code is not shown here.
                    tncCheckBox.setVisibility(showTNCCheckBox ? View.VISIBLE : View.GONE);
                    tncCheckBox.setText(tncmessage);
                }
            });
        }
    }
}
