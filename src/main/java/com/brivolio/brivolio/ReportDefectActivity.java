/*
 * Drives a screen where a resident enters a unit number, picks a floor plan and a defect category,
 * marks a spot on a floor map shown in a WebView, attaches up to six photos and posts a defect
 * report. On resume it fetches property settings and starts a chain of asynchronous requests: the
 * residence load leads to the floor plans for the entered unit, then to the defect categories, and
 * finally to selecting the first plan and loading its page. The form stays hidden until the
 * unit-number field has text. Submitting is a round trip through the page: the submit button runs
 * the page's getLatLng script, and only the page's call back into the "Android" interface stores
 * the coordinates and starts the multipart upload. OkHttp callbacks arrive off the main thread, so
 * each step that touches views is posted with runOnUiThread.
 */
package com.brivolio.brivolio;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolio.brivolio.beans.DefectCategory;
import com.brivolio.brivolio.beans.FloorPlan;
import com.brivolio.brivolio.beans.PropertyResidence;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.dalvelor.ImagePicker;
import org.dalvelor.ImageUtils;
import org.dalvelor.JSONUtils;
import org.dalvelor.UIUtils;

/**
 * The category positions start at -1, meaning nothing is chosen yet. That value gates both the
 * sub-category dialog and the check at the start of reportDefect.
 */
public class ReportDefectActivity extends BaseActivity {

    private EditText messageEditText;
    private ScrollView scrollView;

