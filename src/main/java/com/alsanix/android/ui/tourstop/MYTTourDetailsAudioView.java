/*
 * A horizontal playback row for a tour's audio, with a play/pause button, elapsed and remaining
 * time labels, and a seek bar. setAudioData hides the row when the tour has no audio URL;
 * otherwise it resets the labels and marks the data as ready. Play presses go to a shared
 * MYTTourDetailsMediaMixin, which must be supplied through setMediaMixin. Playback state is pushed
 * in from outside: setPlaying, setPlayButtonEnabled and updateView reflect it, and updateView
 * reads duration and position from the mixin's media player. Times appear as m:ss text, with
 * matching spoken descriptions built from plural resources.
 */
package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.widgets.MYTSeekBar;
import com.alsanix.android.ui.widgets.MYTTourDetailsMediaMixin;
import com.alsanix.android.util.MYTColorPalette;

import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.util.JSANetworkUtil;

/**
 * View encapsulating an audio stream
 */
public class MYTTourDetailsAudioView extends LinearLayout implements MYTTourDetailsAudioTrack {

    private LinearLayout mParentContainer;
    private ImageView mPlayButton;
    private TextView mTimeElapsedTextView;
    private TextView mTimeRemainingTextView;
    private MYTSeekBar mSeekBar;
    private MYTTourDetailsMediaMixin mMediaMixin;
    private MYTTour mTour;
    /**
     * True only after setAudioData received a non-empty URL; until then, play presses are ignored.
     */
    private boolean mAudioDataSet;
    private String mAudioUrl;

    public MYTTourDetailsAudioView(Context context) {
        this(context, null);
    }

