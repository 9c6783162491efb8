/*
 * Splits a 16-bit value into high and low bytes and joins two bytes back; masking keeps a negative
 * byte's sign bits out of the result.
 */
package com.renmenia.android.utils;

/**
 * OAD 固件升级用的 16 位拆分与拼合
 */
public class Conversion {

	public static short buildUint16(byte hi, byte lo) {
		return (short) (((hi & 0xFF) << 8) | (lo & 0xFF));
	}

	public static byte loUint16(short v) {
		return (byte) (v & 0xFF);
	}

	public static byte hiUint16(short v) {
		return (byte) ((v >> 8) & 0xFF);
	}
}
