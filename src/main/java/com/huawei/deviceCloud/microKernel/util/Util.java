/*
 * Static helpers that gather device and environment details and read a plugin package's manifest.
 * getDeviceId is the one with state: it reads and writes a 16-character id in the device_info
 * preferences, trying the stored value first, then the phone's device id, then a random value from
 * getUUID. getManifest opens a package as a zip, parses assets/MANIFEST.MF and returns its main
 * attributes as strings, reporting any read or parse failure as a PluginException. The other
 * methods read Build, Locale, TelephonyManager and ConnectivityManager values directly.
 */
package com.huawei.deviceCloud.microKernel.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Build.VERSION;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.huawei.deviceCloud.microKernel.PluginException;
import com.huawei.deviceCloud.microKernel.config.ManagerConst;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Util {
	private final static EXLogger logger = EXLogger.getInstance();
	/**
	 * Entry path inside the package zip that getManifest parses.
	 */
	private static String manifestPath = "assets/MANIFEST.MF";
	public final static String PUSH_DEVICE_INFO = "device_info";

	public static String getDeviceMode() {
		return Build.MODEL;
	}

	public static String getDeviceIMSI(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSubscriberId();
	}

	/**
	 * Returns "cn" only for the zh_CN locale; every other locale, including zh_TW, gives "en".
	 */
	public static String getTelephoneLanguage() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry();
		if (language.equals("zh") && country.equals("CN")) {
			return "cn";
		} else if (language.equals("en")) {
			return "en";
		} else {
			return "en";
		}
	}

	public static int getDeviceSDKVersion() {
		return VERSION.SDK_INT;
	}

	public static String getFirmWare() {
		return android.os.Build.DISPLAY;
	}

	/***
	 * 优先使用已保存的16位deviceId，其次使用IMEI并补零到16位，都没有时使用UUID
	 */
	public static String getDeviceId(Context context) {
		final String zeroStr = "0";
		String deviceID = "";
		// 优先采用的是这里保存的Device Id
		PreferencesUtil saver = new PreferencesUtil(context,
				PUSH_DEVICE_INFO);
		// A stored value that is empty or not exactly 16 characters long is ignored, and a new id
		// is worked out below.
		if (saver.containsKey("deviceId")) {
			deviceID = saver.getString("deviceId");
			if (!TextUtils.isEmpty(deviceID)
					&& deviceID.length() == 16) {
				return deviceID;
			}
		} else {
			logger.d("no deviceId in ", PUSH_DEVICE_INFO,
					", will new it");
		}

		// 如果没有，尝试去SharedPreferences给pushclient删除
		File file = new File(context.getFilesDir().getParent(),
				"shared_prefs");
		// The app's data directory is the parent of its files directory, so this points at its
		// shared_prefs folder.
		if (file.exists() && file.isDirectory()) {
			file = new File(file, "pclient_info.xml");
			if (file.exists()) {
				if (file.delete()) {
					logger.d(
							"have no device id, so delete the pclient_info.xml,success!");
				} else {
					logger.d("the file maybe not exists or delete failed.");
				}
			} else {
				logger.d("the file maybe not exists or delete failed.");
			}
		}

		saver = new PreferencesUtil(context, PUSH_DEVICE_INFO);

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// The assignment inside the test also replaces deviceID, so a null or empty phone id leads
		// to the UUID fallback further down.
		if (tm != null
				&& !TextUtils.isEmpty((deviceID = tm.getDeviceId()))
				&& !zeroStr.equals(deviceID)) {
			// 如果小于16就补零
			if (deviceID.length() <= 16) {
				StringBuffer sb = new StringBuffer();
				int length = deviceID.length();
				// Pads on the right up to 15 characters: a 10-character id loops for i = 0..4 and
				// gains five zeros; a 15- or 16-character id gains none.
				for (int i = 0; i <= 14 - length; i++) {
					sb.append("0");
				}

				if (sb.length() > 0) {
					deviceID += sb.toString();
					sb.delete(0, sb.length());
				}

				length = deviceID.length();
				// Then pads on the left up to 16: the 15-character result gets one leading zero,
				// so "123456789012345" becomes "0123456789012345".
				for (int i = 0; i < 16 - length; i++) {
					sb.append("0");
				}

				if (sb.length() > 0) {
					deviceID = sb.toString() + deviceID;
					sb.delete(0, sb.length());
				}
			} else {
				// Ids longer than 16 keep only their last 16 characters.
				deviceID = deviceID.substring(deviceID.length() - 16);
			}
		}

		if (TextUtils.isEmpty(deviceID) || zeroStr.equals(deviceID)) {
			deviceID = getUUID();
		}

		// The result is written back even when it matches the stored value, and a failed save is
		// only logged.
		if (!saver.saveString("deviceId", deviceID)) {
			logger.d("save deviceId failed ");
		}
		logger.d("get the device Id:" + deviceID);
		return deviceID;
	}

	/***
	 * @return 获得一个16位UUID，第一位用"_"补位
	 */
	public static String getUUID() {
		// With the dashes removed a random UUID is 32 hex characters, so the first branch applies
		// and the result is "_" plus its first 15 characters, 16 in all.
		String id = UUID.randomUUID().toString().replace("-", "");

		if (id.length() > 15) {
			return "_" + id.substring(0, 15);
		}

		return "_"
				+ "000000000000000".substring(15
						- id.length()) + id;
	}

	public static PackageInfo getPkgInfo(Context context
			, String pkgName) {
		logger.d("getPkgVersion(pkgName:", pkgName, " context:",
				context);
		PackageInfo pi = null;
		PackageManager pm = context.getPackageManager();
		try {
			// An unknown package name leaves pi null, so callers get null rather than an
			// exception.
			pi = pm.getPackageInfo(pkgName, 0);
		} catch (NameNotFoundException e1) {
		}

		return pi;
	}

	/****
	 * 获取有效网络
	 */
	public static int getAvailableNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == cm) {
			return ManagerConst.System.NET_TYPE_NONE;
		}

		NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
		if (null == networkInfos) {
			return ManagerConst.System.NET_TYPE_NONE;
		}

		// Returns the type of the first CONNECTED entry in the order the system lists them, not
		// necessarily the default network.
		for (int i = 0; i < networkInfos.length; i++) {
			if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
				return networkInfos[i].getType();
			}
		}
		return ManagerConst.System.NET_TYPE_NONE;
	}

	public static Map getManifest(String pkgPath) throws PluginException
	{

        Map<String, String> ret = null;
		logger.d("getManifest ", pkgPath);
        ZipFile zipFile = null;
        InputStream is = null;
		try {
			zipFile = new ZipFile(pkgPath);
			ZipEntry dirEntry = zipFile.getEntry(manifestPath);
			// A package without the manifest entry returns null instead of throwing.
			if (dirEntry != null) {
				is = zipFile.getInputStream(dirEntry);
				if (is != null) {
					Manifest mf = new Manifest(is);
					Attributes attrs = mf.getMainAttributes();
					if (attrs != null) {
                        logger.d("manifest in file:", mf);
                        ret = new HashMap<String, String>();
						Iterator<Map.Entry<Object, Object>> iterator = attrs.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<Object, Object> entry = iterator.next();
                            // Keys and values are turned into strings, so attribute names lose
                            // their Attributes.Name type.
                            ret.put(entry.getKey().toString(), entry.getValue().toString());
                        }

					}else{
						throw new Exception("Can't get manifest");
					}
				}
			}
		} catch (Exception e) {
			// Every failure, including zip open errors and parse errors, becomes a PluginException
			// with code 3 and the original exception as its cause.
			throw new PluginException("No manifest.mf file or bad manifest.mf in path "+pkgPath+" , may be it is a bad package, please rePackage!", 
					3, e);			
		}finally {
            // The stream is closed before the zip it came from; an error while closing is only
            // printed and does not change the result.
            try {
                if (is != null) {
                    is.close();
                }
				if(zipFile!= null)
					zipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
}
