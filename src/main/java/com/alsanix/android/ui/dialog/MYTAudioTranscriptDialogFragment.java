/*
 * Shows the audio transcript of one tour stop in a dialog, coloured from the tour palette and
 * sized from the user's text-size preference. newInstance puts the stop into the fragment
 * arguments, and onCreate reads it back. onCreateView inflates the layout and keeps its views.
 * onActivityCreated sets the ready flag. Each onStart then calls updateView, which fills the views
 * and styles them, but only after that flag is set.
 */
package com.alsanix.android.ui.dialog;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTColorPalette;

/**
 * {@link android.support.v4.app.DialogFragment} that displays Audio Tour Transcript for a specific {@link MYTTourStop}
 */
public class MYTAudioTranscriptDialogFragment extends MYTBaseDialog {
    /**
     * Arguments key under which newInstance stores the stop and onCreate reads it back, so both
     * must use this same key.
     */
    private static final String TOURSTOP_EXTRA = "tourstop_extra";

    private FragmentListener mFragmentListener;

    private LinearLayout mParentContainer;
    private TextView mHeaderTextView;
    private TextView mTextView;

    private MYTTourStop mTourStop;
    /**
     * Turns true in onActivityCreated, which runs after onCreateView, so updateView never touches
     * the view fields before they have been found.
     */
    private boolean mViewsInitialised;

    public interface FragmentListener {

    }

    public static MYTAudioTranscriptDialogFragment newInstance(MYTTourStop tourStop) {
        Bundle args = new Bundle();

        MYTAudioTranscriptDialogFragment fragment = new MYTAudioTranscriptDialogFragment();
        args.putParcelable(TOURSTOP_EXTRA, tourStop);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tourstop_audiotranscript_fragment, container, false);
        mParentContainer = (LinearLayout) rootView.findViewById(R.id.parent_container);
        mHeaderTextView = (TextView) rootView.findViewById(R.id.transcript_header_textview);
        mTextView = (TextView) rootView.findViewById(R.id.transcript_body_textview);
        return rootView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTourStop = getArguments().getParcelable(TOURSTOP_EXTRA);
        // Retaining the instance keeps mTourStop across a configuration change, and
        // MYTBaseDialog.onDestroyView then clears the dismiss message so the dialog stays open.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create fragment initialisation listener
        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }
        mViewsInitialised = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateView();
    }

    private void updateView() {
        if (isAdded() && mViewsInitialised) {
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
            // With no palette the colours from the layout stay, but the transcript text and text
            // size are still applied below.
            if (colorPalette != null) {
                mTextView.setTextColor(colorPalette.getTextColor());
                mHeaderTextView.setTextColor(colorPalette.getTextColor());
                mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
            }
            mTextView.setText(mTourStop.getAudioTranscript());
            // Medium is the default; only a preference equal to the small or large integer
            // resource switches it, and any other value keeps medium.
            int textSizeRes = R.dimen.application_text_medium;
            Integer textSizePreference =
                    Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(MYTApplication.getContext()).getString("text_size_preference", String.valueOf(R.integer.normal_text)));
            if (textSizePreference == getResources().getInteger(R.integer.small_text)) {
                textSizeRes = R.dimen.application_text_small;
            } else if (textSizePreference == getResources().getInteger(R.integer.large_text)) {
                textSizeRes = R.dimen.application_text_large;
            }
            // getDimension returns pixels, and setTextSize(float) reads its argument as sp, so
            // dividing by density turns the value back into dp; a 16dp dimen at density 2 gives
            // 32px, then 16, shown as 16sp at normal font scale.
            mTextView.setTextSize(getResources().getDimension(textSizeRes) / getResources().getDisplayMetrics().density);
        }
    }
}
