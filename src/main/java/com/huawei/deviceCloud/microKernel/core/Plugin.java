package com.huawei.deviceCloud.microKernel.core;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.huawei.deviceCloud.microKernel.core.impl.PluginLocation;
import com.huawei.deviceCloud.microKernel.core.intf.IPluginActivator;
import com.huawei.deviceCloud.microKernel.core.intf.IPluginContext;
import com.huawei.deviceCloud.microKernel.util.EXLogger;
import com.huawei.deviceCloud.microKernel.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The Plugin class.
 *
 */
public final class Plugin  {
	
	private static final EXLogger LOGGER = EXLogger.getInstance();
	
	private MicroKernelFramework framework = null;
	
	/**
	 * Represent the resource manager of plugin, it can be null.
	 */
	private AssetManager assets ;
	
	/**
	 * Represent the resource of plugin, it can be null.
	 */
	private Resources resources;
	
	/**
	 * Activator of the plugin, null if none is created.
	 */
	private IPluginActivator activator = null;
	
	private IPluginContext context = null;
	
	private ClassLoader classLoader;
	
	/* Manifest entries such as Name, Version, Activator and Type. */
	private Map manifest = new HashMap();
	
	/**
	 * Represent the plugin package location, include path of jar and data path.
	 */
	private PluginLocation pluginPackage = null;

	private ArrayList loadedClasses = new ArrayList();
	
	private int state;//1: uninstalled, 2: started, 3: resolved; only a resolved plugin gets activated
	
	/**
	 * Constructor of Plugin object.
	 * The initial state is uninstalled (1).
	 * 
	 * @param framework
	 * @param pluginPackage
	 */
	public Plugin(MicroKernelFramework framework, PluginLocation pluginPackage) {
		this.framework = framework;
		this.pluginPackage = pluginPackage;
		
		manifest = Util.getManifest(pluginPackage.getPath());
		LOGGER.d("Plugin manifest:",  manifest);
		
		this.state = 1; // initial plugin state
	}
	
	public Plugin() {
	    
	}
	
	/**
	 * 已加载的类
	 * add Loaded Class
	 */
	final void addLoadedClass(Class newClass) {
		loadedClasses.add(newClass);
	}
	
	/**
	 * Get the class loader of the plugin.
	 */
	public final ClassLoader getClassLoader()
	{
	    return classLoader;
	}
	
	/**
	 * 
	 * 
	 * @param resources
	 */
	final void setResources( Resources resources ) {
		this.resources = resources;
	}
	
	final void setAssets( AssetManager assets ) {
		this.assets = assets;
	}
	
	final String getPath() {
		return pluginPackage.getPath();
	}
	
	final String getDataDir() {
		return pluginPackage.getDataDir();
	}
	
	/**
	 * get plugin state.
	 */
	public final int getState() {
		return state;
	}
	
	/**
	 * set plugin state.
	 */
	final void setState(int state) {
		this.state = state;
	}

	/**
	 *  Get the plugin name.
	 * @return "Name"
	 */
	public final String getName() {
		return (String)manifest.get("Name");
	}
	/**
	 * Get the version of plugin.
	 * 
	 * @return "Version"
	 */
	public final String getVersion() {
		return (String)manifest.get("Version");
	}
	
	/**
	 * Get the activator class of plugin.
	 * 
	 * @return "Activator"
	 */
	public final String getActivatorName() {
		return (String)manifest.get("Activator");
	}

	final boolean hasActivator() { //判断Plugin是否有Activator
		if (this.getActivatorName().equals("")) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Get type of plugin.
	 * 
	 * @return "Type"
	 */
	public final String getType() {
		return (String)manifest.get("Type");
	}
	
	/**
	 * Get the plugin activator class.
	 * 
	 * @return IPluginActivator
	 */
	public final IPluginActivator getActivator() {
		return activator;
	}
	
	/**
	 * only called by framework.
	 * 
	 * @param activator
	 */
	final void setActivator(IPluginActivator activator) {
		this.activator = activator;
	}
	
	/**
	 * only called by framework.
	 * 
	 * @param context
	 */
	final void setContext(IPluginContext context) {
		this.context = context;
	}
	
	/**
	 * Get the plugin context.
	 * 
	 * @return IPluginContext
	 */
	public final IPluginContext getPluginContext() {
		return context;
	}
	
	/**
	 * activate plugin by framework with the flow:</p>
	 * <p>1)load plugin class </p>
	 * <p>2)add resource manager </p>
	 * <p>3)instantiate activator object </p>
	 * <p>4)set started state </p>
	 * <p>5)fire framework event </p>
	 */
	public final void activate() {
		this.framework.activatePlugin(this);
	}
	
	/**
	 * deactivate plugin by framework with the flow:</p>
	 * <p>1)call activator's stop method </p>
	 * <p>2)cleanup the activator and plugin state </p>
	 * <p>3)set resolved state </p>
	 */
	public final void deactivate() {
		MicroKernelFramework.stopPlugin(this);
	}
	
	/**
     * plugin information is as follows.
     * @return "PluginName: " <small>pluginname</small> "   version: " <small>version</small>
     */
	@Override
	public final String toString() {
		return new StringBuilder("PluginName: ").append(this.getName()).append("   version: ").append(this.getVersion())
		.toString();
	}

	final void setClassLoader(ClassLoader classloader) {
		this.classLoader = classloader;
	}

}
