/*
 * Holds the app-wide constants and static helpers the screens share: ticket status labels, numeric
 * form-type ids, backend endpoint addresses built from one configurable base, and the preference
 * keys for the signed-in user and their properties. Session state lives in the default
 * SharedPreferences, written through setString and read through getString. logout and
 * getCurrentProperty read or clear that same state. The rest are small utilities for logging,
 * error alerts, HTTP client setup, pixel conversion, view visibility and cache-busting query
 * parameters.
 */
package com.brivolio.brivolio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.brivolio.brivolio.beans.PropertyResidence;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.dalvelor.UIUtils;

public class App extends Application {

    public static final String LOGTAGINFO             = "BrivolioInf";
    public static final String LOGTAGERROR            = "BrivolioErr";
    /**
     * Holds the same text as TICKET_STATUS_IN_PROGRESS, so a status string equal to one is also
     * equal to the other.
     */
    public static final String TICKET_STATUS_PENDING  = "In-Progress";
    public static final String TICKET_STATUS_OPEN     = "Open";
    public static final String TICKET_STATUS_IN_PROGRESS = "In-Progress";
    public static final String TICKET_STATUS_RESOLVED = "Resolved";
    public static final String TICKET_STATUS_REGISTERED = "Registered";
    public static final String TICKET_STATUS_CHECKED_IN = "Checked In";
    public static final String TICKET_STATUS_CHECKED_OUT = "Checked Out";
    public static final String TICKET_STATUS_UNPAID = "Unpaid";
    public static final String TICKET_STATUS_PAID = "Paid";

    // screen form types
    public static final int FORM_TYPE_REPORT_DEFECT           = 1;
    public static final int FORM_TYPE_MOVING_IN               = 2;
    public static final int FORM_TYPE_MOVING_OUT              = 3;
    public static final int FORM_TYPE_FACILITY_BOOKING        = 4;
    public static final int FORM_TYPE_VP                      = 5;
    public static final int FORM_TYPE_AC                      = 6;
    public static final int FORM_TYPE_RENOVATION              = 7;
    public static final int FORM_TYPE_VMS                     = 8;
    public static final int FORM_TYPE_SUPPLIER_SERVICES       = 9;
    public static final int FORM_TYPE_BILLING                 = 10;
    public static final int FORM_TYPE_FEEDBACK                = 11;
    public static final int FORM_TYPE_SELFVP                  = 12;


