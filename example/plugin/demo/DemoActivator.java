package demo;

import com.huawei.deviceCloud.microKernel.core.intf.IPluginActivator;
import com.huawei.deviceCloud.microKernel.core.intf.IPluginContext;

/**
 * The demo plugin: offers one service while it is started.
 */
public class DemoActivator implements IPluginActivator {

	public static final String SERVICE = "demo.greeting";

	public void start(IPluginContext context) {
		context.registerService(SERVICE, "Hello from " + context.getPlugin().getName());
	}

	public void stop(IPluginContext context) {
		context.unRegisterService(SERVICE);
	}
}
