package com.huawei.deviceCloud.microKernel.core;

import android.content.Context;
import android.content.res.Resources;

import com.huawei.deviceCloud.microKernel.config.CoreConstants;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * This Class is some tools for getting resource from the plugin.
 *
 */
public final class ResourceUtils {
	
	public static String DRAWABLE_TYPE = CoreConstants.DRAWABLE;
	
	public static String LAYOUT_TYPE = CoreConstants.LAYOUT;
	
	public static String STRING_TYPE = CoreConstants.STRING;
 
	/**
	 * Return an input stream for reading the named resource. 
	 * For use only by plugins.
	 * 
	 * @param plugin
	 * @param resourcePath
	 * @return input stream of the entry, null if not found
	 * @throws IOException
	 */
	public static InputStream openPluginResource(Plugin plugin,
			String resourcePath) throws IOException {
		String plugin_file = plugin.getPath();

		ZipFile in = new ZipFile(plugin_file);
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(plugin_file));
		ZipInputStream zipstream = new ZipInputStream(bis);
		ZipEntry entry = null;

		try {
			while ((entry = zipstream.getNextEntry()) != null) {
				if (entry.getName().equals(resourcePath)) {
					InputStream entryStream = in.getInputStream(entry);
					in = null; // the entry's stream reads from it
					return entryStream;
				}
			}
		} finally {
			zipstream.close();
			if (null != in) {
				in.close();
			}
		}

		return null;
	}

	
	public static int getResourceId(Context context, String resourceType,
			String resourceName) {
		Resources resource = context.getResources();
		
		//try to find resource in packageName identifier.
		return resource.getIdentifier(resourceName, resourceType, context
								.getPackageName());
	}

}
