/*
 * Checks how UpdateChecker keeps plugin entries in pluginList.json under its plugin directory. A
 * map of ComponentInfo entries is saved, read back through getPluginList and getPluginInfo, and
 * replaced through updatePluginInfo, and each read must give the same JSON text that went in. The
 * first test also checks that a top-level SDKVersionCode already in the file survives these
 * writes. The second checks that getPluginList throws PluginException for an entry without a
 * componentID.
 */
package com.huawei.deviceCloud.microKernel.manager.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.huawei.deviceCloud.microKernel.Host;
import com.huawei.deviceCloud.microKernel.PluginException;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;
import com.huawei.deviceCloud.microKernel.util.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    /** Every value of an entry, in the order that ComponentInfo writes them. */
    private static final String DEMO = "{\"packageName\":\"demo\",\"componentID\":7,\"versionCode\":3,"
            + "\"versionName\":\"3.0\",\"filePath\":\"\\/demo_microkernel\\/current\\/demo.plugin\","
            + "\"downloadURL\":\"http:\\/\\/query.update.example\\/full\\/\"}";

    private UpdateChecker checker;

    @Before
    public void newChecker() throws Exception {
        // Each test gets a checker bound to a new Host process, so no plugin list carries over
        // between tests.
        checker = UpdateChecker.getInstance(Host.newProcess());
        // The directory is created up front so that the tests can write pluginList.json straight
        // into it with FileUtil.writeFile.
        new File(checker.getPluginDir()).mkdirs();
    }

    @Test
    public void thePluginListKeepsEveryValueThroughTheFile() throws Exception {
        // Seeding the file with only SDKVersionCode lets the last assertion show that saving and
        // updating keep top-level keys other than the plugin entries.
        FileUtil.writeFile(checker.getPluginDir(), "pluginList.json", "{\"SDKVersionCode\":1}");
        Map<String, ComponentInfo> list = new HashMap<>();
        list.put("demo", ComponentInfo.fromJsonObject(new JSONObject(DEMO)));
        assertTrue(checker.savePluginList(list));
        // The map values must be cast to ComponentInfo, and comparing whole JSON strings checks
        // every field and its order at once.
        assertEquals(DEMO, ((ComponentInfo) checker.getPluginList().get("demo")).toJsonString());
        assertEquals(DEMO, checker.getPluginInfo("demo").toJsonString());

        // DEMO holds the digit 3 only in versionCode and versionName, so this gives versionCode 4
        // and versionName "4.0", with every other field unchanged.
        String newer = DEMO.replace("3", "4");
        checker.updatePluginInfo(ComponentInfo.fromJsonObject(new JSONObject(newer)));
        assertEquals(newer, checker.getPluginInfo("demo").toJsonString());
        // The raw file is read so that the value 1 seeded at the start is shown to be there after
        // both writes.
        assertEquals(1, new JSONObject(FileUtil.readFile(checker.getPluginDir() + "pluginList.json"))
                .getInt("SDKVersionCode"));
    }

    @Test
    public void anEntryWithoutAComponentIdIsRejected() {
        // DEMO with its componentID key cut out, wrapped in a plugins array as the only entry.
        FileUtil.writeFile(checker.getPluginDir(), "pluginList.json",
                "{\"plugins\":[" + DEMO.replace("\"componentID\":7,", "") + "]}");
        assertThrows(PluginException.class, () -> checker.getPluginList());
    }
}
