/*
 * Plays a video either from a downloaded tour stop attachment file or from a media object URL, and
 * reports playback analytics. The factory chosen decides the source, and onActivityCreated reads
 * the arguments, wires a media controller and play/pause listener, sets the path or URI, seeks to
 * the remembered position and starts playback. A ticker, created lazily and running only while
 * playing, checks the position every 100 ms against percentage checkpoints and reports each
 * checkpoint once per playthrough. Analytics are sent only for attachment videos; a non-empty
 * media object URL suppresses every event.
 */
package com.alsanix.android.ui.tourdetails;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.widgets.MYTCustomVideoView;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.runnable.JSATickerRunnable;

/**
 * Shows a video
 */
public class MYTVideoFragment extends Fragment implements MediaPlayer.OnCompletionListener {


    /*
        CONSTANTS
     */
    private static final String ATTACHMENT_EXTRA = "attachment_extra";
    private static final String STOP_ID_EXTRA = "stop_id_extra";
    private static final String TOUR_ID_EXTRA = "tour_id_extra";
    private static final String MEDIA_OBJECT_URL_EXTRA = "media_object_url_extra";
    private static final String VIDEO_WAS_PLAYING = "VIDEO_WAS_PLAYING";
    private static final String CURRENT_VIDEO_POSITION = "CURRENT_VIDEO_POSITION";

    /**
     * Ticker period in milliseconds, so checkpoint checks run about ten times a second during
     * playback.
     */
    private static final int TICKER_INTERVAL = 100;

    /*
       FRAGMENT MEMBERS
    */
    public interface FragmentListener {
    }

    private FragmentListener mFragmentListener;
    private boolean mViewsInitialised;
    private MYTCustomVideoView mVideoView;
    private MediaController mMediaController;

    private MYTTourStopAttachment mAttachment;

    private String mFilePath;
    private int mTourVersionGroupId;
    private int mStopVersionGroupId;
    private String mMediaObjectUrl;
    /**
     * Defaults to true so the video starts automatically when first shown; onSaveInstanceState and
     * onCompletion update it, and the retained instance keeps it across recreation.
     */
    private boolean mWasPlaying = true;
    /**
     * Playback position in milliseconds, zero on first show.
     */
    private int mCurrentPosition;
    protected JSATickerRunnable mPlayTicker;
    /**
     * Checkpoint percentages already reported in this playthrough; cleared in onCompletion so a
     * replay reports them again.
     */
    private ArrayList<Integer> mSentCheckPointEvents = new ArrayList<>();

    /*
        FACTORY METHODS
        Fragment should be initialised the Java way, although cannot enforce this if it's recreated by Android.
      */

    public static MYTVideoFragment newInstance(MYTTourStopAttachment attachment, int tourId, int stopId) {
        Bundle arguments = new Bundle();
        MYTVideoFragment fragment = new MYTVideoFragment();

        arguments.putParcelable(ATTACHMENT_EXTRA, attachment);
        arguments.putInt(TOUR_ID_EXTRA, tourId);
        arguments.putInt(STOP_ID_EXTRA, stopId);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Only the URL is stored, so the attachment reads back as null and both ids as 0, and getInt
     * defaults keep the analytics paths from failing.
     */
    public static MYTVideoFragment newInstance(MYTDbMediaObject mediaObject) {
        Bundle arguments = new Bundle();
        MYTVideoFragment fragment = new MYTVideoFragment();

        arguments.putString(MEDIA_OBJECT_URL_EXTRA, mediaObject.getUrl());

        fragment.setArguments(arguments);
        return fragment;
    }

    /*
        LIFECYCLE METHODS
     */

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View root = layoutInflater.inflate(R.layout.video_fragment, viewGroup, false);

        mVideoView = (MYTCustomVideoView) root.findViewById(R.id.videoView);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setRetainInstance(true);

        if (getActivity() instanceof FragmentListener)
            mFragmentListener = (FragmentListener) getActivity();

        // Exactly one source is present depending on the factory used; missing keys read back as
        // null or 0.
        mAttachment = getArguments().getParcelable(ATTACHMENT_EXTRA);
        mTourVersionGroupId = getArguments().getInt(TOUR_ID_EXTRA);
        mStopVersionGroupId = getArguments().getInt(STOP_ID_EXTRA);
        mMediaObjectUrl = getArguments().getString(MEDIA_OBJECT_URL_EXTRA);

        mMediaController = new MediaController(getActivity());
        mVideoView.setMediaController(mMediaController);
        mVideoView.requestFocus();
        mVideoView.setOnCompletionListener(this);
        mVideoView.setPlayPauseListener(new MYTCustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {
                // The same ticker is reused across plays; it is started here and stopped on pause
                // and on completion.
                createPlayTickerIfRequired().start();

                // Positions are truncated to whole seconds, so 2999 ms is reported as 2.
                long currentTime = convertMilliSecondsToSeconds(mVideoView.getCurrentPosition());
                sendGAEvent("start_dlvideo", currentTime);
            }

            @Override
            public void onPause() {
                createPlayTickerIfRequired().stop();

                long currentTime = convertMilliSecondsToSeconds(mVideoView.getCurrentPosition());
                sendGAEvent("pause_dlvideo", currentTime);
            }
        });

        // Declared outside the try so the catch block can attach them to the error report.
        long id = 0;
        String attachmentFileName = null;

