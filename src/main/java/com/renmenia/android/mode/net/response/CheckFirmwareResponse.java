/*
 * Common response that carries a CheckFirmware result created at construction.
 */
package com.renmenia.android.mode.net.response;

import com.renmenia.android.mode.net.entity.CheckFirmware;

public class CheckFirmwareResponse extends CommonResponse {

	public CheckFirmware result = new CheckFirmware();
}
