package com.huawei.deviceCloud.microKernel.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.huawei.deviceCloud.microKernel.PluginException;
import com.huawei.deviceCloud.microKernel.config.CoreConstants;
import com.huawei.deviceCloud.microKernel.core.intf.IFrameworkEvent;
import com.huawei.deviceCloud.microKernel.core.intf.IFrameworkListener;
import com.huawei.deviceCloud.microKernel.core.intf.IPluginActivator;
import com.huawei.deviceCloud.microKernel.core.intf.IPluginContext;
import com.huawei.deviceCloud.microKernel.core.intf.IServiceListener;
import com.huawei.deviceCloud.microKernel.manager.Manager;
import com.huawei.deviceCloud.microKernel.manager.update.IUpdateNotifier;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;
import com.huawei.deviceCloud.microKernel.util.EXLogger;

import dalvik.system.DexClassLoader;
import dalvik.system.DexFile;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The micro kernel framework core. It manages all plugins.
 * Use <code>MicroKernelFramework.getInstance(Context)</code> to get the instance.
 */
public class MicroKernelFramework {
        
    private static final EXLogger LOGGER = EXLogger.getInstance();
    
    private Context context = null;
    
    private ServiceDispatcher serviceRegistry  = null;
    
    private FrameworkListenerRegistry frameworkListeners  = null;
    
    private Map plugins;
    
    private static MicroKernelFramework instance = null;
    
    private IPluginContext pluginContext = null;
    
    private Manager manager;
    
    /**
     * Get real context of framework.
     * 
     * @return context
     */
    final Context getContext() {
        return context;
    }
    
    /**
     * Return context of framework.
     * 
     * @return IPluginContext
     */
    public IPluginContext getPluginContext(){
      return pluginContext;
    }
    
    /**
     * Create the framework with its service dispatcher, framework listeners and plugin context.
     * 
     */
    public MicroKernelFramework(Context pContext) {
        context = pContext;        
        serviceRegistry = new ServiceDispatcher();        
        frameworkListeners = new FrameworkListenerRegistry();        
        plugins = new HashMap();
        pluginContext =  new PluginContextImpl(this, null);    
    }
    
    /**
     * Get singleton of framework.
     * 
     * @param pcontext, context of framework
     * @return <code>MicroKernelFramework</code>
     */
    public static MicroKernelFramework getInstance(Context pcontext){
        if(instance == null){
            instance = new MicroKernelFramework(pcontext);
        }
      
        return instance;
    }
    
    /**
     * Return version of framework.
     * 
     * @return String
     */
    public String getVersion() {
        return "1.0";
    }
    
    /**
     * Start the framework by initializing the manager.
     */
    public void start() {
        manager= Manager.getInstance(context, this);
        manager.init();
        LOGGER.d("MicroKernelFramework init finished!");
    }
    
    /**
     * Stop all plugins and clear the framework listeners. 
     */
    public void stop() {
        for (Iterator i = plugins.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            Plugin p = (Plugin) entry.getValue();
            try {
                p.deactivate();
            } catch (Throwable e) {
                LOGGER.e("stop Plugin error: ", p.getName(), e);
            }
        }
        frameworkListeners.clearListeners();
    }
    
    /**
     * Start plugins in the given OrderList.
     * 
     * @param OrderList
     */
    public void startPluginsByOrder(List pOrderList) {
        LOGGER.d("startPluginsByOrder, Plugin number: ", pOrderList.size());
        if (pOrderList.size() == 0) {
            return;
        }
        for (int i = 0, j = pOrderList.size(); i < j; i++) {
            Plugin p = (Plugin) pOrderList.get(i);
            activatePlugin(p);
        }
        LOGGER.d("trigger framework listener: all plugin started");
        fireFrameworkEvent(IFrameworkEvent.ALL_Plugin_STARTED, "framework");
    }
    
