/*
 * Runs a tour stop quiz for one session. The constructor gathers the ids of correct answers, the
 * expected match text and the attempts left (maximum minus used), and it rejects a quiz with
 * neither kind of answer. Id answers for IMAGE and TEXT quizzes are saved to the answer store, and
 * correctness is judged from the difference between the correct ids and all saved ids. When such a
 * quiz ends, the tour stop is flagged and a service is started with the result. Text answers for
 * MATCH_TEXT quizzes are compared ignoring case. The attempt counter lives only in this object, so
 * successive calls on one instance share it.
 */
package com.alsanix.android.eo.object;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.local.MYTLocalJobUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * Allows management of a quiz. Will check the answers and keep track of the number of attempts.
 */
public class MYTQuizMaster {
    /**
     * Placeholder until the constructor overwrites it from the quiz's maximum and used attempts.
     */
    private static final int REMAINING_ATTEMPTS_DEFAULT = -1;
    @NonNull
    private final MYTTourStopQuiz mQuizItem;
    @NonNull
    private final MYTAnswerStore mAnswerStore;
    @NonNull
    private final List<Long> mCorrectAnswerIds;
    @Nullable
    private final String mQuizTextAnswer;
    private final MYTTourStop mTourStop;
    private int mRemainingQuizAttempts = REMAINING_ATTEMPTS_DEFAULT;

    public MYTQuizMaster(@NonNull MYTTourStopQuiz tourStopQuiz, @NonNull MYTAnswerStore answerStore) {

        mTourStop = tourStopQuiz.getTourStop();
        mQuizItem = tourStopQuiz;
        mAnswerStore = answerStore;

        // Keeps the ids of answers flagged correct, in the quiz's answer order, in a list callers
        // cannot modify.
        List<Long> ids = new ArrayList<>();
        for (MYTTourStopQuizAnswer answer : mQuizItem.getQuizAnswers()) {
            if (answer.isCorrect()) {
                ids.add(answer.getId());
            }
        }
        mCorrectAnswerIds = Collections.unmodifiableList(ids);
        // For example, a maximum of 3 with 1 used leaves 2 attempts for this session.
        mRemainingQuizAttempts = tourStopQuiz.getQuizMaxAttempts() - tourStopQuiz.getUsedAttempts();
        mQuizTextAnswer = tourStopQuiz.getQuizAnswerMatchText();
        //Sanity check
        if (mCorrectAnswerIds.isEmpty() && (mQuizTextAnswer == null || mQuizTextAnswer.isEmpty())) {
            throw new IllegalArgumentException("Quiz has no possible answers");
        }
    }

    public int getRemainingAttempts() {
        return mRemainingQuizAttempts;
    }

    @NonNull
    public AnswerResult checkAnswer(@NonNull Long answerId) {
        // Uses the application context from MYTApplication; the overload that takes a context lets
        // tests pass their own.
        return checkAnswer(answerId, MYTApplication.getContext());
    }

    @VisibleForTesting
    @NonNull
    public AnswerResult checkAnswer(@NonNull Long answerId, @NonNull Context applicationContext) {
        // MATCH_TEXT quizzes must use the String overload instead.
        if (mQuizItem.getQuizType() != MYTTourStop.QuizType.IMAGE && mQuizItem.getQuizType() != MYTTourStop
                .QuizType.TEXT) {
            throw new IllegalArgumentException("Only submit answer IDs to quiz type of IMAGE or TEXT");
        }
        List<Long> currentAnswers = mAnswerStore.getAnswersForTourStop(mTourStop.getId());
        // Judged before any save, so a finished quiz, or one with no attempts left, can still
        // report its stored result below.
        boolean isCurrentlyCorrect = JSAArrayUtil.difference(mCorrectAnswerIds,
                currentAnswers).isEmpty();
        if (mQuizItem.getQuizState() == MYTTourStopQuiz.QuizState.IN_PROGRESS && mRemainingQuizAttempts != 0) {
            // Save first and then read the answers back, so the check covers the new id together
            // with earlier ones.
            mAnswerStore.saveAnswer(answerId);
            currentAnswers = mAnswerStore.getAnswersForTourStop(mTourStop.getId());
            isCurrentlyCorrect = JSAArrayUtil.difference(mCorrectAnswerIds, currentAnswers).isEmpty();
            // For example, 2 remaining becomes 1; every accepted answer uses an attempt, even a
            // repeat.
            mRemainingQuizAttempts--;
            // The quiz ends on the first correct check or when the last attempt is used. Only then
            // is the tour stop flagged and the result sent to the service.
            if (isCurrentlyCorrect || mRemainingQuizAttempts == 0) {
                mTourStop.setQuizCorrect(isCurrentlyCorrect);
                MYTLocalJobUtil.SetTourStopQuizCorrectIntentService.startService(applicationContext,
                        mTourStop.getId(), isCurrentlyCorrect);
            }
            // The limit flag is true only when attempts are now 0, so a correct answer with
            // attempts to spare reports false.
            return new AnswerResult(mRemainingQuizAttempts == 0, isCurrentlyCorrect, mRemainingQuizAttempts,
                    getCorrectIds(currentAnswers), getIncorrectIds(currentAnswers));
        }
        // Quiz already finished or no attempts left: report the saved state
        return new AnswerResult(true, isCurrentlyCorrect, 0,
                getCorrectIds(currentAnswers), getIncorrectIds(currentAnswers));
    }

