/*
 * Shows a defect or form page in a WebView and lets the user change its status, comment on it or
 * delete it through HTTP posts. onCreate reads the URL, permission flags, form type and optional
 * status tabs from the intent extras. onResume decides which action buttons are visible and loads
 * the page once. Status changes and deletes are posted with OkHttp, and their callbacks parse a
 * JSON reply with a "success" field. A successful status change or an added comment reloads the
 * page. Results from file choosers and image attachments return through onActivityResult, which
 * uses the chrome client and the comment dialog as shared state.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.brivolio.brivolio.beans.PropertyResidence;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.dalvelor.ImagePicker;
import org.dalvelor.UIUtils;

public class ReportDefectDetailsActivity extends BaseActivity implements CommentDialog.CommentDialogListener  {
    /**
     * Created in onCreate; every later lifecycle and callback method assumes it is non-null.
     */
    private WebView webView;
    private String url;
    /**
     * Set on the first onResume that has a URL, so later resumes do not reload the page.
     */
    private boolean loaded;
    private Button resolveButton;
    private CommentDialog commentDialog;
    /**
     * Id of the form being shown. It is sent to the server as "id" or "formid" and handed to the
     * comment dialog.
     */
    private String defectid;
    /**
     * Form type as a decimal string, defaulting to "1". It is parsed with Integer.parseInt in
     * onResume and promptChangeStatus.
     */
    private String type;
    private ImageButton deleteButton;
    private FrameLayout resolveContainer;
    private FrameLayout commentContainer;
    /**
     * These flags are true whenever the matching extra is present at all, so even a false Boolean
     * extra enables them.
     */
    private boolean isadmin;
    private boolean ismanager;
    private boolean cancomment;
    private boolean issuppliermanager;

    /**
     * Kept so onActivityResult can reach the pending file-chooser callbacks it holds.
     */
    private MyWebChromeClient myWebChromeClient;

    private String tablabels = null;
    private String tabvalues = null;

    /**
     * Parallel lists taken from comma-separated extras: the labels shown in the status picker and
     * the values sent to the server at the same index.
     */
    private ArrayList<String> tabLabelStrings = new ArrayList<>();
    private ArrayList<String> tabValueStrings = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_defect_details);

        try {

            // Title, URL and toolbar flags use the same extra keys that the static
            // startBaseWebViewActivity writes.
            String title = (String)getIntent().getSerializableExtra("title");
            if(title == null) {
                title = getResources().getString(R.string.app_name);
            }
            this.url = (String)getIntent().getSerializableExtra("url");
            Serializable homeButtonEnabledObj = getIntent().getSerializableExtra("homeButtonEnabled");
            Serializable homeAsUpEnabledObj = getIntent().getSerializableExtra("homeAsUp");

            isadmin = getIntent().getSerializableExtra("isadmin") != null;
            ismanager = getIntent().getSerializableExtra("ismanager") != null;
            cancomment = getIntent().getSerializableExtra("cancomment") != null;
            issuppliermanager = getIntent().getSerializableExtra("issuppliermanager") != null;

            boolean homeButtonEnabled = homeButtonEnabledObj != null;
            boolean homeAsUpEnabled = homeAsUpEnabledObj != null;
            setCommonToolbar(title, homeButtonEnabled, homeAsUpEnabled);

            String status = getIntent().getStringExtra("status");
            resolveButton = (Button)findViewById(R.id.resolveButton);

            Resources res = getResources();
            App.logInfo("status=" + status);
            resolveButton.setText(res.getString(R.string.text_change_status));

            defectid = getIntent().getStringExtra("defectid");
            type = getIntent().getStringExtra("type");
            if(type == null) {
                type = "1";
            }

            webView = (WebView) findViewById(R.id.webView);
            // getExtras() is read directly here, so an intent with no extras fails and the
            // exception goes to App.handleException.
            tablabels = this.getIntent().getExtras().getString("tablabels");
            tabvalues = this.getIntent().getExtras().getString("tabvalues");
            // Both strings must be non-empty before either is split. For example, tablabels
            // "Open,Done" with tabvalues "O,D" gives labels [Open, Done] and values [O, D].
            if (!TextUtils.isEmpty(tablabels) && !TextUtils.isEmpty(tabvalues)) {
                tabLabelStrings.addAll(Arrays.asList(tablabels.split(",")));
                tabValueStrings.addAll(Arrays.asList(tabvalues.split(",")));
            }

            // JavaScript is needed for the page and for the "Android" interface added below, which
            // must exist before the first load in onResume.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setBackgroundColor(Color.TRANSPARENT);
            myWebChromeClient = new MyWebChromeClient(this);
            webView.setWebChromeClient(myWebChromeClient);
            webView.setWebViewClient(new MyWebViewClient(this));
            setupJavaScriptInterface();

            resolveContainer = (FrameLayout)findViewById(R.id.resolveContainer);
            resolveContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    promptChangeStatus();
                }
            });

            commentContainer = (FrameLayout)findViewById(R.id.commentContainer);
            commentContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    promptComment();
                }
            });

            deleteButton = (ImageButton)findViewById(R.id.deleteButton);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    promptRemoveForm();
                }
            });
            // This visibility is only provisional, because onResume recalculates every button's
            // visibility.
            deleteButton.setVisibility(View.VISIBLE);


        }  catch (Exception ex) {
            App.handleException(this, ex);
        }

    }

    /**
     * Shows or hides the status, comment and delete controls together.
     */
    void setFormButtonsVisible(boolean visible) {
        if(visible) {
            resolveContainer.setVisibility(View.VISIBLE);
            commentContainer.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            resolveContainer.setVisibility(View.GONE);
            commentContainer.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Parsed first so that a non-numeric type skips all the visibility rules below and the
            // page load, landing in the catch.
            int typeAsNumber = Integer.parseInt(type);
            App.logInfo("type=" + type);
            App.logInfo("isadmin=" + isadmin);
            App.logInfo("ismanager=" + ismanager);
            App.logInfo("issuppliermanager=" + issuppliermanager);

            // Rules are applied in order and later ones override earlier ones. For example, a
            // manager on a VMS form first gets every button, then loses status and comment and
            // keeps delete. A feedback form loses only the status control.
            setFormButtonsVisible(false); //defaults

            if(isadmin) {
                setFormButtonsVisible(true);
            }

            if(ismanager && typeAsNumber != App.FORM_TYPE_SUPPLIER_SERVICES) {
                setFormButtonsVisible(true);
            }

            if(cancomment) {
                // Comment rights alone show only the comment control. The VMS rule below can still
                // hide it.
                commentContainer.setVisibility(View.VISIBLE); //comments
            }

            if(issuppliermanager && typeAsNumber == App.FORM_TYPE_SUPPLIER_SERVICES) {
                setFormButtonsVisible(true);
            }

            if(typeAsNumber == App.FORM_TYPE_VMS) {
                resolveContainer.setVisibility(View.GONE);
                commentContainer.setVisibility(View.GONE);
            }

            if(typeAsNumber == App.FORM_TYPE_FEEDBACK) {
                resolveContainer.setVisibility(View.GONE);
            }

            // The URL goes through App.addTimeToURL on every load, including the reloads after a
            // status change or a comment.
            if(!loaded && url != null) {
                loaded = true;
                webView.loadUrl(App.addTimeToURL(url));
            }
            webView.onResume();

        } catch (Exception ex) {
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

    //handles app:// links opened in the web view
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if(url != null) {
            try {
                App.logInfo("webview url=" + url);

                if(url.startsWith("app://logout")) {
                    logoutClicked();
                    return true;
                } else if(url.startsWith("app://submitcomplaint")) {
                    final Activity activity = this;
                    // The dialog is posted to the main looper so it is built on the UI thread. It
                    // is skipped if the activity is already finishing by the time it runs.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                if (activity.isFinishing()) {
                                    return;
                                }
                                new AlertDialog.Builder(activity)
                                        .setTitle("Complaint Submitted")
                                        .setMessage("Thank you. We will get back to you as soon as possible.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // The dialog cannot be cancelled, so tapping OK is
                                                // the only way out, and it closes this screen.
                                                activity.finish();
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            } catch (Exception ex) {
                                Log.e("UIUtils", "alert failed:" + ex.getMessage(), ex);
                            }
                        }
                    });
                    return true;
                } else if(url.startsWith("app://")) { //any other app:// link shows a placeholder page
                    String title = "Coming Soon";
                    String newUrl = "file:///android_asset/404.htm";
                    // Opens the asset page in a new web view screen with home-as-up enabled.
                    startBaseWebViewActivity(newUrl, title, false, true);
                    return true;
                }

            } catch (Exception ex) {
                App.logError("shouldOverrideUrlLoading() failed", ex);
            }

        }
        return false;
    }

    public void startBaseWebViewActivity(String url, String title, boolean homeButtonEnabled, boolean homeAsUpEnabled) {
        BaseWebViewActivity.startBaseWebViewActivity(this, url, title, homeButtonEnabled, homeAsUpEnabled);
    }


    /**
     * Writes the extras BaseWebViewActivity reads, starts it, then runs the slide-in transition on
     * the calling activity.
     */
    public static void startBaseWebViewActivity(BaseActivity callingActivity, String url, String title, boolean homeButtonEnabled, boolean homeAsUpEnabled) {
        Intent inte = new Intent(callingActivity, BaseWebViewActivity.class);
        inte.putExtra("url", url);
        inte.putExtra("title", title);
        inte.putExtra("homeButtonEnabled", homeButtonEnabled);
        inte.putExtra("homeAsUp", homeAsUpEnabled);
        callingActivity.startActivity(inte);
        callingActivity.slideInFromRightTransition();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Older file-chooser path with a single Uri. A null result is delivered when the user
        // cancels or no intent comes back, and the callback is cleared so the next chooser starts
        // fresh.
        if(requestCode == MyWebChromeClient.FILECHOOSER_RESULTCODE) {
            App.logInfo("requestCode is FILECHOOSER_RESULTCODE, resultCode=" + resultCode);
            ValueCallback<Uri> mUploadMessage = myWebChromeClient.getmUploadMessage();

            Uri result = null;
            if (null == intent || resultCode != RESULT_OK) {
                result = null;
            } else {
                result = intent.getData();
            }
            mUploadMessage.onReceiveValue(result);
            myWebChromeClient.setmUploadMessage(null);

        } else if (requestCode == MyWebChromeClient.REQUEST_SELECT_FILE) {
            App.logInfo("requestCode is REQUEST_SELECT_FILE, resultCode=" + resultCode);
            // Newer path, where parseResult turns the result code and intent into the Uri array
            // the page expects. It returns early if no chooser request is pending.
            ValueCallback<Uri[]> mUploadMessageArray = myWebChromeClient.getUploadMessage();
            if(mUploadMessageArray == null) {
                return;
            }
            mUploadMessageArray.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            myWebChromeClient.setUploadMessage(null);
        } else if(requestCode == CommentDialog.REQUEST_CODE_ATTACH_IMAGE) {
            // An image picked for a comment is stored on the open commentDialog, and its preview
            // replaces the attach button. This assumes promptComment has created the dialog.
            if (resultCode == RESULT_OK) {
                try {
                    Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, intent);
                    commentDialog.attachmentBitmap = bitmap;
                    commentDialog.attachImageButton.setVisibility(View.VISIBLE);
                    commentDialog.attachButton.setVisibility(View.GONE);
                    commentDialog.attachImageButton.setImageBitmap(commentDialog.attachmentBitmap);
                } catch (Exception ex) {
                    App.handleException(this, ex);
                }
            }
        }
    }

    private void promptChangeStatus() {
        try {
            if (isFinishing()) return;
            final ArrayList<String> items = new ArrayList<>();
            // Labels from the intent take precedence. Without them, the list is Open, then
            // In-Progress when the form type supports a pending state, then Resolved.
            if (!tabLabelStrings.isEmpty()) {
                for (String label : tabLabelStrings) {
                    items.add(label);
                }
            } else {
                items.add("Open");
                if(App.formTypeSupportsPending(Integer.parseInt(type))) {
                    items.add("In-Progress");
                }
                items.add("Resolved");
            }

            CharSequence[] cs = items.toArray(new CharSequence[items.size()]);
            App.logInfo("items=" + cs);

            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Select Status");
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String value;
                    // Which is an index into the shown labels. With tab values it selects the
                    // parallel value; otherwise the label text itself is sent, for example
                    // "Resolved".
                    if(!tabValueStrings.isEmpty()) {
                        value = tabValueStrings.get(which);
                    } else {
                        value = items.get(which);
                    }
                    changeStatus(value);
                }
            });
            builder.setCancelable(true);
            builder.show();

        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    private void changeStatus(final String status) {
        try {
            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);
            String formid = defectid;
            String formtype = type;
            String finalStatus = status;
            // Maps "Resolve", in any case, to "Resolved" before sending.
            if(status.equalsIgnoreCase("Resolve")) {
                finalStatus = "Resolved";
            }

            final OkHttpClient client = App.makeOkHttpClient();
            String url = App.URL_CHANGE_STATUS;
            App.logInfo("url=" + url);
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("username", username)
                    .add("token", token)
                    .add("status", finalStatus)
                    .add("type", formtype)
                    .add("id", formid);
            final FormBody formBody = formBuilder.build();

            // The loading dialog is dismissed in both OkHttp callbacks, before the result is
            // handled.
            final ProgressDialog progressDialog = UIUtils.showLoadingDialog(this);

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();

            okhttp3.Call call = client.newCall(request);
            call.enqueue(new okhttp3.Callback(){
                public void onFailure(Call call, final IOException e) { // runs in background thread!
                    progressDialog.dismiss();
                    changeStatusCallback(call, null, e);
                }
                public void onResponse(Call call, final Response response) throws IOException {
                    progressDialog.dismiss();
                    changeStatusCallback(call, response, null);
                }
            });

        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    /**
     * Called on the OkHttp thread. A network error is rethrown so it shares the catch with JSON
     * and parse errors. The reply must be a JSON object with a "success" string, and only "Y"
     * counts as success.
     */
    private void changeStatusCallback(final Call call, final Response response, final IOException e) {
        try {

            if (e != null) throw e;

            String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);

            JSONObject jobj = new JSONObject(responseStr);
            String success = jobj.getString("success");
            String message = null;
            if(jobj.has("message")) {
                message = jobj.getString("message");
            }

            if("Y".equals(success)) {
                UIUtils.alert(this, "Success", message);
                // WebView calls must run on the UI thread, so the reload is posted there from the
                // network thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        //reload page
                        webView.loadUrl(App.addTimeToURL(url));
                    }
                });
            } else {
                UIUtils.alert(this, "Error", message);
            }

        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    /*
    ///////////////////////// COMMENT /////////////////////////
    */

    void promptComment() {
        try {
            // A new dialog is created for each prompt. onActivityResult writes attachments into
            // the most recent one.
            commentDialog = new CommentDialog(this, this, null);
            commentDialog.setCommentDialogListener(this);
            commentDialog.setDefectid(defectid);
            commentDialog.setFormtype(type);
            commentDialog.show();
        }  catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    /**
     * Listener callback from CommentDialog. It reloads the page on the UI thread so the new
     * comment appears.
     */
    public void commentAdded(CommentDialog commentDialog) {
        runOnUiThread(new Runnable() {
            public void run() {
                //reload page
                webView.loadUrl(App.addTimeToURL(url));
            }
        });
    }

    /**
     * Exposed to page scripts as the "Android" object. Only methods annotated with
     * JavascriptInterface can be called from JavaScript.
     */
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

        /** Call native function from the web page */
        @JavascriptInterface
        public void submitForm(int lat, int lng) {
            // Only echoes the two numbers back as a toast.
            Toast.makeText(mContext, "lat=" + lat + ", lng=" + lng, Toast.LENGTH_SHORT).show();
        }
    }

    public void setupJavaScriptInterface() {
        try {
            if (webView == null) {
                App.logInfo("webView is null!?");
            }
            // The interface takes effect on the next page load, which is why it is added in
            // onCreate before onResume loads the URL.
            webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    /*
    ///////////////////////// REMOVE FORM /////////////////////////
    */

    private void promptRemoveForm() {
        try {
            // Deletion runs only from the "Delete" button. "Cancel" does nothing.
            UIUtils.alert(this, "Confirm Delete", "Are you sure you want to delete?",
                    "Delete", "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            removeForm();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
            );
        }  catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    private void removeForm() {
        try {
            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);
            PropertyResidence prop = App.getCurrentProperty(this);
            // A property with no id is sent as "0".
            String propertyId = prop.getId() != null ? prop.getId() : "0";
            String formid = defectid;
            String formtype = type;

            final OkHttpClient client = App.makeOkHttpClient();
            // The request carries the same username and token as a status change, plus the
            // property id and the form id under "formid".
            String url = App.URL_REMOVE_FORM;

            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("username", username)
                    .add("token", token)
                    .add("propertyid", propertyId)
                    .add("type", formtype)
                    .add("formid", formid);

            final FormBody formBody = formBuilder.build();
            final ProgressDialog progressDialog = UIUtils.showLoadingDialog(this);

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();

            okhttp3.Call call = client.newCall(request);
            call.enqueue(new okhttp3.Callback(){
                public void onFailure(Call call, final IOException e) { // runs in background thread!
                    progressDialog.dismiss();
                    removeFormCallback(call, null, e);
                }
                public void onResponse(Call call, final Response response) throws IOException {
                    progressDialog.dismiss();
                    removeFormCallback(call, response, null);
                }
            });

        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    /**
     * Same reply handling as changeStatusCallback. Success shows a dialog through
     * showSuccessDialog instead of reloading, and a failure shows the server message with no
     * title.
     */
    private void removeFormCallback(final Call call, final Response response, final IOException e) {
        try {

            if (e != null) throw e;

            String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);

            JSONObject jobj = new JSONObject(responseStr);
            String success = jobj.getString("success");
            String message = null;
            if(jobj.has("message")) {
                message = jobj.getString("message");
            }

            if("Y".equals(success)) {
                String title = "Deletion successful.";
                showSuccessDialog(title);
            } else {
                UIUtils.alert(this, null, message);
            }

        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

}
