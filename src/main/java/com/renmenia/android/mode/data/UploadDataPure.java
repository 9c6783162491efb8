/*
 * Carries UploadData's measurement fields without id; UploadData.getPure fills it field by field.
 */
package com.renmenia.android.mode.data;

public class UploadDataPure{
	public String deviceName = "";
	public String devicePart = "";
	public Integer userId = 0;
	public String cellphone = "";
	public Long measureTime = 0l;
	public Double temperature = 0d;
	public Double humidity       =0d;
	public Double roomTemperature=0d;
}
