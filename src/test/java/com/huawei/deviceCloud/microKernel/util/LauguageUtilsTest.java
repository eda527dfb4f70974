/*
 * Checks that LauguageUtils looks up strings for the default Locale. China gets its own value, a
 * language without values (French) gets the US English one, and an unknown key gives null. It also
 * checks that icons are decoded from the application's assets, giving null when the asset is
 * absent.
 */
package com.huawei.deviceCloud.microKernel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauguageUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void languageValuesComeFromTheCurrentLanguageElseFromUsEnglish() {
        // The default Locale is global to the JVM, so it is restored in finally to keep other
        // tests from running under China or France.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.CHINA);
            assertEquals("更新", LauguageUtils.getLanguageValue(app, "update"));
            Locale.setDefault(Locale.FRANCE);
            // France has no values of its own, so the US English value is the expected fallback.
            assertEquals("Update", LauguageUtils.getLanguageValue(app, "update"));
            assertNull(LauguageUtils.getLanguageValue(app, "missing"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void largeIconsAreDecodedFromTheAssets() {
        assertNotNull(LauguageUtils.getLargeIcon("icon.png", app));
        // A missing asset is expected as null, not as an exception.
        assertNull(LauguageUtils.getLargeIcon("missing.png", app));
    }
}
