/*
 * Starts a given Animation on a given View when run, so the start can be posted to a Handler or
 * the UI thread.
 */
package nz.co.meldavia.android.runnable;

import android.view.View;
import android.view.animation.Animation;

public class JSAStartAnimationRunnable implements Runnable
{
    private View mView;
    private Animation mAnimation;

    public JSAStartAnimationRunnable(View view, Animation animation)
    {
        mView = view;
        mAnimation = animation;
    }

    @Override
    public void run()
    {
        mView.startAnimation(mAnimation);
    }
};
