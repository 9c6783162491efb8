/*
 * Shows live monitoring for a left and a right device ("Thermometer_L", "Thermometer_R"): a curve
 * chart of mApp.leftList and mApp.rightList plus one status line per side. initViews sets up the
 * screen, registers two receivers and calls refreshView. refreshView reads each side's connection
 * state, starts or stops that side's one-second dot-animation timer, and redraws the chart. Later
 * refreshes come through callBackRefresh while the activity is registered with mApp, between
 * onResume and onStop. History-sync broadcasts write a percentage into the status line, and
 * connect-failure broadcasts go to failDevice, which marks that side disconnected.
 */
package com.renmenia.android.mode.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmenia.android.R;
import com.renmenia.android.bluetooth.BluetoothDeviceHandler;
import com.renmenia.android.bluetooth.DeviceInfo;
import com.renmenia.android.bluetooth.IConnectState;
import com.renmenia.android.mode.base.BaseActivity;
import com.renmenia.android.mode.interfaces.ILeftButton;
import com.renmenia.android.mode.interfaces.IOnRefreshView;
import com.renmenia.android.utils.Settings;
import com.renmenia.android.utils.TitleBarUtils;
import com.renmenia.android.view.CurveChartMonitor;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_sampling_monitor)
public class SamplingMonitorActivity extends BaseActivity implements IOnRefreshView, ILeftButton {

