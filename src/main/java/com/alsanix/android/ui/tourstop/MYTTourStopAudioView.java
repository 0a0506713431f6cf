/*
 * Shows the audio controls for one tour stop: a play/pause button, a transcript button, a seek bar
 * and labels for elapsed and remaining time. setAudioData binds a stop and shows or hides the
 * whole view depending on whether it has audio; playback itself belongs to the MYTMediaMixin given
 * through setMediaMixin, which the play button calls and whose media player updateView reads.
 * setPlaying and updateView keep the button and labels in step with playback, while resetView
 * returns the controls to the start using the attachment's own duration. Each time label gets both
 * an m:ss text and a spoken content description built from plural resources.
 */
package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.ui.widgets.MYTMediaMixin;
import com.alsanix.android.ui.widgets.MYTSeekBar;
import com.alsanix.android.util.MYTColorPalette;

import java.util.concurrent.TimeUnit;

/**
 * A custom widget to support the audio controls for tour stop audio.
 */
public class MYTTourStopAudioView extends LinearLayout implements MYTTourStopAudioTrack {

    /** Containing tour stop. */
    @NonNull
    private MYTTourStop mTourStop;

    /** Tour stop audio. */
    @Nullable
    private MYTTourStopAttachment mAudioAttachment;

    /** Reference to the containing media mixin. */
    private MYTMediaMixin mMediaMixin;

    /** Button to play/pause the audio. */
    private ImageView mPlayButton;

    /** Button to show the audio transcript. */
    private ImageView mTranscriptsButton;

    /** The label showing the elapsed time in the audio track. */
    private TextView mTimeElapsedTextView;

    /** The label showing the remaining time in the audio track. */
    private TextView mTimeRemainingTextView;

    /** Seek bar that shows the current audio progress. */
    private MYTSeekBar mSeekBar;

    /** Parent container to hold the controls. */
    private LinearLayout mParentContainer;

    /** True if audio data has been specified and is ready for playback. */
    private boolean mAudioDataSet;

    /** True if display of the transcript button should be inhibited. */
    private boolean mHideTranscriptButton;

    /**
     * Delegates with no attributes; both constructors inflate and wire the child views through
     * setup.
     */
    public MYTTourStopAudioView(final Context context) {
        this(context, null);
    }

