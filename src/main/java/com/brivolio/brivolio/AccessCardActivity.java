/*
 * Collects an access card application for the current property and posts it to the server as a
 * multipart form. On resume it fetches the property settings once. These fill the bank account
 * text, the terms text and checkbox, the payment section's visibility, the reason list and the
 * quantity limit. It also loads residences when no unit numbers are known yet. Reason and quantity
 * are picked from list dialogs, and an image chosen through the picker is kept as a bitmap for
 * upload. The server's "Y" success flag decides between a success dialog and a failure alert.
 */
package com.brivolio.brivolio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brivolio.brivolio.beans.PropertyResidence;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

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

/**
 * Activity for forms api which has formtype=6 and supports reasons, quantity.
 */
public class AccessCardActivity extends BaseActivity {
    /**
     * Sent as the formtype field when property settings are requested, so the server returns the
     * settings for this form.
     */
    private Integer formType = App.FORM_TYPE_AC;
    /**
     * Stays null until the user picks a reason; accessCardAdd then sends an empty string instead.
     */
    private String selectedReason;
    private ArrayList<String> reasons = new ArrayList<>();
    /**
     * Set from settings.needspayment, where only the string "1" gives true. While true, submitting
     * without an attached image is refused and the payment section is shown.
     */
    private boolean needsPayment;

    private EditText bankAccountField;
    private TextView reasonTextView;
    private TextView quantityField;
    private ImageButton attachImageButton;
    private Button attachButton;
    private Button submitButton;
    private View paymentContainer;
    private TextView tncTextView;

    /**
     * Null means property info has not been loaded yet, and onResume uses that to decide whether
     * to fetch it. A failed load stores an error text here, so it is not fetched again on later
     * resumes.
     */
    private String bankaccountinfo;
    private String settingsMessage;
    /**
     * Holds the latest picked image; a new pick replaces it. When present at submit time it is
     * uploaded as JPEG.
     */
    private Bitmap attachmentBitmap;

