/*
 * Holds a FIFO of pending GATT read and write jobs (Taskinfo) and tracks progress in state.
 * Builder methods create a task for a characteristic UUID, mark it as a read or a write, and
 * attach the service and any bytes to write. Builders only enqueue; startTask or addTaskExecute
 * ask the listener to run the work. The runner pulls jobs with getTask, which moves state to START
 * and then to FINISH once the queue is empty. addTaskForSerialport uses the service stored by
 * setServiceSerialport, so that must be called first.
 */
package com.renmenia.android.bluetooth;

import android.bluetooth.BluetoothGattService;

import com.renmenia.android.utils.Kit;

import java.util.LinkedList;
import java.util.UUID;

public class TaskQueue {
	
	/**
	 * Stays null until buildTaskForReadDeviceInfo, getTask or finishTask assigns it.
	 */
	public QueueState state;
	/**
	 * add appends at the tail and poll takes from the head, so tasks run in insertion order.
	 */
	private LinkedList<Taskinfo> uuidTask=new LinkedList<Taskinfo>();
	/**
	 * Set false by the first finish and cleared only through setFirst.
	 */
	private boolean isFirst=true;	
	private UUID[] uuids;
	private IQueuePushListener mIQueuePushListener;
	
	BluetoothGattService serviceSerialport = null;
	public enum QueueState {
		INITIALIZE, START, FINISH
	}
	public TaskQueue(IQueuePushListener listener) {
		// Device-info reads are queued in this order: system ID, firmware revision, hardware
		// revision.
		this.uuids=new UUID[] {
				DeviceUUID.Charact_SystemID,
				DeviceUUID.Charact_FirmwareRevision,
				DeviceUUID.Charact_HardwareRevision };
		mIQueuePushListener=listener;
	}
	/**
	 * Drops pending tasks but leaves state and isFirst unchanged.
	 */
	public void clear(){
		uuidTask.clear();
	}
	public void buildTaskForReadDeviceInfo(BluetoothGattService service) {
		Taskinfo taskinfo;
		for(int i=0;i<uuids.length;i++){
			taskinfo = new Taskinfo();
			taskinfo.setRead();
			taskinfo.setUuid(uuids[i]);
			taskinfo.setGattService(service);
			addTask(taskinfo);
		}
		// Set after enqueueing, which overwrites whatever a previous run left.
		state=QueueState.INITIALIZE;
	}
	/**
	 * Returns the head task, or null when the queue is empty. Taking the last task already sets
	 * FINISH, so FINISH means nothing is left queued, not that the returned task has completed.
	 * For example, with one task queued the call returns it and state becomes FINISH.
	 */
	public Taskinfo getTask() {
		Taskinfo info=null;
		if(!uuidTask.isEmpty()){
			state=QueueState.START;
			info=uuidTask.poll();
			if(this.isEmpty()){
				finishTask();
			}
		}else{
			finishTask();
		}
		return info;
	}
	public int getSize(){
		return uuidTask.size();
	}
	public void finishTask() {
		state=QueueState.FINISH;
		if (isFirst) {
			isFirst = false;
		}
	}

