/*
 * Keeps a registry of services keyed by service name and, within each name, by the plugin context
 * that registered them, and notifies every listener after each change. registerService and
 * unregisterService change the nested serviceMap. flattenServices then builds a fresh list of
 * every service still under that name, and notifyListeners wraps it in one event shared by all
 * listeners. getServices reads the same map without notifying anyone.
 */
package com.huawei.deviceCloud.microKernel.core;

import com.huawei.deviceCloud.microKernel.core.impl.ServiceEventImpl;
import com.huawei.deviceCloud.microKernel.core.intf.IServiceEvent;
import com.huawei.deviceCloud.microKernel.core.intf.IServiceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

//用于服务的注册和注册通知
final class ServiceDispatcher {
	/**
	 * Because this is a set, adding the same listener twice still gives one notification per
	 * event.
	 */
	private Set listeners = new HashSet();
	// 服务名 -> {插件上下文: [服务1, 服务2, ...]}，一个插件可以在同一服务名下注册多个服务
	private Map serviceMap = new HashMap();

	final void addListener(IServiceListener listener) {
		listeners.add(listener);
	}

	final void removeListener(IServiceListener listener) {
		listeners.remove(listener);
	}

	// 根据服务名获取对应的所有服务实例，可能来自多个插件。有可能注册多个服务名
	final ArrayList getServices(Object serviceName) {
		ArrayList servicesList = null;
		if (serviceMap.containsKey(serviceName)) {
			Map m = (Map) serviceMap.get(serviceName);
			servicesList = flattenServices(m);
		}

		// Null when the name was never registered. The name is never removed from the map, so once
		// every context has unregistered it this returns an empty list instead.
		return servicesList;
	}

	// 一个插件可以注册多个服务名
	final void registerService(PluginContextImpl context, Object serviceName,
			Object service) {
		Map m = null;
		// 是否已存在该服务名称的服务
		if (!serviceMap.containsKey(serviceName)) {
			ArrayList l = new ArrayList();
			l.add(service);
			m = new HashMap();
			m.put(context, l);
		} else {
			m = (Map) serviceMap.get(serviceName);
			if (m.containsKey(context)) {
				ArrayList list = (ArrayList) m.get(context);
				list.add(service);
			} else {
				ArrayList l = new ArrayList();
				l.add(service);
				m.put(context, l);
			}
		}
		// The event sent below carries every service under this name from all contexts, not just
		// the one just added.
		serviceMap.put(serviceName, m);
		// 逐个通知listener
		notifyListeners(serviceName, flattenServices(m),
				ServiceEventImpl.REGISTERED);
	}

	// 取消服务注册
	final void unregisterService(PluginContextImpl context, Object serviceName) {

		Map m = null;
		if (serviceMap.containsKey(serviceName)) {
			m = (Map) serviceMap.get(serviceName);
			if (m.containsKey(context)) {
				// All services this context registered under the name are dropped together. The
				// event then lists only what other contexts still hold, and no event is sent when
				// the context had registered nothing here.
				m.remove(context);
				// 逐个通知listener
				notifyListeners(serviceName, flattenServices(m),
						ServiceEventImpl.UNREGISTERING);
			}
			serviceMap.put(serviceName, m);
		}

	}

	private static ArrayList flattenServices(Map servicesMap) {
		ArrayList flattedServices = new ArrayList();
		Iterator it = servicesMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			ArrayList list = (ArrayList) entry.getValue();
			for (Object service : list) {
				// 多个插件可注册同一名称的服务
				flattedServices.add(service);
			}
		}
		return flattedServices;
	}

	private void notifyListeners(Object serviceName, ArrayList services,
			int serviceType) {

		IServiceEvent serviceEvent = new ServiceEventImpl(serviceType, services,
				serviceName);

		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			IServiceListener listener = (IServiceListener) it.next();
			listener.serviceChanged(serviceEvent);
		}
	}
}
