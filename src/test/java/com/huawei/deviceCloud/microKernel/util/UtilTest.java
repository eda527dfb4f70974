/*
 * Checks several Util helpers inside Robolectric's Android environment. The device id must be 16
 * characters and stay the same across calls. The available network must be the type of a connected
 * network, or -1 when none is connected. The telephone language must be "cn" only for the China
 * locale. getManifest must read the attributes of a package built by Host.pack and throw
 * PluginException for a file that is not a zip.
 */
package com.huawei.deviceCloud.microKernel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;

import com.huawei.deviceCloud.microKernel.Host;
import com.huawei.deviceCloud.microKernel.PluginException;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theDeviceIdIsKeptForTheNextCall() {
        String id = Util.getDeviceId(app);
        assertEquals(16, id.length());
        // A second call must give the same id, so the id is kept rather than made anew on each
        // call.
        assertEquals(id, Util.getDeviceId(app));
    }

    @Test
    public void theAvailableNetworkIsTheConnectedOne() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // ShadowNetworkInfo.newInstance takes the detailed state, type, subtype, availability and
        // state. A mobile network that is disconnected and unavailable must give -1.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, State.DISCONNECTED));
        assertEquals(-1, Util.getAvailableNetwork(app));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
        // Once a connected, available Wi-Fi entry is added, the result is TYPE_WIFI (1), the type
        // of the connected network.
        assertEquals(ConnectivityManager.TYPE_WIFI, Util.getAvailableNetwork(app));
    }

    @Test
    public void theTelephoneLanguageIsCnForChinaOnly() {
        // The default Locale is shared by the whole JVM, so it is restored in finally.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.CHINA);
            assertEquals("cn", Util.getTelephoneLanguage());
            Locale.setDefault(Locale.TAIWAN);
            // Locale.TAIWAN is zh_TW, the same language as China but a different country, and
            // still gives "en". So the check depends on more than the language code.
            assertEquals("en", Util.getTelephoneLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void getManifestReadsThePackageManifestAndRejectsAnythingElse() throws Exception {
        // The package is built from the name "other", type "Interface" and activator
        // "demo.DemoActivator", then saved in the app's files directory. The assertions below show
        // those values come back as the Name, Type and Activator attributes.
        File pkg = Host.write(new File(app.getFilesDir(), "other.jar"),
                Host.pack(app, "other", "Interface", "demo.DemoActivator", 0));
        Map<?, ?> manifest = Util.getManifest(pkg.getPath());
        assertEquals("other", manifest.get("Name"));
        assertEquals("1.0", manifest.get("Version"));
        assertEquals("demo.DemoActivator", manifest.get("Activator"));
        assertEquals("Interface", manifest.get("Type"));

        // A file holding plain text rather than a zip, which getManifest must reject with
        // PluginException instead of returning an empty manifest.
        File text = Host.write(new File(app.getFilesDir(), "text.jar"), "not a zip".getBytes());
        assertThrows(PluginException.class, () -> Util.getManifest(text.getPath()));
    }
}
