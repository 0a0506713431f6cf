package com.alsanix.android.ui.quiz;

import android.support.annotation.Nullable;

import com.facebook.fresco.animation.backend.AnimationBackend;
import com.facebook.fresco.animation.backend.AnimationBackendDelegate;

/**
 * Subclass the Fresco Animation backend so that we can mutate the number of loops for the drawable. For example we
 * only want the drawable to play the animation once.
 */
public class MYTLoopCountModifyingBackend extends AnimationBackendDelegate
{
    /**
     * Fixed at construction; every other backend call still goes to the wrapped backend through
     * the delegate.
     */
    private int mLoopCount;

    public MYTLoopCountModifyingBackend(@Nullable AnimationBackend inAnimationBackend,
                                        int inLoopCount)
    {
        super(inAnimationBackend);

        mLoopCount = inLoopCount;
    }

    /**
     * Overrides the wrapped backend's loop count, so a value of 1 plays the animation through once
     * and then stops.
     */
    @Override
    public int getLoopCount()
    {
        return mLoopCount;
    }
}
