/*
 * Robolectric tests follow the share flow from start to finish. Each test first starts from the
 * launcher so the tour model is loaded, then builds a screen: a tour stop, or a tour's details
 * reached from home. The share helper waits for the toolbar's share item, taps it and picks a
 * service row in the selection dialog. It then builds the share activity from the intent that was
 * started, presses that service's button and returns the intent the button starts. installApp adds
 * a resolver entry so the package manager reports a send target for a package, and the second test
 * shows this turns the share into a direct send with an image.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.ui.dialog.MYTShareSelectionDialogFragment;
import com.alsanix.android.util.MYTFileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing: the share menu of a tour stop or of a tour's details picks a service in
 * MYTShareSelectionDialogFragment and opens MYTShareActivity, whose button shares by the intent the
 * code builds. Without the Twitter or Google+ app, each goes to its web page; the app has no
 * Facebook app id, so Facebook is not offered.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTShareActivityTest {

    /**
     * As a JUnit rule, the content server is set up before and torn down after each test method.
     */
    @Rule
    public final MYTTestServer mServer = new MYTTestServer();

    /**
     * The Robolectric application, used for the package manager shadow and for reading the shared
     * image back through the content resolver.
     */
    private final Application mApplication = RuntimeEnvironment.getApplication();

    @Test
    public void stopIsSharedOnTwitterWithItsLink() throws Exception {
        MYTTestUtil.startFromLauncher();
        // Downloading tour 21 first puts its stop data on disk, including the attachment that the
        // image test compares against.
        MYTTestUtil.downloadTour(21);
        // This is the intent a stop notification would carry, so stop 1101 of tour 21 opens
        // directly.
        MYTTourStopActivity stopActivity = Robolectric.buildActivity(MYTTourStopActivity.class,
                MYTTourStopActivity.buildIntentForTourStopNotification(mApplication, 21, 1101)).setup().get();

        Intent tweet = share(stopActivity, "Twitter", R.id.share_twitter_button);

        // The link's utm parameters name the service as source, share as medium and stop as
        // campaign; the tour test expects the same pattern with tour as campaign.
        String link = "http://viewer.example/viewer/apps/1351/tours/21/points/1101?utm_source=twitter&utm_medium=share&utm_campaign=stop";
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        // Both text and url are compared in their UTF-8 form-encoded shape, the same shape encode
        // produces.
        assertEquals("https://twitter.com/intent/tweet?text=" + encode("Check out The Sea Wall") + "&url=" + encode(link), tweet.getDataString());
    }

    /**
     * With the Twitter app installed, the stop's image goes to it as a media store content Uri.
     */
    @Test
    public void stopIsSharedToTheTwitterAppWithItsImage() throws Exception {
        MYTTestUtil.startFromLauncher();
        MYTTestUtil.downloadTour(21);
        // The send target is registered before the stop screen is built, so the share screen finds
        // it when it decides how to share.
        installApp(MYTShareActivity.TWITTER_PACKAGE);
        MYTTourStopActivity stopActivity = Robolectric.buildActivity(MYTTourStopActivity.class,
                MYTTourStopActivity.buildIntentForTourStopNotification(mApplication, 21, 1101)).setup().get();

        Intent tweet = share(stopActivity, "Twitter", R.id.share_twitter_button);

        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals(MYTShareActivity.TWITTER_PACKAGE, tweet.getPackage());
        // EXTRA_STREAM must hold a content Uri, not a file path, and the bytes read through it
        // must equal the stored display image; try-with-resources closes the stream.
        Uri image = tweet.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        try (InputStream shared = mApplication.getContentResolver().openInputStream(image)) {
            assertArrayEquals(Files.readAllBytes(new File(MYTFileUtil.getTourStorageFolder(21), "attachments/2101/sea_wall_display.jpg").toPath()),
                    shared.readAllBytes());
        }
    }

    @Test
    public void tourIsSharedOnGooglePlusWithItsLink() throws Exception {
        // startFromLauncher returns the home intent, which is reused to build the home activity
        // that opens the details.
        Intent home = MYTTestUtil.startFromLauncher();
        FragmentActivity homeActivity = Robolectric.buildActivity(MYTHomeActivity.class, home).setup().get();
        MYTTourDetailsActivity.startActivity(homeActivity, MYTApplication.getApplicationModel().getTour(23));
        // startActivity only records the intent on the home activity's shadow, so the details
        // activity is built from that recorded intent.
        MYTTourDetailsActivity details = Robolectric.buildActivity(MYTTourDetailsActivity.class,
                shadowOf(homeActivity).getNextStartedActivity()).setup().get();

        Intent post = share(details, "Google+", R.id.share_googleplus_button);

        String link = "http://viewer.example/viewer/apps/1351/tours/23?utm_source=googleplus&utm_medium=share&utm_campaign=tour";
        assertEquals(Intent.ACTION_VIEW, post.getAction());
        assertEquals("http://plus.google.com/share?text=" + encode("Check out Harbour Museum") + "&url=" + encode(link), post.getDataString());
    }

    /**
     * Picks the service in the screen's share menu and presses its button on the share screen;
     * returns the intent that shares.
     */
    private Intent share(final FragmentActivity activity, String service, int buttonId) throws Exception {
        // The share item is polled until it exists and is visible, with a limit of 10000, so the
        // click never targets a menu that is not yet populated.
        MYTTestUtil.runUntil(mApplication, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                MenuItem share = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_share);
                return share != null && share.isVisible();
            }
        }, 10000);
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        // Idling the main looper lets the selection dialog fragment be added and its view created
        // before it is searched for.
        shadowOf(Looper.getMainLooper()).idle();

        ListView services = null;
        // Every fragment is scanned for the selection dialog; if none is found, services stays
        // null and the count check fails with a NullPointerException.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MYTShareSelectionDialogFragment) {
                services = (ListView) fragment.getView().findViewById(R.id.listview);
            }
        }
        // Exactly two service rows are expected, one for each service these tests share to.
        assertEquals(2, services.getCount());
        for (int i = 0; i < services.getCount(); i++) {
            // Rows are matched by title, and every matching row is clicked; a service with no row
            // clicks nothing, so no share activity starts and the next check fails.
            if (((MYTShareSelectionDialogFragment.ShareItem) services.getItemAtPosition(i)).mTitle.equals(service)) {
                services.performItemClick(null, i, i);
            }
        }

        Intent shareIntent = shadowOf(activity).getNextStartedActivity();
        // Choosing a service must open the share activity itself rather than go straight to the
        // service.
        assertEquals(MYTShareActivity.class.getName(), shareIntent.getComponent().getClassName());
        Activity share = Robolectric.buildActivity(MYTShareActivity.class, shareIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View button = share.findViewById(buttonId);
        // The chosen service's button must be visible; clicking it starts the sharing intent,
        // which is read back from the share activity's shadow.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        return shadowOf(share).getNextStartedActivity();
    }

    /**
     * The shadow package manager will resolve an ACTION_SEND intent limited to this package to a
     * made-up activity in it, as if the app were installed.
     */
    private void installApp(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        shadowOf(mApplication.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setPackage(packageName), info);
    }

    /**
     * Form encoding with UTF-8, as a query value is carried; spaces become plus signs, so "Check
     * out The Sea Wall" encodes as Check+out+The+Sea+Wall.
     */
    private static String encode(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }
}