    /**
     * Both constructors go through setup, so the inflated children exist whether the view is
     * created from XML or from code.
     */
    public MYTTourDetailsAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    private void setup(Context context){
        setOrientation(LinearLayout.HORIZONTAL);
        // Inflating into this layout itself is what lets the findViewById calls below find the
        // inflated children.
        LayoutInflater.from(context).inflate(R.layout.tour_details_audio_view, this);


        mPlayButton = (ImageView) findViewById(R.id.play_button);
        mTimeElapsedTextView = (TextView) findViewById(R.id.time_elapsed_textview);
        mTimeRemainingTextView = (TextView) findViewById(R.id.time_remaining_textview);
        mSeekBar = (MYTSeekBar) findViewById(R.id.seekBar);
        mParentContainer = (LinearLayout) findViewById(R.id.parent_container);

        mPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if(mMediaMixin != null && mAudioDataSet) {
                    // Starting playback with no network shows a toast instead; because the check
                    // is skipped while playing, pausing still works offline.
                    if(!mMediaMixin.isPlaying() && !JSANetworkUtil.isNetworkConnected(getContext())){
                        Toast.makeText(getContext(), getContext().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                    } else {

                        // Passes this view as the track, so the mixin can read getAudioUrl and
                        // getTour from it.
                        mMediaMixin.playPausePressed(MYTTourDetailsAudioView.this, true);
                    }
                }
            }
        });
    }

    public void setAudioData(@NonNull MYTTour tour){
        mTour = tour;
        mAudioUrl = tour.getAudioUrl();
        // TextUtils.isEmpty treats null and "" alike, so either one hides the row.
        if(TextUtils.isEmpty(mAudioUrl)){
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            // Returns the labels to zero, the seek bar to 0 and disabled, and the icon to play.
            resetView();
            mAudioDataSet = true;
        }
    }

    public void setMediaMixin(@NonNull MYTTourDetailsMediaMixin mediaMixin) {
        mMediaMixin = mediaMixin;
    }

    @NonNull public SeekBar getSeekBar() {
        return mSeekBar;
    }

    /**
     * Sets the icon and its spoken label together, so accessibility matches what is shown.
     */
    public void setPlaying(boolean playing) {
        mPlayButton.setImageResource(playing ? R.drawable.ic_audio_pause_new : R.drawable.ic_audio_play_new);
        mPlayButton.setContentDescription(getContext().getString(playing ? R.string.pause_audio : R.string.play_audio));
    }

    public void setPlayButtonEnabled(boolean enabled) {
        mPlayButton.setEnabled(enabled);
    }

    @Nullable
    @Override
    public String getAudioUrl() {
        return mAudioUrl;
    }

    @NonNull
    @Override
    public MYTTour getTour() {
        return mTour;
    }

    public void updateView(@Nullable Integer progress){
        // Requires setMediaMixin to have been called first; both values are in milliseconds.
        int totalDuration = mMediaMixin.getMediaPlayer().getDuration();
        int currentDuration = mMediaMixin.getMediaPlayer().getCurrentPosition();

        // A non-null progress replaces the player's reported position for both labels.
        if(progress != null){
            currentDuration = progress;
        }
        String timeElapsed = formatTime(currentDuration);
        mTimeElapsedTextView.setText(timeElapsed);
        mTimeElapsedTextView.setContentDescription(createContentDescriptionForTimePlayed(currentDuration));

        // Example: a duration of 185000 and a position of 65000 give an elapsed label of "1:05"
        // and a remaining label of "-2:00" (120000 ms).
        int timeRemaining = totalDuration - currentDuration;
        String timeRemainingStr = "-"+formatTime(timeRemaining);
        mTimeRemainingTextView.setText(timeRemainingStr);
        mTimeRemainingTextView.setContentDescription(createContentDescriptionForTimeRemaining(timeRemaining));
    }

    public void resetView(){
        // setAudioData calls this only with a non-empty URL; on other calls, no URL leaves the
        // views untouched.
        if(mAudioUrl == null){
            return;
        }
        mTimeRemainingTextView.setText("-0:00");
        mTimeRemainingTextView.setContentDescription(createContentDescriptionForTimeRemaining(0));

        mTimeElapsedTextView.setText("0:00");
        mTimeElapsedTextView.setContentDescription(createContentDescriptionForTimePlayed(0));

        mSeekBar.setProgress(0);
        // Nothing in this view re-enables the seek bar; that is left to its callers.
        mSeekBar.setEnabled(false);

        mPlayButton.setImageResource(R.drawable.ic_audio_play_new);
        mPlayButton.setContentDescription(getContext().getString(R.string.play_audio));
    }

    public void setColors(){
        MYTColorPalette tourPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);

        mParentContainer.setBackgroundDrawable(tourPalette.getAudioViewBackground());
        mTimeElapsedTextView.setTextColor(tourPalette.getForegroundColor());
        mTimeRemainingTextView.setTextColor(tourPalette.getForegroundColor());
        mPlayButton.setColorFilter(tourPalette.getForegroundColor());
        mPlayButton.setBackgroundDrawable(tourPalette.getImageViewForegroundSelector());

        // Only the progress layer of a LayerDrawable is tinted; the background layer and other
        // drawable types keep their colors.
        Drawable progress = mSeekBar.getProgressDrawable();
        if (progress instanceof LayerDrawable) {
            Drawable newDrawable = ((LayerDrawable) progress).findDrawableByLayerId(android.R.id.progress);
            if (newDrawable != null) {
                newDrawable.setColorFilter(tourPalette.getForegroundColor(), PorterDuff.Mode.SRC_IN);
            }
        }
        mSeekBar.getSeekBarThumb().setColorFilter(tourPalette.getForegroundColor(), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Splits the time into whole minutes and leftover seconds, padding seconds below 10 with a
     * literal "0": 65000 ms gives "1:05", 600000 gives "10:00", and minutes never roll into hours,
     * so 3725000 gives "62:05".
     */
    private static  @NonNull String formatTime(int millis) {
        String output;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));

        if (seconds < 10) {
            output = String.format("%d:0%d", minutes, seconds);
        } else {
            output = String.format("%d:%d", minutes, seconds);
        }
        return output;
    }

    /**
     * Uses the same minute and second split as formatTime; each count serves as both the plural
     * quantity and its format argument, and the two phrases are joined with no separator before
     * going into s_played.
     */
    private @NonNull String createContentDescriptionForTimePlayed(final int millis){
        int minutes = (int)TimeUnit.MILLISECONDS.toMinutes(millis);
        int seconds = (int)TimeUnit.MILLISECONDS.toSeconds(millis) -
                (int)TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));

        String minsString = getContext().getResources().getQuantityString(R.plurals.d_minutes_accessibility, minutes, minutes);
        String secsString = getContext().getResources().getQuantityString(R.plurals.d_seconds_accessibility, seconds, seconds);

        return getContext().getString(R.string.s_played, minsString+secsString);
    }

    /**
     * Builds its text the same way as the time-played description, but wraps the result in
     * s_remaining.
     */
    private @NonNull String createContentDescriptionForTimeRemaining(final int millis){
        int minutes = (int)TimeUnit.MILLISECONDS.toMinutes(millis);
        int seconds = (int)TimeUnit.MILLISECONDS.toSeconds(millis) -
                (int)TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));

        String minsString = getContext().getResources().getQuantityString(R.plurals.d_minutes_accessibility, minutes, minutes);
        String secsString = getContext().getResources().getQuantityString(R.plurals.d_seconds_accessibility, seconds, seconds);

        return getContext().getString(R.string.s_remaining, minsString+secsString);
    }
}
