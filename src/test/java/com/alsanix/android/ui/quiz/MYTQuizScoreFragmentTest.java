/*
 * Marks question stop 1110 as answered correctly through the local job service and waits for its
 * database row to show this. It then opens score stop 1117 from its notification intent, checks
 * the score, fills in the share dialog and unwraps the chooser intent the activity records to get
 * the SEND intent inside it. The hex tail of the link is turned back into bytes and decrypted with
 * AES256JNCryptor using the app's token. The resulting JSON must hold exactly the name, the number
 * of correct answers and the number of questions.
 */
package com.alsanix.android.ui.quiz;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.ui.widgets.MYTCircleProgressBar;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The quiz score: the score stop of the downloaded tour 11 shows the share of its questions
 * answered right, asks the user's name and shares the score link, whose results only the app's
 * token opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTQuizScoreFragmentTest {

    /**
     * Serves the tour download that the score stop needs.
     */
    @Rule
    public final MYTTestServer mServer = new MYTTestServer();

    @Test
    public void sharesTheScoreLinkWithTheNameEntered() throws Exception {
        final Application application = RuntimeEnvironment.getApplication();
        MYTTestUtil.startFromLauncher();
        MYTTestUtil.downloadTour(21);
        // The first of the two questions won, as its quiz records it.
        MYTLocalJobUtil.SetTourStopQuizCorrectIntentService.startService(application, 1110, true);
        // The service writes in the background, so the row is polled; Boolean.TRUE.equals keeps a
        // null result from passing.
        MYTTestUtil.runUntil(application, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() throws Exception {
                return Boolean.TRUE.equals(MYTApplication.getDbHelper().<MYTTourStop, Integer>getTable(MYTTourStop.class)
                        .queryBuilder().where().eq("id", 1110).queryForFirst().quizAnsweredCorrectly());
            }
        }, 30000);

        // Opens stop 1117 the way its notification would.
        final MYTTourStopActivity activity = Robolectric.buildActivity(MYTTourStopActivity.class,
                MYTTourStopActivity.buildIntentForTourStopNotification(application, 21, 1117)).setup().get();
        MYTTestUtil.runUntil(application, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.tourstop_content_frame);
                // Waits for the score fragment and for the share button to become enabled before
                // reading the score.
                return fragment instanceof MYTQuizScoreFragment && activity.findViewById(R.id.share_button).isEnabled();
            }
        }, 30000);
        // One of the two questions answered correctly gives 50.
        assertEquals(50, (int) ((MYTCircleProgressBar) activity.findViewById(R.id.quiz_score_progressbar)).getProgress());

        activity.findViewById(R.id.share_button).performClick();
        MYTTestUtil.runUntil(application, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                // The newest dialog must be an AlertDialog that is showing, so an earlier or
                // dismissed dialog does not count.
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        }, 30000);
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.name_edittext)).setText("Ana");
        // The positive button submits the name that was typed.
        Button share = nameDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        share.performClick();

        MYTTestUtil.runUntil(application, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                // peek leaves the intent in place, so getNextStartedActivity below still returns
                // it.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        }, 30000);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        String prefix = "https://app.tourguide.example/viewer/apps/" + MYTApplication.getApplicationModel().getAppData().mAppId
                + "/tours/21/points/1117/quiz_result?results=";
        // The tail must be one or more pairs of lowercase hex digits, so its length is even and
        // the loop below covers all of it; the link is the failure message.
        assertTrue(link, link.startsWith(prefix) && link.substring(prefix.length()).matches("([0-9a-f]{2})+"));

        // The results, encrypted with the app's token: who scored what.
        String hex = link.substring(prefix.length());
        // Each pair of digits is one byte; for example "7f" gives 127, and "a0" gives 160, which
        // the cast turns into -96.
        byte[] encrypted = new byte[hex.length() / 2];
        for (int i = 0; i < encrypted.length; i++) {
            encrypted[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Decryption uses the token's characters as the password and fails with any other token;
        // the plaintext is read as UTF-8 JSON.
        JSONObject results = new JSONObject(new String(new AES256JNCryptor().decryptData(encrypted,
                MYTApplication.getApplicationModel().getAppData().mToken.toCharArray()), "UTF-8"));
        assertEquals("Ana", results.getString("user_name"));
        assertEquals(1, results.getLong("correct_answer_count"));
        assertEquals(2, results.getLong("question_count"));
        // Exactly three keys: nothing besides the name and the two counts.
        assertEquals(3, results.length());
    }
}
