package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.List;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.animation.JSAAnimationController;
import nz.co.meldavia.android.animation.JSATargettedAnimation;
import nz.co.meldavia.android.animation.controller.JSAFlipAnimationController;
import nz.co.meldavia.android.animation.controller.JSAFlipZoomAnimationController;

/**
 * FrameLayout that is capable of running animations between child views. The animation style can be changed through the AnimationControllerBuilder property.
 */
public class JSAAnimatingFrameLayout extends FrameLayout
{
    /**
     * Defaults to flip-zoom; the jsaController attribute or setAnimationControllerBuilder can
     * replace it, and null disables animated transitions.
     */
    protected JSAAnimationController.Builder    mAnimationControllerBuilder = new JSAFlipZoomAnimationController.Builder();
    protected AnimatingFrameListener            mAnimatingFrameListener;

    protected List<JSATargettedAnimation>       mCurrentTargettedAnimations;
    protected JSATargettedAnimation             mCurrentLongestRunningAnimation;
    protected int                               mCurrentIndex;
    protected boolean                           mCurrentlyAnimating;


    public JSAAnimatingFrameLayout(Context context) {
        super(context);
    }

    public JSAAnimatingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialiseAttributes(attrs);
    }

    public JSAAnimatingFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialiseAttributes(attrs);
    }

    /**
     * Apply attributes that are supported by the class
     * @param attrs AttributeSet
     */
    protected void initialiseAttributes(AttributeSet attrs)
    {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.JSAAnimatingFrameLayout);

        // 0 selects flip, 1 selects flip-zoom; -1 (absent) or any other value keeps the default
        // builder.
        int controller = a.getInt(R.styleable.JSAAnimatingFrameLayout_jsaController, -1);

        if (controller == 0)
            mAnimationControllerBuilder = new JSAFlipAnimationController.Builder();
        else if (controller == 1)
            mAnimationControllerBuilder = new JSAFlipZoomAnimationController.Builder();

        // The TypedArray must be recycled once the values are read.
        a.recycle();
    }

    /**
     * Every add and remove path resets the view, so only the child at the current index stays
     * visible.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        super.addView(child, index, params);
        onViewAdded();
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout)
    {
        boolean rc = super.addViewInLayout(child, index, params, preventRequestLayout);
        onViewAdded();
        return (rc);
    }

    protected void onViewAdded()
    {
        resetView();
    }

    @Override
    public void removeView(View view)
    {
        super.removeView(view);
        onViewRemoved();
    }

    @Override
    public void removeViewAt(int index)
    {
        super.removeViewAt(index);
        onViewRemoved();
    }

    @Override
    public void removeViewInLayout(View view)
    {
        super.removeViewInLayout(view);
        onViewRemoved();
    }

    @Override
    public void removeAllViewsInLayout()
    {
        super.removeAllViewsInLayout();
        onViewRemoved();
    }

    @Override
    public void removeViewsInLayout(int start, int count)
    {
        super.removeViewsInLayout(start, count);
        onViewRemoved();
    }

    @Override
    public void removeViews(int start, int count)
    {
        super.removeViews(start, count);
        onViewRemoved();
    }


    protected void onViewRemoved()
    {
        resetView();
    }

    public JSAAnimationController.Builder getAnimationControllerBuilder() {
        return mAnimationControllerBuilder;
    }

    public void setAnimationControllerBuilder(JSAAnimationController.Builder animationControllerBuilder) {
        mAnimationControllerBuilder = animationControllerBuilder;
    }

    public AnimatingFrameListener getAnimatingFrameListener() {
        return mAnimatingFrameListener;
    }

    public void setAnimatingFrameListener(AnimatingFrameListener animatingFrameListener) {
        mAnimatingFrameListener = animatingFrameListener;
    }

    public int getIndex()
    {
        return mCurrentIndex;
    }

    public void setIndex(int index)
    {
        if (index < 0)
            throw new IllegalArgumentException();

        // Out-of-range indexes are silently ignored here, and the switch happens without
        // animation.
        if (mCurrentIndex != index && index < getChildCount())
            animateToUncheckedIndex(index, false);
    }

    public boolean isAnimating() {
        return (mCurrentlyAnimating);
    }

    /**
     * Animate to the view that proceeds the currently viewable view.
     */
    public void animateToNext()
    {
        if (getChildCount() < 2)
            return;

        // Wraps around, e.g. with 3 children index 2 goes to 0.
        animateToIndex((mCurrentIndex + 1) % getChildCount());
    }

    /**
     * Will start an animation to the child view.
     * @param child The child view to animation to (must be a child view!)
     */
    public void animateToChild(View child)
    {
        // Search for the index of this view
        for (int i = 0; i < getChildCount(); i++)
        {
            // Compares identity; if child is not a direct child nothing happens.
            if (getChildAt(i) == child)
            {
                animateToIndex(i);
                break;
            }
        }
    }

    /**
     * Will start an animation to the target index.
     * @param index The index to animate to.
     */
    public void animateToIndex(int index)
    {
        // Same-index and out-of-range requests are ignored; use animateInPlace to animate the
        // current child.
        if (index == mCurrentIndex)
            return;

        if (index < 0 || index >= getChildCount())
            return;

        animateToUncheckedIndex(index, true);
    }

    /**
     * Will start an animation on the view currently being viewed
     */
    public void animateInPlace()
    {
        animateToUncheckedIndex(mCurrentIndex, true);
    }

    /**
     * Will trigger the controller to build the index animations and run them.
     * @param index The index to animate to.
     * @param animate If true, will animate between the indexes.
     */
    private void animateToUncheckedIndex(int index, boolean animate)
    {
        // Changes the index and runs the controller's animations. When animate is false it only
        // resets the view to the new index.
        final int fromIndex = mCurrentIndex;

        JSAAnimationController controller = null;

        if (animate)
            controller = buildAnimationController(getChildAt(fromIndex), getChildAt(index));

        if (controller == null)
            animate = false;

        // A running animation is ended first unless this is an animated switch whose controller
        // allows interruptions. Only then does the current run end its listeners before the new
        // index is set.
        if (mCurrentlyAnimating && (!animate || !controller.allowInterruptions()))
        {
            onInternalAnimationEnd();
            onFrameLayoutAnimationEnd();
        }

        mCurrentIndex = index;
        // The previous list is handed to the controller, which may reuse it.
        mCurrentTargettedAnimations = ((animate == true) ? controller.getAnimations(mCurrentTargettedAnimations) : null);

        // With no animations to run, the switch ends at once: children are shown or hidden and no
        // start or end callback fires.
        if (!animate || mCurrentTargettedAnimations == null || mCurrentTargettedAnimations.size() == 0)
        {
            resetView();
            return;
        }
        else
            mCurrentlyAnimating = true;

        onFrameLayoutAnimationStart();

        mCurrentLongestRunningAnimation = null;

        // Need to find out where the longest animation has ended, so attach a listener to all
        for (JSATargettedAnimation targetted : mCurrentTargettedAnimations)
        {
            targetted.getAnimation().setAnimationListener(new InternalAnimationListener(controller, targetted));
            targetted.getTarget().startAnimation(targetted.getAnimation());

            // The longest animation is the one whose end triggers reset and the end callback. Ties
            // go to the later one because of >=. This field is cleared before the loop, so an
            // animation left over from an interrupted run cannot win.
            long duration = (mCurrentLongestRunningAnimation == null) ? -1 : mCurrentLongestRunningAnimation.getAnimation().getDuration();
            if (targetted.getAnimation().getDuration() >= duration)
                mCurrentLongestRunningAnimation = targetted;
        }
    }

    /**
     * Will clear any animations and reset the view to the current index.
     */
    protected void resetView()
    {
        // Ensure the current index is not past the number of child views.
        int childCount = getChildCount();
        // Wraps an index left past the end after removals, e.g. index 4 with 3 children becomes 1;
        // with no children it becomes 0.
        mCurrentIndex = (childCount > 0) ? mCurrentIndex % childCount : 0;

        // Clears animations before the list is dropped so no target keeps running or stays in its
        // transformed state.
        if (mCurrentTargettedAnimations != null)
        {
            for (JSATargettedAnimation targetted : mCurrentTargettedAnimations)
                targetted.getTarget().clearAnimation();
        }

        mCurrentlyAnimating = false;
        mCurrentTargettedAnimations = null;
        mCurrentLongestRunningAnimation = null;

        for (int i = 0; i < getChildCount(); i++)
        {
            if (i == mCurrentIndex)
                showChild(i);
            else
                hideChild(i);
        }
    }

    protected void showChild(final int index)
    {
        getChildAt(index).setVisibility(View.VISIBLE);
    }

    protected void hideChild(final int index)
    {
        getChildAt(index).setVisibility(View.INVISIBLE);
    }

    /**
     * Convenience method for building the animation controller for the two parameters.
     * @param from
     * @param to
     * @return JSAAnimationController based on mAnimationControllerBuilder
     */
    public JSAAnimationController buildAnimationController(View from, View to)
    {
        if (mAnimationControllerBuilder == null)
            return (null);
        return (mAnimationControllerBuilder.build(from, to));
    }

    protected void onFrameLayoutAnimationStart()
    {
        if (mAnimatingFrameListener != null)
            mAnimatingFrameListener.onAnimationStart(this);
    }

    protected void onInternalAnimationEnd()
    {
        // Ensure the animation is reset
        resetView();
    }

    protected void onFrameLayoutAnimationEnd()
    {
        if (mAnimatingFrameListener != null)
            mAnimatingFrameListener.onAnimationEnd(this);
    }

    /**
     * Can listener to Animations playing on the AnimatingFrameLayout, rather than the individual ones.
     */
    public static interface AnimatingFrameListener
    {
        public void onAnimationStart(JSAAnimatingFrameLayout frameLayout);
        public void onAnimationEnd(JSAAnimatingFrameLayout frameLayout);
    }

    /**
     * Internal listener used for two purposes.
     * 1. Detect when the animation has finished running.
     * 2. Bubble up calls to the primary controller.
     */
    protected class InternalAnimationListener implements Animation.AnimationListener
    {
        protected JSAAnimationController    mController;
        protected JSATargettedAnimation     mAnimation;

        /**
         * Forwards every callback to the controller together with the full current animation list.
         */
        public InternalAnimationListener(JSAAnimationController controller, final JSATargettedAnimation animation)
        {
            mController = controller;
            mAnimation = animation;
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
            mController.onAnimationStart(mAnimation, mCurrentTargettedAnimations);
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
            mController.onAnimationRepeat(mAnimation, mCurrentTargettedAnimations);
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            // Every animation notifies the controller, but only the longest one ends the whole
            // transition.
            mController.onAnimationEnd(mAnimation, mCurrentTargettedAnimations);

            // If this is the longest running animation, then look at the view and remove the animation.
            if (mAnimation != mCurrentLongestRunningAnimation)
                return;

            // Reset the animation
            onInternalAnimationEnd();
            onFrameLayoutAnimationEnd();
        }
    }
}
