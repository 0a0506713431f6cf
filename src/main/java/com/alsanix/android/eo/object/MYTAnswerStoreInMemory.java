/*
 * Keeps quiz answers in memory for the single tour stop given at construction: each selected
 * answer id is appended to a list stored in a map under that stop id, and each free-text answer
 * replaces one stored string.
 */
package com.alsanix.android.eo.object;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MYTAnswerStoreInMemory implements MYTAnswerStore {

    private final int mTourStopId;
    private HashMap<Integer, List<Long>> mAnswerStore = new HashMap<>();
    private @Nullable String mAnswerText;

    public MYTAnswerStoreInMemory(int tourStopId) {
        mTourStopId = tourStopId;
    }

    @Override
    public void saveAnswer(long answerId) {
        List<Long> answers = mAnswerStore.get(mTourStopId);
        if (answers == null) {
            answers = new ArrayList<>();
        }
        // Duplicates are not checked, so saving the same id twice stores it twice; the first save
        // creates the list, and put files it under the constructor's stop id.
        answers.add(answerId);
        mAnswerStore.put(mTourStopId, answers);
    }

    @Override
    public void saveAnswer(String answerText) {
        mAnswerText = answerText;
    }

    @NonNull
    @Override
    public List<Long> getAnswersForTourStop(long tourStopId) {
        // The long id is cast to int for lookup, and a stop with nothing saved yields an immutable
        // empty list instead of null.
        return mAnswerStore.get((int) tourStopId) == null ? Collections.<Long>emptyList() : mAnswerStore.get((int) tourStopId);
    }

    @Nullable
    @Override
    public String getTextAnswerForTourStop(long tourStopId) {
        return mAnswerText;
    }
}
