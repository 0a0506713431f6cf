/*
 * Shows the user's quiz score for a tour as a percentage in a circular progress bar with a count
 * beneath it, and lets the user share the score. A background task loads the score summary, and
 * its result fills the counts and enables the share button through updateView. Share clicks go to
 * the host through FragmentListener. When onUserNameReturned is called with a name, a second
 * background task generates a share URL and opens a chooser. Colours come from the tour's
 * MYTColorPalette and are refreshed by property change events received between onStart and onStop,
 * and onDestroy cancels running tasks and dismisses the progress dialog.
 */
package com.alsanix.android.ui.quiz;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.local.job.MYTGenerateShareScoreUrlJob;
import com.alsanix.android.local.job.MYTGetScoreSummaryJob;
import com.alsanix.android.ui.widgets.MYTCircleProgressBar;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTTruss;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSADimensionUtil;

public class MYTQuizScoreFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {

    private static final String ARG_TOUR_STOP = "arg_tour_version_group_id";

    private static final String TAG = MYTQuizScoreFragment.class.getSimpleName();

    /**
     * Set only when the attaching context implements FragmentListener; it stays null otherwise.
     */
    @Nullable
    private FragmentListener mFragmentListener;

    private View mContentFrame;
    private MYTColorPalette mColorPalette;
    private TextView mTourTitleTextView;
    private MYTCircleProgressBar mCircleProgressBar;
    /**
     * Both counts stay 0 until the score summary task delivers its result.
     */
    private long mCorrectScoreCount;
    private long mTotalQuestionCountForTour;
    private Button mShareButton;
    /**
     * Set at the end of onActivityCreated; before then updateView returns at once, because the
     * palette and listeners are not yet in place.
     */
    private boolean mViewsInitialised;
    private MYTTourStop mTourStop;
    /**
     * Keeps the share button off until real counts exist, so a share is never generated from the
     * initial zero counts.
     */
    private boolean mScoreDataLoaded = false;
    private LoadQuestionCountAsyncTask mLoadScoreSummaryTask;
    private ProgressDialog mShareProgressDialog;
    /**
     * Held so that onDestroy can cancel it; the task's result is the share URL string.
     */
    private AsyncTask<Bundle, Void, String> mGenerateShareUrlTask;

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Reloads the tour palette on any property change event and recolours the fixed views; the
        // percentage text keeps its old colours until updateView runs again.
        mColorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false,
                mFragmentListener.getTour());

        recolorViews();
    }

    public static MYTQuizScoreFragment newInstance(MYTTourStop quizStop) {
        // The tour stop travels in the arguments bundle, so it survives when the framework
        // re-creates the fragment.
        Bundle args = new Bundle();
        args.putParcelable(ARG_TOUR_STOP, quizStop);

        MYTQuizScoreFragment fragment = new MYTQuizScoreFragment();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FragmentListener) {
            this.mFragmentListener = (FragmentListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Only looks up the views here; wiring and data loading wait for onActivityCreated.
        View view = inflater.inflate(R.layout.fragment_quiz_score, container, false);

        mContentFrame = view.findViewById(R.id.content_frame);
        mTourTitleTextView = (TextView) view.findViewById(R.id.tour_title_textview);
        mCircleProgressBar = (MYTCircleProgressBar) view.findViewById(R.id.quiz_score_progressbar);
        mShareButton = (Button) view.findViewById(R.id.share_button);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();

        // Arguments are expected to come from newInstance; a null tour stop throws
        // IllegalArgumentException.
        mTourStop = arguments.getParcelable(ARG_TOUR_STOP);

        if (mTourStop == null) {
            throw new IllegalArgumentException("Must supply an MYTTourstop to this fragment");
        }

        mColorPalette = MYTApplication.getApplicationModel()
                .getTourColorPalette(false,
                        mFragmentListener.getTour());

        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleShareButtonClick();
            }
        });

        // Stays disabled until the summary arrives; updateView enables it once mScoreDataLoaded is
        // set.
        mShareButton.setEnabled(false);

        // The load starts before mViewsInitialised is set, but its result is posted to the UI
        // thread after this method returns, so updateView's guard passes by then.
        startGetScoreSummaryTask();

        recolorViews();

        mViewsInitialised = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        MYTApplication.getApplicationModel().registerListener(this);

        // Redraws from the stored counts on each start; before the summary loads, this shows 0%.
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregisters so that palette events are not delivered while the fragment is stopped.
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels running tasks; AsyncTask then skips their onPostExecute, so they do not touch
        // this fragment after it is destroyed.
        dismissShareUrlDialog();
        cancelGetScoreSummaryTask();
        cancelGetShareUrlTask();
    }

    private void updateView() {
        // Returns until the fragment is attached and onActivityCreated has set the palette and
        // views.
        if (!isAdded() || !mViewsInitialised) {
            return;
        }

        long correctCount = mCorrectScoreCount;

        // Float division avoids integer truncation, and the cast drops any fraction: 3 of 4 gives
        // 0.75 × 100 = 75, and 2 of 3 gives 66. Before loading, both counts are 0, so 0f/0 is NaN,
        // and casting NaN to int gives 0.
        int correctPercentage = (int) ((float) correctCount / mTotalQuestionCountForTour * 100);

        // Fills the d_of_d string with the two counts, for example 3 and 4.
        String completionText = String.format(getString(R.string.d_of_d), (int) correctCount,
                (int) mTotalQuestionCountForTour);

        // The title comes from the application model's current tour, not from mTourStop.
        mTourTitleTextView.setText(MYTApplication.getApplicationModel().getCurrentTour().mName);

        mCircleProgressBar.setProgress(correctPercentage);
        mCircleProgressBar.setColor(mColorPalette.getStartButtonColor());

        // Builds a two-line label: the percentage in the start-button colour, then the count text
        // at 0.35 relative size in the text colour.
        CharSequence completionPercent = new MYTTruss()
                .pushSpan(new ForegroundColorSpan(mColorPalette.getStartButtonColor()))
                .append(String.format(getString(R.string.d_percent), correctPercentage))
                .popSpan()
                .append("\n")
                .pushSpan(new RelativeSizeSpan(0.35f))
                .pushSpan(new ForegroundColorSpan(mColorPalette.getTextColor()))
                .append(completionText)
                .build();

        mCircleProgressBar.setText(completionPercent);

        // Never disables the button here; it only turns on after the summary task has finished.
        if (mScoreDataLoaded) {
            mShareButton.setEnabled(true);
        }
    }

    private void startGetScoreSummaryTask() {
        // Cancels any earlier load first, so only one summary task is held at a time.
        cancelGetScoreSummaryTask();

        mLoadScoreSummaryTask = new LoadQuestionCountAsyncTask(mTourStop.getTourVersionGroupId());

        mLoadScoreSummaryTask.execute();
    }

    private void cancelGetScoreSummaryTask() {
        // Only a RUNNING task is cancelled; a pending or finished one is simply dropped, and the
        // field is cleared in every case.
        if (mLoadScoreSummaryTask != null && mLoadScoreSummaryTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLoadScoreSummaryTask.cancel(true);
        }

        mLoadScoreSummaryTask = null;
    }

    private void cancelGetShareUrlTask() {
        if (mGenerateShareUrlTask != null && mGenerateShareUrlTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGenerateShareUrlTask.cancel(true);
        }

        mGenerateShareUrlTask = null;
    }

    public void onUserNameReturned(String name) {

        // The share parameters combine the user's name, the loaded counts, the app id and both
        // version group ids of the tour stop.
        Integer appId = MYTApplication.getApplicationModel().getAppData().mAppId;

        MYTGenerateShareScoreUrlJob.Params params = new MYTGenerateShareScoreUrlJob.Params(name,
                mCorrectScoreCount, mTotalQuestionCountForTour, appId,
                mTourStop.getTourVersionGroupId(), mTourStop.getVersionGroupId());

        // Replaces the field with the new task; onDestroy cancels whichever task the field holds
        // at that point.
        mGenerateShareUrlTask = new GenerateShareUrlAsyncTask(params);

        mGenerateShareUrlTask.execute();
    }

    private void handleShareButtonClick() {
        // Without a host listener, the click does nothing.
        if (mFragmentListener != null) {
            mFragmentListener.onShareQuizScoreClick();
        }
    }

    private void recolorViews() {
        mContentFrame.setBackgroundColor(mColorPalette.getBackgroundColor());
        mTourTitleTextView.setTextColor(mColorPalette.getTextColor());
        mCircleProgressBar.setColor(mColorPalette.getStartButtonColor());
        // Stroke width is 8 dp converted to pixels.
        mCircleProgressBar.setStrokeWidth(JSADimensionUtil.getPixelsForDips(8.0f, getContext()));
    }

    private void showGeneratingShareUrlDialog() {
        // Dismisses any earlier dialog before a new one replaces the field, so at most one
        // generating dialog is shown.
        dismissShareUrlDialog();

        mShareProgressDialog = new ProgressDialog(getContext());

        mShareProgressDialog.setTitle(R.string.generating_share_link);

        mShareProgressDialog.show();
    }

    private void dismissShareUrlDialog() {
        // The field is not cleared after dismissing.
        if (mShareProgressDialog != null) {
            mShareProgressDialog.dismiss();
        }
    }

    /**
     * Implemented by the host context: it supplies the tour used to pick the palette and receives
     * share clicks.
     */
    public interface FragmentListener {
        void onShareQuizScoreClick();

        MYTTour getTour();
    }

    @SuppressLint("StaticFieldLeak")
    private class GenerateShareUrlAsyncTask extends MYTLocalJobUtil.GenerateShareUrlAsyncTask {

        GenerateShareUrlAsyncTask(MYTGenerateShareScoreUrlJob.Params params) {
            super(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog appears before the background work starts.
            showGeneratingShareUrlDialog();
        }

        @Override
        protected void onPostExecute(String shareUrl) {
            super.onPostExecute(shareUrl);

            dismissShareUrlDialog();

            // Shares the generated URL as plain text through a system chooser titled share_score.
            Intent shareIntent = new Intent();

            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
            shareIntent.setType("text/plain");

            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_score)));
        }
    }

    private class LoadQuestionCountAsyncTask extends MYTLocalJobUtil.GetQuizScoreSummaryAsyncTask {

        LoadQuestionCountAsyncTask(long tourVersionGroupId) {
            super(tourVersionGroupId);
        }

        @Override
        protected void onPostExecute(MYTGetScoreSummaryJob.MYTQuizScoreSummary summary) {
            super.onPostExecute(summary);

            mCorrectScoreCount = summary.getUserScore();
            mTotalQuestionCountForTour = summary.getTotalQuestionCountForTour();
            // Marks the data as loaded before calling updateView, so that call enables the share
            // button.
            mScoreDataLoaded = true;

            updateView();
        }
    }

}
