/*
 * A TextView that can take a custom typeface and, when given a size range, shrinks or grows its
 * text to fit the available width. The range comes from jsaTextScaleMin and jsaTextScaleMax and is
 * used as pixel text sizes. A copy of the view's Paint is used to measure trial sizes. refitText
 * runs on measure, on text changes and on width changes, and does nothing while the width is
 * unknown or both bounds are equal.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSALogUtil;

public class JSAFontFitTextView extends TextView {

    // region [Member Variables]
    protected float mTextScaleMin = 1;
    /**
     * Both bounds default to 1, which disables refitting until the attributes set a wider range.
     */
    protected float mTextScaleMax = 1;
    // endregion

    // region [Constructor]
    public JSAFontFitTextView(Context context) {
        super(context);
        // The measuring paint is built before the attributes are read; refitText copies the view's
        // paint again before each use, so a typeface set later is still measured.
        initialise();
    }

    public JSAFontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
        initialiseAttributes(context, attrs);
    }

    public JSAFontFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialise();
        initialiseAttributes(context, attrs);
    }

    protected void initialiseAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);
        String typefaceName = typedArray.getString(R.styleable.JSAFontTextView_jsaTypeface);
        // The minimum is clamped to at least 0.1, and the maximum to no less than the minimum, so
        // the search range is never inverted.
        mTextScaleMin = Math.max(0.1f, typedArray.getFloat(R.styleable.JSAFontTextView_jsaTextScaleMin, 1f));
        mTextScaleMax = Math.max(mTextScaleMin, typedArray.getFloat(R.styleable.JSAFontTextView_jsaTextScaleMax, 1f));
        // The typeface is applied while the array is still open, since only the name was read from
        // it.
        initialiseTypeface(context, typefaceName);

        typedArray.recycle();
    }
    // endregion

    // region [Typeface]
    protected void initialiseTypeface(Context context, String typefaceName) {
        // No typeface is loaded in the editor preview or when the attribute is missing.
        if (context == null || typefaceName == null || isInEditMode()) {
            return;
        }

        Context applicationContext = context.getApplicationContext();
        try {
            Typeface typeface;
            // A JSAFontCache application supplies the typeface; otherwise it is read from assets
            // by path.
            if (applicationContext instanceof JSAFontCache) {
                typeface = ((JSAFontCache)applicationContext).getTypeFace(context, typefaceName);
            } else {
                AssetManager assets = context.getAssets();
                typeface = Typeface.createFromAsset(assets, typefaceName);
            }
            if (typeface != null)
                setTypeface(typeface);
        } catch (Exception e) {
            // Failures are logged, and the text keeps its current font.
            JSALogUtil.e("error assigning font to " + getClass().getSimpleName() + ": " + typefaceName, e);
        }
    }
    // endregion

    // region [Initialisation]

    private Paint mTestPaint;

    private void initialise() {
        // Measuring trial sizes on a separate paint leaves the view's own paint untouched until
        // the final size is chosen.
        mTestPaint = new Paint();
        mTestPaint.set(this.getPaint());
    }

    private void refitText(String text, int width) {
        // Equal bounds (both 1 when no scale attributes are given) leave the text size as it is,
        // as in JSAFontTextView.
        if ((width <= 0) || (TextUtils.isEmpty(text)) || (mTextScaleMin == mTextScaleMax)) {
            return;
        }

        // Padding is subtracted so the text fits inside the content area, not the full view width.
        int targetWidth = width - this.getPaddingLeft() - this.getPaddingRight();
        mTestPaint.set(this.getPaint());
        float scaleMin = mTextScaleMin;
        float scaleMax = mTextScaleMax;
        // Bisection stops once the range is 0.5 px or less. With min 10 and max 30, the gap halves
        // from 20 to 0.3125 in six passes.
        while ((scaleMax - scaleMin) > 0.5f) {
            // Both bounds are narrowed in local copies, so every refit searches the full
            // configured range.
            float size = (scaleMax + scaleMin) / 2;
            mTestPaint.setTextSize(size);
            // A trial size whose text reaches the target width becomes the new upper bound; a
            // narrower one becomes the lower bound.
            if (mTestPaint.measureText(text) >= targetWidth) {
                scaleMax = size; // too big
            } else {
                scaleMin = size; // too small
            }
        }
        // The lower bound is the largest tried size known to fit, or the configured minimum when
        // none fit, and is set in pixels.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleMin);
    }
    // endregion

    // region [Events]
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The spec size is used whatever the spec mode, so the view takes the full width offered.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = getMeasuredHeight();
        refitText(this.getText().toString(), width);
        // Keeps the height measured by super with the width used for fitting.
        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        // Before layout getWidth is 0, so refitText returns at once; this also covers text set
        // during construction, before the measuring paint exists.
        refitText(text.toString(), this.getWidth());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Only width changes need a refit, because fitting depends on width alone.
        if (width != oldWidth)
            refitText(this.getText().toString(), width);
    }
    // endregion

}
