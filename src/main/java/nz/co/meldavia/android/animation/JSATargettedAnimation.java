package nz.co.meldavia.android.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * Pairs an Animation with the View it is to be run on.
 */
public class JSATargettedAnimation
{
    protected final View        mTarget;
    protected final Animation   mAnimation;

    public JSATargettedAnimation(View target, Animation animation)
    {
        // Neither value is checked for null here; both stay fixed for the life of the pair.
        mTarget = target;
        mAnimation = animation;
    }

    public View getTarget() {
        return mTarget;
    }

    public Animation getAnimation() {
        return mAnimation;
    }
}
