/*
 * Shows a two-page message screen: tapping either tab label recolours both labels, slides the
 * underline view under the tapped label and moves the pager to the matching page. The pager's
 * adapter hands out the two views that initViews creates once and keeps in pagerViews. tableX
 * carries the underline's last position from one tap to the next.
 */
package com.renmenia.android.mode.activity;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.renmenia.android.R;
import com.renmenia.android.mode.base.BaseActivity;
import com.renmenia.android.view.MsgHintLayout;
import com.renmenia.android.view.NewsMsgLayout;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_message_class)
public class MessageClassActivity extends BaseActivity {

    @ViewById
    TextView tvTitle;
    @ViewById
    TextView sysHintTv;
    @ViewById
    TextView newsHintTv;
    @ViewById
    ViewPager viewPager;
    @ViewById
    View tableLine;

    /**
     * Screen x where the underline ended after the last tab tap. It starts at 0 and is the
     * from-value of the next slide.
     */
    int tableX = 0;

    /**
     * Index 0 holds the message-hint page and index 1 the news page. The tab handlers pass these
     * same indices to setCurrentItem.
     */
    View[] pagerViews = new View[2];

    @AfterViews
    public void initViews() {
        tvTitle.setText(getResources().getString(R.string.my_message));
        viewPager.setAdapter(new MyPagerAdapter());

        pagerViews[0] = new MsgHintLayout(this);
        pagerViews[1] = new NewsMsgLayout(this);
    }

    @Click
    void title_left() {
        finish();
    }


    @Click
    public void sysHintTv() {
        startTabUi(sysHintTv);
        sysHintTv.setTextColor(0xffd178ee);
        newsHintTv.setTextColor(0xff666666);
        viewPager.setCurrentItem(0, true);
    }

    @Click
    public void newsHintTv() {
        startTabUi(newsHintTv);
        sysHintTv.setTextColor(0xff666666);
        newsHintTv.setTextColor(0xffd178ee);
        viewPager.setCurrentItem(1, true);
    }

    public void startTabUi(View v) {
        int[] toLocation = new int[2];
        v.getLocationOnScreen(toLocation);

        // Slides horizontally from the previous end point to the label's screen x. For example,
        // with labels at x 0 and x 360, tapping the second tab animates 0 to 360, and a later tap
        // on the first animates 360 back to 0.
        TranslateAnimation translateAnimation = new TranslateAnimation(tableX,
                toLocation[0], 0, 0);

        translateAnimation.setDuration(250);

        translateAnimation.setInterpolator(new LinearInterpolator());

        // Keeps the underline drawn at the end point after the run, because the animation does not
        // move the view itself.
        translateAnimation.setFillAfter(true);

        tableLine.startAnimation(translateAnimation);

        // Stored only after the animation is built, so the next call starts from here.
        tableX = toLocation[0];
    }


    class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pagerViews.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the same object stays in pagerViews.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same view object is re-added each time the page comes back, so nothing is
            // rebuilt.
            container.addView(pagerViews[position]);
            return pagerViews[position];
        }
    }
}
