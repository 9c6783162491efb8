/*
 * Builds the command frames written to the device's serial-port characteristic. Every frame holds
 * MagicNumber and Version in bytes 0–1, its total length in bytes 2–3, CommandId1 and CommandId2
 * in bytes 4–5, 0 and Sequence2 in bytes 6–7, and the command code in byte 8. Frames without
 * parameters are 9 bytes long; frames with parameters are 13 bytes and carry them in bytes 9–12.
 * Each call returns a new array, and the upper length byte and byte 6 stay zero from array
 * initialisation.
 */
package com.renmenia.android.bluetooth;

import com.renmenia.android.utils.Kit;

public class SerialportOperation {

	/* 主端发到从端命令  */
	public static final byte SET_DEVICE_NAME			= (byte)0x01;
	public static final byte SET_DATETIME				= (byte)0x02; /* 时间校正 */
	public static final byte SET_TEMP_MODIF				= (byte)0x03; /* 温度校正 */
	public static final byte GET_TEMP_MODIF				= (byte)0x04; /* 读取校正温度 */
	public static final byte GET_HIS_TOTAL				= (byte)0x05; /* 读取历史数据总数 */
	public static final byte GET_HIS_DATA				= (byte)0x06; /* 读取历史数据 */
	public static final byte GET_CONN_STATUS			= (byte)0x08; /* 获取连接状态 */
	public static final byte BATT_PERCENT				= (byte)0x07; /* 电池电量 */
	public static final byte DEGRADE_CONN_FREQ			= (byte)0x09; /* 降低蓝牙连接频率 */

	public static final byte GET_SYSTEM_ID				= (byte)0x80;	/* 读取系统ID */
	public static final byte GET_FIRMWARE_VER			= (byte)0x81;	/* 读取固件版本 */
	public static final byte GET_HARDWARE_VER			= (byte)0x82;	/* 读取硬件版本 */

	public static final byte TEST						= (byte)0xF0; /* 测试指令 */
	
	/*	Serialport	*/
	public static final byte MagicNumber = (byte)0xFE;
	public static final byte Version = (byte)0x01;
	public static final byte Length_UpperByte = (byte)0x00;
	/**
	 * Low length byte for a frame with no parameters; it equals the 9-byte array size.
	 */
	public static final byte Length_LowerByte_Base = (byte)0x09;
	/**
	 * 13 = 9 header bytes + 4 parameter bytes, matching the 13-byte arrays.
	 */
	public static final byte Length_LowerByte_Param4 = (byte)0x0D;
	public static final byte CommandId1 = (byte)0x75;
	public static final byte CommandId2 = (byte)0x31;
	public static final byte Sequence1 = (byte)0x00;
	public static final byte Sequence2 = (byte)0x01;
	
	public static final int Max_HistoryData_Length = 40;
	
	public static byte[] getCalibrateTemp(){
		byte[] bValue=new byte[9];
		
		bValue[0] = MagicNumber;
		bValue[1] = Version;
		bValue[3] = Length_LowerByte_Base;
		bValue[4] = CommandId1;
		bValue[5] = CommandId2;
		bValue[7] = Sequence2; 
		bValue[8] = GET_TEMP_MODIF; 
		return bValue;
	}
	public static byte[] getHistoryDataCount(){
		byte[] bValue=new byte[9];
		
		bValue[0] = MagicNumber;
		bValue[1] = Version;
		bValue[3] = Length_LowerByte_Base;
		bValue[4] = CommandId1;
		bValue[5] = CommandId2;
		bValue[7] = Sequence2; 
		bValue[8] = GET_HIS_TOTAL; 
		return bValue;
	}
	/**
	 * Only bytes 9–10 carry startIndex; bytes 11–12 of the 4-parameter frame stay zero.
	 */
	public static byte[] getHistoryData(short startIndex){
		byte[] bStart=Kit.short2Byte(startIndex);
		byte[] bValue=new byte[13];
		
		bValue[0] = MagicNumber;
		bValue[1] = Version;
		bValue[3] = Length_LowerByte_Param4;
		bValue[4] = CommandId1;
		bValue[5] = CommandId2;
		bValue[7] = Sequence2;
		bValue[8] = GET_HIS_DATA;
		// Swaps the two bytes from Kit.short2Byte: its second byte goes to index 9 and its first
		// to index 10.
		bValue[9] = bStart[1];
		bValue[10] = bStart[0];		
		return bValue;
	}
	public static byte[] getSystemId(){
		byte[] bValue=new byte[9];
		
		bValue[0] = MagicNumber;
		bValue[1] = Version;
		bValue[3] = Length_LowerByte_Base;
		bValue[4] = CommandId1;
		bValue[5] = CommandId2;
		bValue[7] = Sequence2; 
		bValue[8] = GET_SYSTEM_ID; 
		return bValue;
	}
	public static byte[] getFirmwareVersion(){
		byte[] bValue=new byte[9];
		
		bValue[0] = MagicNumber;
		bValue[1] = Version;
		bValue[3] = Length_LowerByte_Base;
		bValue[4] = CommandId1;
		bValue[5] = CommandId2;
		bValue[7] = Sequence2; 
		bValue[8] = GET_FIRMWARE_VER; 
		return bValue;
	}
	public static byte[] getHardwareVersion(){
		byte[] bValue=new byte[9];
		
		bValue[0] = MagicNumber;
		bValue[1] = Version;
		bValue[3] = Length_LowerByte_Base;
		bValue[4] = CommandId1;
		bValue[5] = CommandId2;
		bValue[7] = Sequence2; 
		bValue[8] = GET_HARDWARE_VER; 
		return bValue;
	}
	public static byte[] getBattery(){
		byte[] bValue=new byte[9];
		
		bValue[0] = MagicNumber;
		bValue[1] = Version;
		bValue[3] = Length_LowerByte_Base;
		bValue[4] = CommandId1;
		bValue[5] = CommandId2;
		bValue[7] = Sequence2; 
		// This is this class's 0x07 command; the reply is tagged with
		// SerialportEvent.BATT_PERCENT, which is 0x02.
		bValue[8] = BATT_PERCENT;
		return bValue;
	}
	public static byte[] getLowFrequency(){
		byte[] bValue=new byte[9];
		
		bValue[0] = MagicNumber;
		bValue[1] = Version;
		bValue[3] = Length_LowerByte_Base;
		bValue[4] = CommandId1;
		bValue[5] = CommandId2;
		bValue[7] = Sequence2; 
		bValue[8] = DEGRADE_CONN_FREQ;
		return bValue;
	}
	/**
	 * Sends the seconds from Kit with the SET_DATETIME code.
	 */
	public static byte[] getCalibrateTime(long serverTimeOffset){
		// The four bytes from Kit.intToByteArray are copied in their given order into bytes 9–12,
		// unlike getHistoryData, which swaps its two bytes.
		int second = Kit.getSecondWithBaseTime(serverTimeOffset);
		byte[] bCalibration = Kit.intToByteArray(second);
		byte[] bValue=new byte[13];
		
		bValue[0] = MagicNumber;
		bValue[1] = Version;
		bValue[3] = Length_LowerByte_Param4;
		bValue[4] = CommandId1;
		bValue[5] = CommandId2;
		bValue[7] = Sequence2; 
		bValue[8] = SET_DATETIME;
		bValue[9] = bCalibration[0];
		bValue[10] = bCalibration[1];
		bValue[11] = bCalibration[2];
		bValue[12] = bCalibration[3];
		return bValue;
	}
}
