/*
 * Implementations receive service events, each with a type, a service name and that name's
 * services.
 */
package com.huawei.deviceCloud.microKernel.core.intf;

//服务注册和注销的监听
public interface IServiceListener {
	public void serviceChanged(IServiceEvent event);
}
