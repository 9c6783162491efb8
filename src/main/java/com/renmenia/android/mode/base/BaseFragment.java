/*
 * Fills mApp, context and mActivity when the fragment attaches, so they are null before onAttach.
 * The cast makes any host other than MainActivity throw ClassCastException.
 */
package com.renmenia.android.mode.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.renmenia.android.MainActivity;
import com.renmenia.android.MyApplication;
import com.renmenia.android.R;

/**
 * Base for the tab fragments of MainActivity; context and mActivity are the same activity.
 */
public class BaseFragment extends Fragment {

	public MyApplication mApp;
	public Context context;
	public MainActivity mActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mApp = (MyApplication) activity.getApplication();
		context = activity;
		mActivity = (MainActivity) activity;
	}

	public void showToastForBServiceNull() {
		// Needs the fragment to be attached, since context is set only in onAttach.
		Toast.makeText(context, context.getString(R.string.service_null), Toast.LENGTH_SHORT).show();
	}
}
