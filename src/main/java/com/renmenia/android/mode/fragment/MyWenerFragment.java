/*
 * Drives the home screen for pairing and watching two Bluetooth thermometers named Thermometer_L
 * and Thermometer_R. After the views are bound, initViews loads status strings, registers two
 * broadcast receivers and starts a fading image carousel. It then either checks the server for a
 * newer app version or, when MyConstants.isDebugMode is set, starts a toast timer; onDestroy tears
 * the timers and receivers down. The scan button opens a dialog that runs a BLE scan, lists the
 * devices found and connects the one tapped. Broadcasts about connection state, history download
 * and firmware updates feed back into refreshDeviceStatus and the dialog's hint text, and UI work
 * from timer or callback threads goes through mHandler or runOnUiThread.
 */
package com.renmenia.android.mode.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.renmenia.android.MyConstants;
import com.renmenia.android.R;
import com.renmenia.android.bluetooth.BluetoothDeviceInfo;
import com.renmenia.android.bluetooth.BluetoothManagerUtils;
import com.renmenia.android.bluetooth.DeviceInfo;
import com.renmenia.android.mode.activity.DeviceInfoActivity_;
import com.renmenia.android.mode.activity.UserHelpActivity_;
import com.renmenia.android.mode.adapter.MyWenerBluetoothDeviceAdapter;
import com.renmenia.android.mode.base.BaseFragment;
import com.renmenia.android.mode.data.DeviceTag;
import com.renmenia.android.mode.interfaces.ConfirmCallBack;
import com.renmenia.android.mode.interfaces.ILeftButton;
import com.renmenia.android.mode.net.entity.AppVersion;
import com.renmenia.android.mode.net.response.CheckAppVersionResponse;
import com.renmenia.android.utils.DialogUtils;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.utils.ToastUtils;
import com.renmenia.android.view.CustomListView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_my_wener)
public class MyWenerFragment extends BaseFragment implements ILeftButton
{

	/**
	 * Created with the fragment, so it posts to the looper of the thread that constructs it; scan
	 * results, status refreshes and delayed dismissals all go through it.
	 */
	private Handler									mHandler		= new Handler();

	/** 扫描的时间 */
	private int										scanTime		= 30 * 1000;
	/**
	 * Callback of the latest scan started by showDeviceDialog; item clicks and dialog dismissal
	 * stop the scan through it.
	 */
	private BluetoothAdapter.LeScanCallback			mScanCallback;

	@ViewById
	TextView										tvLeftDeviceStatus;
	@ViewById
	TextView										tvRightDeviceStatus;
	@ViewById
	Button											myWenerScanBtn;
	@ViewById
	TextView										tvHelloName;
	@ViewById
	TextView										tvPaireFinish;
	/**
	 * Replaced by a new, empty adapter each time a new device dialog is built; scan results are
	 * added to it and cleaned out on dismiss.
	 */
	private MyWenerBluetoothDeviceAdapter			deviceAdapter;
	/**
	 * Views of the current device dialog; they stay null until the scan button first opens it,
	 * which is why status and mReceiver check listView and connectHint before use.
	 */
	private CustomListView							listView;
	/**
	 * Kept while showing; a new Dialog replaces it only when it is null or no longer showing.
	 */
	private Dialog									dialog;
	@ViewById
	TextView										myWenerDeviceInfoTv;

	/**
	 * Matches history-download progress and firmware-update completion, both handled by mReceiver.
	 */
	private IntentFilter							mFilter			= null;

	/**
	 * Debug-only timer started by starTestTimer and stopped in onDestroy.
	 */
	private Timer									testTimer;
	/**
	 * Holds zero to two saved MACs, left first, rebuilt by updateBondDeviceMacList before each
	 * scan dialog.
	 */
	private ArrayList<String>						bondDeviceMacList= new ArrayList<String>();

