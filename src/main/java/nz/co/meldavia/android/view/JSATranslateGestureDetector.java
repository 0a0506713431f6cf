package nz.co.meldavia.android.view;

import android.view.MotionEvent;

/**
 * Detects a drag with one finger and reports how far it has moved from where it started. When the dragging finger is
 * lifted while another stays down, the drag carries on with the remaining finger without a jump. After
 * {@link #cancel()} (e.g. when a pinch takes over) the next move begins a new drag.
 */
public class JSATranslateGestureDetector {

    public interface OnTranslateGestureListener {
        /** A drag has begun; the displacement is measured from here. */
        public void onTranslateBegin(JSATranslateGestureDetector detector);
        /** The drag has moved; read the displacement from the detector. */
        public void onTranslate(JSATranslateGestureDetector detector);
    }

    /**
     * Listener to extend when only some of the callbacks are of interest.
     */
    public static class SimpleOnTranslateGestureListener implements OnTranslateGestureListener {
        @Override
        public void onTranslateBegin(JSATranslateGestureDetector detector) {
        }

        @Override
        public void onTranslate(JSATranslateGestureDetector detector) {
        }
    }

    private static final int INVALID_POINTER_ID = -1;

    protected final OnTranslateGestureListener mListener;

    protected int mActivePointerId = INVALID_POINTER_ID;
    protected float mStartX, mStartY;
    protected float mCurrentX, mCurrentY;
    protected boolean mInProgress;

    public JSATranslateGestureDetector(OnTranslateGestureListener listener) {
        mListener = listener;
    }

    /**
     * @return true if the event was part of a drag
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture always starts from its first finger, dropping any state left by a
                // gesture whose end was never seen.
                cancel();
                track(event, 0);
                return true;

            case MotionEvent.ACTION_MOVE: {
                // findPointerIndex gives -1 when the tracked finger is no longer in the event.
                int index = (mActivePointerId == INVALID_POINTER_ID) ? -1 : event.findPointerIndex(mActivePointerId);
                if (index < 0) {
                    // no finger tracked (cancelled or lost): start again from here
                    cancel();
                    track(event, 0);
                    return true;
                }
                mCurrentX = event.getX(index);
                mCurrentY = event.getY(index);
                if (!mInProgress) {
                    // A move that has not left the start point does not begin a drag, so a finger
                    // held still never triggers onTranslateBegin.
                    if (getDisplacementX() == 0 && getDisplacementY() == 0) {
                        return true;
                    }
                    mInProgress = true;
                    mListener.onTranslateBegin(this);
                }
                mListener.onTranslate(this);
                return true;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting a finger other than the tracked one changes nothing.
                if (event.getPointerId(event.getActionIndex()) != mActivePointerId) {
                    return mInProgress;
                }
                // carry on with another finger, keeping the displacement reached so far
                float displacementX = getDisplacementX();
                float displacementY = getDisplacementY();
                // The lifted finger is still in this event, so index 1 is chosen when it is at 0,
                // otherwise 0. Either way the chosen finger stays down.
                int newIndex = (event.getActionIndex() == 0) ? 1 : 0;
                track(event, newIndex);
                // The start is moved back so the new finger continues from the displacement
                // already reached; without this the drag would jump by the gap between the
                // fingers. For example, a displacement of 30 with the new finger at 100 puts the
                // start at 70.
                mStartX = mCurrentX - displacementX;
                mStartY = mCurrentY - displacementY;
                return mInProgress;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean wasInProgress = mInProgress;
                // Reports whether a drag was running before the reset, so the final up still
                // counts as part of it.
                cancel();
                return wasInProgress;
            }
        }
        // Other actions, such as another finger going down, leave the tracked finger unchanged.
        return mInProgress;
    }

    /**
     * Ends the current drag; the next move begins a new one.
     */
    public void cancel() {
        // Start and current positions are kept, so the displacement still reads the last values
        // until the next move resets them through track().
        mInProgress = false;
        mActivePointerId = INVALID_POINTER_ID;
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    /**
     * @return horizontal distance moved since the drag began
     */
    public float getDisplacementX() {
        return mCurrentX - mStartX;
    }

    /**
     * @return vertical distance moved since the drag began
     */
    public float getDisplacementY() {
        return mCurrentY - mStartY;
    }

    private void track(MotionEvent event, int index) {
        mActivePointerId = event.getPointerId(index);
        mStartX = mCurrentX = event.getX(index);
        mStartY = mCurrentY = event.getY(index);
    }
}
