/*
 * Lets a resident book a date, time slot and seat count for the current property, optionally with
 * a proof-of-payment image, and posts the booking as a multipart form. On resume it fetches
 * property settings (bank details, payment requirement, terms text) and residences if they are not
 * loaded yet. Picking a date triggers a time-slot request that refills the parallel times and
 * seats lists. The time dialog and seat dialog read those lists, and submit checks every selection
 * before uploading. OkHttp callbacks arrive off the UI thread, and the property-info path posts
 * its view updates back through runOnUiThread.
 */
package com.brivolio.brivolio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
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

import com.brivolio.brivolio.beans.ATime;
import com.brivolio.brivolio.beans.PropertyResidence;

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

public class TimeSeatBookingActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener {

	/**
	 * Request code for the image picker; onActivityResult only handles results carrying this code.
	 */
	public static final int REQUEST_CODE_PICK_IMAGE = 24102;
	/**
	 * Parallel lists filled by loadTimesCallback: seats.get(i) holds the server's seatsLeft string
	 * for the slot times.get(i), so both are always cleared and appended together.
	 */
	private ArrayList<String> times = new ArrayList<>();
	private ArrayList<String> seats = new ArrayList<>();
	private DatePickerDialog datePickerDialog;
	private Date selectedDate;
	/**
	 * The placeholder texts double as sentinels: selectSeats and submit compare the field text to
	 * them to detect that nothing was chosen, so the display text and the checks must stay
	 * identical.
	 */
	private static final String UNSELECTED_TIMESLOT_TEXT = "Select Time Slot...";
	private static final String UNSELECTED_SEATS_TEXT = "Select Seats...";
	/**
	 * Stays null until a property-info response is parsed; onResume refetches while it is null,
	 * and a non-success response sets it to an error text, which stops further refetches.
	 */
	private String bankaccountinfo;
	private String settingsMessage;
	/**
	 * True when settings.needspayment is "1"; it shows the payment container and makes an
	 * attachment mandatory in submit.
	 */
	private boolean needsPayment;
	/**
	 * Read from the launching intent and sent as formtype with the time-slot, property-info and
	 * booking requests.
	 */
	private Integer formType;
	/**
	 * Holds the picked image; when non-null, submit saves it as JPEG and adds it as the image
	 * part.
	 */
	private Bitmap attachmentBitmap;

