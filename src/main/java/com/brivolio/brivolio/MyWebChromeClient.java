package com.brivolio.brivolio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Opens a page's file chooser for the activity. The activity's onActivityResult hands the picked
 * file back: request code 100 to getUploadMessage(), 1 to getmUploadMessage(); it must then clear
 * the callback.
 */
public class MyWebChromeClient extends WebChromeClient {

    public static final int FILECHOOSER_RESULTCODE = 1;
    public static final int REQUEST_SELECT_FILE = 100;

    private Activity activity;
    private ValueCallback<Uri[]> uploadMessage;
    private ValueCallback<Uri> mUploadMessage;

    public MyWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // A callback still waiting gets null, so the page can open a chooser again.
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
        }
        uploadMessage = filePathCallback;

        activity.startActivityForResult(Intent.createChooser(imageContentIntent(), "File Chooser"), REQUEST_SELECT_FILE);
        return true;
    }

    /**
     * The single-Uri chooser of WebViews before Android 5 (a hidden method of the SDK).
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mUploadMessage = uploadMsg;
        activity.startActivityForResult(Intent.createChooser(imageContentIntent(), "File Chooser"), FILECHOOSER_RESULTCODE);
    }

    private Intent imageContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        return intent;
    }

    public ValueCallback<Uri[]> getUploadMessage() {
        return uploadMessage;
    }

    public void setUploadMessage(ValueCallback<Uri[]> uploadMessage) {
        this.uploadMessage = uploadMessage;
    }

    public ValueCallback<Uri> getmUploadMessage() {
        return mUploadMessage;
    }

    public void setmUploadMessage(ValueCallback<Uri> mUploadMessage) {
        this.mUploadMessage = mUploadMessage;
    }
}
