package art;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Stand-in for the device's asset listing: Robolectric's AssetManager.list(path) names every file
 * below the path ("values-en-rUS/strings.xml"), where a device names the path's own files and
 * folders ("values-en-rUS"). This keeps Robolectric's asset manager and lists as a device does.
 */
@Implements(value = AssetManager.class, isInAndroidSdk = false)
public class ShadowAssetFolders extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager10.nativeList(ptr, path);
        if (all == null) {
            return null;
        }
        Set<String> own = new TreeSet<>();
        for (String name : all) {
            own.add(name.split("/", 2)[0]);
        }
        return own.toArray(new String[0]);
    }

    @Resetter
    public static void reset() {
        ShadowArscAssetManager10.reset();
    }
}
