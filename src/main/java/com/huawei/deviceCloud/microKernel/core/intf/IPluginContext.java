package com.huawei.deviceCloud.microKernel.core.intf;

import android.content.Context;

import com.huawei.deviceCloud.microKernel.core.MicroKernelFramework;
import com.huawei.deviceCloud.microKernel.core.Plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface IPluginContext {
	/**
	 * Get the plugin of this plugin context.
	 * 
	 * @return The plugin of this plugin context.
	 */
	Plugin getPlugin();

	/**
	 * Get the list of plugins in the current framework.
	 * 
	 * @return An array of plugins.
	 */
	public abstract Plugin[] getPlugins();

	public abstract Plugin getPlugin(String packageName);

	/**
	 * Add a plugin service listener.
	 * 
	 * @param serviceListener
	 *            The plugin service listener.
	 */
	public abstract void addServiceListener(IServiceListener serviceListener);

	/**
	 * Remove a plugin service listener.
	 * 
	 * @param serviceListener
	 *            The plugin service listener.
	 */
	public abstract void removeServiceListener(IServiceListener serviceListener);

	public abstract void addFrameworkListener(IFrameworkListener frameworkListener);
	/**
	 * Remove a framework listener.
	 * 
	 * @param frameworkListener
	 *            The framework listener.
	 */
	public abstract void removeFrameworkListener(IFrameworkListener frameworkListener);

	/**
	 * Remove all service listener.
	 */
	public abstract void removeAllServiceListener();

	
	
	public abstract void registerService(Object serviceName, Object service);
	
	public abstract void unRegisterAllService();
	
	public abstract void unRegisterService(Object serviceName);

	public abstract List getService(Object serviceName);

	public abstract Context getAppContext();

	public abstract Plugin installPlugin(Plugin plugin);

	/**
	 * Get the {@link MicroKernelFramework} of this plugin context.
	 * 
	 * @return The {@link MicroKernelFramework} of this plugin context.
	 */
	public abstract MicroKernelFramework getFramework();
	
	public abstract InputStream getResource(String resourceName) throws IOException;

	public abstract int getResourceId(String resourceType, String resourceName);

}
