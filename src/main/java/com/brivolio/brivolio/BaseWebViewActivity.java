/*
 * Hosts one WebView page whose URL, title and toolbar options come from Intent extras. The page
 * loads on the first resume, and the WebView is paused and resumed along with the activity. The
 * static starters build that Intent and play a slide-in transition. A custom WebChromeClient
 * answers page file inputs with a chooser offering gallery images and, when possible, a camera
 * capture; the result comes back through onActivityResult to the stored callback. pickProperty
 * lists stored properties in a dialog, saves the choice and reloads the settings page through
 * refreshSettings using the saved credentials.
 */
package com.brivolio.brivolio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.brivolio.brivolio.beans.PropertyResidence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dalvelor.UIUtils;

/**
 * Subclasses can supply another layout through getLayout, but onCreate always looks up a WebView
 * with id webView in it.
 */
public class BaseWebViewActivity extends BaseActivity implements WebViewListener {

    public static final String EXTRA_FROM_NOTIFICATION = "EXTRA_FROM_NOTIFICATION";
    /**
     * Request code that ties the chooser launched by onShowFileChooser to the branch in
     * onActivityResult that completes mFilePathCallback.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1;
    private static final String TAG = "BaseWebView";

    private WebView webView;
    private String url;
    /**
     * Set once the URL has been handed to the WebView, so later onResume calls do not reload it; a
     * null URL leaves it false.
     */
    private boolean loaded;
    private MyWebChromeClient myWebChromeClient;
    /**
     * file: URI string of the temp file the camera was told to write to, used when the result
     * Intent carries no data.
     */
    private String mCameraPhotoPath;
    /**
     * Pending WebView file-input callback, non-null only between onShowFileChooser and the
     * matching activity result; it must be answered exactly once.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(getLayout());

            // Extras are read as Serializable, and a missing title falls back to the app name.
            String title = (String) getIntent().getSerializableExtra("title");
            if (title == null) {
                title = getResources().getString(R.string.app_name);
            }

            url = (String) getIntent().getSerializableExtra("url");

            // Only whether each of these extras is present is tested, not its value.
            Serializable showHomeButton = getIntent().getSerializableExtra("homeButtonEnabled");
            Serializable homeAsUp = getIntent().getSerializableExtra("homeAsUp");
            Serializable zoomableFlag = getIntent().getSerializableExtra("zoomable");

            setCommonToolbar(title, showHomeButton != null, homeAsUp != null);
            webView = (WebView) findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setBackgroundColor(0x00000000); // for transparent background

            if (zoomableFlag != null) {
                // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
            }

            setupWebChromeClient();

            // The client is given this activity, which implements WebViewListener.
            webView.setWebViewClient(new MyWebViewClient(this));
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Loading here rather than in onCreate, guarded by loaded, means returning to the
            // activity does not reload the page.
            if (!loaded) {
                if (url != null) {
                    loaded = true;
                    String webViewURL = App.addTimeToURL(url);
                    App.logInfo("webViewURL=" + webViewURL);
                    webView.loadUrl(webViewURL);
                }
            }
            // Paired with webView.onPause in onPause, so the WebView's paused state follows the
            // activity's.
            webView.onResume();
        } catch (Exception e){
            App.logError("Resume webView failed",e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {

            webView.onPause();
        } catch (Exception e){
            App.logError("Pausing webView failed",e);
        }
    }

    // Handle webView URL invocations
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            if (url != null) {
                App.logInfo(getClass() + " webview url=" + url);
            }

        } catch (Exception e) {
            App.logError("shouldOverrideUrlLoading() failed", e);
        }
        // Returns false in every case, including when logging throws.
        return false;
    }

    public void startBaseWebViewActivity(String url, String title, boolean showHomeButton,
                                         boolean homeAsUp) {
        startBaseWebViewActivity(this, url, title, showHomeButton, homeAsUp);
    }

    /**
     * No zoomable extra is added here, so pages opened this way have zoom off.
     */
    public static void startBaseWebViewActivity(BaseActivity baseActivity, String url, String title,
                                                boolean showHomeButton, boolean homeAsUp) {
        Intent intent = new Intent(baseActivity, BaseWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("homeButtonEnabled", showHomeButton);
        intent.putExtra("homeAsUp", homeAsUp);
        baseActivity.startActivity(intent);
        baseActivity.slideInFromRightTransition();
    }

    /**
     * Same as the five-argument starter, but also adds the zoomable extra, which turns on pinch
     * zoom in onCreate.
     */
    public static void startBaseWebViewActivity(BaseActivity baseActivity, String url, String title,
                                                boolean showHomeButton, boolean homeAsUp, boolean zoomable) {
        Intent intent = new Intent(baseActivity, BaseWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("homeButtonEnabled", showHomeButton);
        intent.putExtra("homeAsUp", homeAsUp);
        intent.putExtra("zoomable", zoomable);
        baseActivity.startActivity(intent);
        baseActivity.slideInFromRightTransition();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes, or results arriving with no pending callback, go to the
        // superclass.
        if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        // Stays null on cancel or when nothing usable comes back, and the WebView receives that
        // null as no file chosen.
        Uri[] results = null;

        // Check that the response is a good one
        if (resultCode == Activity.RESULT_OK) {
            // A camera capture written to EXTRA_OUTPUT can return no data Intent, so the saved
            // temp file path is used instead.
            if (intent == null) {
                // If there is not data, then we may have taken a photo
                if (mCameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                }
            } else {
                String dataString = intent.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }

        mFilePathCallback.onReceiveValue(results);
        // Cleared so a later chooser does not answer a callback that is already completed.
        mFilePathCallback = null;
    }

    public void pickProperty() {
        try{
            // Posting to the main looper runs the dialog on the UI thread even when pickProperty
            // is called from another thread.
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable()
            {
                public void run()
                {
                    try{
                        // Skips the dialog when the activity is finishing, so no dialog is
                        // attached to a closing window.
                        if(!isFinishing())
                        {
                            BaseWebViewActivity activity = BaseWebViewActivity.this;
                            // The count is stored as a string, and a non-numeric value throws
                            // NumberFormatException, which is caught below and logged. With a
                            // count of 3, keys KEY_PROPERTY_CODE_INDEX0 to
                            // KEY_PROPERTY_CODE_INDEX2 are read in order, so each list position
                            // equals its stored index.
                            String propertyCountStr = App.getString(activity, "KEY_PROPERTY_COUNT", "0");
                            int propertyCount = Integer.parseInt(propertyCountStr);
                            App.logInfo("propertyCount="+propertyCount);

                            List<String> propertyNameList = new ArrayList<>();
                            for(int i = 0; i < propertyCount; i++)
                            {
                                String propertyName = App.getString(activity, "KEY_PROPERTY_CODE_INDEX"+i,null);
                                App.logInfo("propertyName="+propertyName);
                                propertyNameList.add(propertyName);
                            }
                            final CharSequence[] items = propertyNameList.toArray(new CharSequence[propertyNameList.size()]);
                            App.logInfo("items="+items);

                            AlertDialog.Builder builder = new AlertDialog.Builder(BaseWebViewActivity.this)
                                    .setTitle("Current Residence");
                            final Activity atv = BaseWebViewActivity.this;

                            builder.setItems(items, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Saves the tapped position as text, e.g. "1" for the second
                                    // item, as the current property index, then calls
                                    // updateResidenceButton and refreshSettings.
                                    App.setString(atv, "KEY_CURRENT_PROPERTY", ""+which);
                                    updateResidenceButton();
                                    String propertyName = items[which]+"";
                                    Toast.makeText(atv,
                                            "Active property is now "+propertyName,
                                            Toast.LENGTH_SHORT).show();
                                    refreshSettings();
                                }
                            });

                            builder.show();
                        }
                    }catch (Exception e){
                        Log.e("UIUtils", "alert failed:" + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            App.handleException(this, e);
        }
    }

    void refreshSettings(){
        // Username and token are URL-encoded, and the current property's code is appended only
        // when one is selected, giving e.g. URL_SETTINGS?username=a&token=b&currentproperty=X.
        String webSettingURL = App.URL_SETTINGS + "?" +
                "username=" + UIUtils.urlencode(App.getString(this, "KEY_USERNAME", null)) +
                "&token=" + UIUtils.urlencode(App.getString(this, "KEY_TOKEN", null));

        PropertyResidence currentProperty = App.getCurrentProperty(this);
        if (currentProperty != null) {
            webSettingURL+="&currentproperty="+currentProperty.getCode();
        }

        webView.loadUrl(webSettingURL);
    }

    void setupWebChromeClient() {

        WebChromeClient webChromeClient = new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // A still-pending callback from an earlier chooser is first answered with null,
                // because the WebView expects every callback to receive a value.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera option is offered only if some app handles image capture and the temp
                // file could be created; otherwise the chooser shows the gallery alone.
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", "file:" + photoFile.getAbsolutePath());
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e(TAG, "Unable to create Image File", ex);
                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The file: prefix lets onActivityResult turn the path back into a Uri
                        // with Uri.parse.
                        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }

                // The gallery picker is the chooser's main intent, restricted to openable image
                // content.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                // Initial intents are listed alongside the main one, so the camera appears next to
                // the gallery apps.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

                // Returning true tells the WebView that this client will deliver the result
                // through filePathCallback.
                return true;
            }
        };

        webView.setWebChromeClient(webChromeClient);
    }

    /**
     * Creates an empty .jpg in the public Pictures folder; createTempFile adds generated
     * characters between the JPEG_<timestamp>_ prefix and the suffix, so names stay unique within
     * one second. Throws IOException when the file cannot be created.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return imageFile;
    }

    /**
     * Longest side, in pixels, that makeImageSmaller fits an image into.
     */
    private static final int IMAGE_SIZE = 320;

    /**
     * Rewrites the file at imagePath as a quality-80 JPEG no larger than IMAGE_SIZE on either
     * side, keeping its aspect ratio.
     */
    private void makeImageSmaller(String imagePath) {

        try {
            Bitmap bitmap;
            // Read only the image bounds first
            InputStream input = new FileInputStream(imagePath);
            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            // Bounds-only decoding reads width and height without allocating pixels.
            onlyBoundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
            input.close();
            int originalWidth = onlyBoundsOptions.outWidth;
            int originalHeight = onlyBoundsOptions.outHeight;

            /*
            * decoding bitmap, subsampled towards the target size
            */
            input = new FileInputStream(imagePath);
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // Subsamples by the larger size ratio: a 1280x960 image gives max(4, 3) = 4 and
            // decodes at 320x240, while an image under 320 on both sides gives 0, which means no
            // subsampling.
            bitmapOptions.inSampleSize = Math.max(originalWidth / IMAGE_SIZE, originalHeight / IMAGE_SIZE);
            bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);

            /*
            * Scale the bitmap to fit within IMAGE_SIZE x IMAGE_SIZE
            */
            Bitmap resizedBitmap;
            Matrix m = new Matrix();
            // CENTER fits the bitmap inside the square with one uniform factor, and entries 0 and
            // 4 of the matrix values are the X and Y scales. For 320x240 the factor is
            // min(320/320, 320/240) = 1, so the size stays 320x240.
            m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, IMAGE_SIZE, IMAGE_SIZE), Matrix.ScaleToFit.CENTER);
            float[] mValues = new float[9];
            m.getValues(mValues);

            resizedBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * mValues[0]),
                    (int) (bitmap.getHeight() * mValues[4]), true);
            try {
                // Overwrites the source file in place.
                FileOutputStream fileOutputStream = new FileOutputStream(imagePath);
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
            } catch (Exception e) {
                Log.e("Image", e.getMessage(), e);
            }
        } catch (IOException e) {
            Log.e("Image", e.getMessage(), e);
        }
    }


    /**
     * Lets the anonymous chrome client reach this activity's PackageManager.
     */
    Activity getActivity() {
        return this;
    }

    /**
     * Layout inflated in onCreate, which must contain a WebView with id webView.
     */
    public int getLayout() {
        return R.layout.activity_base_web_view;
    }

}