	/**
	 * Status suffixes, empty until initViews reads them from resources; refreshDeviceStatus
	 * appends one of them to the left or right label.
	 */
	private String									device_status_unbind					= "";
	private String									device_status_scan						= "";
	private String	device_status_disconnect 				= "";
	private String device_status_connecting = "";
	private String device_status_connect = "";

	/**
	 * Hides both header buttons handed in, so this screen shows neither.
	 */
	@Override
	public void inVokeLeft(TextView left, TextView right)
	{
		left.setVisibility(View.INVISIBLE);
		right.setVisibility(View.INVISIBLE);
	}

	@AfterViews
	public void initViews()
	{
		// Loaded first so that refreshDeviceStatus in onResume and the label click handlers have
		// real text to show and compare.
		device_status_unbind 										= getString(R.string.device_status_unbind);
		device_status_scan													= getString(R.string.device_status_scan);
		device_status_disconnect					= getString(R.string.device_status_disconnect);
		device_status_connecting					= getString(R.string.device_status_connecting);
		device_status_connect					= getString(R.string.device_status_connect);

		// mReceiver is registered on context here and must be unregistered on the same object in
		// onDestroy.
		mFilter = new IntentFilter("com.renmenia.bra.ACTION_GATT_READHISTORYDATA");
		mFilter.addAction("com.renmenia.bra.FirmwareUpdateFinished");
		context.registerReceiver(mReceiver, mFilter);

		// Loaded once and reused as the spinner animation inside each device dialog.
		processAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.progress_device_connect);

		ArrayList<Integer> idList = new ArrayList<Integer>();
		idList.add(myWenerScanBtn.getId());
		idList.add(R.id.tvHelloName);
		idList.add(R.id.tvHello);
		// Applies the app typeface to the scan button and the two greeting texts inside rlMyWener.
		mApp.setTextFace(rlMyWener, idList);

		// The greeting gets a comma and the user's real name only when one is stored; otherwise it
		// is blanked.
		if (mApp.userInfo != null && !TextUtils.isEmpty(mApp.userInfo.userRealname))
		{
			tvHelloName.setText("，" + mApp.userInfo.userRealname);
		}
		else
		{
			tvHelloName.setText("");
		}

		// Prompting here as well as on the scan button means a disabled adapter is reported as
		// soon as the screen opens.
		if (!BluetoothManagerUtils.getInstance().isEnable())
		{
			showDialogOpenBle();
		}

