/*
 * Lets the user write feedback (subject, message, unit number), attach picked images and post it
 * all as one multipart form to the feedback endpoint. onResume fetches the property settings that
 * drive the terms text and checkbox. It also fetches residences when no unit numbers are known.
 * Each picked image goes into the next attach button that is not yet visible. On submit, the
 * visible buttons' bitmaps are read back, saved as JPEGs and added as file parts. OkHttp replies
 * arrive on a background thread and go to callback methods that turn transport failures into
 * exceptions for App.handleException.
 */
package com.brivolio.brivolio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivolio.brivolio.beans.PropertyResidence;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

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

public class FeedbackActivity extends BaseActivity {

    // members
    private String url;
    private ScrollView scrollView;
    private EditText subjectField;
    private TextView messageTextView;
    private EditText messageEditText;
    private Button submitButton;
    private String settingsMessage;
    private TextView tncTextView;
    private TextView attachmentTextView;
    private ImageButton attachImageButton;
    private Button attachButton;
    private Bitmap attachmentBitmap;
    /**
     * These are six image slots in a fixed order, and a slot's visibility marks whether it holds a
     * picked image. feedbackAdd reads the attachments back from these views, not from
     * attachmentBitmap, so the views are the only record of what gets sent.
     */
    private ArrayList<ImageButton> attachImageButtons = new ArrayList<ImageButton>();
    private boolean loaded;

