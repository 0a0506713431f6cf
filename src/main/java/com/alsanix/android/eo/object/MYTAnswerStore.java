package com.alsanix.android.eo.object;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Persists the quiz answers in a database or memory
 * depending on how the behavior is implemented
 */
public interface MYTAnswerStore {

    /**
     * Saves a selected answer (will be associated with the tour stop when constructed)
     */
    void saveAnswer(long answerId);

    /**
     * Save free text answer. Associated with tour stop ID when constructed.
     */
    void saveAnswer(String answerText);

    /**
     * Gets a list of the selected answers for the given tour stop
     */
    @NonNull
    List<Long> getAnswersForTourStop(long tourStopId);

    /**
     * Gets the text answer for the given tour stop (only applies to free-text quizzes)
     */
    @Nullable
    String getTextAnswerForTourStop(long tourStopId);
}
