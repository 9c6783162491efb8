/*
 * Holds one measurement to upload, with an id; getPure copies every field except id into a new
 * UploadDataPure.
 */
package com.renmenia.android.mode.data;

/**
 * 上传数据封装类
 * 
 */
public class UploadData {
    public Integer id = 0;
    public String deviceName = "";
    public String devicePart = "";
    public Integer userId = 0;
    public String cellphone = "";
    public Long measureTime = 0l;
    public Double temperature = 0d;
    public Double humidity       =0d;
    public Double roomTemperature=0d;
	
    /**
     * Builds the upload body without id; the assignments share the same immutable String and
     * boxed-number objects.
     */
    public UploadDataPure getPure(){
    	UploadDataPure up = new UploadDataPure();
    	up.deviceName = this.deviceName;
    	up.devicePart = this.devicePart;
    	up.userId = this.userId;
    	up.cellphone = this.cellphone;
    	up.measureTime = this.measureTime;
    	up.temperature = this.temperature;
    	up.humidity = this.humidity;
    	up.roomTemperature = this.roomTemperature;
    	return up;
    }
    
}
