package com.renmenia.android.view.data;

import com.renmenia.android.utils.Kit;

import java.util.ArrayList;

public class TempDot {

	//温度
	public Double temp = Double.MIN_VALUE;
	//湿度
	public Double humidity = Double.MIN_VALUE;
	//环境温度
	public Double envTemp = Double.MIN_VALUE;

	public Double MaxLeftTemp = Double.MIN_VALUE;
	public Double MaxRightTemp = Double.MIN_VALUE;

	//数据日期(时间)
	public Long date = 0L;

	public String modelcode = "";
	
	//记录传感器原始数据
	public ArrayList<Double> ldata = new ArrayList<Double>();
	public ArrayList<Double> rdata = new ArrayList<Double>();

    public Long notifyTime = 0L;

    //左边传感器原始数据
	public void setLeftData(ArrayList<String> strs) {
		// Clears the list but not MaxLeftTemp, so the maximum spans every call since creation; a
		// non-numeric string throws and leaves the list partly filled. Double.MIN_VALUE marks no
		// maximum yet, so the first reading replaces it even when it is zero or below.
		ldata.clear();
		for(String str : strs){
			Double data = Double.valueOf(str);
			ldata.add(data);
            if(MaxLeftTemp.equals(Double.MIN_VALUE) || MaxLeftTemp < data){
                MaxLeftTemp = data;
            }
		}
	}

	//右边传感器原始数据
	public void setRightData(ArrayList<String> strs) {
		rdata.clear();
		for(String str : strs){
			Double data = Double.valueOf(str);
			rdata.add(data);
            if(MaxRightTemp.equals(Double.MIN_VALUE) || MaxRightTemp < data){
                MaxRightTemp = data;
            }
		}
	}
	
	public String getTemp(){
		return Kit.formatDouble(temp + "", "#.00");
	}

	public String getHumidity(){
		return humidity.intValue() + "";
	}

	/**
	 * 创建一个空的实例, 用于占位
	 */
	public static TempDot createEmpty(Long date){
		TempDot dot = new TempDot();
		dot.date = date;
        dot.notifyTime = System.currentTimeMillis();
		return dot;
	}

	/**
	 * 判断实例是否是用于占位
	 */
	public static boolean isEmpty(TempDot dot){
		// Placeholder when null or temp is unset; Double.MIN_VALUE is the smallest positive
		// double, not a negative bound.
		return dot == null || dot.temp == null || dot.temp == Double.MIN_VALUE;
	}

}
