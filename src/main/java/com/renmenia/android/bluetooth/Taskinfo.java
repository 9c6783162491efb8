/*
 * One queued GATT job: the characteristic UUID, the service that holds it, and the bytes to send
 * for a write. isWrite defaults to false, so a new task is a read until setWrite is called. The
 * public fields and the accessors read and write the same values, and setValue keeps the caller's
 * array itself.
 */
package com.renmenia.android.bluetooth;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class Taskinfo {
	public UUID uuid;
	public BluetoothGattService gattService;
	public byte[] value;
	public boolean isWrite = false;
	public UUID getUuid() {
		return uuid;
	}
	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}
	public boolean isWrite() {
		return isWrite;
	}
	public boolean isRead() {
		
		return ! isWrite;
	}
	
	public void setRead() {
		this.isWrite = false;
	}
	public void setWrite() {
		this.isWrite = true;
	}
	public byte[] getValue() {
		return value;
	}
	public void setValue(byte[] value) {
		this.value = value;
	}
	public BluetoothGattService getGattService() {
		return gattService;
	}
	public void setGattService(BluetoothGattService gattService) {
		this.gattService = gattService;
	}
	
}
