/*
 * Immutable carrier of a framework event: an IFrameworkEvent type code and the name of the plugin
 * it concerns, both fixed by the constructor.
 */
package com.huawei.deviceCloud.microKernel.core.impl;

import com.huawei.deviceCloud.microKernel.core.intf.IFrameworkEvent;

public final class PluginFrameworkEvent implements IFrameworkEvent {
	private String pluginName;
	private int type = -1;

	public PluginFrameworkEvent(int type, String pluginName) {
		this.type = type;
		this.pluginName = pluginName;
	}

	@Override
	public final int getType() {
		return this.type;
	}

	@Override
	public final String getPluginName() {
		return this.pluginName;
	}
}
