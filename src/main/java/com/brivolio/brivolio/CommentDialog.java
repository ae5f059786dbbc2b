/*
 * Shows a dialog where the user types a comment on the record named by defectid and formtype,
 * optionally attaches an image, and submits it as a multipart POST to App.URL_ADD_COMMENT with the
 * stored username and token. callingActivity handles permission requests, starts the image picker,
 * hosts the loading dialog and runs UI work back on the main thread. Callers set defectid and
 * formtype before submit, and attachmentBitmap is read only at submit time. The response is parsed
 * on the OkHttp callback thread in addCommentCallback, which closes the dialog and notifies
 * CommentDialogListener when the server reports success.
 */
package com.brivolio.brivolio;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.dalvelor.ImagePicker;
import org.dalvelor.ImageUtils;
import org.dalvelor.UIUtils;

public class CommentDialog extends Dialog implements View.OnClickListener {
    /**
     * Notified after a successful submit; may be null.
     */
    CommentDialogListener commentDialogListener;
    View.OnClickListener dialogClickListener;
    /**
     * Activity that owns permission requests and picker results; only the three-argument
     * constructor sets it.
     */
    private Activity callingActivity;
    private EditText commentEditText;
    private Button cancelButton;
    private Button submitButton;
    private String defectid;
    private String formtype;
    private TextView attachmentTextView;
    public Button attachButton;
    public ImageButton attachImageButton;
    /**
     * Image sent with the comment; when it is null the request has no image part.
     */
    public Bitmap attachmentBitmap;
    /**
     * Request code for the picker started by addImage; the result arrives in callingActivity's
     * onActivityResult, not in this dialog.
     */
    public static final int REQUEST_CODE_ATTACH_IMAGE = 24103;


    /**
     * While false, permissions are requested directly and the rationale alerts in the check
     * methods are not shown.
     */
    private boolean usePermissionRationale = false;


    public CommentDialogListener getCommentDialogListener() {
        return commentDialogListener;
    }

    public void setCommentDialogListener(CommentDialogListener commentDialogListener) {
        this.commentDialogListener = commentDialogListener;
    }

    /**
     * Leaves callingActivity null, so the methods that use it need the three-argument constructor.
     */
    public CommentDialog(Context context) {
        super(context);
    }

    public CommentDialog(Context context, Activity callingActivity, View.OnClickListener dialogClickListener) {
        super(context);
        this.callingActivity = callingActivity;
        this.dialogClickListener = dialogClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commentdialog);
        // Only touches outside are ignored; the back key can still cancel the dialog.
        setCanceledOnTouchOutside(false);

        this.commentEditText = (EditText) this.findViewById(R.id.commentEditText);
        this.cancelButton = (Button) this.findViewById(R.id.cancelButton);
        this.submitButton = (Button) this.findViewById(R.id.submitButton);
        this.attachmentTextView = (TextView) this.findViewById(R.id.attachmentTextView);
        this.attachImageButton = (ImageButton) this.findViewById(R.id.attachImageButton);
        this.attachButton = (Button) this.findViewById(R.id.attachButton);

        // The image button and the text button both start the same picker flow.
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