    private Button submitButton;
    /**
     * URL of the currently selected floor plan page. selectFloorPlanAtIndex sets it, and onResume
     * loads it again if no page has finished loading yet.
     */
    private String url;
    protected TextView tncTextView;
    /**
     * Property-wide message taken from the settings response. While it stays null, onResume
     * requests the property info again, so a failed or unsuccessful fetch is retried on the next
     * resume.
     */
    private String settingsMessage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_defect);
        try {
            // Wrapped so that any failure in view lookup or listener wiring goes to
            // App.handleException instead of crashing the activity.
            setCommonToolbar("Report Defect", true, true);

            tncTextView = (TextView) findViewById(R.id.tncTextView);
            tncCheckBox = (CheckBox) findViewById(R.id.tncCheckBox);

            scrollView = (ScrollView) findViewById(R.id.scrollView);
            messageTextView = (TextView)findViewById(R.id.messageTextView);
            messageEditText = (EditText)findViewById(R.id.messageEditText);

            submitButton = (Button)findViewById(R.id.submitButton);

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitButtonClicked();
                }
            });

            floorContainer = findViewById(R.id.floorContainer);
            floorTextView = (TextView) findViewById(R.id.floorTextView);
            floorTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    floorTextViewClicked();
                }
            });
            floorDropDownButton = (ImageButton) findViewById(R.id.floorDropDownButton);
            floorDropDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    floorTextViewClicked();
                }
            });

            categoryContainer = findViewById(R.id.categoryContainer);
            categoryTextView = (TextView) findViewById(R.id.categoryTextView);

            subCategoryContainer = findViewById(R.id.subCategoryContainer);
            subCategoryTextView = (TextView) findViewById(R.id.subCategoryTextView);
            // Starts empty, so the category dialog has no items until loadCategoryCallback fills
            // the list.
            defectCategoryList = new ArrayList<>();

            // -1 means nothing is selected. selectCategoryAtIndex compares against this value to
            // decide whether to clear the sub-category.
            currentMainCategoryPosition = -1;
            currentSubCategoryPosition = -1;
            categoryTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainCategoryViewClicked();
                }
            });
            subCategoryTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    subCategoryViewClicked();
                }
            });
            // The sub-category picker ignores taps until a main category is chosen in
            // mainCategoryViewClicked, which makes it clickable again.
            subCategoryTextView.setClickable(false);

            attachmentTextView = (TextView) findViewById(R.id.attachmentTextView);
            attachImageButton = (ImageButton)findViewById(R.id.attachImageButton);
            attachButton = (Button) findViewById(R.id.attachButton);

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

            // Order matters. nextUnusedAttachImageButton fills the slots in this list order, and
            // reportDefect numbers the uploaded images in the same order, so the first button is
            // both an add-image trigger and slot one.
            attachImageButtons.add(attachImageButton);
            attachImageButtons.add((ImageButton) findViewById(R.id.attachImageButton2));
            attachImageButtons.add((ImageButton) findViewById(R.id.attachImageButton3));
            attachImageButtons.add((ImageButton) findViewById(R.id.attachImageButton4));
            attachImageButtons.add((ImageButton) findViewById(R.id.attachImageButton5));
            attachImageButtons.add((ImageButton) findViewById(R.id.attachImageButton6));

            locationTextView = (TextView)findViewById(R.id.locationTextView);

            webView = (WebView) findViewById(R.id.webView);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // An ARGB value of zero makes the WebView background fully transparent.
            webView.setBackgroundColor(0x00000000);
            webView.setWebViewClient(new MyWebViewClient(this));

            // The "Android" bridge is registered before any page is loaded, so the page's scripts
            // can call back into WebAppInterface. setupWebViewClient then installs the client that
            // toggles the progress bar.
            setupJavaScriptInterface();
            setupWebViewClient();

            getUnitNoField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Only the Done key checks the unit: an unknown number shows an alert, and a
                    // known one triggers the floor plan fetch. Returning false leaves the event
                    // unconsumed, so the editor's default Done handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String unitNo = getUnitNoField().getText().toString();
                        if (!unitExistsInAll(unitNo)) {
                            UIUtils.alert(ReportDefectActivity.this, null, unitNoDoesNotExistMessage(unitNo));
                        }
                        else if (canLoadFloorPlans()) loadFloorPlans();
                    }
                    return false;
                }
            });

            // Choosing an item from the field's list skips the existence check and fetches floor
            // plans right away.
            getUnitNoField().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (canLoadFloorPlans()) loadFloorPlans();
                }
            });


        }
        catch (Exception e) {
            App.handleException(this, e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Runs first so the form's visibility matches the unit-number field before any request
            // returns.
            updateFieldsState();

            if (settingsMessage == null) loadPropertyInfo();

            // An empty floorPlans list means no unit has been loaded, so the residence load starts
            // and its overridden callback continues the chain. Otherwise only a page that never
            // finished loading is requested again; the loaded flag stops a return to the screen
            // from reloading the map.
            if (floorPlans.isEmpty()) loadResidences();
            else {
                if (!loaded && this.url != null) {
                    loaded = true;
                    webView.loadUrl(App.addTimeToURL(this.url));
                }
            }
            // Pauses and resumes the page's timers and scripts in step with the activity
            // lifecycle.
            webView.onResume();
        }
        catch (Exception e) {
            App.logError("Resume webView failed", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            webView.onPause();
        }
        catch (Exception e) {
            App.logError("Pausing webView failed", e);
        }
    }


    /**
     * Shows or hides the whole form based on the unit-number field. With text, every listed view
     * becomes VISIBLE; without it, each one becomes GONE. The terms checkbox also needs
     * showTNCCheckBox, and its text is set again on each call, so values stored by
     * loadPropertyInfoCallback appear on the next update.
     */
    public void updateFieldsState() {
        View[] views = new View[]{
                floorContainer,
                categoryContainer,
                subCategoryContainer,
                messageTextView,
                messageEditText,
                locationTextView,
                webView,
                tncTextView,
                attachmentTextView,
                attachButton,
                submitButton
        };

        boolean showFields = getUnitNoField() != null && getUnitNoField().getText().length() > 0;
        for (View view : views) {
            view.setVisibility(showFields ? View.VISIBLE : View.GONE);
        }
        tncCheckBox.setVisibility((showFields && showTNCCheckBox) ? View.VISIBLE : View.GONE);
        tncCheckBox.setText(tncmessage);
    }


    private WebView webView;

    public void setupJavaScriptInterface() {
        try {
            if (webView == null) App.logInfo("webView is null!?");
            webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        }
        catch (Exception e) {
            App.handleException(this, e);
        }
    }

    public void setupWebViewClient() {
        try {
            final ReportDefectActivity activity = this;

            // The spinner is shown and the scroll view hidden while a page loads, and both are
            // reversed when it finishes. onPageFinished then runs the page's notifyMapSize script,
            // which answers through WebAppInterface.notifyMapSize to size the view to the map.
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Records that a page has finished, so onResume does not load the plan URL
                    // again.
                    loaded = true;
                    if (activity == null) return;
                    // The map and the scroll view become visible together, only after the page has
                    // finished loading.
                    view.setVisibility(View.VISIBLE);
                    ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
                    if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
                    if (scrollView != null) scrollView.setVisibility(View.VISIBLE);
                    webView.loadUrl("javascript:notifyMapSize()");
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    view.setVisibility(View.INVISIBLE);
                    ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
                    if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
                    if (scrollView != null) scrollView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    // On a load error the WebView is made visible again, and a toast shows the
                    // error code and description.
                    view.setVisibility(View.VISIBLE);
                    Toast.makeText(activity, "Your Internet Connection May not be active Or " + errorCode +" description="+description, Toast.LENGTH_LONG).show();
                }
            });
        }
        catch (Exception e) {
            App.handleException(this, e);

        }
    }

    /** Object responsible for exposing JS bindings to interact with the WebView. */
    class WebAppInterface {
        /**
         * Holds the activity itself. getLatLng casts it back to ReportDefectActivity to store the
         * coordinates, so this interface only works when it is created with this activity.
         */
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Receives the selected map position from the web page and submits the report on the UI thread */
        @JavascriptInterface
        public void getLatLng(int lat, int lng) {
            // WebView calls bridge methods on a background thread, which is why reportDefect,
            // which reads and changes views, is posted to the UI thread. The coordinates are
            // stored as strings because they are sent as form fields; for example, lat 120 and lng
            // 45 become "120" and "45".
            ReportDefectActivity activity = (ReportDefectActivity) this.mContext;
            activity.lat = "" + lat;
            activity.lng = "" + lng;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reportDefect();
                }
            });
        }

        /** Resizes the WebView to the map height reported by the web page */
        @JavascriptInterface
        public void notifyMapSize(int width, int height) {
            App.logInfo("notifyMapSize("+ width + ", " + height + ")");
            float density = this.mContext.getResources().getDisplayMetrics().density;
            // Scales the reported height by the screen density and rounds to the nearest pixel. At
            // density 2.0, a height of 300 gives 600.5, truncated to 600. At density 1.5, a height
            // of 301 gives 451.5 plus 0.5, which is 452.
            final int heightPx = (int)(height * density + 0.5f);
            // The current layout width is kept; only the height follows the page.
            final int widthPx = webView.getLayoutParams().width;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    App.logInfo("setWebViewSize("+ widthPx + ", " + heightPx + ")");
                    // Layout params are changed and requestLayout is called inside the posted
                    // runnable, because views may only be modified on the UI thread.
                    webView.getLayoutParams().width = widthPx;
                    webView.getLayoutParams().height = heightPx;
                    webView.requestLayout();
                }
            });
        }
    }


    private View floorContainer;
    private TextView floorTextView;
    private TextView messageTextView;
    private ImageButton floorDropDownButton;

    /**
     * Id of the chosen floor plan, sent with the report. It stays empty until a plan is selected.
     */
    String floorplanid = "";

    /**
     * Floor plans of the current unit, replaced in loadFloorPlansCallback. Their order defines the
     * index used by the floor dialog and by selectFloorPlanAtIndex.
     */
    private ArrayList<FloorPlan> floorPlans = new ArrayList<>();

    private View categoryContainer;
    private TextView categoryTextView;

    private View subCategoryContainer;
    private TextView subCategoryTextView;

    private TextView attachmentTextView;
    private ImageButton attachImageButton;

    private Button attachButton;
    private ArrayList<ImageButton> attachImageButtons = new ArrayList<>();
    /**
     * Holds the last picked image; the upload reads its bitmaps from the attach buttons, not from
     * this field.
     */
    private Bitmap attachmentBitmap;

    private TextView locationTextView;

    private ArrayList<DefectCategory> defectCategoryList;

    private int currentMainCategoryPosition;
    private int currentSubCategoryPosition;

    /**
     * True once a page has finished loading. It is set in onPageFinished and in onResume.
     */
    private boolean loaded;


    /**
     * Out-of-range positions are ignored, so the call with 0 after categories load does nothing
     * when the unit has no floor plans. The id and url fields are set immediately; the label, the
     * hiding of the scroll view and the page load are posted to the UI thread.
     */
    public void selectFloorPlanAtIndex(int position) {
        if (position >= 0 && position < floorPlans.size()) {
            final FloorPlan floorPlan = floorPlans.get(position);
            this.floorplanid = floorPlan.getFloorplanid();
            this.url = floorPlan.getUrl();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    floorTextView.setText(floorPlan.getLabel());
                    // The scroll view stays hidden until onPageFinished shows it again.
                    scrollView.setVisibility(View.INVISIBLE);
                    String floorplanurl = App.addHourToURL(url);
                    App.logInfo("floorplanurl="+floorplanurl);
                    webView.loadUrl(floorplanurl);
                }
            });
        }
    }

    /**
     * Builds the dialog from floorPlans in list order, so the tapped index is the same position in
     * floorPlans.
     */
    public void floorTextViewClicked() {
        ArrayList<String> labels= new ArrayList<>();
        for (FloorPlan floorPlan : floorPlans) {
            labels.add(floorPlan.getLabel());
        }
        CharSequence[] strings = labels.toArray(new CharSequence[labels.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Floor");
        builder.setCancelable(true);
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectFloorPlanAtIndex(which);
            }
        });

        AlertDialog alertDialog = builder.create();
        ListView listView = alertDialog.getListView();
        // Draws a 2-pixel divider in the separator colour between items; both category dialogs use
        // the same styling.
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.separator)));
        listView.setDividerHeight(2);
        alertDialog.show();
    }

    public void mainCategoryViewClicked() {
        ArrayList<String> labels= new ArrayList<>();
        for (DefectCategory defectCategory : defectCategoryList) {
            labels.add(defectCategory.getMainCategory());
        }
        CharSequence[] strings = labels.toArray(new CharSequence[labels.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Defect Category");
        builder.setCancelable(true);
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Enabling the sub-category field only here means it can be opened only after a
                // main category has been picked.
                subCategoryTextView.setClickable(true);
                selectCategoryAtIndex(which);
            }
        });

        AlertDialog alertDialog = builder.create();
        ListView listView = alertDialog.getListView();
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.separator)));
        listView.setDividerHeight(2);
        alertDialog.show();
    }

    public void subCategoryViewClicked() {

        // Without a main category there is no sub-category list to offer, so the tap does nothing.
        if (currentMainCategoryPosition >= 0) {

            ArrayList<String> labels= new ArrayList<>();
            // The list comes from the category at currentMainCategoryPosition.
            // loadCategoryCallback keeps only categories that have at least one sub-category, so
            // this dialog always has items.
            for (String subCategory : defectCategoryList.get(currentMainCategoryPosition).getSubCategory()) {
                labels.add(subCategory);
            }
            CharSequence[] strings = labels.toArray(new CharSequence[labels.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Defect Sub Category");
            builder.setCancelable(true);
            builder.setItems(strings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectSubCategoryAtIndex(which);
                }
            });

            AlertDialog alertDialog = builder.create();
            ListView listView = alertDialog.getListView();
            listView.setDivider(new ColorDrawable(getResources().getColor(R.color.separator)));
            listView.setDividerHeight(2);
            alertDialog.show();
        }
    }

    /**
     * Picking a different main category clears the sub-category, because its index would point
     * into another list; picking the same one again keeps it. For example, with main 2 and sub 1,
     * choosing main 2 again leaves sub at 1, while choosing main 0 sets sub to -1 and resets its
     * label.
     */
    public void selectCategoryAtIndex(int position) {
        if (currentMainCategoryPosition != position) {
            currentSubCategoryPosition = -1;
            subCategoryTextView.setText("Select Defect Sub Category");
        }
        currentMainCategoryPosition = position;
        categoryTextView.setText(defectCategoryList.get(currentMainCategoryPosition).getMainCategory());
    }

    public void selectSubCategoryAtIndex(int position) {
        currentSubCategoryPosition = position;
        subCategoryTextView.setText(defectCategoryList.get(currentMainCategoryPosition).getSubCategory().get(currentSubCategoryPosition));
    }

    /**
     * Only asks the page for its marked position. The report is sent when the page calls back into
     * WebAppInterface.getLatLng, which then runs reportDefect; if the page never calls back,
     * nothing is submitted.
     */
    public void submitButtonClicked() {
        webView.loadUrl("javascript:getLatLng()");
    }

    /**
     * Fetches the defect categories for the current property with a GET. A null property id is
     * sent as "0", and FORCE_NETWORK skips any cached response. This is the last request in the
     * chain started by loadFloorPlansCallback.
     */
    private void loadCategory() {
        try {
            PropertyResidence propertyResidence = App.getCurrentProperty(this);
            String propertyid = propertyResidence.getId() != null ? propertyResidence.getId(): "0";
            String url = App.URL_REPORT_DEFECT_CATEGORY + "?propertyid="+ propertyid;

            OkHttpClient client = App.makeOkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();

            // The dialog is dismissed in both callback branches before the response is handled.
            final ProgressDialog progressDialog = UIUtils.showLoadingDialog(this, "Loading floor plans...");

            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    progressDialog.dismiss();
                    loadCategoryCallback(call, null, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    progressDialog.dismiss();
                    loadCategoryCallback(call, response, null);
                }
            });
        }
        catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * Runs on OkHttp's callback thread. A network error is rethrown so that it shares the catch
     * with parse errors, and the finally block always refreshes the form and selects the first
     * floor plan, even when loading the categories failed.
     */
    private void loadCategoryCallback(Call call, Response response, IOException ex) {
        try {
            if (ex != null) throw ex;

            String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);

            JSONObject obj = new JSONObject(responseStr);
            // getString throws when "success" is missing, which sends control to the catch.
            // "message" is optional and may stay null.
            String success = obj.getString("success");
            String message = obj.has("message") ?obj.getString("message") : null;

            if ("Y".equals(success)) {
                JSONArray categories = obj.getJSONArray("category");

                // A successful response replaces the list entirely; an unsuccessful one leaves the
                // earlier list in place.
                defectCategoryList = new ArrayList<>();
                for (int index=0; index<categories.length(); index++) {
                    JSONObject json = categories.getJSONObject(index);
                    DefectCategory defectCategory = new DefectCategory(json);

                    // Categories without sub-categories are dropped, so every listed category can
                    // supply a sub-category for the report.
                    if (defectCategory.getSubCategory() != null && defectCategory.getSubCategory().size() > 0) {
                        defectCategoryList.add(defectCategory);
                    }
                }
            }
            else {
                UIUtils.alert(this, "Error Loading Category", message);
            }
        }
        catch (Exception e) {
            App.handleException(this, e);
        }
        finally {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateFieldsState();
                    // Loading plan 0 is what puts a map on screen after the unit's data arrives.
                    selectFloorPlanAtIndex(0);
                }
            });
        }

    }

    /**
     * Uses the same condition as updateFieldsState: the unit-number field exists and has text.
     */
    boolean canLoadFloorPlans() {
        return getUnitNoField() != null && getUnitNoField().getText().length() > 0;
    }

    /**
     * Posts the credentials, the property id and the entered unit number to fetch that unit's
     * floor plans. Each caller checks canLoadFloorPlans first.
     */
    private void loadFloorPlans() {
        try {
            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);
            PropertyResidence propertyResidence = App.getCurrentProperty(this);
            String propertyid = propertyResidence.getId() != null ? propertyResidence.getId(): "0";


            OkHttpClient client = App.makeOkHttpClient();
            // The unit number is read once, when the request is built; later edits to the field do
            // not change this request.
            String unitno = getUnitNoField().getText().toString();
            App.logInfo("loadFloorPlans unitno="+unitno);

            RequestBody formBody = new FormBody.Builder()
                    .add("username", username)
                    .add("token", token)
                    .add("propertyid", propertyid)
                    .add("unitno", unitno)
                    .build();

            Request request = new Request.Builder()
                    .url(App.URL_FLOORPLANS)
                    .post(formBody)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();

            final ProgressDialog progressDialog = UIUtils.showLoadingDialog(this, "Loading floor plans...");

            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    progressDialog.dismiss();
                    loadFloorPlansCallback(call, null, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    progressDialog.dismiss();
                    loadFloorPlansCallback(call, response, null);
                }
            });
        }
        catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * As in loadCategoryCallback, errors go to App.handleException and the finally block still
     * continues the chain, so categories are fetched even when the floor plans failed.
     */
    private void loadFloorPlansCallback(Call call, Response response, IOException ex) {
        try {
            if (ex != null) throw ex;

            String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);

            JSONObject obj = new JSONObject(responseStr);
            String success = obj.getString("success");
            String message = obj.has("message") ?obj.getString("message") : null;


            // Only a "Y" reply replaces the plans. Any other reply shows the server message and
            // keeps the previous plans.
            if ("Y".equals(success)) {
                JSONArray floorplans = obj.getJSONArray("floorplans");
                // Replace the plans of any previously loaded unit
                floorPlans.clear();
                for (int index=0; index< floorplans.length(); index++) {
                    JSONObject json = floorplans.getJSONObject(index);
                    FloorPlan floorPlan = new FloorPlan(json);
                    floorPlans.add(floorPlan);
                    App.logInfo(""+ floorPlan);
                }
            }
            else {
                UIUtils.alert(this, "Error Loading Floor Plans", message);
            }
        }
        catch (Exception e) {
            App.handleException(this, e);
        }
        finally {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // loadCategory shows a progress dialog, so it is posted to the UI thread
                    // instead of running on the OkHttp thread.
                    loadCategory();
                }
            });
        }
    }

    /**
     * Extends the residence load started from onResume: after the parent handles the response,
     * floor plans are fetched if a unit number is already filled in.
     */
    @Override
    protected void loadResidencesCallback(Call call, Response response, IOException ex) {
        super.loadResidencesCallback(call, response, ex);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (canLoadFloorPlans()) loadFloorPlans();
            }
        });
    }


    @Override
    public void promptUnitNoCompleted() {
        App.logInfo("ReportDefectActivity promptUnitNoCompleted()");
        if (canLoadFloorPlans()) loadFloorPlans();
    }


    public static final int REQUEST_CODE_PICK_IMAGE = 24102;

    /**
     * Each permission check that returns false stops the method here. The granted callbacks below
     * call addImage again, so the flow resumes and re-runs the other check; the picker starts only
     * when both checks pass.
     */
    public void addImage() {
        try {
            if (!checkExternalStoragePermissions()) return;
            if (!checkCameraPermissions()) return;
            // The picked image comes back in onActivityResult under this request code.
            startActivityForResult(ImagePicker.getPickImageIntent(this, "Attach Image"), REQUEST_CODE_PICK_IMAGE);
        }
        catch (Exception e) {
            App.handleException(this, e);
        }
    }

    @Override
    public void cameraPermissionGranted() {
        addImage();
    }

    @Override
    public void externalStoragePermissionGranted() {
        addImage();
    }

    /**
     * Returns the first button in list order that is not visible, or null when all six are showing
     * an image. Button visibility is the only record of which slots are in use.
     */
    ImageButton nextUnusedAttachImageButton() {
        for (ImageButton imageButton : attachImageButtons) {
            if (imageButton.getVisibility() != View.VISIBLE) return imageButton;
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled picks are ignored.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK) {
            try {
                attachmentBitmap = ImagePicker.getImageFromResult(this, resultCode, data);
                // The image fills the first free slot. When that was the last free slot, or no
                // slot was free, the attach button is hidden so no more images can be added.
                ImageButton imageButton = nextUnusedAttachImageButton();
                if (imageButton != null) {
                    imageButton.setImageBitmap(attachmentBitmap);
                    imageButton.setVisibility(View.VISIBLE);
                    if (nextUnusedAttachImageButton() == null) attachButton.setVisibility(View.GONE);
                }
                else attachButton.setVisibility(View.GONE);
            }
            catch (Exception e) {
                App.handleException(this, e);
            }
        }
    }

    /**
     * Runs on the UI thread after getLatLng has stored lat and lng. The category selection is
     * checked before the terms checkbox, and either failure returns before any request is built.
     */
    void reportDefect() {
        try {
            if (currentMainCategoryPosition < 0 || currentSubCategoryPosition < 0) {
                UIUtils.alert(this, "Error", "Please select Defect Category and Sub Defect Category");
                return;
            }

            if (!validateTNCCheckBox()) return;

            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);
            PropertyResidence propertyResidence = App.getCurrentProperty(this);
            String propertyid = propertyResidence.getId() != null ? propertyResidence.getId(): "0";
            String message = messageEditText.getText().toString();
            String unitNo = getUnitNoField().getText().toString();


            OkHttpClient client = App.makeOkHttpClient();

            // Uses a multipart form so that images can be attached as files. category and
            // sub_category are sent as their text, looked up from the current positions.
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("username", username)
                    .addFormDataPart("token", token)
                    .addFormDataPart("propertyid", propertyid)
                    .addFormDataPart("message", message)
                    .addFormDataPart("floorplanid", floorplanid)
                    .addFormDataPart("lat", lat)
                    .addFormDataPart("lng", lng)
                    .addFormDataPart("unitno", unitNo)
                    .addFormDataPart("category", defectCategoryList.get(currentMainCategoryPosition).getMainCategory())
                    .addFormDataPart("sub_category", defectCategoryList.get(currentMainCategoryPosition).getSubCategory().get(currentSubCategoryPosition))
                    .addFormDataPart("jsonformat", "1")
                    ;

            // The first image is sent as "image", the following ones as "image2", "image3", ...
            int attachmentCount = 1;
            for (ImageButton button : attachImageButtons) {
                // Hidden buttons are empty slots; only visible ones carry an image to upload.
                if (button.getVisibility() != View.VISIBLE) continue;

                Bitmap bmp = null;
                try {
                    // A drawable that is not a BitmapDrawable fails the cast; the error is logged
                    // and that button is skipped.
                    BitmapDrawable drawable = (BitmapDrawable) button.getDrawable();
                    bmp = drawable.getBitmap();
                }
                catch (Exception e){
                    App.logError("Error getting bitmap", e);
                }

                // The counter grows only for images actually added, so the numbering has no gaps.
                // If slot two yields no bitmap, slots one and three are sent as image/img1.jpg and
                // image2/img2.jpg.
                if (bmp != null) {
                    // Each bitmap is written to a JPEG file named after its counter, and that file
                    // becomes the body of its part.
                    File imageFile = ImageUtils.saveBitmapAsJpeg(this, bmp, "attachment" + attachmentCount, "jpg", 80);

                    MediaType JPEG = MediaType.parse("image/jpeg");
                    String paramName = "image"+ attachmentCount;
                    if (attachmentCount == 1) paramName = "image";
                    String filename = "img"+ attachmentCount + ".jpg";
                    App.logInfo("attachment paramName="+ paramName + ", filename="+ filename);
                    builder = builder.addFormDataPart(paramName, filename, RequestBody.create(JPEG, imageFile));

                    attachmentCount++;
                }

            }

            MultipartBody body = builder.build();

            Request request = new Request.Builder()
                    .url(App.URL_REPORT_DEFECT)
                    .post(body)
                    .build();

            // The dialog is dismissed before reportDefectCallback runs, on both success and
            // failure.
            final ProgressDialog progressDialog = UIUtils.showLoadingDialog(this, "Submitting...");

            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    progressDialog.dismiss();
                    reportDefectCallback(call, null, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    progressDialog.dismiss();
                    reportDefectCallback(call, response, null);
                }
            });
        }
        catch (Exception e) {
            App.handleException(this, e);
        }
    }

    /**
     * Set by WebAppInterface.getLatLng just before reportDefect reads them.
     */
    private String lat, lng;

    /**
     * Network and parse errors end in App.handleException. A "Y" flag shows the success dialog
     * with the server message; any other value shows that message in an alert.
     */
    void reportDefectCallback(Call call, Response response, IOException ex) {
        try {
            if (ex != null) throw ex;

            String responseStr = response.body().string();
            App.logInfo("responseStr = " + responseStr);

            JSONObject obj = new JSONObject(responseStr);
            String success = JSONUtils.getString(obj, "success");
            String message = JSONUtils.getString(obj, "message");

            if ("Y".equals(success)) {
                showSuccessDialog(message);
            }
            else {
                UIUtils.alert(this, "Report Defect Failed", message);
            }
        }
        catch (Exception e) {
            App.handleException(this, e);
        }
    }


    /**
     * Fetches the property settings with formtype "1". It shows no progress dialog and is started
     * from onResume alongside the residence load.
     */
    private void loadPropertyInfo() {
        try {
            String username = App.getString(this, "KEY_USERNAME", null);
            String token = App.getString(this, "KEY_TOKEN", null);
            PropertyResidence propertyResidence = App.getCurrentProperty(this);
            String propertyid = propertyResidence.getId() != null ? propertyResidence.getId(): "0";


            OkHttpClient client = App.makeOkHttpClient();

            RequestBody formBody = new FormBody.Builder()
                    .add("username", username)
                    .add("token", token)
                    .add("propertyid", propertyid)
                    .add("formtype", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(App.URL_PROPERTY_INFO)
                    .post(formBody)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();

            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    loadPropertyInfoCallback(call, null, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    loadPropertyInfoCallback(call, response, null);
                }
            });
        }
        catch (Exception e) {
            App.handleException(this, e);
        }

    }


    /**
     * On success, stores the property message, the terms text and whether the terms checkbox is
     * shown, which is true only when that setting equals "1". The finally block always runs its UI
     * update, so even a failed fetch ends in updateFieldsState.
     */
    private void loadPropertyInfoCallback(Call call, Response response, IOException ex) {
        try {
            if (ex != null) throw ex;

            String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);

            JSONObject obj = new JSONObject(responseStr);
            String success = obj.getString("success");

            if ("Y".equals(success)) {
                settingsMessage = JSONUtils.getString(obj, "settings.message");
                tncmessage = JSONUtils.getString(obj, "settings.tncmessage");
                showTNCCheckBox = "1".equals(JSONUtils.getString(obj, "settings.tnccheckbox"));
            }
        }
        catch (Exception e) {
            App.handleException(this, e);
        }
        finally {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    App.logInfo("settings.message="+ settingsMessage);
                    // A non-empty message is shown in tncTextView; otherwise that view is hidden.
                    if (!TextUtils.isEmpty(settingsMessage)) {
                        if (tncTextView != null){
                            tncTextView.setText(settingsMessage);
                            tncTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        tncTextView.setVisibility(View.GONE);
                    }
                    // Reapplies the form's visibility and pushes the new terms text and checkbox
                    // flag into the form.
                    updateFieldsState();
                }
            });
        }
    }
}
