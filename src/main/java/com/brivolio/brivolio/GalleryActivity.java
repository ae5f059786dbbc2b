/*
 * Shows a swipeable, zoomable gallery of images whose URLs come from a POST to the address passed
 * in the "attachmentsURL" intent extra. onResume fetches the list while none is loaded. The reply
 * fills imageLinks and the start page. Then, on the UI thread, insertImages builds one PhotoView
 * per link, loads each image with Glide and gives the views to a ViewPager opened at that page.
 * The toolbar title shows the position as "current/total" and is updated on every page change.
 */
package com.brivolio.brivolio;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivolio.brivolio.adapters.SimplePageAdapter;
import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.dalvelor.UIUtils;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryActivity extends BaseActivity {

    // views
    private ViewPager imageViewPager;

    // members
    private String attachmentsURL;
    /**
     * The two lists are parallel: insertImages rebuilds imageViews from imageLinks, so page i
     * shows link i.
     */
    private ArrayList<String> imageLinks = new ArrayList<String>();
    private ArrayList<View> imageViews = new ArrayList<View>();
    /**
     * This is the zero-based page to open first, taken from the reply's "index". Titles add 1 to
     * it.
     */
    int startIndex = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        try {
            setCommonToolbar("Attachments",true,true);
            attachmentsURL = getIntent().getStringExtra("attachmentsURL");
            App.logInfo("attachmentsURL=" + attachmentsURL);
            imageViewPager = (ViewPager) findViewById(R.id.imageViewPager);
            imageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    try {
                        // For example, position 0 with five links gives the title "1/5".
                        String title = (position+1)+"/" + imageLinks.size();
                        setTitleText(title);
                    } catch (Exception ex) {

                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty list means no successful load has happened yet, or the reply held no images, so
        // each resume tries again.
        if (imageLinks.isEmpty()) {
            loadAttachments();
        }

    }

    private void loadAttachments() {
        try {
            String username = App.getString(this,"KEY_USERNAME",null);
            String token = App.getString(this,"KEY_TOKEN",null);
            String attachmentsURL = this.attachmentsURL;
            OkHttpClient client = App.makeOkHttpClient();
            RequestBody formBody = new FormBody.Builder()
                    .add("username", username)
                    .add("token", token)
                    .build();
            // The dialog is dismissed in both callbacks, so it closes on success and on failure
            // alike.
            final ProgressDialog pd = UIUtils.showLoadingDialog(this,"Loading attachments...");
            Request request = new Request.Builder()
                    .url(attachmentsURL)
                    .post(formBody)
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    pd.dismiss();
                    loadAttachmentsCallback(call,null,e);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    pd.dismiss();
                    loadAttachmentsCallback(call,response,null);
                }
            });
        } catch (Exception ex) {
            App.handleException(this,ex);
        }

    }

    private void loadAttachmentsCallback(Call call, Response response, IOException ex) {
        try {
            // A transport error is rethrown so it is handled by the same catch as a parse error.
            if (ex != null) throw ex;
            String responseStr = response.body().string();
            App.logInfo("responseStr=" + responseStr);
            JSONObject jsonObject = new JSONObject(responseStr);
            String success = jsonObject.getString("success");
            String message = null;
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            }
            if ("Y".equals(success)) {
                JSONArray imgs = jsonObject.getJSONArray("attachments");
                // A second load, started by a resume before the first reply, replaces the list.
                imageLinks.clear();
                for (int i=0;i<imgs.length();i++) {
                    imageLinks.add(imgs.getString(i));
                }
                // parseInt throws when "index" is not numeric. The links have already been added
                // by then, so the finally block still builds the pages, and startIndex keeps its
                // previous value.
                startIndex = Integer.parseInt(jsonObject.getString("index"));
            } else {
                UIUtils.alert(this,"Error Loading Attachments",message);
            }
        } catch (Exception e) {
            App.handleException(this,e);
        } finally {
            // The finally block runs after both success and failure. The pager is built only when
            // links exist, but the title is always set.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!imageLinks.isEmpty()) {
                        insertImages();
                    }
                    String title = (startIndex+1)+"/" + imageLinks.size();
                    setTitleText(title);
                }
            });
        }
    }

    void insertImages() {
        try {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            int targetImageWidth = screenWidth;
            // With a ratio of 1, each page is square: on a screen 1080 pixels wide, each view is
            // 1080 by 1080.
            float aspectRatio = 1/(float)1;
            int targetImageHeight = (int) Math.floor(targetImageWidth / aspectRatio);
            // The views are cleared first so that a repeated call does not append duplicate pages
            // after the earlier ones.
            imageViews.clear();
            for (int i=0;i<imageLinks.size();i++) {
                final String imageurl = imageLinks.get(i);
                final PhotoView imageView = new PhotoView(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(targetImageWidth,targetImageHeight);
                imageView.setLayoutParams(layoutParams);
                imageView.setMinimumWidth(targetImageWidth);
                imageView.setMinimumHeight(targetImageHeight);
                imageView.setPadding(0,0,0,0);
                imageView.setBackgroundColor(Color.TRANSPARENT);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageViews.add(imageView);
                // insertImages is called from a UI-thread runnable, so runOnUiThread runs this
                // block immediately rather than queueing it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(imageurl)) {
                            try {
                                Log.i("insertBanners", "imageurl=" + imageurl);
                                Glide.with(GalleryActivity.this).load(imageurl).fitCenter().into(imageView);
                                // This wraps the view with PhotoView's pinch-zoom and pan gesture
                                // handling.
                                PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
                            } catch (Exception e) {
                                App.logError("Error loading product image " + imageurl, e);
                            }
                        }
                    }
                });
            }
            // The adapter is created only after every page view exists. The pager then jumps to
            // startIndex.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SimplePageAdapter adpater = new SimplePageAdapter(GalleryActivity.this);
                    adpater.setViewsList(imageViews);
                    imageViewPager.setAdapter(adpater);
                    imageViewPager.setCurrentItem(startIndex);
                }
            });
        } catch (Exception ex) {
            App.handleException(this,ex);
        }

    }

}
