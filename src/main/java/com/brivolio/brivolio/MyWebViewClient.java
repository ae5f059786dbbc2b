package com.brivolio.brivolio;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brivolio.brivolio.beans.PropertyResidence;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.dalvelor.JSONUtils;
import org.dalvelor.UIUtils;

/**
 * Every helper shares the one BaseActivity in the activity field as its Context, preference source
 * and launcher, so this client serves one screen at a time.
 */
public class MyWebViewClient extends WebViewClient {
    /**
     * These three public switches let the owning screen turn off the default handling. When one is
     * set, the matching callback (page finished, page started or received error) returns before
     * touching any view.
     */
    public boolean ignorePageFinished = false;
    public boolean ignorePageStarted = false;
    public boolean ignoreReceivedError = false;
    /**
     * Screen used for every Intent, preference lookup, dialog and findViewById call. It is null
     * after the no-argument constructor until setActivity supplies one. onPageFinished returns
     * early while it is null.
     */
    private BaseActivity activity;
    
    /**
     * Leaves activity null, so setActivity has to be called before links or page callbacks can
     * open screens.
     */
    public MyWebViewClient() {

    }
    
    /**
     * Binds the client to the screen that hosts the WebView, whose layout may hold the
     * R.id.progressBar toggled during loads.
     */
    public MyWebViewClient(BaseActivity activity) {
        this.activity = activity;
    }
    
