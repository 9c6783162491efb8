/*
 * Mutable holder for one curve point: its screen x and y and a temperature, with plain accessors
 * and no logic.
 */
package com.renmenia.android.view.data;

/**
 * 曲线上一个点的屏幕坐标及其温度值；Double.MIN_VALUE 表示无数据（断点）。
 */
public class TempPoint {

	private float x;
	private float y;
	/**
	 * Defaults to Double.MIN_VALUE, the no-data marker; being a boxed Double, setTempValue can
	 * also store null.
	 */
	private Double tempValue = Double.MIN_VALUE;

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public Double getTempValue() {
		return tempValue;
	}

	public void setTempValue(Double tempValue) {
		this.tempValue = tempValue;
	}
}
