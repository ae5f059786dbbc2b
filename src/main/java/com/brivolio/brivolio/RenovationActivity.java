/*
 * Collects a renovation request for the current property and posts it to the server as a multipart
 * form. On resume it fetches property settings: bank details, payment and terms flags, and the
 * list of renovation types. It also fetches residences when no unit numbers are known yet, and the
 * settings decide which parts of the form show and what submission demands. Date pickers, a
 * separate renovation-type picker activity, an image picker and up to three contractor rows fill
 * the fields that renovationAdd reads on submit. Network replies arrive through CallbackAdapter
 * callbacks, which dismiss the loading dialog before handing the response to a callback method.
 */
package com.brivolio.brivolio;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivolio.brivolio.beans.PropertyResidence;
import com.brivolio.brivolio.views.ContractorView;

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
import org.dalvelor.CallbackAdapter;
import org.dalvelor.ImagePicker;
import org.dalvelor.ImageUtils;
import org.dalvelor.JSONUtils;
import org.dalvelor.UIUtils;

public class RenovationActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener
{
    private ScrollView scrollView;
    private ViewGroup contractorsContainer;
    private Button addContractorButton;
    /**
     * Contractor rows in on-screen order. On submit they are numbered from 1 by their position in
     * this list, and addContractor caps the list at three.
     */
    private ArrayList<ContractorView> contractorViews=new ArrayList<>();
    private TextView startDateField;
    private TextView endDateField;
    private TextView renovationTypeField;

    private EditText bankAccountField;

    /**
     * Stays null until its picker sets it; renovationAdd then sends an empty string for that date.
     */
    private Date startDate;
    private Date endDate;
    private String selectedRenovationType;

    /**
     * Built lazily by pickStartDate and reused. onDateSet tells which date was picked by comparing
     * the reporting DatePicker with the one this dialog owns.
     */
    private DatePickerDialog datePickerDialog1;
    /**
     * Counterpart of datePickerDialog1 for the end date, built by pickEndDate.
     */
    private DatePickerDialog datePickerDialog2;

    private TextView tncTextView;
    private TextView timeDescTextView;
    private View paymentContainer;
    private ImageButton attachImageButton;
    private Button attachButton;
    private Button submitButton;
    private String settingsMessage;
    /**
     * True only when settings.needspayment is "1". It then shows the payment section and blocks
     * submission until an image is attached.
     */
    private boolean needsPayment;
    /**
     * Renovation types offered by the server, refilled by loadPropertyInfoCallback. While the list
     * is empty, selectRenovationType refuses to open the picker.
     */
    private ArrayList<String> renovationtypes = new ArrayList<>();
    public static final int REQUEST_CODE_PICK_IMAGE=24102;
    /**
     * Image returned by ImagePicker. When non-null, it is uploaded as the image part of the
     * submission.
     */
    private Bitmap attachmentBitmap;
    private static final int REQUEST_CODE_PICK_RENOVATION_TYPES=24681;
    /**
     * Types chosen in RenovationTypeActivity. They are sent back to it as the pre-selection and
     * sent to the server as repeated renovationtypes[] parts.
     */
    private ArrayList<String> selectedRenovationTypes =new ArrayList<>();

