/*
 * Framework listener that only writes each event's type and plugin name to the Manager's shared
 * debug logger; the Manager it holds is not used by the handler.
 */
package com.huawei.deviceCloud.microKernel.manager;

import com.huawei.deviceCloud.microKernel.core.intf.IFrameworkEvent;
import com.huawei.deviceCloud.microKernel.core.intf.IFrameworkListener;

final class ManagerFrameworkListener implements IFrameworkListener {
	final Manager manager;

	ManagerFrameworkListener(Manager manager) {
		this.manager = manager;
	}

	@Override
	public final void frameworkEvent(IFrameworkEvent event) {
		Manager.logger.d("Framework event ", event.getType(), ", plugin ",
				event.getPluginName());
	}
}
