package com.huawei.deviceCloud.microKernel.config;

/**
 * Core constants class.
 */
public interface CoreConstants {
	/** drawable type string*/
	String DRAWABLE = "drawable";

	/** layout type string*/
	String LAYOUT = "layout";

	/** string type string*/
	String STRING = "string";

	/** normal plugin type <code>Plugin.getType()</code>*/
	String NORMAL = "Normal";

    /** interface plugin type <code>Plugin.getType()</code>*/
	String INTERFACE = "Interface";
}