        try {
            if (mAttachment != null) {
                id = mAttachment.getAttachmentId();
                attachmentFileName = mAttachment.getFilename();
                // The path is the tour storage folder, then "attachments", the attachment id and
                // the filename; id 42 with "intro.mp4" ends in attachments/42/intro.mp4.
                mFilePath = new File(MYTFileUtil.getTourStorageFolder(mTourVersionGroupId) +
                        File.separator +
                        "attachments" +
                        File.separator +
                        id +
                        File.separator +
                        attachmentFileName).getAbsolutePath();

                mVideoView.setVideoPath(mFilePath);
            } else if (!TextUtils.isEmpty(mMediaObjectUrl)) {
                mVideoView.setVideoURI(Uri.parse(mMediaObjectUrl));
            } else {
                // With neither source, the exception is only reported, not thrown, and setup
                // carries on to the seek and start below.
                Exception iseException = new IllegalStateException("No video to play");
                MYTRaygunUtil.sendException(iseException);
            }
            //now set the media player position and start playback
            if (savedInstanceState != null) {
                // Only the position travels in the bundle; mWasPlaying is restored solely through
                // the retained instance field.
                mCurrentPosition = savedInstanceState.getInt(CURRENT_VIDEO_POSITION, 0);
            }
            // Seeking runs even for position 0, and playback starts only if the video was playing
            // before, or on first show.
            mVideoView.seekTo(mCurrentPosition);
            if (mWasPlaying)
                mVideoView.start();
        } catch (IOException e) {
            e.printStackTrace();

            ArrayList<String> extras = new ArrayList<>();
            extras.add("TourStopAttachment id: " + id);
            extras.add("TourStopAttachment filename: " + attachmentFileName);
            extras.add("MediaObjectUrl: " + mMediaObjectUrl);

            // The extras carry the attachment id, filename and URL so the report identifies which
            // video failed.
            MYTRaygunUtil.sendException(e, extras);
        }

        mViewsInitialised = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Playing state and position are captured from the view before it is torn down; the
        // position is also written to the bundle for onActivityCreated to read.
        mWasPlaying = mVideoView.isPlaying();
        mCurrentPosition = mVideoView.getCurrentPosition();
        outState.putInt(CURRENT_VIDEO_POSITION, mCurrentPosition);
        super.onSaveInstanceState(outState);
    }

    /*
        METHODS
     */

    /**
     * Configure the view
     */
    private void updateView() {
        //only set view content if the view is added to the Activity, and the views have been initialised.
        if (!isAdded() || !mViewsInitialised)
            return;


    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Stopping the ticker ends checkpoint checks, and clearing mWasPlaying stops a recreated
        // fragment from auto-starting a finished video.
        createPlayTickerIfRequired().stop();
        mWasPlaying = false;
        mSentCheckPointEvents.clear();

        // The completion event's value is the full duration in whole seconds.
        long completionTime = convertMilliSecondsToSeconds(mVideoView.getDuration());
        sendGAEvent("completed_dlvideo", completionTime);
    }

    /**
     * Lazily creates a single ticker on first use and returns the same instance afterwards, so
     * start and stop always act on one runnable.
     */
    protected JSATickerRunnable createPlayTickerIfRequired() {
        if (mPlayTicker != null)
            return mPlayTicker;

        mPlayTicker = new JSATickerRunnable(TICKER_INTERVAL) {
            @Override
            public void tick() {
                playTickerTick();
            }
        };

        return mPlayTicker;
    }

    private void playTickerTick() {
        sendGAEventCheckPoint(mVideoView.getCurrentPosition());
    }

    /**
     * Returns early for URL-based videos; for attachments with tour 12 and stop 5 the screen name
     * becomes /app/<app id>/tour/12/stop/5/media.
     */
    private void sendGAEvent(String action, long time) {
        if (!TextUtils.isEmpty(mMediaObjectUrl))
            return;

        String screenName = String.format("/app/%s/tour/%s/stop/%s/media", MYTApplication.getContext().getString(R.string.app_id), mTourVersionGroupId, mStopVersionGroupId);
        MYTGoogleAnalyticsUtil.sendEvent("tour_media", action, screenName, time);
    }

    /**
     * Called by the ticker, compares the position to timed checkpoints and send a GA event if appropriate
     *
     * @param position current playback position in milliseconds
     */
    private void sendGAEventCheckPoint(int position) {
        if (!TextUtils.isEmpty(mMediaObjectUrl))
            return;

        // Truncated percentage of the duration: 45,300 ms into a 90,000 ms video gives 50.33,
        // reported as 50. A zero duration yields infinity or NaN, which the cast turns into
        // Integer.MAX_VALUE or 0.
        double percentagePlayed = (((double) position / (double) mVideoView.getDuration()) * 100);
        int roundedPercentage = (int) percentagePlayed;
        //check to see if the rounded checkpoint is an actual checkpoint
        boolean isACheckPoint = false;

        // Only an exact match counts, so a checkpoint is sent only if some 100 ms tick lands while
        // the truncated percentage equals it.
        for (int checkPoint : MYTGoogleAnalyticsUtil.AUDIO_VIDEO_PERCENTAGE_CHECKPOINTS) {
            if (checkPoint == roundedPercentage) {
                isACheckPoint = true;
                break;
            }
        }
        if (!isACheckPoint)
            return;

        // Each checkpoint is sent at most once per playthrough, although many ticks fall within
        // the same percentage.
        if (mSentCheckPointEvents.contains((Integer) roundedPercentage))
            return;

        mSentCheckPointEvents.add(roundedPercentage);

        // For 50 this gives "video_complete_50", and the event value is the percentage, not a
        // time.
        String action = String.format("video_complete_%d", roundedPercentage);

        sendGAEvent(action, (long) roundedPercentage);
    }

    /**
     * TimeUnit conversion truncates toward zero, so sub-second remainders are dropped.
     */
    private static long convertMilliSecondsToSeconds(long milliSeconds) {
        return TimeUnit.MILLISECONDS.toSeconds(milliSeconds);
    }
}
