/*
 * Shows one tour stop's quiz: the stop arrives through the arguments bundle, onActivityCreated
 * builds a quiz master, fills a shared answer list and picks a list or two-column grid adapter by
 * quiz type, and updateView paints the title, body text, progress circle and status label from the
 * quiz. Each answer click goes to the quiz master, refreshes the shared list and adapter, then
 * plays feedback audio and an APNG or WebP animation chosen from the result. The host activity
 * supplies the tour whose color palette tints the views, and palette change events received
 * between onStart and onStop re-tint them.
 */
package com.alsanix.android.ui.quiz;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.animation.drawable.AnimatedDrawable2;
import com.facebook.fresco.animation.drawable.AnimationListener;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImageInfo;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAnswerStoreInDatabase;
import com.alsanix.android.eo.object.MYTAnswerWithState;
import com.alsanix.android.eo.object.MYTQuizMaster;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopQuiz;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;
import com.alsanix.android.ui.widgets.MYTCircleProgressBar;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.MYTTextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.dalraria.japng.android.api.MYTAnimationDrawable;
import net.dalraria.japng.android.api.PngAndroid;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.media.JSASoundBox;
import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * Fragment that shows part or all of a quiz question, including all answers and state.
 */
public class MYTQuizFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>
{
    private static final String TAG = "MYTQuizFragment";

    /**
     * Bundle key under which newInstance stores the tour stop and onActivityCreated reads it back.
     */
    private static final String EXTRA_TOUR_STOP = "extra_tour_stop";

    /**
     * Matched exactly against the extension taken from the animation path in handleAnswerClick; an
     * animation whose extension matches neither this nor the WebP constant plays nothing.
     */
    private static final String FILE_EXTENSION_APNG = "apng";

    private static final String FILE_EXTENSION_WEBP = "webp";

    /**
     * Columns of the grid used for IMAGE quizzes.
     */
    private static final int QUIZ_GRID_COLUMN_COUNT = 2;

    /**
     * One list instance shared by reference with the adapter. It is refilled in place with clear
     * and addAll so the adapter sees the new answers; assigning a new list to the field would
     * break that link.
     */
    private final List<MYTAnswerWithState> mAnswerWithState = new ArrayList<>();

    /**
     * Three-way result shown by the status label: null means no answer has been judged yet and the
     * user is prompted to choose; true or false is the outcome of the latest click, or, before any
     * click, is seeded from the stored quiz state in updateView.
     */
    @Nullable
    private Boolean mLastAnswerCorrect = null;

    private TextView mTitleTextView;

    private TextView mQuestionTextView;

    private TextView mQuestionStatusTextView;

    private MYTCircleProgressBar mQuestionProgressBar;

    private RecyclerView mRecyclerView;

    private View mContentFrame;

    private SimpleDraweeView mWebPngView;

    private ImageView mApngView;

    private MYTTourStop mTourStop;

    private FragmentListener mFragmentListener;

    /**
     * Holds either the text list adapter or the image grid adapter, chosen by quiz type in
     * onActivityCreated.
     */
    private MYTQuizBaseAdapter mAdapter;

    private MYTItemOffsetDecoration mItemOffsetDecoration;

    /**
     * Token of the clip currently playing, kept so it can be stopped before the next clip starts
     * or when the fragment stops.
     */
    private JSASoundBox.SoundToken mPlayingAudioFile;

    private JSASoundBox mSoundBox;

    /**
     * Set only at the end of onActivityCreated; updateView does nothing until then because the
     * adapter and quiz do not exist before.
     */
    private boolean mViewsInitialised;

    private MYTTourStopQuiz mQuiz;

    private MYTQuizMaster mQuizMaster;

    /**
     * Quiz state read once in onActivityCreated; handleAnswerClick compares it with the live state
     * of the quiz to detect a change.
     */
    private MYTTourStopQuiz.QuizState mQuizState;

    private MYTColorPalette mColorPalette;