    // constants
    public static final int REQUEST_CODE_PICK_IMAGE = 24102;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        try {
            setCommonToolbar("Feedback", true, true);
            tncTextView = findViewById(R.id.tncTextView);
            // tncCheckBox is inherited from BaseActivity. Its visibility and label are set later
            // by loadPropertyInfoCallback, once the property settings arrive.
            tncCheckBox = findViewById(R.id.tncCheckBox);
            scrollView = findViewById(R.id.scrollView);
            subjectField = findViewById(R.id.subjectField);
            messageTextView = findViewById(R.id.messageTextView);
            messageEditText = findViewById(R.id.messageEditText);
            submitButton = findViewById(R.id.submitButton);
            submitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    feedbackAdd();
                }
            });
            attachmentTextView = findViewById(R.id.attachmentTextView);
            attachImageButton = findViewById(R.id.attachImageButton);
            attachButton = findViewById(R.id.attachButton);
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
            // The main attach button is also the first slot, so the order of this list is the
            // order in which attachments are numbered and sent.
            attachImageButtons.add(attachImageButton);
            attachImageButtons.add((ImageButton) findViewById(R.id.attachImageButton2));
            attachImageButtons.add((ImageButton) findViewById(R.id.attachImageButton3));
            attachImageButtons.add((ImageButton) findViewById(R.id.attachImageButton4));
            attachImageButtons.add((ImageButton) findViewById(R.id.attachImageButton5));
            attachImageButtons.add((ImageButton) findViewById(R.id.attachImageButton6));
            final Activity activity = this;
            // When Done is pressed on the unit number field, the user is warned if that number is
            // not among all known units. Returning false leaves the Done action unconsumed, so its
            // default handling still runs.
            getUnitNoField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String unitNo = getUnitNoField().getText().toString();
                        if (!unitExistsInAll(unitNo)) {
                            UIUtils.alert((BaseActivity) activity, null, unitNoDoesNotExistMessage(unitNo));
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
        try {
            // settingsMessage is assigned only when a property-info reply succeeds. While it is
            // still null, each resume requests the settings again.
            if (settingsMessage == null) {
                loadPropertyInfo();
            }
            // Residences are fetched only when both unit lists are empty, so coming back to the
            // screen after they load does not fetch them again.
            if (getUnitNos().isEmpty() && getAllUnitNos().isEmpty()) {
                loadResidences();
            }
        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    // attach image
    public void addImage() {
        try {
            // When either check fails, the flow stops here. cameraPermissionGranted and
            // externalStoragePermissionGranted call addImage again, so both checks run anew and
            // the picker opens only once both pass.
            if (!checkExternalStoragePermissions()) {
                return;
            }
            if (!checkCameraPermissions()) {
                return;
            }
            Intent pickImageIntent = ImagePicker.getPickImageIntent(this, "Attach Image");
            startActivityForResult(pickImageIntent, REQUEST_CODE_PICK_IMAGE);
        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    public void cameraPermissionGranted() {
        addImage();
    }

    public void externalStoragePermissionGranted() {
        addImage();
    }

    /**
     * Returns the first slot in list order whose visibility is not VISIBLE, or null when every
     * slot is showing. For example, with slots 1 and 2 visible, it returns slot 3.
     */
    ImageButton nextUnusedAttachImageButton() {
        for (ImageButton attachImageButton : attachImageButtons) {
            if (attachImageButton.getVisibility() != View.VISIBLE) {
                return attachImageButton;
            }
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            try {
                // The attachmentBitmap field holds only the latest pick. Earlier picks live only
                // in the slot views they were placed into.
                attachmentBitmap = ImagePicker.getImageFromResult(this, resultCode, data);
                ImageButton nextPane = nextUnusedAttachImageButton();
                if (nextPane != null) {
                    nextPane.setImageBitmap(attachmentBitmap);
                    nextPane.setVisibility(View.VISIBLE);
                    // After the last free slot is filled, the attach button is hidden so no more
                    // picks are offered. The else branch covers a result that arrives when every
                    // slot is already full.
                    if (nextUnusedAttachImageButton() == null) {
                        attachButton.setVisibility(View.GONE);
                    }
                } else {
                    attachButton.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                App.handleException(this, ex);
            }
        }
    }

    // add feedback
    void feedbackAdd() {
        try {
            // Nothing is built or sent unless the terms check passes.
            if (!validateTNCCheckBox()) {
                return;
            }
            // parameters:
            // username
            // token
            // propertyid
            // subject
            // message
            // unitno
            // jsonformat
            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);
            PropertyResidence currentProperty = App.getCurrentProperty(this);
            // When the current property has no id, "0" is sent instead.
            String propertyid = (currentProperty.getId() != null) ? currentProperty.getId() : "0";
            String subject = subjectField.getText().toString();
            String message = messageEditText.getText().toString();
            String unitno = getUnitNoField().getText().toString();
            OkHttpClient client = App.makeOkHttpClient();
            MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("username", username)
                    .addFormDataPart("token", token)
                    .addFormDataPart("propertyid", propertyid)
                    .addFormDataPart("subject", subject)
                    .addFormDataPart("message", message)
                    .addFormDataPart("unitno", unitno)
                    .addFormDataPart("jsonformat", "1");
            // attachmentIndex counts only the parts actually added, so numbering has no gaps when
            // a visible slot yields no bitmap.
            int attachmentIndex = 1;
            for (ImageButton attachImageButton : attachImageButtons) {
                if (attachImageButton.getVisibility() == View.VISIBLE) {
                    Bitmap attachmentBitmap = null;
                    try {
                        // A slot whose drawable is not a BitmapDrawable throws a
                        // ClassCastException here. The error is logged and that slot is skipped
                        // rather than failing the whole submit.
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) attachImageButton.getDrawable();
                        attachmentBitmap = bitmapDrawable.getBitmap();
                    } catch (Exception ex) {
                        App.logError("Error getting bitmap", ex);
                    }
                    if (attachmentBitmap != null) {
                        // Each bitmap is written as a JPEG at quality 80, with a name built from
                        // its attachment index, and the resulting file becomes the part's body.
                        File imageFile = ImageUtils.saveBitmapAsJpeg(this,
                                attachmentBitmap, "attachment" + attachmentIndex,
                                "jpg", 80);
                        MediaType jpegMediaType = MediaType.parse("image/jpeg");
                        // the first attachment is sent as "image", the rest as "image2", "image3", ...
                        String paramName = "image" + attachmentIndex;
                        // For example, three usable slots produce the parts image/img1.jpg,
                        // image2/img2.jpg and image3/img3.jpg.
                        if (attachmentIndex == 1) {
                            paramName = "image";
                        }
                        String filename = "img" + attachmentIndex + ".jpg";
                        App.logInfo("attachment paramName=" + paramName + ", filename=" + filename);
                        multipartBodyBuilder.addFormDataPart(paramName, filename,
                                RequestBody.create(jpegMediaType, imageFile));
                        attachmentIndex++;
                    }
                }
            }
            MultipartBody multipartBody = multipartBodyBuilder.build();
            Request request = new Request.Builder()
                    .url(App.URL_FEEDBACK_ADD)
                    .post(multipartBody)
                    .build();
            // The dialog is dismissed in both callbacks before the reply is handled, so it closes
            // whether the request succeeds or fails.
            final ProgressDialog progressDialog = UIUtils.showLoadingDialog(this, "Submitting...");
            // enqueue runs the request off the calling thread, and OkHttp calls the callback from
            // its own background thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    progressDialog.dismiss();
                    feedbackAddCallback(call, null, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    progressDialog.dismiss();
                    feedbackAddCallback(call, response, null);
                }
            });
        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    /**
     * A transport error is rethrown so it reaches the same catch as a bad body or bad JSON. When
     * "success" is "Y", the server's message is shown in a success dialog; any other value shows
     * it in an error alert.
     */
    void feedbackAddCallback(Call call, Response response, IOException e) {
        try {
            if (e != null) {
                throw e;
            }
            // string() reads the whole response body into memory, and the body can be consumed
            // only once.
            String responseStr = response.body().string();
            App.logInfo("responseStr = " + responseStr);
            JSONObject jsonObject = new JSONObject(responseStr);
            String success = JSONUtils.getString(jsonObject, "success");
            String message = JSONUtils.getString(jsonObject, "message");
            if ("Y".equals(success)) {
                showSuccessDialog(message);
            } else {
                UIUtils.alert(this, "Error", message);
            }
        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    private void loadPropertyInfo() {
        try {
            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);
            PropertyResidence currentProperty = App.getCurrentProperty(this);
            String propertyid = (currentProperty.getId() != null) ?
                    currentProperty.getId() : "0";
            OkHttpClient client = App.makeOkHttpClient();
            RequestBody formBody = new FormBody.Builder()
                    .add("username", username)
                    .add("token", token)
                    .add("propertyid", propertyid)
                    .add("formtype", "11")
                    .build();
            Request request = new Request.Builder()
                    .url(App.URL_PROPERTY_INFO)
                    .post(formBody)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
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

    private void loadPropertyInfoCallback(Call call, Response response, IOException ex) {
        try {
            if (ex != null) {
                throw ex;
            }
            String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);
            JSONObject jsonObject = new JSONObject(responseStr);
            // getString throws when "success" is missing, which sends the reply to the catch block
            // just like a failed request.
            String success = jsonObject.getString("success");
            String message = null;
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            }
            if ("Y".equals(success)) {
                settingsMessage = JSONUtils.getString(jsonObject, "settings.message");
                tncmessage = JSONUtils.getString(jsonObject, "settings.tncmessage");
                // Only the exact string "1" enables the checkbox. A missing value or any other
                // value hides it.
                if ("1".equals(JSONUtils.getString(jsonObject, "settings.tnccheckbox"))) {
                    showTNCCheckBox = true;
                } else {
                    showTNCCheckBox = false;
                }
            }
        } catch (Exception e) {
            App.handleException(this, e);
        } finally {
            // The finally block updates the terms views on the UI thread even after a failure. In
            // that case it uses whatever values were set before, so on a failed first load
            // settingsMessage is still null and the text view is hidden.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    App.logInfo("settings.message=" + settingsMessage);
                    if (!TextUtils.isEmpty(settingsMessage)) {
                        if (tncTextView != null) {
                            tncTextView.setText(settingsMessage);
                            tncTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        tncTextView.setVisibility(View.GONE);
                    }
                    tncCheckBox.setVisibility((showTNCCheckBox) ? View.VISIBLE : View.GONE);
                    tncCheckBox.setText(tncmessage);
                }
            });
        }
    }

}
