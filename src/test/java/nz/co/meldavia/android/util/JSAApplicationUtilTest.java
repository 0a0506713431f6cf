/*
 * Builds the info bundle in a bare Application and checks where it lands, that it is the only file
 * left in the external cache folder, and that the zip holds a shared preferences entry.
 */
package nz.co.meldavia.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.zip.ZipFile;

/**
 * The application info bundle that the debug menu emails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSAApplicationUtilTest {

    @Test
    public void infoBundleIsOneZipInTheAppsOwnCacheFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File bundle = JSAApplicationUtil.createApplicationInfoBundle(context);
        assertEquals(context.getExternalCacheDir(), bundle.getParentFile());
        // The whole folder is listed, so anything else left there fails the test.
        assertArrayEquals(new String[] {bundle.getName()}, bundle.getParentFile().list());
        ZipFile zip = new ZipFile(bundle);
        assertNotNull(zip.getEntry("shared_preferences.txt"));
        zip.close();
    }
}