    @NonNull
    AnswerResult checkAnswer(@NonNull String submittedAnswer) {
        if (mQuizItem.getQuizType() != MYTTourStop.QuizType.MATCH_TEXT) {
            throw new IllegalArgumentException("Only submit text answers to quiz type of MATCH_TEXT");
        }

        // Read before saving, so the zero-attempts branch reports the answer already stored rather
        // than the new one.
        final String currentTextAnswer = mAnswerStore.getTextAnswerForTourStop(mTourStop.getId());
        if (mRemainingQuizAttempts == 0) {
            if (currentTextAnswer == null) {
                // With no attempts left nothing new is saved, and having no stored answer at that
                // point is treated as an invalid state.
                throw new IllegalStateException("0 attempts remaining with no saved answers");
            }
            final boolean isCurrentlyCorrect = currentTextAnswer.equalsIgnoreCase(mQuizTextAnswer);
            return new AnswerResult(true, isCurrentlyCorrect, 0);
        }

        // Unlike the id overload, this path does not check the quiz state, flag the tour stop or
        // start the service.
        mAnswerStore.saveAnswer(submittedAnswer);
        mRemainingQuizAttempts--;

        if (mRemainingQuizAttempts == 0) {
            // Last attempt, so the result is final either way. For example, with 1 left,
            // submitting "Kauri" against "kauri" gives 0 left, correct, and limit reached.
            boolean isCurrentlyCorrect = submittedAnswer.equalsIgnoreCase(mQuizTextAnswer);
            return new AnswerResult(true, isCurrentlyCorrect, 0);
        }

        // A null expected text never matches, since equalsIgnoreCase returns false for null.
        if (submittedAnswer.equalsIgnoreCase(mQuizTextAnswer)) {
            return new AnswerResult(false, true, mRemainingQuizAttempts);
        }
        return new AnswerResult(false, false, mRemainingQuizAttempts);
    }

    @NonNull
    private List<Long> getIncorrectIds(@NonNull List<Long> answerIds) {
        // Saved answers other than the correct ids, copied into a new list.
        return new ArrayList<>(JSAArrayUtil.difference(answerIds,
                mCorrectAnswerIds));
    }

    @NonNull
    private List<Long> getCorrectIds(@NonNull List<Long> answerIds) {
        // Correct ids that appear among the saved answers, copied into a new list.
        return new ArrayList<>(JSAArrayUtil.intersection(mCorrectAnswerIds, answerIds));
    }

    /**
     * Immutable outcome of one check; the id lists are stored as given.
     */
    public static class AnswerResult {
        private final boolean mAnswerLimitReached;
        private final boolean mIsCorrect;
        private final int mRemainingAttempts;
        @NonNull
        private final List<Long> mCorrectAnswerIds;
        @NonNull
        private final List<Long> mIncorrectAnswerIds;

        AnswerResult(boolean answerLimitReached, boolean isCorrect, int remainingAttempts, @NonNull List<Long>
                correctAnswerIds, @NonNull List<Long> incorrectAnswerIds) {
            mAnswerLimitReached = answerLimitReached;
            mIsCorrect = isCorrect;
            mRemainingAttempts = remainingAttempts;
            this.mCorrectAnswerIds = correctAnswerIds;
            mIncorrectAnswerIds = incorrectAnswerIds;
        }

        /**
         * Used for text answers, which carry no ids, so both lists are empty.
         */
        AnswerResult(boolean answerLimitReached, boolean isCorrect, int remainingAttempts) {
            mAnswerLimitReached = answerLimitReached;
            mIsCorrect = isCorrect;
            mRemainingAttempts = remainingAttempts;
            mCorrectAnswerIds = Collections.emptyList();
            mIncorrectAnswerIds = Collections.emptyList();
        }

        public boolean isCorrect() {
            return mIsCorrect;
        }

        public int getRemainingAttempts() {
            return mRemainingAttempts;
        }

        public boolean isAnswerLimitReached() {
            return mAnswerLimitReached;
        }

        @NonNull
        public List<Long> getCorrectAnswerIds() {
            return mCorrectAnswerIds;
        }

        @NonNull
        public List<Long> getIncorrectAnswerIds() {
            return mIncorrectAnswerIds;
        }
    }
}
