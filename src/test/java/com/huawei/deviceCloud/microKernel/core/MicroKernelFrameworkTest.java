/*
 * Tests the core framework under Robolectric, using packages built from the demo plugin. Before
 * each test a new process has no network, so start() installs the built-in plugins without an
 * update check. A framework listener appends "type plugin" strings to events. Tests replace
 * installed packages or install extra ones, then assert plugin states, services, events and the
 * stored plugin list. The state values asserted are 2 after a start, 3 after stop or a failed
 * activation, and 1 after uninstall.
 */
package com.huawei.deviceCloud.microKernel.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.huawei.deviceCloud.microKernel.Host;
import com.huawei.deviceCloud.microKernel.core.impl.PluginLocation;
import com.huawei.deviceCloud.microKernel.core.intf.IFrameworkEvent;
import com.huawei.deviceCloud.microKernel.core.intf.IFrameworkListener;
import com.huawei.deviceCloud.microKernel.core.intf.IPluginContext;
import com.huawei.deviceCloud.microKernel.core.intf.IServiceEvent;
import com.huawei.deviceCloud.microKernel.core.intf.IServiceListener;
import com.huawei.deviceCloud.microKernel.manager.update.UpdateChecker;
import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicroKernelFrameworkTest {

    private static final String SERVICE = "demo.greeting";

    private Application app;

    private MicroKernelFramework framework;

    /**
     * Filled in call order by the listener and compared whole, so an extra or reordered event
     * fails a test.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void newHost() throws Exception {
        app = Host.newProcess();
        Host.online(app, false);
        framework = MicroKernelFramework.getInstance(app);
        framework.addFrameworkListener(new IFrameworkListener() {
            @Override
            public void frameworkEvent(IFrameworkEvent event) {
                events.add(event.getType() + " " + event.getPluginName());
            }
        });
    }

    private File installed(String name) {
        // Where start() copies a built-in package. Example: installed("demo") is
        // files/demo_microkernel/current/demo.plugin, which tests overwrite to change what
        // loadPlugin loads.
        return new File(app.getFilesDir(), name + "_microkernel/current/" + name + ".plugin");
    }

    /** How many of this process's open files are the given one. */
    private static long openFiles(String path) throws IOException {
        // On Linux each entry of /proc/self/fd is a link to the file that descriptor has open; the
        // count of links equal to path is the number of open handles.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().equals(path);
                } catch (IOException e) {
                    return false; // closed meanwhile
                }
            }).count();
        }
    }

    /** A package made from the demo, installed in the framework but not started. */
    private Plugin install(String name, String type) throws Exception {
        // Each package gets its own folder, which becomes its data dir. installPlugin only
        // registers the package; a caller must activate() it to start it.
        File jar = Host.write(new File(app.getFilesDir(), name + "/" + name + ".jar"),
                Host.pack(app, name, type, "demo.DemoActivator", 0));
        return framework.installPlugin(new Plugin(framework, new PluginLocation(jar.getPath(), jar.getParent())));
    }

    @Test
    public void startInstallsBuiltInPluginsAndReplacesOlderOnes() throws Exception {
        framework.start();
        byte[] builtIn = app.getAssets().open("demo.plugin").readAllBytes();
        // start() copies the asset byte for byte.
        assertArrayEquals(builtIn, Files.readAllBytes(installed("demo").toPath()));
        UpdateChecker checker = UpdateChecker.getInstance(app);
        ComponentInfo info = checker.getPluginInfo("demo");
        // The built-in demo is recorded as version code 10.
        assertEquals(10, info.versionCode);

        // The test records 9 and corrupts the installed file, then starts in a new process. The
        // package should then be replaced by the asset again and the record restored to 10.
        info.versionCode = 9;
        framework.modifyPluginJsonByObj(info);
        Host.write(installed("demo"), new byte[] {1, 2, 3});
        MicroKernelFramework.getInstance(Host.newProcess()).start();
        assertArrayEquals(builtIn, Files.readAllBytes(installed("demo").toPath()));
        assertEquals(10, UpdateChecker.getInstance(app).getPluginInfo("demo").versionCode);

        // With an empty plugin list, start() records demo again at version 10.
        UpdateChecker.getInstance(app).savePluginList(Collections.emptyMap());
        MicroKernelFramework.getInstance(Host.newProcess()).start();
        assertEquals(10, UpdateChecker.getInstance(app).getPluginInfo("demo").versionCode);
    }

    @Test
    public void loadPluginStartsItsActivatorWithItsOwnContext() {
        framework.start();
        framework.loadPlugin("demo");
        Plugin demo = framework.getPlugin("demo");
        assertEquals(2, demo.getState());
        // The plugin's own context returns the same Plugin object.
        assertSame(demo, demo.getPluginContext().getPlugin());
        // getService returns every object registered under the name, here the one greeting built
        // from the plugin's name.
        assertEquals(Arrays.asList("Hello from demo"), framework.getService(SERVICE));
        assertEquals(Arrays.asList(IFrameworkEvent.PLUGIN_STARTED + " demo"), events);
    }

    @Test
    public void loadPluginOfAnotherTypeDefinesItsClassesInTheContextClassLoader() throws Exception {
        framework.start();
        // Type "Interface" makes the activator class come from the thread's context class loader,
        // which the assertSame below checks.
        Host.write(installed("demo"), Host.pack(app, "demo", "Interface", "demo.DemoActivator", 0));
        framework.loadPlugin("demo");
        Plugin demo = framework.getPlugin("demo");
        assertEquals(2, demo.getState());
        assertSame(Thread.currentThread().getContextClassLoader(), demo.getActivator().getClass().getClassLoader());
        assertEquals(Arrays.asList("Hello from demo"), framework.getService(SERVICE));
    }

    @Test
    public void loadPluginWithoutItsActivatorClassEndsResolvedWithAnError() throws Exception {
        framework.start();
        // The activator class demo.Missing is not in the package. Activation fails, the state ends
        // at 3 and only an ERROR event is sent. The service lookup gives null here, where after
        // stop() it gives an empty list.
        Host.write(installed("demo"), Host.pack(app, "demo", "Normal", "demo.Missing", 0));
        framework.loadPlugin("demo");
        assertEquals(3, framework.getPlugin("demo").getState());
        assertEquals(Arrays.asList(IFrameworkEvent.ERROR + " demo"), events);
        assertNull(framework.getService(SERVICE));
    }

    @Test
    public void servicesReachTheHostOtherPluginsAndServiceListeners() throws Exception {
        final List<String> heard = new ArrayList<>();
        // A listener on the framework's own context hears the services of every plugin.
        framework.getPluginContext().addServiceListener(new IServiceListener() {
            @Override
            public void serviceChanged(IServiceEvent event) {
                heard.add(event.getType() + " " + event.getServiceName() + " " + event.getServices());
            }
        });
        framework.start();
        framework.loadPlugin("demo");
        // "other" carries the demo classes, so its activator registers a second greeting under the
        // same name, and both lists then hold 2 entries.
        Plugin other = install("other", "Normal");
        other.activate();
        List<?> services = other.getPluginContext().getService(SERVICE);
        assertEquals(2, services.size());
        assertTrue(services.contains("Hello from demo"));
        assertEquals(services, framework.getService(SERVICE));

        // Uninstalling stops the activator, which unregisters its greeting. Each event carries the
        // list as it stands after the change, so the UNREGISTERING event shows only demo's
        // greeting.
        framework.uninstallPlugin(other);
        assertEquals(Arrays.asList("Hello from demo"), framework.getService(SERVICE));
        assertEquals(Arrays.asList(IServiceEvent.REGISTERED + " " + SERVICE + " [Hello from demo]",
                IServiceEvent.REGISTERED + " " + SERVICE + " " + services,
                IServiceEvent.UNREGISTERING + " " + SERVICE + " [Hello from demo]"), heard);
    }

    @Test
    public void startPluginsByOrderStartsThemInTurnThenTellsAllStarted() throws Exception {
        Plugin first = install("first", "Normal");
        Plugin second = install("second", "Normal");
        // The plugins start in list order, second before first, without start(). Then
        // ALL_Plugin_STARTED follows, with "framework" as its plugin name.
        framework.startPluginsByOrder(Arrays.asList(second, first));
        assertEquals(2, first.getState());
        assertEquals(2, second.getState());
        assertEquals(Arrays.asList(IFrameworkEvent.PLUGIN_STARTED + " second", IFrameworkEvent.PLUGIN_STARTED + " first",
                IFrameworkEvent.ALL_Plugin_STARTED + " framework"), events);
    }

    @Test
    public void stopStopsEveryPluginAndClearsTheListenersThenUninstallRemovesIt() {
        framework.start();
        framework.loadPlugin("demo");
        Plugin demo = framework.getPlugin("demo");
        // stop() stops every plugin: state 3, no activator, and an empty list for the service it
        // had registered.
        framework.stop();
        assertEquals(3, demo.getState());
        assertNull(demo.getActivator());
        assertEquals(Collections.emptyList(), framework.getService(SERVICE));

        events.clear();
        // Activating after stop() starts the plugin again, but events stays empty because stop()
        // cleared the framework listeners.
        demo.activate();
        assertEquals(2, demo.getState());
        assertEquals(Collections.emptyList(), events);

        framework.uninstallPlugin(demo);
        assertNull(framework.getPlugin("demo"));
        // Uninstalling drops the plugin from the framework and leaves it in state 1.
        assertEquals(1, demo.getState());
    }

    @Test
    public void pluginContextFindsItsPackageEntriesAndTheHostResources() throws Exception {
        framework.start();
        framework.loadPlugin("demo");
        IPluginContext context = framework.getPlugin("demo").getPluginContext();
        assertNotNull(context.getResource("demo/DemoActivator.class"));
        // Descriptors on the package are counted before the failed lookup; an equal count
        // afterwards shows that a lookup for a missing entry leaves no file open.
        long open = openFiles(framework.getPlugin("demo").getPath());
        assertNull(context.getResource("demo/Missing.class"));
        assertEquals(open, openFiles(framework.getPlugin("demo").getPath()));
        int appName = app.getResources().getIdentifier("app_name", "string", app.getPackageName());
        assertTrue(appName != 0);
        // getResourceId resolves against the host app's resources, giving the same id as
        // getIdentifier, or 0 for an unknown name.
        assertEquals(appName, context.getResourceId("string", "app_name"));
        assertEquals(0, context.getResourceId("string", "no_such_name"));
    }
}
