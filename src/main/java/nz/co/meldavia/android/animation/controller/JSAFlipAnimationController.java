package nz.co.meldavia.android.animation.controller;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

import java.util.List;

import nz.co.meldavia.android.animation.JSAAnimationController;
import nz.co.meldavia.android.animation.JSATargettedAnimation;

/**
 * Flips from one view to the other around the vertical centre line: the first view folds to its edge, then the
 * second unfolds from it. Animating in place folds the view and unfolds it again.
 */
public class JSAFlipAnimationController extends JSAAnimationController
{
    /**
     * In milliseconds, split between the halves: a 200 ms fold, then a 200 ms unfold.
     */
    public static final long    DEFAULT_DURATION = 400;

    /** Vertical scale at the fold, 1 for a plain flip. */
    protected final float       mZoom;

    public JSAFlipAnimationController(View from, View to)
    {
        // A zoom of 1 leaves the height unchanged throughout.
        this(from, to, 1f);
    }

    protected JSAFlipAnimationController(View from, View to, float zoom)
    {
        super(from, to);
        mZoom = zoom;
    }

    @Override
    protected void addAnimations(List<JSATargettedAnimation> animations)
    {
        if (mFrom == mTo)
        {
            // One view: fold and unfold by running the fold in reverse (a second animation would replace the first)
            Animation flip = createFoldAnimation();
            // One reversed repeat runs the 200 ms fold forward and then backward, taking 400 ms,
            // like a two-view flip.
            flip.setRepeatCount(1);
            flip.setRepeatMode(Animation.REVERSE);
            animations.add(new JSATargettedAnimation(mFrom, flip));
            return;
        }

        animations.add(new JSATargettedAnimation(mFrom, createFoldAnimation()));
        animations.add(new JSATargettedAnimation(mTo, createUnfoldAnimation()));
    }

    /**
     * First half: scale to nothing across, keeping the folded state until the view is hidden.
     */
    protected Animation createFoldAnimation()
    {
        // Width goes from 1 to 0 and height from 1 to mZoom, both about the view's centre.
        Animation fold = new ScaleAnimation(1f, 0f, 1f, mZoom, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        fold.setDuration(DEFAULT_DURATION / 2);
        fold.setInterpolator(new AccelerateInterpolator());
        // Keeps the view at zero width after the fold, so it does not spring back before it is
        // hidden.
        fold.setFillAfter(true);
        return (fold);
    }

    /**
     * Second half: starts once the fold has finished, folded until then.
     */
    protected Animation createUnfoldAnimation()
    {
        Animation unfold = new ScaleAnimation(0f, 1f, mZoom, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        unfold.setDuration(DEFAULT_DURATION / 2);
        // The offset equals the fold's duration, so if both halves start together, the unfold
        // begins at 200 ms.
        unfold.setStartOffset(DEFAULT_DURATION / 2);
        unfold.setInterpolator(new DecelerateInterpolator());
        // During the offset the view is drawn at zero width rather than at full size.
        unfold.setFillBefore(true);
        return (unfold);
    }

    public static class Builder extends JSAAnimationController.Builder
    {
        @Override
        public JSAAnimationController build(View from, View to)
        {
            return (new JSAFlipAnimationController(from, to));
        }
    }
}
