/*
 * Service change event: REGISTERED or UNREGISTERING, the service name, and the services the
 * dispatcher lists under it.
 */
package com.huawei.deviceCloud.microKernel.core.intf;

import java.util.ArrayList;

public interface IServiceEvent {
	public static final int REGISTERED = 1;
	public static final int UNREGISTERING = 2;

	public int getType();

	public Object getServiceName();

	public ArrayList getServices();
}
