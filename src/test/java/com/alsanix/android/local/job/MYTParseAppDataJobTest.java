/*
 * Runs both config parsers in the test context. The XML parser only reports success, so its result
 * is read from the application model afterwards. The JSON parser returns its MYTAppData and is run
 * twice: once with no bundle and once with the bundle for "fr". Before the JSON runs, app.json and
 * app-fr.json are copied from the assets into the files directory.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Handler;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTTour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The packaged config formats parse into the model: app.xml (the older XML format) and app.json.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTParseAppDataJobTest {

    @Test
    public void packagedXmlAndJsonParseIntoTheModel() throws Exception {
        Context context = MYTApplication.getContext();
        assertTrue(new MYTParseAppDataJobOld().execute(context, null, new Handler(), null));
        MYTAppData xml = MYTApplication.getApplicationModel().getAppData();
        assertEquals(Integer.valueOf(1351), xml.mAppId);
        assertEquals("demo-token-1351", xml.mToken);
        // "[fr]" is the list's toString, so exactly one language, fr, is supported.
        assertEquals("[fr]", xml.mSupportedLanguages.toString());

        copyAsset(context, "app.json");
        copyAsset(context, "app-fr.json");
        MYTAppData json = new MYTParseAppDataJob().execute(context, null, new Handler(), null);
        MYTTour group = json.mTours.get(0);
        // The first top-level tour is a group holding two tours, and the top level itself holds
        // two entries.
        assertTrue(group.isGroup());
        assertEquals(2, group.getTours().size());
        assertEquals(2, json.mTours.size());
        assertEquals(1, json.mCollections.size());
        assertEquals(1, json.mGeoFences.size());
        assertEquals("About", json.getPages().get(0).mTitle);

        MYTAppData french = new MYTParseAppDataJob().execute(context, MYTParseAppDataJob.buildBundle("fr"), new Handler(), null);
        assertEquals("À propos", french.getPages().get(0).mTitle);
    }

    /**
     * Copies in 8192-byte chunks until read returns -1, writing only the bytes read; both streams
     * close even if the copy fails.
     */
    private static void copyAsset(Context context, String name) throws Exception {
        try (InputStream in = context.getAssets().open(name);
             OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
