/*
 * Runnable handed to the notifier for starting a new-version download. Running it announces the
 * start, then asks the shared downloader to fetch the plugin into filesDir, with a
 * DownloadCallback that completes the update.
 */
package com.huawei.deviceCloud.microKernel.manager;

import android.content.Context;

import com.huawei.deviceCloud.microKernel.manager.update.IUpdateNotifier;
import com.huawei.deviceCloud.microKernel.manager.update.PluginDownloader;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;

import java.io.File;

final class DownloadStarter implements Runnable {
	final Manager manager;

	private final Context context;

	private final ComponentInfo info;

	private final File file;

	private final IUpdateNotifier notifier;

	DownloadStarter(Manager manager, Context context, ComponentInfo info,
			File file, IUpdateNotifier notifier) {
		this.manager = manager;
		this.context = context;
		this.info = info;
		this.file = file;
		this.notifier = notifier;
	}

	@Override
	public final void run() {
		DownloadCallback callback = new DownloadCallback(manager, notifier, info, file);

		notifier.startDownload(info);
		PluginDownloader downloader = manager.m_downloader;
		// The package name and ".plugin" are appended to the download URL with no separator
		// inserted, so for package "demo" the path ends in "demo.plugin".
		String downPath = info.getDownloadURL() + info.getPackageName() + Manager.PLUGIN_EXTENTION;
		String localFile = manager.filesDir + info.getFilePath();
		downloader.downloadPlugin(downPath, localFile,
				callback);
	}
}
