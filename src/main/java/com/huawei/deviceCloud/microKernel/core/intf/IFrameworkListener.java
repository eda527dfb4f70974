/*
 * Implementations receive framework events; the tests record each event's type and plugin name.
 */
package com.huawei.deviceCloud.microKernel.core.intf;

//启动过程中的事件监听
public interface IFrameworkListener {
	public void frameworkEvent(IFrameworkEvent event);
}