    /**
     * Activate the plugin. 
     * It would call activator's start method if it has. 
     * The state of plugin would switch to started (2).
     * 
     * @param Plugin
     * @exception IllegalStateException, Activator start error.
     */
    final void activatePlugin(Plugin p) {
        switch (p.getState()) {
            case 1: // uninstalled
                throw new IllegalStateException("Can not start an uninstalled Plugin ");
            case 2: // started
                return;
        }
        
        p.setContext(new PluginContextImpl(this, p));
        LOGGER.d("enter activatePlugin! plugin name: ", p.getName());
        
        try {
            String type = p.getType();
            LOGGER.d("loadPluginClasses, plugin=", p.getName(), " type=", type);
            if (type != null && type.equals(CoreConstants.NORMAL)) {
                p.setClassLoader(new DexClassLoader(p.getPath(), p.getDataDir(), null,
                        Thread.currentThread().getContextClassLoader()));
            } else {
                p = loadPluginClasses(p);
            }
            
            //获取插件路径
            String pluginPath = p.getPath();
            
            //获取宿主的Resource
            Resources hostResources = context.getResources();
            
            //实例化插件AssetManager
            AssetManager assetManager = AssetManager.class.newInstance();
            p.setAssets(assetManager); 
            
            Method addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath",new Class[]{String.class});
            addAssetPath.setAccessible(true);
            int result = (Integer) addAssetPath.invoke(assetManager, pluginPath);// 执行addAssetPath获取cokie
            LOGGER.d("get Resource , token: ", result);
            if (result == 0) {
                throw new Exception("加载资源失败！");
            }
            
            // add build-in resource for plugin.
            Resources pluginResource = new Resources(assetManager, hostResources.getDisplayMetrics(), hostResources.getConfiguration());//创建自定义的资源管理器
            p.setResources(pluginResource);
            
            if (p.hasActivator()) {
                p.setActivator(createActivator(p));
                p.getActivator().start(p.getPluginContext());
            }
            
            // 2: started
            p.setState(2);
            fireFrameworkEvent(IFrameworkEvent.PLUGIN_STARTED, p.getName());        
        } catch (Exception e) {
            LOGGER.e("Fail to activatePlugin", e);
            
            cleanupPlugin(p);
            
            // 3: resolved
            p.setState(3);
            
            fireFrameworkEvent(IFrameworkEvent.ERROR, p.getName());
            
            throw new PluginException(
                    "Activator start error in Plugin " + p + ".", 
                    5, e);            
        }
    }
        
    private static Plugin loadPluginClasses(Plugin p) throws Exception {
        p.setClassLoader(Thread.currentThread().getContextClassLoader());
        
        DexFile df = DexFile.loadDex(p.getPath(), p.getDataDir() + "/"
                + (p.getName() + p.getVersion()) + ".dex", 0);
        
        Enumeration entries = df.entries();
        while (entries.hasMoreElements()) {
            String fileName = (String) entries.nextElement();        
            int cnt;
            for (cnt = 0; cnt < 10; cnt++) {// try up to 10 times
                Class clazz = df.loadClass(fileName, p.getClassLoader());
                if (clazz != null) {
                    p.addLoadedClass(clazz);
                    break;
                } else {                    
                    LOGGER.d("##load class ", fileName, " fail, count=", cnt);
                }
            }
            
            if (10 == cnt) {
                LOGGER.e("Fail to load class ", fileName);
                throw new Exception("Fail to load class " + fileName);
            }
        }
        
        return p;
    }
    
    
    private static IPluginActivator createActivator(Plugin p) throws Exception {        
        String activatorName = p.getActivatorName();
        IPluginActivator activator = null;
        if (activatorName != null) {
            activatorName = activatorName.trim();
            try {
                Class c = p.getClassLoader().loadClass(activatorName);
                activator = (IPluginActivator) c.newInstance();
            } catch (ClassNotFoundException e ) {
                throw new PluginException(
                        "Activate error, may be no dex file in package or activator class name error(in manifest.mf) ",
                        5, e);
            }
        }
        return activator;
    }
    
 
    static void stopPlugin(Plugin p) {
        LOGGER.d("enter stopPlugin: ", p.getName());
        switch (p.getState()) {
            case 1: // uninstalled
                throw new IllegalStateException("Cannot stop an uninstalled bundle.");
            case 3: // resolved
                LOGGER.d("Plugin: " ,p.getName(), " has not been started yet!");
                return;
        }
        try {
            if (p.getActivator() != null) {
                p.getActivator().stop(p.getPluginContext());
            }
            
        } catch (Throwable e) {
            throw new PluginException("Call activator stop method error at " +  p.getName());
        } finally {
            cleanupPlugin(p);
            p.setState(3);
        }
    }
    
