/*
 * Checks that develop mode uses the develop URL with an interval of 0, and that release mode uses
 * the release URL every 86400000 ms, one day.
 */
package com.huawei.deviceCloud.microKernel.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConfigurationTest {

    @Test
    public void releaseModeChecksTheReleaseUrlDailyAndDevelopModeTheDevelopUrlAlways() {
        assertEquals(true, Configuration.setReleaseMode(false));
        try {
            assertEquals(UpdateConstant.DEVELOP_UPDATE_URL, Configuration.getCheckUrl());
            assertEquals(0, Configuration.getCheckInterval());
        } finally {
            // Release mode is restored in finally so that a failed assert leaves later tests in
            // release mode.
            Configuration.setReleaseMode(true);
        }
        assertEquals(UpdateConstant.RELEASE_UPDATE_URL, Configuration.getCheckUrl());
        assertEquals(24 * 60 * 60 * 1000, Configuration.getCheckInterval());
    }
}
