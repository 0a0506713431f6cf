/*
 * Quiz image view whose correct and incorrect flags become custom drawable states for state-list
 * drawables to react to. Each setter updates a flag and calls refreshDrawableState, which rebuilds
 * the states through onCreateDrawableState.
 */
package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.alsanix.android.R;

/**
 * Used to show a tick or cross above images in a quiz to show
 * the end user if they got it right or wrong.
 */
public class MYTQuizImageView extends AppCompatImageView {
	
	private static final int[] INCORRECT_STATE = { R.attr.state_incorrect };
	private static final int[] CORRECT_STATE = { R.attr.state_correct };
	
	private boolean mIncorrect;
	private boolean mCorrect;
	
	public MYTQuizImageView(Context context) {
		super(context);
	}
	
	public MYTQuizImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MYTQuizImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Two slots are reserved because both flags can be true at once here: setCorrect and
		// setIncorrect do not clear each other, so only setUnanswered resets both.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
		
		if (mIncorrect) {
			mergeDrawableStates(drawableState, INCORRECT_STATE);
		}
		
		if (mCorrect) {
			mergeDrawableStates(drawableState, CORRECT_STATE);
		}
		
		return drawableState;
	}
	
	/**
	 * Passing false clears only the correct state and leaves any incorrect state as it was.
	 */
	public void setCorrect(boolean correct) {
		mCorrect = correct;
		refreshDrawableState();
	}
	
	public void setIncorrect(boolean incorrect) {
		mIncorrect = incorrect;
		refreshDrawableState();
	}
	
	public void setUnanswered() {
		mIncorrect = false;
		mCorrect = false;
		refreshDrawableState();
	}
}
