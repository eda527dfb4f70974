package com.huawei.deviceCloud.microKernel.core.intf;

/**
 * Entry point of a plugin, named by "Activator" in its manifest.
 * The framework creates it when the plugin is activated.
 */
public interface IPluginActivator {
	/**
	 * Called when the plugin is started.
	 * 
	 * @param context
	 *            The plugin's own context.
	 */
	public void start(IPluginContext context) throws Exception;

	/**
	 * Called when the plugin is stopped.
	 * 
	 * @param context
	 *            The plugin's own context.
	 */
	public void stop(IPluginContext context) throws Exception;
}
