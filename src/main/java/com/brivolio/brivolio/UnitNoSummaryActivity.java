/*
 * Shows a server report in a WebView and lets the user have it emailed. start() passes the report
 * URL as an intent extra, and the first onResume loads it. The email button opens promptEmail,
 * whose OK button calls sendUnitNoSummaryEmail. That method reuses the report URL's query string,
 * adds the email and sends the request asynchronously with OkHttp. sendUnitNoSummaryEmailCallback
 * then reads the JSON reply and shows the outcome in an alert.
 */
package com.brivolio.brivolio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.dalvelor.UIUtils;

public class UnitNoSummaryActivity extends BaseActivity implements WebViewListener {

    private WebView webView;
    private ImageButton emailButton;
    private String url;
    /**
     * Keeps the URL loading only on the first resume, so coming back from the background does not
     * reload the page.
     */
    private boolean loaded;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_no_summary);

        try {
            // If the extra is missing, url stays null, onResume skips loading, and sending an
            // email fails inside its own catch.
            url = (String)getIntent().getSerializableExtra("url");

            setCommonToolbar("Unit Summary Report", true, true);
            webView = (WebView) findViewById(R.id.webView);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // A fully transparent colour (alpha 0) lets the layout behind show through.
            webView.setBackgroundColor(0x00000000);
            webView.setWebChromeClient(new MyWebChromeClient(this));
            webView.setWebViewClient(new MyWebViewClient(this));

            emailButton = (ImageButton) findViewById(R.id.emailButton);
            emailButton.setVisibility(View.VISIBLE);
            emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptEmail();
                }
            });
        } catch(Exception e) {
            App.handleException(this, e);
        }
    }

    public void onResume() {
        super.onResume();
        try {
            if(!loaded && url != null) {
                // The flag is set before loadUrl, so a load that throws is not retried on later
                // resumes.
                loaded = true;
                webView.loadUrl(url);
            }
            // Paired with webView.onPause in onPause and called on every resume, not only the
            // first.
            webView.onResume();
        } catch(Exception e) {
            App.logError("Resume webView failed", e);
        }
    }

    public void onPause() {
        super.onPause();
        try {
            webView.onPause();
        } catch(Exception e) {
            App.logError("Pausing webView failed", e);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView aView, String aUrl) {
        try {
            if (aUrl != null)
                App.logInfo(this.getClass() + " webview url=" + aUrl);
       } catch(Exception e) {
            App.logError("shouldOverrideUrlLoading() failed", e);
       }
       // Returning false lets the WebView follow the link itself; this override only logs the URL.
       return false;
    }

    public static void start(BaseActivity aFromActivity, String aUrl) {
        Intent intent = new Intent(aFromActivity, UnitNoSummaryActivity.class);
        intent.putExtra("url", aUrl);
        aFromActivity.startActivity(intent);
        aFromActivity.slideInFromRightTransition();
    }

    void promptEmail() {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setMessage("Enter email address to send report to.");
            alert.setTitle("Email Report");

            final EditText editText = new EditText(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            // The EditText sits inside a FrameLayout, so these FrameLayout params, and the left
            // margin, take effect.
            lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
            editText.setLayoutParams(lp);

            FrameLayout container = new FrameLayout(this);
            container.addView(editText);

            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            editText.setSingleLine(true);
            alert.setView(container);

            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                   // The text is passed as typed, an empty string included.
                   sendUnitNoSummaryEmail(editText.getText().toString());
                }
            });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.show();
        } catch(Exception e) {
            App.handleException(this, e);
        }
    }

    void sendUnitNoSummaryEmail(String aEmail) {
        try {
            // For a URL of the form path?unit=12&x=1, the last part is unit=12&x=1. With no '?',
            // the whole URL is the only part and is used as the params.
            String[] divParts = url.split("\\?");
            String getParams = divParts[divParts.length-1];
            App.logInfo("getparams=" + getParams);

            // The email is URL-encoded as UTF-8, so a+b@c becomes a%2Bb%40c and cannot break the
            // query string.
            String sendEmailURL = App.URL_SEND_UNIT_NO_SUMMARY_EMAIL + "?"+getParams+"&email="+URLEncoder.encode(aEmail, "UTF-8");
            App.logInfo("sendEmailURL="+sendEmailURL);

            OkHttpClient client = App.makeOkHttpClient();
            final ProgressDialog progressDialog = UIUtils.showLoadingDialog(this, "Sending...");
            // FORCE_NETWORK skips any cached reply so each send reaches the server. enqueue
            // returns at once, and the progress dialog is dismissed in both the failure and the
            // response callback.
            client.newCall(new Request.Builder().url(sendEmailURL).cacheControl(CacheControl.FORCE_NETWORK).build()).enqueue(
                    new Callback() {
                        @Override public void onFailure(final Call call, IOException e) {
                            progressDialog.dismiss();
                            sendUnitNoSummaryEmailCallback(call, null, e);
                        }
                        @Override public void onResponse(Call call, Response response) throws IOException {
                            progressDialog.dismiss();
                            sendUnitNoSummaryEmailCallback(call, response, null);
                        }
                    });
        } catch(Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * Both outcomes end here: a network error is rethrown, so the single catch block reports
     * errors from every stage through App.handleException.
     */
    private void sendUnitNoSummaryEmailCallback(Call aCall, Response aResponse, IOException aException) {
        try {
            if (aException != null)
                throw aException;

            String responseStr = aResponse.body().string();
            App.logInfo("responseStr=" + responseStr);

            JSONObject responseJSON = new JSONObject(responseStr);
            // getString throws when "success" is absent, which lands in the catch. "message" is
            // optional and may be null.
            String success = responseJSON.getString("success");
            String message = responseJSON.has("message") ? responseJSON.getString("message") : null;
            // "Y" or "y" counts as success and shows the message with an empty title; any other
            // value uses the error title.
            if("Y".equalsIgnoreCase(success)) {
                UIUtils.alert(this, "", message);
            } else {
                UIUtils.alert(this, "Error Sending Email", message);
            }
        } catch(Exception e) {
            App.handleException(this, e);
        }
    }
}
