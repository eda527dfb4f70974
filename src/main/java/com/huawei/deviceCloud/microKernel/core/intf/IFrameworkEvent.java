/*
 * Event passed to framework listeners: a type code from the constants below and a plugin name.
 */
package com.huawei.deviceCloud.microKernel.core.intf;

//启动过程中的事件通知
public interface IFrameworkEvent {
	public static final int ALL_Plugin_STARTED = 1;
	public static final int ERROR = 2;
	public static final int PLUGIN_STARTED = 3;
	
	public int getType();
	public String getPluginName();
}
