package com.alsanix.android.util;

import android.preference.PreferenceManager;

import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.core.MYTApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MYTUtilTest {

    /**
     * The app's pages are in English (its primary language) and French: the chosen language when
     * the app has it, the device's when the choice is "_", and else the primary language.
     */
    @Test
    public void pagesAreInThePreferredLanguageTheAppHasOrElseInItsPrimaryOne() throws Exception {
        MYTTestUtil.startFromLauncher();
        // No language is stored yet, so the device's French is used.
        Locale.setDefault(Locale.FRENCH);
        assertEquals("fr", MYTUtil.getPreferredInfoPageLanguage());
        assertEquals("À propos", firstPageTitle());

        preferLanguage("en");
        assertEquals("en", MYTUtil.getPreferredInfoPageLanguage());
        assertEquals("About", firstPageTitle());

        // A menu language the app has no pages in.
        preferLanguage("de");
        // German is a menu language without pages, so the answer falls back to English, the
        // primary language.
        assertEquals("en", MYTUtil.getPreferredInfoPageLanguage());

        preferLanguage("_");
        Locale.setDefault(Locale.GERMAN);
        // With "_" the device's German is returned even though the app has no German pages. The
        // page titles then fall back to English, as the next line shows.
        assertEquals("de", MYTUtil.getPreferredInfoPageLanguage());
        assertEquals("About", firstPageTitle());
    }

    private static void preferLanguage(String code) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("language_preference", code).commit();
    }

    private static String firstPageTitle() {
        return MYTApplication.getApplicationModel().getAppPages(MYTUtil.getPreferredInfoPageLanguage()).get(0).mTitle;
    }
}
