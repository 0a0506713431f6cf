package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.SeekBar;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.service.MYTMediaPlayerService;
import com.alsanix.android.ui.tourstop.MYTTourStopAudioTrack;
import com.alsanix.android.ui.tourstop.MYTTourStopAudioView;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.media.JSAMediaPlayerMixin;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTMediaMixin extends JSAMediaPlayerMixin implements AudioManager.OnAudioFocusChangeListener {

	/**
	 * Attachment id of the track loaded in the player, or -1 when nothing is loaded; compared
	 * against each audio view's attachment to decide whether that view reflects playback.
	 */
	private long mCurrentlyPlayingAudio = -1;
	
	/**
	 * Checkpoint percents already reported for the current track, cleared whenever the track
	 * changes, completes or is reset so each fires once per play.
	 */
	private ArrayList<Integer> mSentCheckPointEvents = new ArrayList<>();
	
	/**
	 * Remembered on focus loss so regaining focus resumes only if audio was playing before.
	 */
	private boolean mWasPlayingBeforeFocusLoss;
	
	private final Set<TickListener> mTickListeners = new HashSet<>();
	private final Set<OnPlayListener> mOnPlayListeners = new HashSet<>();
	
	private MYTTourStopAudioView mAudioView;
	
	public MYTMediaMixin() {
		// keep the cpu running while playing with the screen off
		mMediaPlayer.setWakeMode(MYTApplication.getContext(), PowerManager.PARTIAL_WAKE_LOCK);
	}
	
	private MYTTourStop mTourStop;
	
	public MYTTourStop getTourStopPlaying() {
		return mTourStop;
	}
	
	// called when audio player updates UI with progress
	@Override
	protected void playTickerTick() {
		
		// make sure we have something to play
		if (mAudioView == null || mAudioView.getAudioAttachment() == null) {
			return;
		}
		
		// make sure the progress seek bar is for the one currently playing
		if (mCurrentlyPlayingAudio != mAudioView.getAudioAttachment().getAttachmentId()) {
			if (mSeekBar != null) {
				mSeekBar.setEnabled(false);
			}
			
			return;
		}
		
		// if not playing yet, do not update the progress bar
		if (!mMediaPlayer.isPlaying()) {
			return;
		}
		

		// Progress is not pushed while the user is dragging the thumb, which would fight the
		// touch.
		if (mSeekBar != null && !mSeekBar.isPressed()) {
			updateSeekBarProgress();				
		}
		
		if (mSeekBar != null && mAudioView != null && !mSeekBar.isPressed()) {
			mAudioView.updateView(null);
		}

		// notify tick listeners
		for (TickListener listener : new ArrayList<>(mTickListeners)) {
			listener.onTick();
		}
		
		// check and send GA tracking
		sendGAEventCheckPoint(mMediaPlayer.getCurrentPosition());
	}
	
	
	@Override
	protected void onMediaCompletion() {
		super.onMediaCompletion();
		
		// Read before state is cleared; getDurationSafely returns 0 when the player cannot report
		// a duration.
		long seconds = convertMilliSecondsToSeconds(getDurationSafely());
		
		if (mTourStop != null) {
			sendGAEvent("completed_audio", seconds, mTourStop);
		}
		
		// The track, stop and checkpoints are cleared together so the next play of any track
		// counts as new.
		mCurrentlyPlayingAudio = -1;
		mTourStop = null;
		mSentCheckPointEvents.clear();
		
		// reset audio view UI if any
		if (mAudioView != null) {
			mAudioView.resetView();
		}
		
		// trigger listeners to reset their state
		for (TickListener listener : new ArrayList<>(mTickListeners)) {
			listener.onCompleted();
		}
		
		updateMediaNotification();
	}
	
	@Override
	protected void initialise() {
		
		// disable the seekbar until it has been set for use with a different audio file
		if (mSeekBar != null) {
			mSeekBar.setEnabled(false);

			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (!fromUser) {
						return;
					}

					// The product is computed in int before the cast to double, so a long duration
					// times a large progress can overflow.
					int progressMillis = (int) ((double) (getDurationSafely() * mSeekBar.getProgress()) / mSeekBar.getMax());
                    
					if (mAudioView != null) {
						mAudioView.updateView(progressMillis);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					seekBarStartTrackingTouchHandler();
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					seekBarStopTrackingTouchHandler();
				}
			});
		}
	}
	
	@Override
	public void play() {
		super.play();
		
		requestAudioFocus();
	}
	
	@Override
	public void pause() {
		super.pause();
		
		updateAudioViewPlayButton();
		updateMediaNotification();
	}
	
	public void pauseAndReset() {
		pause();
		mCurrentlyPlayingAudio = -1;
		mTourStop = null;
		mSentCheckPointEvents.clear();
	}
	
	/**
	 * Player getDuration can throw in some states; this falls back to 0 instead.
	 */
	private int getDurationSafely() {
		int duration = 0;
		
		try {
			duration = mMediaPlayer.getDuration();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return duration;
	}
	
	public void setAudioView(@Nullable MYTTourStopAudioView audioView) {
		
		// if null, no need to set anything
		if (audioView == null) {
			return;
		}
		
		mAudioView = audioView;
		mAudioView.setMediaMixin(this);
		
		// update the seek bar with any new audio view if any
		mSeekBar = mAudioView.getSeekBar();
		initialise();
		
		MYTTourStopAttachment audioAttachment = mAudioView.getAudioAttachment();
		
		// if there is no audio
		if (audioAttachment == null) {
			// make sure any stale details are reset
			mAudioView.resetView();
			mAudioView.setPlaying(false);
			return;
		}
		
		
		// make sure the play button state is updated if the new audio view is for the same USS
		mAudioView.setPlaying(getMediaPlayer().isPlaying() && 
				mCurrentlyPlayingAudio == mAudioView.getAudioAttachment().getAttachmentId());
		
		
		// update the progress and duration for this USS for the instance of audio player
		// if new audio view and is currently playing
		if (mCurrentlyPlayingAudio == mAudioView.getAudioAttachment().getAttachmentId()) {
			updateSeekBarProgress();
			mAudioView.updateView(null);
			mSeekBar.setEnabled(true);
		}
		
		
		// if the new audio view is not for the USS that is playing reset
		else {
			mAudioView.resetView();
		}
	}
	
	/**
	 * Start playing the audio or pause it.
	 * @param track From which file to play
	 * @param allowPause Whether audio that is already playing may be paused
	 */
	public void playPausePressed(@NonNull MYTTourStopAudioTrack track, boolean allowPause) {
		
		if (track.getAudioAttachment() == null) {
			throw new IllegalStateException("Should not be able to play a tour stop audio track if null");
		}
		
		// Pressing the loaded track toggles it; any other track is loaded fresh from its file
		// path.
		if (mCurrentlyPlayingAudio == track.getAudioAttachment().getAttachmentId()) {
			
			// Captured before pausing or playing so the event reports the position at the press.
			long seconds = convertMilliSecondsToSeconds(getMediaPlayer().getCurrentPosition());

			// pause the same audio (or do nothing for playAudio)
			if (mMediaPlayer.isPlaying()) {
                
				// if not allowed to pause, do nothing
				if (!allowPause) {
					return;
				}
				
				pause();
				
				sendGAEvent("pause_audio", seconds, mTourStop);
				
			}
			// start the same audio
			else {
				play();
				
				sendGAEvent("start_audio", seconds, mTourStop);
                
				// notify the listeners that the audio is now playing
				for (OnPlayListener listener : new ArrayList<>(mOnPlayListeners)) {
					listener.onPlay();
				}
				
			}
		}
		
		else {
			try {
				// reset
				mSentCheckPointEvents.clear();
				
				// start the media player
				play(track.getAudioFilePath());

				// Set only after play succeeds; if loading throws, the previous track id and stop
				// remain.
				mCurrentlyPlayingAudio = track.getAudioAttachment().getAttachmentId();
				mTourStop = track.getTourStop();
				
				// A new track always reports a start position of 0.
				sendGAEvent("start_audio", 0, mTourStop);
				
				// notify the listeners that the audio is now playing
				for (OnPlayListener listener : new ArrayList<>(mOnPlayListeners)) {
					listener.onPlay();
				}
			}
			catch(IOException e){
				e.printStackTrace();				
			}
			
		}
		
		updateAudioViewPlayButton();
		updateMediaNotification();
	}
	
	private void updateAudioViewPlayButton() {
		// update the current audio view                                               
		if (mAudioView != null && mAudioView.getAudioAttachment() != null &&
                
			mCurrentlyPlayingAudio == mAudioView.getAudioAttachment().getAttachmentId()) {
			
			mAudioView.setPlaying(getMediaPlayer().isPlaying());
			
		} 
	}
	
	private void updateMediaNotification() {
		if (isPlaying()) {
			MYTMediaPlayerService.start(MYTApplication.getContext());
		} else {
			MYTMediaPlayerService.stop(MYTApplication.getContext());
		}
	}
	
	private void requestAudioFocus() {
		AudioManager audioManager = (AudioManager) MYTApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
		
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				if (MYTApplication.isDebugging()) {
					JSALogUtil.i("AUDIOFOCUS_GAIN", "MYT");
				}
		
				// resume playback
				if (mMediaPlayer == null) {
					// Calls play when the player is null, as well as when playback was interrupted
					// by the focus loss.
					play();
				} else if (!mWasPlayingBeforeFocusLoss || mMediaPlayer.isPlaying()) {
					// do not resume as before it was not playing, or already playing
				} else {
					play();
				}
		
				// re-init the current audio view if any
				setAudioView(mAudioView);
				
				// Undoes the ducked volume set on a transient can-duck loss.
				mMediaPlayer.setVolume(1.0f, 1.0f);
				
				updateMediaNotification();
				
				break;
				
			case AudioManager.AUDIOFOCUS_LOSS:
				if (MYTApplication.isDebugging()) {
					JSALogUtil.i("AUDIOFOCUS_LOSS", "MYT");
				}
				
				// Lost focus for an unbounded amount of time: pause playback
				mWasPlayingBeforeFocusLoss = mMediaPlayer.isPlaying();
				if (mMediaPlayer.isPlaying()) {
					// Pauses the player directly, so the mixin's own pause and its side effects
					// are bypassed here.
					mMediaPlayer.pause();
				}
				updateAudioViewPlayButton();
				updateMediaNotification();
				
				break;
				
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (MYTApplication.isDebugging()) {
					JSALogUtil.i("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK", "MYT");
				}
				
				// Lost focus for a short time, but it's ok to keep playing at an attenuated level
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.setVolume(0.1f, 0.1f);
				}
				
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if (MYTApplication.isDebugging()) {
					JSALogUtil.i("AUDIOFOCUS_LOSS_TRANSIENT", "MYT");
				}
				
				// Lost focus for a short time: pause playback
				mWasPlayingBeforeFocusLoss = mMediaPlayer.isPlaying();
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
				}
				updateAudioViewPlayButton();
				updateMediaNotification();
				
				break;
		}
	}
	
	/**
	 * tourStop must not be null, as its ids are formatted into the event label.
	 */
	private void sendGAEvent(String description, long value, MYTTourStop tourStop) {
		
		// send analytics
		MYTGoogleAnalyticsUtil.sendEvent(
				"tour_media", 
				description, 
				String.format("/app/%s/tour/%s/stop/%s/media", 
						MYTApplication.getContext().getString(R.string.app_id),  
						tourStop.getTourVersionGroupId(), 
						tourStop.getVersionGroupId()),
				value
		);
		
	}
	
	/**
	 * Check if any of the media reaches the percentage completed checkpoint.
	 * Set the media event to then be sent.
	 * 
	 * @param position current playback position in milliseconds
	 */
	private void sendGAEventCheckPoint(int position) {
		
		// Truncated to a whole percent: 45,500 ms of 100,000 ms gives 45. A zero duration makes
		// this infinite or NaN, which matches no checkpoint.
		int percent = (int)((double)position / (double)getDurationSafely() *100.00);
		
		// sent if the current percent matches one of our checkpoints
		boolean sendEvent = false;
		for (int checkPoint : MYTGoogleAnalyticsUtil.AUDIO_VIDEO_PERCENTAGE_CHECKPOINTS) {
			// Only an exact match fires, so a checkpoint can be missed if no tick lands within
			// that percent.
			if (checkPoint == percent) {
				sendEvent = true;
				break;
			}
		}
		
		if (!sendEvent) {
			return;
		}
		
		// make sure we have not already sent this event
		if (mSentCheckPointEvents.contains(percent)) {
			return;
		}
		
		// flag it as sent
		mSentCheckPointEvents.add(percent);
		
		// The percent is sent as both the label suffix and the event value.
		sendGAEvent(String.format("audio_complete_%d", percent), percent, mTourStop);
	}
	
	private long convertMilliSecondsToSeconds(long milliseconds) {
		return TimeUnit.MILLISECONDS.toSeconds(milliseconds);
	}
	
	/**
	 * Listen for updates to the audio player.
	 */
	public interface TickListener {
		public void onTick();
		public void onCompleted();
	}
	
	public void addTickListener(@NonNull TickListener listener) {
		mTickListeners.add(listener);
	}
	
	public void removeTickListener(@NonNull TickListener listener) {
		mTickListeners.remove(listener);
	}
	
	/*
	 * When any audio is to play.
	 */
	public interface OnPlayListener {
		public void onPlay();
	}
	
	public void addOnPlayListener(@NonNull OnPlayListener listener) {
		mOnPlayListeners.add(listener);
	}
	
	public void removeOnPlayListener(@NonNull OnPlayListener listener) {
		mOnPlayListeners.remove(listener);
	}
	
}
