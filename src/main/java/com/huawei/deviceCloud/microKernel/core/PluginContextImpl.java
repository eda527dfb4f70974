package com.huawei.deviceCloud.microKernel.core;

import android.content.Context;

import com.huawei.deviceCloud.microKernel.core.intf.IFrameworkListener;
import com.huawei.deviceCloud.microKernel.core.intf.IPluginContext;
import com.huawei.deviceCloud.microKernel.core.intf.IServiceListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class PluginContextImpl implements IPluginContext {
	private Plugin plugin = null;
	
	private MicroKernelFramework framework = null;
	
	private Set services = new HashSet();
	
	private Set serviceListeners = new HashSet();

    PluginContextImpl(MicroKernelFramework framework, Plugin plugin) {
        this.framework = framework;
        this.plugin = plugin;
    }
    
    /**
     * Get current plugin. 
     * Plugin can update their status by this method.
     * 
     * @return <code>Plugin</code>, current Plugin
    */
    public final Plugin getPlugin() {
        return plugin;
    }
    
    /**
     * Get plugins managed by the framework.
     * 
     * @return Plugins list
    */
    public final Plugin[] getPlugins() {
        return framework.getPlugins();
    }
    
    /**
     * Get the plugin with pluginname specified.
     * It can be used to communicate with other plugins.
     * 
     * @param pluginName
     * @return <code>Plugin</code>
    */
    public final Plugin getPlugin(String pluginName) {
        return framework.getPlugin(pluginName);
    }
    
    /**
     * Add a serviceListener to framework.
     * 
     * @param serviceListener
    */
    public final void addServiceListener(IServiceListener serviceListener) {
        if (!serviceListeners.contains(serviceListener)) {
            framework.addServiceListener(serviceListener);
            serviceListeners.add(serviceListener);
        }
    }
    
    /**
     * remove a serviceListener to framework.
     * 
     * @param serviceListener
    */
    public final void removeServiceListener(IServiceListener serviceListener) {
        if (serviceListeners.contains(serviceListener)) {
            framework.removeServiceListener(serviceListener);
            serviceListeners.remove(serviceListener);
        }
    }
    
    /**
     * Add a frameworkListener to framework.
     * 
     * @param frameworkListener
    */
    public final void addFrameworkListener(IFrameworkListener frameworkListener) {
        framework.addFrameworkListener(frameworkListener);
    }

    public final void removeFrameworkListener(IFrameworkListener listener) {
        framework.removeFrameworkListener(listener);
    }    
    
    /**
     * Remove all service listeners added by this context.
    */
    public final void removeAllServiceListener() {
        for (Iterator i = new HashSet(serviceListeners).iterator(); i.hasNext();) { 
            this.removeServiceListener((IServiceListener)i.next());
        }
    }
    
    public final void registerService(Object serviceName ,Object service ) {
        framework.registerService(this, serviceName, service);
        services.add(serviceName);
    }
    
    /**
     * Unregister all services called by current plugin.
     */
    public final void unRegisterAllService() {
        framework.unRegisterAllServices(this);
    }
    
    public final void unRegisterService(Object service) {
        framework.unRegisterService(this, service);
    }
    
    final Set getServices() {
        return services;
    }
 
    public final List getService(Object service) {
        return framework.getService(service);
    }
    
    public final Context getAppContext() {
        return framework.getContext();
    }
    
    public final Plugin installPlugin(Plugin plugin) {
        return framework.installPlugin(plugin);
    }
    
    public final MicroKernelFramework getFramework() {
        return framework;
    }
    
    /** 
     * Return an input stream for reading the named resource. For use only by plugins.
     * 
     * @param resourcePath
     * @return input stream of the resource, null if not found
     * @throws IOException
     */
    public final InputStream getResource(String resourcePath) throws IOException {
        Plugin plugin = getPlugin();
        
        InputStream tmp = null;

        if (plugin != null) {
            tmp = ResourceUtils.openPluginResource(plugin, resourcePath);
        }

        return tmp;
    }
    
    /**
     * Get the resource id in the project defined in the r class.
     * 
     * @param resourceType
     * @param resourceName
     * @return id
     */    
    public final int getResourceId(String resourceType, String resourceName) {
        return ResourceUtils.getResourceId(this.getAppContext(), resourceType, resourceName); 
    }
}
