package com.alsanix.android.eo.object;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only view over a tour stop's quiz data; every value is fetched from the stop on each call,
 * so nothing here goes stale.
 */
public class MYTTourStopQuiz {

    /**
     * Tour stop holding the quiz data
     */
    private final MYTTourStop mTourStop;

    /**
     * The state of the quiz
     */
    public enum QuizState {
        IN_PROGRESS,
        INCORRECT,
        CORRECT
    }

    /**
     * Class constructor
     *
     * @param tourStop {@link MYTTourStop} this quiz is associated with
     */
    MYTTourStopQuiz (@NonNull MYTTourStop tourStop) {

        // A stop without a quiz type is rejected here, so getQuizType() on a constructed quiz
        // never returns null.
        if (tourStop.getQuizType() == null) {
            throw new IllegalArgumentException("Must pass a MYTTourStop with a Non-Null quiz type");
        }

        mTourStop = tourStop;
    }

    /**
     * Return the tour stop for this quiz
     *
     * @return {@link MYTTourStop}
     */
    public MYTTourStop getTourStop () {
        return mTourStop;
    }

    /**
     * Quiz Type
     *
     * @return QuizType
     */
    public MYTTourStop.QuizType getQuizType () {
        return mTourStop.getQuizType();
    }


    /**
     * Maximum number of quiz attempts
     *
     * @return maximum number of attempts
     */
    int getQuizMaxAttempts () {
        return mTourStop.getQuizMaxAttempts();
    }


    /**
     * Matching text for quiz answers
     *
     * @return match text
     */
    @Nullable
    String getQuizAnswerMatchText () {
        return mTourStop.getQuizMatchText();
    }


    /**
     * Return the number of correct answers in the quiz
     * @return Number of correct answers in quiz
     */
    public int getCorrectAnswerCount () {

        int correctAnswers = 0;

        // Returns 0 for an empty answer list. Counts every answer flagged correct, so a quiz may
        // have more than one.
        for (MYTTourStopQuizAnswer answer : getQuizAnswers())
            if (answer.isCorrect())
                correctAnswers++;

        return correctAnswers;
    }


    /**
     * Retrieve the quiz answer objects
     *
     * @return {@link MYTTourStopQuizAnswer}s
     */
    @NonNull
    List<MYTTourStopQuizAnswer> getQuizAnswers () {
        return mTourStop.getQuizAnswers();
    }


    /**
     * Retrieve the used number of attempts for this Tour Stop
     *
     * @return Used attempts for this Tour Stop
     */
    int getUsedAttempts () {
        // Each selected answer id counts as one attempt, so a repeated id is counted twice.
        return mTourStop.getSelectedAnswerIds().size();
    }


    /**
     * Return all the quiz answers with their corresponding state
     *
     * @return {@link MYTAnswerWithState}
     */
    @NonNull
    public List<MYTAnswerWithState> getAnswersWithState () {

        List<MYTAnswerWithState> answersWithState = new ArrayList<>();

        List<Long> answersSelected = mTourStop.getSelectedAnswerIds();

        // Output keeps the order of getQuizAnswers(). An answer is marked selected when its id is
        // in the selected list, however many times it appears there.
        for (MYTTourStopQuizAnswer answer : getQuizAnswers()) {
            answersWithState.add( new MYTAnswerWithState( answer, answersSelected.contains( answer.getId() ) ) );
        }

        return answersWithState;
    }


    /**
     * Return the state of this quiz
     *
     * @return {@link QuizState}
     */
    @NonNull
    public QuizState getQuizState () {

        // A null result means not yet decided, so it maps to IN_PROGRESS. It is checked before the
        // unboxing below, which would otherwise throw a NullPointerException.
        Boolean answeredCorrectly = mTourStop.quizAnsweredCorrectly();

        if (answeredCorrectly == null)
            return QuizState.IN_PROGRESS;

        else if (answeredCorrectly)
            return QuizState.CORRECT;

        else
            return QuizState.INCORRECT;
    }

}