    public static final int REQUEST_CODE_PICK_IMAGE = 24102;
    /**
     * Upper bound of the quantity dialog. It defaults to 5 and is replaced by settings.maxquantity
     * when the server sends one.
     */
    int maxquantity = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_card);
        try {
            App.logInfo(getClass() + " onCreate() formType=" + formType);

            setCommonToolbar("Apply Access Card", true, true);

            // tncCheckBox is not declared in this class, so it is an inherited field; it is bound
            // here because the settings callback and validateTNCCheckBox rely on it.
            tncTextView = (TextView) findViewById(R.id.tncTextView);
            tncCheckBox = (CheckBox) findViewById(R.id.tncCheckBox);

            bankAccountField = (EditText) findViewById(R.id.bankAccountField);
            paymentContainer = findViewById(R.id.paymentContainer);
            reasonTextView = (TextView) findViewById(R.id.reasonTextView);
            quantityField = (TextView) findViewById(R.id.quantityField);
            attachImageButton = (ImageButton) findViewById(R.id.attachImageButton);
            attachButton = (Button) findViewById(R.id.attachButton);
            submitButton = (Button) findViewById(R.id.submitButton);

            reasonTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.logInfo("reasonTextView clicked");
                    selectReason();
                }
            });
            quantityField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectQuantity();
                }
            });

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
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accessCardAdd();
                }
            });

            // Checks the unit number only when the keyboard's Done action fires. Returning false
            // leaves the event unconsumed, so the default Done handling still runs after any
            // alert.
            getUnitNoField().setOnEditorActionListener(new TextView.OnEditorActionListener(){
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                    if ( actionId == EditorInfo.IME_ACTION_DONE){
                        String unitNo = getUnitNoField().getText().toString();
                        if (!unitExistsInAll(unitNo)){
                            UIUtils.alert(AccessCardActivity.this, null, unitNoDoesNotExistMessage(unitNo));
                        }
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings are requested only while no bank account text exists, which avoids a new
        // request on every resume.
        if (bankaccountinfo == null) {
            loadPropertyInfo();
        }
        // Residences are fetched only when both unit number lists are empty, so a list that is
        // already filled is kept.
        if (getUnitNos().isEmpty() && getAllUnitNos().isEmpty()) {
            loadResidences();
        }
    }

    public void addImage() {
        try {
            // Storage is checked before camera; each check returns early while its permission is
            // missing.
            if (!checkExternalStoragePermissions()) {
                return;
            }
            if (!checkCameraPermissions()) {
                return;
            }
            // If the picker cannot be started, the exception goes to App.handleException rather
            // than crashing the activity.
            Intent getImageIntent = ImagePicker.getPickImageIntent(AccessCardActivity.this, "Attach Image");
            startActivityForResult(getImageIntent, REQUEST_CODE_PICK_IMAGE);
        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    /**
     * Re-enters addImage once a permission is granted, so both checks run again and the next
     * missing permission is requested before the picker opens.
     */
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
        // Cancelled picks and results for other request codes are ignored, so any earlier
        // attachment stays in place.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            try {
                attachmentBitmap = ImagePicker.getImageFromResult(this, resultCode, data);
                // The preview button replaces the attach button; tapping either one opens the
                // picker again.
                attachImageButton.setVisibility(View.VISIBLE);
                attachButton.setVisibility(View.GONE);
                attachImageButton.setImageBitmap(attachmentBitmap);
            } catch (Exception ex) {
                App.handleException(this, ex);
            }
        }
    }

    void selectReason() {
        // Reasons come only from the settings response, so the list is empty until that load
        // succeeds.
        if (reasons.isEmpty()) {
            UIUtils.alert(this, null, "No reasons available. Please try again later.");
            return;
        }
        final CharSequence[] items = reasons.toArray(new CharSequence[reasons.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle("Select Reason");

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                // The pick is read back from reasons by dialog position; this works because the
                // items array was built from the same list in the same order.
                selectedReason = reasons.get(position);
                reasonTextView.setText(selectedReason);
            }
        });
        AlertDialog dialog = builder.create();

        ListView list = dialog.getListView();
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.separator))); // set color
        list.setDividerHeight(2); // set height

        dialog.show();
    }
    /**
     * Builds the choices "1" up to maxquantity; with maxquantity 5 and position 2 picked, the
     * field shows "3". A limit of 0 or less gives an empty list.
     */
    void selectQuantity() {
        ArrayList<String> spinnerArray = new ArrayList();
        for(int i = 1; i <= maxquantity; i++)
        {
            spinnerArray.add(""+ i);
        }
        final CharSequence[] items = spinnerArray.toArray(new CharSequence[spinnerArray.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle("No. of Cards");

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                // Only the field text records the choice, and accessCardAdd later reads that text
                // back as the quantity.
                quantityField.setText(items[position]);
            }
        });
        AlertDialog dialog = builder.create();

        ListView list = dialog.getListView();
        list.setDivider(new ColorDrawable(getResources().getColor(R.color.separator))); // set color
        list.setDividerHeight(2); // set height

        dialog.show();
    }

    void accessCardAdd() {
        try {
            // Proof of payment is checked before the terms checkbox, so a missing image is
            // reported first.
            if (needsPayment && attachmentBitmap == null) {
                UIUtils.alert(this, "Proof of Payment Required", "Please attach proof of payment");
                return;
            }
            if (!validateTNCCheckBox()) {
                return;
            }
            String unitno   = getUnitNoField().getText().toString();
            String reason   = selectedReason == null ? "" : selectedReason;
            String quantity = quantityField.getText().toString();

            String username = App.getString(this, "KEY_USERNAME", null);
            String token    = App.getString(this, "KEY_TOKEN", null);
            PropertyResidence property =  App.getCurrentProperty(this);
            // Uses "0" as the property id when the current property has none.
            String propertyid = property.getId() != null ? property.getId() : "0";
            // Sends whatever the bank account field holds, which onResume filled from the settings
            // response.
            String bankaccount = bankAccountField.getText().toString();

            String url = App.URL_ACCESS_CARD_ADD;
            App.logInfo("url=" + url);

            OkHttpClient okHttpClient = App.makeOkHttpClient();
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM) //important
                    .addFormDataPart("unitno", unitno)
                    .addFormDataPart("reason", reason)
                    .addFormDataPart("quantity", quantity)
                    .addFormDataPart("username", username)
                    .addFormDataPart("token", token)
                    .addFormDataPart("propertyid", propertyid)
                    .addFormDataPart("bankaccount", bankaccount)
                    .addFormDataPart("jsonformat", "1");
            if (attachmentBitmap != null) {
                // The bitmap is written to a JPEG file at quality 80 and attached as the "image"
                // part named attachment.jpg; without an attachment the form is sent with text
                // fields only.
                File file = ImageUtils.saveBitmapAsJpeg(AccessCardActivity.this, attachmentBitmap, "attachment", "jpg", 80);
                multipartBuilder.addFormDataPart("image", "attachment.jpg", RequestBody.create(MediaType.parse("image/jpeg"), file));
            }

            RequestBody requestBody = multipartBuilder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            // The loading dialog is dismissed inside the callback before the response is handled,
            // whether the call succeeded or failed.
            final ProgressDialog dialog = UIUtils.showLoadingDialog(this, "Submitting...");
            okHttpClient.newCall(request).enqueue(new CallbackAdapter() {
                @Override
                public void onFinished(Call call, Response response, IOException ex) {
                    dialog.dismiss();
                    accessCardAddCallback(call, response, ex);
                }
            });
        } catch (final Exception ex) {
            App.handleException(this, ex);
        }
    }

    void accessCardAddCallback(Call call, Response response, IOException ex) {
        try {
            // Rethrows the network failure so it goes to the same handler as parse errors.
            if (ex != null) throw ex;
            String responseStr = response.body().string();
            App.logInfo("responseStr = " + responseStr);
            JSONObject jsonObj = new JSONObject(responseStr);
            String success = JSONUtils.getString(jsonObj, "success");
            String message = JSONUtils.getString(jsonObj, "message");
            // Only the exact string "Y" counts as success; any other value, including a missing
            // one, shows the server message as a failure.
            if ("Y".equals(success)) {
                showSuccessDialog(message);
            } else {
                UIUtils.alert(this, "Submission Failed", message);
            }
        } catch (final Exception ex2) {
            App.handleException(this, ex2);
        }
    }

    private void loadPropertyInfo() {
        try {
            String username = App.getString(this, "KEY_USERNAME", null);
            String token    = App.getString(this, "KEY_TOKEN", null);
            PropertyResidence property = App.getCurrentProperty(this);
            String propertyid = property.getId() != null ? property.getId() : "0";
            OkHttpClient okHttpClient = App.makeOkHttpClient();
            App.logInfo("formType=" + formType);
            FormBody formBody = new FormBody.Builder()
                    .add("username", username)
                    .add("token", token)
                    .add("propertyid", propertyid)
                    .add("formtype", "" + formType)
                    .build();
            Request request = new Request.Builder()
                    .url(App.URL_PROPERTY_INFO)
                    .post(formBody)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();

            final ProgressDialog dialog = UIUtils.showLoadingDialog(this, "Loading property info...");
            okHttpClient.newCall(request).enqueue(new CallbackAdapter() {
                @Override
                public void onFinished(Call call, Response response, IOException ex) {
                    dialog.dismiss();
                    loadPropertyInfoCallback(call, response, ex);
                }
            });
        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    private void loadPropertyInfoCallback(Call call, Response response, IOException ex) {
        try {
            if (ex != null) throw ex;
            String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);
            JSONObject jsonObj = new JSONObject(responseStr);
            // Unlike the other fields, "success" is read with JSONObject.getString, which throws
            // when the key is absent, so such a reply goes to the exception handler.
            String success = jsonObj.getString("success");
            String message = null;
            if (jsonObj.has("message")) {
                message = jsonObj.getString("message");
            }
            if ("Y".equals(success)) {
                bankaccountinfo    = JSONUtils.getString(jsonObj, "bankaccountinfo");
                settingsMessage    = JSONUtils.getString(jsonObj, "settings.message");
                needsPayment       = "1".equals(JSONUtils.getString(jsonObj, "settings.needspayment"));
                tncmessage        = JSONUtils.getString(jsonObj, "settings.tncmessage");
                showTNCCheckBox   = "1".equals(JSONUtils.getString(jsonObj, "settings.tnccheckbox"));
                // Reasons are appended, not replaced; an absent list adds none.
                reasons.addAll(JSONUtils.getArrayString(jsonObj, "settings.reasons"));
                // A non-numeric value makes parseInt throw. The fields assigned above are then
                // already set, and the finally block still updates the views.
                String quantity = JSONUtils.getString(jsonObj, "settings.maxquantity");
                if (quantity != null){
                    maxquantity = Integer.parseInt(quantity);
                }
            } else {
                bankaccountinfo = "Error loading property information";
            }
        } catch (Exception ex2) {
            App.handleException(this, ex2);
        } finally {
            // The finally block always runs the view update, even after an error, and posts it to
            // the UI thread through runOnUiThread. The null checks on views allow for a callback
            // that runs before or after the layout is bound.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    App.logInfo("bankaccountinfo=" + bankaccountinfo);
                    App.logInfo("settings.message=" + settingsMessage);
                    if (bankAccountField != null) {
                        bankAccountField.setText(bankaccountinfo);
                    }
                    if(settingsMessage != null && tncTextView != null) {
                        tncTextView.setText(settingsMessage);
                    }
                    if (paymentContainer != null) {
                        paymentContainer.setVisibility(needsPayment ? View.VISIBLE :
                                View.GONE);
                    }
                    // tncmessage and showTNCCheckBox are inherited fields filled above; when the
                    // load failed they keep their earlier values.
                    tncCheckBox.setVisibility(showTNCCheckBox ? View.VISIBLE : View.GONE);
                    tncCheckBox.setText(tncmessage);
                }
            });
        }
    }
}
