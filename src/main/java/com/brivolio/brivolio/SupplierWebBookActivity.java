/*
 * Web-view booking screen that adds a referral-code bar above the inherited web content, filled
 * from the "referralcode" intent extra and hidden when that code is null or empty.
 */
package com.brivolio.brivolio;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SupplierWebBookActivity extends BaseWebViewActivity {

    private LinearLayout referralCodeBar;
    private TextView referralCodeLabel;

    private String referralcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            referralCodeBar = (LinearLayout) findViewById(R.id.referralCodeBar);
            referralCodeLabel = (TextView) findViewById(R.id.referralCodeLabel);

            // The extra is read as Serializable and cast, so it must have been put as a String or
            // null.
            referralcode = (String) getIntent().getSerializableExtra("referralcode");

            // The label is set even when no code was passed, but the bar is hidden just below in
            // that case.
            referralCodeLabel.setText("Referral Code: " + referralcode);

            if (TextUtils.isEmpty(referralcode)) {
                referralCodeBar.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            App.handleException(this, ex);
        }
    }

    @Override
    public int getLayout() {
        // Supplies this screen's layout to the base web view activity, so the referral views exist
        // when onCreate looks them up.
        return R.layout.activity_supplier_web_book;
    }

}
