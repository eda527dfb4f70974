/*
 * Serializable bean describing one file entry, holding its operation, package name, version name
 * and code, source and destination paths, MD5 and size, all as strings. Only the source path is
 * set at construction; every other field stays null until its setter runs.
 */
package com.huawei.deviceCloud.microKernel.manager.update.info;

import java.io.Serializable;

public class ElementFile implements Serializable {
	/**
	 * String keys whose text matches the field names below; nothing in this class reads them.
	 */
	public static final String OPERATION = "operation";
	public static final String PACKAGE_NAME = "packageName";
	public static final String VERSION_NAME = "versionName";
	public static final String VERSION_CODE = "versionCode";
	public static final String SPATH = "spath";
	public static final String DPATH = "dpath";
	public static final String MD5 = "md5";
	public static final String SIZE = "size";
	private String operation;
	private String packageName;
	private String versionName;
	private String versionCode;
	private String spath;
	private String dpath;
	private String md5;
	/**
	 * Size is kept as text, so callers must parse it before doing any arithmetic with it.
	 */
	private String size;

	public ElementFile(String spath) {
		this.spath = spath;
	}

	public String getSpath() {
		return spath;
	}

	public void setSpath(String spath) {
		this.spath = spath;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public String getDpath() {
		return dpath;
	}

	public void setDpath(String dpath) {
		this.dpath = dpath;
	}

	public String getMD5() {
		return md5;
	}

	/**
	 * The getter and setter use MD5 in their names, while the field and the key constant use
	 * lowercase md5.
	 */
	public void setMD5(String MD5) {
		this.md5 = MD5;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
