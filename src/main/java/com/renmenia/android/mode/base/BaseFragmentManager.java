/*
 * Drives a single fragment container in a host activity together with its title bar, keeping a
 * fragment stack and a title stack that grow and shrink together. Each push replaces the container
 * at regId with the new fragment. The fragment configures the bar through the optional
 * ILeftButton, IRightButton, ICustomTitle and IShowTitle interfaces, and anything it leaves out
 * falls back to a back button that pops. popFragment removes the top, restores the previous title
 * and bar, and shows the new top again. The host must have its title views inflated before
 * construction and must call setHomeView before the first push.
 */
package com.renmenia.android.mode.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmenia.android.R;
import com.renmenia.android.mode.interfaces.ICustomTitle;
import com.renmenia.android.mode.interfaces.ILeftButton;
import com.renmenia.android.mode.interfaces.IRightButton;
import com.renmenia.android.mode.interfaces.IShowTitle;

import java.util.Stack;

public class  BaseFragmentManager extends FragmentActivity implements View.OnKeyListener {
	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;

	/**
	 * Container view id used by every replace; it stays -1 until setHomeView sets it.
	 */
	private int regId = -1;

	private TextView left, left1, right, right1,tvTitle;
	private LinearLayout customTitle;
	public  LinearLayout linearLayout ;
	private RelativeLayout titleLayout;

	/**
	 * Kept at the same depth as fragments, so index i of each stack belongs to the same screen.
	 */
	private Stack<String> titleStack = new Stack<String>();
	private Stack<Fragment> fragments = new Stack<Fragment>();
	private FragmentActivity activity;

	/**
	 * Runs init at once, so the activity's title views must already exist for initTitle to find
	 * them.
	 */
	public BaseFragmentManager(FragmentActivity activity) {

		this.activity = activity;
		init();
	}

	@TargetApi(11)
	public void init() {
		fragmentManager = activity.getSupportFragmentManager();
		transaction = fragmentManager.beginTransaction();
		initTitle();
	}

	public void setHomeView(int regId) {

		this.regId = regId;
	}

	public FragmentTransaction getBeginTransaction() {
    	return fragmentManager.beginTransaction();
    }

	public void pushFragment(Fragment fragment, String title) {

		transaction = fragmentManager.beginTransaction();
		tvTitle.setText(title);
		titleStack.push(title);
		fragments.push(fragment);

		handlerTitle(fragment);
		// commitAllowingStateLoss lets the replace go through even after the host has saved its
		// state.
		transaction.replace(regId, fragment).commitAllowingStateLoss();
	}

	/**
	 * Keeps the title shown: it is pushed again, so both stacks keep the same depth.
	 */
	public void pushFragment(Fragment fragment)
	{

		transaction = fragmentManager.beginTransaction();
		titleStack.push(tvTitle.getText().toString());
		fragments.push(fragment);

		handlerTitle(fragment);
		// Unlike the titled overload this uses commit, which throws an IllegalStateException if
		// the host has already saved its state.
		transaction.replace(regId, fragment).commit();
	}

