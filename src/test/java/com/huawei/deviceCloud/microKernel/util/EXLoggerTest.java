/*
 * Checks EXLogger's level filter by reading what reached android.util.Log through Robolectric's
 * ShadowLog: debug lines appear until the static level is raised to 4, and error lines appear at
 * both levels.
 */
package com.huawei.deviceCloud.microKernel.util;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EXLoggerTest {

    /**
     * Joins each entry logged under the tag "test" as "type message;". For example,
     * logger.d("debug ", 1) shows up as "3 debug 1;", since Log.DEBUG is 3.
     */
    private static String logs() {
        StringBuilder logs = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("test")) {
            logs.append(item.type).append(' ').append(item.msg).append(';');
        }
        return logs.toString();
    }

    @Test
    public void debugLinesReachTheLogUntilTheLevelIsRaisedAndErrorsAlways() {
        EXLogger logger = EXLogger.getInstance("test");
        try {
            logger.d("debug ", 1);
            logger.e("error ", 1);
            EXLogger.setLevel(4);
            logger.d("debug ", 2);
            logger.e("error ", 2);
        } finally {
            // The level is static, so it is put back to VERBOSE even if an assertion fails;
            // otherwise later tests would lose their debug lines.
            EXLogger.setLevel(Log.VERBOSE);
        }
        assertEquals(Log.DEBUG + " debug 1;" + Log.ERROR + " error 1;" + Log.ERROR + " error 2;", logs());
    }
}