	public boolean isEmpty() {
		return uuidTask.isEmpty();
	}
	public void addTask(Taskinfo info) {
		uuidTask.add(info);
	}
	/**
	 * Appends the task and at once asks the listener to run; with no listener the task just waits
	 * in the queue.
	 */
	public void addTaskExecute(Taskinfo info) {
		addTask(info);
		if(mIQueuePushListener!=null){
			mIQueuePushListener.executeTask();
		}
	}
	public void startTask(){
		if(mIQueuePushListener!=null){
			mIQueuePushListener.executeTask();
		}
	}
	public boolean isFirst() {
		return isFirst;
	}
	public void setFirst(boolean isFirst) {
		this.isFirst = isFirst;
	}
	public void buildTaskForReadBattery(BluetoothGattService service) {
		Taskinfo  taskinfo = new Taskinfo();
		taskinfo.setGattService(service);
		taskinfo.setUuid(DeviceUUID.Charact_Battery);
		taskinfo.setRead();
		addTask(taskinfo);
	}
	public void buildTaskForCalibrateTime(BluetoothGattService service,
			long serverTimeOffset) {
		
		// The seconds value is written as four bytes straight to the time-calibration
		// characteristic, not wrapped in a serial-port frame.
		int second = Kit.getSecondWithBaseTime(serverTimeOffset);
		byte[] timeCalibration = Kit.intToByteArray(second);
		Taskinfo taskinfo = new Taskinfo();
		taskinfo.setUuid(DeviceUUID.Charact_TimeCalibration);
		taskinfo.setWrite();
		taskinfo.setGattService(service);
		taskinfo.setValue(timeCalibration);
		addTask(taskinfo);
	}
	public void buildTaskForReadTempCalibration(BluetoothGattService service) {
		Taskinfo taskinfo = new Taskinfo();
		taskinfo.setGattService(service);
		taskinfo.setUuid(DeviceUUID.Charact_TempCalibration);
		taskinfo.setRead();
		addTask(taskinfo);
	}
	public void buildTaskForReadHistoryDataCount(BluetoothGattService service) {
		Taskinfo taskinfo = new Taskinfo();
		taskinfo.setUuid(DeviceUUID.Charact_ReadCount);
		taskinfo.setWrite();
		taskinfo.setGattService(service);
		byte[] b = { (byte) 0xff,(byte) 0xfe };
		taskinfo.setValue(b);
		addTask(taskinfo);
	}
	public void buildTaskForReadTemp(BluetoothGattService service) {
		Taskinfo taskinfo = new Taskinfo();
		taskinfo.setGattService(service);
		taskinfo.setUuid(DeviceUUID.Charact_SamplingNotify);
		taskinfo.setRead();
		addTask(taskinfo);
	}
	/**
	 * The array is stored without copying, so changing it before the task runs changes what is
	 * written.
	 */
	public void buildTaskForSetHistoryDataIndex(BluetoothGattService service,
			byte[] readCountByte) {
		Taskinfo readCount = new Taskinfo();
		readCount.setUuid(DeviceUUID.Charact_ReadCount);
		readCount.setWrite();
		readCount.setGattService(service);
		readCount.setValue(readCountByte);
		addTask(readCount);
	}
	public void buildTaskForReadHistoryData(BluetoothGattService service) {
		Taskinfo readTemp = new Taskinfo();
		readTemp.setUuid(DeviceUUID.Charact_HistoryTemp);
		readTemp.setRead();
		readTemp.setGattService(service);
		addTask(readTemp);
	}
	public void buildTaskForReadImageInfo(BluetoothGattService service) {
		byte[] bValue = { (byte) 0xfd};
		Taskinfo taskinfo = new Taskinfo();
		taskinfo.setUuid(DeviceUUID.Charact_Identify);
		taskinfo.setWrite();
		taskinfo.setGattService(service);
		taskinfo.setValue(bValue);
		addTask(taskinfo);
	}
	/**
	 * Same target as buildTaskForReadImageInfo; only the single byte written differs.
	 */
	public void buildTaskForReadBlockCount(BluetoothGattService service) {
		byte[] bValue = { (byte) 0xfa};
		Taskinfo taskinfo = new Taskinfo();
		taskinfo.setUuid(DeviceUUID.Charact_Identify);
		taskinfo.setWrite();
		taskinfo.setGattService(service);
		taskinfo.setValue(bValue);
		addTask(taskinfo);
	}
	/**
	 * Uses serviceSerialport as it is at call time; if setServiceSerialport has not run, the task
	 * carries a null service.
	 */
	public void addTaskForSerialport(byte[] values){
		Taskinfo taskinfo = new Taskinfo();
		taskinfo.setUuid(DeviceUUID.Charact_Serialport01);
		taskinfo.setWrite();
		taskinfo.setGattService(serviceSerialport);
		taskinfo.setValue(values);
		addTask(taskinfo);
	}
	public void setServiceSerialport(BluetoothGattService serviceSerialport) {
		this.serviceSerialport = serviceSerialport;
	}
}
