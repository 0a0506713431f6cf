/*
 * Builds quiz stops from XML through the app's mapper and wraps each in a quiz master that stores
 * answers in the database. Single-answer, multiple-answer and typed-text questions are then traced
 * through checkAnswer, asserting each result's correctness, attempts left and answer lists, as
 * well as the stop's stored answers and verdict and the services asked to record them.
 */
package com.alsanix.android.eo.object;

import android.content.Intent;
import android.os.Looper;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.local.MYTLocalJobUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The quiz's rules: which answers make a question correct, how attempts are counted and spent, and
 * what is stored and recorded on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTQuizMasterTest {

    @Test
    public void singleAnswerQuestionIsWonOnceAndThenClosed() throws Exception {
        MYTTourStop stop = quizStop("text", 2, null, answer(1, true) + answer(2, false) + answer(3, false));
        MYTQuizMaster master = master(stop);

        // With two attempts, one wrong pick leaves 1; the stop's verdict stays null while the
        // question is open.
        MYTQuizMaster.AnswerResult wrong = master.checkAnswer(2L);
        assertFalse(wrong.isCorrect());
        assertFalse(wrong.isAnswerLimitReached());
        assertEquals(1, wrong.getRemainingAttempts());
        assertEquals(Collections.singletonList(2L), wrong.getIncorrectAnswerIds());
        assertNull(stop.quizAnsweredCorrectly());

        MYTQuizMaster.AnswerResult right = master.checkAnswer(1L);
        assertTrue(right.isCorrect());
        assertEquals(Collections.singletonList(1L), right.getCorrectAnswerIds());
        assertEquals(Boolean.TRUE, stop.quizAnsweredCorrectly());

        // A finished question stores nothing more and keeps its result.
        MYTQuizMaster.AnswerResult after = master.checkAnswer(3L);
        assertTrue(after.isCorrect());
        assertTrue(after.isAnswerLimitReached());
        // Answer 3 is neither stored nor recorded: the ids stay "2,1", and the services are only
        // the two inserts and then the one that marks the stop correct.
        assertEquals("2,1", stop.getSelectedAnswerIdsConcat());
        assertEquals(Arrays.asList("InsertUserAnswerIntentService", "InsertUserAnswerIntentService",
                "SetTourStopQuizCorrectIntentService"), startedServices());
    }

    @Test
    public void earlierAnswersUseAttemptsAndTheLastWrongOneLosesTheQuestion() throws Exception {
        MYTTourStop stop = quizStop("text", 3, null, answer(1, true) + answer(2, false) + answer(3, false));
        // An answer stored on an earlier visit.
        stop.addQuizUserAnswer(2L);
        MYTQuizMaster master = master(stop);
        // The stored answer 2 counts as a spent attempt, so 3 allowed leaves 2 before any new
        // answer.
        assertEquals(2, master.getRemainingAttempts());

        assertEquals(1, master.checkAnswer(3L).getRemainingAttempts());
        // Picking 2 again still spends an attempt: the attempts reach 0 without a correct pick, so
        // the verdict is FALSE.
        MYTQuizMaster.AnswerResult last = master.checkAnswer(2L);
        assertTrue(last.isAnswerLimitReached());
        assertFalse(last.isCorrect());
        assertEquals(Boolean.FALSE, stop.quizAnsweredCorrectly());

        // Once the question is lost, a correct answer does not win it and is not stored, so the
        // ids stay 2,3,2.
        assertFalse(master.checkAnswer(1L).isCorrect());
        assertEquals("2,3,2", stop.getSelectedAnswerIdsConcat());
    }

    @Test
    public void multipleAnswerQuestionNeedsEveryCorrectAnswer() throws Exception {
        MYTTourStop stop = quizStop("image", 4, null, answer(1, true) + answer(2, false) + answer(3, true));
        MYTQuizMaster master = master(stop);

        // Answers 1 and 3 are correct; after only 1 the question is not yet won, though 1 is
        // listed among the correct ids.
        MYTQuizMaster.AnswerResult first = master.checkAnswer(1L);
        assertFalse(first.isCorrect());
        assertEquals(Collections.singletonList(1L), first.getCorrectAnswerIds());
        assertFalse(master.checkAnswer(2L).isCorrect());

        // A wrong pick on the way does not stop the question being won.
        MYTQuizMaster.AnswerResult last = master.checkAnswer(3L);
        assertTrue(last.isCorrect());
        assertFalse(last.isAnswerLimitReached());
        // Three answers out of four attempts leave 1, and the wrong pick 2 is still reported.
        assertEquals(1, last.getRemainingAttempts());
        assertEquals(Collections.singletonList(2L), last.getIncorrectAnswerIds());
        assertEquals(Boolean.TRUE, stop.quizAnsweredCorrectly());
    }

    @Test
    public void matchTextIgnoresCaseAndEveryAnswerSpendsAnAttempt() throws Exception {
        MYTQuizMaster twoTries = master(quizStop("match_text", 2, "Albatross", ""));
        // With two tries, gull spends one; ALBATROSS matches Albatross despite case and spends the
        // last, so the limit is reached even though the answer is right.
        MYTQuizMaster.AnswerResult wrong = twoTries.checkAnswer("gull");
        assertFalse(wrong.isCorrect());
        assertEquals(1, wrong.getRemainingAttempts());
        MYTQuizMaster.AnswerResult right = twoTries.checkAnswer("ALBATROSS");
        assertTrue(right.isCorrect());
        assertTrue(right.isAnswerLimitReached());

        // Correct with attempts left: the question is not ended.
        MYTQuizMaster.AnswerResult early = master(quizStop("match_text", 3, "Albatross", "")).checkAnswer("albatross");
        // Only one of three tries is spent here, leaving 2, so the question stays open.
        assertTrue(early.isCorrect());
        assertFalse(early.isAnswerLimitReached());
        assertEquals(2, early.getRemainingAttempts());
    }

    @Test
    public void answersOfTheWrongKindAndQuestionsWithoutAnswersAreRefused() throws Exception {
        try {
            // Each kind of question accepts only its own answer type: ids for choice questions,
            // text for match-text ones.
            master(quizStop("match_text", 2, "Albatross", "")).checkAnswer(1L);
            fail("an answer id for a match-text question");
        } catch (IllegalArgumentException expected) {
        }
        try {
            master(quizStop("text", 2, null, answer(1, true))).checkAnswer("Albatross");
            fail("a typed answer for a text question");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // No checkAnswer call here: building the master for a question without a correct
            // answer must itself throw.
            master(quizStop("text", 2, null, answer(1, false) + answer(2, false)));
            fail("a question no answer can win");
        } catch (IllegalArgumentException expected) {
        }
    }

    private static MYTQuizMaster master(MYTTourStop stop) {
        // The answer store is bound to the stop, so the stop's stored answer ids and verdict
        // change as answers are checked.
        return new MYTQuizMaster(stop.getQuiz(), new MYTAnswerStoreInDatabase(RuntimeEnvironment.getApplication(), stop));
    }

    private static MYTTourStop quizStop(String quizType, int maxAttempts, String matchText, String answers) throws Exception {
        // Every stop gets id 7 and the quiz_question point type; the match-text element is left
        // out when matchText is null, and answers holds already-built quiz-answer elements, empty
        // for match-text questions.
        return MYTApplication.getXmlMapper().read(MYTTourStop.class, "<point><id>7</id><point-type>quiz_question</point-type>"
                + "<quiz-type>" + quizType + "</quiz-type><quiz-max-attempts>" + maxAttempts + "</quiz-max-attempts>"
                + (matchText != null ? "<quiz-match-text>" + matchText + "</quiz-match-text>" : "")
                + "<quiz-answers>" + answers + "</quiz-answers></point>", false);
    }

    private static String answer(long id, boolean correct) {
        return "<quiz-answer><id>" + id + "</id><answer>Answer " + id + "</answer><correct>" + correct + "</correct></quiz-answer>";
    }

    /**
     * The simple names of the quiz's background services that were asked for, in order.
     */
    private static List<String> startedServices() {
        // Idling the main looper first runs queued work, so the service starts it makes are seen
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        // Each call takes the next start request off the application's queue, so the loop drains
        // it; services other than the two quiz ones are skipped.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(MYTLocalJobUtil.InsertUserAnswerIntentService.class.getName())
                    || name.equals(MYTLocalJobUtil.SetTourStopQuizCorrectIntentService.class.getName())) {
                // The text after '$' is the nested class's simple name, e.g.
                // MYTLocalJobUtil$InsertUserAnswerIntentService gives
                // InsertUserAnswerIntentService.
                names.add(name.substring(name.indexOf('$') + 1));
            }
        }
        return names;
    }
}
