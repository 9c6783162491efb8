/*
 * Broadcast receiver with two paths, chosen by the intent action. With no action, it compares
 * today with a date saved in SettingShareData and posts a notification when today falls in a fixed
 * window after that date. Tapping that notification sends an "activity" action back to this same
 * receiver. On that action, it brings the app's running activity forward, or starts
 * LoadingActivity_ if the app is not running.
 */
package com.renmenia.android.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.renmenia.android.R;
import com.renmenia.android.mode.activity.LoadingActivity_;
import com.renmenia.android.utils.SettingShareData;
import com.renmenia.android.utils.SystemUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {
	
	
	@SuppressLint("SimpleDateFormat") @Override
	public void onReceive(Context context, Intent intent) {
		
		// The null check comes first so that equals is never called on a null action. "activity"
		// is the action set on the notification's PendingIntent below.
		if (intent.getAction() != null && intent.getAction().equals("activity")) {
			if (SystemUtils.isRunningApp(context, context.getPackageName())) {
				String className = SystemUtils.getRunningClassName(context,
						context.getPackageName());
				Intent in = new Intent().setClassName(context, className);
				// 如果Activity的应用在后台，这样处理能将之提到前台
				in.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(in);
			}else {
				// NEW_TASK is required because a receiver's Context is not an Activity.
				LoadingActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
			}
		}
		
		// Only intents without an action run the date check, so tapping the notification cannot
		// post a new one.
		if (intent.getAction() == null) {
			
			// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
			long dayMillis = 86400000;
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			
			// If nothing is saved, the default is today, which parses to today's midnight.
			// currTime then equals savedDate, no offset matches and nothing is posted.
			String strDate = SettingShareData.getInstance(context).getKeyValueString("ycsdate", dateFormat.format(new Date()));
			
			try {
				Date currDate = new Date();
				
				Log.d("ble", dateFormat.format(currDate));
				
				Date savedDate = dateFormat.parse(strDate);
				
				// Formatting and then parsing drops the time of day and gives local midnight, so
				// the equality tests below compare whole days.
				long currTime = dateFormat.parse(dateFormat.format(currDate)).getTime();
				
				// Remind on the 4th, 5th and 6th day after the saved date
				long day1 = savedDate.getTime() + dayMillis * 4;
				long day2 = savedDate.getTime() + dayMillis * 5;
				long day3 = savedDate.getTime() + dayMillis * 6;
				
				Log.d("ble", dateFormat.format(day1));
				Log.d("ble", dateFormat.format(day2));
				Log.d("ble", dateFormat.format(day3));
				
				
				
				// Example: with a saved midnight S, day1 = S + 345,600,000, day2 = S + 432,000,000
				// and day3 = S + 518,400,000. Any other currTime posts nothing.
				if (currTime == day1 || currTime == day2 || currTime == day3) {
					
					Intent intentMain = new Intent(context, AlarmReceiver.class);
					intentMain.setAction("activity");
					
					// Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates
					// its intent instead of adding another.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
					
					NotificationManager  notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
					mBuilder.setContentTitle("最佳测量日期").setContentText("今天处于体温最佳测量日期哦，睡觉时请保持测量体温。")
							.setContentIntent(pendingIntent).setTicker("今天处于体温最佳测量日期哦，睡觉时请保持测量体温。")
							.setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT)
							.setAutoCancel(true).setOngoing(false)
							.setDefaults(Notification.DEFAULT_VIBRATE).setSmallIcon(R.drawable.icon_logo);
					// Notification id 1 means a later post replaces the earlier notification.
					notificationManager.notify(1, mBuilder.build());
					
				}
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
	}

}
