/*
 * Animation drawable that tells a listener once, the first time frame selection reaches the last
 * frame of an animation with more than one frame.
 */
package net.dalraria.japng.android.api;

import android.graphics.drawable.AnimationDrawable;

public class MYTAnimationDrawable extends AnimationDrawable {

    public interface AnimationFinishListener {
        void onAnimationFinished();
    }

    private boolean finished = false;

    private AnimationFinishListener animationFinishListener;

    public void setAnimationFinishListener(final AnimationFinishListener animationFinishListener) {
        this.animationFinishListener = animationFinishListener;
    }

    @Override
    public boolean selectDrawable(final int idx) {
        boolean retval = super.selectDrawable(idx);
        // Because of the idx != 0 check, a one-frame animation never reports finishing. The
        // finished flag is never reset, so the listener fires at most once per instance.
        if (idx != 0 && idx == this.getNumberOfFrames() - 1) {
            if (! this.finished) {
                this.finished = true;

                if (this.animationFinishListener != null)
                    this.animationFinishListener.onAnimationFinished();
            }
        }
        return retval;
    }

}
