/*
 * Opens the panorama sub-stop from tour 21's stop list and waits for its viewer to load a URL into
 * the WebView. It then queries the viewer's local HTTP server directly. The test checks what the
 * server serves and refuses, and that destroying the activity stops it. The get helper builds a
 * fresh connection to port 8080 on each call, and read drains a response body.
 */
package com.alsanix.android.ui;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A panorama sub-stop: its viewer unpacks the stop's ZIP and serves it to its WebView from this
 * machine.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTPanoramaActivityTest {

    @Rule
    public MYTTestServer mServer = new MYTTestServer();

    @Test
    public void panoramaStopIsServedToItsWebView() throws Exception {
        MYTTourStopActivity stop = MYTTestUtil.startTour(21).get();
        ((ListView) stop.findViewById(R.id.tourstop_listview)).performItemClick(null, 1, 1);
        // Idling lets the list click start the panorama activity before its intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        final ActivityController<MYTPanoramaActivity> panorama = Robolectric.buildActivity(MYTPanoramaActivity.class,
                shadowOf(stop).getNextStartedActivity()).setup();
        final WebView webView = (WebView) panorama.get().findViewById(R.id.webview);
        // Unpacking and starting the server take time, so the wait uses runUntil with a 30000
        // limit until the WebView has a URL.
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return shadowOf(webView).getLastLoadedUrl() != null;
            }
        }, 30000);
        assertEquals("http://localhost:8080/", shadowOf(webView).getLastLoadedUrl());

        // the page and its image come from the panorama's folder; nothing outside it is served
        HttpURLConnection page = get("/");
        assertEquals(200, page.getResponseCode());
        assertTrue(read(page.getInputStream()).contains("<title>Harbour Panorama</title>"));
        assertEquals("image/jpeg", get("/panorama.jpg").getContentType());
        // A path that climbs out of the served folder gets 404, even though the archive exists
        // above it.
        assertEquals(404, get("/../../harbour_panorama.zip").getResponseCode());

        // leaving the viewer stops its server
        panorama.pause().stop().destroy();
        // After destroy nothing listens on the port, so opening the connection throws IOException
        // and the catch ends the test.
        try {
            get("/").getResponseCode();
            fail("still serving");
        } catch (IOException expected) {
        }
    }

    private static HttpURLConnection get(String path) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
    }

    private static String read(InputStream in) {
        // The \A delimiter matches only at the start of input, so the first token is the whole
        // stream. An empty stream gives hasNext false and returns "".
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
