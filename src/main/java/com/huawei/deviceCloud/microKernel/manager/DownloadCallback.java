/*
 * Forwards progress, success and failure of one component's plugin download to the update
 * notifier. On success it first deletes the downloaded version's json descriptor and the dex files
 * beside the plugin. It then records the new version in the plugin list, and only after that
 * reports completion.
 */
package com.huawei.deviceCloud.microKernel.manager;

import com.huawei.deviceCloud.microKernel.manager.update.IDownloadListener;
import com.huawei.deviceCloud.microKernel.manager.update.IUpdateNotifier;
import com.huawei.deviceCloud.microKernel.manager.update.info.AppDownloadInfo;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;
import com.huawei.deviceCloud.microKernel.util.FileUtil;

import java.io.File;

final class DownloadCallback implements IDownloadListener {
	final Manager manager;

	private final IUpdateNotifier notifier;

	private final ComponentInfo info;

	private final File file;

	DownloadCallback(Manager manager, IUpdateNotifier notifier,
			ComponentInfo info, File file) {
		this.manager = manager;
		this.notifier = notifier;
		this.info = info;
		this.file = file;
	}

	@Override
	public final void downloading(AppDownloadInfo appDownloadInfo) {
		notifier.downloading(info, appDownloadInfo.downloadedSize, appDownloadInfo.totalSize);
	}

	@Override
	public final void success(AppDownloadInfo appDownloadInfo) {
		// deleting the plugin json file
		if (file.delete()) {
			Manager.logger.d("Success to delete file ",
					file.getAbsolutePath());
		} else {
			Manager.logger.w("Fail to delete file ",
					file.getAbsolutePath());
		}

		// deleting the dex files inside the plugin file directory
		File fileDex = new File(manager.filesDir
				+ info.getFilePath()
						.substring(0, info.getFilePath().lastIndexOf("/")));
		// The directory is filesDir plus filePath up to its last slash. For example,
		// "/demo_microkernel/current/demo.plugin" gives filesDir + "/demo_microkernel/current". A
		// filePath without a slash makes substring throw.
		File[] files = fileDex.listFiles();
		if (files != null && files.length > 0) {
			for (File dexFile : files) {
				String dexFileName = dexFile.getName();
				// A name with no dot yields the whole name as its extension, so only names with a
				// case-insensitive "dex" extension, or named exactly "dex", are deleted.
				String fileExt = dexFileName.substring(dexFileName
						.lastIndexOf(".") + 1);
				if ("dex".equalsIgnoreCase(fileExt)) {
					if (dexFile.delete()) {
						Manager.logger.d("Success to delete dex file ",
								dexFileName);
					} else {
						Manager.logger.w("Fail to delete dex file ",
								dexFileName);
					}
				}
			}
		}
		// 修改当前版本的插件信息到json文件中，并通知下载完成
		manager.modifyPluginJsonByObj(info);
		notifier.downloaded(info);
	}

	@Override
	public final void failed(int reason) {
		// Along with the reason, the notifier learns whether a plugin file already exists at the
		// target path under filesDir.
		boolean localIsRecent = FileUtil.checkFileExist(manager.filesDir
				+ info.getFilePath());
		notifier.downloadFailed(info, localIsRecent, reason);
	}
}
