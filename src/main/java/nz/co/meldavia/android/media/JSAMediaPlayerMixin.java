/*
 * Drives an Android MediaPlayer and can keep a SeekBar in step with it in both directions. After
 * the first play, a ticker calls playTickerTick at a fixed interval to move the bar to the
 * playback position on a 0..1000 scale. The drag handlers map the bar back to a time and seek to
 * it. load must run before play, or the bar stays disabled. Play, pause, stop and natural
 * completion each start or stop the ticker and send an isPlaying property change to listeners
 * registered through mListener.
 */
package nz.co.meldavia.android.media;

import android.media.MediaPlayer;
import android.widget.SeekBar;

import java.io.IOException;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.runnable.JSATickerRunnable;

public class JSAMediaPlayerMixin implements JSAICompositeEventListener<JSAPropertyChangeEvent>
{
    /**
     * Range of the bar while tracking playback: a position of 30000 ms in a 120000 ms track maps
     * to 0.25 * 1000 = 250.
     */
    private static final int SEEK_BAR_MAX = 1000;
    private static final int SEEK_BAR_PROGRESS_UPDATE_INTERVAL = 100;
    private static final String PROPERTY_CHANGE_IS_PLAYING = "isPlaying";

    protected JSATickerRunnable mPlayTicker;
    protected MediaPlayer mMediaPlayer;
    protected SeekBar mSeekBar;

    /**
     * Sends each play state event to every registered listener. It is created with the object, so
     * the null checks in the registration methods only matter if a subclass clears it.
     */
    protected JSACompositeEventListener<JSAPropertyChangeEvent> mListener = new JSACompositeEventListener<JSAPropertyChangeEvent>();

    /**
     * When true, dragging the bar pauses playback until the drag ends; it defaults to false.
     */
    protected boolean mPauseOnSeek;
    /**
     * Records whether playback was running when the current drag began, which decides whether
     * seekBarStopTrackingTouchHandler restarts it.
     */
    protected boolean mPlayingOnSeekBarInteractionStart;

    public JSAMediaPlayerMixin()
    {
        mMediaPlayer = new MediaPlayer();
        initialise();
    }

    public JSAMediaPlayerMixin(SeekBar seekBar)
    {
        mMediaPlayer = new MediaPlayer();
        mSeekBar = seekBar;
        initialise();
    }

    /**
     * Rejects null so every later call on mMediaPlayer has a player to act on.
     */
    public JSAMediaPlayerMixin(MediaPlayer mediaPlayer)
    {
        if (mediaPlayer == null)
        {
            throw new IllegalArgumentException("media player cannot be null");
        }

        mMediaPlayer = mediaPlayer;
        initialise();
    }

    public JSAMediaPlayerMixin(MediaPlayer mediaPlayer, SeekBar seekBar)
    {
        if (mediaPlayer == null)
        {
            throw new IllegalArgumentException("media player cannot be null");
        }

        mMediaPlayer = mediaPlayer;
        mSeekBar = seekBar;
        initialise();
    }

    /**
     * Disables the bar until load enables it, so no seek happens before anything is prepared. Drag
     * start and stop go to the handlers below, and onProgressChanged is ignored, so seeking
     * happens once per drag rather than on every step.
     */
    protected void initialise()
    {
        if (mSeekBar != null)
        {
            mSeekBar.setEnabled(false);

            // We may want to pause playback while we are tracking touch.
            // We also want to inform the SeekBar handler that we started.
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                @SuppressWarnings("unused")
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)  { }

                @Override
                @SuppressWarnings("unused")
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    seekBarStartTrackingTouchHandler();
                }

