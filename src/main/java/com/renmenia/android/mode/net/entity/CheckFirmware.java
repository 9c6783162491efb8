/*
 * Serializable firmware-check result with getter and setter pairs over a force flag, the latest
 * firmware string, a description, an update token and four strings named by side and letter. Every
 * string field starts empty and the flag starts false, so an instance that is never filled returns
 * no nulls from its getters. CheckFirmwareResponse carries one instance as its result.
 */
package com.renmenia.android.mode.net.entity;

import java.io.Serializable;

public class CheckFirmware implements Serializable {

	/**
	 * A fixed version ID keeps serialized instances readable after recompiling, as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = -2564446814788755895L;

	private boolean forced = false;

	private String latestFirmware = "";

	private String desc = "";

	private String updateToken = "";

	private String left_a_md5 = "";

	private String left_b_md5 = "";

	private String right_a_md5 = "";

	private String right_b_md5 = "";

	public boolean isForced() {
		return forced;
	}

	public void setForced(boolean forced) {
		this.forced = forced;
	}

	public String getLatestFirmware() {
		return latestFirmware;
	}

	public void setLatestFirmware(String latestFirmware) {
		this.latestFirmware = latestFirmware;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getUpdateToken() {
		return updateToken;
	}

	public void setUpdateToken(String updateToken) {
		this.updateToken = updateToken;
	}

	public String getLeft_a_md5() {
		return left_a_md5;
	}

	public void setLeft_a_md5(String left_a_md5) {
		this.left_a_md5 = left_a_md5;
	}

	public String getLeft_b_md5() {
		return left_b_md5;
	}

	public void setLeft_b_md5(String left_b_md5) {
		this.left_b_md5 = left_b_md5;
	}

	public String getRight_a_md5() {
		return right_a_md5;
	}

	public void setRight_a_md5(String right_a_md5) {
		this.right_a_md5 = right_a_md5;
	}

	public String getRight_b_md5() {
		return right_b_md5;
	}

	public void setRight_b_md5(String right_b_md5) {
		this.right_b_md5 = right_b_md5;
	}

}