    /**
     * Clear the resources of the plugin. 
     * It is necessary when the plugin is uninstalled. otherwise call stopPlugin(p)
     * 
     * @param Plugin
     */
    private static void cleanupPlugin(Plugin p) {
        if (p.hasActivator()) {
            //release resources
            p.setActivator(null);
            p.getPluginContext().unRegisterAllService();
            p.getPluginContext().removeAllServiceListener();
        }
        p.setContext(null);
    }
    /**
     * install a plugin to this framework.
     * 
     * @param Plugin
     */
    public Plugin installPlugin(Plugin p) {
        LOGGER.i("installPlugin ", p.getName());
        plugins.put(p.getName(), p);        
        p.setState(3);
        
        return p;
    }
      
    /**
     * Uninstall a plugin
     * 
     * @param Plugin, plugin to be uninstalled
     */
    public void uninstallPlugin(Plugin p) {
        stopPlugin(p);
        
        if (plugins.remove(p.getName()) != null) {
            p.setState(1);
        }
    }
    
    /**
     * Look for the plugin by pluginname.
     * 
     * @param pluginName
     * @return <code>Plugin</code>, null when no plugin with this name
     */
    public Plugin getPlugin(String pluginName) {
        return (Plugin) plugins.get(pluginName);
    }
       
    /**
     * Get the plugins list.
     * 
     * @return <code>Plugin[]</code>, the array of plugins
     */
    public Plugin[] getPlugins() {
        Collection c = plugins.values();
        return (Plugin[]) c.toArray(new Plugin[c.size()]);
    }


    /**
     * Add a <code>IServiceListener</code> to serviceListeners of service dispatcher.
     * 
     * @param serviceListener
     */
    public void addServiceListener(IServiceListener serviceListener) {
        serviceRegistry.addListener(serviceListener);
    }
    

    final void removeServiceListener(IServiceListener serviceListener) {
        serviceRegistry.removeListener(serviceListener);
    }
    
    /**
     * Add a <code>IFrameworkListener</code> to frameworkListeners.
     * 
     * @param frameworkListener
     */
    public void addFrameworkListener(IFrameworkListener frameworkListener) {
        frameworkListeners.addFrameworkListener(frameworkListener);
    }

    final void removeFrameworkListener(IFrameworkListener listener) {
        frameworkListeners.removeFrameworkListener(listener);
    }
    
    /**
     * Call the method <code>frameworkEvent(event)</code> of frameworklisteners, 
     * it will call the listener's function.
     * 
     * @param type
     * @param pluginName
     */
    private void fireFrameworkEvent(int type, String pluginName) {
        frameworkListeners.fireFrameworkEvent(type, pluginName);
    }
    
    /**
     * Register a service with specified <code>Service</code> object.
     * 
     * @param context
     * @param serviceName
     * @param service
     */
    final void registerService(PluginContextImpl context, Object serviceName, Object service) {
        serviceRegistry.registerService(context, serviceName, service);
    }
    
    /**
     * Get the service registered.
     * 
     * @param o service name
     * @return service list.
     */
    public List getService(Object o) {
        return serviceRegistry.getServices(o);
    }
    
    /**
     * Unregister all registered service.
     * 
     * @param context
     */
    final void unRegisterAllServices(PluginContextImpl context) {
        for (Iterator i = context.getServices().iterator(); i.hasNext();) {            
            serviceRegistry.unregisterService(context, i.next());
        }
    }
    
    final void unRegisterService(PluginContextImpl context, Object service) {
        serviceRegistry.unregisterService(context, service);
    }    
    
    /**
     * Check update of a single plugin.
     * 
     * @param pluginName
     * @param notifier
     */
    public void checkSinglePlugin(String pluginName, IUpdateNotifier notifier){
        manager.checkSinglePlugin(pluginName, context, notifier);
    }
    
    /**
     * load plugin by pluginName
     * 
     * @param pluginName
     */
    public void loadPlugin(String pluginName){
        if(null==getPlugin(pluginName)) {
            manager.loadPlugin(pluginName);
        }
    }

    /**
     * Modify the plugin json with the given ComponentInfo.
     * 
     * @param componentInfo
     */
    public void modifyPluginJsonByObj(ComponentInfo componentInfo){
        manager.modifyPluginJsonByObj(componentInfo);
    }
    
    /**
     * Cancel downloading plugin from server.
     */
    public void cancelDownload(){
        manager.cancelDownload();
    }
}
