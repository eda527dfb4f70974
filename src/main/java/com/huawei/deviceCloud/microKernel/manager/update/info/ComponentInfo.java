package com.huawei.deviceCloud.microKernel.manager.update.info;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One plugin's entry in pluginList.json, and a newer version found by the update check.
 */
public class ComponentInfo
{
    public int componentID;

    public int versionCode;

    public String versionName;

    /** Path of the package relative to the app's files folder, ending in ".plugin". */
    public String filePath;

    /** Folder on the server that holds the package; the package name and ".plugin" follow it. */
    public String downloadURL;

    private String packageName;

    public String getPackageName()
    {
        return packageName;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public String getDownloadURL()
    {
        return downloadURL;
    }

    /**
     * Missing keys give 0 and "".
     */
    public static ComponentInfo fromJsonObject(JSONObject json)
    {
        ComponentInfo info = new ComponentInfo();
        info.packageName = json.optString("packageName");
        info.componentID = json.optInt("componentID");
        info.versionCode = json.optInt("versionCode");
        info.versionName = json.optString("versionName");
        info.filePath = json.optString("filePath");
        info.downloadURL = json.optString("downloadURL");
        return info;
    }

    /**
     * @return the entry as JSON, null if it can't be built
     */
    public JSONObject toJsonObject()
    {
        try
        {
            return new JSONObject().put("packageName", packageName)
                .put("componentID", componentID)
                .put("versionCode", versionCode)
                .put("versionName", versionName)
                .put("filePath", filePath)
                .put("downloadURL", downloadURL);
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    public String toJsonString()
    {
        return toJsonObject().toString();
    }

    @Override
    public String toString()
    {
        return toJsonString();
    }
}