    /**
     * Null means property info has not been loaded. It holds either the server value or the error
     * text set on a non-"Y" reply, so onResume reloads only after a load that threw.
     */
    private String bankaccountinfo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renovation);
        try
        {
            setCommonToolbar("Renovation",true,true);

            contractorsContainer=(ViewGroup)findViewById(R.id.contractorsContainer);
            addContractorButton=(Button)findViewById(R.id.addContractorButton);
            startDateField =(TextView) findViewById(R.id.startDateField);
            endDateField =(TextView) findViewById(R.id.endDateField);
            renovationTypeField =(TextView) findViewById(R.id.renovationTypeField);
            tncTextView=(TextView)findViewById(R.id.tncTextView);
            // tncCheckBox is not declared in this class, so it is an inherited field;
            // loadPropertyInfoCallback later shows or hides it and sets its text.
            this.tncCheckBox=((CheckBox)findViewById(R.id.tncCheckBox));
            this.timeDescTextView=((TextView)findViewById(R.id.timeDescTextView));
            this.paymentContainer=findViewById(R.id.paymentContainer);
            this.bankAccountField=(EditText)findViewById(R.id.bankAccountField);

            this.attachImageButton=(ImageButton)findViewById(R.id.attachImageButton);
            this.attachButton=(Button)findViewById(R.id.attachButton);

            startDateField.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    pickStartDate();
                }
            });
            endDateField.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    pickEndDate();
                }
            });
            renovationTypeField.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    selectRenovationType();
                }
            });
            addContractorButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    addContractor();
                }
            });
            // The thumbnail button, shown once an image is attached, and the plain attach button
            // open the same picker, so either can replace the attachment.
            this.attachImageButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    addImage();
                }
            });
            this.attachButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    addImage();
                }
            });
            this.submitButton =(Button)findViewById(R.id.submitButton);
            this.submitButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    renovationAdd();
                }
            });

            // On the keyboard's Done action, the typed unit number is checked against the known
            // units and an alert names it if it is missing. Returning false leaves the action
            // unconsumed, so the default Done handling still runs.
            this.getUnitNoField().setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
                {
                    if (actionId== EditorInfo.IME_ACTION_DONE)
                    {
                        String unitNo=getUnitNoField().getText().toString();
                        if (!unitExistsInAll(unitNo))
                        {
                            UIUtils.alert(RenovationActivity.this,null,unitNoDoesNotExistMessage(unitNo));
                        }
                    }
                    return false;
                }
            });
        }
        catch (Exception ex)
        {
            // A failure while wiring views goes to App.handleException instead of escaping
            // onCreate.
            App.handleException(this,ex);
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // bankaccountinfo stays null only when loading threw, so each resume retries until a reply
        // has been processed.
        if (bankaccountinfo==null)
        {
            loadPropertyInfo();
        }
        // Residences are fetched only while both unit lists are empty, so returning to the screen
        // after they load does not fetch them again.
        if (getUnitNos().isEmpty() && getAllUnitNos().isEmpty())
        {
            loadResidences();
        }
    }

    public void addImage()
    {
        try
        {
            // Nothing opens when either check fails. cameraPermissionGranted and
            // externalStoragePermissionGranted call back into addImage, which re-runs both checks
            // before starting the picker.
            if (checkExternalStoragePermissions() && checkCameraPermissions())
            {
                Intent chooseImageIntent = ImagePicker.getPickImageIntent(this,"Attach Image");
                startActivityForResult(chooseImageIntent, REQUEST_CODE_PICK_IMAGE);
            }
        }
        catch (Exception ex)
        {
            App.handleException(this,ex);
        }
    }

    @Override
    public void cameraPermissionGranted()
    {
        addImage();
    }

    @Override
    public void externalStoragePermissionGranted()
    {
        addImage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results are routed by request code; any other code falls through both branches and is
        // ignored.
        if (requestCode == REQUEST_CODE_PICK_IMAGE)
        {
            if (resultCode == RESULT_OK)
            {
                try
                {
                    attachmentBitmap= ImagePicker.getImageFromResult(this,resultCode,data);
                    // After a successful pick, the thumbnail button replaces the attach button and
                    // shows the chosen image.
                    attachImageButton.setVisibility(View.VISIBLE);
                    attachButton.setVisibility(View.GONE);
                    attachImageButton.setImageBitmap(attachmentBitmap);
                }
                catch (Exception ex)
                {
                    App.handleException(this,ex);
                }
            }
        }
        else if (requestCode == REQUEST_CODE_PICK_RENOVATION_TYPES)
        {
            if (resultCode == RESULT_OK)
            {
                // The selection comes back under the same key used to send it. A null list leaves
                // the previous selection and label untouched.
                ArrayList<String> values=data.getStringArrayListExtra("INTENT_DATE_SELECTED_RENOVATION_TYPES");
                if (values!=null)
                {
                    selectedRenovationTypes.clear();
                    selectedRenovationTypes.addAll(values);
                    String text;
                    // A single type shows its own name. Otherwise the count is shown, so three
                    // picks display "3 selected" and an empty list displays "0 selected".
                    if (values.size()==1)
                    {
                        text=values.get(0);
                    }
                    else
                    {
                        text=String.valueOf(values.size())+" selected";
                    }
                    renovationTypeField.setText(text);
                }
            }
            else if (resultCode == RESULT_CANCELED)
            {
                App.logInfo("RenovationTypeActivity RESULT_CANCELED");
            }
        }
    }

    void selectRenovationType()
    {
        if (this.renovationtypes.isEmpty())
        {
            UIUtils.alert(this,null,"No renovation types available. Please try again later.");
        }
        else
        {
            try
            {
                Intent intent = new Intent(this, RenovationTypeActivity.class);
                // Passing both the full list and the current selection lets the picker start with
                // earlier choices already marked.
                intent.putStringArrayListExtra("INTENT_DATA_RENOVATION_TYPES", this.renovationtypes);
                intent.putStringArrayListExtra("INTENT_DATE_SELECTED_RENOVATION_TYPES", selectedRenovationTypes);
                startActivityForResult(intent, REQUEST_CODE_PICK_RENOVATION_TYPES);
            }
            catch (Exception ex)
            {
                UIUtils.alert(this,"Error","An exception occurred:"+ex.getMessage());
            }
        }
    }
    /**
     * Applies needsPayment to the payment section, hiding it when no payment is needed and doing
     * nothing if the view was not found.
     */
    void updateLayout()
    {
        if (this.paymentContainer!=null)
        {
            this.paymentContainer.setVisibility(this.needsPayment?View.VISIBLE:View.GONE);
        }
    }

    private  void loadPropertyInfo()
    {
        try
        {
            final String username = App.getString(this, "KEY_USERNAME", null);
            final String token = App.getString(this, "KEY_TOKEN", null);
            PropertyResidence pr=App.getCurrentProperty(this);
            // A property without an id is sent as "0".
            String propertyid=pr.getId()!=null?pr.getId():"0";

            OkHttpClient httpClient = App.makeOkHttpClient();

            // The credentials, property id and a fixed formtype value go as a URL-encoded form.
            // FORCE_NETWORK makes OkHttp skip its cache, so each load asks the server.
            RequestBody formBody = new FormBody.Builder().add("username", username).add("token",token).add("propertyid",propertyid).add("formtype","7").build();
            Request request = new Request.Builder().url(App.URL_PROPERTY_INFO).post(formBody).cacheControl(CacheControl.FORCE_NETWORK).build();


            final ProgressDialog dialog=UIUtils.showLoadingDialog(this,"Loading property info...");
            // The loading dialog is dismissed before the callback runs, whether or not the call
            // failed.
            httpClient.newCall(request).enqueue(new CallbackAdapter()
            {
                @Override
                public void onFinished(Call call, Response response, IOException e)
                {
                    dialog.dismiss();
                    loadPropertyInfoCallback(call, response, e);
                }
            });
        }
        catch (Exception ex)
        {
            App.handleException(this,ex);
        }
    }

    private void loadPropertyInfoCallback(Call call, final Response response, final IOException e)
    {
        try
        {
            // A transport error is rethrown so it reaches the same handler as parse errors;
            // bankaccountinfo then stays null and the next resume retries.
            if (e!=null)
            {
                throw e;
            }
            String responseStr=response.body().string();
            App.logInfo("responseStr="+responseStr);
            JSONObject jsonObject=new JSONObject(responseStr);
            // Unlike the JSONUtils reads below, JSONObject.getString throws when "success" is
            // absent, which also lands in the catch.
            final String success=jsonObject.getString("success");
            if ("Y".equals(success))
            {
                bankaccountinfo=JSONUtils.getString(jsonObject,"bankaccountinfo");
                settingsMessage=JSONUtils.getString(jsonObject,"settings.message");
                // Only the string "1" turns payment or the terms checkbox on; any other value
                // leaves it off.
                needsPayment="1".equals(JSONUtils.getString(jsonObject,"settings.needspayment"));
                this.tncmessage=JSONUtils.getString(jsonObject,"settings.tncmessage");
                this.showTNCCheckBox="1".equals(JSONUtils.getString(jsonObject,"settings.tnccheckbox"));
                // An absent list leaves renovationtypes empty.
                renovationtypes.clear();
                renovationtypes.addAll(JSONUtils.getArrayString(jsonObject,"settings.renovationtypes"));
            }
            else
            {
                // On a non-"Y" reply, an error text replaces the bank details. It appears in the
                // field and also stops onResume from reloading.
                bankaccountinfo="Error loading property bank information";
            }
        }
        catch (Exception ex)
        {
            App.handleException(this,ex);
        }
        finally
        {
            // Refresh the form on the UI thread whether loading succeeded or not
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    if (bankAccountField!=null)
                    {
                        // Null bank info, as after an exception, clears the field; otherwise
                        // surrounding whitespace is trimmed before display.
                        bankAccountField.setText(bankaccountinfo==null?"":bankaccountinfo.trim());
                    }
                    App.logInfo("settings.message="+settingsMessage);
                    // The settings message is shown in tncTextView, and that view is hidden when
                    // the message is empty.
                    if (!TextUtils.isEmpty(settingsMessage))
                    {
                        if (tncTextView!=null)
                        {
                            tncTextView.setText(settingsMessage);
                            tncTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        tncTextView.setVisibility(View.GONE);
                    }
                    if (paymentContainer!=null)
                    {
                        paymentContainer.setVisibility(needsPayment?View.VISIBLE:View.GONE);
                    }
                    // Uses the inherited tncCheckBox, together with the visibility flag and terms
                    // text read in the success branch.
                    tncCheckBox.setVisibility(showTNCCheckBox?View.VISIBLE:View.GONE);
                    tncCheckBox.setText(tncmessage);
                }
            });
        }


    }
    void pickStartDate()
    {
        // Built once with today as both the default and the earliest selectable moment, so past
        // days cannot be chosen. setCancelable(false) stops back presses and outside taps from
        // dismissing it.
        if (datePickerDialog1==null)
        {
            Calendar cal=Calendar.getInstance();
            DatePickerDialog dpd=new DatePickerDialog(this,this,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
            dpd.setCancelable(false);
            dpd.setTitle("Select the date");
            dpd.getDatePicker().setMinDate(cal.getTimeInMillis());
            datePickerDialog1=dpd;
        }
        if (datePickerDialog1!=null)
        {
            datePickerDialog1.show();
        }
    }
    void pickEndDate()
    {
        // Same setup as the start dialog, limited to today or later.
        if (datePickerDialog2==null)
        {
            Calendar cal=Calendar.getInstance();
            DatePickerDialog dpd=new DatePickerDialog(this,this,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
            dpd.setCancelable(false);
            dpd.setTitle("Select the date");
            dpd.getDatePicker().setMinDate(cal.getTimeInMillis());
            datePickerDialog2=dpd;
        }
        if (datePickerDialog2!=null)
        {
            datePickerDialog2.show();
        }
    }
    @Override
    public void onDateSet(DatePicker view, int yearVal, int monthVal, int dayVal)
    {
        try
        {
            Calendar cal=Calendar.getInstance();
            // Resetting to the epoch first means the fields other than year, month and day come
            // from a fixed instant rather than the current time, so picking the same day twice
            // yields equal Dates.
            cal.setTimeInMillis(0);
            cal.set(yearVal,monthVal,dayVal);
            // Both dialogs report to this activity, so the DatePicker instance identifies which
            // date changed. monthVal is zero-based, as Calendar.set expects.
            if (this.datePickerDialog1!=null && this.datePickerDialog1.getDatePicker()==view)
            {
                this.startDate =cal.getTime();
                String dateStr=formatDateTimeForDisplay(startDate);
                startDateField.setText(dateStr);
            }
            else if (this.datePickerDialog2!=null && this.datePickerDialog2.getDatePicker()==view)
            {
                this.endDate =cal.getTime();
                String dateStr=formatDateTimeForDisplay(endDate);
                endDateField.setText(dateStr);
            }
        }
        catch (Exception ex)
        {
            UIUtils.alert(this,"Unexpected Error",ex.getClass()+": "+ex.getMessage());
        }
    }
    /**
     * The English locale keeps weekday and month abbreviations independent of the device language.
     * The display form carries more than the yyyy-MM-dd sent to the server.
     */
    private static String formatDateTimeForDisplay(Date dateTime)
    {
        return new SimpleDateFormat("EEE, MMM yyyy-MM-dd", Locale.ENGLISH).format(dateTime);
    }
    void renovationAdd()
    {
        try
        {
            // Checks run in order: first a payment proof when payment is needed, then the terms
            // checkbox. If either fails, the method returns before any request is built.
            if (this.needsPayment&&this.attachmentBitmap==null)
            {
                UIUtils.alert(this,"Proof of Payment Required","Please attach proof of payment");
                return;
            }

            if (!validateTNCCheckBox())
            {
                return;
            }

            final String unitNo=getUnitNoField().getText().toString();
            // Dates are sent as yyyy-MM-dd, separate from the display format shown in the fields.
            SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
            final String startDateStr=this.startDate!=null?dateFormat.format(this.startDate):"";
            final String endDateStr=this.endDate!=null?dateFormat.format(this.endDate):"";
            // renovationtype falls back to an empty string when selectedRenovationType is null;
            // the picker's choices travel separately in renovationtypes[] parts below.
            final String renovationTypeStr=this.selectedRenovationType!=null?this.selectedRenovationType:"";
            final String username=App.getString(this, "KEY_USERNAME", null);
            final String token = App.getString(this, "KEY_TOKEN", null);
            PropertyResidence pr=App.getCurrentProperty(this);
            final String propertyid=pr.getId()!=null?pr.getId():"0";
            final String bankAccount=this.bankAccountField.getText().toString();

            final String url=App.URL_RENOVATION_ADD;
            App.logInfo("url="+url);

            OkHttpClient client = App.makeOkHttpClient();
            MultipartBody.Builder mb=new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("unitno", unitNo)
                    .addFormDataPart("startdate", startDateStr)
                    .addFormDataPart("enddate", endDateStr)
                    .addFormDataPart("renovationtype", renovationTypeStr)
                    .addFormDataPart("username", username)
                    .addFormDataPart("token", token)
                    .addFormDataPart("propertyid", propertyid)
                    .addFormDataPart("bankaccount", bankAccount)
                    .addFormDataPart("jsonformat", "1")
                    .addFormDataPart("platform", "android")
                    ;
            // Each selected type becomes its own renovationtypes[] part, so two picks send that
            // field name twice.
            for (String renovationType : this.selectedRenovationTypes)
            {
                mb=mb.addFormDataPart("renovationtypes[]",renovationType);
            }

            // Field names carry the row's current position. With rows A and B, B's phone goes as
            // contractorphone2; after A is removed, B is sent as contractorphone1.
            int contractorNo=1;
            for (ContractorView cv : contractorViews)
            {
                String contractorNameFieldName="contractorname"+contractorNo;
                String contractorPersonFieldName="contractorperson"+contractorNo;
                String contractorPhoneFieldName="contractorphone"+contractorNo;
                String contractorName=cv.getNameField().getText().toString();
                String contractorPerson=cv.getPersonField().getText().toString();
                String contractorPhone=cv.getPhoneField().getText().toString();
                mb=mb.addFormDataPart(contractorNameFieldName,contractorName);
                mb=mb.addFormDataPart(contractorPersonFieldName,contractorPerson);
                mb=mb.addFormDataPart(contractorPhoneFieldName,contractorPhone);
                ++contractorNo;
            }

            if (this.attachmentBitmap!=null)
            {
                // The bitmap is written to a JPEG file at quality 80 and uploaded as the image
                // part, named attachment.jpg.
                File attachmentFile = ImageUtils.saveBitmapAsJpeg(this,attachmentBitmap,"attachment","jpg",80);
                mb=mb.addFormDataPart("image", "attachment.jpg", RequestBody.create(MediaType.parse("image/jpeg"), attachmentFile));
            }

            RequestBody requestBody=mb.build();

            Request request = new Request.Builder().url(url).post(requestBody).build();


            final ProgressDialog dialog=UIUtils.showLoadingDialog(this,"Submitting...");
            // The loading dialog closes before the reply is examined.
            client.newCall(request).enqueue(new CallbackAdapter()
            {
                @Override
                public void onFinished(Call call, Response response, IOException e)
                {
                    dialog.dismiss();
                    renovationAddCallback(call, response, e);
                }
            });
        }
        catch (Exception ex)
        {
            App.handleException(this,ex);
        }
    }
    void renovationAddCallback(Call call, final Response response, final IOException ex)
    {
        try
        {
            // Transport errors are rethrown into the catch, so App.handleException reports them
            // the same way as parse errors.
            if (ex!=null)
            {
                throw ex;
            }
            String responseStr=response.body().string();
            App.logInfo("responseStr = "+responseStr);
            JSONObject jsonObject=new JSONObject(responseStr);
            String success=JSONUtils.getString(jsonObject,"success");
            String message=JSONUtils.getString(jsonObject,"message");
            // Only success "Y" counts. Any other value shows the server's message in a failure
            // alert.
            if ("Y".equals(success))
            {
                showSuccessDialog(message);
            }
            else
            {
                UIUtils.alert(this,"Submission Failed",message);
            }
        }
        catch (Exception ex1)
        {
            App.handleException(this,ex1);
        }
    }

    /**
     * This listener only logs; the form's buttons use the anonymous listeners set in onCreate.
     */
    @Override
    public void onClick(View view)
    {
        App.logInfo(this.getClass()+" onClick");
    }
    public void addContractor()
    {
        // Three rows is the limit; a fourth tap shows an alert instead of adding a row.
        if (contractorViews.size()>=3)
        {
            UIUtils.alert(this, null, "Maximum number of contractors reached.");
        }
        else
        {
            final ContractorView contractorView=new ContractorView(this);
            contractorViews.add(contractorView);
            contractorsContainer.addView(contractorView);
            // Removing a row drops it from both the list and the container, keeping the submit
            // loop's numbering in step with what the screen shows.
            contractorView.getRemoveButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    contractorViews.remove(contractorView);
                    contractorsContainer.removeView(contractorView);
                }
            });
        }
    }
}
