package com.huawei.deviceCloud.microKernel.config;

import android.util.Log;

import com.huawei.deviceCloud.microKernel.util.EXLogger;

/**
 * System configuration.
 */
public class Configuration {
    /**
     * Release mode. If true, will check the update information from production server, the default value is true.
     */
    private static boolean releaseMode = true;

    /**
     * set releaseMode which is use for check update url.
     * 
     * @param mode true is release mode, false is develop mode
     * @return the old mode
     */
    public static final boolean setReleaseMode(boolean mode) {
        boolean oldMode = releaseMode;
        releaseMode = mode;
        if (releaseMode) {
            EXLogger.setLevel(Log.INFO);
        }
        return oldMode;
    }

    /**
     * Return status of release mode.
     * 
     * @param bFlag is default not used
     * @return current release mode
     */
    public static final boolean isReleaseMode(boolean bFlag) {
        return releaseMode;
    }

    /**
     * Get check url.
     * 
     * @return url string
     */
    public static final String getCheckUrl() {
        if (releaseMode) {
            return UpdateConstant.RELEASE_UPDATE_URL;
        } else {
            return UpdateConstant.DEVELOP_UPDATE_URL;
        }
    }

    /**
     * Get interval.
     * 
     * @return check interval in milliseconds
     */
    public static final long getCheckInterval() {
        if (releaseMode) {
            return ManagerConst.Basic.DAY;
        } else {
            return ManagerConst.Basic.TEST_DAY;
        }
    }
}