    // A run or a test points the app at another backend with -Dapp.hostport=http://host:port/admin.
    public static final String HOSTPORT = System.getProperty("app.hostport", "https://residenceportal.example/admin");
    // The scheme of HOSTPORT with its "://"; a page's app:// attachment links are opened with it.
    public static final String SCHEME = HOSTPORT.substring(0, HOSTPORT.indexOf("://") + 3);
    /**
     * Every endpoint is concatenated once, when the class is first initialised, so the
     * app.hostport property must be set before App is first touched; changing it later has no
     * effect on these strings.
     */
    public static final String URL_VISITOR_MENU = HOSTPORT + "/api/webVisitorMenu";
    public static final String URL_UPLOAD_USER_IMAGE = HOSTPORT + "/api/uploadUserImage";
    public static final String URL_BILLING_INFO = HOSTPORT + "/api/getBillingInfo";
    public static final String URL_LOGIN = HOSTPORT + "/api/login";
    public static final String URL_GET_VISITOR_TAGS = HOSTPORT + "/api/getVisitorTags";
    public static final String URL_FORGOT_PASSWORD = HOSTPORT + "/web/forgotPassword";
    public static final String URL_CHANGE_PASSWORD = HOSTPORT + "/web/webChangePassword";
    public static final String URL_CHANGE_STATUS = HOSTPORT + "/api/changeStatus";
    public static final String URL_PROPERTY_SERVICES = HOSTPORT + "/api/webPropertySupplierServiceTypes";
    public static final String URL_USER_RESIDENCES = HOSTPORT + "/api/userResidences";
    public static final String URL_PROPERTY_INFO = HOSTPORT + "/api/propertyInfo";
    public static final String URL_PROPERTY_SUPPLIERS = HOSTPORT + "/api/webPropertySuppliers";
    public static final String URL_SUPPLIER_DETAILS = HOSTPORT + "/api/webSupplierDetails";
    public static final String URL_FACILITIES = HOSTPORT + "/api/facilities";
    public static final String URL_VISITOR_REGISTER = HOSTPORT + "/api/registerVisitor";
    public static final String URL_FEEDBACK_ADD = HOSTPORT + "/api/feedbackAdd";
    public static final String URL_RENOVATION_ADD = HOSTPORT + "/api/renovationAdd";
    public static final String URL_ADD_COMMENT = HOSTPORT + "/api/addComment";
    public static final String URL_FACILITY_TIMES = HOSTPORT + "/api/facilityTimes";
    public static final String URL_VP_ADD = HOSTPORT + "/api/vpAdd";
    public static final String URL_BOOKING_TIMESLOTS = HOSTPORT + "/api/bookingTimeSlots";
    public static final String URL_SELFVPTIMESLOTS = HOSTPORT + "/api/selfVPTimeSlots";
    public static final String URL_SELFVP_ADD = HOSTPORT + "/api/selfVPAdd";
    public static final String URL_MOVING_IN = HOSTPORT + "/api/movingInAdd";
    public static final String URL_MOVING_OUT = HOSTPORT + "/api/movingOutAdd";
    public static final String URL_BOOKING_ADD = HOSTPORT + "/api/bookingAdd";
    public static final String URL_FACILITY_BOOKING_ADD = HOSTPORT + "/api/facilityBookingAdd";
    public static final String URL_VISITOR_CHECK_IN = HOSTPORT + "/api/checkInVisitor";
    public static final String URL_SUPPLIER_TICKET_ADD = HOSTPORT + "/api/supplierTicketAdd";
    public static final String URL_VISITOR_LIST = HOSTPORT + "/web/vmsList";
    public static final String URL_BILLING_DETAILS = HOSTPORT + "/web/viewBilling";
    public static final String URL_BILLING_UPLOAD_RECEIPT  = HOSTPORT + "/api/billingUploadReceipt";
    public static final String URL_BILLING_LIST = HOSTPORT + "/web/billingList";
    public static final String URL_VISITOR_DETAILS = HOSTPORT + "/web/viewVMS";
    public static final String URL_GET_BILLING_PAYMENT_URL = HOSTPORT + "/api/getBillingPaymentURL";
    public static final String URL_NEWSLIST = HOSTPORT + "/web/newsList";
    public static final String URL_NEWS_DETAILS = HOSTPORT + "/web/newsDetails";
    public static final String URL_ABOUT = HOSTPORT + "/about";
    public static final String URL_PRIVACY = HOSTPORT + "/privacyPolicy";
    public static final String URL_VP_LIST = HOSTPORT + "/web/vpList";
    public static final String URL_SELFVP_LIST = HOSTPORT + "/web/selfVPList";
    public static final String URL_VP_DETAILS = HOSTPORT + "/web/viewVP";
    public static final String URL_SELFVP_DETAILS = HOSTPORT + "/web/viewSelfVP";
    public static final String URL_REGISTER = HOSTPORT + "/web/register";
    public static final String URL_ADD_RESIDENT = HOSTPORT + "/web/addResident";
    public static final String URL_FEEDBACK_DETAILS = HOSTPORT + "/web/viewFeedback";
    public static final String URL_FEEDBACK_LIST = HOSTPORT + "/web/feedbackList";
    public static final String URL_RENOVATION_DETAILS = HOSTPORT + "/web/viewRenovation";
    public static final String URL_RENOVATION_LIST = HOSTPORT + "/web/renovationList";
    public static final String URL_REPORT_DEFECT_LIST = HOSTPORT + "/web/webReportDefectList";
    public static final String URL_REPORT_DEFECT_DETAILS = HOSTPORT + "/web/viewReportDefect";
    public static final String URL_REPORT_DEFECT_CATEGORY = HOSTPORT + "/api/getCategory";
    public static final String URL_REPORT_DEFECT = HOSTPORT + "/web/reportDefect";
    public static final String URL_ACCESS_CARD_LIST = HOSTPORT + "/web/accessCardList";
    public static final String URL_ACCESS_CARD_DETAILS = HOSTPORT + "/web/viewAccessCard";
    public static final String URL_ACCESS_CARD_ADD = HOSTPORT + "/api/accessCardAdd";
    public static final String URL_FACILITY_BOOKING_LIST = HOSTPORT + "/web/facilityBookingList";
    public static final String URL_FACILITY_BOOKING_DETAILS = HOSTPORT + "/web/viewFacilityBooking";
    public static final String URL_BOOKING_LIST = HOSTPORT + "/web/bookingList";
    public static final String URL_BOOKING_DETAILS = HOSTPORT + "/web/viewBooking";
    public static final String URL_PASSCODE = HOSTPORT + "/api/webPasscode";
    public static final String URL_SET_VISITOR_STATUS = HOSTPORT + "/api/setVisitorStatus";
    public static final String URL_FIND_VISITOR_BY_PASSCODE = HOSTPORT + "/api/findVisitorByPasscode";
    public static final String URL_MOVING_IN_LIST = HOSTPORT + "/web/movingInList";
    public static final String URL_MOVING_OUT_LIST = HOSTPORT + "/web/movingOutList";
    public static final String URL_MOVING_IN_DETAILS = HOSTPORT + "/web/viewMovingIn";
    public static final String URL_MOVING_OUT_DETAILS = HOSTPORT + "/web/viewMovingOut";
    public static final String URL_EDIT_PROFILE = HOSTPORT + "/web/webEditProfile";
    public static final String URL_SETTINGS = HOSTPORT + "/web/webSettings";
    public static final String URL_MANAGEMENT_OFFICE = HOSTPORT + "/web/managementOffice";
    public static final String URL_RESIDENT_FORMS = HOSTPORT + "/web/residentForms";
    public static final String URL_FLOORPLAN = HOSTPORT + "/web/floorplan";
    public static final String URL_FLOORPLANS = HOSTPORT + "/api/floorplans";
    public static final String URL_SUPPLIER_TICKET_LIST = HOSTPORT + "/web/supplierTicketList";
    public static final String URL_SUPPLIER_TICKET_DETAILS = HOSTPORT + "/web/viewSupplierTicket";
    public static final String URL_REMOVE_FORM = HOSTPORT + "/api/removeForm";
    public static final String URL_UPDATE_FCM_TOKEN = HOSTPORT + "/api/update-fcm-token";
    public static final String URL_PHONE_NUMBERS_FOR_UNITNO = HOSTPORT + "/api/phoneNumbersForUnitNo";
    public static final String URL_SEND_UNIT_NO_SUMMARY_EMAIL = HOSTPORT + "/api/sendUnitNoSummaryEmail";


