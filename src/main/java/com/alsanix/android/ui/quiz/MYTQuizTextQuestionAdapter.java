/*
 * Shows each answer of a text quiz as a MYTQuizAnswerButton row and colours it by quiz state and
 * by whether it was picked. The constructor hands state, answers and palette to the base adapter,
 * then tints the check and cross icons. onCreateViewHolder gives each row its own rounded
 * background, whose colour follows the button's incorrect, correct and pressed states, and passes
 * clicks to mAnswerClickListener only while the quiz is in progress. onBindViewHolder then picks
 * the icon, text colour and button state for each answer, and onColorPaletteChanged re-tints the
 * icons.
 */
package com.alsanix.android.ui.quiz;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTAnswerWithState;
import com.alsanix.android.eo.object.MYTTourStopQuiz;
import com.alsanix.android.ui.widgets.MYTQuizAnswerButton;
import com.alsanix.android.util.MYTColorPalette;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;

/**
 * For when the answers consist of text to be displayed
 */
class MYTQuizTextQuestionAdapter extends MYTQuizBaseAdapter<MYTQuizTextQuestionAdapter.ViewHolder> {

    /**
     * Tinted icons shared by every row, shown at the right end of a correct or incorrect answer;
     * both are replaced whenever colorDrawables runs again.
     */
    private Drawable mCheckDrawable;
    private Drawable mCrossDrawable;

    MYTQuizTextQuestionAdapter(
            Context context,
            MYTTourStopQuiz.QuizState quizState,
            List<MYTAnswerWithState> answers,
            MYTColorPalette colorPalette) {

        super(context, quizState, answers, colorPalette);

        // Called only after super(...), because colorDrawables tints with the palette colours from
        // mPalette.
        colorDrawables(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.quiz_text_row_item,
                parent,
                false
        );
        final ViewHolder viewHolder = new ViewHolder(view);
        // Each holder gets a new drawable from getStateListDrawableForView, so the state tint of
        // one row never changes another row's background.
        viewHolder.getQuestionButtonView().setBackground(getStateListDrawableForView());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are dropped once the quiz has left IN_PROGRESS, even if the row view
                // still receives them.
                if(mQuizState!= MYTTourStopQuiz.QuizState.IN_PROGRESS){
                    return;
                }
                // Position and answer are both taken from getAdapterPosition at click time, so a
                // click reports the row the holder now shows, and is dropped if it has no position.
                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                mAnswerClickListener.onAnswerClick(
                        position,
                        mAnswers.get(position).getAnswer()
                );
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        if(mQuizState!= MYTTourStopQuiz.QuizState.IN_PROGRESS){
            viewHolder.getQuestionButtonView().setClickable(false);
        }

        MYTAnswerWithState answerWithState = mAnswers.get(position);
        // Only the INCORRECT quiz state reveals the right answer. For example, in that state an
        // unselected correct answer still gets the check icon.
        boolean colourAnswer = mQuizState == MYTTourStopQuiz.QuizState.INCORRECT;

        //If the state is not in progress set all the views to unclickable
        if(mQuizState!= MYTTourStopQuiz.QuizState.IN_PROGRESS){
            viewHolder.getQuestionButtonView().setClickable(false);
            viewHolder.getQuestionButtonView().setFocusable(false);
            viewHolder.getQuestionButtonView().setFocusableInTouchMode(false);
            viewHolder.getQuestionButtonView().setEnabled(false);
        }

        //If the quiz was answered incorrectly, highlight the correct answer
        if(colourAnswer && answerWithState.getAnswer().isCorrect()){
            viewHolder.getQuestionButtonView().setCompoundDrawablesWithIntrinsicBounds(null, null, mCheckDrawable, null);
            viewHolder.getQuestionButtonView().setTextColor(mPalette.getStartButtonColor());
            viewHolder.getQuestionButtonView().setCorrect();

        //If the answer was selected
        } else if (answerWithState.isSelected()) {

            // A picked answer is disabled even while the quiz is still in progress, so it can't be
            // chosen twice.
            viewHolder.getQuestionButtonView().setEnabled(false);

            if(answerWithState.getAnswer().isCorrect()){
                // Correct answer
                viewHolder.getQuestionButtonView().setCompoundDrawablesWithIntrinsicBounds(null, null, mCheckDrawable, null);
                viewHolder.getQuestionButtonView().setTextColor(mPalette.getStartButtonColor());
                viewHolder.getQuestionButtonView().setCorrect();
            } else {
                // Incorrect answer
                viewHolder.getQuestionButtonView().setCompoundDrawablesWithIntrinsicBounds(null, null, mCrossDrawable, null);
                viewHolder.getQuestionButtonView().setTextColor(mPalette.getDeleteButtonColor());
                viewHolder.getQuestionButtonView().setIncorrect();
            }
        } else {
            // Rows are recycled, so this branch resets the enabled flag, icon, text colour and
            // button state that an earlier bind may have left behind.
            viewHolder.getQuestionButtonView().setEnabled(true);
            viewHolder.getQuestionButtonView().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            viewHolder.getQuestionButtonView().setTextColor(mPalette.getTextColor());
            viewHolder.getQuestionButtonView().setUnanswered();
        }
        // The answer text is set in every branch, after the styling.
        viewHolder.getQuestionButtonView().setText(answerWithState.getAnswer().getAnswer());
    }

