package com.brivolio.brivolio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.brivolio.brivolio.beans.PropertyResidence;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.dalvelor.JSONUtils;
import org.dalvelor.UIUtils;

public class PasscodeActivity extends BaseActivity implements WebViewListener {
    private static final String TAG = "VisitorMenuActivity";
    private WebView webView;
    private MyWebChromeClient myWebChromeClient;
    /**
     * Set before the first load so that later resumes, such as returning from
     * VisitorWalkInActivity, do not reload the page or lose what it shows.
     */
    private boolean loaded;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);
        try {
            // The title falls back to the passcode string resource when no "title" extra is
            // passed.
            String title = (String)getIntent().getSerializableExtra("title");
            if(title == null) {
                title = getResources().getString(R.string.title_passcode);
            }
            url = (String)getIntent().getSerializableExtra("url");
            if (url == null) {
                // if passcode url not passed in, use default url
                url = App.URL_PASSCODE;
            }
            super.setCommonToolbar(
                    title,
                    true,
                    true);
            webView = (WebView) findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setBackgroundColor(Color.TRANSPARENT);
            myWebChromeClient = new MyWebChromeClient(this);
            webView.setWebChromeClient(myWebChromeClient);
            webView.setWebViewClient(new MyWebViewClient(this));
        } catch(Exception e) {
            App.handleException(this, e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if(!loaded) {
                if(url != null) {
                    loaded = true;
                    webView.loadUrl(url);
                }
            }
            // Forwarding the activity's resume and pause to the WebView keeps the page's activity
            // in step with the screen.
            webView.onResume();
        } catch(Exception e) {
            App.logError("Resume webView failed", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            webView.onPause();
        } catch(Exception e) {
            App.logError("Pausing webView failed", e);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        try {
            App.logInfo(this.getClass() + " webview url=" + url);
            // Returning true stops the WebView from navigating to this custom address; any other
            // URL returns false and loads normally.
            if(url.startsWith("app://buttonok")) {
                // the passcode follows the fixed-length submit prefix
                String passcode = url.substring(24);
                // An empty passcode only alerts the user, and no request is sent.
                if(TextUtils.isEmpty(passcode)) {
                    UIUtils.alert(this, "Passcode Required", "Please enter passcode");
                } else {
                    findVisitorByPasscode(passcode);
                }
                return true;
            }
        } catch(Exception e) {
            App.handleException(this, e);
        }
        return false;
    }

    void findVisitorByPasscode(String passcode) {
        try {
            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);
            PropertyResidence property = App.getCurrentProperty(this);
            String propertyid = property.getId() != null ? property.getId() : "0";
            String url = App.URL_FIND_VISITOR_BY_PASSCODE;
            App.logInfo("url=" + url);
            OkHttpClient client = App.makeOkHttpClient();

            // The reply is parsed as JSON in findVisitorByPasscodeCallback.
            MultipartBody.Builder mpb = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("passcode", passcode)
                    .addFormDataPart("username", username)
                    .addFormDataPart("token", token)
                    .addFormDataPart("propertyid", propertyid)
                    .addFormDataPart("jsonformat", "1");

            RequestBody formBody = mpb.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            // Both callbacks dismiss the dialog, so it closes on network failure as well as on a
            // reply.
            final ProgressDialog dialog = UIUtils.showLoadingDialog(this, "Submitting...");
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    dialog.dismiss();
                    findVisitorByPasscodeCallback(call, null, e);
                }

                @Override public void onResponse(Call call, Response response) throws IOException {
                    dialog.dismiss();
                    findVisitorByPasscodeCallback(call, response, null);
                }
            });
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * Runs on OkHttp's callback thread. A network failure is rethrown into the shared handler, and
     * a non-"Y" reply shows the server's message.
     */
    void findVisitorByPasscodeCallback(Call call, final Response response, final IOException e) {
        try {
            if(e != null) {
                throw e;
            }
            String responseStr = response.body().string();
            App.logInfo("responseStr = " + responseStr);
            JSONObject responseJson = new JSONObject(responseStr);
            String success = JSONUtils.getString(responseJson, "success");
            String message = JSONUtils.getString(responseJson, "message");
            if ("Y".equals(success)) {
                // A "Y" reply must hold a "visitor" object; if it is absent, getJSONObject throws
                // and the handler takes over.
                JSONObject visitor = responseJson.getJSONObject("visitor");
                String status = JSONUtils.getString(visitor, "status");
                // Any status other than exactly "Registered" is reported as already checked in or
                // out.
                if(!status.equals("Registered")) {
                    UIUtils.alert(this, "Cannot Check-In", "Visitor has already been checked in/out.");
                } else {
                    Intent intent = new Intent(this, VisitorWalkInActivity.class);
                    // The visitor travels as a JSON string, along with a flag marking it as found
                    // by passcode.
                    intent.putExtra("EXTRA_IS_PASSCODE_VISITOR", true);
                    intent.putExtra("EXTRA_VISITOR_JSON", visitor.toString());
                    startActivity(intent);
                    slideInFromRightTransition();
                }

            } else {
                UIUtils.alert(this, "Failure", message);
            }
        } catch (Exception ee) {
            App.handleException(this, ee);
        }
    }
}
