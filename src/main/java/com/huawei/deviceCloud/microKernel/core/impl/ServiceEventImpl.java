/*
 * Holds the type code, service name and service list passed to the constructor; getServices
 * returns that same list object, the one ServiceDispatcher built for this event.
 */
package com.huawei.deviceCloud.microKernel.core.impl;

import com.huawei.deviceCloud.microKernel.core.intf.IServiceEvent;

import java.util.ArrayList;

public final class ServiceEventImpl implements IServiceEvent {
	private int type;
	private Object serviceName;
	private ArrayList services = null;

	public ServiceEventImpl(int type, ArrayList services, Object serviceName) {
		this.services = services;
		this.type = type;
		this.serviceName = serviceName;
	}

	@Override
	public final int getType() {
		return this.type;
	}

	@Override
	public final Object getServiceName() {
		return this.serviceName;
	}

	@Override
	public final ArrayList getServices() {
		return this.services;
	}
}
