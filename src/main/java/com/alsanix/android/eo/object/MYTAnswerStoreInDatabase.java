package com.alsanix.android.eo.object;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alsanix.android.local.MYTLocalJobUtil;

import java.util.List;

/**
 * Selected answers live on the tour stop in memory and are written to the database in the
 * background; free-text answers are not kept.
 */
public class MYTAnswerStoreInDatabase implements MYTAnswerStore {

    private final MYTTourStop mTourStop;
    private final Context mContext; //application context, not Activity Context

    public MYTAnswerStoreInDatabase(Context context, MYTTourStop tourStop) {
        // The application context is held so the store does not keep an Activity alive.
        mContext = context.getApplicationContext();
        mTourStop = tourStop;
    }

    @Override
    public void saveAnswer(long answerId) {
        //add to in-memory cache immediately
        mTourStop.addQuizUserAnswer(answerId);

        //write in background
        MYTLocalJobUtil.InsertUserAnswerIntentService.startService(mContext, mTourStop.getId(), answerId);
    }

    @NonNull
    @Override
    public List<Long> getAnswersForTourStop(long tourStopId) {
        // The argument is ignored; answers always come from the tour stop given at construction.
        return mTourStop.getSelectedAnswerIds();
    }

    @Nullable
    @Override
    public String getTextAnswerForTourStop(long tourStopId) {
        //free text answers are not stored by this implementation
        return "";
    }

    @Override
    public void saveAnswer(String answerText) {
        //free text answers are not stored by this implementation
    }
}
