/*
 * The coupon dialog is tested against the test content server from two places. In Settings, the
 * enter_coupon preference's click listener opens the dialog; on tour 22's details, the main button
 * does. The redeem helper fills in a code and an email, presses redeem and polls until the dialog
 * is removed or its error text shows. Each test then checks either the unlocked state in the model
 * and database or the error message.
 */
package com.alsanix.android.ui.dialog;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.MYTHomeActivity;
import com.alsanix.android.ui.MYTSettingsActivity;
import com.alsanix.android.ui.MYTTourDetailsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Redeeming a coupon with the content server, from Settings (app-wide) and from a tour's details.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTEnterCouponDialogFragmentTest {

    /**
     * A new content server is set up and torn down around each test method.
     */
    @Rule
    public final MYTTestServer mServer = new MYTTestServer();

    /**
     * An app-wide coupon entered in Settings unlocks the tours that need a coupon or a purchase.
     */
    @Test
    public void appWideCouponFromSettingsUnlocksEveryTour() throws Exception {
        MYTTestUtil.startFromLauncher();
        MYTSettingsActivity settings = openCouponDialogInSettings();

        MYTEnterCouponDialogFragment dialog = redeem(settings, "HARBOUR-ALL");

        // A dialog no longer added means the redemption succeeded and the dialog closed itself.
        assertFalse(dialog.isAdded());
        MYTApplicationModel model = MYTApplication.getApplicationModel();
        assertTrue(model.hasUsedAppWideCoupon());
        // getCurrentState is passed the app-wide flag, so tour 22, which needs a coupon without
        // it, now reports DOWNLOADABLE.
        assertEquals(MYTTour.TourState.DOWNLOADABLE, model.getTour(22).getCurrentState(model.hasUsedAppWideCoupon()));
    }

    /**
     * A coupon for one tour, entered on that tour's details, marks that tour (the answer's
     * tour_version_group_id) in the model and the database: its button turns to Download.
     */
    @Test
    public void toursCouponFromItsDetailsUnlocksThatTour() throws Exception {
        Intent home = MYTTestUtil.startFromLauncher();
        MYTHomeActivity homeActivity = Robolectric.buildActivity(MYTHomeActivity.class, home).setup().get();
        // Here the intent returned by startActivity is used directly, rather than the one recorded
        // on the home shadow.
        Intent intent = MYTTourDetailsActivity.startActivity(homeActivity, MYTApplication.getApplicationModel().getTour(22));
        MYTTourDetailsActivity details = Robolectric.buildActivity(MYTTourDetailsActivity.class, intent).setup().get();
        Button mainButton = (Button) details.findViewById(R.id.tourdetails_main_button);
        assertEquals(details.getString(R.string.tourdetails_enter_coupon), mainButton.getText().toString());
        // The click shows the coupon dialog that redeem then looks up by tag.
        mainButton.performClick();

        MYTEnterCouponDialogFragment dialog = redeem(details, "OLDTOWN-FREE");

        assertFalse(dialog.isAdded());
        assertEquals(details.getString(R.string.tourdetails_download), mainButton.getText().toString());
        // A tour's own coupon leaves the app-wide flag unset.
        assertFalse(MYTApplication.getApplicationModel().hasUsedAppWideCoupon());
        // The tour table is queried by version_group_id 22, and the first row's coupon flag must
        // be set.
        assertTrue(MYTApplication.getDbHelper().getTable(MYTTour.class).queryForEq("version_group_id", 22).get(0).mUsedCoupons);
    }

    /**
     * The server's refusals keep the dialog open with their messages: an unknown code (404), a
     * cancelled one (410), one already redeemed (403).
     */
    @Test
    public void refusedCouponsShowTheirMessages() throws Exception {
        MYTTestUtil.startFromLauncher();
        MYTSettingsActivity settings = openCouponDialogInSettings();
        // Codes and messages are paired by index, so the two arrays must stay in the same order
        // and length.
        String[] codes = {"NO-SUCH-CODE", "SUMMER-2025", "OPENING-DAY"};
        int[] messages = {R.string.coupon_not_found_message, R.string.coupon_cancelled_message, R.string.coupon_already_redeemed_message};

        // The same settings activity and dialog serve every round; each refusal leaves the dialog
        // added, so the next round finds it again by tag.
        for (int i = 0; i < codes.length; i++) {
            MYTEnterCouponDialogFragment dialog = redeem(settings, codes[i]);

            assertTrue(dialog.isAdded());
            assertEquals(settings.getString(messages[i]), ((TextView) dialog.getView().findViewById(R.id.coupon_error_message_textview)).getText().toString());
        }
        // None of the refused codes may set the app-wide flag.
        assertFalse(MYTApplication.getApplicationModel().hasUsedAppWideCoupon());
    }

    private static MYTSettingsActivity openCouponDialogInSettings() {
        MYTSettingsActivity settings = Robolectric.buildActivity(MYTSettingsActivity.class).setup().get();
        // Settings hosts a platform PreferenceFragment, so it is found through the platform
        // fragment manager, not the support one.
        Preference enterCoupon = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment)).findPreference("enter_coupon");
        // The preference's click listener is called directly, the same way a tap on it would call
        // it.
        enterCoupon.getOnPreferenceClickListener().onPreferenceClick(enterCoupon);
        return settings;
    }

    /**
     * Enters the code and an email address in the coupon dialog the activity shows and redeems it,
     * until the dialog has closed or shows an error.
     */
    private static MYTEnterCouponDialogFragment redeem(FragmentActivity activity, String code) throws Exception {
        // Pending transactions are run so that a dialog shown just before is attached and has its
        // view.
        activity.getSupportFragmentManager().executePendingTransactions();
        final MYTEnterCouponDialogFragment dialog = (MYTEnterCouponDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MYTEnterCouponDialogFragment.TAG);
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.coupon_edittext)).setText(code);
        ((EditText) view.findViewById(R.id.email_edittext)).setText("visitor@example.org");
        final View error = view.findViewById(R.id.coupon_error_message_textview);
        view.findViewById(R.id.redeem_button).performClick();

        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                // Either outcome ends the wait: removal on success, or a visible error text on
                // refusal.
                return !dialog.isAdded() || error.getVisibility() == View.VISIBLE;
            }
        }, 30000);
        return dialog;
    }
}
