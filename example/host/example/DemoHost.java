/*
 * Runs a host from start to end under Robolectric. The server holds the demo package as version
 * code 11, name "1.1". The framework starts, loads "demo" and prints its "demo.greeting" service
 * before and after stop(). Then the host waits for the update check that start() began, asks
 * checkSinglePlugin about "demo", and runs the offered download at once. A latch that any of the
 * three ending callbacks releases ends the wait, and the recorded plugin info is printed. The
 * server is stopped in the finally block, whether or not a step throws.
 */
package example;

import android.app.Application;

import com.huawei.deviceCloud.microKernel.core.MicroKernelFramework;
import com.huawei.deviceCloud.microKernel.core.intf.IFrameworkEvent;
import com.huawei.deviceCloud.microKernel.core.intf.IFrameworkListener;
import com.huawei.deviceCloud.microKernel.manager.update.IUpdateNotifier;
import com.huawei.deviceCloud.microKernel.manager.update.UpdateChecker;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.UpdateServer;

/**
 * The example: a host app that ships the demo plugin, runs it, and takes a newer version of it
 * from the update server (the stand-in in stubs/).
 */
@RunWith(RobolectricTestRunner.class)
public class DemoHost {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UpdateServer server = new UpdateServer();
        // The server gets the asset's own demo.plugin bytes; the framework tests find the built-in
        // demo recorded as code 10, so 11 counts as newer.
        server.put("demo", 11, "1.1", app.getAssets().open("demo.plugin").readAllBytes());
        try {
            final MicroKernelFramework framework = MicroKernelFramework.getInstance(app);
            // The listener is added before start() so that it hears the events of start() and
            // loadPlugin.
            framework.addFrameworkListener(new IFrameworkListener() {
                @Override
                public void frameworkEvent(IFrameworkEvent event) {
                    System.out.println("framework event " + event.getType() + ": " + event.getPluginName());
                }
            });
            framework.start();
            framework.loadPlugin("demo");
            System.out.println("demo.greeting service: " + framework.getService("demo.greeting"));
            framework.stop();
            // The framework test expects an empty list here once stop() has unregistered the
            // greeting.
            System.out.println("demo.greeting service after stop(): " + framework.getService("demo.greeting"));

            UpdateChecker checker = UpdateChecker.getInstance(app);
            // The flag stays set while the check that start() began is running. Polling it every
            // 50 ms means the offer that check stores is on disk before checkSinglePlugin reads
            // it. This loop has no time limit.
            while (checker.checking) {
                Thread.sleep(50);
            }
            // One count, so whichever of downloaded, localIsRecent or downloadFailed comes first
            // releases the wait.
            final CountDownLatch done = new CountDownLatch(1);
            framework.checkSinglePlugin("demo", new IUpdateNotifier() {
                public void thereAreNewVersion(ComponentInfo info, Runnable updateRunnable, boolean mustUpdate) {
                    System.out.println("new version offered: " + info.versionName + " (" + info.versionCode + ")");
                    // Running the runnable on the callback starts the download; startDownload,
                    // then downloading, then downloaded or downloadFailed follow.
                    updateRunnable.run();
                }

                public void startDownload(ComponentInfo info) {
                    System.out.println("download started: " + info.getDownloadURL());
                }

                public void downloading(ComponentInfo info, long currentSize, long totalSize) {
                    System.out.println("downloading: " + currentSize + " of " + totalSize);
                }

                public void downloaded(ComponentInfo info) {
                    System.out.println("downloaded");
                    done.countDown();
                }

                public void localIsRecent(ComponentInfo info) {
                    System.out.println("no newer version than " + info.versionName);
                    done.countDown();
                }

                public void downloadFailed(ComponentInfo info, boolean canRetry, int failedTimes) {
                    System.out.println("download failed");
                    done.countDown();
                }
            });
            // The boolean result is ignored, so after 30 s without an ending the host goes on and
            // prints whatever version is recorded.
            done.await(30, TimeUnit.SECONDS);
            // After a finished download the record holds the new version; the update test sees
            // code 11 there.
            ComponentInfo demo = checker.getPluginInfo("demo");
            System.out.println("pluginList.json now holds demo " + demo.versionName + " (" + demo.versionCode + ")");
        } finally {
            server.stop();
        }
    }
}