    /**
     * Decides, for each navigation, whether this class handles the URL itself (returns true, so
     * the WebView stays on its page) or lets the WebView load it (returns false). Any exception
     * thrown inside a branch is logged, and control falls through to return false, so the WebView
     * then loads the URL itself. A null url also returns false.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null) {
            try {
                App.logInfo(this.getClass() + " webview url=" + url);
                boolean handled = false;
                // The hosting screen is asked first. If it implements WebViewListener and claims
                // the URL, none of the routing below runs.
                if (activity instanceof WebViewListener) {
                    handled = ((WebViewListener) activity).shouldOverrideUrlLoading(view, url);
                    if (handled)
                        return true;
                }
    
                if (url.startsWith("app://reportdefect")) {
                    boolean isAdmin = url.contains("isadmin=1");
                    boolean isManager = url.contains("ismanager=1");
                    // Uri.getQueryParameter returns the decoded value, or null when the parameter
                    // is absent. A null simply travels into the Intent extras.
                    Uri uri = Uri.parse(url);
                    String tablabels = uri.getQueryParameter("tablabels");
                    String tabvalues = uri.getQueryParameter("tabvalues");
                    App.logInfo("tablabels=" + tablabels);
                    App.logInfo("tabvalues=" + tabvalues);
                    
                    App.logInfo("isadmin=" + isAdmin + ", ismanager=" + isManager);
                    // Plain users, with neither flag set, go straight to the new-report form.
                    // Admins and managers instead get the list of existing tickets, chosen by the
                    // formType extra, together with the tab labels and values from the page.
                    if (!isAdmin && !isManager)
                        showReportDefectForm();
                    else {
                        Intent intent = new Intent(activity, TicketListActivity.class);
                        intent.putExtra("formType", App.FORM_TYPE_REPORT_DEFECT);
                        intent.putExtra("tablabels", tablabels);
                        intent.putExtra("tabvalues", tabvalues);
                        activity.startActivity(intent);
                        activity.slideInFromRightTransition();                        
                    }
    
                    return true;
                } else if (url.startsWith("app://movingin")) {
                    boolean isAdmin = url.contains("isadmin=1");
                    boolean isManager = url.contains("ismanager=1");
                    App.logInfo("isadmin=" + isAdmin + ", ismanager=" + isManager);
                    if (!isAdmin && !isManager)
                        showMovingInForm();
                    else {
                        Intent intent = new Intent(activity, TicketListActivity.class);
                        intent.putExtra("formType", App.FORM_TYPE_MOVING_IN);
                        activity.startActivity(intent);
                        activity.slideInFromRightTransition();                        
                    }
                    
                    return true;
                } else if (url.startsWith("app://movingout")) {
                    boolean isAdmin = url.contains("isadmin=1");
                    boolean isManager = url.contains("ismanager=1");
                    App.logInfo("isadmin=" + isAdmin + ", ismanager=" + isManager);
                    if (!isAdmin && !isManager)
                        showMovingOutForm();
                    else {
                        Intent intent = new Intent(activity, TicketListActivity.class);
                        intent.putExtra("formType", App.FORM_TYPE_MOVING_OUT);
                        activity.startActivity(intent);
                        activity.slideInFromRightTransition();                        
                    }
                    
                    return true;
                } else if (url.startsWith("app://facilitiesbooking")) {
                    boolean isAdmin = url.contains("isadmin=1");
                    boolean isManager = url.contains("ismanager=1");
                    App.logInfo("isadmin=" + isAdmin + ", ismanager=" + isManager);
                    if (!isAdmin && !isManager)
                        showFacilityBookingForm();
                    else {
                        Intent intent = new Intent(activity, TicketListActivity.class);
                        intent.putExtra("formType", App.FORM_TYPE_FACILITY_BOOKING);
                        activity.startActivity(intent);
                        activity.slideInFromRightTransition();                        
                    }
                    
                    return true;
                } else if (url.startsWith("app://vp")) {
                    boolean isAdmin = url.contains("isadmin=1");
                    boolean isManager = url.contains("ismanager=1");
                    App.logInfo("isadmin=" + isAdmin + ", ismanager=" + isManager);
                    if (!isAdmin && !isManager)
                        showVPForm();
                    else {
                        Intent intent = new Intent(activity, TicketListActivity.class);
                        intent.putExtra("formType", App.FORM_TYPE_VP);
                        activity.startActivity(intent);
                        activity.slideInFromRightTransition();                        
                    }
                    
                    return true;
                } else if (url.startsWith("app://selfvp")) {
                    boolean isAdmin = url.contains("isadmin=1");
                    boolean isManager = url.contains("ismanager=1");
                    App.logInfo("isadmin=" + isAdmin + ", ismanager=" + isManager);
                    if (!isAdmin && !isManager)
                        showSelfVPForm();
                    else {
                        Intent intent = new Intent(activity, TicketListActivity.class);
                        intent.putExtra("formType", App.FORM_TYPE_SELFVP);
                        activity.startActivity(intent);
                        activity.slideInFromRightTransition();                        
                    }
                    
                    return true;
                } else if (url.startsWith("app://accesscards")) {
                    boolean isAdmin = url.contains("isadmin=1");
                    boolean isManager = url.contains("ismanager=1");
                    App.logInfo("isadmin=" + isAdmin + ", ismanager=" + isManager);
                    if (!isAdmin && !isManager)
                        showACForm();
                    else {
                        Intent intent = new Intent(activity, TicketListActivity.class);
                        intent.putExtra("formType", App.FORM_TYPE_AC);
                        activity.startActivity(intent);
                        activity.slideInFromRightTransition();                        
                    }
                    
                    return true;
                } else if (url.startsWith("app://renovation")) {
                    boolean isAdmin = url.contains("isadmin=1");
                    boolean isManager = url.contains("ismanager=1");
                    App.logInfo("isadmin=" + isAdmin + ", ismanager=" + isManager);
                    if (!isAdmin && !isManager)
                        showRenovationForm();
                    else {
                        Intent intent = new Intent(activity, TicketListActivity.class);
                        intent.putExtra("formType", App.FORM_TYPE_RENOVATION);
                        activity.startActivity(intent);
                        activity.slideInFromRightTransition();                        
                    }
                    
                    return true;
                } else if (url.startsWith("app://vms?")) {
                    boolean isAdmin = url.contains("isadmin=1");
                    boolean isManager = url.contains("ismanager=1");
                    boolean isGuard = url.contains("isguard=1");
                    App.logInfo("isadmin=" + isAdmin + ", ismanager=" + isManager + ", isguard=" + isGuard);
                    if (!isAdmin && !isManager && !isGuard)
                        showVMSForm();
                    else {
                        showVisitorMenu();
                    }
                    
                    return true;
                } else if (url.startsWith("app://services")) {
                    handleServices(url);
                    return true;
                } else if (url.startsWith("app://webSuppliers")) {
                    handleWebSuppliers(url);
                    return true;
                } else if (url.startsWith("app://webSupplierDetails")) {
                    handleWebSupplierDetails(url);
                    return true;
                } else if (url.startsWith("app://bookSupplier")) {
                    showSupplierBookForm(url);
                    return true;
                } else if (url.startsWith("app://billing")) {
                    handleBilling(url);
                    return true;
                } else if (url.startsWith("app://feedback")) {
                    handleFeedback(url);
                    return true;
                } else if (url.startsWith("app://booking")) {
                    handleBooking(url);
                    return true;                    
                } else if (url.startsWith("app://newsDetails?id=")) {
                    String newsid = url.substring(21);
                    App.logInfo("newsid=" + newsid);
                    // The news page is loaded with the saved username and token URL-encoded into
                    // its query string.
                    String link = App.URL_NEWS_DETAILS + "?newsid=" + newsid + "&username="
                            + UIUtils.urlencode(App.getString(activity, "KEY_USERNAME", null)) + "&token="
                            + UIUtils.urlencode(App.getString(activity, "KEY_TOKEN", null));
                    // Logs only the text before "&token=", keeping the token out of the log. The
                    // concatenation above guarantees "&token=" is present, so indexOf never
                    // returns -1 here.
                    App.logInfo("link=" + link.substring(0, link.indexOf("&token=")));
                    BaseWebViewActivity.startBaseWebViewActivity(activity, link, "Bulletin Details", false, true);
                    return true;
                } else if (url.startsWith("app://viewReportDefect")) {
                    String rowid = url.substring(url.indexOf("id=") + 3);
                    if (rowid.contains("&"))
                        rowid = rowid.substring(0, rowid.indexOf("&"));
                    App.logInfo("defect rowid=" + rowid);
                    String link = App.URL_REPORT_DEFECT_DETAILS + "?formid=" + rowid + "&username="
                            + UIUtils.urlencode(App.getString(activity, "KEY_USERNAME", null)) + "&token="
                            + UIUtils.urlencode(App.getString(activity, "KEY_TOKEN", null));
                    App.logInfo("link=" + link.substring(0, link.indexOf("&token=")));
                    // Status comes from a substring test on the whole URL: "Open" anywhere keeps
                    // "Open", and anything else becomes "Resolved".
                    String status = "Open";
                    if (!url.contains("Open"))
                        status = "Resolved";
                    
                    // Only the report-defect detail screen also receives the tab labels and
                    // values, decoded from the query.
                    Uri uri = Uri.parse(url);
                    String tablabels = uri.getQueryParameter("tablabels");
                    String tabvalues = uri.getQueryParameter("tabvalues");
                    App.logInfo("tablabels=" + tablabels);
                    App.logInfo("tabvalues=" + tabvalues);
                    
                    Intent intent = new Intent(activity, ReportDefectDetailsActivity.class);
                    intent.putExtra("type", "1"); // 1-Report Defect, 2-Moving In, 3-Moving Out, 4-Facilities Booking
                    // The role and comment flags are passed as the string "1" or as null, so the
                    // detail screen sees either "1" or no value for each one.
                    intent.putExtra("isadmin", url.contains("isadmin=1") ? "1" : null);
                    intent.putExtra("ismanager", url.contains("ismanager=1") ? "1" : null);
                    intent.putExtra("cancomment", url.contains("cancomment=1") ? "1" : null);
                    intent.putExtra("url", link);
                    intent.putExtra("defectid", rowid);
                    intent.putExtra("title", "Report Defect Details");
                    intent.putExtra("homeButtonEnabled", false);
                    intent.putExtra("homeAsUp", true);
                    intent.putExtra("status", status);
                    intent.putExtra("tablabels", tablabels);
                    intent.putExtra("tabvalues", tabvalues);
                    activity.startActivity(intent);
                    activity.slideInFromRightTransition();                    
                    return true;
                } else if (url.startsWith("app://viewMovingIn")) {
                    // Moving-in details use the same id and status parsing as the defect branch,
                    // with type "2" and without cancomment or tab extras.
                    String rowid = url.substring(url.indexOf("id=") + 3);
                    if (rowid.contains("&"))
                        rowid = rowid.substring(0, rowid.indexOf("&"));
                    App.logInfo("moving in rowid=" + rowid);
                    String link = App.URL_MOVING_IN_DETAILS + "?formid=" + rowid + "&username="
                            + UIUtils.urlencode(App.getString(activity, "KEY_USERNAME", null)) + "&token="
                            + UIUtils.urlencode(App.getString(activity, "KEY_TOKEN", null));
                    App.logInfo("link=" + link.substring(0, link.indexOf("&token=")));
                    String status = "Open";
                    if (!url.contains("Open"))
                        status = "Resolved";
                    Intent intent = new Intent(activity, ReportDefectDetailsActivity.class);
                    intent.putExtra("type", "2"); // 1-Report Defect, 2-Moving In, 3-Moving Out, 4-Facilities Booking
                    intent.putExtra("isadmin", url.contains("isadmin=1") ? "1" : null);
                    intent.putExtra("ismanager", url.contains("ismanager=1") ? "1" : null);
                    intent.putExtra("url", link);
                    intent.putExtra("defectid", rowid);
                    intent.putExtra("title", "Moving In Details");
                    intent.putExtra("homeButtonEnabled", false);
                    intent.putExtra("homeAsUp", true);
                    intent.putExtra("status", status);
                    activity.startActivity(intent);
                    activity.slideInFromRightTransition();                    
                    return true;
                } else if (url.startsWith("app://viewMovingOut")) {
                    // Moving-out details: same parsing, type "3", link built on
                    // App.URL_MOVING_OUT_DETAILS.
                    String rowid = url.substring(url.indexOf("id=") + 3);
                    if (rowid.contains("&"))
                        rowid = rowid.substring(0, rowid.indexOf("&"));
                    App.logInfo("moving out rowid=" + rowid);
                    String link = App.URL_MOVING_OUT_DETAILS + "?formid=" + rowid + "&username="
                            + UIUtils.urlencode(App.getString(activity, "KEY_USERNAME", null)) + "&token=" + UIUtils.urlencode(App.getString(activity, "KEY_TOKEN", null));
                    App.logInfo("link=" + link.substring(0, link.indexOf("&token=")));
                    String status = "Open";
                    if (!url.contains("Open"))
                        status = "Resolved";
                    Intent intent = new Intent(activity, ReportDefectDetailsActivity.class);
                    intent.putExtra("type", "3"); // 1-Report Defect, 2-Moving In, 3-Moving Out, 4-Facilities Booking
                    intent.putExtra("isadmin", url.contains("isadmin=1") ? "1" : null);
                    intent.putExtra("ismanager", url.contains("ismanager=1") ? "1" : null);
                    intent.putExtra("url", link);
                    intent.putExtra("defectid", rowid);
                    intent.putExtra("title", "Moving Out Details");
                    intent.putExtra("homeButtonEnabled", false);
                    intent.putExtra("homeAsUp", true);
                    intent.putExtra("status", status);
                    activity.startActivity(intent);
                    activity.slideInFromRightTransition();                    
                    return true;
                } else if (url.startsWith("app://viewFacilityBooking")) {
                    // Facility-booking details: same parsing, type "4".
                    String rowid = url.substring(url.indexOf("id=") + 3);
                    if (rowid.contains("&"))
                        rowid = rowid.substring(0, rowid.indexOf("&"));
                    App.logInfo("viewFacilityBooking rowid=" + rowid);
                    String link = App.URL_FACILITY_BOOKING_DETAILS + "?formid=" + rowid + "&username="
                            + UIUtils.urlencode(App.getString(activity, "KEY_USERNAME", null)) + "&token=" + UIUtils.urlencode(App.getString(activity, "KEY_TOKEN", null));
                    App.logInfo("link=" + link.substring(0, link.indexOf("&token=")));
                    String status = "Open";
                    if (!url.contains("Open"))
                        status = "Resolved";
                    Intent intent = new Intent(activity, ReportDefectDetailsActivity.class);
                    intent.putExtra("type", "4"); // 1-Report Defect, 2-Moving In, 3-Moving Out, 4-Facilities Booking
                    intent.putExtra("isadmin", url.contains("isadmin=1") ? "1" : null);
                    intent.putExtra("ismanager", url.contains("ismanager=1") ? "1" : null);
                    intent.putExtra("url", link);
                    intent.putExtra("defectid", rowid);
                    intent.putExtra("title", "Facility Booking Details");
                    intent.putExtra("homeButtonEnabled", false);
                    intent.putExtra("homeAsUp", true);
                    intent.putExtra("status", status);
                    activity.startActivity(intent);
                    activity.slideInFromRightTransition();                    
                    return true;
                } else if (url.startsWith("app://viewVP")) {
                    String rowid = url.substring(url.indexOf("id=") + 3);
                    if (rowid.contains("&"))
                        rowid = rowid.substring(0, rowid.indexOf("&"));
                    App.logInfo("viewVP rowid=" + rowid);
                    String link = App.URL_VP_DETAILS + "?formid=" + rowid + "&username="
                            + UIUtils.urlencode(App.getString(activity, "KEY_USERNAME", null)) + "&token=" + UIUtils.urlencode(App.getString(activity, "KEY_TOKEN", null));
                    App.logInfo("link=" + link.substring(0, link.indexOf("&token=")));
                    String status = "Open";
                    if (!url.contains("Open"))
                        status = "Resolved";
                    Intent intent = new Intent(activity, ReportDefectDetailsActivity.class);
                    intent.putExtra("type", "5"); // 1-Report Defect, 2-Moving In, 3-Moving Out, 4-Facilities Booking
                    intent.putExtra("isadmin", url.contains("isadmin=1") ? "1" : null);
                    intent.putExtra("ismanager", url.contains("ismanager=1") ? "1" : null);
                    intent.putExtra("url", link);
                    intent.putExtra("defectid", rowid);
                    intent.putExtra("title", "VP Scheduler");
                    intent.putExtra("homeButtonEnabled", false);
                    intent.putExtra("homeAsUp", true);
                    intent.putExtra("status", status);
                    activity.startActivity(intent);
                    activity.slideInFromRightTransition();                    
                    return true;
                } else if (url.startsWith("app://viewSelfVP")) {
                    // Self-VP details reuse the VP parsing but send type "12",
                    // App.URL_SELFVP_DETAILS and the title "Key Collection".
                    String rowid = url.substring(url.indexOf("id=") + 3);
                    if (rowid.contains("&"))
                        rowid = rowid.substring(0, rowid.indexOf("&"));
                    App.logInfo("viewVP rowid=" + rowid);
                    String link = App.URL_SELFVP_DETAILS + "?formid=" + rowid + "&username="
                            + UIUtils.urlencode(App.getString(activity, "KEY_USERNAME", null)) + "&token=" + UIUtils.urlencode(App.getString(activity, "KEY_TOKEN", null));
                    App.logInfo("link=" + link.substring(0, link.indexOf("&token=")));
                    String status = "Open";
                    if (!url.contains("Open"))
                        status = "Resolved";
                    Intent intent = new Intent(activity, ReportDefectDetailsActivity.class);
                    intent.putExtra("type", "12"); // 1-Report Defect, 2-Moving In, 3-Moving Out, 4-Facilities Booking
                    intent.putExtra("isadmin", url.contains("isadmin=1") ? "1" : null);
                    intent.putExtra("ismanager", url.contains("ismanager=1") ? "1" : null);
                    intent.putExtra("url", link);
                    intent.putExtra("defectid", rowid);
                    intent.putExtra("title", "Key Collection");
                    intent.putExtra("homeButtonEnabled", false);
                    intent.putExtra("homeAsUp", true);
                    intent.putExtra("status", status);
                    activity.startActivity(intent);
                    activity.slideInFromRightTransition();                    
                    return true;
                } else if (url.startsWith("app://viewAccessCard")) {
                    // Access-card details: type "6" with App.URL_ACCESS_CARD_DETAILS.
                    String rowid = url.substring(url.indexOf("id=") + 3);
                    if (rowid.contains("&"))
                        rowid = rowid.substring(0, rowid.indexOf("&"));
                    App.logInfo("viewAccessCard rowid=" + rowid);
                    String link = App.URL_ACCESS_CARD_DETAILS + "?formid=" + rowid + "&username="
                            + UIUtils.urlencode(App.getString(activity, "KEY_USERNAME", null)) + "&token=" + UIUtils.urlencode(App.getString(activity, "KEY_TOKEN", null));
                    App.logInfo("link=" + link.substring(0, link.indexOf("&token=")));
                    String status = "Open";
                    if (!url.contains("Open"))
                        status = "Resolved";
                    Intent intent = new Intent(activity, ReportDefectDetailsActivity.class);
                    intent.putExtra("type", "6"); // 1-Report Defect, 2-Moving In, 3-Moving Out, 4-Facilities Booking
                    intent.putExtra("isadmin", url.contains("isadmin=1") ? "1" : null);
                    intent.putExtra("ismanager", url.contains("ismanager=1") ? "1" : null);
                    intent.putExtra("url", link);
                    intent.putExtra("defectid", rowid);
                    intent.putExtra("title", "Apply Access Card Details");
                    intent.putExtra("homeButtonEnabled", false);
                    intent.putExtra("homeAsUp", true);
                    intent.putExtra("status", status);
                    activity.startActivity(intent);
                    activity.slideInFromRightTransition();                    
                    return true;
                } else if (url.startsWith("app://viewRenovation")) {
                    // Renovation details: type "7" with App.URL_RENOVATION_DETAILS.
                    String rowid = url.substring(url.indexOf("id=") + 3);
                    if (rowid.contains("&"))
                        rowid = rowid.substring(0, rowid.indexOf("&"));
                    App.logInfo("viewRenovation rowid=" + rowid);
                    String link = App.URL_RENOVATION_DETAILS + "?formid=" + rowid + "&username="
                            + UIUtils.urlencode(App.getString(activity, "KEY_USERNAME", null)) + "&token=" + UIUtils.urlencode(App.getString(activity, "KEY_TOKEN", null));
                    App.logInfo("link=" + link.substring(0, link.indexOf("&token=")));
                    String status = "Open";
                    if (!url.contains("Open"))
                        status = "Resolved";
                    Intent intent = new Intent(activity, ReportDefectDetailsActivity.class);
                    intent.putExtra("type", "7"); // 1-Report Defect, 2-Moving In, 3-Moving Out, 4-Facilities Booking
                    intent.putExtra("isadmin", url.contains("isadmin=1") ? "1" : null);
                    intent.putExtra("ismanager", url.contains("ismanager=1") ? "1" : null);
                    intent.putExtra("url", link);
                    intent.putExtra("defectid", rowid);
                    intent.putExtra("title", "Renovation Details");
                    intent.putExtra("homeButtonEnabled", false);
                    intent.putExtra("homeAsUp", true);
                    intent.putExtra("status", status);
                    activity.startActivity(intent);
                    activity.slideInFromRightTransition();                    
                    return true;
                } else if (url.startsWith("app://viewVMS")) {
                    // Visitor details: type "8" with App.URL_VISITOR_DETAILS and the title "Visit
                    // Details".
                    String rowid = url.substring(url.indexOf("id=") + 3);
                    if (rowid.contains("&"))
                        rowid = rowid.substring(0, rowid.indexOf("&"));
                    App.logInfo("viewVMS rowid=" + rowid);
                    String link = App.URL_VISITOR_DETAILS + "?formid=" + rowid + "&username="
                            + UIUtils.urlencode(App.getString(activity, "KEY_USERNAME", null)) + "&token=" + UIUtils.urlencode(App.getString(activity, "KEY_TOKEN", null));
                    App.logInfo("link=" + link.substring(0, link.indexOf("&token=")));
                    String status = "Open";
                    if (!url.contains("Open"))
                        status = "Resolved";
                    Intent intent = new Intent(activity, ReportDefectDetailsActivity.class);
                    intent.putExtra("type", "8"); // 1-Report Defect, 2-Moving In, 3-Moving Out, 4-Facilities Booking
                    intent.putExtra("isadmin", url.contains("isadmin=1") ? "1" : null);
                    intent.putExtra("ismanager", url.contains("ismanager=1") ? "1" : null);
                    intent.putExtra("url", link);
                    intent.putExtra("defectid", rowid);
                    intent.putExtra("title", "Visit Details");
                    intent.putExtra("homeButtonEnabled", false);
                    intent.putExtra("homeAsUp", true);
                    intent.putExtra("status", status);
                    activity.startActivity(intent);
                    activity.slideInFromRightTransition();                    
                    return true;
                } else if (url.startsWith("app://viewSupplierTicket")) {
                    // Supplier-ticket details add an issuppliermanager flag to the usual admin and
                    // manager flags and send type "9".
                    String rowid = url.substring(url.indexOf("id=") + 3);
                    if (rowid.contains("&"))
                        rowid = rowid.substring(0, rowid.indexOf("&"));
                    App.logInfo("viewSupplierTicket rowid=" + rowid);
                    String link = App.URL_SUPPLIER_TICKET_DETAILS + "?formid=" + rowid + "&username="
                            + UIUtils.urlencode(App.getString(activity, "KEY_USERNAME", null)) + "&token=" + UIUtils.urlencode(App.getString(activity, "KEY_TOKEN", null));
                    App.logInfo("link=" + link.substring(0, link.indexOf("&token=")));
                    String status = "Open";
                    if (!url.contains("Open"))
                        status = "Resolved";
                    Intent intent = new Intent(activity, ReportDefectDetailsActivity.class);
                    intent.putExtra("type", "9"); // 1-Report Defect, 2-Moving In, 3-Moving Out, 4-Facilities Booking
                    intent.putExtra("isadmin", url.contains("isadmin=1") ? "1" : null);
                    intent.putExtra("ismanager", url.contains("ismanager=1") ? "1" : null);
                    intent.putExtra("issuppliermanager", url.contains("issuppliermanager=1") ? "1" : null);
                    intent.putExtra("url", link);
                    intent.putExtra("defectid", rowid);
                    intent.putExtra("title", "Service Ticket Details");
                    intent.putExtra("homeButtonEnabled", false);
                    intent.putExtra("homeAsUp", true);
                    intent.putExtra("status", status);
                    activity.startActivity(intent);
                    activity.slideInFromRightTransition();                    
                    return true;
                } else if (url.startsWith("app://viewBilling")) {
                    String rowid = url.substring(url.indexOf("id=") + 3);
                    if (rowid.contains("&"))
                        rowid = rowid.substring(0, rowid.indexOf("&"));
                    App.logInfo("viewSupplierTicket rowid=" + rowid);
                    String link = App.URL_BILLING_DETAILS + "?formid=" + rowid + "&username="
                            + UIUtils.urlencode(App.getString(activity, "KEY_USERNAME", null)) + "&token=" + UIUtils.urlencode(App.getString(activity, "KEY_TOKEN", null));
                    App.logInfo("link=" + link.substring(0, link.indexOf("&token=")));
                    // Billing status is "Paid" only when the URL contains "Paid" with a capital P.
                    // "status=Unpaid" contains only a lowercase "paid", so it stays "Unpaid".
                    String status = "Unpaid";
                    if (url.contains("Paid"))
                        status = "Paid";
                    // Billing details open BillingDetailsActivity instead of
                    // ReportDefectDetailsActivity, with the same set of extras as the
                    // supplier-ticket branch.
                    Intent intent = new Intent(activity, BillingDetailsActivity.class);
                    intent.putExtra("type", "10"); // 1-Report Defect, 2-Moving In, 3-Moving Out, 4-Facilities Booking
                    intent.putExtra("isadmin", url.contains("isadmin=1") ? "1" : null);
                    intent.putExtra("ismanager", url.contains("ismanager=1") ? "1" : null);
                    intent.putExtra("issuppliermanager", url.contains("issuppliermanager=1") ? "1" : null);
                    intent.putExtra("url", link);
                    intent.putExtra("defectid", rowid);
                    intent.putExtra("title", "Billing Details");
                    intent.putExtra("homeButtonEnabled", false);
                    intent.putExtra("homeAsUp", true);
                    intent.putExtra("status", status);
                    activity.startActivity(intent);
                    activity.slideInFromRightTransition();                    
                    return true;
                } else if (url.startsWith("app://viewFeedback")) {
                    String rowid = url.substring(url.indexOf("id=") + 3);
                    if (rowid.contains("&"))
                        rowid = rowid.substring(0, rowid.indexOf("&"));
                    App.logInfo("viewFeedback rowid=" + rowid);
                    String link = App.URL_FEEDBACK_DETAILS + "?formid=" + rowid + "&username="
                            + UIUtils.urlencode(App.getString(activity, "KEY_USERNAME", null)) + "&token=" + UIUtils.urlencode(App.getString(activity, "KEY_TOKEN", null));
                    App.logInfo("link=" + link.substring(0, link.indexOf("&token=")));
                    // The feedback branch sets status with the same Paid/Unpaid substring test as
                    // billing, and passes both cancomment and issuppliermanager flags.
                    String status = "Unpaid";
                    if (url.contains("Paid"))
                        status = "Paid";
                    Intent intent = new Intent(activity, ReportDefectDetailsActivity.class);
                    intent.putExtra("type", "11"); // 1-Report Defect, 2-Moving In, 3-Moving Out, 4-Facilities Booking
                    intent.putExtra("isadmin", url.contains("isadmin=1") ? "1" : null);
                    intent.putExtra("ismanager", url.contains("ismanager=1") ? "1" : null);
                    intent.putExtra("cancomment", url.contains("cancomment=1") ? "1" : null);
                    intent.putExtra("issuppliermanager", url.contains("issuppliermanager=1") ? "1" : null);
                    intent.putExtra("url", link);
                    intent.putExtra("defectid", rowid);
                    intent.putExtra("title", "Feedback Details");
                    intent.putExtra("homeButtonEnabled", false);
                    intent.putExtra("homeAsUp", true);
                    intent.putExtra("status", status);
                    activity.startActivity(intent);
                    activity.slideInFromRightTransition();                    
                    return true;
                } else if (url.startsWith("app://viewBooking")) {
                    String rowid = url.substring(url.indexOf("id=") + 3);
                    if (rowid.contains("&"))
                        rowid = rowid.substring(0, rowid.indexOf("&"));
                    App.logInfo("viewBooking rowid=" + rowid);
                    
                    Uri uri = Uri.parse(url);
                    String username = App.getString(activity, "KEY_USERNAME", null);
                    String token = App.getString(activity, "KEY_TOKEN", null);
                    String status = uri.getQueryParameter("status");
                    String formtype = uri.getQueryParameter("formtype");
                    String name = uri.getQueryParameter("name");
                    
                    // formtype is appended after the token, so the logged prefix on the next line
                    // leaves it out as well.
                    String link = App.URL_BOOKING_DETAILS + "?formid=" + rowid + "&username="
                            + UIUtils.urlencode(username) + "&token=" + UIUtils.urlencode(token) + "&formtype=" + formtype;
                    App.logInfo("link=" + link.substring(0, link.indexOf("&token=")));
                    Intent intent = new Intent(activity, ReportDefectDetailsActivity.class);
                    intent.putExtra("type", formtype); // 1-Report Defect, 2-Moving In, 3-Moving Out, 4-Facilities Booking
                    intent.putExtra("isadmin", url.contains("isadmin=1") ? "1" : null);
                    intent.putExtra("ismanager", url.contains("ismanager=1") ? "1" : null);
                    intent.putExtra("url", link);
                    intent.putExtra("defectid", rowid);
                    intent.putExtra("title", name);
                    intent.putExtra("homeButtonEnabled", false);
                    intent.putExtra("homeAsUp", true);
                    intent.putExtra("status", status);
                    activity.startActivity(intent);
                    activity.slideInFromRightTransition();                    
                    return true;                
                } else if (url.contains("api/attachments")) {
                    String attachmentsURL = url.replaceAll("app://", App.SCHEME);
                    App.logInfo("attachmentsURL=" + attachmentsURL);
                    Intent intent = new Intent(activity, GalleryActivity.class);
                    intent.putExtra("attachmentsURL", attachmentsURL);
                    activity.startActivity(intent);
                    activity.slideInFromRightTransition();
                    return true;
                } else if (url.startsWith("app://openwindow?url=")) {
                    String openWindowURL = url.substring(21);
                    App.logInfo("openWindowURL=" + openWindowURL);
                    Uri uri = Uri.parse(openWindowURL);
                    String title = uri.getQueryParameter("title"); 
                    if (TextUtils.isEmpty(title))
                        title = "Home Portal";
                    BaseWebViewActivity.startBaseWebViewActivity(activity, openWindowURL, title, false, true, true);
                    return true;
                } else if (url.contains("unitNoSummary")) {
                    UnitNoSummaryActivity.start(activity, url);
                    return true;
                } else if (url.startsWith("app://vmsCheckout")) {
                    handleCheckoutURL(view, url);
                    return true;
                } else if (url.startsWith("app://")) {
                    BaseWebViewActivity.startBaseWebViewActivity(activity, "file:///android_asset/404.htm", "Coming Soon", false, true);
                    return true;
                } else if (url.contains(".pdf") || url.contains(".PDF")) {
                    handlePDFLink(url);
                    return true;                    
                } else if (url.contains("mailto:")) {
                    handleMailToLink(url);
                    return true;
                } else if (url.contains("tel:")) {
                    handleTelLink(url);
                    return true;
                }
                
                // Reached only for URLs the WebView will load itself. The progress bar is shown
                // right away, ahead of onPageStarted, if the activity's layout has one.
                if (activity != null) {
                    ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                        App.logInfo("progressBar.setVisibility(View.VISIBLE)");
                    }
                }
            } catch (Exception ex) {
                App.logError("shouldOverrideUrlLoading() failed", ex);
            }
        }
        
        return false;
    }
    
    public BaseActivity getActivity() {
        return activity;
    }

    /**
     * Replaces the screen used by every later callback and helper. Routing has no other state, so
     * it can be switched between loads.
     */
    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }
    
    /**
     * After each load, the WebView is made visible again and the progress bar hidden, undoing what
     * onPageStarted did.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (ignorePageFinished)
            return;
        // A client built without a screen has no progress bar to hide and leaves the WebView's
        // visibility unchanged.
        if (activity == null)
            return;
        view.setVisibility(View.VISIBLE);
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Hides the WebView while a page loads and shows the activity's progressBar if the layout has
     * one; the WebView stays invisible until onPageFinished or onReceivedError runs.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (ignorePageStarted)
            return;
        view.setVisibility(View.INVISIBLE);
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }  
    
    /**
     * On a load error, the WebView is made visible again so the user is not left with a blank
     * screen, and a long toast reports the error code and description.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (ignoreReceivedError)
            return;
        view.setVisibility(View.VISIBLE);
        Toast.makeText(getActivity(), 
                "Your Internet Connection May not be active Or " + errorCode + " description=" + description,
                Toast.LENGTH_LONG).show();
    }
    
    /**
     * Opens the new-defect form in ReportDefectActivity. In the link built here, the property id
     * falls back to "0" when the current property has no id.
     */
    void showReportDefectForm() {
        try {
            String username = App.getString(activity, "KEY_USERNAME", null);
            String token = App.getString(activity, "KEY_TOKEN", null); 
            PropertyResidence currentProperty = App.getCurrentProperty(activity);
            String link = App.URL_REPORT_DEFECT + "?username=" + username + "&token=" + token
                    + "&propertyid=" + ((currentProperty.getId() != null) ? currentProperty.getId() : "0");
            App.logInfo("link=" + link.substring(0, link.indexOf("&token=")));
            Intent intent = new Intent(activity, ReportDefectActivity.class);
            activity.startActivity(intent);
            activity.slideInFromRightTransition();
        } catch (Exception ex) {
            App.handleException(activity, ex);    
        }    
    }
    
    /**
     * Moving in and moving out share MovingInActivity, and the formType extra selects the form.
     * Each show* helper catches its own exceptions and reports them through App.handleException,
     * so a failed launch does not reach shouldOverrideUrlLoading.
     */
    void showMovingInForm() { 
        try {
            Intent intent = new Intent(activity, MovingInActivity.class);
            intent.putExtra("formType", App.FORM_TYPE_MOVING_IN);
            activity.startActivity(intent);
            activity.slideInFromRightTransition();
        } catch (Exception ex) {
            App.handleException(activity, ex);
        }
    }

    void showMovingOutForm() {
        try {
            Intent intent = new Intent(activity, MovingInActivity.class);
            intent.putExtra("formType", App.FORM_TYPE_MOVING_OUT);
            activity.startActivity(intent);
            activity.slideInFromRightTransition();
        } catch (Exception ex) {
            App.handleException(activity, ex);
        }
    }

    void showFacilityBookingForm() {
        try {
            Intent intent = new Intent(activity, FacilityBookingActivity.class);
            activity.startActivity(intent);
            activity.slideInFromRightTransition();
        } catch (Exception ex) {
            App.handleException(activity, ex);
        }
    }

    void showVPForm() {
        try {
            Intent intent = new Intent(activity, VPActivity.class);
            activity.startActivity(intent);
            activity.slideInFromRightTransition();
        } catch (Exception ex) {
            App.handleException(activity, ex);
        }
    }

    void showSelfVPForm() {
        try {
            Intent intent = new Intent(activity, SelfVPActivity.class);
            activity.startActivity(intent);
            activity.slideInFromRightTransition();
        } catch (Exception ex) {
            App.handleException(activity, ex);
        }
    }

    void showACForm() {
        try {
            Intent intent = new Intent(activity, AccessCardActivity.class);
            activity.startActivity(intent);
            activity.slideInFromRightTransition();
        } catch (Exception ex) {
            App.handleException(activity, ex);
        }
    }

    void showRenovationForm() {
        try {
            Intent intent = new Intent(activity, RenovationActivity.class);
            activity.startActivity(intent);
            activity.slideInFromRightTransition();
        } catch (Exception ex) {
            App.handleException(activity, ex);
        }
    }
    
    /**
     * The visitor menu is the staff entry for the visitor system, used for admins, managers and
     * guards; VMSActivity below is for everyone else.
     */
    void showVisitorMenu() {
        try {
            Intent intent = new Intent(activity, VisitorMenuActivity.class);
            activity.startActivity(intent);
            activity.slideInFromRightTransition();
        } catch (Exception ex) {
            App.handleException(activity, ex);
        }
    }
    
    void showVMSForm() {
        try {
            Intent intent = new Intent(activity, VMSActivity.class);
            activity.startActivity(intent);
            activity.slideInFromRightTransition();
        } catch (Exception ex) {
            App.handleException(activity, ex);
        }
    }
    
    /**
     * A non-empty bookingurl switches from SupplierBookActivity to SupplierWebBookActivity. Both
     * receive the same extras: bookingurl goes under "url" (null when absent), and the supplier
     * name doubles as the title.
     */
    void showSupplierBookForm(String url) {
        try {
            Uri uri = Uri.parse(url);
            String suppliername = uri.getQueryParameter("suppliername");
            String supplierid = uri.getQueryParameter("supplierid");
            String supplierservicetypeid = uri.getQueryParameter("supplierservicetypeid");
            String officeno = uri.getQueryParameter("officeno");
            String bookingurl = uri.getQueryParameter("bookingurl");
            String referralcode = uri.getQueryParameter("referralcode");
            
            App.logInfo("suppliername=" + suppliername);
            App.logInfo("supplierid=" + supplierid);
            App.logInfo("supplierservicetypeid=" + supplierservicetypeid);
            App.logInfo("officeno=" + officeno);
            App.logInfo("bookingurl=" + bookingurl);
            App.logInfo("referralcode=" + referralcode);
            
            Intent intent = new Intent(activity, SupplierBookActivity.class);
            if (!TextUtils.isEmpty(bookingurl)) {
                intent = new Intent(activity, SupplierWebBookActivity.class);
            }
            
            intent.putExtra("suppliername", suppliername);
            intent.putExtra("supplierid", supplierid);
            intent.putExtra("supplierservicetypeid", supplierservicetypeid);
            intent.putExtra("officeno", officeno);
            intent.putExtra("url", bookingurl);
            intent.putExtra("title", suppliername);
            intent.putExtra("referralcode", referralcode);
            intent.putExtra("homeButtonEnabled", true);
            intent.putExtra("homeAsUp", true);
            activity.startActivity(intent);
            activity.slideInFromRightTransition();
        } catch (Exception ex) {
            App.handleException(activity, ex);
        }    
    }
    
    public void handleCheckoutURL(WebView view, String url) {
        String visitorid = url.substring(21);
        if (visitorid.contains("&"))
            visitorid = visitorid.substring(0, visitorid.indexOf('&'));
        App.logInfo(this + " visitorid=" + visitorid);
        promptCheckout(view, visitorid);
    }
    
    /**
     * Asks for confirmation first: only the "Checkout" button starts the request, and the Cancel
     * listener has an empty body.
     */
    public void promptCheckout(final WebView webView, final String visitorid) {
        UIUtils.alert(activity, "Confirm Checkout",
                "Checkout visitor with Visit ID: " + visitorid,
                "Checkout", "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                checkoutVisitor(webView, visitorid);
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }
    
    /**
     * Posts the visitor id, status "Checked Out", the saved token and jsonformat "1" as multipart
     * form data to App.URL_SET_VISITOR_STATUS. The call is enqueued, so this method returns at
     * once. Whichever callback fires dismisses the loading dialog, and both paths end in
     * checkoutVisitorCallback.
     */
    void checkoutVisitor(final WebView webView, final String visitorid) {
        final BaseActivity activity = this.activity;
        try {
            String token = App.getString(activity, "KEY_TOKEN", null);
    
            String url = App.URL_SET_VISITOR_STATUS;
            App.logInfo("url=" + url);
            OkHttpClient client = App.makeOkHttpClient();
            MultipartBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("id", visitorid)
                    .addFormDataPart("status", "Checked Out")
                    .addFormDataPart("token", token)
                    .addFormDataPart("jsonformat", "1")
                    .build();
            
            Request request = new Request.Builder().url(url).post(formBody).build();
            // The dialog is created before enqueueing so that a fast reply cannot arrive before
            // the dialog exists to be dismissed.
            final ProgressDialog dialog = UIUtils.showLoadingDialog(activity, "Checking out...");
            Call call = client.newCall(request);
            // OkHttp runs these callbacks on a background thread, not the UI thread.
            call.enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException ex) {
                    dialog.dismiss();
                    checkoutVisitorCallback(webView, call, null, ex);
                }

                @Override public void onResponse(Call call, Response response) throws IOException {
                    dialog.dismiss();
                    checkoutVisitorCallback(webView, call, response, null);
                }
            });
        } catch (Exception ex) {
            App.handleException(activity, ex);
        }
    }
    
    /**
     * Network failures arrive as e and are rethrown, so they share one catch block with body and
     * JSON errors. A reply such as {"success":"Y","message":"Done"} shows "Success" with "Done"
     * and reloads the page. Any other success value shows the message under "Failure" and leaves
     * the page as it is.
     */
    void checkoutVisitorCallback(final WebView webView, Call call, Response response, IOException e) {
        final BaseActivity activity = this.activity;
        try {
            if (e != null) throw e;
    
            // The body can be read only once. new JSONObject throws on text that is not a JSON
            // object, and the catch below handles that.
            String responseStr = response.body().string();
            App.logInfo("responseStr = " + responseStr);
            JSONObject json = new JSONObject(responseStr);
            String success = JSONUtils.getString(json, "success");
            String message = JSONUtils.getString(json, "message");
    
            if ("Y".equals(success)) {
                UIUtils.alert(activity, "Success", message);
                // WebView methods must run on the UI thread, and this code runs on OkHttp's worker
                // thread, so the reload is posted through runOnUiThread.
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.reload();
                    }
                });
            } else {
                UIUtils.alert(activity, "Failure", message);
            }
        } catch (Exception ex) {
            App.handleException(activity, ex);            
        }
    }
    
    /**
     * Wraps an ACTION_VIEW intent with the PDF MIME type in a chooser. If starting it fails, an
     * alert explains the problem instead of passing the exception on. FLAG_ACTIVITY_NO_HISTORY
     * keeps the viewer out of the back stack once the user leaves it.
     */
    void handlePDFLink(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setDataAndType(Uri.parse(url), "application/pdf");
            activity.startActivity(Intent.createChooser(intent, "Open with..."));
        } catch (Exception ex) {
            UIUtils.alert(activity, "PDF Error", "Error opening PDF: " + ex.getMessage() + ". You may not have a PDF reading application installed on your phone.");
        }
    }
    
    /**
     * mailto links follow the PDF pattern without a MIME type, so the system matches apps on the
     * URI scheme alone.
     */
    void handleMailToLink(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setData(Uri.parse(url));
            activity.startActivity(Intent.createChooser(intent, "Open with..."));
        } catch (Exception ex) {
            UIUtils.alert(activity, "Email Error", "Error opening mailto: link: " + ex.getMessage() + ". You may not have an email application installed on your phone.");
        }
    }
    
    /**
     * tel links use the same chooser pattern, with a phone-specific alert on failure.
     */
    void handleTelLink(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setData(Uri.parse(url));
            activity.startActivity(Intent.createChooser(intent, "Open with..."));
        } catch (Exception ex) {
            UIUtils.alert(activity, "Phone Number Error", "Error opening tel: link " + ex.getMessage() + ". You may not have a phone application installed on your phone.");
        }
    }

    /**
     * Users who are neither admin nor supplier manager get the property's services page in a web
     * view; the ismanager flag is only logged and does not change the route. Admins and supplier
     * managers get the supplier-services ticket list.
     */
    void handleServices(String url) {
        boolean isAdmin = url.contains("isadmin=1");
        boolean isManager = url.contains("ismanager=1");
        boolean isSupplierManager = url.contains("issuppliermanager=1");
        App.logInfo("isadmin=" + isAdmin + ", ismanager=" + isManager + ", issuppliermanager=" + isSupplierManager);
        if (!isAdmin && !isSupplierManager) {
            // open dynamic view
            String propertyid = App.getCurrentProperty(activity).getId();
            String username = App.getString(activity, "KEY_USERNAME", null);
            String token = App.getString(activity, "KEY_TOKEN", null);
        
            // The link already contains '?' from "?propertyid=", so both later checks append '&'.
            // The final link reads ...?propertyid=5&username=u&token=t, with the credentials
            // URL-encoded.
            String link = App.URL_PROPERTY_SERVICES + "?propertyid=" + propertyid;
            String usernameStr = "username=";
            String tokenStr = "token=";
            if (!link.contains("?"))
                link += "?";
            else
                link += "&";
            
            link += usernameStr + UIUtils.urlencode(username);
            
            if (!link.contains("?"))
                link += "?";
            else
                link += "&";
    
            link += tokenStr + UIUtils.urlencode(token);
        
            String title = "Services";
            
            BaseWebViewActivity.startBaseWebViewActivity(activity, link, title, false, true);
        } else {
            Intent intent = new Intent(activity, TicketListActivity.class);
            intent.putExtra("formType", App.FORM_TYPE_SUPPLIER_SERVICES);
            activity.startActivity(intent);
            activity.slideInFromRightTransition();
        }
    }
    
    void handleWebSuppliers(String url) {
        String suffix = url.substring(18);
        App.logInfo(this.getClass() + " handleWebSuppliers suffix=" + suffix);
        String username = App.getString(activity, "KEY_USERNAME", null);
        String token = App.getString(activity, "KEY_TOKEN", null);

        // open dynamic view
        String link = App.URL_PROPERTY_SUPPLIERS + suffix;
        
        String usernameStr = "username=";
        String tokenStr = "token=";

        // The test looks for "username=" as a substring of the incoming url, not of link, so
        // credentials already supplied by the page are not added twice.
        if (!url.contains(usernameStr)) {
            if (!link.contains("?"))
                link += "?";
            else
                link += "&";
            link += usernameStr + UIUtils.urlencode(username);
        }
        
        if (!url.contains(tokenStr)) {
            if (!link.contains("?"))
                link += "?";
            else
                link += "&";
            link += tokenStr + UIUtils.urlencode(token);
        }

        String title = "Service Providers";
        
        BaseWebViewActivity.startBaseWebViewActivity(activity, link, title, false, true);        
    }

    void handleWebSupplierDetails(String url) {
        String suffix = url.substring(24);
        App.logInfo(this.getClass() + " handleWebSupplierDetails suffix=" + suffix);
        String username = App.getString(activity, "KEY_USERNAME", null);
        String token = App.getString(activity, "KEY_TOKEN", null);

        // open dynamic view
        String link = App.URL_SUPPLIER_DETAILS + suffix;
        
        String usernameStr = "username=";
        String tokenStr = "token=";

        if (!url.contains(usernameStr)) {
            if (!link.contains("?"))
                link += "?";
            else
                link += "&";
            link += usernameStr + UIUtils.urlencode(username);
        }
        
        if (!url.contains(tokenStr)) {
            if (!link.contains("?"))
                link += "?";
            else
                link += "&";
            link += tokenStr + UIUtils.urlencode(token);
        }

        Uri uri = Uri.parse(url);
        String title = uri.getQueryParameter("suppliername");
        
        BaseWebViewActivity.startBaseWebViewActivity(activity, link, title, false, true);        
    }

    /**
     * Every role gets the billing ticket list. Only users who are neither admin nor manager carry
     * hideSearchBar=true; for staff the extra is left out rather than set to false, so the
     * receiver sees its default.
     */
    void handleBilling(String url) {
        boolean isAdmin = url.contains("isadmin=1");
        boolean isManager = url.contains("ismanager=1");
        boolean isSupplierManager = url.contains("issuppliermanager=1");
        boolean hideSearchBar = !isAdmin && !isManager;
        App.logInfo("isadmin=" + isAdmin + ", ismanager=" + isManager + ", issuppliermanager=" + isSupplierManager);
        Intent intent = new Intent(activity, TicketListActivity.class);
        if (hideSearchBar)
            intent.putExtra("hideSearchBar", hideSearchBar);
        intent.putExtra("formType", App.FORM_TYPE_BILLING);
        activity.startActivity(intent);
        activity.slideInFromRightTransition();
    }
    
    void showFeedbackForm() {
        try {
            Intent intent = new Intent(activity, FeedbackActivity.class);
            activity.startActivity(intent);
            activity.slideInFromRightTransition();
        } catch (Exception ex) {
            App.handleException(activity, ex);
        }        
    }

    /**
     * Feedback follows the usual split: users who are neither admin nor manager get
     * FeedbackActivity, and admins and managers get the feedback ticket list. isSupplierManager is
     * only logged.
     */
    void handleFeedback(String url) {
        boolean isAdmin = url.contains("isadmin=1");
        boolean isManager = url.contains("ismanager=1");
        boolean isSupplierManager = url.contains("issuppliermanager=1");
        App.logInfo("isadmin=" + isAdmin + ", ismanager=" + isManager + ", issuppliermanager=" + isSupplierManager);
        if (!isAdmin && !isManager) {
            showFeedbackForm();
        } else {
            Intent intent = new Intent(activity, TicketListActivity.class);
            intent.putExtra("formType", App.FORM_TYPE_FEEDBACK);
            activity.startActivity(intent);
            activity.slideInFromRightTransition();
        }
    }
    
    /**
     * formtype must be a decimal integer string. A parseInt failure, including a null formtype, is
     * caught here and reported through App.handleException. headerTitle is the name the page sent.
     */
    void showBookingForm(String headerTitle, String formtype) {
        try {
            Intent intent = new Intent(activity, TimeSeatBookingActivity.class);
            intent.putExtra("headerTitle", headerTitle);
            intent.putExtra("formType", Integer.parseInt(formtype));
            activity.startActivity(intent);
            activity.slideInFromRightTransition();
        } catch (Exception ex) {
            App.handleException(activity, ex);
        }        
    }

    /**
     * Users who are neither admin nor manager go to the time and seat booking form. Staff get a
     * ticket list flagged isbooking, with tab data, add-button settings and notabs. Here parseInt
     * has no local try, so a missing or non-numeric formtype on the staff path is thrown to
     * shouldOverrideUrlLoading, which logs it and returns false.
     */
    void handleBooking(String url) {
        Uri uri = Uri.parse(url);
        boolean isAdmin = url.contains("isadmin=1");
        boolean isManager = url.contains("ismanager=1");
        String name = uri.getQueryParameter("name");
        String formtype = uri.getQueryParameter("formtype");
        String notabs = uri.getQueryParameter("notabs"); 
        String addHide = uri.getQueryParameter("addhide");
        String addUrl = uri.getQueryParameter("addurl");
        String addTitle = uri.getQueryParameter("addtitle");
        
        App.logInfo("isadmin=" + isAdmin + ", ismanager=" + isManager + ", name=" + name + ", formtype=" + formtype);
        String tablabels = uri.getQueryParameter("tablabels");
        String tabvalues = uri.getQueryParameter("tabvalues");
        App.logInfo("tablabels=" + tablabels);
        App.logInfo("tabvalues=" + tabvalues);
        App.logInfo("addhide=" + addHide);
        App.logInfo("addurl=" + addUrl);
        App.logInfo("addtitle=" + addTitle);
        if (!isAdmin && !isManager) {
            showBookingForm(name, formtype);
        } else {
            Intent intent = new Intent(activity, TicketListActivity.class);
            intent.putExtra("headerTitle", name);
            intent.putExtra("isbooking", true);
            intent.putExtra("formType", Integer.parseInt(formtype));
            // notabs becomes a boolean: any non-empty value, even "0", means true, and an absent
            // or empty value means false.
            intent.putExtra("notabs", !TextUtils.isEmpty(notabs));
            intent.putExtra("tablabels", tablabels);
            intent.putExtra("tabvalues", tabvalues);
            intent.putExtra("addhide", addHide);
            intent.putExtra("addurl", addUrl);
            intent.putExtra("addtitle", addTitle);
            activity.startActivity(intent);
            activity.slideInFromRightTransition();
        }
    }

    public void startWebViewActivity(String url, String title) {
        
    }
}
