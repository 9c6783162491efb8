/*
 * Static helpers that find a characteristic on a GATT service by UUID and then issue a read or
 * write on the given connection. The boolean returned says only that both the connection and the
 * characteristic were non-null, so a request was issued. It does not reflect what
 * readCharacteristic or writeCharacteristic returned. The value read arrives later through the
 * GATT callback.
 */
package com.renmenia.android.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ReadWriteHandler {

	public static boolean readCharstic(BluetoothGatt mBluetoothGatt,
			BluetoothGattCharacteristic charact) {

		boolean isSuccess=false;
		if(mBluetoothGatt!=null&&charact!=null){
			mBluetoothGatt.readCharacteristic(charact);
			isSuccess=true;
		}
		return isSuccess;
	}
	/**
	 * mBluetoothService must be non-null, because getCharacteristic is called on it before any
	 * check; a missing characteristic yields false from readCharstic.
	 */
	public static boolean readBattery(BluetoothGatt mBluetoothGatt,
			BluetoothGattService mBluetoothService){
		BluetoothGattCharacteristic charact = mBluetoothService
				.getCharacteristic(DeviceUUID.Charact_Battery);
		return readCharstic(mBluetoothGatt,charact);
	}
	public static boolean readDeviceBaseInfo(BluetoothGatt mBluetoothGatt,
			BluetoothGattService mBluetoothService,UUID uuid) {
		BluetoothGattCharacteristic charact = mBluetoothService
				.getCharacteristic(uuid);
		return readCharstic(mBluetoothGatt,charact);
	}
	 public static boolean writeCharstic(BluetoothGatt mBluetoothGatt,
				BluetoothGattCharacteristic charact) {
		 boolean isSuccess=false;
			if(mBluetoothGatt!=null&&charact!=null){
				mBluetoothGatt.writeCharacteristic(charact);
				isSuccess=true;
			}
			return isSuccess;
		}
	 /**
	  * mBluetoothService must be non-null, and the UUID must exist on it, because setValue runs on
	  * the looked-up characteristic before the null check in writeCharstic.
	  */
	 public static boolean writeCommCharstic(BluetoothGatt mBluetoothGatt,
				BluetoothGattService mBluetoothService,UUID uuid,byte[] value) {
			BluetoothGattCharacteristic charact = mBluetoothService
					.getCharacteristic(uuid);
			// The value is stored on the characteristic object, and writeCharacteristic sends
			// whatever value that object holds when it runs.
			charact.setValue(value);
			return writeCharstic(mBluetoothGatt,charact);
		}
}
