package com.huawei.deviceCloud.microKernel.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept in the app's SharedPreferences of a given name.
 */
public class PreferencesUtil
{
    private SharedPreferences preferences;

    public PreferencesUtil(Context context, String name)
    {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean containsKey(String key)
    {
        return preferences.contains(key);
    }

    public String getString(String key)
    {
        return preferences.getString(key, "");
    }

    /**
     * @return whether the value was saved
     */
    public boolean saveString(String key, String value)
    {
        return preferences.edit().putString(key, value).commit();
    }
}
