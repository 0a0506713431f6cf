/*
 * Drives audio playback for a tour's details screen on top of JSAMediaPlayerMixin, keeping one
 * tour track loaded at a time and showing its state in whichever MYTTourDetailsAudioView is
 * attached. A play/pause press either toggles the loaded track or, for a different tour, resets
 * the player, loads the view's URL and prepares it asynchronously, and the prepared callback then
 * starts playback. mCurrentlyPlayingAudio, mTour and mSentCheckPointEvents together describe the
 * loaded track and are cleared together on completion or reset. Periodic ticks keep the seek bar
 * and view in sync and send analytics checkpoints, while audio focus changes pause, duck or resume
 * playback.
 */
package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.SeekBar;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.tourstop.MYTTourDetailsAudioTrack;
import com.alsanix.android.ui.tourstop.MYTTourDetailsAudioView;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.media.JSAMediaPlayerMixin;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTTourDetailsMediaMixin extends JSAMediaPlayerMixin implements AudioManager.OnAudioFocusChangeListener
{
	/**
	 * Version group ID of the loaded tour, or -1 when nothing is loaded; view updates compare it
	 * with the attached view's tour so that a view showing another tour is left alone.
	 */
	private long                     mCurrentlyPlayingAudio = -1;
	@Nullable private MYTTour        mTour;
	@Nullable private MYTTourDetailsAudioView mAudioView;
	/**
	 * Checkpoint percentages already reported for the current track, so each one is sent at most
	 * once per play-through.
	 */
	private ArrayList<Integer> mSentCheckPointEvents = new ArrayList<>();

	public MYTTourDetailsMediaMixin()
	{
		super();
		// A partial wake lock keeps the CPU running so playback continues with the screen off.
		mMediaPlayer.setWakeMode(MYTApplication.getContext(), PowerManager.PARTIAL_WAKE_LOCK);
	}


	public MYTTour getTourCurrentlyPlaying()
	{
		return mTour;
	}

	/**
	 * When the attached view shows a tour other than the loaded one, its seek bar is disabled and
	 * nothing else happens; otherwise, while playing and unless the user is holding the bar, the
	 * bar and view are synced and the position is checked for an analytics checkpoint.
	 */
	protected void playTickerTick()
	{
		if(mAudioView == null || mAudioView.getAudioUrl() == null)
			return;

		if(mCurrentlyPlayingAudio != mAudioView.getTour().mVersionGroupID)
		{
			if(mSeekBar != null)
			{
				mSeekBar.setEnabled(false);
			}

			return;
		}

		if(mMediaPlayer.isPlaying())
		{
			if(mSeekBar != null && !mSeekBar.isPressed())
			{
				updateSeekBarProgress();
			}

			if(mSeekBar != null && !mSeekBar.isPressed() && mAudioView != null)
			{
				mAudioView.updateView(null);
			}

			this.sendGAEventCheckPoint(mMediaPlayer.getCurrentPosition());
		}
	}

	protected void onMediaCompletion()
	{
		super.onMediaCompletion();

		// The full track length is reported in seconds, e.g. 185,400 ms gives 185, before the tour
		// is cleared below.
		long transientAudioCompletion = convertMilliSecondsToSeconds(this.getDurationSafely());

		if(mTour != null)
		{
			sendGAEvent("completed_audio", transientAudioCompletion, mTour);
		}

		mCurrentlyPlayingAudio = -1;
		mTour = null;
		mSentCheckPointEvents.clear();

		if(mAudioView != null)
		{
			mAudioView.resetView();
		}

		this.updateMediaNotification();
	}

	/**
	 * The seek bar starts disabled and is enabled by play() or by setAudioView for the loaded
	 * tour.
	 */
	protected void initialise()
	{
		if(mSeekBar != null)
		{
			mSeekBar.setEnabled(false);
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Progress changes made in code, such as those from updateSeekBarProgress, are
					// ignored so only user drags change the view's displayed time.
					if(!fromUser)
					{
						return;
					}

					// Maps the bar position to milliseconds, e.g. a duration of 200,000 with
					// progress 50 of max 100 gives 100,000; only the view's displayed time is
					// updated here.
					int seekTo = (int) ((double) (MYTTourDetailsMediaMixin.this.getDurationSafely() * mSeekBar.getProgress()) / mSeekBar.getMax());

					if(mAudioView != null)
					{
						mAudioView.updateView(seekTo);
					}

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					seekBarStartTrackingTouchHandler();
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					seekBarStopTrackingTouchHandler();
				}
			});
		}
	}

	public void play()
	{
		super.play();

		if(mSeekBar != null)
		{
			mSeekBar.setEnabled(true);
		}

		// Focus is requested on every play so this listener receives the later focus changes
		// handled below.
		this.requestAudioFocus();
	}

	public void pause()
	{
		super.pause();
		this.updateAudioViewPlayButton();
		this.updateMediaNotification();
	}

	/**
	 * Clearing the track identity after pausing means the next press on any track loads it afresh.
	 */
	public void pauseAndReset()
	{
		this.pause();
		mCurrentlyPlayingAudio = -1;
		mTour = null;
		mSentCheckPointEvents.clear();
	}

	public void load(String url) throws IllegalArgumentException, IllegalStateException, IOException
	{
		// The player is reset first because MediaPlayer only accepts setDataSource in its idle
		// state.
		createMediaPlayerIfRequired().reset();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setDataSource(url);
		// The play button stays disabled until preparation finishes.
		mAudioView.setPlayButtonEnabled(false);
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mediaPlayer)
			{
				if(MYTApplication.isDebugging())
					Log.d("TourDetailsMediaMixin", "onPrepared() called");

				if(mAudioView == null)
					return;

				mAudioView.setPlayButtonEnabled(true);

				// Auto-plays only if the attached view still shows the requested tour;
				// playPausePressed assigns mCurrentlyPlayingAudio after load returns, ahead of
				// this asynchronous callback.
				if(mCurrentlyPlayingAudio == mAudioView.getTour().mVersionGroupID)
				{
					play();
					updateAudioViewPlayButton();
				}
			}
		});
		mMediaPlayer.prepareAsync();
	}


	/**
	 * Returns 0 instead of throwing when the player is in a state where its duration can't be
	 * read.
	 */
	private int getDurationSafely()
	{
		int duration = 0;

		try
		{
			duration = mMediaPlayer.getDuration();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return duration;
	}

	/**
	 * Attaching a view rewires its seek bar, then either restores progress for the loaded tour or
	 * resets the view; a null view is ignored, so the focus-gain call below changes nothing when
	 * no view is attached.
	 */
	public void setAudioView(@Nullable MYTTourDetailsAudioView view)
	{
		if(view == null)
			return;

		mAudioView = view;
		mAudioView.setMediaMixin(this);
		mSeekBar = mAudioView.getSeekBar();
		initialise();

		String audioUrl = mAudioView.getAudioUrl();

		if(audioUrl == null)
		{
			mAudioView.resetView();
			mAudioView.setPlaying(false);
		}
		else
		{
			mAudioView.setPlaying(getMediaPlayer().isPlaying() && mCurrentlyPlayingAudio == mAudioView.getTour().mVersionGroupID);

			if(mCurrentlyPlayingAudio == mAudioView.getTour().mVersionGroupID)
			{
				updateSeekBarProgress();
				mAudioView.updateView(null);
				mSeekBar.setEnabled(true);
			}
			else
			{
				mAudioView.resetView();
			}
		}
	}

	/**
	 * A track whose tour matches the loaded one is toggled, pausing only when allowPause is set;
	 * any other tour triggers a fresh load whose playback starts from the prepared callback.
	 * Analytics values are the current position in seconds, or 0 for a new track.
	 */
	public void playPausePressed(@NonNull MYTTourDetailsAudioTrack track, boolean allowPause)
	{
		if(track.getAudioUrl() == null)
		{
			throw new IllegalStateException("Should not be able to play a tour audio track if null");
		}

		if(mCurrentlyPlayingAudio == track.getTour().mVersionGroupID)
		{
			long currentTime = this.convertMilliSecondsToSeconds(getMediaPlayer().getCurrentPosition());

			if(mMediaPlayer.isPlaying())
			{
				if(allowPause)
				{
					pause();
					sendGAEvent("pause_audio", currentTime, mTour);
				}
			}
			else
			{
				play();
				sendGAEvent("start_audio", currentTime, mTour);
			}
		}
		else
		{
			//found a new one
			try
			{
				// Checkpoints restart for the new track; if load throws, the exception is printed
				// and the previous track identity is kept.
				mSentCheckPointEvents.clear();
				this.load(mAudioView.getAudioUrl());
				mCurrentlyPlayingAudio = track.getTour().mVersionGroupID;
				mTour = track.getTour();
				sendGAEvent("start_audio", 0, mTour);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		updateAudioViewPlayButton();
		updateMediaNotification();
	}

	private void updateAudioViewPlayButton()
	{
		if(mAudioView != null && mCurrentlyPlayingAudio == mAudioView.getTour().mVersionGroupID)
		{
			mAudioView.setPlaying(getMediaPlayer().isPlaying());
		}
	}

	/**
	 * Set on full or transient focus loss and read when focus returns to decide whether to resume.
	 */
	private boolean mWasPlayingBeforeFocusLoss;

	private void requestAudioFocus()
	{
		AudioManager am = (AudioManager) MYTApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	@Override
	public void onAudioFocusChange(int audioFocus)
	{
		switch(audioFocus)
		{
			case AudioManager.AUDIOFOCUS_GAIN:
			{
				if(MYTApplication.isDebugging())
					JSALogUtil.i("AUDIOFOCUS_GAIN", "MYT");

				// Resumes only if playback was running when focus was lost; volume is restored in
				// case an earlier duck lowered it.
				if(mMediaPlayer == null || (this.mWasPlayingBeforeFocusLoss && !mMediaPlayer.isPlaying()))
				{
					this.play();
				}

				setAudioView(mAudioView);
				mMediaPlayer.setVolume(1.0f, 1.0f);

				this.updateMediaNotification();
			}
			break;

			case AudioManager.AUDIOFOCUS_LOSS:
			{
				if(MYTApplication.isDebugging())
					JSALogUtil.i("AUDIOFOCUS_LOSS", "MYT");

				mWasPlayingBeforeFocusLoss = mMediaPlayer.isPlaying();

				if(mMediaPlayer.isPlaying())
				{
					mMediaPlayer.pause();
				}

				this.updateAudioViewPlayButton();
				this.updateMediaNotification();
			}
			break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			{
				if(MYTApplication.isDebugging())
					JSALogUtil.i("AUDIOFOCUS_LOSS_TRANSIENT", "MYT");

				mWasPlayingBeforeFocusLoss = mMediaPlayer.isPlaying();

				if(mMediaPlayer.isPlaying())
				{
					mMediaPlayer.pause();
				}

				this.updateAudioViewPlayButton();
				this.updateMediaNotification();
			}
			break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			{
				if(MYTApplication.isDebugging())
					JSALogUtil.i("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK", "MYT");

				// Ducking lowers the volume to 10% instead of pausing, and the next focus gain
				// restores full volume.
				if(mMediaPlayer.isPlaying())
				{
					mMediaPlayer.setVolume(0.1f, 0.1f);
				}
			}
			break;
		}
	}

	private void updateMediaNotification()
	{
	}

	private void sendGAEvent(String action, long value, MYTTour tour)
	{
		// Builds a path such as /app/<app_id>/tour/<version group ID>/media so every media event
		// is tagged with its tour.
		String screenPath = String.format("/app/%s/tour/%s/media", MYTApplication.getContext().getString(R.string.app_id), tour.mVersionGroupID);
		MYTGoogleAnalyticsUtil.sendEvent("tour_media", action, screenPath, value);
	}

	/**
	 * Turns the position into a truncated percentage, e.g. 30,500 ms of 122,000 ms gives 25, and
	 * reports it only when it equals one of the configured checkpoints exactly and hasn't yet been
	 * sent for this track.
	 */
	private void sendGAEventCheckPoint(int progress)
	{
		double percentage_double = (progress / (double) this.getDurationSafely()) * 100.0;
		int percentage = (int) percentage_double;
		boolean isCheckPoint = false;

		for(int point : MYTGoogleAnalyticsUtil.AUDIO_VIDEO_PERCENTAGE_CHECKPOINTS)
		{
			if(point == percentage)
			{
				isCheckPoint = true;
				break;
			}
		}

		if(!isCheckPoint)
			return;

		if(mSentCheckPointEvents.contains(percentage))
			return;

		mSentCheckPointEvents.add(percentage);

		String action = String.format("audio_complete_%d", percentage);
		sendGAEvent(action, percentage, mTour);
	}


	private long convertMilliSecondsToSeconds(long milli)
	{
		return TimeUnit.MILLISECONDS.toSeconds(milli);
	}

}
