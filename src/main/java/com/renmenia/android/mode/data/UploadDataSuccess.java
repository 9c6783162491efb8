/*
 * Identifies an uploaded reading by its measureTime and devicePart.
 */
package com.renmenia.android.mode.data;

/**
 * 上传数据成功后返回的数据
 * 
 */
public class UploadDataSuccess {
	public Long measureTime = 0l;
	public String devicePart = "";
}
