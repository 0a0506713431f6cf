/*
 * Tests the settings screen opened from the home menu, under Robolectric with a test server whose
 * app.json controls pin, coupons and rental mode. The first test changes each preference and waits
 * for the application model to reflect it. It then switches the language and follows the restarts
 * it causes. The second checks the pin keypad. The third checks which entries the app's flags add
 * or remove. The key helpers compare top-level preference keys, and position maps a key to the
 * index that onItemClick expects.
 */
package com.alsanix.android.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.ui.dialog.MYTEnterCouponDialogFragment;
import com.alsanix.android.ui.information.MYTInformationListFragment;
import com.alsanix.android.ui.settings.MYTSettingsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, opened from the home screen's menu, behind a pin when the app has one.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTSettingsActivityTest {

    @Rule
    public final MYTTestServer mServer = new MYTTestServer();

    @Test
    public void settingsChangeTextSizeLanguageLocationAutoPlayAndCheckForUpdates() throws Exception {
        // The controller is kept so the home activity can be paused and later restarted to see the
        // language change.
        ActivityController<MYTHomeActivity> home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup();
        final MYTApplicationModel model = MYTApplication.getApplicationModel();
        shadowOf(home.get()).clickMenuItem(R.id.menu_settings);
        MYTSettingsActivity settings = Robolectric.buildActivity(MYTSettingsActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
        home.pause().stop();
        // The settings fragment lives in the platform fragment manager, not the support one used
        // for dialogs below.
        MYTSettingsFragment fragment = (MYTSettingsFragment) settings.getFragmentManager().findFragmentById(R.id.fragment);
        // The app has coupons and is not in rental mode.
        assertEquals(keys("text_size_preference", "language_preference", "location_preference", "auto_play_stop_audio_preference",
                "check_for_updates", "enter_coupon"), keys(fragment.getPreferenceScreen()));

        ((ListPreference) fragment.findPreference("text_size_preference")).setValue("1");

        CheckBoxPreference location = (CheckBoxPreference) fragment.findPreference("location_preference");
        // Unchecking needs no permission, so the model's flag only has to be waited for.
        location.setChecked(false);
        waitFor(new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return !model.getGlobalTourGeofencesEnabled();
            }
        });
        // Checking asks for fine location; the permission is granted and the result delivered by
        // hand, because no system dialog answers it.
        location.setChecked(true);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        settings.onRequestPermissionsResult(shadowOf(settings).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return model.getGlobalTourGeofencesEnabled();
            }
        });

        ((CheckBoxPreference) fragment.findPreference("auto_play_stop_audio_preference")).setChecked(false);
        waitFor(new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return !model.getGlobalAutoPlayStopAudioForGeofence();
            }
        });

        // Clicking through the screen uses the key's top-level index. If the key were missing,
        // indexOf would give -1.
        fragment.getPreferenceScreen().onItemClick(null, null, position(fragment, "enter_coupon"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The coupon dialog is a support DialogFragment found by its tag once the looper has run
        // its transaction.
        assertTrue(((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(MYTEnterCouponDialogFragment.TAG)).getShowsDialog());

        fragment.getPreferenceScreen().onItemClick(null, null, position(fragment, "check_for_updates"), 0);
        Intent splash = shadowOf(settings).getNextStartedActivity();
        assertEquals(MYTSplashActivity.class.getName(), splash.getComponent().getClassName());
        // Update checks run through the splash activity, flagged with EXTRA_CHECK_FOR_UPDATES.
        assertTrue(splash.getBooleanExtra("EXTRA_CHECK_FOR_UPDATES", false));

        // French restarts the settings, then the home screen when it shows again, in French.
        ListPreference language = (ListPreference) fragment.findPreference("language_preference");
        assertEquals("Français", language.getEntries()[language.findIndexOfValue("fr")]);
        // Choosing French finishes the settings and starts a new settings activity, as the next
        // two assertions check.
        language.setValue("fr");
        assertTrue(settings.isFinishing());
        assertEquals(MYTSettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // the language broadcast arrives while the settings show
        shadowOf(Looper.getMainLooper()).idle();
        // On restart the home activity sees the new language, finishes itself, and starts a fresh
        // copy built below.
        home.restart();
        assertTrue(home.get().isFinishing());
        MYTHomeActivity french = Robolectric.buildActivity(MYTHomeActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> screen = MYTTestUtil.screenText(french);
        assertTrue(screen.toString(), screen.contains("À propos"));
        // The page opens in the small text chosen.
        ListView pages = MYTTestUtil.findFragment(french.getSupportFragmentManager(), MYTInformationListFragment.class).getListView();
        // Position 1 of the information list is the "À propos" page; its real item id is passed to
        // the click.
        pages.performItemClick(null, 1, pages.getAdapter().getItemId(1));
        MYTInformationActivity page = Robolectric.buildActivity(MYTInformationActivity.class, shadowOf(french).getNextStartedActivity()).setup().get();
        assertEquals("À propos", page.getTitle().toString());
        // The text size value "1" chosen earlier shows up as a WebView text zoom of 75.
        assertEquals(75, ((WebView) page.findViewById(R.id.webview)).getSettings().getTextZoom());
    }

    @Test
    public void aPinGuardsTheSettingsAndAWrongOneIsRefused() throws Exception {
        // build_attributes is itself a JSON string inside app.json, so its quotes are escaped
        // twice. It sets the pin 1234.
        mServer.putData("app.json", "{\"build_attributes\": \"{\\\"pin\\\": 1234}\"}");
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        MYTSettingsPinActivity pin = Robolectric.buildActivity(MYTSettingsPinActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        // Keys 1, 2, 3, 5 give 1235, which is wrong, so submitting shows "Incorrect" and starts
        // nothing.
        for (int button : new int[] {R.id.button_one, R.id.button_two, R.id.button_three, R.id.button_five}) {
            pin.findViewById(button).performClick();
        }
        pin.findViewById(R.id.keypad_submit_button).performClick();
        assertEquals(View.VISIBLE, pin.findViewById(R.id.keypad_error_text_view).getVisibility());
        assertEquals("Incorrect", ((TextView) pin.findViewById(R.id.keypad_error_text_view)).getText().toString());
        assertNull(shadowOf(pin).getNextStartedActivity());
        assertFalse(pin.isFinishing());

        // Delete removes the last digit, leaving 123, and 4 makes 1234, so the pin activity
        // finishes and opens the settings.
        pin.findViewById(R.id.button_delete).performClick();
        pin.findViewById(R.id.button_four).performClick();
        pin.findViewById(R.id.keypad_submit_button).performClick();
        assertTrue(pin.isFinishing());
        assertEquals(MYTSettingsActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void couponEntryNeedsCouponsAndTourUpdatesNeedRentalMode() throws Exception {
        // With has_coupons false, enter_coupon is dropped; with rental_mode true,
        // check_for_tour_updates is added in its place.
        mServer.putData("app.json", "{\"has_coupons\": false, \"build_attributes\": \"{\\\"rental_mode\\\": true}\"}");
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class, MYTTestUtil.startFromLauncher()).setup().get();
        MYTSettingsActivity settings = Robolectric.buildActivity(MYTSettingsActivity.class, MYTSettingsActivity.startActivity(home)).setup().get();
        MYTSettingsFragment fragment = (MYTSettingsFragment) settings.getFragmentManager().findFragmentById(R.id.fragment);
        assertEquals(keys("text_size_preference", "language_preference", "location_preference", "auto_play_stop_audio_preference",
                "check_for_updates", "check_for_tour_updates"), keys(fragment.getPreferenceScreen()));
    }

    /**
     * Collects the expected keys in argument order so they compare equal to the screen's list.
     */
    private static List<String> keys(String... keys) {
        List<String> list = new ArrayList<>();
        for (String key : keys) {
            list.add(key);
        }
        return list;
    }

    /**
     * Reads only the top-level preferences, in display order, which is also the index onItemClick
     * uses.
     */
    private static List<String> keys(PreferenceScreen screen) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            keys.add(screen.getPreference(i).getKey());
        }
        return keys;
    }

    /** The model writes its preferences on its own thread; its getters read the file. */
    private static void waitFor(MYTTestUtil.Condition condition) throws Exception {
        // runUntil gets a 5000 limit here, shorter than the 10000 used for screen loads.
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), condition, 5000);
    }

    private static int position(MYTSettingsFragment fragment, String key) {
        return keys(fragment.getPreferenceScreen()).indexOf(key);
    }
}