    /**
     * Preference keys used with setString/getString in the default SharedPreferences file, shared
     * by every screen that reads the session.
     */
    public static final String KEY_USERNAME               = "KEY_USERNAME";
    public static final String KEY_FULLNAME               = "KEY_FULLNAME";
    public static final String KEY_EMAIL                  = "KEY_EMAIL";
    public static final String KEY_TOKEN                  = "KEY_TOKEN";
    public static final String KEY_PROFILE_IMG            = "KEY_PROFILE_IMG";
    public static final String KEY_PROPERTY_COUNT         = "KEY_PROPERTY_COUNT";
    /**
     * The three *_INDEX keys are prefixes: the property's position is appended, so property 2's id
     * is stored under KEY_PROPERTY_ID_INDEX2; KEY_CURRENT_PROPERTY holds that position as a
     * string.
     */
    public static final String KEY_PROPERTY_ID_INDEX      = "KEY_PROPERTY_ID_INDEX";
    public static final String KEY_CURRENT_PROPERTY       = "KEY_CURRENT_PROPERTY";
    public static final String KEY_PROPERTY_NAME_INDEX    = "KEY_PROPERTY_NAME_INDEX";
    public static final String KEY_PROPERTY_CODE_INDEX    = "KEY_PROPERTY_CODE_INDEX";
    public static final String KEY_ISADMIN                = "KEY_ISADMIN";
    public static final String KEY_FCMTOKEN                = "KEY_FCMTOKEN";


    /**
     * Both timeouts are in seconds; makeOkHttpClient applies them with TimeUnit.SECONDS.
     */
    public static final int    READ_TIMEOUT          = 25;
    public static final int    CONNECT_TIMEOUT       = 25;

    /**
     * A static reference shared across the process; it is not set in this class.
     */
    public static HomeActivity homeActivity;

    public static void logInfo(String msg) {
        Log.i(LOGTAGINFO, msg);
    }
    public static void logError(String msg, Exception e) {
        Log.e(LOGTAGERROR, msg, e);
    }

    /**
     * Logs the exception, then shows it to the user titled "Unexpected Error"; the text is
     * e.getMessage(), which is null for exceptions built without a message.
     */
    public static void handleException(Activity activity, Exception e) {
        App.logError(e.getMessage(), e);
        UIUtils.alert(activity, "Unexpected Error", e.getMessage());
    }

