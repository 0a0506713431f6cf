package com.alsanix.android.ui.quiz;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.alsanix.android.eo.object.MYTAnswerWithState;
import com.alsanix.android.eo.object.MYTTourStopQuiz;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;
import com.alsanix.android.util.MYTColorPalette;

import java.util.List;

/**
 * Base adapter to split out the quiz view into multiple adapters, enabling different types of quiz layouts.
 */
public abstract class MYTQuizBaseAdapter<H extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<H>
{
    /**
     * Shared with the owning fragment: the fragment clears and refills this same list, so the
     * adapter must keep the reference rather than copying it.
     */
    final Context mContext;

    /**
     * Adapter rows map one to one onto this list, so its size is the item count.
     */
    final List<MYTAnswerWithState> mAnswers;

    MYTColorPalette mPalette;

    AnswerClickListener mAnswerClickListener;

    MYTTourStopQuiz.QuizState mQuizState;

    /**
     * Package-private so only adapters in this package can be built from it.
     */
    MYTQuizBaseAdapter(Context inContext,
                       MYTTourStopQuiz.QuizState inQuizState,
                       List<MYTAnswerWithState> inAnswerList,
                       MYTColorPalette inPalette)
    {
        mContext = inContext;

        mAnswers = inAnswerList;

        mQuizState = inQuizState;

        mPalette = inPalette;
    }

    /**
     * Sets an {@link AnswerClickListener} for this adapter
     */
    void setAnswerClickListener(AnswerClickListener inAnswerClickListener)
    {
        mAnswerClickListener = inAnswerClickListener;
    }

    /**
     * Propagate the updated color palette to the views and re-tint them.
     */
    void setColorPalette(MYTColorPalette inPalette)
    {
        // The palette is stored before the hook runs, so subclasses read the new colors while
        // rebinding.
        mPalette = inPalette;

        onColorPaletteChanged();
    }

    /**
     * Updates the state of the quiz in memory. Does not update persistent storage.
     *
     * @param inQuizState The new state of the quiz.
     */
    void setQuizState(MYTTourStopQuiz.QuizState inQuizState)
    {
        // Rebinds every row, because each answer's look depends on the overall quiz state as well
        // as on its own.
        mQuizState = inQuizState;

        notifyDataSetChanged();
    }

    /**
     * An empty answer list gives zero rows.
     */
    @Override
    public int getItemCount()
    {
        return mAnswers.size();
    }

    /**
     * Interface to optionally apply an {@link android.view.View.OnClickListener} to the answer views in this adapter.
     */
    interface AnswerClickListener
    {
        /**
         * Called when an answer was clicked.
         *
         * @param inPosition  The position of the element clicked.
         * @param inClickedAnswer The answer that was clicked.
         */
        void onAnswerClick(int inPosition, MYTTourStopQuizAnswer inClickedAnswer);
    }

    /**
     * Method that is called when this object receives a callback that the color palette has updated. Adapters should
     * implement this method to for example call {@link RecyclerView.Adapter#notifyItemRangeChanged(int, int)} on themselves.
     */
    abstract void onColorPaletteChanged();
}
