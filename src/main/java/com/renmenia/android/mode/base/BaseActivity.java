/*
 * Base activity that caches the application and itself when created and applies
 * SystemUtils.setStatusBar. It also offers short toast helpers and keyboard hiding, and forwards
 * every pause and resume to JPushInterface and MobclickAgent, so subclasses keep those hooks as
 * long as they call super.
 */
package com.renmenia.android.mode.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.renmenia.android.MyApplication;
import com.renmenia.android.R;
import com.renmenia.android.utils.SystemUtils;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {

	/**
	 * Both fields stay null until onCreate runs, so the toast helpers must not be called before
	 * then.
	 */
	public Context context; 
	public MyApplication mApp;    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);  
		mApp      = (MyApplication) getApplication();    
		context   = this;
		SystemUtils.setStatusBar(this);		
	}
	public void showToast (String hint){
		Toast.makeText(context, hint, Toast.LENGTH_SHORT).show();
	}
	/**
	 * stringId must be a string resource id; it is resolved to text before the toast is shown.
	 */
	public void showToast (int stringId){ 
		Toast.makeText(context, context.getString(stringId), Toast.LENGTH_SHORT).show();
	}
	
	public void showToastForBServiceNull() {
		Toast.makeText(context, context.getString(R.string.service_null), Toast.LENGTH_SHORT).show();
	}    
	
	public  void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if(getCurrentFocus()!=null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
	
	@Override
    protected void onPause() {
        super.onPause();
    		JPushInterface.onPause(this); 
        	MobclickAgent.onPause(this);
    }
    @Override
    protected void onResume() {
    	super.onResume();  
    		JPushInterface.onResume(this);
    		MobclickAgent.onResume(this); 
    }          
}
