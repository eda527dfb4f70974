/*
 * Prepares the on-device plugin store and drives version checks, downloads and plugin loading.
 * init makes sure the plugin list exists and copies bundled plugins from assets when they are
 * missing or newer than recorded, then runs a throttled network version check. checkSinglePlugin
 * compares one plugin's recorded version with a downloaded descriptor and hands the notifier a
 * DownloadStarter when it is newer. loadPlugin installs and activates a recorded plugin; every
 * plugin path is built from filesDir.
 */
package com.huawei.deviceCloud.microKernel.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.huawei.deviceCloud.microKernel.config.Configuration;
import com.huawei.deviceCloud.microKernel.config.UpdateConstant;
import com.huawei.deviceCloud.microKernel.core.MicroKernelFramework;
import com.huawei.deviceCloud.microKernel.core.Plugin;
import com.huawei.deviceCloud.microKernel.core.impl.PluginLocation;
import com.huawei.deviceCloud.microKernel.manager.update.IUpdateNotifier;
import com.huawei.deviceCloud.microKernel.manager.update.PluginDownloader;
import com.huawei.deviceCloud.microKernel.manager.update.UpdateChecker;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;
import com.huawei.deviceCloud.microKernel.util.EXLogger;
import com.huawei.deviceCloud.microKernel.util.FileUtil;
import com.huawei.deviceCloud.microKernel.util.Json;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * 管理插件下载、安装、以及版本检测
 */
public class Manager {

	final static EXLogger logger = EXLogger.getInstance();

	public static final String PLUGINLIST_JSON_FILENAME = "pluginList.json";

	public static final String PLUGIN_EXTENTION = ".plugin";

	private ConnectivityManager cm;
	private MicroKernelFramework framework;

	private Context context;

	private UpdateChecker updateChecker = null;

	/**
	 * Absolute path of the app's private files directory, used as the prefix of every plugin path
	 * built in this package.
	 */
	protected String filesDir;

	/**
	 * Package-visible so that DownloadStarter can reach the downloader.
	 */
	PluginDownloader m_downloader = null;

	private static Manager instance = null;

	private static Object lock = new Object();

	/**
	 * The first call creates the instance; later calls return it and ignore their arguments.
	 */
	public static Manager getInstance(Context context,
			MicroKernelFramework framework) {
		synchronized (lock) {
			if (instance == null) {
				instance = new Manager(context, framework);
			}
			return instance;
		}
	}

