/*
 * Shows one billing record: fetches its data from the server, displays its web page and comments
 * in two WebViews, and lets the user change its status, comment on it, delete it, upload a receipt
 * image or open a payment page. Each onResume posts to the billing-info endpoint; the response
 * fills the shared billing and viewer objects, resets loaded and calls refreshLayout. That first
 * refreshLayout pass loads the billing page. When the page finishes, onPageFinished sets loaded
 * and calls refreshLayout again, which then shows the action controls the viewer flags allow and
 * loads comments. Network replies arrive on OkHttp background threads, so view changes are posted
 * with runOnUiThread.
 */
package com.brivolio.brivolio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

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
import org.dalvelor.CallbackAdapter;
import org.dalvelor.ImagePicker;
import org.dalvelor.ImageUtils;
import org.dalvelor.JSONUtils;
import org.dalvelor.UIUtils;

/**
 * Acts as its own CommentDialog listener, so commentAdded runs after the comment dialog reports a
 * new comment.
 */
public class BillingDetailsActivity extends BaseActivity implements CommentDialog.CommentDialogListener {
    /**
     * Request code for the receipt image picker; onActivityResult uses it to tell receipt images
     * apart from images picked for the comment dialog.
     */
    public static final int REQUEST_CODE_PICK_IMAGE = 24102;
    private WebView webView;
    /**
     * Record id read from the intent; sent as billingid, id or formid depending on the request.
     */
    private String defectid;
    /**
     * Form type sent with every request; defaults to "10" when the intent carries none.
     */
    private String type;
    private WebView commentsWebView;
    private Button resolveButton;
    private ImageButton deleteButton;
    private Button gatewayButton;
    private Button submitButton;
    private ImageButton attachImageButton;
    private Button attachButton;
    private CommentDialog commentDialog;
    private FrameLayout resolveContainer;
    private FrameLayout commentContainer;
    /**
     * Chooses between the two refreshLayout passes: false means the billing page still has to be
     * loaded, true means the page is shown and buttons can be applied. onPageFinished sets it;
     * each new billing-info response clears it.
     */
    private boolean loaded;
    /**
     * The billing webviewurl captured by refreshLayout; changeStatusCallback reloads it after a
     * status change.
     */
    private String url;
    private boolean ismanager;
    private boolean isadmin;
    private boolean istenant;
    private boolean issuppliermanager;
    /**
     * Per-user permission flags from the billing-info response; a flag counts as set only when its
     * value is exactly "Y".
     */
    private JSONObject viewer;
    private ScrollView scrollView;
    /**
     * The billing object from the last successful billing-info response; source of the page URL,
     * the comments URL and the id used for payment and receipt uploads.
     */
    private JSONObject billing;
    private View paymentContainer;
    private ProgressBar progressBar;
    /**
     * Receipt image picked by the user; billingUploadReceipt refuses to submit while it is null.
     */
    private Bitmap attachmentBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_billing_details);
        try {

            // The toolbar title falls back to the app name when the intent has no title.
            String title = (String) getIntent().getSerializableExtra("title");
            if (title == null) {
                title = getResources().getString(R.string.app_name);
            }
            // The terms checkbox gets its visibility and text only after billing info arrives, in
            // loadBillingInfoCallback.
            tncCheckBox = findViewById(R.id.tncCheckBox);

            progressBar = findViewById(R.id.progressBar);
            paymentContainer = findViewById(R.id.paymentContainer);
            // Payment controls start hidden; refreshLayout shows them only after the page has
            // loaded and the viewer allows attaching or paying.
            paymentContainer.setVisibility(View.GONE);

            submitButton = findViewById(R.id.submitButton);
            submitButton.setVisibility(View.GONE);

            url = (String) getIntent().getSerializableExtra("url");

            // These flags test only whether the extra is present, so any non-null value enables
            // them, including a boxed false.
            boolean homeButtonEnabled = (getIntent().getSerializableExtra("homeButtonEnabled") != null);
            boolean homeAsUp = (getIntent().getSerializableExtra("homeAsUp") != null);
            setCommonToolbar(title, homeButtonEnabled, homeAsUp);

            // The status extra is only logged; the button label is always the change-status string
            // whatever status is passed.
            String status = getIntent().getStringExtra("status");
            resolveButton = findViewById(R.id.resolveButton);
            Resources res = getResources();
            App.logInfo("status=" + status);
            String changeStatus = res.getString(R.string.text_change_status);
            resolveButton.setText(changeStatus);

            defectid = getIntent().getStringExtra("defectid");

            type = getIntent().getStringExtra("type");
            // Default form type used when the caller did not pass one.
            if (type == null)
                type = "10";

            // The scroll view stays hidden until the billing page finishes loading.
            scrollView = (ScrollView) findViewById(R.id.scrollView);
            scrollView.setVisibility(View.GONE);
            // One WebChromeClient instance is shared by the billing WebView and the comments
            // WebView.
            WebChromeClient webChromeClient = new WebChromeClient();
            webView = (WebView) findViewById(R.id.webView);
            if (webView == null)
                App.logInfo("onCreate() webView is null!?");
            webView.getSettings().setJavaScriptEnabled(true);
            // A fully transparent background lets the layout show through the web content.
            webView.setBackgroundColor(0x00000000);
            webView.setWebChromeClient(webChromeClient);

            commentsWebView = (WebView) findViewById(R.id.commentsWebView);
            commentsWebView.getSettings().setJavaScriptEnabled(true);
            commentsWebView.setBackgroundColor(0x00000000);
            commentsWebView.setWebChromeClient(webChromeClient);

            // The JavaScript bridge and the WebViewClient are installed before any URL is loaded,
            // so the first page already has both.
            setupJavaScriptInterface();
            setupWebViewClient();

            resolveContainer = (FrameLayout) findViewById(R.id.resolveContainer);
            // Tapping the status area opens the status picker; the area is hidden until
            // refreshLayout finds the statusbutton flag.
            resolveContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptChangeStatus();
                }

            });

            resolveContainer.setVisibility(View.GONE);

            commentContainer = (FrameLayout) findViewById(R.id.commentContainer);
            // Opens the comment dialog; hidden until the viewer has the commentbutton flag.
            commentContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptComment();
                }

            });

            commentContainer.setVisibility(View.GONE);

            deleteButton = (ImageButton) findViewById(R.id.deleteButton);
            // Delete asks for confirmation first; the request is only sent from the dialog's
            // Delete button.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                        promptRemoveForm();

                }
            });

            deleteButton.setVisibility(View.GONE);

            attachImageButton = (ImageButton) findViewById(R.id.attachImageButton);
            attachButton = (Button) findViewById(R.id.attachButton);
            // Both attach controls open the same picker; after a pick the image button shows the
            // preview and the text button is hidden.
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

            gatewayButton = findViewById(R.id.gatewayButton);
            // Asks the server for a payment page URL for this billing record.
            gatewayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getBillingPaymentURL();
                }
            });

            submitButton = findViewById(R.id.submitButton);
            // Uploads the picked receipt image for this billing record.
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    billingUploadReceipt();
                }
            });

        }
        catch (Exception ex) {
            // Any failure while wiring up views is passed to App.handleException instead of
            // crashing onCreate.
            App.handleException(this, ex);
        }
    }

    /**
     * Sets a client on the billing WebView that toggles the loading state and routes special
     * links, and gives the comments WebView its own MyWebViewClient.
     */
    public void setupWebViewClient() {
        try {
            final BaseActivity activity = this;
            // Intercept invoice, payment and attachment links instead of
            // letting the webview navigate to them
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Set before refreshLayout so the second pass applies the viewer flags instead
                    // of loading the page again.
                    loaded = true;





                    if (activity == null)
                        return;
                    // Reverses the hiding done in onPageStarted and swaps the progress bar for the
                    // content.
                    view.setVisibility(View.VISIBLE);
                    ProgressBar progressBar = activity.findViewById(R.id.progressBar);
                    if (progressBar != null)
                        progressBar.setVisibility(View.INVISIBLE);

                    if (scrollView != null)
                        scrollView.setVisibility(View.VISIBLE);

                    // With loaded now true, this pass shows the allowed buttons and loads the
                    // comments.
                    refreshLayout();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Each page load hides the WebView and scroll view and shows the progress bar
                    // until onPageFinished runs.
                    view.setVisibility(View.INVISIBLE);
                    ProgressBar progressBar = activity.findViewById(R.id.progressBar);
                    if (progressBar != null)
                        progressBar.setVisibility( View.VISIBLE);
                    if (scrollView != null)
                        scrollView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Makes the WebView visible again so the error page is not hidden, and shows
                    // the error code and description in a long toast.
                    view.setVisibility(View.VISIBLE);
                    String message = "Your Internet Connection May not be active Or " + errorCode + " description=" + description;
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    App.logInfo(getClass() + " shouldOverrideUrlLoading url=" + url);
                    // Links are matched by substring: invoice PDFs open in an external viewer,
                    // billplz.com links open in BaseWebViewActivity, attachment links open
                    // GalleryActivity, and anything else returns false so the WebView loads it
                    // itself. Returning true stops this WebView from navigating.
                    if (url.contains("billinginvoice.pdf")) {
                        handlePDFLink(url);
                        return true;
                    }
                    else if (url.contains("billplz.com")) {
                        String title = "Receipt";
                        boolean backButtonEnabled = true;
                        boolean homeAsUpEnabled = true;
                        BaseWebViewActivity.startBaseWebViewActivity(BillingDetailsActivity.this, url, title, backButtonEnabled, homeAsUpEnabled);
                        return true;
                    }
                    else if (url.contains("api/attachments")) {
                        url = url.replaceAll("app://", App.SCHEME);
                        App.logInfo("attachmentsURL=" + url);
                        Intent intent = new Intent(activity, GalleryActivity.class);
                        intent.putExtra("attachmentsURL", url);
                        activity.startActivity(intent);
                        // The gallery opens with a slide-in-from-right transition supplied by
                        // BaseActivity.
                        activity.slideInFromRightTransition();
                        return true;
                    }
                    else
                        return false;

                }
            });

            // The comments WebView uses MyWebViewClient, so the link routing above does not apply
            // to comment pages.
            commentsWebView.setWebViewClient(new MyWebViewClient(this));
        }
        catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    /**
     * Loads the comments page from the billing object's webcommentsurl; when that value is empty
     * or null nothing is loaded and the comments view keeps its current content.
     */
    void loadComments() {
        String webCommentsURL = JSONUtils.getString(billing, "webcommentsurl");
        App.logInfo("webcommentsurl=" + webCommentsURL);
        if (!TextUtils.isEmpty(webCommentsURL)) {
            commentsWebView.loadUrl(webCommentsURL);
        }
    }
    /**
     * Runs in two passes keyed on loaded: before the page has loaded it loads the billing
     * webviewurl, and after that it shows or hides each control from the viewer flags. It can be
     * called from an OkHttp callback thread, so all view work is posted with runOnUiThread.
     */
    void refreshLayout() {
        try {
            App.logInfo(getClass() + " refreshLayout()");
            // Nothing happens until a billing-info response has supplied viewer.
            if (viewer != null) {
                // Each flag is true only when its value equals "Y"; any other value hides the
                // matching control.
                isadmin = JSONUtils.getString(viewer, "isadmin").equals("Y");
                ismanager = JSONUtils.getString(viewer, "ismanager").equals("Y");
                istenant = JSONUtils.getString(viewer, "istenant").equals("Y");
                final boolean commentbutton = JSONUtils.getString(viewer, "commentbutton").equals("Y");
                final boolean submitbutton = JSONUtils.getString(viewer, "submitbutton").equals("Y");
                final boolean attachbutton = JSONUtils.getString(viewer, "attachbutton").equals("Y");
                final boolean statusbutton = JSONUtils.getString(viewer, "statusbutton").equals("Y");
                final boolean deletebutton = JSONUtils.getString(viewer, "deletebutton").equals("Y");
                final boolean fpxbutton = JSONUtils.getString(viewer, "fpxbutton").equals("Y");

                // The page URL is read again on every call, so a new billing response can point
                // the WebView at a different page.
                this.url = JSONUtils.getString(billing, "webviewurl");

                App.logInfo(getClass() + " url=" + url);
                // First pass: load the page. onPageFinished sets loaded and calls back here for
                // the second pass.
                if (!loaded) {


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            webView.loadUrl(url);
                        }
                    });

                }
                else {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The payment area is shown when either attaching or paying is
                            // allowed; for example attachbutton "Y" with fpxbutton "N" shows it
                            // with only the attach and submit controls.
                            App.setViewVisible(paymentContainer, attachbutton || fpxbutton);
                            // While a picked image is previewed, the text attach button is left
                            // hidden so it does not reappear beside the preview.
                            if (attachImageButton.getVisibility() != View.VISIBLE)
                                App.setViewVisible(attachButton, attachbutton);

                            App.setViewVisible(submitButton, submitbutton);


                            App.setViewVisible(commentContainer, commentbutton);


                            App.setViewVisible(resolveContainer, statusbutton);


                            App.setViewVisible(deleteButton, deletebutton);



                            App.setViewVisible(gatewayButton, fpxbutton);

                            // Comments are loaded only when the comments WebView is not currently
                            // visible.
                            if (commentsWebView.getVisibility() != View.VISIBLE) {
                                loadComments();
                            }
                        }
                    });

                }
            }
        }
        catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    @Override
    public void onResume() {
        // Billing info is fetched on every resume, so returning from the payment page, gallery or
        // PDF viewer shows the latest state.
        super.onResume();
        try {
            webView.onResume();
            loadBillingInfo();
        }
        catch (Exception ex) {
            App.logError("Resume webView failed", ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            webView.onPause();
        } catch (Exception ex) {
            App.logError("Pausing webView failed", ex);
        }
    }

    /**
     * Posts the stored username and token with type and billingid to App.URL_BILLING_INFO.
     * FORCE_NETWORK skips the HTTP cache so every resume gets fresh data.
     */
    private void loadBillingInfo() {
        try {

            String username = App.getString(this, "KEY_USERNAME",null);
            String token = App.getString(this, "KEY_TOKEN",null);
            String id = defectid;
            String type = this.type;

            String requestURL = App.URL_BILLING_INFO;

            OkHttpClient httpClient = App.makeOkHttpClient();

            App.logInfo("url=" + requestURL);

            RequestBody formBody = new FormBody.Builder()
                    .add("username", username)
                    .add("token", token)
                    .add("type", type)
                    .add("billingid", id)
                    .build();

            Request request = new Request.Builder()
                    .url(requestURL)
                    .post(formBody)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();

            // The progress bar is hidden on the UI thread whether the call succeeded or failed;
            // parsing then runs on the callback thread.
            httpClient.newCall(request).enqueue(new CallbackAdapter() {
                @Override
                public void onFinished(Call call, Response response, final IOException ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility( View.GONE);
                        }
                    });

                    loadBillingInfoCallback(call, response, ex);
                }
            });

        }
        catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    /**
     * Parses the billing-info reply. A transport error is rethrown into the catch, and only a
     * success value of "Y" updates the terms settings, viewer and billing. Any other value shows
     * the server's message, which may be null.
     */
    private void loadBillingInfoCallback(Call call, Response response, IOException ex) {
        try {
            if (ex != null)
                throw ex;

            String responseStr = response.body().string();

            App.logInfo("responseStr=" + responseStr);

            JSONObject jsonMap = new JSONObject(responseStr);

            String success = jsonMap.getString("success");
            String message = null;
            if (jsonMap.has("message"))
                message = jsonMap.getString("message");

            if ("Y".equals(success)) {
                // The dotted keys are passed to JSONUtils to read values nested under "settings";
                // the checkbox is shown only when tnccheckbox is exactly "1".
                tncmessage = JSONUtils.getString(jsonMap, "settings.tncmessage");
                showTNCCheckBox = "1".equals(JSONUtils.getString(jsonMap, "settings.tnccheckbox"));

                if (jsonMap.has("viewer"))
                    viewer = jsonMap.getJSONObject("viewer");


                if (jsonMap.has("billing")) {
                    billing = jsonMap.getJSONObject("billing");
                    // Clearing loaded makes refreshLayout reload the page from the new billing
                    // object rather than just toggling buttons; the buttons are applied after that
                    // load finishes.
                    loaded =false;
                    refreshLayout();
                } else {
                    UIUtils.alert(this, "Error Loading Billing Info", "No billing information");
                }
            }
            else {
                UIUtils.alert(this, "Error Loading Billing Info", message);
            }
        }
        catch (Exception ex2) {
            App.handleException(this, ex2);
        }
        finally {

            // Runs in finally, so the terms checkbox is updated even after a failed or unparsable
            // reply, using whatever message and visibility values are held at that point.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tncCheckBox.setVisibility(showTNCCheckBox ? View.VISIBLE : View.GONE);
                    tncCheckBox.setText(tncmessage);
                }
            });
        }
    }

    /**
     * Opens the image chooser only after both storage and camera permission checks pass; when a
     * check returns false the method stops, and the permission-granted callbacks below call it
     * again, which re-runs both checks.
     */
    public void addImage() {
        try {

            if (!checkExternalStoragePermissions())
                return;

            if (!checkCameraPermissions())
                return;

            final Intent chooserIntent = ImagePicker.getPickImageIntent(this, "Attach Image");
            startActivityForResult(chooserIntent, REQUEST_CODE_PICK_IMAGE);
        }
        catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    /**
     * Re-enters addImage once camera permission arrives, so the pick continues without another
     * tap.
     */
    @Override
    public void cameraPermissionGranted() {
        addImage();
    }

    /**
     * Re-enters addImage once storage permission arrives; addImage then still checks camera
     * permission.
     */
    @Override
    public void externalStoragePermissionGranted() {
        addImage();
    }
    /**
     * Routes picked images by request code: receipt picks go to attachmentBitmap and this screen's
     * preview, comment-dialog picks go to the open CommentDialog. A cancelled pick or any other
     * code leaves existing images unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                try {

                    // Replaces any earlier receipt image; only the last one picked is uploaded.
                    attachmentBitmap = ImagePicker.getImageFromResult(this, resultCode, data);

                    attachImageButton.setVisibility(View.VISIBLE);
                    attachButton.setVisibility(View.GONE);

                    attachImageButton.setImageBitmap(attachmentBitmap);
                }
                catch (Exception ex) {
                    App.handleException(this, ex);
                }
            }
        }
        else if (requestCode == CommentDialog.REQUEST_CODE_ATTACH_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                try {


                    // Depends on commentDialog having been created by promptComment, which started
                    // this pick.
                    commentDialog.attachmentBitmap = ImagePicker.getImageFromResult(this, resultCode, data);

                    commentDialog.attachImageButton.setVisibility(View.VISIBLE);
                    commentDialog.attachButton.setVisibility(View.GONE);
                    commentDialog.attachImageButton.setImageBitmap(commentDialog.attachmentBitmap);

                }
                catch (Exception ex) {
                    App.handleException(this, ex);
                }
            }
        }
    }

    /**
     * Offers three fixed statuses and sends the chosen one. The isFinishing check avoids showing a
     * dialog on an activity that is closing.
     */
    private void promptChangeStatus() {
        try {

            if (isFinishing())
                return;

            ArrayList<String> options = new ArrayList<>();
            options.add("Unpaid");
            options.add("Paid");
            options.add("Resolved");

            CharSequence[] items = options.toArray(new CharSequence[options.size()]);
            App.logInfo("items=" + items);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("Select Status");

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });


           builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The tapped index maps straight into options; for example which = 1 sends
                    // "Paid".
                    String status = options.get(which);
                    changeStatus(status);
                }
            });
            builder.setCancelable(true);
            builder.show();
        }
        catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    /**
     * Posts the chosen status with type and the record id to App.URL_CHANGE_STATUS, showing a
     * loading dialog until the reply arrives.
     */
    private void changeStatus(String status) {
        try {

            String username = App.getString(this, "KEY_USERNAME",null);
            String token = App.getString(this, "KEY_TOKEN",null);
            String defectid = this.defectid;
            String type = this.type;

            String statusToSend = status;
            // A status of "Resolve", in any letter case, is sent as "Resolved"; every other value
            // is sent as given.
            if (status.equalsIgnoreCase("Resolve"))
                statusToSend = "Resolved";

            String requestURL = App.URL_CHANGE_STATUS;

            OkHttpClient httpClient = App.makeOkHttpClient();

            App.logInfo("url=" + requestURL);

            RequestBody formBody = new FormBody.Builder()
                    .add("username", username)
                    .add("token", token)
                    .add("status", statusToSend)
                    .add("type", type)
                    .add("id", defectid)
                    .build();

            Request request = new Request.Builder()
                    .url(requestURL)
                    .post(formBody)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();

            // Show a dialog and do processing after it is dismissed
            final ProgressDialog progressDialog = UIUtils.showLoadingDialog(this);

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // The loading dialog is closed before the shared callback runs, on both the
                    // failure and the response path.
                    progressDialog.dismiss();
                    changeStatusCallback(call, null, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    progressDialog.dismiss();
                    changeStatusCallback(call, response, null);
                }
            });
        }
        catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    /**
     * On success shows the server message and reloads the current page on the UI thread. Because
     * loaded is still true, the reload's onPageFinished runs the button pass of refreshLayout
     * without fetching billing info again.
     */
    private void changeStatusCallback(Call call, Response response, IOException ex) {
        try {
            if (ex != null)
                throw ex;

            String responseStr = response.body().string();

            App.logInfo("responseStr=" + responseStr);

            JSONObject jsonMap = new JSONObject(responseStr);
            String success = jsonMap.getString("success");

            String message = null;
            if (jsonMap.has("message"))
                message = jsonMap.getString("message");

            String status = null;
            if (jsonMap.has("status"))
                status = jsonMap.getString("status");

            if ("Y".equals(success)) {
                UIUtils.alert(this, "Success", message);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(url);
                    }
                });
            }
            else {
                UIUtils.alert(this, "Error", message);
            }
        }
        catch (Exception ex2) {
            App.handleException(this, ex2);
        }
    }

    /**
     * A new dialog is made on every tap and kept in commentDialog so onActivityResult can hand it
     * an attached image; it receives the record id and form type for its own request.
     */
    void promptComment() {
        try {
            //show dialog
            commentDialog = new CommentDialog(this, this, null);
            commentDialog.setCommentDialogListener(this);
            commentDialog.setDefectid(defectid);
            commentDialog.setFormtype(type);
            commentDialog.show();




        }
        catch (Exception ex) {
            App.handleException(this, ex);
        }
    }



    /**
     * Reloads the comments page on the UI thread after the dialog reports a new comment.
     */
    @Override
    public void commentAdded(CommentDialog commentDialog) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadComments();
            }
        });
    }

    class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void submitForm(int lat, int lng) {
            // Only shows the received coordinates in a short toast.
            Toast.makeText(mContext, "lat=" + lat + ", lng=" + lng, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Exposes WebAppInterface to the page's JavaScript as "Android"
     */
    public void setupJavaScriptInterface() {
        try {

            if (webView == null)
                App.logInfo("webView is null!?");
            webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        }
        catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    /**
     * Asks for confirmation; only the Delete button calls removeForm, and Cancel does nothing.
     */
    private void promptRemoveForm() {
        try {

            UIUtils.alert(this, "Confirm Delete",
                    "Are you sure you want to delete?","Delete", "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeForm();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

        }
        catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    /**
     * Posts a delete for this record to App.URL_REMOVE_FORM, sending the record id as formid.
     */
    private void removeForm() {
        try {

            String username = App.getString(this, "KEY_USERNAME",null);
            String token = App.getString(this, "KEY_TOKEN",null);



            // The property id defaults to "0" when the current property has no id.
            String propertyId = "0";
            PropertyResidence currentProperty = App.getCurrentProperty(this);
            if (currentProperty.getId() != null)
                propertyId = currentProperty.getId();

            String formId = defectid;


            OkHttpClient httpClient = App.makeOkHttpClient();

            RequestBody formBody = new FormBody.Builder()
                    .add("username", username)
                    .add("token", token)
                    .add("propertyid", propertyId)
                    .add("type", type)
                    .add("formid", formId)
                    .build();

            Request request = new Request.Builder()
                    .url(App.URL_REMOVE_FORM)
                    .post(formBody)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();

            // Show a dialog and do processing after it is dismissed
            final ProgressDialog progressDialog = UIUtils.showLoadingDialog(this);

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException ex) {
                    progressDialog.dismiss();
                    removeFormCallback(call, null, ex);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    progressDialog.dismiss();
                    removeFormCallback(call, response, null);
                }
            });
        }
        catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    /**
     * On success shows a success dialog; otherwise shows the server message with no title.
     * Transport and parse errors go to App.handleException.
     */
    private void removeFormCallback(Call call, Response response, IOException ex) {
        try {
            if (ex != null)
                throw ex;

            String responseStr = response.body().string();

            App.logInfo("responseStr=" + responseStr);

            JSONObject jsonMap = new JSONObject(responseStr);
            String success = jsonMap.getString("success");

            String message = null;
            if (jsonMap.has("message"))
                message = jsonMap.getString("message");

            if ("Y".equals(success)) {
                showSuccessDialog("Deletion successful.");

            }
            else {
                UIUtils.alert(this, null, message);
            } 
        }
        catch (Exception ex2) {
            App.handleException(this, ex2);
        } 
    }

    /**
     * Hands the PDF URL to whatever app the user picks for application/pdf.
     * FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
     * When no app can open the PDF, the error is shown in an alert.
     */
    void handlePDFLink(String url) {
        try {
            // Open the URL in a PDF viewer
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.setDataAndType(Uri.parse(url), "application/pdf");
            startActivity(Intent.createChooser(i, "Open with..."));
        }
        catch (Exception ex) {
            UIUtils.alert(this, "PDF Error", "Error opening PDF: " + ex.getMessage() + ". You may not have a PDF reading application installed on your phone.");
        }
    }

    /**
     * Uploads the picked receipt as multipart form data to App.URL_BILLING_UPLOAD_RECEIPT. Without
     * a picked image it alerts and returns before any request is built.
     */
    void billingUploadReceipt() {
        try {

            if (attachmentBitmap == null) {
                UIUtils.alert(this, "Proof of Payment Required", "Please attach proof of payment");
                return;
            }

            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);



            String propertyId = "0";
            PropertyResidence currentProperty = App.getCurrentProperty(this);
            if (currentProperty.getId() != null)
                propertyId = currentProperty.getId();

            // The billing id falls back to "" when the billing object has no id.
            String billingId = JSONUtils.getString(billing, "id", "");

            String requestURL = App.URL_BILLING_UPLOAD_RECEIPT;
            App.logInfo("url=" + requestURL);

            OkHttpClient client = App.makeOkHttpClient();
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("billingid", billingId)
                    .addFormDataPart("username", username)
                    .addFormDataPart("token", token)
                    .addFormDataPart("propertyid", propertyId)
                    .addFormDataPart("jsonformat", "1");
                    ;
            if (attachmentBitmap != null) {
                // The bitmap is written to a JPEG file at quality 80, and that file is sent as the
                // "image" part named attachment.jpg.
                File attachmentFile = ImageUtils.saveBitmapAsJpeg(this, this.attachmentBitmap, "attachment", "jpg", 80);
                builder.addFormDataPart("image", "attachment.jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), attachmentFile));

            }

            RequestBody requestBody = builder.build();
            Request request = new Request.Builder()

                    .url(requestURL)
                    .post(requestBody)
                    .build();

            // The "Submitting..." dialog is closed in onFinished before the reply is handled,
            // whether the call succeeded or failed.
            final ProgressDialog dialog = UIUtils.showLoadingDialog(this, "Submitting...");
            client.newCall(request).enqueue(new CallbackAdapter() {
                @Override
                public void onFinished(Call call, Response response, IOException ex) {
                    dialog.dismiss();

                    billingUploadReceiptCallback(call, response, ex);
                }
            });

        }
        catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * Shows the server message in a success dialog when success is "Y", otherwise in a "Submission
     * Failed" alert.
     */
    void billingUploadReceiptCallback(Call call, Response response, IOException ex) {
        try {
            if (ex != null)
                throw ex;

            String responseBody = response.body().string();
            App.logInfo("responseStr = " + responseBody);

            JSONObject map = new JSONObject(responseBody);
            String success = JSONUtils.getString(map, "success");
            String message = JSONUtils.getString(map, "message");

            if ("Y".equals(success)) {
                showSuccessDialog(message);
            }
            else {
                UIUtils.alert(this, "Submission Failed", message);
            }
        }
        catch (Exception e) {
            App.handleException(this, e);
        }
    }
    /**
     * Requests a payment page URL for this billing record from App.URL_GET_BILLING_PAYMENT_URL,
     * using the same multipart fields as the receipt upload but no image.
     */
    void getBillingPaymentURL() {
        try {

            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);



            String propertyId = "0";
            PropertyResidence currentProperty = App.getCurrentProperty(this);
            if (currentProperty.getId() != null)
                propertyId = currentProperty.getId();

            String billingId = JSONUtils.getString(billing, "id", "");

            String requestURL = App.URL_GET_BILLING_PAYMENT_URL;
            App.logInfo("url=" + requestURL);

            OkHttpClient client = App.makeOkHttpClient();
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("billingid", billingId)
                    .addFormDataPart("username", username)
                    .addFormDataPart("token", token)
                    .addFormDataPart("propertyid", propertyId)
                    .addFormDataPart("jsonformat", "1");
            ;


            RequestBody requestBody = builder.build();
            Request request = new Request.Builder()

                    .url(requestURL)
                    .post(requestBody)
                    .build();

            final ProgressDialog dialog = UIUtils.showLoadingDialog(this);
            client.newCall(request).enqueue(new CallbackAdapter() {
                @Override
                public void onFinished(Call call, Response response, IOException ex) {
                    dialog.dismiss();

                    getBillingPaymentURLCallback(call, response, ex);
                }
            });

        }
        catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * On success, opens billplzurl in BaseWebViewActivity titled "Payment" only when
     * paymentnotneededmessage is empty. Otherwise it shows that message instead of opening a
     * payment page. A failed reply shows the server message.
     */
    void getBillingPaymentURLCallback(Call call, Response response, IOException ex) {
        try {
            if (ex != null)
                throw ex;

            String responseBody = response.body().string(); // this can be consumed only once
            App.logInfo("responseStr = " + responseBody);

            JSONObject jsonObject = new JSONObject(responseBody);
            String success = JSONUtils.getString(jsonObject, "success");
            String message = JSONUtils.getString(jsonObject, "message");

            if ("Y".equals(success)) {
                String paymentnotneeded = JSONUtils.getString(jsonObject, "paymentnotneededmessage");
                if (TextUtils.isEmpty(paymentnotneeded)) {
                    String billplzURL = JSONUtils.getString(jsonObject, "billplzurl");

                    BaseWebViewActivity.startBaseWebViewActivity(this, billplzURL, "Payment", true, true);
                }
                else {

                    UIUtils.alert(this, null, paymentnotneeded);
                }
            }
            else {
                UIUtils.alert(this, "Error", message);

            }
        }
        catch (Exception e) {
            App.handleException(this, e);
        }
    }
}
