/*
 * Binds the image answers of one quiz question into a RecyclerView, each row showing the answer
 * image with a coloured state border, a tick or cross status icon and an overlay. Taps on an image
 * go to the click listener held by MYTQuizBaseAdapter, with the row position and answer, but only
 * while the quiz state is IN_PROGRESS. Each bind picks the row's look from the quiz state and the
 * answer's selected and correct flags, then loads the image through Universal Image Loader. The
 * tinted tick and cross drawables are built in the constructor and rebuilt when the palette
 * changes, so their colours follow the current MYTColorPalette.
 */
package com.alsanix.android.ui.quiz;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAnswerWithState;
import com.alsanix.android.eo.object.MYTTourStopQuiz;
import com.alsanix.android.ui.widgets.MYTQuizImageView;
import com.alsanix.android.util.MYTColorPalette;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;

class MYTQuizImageQuestionAdapter extends MYTQuizBaseAdapter<MYTQuizImageQuestionAdapter.ViewHolder> {

    /**
     * Tick icon tinted with the palette's start-button colour and placed inside its layer-list;
     * this one instance is set on every row that shows a tick.
     */
    private LayerDrawable mCheckDrawable;
    /**
     * Cross icon tinted with the delete-button colour and built the same way as the tick.
     */
    private LayerDrawable mCrossDrawable;

    MYTQuizImageQuestionAdapter(Context context, MYTTourStopQuiz.QuizState quizState, List<MYTAnswerWithState> answers,
                                MYTColorPalette colorPalette) {
        super(context, quizState, answers, colorPalette);

        // Builds the tick and cross drawables before any row is bound, using the palette passed to
        // the base constructor.
        colorDrawables(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quiz_image_row_item, parent, false);

        final ViewHolder viewHolder = new ViewHolder(view);

        // The listener is attached once, when the holder is created, not on every bind, and it
        // looks up the row only when tapped.
        viewHolder.getQuestionImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing once the quiz has left IN_PROGRESS, even if the view still
                // receives touches.
                if (mQuizState != MYTTourStopQuiz.QuizState.IN_PROGRESS) {
                    return;
                }

                // The adapter position is read at click time, not captured at bind time, so it
                // stays right after items move. A tap that arrives while the holder has no
                // adapter position is ignored.
                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Passes the row position and that row's answer to the listener inherited from the
                // base adapter, which decides what the selection means.
                mAnswerClickListener.onAnswerClick(position,
                        mAnswers.get(position).getAnswer());
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Once the quiz has left IN_PROGRESS the image stops taking clicks and focus, which keeps
        // the pressed highlight from showing. The click listener on the image checks the same state,
        // so taps are ignored either way.
        if (mQuizState != MYTTourStopQuiz.QuizState.IN_PROGRESS) {
            holder.getQuestionImageView().setClickable(false);
            holder.getQuestionImageView().setFocusable(false);
            holder.getQuestionImageView().setFocusableInTouchMode(false);
            holder.getQuestionImageView().setEnabled(false);
        }

        MYTAnswerWithState answerWithState = mAnswers.get(holder.getAdapterPosition());

        // A new state-list background is built on every bind, so the borders use the palette
        // colours current at bind time.
        holder.getQuestionImageView().setBackground(getImageViewBackground());

        // Clears any tick or cross left over from the row this recycled holder last showed; only
        // the branches below that mark a row set one again.
        holder.getQuestionAnswerStatusImageView().setImageDrawable(null);

        // Stops an image load still running for this view, so an earlier answer's image cannot
        // land in the reused row after the new request is made.
        MYTApplication.getImageLoader().cancelDisplayTask(holder.getQuestionImageView());

        if (mQuizState == MYTTourStopQuiz.QuizState.INCORRECT && answerWithState.getAnswer().isCorrect()) {
            // If the quiz was answered incorrectly, the correct answer here is
            // highlighted with a tick.
            holder.getQuestionImageView().setCorrect(true);
            holder.getQuestionImageView().setIncorrect(false);

            holder.getQuestionAnswerStatusImageView().setImageDrawable(mCheckDrawable);
            holder.getOverlayView().setVisibility(View.VISIBLE);
        } else if (answerWithState.isSelected()) {
            // answers showing state
            holder.getQuestionImageView().setEnabled(false);

            // A chosen correct answer gets the correct flag, the tick and the overlay; a chosen
            // wrong answer gets the incorrect flag, the cross and no overlay.
            if (answerWithState.getAnswer().isCorrect()) {
                holder.getQuestionImageView().setCorrect(true);
                holder.getQuestionImageView().setIncorrect(false);

                holder.getQuestionAnswerStatusImageView().setImageDrawable(mCheckDrawable);
                holder.getOverlayView().setVisibility(View.VISIBLE);
            } else {
                holder.getQuestionImageView().setIncorrect(true);
                holder.getQuestionImageView().setCorrect(false);

                holder.getQuestionAnswerStatusImageView().setImageDrawable(mCrossDrawable);
                holder.getOverlayView().setVisibility(View.GONE);
            }
        } else {
            // answers NOT showing state
            holder.getQuestionImageView().setEnabled(true);
            // Rows that are neither selected nor the revealed correct answer are re-enabled and
            // reset to the unanswered look, undoing any state a recycled holder carried over.
            holder.getQuestionImageView().setUnanswered();
            holder.getOverlayView().setVisibility(View.GONE);
        }

        // Loads the answer's image from its resource URI into the image view, replacing whatever
        // the recycled view last showed.
        ImageLoader.getInstance().displayImage(answerWithState.getAnswer().getUriForImageResource(),
                holder.getQuestionImageView());
    }

