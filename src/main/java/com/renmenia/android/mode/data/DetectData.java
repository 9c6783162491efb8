/*
 * Decodes one raw sensor frame into a seconds counter, a temperature, a humidity and an optional
 * ambient temperature. The constructor parses everything once, and the getters round the stored
 * values with the "#.00" pattern.
 */
package com.renmenia.android.mode.data;

import android.util.Log;

import com.renmenia.android.utils.Kit;

public class DetectData {
	private long second = 0;
	private double temperature = 0;// 摄氏度
	private double humidity = 0;// 百分比
	private double envTemp = 0;// 环境温度，摄氏度
	private boolean isInitSuccess = false;
	private long samplingTime;
	// 纠正时，超过43的数值会以43表示
	private final double MaxTemp = 43.0;

	private static final double BaseTemp = 44.77;

	public DetectData(byte[] rawData) {
		// Frames shorter than eight bytes are logged and rejected.
		if (rawData.length >= 8) {
			// A frame that opens with four 0xFF bytes is a start marker, and the constructor
			// returns before samplingTime is set.
			if (rawData[0] == -1 && rawData[1] == -1 && rawData[2] == -1
					&& rawData[3] == -1) {// 起始数据
				isInitSuccess = false;
				return;
			} else {
				second = (rawData[3] & 0xff) * 256 * 256 * 256 // 4个字节
				+ ((rawData[2] & 0xff)) * 256 * 256 + ((rawData[1] & 0xff)) * 256
						+ (rawData[0] & 0xff);

				// Low byte first. For example, Rs = 1000 gives 44.77 + 0.01157 × (0.093777 − 1) ×
				// 1000 ≈ 34.29.
				double Rs = (rawData[4] & 0xff)
						+ (rawData[5] & 0xff) * 256;
				temperature = BaseTemp + 0.01157 * (9.3777e-05 * Rs - 1)
						* Rs;

				int rawHumidity = ((rawData[6] & 0xff))
						+ (rawData[7] & 0xff)
						* 256;
				// Clears the two low bits, so 0x1003 reads as 0x1000.
				rawHumidity = rawHumidity & 0xfffc;
				// Scale of 100/52428.8 with an offset of -6; rawHumidity = 52428 gives about 94.
				humidity = 0.0019073486328125 * rawHumidity - 6;
				// Bytes 8–9 hold the ambient temperature in thousandths, so 25000 gives 25.0;
				// without them it stays 0.
				if (rawData.length >= 10) {
					double rawEnvTemp = ((rawData[8] & 0xff))
							+ (rawData[9] & 0xff) * 256;
					envTemp = rawEnvTemp / 1000;
				} else {
					envTemp = 0;
				}
				// Readings above MaxTemp are clamped, and either branch marks the frame valid.
				if (temperature > MaxTemp) {
					temperature = MaxTemp;
					isInitSuccess = true;
				} else
					isInitSuccess = true;
			}
		} else {
			isInitSuccess = false;
			Log.e("\u3010DetectData\u3011", "Error length, rawData:"
					+ Kit.byte2List(rawData));
		}

		samplingTime = getTime();
	}

	public boolean IsInitSuccess() {
		return isInitSuccess;
	}

	/**
	 * 根据原始值计算温度
	 */
	public static String countData(int rawData) {
		// Same conversion as the constructor, applied to a raw value passed in directly.
		double temp = BaseTemp + 0.01157
				* (9.3777e-05 * rawData - 1) * rawData;
		return Kit.formatDouble(temp + "", "#.00");
	}

	/**
	 * 获取摄氏度温度
	 */
	public double getTemperature() {
		return Kit.formatDouble(temperature, "#.00");
	}

	/**
	 * 获取湿度百分比
	 */
	public double getHumidity() {
		return Kit.formatDouble(humidity, "#.00");
	}

	/**
	 * 获取环境温度摄氏度
	 */
	public double getEnvTemp() {
		return Kit.formatDouble(envTemp, "#.00");
	}

	/**
	 * Adds the frame's seconds, converted to milliseconds, to Kit.getBaseTime().
	 */
	public long getTime() {
		return Kit.getBaseTime() + second * 1000;
	}

	public Long getSamplingTime() {
		return samplingTime;
	}
}