    public MYTTourStopAudioView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    private void setup(final Context context) {
        setOrientation(HORIZONTAL);

        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates the layout with this view as parent, so the children looked up below sit inside
        // this view.
        inflater.inflate(R.layout.tourstop_audio_view, this);
        mPlayButton = (ImageView) findViewById(R.id.play_button);
        mTranscriptsButton = (ImageView) findViewById(R.id.transcripts_button);
        mTimeElapsedTextView = (TextView) findViewById(R.id.time_elapsed_textview);
        mTimeRemainingTextView = (TextView) findViewById(R.id.time_remaining_textview);
        mSeekBar = (MYTSeekBar) findViewById(R.id.seekBar);
        mParentContainer = (LinearLayout) findViewById(R.id.parent_container);

        mPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clicks are ignored until a media mixin has been set and setAudioData has found
                // an audio attachment; this view is passed as the MYTTourStopAudioTrack, exposing
                // its path, attachment and stop.
                if (mMediaMixin != null && mAudioDataSet) {
                    mMediaMixin.playPausePressed(MYTTourStopAudioView.this, true);
                }
            }
        });

        mTranscriptsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Context context = MYTTourStopAudioView.this.getContext();
                // The transcript is only opened when the hosting context is a MYTTourStopActivity;
                // in any other context the click does nothing.
                if (context instanceof MYTTourStopActivity) {
                    ((MYTTourStopActivity) context).showAudioTranscript();
                }
            }
        });
    }

    /**
     * Set the tour stop representing the audio track.
     *
     * @param tourStop The tour stop.
     */
    public void setAudioData(@NonNull final MYTTourStop tourStop) {
        mTourStop = tourStop;
        mAudioAttachment = tourStop.getTourStopAudio();
        // A stop without audio hides the whole control; a stop with audio is shown, reset to zero
        // and marked ready for the play button.
        if (mAudioAttachment == null) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            resetView();
            mAudioDataSet = true;
        }
        // Evaluated on every bind, so a hide requested earlier through hideTranscriptButton keeps
        // the button gone even for stops that have a transcript.
        mTranscriptsButton.setVisibility(mHideTranscriptButton || !tourStop.hasAudioTranscript() ? View.GONE : View.VISIBLE);
    }

    public void hideTranscriptButton() {
        // The flag outlives this call, so later setAudioData calls do not show the button again.
        this.mHideTranscriptButton = true;
        mTranscriptsButton.setVisibility(View.GONE);
    }

    /**
     * Set the media mixin that will provide control for playing the audio.
     *
     * @param mediaMixin The media mixin.
     */
    public void setMediaMixin(@NonNull final MYTMediaMixin mediaMixin) {
        this.mMediaMixin = mediaMixin;
    }

    @NonNull
    public SeekBar getSeekBar() {
        return mSeekBar;
    }

    /**
     * Indicate whether the audio is currently being played.
     *
     * @param state {@code true} if audio is playing.
     */
    public void setPlaying(final boolean state) {
        // Icon and spoken label name the action a press will take: while playing they offer pause,
        // otherwise play.
        mPlayButton.setImageResource(state ? R.drawable.ic_audio_pause_new : R.drawable.ic_audio_play_new);
        mPlayButton.setContentDescription(getContext().getString(state ? R.string.pause_audio : R.string.play_audio));
    }

    /**
     * Update the view to reflect current progress of the audio track.
     *
     * @param currentTime The current time offset in the audio.
     */
    public void updateView(@Nullable final Integer currentTime) {
        // Needs setMediaMixin to have been called. A non-null currentTime replaces the player's
        // position; for example, duration 185000 and position 65000 give an elapsed label of 1:05
        // and a remaining label of -2:00.
        final int duration = mMediaMixin.getMediaPlayer().getDuration();
        int position = mMediaMixin.getMediaPlayer().getCurrentPosition();
        if (currentTime != null) {
            position = currentTime;
        }
        final String timeElapsed = formatTime(position);
        mTimeElapsedTextView.setText(timeElapsed);
        mTimeElapsedTextView.setContentDescription(createContentDescriptionForTimePlayed(position));
        // Remaining time is duration minus position, shown with a leading minus sign.
        final String timeRemaining = "-" + formatTime(duration - position);
        mTimeRemainingTextView.setText(timeRemaining);
        mTimeRemainingTextView.setContentDescription(createContentDescriptionForTimeRemaining(duration - position));
    }

    /**
     * Resets the view back to the beginning.
     */
    public void resetView() {
        if (mAudioAttachment == null) {
            return;
        }

        // Duration comes from the attachment rather than the media player, so the reset needs no
        // mixin; the seek bar goes back to 0 and is disabled, and the button shows play.
        final int duration = mAudioAttachment.getAudioDuration();
        final String timeRemaining = "-" + formatTime(duration);
        mTimeRemainingTextView.setText(timeRemaining);
        mTimeRemainingTextView.setContentDescription(createContentDescriptionForTimeRemaining(duration));
        mTimeElapsedTextView.setText("0:00");
        mTimeElapsedTextView.setContentDescription(createContentDescriptionForTimePlayed(0));
        mSeekBar.setProgress(0);
        mSeekBar.setEnabled(false);
        mPlayButton.setImageResource(R.drawable.ic_audio_play_new);
        mPlayButton.setContentDescription(getContext().getString(R.string.play_audio));
    }

    /**
     * Set all required colours for elements of this layout.
     */
    public void setColors() {
        // Every tinted part uses the palette's foreground colour: text colour for the labels, a
        // colour filter for the two buttons and SRC_IN filters for the seek bar layers.
        final MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        mParentContainer.setBackgroundDrawable(colorPalette.getAudioViewBackground());
        mTimeElapsedTextView.setTextColor(colorPalette.getForegroundColor());
        mTimeRemainingTextView.setTextColor(colorPalette.getForegroundColor());
        mPlayButton.setColorFilter(colorPalette.getForegroundColor());
        mTranscriptsButton.setColorFilter(colorPalette.getForegroundColor());
        mPlayButton.setBackgroundDrawable(colorPalette.getImageViewForegroundSelector());
        mTranscriptsButton.setBackgroundDrawable(colorPalette.getImageViewForegroundSelector());
        // Only a LayerDrawable progress drawable is tinted, and then only its
        // android.R.id.progress layer, left untouched when that layer is absent; the thumb is
        // tinted separately below.
        if (mSeekBar.getProgressDrawable() instanceof LayerDrawable) {
            final Drawable thumb =
                    ((LayerDrawable) mSeekBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress);
            if (thumb != null) {
                thumb.setColorFilter(colorPalette.getForegroundColor(), PorterDuff.Mode.SRC_IN);
            }
        }
        mSeekBar.getSeekBarThumb().setColorFilter(colorPalette.getForegroundColor(), PorterDuff.Mode.SRC_IN);
    }

    @Override
    @Nullable
    public String getAudioFilePath() {
        // Resolves the attachment's path through the bound stop, so setAudioData must have been
        // called first.
        return mTourStop.getFilePath(mAudioAttachment);
    }

    @Override
    @Nullable
    public MYTTourStopAttachment getAudioAttachment() {
        return mAudioAttachment;
    }

    @Override
    @NonNull
    public MYTTourStop getTourStop() {
        return mTourStop;
    }

    @NonNull
    private static String formatTime(int timeInMillis) {
        // Whole minutes, then the seconds left over after those minutes; seconds below 10 get a
        // leading zero and minutes are never padded. For example, 65000 ms gives 1 and 5, so 1:05,
        // and 600000 ms gives 10:00.
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(timeInMillis);
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(timeInMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMillis));
        if (seconds < 10) {
            return String.format("%d:0%d", minutes, seconds);
        } else {
            return String.format("%d:%d", minutes, seconds);
        }
    }

    @NonNull
    private String createContentDescriptionForTimePlayed(int timeInMillis) {
        final int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(timeInMillis);
        final int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(timeInMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMillis)));
        // Each count is used both to pick the plural form and as its format argument; the two
        // phrases are joined directly and placed into the s_played string. For 65000 ms the counts
        // are 1 minute and 5 seconds.
        final String minutesString = getContext().getResources().getQuantityString(R.plurals.d_minutes_accessibility, minutes, minutes);
        final String secondsString = getContext().getResources().getQuantityString(R.plurals.d_seconds_accessibility, seconds, seconds);
        return getContext().getString(R.string.s_played, minutesString + secondsString);
    }

    @NonNull
    private String createContentDescriptionForTimeRemaining(int timeInMillis) {
        final int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(timeInMillis);
        final int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(timeInMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMillis)));
        final String minutesString = getContext().getResources().getQuantityString(R.plurals.d_minutes_accessibility, minutes, minutes);
        final String secondsString = getContext().getResources().getQuantityString(R.plurals.d_seconds_accessibility, seconds, seconds);
        // Same split and plural lookup as for time played, placed into the s_remaining string
        // instead.
        return getContext().getString(R.string.s_remaining, minutesString + secondsString);
    }
}
