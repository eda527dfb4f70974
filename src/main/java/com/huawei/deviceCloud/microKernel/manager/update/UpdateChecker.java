/*
 * Checks a server for newer plugin versions and keeps the local plugin records under the app's
 * files directory. checkNewVersion copies the requested ComponentInfo values into componentList,
 * sets checking and starts a thread running the shared CheckUpdateRunnable, which calls
 * requestNewVersion with checkUrl and clears checking when that call returns. requestNewVersion
 * builds a JSON request from device details, the SDKVersionCode stored in pluginList.json and each
 * listed component, posts it, and hands the reply to handleNewVersionResponse. That method writes
 * a <name>.json file for each known plugin the server offers at a higher version. The remaining
 * methods read, validate and rewrite pluginList.json in pluginDir.
 */
package com.huawei.deviceCloud.microKernel.manager.update;

import android.content.Context;

import com.huawei.deviceCloud.microKernel.PluginException;
import com.huawei.deviceCloud.microKernel.config.Configuration;
import com.huawei.deviceCloud.microKernel.config.ManagerConst;
import com.huawei.deviceCloud.microKernel.config.UpdateConstant;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;
import com.huawei.deviceCloud.microKernel.util.EXLogger;
import com.huawei.deviceCloud.microKernel.util.FileUtil;
import com.huawei.deviceCloud.microKernel.util.HttpUtil;
import com.huawei.deviceCloud.microKernel.util.Json;
import com.huawei.deviceCloud.microKernel.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类负责从服务端检测插件更新请求。
 * <p>
 * 该类是单例类。 用户可通过{@link UpdateChecker#getInstance(Context)}来获取唯一实例。
 * </p>
 */
public final class UpdateChecker
{

    /**
     * 日志对象。
     */
    static final EXLogger    logger          = EXLogger.getInstance();

    /**
     * 单例模式的实例。
     */
    private static UpdateChecker instance        = null;

    /**
     * 获取AppContext
     */
    public Context           context         = null;

    /**
     * 需要检测的插件信息列表
     * <p>
     * 用于向服务端发送的检测请求中，各元素为{@link ComponentInfo}对象。
     * </p>
     */
    public List              componentList   = new ArrayList();

    /**
     * 云侧检测插件版本地址
     */
    String                   checkUrl        = Configuration.getCheckUrl();

    /**
     * 标示当前是否处于检测过程中。
     */
    public boolean           checking        = false;

    /**
     * 插件默认保存路径。
     */
    private String           pluginDir       = null;

    /**
     * 用于synchronized同步锁，以达到线程安全的单例模式。
     */
    private static Object    lock            = new Object();

    /**
     * 检测更新用线程
     */
    private Runnable         checkRunnable   = new CheckUpdateRunnable(this);

    /**
     * 创建{@link UpdateChecker}的单例实例。
     * <p>
     * 调用本方法时，将为类成员 <code>instance</code> 创建对象（若对象尚未创建）。
     * <p>
     * 
     * @param context
     *            Android环境上下文。
     * @return 本类的唯一实例。
     */
    public static UpdateChecker getInstance(Context context) {
        // The first caller's context is kept for the life of the instance, and contexts passed
        // later are ignored, so pluginDir never changes after creation.
        synchronized (lock)
        {
            if (instance == null)
            {
                instance = new UpdateChecker(context);
            }

            return instance;
        }
    }

    /**
     * 构造器
     * 
     * @param contextIn
     *            Android环境上下文。
     */
    private UpdateChecker(Context contextIn) {

        // pluginDir ends with a separator, and every path here is built from it by plain
        // concatenation; for example a files directory <filesDir> gives
        // <filesDir>/SDKPlugin/pluginList.json.
        context = contextIn;

        // 构造运行时文件默认存储路径
        pluginDir = context.getFilesDir().getAbsolutePath() + File.separator + "SDKPlugin" + File.separator;

    }

    /**
     * 获取当前插件存储路径。
     * 
     * @return 当前插件存储路径。
     */
    public final String getPluginDir() {
        return pluginDir;
    }

    /**
     * 插件是否需要更新检测的入口 。
     * <p>
     * 该接口会记录用户传入的插件信息列表，并启动一个线程来完成实际的更新检测过程。
     * <p>
     * 
     * 该方法还会进行参数有效性校验，校验通过后，会进一步检测目前网络是否可用，若网络条件OK，则创建新的Thread用以进行实际的插件检测工作。
     * </p>
     * 
     * @param componentInfoMapIn
     *            本次请求检测的插件实例。 <code>此参数不为null</code>
     * @return 若为0，说明插件的更新检测发送并正在开始。 否则，将返回一个非零值指示失败原因。
     */
    public final synchronized int checkNewVersion(Map componentInfoMapIn) {

        // 参数校验
        if (componentInfoMapIn == null || componentInfoMapIn.size() <= 0)
        {
            logger.e("Invalid parameter in checkNewVersion");
            // An empty map is rejected the same way as null, before componentList or checking is
            // touched.
            return UpdateConstant.STATUS.INVALID_PARAMETER;
        }

        // 记录待检测插件列表，检测线程仍在使用该列表时不改动。
        if (!checking)
        {
            // componentList is replaced only while no check thread is running, because that thread
            // iterates it in requestNewVersion; during a check the new map is dropped, not queued.
            // Map keys are ignored and each value is cast to ComponentInfo.
            componentList.clear();
            for (Iterator iter = componentInfoMapIn.entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry entry = (Map.Entry)iter.next();
                ComponentInfo pluginInfo = (ComponentInfo)entry.getValue();
                componentList.add(pluginInfo);
            }
        }

        // 再次校验网络条件
        if (ManagerConst.System.NET_TYPE_NONE == Util.getAvailableNetwork(context))
        {
            // The network test comes after the list update, so with no network the list is still
            // replaced but no thread starts and checking stays false; it also comes before the
            // checking test, so NOT_NETWORK is returned even while a check is running.
            logger.d("no network,can not check new version.");
            return UpdateConstant.STATUS.NOT_NETWORK;

        }
        else if (!checking) // 检测是否在处理中，校验完毕且目前未在处理中，才发起实际的检测请求。
        {
            // checking is set before the thread starts and under this method's lock, so a second
            // call cannot start another thread; CheckUpdateRunnable clears it after
            // requestNewVersion returns, including when that method has caught an exception.
            checking = true;
            logger.d("checkNewVersion,begin.");
            // The same checkRunnable object is reused for every check thread.
            Thread th = new Thread(checkRunnable);
            th.start();
        }
        else
        {
            logger.d(" wait checkNewVersion");
            // The caller's map has not been recorded; the running check goes on with the earlier
            // list.
            return UpdateConstant.STATUS.UNDER_CHECKING;
        }

        // SUCCESS only means that a check thread was started; the result shows up later as files
        // under pluginDir, not through a return value.
        return UpdateConstant.STATUS.SUCCESS;
    }

    /**
     * 发送新版本升级检测请求给远端服务器
     * <p>
     * 本方法为实际的更新检测请求执行方法。
     * </p>
     * 
     * @param checkUrlIn
     *            更新检测请求地址
     */
    public final void requestNewVersion(String checkUrlIn) {
        // Only logs when componentList is empty, which is the case if this is called before any
        // checkNewVersion has recorded a list.
        if (null != componentList && componentList.size() > 0)
        {
            try
            {
                // 获取检测请求需要用到的本地及用户相关的信息
                String sRuleDeviceName = Util.getDeviceMode();
                String sRuleIMEI = Util.getDeviceId(context);
                String sRuleFirmWare = Util.getFirmWare();
                String sLanguage = Util.getTelephoneLanguage();

                int nRuleOS = Util.getDeviceSDKVersion();

                String sPLMN = Util.getDeviceIMSI(context);
                // PLMN is the IMSI cut to its first five characters; for example a 15-character
                // IMSI keeps characters 0 to 4, a shorter value is sent whole and a null IMSI is
                // sent as an empty string.
                if (null != sPLMN)
                {
                    if (sPLMN.length() > 5)
                    {
                        sPLMN = sPLMN.substring(0, 5);
                    }
                }
                else
                {
                    sPLMN = "";
                }
                // 设置http请求头部信息
                HashMap header = new HashMap();
                header.put("content-type", UpdateConstant.CONTENT_TYPE_VALUE);

                // 装配更新检测请求的JSON信息。
                JSONObject jsonCheckVersion = new JSONObject();
                JSONObject jsonCheckVersionRules = new JSONObject();
                JSONArray jsonArrayBody = new JSONArray();

                jsonCheckVersionRules.put("DeviceName", sRuleDeviceName);
                jsonCheckVersionRules.put("IMEI", sRuleIMEI);
                jsonCheckVersionRules.put("FirmWare", sRuleFirmWare);
                // Numeric fields such as OS, SDKVersionCode, componentID and the version codes are
                // sent as JSON strings, not numbers.
                jsonCheckVersionRules.put("OS", Integer.toString(nRuleOS));
                jsonCheckVersionRules.put("Language", sLanguage);
                jsonCheckVersionRules.put("PLMN", sPLMN);
                // Stays 0 when pluginList.json is missing or has no SDKVersionCode key; optInt
                // also gives 0 for a value that cannot be read as a number.
                int sdkVersionCode = 0;

                // 尝试从本地存储中读取当前平台SDK的版本信息
                JSONObject pluginListJson = loadPluginListJson();
                if (null != pluginListJson && pluginListJson.has("SDKVersionCode"))
                {
                    sdkVersionCode = pluginListJson.optInt("SDKVersionCode");
                }

                // 写入平台版本信息
                jsonCheckVersionRules.put("SDKVersionCode", Integer.toString(sdkVersionCode));

                // 写入待检测插件的相关信息
                for (Iterator iter = componentList.iterator(); iter.hasNext();)
                {
                    JSONObject jsonComponent = new JSONObject();
                    ComponentInfo info = (ComponentInfo)iter.next();

                    jsonComponent.put("componentID", Integer.toString(info.componentID));
                    jsonComponent.put("PackageName", info.getPackageName());
                    jsonComponent.put("PackageVersionCode", Integer.toString(info.versionCode));
                    jsonComponent.put("PackageVersionName", info.versionName);

                    jsonArrayBody.put(jsonComponent);
                }

                // 设置请求JSON报文体。
                jsonCheckVersion.put("rules", jsonCheckVersionRules);
                jsonCheckVersion.put("components", jsonArrayBody);
                logger.i("Get plugin update list, request:\n", jsonCheckVersion.toString());

                // 发送POST请求给服务端.
                HttpUtil httpContent = new HttpUtil(context);
                StringBuffer response = new StringBuffer();

                // HttpUtil appends the reply body to response; whatever it holds afterwards is
                // passed on, and handleNewVersionResponse logs and drops text that does not parse
                // as a JSON object with a status.
                httpContent.post(checkUrlIn, header, jsonCheckVersion.toString(), response);
                logger.d("getNewVersion,http post complete. " + "check result: " + response);

                // 根据服务器应答，准备更新或开始下载的Plugin信息，并保存到本地存储。
                handleNewVersionResponse(response.toString());
            }
            catch (Exception e)
            {
                // Any exception, network or JSON, ends the check with only this log line; the
                // caller only sees checking cleared afterwards.
                logger.d("check new Version error:", e);
            }
        }
        else
        {
            logger.w("There are no mPackageNameLst");
        }
    }

    /**
     * 处理服务器返回的Plugin更新列表。
     * <p>
     * 本方法依据服务端返回的信息和本地存储的Plugin信息，判定当前待更新Plugin列表。
     * </p>
     * 
     * @param strResponse
     *            服务端的检测响应JSON报文字符串。
     */
    private void handleNewVersionResponse(String strResponse) {

        JSONObject appPacketTotalObj = null;

        try
        {
            appPacketTotalObj = new JSONObject(strResponse);
            // The reply is acted on only when it parses as a JSON object, has status equal to
            // SUCCESS and has a components key; otherwise the method logs and returns without
            // writing anything.
            if (!appPacketTotalObj.has("status"))
            {
                logger.i("responseStr is not a valid json, or there are no status");
                return;
            }

            // 服务端返回码
            int nStatus = appPacketTotalObj.getInt("status");
            logger.d("getAppNewVersionLst, status=" + nStatus);

            if (nStatus != UpdateConstant.STATUS.SUCCESS)
            {
                logger.i("Status is not success, status=", nStatus);
                return;
            }

            if (!appPacketTotalObj.has("components"))
            {
                logger.i("There are no components in response");
                return;
            }

            JSONArray pluginArray = appPacketTotalObj.optJSONArray("components");
            int nCount = pluginArray.length();

            // 加载本地已有的Plugin配置信息
            Map pluginListMap = getPluginList();

            // Only plugins already present in pluginList.json can be updated, and server entries
            // with other names are skipped. The map is read fresh from disk, and changes made to
            // its objects are never written back to pluginList.json.
            for (int i = 0; i < nCount; i++)
            {
                JSONObject onePacketObj = pluginArray.getJSONObject(i);

                // 服务端返回的版本信息
                int componentVer = onePacketObj.optInt("version");
                String strName = onePacketObj.optString("name"); // 插件包名
                String verNameString;

                // 从本地已有的插件列表中查找指定名称的插件。
                ComponentInfo pluginObj = (ComponentInfo)pluginListMap.get(strName);
                if (null == pluginObj)
                {
                    logger.w("Plugin ", strName, " not in local list");
                    continue;
                }

                // 比较版本信息，判定是否需要更新。
                if (componentVer <= pluginObj.versionCode)
                {
                    logger.i("Plugin ", strName, " not updated, local version=", pluginObj.versionCode,
                        ", server version=", componentVer);
                    continue;
                }
                // Reaching here means the server version is higher; for example local versionCode
                // 4 with server version 5 proceeds, while server 4 or 3 is skipped above. A
                // missing version reads as 0 and is always skipped, since readPluginList rejects
                // any versionCode of 0 or less.
                logger.d("pluginObj : ", pluginObj);
                // 设置更新包下载地址。
                pluginObj.downloadURL = onePacketObj.optString("url") + UpdateConstant.FILE_PATH;
                // downloadURL above is the server's url field with UpdateConstant.FILE_PATH
                // appended, and a missing url leaves just the suffix.
                pluginObj.versionCode = componentVer;
                if (!onePacketObj.has("versionName"))
                {
                    // Without a versionName one is built from name and version; for example plugin
                    // foo at version 5 becomes "foo 5".
                    verNameString = strName + " " + componentVer;
                }
                else
                {
                    verNameString = onePacketObj.optString("versionName");
                }
                pluginObj.versionName = verNameString;

                // Each updated plugin gets its own <name>.json in pluginDir with the new version
                // and URL, while pluginList.json keeps the old version, so the next check reports
                // the same update again until pluginList.json itself is changed, for example
                // through updatePluginInfo.
                FileUtil.writeFile(pluginDir, strName + ".json", pluginObj.toJsonString());
            }
        }
        catch (JSONException e)
        {
            logger.e("Fail to getAppNewVersionLst", e);
        }
        catch (PluginException e)
        {
            // getPluginList throws when any entry in the list file fails validation, which stops
            // processing of the whole reply.
            logger.e("Fail to getPluginList", e);
        }
    }

    /**
     * 从本地加载插件列表配置文件Json对象。
     * <p>
     * 当需要获取本地pluginList.json文件的Json对象时，可调用本方法。
     * </p>
     * 
     * @return 当前插件列表对应的Json对象。若文件不存在或读取失败，则会返回null。
     */
    private JSONObject loadPluginListJson() {
        // Returns null when the file does not exist, so callers that read SDKVersionCode or
        // plugins from it must check for null first.
        String fileName = pluginDir + "pluginList.json";
        File file = new File(fileName);

        return readJsonFile(file);
    }

    /**
     * 从本地路径加载json文件
     * 
     * @param file
     *            本地Json格式文件
     * @return 返回JSONObject对象
     */
    private static JSONObject readJsonFile(File file) {
        // Returns null when the file is missing or cannot be opened; otherwise it returns whatever
        // Json.inputStream2Json yields for the content.
        if (!file.exists())
        {
            logger.e("File " + file.getAbsolutePath() + " not exists");
            return null;
        }

        JSONObject json = null;

        try
        {
            FileInputStream input = new FileInputStream(file);
            json = Json.inputStream2Json(input);
        }
        catch (FileNotFoundException e)
        {
            logger.e("Fail to read file ", file.getAbsolutePath(), e);
        }

        return json;
    }

    /**
     * 获取本地已有的Plugin列表。
     * <p>
     * 该方法将尝试加载插件保存目录中的pluginList.json文件，以获取其中记录的所有已存在Plugin插件信息。
     * </p>
     * 
     * @return 本地存储的Plugin信息实例列表，各值对应一个{@link ComponentInfo}对象。
     */
    @SuppressWarnings("unchecked")
    public final Map getPluginList() throws PluginException {
        // Returns null, not an empty map, when the list file is missing or has no plugins key, and
        // throws when any entry is invalid.
        String fileName = pluginDir + "pluginList.json";
        return readPluginList(new File(fileName));
    }

    /**
     * 本地重新保存插件配置列表
     * 
     * @param pluginListMap
     *            插件列表
     * @return 更新是否成功。
     */
    @SuppressWarnings("unchecked")
    public final boolean savePluginList(Map pluginListMap) {
        boolean flag = false;

        try
        {
            // Starts from the existing file so that top-level keys other than plugins, such as
            // SDKVersionCode, are kept; only the plugins array is replaced by the map's values, in
            // the map's iteration order.
            JSONObject rootObj = loadPluginListJson();
            JSONArray pluginArray = new JSONArray();
            for (Iterator iter = pluginListMap.entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry entry = (Map.Entry)iter.next();
                ComponentInfo componentInfo = (ComponentInfo)entry.getValue();

                pluginArray.put(componentInfo.toJsonObject());
            }

            rootObj.put("plugins", pluginArray);
            String jsonString = rootObj.toString();
            logger.d("Save plugin list:", jsonString);

            FileUtil.writeFile(pluginDir, "pluginList.json", jsonString);
            // true is set only after writeFile returns; a JSONException thrown before that leaves
            // it false and nothing is written.
            flag = true;
        }
        catch (JSONException e)
        {
            logger.e("Fail to save plugin list", e);
        }

        return flag;
    }

    /**
     * 读取指定文件中记录中的插件信息列表。
     * <p>
     * 该方法将先读取指定文件中的Json信息，然后依次遍历plugins Key下的插件名称信息，并生成每个插件对应的{@link ComponentInfo}。
     * </p>
     * 
     * @param file
     *            插件列表存储文件。
     * @return 插件列表肯定信息列表，<code>若为null</code>，则表示可能出现错误。
     */
    @SuppressWarnings("unchecked")
    private static Map readPluginList(File file) throws PluginException {
        JSONObject json = null;
        Map pluginListMap = new HashMap();

        try
        {
            json = readJsonFile(file);
            if (null == json || !json.has("plugins"))
            {
                // A missing file or a missing plugins key gives null rather than an empty map.
                return null;
            }

            JSONArray plugins = json.optJSONArray("plugins");
            int count = plugins.length();

            for (int i = 0; i < count; i++)
            {
                ComponentInfo pluginObj = ComponentInfo.fromJsonObject(plugins.getJSONObject(i));
                // An entry with an empty package name or versionName, or with a componentID or
                // versionCode of 0 or less, rejects the whole file with PluginException instead of
                // being skipped.
                if (pluginObj.getPackageName().equals("") || pluginObj.componentID <= 0
                    || pluginObj.versionCode <= 0 || pluginObj.versionName.equals(""))
                {
                    throw new PluginException(pluginObj.getPackageName() + " is not a valid plugin config");
                }
                // Entries are keyed by package name, so a later entry with the same name replaces
                // an earlier one.
                pluginListMap.put(pluginObj.getPackageName(), pluginObj);

            }

        }
        catch (JSONException e)
        {
            logger.e("Fail to parse plugin list file ", file.getAbsolutePath(), e);
            // A JSONException throws away any entries already collected, and the method returns
            // null.
            pluginListMap = null;
        }

        return pluginListMap;
    }

    /**
     * 从指定输入流读取Plugin列表
     * 
     * @param pluginConfigFileStream
     *            plugin list 内容流
     * @return Plugin列表
     */
    @SuppressWarnings("unchecked")
    public final static Map readPluginListFromStream(InputStream pluginConfigFileStream) {

        // Unlike readPluginList, entries are not validated here, and a failure returns an empty or
        // partial map, never null.
        Map pluginListMap = new HashMap();
        JSONObject pluginListJsonObj;

        try
        {
            pluginListJsonObj = Json.inputStream2Json(pluginConfigFileStream);
            if (null != pluginListJsonObj)
            {
                if (pluginListJsonObj.has("plugins"))
                {
                    JSONArray plugins = pluginListJsonObj.optJSONArray("plugins");
                    for (int i = 0; i < plugins.length(); i++)
                    {
                        ComponentInfo pluginObj = ComponentInfo.fromJsonObject(plugins.getJSONObject(i));
                        pluginListMap.put(pluginObj.getPackageName(), pluginObj);
                    }
                }
            }

        }
        catch (JSONException e)
        {
            logger.e("Fail to parse plugin list file stream", e);
        }

        return pluginListMap;
    }

    /**
     * 获取本地保存的 ComponentInfo
     * 
     * @param packageNameIn
     *            插件包名
     * @return 对应的 ComponentInfo。
     */
    public final ComponentInfo getPluginInfo(String packageNameIn) {
        JSONObject json = null;

        try
        {
            json = loadPluginListJson();
            if (null == json || !json.has("plugins"))
            {
                return null;
            }

            JSONArray plugins = json.optJSONArray("plugins");
            int count = plugins.length();
            for (int i = 0; i < count; i++)
            {
                // Compares the raw packageName key case-insensitively and returns the first match;
                // with no match the method returns null.
                if (plugins.getJSONObject(i).optString("packageName").equalsIgnoreCase(packageNameIn))
                {
                    return ComponentInfo.fromJsonObject(plugins.getJSONObject(i));
                }
            }
        }
        catch (JSONException e)
        {
            logger.e("Fail to load plugininfo,", packageNameIn, e);
        }

        return null;
    }

    /**
     * 更新本地指定插件信息
     * 
     * @param pluginInfo
     *            要更新的插件信息对象。
     */
    public final void updatePluginInfo(ComponentInfo pluginInfo) {
        JSONObject rootJson;

        try
        {
            // Replaces only the first entry whose package name matches case-insensitively, then
            // rewrites the whole file with its other keys unchanged; when nothing matches, nothing
            // is written.
            rootJson = loadPluginListJson();
            if (null == rootJson || !rootJson.has("plugins"))
            {
                logger.e("Fail to parse json config file");
                return;
            }

            JSONArray plugins = rootJson.optJSONArray("plugins");
            int count = plugins.length();
            for (int i = 0; i < count; i++)
            {
                ComponentInfo compareObj = ComponentInfo.fromJsonObject(plugins.getJSONObject(i));
                if (pluginInfo.getPackageName().equalsIgnoreCase(compareObj.getPackageName()))
                {
                    JSONObject pluginObj = pluginInfo.toJsonObject();
                    if (null != pluginObj)
                    {
                        // If toJsonObject gives null the entry is left as it was, but the file is
                        // still rewritten.
                        plugins.put(i, pluginObj);
                    }

                    String jsonString = rootJson.toString();
                    FileUtil.writeFile(pluginDir, "pluginList.json", jsonString);

                    return;
                }
            }
        }
        catch (JSONException e)
        {
            logger.e("Fail to modifyPluginJsonByObj", e);
        }
    }

}
