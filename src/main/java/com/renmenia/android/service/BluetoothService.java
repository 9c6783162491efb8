/*
 * Runs a bindable Android service that forwards connect, close and reconnect commands to the
 * shared BluetoothConnectManager and relays the manager's device callbacks to one listener.
 * Clients bind, get the service from MyBinder, register a listener with setmCallBack, then issue
 * commands. Devices given as a batch are queued and connected one at a time, each callback
 * starting the next. The manager is assigned only in onStartCommand, so the service must be
 * started, not just bound, before any command.
 */
package com.renmenia.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.renmenia.android.bluetooth.BluetoothConnectManager;
import com.renmenia.android.bluetooth.DeviceInfo;
import com.renmenia.android.bluetooth.IDataCallBack;
import com.renmenia.android.mode.data.DeviceTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class BluetoothService extends Service implements IDataCallBack {

    private BluetoothConnectManager bluetoothConnectManager;

    /**
     * Devices waiting to connect; each qualifying callback pops the head, so a single queued
     * connection starts per callback.
     */
    private LinkedList<DeviceTag> connLinkedList = new LinkedList<DeviceTag>();

    MyBinder myBinder = new MyBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The manager comes from the singleton whenever a start command arrives; with
        // START_NOT_STICKY the system does not restart the service by itself after its process is
        // killed.
        bluetoothConnectManager = BluetoothConnectManager.getInstance();
        //START_NOT_STICKY
        //START_STICKY：如果service进程被kill掉，保留service的状态为开始状态，但不保留递送的intent对象。随后系统会尝试重新创建service，由于服务状态为开始状态，所以创建服务后一定会调用onStartCommand(Intent,int,int)方法。如果在此期间没有任何启动命令被传递到service，那么参数Intent将为null。
        //START_REDELIVER_INTENT：重传Intent。使用这个返回值时，如果在执行完onStartCommand后，服务被异常kill掉，系统会自动重启该服务，并将Intent的值传入。
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeAll();
    }


    public void connectDevice(Context context, DeviceTag deviceTag) {
        // Passes this service as the callback, so results flow through the relay methods below.
        bluetoothConnectManager.connectDevice(context, deviceTag, this);
    }

    public void connectDevices(Context context, ArrayList<DeviceTag> deviceTags) {
        if (deviceTags == null || deviceTags.isEmpty()) {
            return;
        }
        for (DeviceTag device : deviceTags) {
            connLinkedList.add(device);
        }
        // Only the first device connects now; for A, B, C, A starts here, B after A's next update
        // status or temperature result, then C after the following one.
        connectDevice(context, connLinkedList.pop());
    }

    public void closeAll() {
        bluetoothConnectManager.closeAll();
    }

    public void disconnectAll() {
        bluetoothConnectManager.disconnectAll();
    }

    public void startReconnectThread() {
        bluetoothConnectManager.startReconnectThread();
    }


    @Override
    public void callBackStatus(final DeviceInfo deviceInfo) {
        // Status callbacks advance the queue only when isUpdate() is true, and the status is still
        // passed on either way.
        if (deviceInfo.isUpdate() && connLinkedList != null && !connLinkedList.isEmpty())
            connectDevice(BluetoothService.this, connLinkedList.pop());
        if (null != mCallBack)
            mCallBack.callBackStatus(deviceInfo);
    }

    @Override
    public void callBackTemp(final DeviceInfo deviceInfo, final HashMap<String, Object> result) {
        // Any temperature result advances the queue, with no isUpdate() check.
        if(connLinkedList != null && !connLinkedList.isEmpty())
            connectDevice(this,connLinkedList.pop());
        if (null != mCallBack)
            mCallBack.callBackTemp(deviceInfo, result);
    }

    @Override
    public void callBackBattery(DeviceInfo deviceInfo, int battery) {
        Log.d("callBackBattery", "name:" + deviceInfo.getDeviceName() + " battery:" + battery);
        if (null != mCallBack)
            mCallBack.callBackBattery(deviceInfo, battery);
    }

    private IDataCallBack mCallBack;

    public void setmCallBack(IDataCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void callLocalData(DeviceInfo deviceInfo, HashMap<String, Object> result) {
        if (mCallBack != null)
            mCallBack.callLocalData(deviceInfo, result);
    }

    public BluetoothConnectManager getBluetoothConnectManager() {
        return bluetoothConnectManager;
    }


    public class MyBinder extends Binder {
        public BluetoothService getBluetoothService() {
            return BluetoothService.this;
        }
    }
}