	// Configures the title bar buttons and title for the given fragment
	public void handlerTitle(Fragment fragment) {

		// Each bar element the fragment's interfaces do not cover gets a default: a back button
		// that pops, hidden right buttons, and the plain text title.
		if (fragment instanceof ILeftButton) {
			ILeftButton iLeftButton = (ILeftButton)fragment;
			iLeftButton.inVokeLeft(left, left1);
		} else {
			left.setBackgroundResource(R.drawable.back_btn_bg);
			left.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					popFragment();

				}
			});

			left.setVisibility(View.VISIBLE);
			left1.setVisibility(View.INVISIBLE);
		}

		if (fragment instanceof IRightButton) {
			IRightButton iRightButton = (IRightButton)fragment;
			iRightButton.inVokeRight(right, right1);
		} else {
			right.setVisibility(View.INVISIBLE);
			right1.setVisibility(View.INVISIBLE);
		}

		if (fragment instanceof ICustomTitle) {

			tvTitle.setVisibility(View.GONE);
			ICustomTitle iCustomTitle = (ICustomTitle)fragment;
			iCustomTitle.inVokeTitle(customTitle);

		} else {
			tvTitle.setVisibility(View.VISIBLE);
			customTitle.setVisibility(View.INVISIBLE);
		}
		 
		// A fragment without IShowTitle leaves the bar's visibility as the previous fragment set
		// it.
		if (fragment instanceof IShowTitle){
			IShowTitle showTitle = (IShowTitle)fragment;
			if(!showTitle.isShowTitle()){
				titleLayout.setVisibility(View.GONE);
			}else {
				titleLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Applies the same rules to the top of the stack after a pop, except that an ICustomTitle
	 * fragment also gets customTitle made visible again, which the public variant does not do.
	 */
	private void handlerTitle() {

		if (fragments.size() == 0) {
			return;
		}

		Fragment fragment = fragments.peek();
		if (fragment instanceof ILeftButton) {
			ILeftButton iLeftButton = (ILeftButton)fragment;
			iLeftButton.inVokeLeft(left, left1);
		} else {
			left.setBackgroundResource(R.drawable.back_btn_bg);
			left.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					popFragment();

				}
			});

			left.setVisibility(View.VISIBLE);
			left1.setVisibility(View.INVISIBLE);
		}

		if (fragment instanceof IRightButton) {
			IRightButton iRightButton = (IRightButton)fragment;
			iRightButton.inVokeRight(right, right1);
		} else {
			right.setVisibility(View.INVISIBLE);
			right1.setVisibility(View.INVISIBLE);
		}

		if (fragment instanceof ICustomTitle) {
			ICustomTitle iCustomTitle = (ICustomTitle)fragment;
			iCustomTitle.inVokeTitle(customTitle);
			tvTitle.setVisibility(View.GONE);
			customTitle.setVisibility(View.VISIBLE);
		} else {
			tvTitle.setVisibility(View.VISIBLE);
			customTitle.setVisibility(View.INVISIBLE);
		}
		 
	    if (fragment instanceof IShowTitle){
			IShowTitle showTitle = (IShowTitle)fragment;
			if(!showTitle.isShowTitle()){
				titleLayout.setVisibility(View.GONE);
			}else {
				titleLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	// Looks up the title bar views in the host activity
	private void initTitle() {
		linearLayout = (LinearLayout) activity.findViewById(R.id.title_layout_view);
		titleLayout = (RelativeLayout) activity.findViewById(R.id.title_rl);
		left = (TextView) activity.findViewById(R.id.title_left);
		left1 = (TextView) activity.findViewById(R.id.title_left1);
		right = (TextView) activity.findViewById(R.id.title_right);
		right1 = (TextView) activity.findViewById(R.id.title_right1);
		tvTitle = (TextView) activity.findViewById(R.id.tvTitle);
		customTitle = (LinearLayout) activity.findViewById(R.id.title_custom_layout);
	}

	
	/**
	 * Pops the top entry, then restores the title and buttons for the new top and shows it again.
	 * The first fragment is never popped.
	 */
	public void popFragment() {    
		transaction = fragmentManager.beginTransaction();
		// With stacks [A, B], B is popped and removed, A's title is restored and A replaces the
		// container; with only [A] nothing changes.
		if (fragments.size() > 1) {
			fragmentManager.popBackStackImmediate();
			titleStack.pop();
			Fragment fragment = fragments.pop();
			transaction.remove(fragment).commitAllowingStateLoss();
			showTitle();
			handlerTitle();
			// Shows the new top in the container that the removed fragment held.
			getBeginTransaction().replace(regId, fragments.peek()).commitAllowingStateLoss();
		}
	}

	/**
	 * Does nothing when titleStack is empty.
	 */
	private void showTitle() {

		if (titleStack.size() > 0) {
			tvTitle.setText(titleStack.peek());
		}
	}
	
	/**
	 * Reports the key as handled only for BACK while a fragment lies under the top one. Otherwise
	 * it returns false so the caller can run its default handling.
	 */
	@Override        
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isClose = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (fragments.size() > 1)) {
			popFragment();
			isClose = true;
		}
		return isClose;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		// Never consumes a key, so views using this listener keep their default key handling.
		return false;
	}

	// Reads the internal status_bar_height dimension via reflection
	public int getStatusHeight(Context context) {

		// Stays -1 if the class, field or resource lookup throws; the exception is only printed.
		int statusHeight = -1;
		try {
			Class<?> clazz = Class.forName("com.android.internal.R$dimen");
			Object object = clazz.newInstance();
			// The field value is a resource id, which getDimensionPixelSize turns into pixels for
			// this device.
			int height = Integer.parseInt(clazz.getField("status_bar_height")
					.get(object).toString());
			statusHeight = context.getResources().getDimensionPixelSize(height);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusHeight;
	}

}
