/*
 * Plain device record: MAC, hardware and firmware versions, two integer check values, device part,
 * platform and app version.
 */
package com.renmenia.android.mode.net.entity;

public class HardwareInfo {
	
	public String mac = "";
	
	public String hardwareVersion = "";
	
	public String firmwareVersion = "";
	
	public int originalCheckValue = 0;
	
	public int currentCheckValue = 0;
	
	public String devicePart = "";
	
	public String platform = "";
	
	public String appversion = "";
	
}