        // Cancel and submit share onClick, which tells them apart by object identity.
        this.cancelButton.setOnClickListener(this);
        this.submitButton.setOnClickListener(this);
    }

    public String getDefectid() {
        return defectid;
    }

    public void setDefectid(String defectid) {
        this.defectid = defectid;
    }

    public String getFormtype() {
        return formtype;
    }

    public void setFormtype(String formtype) {
        this.formtype = formtype;
    }

    /**
     * Storage permission is checked first, and camera only when storage is already granted; when
     * either is missing a request is made and nothing is opened on this tap.
     */
    public void addImage() {
        final Activity atv = this.callingActivity;
        try {
            boolean granted = checkExternalStoragePermissions();
            if (granted) {
                granted = checkCameraPermissions();

                if (granted) {
                    Intent intent = ImagePicker.getPickImageIntent(atv, "Attach Image");
                    atv.startActivityForResult(intent, REQUEST_CODE_ATTACH_IMAGE);
                }
            }

        } catch (Exception e) {
            App.handleException(atv, e);
        }
    }

    @Override
    public void onClick(View v) {
        final Activity atv = this.callingActivity;
        try {

            if (this.cancelButton == v) {
                this.dismiss();
            } else if (this.submitButton == v) {
                addComment();
            }
        } catch (Exception e) {
            App.handleException(atv, e);
        }
    }

    /**
     * Returns true only when CAMERA is already granted; otherwise it starts a request with
     * BaseActivity.MY_PERMISSIONS_REQUEST_CAMERA and returns false, as it also does on any
     * exception.
     */
    public boolean checkCameraPermissions() {
        try {
            final Activity atv = this.callingActivity;
            boolean cameraPermissionDeniedFlag = ContextCompat.checkSelfPermission(
                    atv, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
            if (cameraPermissionDeniedFlag) {
                if (usePermissionRationale &&
                        ActivityCompat.shouldShowRequestPermissionRationale(
                                atv,
                                Manifest.permission.CAMERA)) {
                    UIUtils.alert(
                            atv,
                            "Permission Required",
                            "Please grant access to the camera to take photos.",
                            "Allow",
                            "Deny",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(
                                            atv,
                                            new String[]{Manifest.permission.CAMERA},
                                            BaseActivity.MY_PERMISSIONS_REQUEST_CAMERA);
                                }
                            },
                            null);
                } else {
                    ActivityCompat.requestPermissions(
                            atv,
                            new String[]{Manifest.permission.CAMERA},
                            BaseActivity.MY_PERMISSIONS_REQUEST_CAMERA);
                }
            } else{
                return true;
            }
        } catch (Exception e) {
            App.logError("checkCameraPermission() failed: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Follows the pattern of checkCameraPermissions for WRITE_EXTERNAL_STORAGE and requests with
     * MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE.
     */
    public boolean checkExternalStoragePermissions() {
        try {
            final Activity atv = this.callingActivity;
            boolean externalStoragePermissionDeniedFlag = ContextCompat.checkSelfPermission(
                    atv,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            if (externalStoragePermissionDeniedFlag) {
                if (usePermissionRationale &&
                        ActivityCompat.shouldShowRequestPermissionRationale(
                                atv,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    UIUtils.alert(
                            atv,
                            "Permission Required",
                            "Please grant access to external storage to allow selection of photos.",
                            "Allow",
                            "Deny",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    App.logInfo("Calling ActivityCompat.requestPermissions for WRITE_EXTERNAL_STORAGE");
                                    ActivityCompat.requestPermissions(
                                            atv,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            BaseActivity.MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
                                }
                            },
                            null);
                } else {
                    App.logInfo("Calling ActivityCompat.requestPermissions for WRITE_EXTERNAL_STORAGE");
                    ActivityCompat.requestPermissions(
                            atv,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            BaseActivity.MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
                }
            } else{
                return true;
            }
        } catch (Exception e) {
            App.logError("checkExternalStoragePermissions() failed: " + e.getMessage(), e);
        }
        return false;
    }


    /**
     * Builds and sends the request asynchronously with form fields username, token, rid
     * (defectid), type (formtype) and message, plus an image part when an attachment exists.
     */
    private void addComment() {
        final Activity atv = this.callingActivity;
        try {
            String username = App.getString(atv, "KEY_USERNAME", null);
            String token = App.getString(atv, "KEY_TOKEN", null);
            String defectid = this.defectid;
            String formtype = this.formtype;
            String comment = this.commentEditText.getText().toString();
            OkHttpClient client = App.makeOkHttpClient();
            String url = App.URL_ADD_COMMENT;
            App.logInfo("url=" + url);
            MultipartBody.Builder postBody = new MultipartBody.Builder().setType(MultipartBody.FORM).
                    addFormDataPart("username", username).
                    addFormDataPart("token", token).
                    addFormDataPart("rid", defectid).
                    addFormDataPart("type", formtype).
                    addFormDataPart("message", comment);
            if (attachmentBitmap != null) {
                // The bitmap is saved through ImageUtils as a quality-80 JPEG, and the returned
                // file is uploaded as attachment.jpg.
                File file = ImageUtils.saveBitmapAsJpeg(
                        atv,
                        attachmentBitmap,
                        "attachment",
                        "jpg",
                        80);
                postBody = postBody.addFormDataPart("image", "attachment.jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), file));
            }
            RequestBody requestBody = postBody.build();
            Request request = new Request.Builder().url(url).post(requestBody).build();

            // The loading dialog is dismissed in both OkHttp callbacks, so it closes on failure as
            // well as on any response.
            final ProgressDialog dialog = UIUtils.showLoadingDialog(atv, "Submitting...");
            Call call = client.newCall(request);
            // Cancel stays disabled while the request is in flight and is enabled again in
            // addCommentCallback.
            this.cancelButton.setEnabled(false);
            // enqueue returns at once, and the callbacks run on an OkHttp worker thread, not the
            // UI thread.
            call.enqueue(new Callback() {
                             @Override
                             public void onFailure(Call call, IOException e) {
                                 dialog.dismiss();
                                 addCommentCallback(call, null, e);
                             }

                             @Override
                             public void onResponse(Call call, final Response response) throws IOException {
                                 dialog.dismiss();

                                 addCommentCallback(call, response, null);
                             }
                         }
            );
        } catch (Exception e) {
            App.handleException(atv, e);
        }
    }


    /**
     * Runs on the OkHttp thread, so each UI change is posted with runOnUiThread. A network failure
     * is rethrown so it reaches the same App.handleException path as parsing errors.
     */
    private void addCommentCallback(
            Call call, final Response response, final IOException exception) {
        final Activity atv = this.callingActivity;
        try {
            atv.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommentDialog.this.cancelButton.setEnabled(true);

                }
            });

            if (exception != null) {
                throw exception;
            }
            // Reads the whole body as text; a body that is not JSON or lacks "success" throws
            // JSONException and goes to handleException.
            String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);

            final JSONObject responseJsonObject = new JSONObject(responseStr);
            final String success = responseJsonObject.getString("success");


            final String message;
            // message is optional, and when it is absent the success toast and the error alert
            // receive null.
            if (responseJsonObject.has("message")) {
                message = responseJsonObject.getString("message");
            } else {
                message = null;
            }

            if (responseJsonObject.has("status")) {
                responseJsonObject.getString("status");
            }

            // Only the exact string Y counts as success; any other value, such as N or true, shows
            // the error alert and keeps the dialog open.
            if ("Y".equals(success)) {
                atv.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(atv, message, Toast.LENGTH_SHORT).show();
                        CommentDialog.this.dismiss();
                    }
                });

                // The listener is called on the OkHttp thread, possibly before the posted dismiss
                // has run.
                if (commentDialogListener != null) {
                    commentDialogListener.commentAdded(this);
                }
            } else {
                UIUtils.alert(atv, "Error", message);
            }

        } catch (Exception e) {
            App.handleException(atv, e);
        }
    }


    /**
     * Receives the dialog after the server accepts a comment.
     */
    public interface CommentDialogListener {
        void commentAdded(CommentDialog dialog);
    }
}
