/*
 * Quiz answer button that exposes correct or incorrect as custom drawable states, so state-list
 * backgrounds or text colours can style it. Each setter changes the flags and calls
 * refreshDrawableState, which makes the view rebuild its states through onCreateDrawableState.
 */
package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.alsanix.android.R;

public class MYTQuizAnswerButton extends AppCompatButton {
	
	private static final int[] INCORRECT_STATE = { R.attr.state_incorrect };
	private static final int[] CORRECT_STATE = { R.attr.state_correct };
	
	private boolean mIncorrect;
	private boolean mCorrect;
	
	public MYTQuizAnswerButton(Context context) {
		super(context);
	}
	
	public MYTQuizAnswerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MYTQuizAnswerButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Two extra slots are reserved so mergeDrawableStates has room for both custom states,
		// though the setters keep the flags exclusive, so at most one is merged.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
		
		if (mIncorrect) {
			mergeDrawableStates(drawableState, INCORRECT_STATE);
		}
		
		if (mCorrect) {
			mergeDrawableStates(drawableState, CORRECT_STATE);
		}
		
		return drawableState;
	}
	
	public void setCorrect() {
		mCorrect = true;
		mIncorrect = false;

		refreshDrawableState();
	}
	
	public void setIncorrect() {
		mIncorrect = true;
		mCorrect = false;

		refreshDrawableState();
	}
	
	public void setUnanswered() {
		mIncorrect = false;
		mCorrect = false;
		
		refreshDrawableState();
	}
}
