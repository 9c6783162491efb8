/*
 * Shows three prebuilt guide pages in a ViewPager with one indicator dot per page. init inflates
 * the pages, wires the button on the last one, installs an adapter that hands out those same
 * views, and keeps the dots in step through the page-change listener.
 */
package com.renmenia.android.mode.activity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renmenia.android.R;
import com.renmenia.android.mode.base.BaseActivity;
import com.renmenia.android.utils.SettingShareData;

/**
 * The first-run guide: three pages; the last one's button marks the guide as seen and opens Login.
 */
@EActivity(R.layout.activity_guide)
public class GuideActivity extends BaseActivity {

	@ViewById
	ViewPager vpGuidePager;
	@ViewById
	ImageView page0, page1, page2;

	View[] pageViews;

	@AfterViews
	void init() {
		pageViews = new View[] { View.inflate(this, R.layout.guide_index_one, null),
				View.inflate(this, R.layout.guide_index_two, null), View.inflate(this, R.layout.guide_index_three, null) };
		pageViews[2].findViewById(R.id.btnImmediateExperience).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is written before login starts, and finish drops the guide from the
				// back stack.
				SettingShareData.getInstance(context).setKeyValue("isGuide", true);
				LoginActivity_.intent(context).start();
				finish();
			}
		});
		// A limit of 2 with three pages keeps every page attached, so each prebuilt view is added
		// to the pager only once.
		vpGuidePager.setOffscreenPageLimit(pageViews.length - 1);
		vpGuidePager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pageViews.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Identity comparison works because instantiateItem returns the page view itself
				// as the key.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pageViews[position]);
				return pageViews[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		vpGuidePager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				changePoint(position);
			}
		});
		// onPageSelected does not fire for the first page, so the dots are set once here.
		changePoint(0);
	}

	private void changePoint(int index) {
		ImageView[] points = { page0, page1, page2 };
		for (int i = 0; i < points.length; i++) {
			points[i].setImageResource(i == index ? R.drawable.x1_05 : R.drawable.x1_03);
		}
	}
}
