/*
 * Shows the about page. After AndroidAnnotations binds the views, it applies mApp's text face
 * setting to the layout and shows the installed app version. Its click handlers close the page or
 * open the free terms, customer service and feedback screens.
 */
package com.renmenia.android.mode.activity;

import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmenia.android.R;
import com.renmenia.android.mode.base.BaseActivity;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_about_us)
public class AboutUsActivity extends BaseActivity {

    @ViewById
    TextView tvMyTitle;

    @ViewById
    RelativeLayout TopLayout;
    @ViewById
    TextView tvAboutUs;

    @ViewById
    LinearLayout llTerms;

    @ViewById
    LinearLayout llAboutUs;
    @ViewById
    TextView tvCurrentVersion;
    @ViewById
    ImageView ivBack;

    boolean hasMeasured = false;

    @AfterViews
    void initAfterViews() {
        ArrayList<Integer> textIds = new ArrayList<Integer>();
        textIds.add(tvMyTitle.getId());
        mApp.setTextFace(llAboutUs, textIds);
        String  version;
        try {
            // Reads versionName for this package, e.g. 1.2 is shown as "v 1.2"; if the lookup
            // throws, the view keeps the text from the layout.
            version = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).versionName;
            tvCurrentVersion.setText("v " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Click
    void ivBack() {
        finish();
    }


    @Click
    void rlFreeTerms(){
        // The generated FreeTermsActivity_ builder is used because AndroidAnnotations runs the
        // generated subclass of each annotated activity.
        FreeTermsActivity_.intent(this).start();
    }

    @Click
    void rlContanctService(){
        CustomerServiceActivity_.intent(this).start();
    }
    @Click
    void rlFeed(){
        UserFeedbackActivity_.intent(this).start();
    }

}
