package com.alsanix.android.ui.quiz;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.MYTTestUtil;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.util.MYTFileUtil;

import net.dalraria.japng.android.api.MYTAnimationDrawable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The quiz: a question stop of the downloaded tour 11 shows its answers in the tour stop screen;
 * each answer is stored, and its feedback plays; a picture chosen is not chosen again. On a phone
 * tall enough to show all its answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MYTQuizFragmentTest {

    @Rule
    public final MYTTestServer mServer = new MYTTestServer();

    @Test
    public void answersAreStoredAndTheirFeedbackPlays() throws Exception {
        final Application application = RuntimeEnvironment.getApplication();
        MYTTestUtil.startFromLauncher();
        MYTTestUtil.downloadTour(21);

        // Records the shadow of every player created from here on, so the test can see which
        // player an answer's sound went to. The listener is static, so it catches players made
        // anywhere in the app.
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        // Robolectric's players play only the media they are told of.
        DataSource tryAgain = DataSource.toDataSource(new File(MYTFileUtil.getTourStorageFolder(21), "uploaded_files/2112/try_again.wav").getPath());
        // The wav is 1000 ms long and needs no preparation time, so its player can reach STARTED
        // straight after the click.
        ShadowMediaPlayer.addMediaInfo(tryAgain, new ShadowMediaPlayer.MediaInfo(1000, 0));

        // The first question, as its geofence notification opens it.
        final MYTTourStopActivity activity = Robolectric.buildActivity(MYTTourStopActivity.class,
                MYTTourStopActivity.buildIntentForTourStopNotification(application, 21, 1115)).setup().get();
        // The answers load in the background, so this polls for up to 30 s until the row with this
        // text is laid out. A click before that would hit a null row.
        MYTTestUtil.runUntil(application, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.tourstop_content_frame);
                return fragment instanceof MYTQuizFragment && answer(activity, "The paper boat") != null;
            }
        }, 30000);
        TextView status = (TextView) activity.findViewById(R.id.question_status_textview);
        assertEquals(application.getString(R.string.choose_an_answer), status.getText().toString());

        // A wrong answer with an attempt left: the answer's own sound (on a player of its own).
        players.clear();
        answer(activity, "The paper boat").performClick();
        assertEquals(application.getString(R.string.incorrect_try_again), status.getText().toString());
        // Only players created since the clear above are counted, so 1 means the click created
        // exactly one.
        assertEquals(1, players.size());
        assertEquals(tryAgain, players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Stored before the next answer: runUntil gives each service start an instance of its own,
        // where a device queues both on the one service.
        waitUntilStored(1110, "3111", null);

        // The right answer: the question's animation plays once and goes.
        answer(activity, "The bronze albatross").performClick();
        assertEquals(application.getString(R.string.correct), status.getText().toString());
        ImageView animation = (ImageView) activity.findViewById(R.id.quiz_apng_view);
        assertEquals(View.VISIBLE, animation.getVisibility());
        assertEquals(2, ((MYTAnimationDrawable) animation.getDrawable()).getNumberOfFrames());
        // One second of main-looper time must take the two-frame animation to its end before the
        // view is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, animation.getVisibility());

        // The answer ids are comma-joined in the order they were chosen. The result turns true
        // only once the right answer comes, and stays null until then.
        waitUntilStored(1110, "3111,3110", true);

        // The next stop, a picture question with three attempts: the lighthouse tapped twice is
        // one attempt, so the cable car after it still leaves one.
        activity.findViewById(R.id.tourstop_next_button).performClick();
        MYTTestUtil.runUntil(application, new MYTTestUtil.Condition() {
            @Override
            public boolean holds() {
                return picture(activity, 3) != null;
            }
        }, 30000);
        tap(picture(activity, 1));
        tap(picture(activity, 1));
        tap(picture(activity, 3));
        // Looked up again because the view found above belonged to the first question's fragment.
        status = (TextView) activity.findViewById(R.id.question_status_textview);
        assertEquals(application.getString(R.string.incorrect_try_again), status.getText().toString());
        // Two ids and not three: the second lighthouse tap adds nothing. Null: the question is
        // still undecided.
        waitUntilStored(1111, "3114,3116", null);
    }

    /**
     * Runs the quiz's background services until the question's row holds these answers and
     * result.
     */
    private static void waitUntilStored(final int stopId, final String answerIds, final Boolean correct) throws Exception {
        MYTTestUtil.runUntil(RuntimeEnvironment.getApplication(), new MYTTestUtil.Condition() {
            @Override
            public boolean holds() throws Exception {
                // This reads the stored row, not the screen, so a pass means the background
                // service wrote it. queryForFirst gives null when no row has this id.
                MYTTourStop stored = MYTApplication.getDbHelper().<MYTTourStop, Integer>getTable(MYTTourStop.class)
                        .queryBuilder().where().eq("id", stopId).queryForFirst();
                // Objects.equals lets a null "not yet decided" match a null result.
                return answerIds.equals(stored.getSelectedAnswerIdsConcat()) && Objects.equals(correct, stored.quizAnsweredCorrectly());
            }
        }, 30000);
    }

    /**
     * The answer row showing this text, once the list is laid out.
     */
    private static View answer(MYTTourStopActivity activity, String text) {
        RecyclerView answers = (RecyclerView) activity.findViewById(R.id.quiz_recyclerview);
        // Before the fragment's view exists, answers is null and the loop ends at once. The null
        // returned is read as "not ready" by the waits above.
        for (int i = 0; answers != null && i < answers.getChildCount(); i++) {
            View row = answers.getChildAt(i);
            // Only rows that are themselves TextViews are text answers. Picture rows never match.
            if (row instanceof TextView && text.equals(((TextView) row).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * The row of the picture answer at this position, once the list shows it.
     */
    private static View picture(MYTTourStopActivity activity, int position) {
        RecyclerView answers = (RecyclerView) activity.findViewById(R.id.quiz_recyclerview);
        // findViewHolderForAdapterPosition is null for a position that is not laid out, so an
        // unbound row reads as "not ready".
        RecyclerView.ViewHolder row = answers == null ? null : answers.findViewHolderForAdapterPosition(position);
        // Requiring the image view keeps a text row at the same position from passing as a
        // picture.
        return row == null || row.itemView.findViewById(R.id.quiz_image_item_imageview) == null ? null : row.itemView;
    }

    /**
     * A finger's tap on the row's picture, near its corner.
     */
    private static void tap(View row) {
        long now = SystemClock.uptimeMillis();
        // The coordinates are in the row's own frame, 10 px in from its top left, so the touch
        // lands inside any row bigger than that.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        // Runs the click handling posted to the main looper before the caller reads the status.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
