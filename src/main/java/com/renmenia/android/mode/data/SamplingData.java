package com.renmenia.android.mode.data;

/**
 * 数据上云
 */
public class SamplingData {
	/** 测量值 */
	private Double nowTemp;
	/* 设备的名称 */
	private String deviceName;
	/* 人体部位 */
	private String devicePart;
	/* 用户名 */
	private String userName;
	/* 用户ID */
	private String userID;
	/* 客户端时间 */
	private Long clientTime;
	/* 湿度 */
	private Double humidity;
	/* 环境温度 */
	private Double roomTemperature;

	/**
	 * Every field starts at zero or empty; a clientTime of 0 means it was never set.
	 */
	public SamplingData() {
		nowTemp = 0d;

		deviceName = "";

		devicePart = "";

		userName = "";

		userID = "";

		clientTime = 0l;

		humidity = 0d;

		roomTemperature = 0d;
	}

	/**
	 * @return nowTemp
	 */
	public Double getNowTemp() {
		return nowTemp;
	}

	/**
	 * @param nowTemp
	 *            the nowTemp to set
	 */
	public void setNowTemp(Double nowTemp) {
		// Accepts null, which later getters return as is.
		this.nowTemp = nowTemp;
	}

	/**
	 * @return deviceName
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * @param deviceName
	 *            the deviceName to set
	 */
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * @return devicePart
	 */
	public String getDevicePart() {
		return devicePart;
	}

	/**
	 * @param devicePart
	 *            the devicePart to set
	 */
	public void setDevicePart(String devicePart) {
		this.devicePart = devicePart;
	}

	/**
	 * @return userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName
	 *            the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return userID
	 */
	public String getUserID() {
		return userID;
	}

	/**
	 * @param userID
	 *            the userID to set
	 */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	/**
	 * @return clientTime
	 */
	public Long getClientTime() {
		return clientTime;
	}

	/**
	 * @param clientTime
	 *            the clientTime to set
	 */
	public void setClientTime(Long clientTime) {
		// Milliseconds value expected, matching DetectData times.
		this.clientTime = clientTime;
	}

	/**
	 * @return humidity
	 */
	public Double getHumidity() {
		return humidity;
	}

	/**
	 * @param humidity
	 *            the humidity to set
	 */
	public void setHumidity(Double humidity) {
		this.humidity = humidity;
	}

	/**
	 * @return roomTemperature
	 */
	public Double getRoomTemperature() {
		return roomTemperature;
	}

	/**
	 * @param roomTemperature
	 *            the roomTemperature to set
	 */
	public void setRoomTemperature(Double roomTemperature) {
		this.roomTemperature = roomTemperature;
	}

}
