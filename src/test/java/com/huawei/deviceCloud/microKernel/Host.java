/*
 * Helpers shared by the framework and update tests. newProcess sets the static "instance" field of
 * the four singleton classes to null, so that objects from an earlier test are dropped. online
 * sets or removes the active network through Robolectric's ConnectivityManager shadow. pack
 * rebuilds the demo asset with a chosen manifest, and write stores bytes in a file. Tests call
 * newProcess, then online, then getInstance.
 */
package com.huawei.deviceCloud.microKernel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;

import com.huawei.deviceCloud.microKernel.core.MicroKernelFramework;
import com.huawei.deviceCloud.microKernel.manager.Manager;
import com.huawei.deviceCloud.microKernel.manager.update.PluginDownloader;
import com.huawei.deviceCloud.microKernel.manager.update.UpdateChecker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The host app's part under Robolectric, and plugin packages made from the demo. */
public final class Host {

    /** The app of this test, in a new process: the singletons of an earlier test's app are gone. */
    public static Application newProcess() throws Exception {
        // Each class must declare a field named exactly "instance"; otherwise getDeclaredField
        // throws and the test setup fails. set(null, null) works only because the field is static.
        for (Class<?> c : new Class<?>[] {MicroKernelFramework.class, Manager.class, UpdateChecker.class,
                PluginDownloader.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        return RuntimeEnvironment.getApplication();
    }

    /** A connected Wi-Fi network, or none: start() then checks for no update. */
    public static void online(Application app, boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When up, a connected Wi-Fi network is reported; null leaves the app with no active
        // network at all.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED) : null);
    }

    /**
     * The demo package with another manifest, and random padding bytes to make it larger.
     */
    public static byte[] pack(Context context, String name, String type, String activator, int padding)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(context.getAssets().open("demo.plugin"));
                ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Only .class entries are copied, so the asset's own manifest and any other entries
            // are dropped in favour of the manifest written below.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                if (entry.getName().endsWith(".class")) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    out.write(in.readAllBytes());
                }
            }
            // The version is always 1.0. Example: pack(app, "other", "Normal",
            // "demo.DemoActivator", 0) gives a package named other that still starts the demo
            // activator.
            out.putNextEntry(new ZipEntry("assets/MANIFEST.MF"));
            out.write(("Name: " + name + "\nVersion: 1.0\nActivator: " + activator + "\nType: " + type + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            if (padding > 0) {
                byte[] random = new byte[padding];
                // Seed 1 makes the padding the same on every call, and random bytes hardly
                // compress, so the package grows by about padding bytes.
                new Random(1).nextBytes(random);
                out.putNextEntry(new ZipEntry("padding"));
                out.write(random);
            }
        }
        return bytes.toByteArray();
    }

    public static File write(File file, byte[] content) throws IOException {
        // The result of mkdirs is ignored; Files.write replaces an existing file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }
}