    /**
     * Builds a fresh client on each call rather than sharing one, each with a 25 second connect
     * and read timeout.
     */
    public static OkHttpClient makeOkHttpClient() {
        return new OkHttpClient.Builder()
                            .connectTimeout(App.CONNECT_TIMEOUT, TimeUnit.SECONDS)
                            .readTimeout(App.READ_TIMEOUT, TimeUnit.SECONDS)
                            .build();
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * getString right after sees the new value; passing null removes the key, after which
     * getString returns its default.
     */
    public static void setString(Context c, String key, String value) {
        SharedPreferences                prefs  = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getString(Context c, String key, String def) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getString(key, def);
    }

    /**
     * Each null value removes its key, so later reads fall back to their defaults, for example
     * KEY_PROPERTY_COUNT reads back as the "0" default in getCurrentProperty.
     */
    public static void clearUserSettings(Activity activity) {
        setString(activity, KEY_USERNAME, null);
        setString(activity, KEY_TOKEN, null);
        setString(activity, KEY_EMAIL, null);
        setString(activity, KEY_PROPERTY_COUNT, null);
    }

    /**
     * NEW_TASK plus CLEAR_TASK drops every activity in the task, so Back cannot return to a
     * signed-in screen; the settings are cleared before the login screen starts.
     */
    public static void logout(Activity activity) {
        clearUserSettings(activity);
        Intent loginIntent = new Intent(activity, LoginActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(loginIntent);
        activity.finish();
    }

    /**
     * Rebuilds the selected property from the indexed keys: with KEY_CURRENT_PROPERTY "1" it reads
     * KEY_PROPERTY_ID_INDEX1, KEY_PROPERTY_NAME_INDEX1 and KEY_PROPERTY_CODE_INDEX1. If no index
     * is stored it uses 0. Keys that are absent give null fields, but an object is still returned.
     */
    public static PropertyResidence getCurrentProperty(Activity activity) {
        try {
            // A stored value that is not a whole number throws NumberFormatException here; the
            // catch below turns it into a null result.
            int    propIndex     = Integer.parseInt(getString(activity, App.KEY_CURRENT_PROPERTY, "0"));
            int propCount = Integer.parseInt(getString(activity, App.KEY_PROPERTY_COUNT, "0"));
            String propId    = App.getString(activity, App.KEY_PROPERTY_ID_INDEX+propIndex, null);
            String propName  = App.getString(activity, App.KEY_PROPERTY_NAME_INDEX+propIndex, null);
            String propCode  = App.getString(activity, App.KEY_PROPERTY_CODE_INDEX+propIndex, null);
            logInfo("id="+propId+", name="+propName+", code"+propCode);
            PropertyResidence pr     = new PropertyResidence();
            pr.setId(propId); pr.setName(propName); pr.setCode(propCode);
            return pr;
        } catch (Exception ex) {
            logError("getCurrentProperty() failed: "+ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Uses the system display density rather than an activity's resources, and the cast truncates:
     * at density 2.625, 10 dp gives 26.25, returned as 26.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The same truncation applies: at density 2.625, 100 px gives 38.09, returned as 38, so
     * converting back does not always give the starting value.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * GONE also removes the view's layout space, unlike INVISIBLE; a null view is ignored so
     * callers can pass an optional lookup result.
     */
    public static void setViewVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Appends a millisecond timestamp so each request has a unique URL that no cache can answer;
     * the separator keeps an existing query intact, so "a?x=1" becomes "a?x=1&ts=…" and "a"
     * becomes "a?ts=…".
     */
    public static String addTimeToURL(String url)
    {
        String sep = url.contains("?") ? "&" : "?";
        return url + sep + "ts=" + System.currentTimeMillis();
    }

    /**
     * Like addTimeToURL, but the value is the current hour as ten digits (year, month, day, hour)
     * in the device's default time zone, so repeated loads within one hour share a URL and can be
     * cached, and the URL changes when the hour rolls over.
     */
    public static String addHourToURL(String url)
    {
        String sep = url.contains("?") ? "&" : "?";
        // Built on each call because SimpleDateFormat is not thread-safe; Locale.ENGLISH keeps the
        // digits ASCII whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", Locale.ENGLISH);
        String hourStr = sdf.format(new Date());
        return url + sep + "dfh=" + hourStr;
    }

    /**
     * Returns a new list on each call, so a caller can add to it or reorder it without affecting
     * other callers; the order here is the order the options appear in.
     */
    public static final ArrayList<String> visitorTypes() {
        ArrayList<String> types = new ArrayList<String>();
        types.add("Regular Visitor");
        types.add("Overnight Visitor");
        types.add("Contractor");
        types.add("Drop Off");
        types.add("Delivery");
        types.add("Event");
        return types;
    }

    /**
     * Only FORM_TYPE_REPORT_DEFECT gives true; every other id, including unknown ones, falls
     * through to false. Adding a case here opts another form type in.
     */
    public static boolean formTypeSupportsPending(int formType) {
        switch (formType) {
            case FORM_TYPE_REPORT_DEFECT:
                return true;
        }
        return false;
    }

}
