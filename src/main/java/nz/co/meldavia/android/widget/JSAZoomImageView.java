package nz.co.meldavia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import nz.co.meldavia.android.view.JSATranslateGestureDetector;

/**
 * An {@link android.widget.ImageView} that is able to support both scaling and translation. The image
 * can be panned and moved around within the view, and can be zoomed in out using two fingers
 * (pinch-to-zoom).
 */
@TargetApi(8)
public class JSAZoomImageView extends ImageView {

    protected boolean mZoomInteractionEnabled = true;

    /** The GestureDetector used to capture pinch events. */
    protected ScaleGestureDetector mScaleDetector;
    protected JSATranslateGestureDetector mTranslateDetector;
    protected boolean mIsGestureInProgressHorizontal;
    protected boolean mIsGestureInProgressVertical;

    protected int mBitmapWidth;
    protected int mBitmapHeight;
    protected PointF mPos = new PointF();
    protected float mScaleFactor = 1;
    protected float mMinScaleFactor = 0.1f;
    protected float mMaxScaleFactor = 10.f;
    protected ScaleType mInitialScaleType = ScaleType.FIT_CENTER;

    public JSAZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialiseComponent();
    }

    public JSAZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialiseComponent();
    }

    public JSAZoomImageView(Context context) {
        super(context);
        initialiseComponent();
    }


    protected void initialiseComponent() {
        // MATRIX scale type is required so that setImageMatrix controls drawing; the wanted fit is
        // applied through mInitialScaleType instead.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        mTranslateDetector = new JSATranslateGestureDetector(new TranslateListener());
        setOnTouchListener(new OnTouchListener());
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A null bitmap leaves the size at 0, which makes getInitialScaleFactor return 1.
        mBitmapWidth = bm != null ? bm.getWidth() : 0;
        mBitmapHeight = bm != null ? bm.getHeight() : 0;
        initialiseScaleFactor();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Intrinsic size can be -1 for drawables without one; only 0 is treated as empty by
        // getInitialScaleFactor.
        mBitmapWidth = drawable != null ? drawable.getIntrinsicWidth() : 0;
        mBitmapHeight = drawable != null ? drawable.getIntrinsicHeight() : 0;
        initialiseScaleFactor();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A listener returning true takes over resize handling and the scale factor is not reset.
        if (mListener == null || !mListener.onSizeChanged(w, h, oldw, oldh)) {
            initialiseScaleFactor();
        }
    }

    protected void initialiseScaleFactor() {
        // The superclass constructor can set an image before field initializers have run.
        if (mPos == null) { return; }
        mScaleFactor = getInitialScaleFactor();
        updateMatrix();
    }

    /**
     * Indicates whether zoom interactions are enabled.
     * @return Whether using gestures to interact with image is active.
     */
    public boolean getZoomInteractionEnabled() { return this.mZoomInteractionEnabled; }

    /**
     * Set whether or not zoom interactions are enabled.
     * @param enabled Whether using gestures to interact with image is active.
     */
    public void setZoomInteractionEnabled(boolean enabled) {
        if (mZoomInteractionEnabled == enabled) { return; }
        mZoomInteractionEnabled = enabled;
        // With interaction disabled both axis checks return false, so this clears any in-progress
        // state and notifies the listener.
        updateIsGestureInProgress(false);
    }

    /**
     * Set the initial scale type of the image.
     */
    public void setInitialScaleType(ScaleType type) { mInitialScaleType = type; }

    /**
     * Get the current initial scale type of the image.
     */
    public ScaleType getInitialScaleType() { return mInitialScaleType; }

    /**
     * Get the current min scale factor.
     * @return The current min scale factor.
     */
    public float getMinScaleFactor() { return this.mMinScaleFactor; }

    /**
     * Set the min scale factor.
     */
    public void setMinScaleFactor(float minScaleFactor) {
        // The minimum is capped at the current maximum so min never exceeds max.
        minScaleFactor = Math.min(minScaleFactor, mMaxScaleFactor);
        if (mMinScaleFactor == minScaleFactor) { return; }
        mMinScaleFactor = minScaleFactor;
        updateMatrix();
    }

    /**
     * Get the current max scale factor.
     * @return The current max scale factor.
     */
    public float getMaxScaleFactor() { return this.mMaxScaleFactor; }

    /**
     * Set the max scale factor.
     */
    public void setMaxScaleFactor(float maxScaleFactor) {
        // The maximum is raised to at least the current minimum so min never exceeds max.
        maxScaleFactor = Math.max(mMinScaleFactor, maxScaleFactor);
        if (mMaxScaleFactor == maxScaleFactor) { return; }
        mMaxScaleFactor = maxScaleFactor;
        updateMatrix();
    }

    /**
     * Get the current scale factor.
     * @return The current scale factor.
     */
    public float getScaleFactor() { return this.mScaleFactor; }

    /**
     * Set the scale factor.
     */
    public void setScaleFactor(float scaleFactor) {
        if (mScaleFactor == scaleFactor) { return; }
        // No range check here; updateMatrix clamps the value into [min, max] through
        // restrictImage.
        mScaleFactor = scaleFactor;
        updateMatrix();
    }

    /**
     * Calculates the initial scale factor for the loaded image.
     * @return If the loaded bitmap/drawable is null or the actual view width/height are 0 then
     * 1 is returned. Otherwise the scale factor matching the initial scale type is returned
     * (1 for unsupported scale types).
     */
    public float getInitialScaleFactor() {
        // A zero size on either the image or the view would make the ratios zero or infinite, so 1
        // is used until both are known.
        if (mBitmapWidth == 0 || mBitmapHeight == 0 || getWidth() == 0 || getHeight() == 0) {
            return 1.f;
        }

        if (mInitialScaleType == ScaleType.FIT_CENTER) {
            // Uses both height and width ratio because smaller is desired.
            float widthFactor = (float)getWidth() / (float)mBitmapWidth;
            float heightFactor = (float)getHeight() / (float)mBitmapHeight;
            return Math.min(widthFactor, heightFactor);
        }
        else if (mInitialScaleType == ScaleType.CENTER_INSIDE) {
            // Uses both height and width ratio because smaller is desired.
            float widthFactor = (float)getWidth() / (float)mBitmapWidth;
            float heightFactor = (float)getHeight() / (float)mBitmapHeight;
            return Math.min(1.f, Math.min(widthFactor, heightFactor));
        }
        else if (mInitialScaleType == ScaleType.CENTER_CROP) {
            // Uses both height and width ratio because larger is desired.
            float widthFactor = (float)getWidth() / (float)mBitmapWidth;
            float heightFactor = (float)getHeight() / (float)mBitmapHeight;
            // The larger ratio makes the image cover the view on both axes, cropping the longer
            // one.
            return Math.max(widthFactor, heightFactor);
        }

        return 1.f;
    }

    /**
     * Set the initial scale factor, min scale factor, & max scale factor.
     * @param initial the initial scale factor
     * @param min The min scale factor
     * @param max The max scale factor
     */
    public void setScaleFactor(float initial, float min, float max) {
        // The bounds are widened to include initial, so the initial value always lies within [min,
        // max], even if min and max are passed in the wrong order.
        mMaxScaleFactor = Math.max(Math.max(min, initial), max);
        mMinScaleFactor = Math.min(Math.min(min, initial), max);
        mScaleFactor = Math.min(Math.max(mMinScaleFactor, initial), mMaxScaleFactor);
        updateMatrix();
    }

    /**
     * Indicates whether a gesture is in progress.
     * @return Whether or not a gesture is in progress.
     */
    public boolean isGestureInProgress() {
        return mIsGestureInProgressHorizontal || mIsGestureInProgressVertical;
    }

    /**
     * Indicates whether a horizontal gesture is in progress.
     * @return Whether or not horizontal gesture is in progress.
     */
    public boolean isGestureInProgressHorizontal() {
        return mIsGestureInProgressHorizontal;
    }

    /**
     * Indicates whether a vertical gesture is in progress.
     * @return Whether or not vertical gesture is in progress.
     */
    public boolean isGestureInProgressVertical() {
        return mIsGestureInProgressVertical;
    }

    /**
     * Updates the current gesture progress states.
     */
    protected void updateIsGestureInProgress(boolean updateEverything) {
        boolean predictedHorizontal = determineIsGestureInProgressHorizontal(true);
        // Passing false avoids clamping the image a second time, since the horizontal check above
        // has already called restrictImage when a translate is in progress.
        boolean predictedVertical = determineIsGestureInProgressVertical(false); // has already been restricted.
        boolean currentIsGestureInProgress = (predictedHorizontal || predictedVertical);
        boolean oldIsGestureInProgress = (mIsGestureInProgressHorizontal || mIsGestureInProgressVertical);

        // The overall callback fires before the per-axis ones and compares against the old
        // combined state, so it is reported once even when both axes flip together.
        if (currentIsGestureInProgress != oldIsGestureInProgress && mListener != null) {
            mListener.onIsGestureInProgressChange(currentIsGestureInProgress);
        }

        if (predictedHorizontal != mIsGestureInProgressHorizontal) {
            mIsGestureInProgressHorizontal = predictedHorizontal;
            if (mListener != null) { mListener.onIsGestureInProgressHorizontalChange(predictedHorizontal); }
        }
        if (predictedVertical != mIsGestureInProgressVertical) {
            mIsGestureInProgressVertical = predictedVertical;
            if (mListener != null) { mListener.onIsGestureInProgressVerticalChange(predictedVertical); }
        }
    }

    /**
     * Determines whether a gesture is in progress, optionally restricting the image first.
     * @return Whether or not a horizontal or vertical gesture is in progress.
     */
    protected boolean determineIsGestureInProgress(boolean needToRestrictImage) {
        return determineIsGestureInProgressHorizontal(needToRestrictImage) ||
                determineIsGestureInProgressVertical(false); // has already been restricted.
    }

    protected boolean determineIsGestureInProgressHorizontal(boolean needToRestrictImage) {
        if (!mZoomInteractionEnabled) { return false; }
        if (mScaleDetector.isInProgress()) { return true; }
        if (mTranslateDetector.isInProgress()) {
            if (needToRestrictImage) { restrictImage(); }
            // The int cast truncates, so the edge test below compares against the same truncated
            // extent that restrictImage clamped to; using the float product would make the
            // equality checks miss.
            int scaledWidth = (int)(mBitmapWidth * mScaleFactor);
            if (scaledWidth < getWidth()) { return false; }
            // A horizontal pan counts as in progress only while the image is away from both edges;
            // once pinned at 0 or at width - scaledWidth it reports false, so an enclosing
            // scroller can take over the drag.
            return !(mPos.x == 0 || mPos.x == (getWidth() - scaledWidth));
        }
        return false;
    }

    protected boolean determineIsGestureInProgressVertical(boolean needToRestrictImage) {
        if (!mZoomInteractionEnabled) { return false; }
        if (mScaleDetector.isInProgress()) { return true; }
        if (mTranslateDetector.isInProgress()) {
            if (needToRestrictImage) { restrictImage(); }
            int scaledHeight = (int)(mBitmapHeight * mScaleFactor);
            if (scaledHeight < getHeight()) { return false; }
            return !(mPos.y == 0 || mPos.y == (getHeight() - scaledHeight));
        }
        return false;
    }

    protected void updateMatrix() {
        // Restricting first makes both scale and position valid before the matrix is built; scale
        // is applied before translation so mPos is in view pixels.
        restrictImage();
        Matrix matrix = new Matrix();
        matrix.postScale(mScaleFactor, mScaleFactor);
        matrix.postTranslate(mPos.x, mPos.y);
        setImageMatrix(matrix);
    }

    /**
     * Prevents the image from being positioned outside the view bounds, by repositioning it as
     * appropriate. This will also restrict the scale factor of the image
     */
    protected void restrictImage() {
        int height = getHeight();
        int width = getWidth();

        // The scale is clamped here, before positions are computed, because pinch and
        // setScaleFactor can leave it outside [min, max].
        mScaleFactor = Math.max(mMinScaleFactor, Math.min(mScaleFactor, mMaxScaleFactor));
        int scaledWidth = (int)(mBitmapWidth * mScaleFactor);
        int scaledHeight = (int)(mBitmapHeight * mScaleFactor);

        // An image narrower than the view is centred and cannot be panned; a wider one is kept so
        // its left edge is at or left of 0 and its right edge at or right of the view edge.
        // Example: width 400, scaledWidth 600 gives mPos.x in [-200, 0].
        if (scaledWidth < width) {
            // Integer division, so an odd gap leaves the extra pixel on the right, e.g. (401 -
            // 200)/2 = 100.
            mPos.x = (width - scaledWidth)/2;
        }
        else {
            mPos.x = Math.min(mPos.x, 0);
            mPos.x = Math.max(mPos.x, width - scaledWidth);
        }

        if (scaledHeight < height) {
            mPos.y = (height - scaledHeight)/2;
        }
        else {
            mPos.y = Math.min(mPos.y, 0);
            mPos.y = Math.max(mPos.y, height - scaledHeight);
        }
    }

    /**
     * The Listener is invoked for various events, such as onResize or state changes
     */
    public static interface ZoomImageViewListener {
        /**
         * Called as soon as the view is resized.
         * @return True to override internal resize handler; false otherwise
         */
        boolean onSizeChanged(int width, int height, int oldWidth, int oldHeight);

        /**
         * Called whenever the overall gesture state changes
         * @param newState Whether or not a gesture is in progress.
         */
        void onIsGestureInProgressChange(boolean newState);

        /**
         * Called whenever the horizontal translation state changes
         * @param newState Whether or not a horizontal gesture is in progress.
         */
        void onIsGestureInProgressHorizontalChange(boolean newState);

        /**
         * Called whenever the vertical translation state changes
         * @param newState Whether or not a vertical gesture is in progress.
         */
        void onIsGestureInProgressVerticalChange(boolean newState);
    }

    /** An implementation of the Listener base class with the methods stubbed out */
    public static class SimpleZoomImageViewListener implements ZoomImageViewListener {
        /** {@inheritDoc} */
        @Override
        public boolean onSizeChanged(int width, int height, int oldWidth, int oldHeight) { return false; }

        /** {@inheritDoc} */
        @Override
        public void onIsGestureInProgressChange(boolean newState) {}

        /** {@inheritDoc} */
        @Override
        public void onIsGestureInProgressHorizontalChange(boolean newState) {}

        /** {@inheritDoc} */
        @Override
        public void onIsGestureInProgressVerticalChange(boolean newState) {}
    }

    /** The listener to use when receiving events */
    protected ZoomImageViewListener mListener;

    /**
     * Register a listener to receive events
     *
     * @param listener the listener to use.
     */
    public void setListener(ZoomImageViewListener listener) {
        this.mListener = listener;
    }


    protected class OnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning false when disabled lets the event pass to other handlers.
            if (!mZoomInteractionEnabled) { return false; }

            // The scale detector sees every event; the translate detector only runs while no pinch
            // is active and is cancelled when one starts, so its displacement does not jump when
            // fingers change.
            boolean success = mScaleDetector.onTouchEvent(event);
            if (!mScaleDetector.isInProgress()) {
                success = mTranslateDetector.onTouchEvent(event);
            }
            else { mTranslateDetector.cancel(); }

            if (success) { updateMatrix(); }
            // When the event was not consumed, the gesture state is recomputed with clamping first
            // so that the edge tests see a restricted position.
            updateIsGestureInProgress(!success);
            return success;
        }
    }


    protected class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        ScaleListener() {}

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float priorScale = mScaleFactor;
            // The new scale is clamped here so the position shift below matches the scale that is
            // actually applied.
            float newScale = Math.max(mMinScaleFactor, Math.min(mScaleFactor * detector.getScaleFactor(), mMaxScaleFactor));

            PointF scaleCenter = new PointF(detector.getFocusX(), detector.getFocusY());
            // Growth in scaled size is split across the view in proportion to the focus position,
            // keeping the point under the fingers roughly fixed. Example: bitmap 1000 wide, scale
            // 1.0 to 1.2, focus at x 300 in a 600-wide view shifts mPos.x by -200 * 300 / 600 =
            // -100.
            float widthDiff = mBitmapWidth * (newScale - priorScale);
            float heightDiff = mBitmapHeight * (newScale - priorScale);
            mPos.x -= widthDiff * scaleCenter.x / getWidth();
            mPos.y -= heightDiff * scaleCenter.y / getHeight();

            mScaleFactor = newScale;
            // Only invalidates; the matrix is rebuilt and clamped by updateMatrix in the touch
            // listener when the event is handled.
            invalidate();
            return true;
        }
    }


    protected class TranslateListener extends JSATranslateGestureDetector.SimpleOnTranslateGestureListener {
        protected float mBeginPosX;
        protected float mBeginPoxY;

        public TranslateListener() {}

        @Override
        public void onTranslateBegin(JSATranslateGestureDetector detector) {
            mBeginPosX = mPos.x;
            mBeginPoxY = mPos.y;
        }

        @Override
        public void onTranslate(JSATranslateGestureDetector detector) {
            // Position is rebuilt from the start point plus total displacement rather than
            // accumulated per event, so clamping in restrictImage during a drag does not lose
            // finger movement.
            mPos.x = mBeginPosX + detector.getDisplacementX();
            mPos.y = mBeginPoxY + detector.getDisplacementY();
            JSAZoomImageView.this.invalidate();
        }
    }

}
