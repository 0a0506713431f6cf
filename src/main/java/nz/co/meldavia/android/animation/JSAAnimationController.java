package nz.co.meldavia.android.animation;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the animations that take a container from one child view to another, and is told as each of them starts,
 * repeats and ends. Subclasses supply the animations through addAnimations; a Builder makes a controller for each
 * transition.
 */
public abstract class JSAAnimationController
{
    /**
     * The same object as mTo when a view is animated in place; the two are compared by identity.
     */
    protected final View    mFrom;
    protected final View    mTo;

    protected JSAAnimationController(View from, View to)
    {
        mFrom = from;
        mTo = to;
    }

    /**
     * @return true if a new transition may start while this one is still running. By default the running transition
     * is ended first.
     */
    public boolean allowInterruptions()
    {
        return (false);
    }

    /**
     * Build the animations of this transition.
     * @param animations A previous list that may be reused (is cleared), or null.
     * @return The list holding the animations for this transition.
     */
    public List<JSATargettedAnimation> getAnimations(List<JSATargettedAnimation> animations)
    {
        // The list is emptied before it is refilled, so the previous transition's animations are
        // not run again.
        if (animations == null)
            animations = new ArrayList<JSATargettedAnimation>();
        else
            animations.clear();

        // Subclasses only add to the list; they never see animations left from another transition.
        addAnimations(animations);
        return (animations);
    }

    /**
     * Add the animations that move from mFrom to mTo (the same view when animating in place).
     */
    protected abstract void addAnimations(List<JSATargettedAnimation> animations);

    /**
     * The target is shown as its animation starts, so the view being animated to can be seen.
     */
    public void onAnimationStart(JSATargettedAnimation animation, List<JSATargettedAnimation> animations)
    {
        // This also runs for the animation on mFrom, which is already visible.
        animation.getTarget().setVisibility(View.VISIBLE);
    }

    /**
     * A repeat runs the animation from its start again, so it is treated as a new start.
     */
    public void onAnimationRepeat(JSATargettedAnimation animation, List<JSATargettedAnimation> animations)
    {
        onAnimationStart(animation, animations);
    }

    /**
     * The view being animated from is hidden as soon as its animation ends, while the others may still be running.
     */
    public void onAnimationEnd(JSATargettedAnimation animation, List<JSATargettedAnimation> animations)
    {
        // When mFrom == mTo the view is also the one shown at the end, so it is kept visible.
        if (animation.getTarget() == mFrom && mFrom != mTo)
            mFrom.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes a controller for each transition between two views.
     */
    public static abstract class Builder
    {
        /**
         * Called for each transition, so a controller holds the views of one transition only.
         */
        public abstract JSAAnimationController build(View from, View to);
    }
}
