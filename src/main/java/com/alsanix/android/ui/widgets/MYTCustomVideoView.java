package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that reports play and pause, including those started from its MediaController, to a
 * PlayPauseListener.
 */
public class MYTCustomVideoView extends VideoView {

    /**
     * Null until a listener is set; play and pause are then not reported.
     */
    private PlayPauseListener mPlayPauseListener;

    public MYTCustomVideoView(Context context) {
        super(context);
    }

    public MYTCustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MYTCustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only one listener is held, so a later call replaces the earlier one, and null stops the
     * reports.
     */
    public void setPlayPauseListener(PlayPauseListener listener) {
        mPlayPauseListener = listener;
    }

    @Override
    public void start() {
        super.start();
        // Called after the player has started, so the listener reads the position it starts from.
        if (mPlayPauseListener != null) {
            mPlayPauseListener.onPlay();
        }
    }

    @Override
    public void pause() {
        // As in start(), the listener is told only after the player has paused.
        super.pause();
        if (mPlayPauseListener != null) {
            mPlayPauseListener.onPause();
        }
    }

    public interface PlayPauseListener {
        void onPlay();

        void onPause();
    }
}