		// Release builds check the server version and debug builds show queued test messages
		// instead; the two never both run.
		if (!MyConstants.isDebugMode)
		{
			checkAppVersion(Kit.getAppVersionName(context));
		}
		else
		{
			starTestTimer();
		}
		lunboIint();
		// conenctReceiver is registered on mActivity, so onDestroy unregisters it there, not on
		// context.
		mActivity.registerReceiver(conenctReceiver, new IntentFilter("connect_action"));
	}

	@ViewById
	RelativeLayout rlMyWener;
	@ViewById
	ViewPager viewPager;
	private TextView connectHint;
	private ImageView processImg;
	private Animation processAnimation;

	// 轮播动画id
	int[] animReg = {R.drawable.l_1_03, R.drawable.l_2_03, R.drawable.l_3_03, R.drawable.l_4_03, R.drawable.l_5_03};
	// 填充后的动画控件
	ImageView[] lViews = new ImageView[animReg.length];

	/**
	 * One hint per carousel page; its length must match animReg and lViews, because onPageSelected
	 * indexes all three with the same position.
	 */
	String[] lunboHinT = {"每次手机连接设备前\n请点击设备上的按钮激活设备", "请先让手机连接设备\n再将设备贴至测量部位", "更换电池后，需要重新连接\n设备才会继续采集温度数据", "佩戴脱落或不紧贴，会影响温度数据采集\n偶尔数据不全，并不影响整体分析结果", "更换测量部位时必须先通过手机应用进行切换\n否则会造成数据混乱，影响监测结果"};

	@ViewById
	LinearLayout pointLayout;
	@ViewById
	TextView lunboHintTv;

	/**
	 * Builds one ImageView per drawable, then wires the pager so that each selected page restarts
	 * the fade on its image, sets its hint and moves the dot. The offscreen limit of 5 keeps all
	 * five pages attached, so getChildCount in startAnimTime sees every page.
	 */
	public void lunboIint()
	{
		for (int i = 0; i < animReg.length; i++)
		{
			ImageView imageView = new ImageView(mActivity);
			imageView.setImageResource(animReg[i]);
			lViews[i] = imageView;
		}
		viewPager.setOffscreenPageLimit(5);
		viewPager.setAdapter(new MyPagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageSelected(int arg0)
			{
				startAnimTime(lViews[arg0]);
				lunboHintTv.setText(lunboHinT[arg0]);
				changePoint(arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{

			}

			@Override
			public void onPageScrollStateChanged(int arg0)
			{

			}
		});
		// 设置默认的动画
		lunboHintTv.setText(lunboHinT[0]);
		// The listener fires only when the page changes, so page 0 is set up by hand.
		startAnimTime(lViews[0]);
		changePoint(0);
	}

	/**
	 * Expects every child of pointLayout to be an ImageView; the dot at index gets the selected
	 * drawable and all others the plain one, so with five dots and index 2 only the third is
	 * highlighted.
	 */
	public void changePoint(int index)
	{
		for (int i = 0; i < pointLayout.getChildCount(); i++)
		{
			ImageView pc = (ImageView) pointLayout.getChildAt(i);
			if (index == i)
			{
				pc.setImageResource(R.drawable.x1_05);
			}
			else
			{
				pc.setImageResource(R.drawable.x1_03);
			}
		}
	}

	// 计时器
	private Timer animTimer;

	/**
	 * Fade step counter shared with the timer task: it rises by one per 100 ms tick up to 60, then
	 * falls back to 0, about twelve seconds per page.
	 */
	float m = 0;

	/**
	 * Direction of m for the fade task: true counts up, false counts down.
	 */
	boolean tag = true;

	/**
	 * Any previous timer is cancelled first, so at most one fade timer runs. m and tag are shared
	 * with the task and written from the timer thread, while only the alpha change and the page
	 * change are posted to the UI thread. The task cancels only its own timer, never a newer one.
	 */
	public void startAnimTime(final ImageView imageView)
	{
		if (animTimer != null)
		{
			animTimer.cancel();
			animTimer = null;
		}
		tag = true;
		m = 0;
		// Each page starts fully transparent before the first tick raises it.
		imageView.setAlpha(0.0f);
		final Timer timer = animTimer = new Timer();
		timer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				if (tag)
				{
					m += 1;
				}
				else
				{
					m -= 1;
				}
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Alpha is m/30, so m = 15 gives 0.5 and m = 30 gives 1.
						imageView.setAlpha(1 / 30f * m);
					}
				});

				// At 60 the count turns and runs down; reaching 0 stops this timer and advances
				// the page.
				if (m >= 60)
				{
					tag = false;
				}
				else if (m <= 0)
				{
					tag = true;
					timer.cancel();
					mActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Wraps to the first page after the last: with five pages and current
							// item 4, 4 + 1 >= 5 gives index 0. Selecting the page fires
							// onPageSelected, which starts the next fade, so the carousel keeps
							// cycling.
							int index = viewPager.getCurrentItem();
							if (index + 1 >= viewPager.getChildCount())
							{
								index = 0;
							}
							else
							{
								index += 1;
							}
							viewPager.setCurrentItem(index, true);
						}
					});

				}
			}
		}, 0, 100);
	}

	/**
	 * Stops the carousel fade; onDestroy calls it so no fade task keeps running after the fragment
	 * is destroyed.
	 */
	public void cancleAnimTimer()
	{
		if (animTimer != null)
		{
			animTimer.cancel();
			animTimer = null;
		}
	}

	/**
	 * 测试用的定时器
	 */
	private void starTestTimer()
	{
		// Ticks every second after a 1 ms delay. Each tick posts to mHandler, which shows and
		// removes the head of mApp.testInfoList, so queued messages appear one per second in order
		// and an empty list does nothing.
		testTimer = new Timer();
		testTimer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				mHandler.post(new Runnable()
				{

					@Override
					public void run()
					{
						if (mApp.testInfoList.size() > 0)
						{
							Toast.makeText(mActivity, mApp.testInfoList.get(0), Toast.LENGTH_LONG).show();
							mApp.testInfoList.remove(0);
						}
					}
				});
			}
		}, 1, 1000);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Statuses can change while another screen is shown, so each resume redraws both labels.
		refreshDeviceStatus();
	}

	/**
	 * 刷新设备配对状态
	 */
	private void refreshDeviceStatus()
	{
		// Counts the sides that have a saved MAC; only a count of two hides the scan button and
		// shows the pairing-finished text.
		int deviceCount = 0;
		

		String leftDeviceMac = mApp.getLeftDeviceMac();
		// A side with a saved MAC is looked up by its fixed device name. No entry reads as
		// scanning; otherwise connected wins over connecting, then disconnected. For example, a
		// saved left side whose DeviceInfo is connecting shows the left label plus the connecting
		// text.
		if (!TextUtils.isEmpty(leftDeviceMac))
		{
			deviceCount += 1;
			
			// 查询指定名称设备
			DeviceInfo deviceInfo = mApp.findDevice("Thermometer_L");
			String deviceStatus;
			if (deviceInfo != null)
			{
				if (deviceInfo.isConnected())
				{
					deviceStatus = device_status_connect;
				}
				else if (deviceInfo.isConnecting())
				{
					deviceStatus = device_status_connecting;
				}
				else
				{
					deviceStatus = device_status_disconnect;
				}
			}
			else
			{
				deviceStatus = device_status_scan;
			}
			
			tvLeftDeviceStatus.setText(getString(R.string.device_left) + deviceStatus);
		}
		else
		{
			tvLeftDeviceStatus.setText(getString(R.string.device_left) + device_status_unbind);
		}

		// Same choice as for the left side, keyed by Thermometer_R and the right MAC.
		String rightDeviceMac = mApp.getRightDeviceMac();
		if (!TextUtils.isEmpty(rightDeviceMac))
		{
			deviceCount += 1;
			DeviceInfo deviceInfo = mApp.findDevice("Thermometer_R");
			String deviceStatus;
			if (deviceInfo != null)
			{
				if (deviceInfo.isConnected())
				{
					deviceStatus = device_status_connect;
				}
				else if (deviceInfo.isConnecting())
				{
					deviceStatus = device_status_connecting;
				}
				else
				{
					deviceStatus = device_status_disconnect;
				}
			}
			else
			{
				deviceStatus = device_status_scan;
			}
			
			tvRightDeviceStatus.setText(getString(R.string.device_right) + deviceStatus);
		}
		else
		{
			tvRightDeviceStatus.setText(getString(R.string.device_right) + device_status_unbind);
		}

		// Example: a saved left side and an unsaved right side give a count of 1, so the scan
		// button stays visible for pairing the second device.
		if (deviceCount == 2)
		{
			myWenerScanBtn.setVisibility(View.GONE);
			tvPaireFinish.setVisibility(View.VISIBLE);
		}
		else
		{
			myWenerScanBtn.setVisibility(View.VISIBLE);
			tvPaireFinish.setVisibility(View.GONE);
		}
	}

	/**
	 * 跳转用户帮助页
	 */
	@Click
	void ibDeviceHelp()
	{
		UserHelpActivity_.intent(this).start();
	}
	
	@Click
	void tvLeftDeviceStatus()
	{
		// This matches the label by substring, so device_status_disconnect must not also appear
		// inside the other status strings. The side is connected again by its saved MAC.
		if (tvLeftDeviceStatus.getText().toString().contains(device_status_disconnect) && mApp.mBluetoothService != null)
		{
			
			// The label switches to connecting at once, before any broadcast arrives, so a second
			// tap no longer matches the disconnected text.
			tvLeftDeviceStatus.setText(getString(R.string.device_left) + device_status_connecting);
			mApp.mBluetoothService.connectDevice(mActivity, new DeviceTag("Thermometer_L", mApp.getLeftDeviceMac()));
		}
	}
	@Click
	void tvRightDeviceStatus()
	{
		// Mirror of the left handler: only a label showing the disconnected text, with the service
		// present, is set to connecting and reconnected by the saved right MAC.
		if (tvRightDeviceStatus.getText().toString().contains(device_status_disconnect) && mApp.mBluetoothService != null)
		{
			tvRightDeviceStatus.setText(getString(R.string.device_right) + device_status_connecting);
			mApp.mBluetoothService.connectDevice(mActivity, new DeviceTag("Thermometer_R", mApp.getRightDeviceMac()));
		}
	}

	/**
	 * 扫描按钮点击事件
	 */
	@Click
	void myWenerScanBtn()
	{
		// With Bluetooth off, only the enable prompt is shown and no scan starts.
		if (!BluetoothManagerUtils.getInstance().isEnable())
		{
			showDialogOpenBle();
		}
		else
		{
			// 更新已绑定的设备的Mac地址列表
			updateBondDeviceMacList();
			showDeviceDialog();
		}
	}

	/**
	 * 更新已绑定的设备的Mac地址列表
	 */
	private void updateBondDeviceMacList()
	{
		// Cleared first, so a side whose MAC was removed does not linger in the list.
		bondDeviceMacList.clear();

		String leftDeviceMac = mApp.getLeftDeviceMac();
		if (!TextUtils.isEmpty(leftDeviceMac))
		{
			bondDeviceMacList.add(leftDeviceMac);
		}
		String rightDeviceMac = mApp.getRightDeviceMac();
		if (!TextUtils.isEmpty(rightDeviceMac))
		{
			bondDeviceMacList.add(rightDeviceMac);
		}
	}

	/**
	 * 跳转至设备信息页
	 */
	@Click
	public void myWenerDeviceInfoTv()
	{
		DeviceInfoActivity_.intent(this).start();
	}

	/**
	 * 展示查找到的设备的对话框
	 */
	private void showDeviceDialog()
	{
		// A second tap while the dialog shows does nothing, so only one scan and one adapter exist
		// at a time.
		if (dialog == null || !dialog.isShowing())
		{
			deviceAdapter = new MyWenerBluetoothDeviceAdapter(mActivity);
			dialog = new Dialog(getActivity(), R.style.custom_dialog);
			dialog.setCanceledOnTouchOutside(true);
			
			View view = View.inflate(mActivity, R.layout.my_wener_bluetooth_device_dialog_layout, null);
			// Tapping the root view dismisses the dialog, which runs the dismiss listener set
			// below.
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
			dialog.setContentView(view);
			
			View itemView = deviceAdapter.getItemView();
			// measure(0, 0) passes UNSPECIFIED specs and so gives the row's natural height. The
			// list is sized to a fixed number of rows: for example, 60 px times 4 gives 240 px
			// outside debug mode, and debug mode uses 10 rows.
			itemView.measure(0, 0);
			
			listView = (CustomListView) view.findViewById(R.id.device_listview);
			connectHint = (TextView) view.findViewById(R.id.connect_device_hint_tv);
			processImg = (ImageView) view.findViewById(R.id.connect_process_img);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
			int showItemCount;
			if (MyConstants.isDebugMode)
			{
				showItemCount = 10;
			}
			else
			{
				showItemCount = 4;
			}
			if (params == null)
			{
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, itemView.getMeasuredHeight() * showItemCount);
			}
			else
			{
				params.height = itemView.getMeasuredHeight() * showItemCount;
			}
			listView.setLayoutParams(params);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Scanning stops on the first tap, so the list no longer grows while a device
					// connects.
					BluetoothManagerUtils.getInstance().stopScan(mScanCallback);
					try
					{
						BluetoothDeviceInfo bluetoothDeviceInfo = (BluetoothDeviceInfo) deviceAdapter.getItem(position);
						BluetoothDevice bDevice = bluetoothDeviceInfo.getBluetoothDevice();

						String deviceName = bDevice.getName();
						// Only the two thermometer names connect, and any other tapped device is
						// ignored. A null name throws here and lands in the catch, which only
						// prints the exception.
						if (deviceName.equals("Thermometer_L") || deviceName.equals("Thermometer_R"))
						{
							RadioButton selectRadio = (RadioButton) view.findViewById(R.id.device_select_rb);
							// An already checked row is skipped, so tapping it again does not
							// reconnect. Scrolling stays locked until status reports a success or
							// the dialog closes.
							if (!selectRadio.isChecked())
							{
								listView.setScroll(false);
								
								bluetoothDeviceInfo.setSelect(true);
								selectRadio.setChecked(true); // 把当前item设备相应mRadioButton.setChecked(true)
								if (mApp.mBluetoothService != null)
								{
									// 保存连接记录
									mApp.saveDeviceInfo(bDevice);
									
									// 重置提醒时间
									mApp.resetLatestAlertTime();
									
									// 连接
									mApp.mBluetoothService.connectDevice(mActivity, new DeviceTag(deviceName, bDevice.getAddress()));
								}
								else
								{
									showToastForBServiceNull();
								}
								// The spinner runs even when the service is missing; only a
								// success broadcast handled in status stops it.
								processImg.setAnimation(processAnimation);
								processImg.setVisibility(View.VISIBLE);
								processAnimation.start();
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			listView.setAdapter(deviceAdapter);
		
			// Dismissal stops the scan, unlocks scrolling and empties the adapter, so the next
			// dialog starts from a fresh list.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface arg0)
				{
					onDeviceDialogDismiss();
				}
				
				private void onDeviceDialogDismiss()
				{
					BluetoothManagerUtils.getInstance().stopScan(mScanCallback);
					listView.setScroll(true);
					deviceAdapter.cleanItem();
				}
			});
			if (mApp.mBluetoothService == null)
			{
				showToastForBServiceNull();
			}
			dialog.show();

			// 扫描设备
			BluetoothManagerUtils.getInstance().scanBleDevice(null, mScanCallback = new BluetoothAdapter.LeScanCallback()
			{

				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord)
				{
					// Keeps named devices that Kit does not filter and whose signal magnitude is
					// under 95: rssi -80 passes, -97 is dropped. Adapter changes are posted to
					// mHandler instead of running on the scan callback's thread.
					if (Math.abs(rssi) < 95 && !Kit.isNullOrEmpty(device.getName()) && !Kit.isFilteredName(device.getName()))
					{
						final BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo();
						deviceInfo.setBluetoothDevice(device);
						deviceInfo.setRssi(rssi);
						mHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								deviceAdapter.addBluetoothDeviceInfo(deviceInfo);
							}
						});
					}
				}
			});
			
			// 设置扫描时长: stops this dialog's scan, not a later one's
			final BluetoothAdapter.LeScanCallback scanCallback = mScanCallback;
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					BluetoothManagerUtils.getInstance().stopScan(scanCallback);
				}
			}, scanTime);
		}
	}

	/**
	 * Handles connection broadcasts. A fail_name extra refreshes the labels, and any of
	 * connect_statu, connect_size or device_name forwards to status; a missing int arrives as -1,
	 * which status treats as not connected.
	 */
	BroadcastReceiver	conenctReceiver	= new BroadcastReceiver()
											{
												@Override
												public void onReceive(Context arg0, Intent arg1)
												{
													// Local flag, separate from the carousel field of
													// the same name.
													boolean tag = false;
													if (arg1.hasExtra("fail_name"))
													{
														failDevice(arg1.getStringExtra("fail_name"));
													}
													String device_name = "";
													if (arg1.hasExtra("connect_statu"))
													{
														tag = true;
													}
													if (arg1.hasExtra("connect_size"))
													{
														tag = true;
													}
													if (arg1.hasExtra("device_name"))
													{
														tag = true;
														device_name = arg1.getStringExtra("device_name");
													}
													if (tag)
													{
														int statu = arg1.getIntExtra("connect_statu", -1);
														int size = arg1.getIntExtra("connect_size", -1);
														status(device_name, statu, size);
													}
												}
											};

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops both timers and unregisters each receiver on the object it was registered with.
		Kit.stopTimer(testTimer);
		cancleAnimTimer();
		context.unregisterReceiver(mReceiver);
		mActivity.unregisterReceiver(conenctReceiver);
	}

	/**
	 * 弹出打开蓝牙Dialog
	 */
	public void showDialogOpenBle()
	{
		// The button with the empty handler only closes the prompt; the other starts the system
		// enable-Bluetooth request with request code 1.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("提示");
		builder.setIcon(R.drawable.icon_logo);
		builder.setMessage("请打开蓝牙！");
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(mIntent, 1);
			}
		});
		builder.show();
	}

	/**
	 * Always redraws both labels through the handler. Only status 1 with an open device list
	 * touches the dialog: it unlocks scrolling, shows how many devices are paired, stops the
	 * spinner and, for size 2, shows the finished text and dismisses the dialog one second later.
	 */
	public void status(String name, final int status, final int size)
	{
		Log.e("SetStatus", "status:" + status + " size:" + size);
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				refreshDeviceStatus();
			}
		});
		if (status == 1)
		{
			if (listView != null)
			{
				listView.setScroll(true);
				mHandler.post(new Runnable()
				{

					@Override
					public void run()
					{
						connectHint.setVisibility(View.VISIBLE);
						String strSize = "";
						// Sizes 1 and 2 map to the numerals one and two; any other size leaves the
						// count word empty.
						if (size == 1)
						{
							strSize = "一";
						}
						else if (size == 2)
						{
							strSize = "二";
						}
						connectHint.setText("已成功配对" + strSize + "台设备");
						processAnimation.cancel();
						processImg.setAnimation(null);
						processImg.setVisibility(View.INVISIBLE);
						if (size == 2)
						{
							connectHint.setText("已完成设备配对");
							mHandler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									dialog.dismiss();
								}
							}, 1000);
						}
					}
				});
			}
		}
	}

	public void failDevice(String deviceName)
	{
		// Posts a full redraw of both side labels.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				refreshDeviceStatus();
			}
		});
	}

	/**
	 * 检测服务器版本
	 */
	private void checkAppVersion(final String localVersion)
	{
		// The app language and the local version name fill the two %s slots of a GET query
		// appended to BASE_URL.
		String url = MyConstants.BASE_URL + String.format("/updateinfo?lang=%s&version=%s&platform=android", MyConstants.Lang, localVersion);

		Kit.logRequest(url);

		Request request = new Request(url);
		request.setMethod(HttpMethod.Get);

		mApp.httpHelper.execute(request, new HttpModelHandler<CheckAppVersionResponse>()
		{

			@Override
			protected void onFailure(HttpException e, Response response)
			{
				// A failed request is logged and shown as a no-network toast; nothing retries it.
				Log.e("【checkAppVersion】", "exception: " + e);
				ToastUtils.show(context, R.string.error_no_network);
			}

			@Override
			protected void onSuccess(CheckAppVersionResponse response, Response rsp)
			{
				Kit.logResponse(rsp.getString());

				if (response.isSuccess())
				{
					final AppVersion result = response.result;
					// A forced update is offered whatever the version comparison says, with true
					// as the last argument. Otherwise a positive Kit.compareVersion(latest, local)
					// offers the optional dialog with false, and zero or a negative result shows
					// nothing. Confirming either dialog downloads from the server's updateURL;
					// cancelling does nothing.
					if (result.forceUpdate)
					{
						// 强制更新
						DialogUtils.showUpgradeDialog(context, getResources().getString(R.string.notice_app_forceupgrade), new ConfirmCallBack()
						{

							@Override
							public void onConfirm()
							{
								Kit.downLoadApk(context, result.updateURL);
							}

							@Override
							public void onCancel()
							{

							}
						}, true);
					}
					else
					{
						int sub = Kit.compareVersion(result.latestVersion, localVersion);
						Log.e("checkAppVersion", "sub:" + sub);
						if (sub > 0)
						{
							// 可选更新
							DialogUtils.showUpgradeDialog(context, getResources().getString(R.string.notice_app_upgrade), new ConfirmCallBack()
							{

								@Override
								public void onConfirm()
								{
									Kit.downLoadApk(context, result.updateURL);
								}

								@Override
								public void onCancel()
								{

								}
							}, false);
						}
					}
				}
				else
				{
					// A server-side failure logs the developer message and toasts the user
					// message.
					Log.e("【checkAppVersion】", "errorInfo:" + response.errorMsgForDeveloper);
					ToastUtils.show(context, response.errorMsgForUser);
				}
			}

		});
	}

	/**
	 * Handles history-download progress and firmware-update completion; the device key comes from
	 * EXTRA_NAME and the count from EXTRA_DATA, which defaults to 0.
	 */
	private BroadcastReceiver	mReceiver	= new BroadcastReceiver()
											{
												@Override
												public void onReceive(Context context, Intent intent)
												{
													final String action = intent.getAction();
													final String deviceMac = intent.getStringExtra("com.renmenia.bra.EXTRA_NAME");
													int number = intent.getIntExtra("com.renmenia.bra.EXTRA_DATA", 0);

													if ("com.renmenia.bra.ACTION_GATT_READHISTORYDATA".equals(action))
													{
														// Progress shows only once a device dialog exists.
														// Example: number 12 with realCount 40 shows 12/40;
														// a number that reaches or passes realCount shows
														// the finished text.
														int realCount = mApp.getHistoryDataCount(deviceMac);
														if (connectHint != null)
														{
															connectHint.setVisibility(View.VISIBLE);
															if (number >= realCount)
															{
																connectHint.setText("离线数据下载完毕！");
															}
															else
															{
																connectHint.setText("正在下载离线数据 " + number + "/" + realCount + ", 请稍等...");
															}
														}
													}
													else if ("com.renmenia.bra.FirmwareUpdateFinished".equals(action))
													{
														onFirmwareUpdateFinished();
													}
													else
													{
														Log.w("【mReceiver】", "Unknown action: " + action);
													}
												}
											};

	private void onFirmwareUpdateFinished()
	{
		// A visible scan button means fewer than two sides are saved, so an open pairing dialog is
		// closed; with both sides saved the dialog is left alone. Then the other side's firmware
		// is checked: a current btSet device named Thermometer_L leads to the right check, and any
		// other name to the left check.
		if (myWenerScanBtn.getVisibility() == View.VISIBLE)
		{
			if (dialog != null)
			{
				dialog.dismiss();
			}
		}
		
		// 检查另一台设备的固件
		if (mApp.btSet.getDeviceInfo().getDeviceName().equals("Thermometer_L"))
		{
			mApp.checkFirmwareRight();
		}
		else
		{
			mApp.checkFirmwareLeft();
		}
	}

	/**
	 * Pages are the prebuilt lViews. instantiateItem adds the same view object and returns it, so
	 * the identity check matches each page to its view, and destroyItem detaches the view so it
	 * can be added again later.
	 */
	class MyPagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return lViews.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			container.addView(lViews[position]);
			return lViews[position];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

	}

	/**
	 * 用于测试的代码
	 */
	private void testCode()
	{
		// Raises and catches a test exception, then reports its message and full trace through
		// mApp.silentFeedback.
		try
		{
			throw new IllegalArgumentException("CrashHandler Test");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String hardware = e.getMessage() + "\n";
			mApp.silentFeedback(hardware, Kit.getExceptionAllInformation(e));
		}
	}

}
