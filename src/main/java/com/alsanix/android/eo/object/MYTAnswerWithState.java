/*
 * Pairs a quiz answer with a flag saying whether it is selected; both are fixed in the constructor
 * and have no setters.
 */
package com.alsanix.android.eo.object;

/**
 * Quiz answer with its selection state.
 */
public class MYTAnswerWithState {
    private final MYTTourStopQuizAnswer mAnswer;
    private final boolean mSelected;

    public MYTAnswerWithState(MYTTourStopQuizAnswer answer, boolean selected) {
        mAnswer = answer;
        mSelected = selected;
    }

    public MYTTourStopQuizAnswer getAnswer() {
        return mAnswer;
    }

    public boolean isSelected() {
        return mSelected;
    }
}