    /**
     * Load the correct and incorrect drawables and tint them with the palette colours
     * @param context Context
     */
    private void colorDrawables(Context context){
        // Both icons are reloaded from resources each time, so a palette change gets fresh
        // drawables to tint.
        mCheckDrawable = context.getResources().getDrawable(R.drawable.ic_check_1);
        mCheckDrawable = DrawableCompat.wrap(mCheckDrawable);
        // mutate() gives this icon its own state, so the tint does not reach other users of the
        // same resource drawable.
        DrawableCompat.setTint(mCheckDrawable.mutate(), mPalette.getStartButtonColor());

        mCrossDrawable = context.getResources().getDrawable(R.drawable.ic_cross_1);
        mCrossDrawable = DrawableCompat.wrap(mCrossDrawable);
        DrawableCompat.setTint(mCrossDrawable.mutate(),mPalette.getDeleteButtonColor());
    }

    /**
     * Creates a statelist drawable for the quiz view.
     * <ul>
     * <li>Default = lightened text colour@alpha(0.4f)</li>
     * <li>Pressed = text colour</li>
     * <li>Correct = start button colour@alpha(0.4f)</li>
     * <li>Incorrect = delete button colour@alpha(0.4f)</li>
     * </ul>
     *
     * @see com.alsanix.android.ui.widgets.MYTQuizAnswerButton
     * @return Drawable
     */
    private Drawable getStateListDrawableForView() {
        // Corner radius is 4 dp, turned into pixels for the current display by JSADimensionUtil.
        int roundingDips = 4;
        // Get the radius
        int radiusInPixels = JSADimensionUtil.getPixelsForDips(roundingDips,mContext);

        // ColorStateList uses the first row whose states match, so order matters: incorrect beats
        // correct, correct beats pressed, and the empty set must come last as the default.
        int[][] states = new int[][]{
                new int[]{R.attr.state_incorrect },
                new int[]{R.attr.state_correct },
                new int[]{android.R.attr.state_pressed},
                new int[]{ }
        };
        // Get the alpha for the basic button
        float alpha = 0.4f;

        // colours[i] is the tint for states[i]: delete and start colours at 0.4 alpha, the plain
        // text colour when pressed, and the text colour lightened by 0.2 at 0.4 alpha otherwise.
        int[] colours = new int[]{
                mPalette.adjustAlpha(mPalette.getDeleteButtonColor(),alpha),
                mPalette.adjustAlpha(mPalette.getStartButtonColor(),alpha),
                mPalette.getTextColor(),
                mPalette.adjustAlpha(mPalette.lighter(mPalette.getTextColor(),0.2f),alpha)
        };

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(radiusInPixels);
        // Tint with the state colours
        Drawable drawable = DrawableCompat.wrap(gradientDrawable);
        // Tinting the wrapped GradientDrawable with a state list lets the button's custom correct
        // and incorrect states recolour the background without any further code here.
        DrawableCompat.setTintList(drawable, new ColorStateList(states, colours));
        return drawable;
    }

    @Override
    void onColorPaletteChanged() {
        // Only the two icons are rebuilt with the new palette; later binds pick them up.
        colorDrawables(mContext);
    }

    /**
     * Looks up the answer button once per row so binds do not search the view tree.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{

        private final MYTQuizAnswerButton mQuestionTextView;

        ViewHolder(View view){
            super(view);
            mQuestionTextView = (MYTQuizAnswerButton) view.findViewById(R.id.quiz_text_item_textview);
        }

        MYTQuizAnswerButton getQuestionButtonView(){
            return mQuestionTextView;
        }
    }
}