    /**
     * Receives property change events only while registered, from onStart to onStop. It re-reads
     * the tour's palette, hands it to the adapter and re-tints this fragment's views. Registration
     * happens after onActivityCreated, so the adapter and listener are already set when this runs.
     */
    @Override
    public void onEvent(JSAPropertyChangeEvent inEvent)
    {
        mColorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false, mFragmentListener.getTour());

        mAdapter.setColorPalette(mColorPalette);

        recolorViews();
    }

    /**
     * Creates a new instance of this {@link Fragment} preparing it by passing the required
     * {@link MYTTourStop} to retrieve the {@link com.alsanix.android.eo.object.MYTTourStopQuiz}
     */
    public static MYTQuizFragment newInstance(MYTTourStop inTourStop)
    {
        // The tour stop travels as a Parcelable argument, so the fragment's arguments carry it
        // when the system recreates the fragment.
        Bundle arguments = new Bundle();
        arguments.putParcelable(EXTRA_TOUR_STOP, inTourStop);

        MYTQuizFragment fragment = new MYTQuizFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inInflater,
                             @Nullable ViewGroup inContainer,
                             @Nullable Bundle inSavedInstanceState)
    {
        // Only looks up views here; their setup needs the tour stop and palette and is done in
        // onActivityCreated.
        View rootView = inInflater.inflate(R.layout.fragment_quiz, inContainer, false);

        mContentFrame = rootView.findViewById(R.id.content_frame);

        mTitleTextView = (TextView) rootView.findViewById(R.id.quiz_title_textview);
        mQuestionTextView = (TextView) rootView.findViewById(R.id.quiz_question_textview);
        mQuestionStatusTextView = (TextView) rootView.findViewById(R.id.question_status_textview);
        mQuestionProgressBar = (MYTCircleProgressBar) rootView.findViewById(R.id.quiz_circular_progressbar);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.quiz_recyclerview);
        mWebPngView = (SimpleDraweeView) rootView.findViewById(R.id.quiz_webp_view);
        mApngView = (ImageView) rootView.findViewById(R.id.quiz_apng_view);

        return rootView;
    }

    @Override
    public void onAttach(Context inContext)
    {
        super.onAttach(inContext);

        // Only an activity implementing FragmentListener is kept. onActivityCreated and onEvent
        // call getTour on this field, so the host is expected to implement the interface.
        if (getActivity() instanceof FragmentListener)
        {
            mFragmentListener = (FragmentListener) getActivity();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle inSavedInstanceState)
    {
        super.onActivityCreated(inSavedInstanceState);

        // The stop must have been passed through newInstance; a missing value fails fast with the
        // exception below.
        mTourStop = getArguments().getParcelable(EXTRA_TOUR_STOP);

        if (mTourStop == null)
        {
            throw new IllegalArgumentException("Must pass in an MYTourStop to use this quiz fragment");
        }

        mColorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false, mFragmentListener.getTour());

        mQuiz = mTourStop.getQuiz();

        // The quiz master judges clicks and stores answers through a database-backed answer store
        // for this stop.
        mQuizMaster = new MYTQuizMaster(mQuiz, new MYTAnswerStoreInDatabase(getContext(), mTourStop));
        mQuizState = mQuiz.getQuizState();

        // Cleared first so that running setup again appends no duplicate answers to the list
        // shared with the adapter.
        mAnswerWithState.clear();
        mAnswerWithState.addAll(mQuiz.getAnswersWithState());

        MYTTourStop.QuizType quizType = mQuiz.getQuizType();

        // TEXT quizzes get a vertical list and IMAGE quizzes a two-column grid; any other type
        // throws, so a new type needs its own case here and its own adapter.
        switch (quizType)
        {
            case TEXT:
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

                mAdapter = new MYTQuizTextQuestionAdapter(getContext(),
                                                          mQuizState,
                                                          mAnswerWithState,
                                                          mColorPalette);
                break;
            case IMAGE:
                mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), QUIZ_GRID_COLUMN_COUNT));

                mAdapter = new MYTQuizImageQuestionAdapter(getContext(),
                                                           mQuizState,
                                                           mAnswerWithState,
                                                           mColorPalette);
                break;
            default:
                throw new IllegalArgumentException("Unknown quiz type when setting up quiz fragment: " + quizType.toString());
        }

        // Row clicks reach handleAnswerClick with the adapter position and the answer for that
        // row.
        mAdapter.setAnswerClickListener(new MYTQuizBaseAdapter.AnswerClickListener()
        {
            @Override
            public void onAnswerClick(int inPosition, MYTTourStopQuizAnswer inClickedAnswer)
            {
                handleAnswerClick(inPosition, inClickedAnswer);
            }
        });

        // Decoration built from the margin_4dp dimension resource and added before the adapter is
        // attached.
        mItemOffsetDecoration = new MYTItemOffsetDecoration(getContext(), R.dimen.margin_4dp);

        mRecyclerView.addItemDecoration(mItemOffsetDecoration);
        mRecyclerView.setAdapter(mAdapter);

        // recolorViews calls into mAdapter, so it must run only after the adapter is created.
        recolorViews();

        mViewsInitialised = true;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Registering here and unregistering in onStop limits palette events to the period the
        // fragment is started.
        MYTApplication.getApplicationModel().registerListener(this);

        // Views are refreshed on each start, so state recorded while the fragment was stopped is
        // shown.
        updateView();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        MYTApplication.getApplicationModel().unregisterListener(this);

        // Stops any clip still playing when the fragment stops; the sound box is created lazily,
        // so both the box and the token may still be null.
        if (mSoundBox != null && mPlayingAudioFile != null)
        {
            mSoundBox.stop(mPlayingAudioFile);
        }
    }

    /**
     * Initialises the other views such as the {@link RecyclerView} to the {@link com.alsanix.android.eo.object.MYTTourStopQuiz}.
     * Passed in during the construction of this {@link Fragment}
     */
    private void updateView()
    {
        // isAdded guards the getString and getResources calls below; mViewsInitialised guards
        // against use before onActivityCreated has built the adapter.
        if (isAdded() && mViewsInitialised)
        {
            // Answers are reloaded only once the stop has a recorded result, replacing the list
            // contents in place before the adapter is told to rebind.
            if (mTourStop.quizAnsweredCorrectly() != null)
            {
                mAnswerWithState.clear();
                mAnswerWithState.addAll(mQuiz.getAnswersWithState());

                mAdapter.notifyDataSetChanged();
            }

            mTitleTextView.setText(mTourStop.getName());
            mQuestionTextView.setText(getBodyText());
            mQuestionTextView.setTextSize(getBodyTextSize());

            final int totalCorrectAnswers = mQuiz.getCorrectAnswerCount();

            // Counts answers that are both selected and correct. With totalCorrectAnswers this
            // drives the circle: for example 2 of 3 gives 2 / 3 * 100 = 66.7 percent and the text
            // is formatted with 2 and 3.
            ArrayList<MYTAnswerWithState> correctAnswers = JSAArrayUtil.filter(mQuiz.getAnswersWithState(),
                                                                               new JSAArrayUtil.FilterFunction<MYTAnswerWithState>()
                                                                               {
                                                                                   @Override
                                                                                   public boolean filter(MYTAnswerWithState inToBeFiltered)
                                                                                   {
                                                                                       return inToBeFiltered.isSelected() &&
                                                                                               inToBeFiltered.getAnswer().isCorrect();
                                                                                   }
                                                                               });

            // The circle is shown only when more than one answer is correct and the quiz is still
            // in progress; otherwise it is gone.
            mQuestionProgressBar.setVisibility(totalCorrectAnswers > 1 &&
                                               mQuiz.getQuizState() == MYTTourStopQuiz.QuizState.IN_PROGRESS ? View.VISIBLE : View.GONE);
            mQuestionProgressBar.setTextSize(14);
            mQuestionProgressBar.setProgressWithAnimation((float) correctAnswers.size() / (float) totalCorrectAnswers * 100f);
            mQuestionProgressBar.setText(String.format(getString(R.string.d_out_of_d_correct),
                                                       correctAnswers.size(),
                                                       totalCorrectAnswers));
            // Marked complete once the count of selected correct answers equals the total number
            // of correct answers.
            mQuestionProgressBar.setComplete(correctAnswers.size() == totalCorrectAnswers);

            // Only when no click has set a result does the stored quiz state seed it, so a new
            // fragment for an already answered quiz shows correct or incorrect instead of the
            // prompt.
            if (mLastAnswerCorrect == null)
            {
                switch (mQuizState)
                {
                    case IN_PROGRESS:
                        mLastAnswerCorrect = null;
                        break;
                    case INCORRECT:
                        mLastAnswerCorrect = false;
                        break;
                    case CORRECT:
                        mLastAnswerCorrect = true;
                        break;
                }
            }

            // Label and color are both derived from mLastAnswerCorrect and the live quiz state.
            // The background is cast to GradientDrawable, so the status view's background must be
            // one.
            mQuestionStatusTextView.setText(getQuestionStateButtonText(mLastAnswerCorrect));
            ((GradientDrawable) mQuestionStatusTextView.getBackground()).setColor(getQuestionStateButtonColor(mLastAnswerCorrect));
        }
    }

    /**
     * Gets the color of the question state button that's used to show the correct/incorrect status to the user based
     * on the current state of the question answering.
     */
    private int getQuestionStateButtonColor(@Nullable Boolean inLastAnswerCorrect)
    {
        // Same decision order as getQuestionStateButtonText: no result gives transparent;
        // otherwise a final quiz state wins over the last click (CORRECT uses the start button
        // color, INCORRECT the delete button color); otherwise the last click picks between them.
        // For example, an in-progress quiz after a correct pick uses the start button color.
        final boolean nullAnswer = inLastAnswerCorrect == null;
        final boolean quizCorrect = mQuiz.getQuizState() == MYTTourStopQuiz.QuizState.CORRECT;
        final boolean quizIncorrect = mQuiz.getQuizState() == MYTTourStopQuiz.QuizState.INCORRECT;
        final boolean lastAnswerCorrect = inLastAnswerCorrect != null && inLastAnswerCorrect;

        return nullAnswer ?
                android.R.color.transparent :
                quizCorrect ?
                        mColorPalette.getStartButtonColor() :
                        quizIncorrect ?
                                mColorPalette.getDeleteButtonColor() :
                                lastAnswerCorrect ?
                                        mColorPalette.getStartButtonColor() :
                                        mColorPalette.getDeleteButtonColor();
    }

    /**
     * Gets the string resource corresponding to the current quiz state.
     */
    @StringRes
    private int getQuestionStateButtonText(@Nullable Boolean inLastAnswerCorrect)
    {
        // Decision order: null gives the prompt; quiz CORRECT gives correct; quiz INCORRECT gives
        // incorrect; otherwise a correct last click gives correct_pick_again and a wrong one gives
        // incorrect_try_again.
        final boolean nullAnswer = inLastAnswerCorrect == null;
        final boolean quizCorrect = mQuiz.getQuizState() == MYTTourStopQuiz.QuizState.CORRECT;
        final boolean quizIncorrect = mQuiz.getQuizState() == MYTTourStopQuiz.QuizState.INCORRECT;
        final boolean lastAnswerCorrect = inLastAnswerCorrect != null && inLastAnswerCorrect;

        return nullAnswer ?
                R.string.choose_an_answer :
                quizCorrect ?
                        R.string.correct :
                        quizIncorrect ?
                                R.string.incorrect :
                                lastAnswerCorrect ?
                                        R.string.correct_pick_again :
                                        R.string.incorrect_try_again;
    }

    /**
     * Builds HTML with the subtitle in bold, directions in italics and the description as a plain
     * paragraph, each only when present, then parses it with a tag handler for unordered lists.
     */
    private String getBodyText()
    {
        StringBuilder bodyText = new StringBuilder();

        if (mTourStop.hasSubtitle())
        {
            bodyText.append("<p><b>");
            bodyText.append(mTourStop.getSubtitle());
            bodyText.append("</b></p>");
        }

        if (mTourStop.hasDirections())
        {
            bodyText.append("<p><i>");
            bodyText.append(mTourStop.getDirections());
            bodyText.append("</i></p>");
        }

        if (mTourStop.hasDescription())
        {
            bodyText.append("<p>");
            bodyText.append(mTourStop.getPointDescription());
            bodyText.append("</p>");
        }

        String html = bodyText.toString();

        html = MYTTextUtil.UnorderedListTagHandler.replaceDefaultTags(html);

        Spanned spanned = Html.fromHtml(html, null, new MYTTextUtil.UnorderedListTagHandler());

        // toString keeps only the characters, so the returned String is plain text in which tags
        // and entities have been turned into characters and paragraph breaks.
        return new SpannableStringBuilder(spanned).toString();
    }

    private float getBodyTextSize()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MYTApplication.getContext());

        // The preference is stored as a string and parsed here; a non-numeric stored value makes
        // Integer.valueOf throw NumberFormatException.
        Integer textSizePref = Integer.valueOf(sharedPreferences.getString("text_size_preference",
                                                                           String.valueOf(R.integer.normal_text)));

        // The Integer is unboxed for each comparison, so values are compared rather than
        // references. The small and large values map to their dimensions; any other value falls
        // back to medium.
        int textSizeResourceId = textSizePref == getResources().getInteger(R.integer.small_text) ?
                R.dimen.application_text_small :
                textSizePref == getResources().getInteger(R.integer.large_text) ?
                        R.dimen.application_text_large :
                        R.dimen.application_text_medium;

        // getDimension returns pixels; dividing by density turns that back into dp for
        // setTextSize, whose default unit is sp. For example 16dp on a density-2 screen gives 32px
        // / 2 = 16.
        return getResources().getDimension(textSizeResourceId) / getResources().getDisplayMetrics().density;
    }

    /**
     * Handles a user interaction with the {@link ImageView} or {@link TextView} for an answer.
     *
     * @param inPosition      The position that was clicked.
     * @param inClickedAnswer The answer associated with the item clicked.
     */
    private void handleAnswerClick(int inPosition, MYTTourStopQuizAnswer inClickedAnswer)
    {
        // The quiz master checks the clicked answer's id and returns the result with correctness,
        // correct ids and remaining attempts.
        MYTQuizMaster.AnswerResult answerResult = mQuizMaster.checkAnswer(Long.valueOf(inClickedAnswer.getId()));

        // The click counts as correct when its id is among the result's correct ids, independent
        // of whether the whole question is now solved.
        mLastAnswerCorrect = answerResult.getCorrectAnswerIds().contains(inClickedAnswer.getId());

        // When the live quiz state no longer matches the state captured at setup, the adapter is
        // switched to CORRECT or INCORRECT according to this result.
        if (mQuizState != mQuiz.getQuizState())
        {
            if (answerResult.isCorrect())
            {
                mAdapter.setQuizState(MYTTourStopQuiz.QuizState.CORRECT);
            }
            else
            {
                mAdapter.setQuizState(MYTTourStopQuiz.QuizState.INCORRECT);
            }
        }

        // Refill the shared list in place, then rebind only the clicked row.
        mAnswerWithState.clear();
        mAnswerWithState.addAll(mQuiz.getAnswersWithState());

        mAdapter.notifyItemChanged(inPosition);

        String feedbackAudio;
        String feedbackAnimation;

        // Feedback source: a correct result uses the stop's correct clip and animation; a wrong
        // result with zero attempts left uses the stop's incorrect ones; otherwise the clicked
        // answer's own files. For example, a wrong pick with one attempt left plays that answer's
        // audio and animation.
        if (answerResult.isCorrect())
        {
            feedbackAudio = mTourStop.getUriForCorrectAudioFile();
            feedbackAnimation = mTourStop.getCorrectAnimationFile();
        }
        else if (answerResult.getRemainingAttempts() == 0)
        {
            feedbackAudio = mTourStop.getUriForIncorrectAudioFile();
            feedbackAnimation = mTourStop.getInCorrectAnimationFile();
        }
        else
        {
            feedbackAudio = inClickedAnswer.getUriForAudioFilePath();
            feedbackAnimation = inClickedAnswer.getAnimationFilePath();
        }

        // Play an audio clip, if available.
        if (feedbackAudio != null)
        {
            File file = new File(feedbackAudio);

            playAudioFile(file);
        }

        // Play an animation, if available.
        if (feedbackAnimation != null)
        {
            // The extension taken from the path picks the player: an apng path is decoded from a
            // file stream, a webp path is loaded by Fresco from a file URI.
            String animationFileExtension = MimeTypeMap.getFileExtensionFromUrl(feedbackAnimation);

            File file = new File(feedbackAnimation);

            switch (animationFileExtension)
            {
                case FILE_EXTENSION_APNG:
                    try
                    {
                        // A missing file is only logged, and no animation plays.
                        playApng(new FileInputStream(file));
                    }
                    catch (FileNotFoundException e)
                    {
                        Log.e(TAG, "handleAnswerClick: ", e);
                    }
                    break;
                case FILE_EXTENSION_WEBP:
                    playWebp(Uri.fromFile(file));
                    break;
                default:
                    // No known file extension so don't play an animation.
            }
        }

        // Redraws the labels, progress circle and status color with the new result.
        updateView();
    }

    /**
     * Creates the sound box on first use and stops the previous clip before starting, so only the
     * latest feedback clip plays. The returned token is kept for stopping on the next click or in
     * onStop; a failed start is only printed.
     */
    private void playAudioFile(File inAudioFile)
    {
        if (mSoundBox == null)
        {
            mSoundBox = new JSASoundBox();
        }

        try
        {
            if (mPlayingAudioFile != null)
            {
                mSoundBox.stop(mPlayingAudioFile);
            }

            mPlayingAudioFile = mSoundBox.start(inAudioFile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Plays the animation.
     */
    private void playApng(InputStream inPngInputStream)
    {
        // Shown before decoding; a decode failure or an unexpected drawable type hides it again
        // further down.
        mApngView.setVisibility(View.VISIBLE);

        Drawable apng = null;

        try
        {
             // Any decoding exception leaves apng null, is logged and is reported through
             // MYTRaygunUtil.
             apng = PngAndroid.readDrawable(getContext(), inPngInputStream);
        }
        catch (Exception e)
        {
            Log.e(TAG, "playApng: ", e);

            MYTRaygunUtil.sendException(e);

            mApngView.setVisibility(View.GONE);
        }

        mApngView.setImageDrawable(apng);

        // An animated result plays once and hides both views when it finishes; a plain bitmap
        // stays shown over the palette background; anything else, including null, hides the view.
        if (apng instanceof MYTAnimationDrawable)
        {
            MYTAnimationDrawable mytad = (MYTAnimationDrawable) apng;
            mytad.setOneShot(true);
            mytad.start();

            mytad.setAnimationFinishListener(new MYTAnimationDrawable.AnimationFinishListener()
            {
                @Override
                public void onAnimationFinished()
                {
                    onAnimationFinish();
                }
            });
        }
        else if (apng instanceof BitmapDrawable)
        {
            mApngView.setBackgroundColor(mColorPalette.getBackgroundColor());
        }
        else
        {
            mApngView.setVisibility(View.GONE);
        }
    }

    /**
     * Plays the WebP animation.
     */
    private void playWebp(Uri inWebPngUri)
    {
        // Fresco decodes the file asynchronously; the listener below decides what to show once the
        // final image is set.
        mWebPngView.setVisibility(View.VISIBLE);

        BaseControllerListener<ImageInfo> baseControllerListener = new BaseControllerListener<ImageInfo>()
        {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable)
            {
                if (animatable != null)
                {
                    try
                    {
                        // For Fresco's animated drawable, a listener hides the views when the
                        // animation stops, and the backend is wrapped so it reports one loop and
                        // the animation plays a single time.
                        if (animatable instanceof AnimatedDrawable2)
                        {
                            AnimatedDrawable2 loopAnimatedDrawable = (AnimatedDrawable2) animatable;

                            ((AnimatedDrawable2) animatable).setAnimationListener(new AnimationListener()
                            {
                                @Override
                                public void onAnimationStart(AnimatedDrawable2 drawable)
                                {

                                }

                                @Override
                                public void onAnimationStop(AnimatedDrawable2 drawable)
                                {
                                    onAnimationFinish();
                                }

                                @Override
                                public void onAnimationReset(AnimatedDrawable2 drawable)
                                {

                                }

                                @Override
                                public void onAnimationRepeat(AnimatedDrawable2 drawable)
                                {

                                }

                                @Override
                                public void onAnimationFrame(AnimatedDrawable2 drawable, int frameNumber)
                                {

                                }
                            });

                            // The delegating backend forwards everything to the drawable's current
                            // backend except the loop count, which it reports as 1.
                            loopAnimatedDrawable.setAnimationBackend(new MYTLoopCountModifyingBackend(loopAnimatedDrawable.getAnimationBackend(),
                                                                                                      1));
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "onFinalImageSet: ", e);

                        MYTRaygunUtil.sendException(e);

                        mWebPngView.setVisibility(View.GONE);
                    }

                    // Started after the listener and backend wrapper have been applied.
                    animatable.start();
                }
                else if (imageInfo instanceof CloseableStaticBitmap)
                {
                    // A static WebP has no animatable; its bitmap is shown in the image view over
                    // the palette background and the drawee view is hidden.
                    CloseableStaticBitmap bitmap = (CloseableStaticBitmap) imageInfo;

                    if (bitmap.getUnderlyingBitmap() != null)
                    {
                        mApngView.setImageBitmap(bitmap.getUnderlyingBitmap());
                        mApngView.setVisibility(View.VISIBLE);
                        mApngView.setBackgroundColor(mColorPalette.getBackgroundColor());
                    }

                    mWebPngView.setVisibility(View.GONE);
                }
                else
                {
                    // Neither an animation nor a static bitmap arrived, so the drawee view is
                    // hidden.
                    mWebPngView.setVisibility(View.GONE);
                }
            }
        };

        // setAutoPlayAnimations starts animated images as soon as they are ready; the listener
        // still applies the single loop and the hiding on stop.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                                    .setUri(inWebPngUri)
                                                    .setAutoPlayAnimations(true)
                                                    .setControllerListener(baseControllerListener)
                                                    .build();

        mWebPngView.setController(controller);
    }

    /**
     * Listener for when the animation was completed.
     */
    private void onAnimationFinish()
    {
        // Hides both players; called from either the APNG or the WebP finish listener.
        mApngView.setVisibility(View.GONE);
        mWebPngView.setVisibility(View.GONE);
    }

    /**
     * Sets colors on the views based on a color palette.
     */
    private void recolorViews()
    {
        // Applies the palette to this fragment's own views, then rebinds all rows so they are
        // drawn with the adapter's palette.
        mContentFrame.setBackgroundColor(mColorPalette.getBackgroundColor());

        mTitleTextView.setTextColor(mColorPalette.getTextColor());
        mQuestionTextView.setTextColor(mColorPalette.getTextColor());
        mQuestionStatusTextView.setTextColor(mColorPalette.getTourDetailsActionButtonTextColor());
        mQuestionProgressBar.setColor(mColorPalette.getStartButtonColor());
        mQuestionProgressBar.setTextColor(mColorPalette.getTextColor());

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Interface that the activity or container of this {@link Fragment} implements to provide the {@link MYTTour}
     * object so that the {@link MYTColorPalette} can be retrieved for this tour and set on the views.
     */
    public interface FragmentListener
    {
        /**
         * Called from onActivityCreated and onEvent to look up the tour's color palette.
         */
        MYTTour getTour();
    }
}
