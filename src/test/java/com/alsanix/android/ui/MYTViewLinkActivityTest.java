/*
 * Tour 21 is started at a stop, and the single clickable span in the stop's body text is checked
 * and clicked. The link viewer is built from the intent the stop started, and its web view must
 * have loaded the link. Clicking the viewer's browser menu item starts a view intent, which is
 * read from the application's shadow rather than the viewer's.
 */
package com.alsanix.android.ui;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A link in a stop's text, shown in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTViewLinkActivityTest {

    private static final String LINK = "https://www.example.org/waterfront/sculptures";

    @Rule
    public MYTTestServer mServer = new MYTTestServer();

    @Test
    public void linkInStopTextOpensInTheApp() throws Exception {
        MYTTourStopActivity stop = MYTTestUtil.startTour(21).get();
        TextView body = (TextView) stop.findViewById(R.id.tourstop_body_textview);
        Spanned text = (Spanned) body.getText();
        // getSpans over the whole text collects every ClickableSpan; exactly one is expected,
        // covering the anchor text.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("sculpture trail page", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // Clicking the span with the body view as its widget makes the stop start the viewer,
        // which is read from the stop's shadow below.
        links[0].onClick(body);

        MYTViewLinkActivity viewLink = Robolectric.buildActivity(MYTViewLinkActivity.class,
                shadowOf(stop).getNextStartedActivity()).setup().get();
        assertEquals(LINK, shadowOf((WebView) viewLink.findViewById(R.id.webview)).getLastLoadedUrl());

        // its menu hands the page to the browser
        shadowOf(viewLink).clickMenuItem(R.id.menu_browser);
        // The browser intent is read from the application's shadow, not the viewer activity's.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(LINK, browser.getDataString());
    }
}
