/*
 * Parses a framed reply from the device into an event code and a payload, then decodes the payload
 * by code. A reply may arrive in several chunks: the constructor or addResponse appends each chunk
 * to rawList and reparses the whole buffer. dataArray is filled only once the buffered size equals
 * the frame length. Each getter checks code first; on a mismatch it logs the code and returns an
 * empty string or zero.
 */
package com.renmenia.android.bluetooth;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SerialportEvent {

	/* Event codes reported by the device */
	public static final byte TEST			= (byte)0xF0;
	
	public static final byte SYSTEM_ID 		= (byte)0x80;
	public static final byte FIRMWARE_VER	= (byte)0x81;
	public static final byte HARDWARE_VER	= (byte)0x82;
	public static final byte TEMP_MEAS 		= (byte)0x01;
	public static final byte TEMP_MODIF		= (byte)0x03;	
	
	public static final byte BATT_PERCENT	= (byte)0x02;
	public static final byte HIS_TOTAL 		= (byte)0x04;
	public static final byte HIS_DATA 		= (byte)0x05;
	public static final byte EVTCODE_CONN_STATUS = (byte)0x06;
	
	/**
	 * Keeps every chunk received across addResponse calls, so each parse sees the whole reply so
	 * far.
	 */
	private ArrayList<Byte> rawList=new ArrayList<Byte>();
	public boolean isFinish=true;
	public boolean isLegally=false;
	public int code=0;
	public int length=0;
	public byte[] dataArray;
	
	public SerialportEvent(byte[] bResult) {
		for (byte b : bResult) {
			rawList.add(b);
		}
		parseData();
	}
	public SerialportEvent() {
		code=0;
	}
	public void addResponse(byte[] bResult){
		for (byte b : bResult) {
			rawList.add(b);
		}
		parseData();
	}
	/**
	 * Needs at least nine buffered bytes, because index 8 is read unconditionally. Byte 0 is
	 * compared with MagicNumber, bytes 2–3 give the total frame length high byte first, byte 8 is
	 * the event code, and the payload starts at byte 9. Example: bytes 2–3 of 0x00,0x0C give a
	 * length of 12, so once 12 bytes are buffered dataArray holds bytes 9 to 11.
	 */
	private void parseData(){
		isLegally=SerialportOperation.MagicNumber==rawList.get(0);
		// code keeps the byte's sign, so 0x80 is stored as -128; it still equals SYSTEM_ID because
		// that constant widens the same way.
		code=rawList.get(8);
		int i=((rawList.get(2)&0xFF)*256);
		length=i+(rawList.get(3)&0xFF);
		// If more bytes than length are buffered, isFinish stays false and dataArray is not
		// rebuilt.
		isFinish=rawList.size()==length;
		if(isFinish){
			List<Byte> dataList=rawList.subList(9, rawList.size());
			dataArray=new byte[dataList.size()];
			
			for (int it = 0; it < dataList.size(); it++) {
				byte bData=dataList.get(it);
				dataArray[it]=bData;
			}
		}
	}
	/**
	 * Emits the payload bytes in reverse order as two-digit lowercase hex joined by colons; for
	 * example, a payload of {0x01,0xAB} gives "ab:01".
	 */
	public String getSystemId(){
		String rs="";
		if(code==SYSTEM_ID){
			StringBuffer sb=new StringBuffer();
			for (int it = dataArray.length-1; it >=0 ; it--) {
				byte bData=dataArray[it];
				String result=Integer.toHexString(bData&0xFF);
				if(result.length()==1){
					result="0"+result;
				}
				if(it>0){
					sb.append(result+":");
				}else{
					sb.append(result);
				}
				
			}
			rs=sb.toString();
		}else{
			Log.e("【getSystemId】","code:"+code);
		}
		return rs;
	}
	public String getFirmwareVersion(){
		String rs="";
		if(code==FIRMWARE_VER){
			// new String uses the platform default charset, and trim drops padding characters up
			// to space, such as trailing NULs.
			rs=new String(dataArray).trim();
		}else{
			Log.e("【getFirmwareVersion】","code:"+code);
		}
		return rs;
	}
	public String getHardwareVersion(){
		String rs="";
		if(code==HARDWARE_VER){
			rs=new String(dataArray).trim();
		}else{
			Log.e("【getHardwareVersion】","code:"+code);
		}
		return rs;
	}
	public int getCalibrateTemp(){
		int rs =0;
		if(code==TEMP_MODIF){
			// Little-endian 16-bit value: dataArray {0x2C,0x01} gives 1*256+44 = 300.
			rs = ((dataArray[1]&0xFF)*256) + (dataArray[0]&0xFF);
		}else{
			Log.e("【getCalibrateTemp】","code:"+code);
		}
		return rs;
	}
	public int getHistoryDataCount(){
		int rs =0;
		if(code==HIS_TOTAL){
			rs = ((dataArray[1]&0xFF)*256) + (dataArray[0]&0xFF);
		}else{
			Log.e("【getHistoryDataCount】","code:"+code);
		}
		return rs;
	}
	public int getHistoryDataSize(){
		int rs =0;
		if(code==HIS_TOTAL){
			// Same HIS_TOTAL payload as the count: bytes 2–3 hold this value little-endian, after
			// the count in bytes 0–1.
			rs = ((dataArray[3]&0xFF)*256) + (dataArray[2]&0xFF);
		}else{
			Log.e("【getHistoryDataSize】","code:"+code);
		}
		return rs;
	}
	public int getBattery(){
		int rs =0;
		if(code==BATT_PERCENT){
			rs = dataArray[0]&0xFF;
		}else{
			Log.e("【getBattery】","code:"+code);
		}
		return rs;
	}
}