	public Manager(Context context, MicroKernelFramework framework) {
		super();
		this.context = context;
		this.framework = framework;
		filesDir = context.getFilesDir().getAbsolutePath();
		updateChecker = UpdateChecker.getInstance(this.context);
		m_downloader = PluginDownloader.getInstance(this.context);
		this.cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public void init() {

		boolean bUpdataJson = false;
		// The labeled try lets a failed list load break out of the asset sync and still reach the
		// update check. An IOException from any asset or file step likewise skips the rest of the
		// sync.
		String filePath = updateChecker.getPluginDir() + PLUGINLIST_JSON_FILENAME;
		// 第一步判断插件目录中是否存在pluginList.json
		loadPluginList: try {
			File pluginListFile = new File(filePath);// 获取插件目录下的pluginList.json
			if (!pluginListFile.exists()) {
				File pluginDir = new File(updateChecker.getPluginDir());
				if (!pluginDir.exists()) {
					pluginDir.mkdir();
				}
				logger.d("Copy ", PLUGINLIST_JSON_FILENAME,
						" from assets to ", filePath);
				FileUtil.copyFile(
						context.getAssets()
								.open(PLUGINLIST_JSON_FILENAME), filePath);
			}
			// 读出目前data下的文件
			Map<String, ComponentInfo> filesUpdateConfig = updateChecker
					.getPluginList();
			// When the list loads as null, the bundled copy overwrites it and is read once more; a
			// second null abandons the sync.
			if (filesUpdateConfig == null) {
				logger.d("Copy ", PLUGINLIST_JSON_FILENAME,
						" from assets to ", filePath);
				FileUtil.copyFile(
						context.getAssets()
								.open(PLUGINLIST_JSON_FILENAME), filePath);
				filesUpdateConfig = updateChecker.getPluginList();
				if (filesUpdateConfig == null) {
					logger.e("Fail to load plugin list from ", filePath);
					// 插件列表加载失败时仍继续检查更新
					break loadPluginList;
				}
			}

			// 读出assets目前的json文件
			Map<String, ComponentInfo> assetsUpdateConfig = null;
			// If the list file is still absent here, the list already loaded stands in for the
			// bundled one. Otherwise the bundled list is read separately so its versions can be
			// compared with the recorded ones.
			if (!pluginListFile.exists()) {// 本地不存在pluginList.json时，使用已读出的插件列表
				assetsUpdateConfig = filesUpdateConfig;
			} else {// 本地存在pluginList.json时，读assets的配置信息
				assetsUpdateConfig = UpdateChecker.readPluginListFromStream(context
						.getAssets().open(PLUGINLIST_JSON_FILENAME));
			}
			
			for (Map.Entry<String, ComponentInfo> entry : assetsUpdateConfig
					.entrySet()) {
				ComponentInfo assetsPluginConfig = entry.getValue();
				String pluginParent = filesDir
						+ File.separator // 插件根目录，下面含有当前版本
						+ assetsPluginConfig.getPackageName() + "_microkernel";
				String currentFilePath = pluginParent + "/current/";// 插件当前版本

				File currentFile = new File(currentFilePath);
				// No current/ directory under filesDir/<packageName>_microkernel means the plugin
				// was never unpacked. The directories are created, and a failure skips only that
				// plugin. Otherwise the bundled plugin and its list entry are taken as they are.
				if (!currentFile.exists()) {
					File pluginFile = new File(pluginParent);
					if (!pluginFile.exists()) {
						boolean result = pluginFile.mkdir();
						if (!result) {
							logger.e("Fail to make dir ",
									pluginFile.getAbsolutePath());
							continue;
						}
						logger.d("pluginParent mkdir success!");
					}
					boolean result = currentFile.mkdir();
					if (!result) {
						logger.e("Fail to make dir ",
								currentFile.getAbsolutePath());
						continue;
					}
					logger.d("currentFile mkdir success!");
					bUpdataJson = true;
					filesUpdateConfig.put(entry.getKey(), assetsPluginConfig);
					copyPlugin(currentFilePath,
							assetsPluginConfig.getPackageName(), context);
				} else {// 说明当前版本存在插件
					// With current/ present, the bundled plugin replaces it only when the list has
					// no entry for it or records a lower versionCode. For example, recorded 3 with
					// bundled 4 copies it, while recorded 4 with bundled 4 does not.
					ComponentInfo filesConfig = filesUpdateConfig.get(entry
							.getKey());// 外部
					// 插件列表中没有该插件，或安装包中的版本比已下载的新
					if (null == filesConfig || filesConfig.versionCode < assetsPluginConfig.versionCode) {
						logger.i("Plugin in assets is newer than in files sdkplugin");
						// 说明已经有新版本到来，插件更版本
						copyPlugin(currentFilePath,
								assetsPluginConfig.getPackageName(), context);
						filesUpdateConfig.put(entry.getKey(),
								assetsPluginConfig);
						bUpdataJson = true;
					}
				}
			}
			// 将新的插件信息存入pluginList.json
			if (bUpdataJson)
				updateChecker.savePluginList(filesUpdateConfig);
			
		} catch (IOException e) {
			logger.e("Fail to ", updateChecker.getPluginDir(),
					PLUGINLIST_JSON_FILENAME, e);
		}

		// The default 0 makes the interval the whole current epoch time on a first run. A stored
		// time later than now gives a negative interval, which skips the check.
		SharedPreferences pref = context.getSharedPreferences("checkSdkTime",
				Context.MODE_PRIVATE);
		Date now = new Date();
		long interval = now.getTime() - pref.getLong("checkSdkTime", 0);
		long checkInterval = Configuration.getCheckInterval();
		logger.d("Manager.init:Check update, Interval = ", interval,
				", check interval=", checkInterval);
		if (interval < checkInterval) {
			logger.i("Interval ", interval, " < ", checkInterval);
			return;
		}
		// 下面判断网络状态
		boolean bNetWorkReadly = false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null)
			bNetWorkReadly = info.isAvailable();

		// The time is stored only on SUCCESS, so after a failed check or with no network the next
		// init tries again.
		if (bNetWorkReadly) {
			Map<String, ComponentInfo> sdkInfoMap = updateChecker
					.getPluginList();
			int ret = updateChecker.checkNewVersion(sdkInfoMap);
			logger.d("checkUpdate returns ", ret);
			if (ret == UpdateConstant.STATUS.SUCCESS) {
				pref.edit().putLong("checkSdkTime", now.getTime()).commit();
			}
		}
	}

