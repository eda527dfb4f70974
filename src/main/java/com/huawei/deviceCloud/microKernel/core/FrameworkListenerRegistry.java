/*
 * Holds a set of framework listeners and hands each framework event, built from a type and plugin
 * name, to every listener in that set.
 */
package com.huawei.deviceCloud.microKernel.core;

import com.huawei.deviceCloud.microKernel.core.impl.PluginFrameworkEvent;
import com.huawei.deviceCloud.microKernel.core.intf.IFrameworkListener;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class FrameworkListenerRegistry {
    
	/**
	 * Being a HashSet, a listener added twice is kept once, and listeners are called in no fixed
	 * order.
	 */
	private Set listeners = new HashSet();

    final void addFrameworkListener(IFrameworkListener listener) {
        listeners.add(listener);
    }
    
    final void removeFrameworkListener(IFrameworkListener listener) {
        listeners.remove(listener);
    }
    
    final void fireFrameworkEvent(int type, String pluginName) {
        // One event object is built per call and passed to all listeners.
        PluginFrameworkEvent evt = new PluginFrameworkEvent(type, pluginName);
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            ((IFrameworkListener) it.next()).frameworkEvent(evt);
        }
    }

    final void clearListeners() {
        listeners.clear();
    }
}