                @Override
                @SuppressWarnings("unused")
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    seekBarStopTrackingTouchHandler();
                }
            });
        }
    }

    protected void seekBarStartTrackingTouchHandler()
    {
        // Read before the optional pause, so playback resumes when the drag ends.
        mPlayingOnSeekBarInteractionStart = mMediaPlayer.isPlaying();

        if (mPauseOnSeek)
        {
            pause();
        }
    }

    protected void seekBarStopTrackingTouchHandler()
    {
        int duration = mMediaPlayer.getDuration();

        // Stop if duration cannot be obtained.
        if (duration == 0)
        {
            // Returning here also skips the resume below, so playback paused by the drag stays
            // paused.
            return;
        }

        // Scale the seek bar progress by the duration.
        double progress = (double) duration * mSeekBar.getProgress();

        // Scale by the scale max.
        double progressMax = mSeekBar.getMax();
        // Uses double because duration times progress can pass the int range: a 3,600,000 ms track
        // at progress 1000 gives 3.6e9. With a 120000 ms track, progress 250 and max 1000, this
        // gives 30000.
        int timeMs = (int) (progress / progressMax);

        // Seek to scaled progress.
        mMediaPlayer.seekTo(timeMs);

        // Start if paused.
        if (!mMediaPlayer.isPlaying() && mPlayingOnSeekBarInteractionStart)
        {
            // Resumes only when playback was running at drag start and is not running now, so a
            // drag that began while paused leaves it paused.
            play();
        }
    }

    /**
     * Returns the current player, or a new idle one if the field is null, which needs load before
     * it can play.
     */
    protected MediaPlayer createMediaPlayerIfRequired()
    {
        if (mMediaPlayer != null)
        {
            return mMediaPlayer;
        }

        mMediaPlayer = new MediaPlayer();
        return mMediaPlayer;
    }

    /**
     * Enables the bar, then resets the player to idle before setting the source, because
     * setDataSource is only allowed in the idle state. prepare runs synchronously and throws
     * IOException if the source can't be read.
     */
    public void load(String filePath) throws IllegalArgumentException, IllegalStateException,
        IOException
    {
        // If possible enable the seekbar.
        if (mSeekBar != null)
        {
            mSeekBar.setEnabled(true);
        }

        // Reset the media player and load path.
        createMediaPlayerIfRequired().reset();
        mMediaPlayer.setDataSource(filePath);
        mMediaPlayer.prepare();
    }

    public void play(String filePath) throws IllegalArgumentException, IllegalStateException,
        IOException
    {
        load(filePath);
        play();
    }

    /**
     * Starts playback, sets the completion callback (replacing any earlier one), starts the ticker
     * and announces isPlaying true, even if the player was already playing.
     */
    public void play()
    {
        createMediaPlayerIfRequired().start();
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            @SuppressWarnings("unused")
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                onMediaCompletion();
            }
        });
        createPlayTickerIfRequired().start();

        mListener.onEvent(
            new JSAPropertyChangeEvent(PROPERTY_CHANGE_IS_PLAYING, true)
        );
    }

    /**
     * Does nothing when not playing, so no repeated false event is sent.
     */
    public void pause()
    {
        // Check state.
        if (!createMediaPlayerIfRequired().isPlaying())
        {
            return;
        }

        // Pause.
        mMediaPlayer.pause();
        createPlayTickerIfRequired().stop();

        mListener.onEvent(
            new JSAPropertyChangeEvent(PROPERTY_CHANGE_IS_PLAYING, false)
        );
    }

    /**
     * Unlike pause, this always sends the false event. A stopped player must be prepared again, so
     * the bar stays disabled until the next load.
     */
    public void stop()
    {
        createMediaPlayerIfRequired().stop();
        createPlayTickerIfRequired().stop();

        mListener.onEvent(
            new JSAPropertyChangeEvent(PROPERTY_CHANGE_IS_PLAYING, false)
        );

        // Reset seek bar.
        if (mSeekBar == null)
        {
            return;
        }

        mSeekBar.setEnabled(false);
        mSeekBar.setProgress(0);
    }

    public boolean isLooping()
    {
        return createMediaPlayerIfRequired().isLooping();
    }

    public boolean isPlaying()
    {
        return createMediaPlayerIfRequired().isPlaying();
    }

    public boolean getPauseOnSeek()
    {
        return mPauseOnSeek;
    }

    public void setPauseOnSeek(boolean pauseOnSeek)
    {
        mPauseOnSeek = pauseOnSeek;
    }

    /**
     * Called by the player at the end of the track. The bar is left alone while the user holds it,
     * so a drag in progress is not reset.
     */
    protected void onMediaCompletion()
    {
        // Stop ticker.
        createPlayTickerIfRequired().stop();

        mListener.onEvent(
            new JSAPropertyChangeEvent(PROPERTY_CHANGE_IS_PLAYING, false)
        );

        // Reset seek bar.
        if ((mSeekBar == null) || mSeekBar.isPressed())
        {
            return;
        }

        // Sets the bar's max to 1000 before the reset to zero, so the bar's range matches the
        // ticker's scale.
        updateSeekBarProgress();
        mSeekBar.setProgress(0);
    }

    /**
     * Builds the ticker once; play, pause, stop and completion all start or stop this same
     * instance.
     */
    protected JSATickerRunnable createPlayTickerIfRequired()
    {
        if (mPlayTicker != null)
        {
            return mPlayTicker;
        }

        mPlayTicker = new JSATickerRunnable(SEEK_BAR_PROGRESS_UPDATE_INTERVAL)
        {
            @Override
            public void tick()
            {
                playTickerTick();
            }
        };

        return mPlayTicker;
    }

    /**
     * Skips the update when nothing is playing or the user is holding the bar, so the ticker
     * doesn't pull the thumb away from a drag.
     */
    protected void playTickerTick()
    {
        if (!mMediaPlayer.isPlaying())
        {
            return;
        }

        if ((mSeekBar == null) || mSeekBar.isPressed())
        {
            return;
        }

        updateSeekBarProgress();
    }

    /**
     * Rounds position over duration onto the 0..1000 scale: 45500 of 91000 ms gives 0.5 * 1000 =
     * 500.
     */
    protected void updateSeekBarProgress()
    {
        if (mSeekBar == null)
        {
            return;
        }

        // Set seek bar max first otherwise division will not make sense.
        mSeekBar.setMax(SEEK_BAR_MAX);

        double currentPosition = mMediaPlayer.getCurrentPosition();
        double duration = mMediaPlayer.getDuration();

        // Calculate the seek bar position.
        double progress = currentPosition / duration;
        int positionProgress = (int) Math.round(progress * SEEK_BAR_MAX);
        mSeekBar.setProgress(positionProgress);
    }

    public MediaPlayer getMediaPlayer()
    {
        return mMediaPlayer;
    }

    public SeekBar getSeekBar()
    {
        return mSeekBar;
    }

    /**
     * Each registration method forwards to mListener and returns false when it is absent.
     */
    @Override
    public boolean isListenerRegistered(JSAOnEventListener<JSAPropertyChangeEvent> listener)
    {
        if (mListener == null)
        {
            return false;
        }

        return mListener.isListenerRegistered(listener);
    }

    @Override
    public boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener)
    {
        if (mListener == null)
        {
            return false;
        }

        return mListener.registerListener(listener);
    }

    @Override
    public boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener,
        boolean weakReference)
    {
        if (mListener == null)
        {
            return false;
        }

        return mListener.registerListener(listener, weakReference);
    }

    @Override
    public boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener)
    {
        if (mListener == null)
        {
            return false;
        }

        return mListener.unregisterListener(listener);
    }
}
