/*
 * The splash activity is launched plainly and polled until it is finishing, with a limit of 30000.
 * The test then checks that it started the home activity and that the model and the tour table
 * hold the packaged tours. Home is built from the started intent, and its screen text must contain
 * every top-level tour name.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher loads the packaged content with no server reachable and opens the home
 * screen. Its output is the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTSplashActivityTest {

    @Test
    public void launcherLoadsPackagedContentAndOpensHome() throws Exception {
        // setup drives the activity through create, start and resume, which is when its loading
        // begins.
        final ActivityController<MYTSplashActivity> splash = Robolectric.buildActivity(MYTSplashActivity.class).setup();
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return splash.get().isFinishing();
            }
        }, 30000);

        Intent home = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MYTHomeActivity.class.getName(), home.getComponent().getClassName());

        List<MYTTour> tours = MYTApplication.getApplicationModel().getTours();
        // Two top-level entries, the first a group of two tours, give four tour table rows: the
        // group, its two tours and the other top-level tour.
        assertEquals(2, tours.size());
        assertTrue(tours.get(0).isGroup());
        assertEquals(2, tours.get(0).getTours().size());
        assertEquals(4, MYTApplication.getDbHelper().getTable(MYTTour.class).queryForAll().size());

        Activity activity = Robolectric.buildActivity(MYTHomeActivity.class, home).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> screen = MYTTestUtil.screenText(activity);
        // The printout shows in the test output what text the home screen holds.
        System.out.println("The home screen shows: " + screen);
        for (MYTTour tour : tours) {
            assertTrue(screen.contains(tour.mName));
        }
    }
}