	/**
	 * 读取单个插件信息，加载插件模块
	 * 
	 * @param pluginName
	 *            插件名称
	 */
	public void loadPlugin(String pluginName) {
		// Only plugins recorded in the plugin list can be loaded; an unknown name is logged and
		// ignored.
		ComponentInfo pluginInfo = updateChecker.getPluginInfo(pluginName);
		if (pluginInfo == null) {
			logger.e("Fail to load plugin information,", pluginName);
			return;
		}
		// A new ManagerFrameworkListener is added on each call that passes the check above, before
		// the plugin is installed.
		this.framework.getPluginContext().addFrameworkListener(
				new ManagerFrameworkListener(this));
		String location = FileUtil.changeExtensionName(filesDir
				+ pluginInfo.filePath);
		logger.d(location);
		String pluginParent = filesDir
				+ File.separator // 插件根目录，下面含有当前版本
				+ pluginInfo.getPackageName() + "_microkernel";
		String currentFilePath = pluginParent + "/current/";
		PluginLocation pluginLocation = new PluginLocation(location,
				currentFilePath);
		
		// Any exception from creating, installing or activating the plugin is caught here, and
		// rollBack runs before it is logged.
		try {
			Plugin plugin = new Plugin(this.framework, pluginLocation);
			this.framework.getPluginContext().installPlugin(plugin);
			plugin.activate();
			
		} catch (Exception e) {
			this.rollBack();
			logger.e("Fail to load plugin ", pluginName, e);
		}
	}

	public void checkSinglePlugin(String pluginName, Context context,
			IUpdateNotifier notifier) {

		// The downloaded descriptor is <pluginDir><pluginName>.json; DownloadCallback deletes it
		// after a successful download.
		String localSdkPluginJsonPath = updateChecker.getPluginDir()
				+ pluginName + ".json";
		ComponentInfo loadedPluginInfo = updateChecker.getPluginInfo(pluginName);
		// 读取插件目录中的插件信息
		logger.d("Check plugin json file ", localSdkPluginJsonPath);
		File file = new File(localSdkPluginJsonPath);
		if (loadedPluginInfo == null){
			logger.e("Fail to get plugin info for ", pluginName);
			return;
		}
		if (file.exists()) {
			JSONObject json = Json.getJsonFromFile(file);
			logger.d("checkSinglePlugin, json content=", json);
			// Only a strictly higher versionCode counts as new. The notifier then gets the new
			// info, a DownloadStarter to run the download, and whether a plugin file already
			// exists at the new filePath.
			ComponentInfo sdkInfo = ComponentInfo.fromJsonObject(json);
			// 如果json文件中的版本更新
			if (sdkInfo.versionCode > loadedPluginInfo.versionCode) {
				// 说明有新版本需要下载，通知新版本信息
				notifier.thereAreNewVersion(sdkInfo,
						new DownloadStarter(this, context, sdkInfo, file,
								notifier), FileUtil.checkFileExist(filesDir
								+ sdkInfo.getFilePath()));
				return;
			}
		}
	
		// 运行到这里说明现存版本已经是最新版
		if (FileUtil.checkFileExist(filesDir + loadedPluginInfo.getFilePath())) {
			// Reached when there is no descriptor or it is not newer. localIsRecent is sent only
			// when the recorded plugin file exists; otherwise the notifier hears nothing.
			notifier.localIsRecent(loadedPluginInfo);

		} else {
			logger.e(filesDir + loadedPluginInfo.getFilePath() + " not exists");
		}

	}

	public void rollBack() {

	}

	public void cancelDownload() {
		this.m_downloader.cancel();
	}

	
	
	/**
	 * Copies the asset <fileName>.plugin to to + <fileName>.plugin, so to must end with a
	 * separator, as the current/ paths in init do. A copy failure is only logged.
	 */
	public static void copyPlugin(String to, String fileName, Context context) {
		String src = fileName + PLUGIN_EXTENTION;
		try {
			logger.d("copyPlugin, from ", src, " to ", to);
			InputStream inputStream = context.getAssets().open(src);
			FileUtil.copyFile(inputStream, to + src);
		} catch (IOException e) {
			logger.e("Fail to copy ", src, " to ", to, e);
		}
	}
	
	
	/**
	 * 将本地计算出新版本信息写入json文件
	 */
	public void modifyPluginJsonByObj(ComponentInfo sdkInfo) {
		// DownloadCallback calls this after a successful download to record the new version
		// through UpdateChecker.
		updateChecker.updatePluginInfo(sdkInfo);
	}
}
