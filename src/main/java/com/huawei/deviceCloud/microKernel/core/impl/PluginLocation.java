package com.huawei.deviceCloud.microKernel.core.impl;

/**
 * Location of a plugin package: the path of its jar and its data directory.
 */
public final class PluginLocation {
	private String path;
	private String dataDir;

	public PluginLocation(String path, String dataDir) {
		this.path = path;
		this.dataDir = dataDir;
	}

	public final String getPath() {
		return this.path;
	}

	public final String getDataDir() {
		return this.dataDir;
	}
}
