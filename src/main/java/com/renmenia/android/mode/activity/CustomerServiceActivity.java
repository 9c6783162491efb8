/*
 * Shows the contact customer service page with its title taken from string resources. It closes
 * when title_left is clicked and dials the number shown in tvCurrentVersion when that view is
 * tapped.
 */
package com.renmenia.android.mode.activity;

import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmenia.android.R;
import com.renmenia.android.mode.base.BaseActivity;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_customer_sevice)
public class CustomerServiceActivity extends BaseActivity {
    @ViewById
    TextView tvTitle;

    @ViewById
    LinearLayout llContactService;

    @ViewById
    TextView tvCurrentVersion;

    @AfterViews
    void initAfterViews() {
        ArrayList<Integer> textIds = new ArrayList<Integer>();
        textIds.add(tvTitle.getId());
        mApp.setTextFace(llContactService, textIds);
        tvTitle.setText(getResources().getString(R.string.contact_customer_service));
    }

    @Click
    void title_left() {
        finish();
    }
    @Click
    void tvCurrentVersion() {
        // The view's text is used as the phone number, e.g. 12345 becomes tel:12345; ACTION_CALL
        // places the call directly and needs the CALL_PHONE permission.
        String mobile = tvCurrentVersion.getText().toString();
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
        startActivity(callIntent);
    }
}