	private TextView infoTextView;
	private TextView dateTextView;
	private TextView timeField;
	private TextView seatsField;
	private ImageButton attachImageButton;
	private Button attachButton;
	private TextView tncTextView;
	private EditText bankAccountField;
	private View paymentContainer;
	private Button submitButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_seat_booking);
		try {
			formType = getIntent().getExtras().getInt("formType");
			String headerTitle = getIntent().getExtras().getString("headerTitle");
			App.logInfo(getClass() + " onCreate() formType=" + formType);
			setCommonToolbar(headerTitle, true, true);
			infoTextView = (TextView) findViewById(R.id.infoTextView);
			tncTextView = (TextView) findViewById(R.id.tncTextView);
			tncCheckBox = (CheckBox) findViewById(R.id.tncCheckBox);
			bankAccountField = (EditText) findViewById(R.id.bankAccountField);
			paymentContainer = findViewById(R.id.paymentContainer);
			infoTextView.setText("Booking Date:");
			dateTextView = (TextView) findViewById(R.id.dateTextView);
			dateTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickDate();
				}
			});
			timeField = (TextView) findViewById(R.id.timeField);
			timeField.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTime();
				}
			});
			seatsField = (TextView) findViewById(R.id.seatsField);
			seatsField.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectSeats();
				}
			});
			attachImageButton = (ImageButton) findViewById(R.id.attachImageButton);
			attachButton = (Button) findViewById(R.id.attachButton);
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
					submit();
				}
			});
			// On the keyboard's Done action, warns when the typed unit number is not among the
			// known units; returning false leaves the event unconsumed, so the default Done
			// handling still runs.
			getUnitNoField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						String unitNo = getUnitNoField().getText().toString();
						if (!unitExistsInAll(unitNo)) {
							UIUtils.alert(TimeSeatBookingActivity.this, null, unitNoDoesNotExistMessage(unitNo));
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
		// Property settings are fetched only until bankaccountinfo is set, so returning to the
		// screen does not repeat the request after a successful load.
		if (bankaccountinfo == null) {
			loadPropertyInfo();
		}
		if (getUnitNos().isEmpty() && getAllUnitNos().isEmpty()) {
			loadResidences();
		}
	}

	public void addImage() {
		try {
			// Each missing permission ends this call early; the matching granted callbacks below
			// call addImage again, so the flow restarts and checks both permissions once more.
			boolean hasExtPerm = checkExternalStoragePermissions();
			if(!hasExtPerm) return;
			boolean hasCamPerm = checkCameraPermissions();
			if (!hasCamPerm) return;
			Intent chooseImageIntent = ImagePicker.getPickImageIntent(this, "Attach Image");
			startActivityForResult(chooseImageIntent, REQUEST_CODE_PICK_IMAGE);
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
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Cancelled picks and other request codes are ignored; a successful pick swaps the text
		// button for an image button showing the chosen picture.
		if(requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK){
			try {
				attachmentBitmap = ImagePicker.getImageFromResult(this, resultCode, data);
				attachImageButton.setVisibility(View.VISIBLE);
				attachButton.setVisibility(View.GONE);
				attachImageButton.setImageBitmap(attachmentBitmap);
			}catch (Exception e){
				App.handleException(this, e);
			}
		}
	}

	void pickDate(){
		// The dialog is built once and reused, so reopening it keeps the last chosen date; the
		// minimum is the current moment, which blocks past days.
		if (datePickerDialog == null) {
			Calendar calendar = Calendar.getInstance();
			datePickerDialog = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			datePickerDialog.setCancelable(false);
			datePickerDialog.setTitle("Select the date");
			DatePicker dp = datePickerDialog.getDatePicker();
			// keep today as minimum selection of date
			dp.setMinDate(calendar.getTimeInMillis());
		}
		if (datePickerDialog != null) {
			datePickerDialog.show();
		}
	}
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		try {
			Calendar calendar = Calendar.getInstance();
			// Starting from the epoch instead of now means the fields not set by set(year, month,
			// day) do not carry the current clock time, including milliseconds.
			calendar.setTimeInMillis(0);
			calendar.set(year, month, day);
			Date date = calendar.getTime();
			selectedDate = date;
			dateTextView.setText(formatDateTimeForDisplay(date));
			// Time slots and seat counts depend on the date, so both fields go back to their
			// placeholders before loadTimes fetches the slots for the new day.
			timeField.setText(UNSELECTED_TIMESLOT_TEXT);
			seatsField.setText(UNSELECTED_SEATS_TEXT);
			loadTimes();
		}catch (Exception e){
			UIUtils.alert(this, "Unexpected Error", e.getClass() + ": " + e.getMessage());
		}
	}

	public boolean canSelectTime(){
		if(selectedDate == null) {
			UIUtils.alert(this, null, "Please select a date first");
			return false;
		}
		return true;
	}

	public void selectTime() {
		if (!canSelectTime()) return;
		// Every slot is offered as available here; whether seats remain is checked only later in
		// selectSeats.
		ArrayList<ATime> dataRows = new ArrayList<>();
		for(String t:times){
			ATime time = new ATime();
			time.setAvailable("Y");
			time.setTime(t);
			dataRows.add(time);
		}
		TimesDialog dialog = new TimesDialog(this, timeField);
		dialog.setDataRows(dataRows);
		dialog.setAlertTitle("Time Slot");
		dialog.setListener(new TimesDialog.Listener() {
			@Override
			public void timeSelected(String timePicked) {
				// A new slot can have a different seat count, so any earlier seat choice is
				// cleared.
				seatsField.setText(UNSELECTED_SEATS_TEXT);
			}
		});
		dialog.show();
	}

	public void selectSeats() {
		try {
			Activity context = this;
			if(isFinishing()) return;
			String time = timeField.getText().toString();
			if(UNSELECTED_TIMESLOT_TEXT.equals(time)){
				UIUtils.alert(this, "Time Required", "Please select the time");
				return;
			}
			// Finds the slot's position to read its seat count; the scan doesn't stop early, so
			// with a repeated time the last match wins.
			int index = -1;
			for(int i=0;i<times.size();i++){
				String t = times.get(i);
				if(t.equals(time))
					index = i;
			}
			if(index == -1) {
				UIUtils.alert(this, "No Seat Index", "No seats found for time: "+ time);
			}
			else{
				String seatsLeft = seats.get(index);
				// A non-numeric seatsLeft value throws NumberFormatException, which the catch
				// below hands to App.handleException.
				int numSeats = Integer.parseInt(seatsLeft);
				if(numSeats == 0){
					UIUtils.alert(this, "No Seats Left", "No seats left for time: " + time);
					return;
				}
				final ArrayList<String> items = new ArrayList<>();
				// Builds one choice per remaining seat, for example seatsLeft "3" gives the items
				// "1", "2", "3", so a user cannot pick more seats than the server reported.
				for(int i=0;i<numSeats;i++){
					items.add((i + 1) + "");
				}
				CharSequence[] itemsArray = items.toArray(new CharSequence[items.size()]);
				App.logInfo("items=" + itemsArray);
				AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("No. of Seats");
				builder.setItems(itemsArray, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog's position index maps straight to items, so the chosen count
						// text is written into the field that submit later sends.
						seatsField.setText(items.get(which));
					}
				});
				builder.show();
			}
		} catch (Exception e) {
			App.handleException(this, e);
		}
	}
	
	static private String formatDateTimeForDisplay(Date date) {
		SimpleDateFormat sdf;
		String newstring;
		// Abbreviated weekday, full month name, day and year, always in English whatever the
		// device locale.
		sdf = new SimpleDateFormat("EEE, MMMM d yyyy", Locale.ENGLISH);
		newstring = sdf.format(date);
		return newstring;
	}

	private void loadTimes(){
		try {
			// load the times
			if(selectedDate == null) return;
			// The server expects the date as yyyy-MM-dd, independent of the display format.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			String yyyymmdd = sdf.format(selectedDate);
			String propertyid = App.getCurrentProperty(this).getId();
			App.logInfo("yyyymmdd=" + yyyymmdd + ", propertyid=" + propertyid);
			App.logInfo("URL_BOOKING_TIMESLOTS=" + App.URL_BOOKING_TIMESLOTS);
			OkHttpClient client = App.makeOkHttpClient();
			RequestBody formBody = new FormBody.Builder()
					.add("yyyymmdd", yyyymmdd)
					.add("propertyid", propertyid)
					.add("formtype", formType.toString())
					.build();
			// FORCE_NETWORK skips any cached response, so seat counts reflect the server's current
			// state.
			final Request request = new Request.Builder().url(App.URL_BOOKING_TIMESLOTS).post(formBody).cacheControl(CacheControl.FORCE_NETWORK).build();
			final ProgressDialog progressDialog = UIUtils.showLoadingDialog(this, "Loading times...");
			// The call runs asynchronously; both outcomes dismiss the progress dialog before
			// passing the result to loadTimesCallback.
			client.newCall(request).enqueue(new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, final IOException e) {
					progressDialog.dismiss();
					loadTimesCallback(call, null, e);
				}
				@Override
				public void onResponse(Call call, final Response response) throws IOException { 
					progressDialog.dismiss();
					loadTimesCallback(call, response, null);
				}
			});
		}catch (Exception e){
			App.handleException(this, e);
		}
	}

	private void loadTimesCallback(Call call, Response response, IOException ex){
		try {
			// Rethrowing the network error sends it through the same handler as parse errors.
			if (ex != null) throw ex;
			String responseStr = response.body().string();
			App.logInfo("responseStr=" + responseStr);
			JSONObject json = new JSONObject(responseStr);
			String success = json.getString("success");
			String message = json.has("message") ? json.getString("message") : null;
			if ("Y".equals(success)) {
				// Each timeslot entry must have time and seatsLeft; a missing key makes getString
				// throw and ends parsing in the catch.
				JSONArray array = json.getJSONArray("timeslots");
				// Old slots are dropped only on a success response, so a failed request leaves the
				// previous lists in place.
				times.clear();
				seats.clear();
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					String nos = item.getString("seatsLeft");
					String time = item.getString("time");
					times.add(time);
					seats.add(nos);
				}
				if (times.isEmpty()) {
					UIUtils.alert(this, null, "No time slots available for selected date");
				}
			} else {
				UIUtils.alert(this, "Error Loading Time Slots", message);
			}
		}catch (Exception e){
			App.handleException(this, e);
		}
	}

	void submit(){
		try {
			// Checks run in order of date, time slot, seat count, payment proof, then the terms
			// check; the first failure shows an alert and stops the submission.
			if(selectedDate == null) {
				UIUtils.alert(this, "Date Required", "Please select the date");
				return;
			}
			String timeString;
			timeString = timeField.getText().toString();
			if(UNSELECTED_TIMESLOT_TEXT.equals(timeString)) {
				UIUtils.alert(this, "Time Required", "Please select the time");
				return;
			}

			String seatsString = seatsField.getText().toString();
			if(UNSELECTED_SEATS_TEXT.equals(seatsString)) {
				UIUtils.alert(this, "Seats Required", "Please select the no. of seats");
				return;
			}					
			// The attachment is required only when the property settings say payment is needed;
			// otherwise it is optional.
			if(
				needsPayment &&
				(attachmentBitmap == null)
			) {
				UIUtils.alert(this, "Proof of Payment Required", "Please attach proof of payment");
				return;
			}

			if(!validateTNCCheckBox()) return;

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			String date = sdf.format(selectedDate);
			// The target datetime is the yyyy-MM-dd date followed by a space and the slot text
			// exactly as the server supplied it.
			String fullDate = date + " " + timeString;
			String unitNo = getUnitNoField().getText().toString();
			String username = App.getString(this, "KEY_USERNAME", null);
			String token = App.getString(this, "KEY_TOKEN", null);
			PropertyResidence property = App.getCurrentProperty(this);
			// Falls back to "0" when the current property has no id, matching loadPropertyInfo.
			String propertyid = property.getId() != null ? property.getId() : "0";
			String bankaccount = bankAccountField.getText().toString();
			String url = App.URL_BOOKING_ADD;
			App.logInfo("url=" + url);
			OkHttpClient client = App.makeOkHttpClient();
			MultipartBody.Builder requestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM).
					addFormDataPart("unitno", unitNo).
					addFormDataPart("targetdatetime", fullDate).
					addFormDataPart("seats", seatsString).
					addFormDataPart("username", username).
					addFormDataPart("token", token).
					addFormDataPart("propertyid", propertyid).
					addFormDataPart("bankaccount", bankaccount).
					addFormDataPart("jsonformat", "1").
					addFormDataPart("formtype", "" + formType);
			if (attachmentBitmap != null) {
				// The bitmap is written to a JPEG at quality 80 and uploaded as attachment.jpg
				// under the image part.
				File attachment = ImageUtils.saveBitmapAsJpeg(this, attachmentBitmap, "attachment", "jpg", 80);
				requestBuilder.addFormDataPart("image","attachment.jpg",
						RequestBody.create(MediaType.parse("image/jpeg"), attachment)
				);
			}
			MultipartBody requestBody = requestBuilder.build();

			final Request request = new Request.Builder().
					url(url).
					post(requestBody).
					build();

			final ProgressDialog progressDialog = UIUtils.showLoadingDialog(this, "Submitting...");
			// As in loadTimes, both outcomes dismiss the progress dialog before passing the result
			// to submitCallback.
			client.newCall(request).enqueue(new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, final IOException e) {
					progressDialog.dismiss();
					submitCallback(call, null, e);
				}
				@Override
				public void onResponse(Call call, final Response response) throws IOException { 
					progressDialog.dismiss();
					submitCallback(call, response, null);
				}
			});
		}catch (Exception e){
			App.handleException(this, e);
		}
	}

	void submitCallback(Call call, Response response, IOException ex){
		try {
			if (ex != null) throw ex;
			String responseStr = response.body().string();
			App.logInfo("responseStr = " + responseStr);
			JSONObject json = new JSONObject(responseStr);
			final String success = JSONUtils.getString(json, "success");
			final String message = JSONUtils.getString(json, "message");
			// A success value of "Y" shows the success dialog with the server's message; any other
			// value shows that message as a failure.
			if ("Y".equals(success)) {
				showSuccessDialog(message);
			} else {
				UIUtils.alert(this, "Submission Failed", message);
			}
		}catch (Exception e){
			App.handleException(this, e);
		}
	}

	private void loadPropertyInfo(){
		try {
			String username = App.getString(this, "KEY_USERNAME", null);
			String token = App.getString(this, "KEY_TOKEN", null);
			PropertyResidence property = App.getCurrentProperty(this);
			// The same "0" fallback for a missing property id as in submit.
			String propertyid = property.getId()==null? "0" : property.getId();
			OkHttpClient client = App.makeOkHttpClient();
			App.logInfo("formType=" + formType);
			RequestBody formBody = new FormBody.Builder().
					add("username", username).
					add("token", token).
					add("propertyid", propertyid).
					add("formtype", formType + "").
					build();
			Request request = new Request.Builder().url(App.URL_PROPERTY_INFO).post(formBody).cacheControl(CacheControl.FORCE_NETWORK).build();
			// No progress dialog is shown here, so this settings load runs quietly in the
			// background on resume.
			client.newCall(request).enqueue(new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, final IOException e) {
					loadPropertyInfoCallback(call, null, e);
				}
				@Override
				public void onResponse(Call call, final Response response) throws IOException { 
					loadPropertyInfoCallback(call, response, null);
				}
			});
		}catch (Exception e){
			App.handleException(this, e);
		}
	}
	
	private void loadPropertyInfoCallback(Call call, Response response, IOException ex){
		try {
			if (ex != null) throw ex;
			String responseStr = response.body().string();
			App.logInfo("responseStr=" + responseStr);
			JSONObject json = new JSONObject(responseStr);
			String success = json.getString("success");
			if ("Y".equals(success)) {
				// All settings are read only from a success response; otherwise needsPayment and
				// the terms fields keep their earlier values.
				bankaccountinfo = JSONUtils.getString(json, "bankaccountinfo");
				settingsMessage = JSONUtils.getString(json, "settings.message");
				needsPayment = "1".equals(JSONUtils.getString(json, "settings.needspayment"));
				tncmessage = JSONUtils.getString(json, "settings.tncmessage");
				showTNCCheckBox = "1".equals(JSONUtils.getString(json, "settings.tnccheckbox"));
			} else {
				// The error text makes bankaccountinfo non-null, so onResume won't request the
				// property info again.
				bankaccountinfo = "Error loading property bank information";
			}
		}catch(Exception e){
			App.handleException(this, e);
		}
		finally {
			// Runs after both success and failure, and view changes must run on the UI thread
			// because this callback arrives on an OkHttp thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					App.logInfo("bankaccountinfo=" + bankaccountinfo);
					App.logInfo("settings.message=" + settingsMessage);
					if (bankAccountField != null) {
						bankAccountField.setText(bankaccountinfo);
					}
					// A null settings message leaves whatever text the terms view already shows.
					if (settingsMessage != null && tncTextView != null) {
						tncTextView.setText(settingsMessage);
					}
					if (paymentContainer != null) {
						paymentContainer.setVisibility(needsPayment ? View.VISIBLE : View.GONE);
					}
					// Checkbox visibility and label come from the terms fields set above, which
					// are not declared in this class.
					tncCheckBox.setVisibility(showTNCCheckBox ? View.VISIBLE : View.GONE);
					tncCheckBox.setText(tncmessage);
				}
			});
		}
	}
	
}
