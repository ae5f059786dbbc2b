/*
 * Static Android UI helpers that callers use independently; they share no state. The two alert
 * overloads can be called from any thread, because each posts the dialog's construction to the
 * main looper and skips it if the activity is already finishing. The loading-dialog, focus and
 * keyboard helpers touch views directly, so they belong on the UI thread. The caller must dismiss
 * the progress dialog it gets back.
 */
package org.dalvelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

import java.net.URLEncoder;

public class UIUtils {

    /**
     * OK단추가 있는 알림대화창을 표시한다.
     *
     * @param activity 액티비티객체
     * @param title 대화창제목
     * @param msg 불리는 알림문
     */
    public static void alert(final Activity activity, final String title, final String msg) {
        // Creating a Handler on the main looper lets a background caller show a dialog, since
        // Android views may only be built on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    // The check runs inside the posted task because the activity may start
                    // finishing between the call and the task running; showing a dialog on a
                    // finishing activity can throw a window error.
                    if (activity.isFinishing())
                        return;

                    new AlertDialog.Builder(activity)
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {

                                        // The listener is empty because an AlertDialog button
                                        // closes the dialog by itself, so nothing else is needed.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();

                } catch (Exception e) {
                    // Any failure is only logged, so the caller never learns that the dialog was
                    // not shown.
                    Log.e("UIUtils", "alert failed:" + e.getMessage(), e);

                }
            }
        });

    }

    /**
     * 두 단추가 있는 대화창을 표시한다.
     *
     * @param activity 액티비티객체
     * @param title 대화창제목
     * @param msg 대화창내용
     * @param postive OK단추이름
     * @param negative Cancel단추이름
     * @param positiveListener OK단추 처리기
     * @param negativeListener Cancel단추 처리기
     */
    public static void alert(final Activity activity, final String title, final String msg, final String postive, final String negative, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    if (activity.isFinishing())
                        return;

                    // The button labels and listeners go straight to the builder; the chosen
                    // listener runs on the main thread, and the dialog closes after it.
                    new AlertDialog.Builder(activity)
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton(postive, positiveListener)
                            .setNegativeButton(negative, negativeListener).show();

                } catch (Exception e) {
                    Log.e("UIUtils", "alert failed:" + e.getMessage(), e);

                }

            }

        });

    }

    /**
     * 진행상태표시창을 표시한다.
     * @param context 콘테스트
     */
    public static ProgressDialog showLoadingDialog(Context context) {
        // Uses the same path as the two-argument form, with a fixed English message.
        return showLoadingDialog(context, "Loading...");
    }
    public static ProgressDialog showLoadingDialog(Context context, String msg) {
        ProgressDialog dlg = new ProgressDialog(context);
        // Because the dialog can't be cancelled, Back won't close it; the caller must dismiss the
        // returned dialog or it stays up.
        dlg.setCancelable(false);
        dlg.setMessage(msg);
        dlg.show();
        return dlg;
    }

    /**
     * ScrollView가 자식뷰보다 먼저 초점을 받고 터치될 때 초점을 가지도록 하여
     * 자식뷰로의 자동 초점이동을 막는다.
     */
    public static void scrollViewHack(ScrollView sc) {
        // With FOCUS_BEFORE_DESCENDANTS and a focusable ScrollView, the ScrollView takes focus
        // first, so a child such as an EditText is not focused and the view is not scrolled to it.
        sc.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        sc.setFocusable(true);
        sc.setFocusableInTouchMode(true);
        sc.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocusFromTouch();
                // Returning false leaves the event unconsumed, so the ScrollView still scrolls
                // normally after taking focus.
                return false;
            }
        });
    }

    /**
     * 서버에 보내기위해 URL렬로 준비한다.
     *
     * @param value 변환할 문자렬
     * @return URL 인코딩된 문자렬
     */
    public static String urlencode(String value) {
        try {
            // URLEncoder turns spaces into '+', so they are swapped for %20; a literal '+' is
            // already %2B and stays as it is, e.g. "a b+c" becomes "a+b%2Bc", then "a%20b%2Bc".
            return URLEncoder.encode(value, "utf-8").replaceAll("\\+", "%20");

        } catch (Exception e) {
            Log.e("UIUtils", "urlcode failed" + e.getMessage(), e);
            // If encoding fails, the raw value is returned unencoded.
            return value;

        }

    }

    /**
     * 키보드를 띄우기 위해 초점을 설정한다.
     *
     * @param activity 액티비티객체
     * @param et 입력창
     */
    public static void showKeyboard(Activity activity, EditText et) {
        // The EditText needs focus first, or showSoftInput has no target view to attach the
        // keyboard to.
        et.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * 켜진 키보드를 숨긴다.
     *
     * @param activity 액티비티객체
     */
    public static void hideKeyboard(Activity activity) {
        // With no focused view there is no window token to pass, so the call does nothing.
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }
}
