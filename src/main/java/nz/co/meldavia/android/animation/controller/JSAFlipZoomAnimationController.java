package nz.co.meldavia.android.animation.controller;

import android.view.View;

import nz.co.meldavia.android.animation.JSAAnimationController;

/**
 * A flip that also zooms out towards the fold and back in after it.
 */
public class JSAFlipZoomAnimationController extends JSAFlipAnimationController
{
    /** Vertical scale at the fold. */
    public static final float   ZOOM = 0.8f;

    public JSAFlipZoomAnimationController(View from, View to)
    {
        // At the fold the view is 0.8 of its height, e.g. a 500 px view is 400 px tall.
        super(from, to, ZOOM);
    }

    public static class Builder extends JSAAnimationController.Builder
    {
        @Override
        public JSAAnimationController build(View from, View to)
        {
            return (new JSAFlipZoomAnimationController(from, to));
        }
    }
}
