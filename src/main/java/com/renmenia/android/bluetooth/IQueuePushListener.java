/*
 * Single hook a TaskQueue calls when queued GATT work should run.
 */
package com.renmenia.android.bluetooth;

public interface IQueuePushListener {
	public void executeTask();
}