    @ViewById
    View titleBar;
    @ViewById
    TextView leftState;
    @ViewById
    TextView rightState;
    @ViewById
    CurveChartMonitor curveChartMonitor;
    @ViewById
    TextView tvTitle;
    @ViewById
    TextView title_right;
    @ViewById
    public ImageView animaImg;
    @ViewById
    RelativeLayout rlBottomBar;
    @ViewById
    LinearLayout bottomLayout;
    @ViewById
    RelativeLayout rlCurveChartMonitorActivity;
    @ViewById
    TextView tvSamplingNotice;
    TitleBarUtils barUtils;
    Animation animation;
    private Handler handler = new Handler();
    /**
     * Four animation frames. The timers index this array with leftCount and rightCount, which wrap
     * at 4, so the index stays in 0..3.
     */
    String[] dot = {".", "..", "...", "...."};
    /**
     * Frame counters for the two timers. Each start resets its counter to -1, so the first tick
     * shows dot[0].
     */
    int leftCount = 0, rightCount = 0;
    @AfterViews
    public void initViews() {
        // A null service only produces a toast; the rest of the setup still runs.
        if (mApp.mBluetoothService == null)
            showToastForBServiceNull();
        // 初始化修改字体
        ArrayList<Integer> items = new ArrayList<>();
        items.add(tvTitle.getId());
        mApp.setTextFace(rlCurveChartMonitorActivity, items);

        barUtils = new TitleBarUtils(titleBar, this);
        // Any mode other than pectoral gets the pelmatic title and notice.
        if (mApp.getSamplingMode() == Settings.SamplingMode_Pectoral){
            barUtils.setTitle(R.string.temp_mode_pectoral);
            tvSamplingNotice.setText(R.string.temp_mode_pectoral_tips);
        } else {
            barUtils.setTitle(R.string.temp_mode_pelmatic);
            tvSamplingNotice.setText(R.string.temp_mode_pelmatic_tips);
        }
        barUtils.setLeftHandler(this);
        title_right.setVisibility(View.VISIBLE);
        title_right.setText("");
        title_right.setBackground(getResources().getDrawable(R.drawable.cure_history));
        // The chart reports sizes through this callback: arg2 becomes the left padding of
        // bottomLayout and arg1 the right padding of rlBottomBar. The bottom bars therefore follow
        // values that the chart computes.
        curveChartMonitor.setmCallback(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                bottomLayout.setPadding(msg.arg2, 0, 0, 0);
                rlBottomBar.setPadding(0, 0, msg.arg1, 0);
                return false;
            }
        });

        animation = AnimationUtils.loadAnimation(this, R.anim.guangmang_bg);
        animaImg.startAnimation(animation);

        // 注册接收器
        mFilter = new IntentFilter(BluetoothDeviceHandler.ACTION_GATT_READHISTORYDATA);
        // mReceiver is registered on context and connectReceiver on the activity itself. onDestroy
        // unregisters each one on the same object, so keep that pairing if either call changes.
        context.registerReceiver(mReceiver, mFilter);
        registerReceiver(connectReceiver,new IntentFilter(IConnectState.CONNECT_ACTION));
        // This first refresh also sets latestUpdateTime, so callBackRefresh calls in the following
        // five seconds are dropped.
        refreshView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the refresh listener. onStop sets it back to null, so
        // registration lasts from onResume to onStop.
        mApp.setmOnRefreshView(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Timers are not restarted in onResume; only the next refreshView restarts them for the
        // sides that are connected.
        stopLeftTimer();
        stopRightTimer();
        mApp.setmOnRefreshView(null);
    }
  
    @Override
    protected void onDestroy() {
        super.onDestroy();
        context.unregisterReceiver(mReceiver);
        unregisterReceiver(connectReceiver);
        
    }

    /**
     * Throttles redraws to at most one every 5 seconds: with latestUpdateTime at 10000 ms, calls
     * before 15000 ms are dropped.
     */
    @Override
    public void callBackRefresh() {
        if (latestUpdateTime + 5 * 1000 <= System.currentTimeMillis()) {
            refreshView();
        }
    }

    private long latestUpdateTime = 0;
    /**
     * Synchronized so that concurrent callers cannot interleave timer restarts. The chart update
     * is posted with runOnUiThread, so this method can be called from another thread.
     */
    private synchronized void refreshView() {
        DeviceInfo leftDeviceInfo = mApp.findDevice("Thermometer_L");
        DeviceInfo rightDeviceInfo = mApp.findDevice("Thermometer_R");
        // The timestamp is taken before the work, so the five-second window counts from the start
        // of the last refresh.
        latestUpdateTime = System.currentTimeMillis();
        // A device missing from mApp counts as disconnected. A connected side restarts its timer
        // on every refresh, which resets the dot cycle.
        if (leftDeviceInfo != null && leftDeviceInfo.isConnected()) {
            setConnState(leftState, true, "左L");
            startLeftTimer();
        } else {
            stopLeftTimer();
            setConnState(leftState, false, "左L");
        }
        if (rightDeviceInfo != null && rightDeviceInfo.isConnected()) {
            setConnState(rightState, true, "右R");
            startRightTimer();

        } else {
            setConnState(rightState, false, "右R");
            stopRightTimer();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("【refreshView】", "Begin left:" + mApp.leftList.size() + " right:" + mApp.rightList.size());
                curveChartMonitor.setChartData(mApp.leftList, mApp.rightList);
                System.gc();
                Log.e("【refreshView】", "GC");
            }
        });

    }

    /**
     * For a connected side only the icon and colour change; the text comes from the timer's next
     * tick. A disconnected side also gets "<side> 等侍连接". setBounds is required because
     * setCompoundDrawables draws a drawable only with bounds already set.
     */
    public void setConnState(TextView tv, boolean isConn, String side) {
        if (isConn) {
            Drawable left = getResources().getDrawable(R.drawable.icon_conn);
            left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
            tv.setCompoundDrawables(left, null, null, null);
            tv.setTextColor(getResources().getColor(R.color.dev_conn));
        } else {
            tv.setText(side + " 等侍连接");
            tv.setTextColor(getResources().getColor(R.color.dev_discon));
            Drawable left = getResources().getDrawable(R.drawable.icon_discon);
            left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
            tv.setCompoundDrawables(left, null, null, null);
        }
    }
    /**
     * Clicking the first view finishes the activity. The second view is hidden with INVISIBLE, so
     * it keeps its space in the layout.
     */
    public void inVokeLeft(TextView left, TextView left2) {
        left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        left2.setVisibility(View.INVISIBLE);
    }
    @Click
    void title_right() {
        // Uses the same mode test as the title: any non-pectoral mode opens the pelmatic history.
        if (mApp.getSamplingMode() == Settings.SamplingMode_Pectoral)
            SamplingPectoralHistoryActivity_.intent(context).start();
        else
            SamplingPelmaticHistoryActivity_.intent(context).start();
    }

    private IntentFilter mFilter = null;

    BroadcastReceiver connectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents carrying the failure-name extra are acted on; other connect broadcasts
            // are ignored.
            if (intent.hasExtra(IConnectState.FAIL_NAME_KEY)){
                failDevice(intent.getStringExtra(IConnectState.FAIL_NAME_KEY));
            }
        }
    };
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // index defaults to 0 when the extra is absent. The filter admits only
            // ACTION_GATT_READHISTORYDATA, so the else branch only logs.
            final String action = intent.getAction();
            final String deviceName = intent.getStringExtra(BluetoothDeviceHandler.EXTRA_NAME);
            final int index = intent.getIntExtra(BluetoothDeviceHandler.EXTRA_DATA, 0);
            if (BluetoothDeviceHandler.ACTION_GATT_READHISTORYDATA.equals(action)) {
                int percent = mApp.getHistoryDataPercent(deviceName, index);
                // The sync text replaces the status line, but a running timer overwrites it on its
                // next tick, within a second.
                if ("Thermometer_L".equals(deviceName)) {
                    leftState.setTextColor(getResources().getColor(R.color.dev_syn_data));
                    leftState.setText("同步中" + percent + "%");
                } else if ("Thermometer_R".equals(deviceName)) {
                    rightState.setTextColor(getResources().getColor(R.color.dev_syn_data));
                    rightState.setText("同步中" + percent + "%");
                }
            } else {
                Log.w("【mReceiver】", "Unknown action: " + action);
            }
        }
    };

    public void startLeftTimer() {
        // 避免重复刷新时旧定时器继续运行
        stopLeftTimer();
        // Starting at -1, the first tick raises the counter to 0 and shows "左L 正在监测."; later ticks
        // show two, three and four dots, then wrap back to one.
        leftCount = -1;
        timerLeft = new Timer();
        // The task first runs after 1 ms and then every 1000 ms on the Timer thread. It posts the
        // text change to the UI thread.
        timerLeft.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        leftCount++;
                        if (leftCount >= 4)
                            leftCount = 0;
                        // A tick queued before stopLeftTimer can still run on the UI thread. This
                        // null check keeps it from overwriting the disconnected text.
                        if (timerLeft != null) {
                            leftState.setText("左" + "L 正在监测" + dot[leftCount]);
                        }
                    }
                });
            }
        }, 1, 1000);
    }

    /**
     * Same as startLeftTimer for the right side.
     */
    public void startRightTimer() {
        // 避免重复刷新时旧定时器继续运行
        stopRightTimer();
        rightCount = -1;
        timerRight = new Timer();
        timerRight.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rightCount++;
                        if (rightCount >= 4)
                            rightCount = 0;
                        if (timerRight != null) {
                            rightState.setText("右" + "R 正在监测" + dot[rightCount]);
                        }
                    }
                });
            }
        }, 1, 1000);
    }

    private Timer timerLeft, timerRight;
    /**
     * Setting the field to null lets startLeftTimer create a fresh Timer, and makes repeated stop
     * calls do nothing.
     */
    public void stopLeftTimer() {
        if (timerLeft != null) {
            timerLeft.purge();
            timerLeft.cancel();
            timerLeft = null;
        }
    }

    public void stopRightTimer() {
        if (timerRight != null) {
            timerRight.purge();
            timerRight.cancel();
            timerRight = null;
        }
    }
    /**
     * The work is posted through handler, which was created with the activity on the main thread,
     * so the view changes run there whatever thread delivers the failure.
     */
    public void failDevice(final String deviceName){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // side stays empty for a null, empty or unrecognised name, and the toast is still
                // shown, just without a side word.
                String side = "";

                if (!TextUtils.isEmpty(deviceName)) {
                    if (deviceName.equals("Thermometer_L")) {
                        side = "左";
                        stopLeftTimer();
                        setConnState(leftState, false, "左L");
                    } else if (deviceName.equals("Thermometer_R")) {
                        side = "右";
                        stopRightTimer();
                        setConnState(rightState, false, "右R");
                    }
                } else {
                    Log.e("failDevice", "deviceName = null");
                }
                showToast("您的" + side + "设备已断开，建议手动重新连接设备！");
            }
        });
    }

}
