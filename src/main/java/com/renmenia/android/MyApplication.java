/*
 * Application-wide hub that holds the HTTP executor, the local SQL store, the bound Bluetooth
 * service and the user session; other code reaches it through getInstance(). Readings from the two
 * thermometer devices arrive through the IDataCallBack methods. Live readings go into the capped
 * leftList and rightList for drawing, and stored ones become UploadData rows that uploadData()
 * sends to the server in batches, deleting each row once it is acknowledged. Startup runs in
 * stages: onCreate sets up libraries, initForLoading loads fonts and binds the service, and
 * initForLogin opens the user's database and starts the 20-second timer that drives uploads and
 * the morning reminder. Firmware (OAD) work is keyed on oadDeviceName, which
 * requestForCheckFirmware sets and getOAD resolves to the device handler that the other OAD
 * methods act on.
 */
package com.renmenia.android;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.litesuits.http.LiteHttpClient;
import com.litesuits.http.async.HttpAsyncExecutor;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.JsonBody;
import com.litesuits.http.request.content.UrlEncodedFormBody;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.renmenia.android.bluetooth.BluetoothConnectManager;
import com.renmenia.android.bluetooth.BluetoothDeviceHandler;
import com.renmenia.android.bluetooth.BluetoothManagerUtils;
import com.renmenia.android.bluetooth.DeviceInfo;
import com.renmenia.android.bluetooth.IDataCallBack;
import com.renmenia.android.db.SQLDataManager;
import com.renmenia.android.mode.activity.FirmwareUpdateActivity_;
import com.renmenia.android.mode.data.DeviceTag;
import com.renmenia.android.mode.data.UploadData;
import com.renmenia.android.mode.data.UploadDataPure;
import com.renmenia.android.mode.data.UploadDataSuccess;
import com.renmenia.android.mode.data.UserInfo;
import com.renmenia.android.mode.fragment.DeviceFragment;
import com.renmenia.android.mode.interfaces.ConfirmCallBack;
import com.renmenia.android.mode.interfaces.IOnRefreshView;
import com.renmenia.android.mode.net.entity.AppVersion;
import com.renmenia.android.mode.net.entity.CheckFirmware;
import com.renmenia.android.mode.net.entity.HardwareInfo;
import com.renmenia.android.mode.net.response.CheckAppVersionResponse;
import com.renmenia.android.mode.net.response.CheckFirmwareResponse;
import com.renmenia.android.mode.net.response.CommonResponse;
import com.renmenia.android.mode.net.response.GetServerTimeResponse;
import com.renmenia.android.mode.net.response.UploadDataResponse;
import com.renmenia.android.service.BluetoothService;
import com.renmenia.android.utils.CrashHandler;
import com.renmenia.android.utils.DialogUtils;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.utils.PackageHelper;
import com.renmenia.android.utils.SettingShareData;
import com.renmenia.android.utils.Settings;
import com.renmenia.android.utils.SystemUtils;
import com.renmenia.android.utils.ThreadPool;
import com.renmenia.android.utils.ToastUtils;
import com.renmenia.android.utils.UploadDataThread;
import com.renmenia.android.view.data.TempDot;
import com.umeng.analytics.AnalyticsConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class MyApplication extends Application implements IDataCallBack{

	//系统属性
	private static MyApplication app;
	/**
	 * Typefaces are loaded from assets in initForLoading and are null until then; setTextFace
	 * applies them.
	 */
	public Typeface fzhtFace;
	public Typeface fzzdxFace;
	public Activity mainActivity;
	private LiteHttpClient client;  
	/**
	 * Async executor over the client built in onCreate; every network call in this class runs
	 * through it and reports back through HttpModelHandler callbacks.
	 */
	public HttpAsyncExecutor httpHelper;
	/**
	 * Fetched in onCreate but opened for a specific user only in initForLogin, through init(this,
	 * username).
	 */
	private SQLDataManager dataManager;
	//用户数据
	public UserInfo userInfo;
	//图形控件
	public int ShowTempPointCount = 12;//最多显示12个数据点
	/**
	 * Default screen size, kept until initForLoading overwrites it with the measured resolution.
	 */
	public int heightPixels = 800;
	public int widthPixels = 480;
	//蓝牙服务 和 接口
	private final long NotifyInterval = 7000;
	/**
	 * Set only when the service binding connects, so it is null before that; many methods here
	 * check it for null first.
	 */
	public BluetoothService mBluetoothService;
	/**
	 * Handler created with the application object; callBackTemp posts view refreshes through it.
	 */
	private Handler handler = new Handler();
	private IOnRefreshView mOnRefreshView;
	/**
	 * Non-null after the first initForLoading call, which keeps later calls from binding again.
	 */
	public ServiceConnection serviceConnection;
	//全局数据
	public ArrayList<TempDot> leftList = new ArrayList<TempDot>();
	/**
	 * addInstantTemp caps both lists at ShowTempPointCount, and callBackTemp pads or back-fills
	 * each list as readings from the other side arrive.
	 */
	public ArrayList<TempDot> rightList = new ArrayList<TempDot>();
	/**
	 * Grows only while MyConstants.isDebugMode is on, through addTestInfo.
	 */
	public ArrayList<String> testInfoList = new ArrayList<String>();
	public long leftCalculateTime = 0L, rightCalculateTime = 0L;
	public boolean isTempRun = false;
	//存缓数据
	private TempDot leftDot, rightDot;
	/**
	 * Replaced by each startUpDataTimer call, which cancels the previous timer first so that only
	 * one upload timer is kept.
	 */
	private Timer upDataTimer;
	//fragment
	public DeviceFragment deviceFragment;
	/**
	 * Stays -1 until initForLogin sets it to 0.
	 */
	public int PageIndex = -1;
	/**
	 * While true, callBackTemp ignores live readings entirely, but callLocalData still saves
	 * stored readings.
	 */
	public boolean isPauseSampling = false;
	/**
	 * Per-side totals recorded by setHistoryDataCount and used as the denominator in
	 * getHistoryDataPercent.
	 */
	public int historyDataCountL = 0, historyDataCountR = 0;
	//登陆缓存
	public boolean isLogin = false;
	//OAD缓存
	public String oadDeviceName = "";
	//位移时间  服务器时间-系统时间
	public long serverTimeOffset = 0;
	
	/**
	 * Returns the instance stored in onCreate, or null if onCreate has not run yet.
	 */
	public static MyApplication getInstance(){
		return app;
	}
	
	/**
	 * The singleton is stored before anything else so that the HTTP client, crash handler and
	 * settings lookups below can use it. JPush is initialized only when no PushId has been saved,
	 * and test mode is read back from settings into MyConstants.isDebugMode.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("【BraHolter】","onCreate");
		AnalyticsConfig.setAppkey("YOUR_UMENG_APPKEY"); 
		
		app = this;
		client = LiteHttpClient.newApacheHttpClient(app,"");
		httpHelper = HttpAsyncExecutor.newInstance(client);
		dataManager = SQLDataManager.getInstance();
		
		//异常处理
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(app);
		//图片处理
		initImageLoader();

		SettingShareData setting = SettingShareData.getInstance(this);
		String pushId = setting.getKeyValueString("PushId", "");
		if(TextUtils.isEmpty(pushId)){
			JPushInterface.setDebugMode(true); 	//设置开启日志,发布时请关闭日志
			JPushInterface.init(this);     		// 初始化 JPush
		}
		
		MyConstants.isDebugMode = setting.getKeyValueBoolean("IsTestMode",false);

		SystemUtils.registerAlarm(app);
	}
	
	/**
	 * Clears isTempRun and releases push and image-loader resources; any exception from those
	 * calls is swallowed.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.e("【BraHolter】","onTerminate");
		isTempRun = false;
		
		try{
		JPushInterface.onKillProcess(this);
		ImageLoader.getInstance().destroy();
		}catch(Exception e){}
		
	}
	
	/**
	 * 加载屏幕大小，字体，蓝牙服务
	 */
	public void initForLoading(){
		// Screen size comes back as width then height. The service is started before it is bound,
		// so it keeps running after the binding is released. Binding happens only on the first
		// call, while serviceConnection is still null.
		int[] widthAndHeight = SystemUtils.getDisplayScreenResolution(app);
		widthPixels = widthAndHeight[0];
	    heightPixels = widthAndHeight[1];
	    
	    /*
	     * 加载字体
	     */
		fzhtFace = Typeface.createFromAsset(getAssets(),"fonts/FZHTJT.TTF");
		fzzdxFace = Typeface.createFromAsset(getAssets(),"fonts/FZZDXJT.TTF");
		
		/*
		 * 启动蓝牙服务
		 */
		startService(new Intent(this,BluetoothService.class));
		
		if(serviceConnection == null){
			//绑定蓝牙服务
			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
				
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// Once connected, the service reports readings back to this object.
					// Auto-reconnect starts here only if login already happened; initForLogin
					// covers the opposite order.
					BluetoothService.MyBinder myBinder = (BluetoothService.MyBinder)service;
					mBluetoothService = myBinder.getBluetoothService();
					mBluetoothService.setmCallBack(MyApplication.this);
					BluetoothManagerUtils.getInstance().init(mBluetoothService);
					
					if(isLogin){
						mBluetoothService.startReconnectThread();//自动连接
					}
				}
			};
			Intent intent = new Intent(this,BluetoothService.class);
			bindService(intent, serviceConnection, BluetoothService.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * userInfo is set and saved before the database is opened for this username and before the
	 * timer starts, because uploadData builds its query and URL from userInfo. Reconnect starts
	 * here only if the service is already bound.
	 */
	public void initForLogin(UserInfo userInfo){
		this.userInfo = userInfo;
		saveUserInfoForLocal(userInfo);
		isLogin = true;
		
		dataManager.init(this,userInfo.username);
		startUpDataTimer();
		if(mBluetoothService!=null){
			mBluetoothService.startReconnectThread();//自动连接
		}
		PageIndex = 0;
		
		//位移时间
		getServerTime();
	}
	
	//毫秒
	public void getServerTime(){
		// The offset is reset to 0 first, so a failed or unsuccessful request leaves no
		// correction. On success it becomes server milliseconds minus local milliseconds. For
		// example, server 1005000 and local 1000000 give 5000, meaning the server clock is 5
		// seconds ahead.
		serverTimeOffset = 0;
		String url = MyConstants.BASE_URL +"/servertime"; 
		Request request = new Request(url);
		request.setMethod(HttpMethod.Get);
		Kit.logRequest(request.toString());
		
		httpHelper.execute(request,new HttpModelHandler<GetServerTimeResponse>(){

			@Override
			protected void onFailure(HttpException exception, Response rsp) {
				Log.e("【getServerTime】","exception: "+exception);
			}

			@Override
			protected void onSuccess(GetServerTimeResponse response, Response rsp) {
				Log.e("【getServerTime】","response:"+rsp.getString());
				if (response.isSuccess()) {
					serverTimeOffset = response.result - System.currentTimeMillis();
					Log.e("【getServerTime】","serverTimeOffset:"+serverTimeOffset);
				}
			}
		});
	}

	/**
	 * Holds the last started UploadDataThread; the timer starts a new one only when this is null
	 * or its isRun flag is false.
	 */
	private UploadDataThread uploadData;
	/**
	 * Message codes handled by LooperThread's handler.
	 */
	private final int What_DownloadCache = 1;
	private final int What_ResetSystem = 2;
	/**
	 * startUpDataTimer calls run() directly instead of starting a thread, so mHandler is built
	 * synchronously on the caller. The handler is bound to the main looper, so its dialogs show on
	 * the main thread. mHandler stays null until the first startUpDataTimer call.
	 */
	LooperThread looperThread = new LooperThread();
	class LooperThread extends Thread {
		public Handler mHandler;

		public void run() {
			mHandler = new Handler(MyApplication.this.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// After the morning reminder is shown, the stored alert time is set to -1, so
					// isAlertTime stays false until resetLatestAlertTime stores a new time.
					if (msg.what == What_DownloadCache) {
						DialogUtils.showAlertDialog(mBluetoothService, "早安，请您取下设备放在手机旁边\n\nAPP会自动同步昨晚的体温数据。",
								"好哒", false, null);
						cleanLatestAlertTime();
					}else if(msg.what == What_ResetSystem){
						DialogUtils.showAlertDialog(mBluetoothService, "系统蓝牙不稳定，您可以尝试重启手机。",
								"确定", false, null);
					}
				}
			};
		}
	}
	
	/**
	 * Both credentials come from settings and are empty strings when nothing was saved.
	 */
	public String getAccount(){
		return SettingShareData.getInstance(MyApplication.this).getKeyValueString("account_num","");
	}

	public String getPassword(){
		return SettingShareData.getInstance(MyApplication.this).getKeyValueString("account_pass","");
	}
	
	/*定时上传数据*/
	public void startUpDataTimer(){
		// Cancels any earlier timer, then makes sure LooperThread's handler exists before
		// scheduling the task that sends to it. The task runs at once and then every 20000 ms (20
		// seconds).
		if(upDataTimer!=null){
			upDataTimer.cancel();
			upDataTimer = null;
		}
		
		looperThread.run();
			
		upDataTimer = new Timer();
		upDataTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Starts an upload only when the network is up and no earlier UploadDataThread is
				// still running.
				if(SystemUtils.isNetworkAvailable(app)){
					if(uploadData!=null){
						if(!uploadData.isRun){
							ThreadPool.getInstance().exeRun(uploadData = new UploadDataThread());
						}
					}else{
						ThreadPool.getInstance().exeRun(uploadData = new UploadDataThread());
					}
				}
				
				// Checked on every tick. The handler clears the stored time after showing the
				// reminder, so the reminder does not repeat within the same window.
				if(isAlertTime()){
					Message msg = new Message();
					msg.what = What_DownloadCache;
					looperThread.mHandler.sendMessage(msg);
				}
				
				//屏幕关闭时，才执行GC
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				boolean isWake =pm.isScreenOn();
				if(isWake==false){
					System.gc();
				}
			}
		}, 0, 20000);
	}

	/**
	 * Returns true only between 06:00 and 11:59 local time, and only when at least 24 hours have
	 * passed since the stored LatestAlertTime. With no stored value the default is now, so there
	 * is no alert; a stored -1 never alerts either. Example: stored 06:00 yesterday and now 07:30
	 * today give a limit of 06:00 today, which is not after now, so the reminder fires.
	 */
	protected boolean isAlertTime() {
		boolean alert = false;
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);// 时
		if (hour >= 6 && hour <= 11) {
			long latestAlertTime = SettingShareData.getInstance(MyApplication.this).getKeyValueLong("LatestAlertTime", System.currentTimeMillis()) ;
			if(latestAlertTime>=0){
				long nowTime = System.currentTimeMillis();
				long limitTime = latestAlertTime + 1 * 24 * 60 * 60 * 1000;
				if (limitTime <= nowTime) {
					alert = true;
				}
			}
		}
		return alert;
	}

	/**
	 * Needs mHandler, so startUpDataTimer must have run first.
	 */
	public void showResetSystemDialog(){
		Message msg = new Message();
		msg.what = What_ResetSystem;
		looperThread.mHandler.sendMessage(msg);
	}
	
	/**清空备份的时间，下次连接自动弹出*/
	private void cleanLatestAlertTime(){
		// -1 is the value isAlertTime treats as "do not remind".
		long latestAlertTime = -1 ;
		SettingShareData.getInstance(MyApplication.this).setKeyValue("LatestAlertTime", latestAlertTime);
	}
	
	/**提醒时间设为最近一次的早上6点*/
	public void resetLatestAlertTime(){
		// Stores the most recent 06:00 at or before now. At 03:00 the date moves back one day,
		// giving 06:00 yesterday, so isAlertTime fires from 06:00 today. At 14:00 it stores 06:00
		// today, so the reminder waits until 06:00 tomorrow.
		Calendar cal = Calendar.getInstance();
		int nowHour = cal.get(Calendar.HOUR_OF_DAY);
		if(nowHour < 6){
			cal.add(Calendar.DATE, -1);
		}
		cal.set(Calendar.HOUR_OF_DAY, 6);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long latestAlertTime = cal.getTimeInMillis();
		SettingShareData.getInstance(MyApplication.this).setKeyValue("LatestAlertTime", latestAlertTime);
	}
	
	/**
	 * Any exception from unbindService, such as when no binding is held, is ignored.
	 */
	public void unBindService(){
		try{
			if(serviceConnection!=null)unbindService(serviceConnection);
		}catch(Exception e){}
	}
	
	public void stopService(){
		stopService(new Intent(this,BluetoothService.class));
	}
	
	/**
	 * 关闭手环监听器，和服务
	 */
	public void disconnectDevices(){
		// Releases the binding, stops the service and cancels the upload timer, in that order.
		unBindService();
		stopService();
		Kit.stopTimer(upDataTimer);
	}
	
	/**
	 * 为指定控件设置字体
	 */
	public void setTextFace(ViewGroup group, List<Integer> ids ){
		// Walks the whole view tree under group. Views whose id is in ids get fzhtFace and every
		// other text view gets fzzdxFace; a null ids applies fzzdxFace to all. The fonts must
		// already be loaded by initForLoading.
		findTextView(group,ids);
	}
	
	/**
	 * Mutually recursive with setFace: a nested ViewGroup is searched with the same ids, so the
	 * typeface chosen for the group itself goes unused.
	 */
	private void findTextView(ViewGroup group, List<Integer> ids) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
            if(ids != null){
            	 if(ids.contains(v.getId())){
            		setFace(v,fzhtFace,ids);
            	 }else{
            		setFace(v,fzzdxFace,ids);
            	 }
            }else{
            	setFace(v,fzzdxFace,ids);
            }
		}
	}

	/**
	 * Only leaf views of the listed text-widget types get the typeface; other views are left
	 * unchanged.
	 */
	private void setFace(View v,Typeface fzht1,List<Integer> ids) {
		if (v instanceof ViewGroup) {
			findTextView((ViewGroup) v,ids);
		} else {
			if (v instanceof TextView) {
					TextView tv = (TextView) v;
					tv.setTypeface(fzht1);
			} else if (v instanceof Button) {
					Button btn = (Button) v;
					btn.setTypeface(fzht1);
			} else if (v instanceof EditText) {
					EditText et = (EditText) v;
					et.setTypeface(fzht1);
			}
		}
	}
	
	/**
	  * 初始化图片缓存
	  */
	private void initImageLoader(){
		// Display defaults cache on disk and in memory, clear the view before loading, and decode
		// in RGB_565, which uses half the bitmap memory of ARGB_8888. Loading uses 3 threads below
		// normal priority and serves the newest requests first (LIFO).
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheOnDisc()
		.cacheInMemory()
		.resetViewBeforeLoading()  
		.bitmapConfig(Bitmap.Config.RGB_565) 
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
																	.threadPriority(Thread.NORM_PRIORITY - 2)
																	.threadPoolSize(3)
																	.tasksProcessingOrder(QueueProcessingType.LIFO)
																	.defaultDisplayImageOptions(options)
																	.build();
		ImageLoader.getInstance().init(config);
	}
	
	@Override
	public void callBackStatus(DeviceInfo deviceInfo) {
		
	}

	/**
	 * Entries are kept only in debug mode; errors are printed and dropped.
	 */
	public void addTestInfo(String testInfo){
		try{
		if(MyConstants.isDebugMode){
			testInfoList.add(testInfo);
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void callBackTemp(DeviceInfo deviceInfo, HashMap<String, Object> map) {
		
		if(!isPauseSampling){
			// The TempDot is filled before the try block, so a missing or mistyped map entry
			// propagates to the caller. Failures after that point are reported through
			// silentFeedback together with the packed dot.
			TempDot tempDot = new TempDot();
			tempDot.date = (Long)map.get("time");
			tempDot.temp = (Double)map.get("temp");
			tempDot.humidity = (Double)map.get("humidity");
			tempDot.envTemp = (Double)map.get("envTemp");
			tempDot.notifyTime = System.currentTimeMillis();
			
			try{
				if(!isTempRun){
					isTempRun = true;
				}
				
				// Both sides are looked up on every reading, because the other side's connection
				// state decides how its list is kept in step.
				final DeviceInfo lInfo = findDevice("Thermometer_L");
				final DeviceInfo rInfo = findDevice("Thermometer_R");
				Log.d("ble", "L = "+ (lInfo==null?"null":lInfo.isConnected()));
				Log.d("ble", "R = "+ (rInfo==null?"null":rInfo.isConnected()));
				
				if(deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceName())){
					//=====================【左侧】=====================
					if(deviceInfo.getDeviceName().equals("Thermometer_L")){
						leftDot = tempDot;
						addInstantTemp(leftList,tempDot);
						if(rightList.size()>0){
							if (rInfo != null){
								if(rightList.isEmpty() || !rInfo.isConnected()){
									addInstantTemp(rightList,TempDot.createEmpty(tempDot.date));
								}else{
									usePointLeft(rightDot, rightList);
								}
							}
						}else{
							int subCount = leftList.size();
							if (rInfo != null){
								if(rightList.isEmpty() || !rInfo.isConnected()){
									addInstantTemp(rightList,TempDot.createEmpty(tempDot.date));
								}else{
									for(int it = 0; it < subCount ; it++){
										addInstantTemp(rightList,getLastDotByRightSide());
									}
									usePointLeft(rightDot, rightList);
								}
							}
						}
					}
					//=====================【右侧】=====================
					else if(deviceInfo.getDeviceName().equals("Thermometer_R")){
						rightDot = tempDot;
						addInstantTemp(rightList,tempDot);
						if(leftList.size()>0){
							if (lInfo != null){
								if(leftList.isEmpty() || !lInfo.isConnected()){
									addInstantTemp(leftList,TempDot.createEmpty(tempDot.date));
								}else{
									usePointLeft(leftDot, leftList);
								}
							}
						}else{
							int subCount = rightList.size();
							if (lInfo != null){
								if(leftList.isEmpty() || !lInfo.isConnected()){
									addInstantTemp(leftList,TempDot.createEmpty(tempDot.date));
								}else{
									for(int it = 0; it < subCount ; it++){
										addInstantTemp(leftList,getLastDotByLeftSide());
									}
									usePointLeft(leftDot, leftList);
								}
							}
						}
					}

					// The refresh is posted to the main-thread handler only when a listener is
					// registered and the screen is on. The listener is checked again inside the
					// Runnable because it may be cleared before the post runs.
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					boolean isWake =pm.isScreenOn();

					if(mOnRefreshView != null&& isWake){
						handler.post(new Runnable() {

							@Override
							public void run() {
								try{
									if (mOnRefreshView != null) {
										mOnRefreshView.callBackRefresh();
									} else {
										Log.e("callBackTemp", "mOnRefreshView = null");
									}
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						});
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				String hardware = e.getMessage() + "\n" + PackageHelper.Pack(tempDot);
				silentFeedback(hardware,Kit.getExceptionAllInformation(e));
			}
		}
	}

	@Override
	public void callLocalData(DeviceInfo deviceInfo,HashMap<String, Object> map) {
		// Turns a stored device reading into an UploadData row and saves it, with the device's
		// address as deviceName. devicePart encodes side and sampling mode: left gives "0" in
		// pectoral mode and "2" otherwise, right gives "1" or "3", and any other name leaves it
		// unset. Failures, including a null userInfo before login, are reported through
		// silentFeedback.
		UploadData uploadData = new UploadData();//上传数据
		try{
			uploadData.temperature =  (Double) map.get("temp");
			uploadData.humidity = (Double) map.get("humidity");
			uploadData.roomTemperature = (Double) map.get("envTemp");
			Long time = (Long) map.get("time");
	        Date clientTime = new Date(time);
	        uploadData.measureTime = clientTime.getTime();
	        uploadData.deviceName = deviceInfo.getAddress();
	        uploadData.cellphone = userInfo.username;
	        uploadData.userId = userInfo.userid;
	        
	        if(deviceInfo.getDeviceName().equals("Thermometer_L")){
	        	uploadData.devicePart = getSamplingMode() == Settings.SamplingMode_Pectoral ? "0" : "2";
	        }else if(deviceInfo.getDeviceName().equals("Thermometer_R")){
	        	uploadData.devicePart = getSamplingMode() == Settings.SamplingMode_Pectoral ? "1" : "3";
	        }
	        
			dataManager.saveTempInfo(uploadData);
		}catch(Exception e){
			e.printStackTrace();
			String hardware = e.getMessage() + "\n" + PackageHelper.Pack(uploadData);
			silentFeedback(hardware,Kit.getExceptionAllInformation(e));
		}
	}

	/**
	 * 用指定数据点替换列表中的空数据点
	 */
	public void usePointLeft(TempDot usePoint, List<TempDot> list) {
		// A null point or list does nothing. The first loop only detects whether any empty dot
		// exists; the second replaces each empty entry in place with the same usePoint, keeping
		// size and order. Example: [empty, empty, A] with point P becomes [P, P, A].
		if(usePoint==null)return;
		if(list==null)return;
		boolean hasEmpty = true;
		int emptyFound = 0;
		for (int it = 0; it < list.size(); it++) {
			TempDot dot = list.get(it);
			if (TempDot.isEmpty(dot)) {
				emptyFound++;
				break;
			}
		}
		if (emptyFound == 0) {
			hasEmpty = false;
		}
		if (hasEmpty) {
			for (int it = 0; it < list.size(); it++) {
				TempDot dot = list.get(it);
				if (TempDot.isEmpty(dot)){
					list.remove(it);
					list.add(it, usePoint);
				}
			}
		}
	}
	
	/**
	 * 添加数据点
	 */
	private void addInstantTemp(ArrayList<TempDot> dataList,TempDot newData) {
		// Appends, then drops the oldest entries from the front. With the default cap of 12,
		// adding a 13th dot runs the loop once and removes index 0, leaving the newest 12.
		dataList.add(newData);
		int drawTempPointCount = ShowTempPointCount;
		if (dataList.size() > drawTempPointCount) {
			for (int it = 0; it < dataList.size() - drawTempPointCount; it++) {
				dataList.remove(0);
			}
		}
	}
	
	@Override
	public void callBackBattery(DeviceInfo deviceInfo, int battery) {
	}

	public void setmOnRefreshView(IOnRefreshView mOnRefreshView) {
		this.mOnRefreshView = mOnRefreshView;
	}
	
	/**
	 * 检测是否有连接的手环设备
	 */
	public boolean hasDeviceConnected(){
		// Dereferences mBluetoothService without a check, so call it only after the service is
		// bound.
		return mBluetoothService.getBluetoothConnectManager().hasDeviceConnected();
	}
	
	public SQLDataManager getDataManager(){
		return dataManager;
	}
	
	/**
	 * 默认给一个锚点
	 * @return
	 */
	public TempDot getLastDotByRightSide(){
		// Returns the newest right-side dot, or a fresh TempDot when the list is empty;
		// getLastDotByLeftSide works the same way on leftList.
		try{
			if(rightList.isEmpty()){
				TempDot emptyDot = new TempDot();
				return emptyDot;
			}else{
				return rightList.get(rightList.size()-1);
			}
		}catch(Exception e){
			e.printStackTrace();
			return new TempDot();
		}
	}
	
	public TempDot getLastDotByLeftSide(){
		try{
			if(leftList.isEmpty()){
				TempDot emptyDot = new TempDot();
				return emptyDot;
			}else{
				return leftList.get(leftList.size()-1);
			}
		}catch(Exception e){
			e.printStackTrace();
			return new TempDot();
		}
	}

	/**
	 * Clears live data and login state and closes Bluetooth, then asks the server to end the
	 * session for the stored account; the DELETE result is only logged.
	 */
	public void logout(){
		leftList.clear();
		rightList.clear();
		isLogin = false;
		
		if(mBluetoothService!=null){
			mBluetoothService.closeAll();
		}
		
		try{
		JPushInterface.stopPush(this);
		JPushInterface.onKillProcess(this);
		}catch(Exception e){}
		
		String account = SettingShareData.getInstance(this).getKeyValueString("account_num","");
		String url = MyConstants.BASE_URL + String.format("/users/login/%s"
				,account);
		Request request = new Request(url);
		request.setMethod(HttpMethod.Delete);
		Kit.logRequest(request.toString());
		
		httpHelper.execute(request,new HttpModelHandler<CommonResponse>(){

			@Override
			protected void onFailure(HttpException exception, Response rsp) {
				Log.e("【logout】","exception: "+exception);
			}

			@Override
			protected void onSuccess(CommonResponse response, Response rsp) {
				Log.e("【logout】","response:"+rsp.getString());
			}
		});
	}
	
	/**
	 * 记录开机的历史数据条数
	 * @param count
	 */
	public void setHistoryDataCount(int count,String tag){
		// Tags other than the two device names are ignored.
		if(tag.equals("Thermometer_L")){
			historyDataCountL = count;
		}else if(tag.equals("Thermometer_R")){
			historyDataCountR = count;
		}
	}
	
	/**
	 * 获取开机的历史数据条数
	 */
	public int getHistoryDataCount(String tag){
		// -1 marks an unknown tag.
		if(tag.equals("Thermometer_L")){
			return historyDataCountL;
		}else if(tag.equals("Thermometer_R")){
			return historyDataCountR;
		}
		return -1;
	}
	
	/**
	 * 获取完成进度
	 * @param data
	 * @return
	 */
	public int getHistoryDataPercent(String tag,int data){
		// Treats data as records remaining: 0 or less reports 100, otherwise the done share of
		// total. Example: total 200 and data 50 give (200-50)/200*100 = 75.
		int total = getHistoryDataCount(tag);
		Log.e("【Percent "+tag+"】","Total Count:"+total + " data:"+data);
		if(data<=0){
			return 100;
		}else{
			float p = ((float)(total-data) / total) * 100;
			return (int)p;
		}
	}
	
	public void commitPushId(String pushId){
		String account = SettingShareData.getInstance(this).getKeyValueString("account_num","");
		String sessionId =""; 
		// The session id is sent as an empty string when no user is logged in.
		if(userInfo!=null)sessionId = userInfo.sessionid;
		String url = MyConstants.BASE_URL + String.format("/v2/users/%s/pushid/%s?sid=%s"
				,account,pushId,sessionId);
		Request request = new Request(url);
		request.setMethod(HttpMethod.Post);
		Kit.logRequest(request.toString());
		
		httpHelper.execute(request,new HttpModelHandler<CommonResponse>(){

			@Override
			protected void onFailure(HttpException exception, Response rsp) {
				Log.e("【commitPushId】","exception: "+exception);
			}

			@Override
			protected void onSuccess(CommonResponse response, Response rsp) {
				Log.e("【commitPushId】","response:"+rsp.getString());
			}
		});
	}

	public void setBlockCount(int blockCount){
		// The side comes from the current OAD device, so getOAD() must be non-null here and in
		// getBlockCount.
		if(getOAD().isLeftSide()){
			setLeftBlockCount(blockCount);
		}else{
			setRightBlockCount(blockCount);
		}
	}

	public void setLeftBlockCount(int blockCount){
	    SettingShareData.getInstance(this).setKeyValue("LeftBlockCount",blockCount);
    }
    
    public void setRightBlockCount(int blockCount){
    	SettingShareData.getInstance(this).setKeyValue("RightBlockCount",blockCount);
    }
    
    public int getBlockCount(){
    	return getOAD().isLeftSide() ? getLeftBlockCount() : getRightBlockCount();
    }
    
    public int getLeftBlockCount(){
    	 return SettingShareData.getInstance(this).getKeyValueInt("LeftBlockCount",0);
    }
    
    public int getRightBlockCount(){
    	 return SettingShareData.getInstance(this).getKeyValueInt("RightBlockCount",0);
    }
    
	//=====================OAD=====================

	public void readBlockCount(){
		// The stored count for the OAD side is set to -1 before the device is asked to read it, so
		// readers can tell a pending read from a real count.
		if(getOAD().isLeftSide()){
			setLeftBlockCount(-1);
		}else{
			setRightBlockCount(-1);
		}
		getOAD().readBlockCount();
    }
	
	/**
	 * synchronized防止被多次调用
	 */
	public synchronized void checkFirmware(final Context context){
		// Requires a current OAD device. On network failure the device is marked as checked,
		// isUpdatingFirmware is cleared and the link is set to low frequency. On success, low
		// frequency is set only if isUpdatingFirmware is already false once the response has been
		// handled.
		Log.e("【checkFirmware】","f:"+getOAD().deviceInfo.getFirmwareVersion()+" h:"+getOAD().deviceInfo.getHardwareVersion());
		String url = MyConstants.BASE_URL + String.format("/firmwareupdateinfo?firmware=%s&hardware=%s"
				,getOAD().deviceInfo.getFirmwareVersion(),getOAD().deviceInfo.getHardwareVersion());
		Request request = new Request(url);
		request.setMethod(HttpMethod.Get);
		Kit.logRequest(request.toString());
		
		httpHelper.execute(request,new HttpModelHandler<CheckFirmwareResponse>(){

			@Override
			protected void onFailure(HttpException exception, Response rsp) {
				Log.e("【checkFirmware】","exception: "+exception);
				getOAD().deviceInfo.setUpdate(true);
				getOAD().isUpdatingFirmware = false;
				getOAD().setLowFrequency();
			}

			@Override
			protected void onSuccess(CheckFirmwareResponse response, Response rsp) {
				Log.e("【checkFirmware】","response:"+rsp.getString());
				onCheckFirmwareResponse(response);
				if(!getOAD().isUpdatingFirmware){
					getOAD().setLowFrequency();
				}
			}

			private void onCheckFirmwareResponse(CheckFirmwareResponse response) {
				if(response!=null&&response.isSuccess()){
					final CheckFirmware checkFirmware = response.result;
					String serverFirmware = checkFirmware.getLatestFirmware();
					String localFirmware = getOAD().deviceInfo.getFirmwareVersion();
					// A forced update prompts without comparing versions. Otherwise a prompt
					// appears only when the server's version string is non-empty and differs from
					// the device's. Cancelling, or having nothing different, marks the check done
					// and clears isUpdatingFirmware; confirming marks it and opens the update
					// screen. deviceFragment must be set for the dialog.
					if(checkFirmware.isForced()){
						DialogUtils.showConfirmDialog(deviceFragment.getActivity(), "检查到新版本\n"+ "请确认升级固件" , false, new ConfirmCallBack(){
								@Override
								public void onConfirm() {
									//起动异步地OAD任务
									if(getOAD()!=null){
										getOAD().deviceInfo.setUpdate(true);
										showFirmwareUpdate(context,checkFirmware);
									}
								}
								@Override
								public void onCancel() {
									getOAD().deviceInfo.setUpdate(true);
									getOAD().isUpdatingFirmware = false;
								}
						});
						
					}else{
						if(!TextUtils.isEmpty(serverFirmware)&&!localFirmware.equals(serverFirmware)){
							DialogUtils.showConfirmDialog(deviceFragment.getActivity(), "检查到新版本\n"+"是否需要升级固件"  , false, new ConfirmCallBack(){
								@Override
								public void onConfirm() {
									//起动异步地OAD任务
									if(getOAD()!=null){
										getOAD().deviceInfo.setUpdate(true);
										showFirmwareUpdate(context,checkFirmware);
									}
								}
								@Override
								public void onCancel() {
									getOAD().deviceInfo.setUpdate(true);
									getOAD().isUpdatingFirmware = false;
								}
						     });
						}else{
							//Cancel OAD
							getOAD().deviceInfo.setUpdate(true);
							getOAD().isUpdatingFirmware = false;
						}
					}
				}else{
					// An error response shows its user message; a null response only resets the
					// flags.
					getOAD().deviceInfo.setUpdate(true);
					getOAD().isUpdatingFirmware = false;
					if(response!=null)DialogUtils.showConfirmDialog(context, response.errorMsgForUser, false, null);
				}
			}
			
		});
	}
	
	public void showFirmwareUpdate(Context context,final CheckFirmware checkFirmware){
		// Opens the update screen with the server's firmware details, and only while an OAD device
		// is selected.
		if(getOAD()!=null){
			FirmwareUpdateActivity_.intent(context).checkFirmware(checkFirmware).start();
		}
	}
	
	public void commitUpdateToken(String updateToken){
		String url = MyConstants.BASE_URL +String.format("/firmwareupdateinfo/%s", updateToken);
		Request request = new Request(url);
		request.setMethod(HttpMethod.Post);
		Kit.logRequest(request.toString());
		
		httpHelper.execute(request,new HttpModelHandler<CommonResponse>(){

			@Override
			protected void onFailure(HttpException exception, Response rsp) {
				Log.e("【commitUpdateToken】","exception: "+exception);
			}

		    @Override
		    protected void onSuccess(CommonResponse response, Response rsp) {
		        Log.e("【commitUpdateToken】","response:"+rsp.getString());
		    }
	    });
	}
	
	
	public DeviceInfo findDevice(String tag){
		// Returns null when the service is not bound or the lookup throws; otherwise returns
		// whatever the connection manager gives for the tag.
		try{
		if(mBluetoothService!=null){
			return mBluetoothService.getBluetoothConnectManager().getDeviceInfo(tag);
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
		
	/*
	 * 下载数据
	 */
	public void startDataDownload(){
		// Requests history download from both sides; a failure is printed and ends the attempt.
		try{
		if(mBluetoothService!=null){
			mBluetoothService.getBluetoothConnectManager().startDataDownload("Thermometer_L");
			mBluetoothService.getBluetoothConnectManager().startDataDownload("Thermometer_R");
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 上传硬件信息
	 */
	public void uploadHardwareInfo(DeviceInfo deviceInfo) {
		// Sends the same calibration value as both the original and the current check value; the
		// URL needs a logged-in userInfo.
		HardwareInfo hardwareInfo = new HardwareInfo();
		hardwareInfo.mac = deviceInfo.getSystemID();
		hardwareInfo.hardwareVersion = deviceInfo.getHardwareVersion();
		hardwareInfo.firmwareVersion = deviceInfo.getFirmwareVersion();
		hardwareInfo.originalCheckValue = deviceInfo.getCalibrationValue();
		hardwareInfo.currentCheckValue = deviceInfo.getCalibrationValue();
		hardwareInfo.devicePart = deviceInfo.getPart();
		hardwareInfo.platform = "android";
		hardwareInfo.appversion = Kit.getAppVersionName(getApplicationContext());
		String url = MyConstants.BASE_URL
				+ String.format("/hardwareinfo/%s?sid=%s", userInfo.username,
						userInfo.sessionid);

		JsonBody httpBody = new JsonBody(hardwareInfo);
		Request request = new Request(url);
		request.setMethod(HttpMethod.Post);
		request.setHttpBody(httpBody);
		Kit.logRequest(request.toString());

		httpHelper.execute(request, new HttpModelHandler<CommonResponse>() {

			@Override
			protected void onFailure(HttpException exception, Response rsp) {
				Log.e("【uploadHardwareInfo】", "exception: " + exception);
			}

			@Override
			protected void onSuccess(CommonResponse response, Response rsp) {
				Log.e("【uploadHardwareInfo】", "response:" + rsp.getString());

			}
		});
	}
	
	public void saveDeviceInfo(BluetoothDevice bDevice){
		// Saves a device's address under LeftDevice or RightDevice according to its name; unnamed
		// devices and other names are ignored. These keys feed getLeftDeviceMac, getRightDeviceMac
		// and getDeviceNameByAddress.
		if(bDevice!=null&&!TextUtils.isEmpty(bDevice.getName())){
			String name = bDevice.getName();
			String mac = bDevice.getAddress();
			Log.e("【saveDeviceInfo】","name:"+name+" mac:" +mac);
			
			if(name.equals("Thermometer_L")){
				SettingShareData.getInstance(this).setKeyValue("LeftDevice", mac);
			}else if(name.equals("Thermometer_R")){
				SettingShareData.getInstance(this).setKeyValue("RightDevice", mac);
			}
		}
	}
	
	private void autoConnectDevice(){
		// Builds the connect list from the saved addresses; a device whose name is not cached is
		// still added and only logged. The alert time is reset to the latest 06:00 just before
		// connecting.
		String leftDeviceMac = getLeftDeviceMac();
		String rightDeviceMac = getRightDeviceMac();
		Log.e("【MAC】","Left:" + leftDeviceMac + " Right:" + rightDeviceMac);
		//连接
		ArrayList<DeviceTag> deviceList = new ArrayList<DeviceTag>();
		if(!TextUtils.isEmpty(leftDeviceMac)){
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice lDevice = bluetoothAdapter.getRemoteDevice(leftDeviceMac);
			if(lDevice!=null){
				deviceList.add(new DeviceTag("Thermometer_L", leftDeviceMac));
				if(TextUtils.isEmpty(lDevice.getName())){
					Log.e("【Left Error】","deviceName = null, address:"+ leftDeviceMac);
				}
			}
		}
		if(!TextUtils.isEmpty(rightDeviceMac)){
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice rDevice = bluetoothAdapter.getRemoteDevice(rightDeviceMac);
			if(rDevice!=null){
				deviceList.add(new DeviceTag("Thermometer_R", rightDeviceMac));
				if(TextUtils.isEmpty(rDevice.getName())){
					Log.e("【Right Error】","deviceName = null, address:"+ rightDeviceMac);
				}
			}
		}
		
		if(deviceList.size()>0){
			if(mBluetoothService!=null){
				resetLatestAlertTime();
				mBluetoothService.connectDevices(this, deviceList);
			}else{
				// Without a bound service nothing connects, and a short toast is shown instead.
				Toast.makeText(this, this.getString(R.string.service_null), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void disconnectAll(){
		if(mBluetoothService!=null){
			mBluetoothService.disconnectAll();
		}
	}
	
	/**
	 * 设备连接，指导
	 */
	public boolean isGuidedDeviceConnect(){
		return SettingShareData.getInstance(this).getKeyValueBoolean("IsGuided_DeviceConnect",false);
	}
	
	public void setGuidedDeviceConnect(){
		SettingShareData.getInstance(this).setKeyValue("IsGuided_DeviceConnect",true);
	}
	
	/**
	 * 检查应用版本更新
	 */
	public void checkAppVersion(final Context context){
		// A forced update prompts regardless of version. Otherwise a prompt appears only when
		// Kit.compareVersion(latest, local) returns more than 0. Confirming downloads the APK from
		// the returned URL.
		final String localVersion = Kit.getAppVersionName(context);
		String url = MyConstants.BASE_URL + String.format("/updateinfo?lang=%s&version=%s&platform=android"
				,MyConstants.Lang,localVersion);
		Kit.logRequest(url);
		Request request = new Request(url);
		request.setMethod(HttpMethod.Get);
		
		httpHelper.execute(request,new HttpModelHandler<CheckAppVersionResponse>(){

			@Override
			protected void onFailure(HttpException exception, Response rsp) {
				Log.e("【checkAppVersion】","exception: "+exception);
				// A network failure shows the no-network toast.
				ToastUtils.show(context,R.string.error_no_network);
			}

			@Override
			protected void onSuccess(CheckAppVersionResponse response, Response rsp) {
				Kit.logResponse(rsp.getString());
				if(response.isSuccess()){
					final AppVersion result = response.result;
					if(result.forceUpdate){
						DialogUtils.showUpgradeDialog(context, MyApplication.this.getResources().getString(R.string.notice_app_forceupgrade), new ConfirmCallBack(){
							@Override
							public void onConfirm() {
								Kit.downLoadApk(context, result.updateURL);
							}
							@Override
							public void onCancel() {
							}
						}, true);
					}else{
						int sub = Kit.compareVersion(result.latestVersion, localVersion);
						Log.e("checkAppVersion","sub:"+sub);
						if(sub>0){
							DialogUtils.showUpgradeDialog(context, MyApplication.this.getResources().getString(R.string.notice_app_upgrade), new ConfirmCallBack(){
								@Override
								public void onConfirm() {
									Kit.downLoadApk(context, result.updateURL);
								}
								@Override
								public void onCancel() {
								}
							}, false);
						}
					}
				}else{
					Log.e("【checkAppVersion】","errorInfo:"+response.errorMsgForDeveloper);
					ToastUtils.show(context,response.errorMsgForUser);
				}
			}
		});
	}
	
	/**
	 * 记录失败的数据
	 * @param hardware
	 * @param exContent
	 */
	public void silentFeedback(String hardware,String exContent){
		// Empty fields are replaced with "empty" before posting. The form goes to
		// MyConstants.feedback() with the account, app version and package type, and the reply is
		// only logged.
		String content = exContent;
		if(TextUtils.isEmpty(content))content ="empty";
		if(TextUtils.isEmpty(hardware))hardware = "empty";
		
		String account = getAccount();
		String version =  Kit.getAppVersionName(getApplicationContext());
		String type = Kit.getTypeByPackage(getApplicationContext());
		
		LinkedList<NameValuePair> pList =new LinkedList<NameValuePair>();
		pList.add(new NameValuePair("uid",account));
		pList.add(new NameValuePair("hareware",hardware));
		pList.add(new NameValuePair("content",content));
		pList.add(new NameValuePair("version",version));
		pList.add(new NameValuePair("type",type));
		
		Request request = new Request(MyConstants.feedback());
		request.setMethod(HttpMethod.Post);
		request.setHttpBody(new UrlEncodedFormBody(pList));
		Kit.logRequest(request.toString());
		
		httpHelper.execute(request,new HttpModelHandler<CommonResponse>(){

			@Override
			protected void onFailure(HttpException exception, Response rsp) {
				Log.e("【silentFeedback】","exception: "+exception);
			}

			@Override
			protected void onSuccess(CommonResponse response, Response rsp) {
				Log.e("【silentFeedback】","response:"+rsp.getString());
				
			}
		});
	}
	
	public void setSamplingMode(Integer samplingmode){
		// A null argument throws when it is unboxed.
		SettingShareData.getInstance(MyApplication.this).setKeyValue(
				"SamplingMode", samplingmode.intValue());
	}
	
	/**
	 * 采样模式
	 */
	public int getSamplingMode(){
		// Defaults to pectoral mode when nothing is stored; callLocalData uses this value to pick
		// devicePart.
		int result = SettingShareData.getInstance(MyApplication.this).getKeyValueInt(
				"SamplingMode", Settings.SamplingMode_Pectoral);
		return result;
	}
	
	/**
	 * 清除瞬时采样数据
	 */
	public void clearInstantSamplingData(){
		// Drops live chart data only; stored readings are unaffected.
		leftList.clear();
		rightList.clear();
	}
	
	/**有设备，Firmware有值，BluetoothDeviceHandler.isTaskQueueEmpty()，才判断*/
	public void checkFirmwareLeft(boolean isMust){
		// A check is requested only when a left address is saved, the device is connected with
		// both firmware and hardware versions known, and its handler has no queued tasks. With
		// isMust, the recorded firmware version is overwritten with "V1.0" before the request. The
		// outcome is only logged, and checkFirmwareRight does the same for the right side.
		boolean result = false;
		String deviceMac = getLeftDeviceMac();
		if(!TextUtils.isEmpty(deviceMac)){
			DeviceInfo deviceInfo = findDevice("Thermometer_L");
			if(deviceInfo!=null && deviceInfo.isConnected()
					&& !TextUtils.isEmpty(deviceInfo.getFirmwareVersion())
					&& !TextUtils.isEmpty(deviceInfo.getHardwareVersion())){
				if(isMust){
					deviceInfo.setFirmwareVersion("V1.0");
				}
				BluetoothDeviceHandler bluetoothDeviceHandler = mBluetoothService.getBluetoothConnectManager().getBleHandDev("Thermometer_L");
				if(bluetoothDeviceHandler != null && bluetoothDeviceHandler.isTaskQueueEmpty()){
					requestForCheckFirmware(bluetoothDeviceHandler);
					result = true;
				}
			}
		}
		Log.e("checkFirmwareLeft", "result:"+result);
	}
	
	public void checkFirmwareRight(boolean isMust){
		boolean result = false;
		String deviceMac = getRightDeviceMac();
		if(!TextUtils.isEmpty(deviceMac)){
			DeviceInfo deviceInfo = findDevice("Thermometer_R");
			if(deviceInfo!=null && deviceInfo.isConnected()
					&& !TextUtils.isEmpty(deviceInfo.getFirmwareVersion())
					&& !TextUtils.isEmpty(deviceInfo.getHardwareVersion())){
				if(isMust){
					deviceInfo.setFirmwareVersion("V1.0");
				}
				BluetoothDeviceHandler bluetoothDeviceHandler = mBluetoothService.getBluetoothConnectManager().getBleHandDev("Thermometer_R");
				if(bluetoothDeviceHandler != null && bluetoothDeviceHandler.isTaskQueueEmpty()){
					requestForCheckFirmware(bluetoothDeviceHandler);
					result = true;
				}
			}
		}
		Log.e("checkFirmwareRight", "result:"+result);
	}
	
	public synchronized void requestForCheckFirmware(BluetoothDeviceHandler bluetoothDeviceHandler) {
		// Skips when an OAD update is already in progress. Otherwise oadDeviceName must be set
		// before readBlockCount, because readBlockCount finds its device through getOAD(). The
		// check is then announced with an Action_CheckFirmware broadcast.
		String name = bluetoothDeviceHandler.deviceInfo.getDeviceName();
		Log.e("【requestForCheckFirmware】", "begin name:" + name);
		if (getOAD() != null &&getOAD().isUpdatingFirmware) {
			Log.e("【requestForCheckFirmware】", "end:" + name);
		} else if (bluetoothDeviceHandler.isConnected()) {
			Log.e("【requestForCheckFirmware】", "last oadDeviceName = " + oadDeviceName);
			oadDeviceName = name;
			bluetoothDeviceHandler.isUpdatingFirmware = true;
			readBlockCount();
			Intent intent = new Intent();
		    intent.setAction(BluetoothDeviceHandler.Action_CheckFirmware);
		    sendBroadcast(intent);
		}else{
			Log.e("【requestForCheckFirmware】", "isConnected = false");
		}
	}
	
	public void setLowFrequency(){
		// Applies low frequency to whichever side handlers exist; without the service it does
		// nothing.
		if(mBluetoothService!=null){
			BluetoothConnectManager bcManager = mBluetoothService.getBluetoothConnectManager();
			BluetoothDeviceHandler leftHandler = bcManager.getBleHandDev("Thermometer_L");
			if(leftHandler!=null)leftHandler.setLowFrequency();
						
			BluetoothDeviceHandler rightHandler = bcManager.getBleHandDev("Thermometer_R");
			if(rightHandler!=null)rightHandler.setLowFrequency();
		}
	}
	
	public String getSide(String tag){
		// Prefixes tag with the last character of the OAD device name, so "Thermometer_L" and "1"
		// give "L1"; with no OAD device the prefix is "?".
		return !TextUtils.isEmpty(oadDeviceName) ? oadDeviceName.substring(oadDeviceName.length()-1) + tag : "?"+ tag;
	}

	/**
	 * 当前进行OAD的设备
	 */
	public BluetoothDeviceHandler getOAD(){
		// Returns null when no OAD device is selected. If the service is gone, the name is also
		// cleared, so later calls stay null.
		BluetoothDeviceHandler result = null;
		if(!TextUtils.isEmpty(oadDeviceName)){
			if(mBluetoothService==null){
				oadDeviceName = "";
			}else{
				result = mBluetoothService.getBluetoothConnectManager().getBleHandDev(oadDeviceName);
			}
		}
		return result;
	}
	
	public BluetoothDeviceHandler getOADOtherSide(){
		// Returns the handler for the opposite side, or null when no OAD device is selected; it
		// needs a bound service.
		String otherSideDeviceName = "";
		if(oadDeviceName.equals("Thermometer_L")){
			otherSideDeviceName = "Thermometer_R";
		}else if(oadDeviceName.equals("Thermometer_R")){
			otherSideDeviceName = "Thermometer_L";
		}
		if(TextUtils.isEmpty(otherSideDeviceName)){
			return null;
		}
		return mBluetoothService.getBluetoothConnectManager().getBleHandDev(otherSideDeviceName);
	}
	
	public String getLeftDeviceMac(){
		 return SettingShareData.getInstance(this).getKeyValueString("LeftDevice", "");
	}
	
	public String getRightDeviceMac(){
		 return SettingShareData.getInstance(this).getKeyValueString("RightDevice", "");
	}
	
	public boolean cleanLeftDevice(){
		// Clears the saved address before asking the connection manager to forget the device. The
		// result is false when the service is unbound, though the address is cleared anyway;
		// cleanRightDevice does the same for the right side.
		SettingShareData.getInstance(this).setKeyValue("LeftDevice", "");
		return cleanDeviceByName("Thermometer_L");
	}

	private boolean cleanDeviceByName(String name){
		if(mBluetoothService!=null){
			mBluetoothService.getBluetoothConnectManager().cleanDevice(name);
			return true;
		}
		return false;
	}
	
	public boolean cleanRightDevice(){
		SettingShareData.getInstance(this).setKeyValue("RightDevice", "");
		return cleanDeviceByName("Thermometer_R");
	}
	
	public boolean disconnectDeviceByName(String name){
		if(mBluetoothService!=null){
			mBluetoothService.getBluetoothConnectManager().disconnectDevice(name);
			return true;
		}
		return false;
	}

	public boolean checkDeviceConnected(String deviceName){
		if(mBluetoothService!=null){
			BluetoothDeviceHandler handler = mBluetoothService.getBluetoothConnectManager().getBleHandDev(deviceName);
			if(handler!=null && handler.isConnected()){
				return true;
			}
		}
		return false;
	}
	
	public String getDeviceNameByAddress(String address){
		// Returns an empty string when the address matches neither saved device.
		String deviceName = "";
		if(getLeftDeviceMac().equals(address))deviceName = "Thermometer_L";
		else if(getRightDeviceMac().equals(address))deviceName = "Thermometer_R";
		else{
			Log.e("getDeviceNameByAddress","Error:"+address);
		}
		return deviceName;
	}

	/**
	 * Guards against overlapping uploads; it is reset on every exit path, including before the
	 * recursive call.
	 */
	private boolean isUploadingData = false;
	public void uploadData(){
		if(isUploadingData)return;
		isUploadingData = true;
		try {
			// Reads pending rows for the current user, passing 60 to the query; an empty result
			// ends the cycle.
			final ArrayList<UploadData> totalList = getDataManager().queryUploadDatas(60, userInfo.userid ,userInfo.username);
			if(totalList.isEmpty()){
				isUploadingData = false;
				return;
			}else{
				final ArrayList<UploadDataPure> uploadList = new ArrayList<UploadDataPure>();
				for(UploadData uploadData : totalList){
					uploadList.add(uploadData.getPure());
				}
				String url = MyConstants.BASE_URL +String.format("/v2/temperaturedatas/%s?sid=%s&lang=%s", userInfo.username,userInfo.sessionid,MyConstants.Lang);
				Request request = new Request(url);
				JsonBody httpBody = new JsonBody(uploadList);
				request.setHttpBody(httpBody, HttpMethod.Post);
				Kit.logRequest(request.toString());
				
				httpHelper.execute(request,new HttpModelHandler<UploadDataResponse>(){
					@Override
					protected void onFailure(HttpException exception, Response rsp) {
						isUploadingData = false;
						Log.e("【uploadData】","exception: "+exception);
						ToastUtils.show(MyApplication.this.getApplicationContext(),R.string.error_no_network);
					}
					@Override
					protected void onSuccess(UploadDataResponse response, Response rsp) {
						isUploadingData = false;
						Kit.logResponse(rsp.getString());
						if(response==null) {
							Log.e("【uploadData】","error response = null");
							return;
						}
						if(response.isSuccess()){
							if(response.result.size()>0){
								// Local rows are keyed by measureTime joined with devicePart as
								// text, so 5000 and "1" give "50001". Acknowledged server entries
								// are matched by the same key and their local ids deleted. If at
								// least one matched, the method calls itself for the next batch;
								// the guard was already reset above, so that call goes through.
								ArrayList<Integer> idList = new ArrayList<Integer>();
								TreeMap<String, Integer> idMap = new TreeMap<String, Integer>();
								for(UploadData uploadData : totalList){
									String key = uploadData.measureTime+uploadData.devicePart;
									idMap.put(key, uploadData.id);
								}
								for(UploadDataSuccess uploadDataSuccess :response.result){
									String key = uploadDataSuccess.measureTime+uploadDataSuccess.devicePart;
									if(idMap.containsKey(key)){
										idList.add(idMap.get(key));
									}
								}
								
								Log.e("【uploadData】","delete.size() = "+idList.size());
								getDataManager().batchDelTempInfo(idList);
								//递归上传
								if(!idList.isEmpty())uploadData();
							}else{
								//服务器没有返回数据
								Log.e("【uploadData】","result.size() == 0");
							}
						}else{
							Log.e("【uploadData】","error:"+response.errorMsgForDeveloper);
						}
					}
				});

			}
		} catch (Exception e) {
			e.printStackTrace();
			isUploadingData = false;
		}
	}
	
	private void saveUserInfoForLocal(UserInfo userInfo){
		// Saved as Gson JSON under "userinfo"; a null argument is ignored.
		if(userInfo!=null){
			String userInfoStr = new Gson().toJson(userInfo);
			SettingShareData.getInstance(app).setKeyValue("userinfo", userInfoStr);
		}
	}
	
	public UserInfo readLocalUserInfo(){
		// Returns null when nothing was saved.
		String userInfoStr = SettingShareData.getInstance(app).getKeyValueString("userinfo", "");
		if(TextUtils.isEmpty(userInfoStr)){
			return null;
		}
		return new Gson().fromJson(userInfoStr, UserInfo.class);
	}
}
