/*
 * Tests the update path: the check at start, the offer from checkSinglePlugin, and the download
 * that replaces the installed package. Each test gets a new process with a connected network, an
 * UpdateServer and a newer demo package padded with 200000 random bytes. The check stores its
 * offer as demo.json in the plugin folder, and checkSinglePlugin reads it and calls the Notifier.
 * Notifier.run then starts the offered download and waits for its end. The server is stopped after
 * each test.
 */
package com.huawei.deviceCloud.microKernel.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.huawei.deviceCloud.microKernel.Host;
import com.huawei.deviceCloud.microKernel.core.MicroKernelFramework;
import com.huawei.deviceCloud.microKernel.manager.update.IUpdateNotifier;
import com.huawei.deviceCloud.microKernel.manager.update.UpdateChecker;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;
import com.huawei.deviceCloud.microKernel.util.FileUtil;
import com.huawei.deviceCloud.microKernel.util.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class PluginUpdateTest {

    private Application app;

    private MicroKernelFramework framework;

    private UpdateServer server;

    private UpdateChecker checker;

    private byte[] newer;

    @Before
    public void startServer() throws Exception {
        app = Host.newProcess();
        Host.online(app, true);
        server = new UpdateServer();
        // The padding makes this package's length differ from the asset's, so the downloaded size
        // in the calls shows that the whole package arrived.
        newer = Host.pack(app, "demo", "Normal", "demo.DemoActivator", 200000);
        framework = MicroKernelFramework.getInstance(app);
        checker = UpdateChecker.getInstance(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** start() as a host calls it, and the update check it begins, to its end. */
    private void start() throws InterruptedException {
        framework.start();
        // Polls at most 400 times at 50 ms, about 20 s, then goes on even if the check is still
        // running.
        for (int i = 0; checker.checking && i < 400; i++) {
            Thread.sleep(50);
        }
    }

    private File offerFile() {
        // Holds the offer from the last check. Deleting or rewriting it changes what
        // checkSinglePlugin reports, without another check.
        return new File(checker.getPluginDir(), "demo.json");
    }

    /** What checkSinglePlugin tells after start(), the server holding demo 1.1 with this package. */
    private Notifier checkDemo(byte[] pkg) throws InterruptedException {
        server.put("demo", 11, "1.1", pkg);
        start();
        Notifier notifier = new Notifier();
        framework.checkSinglePlugin("demo", notifier);
        return notifier;
    }

    private File installed() {
        return new File(app.getFilesDir(), "demo_microkernel/current/demo.plugin");
    }

    private SharedPreferences checkTime() {
        // Key "checkSdkTime" in these preferences keeps the time of the last check; clearing it
        // makes a check due again.
        return app.getSharedPreferences("checkSdkTime", 0);
    }

    /** Takes an offered download and runs it, as a host's notifier does. */
    private static final class Notifier implements IUpdateNotifier {
        /**
         * Records start, downloaded, recent and failed in call order; progress reports only update
         * size.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Released by downloaded or downloadFailed, the two ends of a download.
         */
        final CountDownLatch ended = new CountDownLatch(1);
        ComponentInfo offered;
        Runnable download;
        long size;
        boolean cancel;

        @Override
        public void thereAreNewVersion(ComponentInfo info, Runnable updateRunnable, boolean mustUpdate) {
            offered = info;
            download = updateRunnable;
        }

        @Override
        public void startDownload(ComponentInfo info) {
            calls.add("start " + info.versionCode);
        }

        @Override
        public void downloading(ComponentInfo info, long currentSize, long totalSize) {
            // Each progress report must grow and stay within the total; size keeps the last one.
            assertTrue(currentSize > size && currentSize <= totalSize);
            size = currentSize;
            if (cancel) {
                // The flag is reset first so that only the first progress report cancels.
                // getInstance(null) relies on the framework singleton this process has already
                // made.
                cancel = false;
                MicroKernelFramework.getInstance(null).cancelDownload();
            }
        }

        @Override
        public void downloaded(ComponentInfo info) {
            // The last reported size is recorded, so "downloaded 11 N" shows that progress reached
            // the full package of N bytes.
            calls.add("downloaded " + info.versionCode + " " + size);
            ended.countDown();
        }

        @Override
        public void localIsRecent(ComponentInfo info) {
            calls.add("recent " + info.versionCode);
        }

        @Override
        public void downloadFailed(ComponentInfo info, boolean canRetry, int failedTimes) {
            calls.add("failed");
            ended.countDown();
        }

        List<String> run() throws InterruptedException {
            // Reset so that a second run's first report only has to exceed 0.
            size = 0;
            download.run();
            assertTrue(ended.await(20, TimeUnit.SECONDS));
            Thread.sleep(100); // a second report of the same download would come at once
            return calls;
        }
    }

    @Test
    public void startAsksForNewerVersionsOfTheInstalledPluginsWhenACheckIsDue() throws Exception {
        // The first start is offline and only records the plugin. The version name is then given a
        // non-ASCII character, to show it reaches the request unchanged once the network is up.
        Host.online(app, false);
        framework.start();
        ComponentInfo demo = checker.getPluginInfo("demo");
        demo.versionName = "1.0 β";
        framework.modifyPluginJsonByObj(demo);
        Host.online(app, true);
        server.put("demo", 11, "1.1", newer);
        start();
        // The check posts a JSON body whose components array names each installed package and its
        // version name.
        JSONObject asked = server.requests().get(0).getJSONArray("components").getJSONObject(0);
        assertEquals("demo", asked.getString("PackageName"));
        assertEquals("1.0 β", asked.getString("PackageVersionName"));
        ComponentInfo offered = ComponentInfo.fromJsonObject(Json.getJsonFromFile(offerFile()));
        assertEquals(11, offered.versionCode);
        assertEquals("1.1", offered.versionName);
        assertEquals("http://query.update.example/full/", offered.getDownloadURL());
        // A finished check stores its time, so a check at the next start is not due yet.
        assertTrue(checkTime().getLong("checkSdkTime", 0) > 0);

        // Clearing the time makes the check due again, so a second request is sent. The server now
        // offers code 10, equal to the local one, so no offer file is written.
        offerFile().delete();
        checkTime().edit().clear().commit();
        server.put("demo", 10, "1.0", newer);
        start();
        assertEquals(2, server.requests().size());
        assertFalse(offerFile().exists());
    }

    @Test
    public void checkSinglePluginOffersTheNewerVersionElseTellsTheLocalOneIsRecent() throws Exception {
        Notifier notifier = checkDemo(newer);
        assertEquals(11, notifier.offered.versionCode);

        // An offer equal to the local info gives only localIsRecent with code 10.
        FileUtil.writeFile(checker.getPluginDir(), "demo.json", checker.getPluginInfo("demo").toJsonString());
        framework.checkSinglePlugin("demo", notifier);
        assertEquals(Arrays.asList("recent 10"), notifier.calls);

        // An offer for "other", a package that is not installed, gives no callback at all, so
        // calls is unchanged.
        FileUtil.writeFile(checker.getPluginDir(), "other.json", notifier.offered.toJsonString().replace("demo", "other"));
        framework.checkSinglePlugin("other", notifier);
        assertEquals(Arrays.asList("recent 10"), notifier.calls);
    }

    @Test
    public void theOfferedDownloadReplacesThePackageAndRecordsTheNewVersion() throws Exception {
        Notifier notifier = checkDemo(newer);
        // A file named after the plugin and its 1.0 manifest version, beside the package; the
        // update should delete it.
        File dex = Host.write(new File(installed().getParent(), "demo1.0.dex"), new byte[1]);
        // Progress reports are not recorded in calls, so a full download shows as one start and
        // one downloaded carrying the full size.
        assertEquals(Arrays.asList("start 11", "downloaded 11 " + newer.length), notifier.run());
        assertArrayEquals(newer, Files.readAllBytes(installed().toPath()));
        assertEquals(11, checker.getPluginInfo("demo").versionCode);
        assertFalse(offerFile().exists());
        assertFalse(dex.exists());
    }

    @Test
    public void aPackageTheServerDoesNotHoldFailsOnceAndChangesNothing() throws Exception {
        // A null package gives an entry on the server with no package to fetch. The download fails
        // once and the record stays at 10.
        Notifier notifier = checkDemo(null);
        assertEquals(Arrays.asList("start 11", "failed"), notifier.run());
        assertEquals(10, checker.getPluginInfo("demo").versionCode);
    }

    @Test
    public void aDownloadBrokenOffMidwayFailsOnce() throws Exception {
        start();
        // Port 0 lets the system pick a free port. The handler promises 100000 bytes, sends 1000
        // and closes, so the stream ends early.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, 100000);
                exchange.getResponseBody().write(new byte[1000]);
                exchange.close();
            }
        });
        broken.start();
        ComponentInfo demo = checker.getPluginInfo("demo");
        demo.versionCode = 11;
        // Writing demo.json directly makes this the offer without a check, pointing the download
        // at the broken server.
        demo.downloadURL = "http://localhost:" + broken.getAddress().getPort() + "/";
        FileUtil.writeFile(checker.getPluginDir(), "demo.json", demo.toJsonString());
        Notifier notifier = new Notifier();
        framework.checkSinglePlugin("demo", notifier);
        try {
            assertEquals(Arrays.asList("start 11", "failed"), notifier.run());
        } finally {
            broken.stop(0);
        }
    }

    @Test
    public void aCancelledDownloadFailsAndTheNextOneWorks() throws Exception {
        Notifier notifier = checkDemo(newer);
        // Cancelling on the first progress report must end in downloadFailed and leave version 10
        // recorded.
        notifier.cancel = true;
        assertEquals(Arrays.asList("start 11", "failed"), notifier.run());
        assertEquals(10, checker.getPluginInfo("demo").versionCode);

        Notifier again = new Notifier();
        // The offer survives the failed download, so a new check offers 11 again and that download
        // completes.
        framework.checkSinglePlugin("demo", again);
        assertEquals(Arrays.asList("start 11", "downloaded 11 " + newer.length), again.run());
        assertArrayEquals(newer, Files.readAllBytes(installed().toPath()));
    }

    @Test
    public void modifyPluginJsonByObjRecordsTheGivenInfo() throws Exception {
        start();
        ComponentInfo demo = checker.getPluginInfo("demo");
        demo.versionCode = 12;
        demo.versionName = "1.2";
        framework.modifyPluginJsonByObj(demo);
        // Every field is stored as given, so both JSON strings match.
        assertEquals(demo.toJsonString(), checker.getPluginInfo("demo").toJsonString());
    }
}
