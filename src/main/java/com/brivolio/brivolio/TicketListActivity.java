/*
 * Shows a list of one form type's tickets in a WebView, with status tabs, a search field, an
 * optional grouped/list toggle and an add button. onCreate reads the launch extras into fields,
 * builds the tabs through setupTabs, wires the controls and then calls setupWebView. setupWebView
 * derives a status from the selected tab, picks a list URL for the form type and loads it with the
 * stored username, token, property id and search text. Tab selection, search submission and the
 * toggle reload through setupWebView, as does onResume for most form types, so the shared state in
 * q, tabLayout and the toggle buttons' visibility decides what is shown. The add button opens an
 * extra-supplied URL, a form screen chosen by form type, or a booking screen.
 */
package com.brivolio.brivolio;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.brivolio.brivolio.beans.PropertyResidence;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import org.dalvelor.UIUtils;

public class TicketListActivity extends BaseActivity {
    private WebView webView;
    private ProgressBar progressBar;
    private ViewGroup searchBar;
    private SearchView searchField;
    private ImageButton groupedViewButton;
    private ImageButton listViewButton;
    private ImageButton addButton;
    private TabLayout tabLayout;
    private TabLayout.Tab tab1;
    private TabLayout.Tab tab2;
    private TabLayout.Tab tab3;
    /**
     * Boxed and null until onCreate reads it; getInt yields 0 when the extra is absent, and each
     * later switch or comparison unboxes it.
     */
    private Integer formType = null;
    /**
     * Comma-separated strings from the extras; when both are non-empty they replace the built-in
     * tabs, the nth label naming a tab and the nth value being the status sent for it.
     */
    private String tablabels=null;
    private String tabvalues=null;
    /**
     * Only the exact string "1" hides the add button; any other value, or none, leaves it visible.
     */
    private String addhide=null;
    private String addurl=null;
    private String addtitle=null;
    private String headerTitle;
    /**
     * Current search text, sent as the q parameter; empty until a search is submitted and reset to
     * empty on every tab selection or reselection.
     */
    private String q = "";
    /**
     * Filled only for tabs built from custom labels; the built-in tabs are kept in tab1, tab2 and
     * tab3 instead.
     */
    private ArrayList<TabLayout.Tab> tabs = new ArrayList<>();
    /**
     * When set, the list URL becomes the booking list with a formtype parameter, and the add
     * button also opens the time-seat booking screen.
     */
    private boolean isbooking;
    private boolean notabs;
    private ArrayList<String> tabLabelStrings = new ArrayList<>();
    private ArrayList<String> tabValueStrings = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ticket_list);

        try {
            // A missing extras bundle throws here and lands in the catch at the end, leaving the
            // rest of the screen unwired.
            formType = getIntent().getExtras().getInt("formType");
            tablabels = getIntent().getExtras().getString("tablabels");
            tabvalues = getIntent().getExtras().getString("tabvalues");
            addhide = getIntent().getExtras().getString("addhide");
            addurl = getIntent().getExtras().getString("addurl");
            addtitle = getIntent().getExtras().getString("addtitle");
            this.isbooking = getIntent().getExtras().getBoolean("isbooking",false);
            this.notabs = getIntent().getExtras().getBoolean("notabs",false);
            this.headerTitle= getIntent().getExtras().getString("headerTitle");

            // Both strings are needed, and labels and values are paired by index: labels
            // "New,Done" with values "open,closed" give two tabs, and selecting the second sends
            // status closed.
            if(!TextUtils.isEmpty(tablabels) && !TextUtils.isEmpty(tabvalues)) {
                tabLabelStrings.addAll(Arrays.asList(tablabels.split(",")));
                tabValueStrings.addAll(Arrays.asList(tabvalues.split(",")));
            }

            // An explicit headerTitle wins; otherwise the title follows the form type, with any
            // type not listed falling back to Report Defect.
            String title = this.headerTitle;
            if(TextUtils.isEmpty(title)){
                switch (formType) {
                    case App.FORM_TYPE_REPORT_DEFECT:
                        title = "Report Defect";
                        break;
                    case App.FORM_TYPE_MOVING_IN:
                        title =  "Moving In";
                        break;
                    case App.FORM_TYPE_MOVING_OUT:
                        title =  "Moving Out";
                        break;
                    case App.FORM_TYPE_FACILITY_BOOKING:
                        title =  "Facility Booking";
                        break;
                    case App.FORM_TYPE_VP:
                        title =  "VP Scheduler";
                        break;
                    case App.FORM_TYPE_AC:
                        title =  "Apply Access Card";
                        break;
                    case App.FORM_TYPE_RENOVATION:
                        title =  "Renovation";
                        break;
                    case App.FORM_TYPE_VMS:
                        title =  "Visitor Info";
                        break;
                    case App.FORM_TYPE_SUPPLIER_SERVICES:
                        title =  "Service Bookings";
                        break;
                    case App.FORM_TYPE_BILLING:
                        title =  "Billing";
                        break;
                    case App.FORM_TYPE_FEEDBACK:
                        title =  "Feedback";
                        break;
                    case App.FORM_TYPE_SELFVP:
                        title =  "Key Collection";
                        break;
                    default:
                        title =  "Report Defect";
                        break;
                }
            }
            setCommonToolbar(title, true, true);

            // Must run before setupWebView, which reads the selected tab position from tabLayout.
            setupTabs();

            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            searchField = (SearchView) findViewById(R.id.searchField);
            searchField.setIconifiedByDefault(false);
            searchField.clearFocus();
            groupedViewButton = (ImageButton) findViewById(R.id.groupedViewButton);
            listViewButton = (ImageButton) findViewById(R.id.listViewButton);
            addButton = (ImageButton) findViewById(R.id.addButton);
            addButton.setVisibility(View.VISIBLE);

            if("1".equals(addhide)){
                addButton.setVisibility(View.INVISIBLE);
            }

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addButtonTapped();
                }
            });

            //-- refresh item after search
            searchField.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Returning false with no reload means typing alone never changes the list; only a
                // submit updates q.
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
                // Reads the text from the field, stores it in q and reloads; returning true marks
                // the submit as handled.
                public boolean onQueryTextSubmit(String query) {
                    q =  searchField.getQuery().toString();
                    searchField.clearFocus();
                    App.logInfo("searchView onClick q=" + q);
                    setupWebView();
                    return true;
                }
            });

            groupedViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    groupedViewButtonClicked();
                }
            });

            listViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listViewButtonClicked();
                }
            });

            // The grouped/list toggle applies only to defect reports; for other types both buttons
            // are removed from the layout.
            if (formType != App.FORM_TYPE_REPORT_DEFECT) {
                groupedViewButton.setVisibility(View.GONE);
                listViewButton.setVisibility(View.GONE);
            }

            addTabLayoutDividers();

            // First load, after the tabs exist and the progress bar has been found.
            setupWebView();

            // Billing hides the add button and changes the search hint; with no break it falls
            // into the empty default, which does nothing.
            switch (formType) {
                case App.FORM_TYPE_BILLING:
                  // billing
                  addButton.setVisibility(View.GONE);
                  searchField.setQueryHint("Search Unit No");
                default:
            }

            searchBar = (ViewGroup) findViewById(R.id.searchBar);
            // Only the presence of hideSearchBar is tested, so any value for it, even false, hides
            // the bar.
            if(getIntent().getExtras().get("hideSearchBar")!=null)
            {
                searchBar.setVisibility(View.GONE);

            }
            // no status tabs for feedback
            if(formType == App.FORM_TYPE_FEEDBACK || notabs){
                // The tabs are only hidden, so setupWebView still reads the selected position,
                // which stays on the first tab.
                tabLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Defect reports keep the page already shown. Other types reload on every resume, so
            // the first start of such a screen loads the list in onCreate and again here.
            // Failures, such as webView still being null after a failed onCreate, are only logged.
            if (formType != App.FORM_TYPE_REPORT_DEFECT) {
                setupWebView();
            }
            webView.onResume();
        } catch (Exception e) {
            App.logError("Resume webView failed", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Pauses the WebView together with the activity; an error is logged rather than shown.
            webView.onPause();
        } catch (Exception e) {
            App.logError("Pausing webView failed", e);
        }
    }

    /**
     * Builds the tab strip either from the custom labels or from a built-in set chosen by form
     * type, then registers the reload listener.
     */
    void setupTabs() {
        try {
            tabLayout = (TabLayout) findViewById(R.id.tabLayout);

            if(!tabLabelStrings.isEmpty()){
                for(String tabTitle:tabLabelStrings){
                    TabLayout.Tab newTab = tabLayout.newTab().setText(tabTitle);
                    tabLayout.addTab(newTab);
                    tabs.add(newTab);
                }

                // scrollable tabs when there are many labels
                if(tabLabelStrings.size()>4){
                    // Five or more labels make the strip scroll; four or fewer keep the default
                    // fixed mode.
                    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                }
            }else {
                if(formType == App.FORM_TYPE_VMS) { // Visitor Info
                    tab1 = tabLayout.newTab().setText("Registered".toUpperCase());
                    tab2 = tabLayout.newTab().setText("Checked In".toUpperCase());
                    tab3 = tabLayout.newTab().setText("Checked Out".toUpperCase());
                }else if (formType == App.FORM_TYPE_BILLING){ // billing
                    tab1 = tabLayout.newTab().setText("Unpaid".toUpperCase());
                    tab2 = tabLayout.newTab().setText("Paid".toUpperCase());
                    tab3 = tabLayout.newTab().setText("Resolved".toUpperCase());
                }else {
                    tab1 = tabLayout.newTab().setText("Open".toUpperCase());
                    // Types without a pending state get only Open and Resolved, so Resolved sits
                    // at position 1; setupWebView maps position 1 the same way for such types.
                    if(App.formTypeSupportsPending(formType)) {
                        tab2 = tabLayout.newTab().setText("In-Progress".toUpperCase());
                    }
                    tab3 = tabLayout.newTab().setText("Resolved".toUpperCase());
                }
                // tab2 can be null, so each tab is added only if it was built, keeping the order
                // Open, In-Progress, Resolved.
                if (tab1 != null) {
                    tabLayout.addTab(tab1);
                }
                if (tab2 != null) {
                    tabLayout.addTab(tab2);
                }
                if (tab3 != null) {
                    tabLayout.addTab(tab3);
                }

                // Selects the first tab explicitly, so the first load asks for its status.
                if (tab1 != null) {
                    tab1.select();
                }
            }

            // Registered only after the tabs are added and selected, so building them does not
            // call setupWebView while progressBar and searchField are still unassigned.
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    q = "";
                    setupWebView();
                    searchField.clearFocus();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    q = "";
                    setupWebView();
                    searchField.clearFocus();
                }
            });
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    void addButtonTapped() {
        try {
            //Check for addurl
            if(!TextUtils.isEmpty(addurl)){
                // Returning here also skips the booking screen further down.
                BaseWebViewActivity.startBaseWebViewActivity(this,addurl,addtitle,true,true);
                return;
            }

            // Each native form opens with a slide-in transition; moving in and moving out share
            // MovingInActivity and are told apart by the formType extra.
            switch (formType) {
                case App.FORM_TYPE_REPORT_DEFECT: {
                    Intent intent = new Intent(this, ReportDefectActivity.class);
                    startActivity(intent);
                    slideInFromRightTransition();
                }
                break;
                case App.FORM_TYPE_MOVING_IN: {
                    Intent intent = new Intent(this, MovingInActivity.class);
                    intent.putExtra("formType",App.FORM_TYPE_MOVING_IN);
                    startActivity(intent);
                    slideInFromRightTransition();
                }
                break;
                case App.FORM_TYPE_MOVING_OUT: {
                    Intent intent = new Intent(this, MovingInActivity.class);
                    intent.putExtra("formType",App.FORM_TYPE_MOVING_OUT);
                    startActivity(intent);
                    slideInFromRightTransition();
                }
                break;
                case App.FORM_TYPE_FACILITY_BOOKING: {
                    Intent intent = new Intent(this, FacilityBookingActivity.class);
                    startActivity(intent);
                    slideInFromRightTransition();
                }
                break;
                case App.FORM_TYPE_VP: {
                    Intent intent = new Intent(this, VPActivity.class);
                    startActivity(intent);
                    slideInFromRightTransition();
                }
                break;
                case App.FORM_TYPE_AC: {
                    Intent intent = new Intent(this, AccessCardActivity.class);
                    startActivity(intent);
                    slideInFromRightTransition();
                }
                break;
                case App.FORM_TYPE_RENOVATION: {
                    Intent intent = new Intent(this, RenovationActivity.class);
                    startActivity(intent);
                    slideInFromRightTransition();
                }
                break;
                case App.FORM_TYPE_VMS: {
                    Intent intent = new Intent(this, VMSActivity.class);
                    startActivity(intent);
                    slideInFromRightTransition();
                }
                break;
                case App.FORM_TYPE_SUPPLIER_SERVICES: {
                    // Builds the services URL by hand. After the first parameter the URL already
                    // holds "?", so each later parameter gets "&", giving for example
                    // base?propertyid=7&username=u&token=t.
                    String propertyid = App.getCurrentProperty(this).getId();
                    String user = UIUtils.urlencode(App.getString(this, "KEY_USERNAME", null));
                    String token = UIUtils.urlencode(App.getString(this, "KEY_TOKEN", null));

                    String url = App.URL_PROPERTY_SERVICES + "?propertyid=" + propertyid;
                    url += url.contains("?") ? "&" : "?";
                    url += "username=" + user;
                    url += url.contains("?") ? "&" : "?";
                    url += "token=" + token;

                    BaseWebViewActivity.startBaseWebViewActivity(this, url, "Services",false,true);

                }
                break;
                // Billing has no add action.
                case App.FORM_TYPE_BILLING:
                    break;

                case App.FORM_TYPE_FEEDBACK: {
                    Intent intent = new Intent(this, FeedbackActivity.class);
                    startActivity(intent);
                    slideInFromRightTransition();
                }
                break;

                case App.FORM_TYPE_SELFVP: {
                    Intent intent = new Intent(this, SelfVPActivity.class);
                    startActivity(intent);
                    slideInFromRightTransition();
                }
                break;
            }

            // Runs after the switch, so for a booking list this screen opens in addition to
            // anything the switch started; it receives the header title and the form type.
            if(isbooking) {
                Intent intent = new Intent(this, TimeSeatBookingActivity.class);
                intent.putExtra("headerTitle",headerTitle);
                intent.putExtra("formType",formType);
                startActivity(intent);
                slideInFromRightTransition();
            }
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * Rebuilds the list URL from the current tab, search text, toggle state and stored
     * credentials, then loads it into the single WebView.
     */
    void setupWebView() {
        try {
            String user = UIUtils.urlencode(App.getString(this, "KEY_USERNAME", null));
            String token = UIUtils.urlencode(App.getString(this, "KEY_TOKEN", null));
            // Default status if no later branch replaces it.
            String status = "Open";

            int tabPosition = tabLayout.getSelectedTabPosition();
            App.logInfo("tabPosition="+tabPosition);

            if(!tabValueStrings.isEmpty()){
                // Custom tab values are indexed directly by the selected position.
                status = tabValueStrings.get(tabPosition);
            }else {
                switch (formType) {
                    case App.FORM_TYPE_VMS: {
                        // Visitor tabs map position 0 to Registered, 1 to Checked In and 2 to
                        // Checked Out.
                        status =
                                (tabLayout.getSelectedTabPosition() == 1)
                                        ? "Checked In" : "Registered";
                        status = (tabLayout.getSelectedTabPosition() == 2) ? "Checked Out" : status;
                    }
                    break;
                    case App.FORM_TYPE_BILLING: { // billing
                        // Billing tabs map position 0 to Unpaid, 1 to Paid and 2 to Resolved.
                        status =
                                (tabLayout.getSelectedTabPosition() == 1)
                                        ? "Paid" : "Unpaid";
                        status = (tabLayout.getSelectedTabPosition() == 2) ? "Resolved" : status;
                    }
                    break;
                    default:
                        // A pending-capable type sends In-Progress at position 1 and Resolved at
                        // 2. A type without it has only Open and Resolved tabs, so position 1
                        // sends Resolved.
                        status =
                                (tabLayout.getSelectedTabPosition() == 1)
                                        ? (App.formTypeSupportsPending(formType) ? "In-Progress" : "Resolved")
                                        : "Open";
                        status = (tabLayout.getSelectedTabPosition() == 2) ? "Resolved" : status;
                        break;
                }
            }


            PropertyResidence selectedProperty = App.getCurrentProperty(this);
            // Stays empty when no property is selected, so the request still goes out with an
            // empty propertyid.
            String propertyid = "";
            if (selectedProperty != null) {
                propertyid = selectedProperty.getId();
            }

            String url = null;

            switch (formType) {
                case App.FORM_TYPE_REPORT_DEFECT:
                    url = App.URL_REPORT_DEFECT_LIST;
                    break;
                case App.FORM_TYPE_MOVING_IN:
                    url = App.URL_MOVING_IN_LIST;
                    break;
                case App.FORM_TYPE_MOVING_OUT:
                    url = App.URL_MOVING_OUT_LIST;
                    break;
                case App.FORM_TYPE_FACILITY_BOOKING:
                    url = App.URL_FACILITY_BOOKING_LIST;
                    break;
                case App.FORM_TYPE_VP:
                    url = App.URL_VP_LIST;
                    break;
                case App.FORM_TYPE_AC:
                    url = App.URL_ACCESS_CARD_LIST;
                    break;
                case App.FORM_TYPE_RENOVATION:
                    url = App.URL_RENOVATION_LIST;
                    break;
                case App.FORM_TYPE_VMS:
                    url = App.URL_VISITOR_LIST;
                    break;
                case App.FORM_TYPE_SUPPLIER_SERVICES:
                    url = App.URL_SUPPLIER_TICKET_LIST;
                    break;
                case App.FORM_TYPE_BILLING: // billing
                    url = App.URL_BILLING_LIST;
                    break;
                case App.FORM_TYPE_FEEDBACK: // feedback
                    url = App.URL_FEEDBACK_LIST;
                    break;
                case App.FORM_TYPE_SELFVP:
                    url = App.URL_SELFVP_LIST;
                    break;

                default:
                    url = App.URL_REPORT_DEFECT_LIST;
                    break;
            }

            if(isbooking) {
                // A booking list overrides the per-type URL regardless of form type.
                url = App.URL_BOOKING_LIST;
            }

            if (formType == App.FORM_TYPE_REPORT_DEFECT) {
                // The toggle state lives in button visibility: once groupedViewButton is hidden,
                // the grouped variant is requested by appending Grouped to the defect list URL
                // before the query string.
                boolean showGroupedView = (groupedViewButton.getVisibility() != View.VISIBLE);
                if (showGroupedView) {
                    url += "Grouped";
                }
            }

            // The base URL carries no query of its own, since "?username" starts one. Username and
            // token are encoded with UIUtils, while status and q use URLEncoder, where a space
            // becomes "+", so Checked In is sent as Checked+In. propertyid is appended unencoded.
            url += "?username=" + user + "&token=" + token + "&propertyid=" + propertyid + "&status=" + URLEncoder.encode(status, "UTF-8") + "&q=" + URLEncoder.encode(q, "UTF-8");

            if(isbooking) {
                // formtype is sent only to the booking list, which serves several form types.
                url += "&formtype=" + formType;
            }

            // keep the token out of the log
            App.logInfo("url="+url.replace("&token=" + token, "&token=***"));

            // The WebView is configured once, on the first load; later calls reuse it and only
            // load a new URL. The transparent background lets the layout behind show through.
            if (webView == null) {
                webView = (WebView) findViewById(R.id.webView);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setBackgroundColor(0x00000000);
                webView.setWebViewClient(new MyWebViewClient(this));
            }

            // The progress bar is shown before every load, including reloads from tabs, search and
            // resume.
            progressBar.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * Switches to grouped view by hiding its own button, which setupWebView reads as grouped mode,
     * then reloads.
     */
    void groupedViewButtonClicked() {
        groupedViewButton.setVisibility(View.GONE);
        listViewButton.setVisibility(View.VISIBLE);
        setupWebView();
    }

    /**
     * Returns to the plain list by showing the grouped button again, then reloads.
     */
    void listViewButtonClicked() {
        groupedViewButton.setVisibility(View.VISIBLE);
        listViewButton.setVisibility(View.GONE);
        setupWebView();
    }

    /**
     * Reaches into the TabLayout's first child, its tab strip, and gives it dividers between tabs;
     * if that child is not a LinearLayout, nothing changes.
     */
    void addTabLayoutDividers() {
        try {
            View slidingTabStrip = tabLayout.getChildAt(0);
            if (slidingTabStrip instanceof LinearLayout) {
                LinearLayout linearLayout = (LinearLayout) slidingTabStrip;
                linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(getResources().getColor(R.color.tab_border));
                // Each divider is 2 px wide and 1 px tall; the strip stretches it to its own
                // height less 10 px of padding at each end.
                gradientDrawable.setSize(2,1);
                linearLayout.setDividerPadding(10);
                linearLayout.setDividerDrawable(gradientDrawable);
            }
        }
        catch (Exception e) {
            // A failure here only loses the dividers, so it is logged and the screen carries on.
            App.logError("addDividers() failed: "+e.getMessage(), e);
        }
    }
}
