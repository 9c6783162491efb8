/*
 * Holds a public device name and address pair set by the constructor.
 */
package com.renmenia.android.mode.data;

public class DeviceTag {
	public String name = "";
	public String address = "";

	public DeviceTag(String name, String address) {
		this.name = name;
		this.address = address;
	}
}