    private void colorDrawables(Context context) {
        // Wrapping and then mutating gives a tint-capable copy, so the tint does not recolour
        // other drawables loaded from ic_correct.
        Drawable tmp = DrawableCompat.wrap(context.getResources().getDrawable(R.drawable.ic_correct));

        DrawableCompat.setTint(tmp.mutate(), mPalette.getStartButtonColor());

        // The layer-list resource supplies the surrounding layers; only the layer with id
        // checkmark_drawable is replaced by the tinted icon.
        mCheckDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.quiz_checkmark_drawable);

        mCheckDrawable.setDrawableByLayerId(R.id.checkmark_drawable, tmp);

        // Same steps for the cross, which is tinted with the delete-button colour and placed into
        // the cross_drawable layer.
        tmp = DrawableCompat.wrap(context.getResources().getDrawable(R.drawable.ic_incorrect));

        DrawableCompat.setTint(tmp.mutate(), mPalette.getDeleteButtonColor());

        mCrossDrawable = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.quiz_cross_drawable);

        mCrossDrawable.setDrawableByLayerId(R.id.cross_drawable, tmp);
    }

    private StateListDrawable getImageViewBackground() {
        // Border thickness of 4 dp, converted to pixels by JSADimensionUtil and used for both the
        // stroke width and the padding of each state shape.
        int margin = JSADimensionUtil.getPixelsForDips(4.0f, mContext);

        RectShape pressedRect = new RectShape();
        ShapeDrawable pressedBackground = new ShapeDrawable(pressedRect);
        pressedBackground.getPaint().setStrokeWidth(margin);
        pressedBackground.getPaint().setColor(mPalette.getTextColor());
        // The padding insets the image by the margin on every side, so the coloured rectangle
        // shows around it as a frame.
        pressedBackground.setPadding(margin, margin, margin, margin);

        RectShape incorrectRect = new RectShape();
        ShapeDrawable incorrectDrawable = new ShapeDrawable(incorrectRect);
        incorrectDrawable.getPaint().setStrokeWidth(margin);
        incorrectDrawable.getPaint().setColor(mPalette.getDeleteButtonColor());
        incorrectDrawable.setPadding(margin, margin, margin, margin);

        RectShape correctRect = new RectShape();
        ShapeDrawable correctDrawable = new ShapeDrawable(correctRect);
        correctDrawable.getPaint().setStrokeWidth(margin);
        correctDrawable.getPaint().setColor(mPalette.getStartButtonColor());
        correctDrawable.setPadding(margin, margin, margin, margin);

        // StateListDrawable uses the first entry whose states all match, so incorrect beats
        // correct, both beat pressed, and the empty spec at the end is the transparent default;
        // for example, a pressed correct row shows the correct border.
        StateListDrawable background = new StateListDrawable();

        background.addState(new int[] {R.attr.state_incorrect}, incorrectDrawable);
        background.addState(new int[] {R.attr.state_correct}, correctDrawable);
        background.addState(new int[] {android.R.attr.state_pressed}, pressedBackground);
        background.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));

        return background;
    }

    @Override
    void onColorPaletteChanged() {
        // Re-tints the tick and cross for the new palette; row backgrounds pick up the new colours
        // at their next bind.
        colorDrawables(mContext);
    }

    /**
     * Holds the three child views of quiz_image_row_item so that each bind skips findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private final MYTQuizImageView mQuestionImageView;
        private final ImageView mQuestionAnswerStatusImageView;
        private final ImageView mOverlayView;

        ViewHolder(View view) {
            super(view);

            mQuestionImageView = (MYTQuizImageView) view.findViewById(R.id.quiz_image_item_imageview);
            mQuestionAnswerStatusImageView = (ImageView) view.findViewById(R.id.quiz_answer_state_imageview);
            mOverlayView = (ImageView) view.findViewById(R.id.quiz_overlay);
        }

        MYTQuizImageView getQuestionImageView() {
            return mQuestionImageView;
        }

        ImageView getQuestionAnswerStatusImageView() {
            return mQuestionAnswerStatusImageView;
        }

        public ImageView getOverlayView() {
            return mOverlayView;
        }
    }

}
