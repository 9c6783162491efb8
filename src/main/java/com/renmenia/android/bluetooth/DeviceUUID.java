/*
 * GATT UUIDs used to find device services and characteristics. They cover a serial-port service
 * with three characteristics, an OAD service, a function service (name, history, time and
 * temperature calibration, sampling, battery, mode, block count), and the standard Device
 * Information service. Most are 16-bit short UUIDs placed on the Bluetooth base
 * 0000xxxx-0000-1000-8000-00805f9b34fb. The OAD values instead use their own full 128-bit base.
 */
package com.renmenia.android.bluetooth;

import java.util.UUID;

/**
 * Holds constants only. Every field is static final and fixed when the class loads.
 */
public class DeviceUUID {
	// 串口服务
	public final static UUID Service_Serialport = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
	// 串口特征
	public final static UUID Charact_Serialport01 = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");
	/**
	 * Shares its base with Charact_Serialport01. The three serial-port characteristics differ only
	 * in the 16-bit field: fec7, fec8 and fec9.
	 */
	public final static UUID Charact_Serialport02 = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");
	public final static UUID Charact_Serialport03 = UUID.fromString("0000fec9-0000-1000-8000-00805f9b34fb");
	// 订阅描述
	public final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	 // OAD服务
	 public final static UUID Service_OAD = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
	 /**
	  * Like Service_OAD, this is a full 128-bit value rather than a Bluetooth base UUID. Only the
	  * 16-bit field after the leading f000 changes.
	  */
	 public final static UUID Charact_Identify = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
	 /**
	  * Uses the same OAD base as Charact_Identify, with ffc2 in place of ffc1.
	  */
	 public final static UUID Charact_Block = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");


	//功能服务
	public final static UUID Service_Function = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	//用户自定义名字
	public final static UUID Charact_UserDefineName = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	//历史数据
	public final static UUID Charact_HistoryTemp = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	//时间校准
	public final static UUID Charact_TimeCalibration = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
	//采样通知
	public final static UUID Charact_SamplingNotify = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	//已读历史数据个数
	public final static UUID Charact_ReadCount = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
	//温度校准值
	public final static UUID Charact_TempCalibration = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");
	//当前电量
	public final static UUID Charact_Battery = UUID.fromString("0000fff8-0000-1000-8000-00805f9b34fb");
	//变更模式
	public final static UUID Charact_ChangeMode = UUID.fromString("0000fff9-0000-1000-8000-00805f9b34fb");
	//历史数据包个数
	public final static UUID Charact_BlockCount = UUID.fromString("0000fffa-0000-1000-8000-00805f9b34fb");



	//设备信息服务
	public final static UUID Service_Device = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	//系统ID
	public final static UUID Charact_SystemID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
	//固件版本号
	public final static UUID Charact_FirmwareRevision = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	//硬件版本号
	public final static UUID Charact_HardwareRevision = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");


}
