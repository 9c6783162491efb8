/*
 * Mutable record for one device: identity strings read from it, battery level, connection and
 * update flags, calibration state, and history download progress. String fields start as empty
 * strings, so the getters return null only if a setter stored null. clean resets the session state
 * but keeps identity, name, address and battery.
 */
package com.renmenia.android.bluetooth;

public class DeviceInfo {
	/**
	 * A battery value strictly below 10 counts as low. A value of exactly 10 does not.
	 */
	private final int LowBattery = 10;

	private String address = "";
	private String systemID = "";
	private String productModel = "";
	private String serialNum = "";
	private String firmwareVersion = "";
	private String hardwareVersion = "";
	private String manufacturerName = "";
	private String softWareVersion = "";
	private int battery;
	private String deviceName = "";
	private boolean isConnected = false;
	private boolean isUpdate = false;
	/**
	 * Tracked separately from isConnected, and cleared by clean along with it.
	 */
	private boolean connecting = false;
	private String imageId = "";
	private int calibrationValue = 0;
	private boolean calibrationValueUpload = false;
	private boolean dataDownloaded = false;
	private int historyDataCount = 0;
	private int historyDataSize = 0;
	/**
	 * Stored as a short, so the index can only reach 32767.
	 */
	private short historyDataDownloadIndex = 0;

	public DeviceInfo() {
	}

	/**
	 * Identity fields, deviceName, address and battery are left untouched.
	 */
	public void clean() {
		isConnected = false;
		connecting = false;
		isUpdate = false;
		imageId = "";
		historyDataCount = 0;
		historyDataSize = 0;
		historyDataDownloadIndex = 0;
		calibrationValue = 0;
		calibrationValueUpload = false;
		dataDownloaded = false;
	}
	public boolean isLowBattery() {
		return battery < LowBattery;
	}

	/**
	 * The comparison is exact and case-sensitive: "Thermometer_L" gives "left", "Thermometer_R"
	 * gives "right", and any other name gives "".
	 */
	public String getPart(){
		return deviceName.equals("Thermometer_L") ? "left" : deviceName.equals("Thermometer_R") ? "right" : "";
		
	}
	
	/**
	 * Returns the other image slot. After upper-casing, "a" or "A" gives "B", "b" or "B" gives
	 * "A", and anything else gives "".
	 */
	public String getUpdateImageId(){
		return imageId.toUpperCase().equals("A") ? "B" : imageId.toUpperCase().equals("B") ? "A" : "";
	}
	@Override
	public String toString() {
		return "设备名称"+deviceName+
				"--电量："+battery+
				"--系统ID: "+systemID+
				"--产品型号:"+productModel+
				"--序列号:"+serialNum+
				"--固件版本号:"+firmwareVersion+
				"--硬件版本号:"+hardwareVersion+
				"--软件版本号:"+softWareVersion+
				"--制造商名称:"+manufacturerName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSystemID() {
		return systemID;
	}

	public void setSystemID(String systemID) {
		this.systemID = systemID;
	}

	public String getProductModel() {
		return productModel;
	}

	public void setProductModel(String productModel) {
		this.productModel = productModel;
	}

	public String getSerialNum() {
		return serialNum;
	}

	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public String getManufacturerName() {
		return manufacturerName;
	}

	public void setManufacturerName(String manufacturerName) {
		this.manufacturerName = manufacturerName;
	}

	public String getSoftWareVersion() {
		return softWareVersion;
	}

	public void setSoftWareVersion(String softWareVersion) {
		this.softWareVersion = softWareVersion;
	}

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public boolean isUpdate() {
		return isUpdate;
	}

	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}
	public int getCalibrationValue() {
		return calibrationValue;
	}

	public void setCalibrationValue(int calibrationValue) {
		this.calibrationValue = calibrationValue;
	}

	public boolean isCalibrationValueUpload() {
		return calibrationValueUpload;
	}

	public void setCalibrationValueUpload(boolean calibrationValueUpload) {
		this.calibrationValueUpload = calibrationValueUpload;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public void setConnecting(boolean connecting) {
		this.connecting = connecting;
	}

	public boolean isDataDownloaded() {
		return dataDownloaded;
	}

	public void setDataDownloaded(boolean dataDownloaded) {
		this.dataDownloaded = dataDownloaded;
	}

	public int getHistoryDataCount() {
		return historyDataCount;
	}

	public void setHistoryDataCount(int historyDataCount) {
		this.historyDataCount = historyDataCount;
	}

	public int getHistoryDataSize() {
		return historyDataSize;
	}

	public void setHistoryDataSize(int historyDataSize) {
		this.historyDataSize = historyDataSize;
	}

	public short getHistoryDataDownloadIndex() {
		return historyDataDownloadIndex;
	}

	public void setHistoryDataDownloadIndex(short historyDataDownloadIndex) {
		this.historyDataDownloadIndex = historyDataDownloadIndex;
	}

}
