package com.brivolio.brivolio;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.brivolio.brivolio.beans.PropertyResidence;
import org.dalvelor.UIUtils;

public class VisitorMenuActivity extends BaseActivity implements WebViewListener {

  private static final String TAG = "VisitorMenuActivity";

  private MyWebChromeClient myWebChromeClient;
  private WebView webView;
  /**
   * Set just before the first load, so later resumes only resume the WebView instead of reloading
   * the page.
   */
  private boolean loaded;
  private String url;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_visitor_menu);
    try {

      // Extras are read as Serializable and cast to String; when an extra is absent, the default
      // string is used.
      String title = (String) getIntent().getSerializableExtra("title");
      if (title == null) title = getResources().getString(R.string.title_visitor_menu);

      url = (String) getIntent().getSerializableExtra("url");
      if (url == null) url =App.URL_VISITOR_MENU;

      boolean isChild = true;
      setCommonToolbar(title, isChild, true);

      webView = (WebView) findViewById(R.id.webView);
      webView.getSettings().setJavaScriptEnabled(true);
      webView.setBackgroundColor(Color.TRANSPARENT);

      myWebChromeClient = new MyWebChromeClient(this);
      webView.setWebChromeClient(myWebChromeClient);
      MyWebViewClient myWVC = new MyWebViewClient(this);
      webView.setWebViewClient(myWVC);

    } catch (Exception e) {
      App.handleException(this, e);
    }
  }

  @Override
  public void onResume(){
    super.onResume();
    try {
      if (!loaded) {
        if (url != null) {
          loaded = true;
          webView.loadUrl(url);
        }
      }
      // Runs on every resume, pairing with webView.onPause in onPause.
      webView.onResume();

    } catch (Exception e) {
      App.logError("Resume webView failed", e);
    }
  }

  @Override
  public void onPause(){
    super.onPause();
    try {
      webView.onPause();
    } catch(Exception e){
      App.logError("Pausing webView failed", e);
    }
  }


  /**
   * Opens the checked-in visitors in a web screen titled Check-Out. Username and token are
   * URL-encoded, and with no current property the id is empty.
   */
  void showCheckedInList(){
    try {
      String username = UIUtils.urlencode(App.getString(this, "KEY_USERNAME", null));
      String token = UIUtils.urlencode(App.getString(this, "KEY_TOKEN", null));

      PropertyResidence propertyResidence = App.getCurrentProperty(this);
      String propertyid = propertyResidence != null ? propertyResidence.getId() : "";

      // The space in "Checked In" is not encoded here, unlike username and token.
      String link = App.URL_VISITOR_LIST + "?propertyid=" + propertyid +
          "&username=" + username + "&token=" + token + "&status=Checked In&checkoutmode=1";
      // keep the token out of the log
      App.logInfo("link=" + link.replace("&token=" + token, "&token=***"));
      BaseWebViewActivity.startBaseWebViewActivity(this, link, "Check-Out", false, true);

    } catch(Exception e){
      App.handleException(this,e);
    }
  }

  void showPasscodeScreen(){
    try {
      startActivity(new Intent(this, PasscodeActivity.class));
      slideInFromRightTransition();

    } catch(Exception e){
      App.handleException(this,e);
    }
  }

  /**
   * Asks for a registered visitor passcode in a single-line text field indented by dialog_margin.
   * OK opens the walk-in screen with EXTRA_IS_PASSCODE_VISITOR set to true; Cancel only closes the
   * dialog.
   */
  void promptPasscode(){
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Enter Registered Visitor Passcode");
      builder.setTitle("Passcode");

      final EditText input = new EditText(this);
      FrameLayout container = new FrameLayout(this);
      FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.WRAP_CONTENT);
      params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
      input.setLayoutParams(params);
      container.addView(input);
      input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      input.setSingleLine();

      builder.setView(container);

      builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Intent intent = new Intent(VisitorMenuActivity.this, VisitorWalkInActivity.class);
          intent.putExtra("EXTRA_IS_PASSCODE_VISITOR", true);
          startActivity(intent);
          slideInFromRightTransition();
        }});
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      });
      builder.show();

    } catch(Exception e){
      App.handleException(this,e);
    }
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url){
    try {
      App.logInfo(this.getClass()+" webview url=" + url);

      if (url.startsWith("app://walkin")) {
        App.logInfo("isadmin=" + url.contains("isadmin=1") + ", ismanager=" + url.contains("ismanager=1"));

        startActivity(new Intent(this, VisitorWalkInActivity.class));
        slideInFromRightTransition();
        return true;

      } else if (url.startsWith("app://passcode")) {
        App.logInfo("isadmin=" + url.contains("isadmin=1") + ", ismanager=" + url.contains("ismanager=1"));

        showPasscodeScreen();
        return true;

      } else if (url.startsWith("app://checkout")) {
        App.logInfo("isadmin=" + url.contains("isadmin=1") + ", ismanager=" + url.contains("ismanager=1"));

        showCheckedInList();
        return true;

      } else if (url.startsWith("app://visitorinfo")) {
        App.logInfo("isadmin=" + url.contains("isadmin=1") + ", ismanager=" + url.contains("ismanager=1"));

        // Opens the ticket list with the VMS form type rather than a dedicated visitor screen.
        Intent intent = new Intent(this, TicketListActivity.class);
        intent.putExtra("formType", App.FORM_TYPE_VMS);
        startActivity(intent);
        slideInFromRightTransition();
        return true;
      }

    } catch(Exception e){
      App.handleException(this,e);
    }
    return false;
  }
}
